/*
 * Runs a home-screen launcher that shows every launcher activity as a cell in a color grid, each
 * app keyed to a swatch taken from its icon. onCreate builds an AppsModel and fills it through
 * loadApps. The apps are arranged only after ColorGridView reports its column count to
 * onGridUpdated, and the adapter then renders them. Broadcasts about notifications and package
 * installs arrive through ServiceIntentReceiver and update the model and a NotificationStack. The
 * stack's latest message is drawn as a bubble placed over its app's cell. Taps from the adapter
 * come back through the LaunchListener methods, and model state changes come back through the
 * ModelListener methods.
 */
package com.ixrenia.colors;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RotateDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v7.graphics.Palette;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends Activity implements ColorGridView.GridReadyListener, ColorGridAdapter.LaunchListener, AppsModel.ModelListener,
        ServiceIntentReceiver.IntentHandler, NotificationStack.ChangeListener {
    /**
     * Request codes that let onActivityResult tell the uninstall dialog's result from the
     * notification-settings result.
     */
    private static final int REQUEST_UNINSTALL_APP = 1;
    private static final int REQUEST_NOTIFICATION_ACCESS = 2;
    /**
     * Delay between focusing the search input and asking for the soft keyboard, so the search view
     * has been made visible first.
     */
    private static final int DELAY_TO_SHOW_KEYBOARD_MS = 100;
    private ColorGridAdapter mAdapter;
    private ColorGridView mGrid;
    private PackageManager mPackageManager;
    private AppsModel mModel;
    private String TAG = getClass().getSimpleName();
    private Handler mHandler;
    private IntentFilter mReceiverFilter;
    private ServiceIntentReceiver mReceiver;

    private View mSwitchBtn;
    private EditText mSearchInput;
    private View mSearchClose;
    private View mSearchView;
    private View mNotification;
    private TextView mNotificationMsg;
    private View mNotificationArrow;
    private TextView mNoMatchText;
    private NotificationStack mNotificationStack;
    /**
     * App whose message the bubble last showed; updateNotificationPosition reads it on every
     * scroll to find the cell to follow.
     */
    private AppDetail mLastNotificationApp;
    private Tracker mTracker;

    /**
     * Package name saved by removeApp and read back in onActivityResult once the uninstall dialog
     * returns.
     */
    private String mAppToBeRemoved = "";
    /**
     * Makes onGridUpdated arrange and scroll only once per activity instance; resizeIcons restarts
     * the activity, which gives a fresh false flag.
     */
    private boolean mGridUpdated = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPackageManager = getPackageManager();
        mHandler = new Handler();
        mNotificationStack = new NotificationStack(this);

        setContentView(R.layout.activity_home);

        mGrid = (ColorGridView) findViewById(R.id.apps_grid);
        // Column width comes from the current cell size; resizeIcons changes that size and
        // recreates the activity so this line runs again.
        mGrid.setColumnWidth((int) HomeApp.get().getCellSize(getResources()));
        mGrid.setGridReadyListener(this);

        if (mModel == null) {
            // Apps are loaded now but not arranged here, because the column count is not known
            // until the grid calls onGridUpdated.
            mModel = new AppsModel(this, getResources());
            loadApps();
        } else {
            mModel.setNumColumns(mGrid.getNumColumns());
            mModel.arrangeApps();
        }

        // Obtain the shared Tracker instance.
        mTracker = ((HomeApp)getApplication()).getDefaultTracker();

        // The adapter gets this activity as its LaunchListener, so cell actions call back into
        // launchApp, removeApp and the other listener methods below.
        mAdapter = new ColorGridAdapter(this, mModel, this, mTracker);
        mGrid.setAdapter(mAdapter);

        // The receiver passes each matching broadcast to the handleNotificationChanged,
        // handleAppInstalled or handleAppUninstalled methods of this activity.
        mReceiver = new ServiceIntentReceiver(this);
        mReceiverFilter = new IntentFilter();
        mReceiverFilter.addAction(NotificationService.ACTION_NOTIFICATION_CHANGED);
        mReceiverFilter.addAction(AppInstallationReceiver.ACTION_APP_INSTALLED);
        mReceiverFilter.addAction(AppInstallationReceiver.ACTION_APP_UNINSTALLED);
        // Once, to match onDestroy's unregister; only senders holding the app's own permission.
        registerReceiver(mReceiver, mReceiverFilter, "com.ixrenia.colors.permission.BROADCAST", null);

        mSwitchBtn = findViewById(R.id.switch_mode_btn);
        mSearchInput = (EditText) findViewById(R.id.search_input);
        mSearchClose = findViewById(R.id.search_close_btn);
        mSearchView = findViewById(R.id.search_view);
        mNotification = findViewById(R.id.notification_bubble);
        mNotificationMsg = (TextView) mNotification.findViewById(R.id.notification_message);
        mNotificationArrow = mNotification.findViewById(R.id.notification_arrow);
        mNoMatchText = (TextView) findViewById(R.id.no_search_matches);

        // Runs after every view field is assigned, because the listeners read those fields.
        addViewListeners();
    }

    /**
     * Rebuilds the model from scratch out of the activities that match the launcher intent. The
     * pending-swatch count starts at the full result size, and each skipped entry lowers it by
     * one, so it ends equal to the number of saveSwatch calls. Example: 10 activities, one of them
     * this app and two from the same package, give a count of 10, lowered twice, leaving 8 apps
     * and 8 swatches.
     */
    private void loadApps() {
        mModel.clear();

        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> availableActivities = mPackageManager.queryIntentActivities(i, 0);
        mModel.setNumAppsToBeProbedForSwatch(availableActivities.size());
        // Used as a set of package names already seen: the first activity found for a package is
        // kept, and later ones are skipped.
        Map<CharSequence, Boolean> uniquePackageNames = new HashMap<>();

        for (ResolveInfo ri: availableActivities) {
            if (ri.activityInfo.packageName.equals(getApplication().getPackageName())) {
                // We skip our app itself.
                mModel.skipAnAppToBeProbedForSwatch();
                continue;
            }

            AppDetail app = new AppDetail(AppDetail.TYPE_DEFAULT, getResources());
            app.displayLabel = ri.loadLabel(mPackageManager);
            app.packageName = ri.activityInfo.packageName;

            if (uniquePackageNames.containsKey(app.packageName)) {
                // We skip the duplicate apps.
                mModel.skipAnAppToBeProbedForSwatch();
                continue;
            } else {
                uniquePackageNames.put(app.packageName, true);
            }

            // The icon is loaded only after the duplicate check, so skipped entries never pay for
            // it.
            app.icon = ri.activityInfo.loadIcon(mPackageManager);
            app.isHidden = HomeApp.get().isHidden(app.packageName);
            if (HomeApp.get().isRecentlyInstalled(app.packageName)) {
                app.isNew = true;
            }

            mModel.addLaunchApp(app);

            // A cached RGB lets the swatch be saved at once, with a population of 0; without one,
            // the icon is sampled asynchronously.
            int rgb = HomeApp.get().getSwatchRgb(app.packageName);
            if (rgb != ColorUtils.UNDEFINED_COLOR) {
                mModel.saveSwatch(app, new Palette.Swatch(rgb, 0));
            } else {
                probeAppSwatch(app);
            }
        }
    }

    /**
     * Generates a Palette from the icon bitmap in the background and saves a swatch from
     * onGenerated when it finishes. The vibrant, dark vibrant and muted swatches are tried in that
     * order.
     */
    private void probeAppSwatch(final AppDetail app) {
        Palette.from(ColorUtils.drawableToBitmap(app.icon))
                .generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette palette) {
                        Palette.Swatch swatch;
                        Palette.Swatch darkVibrantSwatch = palette.getDarkVibrantSwatch();
                        Palette.Swatch vibrantSwatch = palette.getVibrantSwatch();
                        Palette.Swatch mutedSwatch = palette.getMutedSwatch();

                        // Give priority to vibrantSwatch, over darkVibrantSwatch and mutedSwatch.
                        if (vibrantSwatch != null) {
                            swatch = vibrantSwatch;
                        } else if (darkVibrantSwatch != null) {
                            swatch = darkVibrantSwatch;
                        } else {
                            swatch = mutedSwatch;
                        }

                        // All three picks can be null for icons with no usable colors, so the
                        // model's default swatch is saved instead, and every probed app still gets
                        // exactly one swatch.
                        if (swatch != null) {
                            mModel.saveSwatch(app, swatch);
                        } else {
                            mModel.saveSwatch(app, AppsModel.DEFAULT_SWATCH);
                        }
                    }
                });
    }

    private void addViewListeners() {
        // Outside remove mode, holding the button shows periodic mode only while the finger is
        // down: DOWN turns it on and UP turns it off. The listener then returns false, so the view
        // still gets the event. In remove mode, a DOWN leaves both modes and consumes the event.
        mSwitchBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!mModel.isRemoveModeEnabled()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        mModel.setPeriodicModeEnabled(true);
                        mAdapter.notifyDataSetChanged();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        mModel.setPeriodicModeEnabled(false);
                        mAdapter.notifyDataSetChanged();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mModel.setRemoveModeEnabled(false);
                    mModel.setPeriodicModeEnabled(false);
                    mAdapter.notifyDataSetChanged();
                    return true;
                }
                return false;
            }
        });

        mSearchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setSearchText filters the model and returns the match count. The no-match label
                // appears only for non-empty text that matched nothing, so clearing the input
                // hides it.
                String text = mSearchInput.getText().toString();
                int numFound = mModel.setSearchText(text);

                if (numFound == 0 && text.length() > 0) {
                    mNoMatchText.setText(String.format(getString(R.string.no_matches), text));
                    mNoMatchText.setVisibility(View.VISIBLE);
                } else {
                    mNoMatchText.setVisibility(View.GONE);
                }

                mAdapter.notifyDataSetChanged();
            }
        });

        mSearchInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Runs for any editor action. It launches only when the model has a single match,
                // and always returns true, so the keyboard action is consumed even with no launch.
                AppDetail app = mModel.getOnlyMatch();
                if (app != null) {
                    launchApp(app);
                }
                return true;
            }
        });

        mSearchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mModel.setSearchModeEnabled(false);
                mAdapter.notifyDataSetChanged();
            }
        });

        // Cells move while scrolling, so the bubble is placed again on each scroll callback to
        // stay over its app.
        mGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updateNotificationPosition();
            }
        });

        // A tap dismisses only the latest message. The message is removed from its stack entry and
        // passed to NotificationService, and the app's badge is set to the messages left.
        // showLatestNotification then shows the next message, or leaves the bubble hidden when the
        // stack is empty.
        mNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNotification.setVisibility(View.GONE);
                NotificationStack.NotificationMessage message = mNotificationStack.getLatestNotificationMessage();
                if (message != null) {
                    message.removeLatestMessage(NotificationService.getInstance());
                    message.app.setNotificationCount(message.messageCount());
                    mAdapter.notifyDataSetChanged();
                }
                showLatestNotification();
            }
        });
    }

    @Override
    public void onGridUpdated(final boolean didComeFromFocusChange) {
        if (!mGridUpdated) {
            mGridUpdated = true;

            mModel.setNumColumns(mGrid.getNumColumns());
            mModel.arrangeApps();

            mAdapter.setNumColumns(mGrid.getNumColumns());
            mAdapter.notifyDataSetChanged();

            mGrid.setVisibility(View.INVISIBLE);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (didComeFromFocusChange) {
                        mGrid.setSelection(mModel.getFirstLaunchAppPos());
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mGrid.setSelectionFromTop(0, -mGrid.getHeight());
                        } else {
                            mGrid.setSelection(mModel.size() - 1);
                        }

                        mGrid.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void launchApp(final AppDetail app) {
        Intent i = mPackageManager.getLaunchIntentForPackage(app.packageName.toString());
        if (i == null) {
            mModel.remove(app.packageName.toString());
            mAdapter.notifyDataSetChanged();
        } else {
            startActivity(i);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    app.setNotificationCount(0);
                    app.isNew = false;
                    HomeApp.get().removeRecentlyInstalledApp(app.packageName);

                    if (app.isHidden) {
                        mModel.toggleHide(app);
                    }

                    if (mModel.isSearchModeEnabled()) {
                        mModel.setSearchModeEnabled(false);
                    }
                }
            });
        }
    }

    @Override
    public void removeApp(AppDetail app) {
        Uri uri = Uri.fromParts("package", String.valueOf(app.packageName), null);
        Intent it  = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, uri);
        it.putExtra(Intent.EXTRA_RETURN_RESULT, true);
        mAppToBeRemoved = String.valueOf(app.packageName);
        startActivityForResult(it, REQUEST_UNINSTALL_APP);
    }

    @Override
    public void launchSettings(Intent settingsIntent) {
        // Started for a result so that onActivityResult can check whether notification access was
        // granted while the settings screen was open.
        startActivityForResult(settingsIntent, REQUEST_NOTIFICATION_ACCESS);
    }

    @Override
    public void resizeIcons() {
        HomeApp.get().nextCellSize();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Resize")
                .build());

        // We need to restart to reload the grid columns.
        Intent restartIntent = getIntent();

        finish();

        startActivity(restartIntent);
    }

    @Override
    public void rotateIcons(boolean doReset) {
        HomeApp.get().rotateColor(doReset);
        mModel.arrangeApps();
        mAdapter.notifyDataSetChanged();
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("Rotate")
                .build());
    }

    @Override
    public void launchStore() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + HomeApp.get().getPackageName()));
        startActivity(intent);
    }

    @Override
    public void launchAboutMe() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://colorlauncher.example/"));
        startActivity(intent);
    }

    @Override
    public void onAppsOutOfSynced() {
        Log.e(TAG, "Apps list are out of synced, have to reload apps.");

        loadApps();
    }

    @Override
    public void handleNotificationAdded() {
        showLatestNotification();
    }

    @Override
    public void handleNotificationRemoved() {
        showLatestNotification();
    }

    /**
     * Shows the newest stacked message as a bubble over its app's cell, or hides the bubble when
     * there is no message or the app is not in the model. The bubble and its arrow are tinted with
     * the app's saturation-balanced swatch color, and the text takes the swatch's body text color.
     */
    public void showLatestNotification() {
        NotificationStack.NotificationMessage latestMessage = mNotificationStack.getLatestNotificationMessage();
        if (latestMessage == null) {
            mNotification.setVisibility(View.GONE);
        } else {
            if (mModel.getApp(latestMessage.app.packageName.toString()) == null) {
                // Don't show notification if that app is not in the model.
                mNotification.setVisibility(View.GONE);
                return;
            }

            mNotificationMsg.setText(latestMessage.getLatestMessage());
            mLastNotificationApp = latestMessage.app;

            Palette.Swatch appSwatch = mModel.getSwatch(latestMessage.app);
            int appColor = ColorUtils.getSaturationBalancedColor(appSwatch);
            int appTextColor = appSwatch.getBodyTextColor();

            // The casts expect the arrow's background to be a LayerDrawable whose layer 0 is a
            // RotateDrawable wrapping a GradientDrawable; a NullPointerException along the chain
            // hides the bubble and skips the rest.
            try {
                ((GradientDrawable) mNotificationMsg.getBackground()).setColor(appColor);
                ((GradientDrawable)
                        ((RotateDrawable) ((LayerDrawable) mNotificationArrow.getBackground())
                                .getDrawable(0)).getDrawable()).setColor(appColor);
            } catch (NullPointerException ex) {
                Log.e(TAG, ex.getMessage());
                mNotification.setVisibility(View.GONE);
                return;
            }

            mNotificationMsg.setTextColor(appTextColor);

            // Hide the bubble first
            mNotification.setVisibility(View.GONE);
            // Positioning is posted so that it reads the cell's location after any pending layout;
            // the bubble becomes visible only once it has been placed.
            mHandler.post(new Runnable() {
                @Override public void run() {
                    // Position the bubble over its app cell, then show it.
                    updateNotificationPosition();

                    mNotification.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Does nothing when no app is tracked or the adapter has no view for its package, so the
     * bubble keeps its last margins. The bubble is measured at its natural size and sits above the
     * cell: its bottom edge is one third of a cell height above the cell's top. Its left and top
     * margins are set from the cell's window coordinates.
     */
    private void updateNotificationPosition() {
        if (mLastNotificationApp != null &&
                mAdapter.getPossibleViewForPackageName(mLastNotificationApp.packageName) != null) {
            View cell = mAdapter.getPossibleViewForPackageName(mLastNotificationApp.packageName);
            int[] loc = new int[2];

            mNotification.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int notificationWidth = mNotification.getMeasuredWidth();
            int notificationHeight = mNotification.getMeasuredHeight();
            int screenWidth = mGrid.getWidth();

            cell.getLocationInWindow(loc);

            // By default the notification is centered horizontally over the cell,
            // just above it.
            int notificationX = loc[0] - notificationWidth / 2 + cell.getWidth() / 2;
            int notificationY = loc[1] - notificationHeight - cell.getHeight() / 3;

            // arrowX starts at the bubble's center minus half the arrow size. When the bubble is
            // pushed back inside the screen, the arrow is shifted by the same amount the other
            // way, so it keeps pointing at the cell's center. Example: width 200, arrow 20, cell
            // at x 0 and 100 wide gives notificationX -50 and arrowX 90 - 50 = 40; the clamp moves
            // the bubble to 0, and the arrow's center lands at 50, the cell's center.
            int arrowX = notificationWidth / 2 -
                    (int) getResources().getDimension(R.dimen.arrow_size) / 2;

            if (notificationX < 0) {
                arrowX += notificationX;
            } else if (notificationX + notificationWidth > screenWidth) {
                // Example on the right edge: screen 1080, cell at x 980 and 100 wide, bubble 200
                // wide. notificationX is 930, and 1130 runs 50 past the edge, so arrowX becomes
                // 140 and the clamp moves the bubble to 880. The arrow's center is 880 + 140 + 10
                // = 1030, the cell's center.
                arrowX += notificationX + notificationWidth - screenWidth;
            }

            // Make sure the notification is in [0, screenWidth - notificationWidth]
            notificationX = Math.min(Math.max(notificationX, 0), screenWidth - notificationWidth);

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)
                    mNotification.getLayoutParams();
            params.setMargins(notificationX, notificationY, 0, 0);
            mNotification.setLayoutParams(params);

            ViewGroup.MarginLayoutParams arrowParams = (ViewGroup.MarginLayoutParams)
                    mNotificationArrow.getLayoutParams();
            arrowParams.leftMargin = arrowX;
            mNotificationArrow.setLayoutParams(arrowParams);
        }
    }

    @Override
    public void handleNotificationChanged(Intent intent) {
        String packageName = intent.getStringExtra(NotificationService.EXTRA_PACKAGE_NAME);
        String message = intent.getStringExtra(NotificationService.EXTRA_MESSAGE);
        String key = intent.getStringExtra(NotificationService.EXTRA_KEY);
        AppDetail app = mModel.getApp(packageName);
        if (app != null) {
            if (intent.getBooleanExtra(NotificationService.EXTRA_REMOVED_NOTIFICATION, false)) {
                app.setNotificationCount(0);
                mNotificationStack.removeAllMessagesOfAnApp(app);
            } else if (message != null && !message.isEmpty()){
                NotificationStack.NotificationMessage addedNotificationMessage =
                        mNotificationStack.add(
                        message,
                        app,
                        SystemClock.elapsedRealtime(),
                        key
                );
                app.setNotificationCount(addedNotificationMessage.messageCount());
            }

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void handleAppInstalled(Intent intent) {
        String packageName = intent.getStringExtra(AppInstallationReceiver.EXTRA_PACKAGE_NAME);
        if (mModel.getApp(packageName) == null) {
            HomeApp.get().saveRecentlyInstalledApp(packageName);
            loadApps();
        }
    }

    @Override
    public void handleAppUninstalled(Intent intent) {
        // Removal happens only for packages the model holds, so the adapter is not refreshed for
        // apps it never showed.
        String packageName = intent.getStringExtra(AppInstallationReceiver.EXTRA_PACKAGE_NAME);
        if (mModel.getApp(packageName) != null) {
            mModel.remove(packageName);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAllSwatchProbed() {
        // Redraws once every pending swatch has been saved, so cells drawn with no color get their
        // colors.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFoundOneSearchMatch() {
        // Scrolls to the single match so it is on screen while the search input is showing.
        if (mModel.getOnlyMatch() != null)
            mGrid.smoothScrollToPosition(mModel.getOnlyMatchPosition());
    }

    @Override
    public void onSearchModeChanged() {
        // Entering search clears the input, which runs afterTextChanged with empty text and hides
        // the no-match label. It then focuses the input, asks for the keyboard after a short delay
        // and hides the bubble. Leaving search hides the view and the keyboard.
        if (mModel.isSearchModeEnabled()) {
            mSearchView.setVisibility(View.VISIBLE);
            mSearchInput.setText("");
            mSearchInput.requestFocus();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final InputMethodManager imm =
                            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mSearchInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }, DELAY_TO_SHOW_KEYBOARD_MS);
            mNotification.setVisibility(View.GONE);
        } else {
            mSearchView.setVisibility(View.GONE);
            final InputMethodManager imm = (InputMethodManager)
                    getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mSearchInput.getWindowToken(), 0);
        }
    }

    @Override
    public void onModeChanged() {
        // The bubble is shown only in default mode and is hidden in every other mode.
        if (mModel.isDefaultModeEnabled()) {
            showLatestNotification();
        } else {
            mNotification.setVisibility(View.GONE);
        }
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onResume() {
        super.onResume();

        // Redraws on return so the grid shows model changes made while another activity was in
        // front, such as badges cleared by launchApp.
        mAdapter.notifyDataSetChanged();

        mTracker.setScreenName("Home");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override public void onPause() {
        super.onPause();
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // Pairs with the single registerReceiver in onCreate.
        unregisterReceiver(mReceiver);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_UNINSTALL_APP:
                // Removes the package remembered by removeApp only when the uninstaller reports
                // success; a cancelled dialog leaves the model unchanged.
                if (resultCode ==  RESULT_OK) {
                    if (mAppToBeRemoved != null) {
                        mModel.remove(mAppToBeRemoved);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;

            case REQUEST_NOTIFICATION_ACCESS:
                // The grid is rearranged only when access is newly confirmed; once the flag is
                // set, later returns from settings change nothing.
                if (!HomeApp.get().hasNotificationsAccess && NotificationService.checkNotificationEnabled(this)) {
                    HomeApp.get().hasNotificationsAccess = true;
                    mModel.arrangeApps();
                    mAdapter.notifyDataSetChanged();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never finishes the launcher: it leaves search mode, or
        // otherwise scrolls to the first launch app.
        if (mModel.isSearchModeEnabled()) {
            mModel.setSearchModeEnabled(false);
        } else {
            mGrid.smoothScrollToPosition(mModel.getFirstLaunchAppPos());
        }

        mAdapter.notifyDataSetChanged();
    }
}
