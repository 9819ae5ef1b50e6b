/*
 * Integration tests of AfipPadronPersonas, which validates a CUIT or DNI by exchanging files with
 * a separate application under PathAplicacionFE. Before all tests a registry CSV is written to a
 * temporary folder, and stubs/ValidacionCuitAfip.java is launched on it as a child process; the
 * test waits for its first output line. After all tests the process is killed. Each test points an
 * AfipPadronPersonas at the folder and checks the parsed name, state, address, IVA position or
 * error list.
 */
package com.daldaro.interfacesafip.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs against the AFIP stand-in in stubs/, which answers from the registry written here.
 */
class AfipPadronPersonasTest {
	@TempDir
	static Path carpeta;
	private static Process aplicacionFE;

	@BeforeAll
	static void iniciarAplicacionFE() throws Exception {
		Path registro = carpeta.resolve("registro.csv");
		// The tax lists map, per the assertions below, to RESPONSABLEINSCRIPTO, MONOTRIBUTO,
		// EXENTO and, for the empty last list with province 0, CONSUMIDORFINAL.
		Files.write(registro, List.of(
				"20123456786;GOMEZ JUAN;ACTIVO;Calle 7 1234;1900;La Plata;1;10,30",
				"27111111119;PEREZ ANA;ACTIVO;Belgrano 10;5000;Cordoba;3;11,21",
				"30712345671;COOPERATIVA SUR;INACTIVO;Mitre 5;8000;Bahia Blanca;1;32,10",
				"23300000029;LOPEZ LUIS;ACTIVO;San Martin 1;1000;Capital;0;"));
		// Runs the source file with the java binary of the running JDK; the path is relative, so
		// tests must run from the project root. The trailing slash keeps the request and result
		// files inside the temporary folder.
		aplicacionFE = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ValidacionCuitAfip.java",
				carpeta + "/", registro.toString()).redirectErrorStream(true).start();
		// Blocks until the process prints its first line, so no request is written before the
		// registry is loaded. Errors are merged into this stream, so a startup failure also
		// unblocks here.
		new BufferedReader(new InputStreamReader(aplicacionFE.getInputStream())).readLine();
	}

	@AfterAll
	static void detenerAplicacionFE() {
		aplicacionFE.destroy();
	}

	/**
	 * A new instance per test, so no result of another validation can leak in.
	 */
	private static AfipPadronPersonas padron(String path) {
		AfipPadronPersonas padron = new AfipPadronPersonas();
		padron.setPathAplicacionFE(path);
		return padron;
	}

	@Test
	void validarCUITRegistrado() throws Exception {
		AfipPadronPersonas padron = padron(carpeta + "/");
		// Dashes are accepted; the registry is keyed by the 11 digits.
		padron.validarCUIT("20-12345678-6");

		assertTrue(padron.getErrores().isEmpty(), padron.getErrores().toString());
		assertEquals("GOMEZ JUAN", padron.getRazonSocial());
		assertTrue(padron.getActivo());
		assertEquals(AfipTipoDocumento.CUIT, padron.getTipoDocumento());
		// Address and city come back upper-cased although the registry has mixed case, and the
		// postal code is parsed to a number.
		assertEquals("CALLE 7 1234", padron.getDomicilio().getDireccion());
		assertEquals("LA PLATA", padron.getDomicilio().getCiudadAfip());
		assertEquals(1900, padron.getDomicilio().getCodigoPostal());
		assertEquals(AfipProvincia.BS, padron.getDomicilio().getProvincia());
		assertEquals(AfipPosicionIVA.RESPONSABLEINSCRIPTO, padron.getIva());
		// The fourth line of the readable detail, with the label padded so values align.
		assertEquals("Provincia:     Buenos Aires", padron.getDetalleCompleto().get(3));
	}

	@Test
	void posicionIVASegunImpuestos() throws Exception {
		AfipPadronPersonas monotributo = padron(carpeta + "/");
		monotributo.validarCUIT("27111111119");
		assertEquals(AfipPosicionIVA.MONOTRIBUTO, monotributo.getIva());

		// 32 does not end the scan, so the 10 after it leaves EXENTO.
		AfipPadronPersonas exento = padron(carpeta + "/");
		exento.validarCUIT("30712345671");
		assertEquals(AfipPosicionIVA.EXENTO, exento.getIva());
		// State INACTIVO gives getActivo false.
		assertEquals(false, exento.getActivo());

		AfipPadronPersonas consumidorFinal = padron(carpeta + "/");
		consumidorFinal.validarCUIT("23300000029");
		assertEquals(AfipPosicionIVA.CONSUMIDORFINAL, consumidorFinal.getIva());
		// An empty city field gives an empty string, not null.
		assertEquals("", consumidorFinal.getDomicilio().getCiudadAfip());
	}

	@Test
	void cuitNoRegistrado() throws Exception {
		AfipPadronPersonas padron = padron(carpeta + "/");
		padron.validarCUIT("20-12345678-6");
		padron.validarCUIT("20999999995");

		// The list holds only the second call's error, so errors are cleared on each validation.
		// The message carries the digits and the text the application wrote back.
		assertEquals(List.of("Error al validar cuit/cuil 20999999995: No existe persona con ese Id"), padron.getErrores());
		// Nothing is kept from the previous person.
		assertEquals(false, padron.getActivo());
		assertEquals("", padron.getRazonSocial());
		assertEquals(null, padron.getIva());
		assertEquals("", padron.getDomicilio().getDireccion());
	}

	@Test
	void validarDNI() throws Exception {
		AfipPadronPersonas padron = padron(carpeta + "/");
		// The CUIT is built from the prefix, the DNI and a check digit. For 2012345678 with
		// weights 5,4,3,2,7,6,5,4,3,2 the sum is 148 and 148 mod 11 is 5, so the digit is 11 - 5 =
		// 6, giving 20123456786.
		padron.validarDNI("12345678", AfipTipoPersonaCUIT.Masculino.getTipo());
		assertEquals("GOMEZ JUAN", padron.getRazonSocial());

		// Remainder 1: the prefix becomes 23 and the digit 9.
		padron.validarDNI("30000002", AfipTipoPersonaCUIT.Masculino.getTipo());
		// Traced: 2030000002 weighs to 23 and 23 mod 11 is 1, so the CUIT sent is 23300000029, the
		// last registry line.
		assertEquals("LOPEZ LUIS", padron.getRazonSocial());
	}

	@Test
	void dniIncorrectoSinPedido(@TempDir Path sinAplicacion) throws Exception {
		AfipPadronPersonas padron = padron(sinAplicacion + "/");
		padron.validarDNI("1234567", "20");
		// Seven digits fail on length before the numeric check.
		assertEquals(List.of("Formato de DNI incorrecto: longitud incorrecta 1234567"), padron.getErrores());

		padron.validarDNI("1234567a", "20");
		// Eight characters pass the length check, and the letter then fails the numeric one.
		assertEquals(List.of("Formato de DNI incorrecto: debe ser numérico 1234567a"), padron.getErrores());

		// Without a person type there is no prefix to build the CUIT, so only an error is
		// recorded.
		padron.validarDNI("12345678");
		assertEquals(List.of("No se puede validar dni sin especificar el tipo de persona"), padron.getErrores());
		assertEquals(0, sinAplicacion.toFile().list().length);
	}
}
