/*
 * Unit tests of the AFIP model helpers that need no server or file exchange. They cover the VAT
 * rate to AFIP code lookup, the QR URL whose p parameter is Base64 JSON, and the barcode string
 * with its check digit. They also check that the barcode generator refuses missing fields, and
 * look up provinces by code, directly and through AfipDomicilio.
 */
package com.daldaro.interfacesafip.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class AfipComprobanteTest {

	@Test
	void codigoAfipPorTasa() throws Exception {
		// A scale of two, as in 21.00, is accepted just like 10.5, and zero maps to its own code.
		assertEquals(5, AfipAlicuotaIVA.codigoAfipPorTasa(new BigDecimal("21.00")));
		assertEquals(4, AfipAlicuotaIVA.codigoAfipPorTasa(new BigDecimal("10.5")));
		assertEquals(3, AfipAlicuotaIVA.codigoAfipPorTasa(BigDecimal.ZERO));
		// A rate with no AFIP code, such as 19, throws instead of returning a default.
		assertThrows(Exception.class, () -> AfipAlicuotaIVA.codigoAfipPorTasa(new BigDecimal("19")));
	}

	@Test
	void codigoQRFacturacion() {
		// The amount has three decimals so the rounding shows: the JSON carries 1210.12, not
		// 1210.13.
		String qr = new AfipCodigoQR().codigoQRFacturacion(new GregorianCalendar(2026, 11, 17).getTime(), "20-12345678-6", 12, 1,
				345L, new BigDecimal("1210.125"), "PES", BigDecimal.ONE, "80", "30-71234567-1", "75123456789012", false);

		assertTrue(qr.startsWith("https://www.afip.gob.ar/fe/qr/?p="));
		// Everything after ?p= is Base64; decoded as UTF-8 it is the JSON object checked below.
		String texto = new String(Base64.getDecoder().decode(qr.substring(qr.indexOf("?p=") + 3)), StandardCharsets.UTF_8);
		JsonObject json = JsonParser.parseString(texto).getAsJsonObject();
		assertEquals(1, json.get("ver").getAsInt());
		// Calendar months count from zero, so month 11 passed to GregorianCalendar is the 12
		// printed in the JSON date.
		assertEquals("2026-12-17", json.get("fecha").getAsString());
		// Dashes are dropped from both the issuer CUIT and the receiver document number.
		assertEquals("20123456786", json.get("cuit").getAsString());
		assertEquals(12, json.get("ptoVta").getAsInt());
		assertEquals(1, json.get("tipoCmp").getAsInt());
		assertEquals(345L, json.get("nroCmp").getAsLong());
		assertEquals(new BigDecimal("1210.12"), json.get("importe").getAsBigDecimal());
		assertEquals("PES", json.get("moneda").getAsString());
		// The rate 1 comes back as 1.00; assertEquals on BigDecimal compares scale too, so 1 would
		// fail.
		assertEquals(new BigDecimal("1.00"), json.get("ctz").getAsBigDecimal());
		assertEquals("80", json.get("tipoDocRec").getAsString());
		assertEquals("30712345671", json.get("nroDocRec").getAsString());
		assertEquals("E", json.get("tipoCodAut").getAsString());
		assertEquals("75123456789012", json.get("codAut").getAsString());
	}

	@Test
	void generarCodigoBarras() throws Exception {
		// The fields are joined with no separator: 11-digit CUIT, voucher type padded to 3 digits,
		// point of sale padded to 5, the 14-digit code, the due date as yyyyMMdd, then one check
		// digit.
		AfipGeneradorCodigoBarras generador = new AfipGeneradorCodigoBarras("20-12345678-6", 1, 12, "12345678901234",
				new GregorianCalendar(2026, 11, 31).getTime());

		// Odd positions add up to 61 and even ones to 59: 61 * 3 + 59 = 242, so the digit is 8.
		assertEquals("20123456786" + "001" + "00012" + "12345678901234" + "20261231" + "8", generador.generarCodigoBarras());
	}

	@Test
	void codigoBarrasSinDatosObligatorios() {
		// A null CUIT, point of sale or voucher type each make generarCodigoBarras throw.
		assertThrows(Exception.class, () -> new AfipGeneradorCodigoBarras(null, 1, 12, "1", null).generarCodigoBarras());
		assertThrows(Exception.class, () -> new AfipGeneradorCodigoBarras("20123456786", 1, null, "1", null).generarCodigoBarras());
		assertThrows(Exception.class, () -> new AfipGeneradorCodigoBarras("20123456786", null, 12, "1", null).generarCodigoBarras());
	}

	@Test
	void provinciaPorCodigo() {
		// The codes are AFIP province codes: 3 gives Cordoba, and 1 through setProvinciaPorCodigo
		// gives the province described as Buenos Aires.
		assertEquals(AfipProvincia.Cordoba, AfipProvincia.provinciaPorCodigo(3));
		AfipDomicilio domicilio = new AfipDomicilio();
		domicilio.setProvinciaPorCodigo(1);
		assertEquals("Buenos Aires", domicilio.getProvincia().getDescripcion());
		// A code with no province gives null rather than an exception.
		assertNull(AfipProvincia.provinciaPorCodigo(15));
	}
}
