/*
 * Loads sprite frames from binary resource files into an array of Images, either as 24-bit ARGB
 * frames or as 8-bit indexed frames coloured through a static palette table that loadPalette must
 * fill first. load and loadAll open a file, check an int header value and a type string, then hand
 * the reader to the matching frame reader. Each frame reader builds frames with DirectUtils and
 * can skip or drop single frames according to a per-frame boolean mask. A second path keeps raw
 * indexed frame bytes in a static table of 128 slots, filled by loadPackedData and later turned
 * into one Image at a time by decodePackedFrame. The loaded name is kept per instance, so loading
 * the same name again does nothing.
 */
package com.se.base;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图形管理类，具备图形装载、单帧图装载等功能
 */
public final class ImageBank {

	/**
	 * @param path 图片文件路径
	 */
	public static void setBasePath(String path) {
		// The prefix is joined to the name in loadPalette, load, fromFile and loadPackedData;
		// loadAll uses its argument as the full path.
		basePath = path;
	}
	
	/**
	 * 已装载的文件名
	 */
	String loadedName = null;
	/**
	 * 图形帧数据
	 */
	protected Image[] images;
	/**
	 * 图片文件路径
	 */
	static String basePath = "/da/";
	/**
	 * 调色板数据
	 */
	static int[][] palettes;

	public ImageBank() {
		
	}

	/**
	 * Slots stay null until a frame reader or decodePackedFrame fills them, which is what
	 * isImageMissing reports.
	 */
	public final void allocateImages(int count) {
		images = new Image[count];
	}
	
	public final boolean isImageMissing(int index) {
		if (images[index] == null) {
			return true;
		}
		return false;
	}

	// ---------------------------------------------------------
	/**
	 * @param fileName String
	 * @throws IOException
	 */
	public static void loadPalette(String fileName) throws IOException {
		// Layout: one unsigned byte holding the palette count, then for each palette a
		// colour-count byte followed by three bytes (red, green, blue) per colour.
		StreamReader r = new StreamReader();
		try {
			r.open(basePath + fileName);// 获取文件头
			// 读颜色表数量
			short num;
			// When the count is zero the existing palettes field is left as it was.
			if ((num = r.readUnsignedByte()) != 0) {
				new StringBuffer().append("颜色表数量为:").append(num).toString();
			}
			if (num > 0) {
				palettes = new int[num][];
				for (int i = 0; i < num; i++) {
					// 读取颜色数
					short colNum;
					// A count byte of 0 stands for 256, so each palette holds 1 to 256 entries.
					if ((colNum = r.readUnsignedByte()) == 0) {
						colNum = 256;
					}

					// 读色板
					palettes[i] = new int[colNum];

					for (int j = 0; j < colNum; j++) {
						short red = r.readUnsignedByte();
						short green = r.readUnsignedByte();
						short blue = r.readUnsignedByte();

						// Magenta (255, 0, 255) becomes fully transparent 0; any other colour gets
						// alpha 0xFF, e.g. (16, 32, 48) becomes 0xFF102030.
						if (red == 255 && green == 0 && blue == 255)// 透明色
						{
							palettes[i][j] = 0;
						} else {
							palettes[i][j] = (0xff << 24) | (red << 16) | (green << 8) | blue;// 转化为的ARGB
						}
					}
				}
			}
		} finally {
			// Closing in finally releases the stream even when the file ends early and a read
			// throws.
			r.close();
		}
		r = null;
	}
	
	/**
	 * 清除调色板数据
	 */
	public static void clearPalettes() {
		if(palettes != null){
			for(int i=0; i<palettes.length; i++){
				palettes[i] = null;
			}
			
			palettes = null;
		}
	}

	/**
	 * Reads frame 0, so that frame must be loaded; a frame skipped by the mask is null here.
	 */
	public final int getHeight() {
		return images[0].getHeight();
	}

	public final int getWidth() {
		return images[0].getWidth();
	}

	public final int getHeightAt(int frame) {
		return images[frame].getHeight();
	}

	public final int getWidthAt(int frame) {
		return images[frame].getWidth();
	}

	/**
	 * Counts every slot, including frames left null by the mask.
	 */
	public final int getFrameCount() {
		return images.length;
	}

	// ---------------------------------------------------------
	/**
	 * 判断指定文件是否已加载
	 * 
	 * @param name
	 *            文件名
	 * @return false:未加载或文件名不同
	 */
	private boolean isLoaded(String name) {
		if (loadedName == null) {
			return false;
		}
		return (loadedName.equals(name));
	}

	/**
	 * 清空图形数据
	 */
	public final void unload() {
		// With the name cleared, the next load of any name reads its file again.
		loadedName = null;
		clearImages();
	}

	/**
	 * 清除图形数据
	 */
	private void clearImages() {
		if (images != null) {
			for (int i = 0; i < images.length; i++) {
				images[i] = null;
			}
			images = null;
		}
	}

	// ---------------------------------------------------------
	/**
	 * 创建内存图片
	 * 
	 * @param img
	 *            原图片(未使用)
	 * @param imgPixels
	 *            ARGB像素数据
	 * @param w
	 *            图片宽
	 * @param h
	 *            图片高
	 */
	private static Image createImageFromPixels(Image img, int[] imgPixels, int w, int h) {
		// 宽和高均不能为0
		Image temp = DirectUtils.createImage(w, h, 0);
		// 取得Graphics
		Graphics gg = temp.getGraphics();
		// The image is created fully transparent, and the pixels are drawn with their alpha kept,
		// using a row stride of w from offset 0.
		DirectGraphics dg = DirectUtils.getDirectGraphics(gg);

		dg.drawPixels(imgPixels, true, 0, w, 0, 0, w, h, 0, DirectGraphics.TYPE_INT_8888_ARGB);

		return temp;

	}

	/**
	 * 读取24位精灵图帧
	 * 
	 * @param r
	 * @param canRead
	 * @throws IOException
	 */
	private void readRgbFrames(StreamReader r, boolean[] canRead) throws IOException {
		// Per frame the file holds two compact values (w, h), then w*h pixels of four bytes in A,
		// R, G, B order. A frame is decoded only if its slot is empty and the mask allows it;
		// otherwise its bytes are skipped. E.g. a mask of {true, false} on an already loaded
		// two-frame bank keeps frame 0 without rereading it and sets frame 1 to null.
		int length = 0;
		boolean _canRead = true;
		// 读取动画帧总数
		short frameCount = r.readShort();
		// An existing array of the same length is reused, so frames already built survive a reload
		// with a different mask.
		if (images == null) {
			images = new Image[frameCount];
		} else if (images.length != frameCount) {
			clearImages();
			images = new Image[frameCount];
		}

		for (int ii = 0; ii < frameCount; ii++) {
			// 获取该帧的长宽
			short w = r.readSignedCompact();
			short h = r.readSignedCompact();

			length = w * h;
			// With no mask every frame is read; a mask must have at least frameCount entries.
			if (canRead != null) _canRead = canRead[ii];
			if (images[ii] == null && _canRead) {
				int[] pixels = new int[length];
				for (int jj = 0; jj < length; jj++) {
					// Each byte is masked after shifting so that sign extension of negative bytes
					// cannot spill into the other channels.
					pixels[jj] = ((r.readByte() << 24) & 0xff000000) | ((r.readByte() << 16) & 0x00FF0000) | ((r.readByte() << 8) & 0x0000FF00)
							| (r.readByte() & 0x000000FF);
				}
				images[ii] = createImageFromPixels(images[ii], pixels, w, h);
				pixels = null;
				new StringBuffer().append("create Image:").append(ii).toString();
			} else {
				if (!_canRead && images[ii] != null) {
					images[ii] = null;
					new StringBuffer().append("delete Image:").append(ii).toString();
				}

				else {
					new StringBuffer().append("skip Image:").append(ii).toString();
				}

				// Four bytes per pixel keeps the reader aligned on the next frame header.
				r.skipBytes(length * 4);
			}
		}
	}

	/**
	 * 读取8位调色板精灵图帧
	 * 
	 * @param r
	 * @throws IOException
	 */
	private void readIndexedFrames(StreamReader r, boolean[] canRead) throws IOException {
		// Per frame: compact w and h, one palette selector byte, then w*h one-byte palette
		// indices. The palette used is selector >> 1, e.g. selector 5 picks palette 2.
		int length = 0;
		boolean _canRead = true;
		// 读取动画帧总数
		short frameCount = r.readShort();
		if (this.images == null) {
			this.images = new Image[frameCount];
		} else if (this.images.length != frameCount) {
			clearImages();
			this.images = new Image[frameCount];
		}

		for (int ii = 0; ii < frameCount; ii++) {
			// 获取该帧的图片宽高
			short w = r.readSignedCompact();
			short h = r.readSignedCompact();

			length = w * h;
			if (canRead != null) _canRead = canRead[ii];
			if (this.images[ii] == null && _canRead) {
				int[] pixels = new int[length];
				// 取颜色表索引
				byte paletteSelector = r.readByte();

				// 根据颜色表索引图片颜色信息
				int paletteIndex = paletteSelector >> 1;
				for (int j = 0; j < length; j++) {
					pixels[j] = palettes[paletteIndex][r.readUnsignedByte()];
				}
				this.images[ii] = createImageFromPixels(this.images[ii], pixels, w, h);
				pixels = null;
			} else {
				if (!_canRead && this.images[ii] != null) {
					this.images[ii] = null;
					new StringBuffer().append("delete Image:").append(ii).toString();
				}

				else {
					new StringBuffer().append("skip Image:").append(ii).toString();
				}
				// The extra byte covers the selector, which is not read when the frame is skipped.
				r.skipBytes(length + 1);
			}
		}
	}

	// 加载精灵图帧数据
	private void loadSpriteData(String spriteName, boolean[] canRead) throws IOException {
		// 取图片信息
		StreamReader r = new StreamReader();
		String fileType;
		try {
			// The header int must be 400 and the type must be "SEPNG8" or "SEPNG24"; any other
			// combination reads no frames and returns without error, leaving images as they were.
			r.open(spriteName);

			// 获取文件头
			int len = r.readInt();
			fileType = r.readPrefixedString(); // 文件类型

			if (len == 400) {
				if (fileType.equals("SEPNG8")) // SE精灵8位
				{
					readIndexedFrames(r, canRead);
				} else if (fileType.equals("SEPNG24")) // SE精灵24位
				{
					readRgbFrames(r, canRead);
				}
			}
		} finally {
			r.close();
		}
		r = null;
		spriteName = fileType = null;
	}

	/**
	 * 加载指定图片资源
	 * 
	 * @param fileName
	 *            图片文件名
	 * @param canRead
	 *            各帧是否装载
	 * @throws IOException
	 */
	public final void load(String fileName, boolean[] canRead) throws IOException {
		// 是否装载过
		if (isLoaded(fileName)) {
			return;
		}

		// The name is recorded after reading, so if reading throws, a later call with the same
		// name loads again.
		loadedName = null;

		// Only names containing ".dat" are read; any other name is just recorded as loaded, with
		// no frames.
		if (fileName.indexOf(".dat") != -1) {
			loadSpriteData(basePath + fileName, canRead);
		}
		// 记录装载文件名
		loadedName = fileName;
	}

	
	/**
	 * Reads every frame (no mask), and the name is used as the full path without basePath.
	 */
	public final void loadAll(String fileName) throws IOException {
		// 是否装载过
		if (isLoaded(fileName)) {
			return;
		}

		loadedName = null;

		if (fileName.indexOf(".dat") != -1) {
			loadSpriteData(fileName, null);
		}
		// 记录装载文件名
		loadedName = fileName;

	}

	public static ImageBank fromFile(String fileName) throws IOException {
		new StringBuffer().append("se_loadImage:").append(fileName).toString();
		ImageBank b = new ImageBank();
		// loadAll compares against the prefixed path, not this bare name, so the file is read;
		// afterwards loadedName holds the prefixed path.
		b.loadedName = fileName;
		b.loadAll(basePath + fileName);

		return b;
	}

	// -----------------------------
	//
	// 创建一个空白图片管理对象
	// --------------------------------------------------
	/**
	 * 创建空白图形对象
	 * 
	 * @param w
	 *            图形宽
	 * @param h
	 *            图形高
	 * @return ImageBank
	 */
	public static ImageBank createBlank(int w, int h) {
		// A single mutable frame of the given size, with no loaded name.
		ImageBank b = new ImageBank();
		b.images = new Image[1];
		b.images[0] = Image.createImage(w, h);
		return b;
	}

	
	// One slot for each index that SpriteTypeList's byte slot numbers can hold.
	private static byte[][][] packedData = new byte[128][][];
	/**
	 * Slot index chosen by the last findFreeSlot call, or -1 when none was free or loading failed.
	 */
	private static int freeSlot = 0;
	
	/**
	 * Picks the lowest-numbered empty slot.
	 */
	private static void findFreeSlot(){
		freeSlot = -1;
		for(int i=0; i<packedData.length; i++){
			if(packedData[i] == null){
				freeSlot = i;
				break;
			}
		}
	}
	
	// 释放指定槽位的预读数据
	public static void releasePackedData(int slot){
		if(packedData[slot] != null){
			for(int frm=0; frm<packedData[slot].length; frm++){
				packedData[slot][frm] = null;
			}
			
			packedData[slot] = null;
		}
	}
	
	/**
	 * A stored record is [selector, w, h, indices...]. The images array must already have room for
	 * frm (see allocateImages), and palettes must be loaded.
	 */
	public final void decodePackedFrame(int slot, int frm){
		int[] pixels;
		
		// The first three bytes are the header, so the pixel count is the record length minus 3.
		int count = packedData[slot][frm].length-3;
		pixels = new int[count];
		int pos = 0;
		int index = 0;
		
		byte paletteSelector = packedData[slot][frm][pos++];
		int paletteIndex = paletteSelector>>1;
		// 获取该帧的长宽
		short w = packedData[slot][frm][pos++];
		short h = packedData[slot][frm][pos++];
		
		// Width and height are stored as signed bytes, so they are turned back into 0..255, e.g.
		// byte -56 becomes 200.
		if(w < 0) w += 256;
		if(h < 0) h += 256;

		// 读取该帧的像素数据
		for(int jj=3; jj<packedData[slot][frm].length; jj++){
			index = packedData[slot][frm][jj];
			if(index < 0) index += 256;
			pixels[jj-3] = palettes[paletteIndex][index];
		}
		
		images[frm] = createImageFromPixels(images[frm], pixels, w, h);
	}
	
	
	/**
	 * Errors are swallowed; the result is {slot, frame count}, or {-1, 0} when no slot was free or
	 * the file could not be read whole.
	 */
	public static int[] loadPackedData(String fileName){
		// File layout: a short frame count, then for each frame a width byte, a height byte, a
		// selector byte and w*h index bytes. In memory the selector is moved to the front of each
		// record, e.g. w 10 and h 4 give a record of 43 bytes.
		int[] array = new int[2];	//用于保存当前使用的预读包的下标, 已经方便图片规则寻址 
		int count = 0;
		
		StreamReader r = new StreamReader();
		freeSlot = -1;
		
		try{
			r.open(basePath + fileName);
			
			// The slot is chosen only after the file opens; if none is free, indexing with -1
			// throws, and the catch returns {-1, 0}.
			findFreeSlot();
			
			count = r.readShort();
			packedData[freeSlot] = new byte[count][];
			
			int length = 0;
				
			byte paletteSelector;
			byte w;
			byte h;
			for(int ii=0; ii<count; ii++)
			{
				// 获取该帧的长宽和调色板索引
				w = r.readByte();
				h = r.readByte();
				paletteSelector = r.readByte();
					
				// 读取该帧的像素数据
				length = (w & 0xff)*(h & 0xff)+3;
				packedData[freeSlot][ii] = new byte[length];
	
				packedData[freeSlot][ii][0] = paletteSelector;
				packedData[freeSlot][ii][1] = w;
				packedData[freeSlot][ii][2] = h;
				
				for(int jj=3; jj<length; jj++){
					packedData[freeSlot][ii][jj] = r.readByte();
				}
			}
			
		}catch(Exception e){new StringBuffer().append("LoadImageIntoMemory Err: ").append(e.toString()).append(", File Name=").append(fileName).toString();
			// A partly filled slot is released so that a failed load does not hold on to a slot.
			if(freeSlot != -1) releasePackedData(freeSlot);
			freeSlot = -1;
			count = 0;
		}finally{
			try{ r.close(); }catch(Exception e){}
		}
		
		array[0] = freeSlot;
		array[1] = count;
		return array;
		
	}
}
