/*
 * Tests PadronARBA against ARBA's DFE web service: the rate query for one CUIT, a CUIT missing
 * from the roll, missing credentials, and the download of the whole roll as a zip. Before all
 * tests a three-line roll is written to a temporary folder and stubs/ServicioArba.java is started
 * on it, waiting for its first output line. The process is killed after all tests.
 */
package com.daldaro.percepciones.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the ARBA stand-in in stubs/ (after stubs/certificados-arba.sh), which answers from
 * the roll written here; the pom points dfe.arba.gov.ar at this machine.
 */
class PadronARBAWebServiceTest {
	/**
	 * Months count from zero, so 3 is April. The download test shows that requests for this date
	 * cover only the lines starting in April.
	 */
	private static final Date ABRIL = new GregorianCalendar(2026, 3, 20).getTime();
	/**
	 * Fields: CUIT; from and to as ddMMyyyy; percepcion rate; retencion rate, with a decimal
	 * comma. The first CUIT appears in two months.
	 */
	private static final List<String> PADRON = List.of(
			"20123456786;01042026;30042026;3,5;1,75",
			"30712345671;01042026;30042026;0,2;0,1",
			"20123456786;01052026;31052026;4;2");
	@TempDir
	static Path carpeta;
	private static Process servicioArba;

	@BeforeAll
	static void iniciarServicioArba() throws Exception {
		Path padron = Files.write(carpeta.resolve("padron.txt"), PADRON);
		// The service listens on port 443 of the loopback address, so the child process must be
		// allowed to bind that port.
		servicioArba = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ServicioArba.java", padron.toString())
				.redirectErrorStream(true).start();
		new BufferedReader(new InputStreamReader(servicioArba.getInputStream())).readLine();
	}

	@AfterAll
	static void detenerServicioArba() {
		servicioArba.destroy();
	}

	private static PadronARBA padronARBA() {
		PadronARBA padron = new PadronARBA();
		// usuario is the CUIT of the fiscal key holder, as the error message below names it.
		padron.setUsuario("20123456786");
		padron.setClave("clave");
		return padron;
	}

	@Test
	void alicuotaWebService() throws Exception {
		// The dashed CUIT still matches, so dashes are removed before sending; the service
		// compares the CUIT exactly.
		AlicuotaPadron percepcion = padronARBA().buscarAlicuotaWebService(ABRIL, "20-12345678-6", TipoAlicuotaPadron.Percepcion);
		// The reply's 3,5 becomes 3.5 with scale one, which assertEquals checks.
		assertEquals(new BigDecimal("3.5"), percepcion.getAlicuota());
		// hasta is the last day of April at midnight.
		assertEquals(new GregorianCalendar(2026, 3, 30).getTime(), percepcion.getHasta());

		// Retencion reads the second rate of the same roll line.
		assertEquals(new BigDecimal("1.75"), padronARBA().buscarAlicuotaWebService(ABRIL, "20123456786", TipoAlicuotaPadron.Retencion).getAlicuota());
	}

	@Test
	void cuitFueraDelPadronDaAlicuotaNula() throws Exception {
		// The service answers an error document for an unknown CUIT. The result is still returned,
		// but with a null alicuota rather than the zero AlicuotaPadron starts with.
		assertNull(padronARBA().buscarAlicuotaWebService(ABRIL, "27999999990", TipoAlicuotaPadron.Percepcion).getAlicuota());
	}

	@Test
	void faltanUsuarioOClave() {
		PadronARBA sinUsuario = new PadronARBA();
		sinUsuario.setClave("clave");
		// Credentials are checked before any request: the user check is seen on the query, and the
		// key check on the download.
		Exception e = assertThrows(Exception.class, () -> sinUsuario.buscarAlicuotaWebService(ABRIL, "20123456786", TipoAlicuotaPadron.Percepcion));
		assertEquals("Falta asignar el usuario (CUIT) de la clave fiscal Arba", e.getMessage());

		PadronARBA sinClave = new PadronARBA();
		sinClave.setUsuario("20123456786");
		e = assertThrows(Exception.class, () -> sinClave.descargarPadronCompleto(ABRIL));
		assertEquals("Falta asignar la clave fiscar Arba", e.getMessage());
	}

	@Test
	void descargarPadronCompleto() throws Exception {
		// The zip is saved in the working directory under a name starting with a Windows path. On
		// Linux the backslashes are part of the file name, so the filter below finds it in the
		// current folder.
		padronARBA().descargarPadronCompleto(ABRIL);

		File[] descargas = new File(".").listFiles((carpeta, nombre) -> nombre.startsWith("C:\\ConfigFEArg\\PadronARBA_") && nombre.endsWith(".zip"));
		assertEquals(1, descargas.length);
		try (ZipFile zip = new ZipFile(descargas[0])) {
			String lineas = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), StandardCharsets.UTF_8);
			// Only the two April lines are in the file, joined by CRLF with no trailing line
			// break.
			assertEquals(PADRON.get(0) + "\r\n" + PADRON.get(1), lineas);
		} finally {
			// Deleted in finally, so a failed assertion leaves no file to break the single-file
			// count on the next run.
			descargas[0].delete();
		}
	}
}
