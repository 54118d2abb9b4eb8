package com.dortedex.diapertx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts MainActivity as the phone does, with what the phone has and Robolectric lacks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String SENSOR = "B0:B4:48:C9:12:34";
    protected Application app;
    protected SharedPreferences prefs;
    protected MainActivity activity;

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        // a phone always has an android_id; the export's file name is made from it
        Settings.Secure.putString(app.getContentResolver(), "android_id", "a1b2c3d4e5f60718");
        // Robolectric's MediaPlayer plays a source only once it knows its media info (v3: 300 ms)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        prefs = app.getSharedPreferences(app.getString(R.string.app_name), 0);
    }

    protected MainActivity launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Launches with a sensor paired, as after pairing on an earlier run. */
    protected MainActivity launchPaired() {
        prefs.edit().putString("bleAddress", SENSOR).putString("BleDeviceName", "EZT BLE/" + SENSOR).commit();
        return launch();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected int page() {
        ViewFlipper flipper = activity.findViewById(R.id.viewFlipper1);
        return flipper.getDisplayedChild();
    }

    protected View shown() {
        return ((ViewFlipper) activity.findViewById(R.id.viewFlipper1)).getCurrentView();
    }

    /** The action codes logged in act_data, newest first. */
    protected List<Integer> acts() {
        List<Integer> acts = new ArrayList<>();
        try (ICDB db = new ICDB(app); Cursor c = db.getLog()) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
                acts.add(c.getInt(4));
        }
        return acts;
    }
}
