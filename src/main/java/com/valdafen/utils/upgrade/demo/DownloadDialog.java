/*
 * Confirmation dialog that starts the APK download when accepted. It sizes itself to full screen
 * width and half screen height. The cancel button only dismisses. The download button resets the
 * progress notification to 0, calls update with the activity's listener, and marks the activity as
 * downloading so a network reconnect can restart the download.
 */
package com.valdafen.utils.upgrade.demo;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.valdafen.utils.upgrade.impl.ApkUpgradeImpl;

public class DownloadDialog extends Dialog {

	private Button mDownButton;
	private Button mCancelButton;
	private ApkUpdateActivity mApkUpdateActivity;
	private ApkUpgradeImpl mApkUpdate;

	public DownloadDialog(ApkUpdateActivity activity, ApkUpgradeImpl apkUpdate,
			String localPath, String apkName) {
		super(activity);
		mApkUpdateActivity = activity;
		mApkUpdate = apkUpdate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); // <!-- 设置无标题显示无标题栏 -->
		setContentView(R.layout.apkdetaildialog);
		Window w = getWindow();
		Display display = w.getWindowManager().getDefaultDisplay();

		Resources resources = mApkUpdateActivity.getResources();
		Drawable drawable = resources.getDrawable(R.drawable.bg_dialog);

		w.setBackgroundDrawable(drawable);

		int width = display.getWidth();
		int height = (int) (display.getHeight() * 0.5);
		// On a 1080x1920 display, the window becomes 1080 by 960.
		w.setLayout(width, height); // <!-- 设置窗口宽度为屏幕宽度，高度为屏幕高度的50% -->
		w.setGravity(Gravity.CENTER);
		WindowManager.LayoutParams wl = w.getAttributes();
		w.setAttributes(wl);

		// Views are looked up only after setContentView. Before that, findViewById would return
		// null and registerListeners would throw.
		findViews();
		registerListeners();
	}

	private void findViews() {
		this.mDownButton = findViewById(R.id.detail_down_btn);
		this.mCancelButton = findViewById(R.id.cancle_btn);
	}

	private void registerListeners() {
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		mDownButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mApkUpdateActivity.mDownloadListener.onDownloadSizeChange(0);
				mApkUpdate.update(mApkUpdateActivity.mDownloadListener); //下载
				// The flag is set right after update is called, so NetStatusChangeListener
				// restarts only downloads that were begun through this button.
				mApkUpdateActivity.mIsDownloading = true;
                dismiss();
            }
		});
	}
}
