package com.zenletia.apps.memory;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * The key class of the game. It manages cards, rules, the end of the game and much more
 *
 */
public class Moteur
{

	// Global variables
	public static int BOARD_HEIGHT, BOARD_WIDTH, FLIP_ANIMATION_DURATION = 200,TIME_MARGIN=400,MOVE_ANIMATION_DURATION=200,SLEEP_TIME_FLIPBACK=1500;
	/**
	 * Kept only as a default; initDifficulty replaces it for each of the four handled
	 * difficulties.
	 */
	public int GAME_MAX_TIME=60000;
	public static String CARDS_THEME = "LoL";
	public boolean SPECIAL_RULE_PUNITION = false;
	public boolean SPECIAL_RULE_TRIVIA = false;
	public boolean SPECIAL_RULE_ERROR_NOT_PERMITTED = false;
	public boolean SPECIAL_RULE_SKILLS = false;

	// The cards
	private ArrayList<CardView> cards; // used to display them
	/**
	 * Holds indexes into the asset directory listing, not board positions, so no image is dealt as
	 * more than one pair.
	 */
	private ArrayList<Integer> usedCards; // indexes of the cards already picked from the directory

	// Game statuses
	private int	objectif=0, actions=0;


	// Listeners
	private final ArrayList<EventFiredListener>	listeners;

	// Context
	private Context	mContext;

	/**
	 * Basic constructor, initialize the game with the right settings
	 * @param c The application context
	 */
	public Moteur(Context c, Difficulte difficulty, boolean trivia, boolean punition, boolean errorNotPermitted, boolean skills, boolean landscape)
	{
		this.mContext=c;
		this.SPECIAL_RULE_PUNITION = punition;
		this.SPECIAL_RULE_TRIVIA = trivia;
		this.SPECIAL_RULE_ERROR_NOT_PERMITTED = errorNotPermitted;
		this.SPECIAL_RULE_SKILLS = skills;
		this.listeners=new ArrayList<EventFiredListener>();
		// Must run before initCards, which sizes the deck from BOARD_HEIGHT and BOARD_WIDTH. These
		// are static, so each new Moteur resets them for every reader.
		this.initDifficulty(difficulty, landscape);
		this.initCards();
	}
	
	/**
	 * Initialize the game following the difficulty
	 * @param diff The difficulty (= Difficulte)
	 */
	private void initDifficulty(Difficulte diff, boolean landscape)
	{
		switch(diff)
		{
		case INSANE:
			Moteur.BOARD_HEIGHT = 8;
			Moteur.BOARD_WIDTH = 5;
			this.GAME_MAX_TIME = 120000;
			break;
			
		case DIFFICILE:
			Moteur.BOARD_HEIGHT = 7;
			Moteur.BOARD_WIDTH = 4;
			this.GAME_MAX_TIME = 90000;
			break;
			
		case MOYEN:
			Moteur.BOARD_HEIGHT = 6;
			Moteur.BOARD_WIDTH = 3;
			this.GAME_MAX_TIME = 60000;
			break;
			
		case FACILE:
			Moteur.BOARD_HEIGHT = 5;
			Moteur.BOARD_WIDTH = 3;
			this.GAME_MAX_TIME = 45000;
			break;
		}
		
		// Swaps rows and columns, e.g. INSANE 8x5 becomes 5 rows of 8.
		if (landscape)
		{
			int tmp = BOARD_HEIGHT;
			BOARD_HEIGHT = BOARD_WIDTH;
			BOARD_WIDTH = tmp;
		}
	}
	
	/**
	 * Reset the objective
	 */
	public void resetObjective()
	{
		this.objectif=0;
	}

	/**
	 * Take back a found pair, used when the TRIVIA answer is wrong and the pair is hidden again
	 */
	public void cancelFoundPair()
	{
		this.objectif--;
	}

	/**
	 * Get the number of cards set in the game
	 * @return The number of cards set in the game
	 */
	public int getNbCards()
	{
		return cards.size();
	}
	
	/**
	 * Get 3 items (the solution + 2 random things) for the TRIVIA mode, as an array of Strings
	 * @param correct The correct answer (just one !)
	 * @return 3 items, the wright one + 2 random, a the same theme
	 */
	public String[] getTriviaItems(String correct)
	{
		// Filling all three slots with the answer makes the loop below reject it, and at i=1 also
		// the first decoy, so the board needs at least three distinct tags.
		String[] items = {correct,correct,correct};
		
		for(int i=1;i<3;i++)
		{
			Random rnd = new Random();
			int x=rnd.nextInt(this.cards.size());
			
			while(this.cards.get(x).getTag().equals(items[0]) || this.cards.get(x).getTag().equals(items[1]))
			{
				x=rnd.nextInt(this.cards.size()); // This Conditions is necessary in case of duplicate
			}
			items[i] = (String) this.cards.get(x).getTag();
		}
		shuffleArray(items);
		// Tags are asset file names and must contain a dot; this strips the extension, e.g.
		// "ahri.png" gives "ahri".
		items[0] = items[0].substring(0, items[0].lastIndexOf("."));
		items[1] = items[1].substring(0, items[1].lastIndexOf("."));
		items[2] = items[2].substring(0, items[2].lastIndexOf("."));
		return items;
		
	}
	/**
	 * Shuffle an array of String, used for TRIVIA mode when displaying answers
	 * @param array The array to shuffle
	 */
	private void shuffleArray(String[] array)
	{
		Random rnd = new Random();
		// Each slot swaps with a random index at or below it; at i=0 it swaps with itself.
		for (int i = array.length - 1 ; i >= 0 ; i--)
		{
			int index = rnd.nextInt(i+1);
			// echange
			String a = array[index];
			array[index] = array[i];
			array[i] = a;
		}
	}

	/**
	 * Initialize the cards in the right theme with the help of the assets directory
	 * Current is LoL but other themes can be set !
	 */
	private void initCards()
	{
		this.cards = new ArrayList<CardView>(); // Instantiate it before using it
		this.usedCards = new ArrayList<Integer>();
		
		// Load the cards from the assets file
		String[] cardsName = null;
		Bitmap back = null;
		String cardsDir = "cards_"+Moteur.CARDS_THEME;
		try
		{
			cardsName = this.mContext.getResources().getAssets().list(cardsDir);
			InputStream is = this.mContext.getResources().getAssets().open("back.png");
			back = BitmapFactory.decodeStream(is);
			is.close();
		}
		catch(Exception e){
			e.printStackTrace();
		}

		// Two times the same card in the game
		for(int i=0;i<(Moteur.BOARD_HEIGHT*Moteur.BOARD_WIDTH);i+=2)
		{
			// Get a unused random card
			int index = getUnusedRandomCard(cardsName.length);
			this.usedCards.add(index);
			CardView c1 = null;
			CardView c2 = null;
			try{
				String cName = cardsName[index];
				InputStream is = this.mContext.getResources().getAssets().open(cardsDir+"/"+cName);
				Bitmap front = BitmapFactory.decodeStream(is);
				is.close();
				c1 = new CardView(this.mContext, front, back);
				c1.setTag(cName);
				c2 = new CardView(this.mContext, front, back);
				c2.setTag(cName);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			if(c1!=null && c2!=null)
				cards.add(c1);
			else
			{
				i-=2;
				continue;
			}
			cards.add(c2);
		}
		// For an odd board one card is dropped, e.g. 16 down to 15, leaving one card without a
		// twin.
		if((Moteur.BOARD_HEIGHT*Moteur.BOARD_WIDTH)%2==1)
		{
			this.cards.remove(this.cards.size()-1);
		}
	}

	/**
	 * Get a unused card, method called by initCards()
	 * @param max The set size of possible card
	 * @return The number of a card that hasn't been used yet
	 */
	private int getUnusedRandomCard(int max)
	{
		Random rnd = new Random();
		int rndInt = rnd.nextInt(max);
		while(this.usedCards.contains(rndInt))
		{
			rndInt=rnd.nextInt(max);
		}
		return rndInt;
	}

	/**
	 * Return a card from its number
	 * @param id The card number (DUH)
	 * @return The associated CardView
	 */
	public CardView getCard(int id)
	{
		return this.cards.get(id);
	}

	/**
	 * Get all the cards to display them
	 * @return an ArrayList<CardView> including all the cards set in the game
	 */
	public ArrayList<CardView> getCards()
	{
		return this.cards;
	}

	/**
	 * Get the selected card
	 * @param me The motion event
	 * @return The selected CardView
	 */
	public CardView getSelectedCard(MotionEvent me)
	{
		for(CardView cv:this.cards)
		{
			// Bounds are inclusive; on overlap the first card in list order wins. Visible face-up
			// cards are ignored.
			if(me.getX()>=cv.getPositionX()&&me.getX()<=cv.getPositionX()+cv.getRealWidth()&&me.getY()>=cv.getPositionY()&&me.getY()<=cv.getPositionY()+cv.getRealHeight())
			{
				if(cv.getVisibility()==View.VISIBLE&&cv.isFaceDown())
				{
					return cv;
				}
			}
		}
		return null;
	}

	/**
	 * Check if the two cards the user clicked are right une (fired the game event)
	 * @param c1 The first card to check
	 * @param c2 The second card to check
	 */
	public void userSelectedCards(CardView c1, CardView c2)
	{
		this.actions++;
		// Cards match by tag, which is the image file name.
		if(c1.getTag().equals(c2.getTag()))
		{
			this.fireSameCardsFoundEvent();
			this.objectif++;
			if(this.isGameWon())
			{
				this.fireGameWon(this.actions);
			}
		}
		else
		{
			this.fireTryAgainEvent();
		}
	}

	/**
	 * Use for the SPECIAL_RULE_SKILLS, this will allow the user to flip a card automatically
	 * @param selected The user selected card, method will find the matching card and flip it
	 */
	public void leeSinSkill(CardView selected)
	{
		for(CardView cv:this.cards)
		{
			if(cv.getTag().equals(selected.getTag()))
			{
				// Skips the selected card itself so only its twin is flipped. The lone card on an
				// odd board has none, so nothing happens.
				if(cv.equals(selected)) continue;
				cv.flipCard();
				// Counts as a found pair without adding to actions.
				this.objectif++;
				this.fireSameCardsFoundEvent();
				if(this.isGameWon())
				{
					this.fireGameWon(this.actions);
				}
				break;
			}
		}
	}

	/**
	 * Return a boolean weither the game is won, if the board is entirely flipped
	 * @return TRUE is all the card are flipped
	 */
	private boolean isGameWon()
	{
		if((Moteur.BOARD_HEIGHT*Moteur.BOARD_WIDTH)%2==0)
		{
			return (this.objectif==((Moteur.BOARD_HEIGHT*Moteur.BOARD_WIDTH)/2))?true:false;
		}
		else
		{
			// The unmatched card is excluded, e.g. 5x3 needs (15-1)/2 = 7 pairs.
			return (this.objectif==((Moteur.BOARD_HEIGHT*Moteur.BOARD_WIDTH)-1)/2)?true:false;
		}
	}


	/**
	 * To check if the game is over
	 * @return Always false
	 */
	public boolean isGameOver()
	{
		return false;
	}
	
	/**
	 * Add an event listener
	 * @param efl The listener to add
	 */
	public void addEventFiredListener(EventFiredListener efl)
	{
		this.listeners.add(efl);
	}

	/**
	 * Fire the SAME CARDS FOUND event
	 */
	private void fireSameCardsFoundEvent()
	{
		for(EventFiredListener efl:listeners)
		{
			efl.onSameCardsFoundEvent();
		}
	}
	
	/**
	 * Fire the GAME WON event
	 * @param actions The number of actions made by the user to finish the game
	 */
	private void fireGameWon(int actions)
	{
		for(EventFiredListener efl:listeners)
		{
			efl.onGameWonEvent(actions);
		}
	}
	
	/**
	 * Fire the TRY AGIN event
	 */
	private void fireTryAgainEvent()
	{
		for(EventFiredListener efl:listeners)
		{
			efl.onTryAgainEvent();
		}
	}

}
