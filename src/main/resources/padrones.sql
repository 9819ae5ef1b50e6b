-- Esquema de la base padrones: padrones de percepciones y retenciones de ARBA y CABA.
-- fechadesde y fechahasta son texto ddMMyyyy; las alicuotas estan en porcentaje.
create table if not exists padronarba (
	cuit varchar(11) not null,
	fechadesde varchar(8) not null,
	fechahasta varchar(8) not null,
	alicuotapercepcion numeric(6,2),
	alicuotaretencion numeric(6,2)
);

create table if not exists padroncaba (
	cuit varchar(11) not null,
	fechadesde varchar(8) not null,
	fechahasta varchar(8) not null,
	alicuotapercepcion numeric(6,2),
	alicuotaretencion numeric(6,2),
	tipocontrinsc varchar(10)
);
