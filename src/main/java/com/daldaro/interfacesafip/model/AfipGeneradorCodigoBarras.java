package com.daldaro.interfacesafip.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AfipGeneradorCodigoBarras {
	
	/*
	 * Genera el codigo de barras del comprobante.
	 * Es una combinación de los datos:
	 *  - CUIT del emisor del comprobante
	 *  - Tipo de Comprobante
	 *  - Numero de punto de venta
	 *  - Numero de Codigo Autorizado por AFIP
	 *  - Fecha de vencimiento del CAE
	 *  - Digito verificador
	 */
	
	private String cuit = "";
	/**
	 * -1 marks an unset value; generarCodigoBarras rejects anything below zero.
	 */
	private Integer tipoComprobante = -1;
	private Integer puntoVenta = -1;
	private String cae = "";
	/**
	 * Defaults to the moment of construction, so a missing date puts today's date in the code.
	 */
	private Date fechaVencimientoCAE = new Date();
	
	/**
	 * The setters ignore null arguments, which keeps the defaults above; dashes are removed from
	 * cuit.
	 */
	public AfipGeneradorCodigoBarras(String cuit, Integer tipoComprobante, Integer puntoVenta, String cae, Date fechaVencimientoCAE) {
		this.setCuit(cuit);
		this.setCAE(cae);
		this.setTipoComprobante(tipoComprobante);
		this.setPuntoVenta(puntoVenta);
		this.setFechaVencimientoCAE(fechaVencimientoCAE);
	}

	/**
	 * Only cuit, puntoVenta and tipoComprobante are checked, so an empty CAE passes. Layout: cuit,
	 * tipo padded to 3, punto de venta padded to 5, CAE, yyyyMMdd, check digit; tipo 1 and punto
	 * 12 become "001" and "00012".
	 */
	public String generarCodigoBarras() throws Exception {
		//Verificamos completitud de atributos
		if (this.getCuit().length() == 0) {
			throw new Exception("No esta asignado el cuit");
		}
		if (this.getPuntoVenta() < 0) {
			throw new Exception("No esta asignado el punto de venta");
		}
		if (this.getTipoComprobante() < 0) {
			throw new Exception("No esta asignado el tipo de comprobante");
		}
		//Obtenemos los datos sin digito verficador AFIP
		String codigo =  this.getCuit().
							concat(formatearTexto(this.getTipoComprobante(), 3)).
							concat(formatearTexto(this.getPuntoVenta(), 5)).
							concat(this.getCAE()).
							concat(formatearFecha(this.getFechaVencimientoCAE()));
		
		//se agrega el digito verificador calculado
		return codigo.concat(this.digitoVerificadorFiscal(codigo));
	}
	
	/**
	 * Every character must be a decimal digit or parseInt throws. The result equals (10 - total %
	 * 10) % 10; for "123" the total is 3*(1+3) + 2 = 14, which gives 6.
	 */
	private String digitoVerificadorFiscal(String codigo) throws Exception {
		Integer digito = null;
		int sumaCaracteresPosPar = 0;
		int sumaCaracteresPosImpar = 0;
		int total=0;
			
		//Del resultante obtenemos la sumatoria de todos los caracteres:
		for (int i = 0; i < codigo.length(); i++) {
			String caracter = codigo.substring(i, i + 1);
			int pos = i + 1;
			if(pos % 2 == 0){
				//Posición en codigo es par.
				sumaCaracteresPosPar += Integer.parseInt(caracter);
			}else{
				//Posición en codigo es impar.
				sumaCaracteresPosImpar += Integer.parseInt(caracter);
			}
		}
		//A la sumatoria obtenida multiplicamos por 3 
		//y le sumamos la sumatoria de los de las posiciones pares.
		sumaCaracteresPosImpar = sumaCaracteresPosImpar * 3;
		total=sumaCaracteresPosImpar + sumaCaracteresPosPar;
		//Al total obtenido le sumamos consecutivamente un número hasta obtener
		//un múltiplo de 10. El primer número con el que obtenemos tal múltiplo 
		//es nuestro digito verificador AFIP
		for(int i = 0; i <= 9; i++){
			int multiplo = total + i;
			if(multiplo % 10 == 0){
				digito = i;
				break;
			}
		}
		if ( digito != null) {
			return digito.toString();
		} else {
			throw new Exception("No se pudo obtener el digito verificador: "+codigo);
		}
		
	}
	
	/**
	 * Pads with zeros on the left; a longer number is returned whole, not truncated.
	 */
	private String formatearTexto(Integer entero, Integer longitud) {
		StringBuffer str = new StringBuffer();
		String numerostr = entero.toString();
		int fin = longitud - numerostr.length();
		for (int i = 1; i <= fin; i++)
			str.append("0");
		return str.append(numerostr).toString();
	}
	
	private String formatearFecha(Date fechaVencimientoCAE) {
		SimpleDateFormat formatoDate = new SimpleDateFormat("yyyyMMdd");
		return formatoDate.format(fechaVencimientoCAE);
	}
	
	public String getCuit(){
		return cuit;
	}
	
	public void setCuit(String cuit) {
		if (cuit != null) {
			this.cuit=cuit.replaceAll("-", "");
		}
	}

	public Integer getTipoComprobante() {
		return tipoComprobante;
	}

	public void setTipoComprobante(Integer tipoComprobante) {
		if (tipoComprobante != null) {
			this.tipoComprobante = tipoComprobante;
		}
	}
	
	public Integer getPuntoVenta() {
		return puntoVenta;
	}

	public void setPuntoVenta(Integer puntoVenta) {
		if (puntoVenta != null) {
			this.puntoVenta = puntoVenta;
		}
	}
	
	public String getCAE() {
		return this.cae;
	}
	
	public void setCAE(String cae) {
		if (cae != null) {
			this.cae =cae;
		}
	}

	public Date getFechaVencimientoCAE() {
		return fechaVencimientoCAE;
	}

	public void setFechaVencimientoCAE(Date fechaVencimientoCAE) {
		if (fechaVencimientoCAE != null) {
			this.fechaVencimientoCAE = fechaVencimientoCAE;
		}
	}
	

}
