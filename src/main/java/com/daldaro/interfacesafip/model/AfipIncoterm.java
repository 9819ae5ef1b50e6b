package com.daldaro.interfacesafip.model;

/**
 * The constant names are themselves the three-letter codes, with no separate field, so renaming
 * one changes what name() returns.
 */
public enum AfipIncoterm {
	/*Denominación corta:
	Consignar exclusivamente las denominaciones corta (código de tres letras) 
	correspondiente a los Términos Comerciales Internacionales (INCOTERMS)*/
	
	EXW, /* “En fábrica”,*/ 
	FCA, /* “Franco transportista”*/
	FAS, /* “Franco al costado del buque”,*/
	FOB, /* “Franco a bordo”,*/
	CFR, /* “Coste y flete”,*/
	CIF, /* “Coste, seguro y flete”,*/
	CPT, /* “Transporte pagado hasta ...”,*/
	CIP, /* “Transporte y seguro pagado hasta...”,*/
	DAF, /* “Entregada en frontera”,*/
	DES, /* “Entregada sobre buque”,*/
	DEQ, /* “Entregada en muelle”,*/
	DDU, /* “Entregada derechos no pagados”,*/
	DDP, /* “Entregada derechos pagados”,*/
	DAP, /* “Entrega en lugar convenido en el país de destino”,*/
	DAT; /* “Entrega en terminal”*/
	
	 
}
