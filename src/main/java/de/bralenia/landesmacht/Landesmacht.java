/*
 * Hosts the game in a single WebView. onCreate builds a home URL from the device ID and Android
 * version, loads it, and wires up a progress bar, a refresh button and a chrome client that shows
 * load progress in the title. The inner MyBrowser client takes over every navigation: game-host
 * links go through MakeAppUrl, which adds app=1 and a stored user name, and other links open in
 * external apps. makeWelt1/makeWelt2 switch worlds from the menu and the back key; they share the
 * welt field, the per-world URL1/URL2 and the menu icons, while lastURL passes a failed page from
 * onReceivedError to both refresh paths.
 */
package de.bralenia.landesmacht;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.util.EncodingUtils;

public class Landesmacht extends Activity {
	private WebView webView;
	/**
	 * When true, the back key closes the activity instead of walking WebView history; only
	 * GetURLFromIntent sets it.
	 */
	private boolean isIntentStart = false;
	/**
	 * Last known page of each world, loaded when that world is picked from the menu;
	 * makeWelt1/makeWelt2 and MyBrowser overwrite it.
	 */
	private String URL1 = "http://welt1.strategygame.example/login.php?app=1";
	private String URL2 = "http://welt2.strategygame.example/login.php?app=1";
	/**
	 * Active world: 0 until a world is chosen, then 1 or 2; makeWelt1/makeWelt2 read it to decide
	 * whether to save the page being left.
	 */
	private int welt = 0;
	/**
	 * One client instance for the life of the activity; its name1/name2 are reloaded in onCreate
	 * and onResume so edits made in Options take effect.
	 */
	final MyBrowser mb = new MyBrowser();
	/**
	 * Ends with "aid=" so the device ID appended once in onCreate becomes that parameter's value.
	 */
	private String url_home = "http://app.strategygame.example/?aid=";
	private String email = "app@strategygame.example";
	private String errorMessage = "Bitte prüfe deine Internet Verbindung. Für das Spiel ist eine aktive Verbindung nötig";
	private String landscapeMessage = "INFO: das Spiel lässt sich am besten im Querformat spielen :-)";
	private ProgressBar progressB;
	/**
	 * Static, so it outlives activity re-creation; onResume clears it and the first landscape
	 * change sets it, limiting the confirmation toast to once per resume.
	 */
	private static boolean toastbereits = false;
	private SharedPreferences settings;
	private Button refreshButton;
	/**
	 * Failing URL from onReceivedError; a refresh loads it once, then clears it to "" so the next
	 * refresh falls back to reload().
	 */
	private String lastURL;
	private TextView debug;
	/**
	 * Null until onCreateOptionsMenu runs; world switching swaps their icons.
	 */
	private MenuItem welt1Item;
	private MenuItem welt2Item;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature must run before setContentView; setFeatureInt later switches the
		// indicator on.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		setContentView(R.layout.landesmacht);
		progressB = (ProgressBar) findViewById(R.id.progressBar);
		progressB.setVisibility(View.GONE);
		this.debug = (TextView) findViewById(R.id.debug);
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		refreshButton = (Button) findViewById(R.id.btrefresh);
		refreshButton.setVisibility(View.GONE);
		refreshButton.setOnClickListener(new View.OnClickListener() {



			@Override
			public void onClick(View v) {
				// After a host lookup failure the WebView shows the generated error page, so
				// reload() would only redraw that page; loading the remembered URL retries the
				// real target.
				if (lastURL != null && lastURL != "") {
					webView.loadUrl(lastURL);
					lastURL = "";
				} else {
					webView.reload();
				}
				// Hidden again here; onReceivedError shows it only on ERROR_HOST_LOOKUP.
				refreshButton.setVisibility(View.GONE);
			}
		});

		try {

			if (!isScreenOrientationLandscape()) {
				Toast.makeText(this.getBaseContext(), landscapeMessage,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this.getBaseContext(),
						"Mögen die Spiele beginnen :-)", Toast.LENGTH_LONG)
						.show();
			}

			// With ID X and version V the home URL ends in "?aid=X&v=V".
			url_home = url_home + _shared.getAndroidID(this) + "&v="
					+ _shared.getAndroidVersion();

			getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_VISIBILITY_ON);

			webView = (WebView) findViewById(R.id.web);
			// Names are read before the client is attached; the "" default keeps them non-null,
			// which MakeAppUrl's equals calls need.
			mb.name1 = settings.getString("name1", "");
			mb.name2 = settings.getString("name2", "");
			webView.setWebViewClient(mb);

			// true also drops the disk cache, so every start fetches fresh pages.
			webView.clearCache(true);

			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

			final Activity landesmacht = this;
			webView.setWebChromeClient(new WebChromeClient() {
				public void onProgressChanged(WebView view, int progress) {
					// Activities and WebViews measure progress with different
					// scales.
					// The progress meter will automatically disappear when we
					// reach 100%
					Landesmacht.this.setTitle("Lade ...");
					progressB.setVisibility(View.VISIBLE);
					// WebView reports 0–100, the window bar expects 0–10000, so 50% becomes 5000.
					landesmacht.setProgress(progress * 100);
					setValue(progress);
					if (progress == 100) {
						// Only at 100 does the page title replace "Lade ...".
						Landesmacht.this.setTitle(view.getTitle());
					}
				}
			});

			webView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					// Returning true marks the long press as consumed, so the WebView's own
					// long-press handling does not run.
					return true;
				}
			});

			webView.setLongClickable(false);

			webView.getSettings().setSupportZoom(true);

			webView.loadUrl(url_home);

			savedInstanceState.putCharSequence("url", webView.getUrl());
		} catch (Exception e) {
		}
	}

	/**
	 * Compares display pixel width with height; a square display counts as portrait.
	 */
	public boolean isScreenOrientationLandscape() {
		Display display = this.getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		int height = outMetrics.heightPixels;

		return width > height;

	}

	public void setValue(int progress) {
		this.progressB.setProgress(progress);
	}

	/**
	 * Rebuilds the launch intent's data from its scheme, host and path, dropping the query, and
	 * shows a welcome toast when a user parameter is present; returns null when there is no data
	 * or when building fails, after an error toast.
	 */
	private URL GetURLFromIntent() {
		try {

			Uri u = getIntent().getData();
			if (u == null) {
			} else {
				Uri u2 = new Uri.Builder()
						.scheme(u.getScheme()).authority(u.getHost())
						.appendPath(u.getPath()).build();
				String user = u.getQueryParameter("user");
				if (user != null) {
					Toast toast = Toast.makeText(getBaseContext(),
							"Willkommen zurück", Toast.LENGTH_SHORT);
					toast.show();
					this.isIntentStart = true;
				} else {
					this.isIntentStart = false;
				}

				this.isIntentStart = true;
				return new URL(u2.toString());
			}
		} catch (Exception e) {
			Toast.makeText(
					this,
					"Leider ist ein Fehler aufgetreten (" + e.getMessage()
							+ "). Bitte versuchen Sie es erneut ",
					Toast.LENGTH_LONG).show();
		}
		return null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops any pending load while paused; onResume reloads the page.
		webView.stopLoading();
	}

	/**
	 * Posts the form-encoded name and password as UTF-8 bytes to world 1's login page; Uri.encode
	 * escapes characters such as & and = so a value cannot split into extra fields.
	 */
	public void doLogin(String user, String pwd) {
		String url = "http://welt1.strategygame.example/login.php";

		String postData = "name=" + Uri.encode(user) + "&pwd=" + Uri.encode(pwd);
		webView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
		
	}

	/**
	 * Blocking GET with a 15 s connect and 10 s read timeout that returns the response body as
	 * text, so it must run off the UI thread.
	 */
	private String downloadUrl(String myurl) throws IOException {
		InputStream is = null;

		try {
			URL url = new URL(myurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Starts the query
			conn.connect();
			// Forces the request to complete; the code itself is ignored, and getInputStream
			// throws IOException for error statuses.
			conn.getResponseCode();
			is = conn.getInputStream();
			// Convert the InputStream into a string
			String contentAsString = readIt(is);
			return contentAsString;

			// Makes sure that the InputStream is closed after the app is
			// finished using it.
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Joins lines with "\n", so CRLF endings are normalised and the result always ends in a
	 * newline; a read error returns whatever was read so far.
	 */
	private String readIt(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		String historyUrl = "";
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:

				// A start from an intent makes back leave the app instead of walking history.
				if (isIntentStart) {
					finish();
					handled = true;
					break;
				}
				if (webView.canGoBack()) {
					WebBackForwardList mWebBackForwardList = webView
							.copyBackForwardList();
					historyUrl = mWebBackForwardList.getItemAtIndex(
							mWebBackForwardList.getCurrentIndex() - 1).getUrl();
					if (welt == 2 && historyUrl.startsWith("http://welt1")) {
						makeWelt1();
						makeToast("Welt 1");
					}
					if (welt == 1 && historyUrl.startsWith("http://welt2")) {
						makeWelt2();
						makeToast("Welt 2");
					}
					
					// A previous page outside both worlds sets both world icons to their "d"
					// variants.
					if(welt1Item != null && !historyUrl.startsWith("http://welt1") && !historyUrl.startsWith("http://welt2")){
						welt1Item.setIcon(R.drawable.welt1d);
						welt2Item.setIcon(R.drawable.welt2d);
					}
					webView.goBack();
					handled = true;
				} else {
					// No history left, so back closes the activity.
					finish();
					handled = true;
				}
				break;
			}
		}
		// Keys not handled here get the default handling.
		return handled || super.onKeyDown(keyCode, event);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// The first landscape change after a resume confirms once; each portrait change repeats
		// the hint until landscape is reached.
		if (toastbereits == false) {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Toast.makeText(this.getBaseContext(), "Alles OK ist :-)",
						Toast.LENGTH_SHORT).show();
				toastbereits = true;
			} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				Toast.makeText(this.getBaseContext(), landscapeMessage,
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		// Kept so world switches can change these items' icons.
		welt1Item = menu.findItem(R.id.welt1);
		welt2Item = menu.findItem(R.id.welt2);
		return true;

	}

	/**
	 * Saves the current page as URL2 only when world 2 is active and actually showing, so
	 * returning to world 2 restores it, then makes world 1 active; the menu must already exist
	 * because both icons are set unconditionally.
	 */
	private void makeWelt1() {

		if (welt == 2 && webView.getUrl().startsWith("http://welt2")) {				
			URL2 = webView.getUrl();
			makeToast("Welt 1");
		}

		welt = 1;

		welt1Item.setIcon(R.drawable.welt1);
		welt2Item.setIcon(R.drawable.welt2d);
	}

	private void makeToast(String welt) {
		Toast toast = Toast.makeText(getBaseContext(), "--- " + welt + " ---",
				Toast.LENGTH_LONG);
		toast.show();
	}

	/**
	 * Mirror of makeWelt1 with the worlds swapped.
	 */
	private void makeWelt2() {
		if (welt == 1 && webView.getUrl().startsWith("http://welt1")) {
			URL1 = webView.getUrl();
			makeToast("Welt 2");
		}

		welt = 2;

		welt1Item.setIcon(R.drawable.welt1d);
		welt2Item.setIcon(R.drawable.welt2);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection

		String url = "";
		switch (item.getItemId()) {
		case R.id.exit:
			finish();
			// finish() alone would leave the process alive; System.exit ends it at once.
			System.exit(0);
			break;
		case R.id.start:
			webView.loadUrl(url_home);
			break;
		case R.id.refresh:
			refreshButton.setVisibility(View.GONE);
			if (lastURL != null && lastURL != "") {
				webView.loadUrl(lastURL);
				lastURL = "";
			} else {
				webView.reload();
			}
			break;
		case R.id.welt1:
			makeWelt1();
			// Example: name1 "Ann" and URL1 ".../login.php?app=1" gives
			// ".../login.php?user=Ann&app=1"; a URL without "?" passes through unchanged.
			url = URL1;
			String name1 = settings.getString("name1", "");
			if (!name1.equals(""))
				if (url.indexOf("1.strategygame.example/login.php") > 0
						|| url.indexOf("1.strategygame.example/index.php") > 0) {
					url = url.replace("?", "?user=" + name1 + "&");
				}
			webView.loadUrl(url);
			break;
		case R.id.welt2:
			makeWelt2();
			url = URL2;
			String name2 = settings.getString("name2", "");
			if (!name2.equals(""))
				if (url.indexOf("2.strategygame.example/login.php") > 0
						|| url.indexOf("2.strategygame.example/index.php") > 0) {
					url = url.replace("?", "?user=" + name2 + "&");
				}
			webView.loadUrl(url);
			break;
		case R.id.options:
			Intent o = new Intent(this, Options.class);
			startActivity(o);
			break;
		case R.id.rate:
			final String APP_PACKAGE_NAME = getApplicationInfo().packageName;
			// Opens this package's store page; the catch ignores devices with no store app.
			Intent gotomarket = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + APP_PACKAGE_NAME));
			try {
				startActivity(gotomarket);
			} catch (ActivityNotFoundException e) {
			}
			break;
		case R.id.aboutus:
			Intent i = new Intent(this, Info.class);
			startActivity(i);
			break;
		case R.id.contactus:
			// A mailto URI with ACTION_SENDTO offers only mail apps in the chooser.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO,
					Uri.fromParts("mailto", email, null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Landesmacht App");
			startActivity(Intent.createChooser(emailIntent,
					"Contact the Gamemaster ..."));
			break;
		}
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-arms the one-time landscape toast, reloads names that Options may have changed, and
		// reloads the page that onPause stopped.
		toastbereits = false;
		Toast.makeText(this.getBaseContext(), "Der Kampf geht weiter...",
				Toast.LENGTH_LONG).show();

		mb.name1 = settings.getString("name1", "");
		mb.name2 = settings.getString("name2", "");

		webView.reload();

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Takes over every navigation in the game WebView, shows generated error pages and keeps the
	 * progress bar in step with page loads.
	 */
	private class MyBrowser extends WebViewClient {

		/**
		 * Rewritten game URL from the previous navigation; it is saved into URL1/URL2 only when
		 * the next navigation starts, so the remembered page trails by one step.
		 */
		private String newurl = "";
		public String name1;
		public String name2;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			if (newurl.startsWith("http://welt1")) {
				URL1 = newurl;
			} 
			if (newurl.startsWith("http://welt2")) {
				URL2 = newurl;
			}
			boolean inView = false;
			try {
				
				// Social and payment hosts load inside the WebView; inView stops them from also
				// being sent to an external app.
				if (url.indexOf("facebook.") > 0
						|| url.indexOf("twitter.") > 0
						|| url.indexOf("google.") > 0
						|| url.indexOf("sofortueberweisung.") > 0
						|| url.indexOf("sofort.") > 0
						|| url.indexOf("paypal.") > 0) {
					view.loadUrl(url);
					inView = true;
				} else {
					if(url.startsWith("http://welt1")){
						welt1Item.setIcon(R.drawable.welt1);
						welt2Item.setIcon(R.drawable.welt2d);
					}
				}
				if(url.startsWith("http://welt2")){
					welt1Item.setIcon(R.drawable.welt1d);
					welt2Item.setIcon(R.drawable.welt2);
				}
			} catch (Exception ex) {
			}
			// Game hosts load in the WebView after rewriting; any other URL not already loaded
			// goes to an external viewer; true means the WebView never loads the original URL
			// itself.
			if(url.startsWith("http://welt1") || url.startsWith("http://welt2") || url.startsWith("http://www.strategygame")){				
				newurl = MakeAppUrl(url);
				view.loadUrl(newurl);
			} else if (!inView) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
			}

			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {

			// Recorded for every error, but the refresh button appears only for host lookup
			// failures.
			lastURL = failingUrl;
			if (errorCode == ERROR_HOST_LOOKUP) {
				refreshButton.setVisibility(View.VISIBLE);
				Toast.makeText(Landesmacht.this.getBaseContext(), errorMessage,
						Toast.LENGTH_LONG).show();
				String summary = "<html><head><meta http-equiv='content-type' content='text/html; charset=utf-8'/><title>Fehler :-(</title></head><body style='background: black; height: 100%'><br/><br/><h1 style='color: #aa3311; margin-top:20%; margin-bottom:20%'>"
						+ errorMessage + "</h1><br/><br/></body></html>";

				// The page comes from inline data, so it shows without a connection.
				view.loadData(summary, "text/html; charset=utf-8", "utf-8");
			} else {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

		/**
		 * Adds app=1 when missing and keeps any fragment after it: ".../index.php#map" becomes
		 * ".../index.php?app=1#map", and "?x=1#map" becomes "?x=1&app=1#map"; the split limit of 2
		 * leaves further "#" inside the fragment. The matching world's stored user name is then
		 * inserted after "?".
		 */
		private String MakeAppUrl(String url) {
			if (url.indexOf("strategygame.example") > 0) {
				if (url.indexOf("app=") < 0) {
					if (url.indexOf("#") > 0) {
						String[] urlParts = url.split("#", 2);
						if (urlParts[0].indexOf("?") > 0) {
							urlParts[0] = urlParts[0] + "&";
						} else {
							urlParts[0] = urlParts[0] + "?";
						}
						urlParts[0] = urlParts[0] + "app=1";
						url = urlParts[0] + "#" + urlParts[1];

					} else {
						if (url.indexOf("?") > 0) {
							url = url + "&";
						} else {
							url = url + "?";
						}
						url = url + "app=1";
					}

				}
			}
			if (!name1.equals(""))
				if (url.indexOf("1.strategygame.example/login.php") > 0
						|| url.indexOf("1.strategygame.example/index.php") > 0) {
					url = url.replace("?", "?user=" + name1 + "&");
				}
			if (!name2.equals(""))
				if (url.indexOf("2.strategygame.example/login.php") > 0
						|| url.indexOf("2.strategygame.example/index.php") > 0) {
					url = url.replace("?", "?user=" + name2 + "&");
				}
			return url;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			progressB.setVisibility(View.GONE);
			// Forces the bar to 100 before hiding it, even if the chrome client never reported
			// 100.
			setValue(100);
			Landesmacht.this.setTitle(view.getTitle());
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressB.setVisibility(View.VISIBLE);
			setValue(0);

			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onFormResubmission(WebView view, Message dontResend,
				Message resend) {
			// Always resends POST data without asking the user.
			resend.sendToTarget();
		}

		/**
		 * Checks the active network and shows the connection error toast when there is none.
		 */
		public boolean isOnline() {
			ConnectivityManager cm = (ConnectivityManager) Landesmacht.this
					.getBaseContext().getSystemService(
							Context.CONNECTIVITY_SERVICE);
			NetworkInfo i = cm.getActiveNetworkInfo();
			if (i == null || !i.isConnected()) {
				Toast toast = Toast.makeText(getBaseContext(), errorMessage,
						Toast.LENGTH_SHORT);
				toast.show();
				return false;

			} else
				return true;
		}
	}

}
