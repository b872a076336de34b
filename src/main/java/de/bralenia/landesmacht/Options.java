/*
 * Edits the two stored world user names. onCreate shows one of five logos at random, fills two
 * fields from the "name1"/"name2" preferences, wires delete icons that blank a name at once, and
 * loads an ads page whose links open externally. Typed names are saved only when leaving through
 * back or the exit icon, both of which run onBackPressed; Landesmacht reads the names again in its
 * onResume.
 */
package de.bralenia.landesmacht;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

public class Options extends Activity{
	private SharedPreferences settings;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);
		
		ImageView logo = (ImageView)findViewById(R.id.logo);
		
		// Values above 40 show l1, above 30 l2, above 20 l3, above 10 l4, otherwise l5.
		int random = _shared.getRandom(50);
		if(random > 40)
			logo.setImageDrawable(getResources().getDrawable(R.drawable.l1));
		else if(random > 30)	
			logo.setImageDrawable(getResources().getDrawable(R.drawable.l2));
		else if(random > 20)	
			logo.setImageDrawable(getResources().getDrawable(R.drawable.l3));
		else if(random > 10)	
			logo.setImageDrawable(getResources().getDrawable(R.drawable.l4));
		else
			logo.setImageDrawable(getResources().getDrawable(R.drawable.l5));
		
		
		
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		// A missing name shows as a single space, the same value the delete icons store.
		String name1 = settings.getString("name1", " ");
		String name2 = settings.getString("name2", " ");
		final EditText welt1 = (EditText)findViewById(R.id.Welt1Name);
		welt1.setText(name1);
		final EditText welt2 = (EditText)findViewById(R.id.Welt2Name);
		welt2.setText(name2);
		
		
		
		ImageView welt1del = (ImageView)findViewById(R.id.welt1del);
		welt1del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Deleting saves at once instead of waiting for onBackPressed.
				welt1.setText(" ");
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("name1" , " ");
				editor.commit();
			}
		});
		
		
		ImageView welt2del = (ImageView)findViewById(R.id.welt2del);
		welt2del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				welt2.setText(" ");
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("name2" , " ");
				editor.commit();
			}
		});
		
		
		// Link taps leave this view for external apps, and load errors swap in a bundled page.
		WebView adsDisplay = (WebView)findViewById(R.id.adsDisplay);
		adsDisplay.setWebViewClient(new MyBrowser());
		adsDisplay.clearCache(true);
		adsDisplay.getSettings().setJavaScriptEnabled(true);
		adsDisplay.loadUrl("http://www.strategygame.example/app_ads.htm");
		ImageView exit = (ImageView)findViewById(R.id.exit);
		exit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	@Override
	public void onBackPressed(){
		SharedPreferences.Editor editor = settings.edit();
		EditText name1 = (EditText)findViewById(R.id.Welt1Name);
		// Only trimmed names longer than two characters are stored; "Al" leaves the old value in
		// place, while "Ann" replaces it.
		if((name1.getText().toString().trim()).length() > 2 && name1.getText().toString().trim() != ""){
		editor.putString("name1" , name1.getText().toString().trim());
		}
		EditText name2 = (EditText)findViewById(R.id.Welt2Name);
		if((name2.getText().toString().trim()).length() > 2 && name2.getText().toString().trim() != ""){
			editor.putString("name2" , name2.getText().toString().trim());
		}
		// Commits before finishing so Landesmacht.onResume reads the new names.
		editor.commit();
		super.onBackPressed();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
	}
	private class MyBrowser extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				// Every link opens externally; returning true keeps the ads view on its page.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} catch (ActivityNotFoundException e) {
			}
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
			
				// Any error replaces the page with the bundled ad.html.
				view.loadUrl("file:///android_asset/ad.html");
			
		}
	
	}
}
