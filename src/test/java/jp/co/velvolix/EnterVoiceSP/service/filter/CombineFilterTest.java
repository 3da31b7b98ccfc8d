/*
 * Tests that CombineFilter joins twelve inputs into one 24-byte packet. Byte arrays are taken as
 * they are and 16-bit samples as little-endian byte pairs; a partial packet is sent on a plain
 * stop and dropped on a forced one.
 */
package jp.co.velvolix.EnterVoiceSP.service.filter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CombineFilterTest {

	@Test
	public void combinesTwelveAndFlushesTheRestOnPlainStop() throws Exception {
		List<Object> out = new ArrayList<>();
		CombineFilter filter = new CombineFilter();
		filter.setFilterListener(out::add);
		filter.start();
		// 25 two-byte inputs make two full packets (inputs 0–11 and 12–23) and leave input 24 held
		// back.
		for (int i = 0; i < 25; i++) {
			filter.add(new byte[] { (byte) i, (byte) i });
		}
		assertEquals(2, out.size());
		byte[] second = (byte[]) out.get(1);
		assertEquals(24, second.length);
		// Input 12 opens the second packet and input 23 ends it, each value appearing twice.
		assertEquals(12, second[0]);
		assertEquals(23, second[23]);
		filter.stop(false);
		// The plain stop sends the held input alone, as a two-byte packet.
		assertArrayEquals(new byte[] { 24, 24 }, (byte[]) out.get(2));
	}

	@Test
	public void forcedStopDropsTheRestAndShortsAreLittleEndian() throws Exception {
		List<Object> out = new ArrayList<>();
		CombineFilter filter = new CombineFilter();
		filter.setFilterListener(out::add);
		filter.start();
		for (int i = 0; i < 13; i++) {
			filter.add(new short[] { 0x0102 });
		}
		assertEquals(1, out.size());
		byte[] packet = (byte[]) out.get(0);
		assertEquals(24, packet.length);
		// The sample 0x0102 must come out as the byte 0x02 followed by 0x01.
		assertArrayEquals(new byte[] { 2, 1 }, new byte[] { packet[22], packet[23] });
		filter.stop(true);
		// The thirteenth sample, still held, is dropped by the forced stop.
		assertEquals(1, out.size());
	}
}
