/*
 * Tests DivideFileManager under Robolectric. It checks that the bundled asset divide/model_140319
 * is extracted into the app's private "divide" directory, where divide.conf is also placed. It
 * also checks how the card paths pick a base directory under primary external storage. The card
 * test creates directories one at a time, so each assertion sees one more candidate than the one
 * before.
 */
package jp.co.velvolix.EnterVoiceSP.service.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DivideFileManagerTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	@Test
	public void extractsTheBundledModelIntoAppStorage() throws Exception {
		DivideFileManager manager = new DivideFileManager(mApp);
		// Nothing counts as extracted before extract() runs.
		assertFalse(manager.isExtracted());
		manager.extract();
		assertTrue(manager.isExtracted());
		byte[] asset;
		try (InputStream in = mApp.getAssets().open("divide/model_140319")) {
			asset = in.readAllBytes();
		}
		// Guards against the comparison below passing on two empty files.
		assertTrue(asset.length > 0);
		// The extracted model must match the asset byte for byte.
		assertArrayEquals(asset, Files.readAllBytes(Paths.get(manager.getDivideModelPath())));
		File internal = mApp.getDir("divide", Context.MODE_PRIVATE);
		assertEquals(new File(internal, "divide.conf").getPath(), manager.getDivideInfoPath());
	}

	@Test
	public void sdCardPathPrefersACardUnderPrimaryStorage() {
		File primary = Environment.getExternalStorageDirectory();
		DivideFileManager manager = new DivideFileManager(mApp);
		// With no card directory present, the path sits directly under primary storage.
		assertEquals(primary + "/EnterVoice2/divide/model_140319", manager.getDivideModelSDCardPath());
		assertTrue(new File(primary, "external_sd").mkdirs());
		// Once an external_sd directory exists, it becomes the base.
		assertEquals(primary + "/external_sd/EnterVoice2/divide/divide.conf", manager.getDivideInfoSDCardPath());
		assertTrue(new File(primary, "ext_sd").mkdirs());
		// With both present, ext_sd is chosen over external_sd.
		assertEquals(primary + "/ext_sd/EnterVoice2/divide/model_140319", manager.getDivideModelSDCardPath());
	}
}
