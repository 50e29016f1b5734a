/*
 * Keeps animated sprites for a fixed number of layers, each with a fixed number of slots, as
 * parallel arrays indexed [layer][slot]. The caller must run allocate, then allocateLayer for each
 * layer, before adding or painting sprites. addSprite fills a slot and calls setAction, which
 * decodes an action header and its current frame from SpriteTypeList. Each paint call walks a
 * layer's slots and, for each occupied one, advances its animation, runs the onFrameStart hook and
 * recomputes whether its box overlaps the view. It then draws the sprite or queues it in
 * GameData.slotIndex. The scratch buffers are shared by every layer and slot, and release discards
 * all of the state.
 */
package com.se.game;

import com.se.base.ByteUtil;
import com.se.base.Painter;

public class SpriteLayer {
	private byte[][] frameLimit;
	private byte[][] frameDx;
	private byte[][] frameDy;
	private byte[][] frameCounter;
	private byte[][] frameDelayA;
	private byte[][] nextAction;
	private byte[][] frameTag;
	private byte[][] frameEndA;
	private byte[][] frameEndB;
	private byte[][] frameOffsetX;
	private byte[][] frameOffsetY;
	private byte[][] frameWidthRaw;
	private byte[][] frameHeightRaw;
	private byte[][] frameSubX;
	private byte[][] frameSubY;
	private byte[][] frameSubW;
	private byte[][] frameSubH;
	private byte[][] frameIndexRaw;
	protected byte[][] stepX;
	protected byte[][] stepY;
	private byte[][] action;
	private byte[][] spriteTypes;
	private short[][] spriteTags;
	private short[][] actionLength;
	private short[][] actionFrame;
	private short[][] shortTagA;
	private short[][] framesOffset;
	/**
	 * The length of each inner array sets the layer's slot count, which every loop uses as its
	 * bound; each element holds the typeId passed to addSprite.
	 */
	private short[][] layerSizes;
	/**
	 * Per layer, the index where findFreeSlot starts its search; addSprite leaves it one past the
	 * slot it just filled.
	 */
	private int[] cursor;
	/**
	 * Per layer, the first slot paint visits; paint moves it up to paintLag slots before the first
	 * on-screen sprite it finds.
	 */
	private int[] startCursor;
	private int[][] posX;
	private int[][] posY;
	private String[][] texts;
	private boolean[][] flipped;
	private boolean[][] loopFlag;
	private boolean[][] hasLoop;
	private boolean[][] active;
	private boolean[][] empty;
	private boolean[] pinned;
	/**
	 * How many slots before the first on-screen slot the next paint pass begins.
	 */
	private int paintLag = 4;
	private short[] shortScratch;
	private byte[] byteScratch;
	private byte[] headerScratch;
	private byte[] frameScratch;
	private byte[][] auxA;
	private byte[][] auxB;
	private int size;
	/**
	 * Per-slot countdown read by paint: while it is above zero it drops by one per paint pass, and
	 * the blinkMask bit decides whether the slot is drawn.
	 */
	byte[][] blinkCount;
	byte blinkMask = 2;
	/**
	 * Per layer: while this is non-zero, advanceFrame stops moving actionFrame and frameCounter
	 * forward.
	 */
	byte[] frozen;

	public final void setFrozen(int index, byte value) {
		this.frozen[index] = value;
	}

	/**
	 * This sizes only the outer per-layer arrays. Each layer's inner arrays stay null until
	 * allocateLayer is called for it.
	 */
	protected final void allocate(int count) {
		// The scratch buffers are shared by every layer and slot, so their contents hold only
		// during one decode or bounds call.
		this.headerScratch = new byte[6];
		this.frameScratch = new byte[12];
		this.shortScratch = new short[4];
		this.byteScratch = new byte[4];
		this.size = count;
		this.pinned = new boolean[count];
		this.startCursor = new int[count];
		this.cursor = new int[count];
		this.frameLimit = new byte[count][];
		this.frameDx = new byte[count][];
		this.frameDy = new byte[count][];
		this.frameCounter = new byte[count][];
		this.frameDelayA = new byte[count][];
		this.nextAction = new byte[count][];
		this.frameOffsetX = new byte[count][];
		this.frameOffsetY = new byte[count][];
		this.frameWidthRaw = new byte[count][];
		this.frameHeightRaw = new byte[count][];
		this.frameSubX = new byte[count][];
		this.frameSubY = new byte[count][];
		this.frameSubW = new byte[count][];
		this.frameSubH = new byte[count][];
		this.frameIndexRaw = new byte[count][];
		this.stepX = new byte[count][];
		this.stepY = new byte[count][];
		this.action = new byte[count][];
		this.frameTag = new byte[count][];
		this.spriteTypes = new byte[count][];
		this.frameEndA = new byte[count][];
		this.frameEndB = new byte[count][];
		this.shortTagA = new short[count][];
		this.actionLength = new short[count][];
		this.actionFrame = new short[count][];
		this.texts = new String[count][];
		this.framesOffset = new short[count][];
		this.layerSizes = new short[count][];
		this.spriteTags = new short[count][];
		this.posX = new int[count][];
		this.posY = new int[count][];
		this.flipped = new boolean[count][];
		this.loopFlag = new boolean[count][];
		this.hasLoop = new boolean[count][];
		this.active = new boolean[count][];
		this.empty = new boolean[count][];
		this.auxA = new byte[count][];
		this.auxB = new byte[count][];
		this.blinkCount = new byte[count][];
		this.frozen = new byte[count];
	}

	/**
	 * The caller must run allocate first, and index must be below its count. startCursor is left
	 * as it was.
	 */
	protected final void allocateLayer(int index, int slotCount) {
		this.frameLimit[index] = new byte[slotCount];
		this.frameDx[index] = new byte[slotCount];
		this.frameDy[index] = new byte[slotCount];
		this.frameCounter[index] = new byte[slotCount];
		this.frameDelayA[index] = new byte[slotCount];
		this.nextAction[index] = new byte[slotCount];
		this.frameOffsetX[index] = new byte[slotCount];
		this.frameOffsetY[index] = new byte[slotCount];
		this.frameWidthRaw[index] = new byte[slotCount];
		this.frameHeightRaw[index] = new byte[slotCount];
		this.frameSubX[index] = new byte[slotCount];
		this.frameSubY[index] = new byte[slotCount];
		this.frameSubW[index] = new byte[slotCount];
		this.frameSubH[index] = new byte[slotCount];
		this.frameIndexRaw[index] = new byte[slotCount];
		this.stepX[index] = new byte[slotCount];
		this.stepY[index] = new byte[slotCount];
		this.action[index] = new byte[slotCount];
		this.frameTag[index] = new byte[slotCount];
		this.spriteTypes[index] = new byte[slotCount];
		this.frameEndA[index] = new byte[slotCount];
		this.frameEndB[index] = new byte[slotCount];
		this.shortTagA[index] = new short[slotCount];
		this.actionLength[index] = new short[slotCount];
		this.actionFrame[index] = new short[slotCount];
		this.texts[index] = new String[slotCount];
		this.framesOffset[index] = new short[slotCount];
		this.layerSizes[index] = new short[slotCount];
		this.spriteTags[index] = new short[slotCount];
		this.posX[index] = new int[slotCount];
		this.posY[index] = new int[slotCount];
		this.flipped[index] = new boolean[slotCount];
		this.loopFlag[index] = new boolean[slotCount];
		this.hasLoop[index] = new boolean[slotCount];
		this.active[index] = new boolean[slotCount];
		this.empty[index] = new boolean[slotCount];
		this.cursor[index] = 0;
		this.auxA[index] = new byte[slotCount];
		this.auxB[index] = new byte[slotCount];
		this.blinkCount[index] = new byte[slotCount];

		// Every slot starts empty, so findFreeSlot can hand out any of them and paint skips all of
		// them.
		for (int i = 0; i < this.layerSizes[index].length; i++) {
			this.empty[index][i] = true;
		}
	}

	protected final void setPaintLag(int lag) {
		this.paintLag = lag;
	}

	public final void setPinned(int index, boolean pin) {
		this.pinned[index] = pin;
	}

	public final void setPosition(int layer, int slot, int x, int y) {
		this.posX[layer][slot] = x;
		this.posY[layer][slot] = y;
	}

	public final void setX(int layer, int slot, int x) {
		this.posX[layer][slot] = x;
	}

	public final void setY(int layer, int slot, int y) {
		this.posY[layer][slot] = y;
	}

	public final void setStep(int layer, int slot, byte dx, byte dy) {
		this.stepX[layer][slot] = dx;
		this.stepY[layer][slot] = dy;
	}

	protected final void setFlipped(int layer, int slot, boolean flip) {
		this.flipped[layer][slot] = flip;
	}

	public final void setEmpty(int layer, int slot, boolean empty) {
		this.empty[layer][slot] = empty;
	}

	public final short getSpriteTag(int layer, int slot) {
		return this.spriteTags[layer][slot];
	}

	/**
	 * When flipped, the box is mirrored about x = 0: offset 2 with width 10 spans 2 to 12, and
	 * mirrored it spans -12 to -2, so -2 - 10 = -12 is returned; the cast to byte wraps any result
	 * outside -128 to 127.
	 */
	public final byte getOffsetX(int layer, int slot) {
		return this.flipped[layer][slot]
				? (byte) (-this.frameOffsetX[layer][slot] - ByteUtil.toUnsigned(this.frameWidthRaw[layer][slot]))
				: this.frameOffsetX[layer][slot];
	}

	public final byte getOffsetY(int layer, int slot) {
		return this.frameOffsetY[layer][slot];
	}

	public final int getFrameWidth(int layer, int slot) {
		return ByteUtil.toUnsigned(this.frameWidthRaw[layer][slot]);
	}

	public final int getFrameHeight(int layer, int slot) {
		return ByteUtil.toUnsigned(this.frameHeightRaw[layer][slot]);
	}

	/**
	 * Mirrors the sub-box the same way as getOffsetX, using the sub-box width in place of the
	 * frame width.
	 */
	public final byte getSubOffsetX(int layer, int slot) {
		return this.flipped[layer][slot]
				? (byte) (-this.frameSubX[layer][slot] - ByteUtil.toUnsigned(this.frameSubW[layer][slot]))
				: this.frameSubX[layer][slot];
	}

	public final byte getSubOffsetY(int layer, int slot) {
		return this.frameSubY[layer][slot];
	}

	public final int getSubWidth(int layer, int slot) {
		return ByteUtil.toUnsigned(this.frameSubW[layer][slot]);
	}

	public final int getSubHeight(int layer, int slot) {
		return ByteUtil.toUnsigned(this.frameSubH[layer][slot]);
	}

	protected final int getAction(int layer, int slot) {
		return this.action[layer][slot];
	}

	public final int getActionFrame(int layer, int slot) {
		return this.actionFrame[layer][slot];
	}

	public final int getPositionX(int layer, int slot) {
		return this.posX[layer][slot];
	}

	public final int getPositionY(int layer, int slot) {
		return this.posY[layer][slot];
	}

	public final int getStepX(int layer, int slot) {
		return this.stepX[layer][slot];
	}

	public final int getStepY(int layer, int slot) {
		return this.stepY[layer][slot];
	}

	protected final boolean isFlipped(int layer, int slot) {
		return this.flipped[layer][slot];
	}

	public final boolean isEmpty(int layer, int slot) {
		return this.empty[layer][slot];
	}

	public final boolean isActive(int layer, int slot) {
		return this.active[layer][slot];
	}

	/**
	 * The slot count of the layer, taken from the length of its layerSizes array and not from any
	 * stored value.
	 */
	public final int getLength(int layer) {
		return this.layerSizes[layer].length;
	}

	public final int getSize() {
		return this.size;
	}

	/**
	 * Adds the step that advanceFrame last set, which for flipped sprites is already mirrored.
	 */
	protected final void applyStep(int layer, int slot) {
		this.posX[layer][slot] = this.posX[layer][slot] + this.stepX[layer][slot];
		this.posY[layer][slot] = this.posY[layer][slot] + this.stepY[layer][slot];
	}

	/**
	 * The header must be decoded before the frame, because decodeFrame reads framesOffset, which
	 * decodeHeader sets.
	 */
	protected final void setAction(int layer, int slot, int action, int frame) {
		this.actionFrame[layer][slot] = (short) frame;
		this.action[layer][slot] = (byte) action;
		this.decodeHeader(layer, slot);
		this.decodeFrame(layer, slot);
	}

	/**
	 * Reads the action entry for the slot's sprite type and action; the entry must have at least
	 * eight bytes, since index 7 is read.
	 */
	private final void decodeHeader(int layer, int slot) {
		this.headerScratch = SpriteTypeList.getActionEntry(this.spriteTypes[layer][slot], this.action[layer][slot]);
		// Little-endian short: the low byte is masked with 255 so its sign does not spill into the
		// high bits; bytes 0x34 and 0x12 give 0x1234.
		this.framesOffset[layer][slot] = (short) (this.headerScratch[1] << 8 | this.headerScratch[0] & 255);
		this.hasLoop[layer][slot] = this.headerScratch[2] != 0;
		this.frameDelayA[layer][slot] = this.headerScratch[3];
		this.nextAction[layer][slot] = this.headerScratch[4];
		this.loopFlag[layer][slot] = this.headerScratch[5] != 0;
		this.actionLength[layer][slot] = this.headerScratch[7];
		// Restarting the counter at 1 means the first frame of a new action is held for its full
		// frameLimit calls.
		this.frameCounter[layer][slot] = 1;
	}

	/**
	 * framesOffset must already hold this action's value, because it selects where the frame is
	 * read from.
	 */
	private final void decodeFrame(int layer, int slot) {
		this.frameScratch = SpriteTypeList.getActionFrame(this.spriteTypes[layer][slot], this.actionFrame[layer][slot],
				this.framesOffset[layer][slot]);
		this.frameIndexRaw[layer][slot] = this.frameScratch[0];
		this.frameLimit[layer][slot] = this.frameScratch[1];
		this.frameDx[layer][slot] = this.frameScratch[2];
		this.frameDy[layer][slot] = this.frameScratch[3];
		this.frameOffsetX[layer][slot] = this.frameScratch[4];
		this.frameOffsetY[layer][slot] = this.frameScratch[5];
		this.frameWidthRaw[layer][slot] = this.frameScratch[6];
		this.frameHeightRaw[layer][slot] = this.frameScratch[7];
		this.frameSubX[layer][slot] = this.frameScratch[8];
		this.frameSubY[layer][slot] = this.frameScratch[9];
		this.frameSubW[layer][slot] = this.frameScratch[10];
		this.frameSubH[layer][slot] = this.frameScratch[11];
	}

	/**
	 * The return value is 0 when the counter reached frameLimit and a new frame was decoded, and 1
	 * when the current frame is held. While frozen[layer] is non-zero, neither actionFrame nor
	 * frameCounter is incremented.
	 */
	protected final byte advanceFrame(int layer, int slot) {
		// Example with frameLimit 3: the counter goes 1 to 2 to 3 on held calls, and the call that
		// finds 3 moves to the next frame, so each frame lasts three calls. Because frameLimit is
		// a signed byte, a limit of 0 or a stored value above 127 advances on every call.
		int end = 0;
		if (this.frameCounter[layer][slot] >= this.frameLimit[layer][slot]) {
			if (this.frozen[layer] == 0) {
				this.actionFrame[layer][slot]++;
			}

			// The counter is reset even while frozen, so a frozen slot re-decodes the same frame
			// every frameLimit calls.
			this.frameCounter[layer][slot] = 1;
			// The end check must come before decodeFrame, so that a wrapped or newly chosen
			// action's frame is the one decoded.
			this.checkActionEnd(layer, slot);
			this.decodeFrame(layer, slot);
		} else {
			end = 1;
			if (this.frozen[layer] == 0) {
				this.frameCounter[layer][slot]++;
			}

			this.checkActionEnd(layer, slot);
		}

		// The per-frame step is negated for flipped sprites so they move the mirrored way.
		// applyStep later adds it to the position.
		this.stepX[layer][slot] = this.flipped[layer][slot] ? (byte) -this.frameDx[layer][slot]
				: this.frameDx[layer][slot];
		this.stepY[layer][slot] = this.frameDy[layer][slot];
		return (byte) end;
	}

	/**
	 * Handles actionFrame reaching actionLength in one of two ways, chosen by loopFlag.
	 */
	private final void checkActionEnd(int layer, int slot) {
		if (this.loopFlag[layer][slot]) {
			if (this.actionFrame[layer][slot] >= this.actionLength[layer][slot]) {
				// The value set here is the one onActionEnd sees: frameDelayA when hasLoop is set,
				// otherwise the last valid frame. setAction then switches to nextAction at frame 0
				// and decodes its header.
				this.actionFrame[layer][slot] = this.hasLoop[layer][slot] ? (short) this.frameDelayA[layer][slot]
						: (short) (this.actionFrame[layer][slot] - 1);
				this.onActionEnd(layer, slot);
				this.setAction(layer, slot, this.nextAction[layer][slot], 0);
				return;
			}
		} else if (this.actionFrame[layer][slot] >= this.actionLength[layer][slot]) {
			// Without loopFlag the same action wraps around: with length 4, frames run 0 to 3 and
			// then back to 0. onActionEnd then runs with the action unchanged.
			this.actionFrame[layer][slot] = 0;
			this.frameCounter[layer][slot] = 1;
			this.onActionEnd(layer, slot);
		}

	}

	public final void paint(Painter painter, int layer) {
		try {
			int counter = 0;
			// A pinned layer is always scanned from slot 0, so the saved start position is
			// ignored.
			this.startCursor[layer] = this.pinned[layer] ? 0 : this.startCursor[layer];
			int iActive = 0;

			for (int i = this.startCursor[layer]; i < this.layerSizes[layer].length; i++) {
				try {
					if (!this.empty[layer][i]) {
						this.advanceFrame(layer, i);
						// Each step re-checks empty, because advanceFrame (through onActionEnd) and
						// onFrameStart may clear the slot.
						if (!this.empty[layer][i]) {
							this.onFrameStart(layer, i);
							if (!this.empty[layer][i]) {
								this.updateBounds(layer, i);
								if (iActive == 0 && this.active[layer][i]) {
									// Example with paintLag 4: if the first on-screen slot is 10,
									// the next pass starts at 6; if it is 2, it starts at 0. If no
									// slot is on screen, startCursor keeps its old value.
									this.startCursor[layer] = i - this.paintLag < 0 ? 0 : i - this.paintLag;
									iActive = 1;
								}

								// After an on-screen slot has been seen, an unpinned layer stops
								// at the first off-screen slot lying past the right edge of the
								// view, and the remaining slots are not processed this pass.
								if (!this.pinned[layer] && !this.active[layer][i] && iActive != 0
										&& this.posX[layer][i] > TileMap.getViewX() + TileMap.getViewWidth()) {
									return;
								}

								// Drawing is skipped while the countdown in blinkCount has the
								// blinkMask bit set. With mask 2, counts 3 and 2 skip drawing,
								// and 1 and 0 draw.
								if (this.active[layer][i] && (this.blinkCount[layer][i] & this.blinkMask) == 0) {
									// When indexing is on for this layer, the slot is queued in
									// GameData.slotIndex in place of being drawn now.
									if (GameData.slotIndexEnabled && GameData.indexedLayers[layer]) {
										GameData.slotIndex.insert(layer, i);
									} else {
										this.drawSprite(layer, painter, i);
									}
								}

								// The countdown falls only while above zero, so it settles at 0,
								// where drawing is always allowed.
								if (this.blinkCount[layer][i] > 0) {
									this.blinkCount[layer][i]--;
								}
							}
						}
					}
				} catch (Exception ex) {
					// An exception in one slot is caught here, so later slots in the layer are
					// still processed.
					String message = " error se_PaintSpriteQueue layer:" + layer + " Index:" + i;
				}
			}

		} catch (Exception ex) {
			String message = "Paint Expection " + ex;
		}
	}

	protected final void drawSprite(int layer, Painter painter, int slot) {
		SpriteTypeList.drawSprite(painter, this.posX[layer][slot], this.posY[layer][slot], this.spriteTypes[layer][slot],
				this.frameIndexRaw[layer][slot], this.flipped[layer][slot]);
	}

	protected void onActionEnd(int layer, int slot) {
	}

	protected void onFrameStart(int layer, int slot) {
	}

	/**
	 * Sets active to whether the sprite's frame box, placed at its screen position, overlaps the
	 * view. Touching an edge counts as outside.
	 */
	protected final void updateBounds(int layer, int slot) {
		int screenX = TileMap.screenX(this.posX[layer][slot]);
		int screenY = TileMap.screenY(this.posY[layer][slot]);
		// bounds come as four little-endian shorts: left, top, width, height
		this.byteScratch = SpriteTypeList.getFrameInfo(this.spriteTypes[layer][slot], this.frameIndexRaw[layer][slot]);
		this.shortScratch[0] = (short) (this.byteScratch[1] << 8 | this.byteScratch[0] & 255);
		this.shortScratch[1] = (short) (this.byteScratch[3] << 8 | this.byteScratch[2] & 255);
		this.shortScratch[2] = (short) (this.byteScratch[5] << 8 | this.byteScratch[4] & 255);
		this.shortScratch[3] = (short) (this.byteScratch[7] << 8 | this.byteScratch[6] & 255);
		// A negative width or height short has 256 added to it, so -1 becomes 255.
		int width = this.shortScratch[2] < 0 ? this.shortScratch[2] + 256 : this.shortScratch[2];
		int height = this.shortScratch[3] < 0 ? this.shortScratch[3] + 256 : this.shortScratch[3];
		// The left edge is mirrored the same way as in getOffsetX; after this, slots 2 and 3 hold
		// the right and bottom edges in place of width and height.
		this.shortScratch[0] = this.flipped[layer][slot] ? (short) (-this.shortScratch[0] - width)
				: this.shortScratch[0];
		this.shortScratch[2] = (short) (this.shortScratch[0] + width);
		this.shortScratch[3] = (short) (this.shortScratch[1] + height);
		if (this.active[layer][slot]) {
			// Example: with screenX 100, left -8, right 8 and view width 240, 108 > 0 and 92 <
			// 240, so the sprite overlaps horizontally. The two branches test exact opposites, so
			// either way active ends up equal to whether the box overlaps.
			if (screenX + this.shortScratch[2] <= 0 || screenY + this.shortScratch[3] <= 0
					|| screenX + this.shortScratch[0] >= TileMap.getViewWidth()
					|| screenY + this.shortScratch[1] >= TileMap.getViewHeight()) {
				this.active[layer][slot] = false;
				return;
			}
		} else {
			if (screenX + this.shortScratch[2] > 0 && screenY + this.shortScratch[3] > 0
					&& screenX + this.shortScratch[0] < TileMap.getViewWidth()
					&& screenY + this.shortScratch[1] < TileMap.getViewHeight()) {
				this.active[layer][slot] = true;
				return;
			}

			this.active[layer][slot] = false;
		}

	}

	/**
	 * Overwrites every field of the slot whether or not it was empty, and marks it occupied and on
	 * screen before the first bounds check.
	 */
	protected final void addSprite(int layer, int slot, byte spriteType, int posX, int posY, short typeId, byte tag,
			boolean flip, String text, byte endA, byte endB, byte tagA, byte action, short spriteTag) {
		// The cursor is set to this slot and then moved one past it, so the next findFreeSlot call
		// begins after the sprite just added.
		this.cursor[layer] = (short) slot;
		this.spriteTags[layer][slot] = spriteTag;
		this.posX[layer][slot] = posX;
		this.posY[layer][slot] = posY;
		this.frameTag[layer][slot] = tag;
		this.texts[layer][slot] = text;
		this.spriteTypes[layer][slot] = spriteType;
		this.layerSizes[layer][slot] = typeId;
		this.empty[layer][slot] = false;
		this.flipped[layer][slot] = flip;
		this.active[layer][slot] = true;
		this.frameEndA[layer][slot] = endA;
		this.frameEndB[layer][slot] = endB;
		this.shortTagA[layer][slot] = tagA;
		this.frameCounter[layer][slot] = -1;
		this.action[layer][slot] = action;
		this.auxA[layer][slot] = -1;
		this.auxB[layer][slot] = -1;
		// setAction runs last because it decodes from spriteTypes and action, which must already
		// hold this sprite's values.
		this.setAction(layer, slot, action, 0);
		this.cursor[layer]++;
	}

	/**
	 * Returns the slot used, or -1 with nothing changed when the layer has no empty slot.
	 */
	protected final int allocateSprite(int layer, byte spriteType, int posX, int posY, short typeId, byte tag, boolean flip,
			String text, byte endA, byte endB, byte tagA, byte action, short spriteTag) {
		int slot;
		if ((slot = this.findFreeSlot(layer)) != -1) {
			this.addSprite(layer, slot, spriteType, posX, posY, typeId, tag, flip, text, endA, endB, tagA, action, spriteTag);
		}

		return slot;
	}

	/**
	 * Scans for an empty slot starting at the cursor; if that finds none, a second pass starts
	 * from 0. The cursor moves past each occupied slot, so on success it equals the returned
	 * index.
	 */
	protected final int findFreeSlot(int layer) {
		for (int pass = 0; pass < 2; pass++) {
			// A cursor at or past the last index wraps to 0, so the last slot is found only by a
			// scan that starts lower.
			this.cursor[layer] = this.cursor[layer] >= this.layerSizes[layer].length - 1 ? 0 : this.cursor[layer];

			for (int i = this.cursor[layer]; i < this.layerSizes[layer].length; i++) {
				if (this.empty[layer][i]) {
					return i;
				}

				this.cursor[layer]++;
			}

			this.cursor[layer] = 0;
		}

		return -1;
	}

	public final void paintLayer(int layer, Painter painter) {
		this.paint(painter, layer);
	}

	/**
	 * Empties every slot in every layer and resets both cursors, whereas clearLayer empties one
	 * layer and leaves its cursors alone.
	 */
	public final void reset() {
		for (int layer = 0; layer < this.layerSizes.length; layer++) {
			for (int i = 0; i < this.layerSizes[layer].length; i++) {
				this.empty[layer][i] = true;
			}
		}

		this.resetCursors();
	}

	public final void clearLayer(int layer) {
		for (int i = 0; i < this.layerSizes[layer].length; i++) {
			this.empty[layer][i] = true;
		}

	}

	/**
	 * Resets the cursors of every layer, counted by layerSizes, so that the next search and the
	 * next paint start at slot 0.
	 */
	protected final void resetCursors() {
		for (int i = 0; i < this.layerSizes.length; i++) {
			this.cursor[i] = 0;
			this.startCursor[i] = 0;
		}

	}

	/**
	 * Drops every per-layer array and then the outer arrays; after this, allocate must run again
	 * before any other method is used. System.gc only asks the VM to collect.
	 */
	protected final void release() {
		for (int i = 0; i < this.frameLimit.length; i++) {
			this.frameLimit[i] = null;
			this.frameDx[i] = null;
			this.frameDy[i] = null;
			this.frameCounter[i] = null;
			this.frameDelayA[i] = null;
			this.nextAction[i] = null;
			this.frameTag[i] = null;
			this.frameEndA[i] = null;
			this.frameEndB[i] = null;
			this.frameOffsetX[i] = null;
			this.frameOffsetY[i] = null;
			this.frameWidthRaw[i] = null;
			this.frameHeightRaw[i] = null;
			this.frameSubX[i] = null;
			this.frameSubY[i] = null;
			this.frameSubW[i] = null;
			this.frameSubH[i] = null;
			this.frameIndexRaw[i] = null;
			this.stepX[i] = null;
			this.stepY[i] = null;
			this.action[i] = null;
			this.spriteTypes[i] = null;
			this.actionLength[i] = null;
			this.actionFrame[i] = null;
			this.shortTagA[i] = null;
			this.texts[i] = null;
			this.framesOffset[i] = null;
			this.layerSizes[i] = null;
			this.posX[i] = null;
			this.posY[i] = null;
			this.flipped[i] = null;
			this.loopFlag[i] = null;
			this.hasLoop[i] = null;
			this.active[i] = null;
			this.empty[i] = null;
			this.auxA[i] = null;
			this.auxB[i] = null;
			this.blinkCount[i] = null;
		}

		this.frameLimit = null;
		this.frameDx = null;
		this.frameDy = null;
		this.frameCounter = null;
		this.frameDelayA = null;
		this.nextAction = null;
		this.frameTag = null;
		this.frameEndA = null;
		this.frameEndB = null;
		this.frameOffsetX = null;
		this.frameOffsetY = null;
		this.frameWidthRaw = null;
		this.frameHeightRaw = null;
		this.frameSubX = null;
		this.frameSubY = null;
		this.frameSubW = null;
		this.frameSubH = null;
		this.frameIndexRaw = null;
		this.stepX = null;
		this.stepY = null;
		this.action = null;
		this.spriteTypes = null;
		this.actionLength = null;
		this.actionFrame = null;
		this.shortTagA = null;
		this.texts = null;
		this.framesOffset = null;
		this.layerSizes = null;
		this.cursor = null;
		this.startCursor = null;
		this.posX = null;
		this.posY = null;
		this.flipped = null;
		this.loopFlag = null;
		this.hasLoop = null;
		this.active = null;
		this.empty = null;
		this.auxA = null;
		this.auxB = null;
		this.blinkCount = null;
		this.headerScratch = null;
		this.frameScratch = null;
		this.shortScratch = null;
		this.byteScratch = null;
		this.frozen = null;
		System.gc();
	}
}
