/*
 * Reads weathernco_grib_files.json from the app's sailgrib folder into a list of GribFixFile
 * entries, and if that read fails runs FileUtil.coyFileFromAsset and reads a second time. Control
 * goes from the constructor to readJsonGribFileList, then readJsonStream, then
 * readGribFixFilesArray, which returns one entry per object in the JSON array. The parsed list is
 * kept in the GribFixFiles field, which the lookups by index and by URL use.
 */
package com.valtarel.paid;

import android.util.JsonReader;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;


/**
 * Read a json file containing a list of url to download GRIB file.
 *
 */
public class GribFilesList_Weathernco {
    public final static String logTag = "GribFilesList_Weathernco";
    /**
     * Filled only by a successful read; if both reads in the constructor fail it remains null.
     */
    public List GribFixFiles;

    public GribFilesList_Weathernco()
    {
        // Any IOException while opening or parsing the file makes this read return false and
        // triggers the copy step.
        if (!readJsonGribFileList("weathernco_grib_files.json")) {
            // We copy the file from assets
            FileUtil.coyFileFromAsset("weathernco_grib_files", "weathernco_grib_files.json", true, "", true);
            Log.d(logTag, "Copied the weathernco_grib_files.json file from Asset");
            // Its return value is ignored, so if this read also fails the list stays unset.
            readJsonGribFileList("weathernco_grib_files.json");
        }

    }

    /**
     * Index must be between 0 and size minus 1, or List.get throws IndexOutOfBoundsException.
     */
    public GribFixFile getGribFixFile(Integer index) {
        return (GribFixFile) GribFixFiles.get(index);
    }

    public List<GribFixFile> getGribFixFiles() {
        return GribFixFiles;
    }

    /**
     * Reads a JSON array of numbers starting at the reader's current token; an empty array yields
     * an empty list.
     */
    public List<Double> readDoublesArray(JsonReader reader) throws IOException {
        List<Double> doubles = new ArrayList<Double>();

        reader.beginArray();
        while (reader.hasNext()) {
            doubles.add(reader.nextDouble());
        }
        reader.endArray();
        return doubles;
    }

    /**
     * The JSON must be an object whose first member is an array of entries, with the member's key
     * used as the source of all of them.
     */
    public List<GribFixFile> readGribFixFilesArray(JsonReader reader) throws IOException {
        List<GribFixFile> GribFixFiles = new ArrayList<GribFixFile>();
        reader.beginObject(); // start object
        // Any later top-level keys are never read.
        String sourceStr = reader.nextName();
        reader.beginArray(); // start array

        while (reader.hasNext()) {
            GribFixFile GribFixFile = new GribFixFile();
            GribFixFile.setSource(sourceStr);

            // Each array element is an object; description and url are copied into the new
            // GribFixFile and other keys are skipped.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("description")) {
                    GribFixFile.setDescription(reader.nextString());
                } else if (name.equals("url")) {
                    GribFixFile.setUrl(reader.nextString());
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            GribFixFiles.add(GribFixFile);
        }
        reader.endArray();
        return GribFixFiles;
    }

    public boolean readJsonGribFileList(String filename) {
        // Builds the directory as the app base path followed by "/sailgrib/", then appends the
        // file name.
        String extFileDirPath = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/";
        try {
            // The field is replaced only if the whole parse succeeds; on an exception the previous
            // list is kept.
            GribFixFiles = readJsonStream(new FileInputStream(extFileDirPath + filename));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    public List<GribFixFile> readJsonStream(InputStream in) throws IOException {
        // Parses the stream as UTF-8 text.
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            return readGribFixFilesArray(reader);
        } finally {
            // Closing the reader closes the stream passed in as well, whether the parse succeeded
            // or threw.
            reader.close();
        }
    }

    /**
     * Reads a JSON array of strings from the current token and returns them in array order.
     */
    public ArrayList<String> readStringsArray(JsonReader reader) throws IOException {
        ArrayList<String> strings = new ArrayList<String>();

        reader.beginArray();
        while (reader.hasNext()) {
            strings.add(reader.nextString());
        }
        reader.endArray();
        return strings;
    }
    /**
     * Return the grib file object which corresponding to the url
     * If no object is found with this url, then return null
     */
    public GribFixFile getGribFixFile(String URL) {
        // Linear search; the first entry whose url matches exactly is returned even if later
        // entries share that url.
        for (int i = 0; i < GribFixFiles.size(); i++) {
            if (((GribFixFile) GribFixFiles.get(i)).getUrl().equals(URL)) {
                return this.getGribFixFiles().get(i);
            }
        }
        return null;
    }
}
