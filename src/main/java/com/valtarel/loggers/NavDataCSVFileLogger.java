/*
 * Appends navigation records as CSV rows to a file, writing an 18-column header first when the
 * file does not yet exist. A record is written only when both latitude and longitude are non-zero.
 * Each numeric column uses a US locale and a fixed number of decimals. A column is left empty when
 * the values it depends on are all zero, so every row keeps the same 18 fields. Annotations are
 * ignored.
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

public  class NavDataCSVFileLogger implements NavDataFileLogger
{


    public static final String logTag = NavDataCSVFileLogger.class.getSimpleName();

	protected final String name = "TXT";
	public File file;

	/**
	 * When true, each written row and each skipped record is echoed to the Android log.
	 */
	public boolean debug = false;
    
    
	public NavDataCSVFileLogger(File file)
    {
		this.file = file;
	  
    }
	
	@Override
	public String getName() {
		return name;
	}

	@Override
	public void Write(CSVLogRecord record) throws IOException
	{
	   
	    // log only valid position
	    
	    if (record.getLAT()!=0 && record.getLON()!=0)
	    {
	       
	        
	       //Create header if file does not exist
    	   if (!file.exists())
            {
                // The header is written only when this call creates the file; an existing file,
                // even an empty one, gets no header.
                file.createNewFile();
                
                FileOutputStream fileStream = new FileOutputStream( file, true);
                BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
              
                
                // Column order here must match the field order in formattedRecord below.
                String header = "time,LAT,LON,COG,SOG,HDG,STW,AWS,AWA,TWS,TWA,TWD,STW_TGT,STW_EFF,VMG,VMG_TGT,VMG_TGT_ANGLE,VMG_EFF\n";
                
                try {
                    bufferedStream.write(header.getBytes());

                    bufferedStream.flush();
                } finally {
                    bufferedStream.close();
                }
            }

    	   
    	   // A second stream is opened for the row, appending after the header just written or
    	   // after earlier rows.
    	   FileOutputStream fileStream = new FileOutputStream( file, true);
            BufferedOutputStream bufferedStream = new BufferedOutputStream(fileStream);
            try {
            
           
            String formattedRecord = "";
            
            // The record's time in milliseconds becomes an ISO date-time string through Utilities.
            String time  = Utilities.GetIsoDateTime(new Date(record.getTimeMilli())) ;
            // Locale.US forces a dot as the decimal separator, so no comma inside a number can
            // split a field; latitude and longitude keep 8 decimals.
            String LAT  = String.format(Locale.US,"%.8f", record.getLAT());
            
            String LON  = String.format(Locale.US,"%.8f", record.getLON());
            String COG = "";
            // COG and SOG are tested as a pair: both exactly 0 leaves both columns empty, and
            // otherwise both print, e.g. COG 123.456 with SOG 0 gives 123.5 and 0.00.
            if (record.getCOG()!=0 || record.getSOG()!=0)
                COG = String.format(Locale.US,"%.1f", record.getCOG());
            
            String SOG = "";
            if (record.getCOG()!=0 || record.getSOG()!=0)
                SOG = String.format(Locale.US,"%.2f", record.getSOG());
            
            String HDG = "";
            // HDG and STW form the next pair under the same rule.
            if (record.getHDG()!=0 || record.getSTW() !=0)
                HDG = String.format(Locale.US,"%.1f", record.getHDG());
            
            String STW = "";
            if (record.getHDG()!=0 || record.getSTW() !=0)
                STW = String.format(Locale.US,"%.2f", record.getSTW());
            
            String AWS = "";
            // AWS and AWA, then TWS and TWA, form pairs the same way; speeds get two decimals and
            // angles one.
            if (record.getAWS()!=0 || record.getAWA() !=0)
                AWS = String.format(Locale.US,"%.2f", record.getAWS());
            
            String AWA = "";
            if (record.getAWS()!=0 || record.getAWA() !=0)
                AWA = String.format(Locale.US,"%.1f", record.getAWA());
            
            String TWS = "";
            if (record.getTWS()!=0 || record.getTWA() !=0)
                TWS = String.format(Locale.US,"%.2f", record.getTWS());
            
            String TWA = "";
            if (record.getTWS()!=0 || record.getTWA()!=0)
                TWA = String.format(Locale.US,"%.1f", record.getTWA());
            
            String TWD = "";
            // TWD prints if any of HDG, TWA or TWD is non-zero.
            if (record.getHDG()!=0 || record.getTWA() !=0 || record.getTWD()!=0)
                TWD = String.format(Locale.US,"%.1f", record.getTWD());
            
            String STW_TGT = "";
            // Targets, efficiencies and VMG values are gated on HDG or STW rather than on their
            // own values, so a zero target still prints as 0.00 or 0.000 once heading or boat
            // speed is present.
            if (record.getHDG()!=0 || record.getSTW() !=0)
                STW_TGT = String.format(Locale.US,"%.2f", record.getSTW_Target());
            
            String STW_EFFICIENCY = "";
            if (record.getHDG()!=0 || record.getSTW() !=0)
                STW_EFFICIENCY = String.format(Locale.US,"%.3f", record.getSTW_Efficiency());
            
            String VMG = "";
            if (record.getHDG()!=0 || record.getSTW() !=0)
                VMG = String.format(Locale.US,"%.2f", record.getVMG());
            
            String VMG_TGT = "";
            if (record.getHDG()!=0 || record.getSTW() !=0)
                VMG_TGT = String.format(Locale.US,"%.2f", record.getVMG_Target());
            
            String VMG_TGT_ANGLE = "";
            if (record.getHDG()!=0 || record.getSTW() !=0)
                VMG_TGT_ANGLE = String.format(Locale.US,"%.2f", record.getVMG_target_Angle());
            
            String VMG_EFFICIENCY = "";
            if (record.getHDG()!=0 || record.getSTW() !=0)
                VMG_EFFICIENCY = String.format(Locale.US,"%.3f", record.getVMG_Target_Efficiency());
            
            
            
            // Empty columns become adjacent commas, so a record with only time and position is
            // written as time, LAT and LON followed by fifteen commas.
            formattedRecord = time + "," + 
                    LAT + "," + 
                    LON + "," + 
                    COG + "," + 
                    SOG + "," + 
                    HDG + "," + 
                    STW + "," + 
                    AWS + "," + 
                    AWA + "," + 
                    TWS + "," +
                    TWA + "," + 
                    TWD + "," + 
                    STW_TGT + "," + 
                    STW_EFFICIENCY + "," + 
                    VMG + "," + 
                    VMG_TGT + "," + 
                    VMG_TGT_ANGLE + "," + 
                    VMG_EFFICIENCY + "\n";
            
            bufferedStream.write(formattedRecord.getBytes());
           
            // Flush the output and tidy up
            bufferedStream.flush();

            if (debug)
                Log.d(logTag, " Nav data - logged record: " + formattedRecord);
            } finally {
                // Closing the buffered stream also closes the file stream opened for this row.
                bufferedStream.close();
            }
	    } else
	    {
	     // Records with a zero coordinate are dropped without any output unless debug is on.
	     if (debug)
                Log.d(logTag, " Nav data - log not recorded - no valid position");
	    }
	}
	
	
	@Override
	public void Annotate(String message, CSVLogRecord record) {
		// Currently annotations are not supported
	}

}
