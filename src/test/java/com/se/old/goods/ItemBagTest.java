/*
 * Checks ItemBag against goods tables built in memory. The goods helper packs its rows into a byte
 * resource and loads that resource into the static GoodsRegistry.table, where the bag looks up
 * each goods' category and data length. The tests cover the category filter after a removal and an
 * add, a load that replaces slots holding data, and a new slot that follows a removal.
 */
package com.se.old.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.se.base.Device;

public class ItemBagTest
{
	/** rows: category, -, -, -, -, stack limit 99, per-slot data length */
	private static void goods(int... rows) throws Exception
	{
		// A leading count is followed by 8 ints per goods, with three arguments per row; goods(2,
		// 99, 0, 3, 99, 0) gives length 1 + 2 * 8 = 17 and b[0] = 2.
		int[] b = new int[1 + rows.length / 3 * 8];
		b[0] = rows.length / 3;
		for (int r = 0; r < rows.length / 3; r++)
		{
			int[] row = { 8, rows[r * 3], 0, 0, 0, 0, rows[r * 3 + 1], rows[r * 3 + 2] };
			System.arraycopy(row, 0, b, 1 + r * 8, 8);
		}
		Device.resource("/t/bag.bin", Device.bytes(b));
		// The registry field is static, so each test replaces the table left by the one before.
		GoodsRegistry.table = new GoodsTable();
		GoodsRegistry.table.loadRows("/t/bag.bin");
	}

	@Test
	public void aFilterFollowsRemovalAndGrowth() throws Exception
	{
		goods(2, 99, 0, 3, 99, 0, 2, 99, 0); // goods 0 and 2 in category 2, goods 1 in 3
		ItemBag bag = new ItemBag(10, 0);
		bag.configure(1, 3, false);
		bag.addItem(0, 1);
		bag.addItem(1, 1);
		bag.addItem(2, 1);
		bag.setFilter(2);
		assertEquals(2, bag.filteredCount());
		bag.removeCurrent(1); // goods 0 goes, later slots shift down
		assertEquals(1, bag.filteredCount());
		assertEquals(2, bag.itemIdAt(0, 0));
		bag.addItem(0, 1); // a new slot in category 2
		assertEquals(2, bag.filteredCount());
		assertEquals(0, bag.itemIdAt(0, 1));
	}

	@Test
	public void loadDropsTheDataOfASlotSavedWithout() throws Exception
	{
		Device.init(null);
		goods(2, 99, 2, 2, 99, 0); // goods 0 carries 2 data shorts, goods 1 none
		ItemBag plain = new ItemBag(10, 0);
		plain.addItem(1, 1);
		plain.save(7);
		ItemBag bag = new ItemBag(10, 0);
		bag.addItem(0, 1);
		bag.load(7);
		// Slot 0 now holds the saved goods 1, whose data length is 0, so the data that goods 0
		// carried in this bag is not kept.
		assertEquals(1, bag.itemIds[0]);
		assertNull(bag.slotData[0]);
	}

	@Test
	public void aNewSlotDoesNotInheritRemovedData() throws Exception
	{
		goods(2, 99, 2, 2, 99, 0);
		ItemBag bag = new ItemBag(10, 0);
		bag.addItem(0, 1);
		bag.removeItem(0, 1); // the last slot with data goes
		bag.addItem(1, 1);
		assertNull(bag.slotData[0]);
	}
}
