package com.valdafen.utils.upgrade.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valdafen.utils.upgrade.ErrorCode;
import com.valdafen.utils.upgrade.IDownloadListener;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpgradeServer;

@RunWith(RobolectricTestRunner.class)
public class ApkUpgradeImplTest {
	private static final String PKG = "com.valdafen.utils.upgrade.demo";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private UpgradeServer server;
	private File published;
	private File local;
	private final byte[] v1 = "version one".getBytes();
	private final byte[] v2 = new byte[300000];

	@Before
	public void setUp() throws Exception {
		new Random(7).nextBytes(v2);
		published = tmp.newFolder("published");
		local = tmp.newFolder("local");
		File dir = new File(published, PKG);
		dir.mkdir();
		Files.write(new File(dir, "1.apk").toPath(), v1);
		Files.write(new File(dir, "2.apk").toPath(), v2);
		Files.writeString(new File(dir, "2.txt").toPath(), "2.0\n新增功能");
		server = new UpgradeServer(0, published);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ApkUpgradeImpl upgrade(String apkVersionCode) {
		ApkUpgradeImpl upgrade = apkVersionCode == null
				? new ApkUpgradeImpl(RuntimeEnvironment.getApplication(), local.getPath(), PKG, "")
				: new ApkUpgradeImpl(RuntimeEnvironment.getApplication(), local.getPath(), PKG, apkVersionCode, "");
		upgrade.setServerUrl("http://127.0.0.1:" + server.getPort() + UpgradeServer.PATH);
		return upgrade;
	}

	private byte[] downloaded() throws Exception {
		return Files.readAllBytes(new File(local, PKG + ".apk").toPath());
	}

	static class Recorder implements IDownloadListener {
		final List<Integer> percents = new CopyOnWriteArrayList<Integer>();
		final List<Integer> errors = new CopyOnWriteArrayList<Integer>();
		final CountDownLatch done = new CountDownLatch(1);

		public void onDownloadSizeChange(int percentage) {
			percents.add(percentage);
			if (percentage == 100) {
				done.countDown();
			}
		}

		public void onDownloadException(int errorCode) {
			errors.add(errorCode);
			done.countDown();
		}

		Recorder await() throws InterruptedException {
			assertTrue("download ended", done.await(20, TimeUnit.SECONDS));
			return this;
		}
	}

	@Test
	public void checkVersionFindsTheNewerVersionAndItsDetails() {
		ApkUpgradeImpl upgrade = upgrade(null);
		assertTrue(upgrade.checkVersion());
		assertEquals(String.valueOf(v2.length), upgrade.getAPKsize());
		assertEquals("新增功能", upgrade.getUpdateLog());
		assertEquals("2.0", upgrade.getAPKVersion());

		new File(published, PKG + "/2.apk").delete();
		assertFalse("version 1 is the app's own versionCode", upgrade(null).checkVersion());
	}

	@Test
	public void getInfoAsksForTheGivenVersionAndUpdateDownloadsIt() throws Exception {
		ApkUpgradeImpl upgrade = upgrade("1");
		upgrade.getInfo();
		Recorder recorder = new Recorder();
		upgrade.update(recorder);
		recorder.await();
		assertArrayEquals(v1, downloaded());
	}

	@Test
	public void updateDownloadsResumesAndReportsErrors() throws Exception {
		ApkUpgradeImpl upgrade = upgrade(null);
		assertTrue(upgrade.checkVersion());
		Recorder first = new Recorder();
		upgrade.update(first);
		assertEquals(Integer.valueOf(100), first.await().percents.get(first.percents.size() - 1));
		assertArrayEquals(v2, downloaded());

		Files.write(new File(local, PKG + ".apk").toPath(), Arrays.copyOf(v2, v2.length / 2));
		Recorder resumed = new Recorder();
		upgrade.update(resumed);
		assertEquals("starts at the partial file's share", Integer.valueOf(50), resumed.await().percents.get(0));
		assertArrayEquals(v2, downloaded());

		Recorder whole = new Recorder();
		upgrade.update(whole);
		assertEquals(Arrays.asList(100), whole.await().percents);

		new File(published, PKG + "/2.apk").delete();
		new File(local, PKG + ".apk").delete();
		Recorder missing = new Recorder();
		upgrade.update(missing);
		assertEquals(Arrays.asList(ErrorCode.IO_EXCEPTION), missing.await().errors);
	}

	@Test
	public void stopDownloadEndsItShortAndUpdateResumes() throws Exception {
		final ApkUpgradeImpl upgrade = upgrade(null);
		upgrade.stopDownload(); // before any update: nothing to stop
		assertTrue(upgrade.checkVersion());
		final CountDownLatch stopped = new CountDownLatch(1);
		Recorder first = new Recorder() {
			@Override
			public void onDownloadSizeChange(int percentage) {
				super.onDownloadSizeChange(percentage);
				if (percentage > 0 && stopped.getCount() > 0) {
					upgrade.stopDownload();
					stopped.countDown();
				}
			}
		};
		upgrade.update(first);
		assertTrue(stopped.await(20, TimeUnit.SECONDS));
		while (UpgradeTask.mIsDownloading) {
			Thread.sleep(10);
		}
		assertFalse(first.percents.contains(100));
		assertTrue(downloaded().length < v2.length);

		Recorder resumed = new Recorder();
		upgrade.update(resumed);
		resumed.await();
		assertArrayEquals(v2, downloaded());
	}
}
