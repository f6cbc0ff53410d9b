package com.valdafen.utils.upgrade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetStatusBroadcastReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static NetworkInfo info(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0,
				true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	private void sendMobile(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, connected));
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void reportsWifiEthernetPppoeAndMobileUntilUnregistered() {
		final List<Boolean> seen = new ArrayList<Boolean>();
		NetStatusBroadcastReceiver receiver = new NetStatusBroadcastReceiver(app, new INetStatusChangeListener() {
			public void onNetStatusChange(boolean isConnected) {
				seen.add(isConnected);
			}
		});
		for (boolean connected : new boolean[] { true, false }) {
			send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
					info(ConnectivityManager.TYPE_WIFI, connected)));
		}
		for (int event = 1; event <= 4; event++) {
			send(new Intent("android.net.ethernet.ETHERNET_STATE_CHANGED").putExtra("ETHERNET_state", event));
		}
		send(new Intent("android.net.pppoe.PPPOE_STATE_ACTION").putExtra("PppoeStatus", "connect"));
		send(new Intent("android.net.pppoe.PPPOE_STATE_ACTION").putExtra("PppoeStatus", "disconnect"));
		sendMobile(true);
		sendMobile(false);
		assertEquals(Arrays.asList(true, false, true, false, true, false, true, false, true, false), seen);

		receiver.unRegisterListeners();
		sendMobile(true);
		assertEquals(10, seen.size());
	}
}
