package com.valtarel.paid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start, as a person would see it: `mvn -q test -Dtest=AppStart` (README). It launches
 * the launcher activity, grants what it asks for, taps OK, answers the first-run question and
 * reaches the map. Each screen shown is written to target/screenshots/.
 * With -Dtap=a,b,... it then goes on, one step each: a view id name of the screen or dialog shown (tapped),
 * or the title of an item of its options menu or of the map's navigation drawer (chosen), or id=text (typed
 * into that view; a spinner's item or a number picker's value chosen; on a web view: a link to that file
 * tapped), wait=MS (time for the app's threads and clock, then a picture), gps=LAT,LON,KNOTS,COURSE (a fix of
 * the device's GPS, to the app's screens and services; -Dgps gives the first), a dialog button's text, the title of a
 * setting of the settings screen shown (tapped) or TITLE=VALUE (set: a list's entry, a text, true/false,
 * a date yyyy.MM.dd, a time HH:mm, a number), row=TEXT|N or hold=TEXT|N (a tap or long press on the row of
 * the list shown that shows TEXT, or row N from 0), map@LAT/LON, hold@LAT/LON (a tap, a long press on the
 * map there), drag@LAT/LON/LAT/LON (a finger dragged over the map), or back; a screen that a step
 * opens is shown in its turn (a service that a step starts is run), one that closes uncovers
 * the screen beneath it, which gets the result it asked for. -Dprefs=key=value;key:float=1.5;key:bool=true
 * (also :int) sets preferences before the start: the input a run needs. -Dpush=LOCAL=DEVICE_PATH;...
 * copies files of this machine onto the device (under the app's base folder, or Download/...); a step
 * photo=FILE answers the camera or gallery the app opened with that image. The files the steps wrote are listed.
 * A step type=TEXT types into the text field of the dialog shown that has no id (a race name).
 * -Ddeny=PERMISSION,... (ACCESS_FINE_LOCATION, ...) denies those whenever asked (the steps go on from the splash).
 * -Danemomind=EMAIL:PASSWORD[:BOAT...] and -Dftp=USER:PASSWORD start the Anemomind service's stand-in and an FTP
 * server for that account (the FTP settings point at it); the files each received are listed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static final List<String> ran = new ArrayList<>();

    static void screenshot(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getOwnerActivity() == activity || d.isShowing() && d.getContext() != null) {
                View dv = d.getWindow().getDecorView();
                int[] at = new int[2];
                dv.getLocationOnScreen(at);
                Canvas c = new Canvas(bmp);
                c.translate((bmp.getWidth() - dv.getWidth()) / 2f, (bmp.getHeight() - dv.getHeight()) / 2f);
                dv.draw(c);
            }
        }
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("screenshot: " + out.getPath());
    }

    // the screens shown, the last on top: a screen that closes uncovers the one beneath
    static final java.util.ArrayDeque<org.robolectric.android.controller.ActivityController<? extends Activity>> shown = new java.util.ArrayDeque<>();

    static <T extends Activity> T show(Class<T> c, Intent intent, String shot) throws Exception {
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(c, intent);
        knowsPosition(controller.get());
        controller.setup();
        shown.push(controller);
        T a = controller.get();
        ran.add(c.getSimpleName());
        screenshot(a, shot);
        return a;
    }

    static final java.util.Map<Activity, Intent> requests = new java.util.HashMap<>(); // a screen started for a result: its request
    static Intent asked; // the last screen of another app started (camera, gallery)

    /**
     * After a step: each screen that closed uncovers the one beneath, which gets the result it asked
     * for (onActivityResult) and resumes; a screen of the app started is shown; then a picture.
     */
    static Activity settle(Activity current, String shot) throws Exception {
        while (true) {
            answerPermissions(current);
            ShadowLooper.idleMainLooper();
            while (current.isFinishing() && shown.size() > 1) {
                Activity closed = shown.pop().pause().stop().destroy().get();
                current = shown.peek().pause().get();
                if (requests.containsKey(closed)) shadowOf(current).receiveResult(requests.remove(closed), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
                shown.peek().resume();
                ShadowLooper.idleMainLooper();
                runStartedServices(current);
                ShadowLooper.idleMainLooper();
                if (current instanceof MainActivity && ((MainActivity) current).routingTask != null) {
                    RoutingTask routing = ((MainActivity) current).routingTask;
                    routing.get();
                    ShadowLooper.idleMainLooper();
                    if (routing.exportTask != null) routing.exportTask.get();
                    ShadowLooper.idleMainLooper();
                    System.out.println("weather routing: " + (routing.reached ? "destination reached, exported to " + routing.exportTask.kmlFileName : routing.message));
                }
            }
            ShadowActivity.IntentForResult started = shadowOf(current).getNextStartedActivityForResult();
            while (shadowOf(current).getNextStartedActivityForResult() != null || shadowOf(current).getNextStartedActivity() != null) ;
            if (started == null || started.intent.getComponent() == null) {
                if (started != null && started.intent.getPackage() == null) { // another app's screen (camera, gallery, a viewer)
                    asked = started.intent;
                    Intent shows = Intent.ACTION_CHOOSER.equals(asked.getAction()) ? asked.getParcelableExtra(Intent.EXTRA_INTENT) : asked;
                    System.out.println("another app's screen: " + shows.getAction() + " " + shows.getData() + " " + shows.getType());
                }
                screenshot(current, shot);
                return current;
            }
            if (current.isFinishing()) shown.pop().pause().stop().destroy();
            current = show(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent, shot);
            if (started.requestCode >= 0) requests.put(current, started.intent);
            if (!current.isFinishing()) return current;
        }
    }

    static View findPrompt(View root) { // a prompt of the map's tour shown
        List<View> prompts = views(root, v -> v.getClass().getName().endsWith("MaterialTapTargetPrompt$PromptView") && v.isAttachedToWindow());
        return prompts.isEmpty() ? null : prompts.get(0);
    }

    static ShadowActivity.PermissionsRequest answered;

    // The permissions the screen asked for are granted, except those named by -Ddeny; true if one was denied
    static boolean answerPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        if (asked == null || asked == answered) return false;
        answered = asked;
        int[] results = new int[asked.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Arrays.asList(System.getProperty("deny", "").split(",")).contains(asked.requestedPermissions[i].replace("android.permission.", ""))
                    ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            if (results[i] == PackageManager.PERMISSION_GRANTED) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions[i]);
        }
        System.out.println("permissions asked: " + Arrays.toString(asked.requestedPermissions) + (System.getProperty("deny") != null ? ", denied: " + System.getProperty("deny") : ""));
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        return Arrays.stream(results).anyMatch(r -> r != PackageManager.PERMISSION_GRANTED);
    }

    static final java.util.Map<Class<?>, android.app.Service> services = new java.util.LinkedHashMap<>(); // the services running

    // a fix of the device's GPS (and network) at LAT,LON,KNOTS,COURSE for every location manager of the app: its own, its screens', its services'
    static void gps(String position) {
        String[] g = position.split(",");
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(g[0]));
        fix.setLongitude(Double.parseDouble(g[1]));
        fix.setSpeed((float) (Double.parseDouble(g[2]) / 1.94384449));
        fix.setBearing(Float.parseFloat(g[3]));
        fix.setAccuracy(5f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        android.location.Location coarse = new android.location.Location(fix); // the same position from the provider a coarse request picks
        coarse.setProvider(android.location.LocationManager.NETWORK_PROVIDER);
        lastPosition = Arrays.asList(fix, coarse);
        List<android.content.Context> contexts = new ArrayList<>(services.values());
        contexts.add(SailGribApp.getAppContext());
        for (org.robolectric.android.controller.ActivityController<? extends Activity> screen : shown) contexts.add(screen.get());
        java.util.Set<Object> managers = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        for (android.content.Context context : contexts) {
            android.location.LocationManager manager = (android.location.LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE);
            if (managers.add(manager)) {
                shadowOf(manager).simulateLocation(fix);
                shadowOf(manager).simulateLocation(coarse);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static List<android.location.Location> lastPosition = new ArrayList<>(); // the device's last position (GPS, network)

    // a screen opened knows the device's last position, as its location manager would on a device
    static void knowsPosition(android.content.Context context) {
        for (android.location.Location fix : lastPosition) {
            shadowOf((android.location.LocationManager) context.getSystemService(android.content.Context.LOCATION_SERVICE)).setLastKnownLocation(fix.getProvider(), fix);
        }
    }

    /**
     * Runs the services the app started, as the system would (create, start command), and connects
     * the data service's clients that asked to bind before it was up.
     */
    static void runStartedServices(Activity activity) throws Exception {
        Intent intent;
        while ((intent = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null) runService(intent);
        }
    }

    // A service started as the system starts it: created once, each start command to the one running
    static void runService(Intent intent) throws Exception {
        android.app.Application app = (android.app.Application) SailGribApp.getAppContext();
        Class<? extends android.app.Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
        android.app.Service service = services.get(c);
        if (service == null) services.put(c, service = Robolectric.buildService(c, intent).create().get());
        service.onStartCommand(intent, 0, services.size());
        android.os.IBinder binder = service.onBind(intent);
        if (binder == null) return;
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        for (android.content.ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            // every ServiceManager of the app is the data service's
            if (connection.getClass().getName().startsWith("com.valtarel.util.ServiceManager")
                    && service instanceof com.valtarel.nmea.ExternalDataService) {
                connection.onServiceConnected(intent.getComponent(), binder);
            }
        }
    }

    // the views under root that match, in drawing order
    static List<View> views(View root, java.util.function.Predicate<View> match) {
        List<View> found = new ArrayList<>();
        if (match.test(root)) found.add(root);
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((android.view.ViewGroup) root).getChildAt(i), match));
        }
        return found;
    }

    // the window of the dialog shown last, or null
    static View dialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        return null;
    }

    // A tap (or a long press) on the row of a list shown, the dialog's first: the row showing that text, or row N
    static void tapRow(Activity activity, String which, boolean hold) {
        List<View> lists = dialog() != null ? views(dialog(), v -> v instanceof android.widget.AbsListView || v instanceof androidx.recyclerview.widget.RecyclerView) : new ArrayList<>();
        lists.addAll(views(activity.getWindow().getDecorView(), v -> v.isShown() && (v instanceof android.widget.AbsListView || v instanceof androidx.recyclerview.widget.RecyclerView)));
        for (View list : lists) {
            if (list instanceof androidx.recyclerview.widget.RecyclerView) {
                androidx.recyclerview.widget.RecyclerView rows = (androidx.recyclerview.widget.RecyclerView) list;
                for (int i = 0; i < rows.getChildCount(); i++) {
                    View row = rows.getChildAt(i), at = which.equals("" + rows.getChildAdapterPosition(row)) ? row : shows(row, which);
                    while (at != null && at != row && !(hold ? at.isLongClickable() : at.isClickable())) at = (View) at.getParent();
                    if (at == null) continue;
                    if (hold) at.performLongClick();
                    else at.performClick();
                    return;
                }
            } else {
                android.widget.AbsListView rows = (android.widget.AbsListView) list;
                for (int i = 0; i < rows.getCount(); i++) {
                    View row = rows.getAdapter().getView(i, null, rows);
                    if (!which.equals("" + i) && shows(row, which) == null) continue;
                    if (!hold) rows.performItemClick(row, i, rows.getItemIdAtPosition(i));
                    else if (rows.getOnItemLongClickListener() != null) rows.getOnItemLongClickListener().onItemLongClick(rows, row, i, rows.getItemIdAtPosition(i));
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no list row " + which);
    }

    static View shows(View row, String text) {
        List<View> found = views(row, v -> v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().contains(text));
        return found.isEmpty() || text.matches("\\d+") ? null : found.get(0);
    }

    // the item of that title of a menu (the screen's options menu when activity is given), its submenus too
    static android.view.MenuItem menuItem(android.view.Menu menu, Activity activity, String title) {
        if (activity != null && !(activity.onCreateOptionsMenu(menu) && activity.onPrepareOptionsMenu(menu))) return null;
        for (int i = 0; i < menu.size(); i++) {
            android.view.MenuItem item = menu.getItem(i), sub = item.hasSubMenu() ? menuItem(item.getSubMenu(), null, title) : null;
            if (title.contentEquals(item.getTitle())) return item;
            if (sub != null) return sub;
        }
        return null;
    }

    // the preference titled (or keyed) so on the settings screen shown (searched through its groups)
    static android.preference.Preference preference(Activity activity, String title) {
        if (!(activity instanceof android.preference.PreferenceActivity)) return null;
        java.util.ArrayDeque<android.preference.PreferenceGroup> groups = new java.util.ArrayDeque<>();
        if (((android.preference.PreferenceActivity) activity).getPreferenceScreen() != null) {
            groups.add(((android.preference.PreferenceActivity) activity).getPreferenceScreen());
        }
        while (!groups.isEmpty()) {
            android.preference.PreferenceGroup group = groups.poll();
            for (int i = 0; i < group.getPreferenceCount(); i++) {
                android.preference.Preference p = group.getPreference(i);
                if (p.getTitle() != null && title.contentEquals(p.getTitle()) || title.equals(p.getKey())) return p;
                if (p instanceof android.preference.PreferenceGroup) groups.add((android.preference.PreferenceGroup) p);
            }
        }
        return null;
    }

    static boolean change(android.preference.Preference p, Object value) { // as the setting's dialog asks its listener
        return p.getOnPreferenceChangeListener() == null || p.getOnPreferenceChangeListener().onPreferenceChange(p, value);
    }

    /**
     * A setting tapped as a finger does (a checkbox ticks, a list or text opens its dialog), or with a value
     * set as its dialog's OK sets it: a list's entry (or value), a text, true/false, a date yyyy.MM.dd, a time, a number.
     */
    static void setPreference(android.preference.PreferenceActivity screen, android.preference.Preference p, String text) {
        if (!p.isEnabled()) { // a setting shown dimmed takes no finger
            System.out.println("not enabled: " + p.getTitle());
        } else if (text == null) {
            p.performClick(screen.getPreferenceScreen());
        } else if (p instanceof android.preference.ListPreference) {
            android.preference.ListPreference list = (android.preference.ListPreference) p;
            int i = Arrays.asList(list.getEntries()).indexOf(text);
            String value = i >= 0 ? list.getEntryValues()[i].toString() : text;
            if (change(p, value)) list.setValue(value);
        } else if (p instanceof android.preference.TwoStatePreference) {
            if (change(p, Boolean.parseBoolean(text))) ((android.preference.TwoStatePreference) p).setChecked(Boolean.parseBoolean(text));
        } else if (p instanceof com.valtarel.util.SeekBarPreference) {
            if (change(p, Integer.parseInt(text))) ((com.valtarel.util.SeekBarPreference) p).setProgress(Integer.parseInt(text));
        } else if (change(p, text)) {
            if (p instanceof android.preference.EditTextPreference) ((android.preference.EditTextPreference) p).setText(text);
            else if (p instanceof com.valtarel.util.DatePreference) ((com.valtarel.util.DatePreference) p).setDate(text);
            else if (p instanceof com.valtarel.util.TimePreference) ((com.valtarel.util.TimePreference) p).setTime(text);
        }
        android.widget.ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) { // the list scrolled to show it
            if (rows.getItem(i) == p) screen.getListView().setSelection(i);
        }
    }

    @Test
    public void start() throws Exception {
        for (String folder : new String[]{"target/screenshots", "target/written"}) { // the pictures and files of this run only
            if (new File(folder).exists()) org.apache.commons.io.FileUtils.deleteDirectory(new File(folder));
        }
        System.out.println("GRIB and file server stand-in on port " + gribserver.GribServer.start());
        try { // the satellite mail apps (XGate, AxcessPoint) listening on the device's SMTP ports
            mailrelay.MailRelay.start();
        } catch (RuntimeException e) {
            System.out.println("mail apps' stand-in not started: " + e.getMessage());
        }
        // -Dcaas=user:password starts the chart map service's stand-in for that user
        if (System.getProperty("caas") != null) {
            String[] login = System.getProperty("caas").split(":", 2);
            new com.geogarage.caas.CaasServer(login[0], login[1], 1, new File("target/caas")).start();
        }
        // -Danemomind=EMAIL:PASSWORD[:BOAT...] starts the Anemomind service's stand-in with that account and boats
        if (System.getProperty("anemomind") != null) {
            String[] account = System.getProperty("anemomind").split(":");
            anemomindserver.AnemomindServer.start();
            anemomindserver.AnemomindServer.accounts.put(account[0], account.length > 1 ? account[1] : "");
            anemomindserver.AnemomindServer.boats.addAll(Arrays.asList(account).subList(Math.min(2, account.length), account.length));
        }
        android.content.SharedPreferences.Editor editor = android.preference.PreferenceManager
                .getDefaultSharedPreferences(SailGribApp.getAppContext()).edit();
        // -Dftp=USER:PASSWORD starts an FTP server (Apache FtpServer) on this machine for that user; the
        // FTP settings point at it, the files it receives are listed at the end
        File ftpHome = java.nio.file.Files.createTempDirectory("ftp").toFile();
        if (System.getProperty("ftp") != null) {
            String[] login = System.getProperty("ftp").split(":", 2);
            int port = nmeasource.NmeaSource.freePort();
            org.apache.ftpserver.FtpServerFactory factory = new org.apache.ftpserver.FtpServerFactory();
            org.apache.ftpserver.listener.ListenerFactory listener = new org.apache.ftpserver.listener.ListenerFactory();
            listener.setServerAddress("127.0.0.1");
            listener.setPort(port);
            factory.addListener("default", listener.createListener());
            org.apache.ftpserver.usermanager.impl.BaseUser user = new org.apache.ftpserver.usermanager.impl.BaseUser();
            user.setName(login[0]);
            user.setPassword(login.length > 1 ? login[1] : "");
            user.setHomeDirectory(ftpHome.getAbsolutePath());
            user.setAuthorities(java.util.Collections.singletonList(new org.apache.ftpserver.usermanager.impl.WritePermission()));
            factory.getUserManager().save(user);
            factory.createServer().start();
            editor.putString("ftp_server_address", "127.0.0.1").putString("ftp_server_port", "" + port);
        }
        // -Diridiumgo[=PORT]: the Iridium GO terminal's stand-in (stubs/iridiumgo), the GRIB and file
        // servers behind its satellite link; the app reaches both through it
        if (System.getProperty("iridiumgo") != null) {
            String port = System.getProperty("iridiumgo").replaceAll("[^0-9]", "");
            String device = "127.0.0.1:" + new iridiumgo.IridiumGoDevice().start(port.isEmpty() ? 0 : Integer.parseInt(port));
            System.out.println("Iridium GO stand-in on " + device);
            editor.putString("iridium_go_hostname", device).putString("iridium_go_sailgrib_grib_server_ip", device);
        }
        for (String pref : System.getProperty("prefs", "").split(";")) {
            if (pref.isEmpty()) continue;
            String key = pref.substring(0, pref.indexOf('=')), value = pref.substring(pref.indexOf('=') + 1);
            if (key.endsWith(":float")) editor.putFloat(key.substring(0, key.length() - 6), Float.parseFloat(value));
            else if (key.endsWith(":int")) editor.putInt(key.substring(0, key.length() - 4), Integer.parseInt(value));
            else if (key.endsWith(":bool")) editor.putBoolean(key.substring(0, key.length() - 5), Boolean.parseBoolean(value));
            else editor.putString(key, value);
        }
        editor.commit();
        // one shared storage, as on a device: its Download folder (where the app keeps GRIB files) is the app's download path
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(SailGribApp.getDownloadPath().getParentFile().toPath());
        for (java.lang.reflect.Field tone : com.valtarel.R.raw.class.getFields()) { // the device plays the app's sounds (alarm tones)
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(SailGribApp.getAppContext(),
                    android.net.Uri.parse("android.resource://" + SailGribApp.getAppContext().getPackageName() + "/" + tone.getInt(null))), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        }
        // -Dpush=LOCAL=DEVICE_PATH;...: files of this machine copied onto the device, under the app's
        // base folder, or under the Download folder for a DEVICE_PATH Download/...
        for (String push : System.getProperty("push", "").split(";")) {
            if (push.isEmpty()) continue;
            String to = push.substring(push.indexOf('=') + 1);
            File target = to.startsWith("Download/") ? new File(SailGribApp.getDownloadPath(), to.substring(9)) : new File(SailGribApp.getAppBasePath(), to);
            target.getParentFile().mkdirs();
            java.nio.file.Files.copy(new File(push.substring(0, push.indexOf('='))).toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            System.out.println("pushed to " + target);
        }
        // -Dble=KNOTS,ANGLE: the ultrasonic anemometer (Bluetooth LE, found before by its settings screen) sends that
        // apparent wind to the data service: on the source "Ultrasonic", or beside another with ultrasonic_activate
        android.app.Application app = (android.app.Application) SailGribApp.getAppContext();
        if (System.getProperty("ble") != null) {
            String[] wind = System.getProperty("ble").split(",");
            com.valtarel.nmea.UltrasonicAnemometer.present(app, "00:11:22:33:44:55", Double.parseDouble(wind[0]), Integer.parseInt(wind[1]));
            editor.putString("mDeviceAddress", "00:11:22:33:44:55");
            if (!android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ultrasonic_activate", false)) {
                editor.putBoolean("nmea_enabled", true).putString("nmea_source", "Ultrasonic").putString("protocol", "Bluetooth LE");
            }
        }
        // -Dnmea=FILE: the boat's instruments (stand-in stubs/nmeasource) send FILE's sentences over UDP to the data service
        int port = nmeasource.NmeaSource.freePort();
        if (System.getProperty("nmea") != null) {
            editor.putBoolean("nmea_enabled", true).putString("protocol", "UDP").putString("server_ip_address", "127.0.0.1").putString("port", "" + port);
        }
        // the data service started as ServiceManager starts it, once the settings above are made
        if (System.getProperty("nmea") != null || System.getProperty("ble") != null) {
            editor.putBoolean("nmea_service_started", true).commit();
            runService(new Intent(app, com.valtarel.nmea.ExternalDataService.class));
        }
        if (System.getProperty("nmea") != null) {
            new nmeasource.NmeaSource(new File(System.getProperty("nmea")).toPath(), port).start();
            Thread.sleep(2500);
        }
        SplashActivity splash = show(SplashActivity.class, null, "1-splash");
        Activity current = splash;
        if (answerPermissions(splash)) { // -Ddeny: the steps go on from the splash screen's answer
            screenshot(splash, "2-splash-permission-denied");
        } else {
            splash.findViewById(R.id.fab_ok).performClick();
            Dialog question = ShadowDialog.getLatestDialog();
            if (question instanceof AlertDialog && question.isShowing()) {
                screenshot(splash, "2-splash-first-run-question");
                ((AlertDialog) question).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                ShadowLooper.idleMainLooper();
            }
            // -Dobsserver starts the stand-in of the observation and file servers (stubs/obs/ObsServer)
            if (System.getProperty("obsserver") != null) obs.ObsServer.start();
            Intent next;
            while ((next = shadowOf(splash).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(MainActivity.class.getName())) break;
            }
            while (shadowOf(splash).getNextStartedActivityForResult() != null) ;
            current = show(MainActivity.class, next, "3-main-map");
            // the first-run tour of the map's buttons: each prompt is photographed, then finished
            View prompt;
            for (int k = 1; (prompt = findPrompt(current.getWindow().getDecorView())) != null && k < 12; k++) {
                java.lang.reflect.Field f = prompt.getClass().getDeclaredField("mPrompt");
                f.setAccessible(true);
                ((uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt) f.get(prompt)).finish();
                ShadowLooper.idleMainLooper();
                screenshot(current, "3-tour-" + k);
            }
            if (System.getProperty("obsserver") != null) { // the map's downloads arrive
                Thread.sleep(1500);
                ShadowLooper.idleMainLooper();
            }
        }
        int n = 4;
        long stepsStart = System.currentTimeMillis() - 1000;
        runStartedServices(current);
        if (!System.getProperty("gps", "").isEmpty() && current instanceof MainActivity) { // -Dgps=LAT,LON,KNOTS,COURSE: the device's GPS gives a position
            gps(System.getProperty("gps"));
            screenshot(current, "3-gps");
        }
        if (shadowOf(current).peekNextStartedActivityForResult() != null) current = settle(current, "3-started"); // a screen the map opened as it started
        for (String step : System.getProperty("tap", "").split(",(?![-0-9])")) { // a comma before a number stays in the step
            if (step.isEmpty()) continue;
            String text = step.contains("=") ? step.substring(step.indexOf('=') + 1) : null;
            String name = text != null ? step.substring(0, step.indexOf('=')) : step;
            int id = current.getResources().getIdentifier(name, "id", current.getPackageName());
            if (id == 0) id = current.getResources().getIdentifier(name, "id", "android");
            View view = id == 0 ? null : dialog() != null && dialog().findViewById(id) != null ? dialog().findViewById(id) : current.findViewById(id);
            android.preference.Preference preference = preference(current, name);
            if (name.equals("wait")) { // wait[=MS]: let the app's threads (downloads) run, 5 s by default
                long ms = text == null ? 5000 : Long.parseLong(text);
                for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
                    Thread.sleep(20);
                    ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS); // the clock goes on: delayed work runs
                }
            } else if (step.matches("(map|hold|drag)@.*")) { // a tap, a long press or a drag on the map at LAT/LON[/LAT/LON...]
                String[] at = step.substring(step.indexOf('@') + 1).split("/");
                org.osmdroid.views.MapView map = ((MainActivity) current).mapView;
                List<android.graphics.Point> points = new ArrayList<>(); // where the finger goes on the screen as it shows now
                for (int i = 0; i + 1 < at.length; i += 2) {
                    points.add(map.getProjection().toPixels(new org.osmdroid.util.GeoPoint(Double.parseDouble(at[i]), Double.parseDouble(at[i + 1])), null));
                }
                if (points.size() > 1) points.add(points.get(points.size() - 1)); // a drag ends with the finger still: no fling
                long t = android.os.SystemClock.uptimeMillis();
                for (int i = 0; i <= points.size(); i++) { // down, moves, up: 50 ms apart (a short tap), 250 ms still before a drag's end
                    android.graphics.Point p = points.get(Math.min(i, points.size() - 1));
                    map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), i == 0 ? android.view.MotionEvent.ACTION_DOWN
                            : i == points.size() ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE, p.x, p.y, 0));
                    if (step.startsWith("hold") && i < points.size()) ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS); // held: the long press comes
                    else org.robolectric.shadows.ShadowSystemClock.advanceBy(i == points.size() - 2 ? 250 : 50, java.util.concurrent.TimeUnit.MILLISECONDS); // the finger's time, no frames in between
                }
                ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            } else if (name.equals("gps")) { // gps=LAT,LON,KNOTS,COURSE: a further fix of the device's GPS
                gps(text);
            } else if (name.equals("type") && text != null) { // type=TEXT: typed into the text field of the dialog shown (or screen), as one without an id
                View root = dialog() != null ? dialog() : current.getWindow().getDecorView();
                ((android.widget.TextView) views(root, v -> v instanceof android.widget.EditText && v.isShown()).stream().findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("no text field: " + step))).setText(text);
            } else if (name.equals("row") || name.equals("hold")) { // row=TEXT|N, hold=TEXT|N: a tap or long press on a row of the list shown
                tapRow(current, text, name.equals("hold"));
            } else if (name.equals("photo") && asked != null) { // the camera or gallery the app opened answers with that image file
                shown.peek().pause().stop().restart(); // the app's screen was beneath it: it gets the answer as it comes back, then resumes
                shadowOf(current).receiveResult(asked, Activity.RESULT_OK, android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction())
                        ? new Intent().putExtra("data", android.graphics.BitmapFactory.decodeStream(new java.io.FileInputStream(text))) : new Intent().setData(android.net.Uri.fromFile(new File(text))));
                shown.peek().resume();
            } else if (step.equals("back")) {
                current.onBackPressed();
            } else if (view instanceof android.webkit.WebView && text != null) {
                // a link to a file tapped on the page: the web view hands it to its download listener
                shadowOf((android.webkit.WebView) view).getDownloadListener().onDownloadStart(text, "", "", "application/octet-stream", 0);
            } else if (view instanceof android.widget.AbsSpinner && text != null) { // the spinner's item of that text (or position)
                android.widget.AbsSpinner spinner = (android.widget.AbsSpinner) view;
                for (int i = 0; i < spinner.getCount(); i++) {
                    if (text.equals("" + i) || text.equals(String.valueOf(spinner.getItemAtPosition(i)))) spinner.setSelection(i);
                }
            } else if (view instanceof android.widget.NumberPicker && text != null) { // the value set as a finger turns it
                android.widget.NumberPicker picker = (android.widget.NumberPicker) view;
                int value = picker.getDisplayedValues() != null ? picker.getMinValue() + Arrays.asList(picker.getDisplayedValues()).indexOf(text) : Integer.parseInt(text);
                org.robolectric.util.ReflectionHelpers.callInstanceMethod(picker, "setValueInternal",
                        org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, value), org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
            } else if (view != null && text != null) {
                ((android.widget.TextView) view).setText(text);
            } else if (view != null) { // a finger's tap: a view disabled or made not clickable doesn't take it
                if (view.isEnabled() && view.isClickable()) view.performClick();
                else System.out.println("not tappable: " + step);
            } else if (dialog() != null && !views(dialog(), v -> v.isClickable() && v instanceof android.widget.TextView && step.contentEquals(((android.widget.TextView) v).getText())).isEmpty()) {
                views(dialog(), v -> v.isClickable() && v instanceof android.widget.TextView && step.contentEquals(((android.widget.TextView) v).getText())).get(0).performClick();
            } else if (preference != null) {
                setPreference((android.preference.PreferenceActivity) current, preference, text);
            } else {
                android.view.MenuItem item = menuItem(new androidx.appcompat.view.menu.MenuBuilder(current), current, step);
                if (item != null) current.onOptionsItemSelected(item);
                else if (current instanceof MainActivity && (item = menuItem(((com.google.android.material.navigation.NavigationView) current.findViewById(R.id.nav_view)).getMenu(), null, step)) != null) ((MainActivity) current).onNavigationItemSelected(item);
                else throw new IllegalArgumentException("no view, row, setting or menu item: " + step);
            }
            ShadowLooper.idleMainLooper();
            runStartedServices(current);
            ShadowLooper.idleMainLooper();
            // with the servers' stand-in, a download a step started may open the next screen
            for (int w = 0; w < 30 && System.getProperty("obsserver") != null && shadowOf(current).peekNextStartedActivity() == null; w++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            current = settle(current, (n++) + "-" + step.replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^(.{40}).*", "$1"));
        }
        for (File folder : new File[]{SailGribApp.getAppBasePath(), SailGribApp.getDownloadPath()}) { // the files the steps wrote, copied under target/written
            java.nio.file.Files.walkFileTree(folder.toPath(), new java.nio.file.SimpleFileVisitor<java.nio.file.Path>() {
                @Override
                public java.nio.file.FileVisitResult visitFile(java.nio.file.Path f, java.nio.file.attribute.BasicFileAttributes file) throws java.io.IOException {
                    java.nio.file.Path copy = new File("target/written/" + folder.getName()).toPath().resolve(folder.toPath().relativize(f));
                    try {
                        if (file.isRegularFile() && file.lastModifiedTime().toMillis() >= stepsStart) {
                            copy.toFile().getParentFile().mkdirs();
                            java.nio.file.Files.copy(f, copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                            System.out.println("file written: " + copy + " (" + file.size() + " bytes)");
                        }
                    } catch (java.nio.file.NoSuchFileException deleted) { // a temporary file the app deleted meanwhile
                    }
                    return java.nio.file.FileVisitResult.CONTINUE;
                }

                @Override
                public java.nio.file.FileVisitResult visitFileFailed(java.nio.file.Path f, java.io.IOException deleted) {
                    return java.nio.file.FileVisitResult.CONTINUE;
                }
            });
        }
        if (System.getProperty("anemomind") != null) System.out.println("files received by the Anemomind stand-in: " + anemomindserver.AnemomindServer.files.keySet());
        if (System.getProperty("ftp") != null) System.out.println("files received by the FTP server: " + Arrays.toString(ftpHome.list()));
        for (String mail : mailrelay.MailRelay.outbox) System.out.println("mail spooled by the satellite mail app on port " + mail);
        System.out.println("activities that ran: " + ran);
    }
}
