/*
 * Tests FileRecorder, which reads a raw file of 16-bit samples in chunks. It must be started once
 * before reading and can't be read after stop. A short last chunk is zero-filled and its true
 * length returned, and end of file gives 0. An odd byte count or a missing file raises
 * RecorderException with a fixed message.
 */
package jp.co.velvolix.EnterVoiceSP.service.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileRecorderTest {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	/**
	 * Every byte is 1, so each sample read is 0x0101 and any 0 seen comes from padding.
	 */
	private String file(int bytes) throws Exception {
		byte[] data = new byte[bytes];
		Arrays.fill(data, (byte) 1);
		File file = mFolder.newFile();
		Files.write(file.toPath(), data);
		return file.getPath();
	}

	@Test
	public void readsChunksZeroFillsTheLastAndEndsAtEndOfFile() throws Exception {
		// 700 bytes are 350 samples: one full chunk of 320, then 30, then end of file.
		FileRecorder recorder = new FileRecorder(file(700));
		short[] buffer = new short[320];
		assertThrows(IllegalStateException.class, () -> recorder.read(buffer));
		recorder.start();
		assertThrows(IllegalStateException.class, recorder::start);
		assertEquals(320, recorder.read(buffer));
		assertEquals(0x0101, buffer[319]);
		assertEquals(30, recorder.read(buffer));
		assertEquals(0x0101, buffer[29]);
		// The rest of the buffer, filled with 0x0101 by the first read, must be cleared.
		assertEquals(0, buffer[30]);
		assertEquals(0, recorder.read(buffer));
		recorder.stop();
		assertThrows(IllegalStateException.class, () -> recorder.read(buffer));
	}

	@Test
	public void oddByteCountAndMissingFileAreErrors() throws Exception {
		FileRecorder recorder = new FileRecorder(file(641));
		recorder.start();
		short[] buffer = new short[320];
		// The first read takes 640 of the 641 bytes, leaving one byte that can't make a sample.
		recorder.read(buffer);
		assertEquals("音声サンプルが16bitでありません",
				assertThrows(RecorderException.class, () -> recorder.read(buffer)).getMessage());

		String missing = mFolder.getRoot() + "/none";
		// The message includes the path, and the error comes from start, not from the constructor.
		assertEquals("ファイルのオープンに失敗しました(" + missing + ")",
				assertThrows(RecorderException.class, new FileRecorder(missing)::start).getMessage());
	}
}
