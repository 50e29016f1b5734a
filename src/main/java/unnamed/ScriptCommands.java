/*
 * Connects a script engine to the game: the constructor creates the shared static ScriptEngine and
 * passes this object to it, and runScript loads a script file and runs one named entry. Three
 * entry points keyed by a command id do the script's work: commandEvalOrGet returns values,
 * executeCommand starts actions, and requireCommand reports whether an action that is still
 * waiting has finished. Dialogue, menus, drama pages, reward boxes, fades and camera or actor
 * moves each set fields here. The draw and handle*Key methods read those fields every frame, and
 * the key handlers set the completion flags (talkDone, menuDone, dramaEnded) that requireCommand
 * returns. The menu and the reward box share the static menuOpen and menuDone flags, and the talk,
 * menu and box panels share spriteId, so opening one while another is showing overwrites the
 * other's sprite slot.
 */
package unnamed;

import com.se.base.ImageBank;
import com.se.base.Painter;
import com.se.base.TextRenderer;
import com.se.game.GameData;
import com.se.game.MathUtil;
import com.se.game.TileMap;
import com.se.old.goods.GoodsRegistry;
import com.se.old.goods.ItemBag;
import com.se.old.script.ScriptEngine;
import com.se.old.task.TaskManager;

public final class ScriptCommands
{
	/**
	 * Needs a ScriptCommands instance built first, because the static scriptEngine is only
	 * assigned in the constructor. Any exception, including a null engine or a failed load, is
	 * swallowed, and inMenu is then left as it was.
	 */
	public static void runScript(String fileName, String entryName)
	{
		try
		{
			ScriptEngine.setResourcePaths("/script/", ".str");
			scriptEngine.loadScript(fileName, false);
			scriptEngine.runScriptByName(entryName);
			// inMenu stays true until resumeScript, reached through command ids 38 and 57, clears
			// it.
			GameController2.inMenu = true;
			GameData.tileMap.setLensRect(GameData.halfWidth, GameData.halfHeight, 15, 15);
		}
		catch (Exception exception) {}
	}

public ScriptCommands()
	{	
		// Assigns the static engine, so building a second instance replaces the engine used by
		// runScript, resumeScript and every other instance.
		scriptEngine = new ScriptEngine(this, false, 5, 5, 5);
	}

	// Returns a value requested by the script; unknown ids are echoed back.
	public final int commandEvalOrGet(int commandId)
	{
		// The paired arguments passed to GameData.map are an actor group and an index within that
		// group, the same pairs that executeCommand uses.
		switch (commandId)
		{
		case 30:
			return MathUtil.randomBetween(scriptEngine.getPendingArg(0), scriptEngine.getPendingArg(1));
		case 32:
			return GameData.map.getPositionY(scriptEngine.getPendingArg(0), scriptEngine.getPendingArg(1));
		case 33:
			return GameData.map.getState(scriptEngine.getPendingArg(0), scriptEngine.getPendingArg(1));
		case 34:
			return GameData.map.getAux(scriptEngine.getPendingArg(0), scriptEngine.getPendingArg(1));
		case 31:
			return GameData.map.getPositionX(scriptEngine.getPendingArg(0), scriptEngine.getPendingArg(1));
		case 68:
			// Answers whether the shop item for the current scene group was bought: group 6 reads
			// purchasedTonic and group 23 reads purchasedElixir.
			if (GameData.scene.getSceneGroup() == 6) {
				if (GameScreen.purchasedTonic){
					return 1;
				}
				return 0;
			} 
			if (GameData.scene.getSceneGroup() == 23) {
				if (GameScreen.purchasedElixir){
					return 1;
				}
				return 0;
			} 
			// other screens fall through
		case 69:
			// Returns 0 only when dataLoaded is nonzero and the level stat is below 15.
			// Case 68 on screens other than 6 and 23 also ends here.
			if ((GameLauncher.dataLoaded != 0) && (GameController2.stats[GameController2.levelIndex] < 15)) {
				return 0;
			}
			return 1;
		}

		return commandId;
	}

	public final boolean requireCommand(int commandId)
	{
		// Polled for an action that executeCommand left unfinished; true means the script may
		// continue. Any id without a case here returns false.
		switch (commandId)
		{
		case 19:
			// Id 19 has no case in executeCommand, so the whole wait happens here, one countWait
			// step per poll.
			return countWait(scriptEngine.getPendingArg(0));
		case 9:
			// Takes the same six arguments as executeCommand id 9, which clears choiceLocked first
			// so the walk direction is chosen again on the first poll.
			return approachTarget(scriptEngine.getPendingArg(0), scriptEngine.getPendingArg(1), scriptEngine.getPendingArg(2), scriptEngine.getPendingArg(3), scriptEngine.getPendingArg(4), scriptEngine.getPendingArg(5));
		case 0:
		case 1:
		case 4:
			// Ids 0, 1 and 4 are all camera moves, so each one finishes when the tile map reports
			// that it has stopped.
			return GameData.tileMap.isStopped();
		case 54:
			// startDrama returns false while the page is open and true once, after handleDramaKey
			// has ended it.
			return startDrama(scriptEngine.getShortTable(0), scriptEngine.getPendingArg(1));
		case 20:
			return this.talkDone;
		case 42:
			return menuDone;
		case 60:
			return menuDone;
		case 67:
			return stopFlag;
		case 58:
			// Pairs with executeCommand id 58, which starts the fade-out but returns false. The
			// wait lasts until flashOn is true, which command 65 with argument 0 sets.
			return flashOn;
		case 61:
			// The slot is raised 4 per poll until it reaches the limit slot's value.
			return advanceSlot(scriptEngine.getPendingArg(0), scriptEngine.getPendingArg(1), scriptEngine.getPendingArg(2));
		case 59:
			// Pairs with executeCommand id 59, which sets fadeInActive. The wait ends once that
			// flag has been cleared.
			if (!GameCanvas.fadeInActive) {
				return true;
			} 

			return false;
			}
		return false;
	}
	public final boolean executeCommand(int commandId)
	{
		// Only cases that break (0, 1, 4) return result. Every other listed case returns directly,
		// and ids with no case (such as 19, 54 and 61, which are handled only in requireCommand)
		// return false.
		boolean result=false;
		System.out.println("cmdId：=================================" + commandId);
		switch (commandId)
		{
		case 0:
			// Arguments are pixels and moveTo takes tiles: pixel (48, 80) becomes tile (3, 5),
			// with integer division dropping any remainder.
			GameData.tileMap.moveTo(scriptEngine.getPendingArg(0) / 16, scriptEngine.getPendingArg(1) / 16);
			// A third argument of 1 returns true. Any other value returns false, and
			// requireCommand for ids 0, 1 and 4 then reports isStopped.
			result=scriptEngine.getPendingArg(2) == 1;
			break;
			case 1:
			// The first argument picks an axis and sign and the second is a pixel offset from the
			// current focus. For example, direction 2 with offset 32 and focus (100, 50) locks at
			// (68, 50).
			if (scriptEngine.getPendingArg(0) == 1)
				GameData.tileMap.lockPosition(GameData.tileMap.getFocusX(), GameData.tileMap.getFocusY() - scriptEngine.getPendingArg(1));
			else if (scriptEngine.getPendingArg(0) == 2)
				GameData.tileMap.lockPosition(GameData.tileMap.getFocusX() - scriptEngine.getPendingArg(1), GameData.tileMap.getFocusY());
			else if (scriptEngine.getPendingArg(0) == 0)
				GameData.tileMap.lockPosition(GameData.tileMap.getFocusX(), scriptEngine.getPendingArg(1) + GameData.tileMap.getFocusY());
			else if (scriptEngine.getPendingArg(0) == 3)
				GameData.tileMap.lockPosition(GameData.tileMap.getFocusX() + scriptEngine.getPendingArg(1), GameData.tileMap.getFocusY());
			result=scriptEngine.getPendingArg(2) == 1;
			break;
		case 2:
                        GameData.tileMap.followFocus(scriptEngine.getPendingArg(0), scriptEngine.getPendingArg(1));
                        return true;
                case 3:
                        GameData.tileMap.setSpeedLimit(scriptEngine.getPendingArg(0), scriptEngine.getPendingArg(1));
                        return true;
		case 4:
			// Same as id 0, but the target is an actor's position, given as group and index,
			// instead of literal pixels.
			int tileX = GameData.map.getPositionX(scriptEngine.getPendingArg(0), scriptEngine.getPendingArg(1)) / 16;
			int tileY = GameData.map.getPositionY(scriptEngine.getPendingArg(0), scriptEngine.getPendingArg(1)) / 16;
			GameData.tileMap.moveTo(tileX, tileY);
			result=scriptEngine.getPendingArg(2) == 1;
			break;
			case 6:
                        GameData.tileMap.startShake((byte)scriptEngine.getPendingArg(0), (byte)scriptEngine.getPendingArg(1), (byte)scriptEngine.getPendingArg(2), (short)scriptEngine.getPendingArg(3));
                        return true;
		case 5:
			int actorGroup = scriptEngine.getPendingArg(0);
			int actorIndex = scriptEngine.getPendingArg(1);
			int actorX = GameData.map.getPositionX(actorGroup, actorIndex);
			int actorY = GameData.map.getPositionY(actorGroup, actorIndex);
			// The focus is first set to the actor's current position and then made to track that
			// actor, so tracking starts from where the actor already is.
			GameData.tileMap.followFocus(actorX, actorY);
			GameData.tileMap.followSprite(actorGroup, actorIndex);
			return true;
			case 7:
			GameData.tileMap.stopShake();
			return true;
		case 9:
			// Resets the lock so approachTarget picks a fresh direction. Returning false hands the
			// walk to requireCommand id 9.
			this.choiceLocked = false;
			GameData.map.setAux(scriptEngine.getPendingArg(0), scriptEngine.getPendingArg(1), (byte)scriptEngine.getPendingArg(2));
			return false;
		case 10:
			GameData.map.setX(scriptEngine.getPendingArg(0), scriptEngine.getPendingArg(1), scriptEngine.getPendingArg(2));
			return true;
		case 39:
			GameData.map.setEmpty(scriptEngine.getPendingArg(0), scriptEngine.getPendingArg(1), true);
			return true;
		case 11:
			// the first argument is read but not used
			scriptEngine.getPendingArg(0);
			int placeType = scriptEngine.getPendingArg(1);
			int placeIndex = scriptEngine.getPendingArg(2);
			int placeMode = scriptEngine.getPendingArg(3);
			int placeFlag = scriptEngine.getPendingArg(4);
			placeSprite(placeType, placeIndex, placeMode, placeFlag);
			return true;
		case 41:
			int spawnType = scriptEngine.getPendingArg(0);
			int spawnId = scriptEngine.getPendingArg(1);
			int spawnMode = scriptEngine.getPendingArg(2);
			int spawnX = scriptEngine.getPendingArg(3);
			int spawnY = scriptEngine.getPendingArg(4);
			int spawnDirection = scriptEngine.getPendingArg(5);
			int spawnState = scriptEngine.getPendingArg(6);
			// The final argument becomes the new sprite's aux byte, and setEnemyStats is applied
			// to the index that spawnSprite returns.
			spawnSprite(spawnType, spawnId, spawnMode, spawnX, spawnY, spawnDirection, spawnState);
			return true;
		case 40:
			int startX = scriptEngine.getPendingArg(0);
			int startY = scriptEngine.getPendingArg(1);
			int endX = scriptEngine.getPendingArg(2);
			int endY = scriptEngine.getPendingArg(3);
			GameData.tileMap.lockRegion(startX, startY, endX, endY);
			return true;
		case 58:
			GameCanvas.fadeOutActive = true;
			// Starts the fade-out only. requireCommand id 58 then waits on flashOn.
			return false;
		case 59:
			GameCanvas.fadeInActive = true;
			// flashOn is cleared here, so the black fill from drawFlash stops at the same moment
			// the fade-in begins.
			flashOn = false;
			return false;
		case 56:
			curtainOn = true;
			// Restarts the curtain bars from zero. With curtainMax 40, drawCurtain grows them 2
			// pixels per frame, so they reach full height after 20 frames.
			curtainHeight = 0;
			curtainMax = 40;
			return true;
		case 57:
			GameCanvas.closeWipeActive = true;
			curtainOn = false;
			curtainHeight = 0;
			// resumeScript clears inMenu and finishes the current script entry, so nothing
			// after this in the entry waits.
			return resumeScript();
		case 38:
			flashOn = false;
			curtainOn = false;
			return resumeScript();
		case 62:
			GameData.map.setY(scriptEngine.getPendingArg(0), scriptEngine.getPendingArg(1), scriptEngine.getPendingArg(2));
			return true;
		case 63:
			setBlackout(scriptEngine.getPendingArg(0));
			return true;
		case 64:
			clearBlackout();
			return true;
		case 66:
			applyReward(scriptEngine.getPendingArg(0));
			return true;
		case 65:
			if (scriptEngine.getPendingArg(0) == 0)
				flashOn = true;
			else
				flashOn = false;
			return true;
		case 20:
			// The talk waits in requireCommand id 20 until handleTalkKey sets talkDone.
			startTalk(scriptEngine.getPendingArg(0), scriptEngine.getShortTable(1));
			return false;
		case 42:
			int menuKind = scriptEngine.getPendingArg(0);
			// The second and third arguments are read but not used.
			scriptEngine.getPendingArg(1);
			scriptEngine.getPendingArg(2);
			short[] menuText = scriptEngine.getShortTable(3);
			int menuMode = scriptEngine.getPendingArg(4);
			// The menu waits in requireCommand id 42 until handleMenuKey sets menuDone.
			startMenu(menuKind, menuText, menuMode);
			return false;
		case 55:
			byte stage = (byte)scriptEngine.getPendingArg(0);

			// Stage 11 is not set directly. It goes through triggerAction, with pendingAction 0 on
			// screen 6 and 1 on any other screen.
			if (stage == 11) {
				if (GameData.scene.getSceneGroup() == 6)
					GameScreen.pendingAction = 0;
				else
					GameScreen.pendingAction = 1;

				GameScreen.triggerAction();
			} else {
				// Setting stage 0 also starts the stripe wipe.
				GameScreen.setStage(stage);

				if (GameScreen.currentStage == 0) {
					GameCanvas.stripeWipeActive = true;
				}
			}
			return true;
		case 50:
			loadMission(scriptEngine.getPendingArg(0));
			return true;
		case 51:
			completeTask(scriptEngine.getPendingArg(0));
			return true;
		case 52:
			grantReward(scriptEngine.getPendingArg(0));
			return true;
		case 53:
			clearTask(scriptEngine.getPendingArg(0));
			return true;
		case 60:
			// The box waits in requireCommand id 60, which shares menuDone with the menu, until
			// handleBoxKey sets it.
			rollBox();
			return false;
			case 67:
			stopFlag = false;
			// The argument becomes the screen's pending action before it is triggered. stopFlag is
			// cleared first so that requireCommand id 67 waits until it is set again.
			GameScreen.pendingAction = scriptEngine.getPendingArg(0);
			GameScreen.triggerAction();
			return false;
		}
		return result;
	}
	
	/**
	 * Only mode 0 changes anything. Each call adds 4 to the slot until it reaches the limit slot,
	 * then clamps and returns true. For example, with a value of 10 and a limit of 18: 14 (false),
	 * 18 (false), then 18 >= 18 returns true. Any other mode returns false and changes nothing.
	 */
	private static boolean advanceSlot(int mode, int slot, int limitSlot)
	{
		if (mode == 0) {
			if (GameController2.stats[slot] >= GameController2.stats[limitSlot]) {
				GameController2.stats[slot] = GameController2.stats[limitSlot]; return true;
			}
			GameController2.stats[slot] += 4;
		}

		return false;
	}

	/**
	 * Adds the mission with this id from the /mission.dat resource to the task list.
	 */
	private static boolean loadMission(int missionId)
	{
		TaskManager.addMission("/mission.dat", missionId);
		return true;
	}

	private static boolean completeTask(int missionId)
	{
		TaskManager.activate(missionId);
		TaskManager.releaseUnused();
		// The index is looked up only after activate and releaseUnused have run, so it reflects
		// the list those calls leave.
		int missionIndex = TaskManager.indexOfMission(missionId);

		// Type 2 missions are marked ready at once, while type 1 missions recount their progress
		// against the item bag.
		if (TaskManager.getType(missionIndex) == 2) {
			TaskManager.markReady(missionIndex);
		} else if (TaskManager.getType(missionIndex) == 1) {
			TaskManager.updateProgress(GameScreen.bag);
		}
		return true;
	}

	private static boolean grantReward(int rewardId)
	{
		// The reward id is also used as a mission id. When a matching mission exists, it is
		// abandoned after the reward is given.
		int missionIndex = TaskManager.indexOfMission(rewardId);

		// Rewards are a fixed table: gold, or addItem calls whose arguments are an item id and a
		// count. Ids outside 0 to 9 give nothing but still abandon a matching mission.
		if (rewardId == 0) {
			ItemBag.gold += 1000;
		} else if (rewardId == 1) {
			GameScreen.bag.addItem(1, 5);
			GameScreen.bag.addItem(5, 5);
		} else if (rewardId == 2) {
			GameController2.levelUp();
		} else if (rewardId == 3) {
			GameScreen.bag.addItem(8, 5);
			GameScreen.bag.addItem(9, 5);
			GameScreen.bag.addItem(10, 5);
		} else if (rewardId == 4) {
			GameScreen.bag.addItem(3, 1);
			GameScreen.bag.addItem(7, 1);
		} else if (rewardId == 5) {
			ItemBag.gold += 2000;
			GameScreen.bag.addItem(10, 2);
			GameScreen.bag.addItem(11, 2);
		} else if (rewardId == 6) {
			GameScreen.bag.addItem(8, 5);
			GameScreen.bag.addItem(9, 5);
			GameScreen.bag.addItem(10, 5);
		} else if (rewardId == 7) {
			GameScreen.bag.addItem(3, 2);
			GameScreen.bag.addItem(7, 2);
		} else if (rewardId == 8) {
			GameScreen.bag.addItem(3, 3);
			GameScreen.bag.addItem(7, 3);
		}else if (rewardId == 9) {
			ItemBag.gold += 5000;
		}

		if (missionIndex >= 0) {
			if (TaskManager.getStage(missionIndex) == 1)
			{
			}

			TaskManager.abandon(missionIndex);
		}

		return true;
	}

	/**
	 * Finishes the mission at the index returned for the id.
	 */
	private static boolean clearTask(int missionId)
	{
		TaskManager.finish(TaskManager.indexOfMission(missionId));
		return true;
	}
	private void startTalk(int speaker, short[] text)
	{
		// While a talk is showing, repeated calls do nothing, so the text and sprite are set up
		// only once per talk.
		if (!this.talkShown)
		{
			talkDone = false;

			if (this.talkPanel != null) {
				this.talkPanel = null;
			}

			// The name table is loaded only long enough to pick one name and is dropped again
			// before the text is set.
			this.talkNames = TextRenderer.loadTextTable("/string/talkName.str");

			// Speaker 0 places the name panel 65 pixels in from the right edge, and speakers 1 to
			// 8 place it at x 0. Speakers 7 and 8 reuse name entry 3. Any other speaker keeps the
			// previous talkName and talkX.
			if (speaker == 0) {
				this.talkName = this.talkNames[speaker];
				this.talkX = (GameData.screenWidth - 65);
			} else if (speaker == 1) {
				this.talkName = this.talkNames[speaker];
				this.talkX = 0;
			} else if (speaker == 2) {
				this.talkName = this.talkNames[speaker];
				this.talkX = 0;
			} else if (speaker == 3) {
				this.talkName = this.talkNames[speaker];
				this.talkX = 0;
			}
			else if (speaker == 4) {
				this.talkName = this.talkNames[speaker];
				this.talkX = 0;
			}
			else if (speaker == 5) {
				this.talkName = this.talkNames[speaker];
				this.talkX = 0;
			}
			else if (speaker == 6) {
				this.talkName = this.talkNames[speaker];
				this.talkX = 0;
			}
			else if (speaker == 7) {
				this.talkName = this.talkNames[3];
				this.talkX = 0;
			} else if (speaker == 8) {
				this.talkName = this.talkNames[3];
				this.talkX = 0;
			}

			this.talkNames = null;
			System.gc();
			GameController.textBox.clearText();
			GameController.textBox.setText(text, 200, 40, true, 0);

			// Camera offsets are added so the group 4 marker sprite sits 13 pixels from the right
			// edge and 8 pixels from the bottom of the screen. Its index is stored as a byte in
			// spriteId.
			this.spriteId = (byte)GameData.map.spawnSprite(4, GameData.screenWidth - 13+ TileMap.getCameraX(),  GameData.screenHeight - 8+ TileMap.getCameraY(), (short)30, (byte)5, (byte)0, (byte)0, (byte)0, (byte)0, (short)0);
			GameData.map.setStateKeepAux(4, this.spriteId, (byte)5);

			this.talkShown = true;
		}
	}

	public final void drawTalk(Painter painter)
	{
		if (this.talkShown)
		{
			// The name panel follows talkX, while the text panel always starts at x 0. The name is
			// drawn 33 pixels to the right of the panel.
			GameScreen.uiImages.drawGroup(painter, 0, null, this.talkX, GameData.screenHeight - 70);

			GameScreen.uiImages.drawGroup(painter, 1, null, 0, GameData.screenHeight - 50);
			
			painter.setRgb(255, 255, 255);

			painter.setRgb(255, 255, 255);

			TextRenderer.drawText(painter, talkName, this.talkX+33, GameData.screenHeight - 65, 0x11);

			painter.setRgb(255, 255, 255);

			GameController.textBox.drawPage(painter, 10, GameData.screenHeight - 40);
		}
	}

	public final void handleTalkKey(int key)
	{
		if (this.talkShown) {
			// Keys 18 and 4 advance the text. The talk ends only when advanceOrEnd returns true,
			// meaning there is no page left to show.
			if ((key == 18) || (key == 4)) {
					if (!GameController.textBox.advanceOrEnd()) {
						return;
					}
					this.talkShown = false;
					this.talkDone = true;

					// Removes the marker sprite that startTalk placed through the shared spriteId.
					GameData.map.setEmpty(4, this.spriteId, true);

					if (this.talkPanel != null)
						this.talkPanel = null;
			}
		}
	}

	private boolean approachTarget(int actorGroup, int actorIndex, int direction, int moveAction, int endAction, int target) {
		int position;
		// Directions 2 and 3 walk along X and any other direction walks along Y. The direction
		// only chooses the axis, because the sign comes from comparing the position with the
		// target.
		if ((direction == 2) || (direction == 3)) {
			position = GameData.map.getPositionX(actorGroup, actorIndex);

			// The choice is made once per walk and kept until executeCommand id 9 clears
			// choiceLocked. For example, an X of 100 with a target of 160 locks mode 3.
			if (!this.choiceLocked) {
				this.choiceMode = direction;
				if (position < target) {
					this.choiceMode = 3;
				}
				else {
					this.choiceMode = 2;
				}

				this.choiceLocked = true;
			}

		}
		else
		{
			position = GameData.map.getPositionY(actorGroup, actorIndex);

			if (!this.choiceLocked) {
				this.choiceMode = direction;
				if (position < target) { 
					this.choiceMode = 0;
				}
				else {
					this.choiceMode = 1;
				}

				this.choiceLocked = true;
			}

		}

		return applyChoice(actorGroup, actorIndex, this.choiceMode, moveAction, endAction, position, target);
	}

	/**
	 * Keeps the move action while the actor is still short of the target in the locked direction.
	 * Reaching or passing the target sets endAction and returns true. For example, in mode 3 an X
	 * of 170 against a target of 160 fails both tests and ends the walk.
	 */
	private static boolean applyChoice(int actorGroup, int actorIndex, int mode, int moveAction, int endAction, int position, int target)
	{
		if ((position > target) && ((mode == 2) || (mode == 1))) {
			// The state is written only when it differs, so an animation already running is not
			// restarted on every poll.
			if (GameData.map.getState(actorGroup, actorIndex) != moveAction) {
				GameData.map.setStateKeepAux(actorGroup, actorIndex, (byte)moveAction); 
			}
		} else if ((position < target) && ((mode == 3) || (mode == 0)))
		{
			if (GameData.map.getState(actorGroup, actorIndex) != moveAction) {
				GameData.map.setStateKeepAux(actorGroup, actorIndex, (byte)moveAction);
			}
		} else {
			GameData.map.setStateKeepAux(actorGroup, actorIndex, (byte) endAction);

			return true;
		}

		return false;
	}

	private static boolean resumeScript()
	{
		GameController2.inMenu = false;

		// Finishes the script entry that is currently running.
		scriptEngine.finishCurrent();

		return true;
	}

	private boolean countWait(int count)
	{
		// Counts polls in a byte counter shared by all waits. For example, with count 3 the
		// counter goes 0 to 1, 1 to 2 and 2 to 3 with false, and the fourth call resets it to 0
		// and returns true.
		if (this.waitCounter != count)
		{
			this.waitCounter = (byte)(this.waitCounter + 1);

			return false;
		}

		this.waitCounter = 0;
		return true;
	}

	private boolean spawnSprite(int actorGroup, int typeId, int actorMode, int x, int y, int direction, int state) {
		// Argument order differs from the script's: x and y come before the type id, and the three
		// bytes after the direction are always 0.
		this.lastSprite = GameData.map.spawnSprite(actorGroup, x, y, (short)typeId, (byte)actorMode, (byte)direction, (byte)0, (byte)0, (byte)0, (short)0);
		GameData.map.setAux(actorGroup, this.lastSprite, (byte)state);

		GameScreen.setEnemyStats(this.lastSprite, 1);
		return true;
	}

	private boolean startMenu(int menuKind, short[] text, int mode) {
		// Guarded by the static menuOpen, so a menu or a reward box that is already showing blocks
		// a new one.
		if (!menuOpen) {
			menuDone = false;
			this.spriteId = 0;

			this.menuType = mode;
			// Only kind 0 spawns a marker sprite, 60 pixels below screen center. For other kinds
			// spriteId stays 0.
			if (menuKind == 0) {
				this.spriteId = (byte)GameData.map.spawnSprite(4, (GameData.screenWidth >> 1)+ TileMap.getCameraX(), (GameData.screenHeight >> 1) + 60+ TileMap.getCameraY(), (short)30, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)0);

				GameData.map.setStateKeepAux(4, this.spriteId, (byte)this.menuType);
			}

			GameController.textBox.clearText();
			GameController.textBox.setText(text, 120, 60, false, 0);

			// Freezes actor groups 0 to 3 while the menu is open. Each close path in handleMenuKey
			// unfreezes the same four groups.
			GameData.map.setFrozen(0, (byte)1);
			GameData.map.setFrozen(1, (byte)1);
			GameData.map.setFrozen(2, (byte)1);
			GameData.map.setFrozen(3, (byte)1);

			menuOpen = true;
		}

		return false;
	}

	public final void handleMenuKey(int key) {
		if (!menuOpen) {
			return;
		}
		// Each menu type closes on its own key: type 0 on key 5, type 5 on key 18 or 4, type 7 on
		// key 8, and type 9 on key 9. Any other type ignores every key.
		if (this.menuType == 0) {
			if (key != 5)
			{
				return;
			}

			if (!GameController.textBox.advanceOrEnd()) {
				return;
			}
			menuOpen = false;
			menuDone = true;

			GameData.map.setEmpty(4, this.spriteId, true);
			GameData.map.setFrozen(0, (byte)0);
			GameData.map.setFrozen(1, (byte)0);
			GameData.map.setFrozen(2, (byte)0);
			GameData.map.setFrozen(3, (byte)0);

		} else if (this.menuType == 5) {
			if ((key != 18) && (key != 4))
			{
				return;
			}

			if (!GameController.textBox.advanceOrEnd()) {
				return;
			}
			menuOpen = false;
			menuDone = true;

			GameData.map.setEmpty(4, this.spriteId, true);
			GameData.map.setFrozen(0, (byte)0);
			GameData.map.setFrozen(1, (byte)0);
			GameData.map.setFrozen(2, (byte)0);
			GameData.map.setFrozen(3, (byte)0);

		} else if (this.menuType == 7) {
			if (key != 8)
			{
				return;
			}

			if (!GameController.textBox.advanceOrEnd()) {
				return;
			}
			menuOpen = false;
			menuDone = true;

			GameData.map.setEmpty(4, this.spriteId, true);
			GameData.map.setFrozen(0, (byte)0);
			GameData.map.setFrozen(1, (byte)0);
			GameData.map.setFrozen(2, (byte)0);
			GameData.map.setFrozen(3, (byte)0);

		} else if (this.menuType == 9) {
			if (key != 9)
			{
				return;
			}

			if (!GameController.textBox.advanceOrEnd()) {
				return;
			}

			menuOpen = false;
			menuDone = true;

			GameData.map.setEmpty(4, this.spriteId, true);
			GameData.map.setFrozen(0, (byte)0);
			GameData.map.setFrozen(1, (byte)0);
			GameData.map.setFrozen(2, (byte)0);
			GameData.map.setFrozen(3, (byte)0);

		}
	}

	public static void drawMenu(Painter painter)
	{
		if (!menuOpen) {
			return;
		}

		// Shifting binds more loosely than subtraction, so with a screen height of 320 the panel's
		// y is (320 - 130) >> 1 = 95.
		GameScreen.uiImages.drawGroup(painter, 29, null, 30, GameData.screenHeight - 130 >> 1);
		painter.setRgb(255, 255, 255);

		GameController.textBox.drawPage(painter, 60, GameData.screenHeight / 2 - 20 );
	}
	private static void placeSprite(int actorGroup, int actorIndex, int mode, int flag) {
		GameData.map.setStateAndAux(actorGroup, actorIndex, (byte)mode, (byte)flag);
	}

	private boolean startDrama(short[] text, int mode)
	{
		// Serves as both start and poll. The first call shows the page and returns false, and
		// after handleDramaKey sets dramaEnded, the next call resets both flags and returns true
		// once.
		if (this.dramaEnded)
		{
			this.dramaShown = false;
			this.dramaEnded = false;

			return true;
		}

		if (!this.dramaShown) {
			GameController.textBox.clearText();

			// dramaText is shared with rollBox, which loads box.str into the same field.
			this.dramaText = TextRenderer.loadTextTable("/string/drama.str");

			this.dramaMode = mode;
			// Mode 0 uses a 195 by 195 text area, and any other mode uses the whole screen.
			if (this.dramaMode == 0)
				GameController.textBox.setText(text, 195, 195, true, 0);
			else {
				GameController.textBox.setText(text, GameData.screenWidth, GameData.screenHeight, false, 0);
			}

			this.dramaShown = true;
		}

		return false;
	}

	/**
	 * Both drama drawers show the current page. This one adds dramaText entry 0 near the bottom
	 * center, and drawDramaRight adds entry 1 near the bottom-right corner.
	 */
	public final void drawDramaLeft(Painter painter) {
		if (!this.dramaShown) {
			return;
		}
		painter.setRgb(255, 255, 255);
		if (this.dramaMode == 0)
			GameController.textBox.drawPage(painter, 20 , 30);
		else {
			GameController.textBox.drawPage(painter, 90, GameData.screenHeight >> 1);
		}
		painter.setRgb(255, 255, 250);
				TextRenderer.drawText(painter, this.dramaText[0],GameData.screenWidth >> 1, GameData.screenHeight - 20, 0x11);


	}

	public final void drawDramaRight(Painter painter) {
		if (!this.dramaShown) {
			return;
		}
		painter.setRgb(255, 255, 255);
		if (this.dramaMode == 0)
			GameController.textBox.drawPage(painter, 20 , 30 );
		else {
			GameController.textBox.drawPage(painter, 100, GameData.screenHeight >> 1);
		}
		painter.setRgb(255, 255, 250);
				TextRenderer.drawText(painter, this.dramaText[1], GameData.screenWidth - 2, GameData.screenHeight - 2, 0x28 );
	}

	public final void handleDramaKey(int key)
	{
		if (!this.dramaShown)
			return;
		// Only key 5 advances the page, and the drama ends once advanceOrEnd reports there is no
		// page left.
		if (key == 5) {
			if (!GameController.textBox.advanceOrEnd()) {
				return;
			}
			this.dramaShown = false;
			this.dramaEnded = true;
		}
	}
	private void setBlackout(int mode)
	{
		// Modes 0 and 1 both turn the blackout on. Any other mode leaves it as it was.
		if (mode == 0)
			this.blackoutOn = true;
		else if (mode == 1)
			this.blackoutOn = true;
	}

	public final void drawBlackout(Painter painter)
	{
		if (!this.blackoutOn) {
			return;
		}
		painter.setColor(0);
		painter.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
	}

	private void clearBlackout()
	{
		this.blackoutOn = false;
		System.gc();
	}

	public final void drawCurtain(Painter painter)
	{
		if (!this.curtainOn) {
			return;
		}
		// The bars grow by one twentieth of curtainMax per frame and are clamped to curtainMax,
		// with one bar at the top of the screen and one at the bottom.
		int step = this.curtainMax / 20;

		if (this.curtainHeight < this.curtainMax) {
			this.curtainHeight += step;
		} else {
			this.curtainHeight = this.curtainMax;
		}

		painter.setColor(0);
		painter.fillRect(0, 0, GameData.screenWidth, this.curtainHeight);
		painter.fillRect(0, GameData.screenHeight - this.curtainHeight, GameData.screenWidth, this.curtainHeight);
	}

	private boolean rollBox() {
		if (!menuOpen) {
			menuDone = false;

			this.dramaText = TextRenderer.loadTextTable("/string/box.str");
			
			// The roll picks a reward by thresholds. A roll of 30 or less gives 1 to 3 hundred
			// gold. Each higher band adds one item, such as items 0 or 4 in counts of 1 to 3 and
			// single items 1 to 11, with the bands narrowing toward the top.
			this.boxRoll = Math.abs(MathUtil.randomBelow(100));
			if (this.boxRoll <= 30) {
				this.boxCount = Math.abs(MathUtil.randomBetween(1, 3));
				// The gold branch does not set boxItem, so drawBox relies on boxRoll alone to
				// choose the gold text.
				ItemBag.gold += this.boxCount*100;
			} else if (this.boxRoll <= 40) {
				this.boxCount = Math.abs(MathUtil.randomBetween(1, 3));

				this.boxItem = 0;

				GameScreen.bag.addItem(0, this.boxCount);
			} else if (this.boxRoll <= 50) {
				this.boxCount = Math.abs(MathUtil.randomBetween(1, 3));

				this.boxItem = 4;
				GameScreen.bag.addItem(4, this.boxCount); 
			} else if (this.boxRoll <= 60) {
				this.boxCount = 1;
				this.boxItem = 1;
				GameScreen.bag.addItem(1, 1);
			} else if (this.boxRoll <= 65) {
				this.boxCount = 1;
				this.boxItem = 5;
				GameScreen.bag.addItem(5, 1);
			} else if (this.boxRoll <= 70) {
				this.boxCount = 1;
				this.boxItem = 2;
				GameScreen.bag.addItem(2, 1);
			} else if (this.boxRoll <= 75) {
				this.boxCount = 1;
				this.boxItem = 6;
				GameScreen.bag.addItem(6, 1);
			} else if (this.boxRoll <= 80) {
				this.boxCount = 1;
				this.boxItem = 3;
				GameScreen.bag.addItem(3, 1);
			} else if (this.boxRoll <= 85) {
				this.boxCount = 1;
				this.boxItem = 7;
				GameScreen.bag.addItem(7, 1);
			} else if (this.boxRoll <= 90) {
				this.boxCount = 1;
				this.boxItem = 8;
				GameScreen.bag.addItem(8, 1);
			} else if (this.boxRoll <= 94) {
				this.boxCount = 1;
				this.boxItem = 9;
				GameScreen.bag.addItem(9, 1);
			} else if (this.boxRoll <= 97) {
				this.boxCount = 1;
				this.boxItem = 10;
				GameScreen.bag.addItem(10, 1);
			} else if (this.boxRoll <= 100) {
				this.boxItem = 11;
				this.boxCount = 1;
				GameScreen.bag.addItem(11, 1);
			}

			this.spriteId = (byte)GameData.map.spawnSprite(4, (GameData.screenWidth >> 1)+ TileMap.getCameraX(), (GameData.screenHeight >> 1) + 60+ TileMap.getCameraY(), (short)30, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (short)0);

			// The marker sprite gets state 5, the same state that startTalk uses.
			GameData.map.setStateKeepAux(4, this.spriteId, (byte)5);

			this.boxShown = true;
		}

		return false;
	}

	public final void drawBox(Painter painter) {
		if (!this.boxShown) {
			return;
		}

		GameScreen.uiImages.drawGroup(painter, 29, null, 30, GameData.screenHeight - 130 >> 1);
		painter.setRgb(255, 255, 255);

	TextRenderer.drawText(painter, this.dramaText[0],60, GameData.screenHeight / 2 - 20, 0x00);


		// drawBox repeats rollBox's threshold of 30: gold shows boxCount * 100 (for example, 2
		// gives 200), while items show a name from GoodsRegistry and the count.
		if (this.boxRoll <= 30) {
				TextRenderer.drawText(painter, this.dramaText[1], 60, GameData.screenHeight / 2 - 5, 0x00);

				TextRenderer.drawNumber(painter, this.boxCount * 100, 105, GameData.screenHeight / 2 - 5, 3, false);
		}else {
				TextRenderer.drawText(painter, GoodsRegistry.valuesAt(this.boxItem, 1),90, GameData.screenHeight / 2 - 5, 0x11);

				TextRenderer.drawText(painter, this.dramaText[2],120, GameData.screenHeight / 2 - 5, 0x00);

				TextRenderer.drawNumber(painter, this.boxCount, 135, GameData.screenHeight / 2 - 5, 1, false);
		}
	}

	public final void handleBoxKey(int key)
	{
		if (!this.boxShown) return;

		// Keys 18 or 4 close the box at once, with no text paging, and set menuDone for
		// requireCommand id 60.
		if ((key == 18) || (key == 4))
		{
			this.boxShown = false;
			menuDone = true;

			GameData.map.setEmpty(4, this.spriteId, true);
		}
	}

	public static void drawFlash(Painter painter)
	{
		if (!flashOn)
			return;
		painter.setColor(0);
		painter.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
	}

	/**
	 * The reward table for command 66, which is separate from grantReward's table for command 52
	 * and never touches missions.
	 */
	private static void applyReward(int rewardId)
	{
		switch (rewardId)
		{
		case 0:
			ItemBag.gold += 500;
			break;
		case 1:
			ItemBag.gold += 1000;
			break;
		case 2:
			GameController2.levelUp();
			break;
		case 3:
			// Adds 5 to the critical stat.
			GameController2.stats[GameController2.criticalIndex] += 5;
			break;
		case 4:
			GameScreen.bag.addItem(10, 3);
			GameScreen.bag.addItem(11, 3);
			break;
		case 5:
			GameScreen.bag.addItem(8, 2);
			GameScreen.bag.addItem(9, 2);
			break;
		case 6:
			// Sets the gauge-per-hit stat to exactly 2 instead of adding to it.
			GameController2.stats[GameController2.gaugePerHitIndex] = 2;
			break;
		}
	}


	/**
	 * Static so the static runScript and resumeScript can reach the engine that the constructor
	 * created.
	 */
	static ScriptEngine scriptEngine;
	boolean talkShown = false;
	boolean talkDone = false;
	ImageBank talkPanel;
	int talkX;
	short[][] talkNames;
	short[] talkName;
	/**
	 * Set after approachTarget picks a direction, and cleared only by executeCommand id 9.
	 */
	boolean choiceLocked = false;
	int choiceMode;
	/**
	 * A single counter serves every countWait, so two waits cannot overlap.
	 */
	byte waitCounter = 0;
	int lastSprite;
	/**
	 * Static and shared by the menu and the reward box: menuOpen blocks both from opening, and
	 * menuDone completes requireCommand ids 42 and 60.
	 */
	static boolean menuOpen = false;
	static boolean menuDone = false;
	int menuType = 0;
	/**
	 * The byte index of the group 4 marker sprite placed by the talk, the menu or the box, removed
	 * when that panel closes.
	 */
	byte spriteId = 0;
	boolean dramaEnded = false;
	boolean dramaShown = false;
	int dramaMode;
	/**
	 * Holds either the drama strings or the box strings, whichever startDrama or rollBox loaded
	 * last.
	 */
	short[][] dramaText;
	boolean blackoutOn;
	boolean curtainOn;
	int curtainHeight;
	/**
	 * Set only by command 56, to 40.
	 */
	int curtainMax;
	int boxRoll;
	int boxCount;
	int boxItem;
	boolean boxShown;
	static boolean flashOn;
	/**
	 * Cleared by command 67 and returned by requireCommand id 67, so that wait needs the flag to
	 * be set again.
	 */
	static boolean stopFlag=false;
}
