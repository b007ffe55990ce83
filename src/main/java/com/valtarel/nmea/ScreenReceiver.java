/*
 * Receives screen broadcasts and forwards the latest screen state to ExternalDataService on every
 * call.
 */
package com.valtarel.nmea;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.valtarel.paid.SailGribApp;

// Tracks screen on/off, toggles Wifi off and on when the screen goes off and passes the state to ExternalDataService
public class ScreenReceiver extends BroadcastReceiver {

    public boolean screenOff;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOff = true;
            turnWifiOffAndOn();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOff = false;
        }
        // Any other action leaves screenOff as it was, and the service is still started with that
        // earlier value, which is false before the first screen-off.
        Intent i = new Intent(context, ExternalDataService.class);
        i.putExtra("screen_state", screenOff);
        context.startService(i);
    }

    /**
     * Disables Wi-Fi, waits 100 ms on the calling thread, then enables it again. An interrupt
     * during the wait is printed, and the re-enable still runs.
     */
    public void turnWifiOffAndOn() {
        WifiManager wifi = (WifiManager) SailGribApp.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        wifi.setWifiEnabled(true);

    }
}
