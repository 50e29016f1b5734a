/*
 * Combines two or four bytes into a signed short or int, big- or little-endian as the flag says.
 */
package com.se.base;

/**
 * 字节与整数的转换；第一个参数是先读到的字节
 */
public final class ByteUtil
{
	public static int toUnsigned(byte b)
	{
		return b & 0xFF;
	}

	public static short toShort(byte b0, byte b1, boolean bigEndian)
	{
		if (bigEndian)
		{
			return (short)((b0 << 8) | (b1 & 0xFF));
		}
		// Little-endian: b0 0x34 and b1 0x12 give 0x1234.
		return (short)((b1 << 8) | (b0 & 0xFF));
	}

	public static int toInt(byte b0, byte b1, byte b2, byte b3, boolean bigEndian)
	{
		if (bigEndian)
		{
			return (b0 << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
		}
		return (b3 << 24) | ((b2 & 0xFF) << 16) | ((b1 & 0xFF) << 8) | (b0 & 0xFF);
	}
}
