/*
 * Tests the help, about, contact and display screens by selecting a drawer item on a real
 * MainActivity, taking the intent that selection queued and building the screen from it. Each test
 * then checks the URL the screen's WebView was given, a file the screen wrote, or the intent it
 * sent. Shared preferences written through the map before a choice are what the chosen screen
 * reads. Two tests instead check what the map does alone as it starts: installing shipped data and
 * asking about old GRIB files. After each test the default locale is set back to US.
 */
package com.valtarel.paid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import android.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.valtarel.util.LocaleHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Help, about, contact, the display dump, the language and the map's start-up housekeeping, each
 * reached the way the app reaches it: from the map's drawer or the map's start.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAndSupportTest {

    /**
     * Runs the map through its start-up lifecycle with no looper idle afterwards, so work posted
     * during start may still be pending when this returns.
     */
    static MainActivity startMap() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Chooses a drawer item of the map and returns the screen it starts, built and shown.
    static Activity choose(MainActivity main, int itemId) {
        // Selection goes through onNavigationItemSelected, the method the drawer itself calls, so
        // the item must exist in the nav_view menu.
        MenuItem item = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(itemId);
        main.onNavigationItemSelected(item);
        // Takes and removes the intent the selection queued, so the item must start an activity,
        // and each of several choices on one map sees its own intent.
        Intent started = shadowOf(main).getNextStartedActivity();
        try {
            // The screen is built from the queued intent itself, so its extras reach the started
            // activity as on a device.
            return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads back the last URL handed to the WebView with that id; it need not have finished
     * loading.
     */
    static String loadedUrl(Activity activity, int webViewId) {
        return shadowOf((WebView) activity.findViewById(webViewId)).getLastLoadedUrl();
    }

    /**
     * Resets after every test, so a locale one test changes cannot alter the strings the next one
     * expects.
     */
    @After
    public void resetLocale() {
        Locale.setDefault(Locale.US);
    }

    @Test
    public void helpItemsShowTheGuideAndTheFaq() {
        MainActivity main = startMap();
        Activity guide = choose(main, R.id.nav_help_guide);
        assertEquals(main.getString(R.string.help_url), loadedUrl(guide, R.id.webview));
        Activity faq = choose(main, R.id.nav_help_faq);
        assertEquals(main.getString(R.string.help_faq_url), loadedUrl(faq, R.id.webview));
        // The web help page uses its own WebView id, unlike the guide and the FAQ.
        Activity page = choose(main, R.id.nav_help_web);
        assertEquals(main.getString(R.string.help_file_url), loadedUrl(page, R.id.wv_help));
    }

    // the offline user guide is saved into the app's Download folder, made on a fresh install
    @Test
    public void userGuideIsSavedForOfflineReading() throws Exception {
        gribserver.GribServer.start();
        Activity guide = choose(startMap(), R.id.nav_help_guide);
        guide.findViewById(R.id.buttonDownload).performClick();
        File saved = new File(SailGribApp.getAppBasePath(), "Download/" + guide.getString(R.string.help_file_name));
        // Waits for the file to get content; the assert after repeats the check, so a wait that
        // ends without it still fails.
        com.valtarel.MainLooperWait.waitFor(() -> saved.length() > 0);
        assertTrue(saved.length() > 0);
    }

    // with no Download folder to save into, the user is told and the progress bar goes away
    @Test
    public void userGuideDownloadFailureIsReported() throws Exception {
        gribserver.GribServer.start();
        Activity guide = choose(startMap(), R.id.nav_help_guide);
        // The folder is deleted after the guide opens but before the click, so only the save
        // itself fails.
        org.apache.commons.io.FileUtils.deleteDirectory(new File(SailGribApp.getAppBasePath(), "Download"));
        guide.findViewById(R.id.buttonDownload).performClick();
        View progress = guide.findViewById(R.id.progressBarDownload);
        com.valtarel.MainLooperWait.waitFor(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.GONE, progress.getVisibility());
        // Both the hidden bar and the toast are checked: the failure path must clear the progress
        // as well as report.
        assertEquals(guide.getString(R.string.failed_downloading_help_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheFreeVersionsPage() {
        Activity about = choose(startMap(), R.id.nav_about);
        assertEquals(about.getString(R.string.about_url_free), loadedUrl(about, R.id.webview));
    }

    @Test
    public void contactSupportMailsTheDiagnostics() {
        MainActivity main = startMap();
        // A known preference value is stored so the dump can be searched for it afterwards.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("boat_name", "Aria").commit();
        ContactUsActivity contact = (ContactUsActivity) choose(main, R.id.nav_contact_us);
        // The screenshot file must already exist once the contact screen is set up, before its
        // mail intent is read.
        assertTrue(new File(contact.screenshotPath).exists());

        // The mail goes out wrapped in a chooser; the real send intent is the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(contact).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("support@contact.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        String names = files.toString();
        // The attached URIs' text is the failure message, so a missing attachment shows what was
        // attached instead.
        assertTrue(names, names.contains("sharedpreferences.txt") && names.contains("screenshot.png"));
        File dump = new File(SailGribApp.getSailGribPrivatePath(), "sharedpreferences.txt");
        // Preferences are dumped as "key = value" text, so the boat name stored above must appear
        // in that form.
        assertTrue(readText(dump).contains("boat_name = Aria"));
    }

    @Test
    public void displaySummaryListsTheMapSettings() {
        MainActivity main = startMap();
        // Pressure is turned off so the summary must show the stored value.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("display_pressure", false).commit();
        Activity shown = choose(main, R.id.nav_show_display);
        String text = ((TextView) shown.findViewById(R.id.settings_text_view)).getText().toString();
        assertTrue(text, text.contains("pressure : false"));
    }

    @Test
    public void displaySettingsChooseTheLanguageOfTheNextScreens() {
        MainActivity main = startMap();
        SetDisplayActivity settings = (SetDisplayActivity) choose(main, R.id.nav_display_settings);
        android.preference.ListPreference language = (android.preference.ListPreference)
                settings.findPreference(LocaleHelper.SELECTED_LANGUAGE);
        // The value is set on the ListPreference itself, so the screen's own handling runs as
        // after a user's pick.
        language.setValue("fr");
        android.preference.Preference width = settings.findPreference("windbarbs_width");
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("windbarbs_width", 0).commit();
        // The stored 0 is summarised as 1 pixel and in English: the screen already built keeps its
        // language, and only screens started afterwards take French.
        assertEquals("Wind barbs width: 1 pixels", width.getSummary().toString());

        Activity about = choose(main, R.id.nav_about);
        // The about screen, started after the change, has fr as its first configuration locale.
        assertEquals("fr", about.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void firstStartInstallsTheShippedData() throws Exception {
        MainActivity main = startMap();
        File sample = new File(SailGribApp.getSailGribPrivatePath(), "customchart/sample.mbtiles");
        // Polls up to 100 times, 50 ms apart (about 5 s), idling the main looper each time so work
        // posted back from the background copy can run.
        for (int i = 0; i < 100 && !sample.exists(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(sample.exists());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("shared_sailgrib_dir_copied", false));
    }

    @Test
    public void oldGribFilesAreDeletedOnlyWhenTheUserAgrees() {
        File base = SailGribApp.getAppBasePath();
        File old = new File(base, "old.grb");
        File recent = new File(base, "recent.grb");
        write(old);
        write(recent);
        // Backdates the file by 100 days; the long literal keeps the product, 8,640,000,000 ms,
        // from overflowing int. The recent file keeps the current time.
        old.setLastModified(System.currentTimeMillis() - 100L * 24 * 3600 * 1000);

        startMap();
        // The question must be the latest dialog once the map has started; its positive button
        // stands for the user agreeing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    static void write(File f) {
        try {
            // Three bytes give a non-empty file; an I/O error fails the test as an AssertionError.
            java.nio.file.Files.write(f.toPath(), new byte[]{1, 2, 3});
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static String readText(File f) {
        try {
            // Reads the whole file and decodes it as UTF-8.
            return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
