package com.callevex.popup.tube2.stream.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.callevex.popup.tube2.R;

/**
 * The host that the splash opens in player mode 1: its lists fill R.id.root.
 */
public class PopupMainStreamActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_stream);
	}
}
