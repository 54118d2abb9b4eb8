/*
 * Drives the client-phone features against a local push stub: phones are added by scanning a QR
 * code from a faked camera or written straight into the database, their rows in the client list
 * are toggled, renamed and deleted, and what the app pushes is read back from the stub by channel.
 * Each test starts a fresh PushService on the port from the push.port system property and stops it
 * afterwards. received() polls the stub's shared pushes list because pushes arrive from background
 * threads, in no fixed order.
 */
package com.dortedex.diapertx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import pushstub.PushService;

public class ClientsTest extends AppTestBase {
    /**
     * Push channels of two phones; with a letter before and a colon and title after, they form the
     * client strings that addClient and the QR codes carry, and column 6 of client_data holds
     * them.
     */
    private static final String MUM = "3645781126541234567", DAD = "5531298877613400021";
    private PushService pushService;

    @Before
    public void startPushService() throws Exception {
        pushService = new PushService(Integer.getInteger("push.port"));
    }

    @After
    public void stopPushService() {
        // Each test gets its own stub, so pushes from one test never show up in the next.
        pushService.stop();
    }

    /** The events (the description of each msg) that reached a phone, once count have. */
    private List<JSONObject> received(String channel, int count) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        // Polls every 50 ms up to 100 times, about five seconds, until count events for the
        // channel have arrived; if they never do, the shorter list is returned and the caller's
        // assertion fails on it.
        for (int wait = 0; wait < 100 && events.size() < count; wait++) {
            Thread.sleep(50);
            // Rebuilt from scratch on each pass so an event is never counted twice.
            events.clear();
            // The list is filled from other threads; iterating it under its lock keeps the read
            // consistent with writers that lock it too.
            synchronized (pushService.pushes) {
                // Each msg is JSON whose description field is itself a JSON string, so it is
                // parsed twice to reach fields such as Act.
                for (PushService.Push p : pushService.pushes)
                    if (p.channel.equals(channel))
                        events.add(new JSONObject(new JSONObject(p.msg).getString("description")));
            }
        }
        return events;
    }

    /** An NV21 camera frame, white, with text as a QR code in the middle of the scan window. */
    private static byte[] frame(String text) throws Exception {
        // A 640×480 NV21 frame is 307200 luma bytes followed by 153600 interleaved chroma bytes,
        // 460800 in all.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 0xFF);
        // Chroma 0x80 is the neutral value, so with luma 0xFF every pixel is white with no color.
        Arrays.fill(nv21, 640 * 480, nv21.length, (byte) 0x80);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
            for (int y = 0; y < 200; y++)
                for (int x = 0; x < 200; x++)
                    if (code.get(x, y))
                        nv21[(140 + y) * 640 + 220 + x] = 0;
        }
        return nv21;
    }

    private Camera camera() throws Exception {
        // The camera the activity opened is kept in a private field, so it is read by reflection.
        Field f = MainActivity.class.getDeclaredField("mCamera");
        f.setAccessible(true);
        return (Camera) f.get(activity);
    }

    /** The camera focuses after the delay and shows one frame. */
    private void showCamera(byte[] frame, int afterMs) throws Exception {
        // Advances the main looper's clock by afterMs, running whatever the activity posted for
        // that span, before focus succeeds and the frame reaches the preview callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(afterMs));
        Camera camera = camera();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
    }

    private ListView clientPage() {
        // The settings tab, then its client entry, which shows the client list on page 9.
        click(R.id.btn_tab5);
        click(R.id.btn_setup4);
        return activity.findViewById(R.id.listViewClient);
    }

    @Test
    public void aPhoneIsAddedFromItsQrCode() throws Exception {
        // The camera permission and one camera are provided because Robolectric has neither by
        // default.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        launchPaired();
        clientPage();
        click(R.id.textViewScan);
        // Page 13 is the scan page.
        assertEquals(13, page());
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) activity.findViewById(R.id.SurfaceView01)).getFakeSurfaceHolder();
        // The fake holder tells no one on its own that a surface exists, so each callback
        // registered on it is told by hand, as when the preview appears on a phone.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);

        // A blank frame, then a code whose text is too short, both leave the scan page open; only
        // the full client string moves to the list page and adds the phone under the title after
        // the colon.
        showCamera(frame(null), 500);
        assertEquals(13, page());
        showCamera(frame("aShort:id"), 300);
        assertEquals(13, page());
        showCamera(frame("a" + MUM + ":Grandma"), 300);
        assertEquals(9, page());
        ListView clients = activity.findViewById(R.id.listViewClient);
        assertEquals(1, clients.getAdapter().getCount());
        EditText title = clients.getChildAt(0).findViewById(R.id.editTextClient);
        assertEquals("Grandma", title.getText().toString());
        // Adding the phone pushes act 0 on its channel.
        assertEquals(0, received(MUM, 1).get(0).getInt("Act"));
    }

    @Test
    public void theClientListTogglesPushesEditsTitlesDeletesAndStopsAtTen() throws Exception {
        launchPaired();
        try (ICDB db = new ICDB(app)) {
            // The client goes straight into the database, so no scan is needed.
            db.addClient("a" + MUM + ":Mum", new JSONObject());
        }
        ListView clients = clientPage();
        View row = clients.getChildAt(0);
        // The first tap sets column 4 to 0 and the second sets it back to 1.
        row.findViewById(R.id.imageViewPush).performClick();
        assertEquals(0, clientColumn(MUM, 4));
        row.findViewById(R.id.imageViewPush).performClick();
        assertEquals(1, clientColumn(MUM, 4));
        ((EditText) row.findViewById(R.id.editTextClient)).setText("Nana");
        // Setting the text alone, with no save tap, already stores the new title in column 3.
        try (ICDB db = new ICDB(app); Cursor c = db.dump("client_data")) {
            c.moveToFirst();
            assertEquals("Nana", c.getString(3));
        }
        row.findViewById(R.id.imageViewDelete).performClick();
        idle();
        assertEquals(0, clients.getAdapter().getCount());
        // Across the test Mum received two pushes, 0 and 90.
        List<Integer> mum = acts(received(MUM, 2));
        mum.sort(null); // each push goes out on a thread of its own
        assertEquals(List.of(0, 90), mum);

        // Ten more phones on channels of MUM plus a digit, titled Phone 0 to Phone 9.
        try (ICDB db = new ICDB(app)) {
            for (int i = 0; i < 10; i++)
                db.addClient("g" + MUM + i + ":Phone " + i, new JSONObject());
        }
        clients = clientPage();
        List<String> titles = clientColumn(3);
        // scrolling binds a row's view to another phone: the titles stay each phone's own
        clients.getAdapter().getView(1, clients.getChildAt(0), clients);
        assertEquals(titles, clientColumn(3));
        // With ten phones listed, the scan button no longer opens the scan page and the list stays
        // on page 9.
        click(R.id.textViewScan);
        assertEquals(9, page());
    }

    /**
     * Every value of one client_data column, in the order dump returns the rows.
     */
    private List<String> clientColumn(int column) {
        List<String> values = new ArrayList<>();
        try (ICDB db = new ICDB(app); Cursor c = db.dump("client_data")) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
                values.add(c.getString(column));
        }
        return values;
    }

    /**
     * Column of the first client_data row whose column 6 equals the channel, or −1 when no row
     * does.
     */
    private int clientColumn(String channel, int column) {
        try (ICDB db = new ICDB(app); Cursor c = db.dump("client_data")) {
            for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
                if (c.getString(6).equals(channel))
                    return c.getInt(column);
        }
        return -1;
    }

    private static List<Integer> acts(List<JSONObject> events) throws Exception {
        List<Integer> acts = new ArrayList<>();
        for (JSONObject e : events)
            acts.add(e.getInt("Act"));
        return acts;
    }

    @Test
    public void loggedActionsAndThePushLoopReachThePhonesWhosePushesAreOn() throws Exception {
        // The sensor acknowledges each write, so the connection setup runs to its end.
        sensorAnswers(true);
        try (ICDB db = new ICDB(app)) {
            db.addClient("a" + MUM + ":Mum", new JSONObject());
            db.addClient("i" + DAD + ":Dad", new JSONObject());
            // Dad's state is set to 0; of all the pushes only act 0 reaches Dad, while Mum, left
            // as added, gets 0, 12, 14, 2 and 80.
            db.setClientState(DAD, 0);
        }
        launchPaired();
        click(R.id.imageViewDiaper);
        // Five seconds of looper time let the app's delayed steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        List<Integer> mum = acts(received(MUM, 5));
        // containsAll, since pushes go out on separate threads and may arrive in any order.
        assertTrue(mum.toString(), mum.containsAll(List.of(0, 12, 14, 2, 80)));
        assertEquals(List.of(0), acts(received(DAD, 1)));
        // Dad's push carries msgType 1.
        assertEquals("1", pushService.pushes.stream().filter(p -> p.channel.equals(DAD)).findFirst().get().msgType);
    }
}
