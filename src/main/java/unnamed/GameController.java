/*
 * Runs the screen state machine for the game. GameCanvas calls the key handlers from processInput,
 * then update, render and updateAll each frame, and each of these dispatches on the static state.
 * Screen changes go through startTransition, which puts state at 1. stepTransition, called from
 * update, then stops music, exits the old screen, enters the new one, advances the progress bar
 * drawn by LoadingScreen and finally switches state. suspend and wake react to the canvas being
 * hidden and shown, parking the current state in savedState until restoreSavedState puts it back.
 * Over the title menu it can also draw a square, bar or solid-fill effect chosen by effectType and
 * effectPhase.
 */
package unnamed;

import com.se.base.Painter;
import com.se.base.SoundPlayer;
import com.se.base.TextRenderer;
import com.se.game.GameData;
import com.se.game.SceneLoader;
import javax.microedition.media.MediaException;

/**
 * 游戏控制器，管理游戏状态和各个界面的显示。
 */
public final class GameController
{
    /**
     * Draws the waiting, progress and startup screens and the soft keys, and takes keys in states
     * 0, 1 and 4.
     */
    private LoadingScreen loadingScreen;
    public GameCanvas canvas;
    /**
     * Created on entering state 2 and dropped on leaving it.
     */
    public GameState titleMenu;
    /**
     * Created on the first entry to state 3 and kept across 3-to-3 reloads; cleared when leaving
     * for the title menu or in destroy.
     */
    public GameScreen gameScreen;
    /**
     * Screen state shared by all instances: 0 suspended, 1 transition running, 2 title menu
     * (GameState), 3 game screen (GameScreen), 4 startup or pause screen. Input, update and render
     * all dispatch on it.
     */
    public static byte state;
    TileLogic tileLogic;
    /**
     * Shared text renderers created in loadResources; menu strings are loaded through textBox.
     */
    static TextRenderer textBox;
    static TextRenderer spareTextBox;
    private byte prevState = 0; //界面之前的界面
    private byte nextState = 0; //切换后的界面
    private byte transitionStep = 0; //界面切换动画步骤
    private int transitionProgress = 0; //界面切换进度
    /**
     * Read when the controller is constructed, so GameData.screenWidth must already be set; it is
     * also the progress value at which a transition completes.
     */
    private final int transitionLength = GameData.screenWidth;
    private boolean loaded = false;
    private byte savedState = 0; //界面暂时的保存状态
    private byte returnState = 0; //界面返回的状态
    /**
     * Set by suspend and cleared by wake; restoreSavedState does nothing while it is set.
     */
    private boolean paused = false;
    /**
     * Also passed to the startup screen, and used by renderSoftKey to choose which side's painter
     * draws each soft key.
     */
    public static boolean mirrorLayers = true; //是否镜像显示层
    /**
     * Picks the variant within an effect: 0 acts at once, 1 uses squares, 2 uses bars.
     */
    private byte effectPhase;
    /**
     * -1 draws no effect; 0 reveals, 1 covers, and 2 fills the screen with effectValue on every
     * frame.
     */
    private byte effectType = -1;
    private int effectValue = 0; //颜色值
    /**
     * The square and bar effects divide by effectCell, so it must be positive while either one
     * runs.
     */
    private byte effectCell = 0; //每个格子大小
    private byte effectSize = 0; //形状大小

    /**
     * Order matters: the image base path and palette are set before the game data loads, the tile
     * rules need the loaded map, and the menu strings need textBox. Any exception is printed and
     * swallowed, so a failure part-way leaves the later fields null.
     */
    private void loadResources()
    {
        try
        {
            com.se.base.ImageBank.setBasePath("/da/");
            com.se.base.ImageBank.loadPalette("pt.plte");
            com.se.game.GameData.loadGame();
            GameData.paused = true;
            tileLogic = new TileLogic();
            GameData.map.setRules(tileLogic);
            textBox = new TextRenderer();
            textBox.init(GameCanvas.palette, 15, 15);
            spareTextBox = new TextRenderer();
            spareTextBox.init(GameCanvas.palette, 15, 15);
            GameState.menuText = textBox.loadTextTable("/string/menu.str");
            GameLauncher.start(canvas.midlet);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected final void attach(GameCanvas gameCanvas)
    {
        try
        {
            // canvas is stored first because loadResources reads canvas.midlet.
            canvas = gameCanvas;
            loadResources();
            loadingScreen = new LoadingScreen();
            loadingScreen.setGameView(this);
            // With state still 0, exitState does nothing, so this first transition only builds the
            // title menu.
            startTransition((byte) 2);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Title menu and game screen are closed before game data and palettes are unloaded.
     */
    protected final void destroy()
    {
        if(loadingScreen != null)
        {
            loadingScreen = null;
        }

        if(titleMenu != null)
        {
            titleMenu.exit();
            titleMenu = null;
        }

        if(gameScreen != null)
        {
            gameScreen.onExit();
            gameScreen = null;
        }

        GameData.unloadGame();
        com.se.base.ImageBank.clearPalettes();
    }

    /**
     * States 0 and 1 share one handler, which is told which of the two is current; 4 goes to the
     * startup handler, and any value outside 0 to 4 is ignored.
     */
    protected final void handleKey(int keyCode)
    {
        if(state == 3)
        {
            gameScreen.onKeyPressed(keyCode);
        }
        else if(state == 2)
        {
            titleMenu.handleKey(keyCode);
        }
        else if(state != 0 && state != 1)
        {
            if(state == 4)
            {
                loadingScreen.handleStartupKey(keyCode);
            }
        }
        else
        {
            loadingScreen.handleSelect(keyCode, state);
        }
    }

    /**
     * Releases and repeats reach only the game screen; in other states they are dropped.
     */
    protected final void handleKeyRelease(int keyCode)
    {
        if(state == 3)
        {
            gameScreen.onKeyReleased(keyCode);
        }
    }

    protected final void handleKeyRepeat(int keyCode)
    {
        if(state == 3)
        {
            gameScreen.onKeyRepeated(keyCode);
        }
    }

    /**
     * Only the game screen and the transition advance here; the title menu (2) and the startup
     * screen (4) are not ticked.
     */
    protected final void update()
    {
        if(state == 3)
        {
            gameScreen.onTick();
            return;
        }
        else if(state == 0)
        {
            return;
        }

        if(state == 1)
        {
            stepTransition();
        }
    }

    /**
     * Runs after the frame's repaint. The game screen is polled only in state 3, but
     * SoundPlayer.resumeAll runs every frame in every state, and a MediaException is printed and
     * ignored.
     */
    protected final void updateAll()
    {
        if(state == 3)
        {
            gameScreen.onPoll();
        }

        try
        {
            SoundPlayer.resumeAll();
        }
        catch(MediaException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * In state 2 the title-menu effect is drawn on top of the menu; any value outside 0 to 4 draws
     * nothing.
     */
    protected final void render(Painter painter)
    {
        if(state == 3)
        {
            gameScreen.onRender(painter);
        }
        else if(state == 2)
        {
            titleMenu.paint(painter);
            renderEffect(painter);
        }
        else if(state == 0)
        {
            loadingScreen.paintWaiting(painter);
        }
        else if(state == 1)
        {
            loadingScreen.paintProgress(painter, transitionProgress, transitionLength);
        }
        else if(state == 4)
        {
            loadingScreen.paintStartup(painter);
        }
    }

    /**
     * Each open request is honoured only from the matching source state, so calls made during a
     * transition (state 1) or while suspended are dropped.
     */
    public final void openGameScreen()
    {
        if(state == 2)
        {
            startTransition((byte) 3);
        }
    }

    public final void openTitleMenu()
    {
        if(state == 3)
        {
            startTransition((byte) 2);
        }
    }

    /**
     * Reloads the game screen (3 to 3): hideGameScreen keeps the screen object but clears sprites
     * and resets the scene, then showGameScreen advances its script again. Called when the closing
     * stripe wipe finishes.
     */
    public final void reloadGameScreen()
    {
        if(state == 3)
        {
            startTransition((byte) 3);
        }
    }

    public final void pause()
    {
        // returnState is always 3, so resume returns to the game screen.
        returnState = 3;
        state = 4;
        if(GameState.musicOn)
        {
            GameState.stopMusic();
        }
    }

    public final void resume()
    {
        // Does nothing unless the pause screen (4) is showing.
        if(state == 4)
        {
            state = returnState;
            if(GameState.musicOn)
            {
                GameState.startMusic();
            }
        }
    }

    public final void stopRendering()
    {
        // The canvas main loop exits on its next check, then calls destroy and destroyApp.
        GameCanvas.running = false;
    }

    public final void restoreSavedState()
    {
        // Acts only after wake has cleared paused and while still suspended; music restarts
        // through a stop followed by a start. A transition suspended part-way resumes at its saved
        // step, since the transition fields are left untouched.
        if(!paused && state == 0)
        {
            if(GameState.musicOn)
            {
                GameState.stopMusic();
                GameState.startMusic();
            }

            state = savedState;
            System.out.println(",,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,,");
        }
    }

    /**
     * Only records the change; the work happens over the following update calls in stepTransition.
     */
    private void startTransition(byte nextState)
    {
        prevState = state;
        this.nextState = nextState;
        transitionStep = 0;
        transitionProgress = 0;
        state = 1;
    }

    /**
     * The parameter shadows the static state field. Only 2 and 3 build a screen; other targets
     * have nothing to enter.
     */
    private void enterState(byte state)
    {
        if(state == 2)
        {
            titleMenu = new GameState();
            titleMenu.enter(this);
        }
        else
        {
            if(state == 3)
            {
                showGameScreen();
            }
        }
    }

    private void exitState(byte state)
    {
        if(state == 2)
        {
            if(titleMenu != null)
            {
                titleMenu.exit();
                titleMenu = null;
            }
        }
        else if(state == 3)
        {
            hideGameScreen();
        }
    }

    /**
     * One phase per call: 0 stops music, 1 exits the old screen, 2 enters the new one, 3 advances
     * the progress and 4 switches state. The +1 at the end also runs every call. With a 240-pixel
     * width, progress is 3 after phases 0-2, and phase 3 needs 22 calls, reaching 244 before the
     * clamp to 240. The switch then comes on the 26th update.
     */
    private void stepTransition()
    {
        if(transitionStep == 0)
        {
            if(GameState.musicOn)
            {
                GameState.stopMusic();
                GameState.pauseMusic();
            }

            transitionStep = 1;
        }
        else if(transitionStep == 1)
        {
            exitState(prevState);
            // Collecting between exit and enter gives the old screen's memory a chance to be freed
            // before the new screen allocates.
            System.gc();
            transitionStep = 2;
        }
        else if(transitionStep == 2)
        {
            enterState(nextState);
            System.gc();
            transitionStep = 3;
        }
        else if(transitionStep == 3)
        {
            transitionProgress += 10;
            if(transitionProgress >= transitionLength)
            {
                transitionStep = 4;
            }
        }
        else if(transitionProgress >= transitionLength && transitionStep == 4)
        {
            // From here state is no longer 1, so update stops calling stepTransition.
            state = nextState;
            if(state != 2)
            {
                // Any target other than the title menu opens behind the stripe wipe.
                GameCanvas.stripeWipeActive = true;
            }

            if(!loaded)
            {
                loaded = true;
            }

            if(GameState.musicOn)
            {
                GameState.startMusic();
            }
        }

        ++transitionProgress;
        // Clamped so the progress bar never draws past its full length.
        if(transitionProgress > transitionLength)
        {
            transitionProgress = transitionLength;
        }
    }

    /**
     * An existing game screen is reused, so a 3 to 3 transition continues the same object.
     */
    private void showGameScreen()
    {
        if(gameScreen == null)
        {
            gameScreen = new GameScreen();
            gameScreen.onEnter(this);
        }

        gameScreen.advanceScript();
    }

    /**
     * Depends on nextState, which startTransition sets before this runs. Leaving for the title menu
     * disposes of the game screen; reloading 3 keeps it.
     */
    private void hideGameScreen()
    {
        if(nextState == 2)
        {
            if(gameScreen != null)
            {
                GameScreen.clearSprites();
                gameScreen.onExit();
                gameScreen = null;
            }
        }
        else if(nextState == 3 && gameScreen != null)
        {
            GameScreen.clearSprites();
            SceneLoader.resetScene();
        }
    }

    /**
     * From states 1 to 3 the current state is saved and state becomes 0 until restoreSavedState.
     * State 0 only stops music, and the pause screen (4) stops music but keeps its state.
     */
    protected final void suspend()
    {
        switch(state)
        {
        case 0:
            if(GameState.musicOn)
            {
                GameState.stopMusic();
                return;
            }
            break;
        case 1:
        case 2:
        case 3:
            if(GameState.musicOn)
            {
                GameState.stopMusic();
            }

            // While the game screen is up and GameController2.inMenu is false, a player slot in
            // map state 1 is set to 0 through setStateKeepAux.
            if(state == 3 && !GameController2.inMenu)
            {
                if(GameData.map.getState(GameData.playerLayer, GameData.playerSlot) == 1)
                {
                    GameData.map.setStateKeepAux(GameData.playerLayer, GameData.playerSlot, (byte) 0);
                }
            }

            savedState = state;
            state = 0;
            paused = true;
            break;
        case 4:
            if(GameState.musicOn)
            {
                GameState.stopMusic();
            }
        default:
        }
    }

    protected final void wake()
    {
        // Only clears paused; the screen stays suspended until restoreSavedState is called.
        if(paused)
        {
            paused = false;
        }
    }

    public final void renderSoftKeys(Painter painter, byte leftKey, byte rightKey, int x, int y, int width, int height)
    {
        // -1 marks a missing key; the clip is set to the given rectangle before either key is
        // drawn.
        painter.setClip(x, y, width, height);
        if(leftKey != -1)
        {
            renderSoftKey(painter, leftKey, true, x, y, width, height);
        }

        if(rightKey != -1)
        {
            renderSoftKey(painter, rightKey, false, x, y, width, height);
        }
    }

    /**
     * With mirrorLayers true, each key is drawn by its own side's painter. With it false the sides
     * swap: the left key goes to paintRightSoftKey and the right key to paintLeftSoftKey.
     */
    private void renderSoftKey(Painter painter, byte softKey, boolean isLeft, int x, int y, int width, int height)
    {
        if(mirrorLayers)
        {
            if(!isLeft)
            {
                loadingScreen.paintRightSoftKey(painter, softKey);
                return;
            }
        }
        else if(isLeft)
        {
            loadingScreen.paintRightSoftKey(painter, softKey);
            return;
        }

        loadingScreen.paintLeftSoftKey(painter, softKey);
    }

    private void renderEffect(Painter painter)
    {
        // Any effectType other than 0, 1 or 2, including -1, draws nothing.
        switch(effectType)
        {
        case 0:
            renderReveal(painter);
            break;
        case 1:
            renderCover(painter);
            break;
        case 2:
            renderFill(painter);
            break;
        }
    }

    private void renderReveal(Painter painter)
    {
        // A reveal ends by setting effectType to -1; phase 0 ends it at once without drawing.
        switch(effectPhase)
        {
        case 0:
            resetEffect();
            return;
        case 1:
            shrinkSquares(painter);
            return;
        case 2:
            shrinkBars(painter);
        default:
        }
    }

    private void renderCover(Painter painter)
    {
        // A cover ends by setting effectType to 2, so the screen stays filled with effectValue
        // until the type changes; phase 0 fills at once.
        switch(effectPhase)
        {
        case 0:
            fillScreen(painter);
            return;
        case 1:
            growSquares(painter);
            return;
        case 2:
            growBars(painter);
        default:
        }
    }

    private void renderFill(Painter painter)
    {
        painter.fillWithColor(effectValue);
    }

    private void resetEffect()
    {
        effectType = -1;
    }

    private void fillScreen(Painter painter)
    {
        painter.fillWithColor(effectValue);
        effectType = 2;
    }

    /**
     * Squares of size effectSize are centred in a grid of effectCell cells, reaching one extra row
     * and column past the edges. With cell 20 and size 20, the square in cell 0,0 spans 0 to 20;
     * at size 18 it starts at 1. The size drops by 2 per frame, and the effect ends once it goes
     * below 0.
     */
    private void shrinkSquares(Painter painter)
    {
        for(int column = 0; column <= painter.getWidth() / effectCell; ++column)
        {
            for(int row = 0; row <= painter.getHeight() / effectCell; ++row)
            {
                painter.fillRect(effectCell / 2 + column * effectCell - effectSize / 2, effectCell / 2 + row * effectCell - effectSize / 2, effectSize, effectSize);
            }
        }

        effectSize -= 2;
        if(effectSize < 0)
        {
            effectType = -1;
        }
    }

    /**
     * Same grid as shrinkSquares with the size rising by 2 per frame; once it passes effectCell,
     * the effect hands over to the solid fill.
     */
    private void growSquares(Painter painter)
    {
        for(int column = 0; column <= painter.getWidth() / effectCell; ++column)
        {
            for(int row = 0; row <= painter.getHeight() / effectCell; ++row)
            {
                painter.fillRect(effectCell / 2 + column * effectCell - effectSize / 2, effectCell / 2 + row * effectCell - effectSize / 2, effectSize, effectSize);
            }
        }

        effectSize += 2;
        if(effectSize > effectCell)
        {
            effectType = 2;
        }
    }

    /**
     * Bars hang from the right edge: bar b sits at x = width - (b+1)·cell with width effectSize -
     * b, and is drawn only while effectSize - cell/2 > b. With width 240, cell 20 and size 15,
     * bars 0 to 4 show, bar 0 at x 220 with width 15 and bar 1 at x 200 with width 14. The size
     * drops by 1 per frame, and the effect ends at 0.
     */
    private void shrinkBars(Painter painter)
    {
        for(int bar = 0; bar < painter.getWidth() / effectCell; ++bar)
        {
            if(effectSize - (effectCell >> 1) > bar)
            {
                painter.fillRect(painter.getWidth() - bar * effectCell - effectCell, 0, effectSize - bar, painter.getHeight());
            }
        }

        --effectSize;
        if(effectSize <= 0)
        {
            effectType = -1;
        }
    }

    /**
     * Same layout as shrinkBars with the size rising by 1 per frame; at twice effectCell it
     * switches to the solid fill.
     */
    private void growBars(Painter painter)
    {
        for(int bar = 0; bar < painter.getWidth() / effectCell; ++bar)
        {
            if(effectSize - (effectCell >> 1) > bar)
            {
                painter.fillRect(painter.getWidth() - bar * effectCell - effectCell, 0, effectSize - bar, painter.getHeight());
            }
        }

        ++effectSize;
        if(effectSize >= effectCell << 1)
        {
            effectType = 2;
        }
    }
}
