/*
 * Stand-in for ARBA's DFE web service (dfe.arba.gov.ar). It is not ARBA's software: it answers
 * the rate query and the roll download from a roll file given at start, over HTTPS on
 * 127.0.0.1:443, with the certificate that stubs/certificados-arba.sh makes (stubs/arba.p12).
 *
 * Start, from the project's root and as root (port 443): java stubs/ServicioArba.java <padron>
 * Roll: one line a CUIT and period, separated by semicolons, rates with a decimal comma:
 *   cuit;fechadesde (ddMMyyyy);fechahasta (ddMMyyyy);alicuota percepcion;alicuota retencion
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class ServicioArba {
	private static final String RUTA = "/DomicilioElectronico/SeguridadCliente/";
	private static final char[] CLAVE_CERTIFICADO = "servicioarba".toCharArray();

	public static void main(String[] args) throws Exception {
		List<String> padron = Files.readAllLines(Paths.get(args[0]));

		KeyStore certificado = KeyStore.getInstance("PKCS12");
		try (InputStream is = new FileInputStream("stubs/arba.p12")) {
			certificado.load(is, CLAVE_CERTIFICADO);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(certificado, CLAVE_CERTIFICADO);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext(RUTA + "dfeServicioConsulta.do", ex -> responder(ex, padron, false));
		server.createContext(RUTA + "dfeServicioDescargaPadron.do", ex -> responder(ex, padron, true));
		server.start();
		System.out.println("Servicio ARBA escuchando en https://dfe.arba.gov.ar" + RUTA);
	}

	private static void responder(HttpExchange ex, List<String> padron, boolean descarga) {
		try {
			// Only the file part of the form is read. The user and password that ARBA's service
			// checks are ignored here, so any credentials are accepted.
			Map<String, String> formulario = leerFormulario(ex);
			Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(formulario.get("file").getBytes(StandardCharsets.UTF_8)));
			String desde = texto(xml, "fechaDesde");
			String hasta = texto(xml, "fechaHasta");
			String cuit = texto(xml, "cuitContribuyente");

			// The roll lines whose fechadesde (ddMMyyyy) falls in the requested period (yyyyMMdd).
			List<String> lineas = new ArrayList<>();
			for (String linea : padron) {
				String[] campos = linea.split(";");
				String fecha = campos[1].substring(4) + campos[1].substring(2, 4) + campos[1].substring(0, 2);
				if (fecha.compareTo(desde) >= 0 && fecha.compareTo(hasta) <= 0 && (descarga || campos[0].equals(cuit))) {
					lineas.add(linea);
				}
			}

			byte[] respuesta;
			if (descarga) {
				ByteArrayOutputStream zip = new ByteArrayOutputStream();
				try (ZipOutputStream zos = new ZipOutputStream(zip)) {
					zos.putNextEntry(new ZipEntry("PadronARBA_" + desde + "_" + hasta + ".txt"));
					zos.write(String.join("\r\n", lineas).getBytes(StandardCharsets.UTF_8));
				}
				respuesta = zip.toByteArray();
				ex.getResponseHeaders().set("Content-Type", "application/zip");
			} else if (lineas.isEmpty()) {
				respuesta = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DFEError><ERROR><codigoError>11</codigoError>"
						+ "<mensajeError>El contribuyente " + cuit + " no se encuentra en el padron</mensajeError></ERROR></DFEError>").getBytes(StandardCharsets.UTF_8);
			} else {
				String[] campos = lineas.get(0).split(";");
				respuesta = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DFEServicioConsulta><COMPROBANTE>"
						+ "<fechaDesde>" + desde + "</fechaDesde><fechaHasta>" + hasta + "</fechaHasta>"
						+ "<contribuyentes class=\"list\"><contribuyente><cuitContribuyente>" + cuit + "</cuitContribuyente>"
						+ "<alicuotaPercepcion>" + campos[3] + "</alicuotaPercepcion><alicuotaRetencion>" + campos[4] + "</alicuotaRetencion>"
						+ "</contribuyente></contribuyentes></COMPROBANTE></DFEServicioConsulta>").getBytes(StandardCharsets.UTF_8);
			}
			ex.sendResponseHeaders(200, respuesta.length);
			ex.getResponseBody().write(respuesta);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				ex.sendResponseHeaders(400, -1);
			} catch (Exception ignorada) {
			}
		} finally {
			ex.close();
		}
	}

	/**
	 * The multipart form: each part's name and its value as sent.
	 */
	private static Map<String, String> leerFormulario(HttpExchange ex) throws Exception {
		String tipo = ex.getRequestHeaders().getFirst("Content-Type");
		String cuerpo = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> campos = new HashMap<>();
		for (String parte : cuerpo.split(Pattern.quote("--" + tipo.substring(tipo.indexOf("boundary=") + 9)))) {
			int valor = parte.indexOf("\r\n\r\n");
			int nombre = parte.indexOf("name=\"");
			if (valor >= 0 && nombre >= 0) {
				campos.put(parte.substring(nombre + 6, parte.indexOf('"', nombre + 6)), parte.substring(valor + 4).replaceAll("\r\n$", ""));
			}
		}
		return campos;
	}

	private static String texto(Document xml, String elemento) {
		return xml.getElementsByTagName(elemento).getLength() > 0 ? xml.getElementsByTagName(elemento).item(0).getTextContent() : null;
	}
}
