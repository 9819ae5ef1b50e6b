/*
 * Maps each of the 24 listed provinces and the capital district to a jurisdiction code from 901 to
 * 924, read back through getJuridiccion.
 */
package com.daldaro.interfacesafip.model;

public enum JuridiccionesRetPerSufridas {
	BUENOSAIRES (902),
	CAPITALFEDERAL (901),
	CATAMARCA (903),
	CHACO (906),
	CHUBUT (907),
	CORDOBA (904),
	CORRIENTES (905),
	ENTRERIOS (908),
	FORMOSA (909),
	JUJUY (910),
	LAPAMPA (911),
	LARIOJA (912),
	MENDOZA (913),
	MISIONES (914),
	NEUQUEN (915),
	RIONEGRO (916),
	SALTA (917),
	SANJUAN (918),
	SANLUIS (919),
	SANTACRUZ (920),
	SANTAFE (921),
	SANTIAGODELESTERO (922),
	TIERRADELFUEGO (923),
	TUCUMAN (924);
	
	private int juridiccion;
	
	public int getJuridiccion() {
		return juridiccion;
	}

	public void setJuridiccion(int juridiccion) {
		this.juridiccion = juridiccion;
	}

	/**
	 * Stores the code through the public setter, so a later setJuridiccion call changes the value
	 * for every user of that constant.
	 */
	private JuridiccionesRetPerSufridas(int Juridiccion) {
		this.setJuridiccion(Juridiccion);
	}
}
