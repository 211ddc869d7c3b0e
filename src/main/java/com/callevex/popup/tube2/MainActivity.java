package com.callevex.popup.tube2;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

/**
 * The host that the splash opens in player mode 0: its lists fill R.id.root.
 */
public class MainActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}
}
