/*
 * Shows the info screen's layout when the activity is created; it does nothing else.
 */
package de.bralenia.landesmacht;

import android.app.Activity;
import android.os.Bundle;

public class Info extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
	}
}
