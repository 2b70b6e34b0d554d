package com.veldara.iot.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class UtilTest {

	@Test
	public void crc16IsModbus() {
		assertEquals(0x5837, CRC16Util.checkSum(new int[] { 0x05, 0x03, 0xF0, 0x4C, 0x00, 0x02 }));
		assertEquals(0xFFFF, CRC16Util.checkSum(new int[0]));
	}

	@Test
	public void md5IsLowercaseHexPadded() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.encrypt("abc"));
		assertNull(Md5Util.encrypt(null));
	}

	@Test
	public void hexTakesEitherCase() {
		assertArrayEquals(new byte[] { 0x05, (byte) 0xF0, (byte) 0xA3, (byte) 0xBC },
				HexUtil.hexToByteArray("05f0A3Bc"));
	}
}
