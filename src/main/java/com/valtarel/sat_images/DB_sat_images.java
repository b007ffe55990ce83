/*
 * Keeps a local SQLite catalogue of satellite image products and a separate record of downloaded
 * image files, and answers the lookups built on them. The sat_images table is rebuilt from a CSV
 * file in the app's external files directory. The sat_images_files table holds one row per file
 * name, with an effective time and an update stamp. Every query goes through the static helper and
 * database fields that all instances share, so some instance must open the database (through the
 * Boolean constructor or mOpenDb) before any query runs. The insert statements are compiled only
 * by the Boolean constructor, and both populateSatImages and insertSatImageFile depend on them.
 */
package com.valtarel.sat_images;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.valtarel.paid.SailGribApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DB_sat_images
{
    public static final String TAG = DB_sat_images.class.getSimpleName();
    /**
     * Static, so every instance shares one helper; calling close() on any instance closes it for
     * all of them.
     */
    public static OpenHelper openHelper = null;
    /**
     * Shared handle used by every query. It stays null until the Boolean constructor or mOpenDb
     * assigns it, so a query that runs before either of those has no connection to use.
     */
    public static SQLiteDatabase database = null;
    /**
     * Defaults to true, which turns on the verbose logging in the count and import code, including
     * a file length read at the start of each import.
     */
    public boolean debug = true;
    /**
     * Has no initializer, so it is null when a constructor starts; both constructors then take the
     * application context.
     */
    public Context context;
    /**
     * Has 27 positional placeholders in the column order of the insert text; populateSatImages
     * binds them by index, so the column list and the bind order must change together.
     */
    public SQLiteStatement insertImageStatement;
    /**
     * Four placeholders, in this order: id, file_name, effective_time, updated.
     */
    public SQLiteStatement insertFileStatement;

    /**
     * Gets the shared helper but does not open the database or compile the statements. Callers
     * must use mOpenDb, or build an instance with the Boolean constructor, before running queries.
     */
    public DB_sat_images()
    {
        if (context == null)
            context = SailGribApp.getAppContext();
        openHelper = OpenHelper.getInstance(context);
    }

    /**
     * Returns the last dot and everything after it, e.g. "a.b.png" gives ".png"; a name with no
     * dot gives "" and null gives null. The dot is kept so callers can append the result straight
     * onto a base name.
     */
    public static String getFileExtension(final String name)
    {
        if (name == null) return null;
        int dot = name.lastIndexOf(".");
        if (-1 == dot) return "";
        else return name.substring(dot, name.length());
    }

    /**
     * Uses a comma as the separator and a double quote as the quote character.
     */
    public static List<String> parseLine(final String line)
    {
        return parseLine(line, ',', '"');
    }

    /**
     * Closing the helper closes the connection it opened; because the helper is static, every
     * instance loses that connection.
     */
    public void close()
    {
        if (openHelper != null)
            openHelper.close();
    }

    /**
     * Reads one catalogue row by id, taking columns by position, so the select list order must
     * match the i++ sequence below. When no row matches, a new SatImage is still returned with
     * default fields, so a miss can't be told apart from the result alone. The id column isn't
     * selected, so it is never set on the result.
     */
    public SatImage getSatImage(final int id)
    {
        String[] args = {String.valueOf(id)};
        Cursor cursor = database.rawQuery("SELECT rank, source,mercator,zone,westlong,northlat,eastlong,southlat,type,data,description,reference_time,effective_time,file_name,url,rotate_clockwise,map_width,map_height,west_ref_x,west_ref_lon, east_ref_x, east_ref_lon,south_ref_y,south_ref_lat, size,updated from sat_images WHERE id = ?", args);
        SatImage s = new SatImage();

        if (cursor.moveToFirst())
        {
            int i = 0;
            s.setRank(cursor.getInt(i++));
            s.setSource(cursor.getString(i++));
            s.setMercator(cursor.getInt(i++));
            s.setZone(cursor.getString(i++));
            s.setWestlong(cursor.getDouble(i++));
            s.setNorthlat(cursor.getDouble(i++));
            s.setEastlong(cursor.getDouble(i++));
            s.setSouthlat(cursor.getDouble(i++));
            s.setType(cursor.getString(i++));
            s.setData(cursor.getString(i++));
            s.setDescription(cursor.getString(i++));
            s.setReference_time(cursor.getInt(i++));
            s.setEffective_time(cursor.getInt(i++));
            s.setFile_name(cursor.getString(i++));
            s.setUrl(cursor.getString(i++));
            // populateSatImages stores rotate_clockwise as an integer; here it is read back as a
            // float.
            s.setRotate_clockwise(cursor.getFloat(i++));
            s.setMap_width(cursor.getInt(i++));
            s.setMap_height(cursor.getInt(i++));
            s.setWest_ref_x(cursor.getInt(i++));
            s.setWest_ref_lon(cursor.getDouble(i++));
            s.setEast_ref_x(cursor.getInt(i++));
            s.setEast_ref_lon(cursor.getDouble(i++));
            s.setSouth_ref_y(cursor.getInt(i++));
            s.setSouth_ref_lat(cursor.getDouble(i++));
            s.setSize(cursor.getDouble(i++));
            s.setUpdated(cursor.getLong(i++));
        }
        cursor.close();

        return s;
    }

    /**
     * Returns every sat_images_files row in id order, which is insertion order because id is
     * AUTOINCREMENT. An empty table gives an empty list.
     */
    public ArrayList<SatImageFile> getSatImageEffectiveTimes()
    {
        Cursor cursor = database.rawQuery("SELECT id, file_name, effective_time, updated from sat_images_files ORDER BY id", null);
        ArrayList<SatImageFile> effective_times = new ArrayList<>();
        if (cursor.moveToFirst())
        {
            while (!cursor.isAfterLast())
            {
                SatImageFile sif = new SatImageFile();
                int i = 0;
                sif.setId(cursor.getInt(i++));
                sif.setFile_name(cursor.getString(i++));
                sif.setEffective_time(cursor.getLong(i++));
                // This is the last column, so i is not advanced.
                sif.setUpdated(cursor.getLong(i));
                effective_times.add(sif);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return effective_times;
    }

    /**
     * Returns 0 when no row has this name. insertSatImageFile also stores 0 until an update, so a
     * 0 result doesn't show whether the file is recorded; isSatImageFileinDb answers that.
     */
    public long getSatImageFileEffectiveTime(String zfile_name)
    {
        String sql = "SELECT  effective_time FROM sat_images_files WHERE file_name = ?";
        Cursor c = database.rawQuery(sql, new String[]{String.valueOf(zfile_name)});
        long effective_time = 0;
        if (c.moveToFirst())
        {
            effective_time = c.getLong(c.getColumnIndex("effective_time"));
        }
        c.close();
        return effective_time;
    }

    public String[] getSatImageFileNames()
    {
        ArrayList<String> result = new ArrayList<>();
        Cursor mCursor = database.rawQuery("SELECT file_name FROM sat_images ORDER BY rank ASC", null);
        if (mCursor.moveToFirst())
        {
            while (!mCursor.isAfterLast())
            {
                // The regex removes the last dot and the characters after it, e.g. "img.v2.jpg"
                // gives "img.v2"; a name with no dot is kept whole.
                result.add(mCursor.getString(0).replaceFirst("[.][^.]+$", ""));
                mCursor.moveToNext();
            }
        }
        mCursor.close();

        return result.toArray(new String[result.size()]);
    }

    /**
     * Any exception is logged and 0 is returned, so 0 means either an empty table or a failed
     * query.
     */
    public int getSatImageFilesCount()
    {
        int mCount = 0;
        try
        {
            String query = "SELECT count(*) as mCount " + "FROM sat_images_files";
            Cursor mcursor = database.rawQuery(query, null);
            if (mcursor.moveToFirst())
                mCount = mcursor.getInt(mcursor.getColumnIndex("mCount"));
            mcursor.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "" + e.getMessage());
        }
        return mCount;
    }

    /**
     * All four values must match exactly. When several rows match, the one with the lowest rank
     * wins; when none match, the result is -1.
     */
    public int getSatImageId(final String zone, final String source, final String type, final String descripion)
    {
        String[] args = {zone, source, type, descripion};
        Cursor idCursor = database.rawQuery("SELECT id FROM sat_images WHERE zone = ? AND source = ? AND type = ? AND description = ? ORDER BY rank ASC", args);
        int id = -1;
        if (idCursor.moveToFirst())
            id = idCursor.getInt(idCursor.getColumnIndex("id"));
        idCursor.close();

        return id;
    }

    public String[] getSatImageTypes()
    {
        ArrayList<String> result = new ArrayList<>();
        // Same query as getTypes: distinct types in ascending order.
        Cursor mCursor = database.rawQuery("SELECT DISTINCT type FROM sat_images ORDER BY type ASC", null);
        if (mCursor.moveToFirst())
        {
            while (!mCursor.isAfterLast())
            {
                result.add(mCursor.getString(0));
                mCursor.moveToNext();
            }
        }
        mCursor.close();
        return result.toArray(new String[result.size()]);
    }

    public String[] getSatImages(final String zone, final String source, final String type)
    {
        String[] args = {zone, source, type};
        ArrayList<String> result = new ArrayList<>();
        // Descriptions come back in rank order for the given zone, source and type; no match gives
        // an empty array.
        Cursor mCursor = database.rawQuery("SELECT description FROM sat_images WHERE zone = ? AND source = ? AND type = ? ORDER BY rank ASC", args);
        if (mCursor.moveToFirst())
        {
            while (!mCursor.isAfterLast())
            {
                result.add(mCursor.getString(0));
                mCursor.moveToNext();
            }
        }
        mCursor.close();

        return result.toArray(new String[result.size()]);
    }

    /**
     * Same pattern as getSatImageFilesCount: an exception is logged and 0 is returned. The only
     * difference is the debug log of the count.
     */
    public int getSatelliteImageCount()
    {
        int mCount = 0;
        try
        {
            String query = "SELECT count(*) as mCount " + "FROM sat_images";
            Cursor mcursor = database.rawQuery(query, null);
            if (mcursor.moveToFirst())
                mCount = mcursor.getInt(mcursor.getColumnIndex("mCount"));
            mcursor.close();

            if (debug) Log.v(TAG, "getCurrentCount = " + mCount);
        }
        catch (Exception e)
        {
            Log.e(TAG, "" + e.getMessage());
        }
        return mCount;

    }

    /**
     * In both branches, the zone argument is wrapped in % and matched against the source column. A
     * non-empty search_text also requires the text to appear in at least one of six columns. Only
     * 13 columns are selected, so the other SatImage fields stay at their defaults.
     */
    public ArrayList<SatImage> getSatelliteImagesLike(final String zone, final String search_text)
    {
        ArrayList<SatImage> image_list = new ArrayList<>();
        Cursor c;
        String queried = "";
        if (search_text.length() > 0)
        {
            // Seven values fill the seven placeholders in order: the first is the source filter,
            // the other six are the search columns. A % or _ inside zone or search_text acts as a
            // LIKE wildcard.
            String[] args = {"%" + zone + "%", "%" + search_text + "%", "%" + search_text + "%", "%" + search_text + "%", "%" + search_text + "%", "%" + search_text + "%", "%" + search_text + "%"};
            queried = "SELECT source, zone, type, data, description, file_name, rank,westlong,northlat,eastlong,southlat, url, mercator FROM sat_images  WHERE (source LIKE ? AND (source LIKE ? OR zone LIKE ? OR type LIKE ? OR data LIKE ? OR description LIKE ? OR file_name LIKE ?))  ORDER BY rank ASC";
            c = database.rawQuery(queried, args);
        }
        else
        {
            queried = "SELECT source, zone, type, data, description, file_name, rank,westlong,northlat,eastlong,southlat, url, mercator FROM sat_images  WHERE source LIKE ? ORDER BY rank ASC";
            c = database.rawQuery(queried, new String[]{"%" + zone + "%"});
        }
        if (c.moveToFirst())
        {
            while (!c.isAfterLast())
            {
                int i = 0;
                SatImage cell = new SatImage();
                cell.setSource(c.getString(i++));
                cell.setZone(c.getString(i++));
                cell.setType(c.getString(i++));
                cell.setData(c.getString(i++));
                cell.setDescription(c.getString(i++));
                cell.setFile_name(c.getString(i++));
                cell.setRank(c.getInt(i++));
                cell.setWestlong(c.getDouble(i++));
                cell.setNorthlat(c.getDouble(i++));
                cell.setEastlong(c.getDouble(i++));
                cell.setSouthlat(c.getDouble(i++));
                cell.setUrl(c.getString(i++));
                // This is the last column, so i is not advanced.
                cell.setMercator(c.getInt(i));
                image_list.add(cell);
                c.moveToNext();
            }
        }
        c.close();

        return image_list;
    }

    public String[] getSatelliteImagessFileNames()
    {
        ArrayList<String> result = new ArrayList<>();
        // Same query and extension stripping as getSatImageFileNames.
        Cursor mCursor = database.rawQuery("SELECT file_name FROM sat_images ORDER BY rank ASC", null);
        if (mCursor.moveToFirst())
        {
            while (!mCursor.isAfterLast())
            {
                result.add(mCursor.getString(0).replaceFirst("[.][^.]+$", ""));
                mCursor.moveToNext();
            }
        }
        mCursor.close();

        return result.toArray(new String[result.size()]);
    }

    /**
     * The LIKE pattern matches any substring, so "abc" also matches "xabc.jpg". The size comes
     * from the first row found, and 0 is returned when there is none.
     */
    public double getSize(final String image_file_name)
    {
        double size = 0;
        String[] args = {"%" + image_file_name + "%"};
        Cursor myCursor = database.rawQuery("SELECT size FROM sat_images WHERE file_name LIKE ?", args);
        if (myCursor.moveToFirst())
        {
            size = myCursor.getDouble(myCursor.getColumnIndex("size"));
        }
        myCursor.close();

        return size;
    }

    public String[] getSources(final String type, final String zone)
    {
        String[] args = {type, zone};
        ArrayList<String> result = new ArrayList<String>();
        // Distinct sources for one type and zone, in ascending order; exact matches only.
        Cursor mCursor = database.rawQuery("SELECT DISTINCT source FROM sat_images WHERE type = ? AND zone = ? ORDER BY source ASC", args);
        if (mCursor.moveToFirst())
        {
            while (!mCursor.isAfterLast())
            {
                result.add(mCursor.getString(0));
                mCursor.moveToNext();
            }
        }
        mCursor.close();

        return result.toArray(new String[result.size()]);
    }

    public String[] getTypes()
    {
        ArrayList<String> result = new ArrayList<String>();
        Cursor mCursor = database.rawQuery("SELECT DISTINCT type FROM sat_images ORDER BY type ASC", null);
        if (mCursor.moveToFirst())
        {
            while (!mCursor.isAfterLast())
            {
                result.add(mCursor.getString(0));
                mCursor.moveToNext();
            }
        }
        mCursor.close();

        return result.toArray(new String[result.size()]);
    }

    public String[] getZones(final String type)
    {
        String[] args = {type};
        ArrayList<String> result = new ArrayList<String>();
        // Distinct zones for one type, in ascending order.
        Cursor mCursor = database.rawQuery("SELECT DISTINCT zone FROM sat_images WHERE type = ? ORDER BY zone ASC", args);
        if (mCursor.moveToFirst())
        {
            while (!mCursor.isAfterLast())
            {
                result.add(mCursor.getString(0));
                mCursor.moveToNext();
            }
        }
        mCursor.close();

        return result.toArray(new String[result.size()]);
    }

    /**
     * Records a file name. Binding a null id lets AUTOINCREMENT assign one, effective_time starts
     * at 0 until updateSatImageFileEffectiveTime sets it, and updated is the current time in ms.
     * Because file_name is UNIQUE, a repeated name raises SQLiteConstraintException, which is only
     * logged.
     */
    public void insertSatImageFile(String sfile_name)
    {
        try
        {
            int i = 1;
            insertFileStatement.bindNull(i++);
            insertFileStatement.bindString(i++, sfile_name);
            insertFileStatement.bindLong(i++, 0);
            insertFileStatement.bindLong(i, System.currentTimeMillis());
            insertFileStatement.executeInsert();
            // This line is skipped when the insert fails, but the next call rebinds all four
            // parameters, so earlier values are overwritten.
            insertFileStatement.clearBindings();
        }
        catch (SQLiteConstraintException e)
        {
            Log.e(TAG, " " + e.getMessage());
        }
    }

    public boolean isOpen()
    {
        return database.isOpen();
    }

    /**
     * Only whether a row exists matters here; the selected value is never read.
     */
    public boolean isSatImageFileinDb(String zfile_name)
    {
        String sql = "SELECT  effective_time FROM sat_images_files WHERE file_name = ?";
        Cursor c = database.rawQuery(sql, new String[]{String.valueOf(zfile_name)});
        boolean found = c.moveToFirst();
        c.close();
        return found;
    }

    public void mBeginTransaction()
    {
        // Must be closed by mCommitTransaction on the same thread, because Android ties a
        // transaction to the thread that began it.
        database.beginTransaction();
    }

    public void mCommitTransaction()
    {
        // Marking the transaction successful before ending it makes every write since
        // mBeginTransaction persist; this class has no rollback path.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    public int mIsOpen()
    {
        // Integer form of isOpen: 1 when open, 0 when closed.
        return database.isOpen() ? 1 : 0;
    }

    public void mOpenDb()
    {
        // The first call creates the file or upgrades its schema through OpenHelper; later calls
        // return the same connection while it stays open.
        database = openHelper.getWritableDatabase();
    }

    /**
     * Replaces the whole catalogue with the CSV contents. The delete runs before and outside the
     * transaction, so a missing or unreadable file leaves the table empty. The first line is
     * treated as a header. Lines that parse to fewer than two fields, such as blank lines, are
     * skipped. Every other row needs at least 25 fields in a fixed order; fewer fields, or text in
     * a numeric field, throws and ends the loop.
     */
    public void populateSatImages()
    {
        // We delete all the data
        long start_time = System.currentTimeMillis();
        database.execSQL("delete from sat_images");
        FileInputStream satImageListFis = null;
        BufferedReader satImageListBr = null;
        boolean transactionOpen = false;
        try
        {
            if (debug)
            {
                // Used only for the log line below; File.length returns 0 for a missing file, so
                // this step doesn't throw.
                File satelliteImageListFile = new File(SailGribApp.getAppContext().getExternalFilesDir(null) + "/satimagelist.csv");
                Log.d(TAG, "satelliteImageListFile: " + satelliteImageListFile.length());
            }

            satImageListFis = new FileInputStream(SailGribApp.getAppContext().getExternalFilesDir(null) + "/satimagelist.csv");
            satImageListBr = new BufferedReader(new InputStreamReader(satImageListFis, "UTF-8"));
            String line = "";
            List<String> rowFields;
            int entryCount = 0;

            // Putting all the inserts in one transaction avoids a separate commit for each row.
            mBeginTransaction();
            transactionOpen = true;
            Log.v(TAG, "Inserting into the satellite images table");
            while ((line = satImageListBr.readLine()) != null)
            {
                entryCount++;
                // entryCount counts every line read, including skipped ones, so only the very
                // first line is treated as the header.
                if (entryCount > 1) // Skip header
                {
                    rowFields = parseLine(line);
                    if (rowFields.size() > 1)
                    {
                        if (debug)
                            Log.d(TAG, "inserting ref data for sat image : " + rowFields.get(3));
                        // Parameter 1 is the id, bound to null for AUTOINCREMENT. CSV field k goes
                        // to parameter k+2, e.g. rank (field 0) goes to parameter 2 and size
                        // (field 24) to parameter 26.
                        int i = 1;
                        insertImageStatement.bindNull(i++);  // ID
                        insertImageStatement.bindLong(i++, Integer.parseInt(rowFields.get(0)));  // rank
                        insertImageStatement.bindString(i++, rowFields.get(1));  // source
                        insertImageStatement.bindLong(i++, Integer.parseInt(rowFields.get(2)));  // mercator
                        insertImageStatement.bindString(i++, rowFields.get(3));  // zone
                        insertImageStatement.bindDouble(i++, Double.parseDouble(rowFields.get(4))); //westlong,
                        insertImageStatement.bindDouble(i++, Double.parseDouble(rowFields.get(5)));  //northlat
                        insertImageStatement.bindDouble(i++, Double.parseDouble(rowFields.get(6)));  //eastlong
                        insertImageStatement.bindDouble(i++, Double.parseDouble(rowFields.get(7)));  //southlat
                        insertImageStatement.bindString(i++, rowFields.get(8));  //type
                        insertImageStatement.bindString(i++, rowFields.get(9));  //data
                        insertImageStatement.bindString(i++, rowFields.get(10));  //description
                        insertImageStatement.bindLong(i++, Integer.parseInt(rowFields.get(11)));  // reference_time
                        insertImageStatement.bindLong(i++, Integer.parseInt(rowFields.get(12)));  // effective_time
                        insertImageStatement.bindString(i++, rowFields.get(13));  //file_name
                        insertImageStatement.bindString(i++, rowFields.get(14));  //url
                        insertImageStatement.bindLong(i++, Integer.parseInt(rowFields.get(15)));  // rotate_clockwise
                        insertImageStatement.bindLong(i++, Integer.parseInt(rowFields.get(16)));  // map_width
                        insertImageStatement.bindLong(i++, Integer.parseInt(rowFields.get(17)));  // map_height
                        insertImageStatement.bindLong(i++, Integer.parseInt(rowFields.get(18)));  // west_ref_x
                        insertImageStatement.bindDouble(i++, Double.parseDouble(rowFields.get(19)));  // west_ref_lon
                        insertImageStatement.bindLong(i++, Integer.parseInt(rowFields.get(20)));  // east_ref_x
                        insertImageStatement.bindDouble(i++, Double.parseDouble(rowFields.get(21)));  // east_ref_lon
                        insertImageStatement.bindLong(i++, Integer.parseInt(rowFields.get(22)));  // south_ref_y
                        insertImageStatement.bindDouble(i++, Double.parseDouble(rowFields.get(23)));  // south_ref_lat
                        insertImageStatement.bindDouble(i++, Double.parseDouble(rowFields.get(24)));  // size

                        // Parameter 27 stamps each row with the import time in ms.
                        insertImageStatement.bindLong(i, System.currentTimeMillis());  // Updated
                        insertImageStatement.executeInsert();
                        insertImageStatement.clearBindings();
                    }
                }
            }
            // The flag is cleared before the commit so that, after a normal finish, the finally
            // block does not end the transaction a second time.
            transactionOpen = false;
            mCommitTransaction();
            satImageListBr.close();
        }
        catch (FileNotFoundException e)
        {
            Log.e(TAG, "FileNotFoundException: " + e.getMessage(), e);
        }
        catch (IOException e)
        {
            Log.e(TAG, "IOException: " + e.getMessage(), e);
        }
        catch (NumberFormatException e)
        {
            Log.e(TAG, "NumberFormatException: " + e.getMessage(), e);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception: " + e.getMessage(), e);
        }
        finally
        {
            // a bad row stops the import: the rows before it stay
            if (transactionOpen)
                mCommitTransaction();
            try
            {
                // Closing the reader also closes the FileInputStream it wraps; the stream is
                // closed directly only when the reader was never built.
                if (satImageListBr != null)
                    satImageListBr.close();
                else if (satImageListFis != null)
                    satImageListFis.close();
            }
            catch (IOException e)
            {
                Log.e(TAG, "IOException: " + e.getMessage(), e);
            }
        }

        long finishTime = System.currentTimeMillis() - start_time;
        if (debug) Log.d(TAG, "Time to insert into the satellite image table :  " + finishTime + " milli seconds");
        // The count reflects the rows now stored; after a failed import, that is the rows
        // committed before the failure.
        Log.v(TAG, "Satellite images referenced in the satimagelist.csv file :  " + getSatelliteImageCount());
    }

    /**
     * Sets the effective time for one file name. The time is written into the SQL text as a
     * decimal literal, while the name is bound as a parameter. When no row matches, nothing
     * changes; the updated column is never touched here.
     */
    public void updateSatImageFileEffectiveTime(String zfile_name, long zefective_time)
    {
        String sql = "UPDATE sat_images_files SET effective_time = " + zefective_time + " WHERE file_name = ?";
        database.execSQL(sql, new Object[]{String.valueOf(zfile_name)});
    }

    public static List<String> parseLine(final String line, final char separator)
    {
        // Keeps the double quote as the quote character.
        return parseLine(line, separator, '"');
    }

    /**
     * Splits a line character by character. Inside a quoted section, separators are taken
     * literally. Examples: a,"b,c",d gives [a, b,c, d], and "x""y" gives [x"y] because a quote
     * reopened right after a closed quoted section adds a literal quote.
     */
    public static List<String> parseLine(final String line, char separator, char quote)
    {
        List<String> fields = new ArrayList<>();
        // The empty list this returns is skipped by populateSatImages through its size check.
        if (line == null || line.isEmpty()) return fields;
        // A space can't act as the quote or the separator; it is replaced by the defaults.
        if (quote == ' ')
            quote = '"';
        if (separator == ' ')
            separator = ',';
        StringBuffer curToken;
        curToken = new StringBuffer();

        final char[] chars = line.toCharArray();
        boolean inQuoteCell = false;
        // Set once a quoted section of the current field has been entered. It is what turns a
        // doubled quote into a literal quote, and it resets at each separator.
        boolean startCollectingChars = false;
        boolean lastCharWasQuote = false;
        for (final char c : chars)
        {
            if (inQuoteCell)
            {
                startCollectingChars = true;
                if (c == quote)
                {
                    inQuoteCell = false;
                    lastCharWasQuote = false;
                }
                else if (c == '\"')
                {
                    // Only the first double quote inside a quoted cell is kept
                    if (!lastCharWasQuote)
                    {
                        curToken.append(c);
                        lastCharWasQuote = true;
                    }
                }
                else
                {
                    curToken.append(c);
                }
            }
            else
            {
                if (c == quote)
                {
                    inQuoteCell = true;
                    // Tracing "x""y": the first quote opens, x is kept, the second quote closes,
                    // and the third quote reopens while startCollectingChars is true, so a quote
                    // is appended before y.
                    if (startCollectingChars)
                    {
                        curToken.append('"');
                    }
                }
                else if (c == separator)
                {
                    fields.add(curToken.toString());
                    curToken = new StringBuffer();
                    startCollectingChars = false;
                }
                else if (c == '\r')
                {
                    // Outside quotes a carriage return is dropped, so lines ending in CRLF parse
                    // the same as lines ending in LF; inside quotes it is kept.
                    continue;
                }
                else if (c == '\n')
                {
                    // A newline outside quotes ends parsing, and the rest of the line is ignored;
                    // the field collected so far is still added after the loop.
                    break;
                }
                else
                {
                    curToken.append(c);
                }
            }
        }
        // The last field is always added, even when empty, so "a," gives [a, ""] and a line
        // without separators gives one field.
        fields.add(curToken.toString());
        return fields;
    }

    /**
     * Opens the shared database, compiles both insert statements against that handle, and rebuilds
     * the catalogue if asked. This is the only constructor that makes the insert methods usable.
     */
    public DB_sat_images(Boolean populate_images)
    {
        if (context == null)
            context = SailGribApp.getAppContext();

        // We open the database
        openHelper = OpenHelper.getInstance(context);
        // On first use this runs onCreate; when the stored schema version is older than the
        // helper's, it runs onUpgrade.
        database = openHelper.getWritableDatabase();
        insertImageStatement = database.compileStatement("insert into sat_images (" +
                "id, " +
                "rank, " +
                "source," +
                "mercator," +
                "zone," +
                "westlong," +
                "northlat," +
                "eastlong," +
                "southlat," +
                "type," +
                "data," +
                "description," +
                "reference_time," +
                "effective_time," +
                "file_name," +
                "url," +
                "rotate_clockwise," +
                "map_width," +
                "map_height," +
                "west_ref_x," +
                "west_ref_lon, " +
                "east_ref_x, " +
                "east_ref_lon," +
                "south_ref_y," +
                "south_ref_lat, " +
                "size," +
                "updated) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");

        insertImageStatement.clearBindings();
        insertFileStatement = database.compileStatement("insert into sat_images_files (" +
                "id, " +
                "file_name," +
                "effective_time," +
                "updated) values (?,?,?,?);");

        insertFileStatement.clearBindings();
        // populate_images is a boxed Boolean that is unboxed here.
        if (populate_images)
            populateSatImages();
    }

    /**
     * Maps an image file on disk to a catalogue id: the file's name is reduced to catalogue
     * file_name form, then matched exactly. A missing file, no match, or any exception gives -1.
     */
    public int getSatImageId(final String fileName)
    {
        String[] args = new String[1];
        File sat_file = new File(fileName);
        int id = -1;
        if (sat_file.exists())
        {
            String image_file_name = sat_file.getName();
            try
            {
                // The base name ends at a "_sg" marker or, failing that, at "_" followed by the
                // current calendar year.
                int sgf_Idx = image_file_name.indexOf("_sg");
                String yearString = "" + Calendar.getInstance().get(Calendar.YEAR);
                if (sgf_Idx == -1)
                    sgf_Idx = image_file_name.indexOf("_" + yearString);
                // Applies only to names with neither marker that contain one of these four words.
                // A leading digit means the prefix up to the first underscore is dropped, e.g.
                // "12_north-visible.png" becomes "north-visible.png"; otherwise the name is
                // rebuilt from base plus extension, which leaves it unchanged.
                if (sgf_Idx == -1 && (image_file_name.contains("infrared") || image_file_name.contains("visible") ||
                        image_file_name.contains("natural") || image_file_name.contains("precipitation")))
                {
                    if (!Character.isDigit(image_file_name.charAt(0)))
                    {
                        image_file_name = image_file_name.replaceFirst("[.][^.]+$", "") + getFileExtension(image_file_name);
                    }
                    else
                    {
                        int first_underscore_Idx = image_file_name.indexOf("_");
                        if (first_underscore_Idx > 0 && (first_underscore_Idx + 1) < image_file_name.length())
                        {
                            image_file_name = image_file_name.substring(first_underscore_Idx + 1, image_file_name.length()).replaceFirst("[.][^.]+$", "")
                                    + getFileExtension(image_file_name);
                        }
                    }
                }
                // With a marker after position 0, the text before it plus the extension is kept,
                // e.g. "abc_sg12.jpg" becomes "abc.jpg". Otherwise the name is cut at the first
                // hyphen and the extension is added in upper case, e.g. "north-visible.png"
                // becomes "north.PNG"; a name without a hyphen is used as is.
                if (sgf_Idx > 0)
                {
                    image_file_name = new StringBuilder().append(image_file_name.substring(0, sgf_Idx)).append(getFileExtension(image_file_name)).toString();
                }
                else
                {
                    sgf_Idx = image_file_name.indexOf("-");
                    if (sgf_Idx > 0)
                        image_file_name = new StringBuilder().append(image_file_name.substring(0, sgf_Idx)).append(getFileExtension(image_file_name).toUpperCase()).toString();
                }

                args[0] = image_file_name;

                // Exact, case-sensitive match on file_name; the first row found supplies the id.
                Cursor mCursor = database.rawQuery("SELECT id FROM sat_images WHERE file_name = ?", args);

                if (mCursor.moveToFirst())
                    id = mCursor.getInt(mCursor.getColumnIndex("id"));
                mCursor.close();
            }
            catch (Exception e)
            {
                Log.e(TAG, " " + e.getMessage());
                id = -1;
            }
        }
        return id;
    }

    /**
     * Opens the database file sat_images.db; getInstance keeps a single shared instance.
     */
    public static class OpenHelper extends SQLiteOpenHelper
    {
        public static OpenHelper instance;
        /**
         * Raising this value makes onUpgrade run on the next open, which drops both tables.
         */
        private static final int dbVersion = 4;

        public OpenHelper(Context context)
        {
            super(context, "sat_images.db", null, dbVersion);
        }

        /**
         * Creates the helper once and reuses it; later calls ignore their context. It is built
         * from the application context, so it doesn't hold on to a short-lived one.
         */
        public static OpenHelper getInstance(Context context)
        {
            if (instance == null)
                instance = new OpenHelper(context.getApplicationContext());
            return instance;
        }

        /**
         * The UNIQUE file_name in sat_images_files is what makes insertSatImageFile reject
         * repeated names. sat_images has no unique key, which is why populateSatImages deletes all
         * rows before inserting.
         */
        @Override
        public void onCreate(SQLiteDatabase database)
        {
            String sql = "CREATE TABLE sat_images (id INTEGER PRIMARY KEY AUTOINCREMENT, rank INTEGER, source TEXT, mercator INT,zone TEXT, westlong DOUBLE, northlat DOUBLE, eastlong DOUBLE, southlat DOUBLE, type TEXT, data TEXT, description TEXT, reference_time INTEGER, effective_time INTEGER, file_name TEXT, url TEXT, rotate_clockwise INTEGER, map_width INTEGER, map_height INTEGER, west_ref_x INTEGER, west_ref_lon DOUBLE, east_ref_x INTEGER, east_ref_lon DOUBLE, south_ref_y INTEGER, south_ref_lat DOUBLE, size DOUBLE, updated LONG);";
            database.execSQL(sql);
            sql = "CREATE TABLE sat_images_files (id INTEGER PRIMARY KEY AUTOINCREMENT, file_name TEXT UNIQUE, effective_time LONG, updated LONG);";
            database.execSQL(sql);
        }

        /**
         * Any version change drops both tables and recreates them empty, so recorded file times
         * are lost and the catalogue stays empty until populateSatImages runs again.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
        {
            String sql = "DROP TABLE IF EXISTS sat_images;";
            database.execSQL(sql);
            sql = "DROP TABLE IF EXISTS sat_images_files;";
            database.execSQL(sql);
            onCreate(database);
        }
    }
}
