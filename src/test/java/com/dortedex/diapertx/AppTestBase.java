package com.dortedex.diapertx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.ViewFlipper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts MainActivity as the phone does, with what the phone has and Robolectric lacks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String SENSOR = "B0:B4:48:C9:12:34";
    protected Application app;
    protected SharedPreferences prefs;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /** The GATT client that the app opened last, and the sensor's characteristics by UUID. */
    protected BluetoothGatt gatt;
    protected final Map<String, BluetoothGattCharacteristic> sensor = new HashMap<>();

    @Before
    public void phone() {
        app = RuntimeEnvironment.getApplication();
        // a phone always has an android_id; the export's file name is made from it
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        // Robolectric's MediaPlayer plays a source only once it knows its media info (v3: 300 ms)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        prefs = app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Launches with a sensor paired, as after pairing on an earlier run. */
    protected MainActivity launchPaired() {
        prefs.edit().putString("bleAddress", SENSOR).putString("BleDeviceName", "EZT BLE/" + SENSOR).commit();
        return launch();
    }

    /**
     * Plays the sensor through Robolectric's Bluetooth shadows: each GATT client that the app
     * opens to it discovers the IR, connection and battery services. With answersWrites the
     * sensor answers each characteristic write at once; without it a test answers them.
     */
    protected void sensorAnswers(boolean answersWrites) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SENSOR);
        int write = answersWrites ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0;
        String[][] services = {
                {"f000aa00-0451-4000-b000-000000000000", "f000aa01", "f000aa02", "f000aa03"},
                {"f000ccc0-0451-4000-b000-000000000000", "f000ccc2"},
                {"0000180f-0000-1000-8000-00805f9b34fb", "00002a19"}};
        shadowOf(device).setGattConnectionInterceptor(opened -> {
            gatt = opened;
            for (String[] s : services) {
                BluetoothGattService service = new BluetoothGattService(UUID.fromString(s[0]), 0);
                for (int i = 1; i < s.length; i++) {
                    String uuid = s[i] + s[0].substring(8);
                    BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                            UUID.fromString(uuid), write | BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                    c.addDescriptor(new BluetoothGattDescriptor(
                            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
                    service.addCharacteristic(c);
                    sensor.put(s[i], c);
                }
                shadowOf(opened).addDiscoverableService(service);
            }
        });
    }

    /** The sensor notifies a new value of one of its characteristics, and the main looper runs. */
    protected void notifyValue(String characteristic, byte... value) {
        sendValue(characteristic, value);
        idle();
    }

    /** The sensor notifies a new value; what the app posts to the main looper has not run yet. */
    protected void sendValue(String characteristic, byte... value) {
        BluetoothGattCharacteristic c = sensor.get(characteristic);
        c.setValue(value);
        onBinderThread(() -> shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c));
    }

    /** The phone calls the GATT callback on a binder thread, not the main one; what it throws fails the test. */
    protected static void onBinderThread(Runnable callback) {
        CompletableFuture.runAsync(callback).join();
    }

    /** One IR reading: the object voltage and die temperature words, little-endian. */
    protected void irReading(int objectRaw, int ambientRaw) {
        notifyValue("f000aa01", (byte) objectRaw, (byte) (objectRaw >> 8), (byte) ambientRaw, (byte) (ambientRaw >> 8));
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

    /** One column of the actions logged in act_data, newest first (the later row first on a tie). */
    protected List<String> logged(String column) {
        List<String> values = new ArrayList<>();
        try (ICDB db = new ICDB(app); Cursor c = db.getReadableDatabase().query(
                "act_data", new String[] {column}, null, null, null, null, "time DESC, _id DESC")) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
                values.add(c.getString(0));
        }
        return values;
    }

    /** The action codes logged, newest first. */
    protected List<Integer> acts() {
        List<Integer> acts = new ArrayList<>();
        for (String act : logged("act"))
            acts.add(Integer.valueOf(act));
        return acts;
    }
}
