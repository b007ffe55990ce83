/*
 * Downloads a boat polar for one sail from a remote server and stores it under the app base path.
 * The file arrives either as a semicolon CSV that is turned into a tab-separated .pol file, or as
 * a ready .pol file that is only renamed. downloadPolarFromVR and downloadPolarFromSG create the
 * polar_vr folder and a subfolder per polar name, fill the url and path fields, check connectivity
 * and start one of two AsyncTasks. Each task reads those fields from the enclosing instance,
 * streams the response into tempPath on a background thread, finishes the file on the UI thread
 * and sets ready.
 */
package com.valtarel.vr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.valtarel.paid.SailGribApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;

public class Polar {

    public String tag = Polar.class.getSimpleName();
    public int sailId = 0;
    public String sailName="";
    /**
     * Inside the download methods this first holds the folder-creation result. After a task starts
     * it stays false until that task succeeds, and it stays false on an HTTP error, an exception
     * or a cancel.
     */
    public boolean ready=false;
    /**
     * These four paths are set by the download methods and read again by the running task, so one
     * instance should run one download at a time, or a later call changes the paths an earlier
     * task still uses.
     */
    public String url;
    public String tempPath;
    public String targetPath;
    public String sailgribPath;
    public String polarName;

    /**
     * sailId selects the remote file, and sailName names the resulting .pol file.
     */
    public Polar(int sailId, String sailName)
    {
        this.sailId = sailId;
        this.sailName = sailName;
    }

    /**
     * Returns true as soon as a download task has been started, not when the file is saved.
     * Returns false if a folder cannot be made or no network is active.
     */
    public boolean downloadPolarFromVR(String vrClass, String polarName)
    {
        this.polarName = polarName;

        // File.mkdir creates only one level, so this fails and the method returns false when the
        // sailgrib folder under the base path does not exist yet.
        File dir = new File(SailGribApp.getAppBasePath() + "/sailgrib/polar_vr");
        if (!dir.exists())
        {
            // ROOT Directory doesn't exist, lets create it.
            ready = dir.mkdir();
        }
        else
        {
            // ROOT Directory exist dont do anything
            ready = true;
        }
        // Do we have successfully created the ROOT folder ?
        if (ready)
        {
            String partialPath = "/sailgrib/polar_vr/" + polarName;
            File polarNameDir = new File(SailGribApp.getAppBasePath() + partialPath);
            ready=true;
            if (!polarNameDir.exists())
            {
                // Polar directory doesn't exist, lets create it.
                ready = polarNameDir.mkdir();
            }
            // Do we have successfully created the polar folder ?
            if (ready)
            {
                // Example: vrClass "c1", polarName "imoca" and sailId 2 give
                // .../vpp/c1/imoca/vpp_1_2.csv?. The CSV is saved as 2.csv in the polar folder and
                // later rewritten there as sailName + ".pol".
                url = "http://static.virtualregatta.com/vpp/" + vrClass + "/" + polarName + "/vpp_1_"+sailId+".csv?";
                String csvName = sailId+".csv";
                String polName = sailName + ".pol";
                tempPath = SailGribApp.getAppBasePath() + "/" + partialPath + "/" + csvName;
                targetPath = SailGribApp.getAppBasePath() + "/" + partialPath + "/" + polName;

                if (isOnline())
                {
                    // check if the polar file exists before trying to download it
                    File f = new File(targetPath);
                    // Both branches start the same download, so an existing .pol file is always
                    // replaced. Only the log message differs.
                    if (!f.exists())
                    {
                        // now download the polar file
                        Log.v(tag, "Downloading new polar file: " + polarName + " "+sailName);
                        ready = false;
                        // execute() returns at once, and the file is written later by the task, so
                        // ready is still false when this method returns true.
                        new VirtualRegattaDownloadTask().execute();
                    }
                    else
                    {
                        Log.v(tag, "Polar file: " + polarName + " "+sailName+" already exists, overwriting");
                        ready = false;
                        new VirtualRegattaDownloadTask().execute();
                    }

                    return true;
                }
                else return false;
            }
            else return false;
        }
        else return false;
    }

    public String getSailName(){
        return sailName;
    }

    /**
     * Uses the same folder and network steps as downloadPolarFromVR, plus the shared
     * sailgrib/polar folder. Here the server already sends .pol content, so no conversion follows
     * the download.
     */
    public boolean downloadPolarFromSG(String polarName)
    {
        this.polarName = polarName;

        File dir = new File(SailGribApp.getAppBasePath() + "/sailgrib/polar_vr");
        if (!dir.exists())
        {
            // ROOT Directory doesn't exist, lets create it.
            ready = dir.mkdir();
        }
        else
        {
            // ROOT Directory exist dont do anything
            ready = true;
        }
        // Do we have successfully created the ROOT folder ?
        if (ready)
        {
            String partialPath = "/sailgrib/polar_vr/" + polarName;
            File polarNameDir = new File(SailGribApp.getAppBasePath() + partialPath);
            ready=true;
            if (!polarNameDir.exists())
            {
                // Polar directory doesn't exist, lets create it.
                ready = polarNameDir.mkdir();
            }
            // Do we have successfully created the polar folder ?
            if (ready)
            {
                // check if we have created the polar folder
                File polarDir = new File(SailGribApp.getAppBasePath() + "/sailgrib/polar");
                ready = true;
                if (!polarDir.exists())
                {
                    // polar directory doesn't exist, lets create it.
                    ready = polarDir.mkdir();
                }
                if (ready)
                {
                    // Example: polarName "imoca", sailId 2 and sailName "jib" download 2.pol into
                    // polar_vr/imoca and rename it to jib.pol. With sailId 1000 the file becomes
                    // sailgrib/polar/imoca.pol instead.
                    url = "http://polarserver.example/polar_vr/" + polarName + "/" + sailId + ".pol?";
                    String polName = sailId + ".pol";
                    String newPolName = sailName + ".pol";
                    tempPath = SailGribApp.getAppBasePath() + "/" + partialPath + "/" + polName;
                    targetPath = SailGribApp.getAppBasePath() + "/" + partialPath + "/" + newPolName;
                    sailgribPath = SailGribApp.getAppBasePath() + "/sailgrib/polar/" + polarName + ".pol";

                    if (isOnline())
                    {
                        // check if the polar file exists before trying to download it
                        File f;
                        // The existence check must look at the same file the task will later
                        // write, which is sailgribPath for id 1000 and targetPath for any other
                        // id.
                        if (sailId != 1000) f = new File(targetPath);
                        else f = new File(sailgribPath);

                        if (!f.exists())
                        {
                            // now download the pol file
                            Log.v(tag, "Downloading new polar file: " + polarName + " "+sailName);
                            ready = false;
                            new SailGribDownloadTask().execute();
                        }
                        else
                        {
                            Log.v(tag, "Polar file: " + polarName + " "+sailName+" already exists, overwriting");
                            ready = false;
                            new SailGribDownloadTask().execute();
                        }
                        return true;
                    }
                    else return false;
                }
                else return false;
            }
            else return false;
        }
        else return false;
    }

    /**
     * True only when an active network exists and is connected or connecting; with no active
     * network it is false.
     */
    public boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) SailGribApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }

    public void setRace(String race)
    {
        this.sailName = sailName;
    }

    /**
     * Streams the CSV for downloadPolarFromVR into tempPath. The varargs argument is ignored, and
     * the url field is used instead.
     */
    public class VirtualRegattaDownloadTask extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            try
            {
                URL url = new URL(Polar.this.url);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Server returned HTTP " + connection.getResponseCode() + " "
                            + connection.getResponseMessage();

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(Polar.this.tempPath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1)
                {
                    // allow canceling
                    if (isCancelled())
                    {
                        // A cancelled task returns null, but AsyncTask then calls onCancelled
                        // instead of onPostExecute. ready therefore stays false, and the partly
                        // written temp file stays on disk.
                        input.close();
                        return null;
                    }
                    // total is a long so that total * 100 cannot overflow int. Example: 2048 of
                    // 8192 bytes publishes 25.
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            }
            catch (Exception e)
            {
                // Any failure becomes a non-null result, which onPostExecute logs as a warning
                // without setting ready.
                return e.toString();
            }
            finally
            {
                // Errors while closing are swallowed so the connection is still disconnected
                // afterwards.
                try
                {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                }
                catch (IOException ignored)
                {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        /**
         * Progress values go only to the base implementation, and nothing here displays them.
         */
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result)
        {

            // Runs on the UI thread, where null means the whole body reached tempPath. ready is
            // set before the conversion, so a conversion error is only logged and ready stays
            // true.
            if (result != null)
                Log.w(tag, "Download error: " + result);
            else
            {
                // success, mark that it's ready for opening
                Polar.this.ready = true;
                // now convert the downloaded csv file to a tab separated pol file
                writePolarFile();
                Log.v(tag, "Polar File downloaded: " + url + " - "+sailName);
            }
        }

        @Override
        protected void onCancelled(String result)
        {
            Log.v(tag, "Polar download task was canceled");
        }

    }

    /**
     * Rewrites the semicolon CSV at tempPath as a tab-separated file at targetPath, then deletes
     * the CSV. A cell equal to TWA, in any case, becomes TWA\TWS. Every cell but the last gets a
     * trailing tab, and each line ends in a newline. Example: "TWA;0;5;10" becomes
     * "TWA\TWS\t0\t5\t10\n". IO errors are only logged.
     */
    public void writePolarFile()
    {
        try
        {
            InputStream input = new FileInputStream(tempPath);
            File polFile = new File(targetPath);

            Writer output = new FileWriter(polFile);

            BufferedReader br = new BufferedReader(new InputStreamReader(input));
            String strLine = "";
            String tab = "\t";
            String csvSplitBy = ";";


            while ((strLine = br.readLine()) != null)
            {
                String[] polarLineStr = strLine.split(csvSplitBy);
                String line ="";
                for(int i=0;i< polarLineStr.length;i++)
                {
                    // The TWA test comes first, so a TWA in the last cell still gets a trailing
                    // tab.
                    if (polarLineStr[i].equalsIgnoreCase("TWA"))
                    {
                        line += String.valueOf("TWA\\TWS" + tab);
                    }
                    else if (i == (polarLineStr.length - 1))
                    {
                          line += polarLineStr[i];
                    }
                    else
                    {
                        line += String.valueOf(polarLineStr[i] + tab);
                    }

                }
                line += "\n";
                output.write(line);


            }

            input.close();
            output.close();
            File tempF = new File(tempPath);
            // Reached only when reading and writing both succeeded; after an exception the CSV
            // stays in place.
            tempF.delete();

        }
        catch (FileNotFoundException e)
        {
            Log.e(tag, "FileNotFoundException " + e.getMessage());
        }
        catch (IOException e)
        {
            Log.e(tag, "IOException " + e.getMessage());
        }
    }

    /**
     * Does the same transfer as VirtualRegattaDownloadTask, but the body is already a .pol file
     * and is only moved on success.
     */
    public class SailGribDownloadTask extends AsyncTask<String, Integer, String>
    {
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            FileOutputStream output = null;
            HttpURLConnection connection = null;
            try
            {
                URL url = new URL(Polar.this.url);
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return "Server returned HTTP " + connection.getResponseCode() + " "
                            + connection.getResponseMessage();

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(Polar.this.tempPath);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1)
                {
                    // allow canceling
                    if (isCancelled())
                    {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            }
            catch (Exception e)
            {
                return e.toString();
            }
            finally
            {
                try
                {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                }
                catch (IOException ignored)
                {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (result != null)
                Log.w(tag, "Download error: " + result);
            else
            {
                // success, mark that it's ready for opening
                Polar.this.ready = true;
                // already in pol format, only move it
                File tempFile = new File(Polar.this.tempPath);
                // Ids other than 1000 move the file to the per-sail name, while 1000 moves it to
                // sailgribPath. The delete that follows removes the temp file if the rename did
                // not move it.
                if (sailId != 1000)
                {
                    File targetFile = new File(Polar.this.targetPath);
                    tempFile.renameTo(targetFile);

                }
                else
                {
                    File targetFile2 = new File(Polar.this.sailgribPath);
                    tempFile.renameTo(targetFile2);
                    tempFile.delete();
                }
                Log.v(tag, "Polar File downloaded: " + url + " - "+sailName);
            }
        }

        @Override
        protected void onCancelled(String result)
        {
            Log.v(tag, "Polar download task was canceled");
        }

    }


};
