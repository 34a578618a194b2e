/*
 * Robolectric tests of notifications and package changes reaching the home screen. A
 * NotificationService built by Robolectric gets posted and removed notifications, and the tests
 * check the bubble, the per-app count badge and the jump animation on the app's cell. Other tests
 * reopen the activity before posting, walk the notification-access cell to the listener settings,
 * and feed AppInstallationReceiver package-added and package-removed intents. After each action
 * the main looper moves on in three 100 ms steps, so posted UI updates land.
 */
package com.ixrenia.colors;

import android.app.Instrumentation;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static phone.Phone.install;
import static phone.Phone.startHome;
import static phone.Phone.waitForColours;

@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {
    private HomeActivity home;
    private GridView grid;

    @Before
    public void startWithApps() throws Exception {
        // Pauses frame callbacks, so the jump animation advances only as the looper clock moves.
        ShadowChoreographer.setPaused(true);
        install("com.example.red", "Red", Color.rgb(220, 40, 40));
        install("com.example.green", "Green", Color.rgb(40, 180, 60));
        install("com.example.blue", "Blue", Color.rgb(30, 90, 220));
        home = startHome();
        grid = home.findViewById(R.id.apps_grid);
    }

    private static void idle() {
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Returns the child the grid has actually laid out, not a fresh adapter view, because badges
     * and animations are checked on displayed views. It gives null when the label is off screen.
     */
    private View shownCell(String label) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            AppDetail app = (AppDetail) grid.getItemAtPosition(grid.getFirstVisiblePosition() + i);
            if (app.displayLabel.toString().equals(label)) return grid.getChildAt(i);
        }
        return null;
    }

    private StatusBarNotification notification(String packageName, String title, String text) {
        // The notification has the given title and text and is wrapped as posted by that package,
        // with id 1 and no tag.
        Notification notification = new Notification.Builder(home)
                .setContentTitle(title).setContentText(text).build();
        return new StatusBarNotification(packageName, packageName, 1, null, 0, 0, notification,
                Process.myUserHandle(), null, 0);
    }

    @Test
    public void bubbleShowsTheNewestMessageOverItsAppAndTapsDismissIt() {
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        View bubble = home.findViewById(R.id.notification_bubble);
        TextView message = home.findViewById(R.id.notification_message);

        // The bubble shows "title: text". Removing the only notification hides the bubble and
        // Green's count badge.
        StatusBarNotification green = notification("com.example.green", "Bo", "hello");
        service.onNotificationPosted(green);
        idle();
        assertEquals("Bo: hello", message.getText().toString());
        service.onNotificationRemoved(green);
        idle();
        assertEquals(View.GONE, bubble.getVisibility());
        assertEquals(View.GONE, shownCell("Green").findViewById(R.id.item_notification_count).getVisibility());

        StatusBarNotification red = notification("com.example.red", "Ann", "first");
        // Only the first red notification is registered as active, so getActiveNotifications
        // counts it alone later on.
        shadowOf(service).addActiveNotification(red);
        service.onNotificationPosted(red);
        // The second text is long, so it stacks as a message of its own rather than merging with
        // "first", which gives a count of 2.
        String second = "second, long enough not to merge with the first message";
        service.onNotificationPosted(notification("com.example.red", "Ann", second));
        idle();
        View cell = shownCell("Red");
        TextView count = cell.findViewById(R.id.item_notification_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("2", count.getText().toString());
        assertSame(AnimationUtils.getInstance().getJump(), cell.findViewById(R.id.item_app_icon).getAnimation());
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("Ann: " + second, message.getText().toString());
        // The message background takes Red's saved swatch colour, balanced for saturation, as the
        // highlighted cell does.
        int colour = ColorUtils.getSaturationBalancedColor(
                new Palette.Swatch(HomeApp.get().getSwatchRgb("com.example.red"), 0));
        assertEquals(colour, ((GradientDrawable) message.getBackground()).getColor().getDefaultColor());
        int[] bubbleAt = new int[2];
        int[] cellAt = new int[2];
        bubble.getLocationInWindow(bubbleAt);
        cell.getLocationInWindow(cellAt);
        // The bubble sits above the cell and overlaps it horizontally.
        assertTrue(bubbleAt[1] < cellAt[1]);
        assertTrue(bubbleAt[0] <= cellAt[0] + cell.getWidth() && cellAt[0] <= bubbleAt[0] + bubble.getWidth());

        // The first tap drops the newest message and shows the older one. The second drops that
        // one too, cancels its active notification and hides the bubble.
        bubble.performClick();
        idle();
        assertEquals("Ann: first", message.getText().toString());
        assertEquals(1, service.getActiveNotifications().length);
        bubble.performClick();
        idle();
        assertEquals(View.GONE, bubble.getVisibility());
        assertEquals(0, service.getActiveNotifications().length);
    }

    @Test
    public void afterLeavingAndReturningHomeEachMessageShowsOnce() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Stops, restarts and starts the activity as when leaving home and coming back; the
        // service is built only after that.
        instrumentation.callActivityOnStop(home);
        instrumentation.callActivityOnRestart(home);
        instrumentation.callActivityOnStart(home);
        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        service.onNotificationPosted(notification("com.example.blue", "Cy", "one"));
        service.onNotificationPosted(notification("com.example.blue", "Cy", "two"));
        idle();
        // Short messages from one app merge newest first, and each appears once.
        assertEquals("Cy: two\nCy: one", ((TextView) home.findViewById(R.id.notification_message)).getText().toString());
    }

    @Test
    public void accessCellLeadsToTheListenerSettingsAndGoesWhenAccessIsOn() {
        int access = 0;
        while (!((AppDetail) grid.getItemAtPosition(access)).is(AppDetail.TYPE_NOTIFICATIONS_ACCESS)) access++;
        grid.getAdapter().getView(access, null, grid).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.getAction());

        // This app's service is listed as an enabled listener before the settings result comes
        // back, and after that result no access cell remains.
        Settings.Secure.putString(home.getContentResolver(), "enabled_notification_listeners",
                "com.ixrenia.colors/com.ixrenia.colors.NotificationService");
        shadowOf(home).receiveResult(settings, HomeActivity.RESULT_OK, null);
        for (int position = 0; position < grid.getCount(); position++) {
            assertFalse(((AppDetail) grid.getItemAtPosition(position)).is(AppDetail.TYPE_NOTIFICATIONS_ACCESS));
        }
    }

    @Test
    public void installedAppJoinsMarkedNewAndUninstalledAppLeaves() throws Exception {
        install("com.example.orange", "Orange", Color.rgb(240, 140, 20));
        // The receiver is called directly with a package-added intent. waitForColours then lets
        // the new icon's colour be found, so Orange sorts between Red and Green.
        new AppInstallationReceiver().onReceive(home, new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.example.orange")));
        waitForColours();
        assertEquals(List.of("Red", "Orange", "Green", "Blue"), HomeScreenTest.launchApps(home));
        // " !" in the count view marks a newly installed app.
        assertEquals(" !", ((TextView) shownCell("Orange").findViewById(R.id.item_app_count)).getText().toString());

        new AppInstallationReceiver().onReceive(home, new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:com.example.red")));
        idle();
        assertEquals(List.of("Orange", "Green", "Blue"), HomeScreenTest.launchApps(home));

        // reinstalled: every colour is saved already
        new AppInstallationReceiver().onReceive(home, new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.example.red")));
        idle();
        assertEquals(List.of("Red", "Orange", "Green", "Blue"), HomeScreenTest.launchApps(home));
        // TRASH stays the last cell after the grid shrinks and grows again.
        assertEquals("TRASH", ((AppDetail) grid.getItemAtPosition(grid.getCount() - 1)).displayLabel);
    }
}
