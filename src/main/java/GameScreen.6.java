/*
 * Game-wide static state and the helpers that rebuild a level, build sprites and read and write
 * save data. restoreState clears the running level, loads it again, then either starts fresh or
 * restores the player, scores and checkpoint from `Actor.saveData`. resetLevel then resets
 * per-level timers, flags and camera offsets. createSprite wraps an Animation in a Sprite, with
 * per-id changes that depend on `currentResource` and `agentStates[agentIndex]`. Save fields are
 * stored as little-endian shorts at fixed offsets, and the level's data block is stored from
 * offset 16.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen extends BaseCanvas implements Drawable, Screen, Runnable {

	static Animation font;
	private static Image cachedImage = null;
	public static Sprite[] sprites;
	private static Image image;
	private static int[] indexTable;
	private static boolean active;
	private static Graphics graphics;
	private static int pendingState;
	public static int currentState;
	public static int cameraX;
	public static int cameraY;
	public static int tickCount;
	public static int timeLimit;
	public static int scoreStreak;
	public static boolean cameraTracking;
	public static boolean canTouch;
	public static int lastEventId;
	public static int rightScore;
	public static int dialogX;
	public static int menuCount;
	private static int[] levelData;
	private static int scrollDelta;
	private static boolean paused;
	private static int[] activeNpcs;
	private static int fadeLevel;
	/**
	 * Indexed by `agentIndex`; a value of 4 switches tile lookup, camera offsets, checkpoint
	 * handling and sprite building to other branches.
	 */
	static final int[] agentStates;
	public static int agentIndex;
	public static boolean cameraLocked;
	public static int energy;
	public static int bonusTimer;
	public static boolean audioOn;
	public static int frameCounter;
	public static int countdown;
	private static Actor[] actorPool;
	/**
	 * Slots 0, 2, 3 and 5 are restored from the save, and slot 1 is kept when a save of type 0 is
	 * loaded.
	 */
	public static int[] laneScores;
	public static boolean soundEnabled;
	private static final int[] cursorTable;
	private static final int[] fontWidths;
	private static int[][] commandTable;
	private static final int[] keyMapC;
	public static int fadeTimer;
	private static int timeLimitTicks;
	public static int scoreBonus2;
	public static boolean haltEnabled;
	private static int mapStride;
	private static int mapRows;
	public static int leftScore;
	private static int mapColumns;
	private static int tileCols;
	private static byte[] tileMap;
	private static String languageCode;
	private static boolean fireReady;
	private static byte[] byteTable;
	private static int dataPos;
	private static int levelSlot;
	private static boolean modeFlag;
	private static int cursorX2;
	private static int cursorY2;
	private static boolean hasSave;
	private static boolean introActive;
	public static boolean fireEnabled;
	public static Actor player2;
	/**
	 * Only the first `actorCount` entries are scanned, and null entries are skipped.
	 */
	public static Actor[] actors;
	public static int actorCount;
	private static boolean disabled;
	static byte[] dataBuffer;
	static int levelTimeLimit;
	private static String currentResource;
	private static int[] wallTiles;
	private static int[] doorTiles;
	private static int[] spikeTiles;
	private static int[] extraSpawns;

	private static void setCameraOffset(int x_, int y_) {
		Actor.cameraOffsetX = x_;
		Actor.cameraOffsetY = y_;
	}

	public static Sprite getSprite(final int slot) {
		return sprites[slot];
	}

	/**
	 * With `loadNpcs` false the level starts fresh: the checkpoint is set to -1/-1/0, `dataBuffer`
	 * is filled from `byteTable` at `levelSlot`, and save offset 0 is zeroed. With true, the
	 * checkpoint comes from save offsets 31, 33 and 35.
	 */
	private static void restoreState(boolean loadNpcs) {
		if (!loadNpcs) {
			hasSave = false;
		}
		// In agent state 4, sprite 21's cache and mask are dropped before the level is rebuilt.
		if (agentStates[agentIndex] == 4) {
			sprites[21].cache = null;
			sprites[21].mask = null;
		}
		if (!loadNpcs) {
			if (agentStates[agentIndex] != 4) {
				pendingState = 2;
			}
			Actor.checkpointX = -1;
			Actor.checkpointY = -1;
			Actor.checkpointState = 0;
		} else {
			Actor.checkpointX = GameScreen.readShort(Actor.saveData, 31);
			Actor.checkpointY = GameScreen.readShort(Actor.saveData, 33);
			Actor.checkpointState = GameScreen.readShort(Actor.saveData, 35);
		}
		// Teardown runs before loadLevel, so nothing from the old level is still running when the
		// new one is built.
		stopMusic();
		finishAll();
		clearLevel();
		short saveType = 0;

		// A save whose type short at offset 0 is 0 loads the level as a fresh one, but it still
		// keeps the checkpoint and the data block from the save.
		if (loadNpcs) {
			saveType = GameScreen.readShort(Actor.saveData, 0);
			if (saveType != 0)
				loadLevel(loadNpcs);
			else
				loadLevel(false);
		} else {
			loadLevel(loadNpcs);
		}
		if (loadNpcs) {
			int rescued = 1;
			incrementCounter(rescued);
			if (saveType != 0) {
				// Positions are stored in whole units and shifted into 8-bit fixed point, so a
				// stored x of 12 becomes 3072.
				short x = GameScreen.readShort(Actor.saveData, 2);
				short y = GameScreen.readShort(Actor.saveData, 4);
				int facing = GameScreen.readShort(Actor.saveData, 6);

				player2.facing = facing;
				player2.setPosition(x << 8, y << 8);
				player2.velocityY = player2.velocityX = 0;
				short life = GameScreen.readShort(Actor.saveData, 10);

				player2.setLife(life);
				if (agentStates[agentIndex] != 4) {
					player2.resetAnimation();
				}
				laneScores[0] = GameScreen.readShort(Actor.saveData, 12);
				laneScores[3] = GameScreen.readShort(Actor.saveData, 14);
				// Offset 24 holds thousands, so a stored 5 restores as 5000.
				laneScores[2] = GameScreen.readShort(Actor.saveData, 24) * 1000;
				laneScores[5] = GameScreen.readShort(Actor.saveData, 29);
			} else {
				// resetCounters clears the lane scores, so slot 1 is saved and put back across the
				// call.
				final int score2 = laneScores[1];
				resetCounters();
				laneScores[1] = score2;
				player2.armed = false;
				Actor.checkpointState = 0;
			}

			// Copies the block that writeBytes stores from offset 16, so `saveData` needs at least
			// 16 + `dataBuffer.length` bytes.
			System.arraycopy(Actor.saveData, 16, dataBuffer, 0, dataBuffer.length);
		} else {
			findSlotIndex();
			try {
				// `levelSlot` is read right after findSlotIndex and used as the source offset. A
				// failed copy is only printed, and `dataBuffer` keeps its old contents.
				System.arraycopy(byteTable, levelSlot, dataBuffer, 0, dataBuffer.length);
			} catch (final Exception e) {
				e.printStackTrace();
			}
			resetCounters();
			GameScreen.writeShort(Actor.saveData, 0, (short) 0);
		}
		// resetLevel must run after the data load. It zeroes `levelTimeLimit`, which is set again
		// on the next line.
		resetLevel();

		// Offset 22 is read on the fresh path too, where only offsets 0 and 1 were rewritten.
		levelTimeLimit = readShort(Actor.saveData, 22);

		canTouch = false;
		Actor.interacting = false;
		reset();
		resetActors();
		setViewport(cameraX, cameraY, 0, lastEventId, dialogX);
		requestRedraw();
		stopFade();
		scrollDelta = 0;
		tickCount = 0;
		if (actorPool != null) {
			// Pool entries are cleared before the array itself is dropped.
			for (int i = 0; i < actorPool.length; i++) {
				actorPool[i] = null;
			}
			actorPool = null;
		}
		energy = 0;
		fadeTimer = 0;
		if (!loadNpcs) Actor.continued = false;
		setStage(8);
		Actor.lastTarget = -1;
		Actor.lastTargetType = -1;

		// For agent 0 this overrides the false that resetLevel set, and turns halt on only when
		// offset 29 holds 1.
		if (GameScreen.agentIndex == 0)
			haltEnabled = GameScreen.readShort(Actor.saveData, 29) == 1;
	}

	/**
	 * Resets per-level state and ends by calling finishAll.
	 */
	private static void resetLevel() {
		resetSelection();
		levelTimeLimit = 0;
		disabled = false;

		// Uses integer division: a `leftScore` of 7 gives 400 + 50*2 = 500, which also becomes the
		// player's health and max health.
		timeLimitTicks = 400 + 50 * (leftScore / 3);
		player2.health = player2.maxHealth = timeLimitTicks;
		scoreBonus2 = 0;
		Actor.dying = false;
		Actor.controllable = true;
		if (agentIndex == 0) {
			haltEnabled = false;
		} else {
			haltEnabled = true;
		}
		if (agentIndex == 9) {
			audioOn = false;
			countdown = 7;
			frameCounter = 1;
			bonusTimer = 0;
		} else {
			audioOn = true;
			frameCounter = 1;
			bonusTimer = 0;
		}

		if (agentStates[agentIndex] != 4)
			setCameraOffset(Screen.CAMERA_OFFSET_X, Screen.CAMERA_OFFSET_Y);
		else
			setCameraOffset(Screen.ALT_CAMERA_OFFSET_X, Screen.ALT_CAMERA_OFFSET_Y);

		introActive = false;
		fireEnabled = false;
		Actor.hitCount = Actor.comboCount = Actor.bonusCount = 0;
		Actor.carried = null;
		Actor.carrying = false;
		soundEnabled = false;

		fadeLevel = 0;
		Actor.selectedIndex = -1;
		fireReady = false;

		cursorX2 = cursorY2 = -1;

		stopMusic();

		// Only actor types 82 and 84 are touched: 82 resets its state and 84 resets its position.
		for (int i = 0; i < actorCount; i++) {
			Actor actor = actors[i];
			if (actor != null) {
				switch (actor.type) {
					case 82:
						actor.resetState();
						break;
					case 84:
						actor.resetPosition();
						break;
				}
			}
		}
		finishAll();
	}

	/**
	 * The stored path is compared by reference in createSprite, so those checks match only when
	 * the same interned literal was passed here.
	 */
	static void setResourcePath(final String path) {
		currentResource = path;
		BaseCanvas.openResource(path);
	}

	static void clearResourcePath() {
		currentResource = null;
		BaseCanvas.closeResource();
	}

	/**
	 * Cells outside the columns, or at or past `tileCols`, read as 20. A negative y reads as 0 in
	 * agent state 4 and as 20 otherwise. Other cells are stored row-major, so x=3, y=2 with 10
	 * columns reads index 23.
	 */
	public static int getTile(int x, int y) {
		if ((x < 0) || (x >= mapColumns) || (y >= tileCols)) return 20;
		if (agentStates[agentIndex] == 4) {
			if (y < 0) return 0;

			final int row = y % mapRows;
			return tileMap[((int[]) null)[row]];
		} else {

			if (y < 0) return 20;

			final int index = x + y * mapColumns;
			return tileMap[index];
		}
	}

	/**
	 * Returns null when no Animation was built.
	 */
	private static Sprite createSprite(int id) {
		// `originalId` is kept because createAnimation receives the unshifted id, while the checks
		// below use the shifted one; under "/6" an id of 5 is checked as 115.
		int spriteColorSet = 0, alpha = 0xff, originalId = id;
		if (currentResource == "/6") id += 110;
		final Sprite s = new Sprite();
		boolean inWalls = false, inDoors = false, found = false;
		// Outside "/4", `found` is set when the id is listed in `spikeTiles`. Inside "/4" it is
		// set for every id except 1 to 6 and 8 to 10. A set `found` keeps the sprite from being
		// optimized.
		if (currentResource != "/4") {
			for (int i = 0; i < wallTiles.length && !inWalls; i++) {
				if (wallTiles[i] == id) {
					inWalls = true;
				}
			}
			for (int i = 0; i < doorTiles.length && !inDoors; i++) {
				if (doorTiles[i] == id) {
					inDoors = true;
				}
			}
			for (int i = 0; i < spikeTiles.length && !found; i++) {
				if (spikeTiles[i] == id) {
					found = true;
				}
			}
		} else if (id != 8 && id != 9 && id != 10 && (id <= 0 || id > 6)) {
			found = true;
		}
		boolean skipOptimize = false;
		// Ids 25 and 28 are never optimized.
		if (id == 25 || id == 28) {
			skipOptimize = true;
			found = false;
		}
		// In agent state 4 with state 9, every id except 21, 49 and 54 counts as found; 19 also
		// skips optimization.
		if (agentStates[agentIndex] == 4 && currentState == 9) {
			if (id != 21 && id != 49 && id != 54) {
				if (id == 19) skipOptimize = true;
				found = true;
			} else {
				skipOptimize = true;
				found = false;
			}
		}
		// Later checks override earlier ones, so id 110 always ends with `dir` 1, and id 21 under
		// agent 6 gets 4.
		int dir = 1;
		if (id == 30 || id == 69
			|| id == 8 || id == 58
			|| id == 39 || id == 92
			) {
			dir = -1;
		}
		if (id == 103 || id == 26) {
			dir = 7;
		}
		if (id == 21 && agentIndex == 6) {
			dir = 4;
		}
		if (id == 108) {
			dir = 3;
		}
		if (id == 110) {
			dir = 1;
			skipOptimize = true;
		}
		// Outside "/4", ids 4 and 8 get colour set 1, with alpha 178 for id 4 and 102 for id 8.
		if (currentResource != "/4" && (id == 8 || id == 4)) {
			spriteColorSet = 1;
			alpha = 178;
			if (id == 8) alpha = 102;
		} else if (agentStates[agentIndex] == 4 && currentState == 9) {
			if (id != 47 && id != 55) {
				if (id == 84) {
					dir = 3;
					spriteColorSet = 2;
				}
			} else {
				spriteColorSet = 2;
			}
		}
		Animation a = null;
		// These branches load raw bytes with Animation.load, so the `dir`, colour set and alpha
		// worked out above are not applied to them.
		if (currentResource != "/4" && (id == 51 || id == 50)) {
			a = new Animation();
			a.load(loadBytes(id), 0);
			prepareLayer(a, agentStates[agentIndex] == 2 ? 1 : 0);
			skipOptimize = true;
		} else if (currentResource != "/4" && id == 30) {
			a = new Animation();
			a.load(loadBytes(id), 0);
			// Drops every frame index except the last one.
			for (int i = 0; i < a.frameCount; i++)
				if (i != a.frameCount - 1)
					a.dropFrame(i);
			skipOptimize = true;
		} else if (currentResource != "/4" && id == 3) {
			a = new Animation();
			a.load(loadBytes(id), 0);
		} else if (id == 43) {
			a = new Animation();
			a.load(loadBytes(id), 0);
			if (a.pixels != null) {
				// make this colour half transparent
				int[] pixels = a.pixels[0][0];
				// Only the first pixel array of layer 0 is scanned. Matching pixels keep their
				// 24-bit colour and get alpha 0x80.
				for (int i = 0; i < pixels.length; i++)
					if ((pixels[i] & 0xffffff) == 0xC6A274)
						pixels[i] = 0x80000000 | (pixels[i] & 0xffffff);
			}
		} else if (id == 103 || id == 16) {
			a = new Animation();
			try {
				a.load(loadBytes(id), 0);
				// Row 0 of frame 0 is saved into `Animation.scratch` and written back after each
				// later frame is decoded and paletted. Any exception here ends with a null Sprite.
				int[] buf = Animation.scratch;
				int[][] frame = a.pixels[0];
				int[] row = frame[0];
				System.arraycopy(row, 0, buf, 0, row.length);
				for (int i = 1; i < a.frameCount; i++) {
					a.decodeFrame(0, i);
					a.applyPalette(0, i);
					System.arraycopy(buf, 0, frame[0], 0, row.length);
				}
			} catch (Exception e) {
				a = null;
			}
		} else if (id == 101) {
			a = new Animation();
			a.load(loadBytes(id), 0);
		} else if ((id == 21 || id == 19) && agentStates[agentIndex] == 3) {
				a = createAnimation(originalId, 2, spriteColorSet, alpha);
				a.setMode(1);
		} else if ((id == 5 || id == 17 || id == 42 || id == 41) && 9 == currentState) {
				a = createAnimation(originalId, dir, spriteColorSet, alpha);
				// The alternate skin hides fixed parts on ids 42 and 41, then recolours the
				// animation once for each entry in `extraSpawns`.
				if (Actor.alternateSkin) {
					if (id == 42) {
						a.hidePart(245); a.hidePart(246);
					}
					if (id == 41) {
						a.hidePart(119); a.hidePart(120); a.hidePart(121);
					}
					for (int i = 0; i < extraSpawns.length; i++) {
						Actor.recolor(a, 0, extraSpawns[i], 0);
					}
				}
		} else {
			a = createAnimation(originalId, dir, spriteColorSet, alpha);
		}
		if (agentIndex == 7 && currentResource == "/6" && id == 110) {
			for (int i = 0; i < a.frameCount; i++) {
				a.setRegion(i, 0, -1, -1);
			}
		}
		if (a == null) {
			return null;
		}
		s.animation = a;
		// Under "/4", ids 8 to 10 are built over the whole region. Elsewhere, ids 15, 27 and 60
		// lose frame 0.
		if (currentResource == "/4") {
			if (id == 8 || id == 9 || id == 10) {
				a.setRegion(0, 0, -1, -1);
				a.build();
			}
		} else {
			if (id == 15 || id == 27 || id == 60) {
				a.dropFrame(0);
			}
		}
		// Optimization is turned on only if nothing above opted out and the animation's signature
		// is not -23198.
		if (!skipOptimize && !found && a.signature != -23198) a.setOptimized(true);
		return s;
	}

	/**
	 * A null object or a negative layer does nothing. Layer 0 skips the palette step, and every
	 * other layer is paletted before the full region is built.
	 */
	private static void prepareLayer(final Animation obj, final int layer) {
		if (obj == null || layer < 0) {
			return;
		}
		if (layer > 0) {
			obj.applyPalette(layer, 0);
		}
		obj.setRegion(0, 0, -1, -1);
		obj.build();
	}

	/**
	 * The 32-slot lookup tables are created on first use, with ids set to -1, so `index` must be
	 * below 32. Buffered mode reads the entry from a byte copy; otherwise it reads from the open
	 * stream. The resource is closed in both cases.
	 */
	private static void loadData(final int index) {
		BaseCanvas.prepareEntry(index);
		BaseCanvas.openResource("/18");
		BaseCanvas.seekEntry(index);
		if (BaseCanvas.loadedIds == null) {
			BaseCanvas.loadedIds = new int[32];
			for (int i = 0; i < 32; i++) BaseCanvas.loadedIds[i] = -1;
			BaseCanvas.loadedData = new byte[32][];
			BaseCanvas.loadedTables = new int[32][];
			BaseCanvas.loadedSizes = new int[32];
		}
		if (BaseCanvas.bufferedMode) {
			byte[] b = BaseCanvas.loadBytes(index);
			ByteArrayInputStream bis = new ByteArrayInputStream(b);
			BaseCanvas.loadedIds[index] = BaseCanvas.readEntry(bis);
		} else {
			BaseCanvas.loadedIds[index] = BaseCanvas.readEntry(BaseCanvas.stream);
		}
		BaseCanvas.closeResource();
	}

	static String getString(final int tab, final int idx) {
		// Packs the table into the bits above 10, so `idx` must stay below 1024; tab 2 with idx 5
		// gives 2053.
		int combIdx = (tab << 10) | idx;
		return BaseCanvas.getText(combIdx);
	}

	/**
	 * Maps a code to a language column, with two codes each for columns 4 and 5. Unknown codes
	 * fall back to column 0, and `languageCode` must not be null.
	 */
	private static String getLocalizedString(final int idx) {
		if (languageCode.equals("EN")) {
			return BaseCanvas.getLanguageText(idx, 0);
		} else if (languageCode.equals("DE")) {
			return BaseCanvas.getLanguageText(idx, 1);
		} else if (languageCode.equals("IT")) {
			return BaseCanvas.getLanguageText(idx, 3);
		} else if (languageCode.equals("ES") || languageCode.equals("SP")) {
			return BaseCanvas.getLanguageText(idx, 4);
		} else if (languageCode.equals("FR")) {
			return BaseCanvas.getLanguageText(idx, 2);
		} else if (languageCode.equals("PT")) {
			return BaseCanvas.getLanguageText(idx, 6);
		} else if (languageCode.equals("PL")) {
			return BaseCanvas.getLanguageText(idx, 12);
		} else if (languageCode.equals("BR") || languageCode.equals("PT-BR")) {
			return BaseCanvas.getLanguageText(idx, 5);
		} else if (languageCode.equals("RU")) {
			return BaseCanvas.getLanguageText(idx, 10);
		} else if (languageCode.equals("TR")) {
			return BaseCanvas.getLanguageText(idx, 11);
		} else if (languageCode.equals("CZ")) {
			return BaseCanvas.getLanguageText(idx, 13);
		} else if (languageCode.equals("CN")) {
			return BaseCanvas.getLanguageText(idx, 8);
		} else
			return BaseCanvas.getLanguageText(idx, 0);
	}

	/**
	 * Returns the next write position, so calls can be chained.
	 */
	static int writeByte(final byte[] x, int p, final int v) {
		x[p++] = (byte)v;
		return p;
	}

	// Little-endian 16-bit write.
	static int writeShort(final byte[] x, int p, final short v) {
		x[p++] = (byte)v; x[p++] = (byte)(v >>> 8);
		return p;
	}

	// Little-endian 32-bit write.
	private static int writeInt(final byte[] x, int p, final int v) {
		x[p++] = (byte)v; x[p++] = (byte)(v >>> 8);
		x[p++] = (byte)(v >>> 16); x[p++] = (byte)(v >>> 24);
		return p;
	}

	// Always copies to offset 16; the position argument is ignored.
	static int writeBytes(final byte[] destination, int position, final byte[] source) {
		System.arraycopy(source, 0, destination, 16, source.length);
		return (16 + source.length);
	}

	/**
	 * Low byte first, with the sign taken from the short cast: bytes 0x34, 0x12 give 0x1234, and
	 * 0xFF, 0xFF give -1.
	 */
	static short readShort(final byte[] x, int p) {
		final int temp = (x[p++] & 0xFF) | ((x[p] & 0xFF) << 8);
		return (short)temp;
	}

	/**
	 * Little-endian 32-bit read, low byte first; the position is not returned.
	 */
	private static int readInt(final byte[] x, int p) {
		return (x[p++] & 0xFF) | ((x[p++] & 0xFF) << 8) |
			((x[p++] & 0xFF) << 16) | ((x[p] & 0xFF) << 24);
	}

	/**
	 * `commandTable` holds text ids in string table 0.
	 */
	private static String getTileName(final int cat, final int tile) {
		return getString(0, commandTable[cat][tile]);
	}

	/**
	 * Direction 2 is never blocked. In directions 0 and 3, entries 28 and 155 are blocked when
	 * Profile lacks that option or extra, and entry 35 is blocked when the script flag is clear
	 * and `byteTable[dataPos]` is 0. Entry 145 is blocked in any other direction while `active` is
	 * set, and entry 81 is blocked in directions 5 and 6 under `modeFlag`.
	 */
	private static boolean isTileBlocked(final int dir, final int cursorPosition) {
		if (dir == 2) {
			return false;
		}

		if (dir == 0 || dir == 3) {
			if (((!Profile.isOptionAvailable()) && commandTable[dir][cursorPosition] == 28) ||
				((!Profile.isExtraAvailable()) && commandTable[dir][cursorPosition] == 155)
				) {
				return true;
			}
			if (! isScriptFlagSet() && byteTable[dataPos] == 0 && commandTable[dir][cursorPosition] == 35) {
				return true;
			}
		}
		if (commandTable[dir][cursorPosition] == 145 && active) {
			return true;
		}
		if (dir == 5 || dir == 6) {
			if (commandTable[dir][cursorPosition] == 145 && active) {
				return true;
			}
			if (commandTable[dir][cursorPosition] == 81 && modeFlag) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A `keyMapC` entry of -1 means there is no hint. Otherwise sprite 27 is drawn centred at y
	 * 77, and the hint text is fitted at the same point.
	 */
	static void drawHint(final int i) {
		if (keyMapC[i] != -1) {
			font.setMode(1);
			font.setText(getString(0, keyMapC[i]));
			sprites[27].draw(graphics, 2, 0, Screen.SCREEN_WIDTH / 2, 77, 0, 0, 0);
			drawFittedText(font, graphics, getString(0, keyMapC[i]), Screen.SCREEN_WIDTH / 2, 77, 3, 100, 120, true);
		}
	}

}
