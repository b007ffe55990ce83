/*
 * Keeps an on-device SQLite store of a chart catalog, the local tile files found on the device,
 * recent download ids and per-country disclosure flags. The argument constructor opens the
 * database through the singleton OpenHelper and compiles the insert statements. It then fills the
 * charts table from chartlist.csv under the app base path, either on request or when the table is
 * empty. Each CSV line is split by the static parseLine and becomes one charts row, with every row
 * written inside one transaction. Reads turn charts rows into OfflineChart objects, filtered with
 * LIKE on source, name or description, and updates change ownership, price, purchase time and
 * download state by sku. The helper and the database handle are static, so every instance shares
 * one connection and one instance's close() affects all of them.
 */
package com.valtarel.chart;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DB_offline_charts {
    public static Logger logger = Logger.getLogger(DB_offline_charts.class);
    public static final String logTag = "DB_offline_charts";
    /**
     * Static, so the helper set by any instance is shared by all instances.
     */
    public static OpenHelper openHelper = null;
    /**
     * Static as well: it is assigned by the argument constructor and by mOpenDb, and every query
     * and update reads it, so a no-argument instance relies on one of those having run.
     */
    public static SQLiteDatabase database;
    public Context context = null;
    /**
     * When true, adds verbose logging, and the CSV load also logs the file length before reading.
     */
    public boolean debug = false;
    /**
     * Compiled once per instance and reused for every row. Each use binds NULL to the id so SQLite
     * assigns it, then clears the bindings so no value carries over into the next insert.
     */
    public SQLiteStatement insertChartStatement, insertMbtilesFileStatement, insertDownloadReferenceStatement, insertDisclosureStatement;

    /**
     * reload_from_file is unboxed, so it must not be null. True always wipes and reloads the
     * charts table. False reloads only when getOfflineCharts("") returns no rows; the empty source
     * becomes the pattern "%%", which matches every non-null source.
     */
    public DB_offline_charts(Boolean reload_from_file) {
        if (this.context == null) this.context = SailGribApp.getAppContext();

        // Create the open helper object
        this.openHelper = OpenHelper.getInstance(context);
        // Create database object and open the database
        this.database = this.openHelper.getWritableDatabase();
        // Twenty-six placeholders, in the same order as the bind indexes 1 to 26 used in
        // reloadChartsFromCsv.
        this.insertChartStatement = this.database
                .compileStatement("insert into charts (id, sku, active, source,name,description,url,minzoom,maxzoom,type,format,tileformat,westlong,northlat,eastlong,southlat,polygon,version,size,updated,timestamp, downloaded, owned,purchasetime,price, disclosure) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);");
        this.insertChartStatement.clearBindings();

        this.insertMbtilesFileStatement = this.database
                .compileStatement("insert into mbtiles_files (id, name, size, modified) values (?,?,?,?);");
        this.insertMbtilesFileStatement.clearBindings();

        this.insertDownloadReferenceStatement = this.database
                .compileStatement("insert into download_references (id, reference, updated) values (?,?,?);");
        this.insertDownloadReferenceStatement.clearBindings();

        this.insertDisclosureStatement = this.database
                .compileStatement("insert into disclosure (id, country, disclosed) values (?,?,?);");
        this.insertDisclosureStatement.clearBindings();

        // reload charts from the chartlist.csv file and populate the database
        if (reload_from_file) {
            reloadChartsFromCsv();
        } else {
            // only reload from the chartlist.csv file if the charts table is empty
            ArrayList<OfflineChart> offline_charts = getOfflineCharts("");

            if (offline_charts.size() == 0) {
                Log.v(logTag, "We are offline and charts table empty, trying to populate with chartlist.csv file already on the device");
                reloadChartsFromCsv();
            }
        }
    }

    /**
     * Opens nothing and compiles no insert statements: those are compiled only by the other
     * constructor. Queries go through the shared static database.
     */
    public DB_offline_charts() {
        // just create the open helper, do not reload the charts
        if (this.context == null) this.context = SailGribApp.getAppContext();
        this.openHelper = OpenHelper.getInstance(context);
    }

    /**
     * Uses a comma as separator and a double quote as the quote character.
     */
    public static List<String> parseLine(String csvLine) {
        return parseLine(csvLine, ',', '"');
    }

    /**
     * The delete runs outside the transaction and before the file is opened, so a missing file
     * leaves the charts table empty once this returns.
     */
    public void reloadChartsFromCsv() {
        this.context.getAssets();
        new DateTime(DateTimeZone.UTC);

        int currentCount = 0;
        long start = System.currentTimeMillis();
        // clear the charts table
        this.database.execSQL("delete from charts");
        Log.v(logTag, "Deleted charts in the offline_charts database");
        try {
            if (debug) {
                File globeLocal = new File(SailGribApp.getAppBasePath()+"/sailgrib/chartlist.csv");
                Log.d(logTag, "chartListFile: " + globeLocal.length());
            }

            // The path is built from the app base path; a missing file raises
            // FileNotFoundException, which is caught and logged below.
            FileInputStream inputStream = new FileInputStream(SailGribApp.getAppBasePath()+"/sailgrib/chartlist.csv");
            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            boolean inTransaction = false;
            try {


            if (br != null) {
                String mLine;
                int line = 0;
                // One transaction covers all inserts, so the rows are written in a single commit
                // rather than one commit per row.
                mBeginTransaction();
                inTransaction = true;
                Log.v(logTag, "Inserting into the charts table");
                while ((mLine = br.readLine()) != null) {
                    line++;
                    if (line > 1) { //skip header line
                        // parse each CSV line and insert into the charts table
                        List<String> stringList = parseLine(mLine);
                        // Blank lines parse to no fields, and lines with no comma parse to one
                        // field, so both are skipped. A line with 2 to 18 fields fails on a
                        // missing index and is caught below as a generic Exception.
                        if (stringList.size()>1) {
                            if (debug) Log.d(logTag, "inserting ref data for chart : " + stringList.get(3));
                            // CSV fields 0 to 18 map to sku, active, source, name, description,
                            // url, minzoom, maxzoom, type, format, tileformat, the west, north,
                            // east and south bounds, polygon, version, size and disclosure.
                            // Numeric fields are parsed, so text such as "abc" in minzoom raises
                            // NumberFormatException.
                            insertChartStatement.bindNull(1);
                            insertChartStatement.bindString(2, stringList.get(0));
                            insertChartStatement.bindLong(3, Integer.parseInt(stringList.get(1)));
                            insertChartStatement.bindString(4, stringList.get(2));
                            insertChartStatement.bindString(5, stringList.get(3));
                            insertChartStatement.bindString(6, stringList.get(4));
                            insertChartStatement.bindString(7, stringList.get(5));
                            insertChartStatement.bindLong(8, Integer.parseInt(stringList.get(6)));
                            insertChartStatement.bindLong(9, Integer.parseInt(stringList.get(7)));
                            insertChartStatement.bindString(10, stringList.get(8));
                            insertChartStatement.bindString(11, stringList.get(9));
                            insertChartStatement.bindString(12, stringList.get(10));
                            insertChartStatement.bindDouble(13, Double.parseDouble(stringList.get(11)));
                            insertChartStatement.bindDouble(14, Double.parseDouble(stringList.get(12)));
                            insertChartStatement.bindDouble(15, Double.parseDouble(stringList.get(13)));
                            insertChartStatement.bindDouble(16, Double.parseDouble(stringList.get(14)));
                            insertChartStatement.bindString(17, stringList.get(15));
                            insertChartStatement.bindString(18, stringList.get(16));
                            insertChartStatement.bindDouble(19, Double.parseDouble(stringList.get(17)));
                            // Both updated and timestamp take the load time. getOfflineCharts
                            // reports the timestamp column through setUpdated.
                            insertChartStatement.bindLong(20, System.currentTimeMillis());
                            insertChartStatement.bindLong(21, System.currentTimeMillis());
                            // Every loaded chart starts as not downloaded, not owned, never
                            // purchased and with an empty price; the setters further down change
                            // these per sku.
                            insertChartStatement.bindLong(22, 0); // download_status
                            insertChartStatement.bindLong(23, 0); // default chart is not owned
                            insertChartStatement.bindLong(24, 0); // purchase time
                            insertChartStatement.bindString(25, "");  // price
                            insertChartStatement.bindString(26, stringList.get(18)); // disclosure
                            insertChartStatement.executeInsert();
                            insertChartStatement.clearBindings();
                        }
                    }

                }
            }
            } finally {
                // a bad line stops the load: the lines before it stay
                if (inTransaction) mCommitTransaction();
                br.close();
            }
        } catch (FileNotFoundException e) {
            // Every failure is only logged and the method returns normally; the count logged below
            // shows how many rows were stored.
            Log.e(logTag, "FileNotFoundException: " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e(logTag, "IOException: " + e.getMessage(), e);
        } catch (NumberFormatException nfe) {
            Log.e(logTag, "NumberFormatException: " + nfe.getMessage(), nfe);
        } catch (Exception ex) {
            Log.e(logTag, "Exception: " + ex.getMessage(), ex);
        }

        long duration = System.currentTimeMillis() - start;
        if (debug) Log.d(logTag, "Time to insert into the Atlas table :  " + (duration) + " milli seconds");
        // Counts after the load, so the logged number includes rows committed before any failing
        // line.
        currentCount = getChartCount();
        Log.v(logTag, "Charts referenced in the charts.csv file :  " + currentCount);
    }

    /**
     * Replaces the mbtiles_files table with one row per given file. The delete comes before the
     * null and length checks, so null or an empty array leaves the table empty.
     */
    public void insertMbtilesFiles(File[] site_files) {
        this.database.execSQL("delete from mbtiles_files");
        if (site_files == null) return;
        if (site_files.length==0) return;
        // Begin a transaction
        try {
            mBeginTransaction();
            for (int i=0; i< site_files.length; i++) {
                File file = site_files[i];
                this.insertMbtilesFileStatement.bindNull(1);
                this.insertMbtilesFileStatement.bindString(2, file.getName());
                // Bytes are turned into thousands of KiB, and the integer division by 1024
                // truncates first. For example, 5,000,000 bytes gives 4882, then 4.882.
                this.insertMbtilesFileStatement.bindDouble(3, (file.length()/1024)/1000.0);
                // The last-modified time in milliseconds is bound as a double; getMbtilesFiles
                // reads it back with getLong.
                this.insertMbtilesFileStatement.bindDouble(4, file.lastModified());
                this.insertMbtilesFileStatement.executeInsert();
                this.insertMbtilesFileStatement.clearBindings();
            }
            // mark transaction as successfull
            mCommitTransaction();

        } catch (Exception e) {
            e.printStackTrace();
        }
        int currentCount = 0;
        // Recounts from the table, so the log reflects what was actually committed.
        currentCount = getMbtilesFileCount();
        Log.v(logTag, "Charts referenced in the charts.csv file :  " + currentCount);
    }

    public void clearDisclosure() {
        this.database.execSQL("delete from disclosure");
    }

    // Closes the database object
    public void close() {
        // Closing the shared helper closes the database that every instance uses; mOpenDb opens it
        // again.
        if (this.openHelper != null) this.openHelper.close();
    }

    /**
     * Any query failure is logged, and 0 is returned as if the table were empty.
     */
    public int getChartCount() {
        int currentCount = 0;
        try {
            Cursor resultSet = this.database.rawQuery("SELECT count(*) as mCount FROM charts", null);
            if (resultSet.moveToFirst()) {
                currentCount = resultSet.getInt(resultSet.getColumnIndex("mCount"));
            }
            resultSet.close();
            if (debug) Log.v("DB_offline_charts", "getCurrentCount = " + currentCount);
        } catch (Exception ex) {
            Log.e(logTag, "" + ex.getMessage());
        }
        return currentCount;
    }

    /**
     * Returns -1 when the country has no row. If insertDisclosure added the same country twice,
     * the first row returned decides.
     */
    public int getDisclosure(String country) {
        String query = "SELECT disclosed FROM disclosure ";
        query += " WHERE country = ?;";

        // String.valueOf turns a null country into the text "null", which is then matched as a
        // country name.
        Cursor resultSet = this.database.rawQuery(query, new String[]{String.valueOf(country)});
        int disclosed = -1;
        if (resultSet.moveToFirst()) {
            disclosed = resultSet.getInt(resultSet.getColumnIndex("disclosed"));
        }
        resultSet.close();

        if (debug) Log.v(logTag, "Country = " + country +" / disclosed = " + disclosed);
        return disclosed;
    }

    /**
     * Expired rows are deleted first, then the remaining references are returned in insertion
     * order.
     */
    public ArrayList<Long> getDownloadReferences() {
        // references of the downloads updated within the last 24 hours
        ArrayList<Long> downloadIds = new ArrayList<>();

        //delete download_references older than 24 hours (time in milliseconds)
        Long reference_time_to_delete = System.currentTimeMillis() - (3600*24*1000);
        String deleteQuery = "DELETE FROM download_references ";
        deleteQuery += " WHERE updated <="+ reference_time_to_delete+";";
        // After this delete, the SELECT's "updated >" filter matches every row left whose stamp is
        // at or before the current time.
        this.database.execSQL(deleteQuery);

        String query = "SELECT reference FROM download_references";
        query += " WHERE updated >" + reference_time_to_delete;
        // The ids come from AUTOINCREMENT, so ordering by id gives the order in which
        // insertDownloadReference stored them.
        query += " ORDER BY id";
        Cursor resultSet = this.database.rawQuery(query, null);
        if (resultSet.moveToFirst()) {
            while (!resultSet.isAfterLast()) {
                downloadIds.add(resultSet.getLong(0));
                resultSet.moveToNext();
            }
        }
        resultSet.close();
        return downloadIds;
    }

    /**
     * Unlike getChartCount, query errors are not caught here and propagate to the caller.
     */
    public int getMbtilesFileCount() {
        int currentCount = 0;
        Cursor resultSet = this.database.rawQuery("SELECT count(*) as mCount FROM mbtiles_files", null);
        if (resultSet.moveToFirst()) {
            currentCount = resultSet.getInt(resultSet.getColumnIndex("mCount"));
        }
        resultSet.close();
        if (debug) Log.v("DB_offline_charts", "getCurrentCount = " + currentCount);
        return currentCount;
    }


    /**
     * Only name, size and updated are filled in each OfflineChart; size uses the thousands-of-KiB
     * unit from insertMbtilesFiles.
     */
    public ArrayList<OfflineChart> getMbtilesFiles() {
        ArrayList<OfflineChart> files = new ArrayList<>();
        String query = "SELECT name, size, modified"+" FROM mbtiles_files ORDER BY name ASC";
        Cursor resultSet = this.database.rawQuery(query, null);
        if (resultSet.moveToFirst()) {
            while (!resultSet.isAfterLast()) {
                OfflineChart mbtilesFile = new OfflineChart();
                mbtilesFile.setName(resultSet.getString(0));
                mbtilesFile.setSize(resultSet.getDouble(1));
                mbtilesFile.setUpdated(resultSet.getLong(2));
                files.add(mbtilesFile);
                resultSet.moveToNext();
            }
        }
        resultSet.close();
        return files;
    }

    /**
     * Returns the space-separated disclosure codes of the first chart whose name contains the
     * given text.
     */
    public ArrayList<String> getOfflineChartDisclosures(String sgTileChartName) {
        String query = "SELECT disclosure FROM charts";
        query += " WHERE name  LIKE " + "'%";
        // The name is placed inside a quoted SQL literal, so each single quote becomes a space;
        // for example, "O'Brien" is searched as "O Brien".
        String SgTileNameRemovedQuotes = sgTileChartName.replaceAll("'", " ");
        query += SgTileNameRemovedQuotes + "%'";

        Cursor resultSet = this.database.rawQuery(query, null);
        String disclosureFull = "";
        if (resultSet.moveToFirst()) {
            disclosureFull = resultSet.getString(0);
        }
        resultSet.close();
        // With no matching chart, the empty string is split into a list holding one empty element.
        String[] disclosureParts = disclosureFull.split(" ");
        return new ArrayList<>(Arrays.asList(disclosureParts));
    }

    /**
     * Returns charts whose source contains dlSource, sorted by source and then name; an empty
     * dlSource returns every chart with a non-null source.
     */
    public ArrayList<OfflineChart> getOfflineCharts(String dlSource) {
        ArrayList<OfflineChart> offlineCharts = new ArrayList<>();
        String query = "SELECT source, name, description, minzoom, maxzoom, size, timestamp,westlong,northlat,eastlong,southlat, url, version, downloaded, format, sku, owned, purchasetime, price, active, polygon"
                +" FROM charts";
        query += " WHERE source LIKE ?";
        query += " ORDER BY source, name ASC";

        Cursor resultSet = this.database.rawQuery(query, new String[]{"%" + dlSource + "%"});
        if (resultSet.moveToFirst()) {
            while (!resultSet.isAfterLast()) {
                OfflineChart offlineChart = new OfflineChart();
                offlineChart.setSource(resultSet.getString(0));
                offlineChart.setName(resultSet.getString(1));
                offlineChart.setDescription(resultSet.getString(2));
                offlineChart.setMinzoom(resultSet.getInt(3));
                offlineChart.setMaxzoom(resultSet.getInt(4));
                offlineChart.setSize(resultSet.getDouble(5));
                offlineChart.setUpdated(resultSet.getLong(6));
                offlineChart.setWestlong(resultSet.getDouble(7));
                offlineChart.setNorthlat(resultSet.getDouble(8));
                offlineChart.setEastlong(resultSet.getDouble(9));
                offlineChart.setSouthlat(resultSet.getDouble(10));
                offlineChart.setUrl(resultSet.getString(11));
                offlineChart.setVersion(resultSet.getString(12));
                offlineChart.setDownload_status(resultSet.getInt(13));
                offlineChart.setFormat(resultSet.getString(14));
                offlineChart.setSku(resultSet.getString(15));
                // owned and active are stored as integers, and only the value 1 reads as true.
                offlineChart.setOwned((resultSet.getLong(16)==1));
                offlineChart.setPurchase_time(resultSet.getLong(17));
                offlineChart.setPrice(resultSet.getString(18));
                offlineChart.setActive((resultSet.getLong(19)==1));
                offlineChart.setPolygon_string(resultSet.getString(20));

                offlineCharts.add(offlineChart);
                resultSet.moveToNext();
            }
        }
        resultSet.close();
        return offlineCharts;
    }

    // get all offline charts that are LIKE searchedText
    public ArrayList<OfflineChart> getOfflineChartsLike(String dlSource, String searchedText, boolean showAll) {
        // Applies the same row mapping as getOfflineCharts, and adds a free-text filter and an
        // ownership filter.
        ArrayList<OfflineChart> offlineCharts = new ArrayList<>();
        Cursor resultSet;
        String query = "SELECT source, name, description, minzoom, maxzoom, size, timestamp,westlong,northlat,eastlong,southlat, url, version, downloaded, format, sku, owned, purchasetime, price, active, polygon"
                +" FROM charts ";

        // With search text, a row must have a source matching dlSource and also have the text in
        // its source, name or description. For example, dlSource "" and text "bay" bind "%%" and
        // then "%bay%" three times.
        if (searchedText.length() > 0) {
            query += " WHERE (source LIKE ?";
            query += " AND (source LIKE ? OR name LIKE ? OR description LIKE ?)";
            query += " )";
            query += " ORDER BY source, name ASC";
        }
        else {
            query += "WHERE source LIKE ?";
            query += " ORDER BY source, name ASC";
        }

        // Four arguments fill the four placeholders of the search query; the other branch has a
        // single placeholder.
        if (searchedText.length() > 0) {
            String[] queryArguments = new String[4];
            queryArguments[0] = "%" + dlSource +"%";
            queryArguments[1] = "%" + searchedText +"%";
            queryArguments[2] = "%" + searchedText +"%";
            queryArguments[3] = "%" + searchedText +"%";

            resultSet = this.database.rawQuery(query, queryArguments);
        }
        else {
            resultSet = this.database.rawQuery(query, new String[]{"%" + dlSource + "%"});
        }

        if (resultSet.moveToFirst()) {
            while (!resultSet.isAfterLast()) {
                OfflineChart offlineChart = new OfflineChart();
                offlineChart.setSource(resultSet.getString(0));
                offlineChart.setName(resultSet.getString(1));
                offlineChart.setDescription(resultSet.getString(2));
                offlineChart.setMinzoom(resultSet.getInt(3));
                offlineChart.setMaxzoom(resultSet.getInt(4));
                offlineChart.setSize(resultSet.getDouble(5));
                offlineChart.setUpdated(resultSet.getLong(6));
                offlineChart.setWestlong(resultSet.getDouble(7));
                offlineChart.setNorthlat(resultSet.getDouble(8));
                offlineChart.setEastlong(resultSet.getDouble(9));
                offlineChart.setSouthlat(resultSet.getDouble(10));
                offlineChart.setUrl(resultSet.getString(11));
                offlineChart.setVersion(resultSet.getString(12));
                offlineChart.setDownload_status(resultSet.getInt(13));
                offlineChart.setFormat(resultSet.getString(14));
                offlineChart.setSku(resultSet.getString(15));
                boolean owned = (resultSet.getLong(16)==1);
                offlineChart.setOwned(owned);
                offlineChart.setPurchase_time(resultSet.getLong(17));
                offlineChart.setPrice(resultSet.getString(18));
                boolean active = (resultSet.getLong(19)==1);
                offlineChart.setActive(active);
                offlineChart.setPolygon_string(resultSet.getString(20));
                // Unless showAll is set, only charts that are owned or active are kept, so the
                // list can be shorter than the query result.
                if (showAll || owned || active ) {
                    offlineCharts.add(offlineChart);
                }
                resultSet.moveToNext();
            }
        }
        resultSet.close();
        Log.d(logTag, " ---------------------------");
        return offlineCharts;
    }

    /**
     * Returns the size of the first chart whose name contains the given text, or 0 when none
     * matches.
     */
    public double getSize(String name) {
        double size = 0d;

        String query = "SELECT size FROM charts";
        query += " WHERE name LIKE ?";

        String[] queryArguments = new String[1];
        queryArguments[0] = "%" + name +"%";

        Cursor resultSet = this.database.rawQuery(query, queryArguments);

        if (resultSet.moveToFirst()) {
            size = resultSet.getDouble(resultSet.getColumnIndex("size"));
        }
        resultSet.close();
        return size;
    }

    /**
     * Builds the list for a source picker: the localized "all" label comes first, then each
     * distinct source in ascending order.
     */
    public String[] getSources(){
        ArrayList<String> sources = new ArrayList<>();
        sources.add(SailGribApp.getAppContext().getString(R.string.chart_download_sources_all));
        String query = "SELECT DISTINCT source FROM charts ORDER BY source ASC";
        Cursor resultSet = this.database.rawQuery(query, null);
        if (resultSet.moveToFirst()) {
            while (!resultSet.isAfterLast()) {
                sources.add(resultSet.getString(0));
                resultSet.moveToNext();
            }
        }
        resultSet.close();
        return sources.toArray(new String[sources.size()]);
    }

    /**
     * Adds a row without checking whether the country already has one; setDisclosure updates every
     * row for the country.
     */
    public void insertDisclosure(String country, int disclosed) {
        mBeginTransaction();

        insertDisclosureStatement.bindNull(1);
        insertDisclosureStatement.bindString(2, country);
        insertDisclosureStatement.bindLong(3, disclosed);

        this.insertDisclosureStatement.executeInsert();
        this.insertDisclosureStatement.clearBindings();
        // mark transaction as successfull
        mCommitTransaction();

    }

    /**
     * Stamps the reference with the current time, and getDownloadReferences drops it one day after
     * that stamp.
     */
    public void insertDownloadReference(Long reference) {
        mBeginTransaction();

        insertDownloadReferenceStatement.bindNull(1);
        insertDownloadReferenceStatement.bindLong(2, reference);
        insertDownloadReferenceStatement.bindLong(3, System.currentTimeMillis());

        this.insertDownloadReferenceStatement.executeInsert();
        this.insertDownloadReferenceStatement.clearBindings();
        // mark transaction as successfull
        mCommitTransaction();
    }


    // Checks if the database is open
    public boolean isOpen() {
        if (this.database.isOpen()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * LIKE with % on both sides matches any name containing the text, and % or _ inside the text
     * act as wildcards. Only the first matching row decides the result, and no match gives false.
     */
    public boolean isOwned(String sgTileChartName) {
        // returns true if the chart whose name contains sgTileChartName is marked as owned
        String[] queryArguments = new String[1];
        String sku = "";
        boolean owned = false;
        String query = "SELECT sku, owned FROM charts";
        query += " WHERE name LIKE ?";

        queryArguments[0] = "%"+sgTileChartName+"%";

        Cursor resultSet = this.database.rawQuery(query, queryArguments);
        if (resultSet.moveToFirst()) {
            sku = resultSet.getString(resultSet.getColumnIndex("sku"));
            owned = (resultSet.getLong(resultSet.getColumnIndex("owned")) == 1);
        }
        resultSet.close();
        if (debug) Log.d(logTag, "SgTile chart "+sgTileChartName +" with sku "+ sku +" is owned: " + owned);

        return owned;
    }

    public boolean isSizeCorrect(String sgTileChartName, double downloadManagerSize) {
        // compare the size on the database with tiles sizes from the download manager
        String[] queryArguments = new String[1];
        double dbSize = 0.0;
        String query = "SELECT size FROM charts";
        query += " WHERE name LIKE ?";

        queryArguments[0] = "%"+sgTileChartName+"%";

        Cursor resultSet = this.database.rawQuery(query, queryArguments);
        // dbSize comes from the first matching row. For example, dbSize 100 with a download size
        // of 101.5 gives 0.015, within the 2% tolerance, while 103 gives 0.03 and fails.
        if (resultSet.moveToFirst()) {
            dbSize = resultSet.getDouble(resultSet.getColumnIndex("size"));
        }
        resultSet.close();

        // return true if size is plus or minus 2%
        return ((Math.abs(dbSize - downloadManagerSize) / dbSize) < 0.02);
    }
    /**
     * Must be paired with mCommitTransaction on the same thread, because Android ties the open
     * transaction to the thread that began it.
     */
    public void mBeginTransaction() {
        this.database.beginTransaction();
    }

    public void mCommitTransaction() {
        // Marking the transaction successful before ending it makes the end commit; ending it
        // without this mark would roll back every change since mBeginTransaction.
        this.database.setTransactionSuccessful();
        this.database.endTransaction();
    }

    /**
     * Reports the same state as isOpen, as 1 or 0.
     */
    public int mIsOpen() {
        if (this.database.isOpen()) {
            return 1;
        }
        else {
            return 0;
        }
    }

    // Opens the database for reading and writing
    public void mOpenDb() {
        // Reassigns the static handle, so the reopened database is shared by every instance.
        this.database = this.openHelper.getWritableDatabase();
    }

    public void setAllDisclosed(int disclosed) {
        // The integer is concatenated into the SQL, and with no WHERE clause every country's row
        // gets the same value.
        String query = "UPDATE disclosure SET disclosed = " + disclosed;
        this.database.execSQL(query);
    }

    /**
     * Updates every row stored for the country, including duplicates added by insertDisclosure.
     */
    public void setDisclosure(String country, int disclosed) {
        String query = "UPDATE disclosure SET disclosed = " + disclosed;
        query += " WHERE country = ?;";
        this.database.execSQL(query, new Object[]{country});
    }

    /**
     * The id argument is compared against the name column. All three values must match exactly,
     * because = is used here rather than LIKE.
     */
    public void setDownloaded(String id, String format, String sku, int downloaded) {
        String query = "UPDATE charts SET downloaded = " + downloaded;
        query += " WHERE name = ? AND sku = ? AND format = ?;";
        this.database.execSQL(query, new Object[]{id, sku, format});
    }

    /**
     * Changes every chart row sharing the sku, and logs the change through log4j. Any value other
     * than 1 is logged as not owned and reads back as not owned.
     */
    public void setOwned(String sku, int owned) {
        String query = "UPDATE charts SET owned = " + owned;
        query += " WHERE sku = ?;";
        this.database.execSQL(query, new Object[]{sku});
        if (owned == 1) {
            logger.info("Updated chart ownership: chart with sku "+sku+" set to owned");
        }
        else {
            logger.info("Updated chart ownership: chart with sku "+sku+" set to not owned");
        }
    }

    /**
     * Both values are bound as arguments, so the price text is stored as given.
     */
    public void setPrice(String sku, String price) {
        String query = "UPDATE charts SET price = ?";
        query += " WHERE sku = ?;";
        this.database.execSQL(query, new Object[]{price, sku});

    }

    /**
     * The timestamp is concatenated as a number; the sku is bound as an argument.
     */
    public void setPurchaseTime(String sku, long timestamp) {
        String query = "UPDATE charts SET purchasetime = " + timestamp;
        query += " WHERE sku = ?;";
        this.database.execSQL(query, new Object[]{sku});
    }

    /**
     * Parse CSV line with the given separator and the default quote (").
     */

    public static List<String> parseLine(String csvLine, char separators) {
        return parseLine(csvLine, separators, '"');
    }

    /**
     * Parse CSV line with specified separator and quote char.
     */
    public static List<String> parseLine(String csvLine, char separators, char customQuote) {

        // Walks the line one character at a time. A separator outside quotes ends a field, and
        // quote characters switch quoted mode on and off. For example, a,"b,c",d gives the three
        // fields a, b,c and d.
        List<String> result = new ArrayList<>();

        //if empty, return!
        if (csvLine == null || csvLine.isEmpty()) {
            // A null or empty line gives an empty list, which reloadChartsFromCsv skips because it
            // has fewer than two fields.
            return result;
        }

        // A space passed as the quote or separator falls back to the double quote or comma.
        if (customQuote == ' ') {
            customQuote = '"';
        }

        if (separators == ' ') {
            separators = ',';
        }

        StringBuffer curVal = new StringBuffer();
        // inQuotes tracks whether the walk is inside a quoted run. startCollectChar records that a
        // quoted run has already been seen in the current field. doubleQuotesInColumn limits how
        // many double quotes a custom-quoted run keeps.
        boolean inQuotes = false;
        boolean startCollectChar = false;
        boolean doubleQuotesInColumn = false;

        char[] chars = csvLine.toCharArray();

        for (char ch : chars) {

            if (inQuotes) {
                startCollectChar = true;
                if (ch == customQuote) {
                    inQuotes = false;
                    doubleQuotesInColumn = false;
                } else {

                    // allow "" inside a value enclosed in the custom quote
                    if (ch == '\"') {
                        // This only applies when the custom quote is not a double quote. With ' as
                        // the quote, the text 'a""b' yields a"b, because the flag drops the second
                        // double quote until the run closes.
                        if (!doubleQuotesInColumn) {
                            curVal.append(ch);
                            doubleQuotesInColumn = true;
                        }
                    } else {
                        curVal.append(ch);
                    }

                }
            } else {

                //starting with quote
                if (ch == customQuote) {

                    //double quotes in column will hit this!
                    if (startCollectChar) {
                        // A quote that reopens quoting in the same field is kept as a literal
                        // quote. For example, "x""y" closes after x, reopens here adding a quote,
                        // and yields x"y.
                        curVal.append('"');
                    }

                    inQuotes = true;

                } else if (ch == separators) {
                    // Fields are added in order, so empty fields between separators are kept as
                    // empty strings.
                    result.add(curVal.toString());
                    curVal = new StringBuffer();
                    startCollectChar = false;
                } else if (ch == '\r') {
                    // ignore carriage returns
                    continue;
                } else if (ch == '\n') {
                    //end of line
                    break;
                } else {
                    curVal.append(ch);
                }
            }

        }

        // The last field is always added. For example, "a," gives a and an empty field, and a line
        // with no separator gives one field.
        result.add(curVal.toString());
        return result;
    }

    /**
     * Creates the four tables and recreates them when the schema version changes; getInstance
     * hands every caller the same helper.
     */
    public static class OpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "offlinecharts.db";
        /**
         * Changing this number makes Android call onUpgrade on existing installs the next time the
         * database is opened.
         */
        private static final int DATABASE_VERSION = 8;

        // Reference to this class for singleton pattern
        public static OpenHelper instance;

        public OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Built from the application context, so the long-lived singleton keeps no reference to a
         * shorter-lived context.
         */
        public static OpenHelper getInstance(Context context) {
            if (instance == null) {
                // Create singleton instance if it doesn't exist, using the application context
                instance = new OpenHelper(context.getApplicationContext());
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is an AUTOINCREMENT primary key, so the inserts that bind NULL to it get a new id
            // for each row.
            db.execSQL("CREATE TABLE charts (id INTEGER PRIMARY KEY AUTOINCREMENT, sku TEXT, active INTEGER, source TEXT, name TEXT, description TEXT, url TEXT, minzoom INTEGER, maxzoom INTEGER, type TEXT, format TEXT, tileformat TEXT, westlong DOUBLE, northlat DOUBLE, eastlong DOUBLE, southlat DOUBLE, polygon TEXT, version TEXT, size DOUBLE, updated LONG, timestamp LONG, downloaded INT,owned INT,purchasetime LONG,price STRING,disclosure STRING);");

            db.execSQL("CREATE TABLE mbtiles_files (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, size DOUBLE, modified LONG);");

            db.execSQL("CREATE TABLE download_references (id INTEGER PRIMARY KEY AUTOINCREMENT, reference LONG, updated LONG);");

            // The disclosed column has no declared type, so SQLite keeps the integers bound by
            // insertDisclosure as they are given.
            db.execSQL("CREATE TABLE disclosure (id INTEGER PRIMARY KEY AUTOINCREMENT, country TEXT,disclosed);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every upgrade drops all four tables, so ownership, prices, purchase times, download
            // references and disclosures are lost. Only the charts table is refilled by the
            // argument constructor once it sees the table is empty.
            db.execSQL("DROP TABLE IF EXISTS charts;");
            db.execSQL("DROP TABLE IF EXISTS mbtiles_files;");
            db.execSQL("DROP TABLE IF EXISTS download_references;");
            db.execSQL("DROP TABLE IF EXISTS disclosure;");
            onCreate(db);
        }
    }

}
