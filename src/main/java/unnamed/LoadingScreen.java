/*
 * Draws the loading bar, the waiting message and the soft-key labels from GameState.menuText, and
 * passes startup-dialog painting and keys to GameScreen. setGameView must run before handleSelect,
 * which goes through gameView; the static methods need only menuText to be loaded.
 */
package unnamed;

import com.se.base.Painter;
import com.se.base.TextRenderer;
import com.se.game.GameData;

// 游戏加载
public final class LoadingScreen
{
	GameController gameView;
	int spinAngle;
	
	
	protected final void setGameView(GameController gview)
	{
		gameView = gview;	
		
		return;
	}
	
    protected static void paintStartup( Painter g )
    {		
    	GameScreen.renderDialog(g);
    	
    	return;	    	
    }
    
    // 处理启动时的事件
    protected static void handleStartupKey(int keyCode)
    {
    	GameScreen.handleDialogKey(keyCode);
    }
    
    protected final void handleSelect( int keyCode, int controllerState )
    {
		// Only controllerState 0 is handled. Keys 18 and 4 restore the saved state.
		if( controllerState != 0 )
			return;

				
		if (keyCode == 18 || keyCode == 4)
		{
			gameView.restoreSavedState();
		}
		return;
    }
    
	
	// 显示游戏加载信息
	protected final void paintProgress(Painter painter, int progress, int width )
	{
		painter.fillWithRgb( 0, 0, 0 );
		painter.setColor( 0xFFFFFF ); 		
		// Shift binds looser than minus, so this is (screenWidth - width) >> 1, which centres the
		// bar; e.g. a width of 240 and a bar of 100 give x 70.
		painter.fillRect( GameData.screenWidth - width >> 1, GameData.screenHeight - 20, width, 5 );
		// progress is used as the red level, the fill width in pixels, and, halved, the spinner's
		// red and green levels.
		painter.setRgb( progress, 0, 0 ); 
		painter.fillRect( GameData.screenWidth - width >> 1, GameData.screenHeight - 20, progress, 5 );
		
		// 渲染加载过程动画
		SinTable.drawSpinner( painter, 10, 10, GameData.screenWidth - 10, GameData.screenHeight - 10, spinAngle, 0, progress >> 1, progress >> 1 );
		// Steps by 10 and resets to 0 only after passing 360, so 360 itself is drawn once before
		// the reset.
		spinAngle += 10;
		spinAngle = ( spinAngle > 360 ) ? 0 : spinAngle;		
		
		painter.setColor( 0xFFFFFF );
		// 渲染加载中的状态文字
		TextRenderer.drawText( painter, GameState.menuText[18], 20, GameData.screenHeight - 40, 0 );
		
		return;
	}


	protected static void paintWaiting(Painter painter)
	{
		painter.fillWithRgb(0, 0, 0);	// 渲染黑 
		painter.setColor( 0xFFFFFF );
		
		// 渲染状态文字
		TextRenderer.drawText( painter, GameState.menuText[19], GameData.halfWidth, GameData.halfHeight-10, 17 );
		TextRenderer.drawText( painter, GameState.menuText[20], GameData.halfWidth, GameData.halfHeight+15, 17 );
		
		return;
	}
	
	
	// 渲染底部文本
	public static void paintLeftSoftKey(Painter painter, byte index)
	{
		painter.setRgb( 255, 255, 255 );
		// index picks the label from menuText; paintRightSoftKey uses the same table for the
		// opposite corner.
		TextRenderer.drawText( painter, GameState.menuText[index],  5, GameData.screenHeight - 5, 36 );	// 左下角
		
		return;
	}
	
	public static void paintRightSoftKey(Painter painter, byte index)
	{
		painter.setRgb( 255, 255, 255 );
		TextRenderer.drawText( painter, GameState.menuText[index], GameData.screenWidth - 5, GameData.screenHeight - 5, 40 );	// 右下角		
	}
	
	
}
