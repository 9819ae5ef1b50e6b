/*
 * Stand-in for the AFIP application that validates CUITs through files. It is not AFIP's
 * software: it answers from a registry file given at start.
 *
 * Start: java stubs/ValidacionCuitAfip.java <PathAplicacionFE> <registro>
 * It watches for PathAplicacionFE + "\ValidacionCuit\CUIT\" + name + ".csv" (the Windows
 * separators are part of the file name on Linux), looks up the CUIT written there and writes
 * PathAplicacionFE + "\ValidacionCuit\CUITResultados\" + name + "VALIDADO.csv".
 *
 * Registry: one line a person, separated by semicolons:
 *   cuit;razon social;estado;direccion;codigo postal;localidad;codigo provincia AFIP;impuestos
 * where impuestos is the list of AFIP tax ids separated by commas (empty: no taxes).
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ValidacionCuitAfip {
	public static void main(String[] args) throws Exception {
		File pedidos = new File(args[0] + "\\ValidacionCuit\\CUIT\\").getAbsoluteFile();
		File resultados = new File(args[0] + "\\ValidacionCuit\\CUITResultados\\").getAbsoluteFile();
		Map<String, String[]> registro = new HashMap<>();
		for (String linea : Files.readAllLines(new File(args[1]).toPath(), Charset.defaultCharset())) {
			String[] campos = linea.split(";", -1);
			registro.put(campos[0].replace("-", "").trim(), campos);
		}
		System.out.println("Esperando pedidos en " + pedidos);

		while (true) {
			File[] archivos = pedidos.getParentFile().listFiles((carpeta, nombre) -> nombre.startsWith(pedidos.getName()) && nombre.endsWith(".csv"));
			for (File pedido : archivos == null ? new File[0] : archivos) {
				String cuit = new String(Files.readAllBytes(pedido.toPath()), Charset.defaultCharset()).trim();
				if (cuit.isEmpty()) {
					continue; // still being written
				}
				String nombre = pedido.getName().substring(pedidos.getName().length(), pedido.getName().length() - 4);
				File temporal = new File(resultados.getParentFile(), "." + nombre + ".tmp");
				try (BufferedWriter bw = new BufferedWriter(new FileWriter(temporal))) {
					String[] persona = registro.get(cuit);
					if (persona == null) {
						bw.write(cuit + ";1;No existe persona con ese Id\n");
					} else {
						bw.write(cuit + ";0;;" + String.join(";", Arrays.copyOfRange(persona, 1, persona.length - 1)) + "\n");
						for (String impuesto : persona[persona.length - 1].split(",")) {
							if (!impuesto.isBlank()) {
								bw.write(cuit + ";" + impuesto.trim() + "\n");
							}
						}
					}
				}
				Files.move(temporal.toPath(), new File(resultados.getPath() + nombre + "VALIDADO.csv").toPath(), StandardCopyOption.ATOMIC_MOVE);
				pedido.delete();
			}
			Thread.sleep(200);
		}
	}
}
