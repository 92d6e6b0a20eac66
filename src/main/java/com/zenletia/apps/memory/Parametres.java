/*
 * Shows the settings screen built from the preferences XML and copies each change into the "LoL
 * Memory" shared preferences. The four rule checkboxes share one click listener that rewrites all
 * four flags together. The difficulty list has its own change listener, which stores only the
 * chosen value. Both listeners return true, so the change goes through.
 */
package com.zenletia.apps.memory;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Class which manage differents settings of the user
 * The current activity is only the screen management
 * All preferences are saved in the "LoL Memory" shared preferences and read by the main program
 */
public class Parametres extends PreferenceActivity
{
	// Components
	private CheckBoxPreference trivia, penalty, errorNP;
	private ListPreference difficulty;
	private CheckBoxPreference skills;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The keys looked up below must exist in this XML; otherwise findPreference returns null
		// and setting the listener throws.
		addPreferencesFromResource(R.xml.preferences);
		
		// Specials Rules
		this.trivia = (CheckBoxPreference) this.findPreference("Trivia");
		this.trivia.setOnPreferenceClickListener(this.ruleListener);
		this.penalty = (CheckBoxPreference) this.findPreference("Penalty");
		this.penalty.setOnPreferenceClickListener(this.ruleListener);
		this.errorNP = (CheckBoxPreference) this.findPreference("ErrorNP");
		this.errorNP.setOnPreferenceClickListener(this.ruleListener);
		this.difficulty = (ListPreference) this.findPreference("Difficulty");
		this.difficulty.setOnPreferenceChangeListener(this.difficultyListener);
		this.skills = (CheckBoxPreference) this.findPreference("Skills");
		this.skills.setOnPreferenceClickListener(this.ruleListener);

	}

	// Listeners
	private Preference.OnPreferenceClickListener ruleListener = new Preference.OnPreferenceClickListener()
	{
		
		@Override
		public boolean onPreferenceClick(Preference pref)
		{
			SharedPreferences settings = Parametres.this.getSharedPreferences("LoL Memory", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
		      // All four flags are written on every click, so whichever box was touched, the
		      // stored set stays complete and matches the screen.
		      editor.putBoolean("Trivia", Parametres.this.trivia.isChecked());
		      editor.putBoolean("Penalty", Parametres.this.penalty.isChecked());
		      editor.putBoolean("ErrorNP", Parametres.this.errorNP.isChecked());
		      editor.putBoolean("Skills", Parametres.this.skills.isChecked());
		      
		      // commit writes synchronously on the UI thread before the click is reported as
		      // handled.
		      editor.commit();
			return true;
		}
	};
	
	private Preference.OnPreferenceChangeListener difficultyListener = new Preference.OnPreferenceChangeListener()
	{

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			SharedPreferences settings = Parametres.this.getSharedPreferences("LoL Memory", MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			
		    // A ListPreference delivers its selected entry value as a String, which makes the cast
		    // hold.
		    editor.putString("Difficulty", (String) newValue);
		    
		    editor.commit();
			return true;
		}
		
	};
}
