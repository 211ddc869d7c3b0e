/*
 * Runs an OAuth authorization-code sign-in in a WebView and exchanges the returned code for
 * tokens. onCreate loads the authorization URL, and the WebViewClient watches each finished page
 * for a code or an access_denied error and sets the activity result. On a code it saves it to the
 * default SharedPreferences before starting LoadTokenTask, whose onPreExecute reads it back. The
 * task's result handler saves the refresh token through AccountManager and writes the access token
 * on a separate thread. Back and the home button broadcast a cancel intent instead.
 */
package com.callevex.popup.tube2.account;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.callevex.popup.tube2.R;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountManager;
import unnamed.IntentActions;
import unnamed.TokenClient;
import unnamed.TokenWriter;

public class PopupOAuthActivity extends ActionBarActivity {
	SharedPreferences tokenStore;
	AccountManager tokenHelper;
	private ActionBar actionBar;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ic_red_activity_oauth);
		// Set first so that leaving the screen without reaching a code or denied page reports
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED);

		configureActionBar();

		// Initializing Important Fields

		tokenStore = PreferenceManager.getDefaultSharedPreferences(this);
		tokenHelper = new AccountManager(getApplicationContext());

		// Webview Init
		WebView webView = (WebView) this.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		
		// Query values are appended as they are, without URL encoding, so any reserved characters
		// in the IntentActions constants reach the server unchanged.
		String theUrl= IntentActions.authUrl + "?redirect_uri="+ IntentActions.redirectUri 
				+"&response_type=code&"
				+ "access_type=offline&"
				+"client_id="+ IntentActions.clientId+"&"+
				"scope="+IntentActions.scope
				;
			
		webView.loadUrl(theUrl);
		webView.setWebViewClient(new WebViewClient() {

			String code;
			Intent resultIntent = new Intent();
			
			// Keeps a code page that finishes loading more than once from starting a second token
			// exchange.
			boolean handled = false;

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String page) {

				
				super.onPageFinished(view, page);
				
				if (page.contains("?code=") && !handled) {
					Uri uri = Uri.parse(page);
					code = uri.getQueryParameter("code");
					handled = true;

					resultIntent.putExtra("code", code);
					setResult(RESULT_OK, resultIntent);

					// Store code
					tokenStore.edit().putString("Code", code).commit();

					new LoadTokenTask().execute(new String[0]);

					// The activity finishes while the task may still be running; the task keeps
					// using the outer activity's fields and context.
					finish();
				} else if (page.contains("error=access_denied")) {
					// code is only assigned in the branch above, so this extra is null unless an
					// earlier page carried a code.
					resultIntent.putExtra("code", code);
					handled = true;

					setResult(RESULT_CANCELED, resultIntent);
					
					Toast.makeText(getApplicationContext(),
							"Error Occured", Toast.LENGTH_SHORT).show();

					finish();
				}
			}
		});
		Toast.makeText(this, "Loading .. just wait", Toast.LENGTH_LONG).show();
	}
	
	
	public void storeAccessToken(final String accessToken) {
		
		// TokenWriter runs off the UI thread; nothing waits for it or reports its result.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				TokenWriter.writeAccessToken(getApplicationContext(),
						accessToken);
				
			}
		});
		
		thread.start();
	}

	@Override
	public void setTitle(CharSequence title) {
		// Wraps the title in a white font tag; configureActionBar relies on this override to show
		// "Login account".
		getSupportActionBar().setTitle(
				Html.fromHtml("<font color='#FFFFFF'>" + title + "</font>"));
	}

	private void configureActionBar() {
		setTitle("Login account");
		actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.red_of_app));
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent callback = new Intent("wotube.intent.canceel.signin.account");
		sendBroadcast(callback);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent callback = new Intent("wotube.intent.canceel.signin.account");
			sendBroadcast(callback);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	class LoadTokenTask extends AsyncTask {

		String code;

		private LoadTokenTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			code = tokenStore.getString("Code", "");
		}

		@Override
		protected Object doInBackground(Object... params) {
			// execute was given an empty String[], which becomes the varargs array itself, so this
			// cast holds; requestToken ignores the arguments and uses the code read in
			// onPreExecute.
			return requestToken((String[]) params);
		}

		protected JSONObject requestToken(String... arg0) {
			TokenClient tokenClient = new TokenClient();
			JSONObject jsonObject = tokenClient.exchangeCode(
					IntentActions.tokenEndpoint, code, IntentActions.clientId,
					IntentActions.clientSecret, IntentActions.redirectUri,
					IntentActions.grantType);

			return jsonObject;
		}

		@Override
		protected void onPostExecute(Object result) {
			handleTokenResponse((JSONObject) result);
		}

		/**
		 * A null reply shows "Network Error". access_token is read before refresh_token and
		 * nothing is saved until both are read, so if either key is missing the JSONException
		 * stops both saves.
		 */
		protected void handleTokenResponse(JSONObject result) {
			if (result != null) {
				try {
					String accessToken = result.getString("access_token");
					String refreshToken = result.getString("refresh_token");

					tokenHelper.saveRefreshToken(refreshToken);
					storeAccessToken(accessToken);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						"Network Error", Toast.LENGTH_SHORT).show();
			}
		}

	}
}
