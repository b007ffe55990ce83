/*
 * Appends navigation records as rows of a fourteen-column CSV file, and writes a header when the
 * file is first created. Each Write call opens the file in append mode, formats numbers with
 * Locale.US so that decimals use a dot, and blanks paired columns when both values are zero. The
 * stream is closed in finally. Records whose latitude or longitude is zero are dropped.
 */
package com.valtarel.loggers;

import android.util.Log;

import com.valtarel.ftp.FtpCSVLogRecord;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

/**
 * Implement a file logger using CSV records and a CSV nav file.
 * 
 */
public class FtpNavDataCSVFileLogger implements LFileLogger {

	public static final String TAG = "FtpNavDataCSVFileLogger";
	
	protected final String name = "TXT";
	public File file;
	public boolean debugLogging = false;
	
	public FtpNavDataCSVFileLogger(final File file) {
		this.file = file;
	}
	
	@Override
	public void Write(FtpCSVLogRecord csvRecord) throws IOException {
		
		// Both coordinates must be non-zero, so a fix exactly on the equator or the prime meridian
		// is also skipped.
		if ((csvRecord.getLAT()!= 0) && (csvRecord.getLON()!= 0)) {
		
			if (!file.exists()) {
				file.createNewFile();
				FileOutputStream fOut = new FileOutputStream(file, true);
				BufferedOutputStream bos = new BufferedOutputStream(fOut);
				// The header starts with "#", so a reader that treats # lines as comments skips
				// it. A file that already exists gets no header.
				String csvHeader = "#time,LAT,LON,COG,SOG,HDG,STW,AWS,AWA,TWS,TWA,TWD,STW_TGT,STW_EFF\n";
				try {
					bos.write(csvHeader.getBytes());
					bos.flush();
				} finally {
					bos.close();
				}
			}
	
	        FileOutputStream fOut = new FileOutputStream(file, true);
			BufferedOutputStream bos = new BufferedOutputStream(fOut);
			
			String timeStamp=Utilities.GetIsoDateTime(new Date(csvRecord.getTimeMilli()));
			
			String lat = String.format(Locale.US, "%.8f", csvRecord.getLAT());
			String lon = String.format(Locale.US, "%.8f", csvRecord.getLON());
			// Course and speed over ground are blanked only when both are zero. COG 0 with SOG 2
			// writes "0.0,2.00".
			String cog = ((csvRecord.getCOG() == 0) && (csvRecord.getSOG() == 0)) ? "" : String.format(Locale.US, "%.1f", csvRecord.getCOG());
			String sog = ((csvRecord.getCOG() == 0) && (csvRecord.getSOG() == 0)) ? "" : String.format(Locale.US, "%.2f", csvRecord.getSOG());
			String hdg = ((csvRecord.getHDG() == 0) && (csvRecord.getSTW() == 0)) ? "" : String.format(Locale.US, "%.1f", csvRecord.getHDG());
			String stw = ((csvRecord.getHDG() == 0) && (csvRecord.getSTW() == 0)) ? "" : String.format(Locale.US, "%.2f", csvRecord.getSTW());
			String aws = ((csvRecord.getAWS() == 0) && (csvRecord.getAWA() == 0)) ? "" : String.format(Locale.US, "%.2f", csvRecord.getAWS());
			String awa = ((csvRecord.getAWS() == 0) && (csvRecord.getAWA()== 0)) ? "" : String.format(Locale.US, "%.1f", csvRecord.getAWA());
			String tws = ((csvRecord.getTWS() == 0) && (csvRecord.getTWA() == 0)) ? "" : String.format(Locale.US, "%.2f", csvRecord.getTWS());
			String twa = ((csvRecord.getTWS() == 0) && (csvRecord.getTWA() == 0)) ? "" : String.format(Locale.US, "%.1f", csvRecord.getTWA());
			// Wind direction is left empty only when heading, true wind angle and the direction
			// are all zero.
			String twd = ((csvRecord.getHDG() == 0) && (csvRecord.getTWA() == 0) && (csvRecord.getTWD() == 0)) ? "" : String.format(Locale.US, "%.1f", csvRecord.getTWD());
			// The target and efficiency columns are gated on heading and speed through water, not
			// on their own values.
			String stw_tgt = ((csvRecord.getHDG() == 0) && (csvRecord.getSTW() == 0)) ? "" : String.format(Locale.US, "%.2f", csvRecord.getSTW_Target());
			String stw_eff = ((csvRecord.getHDG() == 0) && (csvRecord.getSTW() == 0)) ? "" : String.format(Locale.US, "%.3f", csvRecord.getSTW_Efficiency());
			
			
			// The field order must match the fourteen header columns, with empty strings kept
			// between commas.
			String data = timeStamp+","+lat+","+lon+","+cog+","+sog+","+hdg+","+stw+","+aws+","+awa+","+tws+","+twa+","+twd+","+stw_tgt+","+stw_eff+"\n";
			// Closing in finally releases the file even when the write throws, and the IOException
			// still propagates.
			try {
				bos.write(data.getBytes());
				bos.flush();
			} finally {
				bos.close();
			}
	        if(debugLogging) Log.d(TAG, " Nav data - logged record: "+data);
	        
		} else {
			if(debugLogging) Log.d(TAG, " Nav data - log not recorded - no valid position");
		}
	}

	@Override
	public void Annotate(String annotation, FtpCSVLogRecord csvRecord) {
	}
	
	@Override
	public String getName() {
		return name;
	}

}
