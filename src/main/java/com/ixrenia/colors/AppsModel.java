/*
 * Holds the list behind the grid: the launchable apps, plus blank fillers and utility cells placed
 * around them. Launch apps are added first, then each one's swatch is reported or skipped. When
 * the counter set by setNumAppsToBeProbedForSwatch reaches zero, arrangeApps rebuilds the grid and
 * the listener is told. Launch counts, session counts, last launch times and swatches are kept in
 * maps keyed by package name and persisted through HomeApp. A single state field holds the
 * default, remove, search or periodic mode, and search marks each cell's doMatchSearch flag.
 */
package com.ixrenia.colors;

import android.app.AlarmManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.IntDef;
import android.support.v7.graphics.Palette;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class AppsModel {
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_REMOVE = 1;
    public static final int STATE_SEARCH = 2;
    public static final int STATE_PERIODIC = 3;

    public static final Palette.Swatch DEFAULT_SWATCH = new Palette.Swatch(Color.GRAY, 0);

    @IntDef({STATE_DEFAULT, STATE_REMOVE, STATE_SEARCH, STATE_PERIODIC})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RunState {
    }

    /**
     * One mode at a time: enabling any mode replaces the current one, and disabling any mode
     * returns to STATE_DEFAULT.
     */
    @RunState
    private int currentState;
    /**
     * mApps is the full grid in display order, with fillers and utilities. mLaunchApps holds only
     * the launchable apps, and arrangeApps rebuilds mApps from it.
     */
    private List<AppDetail> mApps;
    private List<AppDetail> mLaunchApps;

    private Map<CharSequence, Integer> mAppLaunchCount;
    private Map<CharSequence, Integer> mAppSessionLaunchCount;
    private Map<CharSequence, Long> mAppLaunchTime;
    private Map<CharSequence, Palette.Swatch> mAppToSwatch;

    private int mAverageLaunchCount;
    private int mTotalLaunchCount;

    private int mNumColumns;
    private ModelListener mListener;
    /**
     * Counts down once per saveSwatch or skip call, and the grid is arranged only when it hits
     * exactly zero.
     */
    private int mNumAppsToBeProbedForSwatch;

    private AppDetail mOnlyMatch;
    private int mOnlyMatchPosition;
    private int mNumMatchFound;
    private Resources mResources;
    private String TAG = this.getClass().getSimpleName();

    public AppsModel(ModelListener listener, Resources resources) {
        currentState = STATE_DEFAULT;
        mApps = new ArrayList<>();
        mLaunchApps = new ArrayList<>();
        mAppLaunchCount = new HashMap<>();
        mAppSessionLaunchCount = new HashMap<>();
        mAppLaunchTime = new HashMap<>();

        mAppToSwatch = new HashMap<>();
        // Filler cells use the BLANK package name, so getSwatch returns gray for them.
        mAppToSwatch.put(AppDetail.BLANK_NAME, DEFAULT_SWATCH);

        // -1 means unknown; arrangeApps does nothing until setNumColumns gives a real value.
        mNumColumns = -1;
        mListener = listener;
        mResources = resources;
    }

    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
    }

    public int size() {
        return mApps.size();
    }

    /**
     * Order matters: the launch apps are sorted first and appended. Fillers are then inserted at
     * the front and back, and utilities overwrite the last filler slots, so the list must already
     * be padded before addUtilityApps runs.
     */
    public void arrangeApps() {
        if (mNumColumns == -1) {
            Log.d(TAG, "Columns have not been determined.");
        } else {
            mApps.clear();
            sortLaunchAppsByColor();
            mApps.addAll(mLaunchApps);
            addFillerApps();
            addUtilityApps();
            updateTotalLaunchCount();
        }
    }

    public void clear() {
        mLaunchApps.clear();
        mApps.clear();
    }

    /**
     * Must be called with the number of apps whose swatch is pending before any saveSwatch or
     * skipAnAppToBeProbedForSwatch call.
     */
    public void setNumAppsToBeProbedForSwatch(int numApps) {
        mNumAppsToBeProbedForSwatch = numApps;
    }

    public void skipAnAppToBeProbedForSwatch() {
        // Like saveSwatch, the last one to count down arranges the apps.
        mNumAppsToBeProbedForSwatch--;
        if (mNumAppsToBeProbedForSwatch == 0) {
            arrangeApps();
            mListener.onAllSwatchProbed();
        }
    }

    /**
     * Appends to both lists at once, before any arrange, and seeds the maps with a gray swatch and
     * stored counts and times. The package name is also offered to AppDetail for camera and dialer
     * detection.
     */
    public void addLaunchApp(AppDetail app) {
        mApps.add(app);
        mLaunchApps.add(app);
        mAppToSwatch.put(app.packageName, DEFAULT_SWATCH);
        mAppLaunchCount.put(app.packageName, HomeApp.get().getLaunchCount(app.packageName));
        mAppSessionLaunchCount.put(app.packageName, HomeApp.get().getSessionLaunchCount(app.packageName));
        mAppLaunchTime.put(app.packageName, HomeApp.get().getLastLaunchTimestamp(app.packageName));
        AppDetail.updateSystemPackageNames(app.packageName);
    }

    /**
     * Stores and persists the swatch's RGB value. The call that brings the counter to zero
     * arranges the grid and notifies the listener.
     */
    public void saveSwatch(AppDetail app, Palette.Swatch swatch) {
        mNumAppsToBeProbedForSwatch--;
        mAppToSwatch.put(app.packageName, swatch);
        HomeApp.get().saveSwatchRgb(app.packageName, swatch.getRgb());
        if (mNumAppsToBeProbedForSwatch == 0) {
            arrangeApps();
            mListener.onAllSwatchProbed();
        }
    }

    /**
     * Returns null instead of throwing when position is at or past the end.
     */
    public AppDetail get(int position) {
        AppDetail app;
        if (mApps.size() <= position) {
            Log.e(TAG, "Out of bound app query.");
            app = null;
        } else {
            app = mApps.get(position);
        }
        return app;
    }

    /**
     * Converts a grid position into an index in mLaunchApps. With 4 columns and 2 preceding filler
     * rows, the first launch app sits at position 8, so position 8 maps to index 0.
     */
    public boolean inLaunchApps(int position) {
        int precedingAppNums = mNumColumns * HomeApp.get().getPrecedingFillerRows();
        return position - precedingAppNums >= 0 && position - precedingAppNums < mLaunchApps.size();
    }

    public int getFirstLaunchAppPos() {
        return mNumColumns * HomeApp.get().getPrecedingFillerRows();
    }

    public List<AppDetail> getLaunchAppList() {
        return mLaunchApps;
    }

    /**
     * Three passes run in order. First comes an exchange sort by swatch, then a rotation by the
     * stored colour offset, e.g. offset 2 turns [A,B,C,D,E] into [C,D,E,A,B]. Last, low-saturation
     * apps and then hidden apps are pushed back, and because the hidden pass runs last, hidden
     * apps end up after everything else.
     */
    public void sortLaunchAppsByColor() {
        // order by swatch color
        for (int i = 0; i < mLaunchApps.size(); i++) {
            for (int k = i + 1; k < mLaunchApps.size(); k++) {
                // Swaps when ColorUtils.isPriorColor ranks the later app's swatch before the
                // current one. It also passes whether the later app has the shorter label.
                boolean moreEffectSwatch = ColorUtils.isPriorColor(mAppToSwatch.get(mLaunchApps.get(k).packageName), mAppToSwatch.get(mLaunchApps.get(i).packageName), mLaunchApps.get(k).displayLabel.length() < mLaunchApps.get(i).displayLabel.length());

                if (moreEffectSwatch) {
                    AppDetail buffer = mLaunchApps.get(i);
                    mLaunchApps.set(i, mLaunchApps.get(k));
                    mLaunchApps.set(k, buffer);
                }
            }
        }

        // the colour offset moves the first apps to the end
        Collections.rotate(mLaunchApps, -HomeApp.get().getColorOffset());

        // move low-saturation apps towards the end
        for (int i = 0; i < mLaunchApps.size() - 1; i++) {
            // Each low-saturation app at i trades places with the first saturated app after it;
            // one swap per position, so relative order among moved apps can change.
            if (ColorUtils.isLowSaturation(mAppToSwatch.get(mLaunchApps.get(i).packageName))) {
                for (int k = i + 1; k < mLaunchApps.size(); k++) {
                    if (!ColorUtils.isLowSaturation(mAppToSwatch.get(mLaunchApps.get(k).packageName))) {
                        AppDetail buffer = mLaunchApps.get(i);
                        mLaunchApps.set(i, mLaunchApps.get(k));
                        mLaunchApps.set(k, buffer);
                        break;
                    }
                }
            }
        }

        // move hidden apps towards the end
        for (int i = 0; i < mLaunchApps.size() - 1; i++) {
            // Same single-swap scheme as the saturation pass, keyed on isHidden.
            if (mLaunchApps.get(i).isHidden) {
                for (int k = i + 1; k < mLaunchApps.size(); k++) {
                    if (!mLaunchApps.get(k).isHidden) {
                        AppDetail buffer = mLaunchApps.get(i);
                        mLaunchApps.set(i, mLaunchApps.get(k));
                        mLaunchApps.set(k, buffer);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Preceding rows are inserted at index 0, ahead of the launch apps. The last row is then
     * padded: with 4 columns and 10 apps, 4 - 10 % 4 = 2 blanks. With 8 apps the result is 4, a
     * full extra row. Following filler rows come after.
     */
    public void addFillerApps() {
        for (int i = 0; i < mNumColumns * HomeApp.get().getPrecedingFillerRows(); i++) {
            mApps.add(0, new AppDetail(AppDetail.TYPE_BLANK, mResources));
        }
        int missingColumns = mNumColumns - (mLaunchApps.size() % mNumColumns);
        for (int i = 0; i < missingColumns; i++) {
            mApps.add(new AppDetail(AppDetail.TYPE_BLANK, mResources));
        }
        for (int i = 0; i < mNumColumns * HomeApp.get().getFollowingFillerRows(); i++) {
            mApps.add(new AppDetail(AppDetail.TYPE_BLANK, mResources));
        }
    }

    /**
     * Dialer and camera are listed only if a package was matched, and the notifications-access
     * cell only while access is missing. The list is then written over the tail of mApps, so mApps
     * must hold at least that many entries.
     */
    public void addUtilityApps() {
        List<AppDetail> utilityApps = new ArrayList<>();
        if (AppDetail.sDialerPackageName != null) {
            utilityApps.add(new AppDetail(AppDetail.TYPE_DIALER, mResources));
        }
        if (AppDetail.sCameraPackageName != null) {
            utilityApps.add(new AppDetail(AppDetail.TYPE_CAMERA, mResources));
        }
        utilityApps.add(new AppDetail(AppDetail.TYPE_SEARCH, mResources));
        if (!HomeApp.get().hasNotificationsAccess) {
            utilityApps.add(new AppDetail(AppDetail.TYPE_NOTIFICATIONS_ACCESS, mResources));
        }
        utilityApps.add(new AppDetail(AppDetail.TYPE_HOME, mResources));
        utilityApps.add(new AppDetail(AppDetail.TYPE_RESET, mResources));
        utilityApps.add(new AppDetail(AppDetail.TYPE_HEART, mResources));
        utilityApps.add(new AppDetail(AppDetail.TYPE_RESIZE, mResources));
        utilityApps.add(new AppDetail(AppDetail.TYPE_ROTATE, mResources));
        utilityApps.add(new AppDetail(AppDetail.TYPE_TRASH, mResources));

        // utility apps replace the trailing filler slots
        for (int i = 0; i < utilityApps.size(); i++) {
            // The last utility lands in the last slot, e.g. with 20 entries and 9 utilities,
            // indices 11 to 19 are replaced.
            mApps.set(mApps.size() - utilityApps.size() + i, utilityApps.get(i));
        }
    }

    public int getLaunchCount(CharSequence appName) {
        // Missing or non-positive counts read as 0.
        return mAppLaunchCount.containsKey(appName) && mAppLaunchCount.get(appName) > 0 ? mAppLaunchCount.get(appName) : 0;
    }

    /**
     * Stores the given total and bumps the session count by one, starting at 1 when absent. Both
     * are persisted and the average is refreshed.
     */
    public void saveLaunchCount(CharSequence appName, int launchCount) {
        mAppLaunchCount.put(appName, launchCount);
        HomeApp.get().saveLaunchCount(appName, launchCount);
        int sessionLaunchCount = mAppSessionLaunchCount.containsKey(appName) ? mAppSessionLaunchCount.get(appName) + 1 : 1;
        mAppSessionLaunchCount.put(appName, sessionLaunchCount);
        HomeApp.get().saveSessionLaunchCount(appName, sessionLaunchCount);
        updateTotalLaunchCount();
    }

    public long getLaunchTime(CharSequence appName) {
        return mAppLaunchTime.containsKey(appName) && mAppLaunchTime.get(appName) > 0 ? mAppLaunchTime.get(appName) : 0L;
    }

    /**
     * Persists the current timestamp first, then reads it back from HomeApp so the map holds the
     * stored value. The entry is keyed by the String form of the name.
     */
    public void saveLaunchTime(CharSequence appName) {
        HomeApp.get().saveLastLaunchTimestamp(appName);
        mAppLaunchTime.put(appName.toString(), HomeApp.get().getLastLaunchTimestamp(appName));
    }

    private void updateTotalLaunchCount() {
        mTotalLaunchCount = 0;
        for (AppDetail app : mLaunchApps) {
            mTotalLaunchCount += mAppLaunchCount.get(app.packageName);
        }
        // Integer division: 7 launches over 3 apps gives an average of 2. With no launch apps the
        // average is 0.
        mAverageLaunchCount = mLaunchApps.isEmpty() ? 0 : mTotalLaunchCount / mLaunchApps.size();
    }

    public Palette.Swatch getSwatch(AppDetail app) {
        return mAppToSwatch.containsKey(app.packageName) ? mAppToSwatch.get(app.packageName) : null;
    }

    /**
     * Requires an average above 1. With counts 4, 2 and 1 the average is 2, so the apps with 4 and
     * 2 qualify.
     */
    public boolean isLaunchedFrequently(AppDetail app) {
        int count = getLaunchCount(app.packageName);
        return count >= mAverageLaunchCount && mAverageLaunchCount > 1;
    }

    public boolean isLaunchedRecently(AppDetail app) {
        long launchTime = getLaunchTime(app.packageName);
        if (launchTime != 0) {
            int sessionLaunch = mAppSessionLaunchCount.containsKey(app.packageName) ? mAppSessionLaunchCount.get(app.packageName) : 0;
            // Recent means within one day of System.currentTimeMillis() and launched at least
            // twice this session. The stored timestamp is read as being on that clock.
            return System.currentTimeMillis() - launchTime < AlarmManager.INTERVAL_DAY && sessionLaunch >= 2;
        } else {
            return false;
        }
    }

    /**
     * Removes only the first launch app with that package name and rearranges. With no match,
     * nothing changes.
     */
    public void remove(String packageName) {
        for (int i = 0; i < mLaunchApps.size(); i++) {
            if (mLaunchApps.get(i).packageName.equals(packageName)) {
                mLaunchApps.remove(i);
                arrangeApps();
                break;
            }
        }
    }

    /**
     * Searches the full grid, fillers and utilities included, and returns null when nothing
     * matches.
     */
    public AppDetail getApp(String packageName) {
        AppDetail appWithPackage = null;
        for (AppDetail app : mApps) {
            if (app.packageName.equals(packageName)) {
                appWithPackage = app;
                break;
            }
        }
        return appWithPackage;
    }

    /**
     * Persists the new flag, then rearranges so the sort moves hidden apps back.
     */
    public void toggleHide(AppDetail app) {
        app.isHidden = !app.isHidden;
        HomeApp.get().saveHiddenApp(app.packageName, app.isHidden);
        arrangeApps();
    }

    /**
     * Null or empty text marks every cell as matching and counts all of them. Otherwise a cell
     * matches when a word in its label starts with the text or its package name contains it, both
     * lowercased. The listener is called only when exactly one cell matches.
     */
    public int setSearchText(String text) {
        mOnlyMatch = null;
        if (text == null || text.isEmpty()) {
            for (AppDetail app : mApps) {
                app.doMatchSearch = true;
            }
            mNumMatchFound = mApps.size();
        } else {
            String textToMatch = text.toLowerCase();
            mNumMatchFound = 0;
            int matchingAppPos = 0;
            AppDetail onlyMatch = null;
            // match at the start of a word in the label
            Pattern regex = Pattern.compile("\\b" + Pattern.quote(textToMatch));
            for (int i = 0; i < mApps.size(); i++) {
                AppDetail app = mApps.get(i);
                // Filler cells are tested too, e.g. text "bl" matches their BLANK label.
                if (regex.matcher(app.displayLabel.toString().toLowerCase()).find() || app.packageName.toString().toLowerCase().indexOf(textToMatch) >= 0) {
                    mNumMatchFound++;
                    app.doMatchSearch = true;
                    matchingAppPos = i;
                    onlyMatch = app;
                } else {
                    app.doMatchSearch = false;
                }
            }
            if (mNumMatchFound == 1) {
                mOnlyMatch = onlyMatch;
                mOnlyMatchPosition = matchingAppPos;
                mListener.onFoundOneSearchMatch();
            }
        }
        return mNumMatchFound;
    }

    public boolean isRemoveModeEnabled() {
        return currentState == STATE_REMOVE;
    }

    public void setRemoveModeEnabled(boolean isEnabled) {
        currentState = isEnabled ? STATE_REMOVE : STATE_DEFAULT;
        mListener.onModeChanged();
    }

    public boolean isPeriodicModeEnabled() {
        return currentState == STATE_PERIODIC;
    }

    /**
     * Disabling calls onModeChanged twice, enabling calls it once.
     */
    public void setPeriodicModeEnabled(boolean isEnabled) {
        currentState = isEnabled ? STATE_PERIODIC : STATE_DEFAULT;
        if (!isEnabled) {
            mListener.onModeChanged();
        }
        mListener.onModeChanged();
    }

    public boolean isSearchModeEnabled() {
        return currentState == STATE_SEARCH;
    }

    /**
     * onSearchModeChanged fires before onModeChanged.
     */
    public void setSearchModeEnabled(boolean isEnabled) {
        currentState = isEnabled ? STATE_SEARCH : STATE_DEFAULT;
        mListener.onSearchModeChanged();
        mListener.onModeChanged();
    }

    public boolean isDefaultModeEnabled() {
        return currentState == STATE_DEFAULT;
    }

    public AppDetail getOnlyMatch() {
        return mOnlyMatch;
    }

    public int getOnlyMatchPosition() {
        return mOnlyMatchPosition;
    }

    /**
     * Divides the match count by the number of launch apps. 3 matches over 10 apps gives 0.3,
     * which counts as narrow, while 4 matches gives 0.4, which does not. Returns false when there
     * are no launch apps.
     */
    public boolean didNarrowSearch() {
        return mLaunchApps.size() != 0 && (float) mNumMatchFound / mLaunchApps.size() <= 0.33;
    }

    public interface ModelListener {
        void onAllSwatchProbed();

        void onFoundOneSearchMatch();

        void onSearchModeChanged();

        void onModeChanged();
    }
}
