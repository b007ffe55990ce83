package com.valtarel.race_tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.GeoMath;
import com.valtarel.paid.SailGribApp;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.IllegalFieldValueException;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.osmdroid.tileprovider.util.StreamUtils;

/**
 * Access layer for the race tracking database. Its three tables, race, boat and position, are
 * linked by race_id and boat_id_in_race. The class imports race and position files and reads boats
 * together with their positions.
 */
public class DB_race_tracking
{
	public static final String TAG = DB_race_tracking.class.getSimpleName();
	public boolean debugLogging = false;
	public Context context;

	/**
	 * Shared by all instances through OpenHelper's single instance.
	 */
	public static SQLiteDatabase DATABASE;
	public SQLiteStatement RACE_INSERT_STATEMENT;
	public SQLiteStatement BOAT_INSERT_STATEMENT;
	public SQLiteStatement POSITION_INSERT_STATEMENT;
	public static OpenHelper OPENHELPER;

	// defining the date formatter
	public static final DateTimeFormatter slashDateTimeWithSecondsFormat = DateTimeFormat.forPattern("MM/dd/yy HH:mm:ss").withZoneUTC();
	/**
	 * All formats parse in UTC with a two-digit year. The minute-only forms are 14 characters long
	 * (8 for the date, a space, 5 for the time). The imports use that length to choose between
	 * them and the :ss forms, which are 17 long.
	 */
	public static final DateTimeFormatter slashDateTimeFormat = DateTimeFormat.forPattern("MM/dd/yy HH:mm").withZoneUTC();
	public static final DateTimeFormatter dayFirstDateTimeWithSecondsFormat = DateTimeFormat.forPattern("dd/MM/yy HH:mm:ss").withZoneUTC();
	public static final DateTimeFormatter dayFirstDateTimeFormat = DateTimeFormat.forPattern("dd/MM/yy HH:mm").withZoneUTC();
	/**
	 * Ten digits, two each for year, month, day, hour and minute, with no seconds. Used only for
	 * the comma separated position files.
	 */
	public static final DateTimeFormatter compactDateTimeFormat = DateTimeFormat.forPattern("yyMMddHHmm").withZoneUTC();

	public DB_race_tracking()
	{
		// context is never set before this point, so the application context is always used.
		if (context == null)
		{
			this.context = SailGribApp.getAppContext();
		}

		// The helper and the database handle are static and shared. Each new instance only
		// compiles its own three insert statements against that shared handle.
		OPENHELPER = OpenHelper.getInstance(context);
		DATABASE = OPENHELPER.getWritableDatabase();

		// Compile all the insert statements
		RACE_INSERT_STATEMENT = DATABASE
				.compileStatement("insert into race (id, name, position_file_type, position_header,modified,created, start_time,race_course_file_name,start_point,ranking_point,reference_boat_id_in_race) values (?,?,?,?,?,?,?,?,?,?,?);");
		RACE_INSERT_STATEMENT.clearBindings();

		BOAT_INSERT_STATEMENT = DATABASE
				.compileStatement("insert into boat (id, race_id, name, boat_class, hull_count,length, width,display_color,polar,boat_id_in_race,free_text_1,rating,display,skipper,free_text_2,free_text_3,arrived, arrival_time, retired,ranking_gross, ranking_net, ranking_gross_class, ranking_net_class, modified,created) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
		BOAT_INSERT_STATEMENT.clearBindings();

		POSITION_INSERT_STATEMENT = DATABASE
				.compileStatement("insert into position (id, race_id,boat_id_in_race,latitude, longitude, position_time, created) values (?,?,?,?,?,?,?);");
		POSITION_INSERT_STATEMENT.clearBindings();
	}

	/**
	 * Used to parse a delimited line of the race file and of the position file
	 *
	 * @param inputLine
	 *            as String to parse
	 * @param separator
	 *            to use for the line
	 * @return List<String> with the line elements
	 */
	public static  List<String> parseLine(String inputLine, char separator)
	{
		// Uses the double quote as the quote character.
		return parseLine(inputLine, separator, '"');
	}

	/**
	 * This method parses the delimited lines
	 *
	 * @param inputLine
	 *            as String to parse
	 * @param separator
	 *            to use for the line
	 * @param quote
	 *            character to use to remove the quotations marks round the string
	 * @return List<String> with the line elements
	 */
	public static  List<String> parseLine(String inputLine, char separator, char quote)
	{
		// Always returns a new list. Null or empty input gives an empty list, which the import
		// loops use to skip blank lines.
		List<String> returnTokensList = new ArrayList<String>();

		if (inputLine == null)
		{
			return returnTokensList;
		}
		if (inputLine.isEmpty())
		{
			return returnTokensList;
		}

		// A space can't serve as the quote character, so it falls back to the double quote.
		if (quote == ' ')
		{
			quote = '"';
		}
		if (separator == ' ')
		{
			separator = ' ';
		}

		StringBuffer buffer = new StringBuffer();

		boolean inquotes = false;
		boolean startcollectchar = false;
		boolean singlequoteinquotes = false;

		char[] chars = inputLine.toCharArray();
		for (char c : chars)
		{
			if (inquotes)
			{
				startcollectchar = true;
				// Inside quotes the separator is kept as text. For example, "x;y";z splits into
				// x;y and z.
				if (c == quote)
				{
					inquotes = false;
					singlequoteinquotes = false;
				}
				else
				{
					if (c == '"')
					{
						if (!singlequoteinquotes)
						{
							buffer.append(c);
							singlequoteinquotes = true;
							startcollectchar = true;
						}
						else
						{
							startcollectchar = true;
						}
					}
					else
					{
						buffer.append(c);
						startcollectchar = true;
					}
				}
			}
			else
			{
				if (c == quote)
				{
					inquotes = true;
					// allow "" in empty quote enclosed
					if (chars[0] != '"' && quote == '"')
					{
						buffer.append('"');
					}
					// double quotes in column will hit this!
					if (startcollectchar)
					{
						buffer.append('"');
					}
				}
				else
				{
					if (c == separator)
					{
						returnTokensList.add(buffer.toString());
						buffer = new StringBuffer();
						startcollectchar = false;
					}
					else
					{
						// Carriage returns are dropped only outside quotes.
						if (c == '\r')
						{
							// ignore CR characters
							continue;
						}
						// A line feed outside quotes ends parsing and the rest of the text is
						// discarded. readLine already strips line ends, so this never triggers for
						// the import loops.
						if (c == '\n')
						{
							// the end, break!
							break;
						}
						else
						{
							buffer.append(c);
						}
					}
				}
			}
		}
		// The last field is always added, even when empty. For example, a;b; gives a, b and an
		// empty string, and a line with no separator gives one token.
		returnTokensList.add(buffer.toString());
		return returnTokensList;
	}

	/**
	 * Method to import the positions of a race
	 *
	 * @param raceId
	 *            id of the race in the race table in the racetracking database
	 * @param filename
	 *            with its path of the file to insert
	 * @return true is the insert was successful
	 */
	public boolean importPositions(int raceId, String filename)
	{
		// cancelled once the positions have been inserted
		Toast toast = new Toast(SailGribApp.getAppContext());
		// Preference to get the date format
		int selected_position_date_format = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext()).getInt(
				"race_tracking_selected_position_date_format", 1);

		// The first try only checks the header line. On success buff is left open, and the delete
		// pass below reads on from it.
		FileInputStream fin = null;
		BufferedReader buff = null;
		int cntInsert = 0;
		int position_file_type_found = 0;

		// first read the position file type
		try
		{
			fin = new FileInputStream(filename);
			buff = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
			Log.v(TAG, "Preparing the position table"); //$NON-NLS-1$

			String mLine = buff.readLine();
			Log.d(TAG, "Position file type: " + mLine);
			// The first line must contain POS, or the whole file is rejected. An empty file gives
			// a null line here; the resulting NullPointerException lands in the generic catch and
			// also returns false.
			if (!mLine.contains("POS"))
			{
				Toast.makeText(context, context.getString(R.string.track_race_message_invalid_position_file).replace("$1", filename), Toast.LENGTH_SHORT)
						.show();
				position_file_type_found = 0;
				Log.d(TAG, "Position file type first line incorrect: " + mLine);
			}
			else
			{
				position_file_type_found = 1;
			}

		}
		catch (FileNotFoundException fnfe)
		{
			position_file_type_found = 0;
			Log.e(TAG, "FileNotFoundException: " + fnfe.getMessage(), fnfe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_not_found).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		catch (IOException ioe)
		{
			position_file_type_found = 0;
			Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			position_file_type_found = 0;
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		if (position_file_type_found == 0)
		{
			if (fin != null)
			{
				StreamUtils.closeStream(fin);
			}
			return false;
		}

		// delete the old positions found in the file, reading on after the header line
		try
		{
			String mLine;
			int boat_id_in_race;

			mBeginTransaction();

			// Reads on from the same reader, so the header line checked above is never parsed as a
			// position.
			while ((mLine = buff.readLine()) != null)
			{
				List<String> tokenizedLine = parseLine(mLine, ';');
				if (tokenizedLine.size() > 0)
				{
					// Columns: 1 is the boat id in race, 2 latitude, 3 longitude, 4 time; column 0
					// is not used. A line with fewer than five tokens throws
					// IndexOutOfBoundsException and fails the import.
					boat_id_in_race = Integer.parseInt(tokenizedLine.get(1));

					// find the corresponding date
					long curPositionTime;
					// if the select date format is 0 -> dd/MM/yy
					if (selected_position_date_format == 0)
					{
						// 14 characters: no seconds
						if (tokenizedLine.get(4).length() == 14)
						{
							curPositionTime = dayFirstDateTimeFormat.parseMillis(tokenizedLine.get(4));
						}
						else
						{
							curPositionTime = dayFirstDateTimeWithSecondsFormat.parseMillis(tokenizedLine.get(4));
						}
					}
					else
					{
						// 14 characters: no seconds
						if (tokenizedLine.get(4).length() == 14)
						{
							// Any preference value other than 0 means month first. A 14-character
							// value is parsed without seconds; every other length is parsed with
							// seconds, and a value that fits neither throws, failing the import.
							curPositionTime = slashDateTimeFormat.parseMillis(tokenizedLine.get(4));
						}
						else
						{
							curPositionTime = slashDateTimeWithSecondsFormat.parseMillis(tokenizedLine.get(4));
						}
					}

					// The position table has no unique key. This delete on race, boat and time is
					// what makes re-importing an overlapping file replace rows instead of
					// duplicating them. All three values are numbers, so building the SQL by
					// concatenation keeps it numeric.
					String deleteSQL = "DELETE from position WHERE race_id = " + raceId + " AND boat_id_in_race = " + boat_id_in_race
							+ " AND position_time =" + curPositionTime + ";";
					DATABASE.execSQL(deleteSQL);
				}
			}

		} // end try to read the file
		catch (NumberFormatException | IndexOutOfBoundsException e)
		{
			position_file_type_found = 0;
			Toast.makeText(context, context.getString(R.string.track_race_message_invalid_position_file).replace("$1", filename),
					Toast.LENGTH_SHORT).show();
			Log.e(TAG, " " + e.getMessage(), e);
		}
		catch (FileNotFoundException fnfe)
		{
			position_file_type_found = 0;
			Log.e(TAG, "FileNotFoundException: " + fnfe.getMessage(), fnfe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_not_found).replace("$1", filename), Toast.LENGTH_SHORT).show();

		}
		catch (IOException ioe)
		{
			position_file_type_found = 0;
			Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		catch (IllegalFieldValueException e)
		{
			position_file_type_found = 0;
			Log.e(TAG, "IllegalFieldValueException: " + e.getMessage(), e);
			Toast.makeText(context, context.getString(R.string.track_race_message_cant_parse_date).replace("$1", e.getMessage()),
					Toast.LENGTH_LONG).show();
		}
		catch (Exception e)
		{
			position_file_type_found = 0;
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		finally
		{
			// Runs even after an exception, so the deletes for lines before a bad one stay
			// committed. The check below then skips the insert pass, and those positions remain
			// removed.
			mCommitTransaction();
			if (buff != null)
			{
				try
				{
					buff.close();
				}
				catch (IOException ioe)
				{
					Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
				}
			}
			if (fin != null)
			{
				StreamUtils.closeStream(fin);
			}
		}
		if (position_file_type_found == 0)
		{
			return false;
		}

		// and then insert the new data
		try
		{
			// The delete pass read the first reader to the end and closed it. The file is opened
			// again here, and its header line is read and skipped.
			fin = new FileInputStream(filename);
			buff = new BufferedReader(new InputStreamReader(fin, "UTF-8"));

			String mLine = buff.readLine();
			Log.d(TAG, "Position file type: " + mLine);

			mBeginTransaction();
			Log.v(TAG, "Inserting into the position table"); //$NON-NLS-1$

			while ((mLine = buff.readLine()) != null)
			{
				List<String> tokenizedLine = parseLine(mLine, ';');

				if (tokenizedLine.size() > 0)
				{
					// Incremented before the columns are parsed, so it counts the line being
					// processed. If that line fails, the method returns false and the count is not
					// reported.
					cntInsert++;

					// NULL for the AUTOINCREMENT id so SQLite assigns it.
					POSITION_INSERT_STATEMENT.bindNull(1);
					POSITION_INSERT_STATEMENT.bindLong(2, raceId);
					POSITION_INSERT_STATEMENT.bindLong(3, Integer.parseInt(tokenizedLine.get(1)));

					// degrees.minutes followed by the hemisphere letter
					int latitudeDeg, latitudeMin;
					// Example for 47.23456N: the letter is cut off and passed separately. Degrees
					// = 47, minutes = (int)(0.23456 × 100) = 23, and the third value is (23.456 −
					// 23) × 1000 = 456. Every step truncates rather than rounds, so floating-point
					// error can drop the last unit.
					double latitude = Double.parseDouble(tokenizedLine.get(2).substring(0, tokenizedLine.get(2).length() - 1));
					latitudeDeg = (int) latitude;
					latitudeMin = (int) ((latitude - latitudeDeg) * 100);
					int latSec = (int) (((latitude - latitudeDeg) * 100 - latitudeMin) * 1000);

					double mLatitude = GeoMath.convertLatitudeDegMinToDecimal(latitudeDeg, latitudeMin, latSec,
							tokenizedLine.get(2).substring(tokenizedLine.get(2).length() - 1));
					POSITION_INSERT_STATEMENT.bindDouble(4, mLatitude);

					int longitudeDeg, longitudeMin;
					// Same split as latitude: the last character is the hemisphere letter. An
					// empty column throws StringIndexOutOfBoundsException and fails the import.
					double longitude = Double.parseDouble(tokenizedLine.get(3).substring(0, tokenizedLine.get(3).length() - 1));
					longitudeDeg = (int) longitude;
					longitudeMin = (int) ((longitude - longitudeDeg) * 100);
					int lonSec = (int) (((longitude - longitudeDeg) * 100 - longitudeMin) * 1000);
					double mLongitude = GeoMath.convertLongitudeDegMinToDecimal(longitudeDeg, longitudeMin, lonSec,
							tokenizedLine.get(3).substring(tokenizedLine.get(3).length() - 1));
					POSITION_INSERT_STATEMENT.bindDouble(5, mLongitude);

					long curPositionTime;
					// if the select date format is 0 -> dd/MM/yy
					if (selected_position_date_format == 0)
					{
						// 14 characters: no seconds
						if (tokenizedLine.get(4).length() == 14)
						{
							curPositionTime = dayFirstDateTimeFormat.parseMillis(tokenizedLine.get(4));
						}
						else
						{
							curPositionTime = dayFirstDateTimeWithSecondsFormat.parseMillis(tokenizedLine.get(4));
						}
					}
					else
					{
						// 14 characters: no seconds
						if (tokenizedLine.get(4).length() == 14)
						{
							curPositionTime = slashDateTimeFormat.parseMillis(tokenizedLine.get(4));
						}
						else
						{
							curPositionTime = slashDateTimeWithSecondsFormat.parseMillis(tokenizedLine.get(4));
						}
					}

					POSITION_INSERT_STATEMENT.bindLong(6, curPositionTime);

					// created is the import time, not the position time.
					POSITION_INSERT_STATEMENT.bindLong(7, System.currentTimeMillis());

					// tokenizedLine has all the values of said position
					POSITION_INSERT_STATEMENT.executeInsert();
					POSITION_INSERT_STATEMENT.clearBindings();
				}
			}

			Log.v(TAG, "Boat positions found in the position file: " + cntInsert);

		} // end try to read the file
		catch (NumberFormatException | IndexOutOfBoundsException e)
		{
			position_file_type_found = 0;
			Toast.makeText(context, context.getString(R.string.track_race_message_invalid_position_file).replace("$1", filename),
					Toast.LENGTH_SHORT).show();
			Log.e(TAG, " " + e.getMessage(), e);
		}
		catch (FileNotFoundException fnfe)
		{
			position_file_type_found = 0;
			Log.e(TAG, "FileNotFoundException: " + fnfe.getMessage(), fnfe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_not_found).replace("$1", filename), Toast.LENGTH_SHORT).show();

		}
		catch (IOException ioe)
		{
			position_file_type_found = 0;
			Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			position_file_type_found = 0;
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		finally
		{
			mCommitTransaction();
			if (buff != null)
			{
				try
				{
					buff.close();
				}
				catch (IOException ioe)
				{
					Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
				}
			}
			if (fin != null)
			{
				StreamUtils.closeStream(fin);
			}
		}

		if (position_file_type_found == 1)
		{
			Log.v(TAG, cntInsert + " boats found in the position file ");
			Context appContext = SailGribApp.getAppContext();
			toast.cancel();
			Toast.makeText(appContext,
					appContext.getString(R.string.track_race_message_position_file_inserted).replace("$1", String.valueOf(cntInsert)),
					Toast.LENGTH_SHORT).show();
		}

		// True only when the header check, the delete pass and the insert pass all finished
		// without an exception.
		return position_file_type_found == 1;
	}

	/**
	 * Method to import the positions of a race
	 *
	 * @param raceId
	 *            id of the race in the race table in the racetracking database
	 * @param filename
	 *            with its path of the comma separated file to insert
	 * @return true is the insert was successful
	 */
	public boolean importCsvPositions(int raceId, String filename)
	{
		boolean position_file_type_found;

		// cancelled once the positions have been inserted
		Context appContext = SailGribApp.getAppContext();
		Toast toast = new Toast(appContext);

		FileInputStream fin = null;
		BufferedReader buff = null;
		int cntInsert = 0;

		// first open the position file
		try
		{
			// Unlike importPositions there is no header line. The file is only opened here, and
			// every line, including the first, is treated as a position.
			fin = new FileInputStream(filename);
			buff = new BufferedReader(new InputStreamReader(fin, "UTF-8"));
			Log.v(TAG, "Preparing the position table"); //$NON-NLS-1$
			position_file_type_found = true;

		}
		catch (FileNotFoundException fnfe)
		{
			position_file_type_found = false;
			Log.e(TAG, "FileNotFoundException: " + fnfe.getMessage(), fnfe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_not_found).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		catch (IOException ioe)
		{
			position_file_type_found = false;
			Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			position_file_type_found = false;
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		if (!position_file_type_found)
		{
			return false;
		}

		// start the deleting of old positions if any
		try
		{
			String mLine;
			int boat_id_in_race;

			mBeginTransaction();

			while ((mLine = buff.readLine()) != null)
			{
				List<String> tokenizedLine = parseLine(mLine, ',');

				if (tokenizedLine.size() > 0)
				{
					// Columns: 0 is the boat id in race, 1 latitude and 2 longitude in decimal
					// degrees, 3 time as yyMMddHHmm in UTC.
					boat_id_in_race = Integer.parseInt(tokenizedLine.get(0));

					long curPositionTime = compactDateTimeFormat.parseMillis(tokenizedLine.get(3));
					String deleteSQL = "DELETE from position WHERE race_id = " + raceId + " AND boat_id_in_race = " + boat_id_in_race
							+ " AND position_time =" + curPositionTime + ";";
					DATABASE.execSQL(deleteSQL);
				}
			}

		} // end try to read the file
		catch (NumberFormatException | IndexOutOfBoundsException e)
		{
			position_file_type_found = false;
			Toast.makeText(context, context.getString(R.string.track_race_message_invalid_position_file).replace("$1", filename),
					Toast.LENGTH_SHORT).show();
			Log.e(TAG, " " + e.getMessage(), e);
		}
		catch (FileNotFoundException fnfe)
		{
			position_file_type_found = false;
			Log.e(TAG, "FileNotFoundException: " + fnfe.getMessage(), fnfe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_not_found).replace("$1", filename), Toast.LENGTH_SHORT).show();

		}
		catch (IOException ioe)
		{
			position_file_type_found = false;
			Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			position_file_type_found = false;
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		finally
		{
			// As in importPositions, deletes before a failing line stay committed and the insert
			// pass below is skipped.
			mCommitTransaction();
			if (buff != null)
			{
				try
				{
					buff.close();
				}
				catch (IOException ioe)
				{
					Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
				}
			}
			if (fin != null)
			{
				StreamUtils.closeStream(fin);
			}
		}
		if (!position_file_type_found)
		{
			return false;
		}

		// and then insert the new data
		try
		{
			// Reopened because the delete pass read the first reader to the end.
			fin = new FileInputStream(filename);
			buff = new BufferedReader(new InputStreamReader(fin, "UTF-8"));

			String mLine;

			mBeginTransaction();
			Log.v(TAG, "Inserting into the position table"); //$NON-NLS-1$

			while ((mLine = buff.readLine()) != null)
			{
				List<String> tokenizedLine = parseLine(mLine, ',');

				if (tokenizedLine.size() > 0)
				{
					cntInsert++;

					POSITION_INSERT_STATEMENT.bindNull(1);
					POSITION_INSERT_STATEMENT.bindLong(2, raceId);
					// boat_id_in_race is the first column
					POSITION_INSERT_STATEMENT.bindLong(3, Integer.parseInt(tokenizedLine.get(0)));

					double mLatitude = Double.parseDouble(tokenizedLine.get(1));

					POSITION_INSERT_STATEMENT.bindDouble(4, mLatitude);

					double mLongitude = Double.parseDouble(tokenizedLine.get(2));
					POSITION_INSERT_STATEMENT.bindDouble(5, mLongitude);

					long curPositionTime = compactDateTimeFormat.parseMillis(tokenizedLine.get(3));

					POSITION_INSERT_STATEMENT.bindLong(6, curPositionTime);

					POSITION_INSERT_STATEMENT.bindLong(7, System.currentTimeMillis());

					// tokenizedLine has all the values of said position
					POSITION_INSERT_STATEMENT.executeInsert();
					POSITION_INSERT_STATEMENT.clearBindings();
				}
			}

			Log.v(TAG, "Boat positions found in the position file: " + cntInsert);

		} // end try to read the file
		catch (NumberFormatException | IndexOutOfBoundsException e)
		{
			position_file_type_found = false;
			Toast.makeText(context, context.getString(R.string.track_race_message_invalid_position_file).replace("$1", filename),
					Toast.LENGTH_SHORT).show();
			Log.e(TAG, " " + e.getMessage(), e);
		}
		catch (FileNotFoundException fnfe)
		{
			position_file_type_found = false;
			Log.e(TAG, "FileNotFoundException: " + fnfe.getMessage(), fnfe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_not_found).replace("$1", filename), Toast.LENGTH_SHORT).show();

		}
		catch (IOException ioe)
		{
			position_file_type_found = false;
			Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			position_file_type_found = false;
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		finally
		{
			mCommitTransaction();
			if (buff != null)
			{
				try
				{
					buff.close();
				}
				catch (IOException ioe)
				{
					Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
				}
			}
			if (fin != null)
			{
				StreamUtils.closeStream(fin);
			}
		}

		if (position_file_type_found)
		{
			Log.v(TAG, cntInsert + " boats found in the position file ");
			appContext = SailGribApp.getAppContext();
			toast.cancel();
			Toast.makeText(appContext,
					appContext.getString(R.string.track_race_message_position_file_inserted).replace("$1", String.valueOf(cntInsert)),
					Toast.LENGTH_SHORT).show();
		}

		return position_file_type_found;
	}

	/**
	 * Method to import one race to the database
	 *
	 * @param filename
	 *            with its path of the file to insert
	 * @return true is the insert was successful
	 */
	public boolean importRaceFile(String filename)
	{
		String raceName = "";
		BufferedReader buff = null;
		FileInputStream fin = null;
		int race_file_type_found = 0;
		int race_id = 0;

		try
		{
			// first get the race name
			fin = new FileInputStream(filename);
			buff = new BufferedReader(new InputStreamReader(fin, "UTF-8"));

			// An empty file gives a null line, so parseLine returns an empty list. get(3) then
			// throws IndexOutOfBoundsException, which is reported as an invalid race file.
			List<String> tokenizedLine = parseLine(buff.readLine(), ';');
			// Header columns: 3 is the race name and 5 the position header. The second pass needs
			// at least six tokens on this line.
			raceName = tokenizedLine.get(3);
			race_file_type_found = 1;

		}
		catch (NumberFormatException | IndexOutOfBoundsException nfe)
		{
			race_file_type_found = 0;
			Toast.makeText(context, context.getString(R.string.track_race_message_invalid_race_file).replace("$1", filename), Toast.LENGTH_SHORT).show();
			Log.e(TAG, "NumberFormatException: " + nfe.getMessage(), nfe);
		}
		catch (FileNotFoundException fnfe)
		{
			race_file_type_found = 0;
			Log.e(TAG, "FileNotFoundException: " + fnfe.getMessage(), fnfe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_not_found).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		catch (IOException ioe)
		{
			race_file_type_found = 0;
			Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			race_file_type_found = 0;
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		finally
		{
			if (buff != null)
			{
				try
				{
					buff.close();
				}
				catch (IOException ioe)
				{
					Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
				}
			}
			if (fin != null)
			{
				StreamUtils.closeStream(fin);
			}
		}

		if (race_file_type_found == 0)
		{
			return false;
		}

		// find the race id for this new race name, if not found it will be zero
		if (this.getRaceId(raceName.replaceAll("\'", "")) != -1)
		{
			race_id = this.getRaceId(raceName.replaceAll("\'", ""));
		}

		// These deletes run outside any transaction and before the file is read a second time. If
		// the second pass fails, the old race, its boats and its positions are already gone.
		// Removing the old row first also lets the UNIQUE name constraint accept the new one.
		DATABASE.execSQL("DELETE FROM race WHERE id = " + race_id);

		// Then delete old in boat and position tables if any corresponding to an old race_id
		DATABASE.execSQL("DELETE FROM boat WHERE race_id = " + race_id);
		DATABASE.execSQL("DELETE FROM position WHERE race_id = " + race_id);

		// then insert the race and its boats
		try
		{
			// first get the race_header
			fin = new FileInputStream(filename);
			buff = new BufferedReader(new InputStreamReader(fin, "UTF-8"));

			String mLine = buff.readLine();
			Log.v(TAG, "Inserting into the race table"); //$NON-NLS-1$
			List<String> tokenizedLine = parseLine(mLine, ';');

			mBeginTransaction();

			RACE_INSERT_STATEMENT.bindNull(1);
			// Single quotes are stripped from the stored name. The id lookup below strips them the
			// same way, so it finds this row.
			RACE_INSERT_STATEMENT.bindString(2, tokenizedLine.get(3).replaceAll("\'", ""));
			// Type tag stored in position_file_type for races imported from this file format.
			RACE_INSERT_STATEMENT.bindString(3, "Adrena");
			RACE_INSERT_STATEMENT.bindString(4, tokenizedLine.get(5));
			// Bindings 5, 6 and 7 are modified, created and start_time, so start_time begins as
			// the import time. Parameters 8 to 11 stay NULL after clearBindings.
			RACE_INSERT_STATEMENT.bindLong(5, System.currentTimeMillis());
			RACE_INSERT_STATEMENT.bindLong(6, System.currentTimeMillis());
			RACE_INSERT_STATEMENT.bindLong(7, System.currentTimeMillis());
			// tokenizedLine has all the values of said race
			RACE_INSERT_STATEMENT.executeInsert();
			RACE_INSERT_STATEMENT.clearBindings();

			// The race row is committed on its own, so it survives a failure in the boat lines
			// below.
			mCommitTransaction();

			// find the race_id using the name
			raceName = tokenizedLine.get(3);

			// the race was stored with its quotes removed
			String sSQL = "SELECT id FROM race WHERE name = ?";
			Cursor cursor = DATABASE.rawQuery(sSQL, new String[]{raceName.replaceAll("\'", "")});
			if (cursor.moveToFirst())
			{
				race_id = cursor.getInt(cursor.getColumnIndex("id"));
			}
			cursor.close();
			if (debugLogging)
			{
				Log.v(TAG, "race_id = " + race_id + "for " + tokenizedLine.get(3));
			}

			// the boats follow the header line
			Log.v(TAG, "Inserting into the boat table"); //$NON-NLS-1$
			mBeginTransaction();
			// Every remaining line is a boat. Columns: 0 name, 1 class, 2 hull count, 3 length, 4
			// width, 5 color, 6 polar, 7 boat id in race, 8 free_text_1, 9 rating, 10 display
			// flag, 11 skipper, 12 free_text_2, 13 free_text_3. A line needs all 14 columns.
			while ((mLine = buff.readLine()) != null)
			{
				tokenizedLine = parseLine(mLine, ';');

				if (tokenizedLine.size() > 0)
				{

					BOAT_INSERT_STATEMENT.bindNull(1);
					BOAT_INSERT_STATEMENT.bindLong(2, race_id);
					BOAT_INSERT_STATEMENT.bindString(3, tokenizedLine.get(0).replaceAll("\'", ""));
					BOAT_INSERT_STATEMENT.bindString(4, tokenizedLine.get(1).replaceAll("\'", ""));
					// Hull count, length, width and rating fall back to 1, 0, 0 and 1 when they
					// are not numeric, so such a line is still imported.
					try
					{
						BOAT_INSERT_STATEMENT.bindLong(5, Integer.parseInt(tokenizedLine.get(2)));
					}
					catch (NumberFormatException nfe)
					{
						BOAT_INSERT_STATEMENT.bindLong(5, (long) 1);
					}
					try
					{
						BOAT_INSERT_STATEMENT.bindDouble(6, Double.parseDouble(tokenizedLine.get(3)));
					}
					catch (NumberFormatException nfe)
					{
						BOAT_INSERT_STATEMENT.bindDouble(6, (double) 0);
					}
					try
					{
						BOAT_INSERT_STATEMENT.bindDouble(7, Double.parseDouble(tokenizedLine.get(4)));
					}
					catch (NumberFormatException nfe)
					{
						BOAT_INSERT_STATEMENT.bindDouble(7, (double) 0);
					}
					// This default is kept when the color column is empty or not a decimal
					// integer. Only a log line records the bad value.
					int displayColor = 0xFF00FF;
					try
					{
						if (tokenizedLine.get(5).length() > 0)
						{
							displayColor = Integer.parseInt(tokenizedLine.get(5));
						}
					}
					catch (NumberFormatException nfe)
					{
						Log.e(TAG, "Bad display color");
					}
					BOAT_INSERT_STATEMENT.bindLong(8, displayColor);
					BOAT_INSERT_STATEMENT.bindString(9, tokenizedLine.get(6));
					// The boat id has no fallback. A non-numeric value aborts the remaining lines,
					// while boats already inserted are kept by the commit in finally.
					BOAT_INSERT_STATEMENT.bindLong(10, Integer.parseInt(tokenizedLine.get(7)));
					BOAT_INSERT_STATEMENT.bindString(11, tokenizedLine.get(8).replaceAll("'", ""));
					try
					{
						BOAT_INSERT_STATEMENT.bindDouble(12, Double.parseDouble(tokenizedLine.get(9)));
					}
					catch (NumberFormatException nfe)
					{
						BOAT_INSERT_STATEMENT.bindDouble(12, (double) 1);
					}
					// Y, O or 1, in any case, shows the boat, and an empty value also shows it;
					// anything else hides it.
					String displayBoat = tokenizedLine.get(10);
					if (displayBoat.length() > 0)
					{
						if (displayBoat.equalsIgnoreCase("Y") || displayBoat.equalsIgnoreCase("O") || displayBoat.equalsIgnoreCase("1"))
						{
							BOAT_INSERT_STATEMENT.bindLong(13, (long) 1);
						}
						else
						{
							BOAT_INSERT_STATEMENT.bindLong(13, (long) 0);
						}
					}
					else
					{
						BOAT_INSERT_STATEMENT.bindLong(13, (long) 1);
					}
					BOAT_INSERT_STATEMENT.bindString(14, tokenizedLine.get(11));
					BOAT_INSERT_STATEMENT.bindString(15, tokenizedLine.get(12));
					BOAT_INSERT_STATEMENT.bindString(16, tokenizedLine.get(13));
					// arrived, arrival_time and retired start at 0 for every imported boat.
					BOAT_INSERT_STATEMENT.bindLong(17, 0);
					BOAT_INSERT_STATEMENT.bindLong(18, 0);
					BOAT_INSERT_STATEMENT.bindLong(19, 0);

					BOAT_INSERT_STATEMENT.bindLong(24, System.currentTimeMillis());
					BOAT_INSERT_STATEMENT.bindLong(25, System.currentTimeMillis());
					// tokenizedLine has all the values of said boat
					BOAT_INSERT_STATEMENT.executeInsert();
					BOAT_INSERT_STATEMENT.clearBindings();
					Log.v(TAG, "Inserted boat:  " + tokenizedLine);
				}
			}

		}
		catch (NumberFormatException nfe)
		{
			race_file_type_found = 0;
			Toast.makeText(context, context.getString(R.string.track_race_message_invalid_race_file).replace("$1", filename), Toast.LENGTH_SHORT).show();
			Log.e(TAG, "NumberFormatException: " + nfe.getMessage(), nfe);
		}
		catch (IndexOutOfBoundsException ioobe)
		{
			race_file_type_found = 0;
			Toast.makeText(context, context.getString(R.string.track_race_message_invalid_race_file).replace("$1", filename), Toast.LENGTH_SHORT).show();
			Log.e(TAG, "IndexOutOfBoundsException: " + ioobe.getMessage(), ioobe);
		}
		catch (FileNotFoundException fnfe)
		{
			race_file_type_found = 0;
			Log.e(TAG, "FileNotFoundException: " + fnfe.getMessage(), fnfe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_not_found).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		catch (IOException ioe)
		{
			race_file_type_found = 0;
			Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			race_file_type_found = 0;
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		finally
		{
			// Commits the boat transaction begun above, keeping the boats inserted before any
			// failure.
			mCommitTransaction();
			if (buff != null)
			{
				try
				{
					buff.close();
				}
				catch (IOException ioe)
				{
					Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
				}
			}
			if (fin != null)
			{
				StreamUtils.closeStream(fin);
			}
		}

		if (race_file_type_found == 1)
		{
			Log.v(TAG, "Boats referenced in the race: " + raceName + ": " + this.getBoatCount(race_id));
			Context appContext = SailGribApp.getAppContext();
			Toast.makeText(appContext,
					appContext.getString(R.string.track_race_message_race_file_inserted).replace("$1", raceName)
							.replace("$2", String.valueOf(this.getBoatCount(race_id))), Toast.LENGTH_SHORT).show();
		}

		return race_file_type_found == 1;
	}

	/**
	 * Method to close database
	 *
	 */
	public void close()
	{
		// OPENHELPER is static, so closing it affects every instance of this class.
		if (OPENHELPER != null)
			OPENHELPER.close();
	}

	/**
	 * Method to import one race to the database from an Expedition boat list file
	 *
	 * @param filename
	 *            with its path of the file to insert
	 * @param raceId
	 *            name of the race
	 * @return true is the insert was successful
	 */
	public boolean importExpeditionFile(String filename, String raceId)
	{
		BufferedReader buff = null;
		FileInputStream fin = null;
		boolean race_file_type_found = false;
		int race_id = 0;

		// find the race id for this new race name, if not found it will be zero
		if (this.getRaceId(raceId) != -1)
		{
			race_id = this.getRaceId(raceId);
		}

		DATABASE.execSQL("DELETE FROM race WHERE id = " + race_id);

		// Then delete old boat and position for that boat from the db if any
		DATABASE.execSQL("DELETE FROM boat WHERE race_id = " + race_id);
		DATABASE.execSQL("DELETE FROM position WHERE race_id = " + race_id);

		// then insert the race and its boats
		try
		{

			// The race row is inserted and committed before the boat file is opened. A missing or
			// unreadable file therefore still leaves this race stored with no boats.
			mBeginTransaction();

			RACE_INSERT_STATEMENT.bindNull(1);
			RACE_INSERT_STATEMENT.bindString(2, raceId);
			RACE_INSERT_STATEMENT.bindString(3, "Expedition");
			RACE_INSERT_STATEMENT.bindString(4, "");
			RACE_INSERT_STATEMENT.bindLong(5, System.currentTimeMillis());
			RACE_INSERT_STATEMENT.bindLong(6, System.currentTimeMillis());
			RACE_INSERT_STATEMENT.bindLong(7, System.currentTimeMillis());
			RACE_INSERT_STATEMENT.executeInsert();
			RACE_INSERT_STATEMENT.clearBindings();

			mCommitTransaction();

			// find the race_id using the name

			String sSQL = "SELECT id FROM race WHERE name = ?";
			// The name is stored as given, without quote stripping, so it is looked up unchanged.
			Cursor cursor = DATABASE.rawQuery(sSQL, new String[]{raceId});
			if (cursor.moveToFirst())
			{
				race_id = cursor.getInt(cursor.getColumnIndex("id"));
			}
			cursor.close();
			if (debugLogging)
			{
				Log.v(TAG, "race_id = " + race_id + "for " + raceId);
			}
			String mLine;
			mBeginTransaction();
			fin = new FileInputStream(filename);
			buff = new BufferedReader(new InputStreamReader(fin, "UTF-8"));

			Log.v(TAG, "Inserting into the boat table"); //$NON-NLS-1$

			while ((mLine = buff.readLine()) != null)
			{
				// No header line. Columns: 0 is the boat id in race, 1 the boat name; every other
				// boat field gets a fixed default. A line with a single token throws
				// IndexOutOfBoundsException.
				List<String> tokenizedLine = parseLine(mLine, ',');

				if (tokenizedLine.size() > 0)
				{

					BOAT_INSERT_STATEMENT.bindNull(1);
					BOAT_INSERT_STATEMENT.bindLong(2, race_id);
					BOAT_INSERT_STATEMENT.bindString(3, tokenizedLine.get(1).replaceAll("\'", ""));
					BOAT_INSERT_STATEMENT.bindString(4, "");
					BOAT_INSERT_STATEMENT.bindLong(5, (long) 1);
					BOAT_INSERT_STATEMENT.bindDouble(6, (double) 0);
					BOAT_INSERT_STATEMENT.bindDouble(7, (double) 0);
					int displayColor = 0xFF00FF;
					BOAT_INSERT_STATEMENT.bindLong(8, displayColor);
					BOAT_INSERT_STATEMENT.bindString(9, "");
					BOAT_INSERT_STATEMENT.bindLong(10, Integer.parseInt(tokenizedLine.get(0)));
					BOAT_INSERT_STATEMENT.bindString(11, "");

					BOAT_INSERT_STATEMENT.bindDouble(12, (double) 1);
					BOAT_INSERT_STATEMENT.bindLong(13, (long) 1);
					BOAT_INSERT_STATEMENT.bindString(14, "");
					BOAT_INSERT_STATEMENT.bindString(15, "");
					BOAT_INSERT_STATEMENT.bindString(16, "");
					BOAT_INSERT_STATEMENT.bindLong(17, 0);
					BOAT_INSERT_STATEMENT.bindLong(18, 0);
					BOAT_INSERT_STATEMENT.bindLong(19, 0);

					BOAT_INSERT_STATEMENT.bindLong(24, System.currentTimeMillis());
					BOAT_INSERT_STATEMENT.bindLong(25, System.currentTimeMillis());
					// tokenizedLine has all the values of said boat
					BOAT_INSERT_STATEMENT.executeInsert();
					BOAT_INSERT_STATEMENT.clearBindings();
					Log.v(TAG, "Inserted boat:  " + tokenizedLine);
				}
			}

			// Reached only after every line was inserted. A failure part way keeps the earlier
			// boats but returns false.
			race_file_type_found = true;

		}
		catch (NumberFormatException | IndexOutOfBoundsException nfe)
		{
			race_file_type_found = false;
			Toast.makeText(context, context.getString(R.string.track_race_message_invalid_race_file).replace("$1", filename), Toast.LENGTH_SHORT).show();
			Log.e(TAG, " " + nfe.getMessage(), nfe);
		}
		catch (FileNotFoundException fnfe)
		{
			race_file_type_found = false;
			Log.e(TAG, "FileNotFoundException: " + fnfe.getMessage(), fnfe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_not_found).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		catch (IOException ioe)
		{
			race_file_type_found = false;
			Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			race_file_type_found = false;
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		finally
		{
			mCommitTransaction();
			if (buff != null)
			{
				try
				{
					buff.close();
				}
				catch (IOException ioe)
				{
					Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
				}
			}
			if (fin != null)
			{
				StreamUtils.closeStream(fin);
			}
		}

		if (race_file_type_found)
		{
			Log.v(TAG, "Boats referenced in the race: " + raceId + ": " + this.getBoatCount(race_id));
			Context appContext = SailGribApp.getAppContext();
			Toast.makeText(appContext,
					appContext.getString(R.string.track_race_message_race_file_inserted).replace("$1", raceId)
							.replace("$2", String.valueOf(this.getBoatCount(race_id))), Toast.LENGTH_SHORT).show();
		}

		return race_file_type_found;
	}

	/**
	 * Method to import one race to the database from a Maxsea boat list file
	 *
	 * @param filename
	 *            with its path of the file to insert
	 * @param raceId
	 *            name of the race
	 * @return true is the insert was successful
	 */
	public boolean importMaxseaFile(String filename, String raceId)
	{
		BufferedReader buff = null;
		FileInputStream fin = null;
		boolean race_file_type_found = false;
		int race_id = 0;

		// find the race id for this new race name, if not found it will be zero
		if (this.getRaceId(raceId) != -1)
		{
			race_id = this.getRaceId(raceId);
		}

		DATABASE.execSQL("DELETE FROM race WHERE id = " + race_id);

		// Then delete old boat and position for that boat from the db if any
		DATABASE.execSQL("DELETE FROM boat WHERE race_id = " + race_id);
		DATABASE.execSQL("DELETE FROM position WHERE race_id = " + race_id);

		// then insert the race and its boats
		try
		{

			mBeginTransaction();

			RACE_INSERT_STATEMENT.bindNull(1);
			RACE_INSERT_STATEMENT.bindString(2, raceId);
			RACE_INSERT_STATEMENT.bindString(3, "Maxsea");
			RACE_INSERT_STATEMENT.bindString(4, "POSMAXSEA");
			RACE_INSERT_STATEMENT.bindLong(5, System.currentTimeMillis());
			RACE_INSERT_STATEMENT.bindLong(6, System.currentTimeMillis());
			RACE_INSERT_STATEMENT.bindLong(7, System.currentTimeMillis());
			RACE_INSERT_STATEMENT.executeInsert();
			RACE_INSERT_STATEMENT.clearBindings();

			mCommitTransaction();

			// find the race_id using the name

			String sSQL = "SELECT id FROM race WHERE name = ?";
			Cursor cursor = DATABASE.rawQuery(sSQL, new String[]{raceId});
			if (cursor.moveToFirst())
			{
				race_id = cursor.getInt(cursor.getColumnIndex("id"));
			}
			cursor.close();
			if (debugLogging)
			{
				Log.v(TAG, "race_id = " + race_id + "for " + raceId);
			}
			String mLine;
			mBeginTransaction();
			fin = new FileInputStream(filename);
			buff = new BufferedReader(new InputStreamReader(fin, "UTF-8"));

			// Ignoring 1st line
			buff.readLine();
			Log.v(TAG, "Inserting into the boat table"); //$NON-NLS-1$

			while ((mLine = buff.readLine()) != null)
			{
				// Blank lines are skipped; otherwise they would become boats with id 0 and an
				// empty name.
				if (mLine.length() <= 0)
				{
					continue;
				}

				// the boat id comes before the first space, the boat name after it
				int ID;
				// Example: 12 Sea Bird gives id 12 and name Sea Bird. A line with no space gets id
				// 0 and the whole line as its name, because indexOf returns -1 and the name then
				// starts at index 0. A line starting with a space parses an empty id and aborts
				// the import.
				if (mLine.contains(" "))
				{
					ID = Integer.parseInt(mLine.substring(0, mLine.indexOf(" ")));
				}
				else
				{
					ID = 0;
				}
				String sBoatName = mLine.substring(mLine.indexOf(" ") + 1);

				BOAT_INSERT_STATEMENT.bindNull(1);
				BOAT_INSERT_STATEMENT.bindLong(2, race_id);
				BOAT_INSERT_STATEMENT.bindString(3, sBoatName.replaceAll("\'", ""));
				BOAT_INSERT_STATEMENT.bindString(4, "");
				BOAT_INSERT_STATEMENT.bindLong(5, (long) 1);
				BOAT_INSERT_STATEMENT.bindDouble(6, (double) 0);
				BOAT_INSERT_STATEMENT.bindDouble(7, (double) 0);
				int displayColor = 0xFF00FF;

				BOAT_INSERT_STATEMENT.bindLong(8, displayColor);
				BOAT_INSERT_STATEMENT.bindString(9, "");
				BOAT_INSERT_STATEMENT.bindLong(10, ID);
				BOAT_INSERT_STATEMENT.bindString(11, "");
				BOAT_INSERT_STATEMENT.bindDouble(12, (double) 1);
				BOAT_INSERT_STATEMENT.bindLong(13, (long) 1);
				BOAT_INSERT_STATEMENT.bindString(14, "");
				BOAT_INSERT_STATEMENT.bindString(15, "");
				BOAT_INSERT_STATEMENT.bindString(16, "");
				BOAT_INSERT_STATEMENT.bindLong(17, 0);
				BOAT_INSERT_STATEMENT.bindLong(18, 0);
				BOAT_INSERT_STATEMENT.bindLong(19, 0);

				BOAT_INSERT_STATEMENT.bindLong(24, System.currentTimeMillis());
				BOAT_INSERT_STATEMENT.bindLong(25, System.currentTimeMillis());
				BOAT_INSERT_STATEMENT.executeInsert();
				BOAT_INSERT_STATEMENT.clearBindings();
				Log.v(TAG, "Inserted boat:  " + mLine);
			}

			race_file_type_found = true;

		}
		catch (NumberFormatException | IndexOutOfBoundsException nfe)
		{
			race_file_type_found = false;
			Toast.makeText(context, context.getString(R.string.track_race_message_invalid_race_file).replace("$1", filename), Toast.LENGTH_SHORT).show();
			Log.e(TAG, " " + nfe.getMessage(), nfe);
		}
		catch (FileNotFoundException fnfe)
		{
			race_file_type_found = false;
			Log.e(TAG, "FileNotFoundException: " + fnfe.getMessage(), fnfe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_not_found).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		catch (IOException ioe)
		{
			race_file_type_found = false;
			Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			race_file_type_found = false;
			Log.e(TAG, "Exception: " + e.getMessage(), e);
			Toast.makeText(context, context.getString(R.string.track_race_message_file_read_error).replace("$1", filename), Toast.LENGTH_SHORT).show();
		}
		finally
		{
			mCommitTransaction();
			if (buff != null)
			{
				try
				{
					buff.close();
				}
				catch (IOException ioe)
				{
					Log.e(TAG, "IOException: " + ioe.getMessage(), ioe);
				}
			}
			if (fin != null)
			{
				StreamUtils.closeStream(fin);
			}
		}

		if (race_file_type_found)
		{
			Log.v(TAG, "Boats referenced in the race: " + raceId + ": " + this.getBoatCount(race_id));
			Context appContext = SailGribApp.getAppContext();
			Toast.makeText(appContext,
					appContext.getString(R.string.track_race_message_race_file_inserted).replace("$1", raceId)
							.replace("$2", String.valueOf(this.getBoatCount(race_id))), Toast.LENGTH_SHORT).show();
		}

		return race_file_type_found;
	}

	/**
	 * Method to get only boats that are displayed on the map
	 *
	 * @param raceId
	 *            the raceId for which we wants all boats
	 * @return ArrayList<RaceBoat> ocean racetracking boats that should be displayed on the map
	 */
	public ArrayList<RaceBoat> getActiveBoats(int raceId)
	{
		ArrayList<RaceBoat> curDisplayedBoats = new ArrayList<>();

		// Only rows with display = 1, ordered by boat id. Unlike the other boat queries, this one
		// also reads race_id and the four ranking columns.
		String sSQL = "SELECT " + "race_id, " + "boat_id_in_race, " + "name, " + "boat_class, " + "display_color, " + "polar, " + "rating, " + "skipper, "
				+ "display, " + "retired, " + "arrived, " + "arrival_time, " + "ranking_gross, " + "ranking_net, " + "ranking_gross_class, "
				+ "ranking_net_class " + "FROM boat " + "WHERE race_id = " + raceId + " " + "AND display = 1 " + "ORDER BY boat_id_in_race";

		Cursor cursor = DATABASE.rawQuery(sSQL, null);

		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				RaceBoat curBoat = new RaceBoat();

				// Flag and number columns are read as strings and parsed. A NULL in race_id,
				// boat_id_in_race, rating, display, retired or arrived therefore throws; the
				// import methods always set them.
				curBoat.setRace_id(Integer.parseInt(cursor.getString(0)));
				curBoat.setBoat_id_in_race(Integer.parseInt(cursor.getString(1)));
				curBoat.setName(cursor.getString(2));
				curBoat.setBoat_class(cursor.getString(3));
				curBoat.setDisplay_color(cursor.getString(4));
				curBoat.setPolar(cursor.getString(5));
				curBoat.setRating(Double.parseDouble(cursor.getString(6)));
				curBoat.setSkipper(cursor.getString(7));
				curBoat.setDisplay(Integer.parseInt(cursor.getString(8)) != 0);
				curBoat.setRetired(Integer.parseInt(cursor.getString(9)) != 0);
				curBoat.setArrived(Integer.parseInt(cursor.getString(10)) != 0);
				curBoat.setArrival_datetime(cursor.getLong(11));
				curBoat.setRanking_gross(cursor.getInt(12));
				curBoat.setRanking_net(cursor.getInt(13));
				curBoat.setRanking_gross_class(cursor.getInt(14));
				curBoat.setRanking_net_class(cursor.getInt(15));

				// Add the boat to the list
				curDisplayedBoats.add(curBoat);

				cursor.moveToNext();
			}
		}
		// Close
		cursor.close();

		// Now fills the positions of the boats
		for (int i = 0; i < curDisplayedBoats.size(); i++)
		{
			// One position query per boat, each ordered by time.
			ArrayList<BoatPosition> curBoatPositions = this.getBoatPositions(raceId, curDisplayedBoats.get(i).getBoat_id_in_race());
			curDisplayedBoats.get(i).setBoatPositions(curBoatPositions);
		}

		return curDisplayedBoats;
	}

	public ArrayList<String> getAllPositionsCountByRaceId()
	{
		ArrayList<String> positionsArray = new ArrayList<>();

		// One text line per race, e.g. race_id: 3 / positions: 120. Races with no positions do not
		// appear.
		String sSQL = "SELECT race_id, count(*) as mCount FROM position GROUP BY race_id";
		Cursor cursor = DATABASE.rawQuery(sSQL, null);

		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				int positionsCount = cursor.getInt(cursor.getColumnIndex("mCount"));
				positionsArray
						.add("race_id: " + cursor.getString(cursor.getColumnIndex("race_id")) + " / positions: " + String.valueOf(positionsCount));
				cursor.moveToNext();
			}
		}
		// Close
		cursor.close();

		return positionsArray;
	}

	/**
	 * Method to get only boats that have arrived to the finish line
	 *
	 * @param raceId
	 *            the raceId for which we wants all boats
	 * @return ArrayList<RaceBoat> ocean racetracking boats that has arrived
	 */
	public ArrayList<RaceBoat> getArrivedBoats(int raceId)
	{
		ArrayList<RaceBoat> curArrivedBoats = new ArrayList<>();

		{
			// Ordered by arrival time, earliest first. race_id and the ranking columns are not set
			// on these RaceBoat objects.
			String sSQL = "SELECT " + "boat_id_in_race, " + "name, " + "boat_class, " + "display_color, " + "polar, " + "rating, " + "skipper, "
					+ "display, " + "retired, " + "arrived, " + "arrival_time " + "FROM boat " + "WHERE race_id = " + raceId + " " + "AND arrived = 1 "
					+ "ORDER BY arrival_time";

			Cursor cursor = DATABASE.rawQuery(sSQL, null);

			if (cursor.moveToFirst())
			{
				while (!cursor.isAfterLast())
				{
					RaceBoat curBoat = new RaceBoat();

					curBoat.setBoat_id_in_race(Integer.parseInt(cursor.getString(0)));
					curBoat.setName(cursor.getString(1));
					curBoat.setBoat_class(cursor.getString(2));
					curBoat.setDisplay_color(cursor.getString(3));
					curBoat.setPolar(cursor.getString(4));
					curBoat.setRating(Double.parseDouble(cursor.getString(5)));
					curBoat.setSkipper(cursor.getString(6));
					curBoat.setDisplay(Integer.parseInt(cursor.getString(7)) != 0);
					curBoat.setRetired(Integer.parseInt(cursor.getString(8)) != 0);
					curBoat.setArrived(Integer.parseInt(cursor.getString(9)) != 0);
					curBoat.setArrival_datetime(cursor.getLong(10));

					// Add the boat to the list
					curArrivedBoats.add(curBoat);

					cursor.moveToNext();
				}
			}
			// Close
			cursor.close();

			// Now fills the positions of the boats
			for (int i = 0; i < curArrivedBoats.size(); i++)
			{
				ArrayList<BoatPosition> curBoatPositions = this.getBoatPositions(raceId, curArrivedBoats.get(i).getBoat_id_in_race());
				curArrivedBoats.get(i).setBoatPositions(curBoatPositions);
			}

		}
		return curArrivedBoats;
	}

	/**
	 * Method to get one boat only from the boat table
	 *
	 * @param raceId
	 *            of the requested boat
	 * @param boat_id_in_race
	 *            of the requested boat
	 * @return RaceBoat curBoat returned from the table, an empty boat if not found
	 */
	public RaceBoat getBoat(int raceId, int boat_id_in_race)
	{
		RaceBoat curBoat = new RaceBoat();

		{
			// Prepare the return list
			String sSQL = "SELECT " + "boat_id_in_race, " + "name, " + "boat_class, " + "display_color, " + "polar, " + "rating, " + "skipper, "
					+ "display, " + "retired, " + "arrived, " + "arrival_time " + " FROM boat " + "WHERE race_id = " + raceId + " "
					+ "AND boat_id_in_race = " + boat_id_in_race;
			Cursor cursor = DATABASE.rawQuery(sSQL, null);
			// When no row matches, curBoat keeps its constructor values, and the position query
			// below still runs with its boat id.
			if (cursor.moveToFirst())
			{
				curBoat.setBoat_id_in_race(Integer.parseInt(cursor.getString(0)));
				curBoat.setName(cursor.getString(1));
				curBoat.setBoat_class(cursor.getString(2));
				curBoat.setDisplay_color(cursor.getString(3));
				curBoat.setPolar(cursor.getString(4));
				curBoat.setRating(Double.parseDouble(cursor.getString(5)));
				curBoat.setSkipper(cursor.getString(6));
				curBoat.setDisplay(Integer.parseInt(cursor.getString(7)) != 0);
				curBoat.setRetired(Integer.parseInt(cursor.getString(8)) != 0);
				curBoat.setArrived(Integer.parseInt(cursor.getString(9)) != 0);
				curBoat.setArrival_datetime(cursor.getLong(10));
			}

			// Close
			cursor.close();
		}

		// Now fills the positions of the boat
		ArrayList<BoatPosition> curBoatPositions = this.getBoatPositions(raceId, curBoat.getBoat_id_in_race());
		curBoat.setBoatPositions(curBoatPositions);
		return curBoat;
	}

	/**
	 * Method to get boat counts for a given race ID
	 *
	 * @param raceId
	 *            the raceId for which we wants the boat count
	 * @return int with the number of boats for the raceId
	 */
	public int getBoatCount(int raceId)
	{
		int mCount = 0;
		{

			String sSQL = "SELECT count(*) as boat_count FROM boat WHERE race_id = " + raceId;
			Cursor cursor = DATABASE.rawQuery(sSQL, null);

			if (cursor.moveToFirst())
			{
				mCount = cursor.getInt(cursor.getColumnIndex("boat_count"));
			}
			// Close
			cursor.close();

		}
		return mCount;
	}

	public int getBoatIdInRace(int raceId, String boatName)
	{
		// Returns 0 when no boat has that name. That can't be told apart from a boat whose id
		// really is 0, as for lines without a space in the space-separated import. With duplicate
		// names, the first row returned wins.
		int mBoatIdInRace = 0;
		{

			String sSQL = "SELECT boat_id_in_race FROM boat WHERE race_id = " + raceId + " AND name = ?";
			Cursor cursor = DATABASE.rawQuery(sSQL, new String[]{String.valueOf(boatName)});

			if (cursor.moveToFirst())
			{
				mBoatIdInRace = cursor.getInt(cursor.getColumnIndex("boat_id_in_race"));
			}
			// Close
			cursor.close();

		}
		return mBoatIdInRace;
	}

	/**
	 * Get the positions of one boat
	 *
	 * @param raceId
	 *            of the requested boat
	 * @param boat_id_in_race
	 *            of the requested boat
	 * @return ArrayList<BoatPosition> all boat positions
	 */
	public ArrayList<BoatPosition> getBoatPositions(int raceId, int boat_id_in_race)
	{
		ArrayList<BoatPosition> curBoatPositions = new ArrayList<>();

		// Ascending by time; getSailedDistance relies on this order.
		String sSQL = "SELECT race_id, " + "boat_id_in_race, " + "latitude, " + "longitude," + "position_time " + "FROM position " + "WHERE race_id = "
				+ raceId + " " + "AND boat_id_in_race = " + boat_id_in_race + " " + "ORDER BY position_time";

		Cursor cursor = DATABASE.rawQuery(sSQL, null);

		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				BoatPosition curBoatPosition = new BoatPosition();

				curBoatPosition.setRace_id(cursor.getInt(0));
				curBoatPosition.setBoat_id_in_race(cursor.getInt(1));
				curBoatPosition.setLatitude(cursor.getDouble(2));
				curBoatPosition.setLongitude(cursor.getDouble(3));
				curBoatPosition.setPosition_time(cursor.getLong(4));

				// Add the position to the list
				curBoatPositions.add(curBoatPosition);

				cursor.moveToNext();
			}
		}
		// Close
		cursor.close();

		return curBoatPositions;
	}

	/**
	 * Method to get all boats for a given race ID that matches a given string. Used for boat search.
	 *
	 * @param raceId
	 *            the raceId for which we wants all boats
	 * @param pattern
	 *            String used for Like SQL request
	 * @return ArrayList<RaceBoat> ocean racetracking boats from the table
	 */
	public ArrayList<RaceBoat> getBoatsLike(int raceId, String pattern)
	{
		ArrayList<RaceBoat> curBoats = new ArrayList<>();

		{
			String sSQL;
			String queryParams[];
			Cursor cursor;
			// An empty pattern returns every boat of the race; a null pattern throws
			// NullPointerException.
			if (pattern.length() > 0)
			{
				// The pattern is wrapped in % so it matches anywhere. A % or _ typed by the user
				// also acts as a wildcard. SQLite LIKE ignores case for ASCII letters.
				pattern = '%' + pattern + '%';

				// One copy for each ? below. LIKE compares numeric columns such as boat_id_in_race
				// and rating as text, so 12 matches ids 12, 112 and 120.
				queryParams = new String[]{pattern, pattern, pattern, pattern, pattern, pattern, pattern};
				sSQL = "SELECT " + "boat_id_in_race, " + "name, " + "boat_class, " + "display_color, " + "polar, " + "rating, " + "skipper, "
						+ "display, " + "retired, " + "arrived, " + "arrival_time " + " FROM boat " + " WHERE race_id = " + raceId + " "
						+ " AND (boat_id_in_race LIKE ? OR name LIKE ? OR boat_class LIKE ? OR polar LIKE ? OR skipper LIKE ? OR display_color LIKE ? OR rating LIKE ?) "
						+ "ORDER BY boat_id_in_race";

				cursor = DATABASE.rawQuery(sSQL, queryParams);
			}
			else
			{

				sSQL = "SELECT " + "boat_id_in_race, " + "name, " + "boat_class, " + "display_color, " + "polar, " + "rating, " + "skipper, "
						+ "display, " + "retired, " + "arrived, " + "arrival_time " + " FROM boat " + " WHERE race_id = " + raceId + " "
						+ " ORDER BY boat_id_in_race";
				cursor = DATABASE.rawQuery(sSQL, null);
			}

			if (cursor.moveToFirst())
			{
				while (!cursor.isAfterLast())
				{
					RaceBoat curBoat = new RaceBoat();

					curBoat.setBoat_id_in_race(Integer.parseInt(cursor.getString(0)));
					curBoat.setName(cursor.getString(1));
					curBoat.setBoat_class(cursor.getString(2));
					curBoat.setDisplay_color(cursor.getString(3));
					curBoat.setPolar(cursor.getString(4));
					curBoat.setRating(Double.parseDouble(cursor.getString(5)));
					curBoat.setSkipper(cursor.getString(6));
					curBoat.setDisplay(Integer.parseInt(cursor.getString(7)) != 0);
					curBoat.setRetired(Integer.parseInt(cursor.getString(8)) != 0);
					curBoat.setArrived(Integer.parseInt(cursor.getString(9)) != 0);
					curBoat.setArrival_datetime(cursor.getLong(10));

					// Add the boat to the list
					curBoats.add(curBoat);

					cursor.moveToNext();
				}
			}

			// Now fills the positions of the boats
			for (int i = 0; i < curBoats.size(); i++)
			{
				ArrayList<BoatPosition> curBoatPositions = this.getBoatPositions(raceId, curBoats.get(i).getBoat_id_in_race());
				curBoats.get(i).setBoatPositions(curBoatPositions);
			}

			// Close
			cursor.close();
		}
		return curBoats;
	}

	/**
	 * Find the latest position time strictly before a given time
	 *
	 * @param raceId
	 *            of the requested race
	 * @param comparePositionTimeMilli
	 *            in millisecond
	 * @return the latest position time before the given time
	 */
	public long getComparePositionTimeMilli(int raceId, long comparePositionTimeMilli)
	{
		long curComparePositionTime = 0;
		// Strictly before, so a position exactly at the given time is excluded. The maximum is
		// taken over all boats of the race, not one boat.
		String sSQL = "SELECT max(position_time) as maxTime FROM position WHERE race_id = " + raceId + " AND position_time < "
				+ comparePositionTimeMilli;

		Cursor cursor = DATABASE.rawQuery(sSQL, null);

		if (cursor.moveToFirst())
		{

			// max() always returns one row, with NULL when no position is earlier. The cursor
			// reads that NULL as 0.
			curComparePositionTime = cursor.getLong(cursor.getColumnIndex("maxTime"));

		}
		// Close
		cursor.close();

		return curComparePositionTime;
	}

	/**
	 * Method to return a distinct list of boat class
	 *
	 * @param raceId
	 *            the raceId for which we wants all boat classes
	 * @return ArrayList<String> array with all classes
	 */
	public ArrayList<String> getDistinctBoatClasses(int raceId)
	{
		ArrayList<String> curDistictBoatClasses = new ArrayList<>();
		// Prepare the return list
		String sSQL = "SELECT DISTINCT boat_class FROM boat WHERE race_id = " + raceId + " ORDER BY boat_class";

		Cursor cursor = DATABASE.rawQuery(sSQL, null);

		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				curDistictBoatClasses.add(cursor.getString(cursor.getColumnIndex("boat_class")));

				cursor.moveToNext();
			}
		}

		// Close
		cursor.close();
		return curDistictBoatClasses;

	}

	/**
	 * Gets the very latest position time for this race
	 *
	 * @param raceId
	 *            the raceId for which we want the latest position time
	 * @return the latest position time in milliseconds, 0 if none
	 */
	public long getMostRecentPositionTimeMilli(int raceId)
	{
		long posTimeInMillis = 0;

		String sSQL = "SELECT max(position_time) as maxTime FROM position WHERE race_id = " + raceId;

		Cursor cursor = DATABASE.rawQuery(sSQL, null);

		if (cursor.moveToFirst())
		{

			// With no positions, max() gives NULL, which is read here as 0, the documented result.
			posTimeInMillis = cursor.getLong(cursor.getColumnIndex("maxTime"));

		}
		// Close
		cursor.close();

		return posTimeInMillis;
	}

	/**
	 * Method to get the total position count for a given race
	 *
	 * @param raceId
	 *            the raceId for which we want the position count
	 * @return int with the number of positions for the raceId
	 */
	public int getPositionsCount(int raceId)
	{
		int mCount = 0;
		String sSQL = "SELECT count(*) as mCount FROM position WHERE race_id = " + raceId;

		Cursor cursor = DATABASE.rawQuery(sSQL, null);

		if (cursor.moveToFirst())
		{
			mCount = cursor.getInt(cursor.getColumnIndex("mCount"));
		}
		// Close
		cursor.close();

		return mCount;
	}

	/**
	 * Method to get one race given a raceId with its boats
	 *
	 * @param raceId
	 *            of the race we are looking for
	 * @return a Race object, null if not found
	 */
	public Race2Track getRace(int raceId)
	{
		Race2Track thisRace = null;

		// Prepare the return object

		String sSQL = "SELECT " + "id," + "name," + "position_file_type," + "position_header," + "start_time," + "race_course_file_name," + "start_point,"
				+ "ranking_point " + "FROM race " + "WHERE id = " + raceId;

		Cursor cursor = DATABASE.rawQuery(sSQL, null);

		// Boats come from getBoatsLike with an empty pattern: all boats with their positions, not
		// only the displayed ones.
		if (cursor.moveToFirst())
		{
			thisRace = new Race2Track(raceId);
			thisRace.setName(cursor.getString(cursor.getColumnIndex("name")));
			thisRace.setPosition_file_type(cursor.getString(cursor.getColumnIndex("position_file_type")));
			thisRace.setPosition_header(cursor.getString(cursor.getColumnIndex("position_header")));
			thisRace.setStart_time(cursor.getLong(cursor.getColumnIndex("start_time")));
			thisRace.setRace_course_file_name(cursor.getString(cursor.getColumnIndex("race_course_file_name")));
			thisRace.setStart_point(cursor.getString(cursor.getColumnIndex("start_point")));
			thisRace.setRanking_point(cursor.getString(cursor.getColumnIndex("ranking_point")));

		}
		// Close
		cursor.close();

		// Add all the boats
		if (thisRace != null)
			thisRace.setRaceBoats((this.getBoatsLike(raceId, "")));

		// Return
		return thisRace;
	}

	/**
	 * Check if the string passed is a race name in the DB
	 *
	 * @param raceName
	 *            string to be checked
	 * @return the race id, -1 if not found
	 */
	public int getRaceId(String raceName)
	{
		int id = -1;

		// name is UNIQUE in the race table, so at most one row matches.
		String sSQL = "SELECT id FROM race WHERE name = ?";
		Cursor cursor = DATABASE.rawQuery(sSQL, new String[]{String.valueOf(raceName)});

		if (cursor.moveToFirst())
		{
			id = cursor.getInt(cursor.getColumnIndex("id"));
		}
		cursor.close();

		return id;
	}

	/**
	 * Method to get the name of a race
	 *
	 * @param raceId
	 *            id of the race
	 * @return String the race name, empty if not found
	 */
	public String getRaceName(int raceId)
	{
		String raceName = "";
		// The id is quoted as text. SQLite applies the id column's integer affinity to the
		// literal, so '5' still matches row 5.
		String sSQL = "SELECT name FROM race WHERE id = '" + raceId + "'";
		Cursor cursor = DATABASE.rawQuery(sSQL, null);

		if (cursor.moveToFirst())
		{
			raceName = cursor.getString(cursor.getColumnIndex("name"));
		}

		// Close
		cursor.close();

		return raceName;
	}

	/**
	 * Method to get the names of all races
	 *
	 * @return ArrayList<String> ocean racetracking races from the table
	 */
	public ArrayList<String> getRaceNames()
	{
		ArrayList<String> curRaceNames = new ArrayList<>();

		// Prepare the return list
		String sSQL = "SELECT name FROM race ORDER BY name";

		Cursor cursor = DATABASE.rawQuery(sSQL, null);

		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				curRaceNames.add(cursor.getString(0));

				cursor.moveToNext();
			}
		}

		// Close
		cursor.close();

		return curRaceNames;
	}

	/**
	 * Method to get reference_boat_id_in_race for a given race ID
	 *
	 * @param raceId
	 *            the raceId for which we wants the id
	 * @return int with the reference_boat_id_in_race for the raceId, -1 if not found
	 */
	public int getReferenceBoatIdInRace(int raceId)
	{
		// -1 only when the race row is missing. The import methods leave this column NULL, which
		// getInt reads as 0.
		int reference_boat_id_in_race = -1;
		String sSQL = "SELECT reference_boat_id_in_race FROM race WHERE id = " + raceId;

		Cursor cursor = DATABASE.rawQuery(sSQL, null);

		if (cursor.moveToFirst())
		{
			reference_boat_id_in_race = cursor.getInt(cursor.getColumnIndex("reference_boat_id_in_race"));
		}
		// Close
		cursor.close();

		return reference_boat_id_in_race;
	}

	/**
	 * Method to get only boats that have retired from a given race
	 *
	 * @param raceId
	 *            the raceId for which we wants all boats
	 * @return ArrayList<RaceBoat> ocean racetracking boats that has retired from the racetrack
	 */
	public ArrayList<RaceBoat> getRetiredBoats(int raceId)
	{
		ArrayList<RaceBoat> curRetiredBoats = new ArrayList<>();

		{
			String sSQL = "SELECT " + "boat_id_in_race, " + "name, " + "boat_class, " + "display_color, " + "polar, " + "rating, " + "skipper, "
					+ "display, " + "retired, " + "arrived, " + "arrival_time " + "FROM boat " + "WHERE race_id = " + raceId + " " + "AND retired = 1 "
					+ "ORDER BY boat_id_in_race";

			Cursor cursor = DATABASE.rawQuery(sSQL, null);

			if (cursor.moveToFirst())
			{
				while (!cursor.isAfterLast())
				{
					RaceBoat curBoat = new RaceBoat();

					curBoat.setBoat_id_in_race(Integer.parseInt(cursor.getString(0)));
					curBoat.setName(cursor.getString(1));
					curBoat.setBoat_class(cursor.getString(2));
					curBoat.setDisplay_color(cursor.getString(3));
					curBoat.setPolar(cursor.getString(4));
					curBoat.setRating(Double.parseDouble(cursor.getString(5)));
					curBoat.setSkipper(cursor.getString(6));
					curBoat.setDisplay(Integer.parseInt(cursor.getString(7)) != 0);
					curBoat.setRetired(Integer.parseInt(cursor.getString(8)) != 0);
					curBoat.setArrived(Integer.parseInt(cursor.getString(9)) != 0);
					curBoat.setArrival_datetime(cursor.getLong(10));

					// Add the boat to the list
					curRetiredBoats.add(curBoat);

					cursor.moveToNext();
				}
			}
			// Close
			cursor.close();

			// Now fills the positions of the boats
			for (int i = 0; i < curRetiredBoats.size(); i++)
			{
				ArrayList<BoatPosition> curBoatPositions = this.getBoatPositions(raceId, curRetiredBoats.get(i).getBoat_id_in_race());
				curRetiredBoats.get(i).setBoatPositions(curBoatPositions);
			}
		}
		return curRetiredBoats;
	}

	/**
	 * Calculate the distance logged for that boat from start till the given time
	 *
	 * @param raceId
	 *            id of the race
	 * @param boat_id_in_race
	 *            id of the boat in the race
	 * @param comparePositionTimeMilli
	 *            time in milliseconds up to which the distance is summed
	 * @return the sailed distance
	 */
	public double getSailedDistance(int raceId, int boat_id_in_race, long comparePositionTimeMilli)
	{
		double logDistance = 0;
		// we have to loop over all the positions
		ArrayList<BoatPosition> curBoatPositions = this.getBoatPositions(raceId, boat_id_in_race);

		// Fewer than two positions means no leg, so the distance is 0.
		if (curBoatPositions.size() < 2)
		{
			return logDistance;
		}

		// Each leg that ends at or before the time is added. Example: with positions at t = 10,
		// 20, 30 and a time of 20, only the leg 10→20 is counted.
		for (int posI = 0; posI < (curBoatPositions.size() - 1); posI++)
		{
			if (curBoatPositions.get(posI + 1).getPosition_time() <= comparePositionTimeMilli)
			{
				logDistance += GeoMath.distance(curBoatPositions.get(posI).getLatitude(), curBoatPositions.get(posI).getLongitude(),
						curBoatPositions.get(posI + 1).getLatitude(), curBoatPositions.get(posI + 1).getLongitude());
			}
		}

		return logDistance;
	}

	/**
	 * Method to get only boats that are still sailing and that have not been retired from a given race
	 *
	 * @param raceId
	 *            the raceId for which we wants all racing boats
	 * @return ArrayList<RaceBoat> ocean racetracking boats that are racing still
	 */
	public ArrayList<RaceBoat> getSailingBoats(int raceId)
	{
		ArrayList<RaceBoat> curSailingBoats = new ArrayList<>();

		{
			// Boats with both retired and arrived at 0, whether or not they are displayed.
			String sSQL = "SELECT " + "boat_id_in_race, " + "name, " + "boat_class, " + "display_color, " + "polar, " + "rating, " + "skipper, "
					+ "display, " + "retired, " + "arrived, " + "arrival_time " + "FROM boat " + "WHERE race_id = " + raceId + " "
					+ "AND retired = 0 AND arrived = 0 " + "ORDER BY boat_id_in_race";

			Cursor cursor = DATABASE.rawQuery(sSQL, null);

			if (cursor.moveToFirst())
			{
				while (!cursor.isAfterLast())
				{
					RaceBoat curBoat = new RaceBoat();

					curBoat.setBoat_id_in_race(Integer.parseInt(cursor.getString(0)));
					curBoat.setName(cursor.getString(1));
					curBoat.setBoat_class(cursor.getString(2));
					curBoat.setDisplay_color(cursor.getString(3));
					curBoat.setPolar(cursor.getString(4));
					curBoat.setRating(Double.parseDouble(cursor.getString(5)));
					curBoat.setSkipper(cursor.getString(6));
					curBoat.setDisplay(Integer.parseInt(cursor.getString(7)) != 0);
					curBoat.setRetired(Integer.parseInt(cursor.getString(8)) != 0);
					curBoat.setArrived(Integer.parseInt(cursor.getString(9)) != 0);
					curBoat.setArrival_datetime(cursor.getLong(10));

					// Add the boat to the list
					curSailingBoats.add(curBoat);

					cursor.moveToNext();
				}
			}
			// Close
			cursor.close();

			// Now fills the positions of the boats
			for (int i = 0; i < curSailingBoats.size(); i++)
			{
				ArrayList<BoatPosition> curBoatPositions = this.getBoatPositions(raceId, curSailingBoats.get(i).getBoat_id_in_race());
				curSailingBoats.get(i).setBoatPositions(curBoatPositions);
			}
		}
		return curSailingBoats;
	}

	/**
	 * Method to check if a boat_id_in_race is not yet used in that race
	 *
	 * @param raceId
	 *            id of the race
	 * @param boat_id_in_race
	 *            id of the boat in the race
	 * @return true if no boat of the race has that id
	 */
	public boolean isBoatIdInRaceUnique(int raceId, int boat_id_in_race)
	{
		int mCount = 0;
		String sSQL = "SELECT count(*) as boat_count FROM boat WHERE race_id = " + raceId + " AND boat_id_in_race = " + boat_id_in_race;

		Cursor cursor = DATABASE.rawQuery(sSQL, null);

		if (cursor.moveToFirst())
		{
			mCount = cursor.getInt(cursor.getColumnIndex("boat_count"));
		}
		// Close
		cursor.close();

		// True when no boat of this race has the id.
		return mCount <= 0;
	}

	/**
	 * Method to check if the database is open
	 *
	 * @return true is the database is open
	 */
	public boolean isOpen()
	{
		return DATABASE.isOpen();
	}

	/**
	 * BEGIN a transaction
	 *
	 */
	public void mBeginTransaction()
	{

		// Each call must be matched by exactly one mCommitTransaction. The import methods pair
		// them through finally blocks.
		DATABASE.beginTransaction();
	}

	/**
	 * Marks the current transaction successful and ENDs it
	 *
	 */
	public void mCommitTransaction()
	{

		// Always marks the transaction successful, so every statement run since mBeginTransaction
		// is kept, even when a caller reaches this from a finally block after an exception. Each
		// call must match one earlier mBeginTransaction; with no open transaction the database
		// throws IllegalStateException.
		DATABASE.setTransactionSuccessful();
		DATABASE.endTransaction();
	}

	/**
	 * Method to check if the database is opened
	 *
	 * @return int value for OpenOK (1), KO (0)
	 */
	public int mIsOpen()
	{
		int localRet = 0;
		if (DATABASE.isOpen())
		{
			localRet = 1;
		}
		else
		{
			localRet = 0;
		}
		return localRet;
	}

	/**
	 * Method to open database
	 *
	 */
	public void mOpenDb()
	{
		// Replaces the static handle that every instance uses.
		DATABASE = OPENHELPER.getWritableDatabase();
	}

	/**
	 * Deletes a boat from the boat table
	 *
	 * @param raceId
	 *            id of the race of the boat
	 * @param boat_id_in_race
	 *            id of the boat in the race
	 */
	public void deleteBoat(int raceId, int boat_id_in_race)
	{
		// Removes only the boat row; its positions in the position table are left in place.
		DATABASE.execSQL("DELETE FROM boat WHERE race_id = " + raceId + " AND boat_id_in_race = " + boat_id_in_race);
	}

	/**
	 * Method to delete one race given a race id
	 *
	 * @param raceId
	 *            raceId of the race that we are deleting
	 */
	public void deleteRace(int raceId)
	{
		// Races, boats and positions are linked only by race_id with no foreign keys, so each
		// table is cleared explicitly.
		DATABASE.execSQL("DELETE FROM race WHERE id = " + raceId);

		// Also delete old boat and position for that boat from the db if any
		DATABASE.execSQL("DELETE FROM boat WHERE race_id = " + raceId);
		DATABASE.execSQL("DELETE FROM position WHERE race_id = " + raceId);

		// Also resets the active race preferences
		SharedPreferences mSharedpref = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
		SharedPreferences.Editor prefsEditor;
		prefsEditor = mSharedpref.edit();
		prefsEditor.putString("active_race_racecourse", "");
		prefsEditor.putString("active_race_ranking_waypoint", "");
		prefsEditor.putString("active_race_start_date", "");
		prefsEditor.putString("active_race_start_time", "00:00");
		prefsEditor.commit();

	}

	/**
	 * Method to update one boat for one race. Updates all the boat columns at once
	 *
	 * @param raceId
	 *            id of the race of the chosen boat to be updated
	 * @param boat
	 *            Boat to be updated
	 */
	public void updateBoat(int raceId, RaceBoat boat)
	{
		// boat_id_in_race is set to the same value used in the WHERE clause, so this can't
		// renumber a boat. Numbers and flags are concatenated into the SQL; the four text columns
		// are bound.
		String sSQL = "UPDATE boat SET " + "boat_id_in_race = " + boat.getBoat_id_in_race() + "," + "name = ?," + "boat_class = ?," + "skipper = ?,"
				+ "polar = ?," + "rating = " + boat.getRating() + "," + "display_color = " + boat.getDisplay_color() + "," + "display = "
				+ (boat.isDisplay() ? 1 : 0) + "," + "retired = " + (boat.isRetired() ? 1 : 0) + "," + "arrived = " + (boat.isArrived() ? 1 : 0) + ","
				+ "arrival_time = " + boat.getArrival_datetime() + " " + "WHERE race_id = " + raceId + " " + "AND boat_id_in_race = "
				+ boat.getBoat_id_in_race();
		// String.valueOf turns a null field into the text null, and that text is what gets stored.
		DATABASE.execSQL(sSQL, new Object[]{String.valueOf(boat.getName()), String.valueOf(boat.getBoat_class()), String.valueOf(boat.getSkipper()),
				String.valueOf(boat.getPolar())});
	}

	/**
	 * Method to update display property of a boat belonging to a race
	 *
	 * @param raceId
	 *            id of the race of the chosen boat to be updated
	 * @param boat
	 *            Boat to be updated
	 */
	public void updateBoatDisplay(int raceId, RaceBoat boat)
	{
		String sSQL = "UPDATE boat SET " + "display = " + (boat.isDisplay() ? 1 : 0) + " " + "WHERE race_id = " + raceId + " "
				+ "AND boat_id_in_race = " + boat.getBoat_id_in_race();
		DATABASE.execSQL(sSQL);
		Log.d(TAG, "Raceboat " + boat.getName() + " display set to " + boat.isDisplay() + "(" + (boat.isDisplay() ? 1 : 0) + ")");
	}

	/**
	 * Method to update the ranking_gross ranking property of a boat belonging to a race
	 *
	 * @param raceId
	 *            id of the race of the chosen boat to be updated
	 * @param boat
	 *            Boat to be updated
	 */
	public void updateBoatRankingGross(int raceId, RaceBoat boat)
	{
		String sSQL = "UPDATE boat SET " + "ranking_gross = " + boat.getRanking_gross() + " " + "WHERE race_id = " + raceId + " "
				+ "AND boat_id_in_race = " + boat.getBoat_id_in_race();
		DATABASE.execSQL(sSQL);
	}

	/**
	 * Method to update the ranking_gross class ranking property of a boat belonging to a race
	 *
	 * @param raceId
	 *            id of the race of the chosen boat to be updated
	 * @param boat
	 *            Boat to be updated
	 */
	public void updateBoatRankingGrossClass(int raceId, RaceBoat boat)
	{
		String sSQL = "UPDATE boat SET " + "ranking_gross_class = " + boat.getRanking_gross_class() + " " + "WHERE race_id = " + raceId + " "
				+ "AND boat_id_in_race = " + boat.getBoat_id_in_race();
		DATABASE.execSQL(sSQL);
	}

	/**
	 * Method to update the ranking_net ranking property of a boat belonging to a race
	 *
	 * @param raceId
	 *            id of the race of the chosen boat to be updated
	 * @param boat
	 *            Boat to be updated
	 */
	public void updateBoatRankingNet(int raceId, RaceBoat boat)
	{
		String sSQL = "UPDATE boat SET " + "ranking_net = " + boat.getRanking_net() + " " + "WHERE race_id = " + raceId + " "
				+ "AND boat_id_in_race = " + boat.getBoat_id_in_race();
		DATABASE.execSQL(sSQL);
	}

	/**
	 * Method to update the ranking_net class ranking property of a boat belonging to a race
	 *
	 * @param raceId
	 *            id of the race of the chosen boat to be updated
	 * @param boat
	 *            Boat to be updated
	 */
	public void updateBoatRankingNetClass(int raceId, RaceBoat boat)
	{
		String sSQL = "UPDATE boat SET " + "ranking_net_class = " + boat.getRanking_net_class() + " " + "WHERE race_id = " + raceId + " "
				+ "AND boat_id_in_race = " + boat.getBoat_id_in_race();
		DATABASE.execSQL(sSQL);
	}

	/**
	 * Update the start time for a given race
	 *
	 * @param raceId
	 *            id of the race
	 * @param start_time
	 *            new start time in milliseconds
	 */
	public void updateRaceStartTime(int raceId, long start_time)
	{
		DATABASE.execSQL("UPDATE race SET start_time = " + start_time + " WHERE id = " + raceId);

	}

	/**
	 * Update the racecourse filename for a race
	 *
	 * @param raceId
	 *            id of the race
	 * @param racecourseFileName
	 *            name of the racecourse file
	 */
	public void updateRacecourse(int raceId, String racecourseFileName)
	{
		String sSql = "UPDATE race SET race_course_file_name = ? WHERE id = " + raceId;
		DATABASE.execSQL(sSql, new Object[]{String.valueOf(racecourseFileName)});
	}

	/**
	 * Update the ranking waypoint for a race
	 *
	 * @param raceId
	 *            id of the race
	 * @param waypoint
	 *            ranking waypoint
	 */
	public void updateRankingWaypoint(int raceId, String waypoint)
	{
		String sSql = "UPDATE race SET ranking_point = ? WHERE id = " + raceId;
		DATABASE.execSQL(sSql, new Object[]{String.valueOf(waypoint)});
	}

	/**
	 * Updated the reference id of a boat to compute delta position for a race
	 *
	 * @param raceId
	 *            id of the race
	 * @param reference_boat_id_in_race2
	 *            id in the race of the reference boat
	 */
	public void updateReferenceBoatId(int raceId, int reference_boat_id_in_race2)
	{
		DATABASE.execSQL("UPDATE race SET reference_boat_id_in_race = " + reference_boat_id_in_race2 + " WHERE id = " + raceId);

	}

	/**
	 * A class managing databases. Every method which opens database will use this class
	 *
	 */
	public static class OpenHelper extends SQLiteOpenHelper
	{
		private static final String DATABASE_NAME = "racetracking.db";
		/**
		 * Any change to this number runs onUpgrade, which drops all tables and their data.
		 */
		private static final int DATABASE_VERSION = 7;

		// Singleton to allow only one instance of the DB during application lifetime
		public static OpenHelper myInstance;

		/**
		 * Constructor that initializes the database tables
		 *
		 * @param context
		 *            context used to open the database
		 */
		private OpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Get Singleton instance
		 *
		 * @return Instance object
		 */
		public static OpenHelper getInstance(Context context)
		{
			if (myInstance == null)
			{
				// The application context is kept, so no activity is held for the singleton's
				// lifetime.
				myInstance = new OpenHelper(context.getApplicationContext());
			}
			return myInstance;
		}

		/**
		 * creates the database tables
		 *
		 * @param db
		 *            the database
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// race.name is UNIQUE, which is why the imports delete a same-named race before
			// inserting.
			db.execSQL(
					"CREATE TABLE race (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, position_file_type TEXT, position_header TEXT, modified LONG, created LONG, start_time LONG, race_course_file_name TEXT,start_point TEXT,ranking_point TEXT,reference_boat_id_in_race INTEGER)");

			db.execSQL(
					"CREATE TABLE boat (id INTEGER PRIMARY KEY AUTOINCREMENT, race_id INTEGER NOT NULL, name TEXT, boat_class TEXT, hull_count INTEGER, length DOUBLE, width DOUBLE, display_color INTEGER, polar TEXT, boat_id_in_race INTEGER NOT NULL, free_text_1 TEXT, rating DOUBLE, display INTEGER, skipper TEXT, free_text_2 TEXT, free_text_3 TEXT, arrived INTEGER,arrival_time LONG,retired INTEGER,ranking_gross INTEGER,ranking_net INTEGER,ranking_gross_class INTEGER,ranking_net_class INTEGER,modified LONG, created LONG);");

			// No unique key on position, so the import methods delete rows matching race, boat and
			// time before inserting.
			db.execSQL(
					"CREATE TABLE position (id INTEGER PRIMARY KEY AUTOINCREMENT, race_id INTEGER, boat_id_in_race INTEGER, latitude DOUBLE, longitude DOUBLE, position_time LONG, created LONG);");
		}

		/**
		 * Upgrades the database to a new version
		 *
		 * @param db
		 *            the database
		 * @param oldVersion
		 *            version of the existing database
		 * @param newVersion
		 *            version to upgrade to
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Every version change discards all races, boats and positions rather than migrating
			// them. Downgrades go to SQLiteOpenHelper's default onDowngrade, which throws.
			db.execSQL("DROP TABLE IF EXISTS race;");
			db.execSQL("DROP TABLE IF EXISTS boat;");
			db.execSQL("DROP TABLE IF EXISTS position;");
			onCreate(db);

			// Also resets the active race preferences
			SharedPreferences mSharedpref = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
			SharedPreferences.Editor prefsEditor;
			prefsEditor = mSharedpref.edit();
			prefsEditor.putString("active_race_racecourse", "");
			prefsEditor.putString("active_race_ranking_waypoint", "");
			prefsEditor.putString("active_race_start_date", "");
			prefsEditor.putString("active_race_start_time", "00:00");
			prefsEditor.commit();
		}
	}
}
