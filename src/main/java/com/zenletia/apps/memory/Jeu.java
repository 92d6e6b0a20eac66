package com.zenletia.apps.memory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

/**
 * Classe principale gerant le jeu
 */
public class Jeu extends Activity implements EventFiredListener{
	
	/* Variables du jeu */
	
	private Moteur engine;
	private int screenWidth;
	private int screenHeight;
	
	private CountDownTimer timer;
	private ProgressBar timerBar;
	private long timeLeft;
	
	private CardView c1 = null;
	private CardView c2 = null;
	private boolean touchScreenLocked = false;
	
	private TextView popup;
	private AlertDialog trivia;
	
	private boolean isLeeSinSkillActivated = false;
	
	/**
	 * Appele a la creation de l'activite
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Mise en place des parametres de celle-ci
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.jeu);
		
		// Recuperation de l'element gerant le texte a popup
		this.popup = (TextView) this.findViewById(R.id.popup);
		this.popup.setTextColor(Color.WHITE);
		this.popup.setTextSize(100);
		this.popup.setVisibility(View.GONE);
	
		// Recuperation des dimensions de l'ecran
		this.screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
		this.screenHeight = this.getWindowManager().getDefaultDisplay().getHeight();
		
		// Correction de la height en enlevant la barre de temps
		// Reserves 7% of the height for the timer bar. Example: 800 px loses 56, leaving 744.
		this.screenHeight -= this.screenHeight * 7 / 100;
		
		// Verification de l'orientation de l'appareil
		boolean landscape = false;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			landscape = true;
		
		// Verification de la regle Trivia
		Bundle extras = getIntent().getExtras();
		// getExtras() is null when the activity is started without extras, and these calls would
		// then throw. Menu always puts all five extras.
		boolean trivia = extras.getBoolean("Trivia", false);
		Log.d("Rule Trivia", String.valueOf(trivia));
		
		// Verification de la regle Penalite
		boolean penalty = extras.getBoolean("Penalty", false);
		Log.d("Rule Penalty", String.valueOf(penalty));
		
		// Verification de la regle Erreur non tolere
		boolean errorNotPermitted = extras.getBoolean("ErrorNP", false);
		Log.d("Rule ErrorNP", String.valueOf(errorNotPermitted));
		
		// Verification de la regle Pouvoirs
		boolean skills = extras.getBoolean("Skills", false);
		Log.d("Rule Skills", String.valueOf(skills));
		
		// Verification de la difficulte
    	// diff must not be null, because getDifficulty calls equals on it.
    	String diff = extras.getString("Difficulty");
    	
		// Initialisation du moteur
		this.engine = new Moteur(Jeu.this, this.getDifficulty(diff), trivia, penalty, errorNotPermitted, skills, landscape);
		
		// Attribution de l'interface pour gerer les evenements releves par le moteur
		this.engine.addEventFiredListener(this);
		
		// Mise en place de la grille
		this.initBoard();
		
		// Initialisation du protoype de la barre de progression
		this.timerBar = (ProgressBar) this.findViewById(R.id.timer);
		
		// Lancement du timer
		this.timeLeft = this.engine.GAME_MAX_TIME;
		this.timer = new CountDownTimer(this.engine.GAME_MAX_TIME, 100) {
        	@Override
        	public void onTick(long l) {
        		Jeu.this.timeLeft = l;
        		
				// Progress is relative to GAME_MAX_TIME. Example: 30000 ms left of 60000 shows 50.
				float percent = (float) l / Jeu.this.engine.GAME_MAX_TIME;
				Jeu.this.timerBar.setProgress((int) (100 * percent));
        	}
        	
			@Override
			public void onFinish() {
				Jeu.this.timerBar.setProgress(0);
				Jeu.this.onGameLostEvent();
			}
		}.start();
	}
	
	/**
	 * Recuperation de la difficulte
	 * @param diff String indiquant la difficulte
	 * @return Difficulte du jeu
	 */
	private Difficulte getDifficulty(String diff) {
		// Exact, case-sensitive matches. Any other value, including "Moyen", gives MOYEN.
		return diff.equals("Facile") ? Difficulte.FACILE : diff.equals("Difficile") ? Difficulte.DIFFICILE : diff.equals("Insane") ? Difficulte.INSANE : Difficulte.MOYEN;
	}

	/**
	 * Initialisation de la grille de cartes et de leurs places associees
	 */
	private void initBoard() {		
		// Initialisation de la grille contenant les cartes
		CardView[][] board = new CardView[Moteur.BOARD_WIDTH][Moteur.BOARD_HEIGHT];
		
		// Recupere le FrameLayout
		FrameLayout fl = (FrameLayout) this.findViewById(R.id.layout);
			
		// Initialisation du board
		CardView cv;
			
		// Pour chaque carte
		for (int i = 0; i < this.engine.getNbCards(); i++) {
			// Recupere la carte dans le moteur
			cv = this.engine.getCard(i);
				
			// Dimensionne les images a la taille de l'ecran
			cv.resizePictures(this.screenWidth / Moteur.BOARD_WIDTH, this.screenHeight / Moteur.BOARD_HEIGHT);
				
			// Ajoute la carte / l'image au layout
			fl.addView(cv);
			
			// Ajoute la carte a une position non utilisee
			addToUnusedCell(cv, board);
		}		
	}
	
	/**
	 * Rajoute une carte a un emplacement libre
	 * @param cv Carte a rajouter
	 * @param plateauDeJeu Tableau de jeu
	 */
	private void addToUnusedCell(CardView cv, CardView[][] plateauDeJeu) {
		// Centres the grid by splitting the leftover space. Example: a 480 px screen, 80 px cards
		// and 4 columns give (480-320)/2 = 80 px on each side.
		int offsetX = (this.screenWidth  - (cv.getRealWidth()  * Moteur.BOARD_WIDTH )) / 2;
		int offsetY = (this.screenHeight - (cv.getRealHeight() * Moteur.BOARD_HEIGHT)) / 2;
		
		int maxX = plateauDeJeu.length;
		int maxY = plateauDeJeu[0].length;
		
		// Genere un index aleatoire
		Random r = new Random();
		int x = r.nextInt(maxX);
		int y = r.nextInt(maxY);
		
		// Recherche une case libre
		while(plateauDeJeu[x][y] != null) {
			x = r.nextInt(maxX);
			y = r.nextInt(maxY);
		}
		
		// Ajoute la carte a l'emplacement libre
		plateauDeJeu[x][y] = cv;
		
		// Bouge la carte
		cv.move((cv.getRealWidth() * x) + offsetX, (cv.getRealHeight() * y) + offsetY);
	}

	/**
	 * Evenement lorsque l'utilisateur n'a pas fait la bonne selection
	 */
	@Override
	public void onTryAgainEvent() {
		// The delayed runnables keep their own references to the pair, because the fields are
		// cleared below before they run.
		this.flipBackCardsAfterDelay(c1, c2);
	
		// Si les cartes sont echangees en cas d'erreurs
		if(this.engine.SPECIAL_RULE_PUNITION)
			this.swapPositionAfterDelay(c1, c2);
			
		// Si aucune erreur n'est permise, cache toutes les cartes
		if(this.engine.SPECIAL_RULE_ERROR_NOT_PERMITTED)
			this.hideAllCards();
		
		// Cleared now so the next tap starts a new pair. Touches stay locked until
		// flipBackCardsAfterDelay unlocks them.
		this.c1 = null;
		this.c2 = null;
	}

	/**
	 * Evenement lorsque l'utilisateur a fait la bonne selection
	 */
	@Override
	public void onSameCardsFoundEvent() {
		// Si la regle des questions / reponses est activee
		if(this.engine.SPECIAL_RULE_TRIVIA){
			// The pair is kept until an answer is chosen, because the dialog handler still reads
			// c1 and c2.
			this.showTriviaPopup((String) this.c1.getTag());
		}else {
			// Si la regle des pouvoirs est activee
			if(this.engine.SPECIAL_RULE_SKILLS)
				this.triggerChampionSkill((String) this.c1.getTag());
			
			this.c1 = null;
			this.c2 = null;
		}
		
		// A match unlocks touches at once, whereas a mismatch unlocks only after the flip back.
		this.touchScreenLocked = false;
	}
	
	/**
	 * Cache toutes les cartes lors d'une erreur
	 */
	private void hideAllCards() {
		this.engine.resetObjective();
		
		Runnable doHideCards = new Runnable() { 
			public void run() {
				// Inverse la carte
				CardView cv;
				for(int i=0; i<Jeu.this.engine.getNbCards(); i++) {
					cv = Jeu.this.engine.getCard(i);
					if(!cv.isFaceDown()){
						cv.flipCard();
					}
				}
			}
		};
		
		// The margin lets the mismatched pair finish flipping back before the sweep. Otherwise
		// those two would still count as face up and be flipped again.
		this.doActionAfterDelay(Moteur.SLEEP_TIME_FLIPBACK + Moteur.TIME_MARGIN, doHideCards);
	}
	
	/**
	 * Gere l'execution des pouvoirs des champions
	 * @param cardTag Tag d'identification de la carte
	 */
	private void triggerChampionSkill(String cardTag) {		
		if(cardTag.contains("Shaco")) {
			Toast.makeText(this, "Shaco's skill activated !", Toast.LENGTH_SHORT).show();
			this.shuffleCards();
		}else if(cardTag.contains("Zilean")) {
			Toast.makeText(this, "Zilean's skill activated !", Toast.LENGTH_SHORT).show();
			this.timer.cancel();
        	// The restarted timer runs for the remaining time plus 10 s. Since percent still
        	// divides by GAME_MAX_TIME, it can exceed 100: 55 s left of 60 becomes 65 s, about
        	// 108.
        	this.timer = new CountDownTimer(this.timeLeft + 10000, 100) {
        		@Override
        		public void onTick(long l) {
        			Jeu.this.timeLeft = l;
        			
    				float percent = (float) l / Jeu.this.engine.GAME_MAX_TIME;
    				Jeu.this.timerBar.setProgress((int) (100 * percent));
        		}
        		
				@Override
				public void onFinish() {
					Jeu.this.timerBar.setProgress(0);
					Jeu.this.onGameLostEvent();
				}
			}.start();
		}else if(cardTag.contains("Twisted Fate")) {
			Toast.makeText(this, "Twisted Fate's skill activated !", Toast.LENGTH_SHORT).show();
			this.revealAllCardsForXMilliSeconds(1500);
		}else if(cardTag.contains("Singed")) {
			Toast.makeText(this, "Singed's skill activated !", Toast.LENGTH_SHORT).show();
			this.showTacheForXMilliSeconds(3000);
		}else if(cardTag.contains("Lee Sin")) {
			// No toast here. It is shown when the next first card is picked.
			this.isLeeSinSkillActivated = true;
		}else if(cardTag.contains("Veigar")) {
			Toast.makeText(this, "Veigar's skill activated !", Toast.LENGTH_SHORT).show();
			this.rotateCardsAtRandom();
		}
	}
	
	/**
	 * Affiche une tache par-dessus le plateau
	 * @param miliseconds Temps d'affichage de la tache
	 */
	private void showTacheForXMilliSeconds(int miliseconds) {
		final ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.tache);
		iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		final FrameLayout fl = (FrameLayout) this.findViewById(R.id.layout);
		fl.addView(iv);
		
		Runnable removeTache = new Runnable() { 
			public void run() {
				iv.setVisibility(View.GONE);
				fl.removeView(iv);
			}
		};
		
		this.doActionAfterDelay(miliseconds, removeTache);
	}

	/**
	 * Tourne les cartes aleatoirement entre 0 et 360 degres
	 */
	private void rotateCardsAtRandom() {
		Runnable rotateCards = new Runnable() {
			public void run() {
				CardView cv;
				// Walks every cell index, so getCard must accept each index up to
				// BOARD_WIDTH*BOARD_HEIGHT - 1.
				for(int i=0; i<Moteur.BOARD_WIDTH*Moteur.BOARD_HEIGHT; i++) {
					cv = Jeu.this.engine.getCard(i);
					// Gives 0, 90, 180, 270 or 360 degrees, and 360 leaves the orientation
					// unchanged. Rotations compound on the already rotated picture.
					cv.rotate(new Random().nextInt(5) * 90);
				}
			}
		};
		
		this.doActionAfterDelay(Moteur.FLIP_ANIMATION_DURATION, rotateCards);
	}

	/**
	 * Echange les deux cartes pour l'effet de la punition
	 * @param c1 Premiere carte a echanger
	 * @param c2 Deuxieme carte a echanger
	 */
	private void swapPositionAfterDelay(final CardView c1, final CardView c2) {
		Runnable doSwapCards = new Runnable() { 
			public void run() {
				// Redefinition des positions des deux cartes
				int tmpX = c1.getPositionX();
				int tmpY = c1.getPositionY();
				
				c1.move(c2.getPositionX(), c2.getPositionY());
				c2.move(tmpX, tmpY);
			}
		};	
		// Waits for the flip back plus the margin, so both cards are face down when they trade
		// places.
		this.doActionAfterDelay(Moteur.SLEEP_TIME_FLIPBACK + Moteur.TIME_MARGIN, doSwapCards);
	}
	
	/**
	 * Affiche le popup de Trivia
	 * @param solution Solution de la question
	 */
	private void showTriviaPopup(final String solution) {
		final String[] items = this.engine.getTriviaItems(solution);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the only way out is a choice, and that always runs the handler that
		// clears c1 and c2.
		builder.setCancelable(false);
		builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	// Ferme le popup
		    	Jeu.this.trivia.dismiss();
		    	
		    	// Nettoie la solution
		    	String cleanSolution = solution.substring(0, solution.lastIndexOf("."));
		    	
		    	// Si l'utilisateur s'est trompe de reponse
		    	if(!items[item].equals(cleanSolution)){
		    		// La paire n'est plus trouvee
		    		Jeu.this.engine.cancelFoundPair();
		    		// Melange des cartes en cas d'erreur
		            Jeu.this.hideAndShuffleCards(Jeu.this.c1, Jeu.this.c2);
		    	}
		    	
		    	// Si la regle des pouvoirs est activee
		    	if(Jeu.this.engine.SPECIAL_RULE_SKILLS)
		    		Jeu.this.triggerChampionSkill((String) Jeu.this.c1.getTag());
		    	
		    	Jeu.this.c1 = null;
		    	Jeu.this.c2 = null;
		    }
		});
		this.trivia = builder.create();
		this.trivia.show();
	}

	/**
	 * Cache et melanges les cartes
	 * @param cv1 Premiere carte a cacher
	 * @param cv2 Deuxieme carte a cacher
	 */
	private void hideAndShuffleCards(CardView cv1, CardView cv2) {
		// Inverse la carte
		cv1.flipCard();
		cv2.flipCard();
		
		// Melange les cartes
		this.shuffleCards();
	}

	/**
	 * Melange les cartes
	 */
	private void shuffleCards() {
		Runnable doShuffleCards = new Runnable() {
			public void run() {
				// Initialisation de la grille contenant les cartes
				CardView[][] board = new CardView[Moteur.BOARD_WIDTH][Moteur.BOARD_HEIGHT];
				
				// Initialisation du board
				CardView cv;
				
				// Pour chaque carte
				for (int i = 0; i < Jeu.this.engine.getNbCards(); i++) {
					// Recupere la carte dans le moteur
					cv = Jeu.this.engine.getCard(i);
					
					int offsetX = (Jeu.this.screenWidth  - (cv.getRealWidth()  * Moteur.BOARD_WIDTH )) / 2;
					int offsetY = (Jeu.this.screenHeight - (cv.getRealHeight() * Moteur.BOARD_HEIGHT)) / 2;
					
					int maxX = board.length;
					int maxY = board[0].length;
					
					// Genere un index aleatoire
					Random r = new Random();
					int x = r.nextInt(maxX);
					int y = r.nextInt(maxY);
					
					// Recherche une case libre
					while(board[x][y] != null) {
						x = r.nextInt(maxX);
						y = r.nextInt(maxY);
					}
					
					// Ajoute la carte a l'emplacement libre
					board[x][y] = cv;
					
					// Bouge la carte
					cv.move((cv.getRealWidth() * x) + offsetX, (cv.getRealHeight() * y) + offsetY);
				}
			}
		};
		
		this.doActionAfterDelay(Moteur.FLIP_ANIMATION_DURATION + Moteur.TIME_MARGIN, doShuffleCards);
	}
	
	/**
	 * Cache les cartes
	 * @param c1 Premiere carte a cacher
	 * @param c2 Deuxieme carte a cacher
	 */
	private void flipBackCardsAfterDelay(final CardView c1, final CardView c2) {
		Runnable doFlipBack = new Runnable() { 
			public void run() {
				// Inverse la carte
				c1.flipCard();
				c2.flipCard();
				
				Jeu.this.touchScreenLocked = false;
			}
		};
		this.doActionAfterDelay(Moteur.SLEEP_TIME_FLIPBACK, doFlipBack);
	}
	
	/**
	 * Retoune true si l'evenement a ete gere par la vue
	 */
	@Override
	public boolean onTouchEvent(MotionEvent me) {		
		// Shifts y up by the bar height, and super receives the shifted event as well.
		me.setLocation(me.getX(), me.getY() - this.timerBar.getHeight());
		
		if(!this.engine.isGameOver() && !this.touchScreenLocked){
			if(me.getAction() == MotionEvent.ACTION_UP) {
				// Verrouille l'ecran pour eviter que l'utilisateur selectionne trop de cartes d'un coup
				this.touchScreenLocked = true;
				
				// Recupere la vue (la carte) qui a ete selectionnee
				CardView cv = this.engine.getSelectedCard(me);
				if(cv != null){
					
					Log.d("Selected Card", (String) cv.getTag());
					
					// Recupere la premiere vue selectionnee
					if(this.c1 == null) {
						this.c1 = cv;
						this.c1.flipCard();
						
						// Si la regle des pouvoirs est activee
						if(this.engine.SPECIAL_RULE_SKILLS) {
							// Si le pouvoir de Lee Sin est activee
							if(this.isLeeSinSkillActivated) {
								Toast.makeText(this, "Lee Sin's skill activated !", Toast.LENGTH_SHORT).show();
								this.isLeeSinSkillActivated = false;
								
								// Son double devient la deuxieme carte, qu'une mauvaise reponse Trivia cache aussi
								for(CardView twin : this.engine.getCards())
									if(!twin.equals(this.c1) && twin.getTag().equals(this.c1.getTag())) this.c2 = twin;
								this.engine.leeSinSkill(c1);
							}
								
						}
						
						// After the first card, touches unlock immediately. After the second, they
						// stay locked until the engine fires its result event.
						this.touchScreenLocked = false;
					}else {
						// Recupere la deuxieme vue selectionnee si elle est differente de la premiere
						if(!this.c1.equals(cv)) {
							this.c2 = cv;
							this.c2.flipCard();
							
							// Envoi des cartes concernees au moteur de jeu
							this.engine.userSelectedCards(this.c1, this.c2);
						}else {
							this.touchScreenLocked = false;
						}
					}
				}else {
					this.touchScreenLocked = false;
				}
			}

		}
		return super.onTouchEvent(me);
	}
	
	/**
	 * Evenement gerant la victoire du joueur
	 */
	@Override
	public void onGameWonEvent(final int actions) {
		// Stops the countdown so onFinish cannot report a loss after a win.
		this.timer.cancel();
		
		Runnable doPopup = new Runnable() {
			public void run() {
				Jeu.this.popup.setText(String.valueOf(actions));
				Jeu.this.popup.setVisibility(View.VISIBLE);
			}
		};		
		this.doActionAfterDelay(Moteur.SLEEP_TIME_FLIPBACK, doPopup);
	}
	
	/**
	 * Execute une action apres un delai donne
	 * @param delay Temps en milliseconde
	 * @param action Action a executer
	 */
	private void doActionAfterDelay(final int delay, final Runnable action){
		// Sleeps on a background thread and posts the action to the UI thread, where views must be
		// changed. If the sleep throws, the action never runs.
		new Thread() {
			public void run() {
		    	try {
		    		sleep(delay);
		    		runOnUiThread(action);
		        } catch (Exception e) {
		            e.printStackTrace();
		        }
		    }
		}.start();
	}

	/**
	 * Evenement gerant la defaite du joueur
	 */
	@Override
	public void onGameLostEvent() {
		// Not unlocked again anywhere, so input ends with the loss.
		this.touchScreenLocked = true;
		
		Runnable doShowEndPopup = new Runnable() { 
			public void run() {
				CardView cv;
				for(int i=0; i<Jeu.this.engine.getNbCards(); i++) {
					cv = Jeu.this.engine.getCard(i);
					if(cv.isFaceDown()){
						cv.flipCard();
					}
				}
				
				Jeu.this.popup.setText("Lost");
				Jeu.this.popup.setVisibility(View.VISIBLE);
			}
		};
		
		this.doActionAfterDelay(Moteur.SLEEP_TIME_FLIPBACK + Moteur.TIME_MARGIN, doShowEndPopup);
	}

	/**
	 * Montre toutes les cartes pendant un temps donnees
	 * @param miliseconds Temps d'attente en milisecondes
	 */
	private void revealAllCardsForXMilliSeconds(final int miliseconds) {
		this.touchScreenLocked = true;
		
		Runnable doRevealCards = new Runnable() {
			public void run() {
				// Records only the cards flipped here, so cards already face up stay up
				// afterwards.
				final ArrayList<CardView> flippedCards = new ArrayList<CardView>();
				
				// Retourne toutes les cartes
				CardView cv;
				for(int i=0; i<Jeu.this.engine.getNbCards(); i++) {
					cv = Jeu.this.engine.getCard(i);
					if(cv.isFaceDown()){
						cv.flipCard();
						flippedCards.add(cv);
					}
				}
				
				// Retourne toutes les cartes retournees apres x millisecondes
				Runnable doFlipOldCards = new Runnable() { 
					public void run() {
						// Inverse la carte
						for(CardView c : flippedCards) {
							c.flipCard();
						}
						Jeu.this.touchScreenLocked = false;
					}
				};
				
				Jeu.this.doActionAfterDelay(miliseconds, doFlipOldCards);
			}
		};
		
		// Waits for the flip-back delay, so the matched pair that triggered this has settled
		// first.
		this.doActionAfterDelay(Moteur.SLEEP_TIME_FLIPBACK, doRevealCards);
	}

	/**
	 * Appelle a la mise en pause de l'activite
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Appele si l'activite reviens vers son etat normal
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Invoque lors de la destruction de l'activite
	 */
	@Override
	protected void onDestroy() {
		this.timer.cancel();
		super.onDestroy();
	}
}
