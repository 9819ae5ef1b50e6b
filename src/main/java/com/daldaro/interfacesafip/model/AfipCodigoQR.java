/*
 * Builds the invoice QR URL. The voucher data go into a Gson JSON object, which is serialized,
 * Base64-encoded and appended to the fixed base URL as the p parameter.
 */
package com.daldaro.interfacesafip.model;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

public class AfipCodigoQR {
	private static final String URL_QR_FE = "https://www.afip.gob.ar/fe/qr/";

	public AfipCodigoQR() {
		
	}

	/**
	 * Hyphens and surrounding spaces are stripped from both document numbers through
	 * AfipPadronPersonas.formatearCuit, and both amounts are rounded to two decimals.
	 */
	public String codigoQRFacturacion(Date fechaEmision, String cuitEmisor, int puntoVenta, int tipoComprobante, 
			long numeroComprobante, BigDecimal importeTotal, String moneda, BigDecimal cotizacion, 
			String tipoDocumentoReceptor, String numeroDocumentoReceptor, String cae, boolean caea) {
		
		 StringBuilder QR = new StringBuilder(URL_QR_FE+"?p=");
		  
		 AfipPadronPersonas padron=new AfipPadronPersonas();
		
		 JsonObject json = new JsonObject();
		 json.addProperty("ver", 1);
		 SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd"); 
		 json.addProperty("fecha", formatDate .format(fechaEmision));
		 json.addProperty("cuit", padron.formatearCuit(cuitEmisor));
		 json.addProperty("ptoVta", puntoVenta);
		 json.addProperty("tipoCmp", tipoComprobante);
		 json.addProperty("nroCmp", numeroComprobante);
		 json.addProperty("importe", formatearDecimal(importeTotal));
		 json.addProperty("moneda", moneda);
		 json.addProperty("ctz", formatearDecimal(cotizacion));
		 json.addProperty("tipoDocRec", tipoDocumentoReceptor);
		 json.addProperty("nroDocRec", padron.formatearCuit(numeroDocumentoReceptor));
		 if (caea) {
			 json.addProperty("tipoCodAut", "A");
		 } else {
			 json.addProperty("tipoCodAut", "E");
		 }
		 json.addProperty("codAut", cae);
		
		 // Gson writes the properties in insertion order, getBytes uses the platform default
		 // charset, and the standard Base64 encoder adds padding.
		 QR.append(Base64.getEncoder().encodeToString(json.toString().getBytes()));
				 
		 return QR.toString(); 
	 }

	private BigDecimal formatearDecimal(BigDecimal importe) {
		// HALF_EVEN sends ties to the even digit, so 10.125 becomes 10.12 and 10.135 becomes
		// 10.14. A null amount throws NullPointerException.
		BigDecimal importeRedondeado=importe.setScale(2, RoundingMode.HALF_EVEN); /*Para qr*/
			
		return importeRedondeado;
	}
	

}
