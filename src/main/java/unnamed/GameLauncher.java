/*
 * Sets up an SMS purchase screen from a bundled binary resource and draws its paged product text.
 * start reads the resource at dataPath into the shared static fields header and infoStrings, and
 * only does so when dataLoaded is nonzero. It then builds core from those values and the about
 * text. loadStrings is another way to fill infoStrings from a count-prefixed file. drawScreen
 * depends on core being initialised by start before it is called.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.se.base.Painter;
import com.se.base.TextLayout;
import com.se.game.GameData;

public final class GameLauncher {
	static SmsPurchaseScreen core;
	static TextLayout pager = new TextLayout();
	static String productCode = "001";
	static String modelCode = "N73";
	static String fileBase = "xxg";
	static String dataPath = "/sms.dat";
	static String gameTitle = "残月舞救赎";
	static byte dataLoaded = 0;
	static boolean enabledFlag;
	static boolean secondFlag = false;
	static String serviceNumber = "";
	static String[] infoStrings;
	static String aboutText = "";
	static int levelCount = 0;
	/**
	 * Picks one of two SmsPurchaseScreen modes from GameController.mirrorLayers; refreshMode
	 * recomputes it at start in case the flag changed after class loading.
	 */
	static int gameMode = GameController.mirrorLayers ? SmsPurchaseScreen.modeStandard : SmsPurchaseScreen.modeAlternate;
	static byte[] header;
	static byte savedStage = 0;
	
	private static void refreshMode() {
		gameMode = GameController.mirrorLayers ? SmsPurchaseScreen.modeStandard : SmsPurchaseScreen.modeAlternate;
		System.out.println("SEGame.SE_KEY_PRO==" + GameData.secondaryKey + "      "
				+ 12);
	}

	static void start(MIDlet dlet) {
		int[] colors = { 0xffffff, 0xffffff, 0xffff00, 0x00ff00, 0x0000ff };
		TextLayout.init(GameCanvas.defaultFont, colors);

		refreshMode();

		// With the default dataLoaded of 0 none of this runs, so core, header and infoStrings stay
		// null.
		if (dataLoaded != 0) {
			loadResource(dataPath);

			// A zero header byte turns the flag on; any other value turns it off.
			if (header[0] == 0) {
				enabledFlag = true;
			} else {
				enabledFlag = false;
			}
			if (header[1] == 0) {
				secondFlag = true;
			} else {
				secondFlag = false;
			}

			// Relies on loadResource having filled all nine slots; index 3 supplies both the
			// number passed to init and the phone line in aboutText.
			serviceNumber = infoStrings[3];
			// A non-numeric or empty slot 4 throws NumberFormatException here, before core is
			// created.
			levelCount = Integer.parseInt(infoStrings[4]);
			core = new SmsPurchaseScreen();
			System.out.println("dddddddddddddddddddddd");
			core.init(dlet, modelCode,
					(new StringBuffer()).append(fileBase).append(".smc2")
							.toString(),
					(new StringBuffer()).append(fileBase).append(".smt2")
							.toString(),
					serviceNumber, secondFlag, levelCount, gameMode,
					GameData.screenWidth, GameData.screenHeight);
			core.setPendingKey(0xffffff);

			SmsPurchaseScreen.canSendSms();

			// The #r markers in this text are presumably line breaks for TextLayout, going by how
			// they separate each label from its value.
			aboutText = (new StringBuffer()).append("游戏名称：#r")
					.append(gameTitle).append("#r代理发行：#r")
					.append(infoStrings[2]).append("#r内容提供：#r")
					.append("示例游戏工作室")
					.append("#r客服电话：").append(infoStrings[3])
					.append("#r客服邮箱：").append(infoStrings[8]).toString();
			Integer.parseInt(infoStrings[5]);
			Integer.parseInt(infoStrings[6]);
			Integer.parseInt(infoStrings[7]);
		}
	}

	/**
	 * Expected layout: two header bytes, nine strings each prefixed by a 16-bit little-endian
	 * length, then a length-prefixed image that is skipped when its length is 0. Any failure,
	 * including a missing resource, is caught and printed.
	 */
	private static Image loadResource(String path) {
		Image image = null;
		Object obj = null;
		infoStrings = new String[9];
		header = new byte[2];

		Object loader = new Object();

		try {
			InputStream is = loader.getClass().getResourceAsStream(path);
			byte[] datum = new byte[1];
			is.read(datum);
			header[0] = datum[0];
			is.read(datum);
			header[1] = datum[0];

			// Each read assumes the stream fills the whole buffer in one call.
			for (int i = 0; i < 9; i++) {
				byte[] length = new byte[2];
				is.read(length);
				int len = readShort(length);
				byte[] data = new byte[len];
				is.read(data);
				infoStrings[i] = decodeString(data);
				System.out
						.println("data=" + infoStrings[i]);
			}

			byte[] length = new byte[2];
			is.read(length);
			int len = readShort(length);
			if (len != 0) {
				byte[] data = new byte[len];
				is.read(data);
				image = Image.createImage(data, 0, data.length);
			}

			is.close();
			System.gc();
		} catch (Exception ex) {
			System.out.println("LoadData:" + ex.toString());
			ex.printStackTrace();
		}

		return image;
	}

	/**
	 * Replaces infoStrings with a file whose first 16-bit value gives the number of
	 * length-prefixed strings that follow.
	 */
	public static void loadStrings(String path) {
		int i = 0;
		Object loader = new Object();
		try {
			InputStream is = loader.getClass().getResourceAsStream(path);
			byte[] count = new byte[2];
			is.read(count);
			int num = readShort(count);
			infoStrings = new String[num];
			for (int j = 0; j < num; j++) {
				byte[] length = new byte[2];
				is.read(length);
				int len = readShort(length);
				byte[] data = new byte[len];
				is.read(data);
				infoStrings[i] = decodeString(data);
				System.out
						.println("data[i]=" + infoStrings[i]);
				i++;
			}
			is.close();
			System.gc();
		} catch (Exception ex) {
			System.out.println("LoadData:" + ex.toString());
			ex.printStackTrace();
		}
	}

	// Little-endian 16-bit value from the first two bytes
	private static short readShort(byte[] data) {
		int off = 0;
		// Example: the bytes 0x34, 0x12 give 0x1234, which is 4660. The cast to short makes
		// lengths of 0x8000 or more negative, and array allocation then throws.
		return (short) (((short) (data[0 + off] & 0xff)) | ((short) ((data[1 + off] & 0xff) << 8)));
	}

	private static String decodeString(byte[] str) {
		String s = "";
		try {
			// Trimming removes padding or spaces around each field.
			s = new String(str, "UTF-8").trim();
		} catch (Exception e) {
			System.out.println("getString:" + e.toString());
		}
		return s;
	}

	static void drawScreen(Painter g, int i, boolean swap) {
		g.setColor(0);
		g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		g.setColor(0xffffff);

		// A call that finds the pager empty only lays out the description for product i. Text
		// appears from the next call on.
		if (pager.isEmpty()) {
			pager.setText(core.describeProduct(i), GameData.screenWidth - 30,
					GameData.screenHeight - 30, false, 0);
		} else {
			pager.render(g, 10, 10);

			// The page counter is drawn at the bottom centre only when the text spans more than
			// one page.
			if (pager.getPageCount() > 1) {
				String str = pager.getCurrentPage() + " / "
						+ pager.getPageCount();
				g.drawText(str, GameData.halfWidth, GameData.screenHeight, 0 | Graphics.BOTTOM
						| Graphics.HCENTER);
			}
		}

		// swap sets which bottom corner gets the order label and which gets the back label.
		if (swap) {
			g.drawText("点播", 0, GameData.screenHeight, 0 | Graphics.BOTTOM
					| Graphics.LEFT);
			g.drawText("返回", GameData.screenWidth, GameData.screenHeight,
					0 | Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			g.drawText("返回", 0, GameData.screenHeight, 0 | Graphics.BOTTOM
					| Graphics.LEFT);
			g.drawText("点播", GameData.screenWidth, GameData.screenHeight,
					0 | Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
}
