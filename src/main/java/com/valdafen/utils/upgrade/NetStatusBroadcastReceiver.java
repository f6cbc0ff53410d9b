/*
 * Tracks connectivity across PPPoE, Ethernet, Wi-Fi and mobile networks from system broadcasts and
 * reports one connected or disconnected result to a single listener. The constructor registers the
 * receiver on the given context for the four actions, so building it is enough to start receiving;
 * unRegisterListeners removes it from that same context. Each broadcast updates only the flag for
 * its own network type. The listener is then told true if any of the four flags is set. All flags
 * start false, so early results reflect only the broadcasts seen so far.
 */
package com.valdafen.utils.upgrade;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * 网络状态改变接收者，网络状态改变时通知网络状态监听者
 * 
 * 
 */
public class NetStatusBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "SambaReceiver";

    private static final String PPPOE_STATE_ACTION = "android.net.pppoe.PPPOE_STATE_ACTION";

    private static final String PPPOE_STATE_STATUS = "PppoeStatus";

    private static final String PPPOE_STATE_CONNECT = "connect";

    private static final String PPPOE_STATE_DISCONNECT = "disconnect";

    private static final String ETHERNET_STATE_CHANGED_ACTION =
        "android.net.ethernet.ETHERNET_STATE_CHANGED";
    
    /**
     * Values of the ETHERNET_state int extra: 1 and 3 mark Ethernet up, 2 and 4 mark it down.
     */
    private static final int EVENT_INTERFACE_CONFIGURATION_SUCCEEDED = 0x1;

    private static final int EVENT_INTERFACE_CONFIGURATION_FAILED = 0x2; 

    private static final int EVENT_HW_CONNECTED = 0x3;

    private static final int EVENT_HW_DISCONNECTED = 0x4;
    
    private static final String CONNECTIVITY_CHANGE = ConnectivityManager.CONNECTIVITY_ACTION;
            
    private Context mContext;

    // 网络状态改变时的监听者，此类负责通知通知栏
    private INetStatusChangeListener mNetStatusChangeListener;

    // 各类网络最近一次广播的状态，任一连接即为有网络
    private boolean pppoeFlag = false;
    private boolean ethernetFlag = false;
    private boolean wifiFlag = false;
    private boolean mobileFlag = false;

    /**
     * 构造函数
     * 
     * @param context 上下文
     * @param netStatusChangeListener 网络状态监听者，当网络状态改变时通知
     */
    public NetStatusBroadcastReceiver(Context context,
            INetStatusChangeListener netStatusChangeListener) {
        mContext = context;
        mNetStatusChangeListener = netStatusChangeListener;
        // Registration happens inside the constructor, so broadcasts can arrive as soon as the
        // object exists.
        registerListeners();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(PPPOE_STATE_ACTION)) {
            String pppoeState = intent.getStringExtra(PPPOE_STATE_STATUS);
            // A PPPoE status other than connect or disconnect leaves the flag unchanged, but the
            // listener below is still notified.
            if (pppoeState.equals(PPPOE_STATE_CONNECT)) {
                pppoeFlag = true;
            } else if (pppoeState.equals(PPPOE_STATE_DISCONNECT)) {
                pppoeFlag = false;
            }
        } else if (action.equals(ETHERNET_STATE_CHANGED_ACTION)) {
            // A missing extra yields 0, which matches no case and leaves ethernetFlag as it was.
            int event = intent.getIntExtra("ETHERNET_state", 0);
            switch (event) {
            case EVENT_INTERFACE_CONFIGURATION_SUCCEEDED:
            case EVENT_HW_CONNECTED:
                ethernetFlag = true;
                break;
            case EVENT_INTERFACE_CONFIGURATION_FAILED:
            case EVENT_HW_DISCONNECTED:
                ethernetFlag = false;
                break;
            default:
                break;
            }
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // A broadcast without network info counts as Wi-Fi disconnected.
            boolean wifiConnected = info != null && info.isConnected();
            if (wifiConnected) {
                wifiFlag = true;
            } else {
                wifiFlag = false;
            }
        } else if (action.equals(CONNECTIVITY_CHANGE)) {
            // This broadcast is used only to re-query the mobile network; the other types are
            // updated by their own broadcasts.
            ConnectivityManager connectivityManager = 
                    (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileNetInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if ((mobileNetInfo != null) && mobileNetInfo.isConnected()) {
                mobileFlag = true;
            } else {
                mobileFlag = false;
            }
        }
        
        Log.d(TAG, "mobileFlag>>>>>>>>>" + mobileFlag + "wifiFlag +++++" + wifiFlag);
        // Every received broadcast notifies the listener, even when no flag changed, so listeners
        // can see the same value repeatedly. For example, with Wi-Fi off and mobile on, it still
        // reports true.
        if (wifiFlag == false && ethernetFlag == false && pppoeFlag == false
                && mobileFlag == false) {
            mNetStatusChangeListener.onNetStatusChange(false);
        } else {
            mNetStatusChangeListener.onNetStatusChange(true);
        }
    }

    /**
     * 添加Action，便于接收处理
     */
    private void registerListeners() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ETHERNET_STATE_CHANGED_ACTION);
        intentFilter.addAction(PPPOE_STATE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(CONNECTIVITY_CHANGE);
        mContext.registerReceiver(this, intentFilter);
    }

    /**
     * 去除已注册的Action
     */
    public void unRegisterListeners() {
        mContext.unregisterReceiver(this);
    }
}
