/*
 * Lays out and draws text held as an array of character codes using a 12×12 bitmap font loaded by
 * init; codes below 127 take half a charWidth and the others a full charWidth. Inline codes, a '#'
 * followed by a letter, change colour, underline, colour cycling, outline, style reset, spacing or
 * line breaks as the text is walked. setText runs drawPage twice without a Graphics to count lines
 * and to record the text offset and style at each page start, so that later drawPage calls can
 * jump to the page chosen by nextPage, prevPage or advanceOrEnd. render instead draws the whole
 * text in a clipped box shifted by scrollDelta, which moves by lineStep on each call and wraps
 * around. Cyclic text is revealed one more character per drawPage call.
 */
package com.se.base;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 文字内容管理与绘制类  
 */
public final class TextRenderer {
	/**
	 * 控制字符表
	 */
	private static char[] controlCodes = { 'c', 'u', 'b', 's', 'n', 't', 'r',};
	
	/**
	 * 颜色表
	 */
	private static int[] colorTable = { 0xFF0000, 0x00FF00, 0x0000FF,
			0xFF00FF, 0xFFFF00, 0x00FFFF, 0xF0F0F0, 0xFFFFFF,  0x000000};
	
	/**
	 * 文字调色板
	 */
	private static int[] palette;
	/**
	 * 单个字宽
	 */
	private static int charWidth = 0;
	
	/**
	 * 单个字高
	 */
	private static int charHeight = 0;
	/**
	 * 每页起始行的状态记录
	 */
	private int[][] lineStates;
	
	/**
	 * 当前要记录或者要恢复的行的索引
	 */
	private int lineIndex = 0;
	
	/**
	 * 对象是否处于初始化测量状态
	 */
	private boolean measuring = true;
	
	/**
	 * 总行数
	 */
	private int totalLines = 0;
	
	/**
	 * 已经渲染过的行数
	 */
	private int lineCount = 0;
	
	/**
	 * 当前滚动行
	 */
	private int scrollOffset = 0;
	
	/**
	 * 一页容纳的行数
	 */
	private int linesPerPage = 0;
	
	/**
	 * 总页数
	 */
	private int pageCount = 0;
	
	/**
	 * 当前已渲染的页数的索引
	 */
	private int pageIndex = 0;
	
	/**
	 * 文字内容
	 */
	private short[] text = null;
	
	/**
	 * 显示X坐标
	 */
	private int drawX = 0;
	
	/**
	 * 显示Y坐标
	 */
	private int drawY = 0;
	
	/**
	 * 显示宽
	 */
	private int viewWidth = 0;
	
	/**
	 * 显示高
	 */
	private int viewHeight = 0;
	
	/**
	 * 显示区域X坐标
	 */
	private int offsetX = 0;
	
	/**
	 * 显示区域Y坐标
	 */
	private int offsetY = 0;
	
	/**
	 * 当前颜色的索引
	 */
	private int colorCycle = 0;
	
	/**
	 * 默认颜色
	 */
	private int defaultColor = 0xFFFFFF;
	
	/**
	 * 当前颜色
	 */
	private int currentColor = 0xFFFFFF;
	
	/**
	 * 行偏移像素
	 */
	private int lineOffset = 0;
	
	/**
	 * 是否下划线状态
	 */
	private boolean underlined = false;
	
	/**
	 * 是否循环变色状态
	 */
	private boolean cyclingColor = false;
	
	/**
	 * 是否描边状态
	 */
	private boolean outlined = false;
	
	/**
	 * 描边时的字体颜色
	 */
	private int outlineTextColor = 0;
	
	/**
	 * 描边颜色
	 */
	private int outlineBorderColor = 0;
	
	/**
	 * 未渲染字符数量
	 */
	private int pendingChars = 0;
	
	/**
	 * 当前字符段的像素宽度
	 */
	private int advance = 0;
	
	/**
	 * true:表示未完整显示所有文字
	 */
	private boolean truncated = false;
	
	/**
	 * true:表示是循环状态，要继续绘制 
	 */
	private boolean cyclic = false;
	
	/**
	 * Index up to which drawPage walks the text; when it equals text.length the page counts as
	 * fully shown (see isAtEnd).
	 */
	private int scanEnd = 0;
	
	/**
	 * Page on which the cyclic reveal last restarted; -1 after setText so the first page restarts.
	 */
	private byte lastPage = -1;
	/**
	 * Set by newLine when a line runs past the bottom of the box; cleared at each layout.
	 */
	private boolean endReached = false;
	/**
	 * Number of render calls since setText.
	 */
	private int renderCount = 0;
	/**
	 * Vertical pixel offset added to y by resetLayout; render changes it to scroll.
	 */
	private int scrollDelta = 0;
	/**
	 * Set once scrolling wraps; render then stops scrolling unless keepScrolling is set.
	 */
	private boolean scrollWrapped = false;  

	/**
	 * @param colors 色板
	 * @param charW 字宽
	 * @param charH 字高
	 */
	public static void init(int[] colors, int charW, int charH) {
		// The font is loaded from a fixed path first; a width or height of 0 falls back to 13.
		loadFont("/mWord/mWord.dat");
		palette = colors;
		if (charW == 0) {
			charWidth = 13;
		} else {
			charWidth = charW;
		}

		if (charH == 0) {
			charHeight = 13;
		} else {
			charHeight = charH;
		}
	}

	/**
	 * 设置文字显示内容
	 * @param text 文字内容
	 * @param w 显示区最大宽度
	 * @param h 显示区高度
	 * @param isCircle 循环卷动
	 * @param scrollStart 初始滚动偏移
	 * @return
	 */
	public final boolean setText(short[] text, int w, int h, boolean isCircle, int scrollStart) {
		// Text already set blocks new text until clearText is called.
		if (this.text != null) {
			return false;
		}

		try {

			this.text = text;
			this.viewWidth = w;
			// Rounds the box height down to whole lines, e.g. h 100 with charHeight 13 gives 91,
			// which is 7 lines.
			viewHeight = h / charHeight * charHeight;
			// 是否是循环的文本
			cyclic = isCircle;
			// 用于骤活记录页数使用的变量
			lastPage = -1;
			scanEnd = 0;

			endReached = false;
			scrollDelta = scrollStart;
			renderCount = 0;
			scrollWrapped = false;
			// 计算行数和页数进行内部初始化
			initLayout();
			if (invert) {
				defaultColor = 0xFFFFFFFF;
			}
			return true;
		} catch (Exception e) {
			// Any exception during layout resets the text to null, so the object can take text
			// again, and the method returns false.
			this.text = null;
		}
		return false;
	}

	/**
	 * 
	 */
	public final void clearText() {
		// Layout counts are not reset here; the next setText recomputes them.
		text = null;
		offsetX = 0;
		offsetY = 0;
	}

	/**
	 * 
	 * @param g
	 * @param x
	 * @param y
	 */
	public final void render(Painter g, int x, int y, int lineStep, int startDelay, boolean keepScrolling) {
		if (text == null) {
			return;
		}

		// The clip uses offsetX and offsetY as they were left by the previous layout, because
		// resetLayout only updates them afterwards.
		g.setClip(offsetX, offsetY, viewWidth, viewHeight);
		resetLayout(g, x, y);

		for (int ii = 0; ii < text.length; ii++) {
			if (text[ii] == '#' && ii + 1 < text.length) {
				int i;
				if ((i = handleCode(ii + 1)) != -1) {
					ii = i;
					continue;
				}
			} else if (text[ii] == '\n') {
				ii = newLine(ii, true);
				continue;
			}

			if (ii > text.length - 1) {
				break;
			}

			ii = measureRun(ii);
			// 显示超框自动换行。
			if (drawX + lineOffset + advance > drawX + viewWidth) {
				ii = newLine(ii, false);
			}

			// Only runs whose line lies at least partly inside the box vertically are drawn, but
			// every run still advances the layout.
			if (drawY + charHeight >= offsetY && drawY <= offsetY + viewHeight) {

				// 输出
				if (pendingChars > 1) {
					drawChar(g, ii - pendingChars + 1, pendingChars);
				} else {
					drawChar(g, ii, pendingChars);
				}
			}

			lineOffset += advance;
			pendingChars = 0;
		}
		
		// After a wrap, scrolling stops unless keepScrolling is set.
		if(!keepScrolling && scrollWrapped) {
			g.resetClip();
			return;
		}
		
		// renderCount counts calls, so startDelay delays scrolling by that many renders.
		if(lineStep != 0 && renderCount > startDelay){
			
			// Example with 10 lines, charHeight 13 and viewHeight 39: with lineStep -1,
			// scrollDelta falls until it reaches -130 and then jumps to 39, so the text comes back
			// in from the bottom. With a positive step, passing 39 jumps it to -130, so the text
			// comes in from the top.
			scrollDelta += lineStep;
			
			if(lineStep < 0){
				if(scrollDelta < 0 && Math.abs(scrollDelta) >= totalLines*charHeight){
					scrollDelta = viewHeight;
					scrollWrapped = true;
				}
			}else
			if(lineStep > 0){
				if(scrollDelta > 0 && scrollDelta > viewHeight){
					scrollDelta = -totalLines*charHeight;
					scrollWrapped = true;
				}
			}
		}
		
		renderCount++;
		g.resetClip();
	}

	/**
	 * @param g
	 * @param start
	 * @param count
	 * @param x
	 * @param y
	 * @param color 字体中心颜色
	 * @param oltColor 字体边缘颜色
	 */
	private void drawOutlined(Painter g, int start, int count, int x, int y, int color, int oltColor) {
		// The run is drawn four times in the border colour, shifted one pixel left, up, right and
		// down, and then once in the text colour on top; the caller's colour is restored
		// afterwards.
		int offset[][] = { { -1, 0 }, { 0, -1 }, { 1, 0 }, { 0, 1 }, };

		int oldColor = g.getColor();
		g.setColor(oltColor);

		// 边框绘制位置offset。
		for (int i = 0; i < offset.length; i++) {
			drawRun(g,   start, count, x + offset[i][0], y + offset[i][1]);
		}

		g.setColor(color);
		drawRun(g,   start, count, x, y);
		g.setColor(oldColor);
	}

	/**
	 * 从低位到高位输出数字的每一位
	 * @param g 绘图对象
	 * @param value 要显示的数字
	 * @param x
	 * @param y
	 * @param digits 比如‐0000003 digits=7，即显示的位数，不足部分不显示，超过不算在内
	 * @param showZero 可显示前面的0
	 */
	public static void drawNumber(Painter g, int value, int x, int y, int digits, boolean showZero) {
		// point is the place value 1, 10, 100 and so on, and each digit is (value / point) % 10.
		int code, point = 1;
		byte digit = 0;
		for (int i = 0; i < digits; i++) {
			if (value >= point) {
				digit = (byte) ((value / point) % 10);
			} else {
				digit = 0;
			}
			/*
			 * 是否显示前置零。不显示和(该位大于数字长度(既数字是该位里加位数))
			 *  (0这个数，只输出1位) && 该项输出'0'
			 */
			if (showZero || point <= value || (value == 0 && i == 0)) {
				// Subtracting 1 again in the call below gives the character '0' + digit.
				code = 1 + '0' + digit;
				// Digits go right to left, lowest first, each half a charWidth wide; e.g. 42 with
				// digits 4 and no leading zeros fills only the last two positions.
				TextRenderer.drawGlyph(g, (char) (code - 1), x + (digits - 1 - i) * (charWidth / 2), y);
			}
			point *= 10;
			digit = 0;
		}
	}

	public final boolean isEmpty() {
		if (this.text == null) {
			return true;
		}
		return false;
	}

	public final int getPageCount() {
		return this.pageCount;
	}
	
	public final int getPageIndex() {
		return this.pageIndex;
	}
	
	public final void nextPage() {
		// If the page is fully shown, it moves on one page or wraps to page 1; otherwise markEnd
		// makes the next draw show the whole page at once. E.g. with 10 lines and 4 per page,
		// scrollOffset goes 0, 4, 8, then back to 0.
		if (isAtEnd()) {
			if (scrollOffset + linesPerPage < totalLines) {
				scrollOffset += linesPerPage;
				pageIndex++;
			} else {
				scrollOffset = 0;
				pageIndex = 1;
			}
		} else {
			markEnd();
		}
	}

	/**
	 * Same as nextPage, except that on the last page it returns true instead of wrapping.
	 */
	public final boolean advanceOrEnd() {
		if (isAtEnd()) {
			if (scrollOffset + linesPerPage < totalLines) {
				scrollOffset += linesPerPage;
				pageIndex++;
			} else {
				return true;
			}
		} else {
			markEnd();
		}
		return false;
	}

	public final void prevPage() {
		if (scrollOffset > 0) {
			scrollOffset -= linesPerPage;
			pageIndex--;
		} else if (scrollOffset == 0) {
			// From the first page, jumps to the start of the last page: 10 lines at 4 per page
			// give offset 8 and page 3; 12 lines give 12, and the exact-multiple case takes away 4
			// to reach 8.
			scrollOffset = (short) ((totalLines / linesPerPage) * linesPerPage);
			pageIndex = pageCount;

			if (totalLines % linesPerPage == 0) {
				scrollOffset -= linesPerPage;
			}
		}
	}

	private boolean isAtEnd() {
		if (scanEnd == text.length) {
			return true;
		}
		return endReached;
	}

	private void markEnd() {
		scanEnd = text.length;
	}

	/**
	 * 开始绘图
	 * @param g 绘图对象
	 * @param x 绘图X起始坐标
	 * @param y 绘图Y起始坐标
	 */
	public final void drawPage(Painter g, int x, int y) {
		// 如果是测量。g为空。
		boolean draw = (g == null) ? false : true;

		// A null Graphics means this is a measuring pass that only walks the layout.
		if (text == null) {
			return;
		}
		
		resetLayout(g, x, y);

		// 上一行末已经到本页了。
		int st = 0;
		int restored;
		// From page 2 onward, drawing starts at the recorded page start with that page's style
		// restored.
		if ((restored = restoreLine()) != -1) {
			st = restored;
		}

		if (!measuring && cyclic) {
			if (pageIndex == 1 && lastPage != pageIndex) {
				lastPage = (byte) pageIndex;
				scanEnd = 0;
			}

			// Each call reveals one more character until the whole text is in view.
			if (scanEnd < text.length) {
				scanEnd++;
			}
		} else {
			scanEnd = text.length;
		}

		for (int i = st; i < scanEnd; i++) {
			// 控制码
			if (text[i] == '#' && i + 1 < text.length) {
				int ii;
				// 发现是控制码。
				if ((ii = handleCode(i + 1)) != -1) {
					i = ii;
					continue;
				}
			} else if (text[i] == '\n') {
				i = newLine(i, true);
				continue;
			}

			if (i > text.length - 1) {
				break;
			}

			i = measureRun(i);

			// 显示超框自动换行。
			if (drawX + lineOffset + advance > drawX + viewWidth) {
				i = newLine(i, false);
			}

			// 经过换行处理
			// 这里处理对于早显示够后面的内容无视处理
			if (truncated && !measuring) {
				break;
			}

			if (draw) {
				// 输出
				if (pendingChars > 1) {
					if (cyclic) {
						drawChar(g, i - pendingChars + 1, pendingChars);
					} else {
						drawChar(g, i - pendingChars + 1, pendingChars);
					}
				} else {
					drawChar(g, i, pendingChars);
				}
			}

			lineOffset += advance;
			pendingChars = 0;
		}
	}

	/**
	 * 处理一个字符序列
	 * @param index
	 * @return
	 */
	private int measureRun(int index) {
		// For a narrow code, this gathers a run that ends after a space or a stray '#', or just
		// before a wide character, a control code or a newline. It returns the index of the run's
		// last character and sets pendingChars and advance. E.g. "ab c" from index 0 with
		// charWidth 12 gives 3 characters, returns index 2 and sets advance to 18. A wide
		// character is a run of its own, a full charWidth wide.
		int ii = index;
		if (text[ii] < 127) {
			for (; ii < text.length; ii++) {
				if (text[ii] >= 127 || text[ii] == ' ' || text[ii] == '#' || text[ii] == '\n') {
					if (text[ii] < 127 && text[ii] != '\n') {
						// 当前字符为控制符，则除去该部分
						if (text[ii] == '#') {
							if (ii + 1 <= text.length - 1) {
								// 判断该'#'是否为控制码
								boolean isControl = false;
								for (int j = 0; j < controlCodes.length; j++) {
									if (text[ii + 1] == controlCodes[j]) {
										ii--;
										isControl = true;
										break;
									}
								}
								if (isControl) {
									break;
								}
							}
						}
						pendingChars++;
					}
					// 当前字符为全角字符或回车符
					else {
						ii--;
					}
					break;
				}

				// 英文单词超过一行宽度时截断。charWidth / 2单字宽。
				if (pendingChars * (charWidth / 2) + charWidth / 2 > viewWidth) {
					ii--;
					break;
				}

				pendingChars++;
			}
			// Stepping back keeps the returned index inside the text when the run reached its end.
			if (ii > text.length - 1) {
				ii--;
			}
			advance = pendingChars * (charWidth / 2);
		} else {
			pendingChars++;
			advance = pendingChars * charWidth;
		}

		return ii;
	}

	/**
	 * @param i
	 * @return
	 */
	private int handleCode(int i) {
		// Returns the index of the last character the code uses, or -1 if the letter is not a
		// code, in which case the '#' is drawn as an ordinary character.
		char c = (char) text[i];
		int j = -1;
		switch (c) {
		case 'u':
			j = toggleUnderline(i);
			break;

		case 'b':
			j = toggleColorCycle(i);
			break;

		case 's':
			j = setOutline(i + 1);
			break;

		case 'n':
			j = resetStyle(i);
			break;

		case 'c':
			j = setPaletteColor(i + 1);
			break;

		case 't':
			j = addSpace(i);
			break;

		case 'r':
			j = newLine(i, true);
			break;
		}
		return j;
	}

	/**
	 * 设置为制定的颜色
	 * @param i
	 * @return
	 */
	private int setPaletteColor(int i) {
		// The digit after 'c' indexes the palette given to init, e.g. "#c2" selects palette[2];
		// returning the digit's index makes the caller continue after it.
		currentColor = palette[text[i] - '0'];
		return i;
	}

	/**
	 * 切换文字下划线
	 * @param i
	 * @return
	 */
	private int toggleUnderline(int i) {
		underlined = !underlined;
		return i;
	}

	/**
	 * 切换文字循环变色
	 * @param i
	 * @return
	 */
	private int toggleColorCycle(int i) {
		cyclingColor = !cyclingColor;
		return i;
	}

	/**
	 * 开启或关闭文字描边
	 * @param i
	 * @return
	 */
	private int setOutline(int i) {
		// Turning the outline on reads two digits, text colour then border colour, e.g. "#s12",
		// and returns the index of the second digit.
		if (!outlined) {
			outlined = true;
			// 设置字体颜色和描边颜色,
			outlineTextColor = palette[text[i] - '0'];
			outlineBorderColor = palette[text[i + 1] - '0'];
			// #a11'一次取i和i+1两个。所以i++
			i++;
		} else {
			outlined = false;
			outlineTextColor = -1;
			outlineBorderColor = -1;
		}
		return i;
	}

	/**
	 * 重置所有文字样式为默认
	 * @param i
	 * @return
	 */
	private int resetStyle(int i) {
		outlined = false;
		cyclingColor = false;
		underlined = false;
		outlineTextColor = -1;
		outlineBorderColor = -1;
		currentColor = defaultColor;
		return i;
	}

	/**
	 * 位偏移一个字宽+1
	 * @param i
	 * @return
	 */
	private int addSpace(int i) {
		// Moves the pen one full character width plus one pixel.
		lineOffset += charWidth + 1;
		return i;
	}

	/**
	 * 换行
	 * @param i
	 * @param isCached 绘制行数是否缓存
	 * @return
	 */
	private int newLine(int i, boolean isCached) {
		// An explicit break (isCached) starts the next line after the break character; a wrap
		// starts it at index i, the run that did not fit.
		lineOffset = 0;
		drawY += charHeight;
		lineCount++;

		if (isCached) {
			recordLine(i + 1);
		} else {
			recordLine(i);
		}

		// E.g. with offsetY 0, viewHeight 39 and charHeight 13, after the third line drawY is 39,
		// and 39 + 13 > 39 marks the text as not fully shown.
		if (drawY + charHeight > offsetY + viewHeight) {
			// 表示未完整显示所有文字
			truncated = true;
			endReached = true;
		}

		return i;
	}

	/**
	 * 绘制字符
	 * @param g 绘图对象
	 * @param index
	 * @param count
	 */
	private void drawChar(Painter g, int index, int count) {

		int textColor = currentColor;
		// cyclingColor selects the colour that cycles through colorTable; outlined selects the
		// bordered drawing.
		if (cyclingColor) {
			textColor = colorTable[colorCycle];
		}

		g.setColor(textColor);

		if (outlined) {
			drawOutlined(g, index, count, drawX + lineOffset, drawY, outlineTextColor, outlineBorderColor);
		} else {
			drawRun(g, index, count, drawX + lineOffset, drawY);
		}

		if (underlined) {
			// The underline spans the run's advance, one pixel above the bottom of the character
			// cell.
			g.drawLine(drawX + lineOffset, drawY + charHeight - 1, drawX + lineOffset + advance, drawY + charHeight - 1);
		}
	}

	/**
	 * 绘制字符段
	 * @param g 绘图对象
	 * @param start
	 * @param length
	 * @param orignX
	 * @param orignY
	 */
	private void drawRun(Painter g, int start, int length, int orignX, int orignY) {
		// The end is clamped to the text length; a space advances the pen without drawing.
		int xOffset = 0;
		int end = start + length;
		if (end >= text.length) {
			end = text.length;
		}

		for (int i = start; i < end; i++) {
			if (text[i] != ' ')
				drawGlyph(g, text[i], orignX + xOffset, orignY);

			if (text[i] < 127) {
				xOffset += charWidth / 2;
			} else {
				xOffset += charWidth;
			}
		}
	}

	/**
	 * 绘制一个字符串到指定的绘图区域
	 * @param g 绘图对象
	 * @param text
	 * @param orignX 绘制字符串起始X坐标
	 * @param orignY
	 * @param anchor 绘图锚点
	 */
	public static void drawText(Painter g, short[] text, int orignX, int orignY, int anchor) {
		// 平移
		int xOffset = 0;
		// The width used for alignment counts every character at a full charWidth, even narrow
		// ones.
		int textWidth = text.length * charWidth;
		int textHeight = charHeight;

		orignX = Painter.align(orignX, textWidth, anchor, Graphics.HCENTER, Graphics.RIGHT);
		orignY = Painter.align(orignY, textHeight, anchor, Graphics.VCENTER, Graphics.BOTTOM);

		for (int i = 0; i < text.length; i++) {
			if (text[i] != ' ')
				drawGlyph(g, text[i], orignX + xOffset, orignY);

			// 半角和全角
			if (text[i] < 127) {
				xOffset += charWidth / 2;
			} else {
				xOffset += charWidth;
			}
		}
	}

	/**
	 * 绘制单个12x12点阵字符
	 * @param g 绘图对象
	 * @param c 字符编码
	 * @param x
	 * @param y
	 */
	private static void drawGlyph(Painter g, int c, int x, int y) {
		int byteIndex = 0;
		int col = 0;
		int row = 0;
		byte data[] = null;

		// Setup the pixel array
		int charData[] = new int[144];
		// Codes below 128 map to font entry c - 0x21, so '!' is entry 0; other codes map to c -
		// 128 + fontOffset.
		data = fontData[c < 128 ? c - 0x21 : 0x0 + c - 128 + fontOffset];
		for (int i = 0; i < 12; i += 2) {
			// 每次读取3字节, 共24个像素
			int bits = data[byteIndex++] & 0xFF | (data[byteIndex++] & 0xFF) << 8 | (data[byteIndex++] & 0xFF) << 16;
			for (int k = 0; k < 24; k++) {
				int pos = row * 12 + col;
				if ((bits & 1) == 1) {
					charData[pos] = 0xff000000 | g.getColor();
				} else {
					charData[pos] = 0x00000000;
				}

				bits >>= 1;
				if (++col >= 12) {
					col = 0;
					row++;
				}
			}
		}
		drawBitmap(g, charData, x, y);

	}

	private static void drawBitmap(Painter g, int[] data, int orignX, int orignY) {
		// The 12 passed as scan length matches the row width of the glyph buffer.
		g.drawPixelBlock(data, 0, 12, orignX, orignY, 12, 12);
	}

	/**
	 * 记录每页起始行的状态
	 * @param endIndex 行的结束位置
	 */
	private void recordLine(int endIndex) {
		int i = endIndex;
		if (lineStates != null && measuring) {
			if (lineCount % linesPerPage == 1) {
				if (pendingChars > 1) {
					if (endIndex == text.length) {
						i = endIndex - pendingChars;
					} else {
						i = endIndex - (pendingChars - 1);
					}
				}
				//行开始的偏移量保存在索引0位
				lineStates[lineIndex][0] = i;
				//当前字体颜色状态保存在索引1位
				lineStates[lineIndex][1] = currentColor;
				//当前字体下划线状态保存在索引2位，1,加下划线
				lineStates[lineIndex][2] = underlined ? 1 : -1;
				//当前字体循环变色状态索引3位，1，循环变色
				lineStates[lineIndex][3] = cyclingColor ? 1 : -1;
				//描边状态，保存在4，5两位
				lineStates[lineIndex][4] = outlined ? outlineTextColor : -1;
				lineStates[lineIndex][5] = outlined ? outlineBorderColor : -1;
				lineIndex++;
			}
		}
	}

	private int restoreLine() {
		if (pageIndex <= 1 || measuring) {
			return -1;
		}

		// Row 0 holds the start of page 2, so page p uses row p - 2.
		int ii = pageIndex - 2;

		currentColor = lineStates[ii][1];
		underlined = (lineStates[ii][2] == 1) ? true : false;
		cyclingColor = (lineStates[ii][3] == 1) ? true : false;
		outlined = ((lineStates[ii][4] != -1)) ? true : false;
		outlineTextColor = lineStates[ii][4];
		outlineBorderColor = lineStates[ii][5];

		// Only on a page change does the reveal restart at the page start; later calls keep the
		// grown scanEnd.
		if (!measuring && cyclic && lastPage != pageIndex) {
			lastPage = (byte) pageIndex;
			scanEnd = lineStates[ii][0];
		}
		return lineStates[ii][0];
	}

	/**
	 * @param x
	 * @param y
	 */
	private void resetLayout(Painter g, int x, int y) {
		lineCount = 1;
		// The colour cycle advances one step per layout, so cycling text changes colour on each
		// draw.
		colorCycle = (colorCycle + 1) > (colorTable.length - 1) ? 0 : (colorCycle + 1);

		underlined = false;
		cyclingColor = false;
		outlined = false;
		lineOffset = 0;

		drawX = x;
		drawY = y + scrollDelta;
		pendingChars = 0;
		truncated = false;
		
		if (g != null) {
			// With a Graphics, its current colour becomes the colour that "#n" restores.
			this.defaultColor = g.getColor();
			currentColor = defaultColor;
		}

		endReached = false;

		if (offsetX != x || offsetY != y) {
			offsetX = x;
			offsetY = y;
		}
	}

	private void initLayout() {
		measuring = true;

		if (this.lineStates != null) {
			for (int i = 0; i < lineStates.length; i++) {
				if (lineStates[i] != null) {
					lineStates[i] = null;
				}
			}
			lineStates = null;
		}

		// This first pass only counts lines: lineStates is null, so recordLine returns before its
		// modulo by linesPerPage, which is not yet set.
		drawPage(null, 0, 0);
		totalLines = lineCount;

		// viewHeight must be at least charHeight; a linesPerPage of 0 would make the division
		// below throw, and setText would then return false.
		linesPerPage = (short) (viewHeight / charHeight);
		pageCount = (short) (totalLines / linesPerPage);
		pageCount += (totalLines % linesPerPage != 0) ? 1 : 0;
		pageIndex = 1;
		scrollOffset = 0;
		// E.g. 10 lines at 3 per page give pageCount 4 and 5 rows of page state.
		lineStates = new int[pageCount + 1][6];
		lineIndex = 0;
		// The second pass, with linesPerPage now known, records where each page starts.
		drawPage(null, 0, 0);

		measuring = false;
	}

	private static byte[][] fontData;
	/**
	 * Added to code - 128 to find the font entry for codes of 128 and above.
	 */
	private static byte fontOffset = 0;

	/**
	 * @param fileName
	 */
	private static void loadFont(String fileName) {
		StreamReader r = new StreamReader();
		try {
			// Layout: a short glyph count, a byte with the number of bytes per glyph, a byte with
			// fontOffset, then the glyph bytes in order.
			r.open(fileName);

			byte bytesPerGlyph = 0;
			short fontNum = 0;

			// 读取文字数量
			fontNum = r.readShort();
			// 读取每个字的字节数
			bytesPerGlyph = r.readByte();

			fontOffset = r.readByte();

			fontData = new byte[fontNum][bytesPerGlyph];

			for (int i = 0; i < fontData.length; i++) {
				for (int j = 0; j < fontData[i].length; j++) {
					fontData[i][j] = r.readByte();
				}
			}

		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				r.close();
			} catch (IOException ex) {
			}
		}
	}

	public static short[][] loadTextTable(String fileName) {
		StreamReader r = new StreamReader();
		short[][] table = null;
		try {
			// Layout: a short string count, then for each string a short length followed by that
			// many short codes; a read error returns null.
			r.open(fileName);

			short count = 0;

			// 文字总数(数组长度)
			count = r.readShort();
			table = new short[count][];

			for (int i = 0; i < table.length; i++) {
				// 读取每个字符的长度
				table[i] = new short[r.readShort()];

				for (int j = 0; j < table[i].length; j++) {
					table[i][j] = r.readShort();
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			table = null;
		} finally {
			try {
				r.close();
			} catch (IOException ex) {
			}
		}
		return table;
	}

	/**
	 * When set, setText makes the default colour opaque white.
	 */
	private boolean invert = false;
}
