/*
 * Selects which rate column or XML element a padron lookup reads.
 */
package com.daldaro.percepciones.model;

public enum TipoAlicuotaPadron {
	Percepcion,
	
	Retencion
}
