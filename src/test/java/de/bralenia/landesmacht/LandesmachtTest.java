/*
 * Drives the Landesmacht activity under Robolectric and checks what its WebView loads, which world
 * icons the menu shows, and which toasts and outside intents appear. It also checks how the
 * activity reacts to load errors, page progress, the back key and lifecycle changes. Every test
 * starts from start(), which fixes the device id and a stored world-1 name before the activity is
 * built, so the expected URLs can contain both. RecordingWebView stands in for the WebView shadow
 * so that POST bodies and stopLoading can be checked. Navigation and failures are simulated by
 * calling the captured WebViewClient directly rather than through a real page.
 */
package de.bralenia.landesmacht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LandesmachtTest.RecordingWebView.class)
public class LandesmachtTest {
	/**
	 * Compared by exact text, both on start and when turning to portrait after a resume, so any
	 * change to the app's wording must be copied here.
	 */
	private static final String HINT = "INFO: das Spiel lässt sich am besten im Querformat spielen :-)";
	/**
	 * Expected twice after a host-lookup failure: as a toast and inside the HTML the activity
	 * loads with loadData.
	 */
	private static final String ERROR = "Bitte prüfe deine Internet Verbindung. Für das Spiel ist eine aktive Verbindung nötig";

	/** Records what Robolectric's WebView leaves out: postUrl and stopLoading. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Each postUrl call overwrites these two fields, so only the most recent POST can be
		 * checked; the byte array is kept as passed.
		 */
		String postedUrl;
		byte[] postedData;
		/**
		 * Set by stopLoading and never cleared, so it shows whether any stop happened since the
		 * shadow was created.
		 */
		boolean stopped;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = postData;
		}

		@Implementation
		protected void stopLoading() {
			stopped = true;
		}
	}

	/**
	 * Kept so tests can pause, resume and change the configuration of the same activity instance
	 * that start() built.
	 */
	private ActivityController<Landesmacht> controller;
	private Landesmacht landesmacht;
	private WebView web;
	private WebViewClient client;

	/**
	 * The device id and name1 are committed before setup(), because setup() creates the activity
	 * and loads its first page. commit() writes synchronously, so the name is present when the
	 * activity reads it.
	 */
	@Before
	public void start() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3");
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("name1", "Hagen").commit();
		controller = Robolectric.buildActivity(Landesmacht.class).setup();
		landesmacht = controller.get();
		web = (WebView) landesmacht.findViewById(R.id.web);
		// Calling this client directly simulates the WebView's callbacks without any network
		// access.
		client = shadowOf(web).getWebViewClient();
	}

	private String loaded() {
		return shadowOf(web).getLastLoadedUrl();
	}

	/**
	 * Compares the resource ids the two menu icons were created from. The tests always expect the
	 * active world's plain drawable paired with the other world's d-suffixed one.
	 */
	private void assertIcons(int welt1, int welt2) {
		assertEquals(welt1, shadowOf(shadowOf(landesmacht).getOptionsMenu().findItem(R.id.welt1).getIcon()).getCreatedFromResId());
		assertEquals(welt2, shadowOf(shadowOf(landesmacht).getOptionsMenu().findItem(R.id.welt2).getIcon()).getCreatedFromResId());
	}

	@Test
	public void startLoadsHomeWithDeviceAndHintsLandscape() {
		// The aid value comes from the ANDROID_ID set in start(), and v joins SDK_INT and RELEASE
		// with a dot; SDK 30 with release "11", for example, gives v=30.11.
		assertEquals("http://app.strategygame.example/?aid=a1b2c3&v=" + Build.VERSION.SDK_INT + "."
				+ Build.VERSION.RELEASE, loaded());
		assertTrue(ShadowToast.showedToast(HINT));
		assertEquals(View.GONE, landesmacht.findViewById(R.id.btrefresh).getVisibility());
	}

	@Test
	public void worldsLoadTheirUrlWithNameAndSwitchIcons() {
		// World 1 has a stored name, so its login carries user=Hagen before app=1. World 2 has
		// none, so its login carries only app=1.
		shadowOf(landesmacht).clickMenuItem(R.id.welt1);
		assertEquals("http://welt1.strategygame.example/login.php?user=Hagen&app=1", loaded());
		assertIcons(R.drawable.welt1, R.drawable.welt2d);

		shadowOf(landesmacht).clickMenuItem(R.id.welt2);
		assertEquals("http://welt2.strategygame.example/login.php?app=1", loaded());
		assertIcons(R.drawable.welt1d, R.drawable.welt2);
	}

	@Test
	public void gameLinksGetAppAndNameOthersOpenOutside() {
		// A link on the world-1 host is handled in the app: app=1 is inserted before the fragment,
		// and the icons switch to world 1.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://welt1.strategygame.example/game.php?village=3#top"));
		assertEquals("http://welt1.strategygame.example/game.php?village=3&app=1#top", loaded());
		assertIcons(R.drawable.welt1, R.drawable.welt2d);

		// A link on the main host gets app=1 but no user parameter.
		client.shouldOverrideUrlLoading(web, "http://www.strategygame.example/forum.php#neu");
		assertEquals("http://www.strategygame.example/forum.php?app=1#neu", loaded());
		client.shouldOverrideUrlLoading(web, "http://welt2.strategygame.example/map.php");
		assertEquals("http://welt2.strategygame.example/map.php?app=1", loaded());
		assertIcons(R.drawable.welt1d, R.drawable.welt2);
		// A URL that already has app=1 does not get it twice; the user parameter is inserted ahead
		// of it instead.
		client.shouldOverrideUrlLoading(web, "http://welt1.strategygame.example/index.php?app=1");
		assertEquals("http://welt1.strategygame.example/index.php?user=Hagen&app=1", loaded());

		// A foreign host is handed to an ACTION_VIEW intent, and the WebView stays on the page it
		// last loaded.
		client.shouldOverrideUrlLoading(web, "http://example.org/hilfe");
		Intent outside = shadowOf(landesmacht).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://example.org/hilfe", outside.getDataString());
		assertEquals("http://welt1.strategygame.example/index.php?user=Hagen&app=1", loaded());

		// This https checkout link is loaded inside the WebView, and no outside activity is
		// started.
		client.shouldOverrideUrlLoading(web, "https://www.paypal.com/checkout");
		assertEquals("https://www.paypal.com/checkout", loaded());
		assertNull(shadowOf(landesmacht).getNextStartedActivity());
		// With checkActivities on, startActivity throws when nothing resolves the intent. The
		// assertion passes only if the activity handles an unknown scheme without letting that
		// exception escape, and still returns true.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertTrue(client.shouldOverrideUrlLoading(web, "whatsapp://send?text=Landesmacht"));
	}

	@Test
	public void lostConnectionShowsRefreshThatLoadsTheFailedUrl() {
		View refresh = landesmacht.findViewById(R.id.btrefresh);
		String failed = "http://welt1.strategygame.example/game.php?app=1";
		// -2 is WebViewClient.ERROR_HOST_LOOKUP. It should show the refresh button, a toast and a
		// local error page.
		client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", failed);
		assertEquals(View.VISIBLE, refresh.getVisibility());
		assertTrue(ShadowToast.showedToast(ERROR));
		assertTrue(shadowOf(web).getLastLoadData().data.contains(ERROR));

		// The refresh button reloads the URL that failed, not the error page, and hides itself
		// again.
		refresh.performClick();
		assertEquals(failed, loaded());
		assertEquals(View.GONE, refresh.getVisibility());

		client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", "http://welt2.strategygame.example/x.php");
		// The menu's refresh item acts on the most recent failed URL, just as the button does.
		shadowOf(landesmacht).clickMenuItem(R.id.refresh);
		assertEquals("http://welt2.strategygame.example/x.php", loaded());
		assertEquals(View.GONE, refresh.getVisibility());

		// -6 is ERROR_CONNECT. The test expects the refresh button to stay hidden for it, unlike a
		// host-lookup failure.
		client.onReceivedError(web, -6, "net::ERR_CONNECTION_REFUSED", failed);
		assertEquals(View.GONE, refresh.getVisibility());
	}

	@Test
	public void progressShowsBarAndTitles() {
		ProgressBar bar = (ProgressBar) landesmacht.findViewById(R.id.progressBar);
		WebChromeClient chrome = shadowOf(web).getWebChromeClient();
		// onPageStarted shows the bar reset to 0. While progress is below 100 the title reads
		// "Lade ...", at 100 it takes the page title, and onPageFinished hides the bar.
		client.onPageStarted(web, "http://welt1.strategygame.example/", null);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(0, bar.getProgress());
		chrome.onProgressChanged(web, 40);
		assertEquals("Lade ...", landesmacht.getTitle());
		assertEquals(40, bar.getProgress());
		chrome.onProgressChanged(web, 100);
		assertEquals(web.getTitle(), landesmacht.getTitle());
		client.onPageFinished(web, "http://welt1.strategygame.example/");
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void backKeyGoesBackIntoTheOtherWorldThenFinishes() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The history moves from world 1 to world 2. Going back lands on a world-1 URL, so the
		// icons must switch to world 1 and the activity stays open.
		shadowOf(landesmacht).clickMenuItem(R.id.welt2);
		shadowOf(web).pushEntryToHistory("http://welt1.strategygame.example/game.php?app=1");
		shadowOf(web).pushEntryToHistory("http://welt2.strategygame.example/game.php?app=1");
		assertTrue(landesmacht.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertIcons(R.drawable.welt1, R.drawable.welt2d);
		assertFalse(landesmacht.isFinishing());

		// After one goBack the shadow has no earlier entry, so a second back press finishes the
		// activity instead.
		assertTrue(landesmacht.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(landesmacht.isFinishing());

		// Built with create() only, so the options menu does not exist yet; the back key must
		// still go back without touching the menu icons.
		Landesmacht noMenuYet = Robolectric.buildActivity(Landesmacht.class).create().get();
		WebView noMenuWeb = (WebView) noMenuYet.findViewById(R.id.web);
		shadowOf(noMenuWeb).pushEntryToHistory("http://app.strategygame.example/");
		shadowOf(noMenuWeb).pushEntryToHistory("http://www.strategygame.example/forum.php?app=1");
		assertTrue(noMenuYet.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(noMenuWeb).getGoBackInvocations());
	}

	@Test
	public void menuStartOptionsRateContactAbout() {
		shadowOf(landesmacht).clickMenuItem(R.id.welt1);
		shadowOf(landesmacht).clickMenuItem(R.id.start);
		assertTrue(loaded().startsWith("http://app.strategygame.example/?aid=a1b2c3&v="));

		// resolveActivity is non-null only if Options is declared in the manifest, so this also
		// checks the manifest entry.
		shadowOf(landesmacht).clickMenuItem(R.id.options);
		Intent o = shadowOf(landesmacht).getNextStartedActivity();
		assertEquals(Options.class.getName(), o.getComponent().getClassName());
		assertNotNull(landesmacht.getPackageManager().resolveActivity(o, 0));

		shadowOf(landesmacht).clickMenuItem(R.id.rate);
		assertEquals("market://details?id=de.bralenia.landesmacht", shadowOf(landesmacht).getNextStartedActivity().getDataString());

		shadowOf(landesmacht).clickMenuItem(R.id.contactus);
		// The contact action is a SENDTO mail intent wrapped in a chooser, so the mail fields sit
		// inside EXTRA_INTENT.
		Intent chooser = shadowOf(landesmacht).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("app@strategygame.example", mail.getData().getSchemeSpecificPart());
		assertEquals("Landesmacht App", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		shadowOf(landesmacht).clickMenuItem(R.id.aboutus);
		Intent about = shadowOf(landesmacht).getNextStartedActivity();
		assertEquals(Info.class.getName(), about.getComponent().getClassName());
		assertNotNull(landesmacht.getPackageManager().resolveActivity(about, 0));
		// Info is built from the exact intent the menu produced, and its layout's first child is
		// expected to be the app name.
		Info info = Robolectric.buildActivity(Info.class, about).setup().get();
		TextView name = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Landesmacht", name.getText().toString());

		// With no store app able to resolve the rate intent, clicking rate must not throw.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(landesmacht).clickMenuItem(R.id.rate);
	}

	@Test
	public void turningToastsOkOnceUntilResume() {
		// The first turn to landscape shows the OK toast, and later turns add no toasts until a
		// pause and resume re-arm them. After that, portrait shows the hint again and landscape
		// shows the OK text.
		controller.configurationChange(orientation(Configuration.ORIENTATION_LANDSCAPE));
		assertEquals("Alles OK ist :-)", ShadowToast.getTextOfLatestToast());
		int shown = ShadowToast.shownToastCount();
		controller.configurationChange(orientation(Configuration.ORIENTATION_PORTRAIT));
		controller.configurationChange(orientation(Configuration.ORIENTATION_LANDSCAPE));
		assertEquals(shown, ShadowToast.shownToastCount());

		controller.pause().resume();
		controller.configurationChange(orientation(Configuration.ORIENTATION_PORTRAIT));
		assertEquals(HINT, ShadowToast.getTextOfLatestToast());
		controller.configurationChange(orientation(Configuration.ORIENTATION_LANDSCAPE));
		assertEquals("Alles OK ist :-)", ShadowToast.getTextOfLatestToast());
	}

	private Configuration orientation(int orientation) {
		// Copies the current configuration so that only the orientation differs in the change sent
		// to the activity.
		Configuration config = new Configuration(landesmacht.getResources().getConfiguration());
		config.orientation = orientation;
		return config;
	}

	@Test
	public void pauseStopsResumeReloadsWithNewNames() {
		// Pausing must stop the WebView's loading.
		controller.pause();
		assertTrue(((RecordingWebView) Shadow.extract(web)).stopped);

		PreferenceManager.getDefaultSharedPreferences(landesmacht).edit().putString("name2", "Kriemhild").commit();
		int reloads = shadowOf(web).getReloadInvocations();
		// Clearing the toasts makes sure the latest toast checked below comes from resume.
		ShadowToast.reset();
		controller.resume();
		assertEquals("Der Kampf geht weiter...", ShadowToast.getTextOfLatestToast());
		// Resume reloads the page exactly once and reads the names again, so name2 committed
		// during the pause is used at the next world-2 login.
		assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
		client.shouldOverrideUrlLoading(web, "http://welt2.strategygame.example/login.php");
		assertEquals("http://welt2.strategygame.example/login.php?user=Kriemhild&app=1", loaded());
	}

	@Test
	public void doLoginPostsNameAndPassword() {
		landesmacht.doLogin("Hagen", "ge&heim");
		RecordingWebView recorded = Shadow.extract(web);
		assertEquals("http://welt1.strategygame.example/login.php", recorded.postedUrl);
		// The body is form-encoded, so the ampersand inside the password becomes %26 and does not
		// split it into a second field.
		assertEquals("name=Hagen&pwd=ge%26heim", new String(recorded.postedData));
	}
}
