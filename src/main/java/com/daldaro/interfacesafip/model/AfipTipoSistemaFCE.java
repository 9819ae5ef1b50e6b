/*
 * Lists the two FCE systems, each with the three-letter code returned by getCodigoAfip.
 */
package com.daldaro.interfacesafip.model;

public enum AfipTipoSistemaFCE {
	SistemaCirculacionAbierta("SCA"), 
	AgenteDepositoColectivo("ADC"); 
	
	private String codigoAfip;
	
	public String getCodigoAfip() {
		return codigoAfip;
	}
	

	private AfipTipoSistemaFCE(String codigoAfip) {
		this.codigoAfip = codigoAfip;		
	}
	
}
