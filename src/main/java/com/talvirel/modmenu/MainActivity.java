/*
 * Launching asks the system to start ServiceTALVIREL, then finishes at once, so no content view is
 * ever set.
 */
package com.talvirel.modmenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

// The launcher entry: starts the floating menu and leaves no screen of its own.
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, ServiceTALVIREL.class));
		finish();
	}
}
