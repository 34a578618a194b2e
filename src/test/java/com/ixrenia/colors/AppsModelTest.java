/*
 * Unit tests of AppsModel's grid arrangement and usage highlighting, driven straight through its
 * methods with a listener that ignores every callback. Each test sets a column count, adds launch
 * apps through a helper, and arranges the model. It then checks lookups, or the frequent and
 * recent flags after saving launch counts, launch times and a swatch.
 */
package com.ixrenia.colors;

import android.graphics.Color;
import android.support.v7.graphics.Palette;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppsModelTest {
    /**
     * Every callback does nothing, so the model can be driven with no views behind it.
     */
    private static final AppsModel.ModelListener IGNORE = new AppsModel.ModelListener() {
        public void onAllSwatchProbed() { }
        public void onFoundOneSearchMatch() { }
        public void onSearchModeChanged() { }
        public void onModeChanged() { }
    };

    private final AppsModel model = new AppsModel(IGNORE, RuntimeEnvironment.getApplication().getResources());

    /**
     * The package name doubles as the label, and the app is registered as a launch app; the tests
     * call arrangeApps afterwards to lay it out.
     */
    private AppDetail launchApp(String packageName) {
        AppDetail app = new AppDetail(AppDetail.TYPE_DEFAULT, RuntimeEnvironment.getApplication().getResources());
        app.packageName = packageName;
        app.displayLabel = packageName;
        model.addLaunchApp(app);
        return app;
    }

    @Test
    public void arrangesWithNoLaunchAppLeft() {
        model.setNumColumns(4);
        model.arrangeApps();
        launchApp("com.example.only");
        model.arrangeApps();
        // With the only launch app removed, the last cell is still TRASH, so arranging copes with
        // no launch apps at all.
        model.remove("com.example.only");
        assertNull(model.getApp("com.example.only"));
        assertEquals("TRASH", model.get(model.size() - 1).displayLabel);
    }

    @Test
    public void usageHighlightsNeedAnAverageAboveOneOrTwoRecentLaunches() {
        model.setNumColumns(4);
        AppDetail often = launchApp("com.example.often");
        AppDetail rare = launchApp("com.example.rare");
        model.saveSwatch(often, new Palette.Swatch(Color.RED, 0));
        model.arrangeApps();
        model.saveLaunchCount(often.packageName, 2);
        // an average of 1 marks no app as frequent
        assertFalse(model.isLaunchedFrequently(often));
        // Counts of 4 and 0 over two apps average 2, and 4 is above that, so often becomes
        // frequent while rare does not.
        model.saveLaunchCount(often.packageName, 4);
        assertTrue(model.isLaunchedFrequently(often));
        assertFalse(model.isLaunchedFrequently(rare));

        // One launch with a saved time is not enough to mark rare as recent; a count of two is.
        model.saveLaunchTime(rare.packageName);
        model.saveLaunchCount(rare.packageName, 1);
        assertFalse(model.isLaunchedRecently(rare));
        model.saveLaunchCount(rare.packageName, 2);
        assertTrue(model.isLaunchedRecently(rare));
    }
}
