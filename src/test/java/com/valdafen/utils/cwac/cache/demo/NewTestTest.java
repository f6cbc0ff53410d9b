package com.valdafen.utils.cwac.cache.demo;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NewTestTest {

	@Test
	public void writtenValuesReadBackFromTheCacheFolderAfterANewStart() {
		NewTest first = Robolectric.buildActivity(NewTest.class).setup().get();
		Button write = (Button) first.findViewById(R.id.write);
		assertEquals("写入", write.getText().toString());
		write.performClick();

		NewTest second = Robolectric.buildActivity(NewTest.class).setup().get();
		Button read = (Button) second.findViewById(R.id.read);
		assertEquals("读取", read.getText().toString());
		read.performClick();
		for (String tag : new String[] { "dr", "bi", "in", "str", "iar" }) {
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
			assertEquals(tag + " is null", "false", logs.get(logs.size() - 1).msg);
		}
	}
}
