/*
 * Maps each currency to its three-letter AFIP code, read through getCodigoAfip.
 */
package com.daldaro.interfacesafip.model;

public enum AfipMonedas {
	PesosArgentinos("PES"),
	DolaresEEUU("DOL");
	
	private String codigoAfip;
	

	private AfipMonedas(String codigoAfip) {
		this.codigoAfip = codigoAfip;
	}
	
	public String getCodigoAfip() {
		return codigoAfip;
	}

	
}
