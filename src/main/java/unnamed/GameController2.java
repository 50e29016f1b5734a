/*
 * Keeps the player's stats in one shared static array and drives the player entity on GameData.map
 * from input, per-frame updates and scene triggers. initScene spawns the player on layer 2 and
 * resets the stats. updatePlayer is the per-frame step: it moves the entity, auto-uses bag
 * potions, then runs checkTileEvents, which fires one-shot scene scripts and reacts to the
 * player's current state. onActionPressed, onItemUsed and cycleTileState turn keys into state
 * changes, and each of them does nothing while inMenu or inEvent is set. The flags inEvent,
 * scriptBlocked and canMove are raised in one method and lowered in another, while levelUp and
 * playCueTrigger advance progression from the stats array.
 */
package unnamed;

import com.se.base.Painter;
import com.se.game.Collision;
import com.se.game.GameData;
import com.se.game.TileMap;
import com.se.old.goods.GoodsRegistry;

/**
 * Apart from blinkCounter and deathCount, all state is static and shared across instances.
 * drawBlink, onPlayerFrameEnd and onActionPressed are instance methods, so they need an object;
 * the rest can be called on the class.
 */
public final class GameController2 {

    /**
     * One-shot flags for the scene triggers in checkTileEvents, which uses indices 0 to 5. Each
     * flag is set right after its script runs, so that trigger fires at most once. No code in this
     * class clears them.
     */
    static boolean[] done = new boolean[10];
    // State variables
    static int[] stats = new int[20];
    /**
     * The index constants 0–19 must stay below 20, the length of stats.
     */
    static byte levelIndex = 0;
    /**
     * These indices are plain static bytes, not final, so reassigning one redirects every stats
     * read and write that uses it.
     */
    static byte hpIndex = 1;
    static byte maxHpIndex = 2;
    static byte energyIndex = 3;
    static byte maxEnergyIndex = 4;
    static byte expIndex = 5;
    static byte nextExpIndex = 6;
    static byte attackIndex = 7;
    static byte criticalIndex = 8;
    static byte curseIndex = 9;
    static byte equipIndex = 10;
    static byte zoomIndex = 11;
    static byte bestComboIndex = 12;
    static byte bagIndex = 13;
    static byte goldIndex = 14;
    static byte expRateIndex = 15;
    static byte bowIndex = 16;
    static byte healPerHitIndex = 17;
    static byte gaugePerHitIndex = 18;
    static byte potionIndex = 19;

    /**
     * Only read in this class. While true, it blocks the three input handlers and several trigger
     * checks, and it changes how state 15 is handled in checkTileEvents.
     */
    static boolean inMenu = false;
    /**
     * Starts at -1. Read by handleSpecialTile and by the chest branch of onActionPressed, which
     * indexes taskDone with selectedNpcId - 1, so it must be at least 1 whenever nearChest is set
     * and the action key is pressed.
     */
    static int selectedNpcId = -1;
    /**
     * Slot on layer 1 whose state the chest branch of onActionPressed sets to 1.
     */
    static int selectedSlot = -1;
    static int hitDamage;
    static int hitDoubled;
    static boolean scriptBlocked;
    static boolean canMove = true;
    static boolean inEvent;

    /**
     * Per-instance frame counter for drawBlink. It runs from 0 to 100 and then wraps.
     */
    int blinkCounter;

    /**
     * Holds the value returned by spawnSprite when state 16 reaches action frame 3. It stays -1
     * until then and is overwritten by each later spawn.
     */
    static int allyId = -1;
    /**
     * Set when state 17 reaches action frame 11. The second id below is set at frame 18 of the
     * same state.
     */
    static int firstGreatAllyId = -1;
    static int secondGreatAllyId = -1;
    /**
     * Starting at 2 means the first qualifying state-15 entry in onPlayerFrameEnd fires action 6 at
     * once (2 becomes 3, which is above 2). After that it fires on every third entry (0, 1, 2,
     * then 3).
     */
    byte deathCount = 2;

    /**
     * Spawns the player entity at the configured position and initializes player state.
     */
    public static void initScene() {
        // Must match the layer passed to spawnSprite below, because every later lookup uses
        // playerLayer with playerSlot.
        GameData.playerLayer = 2;
        // snap to the tile grid, one pixel above the tile border
        Settings.startY /= 16;
        // startY is written back to Settings, so the rounding is visible to other code. A startY
        // of 100 becomes 6, then 96 here, then 95. Calling initScene again would round 95 down to
        // 80 and then 79.
        Settings.startY *= 16;
        Settings.startY--;
        // The slot returned by spawnSprite is narrowed to a byte and stored as playerSlot. Every
        // later lookup pairs it with playerLayer, so it must fit in a byte.
        GameData.playerSlot = (byte) GameData.map.spawnSprite(2, Settings.startX, Settings.startY, (short) Settings.heroType, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
        // Aux 3 is the starting facing. In checkTileEvents, aux 3 places the lens rectangle at x
        // 80 and spawns allies 80 pixels to the right.
        GameData.map.setAux(GameData.playerLayer, GameData.playerSlot, (byte) 3);
        // Stats are reset after the spawn, so a new game starts from the defaults even if earlier
        // play changed them.
        resetStats();
    }

    /**
     * Sets default player state values for a new game.
     */
    private static void resetStats() {
        // Each of the 20 index fields gets one value here, so every stats entry is overwritten.
        stats[levelIndex] = 1;
        stats[hpIndex] = 300;
        stats[maxHpIndex] = 300;
        stats[energyIndex] = 150;
        stats[maxEnergyIndex] = 150;
        stats[expIndex] = 0;
        // The starting threshold of 64 is set directly here. The levelUp formula would give 57 for
        // level 1 and is only applied from level 2 on.
        stats[nextExpIndex] = 64;
        stats[attackIndex] = 20;
        stats[criticalIndex] = 15;
        // The curse stat starts at -1, unlike the others, which start at 0 or above.
        stats[curseIndex] = -1;
        // Equip starts at 0 and zoom at 100. Key 5 in onActionPressed needs equip to equal zoom
        // and bag to be 1 before it can enter state 14.
        stats[equipIndex] = 0;
        stats[zoomIndex] = 100;
        stats[bestComboIndex] = 0;
        stats[bagIndex] = 0;
        stats[goldIndex] = 0;
        stats[expRateIndex] = 1;
        stats[bowIndex] = 0;
        stats[healPerHitIndex] = 0;
        stats[gaugePerHitIndex] = 0;
        stats[potionIndex] = 0;
    }

    /**
     * Consumes a potion from the bag if HP or energy is below a threshold.
     */
    public static void useConsumables() {
        // Energy is checked before HP, so one call can use up to two items, one of each kind. Item
        // ids 4 to 7 are tried in order, and only the first id with stock is used. The amount
        // restored is read from column 8 of GoodsRegistry. For example, with energy 40, max 150
        // and an item worth 120, energy becomes 160 and is clamped to 150.
        if (stats[energyIndex] < 50) {
            if (GameScreen.bag.totalOf(4) > 0) {
                // The last argument is the item id, so the queued effect matches the item about to
                // be consumed.
                TileLogic.queueEffectLimited(10, 100, 0, 0, 4);
                stats[energyIndex] += GoodsRegistry.indexAt(4, 8);
                if (stats[energyIndex] > stats[maxEnergyIndex]) {
                    stats[energyIndex] = stats[maxEnergyIndex];
                }
                // One item is removed only after its amount has been added, so a bag with none of
                // the four ids leaves energy unchanged.
                GameScreen.bag.removeItem(4, 1);
            } else if (GameScreen.bag.totalOf(5) > 0) {
                TileLogic.queueEffectLimited(10, 100, 0, 0, 5);
                stats[energyIndex] += GoodsRegistry.indexAt(5, 8);
                if (stats[energyIndex] > stats[maxEnergyIndex]) {
                    stats[energyIndex] = stats[maxEnergyIndex];
                }
                GameScreen.bag.removeItem(5, 1);
            } else if (GameScreen.bag.totalOf(6) > 0) {
                TileLogic.queueEffectLimited(10, 100, 0, 0, 6);
                stats[energyIndex] += GoodsRegistry.indexAt(6, 8);
                if (stats[energyIndex] > stats[maxEnergyIndex]) {
                    stats[energyIndex] = stats[maxEnergyIndex];
                }
                GameScreen.bag.removeItem(6, 1);
            } else if (GameScreen.bag.totalOf(7) > 0) {
                TileLogic.queueEffectLimited(10, 100, 0, 0, 7);
                stats[energyIndex] += GoodsRegistry.indexAt(7, 8);
                if (stats[energyIndex] > stats[maxEnergyIndex]) {
                    stats[energyIndex] = stats[maxEnergyIndex];
                }
                GameScreen.bag.removeItem(7, 1);
            }
        }
        // HP uses its own threshold of 100 and item ids 0 to 3, with amounts from column 7 of
        // GoodsRegistry. An HP of 99 triggers it, 100 does not.
        if (stats[hpIndex] < 100) {
            if (GameScreen.bag.totalOf(0) > 0) {
                TileLogic.queueEffectLimited(10, 100, 0, 0, 0);
                // The sum is clamped to maxHp just below. With HP 80, max 300 and an item worth
                // 250, HP becomes 330 and is then clamped to 300.
                stats[hpIndex] += GoodsRegistry.indexAt(0, 7);
                if (stats[hpIndex] > stats[maxHpIndex]) {
                    stats[hpIndex] = stats[maxHpIndex];
                }
                GameScreen.bag.removeItem(0, 1);
            } else if (GameScreen.bag.totalOf(1) > 0) {
                TileLogic.queueEffectLimited(10, 100, 0, 0, 1);
                stats[hpIndex] += GoodsRegistry.indexAt(1, 7);
                if (stats[hpIndex] > stats[maxHpIndex]) {
                    stats[hpIndex] = stats[maxHpIndex];
                }
                GameScreen.bag.removeItem(1, 1);
            } else if (GameScreen.bag.totalOf(2) > 0) {
                TileLogic.queueEffectLimited(10, 100, 0, 0, 2);
                stats[hpIndex] += GoodsRegistry.indexAt(2, 7);
                if (stats[hpIndex] > stats[maxHpIndex]) {
                    stats[hpIndex] = stats[maxHpIndex];
                }
                GameScreen.bag.removeItem(2, 1);
            } else if (GameScreen.bag.totalOf(3) > 0) {
                TileLogic.queueEffectLimited(10, 100, 0, 0, 3);
                stats[hpIndex] += GoodsRegistry.indexAt(3, 7);
                if (stats[hpIndex] > stats[maxHpIndex]) {
                    stats[hpIndex] = stats[maxHpIndex];
                }
                GameScreen.bag.removeItem(3, 1);
            }
        }
    }

    /**
     * Draws a blinking full-screen flash while an event is active.
     */
    public final void drawBlink(Painter g) {
        // With no event active, nothing is drawn and blinkCounter is not advanced.
        if (!inEvent) {
            return;
        }
        if (inEvent) {
            blinkCounter++;
            // The counter is incremented before the check, so it cycles 1 through 100 and then 0.
            // After 100 it becomes 101, which resets it to 0.
            if (blinkCounter > 100) {
                blinkCounter = 0;
            }
            // Counter values ending in 5 to 9 draw black and values ending in 0 to 4 draw white,
            // so the colour changes every five calls. Around the wrap, 100 and then 0 to 4 are all
            // white, giving one six-call white run per cycle.
            if (blinkCounter % 10 > 4) {
                g.setRgb(0, 0, 0);
            } else {
                g.setRgb(255, 255, 255);
            }
            // The flash covers the whole screen on every call while the event lasts.
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        }
    }

    /**
     * Updates the given entity, uses consumables when needed and checks tile events.
     */
    public static void updatePlayer(int group, int slot) {
        // While a drag is active, the entity's step is set to its current step plus the TileLogic
        // offsets, narrowed to bytes, and Collision.moveEntity is skipped for that update.
        if (TileLogic.dragActive) {
            GameData.map.setStep(group, slot, (byte) (GameData.map.getStepX(group, slot) + TileLogic.offsetX), (byte) (GameData.map.getStepY(group, slot) + TileLogic.offsetY));
        } else {
            Collision.moveEntity(group, slot);
        }
        // useConsumables works on the shared stats array, not on the group and slot passed in.
        // checkTileEvents runs last, so it sees the position after the move.
        useConsumables();
        checkTileEvents(group, slot);
    }

    /**
     * Reacts to the current state of the given entity.
     */
    public final void onPlayerFrameEnd(int group, int slot) {
        // State 15 ends the event: it clears inEvent, which stops drawBlink and unblocks input,
        // passes 0 to setFrozen for group 1 and stops the shake started elsewhere.
        if (GameData.map.getState(group, slot) == 15) {
            inEvent = false;
            GameData.map.setFrozen(1, (byte) 0);
            GameData.tileMap.stopShake();
            // deathCount only advances outside the menu, once GameLauncher.dataLoaded is nonzero,
            // and when no full heal was bought.
            if (!inMenu && GameLauncher.dataLoaded != 0 && !GameScreen.purchasedFullHeal) {
                deathCount++;
                if (deathCount > 2) {
                    deathCount = 0;
                    // pendingAction must be set before triggerAction is called. The return skips
                    // nothing else here, since the state-23 branch is an else.
                    GameScreen.pendingAction = 6;
                    GameScreen.triggerAction();
                    return;
                }
            }
        } else if (GameData.map.getState(group, slot) == 23) {
            // State 23 is the only place that lowers scriptBlocked and raises canMove again.
            scriptBlocked = false;
            canMove = true;
        }
    }

    /**
     * Paints layer 2 directly, which is the same layer initScene assigns to playerLayer.
     */
    public static void drawLayer(Painter g) {
        GameData.map.paintLayer(2, g);
    }

    /**
     * Handles action button press (attack / interact / use ability).
     */
    public final void onActionPressed(int key) {
        if (!inMenu && !inEvent) {
            // Any state other than 4, 33 and 34 takes the first branch. In that branch, only
            // states 24, 3 and 25 react, and only to keys 14 and 0.
            if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 4 && GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 33 && GameData.map.getState(GameData.playerLayer, GameData.playerSlot) != 34) {
                if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 24 || GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 3 || GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 25) {
                    // scriptBlocked stops repeats until state 23 clears it in onPlayerFrameEnd.
                    if (!scriptBlocked && (key == 14 || key == 0)) {
                        GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 27);
                        scriptBlocked = true;
                    }
                }
            } else {
                // Position and size are read once before any change, so the tile test and the new
                // x both use the old position.
                int playerX = GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot);
                int playerWidth = GameData.map.getWidth(GameData.playerLayer, GameData.playerSlot);
                int playerY = GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot);
                byte playerHeight = (byte) GameData.map.getHeight(GameData.playerLayer, GameData.playerSlot);
                // In states 4, 33 and 34, a key only moves the player one step of getWidth pixels
                // when facing the matching way. The move is skipped if the tile at the new
                // position and the player's height is 1, and facing flips after the step.
                if (key == 17 || key == 3) {
                    if (GameData.map.getAux(GameData.playerLayer, GameData.playerSlot) == 3 && GameData.tileMap.getTileAt(playerX + playerWidth, playerY + playerHeight) != 1) {
                        GameData.map.setAux(GameData.playerLayer, GameData.playerSlot, (byte) 2);
                        GameData.map.setX(GameData.playerLayer, GameData.playerSlot, playerX + playerWidth);
                    }
                } else if (key == 16 || key == 2) {
                    if (GameData.map.getAux(GameData.playerLayer, GameData.playerSlot) == 2 && GameData.tileMap.getTileAt(playerX - playerWidth, playerY + playerHeight) != 1) {
                        GameData.map.setAux(GameData.playerLayer, GameData.playerSlot, (byte) 3);
                        GameData.map.setX(GameData.playerLayer, GameData.playerSlot, playerX - playerWidth);
                    }
                }
            }
            // This runs whichever branch above was taken. Keys 15 or 1 consume switchPending once
            // and mark the layer-3 object at savedIndex as empty.
            if (TileLogic.switchPending && (key == 15 || key == 1)) {
                TileLogic.switchPending = false;
                GameData.map.setEmpty(3, TileLogic.savedIndex, true);
            }
            if (key == 18 || key == 4) {
                // When hasExpBoost is set, the return leaves the whole method, so the facing
                // update at the end is skipped as well.
                if (GameScreen.hasExpBoost) {
                    return;
                }
                // The four proximity flags are tested in priority order: save point, shop, chest,
                // then NPC. Each acts only in state 0, and a flag that is set but fails the state
                // check does not fall through to the next one.
                if (GameScreen.nearSavePoint) {
                    if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 0) {
                        GameScreen.setStage((byte) 5);
                    }
                } else if (GameScreen.nearShop) {
                    if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 0) {
                        // The shop is opened before stage 6 is set.
                        GameScreen.openShop();
                        GameScreen.setStage((byte) 6);
                    }
                } else if (GameScreen.nearChest) {
                    if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 0) {
                        // nearChest is cleared first so the chest cannot be opened twice. The task
                        // flag is then marked, the layer-1 slot is set to state 1, the pending
                        // layer-3 object is emptied and the Box script runs.
                        GameScreen.nearChest = false;
                        GameScreen.taskDone[selectedNpcId - 1] = true;
                        GameData.map.setStateKeepAux(1, selectedSlot, (byte) 1);
                        GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
                        ScriptCommands.runScript("Box", "Box");
                    }
                } else if (GameScreen.nearNpc) {
                    if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 0) {
                        handleSpecialTile();
                    }
                } else {
                    // These level thresholds of 5, 10 and 20 differ from the 3, 8 and 15 used in
                    // cycleTileState. For example, at level 6 in state 10 this queues 11, but at
                    // level 4 nothing is queued. applyKeyRule runs afterward either way.
                    if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 10 && stats[levelIndex] >= 5) {
                        GameData.map.setNextState(GameData.playerLayer, GameData.playerSlot, (byte) 11);
                    } else if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 11 && stats[levelIndex] >= 10) {
                        GameData.map.setNextState(GameData.playerLayer, GameData.playerSlot, (byte) 12);
                    } else if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 12 && stats[levelIndex] >= 20) {
                        GameData.map.setNextState(GameData.playerLayer, GameData.playerSlot, (byte) 13);
                    }
                    GameData.applyKeyRule(GameData.ACTION_EVENT, key, GameData.playerLayer, GameData.playerSlot);
                }
            } else if (key == 8) {
                // Key 8 costs 20 energy and enters state 16. Key 9 below costs 50 and enters state
                // 17, and checkTileEvents spawns allies from those states. If energy is short,
                // effect 10 is queued and energy is unchanged. With 30 energy, key 8 leaves 10,
                // while key 9 fails.
                if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 0) {
                    if (stats[energyIndex] >= 20) {
                        stats[energyIndex] -= 20;
                        GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 16);
                    } else {
                        TileLogic.queueEffectLimited(10, 100, 0, 0, 10);
                    }
                }
            } else if (key == 9) {
                if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 0) {
                    if (stats[energyIndex] >= 50) {
                        stats[energyIndex] -= 50;
                        GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 17);
                    } else {
                        TileLogic.queueEffectLimited(10, 100, 0, 0, 10);
                    }
                }
            } else if (key == 5) {
                // State 14 is picked up by checkTileEvents, which shakes the tile map on each
                // update while it lasts.
                if (stats[equipIndex] == stats[zoomIndex] && stats[bagIndex] == 1) {
                    GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 14);
                }
            } else {
                // Every key not matched above goes to the generic action rule.
                GameData.applyKeyRule(GameData.ACTION_EVENT, key, GameData.playerLayer, GameData.playerSlot);
            }
            // This is read after all the branches above, so facing changes only if the player is
            // still in state 0. Keys 16 and 2 set aux 2, and keys 17 and 3 set aux 3.
            if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 0) {
                if (key == 16 || key == 2) {
                    GameData.map.setAux(GameData.playerLayer, GameData.playerSlot, (byte) 2);
                } else if (key == 17 || key == 3) {
                    GameData.map.setAux(GameData.playerLayer, GameData.playerSlot, (byte) 3);
                }
            }
        }
    }

    /**
     * Triggers an item-use action on the current tile.
     */
    public static void onItemUsed(int type) {
        if (!inMenu && !inEvent) {
            // The item rule runs first. If it leaves the player in state 1, the state is dropped
            // back to 0 with aux kept.
            GameData.applyKeyRule(GameData.ITEM_EVENT, type, GameData.playerLayer, GameData.playerSlot);
            if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 1) {
                GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
            }
        }
    }

    /**
     * Cycles the tile modifier state between normal / attack / inventory.
     */
    public static void cycleTileState(int key) {
        if (!inMenu && !inEvent) {
            // Keys 18 and 4 step through the cycle 0 to 9, 9 to 10, 10 to 11, 11 to 12 and 12 to
            // 13, and 13 returns to 9. The steps to 11, 12 and 13 need levels 3, 8 and 15, and
            // falling short returns to 9. At level 5 the cycle runs 9, 10, 11, 9.
            if (key == 18 || key == 4) {
                if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 0) {
                    GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 9);
                } else if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 9) {
                    GameData.map.setNextState(GameData.playerLayer, GameData.playerSlot, (byte) 10);
                } else if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 10) {
                    if (stats[levelIndex] >= 3) {
                        GameData.map.setNextState(GameData.playerLayer, GameData.playerSlot, (byte) 11);
                    } else {
                        GameData.map.setNextState(GameData.playerLayer, GameData.playerSlot, (byte) 9);
                    }
                } else if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 11) {
                    if (stats[levelIndex] >= 8) {
                        GameData.map.setNextState(GameData.playerLayer, GameData.playerSlot, (byte) 12);
                    } else {
                        GameData.map.setNextState(GameData.playerLayer, GameData.playerSlot, (byte) 9);
                    }
                } else if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 12) {
                    if (stats[levelIndex] >= 15) {
                        GameData.map.setNextState(GameData.playerLayer, GameData.playerSlot, (byte) 13);
                    } else {
                        GameData.map.setNextState(GameData.playerLayer, GameData.playerSlot, (byte) 9);
                    }
                } else if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 13) {
                    GameData.map.setNextState(GameData.playerLayer, GameData.playerSlot, (byte) 9);
                }
            }
            // The cycle rule runs for every key, including 18 and 4 after the state change above.
            GameData.applyKeyRule(GameData.CYCLE_EVENT, key, GameData.playerLayer, GameData.playerSlot);
        }
    }

    /**
     * Checks the tile entered for special events (items, NPCs, portals, scripts).
     */
    private static void checkTileEvents(int group, int slot) {
        // The else-if chain lets at most one scene trigger fire per call. Scene groups 3, 4, 30
        // and 10 trigger once x reaches a threshold. Each trigger sets the player to state 0
        // before running its script.
        if (GameData.scene.getSceneGroup() == 3 && !done[0] && GameData.map.getPositionX(group, slot) >= 720) {
            GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
            ScriptCommands.runScript("save", "save");
            done[0] = true;
        } else if (GameData.scene.getSceneGroup() == 4 && !done[1] && GameData.map.getPositionX(group, slot) >= 976) {
            GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
            ScriptCommands.runScript("Script_2", "Script_2");
            done[1] = true;
        } else if (GameData.scene.getSceneGroup() == 8 && !done[2]) {
            // The pixel position is divided into 16-pixel tiles, and tileGrid is indexed row
            // first. A player at (100, 50) reads tileGrid[3][6].
            int col = GameData.map.getPositionX(group, slot) / 16;
            int row = GameData.map.getPositionY(group, slot) / 16;
            if (GameData.tileMap.tileGrid[row][col] == 6) {
                GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
                ScriptCommands.runScript("shop", "shop");
                done[2] = true;
            }
        } else if (GameData.scene.getSceneGroup() == 9 && !done[3]) {
            int col = GameData.map.getPositionX(group, slot) / 16;
            int row = GameData.map.getPositionY(group, slot) / 16;
            if (GameData.tileMap.tileGrid[row][col] == 5) {
                GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
                ScriptCommands.runScript("Script_6", "Script_6");
                done[3] = true;
            }
        } else if (GameData.scene.getSceneGroup() == 30 && !done[4] && GameData.map.getPositionX(group, slot) >= 752) {
            GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
            ScriptCommands.runScript("Script_12", "Script_12");
            done[4] = true;
        } else if (GameData.scene.getSceneGroup() == 10 && !done[5] && GameData.map.getPositionX(group, slot) >= 352) {
            GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
            ScriptCommands.runScript("Script_19", "Script_19");
            done[5] = true;
        }
        // The lens rectangle follows facing: aux 2 places it at x 160 and aux 3 at x 80. Other aux
        // values leave it unchanged.
        if (!inMenu) {
            if (GameData.map.getAux(group, slot) == 2) {
                GameData.tileMap.setLensRect(160, GameData.halfHeight, 15, 15);
                GameData.tileMap.setTargetState(GameData.playerLayer, GameData.playerSlot, 15, 15);
            } else if (GameData.map.getAux(group, slot) == 3) {
                GameData.tileMap.setLensRect(80, GameData.halfHeight, 15, 15);
                GameData.tileMap.setTargetState(GameData.playerLayer, GameData.playerSlot, 15, 15);
            }
        }
        // canMove is only lowered here; state 23 in onPlayerFrameEnd is what raises it again.
        if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 3
                || GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 24
                || GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 25
                || GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 26
                || GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 27
                || GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 28
                || GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 35
                || GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 28
                || GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 36) {
            canMove = false;
        }
        // In state 16, one ally is spawned on layer 3 when the action frame is 3. It appears 80
        // pixels to the right for aux 3, otherwise to the left, and 30 pixels up. A player at
        // (400, 200) facing aux 3 spawns it at (480, 170). The return skips the remaining state
        // checks.
        if (GameData.map.getState(group, slot) == 16) {
            if (GameData.map.getActionFrame(group, slot) == 3) {
                if (GameData.map.getAux(group, slot) == 3) {
                    allyId = GameData.map.spawnSprite(3, GameData.map.getPositionX(group, slot) + 80, GameData.map.getPositionY(group, slot) - 30, (short) 36, (byte) 2, GameData.map.getAux(group, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
                } else {
                    allyId = GameData.map.spawnSprite(3, GameData.map.getPositionX(group, slot) - 80, GameData.map.getPositionY(group, slot) - 30, (short) 36, (byte) 2, GameData.map.getAux(group, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
                }
            }
            return;
        }
        // State 17 spawns two allies, at action frames 11 and 18, with the same offsets as state
        // 16. The fifth argument is 0 here rather than 2.
        if (GameData.map.getState(group, slot) == 17) {
            if (GameData.map.getActionFrame(group, slot) == 11) {
                if (GameData.map.getAux(group, slot) == 3) {
                    firstGreatAllyId = GameData.map.spawnSprite(3, GameData.map.getPositionX(group, slot) + 80, GameData.map.getPositionY(group, slot) - 30, (short) 36, (byte) 0, GameData.map.getAux(group, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
                } else {
                    firstGreatAllyId = GameData.map.spawnSprite(3, GameData.map.getPositionX(group, slot) - 80, GameData.map.getPositionY(group, slot) - 30, (short) 36, (byte) 0, GameData.map.getAux(group, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
                }
            } else if (GameData.map.getActionFrame(group, slot) == 18) {
                if (GameData.map.getAux(group, slot) == 3) {
                    secondGreatAllyId = GameData.map.spawnSprite(3, GameData.map.getPositionX(group, slot) + 80, GameData.map.getPositionY(group, slot) - 30, (short) 36, (byte) 0, GameData.map.getAux(group, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
                } else {
                    secondGreatAllyId = GameData.map.spawnSprite(3, GameData.map.getPositionX(group, slot) - 80, GameData.map.getPositionY(group, slot) - 30, (short) 36, (byte) 0, GameData.map.getAux(group, slot), (byte) 0, (byte) 0, (byte) 0, (short) 0);
                }
            }
            return;
        }
        if (GameData.map.getState(group, slot) == 14) {
            // This is called on every update while in state 14, so startShake is re-issued each
            // frame.
            GameData.tileMap.startShake((byte) 1, (byte) 5, (byte) 0, (short) 200);
            return;
        }
        // Entering state 15 raises inEvent, which blocks input and starts drawBlink until
        // onPlayerFrameEnd or clearCurrentTile clears it.
        if (GameData.map.getState(group, slot) == 15) {
            if (!inEvent) {
                inEvent = true;
            }
            // The equip penalty applies only when bow is 0. It is skipped in the menu, and in
            // scene group 15 with the menu open the method returns early. A positive equip drops
            // by 2 on each update in state 15, so 6 becomes 4. A value of 0 or below is set to 0.
            if (stats[bowIndex] == 0) {
                if (inMenu && GameData.scene.getSceneGroup() == 15) {
                    return;
                }
                if (!inMenu && !GameScreen.purchasedFullHeal) {
                    if (stats[equipIndex] > 0) {
                        stats[equipIndex] -= 2;
                    } else {
                        stats[equipIndex] = 0;
                    }
                }
            }
        }
    }

    /**
     * Runs the scripted interaction bound to the selected id.
     */
    private static void handleSpecialTile() {
        // Ids 200 to 202 load questions 0 to 2 and switch to stage 7. Id 50 runs Script_2 with its
        // own shake settings. Ids 51 to 67 each run the on_off script with the id as its name and
        // use storyFlags[id - 50], so id 57 uses storyFlags[7].
        if (selectedNpcId == 200) {
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.loadQuestion(0);
            GameScreen.setStage((byte) 7);
        } else if (selectedNpcId == 201) {
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.loadQuestion(1);
            GameScreen.setStage((byte) 7);
        } else if (selectedNpcId == 202) {
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.loadQuestion(2);
            GameScreen.setStage((byte) 7);
        } else if (selectedNpcId == 50 && !GameScreen.storyFlags[0]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 1, (short) 0);
            ScriptCommands.runScript("Script_2", "Script_2_1");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[0] = true;
        } else if (selectedNpcId == 51 && !GameScreen.storyFlags[1]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[1] = true;
        } else if (selectedNpcId == 52 && !GameScreen.storyFlags[2]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[2] = true;
        } else if (selectedNpcId == 53 && !GameScreen.storyFlags[3]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[3] = true;
        } else if (selectedNpcId == 54 && !GameScreen.storyFlags[4]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[4] = true;
        } else if (selectedNpcId == 55 && !GameScreen.storyFlags[5]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[5] = true;
        } else if (selectedNpcId == 56 && !GameScreen.storyFlags[6]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[6] = true;
        } else if (selectedNpcId == 57 && !GameScreen.storyFlags[7]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[7] = true;
        } else if (selectedNpcId == 58 && !GameScreen.storyFlags[8]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[8] = true;
        } else if (selectedNpcId == 59 && !GameScreen.storyFlags[9]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[9] = true;
        } else if (selectedNpcId == 60 && !GameScreen.storyFlags[10]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[10] = true;
        } else if (selectedNpcId == 61 && !GameScreen.storyFlags[11]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[11] = true;
        } else if (selectedNpcId == 62 && !GameScreen.storyFlags[12]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[12] = true;
        } else if (selectedNpcId == 63 && !GameScreen.storyFlags[13]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[13] = true;
        } else if (selectedNpcId == 64 && !GameScreen.storyFlags[14]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[14] = true;
        } else if (selectedNpcId == 65 && !GameScreen.storyFlags[15]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[15] = true;
        } else if (selectedNpcId == 66 && !GameScreen.storyFlags[16]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[16] = true;
        } else if (selectedNpcId == 67 && !GameScreen.storyFlags[17]) {
            GameData.tileMap.startShake((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.runScript("on_off", selectedNpcId + "");
            GameData.map.setEmpty(3, TileLogic.pendingObjectId, true);
            GameScreen.nearNpc = false;
            GameScreen.storyFlags[17] = true;
        }
    }

    /**
     * Resets the player to state 0, stops the shake and ends the event. It does not touch
     * deathCount or setFrozen, unlike the state-15 path in onPlayerFrameEnd.
     */
    public static void clearCurrentTile() {
        GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
        GameData.tileMap.stopShake();
        inEvent = false;
    }

    /**
     * Handles player level-up logic: increments level, updates stats and triggers effects.
     */
    public static void levelUp() {
        // The extra layer-1 sprite is spawned at the player's x and the bottom edge of the camera
        // view, and only in stage 0.
        if (GameScreen.currentStage == 0) {
            GameData.map.spawnSprite(1, GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot), TileMap.getCameraY() + GameData.screenHeight, (short) 32, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
        }
        TileLogic.queueEffect(GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot), GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot) - 50, 1, 1, 2);
        stats[levelIndex]++;
        // Experience above the threshold carries over. With exp 70 and a threshold of 64, 6
        // remains. Exp at or below the threshold resets to 0.
        if (stats[expIndex] - stats[nextExpIndex] > 0) {
            stats[expIndex] = stats[expIndex] - stats[nextExpIndex];
        } else {
            stats[expIndex] = 0;
        }
        // The new threshold is 6 times level squared, plus level, plus 50, using the level just
        // incremented. Level 2 needs 76 and level 3 needs 107.
        stats[nextExpIndex] = 6 * stats[levelIndex] * stats[levelIndex] + stats[levelIndex] + 50;
        stats[maxHpIndex] += 40;
        // HP and energy are refilled to their new maximums after each rise of 40 and 20.
        stats[hpIndex] = stats[maxHpIndex];
        stats[maxEnergyIndex] += 20;
        stats[energyIndex] = stats[maxEnergyIndex];
        stats[attackIndex] += 5;
        // The critical stat grows only on even levels: 2, 4, 6 and so on.
        if (stats[levelIndex] % 2 == 0) {
            stats[criticalIndex]++;
        }
    }

    /**
     * Checks progress milestones and triggers the matching cue scripts.
     */
    public static void playCueTrigger() {
        // At most one cue fires per call, in this priority order: levels 3, 8 and 15, then gold
        // 50, 100, 200 and 400, then hourCounter exactly 3, then combo 99. Its purchased flag
        // stops it from repeating. With level 9 and gold 120 and no flags set, successive calls
        // fire cue_0, cue_1, cue_3 and then cue_4.
        if (!GameScreen.purchased[7] && !inMenu && stats[levelIndex] >= 3) {
            GameScreen.purchased[7] = true;
            ScriptCommands.runScript("Cue", "cue_0");
            return;
        } else if (!GameScreen.purchased[8] && !inMenu && stats[levelIndex] >= 8) {
            GameScreen.purchased[8] = true;
            ScriptCommands.runScript("Cue", "cue_1");
            return;
        } else if (!GameScreen.purchased[9] && !inMenu && stats[levelIndex] >= 15) {
            GameScreen.purchased[9] = true;
            ScriptCommands.runScript("Cue", "cue_2");
            return;
        } else if (!GameScreen.purchased[0] && !inMenu && stats[goldIndex] >= 50) {
            GameScreen.purchased[0] = true;
            ScriptCommands.runScript("Cue", "cue_3");
            return;
        } else if (!GameScreen.purchased[1] && !inMenu && stats[goldIndex] >= 100) {
            GameScreen.purchased[1] = true;
            ScriptCommands.runScript("Cue", "cue_4");
            return;
        } else if (!GameScreen.purchased[2] && !inMenu && stats[goldIndex] >= 200) {
            GameScreen.purchased[2] = true;
            ScriptCommands.runScript("Cue", "cue_5");
            return;
        } else if (!GameScreen.purchased[3] && !inMenu && stats[goldIndex] >= 400) {
            GameScreen.purchased[3] = true;
            ScriptCommands.runScript("Cue", "cue_6");
            return;
        } else if (!GameScreen.purchased[4] && !inMenu && GameScreen.hourCounter == 3) {
            GameScreen.purchased[4] = true;
            ScriptCommands.runScript("Cue", "cue_7");
            // After cue_7, state 1 returns to 0, and states 4 or 34 are set to 33.
            if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 1) {
                GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
            } else if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 4 || GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 34) {
                GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 33);
            }
            return;
        } else if (!GameScreen.purchased[5] && !inMenu && GameScreen.comboCount >= 99) {
            GameScreen.purchased[5] = true;
            ScriptCommands.runScript("Cue", "cue_8");
        }
    }
}
