/*
 * Loads a tile map from a resource stream, scrolls a camera over it, shakes the view and draws
 * layers and objects. loadMap reads the header, the tile grid, the tile layers and the object
 * parts, then loads the tile image and the object images. header[0] picks between painting layers
 * straight to the screen and keeping a wrapping offscreen buffer that update patches one tile
 * strip at a time. The static viewState array holds the per-axis view, camera, buffer and scroll
 * state that the static getters expose. update should run before paint each frame: it advances the
 * shake, derives a speed from the camera mode and lock range, and moves the camera.
 */
package com.se.game;

import com.se.base.ByteUtil;
import com.se.base.ImageBank;
import com.se.base.Painter;
import com.se.base.StreamReader;
import java.io.IOException;

public final class TileMap {

	/**
	 * Pixel-to-tile shifts used by lockTiles and moveTo; with the default 4, tile 3 maps to pixel
	 * 48. loadMap copies them into viewState[0][17] and viewState[1][18].
	 */
	public static byte tileShiftX = 4;
	public static byte tileShiftY = 4;

	/**
	 * Tile frames drawn by paintLayer; a stored layer byte of n + 1 draws frame n.
	 */
	ImageBank tileImage;
	ImageBank[] objectImages;
	/**
	 * Twelve bytes as loadMap reads them: [0] 1 selects the offscreen buffer, [1]/[2] grid cell
	 * size, [3]/[4] grid columns and rows, [5]/[6] layer tile size, [7]/[8] layer columns and
	 * rows, [9] draw entry count, [10] layer group count, [11] object count.
	 */
	public byte[] header;
	/**
	 * Four bytes per draw entry: byte 0 holds flags in the high nibble and a placement mode in the
	 * low one, bytes 1 and 2 hold two parameters, and byte 3 holds the kind (16 layer group, 32
	 * object) and an index.
	 */
	byte[] objectData;
	/**
	 * Running positions for modes 2 and 3 in paintObject: x at the index, y at index + header[11].
	 */
	short[] objectOffsets;
	/**
	 * One byte per grid cell, in rows of header[3] columns, read back by getTileAt.
	 */
	public byte[][] tileGrid;
	byte[] layerCounts;
	/**
	 * Indexed [group][layer][row][column]; each row holds header[7] tile bytes followed by
	 * header[7] transform bytes.
	 */
	byte[][][][] layerTiles;
	/**
	 * paintLayer skips any layer whose flag is 1.
	 */
	byte[] layerFlags;
	/**
	 * Four shorts per object, an offset pair then a size pair; paintObjectAxis uses the size as
	 * the repeat period.
	 */
	short[] objectBounds;
	/**
	 * Part count per object; paint draws no objects while this is null.
	 */
	short[] partCounts;
	short[][] partOffsetX;
	short[][] partOffsetY;
	byte[][] partIndices;
	String loadedTileSet = "";
	String loadedName = "";
	/**
	 * When set, modes 1 and 3 in paintObject pin the object's y to 0 instead of following the
	 * camera.
	 */
	public boolean clampY = true;

	// Per-axis view state: index 0 is the x axis, index 1 the y axis.
	public static short[][] viewState = new short[2][19];

	/**
	 * Offscreen ring buffer used when header[0] is 1; mapGraphics draws into it and paintBuffer
	 * copies it to the screen.
	 */
	ImageBank mapImage;
	Painter mapGraphics;
	/**
	 * Rows: 0 lock minimum and 1 lock maximum of the camera, 2 speed limit, 3 lens offset, 4 lens
	 * size, 5 target camera position, 6 followed sprite layer and slot; column 0 is x, column 1 y.
	 */
	short[][] cameraState = new short[7][2];
	/**
	 * 0 keeps the camera still, 1 moves it to the locked position and returns to 0 on arrival, 2
	 * tracks a sprite on every update.
	 */
	byte cameraMode;
	/**
	 * Chooses in loadTileSet between loading only the referenced frames and loading the whole tile
	 * image.
	 */
	boolean firstLoad = true;
	byte shakeX;
	byte shakeY;
	byte shakeRemainX;
	byte shakeRemainY;
	byte shakeStepX;
	byte shakeStepY;
	short shakeDuration;
	byte shakeType;
	short shakeElapsed;
	/**
	 * View rectangle saved by startShake and restored by stopShake; these defaults apply if
	 * stopShake runs before any shake.
	 */
	short savedX = 0;
	short savedY = 0;
	short savedW = 240;
	short savedH = 320;

	/**
	 * Drops the object part arrays but leaves the object images, which freeObjectImages releases.
	 */
	private void freeObjects() {
		if (partCounts != null) {
			// Relies on header still being set whenever partCounts is.
			for (int n = 0; n < header[11]; n++) {
				if (partIndices != null) {
					partOffsetX[n] = null;
					partOffsetY[n] = null;
					partIndices[n] = null;
				}
			}
			partCounts = null;
			objectBounds = null;
			partOffsetX = null;
			partOffsetY = null;
			partIndices = null;
		}
	}

	/**
	 * freeObjects runs first and header is cleared last, because both freeObjects and the tileGrid
	 * loop read header.
	 */
	private void freeMapData() {
		freeObjects();
		if (layerTiles != null) {
			for (int m = 0; m < layerTiles.length; m++) {
				if (layerTiles[m] != null) {
					for (int k = 0; k < layerTiles[m].length; k++) {
						if (layerTiles[m][k] != null) {
							for (int n = 0; n < layerTiles[m][k].length; n++) {
								layerTiles[m][k][n] = null;
							}
							layerTiles[m][k] = null;
						}
					}
					layerTiles[m] = null;
				}
			}
			layerTiles = null;
		}
		layerCounts = null;
		layerFlags = null;
		if (tileGrid != null) {
			for (int m = 0; m < ByteUtil.toUnsigned(header[4]); m++) {
				tileGrid[m] = null;
			}
			tileGrid = null;
		}
		objectData = null;
		objectOffsets = null;
		header = null;
	}

	protected final void recycle() {
		reset();
	}

	/**
	 * Clearing both names makes the next loadMap read the file even when it has the same name as
	 * before.
	 */
	protected final void reset() {
		freeTileImage();
		freeObjectImages();
		freeObjects();
		freeMapData();
		loadedTileSet = "";
		loadedName = "";
		freeBuffer();
	}

	/**
	 * Slots 0 and 1 hold the view origin and size on each axis; slot 14 caches their sum as the
	 * far edge, which paintObjectAxis uses to cull and to stop repeating. Each shake step calls
	 * this, so the view moves with the shake.
	 */
	public static void setSceneView(int x, int y, int width, int height) {
		viewState[0][0] = (short) x;
		viewState[1][0] = (short) y;
		viewState[0][1] = (short) width;
		viewState[1][1] = (short) height;
		viewState[0][14] = (short) (viewState[0][0] + viewState[0][1]);
		viewState[1][14] = (short) (viewState[1][0] + viewState[1][1]);
		new StringBuffer().append("\u8bbe\u7f6e\u573a\u666f\u663e\u793a\u8303\u56f4:").append(x).append(",").append(y).append(",")
				.append(width).append(",").append(height).toString();
	}

	/**
	 * Returns header[1] - 1 as loadMap stored it, the grid cell width less one.
	 */
	public static final int getTileMaskX() {
		return viewState[0][15];
	}

	public static final int getTileMaskY() {
		return viewState[1][15];
	}

	private void freeTileImage() {
		if (tileImage != null) {
			tileImage.unload();
			tileImage = null;
		}
	}

	private void freeObjectImages() {
		if (objectImages != null) {
			for (int m = 0; m < objectImages.length; m++) {
				if (objectImages[m] != null) {
					objectImages[m].unload();
					objectImages[m] = null;
				}
			}
			objectImages = null;
		}
	}

	/**
	 * Reads the object section that follows the layers: an image count, that many prefixed image
	 * names, then for each object a part count, four bound shorts, part count * 2 index bytes and
	 * part count offset pairs. A zero or negative image count ends the section with no objects.
	 */
	private void loadObjects(StreamReader reader) throws IOException {
		if (header[11] > 0) {
			byte imageCount;
			if ((imageCount = reader.readByte()) <= 0) {
				freeObjects();
				freeObjectImages();
				return;
			}

			// The array is reused when it is large enough; the loop below unloads slots past
			// imageCount.
			if (objectImages != null) {
				if (imageCount > objectImages.length) {
					freeObjectImages();
					objectImages = new ImageBank[imageCount];
				}
			} else {
				objectImages = new ImageBank[imageCount];
			}

			for (int m = 0; m < objectImages.length; m++) {
				if (m < imageCount) {
					objectImages[m] = ImageBank.fromFile(new StringBuffer().append(reader.readPrefixedString()).append(".dat").toString());
				} else if (objectImages[m] != null) {
					objectImages[m].unload();
					objectImages[m] = null;
				}
			}

			partCounts = new short[header[11]];
			objectBounds = new short[header[11] * 4];
			partOffsetX = new short[header[11]][];
			partOffsetY = new short[header[11]][];
			partIndices = new byte[header[11]][];

			for (int n = 0; n < header[11]; n++) {
				partCounts[n] = reader.readShort();
				objectBounds[n * 4] = reader.readShort();
				objectBounds[n * 4 + 1] = reader.readShort();
				objectBounds[n * 4 + 2] = reader.readShort();
				objectBounds[n * 4 + 3] = reader.readShort();
				if (partCounts[n] > 0) {
					partOffsetX[n] = new short[partCounts[n]];
					partOffsetY[n] = new short[partCounts[n]];
					// The first partCounts[n] bytes are image indices and the rest are frame
					// indices, matching paintParts.
					partIndices[n] = new byte[partCounts[n] * 2];
					partIndices[n] = reader.readBytes(partIndices[n], 0, partCounts[n] * 2);

					for (int m = 0; m < partCounts[n]; m++) {
						partOffsetX[n][m] = reader.readShort();
						partOffsetY[n][m] = reader.readShort();
					}
				}
			}

		} else {
			freeObjects();
			freeObjectImages();
		}
	}

	/**
	 * Returns early only when the name matches and firstLoad is clear; otherwise it rebuilds the
	 * tile image, and frees the old one first only for a new name.
	 */
	private void loadTileSet(String name) throws IOException {
		boolean sameName;
		if ((sameName = name.equals(loadedTileSet)) && !firstLoad) {
			return;
		}

		loadedTileSet = null;
		loadedTileSet = name;
		if (!sameName) {
			freeTileImage();
		}

		if (firstLoad) {
			// Marks which tile frames are actually referenced by the layers.
			boolean[] usedTiles = new boolean[256];

			int tileIndex;
			// Stored bytes start at 1 because 0 means an empty cell, so byte 5 marks frame 4; 256
			// flags cover every byte value.
			for (int m = 0; m < header[10]; m++) {
				for (int layer = 0; layer < layerCounts[m]; layer++) {
					for (int n = 0; n < ByteUtil.toUnsigned(header[8]); n++) {
						for (int col = 0; col < ByteUtil.toUnsigned(header[7]); col++) {
							if ((tileIndex = ByteUtil.toUnsigned(layerTiles[m][layer][n][col])) > 0) {
								usedTiles[tileIndex - 1] = true;
							}
						}
					}
				}
			}

			tileImage = new ImageBank();
			tileImage.load(new StringBuffer().append(loadedTileSet).append(".dat").toString(), usedTiles);
		} else {
			tileImage = new ImageBank();
			tileImage.loadAll(new StringBuffer().append(loadedTileSet).append(".dat").toString());
		}

	}

	/**
	 * The stream is read strictly in order: tile set name, 12 header bytes, header[9] * 4 object
	 * bytes, the grid rows, the layer counts, the layer rows, and then the object image section.
	 * Reloading the name already loaded skips all reading but still clears the shake and relocks
	 * the whole map.
	 */
	public final void loadMap(String name) throws IOException {
		StreamReader reader = new StreamReader();
		try {
			// Any running shake amount is cleared before the map is swapped.
			shakeRemainX = 0;
			shakeRemainY = 0;
			if (!loadedName.equals(name)) {
				freeMapData();
				loadedName = name;
				reader.open(new StringBuffer().append("/mp/")
						.append(name)
						.append(".dat")
						.toString());
				String tileSetName = reader.readPrefixedString();

				try {
					header = new byte[12];
					header = reader.readBytes(header, 0, 12);
					// Slot 9 is the layer tile size and slot 16 that size less one, slot 15 the
					// grid cell size less one, and slot 2 the map size in pixels as cell size
					// times cell count, so 20 columns of 32 give 640.
					viewState[0][9] = header[5];
					viewState[1][9] = header[6];
					viewState[0][16] = (short) (header[5] - 1);
					viewState[1][16] = (short) (header[6] - 1);
					// Only [0][17] and [1][18] carry the shifts, and lockTiles and moveTo read
					// exactly these two.
					viewState[0][17] = tileShiftX;
					viewState[1][18] = tileShiftY;
					viewState[0][15] = (short) (header[1] - 1);
					viewState[1][15] = (short) (header[2] - 1);
					viewState[0][2] = (short) (header[1] * ByteUtil.toUnsigned(header[3]));
					viewState[1][2] = (short) (header[2] * ByteUtil.toUnsigned(header[4]));
					// A fresh array, so the running positions of modes 2 and 3 restart from 0 on
					// each load.
					objectOffsets = new short[header[9] * 2];
					int length;
					objectData = new byte[length = header[9] * 4];
					objectData = reader.readBytes(objectData, 0, length);
					tileGrid = new byte[ByteUtil.toUnsigned(header[4])][ByteUtil.toUnsigned(header[3])];

					for (int row = 0; row < ByteUtil.toUnsigned(header[4]); row++) {
						tileGrid[row] = reader.readBytes(tileGrid[row], 0, ByteUtil.toUnsigned(header[3]));
					}

					// Layer data is read only for a positive group count; with none, layerCounts
					// and layerTiles stay null.
					if (header[10] > 0) {
						layerCounts = new byte[header[10]];
						layerCounts = reader.readBytes(layerCounts, 0, header[10]);
						// layerFlags is sized from the first group's layer count and starts all
						// zero, so no layer is hidden.
						if (layerCounts[0] > 0) {
							layerFlags = new byte[layerCounts[0]];
						}

						if (header[10] > 0) {
							layerTiles = new byte[header[10]][][][];
							// Each row holds the tile indices followed by their transforms.
							int rowBytes = ByteUtil.toUnsigned(header[7]) << 1;

							for (int group = 0; group < header[10]; group++) {
								layerTiles[group] = new byte[layerCounts[group]][ByteUtil.toUnsigned(header[8])][rowBytes];

								for (int layer = 0; layer < layerCounts[group]; layer++) {
									for (int row = 0; row < ByteUtil.toUnsigned(header[8]); row++) {
										layerTiles[group][layer][row] = reader.readBytes(layerTiles[group][layer][row], 0, rowBytes);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// A failure here is printed and loading goes on, so the tile set and objects
					// are still tried.
					e.printStackTrace();
				}

				try {
					// An empty tile set name leaves the layers without an image.
					if (tileSetName.equals("")) {
						freeTileImage();
					} else {
						loadTileSet(tileSetName);
					}
				} catch (Exception e) {
				}

				try {
					// Reads on from where the layers ended; on failure only the part arrays are
					// dropped.
					loadObjects(reader);
				} catch (Exception ex) {
					freeObjects();
				}

				reader.close();
				// A buffered map gets the ring buffer built and fully rendered from camera 0; any
				// other map releases a buffer left by the previous one.
				if (header[0] == 1) {
					initBuffer();
				} else {
					freeBuffer();
				}
			}

			// Runs on every call, including a reload of the same name, and resets the camera
			// bounds to the full map.
			lockWholeMap();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				reader.close();
			} catch (Exception closeError) {
			}
		}
	}

	/**
	 * In buffered mode a jump redraws the whole buffer instead of patching one strip as update
	 * does.
	 */
	private void setCameraPos(int x, int y) {
		viewState[0][3] = (short) x;
		viewState[1][3] = (short) y;
		if (header[0] == 1) {
			renderFrame();
		} else {
			updateAxes();
		}
	}

	/**
	 * Recomputes the draw origin (slot 6) and first visible tile (slot 7) from the camera (slot
	 * 3). A map no larger than the view is centred: view 240 and map 160 give origin 40, with
	 * camera, speed and first tile at 0. A negative camera pushes the origin forward, so camera -8
	 * puts it 8 pixels past the view origin; otherwise MathUtil.divideFast and modFast of camera
	 * and tile size give the first tile and the origin's shift back.
	 */
	private static void updateAxis(byte axis) {
		if (viewState[axis][2] <= viewState[axis][1]) {
			viewState[axis][13] = 0;
			viewState[axis][3] = 0;
			viewState[axis][7] = 0;
			viewState[axis][6] = (short) ((viewState[axis][1] - viewState[axis][2]) / 2);
		} else {
			if (viewState[axis][3] < 0) {
				viewState[axis][6] = (short) (viewState[axis][0] - viewState[axis][3]);
				viewState[axis][7] = 0;
			} else {
				viewState[axis][7] = (short) MathUtil.divideFast(viewState[axis][3],
						viewState[axis][9]);
				viewState[axis][6] = (short) (viewState[axis][0] - MathUtil.modFast(
						viewState[axis][3], viewState[axis][9]));
			}

		}
	}

	private void updateAxes() {
		updateAxis((byte) 0);
		updateAxis((byte) 1);
	}

	/**
	 * Draws the layers of group layerIndex from tile (startCol, startRow) at pixel (startX,
	 * startY), with column and row ranges clamped to the layer size and negative starts raised to
	 * 0. Each step advances one layer tile; past the clip's far edge a row or column either stops
	 * or, with wrap, restarts at 0, which is how strips land in the ring buffer.
	 */
	private void paintLayer(Painter painter, int layerIndex, int startX, int startY, int startCol, int startRow, int cols, int rows, int clipX, int clipY, int clipW, int clipH, boolean wrap) {
		int rowLimit;
		int rowEnd = (rowLimit = startRow + rows) < ByteUtil.toUnsigned(header[8]) ? rowLimit : ByteUtil.toUnsigned(header[8]);
		int colLimit;
		int colEnd = (colLimit = startCol + cols) < ByteUtil.toUnsigned(header[7]) ? colLimit : ByteUtil.toUnsigned(header[7]);
		int colBegin = startCol < 0 ? 0 : startCol;
		int rowBegin = startRow < 0 ? 0 : startRow;
		int maxX = clipX + clipW;
		int maxY = clipY + clipH;
		int tile = 0;

		for (int layer = 0; layer < layerCounts[layerIndex]; layer++) {
			if (layerFlags[layer] != 1) {
				int drawY = startY;

				for (int row = rowBegin; row < rowEnd; row++) {
					int drawX = startX;

					for (int col = colBegin; col < colEnd; col++) {
						try {
							// Byte 0 leaves the cell empty; any other byte draws frame byte - 1
							// with the transform byte stored header[7] places later in the row.
							if ((tile = ByteUtil.toUnsigned(layerTiles[layerIndex][layer][row][col])) > 0) {
								painter.drawFrameAnchored(tileImage, tile - 1, drawX, drawY, 0,
										layerTiles[layerIndex][layer][row][col + ByteUtil.toUnsigned(header[7])]);
							}

							if ((drawX += viewState[0][9]) >= maxX) {
								if (!wrap) {
									break;
								}

								drawX = 0;
							}
						} catch (Exception e) {
							new StringBuffer().append(layerTiles[layerIndex][layer][row].length).append("/").append(col + ByteUtil.toUnsigned(header[7])).toString();
							new StringBuffer().append("errpr loop paint:aTileLayerIndex:")
									.append(layerIndex)
									.append(",layer:")
									.append(layer)
									.append(",row:")
									.append(row)
									.append(",col:")
									.append(col)
									.toString();
							new StringBuffer().append("loopimage:").append(tile - 1).append("/").append(tileImage.getFrameCount()).toString();
						}
					}

					if ((drawY += viewState[1][9]) >= maxY) {
						if (!wrap) {
							break;
						}

						drawY = 0;
					}
				}
			}
		}
	}

	/**
	 * Slot 8 is the buffer size in tiles, one tile more than the view: view 240 plus tile 16 over
	 * 16 gives 16 columns, and slot 10 gives 256 pixels. An existing buffer is reused as it is;
	 * the call then resets the camera and repaints.
	 */
	private void initBuffer() {
		if (mapImage == null) {
			viewState[0][8] = (short) MathUtil.divideRoundUp(
					viewState[0][1] + viewState[0][9], viewState[0][9], true);
			viewState[0][10] = (short) (viewState[0][8] * viewState[0][9]);

			viewState[1][8] = (short) MathUtil.divideRoundUp(
					viewState[1][1] + header[6], header[6], true);
			viewState[1][10] = (short) (viewState[1][8] * viewState[1][9]);
			mapImage = ImageBank
					.createBlank(viewState[0][10], viewState[1][10]);
			mapGraphics = Painter.create(mapImage);
		}

		viewState[0][3] = 0;
		viewState[1][3] = 0;
		renderFrame();
	}

	/**
	 * mapGraphics is dropped together with the image it draws into.
	 */
	private void freeBuffer() {
		if (mapImage != null) {
			mapImage.unload();
			mapImage = null;
			mapGraphics = null;
		}

	}

	/**
	 * Needs mapGraphics, so it is reached only when header[0] is 1. Clearing to black and zeroing
	 * both wrap offsets (slot 11) realigns the buffer with the first visible tile.
	 */
	private void renderFrame() {
		updateAxes();
		mapGraphics.fillWithRgb(0, 0, 0);
		viewState[0][11] = 0;
		viewState[1][11] = 0;
		paintLayer(mapGraphics, 0, 0, 0, viewState[0][7],
				viewState[1][7], viewState[0][8],
				viewState[1][8], 0, 0, viewState[0][10],
				viewState[1][10], false);
	}

	/**
	 * Moves the camera by the speed in slot 13 and, when the first visible tile changes, turns the
	 * ring buffer: slot 11 is the wrap offset, slot 4 the buffer pixel for the new strip, slot 5
	 * its tile index and slot 12 the repaint flag that update consumes.
	 */
	private static void stepAxis(byte axis) {
		if (viewState[axis][2] <= viewState[axis][1]) {
			viewState[axis][13] = 0;
			viewState[axis][3] = 0;
			viewState[axis][6] = (short) ((viewState[axis][1] - viewState[axis][2]) / 2);
			viewState[axis][11] = 0;
		}

		if (viewState[axis][13] == 0) {
			return;
		} else {
			viewState[axis][3] += viewState[axis][13];
			// Keeps the camera short of the map's far end; a negative camera is pinned to 0 with
			// the map drawn at the view origin.
			if (viewState[axis][3] >= viewState[axis][2] - viewState[axis][1]) {
				viewState[axis][3] = viewState[axis][2];
				viewState[axis][3] -= viewState[axis][1] - 1;
			} else if (viewState[axis][3] < 0) {
				viewState[axis][3] = 0;
				viewState[axis][6] = viewState[axis][0];
				return;
			}

			short tile = (short) MathUtil.divideFast(viewState[axis][3],
					viewState[axis][9]);
			viewState[axis][6] = viewState[axis][0];
			viewState[axis][6] -= MathUtil.modFast(viewState[axis][3],
					viewState[axis][9]);
			if (tile != viewState[axis][7]) {
				viewState[axis][7] = tile;
				// Moving forward, the strip goes just before the new wrap offset and shows the
				// tile at the buffer's far side: with buffer 256, tile 16 and offset 0 the offset
				// becomes 16, the strip goes at 0 and shows first tile + 15; from offset 240 the
				// offset wraps to 0 and the strip goes at 240.
				if (viewState[axis][13] > 0) {
					if (viewState[axis][11] + viewState[axis][9] >= viewState[axis][10]) {
						viewState[axis][11] = 0;
						viewState[axis][4] = viewState[axis][10];
						viewState[axis][4] -= viewState[axis][9];
					} else {
						viewState[axis][11] += viewState[axis][9];
						viewState[axis][4] = viewState[axis][11];
						viewState[axis][4] -= viewState[axis][9];
					}

					viewState[axis][5] = viewState[axis][7];
					viewState[axis][5] += viewState[axis][8] - 1;
					viewState[axis][12] = 1;
				} else {
					// Moving back, the offset steps back one tile, from 0 to 240 in a 256 buffer,
					// and the strip at that offset shows the new first tile.
					if (viewState[axis][11] == 0) {
						viewState[axis][11] = viewState[axis][10];
					}

					viewState[axis][11] -= viewState[axis][9];
					viewState[axis][4] = viewState[axis][11];
					viewState[axis][5] = viewState[axis][7];
					viewState[axis][12] = 1;
				}
			} else {
				viewState[axis][12] = 0;
			}

		}
	}

	/**
	 * Ignored while a shake is still running. The step starts at a quarter of the amount, at least
	 * 1; amount 10 gives step 2. The view is saved so stopShake can restore it.
	 */
	public final void startShake(byte type, byte amountX, byte amountY, short duration) {
		if (shakeRemainX == 0 && shakeRemainY == 0) {
			shakeType = type;
			if (shakeType == 0) {
				stopShake();
				return;
			}

			shakeDuration = duration;
			shakeElapsed = 0;
			shakeX = 0;
			shakeY = 0;
			// Amounts are kept as magnitudes, and stepShake applies them toward negative
			// coordinates.
			shakeRemainX = (byte) Math.abs(amountX);
			shakeRemainY = (byte) Math.abs(amountY);
			shakeStepX = (byte) (shakeRemainX >> 2);
			shakeStepX = (byte) (shakeStepX == 0 ? 1 : shakeStepX);
			shakeStepY = (byte) (shakeRemainY >> 2);
			shakeStepY = (byte) (shakeStepY == 0 ? 1 : shakeStepY);
			savedX = viewState[0][0];
			savedY = viewState[1][0];
			savedW = viewState[0][1];
			savedH = viewState[1][1];
		}
	}

	public final void stopShake() {
		shakeRemainX = 0;
		shakeRemainY = 0;
		shakeX = 0;
		shakeY = 0;
		shakeType = 0;
		setSceneView(savedX, savedY, savedW, savedH);
	}

	/**
	 * Type 1 picks random offsets up to the remaining amount, type 2 decays, and type 3 shifts x
	 * on odd ticks and y on ticks with bit 1 set. A positive duration stops the shake once elapsed
	 * passes it; otherwise only type 2 ends by itself.
	 */
	private void stepShake() {
		int offsetX = 0;
		int offsetY = 0;
		if (shakeType == 0) {
			return;
		}

		if (shakeElapsed > shakeDuration && shakeDuration > 0) {
			stopShake();
		} else {
			++shakeElapsed;
			if (shakeRemainX > 0 || shakeRemainY > 0) {
				if (shakeType == 2) {
					// Odd ticks return to rest; each even tick shrinks the amount by the step and
					// halves the step, never below 1, so amount 10 with step 2 goes to 8, then 7,
					// 6 and on.
					if ((shakeElapsed & 1) == 1) {
						offsetX = 0;
						offsetY = 0;
					} else {
						if (shakeRemainX > 0) {
							shakeRemainX -= shakeStepX;
							shakeStepX = (byte) (shakeStepX >> 1);
							shakeStepX = (byte) (shakeStepX == 0 ? 1 : shakeStepX);
						} else {
							shakeRemainX = 0;
						}

						if (shakeRemainY > 0) {
							shakeRemainY -= shakeStepY;
							shakeStepY = (byte) (shakeStepY >> 1);
							shakeStepY = (byte) (shakeStepY == 0 ? 1 : shakeStepY);
						} else {
							shakeRemainY = 0;
						}

						offsetX = -shakeRemainX;
						offsetY = -shakeRemainY;
					}

					if (shakeRemainX <= 0 && shakeRemainY <= 0) {
						stopShake();
					}
				} else if (shakeType == 1) {
					offsetX = MathUtil.randomBetween(-shakeRemainX, 0);
					offsetY = MathUtil.randomBetween(-shakeRemainY, 0);
				} else if (shakeType == 3) {
					if ((shakeElapsed & 1) == 1) {
						offsetX = -shakeRemainX;
					}

					if ((shakeElapsed & 2) == 2) {
						offsetY = -shakeRemainY;
					}
				}

				// The size grows by the offset so the far edge stays put while the origin moves:
				// offset -4 on a view 240 wide at 0 gives x -4 and width 244.
				int width = savedW;
				int height = savedH;
				if (offsetX < 0) {
					width -= offsetX;
				}

				if (offsetY < 0) {
					height -= offsetY;
				}

				setSceneView(offsetX + savedX, offsetY + savedY, width, height);
			}

			// paintBuffer adds these to the buffer's screen position.
			shakeX = (byte) offsetX;
			shakeY = (byte) offsetY;
		}
	}

	/**
	 * The shake moves the view first, then the speed is derived from the camera mode, then the
	 * camera moves. Without a buffer the speed is added straight to the camera; with one, stepAxis
	 * moves it and flags the strips to repaint.
	 */
	public final void update() {
		stepShake();
		if (header != null) {
			updateSpeed();
			if (header[0] == 0) {
				viewState[0][3] += viewState[0][13];
				viewState[1][3] += viewState[1][13];
				updateAxes();
			} else {
				stepAxis((byte) 0);
				stepAxis((byte) 1);
				// A new tile column is painted the full buffer height, starting at the vertical
				// wrap offset and wrapping at the bottom.
				if (viewState[0][12] == 1) {
					paintLayer(mapGraphics, 0, viewState[0][4],
							viewState[1][11], viewState[0][5],
							viewState[1][7], 1,
							viewState[1][8], 0, 0, viewState[0][10],
							viewState[1][10], true);
					viewState[0][12] = 0;
				}

				// A new tile row is painted across the buffer, starting at the horizontal wrap
				// offset.
				if (viewState[1][12] == 1) {
					paintLayer(mapGraphics, 0, viewState[0][11],
							viewState[1][4], viewState[0][7],
							viewState[1][5], viewState[0][8],
							1, 0, 0, viewState[0][10], viewState[1][10],
							true);
					viewState[1][12] = 0;
				}

			}
		}
	}

	/**
	 * Clips to the part of the view the map covers: the later of view origin and draw origin, and
	 * the smaller of view and map size. Entries draw in stored order, so later ones cover earlier
	 * ones; kind 16 draws a layer group, kind 32 an object at the negated camera position.
	 */
	public final void paint(Painter painter) {
		short clipX;
		short clipY;
		clipX = viewState[0][0] > viewState[0][6] ? viewState[0][0] : viewState[0][6];
		short clipW = viewState[0][1] > viewState[0][2] ? viewState[0][2] : viewState[0][1];
		clipY = viewState[1][0] > viewState[1][6] ? viewState[1][0] : viewState[1][6];
		short clipH = viewState[1][1] > viewState[1][2] ? viewState[1][2] : viewState[1][1];
		painter.setClip(clipX, clipY, clipW, clipH);
		if (header != null) {
			for (int i = 0; i < header[9]; ++i) {
				int type = objectData[(i << 2) + 3] & 0xf0;
				int index = objectData[(i << 2) + 3] & 0xf;
				int flags = objectData[(i << 2) + 0] & 0xf0;
				int mode = objectData[(i << 2) + 0] & 0xf;
				if (type == 16) {
					if (header[0] == 0) {
						paintLayer(painter, index, viewState[0][6],
								viewState[1][6], viewState[0][7],
								viewState[1][7],
								ByteUtil.toUnsigned(header[7]),
								ByteUtil.toUnsigned(header[8]), viewState[0][0],
								viewState[1][0], viewState[0][1],
								viewState[1][1], false);
					} else {
						paintBuffer(painter);
					}
				} else if (type == 32) {
					if (partCounts != null) {
						paintObject(painter, index, -viewState[0][3],
								-viewState[1][3], flags, mode,
								objectData[(i << 2) + 1],
								objectData[(i << 2) + 2]);
					}
				}
			}
		}

		painter.resetClip();
	}

	/**
	 * Places an object by mode: 0 fixed at 0,0, 1 following the camera, 2 drifting by p1 and p2 on
	 * each call, 3 parallax, 4 spread across the scroll range. Flags 0x30 together hide it; 0x10
	 * repeats it along x, 0x20 along y.
	 */
	private void paintObject(Painter painter, int index, int x, int y,
							 int flags, int mode, int p1, int p2) {
		int[][] pos = new int[3][2];
		pos[0][0] = x;
		pos[0][1] = y;
		pos[1][0] = objectBounds[index << 2];
		pos[1][1] = objectBounds[(index << 2) + 1];
		pos[2][0] = objectBounds[(index << 2) + 2];
		pos[2][1] = objectBounds[(index << 2) + 3];
		if (mode == 0) {
			pos[0][0] = 0;
			pos[0][1] = 0;
		} else if (mode == 1) {
			pos[0][0] = x;
			pos[0][1] = y;
			if (clampY) {
				pos[0][1] = 0;
			}
		} else if (mode == 2) {
			objectOffsets[index] =
					(short) (objectOffsets[index] + p1);
			objectOffsets[index + header[11]] =
					(short) (objectOffsets[index + header[11]] + p2);
			pos[0][0] = objectOffsets[index];
			pos[0][1] = objectOffsets[index + header[11]];
		} else if (mode == 3) {
			// Parallax: follow the scroll speed scaled by a power of two.
			int shiftX = 0;
			int shiftY = 0;
			// A positive p1 divides the x speed by 2^p1 and adds one pixel for forward motion, so
			// speed 9 with p1 2 shifts by 3 and speed -9 by -3; a negative p1 multiplies instead,
			// and p1 0 makes it follow the camera position.
			if (p1 > 0) {
				shiftX = viewState[0][13] >> p1;
				if (viewState[0][13] > 0) {
					shiftX++;
				}
			} else if (p1 < 0) {
				shiftX = viewState[0][13] << -p1;
			} else if (p1 == 0) {
				objectOffsets[index] = (short) x;
			}
			// With clampY the y offset is reset to 0 on every call.
			if (clampY) {
				objectOffsets[index + header[11]] = 0;
			} else if (p2 > 0) {
				shiftY = viewState[1][13] >> p2;
				if (viewState[1][13] > 0) {
					shiftY++;
				}
			} else if (p2 < 0) {
				shiftY = viewState[1][13] << -p2;
			} else {
				objectOffsets[index + header[11]] = (short) y;
			}
			objectOffsets[index] = (short) (objectOffsets[index] - shiftX);
			objectOffsets[index + header[11]] =
					(short) (objectOffsets[index + header[11]] - shiftY);
			pos[0][0] = objectOffsets[index];
			pos[0][1] = objectOffsets[index + header[11]];
		} else if (mode == 4) {
			// Maps the camera range onto the object's overflow: width 400, view 240, map 640 and
			// camera 200 give x = -160 * 200 / 400 = -80, and at camera 400 the right edges meet.
			pos[0][0] = -(pos[2][0] - viewState[0][1])
					* viewState[0][3]
					/ (viewState[0][2] - viewState[0][1]);
		}
		if ((flags & 0x30) == 0x30) {
			return;
		}
		if ((flags & 0x10) == 0x10) {
			paintObjectAxis(painter, index, pos, (byte) 0, (byte) 1);
		} else if ((flags & 0x20) == 0x20) {
			paintObjectAxis(painter, index, pos, (byte) 1, (byte) 0);
		} else {
			paintParts(painter, index, pos[0][0], pos[0][1]);
		}
	}

	/**
	 * Repeats an object along axisA, with its size as period, unless it lies wholly outside the
	 * view on axisB. The first copy starts at or before 0, so position 70 with period 64 starts at
	 * 6 - 64 = -58 and position -70 at -6; copies follow until one reaches the view's far edge.
	 */
	private void paintObjectAxis(Painter painter, int index, int[][] pos,
								 byte axisA, byte axisB) {
		int[] xy = new int[2];
		xy[0] = pos[0][0];
		xy[1] = pos[0][1];
		if (pos[0][axisB] + pos[1][axisB] + pos[2][axisB] <= viewState[axisB][0] ||
				pos[0][axisB] >= viewState[axisB][14]) {
			return;
		}

		xy[axisA] = pos[0][axisA] % pos[2][axisA];
		if (xy[axisA] > 0) {
			xy[axisA] -= pos[2][axisA];
		}
		do {
			paintParts(painter, index, xy[0], xy[1]);
			xy[axisA] += pos[2][axisA];
		} while (xy[axisA] < viewState[axisA][14]);
	}

	private void paintParts(Painter painter, int index, int x, int y) {
		int[] xy = new int[4];
		// Parts draw in stored order, each at its offset from x, y.
		for (int part = 0; part < partCounts[index]; part++) {
			xy[0] = x + partOffsetX[index][part];
			xy[1] = y + partOffsetY[index][part];
			painter.drawImageTransformed(objectImages[partIndices[index][part]],
					xy[0], xy[1], 0, partIndices[index][part + partCounts[index]]);
		}
	}

	/**
	 * The ring buffer is drawn in up to four pieces: from the wrap offset to the buffer end first,
	 * then the wrapped remainder to the right and below. shakeX and shakeY add the current shake
	 * offset.
	 */
	private void paintBuffer(Painter painter) {
		// With buffer width 256 and x wrap offset 48, the first piece is the 208 pixels from 48
		// on, and the 48 wrapped pixels go 208 pixels to its right.
		int width = mapImage.getWidth() - viewState[0][11];
		int height = mapImage.getHeight() - viewState[1][11];
		painter.drawImageRegion(mapImage, viewState[0][6] + shakeX,
				viewState[1][6] + shakeY, 0, viewState[0][11], viewState[1][11], width, height);
		if (viewState[1][11] > 0) {
			painter.drawImageRegion(mapImage, viewState[0][6] + shakeX, height + viewState[1][6] + shakeY,
					0, viewState[0][11], 0, width, viewState[1][11]);
		}
		if (viewState[0][11] > 0) {
			painter.drawImageRegion(mapImage, width + viewState[0][6] + shakeX, viewState[1][6] + shakeY,
					0, 0, viewState[1][11], viewState[0][11], height);
			if (viewState[1][11] > 0) {
				painter.drawImageRegion(mapImage, width + viewState[0][6] + shakeX, height + viewState[1][6] + shakeY,
						0, 0, 0, viewState[0][11], viewState[1][11]);
			}
		}
	}

	/**
	 * Outside the map's pixel rectangle returns -1; inside it returns the grid byte as a signed
	 * value, with the cell found by dividing x and y by the cell size.
	 */
	public final int getTileAt(int x, int y) {
		if (MathUtil.rectContains(x, y, 0, 0, viewState[0][2], viewState[1][2])) {
			int col = MathUtil.divideFast(x, header[1]);
			int row = MathUtil.divideFast(y, header[2]);
			return tileGrid[row][col];
		}
		return -1;
	}

	/**
	 * Map to screen: x minus camera plus view origin, so camera 100 and origin 0 put map x 150 at
	 * 50.
	 */
	public static final int screenX(int x) {
		return x - viewState[0][3] + viewState[0][0];
	}

	public static final int screenY(int y) {
		return y - viewState[1][3] + viewState[1][0];
	}

	public static final int getCameraX() {
		return viewState[0][3];
	}

	public static final int getCameraY() {
		return viewState[1][3];
	}

	/**
	 * Camera position plus the lens offset from setLensRect.
	 */
	public final int getFocusX() {
		return viewState[0][3] + cameraState[3][0];
	}

	public final int getFocusY() {
		return viewState[1][3] + cameraState[3][1];
	}

	public static int getMapWidth() {
		return viewState[0][2];
	}

	public static final int getViewWidth() {
		return viewState[0][1];
	}

	public static final int getViewHeight() {
		return viewState[1][1];
	}

	public static final int getViewX() {
		return viewState[0][0];
	}

	public static int getMapHeight() {
		return viewState[1][2];
	}

	/**
	 * Sets the camera range from a region: sizes below the view are raised to it and both ends are
	 * held within 0 to map minus view. Map 640, view 240, x 100 and width 200 give minimum and
	 * maximum 100, a fixed camera.
	 */
	public final void lockRegion(int x, int y, int width, int height) {
		int lockWidth = width < viewState[0][1] ? viewState[0][1] : width;
		int lockHeight = height < viewState[1][1] ? viewState[1][1] : height;
		cameraState[0][0] = (short) MathUtil.clampIndex(x, 0,
				viewState[0][2] - viewState[0][1]);
		cameraState[1][0] = (short) MathUtil.clampIndex(x + lockWidth - viewState[0][1],
				0, viewState[0][2] - viewState[0][1]);
		cameraState[0][1] = (short) MathUtil.clampIndex(y, 0,
				viewState[1][2] - viewState[1][1]);
		cameraState[1][1] = (short) MathUtil.clampIndex(
				y + lockHeight - viewState[1][1], 0, viewState[1][2] - viewState[1][1]);
		new StringBuffer().append(cameraMode).append(" se_lockMap(").append(x).append(",")
				.append(y).append(",").append(width).append(",").append(height).append(")").toString();
	}

	/**
	 * Takes tile units and converts them with the shifts stored at load.
	 */
	public final void lockTiles(int left, int top, int width, int height) {
		lockRegion(left << viewState[0][17], top << viewState[1][18],
				width << viewState[0][17], height << viewState[1][18]);
	}

	public final void lockWholeMap() {
		lockRegion(0, 0, viewState[0][2], viewState[1][2]);
	}

	/**
	 * Also sets a speed limit of 15 per axis and stops camera movement until a lock or follow call
	 * runs.
	 */
	public final void setLensRect(int lensX, int lensY, int lensW, int lensH) {
		cameraState[3][0] = (short) lensX;
		cameraState[3][1] = (short) lensY;
		cameraState[4][0] = (short) lensW;
		cameraState[4][1] = (short) lensH;
		cameraState[2][0] = 15;
		cameraState[2][1] = 15;
		cameraMode = 0;
		new StringBuffer().append("\u8bbe\u7f6e\u955c\u5934\u4f4d\u7f6e:").append(lensX).append(",")
				.append(lensY).toString();
		new StringBuffer().append("\u8bbe\u7f6e\u955c\u5934\u5927\u5c0f:").append(lensW).append(",")
				.append(lensH).toString();
	}

	/**
	 * The target is the camera position that puts x, y at the lens offset, held inside the lock
	 * range; update then moves toward it within the speed limit.
	 */
	public final void lockPosition(int x, int y) {
		cameraState[5][0] = (short) MathUtil.clampIndex(x - cameraState[3][0],
				cameraState[0][0], cameraState[1][0]);
		cameraState[5][1] = (short) MathUtil.clampIndex(y - cameraState[3][1],
				cameraState[0][1], cameraState[1][1]);
		cameraMode = 1;
	}

	public final void setSpeedLimit(int vx, int vy) {
		cameraState[2][0] = (short) vx;
		cameraState[2][1] = (short) vy;
	}

	/**
	 * lockPosition in tile units.
	 */
	public final void moveTo(int col, int row) {
		lockPosition(col << viewState[0][17], row << viewState[1][18]);
	}

	/**
	 * Jumps the camera at once; on an axis where the map fits in the view it stays at 0. Leaves
	 * mode 0, so update then holds the camera still.
	 */
	public final void followFocus(int x, int y) {
		cameraMode = 0;
		if (viewState[0][2] <= viewState[0][1]) {
			cameraState[5][0] = 0;
		} else {
			cameraState[5][0] = (short) MathUtil.clampIndex(x - cameraState[3][0],
					cameraState[0][0], cameraState[1][0]);
		}
		if (viewState[1][2] <= viewState[1][1]) {
			cameraState[5][1] = 0;
		} else {
			cameraState[5][1] = (short) MathUtil.clampIndex(y - cameraState[3][1],
					cameraState[0][1], cameraState[1][1]);
		}
		setCameraPos(cameraState[5][0], cameraState[5][1]);
	}

	/**
	 * Starts sprite tracking without the jump that followSprite makes.
	 */
	public final void setTargetState(int layer, int slot, int speedX, int speedY) {
		cameraState[2][0] = (short) speedX;
		cameraState[2][1] = (short) speedY;
		cameraState[6][0] = (short) layer;
		cameraState[6][1] = (short) slot;
		cameraMode = 2;
	}

	/**
	 * Jumps onto the sprite's current position, then switches to tracking; followFocus sets mode
	 * 0, so mode 2 has to be set after it.
	 */
	public final void followSprite(int layer, int slot) {
		cameraState[6][0] = (short) layer;
		cameraState[6][1] = (short) slot;
		followFocus(GameData.map.getPositionX(cameraState[6][0],
				cameraState[6][1]), GameData.map.getPositionY(cameraState[6][0],
				cameraState[6][1]));
		cameraMode = 2;
	}

	/**
	 * A lens no wider than a tile tracks the coordinate minus the lens offset directly. A wider
	 * lens forms a window half its size either side of camera plus lens offset, e.g. offset 120,
	 * size 64 and camera 100 span 188 to 252, which MathUtil.clampStep measures against.
	 */
	private void setAxisSpeed(int axis, int value) {
		cameraState[5][axis] = (short) value;
		if (cameraState[4][axis] <= viewState[axis][9]) {
			cameraState[5][axis] -= cameraState[3][axis];
			viewState[axis][13] =
					(short) MathUtil.clampedDelta(cameraState[5][axis], viewState[axis][3],
							cameraState[2][axis]);
		} else {
			viewState[axis][13] =
					(short) -MathUtil.clampStep(cameraState[5][axis],
							viewState[axis][3] + cameraState[3][axis] - cameraState[4][axis] / 2,
							viewState[axis][3] + cameraState[3][axis] + cameraState[4][axis] / 2,
							cameraState[2][axis]);
		}
	}

	/**
	 * Mode 1 speeds pass through a byte cast, keeping their low eight bits. In modes 1 and 2
	 * MathUtil.resolveMove then adjusts each speed against the lock range and speed limit; mode 0
	 * zeroes both.
	 */
	private void updateSpeed() {
		if (cameraMode != 0) {
			if (cameraMode == 1) {
				viewState[0][13] =
						(short) (byte) MathUtil.clampedDelta(cameraState[5][0],
								viewState[0][3], cameraState[2][0]);
				viewState[1][13] =
						(short) (byte) MathUtil.clampedDelta(cameraState[5][1],
								viewState[1][3], cameraState[2][1]);
			} else if (cameraMode == 2) {
				setAxisSpeed(0, GameData.map.getPositionX(cameraState[6][0],
						cameraState[6][1]));
				setAxisSpeed(1, GameData.map.getPositionY(cameraState[6][0],
						cameraState[6][1]));
				new StringBuffer().append("\u901f\u5ea6:").append(viewState[0][13]).append(",")
						.append(viewState[1][13]).toString();
			}
			viewState[0][13] =
					(short) MathUtil.resolveMove(viewState[0][3], viewState[0][13],
							cameraState[0][0], cameraState[1][0], cameraState[2][0]);
			viewState[1][13] =
					(short) MathUtil.resolveMove(viewState[1][3], viewState[1][13],
							cameraState[0][1], cameraState[1][1], cameraState[2][1]);
			if (cameraMode == 1) {
				new StringBuffer().append("\u901f\u5ea6:").append(viewState[0][13]).append(",")
						.append(viewState[1][13]).toString();
				if (isStopped()) {
					cameraMode = 0;
				}
			}
		} else {
			viewState[0][13] = 0;
			viewState[1][13] = 0;
		}
	}

	/**
	 * True when each axis moves slower than its limit or has limit 0; limit 15 with speeds 14 and
	 * 0 gives true.
	 */
	public final boolean isStopped() {
		return (Math.abs(viewState[0][13]) < cameraState[2][0] ||
				cameraState[2][0] == 0) &&
				(Math.abs(viewState[1][13]) < cameraState[2][1] ||
						cameraState[2][1] == 0);
	}

}
