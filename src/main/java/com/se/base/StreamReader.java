/*
 * Reads typed values from a classpath resource opened by open, one byte at a time through
 * readByte. Fixed-width integers hand their bytes in stream order to ByteUtil with the shared
 * bigEndian flag, compact integers take one or two bytes, and strings are either length-prefixed
 * or 0xFF-terminated lines decoded as UTF-8. open must come before any read, and reading past the
 * end of the resource throws EOFException from readFully.
 */
package com.se.base;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 读取资源字节流
 */
public final class StreamReader
{

	/** 输入流 */
	private DataInputStream input;

	private static int version = 2;

	/** 字节顺序 */
	static boolean bigEndian = false;

	public final void open(String path) throws IOException
	{
		if (input != null)
		{
			// A stream left open by an earlier open is closed before the new one replaces it.
			input.close();
			input = null;
		}
		input = new DataInputStream(getClass().getResourceAsStream(path));
	}

	public final void close() throws IOException
	{
		if (input != null)
		{
			input.close();
			input = null;
		}
	}

	private void readAndDiscard(int n) throws IOException
	{
		// Skipping reads into a throwaway array, so a short stream throws EOFException instead of
		// skipping fewer bytes.
		byte[] buffer = new byte[n];
		input.readFully(buffer);
	}

	/**
	 * 跳过n个字节
	 */
	public final void skipBytes(int n) throws IOException
	{
		readAndDiscard(n);
	}

	/**
	 * 读取count个字节，存入data的position处
	 * @param data 作为输出
	 * @param position
	 * @param count
	 * @return
	 * @throws IOException
	 */
	public final byte[] readBytes(byte[] data, int position, int count) throws IOException
	{
		input.readFully(data, position, count);
		return data;
	}

	/**
	 * 读一个int8
	 */
	public final byte readByte() throws IOException
	{
		byte[] buffer = new byte[1];
		input.readFully(buffer);
		return buffer[0];
	}

	/**
	 * 读一个无符号byte
	 */
	public final short readUnsignedByte() throws IOException
	{
		// Widens the byte to 0..255, so 0xFF reads as 255, not -1.
		return (short)ByteUtil.toUnsigned(readByte());
	}

	/**
	 * 读一个int16
	 */
	public final short readShort() throws IOException
	{
		return ByteUtil.toShort(readByte(), readByte(), bigEndian);
	}

	/**
	 * 读一个int32
	 */
	public final int readInt() throws IOException
	{
		return ByteUtil.toInt(readByte(), readByte(), readByte(), readByte(), bigEndian);
	}

	/**
	 * 读一个可变长度无符号整数
	 */
	private int readVarUnsigned() throws IOException
	{
		short low = readUnsignedByte();
		// A second byte is read only when the first has bit 7 set: 0x85 0x02 gives 5 | 2<<7 = 261.
		if (low>0x7f){
			short high;
			// A second byte of 0 or 1 still gets consumed, but the first byte's full value is
			// kept: 0x85 0x00 gives 133.
			if((high = readUnsignedByte()) != 0 && high != 1){
				return (low & 0x7f) | (high << 7);
			}
		}
		return low;
	}

	public final short readSignedCompact() throws IOException {
		byte low;
		// A non-negative first byte is the whole value, 0..127; otherwise its low 7 bits join the
		// second byte's.
		if((low = readByte()) < 0){
			byte high;
			// 0x85 0x82 gives magnitude 2<<7 | 5 = 261, and the set top bit of 0x82 makes it -261.
			short magnitude = (short)(((high = readByte()) & 0x7f) << 7 | (low&0x7f));
			//第二个字节的最高位为符号位
			return high < 0 ? (short)-magnitude : magnitude;
		}
		return low;
	}

	public final short readCompact() throws IOException
	{
		// The largest result, 255<<7 | 127, is 32767, which still fits a short.
		return (short) readVarUnsigned();
	}

	/**
	 * 读取指定长度的字符串
	 * @return
	 * @throws IOException
	 */
	private String readString(int texlen) throws IOException
	{
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		for (int i = 0; i < texlen; i++)
		{
			byte b = readByte();
			//跳过空格
			if (b != 'A' - 33){
				bas.write(b);
			}
		}
		byte[] bytes = bas.toByteArray();
		bas.reset();
		bas.close();
		return new String(bytes, "UTF-8");
	}

	/**
	 * 读取带长度前缀的字符串
	 * @return
	 * @throws IOException
	 */
	public final String readPrefixedString() throws IOException
	{
		// The length prefix uses the same two-byte compact form as readCompact.
		return readString(readVarUnsigned());
	}

	/**
	 * 读取一行，类似BufferedReader
	 * @return 行首读到0xFF时返回null，只含空格的行被跳过
	 * @throws IOException
	 */
	public final String readLine() throws IOException
	{
		// b starts at 0xFF so the first pass takes the line-start branch, where 0xFF means no more
		// lines; later 0xFF only ends the current line.
		byte b = (byte)0xFF;
		boolean isFirst = true;
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		while (true)
		{
			if (b == (byte)0xFF)
			{
				if((b = readByte()) == (byte)0xFF){
					return null;
				}
			}
			else
			{
				b = readByte();
			}
			if(b == (byte)0xFF){
				break;
			}
			if (b == '\n' || b == '\r')
			{
				// Breaks before any non-space are skipped with the spaces read so far, so "\r\n"
				// yields no empty line. Setting b to 0xFF runs the line-start check again.
				if (isFirst){
					bas.reset();
					b = (byte)0xFF;
					continue;
				} else {
					break;
				}
			}
			// Leading spaces are kept on a line that has other text, but a line of spaces alone is
			// dropped when its break arrives.
			if (b != ' ')
			{
				isFirst = false;
			}
			bas.write(b);
		}
		byte[] bytes = bas.toByteArray();
		bas.reset();
		bas.close();
		return new String(bytes, "UTF-8");
	}

}
