/*
 * Adapter that turns each entry of an AppsModel into one grid cell and wires that cell's taps back
 * to the model and to a LaunchListener. getView reads the model's current mode (search, default,
 * periodic or remove) and the app's flags. From these it picks icon or letters, the counters, an
 * animation and a background: a gray by usage, a solid swatch color or a ripple. Click handlers
 * are chosen per app type; they either call the listener or change model modes and highlight
 * overrides, then call notifyDataSetChanged so every cell is rebuilt. setNumColumns must run
 * before corner rounding or the heart pattern do anything, since both treat zero columns as "no
 * layout yet".
 */
package com.ixrenia.colors;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColorGridAdapter extends BaseAdapter {

    /**
     * Callbacks the adapter uses for actions it cannot perform itself; every call comes from a
     * cell's click or long-click handler or from getView.
     */
    public interface LaunchListener {
        void launchAboutMe();

        /**
         * Receives the settings intent to open; the notifications-access cell passes
         * NotificationService.INTENT_NOTIFICATION_SETTINGS.
         */
        void launchSettings(Intent intent);

        void launchStore();

        /**
         * resetPosition is false for a plain rotate and true only from the "reset position" button
         * of the rotate cell's long-press dialog.
         */
        void rotateIcons(boolean resetPosition);

        void resizeIcons();

        void removeApp(AppDetail app);

        void launchApp(AppDetail app);

        /**
         * Called from getView when the model has no entry for a position the grid asked for.
         */
        void onAppsOutOfSynced();
    }

    private String TAG = getClass().getSimpleName();
    private AppsModel mModel;
    /**
     * Zero until setNumColumns runs; hasAppAtCorner and showHeart both bail out on zero, which
     * also avoids dividing by it.
     */
    private int mNumColumns = 0;
    private LaunchListener mLaunchListener;
    private Tracker mTracker;
    private LayoutInflater mLayoutInflater;
    private Resources mResources;
    private Context mContext;
    /**
     * Cell height in pixels, refreshed in setNumColumns and on every notifyDataSetChanged; when it
     * is not positive getView leaves the heights alone and logs instead.
     */
    private int mCellHeight;
    /**
     * Highest launch count recorded through updateAppLaunched while this adapter lives; it starts
     * at zero and only grows, and setGrayBasedOnUsage scales its gray against it.
     */
    private int mMaxLaunchCount;
    /**
     * Eight radii, an x and y pair for each of the four corners, shared by all instances because
     * it is static; every constructor call refills it with the same corner dimension.
     */
    private static float[] DEFAULT_CORNERS = new float[8];

    // Views by package name, plus a cache of the last lookup
    private Map<CharSequence, View> packageNameToViewMap;
    /**
     * One-entry cache for getPossibleViewForPackageName; getView sets it back to null whenever it
     * stores a view, so the next lookup reads the map again.
     */
    private CharSequence lastPackageNameLookedUp;
    private View lastPackageNameToView;

    public ColorGridAdapter(Context context, AppsModel aModel, LaunchListener launchListener,
                            Tracker tracker) {
        super();
        this.mModel = aModel;
        this.mContext = context;
        this.mResources = context.getResources();
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mLaunchListener = launchListener;
        this.mTracker = tracker;
        // All eight values get the same radius, so cells drawn with these corners are rounded on
        // every side.
        for(int i = 0; i < DEFAULT_CORNERS.length; i ++){
            DEFAULT_CORNERS[i] = HomeApp.get().getResources().getDimension(R.dimen.corner);
        }
        packageNameToViewMap = new HashMap<>();
    }

    /**
     * The cell height is refreshed here as well, since a change in column count can change the
     * cell size.
     */
    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
        mCellHeight = (int) HomeApp.get().getCellSize(mResources);
    }

    public int getNumColumns() {
        return mNumColumns;
    }

    /**
     * Returning false here and from isEnabled turns off the list's own item selection and item
     * clicks; all interaction goes through the listeners that getView attaches to each cell.
     */
    public boolean areAllItemsEnabled() {
        return false;
    }

    public boolean isEnabled(int position) {
        return false;
    }

    public int getCount() {
        return mModel.size();
    }

    public Object getItem(int position) {
        return mModel.get(position);
    }

    /**
     * Every position reports id 0; nothing in this adapter looks items up by id.
     */
    public long getItemId(int position) {
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final AppDetail app = mModel.get(position);

        // A recycled view may still carry listeners from another app type; clearing them matters
        // because some handlers set only a click listener, and an old long-click would otherwise
        // survive.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.grid_cell, null);
        } else {
            convertView.setOnClickListener(null);
            convertView.setOnLongClickListener(null);
        }

        // A null entry leaves the cell as it was inflated or recycled and asks the listener to
        // resync the model.
        if (app == null) {
            // The model and the adapter are out of sync; let the listener resync them.
            mLaunchListener.onAppsOutOfSynced();
        } else {
            // Hidden cells stay in the layout as invisible placeholders with the normal minimum
            // height, so the cells after them keep their grid positions.
            if (shouldHideApp(app)) {
                convertView.setVisibility(View.INVISIBLE);
                convertView.getBackground().setAlpha(255);
                convertView.setMinimumHeight(mCellHeight);
            } else {
                // Only visible cells are registered by package name; the cache is dropped so a
                // later lookup cannot return the view cached before this put.
                packageNameToViewMap.put(app.packageName, convertView);
                lastPackageNameLookedUp = null;

                convertView.setVisibility(View.VISIBLE);
                final ImageView appIcon = (ImageView) convertView.findViewById(R.id.item_app_icon);
                final TextView appLetter = (TextView) convertView.findViewById(R.id.item_app_letter);
                TextView appCount = (TextView) convertView.findViewById(R.id.item_app_count);
                TextView appNotificationCount = (TextView) convertView.findViewById(R.id.item_notification_count);

                int launchCount = mModel.getLaunchCount(app.packageName);
                Palette.Swatch swatch = mModel.getSwatch(app);

                addClickAndLongClickHandler(app, convertView, appIcon);

                // Animation choice: in search mode a matching app plays the "found" animation once
                // the search has narrowed; in default mode an app with notifications shows its
                // count and jumps; every other case clears any animation a recycled view still
                // runs.
                if (mModel.isSearchModeEnabled()) {
                    if (mModel.didNarrowSearch() && app.doMatchSearch) {
                        AnimationUtils.getInstance().playAnimation(appIcon,
                                AnimationUtils.getInstance().getFound());
                    } else {
                        appIcon.clearAnimation();
                    }
                } else if (app.hasNotification() && mModel.isDefaultModeEnabled()) {
                    appNotificationCount.setText(String.valueOf(app.getNotificationCount()));
                    AnimationUtils.getInstance().playJump(appIcon);
                } else {
                    appIcon.clearAnimation();
                }

                // The icon's maximum height is tied to the cell height so a large drawable cannot
                // make one cell taller than its row.
                if (mCellHeight > 0) {
                    convertView.setMinimumHeight(mCellHeight);
                    appIcon.setMaxHeight(mCellHeight);
                } else {
                    Log.d(TAG, "Empty cell height.");
                }

                appIcon.setImageDrawable(app.icon);

                if (mModel.isPeriodicModeEnabled()) {
                    // Periodic mode shows up to the first two characters of the label instead of
                    // the icon; Math.min keeps a one-character label from going out of range.
                    // Frequent apps get bold letters.
                    appLetter.setText(String.valueOf(app.displayLabel.subSequence(0, Math.min(2, app.displayLabel.length()))));
                    if (mModel.isLaunchedFrequently(app)) {
                        appLetter.setTypeface(null, Typeface.BOLD);
                    } else {
                        appLetter.setTypeface(null, Typeface.NORMAL);
                    }
                }

                // Zero launches show an empty string rather than "0".
                if (launchCount > 0) {
                    appCount.setText(String.valueOf(launchCount));
                } else {
                    appCount.setText("");
                }

                if (mModel.isPeriodicModeEnabled()) {
                    appIcon.setVisibility(View.GONE);
                    appLetter.setVisibility(View.VISIBLE);
                } else {
                    appIcon.setVisibility(View.VISIBLE);
                    appLetter.setVisibility(View.GONE);
                }

                // The launch counter shows only for launch apps in periodic or remove mode; the
                // block after it can still force it on to show " !" for a new app outside search
                // mode.
                if ((mModel.isPeriodicModeEnabled() || mModel.isRemoveModeEnabled())
                        && app.isLaunchApp) {
                    appCount.setVisibility(View.VISIBLE);
                } else {
                    appCount.setVisibility(View.GONE);
                }

                // This override runs after the launch-count text was set, so a new app's count is
                // replaced by " !".
                if (app.isNew && !mModel.isSearchModeEnabled()) {
                    appCount.setVisibility(View.VISIBLE);
                    appCount.setText(" !");
                }

                // The notification badge shows only in default mode, matching the branch above
                // that fills in its text.
                if (mModel.isDefaultModeEnabled() && app.hasNotification()) {
                    appNotificationCount.setVisibility(View.VISIBLE);
                } else {
                    appNotificationCount.setVisibility(View.GONE);
                }

                // Runs after the periodic-mode block; outside search mode the icon shows again only
                // when the labels are not shown.
                if (mModel.isSearchModeEnabled() && app.isLaunchApp) {
                    if (!app.doMatchSearch) {
                        appIcon.setVisibility(View.INVISIBLE);
                        appLetter.setText(String.valueOf(app.displayLabel.subSequence(0, Math.min(2, app.displayLabel.length()))));
                        appLetter.setVisibility(View.VISIBLE);
                    } else {
                        appIcon.setVisibility(View.VISIBLE);
                        appLetter.setVisibility(View.GONE);
                    }
                } else if (!mModel.isPeriodicModeEnabled()) {
                    appIcon.setVisibility(View.VISIBLE);
                }

                // Background choice, checked in order: remove mode shows visible launch apps and
                // the trash cell in a usage-based gray and all others as ripples; otherwise a
                // highlighted launch app with a swatch gets a solid color, and anything without a
                // swatch falls back to the ripple.
                if (mModel.isRemoveModeEnabled()) {
                    if ((app.isLaunchApp && !app.isHidden) || app.is(AppDetail.TYPE_TRASH)) {
                        setGrayBasedOnUsage(convertView, launchCount, appLetter, appCount,
                                appNotificationCount);
                    } else {
                        setRippleForNonHighlighted(convertView, swatch, appLetter, appCount);
                    }
                } else if (isHighlighted(app) && app.isLaunchApp &&
                        swatch != null) {
                    setSolidHighlighted(convertView, swatch, appLetter, appCount, appNotificationCount, position);
                } else {
                    setRippleForNonHighlighted(convertView, swatch, appLetter, appCount);
                }
            }
        }

        return convertView;
    }

    /**
     * Gray level comes from launch share: value = (launchCount + 1) / (mMaxLaunchCount + 1). For
     * example, 3 launches against a maximum of 7 gives 4 / 8 = 0.5, a mid gray; more launches give
     * a lighter cell.
     */
    private void setGrayBasedOnUsage(View convertView, int launchCount, TextView appLetter, TextView appCount, TextView appNotificationCount){
        GradientDrawable colorBg = (GradientDrawable) HomeApp.get().getDrawableResource(R.drawable.rounded_rectangle, mResources);
        // mutate() gives this cell its own drawable state, so changing the color and corners does
        // not change every other cell loaded from the same resource.
        colorBg = (GradientDrawable) colorBg.mutate();
        colorBg.setCornerRadii(DEFAULT_CORNERS);
        float percentageUsed = (launchCount + 1) * 1.0f / (mMaxLaunchCount + 1);
        // With no launches recorded yet the formula would give 1.0, pure white, for every cell, so
        // a fixed dark gray of 0.2 is used instead.
        if (mMaxLaunchCount == 0) {
            percentageUsed = 0.2f;
        }
        // The swatch wraps the gray only to get Palette's title text color, which contrasts with
        // that background; its population count of 0 is not used here.
        Palette.Swatch grayDefaultSwatch = new Palette.Swatch(Color.HSVToColor(new float[] {0, 0,percentageUsed}), 0);
        colorBg.setColor(grayDefaultSwatch.getRgb());
        setDrawableBackground(convertView, colorBg);
        appLetter.setTextColor(grayDefaultSwatch.getTitleTextColor());
        appCount.setTextColor(grayDefaultSwatch.getTitleTextColor());
        appNotificationCount.setTextColor(grayDefaultSwatch.getTitleTextColor());
    }


    /**
     * The ripple background has to be set before setAppRippleDrawable runs, because that method
     * casts the view's current background to RippleDrawable.
     */
    private void setRippleForNonHighlighted(View convertView, Palette.Swatch swatch, TextView appLetter, TextView appCount) {
        setDrawableBackground(convertView,
                HomeApp.get().getDrawableResource(R.drawable.ripple, mResources));
        if (swatch != null) {
            setAppRippleDrawable(convertView, swatch.getRgb());
        }
        // Non-highlighted cells always use light gray text, whatever the swatch is.
        appLetter.setTextColor(Color.LTGRAY);
        appCount.setTextColor(Color.LTGRAY);
    }

    private void setSolidHighlighted(View convertView, Palette.Swatch swatch, TextView appLetter, TextView appCount, TextView appNotificationCount, int position) {
        GradientDrawable colorBg = (GradientDrawable) HomeApp.get().getDrawableResource(R.drawable.rounded_rectangle, mResources);
        colorBg = (GradientDrawable) colorBg.mutate();
        // Corners come from getCorners, so a highlighted cell touching other highlighted cells
        // loses the rounding on the shared sides and neighbours read as one shape.
        colorBg.setCornerRadii(getCorners(position));
        colorBg.setColor(ColorUtils.getSaturationBalancedColor(swatch));
        setDrawableBackground(convertView, colorBg);
        appLetter.setTextColor(swatch.getTitleTextColor());
        appCount.setTextColor(swatch.getTitleTextColor());
        appNotificationCount.setTextColor(swatch.getTitleTextColor());
    }

    /**
     * Builds the eight corner radii for a cell: a corner stays square, radius 0, when a neighbour
     * next to it is highlighted, and gets the corner dimension otherwise.
     */
    private float[] getCorners(int position){
        float[] corners = new float[8];
        float cornerSize = HomeApp.get().getResources().getDimension(R.dimen.corner);
        for (int i = 0; i < 4; i++) {
            if (hasAppAtCorner(position, i)) {
                continue;
            }
            /*
             index | i    position
               0   | 0    top left
               1   | 0    top left
               2   | 1    top right
               3   | 1    top right
               4   | 2    bottom right
               5   | 2    bottom right
               6   | 3    bottom left
               7   | 3    bottom left
             */
            corners[i * 2] = cornerSize;
            corners[i * 2 + 1] = cornerSize;
        }
        return corners;
    }

    /**
     * Checks the two neighbours that touch a corner: the cell to its left or right in the same
     * row, and the cell above or below. For example, with 4 columns, position 5 is column 1, so
     * its top-left corner checks positions 4 and 1. The column test stops positions at a row edge
     * from looking at the last or first cell of the next row.
     */
    private boolean hasAppAtCorner(int position, int cornerPosition){
        if(mNumColumns == 0) {
            return false;
        }
        int col = position % mNumColumns;
        boolean result;
        switch (cornerPosition) {
            case 0: // top left
                result = (col - 1 >= 0 && hasHighlightedAppAt(position - 1)) ||
                        hasHighlightedAppAt(position - mNumColumns);
                break;
            case 1: // top right
                result = hasHighlightedAppAt(position - mNumColumns) ||
                        (col + 1 < mNumColumns && hasHighlightedAppAt(position + 1));
                break;
            case 2: // bottom right
                result = (col + 1 < mNumColumns && hasHighlightedAppAt(position + 1)) ||
                        hasHighlightedAppAt(mNumColumns + position);
                break;
            case 3: // bottom left
                result = (col -1 >= 0 && hasHighlightedAppAt(position - 1)) ||
                        hasHighlightedAppAt(mNumColumns + position);
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * The index is first checked against the model's launch apps, which covers the neighbour
     * indices that hasAppAtCorner computes past the top or bottom of the grid.
     */
    private boolean hasHighlightedAppAt(int index){
        if (!mModel.inLaunchApps(index)) {
            return false;
        }
        return isHighlighted(mModel.get(index));
    }


    /**
     * setBackground exists only from API 16, so older devices go through the deprecated
     * setBackgroundDrawable.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setDrawableBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }

    }

    /**
     * Tints the view's ripple with a single color listed under the enabled state; below Lollipop
     * the color list is built but not applied.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setAppRippleDrawable(View view, int rippleColor) {
        int[][] states =
                new int[][]{
                        new int[] {android.R.attr.state_enabled}
                };
        int[] colors =
                new int[] {
                        rippleColor
                };
        ColorStateList colorStateList = new ColorStateList(states, colors);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ((RippleDrawable) view.getBackground()).setColor(colorStateList);
        }
    }

    /**
     * Increments and saves the stored launch count and launch time for a package, and raises
     * mMaxLaunchCount so the remove-mode grays stay scaled to the busiest app.
     */
    private void updateAppLaunched(CharSequence packageName) {
        int launchCount = mModel.getLaunchCount(packageName);
        launchCount++;
        if(launchCount > mMaxLaunchCount){
            mMaxLaunchCount = launchCount;
        }
        mModel.saveLaunchCount(packageName, launchCount);
        mModel.saveLaunchTime(packageName);
    }

    /**
     * Blank cells are always hidden; hidden apps appear again in remove mode, where a long-press
     * toggles hiding, and in search mode.
     */
    private boolean shouldHideApp(AppDetail app) {
        return (app.is(AppDetail.TYPE_BLANK) ||
                (app.isHidden && !mModel.isRemoveModeEnabled() && !mModel.isSearchModeEnabled()));
    }

    /**
     * Sets every launch app's override back to null so highlighting follows usage again, logs an
     * analytics event and redraws the grid.
     */
    private void resetHighlightedColors() {
        for (AppDetail app : mModel.getLaunchAppList()) {
            app.isHighlighted = null;
        }

        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action")
                .setAction("ResetColors").build());
        notifyDataSetChanged();
    }

    /**
     * The cell height is recomputed before the views are rebuilt, so each redraw picks up the
     * current cell size.
     */
    @Override
    public void notifyDataSetChanged() {
        mCellHeight = (int) HomeApp.get().getCellSize(mResources);
        super.notifyDataSetChanged();
    }

    /**
     * isHighlighted on the app is tri-state. TRUE forces a highlight, FALSE suppresses the
     * frequent and recent highlight, and null falls back to usage. In remove mode the trash cell
     * is always highlighted.
     */
    private boolean isHighlighted(@Nullable AppDetail app) {
        if (app == null) {
            return false;
        }

        if (mModel.isRemoveModeEnabled() && app.is(AppDetail.TYPE_TRASH)) {
            return true;
        }
        // Blank cells are never highlighted; otherwise frequent or recent use highlights unless
        // the override is FALSE, and a TRUE override highlights on its own.
        return !app.is(AppDetail.TYPE_BLANK) &&
                ((mModel.isLaunchedFrequently(app) && app.isHighlighted != Boolean.FALSE)
                || (mModel.isLaunchedRecently(app) && app.isHighlighted != Boolean.FALSE)
                || app.isHighlighted == Boolean.TRUE);
    }

    /**
     * Ordinary apps take the default branch. Other appType values get their own handlers.
     * The camera, dialer and notification access cells set only a click listener, so a long-press
     * on them does nothing.
     */
    private void addClickAndLongClickHandler(final AppDetail app, View convertView,
                                             final View appIcon) {
        switch (app.appType) {
            // Java matches the named cases below before falling back to default, so listing
            // default first does not change which handler a type gets.
            default:
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        appIcon.startAnimation(AnimationUtils.getInstance().getTap());
                        handleClickApp(app);
                    }
                });
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        handleLongClickApp(app);
                        return true;
                    }
                });
                break;
            case AppDetail.TYPE_RESET:
                handleResetClickAndLongClick(convertView, app);
                break;
            case AppDetail.TYPE_TRASH:
                handleTrashClickAndLongClick(convertView, app);
                break;
            case AppDetail.TYPE_RESIZE:
                handleResizeClickAndLongClick(convertView, app);
                break;
            case AppDetail.TYPE_ROTATE:
                handleRotateClickAndLongClick(convertView, app);
                break;
            case AppDetail.TYPE_CAMERA:
            case AppDetail.TYPE_DIALER:
                handleSystemAppClickAndLongClick(convertView, app);
                break;
            case AppDetail.TYPE_HOME:
                handleHomeClickAndLongClick(convertView);
                break;
            case AppDetail.TYPE_SEARCH:
                handleSearchClick(convertView, app);
                break;
            case AppDetail.TYPE_NOTIFICATIONS_ACCESS:
                handleNotificationsAccessAppClickAndLongClick(convertView, app);
                break;
            case AppDetail.TYPE_HEART:
                handleHeartClickAndLongClick(convertView);
                break;
        }
    }

    /**
     * In remove mode a tap removes the app through the listener and does not count as a launch;
     * otherwise the launch is counted and saved after the listener is called.
     */
    private void handleClickApp(AppDetail app) {
        if (mModel.isRemoveModeEnabled()) {
            mLaunchListener.removeApp(app);
        } else {
            mLaunchListener.launchApp(app);
            updateAppLaunched(app.packageName);
        }
    }

    private void handleLongClickApp(AppDetail app) {
        if (mModel.isRemoveModeEnabled()) {
            mModel.toggleHide(app);
            // Marks the trash hint as shown so the trash cell's hint dialog does not appear after
            // the user has already hidden an app this way.
            HomeApp.get().saveMessageShownPreference(AppDetail.TYPE_TRASH); // Prevent trash long click message from popping up
            notifyDataSetChanged();
        } else {
            highlight(app);
        }
    }

    /**
     * Toggles against what the cell shows now, not against the stored flag. A frequently launched
     * app with a null override is highlighted, so the first long-press stores FALSE; the next
     * press sees it unhighlighted and stores TRUE.
     */
    private void highlight(AppDetail app) {
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action")
                .setAction("Highlight").build());
        // A long-press also clears the app's new marker and removes it from the recently installed
        // list, so the " !" badge goes away.
        app.isNew = false;
        HomeApp.get().removeRecentlyInstalledApp(app.packageName);
        if (isHighlighted(app)) {
            app.isHighlighted = Boolean.FALSE;
        } else {
            app.isHighlighted = Boolean.TRUE;
        }

        notifyDataSetChanged();
    }

    /**
     * Tap and long-press show the same home-settings dialog; only the second button differs,
     * "about me" on tap and the store on long-press.
     */
    private void handleHomeClickAndLongClick(View convertView) {
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setMessage(mContext.getString(R.string.go_to_home_settings));
                alertDialog.setPositiveButton(mContext.getString(R.string.change_home), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent();
                        // Opens the system's default-home chooser through the standard settings
                        // action.
                        i.setAction("android.settings.HOME_SETTINGS");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        mContext.startActivity(i);
                    }
                });
                alertDialog.setNegativeButton(
                        mContext.getString(R.string.about_me),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mLaunchListener.launchAboutMe();
                            }
                        }
                );
                alertDialog.show();
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setMessage(mContext.getString(R.string.go_to_home_settings));
                alertDialog.setPositiveButton(mContext.getString(R.string.change_home), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent();
                        i.setAction("android.settings.HOME_SETTINGS");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        mContext.startActivity(i);
                    }
                });
                alertDialog.setNegativeButton(
                        mContext.getString(R.string.store),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mLaunchListener.launchStore();
                            }
                        }
                );
                alertDialog.show();
                return true;
            }
        });
    }

    /**
     * A tap rotates at once unless the hint for this type should still be shown; only confirming
     * the hint records it as shown, so closing it keeps it coming back. A long-press always offers
     * rotate or reset position.
     */
    private void handleRotateClickAndLongClick(View convertView, final AppDetail app) {
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (HomeApp.get().doShowMessage(app.appType)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                    alertDialog.setMessage(mContext.getString(R.string.rotate_hint));
                    alertDialog.setPositiveButton(mContext.getString(R.string.rotate), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            mLaunchListener.rotateIcons(false);
                            HomeApp.get().saveMessageShownPreference(app.appType);
                        }
                    });
                    alertDialog.setNegativeButton(mContext.getString(R.string.close), closeDialogHandler);
                    alertDialog.show();
                } else {
                    mLaunchListener.rotateIcons(false);
                }
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setMessage(mContext.getString(R.string.rotate_hint));
                alertDialog.setPositiveButton(mContext.getString(R.string.rotate), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mLaunchListener.rotateIcons(false);
                    }
                });
                alertDialog.setNegativeButton(mContext.getString(R.string.reset_position), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mLaunchListener.rotateIcons(true);
                    }
                });
                alertDialog.show();
                return true;
            }
        });
    }

    /**
     * Tap and long-press open the same dialog while the hint is pending; after it has been
     * recorded a tap draws the heart directly. Only the clear button records the hint, so choosing
     * the heart does not.
     */
    private void handleHeartClickAndLongClick(View convertView) {
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HomeApp.get().doShowMessage(AppDetail.TYPE_HEART)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                    alertDialog.setMessage(mContext.getString(R.string.heart_hint));
                    alertDialog.setPositiveButton(mContext.getString(R.string.heart),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showHeart();
                                }
                            });
                    alertDialog.setNegativeButton(mContext.getString(R.string.clear),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resetHighlightedColors();
                                    HomeApp.get().saveMessageShownPreference(AppDetail.TYPE_HEART);
                                }
                            });
                    alertDialog.show();
                } else {
                    showHeart();
                }
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setMessage(mContext.getString(R.string.heart_hint));
                alertDialog.setPositiveButton(mContext.getString(R.string.heart),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showHeart();
                            }
                        });
                alertDialog.setNegativeButton(mContext.getString(R.string.clear),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetHighlightedColors();
                                HomeApp.get().saveMessageShownPreference(AppDetail.TYPE_HEART);
                            }
                        });
                alertDialog.show();

                return true;
            }
        });
    }

    /**
     * Clears every override to FALSE, then draws a heart in TRUE overrides. Rows count only
     * visible apps and round up when the last row is more than half full: 4 columns and 23 apps
     * give 5 rows plus 1 for the remainder of 3. The heart's width is the smaller of columns and
     * rows.
     */
    private void showHeart() {
        if (mNumColumns == 0) {
            return;
        }
        List<AppDetail> apps = mModel.getLaunchAppList();
        int size = apps.size();
        for (AppDetail app : apps) {
            app.isHighlighted = Boolean.FALSE;
            if (app.isHidden) {
                size--;
            }
        }
        int numRows = size / mNumColumns;
        if (size % mNumColumns > mNumColumns / 2) {
            numRows++;
        }
        int heartSize = Math.min(mNumColumns, numRows);
        int leftBound = (mNumColumns - 1) / 2;
        int rightBound = mNumColumns / 2;
        int heartStartPos = numRows / 2;
        int radiusOfHeart = (heartSize - 1) / 2;
        // The lower part is a triangle that narrows by one cell on each side per row. With 4
        // columns and 20 apps: radius 1, start row 2, so row 2 fills columns 0 to 3 and row 3
        // fills columns 1 and 2.
        for (int i = 0; i <= radiusOfHeart; i++) {
            int firstX = leftBound - radiusOfHeart + i;
            int lastX = rightBound + radiusOfHeart - i;
            for (int x = firstX; x <= lastX; x++) {
                int y = heartStartPos + i;
                int index = x + y * mNumColumns;
                heartHighlightCell(x, index, apps);
            }
        }
        // The two lobes sit above the start row and narrow upward. In the same 4-column example,
        // lobeSize is 0, so only row 1 is filled, columns 0 and 1 on the left and 2 and 3 on the
        // right.
        int lobeSize = radiusOfHeart / 2;
        for (int i = 0; i <= lobeSize; i++) {
            int firstX = leftBound - radiusOfHeart + i;
            int lastX = leftBound - i;
            for (int x = firstX; x <= lastX; x++) {
                int y = heartStartPos - i - 1;
                int index = x + y * mNumColumns;
                heartHighlightCell(x, index, apps);
            }
            firstX = rightBound + i;
            lastX = rightBound + radiusOfHeart - i;
            for (int x = firstX; x <= lastX; x++) {
                int y = heartStartPos - i - 1;
                int index = x + y * mNumColumns;
                heartHighlightCell(x, index, apps);
            }
        }
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction("Heart").build());

        notifyDataSetChanged();
    }

    /**
     * The column check keeps an x outside the grid from wrapping into a neighbouring row, and the
     * index check ignores cells past either end of the list.
     */
    private void heartHighlightCell(int x, int index, List<AppDetail> apps) {
        if (index >= 0 && index < apps.size() && x >= 0 && x < mNumColumns) {
            apps.get(index).isHighlighted = Boolean.TRUE;
        }
    }

    /**
     * Resizing first resets all highlight overrides, then asks the listener to resize; the
     * long-press only shows the hint with a close button.
     */
    private void handleResizeClickAndLongClick(View convertView, final AppDetail app) {
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (HomeApp.get().doShowMessage(app.appType)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                    alertDialog.setMessage(mContext.getString(R.string.resize_hint));
                    alertDialog.setPositiveButton(mContext.getString(R.string.resize), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            HomeApp.get().saveMessageShownPreference(app.appType);
                            resetHighlightedColors();
                            mLaunchListener.resizeIcons();
                        }
                    });
                    alertDialog.setNegativeButton(mContext.getString(R.string.close), closeDialogHandler);
                    alertDialog.show();
                } else {
                    resetHighlightedColors();
                    mLaunchListener.resizeIcons();
                }
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setMessage(mContext.getString(R.string.resize_hint));
                alertDialog.setNegativeButton(mContext.getString(R.string.close), closeDialogHandler);
                alertDialog.show();
                return true;
            }
        });
    }

    /**
     * Shared close button handler for the hint dialogs; it only cancels the dialog and records
     * nothing, so those hints can appear again.
     */
    private DialogInterface.OnClickListener closeDialogHandler =
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            };

    /**
     * Only a click listener is set, so a long-press on this cell does nothing; the dialog's
     * positive button hands the notification settings intent to the listener.
     */
    private void handleNotificationsAccessAppClickAndLongClick(View convertView, final AppDetail app) {
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setMessage(mContext.getString(R.string.notification_explains));
                alertDialog.setPositiveButton(mContext.getString(R.string.enable_notifications), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mLaunchListener.launchSettings(NotificationService.INTENT_NOTIFICATION_SETTINGS);
                    }
                });
                alertDialog.setNegativeButton(mContext.getString(R.string.close), closeDialogHandler);
                alertDialog.show();
            }
        });
    }

    /**
     * A tap is ignored during search; otherwise it flips remove mode and shows the hint only when
     * entering the mode and the hint is still pending. The redraw then applies the gray or ripple
     * backgrounds.
     */
    private void handleTrashClickAndLongClick(View convertView, final AppDetail app) {
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mModel.isSearchModeEnabled()) {
                    return;
                }
                mModel.setRemoveModeEnabled(!mModel.isRemoveModeEnabled());
                if (mModel.isRemoveModeEnabled() && HomeApp.get().doShowMessage(app.appType)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                    alertDialog.setMessage(mContext.getString(R.string.trash_hint));
                    alertDialog.setNegativeButton(mContext.getString(R.string.close), closeDialogHandler);
                    alertDialog.show();
                }
                notifyDataSetChanged();
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setMessage(mContext.getString(R.string.trash_hint));
                alertDialog.setNegativeButton(mContext.getString(R.string.close), closeDialogHandler);
                alertDialog.show();
                return true;
            }
        });
    }

    /**
     * Same flow as resize without the resize call: the positive button records the hint as shown
     * and clears all overrides, and the long-press only shows the hint.
     */
    private void handleResetClickAndLongClick(View convertView, final AppDetail app) {
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HomeApp.get().doShowMessage(app.appType)) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                    alertDialog.setMessage(mContext.getString(R.string.reset_hint));
                    alertDialog.setPositiveButton(mContext.getString(R.string.clear), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            HomeApp.get().saveMessageShownPreference(app.appType);
                            resetHighlightedColors();
                        }
                    });
                    alertDialog.setNegativeButton(mContext.getString(R.string.close), closeDialogHandler);
                    alertDialog.show();
                } else {
                    resetHighlightedColors();
                }
            }
        });

        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
                alertDialog.setMessage(mContext.getString(R.string.reset_hint));
                alertDialog.setNegativeButton(mContext.getString(R.string.close), closeDialogHandler);
                alertDialog.show();
                return true;
            }
        });
    }

    /**
     * A tap only switches the model into search mode; a long-press passes this cell's entry to the
     * listener's launchApp.
     */
    private void handleSearchClick(View convertView, final AppDetail app) {
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mModel.setSearchModeEnabled(true);
            }
        });
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mLaunchListener.launchApp(app);
                return true;
            }
        });
    }

    /**
     * Camera and dialer cells launch on tap and have no long-press action.
     */
    private void handleSystemAppClickAndLongClick(View convertView, final AppDetail app) {
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLaunchListener.launchApp(app);
            }
        });
    }

    /**
     * Returns the last view that getView registered for the package, or null if none was
     * registered; repeated lookups of the same name come from the cache without reading the map.
     */
    public View getPossibleViewForPackageName(CharSequence packageName) {
        if (lastPackageNameLookedUp == null || !lastPackageNameLookedUp.equals(packageName)) {
            lastPackageNameLookedUp = packageName;
            lastPackageNameToView = packageNameToViewMap.get(packageName);
        }
        return lastPackageNameToView;
    }
}
