package com.daldaro.interfacesafip.model;

/**
 * Prefijo de dos dígitos con el que se arma el CUIT/CUIL de una persona a partir de su DNI.
 */
public enum AfipTipoPersonaCUIT {
	Masculino("20"),
	Femenino("27");

	private String tipo;

	public String getTipo() {
		return tipo;
	}

	private AfipTipoPersonaCUIT(String tipo) {
		this.tipo = tipo;
	}
}
