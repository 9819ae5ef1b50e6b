/*
 * Prints four values for a sample invoice to standard output: the AFIP code of the 21% VAT rate,
 * the description of province 12, the QR URL and the barcode string. Each value comes from the
 * interfacesafip model classes.
 */
package com.daldaro.ejemplo;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

import com.daldaro.interfacesafip.model.AfipAlicuotaIVA;
import com.daldaro.interfacesafip.model.AfipCodigoQR;
import com.daldaro.interfacesafip.model.AfipGeneradorCodigoBarras;
import com.daldaro.interfacesafip.model.AfipMonedas;
import com.daldaro.interfacesafip.model.AfipProvincia;

/**
 * Datos de una factura A: código AFIP del IVA, texto del QR y código de barras.
 */
public class Ejemplo {
	public static void main(String[] args) throws Exception {
		// The rate is given as a plain BigDecimal. A rate with no AFIP code makes
		// codigoAfipPorTasa throw, which main passes on through its throws clause.
		System.out.println("IVA 21% -> código AFIP " + AfipAlicuotaIVA.codigoAfipPorTasa(new BigDecimal("21")));
		System.out.println("Provincia 12 -> " + AfipProvincia.provinciaPorCodigo(12).getDescripcion());

		// Arguments in the order the test decodes them: date, issuer CUIT, point of sale 3,
		// voucher type 1, number 1520, amount, currency code, rate 1, receiver document type 80
		// and number, authorization code, and false, which gives authorization type E.
		String qr = new AfipCodigoQR().codigoQRFacturacion(new GregorianCalendar(2026, 11, 17).getTime(), "20-12345678-6", 3, 1,
				1520L, new BigDecimal("12100.00"), AfipMonedas.PesosArgentinos.getCodigoAfip(), BigDecimal.ONE, "80",
				"30-71234567-1", "76123456789012", false);
		System.out.println("QR: " + qr);

		// Order matched by the test's expected string: CUIT, voucher type, point of sale,
		// authorization code, due date.
		AfipGeneradorCodigoBarras codigoBarras = new AfipGeneradorCodigoBarras("20-12345678-6", 1, 3, "76123456789012",
				new GregorianCalendar(2026, 11, 27).getTime());
		System.out.println("Código de barras: " + codigoBarras.generarCodigoBarras());
	}
}
