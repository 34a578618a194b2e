package com.ixrenia.colors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Routes the three known actions to the handler; any other action is ignored.
 */
public class ServiceIntentReceiver extends BroadcastReceiver {
    private IntentHandler mHandler;

    public interface IntentHandler {
        void handleNotificationChanged(Intent i);
        void handleAppInstalled(Intent i);
        void handleAppUninstalled(Intent i);
    }

    public ServiceIntentReceiver(IntentHandler handler) {
        mHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A switch on a null String throws, so every delivered intent must carry an action.
        switch (intent.getAction()) {
            case NotificationService.ACTION_NOTIFICATION_CHANGED: mHandler.handleNotificationChanged(intent); break;
            case AppInstallationReceiver.ACTION_APP_INSTALLED: mHandler.handleAppInstalled(intent); break;
            case AppInstallationReceiver.ACTION_APP_UNINSTALLED: mHandler.handleAppUninstalled(intent); break;
        }
    }
}
