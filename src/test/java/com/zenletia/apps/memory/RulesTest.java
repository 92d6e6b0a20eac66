/*
 * Tests for the optional rules and the pair skills, each starting a game through JeuTest.play with
 * the chosen preference keys and using its board helpers. found reveals a named pair, answer
 * replies to the question dialog, and tache returns the view laid over the board. The checks cover
 * the extras carried to the game, the swap of a wrong pair, every card hidden after an error, the
 * question asked after a pair, and the effect of each named pair.
 */
package com.zenletia.apps.memory;

import static com.zenletia.apps.memory.JeuTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/** Retourne la paire du champion nomme */
	static void found(Jeu jeu, String name) {
		for (CardView cv : cards(jeu)) {
			// Card tags are the name plus ".png"; only the first face-down match is used, and a
			// name with no face-down card does nothing.
			if (cv.getTag().equals(name + ".png") && cv.isFaceDown()) {
				CardView other = twin(jeu, cv);
				tap(jeu, cv);
				tap(jeu, other);
				idle();
				return;
			}
		}
	}

	/** Repond juste ou faux a la question posee sur le champion nomme */
	static void answer(String name, boolean right) {
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(question.isShowing());
		List<CharSequence> items = Arrays.asList(shadowOf(question).getItems());
		// The question must list three items, one of them the name; a wrong answer takes the next
		// item modulo 3, so a name at index 2 gives index 0.
		assertEquals(3, items.size());
		assertTrue(items.contains(name));
		// Idling first lets the dialog be ready before the click; the idle after it lets the
		// answer be handled, and the dialog must then be closed.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(question).clickOnItem(right ? items.indexOf(name) : (items.indexOf(name) + 1) % 3);
		idle();
		assertFalse(question.isShowing());
	}

	static ImageView tache(Jeu jeu) {
		FrameLayout fl = (FrameLayout) jeu.findViewById(R.id.layout);
		for (int i = 0; i < fl.getChildCount(); i++) {
			// Returns the first child that is not a CardView, cast to ImageView; null when only
			// cards remain.
			if (!(fl.getChildAt(i) instanceof CardView)) return (ImageView) fl.getChildAt(i);
		}
		return null;
	}

	@Test
	public void preferencesCarryRulesAndDifficultyToPlay() throws Exception {
		Jeu jeu = play("Difficile", "Trivia", "ErrorNP");
		Intent intent = jeu.getIntent();
		assertEquals("Difficile", intent.getStringExtra("Difficulty"));
		assertTrue(intent.getBooleanExtra("Trivia", false));
		assertTrue(intent.getBooleanExtra("ErrorNP", false));
		assertFalse(intent.getBooleanExtra("Penalty", true));
		assertFalse(intent.getBooleanExtra("Skills", true));
		// Difficile deals 28 cards, a 4 by 7 grid.
		assertEquals(28, cards(jeu).size());
	}

	@Test
	public void penaltyTradesPlacesOfAWrongPair() throws Exception {
		Jeu jeu = play("Facile", "Penalty");
		CardView[] wrong = wrongPair(jeu);
		int ax = wrong[0].getPositionX(), ay = wrong[0].getPositionY();
		int bx = wrong[1].getPositionX(), by = wrong[1].getPositionY();
		tap(jeu, wrong[0]);
		tap(jeu, wrong[1]);
		// After a wrong pair under Penalty, the two cards end up at each other's positions and
		// face down.
		waitFor(() -> wrong[0].getPositionX() == bx && wrong[0].getPositionY() == by);
		assertEquals(ax, wrong[1].getPositionX());
		assertEquals(ay, wrong[1].getPositionY());
		assertTrue(wrong[0].isFaceDown() && wrong[1].isFaceDown());
	}

	@Test
	public void errorNotPermittedHidesEveryCardAndCountsPairsAgain() throws Exception {
		Jeu jeu = play("Facile", "ErrorNP");
		assertEquals(1, findPairs(jeu, 1));
		CardView[] wrong = wrongPair(jeu);
		tap(jeu, wrong[0]);
		tap(jeu, wrong[1]);
		// Under ErrorNP a wrong pair turns every card down, including the pair already found.
		waitFor(() -> cards(jeu).stream().allMatch(CardView::isFaceDown));

		// Six more pairs, plus a wait longer than the flip-back delay, leave the game not won; the
		// seventh, which counts the first pair found again, wins it.
		assertEquals(6, findPairs(jeu, 6));
		Thread.sleep(Moteur.SLEEP_TIME_FLIPBACK + Moteur.TIME_MARGIN);
		idle();
		assertEquals(View.GONE, popup(jeu).getVisibility());
		assertEquals(1, findPairs(jeu, 1));
		waitFor(() -> popup(jeu).getVisibility() == View.VISIBLE);
	}

	@Test
	public void triviaKeepsARightAnswerAndHidesAWrongOne() throws Exception {
		Jeu jeu = play("Facile", "Trivia");
		String name = null;
		for (boolean right : new boolean[] { true, false }) {
			// Each round picks a face-down card that has a twin; before holds the layout as it was
			// before the pair is found.
			CardView first = cards(jeu).stream().filter(cv -> cv.isFaceDown() && twin(jeu, cv) != null).findFirst().get();
			CardView[] pair = { first, twin(jeu, first) };
			name = ((String) first.getTag()).replace(".png", "");
			List<String> before = positions(jeu);
			found(jeu, name);
			answer(name, right);
			if (right) {
				// After a right answer the pair stays up once the flip time has passed, and no
				// card moves; after a wrong one the pair is down at once and the positions change.
				Thread.sleep(Moteur.FLIP_ANIMATION_DURATION + Moteur.TIME_MARGIN);
				idle();
				assertFalse(pair[0].isFaceDown() || pair[1].isFaceDown());
				assertEquals(before, positions(jeu));
			} else {
				assertTrue(pair[0].isFaceDown() && pair[1].isFaceDown());
				waitFor(() -> !before.equals(positions(jeu)));
			}
		}

		// La paire ratee ne compte plus : il faut la retrouver pour gagner
		for (CardView cv : cards(jeu)) {
			String other = ((String) cv.getTag()).replace(".png", "");
			// Every other pair is found and answered right, but the missed name is skipped, so the
			// game cannot yet be won.
			if (cv.isFaceDown() && twin(jeu, cv) != null && !other.equals(name)) {
				found(jeu, other);
				answer(other, true);
			}
		}
		Thread.sleep(Moteur.SLEEP_TIME_FLIPBACK + Moteur.TIME_MARGIN);
		idle();
		assertEquals(View.GONE, popup(jeu).getVisibility());
		found(jeu, name);
		answer(name, true);
		waitFor(() -> popup(jeu).getVisibility() == View.VISIBLE);
	}

	@Test
	public void leeSinWithTriviaHidesBothCardsOnAWrongAnswer() throws Exception {
		Jeu jeu = play("Insane", "Trivia", "Skills");
		// With Trivia and Skills, once this pair is found and answered, a single tap on another
		// card shows its twin too; a wrong answer then hides both cards.
		found(jeu, "Lee Sin");
		answer("Lee Sin", true);
		CardView ahri = cards(jeu).stream().filter(cv -> cv.getTag().equals("Ahri.png")).findFirst().get();
		tap(jeu, ahri);
		idle();
		answer("Ahri", false);
		assertTrue(ahri.isFaceDown() && twin(jeu, ahri).isFaceDown());
	}

	@Test
	public void skillsActWhenTheirPairIsFound() throws Exception {
		Jeu jeu = play("Insane", "Skills");
		ProgressBar bar = (ProgressBar) jeu.findViewById(R.id.timer);

		// Zilean: 10 s de plus sur 120
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		int progress = bar.getProgress();
		found(jeu, "Zilean");
		// Adding 10 s to a 120 s limit is 10 / 120 of 100, about 8 points, so progress must rise
		// by 8, give or take 1.
		assertEquals(progress + 8, bar.getProgress(), 1);

		// Shaco: melange le plateau
		List<String> before = positions(jeu);
		found(jeu, "Shaco");
		waitFor(() -> !before.equals(positions(jeu)));

		// Lee Sin: la prochaine premiere carte trouve sa jumelle
		found(jeu, "Lee Sin");
		CardView ahri = cards(jeu).stream().filter(cv -> cv.getTag().equals("Ahri.png")).findFirst().get();
		tap(jeu, ahri);
		idle();
		assertFalse(twin(jeu, ahri).isFaceDown());

		// Singed: la tache couvre le plateau 3 s
		found(jeu, "Singed");
		assertEquals(R.drawable.tache, shadowOf(tache(jeu).getDrawable()).getCreatedFromResId());
		// The overlay is checked by its drawable resource, then it must be gone within waitFor's
		// limit.
		waitFor(() -> tache(jeu) == null);

		// Twisted Fate: toutes les cartes 1,5 s
		found(jeu, "Twisted Fate");
		// All cards must first be face up together, then at least one must be face down again.
		waitFor(() -> cards(jeu).stream().noneMatch(CardView::isFaceDown));
		waitFor(() -> cards(jeu).stream().anyMatch(CardView::isFaceDown));

		// Veigar: tourne les cartes au hasard
		found(jeu, "Veigar");
		// A card whose real width is greater than its height counts as turned.
		waitFor(() -> cards(jeu).stream().anyMatch(cv -> cv.getRealWidth() > cv.getRealHeight()));
	}
}
