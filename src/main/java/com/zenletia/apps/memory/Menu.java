/*
 * Builds the start screen: it picks a background for the current orientation and wires buttons
 * that launch the game, open the settings screen, show an about dialog or open a donation page in
 * an external viewer. Launching the game copies four rule flags and a difficulty string from a
 * private shared preferences file into intent extras, under the same keys that Jeu.onCreate reads.
 * On first launch a FirstTime flag is cleared and the about dialog is opened without a tap.
 */
package com.zenletia.apps.memory;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

public class Menu extends Activity {
	
	private OnClickListener gameListener = new OnClickListener() {
        public void onClick(View v) {
            // A fresh intent is built on each tap, so the latest saved preferences are used every
            // time the game starts.
            Intent i = new Intent(v.getContext(), Jeu.class);
            
            // Same preferences file name as the one read in onCreate for the first-launch flag.
            SharedPreferences prefs = Menu.this.getSharedPreferences("LoL Memory", MODE_PRIVATE);
            
            // A missing rule preference becomes false, matching the default Jeu uses when the
            // extra is absent.
            i.putExtra("Trivia", prefs.getBoolean("Trivia", false));
            i.putExtra("Penalty", prefs.getBoolean("Penalty", false));
            i.putExtra("ErrorNP", prefs.getBoolean("ErrorNP", false));
            i.putExtra("Skills", prefs.getBoolean("Skills", false));
            // The "Facile" default means Jeu.getDifficulty never receives null from this path; Jeu
            // maps "Facile", "Difficile" and "Insane" to levels and any other string to MOYEN.
            i.putExtra("Difficulty", prefs.getString("Difficulty", "Facile"));
            
            Menu.this.startActivity(i);
        }
    };
    
    private OnClickListener preferenceListener = new OnClickListener() {
        public void onClick(View v) {
            Intent i = new Intent(v.getContext(), Parametres.class);
            Menu.this.startActivity(i);
        }
    };
    
    /**
     * Kept as a field rather than inline so onCreate can also invoke it directly on first launch,
     * passing the About button as the view whose context builds the dialog.
     */
    private OnClickListener aboutListener = new OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
			builder.setIcon(R.drawable.icon);
			builder.setTitle("About LoL Memory");
			builder.setMessage("Greetings Summoners !\n\nThis is a mini-game based on League of Legends and the well-know Memory game.\nThe objective is to find and make pairs of same champions before time reaches zero.\nIn preferences you can change the level of difficulty or enable some extra rules to make the game funnier/harder.\n\nIf you can please donate a little, or I'll be forced to put ads in my apps in order to continue to work on them.\n\nThanks for your comprehension.");
			AlertDialog aboutDialog = builder.create();
		    aboutDialog.show();
		}
	};
    
    /** Appele a la creation de l'activite*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retire la barre de titre
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Content is set only after the title feature request, because window features cannot be
        // requested once content exists.
        setContentView(R.layout.menu);
        
        // Recuperation de la Frame Layout
        FrameLayout mainll = (FrameLayout) this.findViewById(R.id.mainll);
        
        // Verifie l'orientation de l'ecran
        if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        	mainll.setBackgroundResource(R.drawable.background_landscape);
        }else if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
        	// Any other orientation value keeps the layout's own background.
        	mainll.setBackgroundResource(R.drawable.background_portrait);
        }
        
        Button play = (Button) findViewById(R.id.bPlay);
        play.setOnClickListener(this.gameListener);
        
        Button preferences = (Button) findViewById(R.id.bPreferences);
        preferences.setOnClickListener(this.preferenceListener);
        
        final Button about = (Button) findViewById(R.id.bAbout);
        about.setOnClickListener(this.aboutListener);
        
        final Button bDonateUSD = (Button) findViewById(R.id.bDonateUSD);
        bDonateUSD.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Lien du paypal en dollars
				String urlUSD = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donor%40mail%2eexample&lc=EN&item_name=LoL%20Encyclopedia%20Donation&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHosted";
				
		        // ACTION_VIEW on the parsed link lets the system choose an installed app that can
		        // open it.
		        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlUSD));
		        Menu.this.startActivity(myIntent);
			}
        });
        
        final Button bDonateEUR = (Button) findViewById(R.id.bDonateEUR);
        bDonateEUR.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Lien du paypal en euros
				String urlEUR = "https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donor%40mail%2eexample&lc=EN&item_name=LoL%20Encyclopedia%20Donation&no_note=0&currency_code=EUR&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHostedGuest";
				
		        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlEUR));
		        Menu.this.startActivity(myIntent);
			}
        });
        
        SharedPreferences prefs = this.getSharedPreferences("LoL Memory", MODE_PRIVATE);
        
        // Verifie si c'est la premiere fois que l'utilisateur utilise l'application
        if(prefs.getBoolean("FirstTime", true)) {
        	// Inverse la valeur des donnees sauvegardees   
            SharedPreferences.Editor editor = prefs.edit();
            // An absent key reads as true, so only the very first start takes this branch; storing
            // false keeps later starts from repeating it.
            editor.putBoolean("FirstTime", false);
            // commit writes synchronously, so the flag is saved before the dialog appears.
            editor.commit();
        	
        	// Effectue le clique sur le bouton "About"
        	this.aboutListener.onClick(about);
        }
    }
}
