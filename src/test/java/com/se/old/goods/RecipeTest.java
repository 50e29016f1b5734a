/*
 * Loads a two-goods table and a one-recipe file from in-memory resources. It checks canAfford
 * against the bag contents, and checks that consume removes exactly the recipe's amounts.
 */
package com.se.old.goods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.se.base.Device;

public class RecipeTest
{
	@Test
	public void affordableOnlyWithEveryIngredientAndCraftingTakesExactlyTheAmounts() throws Exception
	{
		// goods 0 and 1, stack limit 99; recipe 0 needs 2 of goods 0 and 1 of goods 1
		Device.resource("/t/goods.bin", Device.bytes(2, 8, 2, 0, 1, 0, 0, 99, 0, 8, 2, 2, 3, 0, 0, 99, 0));
		Device.resource("/t/recipe.dat", Device.bytes(1, 11, 0, 5, 0, 0, 0, 2, 0, 2, 1, 1));
		GoodsRegistry.table = new GoodsTable();
		GoodsRegistry.table.loadRows("/t/goods.bin");
		Recipe recipe = new Recipe("/t/recipe.dat");
		ItemBag bag = new ItemBag(10, 0);
		bag.addItem(0, 5);
		assertFalse(recipe.canAfford(bag, 0, 1)); // no goods 1
		bag.addItem(1, 1);
		assertTrue(recipe.canAfford(bag, 0, 1));
		// Crafting twice needs 4 of goods 0, which the bag holds, and 2 of goods 1, of which it
		// holds only one.
		assertFalse(recipe.canAfford(bag, 0, 2));
		recipe.consume(bag, 0, 1);
		assertEquals(3, bag.totalOf(0));
		assertEquals(0, bag.totalOf(1));
		assertFalse(recipe.canAfford(bag, 0, 1));
	}
}
