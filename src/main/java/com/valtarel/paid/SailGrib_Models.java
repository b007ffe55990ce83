/*
 * Loads the GRIB model descriptions from a JSON file into GribModel objects and finds one by model
 * name. The constructor tries the file, falls back to a copy from the assets, and reads again.
 * Parsing streams through the document: only top-level "Models" arrays are read, each element
 * becomes one GribModel through readModel, and keys not handled are skipped. Any read or format
 * error rejects the whole file rather than keeping a partial list.
 */
package com.valtarel.paid;

import android.util.JsonReader;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the GRIB server's model list parsed from sailgrib/models/models_list.json under the app
 * base path (copied from the assets when missing). models stays null until a read succeeds.
 */
public class SailGrib_Models {
    public static final String logTag = SailGrib_Models.class.getSimpleName();
    /**
     * Assigned only after a complete parse, so a failed re-read leaves the previous list in place.
     */
    public List<GribModel> models;

    public SailGrib_Models() {
        if (!readJsonModelFile()) {
            FileUtil.coyFileFromAsset("sailgrib_models", "models_list.json", true, "models", true);
            Log.d(logTag, "Copied the models_list.json file from Asset");
            // Its result is not checked; if this read also fails, models keeps its earlier value.
            readJsonModelFile();
        }
    }

    /**
     * Returns the first model whose model_name equals modelName, or null when none does.
     */
    public GribModel getGribModel(String modelName) {
        // Linear scan in file order, so with duplicate model names the earlier entry in the file
        // wins.
        for (GribModel model : models) {
            if (model.getModelName().equals(modelName)) return model;
        }
        return null;
    }

    public boolean readJsonModelFile() {
        String path = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/models/models_list.json";
        // try-with-resources closes the reader and file stream even on a parse error; a missing
        // file throws FileNotFoundException, an IOException, so the method returns false.
        try (JsonReader reader = new JsonReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            List<GribModel> list = new ArrayList<>();
            reader.beginObject();
            while (reader.hasNext()) {
                // Other top-level keys are skipped whatever their type; a repeated "Models" key
                // appends to the same list.
                if (!reader.nextName().equals("Models")) {
                    reader.skipValue();
                    continue;
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    list.add(readModel(reader));
                }
                reader.endArray();
            }
            reader.endObject();
            models = list;
            return true;
        } catch (IOException | IllegalStateException | NumberFormatException e) {
            Log.e(logTag, "models_list.json: " + e.getMessage());
            return false;
        }
    }

    private GribModel readModel(JsonReader reader) throws IOException {
        GribModel m = new GribModel();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            switch (name) {
                case "source": m.setSource(reader.nextString()); break;
                case "model_name": m.setModelName(reader.nextString()); break;
                case "name": m.setName(reader.nextString()); break;
                case "provider": m.setProvider(reader.nextString()); break;
                // nextBoolean accepts only a JSON boolean; the string "true" throws
                // IllegalStateException and fails the whole file.
                case "premium": m.setPremium(reader.nextBoolean()); break;
                case "script": m.setScript(reader.nextString()); break;
                case "alternate_script": m.setAlternateScript(reader.nextString()); break;
                case "resolution_lat": m.setResolutionLat(reader.nextDouble()); break;
                case "resolution_long": m.setResolutionLong(reader.nextDouble()); break;
                case "left_lon": m.setLeftLon(reader.nextDouble()); break;
                case "right_lon": m.setRightLon(reader.nextDouble()); break;
                case "top_lat": m.setTopLat(reader.nextDouble()); break;
                case "bottom_lat": m.setBottomLat(reader.nextDouble()); break;
                // nextInt also accepts integral values written as doubles or numeric strings:
                // "step_from": 3.0 gives 3, while 3.5 throws NumberFormatException and the file is
                // rejected.
                case "step_from": m.setStepFrom(reader.nextInt()); break;
                case "step_to": m.setStepTo(reader.nextInt()); break;
                case "step_dt": m.setStepDt(reader.nextInt()); break;
                case "step_from_ext": m.setStepFromExt(reader.nextInt()); break;
                case "step_to_ext": m.setStepToExt(reader.nextInt()); break;
                case "step_dt_ext": m.setStepDtExt(reader.nextInt()); break;
                case "request_parameters": m.setRequestParameters(readStrings(reader)); break;
                case "variables_grib": m.setVariablesGrib(readStrings(reader)); break;
                // Skipping unknown keys lets the file gain fields without breaking parsing; keys
                // that are absent leave the GribModel's defaults.
                default: reader.skipValue(); break;
            }
        }
        reader.endObject();
        return m;
    }

    private ArrayList<String> readStrings(JsonReader reader) throws IOException {
        ArrayList<String> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) list.add(reader.nextString());
        reader.endArray();
        return list;
    }
}
