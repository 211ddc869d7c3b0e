/*
 * Start-up screen that prepares storage, fetches a remote JSON configuration on a worker thread,
 * stores its values in SessionPreferences and then routes to one of the main screens.
 * prepareStorage creates the download directory, registers the device and calls fetchConfig, which
 * shows a progress dialog that cannot be cancelled. The worker thread reaches the UI only through
 * handler messages. Message 1 opens the marketing screen when a new promotion arrives. Message 2
 * is sent once the parse has finished or failed; it hides the dialog and calls openNextScreen.
 */
package com.callevex.popup.tube2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Window;

import com.callevex.popup.tube2.stream.activity.PopupMainStreamActivity;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

import unnamed.AesDecryptor;
import unnamed.DownloadPaths;
import unnamed.GcmRegistration;
import unnamed.HttpUtils;
import unnamed.SessionPreferences;

public class PopupSplashActivity extends Activity{
	ProgressDialog progressDialog;
	/**
	 * Created during field initialisation on the main thread, so it is bound to the main looper
	 * and its callback runs on the UI thread, which is why the worker posts here instead of
	 * touching views.
	 */
	private Handler handler =new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == 1){
				Intent intent =new Intent(PopupSplashActivity.this.getApplicationContext(),PopupMarketingActivity.class);
				PopupSplashActivity.this.startActivity(intent);
			}else if(msg.what == 2){
				PopupSplashActivity.this.hideProgress();
				PopupSplashActivity.this.openNextScreen();
			}
			return true;
		}
	});
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_splash);
		prepareStorage();
		// Logs a Base64 SHA digest of every signing certificate; lookup and digest failures are
		// ignored so start-up goes on.
		try {
			// Add code to print out the key hash
			PackageInfo info;
			info = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);

			for (Signature signature : info.signatures) {
				MessageDigest md;
				md = MessageDigest.getInstance("SHA");

				md.update(signature.toByteArray());

				Log.e("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}


		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
	}
	private void prepareStorage() {		
		File directory = new File(DownloadPaths.baseDirectory);
		if (!directory.exists())
			directory.mkdirs();
		GcmRegistration.registerDevice(this);

		fetchConfig();
	}

	private void fetchConfig() {
		showProgress();	
		// fetch config
		new Thread(new Runnable() {

			@Override
			public void run() {
				// The request URL is a decrypted base string with this package name appended; an
				// empty or null reply skips parsing and goes straight to message 2.
				String strConfig = HttpUtils.fetchText(AesDecryptor.decrypt("jKA6lxdINj0cmbE8ifF9qvcn7gIP0MLNzBOJzHzkaXLP1hFYsEbhqAUHUI9yZf73hhOglU2nxh3pvJXQM3nTdA==") + getPackageName());							
				try {
					if (!TextUtils.isEmpty(strConfig)) {
						// Each key is read with getInt or getString, which throw on a missing or
						// mistyped key; the catch below swallows that, so settings stored before
						// the failing key are kept and the later ones keep their previous values.
						JSONObject jsonObject = new JSONObject(strConfig);

						SessionPreferences.setShowAdmob(getApplicationContext(),
								jsonObject.getInt("admobEnable"));
						SessionPreferences.setBannerId(getApplicationContext(),
								jsonObject.getString("small"));
						SessionPreferences.setIntertitialId(getApplicationContext(),
								jsonObject.getString("large"));
						SessionPreferences.setPackageNameMoreApp(
								getApplicationContext(),
								jsonObject.getString("packageNameMarketing"));
						SessionPreferences.setPackageNameLikeApp(
								getApplicationContext(),
								jsonObject.getString("developer"));

						SessionPreferences.setKeyYoutube(getApplicationContext(),
								jsonObject.getString("strSeparatorYT"));

						SessionPreferences.setDownload(getApplicationContext(),
								jsonObject.getInt("isDownload"));
						

						SessionPreferences.setParserOnline(getApplicationContext(),
								jsonObject.getInt("isParserOnline"));

						SessionPreferences.setShowStore(getApplicationContext(),
								jsonObject.getInt("isParserOnlineGD"));

						SessionPreferences.setYoutubeApiKey(getApplicationContext(),
								jsonObject.getString("youtube_api_key"));
						

						SessionPreferences.setHd(getApplicationContext(),
								jsonObject.getInt("isHD"));
						SessionPreferences.setEnablePlayer(getApplicationContext(),
								jsonObject.getInt("isEnablePlayer"));
						
						SessionPreferences.setShowBanner(getApplicationContext(), jsonObject.getInt("adspaceid"));
						SessionPreferences.setBackShow(getApplicationContext(), jsonObject.getInt("publisherid"));

						// marketing app
						String version =jsonObject.getString("versionApp");
						String oldVersion =SessionPreferences.getVersionApp(PopupSplashActivity.this.getApplicationContext());
						// check version
						if(!TextUtils.isEmpty(version)){
							String[] info = version.split(";");
							if(!TextUtils.isEmpty(oldVersion)){
								String[] oldInfo = oldVersion.split(";");
								if(Integer.parseInt(info[0]) != 0){
									if(!info[0].equals(oldInfo[0])){
										SessionPreferences.setVersionApp(PopupSplashActivity.this.getApplicationContext(), version);
										// show app
										PopupSplashActivity.this.handler.sendEmptyMessage(1);
									}
								}
							}else{
								SessionPreferences.setVersionApp(PopupSplashActivity.this.getApplicationContext(), version);
								if(Integer.parseInt(info[0]) != 0){
									PopupSplashActivity.this.handler.sendEmptyMessage(1);
								}
							}
						}

					}
				} catch (Exception ex) {
				}

				// Sent after the parse whether it succeeded or threw, and after any message 1, so
				// the dialog is dismissed and the next screen opens.
				PopupSplashActivity.this.handler.sendEmptyMessage(2);
			}
		}).start();	
	}

	private void showProgress() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Loading...");
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public void openNextScreen() {
		// enablePlayer 0 opens MainActivity, 1 opens the stream screen and 2 opens the floating
		// screen; any other value starts nothing, and the splash still finishes.
		if (SessionPreferences.getEnablePlayer(this) == 0) {
			Intent intent = new Intent(this.getApplicationContext(), MainActivity.class);
			startActivity(intent);
		} else if (SessionPreferences.getEnablePlayer(this) == 1) {
			Intent intent = new Intent(this.getApplicationContext(), PopupMainStreamActivity.class);
			startActivity(intent);
		} else // Floating Mode
			if (SessionPreferences.getEnablePlayer(this) == 2) {
			Intent intent = new Intent(this.getApplicationContext(), PopupFloatingMainActivity.class);
			startActivity(intent);
		}
		finish();
	}
}
