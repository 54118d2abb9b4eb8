/*
 * Plays the sensor against MainActivity: scan results are fed into the adapter's LE scan callback,
 * the GATT client the app opens is answered with the services from sensorAnswers, and readings and
 * disconnects arrive on a binder thread as on a phone. The tests then check pairing, the
 * one-write-at-a-time setup, reconnection, the values shown and stored, and which act code a run
 * of IR readings logs. The ambient constants divide by 128 to give °C; the others are the signed
 * object voltage word.
 */
package com.dortedex.diapertx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class SensorTest extends AppTestBase {
    /**
     * 4416 / 128 = 34.5 °C and 4480 / 128 = 35.0 °C; STEADY is −200 × 0.00000015625 = −0.00003125
     * V and WET is 6000 × 0.00000015625 = 0.0009375 V.
     */
    private static final int AMBIENT_34_5 = 4416, AMBIENT_35 = 4480, STEADY = -200, WET = 6000;

    private BluetoothDevice heard(String address, String name, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // The scan record is empty, so only the name, address and signal strength reach the app.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, rssi, new byte[0]);
        idle();
        return device;
    }

    private List<String> listed() {
        ListAdapter list = ((ListView) activity.findViewById(R.id.listViewDevice)).getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            items.add((String) list.getItem(i));
        return items;
    }

    @Test
    public void scanListsOnlyTheSensorsOnceAndTheTappedOneIsPaired() {
        launch();
        // Only names the app takes as sensors are listed: Headphones is left out, and hearing the
        // same address again adds nothing and keeps its first rssi of −60.
        heard("00:11:22:33:44:01", "EZT BLE 7", -60);
        heard("00:11:22:33:44:02", "Headphones", -50);
        BluetoothDevice zipp = heard("00:11:22:33:44:03", "ZippTag 2", -70);
        heard("00:11:22:33:44:01", "EZT BLE 7", -61);
        assertEquals(List.of("-60/EZT BLE 7/00:11:22:33:44:01", "-70/ZippTag 2/00:11:22:33:44:03"), listed());
        ListView list = activity.findViewById(R.id.listViewDevice);
        // Tapping row 1, the ZippTag, saves its address and its name/address and opens one GATT
        // client to it.
        list.getAdapter().getView(1, null, list).performClick();
        idle();
        assertEquals("00:11:22:33:44:03", prefs.getString("bleAddress", null));
        assertEquals("ZippTag 2/00:11:22:33:44:03", prefs.getString("BleDeviceName", null));
        assertEquals(1, shadowOf(zipp).getBluetoothGatts().size());
    }

    @Test
    public void aSensorHeardStrongerThanPara10IsPairedByItself() {
        launch();
        // At −40 this sensor is paired without a tap, where −60 and −70 above were not.
        heard("00:11:22:33:44:05", "EZT BLE 9", -40);
        assertEquals("00:11:22:33:44:05", prefs.getString("bleAddress", null));
    }

    @Test
    public void anEmptyScanSaysSoAfterFiveSeconds() {
        launch();
        // Nothing is shown at 4.9 s; at 5.0 s the list shows the no-new-device string and search
        // can be tapped again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(List.of(), listed());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(List.of(app.getString(R.string.ble_no_new_discover)), listed());
        assertTrue(activity.findViewById(R.id.textViewSearch).isEnabled());
    }

    @Test
    public void theDeleteIconForgetsThePairedSensor() {
        launchPaired();
        click(R.id.btn_tab5);
        // The device page shows the name saved at pairing; the delete icon removes the address and
        // blanks the name.
        click(R.id.btn_setup5);
        assertEquals("EZT BLE/" + SENSOR, text(R.id.TextViewDevice));
        click(R.id.imageViewDelete);
        assertNull(prefs.getString("bleAddress", null));
        assertEquals("", text(R.id.TextViewDevice));
    }

    @Test
    public void onConnectTheSensorIsConfiguredOneWriteAtATimeAndADisconnectRetries() {
        // The sensor does not answer writes, so each onCharacteristicWrite below is what releases
        // the next queued write.
        sensorAnswers(false);
        launchPaired();
        // Connecting logs 12, then 14, newest first.
        assertEquals(List.of(14, 12), acts());
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // Only the first write, eight bytes to f000ccc2, has gone out.
        assertArrayEquals(new byte[] {(byte) 0xE4, 0x02, 0x20, 0x03, 1, 0, 0x58, 0x02}, sensor.get("f000ccc2").getValue());
        assertNull(sensor.get("f000aa02").getValue());
        // Each acknowledgement lets exactly one more write through: 1 to f000aa02, then 0xfa to
        // f000aa03, then notifications are enabled on the IR data and the battery level.
        callback.onCharacteristicWrite(gatt, sensor.get("f000ccc2"), 0);
        assertArrayEquals(new byte[] {1}, sensor.get("f000aa02").getValue());
        assertNull(sensor.get("f000aa03").getValue());
        callback.onCharacteristicWrite(gatt, sensor.get("f000aa02"), 0);
        assertArrayEquals(new byte[] {(byte) 0xfa}, sensor.get("f000aa03").getValue());
        assertNull(ccc("f000aa01"));
        callback.onCharacteristicWrite(gatt, sensor.get("f000aa03"), 0);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc("f000aa01"));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ccc("00002a19"));

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(SENSOR);
        click(R.id.imageViewDiaper);
        // icon_title1 is shown here; it turns to icon_title0 once the disconnect is handled.
        assertEquals(R.drawable.icon_title1, titleIcon());
        // The disconnect logs act 11 from the binder thread at once, while the icon only changes
        // when the main looper runs.
        onBinderThread(() -> callback.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED));
        assertEquals(11, (int) acts().get(0));
        assertEquals(R.drawable.icon_title1, titleIcon()); // views change on the main thread alone
        // Within ten seconds of looper time the app opens a second GATT client, which connects and
        // logs 14 and 12 again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(R.drawable.icon_title0, titleIcon());
        assertEquals(2, shadowOf(device).getBluetoothGatts().size());
        assertEquals(List.of(14, 12), acts().subList(0, 2));

        // out of range: the link is lost with an error status (0x08 is a timeout, 0x13 the peer's end)
        BluetoothGattCallback second = shadowOf(gatt).getGattCallback();
        onBinderThread(() -> second.onConnectionStateChange(gatt, 0x13, BluetoothProfile.STATE_DISCONNECTED));
        // A lost link with an error status is handled as a plain disconnect: act 11, then a third
        // client after the retry.
        assertEquals(11, (int) acts().get(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, shadowOf(device).getBluetoothGatts().size());

        // Destroying the activity closes the GATT client opened last.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(gatt).isClosed());
    }

    private int titleIcon() {
        // The resource id that the title ImageView's drawable was made from.
        return shadowOf(((ImageView) activity.findViewById(R.id.imageViewTitle)).getDrawable()).getCreatedFromResId();
    }

    private byte[] ccc(String characteristic) {
        // The client characteristic configuration descriptor's value, null until the app writes
        // it.
        return sensor.get(characteristic).getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")).getValue();
    }

    @Test
    public void readingsShowTheAmbientStoreRawValuesAndTheBatteryLevel() {
        prefs.edit().putBoolean("saveRAW", true).commit();
        sensorAnswers(true);
        launchPaired();
        // 0x38 0xFF is −200 as signed little-endian and 0x40 0x11 is 4416, so the ambient is 34.5
        // °C.
        sendValue("f000aa01", (byte) 0x38, (byte) 0xFF, (byte) 0x40, (byte) 0x11);
        assertEquals(R.drawable.icon_title0, titleIcon()); // views change on the main thread alone
        idle();
        assertEquals(R.drawable.icon_title1, titleIcon());
        // The home page shows the ambient with one decimal.
        assertEquals("34.5°C", text(R.id.textViewTemperature));
        try (ICDB db = new ICDB(app); Cursor c = db.dump("raw_data")) {
            c.moveToFirst();
            // The raw row keeps two decimals.
            assertEquals("34.50", c.getString(2));
            assertEquals("34.97", c.getString(3));
        }
        // A battery notification of 55 sets both the battery drawable's level and BatteryLevel.
        notifyValue("00002a19", (byte) 55);
        assertEquals(55, ((ImageView) activity.findViewById(R.id.imageViewBattery)).getDrawable().getLevel());
        assertEquals(55, prefs.getInt("BatteryLevel", 0));
    }

    private void warmUp(int ambient) {
        // After 29 steady readings the newest act is 16.
        for (int i = 0; i < 29; i++)
            irReading(STEADY, ambient);
        assertEquals(16, (int) acts().get(0));
    }

    @Test
    public void aRiseAfterTheWarmUpIsUrineAndASteadyReadingIsNot() {
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Records each MediaPlayer the app creates, to check the alarm sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        sensorAnswers(true);
        launchPaired();
        warmUp(AMBIENT_34_5);
        // A 30th steady reading logs nothing new.
        irReading(STEADY, AMBIENT_34_5);
        assertEquals(16, (int) acts().get(0));
        // The rise to WET logs act 1, counts one urine, sets the diaper flag and starts one sound.
        irReading(WET, AMBIENT_34_5);
        assertEquals(1, (int) acts().get(0));
        assertEquals(1, prefs.getInt("UrineCount", 0));
        assertEquals("1", text(R.id.textViewUrine));
        assertTrue(prefs.getBoolean("diaper", false));
        assertEquals(1, sounds.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
    }

    @Test
    public void whilePausedNothingIsDetectedAndWarmUrineIsAction5() {
        sensorAnswers(true);
        launchPaired();
        warmUp(AMBIENT_35);
        // Tapping the urine count pauses detection with act 17, a wet reading is then ignored, and
        // tapping again resumes with act 18.
        click(R.id.textViewUrine);
        assertEquals(17, (int) acts().get(0));
        irReading(WET, AMBIENT_35);
        assertEquals(17, (int) acts().get(0));
        click(R.id.textViewUrine);
        assertEquals(18, (int) acts().get(0));
        // After a new warm-up at 35.0 °C the same wet reading logs act 5, where 34.5 °C gave act
        // 1.
        warmUp(AMBIENT_35);
        irReading(WET, AMBIENT_35);
        assertEquals(5, (int) acts().get(0));
    }

    @Test
    public void noUrineForTheAnuriaHoursIsAction6() throws Exception {
        sensorAnswers(true);
        launchPaired();
        click(R.id.btn_tab5);
        // The check setup's spinner is set to position 1 before the readings start.
        click(R.id.btn_setup2);
        ((android.widget.Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        idle();
        click(R.id.btn_tab1);
        warmUp(AMBIENT_34_5);
        irReading(STEADY, AMBIENT_34_5);
        assertEquals(16, (int) acts().get(0));
        // the app reads the wall clock, which Robolectric's looper does not move: the hour is
        // made to have passed by moving the alarm's time back by it
        java.lang.reflect.Field due = MainActivity.class.getDeclaredField("AnuriaTime");
        due.setAccessible(true);
        due.setLong(activity, due.getLong(activity) - 3600000L);
        irReading(STEADY, AMBIENT_34_5);
        // The next steady reading logs act 6 and toasts entry 6 of actionArray.
        assertEquals(6, (int) acts().get(0));
        assertEquals(app.getResources().getStringArray(R.array.actionArray)[6], ShadowToast.getTextOfLatestToast());
    }
}
