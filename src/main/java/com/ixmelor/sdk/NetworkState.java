/*
 * Tracks whether the device is on Wi-Fi, another connected network or none, refreshed by each
 * connectivity broadcast.
 */
package com.ixmelor.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The current network type, kept current by the connectivity broadcasts.
 */
public class NetworkState extends BroadcastReceiver {
    public volatile NetworkUtils.NetworkType networkType = NetworkUtils.NetworkType.NONE;

    public NetworkState(Context context) {
        // Called once with a null intent to set the initial value before registering; onReceive
        // never reads the intent.
        onReceive(context, null);
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one not connected, maps to NONE. Every connected type other than
        // Wi-Fi, such as ethernet, counts as MOBILE.
        if (info == null || !info.isConnected()) {
            networkType = NetworkUtils.NetworkType.NONE;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            networkType = NetworkUtils.NetworkType.WIFI;
        } else {
            networkType = NetworkUtils.NetworkType.MOBILE;
        }
    }
}
