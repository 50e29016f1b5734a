/*
 * Lays out text into width-limited lines and pages and draws it word by word through a Painter,
 * with inline # markup for palette color, underline, color cycling, outline, style reset, indent
 * and line break. init must run first, as the font, palette and line height are static and shared
 * by every instance. setText calls relayout, which runs render twice with no painter: once to
 * count lines and pages, then again to record where each page after the first starts and which
 * styles are active there. Later render calls draw the current page, and in paged mode they reveal
 * one more character per call until advance finishes the page or turns it.
 */
package com.se.base;

/**
 * 借助FontMetrics排版
 */
public final class TextLayout
{
	/**
	 * The letters recognised after '#'; readWord stops before a '#' followed by one of these.
	 */
	private static char[] MARKUP_CODES = {'c', 'u', 'b', 's', 'n', 't','r'};

	// Colors cycled through by the #b markup
	private static int[] COLORS = {0xFF0000, 0x00FF00, 0x0000FF, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0xF0F0F0, 0xFFFFFF, 0x000000};

	// Pre-loaded markup color palette
	private static int[] PALETTE;

	private static int tabWidth = 0;

	private static int lineHeight = 0;

	/**
	 * One row per page from page 2 on: start index, color, underline, color cycling, outline text
	 * color and outline border color, with -1 meaning off.
	 */
	private int[][] lineStarts;

	private int recordCount = 0;

	/**
	 * True only inside relayout; recordLine writes rows only while it is set, and restoreState
	 * reads them only while it is clear.
	 */
	private boolean measuring = true;

	/** 总行数 */
	private int totalLines = 0;

	/** 当前扫描到的行数 */
	private int lineCount = 0;

	/** 页展示起点行数 */
	private int scrollOffset = 0;

	/** 页展示的行数 */
	private int linesPerPage = 0;

	/** 总页数 */
	private int pageCount = 0;

	/** 画第几页 */
	private int currentPage = 0;

	private char[] text = null;

	private int originX = 0;

	/** 行坐标 */
	private int lineY = 0;

	private int maxWidth = 0;

	private int viewHeight = 0;

	private int lastX = 0;

	private int lastY = 0;

	private int colorIndex = 0;

	/** 设置颜色前的颜色 */
	private int defaultColor = 0xFFFFFF;

	/** 当前设置的颜色 */
	private int currentColor = 0xFFFFFF;

	/** 当前的列坐标 */
	private int cursorX = 0;

	private boolean underline = false;

	private boolean cyclingColor = false;

	private boolean outlined = false;

	private int outlineTextColor = 0;

	private int outlineBorderColor = 0;

	private String word = "";

	/** 一个段落显示完又一个段落未完，将换页 */
	private boolean pageFull = false;

	private boolean paged = false;

	/**
	 * Exclusive end of the characters render walks; in paged mode it grows by one per render call.
	 */
	private int scanEnd = 0;

	/**
	 * Page whose reveal has started, so scanEnd is reset only once per page.
	 */
	private byte lastPage = -1;

	/**
	 * Set when the last render ran past the bottom of the page.
	 */
	private boolean endOfPage = false;

	/** 文字起始偏移量 */
	private int baseOffset = 0;

	private static FontMetrics metrics;

	public static void init(FontMetrics fm, int[] pal)
	{
		metrics = fm;
		PALETTE = pal;
		// An indent is one character width, plus the one-pixel word gap.
		tabWidth = fm.charWidth;
		lineHeight = fm.height;
	}

	public final void release()
	{
		if (lineStarts != null)
		{
			// release clears text as well, so setText can accept a new string afterwards.
			for (int i = 0; i < lineStarts.length; i++)
			{
				if (lineStarts[i] != null)
				{
					lineStarts[i] = null;
				}
			}
			lineStarts = null;
		}
		text = null;
	}

	public final boolean setText(String content, int width, int height, boolean usePaging, int startY)
	{
		if (text != null)
		{
			// A text already loaded is kept; release or reset must run first.
			return false;
		}
		try
		{
			text = content.toCharArray();
			maxWidth = width;
			// Rounded down to whole lines: height 70 with 16-pixel lines gives 64.
			viewHeight = height / lineHeight * lineHeight;
			paged = usePaging;
			lastPage = -1;
			scanEnd = 0;
			endOfPage = false;
			baseOffset = startY;
			relayout();
			return true;
		}
		catch (Exception e)
		{
			// Any failure in layout, such as a zero lineHeight, a start offset leaving zero lines
			// per page or a markup digit outside PALETTE, leaves no text and returns false.
			text = null;
			return false;
		}
	}

	/**
	 * 重置画面状态
	 */
	public final void reset()
	{
		text = null;
		lastX = 0;
		lastY = 0;
	}

	private static void drawOutlined(Painter dc, String s, int x, int y, int textColor, int outlineColor, int anchor)
	{
		// The outline is the text drawn one pixel left, up, right and down in the outline color,
		// with the text itself drawn on top.
		int[][] offsets = {{-1, 0}, {0, -1}, {1, 0}, {0, 1}};
		dc.setColor(outlineColor);
		for (int i = 0; i < offsets.length; i++)
		{
			dc.drawText(s, x + offsets[i][0], y + offsets[i][1], anchor);
		}
		dc.setColor(textColor);
		dc.drawText(s, x, y, anchor);
	}

	public final boolean isEmpty()
	{
		if (text == null)
		{
			return true;
		}
		return false;
	}

	public final int getPageCount()
	{
		return pageCount;
	}

	public final int getCurrentPage()
	{
		return currentPage;
	}

	/**
	 * 显示下一页或下一行文字	表示打到头了
	 * @return 	true：自动打开关闭按钮
	 * 			false:不动作
	 */
	public final boolean advance()
	{
		if (isAtEnd())
		{
			// With 10 lines and 4 per page, scrollOffset goes 0, 4, 8; at 8 the sum 12 is not
			// below 10, so true is returned.
			if (scrollOffset + linesPerPage < totalLines)
			{
				scrollOffset += linesPerPage;
				currentPage++;
				return false;
			}
			else
			{
				// 已打到文件底部
				return true;
			}
		}
		else
		{
			// Lets the next render show the rest of the page at once instead of character by
			// character.
			finishScan();
			return false;
		}
	}

	/**
	 * 当前画面是不是打到了头
	 * @return
	 */
	private boolean isAtEnd()
	{
		if (scanEnd == text.length)
		{
			return true;
		}
		return endOfPage;
	}

	private void finishScan()
	{
		scanEnd = text.length;
	}

	private void beginRender(Painter dc, int x, int y)
	{
		lineCount = 1;
		// Advances on every render, measuring passes included, so #b text changes color each frame
		// through all 9 COLORS.
		colorIndex = ++colorIndex > COLORS.length - 1 ? 0 : colorIndex;
		underline = false;
		cyclingColor = false;
		outlined = false;
		cursorX = 0;
		originX = x;
		lineY = y + baseOffset;
		word = "";
		pageFull = false;
		if (dc != null)
		{
			defaultColor = dc.getColor();
			currentColor = defaultColor;
		}
		endOfPage = false;
		// lastY is the top that newLine's page-full test measures from.
		if (lastX != x || lastY != y)
		{
			lastX = x;
			lastY = y;
		}
	}

	/**
	 * 主绘制钩子
	 * @param dc
	 * @param x
	 * @param y
	 */
	public final void render(Painter dc, int x, int y)
	{
		int i = 0;
		int j = 0;
		boolean drawing = dc == null ? false : true;
		if (text == null)
		{
			return;
		}
		beginRender(dc, x, y);
		// From page 2 on, restoreState puts back the styles active at the page's start and returns
		// its first character index.
		if ((i = restoreState()) != -1)
		{
			j = i;
		}

		if (!measuring && paged)
		{
			// The first render after setText (lastPage -1) restarts the reveal at character 0.
			if (currentPage == 1 && lastPage != currentPage)
			{
				lastPage = (byte)currentPage;
				scanEnd = 0;
			}
			if (scanEnd < text.length)
			{
				scanEnd++;
			}
		}
		else
		{
			// Measuring and unpaged drawing walk the whole text and rely on pageFull to stop.
			scanEnd = text.length;
		}
		while (j < scanEnd)
		{
			// An unknown code after '#' makes handleMarkup return -1, and the '#' is then read as
			// text.
			if (text[j] == '#' && j + 1 < text.length && (i = handleMarkup(j + 1)) != -1)
			{
				// j is now the markup's last character, so the j++ below steps past it: for #c3 it
				// lands on the 3.
				j = i;
			}
			else if (text[j] == '\n')
			{
				newLine(j, true);
			}
			else
			{
				if (j > text.length - 1)
				{
					break;
				}
				j = readWord(j);
				// originX cancels out, so a word wraps when cursorX plus its width plus 1 exceeds
				// maxWidth: at cursorX 90 a 12-pixel word overflows a width of 100.
				if (originX + cursorX + metrics.stringWidth(word) + 1 > originX + maxWidth)
				{
					newLine(j, false);
				}
				// Only drawing stops at a full page; measuring keeps going to count every line.
				if (pageFull && !measuring)
				{
					return;
				}
				if (drawing)
				{
					drawWord(dc);
				}
				// Words are separated by this one pixel; a space ends the word before it and is
				// skipped, and each further space adds another pixel as an empty word.
				cursorX += metrics.stringWidth(word) + 1;
				word = "";
			}
			j++;
		}
	}

	/**
	 * 向后扫描出一段文字or标记
	 * @param i
	 * @return
	 */
	private int readWord(int i)
	{
		// A character at 127 or above, such as CJK, is a word by itself, so lines may break
		// between any two of them.
		if (text[i] < 127)
		{
			for (; i < text.length; i++)
			{
				if (text[i] < 127 && text[i] != ' ' && text[i] != '#' && text[i] != '\n')
				{
					// A single word wider than maxWidth is split at the character that would
					// overflow.
					if ((metrics.stringWidth(word) + metrics.stringWidth(text[i] + "") + 1) > maxWidth)
					{
						// Stepping back lets render's j++ restart at the character that did not
						// fit.
						i--;
						break;
					}
					word += text[i];
				}
				else
				{
					if (text[i] < 127 && text[i] != '\n')
					{
						if (text[i] == '#')
						{
							// A '#' that ends the text is kept as plain text.
							if (i + 1 > text.length - 1)
							{
								word += text[i];
								break;
							}
							boolean isMarkup = false;
							for (int k = 0; k < MARKUP_CODES.length; k++)
							{
								if (text[i + 1] == MARKUP_CODES[k])
								{
									isMarkup = true;
									// Stepping back leaves the markup '#' for render to handle
									// next.
									i--;
									break;
								}
							}
							if (isMarkup)
							{
								break;
							}
							// A '#' that starts no markup becomes the last character of the word
							// and ends it.
							word += text[i];
						}
					}
					else
					{
						// Stepping back leaves the '\n' for render's explicit-break branch.
						i--;
					}
					break;
				}
			}
		}
		else
		{
			word = text[i] + "";
		}
		// The index is the last character consumed, or text.length at the end of the text;
		// render's j++ moves past it.
		return i;
	}

	private int handleMarkup(int i)
	{
		int j = -1;
		switch (text[i])
		{
			case 'b' :
				// Color cycle
				j = i;
				toggleColorCycle(j);
				break;
			case 'c' :
				// Color
				j = setPaletteColor(i + 1);
				break;
			case 'n' :
				// Reset style
				j = i;
				resetStyle(j);
				break;
			case 'r' :
				// Break
				j = i;
				newLine(j, true);
				break;
			case 's' :
				// Outline
				j = setOutline(i + 1);
				break;
			case 't' :
				// Tab
				j = i;
				addIndent(j);
				break;
			case 'u' :
				// Underline
				j = i;
				toggleUnderline(j);
				break;
		}
		return j;
	}

	private int setPaletteColor(int i)
	{
		// The digit after c selects the entry: '3' gives PALETTE[3].
		currentColor = PALETTE[(text[i] - '0')];
		return i;
	}

	private int toggleUnderline(int i)
	{
		underline = !underline;
		return i;
	}

	private int toggleColorCycle(int i)
	{
		cyclingColor = !cyclingColor;
		return i;
	}

	private int setOutline(int i)
	{
		if (!outlined)
		{
			outlined = true;
			// #s12 takes text color PALETTE[1] and border PALETTE[2] and returns the index of '2';
			// a later closing #s returns the index after s, so that character is consumed as well.
			outlineTextColor = PALETTE[(text[i] - '0')];
			outlineBorderColor = PALETTE[(text[i + 1] - '0')];
			i++;
		}
		else
		{
			outlined = false;
			outlineBorderColor = outlineTextColor = -1;
		}
		return i;
	}

	private int resetStyle(int i)
	{
		outlined = false;
		cyclingColor = false;
		underline = false;
		outlineBorderColor = outlineTextColor = -1;
		// Falls back to the color the painter had when render began.
		currentColor = defaultColor;
		return i;
	}

	private int addIndent(int i)
	{
		cursorX += tabWidth + 1;
		return i;
	}

	/**
	 * explicitBreak is true for explicit breaks ('\n', #r), so the next line starts after i. On a
	 * wrap, the next line starts at the word itself.
	 */
	private int newLine(int i, boolean explicitBreak)
	{
		cursorX = 0;
		lineY += lineHeight;
		lineCount++;
		if (explicitBreak)
		{
			recordLine(i + 1);
		} else {
			recordLine(i);
		}
		// With 16-pixel lines, viewHeight 64 and top 0, moving to y 64 gives 64+16 > 64, so a page
		// holds 4 lines.
		if (lineY + lineHeight > lastY + viewHeight)
		{
			pageFull = true;
			endOfPage = true;
		}
		return i;
	}

	private void drawWord(Painter dc)
	{
		int textColor = currentColor;
		if (cyclingColor)
		{
			// Color cycling overrides any palette color set with #c.
			textColor = COLORS[colorIndex];
		}
		dc.setColor(textColor);
		if (outlined)
		{
			// Outline colors replace textColor for outlined words.
			drawOutlined(dc, word, originX + cursorX, lineY, outlineTextColor, outlineBorderColor, 0);
		}
		else
		{
			dc.drawText(word, originX + cursorX, lineY, 0);
		}
		if (underline)
		{
			// The underline runs along the line's bottom pixel row for the word's width, in the
			// color last set.
			dc.drawLine(originX + cursorX, lineY + lineHeight - 1, originX + cursorX + metrics.stringWidth(word), lineY + lineHeight - 1);
		}
	}

	private void recordLine(int i)
	{
		// The null check comes first, which also keeps the first measuring pass from taking a
		// modulo by a zero linesPerPage.
		if (lineStarts == null || !measuring)
		{
			return;
		}
		if (lineCount % linesPerPage == 1)
		{
			// On a wrap, i is the word's last char, and backing up word.length()-1 gives its
			// first: "abc" ending at 9 records 7. A word ended by a space or by the text's end
			// leaves i one past it, so the whole length is backed up.
			if (word.length() > 0)
			{
				if (i == text.length || text[i] == ' ')
				{
					i -= word.length();
				}
				else
				{
					i -= word.length() - 1;
				}
			}
			// Row recordCount describes page recordCount + 2.
			lineStarts[recordCount][0] = i;
			lineStarts[recordCount][1] = currentColor;
			lineStarts[recordCount][2] = underline ? 1 : -1;
			lineStarts[recordCount][3] = cyclingColor ? 1 : -1;
			lineStarts[recordCount][4] = outlined ? outlineTextColor : -1;
			lineStarts[recordCount][5] = outlined ? outlineBorderColor : -1;
			recordCount++;
		}
	}

	private int restoreState()
	{
		if (currentPage <= 1 || measuring)
		{
			return -1;
		}
		// Page 3 reads row 1, as row 0 holds page 2.
		int i = currentPage - 2;
		currentColor = lineStarts[i][1];
		underline = lineStarts[i][2] == 1;
		cyclingColor = lineStarts[i][3] == 1;
		outlined = lineStarts[i][4] != -1;
		outlineTextColor = lineStarts[i][4];
		outlineBorderColor = lineStarts[i][5];
		if (!measuring && paged && lastPage != currentPage)
		{
			lastPage = (byte)currentPage;
			scanEnd = lineStarts[i][0];
		}
		return lineStarts[i][0];
	}

	/**
	 * 重新排版
	 */
	private void relayout()
	{
		measuring = true;
		if (lineStarts != null)
		{
			for (int i = 0; i < lineStarts.length; i++)
			{
				if (lineStarts[i] != null)
				{
					lineStarts[i] = null;
				}
			}
			lineStarts = null;
		}
		// 测试整个文件的排版
		render(null, 0, 0);
		// lineCount starts at 1 and gains one per break, so text with no break counts as 1 line.
		totalLines = lineCount;
		// Only the lines below the start offset fit on a page, as render draws them.
		linesPerPage = (short)((viewHeight - baseOffset) / lineHeight);
		pageCount = (short)(totalLines / linesPerPage);
		// Rounds up: 10 lines at 4 per page give 2 full pages plus 1, so 3.
		pageCount += totalLines % linesPerPage != 0 ? 1 : 0;
		currentPage = 1;
		scrollOffset = 0;
		// Pages 2 onward need at most pageCount - 1 rows, so pageCount + 1 rows leave a spare.
		lineStarts = new int[pageCount + 1][6];
		recordCount = 0;
		// 记录每页起始位置
		render(null, 0, 0);
		measuring = false;
	}
}
