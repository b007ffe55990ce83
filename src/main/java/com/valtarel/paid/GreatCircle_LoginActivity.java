/*
 * Login screen that saves the entered email and password to shared preferences, starts an
 * account-info request with them and closes, plus a link that opens the registration website. The
 * button listener stores the credentials first and then reads them back from preferences as
 * arguments for GreatCircle_Update_User_Acount.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class GreatCircle_LoginActivity extends BaseActivity {

	/**
	 * Opened in a browser by the register link.
	 */
	private final String websiteUrl = "https://www.squid-sailing.com?idaff=YOUR_AFFILIATE_ID";
	/**
	 * Fixed credentials passed to GreatCircle_Update_User_Acount, separate from the user's email
	 * and password.
	 */
	private final String username = "YOUR_USERNAME";
	private final String password = "YOUR_PASSWORD";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.great_circle_login);

		TextView registerScreen = (TextView) findViewById(R.id.link_to_register);
		final EditText inputEmail = (EditText) findViewById(R.id.gclogin);
		final EditText inputPassword = (EditText) findViewById(R.id.gcpwd);
		Button btnLogin = (Button) findViewById(R.id.btnLogin);

		// Listening to login button
		btnLogin.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				final Context context = SailGribApp.getAppContext();

				final SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				// Both fields must be non-empty; otherwise nothing is saved and a toast asks for
				// both.
				if ((inputEmail.getText().toString().length() > 0)
						&& (inputPassword.getText().toString().length() > 0)) {
					SharedPreferences.Editor edit = sharedPrefs.edit();
					edit.putString("great_circle_email", inputEmail.getText()
							.toString());
					edit.putString("great_circle_password", inputPassword
							.getText().toString());
					edit.commit();

					// Get user account info from great circle web site
					new GreatCircle_Update_User_Acount(
							context, username, password, sharedPrefs.getString(
									"great_circle_email", ""), sharedPrefs
									.getString("great_circle_password", ""),
							"yes", "gc_user_account.xml");

					// The activity closes right after the request object is created, without
					// waiting for its result.
					finish();

				} else {
					Toast.makeText(
							context,
							getString(R.string.gc_setting_request_enter_mail_password),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// Listening to register new account link
		registerScreen.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {

				// An ACTION_VIEW intent with an https URI is handled by the installed browser.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteUrl));

				startActivity(i);

			}
		});
	}
}
