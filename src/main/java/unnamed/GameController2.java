package unnamed;

import com.se.base.Painter;
import com.se.game.Collision;
import com.se.game.GameData;
import com.se.game.TileMap;
import com.se.old.goods.GoodsRegistry;

public final class GameController2 {

    /**
     * One-shot flags for the level triggers in checkTileEvents. Only indices 0–5 are used.
     */
    static boolean[] done = new boolean[10];
    // State variables
    static int[] state = new int[20];
    /**
     * The index constants 0–19 must stay below 20, the length of state.
     */
    static byte levelIndex = 0;
    static byte hpIndex = 1;
    static byte maxHpIndex = 2;
    static byte energyIndex = 3;
    static byte maxEnergyIndex = 4;
    static byte expIndex = 5;
    static byte nextExpIndex = 6;
    static byte attackIndex = 7;
    static byte defenseIndex = 8;
    static byte rangeIndex = 9;
    static byte equipIndex = 10;
    static byte zoomIndex = 11;
    static byte itemCountIndex = 12;
    static byte bagIndex = 13;
    static byte goldIndex = 14;
    static byte skillIndex = 15;
    static byte bowIndex = 16;
    static byte mainHandIndex = 17;
    static byte offHandIndex = 18;
    static byte potionIndex = 19;

    static boolean inMenu = false;
    static int selectedNpcId = -1;
    static int selectedSlot = -1;
    static int pendingCount;
    static int pendingTotal;
    static boolean scriptBlocked;
    static boolean canMove = true;
    static boolean inEvent;

    /**
     * Counts drawBlink ticks in the range 0..100.
     */
    int blinkCounter;

    static int leftSpawnId = -1;
    static int rightSpawnId = -1;
    static int centerSpawnId = -1;
    /**
     * Starting at 2 means the first qualifying state-15 entry in onTileEntered fires action 6 at
     * once (2 becomes 3, which is above 2). After that it fires on every third entry (0, 1, 2,
     * then 3).
     */
    byte deathCount = 2;

    /**
     * Spawns the player entity at the configured position and initializes player state.
     */
    public static void initScene() {
        // Must match the layer passed to spawnEntity below, because every later lookup uses
        // playerLayer with playerId.
        GameData.playerLayer = 2;
        // snap to the tile grid, one pixel above the tile border
        Settings.sceneHeight /= 16;
        // Integer division drops the remainder, so 37 becomes 2, then 32, then 31. Any height from
        // 0 to 15 ends up as -1.
        Settings.sceneHeight *= 16;
        Settings.sceneHeight--;
        // The returned id is cast to byte, so ids above 127 would wrap.
        GameData.playerId = (byte) GameData.map.spawnEntity(2, Settings.sceneWidth, Settings.sceneHeight, (short) Settings.sceneFlags, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
        GameData.map.setFacing(GameData.playerLayer, GameData.playerId, (byte) 3);
        // Stats are reset only after the player entity exists.
        resetStats();
    }

    /**
     * Sets default player state values for a new game.
     */
    private static void resetStats() {
        state[levelIndex] = 1;
        state[hpIndex] = 300;
        state[maxHpIndex] = 300;
        state[energyIndex] = 150;
        state[maxEnergyIndex] = 150;
        state[expIndex] = 0;
        state[nextExpIndex] = 64;
        state[attackIndex] = 20;
        state[defenseIndex] = 15;
        // The range stat starts at -1, unlike the others, which start at 0 or above.
        state[rangeIndex] = -1;
        state[equipIndex] = 0;
        state[zoomIndex] = 100;
        state[itemCountIndex] = 0;
        state[bagIndex] = 0;
        state[goldIndex] = 0;
        state[skillIndex] = 1;
        state[bowIndex] = 0;
        state[mainHandIndex] = 0;
        state[offHandIndex] = 0;
        state[potionIndex] = 0;
    }

    /**
     * Consumes a potion from the bag if HP or energy is below a threshold.
     */
    public static void useConsumables() {
        if (state[energyIndex] < 50) {
            if (GameScreen.bag.getCount(4) > 0) {
                World.showTip(10, 100, 0, 0, 4);
                state[energyIndex] += GoodsRegistry.indexAt(4, 8);
                if (state[energyIndex] > state[maxEnergyIndex]) {
                    state[energyIndex] = state[maxEnergyIndex];
                }
                GameScreen.bag.consume(4, 1);
            } else if (GameScreen.bag.getCount(5) > 0) {
                World.showTip(10, 100, 0, 0, 5);
                state[energyIndex] += GoodsRegistry.indexAt(5, 8);
                if (state[energyIndex] > state[maxEnergyIndex]) {
                    state[energyIndex] = state[maxEnergyIndex];
                }
                GameScreen.bag.consume(5, 1);
            } else if (GameScreen.bag.getCount(6) > 0) {
                World.showTip(10, 100, 0, 0, 6);
                state[energyIndex] += GoodsRegistry.indexAt(6, 8);
                if (state[energyIndex] > state[maxEnergyIndex]) {
                    state[energyIndex] = state[maxEnergyIndex];
                }
                GameScreen.bag.consume(6, 1);
            } else if (GameScreen.bag.getCount(7) > 0) {
                World.showTip(10, 100, 0, 0, 7);
                state[energyIndex] += GoodsRegistry.indexAt(7, 8);
                if (state[energyIndex] > state[maxEnergyIndex]) {
                    state[energyIndex] = state[maxEnergyIndex];
                }
                GameScreen.bag.consume(7, 1);
            }
        }
        if (state[hpIndex] < 100) {
            if (GameScreen.bag.getCount(0) > 0) {
                World.showTip(10, 100, 0, 0, 0);
                state[hpIndex] += GoodsRegistry.indexAt(0, 7);
                if (state[hpIndex] > state[maxHpIndex]) {
                    state[hpIndex] = state[maxHpIndex];
                }
                GameScreen.bag.consume(0, 1);
            } else if (GameScreen.bag.getCount(1) > 0) {
                World.showTip(10, 100, 0, 0, 1);
                state[hpIndex] += GoodsRegistry.indexAt(1, 7);
                if (state[hpIndex] > state[maxHpIndex]) {
                    state[hpIndex] = state[maxHpIndex];
                }
                GameScreen.bag.consume(1, 1);
            } else if (GameScreen.bag.getCount(2) > 0) {
                World.showTip(10, 100, 0, 0, 2);
                state[hpIndex] += GoodsRegistry.indexAt(2, 7);
                if (state[hpIndex] > state[maxHpIndex]) {
                    state[hpIndex] = state[maxHpIndex];
                }
                GameScreen.bag.consume(2, 1);
            } else if (GameScreen.bag.getCount(3) > 0) {
                World.showTip(10, 100, 0, 0, 3);
                state[hpIndex] += GoodsRegistry.indexAt(3, 7);
                if (state[hpIndex] > state[maxHpIndex]) {
                    state[hpIndex] = state[maxHpIndex];
                }
                GameScreen.bag.consume(3, 1);
            }
        }
    }

    /**
     * Draws a blinking full-screen flash while an event is active.
     */
    public final void drawBlink(Painter g) {
        // Nothing is drawn and the counter stays put while no event is active.
        if (!inEvent) {
            return;
        }
        if (inEvent) {
            blinkCounter++;
            if (blinkCounter > 100) {
                blinkCounter = 0;
            }
            // The period is 10 ticks: remainders 0–4 draw white and 5–9 draw black. The counter
            // runs 0..100, so white lasts 6 ticks across the wrap (100, then 0 to 4).
            if (blinkCounter % 10 > 4) {
                g.setRgb(0, 0, 0);
            } else {
                g.setRgb(255, 255, 255);
            }
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        }
    }

    /**
     * Updates the given entity, uses consumables when needed and checks tile events.
     */
    public static void onTileTapped(int screenX, int screenY) {
        if (World.offsetMode) {
            GameData.map.setOffset(screenX, screenY, (byte) (GameData.map.getOffsetX(screenX, screenY) + World.offsetDeltaX), (byte) (GameData.map.getOffsetY(screenX, screenY) + World.offsetDeltaY));
        } else {
            Collision.moveEntity(screenX, screenY);
        }
        useConsumables();
        checkTileEvents(screenX, screenY);
    }

    /**
     * Reacts to the current state of the given entity.
     */
    public final void onTileEntered(int tileX, int tileY) {
        if (GameData.map.getState(tileX, tileY) == 15) {
            inEvent = false;
            GameData.map.resetLayer(1, (byte) 0);
            GameData.entities.stopFollow();
            if (!inMenu && GameOptions.difficulty != 0 && !GameScreen.purchasedFullHeal) {
                deathCount++;
                if (deathCount > 2) {
                    deathCount = 0;
                    GameScreen.pendingAction = 6;
                    GameScreen.triggerAction();
                    return;
                }
            }
        } else if (GameData.map.getState(tileX, tileY) == 23) {
            scriptBlocked = false;
            canMove = true;
        }
    }

    /**
     * Paints layer 2, the layer that initScene assigns to the player.
     */
    public static void drawLayer(Painter g) {
        GameData.map.paintLayer(2, g);
    }

    /**
     * Handles action button press (attack / interact / use ability).
     */
    public final void onActionPressed(int key) {
        if (!inMenu && !inEvent) {
            if (GameData.map.getState(GameData.playerLayer, GameData.playerId) != 4 && GameData.map.getState(GameData.playerLayer, GameData.playerId) != 33 && GameData.map.getState(GameData.playerLayer, GameData.playerId) != 34) {
                if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 24 || GameData.map.getState(GameData.playerLayer, GameData.playerId) == 3 || GameData.map.getState(GameData.playerLayer, GameData.playerId) == 25) {
                    // scriptBlocked stops repeats until state 23 clears it in onTileEntered.
                    if (!scriptBlocked && (key == 14 || key == 0)) {
                        GameData.map.setState(GameData.playerLayer, GameData.playerId, (byte) 27);
                        scriptBlocked = true;
                    }
                }
            } else {
                int tx = GameData.map.getX(GameData.playerLayer, GameData.playerId);
                int cw = GameData.map.getStep(GameData.playerLayer, GameData.playerId);
                int ty = GameData.map.getY(GameData.playerLayer, GameData.playerId);
                byte ch = GameData.map.getHeight(GameData.playerLayer, GameData.playerId);
                // In states 4, 33 and 34, a key only moves the player one step of getStep pixels
                // when facing the matching way. The move is skipped if the tile at the new
                // position and the player's height is 1, and facing flips after the step.
                if (key == 17 || key == 3) {
                    if (GameData.map.getFacing(GameData.playerLayer, GameData.playerId) == 3 && GameData.entities.getTileAt(tx + cw, ty + ch) != 1) {
                        GameData.map.setFacing(GameData.playerLayer, GameData.playerId, (byte) 2);
                        GameData.map.setX(GameData.playerLayer, GameData.playerId, tx + cw);
                    }
                } else if (key == 16 || key == 2) {
                    if (GameData.map.getFacing(GameData.playerLayer, GameData.playerId) == 2 && GameData.entities.getTileAt(tx - cw, ty + ch) != 1) {
                        GameData.map.setFacing(GameData.playerLayer, GameData.playerId, (byte) 3);
                        GameData.map.setX(GameData.playerLayer, GameData.playerId, tx - cw);
                    }
                }
            }
            if (World.hintVisible && (key == 15 || key == 1)) {
                World.hintVisible = false;
                GameData.map.removeEntity(3, World.hintEntityId, true);
            }
            // The GameScreen flags are checked in a fixed priority order, and every branch except
            // the last acts only in state 0.
            if (key == 18 || key == 4) {
                // This early return also skips the facing update at the end of the method.
                if (GameScreen.hasExpBoost) {
                    return;
                }
                if (GameScreen.paused) {
                    if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 0) {
                        GameScreen.setStage((byte) 5);
                    }
                } else if (GameScreen.loadingDone) {
                    if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 0) {
                        GameScreen.openShop();
                        GameScreen.setStage((byte) 6);
                    }
                } else if (GameScreen.soundOn) {
                    if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 0) {
                        GameScreen.soundOn = false;
                        // selectedNpcId must be at least 1 here. The -1 default would index -2 and
                        // throw ArrayIndexOutOfBoundsException.
                        GameScreen.taskDone[selectedNpcId - 1] = true;
                        GameData.map.setState(1, selectedSlot, (byte) 1);
                        GameData.map.removeEntity(3, World.targetEntityId, true);
                        ScriptCommands.startScript("Box", "Box");
                    }
                } else if (GameScreen.canSave) {
                    if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 0) {
                        handleSpecialTile();
                    }
                } else {
                    // These gates (levels 5, 10, 20) are stricter than the ones in cycleTileState
                    // (3, 8, 15).
                    if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 10 && state[levelIndex] >= 5) {
                        GameData.map.chainState(GameData.playerLayer, GameData.playerId, (byte) 11);
                    } else if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 11 && state[levelIndex] >= 10) {
                        GameData.map.chainState(GameData.playerLayer, GameData.playerId, (byte) 12);
                    } else if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 12 && state[levelIndex] >= 20) {
                        GameData.map.chainState(GameData.playerLayer, GameData.playerId, (byte) 13);
                    }
                    GameData.dispatchInput(GameData.ACTION_EVENT, key, GameData.playerLayer, GameData.playerId);
                }
            } else if (key == 8) {
                if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 0) {
                    // Key 8 costs 20 energy and key 9 costs 50. If there is not enough energy,
                    // only tip 10 is shown and the state is unchanged.
                    if (state[energyIndex] >= 20) {
                        state[energyIndex] -= 20;
                        GameData.map.setState(GameData.playerLayer, GameData.playerId, (byte) 16);
                    } else {
                        World.showTip(10, 100, 0, 0, 10);
                    }
                }
            } else if (key == 9) {
                if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 0) {
                    if (state[energyIndex] >= 50) {
                        state[energyIndex] -= 50;
                        GameData.map.setState(GameData.playerLayer, GameData.playerId, (byte) 17);
                    } else {
                        World.showTip(10, 100, 0, 0, 10);
                    }
                }
            } else if (key == 5) {
                // Requires equip to equal zoom and bag to be exactly 1.
                if (state[equipIndex] == state[zoomIndex] && state[bagIndex] == 1) {
                    GameData.map.setState(GameData.playerLayer, GameData.playerId, (byte) 14);
                }
            } else {
                GameData.dispatchInput(GameData.ACTION_EVENT, key, GameData.playerLayer, GameData.playerId);
            }
            // Facing is updated only if the player is in state 0 after the handling above. Key
            // 16/2 gives facing 2 and key 17/3 gives facing 3.
            if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 0) {
                if (key == 16 || key == 2) {
                    GameData.map.setFacing(GameData.playerLayer, GameData.playerId, (byte) 2);
                } else if (key == 17 || key == 3) {
                    GameData.map.setFacing(GameData.playerLayer, GameData.playerId, (byte) 3);
                }
            }
        }
    }

    /**
     * Triggers an item-use action on the current tile.
     */
    public static void onItemUsed(int type) {
        if (!inMenu && !inEvent) {
            GameData.dispatchInput(GameData.ITEM_EVENT, type, GameData.playerLayer, GameData.playerId);
            // State 1 is returned to 0 only after the item event has been dispatched.
            if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 1) {
                GameData.map.setState(GameData.playerLayer, GameData.playerId, (byte) 0);
            }
        }
    }

    /**
     * Cycles the tile modifier state between normal / attack / inventory.
     */
    public static void cycleTileState(int key) {
        if (!inMenu && !inEvent) {
            if (key == 18 || key == 4) {
                if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 0) {
                    GameData.map.setState(GameData.playerLayer, GameData.playerId, (byte) 9);
                } else if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 9) {
                    GameData.map.chainState(GameData.playerLayer, GameData.playerId, (byte) 10);
                } else if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 10) {
                    if (state[levelIndex] >= 3) {
                        GameData.map.chainState(GameData.playerLayer, GameData.playerId, (byte) 11);
                    } else {
                        GameData.map.chainState(GameData.playerLayer, GameData.playerId, (byte) 9);
                    }
                } else if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 11) {
                    if (state[levelIndex] >= 8) {
                        GameData.map.chainState(GameData.playerLayer, GameData.playerId, (byte) 12);
                    } else {
                        GameData.map.chainState(GameData.playerLayer, GameData.playerId, (byte) 9);
                    }
                } else if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 12) {
                    if (state[levelIndex] >= 15) {
                        GameData.map.chainState(GameData.playerLayer, GameData.playerId, (byte) 13);
                    } else {
                        GameData.map.chainState(GameData.playerLayer, GameData.playerId, (byte) 9);
                    }
                } else if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 13) {
                    GameData.map.chainState(GameData.playerLayer, GameData.playerId, (byte) 9);
                }
            }
            GameData.dispatchInput(GameData.CYCLE_EVENT, key, GameData.playerLayer, GameData.playerId);
        }
    }

    /**
     * Checks the tile entered for special events (items, NPCs, portals, scripts).
     */
    private static void checkTileEvents(int tileX, int tileY) {
        // The else-if chain lets at most one level trigger fire per call. Each done flag makes its
        // trigger one-shot, and nothing in this class clears them. The X thresholds are compared
        // with >=, so overshooting a boundary still fires the trigger.
        if (GameData.ui.getLevelId() == 3 && !done[0] && GameData.map.getX(tileX, tileY) >= 720) {
            GameData.map.setState(GameData.playerLayer, GameData.playerId, (byte) 0);
            ScriptCommands.startScript("save", "save");
            done[0] = true;
        } else if (GameData.ui.getLevelId() == 4 && !done[1] && GameData.map.getX(tileX, tileY) >= 976) {
            GameData.map.setState(GameData.playerLayer, GameData.playerId, (byte) 0);
            ScriptCommands.startScript("Script_2", "Script_2");
            done[1] = true;
        } else if (GameData.ui.getLevelId() == 8 && !done[2]) {
            int row = GameData.map.getX(tileX, tileY) / 16;
            int col = GameData.map.getY(tileX, tileY) / 16;
            // tileGrid is indexed Y first: the Y/16 value goes in the first index and the X/16
            // value in the second. Each cell is 16 pixels, so X = 40 falls in cell 2.
            if (GameData.entities.tileGrid[col][row] == 6) {
                GameData.map.setState(GameData.playerLayer, GameData.playerId, (byte) 0);
                ScriptCommands.startScript("shop", "shop");
                done[2] = true;
            }
        } else if (GameData.ui.getLevelId() == 9 && !done[3]) {
            int row = GameData.map.getX(tileX, tileY) / 16;
            int col = GameData.map.getY(tileX, tileY) / 16;
            if (GameData.entities.tileGrid[col][row] == 5) {
                GameData.map.setState(GameData.playerLayer, GameData.playerId, (byte) 0);
                ScriptCommands.startScript("Script_6", "Script_6");
                done[3] = true;
            }
        } else if (GameData.ui.getLevelId() == 30 && !done[4] && GameData.map.getX(tileX, tileY) >= 752) {
            GameData.map.setState(GameData.playerLayer, GameData.playerId, (byte) 0);
            ScriptCommands.startScript("Script_12", "Script_12");
            done[4] = true;
        } else if (GameData.ui.getLevelId() == 10 && !done[5] && GameData.map.getX(tileX, tileY) >= 352) {
            GameData.map.setState(GameData.playerLayer, GameData.playerId, (byte) 0);
            ScriptCommands.startScript("Script_19", "Script_19");
            done[5] = true;
        }
        if (!inMenu) {
            if (GameData.map.getFacing(tileX, tileY) == 2) {
                // The camera target x depends on facing: 160 when facing 2 and 80 when facing 3.
                // This is skipped while inMenu.
                GameData.entities.setCameraTarget(160, GameData.cameraCenterY, 15, 15);
                GameData.entities.followEntity(GameData.playerLayer, GameData.playerId, 15, 15);
            } else if (GameData.map.getFacing(tileX, tileY) == 3) {
                GameData.entities.setCameraTarget(80, GameData.cameraCenterY, 15, 15);
                GameData.entities.followEntity(GameData.playerLayer, GameData.playerId, 15, 15);
            }
        }
        // canMove is only lowered here; state 23 in onTileEntered is what raises it again.
        if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 3
                || GameData.map.getState(GameData.playerLayer, GameData.playerId) == 24
                || GameData.map.getState(GameData.playerLayer, GameData.playerId) == 25
                || GameData.map.getState(GameData.playerLayer, GameData.playerId) == 26
                || GameData.map.getState(GameData.playerLayer, GameData.playerId) == 27
                || GameData.map.getState(GameData.playerLayer, GameData.playerId) == 28
                || GameData.map.getState(GameData.playerLayer, GameData.playerId) == 35
                || GameData.map.getState(GameData.playerLayer, GameData.playerId) == 28
                || GameData.map.getState(GameData.playerLayer, GameData.playerId) == 36) {
            canMove = false;
        }
        // States 16 and 17 are set by keys 8 and 9 in onActionPressed. The spawn happens only on
        // the listed frames, 80 px on the side given by facing and 30 px up. The ids are stored
        // for later use.
        if (GameData.map.getState(tileX, tileY) == 16) {
            if (GameData.map.getFrame(tileX, tileY) == 3) {
                if (GameData.map.getFacing(tileX, tileY) == 3) {
                    leftSpawnId = GameData.map.spawnEntity(3, GameData.map.getX(tileX, tileY) + 80, GameData.map.getY(tileX, tileY) - 30, (short) 36, (byte) 2, GameData.map.getFacing(tileX, tileY), (byte) 0, (byte) 0, (byte) 0, (short) 0);
                } else {
                    leftSpawnId = GameData.map.spawnEntity(3, GameData.map.getX(tileX, tileY) - 80, GameData.map.getY(tileX, tileY) - 30, (short) 36, (byte) 2, GameData.map.getFacing(tileX, tileY), (byte) 0, (byte) 0, (byte) 0, (short) 0);
                }
            }
            // Returning here skips the state 14 and 15 handling for this call.
            return;
        }
        if (GameData.map.getState(tileX, tileY) == 17) {
            if (GameData.map.getFrame(tileX, tileY) == 11) {
                if (GameData.map.getFacing(tileX, tileY) == 3) {
                    rightSpawnId = GameData.map.spawnEntity(3, GameData.map.getX(tileX, tileY) + 80, GameData.map.getY(tileX, tileY) - 30, (short) 36, (byte) 0, GameData.map.getFacing(tileX, tileY), (byte) 0, (byte) 0, (byte) 0, (short) 0);
                } else {
                    rightSpawnId = GameData.map.spawnEntity(3, GameData.map.getX(tileX, tileY) - 80, GameData.map.getY(tileX, tileY) - 30, (short) 36, (byte) 0, GameData.map.getFacing(tileX, tileY), (byte) 0, (byte) 0, (byte) 0, (short) 0);
                }
            } else if (GameData.map.getFrame(tileX, tileY) == 18) {
                if (GameData.map.getFacing(tileX, tileY) == 3) {
                    centerSpawnId = GameData.map.spawnEntity(3, GameData.map.getX(tileX, tileY) + 80, GameData.map.getY(tileX, tileY) - 30, (short) 36, (byte) 0, GameData.map.getFacing(tileX, tileY), (byte) 0, (byte) 0, (byte) 0, (short) 0);
                } else {
                    centerSpawnId = GameData.map.spawnEntity(3, GameData.map.getX(tileX, tileY) - 80, GameData.map.getY(tileX, tileY) - 30, (short) 36, (byte) 0, GameData.map.getFacing(tileX, tileY), (byte) 0, (byte) 0, (byte) 0, (short) 0);
                }
            }
            return;
        }
        if (GameData.map.getState(tileX, tileY) == 14) {
            // State 14 is set by key 5 in onActionPressed.
            GameData.entities.startMove((byte) 1, (byte) 5, (byte) 0, (short) 200);
            return;
        }
        // Entering state 15 raises inEvent, which blocks input and starts drawBlink until
        // onTileEntered or clearCurrentTile clears it.
        if (GameData.map.getState(tileX, tileY) == 15) {
            if (!inEvent) {
                inEvent = true;
            }
            // The equip penalty applies only when the bow slot is 0. On level 15 the whole check
            // is skipped while inMenu is set.
            if (state[bowIndex] == 0) {
                if (inMenu && GameData.ui.getLevelId() == 15) {
                    return;
                }
                if (!inMenu && !GameScreen.purchasedFullHeal) {
                    if (state[equipIndex] > 0) {
                        // Positive values drop by 2 per call (6, 4, 2, 0). Values at or below 0
                        // are set to 0.
                        state[equipIndex] -= 2;
                    } else {
                        state[equipIndex] = 0;
                    }
                }
            }
        }
    }

    /**
     * Runs the scripted interaction bound to the selected id.
     */
    private static void handleSpecialTile() {
        if (selectedNpcId == 200) {
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.loadQuestion(0);
            GameScreen.setStage((byte) 7);
        } else if (selectedNpcId == 201) {
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.loadQuestion(1);
            GameScreen.setStage((byte) 7);
        } else if (selectedNpcId == 202) {
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.loadQuestion(2);
            GameScreen.setStage((byte) 7);
        } else if (selectedNpcId == 50 && !GameScreen.storyFlags[0]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 1, (short) 0);
            ScriptCommands.startScript("Script_2", "Script_2_1");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[0] = true;
        } else if (selectedNpcId == 51 && !GameScreen.storyFlags[1]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[1] = true;
        } else if (selectedNpcId == 52 && !GameScreen.storyFlags[2]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[2] = true;
        } else if (selectedNpcId == 53 && !GameScreen.storyFlags[3]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[3] = true;
        } else if (selectedNpcId == 54 && !GameScreen.storyFlags[4]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[4] = true;
        } else if (selectedNpcId == 55 && !GameScreen.storyFlags[5]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[5] = true;
        } else if (selectedNpcId == 56 && !GameScreen.storyFlags[6]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[6] = true;
        } else if (selectedNpcId == 57 && !GameScreen.storyFlags[7]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[7] = true;
        } else if (selectedNpcId == 58 && !GameScreen.storyFlags[8]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[8] = true;
        } else if (selectedNpcId == 59 && !GameScreen.storyFlags[9]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[9] = true;
        } else if (selectedNpcId == 60 && !GameScreen.storyFlags[10]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[10] = true;
        } else if (selectedNpcId == 61 && !GameScreen.storyFlags[11]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[11] = true;
        } else if (selectedNpcId == 62 && !GameScreen.storyFlags[12]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[12] = true;
        } else if (selectedNpcId == 63 && !GameScreen.storyFlags[13]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[13] = true;
        } else if (selectedNpcId == 64 && !GameScreen.storyFlags[14]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[14] = true;
        } else if (selectedNpcId == 65 && !GameScreen.storyFlags[15]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[15] = true;
        } else if (selectedNpcId == 66 && !GameScreen.storyFlags[16]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[16] = true;
        } else if (selectedNpcId == 67 && !GameScreen.storyFlags[17]) {
            GameData.entities.startMove((byte) 2, (byte) 10, (byte) 0, (short) 0);
            ScriptCommands.startScript("on_off", selectedNpcId + "");
            GameData.map.removeEntity(3, World.targetEntityId, true);
            GameScreen.canSave = false;
            GameScreen.storyFlags[17] = true;
        }
    }

    /**
     * Drops the player to state 0, stops the camera follow and ends any event, so input is
     * accepted again.
     */
    public static void clearCurrentTile() {
        GameData.map.setState(GameData.playerLayer, GameData.playerId, (byte) 0);
        GameData.entities.stopFollow();
        inEvent = false;
    }

    /**
     * Handles player level-up logic: increments level, updates stats and triggers effects.
     */
    public static void levelUp() {
        // At stage 0 the entity spawns at the bottom screen edge, found by adding the screen
        // height to the map scroll.
        if (GameScreen.currentStage == 0) {
            GameData.map.spawnEntity(1, GameData.map.getX(GameData.playerLayer, GameData.playerId), TileMap.getMapScroll() + GameData.screenHeight, (short) 32, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);
        }
        World.showAnimation(GameData.map.getX(GameData.playerLayer, GameData.playerId), GameData.map.getY(GameData.playerLayer, GameData.playerId) - 50, 1, 1, 2);
        state[levelIndex]++;
        // The carry-over must be taken before the threshold is recomputed below. With 80 exp
        // against a threshold of 64, 16 exp is kept; a result of zero or less leaves 0.
        if (state[expIndex] - state[nextExpIndex] > 0) {
            state[expIndex] = state[expIndex] - state[nextExpIndex];
        } else {
            state[expIndex] = 0;
        }
        // Uses the level already incremented above, so reaching level 2 sets the threshold to
        // 6*2*2 + 2 + 50 = 76, and level 3 to 6*3*3 + 3 + 50 = 107. Only level 1 uses the fixed 64
        // from resetStats.
        state[nextExpIndex] = 6 * state[levelIndex] * state[levelIndex] + state[levelIndex] + 50;
        state[maxHpIndex] += 40;
        state[hpIndex] = state[maxHpIndex];
        state[maxEnergyIndex] += 20;
        state[energyIndex] = state[maxEnergyIndex];
        state[attackIndex] += 5;
        // Defense grows only on even levels: 2, 4, 6 and so on.
        if (state[levelIndex] % 2 == 0) {
            state[defenseIndex]++;
        }
    }

    /**
     * Checks progress milestones and triggers the matching cue scripts.
     */
    public static void playCueTrigger() {
        if (!GameScreen.purchased[7] && !inMenu && state[levelIndex] >= 3) {
            GameScreen.purchased[7] = true;
            ScriptCommands.startScript("Cue", "cue_0");
            return;
        } else if (!GameScreen.purchased[8] && !inMenu && state[levelIndex] >= 8) {
            GameScreen.purchased[8] = true;
            ScriptCommands.startScript("Cue", "cue_1");
            return;
        } else if (!GameScreen.purchased[9] && !inMenu && state[levelIndex] >= 15) {
            GameScreen.purchased[9] = true;
            ScriptCommands.startScript("Cue", "cue_2");
            return;
        } else if (!GameScreen.purchased[0] && !inMenu && state[goldIndex] >= 50) {
            GameScreen.purchased[0] = true;
            ScriptCommands.startScript("Cue", "cue_3");
            return;
        } else if (!GameScreen.purchased[1] && !inMenu && state[goldIndex] >= 100) {
            GameScreen.purchased[1] = true;
            ScriptCommands.startScript("Cue", "cue_4");
            return;
        } else if (!GameScreen.purchased[2] && !inMenu && state[goldIndex] >= 200) {
            GameScreen.purchased[2] = true;
            ScriptCommands.startScript("Cue", "cue_5");
            return;
        } else if (!GameScreen.purchased[3] && !inMenu && state[goldIndex] >= 400) {
            GameScreen.purchased[3] = true;
            ScriptCommands.startScript("Cue", "cue_6");
            return;
        } else if (!GameScreen.purchased[4] && !inMenu && GameScreen.hourCounter == 3) {
            GameScreen.purchased[4] = true;
            ScriptCommands.startScript("Cue", "cue_7");
            // After the cue, state 1 is cleared to 0, and states 4 and 34 are moved to 33.
            if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 1) {
                GameData.map.setState(GameData.playerLayer, GameData.playerId, (byte) 0);
            } else if (GameData.map.getState(GameData.playerLayer, GameData.playerId) == 4 || GameData.map.getState(GameData.playerLayer, GameData.playerId) == 34) {
                GameData.map.setState(GameData.playerLayer, GameData.playerId, (byte) 33);
            }
            return;
        } else if (!GameScreen.purchased[5] && !inMenu && GameScreen.bonusScore >= 99) {
            GameScreen.purchased[5] = true;
            ScriptCommands.startScript("Cue", "cue_8");
        }
    }
}
