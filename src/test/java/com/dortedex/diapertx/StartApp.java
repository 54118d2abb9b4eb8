package com.dortedex.diapertx;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app in its host, Robolectric, as Android does from the manifest's launcher entry,
 * and prints what the first page shows. Not part of the test run: see the README.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shownActivity = Robolectric.buildActivity(main, launch).setup().get();
        idle();
        System.out.println("Started " + main.getName() + ": " + shownActivity.getTitle());
        print(shownActivity.findViewById(R.id.RootLayout), "");
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).length() > 0)
            System.out.println(indent + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
