/*
 * Offers a choice between picking a logbook photo from the gallery and taking one with the camera.
 * Neither choice handles an image here: each button sets its own boolean flag in the default
 * shared preferences, commits it, and returns to the logbook view. The latitude and longitude
 * received as arguments are only carried back to the new LogBookFragment.
 */
package com.valtarel.navygatio;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.valtarel.R;
import com.valtarel.paid.SailGribApp;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class LogBookPhotoFragment extends Fragment implements ButtonRecyclerViewAdapter.ItemClickListener {
   private SharedPreferences prefs;
   private SharedPreferences.Editor prefsEditor;
   private Context appContext;

   /**
    * Kept only so that showLogBook can pass them back to LogBookFragment.
    */
   private double latitude;
   private double longitude;
   private DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern("yyyyMMdd_HHmmss");

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // get current app context
      appContext = SailGribApp.getAppContext();
      // The application-wide context reaches the same default preferences file that an activity
      // context would.
      prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
      prefsEditor = prefs.edit();

      latitude = getArguments().getDouble("currentLatitude");
      longitude = getArguments().getDouble("currentLongitude");

      View v = inflater.inflate(R.layout.logbook_photo_fragment, null);

      final Button btnPickPhoto = (Button) v.findViewById(R.id.logbook_pick_photo);
      btnPickPhoto.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The flag is set to true and nothing in this class clears it. commit writes
            // synchronously, so the flag is stored before the fragment swap is queued.
            prefsEditor.putBoolean("navygation_pick_photo_from_gallery", true);
            prefsEditor.commit();
            showLogBook();

         }
      });

      final Button btnTakePhoto = (Button) v.findViewById(R.id.logbook_take_photo);
      btnTakePhoto.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // A separate key from the gallery flag, so both flags can be true at the same time.
            prefsEditor.putBoolean("navygation_take_photo_with_camera", true);
            prefsEditor.commit();
            showLogBook();
         }
      });

      ImageView closeBtnImage = (ImageView) v.findViewById(R.id.logbook_fragment_close);
      closeBtnImage.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            showLogBook();
         }
      });

      return v;

   }

   @Override
   public void onItemClick(View view, int position) {

   }

   /**
    * Same swap as the observation form: it removes the child container's fragment, then adds a
    * LogBookFragment tagged "HELLO" with the stored coordinates, using two asynchronous commits.
    */
   public void showLogBook() {
      FragmentManager fm = getFragmentManager();
      FragmentTransaction removeTransaction = fm.beginTransaction();
      Fragment current_child_fragment = fm.findFragmentById(R.id.logbook_child_fragment_container);
      removeTransaction.remove(current_child_fragment).commit();

      FragmentTransaction transaction = fm.beginTransaction();
      Fragment mFragment = new LogBookFragment();
      Bundle args = new Bundle();
      args.putDouble("currentLatitude", latitude);
      args.putDouble("currentLongitude", longitude);
      mFragment.setArguments(args);
      transaction.add(R.id.logbook_fragment_container, mFragment, "HELLO");

      transaction.commit();
   }

}
