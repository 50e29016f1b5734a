/*
 * Reads one file of mixed encodings in order, so each read must consume exactly its own bytes or
 * every later value comes out shifted.
 */
package com.se.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StreamReaderTest
{
	@Test
	public void readsLittleEndianAndCompactValues() throws Exception
	{
		Device.resource("/t/stream.bin", Device.bytes(
				0x34, 0x12,                   // short 0x1234
				0xFE, 0xFF, 0xFF, 0xFF,       // int -2
				0x05, 0x85, 0x02,             // compact 5, then 5 | 2 << 7 = 261
				0xC8, 0x01, 0x81, 0x80,       // signed compact 200, -1
				0x05, 'a', ' ', 'b', ' ', 'c')); // prefixed string, spaces dropped
		StreamReader r = new StreamReader();
		r.open("/t/stream.bin");
		assertEquals(0x1234, r.readShort());
		assertEquals(-2, r.readInt());
		assertEquals(5, r.readCompact());
		assertEquals(261, r.readCompact());
		// 0xC8, 0x01 works like 0x85, 0x02: the low seven bits 0x48 give 72, plus 1 shifted by 7,
		// so 72 + 128 = 200.
		assertEquals(200, r.readSignedCompact());
		assertEquals(-1, r.readSignedCompact());
		assertEquals("abc", r.readPrefixedString());
		r.close();
	}
}
