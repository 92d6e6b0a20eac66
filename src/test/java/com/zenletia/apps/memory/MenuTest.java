/*
 * Tests for the menu activity that the manifest's launcher entry starts: its buttons and its
 * background in each orientation, the about dialog shown on the first launch only, and the two
 * donate buttons. launch is also used by the game tests to reach the menu.
 */
package com.zenletia.apps.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/** Demarre l'activite que le lanceur du manifeste designe, comme le fait l'hote */
	static Activity launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the package manager, so the test follows whatever activity
		// the manifest marks as launcher; asSubclass throws if that class is not an Activity.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(main, intent).setup().get();
	}

	@Test
	public void startShowsMenuAndAboutOnFirstRunOnly() throws Exception {
		Activity menu = launch();
		assertTrue(menu instanceof Menu);
		assertNull(menu.getActionBar());
		for (int id : new int[] { R.id.bPlay, R.id.bPreferences, R.id.bAbout, R.id.bDonateUSD, R.id.bDonateEUR }) {
			assertTrue(menu.findViewById(id).isShown());
		}
		assertEquals("Play", ((Button) menu.findViewById(R.id.bPlay)).getText().toString());
		assertEquals(R.drawable.background_portrait, shadowOf(menu.findViewById(R.id.mainll).getBackground()).getCreatedFromResId());
		// On the first launch the about dialog opens by itself, without any click.
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		about.dismiss();
		// Resetting the shadow clears the latest dialog, so the null check after the second launch
		// proves no new dialog opened, rather than seeing this old one.
		ShadowAlertDialog.reset();

		// Still within the same test, the second launch is both in landscape and no longer the
		// first run.
		RuntimeEnvironment.setQualifiers("+land");
		menu = launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(R.drawable.background_landscape, shadowOf(menu.findViewById(R.id.mainll).getBackground()).getCreatedFromResId());
	}

	@Test
	public void aboutButtonOpensAboutDialog() throws Exception {
		Activity menu = launch();
		// The first-run dialog is dismissed and cleared first, so the dialog read next is the one
		// the button opened.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		ShadowAlertDialog.reset();
		menu.findViewById(R.id.bAbout).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("About LoL Memory", shadowOf(about).getTitle().toString());
		assertTrue(shadowOf(about).getMessage().toString().startsWith("Greetings Summoners"));
	}

	@Test
	public void donateButtonsViewTheirOwnAddress() throws Exception {
		Activity menu = launch();
		menu.findViewById(R.id.bDonateUSD).performClick();
		Intent usd = shadowOf(menu).getNextStartedActivity();
		// Started intents are read in order, each right after its own click, so each intent
		// belongs to its button; only the currency query parameter of the data is checked.
		menu.findViewById(R.id.bDonateEUR).performClick();
		Intent eur = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, usd.getAction());
		assertEquals(Intent.ACTION_VIEW, eur.getAction());
		assertEquals("USD", usd.getData().getQueryParameter("currency_code"));
		assertEquals("EUR", eur.getData().getQueryParameter("currency_code"));
	}
}
