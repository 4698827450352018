/*
 * Reacts to connectivity broadcasts by checking the mobile and Wi-Fi networks, and tells PkManager
 * of a network error when neither is connected.
 */
package com.syvitra.fkdt.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.syvitra.fkdt.pk.PkManager;

public class NetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent arg1) {
		
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo activeInfo = manager.getActiveNetworkInfo();
        // 设备可能没有移动网络或WiFi
        boolean mobileConnected = mobileInfo != null && mobileInfo.isConnected();
        boolean wifiConnected = wifiInfo != null && wifiInfo.isConnected();
        Log.v("jinwei", "mobile:" + mobileConnected + "\nwifi:" + wifiConnected
        		+ "\nactive:" + activeInfo);
        // The active network is only logged. A connection of any other type, such as Ethernet,
        // still counts as no network here.
        if (!mobileConnected && !wifiConnected) {
        	PkManager.getInstance().networkError();
        }
	}
}
