package com.daldaro.percepciones.model;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * Alicuota de un padrón (ARBA o CABA) y el periodo en que rige. Sin datos del padrón la
 * alicuota es cero.
 */
public class AlicuotaPadron {
	private BigDecimal alicuota = BigDecimal.ZERO;
	private Date desde;
	private Date hasta;
	private String tipoContribuyente;

	public AlicuotaPadron() {

	}

	public AlicuotaPadron(BigDecimal alicuota, Date desde, Date hasta) {
		this.setAlicuota(alicuota);
		this.desde = desde;
		this.hasta = hasta;
	}

	/**
	 * desde queda en el primer día y hasta en el último día del mes de fecha, ambos a las 00:00.
	 */
	public void asignarInicioFinMes(Date fecha) {
		Calendar calendario = Calendar.getInstance();
		calendario.setTime(fecha);
		calendario.set(Calendar.DAY_OF_MONTH, 1);
		calendario.set(Calendar.HOUR_OF_DAY, 0);
		calendario.set(Calendar.MINUTE, 0);
		calendario.set(Calendar.SECOND, 0);
		calendario.set(Calendar.MILLISECOND, 0);
		this.desde = calendario.getTime();
		calendario.set(Calendar.DAY_OF_MONTH, calendario.getActualMaximum(Calendar.DAY_OF_MONTH));
		this.hasta = calendario.getTime();
	}

	public BigDecimal getAlicuota() {
		return alicuota;
	}

	public void setAlicuota(BigDecimal alicuota) {
		this.alicuota = alicuota;
	}

	public Date getDesde() {
		return desde;
	}

	public Date getHasta() {
		return hasta;
	}

	public String getTipoContribuyente() {
		return tipoContribuyente;
	}

	public void setTipoContribuyente(String tipoContribuyente) {
		this.tipoContribuyente = tipoContribuyente;
	}
}
