/*
 * Robolectric tests that drive the memory game the way a player would: from the launcher menu,
 * through the settings screen and into a game activity. The static helpers are shared with the
 * rules tests. play sets up a board, cards and positions read it from the layout's children, and
 * tap sends touches at card centres. idle and waitFor advance the paused main looper, and waitFor
 * also sleeps on the real clock. The tests check the intent extras, the card grid for each
 * difficulty, a full winning game and time running out.
 */
package com.zenletia.apps.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JeuTest {

	/**
	 * Milliseconds of looper time that idle advances; this is above the 50 that play sets for
	 * FLIP_ANIMATION_DURATION, so a flip started by a tap can run its course.
	 */
	static final int FLIP_FRAMES = 100;

	/** Regle les preferences dans Parametres, puis lance Play depuis le menu */
	static Jeu play(String difficulty, String... rules) throws Exception {
		// These static timings are set before any activity is built, so each game starts with the
		// same short values; the tests' own Thread.sleep calls add SLEEP_TIME_FLIPBACK and
		// TIME_MARGIN, so those waits stay short too.
		Moteur.SLEEP_TIME_FLIPBACK = 300;
		Moteur.TIME_MARGIN = 100;
		Moteur.FLIP_ANIMATION_DURATION = 50;
		Activity menu = MenuTest.launch();
		menu.findViewById(R.id.bPreferences).performClick();
		PreferenceActivity parametres = Robolectric.buildActivity(Parametres.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// Each named key is clicked once, which flips whatever value it holds; with nothing stored
		// beforehand, a named rule ends up on.
		for (String rule : rules) {
			click(parametres, rule);
		}
		click(parametres, "Difficulty");
		// The dialog lists its items in the order of this values array, so the item to click is
		// the index of the wanted value; a value missing from the array gives -1.
		String[] values = parametres.getResources().getStringArray(R.array.difficulty_values);
		// Running the looper lets the dialog opened by the Difficulty click show before it is
		// read; the second idle lets the choice be handled before Play is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(values).indexOf(difficulty));
		shadowOf(Looper.getMainLooper()).idle();
		menu.findViewById(R.id.bPlay).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		return Robolectric.buildActivity(Jeu.class, intent).setup().get();
	}

	/**
	 * Finds a preference's row by comparing list items to the Preference object by identity, then
	 * clicks that row with a null view; a key with no row clicks nothing.
	 */
	static void click(PreferenceActivity parametres, String key) {
		ListView list = parametres.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == parametres.findPreference(key)) {
				list.performItemClick(null, i, list.getItemIdAtPosition(i));
			}
		}
	}

	static void tap(Jeu jeu, CardView cv) {
		float x = cv.getPositionX() + cv.getRealWidth() / 2f;
		// The y coordinate is shifted by the timer view's height, so card positions are taken as
		// relative to an area below that bar while the touch goes to the whole window; only
		// ACTION_UP is sent.
		float y = cv.getPositionY() + cv.getRealHeight() / 2f + jeu.findViewById(R.id.timer).getHeight();
		jeu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Laisse demarrer les animations en cours */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FLIP_FRAMES));
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 500 rounds, each a 10 ms real sleep then 20 ms of looper time, so about 5 s of
		// wall clock and 10 s of looper time pass before the final assert fails; the real sleep
		// lets work timed by the wall clock progress.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(condition.getAsBoolean());
	}

	static List<CardView> cards(Jeu jeu) {
		List<CardView> cards = new ArrayList<CardView>();
		// Only CardView children are kept, in child order, so any other view added to the layout
		// is skipped.
		FrameLayout fl = (FrameLayout) jeu.findViewById(R.id.layout);
		for (int i = 0; i < fl.getChildCount(); i++) {
			if (fl.getChildAt(i) instanceof CardView) cards.add((CardView) fl.getChildAt(i));
		}
		return cards;
	}

	static CardView twin(Jeu jeu, CardView cv) {
		for (CardView other : cards(jeu)) {
			// Cards are matched by equal tags and the first other card found is returned; null
			// means the card has no twin on the board.
			if (other != cv && other.getTag().equals(cv.getTag())) return other;
		}
		return null;
	}

	/** Deux cartes cachees de noms differents */
	static CardView[] wrongPair(Jeu jeu) {
		List<CardView> down = new ArrayList<CardView>();
		for (CardView cv : cards(jeu)) {
			if (cv.isFaceDown()) down.add(cv);
		}
		CardView a = down.get(0);
		// Needs at least three face-down cards and at most two per tag: with tags A, A, B it
		// returns the first A and the B.
		return new CardView[] { a, down.get(1).getTag().equals(a.getTag()) ? down.get(2) : down.get(1) };
	}

	/** Trouve au plus most paires encore cachees */
	static int findPairs(Jeu jeu, int most) {
		int pairs = 0;
		for (CardView cv : cards(jeu)) {
			CardView other = twin(jeu, cv);
			// The face-down test reads the current state, so a card whose twin was tapped earlier
			// in this loop is already face up and skipped; a card without a twin is never tapped.
			if (pairs < most && cv.isFaceDown() && other != null) {
				tap(jeu, cv);
				tap(jeu, other);
				idle();
				pairs++;
			}
		}
		return pairs;
	}

	static List<String> positions(Jeu jeu) {
		List<String> positions = new ArrayList<String>();
		for (CardView cv : cards(jeu)) {
			positions.add(cv.getPositionX() + "," + cv.getPositionY());
		}
		return positions;
	}

	static TextView popup(Jeu jeu) {
		return (TextView) jeu.findViewById(R.id.popup);
	}

	@Test
	public void playCarriesPreferencesAndDealsTheBoard() throws Exception {
		// Rien d'enregistre : aucune regle, Facile
		Activity menu = MenuTest.launch();
		menu.findViewById(R.id.bPlay).performClick();
		Intent fresh = shadowOf(menu).getNextStartedActivity();
		// With nothing stored, the intent still carries every rule key, and reading each one with
		// a default of true proves it is stored as false.
		assertEquals("Facile", fresh.getStringExtra("Difficulty"));
		for (String rule : new String[] { "Trivia", "Penalty", "ErrorNP", "Skills" }) {
			assertTrue(fresh.hasExtra(rule));
			assertFalse(fresh.getBooleanExtra(rule, true));
		}

		Jeu jeu = play("Moyen");
		assertEquals("Moyen", jeu.getIntent().getStringExtra("Difficulty"));
		assertEquals(18, cards(jeu).size());
		ProgressBar bar = (ProgressBar) jeu.findViewById(R.id.timer);
		// The bar starts full; after 30 s on Moyen it must read 50, give or take 1, half of its
		// start.
		assertTrue(bar.getProgress() >= 99);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(50, bar.getProgress(), 1);
	}

	@Test
	public void eachDifficultyDealsOneCardACell() throws Exception {
		String[] levels = { "Facile", "Moyen", "Difficile", "Insane", "Insane" };
		int[][] grids = { { 3, 5 }, { 3, 6 }, { 4, 7 }, { 5, 8 }, { 8, 5 } };
		for (int l = 0; l < levels.length; l++) {
			// The fifth case reuses Insane in landscape, where the expected grid turns from 5 by 8
			// into 8 by 5.
			if (l == 4) RuntimeEnvironment.setQualifiers("+land");
			Jeu jeu = play(levels[l]);
			FrameLayout fl = (FrameLayout) jeu.findViewById(R.id.layout);
			Set<Integer> xs = new HashSet<Integer>(), ys = new HashSet<Integer>();
			for (CardView cv : cards(jeu)) {
				xs.add(cv.getPositionX());
				ys.add(cv.getPositionY());
				// Every card must lie wholly inside the layout; distinct position strings rule out
				// shared slots, and the counts of distinct x and y values give the columns and
				// rows.
				assertTrue(cv.getPositionX() >= 0 && cv.getPositionX() + cv.getRealWidth() <= fl.getWidth());
				assertTrue(cv.getPositionY() >= 0 && cv.getPositionY() + cv.getRealHeight() <= fl.getHeight());
			}
			int cards = grids[l][0] * grids[l][1];
			assertEquals(levels[l], cards, cards(jeu).size());
			assertEquals(cards, new HashSet<String>(positions(jeu)).size());
			assertEquals(grids[l][0], xs.size());
			assertEquals(grids[l][1], ys.size());
		}
	}

	@Test
	public void playingFindsPairsUntilTheGameIsWon() throws Exception {
		Jeu jeu = play("Facile");
		CardView[] wrong = wrongPair(jeu);

		// Une touche hors des cartes ne bloque rien
		jeu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		// Toucher encore la premiere carte non plus
		tap(jeu, wrong[0]);
		tap(jeu, wrong[0]);
		// After idle both cards show face up, then waitFor sees them turned back down, so the
		// wrong pair was not kept.
		tap(jeu, wrong[1]);
		idle();
		assertFalse(wrong[0].isFaceDown() || wrong[1].isFaceDown());
		waitFor(() -> wrong[0].isFaceDown() && wrong[1].isFaceDown());

		// Facile deals 15 cards, so 7 pairs at most; once they are found the popup shows the text
		// "8", and only the card with no twin may stay face down.
		assertEquals(7, findPairs(jeu, 7));
		waitFor(() -> popup(jeu).getVisibility() == View.VISIBLE);
		assertEquals("8", popup(jeu).getText().toString());
		for (CardView cv : cards(jeu)) {
			assertTrue(twin(jeu, cv) == null || !cv.isFaceDown());
		}
	}

	@Test
	public void timeRunningOutShowsEveryCardAndLost() throws Exception {
		Jeu jeu = play("Facile");
		// 45 s of looper time on Facile runs the timer out; the popup must then read Lost, and
		// every card ends face up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(45));
		waitFor(() -> "Lost".equals(popup(jeu).getText().toString()));
		assertEquals(View.VISIBLE, popup(jeu).getVisibility());
		waitFor(() -> cards(jeu).stream().noneMatch(CardView::isFaceDown));
	}
}
