/*
 * Lists Argentine provinces with their AFIP numeric code, display name and ARBA letter code.
 * provinciaPorCodigo scans the constants in order to map an AFIP code back to a province.
 */
package com.daldaro.interfacesafip.model;

public enum AfipProvincia {
	// código AFIP, descripción y código ARBA
	Capital(0,"Ciudad Autónoma de Buenos Aires","C"), 
	BS(1,"Buenos Aires","B"),
	Catamarca(2,"Catamarca","K"),
	Cordoba(3, "Córdoba","X"),
	Corrientes(4, "Corrientes","W"),
	EntreRios(5, "Entre Ríos","E"),
	JuJuy(6, "Jujuy", "Y"),
	Mendoza(7, "Mendoza", "M"),
	LaRioja(8, "La Rioja", "F"),
	Salta(9, "Salta", "A"),
	SanJuan(10, "San Juan","J"),
	SanLuis(11, "San Luis","D"),
	SantaFe(12, "Santa Fe","S"),
	Santiago(13, "Santiago del Estero", "G"),
	Tucuman(14, "Tucumán", "T"),
	/**
	 * No constant has code 15, so provinciaPorCodigo(15) returns null.
	 */
	Chaco(16, "Chaco", "H"),
	Chubut(17, "Chubut", "U"),
	Formosa(18, "Formosa", "P"),
	Misiones(19, "Misiones","N"),
	Neuquen(20, "Neuquén", "Q"),
	LaPampa(21, "La Pampa", "L"),
	RioNegro(22, "Río Negro", "R"),
	SantaCruz(23, "Santa Cruz", "Z"),
	TierraFuego(24, "Tierra del Fuego","V");
	
	private int codigo;
	private String descripcion;
	private String codigoArba;

	public int getCodigo() {
		return codigo;
	}

	public void setCodigo(int codigo) {
		this.codigo = codigo;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}

	public String getCodigoArba() {return this.codigoArba; }
	
	AfipProvincia(int codigo, String descripcion, String codigoArba) {
		this.setCodigo(codigo);
		this.setDescripcion(descripcion);
		this.codigoArba=codigoArba;
	}
	
	/**
	 * Returns the first constant whose code matches, or null when none does, for example for a
	 * negative code.
	 */
	public static AfipProvincia provinciaPorCodigo(int codigo) {
		for (AfipProvincia provincia : AfipProvincia.values()) {
			if (provincia.getCodigo() == codigo) {
				return provincia;
			}
		}
		return null;

	}
	
}
