/*
 * Appends sync log events to a file that holds one JSON document of the form {"events": [ ... ]}.
 * The first write creates or overwrites the file with a one-element array. Each later write cuts
 * the closing "]}" off the end, then appends a comma, the new object and "]}" again, so the file
 * stays a complete document between calls. I/O and JSON errors are logged under TAG and swallowed,
 * so the caller gets no sign that a write failed.
 */
package com.valtarel.anemomind;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONFileLogger {
    protected final String name = "TXT";
    public File file;
    public static final String TAG = "JSONFileLogger";

    /**
     * Perform any initialisation.
     */
    public JSONFileLogger (File file) {
        // The file is only remembered here; it is created or opened by the first call to write.
        this.file = file;

    }


    /**
     * Appends the event to the file's {"events": [...]} list, creating the file if needed.
     */
    public void write(SyncLogEvent eventToLog) {

        try {
            // A missing file, or one shorter than two bytes, is treated as new; the stream opened
            // without append then overwrites whatever bytes were there.
            if (!file.exists() || file.length() < 2) {
                file.createNewFile();
                FileOutputStream f = new FileOutputStream(file, false);
                BufferedOutputStream bos = new BufferedOutputStream(f);

                // Create the JSON Object
                JSONObject obj = new JSONObject();
                // JSONObject.put removes a key whose value is null, so a missing id, comment,
                // filename or timestamp is left out of the object rather than written as null.
                obj.put("boat_id", eventToLog.getBoat_id());
                obj.put("author_id", eventToLog.getAuthor_id());
                obj.put("success", eventToLog.isSuccess());
                obj.put("comment", eventToLog.getComment());
                obj.put("filename", eventToLog.getFilename());
                obj.put("timestamp", eventToLog.getTimestamp());
                // Write the JSON Array wrapper
                bos.write(" {\"events\": [".getBytes());
                bos.write(obj.toString().getBytes());
                // Write the JSON Array trailer
                bos.write("]}".getBytes());

                bos.flush();
                bos.close();

            } else {

                // Strip ]} off of the end of the existing file
                FileChannel outChan = new FileOutputStream(file, true).getChannel();
                // Requires the file to end with exactly the two bytes "]}". For example, "
                // {"events": [{...}]}" becomes " {"events": [{...}", and the comma and new object
                // are then appended after it.
                outChan.truncate(outChan.size() - 2);
                outChan.close();

                FileOutputStream f = new FileOutputStream(file, true);
                BufferedOutputStream bos = new BufferedOutputStream(f);

                // Create the JSON Object
                JSONObject obj = new JSONObject();
                obj.put("boat_id", eventToLog.getBoat_id());
                obj.put("author_id", eventToLog.getAuthor_id());
                obj.put("success", eventToLog.isSuccess());
                obj.put("comment", eventToLog.getComment());
                obj.put("filename", eventToLog.getFilename());
                obj.put("timestamp", eventToLog.getTimestamp());
                // Add a list separator
                bos.write(",".getBytes());
                //  Write the log object
                bos.write(obj.toString().getBytes());
                //  Write the list trailer
                bos.write("]}".getBytes());
                bos.flush();
                bos.close();
            }
        } catch (IOException e) {
            Log.e(TAG," "+e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG," "+e.getMessage());
        }

    }

}
