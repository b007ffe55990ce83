/*
 * Reads a polar table from the first sheet of a spreadsheet through the jxl library. Each method
 * drops the last four characters of the given name, lowercases the rest and opens that name plus
 * ".xls" under <app base>/sailgrib/polar/, so "A31.XLS" and "a31.pol" both open a31.xls. The sheet
 * holds true wind speeds across row 0 from column 1, boat angles down column 0 from row 1, and
 * boat speeds in the body. Commas become dots before use. On a BiffException or IOException the
 * error is logged and null is returned, while a cell that does not parse as a number throws to the
 * caller; an opened workbook is closed in either case.
 */
package com.valtarel.paid;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;

import org.apache.log4j.Logger;

public class PolarExcel {

	/**
	 * Shared counts from the latest call: nAngle is set by the angle and table readers, nWind by
	 * the table and wind readers, each one less than the sheet's rows or columns because of the
	 * header.
	 */
	public static int nAngle;
	public static int nWind;

	public static Logger log = Logger.getLogger(PolarExcel.class);
	
	public static double[] extractAngleToArray(String fileName)
	{

		String hdCard = SailGribApp.getAppBasePath().getAbsolutePath();
		// A name shorter than four characters makes substring throw.
		fileName = fileName.substring(0, fileName.length()-4).toLowerCase();    
		File polarRep = new File(hdCard + "/sailgrib/polar/"+fileName+".xls");

		int i;
		double[] boatAngle = null;
		Workbook polarSpeedWorkbook = null;

		try {
			polarSpeedWorkbook = Workbook.getWorkbook(polarRep);
			Sheet polarSpeedSheet = polarSpeedWorkbook.getSheet(0);

			nAngle = polarSpeedSheet.getRows()-1;

			boatAngle = new double[nAngle];
			String strPV = null;
			for (i = 0 ; i < nAngle ; i++ )
			{
				// Column 0 from row 1 on; row 0 is the wind header.
				strPV = polarSpeedSheet.getCell(0,i+1).getContents();
				strPV = strPV.replace(",", "."); // ensure to use '.' as a decimal separator and not ','
				boatAngle[i] = Double.parseDouble(strPV);
			}

		} catch (BiffException e) {
			Log.e("com.sailgrib.PolarExcel", "IOException: " + e.getMessage(), e);
			log.error("PolarExcel extractAngleToArray IOException: " + e.getMessage());
		} catch (IOException e) {
			Log.e("com.sailgrib.PolarExcel", "IOException: " + e.getMessage(), e);
			log.error("PolarExcel extractAngleToArray IOException: " + e.getMessage());
		} finally {
			if (polarSpeedWorkbook != null) polarSpeedWorkbook.close();
		}

		return boatAngle;

	}

	public static double[][] extractPolarToArray(String fileName)
	{
		String hdCard = SailGribApp.getAppBasePath().getAbsolutePath();
		fileName = fileName.substring(0, fileName.length()-4).toLowerCase();    
		File polarRep = new File(hdCard + "/sailgrib/polar/"+fileName+".xls");
		int i,c;
		double[][] polarTable = null;
		Workbook polarSpeedWorkbook = null;
		try {
			polarSpeedWorkbook = Workbook.getWorkbook(polarRep);
			Sheet polarSpeedSheet = polarSpeedWorkbook.getSheet(0);

			nWind = polarSpeedSheet.getColumns()-1;
			nAngle = polarSpeedSheet.getRows()-1;

			polarTable = new double[nAngle][nWind]; // rows: angles, columns: wind speeds
			//Polar table
			String strPV = null;
			for (i = 0 ; i < nAngle ; i++ )

				for (c = 0;c < nWind; c++)
				{
					strPV =null;
					// Cell (c+1, i+1) skips the header row and angle column, so polarTable[i][c]
					// is the speed at the i-th angle and the c-th wind speed.
					strPV = polarSpeedSheet.getCell(c+1,i+1).getContents();
					strPV = strPV.replace(",", "."); // ensure to use '.' as a decimal separator and not ','
					polarTable[i][c] = Double.parseDouble(strPV);
				}

		} catch (BiffException e) {
			Log.e("com.sailgrib.PolarExcel", "BiffException: " + e.getMessage(), e);
			log.error("PolarExcel extractPolarToArray BiffException: " + e.getMessage());
		} catch (IOException e) {
			Log.e("com.sailgrib.PolarExcel", "IOException: " + e.getMessage(), e);
			log.error("PolarExcel extractPolarToArray IOException: " + e.getMessage());
		} finally {
			if (polarSpeedWorkbook != null) polarSpeedWorkbook.close();
		}

		return polarTable;

	}

	public static double[] extractWindToArray(String fileName)
	{
		String hdCard = SailGribApp.getAppBasePath().getAbsolutePath();
		fileName = fileName.substring(0, fileName.length()-4).toLowerCase();    
		File polarRep = new File(hdCard + "/sailgrib/polar/"+fileName+".xls");
		int i;
		double[] trueWindSpeed = null;
		Workbook polarSpeedWorkbook = null;
		try {
			polarSpeedWorkbook = Workbook.getWorkbook(polarRep);
			Sheet polarSpeedSheet = polarSpeedWorkbook.getSheet(0);
			//[0,0] is empty
			nWind = polarSpeedSheet.getColumns()-1;

			trueWindSpeed = new double[nWind];

			//TWS
			String strTws =null;
			for (i = 0 ; i < nWind ; i++ )
			{
				strTws =null;
				// jxl's getCell takes the column first, so this walks row 0 from column 1.
				strTws = polarSpeedSheet.getCell(i+1,0).getContents();
				strTws = strTws.replace(",", "."); // ensure to use '.' as a decimal separator and not ','
				trueWindSpeed[i] = Double.parseDouble(strTws);
			}

		} catch (BiffException e) {
			Log.e("com.sailgrib.PolarExcel", "BiffException: " + e.getMessage(), e);
			log.error("PolarExcel extractWindToArray BiffException: " + e.getMessage());
		} catch (IOException e) {
			Log.e("com.sailgrib.PolarExcel", "IOException: " + e.getMessage(), e);
			log.error("PolarExcel extractWindToArray IOException: " + e.getMessage());
		} finally {
			if (polarSpeedWorkbook != null) polarSpeedWorkbook.close();
		}

		return trueWindSpeed;

	}

	/**
	 * Same header as extractWindToArray, kept as text for the polar screen's spinners; nothing is
	 * parsed here, so a bad cell only fails where the text is later parsed.
	 */
	public static String[] extractWindToStringArray(String fileName)
	{
		String hdCard = SailGribApp.getAppBasePath().getAbsolutePath();
		fileName = fileName.substring(0, fileName.length()-4).toLowerCase();    
		File polarRep = new File(hdCard + "/sailgrib/polar/"+fileName+".xls");
		int i;
		String[] trueWindSpeed = null;
		Workbook polarSpeedWorkbook = null;
		try {
			polarSpeedWorkbook = Workbook.getWorkbook(polarRep);
			Sheet polarSpeedSheet = polarSpeedWorkbook.getSheet(0);
			//[0,0] is empty
			nWind = polarSpeedSheet.getColumns()-1;

			trueWindSpeed = new String[nWind];

			//TWS
			String strTws =null;
			for (i = 0 ; i < nWind ; i++ )
			{
				strTws =null;
				strTws = polarSpeedSheet.getCell(i+1,0).getContents();
				strTws = strTws.replace(",", "."); // ensure to use '.' as a decimal separator and not ','
				trueWindSpeed[i] = strTws;
			}

		} catch (BiffException e) {
			Log.e("com.sailgrib.PolarExcel", "BiffException: " + e.getMessage(), e);
			log.error("PolarExcel extractWindToStringArray BiffException: " + e.getMessage());
		} catch (IOException e) {
			Log.e("com.sailgrib.PolarExcel", "IOException: " + e.getMessage(), e);
			log.error("PolarExcel extractWindToStringArray IOException: " + e.getMessage());
		} finally {
			if (polarSpeedWorkbook != null) polarSpeedWorkbook.close();
		}

		return trueWindSpeed;

	}

}
