/*
 * Static helpers that draw random integers from a shared generator and read the device's Android
 * SDK level, release name and Android ID.
 */
package de.bralenia.landesmacht;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Random;

public class _shared {
	private static Random randomGenerator = new Random();
        private static int min = 1;
        private static int max = 100;
	public static int getRandom(){
	    // The range is inclusive at both ends, so this yields 1 to 100.
	    return randomGenerator.nextInt((max - min) + 1) + min;
	}

	/**
	 * The parameter shadows the field, giving 1 to max inclusive; a max below 1 makes the bound
	 * non-positive, so nextInt throws.
	 */
	public static int getRandom(int max){
	    return randomGenerator.nextInt((max - min) + 1) + min;
	}

	public static String getAndroidVersion() {
		String release = Build.VERSION.RELEASE;
		int sdkVersion = Build.VERSION.SDK_INT;
		// The SDK level comes first, then the release string.
		return sdkVersion + "." + release;
	}

	public static String getAndroidID(Context c) {
		String deviceId = Settings.Secure.getString(c.getContentResolver(),Settings.Secure.ANDROID_ID); 
		return deviceId;
	}
}
