package com.ixrenia.colors;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.ColorInt;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide state: one SharedPreferences file for per-package launch data, colors and hidden
 * flags, plus in-memory caches and the analytics tracker.
 */
public class HomeApp extends Application {
    public static final String PREFS_NAME = "launcherPrefsFile";
    public static final String PREF_MESSAGE_SHOWN_PREFIX = "message_shown_";
    public static final String PREF_LAUNCH_COUNT_PREFIX = "launch_count_";
    public static final String PREF_SESSION_LAUNCH_COUNT_PREFIX = "session_launch_count_";
    public static final String PREF_LAST_LAUNCH_TIME_PREFIX = "last_launch_time_";
    public static final String PREF_SWATCH_PREFIX = "color_";
    public static final String PREF_HIDE_PREFIX = "hide_";
    public static final String PREF_CELL_SIZE = "size";
    public static final String PREF_COLOR_OFFSET = "coloroffset";


    public static final int HIGHLIGHT_RECENT_THRESHOLD_LAUNCH = 2;
    public static final int HIGHLIGHT_FREQUENT_THRESHOLD_LAUNCH = 10;
    public static final long HIGHLIGHT_RECENT_THRESHOLD_MS = 86400000L; //24 hours, in milliseconds

    private static int[] CELL_SIZES_DIMEN_ID = {
            R.dimen.cell_size, R.dimen.cell_size_medium, R.dimen.cell_size_large
    };
    private static final int PRECEDING_FILLER_ROWS = 6;
    private static final int FOLLOWING_FILLER_ROWS = 3;
    /**
     * Pixel sizes cached per index of CELL_SIZES_DIMEN_ID; 0 means not loaded yet.
     */
    private float[] mCachedCellSizesPx = new float[CELL_SIZES_DIMEN_ID.length];

    private SharedPreferences mSettings;
    private static HomeApp sApplication;
    private Tracker mTracker;

    public boolean hasNotificationsAccess = false;

    private int mCurrentCellSizeIndex;
    private int mColorOffset;

    private Map<CharSequence, Long> mRecentlyInstalledWithTimestamp;

    public HomeApp() {
        // Set in the constructor so get() returns the instance early, but the preference-backed
        // methods need onCreate to have run first.
        sApplication = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mSettings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The stored index goes straight into array lookups, so it must stay within
        // 0..CELL_SIZES_DIMEN_ID.length - 1.
        mCurrentCellSizeIndex = mSettings.getInt(PREF_CELL_SIZE, 0);
        mColorOffset = mSettings.getInt(PREF_COLOR_OFFSET, 0);
        hasNotificationsAccess = NotificationService.checkNotificationEnabled(this);
        mRecentlyInstalledWithTimestamp = new HashMap<>();
    }

    public static HomeApp get() {
        return sApplication;
    }

    // messages
    public boolean doShowMessage(int type) {
        return !mSettings.getBoolean(PREF_MESSAGE_SHOWN_PREFIX + String.valueOf(type), false);
    }

    public void saveMessageShownPreference(int type) {
        mSettings.edit().putBoolean(PREF_MESSAGE_SHOWN_PREFIX + String.valueOf(type), true).apply();
    }

    // launch count
    public int getLaunchCount(CharSequence packageName) {
        return mSettings.getInt(PREF_LAUNCH_COUNT_PREFIX + packageName.toString(), 0);
    }

    public void saveLaunchCount(CharSequence packageName, int launchCount) {
        mSettings.edit().putInt(PREF_LAUNCH_COUNT_PREFIX + packageName.toString(), launchCount).apply();
    }

    // session launch count
    public Integer getSessionLaunchCount(CharSequence packageName) {
        return mSettings.getInt(PREF_SESSION_LAUNCH_COUNT_PREFIX + packageName.toString(), 0);
    }

    public void saveSessionLaunchCount(CharSequence packageName, int launchCount) {
        mSettings.edit().putInt(PREF_SESSION_LAUNCH_COUNT_PREFIX + packageName.toString(), launchCount).apply();
    }

    // last launch time stamp
    public long getLastLaunchTimestamp(CharSequence packageName) {
        return mSettings.getLong(PREF_LAST_LAUNCH_TIME_PREFIX + packageName.toString(), 0);
    }

    public void saveLastLaunchTimestamp(CharSequence packageName) {
        // Wall-clock time, which a reboot does not reset.
        mSettings.edit().putLong(PREF_LAST_LAUNCH_TIME_PREFIX + packageName.toString(), System.currentTimeMillis()).apply();
    }

    // saved RGB color code
    public @ColorInt
    int getSwatchRgb(CharSequence packageName) {
        // Returns UNDEFINED_COLOR when nothing was saved; saveRecentlyInstalledApp relies on that.
        return mSettings.getInt(PREF_SWATCH_PREFIX + packageName.toString(),
                ColorUtils.UNDEFINED_COLOR);
    }

    public void saveSwatchRgb(CharSequence packageName, @ColorInt int rgb) {
        mSettings.edit().putInt(PREF_SWATCH_PREFIX + packageName.toString(), rgb).apply();
    }

    // hidden apps
    public boolean isHidden(CharSequence packageName) {
        return mSettings.getBoolean(PREF_HIDE_PREFIX + packageName.toString(), false);
    }

    public void saveHiddenApp(CharSequence packageName, boolean isHidden) {
        mSettings.edit().putBoolean(PREF_HIDE_PREFIX + packageName.toString(), isHidden).apply();
    }


    // helper to reflect API change
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Drawable getDrawableResource(int resId, Resources resources) {
        // The two-argument getDrawable exists only from API 21; a null theme means no theme is
        // applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return resources.getDrawable(resId, null);
        else
            return resources.getDrawable(resId);
    }

    // generate colors based on app preference
    public void rotateColor(boolean reset) {
        if (!reset) {
            // Wraps at 1000, e.g. 999 becomes 0.
            mColorOffset = (mColorOffset + 1) % 1000;
        } else {
            mColorOffset = 0;
        }

        mSettings.edit().putInt(PREF_COLOR_OFFSET, mColorOffset).apply();
    }

    public int getColorOffset() {
        return mColorOffset;
    }

    // grid size
    public void nextCellSize() {
        // Cycles 0, 1, 2, 0 across the three sizes.
        mCurrentCellSizeIndex = ((mCurrentCellSizeIndex + 1) % CELL_SIZES_DIMEN_ID.length);
        mSettings.edit().putInt(PREF_CELL_SIZE, mCurrentCellSizeIndex).apply();
    }

    public float getCellSize(Resources res) {
        // 0 doubles as the "not cached" marker.
        if (mCachedCellSizesPx[mCurrentCellSizeIndex] == 0) {
            mCachedCellSizesPx[mCurrentCellSizeIndex] = res
                    .getDimension(CELL_SIZES_DIMEN_ID[mCurrentCellSizeIndex]);
        }

        return mCachedCellSizesPx[mCurrentCellSizeIndex];
    }

    public int getPrecedingFillerRows() {
        // Each larger size drops two leading filler rows: index 0 gives 6, 1 gives 4, 2 gives 2.
        return PRECEDING_FILLER_ROWS - 2 * mCurrentCellSizeIndex;
    }

    public int getFollowingFillerRows() {
        return FOLLOWING_FILLER_ROWS;
    }

    // recently installed apps
    public void saveRecentlyInstalledApp(CharSequence packageName) {
        // Only apps with no saved swatch count as recently installed, so a package whose color is
        // already stored is not flagged.
        if (getSwatchRgb(packageName) == ColorUtils.UNDEFINED_COLOR) {
            // Held only in memory and lost when the process ends.
            mRecentlyInstalledWithTimestamp.put(packageName, SystemClock.elapsedRealtime());
        }
    }

    public void removeRecentlyInstalledApp(CharSequence packageName) {
        if (mRecentlyInstalledWithTimestamp.containsKey(packageName)) {
            mRecentlyInstalledWithTimestamp.remove(packageName);
        }
    }

    public boolean isRecentlyInstalled(CharSequence packageName) {
        return mRecentlyInstalledWithTimestamp.containsKey(packageName);
    }

    // analytics tracker
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }

        return mTracker;
    }
}
