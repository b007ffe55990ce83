/*
 * Renders the logbook as list rows. Each row shows an icon chosen by the event's class, a short
 * timestamp, and either the event text or a Base64-decoded photo. A row also shows a delete button
 * or a cloud icon, depending on whether the event's local .gz file still exists. Deleting asks for
 * confirmation. It then removes the file, the database entry by uuid and the list item, and
 * refreshes the list through updateLogbookList. The adapter and its events field share one list,
 * so changes to events are what the list displays.
 */
package com.valtarel.navygatio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtarel.R;
import com.valtarel.navygatio.model.LogBookEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * The raw ArrayAdapter type is used, so list items come back as Object and each access casts to
 * LogBookEvent.
 */
public class LogBookArrayAdapter extends ArrayAdapter {

    public final static String TAG = LogBookArrayAdapter.class.getSimpleName();

    public Context context;
    public Activity activity;
    /**
     * The constructor replaces this empty list with the caller's list, the same instance handed to
     * super. Removing from events therefore changes what the adapter counts and shows.
     */
    public ArrayList events = new ArrayList();
    /**
     * Prints day/month and hour:minute in the default time zone, with no year and no seconds.
     */
    public DateTimeFormatter timestampFormat = DateTimeFormat.forPattern("dd/MM HH:mm");

    public LogBookArrayAdapter(Context context, Activity activity, int textViewResourceId,ArrayList<LogBookEvent> events) {
        super(context, textViewResourceId, events);
        this.events = events;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // Delegates to ArrayAdapter, which counts the shared events list.
        return super.getCount();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is never reused.
        LayoutInflater mInflater = ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE));

        // Inflating with a null parent means layout parameters set on the root of logbook_item are
        // not applied.
        View logbookItemView = mInflater.inflate(R.layout.logbook_item, null);

        //Couleur de fond
        if (position%2 == 1)
            logbookItemView.setBackgroundColor(Color.parseColor("#d3d3d3"));
        else
            logbookItemView.setBackgroundColor(Color.WHITE);

        // The icon is chosen by a case-insensitive match on the event's class. An unmatched class
        // keeps the layout's own image, and a null class throws NullPointerException.
        ImageView logbookClassIv = (ImageView) logbookItemView.findViewById(R.id.logbook_class_iv);
        if (((LogBookEvent) events.get(position)).getLogbook_class().equalsIgnoreCase("boat.status")) {
            logbookClassIv.setImageResource(R.drawable.logbook_directions_boat);
        } else if (((LogBookEvent) events.get(position)).getLogbook_class().equalsIgnoreCase("boat.comment")) {
            logbookClassIv.setImageResource(R.drawable.logbook_comment);
        } else if (((LogBookEvent) events.get(position)).getLogbook_class().equalsIgnoreCase("boat.observation")) {
            logbookClassIv.setImageResource(R.drawable.logbook_rain);
        } else if (((LogBookEvent) events.get(position)).getLogbook_class().equalsIgnoreCase("boat.sail")) {
            logbookClassIv.setImageResource(R.drawable.logbook_sails);
        } else if (((LogBookEvent) events.get(position)).getLogbook_class().equalsIgnoreCase("boat.tech.event")) {
            logbookClassIv.setImageResource(R.drawable.logbook_technical);
        } else if (((LogBookEvent) events.get(position)).getLogbook_class().equalsIgnoreCase("boat.tech.failure")) {
            logbookClassIv.setImageResource(R.drawable.logbook_warning);
        } else if (((LogBookEvent) events.get(position)).getLogbook_class().equalsIgnoreCase("boat.racing.event")) {
            logbookClassIv.setImageResource(R.drawable.logbook_flag);
        } else if (((LogBookEvent) events.get(position)).getLogbook_class().equalsIgnoreCase("boat.photo")) {
            logbookClassIv.setImageResource(R.drawable.logbook_photo_camera);
        }
        TextView logbookTimestampTv = (TextView) logbookItemView.findViewById(R.id.logbook_timestamp_tv);

        // The stored timestamp is divided by 1000 before becoming the milliseconds DateTime
        // expects, so it must be in microseconds. For example, 5,000,000 becomes 5,000 ms.
        logbookTimestampTv.setText(timestampFormat.print(new DateTime(((LogBookEvent) events.get(position)).getTimestamp() / 1000L)));
        TextView logbookEventTv = (TextView) logbookItemView.findViewById(R.id.logbook_event_tv);
        ImageView logbookEventIv = (ImageView) logbookItemView.findViewById(R.id.logbook_event_iv);
        // Non-photo events show their value as text and hide the image view entirely.
        if (!((LogBookEvent)events.get(position)).getLogbook_class().equalsIgnoreCase("boat.photo")) {
            logbookEventTv.setText(((LogBookEvent)events.get(position)).getValue());
            logbookEventIv.setVisibility(View.GONE);
        }
        else
        {
            // Photo events hold the picture as a Base64 string
            logbookEventTv.setVisibility(View.GONE);
            logbookEventIv.setVisibility(View.VISIBLE);
            // Base64.decode throws IllegalArgumentException on malformed input. decodeByteArray
            // returns null for bytes that are not an image, and the null check then leaves the
            // view's default image in place.
            byte[] decodedString = Base64.decode(((LogBookEvent)events.get(position)).getValue(), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            if (decodedByte != null)
                logbookEventIv.setImageBitmap(decodedByte);
        }

        final ImageView deleteIv = (ImageView) logbookItemView.findViewById(R.id.logbook_delete_btn);
        final ImageView transmittedIv = (ImageView) logbookItemView.findViewById(R.id.logbook_cloud_iv);
        // The local .gz file only exists while the event has not been transmitted yet
        final File file = new File(((LogBookEvent)events.get(position)).getFilename()+".gz");
        // If the file is still on disk, the row offers deletion; otherwise it shows the cloud
        // icon.
        if (file.exists())
        {
            deleteIv.setVisibility(View.VISIBLE);
            transmittedIv.setVisibility(View.GONE);
        }
        else {
            deleteIv.setVisibility(View.GONE);
            transmittedIv.setVisibility(View.VISIBLE);
        }
        // The confirmation text replaces $1 with the event's value, or with an empty string for
        // photos, so no Base64 data appears in the dialog.
        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built on the activity rather than the stored context, since
                // showing a dialog needs an activity window.
                new AlertDialog.Builder(activity)
                        .setTitle(context.getString(R.string.logbook_delete_event_title))
                        .setMessage(context.getString(R.string.logbook_delete_event_message).replace("$1", ((!((LogBookEvent) events.get(position)).getLogbook_class().equalsIgnoreCase("boat.photo")) ? ((LogBookEvent) events.get(position)).getValue() : "")))
                        .setPositiveButton(context.getString(R.string.text_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The file is re-checked at click time, because it may have been
                                // removed after the row was drawn.
                                if (file.exists()) {
                                    Log.d(TAG, "Navygatio - filename: "+file.getName());
                                    Log.d(TAG, "Navygatio - file exists: "+file.exists());
                                    file.delete();
                                }
                                DB_navygatio db_navygatio = new DB_navygatio();
                                // The uuid is read before events.remove, because removing shifts
                                // later items down and position would then point at a different
                                // event.
                                db_navygatio.deleteLogbookEvent(((LogBookEvent) events.get(position)).getUuid());
                                Log.d(TAG, "Navygatio - Event removed from db");
                                // Because events is the adapter's own list, this removal also
                                // drops the row from the adapter before the refresh.
                                events.remove(position);
                                updateLogbookList();
                            }
                        })
                        .setNegativeButton(context.getString(R.string.text_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                               // Declining just closes the dialog and leaves the file, database
                               // and list unchanged.
                               return;
                            }
                        }).show();
            }
        });
        // Shown only when the .gz file is gone. It merely reports that the event was already sent.
        transmittedIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getContext(), getContext().getString(R.string.logbook_already_transmitted), Toast.LENGTH_LONG).show();
            }
        });

        return logbookItemView;
    }

    /**
     * Copies the list, clears it and re-adds the same items in the same order, so its contents end
     * unchanged. notifyDataSetChanged then makes the list view rebuild its rows through getView,
     * which renders the removal made before this call.
     */
    public void updateLogbookList() {
        Log.d(TAG, "Navygatio - LogBookFragment - updateLogbookList");
        List<LogBookEvent> tmp = new ArrayList<>();
        tmp.addAll(events);
        events.clear();
        events.addAll(tmp);
        notifyDataSetChanged();
    }
}
