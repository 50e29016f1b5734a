/*
 * Runs the title menu as a state machine. The byte field state picks which paint routine and which
 * key handler run, and handlers change screens only by assigning state. enter stores the
 * controller, jumps straight to the title list on every entry after the first, loads the menu
 * music if it is enabled, and loads the images; exit drops those images and the controller. On the
 * title list, the action code at the chosen titleOrder position picks the next screen, or hands
 * off through gameView.openGameScreen with continueGame set. musicOn, menuText, menuController and
 * continueGame are static and shared with other classes.
 */
package unnamed;

import com.se.base.ImageBank;
import com.se.base.Painter;
import com.se.base.RecordStorage;
import com.se.base.TextRenderer;
import com.se.game.GameData;
import com.se.old.ui.UiLayout;
import java.io.IOException;

public final class GameState
{
	/**
	 * State codes. paint and handleKey switch on the same values, so a new screen needs a case in
	 * both switches.
	 */
	private static final byte splashActive = 0;	
	private static final byte introScreen = 1;
	private static final byte musicScreen = 2;
	private static final byte musicChosen = 3;
	private static final byte blinkScreen = 4;
	private static final byte showTitle = 5;
	private static final byte optionsScreen = 6;
	private static final byte helpScreen = 7;
	private static final byte aboutScreen = 8;
	private static final byte portalScreen = 9;
	private static final byte noSaveScreen = 10;
	private static final byte exitScreen = 11;
	private static final byte newGameConfirmScreen = 12;
	private static final byte unusedScreen = 13;

	private static final byte blankScreen = 20;
	private static final byte recommendScreen = 21;
		
	static boolean continueGame = false;
	/**
	 * Starts at blinkScreen, so the first entry shows the blinking prompt over the background
	 * before the title list.
	 */
	private byte state = blinkScreen;
	/**
	 * Static, so it outlives any single GameState; only the very first enter call keeps the
	 * initial state.
	 */
	private static boolean firstEntry = true;

	ImageBank titleImage;
	ImageBank backgroundImage;
	ImageBank musicData;
	/**
	 * Parallel to titleOrder: titleImages[i] is the picture for the entry whose action code is
	 * titleOrder[i].
	 */
	ImageBank[] titleImages;	// 标题图片列表
	/**
	 * A position in titleOrder, not an action code; handleTitleKey wraps it at both ends.
	 */
	private byte titleIndex = 0;
	
	/**
	 * Indexed text table, also read by LoadingScreen; e.g. entry 9 is the blink prompt and entry
	 * 18 the loading label.
	 */
	static short[][] menuText;
	short[][] helpText;
	byte[] titleOrder;	// 顺序

	/**
	 * Cycles through 0..101 in paintBlink to time the blinking prompt.
	 */
	int frameCounter;
	static LogoScreen menuController;
	static boolean musicOn;
	/**
	 * Answer from menuController.handleKeyPress in splashActive; paintMenu copies it into musicOn
	 * once the menu finishes.
	 */
	static boolean menuResult = false;
	/**
	 * Keeps handleKeyPress to one call; it is set here and never cleared in this class.
	 */
	static boolean menuChecked = false;
	
	GameController gameView;

	/**
	 * Must run before paint or handleKey, because several handlers go through gameView.
	 */
	protected final void enter(GameController gameView)
	{
		this.gameView = gameView;
		
		if (firstEntry)
		{
			firstEntry = false;
		}
		else
		{
			// Returning players skip the blink screen and land on the title list.
			state = showTitle;
		}
		
		// Only loads the menu MIDI here; unlike the music choice and options handlers, it does not
		// also call startMusic.
		if (musicOn)
			playMusic("/menu.mid");
		
		loadResources();
		
		return;
	}
	

	/**
	 * Nulls the images and gameView, so enter must run again before any further paint or key call.
	 */
	protected final void exit()
	{
		releaseResources();	// 退出时，释放绘制标题时使用的资源;

		gameView = null;
		
		return;
	}
	
	
	/**
	 * Builds a fresh UiLayout into the shared GameScreen.uiImages on every entry; if load throws,
	 * the trace is printed and that new layout object stays assigned.
	 */
	private void loadResources()
	{
		// 载入图像数据
		try
		{
			GameScreen.uiImages = new UiLayout();
			GameScreen.uiImages.load("ai.dat", "/UI.bin");
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// 载入图像数据
		backgroundImage = GameScreen.loadSpriteSafe("titleback.dat");	// 背景图
		titleImage = GameScreen.loadSpriteSafe("title.dat");
		loadTitleImages();
	}
	
	/**
	 * Dropping the references lets the images be collected; System.gc only requests a collection.
	 */
	private void releaseResources()
	{
		titleImage = null;
		backgroundImage = null;
		titleImages = null;
		
		System.gc();	// 释放
	}
	
	/**
	 * Each music wrapper swallows any exception, so a missing or unplayable MIDI leaves the menu
	 * silent with no error shown.
	 */
	public static void playMusic(String name)
	{
		try
		{
			MidiPlayer.loadMidi(name);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Every caller in this class loads a file through playMusic just before calling this.
	 */
	public static void startMusic()
	{
		try
		{
			MidiPlayer.playMidi(true, 50);
		}
		catch (Exception e)
		{
		}
	}
	
	public static void stopMusic()
	{
		try
		{
			MidiPlayer.stopMidi();
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Closes the MIDI player; handleOptionsKey calls it right after stopMusic when music is
	 * switched off.
	 */
	public static void pauseMusic()
	{
		try
		{
			MidiPlayer.closeMidi();
		}
		catch (Exception e)
		{
		}
	}
	
	/** 渲染加载的画面 */
	private void paintMenu( Painter painter)
	{
		painter.fillWithRgb( 0, 0, 0 );
		
		// menuController draws on GameCanvas.currentGraphics rather than through painter.
		menuController.paint(GameCanvas.currentGraphics);
		// Once the controller reports finished, the answer recorded in splashActive becomes
		// musicOn, and the menu music is loaded and started if it is on.
		if (menuController.finished)
		{
			state = blinkScreen;
			menuController.release();
			musicOn = menuResult;
			
			if( musicOn)
			{
				playMusic("/menu.mid");
				startMusic();						
			}
		}		
	}
	
	private void paintSplash(Painter painter) 
	{
		painter.fillWithRgb( 0, 0, 0 );
		// Draws one black frame and moves on at once, so introScreen lasts a single paint.
		state = musicScreen;		
	}
	
	// 处理按键操作
	private void handleIntroKey(int keyCode)
	{
		if( keyCode == 12 )
		{
			state = musicScreen;
			GameController.textBox.clearText();
		}
		else if( keyCode == 13 )
		{
			gameView.stopRendering();
		}
	}
	
	private void paintMusicScreen(Painter painter) 
	{
		// Loads music.dat lazily on the first paint of this screen; handleMusicChoice nulls it
		// again, so it is reloaded each time the screen is shown.
		if (musicData == null)
		{
			try
			{
				musicData = ImageBank.fromFile("music.dat");
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		painter.fillWithRgb( 0, 0, 0);
		
		GameScreen.uiImages.drawGroup(painter, 32, null, 0, 0);	// 渲染背景
		
		painter.drawImageAt(musicData, GameData.halfWidth, GameData.halfHeight, 17);
		painter.setRgb(255, 255, 255);
		gameView.renderSoftKeys(painter, (byte) 2, (byte) 3, 
				0, 0, GameData.screenWidth, GameData.screenHeight);
	}
	
	/**
	 * Key 12 turns music on and starts it, key 13 turns it off; both go to musicChosen, whose
	 * paint then moves to blinkScreen.
	 */
	private void handleMusicChoice( int keyCode )
	{
		if( keyCode == 12 )
		{
			musicOn = true;
			playMusic("/menu.mid");
			startMusic();
			state = musicChosen;
			musicData = null;
		}
		else if( keyCode == 13 )
		{
			musicOn = false;
			state = musicChosen;
			musicData = null;
		}
	}
	
	/**
	 * Called from paint in musicChosen, so that state ends on the first frame, just as waitForKey
	 * ends it on the first key.
	 */
	private void waitForInput()
	{
		state = blinkScreen;
	}

	private void waitForKey()
	{
		state = blinkScreen;
	}
	
	private void paintBlink(Painter painter) 
	{
		painter.fillWithRgb( 0, 0, 0);

		// When the old value exceeds 100, the post-increment is thrown away and the counter resets
		// to 0; otherwise the incremented value is kept, so 101 is the largest value it holds.
		frameCounter = ( frameCounter++ > 100 ) ? 0 : frameCounter;
		painter.drawImageAt(backgroundImage, 0, 0, 0 );
		painter.setRgb(255, 255, 255);
		// The prompt shows when the low two bits are 0 or 1, so two frames out of every four:
		// frames 4 and 5 draw it, frames 6 and 7 do not.
		if(( frameCounter & 3 ) == 0 || ( frameCounter & 3 ) == 1 )
			TextRenderer.drawText( painter, menuText[9],  GameData.halfWidth, GameData.screenHeight - 30, 17 );
	}
	
	private void showTitle()
	{
		state = showTitle;
	}
	
	/**
	 * Builds titleOrder, the action codes offered on the title list, from GameLauncher.dataLoaded
	 * and enabledFlag, then loads title<code>.dat for each position. Value 1 with the flag clear
	 * leaves out code 2, value 2 puts codes 7 to 10 in place of code 2, and for any other value
	 * neither field is assigned.
	 */
	private void loadTitleImages()
	{
		try {
			ImageBank.fromFile("tm.dat");
		} catch (IOException e) {		
			e.printStackTrace();
		}
		
		if (GameLauncher.dataLoaded == 0)
		{
			titleOrder = new byte[7];
			titleOrder[0] = 0;
			titleOrder[1] = 1;
			titleOrder[2] = 2;
			titleOrder[3] = 3;
			titleOrder[4] = 4;
			titleOrder[5] = 5;
			titleOrder[6] = 6;
				
			titleImages = new ImageBank[7];
			
			// 标题选择项中图片列表
			try
			{
				for( int i = 0; i < titleImages.length; i++ )
				{
					// An IOException ends the loop, so later slots stay null; e.g. if title2.dat
					// fails, positions 2 to 6 are null.
					titleImages[i] = ImageBank.fromFile("title"+titleOrder[i]+".dat");
				}
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}					
		} else if (GameLauncher.dataLoaded == 1)
		{
			if (!GameLauncher.enabledFlag)
			{
				titleOrder = new byte[6];
				titleOrder[0] = 0;
				titleOrder[1] = 1;
				titleOrder[2] = 3;
				titleOrder[3] = 4;
				titleOrder[4] = 5;
				titleOrder[5] = 6;
					
				titleImages = new ImageBank[6];
				
				// 标题选择项中图片列表
				try
				{
					for( int i = 0; i < titleImages.length; i++ )
					{
						titleImages[i] = ImageBank.fromFile("title"+titleOrder[i]+".dat");
					}
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
			}
			else
			{
				titleOrder = new byte[7];
				titleOrder[0] = 0;
				titleOrder[1] = 1;
				titleOrder[2] = 2;
				titleOrder[3] = 3;
				titleOrder[4] = 4;
				titleOrder[5] = 5;
				titleOrder[6] = 6;
					
				titleImages = new ImageBank[7];
				
				// 标题选择项中图片列表
				try
				{
					for( int i = 0; i < titleImages.length; i++ )
					{
						titleImages[i] = ImageBank.fromFile("title"+titleOrder[i]+".dat");
					}
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}					
			}
		} else if (GameLauncher.dataLoaded == 2)
		{
			// Ten entries; e.g. position 2 holds code 7, which opens a URL, and position 6 holds
			// code 3, the options screen.
			titleOrder = new byte[10];
			titleOrder[0] = 0;
			titleOrder[1] = 1;
			titleOrder[2] = 7;
			titleOrder[3] = 8;
			titleOrder[4] = 9;
			titleOrder[5] = 10;
			titleOrder[6] = 3;
			titleOrder[7] = 4;
			titleOrder[8] = 5;
			titleOrder[9] = 6;
			
			titleImages = new ImageBank[10];
			
			// 标题选择项中图片列表
			try
			{
				for( int i = 0; i < titleImages.length; i++ )
				{
					titleImages[i] = ImageBank.fromFile("title"+titleOrder[i]+".dat");
				}
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}	
		}	
	}
	
	/** 渲染标题图片 */
	private void paintTitle(Painter painter) 
	{
		// 绘制背景
		painter.fillWithRgb( 0, 0, 0);
		painter.drawImageAt(backgroundImage, 0, 0, 0);	
		
		// 居中绘制标题
		painter.drawFrame( titleImage, 6, GameData.halfWidth, GameData.screenHeight - 30, 3 );
		// Indexed by position, matching the order in which loadTitleImages filled titleImages.
		painter.drawImageAt(titleImages[titleIndex], GameData.halfWidth, GameData.screenHeight - 30, 3);
		
		return;
	}
	
	private void handleTitleKey(int keyCode)
	{
		if( keyCode == 2 || keyCode == 16 )
		{
			// Stepping back from position 0 wraps to the last entry: with 7 entries, --titleIndex
			// gives -1, which becomes 6.
			titleIndex = (byte)(--titleIndex < 0 ? titleOrder.length - 1 : titleIndex);	// 循环
		}
		else if( keyCode == 3 || keyCode == 17 )
		{
			// Stepping forward past the end wraps to 0: with 6 entries, position 5 steps to 6,
			// which is more than 5, so it becomes 0.
			titleIndex = (byte)(++titleIndex > titleOrder.length - 1 ? 0 : titleIndex);	// 循环
		}
		else if( keyCode == 12 || keyCode == 18 || keyCode == 4 )
		{
			// 选择显示的画面
			switch( titleOrder[titleIndex] )
			{
				case 0:
					// enter game
					try
					{
						// A stored record means a new game first goes to the overwrite
						// confirmation; with no record, a new game starts at once with continueGame
						// false.
						RecordStorage.openRecord("XXG");
						
						if (RecordStorage.reloadRecord())
						{
							state = newGameConfirmScreen;
						} else	// first time play, enter new game
						{
							gameView.openGameScreen();
							continueGame = false;
						}
						
						// Runs on both branches before the case ends, after the state has been
						// chosen.
						RecordStorage.saveRecord();
					}
					catch (Exception e) {
						// An exception from any record call only prints this marker; a state
						// assigned before the failure stays in effect.
						System.out.println("==========111111");
					}
					break;
					
				case 1:
					try
					{
						RecordStorage.openRecord("XXG");
						
						// Continue needs a stored record. Without one, noSaveScreen shows a notice
						// instead.
						if (RecordStorage.reloadRecord())
						{
							gameView.openGameScreen();
							continueGame = true;
						} else
						{
							state = noSaveScreen;
						}
						
						RecordStorage.saveRecord();
					}
					catch (Exception e) {
						System.out.println("=========222222");
					}
					break;
					
				case 2:
					state = portalScreen;
					break;
					
				case 3:
					state = optionsScreen;
					break;
					
				case 4:
					// showHelp fills the text box before the state changes, so the first help
					// paint already has pages.
					showHelp();
					state = helpScreen;
					break;
					
				case 5:
					// The about text is set up before the switch, so paintAbout has a paginated
					// text on its first frame.
					loadAbout();
					state = aboutScreen;
					break;
					
				case 6:
					state = exitScreen;
					break;
					
				case 7:
					// The MIDlet passes the URL to the platform, and rendering stops right after
					// the request.
					gameView.canvas.midlet.openUrl(gameView.canvas.midlet.getAppProperty("QQGameUrl"));
					gameView.stopRendering();
					break;
				
					
				case 8:
					break;
				
					
				case 9:
					// blankScreen paints nothing, and only key 13 returns from it, through
					// handleBackKey.
					state = blankScreen;
					break;
					
				case 10:
					state =  recommendScreen;
					break;
			}
		}
	}
	
	
	private void handleBackKey(int keyCode)
	{
		if( keyCode == 13 )
			state = showTitle;
	}
	

	private void paintRecommend(Painter painter) 
	{
		painter.setColor( 0x6DCEFF );
		painter.fillRect( 0, 0, GameData.screenWidth, GameData.screenHeight );
		
		painter.setColor( 0xffff00);
		painter.drawText("推荐游戏", GameData.halfWidth, 10, 17);
		
		gameView.renderSoftKeys(painter, (byte) -1, (byte) 1, 
				0, 0, GameData.screenWidth, GameData.screenHeight);
	}
	
	
	private void handleRecommendKey(int keyCode)
	{
		if( keyCode == 13 )
		{
			state = showTitle;	// 返回显示标题画面;
		}
	}
	
	
	private static void paintOptions(Painter painter)
	{	
		painter.fillWithRgb(0, 0, 0);
		
		GameScreen.uiImages.drawGroup(painter, 32, null, 0, 0);	// 渲染背景图,		  	
		painter.setRgb(255, 255, 255);
		
		
		TextRenderer.drawText( painter, menuText[8], GameData.halfWidth, 0x28, 3 );
		
		//选项显示：0:开启, 1:关闭
		painter.setColor( 0xffff00);
		// Draws menuText[10] while music is on and menuText[11] while it is off, so a toggle in
		// handleOptionsKey shows on the next paint.
		if( musicOn )
			TextRenderer.drawText( painter, menuText[10],  GameData.halfWidth, GameData.halfHeight, 3 );
		else	// 关闭
			TextRenderer.drawText( painter, menuText[11], GameData.halfWidth,  GameData.halfHeight, 17 );
		// mirrorLayers swaps groups 42 and 43 between the bottom-left corner and a spot 40 in from
		// the right edge.
		if (GameController.mirrorLayers)
		{
			GameScreen.uiImages.drawGroup(painter, 42, null, 0, GameData.screenHeight-20);
			GameScreen.uiImages.drawGroup(painter, 43, null, GameData.screenWidth-40, GameData.screenHeight-20);	// 返回
		}
		else
		{
			GameScreen.uiImages.drawGroup(painter, 43, null, 0, GameData.screenHeight-20);		// 返回
			GameScreen.uiImages.drawGroup(painter, 42, null, GameData.screenWidth-40, GameData.screenHeight-20);
		}
	}
	
	// 处理按键操作
	private void handleOptionsKey(int keyCode)
	{
		// Starts or stops playback at once, so the change is heard while the options screen is
		// still showing.
		if (keyCode == 12)		// 按下左侧按钮
		{
			musicOn = !musicOn;
			if (musicOn)
			{
				playMusic("/menu.mid");
				startMusic();
			} else
			{
				stopMusic();
				pauseMusic();					
			}
		}
		else if( keyCode == 13 )
		{
			state = showTitle;	
		}
	}	
	
	
	
	/**
	 * Clears the shared text box, reloads help.str on every call, and gives its first string to
	 * the text box, which pages it for paintHelpScreen and handleHelpKey.
	 */
	private void showHelp()
	{
		GameController.textBox.clearText();
		helpText = TextRenderer.loadTextTable("/string/help.str"); 
		GameController.textBox.setText( helpText[0], 195, 225, false, 0 );
		
		return;
	}
	
	// 显示帮助信息
	private static void paintHelpScreen(Painter painter)
	{
		painter.fillWithRgb(0, 0, 0);        	
		
		GameScreen.uiImages.drawGroup(painter, 33, null, 0, 0);	// 渲染背景图,		    
		
		painter.setRgb(255, 255, 255);
		// The page position follows: current index, the separator menuText[23], then the page
		// count, at fixed offsets from the lower right.
		GameController.textBox.drawPage( painter, 15, 40 );
		
		// 页数		
		TextRenderer.drawNumber( painter, GameController.textBox.getPageIndex(), GameData.screenWidth - 35, GameData.screenHeight - 40, 1, false );
		
		TextRenderer.drawText( painter, menuText[23], GameData.screenWidth - 27, GameData.screenHeight - 40, 0 );
		TextRenderer.drawNumber( painter, GameController.textBox.getPageCount(), GameData.screenWidth - 19, GameData.screenHeight - 40, 1, false );
		
		if (GameController.mirrorLayers)
		{
			GameScreen.uiImages.drawGroup(painter, 43, null, GameData.screenWidth-40, GameData.screenHeight-20);	// 返回		    
		}
		else
		{
			GameScreen.uiImages.drawGroup(painter, 43, null, 0, GameData.screenHeight-20);	// 返回		    
		}
	}
	private void handleHelpKey(int keyCode)
	{
		if (keyCode == 12)		// no action
		{
		}
		else if( keyCode == 13 )
		{
			state = showTitle;	
			GameController.textBox.clearText();
			// Dropping helpText lets the table be collected; showHelp loads it again the next time
			// help opens.
			helpText = null;
		}
		else if( keyCode == 14 || keyCode == 0 
				|| keyCode == 16 || keyCode == 2 )
		{
			// Four key codes each turn the page back, and the next four turn it forward.
			GameController.textBox.prevPage();
		}
		else if( keyCode == 15 || keyCode == 1 
				|| keyCode == 17 || keyCode == 3 )
		{
			GameController.textBox.nextPage();
		}
	}
	
	/** 加载关于的信息  */
	private static void loadAbout()
	{
    	if (GameLauncher.dataLoaded == 0)
    	{
    	}
		
		// 清除所有相关数据
		GameLauncher.pager.reset();
		// The pager is reset first. Only when dataLoaded is 0 is about.dat read and aboutText
		// replaced; otherwise the aboutText already held is paged again.
		if (GameLauncher.dataLoaded == 0)
		{
			GameLauncher.loadStrings("/about.dat");
			GameLauncher.aboutText = GameLauncher.infoStrings[0];
			GameLauncher.pager.setText(GameLauncher.aboutText,GameData.screenWidth-30,GameData.screenHeight-100,false,0);	
		} else
			GameLauncher.pager.setText(GameLauncher.aboutText,GameData.screenWidth-30,GameData.screenHeight-100,false,0);			
	}
	
	private static void paintAbout(Painter painter)
	{
		painter.fillWithRgb(0, 0, 0);
		
		GameScreen.uiImages.drawGroup(painter, 36, null, 0, 0);	// 关于		
				
		// 绘制文本			
		painter.setRgb(255, 255, 255);
		if (GameLauncher.dataLoaded == 0)
		{
			GameLauncher.pager.render(painter, 15, 40);
			// The page counter appears only when dataLoaded is 0, and only when there is more than
			// one page.
			if (GameLauncher.pager.getPageCount() > 1)
				painter.drawText(GameLauncher.pager.getCurrentPage()+" / "+GameLauncher.pager.getPageCount(), GameData.halfWidth, GameData.screenHeight-30, 17);			
		} else
			GameLauncher.pager.render(painter, 15, 40);
		
			// Runs whichever dataLoaded branch was taken; despite the indentation it is not part
			// of the else.
			if (GameController.mirrorLayers)
			{
				GameScreen.uiImages.drawGroup(painter, 43, null, GameData.screenWidth-40,  GameData.screenHeight-20);
			}
			else
			{
				GameScreen.uiImages.drawGroup(painter, 43, null, 0,  GameData.screenHeight-20);
			}
	}
	
	private void handleAboutKey(int keyCode)
	{
		if (keyCode == 12)		// no action
		{
		}
		else if (keyCode == 13)		// return
		{
			state = showTitle;
			// Clears the shared text box and helpText on leaving; GameLauncher.pager keeps the
			// about text until loadAbout resets it.
			GameController.textBox.clearText();
			helpText = null;
		}
	}
	
	// 显示命令界面	弹出选择菜单
	private static void paintPortal(Painter painter)
	{
		painter.fillWithRgb(0, 0, 0);
		
		// 退出确认
		painter.setRgb(255, 255, 255);
		// LogoScreen draws the confirm box on GameCanvas.currentGraphics rather than through
		// painter.
		LogoScreen.paintExitConfirm(GameCanvas.currentGraphics);
	}
	// 处理按键操作
	private void handlePortalKey(int keyCode)
	{
		// 退出确定选择框
		int result = LogoScreen.handleExitConfirmKey(keyCode, 12, 13, 18, 4, gameView.canvas.midlet);
		// LogoScreen reads the key against the four confirm codes used throughout and receives the
		// MIDlet; only a result of 0 returns to the title list, any other result keeps this
		// screen.
		if (result == 0)
		{
			state = showTitle;
		}
	}

	
	// 显示提示文字界面
	private static void paintNoSave(Painter painter)
	{
		painter.fillWithRgb(0, 0, 0);
		
		GameScreen.uiImages.drawGroup(painter, 32, null, 0, 0);	// 渲染背景图,	
		painter.setRgb(255, 255, 255);
		TextRenderer.drawText( painter, menuText[15], GameData.halfWidth, GameData.halfHeight, 17 );
		if (GameController.mirrorLayers)
		{
			GameScreen.uiImages.drawGroup(painter, 43, null, GameData.screenWidth-40,  GameData.screenHeight-20);
		}
		else
		{
			GameScreen.uiImages.drawGroup(painter, 43, null, 0,  GameData.screenHeight-20);
		}
	}
	
	private void handleNoSaveKey(int keyCode)
	{
		if (keyCode == 13)
		{
			state = showTitle;
		}
	}
	
	
	// 显示提示界面
	private static void paintExit(Painter painter)
	{
		painter.fillWithRgb(0, 0, 0);
		
		GameScreen.uiImages.drawGroup(painter, 32, null, 0, 0);	// 渲染背景图,
		painter.setRgb(255, 255, 255);
		LogoScreen.paintExitPrompt(GameCanvas.currentGraphics);
	}	
	private void handleExitKey(int keyCode)
	{
		int result = LogoScreen.handleExitKey(keyCode, 12, 13, 18, 4, gameView.canvas.midlet);
		// As in handlePortalKey, only a result of 0 goes back to the title list.
		if (result == 0)
		{
			state = showTitle;
		}
	}
	
	// 开始新游戏前的确认界面
	private static void paintNewGameConfirm(Painter painter)
	{
		painter.fillWithRgb(0, 0, 0);
		
		GameScreen.uiImages.drawGroup(painter, 32, null, 0, 0);	// 渲染背景图,
		painter.setRgb(255, 255, 255);
		
		TextRenderer.drawText( painter, menuText[21], GameData.halfWidth, GameData.halfHeight-20, 3 );
		TextRenderer.drawText( painter, menuText[22], GameData.halfWidth, GameData.halfHeight, 3 );
		
		// Unlike the other screens, these soft-key positions do not depend on mirrorLayers.
		GameScreen.uiImages.drawGroup(painter, 37, null, 0,  GameData.screenHeight-20);
		GameScreen.uiImages.drawGroup(painter, 43, null, GameData.screenWidth-40, GameData.screenHeight-20);
	}	
	private void handleNewGameConfirmKey(int keyCode)
	{
		if (keyCode == 12)
		{
			// Opens the game with continueGame false, the same path as a first-time new game; no
			// record call is made in this method.
			gameView.openGameScreen();
			continueGame = false;
		}
		else if (keyCode == 13)
		{
			state = showTitle;
		}
		
		return;
	}
	
	protected final void handleKey( int keyCode )
	{
		switch( state )
		{			
			case splashActive:	// 渲染加载(黑)
				// Only the four confirm keys count, and only after menuController reports ready;
				// menuChecked then blocks any further presses.
				if( !menuChecked && menuController.ready && (keyCode == 12 || keyCode == 13
						||  keyCode == 18 || keyCode == 4))
				{
					// 只执行一次;
					menuResult = menuController.handleKeyPress( keyCode, 12, 13, 18, 4);
					menuChecked = true;
				}
				break;
				
			case introScreen:
				handleIntroKey(keyCode);
				break;
			case musicScreen:
				handleMusicChoice(keyCode);
				break;
			case musicChosen:
				// musicChosen moves to blinkScreen on whichever comes first, a key here or a
				// paint.
				waitForKey();
				break;
			case blinkScreen:
				// Any key on the blink screen opens the title list.
				showTitle();
				break;
			case showTitle:
				handleTitleKey(keyCode);
				break;
			case optionsScreen:
				handleOptionsKey(keyCode);
				break;
			case helpScreen:
				handleHelpKey(keyCode);
				break;
			case aboutScreen:
				handleAboutKey(keyCode);
				break;
			case portalScreen:
				handlePortalKey(keyCode);
				break;
			case noSaveScreen:
				handleNoSaveKey(keyCode);
				break;
			case exitScreen:
				handleExitKey(keyCode);
				break;
			case newGameConfirmScreen:
				handleNewGameConfirmKey(keyCode);
				break;
			case unusedScreen:
				break;
			case blankScreen:
				handleBackKey(keyCode);
				break;
				
			case recommendScreen:
				handleRecommendKey(keyCode);
				break;
				
			default:
				break;
		}
		
		return;
	}
	
	protected final void paint( Painter painter  )
	{
		switch( state )
		{
			case splashActive:
				paintMenu( painter );	// 黑
				break;				
			case introScreen:
				paintSplash( painter );
				break;
			case musicScreen:	// 音乐选择界面
				paintMusicScreen(painter);				
				break;
			case musicChosen:
				// This state's paint changes state and draws nothing.
				waitForInput();
				break;
			case blinkScreen:
				paintBlink(painter); 	// 闪烁
				break;
			case showTitle:	// 显示标题画面
				paintTitle( painter );	
				break;
			case optionsScreen:
				paintOptions(painter);
				break;
			case helpScreen:
				paintHelpScreen(painter);
				break;
			case aboutScreen:
				paintAbout(painter);
				break;
			case portalScreen:
				paintPortal(painter);
				break;
			case noSaveScreen:
				paintNoSave(painter);
				break;
			case exitScreen:
				paintExit(painter);
				break;
			case newGameConfirmScreen:
				paintNewGameConfirm(painter);
				break;
			case unusedScreen:
				break;
			case blankScreen:
				break;
			case recommendScreen:	// 推荐画面
				paintRecommend(painter);				
				break;
				
			default:
				break;
		}
		
		return;
	}
	
}
