/*
 * Robolectric tests that drive the home screen grid the way a user would: they tap or long-press
 * cells built from the grid's adapter, answer the dialogs that open, and check the started
 * intents, the stored launch data and the cells' drawables and views. Each test starts from six
 * installed apps, including a dialer and a camera package. After each gesture the main looper
 * moves on 200 ms, so posted work and dialogs settle. Helpers find items by display label, and a
 * label that isn't in the grid gives position -1.
 */
package com.ixrenia.colors;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phone.Phone.install;
import static phone.Phone.startHome;

@RunWith(RobolectricTestRunner.class)
public class GridJobsTest {
    private HomeActivity home;
    private GridView grid;

    @Before
    public void startWithApps() throws Exception {
        // These static package names are reset so that values from an earlier test don't carry
        // over into this one.
        AppDetail.sDialerPackageName = null;
        AppDetail.sCameraPackageName = null;
        // the jump animation restarts itself: frames come only as the clock moves
        ShadowChoreographer.setPaused(true);
        // Each install gives a package, a label and an icon colour; the dialer and camera packages
        // are what the DIALER and CAMERA cells start.
        install("com.example.red", "Red", Color.rgb(220, 40, 40));
        install("com.example.yellow", "Sun", Color.rgb(230, 200, 20));
        install("com.example.green", "Green", Color.rgb(40, 180, 60));
        install("com.example.blue", "Blue", Color.rgb(30, 90, 220));
        install("com.android.dialer", "Phone", Color.rgb(140, 30, 200));
        install("com.google.android.GoogleCamera", "Camera", Color.rgb(200, 30, 140));
        home = startHome();
        grid = home.findViewById(R.id.apps_grid);
    }

    /**
     * Scans the adapter by label and returns -1 when nothing matches, which the tests use to check
     * that an app has left the grid.
     */
    private int position(String label) {
        for (int position = 0; position < grid.getCount(); position++) {
            if (app(position).displayLabel.toString().equals(label)) return position;
        }
        return -1;
    }

    private AppDetail app(int position) {
        return (AppDetail) grid.getItemAtPosition(position);
    }

    private AppDetail app(String label) {
        return app(position(label));
    }

    /**
     * Builds a fresh view from the adapter with no recycled view, so it shows the item's current
     * state rather than what the grid last drew.
     */
    private View cell(String label) {
        return grid.getAdapter().getView(position(label), null, grid);
    }

    private void tap(String label) {
        cell(label).performClick();
        idle();
    }

    private void hold(String label) {
        cell(label).performLongClick();
        idle();
    }

    /**
     * Clicks a button on the most recently shown dialog, so it must follow the tap or hold that
     * opened that dialog.
     */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private void touchSwitch(int action) {
        // Sends one touch event at (1,1) to the mode switch; ACTION_DOWN and ACTION_UP are sent in
        // separate calls so that holding the switch can be tested in between.
        home.findViewById(R.id.switch_mode_btn).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        idle();
    }

    /**
     * Takes the next started activity from the shadow, or null when nothing was started.
     */
    private Intent started() {
        return shadowOf(home).getNextStartedActivity();
    }

    /**
     * Moves the main looper's clock on 200 ms, running posted and delayed work that falls due by
     * then.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void tapLaunchesAnAppAndCountsIt() {
        // Red is marked new and given two notifications, so the tap can be seen clearing both.
        app("Red").isNew = true;
        app("Red").setNotificationCount(2);
        tap("Red");
        assertEquals("com.example.red", started().getComponent().getPackageName());
        assertEquals(1, HomeApp.get().getLaunchCount("com.example.red"));
        assertTrue(HomeApp.get().getLastLaunchTimestamp("com.example.red") > 0);
        assertFalse(app("Red").isNew);
        assertFalse(app("Red").hasNotification());

        // Green's launcher activity is removed while Green is still in the grid; its tap must then
        // start nothing and take Green out of the grid.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removeActivity(new ComponentName("com.example.green", "com.example.green.Main"));
        tap("Green");
        assertNull(started());
        assertEquals(-1, position("Green"));
    }

    @Test
    public void longPressAndUsageHighlightAndMergeCorners() {
        // A long press highlights Red by hand, and its background becomes a gradient in the
        // saturation-balanced colour of its saved swatch.
        hold("Red");
        GradientDrawable red = (GradientDrawable) cell("Red").getBackground();
        assertEquals(ColorUtils.getSaturationBalancedColor(new Palette.Swatch(
                HomeApp.get().getSwatchRgb("com.example.red"), 0)), red.getColor().getDefaultColor());

        // Red's right-hand neighbour (Sun) highlighted too: Red's right corners go square.
        assertEquals(position("Red") + 1, position("Sun"));
        hold("Sun");
        // Corner radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so
        // the four zeros in the middle square off Red's right-hand side.
        float c = home.getResources().getDimension(R.dimen.corner);
        assertArrayEquals(new float[]{c, c, 0, 0, 0, 0, c, c},
                ((GradientDrawable) cell("Red").getBackground()).getCornerRadii(), 0);

        // A second long press takes Red's highlight away again, leaving the default ripple
        // background.
        hold("Red");
        assertTrue(cell("Red").getBackground() instanceof RippleDrawable);

        // launched twice lately: highlighted by usage
        tap("Blue");
        tap("Blue");
        assertTrue(cell("Blue").getBackground() instanceof GradientDrawable);
    }

    @Test
    public void holdingTheSwitchShowsLabelsAndCounts() {
        // Twelve launches make Red the most launched app, which the count and the bold label below
        // check. Blue is relabelled with a single letter.
        for (int i = 0; i < 12; i++) tap("Red");
        app("Blue").displayLabel = "X";
        touchSwitch(MotionEvent.ACTION_DOWN);
        assertEquals("X", ((TextView) cell("X").findViewById(R.id.item_app_letter)).getText().toString());
        View red = cell("Red");
        TextView letters = red.findViewById(R.id.item_app_letter);
        // The letter view shows the first two letters of the label, "Re" for "Red", and the whole
        // label when it is one letter long.
        assertEquals("Re", letters.getText().toString());
        assertEquals(View.VISIBLE, letters.getVisibility());
        assertEquals(View.GONE, red.findViewById(R.id.item_app_icon).getVisibility());
        assertEquals("12", ((TextView) red.findViewById(R.id.item_app_count)).getText().toString());
        assertTrue(letters.getTypeface().isBold());
        Typeface green = ((TextView) cell("Green").findViewById(R.id.item_app_letter)).getTypeface();
        // Green's typeface can be null when no style was set, so null counts as not bold.
        assertFalse(green != null && green.isBold());

        touchSwitch(MotionEvent.ACTION_UP);
        assertEquals(View.VISIBLE, cell("Red").findViewById(R.id.item_app_icon).getVisibility());
        assertEquals(View.GONE, cell("Red").findViewById(R.id.item_app_letter).getVisibility());
    }

    @Test
    public void searchMarksMatchesAndLaunchesTheOnlyOne() {
        // Sun is hidden first, to show that launching it from search unhides it.
        app("Sun").isHidden = true;
        tap("SEARCH");
        EditText input = home.findViewById(R.id.search_input);
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_view).getVisibility());
        assertTrue(input.hasFocus());
        InputMethodManager imm = home.getSystemService(InputMethodManager.class);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // A query that matches nothing shows the no-matches view, and that view quotes the query.
        input.setText("Xyz");
        TextView noMatches = home.findViewById(R.id.no_search_matches);
        assertEquals(View.VISIBLE, noMatches.getVisibility());
        assertTrue(noMatches.getText().toString().contains("Xyz"));

        // "Sun"'s package name holds "yellow"; phones capitalise the first letter
        input.setText("Yellow");
        idle();
        assertEquals(View.GONE, noMatches.getVisibility());
        assertTrue(app("Sun").doMatchSearch);
        assertFalse(app("Red").doMatchSearch);
        assertEquals(position("Sun"), shadowOf(grid).getSmoothScrolledPosition());
        // With exactly one match, the GO editor action launches it and closes search.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        assertEquals("com.example.yellow", started().getComponent().getPackageName());
        assertFalse(app("Sun").isHidden);
        assertEquals(View.GONE, home.findViewById(R.id.search_view).getVisibility());

        tap("SEARCH");
        home.findViewById(R.id.search_close_btn).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.search_view).getVisibility());

        // A long press on SEARCH starts no activity and leaves the cell in the grid.
        hold("SEARCH");
        assertNull(started());
        assertTrue(position("SEARCH") >= 0);
    }

    @Test
    public void trashRemovesAndHidesApps() {
        // The first TRASH tap shows a hint dialog. After its negative button, app cells turn dark
        // gray (HSV value 0.2).
        tap("TRASH");
        TextView hint = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(home.getString(R.string.trash_hint), hint.getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        GradientDrawable gray = (GradientDrawable) cell("Red").getBackground();
        assertEquals(Color.HSVToColor(new float[]{0, 0, 0.2f}), gray.getColor().getDefaultColor());

        // Here a tap asks to uninstall the app, and an OK result for that request drops Red from
        // the grid.
        tap("Red");
        Intent uninstall = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals("package:com.example.red", uninstall.getDataString());
        shadowOf(home).receiveResult(uninstall, HomeActivity.RESULT_OK, null);
        assertEquals(-1, position("Red"));

        // A long press here stores Green as hidden. Its cell stays visible until the switch is
        // held, and then it is INVISIBLE.
        hold("Green");
        assertTrue(HomeApp.get().isHidden("com.example.green"));
        assertEquals(View.VISIBLE, cell("Green").getVisibility());
        touchSwitch(MotionEvent.ACTION_DOWN);
        assertEquals(View.INVISIBLE, cell("Green").getVisibility());

        hold("TRASH");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dialerAndCameraCellsLaunchTheirApps() {
        tap("DIALER");
        assertEquals("com.android.dialer", started().getComponent().getPackageName());
        tap("CAMERA");
        assertEquals("com.google.android.GoogleCamera", started().getComponent().getPackageName());
    }

    @Test
    public void resizeKeepsTheNextSizeAndRestarts() throws Exception {
        // Confirming RESIZE finishes the activity and starts a home intent; the next start uses
        // the medium cell size as the requested column width.
        tap("RESIZE");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        Intent restart = started();
        assertTrue(restart.hasCategory(Intent.CATEGORY_HOME));
        float medium = home.getResources().getDimension(R.dimen.cell_size_medium);
        GridView restarted = startHome().findViewById(R.id.apps_grid);
        assertEquals((int) medium, restarted.getRequestedColumnWidth());
    }

    @Test
    public void rotateMovesTheColourOrderOneCellOn() {
        List<String> order = HomeScreenTest.launchApps(home);
        tap("ROTATE");
        press(DialogInterface.BUTTON_POSITIVE);
        // The expected order after one rotation is the old order with its first label moved to the
        // end.
        List<String> rotated = new ArrayList<>(order.subList(1, order.size()));
        rotated.add(order.get(0));
        assertEquals(rotated, HomeScreenTest.launchApps(home));
        // Holding ROTATE and answering negative puts the original order back.
        hold("ROTATE");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(order, HomeScreenTest.launchApps(home));
    }

    @Test
    public void heartHighlightsAShapeUntilCleared() {
        tap("HEART");
        press(DialogInterface.BUTTON_POSITIVE);
        // six apps in five columns: one row, the heart is its middle cell
        int first = grid.getNumColumns() * HomeApp.get().getPrecedingFillerRows();
        for (int i = 0; i < 6; i++) {
            // isHighlighted is a Boolean that can be null, so it is compared with TRUE. Only
            // offset 2, the third of the six cells, is lit.
            assertEquals(i == 2, app(first + i).isHighlighted == Boolean.TRUE);
        }
        tap("HEART");
        press(DialogInterface.BUTTON_NEGATIVE);
        // The negative answer clears the shape and leaves isHighlighted null rather than FALSE.
        assertNull(app(first + 2).isHighlighted);
        // Once the hint has been shown, the next HEART tap opens no new dialog and lights the
        // heart again straight away.
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        tap("HEART");
        assertTrue(hint == ShadowDialog.getLatestDialog());
        assertEquals(Boolean.TRUE, app(first + 2).isHighlighted);
    }

    @Test
    public void resetClearsManualHighlights() {
        hold("Red");
        tap("RESET");
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(app("Red").isHighlighted);
        hold("Red");
        // As with HEART, a RESET tap after the hint has been seen opens no dialog and clears the
        // highlight at once.
        AlertDialog hint = (AlertDialog) ShadowDialog.getLatestDialog();
        tap("RESET");
        assertTrue(hint == ShadowDialog.getLatestDialog());
        assertNull(app("Red").isHighlighted);
    }

    @Test
    public void homeCellOffersHomeSettingsAboutAndStore() {
        // HOME's positive button opens the system home settings and its negative button the web
        // page; after a long press, the negative button opens the store listing.
        tap("HOME");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.settings.HOME_SETTINGS", started().getAction());
        tap("HOME");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://colorlauncher.example/", started().getDataString());
        hold("HOME");
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("market://details?id=com.ixrenia.colors", started().getDataString());
    }

    @Test
    public void backLeavesSearchElseScrollsToTheFirstApp() {
        tap("SEARCH");
        // Back is sent as a down and up pair. The first pair leaves search without finishing the
        // activity, and the second smooth-scrolls to the first app cell past the filler rows.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(View.GONE, home.findViewById(R.id.search_view).getVisibility());
        assertFalse(home.isFinishing());
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(grid.getNumColumns() * HomeApp.get().getPrecedingFillerRows(),
                shadowOf(grid).getSmoothScrolledPosition());
    }
}
