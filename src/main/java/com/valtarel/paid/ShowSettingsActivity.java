/*
 * Reads GRIB request and unit preferences, each with a fallback for when its key is unset, and
 * shows them in one text block. The title switches to the premium name only when the stored
 * edition number is 0 and isPremium is true.
 */
package com.valtarel.paid;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

public class ShowSettingsActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_settings_layout);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        //grib file RequestSetting
        String str_model = "model : " + sharedPref.getString("model", "GFS") + "\n";
        String str_resolution = "resolution : " + sharedPref.getString("resolution", "1.0") + " degree(s)" + "\n";
        String str_time_interval = "time interval : " + sharedPref.getString("time_interval", "1.0") + " hours" + "\n";
        String str_f_days = "days : " + sharedPref.getString("f_days", "8") + "\n";
        // Wind and pressure are booleans, so they print as "true" or "false".
        String str_wind = "wind : " + sharedPref.getBoolean("wind", true) + "\n";
        String str_pres = "pressure : " + sharedPref.getBoolean("pressure", false) + "\n\n";
        String str_max_file_size = "max file size : " + sharedPref.getString("max_filesize", "5000") + " kb" + "\n";
        String str_my_grib_directory = "grib file directory : " + sharedPref.getString("my_grib_directory", "Download") + "\n";

        //Units
        String str_unit_temperature = "Temperature  : " + sharedPref.getString("unit_tmp", "Fahrenheit") + "\n";
        String str_unit_wind_speed = "Wind speed : " + sharedPref.getString("unit_wind_speed", "1") + "\n";
        String str_unit_wind_direction = "Wind direction  : " + sharedPref.getString("unit_wind_direction", "1") + "\n";


        TextView tv = (TextView)findViewById(R.id.settings_text_view);
        tv.setText("Grib file request\n" + str_model + str_resolution + str_time_interval + str_f_days + str_wind + str_pres + str_max_file_size + str_my_grib_directory +
        "Units\n" + str_unit_temperature + str_unit_wind_speed + str_unit_wind_direction);

        //App name according to free or paid version
        int packageNumber = Integer.parseInt( sharedPref.getString("sailgrib_free_paid", "0") );
        boolean isPremium = sharedPref.getBoolean("isPremium", false);
        setTitle( getString( R.string.app_name ) );
        if( packageNumber == 0 && isPremium )
        {
            setTitle( getString( R.string.premium_app_name ) );
        }
    }
}
