package com.zenletia.apps.memory;

import java.util.EventListener;

/**
 * Interface pour la gestion des evenements concernant le moteur du jeu
 *
 */
public interface EventFiredListener extends EventListener{

	/**
	 * Evenement lorsque l'utilisateur gagne
	 * @param nbActions Nombre d'actions de l'utilisateur
	 */
	public void onGameWonEvent(int nbActions);
	
	/**
	 * Evenement lorsque l'utilisateur perd
	 */
	public void onGameLostEvent();
	
	/**
	 * Evenement lorsque l'utilisateur a des cartes differentes
	 */
	public void onTryAgainEvent();
	
	/**
	 * Evenement lorsque l'utilisateur a deux fois la meme carte
	 */
	public void onSameCardsFoundEvent();
}
