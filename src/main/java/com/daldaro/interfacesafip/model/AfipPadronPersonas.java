/*
 * Validates a taxpayer by exchanging files with an external process. validarCUIT writes the
 * normalized CUIT to a timestamped CSV and then polls the results folder for the matching file.
 * procesarResultadoAfip parses that file into this object's name, active flag, address, IVA
 * position and summary lines. validarDNI first derives a CUIT from a DNI and person type through
 * obtenerCuit, and looks it up only if that recorded no errors. Each lookup resets all result
 * fields, so they describe only the latest call.
 */
package com.daldaro.interfacesafip.model;

import com.csvreader.CsvReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AfipPadronPersonas {
	
	/**
	 * Seconds waited after each failed read of the result file; the next constant is the wait
	 * before the first read.
	 */
	private static final int TIEMPOESPERAREINTENTOS=1;
	private static final int TIEMPOESPERAINICIAL=2;
	private AfipTipoDocumento tipoDocumento;
	private Boolean activo=false;
	private String razonSocial="";
	private AfipDomicilio domicilio;
	private ArrayList<String> detalleCompleto;
	private ArrayList<String> advertencias;
 	private ArrayList<String> errores=new ArrayList<String>();
 	private AfipPosicionIVA iva=null;
	/**
	 * Request folder under PathAplicacionFE. Results are read from the next folder under the same
	 * name plus VALIDADO.
	 */
	private static final String PATHCUIT="\\ValidacionCuit\\CUIT\\";
	private static final String PATHCUITRESULTADOS="\\ValidacionCuit\\CUITResultados\\";
 	
	/**
	 * Must be set before validarCUIT, or string concatenation makes both paths start with the text
	 * null.
	 */
	private String PathAplicacionFE=null;

	public String getPathAplicacionFE() {  return PathAplicacionFE; }
	public void setPathAplicacionFE(String pathAplicacionFE) { PathAplicacionFE = pathAplicacionFE; }

	public AfipPosicionIVA getIva() {
		return iva;
	}

	public AfipTipoDocumento getTipoDocumento() {
		return tipoDocumento;
	}

	public Boolean getActivo() {
		return activo;
	}

	public String getRazonSocial() {
		return razonSocial;
	}

	/**
	 * Created on demand, so after a reset a fresh address with postal code -1 is returned.
	 */
	public AfipDomicilio getDomicilio() {
		if (this.domicilio == null) {
			domicilio = new AfipDomicilio();
		}
		return domicilio;
	}

	public ArrayList<String> getDetalleCompleto() {
		if (detalleCompleto == null) {
			detalleCompleto = new ArrayList<String>();
		}
		return detalleCompleto;
	}

	public ArrayList<String> getAdvertencias() {
		if (advertencias == null) {
			advertencias = new ArrayList<String>();
		}
		return advertencias;
	}
	
	public ArrayList<String> getErrores() {
		return errores;
	}

	public String formatearCuit(String cuit) {
		return cuit.replaceAll("-", "").trim();
	}
	
	/**
	 * Records only the missing-type error and makes no lookup.
	 */
	public void validarDNI(String dni) throws Exception {
		this.getErrores().clear();

		this.getErrores().add("No se puede validar dni sin especificar el tipo de persona");

	}
	public void validarDNI(String dni, String tipoPersona) throws Exception {
	    this.getErrores().clear();

	    String claveAfip = obtenerCuit(dni, tipoPersona);
	    // obtenerCuit reports bad input through the error list, so the lookup runs only if it
	    // added nothing.
	    if (this.getErrores().isEmpty()) {
	    	validarCUIT(claveAfip);

	    } 
	}
	
	/**
	 * Builds the key as type prefix, DNI and check digit. The two type digits and eight DNI digits
	 * are weighted 5,4,3,2,7,6,5,4,3,2, and the check digit is 11 minus the sum modulo 11. For
	 * example, tipo 20 and dni 12345678 give 10+3+4+21+24+25+24+21+16 = 148; 148 mod 11 = 5, so
	 * the digit is 6 and the result is 20123456786.
	 */
	private String obtenerCuit(String dni, String tipo) {
		int suma = 0;
		// A non-numeric DNI records an error, but the computation continues and callers check the
		// error list.
		try{
			Integer.parseInt(dni);
		} catch (NumberFormatException e){
			this.getErrores().add("Formato de DNI incorrecto: debe ser numérico " + dni);
		}
		char[] secTip = tipo.toCharArray();
		char[] secDni = dni.toCharArray(); //Cadena de caracteres del DNI.
		String cuit=tipo;

		if(secDni.length==8){
			//Realiza el algoritmo (manual)
			suma = Character.digit(secTip[0], 10)*5 + 
					Character.digit(secTip[1], 10)*4 +
					Character.digit(secDni[0], 10)*3 + 
					Character.digit(secDni[1], 10)*2 + 
					Character.digit(secDni[2], 10)*7 + 
					Character.digit(secDni[3], 10)*6 + 
					Character.digit(secDni[4], 10)*5 + 
					Character.digit(secDni[5], 10)*4 + 
					Character.digit(secDni[6], 10)*3 + 
					Character.digit(secDni[7], 10)*2;

			int resto = suma%11;

			int digitoVerificacion  = 11 - resto;
			// Remainder 1 would give check digit 10, so the male and female types switch to prefix
			// 23 with digit 9 or 4.
			if (resto == 1) {
				if (tipo.equals(AfipTipoPersonaCUIT.Masculino.getTipo())) {
					digitoVerificacion = 9;
					cuit = "23";
				} else if (tipo.equals(AfipTipoPersonaCUIT.Femenino.getTipo())) {
					digitoVerificacion = 4;
					cuit = "23";						
				}
			}  else if (resto == 0) {
				// Remainder 0 would give 11.
				digitoVerificacion = 0;
			}

			cuit = cuit + dni + Integer.toString(digitoVerificacion);
		} else {
			// Any other length records an error and returns only the type prefix.
			this.getErrores().add("Formato de DNI incorrecto: longitud incorrecta " + dni);
		}
		return cuit;
	}
	
	/**
	 * Names are unique only to the second, in yyyyMMdd_HHmmss form.
	 */
	private String nombreArchivo() {
		DateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
		String fileName= format.format(new Date());
		return fileName; 

	}
	/**
	 * Clears all results first, so a failed lookup leaves nothing from an earlier call. Problems
	 * inside the try end up in getErrores rather than as exceptions.
	 */
	public void validarCUIT(String claveAfip) throws Exception  {

		String cuit = formatearCuit(claveAfip);
		this.getDetalleCompleto().clear();
		this.getAdvertencias().clear();
		this.getErrores().clear();
		this.tipoDocumento = null;
		this.activo = false;
		this.razonSocial = "";
		this.domicilio = null;
		this.iva = null;

		try {	
				// primero grabo el archivo con nombre unico para enviarlo a la AFIP y lo dejo en carpeta CUIT
								
				String fileName = nombreArchivo();

			    String fullFileName = getPathAplicacionFE()+PATHCUIT+fileName+".csv";
			    
			    File file = new File(fullFileName);
				BufferedWriter bw;
				bw = new BufferedWriter(new FileWriter(file));
				bw.write(cuit);
				bw.close();
				// levanto el archivo con el mismo nombre de la carpeta de resultados
				String fullFileNameResultado = getPathAplicacionFE()+PATHCUITRESULTADOS+fileName+"VALIDADO.csv";
				
				Thread.sleep(TIEMPOESPERAINICIAL*1000);//esperamos a que se genere el archivo de resultados
				int maxIntentos=10;
				boolean procesado=false;
				
				// Makes at most nine attempts (intentos 1 to 9), each failed one followed by a
				// one-second wait, so a missing result gives up after about eleven seconds.
				for (int intentos = 1; intentos < maxIntentos; intentos++) {
					
					procesado=procesarResultadoAfip(fullFileNameResultado,cuit);
					
					if(procesado) {
						break;
					}
				 
					
					Thread.sleep(TIEMPOESPERAREINTENTOS*1000);//esperamos antes de reintentar
					
					}
				
				
				if (!procesado) { //pasados los intentos no pudo levantar el archivo.
					
					this.getErrores().add("No se ha podido establecer comunicación con la AFIP");
					return;
	
				}
				
						
		}catch (Exception e) {
			// Write failures, interrupted sleeps and parse errors from procesarResultadoAfip all
			// land here with one generic message.
			this.getErrores().add("No se puede enviar el cuit");
		}

	}
	
	/**
	 * Returns false only while the result file does not exist, so the caller retries. An opened
	 * file counts as processed even if it is empty, and other exceptions propagate.
	 */
	private boolean procesarResultadoAfip(String fullFileName,String cuit) throws  Exception  {
		boolean procesado=false;
		
	try {
			FileReader fileReader = new FileReader(fullFileName);
		 	CsvReader reader = new CsvReader(fileReader, ';');
		
		try {
			// The first record is the lookup result. On success column 1 is 0, with the name in
			// column 3, the state in 4 and the street address in 5; otherwise column 2 holds the
			// message.
			if(reader.readRecord()){
				String resultado = reader.get(1);
		      	if (resultado.equals("0")) {
		      		razonSocial = reader.get(3);
					String estado = reader.get(4);
					if (estado != null && estado.equals("ACTIVO")) {
						this.activo = true;
					} 

					tipoDocumento = AfipTipoDocumento.CUIT;
					String direccion =reader.get(5).toUpperCase();
					this.getDomicilio().setDireccion(direccion);
					int indice = 0;
					int maxColumn = 9;
					// A tenth column shifts postal code, city and province one place right, from
					// columns 6, 7 and 8 to 7, 8 and 9.
					if (reader.getColumnCount() == maxColumn+1) {indice++;}
					Integer idProvinciaAfip = Integer.parseInt(reader.get(8+indice));
					// An unknown province code leaves the province null, and the summary then
					// omits the province line.
					this.getDomicilio().setProvinciaPorCodigo(idProvinciaAfip);
					String localidadAfip = "";
					// Province code 0 keeps the city empty, which also selects the shorter address
					// line.
					if (idProvinciaAfip != 0) {
						localidadAfip = reader.get(7+indice).toUpperCase();
					}
					this.getDomicilio().setCiudadAfip(localidadAfip);
					String codigoPostal = reader.get(6+indice);
					// An unparsable postal code keeps -1 from the freshly created address.
					try { 
						this.getDomicilio().setCodigoPostal(Integer.parseInt(codigoPostal));
					} catch (NumberFormatException e) {}
					
					this.getDetalleCompleto().add(cuit + " - Estado "  + estado);
					this.getDetalleCompleto().add(razonSocial);
					if (localidadAfip.isEmpty()) {
						this.getDetalleCompleto().add("Dirección:     "+ direccion + " - CP " + codigoPostal);
					} else {
						this.getDetalleCompleto().add("Dirección:     "+ direccion + " - " + localidadAfip + " - CP " + codigoPostal);
					}
					
					if (this.getDomicilio().getProvincia() != null) {
						this.getDetalleCompleto().add("Provincia:     "+ this.getDomicilio().getProvincia().getDescripcion());
					}
					/*
					 * La posición IVA se obtiene de los impuestos del contribuyente (registros siguientes):
					 * código 30: responsable inscripto; códigos 20 a 24 y 374 a 376: monotributo;
					 * código 32: exento. Sin impuestos queda como consumidor final.
					 * */
					
					iva = AfipPosicionIVA.SINASIGNAR;	
					// Each further record is a tax with its code in column 1. Code 30 or a
					// monotributo code decides the position and stops the scan. Code 32 sets
					// exento, but scanning continues, so a later 30 or monotributo code overrides
					// it. If only other codes appear, the position stays SINASIGNAR.
					boolean tieneImpuestos = false;

					while (reader.readRecord()) {
						tieneImpuestos =true;
						Integer idImpuesto = Integer.parseInt(reader.get(1));
						
						if (idImpuesto == 30) { 
							iva = AfipPosicionIVA.RESPONSABLEINSCRIPTO; 
							this.getDetalleCompleto().add("Responsable Inscripto");
							break;
						}
						
						if (idImpuesto == 21 
								|| idImpuesto == 22 
								|| idImpuesto == 23 
								|| idImpuesto == 24 
								|| idImpuesto == 20 
								|| idImpuesto == 374 
								|| idImpuesto == 375 
								|| idImpuesto == 376) { 
									iva = AfipPosicionIVA.MONOTRIBUTO; 
									this.getDetalleCompleto().add("Monotributista");
									break;
						}
						
						if (idImpuesto == 32) {	
							iva = AfipPosicionIVA.EXENTO; 
						}
					
					}
					if (!tieneImpuestos) { // si no encontré ningún impuesto no está inscripto...
						iva = AfipPosicionIVA.CONSUMIDORFINAL;
					}
							
			     } else {
							String mensajeError = reader.get(2);
							this.getErrores().add("Error al validar cuit/cuil " + cuit + ": "+mensajeError);
						}
					}
		}finally{
				reader.close();
		}
			procesado=true;
	} catch ( FileNotFoundException e) {
		
	}
	
	return procesado;
	
	}
	
}
