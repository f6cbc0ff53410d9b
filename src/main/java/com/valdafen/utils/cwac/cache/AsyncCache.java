package com.valdafen.utils.cwac.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 异步缓存：最近使用的若干条留在内存中，每条同时在后台线程写入缓存目录下的文件。
 * Bitmap 与 BitmapDrawable 存为 PNG，其它值用 Java 序列化。
 */
public class AsyncCache {

	/** 所有实例共用一个写线程，读文件前可以等到之前的写入都完成 */
	private static final ExecutorService WRITER = Executors.newSingleThreadExecutor();

	private static AsyncCache sInstance;

	private final File mCacheDir;
	private final long mMaxAgeMillis;
	private final Map<String, Entry> mMemory;

	private static class Entry {
		final Object value;
		final long time = System.currentTimeMillis();

		Entry(Object value) {
			this.value = value;
		}
	}

	private AsyncCache(String cacheDir, final int memoryEntries, int maxAgeSeconds) {
		mCacheDir = new File(cacheDir);
		mMaxAgeMillis = maxAgeSeconds * 1000L;
		mMemory = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
				return size() > memoryEntries;
			}
		};
	}

	/**
	 * 初始化缓存，之后 getInstance() 返回新的实例
	 * 
	 * @param cacheDir 缓存目录
	 * @param memoryEntries 内存中最多保留的条数
	 * @param maxAgeSeconds 缓存有效秒数，0 表示不过期
	 */
	public static void init(String cacheDir, int memoryEntries, int maxAgeSeconds) {
		sInstance = new AsyncCache(cacheDir, memoryEntries, maxAgeSeconds);
	}

	public static AsyncCache getInstance() {
		return sInstance;
	}

	public void writeCache(String key, final Object value) {
		synchronized (mMemory) {
			mMemory.put(key, new Entry(value));
		}
		final File file = new File(mCacheDir, key);
		WRITER.execute(new Runnable() {
			public void run() {
				try {
					OutputStream out = new FileOutputStream(file);
					try {
						if (value instanceof Bitmap || value instanceof BitmapDrawable) {
							Bitmap bitmap = value instanceof Bitmap ? (Bitmap) value
									: ((BitmapDrawable) value).getBitmap();
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						} else {
							ObjectOutputStream objectOut = new ObjectOutputStream(out);
							objectOut.writeObject(value);
							objectOut.flush();
						}
					} finally {
						out.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 读取缓存，先找内存，再找文件
	 * 
	 * @param key
	 * @param type Bitmap.class 得到 Bitmap，Drawable.class 得到 BitmapDrawable，其它得到存入的对象
	 * @return 没有写过或已过期时为 null
	 */
	public Object readCache(String key, Class type) {
		synchronized (mMemory) {
			Entry entry = mMemory.get(key);
			if (entry != null) {
				return isFresh(entry.time) ? entry.value : null;
			}
		}
		File file = new File(mCacheDir, key);
		try {
			WRITER.submit(new Runnable() {
				public void run() {
				}
			}).get();
			if (!file.exists() || !isFresh(file.lastModified())) {
				return null;
			}
			if (type == Bitmap.class || type == Drawable.class) {
				Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
				return type == Bitmap.class ? bitmap : new BitmapDrawable(bitmap);
			}
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private boolean isFresh(long time) {
		return mMaxAgeMillis == 0 || System.currentTimeMillis() - time <= mMaxAgeMillis;
	}
}
