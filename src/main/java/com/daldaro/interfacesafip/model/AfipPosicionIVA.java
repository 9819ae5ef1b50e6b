/*
 * Lists the VAT positions a taxpayer lookup can assign, each with a short code. SINASIGNAR carries
 * an empty code and marks taxes found without a decisive one.
 */
package com.daldaro.interfacesafip.model;

public enum AfipPosicionIVA {
	RESPONSABLEINSCRIPTO("RI"),
	MONOTRIBUTO("M"),
	EXENTO("E"),
	CONSUMIDORFINAL("CF"),
	SINASIGNAR("");

	private String codigoPosicionIVA;

	public String getCodigoPosicionIVA() {return codigoPosicionIVA;}

	public void setCodigoPosicionIVA(String codigoPosicionIVA) {this.codigoPosicionIVA = codigoPosicionIVA;}
	
	private AfipPosicionIVA(String value) {
		this.setCodigoPosicionIVA(value);
	}

}
