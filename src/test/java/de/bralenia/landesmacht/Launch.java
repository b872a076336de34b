/*
 * Starts the real activity once under Robolectric with a fixed device id and prints the URL it
 * loaded, its title and its latest toast. It then draws the window into a bitmap and saves it as a
 * PNG so the start screen can be inspected. Nothing is asserted; the test fails only if setup,
 * drawing or writing the file throws.
 */
package de.bralenia.landesmacht;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The start: runs the real app under Robolectric and saves its screen (mvn -q test -Dtest=Launch). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
	@Test
	public void start() throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "4f2a9c1be0d37a65");
		Landesmacht landesmacht = Robolectric.buildActivity(Landesmacht.class).setup().get();
		WebView web = (WebView) landesmacht.findViewById(R.id.web);
		System.out.println("Geladen: " + shadowOf(web).getLastLoadedUrl());
		System.out.println("Titel: " + landesmacht.getTitle());
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

		View screen = landesmacht.getWindow().getDecorView();
		// The decor view has its size after setup(), and NATIVE graphics mode is needed for draw()
		// to produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if the target
		// directory does not exist.
		try (FileOutputStream out = new FileOutputStream("target/landesmacht.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Bild: target/landesmacht.png");
	}
}
