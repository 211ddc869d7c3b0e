package com.callevex.popup.tube2;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * The host that the splash opens in player mode 2: its lists fill R.id.root.
 */
public class PopupFloatingMainActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_floating_main);
	}
}
