/*
 * Sets up log4j file logging through LogConfigurator, writing to sailgrib/valtaRel.log under the
 * app base path. The log4jdebug preference turns on all levels; otherwise only errors are logged,
 * for both the root and org.apache loggers.
 */
package com.valtarel.paid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;

public class ConfigureLog4J {
	
	public static void configure() {
		final LogConfigurator logConfigurator = new LogConfigurator();
		
		Context context = SailGribApp.getAppContext();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enableLog4J = preferences.getBoolean("log4jdebug", false);
		
		// Logs go to sailgrib/valtaRel.log under the app base path.
		logConfigurator.setFileName(SailGribApp.getAppBasePath()+File.separator+"sailgrib"+File.separator+"valtaRel.log");
		// The preference is read on each call, and nothing takes effect until configure() runs at
		// the end.
		if (enableLog4J) {
			logConfigurator.setRootLevel(Level.ALL);
			logConfigurator.setLevel("org.apache", Level.ALL);
		} else {
			logConfigurator.setRootLevel(Level.ERROR);
			logConfigurator.setLevel("org.apache", Level.ERROR);
		}
		
		logConfigurator.configure();
		
		
	}

}
