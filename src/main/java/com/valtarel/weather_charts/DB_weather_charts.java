/*
 * Keeps a local SQLite catalogue of weather fax charts and of chart background files, and answers
 * the lookups the chart pickers need. populateCharts rebuilds the catalogue: it empties the charts
 * table and reloads it from weatherfaxlist.csv in the app's external files folder, splitting each
 * row with parseLine and inserting it through a precompiled statement inside one transaction. The
 * weatherchart_files table is filled separately by insertWeatherChartFile, and
 * updateWeatherChartFileEffectiveTime keeps its effective time current. All instances share one
 * static database handle and one static OpenHelper singleton, so opening or closing through any
 * instance affects every other instance. The insert statements exist only on instances built with
 * the Boolean constructor, so one of those must be created before populateCharts or
 * insertWeatherChartFile is called.
 */
package com.valtarel.weather_charts;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.valtarel.paid.FileUtil;
import com.valtarel.paid.SailGribApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class DB_weather_charts {
    /**
     * When true, populateCharts and getChartCount write extra per-row and timing log lines; errors
     * are logged whatever its value.
     */
    public boolean debugLogging = false;

    public static final String logTag = "DB_weather_charts";
    /**
     * Static, so every instance reads and writes through the same handle, and reassigning it in a
     * constructor or in mOpenDb changes it for all instances.
     */
    public static SQLiteDatabase database;
    public static OpenHelper openHelper;
    /**
     * Holds 27 placeholders in the column order of its insert text; populateCharts binds parameter
     * 1 to null so SQLite assigns the autoincrement id.
     */
    public SQLiteStatement chartInsertStatement;
    /**
     * Compiled only by the Boolean constructor; on instances from the no-argument constructor it
     * stays null.
     */
    public SQLiteStatement fileInsertStatement;
    public Context mContext;

    //Create DB openHelper and open DB connection
    public DB_weather_charts(Boolean populate) {
        // mContext is an instance field, so on a new object it is always null here and the
        // application context is used.
        if (mContext == null){
            mContext = SailGribApp.getAppContext();
        }
        openHelper = OpenHelper.getInstance(mContext);
        // Opening the writable database here creates or upgrades the tables through OpenHelper
        // before the inserts below are compiled against them.
        database = openHelper.getWritableDatabase();
        chartInsertStatement = database.compileStatement("insert into charts (id, rank, source,mercator,zone,westlong,northlat,eastlong,southlat,type,data,description,reference_time,effective_time,file_name,url,rotate_clockwise,map_width,map_height,west_ref_x,west_ref_lon, east_ref_x, east_ref_lon,south_ref_y,south_ref_lat, size,updated) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        chartInsertStatement.clearBindings();
        fileInsertStatement = database.compileStatement("insert into weatherchart_files (id, file_name,effective_time,updated) values (?,?,?,?);");
        fileInsertStatement.clearBindings();

        // The Boolean is unboxed here, so populate must not be null.
        if(populate){
            populateCharts();
        }
    }

    public DB_weather_charts() {
        if (mContext == null){
            mContext = SailGribApp.getAppContext();
        }
        // Only the helper is obtained; queries on such an instance go through the static database,
        // which mOpenDb or an earlier Boolean-constructor instance must already have opened.
        openHelper = OpenHelper.getInstance(mContext);
    }

    /**
     * Returns the extension with its dot, taken from the last dot. For example "a.b.grb" gives
     * ".grb", "file" gives "", and null gives null.
     */
    public static String getFileExtension(String filename){
        if (filename == null) return null;
        int dot = filename.lastIndexOf(".");
        if (dot == -1){
            return "";
        } else {
            return filename.substring(dot, filename.length());
        }

    }
    //Close DB connection
    public void close() {
        // Closing the shared helper closes the database that every instance uses, not only this
        // one.
        if(openHelper != null)openHelper.close();
    }

    /*********
     *
     * Count the number of records in table charts
     *
     */
    public int getChartCount() {
        int nListCount = 0;
        try {
            // The count is read through the mCount alias; any exception is logged and the method
            // returns 0.
            Cursor cursor = database.rawQuery("SELECT count(*) as mCount FROM charts", null);
            if (cursor.moveToFirst()) {
                int columnIndexCount = cursor.getColumnIndex("mCount");
                nListCount = cursor.getInt(columnIndexCount);
            }
            cursor.close();
            if (debugLogging) Log.v(logTag, "getCurrentCount = " + nListCount);

        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }
        return nListCount;
    }

    /*********
     *
     * Get a list of types of satellite images
     *
     */
    public String[] getSatImageTypes() {
        ArrayList<String> types = new ArrayList<String>();
        // The filter is an equality on type, so the returned array holds at most one element.
        Cursor cursor = database.rawQuery("SELECT DISTINCT type FROM charts WHERE type == 'satellite image' ORDER BY type ASC", null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                types.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return types.toArray(new String[types.size()]);
    }


    public double getSize(String weatherchart_file) {
        // The name is wrapped in wildcards, so "gfs" matches a file_name such as "xgfs.png".
        String[] where_arg = { "%" + weatherchart_file + "%"};
        // With no ORDER BY, the first row SQLite returns supplies the size; 0.0 is returned when
        // no row matches.
        Cursor cursor = database.rawQuery("SELECT size FROM charts WHERE file_name LIKE ?", where_arg);
        double result = 0.0;
        if (cursor.moveToFirst()) {
            int i = cursor.getColumnIndex("size") ;
            result = cursor.getDouble(i);

        }
        cursor.close();
        return result;
    }

    public String[] getSources(String type, String zone) {
        String[] where_args = {type, zone};
        ArrayList<String> sources = new ArrayList<String>();
        // type and zone must both match exactly; each source appears once, sorted ascending.
        Cursor cursor = database.rawQuery("SELECT DISTINCT source FROM charts WHERE type = ? AND zone = ? ORDER BY source ASC", where_args);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                sources.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return sources.toArray(new String[sources.size()]);
    }

    /*********
     * Get a unique list of chart types
     *
     * @return the list of chart types
     */
    public String[] getTypes() {
        ArrayList<String> types = new ArrayList<String>();
        Cursor cursor = database.rawQuery("SELECT DISTINCT type FROM charts ORDER BY type ASC", null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                types.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return types.toArray(new String[types.size()]);
    }

    public long getWeatherChartFileEffectiveTime(String filename){
        String query_sql = "SELECT  effective_time" +
                " FROM weatherchart_files WHERE file_name = ?";
        Cursor cursor = database.rawQuery(query_sql, new String[] { filename });

        // 0 is returned both when the file has no row and when its row still holds the 0 that
        // insertWeatherChartFile stores.
        long effective_time = 0L;
        if (cursor.moveToFirst()) {
            int i = cursor.getColumnIndex("effective_time") ;
            effective_time = cursor.getLong(i);
        }
        cursor.close();
        return effective_time;
    }

    public int getWeatherChartFilesCount() {
        int nListCount = 0;
        try {

            Cursor cursor = database.rawQuery("SELECT count(*) as mCount FROM weatherchart_files", null);

            if (cursor.moveToFirst()) {
                int columnIndexCount = cursor.getColumnIndex("mCount");
                nListCount = cursor.getInt(columnIndexCount);
            }

            cursor.close();

        } catch (Exception e) {
            Log.e(logTag, "" + e.getMessage());
        }
        return nListCount;
    }

    /*********
     * Return the row ID for the chart that has the corresponding zone, source, type and description
     *
     * @param zone
     * @param source
     * @param type
     * @param description
     * @return the row ID if any or -1 otherwise
     */
    public int getWeatherChartId(String zone, String source, String type, String description) {
        String[] where_args = {zone,source,type, description};
        int charttId = -1;
        // ORDER BY rank means that when several rows share these four values, the id with the
        // lowest rank is returned.
        Cursor cursor = database.rawQuery("SELECT id FROM charts WHERE zone = ? AND source = ? AND type = ? AND description = ? ORDER BY rank ASC", where_args);
        if (cursor.moveToFirst()) {
            int i = cursor.getColumnIndex("id");
            charttId = cursor.getInt(i);
        }
        cursor.close();
        return charttId;
    }

    /*********
     *
     * Get a list of weather chart types (no satellite images) ordered by type
     * @return
     */
    public String[] getWeatherChartTypes(){
        ArrayList<String> types = new ArrayList<String>();
        // This is the complement of getSatImageTypes; rows whose type is NULL are left out by the
        // comparison.
        Cursor cursor = database.rawQuery("SELECT DISTINCT type FROM charts WHERE type <> 'satellite image' ORDER BY type ASC", null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                types.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return types.toArray(new String[types.size()]);
    }

    /*********
     *
     * Get a list of weather chart descriptions ordered by rank.
     * The arguments are matched in order against zone, source and type.
     *
     * @return
     */
    public String[] getWeatherCharts( String source, String zone,  String type) {
        // The three values are bound in this array order to the three placeholders below.
        String[] where_args = { source, zone, type};
        ArrayList<String> descriptions = new ArrayList<String>();
        Cursor cursor = database.rawQuery("SELECT description FROM charts WHERE zone = ? AND source = ? AND type = ? ORDER BY rank ASC", where_args);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                descriptions.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return descriptions.toArray(new String[descriptions.size()]);
    }

    /*********
     *
     * Get a list of weather chart files name referenced in the weather db
     *
     * @return
     */
    public String[] getWeatherChartsFileNames(){
        ArrayList<String> fileNames = new ArrayList<String>();
        // One name is returned per row, so a file shared by several charts appears more than once,
        // ordered by rank.
        Cursor cursor = database.rawQuery("SELECT file_name FROM charts WHERE type <> 'satellite image' ORDER BY rank ASC", null);

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                // get the filename without the extension
                String filename = cursor.getString(0);
                // The regex removes only the last extension: "europe.fax.png" becomes
                // "europe.fax", and a name with no dot is kept as is.
                filename = filename.replaceFirst("[.][^.]+$", "");
                fileNames.add(filename);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return fileNames.toArray(new String[fileNames.size()]);

    }


    public ArrayList<WeatherChart> getWeatherChartsLike(String match, String refine) {
        ArrayList<WeatherChart> weather_charts_list = new ArrayList<WeatherChart>();
        Cursor cursor;
        // A non-empty refine narrows the result to rows whose source matches match and where
        // refine appears in any one of six text columns.
        if(refine.length() > 0) {
            // There are seven placeholders: the first takes match for source, and the other six
            // take the same refine pattern.
            String[] where_args = {
                    "%" + match + "%",
                    "%" + refine + "%",
                    "%" + refine + "%",
                    "%" + refine + "%",
                    "%" + refine + "%",
                    "%" + refine + "%",
                    "%" + refine + "%"
            };
            cursor = database.rawQuery("SELECT source, zone, type, data, description, file_name, rank,westlong,northlat,eastlong,southlat, url, mercator" +
                    " FROM charts" +
                    " WHERE (source LIKE ?" +
                    " AND (source LIKE ? OR zone LIKE ? OR type LIKE ? OR data LIKE ? OR description LIKE ? OR file_name LIKE ?))" +
                    " ORDER BY rank ASC", where_args);
        }else{
            String query_sql = "SELECT source, zone, type, data, description, file_name, rank,westlong,northlat,eastlong,southlat, url, mercator " +
                    " FROM charts " +
                    " WHERE source LIKE ?" +
                    " ORDER BY rank ASC";
            cursor = database.rawQuery(query_sql, new String[] { "%" + match + "%" });
        }
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {

                // create a WeatherChart object and add it to the arraylist
                WeatherChart weather_chart = new WeatherChart();
                // Column indexes 0 to 12 follow the SELECT list above, so a change to that list
                // needs the same change here.
                weather_chart.setSource(cursor.getString(0));
                weather_chart.setZone(cursor.getString(1));
                weather_chart.setType(cursor.getString(2));
                weather_chart.setData(cursor.getString(3));
                weather_chart.setDescription(cursor.getString(4));
                weather_chart.setFile_name(cursor.getString(5));
                weather_chart.setRank(cursor.getInt(6));
                weather_chart.setWestlong(cursor.getDouble(7));
                weather_chart.setNorthlat(cursor.getDouble(8));
                weather_chart.setEastlong(cursor.getDouble(9));
                weather_chart.setSouthlat(cursor.getDouble(10));
                weather_chart.setUrl(cursor.getString(11));
                weather_chart.setMercator(cursor.getInt(12));
                weather_charts_list.add(weather_chart);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return weather_charts_list;
    }

    /*********
     *
     * Get a weather chart for the given ID in argument
     *
     * @param id the row id in the DB table
     * @return a weather chart object for that chart
     */
    public WeatherChart getWeatherchart(int id) {
        // The id is bound as text; SQLite's column affinity converts it so it compares against the
        // integer key.
        Cursor cursor = database.rawQuery("SELECT rank, source,mercator,zone,westlong,northlat,eastlong,southlat,type,data,description,reference_time,effective_time,file_name,url,rotate_clockwise,map_width,map_height,west_ref_x,west_ref_lon, east_ref_x, east_ref_lon,south_ref_y,south_ref_lat, size,updated from charts WHERE id =" +
                " ?", new String[] { String.valueOf(id) });
        // When no row has this id, the WeatherChart is returned without any setter having been
        // called on it.
        WeatherChart weatherchart = new WeatherChart();
        if (cursor.moveToFirst()) {

            // Indexes start at rank because id is not in the SELECT list, so each index is one
            // less than the matching insert parameter.
            weatherchart.setRank(cursor.getInt(0));
            weatherchart.setSource(cursor.getString(1));
            weatherchart.setMercator(cursor.getInt(2));
            weatherchart.setZone(cursor.getString(3));
            weatherchart.setWestlong(cursor.getDouble(4));
            weatherchart.setNorthlat(cursor.getDouble(5));
            weatherchart.setEastlong(cursor.getDouble(6));
            weatherchart.setSouthlat(cursor.getDouble(7));
            weatherchart.setType(cursor.getString(8));
            weatherchart.setData(cursor.getString(9));
            weatherchart.setDescription( cursor.getString(10));
            weatherchart.setReference_time( cursor.getInt(11));
            weatherchart.setEffective_time( cursor.getInt(12));
            weatherchart.setFile_name( cursor.getString(13));
            weatherchart.setUrl( cursor.getString(14));
            weatherchart.setRotate_clockwise( cursor.getFloat(15));
            weatherchart.setMap_width( cursor.getInt(16));
            weatherchart.setMap_height( cursor.getInt(17));
            weatherchart.setWest_ref_x( cursor.getInt(18));
            weatherchart.setWest_ref_lon(cursor.getDouble(19));
            weatherchart.setEast_ref_x( cursor.getInt(20));
            weatherchart.setEast_ref_lon( cursor.getDouble(21));
            weatherchart.setSouth_ref_y( cursor.getInt(22));
            weatherchart.setSouth_ref_lat( cursor.getDouble(23));
            weatherchart.setSize( cursor.getDouble(24));
            weatherchart.setUpdated(cursor.getLong(25));

        }
        cursor.close();
        return weatherchart;
    }

    public ArrayList<WeatherChartFile> getWeatherchartEffectiveTimes() {
        // Rows come back in id order, which is the order insertWeatherChartFile added them.
        Cursor cursor = database.rawQuery("SELECT id, file_name, effective_time, updated from weatherchart_files ORDER BY id", null);
        ArrayList<WeatherChartFile> weather_files_list = new ArrayList<WeatherChartFile>();
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                WeatherChartFile weatherchartfile = new WeatherChartFile();
                weatherchartfile.setId(cursor.getInt(0));
                weatherchartfile.setFile_name(cursor.getString(1));
                weatherchartfile.setEffective_time(cursor.getLong(2));
                weatherchartfile.setUpdated(cursor.getLong(3));
                weather_files_list.add(weatherchartfile);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return weather_files_list;
    }

    /*********
     * Create an array of unique zones for the given type
     *
     * @param type
     * @return the array of unique zones
     */
    public String[] getZones(String type) {
        String[] where_args = {type};
        ArrayList<String> zones = new ArrayList<String>();
        Cursor cursor = database.rawQuery("SELECT DISTINCT zone FROM charts WHERE type = ? ORDER BY zone ASC", where_args);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                zones.add(cursor.getString(0));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return zones.toArray(new String[zones.size()]);
    }

    /**
     * Insert the filename of a weather charts background file into the weatherchart_files table
     */
    public void insertWeatherChartFile(String filename) {
        try {

            // A null id lets SQLite assign the autoincrement key; the effective time starts at 0
            // until updateWeatherChartFileEffectiveTime sets it.
            fileInsertStatement.bindNull(1);
            fileInsertStatement.bindString(2, filename);
            fileInsertStatement.bindLong(3,0);
            fileInsertStatement.bindLong(4, System.currentTimeMillis());
            // file_name is UNIQUE, so inserting a name that is already present throws
            // SQLiteConstraintException, which is logged and otherwise ignored. Each call rebinds
            // all four parameters, so no earlier value carries over.
            fileInsertStatement.executeInsert();
            fileInsertStatement.clearBindings();
        } catch (SQLiteConstraintException sce) {
            Log.e(logTag, " " + sce.getMessage());
        }
    }

    /*********
     * Is the DB connection open
     *
     * @return true if the connection is open or false otherwise
     */
    public boolean isOpen() {
        if(database.isOpen()){
            return true;
        }
        return false;
    }

    public boolean isWeatherChartFileinDb(String file_name){
        String query_sql = "SELECT  effective_time" +
                " FROM weatherchart_files WHERE file_name = ?";
        // The selected column is not read; the presence of any row is the answer.
        Cursor cursor = database.rawQuery(query_sql, new String[] { file_name });
        boolean result = false;
        if (cursor.moveToFirst()) {
            result = true;
        }
        cursor.close();
        return result;
    }

    /*********
     * Begin a DB transaction
     *
     */
    public void mBeginTransaction(){
        // Each call must be paired with mCommitTransaction on the same shared handle.
        database.beginTransaction();
    }

    /*********
     *  Finish DB transaction
     *
     */
    public void mCommitTransaction(){
           // Marking success before endTransaction is what commits; ending without it would roll
           // the work back.
           database.setTransactionSuccessful();
        database.endTransaction();
    }


    /*********
     * Is the DB connection open
     *
     * @return 1 if the connection is open or 0 otherwise
     */
    public int mIsOpen() {
        if(database.isOpen()){
            return 1;
        }
        return 0;
    }

    /*********
     * Open the DB connection
     *
     */
    public void mOpenDb(){
        // This replaces the static handle for every instance; the helper returns the same database
        // while it is still open.
        database = openHelper.getWritableDatabase();
    }

    //Read the weatherfaxlist.csv and insert data into the SQLite DB
    public void populateCharts() {
        long start = System.currentTimeMillis();
        // Dropping the content of the charts table
        database.execSQL("delete from charts");
        FileInputStream filelist = null;
        BufferedReader reader = null;
        String line;
        boolean inTransaction = false;
        try {
            String filename = "weatherfaxlist.csv";
            //copy the weatherfaxlist.csv file from assets to the app folder if it is not present
            File weatherfaxlist_file = new File(SailGribApp.getAppContext().getExternalFilesDir(null) + "/" + filename);
            if(!weatherfaxlist_file.exists()) {
                boolean is_overwrite = true;
                FileUtil.coyFileFromAssetToAppFolder("weather_fax", filename, false, "", is_overwrite);
                Log.d(logTag, "Copied the " + filename + " file from Asset to " + SailGribApp.getAppContext().getExternalFilesDir(null));
            }else{
                Log.d(logTag, "Found "+ filename + " file of size: " + weatherfaxlist_file.length());
            }

            filelist = new FileInputStream(SailGribApp.getAppContext().getExternalFilesDir(null) + "/" + filename);
            reader = new BufferedReader(new InputStreamReader(filelist, "UTF-8"));
            int cpt = 0;
            mBeginTransaction();
            inTransaction = true;
            Log.v(logTag, "Inserting into the charts table");
            // cpt counts lines read, so the first line, taken as the header, is never inserted.
            while ((line = reader.readLine()) != null) {
                if (++cpt > 1) {
                    List<String> aRow = parseLine(line);
                    // An empty line gives an empty list and a line without a separator gives one
                    // field, so both are skipped.
                    if (aRow.size() > 1) {
                        if (debugLogging) Log.d(logTag, "inserting ref data for chart : " + aRow.get(3));
                        chartInsertStatement.bindNull(1);
                        // CSV fields 0 to 24 go to parameters 2 to 26 in order; a field that does
                        // not parse as a number throws NumberFormatException, which stops the loop
                        // at that row.
                        chartInsertStatement.bindLong(2, Integer.parseInt(aRow.get(0))); // Rank
                        chartInsertStatement.bindString(3, aRow.get(1)); // source
                        chartInsertStatement.bindLong(4, Integer.parseInt(aRow.get(2))); // mercator
                        chartInsertStatement.bindString(5, aRow.get(3)); // zone
                        chartInsertStatement.bindDouble(6, Double.parseDouble(aRow.get(4)));//west long
                        chartInsertStatement.bindDouble(7, Double.parseDouble(aRow.get(5)));//north lat
                        chartInsertStatement.bindDouble(8, Double.parseDouble(aRow.get(6)));//east long
                        chartInsertStatement.bindDouble(9, Double.parseDouble(aRow.get(7)));//south lat
                        chartInsertStatement.bindString(10, aRow.get(8)); //type
                        chartInsertStatement.bindString(11, aRow.get(9)); // data
                        chartInsertStatement.bindString(12, aRow.get(10)); //description
                        chartInsertStatement.bindLong(13, Integer.parseInt(aRow.get(11))); //reference time
                        chartInsertStatement.bindLong(14, Integer.parseInt(aRow.get(12))); //effective time
                        chartInsertStatement.bindString(15, aRow.get(13)); //file_name
                        chartInsertStatement.bindString(16, aRow.get(14));//url
                        chartInsertStatement.bindLong(17, Integer.parseInt(aRow.get(15)));//rotate_clockwise
                        chartInsertStatement.bindLong(18, Integer.parseInt(aRow.get(16)));//map width
                        chartInsertStatement.bindLong(19, Integer.parseInt(aRow.get(17)));//map_height
                        chartInsertStatement.bindLong(20, Integer.parseInt(aRow.get(18)));//west x
                        chartInsertStatement.bindDouble(21, Double.parseDouble(aRow.get(19)));//west long ref
                        chartInsertStatement.bindLong(22, Integer.parseInt(aRow.get(20))); //east_ref x
                        chartInsertStatement.bindDouble(23, Double.parseDouble(aRow.get(21)));//east_longitude_reference
                        chartInsertStatement.bindLong(24, Integer.parseInt(aRow.get(22))); //south_ref_y
                        chartInsertStatement.bindDouble(25, Double.parseDouble(aRow.get(23))); //south_ref_latitude
                        chartInsertStatement.bindDouble(26, Double.parseDouble(aRow.get(24))); // size
                        // Parameter 27 is stamped with the load time, not taken from the CSV.
                        chartInsertStatement.bindLong(27, System.currentTimeMillis());//last updated

                        chartInsertStatement.executeInsert();

                        chartInsertStatement.clearBindings();
                    }
                }
            }
            // inTransaction is reset right after the commit so that the finally block does not end
            // the transaction a second time.
            mCommitTransaction();
            inTransaction = false;
            // The reader is closed again in finally; a second close of a BufferedReader has no
            // effect.
            reader.close();

        } catch (FileNotFoundException e) {
            Log.e(logTag, "FileNotFoundException: " + e.getMessage(), e);

        } catch (IOException e) {
            Log.e(logTag, "IOException: " + e.getMessage(), e);

        } catch (NumberFormatException e) {
            Log.e(logTag, "NumberFormatException: " + e.getMessage(), e);
        } catch (Exception e) {
            Log.e(logTag, "Exception: " + e.getMessage(), e);

        } finally {
            // a bad row stops the import at that row: the rows before it stay
            if (inTransaction) {
                mCommitTransaction();
            }
            try {
                // Closing the reader also closes the underlying stream; the stream is closed on
                // its own only when the reader was never built.
                if (reader != null) {
                    reader.close();
                } else if (filelist != null) {
                    filelist.close();
                }
            } catch (IOException e) {
                Log.e(logTag, "IOException: " + e.getMessage(), e);
            }
        }
        long end = System.currentTimeMillis();
        long insertion_time = end - start;
        if (debugLogging) Log.d(logTag, "Time to insert into the chart table :  " + insertion_time + " milli seconds");
        // The logged count comes from the table after the commit, so it reflects the rows actually
        // inserted.
        Log.v(logTag, "Weather charts referenced in the weatherfaxlist.csv file :  " + getChartCount());
    }

    /**********
     *
     * Update the effective time for a weather charts background file
     * @param effective_time the effective time of the weather charts background file
     */
    public void updateWeatherChartFileEffectiveTime(String file_name, long effective_time){
        String query_string = "UPDATE weatherchart_files SET effective_time = ? WHERE file_name = ?";
        // When no row has this file_name, nothing changes and no error is raised.
        database.execSQL(query_string, new Object[] { effective_time, file_name });

    }

        /*
        static helper for parsing lines of csv files.
        supports quoted fields with internal commas
         */
        public static List<String> parseLine(String line) {
            // Uses a comma as separator and the double quote as the quote character.
            return parseLine(line, ',', '"');
        }

        public static List<String> parseLine(String line, char sep) {
            return parseLine(line, sep, '"');
        }

        /**
         * Splits one line into fields, always adding the last field even when it is empty, so "a,"
         * gives ["a", ""]. Inside quotes the separator is kept as text: "\"x,y\",z" gives ["x,y",
         * "z"].
         */
        public static List<String> parseLine(String line, char sep, char quote) {

            List<String> retList = new ArrayList<String>();

            // Null or empty input returns an empty list rather than one empty field, which callers
            // use to skip blank lines.
            if ((line == null) || line.isEmpty()) return retList;

            //set defaults if needed
            if (quote == ' ') quote = '"';
            if (sep == ' ') sep = ',';

            StringBuffer curVal = new StringBuffer();
            // started becomes true once any character inside quotes has been seen in the current
            // field, and it is reset at each separator.
            boolean inquotes = false, started = false, doubleQuoteAppended = false;

            char[] chars = line.toCharArray();

            for (char ch : chars) {

                if (inquotes) {
                    // Setting started here is what lets a quote that reopens quoting later in the
                    // same field be treated as an escaped quote.
                    started = true;
                    // A quote character inside quotes always closes quoting; with the default
                    // quote the double-quote branch below is never reached.
                    if (ch == quote) {
                        inquotes = false;
                        doubleQuoteAppended = false;
                    }
                    else if (ch == '"') {
                        // keep only the first of consecutive double quotes inside a custom-quoted field
                        if (!doubleQuoteAppended) {
                            curVal.append(ch);
                            doubleQuoteAppended = true;
                        }
                    }
                    else {
                        curVal.append(ch);
                    }
                }
                else {
                    // Trace of "\"a\"\"b\"": the first quote opens quoting, 'a' is kept, the
                    // second quote closes it, the third reopens it and, since started is true,
                    // appends a double quote, then 'b' is kept. The field is a"b.
                    if (ch == quote) {
                        inquotes = true;
                        //double quotes in column will hit this!
                        if (started ) {
                            // A double quote is appended even when a custom quote character is in
                            // use.
                            curVal.append('"');
                        }
                    }
                    else if (ch == sep) {
                        retList.add(curVal.toString());
                        curVal = new StringBuffer();
                        started = false;
                    }
                    else if (ch == '\r') {
                        //ignore CR characters
                        continue;
                    }
                    else if (ch == '\n') {
                        //the end, break!
                        break;
                    }
                    else {
                        curVal.append(ch);
                    }
                }
            }

            retList.add(curVal.toString());
            return retList;
        }

    /*
     *
     * OpenHelper class used to create and upgrade the weather charts DB
     *
     */
    public static class OpenHelper extends SQLiteOpenHelper {

        /**
         * Static singleton, so every DB_weather_charts instance shares one helper and one
         * database.
         */
        public static OpenHelper instance;

        public static OpenHelper getInstance(Context context) {
            if (instance == null) {
                // The application context is stored instead of the context passed in, so the
                // singleton does not hold a reference to a shorter-lived context.
                instance = new OpenHelper(context.getApplicationContext());
            }
            return instance;
        }

        private OpenHelper(Context context){
            // Changing this version number runs onUpgrade, which drops both tables, so all chart
            // and file rows are lost until populateCharts and insertWeatherChartFile run again.
            super(context, "weathercharts.db", null, 4);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE charts (id INTEGER PRIMARY KEY AUTOINCREMENT, rank INTEGER, source TEXT, mercator INT,zone TEXT, westlong DOUBLE, northlat DOUBLE, eastlong DOUBLE, southlat DOUBLE, type TEXT, data TEXT, description TEXT, reference_time INTEGER, effective_time INTEGER, file_name TEXT, url TEXT, rotate_clockwise INTEGER, map_width INTEGER, map_height INTEGER, west_ref_x INTEGER, west_ref_lon DOUBLE, east_ref_x INTEGER, east_ref_lon DOUBLE, south_ref_y INTEGER, south_ref_lat DOUBLE, size DOUBLE, updated LONG);");
            // The UNIQUE constraint on file_name is what makes insertWeatherChartFile reject
            // duplicate names.
            db.execSQL("CREATE TABLE weatherchart_files (id INTEGER PRIMARY KEY AUTOINCREMENT, file_name TEXT UNIQUE, effective_time LONG, updated LONG);");
        }

        // Drops and recreates both tables on any version change
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS charts;");
            db.execSQL("DROP TABLE IF EXISTS weatherchart_files;");
            onCreate(db);
        }
    }

    /**
     * Converts a GRIB file path into the chart file_name it came from and returns that chart's id,
     * or -1 when the file does not exist or no chart matches.
     */
    public int getWeatherChartId(String grib_file_path) {
        File grib_file = new File(grib_file_path);
        if (grib_file.exists()) {
            int weather_charts_id = -1;
            //get the weather charts ID corresponding to this GRIB file
            String file_name = grib_file.getName();
            String test_file_name;
            String where_arg;
            //does the file name contains _sg
            int pos_of = file_name.indexOf("_sg");
            // The test is greater than zero, so "_sg" or "-" at the very start of the name is not
            // treated as a marker.
            if (pos_of > 0) {
                //drop everything from _sg up to the extension
                test_file_name = file_name.substring(0, pos_of) + getFileExtension(file_name);
            }else{
                test_file_name = file_name;
            }
            pos_of = test_file_name.indexOf("-");
            if (pos_of > 0){
                //found '-': keep the part before it and append the upper-cased extension
                where_arg = test_file_name.substring(0, pos_of) + getFileExtension(test_file_name).toUpperCase();
            }else{
                //no '-' in file name
                where_arg = test_file_name;
            }
            String[] where_arg_array = {where_arg};
            // An exact, case-sensitive equality, unlike the LIKE match in getSize; when several
            // rows share the name, the first one returned supplies the id.
            Cursor cursor = database.rawQuery("SELECT id FROM charts WHERE file_name = ?", where_arg_array);
            if (cursor.moveToFirst()) {
                weather_charts_id = cursor.getInt(cursor.getColumnIndex("id"));
            }
            cursor.close();
            return weather_charts_id;
        }else{
            return -1;
        }
    }


}
