/*
 * Opens Options with the intent that the main activity's menu produces and checks its logo, name
 * fields, saving rules and ad area. The prefs are shared with Landesmacht, so a name saved here
 * changes the world login URL there. openFromMenu stores a world-2 name before either activity is
 * built, so the fields start with known values.
 */
package de.bralenia.landesmacht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	private SharedPreferences settings;
	private Landesmacht landesmacht;
	private Options options;

	@Before
	public void openFromMenu() {
		settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Committed before building the activities so that Options finds the name when it fills
		// its fields.
		settings.edit().putString("name2", "Gunther").commit();
		landesmacht = Robolectric.buildActivity(Landesmacht.class).setup().get();
		shadowOf(landesmacht).clickMenuItem(R.id.options);
		Intent intent = shadowOf(landesmacht).getNextStartedActivity();
		// Built from the started intent rather than a new one, so anything the menu puts into it
		// reaches Options.
		options = Robolectric.buildActivity(Options.class, intent).setup().get();
	}

	private EditText field(int id) {
		return (EditText) options.findViewById(id);
	}

	@Test
	public void opensWithLogoAndSavedNames() {
		int logo = shadowOf(((ImageView) options.findViewById(R.id.logo)).getDrawable()).getCreatedFromResId();
		assertTrue(Arrays.asList(R.drawable.l1, R.drawable.l2, R.drawable.l3, R.drawable.l4, R.drawable.l5).contains(logo));
		// The test expects a world with no stored name to show a single space, not an empty field.
		assertEquals(" ", field(R.id.Welt1Name).getText().toString());
		assertEquals("Gunther", field(R.id.Welt2Name).getText().toString());
	}

	@Test
	public void exitSavesLongEnoughNamesForTheWorldLogin() {
		// On exit the name is trimmed before saving. "ab" is expected to be too short, so name2
		// keeps Gunther rather than being overwritten.
		field(R.id.Welt1Name).setText("  Siegfried ");
		field(R.id.Welt2Name).setText("ab");
		options.findViewById(R.id.exit).performClick();
		assertTrue(options.isFinishing());
		assertEquals("Siegfried", settings.getString("name1", null));
		assertEquals("Gunther", settings.getString("name2", null));

		// The main activity reads the saved name again at the next login, so the world-1 URL
		// carries the trimmed Siegfried.
		shadowOf(landesmacht).clickMenuItem(R.id.welt1);
		assertEquals("http://welt1.strategygame.example/login.php?user=Siegfried&app=1",
				shadowOf((WebView) landesmacht.findViewById(R.id.web)).getLastLoadedUrl());
	}

	@Test
	public void deleteClearsFieldAndSavedName() {
		// Deleting writes a single space to both the field and the stored name.
		options.findViewById(R.id.welt2del).performClick();
		assertEquals(" ", field(R.id.Welt2Name).getText().toString());
		assertEquals(" ", settings.getString("name2", null));
		settings.edit().putString("name1", "Hagen").commit();
		options.findViewById(R.id.welt1del).performClick();
		assertEquals(" ", settings.getString("name1", null));
	}

	@Test
	public void adAreaFallsBackToLocalPageAndOpensLinksOutside() throws Exception {
		WebView ads = (WebView) options.findViewById(R.id.adsDisplay);
		assertEquals("http://www.strategygame.example/app_ads.htm", shadowOf(ads).getLastLoadedUrl());
		WebViewClient client = shadowOf(ads).getWebViewClient();
		// A host-lookup error in the ad view swaps in the bundled ad.html page.
		client.onReceivedError(ads, -2, "net::ERR_NAME_NOT_RESOLVED", "http://www.strategygame.example/app_ads.htm");
		assertEquals("file:///android_asset/ad.html", shadowOf(ads).getLastLoadedUrl());
		// Throws IOException if ad.html is not packaged as an asset.
		options.getAssets().open("ad.html").close();

		client.shouldOverrideUrlLoading(ads, "http://shop.example/angebot");
		Intent outside = shadowOf(options).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://shop.example/angebot", outside.getDataString());
		// With checkActivities on, an unresolvable scheme in the ad view must be handled without
		// throwing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(ads, "whatsapp://send?text=Landesmacht"));
	}
}
