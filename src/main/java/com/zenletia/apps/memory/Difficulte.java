package com.zenletia.apps.memory;

/**
 * Enumeration des niveaux de difficulte
 */
public enum Difficulte {
	
	/**
	 * Jeu.getDifficulty maps any unrecognised difficulty string to MOYEN.
	 */
	FACILE,
	MOYEN,
	DIFFICILE,
	INSANE;
}
