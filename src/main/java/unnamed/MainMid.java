/*
 * Entry point of the MIDlet. The constructor builds the single GameCanvas, startApp starts its
 * thread and shows it, pauseApp forwards to the canvas's hideNotify, and openUrl lets game code
 * ask the platform to open a URL.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMid extends MIDlet {
	// 唯一的游戏ui组件
    private GameCanvas gameCanvas = null;
    boolean ready = false;
    Display display;
  
	public MainMid() {
		ready = false;
		// 获取当前应用的显示资源
        display = Display.getDisplay(this);
		gameCanvas = new GameCanvas(this);
        // Set only once the canvas exists; startApp checks it before starting the thread.
        ready = true;
	}
 
	// 当要求结束应用时，此方法被调用
	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		notifyDestroyed();
	}
 
	// 当手机来电求让应用暂停，或者其他情况下应用需要暂停时，自动调用本方法
	protected void pauseApp() {
		gameCanvas.hideNotify();
	}
 
	// 当应用程序启动时，或应用程序被重新切换至的时候，由系统自动调用本方法
	protected void startApp() throws MIDletStateChangeException {
		// 如果完成初始化则开始运行此线程
        if (ready){
            gameCanvas.startThread();
        }
        display.setCurrent(gameCanvas);
    }
	
	// external hook to open a URL
	public final void openUrl(String url)
	{
		try
		{
			// platformRequest passes the URL to the device; a ConnectionNotFoundException is
			// printed and otherwise ignored.
			platformRequest(url);
		}
		catch (ConnectionNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
