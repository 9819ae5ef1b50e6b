/*
 * Gets ARBA perception and withholding rates for a CUIT and a month, either from a local
 * PostgreSQL table or from ARBA's web service, and saves ARBA's full padron download as a zip
 * file. Both web calls need usuario and clave set first. They build a small XML request for the
 * calendar month containing the given date and post it as a multipart form over TLS, using a
 * socket factory built from a local trust keystore. buscarAlicuota uses only the database lookup.
 * When the CUIT is not listed, a lookup returns an AlicuotaPadron spanning that month. It throws
 * when the month was never imported or when ARBA answers with an error.
 */
package com.daldaro.percepciones.model;

import com.daldaro.interfacesafip.model.AfipPadronPersonas;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class PadronARBA {
	private static final String URLPADRONARBA = "https://dfe.arba.gov.ar/DomicilioElectronico/SeguridadCliente/dfeServicioConsulta.do";
	private static final String URLPADRONARBACOMPLETO = "https://dfe.arba.gov.ar/DomicilioElectronico/SeguridadCliente/dfeServicioDescargaPadron.do";
	/**
	 * Keystore of trusted certificates that obtenerCertificado loads before every web request.
	 */
	private static final String PATHCERTIFICADOSDIGITALES = "C:\\ConfigFEArg\\certificados\\padronarba.jks";
	/**
	 * Folder prefix for the downloaded zip; the name is appended directly, so the trailing
	 * separator is required.
	 */
	private static final String PATHDESCARGA = "C:\\ConfigFEArg\\";
	/**
	 * Credentials sent as the user and password form fields; both web methods throw if either is
	 * still null.
	 */
	private String usuario = null;
	private String clave = null;

	public String getUsuario() {
		return usuario;
	}

	public void setUsuario(String usuario) {
		this.usuario = usuario;
	}

	public String getClave() {
		return clave;
	}

	public void setClave(String clave) {
		this.clave = clave;
	}

	/**
	 * Requests the padron for the whole month of fecha and streams the response body to a new zip
	 * file under PATHDESCARGA. It returns nothing; the file name is built from the current time.
	 */
	public void descargarPadronCompleto(Date fecha) throws Exception {
		if (getUsuario() == null) {
			throw new Exception("Falta asignar el usuario (CUIT) de la clave fiscal Arba");
		}

		if (getClave() == null) {
			throw new Exception("Falta asignar la clave fiscar Arba");	
		}

		AlicuotaPadron aliPadron = new AlicuotaPadron();
		aliPadron.asignarInicioFinMes(fecha);

		String xml = armarXMLConsultaPadronCompleto(aliPadron.getDesde(), aliPadron.getHasta()).toString();

		// The multipart filename includes the 32-character hex MD5 of the request XML, so
		// identical requests get identical file names.
		String nombreXML = "DFEServicioDescargaPadron_" + md5(xml) + ".xml";
		String encode = "UTF-8";
		SSLSocketFactory sslSocketFactory = obtenerCertificado();

		URL url = new URL(URLPADRONARBACOMPLETO);
		HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setSSLSocketFactory(sslSocketFactory);

		// The boundary is the current time in milliseconds written in hex; it is reused for each
		// part and for the closing marker.
		String boundary = Long.toHexString(System.currentTimeMillis());
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		String CRLF = "\r\n";

		OutputStream outputStream = httpConn.getOutputStream();

		try {
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, encode), true);

			writer.append("--" + boundary).append(CRLF);
			writer.append("Content-Disposition: form-data; name=\"" + URLEncoder.encode("user", encode) + "\"").append(CRLF).append(CRLF);
			// Each form value is URL-encoded before being written into its part.
			writer.append(URLEncoder.encode(getUsuario(), encode)).append(CRLF);

			writer.append("--" + boundary).append(CRLF);
			writer.append("Content-Disposition: form-data; name=\"" + URLEncoder.encode("password", encode) + "\"").append(CRLF).append(CRLF);
			writer.append(URLEncoder.encode(getClave(), encode)).append(CRLF);

			writer.append("--" + boundary).append(CRLF);
			writer.append("Content-Disposition: form-data; name=\"" + URLEncoder.encode("file", encode) + "\"; filename=\"" + 
					URLEncoder.encode(nombreXML, encode) + "\"").append(CRLF).append(CRLF);

			writer.append(xml).append(CRLF);

			// The trailing "--" marks the end of the multipart body.
			writer.append("--" + boundary + "--");

			// Closing the writer also closes the connection's output stream, which completes the
			// request body; this must happen before getInputStream is called.
			writer.close();

			InputStream is = httpConn.getInputStream();

			// The file name takes the date followed by minute, second and millisecond, giving a
			// pattern of yyyyMMdd_mmssSSS.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_mmssSSS");
			String nombreArchivo = PATHDESCARGA + "PadronARBA_" + sdf.format(new Date()) + ".zip";
			FileOutputStream fos = new FileOutputStream(nombreArchivo);
			BufferedOutputStream bos = new BufferedOutputStream(fos);

			try   {  
				// Copies the response in 1000-byte chunks until read returns -1 at end of stream.
				byte[] bytesLeidos = new byte[1000];
				int leidos = is.read(bytesLeidos);
				while (leidos > 0) {
					bos.write(bytesLeidos, 0, leidos);
					leidos = is.read(bytesLeidos);
				}
			}   finally   {
				is.close();
				bos.close();
				fos.close();
			}
		}
		finally {
			httpConn.disconnect();
		}
	}

	/**
	 * Delegates to the database lookup; buscarAlicuotaWebService is a separate public entry point.
	 */
	public AlicuotaPadron buscarAlicuota(Date fecha, String cuit, TipoAlicuotaPadron tipoAlicuota) throws Exception {
		return buscarAlicuotaBaseDatos(fecha, cuit, tipoAlicuota);
	}

	/**
	 * Looks up the CUIT in table padronarba for the month of fecha. Each call opens a new JDBC
	 * connection and closes it before returning.
	 */
	public AlicuotaPadron buscarAlicuotaBaseDatos(Date fecha, String cuit, TipoAlicuotaPadron tipoAlicuota) throws Exception {
		String url = "jdbc:postgresql://localhost:5432/padrones";
		String user = "postgres";
		String password = "DB_PASSWORD";

		AlicuotaPadron aliPadron = null;

		Connection connection = DriverManager.getConnection(url, user, password);

		try {
			Statement statement = connection.createStatement();

			try {
				SimpleDateFormat sdfMesAnio = new SimpleDateFormat("MMyyyy");
				// fechadesde holds ddMMyyyy text, so substring(fechadesde, 3, 6) in SQL, which
				// counts from 1, yields MMyyyy. For example, "01" followed by a month and year
				// yields that month and year, matching this value.
				String periodoMesAnio = sdfMesAnio.format(fecha);
				// Las comillas simples se duplican para que el cuit no altere la consulta
				String sql = "select alicuotapercepcion, alicuotaretencion, " +
						"fechadesde, fechahasta from padronarba where cuit = '" + cuit.replaceAll("-", "").replace("'", "''") + 
						"' and substring(fechadesde, 3, 6) = '" + periodoMesAnio + "'";

				// Only one row is read. The limit also applies to the period check below, because
				// it reuses this statement.
				statement.setMaxRows(1);

				ResultSet resultSet = statement.executeQuery(sql);

				if (resultSet.next()) {
					BigDecimal alicuota = null;

					// The rate column is chosen by tipoAlicuota. The else branch is reached only
					// if the enum gains constants, and a null tipoAlicuota fails on equals.
					if (tipoAlicuota.equals(TipoAlicuotaPadron.Percepcion)) {
						alicuota = resultSet.getBigDecimal("alicuotapercepcion");
					} else if (tipoAlicuota.equals(TipoAlicuotaPadron.Retencion)) {
						alicuota = resultSet.getBigDecimal("alicuotaretencion");
					} else {
						throw new Exception("Par\u00e1metro tipo de alicuota padr\u00f3n incorrecto");
					}

					String fechaDesdeStr = resultSet.getString("fechadesde");
					String fechaHastaStr = resultSet.getString("fechahasta");
					// Both stored bounds are parsed as ddMMyyyy into the returned AlicuotaPadron.
					Date fechaDesde = formatearFechaStr(fechaDesdeStr);
					Date fechaHasta = formatearFechaStr(fechaHastaStr);
					aliPadron = new AlicuotaPadron(alicuota, fechaDesde, fechaHasta);
				}

				// No row for the CUIT can mean either that the CUIT is not listed or that the
				// month was never loaded; this query tells them apart, and only the second case
				// throws.
				if (aliPadron == null) {
					sql = "select fechadesde from padronarba where substring(fechadesde, 3, 6) = '" + periodoMesAnio + "'" + " limit 1";
					resultSet = statement.executeQuery(sql);

					if (!resultSet.next()) {
						throw new Exception("No esta importado el padr\u00f3n ARBA para el periodo " + periodoMesAnio);
					}
				}
			} finally {
				statement.close();
			}
		} finally {
			connection.close();
		}

		// A CUIT missing from an imported month gets a default AlicuotaPadron whose range is the
		// month of fecha, with the rate left as the no-argument constructor sets it.
		if (aliPadron == null) {
			aliPadron = new AlicuotaPadron();
			aliPadron.asignarInicioFinMes(fecha);
		}

		return aliPadron;
	}

	/**
	 * Queries ARBA directly for one CUIT over the month of fecha and reads the rate from the XML
	 * reply. The request is built and sent exactly as in descargarPadronCompleto, except for the
	 * XML and the endpoint.
	 */
	public AlicuotaPadron buscarAlicuotaWebService(Date fecha, String cuit, TipoAlicuotaPadron tipoAlicuota) throws Exception {
		if (getUsuario() == null) {
			throw new Exception("Falta asignar el usuario (CUIT) de la clave fiscal Arba");
		}

		if (getClave() == null) {
			throw new Exception("Falta asignar la clave fiscar Arba");	
		}

		AlicuotaPadron aliPadron = new AlicuotaPadron();
		aliPadron.asignarInicioFinMes(fecha);

		String xml = armarXMLConsultaAlicuota(aliPadron.getDesde(), aliPadron.getHasta(), cuit).toString();

		String nombreXML = "DFEServicioConsulta_" + md5(xml) + ".xml";
		String encode = "UTF-8";
		SSLSocketFactory sslSocketFactory = obtenerCertificado();

		URL url = new URL(URLPADRONARBA);
		HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestMethod("POST");
		httpConn.setSSLSocketFactory(sslSocketFactory);

		String boundary = Long.toHexString(System.currentTimeMillis());
		httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

		String CRLF = "\r\n";

		OutputStream outputStream = httpConn.getOutputStream();

		try {
			PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, encode), true);

			writer.append("--" + boundary).append(CRLF);
			writer.append("Content-Disposition: form-data; name=\"" + URLEncoder.encode("user", encode) + "\"").append(CRLF).append(CRLF);
			writer.append(URLEncoder.encode(getUsuario(), encode)).append(CRLF);

			writer.append("--" + boundary).append(CRLF);
			writer.append("Content-Disposition: form-data; name=\"" + URLEncoder.encode("password", encode) + "\"").append(CRLF).append(CRLF);
			writer.append(URLEncoder.encode(getClave(), encode)).append(CRLF);

			writer.append("--" + boundary).append(CRLF);
			writer.append("Content-Disposition: form-data; name=\"" + URLEncoder.encode("file", encode) + "\"; filename=\"" + 
					URLEncoder.encode(nombreXML, encode) + "\"").append(CRLF).append(CRLF);

			writer.append(xml).append(CRLF);

			writer.append("--" + boundary + "--");

			writer.close();

			// The reply is read with the platform default charset and parsed as XML.
			BufferedReader read = new BufferedReader(new InputStreamReader(httpConn.getInputStream()));

			try {
				DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance(); 
				// No resolver entidades externas en la respuesta
				dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbFactory.setExpandEntityReferences(false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder(); 
				Document doc = dBuilder.parse(new InputSource(read)); 

				// A COMPROBANTE element means success; the rate is read from the first
				// alicuotaPercepcion or alicuotaRetencion element.
				if (doc.getElementsByTagName("COMPROBANTE").getLength() > 0) {
					String valorAlicuota = null;

					if (tipoAlicuota.equals(TipoAlicuotaPadron.Percepcion)) {
						valorAlicuota = doc.getElementsByTagName("alicuotaPercepcion").item(0).getTextContent();
					} else if (tipoAlicuota.equals(TipoAlicuotaPadron.Retencion)) {
						valorAlicuota = doc.getElementsByTagName("alicuotaRetencion").item(0).getTextContent();
					} else {
						throw new Exception("Par\u00e1metro tipo de alicuota padr\u00f3n incorrecto");
					}

					// ARBA writes rates with a comma as the decimal separator, so "3,50" parses to
					// 3.5 and becomes BigDecimal 3.5, while "0,00" parses to a Long 0 and becomes
					// 0.
					DecimalFormatSymbols simbolos = new DecimalFormatSymbols();
					simbolos.setDecimalSeparator(',');

					DecimalFormat df = new DecimalFormat("#.##", simbolos);

					Number n = df.parse(valorAlicuota);
					aliPadron.setAlicuota(new BigDecimal(n.toString()));
				} else if (doc.getElementsByTagName("ERROR").getLength() > 0) {
					String codigoError = doc.getElementsByTagName("codigoError").item(0).getTextContent();

					// Error code "11" is not a failure: the result keeps the month range and a
					// null rate.
					if (codigoError.equals("11")) { //No encontrado en padrón
						aliPadron.setAlicuota(null); 
					} else {
						String mensajeError = doc.getElementsByTagName("mensajeError").item(0).getTextContent();

						// CDATA markers are stripped from the text; any other error code is raised
						// as an exception carrying ARBA's message.
						if (mensajeError != null) {
							mensajeError = mensajeError.replace("<![CDATA[", "");
							mensajeError = mensajeError.replace("]]>", "");
						} else {
							mensajeError = "C\u00f3digo error ARBA " + codigoError;
						}

						throw new Exception(mensajeError);
					}
				} else {
					// A reply with neither COMPROBANTE nor ERROR is rejected.
					throw new Exception("No se pudo interpretar el mensaje recibido por ARBA: " + doc.toString());
				}
			} finally {
				read.close();
			}
		}
		finally {
			httpConn.disconnect();
		}

		return aliPadron;
	}

	/**
	 * Builds the DESCARGA-PADRON request with both bounds formatted as yyyyMMdd.
	 */
	private StringBuffer armarXMLConsultaPadronCompleto(Date fechaDesde, Date fechaHasta) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		StringBuffer xml = new StringBuffer();

		xml.append("<DESCARGA-PADRON>");
		xml.append("<fechaDesde>").append(sdf.format(fechaDesde)).append("</fechaDesde>");
		xml.append("<fechaHasta>").append(sdf.format(fechaHasta)).append("</fechaHasta>");
		xml.append("</DESCARGA-PADRON>");

		return xml;
	}

	/**
	 * Builds a CONSULTA-ALICUOTA request for exactly one contributor, with its count fixed at 1.
	 * The CUIT is first passed through AfipPadronPersonas.formatearCuit.
	 */
	private StringBuffer armarXMLConsultaAlicuota(Date fechaDesde, Date fechaHasta, String cuit) {
		AfipPadronPersonas aPadron = new AfipPadronPersonas();

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

		StringBuffer xml = new StringBuffer();

		xml.append("<CONSULTA-ALICUOTA>");
		xml.append("<fechaDesde>").append(sdf.format(fechaDesde)).append("</fechaDesde>");
		xml.append("<fechaHasta>").append(sdf.format(fechaHasta)).append("</fechaHasta>");
		xml.append("<cantidadContribuyentes>1</cantidadContribuyentes>");
		xml.append("<contribuyentes class=\"list\">");
		xml.append("<contribuyente>");
		xml.append("<cuitContribuyente>").append(aPadron.formatearCuit(cuit)).append("</cuitContribuyente>");
		xml.append("</contribuyente>");
		xml.append("</contribuyentes>");
		xml.append("</CONSULTA-ALICUOTA>");

		return xml;
	}

	/**
	 * Returns the MD5 of the string's default-charset bytes as lowercase hex. Any failure is
	 * rethrown as an Exception with the cause's text.
	 */
	private String md5(String cadena) throws Exception {
		String hex = null;

		try{
			// Instanciar un MessageDigest   
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Generar el digest MD5 del texto   
			byte bytes[] = md.digest(cadena.getBytes());
			// Convertir a hexadecimal   
			int longitudAux = bytes.length;
			StringBuffer hexString = new StringBuffer(longitudAux);
			int u;
			for(int i=0;i < longitudAux;i++){
				// Masking turns a signed byte into the range 0–255; for example, -1 becomes 255,
				// giving "ff".
				u = bytes[i] & 0x000000FF;   
				// Values below 16 get a leading zero so each byte yields two digits; 10 becomes
				// "0a". The result is always 32 characters.
				if(u<0x10)   
				{
					hexString.append("0"+Integer.toHexString(u));   
				}
				else   
				{  
					hexString.append(Integer.toHexString(u));   
				}  
			}  
			hex = hexString.toString();   
		}
		catch (Exception ex){
			throw new Exception("No se pudo aplicar MD5 al xml: " + ex.toString());
		}

		return hex;   
	}  

	/**
	 * Loads the trust keystore and returns a TLS socket factory whose trust managers come only
	 * from it. No key managers are given, so no client certificate is presented.
	 */
	private SSLSocketFactory obtenerCertificado() throws Exception {
		InputStream isCertificadosConfianza =  new FileInputStream(new File(PATHCERTIFICADOSDIGITALES));

		KeyStore ksCertificadosConfianza = KeyStore.getInstance(KeyStore.getDefaultType());
		ksCertificadosConfianza.load(isCertificadosConfianza, "KEYSTORE_PASSWORD".toCharArray());
		// The keystore stream is closed right after loading; if load throws, this line is skipped.
		isCertificadosConfianza.close();

		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ksCertificadosConfianza);

		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, tmf.getTrustManagers(), null);

		SSLSocketFactory sslSocketFactory = context.getSocketFactory();

		return sslSocketFactory;
	}

	/**
	 * Parses ddMMyyyy text such as the fechadesde and fechahasta columns. A ParseException becomes
	 * an Exception naming the bad text.
	 */
	private Date formatearFechaStr(String fecha)
			throws Exception {
		SimpleDateFormat sdfSalida = new SimpleDateFormat("ddMMyyyy");
		Date result = null;

		try {
			result = sdfSalida.parse(fecha);
		} catch (ParseException e) {
			throw new Exception("Error conversi\u00f3n fecha: " + fecha);
		}

		return result;
	}
}
