/*
 * Uploads log files from a local folder to an FTP server whose address, port, user, password and
 * directory come from shared preferences, and separately tests that connection; each job runs as
 * an AsyncTask on the shared thread-pool executor. The constructor opens the default preferences
 * and a file logger that both tasks write to next to the Android log. The upload task connects,
 * logs in, switches to binary passive mode and stores each regular file, then copies each uploaded
 * file into the sent folder and deletes the original once the copy succeeds. The test task runs
 * the same connect and login steps and turns the outcome into an integer code, which its
 * onPostExecute maps to a localized message passed to callbacks.didFinishConnectionTest.
 * Preferences are read when each task object is built, so an edited setting applies from the next
 * call on.
 */
package com.valtarel.ftp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valtarel.R;
import com.valtarel.loggers.FtpMessageFileLogger;
import com.valtarel.loggers.MFileLogger;
import com.valtarel.paid.SailGribApp;
import com.valtarel.util.mFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class FtpFileUploader
{
    public final static String TAG = FtpFileUploader.class.getSimpleName();
	public final static String FTP_TO_SEND_FILES_PATH = SailGribApp.getAppBasePath().getAbsolutePath() +"/sailgrib/navdata4ftp/datalog";
    /**
     * Ends with a separator because the file name is appended directly when building the
     * destination, while the to-send path above is only listed as a directory.
     */
    public final static String FTP_SENT_FILES_PATH = SailGribApp.getAppBasePath().getAbsolutePath() + "/sailgrib/navdata4ftp/sent_datalog/";
    /**
     * Assigned by testConnection and read by the test task's onPostExecute on the main thread; the
     * upload task never uses it.
     */
    public FTPFileUploadCallbacks callbacks;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;
    private Context context;
    private File msgFtpLogFile;
    private MFileLogger logger;

    public FtpFileUploader()
    {
        context = SailGribApp.getAppContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
        // The same file backs the logger below and is handed out by getMsgFtpLogFile.
        msgFtpLogFile = new File(SailGribApp.getAppBasePath() + "/sailgrib/navdata4ftp/ftp_message_log.txt");
        logger = new FtpMessageFileLogger(msgFtpLogFile);
    }

    public File getMsgFtpLogFile() {
        return msgFtpLogFile;
    }

    /**
     * The test runs in the background and its result message reaches the caller only through
     * callbacks.didFinishConnectionTest.
     */
    public void testConnection(FTPFileUploadCallbacks callbacks)
    {
        TestFTPConnectionTask testFTPConnectionTask = new TestFTPConnectionTask();
        testFTPConnectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        this.callbacks = callbacks;
    }

	/**
	 * No callback is involved here: the upload counts are only logged. A
	 * RejectedExecutionException from a saturated executor is logged and no upload happens.
	 */
	public void uploadFiles()
	{
		try
		{
			UploadLogFileSetTask uploadLogFileSetTask = new UploadLogFileSetTask();
			uploadLogFileSetTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch (RejectedExecutionException e)
		{
			Log.e(TAG, " " + e.getMessage());
		}
	}


    /**
     * The int[] result holds {entries attempted, files uploaded}.
     */
    public class UploadLogFileSetTask extends AsyncTask<Void, Void, int[]>
    {
        private String serverAddress;
        private int serverPort;
        private String user;
        private String password;
        private String serverDirectory;

        public UploadLogFileSetTask()
        {
            super();
            serverAddress = preferences.getString("ftp_server_address", "");
            // A non-numeric port setting makes parseInt throw NumberFormatException while the task
            // is being constructed, on the caller's thread, and the catch in uploadFiles covers
            // only RejectedExecutionException. The default "21" is the standard FTP control port.
            serverPort = Integer.parseInt(preferences.getString("ftp_server_port", "21"));
            user = preferences.getString("ftp_user", "");
            password = preferences.getString("ftp_pwd", "");
            serverDirectory = preferences.getString("ftp_server_directory", "");
        }

        @Override
        protected int[] doInBackground(Void... params)
        {
            // results[0] counts every folder entry, including ones that are not regular files, and
            // results[1] counts successful stores. For example, three entries with one
            // subdirectory and two good uploads give {3, 2}.
            int[] results = new int[] { 0 , 0 };

            File localLogFileSet = new File(FTP_TO_SEND_FILES_PATH);
            // listFiles returns null when the folder is missing or is not a directory;
            // logFiles.length then throws NullPointerException, the finally block disconnects, and
            // the outer catch logs it before {0, 0} is returned.
            File[] logFiles = localLogFileSet.listFiles();

            try
            {
				FTPClient client = new FTPClient();
				try
				{
					client.connect(serverAddress, serverPort);
					Log.d(TAG, "Connected to " + serverAddress + " on port " + serverPort);
					Log.d(TAG, "Reply string: " + client.getReplyString());
					logger.write("Connected to " + serverAddress + " on port " + serverPort);
					// The connect reply is the server greeting; only a 2xx code continues,
					// otherwise the task disconnects and returns {0, 0}.
					if(FTPReply.isPositiveCompletion(client.getReplyCode()))
					{
						Log.d(TAG, "Connected to FTP server " + serverAddress + " on port " + serverPort );
						logger.write("Connected to FTP server " + serverAddress + " on port " + serverPort );
					}
					else
					{
						client.disconnect();
						Log.d(TAG, "FTP server " + serverAddress + " refused connection on port " + serverPort );
						logger.write("FTP server " + serverAddress + " refused connection on port " + serverPort );
						return results;
					}

					// A failed login returns while still connected; the finally block below then
					// logs out and disconnects.
					boolean success = client.login(user, password);
					if(success)
					{
						Log.d(TAG, "Logged in to ftp server using " + user + " / ****" );
						logger.write("Logged in to ftp server using " + user + " / ****");
					}
					else
					{
						Log.d(TAG, "Failed to login to ftp server using " + user + " / ****" );
						logger.write("Failed to login to ftp server using " + user + " / ****");
						return results;
					}

					// Binary type keeps file bytes unchanged, and passive mode makes the client
					// open the data connections; both are set before any transfer. The reply to
					// OPTS UTF8 ON is not checked.
					client.setFileType(FTP.BINARY_FILE_TYPE);
					client.enterLocalPassiveMode();
					client.sendCommand("OPTS UTF8 ON");


	                Log.i(TAG, "Attempting to transfer datalog file set: " + logFiles.length + " files to transfer");
					logger.write("Attempting to transfer datalog file set: " + logFiles.length + " files to transfer" );
	                for (File logFile : logFiles)
	                {
	                    results[0]++;
	                    File cFile = new File(logFile.getAbsolutePath());
	                    if(cFile.isFile())
	                    {
	                        Log.d(TAG, "Starting to transfer datalog file " + cFile.getName());
	                        logger.write("Starting to transfer datalog file " + cFile.getName());
	                        // The stream is closed in finally so that it is released even if
	                        // storeFile throws.
	                        FileInputStream fis = new FileInputStream(cFile);
	                        boolean uploaded;
	                        try
	                        {
	                            // The remote name is the directory setting concatenated directly
	                            // with the file name, so that setting needs its own trailing
	                            // separator: "logs/" plus "a.txt" gives "logs/a.txt".
	                            uploaded = client.storeFile(serverDirectory + cFile.getName(), fis);
	                        }
	                        finally
	                        {
	                            fis.close();
	                        }

	                        if(uploaded)
	                        {
	                            results[1]++;
	                            Log.d(TAG, "File " + cFile.getName() +  " transferred successfully");
	                            logger.write("File " + cFile.getName() +  " transferred successfully");

	                            // The file is deleted only after the copy reports success, so a
	                            // failed copy leaves it in the to-send folder and it is uploaded
	                            // again on the next run.
	                            File newFile = new File(FTP_SENT_FILES_PATH + cFile.getName());
								boolean moved = false;
								try
								{
									moved = mFileUtils.copyFileUsingStream(cFile, newFile);
								}
								catch (IOException e)
								{
									Log.e(TAG, " " + e.getMessage());
								}

								if(moved)
								{
									Log.d(TAG, "Log file " + cFile.getName() +  " moved to sent directory" );
									cFile.delete();
								}
								else
								{
									Log.d(TAG, "Failed to move log file " + cFile.getName() +  " to sent directory" );
								}
	                        }
	                        else
	                        {
	                            Log.d(TAG, "Failed to transfer log file " + cFile.getName() +  " to ftp server" );
								logger.write("Failed to transfer log file " + cFile.getName() +  " to ftp server" );
	                        }
	                    }
	                    else
	                    {
	                        // Not a regular file: skip it and go on with the remaining files
							continue;
	                    }
	                }
				}
				catch (IOException e)
				{
					// An IOException here ends the loop, so the remaining files are not attempted
					// and the counts reached so far are returned.
					Log.e(TAG, " " +  e.getMessage());
				}
				finally
				{
					try
					{
						// Runs on every exit path, including the early returns above, so a
						// connection is never left open after login or transfer failures.
						if (client.isConnected())
						{
							client.logout();
							client.disconnect();
							Log.d(TAG, "Disconnected from ftp server");
							logger.write("Disconnected from ftp server");
						}
					}
					catch (IOException e)
					{
						Log.e(TAG, " " + e.getMessage());
					}
				}
            }
            catch (Exception e)
            {
				// Catches runtime errors such as the NullPointerException from a null file
				// listing.
				Log.e(TAG, " " +  e.getMessage());
            }

			return results;
        }

        @Override
        protected void onPostExecute(int[] results)
        {
            Log.i(TAG, "Done transferring datalog file set, transferred " + results[1] + " files out of " + results[0]);
			 try
			 {
				 logger.write("Done transferring datalog file set, transferred " + results[1] + " files out of " + results[0]);
			 }
			 catch (Exception e)
			 {
				 e.printStackTrace();
			 }
        }
    }

    /**
     * Result codes: 0 success, -1 connection refused, -2 login failed, -997 IOException while
     * connecting or setting up, -998 disconnect failure, -999 any other exception.
     */
    public class TestFTPConnectionTask extends AsyncTask<Void, Void, Integer>
    {
        private String serverAddress;
        private int serverPort;
        private String user;
        private String password;
        private String serverDirectory;

        public TestFTPConnectionTask()
        {
            super();
            serverAddress = preferences.getString("ftp_server_address", "");
            serverPort = Integer.parseInt(preferences.getString("ftp_server_port", "21"));
            user = preferences.getString("ftp_user", "");
            password = preferences.getString("ftp_pwd", "");
            serverDirectory = preferences.getString("ftp_server_directory", "");
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // -998 is returned only if the finally block resets it after a failed disconnect;
            // every other path assigns a value or returns one.
            int testResult = -998;

            try
            {
                FTPClient client = new FTPClient();
                try
                {
                    client.connect(serverAddress, serverPort);
					Log.d(TAG, "Reply string: " + client.getReplyString());

                    // Validate we can connect to the server
                    if(!FTPReply.isPositiveCompletion(client.getReplyCode()))
                    {
                        client.disconnect();
                        Log.d(TAG, "FTP server " + serverAddress + " refused connection on port " + serverPort );
                        logger.write("Testing connection - FTP server " + serverAddress + " refused connection on port " + serverPort );
                        // The returned value is fixed before the finally block runs, so a
                        // disconnect failure there cannot change this -1, and likewise the -2
                        // below.
                        return -1;
                    }
                    else
                    {
                        Log.d(TAG, "Connected to FTP server " + serverAddress + " on port " + serverPort);
                        logger.write("Testing connection - Connected to FTP server " + serverAddress +  " on port " + serverPort);
                    }

                    // Validate user name / password
                    boolean success = client.login(user, password);
                    if(success)
                    {
                        Log.d(TAG, "Logged in to ftp server using " + user + " / ****");
                        logger.write("Testing connection - Logged in to ftp server using " + user + " / ****");
                    }
                    else
                    {
                        Log.d(TAG, "Failed to login to ftp server using " + user + " / ****");
                        logger.write("Testing connection - Failed to login to ftp server using " + user + " / ****");
                        return -2;
                    }

                    // Set binary file type and passive mode
                    client.setFileType(FTP.BINARY_FILE_TYPE);
					client.enterLocalPassiveMode();
					client.sendCommand("OPTS UTF8 ON");

                    // Reached only after connect, login and the mode setup calls complete without
                    // an exception; the return values of those setup calls are not checked.
                    testResult = 0;
                }
                catch (IOException e)
                {
                    Log.e(TAG, " " + e.getMessage());
                    logger.write("Testing connection - Failed to connect with an unknown error");
                    testResult = -997;
                }
                finally
                {
                    try
                    {
                        if(client.isConnected())
                        {
                            client.logout();
                            client.disconnect();
                            Log.d(TAG, "Disconnected from ftp server");
                            logger.write("Testing connection - Disconnected from ftp server");
                        }
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, " " + e.getMessage());
                        logger.write("Testing connection - Failed to disconnect from the ftp server");
                        // A failed disconnect reports the initial code
                        testResult = -998;
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, " " + e.getMessage());
                testResult = -999;
            }

            return testResult;
        }

        @Override
        protected void onPostExecute(Integer result)
        {
			Log.i(TAG, "Test FTP connection returned code: " + result);
            // Unboxing the Integer here requires a non-null result; doInBackground always returns
            // an int.
            int testResult = result;
            String msgKey = "";

            // The codes -997, -998, -999 and any unknown value all map to the same generic error
            // message.
            switch (testResult)
            {
                case 0:
                    msgKey = context.getString(R.string.ftp_settings_success_connecting_to_server);
                    break;
                case -1:
                    // String.replace substitutes the literal placeholders "$1" and "$2", with no
                    // regex handling, here filling in the address and port.
                    msgKey = context.getString(R.string.ftp_settings_server_refused_connection).replace("$1", serverAddress).replace("$2", Integer.toString(serverPort));
                    break;
                case -2:
                    msgKey = context.getString(R.string.ftp_settings_failed_to_login).replace("$1", user).replace("$2", password);
                    break;
                case -998:
                    msgKey = context.getString(R.string.ftp_settings_unknown_connection_error);
                    break;
                case -997:
                    msgKey = context.getString(R.string.ftp_settings_unknown_connection_error);
                    break;
				case -999:
					msgKey = context.getString(R.string.ftp_settings_unknown_connection_error);
					break;
                default:
                    msgKey = context.getString(R.string.ftp_settings_unknown_connection_error);
                    break;
            }

            // callbacks must be set by this point; testConnection assigns it.
            callbacks.didFinishConnectionTest(msgKey);
        }
    }

}
