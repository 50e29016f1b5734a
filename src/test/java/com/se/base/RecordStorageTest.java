/*
 * Round-trips an int through a record: create, write and save, then reopen, reload and read back
 * the same value.
 */
package com.se.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordStorageTest
{
	@Test
	public void aReloadedRecordCanBeRead() throws Exception
	{
		Device.init(null);
		RecordStorage.createRecord("t", 4);
		RecordStorage.writeInt(1234);
		RecordStorage.saveRecord();
		RecordStorage.openRecord("t");
		assertEquals(true, RecordStorage.reloadRecord());
		assertEquals(1234, RecordStorage.readInt());
		RecordStorage.saveRecord();
	}
}
