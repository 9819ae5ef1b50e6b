/*
 * Tests buscarAlicuota of PadronARBA and PadronCABA against imported rolls in a local PostgreSQL
 * database. Before all tests, rows of the test month are deleted and one ARBA row and one CABA row
 * are inserted; after all tests they are deleted again. The cases are a listed CUIT, a CUIT absent
 * from an imported month, and a month with no rows, which throws.
 */
package com.daldaro.percepciones.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Needs the padrones database that scripts/base-padrones.sh sets up. The rows are for March 2001.
 */
class PadronBaseDatosTest {
	/**
	 * Months count from zero, so 2 is March; any day inside the month would do.
	 */
	private static final Date MARZO = new GregorianCalendar(2001, 2, 15).getTime();

	/**
	 * Opens a connection per statement and binds the values in order to the ? placeholders, whose
	 * JDBC index starts at 1. try-with-resources closes both the statement and the connection even
	 * when execution fails.
	 */
	private static void ejecutar(String sql, Object... valores) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://localhost:5432/padrones", "postgres", "DB_PASSWORD");
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < valores.length; i++) {
				statement.setObject(i + 1, valores[i]);
			}
			statement.execute();
		}
	}

	@BeforeAll
	static void cargarPadrones() throws Exception {
		// Deleting first keeps the inserts from duplicating rows left by a run that never reached
		// @AfterAll.
		borrarPadrones();
		// Dates are stored as ddMMyyyy text, which the LIKE in borrarPadrones relies on.
		ejecutar("insert into padronarba (cuit, fechadesde, fechahasta, alicuotapercepcion, alicuotaretencion) values (?, ?, ?, ?, ?)",
				"20123456786", "01032001", "31032001", new BigDecimal("3.50"), new BigDecimal("1.75"));
		ejecutar("insert into padroncaba (cuit, fechadesde, fechahasta, alicuotapercepcion, alicuotaretencion, tipocontrinsc) values (?, ?, ?, ?, ?, ?)",
				"30712345671", "01032001", "31032001", new BigDecimal("2.00"), new BigDecimal("1.00"), "C");
	}

	@AfterAll
	static void borrarPadrones() throws Exception {
		// In LIKE each _ matches one character, so this removes every row whose fechadesde is any
		// day of the test month.
		ejecutar("delete from padronarba where fechadesde like ?", "__032001");
		ejecutar("delete from padroncaba where fechadesde like ?", "__032001");
	}

	@Test
	void alicuotaArbaDelPadronImportado() throws Exception {
		AlicuotaPadron percepcion = new PadronARBA().buscarAlicuota(MARZO, "20-12345678-6", TipoAlicuotaPadron.Percepcion);
		// The rate comes back with two decimals, 3.50, and BigDecimal equality includes scale.
		assertEquals(new BigDecimal("3.50"), percepcion.getAlicuota());
		assertEquals(new GregorianCalendar(2001, 2, 1).getTime(), percepcion.getDesde());
		assertEquals(new GregorianCalendar(2001, 2, 31).getTime(), percepcion.getHasta());

		assertEquals(new BigDecimal("1.75"), new PadronARBA().buscarAlicuota(MARZO, "20123456786", TipoAlicuotaPadron.Retencion).getAlicuota());
	}

	@Test
	void alicuotaCabaConTipoContribuyente() throws Exception {
		AlicuotaPadron percepcion = new PadronCABA().buscarAlicuota(MARZO, "30-71234567-1", TipoAlicuotaPadron.Percepcion);
		assertEquals(new BigDecimal("2.00"), percepcion.getAlicuota());
		// The CABA row's tipocontrinsc column is returned as tipoContribuyente.
		assertEquals("C", percepcion.getTipoContribuyente());
		assertEquals(new GregorianCalendar(2001, 2, 31).getTime(), percepcion.getHasta());

		assertEquals(new BigDecimal("1.00"), new PadronCABA().buscarAlicuota(MARZO, "30712345671", TipoAlicuotaPadron.Retencion).getAlicuota());
	}

	@Test
	void cuitAusenteDeUnMesImportado() throws Exception {
		AlicuotaPadron arba = new PadronARBA().buscarAlicuota(MARZO, "27-99999999-0", TipoAlicuotaPadron.Percepcion);
		// BigDecimal.ZERO has scale 0, which matches the default rate AlicuotaPadron starts with.
		assertEquals(BigDecimal.ZERO, arba.getAlicuota());
		// With no row for the CUIT the result still spans the whole month at midnight, the bounds
		// asignarInicioFinMes produces.
		assertEquals(new GregorianCalendar(2001, 2, 1).getTime(), arba.getDesde());
		assertEquals(new GregorianCalendar(2001, 2, 31).getTime(), arba.getHasta());

		AlicuotaPadron caba = new PadronCABA().buscarAlicuota(MARZO, "27-99999999-0", TipoAlicuotaPadron.Percepcion);
		assertEquals(new GregorianCalendar(2001, 2, 1).getTime(), caba.getDesde());
		// No CABA row, so tipoContribuyente stays null.
		assertNull(caba.getTipoContribuyente());
	}

	@Test
	void mesNoImportado() {
		Date febrero = new GregorianCalendar(2001, 1, 10).getTime();
		// A month with no imported rows throws in both classes, unlike a missing CUIT in an
		// imported month, which gets zero.
		assertThrows(Exception.class, () -> new PadronARBA().buscarAlicuota(febrero, "20123456786", TipoAlicuotaPadron.Percepcion));
		assertThrows(Exception.class, () -> new PadronCABA().buscarAlicuota(febrero, "30712345671", TipoAlicuotaPadron.Percepcion));
	}
}
