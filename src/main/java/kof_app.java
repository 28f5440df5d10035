/*
 * Sets up a MIDlet around one sprite canvas that hands painting and key events to whichever
 * registered scene is current. It also keeps small flag records in the record store and loads
 * palettes, tile images and sprite layouts from JAR resources. It draws shared screen effects: bar
 * fades, a progress pie, a letterbox and colour stripes. The fade methods share the fadeMode,
 * fadeOffset, fadeCounter and fadeStep fields. The sprite path runs loadPalette, then
 * applyPalette, then loadSprites or loadSpriteSet, each feeding the canvas or the sprites array.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class kof_app extends GameMidlet {
	/**
	 * While set, the next keyPressed turns the mapped key into a keyMask value and then clears
	 * this flag, so only one press is captured.
	 */
	public static boolean keyPending = false;
	/**
	 * Holds a single bit value set by a captured key press; any key release zeroes it.
	 */
	public int keyMask = 0;
	public int stateMenu = 0;
	public int stateLoad = 1;
	public int stateGame = 2;
	public int stateHelp = 3;
	public byte defaultSound = 1;
	public byte valueOff = 0;
	public byte toggleValue = -1;
	public byte defaultFlag = 0;
	public byte noneValue = -1;
	public int bufferWidth = 256;
	public int bufferHeight = 256;
	public int gameWidth = 176;
	public int gameHeight = 208;
	public String gameFlagsStore = "GameFlags";
	public String soundFlagsStore = "SoundFlags";
	public int initialPhase = 1;
	public int phase = 0;
	public int paletteBaseA = 200;
	public int paletteBaseB = 228;
	public int spriteIndexA = 51;
	public int spriteIndexB = 57;
	private SpriteCanvas canvas;
	private int screenWidth;
	private int screenHeight;
	private int offsetX;
	private int offsetY;
	private LoadScreen loader;
	private MenuScene menuScene;
	private BattleCanvas battleScene;
	private HelpScene helpScene;
	public Random random;
	public Font font;
	public int fontHeight;
	public int tournamentMode;
	public byte soundMode;
	public int soundFlag;
	public byte[] gameFlagsData;
	public Image[] spriteImages;
	public TileMap[] sprites;
	public Image[] loadedImages;
	public int[] palette = new int[256];
	public SoundPlayer soundPlayer = null;
	public boolean paused;
	public byte prevSound;
	/**
	 * Four 3x3 cell remaps chosen by rotation index 0..3. Index 0 swaps rows and columns, index 1
	 * reverses each row, index 2 is 8 - (3*column + row), and index 3 reverses the row order.
	 */
	public final int[][][] rotationTable = { { { 0, 3, 6 }, { 1, 4, 7 }, { 2, 5, 8 } },
			{ { 2, 1, 0 }, { 5, 4, 3 }, { 8, 7, 6 } }, { { 8, 5, 2 }, { 7, 4, 1 }, { 6, 3, 0 } },
			{ { 6, 7, 8 }, { 3, 4, 5 }, { 0, 1, 2 } } };
	public byte fadeState;
	private int fadeOffset;
	private int fadeCounter;
	private int fadeStep;
	/**
	 * 0 means the next fade call starts a new fade; 1 and 2 are the two phases of stepFadeIn or
	 * stepFadeOut. One shared field means only one fade can run at a time.
	 */
	private byte fadeMode;

	/**
	 * The load scene is registered and made current before the other scenes are built. That lets
	 * repaintScreen show it while the menu, battle and help scenes are constructed.
	 */
	public kof_app() {
		this.fadeMode = 0;
		this.initCanvas();
		this.random = new Random(System.currentTimeMillis());
		this.font = Font.getFont(0, 0, 8);
		this.fontHeight = this.font.getHeight();
		this.setFrameDelay(100);
		this.loadedImages = new Image[8];
		this.soundMode = this.defaultSound;
		this.soundFlag = this.defaultSound;
		this.paused = false;
		this.prevSound = this.defaultFlag;
		this.loader = new LoadScreen();
		this.registerScene(this.stateLoad, this.loader);
		this.switchScene(this.stateLoad);
		this.loader.startLoading();
		this.repaintScreen();
		this.menuScene = new MenuScene();
		this.battleScene = new BattleCanvas();
		this.helpScene = new HelpScene();
		this.registerScene(this.stateMenu, this.menuScene);
		this.registerScene(this.stateGame, this.battleScene);
		this.registerScene(this.stateHelp, this.helpScene);
		this.loadFlags();
	}

	private void initCanvas() {
		this.screenWidth = 176;
		this.screenHeight = 208;
		// Centres the game area on the screen; the shift by 1 halves the spare space. With both
		// areas at 176x208, both offsets are 0.
		this.offsetX = this.screenWidth - this.gameWidth >> 1;
		this.offsetY = this.screenHeight - this.gameHeight >> 1;
		this.canvas = new SpriteCanvas(this.bufferWidth, this.bufferHeight) {
			private final kof_app app = kof_app.this;

			public void paint(Graphics g) {
				this.graphics = g;
				this.directGraphics = DirectUtils.getDirectGraphics(g);
				this.app.getCurrentScene().paint(g);
			}

			public void keyPressed(int keyCode) {
				int originalKeyCode = keyCode;
				// Soft key codes -6 and -7 pass through raw; every other code is replaced by its
				// game action.
				if (keyCode != -6 && keyCode != -7) {
					keyCode = this.getGameAction(keyCode);
				}

				if (kof_app.keyPending) {
					if (keyCode == 1) {
						this.app.keyMask = 4096;
					} else if (keyCode == 6) {
						this.app.keyMask = 32768;
					} else if (keyCode == 2) {
						this.app.keyMask = 8192;
					} else if (keyCode == 5) {
						this.app.keyMask = 16384;
					} else if (keyCode == 8) {
						this.app.keyMask = 65536;
					} else if (originalKeyCode == 57) {
						this.app.keyMask = 262144;
					}

					kof_app.keyPending = false;
				}

				// The scene gets the mapped code, or the raw code for the soft keys.
				this.app.getCurrentScene().keyPressed(keyCode);
			}

			public void keyReleased(int keyCode) {
				this.app.keyMask = 0;
				this.app.getCurrentScene().keyReleased(keyCode);
			}

			public void keyRepeated(int keyCode) {
				this.app.getCurrentScene().keyRepeated(keyCode);
			}

			public void showNotify() {
				this.app.getCurrentScene().refresh();
			}
		};
	}

	public void repaintScreen() {
		this.canvas.repaint();
		// serviceRepaints blocks until paint has run, so the frame is on screen before the caller
		// goes on.
		this.canvas.serviceRepaints();
	}

	public final SpriteCanvas getCanvas() {
		return this.canvas;
	}

	public final int getScreenWidth() {
		return this.screenWidth;
	}

	public final int getScreenHeight() {
		return this.screenHeight;
	}

	public final int getOffsetX() {
		return this.offsetX;
	}

	public final int getOffsetY() {
		return this.offsetY;
	}

	/**
	 * A stored game-flags record must hold at least two bytes. Without one, two zero bytes are
	 * written to create it. The sound flag keeps defaultSound unless a record exists.
	 */
	public void loadFlags() {
		byte[] bytes = this.loadRecord(this.gameFlagsStore);
		if (bytes != null) {
			this.gameFlagsData = new byte[2];
			this.gameFlagsData[0] = bytes[0];
			this.gameFlagsData[1] = bytes[1];
		} else {
			this.gameFlagsData = new byte[2];
			this.saveRecord(this.gameFlagsData, this.gameFlagsStore);
		}

		bytes = this.loadRecord(this.soundFlagsStore);
		if (bytes != null) {
			this.soundFlag = bytes[0];
		}

	}

	public void applySound(boolean play) {
		if (this.soundMode == 1) {
		}

	}

	public void drawSprite(int id, int x, int y, int palette, boolean flip, boolean flipY) {
		// Adds the centring offsets, then narrows the coordinates to short.
		this.sprites[id].draw((short) (x + this.offsetX), (short) (y + this.offsetY), palette, true, flip, flipY);
	}

	public void drawSpriteFrame(int id, int x, int y, int palette, boolean flip, boolean flipY, int rotation) {
		this.sprites[id].draw((short) (x + this.offsetX), (short) (y + this.offsetY), palette, true, flip, flipY,
				rotation, this.rotationTable[rotation]);
	}

	/**
	 * Always writes record ID 1. In an empty store setRecord throws InvalidRecordIDException, and
	 * addRecord then creates the first record. Any other failure is swallowed, so the save is lost
	 * silently.
	 */
	public synchronized void saveRecord(byte[] data, String storeName) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);

			try {
				store.setRecord(1, data, 0, data.length);
			} catch (InvalidRecordIDException e) {
				store.addRecord(data, 0, data.length);
			}

			store.closeRecordStore();
		} catch (Exception e) {
		}

	}

	/**
	 * Opening with create set to true makes a missing store empty, which returns null just like a
	 * RecordStoreException does.
	 */
	public synchronized byte[] loadRecord(String storeName) {
		byte[] data = null;

		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() > 0) {
				data = store.getRecord(1);
			}

			store.closeRecordStore();
			return data;
		} catch (RecordStoreException e) {
			return null;
		}
	}

	public boolean loadImage(int index, String name) {
		try {
			this.loadedImages[index] = Image.createImage("/" + name + ".png");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Little-endian: {0x01,0x02,0x00,0x00} gives 0x0201 = 513. The array needs at least four
	 * bytes.
	 */
	public static int bytesToInt(byte bytes[]) {
		return (bytes[3] & 0xFF) << 24
				| (bytes[2] & 0xFF) << 16
				| (bytes[1] & 0xFF) << 8
				| bytes[0] & 0xFF;
	}

	public void toggleSound(int id) {
		// An id of -1 flips the low bit (1 becomes 0, 0 becomes 1); any other id is stored as
		// given. The result is saved as one byte.
		if (id == this.toggleValue) {
			this.soundFlag ^= 1;
		} else {
			this.soundFlag = id;
		}

		this.saveRecord(new byte[]{(byte) this.soundFlag}, this.soundFlagsStore);
	}

	public int formatLabel(int id) {
		String label = "";
		if (id != -1) {
			new StringBuffer().append("b").append(id).toString();
		}

		for (int i = 0; i < 3; ++i) {
		}

		return 1;
	}

	public void clearScreen(Graphics g) {
		// The first fill uses whatever colour is already set; the black fill then covers it.
		g.fillRect(0, 0, 176, 208);
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
	}

	public void resetFade(Graphics g) {
		this.fadeState = 0;
	}

	/**
	 * Case 0 falls through into case 1, so the first call already moves the bars. Each call adds a
	 * growing step. With step 8 the offset goes 8, 24, 48, 80, 120, 168, then 224, clamped to 208.
	 * It then holds for duration calls and returns true once, resetting fadeMode to 0.
	 */
	public boolean stepFadeIn(int step, int duration) {
		switch (this.fadeMode) {
			case 0:
				this.fadeOffset = 0;
				this.fadeCounter = 0;
				this.fadeStep = step;
				this.fadeMode = 1;
			case 1:
				this.fadeOffset += this.fadeStep;
				if (this.fadeOffset >= 208) {
					this.fadeOffset = 208;
					this.fadeMode = 2;
				} else {
					this.fadeStep += step;
				}
				break;
			case 2:
				++this.fadeCounter;
				if (this.fadeCounter >= duration) {
					this.fadeMode = 0;
					return true;
				}
		}

		return false;
	}

	/**
	 * The reverse of stepFadeIn. It starts fully covered at 208 and holds for duration calls,
	 * counting the first. Then it shrinks by growing steps: with step 8, 200, 184, 160, and so on.
	 * It returns true once the offset reaches 0 or less.
	 */
	public boolean stepFadeOut(int step, int duration) {
		switch (this.fadeMode) {
			case 0:
				this.fadeOffset = 208;
				this.fadeCounter = 0;
				this.fadeStep = -step;
				this.fadeMode = 1;
			case 1:
				++this.fadeCounter;
				if (this.fadeCounter >= duration) {
					this.fadeMode = 2;
				}
				break;
			case 2:
				this.fadeOffset += this.fadeStep;
				if (this.fadeOffset <= 0) {
					this.fadeMode = 0;
					return true;
				}

				this.fadeStep -= step;
		}

		return false;
	}

	/**
	 * Thirteen 16-unit rows span 208 units, and every value is halved when drawn. Top bars
	 * therefore reach y 104 and bottom bars mirror them from 208 upward. Row i gets
	 * fadeOffset/(i+1), capped at 16, so upper rows fill first. At offset 48, rows 0 to 2 are full
	 * and row 3 gets 12.
	 */
	public void drawFadeBars(Graphics g) {
		for (int i = 0; i < 13; ++i) {
			int rowY = i * 16;
			int barHeight = this.fadeOffset / (i + 1);
			if (barHeight >= 16) {
				barHeight = 16;
			}

			g.setColor(0);
			g.fillRect(0, rowY >> 1, 176, barHeight >> 1);
			g.fillRect(0, 208 - ((rowY >> 1) + (barHeight >> 1)), 208, barHeight >> 1);
		}

	}

	/**
	 * Only blacks a left strip and a top strip, each sized by its offset.
	 */
	public void drawLetterbox(Graphics g) {
		int left = this.offsetX;
		int top = this.offsetY;
		if (left > 0) {
			g.setColor(0);
			g.fillRect(0, 0, left, this.gameHeight);
		}

		if (top > 0) {
			g.setColor(0);
			g.fillRect(0, 0, this.gameWidth, top);
		}

	}

	public void drawColorBars(Graphics g) {
		int[] colors = new int[]{16711680, 11665441, 8781849, 5832720, 2949128};

		// Five 2-pixel stripes from y 0 down to 8, mirrored upward from y 206.
		for (int i = 0; i < 5; ++i) {
			g.setColor(colors[i]);
			g.fillRect(0, i << 1, 176, 2);
			g.fillRect(0, 206 - (i << 1), 176, 2);
		}

	}

	/**
	 * total must be non-zero because it is used as a divisor. With total 60 and current 15, angle
	 * is 90, barLength is 30 and percent is 25. Once current reaches total, overshoot =
	 * 2*(current-total) pushes the bars outward and shifts their colours, and the arc becomes a
	 * full circle.
	 */
	public void drawProgressPie(Graphics g, int total, int current, String label, boolean useStroke, boolean useOutline) {
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setClip(28, 40, 120, 125);
		int overshoot = 0;
		if (total <= current) {
			overshoot = current - total << 1;
		}

		int angle = 360 * current / total;
		int barLength = angle / 3;
		int percent = 100 * current / total;
		if (percent > 100) {
			percent = 100;
		}

		// A zero angle becomes 2 so that the arc is never empty.
		if (angle == 0) {
			angle = 2;
		}

		if (total <= current) {
			angle = 360;
		}

		g.setColor(3190576 - 266756 * overshoot);
		g.fillRect(30, 46 - overshoot, barLength, 4);
		g.fillRect(146 - barLength, 158 + overshoot, barLength, 4);
		g.fillRect(138 + overshoot, 44, 4, barLength);
		g.fillRect(34 - overshoot, 164 - barLength, 4, barLength);
		g.setColor(5308240 - 529672 * overshoot);
		if (useOutline) {
			g.fillArc(65, 105, 50, 50, 0, angle);
		}

		g.drawString(label, 88, 60, 17);
		if (useStroke) {
			g.drawString(percent + "%", 88, 85, 17);
		}

		if (useOutline) {
			g.setColor(0);
			// The black disc shares the centre (90,130) of the 50-pixel arc, which leaves a ring.
			g.fillArc(75, 115, 30, 30, 0, 360);
		}

	}

	public int getKeyMask() {
		return this.keyMask;
	}

	/**
	 * Reads the whole resource, then turns count RGB triples into palette[offset..offset+count-1].
	 * Returns -1 if the read fails and 1 otherwise.
	 */
	public int loadPalette(String resource, int offset, int count) {
		InputStream is;
		ByteArrayOutputStream output;
		try {
			is = this.getClass().getResourceAsStream(resource);
			output = new ByteArrayOutputStream();
			byte[] buffer = new byte[count * 3];
			int read;
			while ((read = is.read(buffer)) > 0) {
				output.write(buffer, 0, read);
			}

			is.close();
		} catch (Exception e) {
			return -1;
		}

		byte[] data = output.toByteArray();

		// each palette entry is stored as three RGB bytes
		for (int i = 0; i < count; ++i) {
			int color = ((data[i * 3] & 255) << 16) + ((data[i * 3 + 1] & 255) << 8) + (data[i * 3 + 2] & 255);
			this.palette[offset + i] = color;
		}

		return 1;
	}

	/**
	 * Copies already-loaded palette entries into the canvas, so loadPalette must run first for
	 * this range.
	 */
	public void applyPalette(int offset, int count) {
		for (int idx = offset; idx < offset + count; ++idx) {
			this.canvas.setPaletteColor(idx, this.palette[idx]);
		}

	}

	/**
	 * The resource name must contain a dot: the image name is taken from the text before the first
	 * dot. Byte 0 is the column count and byte 1 the row count. The length must equal 2 + 64 per
	 * tile, so a 4x3 set needs 770 bytes. Returns the tile count, or -1.
	 */
	public int loadSprites(String resource, int startIndex) {
		Image image;
		try {
			image = Image.createImage("/" + resource.substring(0, resource.indexOf(".")) + ".png");
		} catch (Exception e) {
			image = null;
		}

		ByteArrayOutputStream output;
		InputStream in;
		try {
			in = this.getClass().getResourceAsStream(resource);
			output = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];

			int read;
			while ((read = in.read(buffer)) > 0) {
				output.write(buffer, 0, read);
			}

			in.close();
		} catch (Exception e) {
			return -1;
		}

		byte[] data = output.toByteArray();
		int columns = data[0];
		int rows = data[1];
		if (data.length != 2 + (columns * rows << 6)) {
			return -1;
		}

		int imgRow = 0;
		// With an image 48 pixels tall, tilesPerColumn is 4. Tile 5 then has tileRow 1 and imgRow
		// 12, because imgRow moves on 12 after each fourth tile.
		int tilesPerColumn = image.getHeight() / 12;

		// tiles are 12x12 and laid out column by column in the image
		for (int i = 0; i < columns * rows; ++i) {
			int tileRow = i % tilesPerColumn;
			this.canvas.images[startIndex + i] = this.canvas.cropImage(image, imgRow, 12, 12, tileRow);
			if (tileRow == tilesPerColumn - 1) {
				imgRow += 12;
			}
		}

		return columns * rows;
	}

	/**
	 * Entries 0 and 1 are copied unchanged and the rest are shifted: {a, b, 3, 4} with offset 200
	 * gives {a, b, 203, 204}. The input needs at least two entries.
	 */
	public int[] offsetPalette(int[] original, int offset) {
		int[] result = new int[original.length];
		result[0] = original[0];
		result[1] = original[1];

		for (int i = 2; i < original.length; ++i) {
			result[i] = original[i] + offset;
		}

		return result;
	}

	/**
	 * Variant 1 fills sprite slots 57..61 with palette base 228; any other value fills 51..55 with
	 * base 200. Each layout is picked by loader.effectOrder[group][i].
	 */
	public int loadSpriteSet(int variant, int group) {
		int paletteBase = this.paletteBaseA;
		int spriteBase = this.spriteIndexA;
		if (variant == 1) {
			paletteBase = this.paletteBaseB;
			spriteBase = this.spriteIndexB;
		}

		for (int i = 0; i < 5; ++i) {
			this.sprites[spriteBase + i] = null;
			this.sprites[spriteBase + i] = TileMap.fromArray(this.offsetPalette(this.loader.effectLayouts[this.loader.effectOrder[group][i]], paletteBase));
			this.sprites[spriteBase + i].setRenderer(this.canvas);
		}

		return 1;
	}

	public void startApp() {
		// pauseApp below does nothing, so startApp only needs to start the loop.
		this.startLoop();
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean destroy) {
		this.notifyDestroyed();
	}
}
