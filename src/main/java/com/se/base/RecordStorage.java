/*
 * Holds the first record of one record store in a static byte buffer with a cursor, shared by all
 * callers. openRecord loads that record for reading, or createRecord allocates an empty buffer for
 * writing; the read and write methods then move position through it in order. saveRecord writes
 * the buffer back only in write mode and then drops it, and as all state is static only one store
 * can be in use at a time.
 */
package com.se.base;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 读写RecordStore中的第1条记录
 */
public final class RecordStorage
{
	/** 字节流光标，0起 */
	static int position = 0;

	/** 字节流 */
	static byte[] buffer;

	/** 存档id */
	static String storeName;

	/** 标志位 1可读 2可写 */
	static byte mode;

	public static boolean reloadRecord()
	{
		try
		{
			// Re-reads the store named by the last open or create and rewinds the cursor.
			buffer = readRecord(storeName);
			position = 0;
			System.gc();
			return true;
		}
		catch (RecordStoreException e)
		{
			// On failure the previous buffer and cursor stay as they were.
			return false;
		}
	}

	public static boolean openRecord(String name)
	{
		if (buffer != null)
		{
			buffer = null;
		}
		mode = 1;
		storeName = name;
		position = 0;
		try
		{
			buffer = readRecord(storeName);
			return true;
		}
		catch (RecordStoreException e)
		{
			// A missing store leaves buffer null, so reads after a false return throw.
			return false;
		}
	}

	public static void createRecord(String name, int size)
	{
		if (buffer != null)
		{
			buffer = null;
		}
		mode = 2;
		storeName = name;
		System.gc();
		// The size is fixed; writing past it throws ArrayIndexOutOfBoundsException.
		buffer = new byte[size];
		position = 0;
	}

	public static void saveRecord()
	{
		// In read mode the buffer is simply discarded.
		if (mode == 2)
		{
			writeRecord(storeName, buffer, buffer.length);
		}
		buffer = null;
		storeName = null;
		position = 0;
		System.gc();
	}

	public static int readInt()
	{
		// Java evaluates arguments left to right, so the four bytes reach ByteUtil in stream
		// order.
		return ByteUtil.toInt(
			buffer[position++],
			buffer[position++],
			buffer[position++],
			buffer[position++],
			false);
	}

	public static byte readByte()
	{
		return buffer[position++];
	}

	public static void writeInt(int value)
	{
		// Least significant byte first: 0x01020304 is stored as 04 03 02 01.
		buffer[position++] = (byte) (value & 0xff);
		buffer[position++] = (byte) (value >> 8 & 0xff);
		buffer[position++] = (byte) (value >> 16 & 0xff);
		buffer[position++] = (byte) (value >> 24 & 0xff);
	}

	public static void writeByte(int value)
	{
		buffer[position++] = (byte) (value & 0xff);
	}

	public static byte[] readRecord(String recordName) throws RecordStoreException
	{
		RecordStore currStore = null;
		// false means a missing store raises RecordStoreNotFoundException instead of being
		// created.
		currStore = RecordStore.openRecordStore(recordName, false);
		byte[] curRecord;
		try
		{
			curRecord = currStore.getRecord(1);
		}
		finally
		{
			// The store is closed even when getRecord throws, and the exception still reaches the
			// caller.
			currStore.closeRecordStore();
		}
		return curRecord;
	}

	public static void writeRecord(String recordName, byte[] data, int length)
	{
		RecordStore currStore = null;
		try
		{
			currStore = RecordStore.openRecordStore(recordName, true);
			// A new store gets its record through addRecord, which in a new store is ID 1, so the
			// setRecord(1) that follows finds it.
			if (currStore.getNumRecords() == 0)
			{
				currStore.addRecord(data, 0, length);
			}
			currStore.setRecord(1, data, 0, length);
		}
		catch (RecordStoreException ignored)
		{
		}
		finally
		{
			try
			{
				if (currStore != null)
				{
					currStore.closeRecordStore();
				}
			}
			catch (RecordStoreException ignored)
			{
			}
		}
	}

}
