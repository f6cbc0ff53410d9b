package com.valdafen.utils.upgrade.demo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valdafen.utils.upgrade.ErrorCode;
import com.valdafen.utils.upgrade.NetStatusBroadcastReceiver;
import com.valdafen.utils.upgrade.UpgradeServerConstants;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.UpgradeServer;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateActivityTest {
	private static final String APK_NAME = "com.valdafen.babao.babaofan";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private UpgradeServer server;
	private File newerApk;
	private final byte[] apk = new byte[5000];
	private ActivityController<ApkUpdateActivity> controller;

	@Before
	public void setUp() throws Exception {
		Arrays.fill(apk, (byte) 7);
		File published = tmp.newFolder("published");
		new File(published, "com.valdafen.utils.upgrade.demo").mkdir();
		newerApk = new File(published, "com.valdafen.utils.upgrade.demo/2.apk");
		Files.write(newerApk.toPath(), apk);
		server = new UpgradeServer(0, published);
		UpgradeServerConstants.setSERVER_URL("http://127.0.0.1:" + server.getPort() + UpgradeServer.PATH);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private ApkUpdateActivity startWithDialog() throws InterruptedException {
		controller = Robolectric.buildActivity(ApkUpdateActivity.class).setup();
		ApkUpdateActivity activity = controller.get();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DownloadDialog
				&& ShadowDialog.getLatestDialog().isShowing());
		return activity;
	}

	private static File downloadedFile() {
		return new File(Environment.getExternalStorageDirectory(), APK_NAME + ".apk");
	}

	private static String text(ApkUpdateActivity activity, Notification notification, int id) {
		return notification == null ? null : ((TextView) notification.contentView.apply(activity,
				new FrameLayout(activity)).findViewById(id)).getText().toString();
	}

	private void waitForFinishedNotification(ApkUpdateActivity activity) throws Exception {
		waitFor(() -> "100%".equals(text(activity, shadowOf(activity.mNotificationManager).getNotification(
				ApkUpdateActivity.NOTIFICATIONID), R.id.progress_text)));
		assertArrayEquals(apk, Files.readAllBytes(downloadedFile().toPath()));
	}

	@Test
	public void newerVersionOpensTheDialogWhoseCancelClosesIt_elseToast() throws Exception {
		ApkUpdateActivity activity = startWithDialog();
		DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.cancle_btn).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.mIsDownloading);

		newerApk.delete();
		Robolectric.buildActivity(ApkUpdateActivity.class).setup();
		waitFor(() -> "没有新版本".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void downloadButtonLeadsToTheInstallerNotification() throws Exception {
		ApkUpdateActivity activity = startWithDialog();
		DownloadDialog dialog = (DownloadDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.detail_down_btn).performClick();
		assertFalse(dialog.isShowing());
		waitForFinishedNotification(activity);

		Notification notification = shadowOf(activity.mNotificationManager)
				.getNotification(ApkUpdateActivity.NOTIFICATIONID);
		assertEquals(APK_NAME, text(activity, notification, R.id.progress_label));
		Intent install = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(downloadedFile()), install.getData());
		assertFalse(activity.mIsDownloading);
	}

	@Test
	public void downloadErrorsShowTheirToasts() throws Exception {
		ApkUpdateActivity activity = startWithDialog();
		assertToastOnError(activity, ErrorCode.NET_EXCEPTION, "网络异常");
		assertToastOnError(activity, ErrorCode.IO_EXCEPTION, "下载过程中IO异常");
	}

	private static void assertToastOnError(ApkUpdateActivity activity, int errorCode, String toast)
			throws InterruptedException {
		// onDownloadException is called on the download thread, which must go on afterwards
		Thread thread = new Thread(() -> activity.mDownloadListener.onDownloadException(errorCode));
		thread.setDaemon(true);
		thread.start();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void connectedBroadcastDuringADownloadDownloadsAgain() throws Exception {
		ApkUpdateActivity activity = startWithDialog();
		// a download under way that the network cut short
		Files.write(downloadedFile().toPath(), Arrays.copyOf(apk, apk.length / 2));
		activity.mIsDownloading = true;
		controller.pause().resume();
		assertEquals("one receiver after resuming again", 1, shadowOf(activity.getApplication())
				.getRegisteredReceivers().stream()
				.filter(w -> w.broadcastReceiver instanceof NetStatusBroadcastReceiver).count());

		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		activity.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifi));
		waitForFinishedNotification(activity);
	}
}
