/*
 * Runs the in-game screen. onEnter builds the goods, bag, map objects and hero, and every key,
 * tick, poll and render callback is then routed first by currentMode and then by currentStage.
 * currentStage selects the playing scene, one of the panels (pause menu, status tabs, save, shop,
 * question, town map, death page) or the purchase dialog keys. Much of the state is static and
 * shared with GameController2, TileLogic, ScriptCommands and GameLauncher. Stage changes therefore
 * go through setStage, which keeps the map layers paused or running to match. advanceScript runs
 * after each scene load to set up scripts, story objects, enemy stats and the town map. Progress
 * goes into the RecordStorage records XXGSMS, XXGLM and XXG plus the bag and task slots, and each
 * loader reads its fields in the same order its saver writes them.
 */
package unnamed;

import com.se.base.ImageBank;
import com.se.base.Painter;
import com.se.base.RecordStorage;
import com.se.base.TextRenderer;
import com.se.game.GameData;
import com.se.game.TileMap;
import com.se.old.goods.GoodsRegistry;
import com.se.old.goods.ItemBag;
import com.se.old.goods.ItemList;
import com.se.old.goods.Recipe;
import com.se.old.task.TaskManager;
import com.se.old.ui.UiLayout;
import java.io.IOException;
import java.util.Vector;

public final class GameScreen {
    /**
     * Four unlock flags set by grantPurchase for pendingAction 0, 1, 3 and 6. saveSettings stores
     * them in record XXGSMS as one byte each, with 0 meaning true, and loadSettings reads them
     * back in the same order, so the write and read order must stay matched.
     */
    static boolean purchasedTonic;
    static boolean purchasedElixir;
    static boolean purchasedRevive;
    static boolean purchasedFullHeal;
    static boolean hasExpBoost;
    short[][] cueText;
    boolean firstStep = true;
    /**
     * Stat rows for map layer 1, indexed by object index and filled by setEnemyStats from
     * applyStoryFlags. Only columns 0 to 5 are written in this class, and a layer-1 index of 50 or
     * more would fall outside the 50 rows.
     */
    static int[][] enemyStats = new int[50][7];
    static byte damageDoubled = 0;
    /**
     * 世界等级
     */
    static byte levelScale = 1;
    static int heroDamage;
    /**
     * When true, stage 0 stops drawing the two corner soft-key groups 40 and 41; resetStage clears
     * it on every entry.
     */
    boolean stageCleared;
    /**
     * comboTimer counts frames since the combo display started and comboCount holds the hits.
     * renderCombo ages them, and resetBattle banks the count into the best-combo stat before
     * clearing both.
     */
    static int comboTimer;
    static int comboCount;
    /**
     * Banner state read by renderBattleBar. bannerKind 3 to 9 chooses the image group and the bar
     * length, bannerTotal over bannerMax sets the filled width, and bannerTimer ages the banner
     * until showBanner is cleared at 100.
     */
    static boolean showBanner;
    static byte bannerKind;
    static int bannerTotal;
    static int bannerMax;
    static byte bannerTimer;
    /**
     * Town-map data rebuilt by setTownMap on each scene load and drawn by renderTownMap. Each row
     * holds x, y, width, height and a kind column, in map pixels.
     */
    int[][] mapAreas;
    int[][] mapMarks;
    int[][] heroMarks;
    int[] mapSize;
    int heroIndex;
    /**
     * Scroll offset of the town map in map pixels. moveCamera keeps it within mapSize minus the
     * view size, and nothing in this class resets it between visits to the map.
     */
    int cameraX;
    int cameraY;
    /**
     * Size of the clipped town-map window, which renderTownMap draws at screen position 62, 110.
     */
    int viewWidth = 120;
    int viewHeight = 90;
    /**
     * Held directions for the town map, set on key down or repeat and cleared on key up: index 0
     * raises cameraY, 1 lowers it, 2 lowers cameraX and 3 raises it.
     */
    boolean[] dirPressed = new boolean[4];
    /**
     * Lines of the current question table: 0 is the title, 1 the body laid out in textBox, and 2
     * to 4 the three answers. answerIndex 0 to 2 picks the answer row.
     */
    static short[][] questionText;
    static int answerIndex;
    static boolean nearSavePoint;
    static boolean nearShop;
    static boolean nearChest;
    static boolean nearNpc;
    /**
     * Save panel page: 0 shows the prompt, 1 writes the save while it is drawn, and 2 shows the
     * finished message until a key closes the panel.
     */
    int savePage;
    /**
     * Shop text lines and the open side of the shop: shopMode 1 is the buy list, 2 the sell list,
     * and 0 draws and handles nothing.
     */
    static short[][] shopText;
    static int shopMode = 0;
    /**
     * Sell dialog state. sellMode walks 0 list, 1 quantity, 2 confirm, 3 sold. sellStep is the
     * quantity, kept between 1 and the count in the selected slot, and sellPrice is recomputed
     * from it on each frame drawn in mode 1.
     */
    byte sellStep = 1;
    int sellPrice = 0;
    byte sellMode = 0;
    /**
     * Buy dialog state with the same four steps as selling. buyStep runs from 1 to 99, and
     * buyPrice is recomputed while mode 1 is drawn.
     */
    byte buyStep = 1;
    int buyPrice = 0;
    /**
     * Counts buys refused for lack of gold. When the third refusal is dismissed and
     * GameLauncher.dataLoaded is not 0, the counter is cleared and purchase 4 is offered.
     */
    byte sellFailCount = 0;
    byte buyMode = 0;
    /**
     * Text tables for the help page and the status panel. They are loaded on demand and set to
     * null on exit so their memory can be collected.
     */
    short[][] helpText;
    short[][] heroStateText;
    short[][] taskNameText;
    short[][] taskExplainText;
    // 0状态 1背包 2技能 3任务 4合成 5诅咒/成就
    int tabIndex;
    /**
     * 0 while keys move between status tabs; 1 while the skill grid of tab 2 has the cursor, which
     * sends the arrow keys to skillCursor instead.
     */
    int subCursor;
    /**
     * Frame counter shared by the panels for cursor blinking. It wraps to 0 after 100, and on
     * frames where it is 3 modulo 4 the row cursor is drawn 2 px further left.
     */
    int animTick;
    /**
     * Image banks from loadSprites: item icons for the bag and shop rows, curse icons for the
     * status tab and the recipe rows, and six number fonts indexed 0 to 5.
     */
    ImageBank itemIcons;
    ImageBank curseIcons;
    ImageBank[] numberSprites;
    /**
     * Scratch fields reused while grids are drawn. Each cell overwrites them, and afterwards
     * compoundIndex and itemListIndex are left at the list position, so handleStatusKey crafts the
     * recipe that compoundIndex held after the last drawn frame.
     */
    int compoundIndex;
    int itemListIndex;
    int bagItemId;
    /**
     * Overlay flags for the bag and crafting tabs: warn for a refused use or missing ingredients,
     * done after a success, confirm before an active curse is replaced. While warn or done is set,
     * tab switching is blocked, and key 13 clears an overlay instead of closing the panel.
     */
    boolean showingWarn;
    boolean showingDone;
    boolean showingConfirm;
    byte taskIndex = 0;
    byte skillCursor;
    /**
     * Seven x, y pairs relative to the status panel, read at skillCursor * 2 and skillCursor * 2 +
     * 1; skillCursor 4 gives 63, 99.
     */
    int[] cursorPositions = { 38, 58, 67, 58, 97, 58, 127, 58, 63, 99, 103, 99, 82, 140 };
    /**
     * Pause menu page: 0 is the entry list, 1 the purchase list, 2 the music toggle, 3 the help
     * text and 4 the quit prompt.
     */
    byte subState;
    /**
     * Row in menuEntries that the pause cursor sits on; it wraps at both ends.
     */
    byte menuEntryIndex;
    /**
     * Row 0 to 3 of the purchase page; renderPurchaseNotice also uses it to pick its text.
     */
    byte purchaseCursor;
    /**
     * Play clock advanced by renderScene. Fifteen drawn stage-0 frames make one second, so the
     * clock runs only while the playing scene is drawn and stands still in every panel.
     */
    static byte frameCounter = 0;
    static byte secondCounter = 0; // 开始游戏到现在总时长的秒
    static byte minuteCounter = 0; // 开始游戏到现在总时长的分钟
    static byte hourCounter = 0; // 开始游戏到现在总时长的小时
    /**
     * Ten flags saved in record XXG, with 0 meaning true. Tab 5 marks each listed goods entry as
     * set or not through its field 4, and purchase 0 sets index 6.
     */
    static boolean[] purchased = new boolean[10];
    /**
     * Story switches read by applyStoryFlags to switch or hide objects on layer 1. They are
     * cleared on every entry and on a new game, and no record in this class stores them.
     */
    static boolean[] storyFlags = new boolean[50];
    /**
     * Completed tasks: fifty flags saved and loaded in record XXG. applyStoryFlags uses them to
     * switch the matching tagged layer-1 object to state 1.
     */
    static boolean[] taskDone = new boolean[50];
    public static ItemBag bag;
    /**
     * Hero position and scene from the last save or load; when continuing, onEnter respawns the
     * hero here.
     */
    static int savedX;
    static int savedY;
    static byte savedStage;
    static byte savedSub;
    /**
     * Scene gate read by checkScriptTriggers. When it is true, standing on a scene record starts
     * the closing wipe; when it is false in scene groups 6 and 23, the same spot offers a purchase
     * instead.
     */
    static boolean canProceed = true;
    static UiLayout uiImages;
    /**
     * Floating text entries (FloatingText) drawn and aged by renderFloatingText.
     */
    static Vector floatingTexts = new Vector<>();
    /**
     * Cue lines with value 0. They are drawn stacked 18 px apart from y 80 and removed after 21
     * frames, like floatingTexts.
     */
    static Vector cueLines = new Vector<>();
    ScriptCommands scene;
    /**
     * Shared list model for tab 5 and the buy side of the shop. loadItemList replaces it, so
     * switching tab or shop side reloads it.
     */
    static ItemList itemList;
    Recipe compoundList;
    public static GameController2 hero;
    static GameController host;
    /**
     * 0 sends input and drawing to the scene and its panels, and 1 to the plain text menu; for any
     * other value every callback does nothing.
     */
    static byte currentMode = 0; //当前处理事件界面
    /**
     * Set by onEnter, which has already loaded the scene, so the first advanceScript call skips
     * loading it again.
     */
    private boolean skipStageStep = false;
    /**
     * Cursor and page of the plain text menu used in mode 1.
     */
    private byte menuCursor = 0;
    private byte menuSubState = 0;
    /**
     * Stage chosen mostly through setStage: 0 playing, 1 pause menu, 2 status, 4 left drama, 5
     * save, 6 shop, 7 question, 8 town map, 9 death page, 10 right drama, 11 purchase dialog keys.
     */
    public static byte currentStage = 0;
    /**
     * Latch that stops checkScriptTriggers from opening the purchase dialog again on every poll
     * while the hero stays on the same scene record. It clears when the hero steps off the record.
     */
    static boolean awaitingInput;
    /**
     * Action ids for the pause menu rows, built by openPauseMenu: 0 returns to play, 1 opens the
     * purchase page, 2 the music toggle, 3 the help text and 4 the quit prompt.
     */
    byte[] menuEntries;
    ImageBank titleImage;
    /**
     * Overlay chosen by renderTransition: 1 and 2 draw stars in the two SnowEffect modes, 3 draws
     * snow, and any other value draws nothing.
     */
    public static int fadeMode = 0;
    int diePage = 0;
    static short[][] dieText;
    /**
     * 0 while GameLauncher.drawScreen shows the prompt for pendingAction; 1 while
     * GameLauncher.core runs and paints the flow.
     */
    static byte dialogPhase;
    /**
     * While true, the tutorial box is drawn over the scene and takes every key. finishAction sets
     * it and handleTutorialKey clears it.
     */
    static boolean showTutorial;
    /**
     * Counts declined purchase dialogs for actions other than 0, 1 and 2. Because it starts at 2,
     * the first such dialog already takes it to 3, shows the tutorial and resets it to 0; after
     * that, every third one does.
     */
    static byte roundCounter = 2;
    boolean showingNotice;
    /**
     * Purchase id 0 to 6, read by triggerAction, grantPurchase, restoreScene and finishAction;
     * callers set it just before each triggerAction call.
     */
    static int pendingAction;

    /**
     * Resets the per-visit fields and the TileLogic drag and switch state, loads the four unlock
     * flags from record XXGSMS when it reloads, and loads the three status text tables. Any
     * storage exception is printed and skipped, so the flags keep their previous values.
     */
    private void resetStage() {
        currentMode = 0;
        currentStage = 0;
        frameCounter = 0;
        canProceed = true;
        taskIndex = 0;
        tabIndex = 0;
        subCursor = 0;
        animTick = 0;
        showingWarn = false;
        showingDone = false;
        showingConfirm = false;
        nearSavePoint = false;
        nearShop = false;
        nearChest = false;
        nearNpc = false;
        showBanner = false;
        stageCleared = false;
        GameController2.inMenu = false;
        TileLogic.switchPending = false;
        TileLogic.dragActive = false;
        TileLogic.moved = false;
        TileLogic.offsetX = 0;
        TileLogic.offsetY = 0;
        TileLogic.dragTarget = -1;
        TileLogic.phaseCount = 0;
        try {
            System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~关卡激活，双倍经验!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            RecordStorage.openRecord("XXGSMS");
            if (RecordStorage.reloadRecord()) {
                loadSettings();
                System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~关卡激活，双倍经验~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            }
            RecordStorage.saveRecord();
        } catch (Exception e) {
            System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~关卡激活，双倍经验");
        }
        // These tables stay loaded for the whole visit; releaseStatusText drops them in onExit.
        heroStateText = TextRenderer.loadTextTable("/string/heroState.str");
        taskNameText = TextRenderer.loadTextTable("/string/taskName.str");
        taskExplainText = TextRenderer.loadTextTable("/string/taskExplain.str");
        for (int i = 0; i < storyFlags.length; ++i) {
            storyFlags[i] = false;
        }
    }

    /**
     * New-game setup, which needs the bag created by loadGoods. It clears the clock and all flag
     * arrays, gives 10 each of items 0 and 4, sets gold to 1000, and then writes the owned unlocks
     * into the fresh stats.
     */
    private static void resetProgress() {
        secondCounter = 0;
        minuteCounter = 0;
        hourCounter = 0;
        for (int i = 0; i < purchased.length; ++i) {
            purchased[i] = false;
        }
        for (int i = 0; i < storyFlags.length; ++i) {
            storyFlags[i] = false;
        }
        for (int i = 0; i < taskDone.length; ++i) {
            taskDone[i] = false;
        }
        for (int i = 0; i < GameController2.done.length; ++i) {
            GameController2.done[i] = false;
        }
        bag.addItem(0, 10);
        bag.addItem(4, 10);
        ItemBag.gold = 1000;
        // Unlocks outlive a new game because they come from record XXGSMS, so their stat effects
        // are written again here.
        if (purchasedTonic) {
            GameController2.stats[GameController2.bowIndex] = 1;
            purchased[6] = true;
        }
        if (purchasedFullHeal) {
            GameController2.stats[GameController2.equipIndex] = GameController2.stats[GameController2.zoomIndex];
        }
    }

    /**
     * Stage 0 is the playing scene, with layers running. Every other stage is a panel with layers
     * paused. Stage 9 also lays out the death text.
     */
    public static void setStage(byte stage) {
        currentStage = stage;
        // Returning to the playing stage resumes the layers. The music restarts only in scene
        // group 0 and only with music switched on.
        if (currentStage == 0) {
            resumeLayers();
            if (GameData.scene.getSceneGroup() == 0 && GameState.musicOn) {
                GameState.playMusic("/game1.mid");
                GameState.startMusic();
            }
        } else {
            pauseLayers();
            if (currentStage == 9) {
                loadDie();
            }
        }
    }

    /**
     * Order matters here. Goods and the bag must exist before resetStage runs, and before loadGame
     * or resetProgress touch the bag. Map objects must be loaded before the hero is spawned. With
     * GameState.continueGame the saved slot and game are restored and the hero is respawned at the
     * saved position. Otherwise a new game starts from the debug settings file.
     */
    protected final void onEnter(GameController controller) {
        // host is static and is used by static handlers such as triggerAction, so it is set before
        // anything else.
        host = controller;
        scene = new ScriptCommands();
        hero = new GameController2();
        loadGoods();
        resetStage();
        TileMap.setSceneView(0, 0, GameData.screenWidth, GameData.screenHeight); // 地图展示区域
        GameData.tileMap.setLensRect(GameData.halfWidth, GameData.halfHeight, 15, 15);
        try {
            GameData.loadObjects(); // 装载地图数据
            // The task manager is set up before loadSlot, which calls TaskManager.loadTasks.
            TaskManager.init(100, 3, 3);
            if (GameState.continueGame) {
                // The slot is read first, then the game. loadSlot supplies savedStage, savedSub,
                // savedX and savedY, which are used just below, and loadGame restores gold, the
                // stats and the bag.
                loadSlot();
                loadGame();
                GameData.scene.load(savedStage, savedSub);
                GameData.playerLayer = 2;
                // The hero's object is addressed everywhere in this class through the pair
                // GameData.playerLayer and playerSlot. Both must be set here before any update or render
                // reads the hero.
                GameData.playerSlot = (byte) GameData.map.spawnSprite(2, savedX, savedY,
                        (short) Settings.heroType, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (short) 0);// 生成游戏主角
                // The freshly spawned hero gets aux value 3 and state 0. State 0 is one of the two
                // states in which handleMainKey lets the menu keys open panels.
                GameData.map.setAux(GameData.playerLayer, GameData.playerSlot, (byte) 3);
                GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
                GameData.tileMap.followSprite(2, GameData.playerSlot);// 设置主角为可控模式
            } else {
                // A new game takes its start scene group and index from /gd/debug.dat.
                Settings.loadSettings("/gd/debug.dat");
                GameData.scene.load(Settings.sceneGroup, Settings.sceneIndex);
                GameController2.initScene();
                resetProgress();
            }
            // Sprites and cue text load after either branch. An IOException above skips this call
            // and leaves them null.
            loadSprites();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Applied again after both branches because loadGame overwrites the stats from record
        // XXGLM; without this step a continued game would lose the unlock effects.
        if (purchasedTonic) {
            GameController2.stats[GameController2.bowIndex] = 1;
            purchased[6] = true;
        }
        if (purchasedFullHeal) {
            GameController2.stats[GameController2.equipIndex] = GameController2.stats[GameController2.zoomIndex];
        }
        skipStageStep = true;
    }

    /**
     * Drops panel text, shop data and sprites so their memory can be collected.
     */
    protected final void onExit() {
        // Tear-down order: the script engine first, then images, shop text, help text and status
        // text, and the scene last.
        ScriptCommands.scriptEngine.stop();
        releaseSprites();
        releaseShop();
        gcCollect();
        hideHelp();
        releaseStatusText();
        GameData.scene.unloadScene();
        GameData.scene.exitScene();
    }

    /**
     * Runs after a scene change. Except right after onEnter, it loads the scene at the current
     * port and snaps the hero to a tile row. Then it sets up the script, camera control and the
     * canProceed gate for the scene group, and refreshes music, layer-1 objects, enemy stats,
     * hints and the town map before it unfreezes the layers.
     */
    protected final void advanceScript() {
        if (skipStageStep) {
            skipStageStep = false;
        } else {
            try {
                GameData.scene.loadSceneByPort();
                // Snaps the hero to 1 px above a 16 px tile boundary: y 70 gives 70 / 16 = 4 and 4
                // * 16 - 1 = 63.
                GameData.map.setY(GameData.playerLayer, GameData.playerSlot,
                        (GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot) / 16) * 16 - 1);
                GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Each scene group chooses which script runs, whether canProceed blocks the exits, and
        // whether the camera follows the hero slot with control (followSprite 2) or follows target
        // 3, 0.
        if (GameData.scene.getSceneGroup() == 0) {
            ScriptCommands.runScript("Script_0", "Script_0");
            // Group 0 plays its script on the left drama page, stage 4. The stage is set directly
            // rather than through setStage, so the layers are not paused.
            currentStage = 4;
        } else if (GameData.scene.getSceneGroup() == 1) {
            currentStage = 0;
            canProceed = false;
            // Group 1 starts with HP 300 of 300 and energy 150 of 150, whatever the saved stats
            // were.
            GameController2.stats[GameController2.hpIndex] = 300;
            GameController2.stats[GameController2.maxHpIndex] = 300;
            GameController2.stats[GameController2.energyIndex] = 150;
            GameController2.stats[GameController2.maxEnergyIndex] = 150;
            ScriptCommands.runScript("Script_1", "Script_1");
            GameData.tileMap.followSprite(3, 0); // 设置主角为不可控模式
        } else if (GameData.scene.getSceneGroup() == 6) {
            canProceed = false;
            ScriptCommands.runScript("Script_3", "Script_3");
        } else if (GameData.scene.getSceneGroup() == 7) {
            canProceed = true;
            ScriptCommands.runScript("Script_4", "Script_4");
        } else if (GameData.scene.getSceneGroup() == 8) {
            canProceed = true;
            ScriptCommands.runScript("Script_5_1", "Script_5");
        } else if (GameData.scene.getSceneGroup() == 14) {
            canProceed = false;
            GameData.tileMap.followSprite(2, GameData.playerSlot); // 设置主角为可控模式
        } else if (GameData.scene.getSceneGroup() == 15) {
            canProceed = true;
            GameController2.stats[GameController2.bagIndex] = 1;
            ScriptCommands.runScript("Script_8", "Script_8");
            GameData.tileMap.followSprite(2, GameData.playerSlot); // 设置主角为可控模式
        } else if (GameData.scene.getSceneGroup() == 22) {
            canProceed = false;
            ScriptCommands.runScript("Script_9", "Script_9");
            GameData.tileMap.followSprite(2, GameData.playerSlot); // 设置主角为可控模式
        } else if (GameData.scene.getSceneGroup() == 23) {
            // Group 23 runs the gated script variant only while the elixir unlock is missing and
            // GameLauncher.dataLoaded is not 0; otherwise the exit is open.
            if (!purchasedElixir && GameLauncher.dataLoaded != 0) {
                canProceed = false;
                ScriptCommands.runScript("Script_11_0", "Script_11");
                GameData.tileMap.followSprite(3, 0);
            } else {
                canProceed = true;
                ScriptCommands.runScript("Script_11", "Script_11");
                GameData.tileMap.followSprite(3, 0);
            }
        } else if (GameData.scene.getSceneGroup() == 30) {
            canProceed = true;
            GameData.tileMap.followSprite(2, GameData.playerSlot); // 设置主角为可控模式
        } else if (GameData.scene.getSceneGroup() == 31) {
            canProceed = false;
            ScriptCommands.runScript("Script_13", "Script_13");
            GameData.tileMap.followSprite(2, GameData.playerSlot); // 设置主角为可控模式
        } else if (GameData.scene.getSceneGroup() == 32) {
            canProceed = true;
            ScriptCommands.runScript("Script_15", "Script_15");
            GameData.tileMap.followSprite(2, GameData.playerSlot); // 设置主角为可控模式
        } else if (GameData.scene.getSceneGroup() == 39) {
            canProceed = false;
            ScriptCommands.runScript("Script_16", "Script_16");
            GameData.tileMap.followSprite(3, 0);
        } else if (GameData.scene.getSceneGroup() == 40) {
            canProceed = true;
            ScriptCommands.runScript("Script_18", "Script_18");
            // Group 40 locks the camera at 320, 0 instead of following a sprite.
            GameData.tileMap.lockPosition(320, 0);
        } else {
            canProceed = true;
            GameData.tileMap.followSprite(2, GameData.playerSlot); // 设置主角为可控模式
        }

        // The music follows the new scene group only when music is on; otherwise the player stays
        // silent.
        if (GameState.musicOn) {
            playMusicForStage(GameData.scene.getSceneGroup());
        }
        // Order matters: applyStoryFlags sets levelScale before it computes enemy stats,
        // resetBattle banks the old combo, and resumeLayers runs last so the scene moves only
        // after it is set up.
        applyStoryFlags();
        resetBattle();
        resetFirstStep();
        setTownMap(GameData.scene.getSceneGroup());
        TileLogic.showCounter = 0;
        awaitingInput = false;
        resumeLayers();
    }

    /**
     * Clears every layer the map has, indices 0 to getSize() - 1.
     */
    protected static void clearSprites() {
        for (int i = 0; i < GameData.map.getSize(); i++) {
            GameData.map.clearLayer(i);
        }
    }

    /**
     * Mode 0 sends the key to the stage handler and mode 1 to the text menu; other modes drop it.
     */
    protected final void onKeyPressed(int key) {
        switch (currentMode) {
            case 0:
                handleMainKey(key);
                break;
            case 1:
                handleMenuKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Releases and repeats matter only in mode 0; the text menu reacts to presses alone.
     */
    protected final void onKeyReleased(int key) {
        switch (currentMode) {
            case 0:
                handleMainKeyUp(key);
                break;
            default:
                break;
        }
    }

    protected final void onKeyRepeated(int key) {
        switch (currentMode) {
            case 0:
                handleMainKeyRepeat(key);
                break;
            default:
                break;
        }
    }

    /**
     * In mode 0 each tick advances the script engine and then the tile map; in other modes neither
     * moves.
     */
    protected final void onTick() {
        switch (currentMode) {
            case 0:
                ScriptCommands.scriptEngine.tick();
                updateEntities();
                break;
            default:
                break;
        }
    }

    /**
     * Exit and purchase triggers are checked only while no scripted menu is open.
     */
    protected final void onPoll() {
        switch (currentMode) {
            case 0:
                if (!GameController2.inMenu) {
                    checkScriptTriggers();
                }
                break;
            default:
                break;
        }
    }

    protected final void onRender(Painter g) {
        switch (currentMode) {
            case 0:
                renderScene(g);
                break;
            case 1:
                renderMenu(g);
                break;
            default:
                break;
        }
    }

    /**
     * Stages 4 and 10 show only a drama page over stars. Every other stage draws the map and all
     * overlays in a fixed back-to-front order and then the panel for that stage on top. The
     * tutorial box is drawn last in every case.
     */
    private void renderScene(Painter g) {
        if (currentStage == 4) {
            scene.drawDramaLeft(g);
            SnowEffect.drawMode = 1;
            SnowEffect.drawStars(g, GameData.screenWidth, GameData.screenHeight);
        } else if (currentStage == 10) {
            g.setRgb(0, 0, 0);
            g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
            scene.drawDramaRight(g);
            SnowEffect.drawMode = 0;
            SnowEffect.drawStars(g, GameData.screenWidth, GameData.screenHeight);
        } else {
            // Layer order: tile map, layer 0, blinking hero, layer 1, the GameController2 layer
            // (skipped during wipes), layer 3, effects and HUD, script boxes, then layer 4 above
            // them.
            GameData.tileMap.paint(g);
            GameData.map.paintLayer(0, g);
            hero.drawBlink(g);
            GameData.map.paintLayer(1, g);
            if (!GameCanvas.closeWipeActive && !GameCanvas.stripeWipeActive) {
                GameController2.drawLayer(g);
            }
            GameData.map.paintLayer(3, g);
            renderFloatingText(g);
            renderTransition(g);
            renderHud(g);
            renderCombo(g);
            renderBattleBar(g);
            scene.drawTalk(g);
            ScriptCommands.drawFlash(g);
            scene.drawBox(g);
            scene.drawBlackout(g);
            scene.drawMenu(g);
            scene.drawCurtain(g);
            GameData.map.paintLayer(4, g);
            switch (currentStage) {
                case 0:
                    // During an event the three-pixel red frame is drawn when frameCounter % 4 is
                    // 2 or 3, so it flashes two frames on and two frames off.
                    if (GameController2.inEvent && frameCounter % 4 != 0 && frameCounter % 4 != 1) {
                        g.setColor(0xFF0000);
                        g.drawRect(0, 0, GameData.screenWidth - 1, GameData.screenHeight - 1);
                        g.setColor(0xFF6464);
                        g.drawRect(1, 1, GameData.screenWidth - 3, GameData.screenHeight - 3);
                        g.setColor(0xFFC8C8);
                        g.drawRect(2, 2, GameData.screenWidth - 5, GameData.screenHeight - 5);
                    }
                    if (!GameController2.inMenu && !stageCleared) {
                        uiImages.drawGroup(g, 41, null, 0, GameData.screenHeight - 20);
                        uiImages.drawGroup(g, 40, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
                    }
                    if (currentStage != 1) {
                        // Clock carries: 15 frames make 1 second, 60 seconds 1 minute and 60
                        // minutes 1 hour. The fifteenth frame of second 59 rolls seconds to 0 and
                        // adds a minute in the same call.
                        frameCounter++;
                        if (frameCounter >= 15) {
                            secondCounter++;
                            frameCounter = 0;
                        }
                        if (secondCounter >= 60) {
                            minuteCounter++;
                            secondCounter = 0;
                        }
                        if (minuteCounter >= 60) {
                            hourCounter++;
                            minuteCounter = 0;
                        }
                    }
                    // Cue triggers and the step hint are handled only on the playing stage, after
                    // the scene and its overlays are drawn.
                    GameController2.playCueTrigger();
                    renderHintWhen(g);
                    break;
                case 1:
                    renderPauseMenu(g);
                    break;
                case 2:
                    renderStatusPanel(g);
                    break;
                case 5:
                    renderSavePanel(g);
                    break;
                case 6:
                    renderShopPage(g);
                    break;
                case 7:
                    renderQuestion(g);
                    break;
                case 8:
                    renderTownMap(g);
                    break;
                case 9:
                    renderDiePage(g);
                    break;
                default:
                    break;
            }
        }
        renderTutorial(g);
    }

    private static void updateEntities() {
        GameData.tileMap.update();
    }

    /**
     * Polls the hero's position against the scene records. In groups 6 and 23 with the gate
     * closed, standing on a record opens a purchase dialog once and leaving it re-arms the
     * trigger. With the gate open, any record starts the closing wipe.
     */
    private static void checkScriptTriggers() {
        if (!canProceed && GameData.scene.getSceneGroup() == 6) {
            if (GameData.scene.findRecordIndex(GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot),
                    GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot)) != -1) {
                // Group 6 also needs TileLogic.phaseCount to be 2. The hero is put into state 0
                // before the dialog opens.
                if (GameLauncher.dataLoaded != 0 && TileLogic.phaseCount == 2 && !awaitingInput) {
                    awaitingInput = true;
                    GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
                    pendingAction = 0;
                    triggerAction();
                }
            } else {
                awaitingInput = false;
            }
        } else if (!canProceed && GameData.scene.getSceneGroup() == 23) {
            if (GameData.scene.findRecordIndex(GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot),
                    GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot)) != -1) {
                if (GameLauncher.dataLoaded != 0 && !awaitingInput) {
                    awaitingInput = true;
                    GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
                    pendingAction = 1;
                    triggerAction();
                }
            } else {
                awaitingInput = false;
            }
        } else if (canProceed && GameData.scene.findRecordIndex(GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot),
                GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot)) != -1) {
            GameCanvas.closeWipeActive = true;
        }
    }

    /**
     * Keys are ignored while either wipe runs, and an open tutorial takes the key before any stage
     * does.
     */
    private void handleMainKey(int key) {
        if (!GameCanvas.closeWipeActive && !GameCanvas.stripeWipeActive) {
            if (showTutorial) {
                handleTutorialKey(key);
                return;
            }
            switch (currentStage) {
                case 0:
                    if (!GameController2.inMenu) {
                        // The three scene keys open the pause menu, status panel or town map only
                        // when the hero is in state 0 or 33, the states resumeLayers restores.
                        if (key == GameData.secondaryKey) {
                            if ((GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 0)
                                    || (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 33)) {
                                openPauseMenu();
                                setStage((byte) 1);
                                System.out.println("菜单111");
                            }
                        } else if (key == GameData.primaryKey) {
                            if ((GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 0)
                                    || (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 33)) {
                                openStatusPanel();
                                setStage((byte) 2);
                                System.out.println("属性222");
                            }
                        } else if (key == 10) {
                            if ((GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 0)
                                    || (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 33)) {
                                setStage((byte) 8);
                            }
                        } else {
                            // Any other key goes to the hero's action handler.
                            hero.onActionPressed(key);
                        }
                    } else {
                        // While a scripted menu is open, the key is offered to the script menu,
                        // talk box and box handlers, in that order.
                        scene.handleMenuKey(key);
                        scene.handleTalkKey(key);
                        scene.handleBoxKey(key);
                    }
                    break;
                case 1:
                    handlePauseKey(key);
                    break;
                case 2:
                    handleStatusKey(key);
                    break;
                case 3:
                    break;
                case 4:
                    scene.handleDramaKey(key);
                    break;
                case 5:
                    handleSaveKey(key);
                    break;
                case 6:
                    handlePageKey(key);
                    break;
                case 7:
                    handleQuestionKey(key);
                    break;
                case 8:
                    handleDirKeyDown(key);
                    break;
                case 9:
                    handleDieKey(key);
                    break;
                case 10:
                    // On the right drama page only key 13 acts; it returns to the title menu.
                    if (key == 13) {
                        host.openTitleMenu();
                    }
                    break;
                case 11:
                    handleDialogKey(key);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleMainKeyUp(int key) {
        if (!GameCanvas.closeWipeActive && !GameCanvas.stripeWipeActive) {
            switch (currentStage) {
                case 0:
                    if (key == GameData.primaryKey) {
                    } else if (key == GameData.secondaryKey) {
                    } else {
                        // On the playing stage, releases of keys other than the two menu keys go
                        // to GameController2.onItemUsed.
                        GameController2.onItemUsed(key);
                    }
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    break;
                case 8:
                    handleDirKeyUp(key);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleMainKeyRepeat(int key) {
        if (!GameCanvas.closeWipeActive && !GameCanvas.stripeWipeActive) {
            switch (currentStage) {
                case 0:
                    if (key == GameData.primaryKey) {
                    } else if (key == GameData.secondaryKey) {
                    } else {
                        // Held keys other than the two menu keys repeat into
                        // GameController2.cycleTileState.
                        GameController2.cycleTileState(key);
                    }
                    break;
                case 1:
                    break;
                case 2:
                    break;
                case 3:
                    break;
                case 8:
                    handleDirKeyRepeat(key);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Plain-text menu for mode 1. Rows are 25 px apart from y 10 and the selected row is red;
     * pages 1 to 3 are single-line prompts with soft keys.
     */
    private void renderMenu(Painter g) {
        switch (menuSubState) {
            case 0:
                g.fillWithRgb(0, 0, 0);
                g.setRgb(255, 255, 255);
                String menuItems[] = { "继续游戏", "设置", "帮助", "退出" };
                for (int i = 0; i < menuItems.length; i++) {
                    if (i == menuCursor) {
                        g.setRgb(255, 0, 0);
                    } else {
                        g.setRgb(255, 255, 0);
                    }
                    g.drawText(menuItems[i], GameData.halfWidth, 10 + 25 * i, 17);
                }
                g.setRgb(255, 255, 255);
                host.renderSoftKeys(g, (byte) 0, (byte) -1, 0, 0, GameData.screenWidth, GameData.screenHeight);
                break;
            case 1:
                g.fillWithRgb(0, 0, 0);
                g.setRgb(255, 255, 255);
                g.drawText("是否开启音乐", GameData.halfWidth, 10, 17);
                host.renderSoftKeys(g, (byte) 6, (byte) 1, 0, 0, GameData.screenWidth, GameData.screenHeight);
                break;
            case 2:
                g.fillWithRgb(0, 0, 0);
                g.setRgb(255, 255, 255);
                g.drawText("帮助", GameData.halfWidth, 10, 17);
                host.renderSoftKeys(g, (byte) 0, (byte) 1, 0, 0, GameData.screenWidth, GameData.screenHeight);
                break;
            case 3:
                g.fillWithRgb(0, 0, 0);
                g.setRgb(255, 255, 255);
                g.drawText("是否退出", GameData.halfWidth, 10, 17);
                host.renderSoftKeys(g, (byte) 0, (byte) 1, 0, 0, GameData.screenWidth, GameData.screenHeight);
                break;
            default:
                break;
        }
    }

    private void handleMenuKey(int key) {
        switch (menuSubState) {
            case 0:
                // Keys 0 and 1 move menuCursor through 0 to 3 with wrap-around: pressing key 0 at
                // row 0 gives row 3.
                if (key == 0) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 3;
                    }
                } else if (key == 1) {
                    menuCursor++;
                    if (menuCursor > 3) {
                        menuCursor = 0;
                    }
                } else if (key == 12 || key == 4) {
                    // Row 0 returns to mode 0, and rows 1 to 3 open their page. On the quit page
                    // keys 12 or 4 go to the title menu and 13 returns to the list.
                    switch (menuCursor) {
                        case 0:
                            currentMode = 0;
                            break;
                        case 1:
                            menuSubState = 1;
                            break;
                        case 2:
                            menuSubState = 2;
                            break;
                        case 3:
                            menuSubState = 3;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                if (key == 12) {
                } else if (key == 4) {
                } else if (key == 13) {
                    menuSubState = 0;
                }
                break;
            case 2:
                if (key == 12) {
                } else if (key == 4) {
                } else if (key == 13) {
                    menuSubState = 0;
                }
                break;
            case 3:
                if (key == 12 || key == 4) {
                    host.openTitleMenu();
                } else if (key == 13) {
                    menuSubState = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Wraps ImageBank.fromFile and returns null on any exception, so a missing file leaves that
     * bank null instead of stopping loadSprites.
     */
    public static ImageBank loadSpriteSafe(String name) {
        try {
            return ImageBank.fromFile(name);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * References are dropped before System.gc so the banks and cue text can be collected.
     */
    private void releaseSprites() {
        numberSprites = null;
        itemIcons = null;
        curseIcons = null;
        cueText = null;
        System.gc();
    }

    private void loadSprites() {
        // Fonts by index: 0 large floating numbers, 1 small floating numbers, 2 HUD values, 3
        // panel values, 4 item counts, 5 the combo chain.
        numberSprites = new ImageBank[6];
        numberSprites[0] = loadSpriteSafe("number0.dat");
        numberSprites[1] = loadSpriteSafe("number1.dat");
        numberSprites[2] = loadSpriteSafe("number2.dat");
        numberSprites[3] = loadSpriteSafe("number3.dat");
        numberSprites[4] = loadSpriteSafe("number4.dat");
        numberSprites[5] = loadSpriteSafe("chain.dat");
        itemIcons = loadSpriteSafe("yao.dat");
        curseIcons = loadSpriteSafe("zuzhou.dat");
        cueText = TextRenderer.loadTextTable("/string/cue.str");
    }

    /**
     * The goods registry and the recipes load in one try, so a failed registry also skips the
     * recipe table. The bag is created either way, which resetStage's callers, resetProgress and
     * loadGame rely on.
     */
    private void loadGoods() {
        try {
            GoodsRegistry.load("/goods.bin", "/string/goods.str", false);
            compoundList = new Recipe("/compound.dat");
            compoundList.configure(1, 3, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        bag = new ItemBag(100, 3);
        bag.configure(1, 3, false);
    }

    /**
     * Pause menu keys for the page chosen by subState. Most branches return right after acting, so
     * one key press does one thing.
     */
    private void handlePauseKey(int key) {
        switch (subState) {
            case 0:
                if (key == 14 || key == 0) {
                    // Pre-decrement, then wrap: row 0 becomes -1 and is replaced by the last row,
                    // menuEntries.length - 1.
                    menuEntryIndex = (byte) (--menuEntryIndex < 0 ? menuEntries.length - 1 : menuEntryIndex);
                    return;
                }
                if (key == 15 || key == 1) {
                    menuEntryIndex = ++menuEntryIndex > menuEntries.length - 1 ? (byte) 0 : menuEntryIndex;
                    return;
                }
                if (key == 18 || key == 4 || key == 12) {
                    // The row is translated through menuEntries, so the same row number means a
                    // different action depending on GameLauncher.dataLoaded.
                    switch (menuEntries[menuEntryIndex]) {
                        case 0:
                            setStage((byte) 0);
                            break;
                        case 1:
                            subState = 1;
                            purchaseCursor = 0;
                            break;
                        case 2:
                            subState = 2;
                            break;
                        case 3:
                            loadHelp();
                            subState = 3;
                            break;
                        case 4:
                            subState = 4;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                if (key == 13) {
                    setStage((byte) 0);
                }
                break;
            case 1:
                // An open notice takes every key until key 13 closes it.
                if (showingNotice) {
                    handleNoticeKey(key);
                    return;
                }
                if (key == 14 || key == 0) {
                    purchaseCursor = --purchaseCursor < 0 ? (byte) 3 : purchaseCursor;
                    return;
                }
                if (key == 15 || key == 1) {
                    purchaseCursor = ++purchaseCursor > 3 ? (byte) 0 : purchaseCursor;
                    return;
                }
                if (key == 13) {
                    subState = 0;
                    return;
                }
                if (key == 18 || key == 4 || key == 12) {
                    // Each row either starts a purchase dialog through triggerAction or, when the
                    // purchase cannot apply, falls through to the notice below: row 1 at 100000
                    // gold, row 2 at level 99, row 3 unless the bag stat is 1 and full heal is not
                    // owned. Once revive is owned, row 0 opens the shop instead.
                    switch (purchaseCursor) {
                        case 0:
                            if (purchasedRevive) {
                                openShop();
                                setStage((byte) 6);
                                return;
                            }
                            pendingAction = 3;
                            triggerAction();
                            return;
                        case 1:
                            if (ItemBag.gold >= 100000) {
                                break;
                            }
                            pendingAction = 4;
                            triggerAction();
                            return;
                        case 2:
                            if (GameController2.stats[GameController2.levelIndex] >= 99) {
                                break;
                            }
                            pendingAction = 5;
                            triggerAction();
                            return;
                        case 3:
                            if (GameController2.stats[GameController2.bagIndex] == 1 && !purchasedFullHeal) {
                                pendingAction = 6;
                                triggerAction();
                                return;
                            }
                            break;
                        default:
                            return;
                    }
                    showingNotice = true;
                }
                break;
            case 2:
                if (key == 13) {
                    subState = 0;
                    return;
                }
                // Every listed key flips the music. Turning it on replays the track for the
                // current scene group; turning it off stops and pauses playback.
                if (key == 18 || key == 4 || key == 16 || key == 17 || key == 2 || key == 3 || key == 12) {
                    GameState.musicOn = !GameState.musicOn;
                    if (GameState.musicOn) {
                        playMusicForStage(GameData.scene.getSceneGroup());
                        GameState.startMusic();
                        return;
                    }
                    GameState.stopMusic();
                    GameState.pauseMusic();
                }
                break;
            case 3:
                if (key == 13) {
                    hideHelp();
                    subState = 0;
                    return;
                }
                // Keys 18 and 4 are swallowed here; the listed direction keys page the help text
                // backward or forward.
                if (key == 18) {
                    break;
                }
                if (key == 4) {
                    return;
                }
                if (key == 14 || key == 0 || key == 16 || key == 2) {
                    GameController.textBox.prevPage();
                    return;
                }
                if (key == 15 || key == 1 || key == 17 || key == 3) {
                    GameController.textBox.nextPage();
                }
                break;
            case 4:
                if (key == 13) {
                    subState = 0;
                    return;
                }
                // Key 12 on the quit prompt leaves for the title menu, and key 13 returns to the
                // entry list.
                if (key == 12) {
                    host.openTitleMenu();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Lays out page 0 of help.str into the shared textBox at 105 by 105.
     */
    private void loadHelp() {
        helpText = TextRenderer.loadTextTable("/string/help.str");
        GameController.textBox.clearText();
        GameController.textBox.setText(helpText[0], 105, 105, false, 0);
    }

    /**
     * The shared textBox is cleared as well, because the help page used it.
     */
    private void hideHelp() {
        helpText = null;
        GameController.textBox.clearText();
        System.gc();
    }

    /**
     * Builds the pause menu rows from GameLauncher.dataLoaded: 0 gives four rows without the
     * purchase page, 1 adds it, and 2 adds id 5 as the second row and loads the title8.dat image.
     * Any other value keeps the previous array.
     */
    private void openPauseMenu() {
        subState = 0;
        menuEntryIndex = 0;
        if (GameLauncher.dataLoaded == 0) {
            menuEntries = new byte[4];
            menuEntries[0] = 0;
            menuEntries[1] = 2;
            menuEntries[2] = 3;
            menuEntries[3] = 4;
            return;
        }
        if (GameLauncher.dataLoaded == 1) {
            menuEntries = new byte[5];
            menuEntries[0] = 0;
            menuEntries[1] = 1;
            menuEntries[2] = 2;
            menuEntries[3] = 3;
            menuEntries[4] = 4;
            return;
        }
        if (GameLauncher.dataLoaded == 2) {
            menuEntries = new byte[6];
            menuEntries[0] = 0;
            menuEntries[1] = 5;
            menuEntries[2] = 1;
            menuEntries[3] = 2;
            menuEntries[4] = 3;
            menuEntries[5] = 4;
            try {
                titleImage = ImageBank.fromFile("title8.dat");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void renderPauseMenu(Painter g) {
        // The panel is 180 by 200 and centred: a 240 by 320 screen gives x 30 and y 60.
        int x = (GameData.screenWidth - 180) >> 1;
        int y = (GameData.screenHeight - 200) >> 1;
        switch (subState) {
            case 0:
                // Cursor arrow spacing shrinks as rows are added, matching each image group: 42 px
                // for four rows, 32 for five, 27 for six.
                if (GameLauncher.dataLoaded == 0) {
                    uiImages.drawGroup(g, 3, null, x, y);
                    g.drawFrame(uiImages.getImage(), 53, x + 21, y + 47 + menuEntryIndex * 42, 0);
                    g.drawFrame(uiImages.getImage(), 54, x + 130, y + 47 + menuEntryIndex * 42, 0);
                } else if (GameLauncher.dataLoaded == 1) {
                    uiImages.drawGroup(g, 2, null, x, y);
                    g.drawFrame(uiImages.getImage(), 53, x + 21, y + 47 + menuEntryIndex * 32, 0);
                    g.drawFrame(uiImages.getImage(), 54, x + 130, y + 47 + menuEntryIndex * 32, 0);
                } else if (GameLauncher.dataLoaded == 2) {
                    uiImages.drawGroup(g, 4, null, x, y);
                    g.drawFrame(uiImages.getImage(), 53, x + 21, y + 43 + menuEntryIndex * 27, 0);
                    g.drawFrame(uiImages.getImage(), 54, x + 135, y + 43 + menuEntryIndex * 27, 0);
                    if (titleImage != null) {
                        g.drawImageAt(titleImage, x + 55, y + 73, 0);
                    }
                }
                // mirrorLayers swaps which corner each soft-key group sits in; the panels below
                // repeat this test.
                if (GameController.mirrorLayers) {
                    uiImages.drawGroup(g, 37, null, 0, GameData.screenHeight - 20);
                    uiImages.drawGroup(g, 43, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
                    return;
                }
                uiImages.drawGroup(g, 43, null, 0, GameData.screenHeight - 20);
                uiImages.drawGroup(g, 37, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
                return;
            case 1:
                uiImages.drawGroup(g, 5, null, x, y);
                g.drawFrame(uiImages.getImage(), 53, x + 24, y + 47 + purchaseCursor * 42, 0);
                g.drawFrame(uiImages.getImage(), 54, x + 134, y + 47 + purchaseCursor * 42, 0);
                if (GameController.mirrorLayers) {
                    uiImages.drawGroup(g, 37, null, 0, GameData.screenHeight - 20);
                    uiImages.drawGroup(g, 43, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
                } else {
                    uiImages.drawGroup(g, 43, null, 0, GameData.screenHeight - 20);
                    uiImages.drawGroup(g, 37, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
                }
                if (showingNotice) {
                    renderPurchaseNotice(g);
                }
                break;
            case 2:
                if (GameState.musicOn) {
                    uiImages.drawGroup(g, 6, null, x, y);
                } else {
                    uiImages.drawGroup(g, 7, null, x, y);
                }
                if (GameController.mirrorLayers) {
                    uiImages.drawGroup(g, 42, null, 0, GameData.screenHeight - 20);
                    uiImages.drawGroup(g, 43, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
                    return;
                }
                uiImages.drawGroup(g, 43, null, 0, GameData.screenHeight - 20);
                uiImages.drawGroup(g, 42, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
                return;
            case 3:
                uiImages.drawGroup(g, 8, null, x, y);
                g.setRgb(255, 255, 255);
                GameController.textBox.drawPage(g, x + 28, y + 60);
                // Scroll thumb: 78 / pageCount is divided first in integer arithmetic, so with 4
                // pages each page moves it 19 px and page 2 sits at y + 100.
                g.drawFrame(uiImages.getImage(), 57, x + 144,
                        y + 62 + 78 / GameController.textBox.getPageCount() * GameController.textBox.getPageIndex(), 0);
                if (GameController.mirrorLayers) {
                    uiImages.drawGroup(g, 43, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
                    return;
                }
                uiImages.drawGroup(g, 43, null, 0, GameData.screenHeight - 20);
                return;
            case 4:
                uiImages.drawGroup(g, 9, null, x, y);
                if (GameController.mirrorLayers) {
                    uiImages.drawGroup(g, 37, null, 0, GameData.screenHeight - 20);
                    uiImages.drawGroup(g, 43, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
                    return;
                }
                uiImages.drawGroup(g, 43, null, 0, GameData.screenHeight - 20);
                uiImages.drawGroup(g, 37, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
                break;
            default:
                break;
        }
    }

    /**
     * Status panel keys. Keys 14/0 and 15/1 move in the skill grid when subCursor is 1 and
     * otherwise scroll the list of the current tab; 16/2 and 17/3 move in the grid or switch tabs;
     * 18, 4 and 12 confirm; 13 closes an overlay, leaves the grid or closes the panel. Cursor
     * moves clear textBox so the next frame lays out the new description.
     */
    private void handleStatusKey(int key) {
        if (key == 14 || key == 0) {
            if (subCursor != 0) {
                // Grid moves for keys 14/0: 0 leaves the grid, 1 to 3 step back one, 4 and 5 jump
                // to 0, and 6 jumps to 4. Keys 15/1 go the other way: 0 to 3 jump to 4, 4 and 5 to
                // 6, and 6 back to 0.
                if (skillCursor == 0) {
                    subCursor = 0;
                } else if (skillCursor < 4) {
                    skillCursor--;
                } else if (skillCursor < 6) {
                    skillCursor = 0;
                } else if (skillCursor == 6) {
                    skillCursor = 4;
                }
                GameController.textBox.clearText();
                return;
            }
            // Bag scrolling is blocked while an overlay shows or while the bag is empty.
            if (tabIndex == 1) {
                if (!showingWarn && !showingDone && bag.slotsUsed() > 0) {
                    bag.pageUp(bag.width);
                    GameController.textBox.clearText();
                }
            } else if (tabIndex == 4) {
                if (!showingWarn && !showingDone && !showingConfirm) {
                    compoundList.pageUp(compoundList.width);
                }
            } else if (tabIndex == 5) {
                itemList.pageUp(itemList.width);
                GameController.textBox.clearText();
            }
        } else if (key == 15 || key == 1) {
            if (subCursor != 0) {
                if (skillCursor < 4) {
                    skillCursor = 4;
                } else if (skillCursor < 6) {
                    skillCursor = 6;
                } else if (skillCursor == 6) {
                    skillCursor = 0;
                }
                GameController.textBox.clearText();
                return;
            }
            if (tabIndex == 1) {
                if (!showingWarn && !showingDone && bag.slotsUsed() > 0) {
                    bag.pageDown(bag.width);
                    GameController.textBox.clearText();
                }
            } else if (tabIndex == 2) {
                subCursor = 1;
            } else if (tabIndex == 4) {
                if (!showingWarn && !showingDone && !showingConfirm) {
                    compoundList.pageDown(compoundList.width);
                }
            } else if (tabIndex == 5) {
                itemList.pageDown(itemList.width);
                GameController.textBox.clearText();
            }
        } else if (key == 16 || key == 2) {
            if (subCursor != 0) {
                skillCursor = --skillCursor < 0 ? (byte) 6 : skillCursor;
                GameController.textBox.clearText();
                return;
            }
            if (!showingWarn && !showingDone) {
                // Tabs wrap through 0 to 5. Entering tab 1 resets the bag view, tab 4 loads the
                // curse list and tab 5 the achievement list into itemList.
                tabIndex = --tabIndex < 0 ? 5 : tabIndex;
                if (tabIndex == 1) {
                    bag.configure(1, 3, false);
                    GameController.textBox.clearText();
                } else if (tabIndex == 2) {
                    GameController.textBox.clearText();
                } else if (tabIndex == 3) {
                    GameController.textBox.clearText();
                } else if (tabIndex == 4) {
                    loadItemList(0);
                    GameController.textBox.clearText();
                } else if (tabIndex == 5) {
                    loadItemList(1);
                    GameController.textBox.clearText();
                }
            }
        } else if (key == 17 || key == 3) {
            if (subCursor != 0) {
                skillCursor = ++skillCursor > 6 ? (byte) 0 : skillCursor;
                GameController.textBox.clearText();
                return;
            }
            if (!showingWarn && !showingDone) {
                tabIndex = ++tabIndex > 5 ? 0 : tabIndex;
                if (tabIndex == 1) {
                    bag.configure(1, 3, false);
                    GameController.textBox.clearText();
                } else if (tabIndex == 2) {
                    GameController.textBox.clearText();
                } else if (tabIndex == 3) {
                    GameController.textBox.clearText();
                } else if (tabIndex == 4) {
                    loadItemList(0);
                    GameController.textBox.clearText();
                } else if (tabIndex == 5) {
                    loadItemList(1);
                    GameController.textBox.clearText();
                }
            }
        } else if (key == 18 || key == 4 || key == 12) {
            if (subCursor == 0) {
                if (tabIndex == 1) {
                    if (showingDone) {
                        showingDone = false;
                        return;
                    }
                    if (showingWarn) {
                        showingWarn = false;
                        return;
                    }
                    // Only goods of kind 0 (field 0), which restore HP by field 7, and kind 1,
                    // which restore energy by field 8, can be used. With HP 250 of 300 and field 7
                    // of 100, HP becomes 350 and is capped at 300. An item is used up only when
                    // the stat was below its maximum; otherwise the warning shows and nothing is
                    // used.
                    if (bag.slotsUsed() > 0 && (GoodsRegistry.indexAt(bag.currentItemId(), 0) == 0
                            || GoodsRegistry.indexAt(bag.currentItemId(), 0) == 1)) {
                        if (GoodsRegistry.indexAt(bag.currentItemId(), 0) == 0) {
                            if (GameController2.stats[GameController2.hpIndex] < GameController2.stats[GameController2.maxHpIndex]) {
                                showingDone = true;
                                GameController2.stats[GameController2.hpIndex] += GoodsRegistry.indexAt(bag.currentItemId(), 7);
                                if (GameController2.stats[GameController2.hpIndex] > GameController2.stats[GameController2.maxHpIndex]) {
                                    GameController2.stats[GameController2.hpIndex] = GameController2.stats[GameController2.maxHpIndex];
                                }
                                bag.removeCurrent(1);
                                GameController.textBox.clearText();
                                return;
                            }
                            showingWarn = true;
                            return;
                        }
                        if (GoodsRegistry.indexAt(bag.currentItemId(), 0) == 1) {
                            if (GameController2.stats[GameController2.energyIndex] < GameController2.stats[GameController2.maxEnergyIndex]) {
                                showingDone = true;
                                GameController2.stats[GameController2.energyIndex] += GoodsRegistry.indexAt(bag.currentItemId(), 8);
                                if (GameController2.stats[GameController2.energyIndex] > GameController2.stats[GameController2.maxEnergyIndex]) {
                                    GameController2.stats[GameController2.energyIndex] = GameController2.stats[GameController2.maxEnergyIndex];
                                }
                                bag.removeCurrent(1);
                                GameController.textBox.clearText();
                                return;
                            }
                            showingWarn = true;
                            return;
                        }
                    }
                } else {
                    if (tabIndex == 2) {
                        subCursor = 1;
                        return;
                    }
                    if (tabIndex == 4) {
                        if (showingDone) {
                            showingDone = false;
                            return;
                        }
                        if (showingWarn) {
                            showingWarn = false;
                            return;
                        }
                        // A second confirm after the replace prompt applies the curse and takes
                        // the ingredients. compoundIndex is the recipe position left by the last
                        // renderStatusPanel frame.
                        if (showingConfirm) {
                            showingConfirm = false;
                            applyCurse(compoundIndex);
                            compoundList.consume(bag, compoundIndex, 1);
                            showingDone = true;
                            return;
                        }
                        // Crafting needs the ingredients in the bag. With a curse already active
                        // (not -1) it asks first; otherwise the new curse applies at once.
                        if (compoundList.canAfford(bag, compoundIndex, 1)) {
                            if (GameController2.stats[GameController2.curseIndex] != -1) {
                                showingConfirm = true;
                                return;
                            }
                            applyCurse(compoundIndex);
                            compoundList.consume(bag, compoundIndex, 1);
                            showingDone = true;
                            return;
                        }
                        showingWarn = true;
                    }
                }
            } else if (GameLauncher.dataLoaded != 0) {
                // In the skill grid, confirming skill 1, 2 or 3 while below level 3, 8 or 15
                // offers purchase 5, and only when GameLauncher.dataLoaded is not 0.
                switch (skillCursor) {
                    case 1:
                        if (GameController2.stats[GameController2.levelIndex] < 3) {
                            pendingAction = 5;
                            triggerAction();
                        }
                        break;
                    case 2:
                        if (GameController2.stats[GameController2.levelIndex] < 8) {
                            pendingAction = 5;
                            triggerAction();
                        }
                        break;
                    case 3:
                        if (GameController2.stats[GameController2.levelIndex] < 15) {
                            pendingAction = 5;
                            triggerAction();
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (key == 13) {
            // Key 13 closes the panel only when no overlay is up; otherwise each press clears one
            // overlay.
            if (subCursor == 0) {
                if (!showingWarn && !showingDone && !showingConfirm) {
                    setStage((byte) 0);
                    return;
                }
                if (tabIndex == 1) {
                    if (showingDone) {
                        showingDone = false;
                        return;
                    }
                    if (showingWarn) {
                        showingWarn = false;
                    }
                } else if (tabIndex == 4) {
                    if (showingDone) {
                        showingDone = false;
                        return;
                    }
                    if (showingWarn) {
                        showingWarn = false;
                        return;
                    }
                    if (showingConfirm) {
                        showingConfirm = false;
                    }
                }
            } else {
                subCursor = 0;
            }
        }
    }

    // 卸下旧诅咒的属性，再加上新诅咒的属性
    private static void applyCurse(int curse) {
        // Curse -1 means none, and any other active curse is undone first. Lowering a maximum also
        // clamps the current value: undoing curse 1 at HP 450 of 500 leaves a maximum of 300 and
        // HP 300.
        if (GameController2.stats[GameController2.curseIndex] != -1) {
            switch (GameController2.stats[GameController2.curseIndex]) {
                case 0:
                    GameController2.stats[GameController2.maxHpIndex] -= 100;
                    if (GameController2.stats[GameController2.hpIndex] > GameController2.stats[GameController2.maxHpIndex]) {
                        GameController2.stats[GameController2.hpIndex] = GameController2.stats[GameController2.maxHpIndex];
                    }
                    break;
                case 1:
                    GameController2.stats[GameController2.maxHpIndex] -= 200;
                    if (GameController2.stats[GameController2.hpIndex] > GameController2.stats[GameController2.maxHpIndex]) {
                        GameController2.stats[GameController2.hpIndex] = GameController2.stats[GameController2.maxHpIndex];
                    }
                    break;
                case 2:
                    GameController2.stats[GameController2.maxHpIndex] -= 300;
                    if (GameController2.stats[GameController2.hpIndex] > GameController2.stats[GameController2.maxHpIndex]) {
                        GameController2.stats[GameController2.hpIndex] = GameController2.stats[GameController2.maxHpIndex];
                    }
                    break;
                case 3:
                    GameController2.stats[GameController2.maxEnergyIndex] -= 100;
                    if (GameController2.stats[GameController2.energyIndex] > GameController2.stats[GameController2.maxEnergyIndex]) {
                        GameController2.stats[GameController2.energyIndex] = GameController2.stats[GameController2.maxEnergyIndex];
                    }
                    break;
                case 4:
                    GameController2.stats[GameController2.maxEnergyIndex] -= 200;
                    if (GameController2.stats[GameController2.energyIndex] > GameController2.stats[GameController2.maxEnergyIndex]) {
                        GameController2.stats[GameController2.energyIndex] = GameController2.stats[GameController2.maxEnergyIndex];
                    }
                    break;
                case 5:
                    GameController2.stats[GameController2.maxEnergyIndex] -= 300;
                    if (GameController2.stats[GameController2.energyIndex] > GameController2.stats[GameController2.maxEnergyIndex]) {
                        GameController2.stats[GameController2.energyIndex] = GameController2.stats[GameController2.maxEnergyIndex];
                    }
                    break;
                case 6:
                    GameController2.stats[GameController2.attackIndex] -= 50;
                    break;
                case 7:
                    GameController2.stats[GameController2.attackIndex] -= 100;
                    break;
                case 8:
                    GameController2.stats[GameController2.attackIndex] -= 150;
                    break;
                case 9:
                    GameController2.stats[GameController2.potionIndex] = 0;
                    break;
                default:
                    break;
            }
        }
        // Adding a curse raises both the current value and the maximum: curse 3 at energy 80 of
        // 150 gives 180 of 250. Curse 9 sets the potion stat to 2, and undoing it sets 0. A value
        // outside 0 to 9 changes no stat but is still stored.
        switch (curse) {
            case 0:
                GameController2.stats[GameController2.hpIndex] += 100;
                GameController2.stats[GameController2.maxHpIndex] += 100;
                break;
            case 1:
                GameController2.stats[GameController2.hpIndex] += 200;
                GameController2.stats[GameController2.maxHpIndex] += 200;
                break;
            case 2:
                GameController2.stats[GameController2.hpIndex] += 300;
                GameController2.stats[GameController2.maxHpIndex] += 300;
                break;
            case 3:
                GameController2.stats[GameController2.energyIndex] += 100;
                GameController2.stats[GameController2.maxEnergyIndex] += 100;
                break;
            case 4:
                GameController2.stats[GameController2.energyIndex] += 200;
                GameController2.stats[GameController2.maxEnergyIndex] += 200;
                break;
            case 5:
                GameController2.stats[GameController2.energyIndex] += 300;
                GameController2.stats[GameController2.maxEnergyIndex] += 300;
                break;
            case 6:
                GameController2.stats[GameController2.attackIndex] += 50;
                break;
            case 7:
                GameController2.stats[GameController2.attackIndex] += 100;
                break;
            case 8:
                GameController2.stats[GameController2.attackIndex] += 150;
                break;
            case 9:
                GameController2.stats[GameController2.potionIndex] = 2;
                break;
            default:
                break;
        }
        GameController2.stats[GameController2.curseIndex] = curse;
    }

    /**
     * The panel opens on tab 0 with the grid cursor off, and the description box is cleared so it
     * is laid out afresh.
     */
    private void openStatusPanel() {
        subCursor = 0;
        tabIndex = 0;
        GameController.textBox.clearText();
    }

    private void releaseStatusText() {
        heroStateText = null;
        taskNameText = null;
        taskExplainText = null;
        GameController.textBox.clearText();
        System.gc();
    }

    /**
     * Draws the status tab chosen by tabIndex on a centred 176 by 220 panel. Descriptions in
     * textBox are laid out on one frame and drawn from the next, so each key that changes a
     * selection clears it. Drawing the grids writes the scratch fields compoundIndex,
     * itemListIndex and bagItemId, which key handling reads later.
     */
    private void renderStatusPanel(Painter g) {
        int x = (GameData.screenWidth - 176) >> 1;
        int y = (GameData.screenHeight - 220) >> 1;
        animTick++;
        if (animTick > 100) {
            animTick = 0;
        }
        switch (tabIndex) {
            case 0:
                uiImages.drawGroup(g, 10, null, x, y);
                g.drawNumber(GameController2.stats[GameController2.levelIndex], numberSprites[3], 0, 6, 9, x + 135, y + 57, 17);
                g.drawNumber(GameController2.stats[GameController2.hpIndex], numberSprites[3], 0, 6, 9, x + 148 - 13, y + 84, 24);
                g.drawFrame(numberSprites[3], 10, x + 150 - 13, y + 84, 17);
                g.drawNumber(GameController2.stats[GameController2.maxHpIndex], numberSprites[3], 0, 6, 9, x + 152 - 13, y + 84, 20);
                g.drawNumber(GameController2.stats[GameController2.energyIndex], numberSprites[3], 0, 6, 9, x + 148 - 13, y + 110, 24);
                g.drawFrame(numberSprites[3], 10, x + 150 - 13, y + 110, 17);
                g.drawNumber(GameController2.stats[GameController2.maxEnergyIndex], numberSprites[3], 0, 6, 9, x + 152 - 13, y + 110, 20);
                g.drawNumber(GameController2.stats[GameController2.expIndex], numberSprites[3], 0, 6, 9, x + 100, y + 136, 24);
                g.drawFrame(numberSprites[3], 10, x + 102, y + 136, 17);
                g.drawNumber(GameController2.stats[GameController2.nextExpIndex], numberSprites[3], 0, 6, 9, x + 104, y + 136, 20);
                g.drawNumber(GameController2.stats[GameController2.attackIndex], numberSprites[3], 0, 6, 9, x + 90, y + 165, 20);
                g.drawNumber(GameController2.stats[GameController2.bestComboIndex], numberSprites[3], 0, 6, 9, x + 80, y + 198, 17);
                // Curse icons come in groups of three: curses 0 to 2 show frame 0, 3 to 5 frame 1,
                // 6 to 8 frame 2, 9 frame 3, and -1 shows none.
                int curse = GameController2.stats[GameController2.curseIndex];
                if (curse == 0 || curse == 1 || curse == 2) {
                    g.drawFrame(curseIcons, 0, x + 135, y + 195, 0);
                } else if (curse == 3 || curse == 4 || curse == 5) {
                    g.drawFrame(curseIcons, 1, x + 135, y + 195, 0);
                } else if (curse == 6 || curse == 7 || curse == 8) {
                    g.drawFrame(curseIcons, 2, x + 135, y + 195, 0);
                } else if (curse == 9) {
                    g.drawFrame(curseIcons, 3, x + 135, y + 195, 0);
                }
                break;
            case 1:
                uiImages.drawGroup(g, 11, null, x, y);
                g.setRgb(255, 255, 255);
                g.drawNumber(ItemBag.gold, numberSprites[3], 0, 6, 11, x + 90, y + 40, 0);
                g.setRgb(255, 255, 255);
                for (int row = 0; row < bag.height; row++) {
                    for (int col = 0; col < bag.width; col++) {
                        bagItemId = bag.itemIdAt(col, row);
                        int cellX = x + 80;
                        int cellY = y + 62 + row * 25;
                        // The row cursor blinks by 2 px and is drawn only when the bag has items.
                        if (bag.column() == col && bag.row() == row && bag.slotsUsed() > 0) {
                            if (animTick % 4 > 2) {
                                g.drawFrame(uiImages.getImage(), 53, x + 17, y + 59 + 26 * row, 0);
                            } else {
                                g.drawFrame(uiImages.getImage(), 53, x + 19, y + 59 + 26 * row, 0);
                            }
                        }
                        g.setRgb(255, 255, 255);
                        // A negative item id marks an empty cell, which is left blank.
                        if (bagItemId >= 0) {
                            TextRenderer.drawText(g, GoodsRegistry.valuesAt(bagItemId, 1), cellX, cellY, 0);
                            g.drawFrame(itemIcons, GoodsRegistry.indexAt(bagItemId, 4), cellX - 35, cellY, 0);
                            g.drawNumber(bag.itemCountAt(col, row), numberSprites[4], 0, 5, 9, cellX - 15, cellY + 9, 0);
                        }
                    }
                }
                if (bag.slotsUsed() != 0) {
                    // The thumb offset is 28 * position / (count - 1): five entries at position 2
                    // give 14. A single entry uses the fixed 28, so the count - 1 divisor is never
                    // 0.
                    bagItemId = bag.position();
                    if (bag.filteredCount() != 1) {
                        g.drawFrame(uiImages.getImage(), 57, x + 147, y + 76 + 28 * bagItemId / (bag.filteredCount() - 1), 0);
                    } else {
                        g.drawFrame(uiImages.getImage(), 57, x + 147, y + 76 + 28, 0);
                    }
                    // The description is laid out into textBox on one frame and drawn on
                    // later frames. Key handlers clear it whenever the selection changes, so it is
                    // rebuilt here.
                    if (GameController.textBox.isEmpty()) {
                        GameController.textBox.setText(GoodsRegistry.valuesAt(bag.currentItemId(), 2), 120, 30, false, -1);
                    } else {
                        GameController.textBox.drawPage(g, x + 25, y + 160);
                    }
                }
                if (showingWarn) {
                    uiImages.drawGroup(g, 37, null, 0, GameData.screenHeight - 20);
                    uiImages.drawGroup(g, 30, null, (GameData.screenWidth - 128) >> 1, (GameData.screenHeight - 60) >> 1);
                    g.setRgb(255, 255, 255);
                    if (GoodsRegistry.indexAt(bag.currentItemId(), 0) == 0) {
                        TextRenderer.drawText(g, heroStateText[17], GameData.screenWidth >> 1, (GameData.screenHeight >> 1) - 10, 17);
                    }
                    if (GoodsRegistry.indexAt(bag.currentItemId(), 0) == 1) {
                        TextRenderer.drawText(g, heroStateText[18], GameData.screenWidth >> 1, (GameData.screenHeight >> 1) - 10, 17);
                    }
                    break;
                }
                if (showingDone) {
                    uiImages.drawGroup(g, 37, null, 0, GameData.screenHeight - 20);
                    uiImages.drawGroup(g, 30, null, (GameData.screenWidth - 100) >> 1, (GameData.screenHeight - 60) >> 1);
                    g.setRgb(255, 255, 255);
                    TextRenderer.drawText(g, heroStateText[16], GameData.screenWidth >> 1, (GameData.screenHeight >> 1) - 10, 17);
                    break;
                }
                if (GameController.mirrorLayers) {
                    uiImages.drawGroup(g, 44, null, 0, GameData.screenHeight - 20);
                    break;
                }
                uiImages.drawGroup(g, 44, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
                break;
            case 2:
                uiImages.drawGroup(g, 12, null, x, y);
                // Skill icons unlock at levels 3, 8 and 15, and the bag skill icon shows once its
                // stat reaches 1; handleStatusKey uses the same thresholds.
                if (GameController2.stats[GameController2.levelIndex] >= 3) {
                    g.drawFrame(uiImages.getImage(), 31, x + 67, y + 58, 0);
                }
                if (GameController2.stats[GameController2.levelIndex] >= 8) {
                    g.drawFrame(uiImages.getImage(), 31, x + 97, y + 58, 0);
                }
                if (GameController2.stats[GameController2.levelIndex] >= 15) {
                    g.drawFrame(uiImages.getImage(), 31, x + 127, y + 58, 0);
                }
                if (GameController2.stats[GameController2.bagIndex] >= 1) {
                    g.drawFrame(uiImages.getImage(), 35, x + 82, y + 140, 0);
                }
                // The grid cursor alternates between frames 56 and 55, each with its own offset,
                // following animTick modulo 4.
                if (subCursor == 1) {
                    if (animTick % 4 > 2) {
                        g.drawFrame(uiImages.getImage(), 56, x + cursorPositions[skillCursor * 2] - 6,
                                y + cursorPositions[skillCursor * 2 + 1] - 5, 0);
                    } else {
                        g.drawFrame(uiImages.getImage(), 55, x + cursorPositions[skillCursor * 2] - 4,
                                y + cursorPositions[skillCursor * 2 + 1] - 3, 0);
                    }
                }
                g.setColor(0xFFFFFF);
                TextRenderer.drawText(g, heroStateText[22 + skillCursor], x + 25, y + 170, 0);
                switch (skillCursor) {
                    case 0:
                        TextRenderer.drawText(g, heroStateText[29], x + 25, y + 185, 0);
                        break;
                    case 1:
                        if (GameController2.stats[GameController2.levelIndex] >= 3) {
                            TextRenderer.drawText(g, heroStateText[29], x + 25, y + 185, 0);
                            break;
                        }
                        if (GameController.textBox.isEmpty()) {
                            GameController.textBox.setText(heroStateText[33], 132, 30, false, -1);
                        } else {
                            GameController.textBox.drawPage(g, x + 25, y + 185);
                        }
                        // The purchase soft key shows only when GameLauncher.dataLoaded is not 0,
                        // the same condition handleStatusKey checks.
                        if (GameLauncher.dataLoaded != 0) {
                            uiImages.drawGroup(g, 51, null, 0, GameData.screenHeight - 20);
                        }
                        break;
                    case 2:
                        if (GameController2.stats[GameController2.levelIndex] >= 8) {
                            TextRenderer.drawText(g, heroStateText[29], x + 25, y + 185, 0);
                            break;
                        }
                        if (GameController.textBox.isEmpty()) {
                            GameController.textBox.setText(heroStateText[34], 132, 30, false, -1);
                        } else {
                            GameController.textBox.drawPage(g, x + 25, y + 185);
                        }
                        if (GameLauncher.dataLoaded != 0) {
                            uiImages.drawGroup(g, 51, null, 0, GameData.screenHeight - 20);
                        }
                        break;
                    case 3:
                        if (GameController2.stats[GameController2.levelIndex] >= 15) {
                            TextRenderer.drawText(g, heroStateText[29], x + 25, y + 185, 0);
                            break;
                        }
                        if (GameController.textBox.isEmpty()) {
                            GameController.textBox.setText(heroStateText[35], 132, 30, false, -1);
                        } else {
                            GameController.textBox.drawPage(g, x + 25, y + 185);
                        }
                        if (GameLauncher.dataLoaded != 0) {
                            uiImages.drawGroup(g, 51, null, 0, GameData.screenHeight - 20);
                        }
                        break;
                    case 4:
                        if (GameController.textBox.isEmpty()) {
                            GameController.textBox.setText(heroStateText[30], 132, 30, false, -1);
                            break;
                        }
                        GameController.textBox.drawPage(g, x + 25, y + 185);
                        break;
                    case 5:
                        if (GameController.textBox.isEmpty()) {
                            GameController.textBox.setText(heroStateText[31], 132, 30, false, -1);
                            break;
                        }
                        GameController.textBox.drawPage(g, x + 25, y + 185);
                        break;
                    case 6:
                        if (GameController2.stats[GameController2.bagIndex] >= 1) {
                            if (GameController.textBox.isEmpty()) {
                                GameController.textBox.setText(heroStateText[32], 132, 30, false, -1);
                                break;
                            }
                            GameController.textBox.drawPage(g, x + 25, y + 185);
                            break;
                        }
                        TextRenderer.drawText(g, heroStateText[36], x + 25, y + 185, 0);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                uiImages.drawGroup(g, 13, null, x, y);
                g.setRgb(255, 0, 0);
                TextRenderer.drawText(g, heroStateText[19], GameData.screenWidth / 2, y + 35, 17);
                TextRenderer.drawText(g, heroStateText[20], GameData.screenWidth / 2, y + 90, 17);
                // Tab 3 shows the task at taskIndex only while TaskManager reports an active task;
                // its mission id indexes both the name and the explanation tables.
                if (TaskManager.getActiveCount() != 0) {
                    g.setRgb(141, 213, 243);
                    TextRenderer.drawText(g, taskNameText[TaskManager.getMissionId(taskIndex)], GameData.screenWidth / 2, y + 60, 17);
                    if (GameController.textBox.isEmpty()) {
                        GameController.textBox.setText(taskExplainText[TaskManager.getMissionId(taskIndex)], 120, 60, false, 1);
                        break;
                    }
                    GameController.textBox.render(g, x + 33, y + 115, -1, 60, true);
                }
                break;
            case 4:
                uiImages.drawGroup(g, 14, null, x, y);
                g.setRgb(255, 255, 255);
                for (int row = 0; row < compoundList.height; row++) {
                    for (int col = 0; col < compoundList.width; col++) {
                        // compoundIndex is overwritten for every cell here and set to the list
                        // position after the loop.
                        compoundIndex = compoundList.cellIndex(col, row);
                        int product = compoundList.field(compoundIndex, 1);
                        if (compoundList.column() == col && compoundList.row() == row) {
                            if (animTick % 4 > 2) {
                                g.drawFrame(uiImages.getImage(), 53, x + 17, y + 43 + 26 * row, 0);
                            } else {
                                g.drawFrame(uiImages.getImage(), 53, x + 19, y + 43 + 26 * row, 0);
                            }
                        }
                        int cellX = x + 64;
                        int cellY = y + 45 + row * 25;
                        g.setRgb(255, 255, 255);
                        if (compoundIndex >= 0) {
                            TextRenderer.drawText(g, GoodsRegistry.valuesAt(product, 1), cellX, cellY, 0);
                            g.drawFrame(curseIcons, GoodsRegistry.indexAt(product, 4), cellX - 20, cellY, 0);
                        }
                    }
                }
                // This position is the recipe that a confirm key crafts.
                compoundIndex = compoundList.position();
                g.drawFrame(uiImages.getImage(), 57, x + 147, y + 62 + 27 * compoundIndex / (compoundList.recipeCount() - 1), 0);
                TextRenderer.drawText(g, heroStateText[12], x + 22, y + 120, 0);
                TextRenderer.drawText(g, GoodsRegistry.valuesAt(compoundList.field(compoundIndex, 1), 2), x + 60, y + 120, 0);
                TextRenderer.drawText(g, heroStateText[11], x + 25, y + 160, 0);
                // Ingredients are laid out two per row: i % 2 picks a column 70 px apart and i / 2
                // a row 15 px apart, so ingredient 3 lands at x + 95, y + 190. Each is grey when
                // the bag holds fewer than the recipe needs.
                for (int i = 0; i < compoundList.field(compoundIndex, 5); i++) {
                    if (bag.totalOf(compoundList.itemIdAt(compoundIndex, i)) >= compoundList.itemAmountAt(compoundIndex, i)) {
                        g.setRgb(255, 255, 255);
                    } else {
                        g.setRgb(150, 150, 150);
                    }
                    TextRenderer.drawText(g, GoodsRegistry.valuesAt(compoundList.itemIdAt(compoundIndex, i), 1),
                            x + 25 + i % 2 * 70, y + 175 + i / 2 * 15, 0);
                    TextRenderer.drawText(g, heroStateText[13], x + 70 + i % 2 * 70, y + 175 + i / 2 * 15, 0);
                    TextRenderer.drawNumber(g, compoundList.itemAmountAt(compoundIndex, i), x + 80 + i % 2 * 70,
                            y + 175 + i / 2 * 15, 1, false);
                }
                if (showingWarn) {
                    uiImages.drawGroup(g, 37, null, 0, GameData.screenHeight - 20);
                    uiImages.drawGroup(g, 30, null, (GameData.screenWidth - 128) >> 1, (GameData.screenHeight - 60) >> 1);
                    g.setRgb(255, 255, 255);
                    TextRenderer.drawText(g, heroStateText[15], GameData.screenWidth >> 1, (GameData.screenHeight >> 1) - 10, 17);
                    break;
                }
                if (showingDone) {
                    uiImages.drawGroup(g, 37, null, 0, GameData.screenHeight - 20);
                    uiImages.drawGroup(g, 30, null, (GameData.screenWidth - 128) >> 1, (GameData.screenHeight - 60) >> 1);
                    g.setRgb(255, 255, 255);
                    TextRenderer.drawText(g, heroStateText[14], GameData.screenWidth >> 1, (GameData.screenHeight >> 1) - 10, 17);
                    break;
                }
                if (showingConfirm) {
                    uiImages.drawGroup(g, 37, null, 0, GameData.screenHeight - 20);
                    uiImages.drawGroup(g, 38, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
                    uiImages.drawGroup(g, 30, null, (GameData.screenWidth - 128) >> 1, (GameData.screenHeight - 60) >> 1);
                    g.setRgb(255, 255, 255);
                    TextRenderer.drawText(g, heroStateText[37], GameData.screenWidth >> 1, (GameData.screenHeight >> 1) - 10, 17);
                    break;
                }
                uiImages.drawGroup(g, 44, null, 0, GameData.screenHeight - 20);
                break;
            case 5:
                uiImages.drawGroup(g, 15, null, x, y);
                g.setRgb(255, 255, 255);
                for (int row = 0; row < itemList.height; row++) {
                    for (int col = 0; col < itemList.width; col++) {
                        itemListIndex = itemList.itemIdAt(col, row);
                        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
                        if (itemList.column() == col && itemList.row() == row) {
                            if (animTick % 4 > 2) {
                                g.drawFrame(uiImages.getImage(), 53, x + 20, y + 43 + 22 * row, 0);
                            } else {
                                g.drawFrame(uiImages.getImage(), 53, x + 22, y + 43 + 22 * row, 0);
                            }
                        }
                        int cellX = x + 50;
                        int cellY = y + 45 + row * 22;
                        g.setRgb(255, 255, 255);
                        if (itemListIndex >= 0) {
                            TextRenderer.drawText(g, GoodsRegistry.valuesAt(itemListIndex, 1), cellX, cellY, 0);
                        }
                        // Goods field 4 indexes purchased, choosing group 45 when the flag is set
                        // and 46 when it is not.
                        if (!purchased[GoodsRegistry.indexAt(itemListIndex, 4)]) {
                            uiImages.drawGroup(g, 46, null, cellX + 45, cellY - 3);
                        } else {
                            uiImages.drawGroup(g, 45, null, cellX + 45, cellY - 3);
                        }
                    }
                }
                g.setRgb(255, 255, 255);
                itemListIndex = itemList.position();
                g.drawFrame(uiImages.getImage(), 57, x + 147, y + 62 + 27 * itemListIndex / (itemList.entryCount() - 1), 0);
                TextRenderer.drawText(g, heroStateText[9], x + 25, y + 110, 0);
                TextRenderer.drawText(g, GoodsRegistry.valuesAt(itemList.currentId(), 2), x + 25, y + 125, 0);
                if (GameController.textBox.isEmpty()) {
                    // The description comes from heroStateText at the list position, and positions
                    // 0 to 3 also show the gold stat.
                    GameController.textBox.setText(heroStateText[itemListIndex], 130, 60, false, -1);
                    break;
                }
                GameController.textBox.drawPage(g, x + 25, y + 155);
                if (itemListIndex < 4) {
                    TextRenderer.drawNumber(g, GameController2.stats[GameController2.goldIndex], x + 110, y + 185, 3, false);
                }
                break;
            default:
                break;
        }
        // The back soft key is drawn for every tab, on the side that mirrorLayers chooses.
        if (GameController.mirrorLayers) {
            uiImages.drawGroup(g, 43, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
            return;
        }
        uiImages.drawGroup(g, 43, null, 0, GameData.screenHeight - 20);
    }

    /**
     * Draws the HUD bars by clipping full-length images: HP uses 75 px, energy 81 px and the third
     * bar 76 px. HP 150 of 300 clips to 75 * 150 / 300 = 37 px. The clip is reset before the
     * numbers so they are not cut off.
     */
    private void renderHud(Painter g) {
        g.drawFrame(uiImages.getImage(), 49, 0, 0, 0);
        g.setClip(39, 8, 75 * GameController2.stats[GameController2.hpIndex] / GameController2.stats[GameController2.maxHpIndex], 5);
        g.drawFrame(uiImages.getImage(), 50, 39, 8, 0);
        g.setClip(34, 14, 81 * GameController2.stats[GameController2.energyIndex] / GameController2.stats[GameController2.maxEnergyIndex], 5);
        g.drawFrame(uiImages.getImage(), 51, 34, 14, 0);
        g.setClip(38, 20, 76 * GameController2.stats[GameController2.equipIndex] / GameController2.stats[GameController2.zoomIndex], 5);
        g.drawFrame(uiImages.getImage(), 52, 38, 20, 0);
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.drawNumber(GameController2.stats[GameController2.levelIndex], numberSprites[3], 0, 6, 9, 27, 10, 3);
        g.drawNumber(GameController2.stats[GameController2.hpIndex], numberSprites[2], 0, 4, 5, 78, 8, 24);
        g.drawFrame(numberSprites[2], 10, 80, 8, 17);
        g.drawNumber(GameController2.stats[GameController2.maxHpIndex], numberSprites[2], 0, 4, 5, 83, 8, 20);
        g.drawNumber(GameController2.stats[GameController2.energyIndex], numberSprites[2], 0, 4, 5, 78, 14, 24);
        g.drawFrame(numberSprites[2], 10, 80, 14, 17);
        g.drawNumber(GameController2.stats[GameController2.maxEnergyIndex], numberSprites[2], 0, 4, 5, 83, 14, 20);
        g.drawNumber(GameController2.stats[GameController2.equipIndex], numberSprites[2], 0, 4, 5, 78, 20, 24);
        g.drawFrame(numberSprites[2], 10, 80, 20, 17);
        g.drawNumber(GameController2.stats[GameController2.zoomIndex], numberSprites[2], 0, 4, 5, 83, 20, 20);
        // The action icons are hidden while a scripted menu is open, and the fourth one needs the
        // bag stat at 1 or more.
        if (!GameController2.inMenu) {
            uiImages.drawGroup(g, 47, null, 65, GameData.screenHeight - 23);
            uiImages.drawGroup(g, 48, null, 95, GameData.screenHeight - 23);
            uiImages.drawGroup(g, 49, null, 125, GameData.screenHeight - 23);
            if (GameController2.stats[GameController2.bagIndex] >= 1) {
                uiImages.drawGroup(g, 50, null, 155, GameData.screenHeight - 23);
            }
        }
    }

    /**
     * Type 0 loads curses, 1 achievements, and 2 or 3 the shop list; all share itemList. Failures
     * are ignored, so itemList keeps the list it held before.
     */
    private static void loadItemList(int type) {
        try {
            if (type == 0) {
                itemList = new ItemList("/curse.bin");
            } else if (type == 1) {
                itemList = new ItemList("/achievement.bin");
            } else if (type == 2) {
                itemList = new ItemList("/shop.bin");
            } else if (type == 3) {
                itemList = new ItemList("/shop.bin");
            }
            // Every list opens with the same view configuration, and textBox is cleared so the
            // first entry's text is laid out on the next frame.
            itemList.configure(1, 3, false);
            GameController.textBox.clearText();
        } catch (Exception e) {
        }
    }

    public static void loadQuestion(int id) {
        questionText = TextRenderer.loadTextTable("/string/question" + id + ".str");
        GameController.textBox.clearText();
        GameController.textBox.setText(questionText[1], 120, 45, true, 1);
        answerIndex = 0;
    }

    private static void renderQuestion(Painter g) {
        int x = (GameData.screenWidth - 178) >> 1;
        int y = (GameData.screenHeight - 200) >> 1;
        uiImages.drawGroup(g, 20, null, x, y);
        g.setRgb(255, 255, 255);
        TextRenderer.drawText(g, questionText[0], GameData.screenWidth >> 1, y + 50, 17);
        GameController.textBox.render(g, x + 30, y + 70, -1, 45, true);
        TextRenderer.drawText(g, questionText[2], x + 60, y + 140, 0);
        TextRenderer.drawText(g, questionText[3], x + 60, y + 160, 0);
        TextRenderer.drawText(g, questionText[4], x + 60, y + 180, 0);
        g.drawFrame(uiImages.getImage(), 53, x + 30, y + 138 + answerIndex * 20, 0);
    }

    /**
     * Answer keys wrap through 0 to 2. Confirming answer 1 shakes the screen and runs the _0
     * branch of the door script for NPC 200, 201 or 202; any other answer runs the _1 branch;
     * other NPC ids just close the panel. Key 13 closes without running a script.
     */
    private static void handleQuestionKey(int key) {
        if (key == 14 || key == 0) {
            answerIndex = (--answerIndex < 0 ? 2 : answerIndex);
        } else if (key == 15 || key == 1) {
            answerIndex = (++answerIndex > 2 ? 0 : answerIndex);
        } else if (key == 18 || key == 4 || key == 12) {
            if (answerIndex == 1) {
                GameController.textBox.clearText();
                setStage((byte) 0);
                GameData.tileMap.startShake((byte) 2, (byte) 0, (byte) -10, (short) 10);
                if (GameController2.selectedNpcId == 200) {
                    ScriptCommands.runScript("DoorEvent_0", "DoorEvent_0_0");
                } else if (GameController2.selectedNpcId == 201) {
                    ScriptCommands.runScript("DoorEvent_1", "DoorEvent_1_0");
                } else if (GameController2.selectedNpcId == 202) {
                    ScriptCommands.runScript("DoorEvent_2", "DoorEvent_2_0");
                }
            } else {
                GameController.textBox.clearText();
                setStage((byte) 0);
                if (GameController2.selectedNpcId == 200) {
                    ScriptCommands.runScript("DoorEvent_0", "DoorEvent_0_1");
                } else if (GameController2.selectedNpcId == 201) {
                    ScriptCommands.runScript("DoorEvent_1", "DoorEvent_1_1");
                } else if (GameController2.selectedNpcId == 202) {
                    ScriptCommands.runScript("DoorEvent_2", "DoorEvent_2_1");
                }
            }
        } else if (key == 13) {
            GameController.textBox.clearText();
            setStage((byte) 0);
        }
    }

    /**
     * Page 1 performs the save while it is drawn. saveSlot ends by setting savePage to 2, so the
     * write happens on a single frame.
     */
    private void renderSavePanel(Painter g) {
        int x = (GameData.screenWidth - 180) >> 1;
        int y = (GameData.screenHeight - 200) >> 1;
        if (savePage == 0) {
            uiImages.drawGroup(g, 21, null, x, y);
        } else if (savePage == 1) {
            uiImages.drawGroup(g, 30, null, (GameData.screenWidth - 128) >> 1, (GameData.screenHeight - 60) >> 1);
            g.setColor(0xFFFFFF);
            TextRenderer.drawText(g, heroStateText[38], GameData.screenWidth >> 1, (GameData.screenHeight - 20) >> 1, 17);
            saveGame();
            saveSlot();
        } else if (savePage == 2) {
            uiImages.drawGroup(g, 30, null, (GameData.screenWidth - 128) >> 1, (GameData.screenHeight - 60) >> 1);
            g.setColor(0xFFFFFF);
            TextRenderer.drawText(g, heroStateText[39], GameData.screenWidth >> 1, (GameData.screenHeight - 20) >> 1, 17);
        }
        if (savePage != 1) {
            if (GameController.mirrorLayers) {
                uiImages.drawGroup(g, 37, null, 0, GameData.screenHeight - 20);
                uiImages.drawGroup(g, 43, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
                return;
            }
            uiImages.drawGroup(g, 43, null, 0, GameData.screenHeight - 20);
            uiImages.drawGroup(g, 37, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
        }
    }

    /**
     * Page 0: keys 14, 0, 15 and 1 do nothing, confirm keys start saving, and 13 closes. Page 1
     * ignores keys. Page 2 closes on a confirm key or 13. Closing resets savePage to 0 for the
     * next visit.
     */
    private void handleSaveKey(int key) {
        if (savePage == 0) {
            if (key == 14 || key == 0 || key == 15 || key == 1) {
                return;
            }
            if (key == 18 || key == 4 || key == 12) {
                savePage = 1;
                return;
            }
            if (key != 13) {
                return;
            }
        } else if (savePage != 2 || key != 18 && key != 4 && key != 12 && key != 13) {
            return;
        }
        setStage((byte) 0);
        savePage = 0;
    }

    private static void releaseShop() {
        shopText = null;
        GameController.textBox.clearText();
        System.gc();
    }

    /**
     * Opens the buy side: the shop text, the shop list in itemList and an empty description box.
     * The callers then set stage 6.
     */
    public static void openShop() {
        shopMode = 1;
        shopText = TextRenderer.loadTextTable("/string/shop.str");
        loadItemList(2);
        GameController.textBox.clearText();
    }

    private void renderShopPage(Painter g) {
        switch (shopMode) {
            case 0:
                return;
            case 1:
                renderBuyPanel(g);
                return;
            case 2:
                renderSellPanel(g);
                break;
            default:
                break;
        }
    }

    /**
     * Shop keys: switching sides and leaving are handled here, and the key is then also passed to
     * the handler of the open side.
     */
    private void handlePageKey(int key) {
        if (key == 16 || key == 2) {
            if (sellMode == 0 && buyMode == 0) {
                // Keys 16/2 and 17/3 switch sides only while no quantity or confirm box is open.
                // shopMode wraps within 1 and 2, so 1 minus one gives 0, which becomes 2. The buy
                // side reloads the shop list and the sell side resets the bag view.
                shopMode = (--shopMode < 1 ? 2 : shopMode);
                if (shopMode == 1) {
                    loadItemList(2);
                } else {
                    bag.configure(1, 3, false);
                }
            }
        } else if (key == 17 || key == 3) {
            if (sellMode == 0 && buyMode == 0) {
                shopMode = (++shopMode > 2 ? 1 : shopMode);
                if (shopMode == 1) {
                    loadItemList(2);
                } else {
                    bag.configure(1, 3, false);
                }
            }
        } else if (key == 13 && sellMode == 0 && buyMode == 0) {
            setStage((byte) 0);
            releaseShop();
            if (GameLauncher.dataLoaded != 0 && !purchasedRevive) {
                pendingAction = 3;
                triggerAction();
            }
        }
        // The same key then goes to the open side. A 13 that closed the shop arrives there with
        // the mode at 0, where 13 does nothing.
        switch (shopMode) {
            case 0:
                return;
            case 1:
                handleBuySelect(key);
                return;
            case 2:
                handleSellSelect(key);
                break;
            default:
                break;
        }
    }

    /**
     * Sell side: bag rows with icon, name and count, the sale price and description of the
     * selected item, then the box for the current sellMode. The sale price is half of goods field
     * 3, rounded down by the shift: 31 gives 15.
     */
    private void renderSellPanel(Painter g) {
        int x = (GameData.screenWidth - 176) >> 1;
        int y = (GameData.screenHeight - 200) >> 1;
        uiImages.drawGroup(g, 17, null, x, y);
        g.setRgb(255, 255, 255);
        g.drawNumber(ItemBag.gold, numberSprites[3], 0, 6, 11, x + 80, y + 138, 0);
        for (int row = 0; row < bag.height; row++) {
            for (int col = 0; col < bag.width; col++) {
                int itemId = bag.itemIdAt(col, row);
                if (bag.column() == col && bag.row() == row && bag.filteredCount() > 0) {
                    if (animTick % 4 > 2) {
                        g.drawFrame(uiImages.getImage(), 53, x + 17, y + 60 + 26 * row, 0);
                    } else {
                        g.drawFrame(uiImages.getImage(), 53, x + 19, y + 60 + 26 * row, 0);
                    }
                }
                int cellX = x + 45;
                int cellY = y + 62 + row * 26;
                g.setRgb(255, 255, 255);
                if (itemId >= 0) {
                    TextRenderer.drawText(g, GoodsRegistry.valuesAt(itemId, 1), cellX + 30, cellY, 0);
                    g.drawFrame(itemIcons, GoodsRegistry.indexAt(itemId, 4), cellX, cellY, 0);
                    g.drawNumber(bag.itemCountAt(col, row), numberSprites[4], 0, 5, 9, cellX + 20, cellY + 9, 0);
                }
            }
        }
        // The description is laid out when textBox is empty and drawn on later frames, as in the
        // status panel.
        if (bag.filteredCount() != 0) {
            int index = bag.position();
            if (bag.filteredCount() != 1) {
                g.drawFrame(uiImages.getImage(), 57, x + 142, y + 78 + 27 * index / (bag.filteredCount() - 1), 0);
            } else {
                g.drawFrame(uiImages.getImage(), 57, x + 142, y + 78 + 27, 0);
            }
            TextRenderer.drawText(g, shopText[2], x + 25, y + 160, 0);
            TextRenderer.drawNumber(g, GoodsRegistry.indexAt(bag.currentItemId(), 3) >> 1, x + 70, y + 160, 4, false);
            if (GameController.textBox.isEmpty()) {
                GameController.textBox.setText(GoodsRegistry.valuesAt(bag.currentItemId(), 2), 135, 15, true, 1);
            } else {
                GameController.textBox.render(g, x + 25, y + 175, -1, 15, true);
            }
        }
        switch (sellMode) {
            case 0:
                // animTick advances only in list mode here, so the row cursor stops blinking while
                // a box is open.
                animTick++;
                if (animTick > 100) {
                    animTick = 0;
                }
                break;
            case 1:
                uiImages.drawGroup(g, 18, null, x + 38, y + 70);
                // sellPrice is computed while the quantity box is drawn, and the confirm key uses
                // the value from the last frame. Example: field 3 of 30 and a quantity of 4 give
                // 15 × 4 = 60.
                sellPrice = (GoodsRegistry.indexAt(bag.currentItemId(), 3) >> 1) * sellStep;
                g.drawNumber(sellStep, numberSprites[3], 0, 6, 11, x + 38 + 66, y + 70 + 16, 17);
                g.setRgb(255, 255, 255);
                TextRenderer.drawText(g, shopText[2], x + 38 + 10, y + 70 + 40, 0);
                g.setRgb(255, 255, 255);
                TextRenderer.drawNumber(g, sellPrice, x + 38 + 50, y + 70 + 40, 6, false);
                break;
            case 2:
                uiImages.drawGroup(g, 30, null, (GameData.screenWidth - 128) >> 1, (GameData.screenHeight - 60) >> 1);
                g.setRgb(255, 255, 255);
                TextRenderer.drawText(g, shopText[7], ((GameData.screenWidth - 128) >> 1) + 50,
                        ((GameData.screenHeight - 60) >> 1) + 15, 17);
                break;
            case 3:
                uiImages.drawGroup(g, 30, null, (GameData.screenWidth - 128) >> 1, (GameData.screenHeight - 60) >> 1);
                g.setRgb(255, 255, 255);
                TextRenderer.drawText(g, shopText[8], ((GameData.screenWidth - 128) >> 1) + 50,
                        ((GameData.screenHeight - 60) >> 1) + 15, 17);
                break;
            default:
                break;
        }
        if (GameController.mirrorLayers) {
            uiImages.drawGroup(g, 37, null, 0, GameData.screenHeight - 20);
            uiImages.drawGroup(g, 43, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
            return;
        }
        uiImages.drawGroup(g, 43, null, 0, GameData.screenHeight - 20);
        uiImages.drawGroup(g, 37, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
    }

    /**
     * Sell keys move through the sellMode steps: the list scrolls, the quantity changes within its
     * bounds, confirm steps forward and 13 steps back.
     */
    private void handleSellSelect(int key) {
        if (key == 14 || key == 0) {
            switch (sellMode) {
                case 0:
                    if (bag.slotsUsed() > 0) {
                        bag.pageUp(bag.width);
                        GameController.textBox.clearText();
                    }
                    break;
                case 1:
                    if (sellStep != 1) {
                        sellStep--;
                    }
                    break;
                default:
                    break;
            }
        } else if (key == 15 || key == 1) {
            switch (sellMode) {
                case 0:
                    if (bag.slotsUsed() > 0) {
                        bag.pageDown(bag.width);
                        GameController.textBox.clearText();
                    }
                    break;
                case 1:
                    // The quantity runs from 1 up to the number in the selected slot.
                    if (sellStep != bag.currentCount()) {
                        sellStep++;
                    }
                    break;
                default:
                    break;
            }
        } else if (key == 12 || key == 18 || key == 4) {
            switch (sellMode) {
                case 0:
                    if (bag.slotsUsed() > 0) {
                        sellMode = 1;
                        sellStep = 1;
                    }
                    break;
                case 1:
                    sellMode = 2;
                    break;
                // Confirming the sale adds the sellPrice computed on the last drawn frame and
                // removes sellStep of the item; the price and quantity then reset for the next
                // sale.
                case 2:
                    ItemBag.gold += sellPrice;
                    bag.removeItem(bag.currentItemId(), sellStep);
                    GameController.textBox.clearText();
                    sellMode = 3;
                    sellPrice = 0;
                    sellStep = 1;
                    break;
                case 3:
                    sellMode = 0;
                    break;
                default:
                    break;
            }
        } else if (key == 13) {
            // Key 13 steps back one box: quantity to list, confirm to quantity, sold to list.
            switch (sellMode) {
                case 0:
                    break;
                case 1:
                    sellMode = 0;
                    break;
                case 2:
                    sellMode = 1;
                    break;
                case 3:
                    sellMode = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Buy side: shop rows with icon and name, the full goods field 3 as unit price, the
     * description, then the box for the current buyMode.
     */
    private void renderBuyPanel(Painter g) {
        int x = (GameData.screenWidth - 176) >> 1;
        int y = (GameData.screenHeight - 200) >> 1;
        uiImages.drawGroup(g, 16, null, x, y);
        g.setRgb(255, 255, 255);
        g.drawNumber(ItemBag.gold, numberSprites[3], 0, 6, 11, x + 80, y + 138, 0);
        for (int row = 0; row < itemList.height; row++) {
            for (int col = 0; col < itemList.width; col++) {
                int itemId = itemList.itemIdAt(col, row);
                if (itemList.column() == col && itemList.row() == row) {
                    if (animTick % 4 > 2) {
                        g.drawFrame(uiImages.getImage(), 53, x + 17, y + 60 + 26 * row, 0);
                    } else {
                        g.drawFrame(uiImages.getImage(), 53, x + 19, y + 60 + 26 * row, 0);
                    }
                }
                int cellX = x + 45;
                int cellY = y + 62 + row * 26;
                g.setRgb(255, 255, 255);
                if (itemId >= 0) {
                    TextRenderer.drawText(g, GoodsRegistry.valuesAt(itemId, 1), cellX + 20, cellY, 0);
                    g.drawFrame(itemIcons, GoodsRegistry.indexAt(itemId, 4), cellX, cellY, 0);
                }
            }
        }
        int index = itemList.position();
        // The thumb offset is 27 * position / (entryCount - 1); with 4 entries, position 3 sits 27
        // px down.
        g.drawFrame(uiImages.getImage(), 57, x + 142, y + 78 + 27 * index / (itemList.entryCount() - 1), 0);
        TextRenderer.drawText(g, shopText[2], x + 25, y + 160, 0);
        TextRenderer.drawNumber(g, GoodsRegistry.indexAt(itemList.currentId(), 3), x + 70, y + 160, 4, false);
        if (GameController.textBox.isEmpty()) {
            GameController.textBox.setText(GoodsRegistry.valuesAt(itemList.currentId(), 2), 135, 15, true, 1);
        } else {
            GameController.textBox.render(g, x + 25, y + 175, -1, 15, true);
        }
        switch (buyMode) {
            case 0:
                animTick++;
                if (animTick > 100) {
                    animTick = 0;
                }
                break;
            case 1:
                uiImages.drawGroup(g, 18, null, x + 38, y + 70);
                // buyPrice is set only here, during the draw pass, and the confirm key reads it.
                // A frame must therefore be drawn after buyStep changes. The price is drawn grey
                // when gold does not cover it.
                buyPrice = GoodsRegistry.indexAt(itemList.currentId(), 3) * buyStep;
                g.drawNumber(buyStep, numberSprites[3], 0, 6, 11, x + 38 + 66, y + 70 + 16, 17);
                g.setRgb(255, 255, 255);
                TextRenderer.drawText(g, shopText[2], x + 38 + 10, y + 70 + 40, 0);
                if (buyPrice > ItemBag.gold) {
                    g.setRgb(150, 150, 150);
                } else {
                    g.setRgb(255, 255, 255);
                }
                TextRenderer.drawNumber(g, buyPrice, x + 38 + 50, y + 70 + 40, 6, false);
                break;
            case 2:
                uiImages.drawGroup(g, 30, null, (GameData.screenWidth - 128) >> 1, (GameData.screenHeight - 60) >> 1);
                g.setRgb(255, 255, 255);
                TextRenderer.drawText(g, shopText[4], ((GameData.screenWidth - 128) >> 1) + 50,
                        ((GameData.screenHeight - 60) >> 1) + 15, 17);
                break;
            case 3:
                uiImages.drawGroup(g, 30, null, (GameData.screenWidth - 128) >> 1, (GameData.screenHeight - 60) >> 1);
                g.setRgb(255, 255, 255);
                TextRenderer.drawText(g, shopText[5], ((GameData.screenWidth - 128) >> 1) + 50,
                        ((GameData.screenHeight - 60) >> 1) + 15, 17);
                break;
            default:
                break;
        }
        if (GameController.mirrorLayers) {
            uiImages.drawGroup(g, 37, null, 0, GameData.screenHeight - 20);
            uiImages.drawGroup(g, 43, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
            return;
        }
        uiImages.drawGroup(g, 43, null, 0, GameData.screenHeight - 20);
        uiImages.drawGroup(g, 37, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
    }

    /**
     * Buy keys move through the buyMode steps as selling does. The purchase itself happens on the
     * confirm key in mode 1, using the price drawn on the last frame.
     */
    private void handleBuySelect(int key) {
        if (key == 14 || key == 0) {
            switch (buyMode) {
                case 0:
                    itemList.pageUp(itemList.width);
                    GameController.textBox.clearText();
                    break;
                case 1:
                    if (buyStep != 1) {
                        buyStep--;
                    }
                    break;
                default:
                    break;
            }
        } else if (key == 15 || key == 1) {
            switch (buyMode) {
                case 0:
                    itemList.pageDown(itemList.width);
                    GameController.textBox.clearText();
                    break;
                case 1:
                    // The buy quantity stops at 99.
                    if (buyStep != 99) {
                        buyStep++;
                    }
                    break;
                default:
                    break;
            }
        } else if (key == 12 || key == 18 || key == 4) {
            switch (buyMode) {
                case 0:
                    buyMode = 1;
                    buyStep = 1;
                    break;
                case 1:
                    // A successful buy takes the gold, adds the items and reports each unit
                    // separately to TaskManager.completeByItem, so buying 3 counts three times.
                    if (ItemBag.gold >= buyPrice) {
                        ItemBag.gold -= buyPrice;
                        bag.addItem(itemList.currentId(), buyStep);
                        for (int i = 0; i < buyStep; i++) {
                            TaskManager.completeByItem(itemList.currentId());
                        }
                        buyMode = 2;
                        buyPrice = 0;
                        buyStep = 1;
                    } else {
                        buyMode = 3;
                        sellFailCount++;
                        buyPrice = 0;
                        buyStep = 1;
                    }
                    break;
                case 2:
                    buyMode = 0;
                    break;
                case 3:
                    // sellFailCount rises on each refused buy. After the third refusal it exceeds
                    // 2, and dismissing that refusal resets it and offers purchase 4.
                    if (sellFailCount > 2 && GameLauncher.dataLoaded != 0) {
                        sellFailCount = 0;
                        buyMode = 0;
                        pendingAction = 4;
                        triggerAction();
                    } else {
                        buyMode = 0;
                    }
                    break;
                default:
                    break;
            }
        } else if (key == 13) {
            switch (buyMode) {
                case 0:
                    break;
                case 1:
                    buyMode = 0;
                    break;
                case 2:
                    buyMode = 0;
                    break;
                case 3:
                    buyMode = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Floating text entries: value is the number to show, with 0 meaning a cue text line. style
     * picks the style: 1 is a large number rising 4 px per frame, 2 is cue text 9, and anything
     * else is a small number rising 2 px. lane drifts the entry right when 0 and left when 2.
     * Positions are world coordinates, shifted by the camera. Each entry is dropped after 21
     * frames.
     */
    private void renderFloatingText(Painter g) {
        g.setRgb(255, 0, 0);
        for (int i = 0; i < floatingTexts.size(); ++i) {
            FloatingText item = (FloatingText) floatingTexts.elementAt(i);
            // Entries with a nonzero value are drawn at their world position minus the camera and
            // then moved, so each frame both draws and animates them.
            if (item.value != 0) {
                if (item.style == 1) {
                    g.drawNumber(item.value, numberSprites[0], 10, 19, 22, item.posX - TileMap.getCameraX(),
                            item.posY - TileMap.getCameraY(), 17);
                } else if (item.style == 2) {
                    g.setRgb(255, 255, 0);
                    TextRenderer.drawText(g, cueText[9], item.posX - TileMap.getCameraX() - 30, item.posY - TileMap.getCameraY(), 0);
                } else {
                    g.drawNumber(item.value, numberSprites[1], 10, 9, 11, item.posX - TileMap.getCameraX(),
                            item.posY - TileMap.getCameraY(), 17);
                }
                if (item.lane == 0) {
                    item.posX += 2;
                } else if (item.lane == 2) {
                    item.posX -= 2;
                }
                if (item.style == 1) {
                    item.posY -= 4;
                } else {
                    item.posY -= 2;
                }
            } else {
                g.setRgb(255, 255, 0);
                // Entries with value 0 are cue lines drawn at a fixed screen spot, using style as
                // the cue.str line.
                TextRenderer.drawText(g, cueText[item.style], 5, 80, 0);
            }
            // Entries age one step per drawn frame. After a removal, i is stepped back so the
            // element that shifted into slot i is not skipped.
            item.age++;
            if (item.age > 20) {
                floatingTexts.removeElement(item);
                i--;
            }
        }
        for (int i = 0; i < cueLines.size(); ++i) {
            FloatingText item = (FloatingText) cueLines.elementAt(i);
            if (item.value == 0) {
                g.setRgb(255, 255, 0);
                // Each cue line is drawn 18 px below the previous one, by its index in the list.
                TextRenderer.drawText(g, cueText[item.style], 5, 80 + i * 18, 0);
            }
            item.age++;
            if (item.age > 20) {
                cueLines.removeElement(item);
                i--;
            }
        }
    }

    private void resetFirstStep() {
        firstStep = true;
    }

    private void renderHintText(Painter g) {
        if (firstStep) {
            g.setColor(0xFFFF00);
            TextRenderer.drawText(g, cueText[11], GameData.screenWidth - cueText[11].length * 15, 40, 0);
        }
    }

    /**
     * The hint shows only in the listed scene groups and only until TileLogic.showCounter reaches
     * that group's limit; in group 12, for example, it shows while the counter is below 11. Group
     * 10 also needs GameController2.done[5]. Nothing shows in a scripted menu or during a wipe.
     */
    private void renderHintWhen(Painter g) {
        if (GameController2.inMenu || GameCanvas.stripeWipeActive || GameCanvas.closeWipeActive) {
            return;
        }
        if (GameData.scene.getSceneGroup() == 10) {
            if ((TileLogic.showCounter >= 10) || (!GameController2.done[5])) {
                return;
            }
            renderHintText(g);
        } else if (GameData.scene.getSceneGroup() == 12) {
            if (TileLogic.showCounter >= 11) {
                return;
            }
            renderHintText(g);
        } else if (GameData.scene.getSceneGroup() == 16) {
            if (TileLogic.showCounter >= 17) {
                return;
            }
            renderHintText(g);
        } else if (GameData.scene.getSceneGroup() == 20) {
            if (TileLogic.showCounter >= 8) {
                return;
            }
            renderHintText(g);
        } else if (GameData.scene.getSceneGroup() == 25) {
            if (TileLogic.showCounter >= 10) {
                return;
            }
            renderHintText(g);
        } else if (GameData.scene.getSceneGroup() == 28) {
            if (TileLogic.showCounter >= 9) {
                return;
            }
            renderHintText(g);
        } else if (GameData.scene.getSceneGroup() == 33) {
            if (TileLogic.showCounter >= 11) {
                return;
            }
            renderHintText(g);
        } else if (GameData.scene.getSceneGroup() == 37) {
            if (TileLogic.showCounter >= 11) {
                return;
            }
            renderHintText(g);
        }
    }

    private static void renderTransition(Painter g) {
        switch (fadeMode) {
            case 1:
                SnowEffect.drawMode = 0;
                SnowEffect.drawStars(g, GameData.screenWidth, GameData.screenHeight);
                return;
            case 2:
                SnowEffect.drawMode = 1;
                SnowEffect.drawStars(g, GameData.screenWidth, GameData.screenHeight);
                break;
            case 3:
                SnowEffect.drawSnow(g, GameData.screenWidth, GameData.screenHeight);
                return;
            default:
                break;
        }
    }

    /**
     * Sets levelScale by scene group band: below 7 gives 1, below 15 gives 2, below 24 gives 4,
     * below 32 gives 6 and below 41 gives 8; group 41 or above keeps the previous value. Then, for
     * each layer-1 object, it switches tagged objects to state 1 or empties them according to
     * taskDone and storyFlags, and fills the object's enemyStats row.
     */
    private static void applyStoryFlags() {
        if (GameData.scene.getSceneGroup() < 7) {
            levelScale = 1;
        } else if (GameData.scene.getSceneGroup() < 15) {
            levelScale = 2;
        } else if (GameData.scene.getSceneGroup() < 24) {
            levelScale = 4;
        } else if (GameData.scene.getSceneGroup() < 32) {
            levelScale = 6;
        } else if (GameData.scene.getSceneGroup() < 41) {
            levelScale = 8;
        }
        System.out.println("LV=============" + levelScale);
        for (int i = 0; i < GameData.map.getLength(1); i++) {
            if (GameData.scene.getSceneGroup() == 2) {
                // Task-linked objects carry the tag n + 1 for taskDone[n], such as tag 1 for
                // taskDone[0], and go to state 1 once that task is done.
                if (GameData.map.getSpriteTag(1, i) == 1 && taskDone[0]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 3) {
                if (GameData.map.getSpriteTag(1, i) == 2 && taskDone[1]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 4) {
                // Group 4 uses object indices instead of tags: with storyFlags[0] set, object 1 is
                // emptied and object 2 goes to state 1.
                if (storyFlags[0]) {
                    if (i == 1) {
                        GameData.map.setEmpty(1, i, true);
                    } else if (i == 2) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    }
                }
            } else if (GameData.scene.getSceneGroup() == 5) {
                if (GameData.map.getSpriteTag(1, i) == 3) {
                    if (taskDone[2]) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    }
                } else if (GameData.map.getSpriteTag(1, i) == 4) {
                    if (taskDone[3]) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    }
                } else if (GameData.map.getSpriteTag(1, i) == 5 && taskDone[4]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 8) {
                // Story-linked pairs: with storyFlags[n] set, the object tagged 50 + n goes to
                // state 1 and the one tagged 100 + n is emptied, so storyFlags[1] pairs tags 51
                // and 101.
                if (storyFlags[1]) {
                    if (GameData.map.getSpriteTag(1, i) == 51) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    } else if (GameData.map.getSpriteTag(1, i) == 101) {
                        GameData.map.setEmpty(1, i, true);
                    }
                }
                if (storyFlags[2]) {
                    if (GameData.map.getSpriteTag(1, i) == 52) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    } else if (GameData.map.getSpriteTag(1, i) == 102) {
                        GameData.map.setEmpty(1, i, true);
                    }
                }
                if (GameData.map.getSpriteTag(1, i) == 6) {
                    if (taskDone[5]) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    }
                } else if (GameData.map.getSpriteTag(1, i) == 7) {
                    if (taskDone[6]) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    }
                } else if (GameData.map.getSpriteTag(1, i) == 8 && taskDone[7]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 9) {
                if (GameData.map.getSpriteTag(1, i) == 9 && taskDone[8]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 10) {
                if (storyFlags[3]) {
                    if (GameData.map.getSpriteTag(1, i) == 53) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    } else if (GameData.map.getSpriteTag(1, i) == 103) {
                        GameData.map.setEmpty(1, i, true);
                    }
                }
                if (GameData.map.getSpriteTag(1, i) == 10) {
                    if (taskDone[9]) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    }
                } else if (GameData.map.getSpriteTag(1, i) == 11) {
                    if (taskDone[10]) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    }
                } else if (GameData.map.getSpriteTag(1, i) == 12 && taskDone[11]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 11) {
                if (storyFlags[4]) {
                    if (GameData.map.getSpriteTag(1, i) == 54) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    } else if (GameData.map.getSpriteTag(1, i) == 104) {
                        GameData.map.setEmpty(1, i, true);
                    }
                }
                if (GameData.map.getSpriteTag(1, i) == 13 && taskDone[12]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 12) {
                if (storyFlags[5]) {
                    if (GameData.map.getSpriteTag(1, i) == 55) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    } else if (GameData.map.getSpriteTag(1, i) == 105) {
                        GameData.map.setEmpty(1, i, true);
                    }
                }
            } else if (GameData.scene.getSceneGroup() == 13) {
                if (storyFlags[6]) {
                    if (GameData.map.getSpriteTag(1, i) == 56) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    } else if (GameData.map.getSpriteTag(1, i) == 106) {
                        GameData.map.setEmpty(1, i, true);
                    }
                }
                if (GameData.map.getSpriteTag(1, i) == 14 && taskDone[13]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 16) {
                if (storyFlags[7]) {
                    if (GameData.map.getSpriteTag(1, i) == 57) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    } else if (GameData.map.getSpriteTag(1, i) == 107) {
                        GameData.map.setEmpty(1, i, true);
                    }
                }
                if (GameData.map.getSpriteTag(1, i) == 15 && taskDone[14]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 17) {
                if (storyFlags[8]) {
                    if (GameData.map.getSpriteTag(1, i) == 58) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    } else if (GameData.map.getSpriteTag(1, i) == 108) {
                        GameData.map.setEmpty(1, i, true);
                    }
                }
                if (GameData.map.getSpriteTag(1, i) == 16) {
                    if (taskDone[15]) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    }
                } else if (GameData.map.getSpriteTag(1, i) == 17 && taskDone[16]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 18) {
                if (GameData.map.getSpriteTag(1, i) == 18 && taskDone[17]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 20) {
                if (GameData.map.getSpriteTag(1, i) == 19 && taskDone[18]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 25) {
                if (storyFlags[9]) {
                    if (GameData.map.getSpriteTag(1, i) == 59) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    } else if (GameData.map.getSpriteTag(1, i) == 109) {
                        GameData.map.setEmpty(1, i, true);
                    }
                }
                if (GameData.map.getSpriteTag(1, i) == 20 && taskDone[19]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 26) {
                if (GameData.map.getSpriteTag(1, i) == 21) {
                    if (taskDone[20]) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    }
                } else if (GameData.map.getSpriteTag(1, i) == 22 && taskDone[21]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 28) {
                if (storyFlags[10]) {
                    if (GameData.map.getSpriteTag(1, i) == 60) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    } else if (GameData.map.getSpriteTag(1, i) == 110) {
                        GameData.map.setEmpty(1, i, true);
                    }
                }
                if (GameData.map.getSpriteTag(1, i) == 23 && taskDone[22]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 29) {
                if (GameData.map.getSpriteTag(1, i) == 24 && taskDone[23]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 33) {
                if (storyFlags[11]) {
                    if (GameData.map.getSpriteTag(1, i) == 61) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    } else if (GameData.map.getSpriteTag(1, i) == 111) {
                        GameData.map.setEmpty(1, i, true);
                    }
                }
                if (GameData.map.getSpriteTag(1, i) == 25) {
                    if (taskDone[24]) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    }
                } else if (GameData.map.getSpriteTag(1, i) == 26 && taskDone[25]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            } else if (GameData.scene.getSceneGroup() == 34) {
                // In group 34 only the first set flag among storyFlags 12 to 15 is applied,
                // because the checks are chained.
                if (storyFlags[12]) {
                    if (GameData.map.getSpriteTag(1, i) == 62) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    } else if (GameData.map.getSpriteTag(1, i) == 112) {
                        GameData.map.setEmpty(1, i, true);
                    }
                } else if (storyFlags[13]) {
                    if (GameData.map.getSpriteTag(1, i) == 63) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    } else if (GameData.map.getSpriteTag(1, i) == 113) {
                        GameData.map.setEmpty(1, i, true);
                    }
                } else if (storyFlags[14]) {
                    if (GameData.map.getSpriteTag(1, i) == 64) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    } else if (GameData.map.getSpriteTag(1, i) == 114) {
                        GameData.map.setEmpty(1, i, true);
                    }
                } else if (storyFlags[15]) {
                    if (GameData.map.getSpriteTag(1, i) == 65) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    } else if (GameData.map.getSpriteTag(1, i) == 115) {
                        GameData.map.setEmpty(1, i, true);
                    }
                }
                if (GameData.map.getSpriteTag(1, i) == 27) {
                    if (taskDone[26]) {
                        GameData.map.setStateKeepAux(1, i, (byte) 1);
                    }
                } else if (GameData.map.getSpriteTag(1, i) == 28 && taskDone[27]) {
                    GameData.map.setStateKeepAux(1, i, (byte) 1);
                }
            }
            // Runs for every layer-1 object in every scene group, after the flag checks, using the
            // levelScale set above.
            setEnemyStats(i, levelScale);
        }
    }

    /**
     * Fills row index of enemyStats by the object's layer-1 type id. Types 3 to 6 grow with scale:
     * type 5 at scale 4 gets 800 in columns 1 and 2 and 40 in columns 4 and 5. Types 7, 8, 9, 45
     * and 51 use fixed values, and type 9 differs between scene group 0, group 22 and all others.
     * Any other type leaves the row as it was.
     */
    public static void setEnemyStats(int index, int scale) {
        if (GameData.map.getTypeId(1, index) == 51) {
            enemyStats[index][0] = 0;
            enemyStats[index][1] = 0;
            enemyStats[index][2] = 300;
            enemyStats[index][3] = 0;
            enemyStats[index][4] = 0;
            enemyStats[index][5] = 0;
            return;
        }
        if (GameData.map.getTypeId(1, index) == 45) {
            enemyStats[index][0] = 0;
            enemyStats[index][1] = 0;
            enemyStats[index][2] = 200;
            enemyStats[index][3] = 0;
            enemyStats[index][4] = 0;
            enemyStats[index][5] = 0;
            return;
        }
        if (GameData.map.getTypeId(1, index) == 3) {
            enemyStats[index][0] = 0;
            enemyStats[index][1] = 100 * scale;
            enemyStats[index][2] = 100 * scale;
            enemyStats[index][3] = 1;
            enemyStats[index][4] = 10;
            enemyStats[index][5] = 3 * scale;
            return;
        }
        if (GameData.map.getTypeId(1, index) == 4) {
            enemyStats[index][0] = 0;
            enemyStats[index][1] = 100 * scale;
            enemyStats[index][2] = 100 * scale;
            enemyStats[index][3] = 1;
            enemyStats[index][4] = 15 * scale;
            enemyStats[index][5] = 5 * scale;
            return;
        }
        if (GameData.map.getTypeId(1, index) == 5) {
            enemyStats[index][0] = 0;
            enemyStats[index][1] = 200 * scale;
            enemyStats[index][2] = 200 * scale;
            enemyStats[index][3] = 1;
            enemyStats[index][4] = 10 * scale;
            enemyStats[index][5] = 10 * scale;
            return;
        }
        if (GameData.map.getTypeId(1, index) == 6) {
            enemyStats[index][0] = 0;
            enemyStats[index][1] = 250 * scale;
            enemyStats[index][2] = 250 * scale;
            enemyStats[index][3] = 1;
            enemyStats[index][4] = 10 * scale;
            enemyStats[index][5] = 10 * scale;
            return;
        }
        if (GameData.map.getTypeId(1, index) == 7) {
            enemyStats[index][0] = 0;
            enemyStats[index][1] = 10000;
            enemyStats[index][2] = 10000;
            enemyStats[index][3] = 50;
            enemyStats[index][4] = 0;
            enemyStats[index][5] = 100;
            return;
        }
        if (GameData.map.getTypeId(1, index) == 8) {
            enemyStats[index][0] = 0;
            enemyStats[index][1] = 40000;
            enemyStats[index][2] = 40000;
            enemyStats[index][3] = 80;
            enemyStats[index][4] = 0;
            enemyStats[index][5] = 150;
            return;
        }
        if (GameData.map.getTypeId(1, index) == 9) {
            if (GameData.scene.getSceneGroup() == 0) {
                enemyStats[index][0] = 0;
                enemyStats[index][1] = 100000;
                enemyStats[index][2] = 100000;
                enemyStats[index][3] = 100;
                enemyStats[index][4] = 0;
                enemyStats[index][5] = 100;
                return;
            }
            if (GameData.scene.getSceneGroup() == 22) {
                enemyStats[index][0] = 0;
                enemyStats[index][1] = 25000;
                enemyStats[index][2] = 25000;
                enemyStats[index][3] = 100;
                enemyStats[index][4] = 0;
                enemyStats[index][5] = 150;
                return;
            }
            enemyStats[index][0] = 0;
            enemyStats[index][1] = 100000;
            enemyStats[index][2] = 100000;
            enemyStats[index][3] = 100;
            enemyStats[index][4] = 0;
            enemyStats[index][5] = 300;
        }
    }

    private void gcCollect() {
        System.gc();
    }

    /**
     * Shows the combo count for 100 frames, blinking after frame 80 (drawn when comboTimer % 4 is 0
     * or 1). It then records the count as the best combo if it is higher, and clears it. While a
     * menu is open it is hidden and the timer stops.
     */
    private void renderCombo(Painter g) {
        if (GameController2.inMenu) {
            return;
        }
        if (comboCount > 0) {
            if (comboTimer > 80) {
                if (comboTimer % 4 == 0 || comboTimer % 4 == 1) {
                    g.drawNumber(comboCount, numberSprites[5], 0, 18, 29, GameData.screenWidth - 30, 60, 24);
                    g.drawFrame(numberSprites[5], 10, 211, 60, 0);
                }
            } else {
                g.drawNumber(comboCount, numberSprites[5], 0, 18, 29, GameData.screenWidth - 30, 60, 24);
                g.drawFrame(numberSprites[5], 10, 211, 60, 0);
            }
            comboTimer++;
            if (comboTimer >= 100) {
                if (GameController2.stats[GameController2.bestComboIndex] < comboCount) {
                    GameController2.stats[GameController2.bestComboIndex] = comboCount;
                }
                comboTimer = 0;
                comboCount = 0;
            }
        }
    }

    /**
     * Ends any banner and combo when a scene starts. A combo cut short still updates the
     * best-combo stat before it is cleared.
     */
    public static void resetBattle() {
        showBanner = false;
        bannerKind = 0;
        bannerTotal = 0;
        bannerMax = 0;
        bannerTimer = 0;
        if (GameController2.stats[GameController2.bestComboIndex] < comboCount) {
            GameController2.stats[GameController2.bestComboIndex] = comboCount;
        }
        comboTimer = 0;
        comboCount = 0;
    }

    /**
     * Draws the banner for bannerKind: kinds 3 to 6 use a 35 px bar and kinds 7 to 9 a 75 px bar,
     * filled to bannerTotal / bannerMax, so 20 of 40 on a 35 px bar fills 17 px. After frame 80 it
     * blinks, drawn when bannerTimer % 4 is 0 or 1. It is hidden in scripted menus and whenever
     * showBanner is false.
     */
    private static void renderBattleBar(Painter g) {
        if (!showBanner || GameController2.inMenu) {
            return;
        }
        if (bannerTimer > 80) {
            if (bannerTimer % 4 == 0 || bannerTimer % 4 == 1) {
                switch (bannerKind) {
                    case 3:
                        uiImages.drawGroup(g, 23, null, 0, 40);
                        g.setClip(25, 59, 35 * bannerTotal / bannerMax, 2);
                        g.setColor(0xFF0000);
                        g.fillRect(25, 59, 35, 2);
                        break;
                    case 4:
                        uiImages.drawGroup(g, 22, null, 0, 40);
                        g.setClip(25, 59, 35 * bannerTotal / bannerMax, 2);
                        g.setColor(0xFF0000);
                        g.fillRect(25, 59, 35, 2);
                        break;
                    case 5:
                        uiImages.drawGroup(g, 24, null, 0, 40);
                        g.setClip(25, 59, 35 * bannerTotal / bannerMax, 2);
                        g.setColor(0xFF0000);
                        g.fillRect(25, 59, 35, 2);
                        break;
                    case 6:
                        uiImages.drawGroup(g, 25, null, 0, 40);
                        g.setClip(25, 59, 35 * bannerTotal / bannerMax, 2);
                        g.setColor(0xFF0000);
                        g.fillRect(25, 59, 35, 2);
                        break;
                    case 7:
                        uiImages.drawGroup(g, 26, null, 0, 40);
                        g.setClip(25, 59, 75 * bannerTotal / bannerMax, 2);
                        g.setColor(0xFF0000);
                        g.fillRect(25, 59, 75, 2);
                        break;
                    case 8:
                        uiImages.drawGroup(g, 27, null, 0, 40);
                        g.setClip(25, 59, 75 * bannerTotal / bannerMax, 2);
                        g.setColor(0xFF0000);
                        g.fillRect(25, 59, 75, 2);
                        break;
                    case 9:
                        uiImages.drawGroup(g, 28, null, 0, 40);
                        g.setClip(25, 59, 75 * bannerTotal / bannerMax, 2);
                        g.setColor(0xFF0000);
                        g.fillRect(25, 59, 75, 2);
                        break;
                    default:
                        break;
                }
            }
        } else {
            switch (bannerKind) {
                case 3:
                    uiImages.drawGroup(g, 23, null, 0, 40);
                    g.setClip(25, 59, 35 * bannerTotal / bannerMax, 2);
                    g.setColor(0xFF0000);
                    g.fillRect(25, 59, 35, 2);
                    break;
                case 4:
                    uiImages.drawGroup(g, 22, null, 0, 40);
                    g.setClip(25, 59, 35 * bannerTotal / bannerMax, 2);
                    g.setColor(0xFF0000);
                    g.fillRect(25, 59, 35, 2);
                    break;
                case 5:
                    uiImages.drawGroup(g, 24, null, 0, 40);
                    g.setClip(25, 59, 35 * bannerTotal / bannerMax, 2);
                    g.setColor(0xFF0000);
                    g.fillRect(25, 59, 35, 2);
                    break;
                case 6:
                    uiImages.drawGroup(g, 25, null, 0, 40);
                    g.setClip(25, 59, 35 * bannerTotal / bannerMax, 2);
                    g.setColor(0xFF0000);
                    g.fillRect(25, 59, 35, 2);
                    break;
                case 7:
                    uiImages.drawGroup(g, 26, null, 0, 40);
                    g.setClip(25, 59, 75 * bannerTotal / bannerMax, 2);
                    g.setColor(0xFF0000);
                    g.fillRect(25, 59, 75, 2);
                    break;
                case 8:
                    uiImages.drawGroup(g, 27, null, 0, 40);
                    g.setClip(25, 59, 75 * bannerTotal / bannerMax, 2);
                    g.setColor(0xFF0000);
                    g.fillRect(25, 59, 75, 2);
                    break;
                case 9:
                    uiImages.drawGroup(g, 28, null, 0, 40);
                    g.setClip(25, 59, 75 * bannerTotal / bannerMax, 2);
                    g.setColor(0xFF0000);
                    g.fillRect(25, 59, 75, 2);
                    break;
                default:
                    break;
            }
        }
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        // Kinds 7 to 9 age only past frame 80. Starting from 0, they stay on screen until
        // bannerTimer is raised elsewhere or resetBattle clears them; other kinds disappear after
        // 100 frames.
        if (bannerKind != 7 && bannerKind != 8 && bannerKind != 9 || bannerTimer > 80) {
            bannerTimer++;
        }
        if (bannerTimer >= 100) {
            showBanner = false;
            bannerTimer = 0;
        }
    }

    /**
     * Pauses layers 0-4; setStage uses this for every stage except 0.
     */
    private static void pauseLayers() {
        GameData.map.setFrozen(0, (byte) 1);
        GameData.map.setFrozen(1, (byte) 1);
        GameData.map.setFrozen(2, (byte) 1);
        GameData.map.setFrozen(3, (byte) 1);
        GameData.map.setFrozen(4, (byte) 1);
    }

    /**
     * Resumes layers 0-4 and moves the hero out of states 1, 4 and 34, to 0, 33 and 33. The menu
     * keys in handleMainKey require state 0 or 33.
     */
    private static void resumeLayers() {
        GameData.map.setFrozen(0, (byte) 0);
        GameData.map.setFrozen(1, (byte) 0);
        GameData.map.setFrozen(2, (byte) 0);
        GameData.map.setFrozen(3, (byte) 0);
        GameData.map.setFrozen(4, (byte) 0);
        if (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 1) {
            GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
        } else if ((GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 4)
                || (GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 34)) {
            GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 33);
        }
    }

    /**
     * Picks the track from the scene group: group 0 uses menu.mid, groups 1 to 6 and 24 to 31 use
     * game0.mid, and all others use game1.mid.
     */
    private static void playMusicForStage(int stage) {
        if (stage == 0) {
            GameState.playMusic("/menu.mid");
        } else if ((stage == 1) || (stage == 2)
                || (stage == 3)
                || (stage == 4)
                || (stage == 5)
                || (stage == 6)
                || (stage == 24)
                || (stage == 25)
                || (stage == 26)
                || (stage == 27)
                || (stage == 28)
                || (stage == 29)
                || (stage == 30)
                || (stage == 31)) {
            GameState.playMusic("/game0.mid");
        } else {
            GameState.playMusic("/game1.mid");
        }
    }

    /**
     * Town map data for each stage band, using the same bands as levelScale. mapSize is the
     * map's width and height. In mapAreas, column 4 picks blue for 0 and grey otherwise; in
     * mapMarks, column 4 picks the marker colour. heroMarks holds one hero marker per stage, and
     * heroIndex is the stage minus the band's first id: stage 10 gives 3.
     */
    private void setTownMap(int stage) {
        // Each band has one heroMarks row per stage, so stages 7 to 14 need eight rows. Stages
        // above 39 leave the previous map data in place.
        if (stage <= 6) {
            heroIndex = stage - 1;
            mapSize = new int[] {232, 80};
            mapAreas = new int[][] {{16, 41, 24, 16, 0}, {40, 41, 36, 16, 0}, {77, 41, 48, 16, 0}, {126, 34, 60, 22, 0},
                    {149, 17, 36, 16, 0}, {187, 41, 24, 16, 0}};
            mapMarks = new int[][] {{47, 46, 3, 3, 1}, {119, 46, 3, 3, 1}, {150, 22, 3, 3, 1}, {176, 28, 3, 3, 1},
                    {181, 24, 3, 3, 1}, {116, 52, 3, 3, 2}};
            heroMarks = new int[][] {{27, 49, 3, 3, 0}, {60, 49, 3, 3, 0}, {101, 49, 3, 3, 0}, {160, 49, 3, 3, 0},
                    {167, 25, 3, 3, 0}, {197, 49, 3, 3, 0}};
        } else if (stage <= 14) {
            heroIndex = stage - 7;
            mapSize = new int[] {192, 128};
            mapAreas = new int[][] {{7, 18, 40, 11, 0}, {32, 30, 30, 16, 0}, {46, 47, 32, 16, 0}, {54, 64, 24, 11, 0},
                    {79, 55, 32, 16, 0}, {112, 47, 34, 15, 0}, {131, 30, 30, 16, 0}, {152, 18, 16, 11, 1}};
            mapMarks = new int[][] {{33, 35, 3, 3, 1}, {52, 34, 3, 3, 1}, {55, 31, 3, 3, 1}, {75, 57, 3, 3, 1},
                    {55, 72, 3, 3, 1}, {75, 67, 3, 3, 1}, {75, 72, 3, 3, 1}, {81, 62, 3, 3, 1}, {132, 41, 3, 3, 1},
                    {50, 57, 3, 3, 2}, {51, 38, 3, 3, 3}, {135, 34, 3, 3, 3}};
            heroMarks = new int[][] {{27, 25, 3, 3, 0}, {47, 40, 3, 3, 0}, {61, 57, 3, 3, 0}, {65, 70, 3, 3, 0},
                    {94, 62, 3, 3, 0}, {129, 55, 3, 3, 0}, {146, 41, 3, 3, 0}, {159, 26, 3, 3, 0}};
        } else if (stage <= 23) {
            heroIndex = stage - 15;
            mapSize = new int[] {249, 96};
            mapAreas = new int[][] {{18, 66, 24, 11, 0}, {42, 60, 32, 16, 0}, {75, 60, 40, 16, 0}, {116, 60, 32, 16, 0},
                    {149, 60, 32, 16, 0}, {170, 29, 11, 30, 0}, {170, 18, 24, 11, 0}, {194, 18, 20, 11, 0},
                    {214, 18, 16, 16, 1}};
            mapMarks = new int[][] {{44, 73, 3, 3, 1}, {78, 69, 3, 3, 1}, {111, 73, 3, 3, 1}, {118, 68, 3, 3, 1},
                    {178, 49, 3, 3, 1}, {81, 72, 3, 3, 2}, {172, 53, 3, 3, 2}, {151, 69, 3, 3, 3}};
            heroMarks = new int[][] {{30, 72, 3, 3, 0}, {56, 69, 3, 3, 0}, {95, 69, 3, 3, 0}, {132, 69, 3, 3, 0},
                    {164, 69, 3, 3, 0}, {175, 43, 3, 3, 0}, {182, 22, 3, 3, 0}, {204, 22, 3, 3, 0}, {222, 25, 3, 3, 0}};
        } else if (stage <= 31) {
            heroIndex = stage - 24;
            mapSize = new int[] {224, 65};
            mapAreas = new int[][] {{20, 21, 24, 14, 0}, {45, 19, 32, 16, 0}, {61, 35, 32, 18, 0}, {77, 53, 32, 16, 0},
                    {110, 53, 32, 16, 0}, {127, 36, 32, 16, 0}, {144, 19, 32, 16, 0}, {176, 19, 16, 16, 1}};
            mapMarks = new int[][] {{73, 23, 3, 3, 1}, {90, 40, 3, 3, 1}, {78, 48, 3, 3, 1}, {127, 65, 3, 3, 1},
                    {150, 42, 3, 3, 1}, {69, 48, 3, 3, 2}, {138, 48, 3, 3, 2}, {90, 65, 3, 3, 3}, {155, 40, 3, 3, 3}};
            heroMarks = new int[][] {{30, 27, 3, 3, 0}, {58, 27, 3, 3, 0}, {75, 43, 3, 3, 0}, {90, 60, 3, 3, 0},
                    {124, 60, 3, 3, 0}, {142, 43, 3, 3, 0}, {157, 27, 3, 3, 0}, {183, 27, 3, 3, 0}};
        } else if (stage <= 39) {
            heroIndex = stage - 32;
            mapSize = new int[] {208, 73};
            mapAreas = new int[][] {{22, 14, 21, 11, 0}, {33, 25, 32, 16, 0}, {66, 30, 32, 11, 0}, {86, 41, 26, 16, 0},
                    {112, 41, 24, 16, 0}, {124, 25, 32, 16, 0}, {144, 13, 24, 11, 0}, {168, 13, 19, 11, 1}};
            mapMarks = new int[][] {{61, 29, 3, 3, 1}, {61, 34, 3, 3, 1}, {84, 35, 3, 3, 1}, {94, 35, 3, 3, 1},
                    {88, 48, 3, 3, 1}, {113, 43, 3, 3, 1}, {132, 32, 3, 3, 1}, {151, 36, 3, 3, 1}, {53, 32, 3, 3, 2},
                    {113, 48, 3, 3, 2}, {108, 45, 3, 3, 3}, {128, 28, 3, 3, 3}};
            heroMarks = new int[][] {{31, 18, 3, 3, 0}, {47, 33, 3, 3, 0}, {80, 35, 3, 3, 0}, {98, 49, 3, 3, 0},
                    {123, 49, 3, 3, 0}, {138, 33, 3, 3, 0}, {154, 18, 3, 3, 0}, {177, 18, 3, 3, 0}};
        }
    }

    /**
     * Draws the town map through a 120 by 90 clip at screen position 62, 110: areas filled blue or
     * grey with white outlines, marks in yellow, magenta or green by kind, then the blinking hero
     * mark. An area at x 40 with cameraX 8 lands at 62 - 8 + 40 = 94. Camera moves are applied
     * after drawing, one step per frame.
     */
    private void renderTownMap(Painter g) {
        uiImages.drawGroup(g, 19, null, 32, 60);
        g.setClip(62, 110, viewWidth, viewHeight);
        for (int i = 0; i < mapAreas.length; i++) {
            if (mapAreas[i][4] == 0) {
                g.setColor(0x3F4FBE);
            } else {
                g.setColor(0x969696);
            }
            g.fillRect(62 - cameraX + mapAreas[i][0], 110 - cameraY + mapAreas[i][1], mapAreas[i][2], mapAreas[i][3]);
            g.setColor(0xFFFFFF);
            g.drawRect(62 - cameraX + mapAreas[i][0], 110 - cameraY + mapAreas[i][1], mapAreas[i][2], mapAreas[i][3]);
        }
        for (int i = 0; i < mapMarks.length; i++) {
            if (mapMarks[i][4] == 1) {
                g.setColor(0xFFEA00);
            } else if (mapMarks[i][4] == 2) {
                g.setColor(0xFF00FF);
            } else if (mapMarks[i][4] == 3) {
                g.setColor(0x00FF00);
            }
            g.fillRect(62 - cameraX + mapMarks[i][0], 110 - cameraY + mapMarks[i][1], mapMarks[i][2], mapMarks[i][3]);
        }
        g.setRgb(255, 0, 0);
        // The hero marker is drawn on two frames out of every four of animTick, which advances here.
        if (++animTick % 4 == 0 || animTick % 4 == 1) {
            g.fillRect(62 - cameraX + heroMarks[heroIndex][0], 110 - cameraY + heroMarks[heroIndex][1],
                    heroMarks[heroIndex][2], heroMarks[heroIndex][3]);
        }
        moveCamera();
    }

    /**
     * Direction keys set the held flags. Keys 13 or 10 return to stage 0, and 18, 4 and 12 do
     * nothing.
     */
    private void handleDirKeyDown(int key) {
        if (key == 14 || key == 0) {
            dirPressed[1] = true;
        } else if (key == 15 || key == 1) {
            dirPressed[0] = true;
        } else if (key == 16 || key == 2) {
            dirPressed[2] = true;
        } else if (key == 17 || key == 3) {
            dirPressed[3] = true;
        } else if (key != 18 && key != 4) {
            if (key == 12) {
                return;
            }
            if (key == 13 || key == 10) {
                setStage((byte) 0);
            }
        }
    }

    /**
     * A release clears its flag, so the camera stops moving on the next frame.
     */
    private void handleDirKeyUp(int key) {
        if (key == 14 || key == 0) {
            dirPressed[1] = false;
        } else if (key == 15 || key == 1) {
            dirPressed[0] = false;
        } else if (key == 16 || key == 2) {
            dirPressed[2] = false;
        } else if (key == 17 || key == 3) {
            dirPressed[3] = false;
        }
    }

    private void handleDirKeyRepeat(int key) {
        if (key == 14 || key == 0) {
            dirPressed[1] = true;
        } else if (key == 15 || key == 1) {
            dirPressed[0] = true;
        } else if (key == 16 || key == 2) {
            dirPressed[2] = true;
        } else if (key == 17 || key == 3) {
            dirPressed[3] = true;
        }
    }

    /**
     * Moves the camera 4 px per frame in one held direction, checked in the order 0, 1, 2, 3, so
     * holding two directions moves along the first only. Once the camera is at or past an edge, it
     * is set to that edge value.
     */
    private void moveCamera() {
        if (dirPressed[0]) {
            if (cameraY < mapSize[1] - viewHeight) {
                cameraY += 4;
            } else {
                cameraY = mapSize[1] - viewHeight;
            }
        } else if (dirPressed[1]) {
            if (cameraY > 0) {
                cameraY -= 4;
            } else {
                cameraY = 0;
            }
        } else if (dirPressed[2]) {
            if (cameraX > 0) {
                cameraX -= 4;
            } else {
                cameraX = 0;
            }
        } else if (dirPressed[3]) {
            if (cameraX < mapSize[0] - viewWidth) {
                cameraX += 4;
            } else {
                cameraX = mapSize[0] - viewWidth;
            }
        }
    }

    /**
     * Writes the four unlock flags as bytes in the 4-byte record XXGSMS, 0 for true; loadSettings
     * reads them in the same order.
     */
    private static void saveSettings() {
        RecordStorage.createRecord("XXGSMS", 4);
        RecordStorage.writeByte(purchasedTonic ? 0 : 1);
        RecordStorage.writeByte(purchasedElixir ? 0 : 1);
        RecordStorage.writeByte(purchasedRevive ? 0 : 1);
        RecordStorage.writeByte(purchasedFullHeal ? 0 : 1);
        RecordStorage.saveRecord();
    }

    private static void loadSettings() {
        RecordStorage.openRecord("XXGSMS");
        purchasedTonic = RecordStorage.readByte() == 0;
        purchasedElixir = RecordStorage.readByte() == 0;
        purchasedRevive = RecordStorage.readByte() == 0;
        purchasedFullHeal = RecordStorage.readByte() == 0;
        RecordStorage.saveRecord();
    }

    /**
     * Record XXGLM holds gold and then every stat as 4-byte ints, so its size is 4 + 4 per stat;
     * the bag is saved to its own slot 0.
     */
    private static void saveGame() {
        RecordStorage.createRecord("XXGLM", 4 + GameController2.stats.length * 4);
        RecordStorage.writeInt(ItemBag.gold);
        for (int i = 0; i < GameController2.stats.length; ++i) {
            RecordStorage.writeInt(GameController2.stats[i]);
        }
        RecordStorage.saveRecord();
        bag.save(0);
    }

    /**
     * A failed bag load is ignored, and if XXGLM does not open, gold and the stats keep their
     * current values.
     */
    private static void loadGame() {
        try {
            bag.load(0);
        } catch (Exception e) {
        }
        if (RecordStorage.openRecord("XXGLM")) {
            ItemBag.gold = RecordStorage.readInt();
            for (int i = 0; i < GameController2.stats.length; ++i) {
                GameController2.stats[i] = RecordStorage.readInt();
            }
        }
        RecordStorage.saveRecord();
    }

    /**
     * Writes record XXG: hero x and y as ints; scene group, scene index, seconds, minutes and
     * hours as bytes; then purchased, taskDone and GameController2.done as one byte each, 0 for
     * true. The task slot is saved after the record, and loadSlot must read the fields in exactly
     * this order.
     */
    private void saveSlot() {
        RecordStorage.createRecord("XXG", computeSaveSize());
        savedX = GameData.map.getPositionX(GameData.playerLayer, GameData.playerSlot);
        savedY = GameData.map.getPositionY(GameData.playerLayer, GameData.playerSlot);
        savedStage = GameData.scene.getSceneGroup();
        savedSub = GameData.scene.getSceneIndex();
        RecordStorage.writeInt(savedX);
        RecordStorage.writeInt(savedY);
        RecordStorage.writeByte(savedStage);
        RecordStorage.writeByte(savedSub);
        RecordStorage.writeByte(secondCounter);
        RecordStorage.writeByte(minuteCounter);
        RecordStorage.writeByte(hourCounter);
        for (int i = 0; i < purchased.length; ++i) {
            RecordStorage.writeByte(purchased[i] ? 0 : 1);
        }
        for (int i = 0; i < taskDone.length; ++i) {
            RecordStorage.writeByte(taskDone[i] ? 0 : 1);
        }
        for (int i = 0; i < GameController2.done.length; ++i) {
            RecordStorage.writeByte(GameController2.done[i] ? 0 : 1);
        }
        RecordStorage.saveRecord();
        try {
            TaskManager.saveTasks(0);// 任务槽保存
        } catch (Exception e) {
            e.printStackTrace();
        }
        savePage = 2;
    }

    /**
     * Reads XXG in saveSlot's order. A task-slot failure is ignored, leaving the tasks as
     * TaskManager.init set them.
     */
    private static void loadSlot() {
        RecordStorage.openRecord("XXG");
        savedX = RecordStorage.readInt();
        savedY = RecordStorage.readInt();
        savedStage = RecordStorage.readByte();
        savedSub = RecordStorage.readByte();
        secondCounter = RecordStorage.readByte();
        minuteCounter = RecordStorage.readByte();
        hourCounter = RecordStorage.readByte();
        for (int i = 0; i < purchased.length; ++i) {
            purchased[i] = RecordStorage.readByte() == 0;
        }
        for (int i = 0; i < taskDone.length; ++i) {
            taskDone[i] = RecordStorage.readByte() == 0;
        }
        for (int i = 0; i < GameController2.done.length; ++i) {
            GameController2.done[i] = RecordStorage.readByte() == 0;
        }
        RecordStorage.saveRecord();
        try {
            TaskManager.loadTasks(0);// 任务槽读取
        } catch (Exception e) {
        }
    }

    /**
     * With 10 purchase flags and 50 task flags this comes to 11 + 10 + 3 + 50 + 3 = 77, plus the
     * length of GameController2.done.
     */
    private static int computeSaveSize() {
        int length = 11 + purchased.length
                + 1 + 1 + 1
                + taskDone.length
                + GameController2.done.length
                + 1 + 1 + 1;
        System.out.println("aLength:=============" + length);
        return length;
    }

    /**
     * Lays out the first line of die.str to the screen width less 40 px and the height less 60 px.
     */
    private static void loadDie() {
        dieText = TextRenderer.loadTextTable("/string/die.str");
        GameController.textBox.clearText();
        GameController.textBox.setText(dieText[0], GameData.screenWidth - 40, GameData.screenHeight - 60, false, 0);
    }

    /**
     * Only page 0 exists: the death text on black with a single soft key.
     */
    private void renderDiePage(Painter g) {
        switch (diePage) {
            case 0:
                g.setColor(0x000000);
                g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                g.setColor(0xFFFFFF);
                GameController.textBox.drawPage(g, 20, 20);
                host.renderSoftKeys(g, (byte) -1, (byte) 5, 0, 0, GameData.screenWidth, GameData.screenHeight);
                break;
            default:
                break;
        }
    }

    /**
     * Only key 13 acts: it opens the title menu and frees the death text. Keys 12, 18 and 4 are
     * swallowed.
     */
    private void handleDieKey(int key) {
        switch (diePage) {
            case 0:
                if (key != 12 && key != 18) {
                    if (key == 4) {
                        return;
                    }
                    if (key == 13) {
                        host.openTitleMenu();
                        resetDiePage();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void resetDiePage() {
        diePage = 0;
        dieText = null;
        System.gc();
    }

    /**
     * Phase 0 draws the prompt for pendingAction on black with both soft keys on mirrorLayers'
     * sides; phase 1 hands the screen to GameLauncher.core.
     */
    public static void renderDialog(Painter g) {
        switch (dialogPhase) {
            case 0:
                System.out.println("ddddddddddddddddddddddd");
                g.setColor(0x000000);
                g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                GameLauncher.drawScreen(g, pendingAction, GameController.mirrorLayers);
                if (GameController.mirrorLayers) {
                    uiImages.drawGroup(g, 39, null, 0, GameData.screenHeight - 20);
                    uiImages.drawGroup(g, 43, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
                    return;
                }
                uiImages.drawGroup(g, 43, null, 0, GameData.screenHeight - 20);
                uiImages.drawGroup(g, 39, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
                return;
            case 1:
                renderDialogBackdrop(g);
                break;
            default:
                break;
        }
    }

    /**
     * In phase 0, key 12 pages the prompt, and when GameLauncher.pager.advance reports the end it
     * moves to phase 1 and selects the product again. Key 13 declines and returns to the saved
     * stage. Phase 1 passes keys to handleActionKey and goes back to phase 0 when it reports done.
     */
    public static void handleDialogKey(int key) {
        switch (dialogPhase) {
            case 0:
                if (key == 12) {
                    if (GameLauncher.pager.advance()) {
                        dialogPhase = 1;
                        GameLauncher.core.selectProduct(pendingAction, 0);
                    }
                } else if (key == 13) {
                    // Every declined action takes the same path here; finishAction then tells the
                    // ids apart.
                    if (pendingAction == 0) {
                        restoreScene();
                        finishAction();
                    } else if (pendingAction == 1) {
                        restoreScene();
                        finishAction();
                    } else if (pendingAction == 2) {
                        restoreScene();
                        finishAction();
                    } else {
                        restoreScene();
                        finishAction();
                    }
                }
                break;
            case 1:
                if (handleActionKey(key)) {
                    resetDialogPhase();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Text is laid out on the first frame and drawn from the next. Clearing spareTextBox makes it
     * lay out again.
     */
    private void renderTutorial(Painter g) {
        if (!showTutorial) {
            return;
        }
        uiImages.drawGroup(g, 30, null, (GameData.screenWidth - 128) >> 1, (GameData.screenHeight - 60) >> 1);
        g.setColor(0xFFFFFF);
        if (GameController.spareTextBox.isEmpty()) {
            GameController.spareTextBox.setText(heroStateText[40], 110, 45, false, -1);
        } else {
            GameController.spareTextBox.drawPage(g, ((GameData.screenWidth - 128) >> 1) + 8, ((GameData.screenHeight - 60) >> 1) + 8);
        }
        uiImages.drawGroup(g, 37, null, 0, GameData.screenHeight - 20);
        uiImages.drawGroup(g, 43, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
    }

    /**
     * Keys 13, 18, 4 or 12 close the tutorial and reset the hero state through resumeLayers.
     */
    private static void handleTutorialKey(int key) {
        if ((key == 13) || (key == 18) || (key == 4) || (key == 12)) {
            showTutorial = false;
            resumeLayers();
        }
    }

    private static void resetDialogPhase() {
        dialogPhase = 0;
    }

    /**
     * Explains why a purchase row was refused: row 1 for full gold, row 2 for full level, and row
     * 3 either for already active or for not yet learned. Row 0 never reaches this notice.
     */
    private void renderPurchaseNotice(Painter g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        uiImages.drawGroup(g, 32, null, 0, 0);
        g.setColor(0xFFFFFF);
        switch (purchaseCursor) {
            case 1:
                g.drawText("金钱已满", 10, 10, 0);
                break;
            case 2:
                g.drawText("等级已满", 10, 10, 0);
                break;
            case 3:
                if (GameController2.stats[GameController2.bagIndex] == 1) {
                    g.drawText("已激活", 10, 10, 0);
                    break;
                }
                g.drawText("技能尚未领悟", 10, 10, 0);
                g.drawText("无法激活！", 10, 30, 0);
                break;
            default:
                break;
        }
        if (GameController.mirrorLayers) {
            uiImages.drawGroup(g, 43, null, GameData.screenWidth - 40, GameData.screenHeight - 20);
            return;
        }
        uiImages.drawGroup(g, 43, null, 10, GameData.screenHeight - 20);
    }

    private void handleNoticeKey(int key) {
        if (key == 13) {
            showingNotice = false;
        }
    }

    // 按购买项发放奖励并保存
    private static void grantPurchase() {
        // Action 0 sets the first unlock, stores it, sets the bow stat and purchased[6], and opens
        // the scene gate.
        if (pendingAction == 0) {
            purchasedTonic = true;
            saveSettings();
            GameController2.stats[GameController2.bowIndex] = 1;
            purchased[6] = true;
            canProceed = true;
            ScriptCommands.stopFlag = true;
            return;
        }
        if (pendingAction == 1) {
            purchasedElixir = true;
            saveSettings();
            canProceed = true;
            ScriptCommands.stopFlag = true;
            return;
        }
        // Action 2 refills HP and energy, adds 5 of item 2 and saves gold and stats.
        if (pendingAction == 2) {
            GameController2.stats[GameController2.hpIndex] = GameController2.stats[GameController2.maxHpIndex];
            GameController2.stats[GameController2.energyIndex] = GameController2.stats[GameController2.maxEnergyIndex];
            bag.addItem(2, 5);
            saveGame();
            ScriptCommands.stopFlag = true;
            return;
        }
        // Actions 3 and 4 add 10000 gold capped at 100000: 95000 becomes 105000 and then 100000.
        if (pendingAction == 3) {
            purchasedRevive = true;
            ItemBag.gold += 10000;
            if (ItemBag.gold >= 100000) {
                ItemBag.gold = 100000;
            }
            saveSettings();
            saveGame();
            ScriptCommands.stopFlag = true;
            return;
        }
        if (pendingAction == 4) {
            ItemBag.gold += 10000;
            if (ItemBag.gold >= 100000) {
                ItemBag.gold = 100000;
            }
            saveGame();
            ScriptCommands.stopFlag = true;
            return;
        }
        if (pendingAction == 5) {
            // Up to 20 level-ups, stopping at level 99: from level 90 only 9 run.
            for (int i = 0; i < 20 && GameController2.stats[GameController2.levelIndex] < 99; i++) {
                GameController2.levelUp();
            }
            saveGame();
            ScriptCommands.stopFlag = true;
            return;
        }
        if (pendingAction == 6) {
            purchasedFullHeal = true;
            GameController2.stats[GameController2.equipIndex] = GameController2.stats[GameController2.zoomIndex];
            saveSettings();
            ScriptCommands.stopFlag = true;
        }
    }

    /**
     * After painting, a finished core state is moved to the closed state.
     */
    private static void renderDialogBackdrop(Painter g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        GameLauncher.core.paint(g);
        if (GameLauncher.core.state == GameLauncher.core.stateDone) {
            GameLauncher.core.state = GameLauncher.core.stateClosed;
        }
    }

    /**
     * Starts the purchase dialog for pendingAction, so callers set pendingAction first. It pauses
     * host, resets the pager, shows phase 0, and stores currentStage in GameLauncher.savedStage so
     * restoreScene can return to it.
     */
    public static void triggerAction() {
        host.pause();
        GameLauncher.pager.reset();
        dialogPhase = 0;
        GameLauncher.core.selectProduct(pendingAction, 0);
        GameLauncher.savedStage = currentStage;
    }

    /**
     * Returns to the stored stage and resumes host. For actions 0 and 1 the hero is put back into
     * state 0.
     */
    private static void restoreScene() {
        currentStage = GameLauncher.savedStage;
        GameLauncher.pager.release();
        host.resume();
        if (pendingAction == 1 || pendingAction == 0) {
            System.out.println("当前行为时：：：："
                    + GameData.map.getState(GameData.playerLayer, GameData.playerSlot));
            GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
            System.out.println("后续行为时====="
                    + GameData.map.getState(GameData.playerLayer, GameData.playerSlot));
        }
    }

    /**
     * After a declined purchase, action 2 goes to the title menu. Actions other than 0, 1 and 2
     * advance roundCounter, and every third one shows the tutorial with the layers paused. Actions
     * 0 and 1 only set the script stop flag.
     */
    private static void finishAction() {
        if (pendingAction != 0 && pendingAction != 1) {
            if (pendingAction == 2) {
                host.openTitleMenu();
                ScriptCommands.stopFlag = true;
                return;
            }
            ScriptCommands.stopFlag = true;
            roundCounter++;
            if (roundCounter > 2) {
                roundCounter = 0;
                showTutorial = true;
                pauseLayers();
                GameController.spareTextBox.clearText();
            }
            return;
        }
        ScriptCommands.stopFlag = true;
    }

    /**
     * Keys while GameLauncher.core runs, by its state. In state 1 keys page the product text, 12
     * moves to the retry state and 13 leaves. State 3 retries on 12 or clears the failure on 13.
     * State 5 grants the purchase on 12 and returns to the scene. Returns true when the dialog
     * should go back to phase 0.
     */
    private static boolean handleActionKey(int key) {
        switch (GameLauncher.core.state) {
            case 1:
                if (key == 14 || key == 0) {
                    SmsPurchaseScreen.previousPage();
                } else if (key == 15 || key == 1) {
                    SmsPurchaseScreen.nextPage();
                } else if (key == 12) {
                    GameLauncher.core.state = GameLauncher.core.stateRetry;
                    SmsPurchaseScreen.resetPaging();
                } else if (key == 13) {
                    dialogPhase = 0;
                    return true;
                }
                break;
            case 3:
                if (key == 12) {
                    GameLauncher.core.retryFailed();
                    break;
                }
                if (key == 13) {
                    GameLauncher.core.clearFailed();
                    return true;
                }
                break;
            case 5:
                if (key == 12) {
                    grantPurchase();
                    if (pendingAction == 0) {
                        restoreScene();
                        canProceed = true;
                        ScriptCommands.stopFlag = true;
                    } else if (pendingAction == 1) {
                        restoreScene();
                        canProceed = true;
                        ScriptCommands.stopFlag = true;
                    } else {
                        restoreScene();
                        ScriptCommands.stopFlag = true;
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }
}
