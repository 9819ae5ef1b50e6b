/*
 * Lists units of measure, each with two fixed integer codes: one read by getCodigoArba and one
 * read by getCodigoAfipExpo.
 */
package com.daldaro.interfacesafip.model;

public enum AfipUnidadMedida {
	Kilogramos(1, 1),
	
	Litros(2, 5),
	
	Unidades(3, 7),
	
	MetrosCuadrados(4, 3),
	
	Metros(5, 2),
	
	MetrosCubicos(6, 4),
	
	Pares(7, 8);
	
	private int codigoArba;
	private int codigoAfipExpo;
	
	/**
	 * No constant shown uses this one-argument form; with it, codigoAfipExpo would keep the int
	 * default of 0.
	 */
	private AfipUnidadMedida(int codigoArba) {
		this.codigoArba = codigoArba;
	}

	private AfipUnidadMedida(int codigoArba, int codigoAfipExpo) {
		this.codigoArba = codigoArba;
		this.codigoAfipExpo = codigoAfipExpo;		
	}
	
	public int getCodigoArba() {
		return codigoArba;
	}

	public void setCodigoArba(int codigoArba) {
		this.codigoArba = codigoArba;
	}

	public int getCodigoAfipExpo() {
		return codigoAfipExpo;
	}

	public void setCodigoAfipExpo(int codigoAfipExpo) {
		this.codigoAfipExpo = codigoAfipExpo;
	}	
}
