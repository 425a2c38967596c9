/*
 * Base for the app's Robolectric tests: subclasses get the application context, fixed preferences,
 * a local HTTP feed, and helpers that start screens and read what they launched. setUpApp runs
 * before each test. chooseDouala saves a city and a feed URL, and startServer, called after it,
 * replaces that URL with the live server's. stopServer shuts the server down after any test that
 * started one.
 */
package com.ixvino.android.etizen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixvino.android.etizen.contentprovider.EtizenContentProvider;
import com.sun.net.httpserver.HttpServer;

import app.util.AppUtils;
import app.util.date.DateUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import reportserver.ReportsServer;

/** Shared set-up: the app context, a saved city, the reports server stand-in, started screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Context context;
    /**
     * Null unless startServer ran; stopServer checks for that.
     */
    protected HttpServer server;
    protected Path serverData;

    @Before
    public void setUpApp() {
        context = RuntimeEnvironment.getApplication();
        // Background work runs at once, its results when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // As on a device with its storage in place.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // getExternalStoragePublicDirectory then resolves under the shadow external storage root,
        // where takePhoto builds its path.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once.
            server.stop(0);
        }
    }

    /** Douala (city 1) in Cameroon (country 1), as the welcome screen saves it. */
    protected void chooseDouala() {
        // commit writes before it returns, so a screen started right after reads these values.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("com.ixvino.android.etizen/key.pref.initialized", true)
                .putLong("com.ixvino.android.etizen/key.pref.user.country.id", 1)
                .putLong("com.ixvino.android.etizen/key.pref.user.city.id", 1)
                .putString("com.ixvino.android.etizen/key.pref.user.city", "Douala").commit();
        // No server here: a download finds nothing.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("com.ixvino.android.etizen/key.pref.feed.url", "http://127.0.0.1:1/?cty=").commit();
        // The first run makes the pictures' folder.
        AppUtils.createExternalDir("com.ixvino.android.etizen");
    }

    /** Idles the main looper until the condition holds, as loaders finish on their own threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // The loop runs at most 500 rounds of idling plus a 10 ms sleep, about five seconds of
        // sleep in all, before the final check fails with "timed out".
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure.
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Starts the reports server on a copy of its data and points the feed setting at it. */
    protected void startServer() throws IOException {
        // The stubs.dir system property picks the root, which defaults to "stubs" under the
        // working directory.
        Path data = Paths.get(System.getProperty("stubs.dir", "stubs"), "server", "data");
        // Each call makes a fresh temporary copy, so every server starts from the stub files as
        // they are.
        serverData = Files.createTempDirectory("reports");
        Files.copy(data.resolve("reports.csv"), serverData.resolve("reports.csv"));
        Files.createDirectories(serverData.resolve("pictures"));
        for (Path picture : Files.newDirectoryStream(data.resolve("pictures"))) {
            Files.copy(picture, serverData.resolve("pictures").resolve(picture.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        }
        // Port 0 lets the system pick a free port, and the URL below reads the chosen port back.
        server = ReportsServer.start(0, serverData);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("com.ixvino.android.etizen/key.pref.feed.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + ReportsServer.FEED_PATH + "?cty=").commit();
    }

    /**
     * Inserts a row for Douala and area Akwa, both with id 1 to match chooseDouala's city; the
     * created and occurred dates come from the caller and the modified date is now.
     */
    protected Uri insertReport(long typeId, String type, String message, String created) {
        ContentValues values = new ContentValues();
        values.put("report_type_id", typeId);
        values.put("report_type", type);
        values.put("message", message);
        values.put("city", "Douala");
        values.put("city_id", 1);
        values.put("area", "Akwa");
        values.put("area_id", 1);
        values.put("area_remote_id", 1);
        values.put("created_dt", created);
        values.put("occured_dt", created);
        values.put("modified_dt", DateUtils.getCurrentDateString());
        return context.getContentResolver().insert(EtizenContentProvider.reportUri, values);
    }

    protected static long idOf(Uri inserted) {
        // A URI ending in /12 gives 12.
        return Long.parseLong(inserted.getLastPathSegment());
    }

    protected static String daysAgo(int days) {
        // 24L makes the product a long: in int arithmetic, 25 or more days overflow, since 25 ×
        // 86,400,000 exceeds 2,147,483,647.
        return DateUtils.formatTimestamp(System.currentTimeMillis() - days * 24L * 3600 * 1000);
    }

    /** Half past three in the afternoon, local time, some days ago. */
    protected static Calendar afternoon(int daysAgo) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -daysAgo);
        // Seconds and milliseconds keep their current values.
        calendar.set(Calendar.HOUR_OF_DAY, 15);
        calendar.set(Calendar.MINUTE, 30);
        return calendar;
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup drives the activity through create, start and resume, and idling then runs the
        // work it posted.
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        // A null intent lets Robolectric build a default one.
        return start(screen, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screens an activity started, oldest first, without permission requests. */
    protected static List<Intent> started(Activity activity) {
        List<Intent> intents = new ArrayList<>();
        // Each call removes the most recent intent, so inserting at the front restores start
        // order; the queue is left empty, so a later call sees only newer starts.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Permission dialogs also arrive as started intents and are recognized by this action.
            if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                intents.add(0, next);
            }
        }
        return intents;
    }

    protected static Intent lastStarted(Activity activity) {
        // Drains the queue as well, like started.
        List<Intent> intents = started(activity);
        return intents.isEmpty() ? null : intents.get(intents.size() - 1);
    }

    protected static String screenOf(Intent intent) {
        // An explicit intent gives its class name without dots, so ".MapViewActivity" becomes
        // "MapViewActivity"; an implicit one, such as a geo view, gives its action.
        return intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName().replace(".", "");
    }
}
