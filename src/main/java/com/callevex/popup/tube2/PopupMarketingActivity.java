/*
 * Shows a promotion screen built from the stored versionApp string and sends the user to the store
 * listing of the promoted package. onCreate inflates the layout and calls bindViews, which splits
 * the string on ';' and keeps the parts in infoParts for onClick to read the package name later.
 */
package com.callevex.popup.tube2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import unnamed.ImageLoader;
import unnamed.SessionPreferences;

public class PopupMarketingActivity extends Activity implements OnClickListener{
	private String[]infoParts;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_marketing);
		bindViews();
	}
	/**
	 * bind view
	 */
	private void bindViews() {
		findViewById(R.id.btnInstall).setOnClickListener(this);
		ImageView image=(ImageView)findViewById(R.id.imageView);
		TextView description=(TextView)findViewById(R.id.tvDescription);
		TextView title=(TextView)findViewById(R.id.tvTitle);
		ImageLoader loader = new ImageLoader(this, -1);
		String version =SessionPreferences.getVersionApp(this);
		// The string needs at least five parts or the lookups below throw; for
		// "7;pkg;Name;Text;imgUrl" the title is "Name", the text is "Text" and the image is loaded
		// from "imgUrl".
		infoParts = version.split(";");
		title.setText(infoParts[2]);
		description.setMovementMethod(new ScrollingMovementMethod());
		description.setText(infoParts[3]);
		loader.displayImage(infoParts[4], image, false);
	}
	
	@Override
	public void onClick(View arg0) {
		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://play.google.com/store/apps/details?id="+ infoParts[1]));
		startActivity(intent);
		finish();
	}

}
