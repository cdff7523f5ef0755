/*
 * Checks that CustomListingAdp.createImageFromBitmap writes exactly one new JPEG into the
 * lateefayhusbandwife folder under /sdcard, with a name made of digits that is no smaller than the
 * start time in milliseconds. The test lists the folder before and after the call, so only the new
 * name is checked. It then deletes only that file, and any folder this run created.
 */
package com.calvano.urdulateefay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Save picture: a bitmap becomes a new JPEG in /sdcard/lateefayhusbandwife/. */
@RunWith(RobolectricTestRunner.class)
public class CustomListingAdpTest {

	@Test
	public void savesBitmapAsJpegNamedByTime() throws Exception {
		File sdcard = new File("/sdcard");
		File folder = new File(sdcard, "lateefayhusbandwife");
		boolean hadSdcard = sdcard.exists();
		boolean hadFolder = folder.exists();
		// Names already there are subtracted later, so a file from an earlier run can't pass as
		// the new one. With no folder the set starts empty, because File.list gives null for a
		// missing directory.
		Set<String> before = new HashSet<String>(Arrays.asList(hadFolder ? folder.list() : new String[0]));
		long start = System.currentTimeMillis();

		new CustomListingAdp(RuntimeEnvironment.getApplication(), new ArrayList<>(), null)
				.createImageFromBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

		Set<String> added = new HashSet<String>(Arrays.asList(folder.list()));
		added.removeAll(before);
		try {
			assertEquals(1, added.size());
			String name = added.iterator().next();
			assertTrue(name.matches("\\d+\\.jpg"));
			// The number before .jpg must not be older than start. With start 1000, 1003.jpg
			// passes and 999.jpg fails.
			assertTrue(Long.parseLong(name.replace(".jpg", "")) >= start);
			byte[] head = java.nio.file.Files.readAllBytes(new File(folder, name).toPath());
			// 0xFF 0xD8 is the JPEG start-of-image marker, so the bytes are checked and not only
			// the extension.
			assertEquals((byte) 0xFF, head[0]);
			assertEquals((byte) 0xD8, head[1]);
		} finally {
			for (String name : added) {
				new File(folder, name).delete();
			}
			// Only a directory this run made is removed, and delete does nothing on one that still
			// holds files.
			if (!hadFolder) {
				folder.delete();
			}
			if (!hadSdcard) {
				sdcard.delete();
			}
		}
	}
}
