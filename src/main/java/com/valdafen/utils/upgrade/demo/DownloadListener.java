/*
 * Turns download callbacks into user feedback: progress updates rebuild and repost one
 * notification, and error codes become toasts. Every progress call creates a fresh Notification
 * with a custom progress layout under the same id, so it replaces the previous one. At 100 percent
 * the tap intent opens the downloaded APK for installation, the notification becomes
 * auto-cancelling, and the activity's downloading flag is cleared.
 */
package com.valdafen.utils.upgrade.demo;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.valdafen.utils.upgrade.ErrorCode;
import com.valdafen.utils.upgrade.IDownloadListener;

import java.io.File;

/**
 * 下载监听者，在通知栏显示下载进度
 */
public class DownloadListener implements IDownloadListener {
	private ApkUpdateActivity mApkUpdateActivity;
	private PendingIntent mContentIntent;
	private String mLocalPath;
	private String mApkName;
	private Notification mNotification;
	public DownloadListener(ApkUpdateActivity apkUpdateActivity,
			String localPath, String apkName) {
		mApkUpdateActivity = apkUpdateActivity;
		mLocalPath = localPath;
		mApkName = apkName;
	}

	@Override
	public void onDownloadException(final int errorCode) {
		// The toasts are posted to the UI thread whatever thread reports the error.
		// DOWNLOAD_EXCEPTION and unknown codes show nothing.
		mApkUpdateActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (errorCode) {
				case ErrorCode.DOWNLOAD_EXCEPTION:
					break;
				case ErrorCode.IO_EXCEPTION:
					Toast.makeText(mApkUpdateActivity, "下载过程中IO异常", Toast.LENGTH_LONG)
							.show();
					break;
				case ErrorCode.NET_EXCEPTION:
					Toast.makeText(mApkUpdateActivity, "网络异常", Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		});

	}

	@Override
	public void onDownloadSizeChange(int percent) {
		showNotification(percent, ApkUpdateActivity.NOTIFICATIONID,
				mLocalPath, mApkName);
	}
	
	/**
	 * 通知通知栏
	 * 
	 * @param currentPercent 下载进度
	 * @param notificationID 通知id
	 * @param localPath 本地路径
	 * @param apkName apk名字
	 */
	private void showNotification(int currentPercent, int notificationID,
			String localPath, String apkName) {
		mNotification = new Notification(R.drawable.upgrade,
				mApkUpdateActivity.getString(R.string.downloading),
				System.currentTimeMillis());
		Intent intent = new Intent();
		/*
		 * 判断是否下载完毕
		 */
		if (currentPercent != 100) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			mContentIntent = PendingIntent.getActivity(mApkUpdateActivity, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			// With localPath "/sdcard" and the demo's name, the file is
			// /sdcard/com.valdafen.babao.babaofan.apk, opened with the package-archive MIME type
			// so an installer can handle it.
			intent.setDataAndType(Uri.fromFile(new File(localPath, apkName
					+ ".apk")),
					"application/vnd.android.package-archive");
			mContentIntent = PendingIntent.getActivity(mApkUpdateActivity, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			mApkUpdateActivity.mIsDownloading = false;
		}
		mNotification.setLatestEventInfo(mApkUpdateActivity,
				mApkUpdateActivity.getString(R.string.download),
				mApkUpdateActivity.getString(R.string.start_downloading),
				mContentIntent);

		/*
		 * 未下载完成时通知不可清除，下载完成后点击自动取消
		 */
		if (currentPercent != 100) {
			mNotification.flags |= Notification.FLAG_NO_CLEAR;
		} else {
			mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		// 自定义Notification内容
		RemoteViews contentView = new RemoteViews(
				mApkUpdateActivity.getPackageName(),
				R.layout.download_progress_dialog);
		contentView.setTextViewText(R.id.progress_label, mApkName);
		contentView.setTextViewText(R.id.progress_text, currentPercent + "%");
		contentView
				.setProgressBar(R.id.pb_upgrade, 100, currentPercent, false);
		mNotification.contentView = contentView;
		mNotification.contentIntent = mContentIntent;
		mApkUpdateActivity.mNotificationManager.notify(notificationID,
				mNotification);
	}

}
