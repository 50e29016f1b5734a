/*
 * Loads a layout file of palette colors, nine-part frames, frame pairs and grouped items against
 * an ImageBank, and draws groups of those items. drawGroup walks a group's items, and
 * drawGroupItem sends each to drawFrame, to a single image draw, or to drawProFrame, which places
 * two frames side by side. drawFrame paints the fill, then calls computeCornerSizes. The fitted
 * sizes it leaves in the corner fields bound the corners and color edges drawn after it. load must
 * run before drawing, since drawing reads the arrays and image that load and parse set.
 */
package com.se.old.ui;

import com.se.base.ByteUtil;
import com.se.base.ImageBank;
import com.se.base.Painter;
import com.se.base.StreamReader;

import java.io.IOException;

public final class UiLayout
{
	//九宫格帧定义
	// 0  1  2
	// 3  4  5
	// 6  7  8
	// 每个部件首字节为格式: 0-无效 1-图像 2-颜色
	byte proFrameCount;
	/**
	 * Six bytes per pair, as drawProFrame reads them: first frame index, second frame index, first
	 * width, second width, shared height and gap. A negative index skips that frame.
	 */
	byte[][] proFrames;
	
	byte frameCount;
	/**
	 * partLengths[i][part] is the byte length of frameData[i][part]. Layouts by part: empty is 1
	 * byte; a corner is 5 (format, image id, transform, offset x, offset y); a tiled edge is 4
	 * (format, image id, transform, offset); a color edge is 2 plus one palette index per line
	 * (format, inset, indices); a tiled fill is 7 (format, margins left, top, right, bottom, image
	 * id, transform); a color fill is 8 (format, margins, red, green, blue).
	 */
	byte[][] partLengths;
	/**
	 * For each frame, nine part records indexed by the UILAYOUT_DATA constants; byte 0 of each is
	 * its format.
	 */
	byte[][][] frameData;
	
	byte groupCount;
	byte[] groupItemCounts;
	/**
	 * Six shorts per item: kind (-1 none, 0 image, 1 nine-slice frame, 2 two-frame), index, x, y,
	 * then width and height for kind 1, or transform for kind 0.
	 */
	short[][][] groupItems;
	
	ImageBank image;
	/**
	 * One int per color, built by ByteUtil.toInt from the file's red, green and blue bytes; color
	 * edges index it with unsigned bytes.
	 */
	int[] palette;
	byte colorCount;
	
	byte tapPageCount;
	/**
	 * Raw bytes as read from the file, tapPageCount + 7 of them.
	 */
	byte[] tapPages;
	
	/**
	 * Results of the last fitSize call, read right after it by computeCornerSizes.
	 */
	int fitFirst;
	int fitSecond;
	
	/**
	 * Corner sizes fitted to the frame being drawn; computeCornerSizes overwrites them for each
	 * frame before drawFrame reads them.
	 */
	int topLeftWidth;
	int topLeftHeight;
	int topRightWidth;
	int topRightHeight;
	int bottomLeftWidth;
	int bottomLeftHeight;
	int bottomRightWidth;
	int bottomRightHeight;
	
	//绘制双帧
	private void drawProFrame(Painter g, int frameIdx, int x, int y)
	{
		int secondOffset = 0; // 第二帧的横向偏移
        if (proFrames[frameIdx][0] >= 0) 
        {
        	//基准帧
            drawFrame(g, proFrames[frameIdx][0], x, y, proFrames[frameIdx][2], proFrames[frameIdx][4]);
        }

        if (proFrames[frameIdx][1] >= 0) 
        {
            secondOffset += proFrames[frameIdx][2];
            //动画帧
            secondOffset += proFrames[frameIdx][5];
            
            drawFrame(g, proFrames[frameIdx][1], x + secondOffset, y, proFrames[frameIdx][3], proFrames[frameIdx][4]);
        }
	}
	
	//平铺某区域
	private void drawTiledRect(Painter g, int imageId, int transform, int left, int top, int right, int bottom)
	{
		//帧w,h
		int tileWidth = image.getWidthAt(imageId);
        int tileHeight = image.getHeightAt(imageId);
        boolean clipped = false;
        int w = 0;
        int h = 0;
        
        // Tiles the rectangle from (left, top) to the exclusive corner (right, bottom), row by row.
        // Tiles reaching the far edge are clipped to what remains; a width of 50 with 16-pixel
        // tiles gives three full tiles and one 2 pixels wide.
        for(int i = top; i < bottom; i += tileHeight)
        {
            for(int j = left; j < right; j += tileWidth)
            {
                clipped = false;
                w = tileWidth;
                h = tileHeight;
                // The >= test also clips a tile that ends exactly on the edge, passing the full
                // tile size as the clip.
                if(i + tileHeight >= bottom)
                {
                    clipped = true;
                    h = bottom - i;
                }
                if(j + tileWidth >= right)
                {
                    clipped = true;
                    w = right - j;
                }
                if(clipped)
                {
                    g.drawFrameClipped(image, imageId, j, i, 0, transform, 0, 0, w, h);
                } else
                {
                    g.drawFrameAnchored(image, imageId, j, i, 0, transform);
                }
            }

        }
	}
	
	//平铺某直线
	private void drawTiledLine(Painter g, int imageId, int direction, int linePos, int lineStart, int lineEnd, int transform, int anchor)
	{
        // direction 0 runs along x from lineStart to lineEnd at y = linePos; any other value runs
        // along y at x = linePos.
        if(lineStart >= lineEnd)
            return;
        int i = lineStart;
        int step = 0;
        if(direction == 0)
            step = image.getWidthAt(imageId);
        else
            step = image.getHeightAt(imageId);
        int rest;
        // Only tiles that end at or before lineEnd are drawn in this loop; the same anchor goes to
        // these and to the remainder.
        for(; (i + step) <= lineEnd; i += step)
        {
            if(direction == 0)
                g.drawFrameAnchored(image, imageId, i, linePos, anchor, transform);
            else
                g.drawFrameAnchored(image, imageId, linePos, i, anchor, transform);
        }

        // The loop ends with i + step > lineEnd, so this remainder is just lineEnd - i. From 0 to 50
        // with step 16 this draws three tiles and a 2-pixel piece.
        if((rest = (lineEnd - i) % step) > 0)
        {
            if(direction == 0)
                g.drawFrameClipped(image, imageId, i, linePos, anchor, transform, 0, 0, rest, image.getHeightAt(imageId));
            else
                g.drawFrameClipped(image, imageId, linePos, i, anchor, transform, 0, 0, image.getWidthAt(imageId), rest);
        }
	}
	
	//按色板颜色逐条画线
	private void drawSequence(Painter g, int frameIdx, int part, int startX, int startY, int endX, int endY, int xDir, int yDir)
	{
		int currX = startX;
		int currY = startY;
		int targetX = endX;
		int targetY = endY;
		if(currX == targetX && currY >= targetY)
            return;
        if(currY == targetY && currX >= targetX)
            return;
        
        int i;
        
        //每种颜色画一条线并平移
        if(partLengths[frameIdx][part] > 2)
        {
            for(i = 2; i < frameData[frameIdx][part].length; i++)
            {
                g.setColor(palette[ByteUtil.toUnsigned(frameData[frameIdx][part][i])]);
                g.drawLine(currX, currY, targetX, targetY);
                currX += xDir;
                currY += yDir;
                targetX += xDir;
                targetY += yDir;
            }
        } 
	}
	
	//得到帖图
	public final ImageBank getImage()
	{
		return image;
	}
    
    //两段之和超过总长时重新分配两段长度
	private void fitSize(int first, int second, int total)
	{
        // When first + second exceed total, the space is split. Equal inputs get total/2 each.
        // Otherwise the larger gets total/2 plus whatever the smaller leaves unused, or both get
        // total/2 when the smaller is not below half. For example, 30 and 10 with total 30 gives
        // 20 and 10. Results go to fitFirst and fitSecond.
        int firstSize = first;
        int secondSize = second;
        
        if(firstSize + secondSize > total)
        {
        	//first==second
            if(first == second)
            {
                // With an odd total the two results can sum to one less than total: 20 and 20 with
                // total 31 give 15 and 15.
                firstSize = total / 2;
                secondSize = total / 2;
            } 
            //first>second
            else if(first > second)
            {
                firstSize = total / 2;
                //second<total/2
                if(second < firstSize)
                    firstSize += firstSize - second;
                else
                    secondSize = firstSize;
            }
            //first<second
            else
            {
                secondSize = total / 2;
              //first<total/2
                if(first < secondSize)
                    secondSize += secondSize - first;
                else
                    firstSize = secondSize;
            }
        }
        
        fitFirst = firstSize;
        fitSecond = secondSize;
	}
    
	//计算九宫格边框四角
	private void computeCornerSizes(int frameIdx, int width, int height)
	{
	    if(frameData[frameIdx][UILAYOUT_DATA_TOP_LEFT][UILAYOUT_FLAG] == 1)
	    {
	        topLeftWidth = image.getWidthAt(frameData[frameIdx][UILAYOUT_DATA_TOP_LEFT][UILAYOUT_IMAGE_ID]);
	        topLeftHeight = image.getHeightAt(frameData[frameIdx][UILAYOUT_DATA_TOP_LEFT][UILAYOUT_IMAGE_ID]);
	    } else
	    {
	        topLeftWidth = 0;
	        topLeftHeight = 0;
	    }
	    
	    if(frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LEFT][UILAYOUT_FLAG] == 1)
	    {
	        bottomLeftWidth = image.getWidthAt(frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LEFT][UILAYOUT_IMAGE_ID]);
	        bottomLeftHeight = image.getHeightAt(frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LEFT][UILAYOUT_IMAGE_ID]);
	    } else
	    {
	        bottomLeftWidth = 0;
	        bottomLeftHeight = 0;
	    }
	    
	    if(frameData[frameIdx][UILAYOUT_DATA_TOP_RIGHT][UILAYOUT_FLAG] == 1)
	    {
	        topRightWidth = image.getWidthAt(frameData[frameIdx][UILAYOUT_DATA_TOP_RIGHT][UILAYOUT_IMAGE_ID]);
	        topRightHeight = image.getHeightAt(frameData[frameIdx][UILAYOUT_DATA_TOP_RIGHT][UILAYOUT_IMAGE_ID]);
	    } else
	    {
	        topRightWidth = 0;
	        topRightHeight = 0;
	    }
	    
	    if(frameData[frameIdx][UILAYOUT_DATA_BOTTOM_RIGHT][UILAYOUT_FLAG] == 1)
	    {
	        bottomRightWidth = image.getWidthAt(frameData[frameIdx][UILAYOUT_DATA_BOTTOM_RIGHT][UILAYOUT_IMAGE_ID]);
	        bottomRightHeight = image.getHeightAt(frameData[frameIdx][UILAYOUT_DATA_BOTTOM_RIGHT][UILAYOUT_IMAGE_ID]);
	    } else
	    {
	        bottomRightWidth = 0;
	        bottomRightHeight = 0;
	    }
	    
	    fitSize(topLeftWidth, topRightWidth, width);
	    topLeftWidth = fitFirst;
	    topRightWidth = fitSecond;
	    fitSize(bottomLeftWidth, bottomRightWidth, width);
	    bottomLeftWidth = fitFirst;
	    bottomRightWidth = fitSecond;
	    fitSize(topLeftHeight, bottomLeftHeight, height);
	    topLeftHeight = fitFirst;
	    bottomLeftHeight = fitSecond;
	    fitSize(topRightHeight, bottomRightHeight, height);
	    topRightHeight = fitFirst;
	    bottomRightHeight = fitSecond;
	}
    
    //绘制帧
	private void drawFrame(Painter g, int frameIdx, int x, int y, int width, int height)
	{
		if(width <= 0 || height <= 0 || image == null)
			return;
		
		//绘制背景
		//平铺图片
        if(frameData[frameIdx][UILAYOUT_DATA_FILL][UILAYOUT_FLAG] == UILAYOUT_FLAG_TILED) 
        {
        	// A tiled fill takes the image id from byte 5 and the transform from byte 6, and
        	// covers the rectangle inset by the four margins.
        	drawTiledRect(g, 
        			frameData[frameIdx][UILAYOUT_DATA_FILL][5],
        			frameData[frameIdx][UILAYOUT_DATA_FILL][6],
        			x + frameData[frameIdx][UILAYOUT_DATA_FILL][UILAYOUT_MARGIN_LEFT],
        			y + frameData[frameIdx][UILAYOUT_DATA_FILL][UILAYOUT_MARGIN_TOP],
        			x + width - frameData[frameIdx][UILAYOUT_DATA_FILL][UILAYOUT_MARGIN_RIGHT],
        			y + height - frameData[frameIdx][UILAYOUT_DATA_FILL][UILAYOUT_MARGIN_BOTTOM]);
        } 
        //纯色模式
        else if(frameData[frameIdx][UILAYOUT_DATA_FILL][UILAYOUT_FLAG] == UILAYOUT_FLAG_COLOR)
        {
            int red = frameData[frameIdx][UILAYOUT_DATA_FILL][5] & 0xff;
            int green = frameData[frameIdx][UILAYOUT_DATA_FILL][6] & 0xff;
            
            int blue = frameData[frameIdx][UILAYOUT_DATA_FILL][7] & 0xff;
            g.setRgb( red, green, blue );
            // Margins 2, 3, 4 and 5 (left, top, right, bottom) on a 100 by 50 frame fill 94 by 42,
            // starting at (x + 2, y + 3).
            g.fillRect(x + frameData[frameIdx][UILAYOUT_DATA_FILL][UILAYOUT_MARGIN_LEFT]//left
                    , y + frameData[frameIdx][UILAYOUT_DATA_FILL][UILAYOUT_MARGIN_TOP]//top
                    , width - frameData[frameIdx][UILAYOUT_DATA_FILL][UILAYOUT_MARGIN_LEFT] - frameData[frameIdx][UILAYOUT_DATA_FILL][UILAYOUT_MARGIN_RIGHT]
                    , height - frameData[frameIdx][UILAYOUT_DATA_FILL][UILAYOUT_MARGIN_TOP] - frameData[frameIdx][UILAYOUT_DATA_FILL][UILAYOUT_MARGIN_BOTTOM]
                    );
        }
        
        // Must run before the corners and color edges, which read the fitted sizes it writes.
        computeCornerSizes(frameIdx, width, height);
        
        //框上部分
        // top left
        if(frameData[frameIdx][UILAYOUT_DATA_TOP_LEFT][UILAYOUT_FLAG] == 1)
        {
            int imageId = frameData[frameIdx][UILAYOUT_DATA_TOP_LEFT][UILAYOUT_IMAGE_ID];
            int transform = frameData[frameIdx][UILAYOUT_DATA_TOP_LEFT][UILAYOUT_TRANSFORM];
            int drawX = x + frameData[frameIdx][UILAYOUT_DATA_TOP_LEFT][UILAYOUT_IMAGE_OFFSET_X];
            int drawY = y + frameData[frameIdx][UILAYOUT_DATA_TOP_LEFT][UILAYOUT_IMAGE_OFFSET_Y];
            // Each corner passes its fitted size as the clip size, so a corner shrunk by
            // computeCornerSizes draws only that much of its image.
            g.drawFrameClipped(image, imageId, drawX, drawY, 0, transform, 0, 0, topLeftWidth, topLeftHeight);
        }
        
        // top right
        if(frameData[frameIdx][UILAYOUT_DATA_TOP_RIGHT][UILAYOUT_FLAG] == 1)
        {
            int imageId = frameData[frameIdx][UILAYOUT_DATA_TOP_RIGHT][UILAYOUT_IMAGE_ID];
            int transform = frameData[frameIdx][UILAYOUT_DATA_TOP_RIGHT][UILAYOUT_TRANSFORM];
            // Right-side corners measure their x offset back from x + width and pass a nonzero
            // anchor value to Painter, rather than subtracting their own width.
            int drawX = x + width - frameData[frameIdx][UILAYOUT_DATA_TOP_RIGHT][UILAYOUT_IMAGE_OFFSET_X];
            int drawY = y + frameData[frameIdx][UILAYOUT_DATA_TOP_RIGHT][UILAYOUT_IMAGE_OFFSET_Y];
            g.drawFrameClipped(image, imageId, drawX, drawY, 24, transform, 0, 0, topRightWidth, topRightHeight);
        }
        
        //框下部分
        // bottom left
        if(frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LEFT][UILAYOUT_FLAG] == 1)
        {
            int imageId = frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LEFT][UILAYOUT_IMAGE_ID];
            int transform = frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LEFT][UILAYOUT_TRANSFORM];
            int drawX = x + frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LEFT][UILAYOUT_IMAGE_OFFSET_X];
            // Bottom-left subtracts its fitted height itself, so its top sits bottomLeftHeight
            // above y + height minus the offset; bottom-right leaves this to its anchor value
            // instead.
            int drawY = (y + height - frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LEFT][UILAYOUT_IMAGE_OFFSET_Y]) - bottomLeftHeight;
            g.drawFrameClipped(image, imageId, drawX, drawY, 20, transform, 0, 0, bottomLeftWidth, bottomLeftHeight);
        }
        
        // bottom right
        if(frameData[frameIdx][UILAYOUT_DATA_BOTTOM_RIGHT][UILAYOUT_FLAG] == 1)
        {
            int imageId = frameData[frameIdx][UILAYOUT_DATA_BOTTOM_RIGHT][UILAYOUT_IMAGE_ID];
            int transform = frameData[frameIdx][UILAYOUT_DATA_BOTTOM_RIGHT][UILAYOUT_TRANSFORM];
            int drawX = x + width - frameData[frameIdx][UILAYOUT_DATA_BOTTOM_RIGHT][UILAYOUT_IMAGE_OFFSET_X];
            int drawY = y + height - frameData[frameIdx][UILAYOUT_DATA_BOTTOM_RIGHT][UILAYOUT_IMAGE_OFFSET_Y];
            g.drawFrameClipped(image, imageId, drawX, drawY, 40, transform, 0, 0, bottomRightWidth, bottomRightHeight);
        }
        
        //绘制边框
        // top line
        if(frameData[frameIdx][UILAYOUT_DATA_TOP_LINE][UILAYOUT_FLAG] == UILAYOUT_FLAG_TILED)
        {
            int imageId = frameData[frameIdx][UILAYOUT_DATA_TOP_LINE][UILAYOUT_IMAGE_ID];
            int transform = frameData[frameIdx][UILAYOUT_DATA_TOP_LINE][UILAYOUT_TRANSFORM];
            // Tiled edges keep their offset at byte 3; the top edge sits that far below y.
            int linePos = y + frameData[frameIdx][UILAYOUT_DATA_TOP_LINE][3];
            // Tiled edges span between the corner images' own sizes (0 for a corner without an
            // image), not the fitted sizes that color edges use.
            int lineStart = x + (frameData[frameIdx][UILAYOUT_DATA_TOP_LEFT][UILAYOUT_FLAG] == 1 ? image.getWidthAt(frameData[frameIdx][UILAYOUT_DATA_TOP_LEFT][UILAYOUT_IMAGE_ID]) : 0);
            int lineEnd = (x + width) - (frameData[frameIdx][UILAYOUT_DATA_TOP_RIGHT][UILAYOUT_FLAG] == 1 ? image.getWidthAt(frameData[frameIdx][UILAYOUT_DATA_TOP_RIGHT][UILAYOUT_IMAGE_ID]) : 0);
            drawTiledLine(g, imageId, 0, linePos, lineStart, lineEnd, transform, 0);
        } else
        if(frameData[frameIdx][UILAYOUT_DATA_TOP_LINE][UILAYOUT_FLAG] == UILAYOUT_FLAG_COLOR)
        {
            // Color edges keep their inset at byte 1, read here through UILAYOUT_IMAGE_ID. Inset 1
            // puts the first line at y, and later lines move down.
            int linePos = (y + frameData[frameIdx][UILAYOUT_DATA_TOP_LINE][UILAYOUT_IMAGE_ID]) - 1;
            int lineStart = x + topLeftWidth;
            int lineEnd = (x + width) - topRightWidth;
            drawSequence(g, frameIdx, UILAYOUT_DATA_TOP_LINE, lineStart, linePos, lineEnd, linePos, 0, 1);
        }
        
        // bottom line
        if(frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LINE][UILAYOUT_FLAG] == UILAYOUT_FLAG_TILED)
        {
            int imageId = frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LINE][UILAYOUT_IMAGE_ID];
            int transform = frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LINE][UILAYOUT_TRANSFORM];
            // The bottom tiled edge sits its offset above y + height and spans between the bottom
            // corners' image widths.
            int linePos = (y + height) - frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LINE][3];
            int lineStart = x + (frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LEFT][UILAYOUT_FLAG] == 1 ? image.getWidthAt(frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LEFT][UILAYOUT_IMAGE_ID]) : 0);
            int lineEnd = (x + width) - (frameData[frameIdx][UILAYOUT_DATA_BOTTOM_RIGHT][UILAYOUT_FLAG] == 1 ? image.getWidthAt(frameData[frameIdx][UILAYOUT_DATA_BOTTOM_RIGHT][UILAYOUT_IMAGE_ID]) : 0);
            drawTiledLine(g, imageId, 0, linePos, lineStart, lineEnd, transform, 36);
        } else
        if(frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LINE][UILAYOUT_FLAG] == UILAYOUT_FLAG_COLOR)
        {
            // Inset 1 puts the bottom edge's first line at y + height - 2, and later lines move
            // up.
            int linePos = (y + height - frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LINE][UILAYOUT_IMAGE_ID]) - 1;
            int lineStart = x + bottomLeftWidth;
            int lineEnd = (x + width) - bottomRightWidth;
            drawSequence(g, frameIdx, UILAYOUT_DATA_BOTTOM_LINE, lineStart, linePos, lineEnd, linePos, 0, -1);
        }
        
        // left line
        if(frameData[frameIdx][UILAYOUT_DATA_LEFT_LINE][UILAYOUT_FLAG] == UILAYOUT_FLAG_TILED)
        {
            int imageId = frameData[frameIdx][UILAYOUT_DATA_LEFT_LINE][UILAYOUT_IMAGE_ID];
            int transform = frameData[frameIdx][UILAYOUT_DATA_LEFT_LINE][UILAYOUT_TRANSFORM];
            // The left tiled edge is the column x + offset, spanning between the left corners'
            // image heights.
            int linePos = x + frameData[frameIdx][UILAYOUT_DATA_LEFT_LINE][UILAYOUT_IMAGE_OFFSET_X];
            int lineStart = y + (frameData[frameIdx][UILAYOUT_DATA_TOP_LEFT][UILAYOUT_FLAG] == 1 ? image.getHeightAt(frameData[frameIdx][UILAYOUT_DATA_TOP_LEFT][UILAYOUT_IMAGE_ID]) : 0);
            int lineEnd = (y + height) - (frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LEFT][UILAYOUT_FLAG] == 1 ? image.getHeightAt(frameData[frameIdx][UILAYOUT_DATA_BOTTOM_LEFT][UILAYOUT_IMAGE_ID]) : 0);
            drawTiledLine(g, imageId, 1, linePos, lineStart, lineEnd, transform, 0);
        } else
        if(frameData[frameIdx][UILAYOUT_DATA_LEFT_LINE][UILAYOUT_FLAG] == UILAYOUT_FLAG_COLOR)
        {
            // The left color edge draws vertical lines from x + inset - 1, stepping right.
            int linePos = (x + frameData[frameIdx][UILAYOUT_DATA_LEFT_LINE][UILAYOUT_IMAGE_ID]) - 1;
            int lineStart = y + topLeftHeight;
            int lineEnd = (y + height) - bottomLeftHeight;
            drawSequence(g, frameIdx, UILAYOUT_DATA_LEFT_LINE, linePos, lineStart, linePos, lineEnd, 1, 0);
        }
        
        // right line
        if(frameData[frameIdx][UILAYOUT_DATA_RIGHT_LINE][UILAYOUT_FLAG] == UILAYOUT_FLAG_TILED)
        {
            int imageId = frameData[frameIdx][UILAYOUT_DATA_RIGHT_LINE][UILAYOUT_IMAGE_ID];
            int transform = frameData[frameIdx][UILAYOUT_DATA_RIGHT_LINE][UILAYOUT_TRANSFORM];
            // The right tiled edge is the column x + width - offset, spanning between the right
            // corners' image heights.
            int linePos = (x + width) - frameData[frameIdx][UILAYOUT_DATA_RIGHT_LINE][UILAYOUT_IMAGE_OFFSET_X];
            int lineStart = y + (frameData[frameIdx][UILAYOUT_DATA_TOP_RIGHT][UILAYOUT_FLAG] == 1 ? image.getHeightAt(frameData[frameIdx][UILAYOUT_DATA_TOP_RIGHT][UILAYOUT_IMAGE_ID]) : 0);
            int lineEnd = (y + height) - (frameData[frameIdx][UILAYOUT_DATA_BOTTOM_RIGHT][UILAYOUT_FLAG] == 1 ? image.getHeightAt(frameData[frameIdx][UILAYOUT_DATA_BOTTOM_RIGHT][UILAYOUT_IMAGE_ID]) : 0);
            drawTiledLine(g, imageId, 1, linePos, lineStart, lineEnd, transform, 24);
        } else
        if(frameData[frameIdx][UILAYOUT_DATA_RIGHT_LINE][UILAYOUT_FLAG] == UILAYOUT_FLAG_COLOR)
        {
            // The right color edge's first line is at x + width - inset - 1, and later lines step
            // left.
            int linePos = ((x + width) - frameData[frameIdx][UILAYOUT_DATA_RIGHT_LINE][UILAYOUT_IMAGE_ID]) - 1;
            int lineStart = y + topRightHeight;
            int lineEnd = (y + height) - bottomRightHeight;
            drawSequence(g, frameIdx, UILAYOUT_DATA_RIGHT_LINE, linePos, lineStart, linePos, lineEnd, -1, 0);
        }
	}

	/**
	 * Positions are the item's own x and y plus offsetX and offsetY, so a group can be drawn at
	 * any origin. A null item row or a kind outside 0 to 2 draws nothing.
	 */
	private void drawGroupItem(Painter g, int groupIdx, int itemIdx, int[] animParams, int offsetX, int offsetY)
	{
		if(groupItems[groupIdx][itemIdx] == null)
			return;
		if(groupItems[groupIdx][itemIdx][0] == -1)		return;
		
		if(groupItems[groupIdx][itemIdx][0] == 1)
		{
			drawFrame(g, groupItems[groupIdx][itemIdx][1]
					, (offsetX + groupItems[groupIdx][itemIdx][2])
					, (offsetY + groupItems[groupIdx][itemIdx][3])
					, groupItems[groupIdx][itemIdx][4]
					, groupItems[groupIdx][itemIdx][5]
					);
		}
		else if(groupItems[groupIdx][itemIdx][0] == 0)
		{
			g.drawFrameAnchored(image
					, groupItems[groupIdx][itemIdx][1]
					, (offsetX + groupItems[groupIdx][itemIdx][2])
					, (offsetY + groupItems[groupIdx][itemIdx][3])
					, 0
					, groupItems[groupIdx][itemIdx][4]
							);
		}
		else if(groupItems[groupIdx][itemIdx][0] == 2)
		{
			drawProFrame(g, groupItems[groupIdx][itemIdx][1]
					, (offsetX + groupItems[groupIdx][itemIdx][2])
					, (offsetY + groupItems[groupIdx][itemIdx][3])
					);
		}
	}

	/**
	 * Draws items 0 to groupItemCounts[groupIdx] - 1 in file order; groupIdx must be below
	 * groupCount.
	 */
	public final void drawGroup(Painter g, int groupIdx, int[] animParams, int offsetX, int offsetY)
	{
		for(int i = 0; i < groupItemCounts[groupIdx]; i++)
		{
			drawGroupItem(g, groupIdx, i, animParams, offsetX, offsetY);
		}
	}
	
	/**
	 * image is assigned before parse runs, so if parse throws, image is already set while the
	 * arrays keep their earlier values.
	 */
	public final void load(String imagePath, String dataPath) throws IOException
	{
		
		this.image = ImageBank.fromFile(imagePath);
		
		parse(dataPath);
	}

	/**
	 * Sections come in fixed order: palette, frames, frame pairs, groups, then tab bytes, each led
	 * by a count byte. A count of 0 or less reads nothing more for that section and leaves its
	 * array as it was. A header other than "SEUI" or a version other than 10000 stops reading
	 * without an exception, and the stream is closed in every case.
	 */
	private void parse(String dataPath) throws IOException
	{
		StreamReader streamReader = new StreamReader();
		streamReader.open(dataPath);
		try
		{
			String header = streamReader.readPrefixedString();
			if(header.equals("SEUI"))
			{
				int version = streamReader.readShort();
				if(version == 10000)
				{
					//色板
					colorCount = streamReader.readByte();
					new StringBuffer().append("color count:").append(colorCount).toString();
					if(colorCount > 0)
					{
						palette = new int[colorCount];
						for(int i = 0; i < colorCount; i++)
						{
							byte red = streamReader.readByte();
							byte green = streamReader.readByte();
							byte blue = streamReader.readByte();
							palette[i] = ByteUtil.toInt((byte)0, red, green, blue, true);
						}
					}
					//普通帧
					frameCount = streamReader.readByte();
					new StringBuffer().append("SEUiFrame:").append(frameCount).toString();
					if(frameCount > 0)
					{
						frameData = new byte[frameCount][9][];
						partLengths = new byte[frameCount][9];
						for(int i = 0; i < frameCount; i++) 
						{
							// Parts are read in UILAYOUT_DATA order, the grid rows from top to
							// bottom, each led by its format byte.
							for (int category = 0; category < 9; category++)
							{
								byte format = streamReader.readByte();
								int readpos = 1;
								byte inset = 0;
								if(format == UILAYOUT_FLAG_NULL)
								{
									partLengths[i][category] = 1;
								}
								else if(category == UILAYOUT_DATA_TOP_LEFT
										|| category == UILAYOUT_DATA_TOP_RIGHT
										|| category == UILAYOUT_DATA_BOTTOM_LEFT
										|| category == UILAYOUT_DATA_BOTTOM_RIGHT)
								{
									//角
									partLengths[i][category] = 5;
								}
								else if(category == UILAYOUT_DATA_LEFT_LINE
										|| category == UILAYOUT_DATA_RIGHT_LINE
										|| category == UILAYOUT_DATA_TOP_LINE
										|| category == UILAYOUT_DATA_BOTTOM_LINE)
								{
									//边
									if(format == UILAYOUT_FLAG_COLOR)
									{
										// A color edge carries its inset and color count ahead of
										// its palette indices. So 3 colors make a 5-byte record,
										// and readpos 2 starts the stream read at byte 2.
										inset = streamReader.readByte();
										int colorLength = streamReader.readByte();
										partLengths[i][category] = (byte)(colorLength + 2);
										readpos = 2;
									}
									else
									{
										partLengths[i][category] = 4;
									}
								}
								else
								{
									//背景
									if(category == UILAYOUT_DATA_FILL)
									{
										//纯色
										if(format == UILAYOUT_FLAG_COLOR)
										{
											partLengths[i][category] = 8;
										}
										//图像
										else if(format == UILAYOUT_FLAG_TILED)
										{
											partLengths[i][category] = 7;
										}										
									}
								}
								// Byte 0, and byte 1 for color edges, come from values already
								// read, so only bytes from readpos on are taken from the stream. A
								// 1-byte empty part reads none.
								frameData[i][category] = new byte[partLengths[i][category]];
								frameData[i][category][0] = format;
								if(readpos == 2)
								{
									frameData[i][category][1] = inset;
								}
								if(partLengths[i][category] > readpos)
								{
									frameData[i][category] = streamReader.readBytes(frameData[i][category], readpos, partLengths[i][category] - readpos);
								}
							}
						}	
					}
					//双帧
					proFrameCount = streamReader.readByte();
					new StringBuffer().append("SEUiProFrame:").append(proFrameCount).toString();
					if(proFrameCount > 0)
					{
						// Each pair is read as 6 raw bytes, in the layout drawProFrame uses.
						proFrames = new byte[proFrameCount][6];
						for(int k = 0; k < proFrameCount; k++) {
							proFrames[k] = streamReader.readBytes(proFrames[k], 0, 6);
						}
					}
				
					//元素列表
					groupCount = streamReader.readByte();
					if(groupCount > 0)
					{
						groupItems = new short[groupCount][][];
						groupItemCounts = new byte[groupCount];
						for(int groupIdx = 0; groupIdx < groupCount; groupIdx++)
						{
							groupItemCounts[groupIdx] = streamReader.readByte();
							// A group with no items keeps a null row, and drawGroup's loop does
							// not run for it.
							if(groupItemCounts[groupIdx] > 0)
							{
								groupItems[groupIdx] = new short[groupItemCounts[groupIdx]][6];
								for(int itemIdx = 0; itemIdx < groupItemCounts[groupIdx]; itemIdx++)
								{
									for(int field = 0; field < 6; field++)
			                        {
										groupItems[groupIdx][itemIdx][field] = streamReader.readShort();
			                        }
								}	
							}
						}
					}
					//选项框
					tapPageCount = streamReader.readByte();
					new StringBuffer().append("mTapPageCount:").append(tapPageCount).toString();
					if(tapPageCount > 0)
					{
						// Reads tapPageCount + 7 raw bytes, so 3 pages take 10.
						tapPages = new byte[tapPageCount + 7];
						tapPages = streamReader.readBytes(tapPages, 0, tapPageCount + 7);
					}
				}
			}
		}
		finally
		{
			streamReader.close();
		}
	}
	
    //部件格式
    private static final int UILAYOUT_FLAG_NULL						= 0; //无效
    /**
     * Corners test their format against 1 directly, the same value that tiled edges and fills use.
     */
    private static final int UILAYOUT_FLAG_TILED					= 1; //平铺
    private static final int UILAYOUT_FLAG_COLOR					= 2; //颜色
	
	//九宫格基本数据
    private static final int UILAYOUT_FLAG					= 0;
    /**
     * Positions inside a corner record. Tiled edges reuse 1 to 3 for image id, transform and
     * offset, and color edges keep their inset at 1.
     */
    private static final int UILAYOUT_IMAGE_ID				= 1;
    private static final int UILAYOUT_TRANSFORM				= 2;
    private static final int UILAYOUT_IMAGE_OFFSET_X		= 3;
    private static final int UILAYOUT_IMAGE_OFFSET_Y		= 4;
    /**
     * Fill records put margins at bytes 1 to 4, reusing the indices that corners use for image id,
     * transform and offsets.
     */
    private static final int UILAYOUT_MARGIN_LEFT			= 1;
    private static final int UILAYOUT_MARGIN_TOP				= 2;
    private static final int UILAYOUT_MARGIN_RIGHT			= 3;
    private static final int UILAYOUT_MARGIN_BOTTOM			= 4;
    
	//九宫格组合位置
    private static final int UILAYOUT_DATA_TOP_LEFT 		= 0;
    private static final int UILAYOUT_DATA_TOP_LINE 		= 1;
    private static final int UILAYOUT_DATA_TOP_RIGHT		= 2;
    private static final int UILAYOUT_DATA_LEFT_LINE 		= 3;
    private static final int UILAYOUT_DATA_FILL 			= 4;
    private static final int UILAYOUT_DATA_RIGHT_LINE 	= 5;
    private static final int UILAYOUT_DATA_BOTTOM_LEFT	= 6;
    private static final int UILAYOUT_DATA_BOTTOM_LINE 	= 7;
    private static final int UILAYOUT_DATA_BOTTOM_RIGHT	= 8;
    
}
