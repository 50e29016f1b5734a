/*
 * Draws onto a bound MIDP Graphics target: bind or create sets the target and its size, and the
 * other methods forward to it. Image frames come from an ImageBank by index. drawFrame hands the
 * anchor to Nokia DirectGraphics, while drawFrameClipped resolves the anchor itself with align,
 * clips to a source region and maps Sprite transforms to DirectGraphics flags. drawNumber lays out
 * a number's digits as frames in equal cells. graphics is null until bind runs, so bind or create
 * must come before any draw.
 */
package com.se.base;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draw Control
 */
public final class Painter
{
	Graphics graphics;
	/**
	 * width and height are the size given to bind, used by resetClip and the fill methods; they
	 * are not read from graphics.
	 */
	int width;
	int height;

	public final void bind(Graphics g, int w, int h)
	{
		graphics = g;
		width = w;
		height = h;
	}

	public final void setFont(FontMetrics fm)
	{
		graphics.setFont(fm.font);
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	public static Painter create(ImageBank bank)
	{
		Painter ret = new Painter();
		// Draws into the first image of the bank, using the bank's getWidth/getHeight as its
		// size.
		ret.bind(bank.images[0].getGraphics(), bank.getWidth(),bank.getHeight());
		return ret;
	}

	/**
	 * 按锚点绘制图片
	 * @param bank 图片
	 * @param frameIndex 图片帧号
	 * @param posX 目标坐标
	 * @param posY 目标纵座标
	 * @param anchor 锚点
	 */
	public final void drawFrame(ImageBank bank, int frameIndex, int posX, int posY, int anchor)
	{
		// A null bank or an out-of-range frame draws nothing and does not throw.
		if(Check.check(bank == null, "图片为空")){
			return;
		}
		if(Check.check(frameIndex < 0 || frameIndex >= bank.getFrameCount(),
				bank.loadedName + " 图块超出索引:" + frameIndex + "/" + bank.getFrameCount())){
			return;
		}
		DirectGraphics xgraphics = DirectUtils.getDirectGraphics(graphics);
		// DirectGraphics applies the anchor here, and manipulation 0 leaves the frame unflipped.
		xgraphics.drawImage(bank.images[frameIndex], posX, posY, anchor, 0);
	}

	/**
	 * 按anchor对应的点绘制图片
	 * @param im 图片
	 * @param frameIndex 图片帧号
	 * @param posX 目标坐标
	 * @param posY 目标纵座标
	 * @param anchor 坐标点模式
	 * @param transform 翻转方式
	 */
	public final void drawFrameAnchored(ImageBank im, int frameIndex, int posX, int posY, int anchor, int transform)
	{
		// The source region is the whole frame, so this is a plain anchored and transformed draw.
		drawFrameClipped(im, frameIndex, posX, posY, anchor, transform, 0, 0, im.getWidthAt(frameIndex), im.getHeightAt(frameIndex));
	}

	private void drawFrameRegion(ImageBank im, int frameIndex, int destx, int desty, int anchor, int clipX, int clipY, int clipW, int clipH)
	{
		// A region is drawn without any flip or rotation.
		drawFrameClipped(im, frameIndex, destx, desty, anchor, Sprite.TRANS_NONE, clipX, clipY, clipW, clipH);
	}

	public final void drawFrameClipped(ImageBank image, int frameIndex, int posX, int posY, int anchor, int transform, int srcX, int srcY, int srcW, int srcH)
	{
		if(Check.check(image == null, "图片为空")){
			return;
		}
		if(Check.check(frameIndex < 0 || frameIndex >= image.getFrameCount(),
				image.loadedName + " 图块超出索引:" + frameIndex + "/" + image.getFrameCount())){
			return;
		}
		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
		// The anchor is resolved here, so the image is then drawn with anchor 0. Passing
		// VCENTER/BOTTOM makes align work on the vertical axis.
		int left = align(posX, srcW, anchor, Graphics.HCENTER, Graphics.RIGHT);
		int top = align(posY, srcH, anchor, Graphics.VCENTER, Graphics.BOTTOM);
		// The caller's clip is saved so the narrow clip set below can be undone.
		int oldClipX = graphics.getClipX();
		int oldClipY = graphics.getClipY();
		int oldClipW = graphics.getClipWidth();
		int oldClipH = graphics.getClipHeight();
		// Clipping to the region's size at the target point and drawing the frame shifted by
		// -srcX,-srcY leaves only the source rectangle visible: with srcX 16 the frame is drawn 16
		// pixels to the left, so its column 16 lands on left.
		graphics.setClip(left, top, srcW, srcH);
		// Only these four transforms are mapped, mirror-plus-180 being the same picture as a
		// vertical flip; any other value draws nothing, yet the clip is still restored.
		switch (transform) {
			case Sprite.TRANS_NONE:		dg.drawImage(image.images[frameIndex], left - srcX, top - srcY, 0, 0); break;
			case Sprite.TRANS_MIRROR:	dg.drawImage(image.images[frameIndex], left - srcX, top - srcY, 0, DirectGraphics.FLIP_HORIZONTAL); break;
			case Sprite.TRANS_MIRROR_ROT180:	dg.drawImage(image.images[frameIndex], left - srcX, top - srcY, 0, DirectGraphics.FLIP_VERTICAL); break;
			case Sprite.TRANS_ROT180:	dg.drawImage(image.images[frameIndex], left - srcX, top - srcY, 0, DirectGraphics.ROTATE_180); break;
		}
		// The caller's clip comes back as it was.
		graphics.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
	}

	/**
	 * These single-image helpers always use frame 0 of the bank.
	 */
	public final void drawImageAt(ImageBank im, int posX, int posY, int anchor)
	{
		drawFrame(im, 0, posX, posY, anchor);
	}

	public final void drawImageTransformed(ImageBank im, int x, int y, int anchor, int transform)
	{
		drawFrameAnchored(im, 0, x, y, anchor, transform);
	}

	public final void drawImageRegion(ImageBank im, int destx, int desty, int anchor, int clipX, int clipY, int clipW, int clipH)
	{
		drawFrameRegion(im, 0, destx, desty, anchor, clipX, clipY, clipW, clipH);
	}

	/**
	 * 设置画刷颜色为目标rgb值
	 */
	public final void setColor(int color)
	{
		graphics.setColor(color);
	}

	/**
	 * 设置画刷颜色为目标rgb值
	 */
	public final void setRgb(int r, int g, int b)
	{
		graphics.setColor(r, g, b);
	}

	public final void setClip(int x, int y, int w, int h)
	{
		graphics.setClip(x, y, w, h);
	}

	public final void resetClip()
	{
		// Resets to the full size given to bind, not to the caller's earlier clip.
		setClip(0, 0, width, height);
	}

	public final void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void drawRect(int x, int y, int w, int h)
	{
		graphics.drawRect(x, y, w, h);
	}

	public final void fillRect(int x, int y, int w, int h)
	{
		graphics.fillRect(x, y, w, h);
	}

	public final void drawText(String s, int x, int y, int anchor)
	{
		graphics.drawString(s, x, y, anchor);
	}

	public final void fillWithRgb(int r, int g, int b)
	{
		// The fill color stays set on graphics after the fill.
		setRgb(r, g, b);
		fillRect(0, 0, width, height);
	}

	public final void fillWithColor(int rgb)
	{
		setColor(rgb);
		fillRect(0, 0, width, height);
	}

	public final int getColor()
	{
		return graphics.getColor();
	}

	public final void drawPixelBlock(int[] pixels, int offset, int scanlength, int x, int y, int width, int height)
	{
		DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
		// true makes the alpha channel count, so pixels blend by their ARGB alpha; width and
		// height here are the block's and shadow the painter's fields.
		dg.drawPixels(pixels, true, offset, scanlength, x, y, width, height, 0, DirectGraphics.TYPE_INT_8888_ARGB);
	}

	/**
	 * 按锚点对齐坐标
	 */
	public static int align(int pos, int size, int anchor, int centerAnchor, int endAnchor)
	{
		int aligned = pos;
		// The end anchor wins over center. With pos 100 and size 30, RIGHT gives 70 and HCENTER
		// gives 85.
		if ((anchor & endAnchor) == endAnchor)
		{
			aligned = pos - size;
		}
		else if ((anchor & centerAnchor) == centerAnchor)
		{
			aligned = pos - (size >> 1);
		}
		return aligned;
	}

	public final int drawNumber(int number, ImageBank images, int lastFrame, int width, int height, int x, int y, int anchor)
	{
		// Returns the pixel width the digits took, so callers can place text after them.
		return drawNumberString(number + "", images, width, height, x, y, anchor);
	}

	private int drawNumberString(String s, ImageBank images, int width, int height, int x, int y, int anchor)
	{
		char[] digits = s.toCharArray();
		int index = 0;
		// A width or height of 0 takes the bank's own size as the cell size.
		int w = width == 0 ? images.getWidth() : width;
		int totalWidth = digits.length * w;
		int h = height == 0 ? images.getHeight() : height;
		// For 42 with 10-pixel cells and RIGHT at x 100, totalWidth is 20 and drawing starts at
		// 80.
		int posX = align(x, totalWidth, anchor, Graphics.HCENTER, Graphics.RIGHT);
		int posY = align(y, h, anchor, Graphics.VCENTER, Graphics.BOTTOM);
		for (int i = 0; i < digits.length; i++)
		{
			// A non-digit such as a minus sign keeps the previous frame index, which is 0 at the
			// start.
			if (digits[i] >= '0' && digits[i] <= '9')
			{
				index = digits[i] - '0';
			}
			// Subtraction binds before the shift, so each frame is centred in its cell: an 8-pixel
			// digit in a 10-pixel cell moves right by 1.
			drawFrame(images, index,
				posX + (w - images.getWidthAt(index) >> 1),
				posY + (h - images.getHeightAt(index) >> 1),
				0);
			posX += w;
		}
		return totalWidth;
	}
}
