package com.valdafen.utils.cwac.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AsyncCacheTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void unwrittenAndExpiredEntriesReadNull() throws Exception {
		AsyncCache.init(tmp.getRoot().getPath(), 40, 1);
		AsyncCache cache = AsyncCache.getInstance();
		assertNull(cache.readCache("never", String.class));
		cache.writeCache("string", "value");
		assertEquals("value", cache.readCache("string", String.class));
		Thread.sleep(1100);
		assertNull(cache.readCache("string", String.class));
		AsyncCache.init(tmp.getRoot().getPath(), 40, 1);
		assertNull("the file is past maxAgeSeconds too", AsyncCache.getInstance().readCache("string", String.class));
	}

	@Test
	public void entryPastMemoryEntriesReadsFromItsFile() {
		AsyncCache.init(tmp.getRoot().getPath(), 1, 0);
		AsyncCache cache = AsyncCache.getInstance();
		int[] array = { 1, 2, 3 };
		cache.writeCache("array", array);
		cache.writeCache("string", "value");
		int[] read = (int[]) cache.readCache("array", int[].class);
		assertNotSame(array, read);
		assertArrayEquals(array, read);
	}
}
