/*
 * Acts on one stored weather chart, looked up by id, in one of two ways chosen in the constructor.
 * Mode 0 shows a confirmation dialog and, on confirm, sends a text request naming the chart's URL,
 * either through the system share chooser or through one of two mail gateways on the local host on
 * a background task. Any other mode either passes a timestamped file name to WeatherChartDownload
 * or, when the iridium_go_download preference is on, stores a download URL and flags in shared
 * preferences and closes the activity. All work starts from the constructor, so creating the
 * object is the whole call. The static helpers split a file name at its last dot and are used
 * together to rebuild names.
 */
package com.valtarel.weather_charts;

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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class WeatherChartRequest
{
    private static final String logTag = WeatherChartRequest.class.getSimpleName();

    private static final Logger logger = Logger.getLogger(WeatherChartRequest.class);

    private final String downloadFolderName = "Download";

    /**
     * Taken from SailGribApp rather than from the activity; used for resources, preferences and
     * toasts.
     */
    private Context context = null;

    /**
     * Needed where an activity is required: as the dialog's owner, to start the chooser and to be
     * finished in the deferred download branch.
     */
    private Activity activity = null;

    private SharedPreferences preferences = null;

    /**
     * Loaded once in the constructor; every later step reads its file name, URL or descriptive
     * fields from here.
     */
    private WeatherChart weatherChart = null;

    private DB_weather_charts weatherChartDb = new DB_weather_charts(false);

    // for email address check
    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    // Mode of WeatherChartRequest
    // 0 : send mail request
    // other : download chart from weather chart server
    public WeatherChartRequest(Activity activity, int mode, int weatherChartId)
    {
        this.context = SailGribApp.getAppContext();
        this.activity = activity;

        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Must run before either branch, since both read fields of this chart.
        weatherChart = weatherChartDb.getWeatherchart(weatherChartId);

        // Mode 0 goes to the mail request; any other value, not only 1, goes to a download.
        if (mode == 0)
        { // send mail
            String chartInfo = buildChartInfo();
            // Dialog to confirm to actually send the email
            showMailDialog(chartInfo);
        }
        else
        {
            // Built before the preference check, so the Download folder is created even when the
            // deferred branch is taken; null here means the folder could not be made.
            String fileName = buildDownloadFileName();

            boolean iridiumGoDownload = preferences.getBoolean("iridium_go_download", false);
            if (!iridiumGoDownload)
            {
                // The instance is not stored, so this class keeps no handle on the download it is
                // given.
                new WeatherChartDownload(activity, context, weatherChart, fileName);
            }
            else
            {
                // IridiumGo download
                String ipGrib = preferences.getString("iridium_go_sailgrib_grib_server_ip", context.getString(R.string.iridium_go_settings_default_ip_grib_server));
                String downloadUrl = "http://" + ipGrib + "/weatherfax/" + getFileBaseName(weatherChart.getFile_name()) + getFileExtension(weatherChart.getFile_name());
                // The URL, a pending-download flag and both firewall options set to false go in
                // one edit; commit() writes synchronously, so they are stored before finish()
                // closes the activity.
                SharedPreferences.Editor prefsEditor = preferences.edit();
                prefsEditor.putString("go_download_url", downloadUrl);
                prefsEditor.putBoolean("download_weather_chart_iridium_go", true);
                prefsEditor.putBoolean("iridium_go_firewall_allow_dns_forwarding", false);
                prefsEditor.putBoolean("iridium_go_firewall_allow_all", false);
                prefsEditor.commit();
                Log.d(logTag, "Iridium Go - Saved weather chart url to be downloaded: " + downloadUrl);
                logger.debug("Iridium Go - Saved weather chart url to be downloaded: " + downloadUrl);
                // Nothing is downloaded in this branch; the activity is closed right after the
                // preferences are saved.
                this.activity.finish();
            }
        }
    }

    /**
     * The dialog shows the localized intro plus the chart details, but what is sent on confirm is
     * always "send " followed by the chart URL, with the resource prefix plus file name as
     * subject.
     */
    private void showMailDialog(String chartInfo)
    {
        // Final so the click listeners and background tasks below can read it.
        final Resources res = context.getResources();

        final String subject = res.getString(R.string.weatherchart_sendmail_subject) + weatherChart.getFile_name();
        final String EmailBody = res.getString(R.string.weatherchart_sendmail_SailDocs_message) + chartInfo;

        // Confirm before sending
        new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert).setTitle(res.getString(R.string.weatherchart_sendmail_title)).setMessage(EmailBody).setPositiveButton(res.getString(R.string.weatherchart_sendmail_positivebutton), new DialogInterface.OnClickListener()
        {
            // Reads the two gateway preferences at click time, not when the dialog was built.
            public void onClick(DialogInterface dialog, int which)
            {
                // Send mail method check
                final boolean xgate = preferences.getBoolean("xgate", false);
                final boolean axcess_point = preferences.getBoolean("axcess_point", false);

                // With neither gateway enabled, the system chooser lists apps that handle
                // ACTION_SEND, prefilled with the fixed recipient, subject and request text.
                if ((xgate == false) && (axcess_point == false))
                {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("plain/text");
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]
                            { "query@saildocs.com" });
                    i.putExtra(Intent.EXTRA_SUBJECT, subject);
                    i.putExtra(Intent.EXTRA_TEXT, "send " + weatherChart.getUrl());

                    activity.startActivity(Intent.createChooser(i, "email ..."));
                }
                else
                {
                    // XGATE method
                    if (xgate)
                    {
                        // An empty sender address stops the send and shows a toast instead; xgate
                        // wins when both flags are set because the axcess branch is an else-if.
                        final String emailAddress = preferences.getString("xgate_email_address", "");
                        if (!emailAddress.isEmpty())
                        {
                            // Created on the UI thread but used only inside the background task
                            // below, which does the network send.
                            final Mail mail = new Mail("usr", "pwd", "127.0.0.1", "8025");
                            // doInBackground sends off the UI thread and returns a code;
                            // onPostExecute runs on the UI thread and turns that code into a
                            // toast.
                            new AsyncTask<Void, Void, Integer>()
                            {
                                @Override
                                protected Integer doInBackground(Void... params)
                                {
                                    // Result codes: 1 when send() returns true, -1 when it returns
                                    // false, -2 when any exception is thrown while filling or
                                    // sending the mail.
                                    int e = -2;
                                    try
                                    {
                                        String[] toArr =
                                            { "query@saildocs.com" };
                                        mail.setTo(toArr);
                                        mail.setFrom(emailAddress);
                                        mail.setSubject(subject);
                                        mail.setBody("send " + weatherChart.getUrl());

                                        if (mail.send())
                                            e = 1;
                                        else
                                            e = -1;
                                    }
                                    catch (Exception exception)
                                    {
                                        e = -2;
                                    }
                                    return e;
                                }

                                @Override
                                protected void onPostExecute(Integer e)
                                {
                                    // Any value other than 1 or -1, which here can only be -2,
                                    // shows the problem message.
                                    switch (e)
                                    {
                                        case 1:   
                                            Toast.makeText(context, res.getString(R.string.sendmail_xgate_mail_spooled_msg), Toast.LENGTH_LONG).show();                                     
                                            break;
                                        case -1:
                                            Toast.makeText(context, res.getString(R.string.sendmail_xgate_mail_not_spooled_msg), Toast.LENGTH_LONG).show();                                                                                       
                                            break;
                                        default:
                                            Toast.makeText(context, res.getString(R.string.sendmail_xgate_mail_pb_spooling_msg), Toast.LENGTH_LONG).show();                                     
                                            break;
                                    }
                                }
                            }.execute();
                        }
                        else
                        { // xgate empty email address
                            Toast.makeText(context, res.getString(R.string.sendmail_xgate_mail_add_email_address), Toast.LENGTH_LONG).show();
                        }

                    }

                    // AXCESS
                    else if (axcess_point == true)
                    {
                        // Same flow as the xgate branch, differing only in the port, the sender
                        // preference key and the message strings.
                        final String emailAddress = preferences.getString("axcess_point_email_address", "");
                        if (!emailAddress.isEmpty())
                        {
                            final Mail mail = new Mail("usr", "pwd", "127.0.0.1", "9025");
                            new AsyncTask<Void, Void, Integer>()
                            {
                                @Override
                                protected Integer doInBackground(Void... params)
                                {
                                    int e = -2;
                                    try
                                    {
                                        String[] toArr =
                                            { "query@saildocs.com" };
                                        mail.setTo(toArr);
                                        mail.setFrom(emailAddress);
                                        mail.setSubject(subject);
                                        mail.setBody("send " + weatherChart.getUrl());

                                        if (mail.send())
                                            e = 1;
                                        else
                                            e = -1;
                                    }
                                    catch (Exception exception)
                                    {
                                        e = -2;
                                    }
                                    return e;
                                }

                                @Override
                                protected void onPostExecute(Integer e)
                                {
                                    switch (e)
                                    {
                                        case 1:   
                                            Toast.makeText(context, res.getString(R.string.sendmail_axcess_point_mail_spooled_msg), Toast.LENGTH_LONG).show();                                     
                                            break;
                                        case -1:
                                            Toast.makeText(context, res.getString(R.string.sendmail_axcess_point_mail_not_spooled_msg), Toast.LENGTH_LONG).show();                                                                                       
                                            break;
                                        default:
                                            Toast.makeText(context, res.getString(R.string.sendmail_axcess_point_mail_pb_spooling_msg), Toast.LENGTH_LONG).show();                                     
                                            break;
                                    }
                                }
                            }.execute();
                        }
                        else
                        { // axcess point empty email address
                            Toast.makeText(context, res.getString(R.string.sendmail_axcess_point_mail_add_email_address), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }).setNegativeButton(res.getString(R.string.weatherchart_sendmail_negativebutton), new DialogInterface.OnClickListener()
        {
            // Declining sends nothing and only shows a toast.
            public void onClick(DialogInterface dialog, int which)
            {
                Toast.makeText(context, context.getString(R.string.weatherchart_sendmail_no_mail_sent_msg), Toast.LENGTH_LONG).show();
            }
        }).show();
    }

    // build the message to be displayed in popup
    private String buildChartInfo()
    {
        Resources res = context.getResources();
        // Each line is a localized label, the chart value and a newline; the size gets a "kb"
        // suffix, so a size of 120 shows as "120kb".
        String chartInfo = res.getString(R.string.weatherchart_title_zone) + weatherChart.getZone() + "\n";
        chartInfo += res.getString(R.string.weatherchart_title_source) + weatherChart.getSource() + "\n";
        chartInfo += res.getString(R.string.weatherchart_title_type) + weatherChart.getType() + "\n";
        chartInfo += res.getString(R.string.weatherchart_title_dataset) + weatherChart.getDescription() + "\n";
        chartInfo += res.getString(R.string.weatherchart_title_filename) + weatherChart.getFile_name() + "\n";
        chartInfo += res.getString(R.string.weatherchart_title_size) + weatherChart.getSize() + "kb" + "\n";

        return chartInfo;
    }

    private String buildDownloadFileName()
    {
        // Creates only the last folder level with mkdir, so if the app base path itself is
        // missing, creation fails and null is returned.
        File file = new File(SailGribApp.getAppBasePath() + "/" + downloadFolderName);
        boolean ok = true;
        if (!file.exists())
        {
            ok = false;
            if (file.mkdir())
                ok = true;
        }

        if (ok)
        {
            // Formatted in UTC rather than the device zone, so chart.png becomes
            // chart_sg_yyyyMMdd_HHmmss.png with the current UTC fields.
            final SimpleDateFormat dateformatYYYYMMDD_HHMMSS = new SimpleDateFormat("yyyyMMdd_HHmmss");
            dateformatYYYYMMDD_HHMMSS.setTimeZone(TimeZone.getTimeZone("UTC"));

            final Calendar currentDate = Calendar.getInstance();

            return getFileBaseName(weatherChart.getFile_name()) + "_sg_" + dateformatYYYYMMDD_HHMMSS.format(currentDate.getTime()) + getFileExtension(weatherChart.getFile_name());
        }
        return null;
    }

    // get extension from a file
    public static String getFileExtension(String f)
    {
        if (f == null)
            return null;
        String ext = "";
        // Splits at the last dot: "a.tar.gz" gives ".gz", "chart" gives "", and "chart." gives
        // ".".
        int i = f.lastIndexOf(".");
        if (i == -1)
            ext = "";
        else
            ext = f.substring(i, f.length()); // ext includes the "."
        return ext;
    }

    // get base name from file (name without extension)
    public static String getFileBaseName(String f)
    {
        if (f == null)
            return null;
        String baseName = "";
        // Splits at the same dot as getFileExtension, so "a.tar.gz" gives "a.tar" and joining the
        // two results gives back the input.
        int i = f.lastIndexOf(".");
        if (i == -1)
            baseName = f;
        else
            baseName = f.substring(0, i);
        return baseName;
    }

}
