/*
 * Runs an Android app that pairs with a BLE temperature sensor, flags a sharp rise in its target
 * temperature as a wetting event, and logs change, check, setup and link events. onCreate restores
 * settings from SharedPreferences into fields, builds the tab listener and the periodic Runnables,
 * and replaces the shared static Handler in init_Message. Each tab click runs doOnExitTabs for the
 * page being left, then a doTabN or doSetupN method that shows one ViewFlipper child and wires its
 * views. GATT notifications pass through digestTemp to Analysis on the UI thread, whose
 * sliding-window test posts message 500 to count an event. Nearly every action is stored with
 * LocalDB.SaveAct together with a getSyncData snapshot, and pushData forwards that snapshot at a
 * fixed period while the sensor is connected.
 */
package com.dortedex.diapertx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Most state lives twice, in a field and in the AppData preferences; handlers usually write the
 * preference first and then refresh the field, either directly or through a btn_tab1 message, so
 * the two stay in step.
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity {

    /**
     * These three values are packed into the 8-byte connection-parameter write in
     * setConnectionParameters: bytes 0-1 hold the minimum interval, bytes 2-3 the maximum
     * interval, and bytes 6-7 the supervision timeout.
     */
    private static final short OAD_CONN_MIN_INTERVAL = 740;
    private static final short OAD_CONN_MAX_INTERVAL = 800;
    private static final short OAD_SUPERVISION_TIMEOUT = 600;

    /**
     * ConfigureGattService writes 1 to the configuration characteristic and one byte to the period
     * characteristic, then subscribes to the data characteristic; DigestCharacteristicChange
     * matches notifications from that data characteristic and hands them to digestTemp.
     */
    private static final UUID UUID_IRT_SERV = UUID.fromString("f000aa00-0451-4000-b000-000000000000");
    private static final UUID UUID_IRT_DATA = UUID.fromString("f000aa01-0451-4000-b000-000000000000");
    private static final UUID UUID_IRT_CONF = UUID.fromString("f000aa02-0451-4000-b000-000000000000");
    private static final UUID UUID_IRT_PERI = UUID.fromString("f000aa03-0451-4000-b000-000000000000");
    /**
     * notify() writes the enable or disable notification value to this descriptor on each
     * characteristic it subscribes to.
     */
    private static final UUID UUID_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Only the second characteristic of this service is written here, and it receives the
     * connection parameters.
     */
    private static final UUID UUID_CON_SERV = UUID.fromString("f000CCC0-0451-4000-b000-000000000000");
    private static final UUID UUID_CON_CON1 = UUID.fromString("f000CCC1-0451-4000-b000-000000000000");
    private static final UUID UUID_CON_CON2 = UUID.fromString("f000CCC2-0451-4000-b000-000000000000");
    private static final UUID UUID_CON_CON3 = UUID.fromString("f000CCC3-0451-4000-b000-000000000000");

    /**
     * The level is read as an unsigned byte at offset 0, stored in mBatteryLevel and in the
     * BatteryLevel preference, and shown as the battery image level.
     */
    private static final UUID UUID_BAT_SERV = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_BAT_DATA = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    /**
     * Every log entry, client record, raw reading and export cursor comes from this database
     * object.
     */
    private ICDB LocalDB = null;
    /**
     * Holds the time-zone offset in milliseconds so that an elapsed duration can be formatted with
     * sdf as a clock time; for UTC+8 getTimezoneOffset gives -480 minutes, so the offset is
     * -28,800,000 ms.
     */
    private int msTimeZone;
    /**
     * lp and tempView are scratch references reused by the layout and refresh code; none of that
     * code keeps a value in them from one call to the next.
     */
    private ViewGroup.LayoutParams lp;
    /**
     * Static and replaced in init_Message; Runnables and GATT callbacks read the field each time
     * they post, so they all reach the replacement once onCreate has run.
     */
    public static Handler handler = new Handler();
    /**
     * Holds the id of the button whose page is showing, or 0 before the first page is chosen;
     * onResume uses it to restart the page's work and onPause to stop it.
     */
    private int lastTab;
    private View tempView;
    private ViewFlipper viewFlipperRoot;
    /**
     * Callers cut its output: substring(5) leaves "MM/dd HH:mm" for timestamps and substring(11)
     * leaves "HH:mm" for elapsed durations.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
    private AnimationDrawable myAnimation;
    private View RootView;
    /**
     * Per-page first-visit flags indexed by ViewFlipper child; index 1 guards the main page's
     * listeners and index 9 the camera surface setup.
     */
    private boolean[] init;
    /**
     * Persisted under isPause; while true, Analysis keeps its buffer rolling but skips the anuria
     * and wetting checks.
     */
    private boolean isPause;
    /**
     * Set when the camera permission has just been requested, so the next visit rebuilds the
     * camera page.
     */
    private boolean restartCamera;
    /**
     * Ratio of screen density to 1.5, used to size icons.
     */
    private float scale = 1;
    private int mBatteryLevel;
    /**
     * Preview size requested from the camera, and also the frame size given to the bar-code
     * decoder.
     */
    private int CameraWidth = 640, CameraHeight = 480;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    private BluetoothGatt mBluetoothGatt;
    private Camera mCamera = null;
    /**
     * Decode window inside the 640x480 frame: 192+256+192 = 640 and 112+256+112 = 480, so the
     * 256x256 square is centred.
     */
    private int ScanTop = 112, ScanLeft = 192, ScanWidth = 256, ScanHeight = 256;
    private int DiaperNumber, Stocks;
    private SharedPreferences AppData;
    /**
     * Set up in onCreate; each removes its own pending copies before rescheduling, so posting one
     * twice still leaves a single loop.
     */
    private Runnable TakePic, Reconnect, pushData, UpdateClock;
    /**
     * Drawable id of the diaper animation currently shown: normal when UrineCount is below 1,
     * otherwise poo or pee depending on PooMode.
     */
    private int DiaperState;
    /**
     * Epoch milliseconds; ChangeDiaperTime and CheckDiaperTime mirror preferences, while
     * NextCheckTime and AnuriaTime are kept for display and the anuria deadline.
     */
    private long ChangeDiaperTime, CheckDiaperTime, NextCheckTime, UrineTime, AnuriaTime;
    /**
     * sCheckHour holds 24 characters of '0' or '1', one per hour of the day; bleAddress is the
     * chosen sensor, or null when none is set.
     */
    private String sCheckHour, bleAddress;
    private boolean PooMode;
    private boolean saveRAW;
    /**
     * Sounds the two low-stock beeps and is released in onDestroy.
     */
    private ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, ToneGenerator.MAX_VOLUME);

    /**
     * Steps run in a fixed order: preferences are loaded before any view is filled from them,
     * init_Message swaps in the real Handler, and init_buffer sizes the analysis window from the
     * para1 just loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        LocalDB = new ICDB(this);
        if (LocalDB == null) {
            TOAST(true, "LocalDB Error!");
            finish();
        } else {
            // The return value is ignored; the call is kept only to refresh the device ID held by
            // the database.
            LocalDB.GetDeviceID(); // update deviceID
            msTimeZone = new Date().getTimezoneOffset()*60000;
            DisplayMetrics dm = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // For a density of 3.0 scale becomes 2.0, so icons are drawn twice as large as on a
            // 1.5-density screen.
            scale = dm.density/1.5f;
            AppData = getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
            // On the first run the compiled-in para defaults are saved along with the current time
            // as the change time, so the reads below find real values instead of zeros.
            if (!AppData.contains("para1")) {
                AppData.edit().putInt("para1",para1).putFloat("para2",para2)
                        .putInt("para3",para3).putInt("para4",para4).putFloat("para5",para5)
                        .putInt("para6",para6).putInt("para7",para7).putLong("para8",para8)
                        .putFloat("para9",para9).putInt("para10",para10)
                        .putLong("ChangeDiaperTime",System.currentTimeMillis()).commit();
            }
            para1 = AppData.getInt("para1", 0);
            para2 = AppData.getFloat("para2", 0);
            para3 = AppData.getInt("para3", 0);
            para4 = AppData.getInt("para4", 0);
            para5 = AppData.getFloat("para5", 0);
            para6 = AppData.getInt("para6", 0);
            para7 = AppData.getInt("para7", 0);
            para8 = AppData.getLong("para8", 0);
            para9 = AppData.getFloat("para9", 0);
            para10= AppData.getInt("para10",0);
            saveRAW=AppData.getBoolean("saveRAW",false);
            PooMode=AppData.getBoolean("PooMode",false);
            isPause=AppData.getBoolean("isPause",false);
            // Anuria is forced to 0 at every creation, so the anuria alarm stays off until the
            // user leaves the setup2 page and doOnExitTabs loads the spinner choice again.
            AppData.edit().putInt("Anuria",0).commit();
            Anuria = AppData.getInt("Anuria", 0);
            bleAddress = AppData.getString("bleAddress", null);
            ChangeDiaperTime = AppData.getLong("ChangeDiaperTime", 0);
            // For para8 minutes after a change, Analysis uses the higher threshold para5 instead
            // of para2; with the defaults that span is 2,700,000 ms, or 45 minutes.
            StableTime=ChangeDiaperTime+para8;
            CheckDiaperTime = AppData.getLong("CheckDiaperTime", 0);
            DiaperNumber = AppData.getInt("DiaperNumber", 0);
            Stocks = AppData.getInt("Stocks", 0);
            mBatteryLevel = AppData.getInt("BatteryLevel", 100);
            // The all-zero default means no hour is selected; the alarm receiver is rescheduled
            // from this string at every start.
            sCheckHour=AppData.getString("CheckHour","000000000000000000000000");
            DiaperAlarmReceiver.setAlarm(getApplication(),sCheckHour);
            UrineTime = AppData.getLong("UrineTime", 0);
            UrineCount = AppData.getInt("UrineCount", 0);
            // The wet icon and animation are restored from the saved count so the screen matches
            // its state before the restart.
            if (UrineCount < 1) {
                DiaperState = R.drawable.anim_normal;
                findViewById(R.id.imageViewLogo3).setVisibility(View.INVISIBLE);
            } else {
                DiaperState = PooMode? R.drawable.anim_poo:R.drawable.anim_pee;
                findViewById(R.id.imageViewLogo3).setVisibility(View.VISIBLE);
            }
            // The animation stays stopped until the first temperature reading posts
            // updateTemperature, which starts it.
            ImageView m=((ImageView) findViewById(R.id.imageViewDiaper));
            m.setImageResource(DiaperState);
            myAnimation=(AnimationDrawable) m.getDrawable();
            myAnimation.stop();
            ((ImageView) findViewById(R.id.imageViewBattery)).setImageLevel(mBatteryLevel);
            ((ImageView) findViewById(R.id.imageViewTitle)) .setImageResource(R.drawable.icon_title0);
            viewFlipperRoot = ((ViewFlipper) findViewById(R.id.viewFlipper1));
            // One first-visit flag is kept per flipper child so pages can wire their views only
            // once.
            init = new boolean[viewFlipperRoot.getChildCount()];
            lastTab = 0; // haven't set yet
            RootView = findViewById(R.id.RootLayout);
            // Sizes are only known after the first layout pass; the listener removes itself at
            // once so the resizing happens only one time.
            RootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    RootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    tempView = RootView.findViewById(R.id.imageViewLogo);
                    lp = tempView.getLayoutParams();
                    int h = tempView.getHeight();
                    // Widths follow the header height h: with h = 80 px the logo becomes 80 wide,
                    // the battery 50 (0.625h) and the temperature icon 40.
                    lp.width = h;
                    tempView.setLayoutParams(lp);
                    tempView = RootView.findViewById(R.id.imageViewBattery);
                    lp = tempView.getLayoutParams();
                    lp.width = (int)(0.625f*h);
                    tempView.setLayoutParams(lp);
                    tempView = RootView.findViewById(R.id.imageViewTemperature);
                    lp = tempView.getLayoutParams();
                    lp.width = h/2;
                    tempView.setLayoutParams(lp);
                    tempView = RootView.findViewById(R.id.textViewStocks);
                    Bitmap b = BitmapFactory.decodeResource(getResources(),
                            R.drawable.icon_diaper);
                    // The stock icon is scaled after h has been used for the widths above, so only
                    // the bitmap depends on screen density.
                    h=(int)(h*scale);
                    b = Bitmap.createScaledBitmap(b, h, h, true);
                    ((TextView) tempView)
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    new BitmapDrawable(b), null, null, null);
                }
            });
            // Shared by every tab and setup button; it ignores a click on the current page, runs
            // the exit hook of the previous page, then opens the new one and records it in
            // lastTab.
            View.OnClickListener btnListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    if (id == lastTab)
                        return;
                    doOnExitTabs(lastTab);
                    // Any page change resets the long-press counter of btn_setup9, so the three
                    // long presses must follow each other.
                    findViewById(R.id.btn_setup9).setTag(0);
                    switch (id) {
                        case R.id.btn_tab1:
                            doTab1();
                            // The elapsed-time clock runs only on the main page and is stopped by
                            // doOnExitTabs when that page is left.
                            handler.post(UpdateClock);
                            break;
                        case R.id.btn_tab2:
                            doTab2();
                            break;
                        case R.id.btn_tab3:
                            doTab3();
                            break;
                        case R.id.btn_tab4:
                            doTab4();
                            break;
                        case R.id.btn_tab5:
                            doTab5();
                            break;
                        case R.id.btn_setup1:
                            doSetup1();
                            break;
                        case R.id.btn_setup2:
                            doSetup2();
                            break;
                        case R.id.btn_setup3:
                            doSetup3();
                            break;
                        case R.id.btn_setup4:
                            doSetup4();
                            break;
                        case R.id.btn_setup5:
                            doSetup5();
                            // Opening the device page starts a timed BLE scan right away.
                            scanLeDevice(true);
                            break;
                        case R.id.btn_setup6:
                            doSetup6();
                            break;
                        case R.id.btn_setup7:
                            doSetup7();
                            break;
                        case R.id.btn_setup8:
                            doSetup8();
                            // The first autofocus is delayed by 500 ms after the camera page
                            // appears.
                            handler.postDelayed(TakePic, 500);
                            break;
                        default:
                            // An unlisted id, such as a short click on btn_setup9, returns before
                            // lastTab is updated, so the current page stays recorded.
                            return;
                    }
                    lastTab = id;
                }
            };
            findViewById(R.id.btn_tab1).setOnClickListener(btnListener);
            findViewById(R.id.btn_tab2).setOnClickListener(btnListener);
            findViewById(R.id.btn_tab3).setOnClickListener(btnListener);
            findViewById(R.id.btn_tab4).setOnClickListener(btnListener);
            findViewById(R.id.btn_tab5).setOnClickListener(btnListener);
            findViewById(R.id.btn_setup1).setOnClickListener(btnListener);
            findViewById(R.id.btn_setup2).setOnClickListener(btnListener);
            findViewById(R.id.btn_setup3).setOnClickListener(btnListener);
            findViewById(R.id.btn_setup4).setOnClickListener(btnListener);
            findViewById(R.id.btn_setup5).setOnClickListener(btnListener);
            findViewById(R.id.btn_setup6).setOnClickListener(btnListener);
            findViewById(R.id.btn_setup8).setOnClickListener(btnListener);
            // The camera page cannot be opened by tapping; textViewScan reaches it with
            // callOnClick, which calls the listener whatever the clickable state.
            findViewById(R.id.btn_setup8).setClickable(false);
            findViewById(R.id.btn_setup9).setOnClickListener(btnListener);
            // Each long press raises the tag count; with the tag at 0, presses one and two store 1
            // and 2, and the third opens the parameter page.
            findViewById(R.id.btn_setup9).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int i = (int)(v.getTag());
                    if (++i < 3) {
                        v.setTag(i);
                    } else {
                        doSetup0();
                        lastTab=R.id.btn_setup9;
                    }
                    return true;
                }
            });
            // Each shot asks for autofocus; mAutoFocusCallBack then requests one preview frame,
            // and previewCallback reposts TakePic when that frame has no readable code, forming
            // the scan loop.
            TakePic = new Runnable() {
                @Override
                public void run() {
                    if (mCamera != null)
                        mCamera.autoFocus(mAutoFocusCallBack);
                }
            };
            // Retries the connection every 20 s for as long as Reconnecting stays true; the GATT
            // callback clears the flag on connect, which ends the loop.
            Reconnect = new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(Reconnect);
                    connect(bleAddress);
                    if (Reconnecting)
                        handler.postDelayed(this, 20000);
                }
            };
            // Refreshes the time since the last change every 30 s; a change time of 0 shows
            // "00:00".
            UpdateClock = new Runnable() {
                @Override
                public void run() {
                    handler.removeCallbacks(UpdateClock);
                    tempView=findViewById(R.id.textViewUsing);
                    ((TextView) tempView).setText(ChangeDiaperTime==0?"00:00":sdf.format(new Date(System.currentTimeMillis()-ChangeDiaperTime+msTimeZone)).substring(11));
                    handler.postDelayed(this,30000);
                }
            };
            // Sends the sync snapshot to LocalDB.pushAll every para7 ms while connected; it is
            // started 5 s after configuration and removed on disconnect and in onDestroy.
            pushData = new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.removeCallbacks(pushData);
                        JSONObject jsonObject = getSyncData();
                        jsonObject.put("Act", 80); // dummy action code
                        // getSyncData stores the urine count under "urine"; here that key is
                        // replaced by the boolean wet flag.
                        jsonObject.put("urine", AppData.getBoolean("urine", false));
                        LocalDB.pushAll(jsonObject.toString());
                        // The repost sits inside the try, so an exception thrown earlier in run
                        // ends the loop until ConfigureGattService starts it again.
                        handler.postDelayed(this, para7);
                    } catch (Exception e) {
                    }
                }
            };
            // init_Message must run before any message is sent, since it replaces the handler
            // whose handleMessage does all the refreshing.
            init_Message();
            init_buffer();
            // Both connect and scanLeDevice use this adapter; connect returns early when it is
            // null.
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    /**
     * Restarts the work of the page recorded in lastTab, which onPause stopped, and restarts
     * reconnection if the link is still down.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (bleAddress==null) {
            // With no saved sensor the device page is opened first, which also starts a scan.
            findViewById(R.id.btn_setup5).callOnClick();
        } else {
            switch (lastTab) {
                // Case 0 falls through on purpose: the first visit opens the main page and then
                // posts UpdateClock as well, which removes its own duplicate.
                case 0:
                    findViewById(R.id.btn_tab1).callOnClick();
                case R.id.btn_tab1:
                    handler.post(UpdateClock);
                    break;
                case R.id.btn_setup5:
                    scanLeDevice(true);
                    break;
                case R.id.btn_setup8:
                    handler.postDelayed(TakePic, 500);
                    break;
            }
            // The Reconnect loop removed in onPause is restarted only while the link is still
            // marked as down.
            if (Reconnecting) handler.post(Reconnect);
        }
    }

    /**
     * Only page-level work and reconnection stop here; the GATT link and pushData keep running
     * while the activity is paused.
     */
    @Override
    protected void onPause() {
        handler.removeCallbacks(Reconnect);
        doOnExitTabs(lastTab);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Stops the push loop and any discovery, and closes the GATT client and the tone
        // generator, when the activity goes away.
        handler.removeCallbacks(pushData);
        if (mBluetoothAdapter != null)
            mBluetoothAdapter.cancelDiscovery();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        toneGenerator.release();
        lastTab = 0;
        super.onDestroy();
    }

    /**
     * Builds the snapshot logged with every SaveAct and sent by pushData; values come partly from
     * preferences and partly from fields, and a put failure leaves the keys added so far.
     */
    private JSONObject getSyncData() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("masterID", LocalDB.GetDeviceID());
            jsonObject.put("PooMode", PooMode);
            jsonObject.put("BatteryLevel", mBatteryLevel);
            // Temperature is sent as the text currently displayed, unit included, rather than as a
            // number.
            jsonObject.put("Temperature", ((TextView) findViewById(R.id.textViewTemperature)).getText().toString());
            jsonObject.put("NextCheckTime", AppData.getLong("NextCheckTime", 0));
            // isUrine is the boolean wet flag and urine is the saved count, which can run one
            // ahead of the UrineCount field until the next btn_tab1 refresh.
            jsonObject.put("isUrine", AppData.getBoolean("urine", false));
            jsonObject.put("urine", AppData.getInt("UrineCount", 0));
            jsonObject.put("diaper", AppData.getBoolean("diaper", false));
            jsonObject.put("ChangeDiaperTime", ChangeDiaperTime);
            jsonObject.put("CheckDiaperTime", CheckDiaperTime);
            jsonObject.put("UrineCount", UrineCount);
            jsonObject.put("UrineTime", UrineTime);
            jsonObject.put("Stocks", Stocks);
            jsonObject.put("para7",para7);
        } catch (Exception e) {
        }
        return jsonObject;
    }

    /**
     * Replaces the static handler with one whose message codes are either plain numbers (300, 500)
     * or view ids naming the part of the screen to refresh.
     */
    private void init_Message() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 300 refreshes the main page when it is showing and logs action code
                    // 3 with the diaper number and next check time.
                    case 300:
                        if (lastTab == R.id.btn_tab1)
                            handler.sendEmptyMessage(R.id.btn_tab1);
                        LocalDB.SaveAct(
                                System.currentTimeMillis(),
                                UrineCount,
                                3,
                                String.format("%06d,%d",
                                        DiaperNumber,
                                        AppData.getLong("NextCheckTime", 0)),
                                getSyncData());
                        break;
                    // Fewer than 11 diapers turn the stock count red; this matches the low-stock
                    // warning given at a change when Stocks drops below 11.
                    case R.id.textViewStocks:
                        ((TextView) RootView.findViewById(R.id.textViewStocks))
                                .setText(String.format("%3d", Stocks));
                        ((TextView) RootView.findViewById(R.id.textViewStocks))
                                .setTextColor(getResources().getColor(Stocks > 10 ? R.drawable.black : R.drawable.red));
                        break;
                    case R.id.imageViewBattery:
                        ((ImageView) RootView.findViewById(R.id.imageViewBattery))
                                .setImageLevel(mBatteryLevel);
                        break;
                    // Sent by Analysis on a detected rise, with the ambient reading in T1 and the
                    // target reading in T2.
                    case 500: // urine notice
                        long Tu;
                        boolean isUrine;
                        DiaperState = PooMode? R.drawable.anim_poo:R.drawable.anim_pee;
                        double T1 = 0, T2 = 0;
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            T1 = bundle.getDouble("T1");
                            T2 = bundle.getDouble("T2");
                        }
                        // The wet flag, once set, stays set until a check or change; otherwise it
                        // is set only when the ambient reading exceeds para9, which defaults to
                        // 34.5.
                        isUrine=AppData.getBoolean("urine", false)||(T1 > para9);
                        // The count is saved as UrineCount + 1 while the field is left unchanged;
                        // the btn_tab1 message sent below reloads the field from preferences.
                        AppData.edit().putBoolean("diaper", true)
                                .putBoolean("urine", isUrine)
                                .putLong("UrineTime", UrineTime)
                                .putInt("UrineCount", UrineCount + 1).commit();
                        // Tu is seconds since the change; for 5025 s the memo shows 1h23m45s,
                        // since 5025/3600 = 1, 5025/60 % 60 = 23 and 5025 % 60 = 45.
                        Tu = (UrineTime - ChangeDiaperTime) / 1000;
                        LocalDB.SaveAct(
                                UrineTime,
                                UrineCount + 1,
                                isUrine? 5 : 1,
                                String.format("%06d,%3.1f,%3.1f,%d,%01dh%02dm%02ds",
                                        DiaperNumber, T1, T2, mBatteryLevel,
                                        Tu / 3600, Tu / 60 % 60, Tu % 60),
                                getSyncData());
                        handler.sendEmptyMessage(R.id.btn_tab1);
                        // Each alert plays the clip once through a new MediaPlayer that releases
                        // itself when playback completes.
                        MediaPlayer mp = MediaPlayer.create(MainActivity.this, R.raw.v3);
                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                mp.release();
                            }
                        });
                        mp.start();
                        break;
                    // Redraws the main page entirely from preferences, so any handler can refresh
                    // it after saving new state.
                    case R.id.btn_tab1:
                        CheckDiaperTime = AppData.getLong("CheckDiaperTime", 0);
                        tempView=findViewById(R.id.textViewCheck);
                        ((TextView) tempView).setText(CheckDiaperTime==0?"--/-- --:--":sdf.format(new Date(CheckDiaperTime)).substring(5));
                        ChangeDiaperTime = AppData.getLong("ChangeDiaperTime", 0);
                        tempView=findViewById(R.id.textViewUsing);
                        ((TextView) tempView).setText(ChangeDiaperTime==0?"00:00":sdf.format(new Date(System.currentTimeMillis()-ChangeDiaperTime+msTimeZone)).substring(11));
                        // The alarm box shows the urine time when the wet or diaper flag is set,
                        // and the next scheduled check only when neither is set.
                        NextCheckTime = AppData.getLong("UrineTime", 0);
                        tempView = findViewById(R.id.textViewAlarm);
                        if (AppData.getBoolean("urine", false)) {
                            tempView.setBackgroundResource(R.drawable.shape_btn_urine);
                            findViewById(R.id.imageViewLogo3).setVisibility(View.VISIBLE);
                        } else if (AppData.getBoolean("diaper", false)) {
                            tempView.setBackgroundResource(R.drawable.shape_btn_alarm);
                            findViewById(R.id.imageViewLogo3).setVisibility(View.INVISIBLE);
                        } else {
                            tempView.setBackgroundResource(R.drawable.shape_btn_normal);
                            NextCheckTime = AppData.getLong("NextCheckTime", 0);
                            findViewById(R.id.imageViewLogo3).setVisibility(View.INVISIBLE);
                        }
                        ((TextView) tempView).setText(NextCheckTime==0?"--/-- --:--":sdf.format(new Date(NextCheckTime)).substring(5));
                        // The field is reloaded here, so counts saved to preferences elsewhere
                        // reach the screen and later log entries.
                        UrineCount = AppData.getInt("UrineCount", 0);
                        tempView = findViewById(R.id.textViewUrine);
                        if (UrineCount < 1)
                            DiaperState = R.drawable.anim_normal;
                        else
                            DiaperState = PooMode? R.drawable.anim_poo:R.drawable.anim_pee;
                        ((TextView) tempView).setText(isPause?"":""+UrineCount);
                        // While paused the count text is blank and the pause icon is shown in its
                        // place.
                        findViewById(R.id.imageViewPause).setVisibility(isPause?View.VISIBLE:View.INVISIBLE);
                        ((ImageView)findViewById(R.id.imageViewDiaper)).setImageResource(DiaperState);
                        break;
                }
            }
        };
    }

    /**
     * Posted for each temperature reading; it shows the ambient value and restarts the animation
     * chosen by the resId passed in, which is DiaperState at the time of posting.
     */
    class updateTemperature implements Runnable {
        double ambient;
        int resId;
        public updateTemperature (double ambientT, int id) {
            ambient=ambientT;
            resId=id;
        }
        @Override
        public void run() {
            ((TextView) findViewById(R.id.textViewTemperature)).setText(String.format("%2.1f%s", ambient, getString(R.string.dC))); // display temperature
            // The old animation is stopped before the image changes, since setImageResource
            // installs a new drawable and only the new one is restarted.
            myAnimation.stop();
            ImageView m = ((ImageView)findViewById(R.id.imageViewDiaper));
            m.setImageResource(resId);
            myAnimation=(AnimationDrawable)m.getDrawable();
            myAnimation.start();
        }
    }

    /**
     * Shows the main page and queues refreshes of the stock count and status; listeners and icon
     * sizes are set once, guarded by init[1].
     */
    private void doTab1() {
        viewFlipperRoot.setDisplayedChild(1);

        handler.sendEmptyMessage(R.id.textViewStocks);
        handler.sendEmptyMessage(R.id.btn_tab1);

        if (!init[1]) {
            findViewById(R.id.textViewUrine).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The new pause state is the opposite of the pause icon's current
                            // visibility, so each tap toggles it.
                            isPause=!findViewById(R.id.imageViewPause).isShown();
                            AppData.edit().putBoolean("isPause",isPause).commit();
                            ((TextView)v).setText(isPause?"":""+UrineCount);
                            findViewById(R.id.imageViewPause).setVisibility(isPause?View.VISIBLE:View.INVISIBLE);
                            // Action code 17 is logged when pausing and 18 when resuming.
                            LocalDB.SaveAct(
                                    System.currentTimeMillis(),
                                    UrineCount,
                                    isPause?17:18, "", getSyncData());
                            // Resuming clears the analysis buffer so detection starts again from a
                            // fresh baseline, and restarts the anuria deadline; with Anuria at 4
                            // the deadline is 14,400,000 ms ahead.
                            if (!isPause) {
                                init_buffer();
                                AnuriaTime = System.currentTimeMillis() + Anuria * 1000L * 3600L;
                            }
                        }
                    });
            findViewById(R.id.imageViewLogo3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Records a diaper change: new change time, diaper number plus one, one diaper
                    // taken from stock, count and flags cleared, and action code 2 logged.
                    ChangeDiaperTime = System.currentTimeMillis();
                    StableTime=ChangeDiaperTime+para8;
                    DiaperNumber = AppData.getInt("DiaperNumber", 0) + 1;
                    Stocks = AppData.getInt("Stocks", 0) - 1;
                    // Stock never goes below zero; with Stocks at 0 a change leaves it at 0.
                    if (Stocks < 0)
                        Stocks = 0;
                    // The one-second sleep between the two beeps runs on the UI thread, so the
                    // screen freezes for that second.
                    if (Stocks < 11) {
                        TOAST(true, getString(R.string.low_stocks));
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
                        try{
                            Thread.sleep(1000);
                        } catch (Exception e){}
                        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
                    }
                    UrineCount = 0;
                    AppData.edit().putLong("ChangeDiaperTime", ChangeDiaperTime)
                            .putInt("DiaperNumber", DiaperNumber)
                            .putInt("Stocks", Stocks)
                            .putInt("UrineCount", UrineCount)
                            .putLong("CheckDiaperTime", ChangeDiaperTime)
                            .putBoolean("diaper", false)
                            .putBoolean("urine", false).commit();
                    LocalDB.SaveAct(
                            ChangeDiaperTime,
                            UrineCount,
                            2,
                            String.format("%06d,%d", DiaperNumber, Stocks),
                            getSyncData());
                    DiaperState = R.drawable.anim_normal;
                    v.setVisibility(View.INVISIBLE);
                    handler.sendEmptyMessage(R.id.btn_tab1);
                    handler.sendEmptyMessage(R.id.textViewStocks);
                    // A running analysis is held off for para4 ms after a change, 15 minutes by
                    // default; a buffer still collecting its baseline keeps AnalysisTime at 0 and
                    // is left alone.
                    if (AnalysisTime > 0)
                        AnalysisTime = ChangeDiaperTime + para4; //new Diaper
                    ((ImageView) findViewById(R.id.imageViewTitle))
                            .setImageResource(R.drawable.icon_title1);
                    // The anuria deadline restarts at the change time.
                    AnuriaTime = ChangeDiaperTime + Anuria * 1000L * 3600;
                }
            });
            // Tapping the diaper image does the same as the change icon, even while that icon is
            // hidden, since callOnClick ignores visibility.
            findViewById(R.id.imageViewDiaper).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.imageViewLogo3).callOnClick();
                }
            });
            // Records a check: both flags are cleared, action code 4 is logged, and a running
            // analysis is held off for para6 ms.
            findViewById(R.id.textViewAlarm).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckDiaperTime = System.currentTimeMillis();
                    AppData.edit().putLong("CheckDiaperTime", CheckDiaperTime)
                            .putBoolean("diaper", false).putBoolean("urine", false)
                            .commit();
                    LocalDB.SaveAct(
                            CheckDiaperTime,
                            UrineCount,
                            4,
                            String.format("%06d", DiaperNumber),
                            getSyncData());
                    handler.sendEmptyMessage(R.id.btn_tab1);
                    if (AnalysisTime > 0)
                        AnalysisTime = CheckDiaperTime + para6;
                    ((ImageView) findViewById(R.id.imageViewTitle))
                            .setImageResource(R.drawable.icon_title1);
                }
            });
            // Runs once after the main page is laid out, squares the count view and scales the
            // three icons to their text views, then marks the page as initialised.
            viewFlipperRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            viewFlipperRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            tempView = findViewById(R.id.textViewUrine);
                            lp = tempView.getLayoutParams();
                            int w = tempView.getWidth();
                            int h = tempView.getHeight();
                            // The count view is squared to its shorter side; a 300x200 view
                            // becomes 200x200.
                            if (w > h)
                                lp.width = h;
                            else
                                lp.height = w;
                            tempView.setLayoutParams(lp);
                            tempView = findViewById(R.id.textViewAlarm);
                            h = tempView.getHeight();
                            h=(int)(h*scale);
                            Bitmap b = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.icon_diaper_clock);
                            // The alarm icon is drawn twice as wide as it is high.
                            b = Bitmap.createScaledBitmap(b, h*2, h, true);
                            ((TextView) tempView)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            new BitmapDrawable(b), null, null, null);
                            tempView = findViewById(R.id.textViewCheck);
                            h = tempView.getHeight();
                            // The reset icon is drawn at 70% of the scaled text height.
                            h=(int)(h*scale*0.7f);
                            b = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.icon_reset);
                            b = Bitmap.createScaledBitmap(b, h, h, true);
                            ((TextView) tempView)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            new BitmapDrawable(b), null, null, null);
                            tempView = findViewById(R.id.textViewUsing);
                            h = tempView.getHeight();
                            h=(int)(h*scale);
                            b = BitmapFactory.decodeResource(getResources(),
                                    R.drawable.icon_time);
                            b = Bitmap.createScaledBitmap(b, h, h, true);
                            ((TextView) tempView)
                                    .setCompoundDrawablesWithIntrinsicBounds(
                                            new BitmapDrawable(b), null, null, null);
                            init[1] = true;
                        }
                    });
        }
    }

    /**
     * Shows the action log in a list backed by a fresh cursor from LocalDB.getLog.
     */
    private void doTab2() {
        viewFlipperRoot.setDisplayedChild(2);
        // The cursor of the last visit's list is closed before a new one replaces it.
        CursorAdapter old = (CursorAdapter) ((ListView) findViewById(R.id.listViewAction)).getAdapter();
        if (old != null)
            old.getCursor().close();
        ((ListView) findViewById(R.id.listViewAction))
                .setAdapter(new CursorAdapter(
                        MainActivity.this,
                        LocalDB.getLog(), true) {
                    // Action labels are taken from actionArray, indexed by the code stored in
                    // cursor column 4.
                    String[] mActionType = getResources().getStringArray(R.array.actionArray);
                    class ViewHolder {
                        TextView item1;
                        TextView item2;
                        TextView item3;
                    }
                    @SuppressLint("InflateParams")
                    @Override
                    public View newView(Context context, Cursor cursor, ViewGroup parent) {
                        View v;
                        ViewHolder holder = new ViewHolder();
                        v = getLayoutInflater().inflate(
                                R.layout.listitem_action, null);
                        v.setTag(holder);
                        holder.item1 = (TextView) v.findViewById(R.id.textView01);
                        holder.item2 = (TextView) v.findViewById(R.id.textView02);
                        holder.item3 = (TextView) v.findViewById(R.id.textView03);
                        return v;
                    }

                    @Override
                    public void bindView(View v, Context context, Cursor cursor) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        // Column 1 holds the epoch-ms time, column 3 the count shown as text and
                        // column 4 the action code.
                        holder.item1.setText(sdf.format(new Date(cursor.getLong(1))));
                        holder.item2.setText(cursor.getString(3));
                        holder.item3.setText(mActionType[cursor.getInt(4)]);
                        // Even rows use the translucent background and odd rows the line1
                        // drawable, giving striped rows.
                        v.setBackgroundResource(
                                cursor.getPosition() % 2 == 0 ?
                                        R.drawable.translucent : R.drawable.line1);
                    }
                });
    }

    /**
     * Draws 48 horizontal bars from LocalDB.draw once the statistics page is laid out.
     */
    private void doTab3() {
        viewFlipperRoot.setDisplayedChild(3);
        viewFlipperRoot.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        viewFlipperRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        // Entries 0 to 47 are bar values and entry 48 is the divisor that scales
                        // them.
                        int[] count = LocalDB.draw();
                        ViewGroup vg = (ViewGroup) findViewById(R.id.textViewStatistics);
                        int w = vg.getWidth();
                        for (int i=0; i<48; i++) {
                            tempView=vg.getChildAt(i).findViewById(R.id.value);
                            lp = tempView.getLayoutParams();
                            // The product comes before the division to keep precision: with w =
                            // 600, count[48] = 20 and count[i] = 5 the bar is 150 px wide.
                            lp.width=count[i]*w/count[48];
                            tempView.setLayoutParams(lp);
                            ((TextView) tempView).setText(""+count[i]);
                        }
                    }
                });
    }

    /**
     * Fills the eight body fields from preferences and saves them as a group.
     */
    private void doTab4() {
        viewFlipperRoot.setDisplayedChild(4);
        ((EditText)findViewById(R.id.editTextBody1)).setText(AppData.getString("body1",""));
        ((EditText)findViewById(R.id.editTextBody2)).setText(AppData.getString("body2",""));
        ((EditText)findViewById(R.id.editTextBody3)).setText(AppData.getString("body3",""));
        ((EditText)findViewById(R.id.editTextBody4)).setText(AppData.getString("body4",""));
        ((EditText)findViewById(R.id.editTextBody5)).setText(AppData.getString("body5",""));
        ((EditText)findViewById(R.id.editTextBody6)).setText(AppData.getString("body6",""));
        ((EditText)findViewById(R.id.editTextBody7)).setText(AppData.getString("body7",""));
        ((EditText)findViewById(R.id.editTextBody8)).setText(AppData.getString("body8",""));
        findViewById(R.id.textViewSaveBody).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String body1=((EditText) findViewById(R.id.editTextBody1)).getText().toString();
                    String body2=((EditText) findViewById(R.id.editTextBody2)).getText().toString();
                    String body3=((EditText) findViewById(R.id.editTextBody3)).getText().toString();
                    String body4=((EditText) findViewById(R.id.editTextBody4)).getText().toString();
                    String body5=((EditText) findViewById(R.id.editTextBody5)).getText().toString();
                    String body6=((EditText) findViewById(R.id.editTextBody6)).getText().toString();
                    String body7=((EditText) findViewById(R.id.editTextBody7)).getText().toString();
                    String body8=((EditText) findViewById(R.id.editTextBody8)).getText().toString();
                    // Double.valueOf throws on non-numeric text and the catch swallows it, so
                    // nothing is saved unless every non-empty field is a number; empty fields are
                    // allowed.
                    if (!body1.isEmpty()) Double.valueOf(body1);
                    if (!body2.isEmpty()) Double.valueOf(body2);
                    if (!body3.isEmpty()) Double.valueOf(body3);
                    if (!body4.isEmpty()) Double.valueOf(body4);
                    if (!body5.isEmpty()) Double.valueOf(body5);
                    if (!body6.isEmpty()) Double.valueOf(body6);
                    if (!body7.isEmpty()) Double.valueOf(body7);
                    if (!body8.isEmpty()) Double.valueOf(body8);
                    AppData.edit().putString("body1",body1).putString("body2",body2)
                            .putString("body3",body3).putString("body4",body4)
                            .putString("body5",body5).putString("body6",body6)
                            .putString("body7",body7).putString("body8",body8)
                            .commit();
                    // Action code 10 logs all eight values in one memo string.
                    LocalDB.SaveAct(
                            System.currentTimeMillis(),
                            UrineCount,
                            10,
                            String.format(" %s, %s, %s, %s, %s, %s, %s, %s",
                                    body1, body2, body3, body4, body5, body6, body7, body8),
                            getSyncData());
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shows a page that needs no setup.
     */
    private void doTab5() {
        viewFlipperRoot.setDisplayedChild(5);
    }

    /**
     * Stock editor: Add folds the count field into the stock field, and Save stores the result and
     * logs it.
     */
    private void doSetup1() {
        viewFlipperRoot.setDisplayedChild(6);
        ((EditText) findViewById(R.id.editTextStocks))
                .setText("" + AppData.getInt("Stocks", 0));
        ((EditText) findViewById(R.id.editTextCount)).setText("0");
        findViewById(R.id.textViewAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    int a = Integer.parseInt(((EditText) findViewById(R.id.editTextStocks))
                            .getText().toString());
                    int b = Integer.parseInt(((EditText) findViewById(R.id.editTextCount))
                            .getText().toString());
                    // The sum is clamped to 0..999; 995 plus 10 gives 999, and 3 plus -5 gives 0.
                    int c = a + b;
                    ((EditText) findViewById(R.id.editTextStocks))
                            .setText("" + (c < 0 ? 0 : (c > 999 ? 999 : c)));
                    ((EditText) findViewById(R.id.editTextCount))
                            .setText("0");
                } catch (Exception e) {
                }
            }
        });
        findViewById(R.id.textViewSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Text that is not a number throws and is ignored, leaving stock unchanged.
                    Stocks = Integer.parseInt(((EditText) findViewById(R.id.editTextStocks))
                            .getText().toString());
                    AppData.edit().putInt("Stocks", Stocks).commit();
                    LocalDB.SaveAct(
                            System.currentTimeMillis(),
                            UrineCount,
                            7,
                            String.format("%d", Stocks),
                            getSyncData());
                    handler.sendEmptyMessage(R.id.textViewStocks);
                    // After saving, the view returns to the tab5 page.
                    findViewById(R.id.btn_tab5).callOnClick();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shows the 24 hourly check toggles and the anuria spinner; changes take effect at once and
     * are logged in doOnExitTabs.
     */
    private void doSetup2() {
        viewFlipperRoot.setDisplayedChild(7);

        sCheckHour=AppData.getString("CheckHour","000000000000000000000000");
        View.OnClickListener clockListener=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean b;
                // Each hour view carries its hour index as its tag, and toggling rewrites that
                // character of sCheckHour to '1' or '0'.
                v.setSelected(b=(!v.isSelected()));
                char[] c=sCheckHour.toCharArray();
                c[(int)v.getTag()]=b?'1':'0';
                sCheckHour=new String(c);
                // The alarm receiver is rescheduled from the new string, and the next check time
                // it returns is saved for the main page.
                NextCheckTime=DiaperAlarmReceiver.setAlarm(getApplication(),sCheckHour);
                AppData.edit().putString("CheckHour",sCheckHour).putLong("NextCheckTime",NextCheckTime).commit();
            }
        };

        View cb[] = {
                findViewById(R.id.textViewTime00),
                findViewById(R.id.textViewTime01),
                findViewById(R.id.textViewTime02),
                findViewById(R.id.textViewTime03),
                findViewById(R.id.textViewTime04),
                findViewById(R.id.textViewTime05),
                findViewById(R.id.textViewTime06),
                findViewById(R.id.textViewTime07),
                findViewById(R.id.textViewTime08),
                findViewById(R.id.textViewTime09),
                findViewById(R.id.textViewTime10),
                findViewById(R.id.textViewTime11),
                findViewById(R.id.textViewTime12),
                findViewById(R.id.textViewTime13),
                findViewById(R.id.textViewTime14),
                findViewById(R.id.textViewTime15),
                findViewById(R.id.textViewTime16),
                findViewById(R.id.textViewTime17),
                findViewById(R.id.textViewTime18),
                findViewById(R.id.textViewTime19),
                findViewById(R.id.textViewTime20),
                findViewById(R.id.textViewTime21),
                findViewById(R.id.textViewTime22),
                findViewById(R.id.textViewTime23)
        };

        // Tags and selection are set before the listener, so a redrawn page reflects the saved
        // string.
        for (int i=0; i<24; i++) {
            cb[i].setTag(i);
            cb[i].setSelected(sCheckHour.charAt(i)=='1');
            cb[i].setOnClickListener(clockListener);
        }

        Spinner spinner=(Spinner) findViewById(R.id.spinner);

        CharSequence[] spnList = getResources().getStringArray(R.array.arrayAnuria);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, R.layout.spinner_title, spnList);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(AppData.getInt("Anuria", 0));
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only the spinner position is saved here; doOnExitTabs loads it into Anuria and
                // restarts the deadline when the page is left.
                AppData.edit().putInt("Anuria", position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Fills the address field, disables the send button, and starts a thread that writes the
     * export files; the button is enabled only after every file is written.
     */
    private void doSetup3() {
        viewFlipperRoot.setDisplayedChild(8);

        EmailAddress = AppData.getString("Email", "");
        ((EditText) findViewById(R.id.editTextEmail)).setText(EmailAddress);
        tempView=findViewById(R.id.textViewSent);
        tempView.setEnabled(false);
        ((TextView)tempView).setText(getResources().getString(R.string.dump));
        tempView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An address that fails isEmail is rejected with a toast and cleared; otherwise a
                // send intent is built with every exported file attached.
                EmailAddress = ((EditText) findViewById(R.id.editTextEmail))
                        .getText().toString();
                if (!isEmail(EmailAddress)) {
                    TOAST(true, getString(R.string.noEmail));
                    EmailAddress = "";
                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.emailSubject));
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.emailSubject));
                    String[] tos = {EmailAddress};
                    intent.putExtra(Intent.EXTRA_EMAIL, tos);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachUris);
                    intent.setType("application/csv");
                    // If no app handles the send intent, startActivity throws and the user is
                    // taken to add an account.
                    try {
                        startActivity(intent);
                    } catch (Exception e) { // no email account set
                        TOAST(true, getString(R.string.PleaseSetEmail));
                        startActivity(new Intent(Settings.ACTION_ADD_ACCOUNT));
                    }
                }
            }
        });
        // The export runs off the UI thread, and its results reach the view through handler posts.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Leaving the page sets stopExporting, which aborts the row loops below.
                stopExporting=false;
                String FileName, error = "";
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
                String s = LocalDB.GetDeviceID();
                s=s.replaceAll(":", "");
                // File names are "log-" or "raw-", then the device ID with colons removed, a dash,
                // the date as yyyyMMdd, and ".txt".
                s += '-' + sdf.format(new Date()) + ".txt";
                // Files from earlier exports are deleted first and attachUris cleared, so the
                // attachment list holds only this run's files.
                delFiles();
                File target = getExternalFilesDir(null);
                FileName = target + File.separator + "log-" + s;
                String[] mActionType = getResources().getStringArray(R.array.actionArray);
                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                Cursor c = LocalDB.dump("act_data");
                BufferedWriter bw = null;
                try {
                    bw = new BufferedWriter(new FileWriter(FileName, false));
                    bw.write(String.format("%s,%s,%s,%s\r\n",
                            getString(R.string.dbDateTime),
                            getString(R.string.dbCount),
                            getString(R.string.dbState),
                            getString(R.string.dbMemo)));
                    // Each row is written as time, count, action label and memo, separated by
                    // commas and ended by CRLF.
                    for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                        bw.write(sdf.format(new Date(c.getLong(1)))
                                + "," + c.getInt(3)
                                + "," + mActionType[c.getInt(4)]
                                + "," + c.getString(2) + "\r\n");
                        // throw null raises a NullPointerException to reach the catch, so an
                        // aborted export counts as an error.
                        if (stopExporting) {
                            bw.close();
                            throw null;
                        }
                    }
                    bw.close();
                    // A file is attached only after it was written completely.
                    attachUris.add(Uri.parse("file://" + FileName));
                } catch (Exception e) {
                    // The failed file name is recorded, so the run ends on the error branch.
                    error += "\n" + FileName;
                    // A failed write skips the close above, so the file is closed here.
                    try { if (bw != null) bw.close(); } catch (Exception x) {}
                }
                c.close();

                FileName = target + File.separator + "raw-" + s;
                sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                // Raw readings are exported only when saveRAW is on; otherwise only the log file
                // is produced.
                if (saveRAW) {
                    c = LocalDB.dump("raw_data");
                    try {
                        bw = new BufferedWriter(new FileWriter(FileName, false));
                        bw.write(String.format("%s,T1,T2\r\n",
                                getString(R.string.dbDateTime)));
                        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                            bw.write(sdf.format(new Date(c.getLong(1)))
                                    + "," + c.getString(2)
                                    + "," + c.getString(3)
                                    + "\r\n");
                            if (stopExporting) {
                                bw.close();
                                throw null;
                            }
                        }
                        bw.close();
                        attachUris.add(Uri.parse("file://" + FileName));
                    } catch (Exception e) {
                        error += "\n" + FileName;
                        try { if (bw != null) bw.close(); } catch (Exception x) {}
                    }
                    c.close();
                }
                // With no error the send button is enabled and its text changes to the sent label.
                if (error.isEmpty()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tempView=findViewById(R.id.textViewSent);
                            tempView.setEnabled(true);
                            ((TextView)tempView).setText(getResources().getString(R.string.sent));
                        }
                    });
                } else {
                    // On any error all export files are removed; the error text is shown only when
                    // the export was not stopped by leaving the page.
                    delFiles();
                    if (!stopExporting) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                tempView=findViewById(R.id.textViewSent);
                                ((TextView)tempView).setText(getResources().getString(R.string.dumpError));
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Accepts a local part of letters, digits, underscore, dash and dot, then a domain of dotted
     * labels or a bracketed numeric prefix, ending in 2-4 letters or 1-3 digits.
     */
    private boolean isEmail(String string) {
        final String emailPattern = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
        Pattern p = Pattern.compile(emailPattern);
        Matcher m = p.matcher(string);
        return m.matches();
    }

    /**
     * Empties the app's external files directory and the attachment list, so on-disk files and
     * attachUris change together.
     */
    private void delFiles() {
        File[] files = getExternalFilesDir(null).listFiles();
        if (files != null)
            for (File file: files)
                file.delete();
        attachUris.clear();
    }

    /**
     * Shows the client list from client_data with push toggles, editable titles and delete
     * buttons.
     */
    private void doSetup4() {
        viewFlipperRoot.setDisplayedChild(9);
        findViewById(R.id.textViewScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera page is opened only while fewer than 10 clients are listed.
                if (((ListView) findViewById(R.id.listViewClient)).getCount() < 10) {
                    findViewById(R.id.btn_setup8).callOnClick();
                }
            }
        });
        // The cursor of the last visit's list is closed before a new one replaces it.
        CursorAdapter old = (CursorAdapter) ((ListView) findViewById(R.id.listViewClient)).getAdapter();
        if (old != null)
            old.getCursor().close();
        ((ListView) findViewById(R.id.listViewClient))
                .setAdapter(new CursorAdapter(
                        MainActivity.this,
                        LocalDB.dump("client_data"),
                        true) {
                    class ViewHolder {
                        ImageView item1;
                        EditText item2;
                        ImageView item3;
                        TextWatcher watcher;
                    }

                    @SuppressLint("InflateParams")
                    @Override
                    public View newView(Context context, Cursor cursor, ViewGroup parent) {
                        View v;
                        ViewHolder holder = new ViewHolder();
                        v = getLayoutInflater().inflate(
                                R.layout.listitem_client, null);
                        v.setTag(holder);
                        holder.item1 = (ImageView) v.findViewById(R.id.imageViewPush);
                        holder.item2 = (EditText) v.findViewById(R.id.editTextClient);
                        holder.item3 = (ImageView) v.findViewById(R.id.imageViewDelete);
                        return v;
                    }

                    @Override
                    public void bindView(View v, Context context, Cursor cursor) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        // Column 4 is the push state (1 means on), column 6 the client ID, column
                        // 3 the title and column 1 the value passed to delClient.
                        boolean b = cursor.getInt(4) == 1;
                        final String clientID = cursor.getString(6);
                        holder.item1.setImageResource(b ? R.drawable.pushon : R.drawable.pushoff);
                        holder.item1.setSelected(b);
                        holder.item1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean b = v.isSelected();
                                // The new state is the opposite of the current selection, saved as
                                // 1 for on and 0 for off.
                                LocalDB.setClientState(clientID, b ? 0 : 1);
                                ((ImageView) v).setImageResource(b ? R.drawable.pushoff : R.drawable.pushon);
                                v.setSelected(!b);
                            }
                        });
                        // A recycled row first drops the watcher of the client it showed before.
                        holder.item2.removeTextChangedListener(holder.watcher);
                        holder.item2.setText(cursor.getString(3));
                        holder.item2.addTextChangedListener(
                                holder.watcher = new TextWatcher() {
                                    @Override
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    }

                                    @Override
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                    }

                                    @Override
                                    public void afterTextChanged(Editable s) {
                                        // An emptied title is not saved, so clearing the field
                                        // keeps the stored title.
                                        if (s.length() > 0)
                                            LocalDB.setClientTitle(clientID, s.toString());
                                    }
                                });
                        // The column-1 value is kept in the delete view's drawing-cache background
                        // colour and read back when that view is clicked.
                        holder.item3.setDrawingCacheBackgroundColor(cursor.getInt(1));
                        holder.item3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int t = v.getDrawingCacheBackgroundColor();
                                // After deleting, the page rebuilds itself, and the rebuild closes
                                // the old cursor.
                                LocalDB.delClient(t, clientID);
                                doSetup4();
                            }
                        });
                    }
                });
    }

    /**
     * Device page: requests location permission for scanning on Android 6 and later, then lists
     * scan results and lets the user choose, forget or rescan.
     */
    private void doSetup5() {
        viewFlipperRoot.setDisplayedChild(10);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission
                        .ACCESS_COARSE_LOCATION)) {
                    TOAST(true, getString(R.string.requestPermissions));
                }
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST);
            }
        }
        ((TextView) findViewById(R.id.TextViewDevice))
                .setText(AppData.getString("BleDeviceName", ""));
        ((ListView) findViewById(R.id.listViewDevice))
                .setAdapter(
                        new ArrayAdapter<String>(
                                this,
                                0, ListData) {
                            @SuppressLint("InflateParams")
                            @Override
                            public View getView(int position, View v, ViewGroup parent) {
                                if (v == null) {
                                    v = getLayoutInflater().inflate(R.layout.listitem_device, null);
                                }
                                // Each entry reads "rssi/name/address", built in mLeScanCallback.
                                String d = getItem(position);
                                ((TextView) v.findViewById(R.id.textViewDevice)).setText(d);
                                // Click to set device
                                v.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Picking a row stops the scan, saves the address and
                                        // name, starts the reconnect loop, and rescans, which now
                                        // skips the chosen address.
                                        scanLeDevice(false);
                                        String info = ((TextView) v.findViewById(R.id.textViewDevice)).getText().toString();
                                        if (!info.equals(getString(R.string.ble_no_new_discover))) {
                                            // For "-52/Tag/<address>" the address is the text
                                            // after the last slash and the saved name
                                            // "Tag/<address>" is the text after the first slash.
                                            bleAddress = info.substring(info.lastIndexOf("/") + 1);
                                            String device = info.substring(info.indexOf("/") + 1);
                                            ((TextView) findViewById(R.id.TextViewDevice)).setText(device);
                                            AppData.edit().putString("bleAddress", bleAddress)
                                                    .putString("BleDeviceName", device).commit();
                                            Reconnecting = true;
                                            handler.post(Reconnect);
                                            scanLeDevice(true);
                                        }
                                    }
                                });
                                // A row is picked automatically when its RSSI magnitude is below
                                // para10; with para10 = 45, an RSSI of -40 is picked and -60 is
                                // not, and a row without a slash is skipped.
                                int i = d.indexOf("/");
                                if (i>0&&para10>Integer.valueOf(d.substring(d.indexOf("-")+1,i)))
                                    v.callOnClick();
                                return v;
                            }
                        });
        // A new search starts only when no scan is running.
        findViewById(R.id.textViewSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mScanning)
                    scanLeDevice(true);
            }
        });
        findViewById(R.id.imageViewDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.TextViewDevice).performLongClick();
            }
        });
        // Forgetting the device clears the saved address and name, closes the GATT link, stops
        // reconnecting and starts a new scan.
        findViewById(R.id.TextViewDevice).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                scanLeDevice(false);
                ((TextView) v).setText("");
                bleAddress = null;
                AppData.edit().putString("bleAddress", null)
                        .putString("BleDeviceName","").commit();
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.close();
                    mBluetoothGatt = null;
                }
                Reconnecting=false;
                handler.removeCallbacks(Reconnect);
                scanLeDevice(true);
                return false;
            }
        });
    }

    /**
     * Starting a scan clears the list and stops it after SCAN_PERIOD, adding a placeholder row
     * when nothing was found; disabling just stops the scan.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            mScanning = true;
            findViewById(R.id.textViewSearch).setEnabled(false);
            ListData.clear();
            // The list refresh is posted to the handler, since the adapter must be notified from
            // the UI thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((BaseAdapter) ((ListView) findViewById(R.id.listViewDevice)).getAdapter()).notifyDataSetChanged();
                }
            });
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            // After 5 s the scan is stopped and the search button enabled again; stopping a scan
            // that already ended does no harm.
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            if (ListData.isEmpty()) {
                                ListData.add(getString(R.string.ble_no_new_discover));
                                ((BaseAdapter) ((ListView) findViewById(R.id.listViewDevice)).getAdapter()).notifyDataSetChanged();
                            }
                            findViewById(R.id.textViewSearch).setEnabled(true);
                            mScanning = false;
                        }
                    }, SCAN_PERIOD);
        } else {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mScanning = false;
        }
    }

    /**
     * Shows the app version and wires the contact mail and the two web links from string
     * resources.
     */
    private void doSetup6() {
        viewFlipperRoot.setDisplayedChild(11);
        try {
            PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.textViewApp))
                    .setText(getString(R.string.about1) + i.versionName);
        } catch (Exception e) {
        }
        findViewById(R.id.textViewMail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(getString(R.string.strContactEmail));
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.strEmailSubject));
                it.putExtra(Intent.EXTRA_TEXT, getString(R.string.strEmailContent));
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(it);
            }
        });
        findViewById(R.id.textViewWeb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.strContactUrl);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        findViewById(R.id.textViewWeb2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = getString(R.string.strContactHelp);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
    }

    private void doSetup7() {
        viewFlipperRoot.setDisplayedChild(12);
    }

    /**
     * Camera page for client codes; without camera permission it asks for it, goes back to the
     * client list, and sets restartCamera so the next visit rebuilds the page.
     */
    private void doSetup8() { // Bar code reader
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission
                        .CAMERA)) {
                    TOAST(true, getString(R.string.requestPermissions));
                }
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.CAMERA}, 
                        MY_PERMISSIONS_REQUEST);
                // The return to the client list is posted, so it runs after the current click has
                // finished.
                new Handler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.btn_setup4).callOnClick(); // return client
                            }
                        });
                restartCamera = true;
                return;
            }
            if (restartCamera) {
                restartCamera = false;
                // The camera page at child 13 is replaced with a newly inflated layout before it
                // is shown.
                viewFlipperRoot.removeViewAt(13);
                viewFlipperRoot.addView(
                        View.inflate(this, R.layout.layout_setup8, null),
                        13);
            }
        }
        viewFlipperRoot.setDisplayedChild(13);
        // The surface callback and preview sizing are set up only on the first visit, guarded by
        // init[9].
        if (!init[9]) {
            SurfaceHolder holder = ((SurfaceView) findViewById(R.id.SurfaceView01)).getHolder();
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            holder.addCallback(mySurfaceHolderCallback);
            viewFlipperRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    viewFlipperRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    tempView = RootView.findViewById(R.id.CameraLayout);
                    int w = tempView.getWidth();
                    int h = tempView.getHeight();
                    tempView = RootView.findViewById(R.id.PreViewLayout);
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) tempView.getLayoutParams();
                    p.width = w;
                    // The preview keeps the 640:480 frame ratio turned to portrait and is centred
                    // with equal negative margins; for w = 480 and h = 400, height is 640 and each
                    // margin is -120.
                    p.height = w * CameraWidth / CameraHeight;
                    int m = (p.height - h) / -2;
                    p.topMargin = m;
                    p.bottomMargin = m;
                    tempView.setLayoutParams(p);
                    init[9] = true;
                }
            });
        }
    }

    /**
     * Hidden parameter page, opened by the third long press; fields show time values in the units
     * typed in: para3 in seconds, para4, para6, para7 and para8 in minutes.
     */
    private void doSetup0() {
        viewFlipperRoot.setDisplayedChild(14);
        ((EditText) findViewById(R.id.editTextP1)).setText(""+AppData.getInt("para1", 0));
        ((EditText) findViewById(R.id.editTextP2)).setText(""+AppData.getFloat("para2", 0));
        ((EditText) findViewById(R.id.editTextP3)).setText(""+AppData.getInt("para3", 0)/1000);
        ((EditText) findViewById(R.id.editTextP4)).setText(""+AppData.getInt("para4", 0)/60000);
        ((EditText) findViewById(R.id.editTextP5)).setText(""+AppData.getFloat("para5", 0));
        ((EditText) findViewById(R.id.editTextP6)).setText(""+AppData.getInt("para6", 0)/60000);
        ((EditText) findViewById(R.id.editTextP7)).setText(""+AppData.getInt("para7", 0)/60000);
        ((EditText) findViewById(R.id.editTextP8)).setText(""+AppData.getLong("para8", 0)/60000L);
        ((EditText) findViewById(R.id.editTextP9)).setText(""+AppData.getFloat("para9", 0));
        ((EditText) findViewById(R.id.editTextP10)).setText(""+AppData.getInt("para10", 0));
        ((ToggleButton)findViewById(R.id.toggleButton1)).setChecked(AppData.getBoolean("saveRAW", false));
        ((ToggleButton)findViewById(R.id.toggleButton2)).setChecked(AppData.getBoolean("PooMode", false));

        findViewById(R.id.textViewSaveP).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            int N1 = Integer.valueOf(((EditText) findViewById(R.id.editTextP1)).getText().toString());
                            float N2 = Float.valueOf(((EditText) findViewById(R.id.editTextP2)).getText().toString());
                            int N3 = Integer.valueOf(((EditText) findViewById(R.id.editTextP3)).getText().toString());
                            int N4 = Integer.valueOf(((EditText) findViewById(R.id.editTextP4)).getText().toString());
                            float N5 = Float.valueOf(((EditText) findViewById(R.id.editTextP5)).getText().toString());
                            int N6 = Integer.valueOf(((EditText) findViewById(R.id.editTextP6)).getText().toString());
                            int N7 = Integer.valueOf(((EditText) findViewById(R.id.editTextP7)).getText().toString());
                            long N8 = Long.valueOf(((EditText) findViewById(R.id.editTextP8)).getText().toString());
                            float N9 = Float.valueOf(((EditText) findViewById(R.id.editTextP9)).getText().toString());
                            int N10 = Integer.valueOf(((EditText) findViewById(R.id.editTextP10)).getText().toString());
                            boolean B1 = ((ToggleButton)findViewById(R.id.toggleButton1)).isChecked();
                            boolean B2 = ((ToggleButton)findViewById(R.id.toggleButton2)).isChecked();
                            // A product of the first seven values that is zero or below rejects
                            // the whole save through throw null and the empty catch; a single zero
                            // is enough.
                            if (N1*N2*N3*N4*N5*N6*N7<=0)
                                throw null;
                            // Times are stored in milliseconds: para3 as seconds × 1000, the
                            // others as minutes × 60000, and para7 falls back to one minute when
                            // N7 is below 1.
                            AppData.edit().putInt("para1", N1)
                                    .putFloat("para2", N2)
                                    .putInt("para3", N3*1000)
                                    .putInt("para4", N4*60000)
                                    .putFloat("para5", N5)
                                    .putInt("para6", N6*60000)
                                    .putInt("para7", N7<1?60000:N7*60000)
                                    .putLong("para8", N8*60000L)
                                    .putFloat("para9", N9)
                                    .putInt("para10", N10)
                                    .putBoolean("saveRAW", B1)
                                    .putBoolean("PooMode", B2)
                                    .commit();
                            para1 = AppData.getInt("para1", 0);
                            para2 = AppData.getFloat("para2", 0);
                            para3 = AppData.getInt("para3", 0);
                            para4 = AppData.getInt("para4", 0);
                            para5 = AppData.getFloat("para5", 0);
                            para6 = AppData.getInt("para6", 0);
                            para7 = AppData.getInt("para7", 0);
                            para8 = AppData.getLong("para8", 0);
                            para9 = AppData.getFloat("para9", 0);
                            para10= AppData.getInt("para10", 0);
                            saveRAW=AppData.getBoolean("saveRAW",false);
                            PooMode=AppData.getBoolean("PooMode",false);
                            // Turning raw saving off also clears the stored raw readings.
                            if (!saveRAW) LocalDB.clearT();
                            // The buffer is rebuilt so a new para1 takes effect, and detection
                            // starts again from a fresh baseline.
                            init_buffer();
                            LocalDB.SaveAct(
                                    System.currentTimeMillis(),
                                    UrineCount,
                                    9,
                                    String.format("%d,%f,%d,%d,%f,%d,%d,%d,%f,%d,%s,%s",
                                            N1, N2, N3, N4, N5, N6, N7, N8, N9, N10,
                                            saveRAW?"Y":"N",
                                            PooMode?"Y":"N"),
                                    getSyncData());
                            findViewById(R.id.btn_tab5).callOnClick();
                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Stops or saves the work of the page being left; it runs before a new page opens and again in
     * onPause.
     */
    private void doOnExitTabs(int lastId) {
        switch (lastId) {
            case R.id.btn_tab1:
                handler.removeCallbacks(UpdateClock);
                break;
            case R.id.btn_setup2:
                // Leaving the schedule page applies the chosen anuria hours, restarts the
                // deadline, and logs action code 8 with the hour string and the anuria value
                // appended.
                Anuria = AppData.getInt("Anuria",0);
                AnuriaTime = System.currentTimeMillis() + Anuria * 1000L * 3600L;
                LocalDB.SaveAct(
                        System.currentTimeMillis(),
                        UrineCount,
                        8,
                        sCheckHour+Anuria,
                        getSyncData());
                break;
            case R.id.btn_setup3:
                // Aborts a running export and saves whatever address is in the field.
                stopExporting=true;
                AppData.edit().putString("Email",
                        ((EditText) findViewById(R.id.editTextEmail)).getText().toString()
                ).commit();
                break;
            case R.id.btn_setup5:
                scanLeDevice(false);
                break;
            case R.id.btn_setup8: // stop taking pictures
                // Removing pending shots ends the scan loop, and previewCallback no longer reposts
                // once lastTab has changed.
                handler.removeCallbacks(TakePic);
                break;
        }
    }

    /**
     * Connection is tried only while Reconnecting is true and both an adapter and an address
     * exist; an earlier GATT client is closed first, so only one is ever open.
     */
    private void connect(String address) {
        if (!Reconnecting||mBluetoothAdapter == null || address == null) {
            return;
        }

        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return;
        }

        // autoConnect is false, so a failed attempt ends with a disconnect callback and the
        // Reconnect loop tries again.
        mBluetoothGatt = device.connectGatt(getApplicationContext(), false, btCallback);
        if (mBluetoothGatt != null) {
            mBluetoothGatt.connect();
        }
    }

    /**
     * Queues the sensor setup in order (connection parameters, enable, period, data notifications,
     * battery notifications), logs action code 14, and starts pushData 5 s later.
     */
    private void ConfigureGattService(BluetoothGatt btGatt) {
        setConnectionParameters(btGatt, UUID_CON_SERV, UUID_CON_CON2);
        write(btGatt, UUID_IRT_SERV, UUID_IRT_CONF, true);
        writePeri(btGatt, UUID_IRT_SERV, UUID_IRT_PERI);
        notify(btGatt, UUID_IRT_SERV, UUID_IRT_DATA, true);
        notify(btGatt, UUID_BAT_SERV, UUID_BAT_DATA, true);
        LocalDB.SaveAct(System.currentTimeMillis(), UrineCount, 14, "", getSyncData());
        handler.postDelayed(pushData, 5000);
    }

    /**
     * Writes eight bytes to the connection characteristic: the two intervals, byte 4 set to 1,
     * byte 5 left at 0, and the supervision timeout in bytes 6-7.
     */
    private void setConnectionParameters(final BluetoothGatt btGatt, final UUID uuidConServ, final UUID uuidCon) {
        writeQueue.queueRunnable(
                new Runnable() {
                    @Override
                    public void run() {
                        BluetoothGattService serv = btGatt.getService(uuidConServ);
                        BluetoothGattCharacteristic config = serv.getCharacteristic(uuidCon);
                        byte[] value = new byte[8];
                        value[0] = BTUtils.loUint16(OAD_CONN_MIN_INTERVAL);
                        value[1] = BTUtils.hiUint16(OAD_CONN_MIN_INTERVAL);
                        value[2] = BTUtils.loUint16(OAD_CONN_MAX_INTERVAL);
                        value[3] = BTUtils.hiUint16(OAD_CONN_MAX_INTERVAL);
                        value[4] = 1;
                        value[6] = BTUtils.loUint16(OAD_SUPERVISION_TIMEOUT);
                        value[7] = BTUtils.hiUint16(OAD_SUPERVISION_TIMEOUT);
                        config.setValue(value);
                        btGatt.writeCharacteristic(config);
                    }
                }
        );
    }

    /**
     * Queues a one-byte write to a configuration characteristic, 1 to enable and 0 to disable.
     */
    private void write(final BluetoothGatt btGatt, final UUID uuid_serv, final UUID uuid_conf, final boolean enable) {
        writeQueue.queueRunnable(
                new Runnable() {
                    @Override
                    public void run() {
                        BluetoothGattService serv = btGatt.getService(uuid_serv);
                        BluetoothGattCharacteristic config = serv.getCharacteristic(uuid_conf);
                        byte[] code = getConfigValues(enable);
                        config.setValue(code);
                        btGatt.writeCharacteristic(config);
                    }
                }
        );
    }

    protected byte[] getConfigValues(boolean enable) {
        return new byte[]{(byte) (enable ? 0x01 : 0x00)};
    }

    /**
     * Queues a one-byte write to the period characteristic.
     */
    private void writePeri(final BluetoothGatt btGatt, final UUID uuid_serv, final UUID uuid_conf) {
        writeQueue.queueRunnable(
                new Runnable() {
                    @Override
                    public void run() {
                        BluetoothGattService serv = btGatt.getService(uuid_serv);
                        BluetoothGattCharacteristic config = serv.getCharacteristic(uuid_conf);
                        byte[] bytes = {(byte) 0xfa};
                        config.setValue(bytes);
                        btGatt.writeCharacteristic(config);
                    }
                });
    }

    /**
     * Enabling takes both steps: setCharacteristicNotification turns on local delivery, and the
     * CCC descriptor write asks the peripheral to send notifications.
     */
    private void notify(final BluetoothGatt btGatt, final UUID uuid_serv, final UUID uuid_data, final boolean enable) {
        writeQueue.queueRunnable(
                new Runnable() {
                    @Override
                    public void run() {
                        BluetoothGattService serv = btGatt.getService(uuid_serv);
                        BluetoothGattCharacteristic config = serv.getCharacteristic(uuid_data);
                        btGatt.setCharacteristicNotification(config, enable);
                        BluetoothGattDescriptor configCCC = config.getDescriptor(UUID_CCC);
                        configCCC.setValue(enable ?
                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        btGatt.writeDescriptor(configCCC);
                    }
                }
        );
    }

    /**
     * True while the link is down and retries should run; it starts true so the first Reconnect
     * post can connect, and onConnectionStateChange clears and sets it.
     */
    private boolean Reconnecting = true;
    /** The GATT callbacks come on a binder thread, so the title icon is set on the UI thread. */
    private final Runnable showDisconnected = new Runnable() {
        @Override
        public void run() {
            ((ImageView)findViewById(R.id.imageViewTitle)).setImageResource(R.drawable.icon_title0);
        }
    };
    /**
     * Runs on a binder thread; UI work is posted to the handler, and writeQueue moves on when a
     * write callback calls issue.
     */
    private final BluetoothGattCallback btCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    handler.removeCallbacks(Reconnect);
                    // Services are discovered only on the first connect after a loss; a second
                    // connected report while the flag is already false does nothing.
                    if (Reconnecting) {
                        Reconnecting =false;
                        writeQueue.flush();
                        LocalDB.SaveAct(
                                System.currentTimeMillis(), 
                                UrineCount, 
                                12, 
                                "", 
                                getSyncData());
                        gatt.discoverServices();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // On a disconnect pending writes are dropped, action code 11 is logged,
                    // pushing stops, and a retry is scheduled for 10 s later.
                    writeQueue.flush();
                    LocalDB.SaveAct(
                            System.currentTimeMillis(),
                            UrineCount,
                            11,
                            "",
                            getSyncData());
                    handler.removeCallbacks(pushData);
                    Reconnecting =true;
                    handler.postDelayed(Reconnect, 10000);
                    handler.post(showDisconnected);
                }
            } else { // link lost with an error status, e.g. 8, the connection timeout
                writeQueue.flush();
                LocalDB.SaveAct(
                        System.currentTimeMillis(),
                        UrineCount,
                        11,
                        "",
                        getSyncData());
                handler.removeCallbacks(pushData);
                Reconnecting =true;
                handler.postDelayed(Reconnect, 10000);
                handler.post(showDisconnected);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Queued writes left from before are dropped before the setup sequence is queued.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                writeQueue.flush();
                ConfigureGattService(gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // A finished characteristic write lets the queue issue its next step, so the setup
            // writes go out one at a time.
            writeQueue.issue();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            DigestCharacteristicChange(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // Descriptor writes also advance the queue, which the CCC writes in notify rely on.
            writeQueue.issue();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }
    };

    /**
     * Dispatches a notification by UUID string: sensor data goes to digestTemp, and battery data
     * updates the level, its preference and the battery image.
     */
    private void DigestCharacteristicChange(
            final BluetoothGatt gatt,
            final BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        if (UUID_IRT_DATA.toString().equals(uuid)) {
            digestTemp(characteristic);
        } else if (UUID_BAT_DATA.toString().equals(uuid)) {
            mBatteryLevel=characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8,0);
            AppData.edit().putInt("BatteryLevel",mBatteryLevel).commit();
            handler.sendEmptyMessage(R.id.imageViewBattery);
        }
    }

    /**
     * Called on the binder thread; raw readings are stored at once, and the analysis and display
     * updates are posted to the UI thread in that order.
     */
    private void digestTemp(BluetoothGattCharacteristic characteristic) {
        final double ambient = BTUtils.extractAmbientTemperature(characteristic);
        final double target = BTUtils.extractTargetTemperature(characteristic, ambient);
        final long now = System.currentTimeMillis();
        if (saveRAW) LocalDB.SaveT(now, ambient, target);
        // Analysis changes views, and its buffer is reset by init_buffer on the UI thread, so it
        // runs there too rather than on this binder thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Analysis(now,ambient,target);
            }
        });
        // DiaperState is read when the Runnable is built, so a change queued just before it
        // appears only with the next reading.
        handler.post(new updateTemperature(ambient,DiaperState));
    }

    /**
     * AnalysisTime is 0 while the baseline is being collected; after that it is the earliest time
     * at which a rise can be reported, and handlers push it forward to hold detection off.
     */
    private int UrineCount;
    private long StableTime, AnalysisTime;
    /**
     * The first para1 slots form a ring of recent target readings, and the next para1 slots form a
     * ring of window sums that advances in step with it.
     */
    private double[] msaveT1 = new double[40];
    private int dataIndex, iInitGndCount = 40;

    /**
     * Defaults: a 15-reading window, rise thresholds 3.9 after the stable time and 9.0 before it,
     * a 12-minute hold-off after a detection, 15 minutes after a change or check, a 3-minute push
     * period, a 45-minute stable delay, a 34.5 ambient limit and an RSSI limit of 45.
     */
    private int para1 = 15;
    private float para2 = 3.9f;
    private int para3 = 720000;
    private int para4 = 900000;
    private float para5 = 9.0f;
    private int para6 = 900000;
    private int para7 = 180000;
    private long para8 = 2700000L;
    private float para9 = 34.5f;
    private int para10 = 45;
    /**
     * Hours without a detection before the anuria alert; 0 turns the alert off.
     */
    private int Anuria;

    /**
     * Sizes the buffer to two windows and returns Analysis to baseline collection; with para1 = 15
     * the buffer holds 30 doubles.
     */
    private void init_buffer() {
        iInitGndCount = para1 * 2;
        msaveT1 = new double[iInitGndCount];
        dataIndex = 0;
        AnalysisTime = 0;
    }

    /**
     * Each reading updates the sliding window sum; once the baseline is full, the newest window
     * sum is compared with the sum para1 readings earlier, and a rise above the threshold is
     * reported as message 500.
     */
    private void Analysis(final long  time, final double ambient, final double target) {
        double oldData;
        double oldSum, newSum;

        if (msaveT1 == null) {
            init_buffer();
        }
        if (AnalysisTime > 0) {
            // i is the sample slot holding the oldest reading in the window, replaced by the new
            // target below.
            int i = dataIndex - para1;
            oldData = msaveT1[i];
            oldSum = msaveT1[dataIndex];
            newSum = oldSum - oldData + target;
            // The sum ring wraps from the last slot back to para1; with para1 = 15 the index goes
            // 29 to 15.
            if (++dataIndex >= iInitGndCount)
                dataIndex = para1;
            // The slot about to be overwritten holds the sum from para1 readings ago, so newSum -
            // oldSum compares two windows that follow each other, such as readings 16-30 against
            // 1-15.
            oldSum = msaveT1[dataIndex];
            msaveT1[i] = target;
            msaveT1[dataIndex] = newSum;
            // While paused the buffer keeps rolling, so resuming needs no refill, but no alert or
            // detection happens.
            if (isPause) return;
            // An anuria alert takes the place of detection for that reading and restarts the
            // deadline, so it repeats every Anuria hours without a detection.
            if (Anuria>0 && time-AnuriaTime > 0) {
                LocalDB.SaveAct(
                        time,
                        UrineCount,
                        6,
                        ""+Anuria,
                        getSyncData());
                MediaPlayer mp = MediaPlayer.create(this, R.raw.v3);
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mp.start();
                AnuriaTime=Anuria * 1000L * 3600 + time;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String[] mActionType = getResources().getStringArray(R.array.actionArray);
                        TOAST(true,mActionType[6]);
                    }
                });
            } else if (time >= AnalysisTime) {
                // With para1 = 15 and para2 = 3.9, a rise counts when the last 15 readings sum
                // more than 3.9 above the 15 before, about 0.26 degrees each; before StableTime
                // the limit is 9.0.
                if (newSum - oldSum > (time > StableTime ? para2 : para5)) {
                    // A detection holds further checks off for para3 ms and restarts the anuria
                    // deadline from its time.
                    AnalysisTime = para3 + time;
                    UrineTime = time;
                    AnuriaTime=Anuria * 1000L * 3600 + time;
                    Message m = new Message();
                    m.what = 500;
                    Bundle b = new Bundle();
                    b.putDouble("T1", ambient);
                    b.putDouble("T2", target);
                    m.setData(b);
                    handler.sendMessage(m);
                }
                ((ImageView)findViewById(R.id.imageViewTitle)).setImageResource(R.drawable.icon_title);
            }
        } else {
            // The first para1 readings fill the sample slots and add up into the first sum slot,
            // and the title shows the calibrating icon.
            if (dataIndex < para1) {
                ((ImageView)findViewById(R.id.imageViewTitle)).setImageResource(R.drawable.icon_title1);
                msaveT1[dataIndex++] = target;
                msaveT1[para1] += target;
            } else {
                // Readings para1+1 onward slide the window and store each new sum in the next slot
                // of the sum ring.
                int i = dataIndex - para1;
                oldData = msaveT1[i];
                oldSum = msaveT1[dataIndex];
                // With para1 = 15, analysis starts at reading 29, when dataIndex reaches 29 and
                // sum slots 15 to 29 are all filled; action code 16 is logged.
                if (++dataIndex >= iInitGndCount-1) {
                    AnalysisTime=time;
                    LocalDB.SaveAct(time, UrineCount, 16, "", getSyncData());
                }
                msaveT1[i] = target;
                msaveT1[dataIndex] = oldSum - oldData + target;
            }
        }
    }

    /**
     * attachUris is filled by the export thread and read by the send button; stopExporting is set
     * by doOnExitTabs to abort that thread.
     */
    private static final int MY_PERMISSIONS_REQUEST = 1;
    private ArrayList<Uri> attachUris = new ArrayList<>();
    private String EmailAddress = "";
    private boolean stopExporting;

    private final long SCAN_PERIOD = 5000;
    /**
     * Results are filtered before listing: the current sensor, names not starting with one of the
     * two accepted prefixes, and addresses already listed are all skipped.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            String deviceAddr = device.getAddress();
            String info = (device.getName() == null ? "" : device.getName())
                    + "/" + deviceAddr;
            // The name, or an empty string when absent, comes first in info, so the prefix test is
            // made on the device name.
            if (deviceAddr.equals(bleAddress)||
                    !(info.indexOf("EZT BLE")==0 || info.indexOf("ZippTag")==0)||
                    (ListData.toString().indexOf(deviceAddr)>0))
                return;
            // The RSSI is placed in front because the auto-pick in the device list parses it from
            // there.
            ListData.add(rssi+"/"+info);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ((BaseAdapter) ((ListView) findViewById(R.id.listViewDevice)).getAdapter()).notifyDataSetChanged();
                }
            });
        }
    };
    private List<String> ListData = new ArrayList<String>();

    /**
     * Opens and orients the camera when the surface exists, starts the preview when the surface
     * changes, and releases the camera when the surface is destroyed.
     */
    private SurfaceHolder.Callback mySurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) { // openAndSetCamera
            try {
                int CameraID=0;
                mCamera = Camera.open(CameraID);
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(CameraID, info);
                int rotation = getWindowManager().getDefaultDisplay().getRotation();
                int degrees = 90;
                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                    default:
                        break;
                }
                int result;
                // Front cameras add the display rotation and back cameras subtract it; a back
                // camera at 90 on a display at rotation 0 gives (90 - 0 + 360) % 360 = 90.
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    result = (info.orientation + degrees) % 360;
                } else {
                    result = (info.orientation - degrees + 360) % 360;
                }
                mCamera.setDisplayOrientation(result);
                Camera.Parameters mParameters = mCamera.getParameters();
                // The preview size must match CameraWidth and CameraHeight, since previewCallback
                // reads frames with those dimensions.
                mParameters.setPreviewSize(CameraWidth, CameraHeight);
                mCamera.setParameters(mParameters);
                mCamera.setPreviewDisplay(holder);
            } catch (Exception e) {
                // On any failure the camera is released and set to null, so TakePic and the other
                // callbacks skip it.
                if (mCamera != null)
                    mCamera.release();
                mCamera = null;
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) { // closeCamera
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
        }

        // Preview starts only here, after the surface has its size.
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (mCamera != null)
                mCamera.startPreview();
        }
    };

    /**
     * A frame is requested whether or not focus succeeded, so each shot yields one decode attempt.
     */
    private Camera.AutoFocusCallback mAutoFocusCallBack = new Camera.AutoFocusCallback() {
        @Override
        // NV21 YCrCb
        public void onAutoFocus(boolean success, Camera camera) {
            if (mCamera != null)
                mCamera.setOneShotPreviewCallback(previewCallback);
        }
    };

    /**
     * Decodes the centred 256x256 luminance window; a found code is added as a client and the view
     * returns to the client list, and a failure retries 300 ms later.
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                // Only the Y plane of the frame is read, width × height bytes, cropped to the scan
                // window without mirroring.
                PlanarYUVLuminanceSource PLuminanceSource = new PlanarYUVLuminanceSource(
                        data, CameraWidth, CameraHeight,
                        ScanLeft, ScanTop,
                        ScanWidth, ScanHeight, false);
                BinaryBitmap BBitmap = new BinaryBitmap(new HybridBinarizer(PLuminanceSource));
                MultiFormatReader reader = new MultiFormatReader();
                Result re = reader.decode(BBitmap);
                LocalDB.addClient(re.getText(), getSyncData());
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.btn_setup4).callOnClick();
                            }
                        });
            } catch (Exception e) {
                // A frame with no code throws from decode; the retry is scheduled only while the
                // camera page is still showing.
                if (lastTab == R.id.btn_setup8)
                    handler.postDelayed(TakePic, 300);
            }
        }
    };

    /**
     * Uses the application context, so a toast can outlive a page change.
     */
    private void TOAST(boolean isLong, String msg) {
        Toast.makeText(getApplication(), msg, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * Serialises GATT writes: Runnables are added by the queueing methods, advanced by write
     * callbacks through issue, and cleared by flush on connection changes.
     */
    private final WriteQueue writeQueue = new WriteQueue();
}
