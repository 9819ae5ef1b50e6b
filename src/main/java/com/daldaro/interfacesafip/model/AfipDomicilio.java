/*
 * Holds an address filled from a taxpayer lookup: street, province, AFIP city name and postal
 * code, with empty strings and -1 as defaults.
 */
package com.daldaro.interfacesafip.model;

public class AfipDomicilio {

	private String direccion= "";
	private AfipProvincia provincia;
	private String ciudadAfip = "";
	private Integer codigoPostal = -1;
	
	public String getDireccion() {
		return direccion;
	}
	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}
	public AfipProvincia getProvincia() {
		return provincia;
	}
	public void setProvincia(AfipProvincia provincia) {
		this.provincia = provincia;
	}
	/**
	 * An unknown code stores null, because provinciaPorCodigo returns null when no constant
	 * matches.
	 */
	public void setProvinciaPorCodigo(int codigo) {
		this.setProvincia(AfipProvincia.provinciaPorCodigo(codigo));
	}
	public String getCiudadAfip() {
		return ciudadAfip;
	}
	public void setCiudadAfip(String ciudadAfip) {
		this.ciudadAfip = ciudadAfip;
	}
	public Integer getCodigoPostal() {
		return codigoPostal;
	}
	public void setCodigoPostal(Integer codigoPostal) {
		this.codigoPostal = codigoPostal;
	}
	
	
}
