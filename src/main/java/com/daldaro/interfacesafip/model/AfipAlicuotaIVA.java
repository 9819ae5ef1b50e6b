/*
 * Maps VAT rate categories to their numeric AFIP codes, and codigoAfipPorTasa turns a percentage
 * rate into one of those codes.
 */
package com.daldaro.interfacesafip.model;

import java.math.BigDecimal;

public enum AfipAlicuotaIVA {
	
	NOGRAVADO (1), 
	EXENTO (2), 
	CERO (3), 
	IVA2 (4),  // 10.5%
	IVA1 (5),  // 21%
	IVA3 (6),  // 27%
	IVA4 (8),  // 5%
	IVA5 (9); // 2.5% 
	
	private Integer codigoAfip;
	
	public Integer getCodigoAfip() {
		return codigoAfip;
	}

	public void setCodigoAfip(Integer codigoAfip) {
		this.codigoAfip = codigoAfip;
	}
	/**
	 * Rates are matched with compareTo, so scale is ignored and 21.00 matches 21. Because 10.5 and
	 * 2.5 are exact in binary, new BigDecimal(double) gives exact values here. NOGRAVADO and
	 * EXENTO are never returned. An unmatched rate throws, and a null rate throws
	 * NullPointerException.
	 */
	public static Integer codigoAfipPorTasa(BigDecimal tasa) throws Exception {
		// tasa en %
		if (tasa.compareTo(new BigDecimal(10.5))==0) {return IVA2.getCodigoAfip();}
		else if (tasa.compareTo(new BigDecimal(21))==0) {return IVA1.getCodigoAfip();}
		else if (tasa.compareTo(new BigDecimal(27))==0) {return IVA3.getCodigoAfip();}
		else if (tasa.compareTo(BigDecimal.ZERO)==0) {return CERO.getCodigoAfip();}
		else if (tasa.compareTo(new BigDecimal(5))==0) {return IVA4.getCodigoAfip();}
		else if (tasa.compareTo(new BigDecimal(2.5))==0) {return IVA5.getCodigoAfip();}
		else throw new Exception ("Error al obtener codigo Afip para la alicuota "+tasa.toString());
	}

	private AfipAlicuotaIVA(Integer codigoAfip) {
		this.setCodigoAfip(codigoAfip);
	}
	
}
