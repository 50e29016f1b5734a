/*
 * Drives the static mission state of TaskManager with the shipped /mission.dat. A mission's flag
 * goes to 1 when added, 2 when taken and 4 when finished, and back to 1 on abandon. The tables are
 * static, so init runs before each test, and the third test calls it again with one slot each to
 * fill the slots at once.
 */
package com.se.old.task;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Mission life on the shipped /mission.dat: add, take, ready, finish; and the hand-in. */
public class TaskManagerTest
{
	@Before
	public void init() throws Exception
	{
		TaskManager.init(100, 3, 3);
	}

	@Test
	public void onlyAReadyMissionFinishesAndAFinishedOneCannotBeTakenAgain()
	{
		TaskManager.addMission("/mission.dat", 0);
		assertEquals(1, TaskManager.flags[0]);
		TaskManager.activate(0);
		assertEquals(2, TaskManager.flags[0]);
		assertEquals(2, TaskManager.getType(0)); // the goal type: the take command readies it
		assertEquals("Telltheelderyouwillhelp.", TaskManager.missions[0].description); // spaces dropped
		TaskManager.finish(0);
		assertEquals(1, TaskManager.getActiveCount()); // not ready: still active
		TaskManager.markReady(0);
		TaskManager.finish(0);
		assertEquals(4, TaskManager.flags[0]);
		assertEquals(0, TaskManager.getActiveCount());
		assertEquals(null, TaskManager.missions[0]);
		// A finished mission can be loaded again, but taking it fails, and the active count stays
		// 0.
		TaskManager.addMission("/mission.dat", 0);
		TaskManager.activate(0);
		assertEquals(0, TaskManager.getActiveCount());
	}

	@Test
	public void abandonLeavesTheTasksTabAndTheMissionCanBeTakenAgain()
	{
		TaskManager.addMission("/mission.dat", 0);
		TaskManager.activate(0);
		// abandon takes a position in the active list, found with indexOfMission, and not a
		// mission id.
		TaskManager.abandon(TaskManager.indexOfMission(0));
		assertEquals(1, TaskManager.flags[0]);
		assertEquals(0, TaskManager.getActiveCount());
		assertEquals(-1, TaskManager.indexOfMission(0));
		TaskManager.activate(0);
		assertEquals(0, TaskManager.indexOfMission(0));
	}

	@Test
	public void addingToFullSlotsFailsAndKeepsTheLoadedMission() throws Exception
	{
		TaskManager.init(100, 1, 1);
		TaskManager.addMission("/mission.dat", 0);
		// With the only slot holding mission 0, adding mission 1 returns -1, leaves its flag at 0
		// and keeps slot 0 as it was.
		assertEquals(-1, TaskManager.addMission("/mission.dat", 1));
		assertEquals(0, TaskManager.flags[1]);
		assertEquals(0, TaskManager.missions[0].missionId);
	}
}
