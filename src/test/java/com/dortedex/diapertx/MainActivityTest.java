/*
 * Runs MainActivity under Robolectric through its pages by clicking views, then checks what each
 * action leaves behind: SharedPreferences values, the act codes and memos logged in act_data, the
 * view flipper's page, toasts, alarms, notifications and started intents. Most tests launch with a
 * sensor already paired, so the app opens on the home page instead of pairing; rows a test needs
 * beforehand are written through ICDB directly. type() only sets text, and the click after it is
 * what makes the app read the fields.
 */
package com.dortedex.diapertx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    @Test
    public void firstLaunchStoresDefaultsAndAsksForTheSensor() {
        launch();
        // The defaults are written to prefs at launch, not only used as fallbacks, since they are
        // read here with 0 as the fallback.
        assertEquals(15, prefs.getInt("para1", 0));
        assertEquals(180000, prefs.getInt("para7", 0));
        // The change time is stamped at the first launch.
        assertTrue(prefs.getLong("ChangeDiaperTime", 0) > 0);
        assertEquals(10, page()); // the pairing page
    }

    @Test
    public void homePageShowsTimeSinceChangeNextCheckAndUrineCount() {
        prefs.edit().putInt("UrineCount", 2).commit();
        launchPaired();
        // Page 1 is home.
        assertEquals(1, page());
        // No time has passed since the change just stamped, and with no check scheduled the alarm
        // time shows dashes.
        assertEquals("00:00", text(R.id.textViewUsing));
        assertEquals("--/-- --:--", text(R.id.textViewAlarm));
        assertEquals("2", text(R.id.textViewUrine));
    }

    @Test
    public void diaperChangeTakesOneFromStockAndWarnsWhenLow() {
        prefs.edit().putInt("Stocks", 11).putInt("UrineCount", 3).commit();
        launchPaired();
        TextView stocks = activity.findViewById(R.id.textViewStocks);
        // Black at 11 in stock; after one change the count reads 10, padded with a leading space,
        // turns red and a low-stock toast is shown.
        assertEquals(0xFF000000, stocks.getCurrentTextColor());
        click(R.id.imageViewDiaper);
        // One change: DiaperNumber 1, stock 11 → 10, the urine count reset to 0 and act 2 logged.
        assertEquals(1, prefs.getInt("DiaperNumber", 0));
        assertEquals(10, prefs.getInt("Stocks", 0));
        assertEquals(0, prefs.getInt("UrineCount", -1));
        assertEquals(2, (int) acts().get(0));
        assertEquals(" 10", stocks.getText().toString());
        assertEquals(0xFFFF0000, stocks.getCurrentTextColor());
        assertEquals(app.getString(R.string.low_stocks), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void diaperChangeNeverTakesStockBelowZero() {
        launchPaired();
        click(R.id.imageViewDiaper);
        // Stocks is absent before launch; after a change with nothing in stock it reads 0, not the
        // −1 fallback.
        assertEquals(0, prefs.getInt("Stocks", -1));
    }

    @Test
    public void diaperCheckedClearsTheFlags() {
        prefs.edit().putBoolean("diaper", true).putBoolean("urine", true).commit();
        launchPaired();
        // Tapping the next-check text marks the diaper checked: both flags clear and act 4 is
        // logged.
        click(R.id.textViewAlarm);
        assertFalse(prefs.getBoolean("diaper", true));
        assertFalse(prefs.getBoolean("urine", true));
        assertEquals(4, (int) acts().get(0));
    }

    @Test
    public void checkAlarmIsScheduledFiredAndLogged() {
        launchPaired();
        click(R.id.btn_tab5);
        // The settings tab, then the check-alarm entry on page 7.
        click(R.id.btn_setup2);
        assertEquals(7, page());
        Calendar next = Calendar.getInstance();
        // Two hours ahead keeps the chosen hour in the future; Calendar.add carries into the next
        // day, so at 23:15 the hour is 1 and the expected alarm is 01:00 tomorrow.
        next.add(Calendar.HOUR_OF_DAY, 2);
        int hour = next.get(Calendar.HOUR_OF_DAY);
        // Hour cells are looked up by name, textViewTime00 to textViewTime23.
        click(app.getResources().getIdentifier(String.format("textViewTime%02d", hour), "id", app.getPackageName()));
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm and NextCheckTime both fall on the hour, with minutes, seconds and
        // milliseconds zero.
        assertEquals(next.getTimeInMillis(), alarm.getTriggerAtMs());
        assertEquals(next.getTimeInMillis(), prefs.getLong("NextCheckTime", 0));
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(3);
        // The spinner position is kept with the hours, and both are logged as act 8 once the home
        // tab is tapped.
        idle();
        click(R.id.btn_tab1);
        assertEquals(8, (int) acts().get(0));
        // The memo is 24 characters, one per hour with 1 at each chosen hour, followed by the
        // spinner position.
        char[] hours = "000000000000000000000000".toCharArray();
        hours[hour] = '1';
        assertEquals(new String(hours) + "3", memo(0));

        // Firing the alarm schedules another, posts one notification, logs act 3 and sets the
        // diaper flag.
        alarms.fireAlarm(alarm);
        idle();
        assertNotNull(alarms.peekNextScheduledAlarm());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(3, (int) acts().get(0));
        assertTrue(prefs.getBoolean("diaper", false));
    }

    @Test
    public void actionLogListsNewestFirstAndStatisticsDrawHalfHourBars() {
        launchPaired();
        click(R.id.textViewAlarm); // 4, checked
        click(R.id.imageViewDiaper); // 2, diaper changed
        click(R.id.btn_tab2);
        ListView log = activity.findViewById(R.id.listViewAction);
        // The log lists every act.
        assertEquals(acts().size(), log.getAdapter().getCount());
        // Row 0 is the diaper change clicked last, so the list is newest first.
        View newest = log.getAdapter().getView(0, null, log);
        assertEquals("Diaper changed", ((TextView) newest.findViewById(R.id.textView03)).getText().toString());

        Calendar at = Calendar.getInstance();
        // Two acts at 7:40 and one at 7:10 of today; the seconds are left as they are.
        at.set(Calendar.HOUR_OF_DAY, 7);
        at.set(Calendar.MINUTE, 40);
        try (ICDB db = new ICDB(app)) {
            db.SaveAct(at.getTimeInMillis(), 1, 1, "", new org.json.JSONObject());
            db.SaveAct(at.getTimeInMillis(), 2, 5, "", new org.json.JSONObject());
            at.set(Calendar.MINUTE, 10);
            db.SaveAct(at.getTimeInMillis(), 1, 1, "", new org.json.JSONObject());
        }
        click(R.id.btn_tab3);
        ViewGroup bars = activity.findViewById(R.id.textViewStatistics);
        // One bar per half hour of the day: 7:40 falls in bar 7 × 2 + 1 = 15 and shows 2, 7:10 in
        // bar 14 and shows 1.
        assertEquals(48, bars.getChildCount());
        TextView fullBar = bars.getChildAt(15).findViewById(R.id.value);
        TextView halfBar = bars.getChildAt(14).findViewById(R.id.value);
        assertEquals("2", fullBar.getText().toString());
        assertEquals("1", halfBar.getText().toString());
        // Widths scale to the largest bar: 2 fills the width and 1 gets half of it.
        assertEquals(bars.getWidth(), fullBar.getLayoutParams().width);
        assertEquals(bars.getWidth() / 2, halfBar.getLayoutParams().width);
    }

    @Test
    public void bodyDataIsSavedOnlyWhenNumeric() {
        launchPaired();
        click(R.id.btn_tab4);
        // The eight fields get 10 to 80.
        int[] fields = {R.id.editTextBody1, R.id.editTextBody2, R.id.editTextBody3, R.id.editTextBody4,
                R.id.editTextBody5, R.id.editTextBody6, R.id.editTextBody7, R.id.editTextBody8};
        for (int i = 0; i < 8; i++)
            type(fields[i], "" + (i + 1) * 10);
        click(R.id.textViewSaveBody);
        // Each value is saved to body1 to body8 and joined into the memo of act 10.
        assertEquals("80", prefs.getString("body8", ""));
        assertEquals(10, (int) acts().get(0));
        assertEquals(" 10, 20, 30, 40, 50, 60, 70, 80", memo(0));

        int logged = acts().size();
        // One non-numeric field refuses the whole save: body2 keeps 20 and no act is logged.
        type(R.id.editTextBody2, "heavy");
        click(R.id.textViewSaveBody);
        assertEquals("20", prefs.getString("body2", ""));
        assertEquals(logged, acts().size());
    }

    @Test
    public void stockAddClampsAndSaveLogs() {
        prefs.edit().putInt("Stocks", 990).commit();
        launchPaired();
        click(R.id.btn_tab5);
        click(R.id.btn_setup1);
        assertEquals("990", text(R.id.editTextStocks));
        type(R.id.editTextCount, "20");
        // 990 + 20 clamps to 999, 999 − 1200 clamps to 0, then 0 + 24 is 24.
        click(R.id.textViewAdd);
        assertEquals("999", text(R.id.editTextStocks));
        type(R.id.editTextCount, "-1200");
        click(R.id.textViewAdd);
        assertEquals("0", text(R.id.editTextStocks));
        type(R.id.editTextCount, "24");
        click(R.id.textViewAdd);
        // Saving stores 24, logs act 7 and returns to settings, page 5.
        click(R.id.textViewSave);
        assertEquals(24, prefs.getInt("Stocks", 0));
        assertEquals(7, (int) acts().get(0));
        assertEquals(5, page());
    }

    @Test
    public void exportWritesCsvFilesAndSendsThemByMail() throws Exception {
        // With saveRAW on, the export adds the raw readings file.
        prefs.edit().putBoolean("saveRAW", true).commit();
        launchPaired();
        click(R.id.textViewAlarm);
        try (ICDB db = new ICDB(app)) {
            // One raw row, which the export writes with two decimals.
            db.SaveT(System.currentTimeMillis(), 34.5, 34.97);
        }
        click(R.id.btn_tab5);
        click(R.id.btn_setup3);
        TextView send = activity.findViewById(R.id.textViewSent);
        // The files are made off the main thread: this waits up to 100 × 50 ms for the send button
        // to be enabled, running the looper each time.
        for (int i = 0; i < 100 && !send.isEnabled(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(send.isEnabled());

        // An invalid address only shows the noEmail toast and starts nothing.
        type(R.id.editTextEmail, "not an address");
        click(R.id.textViewSent);
        assertEquals(app.getString(R.string.noEmail), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        type(R.id.editTextEmail, "grandma@example.com");
        click(R.id.textViewSent);
        // A valid one starts a SEND_MULTIPLE mail with two attachments: the act log as a .txt file
        // holding the Checked row, then the raw file.
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("grandma@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        List<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        String log = new String(Files.readAllBytes(new File(files.get(0).getPath()).toPath()));
        assertTrue(log, log.contains(",0,Checked,"));
        assertTrue(files.get(0).getPath().endsWith(".txt"));
        String raw = new String(Files.readAllBytes(new File(files.get(1).getPath()).toPath()));
        assertTrue(raw, raw.contains(",34.50,34.97"));
    }

    @Test
    public void aboutShowsTheVersionAndOpensMailWebAndHelp() {
        launchPaired();
        click(R.id.btn_tab5);
        click(R.id.btn_setup6);
        assertEquals("Version 1.0", text(R.id.textViewApp));
        List<String> opened = new ArrayList<>();
        // Each link is clicked and its started intent recorded as action and data: SENDTO for
        // mail, VIEW for the two web links.
        for (int id : new int[] {R.id.textViewMail, R.id.textViewWeb, R.id.textViewWeb2}) {
            click(id);
            Intent it = shadowOf(app).getNextStartedActivity();
            opened.add(it.getAction() + " " + it.getData());
        }
        assertEquals("android.intent.action.SENDTO " + app.getString(R.string.strContactEmail), opened.get(0));
        assertEquals("android.intent.action.VIEW " + app.getString(R.string.strContactUrl), opened.get(1));
        assertEquals("android.intent.action.VIEW " + app.getString(R.string.strContactHelp), opened.get(2));
    }

    @Test
    public void parametersOpenAfterThreeLongPressesAndRefuseZero() {
        launchPaired();
        click(R.id.btn_tab5);
        View hidden = activity.findViewById(R.id.btn_setup9);
        // Two long presses leave settings on page 5; the third opens the parameter page 14.
        hidden.performLongClick();
        hidden.performLongClick();
        assertEquals(5, page());
        hidden.performLongClick();
        assertEquals(14, page());
        type(R.id.editTextP1, "20");
        // para7 is entered as 5 and stored as 5 × 60000 = 300000; its default 180000 is 3 × 60000.
        type(R.id.editTextP7, "5");
        click(R.id.textViewSaveP);
        assertEquals(20, prefs.getInt("para1", 0));
        assertEquals(300000, prefs.getInt("para7", 0));
        assertEquals(9, (int) acts().get(0));

        int logged = acts().size();
        // Three more long presses open the page again.
        hidden.performLongClick();
        hidden.performLongClick();
        hidden.performLongClick();
        // A 0 in para3 refuses the whole save: para1 stays 20 though 30 was typed, and nothing is
        // logged.
        type(R.id.editTextP3, "0");
        type(R.id.editTextP1, "30");
        click(R.id.textViewSaveP);
        assertEquals(20, prefs.getInt("para1", 0));
        assertEquals(logged, acts().size());
    }

    /**
     * Only sets the text; the tests follow it with the click that makes the app read it.
     */
    private void type(int id, String s) {
        ((EditText) activity.findViewById(id)).setText(s);
    }

    /**
     * The memo column, named diaper, of a logged act, counted newest first.
     */
    private String memo(int row) {
        return logged("diaper").get(row);
    }
}
