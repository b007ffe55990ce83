/*
 * Lists the files in the app's polar folder, narrows the list as the user types and stores the
 * chosen name as the active polar. onCreate creates the folder if needed, keeps names containing
 * .pol plus subfolders, sorts them case-insensitively and copies them into polarNames and
 * filteredNames. Each text change rebuilds filteredNames by case-insensitive substring match and
 * shows it. A tap saves the name under the preference key polar and shows a dialog whose OK button
 * opens PolarEditActivity; on resume the activity finishes when harbor_search_flag is set.
 */
package com.valtarel.paid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class SearchPolarActivity extends BaseActivity {
    public static final String TAG = SearchPolarActivity.class.getSimpleName();
    public EditText searchField;
    public Context context;
    /**
     * polarNames is the full sorted list and does not change after onCreate; filteredNames is the
     * list a tap indexes into.
     */
    public ArrayList polarNames = new ArrayList();
    public ArrayList filteredNames = new ArrayList();
    public ListView listView;
    public int filterLength = 0;
    public String query = "";

    /**
     * Case-insensitive substring match over the full list that keeps its sorted order; an empty
     * filter returns every name in a new list.
     */
    public final ArrayList filterPolars(String filter) {
        //store our filtered list temporarily
        ArrayList tempArrayList = new ArrayList();
        //loop through existing list
        for (String polar : (ArrayList<String>) polarNames) {
            //check if item contains our filter string and add to temporary list if it does
            if (polar.toLowerCase().contains(filter.toLowerCase())) {
                tempArrayList.add(polar);
            }
        }
        //return our temporary list
        return tempArrayList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.polar_search_title));
        setContentView(R.layout.polar_search);

        context = this;

        // Polar files live in a sailgrib/polar folder under the app base path.
        final String mPolarDir = SailGribApp.getAppBasePath() + "/sailgrib/polar/";
        File polarDir = new File(mPolarDir);
        try {
            // mkdirs does nothing if the folder exists; a SecurityException is only logged, and
            // the existence check below decides what happens.
            polarDir.mkdirs();
        } catch (SecurityException e) {
            Log.e(TAG, "unable to write on the sd card " + e.toString());
        }

        // finish only asks the activity to close; the rest of onCreate still runs.
        if (!polarDir.exists())
            finish();

        // Keeps entries whose name contains .pol anywhere, so a name like x.polar matches too,
        // plus any subfolder. listFiles returns null if the folder cannot be read.
        final File[] files = polarDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File f = new File(dir, name);
                return name.contains(".pol") || f.isDirectory();
            }
        });
        if (files == null)
            Toast.makeText(this, getString(R.string.weatherrouting_messages_no_polar), Toast.LENGTH_LONG).show();

        CharSequence[] items;
        if (files != null && files.length > 0) {
            // Compares lower-cased names so the order ignores case.
            Arrays.sort(files, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareName((File) o1, (File) o2);
                }

                public int compareName(File o1, File o2) {
                    return String.valueOf(o1.getName().toLowerCase()).compareTo(o2.getName().toLowerCase());
                }
            });

            items = new CharSequence[files.length];
            for (int i = 0; i < files.length; i++) {
                items[i] = files[i].getName();
            }
        } else {
            // With no files, a single placeholder row is shown; the click handler ignores taps on
            // it.
            items = new CharSequence[1];
            items[0] = "no polar found";
            Toast.makeText(this, getString(R.string.weatherrouting_messages_no_polar), Toast.LENGTH_LONG).show();
        }

        if (items.length == 0)
            finish();
        // fill the full and the filtered lists
        for (int i = 0; i < items.length; i++) {
            // Both lists start identical, so positions in the first adapter, which shows
            // polarNames, match filteredNames until the first text change.
            polarNames.add(items[i].toString());
            filteredNames.add(items[i].toString());

        }
        listView = (ListView) findViewById(R.id.ListView01);
        searchField = (EditText) findViewById(R.id.EditText01);
        listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, polarNames));

        searchField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filterLength = searchField.getText().length();
                // Clears the previous filtered list before filterPolars replaces it with a new
                // one.
                filteredNames.clear();
                query = searchField.getText().toString();
                filteredNames = filterPolars(query);
                listView.setAdapter(new ArrayAdapter(SearchPolarActivity.this, android.R.layout.simple_list_item_1, filteredNames));

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // the placeholder row shown when no polar exists is not a polar file
                if (files == null || files.length == 0)
                    return;

                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
                // save parameters in preferences
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // position indexes filteredNames, which matches the rows shown after any filter.
                final String polar = (String) filteredNames.get(position);
                editor.putString("polar", polar);
                editor.commit();

                // The message resource contains the placeholder $1, replaced here by the polar
                // name.
                String message = getString(R.string.polar_search_polar_set_msg).replace("$1", polar);

                // OK opens the polar editor; dismissing the dialog another way leaves the saved
                // choice in place.
                new AlertDialog.Builder(SearchPolarActivity.this.context).setTitle(getString(R.string.polar_edit_text_textview_polar)).setMessage(message)
                        .setNeutralButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent j = new Intent(SearchPolarActivity.this, PolarEditActivity.class);
                                startActivity(j);
                            }
                        })
                        .show();


            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // when a location has been selected
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SailGribApp.getAppContext());
        // Reads the same harbor_search_flag key as the harbor search screen, so this screen closes
        // on resume whenever that flag is set.
        if (sharedPrefs.getBoolean("harbor_search_flag", false)) {
            finish();
        }

    }

}
