/*
 * Loads the list of GRIB model descriptions from models_list.json in the app's navimetrix folder
 * and keeps it in the models list. The constructor reads that file first. If the read fails, it
 * copies the file from the app assets and reads it once more. Parsing uses an Android JsonReader:
 * the top-level object's "Models" array becomes one GribModelNavimetrix per element, and the
 * parser skips unknown keys at both levels. After construction, both getGribModel overloads search
 * the same list, by index or by model_name.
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

public class Navimetrix_Models {
    public static final String logTag = Navimetrix_Models.class.getSimpleName();
    /**
     * Stays null until a read succeeds, and the getters below use it without a null check.
     */
    public List<GribModelNavimetrix> models;

    // getters to get data from the class
    public GribModelNavimetrix getGribModel(Integer position) {
        // The Integer is unboxed, so position must be non-null and within 0..size-1, or the list
        // get throws.
        return models.get(position);
    }

    /**
     * Linear search that returns the first entry whose model_name equals modelName, or null if
     * none matches. Each entry needs a model_name, because equals is called on it.
     */
    public GribModelNavimetrix getGribModel(String modelName) {
        GribModelNavimetrix model = null;

        for (int i = 0; i < models.size(); i++) {
                if (models.get(i).getModel_name().equals(modelName)) {
                    // getGribModels returns the same list, so this is the entry at index i.
                    model = getGribModels().get(i);
                    break;
                }
            }
        return model;
    }

    public List<GribModelNavimetrix> getGribModels() {
        return models;
    }

    public Navimetrix_Models() {
        // Any IOException, including a missing file or malformed JSON, makes the read return
        // false. The result of the second read is ignored.
        if (readJsonModelFile() != true) {
            //Model list file not found, use the provided in Assets and copy it
            FileUtil.coyFileFromAsset("navimetrix","models_list.json",false,"navimetrix",true);
            Log.d(logTag, "Copied the Navimetrix models_list.json file from Asset");
            // Try again to read the model list
            readJsonModelFile();
        }
    }

    public boolean readJsonModelFile() {
        String path = SailGribApp.getAppBasePath().getAbsolutePath() + "/navimetrix/";

        InputStream in;
        try {
            in = new FileInputStream(path+ "models_list.json");
            // models is replaced only after a complete parse, so a failed read leaves the earlier
            // value in place.
            this.models = readJsonStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public List<GribModelNavimetrix> readJsonStream(InputStream in) throws IOException {
        // The finally block closes the reader, and with it the file stream, whether parsing
        // returns or throws.
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            return readGribModelsArray(reader);
        } finally {
            reader.close();
        }
    }

    /**
     * Expects an object such as {"Models":[{...},{...}]}. Each array element is added in order
     * even if some fields are absent, so duplicates are kept and the name lookup returns the
     * first.
     */
    public List<GribModelNavimetrix> readGribModelsArray(JsonReader reader) throws IOException {
        List<GribModelNavimetrix> gribModels = new ArrayList<>();
        String key = "";
        reader.beginObject();
        while (reader.hasNext()) {
            key = reader.nextName();
            Log.d(logTag, "Parsing key:" + key);
            switch (key) {
                case "Models":
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        GribModelNavimetrix gribModel = new GribModelNavimetrix();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            switch (name) {
                                case "name":
                                    gribModel.setName(reader.nextString());
                                    break;
                                case "description":
                                    gribModel.setDescription(reader.nextString());
                                    break;
                                case "display_name":
                                    gribModel.setDisplay_name(reader.nextString());
                                    break;
                                case "model_name":
                                    gribModel.setModel_name(reader.nextString());
                                    Log.d(logTag,"Parsed model_name: " + gribModel.getModel_name());
                                    break;
                                case "provider":
                                    gribModel.setProvider(reader.nextString());
                                    break;
                                case "coverage":
                                    gribModel.setCoverage(reader.nextString());
                                    break;
                                case "type":
                                    gribModel.setType(reader.nextString());
                                    break;
                                case "resolution_lat":
                                    // Coordinates and resolutions are read with nextString and
                                    // then parsed. Because JsonReader.nextString also returns a
                                    // number token in its text form, both "0.25" and 0.25 become
                                    // 0.25.
                                    gribModel.setResolution_lat(Double.parseDouble(reader.nextString()));
                                    break;
                                case "resolution_lon":
                                    gribModel.setResolution_lon(Double.parseDouble(reader.nextString()));
                                    break;
                                case "left_lon":
                                    gribModel.setLeft_lon(Double.parseDouble(reader.nextString()));
                                    break;
                                case "right_lon":
                                    gribModel.setRight_lon(Double.parseDouble(reader.nextString()));
                                    break;
                                case "top_lat":
                                    gribModel.setTop_lat(Double.parseDouble(reader.nextString()));
                                    break;
                                case "bottom_lat":
                                    gribModel.setBottom_lat(Double.parseDouble(reader.nextString()));
                                    break;
                                case "premium":
                                    // premium must be a JSON boolean (true or false), since
                                    // nextBoolean does not take a string.
                                    gribModel.setPremium(reader.nextBoolean());
                                    break;
                                case "update_schedule":
                                    gribModel.setUpdate_schedule(readIntegerArray(reader));
                                    break;
                                case "runtime_schedule":
                                    gribModel.setRuntime_schedule(readIntegerArray(reader));
                                    break;
                                case "steps":
                                    gribModel.setSteps(readIntegerArray(reader));
                                    break;
                                case "variables":
                                    gribModel.setVariables(readStringsArray(reader));
                                    break;
                                default:
                                    // skipValue consumes the whole value, including any nested
                                    // object or array, so the next nextName lines up with the
                                    // following key.
                                    reader.skipValue();
                                    break;
                            }
                        }
                        reader.endObject();
                        gribModels.add(gribModel);
                    }
                    reader.endArray();
                    break;
                default:
                    // A top-level key other than "Models" is skipped the same way, and its
                    // contents are ignored.
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        return gribModels;
    }


    /**
     * Consumes one JSON array of strings, from its opening bracket to its closing bracket, keeping
     * the order of the elements. An empty array [] gives an empty list.
     */
    public ArrayList<String> readStringsArray(JsonReader reader) throws IOException {
        ArrayList<String> stringsArray = new ArrayList<String>();

        reader.beginArray();
        while (reader.hasNext()) {
            stringsArray.add(reader.nextString());
        }
        reader.endArray();
        return stringsArray;
    }

    public ArrayList<Integer> readIntegerArray(JsonReader reader) throws IOException {
        ArrayList<Integer> intsArray = new ArrayList<Integer>();

        reader.beginArray();
        while (reader.hasNext()) {
            // nextInt fails on a value with a fractional part such as 1.5, so the schedules and
            // steps must be whole numbers.
            intsArray.add(reader.nextInt());
        }
        reader.endArray();
        return intsArray;
    }

    /**
     * Like readIntegerArray, but each element is read as a double, so a value such as 12 becomes
     * 12.0.
     */
    public List<Double> readDoublesArray(JsonReader reader) throws IOException {
        List<Double> doubles = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            doubles.add(reader.nextDouble());
        }
        reader.endArray();
        return doubles;
    }

}
