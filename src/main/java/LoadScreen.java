/*
 * Shows two logos, then loads game assets one item per loop pass and returns the menu state once a
 * fade-in ends. The constructor and initLayout fix the counts, and startLoading must run before
 * runScene. runScene then moves state through 0 (logos), 1 (12 music tracks), 2 (22 PNG images), 3
 * (12 data steps), 4 (63 tile maps, then "g.spr") and 5 (fade). paint reads time, state, progress
 * and fading each frame. keyPressed either skips the logos or quits the app while in exitState.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LoadScreen extends GameScene {

    /**
     * Counts paint calls. Logos show while it is below 40, and state 0 also waits for 40 unless
     * the load flag is set.
     */
    private int time;
    private Image operatorLogo;
    private Image studioLogo;
    private int startState;
    /**
     * In this state runScene only counts timer up to 15, and a key press then calls destroyApp.
     */
    private int exitState;
    /**
     * Sprite slots 0-35 come from mapLayouts, 36-50 from propLayouts, and 51-56 and 57-62 from
     * effectLayouts. Together they fill all 63 slots of tileCount with no gap.
     */
    public int mapTileCount;
    public int propTileCount;
    public int effectTileStart;
    public int effectTileCount;
    public int extraTileStart;
    public int extraTileCount;
    public int effectPaletteOffset;
    public int extraPaletteOffset;
    public String bgName;
    public int viewWidth;
    public int viewHeight;
    /**
     * In every row the first two values multiply to the count of indices that follow, e.g. {3, 2,
     * ...} is followed by six, {4, 2, ...} by eight.
     */
    public final int mapLayouts[][] = {
            { 3, 2, 0, 1, 4, 5, 8, 9 }, { 3, 1, 2, 6, 10 }, { 3, 1, 3, 7, 11 }, { 2, 2, 37, 38, 41, 42 },
            { 4, 2, 15, 31, 19, 35, 23, 39, 27, 43 }, { 3, 3, 12, 13, 14, 16, 17, 18, 20, 21, 22 },
            { 3, 3, 24, 25, 26, 28, 29, 30, 32, 33, 34 }, { 1, 1, 36 }, { 1, 1, 40 }
    };
    public final int propLayouts[][] = {
            { 1, 1, 14 }, { 1, 1, 0 }, { 1, 1, 1 }, { 2, 1, 2, 4 }, { 1, 1, 6 }, { 1, 1, 7 }, { 2, 1, 8, 10 },
            { 1, 1, 3 }, { 1, 3, 18, 19, 20 }, { 1, 3, 21, 22, 23 }, { 1, 1, 16 }, { 1, 1, 17 }, { 1, 1, 5 },
            { 1, 1, 15 }, { 2, 2, 12, 13, 9, 11 }
    };
    /**
     * loadTile reads only row 0, which maps offsets 0 to 5 straight to effectLayouts rows 0 to 5.
     */
    public final int effectOrder[][] = {
            { 0, 1, 2, 3, 4, 5 }, { 0, 1, 6, 7, 8, 21 }, { 0, 1, 9, 10, 11, 21 }, { 12, 13, 14, 15, 16, 21 },
            { 0, 1, 17, 21, 21, 21 }, { 0, 1, 17, 11, 21, 21 }, { 0, 1, 18, 19, 20, 21 }
    };
    public final int effectLayouts[][] = {
            { 3, 3, 0, 1, 6, 2, 3, 8, 4, 5, 10 }, { 3, 3, 7, 12, 13, 9, 14, 15, 11, 16, 17 },
            { 3, 1, 18, 20, 22 }, { 2, 1, 19, 21 }, { 4, 1, 24, 26, 25, 27 }, { 1, 1, 23 }, { 1, 3, 18, 19, 20 },
            { 2, 3, 22, 23, 26, 24, 25, 27 }, { 1, 1, 21 }, { 2, 3, 18, 19, 22, 20, 21, 23 }, { 1, 3, 24, 25, 26 },
            { 1, 1, 27 }, { 3, 4, 9, 0, 1, 9, 6, 2, 3, 10, 8, 4, 5, 9 }, { 1, 1, 10 }, { 1, 1, 7 },
            { 3, 3, 24, 12, 13, 26, 14, 15, 9, 16, 17 }, { 3, 3, 25, 18, 19, 27, 20, 21, 9, 22, 23 },
            { 3, 3, 18, 19, 24, 20, 21, 26, 22, 23, 25 }, { 1, 1, 18 }, { 1, 1, 19 }, { 2, 2, 20, 21, 22, 23 },
            { 1, 1, 0 }
    };
    /**
     * initLayout sets these to 1 to 5, the same values as the literal case labels in runScene, so
     * both must change together.
     */
    private int stateLoadMusic;
    private int stateLoadImages;
    private int stateCountData;
    private int stateLoadTiles;
    private int stateFinish;
    public int trackCount;
    public int imageCount;
    public int dataCount;
    public int tileCount;
    private int trackIndex;
    private int progressTop;
    private int progressLeft;
    private int progressMax;
    private int progressStep;
    private int progress;
    /**
     * Set to 1 in state 5. runScene then steps the fade until it ends, and paint draws fade bars
     * while it is set.
     */
    private byte fading;
    private int timer;
    private kof_app app;
    private int result;
    private SpriteCanvas canvas;
    private int state;
    /**
     * Makes the next post-logo paint fill the whole screen black once, then it is cleared. The
     * constructor and refresh set it.
     */
    private boolean clearScreen;
    private int imageIndex;
    private int dataIndex;
    private int tileIndex;

    private final String bgStrings[] = { "bg00", "bg01", "bg02", "bg10", "bg11", "bg12" };
    private final int[] bgSizes = { 2902, 1925, 3257, 2158, 3550, 2053 };

    public LoadScreen() {
        this.app = null;
        this.time = 0;
        this.operatorLogo = null;
        this.studioLogo = null;
        this.startState = 0;
        this.exitState = -10;
        this.canvas = null;
        this.clearScreen = true;
        try {
            // A missing image is swallowed here and leaves that logo null.
            this.operatorLogo = Image.createImage("/cmcc.png");
            this.studioLogo = Image.createImage("/snk.png");
        } catch (Exception e) {
        }
        this.mapTileCount = 36;
        this.propTileCount = 14;
        this.effectTileStart = 51;
        this.effectTileCount = 6;
        this.extraTileStart = 57;
        this.extraTileCount = 6;
        this.effectPaletteOffset = 200;
        this.extraPaletteOffset = 228;
        this.bgName = "";
        this.viewWidth = 176;
        this.viewHeight = 208;
        // Sets the state ids and item counts that totalCount and the progress math depend on.
        initLayout();
    }

    public void refresh() {
        this.clearScreen = true;
        this.app.repaintScreen();
    }

    public int runScene() {
        this.state = this.startState;
        while (true) {
            // A nonzero throttle skips the pass, so at most one item loads per allowed frame.
            if (this.app.throttle() != 0) {
                continue;
            }
            // result stays negative while loading. Once state 5 has faded in, result becomes
            // stateMenu and the loop returns it.
            if (this.result < 0) {
                if (this.fading == 1) {
                    // Repaint until the fade reports done, then clear fading.
                    if (!this.app.stepFadeIn(4, 2)) {
                        this.app.repaintScreen();
                        continue;
                    }
                    this.result = this.app.stateMenu;
                    this.fading = 0;
                }
                switch (this.state) {
                    case 1:
                        updateProgress();
                        if (this.app.soundPlayer == null) {
                            this.app.soundPlayer = new SoundPlayer(this.app);
                        }
                        // trackIndex runs 0 to 11. After the last track the other indices are
                        // reset so state 2 starts from image 0.
                        this.app.soundPlayer.loadTrack(this.trackIndex);
                        this.trackIndex++;
                        if (this.trackIndex >= this.trackCount) {
                            this.imageIndex = 0;
                            this.dataIndex = 0;
                            this.tileIndex = 0;
                            this.state = this.stateLoadImages;
                        }
                        this.app.repaintScreen();
                        break;

                    case -10: {
                        // Capped at 15, so keyPressed's test timer == 15 holds from the fifteenth
                        // pass on.
                        this.timer++;
                        if (this.timer >= 15) {
                            this.timer = 15;
                        }
                        this.app.repaintScreen();
                        break;
                    }
                    case 0: {
                        // Resets timer and waits for time to reach 40 unless hasLoadFlag returns
                        // true.
                        this.timer = 0;
                        if (hasLoadFlag()) {
                            this.state = this.stateLoadMusic;
                        } else if (this.time >= 40) {
                            this.state = this.stateLoadMusic;
                        }
                        this.app.repaintScreen();
                    }
                        break;

                    case 2:
                        updateProgress();
                        // loadSprite returns the next index on success. On failure it returns the
                        // same index and has already switched state.
                        this.imageIndex = loadSprite(this.imageIndex);
                        this.app.repaintScreen();
                        if (this.imageIndex >= this.imageCount) {
                            this.state = this.stateCountData;
                        }
                        break;
                    case 3:
                        updateProgress();
                        // Loads nothing. It only advances the index so the data count moves the
                        // progress bar.
                        this.dataIndex = nextIndex(this.dataIndex);
                        this.app.repaintScreen();
                        if (this.dataIndex >= this.dataCount) {
                            this.state = this.stateLoadTiles;
                        }
                        break;
                    case 4:
                        updateProgress();
                        this.tileIndex = loadTile(this.tileIndex);
                        this.app.repaintScreen();
                        if (this.tileIndex >= this.tileCount) {
                            // All 63 sprites exist by now, so prepareTiles can set a renderer on
                            // each one.
                            prepareTiles();
                            this.app.loadSprites("g.spr", 176);
                            this.state = this.stateFinish;
                            // Forced to the maximum because the rounded sum in updateProgress
                            // reaches only 86 of 89.
                            this.progress = this.progressMax;
                        }
                        break;
                    case 5:
                        this.fading = 1;
                        // Slows the frame rate for the fade. The next pass calls stepFadeIn.
                        this.app.setFrameDelay(100);
                        break;
                }
                continue;
            }
            onFinishedLoad();
            return this.result;
        }
    }

    /**
     * Builds sprite i from a layout row shifted by a palette offset. For example, i = 20 uses
     * mapLayouts[20 % 9] = mapLayouts[2] with offset (20 / 9) * 44 = 88.
     */
    private int loadTile(int i) {
        if (i < this.mapTileCount) {
            this.app.sprites[i] = TileMap.fromArray(this.app.offsetPalette(this.mapLayouts[i % 9], (i / 9) * 44));
        } else if (i >= this.mapTileCount && i <= this.mapTileCount + this.propTileCount) {
            // The bound is inclusive, so i runs 36 to 50 and reads propLayouts rows 0 to 14, all
            // with offset 176.
            this.app.sprites[i] = TileMap.fromArray(this.app.offsetPalette(this.propLayouts[i - this.mapTileCount], 176));
        } else if (i >= this.effectTileStart && i < this.effectTileStart + this.effectTileCount) {
            // For example, i = 53 reads effectOrder[0][2] = 2, giving effectLayouts[2] with offset
            // 200. i = 59 takes the same row with offset 228 in the next branch.
            this.app.sprites[i] = TileMap
                    .fromArray(this.app.offsetPalette(this.effectLayouts[this.effectOrder[0][i - this.effectTileStart]],
                            this.effectPaletteOffset));
        } else if (i >= this.extraTileStart && i < this.extraTileStart + this.extraTileCount) {
            this.app.sprites[i] = TileMap
                    .fromArray(this.app.offsetPalette(this.effectLayouts[this.effectOrder[0][i - this.extraTileStart]],
                            this.extraPaletteOffset));
        }
        // The index always advances, even when no branch matched.
        return i + 1;
    }

    /**
     * Hands the canvas to every sprite. This needs all tileCount slots filled, which loadTile
     * ensures by the time state 4 ends.
     */
    private void prepareTiles() {
        int i = 0;
        while (i < this.tileCount) {
            this.app.sprites[i].setRenderer(this.canvas);
            i++;
        }
    }

    /**
     * Reads the stored "DL_FLAG" record. A missing record gives false, and otherwise the decoded
     * int must equal 73730.
     */
    private boolean hasLoadFlag() {
        byte key[] = this.app.loadRecord("DL_FLAG");
        if (key == null) {
            return false;
        }
        return kof_app.bytesToInt(key) == 73730;
    }

    private int nextIndex(int i) {
        return i + 1;
    }

    /**
     * Loads "/0.png" to "/21.png" into spriteImages, which startLoading sized to imageCount. On
     * failure the index stays put and state goes back to stateLoadMusic.
     */
    private int loadSprite(int i) {
        try {
            this.app.spriteImages[i] = Image.createImage("/" + i + ".png");
        } catch (Exception e) {
            this.state = this.stateLoadMusic;
            return i;
        }

        return i + 1;
    }

    private void onFinishedLoad() {
    }

    /**
     * totalCount = 12 + 22 + 12 + 63 = 109, so stepPerItem = 89 / 109 = 0 and stepRemainder = 89.
     */
    private void initLayout() {
        this.stateLoadMusic = 1;
        this.stateLoadImages = 2;
        this.stateCountData = 3;
        this.stateLoadTiles = 4;
        this.stateFinish = 5;
        this.trackCount = 12;
        this.imageCount = 22;
        this.dataCount = 12;
        this.tileCount = 63;
        this.progressTop = 16;
        this.progressLeft = 79;
        this.progressMax = 89;
        this.progressStep = 3;
        this.totalCount = this.trackCount + this.imageCount + this.dataCount + this.tileCount;
        this.stepPerItem = this.progressMax / this.totalCount;
        this.stepRemainder = this.progressMax % this.totalCount;
        this.progress = 0;
    }

    /**
     * Each call advances time. Frames 1 to 19 show the operator logo, frames 20 to 39 the studio
     * logo, and later frames the progress screen.
     */
    public void paint(Graphics g) {
        this.time++;
        if (this.time < 40) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, 176, 208);
            if (this.time < 20) {
                g.drawImage(this.operatorLogo, 28, 44, 0);
            } else {
                g.drawImage(this.studioLogo, 0, 16, 0);
            }
        } else {
            // Fills the full screen, not just the view, so the area outside the offset view starts
            // black.
            if (this.clearScreen) {
                g.setColor(0);
                g.fillRect(0, 0, this.app.getScreenWidth(), this.app.getScreenHeight());
                this.clearScreen = false;
            }
            // Limits drawing to the 176x208 view and moves the origin to its offset, so later
            // draws use view coordinates.
            g.setClip(this.app.getOffsetX(), this.app.getOffsetY(), this.viewWidth, this.viewHeight);
            g.translate(this.app.getOffsetX(), this.app.getOffsetY());
            if (this.state > 0) {
                // Once loading has started the studio logo is no longer drawn, so its image is
                // dropped.
                this.studioLogo = null;
                this.app.drawProgressPie(g, this.progressMax, this.progress, "加载中...", true, true);
            }
            if (this.fading == 1) {
                this.app.drawFadeBars(g);
            }
            this.app.drawLetterbox(g);
            this.canvas.onPointerMove(0, 0);
        }
    }

    /**
     * Quits only in exitState after timer has reached 15. Any other key press jumps time to 40 to
     * end the logos.
     */
    public void keyPressed(int i) {
        if (this.state == this.exitState && this.timer == 15) {
            this.app.destroyApp(true);
        } else {
            this.time = 40;
        }
    }

    public void keyRepeated(int i) {
    }

    public void keyReleased(int i) {
    }

    public void startLoading() {
        // This must run before runScene. It sets result to -1 so the loop runs, and sizes
        // spriteImages to imageCount and sprites to tileCount.
        this.app = (kof_app) getApp();
        this.canvas = this.app.getCanvas();
        this.result = -1;
        this.state = 0;
        this.app.spriteImages = new Image[this.imageCount];
        this.app.sprites = new TileMap[this.tileCount];
        this.fading = 0;
        Display d = Display.getDisplay(this.app);
        // Switches the display to the game canvas only if it is not already shown.
        if (d.getCurrent() != this.canvas) {
            d.setCurrent(this.canvas);
        }
    }

    private int totalCount;
    private int stepPerItem;
    private int stepRemainder;

    // Progress is the share of all items loaded so far, spread over progressMax
    private void updateProgress() {
        // Since stepPerItem is 0, each group adds floor(n * 89 / 109). With everything loaded that
        // is 9 + 17 + 9 + 51 = 86. updateProgress runs before each item loads, so the value lags
        // one item behind.
        this.progress = this.trackIndex * this.stepPerItem;
        this.progress += (this.trackIndex * this.stepRemainder) / this.totalCount;
        this.progress += this.imageIndex * this.stepPerItem;
        this.progress += (this.imageIndex * this.stepRemainder) / this.totalCount;
        this.progress += this.dataIndex * this.stepPerItem;
        this.progress += (this.dataIndex * this.stepRemainder) / this.totalCount;
        this.progress += this.tileIndex * this.stepPerItem;
        this.progress += (this.tileIndex * this.stepRemainder) / this.totalCount;
    }

}
