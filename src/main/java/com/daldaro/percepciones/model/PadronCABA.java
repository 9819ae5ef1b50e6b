/*
 * Looks up CABA perception and withholding rates for a CUIT and a month in the local PostgreSQL
 * table padroncaba. It follows the same steps as PadronARBA's database lookup and also records the
 * contributor type. If the CUIT has no row but the month is present, it returns a default
 * AlicuotaPadron spanning that month. If the month is absent altogether, it throws.
 */
package com.daldaro.percepciones.model;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PadronCABA {
	/**
	 * Converts the stored ddMMyyyy text to a Date and wraps parse errors in an Exception that
	 * carries the text.
	 */
	private Date formatearFechaStr(String fecha) throws Exception {
		SimpleDateFormat sdfSalida = new SimpleDateFormat("ddMMyyyy");
		Date result = null;

		try {
			result = sdfSalida.parse(fecha);
		} catch (ParseException e) {
			throw new Exception("Error conversi\u00f3n fecha: " + fecha);
		}

		return result;
	}

	/**
	 * Opens a new connection for each call. It returns the row's rate, bounds and contributor
	 * type, or a month-wide default when the CUIT is not listed.
	 */
	public AlicuotaPadron buscarAlicuota(Date fecha, String cuit, TipoAlicuotaPadron tipoAlicuota) throws Exception {
		String url = "jdbc:postgresql://localhost:5432/padrones";
		String user = "postgres";
		String password = "DB_PASSWORD";

		AlicuotaPadron aliPadron = null;

		Connection connection = DriverManager.getConnection(url, user, password);

		try {
			Statement statement = connection.createStatement();

			try {
				SimpleDateFormat sdfMesAnio = new SimpleDateFormat("MMyyyy");
				// Produces MMyyyy to compare with characters 3 to 8 of the ddMMyyyy fechadesde
				// column.
				String periodoMesAnio = sdfMesAnio.format(fecha);
				// Las comillas simples se duplican para que el cuit no altere la consulta
				String sql = "select alicuotapercepcion, alicuotaretencion, " + 
						"fechadesde, fechahasta, tipocontrinsc from padroncaba where cuit = '" + cuit.replaceAll("-", "").replace("'", "''") + 
						"' and substring(fechadesde, 3, 6) = '" + periodoMesAnio + "'";

				// At most one row is read; the period check below reuses this statement and limit.
				statement.setMaxRows(1);

				ResultSet resultSet = statement.executeQuery(sql);

				if (resultSet.next()) {					
					BigDecimal alicuota = null;

					// Only the column for the requested type is used; a null tipoAlicuota fails on
					// equals.
					if (tipoAlicuota.equals(TipoAlicuotaPadron.Percepcion)) {
						alicuota = resultSet.getBigDecimal("alicuotapercepcion");
					} else if (tipoAlicuota.equals(TipoAlicuotaPadron.Retencion)) {
						alicuota = resultSet.getBigDecimal("alicuotaretencion");
					} else {
						throw new Exception("Par\u00e1metro tipo de alicuota padr\u00f3n incorrecto");		
					}					

					String fechaDesdeStr = resultSet.getString("fechadesde");
					String fechaHastaStr = resultSet.getString("fechahasta");
					Date fechaDesde = formatearFechaStr(fechaDesdeStr);
					Date fechaHasta = formatearFechaStr(fechaHastaStr);
					aliPadron = new AlicuotaPadron(alicuota, fechaDesde, fechaHasta);
					// The contributor type is copied only when the CUIT was found; the default
					// result keeps its constructor value.
					aliPadron.setTipoContribuyente(resultSet.getString("tipocontrinsc"));
				}

				// Distinguishes a CUIT missing from an imported month, which is not an error, from
				// a month that was never loaded, which throws.
				if (aliPadron == null) {
					sql = "select fechadesde from padroncaba where substring(fechadesde, 3, 6) = '" + periodoMesAnio + "'" + " limit 1";
					resultSet = statement.executeQuery(sql);

					if (!resultSet.next()) {
						throw new Exception("No esta importado el padr\u00f3n CABA para el periodo " + periodoMesAnio);
					}
				}
			} finally {
				statement.close();
			}
		} finally {
			connection.close();
		}

		// The default result covers the month of fecha, and its rate is whatever the no-argument
		// constructor leaves.
		if (aliPadron == null) {
			aliPadron = new AlicuotaPadron();
			aliPadron.asignarInicioFinMes(fecha);
		}

		return aliPadron;
	}
}
