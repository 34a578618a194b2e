/*
 * Checks the first start of the home screen: each installed app appears once among the grid's
 * launch apps, ordered by icon colour, with blank fillers around them and the function cells at
 * the end. launchApps reads the launch-app labels in grid order and is also used by the other test
 * classes. A restart after the icons change colour keeps the same order, so the order comes from
 * colours saved on the first start.
 */
package com.ixrenia.colors;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phone.Phone.install;
import static phone.Phone.startHome;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Keeps only items flagged as launch apps, which skips the blank and function cells.
     */
    static List<String> launchApps(HomeActivity home) {
        GridView grid = home.findViewById(R.id.apps_grid);
        List<String> labels = new ArrayList<>();
        for (int position = 0; position < grid.getCount(); position++) {
            AppDetail app = (AppDetail) grid.getItemAtPosition(position);
            if (app.isLaunchApp) {
                labels.add(app.displayLabel.toString());
            }
        }
        return labels;
    }

    @Test
    public void showsEachInstalledAppOnceSortedByIconColour() throws Exception {
        AppDetail.sDialerPackageName = null;
        AppDetail.sCameraPackageName = null;
        install("com.example.blue", "Blue", Color.rgb(30, 90, 220));
        install("com.example.red", "Red", Color.rgb(220, 40, 40));
        install("com.example.green", "Green", Color.rgb(40, 180, 60));
        // a second launcher activity of the same package
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // With its own launcher intent filter, the second activity makes the package manager list
        // Red twice, yet the grid must show Red only once.
        ActivityInfo second = new ActivityInfo();
        second.packageName = "com.example.red";
        second.name = "com.example.red.Second";
        second.applicationInfo = pm.getApplicationInfo("com.example.red", 0);
        shadowOf(pm).addOrUpdateActivity(second);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(new ComponentName("com.example.red", second.name), filter);

        HomeActivity home = startHome();
        GridView grid = home.findViewById(R.id.apps_grid);
        int columns = grid.getNumColumns();
        // Position of the first app cell, since only whole rows of blanks come before the apps.
        int first = columns * HomeApp.get().getPrecedingFillerRows();
        // Red, Green, Blue follows the hue of the icon colours, not the install order Blue, Red,
        // Green.
        assertEquals(List.of("Red", "Green", "Blue"), launchApps(home));
        for (int position = 0; position < grid.getCount(); position++) {
            AppDetail app = (AppDetail) grid.getItemAtPosition(position);
            // Every cell before the apps is blank, and so is every cell from after the third app
            // up to the last eight cells.
            if (position < first || position >= first + 3 && position < grid.getCount() - 8) {
                assertTrue(app.is(AppDetail.TYPE_BLANK));
            }
        }
        // The grid fills whole rows, and SEARCH through TRASH are its last eight cells.
        assertEquals(0, grid.getCount() % columns);
        assertEquals("SEARCH", ((AppDetail) grid.getItemAtPosition(grid.getCount() - 8)).displayLabel);
        assertEquals("TRASH", ((AppDetail) grid.getItemAtPosition(grid.getCount() - 1)).displayLabel);
        assertEquals(View.VISIBLE, grid.getVisibility());

        // A second start takes the saved colours, whatever the icons show now.
        home.finish();
        // The icons now swap colours, yet the expected order stays the same.
        install("com.example.red", "Red", Color.rgb(30, 90, 220));
        install("com.example.blue", "Blue", Color.rgb(220, 40, 40));
        assertEquals(List.of("Red", "Green", "Blue"), launchApps(startHome()));
    }
}
