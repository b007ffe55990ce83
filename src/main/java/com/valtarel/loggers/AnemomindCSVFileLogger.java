/*
 * Appends navigation and performance records as rows of an eighteen-column CSV file, and writes a
 * header row first when the file does not yet exist. Each Write call opens the file in append mode
 * and formats every number with Locale.US. Paired columns are left empty when both values of the
 * pair are zero, and the stream is closed before the call returns. Records without a non-zero
 * position are dropped.
 */
package com.valtarel.loggers;

import android.util.Log;

import com.valtarel.anemomind.CSVLogRecord;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

/**
 * Implement a file logger using CSV records and a CSV file.
 * 
 */
public class AnemomindCSVFileLogger implements KFileLogger {

	public static final String TAG = "AnemomindCSVFileLogger";
	
	/**
	 * Returned by getName. The nav-data logger returns the same value.
	 */
	protected final String name = "TXT";
	public File file;
	public boolean debugLogging = false;
	
	public AnemomindCSVFileLogger(final File file) {
		this.file = file;
	}
	
	@Override
	public void Write(CSVLogRecord csvRecord) throws IOException {
		
		// A record counts as positioned only when latitude and longitude are both non-zero. A
		// point lying exactly on the equator or the prime meridian is therefore also skipped.
		if ((csvRecord.getLAT()!= 0) && (csvRecord.getLON()!= 0)) {
		
			// The header is written only when this call creates the file. A file that already
			// exists, even an empty one, gets no header.
			if (!file.exists()) {
				file.createNewFile();
				FileOutputStream fOut = new FileOutputStream(file, true);
				BufferedOutputStream bos = new BufferedOutputStream(fOut);
				String csvHeader = "time,LAT,LON,COG,SOG,HDG,STW,AWS,AWA,TWS,TWA,TWD,STW_TGT,STW_EFF,VMG,VMG_TGT,VMG_TGT_ANGLE,VMG_EFF\n";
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
			
			// Locale.US forces a dot as the decimal separator, so a number cannot add a comma and
			// split a column. For example, 59.91 becomes "59.91000000".
			String lat = String.format(Locale.US, "%.8f", csvRecord.getLAT());
			String lon = String.format(Locale.US, "%.8f", csvRecord.getLON());
			// Course and speed over ground are blanked together only when both are zero. COG 0
			// with SOG 0 gives two empty columns, but COG 0 with SOG 1.5 gives "0.0,1.50".
			String cog = ((csvRecord.getCOG() == 0) && (csvRecord.getSOG() == 0)) ? "" : String.format(Locale.US, "%.1f", csvRecord.getCOG());
			String sog = ((csvRecord.getCOG() == 0) && (csvRecord.getSOG() == 0)) ? "" : String.format(Locale.US, "%.2f", csvRecord.getSOG());
			String hdg = ((csvRecord.getHDG() == 0) && (csvRecord.getSTW() == 0)) ? "" : String.format(Locale.US, "%.1f", csvRecord.getHDG());
			String stw = ((csvRecord.getHDG() == 0) && (csvRecord.getSTW() == 0)) ? "" : String.format(Locale.US, "%.2f", csvRecord.getSTW());
			String aws = ((csvRecord.getAWS() == 0) && (csvRecord.getAWA() == 0)) ? "" : String.format(Locale.US, "%.2f", csvRecord.getAWS());
			String awa = ((csvRecord.getAWS() == 0) && (csvRecord.getAWA()== 0)) ? "" : String.format(Locale.US, "%.1f", csvRecord.getAWA());
			String tws = ((csvRecord.getTWS() == 0) && (csvRecord.getTWA() == 0)) ? "" : String.format(Locale.US, "%.2f", csvRecord.getTWS());
			String twa = ((csvRecord.getTWS() == 0) && (csvRecord.getTWA() == 0)) ? "" : String.format(Locale.US, "%.1f", csvRecord.getTWA());
			// True wind direction is blanked only when heading, true wind angle and the direction
			// itself are all zero.
			String twd = ((csvRecord.getHDG() == 0) && (csvRecord.getTWA() == 0) && (csvRecord.getTWD() == 0)) ? "" : String.format(Locale.US, "%.1f", csvRecord.getTWD());
			// The target and efficiency columns follow the heading and speed-through-water check,
			// not their own values. A target of zero is still written as "0.00" whenever heading
			// or STW is non-zero.
			String stw_tgt = ((csvRecord.getHDG() == 0) && (csvRecord.getSTW() == 0)) ? "" : String.format(Locale.US, "%.2f", csvRecord.getSTW_Target());
			String stw_eff = ((csvRecord.getHDG() == 0) && (csvRecord.getSTW() == 0)) ? "" : String.format(Locale.US, "%.3f", csvRecord.getSTW_Efficiency());
			
			// VMG columns stay empty when heading and speed through water are both zero
			String vmg = "";
			String vmg_target = "";
			String vmg_target_angle = "";
			String vmg_target_efficiency = "";
			if (!((csvRecord.getHDG() == 0) && (csvRecord.getSTW() == 0))) {
				vmg = String.format(Locale.US, "%.2f", csvRecord.getVMG());
				vmg_target = String.format(Locale.US, "%.2f", csvRecord.getVMG_Target());
				// This angle uses two decimals, while the other angles in the row use one.
				vmg_target_angle = String.format(Locale.US, "%.2f", csvRecord.getVMG_target_Angle());
				vmg_target_efficiency = String.format(Locale.US, "%.3f", csvRecord.getVMG_Target_Efficiency());
			}
			
			// The column order must match the header. Each row has eighteen fields, and a blanked
			// value leaves nothing between its commas.
			String data = timeStamp+","+lat+","+lon+","+cog+","+sog+","+hdg+","+stw+","+aws+","+awa+","+tws+","+twa+","+twd+","+stw_tgt+","+stw_eff+","+vmg+","+vmg_target+"," + vmg_target_angle + ","+vmg_target_efficiency+"\n";
			// Closing in finally releases the file even if the write fails. The IOException still
			// reaches the caller.
			try {
				bos.write(data.getBytes());
				bos.flush();
			} finally {
				bos.close();
			}
	        if(debugLogging) Log.d(TAG, " Anemomind - logged record: "+data);
	        
		} else {
			if(debugLogging) Log.d(TAG, " Anemomind - log not recorded - no valid position");
		}
	}

	@Override
	public void Annotate(String annotation, CSVLogRecord csvRecord) {
	}
	
	@Override
	public String getName() {
		return name;
	}

}
