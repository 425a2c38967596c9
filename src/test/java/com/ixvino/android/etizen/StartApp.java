/*
 * Walks the app from its launcher intent through each screen that starts another, then renders the
 * last screen to a PNG and prints its texts. An optional feed.url system property is written into
 * the default shared preferences before anything starts. The loop builds each activity with
 * Robolectric, runs the main looper, and takes the next explicit intent that activity started. The
 * final decor view is laid out at 480x800 and drawn to the path in screen.png, by default
 * target/screen.png; printTexts then walks the view tree.
 */
package com.ixvino.android.etizen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the app from the manifest's launcher entry, follows the
 * screens it hands on to, saves the last one as a PNG and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String feedUrl = System.getProperty("feed.url");
        if (feedUrl != null) {
            // commit() writes synchronously, so the feed URL is stored before the first activity
            // reads it.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("com.ixvino.android.etizen/key.pref.feed.url", feedUrl).commit();
        }

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // The walk stops as soon as a screen starts nothing, or starts an intent without an
        // explicit component.
        while (intent != null && intent.getComponent() != null) {
            System.out.println("Starting " + intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Runs work posted to the main looper, which may be what starts the next screen.
            shadowOf(Looper.getMainLooper()).idle();
            // Like Android, the screen started last is on top.
            Intent started = null;
            // Drains every queued intent so none carries over to the next round; only the first
            // one returned is kept.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                started = started == null ? next : started;
            }
            intent = started;
        }

        View screen = activity.getWindow().getDecorView();
        // Without measure and layout the views have zero size and would draw nothing into the
        // bitmap.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("screen.png", "target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of " + activity.getClass().getSimpleName() + " saved as " + png);
        printTexts(screen, "");
    }

    /**
     * Hidden subtrees, GONE or INVISIBLE, are skipped whole. Non-empty TextView text is printed,
     * and an AdapterView with an adapter prints its items' toString joined by " | " in brackets,
     * e.g. "[A | B]", without descending into its rows. Each level of nesting adds two spaces of
     * indent.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            StringBuilder items = new StringBuilder();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                items.append(i == 0 ? "" : " | ").append(list.getAdapter().getItem(i));
            }
            System.out.println(indent + "[" + items + "]");
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
