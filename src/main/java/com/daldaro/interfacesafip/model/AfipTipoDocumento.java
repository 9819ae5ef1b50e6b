package com.daldaro.interfacesafip.model;

/**
 * Tipo de documento de la persona validada en el padrón AFIP.
 */
public enum AfipTipoDocumento {
	CUIT
}
