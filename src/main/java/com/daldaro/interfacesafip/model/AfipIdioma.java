/*
 * Assigns each supported language a fixed numeric code, read through getCodigo.
 */
package com.daldaro.interfacesafip.model;

public enum AfipIdioma {
	Castellano (1),
	Ingles (2),
	Portugues (3);
	
	private int codigo;

	public int getCodigo() {
		return this.codigo;
	}
	

	private AfipIdioma(int codigoAfip) {
		this.codigo = codigoAfip;
	}
	
	
}
