/*
 * Drives the game on its own thread. It first runs a startup loop that repaints and feeds keys to
 * GameState.menuController until that controller reports finished. It then builds the font, text
 * layout, GameController and Painter, and runs the main loop until running is cleared. Key
 * callbacks arrive on the platform's event thread and only store mapped key indices in fields,
 * which processInput consumes on the game thread once per frame. Each frame repaints
 * synchronously, drawing either the startup screen or the controller's screen followed by any
 * wipes switched on through static flags. When the main loop ends, the controller is destroyed and
 * the MIDlet is asked to destroy itself.
 */
package unnamed;

import com.se.base.FontMetrics;
import com.se.base.Painter;
import com.se.base.TextLayout;
import com.se.game.GameData;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 画布
 * 管理游戏的输入按键，渲染画面，退出控制器
 */
public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Null until startThread creates the game thread; the null check there keeps a second call
     * from starting another thread.
     */
    Thread gameThread = null;
    /**
     * Static so GameController.stopRendering can clear it; the main loop stops on its next check,
     * and paint picks between the startup branch and the game branch on it.
     */
    static boolean running = false; //是否在运行
    public MainMid midlet;
    GameController controller = null;
    Painter screenBuffer;
    /**
     * Holds the Graphics from the latest paint call; both branches of paint store it.
     */
    static Graphics currentGraphics;
    static FontMetrics defaultFont;
    /**
     * 125 serves as the no-key value for all three key fields. keyHeld keeps the last pressed
     * index until release and is sent to handleKeyRepeat on every frame with no new press waiting.
     */
    int keyHeld = 125;//长按键
    /**
     * A single slot: a second press before the game thread consumes the first one replaces it.
     */
    int keyPending = 125;
    /**
     * Release index waiting to be delivered; reset to 125 once handleKeyRelease has run.
     */
    int keyReleasedCode = 125;
    long frameStart;
    long frameTime;
    /**
     * Minimum frame length in milliseconds; the yield loops in run hold each frame to at least 55
     * ms, so at most about 18 frames a second.
     */
    int frameDelay = 55;
    /**
     * Frames counted so far in the current one-second window; reset to 0 when the window ends.
     */
    int fps;
    /**
     * True while the startup loop runs; in the not-running branch of paint it chooses between a
     * black fill and the startup screen.
     */
    boolean loopActive = false;

    GameState splash;
    /**
     * Colour table handed to TextLayout.init and to both TextRenderer instances in GameController.
     */
    static int[] palette = new int[]
    {
        0,
        16777215,
        16711680,
        16776960,
        255,
        65280,
        16711935,
        65535,
        13816530
    };
    static boolean fadeOutActive;
    static boolean fadeInActive;
    /**
     * One step counter shared by all four wipes; each active wipe advances it on every paint, and
     * the wipe that finishes resets it to 0.
     */
    static int wipeStep;
    /**
     * Starts stripeWipeOut, whose end reloads the game screen.
     */
    static boolean closeWipeActive;
    /**
     * GameController sets this when a transition finishes on any screen other than the title menu.
     */
    static boolean stripeWipeActive;

    public GameCanvas(MainMid midlet)
    {
        this.midlet = midlet;
        setFullScreenMode(true);
        // The startup screen is installed here, before the thread starts, because the first loop
        // in run reads its ready and finished flags from the first frame.
        GameState.menuController = new LogoScreen(240, 320, -1, GameController.mirrorLayers, true);
    }

    protected final void startThread()
    {
        if(gameThread == null)
        {
            // Key fields are reset before the thread starts so a press recorded earlier is not
            // delivered in the first frame.
            keyHeld = 125;
            keyPending = 125;
            keyReleasedCode = 125;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Turns the platform key code into the game's key index through GameData; all three key fields
     * hold these indices, not raw codes.
     */
    private static int mapKey(int keyCode)
    {
        return GameData.keyToIndex(keyCode);
    }

    /**
     * Runs once per frame on the game thread. With a controller, the held key is repeated only
     * when no new press is waiting. A pending release is then delivered before a pending press,
     * and each delivered slot is reset to 125.
     */
    private void processInput()
    {
        if(controller != null) //处理按键
        {
            if(keyPending == 125)
            {
                controller.handleKeyRepeat(keyHeld);
            }

            if(keyReleasedCode != 125)
            {
                controller.handleKeyRelease(keyReleasedCode);
                keyReleasedCode = 125;
            }

            if(keyPending != 125)
            {
                controller.handleKey(keyPending);
                keyPending = 125;
            }
        }
        else if(!GameState.menuChecked && GameState.menuController.ready)
        {
            // Before the controller exists, only these four indices are accepted, and only once
            // the startup screen is ready and not yet answered; any other key stays pending until
            // a later press replaces it.
            if(keyPending == 12 || keyPending == 13 || keyPending == 18 || keyPending == 4)
            {
                GameState.menuResult = GameState.menuController.handleKeyPress(keyPending, 12, 13, 18, 4);
                // menuChecked blocks further answers; the stored result becomes GameState.musicOn
                // when the startup loop ends.
                GameState.menuChecked = true;
                keyPending = 125;
            }
        }
    }

    protected final void keyPressed(int keyCode)
    {
        // Called on the platform's event thread; it only records the index, and the game thread
        // acts on it in processInput.
        keyPending = mapKey(keyCode);
        keyHeld = keyPending;
    }

    protected final void keyReleased(int keyCode)
    {
        keyReleasedCode = mapKey(keyCode);
        // Clearing keyHeld stops key repeats from the next frame.
        keyHeld = 125;
    }

    protected final void paint(Graphics graphics)
    {
        if(running)
        {
            currentGraphics = graphics;
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            // While GameData.paused is set, the screen size is refreshed from the canvas on every
            // paint before the painter is bound.
            if(GameData.paused)
            {
                GameData.setScreenSize(getWidth(), getHeight());
            }

            // The controller draws through screenBuffer bound to this frame's Graphics; the wipes
            // below draw straight onto the Graphics afterwards, so they cover the controller's
            // output.
            screenBuffer.bind(graphics, GameData.screenWidth, GameData.screenHeight);
            screenBuffer.setFont(defaultFont);
            controller.render(screenBuffer);
            arcWipeIn(graphics);
            arcWipeOut(graphics);
            stripeWipeIn(graphics);
            stripeWipeOut(graphics);
        }
        else
        {
            currentGraphics = graphics;
            // Before the startup loop begins, the screen is only cleared to black.
            if(!loopActive)
            {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, getWidth(), getHeight());
            }
            else
            {
                GameState.menuController.paint(graphics);
            }
        }
    }

    /**
     * Runs two loops one after the other. Each frame processes input and repaints synchronously,
     * then yields until frameDelay has passed since the frame began.
     */
    public final void run()
    {
        System.out.print("启动剩余内存：" + Runtime.getRuntime().freeMemory());

        splash = new GameState();
        loopActive = true;
        frameStart = System.currentTimeMillis();
        do
        {
            if(!loopActive)
            {
                break;
            }

            frameTime = System.currentTimeMillis();
            processInput();
            requestRepaint();
            // Once the startup screen reports finished, its answer becomes musicOn and the screen
            // is released. The loop then ends at the top of the next pass, after this frame's
            // wait.
            if(GameState.menuController.finished)
            {
                System.out.println("ssssssssssssss");
                GameState.musicOn = GameState.menuResult;
                GameState.menuController.release();
                loopActive = false;
                splash = null;
            }

            // Busy wait that yields rather than sleeps until 55 ms have passed since frameTime.
            while(System.currentTimeMillis() - frameTime < frameDelay)
            {
                Thread.yield();
            }

            if(System.currentTimeMillis() - frameStart >= 1000L)
            {
                fps = 0;
                frameStart = System.currentTimeMillis();
            }
            else
            {
                ++fps;
            }
        }
        while(true);
        
        // Font and text layout are built only after the startup loop, so the startup screen draws
        // without them.
        defaultFont = new FontMetrics(Font.getFont(0, 0, 8));
        defaultFont.enabled = true;
        TextLayout.init(defaultFont, palette);//显示字体
        controller = new GameController();
        controller.attach(this);
        screenBuffer = new Painter();
        // Set before the loop so paint switches to the controller branch; hideNotify and
        // showNotify also start forwarding from here.
        running = true;
        frameStart = System.currentTimeMillis();
        do
        {
            if(!running)
            {
                break;
            }

            frameTime = System.currentTimeMillis();
            // Order within a frame: input, update, synchronous repaint, then updateAll, so
            // updateAll runs after the frame just drawn.
            processInput();
            controller.update();
            requestRepaint();
            controller.updateAll();
            while(System.currentTimeMillis() - frameTime < frameDelay)
            {
                Thread.yield();
            }

            if(System.currentTimeMillis() - frameStart >= 1000L)
            {
                fps = 0;
                frameStart = System.currentTimeMillis();
                // continue skips the increment, so the frame that closes a window is not counted.
                continue;
            }

            ++fps;
        }
        while(true);

        // Reached after stopRendering clears running; the controller is torn down before
        // destroyApp.
        controller.destroy();
        controller = null;
        System.out.print("退出剩余内存：" + Runtime.getRuntime().freeMemory());
        try
        {
            midlet.destroyApp(true);
        }
        catch(MIDletStateChangeException e)
        {
            e.printStackTrace();
        }
    }

    private void requestRepaint()
    {
        repaint();
        // serviceRepaints blocks until the pending paint has run, so each frame's paint completes
        // before the loop moves on.
        serviceRepaints();
    }

    protected final void hideNotify()
    {
        // Ignored during the startup loop, since controller is only created just before running is
        // set; once running, hiding suspends the controller and showing only wakes it.
        if(running)
        {
            controller.suspend();
        }
    }

    protected final void showNotify()
    {
        if(running)
        {
            controller.wake();
        }
    }

    /**
     * Eight black 45° sectors of one circle (centre 120,160, radius 200) cover it fully at step 0.
     * Each paint narrows every sector to 45 - step degrees and turns it by step/2, so at step 30
     * each sector is 15° wide. The step rises by 3 until it reaches 45, which draws zero-width
     * sectors and ends the wipe after 16 paints.
     */
    private static void arcWipeIn(Graphics graphics)
    {
        if(!fadeInActive)
        {
            return;
        }

        graphics.setColor(0);

        for(int i = 0; i < 8; ++i)
        {
            graphics.fillArc(-80, -40, 400, 400, 45 + i * 45 + (wipeStep >> 1), 45 - wipeStep);
        }

        if(wipeStep < 45)
        {
            wipeStep += 3;
        }
        else
        {
            fadeInActive = false;
            wipeStep = 0;
        }
    }

    /**
     * Reverse of arcWipeIn: sectors start at zero width and grow by 3° per paint to 45°, closing
     * the circle to black over 16 paints. When it ends, ScriptCommands.flashOn is set.
     */
    private static void arcWipeOut(Graphics graphics)
    {
        if(!fadeOutActive)
        {
            return;
        }

        graphics.setColor(0);

        for(int i = 0; i < 8; ++i)
        {
            graphics.fillArc(-80, -40, 400, 400, 45 + i * 45 - (wipeStep >> 1), wipeStep);
        }

        if(wipeStep < 45)
        {
            wipeStep += 3;
        }
        else
        {
            ScriptCommands.flashOn = true;
            fadeOutActive = false;
            wipeStep = 0;
        }
    }

    /**
     * Black columns 20 pixels apart shrink to uncover the screen, column i shrinking i steps later
     * than column 0. For example, at step 5 column 2 is drawn at x 34 with width 14. Widths of
     * zero or less draw nothing, as MIDP fillRect does. The wipe ends once the step reaches 20,
     * after 21 paints.
     */
    private static void stripeWipeIn(Graphics graphics)
    {
        if(!stripeWipeActive)
        {
            return;
        }

        // For a 240-pixel screen this gives 13 columns, one more than needed to reach the right
        // edge.
        int columns = GameData.screenWidth / 20 + 1;
        graphics.setColor(0);

        for(int i = 0; i < columns; ++i)
        {
            graphics.fillRect(i * 20 - (wipeStep - i) * 2, 0, 20 - (wipeStep - i) * 2, GameData.screenHeight);
        }

        if(wipeStep < 20)
        {
            ++wipeStep;
        }
        else
        {
            wipeStep = 0;
            stripeWipeActive = false;
        }
    }

    /**
     * Widths grow by 2 per step instead of shrinking. After step 30, the controller reloads the
     * game screen through reloadGameScreen.
     */
    private void stripeWipeOut(Graphics graphics)
    {
        if(!closeWipeActive)
        {
            return;
        }

        int columns = GameData.screenWidth / 20 + 1;
        graphics.setColor(0);

        for(int i = 0; i < columns; ++i)
        {
            // Example at step 10, column 3: x is 60 - 14 = 46 and the width is 14.
            graphics.fillRect(i * 20 - (wipeStep - i) * 2, 0, (wipeStep - i) * 2, GameData.screenHeight);
        }

        // The wipe runs 31 paints, steps 0 through 30.
        if(wipeStep < 30)
        {
            ++wipeStep;
        }
        else
        {
            controller.reloadGameScreen();
            wipeStep = 0;
            closeWipeActive = false;
        }
    }
}
