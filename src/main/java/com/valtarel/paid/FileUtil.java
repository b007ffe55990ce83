/*
 * Moves SailGrib data files between the APK assets, the app base folder, the external sailgrib
 * folder, the public Downloads folder and the private sailgrib folder, and prunes, compresses or
 * imports files by name and age. The copy entry methods set the shared static context, turn their
 * boolean options into "true"/"false" strings and start an AsyncTask subclass. That task's
 * doInBackground casts the parameters to String[] and calls a public method, which can also run on
 * the calling thread. Asset targets resolve under getAppBasePath(), either inside its sailgrib
 * folder or directly, and existing files are kept unless overwrite is set. The GRIB and log
 * cleanups ask the user in an AlertDialog before deleting, and the import helpers move matching
 * files into the app folder with a copy-and-delete fallback.
 */
package com.valtarel.paid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.valtarel.util.mFileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class FileUtil {

    /**
     * Log tag used by the static methods here and by the nested tasks through getTag().
     */
    public static final String tag = "FileUtil";
    /**
     * Shared application context. The entry methods assign SailGribApp.getAppContext() here before
     * copying, and the tasks (through getContext()) and the three-argument copyDirectoryFromAssets
     * read it without setting it, so one of those entry methods must have run first.
     */
    public static Context context;
    /**
     * log4j logger that receives copy errors alongside the android Log output.
     */
    public static Logger logger = Logger.getLogger(FileUtil.class);

    public static Context getContext() {
        return context;
    }

    /**
     * Accessor the static nested task classes use for the shared tag.
     */
    public static String getTag() {
        return tag;
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * Compresses with bz2 each .txt, .kml, .gpx or .csv file in the sailgrib subfolder
     * subRepertory whose last-modified time is older than days days. A first pass only counts old
     * files against all matching ones for the log line. The second pass compresses them one by
     * one, so a single failure is logged and the rest still run.
     */
    public static void compressOldSailGribLogFiles(String subRepertory, long days) {
        String repertory = SailGribApp.getAppBasePath().getAbsolutePath()+"/sailgrib/";
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".txt") || name.endsWith(".kml") || name.endsWith(".gpx") || name.endsWith(".csv");
            }
        };

        File listFile = new File(repertory + subRepertory);

        File[] files = listFile.listFiles(filter);
        // The cutoff uses long arithmetic because days is long: days = 30 gives 30 * 86,400,000 =
        // 2,592,000,000 ms subtracted from now, a value past the int range. Files modified before
        // that instant count as old.
        long currentTime = System.currentTimeMillis() - (days * 24 * 3600 * 1000);
        int nbFiles = 0;
        int totalFiles = 0;
        // listFiles returns null when the folder is missing or is not a readable folder; the
        // method then ends after a debug log.
        if (files == null) {
            Log.d(tag, "compressOldSailGribLogFiles - No file to compress in " + repertory + subRepertory);
            return;
        } else {
            for (File currentFile : files) {
                totalFiles++;
                if (currentFile.lastModified() < currentTime) {
                    nbFiles++;
                }
            }
            Log.d(tag, "compressOldSailGribLogFiles - Number of files to compress in " + repertory + subRepertory + " is " + nbFiles + "/" + totalFiles);

            for (File currentFile : files) {
                if (currentFile.lastModified() < currentTime) {
                    try {
                        long startTime = System.currentTimeMillis();
                        // mFileUtils.compressbz2 receives the file path and true. On success the
                        // time it took in milliseconds is logged; an IOException is logged and the
                        // loop moves on to the next file.
                        mFileUtils.compressbz2(repertory+"/"+subRepertory+"/"+currentFile.getName(), true);
                        long timeToGenerate = System.currentTimeMillis() - startTime;
                        Log.d(tag, "compressOldSailGribLogFiles - Compressed file " + repertory + subRepertory + currentFile.getName() + " in " + timeToGenerate + " milliseconds");
                    } catch (IOException e) {
                        Log.d(tag, "compressOldSailGribLogFiles - Failed to compress file " + repertory + subRepertory + currentFile.getName());
                    }
                }
            }
        }
    }

    /**
     * Copies src byte for byte into dst, creating or truncating dst. Both streams close through
     * try-with-resources even when a read or write throws, and the IOException then reaches the
     * caller.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Only the len bytes actually read are written, so the last partial block of up to
            // 1024 bytes is not padded.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Flat copy of one asset folder into the app base folder. With runasync it starts a
     * CopyAssetsTask with the string parameters; otherwise it runs the three-argument overload on
     * the calling thread. Both routes reach the same folder: sail=true is sent as "true", the task
     * reads that as sail false, and its !sail branch writes under /sailgrib/, the same folder the
     * three-argument overload picks for sail true.
     */
    public static void copyDirectoryFromAssets(String directory, boolean sail, boolean runasync, boolean overwrite){

        // Set before either route, because the task reads getContext() and the three-argument
        // overload reads context directly.
        FileUtil.context = SailGribApp.getAppContext();
        String overwriteString = "false";
        if (overwrite) {
            overwriteString ="true";
        }
        if(runasync){
            CopyAssetsTask copyAssetsTask = new CopyAssetsTask();
            if (sail) copyAssetsTask.execute(new String[]{directory, "true", overwriteString});
            else copyAssetsTask.execute(new String[]{directory, "false", overwriteString});
        }
        else{
            copyDirectoryFromAssets(directory, sail, overwrite);
        }
    }

    /**
     * Same as copyDirectoryFromAssets, but it goes through CopyAssetsRecursiveTask, so first-level
     * subfolders of the asset folder are copied as well.
     */
    public static void copyDirectoryFromAssets2(String directory, boolean sail, boolean runasync, boolean overwrite){

        FileUtil.context = SailGribApp.getAppContext();
        String overwriteString = "false";
        if (overwrite) {
            overwriteString ="true";
        }
        if(runasync){
            CopyAssetsRecursiveTask copyAssetsRecursiveTask = new CopyAssetsRecursiveTask();
            if (sail) copyAssetsRecursiveTask.execute(new String[]{directory, "true", overwriteString});
            else copyAssetsRecursiveTask.execute(new String[]{directory, "false", overwriteString});
        }
        else{
            // The same copy, subfolders included, on the calling thread.
            new CopyAssetsRecursiveTask().copyAssetsRecursive(directory, sail ? "true" : "false", overwriteString);
        }
    }

    /**
     * Copy of one asset folder and its first-level subfolders, in the background or, from
     * copyDirectoryFromAssets2, on the calling thread. It takes three string
     * parameters: the folder name, an inverted sail flag, and "true" to overwrite.
     */
    public static class CopyAssetsRecursiveTask extends AsyncTask {

        /**
         * Adds nothing to AsyncTask's default; it runs on the UI thread before doInBackground.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        //The code to be executed in a background thread.
        public String copyAssetsRecursive(String... params) {
            String directory = params[0];
            // params[1] is "true" when the caller's sail flag was set, and that makes this local
            // sail false. The !sail branches then work under base/sailgrib; sail true here means
            // directly under base.
            boolean sail = params[1].equalsIgnoreCase("false");
            boolean overwrite = params[2].equalsIgnoreCase("true");
            String[] subfiles=null;

            // The sailgrib root is created first because File.mkdir makes only the last path
            // element, so the folder for directory below could not be made without its parent.
            if(!sail){
                File sailgrib = new File(SailGribApp.getAppBasePath() + "/sailgrib" );
                if(!sailgrib.exists()){
                    sailgrib.mkdir();
                }
            }

            File local_dir;

            if(!sail)
                local_dir = new File(SailGribApp.getAppBasePath() + "/sailgrib/"+directory);
            else local_dir = new File(SailGribApp.getAppBasePath() + "/"+directory);
            boolean success=true;
            // An existing folder keeps success true. Only a failed mkdir stops the copy, returning
            // a short error string instead of writing into a missing folder.
            if(!local_dir.exists()){
                success = local_dir.mkdir();
            }
            if (!success){
                Log.w(FileUtil.getTag(), "Failed to create directory "+directory);
                return "failed to create directory";
            }

            String[] files=null;
            try {
                // AssetManager.list returns the bare names of both the files and the subfolders
                // directly inside directory, so each name is joined back to directory before
                // open().
                files = FileUtil.getContext().getAssets().list(directory);
            } catch (IOException e) {
                Log.e(FileUtil.getTag(), "IOException: " + e.getMessage(), e);
                FileUtil.getLogger().error("MainActivity copyDirectoryFromAssets IOException: "+e.getMessage());
            }

            for(int i=0;i< files.length;i++){
                // Example: for asset folder polar, an entry vr creates base/sailgrib/polar/vr and
                // copies each name that list("polar/vr") returns, while boat.pol takes the else
                // branch as a plain file.
                if (files[i].indexOf(".") == -1){ //Files with no extension
                    boolean fileSuccess = true;
                    if(!sail)
                        local_dir = new File(SailGribApp.getAppBasePath() + "/sailgrib/"+directory+"/"+files[i]);
                    else local_dir = new File(SailGribApp.getAppBasePath() + "/"+directory+ "/"+files[i]);
                    if(!local_dir.exists()){
                        fileSuccess = local_dir.mkdir();
                    }
                    // A failed subfolder creation ends the whole task, and later entries of the
                    // listing stay uncopied.
                    if (!fileSuccess){
                        Log.w(FileUtil.getTag(), "Failed to create directory "+directory+"/"+files[i]);
                        return "Failed to create directory";
                    }
                    try {
                        subfiles = FileUtil.getContext().getAssets().list(directory+"/"+files[i]);
                    } catch (IOException e) {
                        Log.e(FileUtil.getTag(), "IOException: " + e.getMessage(), e);
                        subfiles = null;
                    }
                    // Only this second level is listed; every name under the subfolder is opened
                    // as a file.
                    for(int j=0;j< subfiles.length;j++) {
                        String mtmpFile;
                        if (!sail) mtmpFile = SailGribApp.getAppBasePath().toString().concat("/sailgrib/") + directory+"/"+files[i] + "/" + subfiles[j];
                        else mtmpFile = SailGribApp.getAppBasePath().toString().concat("/") + directory+ "/"+files[i] + "/" + subfiles[j];

                        try {
                            File mtmp = new File(mtmpFile);
                            // fileSuccess is true at this point, since a false value returned
                            // above, so the test reduces to copying when the target is absent or
                            // overwrite is set.
                            if ((!mtmp.exists() && fileSuccess) || overwrite) {
                                // The asset path mirrors the target path without the base and
                                // sailgrib prefixes.
                                try (InputStream is = FileUtil.getContext().getAssets().open(directory + "/" + files[i] +"/"+subfiles[j]);
                                     OutputStream os = new FileOutputStream(mtmp)) {

                                    byte[] buffer = new byte[1024];
                                    int length;
                                    while ((length = is.read(buffer)) > 0) {
                                        os.write(buffer, 0, length);
                                    }
                                }
                            }
                        } catch (FileNotFoundException e) {
                            Log.e(FileUtil.getTag(), "FileNotFoundException: " + e.getMessage(), e);
                            // A missing asset, a nested folder or an unopenable target file is
                            // logged and skipped, like other I/O errors.
                        } catch (IOException e) {
                            Log.e(FileUtil.getTag(), "IOException: " + e.getMessage(), e);
                        }
                    }
                }
                else {
                    String mtmpFile;
                    if (!sail)
                        mtmpFile = SailGribApp.getAppBasePath().toString().concat("/sailgrib/") + directory + "/" + files[i];
                    else
                        mtmpFile = SailGribApp.getAppBasePath().toString().concat("/") + directory + "/" + files[i];

                    try {
                        File mtmp = new File(mtmpFile);
                        // A file already on disk is left unchanged unless overwrite is true, so a
                        // rerun without overwrite only fills in missing files.
                        if ((!mtmp.exists() && success) || overwrite) {
                            try (InputStream is = FileUtil.getContext().getAssets().open(directory + "/" + files[i]);
                                 OutputStream os = new FileOutputStream(mtmp)) {

                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = is.read(buffer)) > 0) {
                                    os.write(buffer, 0, length);
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        Log.e(FileUtil.getTag(), "FileNotFoundException: " + e.getMessage(), e);
                    } catch (IOException e) {
                        Log.e(FileUtil.getTag(), "IOException: " + e.getMessage(), e);
                    }
                }
            }
            // This fixed string is returned whatever the individual copies did; only the two
            // folder-creation failures return something else.
            return "toto";
        }

        @Override
        public Object doInBackground(Object[] params) {
            // execute() received a String[] from the entry methods, and the raw AsyncTask passes
            // that same array here as Object[], so the cast holds; this runs on AsyncTask's worker
            // thread.
            return copyAssetsRecursive((String[]) params);
        } //doInBackground

    } //CopyAssetsRecursiveTask

    /**
     * Flat copy of one asset folder in the background. It takes the same three string parameters
     * as CopyAssetsRecursiveTask, but every listed name is opened as a file, with no subfolder
     * step.
     */
    public static class CopyAssetsTask extends AsyncTask {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        //The code to be executed in a background thread.
        public String copyAssets(String... params) {
            String directory = params[0];
            // Read the same way as in the recursive task: "true" in params[1] gives sail false and
            // targets base/sailgrib/directory.
            boolean sail = params[1].equalsIgnoreCase("false");
            boolean overwrite = params[2].equalsIgnoreCase("true");
            String[] files=null;

            if(!sail){
                File sailgrib = new File(SailGribApp.getAppBasePath() + "/sailgrib" );
                if(!sailgrib.exists()){
                    sailgrib.mkdir();
                }
            }

            File local_dir;

            if(!sail)
                local_dir = new File(SailGribApp.getAppBasePath() + "/sailgrib/"+directory);
            else local_dir = new File(SailGribApp.getAppBasePath() + "/"+directory);
            boolean success=true;
            if(!local_dir.exists()){
                success = local_dir.mkdir();
            }

            try {
                files = FileUtil.getContext().getAssets().list(directory);
            } catch (IOException e) {
                Log.e(FileUtil.getTag(), "IOException: " + e.getMessage(), e);
                FileUtil.getLogger().error("MainActivity copyDirectoryFromAssets IOException: "+e.getMessage());
            }

            // Unlike in the recursive task, a failed mkdir does not return early: it skips the
            // whole copy loop and still returns the fixed string.
            if(success){

                for(int i=0;i< files.length;i++){

                    String mtmpFile;
                    if (!sail) mtmpFile = SailGribApp.getAppBasePath().toString().concat("/sailgrib/") + directory + "/" + files[i];
                    else mtmpFile = SailGribApp.getAppBasePath().toString().concat("/") + directory + "/" + files[i];

                    try {
                        File mtmp = new File(mtmpFile);
                        // success is always true inside this block, so a file is written when it
                        // is missing or when overwrite is true.
                        if ((!mtmp.exists() && success) || overwrite) {
                            try (InputStream is = FileUtil.getContext().getAssets().open(directory+"/"+files[i]);
                                 OutputStream os = new FileOutputStream(mtmp)) {

                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = is.read(buffer)) > 0) {
                                    os.write(buffer, 0, length);
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // An error on one entry goes to both Log and log4j, and the loop continues
                        // with the next name.
                        Log.e(FileUtil.getTag(), "FileNotFoundException: "+e.getMessage(),e);
                        FileUtil.getLogger().error("MainActivity copyDirectoryFromAssets FileNotFoundException: "+e.getMessage());
                    } catch (IOException e) {
                        Log.e(FileUtil.getTag(), "IOException: "+e.getMessage(),e);
                        FileUtil.getLogger().error("MainActivity copyDirectoryFromAssets IOException: "+e.getMessage());
                    }
                }
            }
            return "toto";
        }

        @Override
        public Object doInBackground(Object[] params) {
            return copyAssets((String[]) params);
        } //doInBackground

    } //CopyAssetsTask

    /**
     * Queues a CopyToDownloadTask for one sailgrib subfolder, with overwrite sent as "true" or
     * "false", and returns before any file is copied.
     */
    public static void copyDirectoryToDownload(String directory, boolean overwrite){

        FileUtil.context = SailGribApp.getAppContext();
        String overwriteString = "false";
        if (overwrite) {
            overwriteString ="true";
        }
        CopyToDownloadTask copyToDownload = new CopyToDownloadTask();
        copyToDownload.execute(new String[]{directory, overwriteString});

    } //copyDirectoryToDownload

    /**
     * Background copy of one sailgrib subfolder from the app base path to the public Downloads
     * folder; its string parameters are the folder name and the overwrite flag.
     */
    public static class CopyToDownloadTask extends AsyncTask {

        /**
         * Both paths are fixed when the class is first loaded, from the app base path and the
         * public Downloads folder.
         */
        public static final String sailgribDir = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib";
        public static final String downloadSailgribDir =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/sailgrib";

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        //The code to be executed in a background thread.
        public String copyToDownload(String... params) {
            // Copies the files of base/sailgrib/directory into Downloads/sailgrib/directory. It
            // returns "success" when the source folder is missing or empty; otherwise it returns
            // "true" or "false" as a string, and false means a copy threw an IOException.
            String directory = params[0];
            boolean success=true;
            boolean overwrite = params[1].equalsIgnoreCase("true");

            File download_sailgrib_root_dir = new File(downloadSailgribDir);
            if(!download_sailgrib_root_dir.exists()){
                // mkdir makes one level, so Downloads/sailgrib is created before
                // Downloads/sailgrib/directory; for a nested name such as a/b, the folder a must
                // already exist.
                download_sailgrib_root_dir.mkdir();
            }

            File local_dir = new File(sailgribDir + "/" + directory);

            File download_dir = new File(downloadSailgribDir + "/"+directory);
            // The target folder is created even when the source below turns out to be missing or
            // empty.
            if(!download_dir.exists()){
                download_dir.mkdir();
            }
            if (!local_dir.exists()) return "success";

            if (local_dir.listFiles().length == 0) {
                return "success";
            }

            final File[] files = local_dir.listFiles();

            for(int i=0;i< files.length;i++){
                try {
                    File source = new File(sailgribDir + "/"+directory+"/"+files[i].getName());
                    File destination = new File(downloadSailgribDir + "/"+directory+"/"+files[i].getName());
                    // An existing file in Downloads is skipped unless overwrite is true. A false
                    // return from copyFileUsingStream is neither logged nor counted as a failure;
                    // only an IOException sets success to false.
                    if ((!destination.exists()) || overwrite) {
                        if (mFileUtils.copyFileUsingStream(source, destination)) {
                            Log.d(tag, "Android 11 preparation - " + directory+"/"+files[i].getName() + " copied successfully");
                        }
                    }
                } catch (IOException io) {
                    // Print out the exception that occurred
                    Log.d(FileUtil.getTag(),
                            "Android 11 preparation - Failed to copy "+files[i].getName()+" to the "+downloadSailgribDir+"/"+directory+"" +
                                    " directory");
                    success = false;

                }
            }
            Log.d(tag, "Android 11 preparation"
                    + " - Copied directory " + directory
                    + " with success: " + String.valueOf(success));
            return String.valueOf(success);
        }

        @Override
        public Object doInBackground(Object[] params) {
            return copyToDownload((String[]) params);
        } //doInBackground

    } //CopyToDownloadTask

    /**
     * With updateSharedPref true, it fills the app base folder from the APK assets; otherwise it
     * moves the shared sailgrib folders into the private folder. Both branches then set
     * shared_sailgrib_dir_copied. The copies run as queued AsyncTasks, except for the synchronous
     * nogozone and PDF copies, so the flag is stored before the queued copies finish.
     */
    public static void copyFileFromAssetsOrShared(boolean directory, boolean updateSharedPref){


        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        SharedPreferences.Editor editor = preferences.edit();

        if (updateSharedPref){
            Log.d(tag, "copyFileFromAssetsOrShared - First run ever");
            copyAssetDirectoriesToAppBase(true);
            editor.putBoolean("shared_sailgrib_dir_copied", true);
            // apply() commits the preference in memory and writes it to disk asynchronously,
            // without waiting for the write.
            editor.apply();
        } else {
            Log.d(tag,"copyFileFromAssetsOrShared - App already ran, shared sailgrib dir not copied yet");
            copySharedDirectoriesToAppBase(true);
            editor.putBoolean("shared_sailgrib_dir_copied", true);
            editor.apply();
        }
    }


    /**
     * Writes the whole of src to dest and closes both streams, since src is closed through its
     * alias in. Returns true only when the loop reached the end of the stream. Any open, read or
     * write error is logged rather than thrown and returns false, and a partly written dest may
     * then remain.
     */
    public static boolean copyFromInputStream(InputStream src, File dest) {

        boolean result = false;

        try (InputStream in = src; OutputStream out = new FileOutputStream(dest)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // src and in are the same stream; in exists only so that try-with-resources closes it.
            while ((len = src.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            result = true;
            Log.d(tag, "Copied file from InputStream to " + dest.getAbsolutePath());
        } catch (FileNotFoundException ex) {
            Log.e(tag, " " + ex.getMessage());
        } catch (IOException e) {
            Log.e(tag, " " + e.getMessage());
        }

        return result;
    }

    /**
     * Queues a CopySharedToPrivateTask for one folder under the external sailgrib path and returns
     * at once.
     */
    public static void copySharedDirectoryToAppDirectory(String directory, boolean overwrite){

        FileUtil.context = SailGribApp.getAppContext();
        String overwriteString = "false";
        if (overwrite) {
            overwriteString ="true";
        }

        CopySharedToPrivateTask copySharedToPrivate = new CopySharedToPrivateTask();
        copySharedToPrivate.execute(new String[]{directory, overwriteString});

    } //copySharedDirectoryToAppDirectory

    /**
     * Background move of one folder from the external sailgrib path to the private sailgrib path;
     * its string parameters are the folder name and the overwrite flag.
     */
    public static class CopySharedToPrivateTask extends AsyncTask {

        /**
         * Resolved once, when the class loads, from SailGribApp's external storage path and
         * private path.
         */
        public static final String externalSailgribDir = SailGribApp.getExternalStoragePath().getAbsolutePath() + "/sailgrib";
        public static final String privateSailgribDir =  SailGribApp.getSailGribPrivatePath().getAbsolutePath();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        //The code to be executed in a background thread.
        public String copyToPrivate(String... params) {
            // Moves the files of externalSailgribDir/directory into privateSailgribDir/directory.
            // Each copied file is deleted at its source and counted in nb, subfolders are skipped,
            // and the source folder is removed once it is empty. Returns "success" when there is
            // nothing to move, otherwise "true" or "false".
            String directory = params[0];
            boolean success=true;
            boolean overwrite = params[1].equalsIgnoreCase("true");

            File private_sailgrib_root_dir = new File(privateSailgribDir);
            if(!private_sailgrib_root_dir.exists()){
                private_sailgrib_root_dir.mkdir();
            }

            File local_dir = new File(externalSailgribDir + "/" + directory);
            File private_dir = new File(privateSailgribDir + "/"+directory);
            if (!private_dir.exists()) {
                // mkdirs creates every missing level, so nested names such as
                // navygatio/sent/logbook work here.
                private_dir.mkdirs();
            }

            if (!local_dir.exists()) return "success";

            // listFiles is null when local_dir is not a readable folder, for example when a plain
            // file has that name.
            if (local_dir.listFiles() == null) {
                return "success";
            }

            // An empty source folder is deleted straight away; File.delete removes a folder only
            // when it is empty.
            if (local_dir.listFiles().length == 0) {
                local_dir.delete();
                return "success";
            }

            final File[] files = local_dir.listFiles();
            int nb = 0;
            for(int i=0;i< files.length;i++){
                try {
                    File source = new File(externalSailgribDir + "/"+directory+"/"+files[i].getName());
                    File destination = new File(privateSailgribDir + "/"+directory+"/"+files[i].getName());
                    // Subfolders are skipped because copySharedDirectoriesToAppBase queues each
                    // nested path as its own task.
                    if( source.isDirectory() ) continue;
                    // When the destination exists and overwrite is false, the source file stays in
                    // place, so its folder is not emptied and is kept.
                    if ((!destination.exists()) || overwrite) {
                        if (mFileUtils.copyFileUsingStream(source, destination)) {
                            nb++;
                            source.delete();
                        }
                    }
                } catch (IOException io) {
                    // Print out the exception that occurred
                    Log.d(FileUtil.getTag(),
                            "Android 11 preparation - Failed to copy "+files[i].getName()+" to the "+privateSailgribDir+"/"+directory+"" +
                                    " directory");
                    success = false;

                }
            }
            // Checked again after the loop. Example: the source holds a.gpx and b.gpx, both copy,
            // nb becomes 2, the folder is now empty and is deleted.
            if (local_dir.listFiles().length == 0) {
                local_dir.delete();
            }
            // Only logging depends on this. nb 0 with success true means no file moved: each one
            // already existed, was a subfolder, or its copy call returned false.
            if (success) {
                if (nb > 0) {
                    Log.d(tag, "Android 11 preparation"
                            + " - Copied directory " + directory
                            + ". Success: " + String.valueOf(success) + " | files copied= " + nb);
                }
                else {
                    Log.d(tag, "Android 11 preparation"
                            + " - Directory " + directory + "already copied in private directory");
                }
            } else {
                Log.d(tag, "Android 11 preparation"
                 + " - Failed to copy directory " + directory
                 + " | files copied= " + nb);
            }
            return String.valueOf(success);
        }

        @Override
        public Object doInBackground(Object[] params) {
            return copyToPrivate((String[]) params);
        } //doInBackground

    } //CopySharedToPrivateTask

    /**
     * Queues a DeleteDownloadSailGribTask for Downloads/sailgrib only when that folder exists; the
     * task then removes the folder and everything in it.
     */
    public static void deleteSailGribDirectoryInDownload() {
        String downloadSailgribDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/sailgrib";
        if (new File(downloadSailgribDir).exists()) {
            DeleteDownloadSailGribTask deleteDownloadSailGribTask = new DeleteDownloadSailGribTask();
            deleteDownloadSailGribTask.execute(new String[]{downloadSailgribDir});
        }
    } //deleteSailGribDirectoryInDownload

    /**
     * Deletes the path given as the first execute parameter, off the UI thread.
     */
    public static class DeleteDownloadSailGribTask extends AsyncTask {

        public static final String downloadSailgribDir =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/sailgrib";

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        //The code to be executed in a background thread.
        public String deleteDirectory(String... params) {

            File download_sailgrib_root_dir = new File(params[0]);
            // deleteRecursive reports nothing back, so the task returns an empty string whether or
            // not the folder was removed.
            deleteRecursive(download_sailgrib_root_dir);
            return "";
        }

        @Override
        public Object doInBackground(Object[] params) {
            return deleteDirectory((String[]) params);
        } //doInBackground

    } //DeleteDownloadSailGribTask

    /**
     * Copies the bundled asset folders into base/sailgrib, all with sail true. Each folder except
     * nogozone goes through a queued CopyAssetsTask; nogozone is copied on the calling thread
     * before this method returns, and so are the two PDFs.
     */
    public static void copyAssetDirectoriesToAppBase(boolean overWrite){
        FileUtil.copyDirectoryFromAssets("polar", true, true, overWrite);
        FileUtil.copyDirectoryFromAssets("polar_vr", true, true, overWrite);
        FileUtil.copyDirectoryFromAssets("sailchart", true, true, overWrite);
        FileUtil.copyDirectoryFromAssets("nogozone", true, false, overWrite);
        FileUtil.copyDirectoryFromAssets("customchart",true, true, overWrite);
        FileUtil.copyDirectoryFromAssets("shapefile",true, true, overWrite);
        FileUtil.copyDirectoryFromAssets("route",true, true, overWrite);
        FileUtil.copyDirectoryFromAssets("nmea",true, true, overWrite);
        FileUtil.copyDirectoryFromAssets("marks",true, true, overWrite);
        // the logbook's cloud guide opens them from the sailgrib folder itself
        FileUtil.coyFileFromAsset("cloud_atlas", "WMD2017_poster_JN162028_EN.pdf", true, "", overWrite);
        FileUtil.coyFileFromAsset("cloud_atlas", "WMD2017_poster_JN162028_FR.pdf", true, "", overWrite);
    }

    /**
     * Queues one move task per folder. AsyncTask.execute runs tasks one after another on its
     * default serial executor, so the order matters. Nested paths come before their parents, which
     * lets each parent's empty-folder check find its children already moved out and deleted.
     */
    public static void copySharedDirectoriesToAppBase(boolean overWrite){
        FileUtil.copySharedDirectoryToAppDirectory("customchart", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("excel", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("geogarage", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("gpx", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("greatcircle", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("help", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("marks", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navdata", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/datalog", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/datalog_in_progress", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/iridiumgo/datalog", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/iridiumgo/datalog_in_progress", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/iridiumgo/logbook", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/iridiumgo/photo", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/iridiumgo/sent/datalog", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/iridiumgo/sent/logbook", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/iridiumgo/sent/photo", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/iridiumgo/sent", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/iridiumgo", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/logbook", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/photo", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/sent/datalog", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/sent/logbook", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/sent/photo", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio/sent", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("navygatio", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("nmea", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("nogozone", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("polar", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("polar_vr", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("race", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("route/gpx", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("route", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("routing", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("sailchart", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("screenshot", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("shapefile", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("slowzone", overWrite);
        FileUtil.copySharedDirectoryToAppDirectory("track", overWrite);
        // An empty name makes the source externalSailgribDir/ and the target privateSailgribDir/,
        // so only loose files at the root move, and the root itself is deleted if nothing is left
        // in it.
        FileUtil.copySharedDirectoryToAppDirectory("", overWrite);
    }

    /**
     * Copies asset directory/fileName to base/sailgrib/directory/fileName when sail is true, or to
     * base/directory/fileName otherwise; sail keeps its plain meaning here, unlike the task
     * parameter. An existing file is skipped unless overwrite is set, and errors are logged, not
     * thrown.
     */
    public static void coyFileFromAsset(String directory, String fileName, boolean sail, boolean overwrite){

        FileUtil.context = SailGribApp.getAppContext();

        if(sail){
            File sailgrib = new File(SailGribApp.getAppBasePath() + "/sailgrib" );
            // Because of the &&, mkdir runs only for a missing folder, and the log line appears
            // only after a successful create.
            if(!sailgrib.exists() && sailgrib.mkdir()){
                Log.v(tag, "directory sailgrib created");
            }
        }

        File local_dir;

        if(sail)
            local_dir = new File(SailGribApp.getAppBasePath() + "/sailgrib/"+directory);
        else local_dir = new File(SailGribApp.getAppBasePath() + "/"+directory);
        boolean success=true;
        if(!local_dir.exists()){
            // If directory itself contains a slash and the middle level is missing, mkdir fails
            // and no copy is attempted.
            success = local_dir.mkdir();
            if (success) Log.v(tag, "directory "+local_dir.getName()+" created");
        }

        if(success){
            String mtmpFile;
            if(sail)  mtmpFile=SailGribApp.getAppBasePath().toString().concat("/sailgrib/")+directory+"/"+fileName;
            else  mtmpFile=SailGribApp.getAppBasePath().toString().concat("/")+directory+"/"+fileName;

            try {
                File mtmp = new File(mtmpFile);
                if (!mtmp.exists() || overwrite){
                    try (InputStream is = FileUtil.context.getAssets().open(directory+"/"+fileName);
                         OutputStream os = new FileOutputStream(mtmp)) {

                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                    }
                    // Logged after the streams close; skipped when the file already existed and
                    // overwrite is false.
                    Log.v(tag, "File "+fileName+" copied.");
                }
            } catch (FileNotFoundException e) {
                Log.e(FileUtil.tag, "FileNotFoundException: "+e.getMessage(),e);
                FileUtil.logger.error("MainActivity copyDirectoryFromAssets FileNotFoundException: "+e.getMessage());
            } catch (IOException e) {
                Log.e(FileUtil.tag, "IOException: "+e.getMessage(),e);
                FileUtil.logger.error("MainActivity copyDirectoryFromAssets IOException: "+e.getMessage());
            }
        }
    }

    /**
     * The same single-file copy as the five-argument coyFileFromAsset, but rooted at
     * getExternalFilesDir(null) instead of the app base path. The asset path comes from directory
     * and the target folder from sailgrib_dir, so the two can differ: directory help, an empty
     * sailgrib_dir and createSailgribDir true put help/x.pdf at <files>/sailgrib/x.pdf.
     */
    public static void coyFileFromAssetToAppFolder(String directory, String fileName, boolean createSailgribDir, String sailgrib_dir, boolean overwrite){

        FileUtil.context = SailGribApp.getAppContext();

        if(createSailgribDir){
            File sailgrib = new File(SailGribApp.getAppContext().getExternalFilesDir(null) + "/sailgrib" );
            if(!sailgrib.exists() && sailgrib.mkdir()){
                Log.v(tag, "directory sailgrib created");
            }
        }

        File local_dir;

        if(createSailgribDir)
            local_dir = new File(SailGribApp.getAppContext().getExternalFilesDir(null) + "/sailgrib/"+sailgrib_dir);
        else local_dir = new File(SailGribApp.getAppContext().getExternalFilesDir(null) + "/"+sailgrib_dir);
        boolean success=true;
        // With an empty sailgrib_dir, local_dir is the sailgrib folder or the files root itself,
        // which usually already exists, so success stays true.
        if(!local_dir.exists()){
            success = local_dir.mkdir();
            if (success) Log.v(tag, "directory "+local_dir.getName()+" created");
        }

        if(success){
            String mtmpFile;
            if(createSailgribDir) {
                // The empty-name check keeps an extra separator out of the target path.
                if (sailgrib_dir.length() > 0) mtmpFile=SailGribApp.getAppContext().getExternalFilesDir(null).toString().concat("/sailgrib/")+sailgrib_dir+"/"+fileName;
                else mtmpFile=SailGribApp.getAppContext().getExternalFilesDir(null).toString().concat("/sailgrib/")+fileName;
            }
            else {
                if (sailgrib_dir.length() > 0)
                    mtmpFile=SailGribApp.getAppContext().getExternalFilesDir(null).toString().concat("/")+sailgrib_dir+"/"+ fileName;
                else mtmpFile=SailGribApp.getAppContext().getExternalFilesDir(null).toString().concat("/")+fileName;
            }

            try {
                File mtmp = new File(mtmpFile);
                if (!mtmp.exists() || overwrite){
                    try (InputStream is = FileUtil.context.getAssets().open(directory+"/"+fileName);
                         OutputStream os = new FileOutputStream(mtmp)) {

                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                    }
                    Log.v(tag, "File "+fileName+" copied.");
                }
            } catch (FileNotFoundException e) {
                Log.e(FileUtil.tag, "FileNotFoundException: "+e.getMessage(),e);
            } catch (IOException e) {
                Log.e(FileUtil.tag, "IOException: "+e.getMessage(),e);
            }
        }
    }

    /**
     * Synchronous flat copy of asset folder sailgrib_dir to base/sailgrib/sailgrib_dir when sail
     * is true, or to base/sailgrib_dir otherwise. It reads the static context without setting it,
     * so FileUtil.context must already be assigned, as the four-argument overload does.
     */
    public static void copyDirectoryFromAssets(String sailgrib_dir, boolean sail, boolean overwrite) {
        String[] files=null;


        if(sail){
            File sailgrib = new File(SailGribApp.getAppBasePath() + "/sailgrib" );
            if(!sailgrib.exists()){
                sailgrib.mkdir();
            }

        }


        File local_dir;

        if(sail)
            local_dir = new File(SailGribApp.getAppBasePath() + "/sailgrib/"+sailgrib_dir);
        else local_dir = new File(SailGribApp.getAppBasePath() + "/"+sailgrib_dir);
        boolean success=true;
        if(!local_dir.exists()){
            success = local_dir.mkdir();
        }

        try {
            files = FileUtil.context.getAssets().list(sailgrib_dir);
        } catch (IOException e) {
            Log.e(FileUtil.tag, "IOException: "+e.getMessage(),e);
            FileUtil.logger.error("MainActivity copyDirectoryFromAssets IOException: "+e.getMessage());
        }
        // When the folder could not be created, every copy is skipped; errors are only logged.
        if(success){

            for(int i=0;i< files.length;i++){

                String mtmpFile;

                if(sail){
                    mtmpFile=SailGribApp.getAppBasePath().toString().concat("/sailgrib/")+sailgrib_dir+"/"+files[i];

                }
                else mtmpFile=SailGribApp.getAppBasePath().toString().concat("/")+sailgrib_dir+"/"+files[i];

                try {
                    File mtmp = new File(mtmpFile);
                    // No success term is needed here because the enclosing if already required it;
                    // existing files are kept unless overwrite is true.
                    if (!mtmp.exists() || overwrite){
                        try (InputStream is = FileUtil.context.getAssets().open(sailgrib_dir+"/"+files[i]);
                             OutputStream os = new FileOutputStream(mtmp)) {

                            byte[] buffer = new byte[1024];
                            int length;
                            while ((length = is.read(buffer)) > 0) {
                                os.write(buffer, 0, length);
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    Log.e(FileUtil.tag, "FileNotFoundException: "+e.getMessage(),e);
                    FileUtil.logger.error("MainActivity copyDirectoryFromAssets FileNotFoundException: "+e.getMessage());
                } catch (IOException e) {
                    Log.e(FileUtil.tag, "IOException: "+e.getMessage(),e);
                    FileUtil.logger.error("MainActivity copyDirectoryFromAssets IOException: "+e.getMessage());
                }
            }
        }
    }

    /**
     * Extracts archive path/zipname into path itself. Returns true when every entry was read, or
     * false on the first IOException; files already written by then remain.
     */
    public static boolean unzipFile(String path, String zipname) {
        FileInputStream fis;
        //buffer for read and write data to file
        byte[] buffer = new byte[1024];
        try {
            fis = new FileInputStream(path + "/" + zipname);
            try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis))) {
                ZipEntry ze;
                int count;
                // The canonical root ends with the separator, so a sibling such as /data/routeX
                // cannot pass the prefix test meant for /data/route.
                String rootPath = new File(path).getCanonicalPath() + File.separator;
                while ((ze = zis.getNextEntry()) != null) {
                    String filename = ze.getName();
                    // Skip entries that would be written outside the target directory
                    if (!new File(path + "/" + filename).getCanonicalPath().startsWith(rootPath)) {
                        continue;
                    }
                    // Directory entries are created with every missing level and carry no data to
                    // copy.
                    if (ze.isDirectory()) {
                        File fmd = new File(path + "/" + filename);
                        fmd.mkdirs();
                        continue;
                    }
                    try (FileOutputStream fout = new FileOutputStream(path + "/" + filename)) {
                        // zis.read returns -1 at the end of the current entry, not of the whole
                        // archive, so each output file receives only its own entry's bytes.
                        while ((count = zis.read(buffer)) != -1) {
                            fout.write(buffer, 0, count);
                        }
                    }
                    zis.closeEntry();

                }
            }
        }
        catch(IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static String getMimeType(Uri uri) {
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = SailGribApp.getAppContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Deletes every metar_sg*.xml.bz2 file directly in the app base folder, whatever its age, and
     * logs how many were found and how many delete calls succeeded.
     */
    public static void deleteOldMetarFiles() {

        // Metar files are in root directory
        File directory = new File(SailGribApp.getAppBasePath().getAbsolutePath());

        // get all the files from a directory
        File[] fList = directory.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.startsWith("metar_sg") && name.endsWith(".xml.bz2");
            }
        });
        // A null listing (folder missing or unreadable) and an empty one both end without a log
        // line.
        if (fList == null) return;
        if (fList.length > 0) {
            int nbf = fList.length;
            Log.d(tag, "Found " + nbf + " to delete");
            int nb = 0;
            for (File file : fList) {
                if (file.getName().startsWith("metar_sg") && file.getName().endsWith(".xml.bz2")) {
                    if (file.delete()) nb += 1;
                    else Log.d(tag, "Failed to delete " + file.getName());
                }
            }
            Log.d(tag, "Deleted " + nb + " old Metar files");
        }

    }

    /**
     * Reads the two retention preferences and runs the GRIB and log cleanups; an empty preference
     * string turns that cleanup off. Each cleanup call that finds old files shows its own
     * confirmation dialog on activity, so several dialogs can open in a row.
     */
    public static void deleteOldFiles(Activity activity)
    {

        // Get preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());

        // ------------------------  - GRIB Files --------------------------------------------------
        if (!preferences.getString("days_before_deletion", "90").equals("")) {

            // Parsed only after the empty check; the default 90 applies when the key was never
            // stored, and that value goes to each folder scan below.
            long days = Long.parseLong(preferences.getString("days_before_deletion", "90"));
            // Check GRIB files older than "days" in the main SailGrib directory
            deleteOldGribFiles("", days, activity);
            // Check GRIB files older than "days" in the other download directories
            deleteOldGribFiles("Download", days, activity);
            deleteOldGribFiles("Downloads", days, activity);
            deleteOldGribFiles("My Documents", days, activity);
            deleteOldGribFiles("grb", days, activity);
            deleteOldGribFiles("GRIB", days, activity);
        }

        // ----------------------------- NMEA Files --------------------------------------------------
        if (!preferences.getString("days_before_log_files_deletion", "360").equals("")) {
            // Log files have their own retention, 360 days by default, and only sailgrib/nmea is
            // checked.
            long days = Long.parseLong(preferences.getString("days_before_log_files_deletion", "360"));
            // Check NMEA Log files older than "days" in the SailGrib NMEA log directory
            deleteOldLogFiles( "sailgrib/nmea", days, activity);
        }

    }


    /**
     * Counts the files under base/repertoryPath that are older than days and end in .grb or
     * .grb.bz2, and when there are any, asks the user through a dialog on activity before deleting
     * them. The listing filter also lets other .bz2 and .gz names through, but only the two GRIB
     * endings are counted or deleted.
     */
    public static void deleteOldGribFiles(String repertoryPath, long days, Activity activity) {
        SailGribApp.getAppContext();
        String repertory = SailGribApp.getAppBasePath().getAbsolutePath();
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".grb") || name.endsWith(".bz2") || name.endsWith(".gz");
            }
        };

        // An empty repertoryPath gives base/ itself, the main SailGrib folder.
        File listFile = new File(repertory + "/" + repertoryPath);
        File[] grib_files = listFile.listFiles(filter);
        // Example: days = 90 gives a cutoff 7,776,000,000 ms before now, so a file modified 100
        // days ago counts and one modified 10 days ago does not.
        long currentTime = System.currentTimeMillis() - (days * 24 * 3600 * 1000);

        if (grib_files == null) {
            // We do nothing, because there is no files to delete
            return;
        } else {
            int nb = 0;
            if (grib_files.length > 0) {
                for (File currentFile : grib_files) {
                    if (currentFile.lastModified() < currentTime)
                        if(currentFile.getName().endsWith(".grb") || currentFile.getName().endsWith(".grb.bz2"))
                            nb++;
                }
                if (nb > 0) {
                    final Context context = SailGribApp.getAppContext();
                    // Ask if the user want to delete the files
                    String message = context.getString(R.string.delete_old_grib_files_message).replace("$n", Integer.toString(nb));
                    message = message.replace("$d", repertoryPath);
                    // Instantiate an AlertDialog.Builder with its constructor
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(context.getString(R.string.delete_old_grib_files_title))
                            .setMessage(message)
                            .setNegativeButton(context.getString(R.string.delete_old_grib_negative), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog, we do nothing
                                }
                            })
                            .setPositiveButton(context.getString(R.string.delete_old_grib_positive), new DialogInterface.OnClickListener() {
                                // Runs on the UI thread after confirmation and reuses grib_files
                                // and currentTime captured from the enclosing method. lastModified
                                // is read again, so a file touched while the dialog was open is
                                // left alone.
                                public void onClick(DialogInterface dialog, int id) {
                                    // The user agrees to delete files'
                                    Toast toast = new Toast(SailGribApp.getAppContext());
                                    for (File currentFile : grib_files) {
                                        if (currentFile.lastModified() < currentTime)
                                            if(currentFile.getName().endsWith(".grb") || currentFile.getName().endsWith(".grb.bz2")){
                                                boolean deleted = currentFile.delete();
                                                if (deleted) {
                                                    // Each new toast cancels the previous one, so fast
                                                    // deletions show only the latest file name instead
                                                    // of a queue of toasts.
                                                    if (toast != null) {
                                                        toast.cancel();
                                                    }
                                                    toast = Toast.makeText(context, context.getString(R.string.gribrequest_parameters_toast_deleted_file) + currentFile.getName(), Toast.LENGTH_SHORT);
                                                    toast.show();
                                                } else {
                                                    if (toast != null) {
                                                        toast.cancel();
                                                    }
                                                    toast = Toast.makeText(context, context.getString(R.string.gribrequest_parameters_toast_unable_to_delete_file) + currentFile.getName(), Toast.LENGTH_SHORT);
                                                    toast.show();
                                                }
                                            }
                                    }


                                }
                            });

                    // show() returns immediately; deletion happens later, in the positive-button
                    // callback, after this method has returned.
                    builder.show();
                }
            }
        }
        return;

    }


    /**
     * Same confirmation flow as deleteOldGribFiles, applied to log files under base/repertoryPath.
     * The filter also accepts .log names, but only .txt, .txt.bz2, .csv and .csv.bz2 files are
     * counted and deleted.
     */
    public static void deleteOldLogFiles(String repertoryPath, long days, Activity activity) {
        SailGribApp.getAppContext();
        String repertory = SailGribApp.getAppBasePath().getAbsolutePath();
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".txt") || name.endsWith(".txt.bz2") || name.endsWith(".csv") || name.endsWith(".csv.bz2") || name.endsWith(".log");
            }
        };

        File listFile = new File(repertory + "/" + repertoryPath);
        File[] log_files = listFile.listFiles(filter);
        // Example: the default 360 days gives 360 * 86,400,000 = 31,104,000,000 ms before now as
        // the cutoff.
        long currentTime = System.currentTimeMillis() - (days * 24 * 3600 * 1000);

        if (log_files == null) {
            // We do nothing, because there is no files to delete
            return;
        } else {
            int nb = 0;
            if (log_files.length > 0) {
                for (File currentFile : log_files) {
                    if (currentFile.lastModified() < currentTime)
                        if(currentFile.getName().endsWith(".txt") || currentFile.getName().endsWith(".txt.bz2") || currentFile.getName().endsWith(".csv") || currentFile.getName().endsWith(".csv.bz2"))
                            nb++;
                }
                if (nb > 0) {
                    final Context context = SailGribApp.getAppContext();
                    // Ask if the user want to delete the files
                    String message = context.getString(R.string.delete_old_log_files_message).replace("$n", Integer.toString(nb));
                    message = message.replace("$d", repertoryPath);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(context.getString(R.string.delete_old_log_files_title))
                            .setMessage(message)
                            .setNegativeButton(context.getString(R.string.delete_old_log_negative), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User cancelled the dialog, we do nothing
                                }
                            })
                            .setPositiveButton(context.getString(R.string.delete_old_log_positive), new DialogInterface.OnClickListener() {
                                // Age and suffix are checked again for each captured file, and
                                // every result is reported by a toast that replaces the previous
                                // one.
                                public void onClick(DialogInterface dialog, int id) {
                                    // The user agrees to delete files'
                                    Toast toast = new Toast(SailGribApp.getAppContext());
                                    for (File currentFile : log_files) {
                                        if (currentFile.lastModified() < currentTime)
                                            if(currentFile.getName().endsWith(".txt") || currentFile.getName().endsWith(".txt.bz2") || currentFile.getName().endsWith(".csv") || currentFile.getName().endsWith(".csv.bz2")) {
                                                boolean deleted = currentFile.delete();
                                                if (deleted) {
                                                    if (toast != null) {
                                                        toast.cancel();
                                                    }
                                                    toast = Toast.makeText(context, context.getString(R.string.gribrequest_parameters_toast_deleted_file) + currentFile.getName(), Toast.LENGTH_SHORT);
                                                    toast.show();
                                                } else {
                                                    if (toast != null) {
                                                        toast.cancel();
                                                    }
                                                    toast = Toast.makeText(context, context.getString(R.string.gribrequest_parameters_toast_unable_to_delete_file) + currentFile.getName(), Toast.LENGTH_SHORT);
                                                    toast.show();
                                                }
                                            }
                                    }


                                }
                            });
                    builder.show();
                }
            }
        }

    }

    /**
     * Depth-first delete: each subfolder is emptied by a recursive call and then deleted at the
     * end of that call, and plain files are deleted as they are met. Only failures on plain files
     * are logged; the final delete of a folder fails silently when something inside could not be
     * removed.
     */
    public static void deleteRecursive(File fileOrDirectory) {
        Log.d("DeleteRecursive", "Delete previous top" + fileOrDirectory.getPath());
        if (fileOrDirectory.isDirectory())
            for (String child : fileOrDirectory.list()) {
                File currentFile = new File(fileOrDirectory, child);
                if (currentFile.isDirectory()) {
                    // this currentFile is a directory, delete it
                    Log.d("DeleteRecursive", "Recursive Call" + currentFile.getPath());
                    deleteRecursive(currentFile);
                } else {
                    // this currentFile is a file, go ahead and delete it
                    Log.d("DeleteRecursive",  "Delete File" + currentFile.getPath());
                    boolean result = currentFile.delete();
                    if (!result) {
                        Log.d("DeleteRecursive",  "DELETE FAIL");
                    }
                }
            }
        // Also handles a plain file passed in directly, since the loop is skipped when the path is
        // not a folder.
        fileOrDirectory.delete();
    }


    // Deletes the Metar files in the background
    public class DeleteOldMetarFilesTask extends AsyncTask<Void, Void, Void> {

        /**
         * An inner, non-static class, so creating one needs a FileUtil instance, as in new
         * FileUtil().new DeleteOldMetarFilesTask(); execute() then runs the Metar cleanup off the
         * UI thread.
         */
        @Override
        public Void doInBackground(Void... arg0) {
            deleteOldMetarFiles();

            return null;
        }
    }

    // Compresses the old SailGrib log files in the background
    public class CompressOldSailGribLogFilesTask extends AsyncTask<Void, Void, Void> {

        /**
         * Hold the folder and the age given to the constructor; doInBackground passes them to
         * compressOldSailGribLogFiles on the worker thread.
         */
        public String repertory;
        public long days;

        /**
         * Also an inner class, so an enclosing FileUtil instance is needed to construct it.
         */
        public CompressOldSailGribLogFilesTask(String repertoryName, long daysOld) {
            repertory = repertoryName;
            days = daysOld;
        }

        @Override
        public Void doInBackground(Void... arg0) {
            compressOldSailGribLogFiles(repertory, days);

            return null;
        }
    }

    // To get the extension of the GRIB file downloaded
    public static String getExtensionFromFilename(String filename) {
        // Returns the extension without its dot, looking past a bz2 compression suffix:
        // gfs.grb.bz2 gives grb, gfs.grb gives grb, a.bz2 gives an empty string, and a name with
        // no dot gives an empty string.
        String extension = "";

        if(filename.contains(".bz2")) {
            // Once .bz2 appears anywhere in the name, the last dot-suffix is cut whatever it is:
            // x.bz2.tmp becomes x.bz2 and yields bz2.
            String filenameWithoutBZ2 = filename.substring(0, filename.lastIndexOf("."));
            if(filenameWithoutBZ2.contains(".")) {
                extension = filenameWithoutBZ2.substring(filenameWithoutBZ2.lastIndexOf(".") + 1);
            }
        } else {
            if(filename.contains(".")) {
                extension = filename.substring(filename.lastIndexOf(".") + 1);
            }
        }
        return extension;
    }

    // Method to move all files of a specific type from the DOWNLOAD directory to the destination directory
    public static void importFileType(Activity activity,String typeOfFile, String filenameToInclude, String filenameToExclude, String destinationDirectory) {

        // Takes files from the Download folder.
        importFileTypeFromDirectory(activity,typeOfFile, filenameToInclude, filenameToExclude, destinationDirectory, "Download");

    }

    // Method to move all files of a specific type from the source directory to the destination directory
    public static void importFileTypeFromDirectory(Activity activity,String typeOfFile, String filenameToInclude, String filenameToExclude, String destinationDirectory,  String sourceDirectory) {

        // Moves every file in the source folder whose name ends with typeOfFile, contains
        // filenameToInclude and does not contain filenameToExclude into base/destinationDirectory,
        // with one toast per file. A source of Download, in any letter case, means
        // SailGribApp.getDownloadPath(); any other name is taken below the app base path.
        String repertory = SailGribApp.getAppBasePath().getAbsolutePath();
        String repertory_download = SailGribApp.getDownloadPath().getAbsolutePath();
        String fullPathDownload = repertory+"/"+sourceDirectory;
        if (sourceDirectory.equalsIgnoreCase("Download")) {
            fullPathDownload = repertory_download;
        }

        File sourceFile = new File(fullPathDownload);

        class Filefilter implements FilenameFilter {
            public boolean accept(File dir, String name) {
                // Example: with typeOfFile .kml, an empty include and exclude wr_route, leg.kml is
                // accepted and wr_route_1.kml is not; String.contains("") is true, so an empty
                // include accepts every name.
                return name.endsWith(typeOfFile) && name.contains(filenameToInclude) && !name.contains(filenameToExclude);
            }
        }
        Filefilter filter = new Filefilter();

        if (sourceDirectory.equalsIgnoreCase("Download")) {
            sourceFile = new File(repertory_download);
        }

        // null means the source folder is missing or unreadable; nothing moves and no toast is
        // shown.
        File[] listFile= sourceFile.listFiles(filter);
        if (listFile == null) {
            return;
        }

        String directory = SailGribApp.getAppBasePath()+"/"+destinationDirectory;
        if (listFile.length > 0) {
            for (int i = 0; i < listFile.length; i++) {
                String filename = listFile[i].getName();

                File source = new File(fullPathDownload, filename);
                File dir = new File(directory);
                // Created with mkdir, which makes one level only, so the parent of
                // destinationDirectory must already exist.
                if (!dir.exists()) {
                    dir.mkdir();
                }

                // renameTo is tried first. When it returns false, the file is copied and the
                // source deleted; only an IOException from the copy leaves fileMoved false.
                boolean fileMoved =  source.renameTo(new File(directory,filename));
                if (! fileMoved){

                    try {
                        copy(source, new File(directory, filename));
                        source.delete();
                        fileMoved = true;
                    } catch (IOException e) {
                        // Print out the exception that occurred
                        e.printStackTrace();
                    }
                }

                String toastString = activity.getString(R.string.copy_file_message_begin) + filename + activity.getString(R.string.copy_file_message_success);
                String failureMessage = activity.getString(R.string.copy_file_message_begin) + filename + activity.getString(R.string.copy_file_message_failed);
                // .pol uses the polar texts, .kml with wr_route in the exclusion uses the route
                // texts, .kml with wr_route in the inclusion uses the routing texts, and any other
                // type keeps the generic file texts.
                if (typeOfFile.equalsIgnoreCase(".pol")){
                    toastString = activity.getString(R.string.copy_polar_message_begin) + filename + activity.getString(R.string.copy_polar_message_success);
                    failureMessage = activity.getString(R.string.copy_polar_message_begin) + filename + activity.getString(R.string.copy_polar_message_failed);
                }
                else if (typeOfFile.equalsIgnoreCase(".kml") && filenameToExclude.contains("wr_route")){
                    toastString = activity.getString(R.string.copy_route_message_begin) + filename + activity.getString(R.string.copy_route_message_success);
                    failureMessage = activity.getString(R.string.copy_route_message_begin) + filename + activity.getString(R.string.copy_polar_message_failed);
                }
                else if (typeOfFile.equalsIgnoreCase(".kml") && filenameToInclude.contains("wr_route")){
                    toastString = activity.getString(R.string.copy_routing_message_begin) + filename + activity.getString(R.string.copy_routing_message_success);
                    failureMessage = activity.getString(R.string.copy_routing_message_begin) + filename + activity.getString(R.string.copy_polar_message_failed);
                }
                // The toast uses the application context, and its gravity places it at the bottom
                // centre.
                if (fileMoved) {
                    Toast toast = Toast.makeText(SailGribApp.getAppContext(), toastString, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    Log.d(tag, toastString);
                }
                else {
                    Toast toast = Toast.makeText(SailGribApp.getAppContext(), failureMessage, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    toast.show();
                    Log.d(tag, failureMessage);
                }

            }
        }
    }

    // Method to copy, unzip and change the name of Brinotor route file to the sailgrib directory
    public static void importBrinotorRouteFile(Activity activity) {

        // Copies each .kmz from base/Brinotor/data/kmz into base/sailgrib/route when the copy
        // there is missing or older than the source, unzips it in place and renames the extracted
        // doc.kml after the archive. Example: leg1.kmz is copied and unpacked to doc.kml, which
        // becomes leg1.kml.
        String repertory = SailGribApp.getAppBasePath().getAbsolutePath();
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".kmz");
            }
        };
        File listFile=new File(repertory+"/Brinotor/data/kmz");
        File[] files = listFile.listFiles(filter);
        if (files == null) return;

        if (files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                String filename = files[i].getName();
                File appBasePath = SailGribApp.getAppBasePath();
                String fullPathDownload = appBasePath+"/Brinotor/data/kmz";
                File source = new File(fullPathDownload, filename);
                String directory = appBasePath+"/sailgrib/route";
                File dir = new File(directory);
                if (!dir.exists()) {
                    dir.mkdir();
                }

                File destination = new File(directory, filename);
                // A copy that is already current skips both the copy and the unzip, so an
                // unchanged archive is not unpacked again.
                if(!destination.exists() || destination.lastModified() < source.lastModified()) {
                    try {
                        // Copy when missing or older than the source file
                        copy(source, destination);

                    } catch (IOException e) {
                        // Print out the exception that occurred
                        e.printStackTrace();
                        // A failed copy skips the unzip and rename for this archive, and the loop
                        // goes on with the next one.
                        continue;

                    }

                    // Then unzip the file
                    unzipFile(repertory+"/sailgrib/route", files[i].getName());
                    // Renaming right after each unzip keeps this archive's doc.kml from meeting
                    // the next one's; if no doc.kml was extracted, nothing is renamed.
                    File source1 = new File(repertory+"/sailgrib/route", "doc.kml");
                    File destination1 = new File(repertory+"/sailgrib/route", filename.replace(".kmz", ".kml"));
                    if (source1.exists()) {
                        source1.renameTo(destination1);
                    }//end if

                } //end if
            } //end for
        }
    } //end importBrinotorRouteFile

    // Method to move all files of a specific type from the DOWNLOAD directory to the destination directory
    public static void importFileType(Activity activity,String typeOfFile, String filenameToInclude, String destinationDirectory) {

        // The fixed exclusion string only skips names that contain it, so ordinary names pass that
        // test.
        importFileTypeFromDirectory(activity,typeOfFile, filenameToInclude, "crapfilenametoexclude.crap", destinationDirectory, "Download");

    }

    // Method to move all files of a specific type from the DOWNLOAD directory to the destination directory
    public static void importFileType(Activity activity,String typeOfFile, String destinationDirectory) {

        // typeOfFile serves as both the suffix and the inclusion text; any name ending with it
        // also contains it, so only the suffix and the fixed exclusion decide. Example: .pol
        // selects boat.pol.
        importFileTypeFromDirectory(activity,typeOfFile, typeOfFile, "crapfilenametoexclude.crap", destinationDirectory, "Download");

    }

    /**
     * Copies asset directory/fileName to base/sailgrib/sailgrib_dir/fileName when sail is true, or
     * to base/sailgrib_dir/fileName otherwise. An empty sailgrib_dir places the file at the
     * sailgrib or base root, as the cloud atlas PDFs do. An existing file stays unless overwrite
     * is set, and errors go to Log and log4j.
     */
    public static void coyFileFromAsset(String directory, String fileName, boolean sail, String sailgrib_dir, boolean overwrite){

        FileUtil.context = SailGribApp.getAppContext();

        if(sail){
            File sailgrib = new File(SailGribApp.getAppBasePath() + "/sailgrib" );
            if(!sailgrib.exists() && sailgrib.mkdir()){
                Log.v(tag, "directory sailgrib created");
            }
        }

        File local_dir;

        if(sail)
            local_dir = new File(SailGribApp.getAppBasePath() + "/sailgrib/"+sailgrib_dir);
        else local_dir = new File(SailGribApp.getAppBasePath() + "/"+sailgrib_dir);
        boolean success=true;
        if(!local_dir.exists()){
            success = local_dir.mkdir();
            if (success) Log.v(tag, "directory "+local_dir.getName()+" created");
        }

        if(success){
            String mtmpFile="";
            if(sail) {
                if (sailgrib_dir.length() > 0) mtmpFile=SailGribApp.getAppBasePath().toString().concat("/sailgrib/")+sailgrib_dir+"/"+fileName;
                else mtmpFile=SailGribApp.getAppBasePath().toString().concat("/sailgrib/")+fileName;
            }
            else {
                if (sailgrib_dir.length() > 0) mtmpFile=SailGribApp.getAppBasePath().toString().concat("/")+sailgrib_dir+"/"+fileName;
                else mtmpFile=SailGribApp.getAppBasePath().toString().concat("/")+fileName;
            }

            try {
                File mtmp = new File(mtmpFile);
                if (!mtmp.exists() || overwrite){
                    try (InputStream is = FileUtil.context.getAssets().open(directory+"/"+fileName);
                         OutputStream os = new FileOutputStream(mtmp)) {

                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = is.read(buffer)) > 0) {
                            os.write(buffer, 0, length);
                        }
                    }
                    Log.v(tag, "File "+fileName+" copied.");
                }
            } catch (FileNotFoundException e) {
                Log.e(FileUtil.tag, "FileNotFoundException: "+e.getMessage(),e);
                FileUtil.logger.error("GribView copyDirectoryFromAssets FileNotFoundException: "+e.getMessage());
            } catch (IOException e) {
                Log.e(FileUtil.tag, "IOException: "+e.getMessage(),e);
                FileUtil.logger.error("GribView copyDirectoryFromAssets IOException: "+e.getMessage());
            }
        }
    }

} //File Util

//end of file
