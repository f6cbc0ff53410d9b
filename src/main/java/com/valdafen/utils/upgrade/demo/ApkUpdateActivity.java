/*
 * Demo activity that checks for a newer APK on a background thread and, if one exists, offers the
 * download in a dialog. The check posts its result to a Handler, which either opens DownloadDialog
 * or shows a toast. Progress and errors go to DownloadListener, which posts notifications. A
 * network receiver created in onResume restarts the download when connectivity returns while
 * mIsDownloading is set. The dialog sets that flag, and the listener clears it at 100 percent.
 */
package com.valdafen.utils.upgrade.demo;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.valdafen.utils.upgrade.INetStatusChangeListener;
import com.valdafen.utils.upgrade.NetStatusBroadcastReceiver;
import com.valdafen.utils.upgrade.impl.ApkUpgradeImpl;

/**
 * 测试类
 * 
 * 
 */
public class ApkUpdateActivity extends Activity {
	private static final int CHECK_VERSION = 0;
	private static final int CHECK_VERSION_NO = 1;

	public static final int NOTIFICATIONID = 1;
	protected Notification mNotification;
	protected NotificationManager mNotificationManager;
	protected DownloadListener mDownloadListener;
	private String mLocalPath;
	private String mApkName;
	private DownloadDialog mDownloadDialog;
	private NetStatusBroadcastReceiver mBroadcastReceiver;
	private NetStatusChangeListener mNetStatusChangeListener;
	public ApkUpgradeImpl mApkUpdate;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// The APK sits at the root of external storage under mApkName. DownloadListener builds the
		// install path from these same two values.
		mLocalPath = Environment.getExternalStorageDirectory().toString();
		mApkName = "com.valdafen.babao.babaofan";
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mApkUpdate = new ApkUpgradeImpl(this, mLocalPath, mApkName, "");
		mDownloadListener = new DownloadListener(this, mLocalPath, mApkName);
		new VersionCheckThread().start();
	
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check stops each resume from creating and registering another receiver.
		if (mBroadcastReceiver == null) {
			mNetStatusChangeListener = new NetStatusChangeListener();
			mBroadcastReceiver = new NetStatusBroadcastReceiver(this, mNetStatusChangeListener);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBroadcastReceiver.unRegisterListeners();
	}

	/**
	 * 得到程序标签名
	 * @return
	 */
	private String getLabelName() {
		PackageInfo info;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
			return info.applicationInfo.loadLabel(getPackageManager()).toString();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}
	class NetStatusChangeListener implements INetStatusChangeListener {
	    @Override
	    public void onNetStatusChange(boolean isConnected) {
	        // When the network comes back, a download is restarted only if one was in progress,
	        // and the notification is reset to 0 percent first.
	        if (isConnected //判断是否连接到网络
	                && mIsDownloading) {
	            mDownloadListener.onDownloadSizeChange(0);
	            if (mApkUpdate != null) {
	                mApkUpdate.update(mDownloadListener);   
	            }
	        }
	    }
	}
	
	protected boolean mIsDownloading = false;

	class VersionCheckThread extends Thread {
	    
	    @Override
	    public void run() {
	        super.run();
	        // Runs on this worker thread. The result goes through mHandler so the dialog or toast
	        // is shown on the main thread.
	        boolean isNewVersion = mApkUpdate.checkVersion();
	        
	        if (isNewVersion) {
	            mHandler.sendEmptyMessage(CHECK_VERSION);
	        } else {
	            mHandler.sendEmptyMessage(CHECK_VERSION_NO);
	        }
	    }
	}
	
	/**
	 * The Handler is created while the activity is constructed on the UI thread, so handleMessage
	 * runs there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == CHECK_VERSION) {
				mDownloadDialog = new DownloadDialog(ApkUpdateActivity.this, mApkUpdate, mLocalPath, mApkName);
				mDownloadDialog.show();
			} else {
				Toast.makeText(ApkUpdateActivity.this, "没有新版本", Toast.LENGTH_LONG).show();
			}
		};
	};

}
