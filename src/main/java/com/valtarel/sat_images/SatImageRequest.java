/*
 * Turns a stored satellite image record, looked up by id, into either a mail request or a
 * download, and the constructor does all of this work. With sendMailOrDownload 0 it builds a text
 * summary of the image and shows a confirmation dialog. The dialog's positive button sends the
 * request mail either through a chooser intent or through a local mail relay, depending on
 * preferences. Any other value starts a SatImageDownload with a UTC-stamped file name, or, when
 * the iridium_go_download preference is set, stores a download URL and flags in shared preferences
 * and finishes the activity. The static accessors let the dialog listeners and background tasks
 * reach this instance's fields.
 */
package com.valtarel.sat_images;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.paid.Mail;
import com.valtarel.paid.SailGribApp;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SatImageRequest {

	private static final String TAG = SatImageRequest.class.getSimpleName();
	private static final Logger LOG = Logger.getLogger(SatImageRequest.class);
	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(" + "\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
	/**
	 * Loaded once in the constructor and then read by the info text, the mail subject and body,
	 * and both file-name builders.
	 */
	private SatImage satImage;
	private Context context;
	private Activity activity;
	/**
	 * Subfolder created under SailGribApp.getAppBasePath() to hold direct downloads.
	 */
	private final String downloadFolder = "Download";
	private SharedPreferences preferences;
	private DB_sat_images satImageDb = new DB_sat_images(false);


	/**
	 * Any sendMailOrDownload value other than 0 is treated as a download request.
	 */
	public SatImageRequest(Activity activity, int sendMailOrDownload, int id_image)
	{
		this.context = SailGribApp.getAppContext();
		this.activity = activity;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// Loaded before branching because every branch reads the image's fields.
		satImage = satImageDb.getSatImage(id_image);

		if (sendMailOrDownload == 0) //sendmail
			showSendMailDialog(buildInfoText());
		else //download
		{
			// The name is built before the mode is checked but is only used by the direct-download
			// branch; it is null if the download folder could not be created.
			String downloadFileName = createDownloadFileName();

			// The preference defaults to false, so a direct download is the default behaviour.
			if (preferences.getBoolean("iridium_go_download",false) == false)
			{
				new SatImageDownload(activity, context, satImage, downloadFileName);
			}
			else
			{
				/*
				App is Iridium Go enabled -> save download url to be used later to start download
				 */
				DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyyMMdd'T'HH").withZoneUTC();
				// The URL names the previous UTC hour: for "europe.jpg" requested at 14:20 UTC,
				// the path ends in "europe_" plus the UTC date, then "T13:00Z.jpg".
				String downloadUrl =
						"http://" + preferences.getString("iridium_go_sailgrib_grib_server_ip", context.getString(R.string.iridium_go_settings_default_ip_grib_server))
								+ "/sat_image/historical/" + getFileBaseName(satImage.getFile_name())
								+ "_"+ fmt.print(new DateTime().minusHours(1).withZone(DateTimeZone.UTC))+":00Z" + getFileExtension(satImage.getFile_name());
				// The URL and three flags go into one editor so they are written together; the
				// download flag is set and both firewall flags are cleared.
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("go_download_url", downloadUrl);
				//set download flag to true
				editor.putBoolean("download_sat_image_iridium_go", true);
				//reset DNS forwarding firewall flag
				editor.putBoolean("iridium_go_firewall_allow_dns_forwarding", false);
				//reset allow all firewall flag
				editor.putBoolean("iridium_go_firewall_allow_all", false);
				// commit writes synchronously, so the values are stored before the activity is
				// finished on the next lines.
				editor.commit();
				Log.d(TAG, "Iridium Go - Saved sat image url to be downloaded: "+downloadUrl);
				LOG.debug("Iridium Go - Saved sat image url to be downloaded: "+downloadUrl);
				// No download starts here; only the stored URL and flags remain.
				activity.finish();
			}
		}
	}


	/**
	 * Each line is a localized label followed by the image value and a newline; the size gets a
	 * "kb" suffix, so a size of 120 shows as "120kb".
	 */
	private String buildInfoText()
	{
		Resources res = context.getResources();
		String infoText = "";

		infoText = infoText + res.getString(R.string.weatherchart_title_zone) + satImage.getZone() + "\n";
		infoText = infoText + res.getString(R.string.weatherchart_title_source) + satImage.getSource() + "\n";
		infoText = infoText + res.getString(R.string.weatherchart_title_type) + satImage.getType() + "\n";
		infoText = infoText + res.getString(R.string.sat_image_title_dataset) + satImage.getDescription() + "\n";
		infoText = infoText + res.getString(R.string.weatherchart_title_filename) + satImage.getFile_name() + "\n";
		infoText = infoText + res.getString(R.string.weatherchart_title_size) + satImage.getSize() + "kb" + "\n";

		return infoText;
	}

	private void showSendMailDialog(String infoText)
	{

		Resources res = context.getResources();
		// These locals are captured by the anonymous listeners and tasks below.
		String subjectText = res.getString(R.string.weatherchart_sendmail_subject) + satImage.getFile_name();
		String message= res.getString(R.string.weatherchart_sendmail_SailDocs_message) + infoText;



		new AlertDialog.Builder(activity)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(res.getString(R.string.weatherchart_sendmail_title))
				.setMessage(message)
				.setPositiveButton(res.getString(R.string.weatherchart_sendmail_positivebutton),
						new DialogInterface.OnClickListener()
						{
							// The xgate preference is checked first, so if both relay flags are
							// true, only the xgate branch runs.
							public void onClick(DialogInterface dialog, int whichButton)
							{
								//Send mail

								boolean useXgate = getPreferences(SatImageRequest.this).getBoolean("xgate", false);
								boolean useAxcessPoint = getPreferences(SatImageRequest.this).getBoolean("axcess_point",false);

								// With neither relay enabled, the request is handed to the user's
								// own mail app through a chooser.
								if ((useXgate == false)&&(useAxcessPoint == false))
								{
									final Intent emailIntent = new Intent(Intent.ACTION_SEND);
									emailIntent.setType("plain/text");
									emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"query@saildocs.com"});
									emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subjectText);
									// The request body is the word "send" followed by the image
									// URL.
									emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "send " + getSatImage(SatImageRequest.this).getUrl());
									getActivity(SatImageRequest.this).startActivity(Intent.createChooser(emailIntent, "email ..."));
								}
								else if (useXgate == true)
								{
									final String emailAddress = getPreferences(SatImageRequest.this).getString("xgate_email_address","");
									//First check that email address is filled in
									if (emailAddress != null && !emailAddress.isEmpty())
									{
										final Mail mail;
										// Mail is sent through a relay on the local host; this
										// branch differs from the axcess_point one only in the
										// relay port and the message strings.
										mail = new Mail("usr", "pwd", "127.0.0.1", "8025");
										//AsyncTask used to send mail in the background
										new AsyncTask<Void, Void, Integer>(){

											//send mail
											protected Integer sendMail(Void... params){
												//Return Int depending of status
												int returnStatus = -2;
												try {
													String[] toArr = {"query@saildocs.com"};
													mail.setTo(toArr);
													mail.setFrom(emailAddress);
													mail.setSubject(subjectText);
													mail.setBody("send " + getSatImage(SatImageRequest.this).getUrl());

													if(mail.send()) {
														returnStatus = 1; // 1 mail sent
													} else {
														returnStatus = -1; // -1 mail not sent
													}
												} catch(Exception e) {
													// Any exception during setup or sending maps to -2,
													// which falls into the default case below.
													returnStatus = -2; //-2 problem
												}
												return returnStatus;
											}

											//show status returned by sendmail to user
											protected void showResult(Integer returnStatus) {
												// The default case covers -2 as well as any
												// unexpected value.
												switch (returnStatus) {
													case 1: {
														Toast toast = Toast.makeText(getContext(SatImageRequest.this), res.getString(R.string.sendmail_xgate_mail_spooled_msg), Toast.LENGTH_LONG);
														toast.show();
														break;
													}
													case -1: {
														Toast toast = Toast.makeText(getContext(SatImageRequest.this), res.getString(R.string.sendmail_xgate_mail_not_spooled_msg), Toast.LENGTH_LONG);
														toast.show();
														break;
													}
													default:{
														Toast toast = Toast.makeText(getContext(SatImageRequest.this), res.getString(R.string.sendmail_xgate_mail_pb_spooling_msg) , Toast.LENGTH_LONG);
														toast.show();
														break;
													}
												}
											}


											//actual content of AsyncTask
											@SuppressWarnings("unchecked")
											@Override
											protected Integer doInBackground(Void... params) {
												// doInBackground runs on a worker thread, keeping
												// the network send off the UI thread.
												return sendMail(params);
											}

											@Override
											protected void onPostExecute(final Integer success) {
												// onPostExecute runs on the UI thread, which is why
												// the toasts are shown from here.
												showResult(success);
											}
										}.execute();
									}
									else
									{
										Toast toast = Toast.makeText(getContext(SatImageRequest.this), res.getString(R.string.sendmail_xgate_mail_add_email_address), Toast.LENGTH_LONG);
										toast.show();
									}
								}
								else if (useAxcessPoint == true)
								{
									final String emailAddress = getPreferences(SatImageRequest.this).getString("axcess_point_email_address","");
									//First check that email address is filled in
									if (emailAddress != null && !emailAddress.isEmpty())
									{
										final Mail mail;
										// Same flow as the xgate branch, using the axcess_point
										// address preference and its own port and strings.
										mail = new Mail("usr", "pwd", "127.0.0.1", "9025");
										//AsyncTask used to send mail in the background
										new AsyncTask<Void, Void, Integer>(){

											//send mail
											protected Integer sendMail(Void... params){
												//Return Int depending of status
												int returnStatus = -2;
												try {
													String[] toArr = {"query@saildocs.com"};
													mail.setTo(toArr);
													mail.setFrom(emailAddress);
													mail.setSubject(subjectText);
													mail.setBody("send " + getSatImage(SatImageRequest.this).getUrl());

													if(mail.send()) {
														returnStatus = 1; // 1 mail sent
													} else {
														returnStatus = -1; // -1 mail not sent
													}
												} catch(Exception e) {
													returnStatus = -2; //-2 problem
												}
												return returnStatus;
											}

											//show status returned by sendmail to user
											protected void showResult(Integer returnStatus) {
												switch (returnStatus) {
													case 1: {
														Toast toast = Toast.makeText(getContext(SatImageRequest.this), res.getString(R.string.sendmail_axcess_point_mail_spooled_msg), Toast.LENGTH_LONG);
														toast.show();
														break;
													}
													case -1: {
														Toast toast = Toast.makeText(getContext(SatImageRequest.this), res.getString(R.string.sendmail_axcess_point_mail_not_spooled_msg), Toast.LENGTH_LONG);
														toast.show();
														break;
													}
													default: {
														Toast toast = Toast.makeText(getContext(SatImageRequest.this), res.getString(R.string.sendmail_axcess_point_mail_pb_spooling_msg), Toast.LENGTH_LONG);
														toast.show();
														break;
													}
												}
											}


											//actual content of AsyncTask
											@SuppressWarnings("unchecked")
											@Override
											protected Integer doInBackground(Void... params) {
												return sendMail(params);
											}

											@Override
											protected void onPostExecute(final Integer success) {
												showResult(success);
											}
										}.execute();
									}
									else
									{
										Toast toast = Toast.makeText(getContext(SatImageRequest.this), res.getString(R.string.sendmail_axcess_point_mail_add_email_address), Toast.LENGTH_LONG);
										toast.show();
									}
								}
							}  /* -- end of onClick -- */

						}
				)
				.setNegativeButton(res.getString(R.string.weatherchart_sendmail_negativebutton),
						new DialogInterface.OnClickListener()
						{
							// Cancelling only shows a toast; nothing is sent or stored.
							public void onClick(DialogInterface dialog, int whichButton)
							{
								Toast.makeText(getContext(SatImageRequest.this), getContext(SatImageRequest.this).getString(R.string.weatherchart_sendmail_no_mail_sent_msg),Toast.LENGTH_LONG).show();
							}
						}
				)
				.show();

	}

	/**
	 * Create filename for sat image to be downloaded
	 *
	 * @return Destination filename (String) for sat image file or null if it cannot be created
	 */
	private String createDownloadFileName()
	{
		//create directory if necessary
		File downloadDir = new File(SailGribApp.getAppBasePath() + "/" + downloadFolder);
		// Starts true so that an existing folder counts as success without calling mkdir.
		boolean success = true;

		if(downloadDir.exists() == false)  //create directory if it doesn't exist
		{
			// mkdir creates only the last directory level and returns false if it cannot create
			// it.
			success = downloadDir.mkdir();
		}

		if(success == true) {
			//Now create filename based on UTC timestamp
			DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
			df.setTimeZone(TimeZone.getTimeZone("UTC")); //Force to UTC
			Calendar c = Calendar.getInstance();
			String fileName = getFileBaseName(satImage.getFile_name()) + "_sg_" + df.format(c.getTime())
					+ getFileExtension(satImage.getFile_name());
			return fileName;
		} else {

			return null;
		}
	}

	/**
	 * Gets the file extension as a string. ".abc" for the file: "/path/to/file.abc"
	 *
	 * @param fullFileName
	 *            the file name to get the extension of. Can contain path.
	 * @return the file extension of fileName
	 */
	public static String getFileExtension(String fullFileName) {
		// A null name gives a null result.
		if (fullFileName == null)
			return null;
		// The split uses the last dot, so "img.tar.gz" gives ".gz", and a name with no dot gives
		// an empty string.
		int dotPos = fullFileName.lastIndexOf(".");
		if (dotPos == -1)
			return "";
		else
			return fullFileName.substring(dotPos, fullFileName.length());
	}

	/**
	 * Gets the filename without extension. "/path/to/file" for the file: "/path/to/file.abc"
	 *
	 * @param fullFileName
	 *            the file name to strip the extension from. Can contain path.
	 * @return the file name without extension
	 */
	public static String getFileBaseName(String fullFileName) {
		// Mirrors getFileExtension: "img.tar.gz" gives "img.tar", and a name with no dot is
		// returned unchanged.
		if (fullFileName == null)
			return null;
		int dotPos = fullFileName.lastIndexOf(".");
		if (dotPos == -1)
			return fullFileName;
		else
			return fullFileName.substring(0, dotPos);
	}

	/**
	 * These static accessors are called with SatImageRequest.this from the anonymous listeners and
	 * AsyncTasks to reach the instance fields.
	 */
	public static Context getContext(SatImageRequest asyncTask)
	{
		return asyncTask.context;
	}

	public static Activity getActivity(SatImageRequest asyncTask)
	{
		return asyncTask.activity;
	}
	public static SharedPreferences getPreferences(SatImageRequest asyncTask)
	{
		return asyncTask.preferences;
	}

	public static SatImage getSatImage(SatImageRequest asyncTask)
	{
		return asyncTask.satImage;
	}

}
