/*
 * Shows NMEA sentences forwarded by ExternalDataService together with a running message rate.
 * onCreate sets the "nmea_debug_sentences" preference to true so sentences are forwarded, and
 * onDestroy sets it back to false. Sentences arrive through the Handler given to ServiceManager,
 * as messages with what 0.
 */
package com.valtarel.nmea;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.valtarel.R;
import com.valtarel.paid.BaseActivity;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.ServiceManager;

public class NMEADebugActivity extends BaseActivity {

	private ServiceManager serviceManager;

	private TextView sentenceView;
	private TextView rateView;
	private Context context;
	private int messageCount;
	/**
	 * Set once in onCreate, so the rate is an average since the screen was created and is not
	 * reset in onResume.
	 */
	private Long startTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nmea_debug);

		context = SailGribApp.getAppContext();

		sentenceView = (TextView) findViewById(R.id.textViewNMEASentence);
		rateView = (TextView) findViewById(R.id.textViewMsgPerSec);

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Enable getting NMEA debug sentences from outside service
		editor.putBoolean("nmea_debug_sentences", true);
		// commit writes synchronously, so the flag is stored before the service binding below is
		// created.
		editor.commit();

		startTime = System.currentTimeMillis();
		messageCount = 0;

		serviceManager = new ServiceManager(SailGribApp.getAppContext(), ExternalDataService.class, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Message.obtain();

				switch (msg.what) {
					case 0:
						// The newest sentence is prepended, so the display reads newest first.
						String newSentence = msg.getData().getString("TXT_SENTENCE") + "\n" + sentenceView.getText();
						// 10000 characters max.
						String trimmedSentence = newSentence.substring(0, Math.min(newSentence.length(),10000));
						sentenceView.setText(trimmedSentence);
						messageCount++;
						// The +1.0 avoids dividing by zero and forces floating-point math; for
						// example, 50 messages in 9999 ms gives 50 / 10000 × 1000 = 5.00 per
						// second and 300 per minute.
						double freq = messageCount / (System.currentTimeMillis() - startTime + 1.0) * 1000.0;
						rateView.setText("Msg/Sec: " + String.format("%1$,.2f", freq) + " - Msg/Min: " + String.format("%1$,.0f", freq * 60.0));
						break;
					default:
						break;
				}
			}
		});
	}

    @Override
    protected void onDestroy() {
		super.onDestroy();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Disable getting NMEA debug sentences from outside service
		editor.putBoolean("nmea_debug_sentences", false);
		// Turns forwarding off again when the screen is destroyed.
		editor.commit();
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

}
