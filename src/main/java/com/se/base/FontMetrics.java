/*
 * Holds a font with its line height and the width of one CJK ideograph, both measured once in the
 * constructor.
 */
package com.se.base;

import javax.microedition.lcdui.Font;

/**
 * 系统字体及其度量
 */
public final class FontMetrics
{
	public Font font;

	/** 行高 */
	public int height;

	/** 一个全角字的宽 */
	public int charWidth;

	public boolean enabled;

	public FontMetrics(Font f)
	{
		font = f;
		height = f.getHeight();
		charWidth = f.charWidth('\u4e2d');
	}

	public int stringWidth(String s)
	{
		return font.stringWidth(s);
	}
}
