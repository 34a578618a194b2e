/*
 * Turns system package-added, package-install and package-removed broadcasts into app-specific
 * installed or uninstalled broadcasts. Each forwarded broadcast carries the bare package name in
 * EXTRA_PACKAGE_NAME and is sent through the application object.
 */
package com.ixrenia.colors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppInstallationReceiver extends BroadcastReceiver {
    public static final String ACTION_APP_INSTALLED = "com.ixrenia.colorlauncher.APP_INSTALLED";
    public static final String ACTION_APP_UNINSTALLED = "com.ixrenia.colorlauncher.APP_UNINSTALLED";

    public static final String EXTRA_PACKAGE_NAME = "package_name";

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i;
        switch (intent.getAction()) {
            case Intent.ACTION_PACKAGE_ADDED:
            case Intent.ACTION_PACKAGE_INSTALL:
                i = new Intent(ACTION_APP_INSTALLED);
                // strip the "package:" scheme prefix
                i.putExtra(EXTRA_PACKAGE_NAME, intent.getDataString().substring(8));
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                i = new Intent(ACTION_APP_UNINSTALLED);
                i.putExtra(EXTRA_PACKAGE_NAME, intent.getDataString().substring(8));
                break;
            // Any other action is ignored and nothing is forwarded.
            default:
                return;
        }
        HomeApp.get().sendBroadcast(i);
    }
}
