/*
 * Runs a two-on-two ball match as one state machine. runScene calls initGame and then repaints in
 * a loop. paint dispatches on state to a routine that both advances logic and draws, and
 * keyPressed routes keys to per-state handlers or to queued keyFlags. A session goes from the
 * opening fade (0), image loading (19), character selection (17), fighter loading (20) and,
 * outside tournament mode, the difficulty screen (4) into the round intro (21, 12) and play, where
 * state 15 pauses between rallies and 16 takes input. Each play frame runs two half-steps of
 * updateBall followed by chooseMove for fighters 0 to 3, fed by collectPartnerFlags and
 * collectEnemyFlags. Points and knockouts pass through addPoint and checkRoundEnd to match end
 * (13), the ending (14) and the continue, result and closing screens, and setScreen and resetRound
 * reset the shared fields.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All match data lives in instance fields. Fighter index 0 is the player, 1 the player's partner,
 * and 2 and 3 the opposing lead and partner, with team = index >> 1. Positions are fixed point
 * with 8 fraction bits, so x >> 8 is pixels. Team 0 plays at positive x and team 1 at negative x,
 * and drawPart mirrors world x so a larger x appears further left on screen.
 */
public class BattleCanvas extends GameScene {
    /**
     * Read by keyPressed: while true, key -7 sets backRequested for takeMenuInput instead of
     * leaving the scene. takeMenuInput's cancelMode sets or clears it on each confirm.
     */
    private boolean canGoBack = false;
    /**
     * Gate for the pause key -6. drawIntro sets it when play starts; setScreen(13), pause entry 2
     * and clearPauseAllowed at scene exit clear it.
     */
    private boolean pauseAllowed = false;
    /**
     * Null until initGame casts getApp() to kof_app, which runScene does before its loop; almost
     * every draw and AI path reaches through it for sprites, sound and random numbers.
     */
    private kof_app app;
    /**
     * Stays -1 while the scene runs. runScene returns it once it is non-negative; drawClosing and
     * key -7 on the selection screen set it to app.stateMenu.
     */
    private int exitCode;
    /**
     * When set, the next paint clears the whole device screen before clipping to the 176 by 208
     * game area; initGame and refresh set it.
     */
    private boolean needsRedraw;
    /**
     * Screen id that paint and keyPressed dispatch on. After initGame sets -1, every change goes
     * through setScreen.
     */
    private byte state;
    /**
     * State left by the latest setScreen call; returnToPrevScreen re-enters it when the pause menu
     * resumes play.
     */
    private byte prevState;

    /**
     * Menu progress shared by the pause, difficulty, continue and result screens: 0 on entry, 1
     * while the key handlers accept input, 2 once a choice is confirmed and the draw routine acts
     * on it.
     */
    private byte menuStep;
    /**
     * Highlighted menu entry: 0..2 in the pause menu, 0..1 on the continue screen.
     */
    private byte menuIndex;
    /**
     * Camera offset in pixels, added by drawPart and drawSky. updateBall eases it a quarter of the
     * way toward half the ball's pixel x on each step; drawRoundIntro drives it directly for its
     * pan.
     */
    private int scrollX;

    /**
     * Sub-step of both loading screens: 0 allocates, 1 loads one item per frame, 2 holds the full
     * progress pie.
     */
    private int loadStep;
    private int loadIndex;
    private int loadTotal;
    /**
     * Chosen on the continue and ending screens; drawClosing reads it to restart at state 0 with
     * cleared scores, or to leave the scene through exitCode.
     */
    private boolean continueChosen;
    /**
     * Set by checkRoundEnd when a team gets its second round win; drawEnding picks the title, the
     * quote speaker, the colors and the banner from it.
     */
    private boolean playerWon;
    /**
     * Tournament stage reached, 0..4. drawOpening sets the enemy skill to stageStep + 2 and picks
     * stage row stageStep, and drawEnding advances it after each won match.
     */
    private int stageStep;
    /**
     * Points per team in the current round; 10 wins the round in checkRoundEnd, and drawHud draws
     * tens and units.
     */
    private int[] scores;
    private byte[] dirtyFlags;
    /**
     * Special meter per team. strikeFighter adds 1 per spike during play, capped at maxEnergy;
     * when it is full, attackFighter spends it on a lead's special.
     */
    private int[] comboMeter;
    /**
     * Capacity of comboMeter per team, taken from fighterStats[type][1] of the team lead in
     * drawRoundIntro; it is not a health value.
     */
    private int[] maxEnergy;
    /**
     * Cleared by takeTurn when a team goes past three touches, so strikeFighter and attackFighter
     * stop before launching the ball; resetRound sets it again.
     */
    private boolean attackOpen;
    /**
     * Frames left on app.applySound(true). startSoundTimer only starts when this is negative, and
     * from initGame's 0 the first tickSound moves it to -1 without calling applySound(false).
     */
    private int soundTimer;
    /**
     * Frame counter reused by the intro count, knockout flash, match end and ending screens;
     * setScreen zeroes it for states 12, 13 and 23.
     */
    private int introTimer;
    private int endTimer;
    /**
     * Slide offset of the ending screen: drawEnding holds it at -30, then raises it to 60 before
     * it accepts the confirm key.
     */
    private int scrollY;
    /**
     * Team that scored last (addPoint); setupServe hands that team the serve, and drawIntro sets
     * it to 0 for a round's first serve.
     */
    private byte lastScorer;
    /**
     * Frames of automatic play in state 15 before the next serve. takeTurn awards a fault point
     * only while it is 0, so no point comes out of that pause.
     */
    private byte roundTimer;
    /**
     * Ball position and velocity in 8.8 fixed point with y pointing up; each physics step adds the
     * velocity, and 1536 (6 px) is the floor height.
     */
    private int ballX;
    private int ballY;
    private int velX;
    private int velY;
    /**
     * Landing x chosen by the latest setBallTarget; the AI walks its fighters toward it and
     * chooseMove measures set reach from it.
     */
    private int targetX;
    /**
     * Zone of the ball after the previous updateBall step, used to notice a crossing of x = 0 low
     * down.
     */
    private int lastZone;
    /**
     * Steps left in the current flight, counted down once per updateBall and held at 0; special
     * motions and AI timing read it.
     */
    private int flightFrames;
    /**
     * Force of the last launch. 1 marks a soft ball (serve, set, rebound or a ball that landed),
     * on which pickMove always returns true. Above 1, a fighter in reach without an action press
     * receives it automatically, and 63 or more lets the ball cross x = 0 low down.
     */
    private int power;
    /**
     * Set when the ball lands during play, after a fourth-touch fault, or when a lead's energy
     * reaches 0. It blocks input in drawBattle and every touch in chooseMove, and it enables
     * scoring in updateBall.
     */
    private boolean knockedOut;
    /**
     * -1 for ordinary flight; otherwise the fighter type of the lead whose special is in play,
     * which picks the ball motion in updateBall and the damage and drawing paths.
     */
    private byte moveType;
    /**
     * Fighter type of the last spiker or special user; drainEnergy and spendEnergy look up damage
     * in its fighterStats row.
     */
    private int attackerType;
    /**
     * Counts setBallTarget calls since resetRound, capped at 2. Airborne spikes, specials and lobs
     * need 2, so the serve toss alone never enables them.
     */
    private int readyCount;
    /**
     * Player-only cooldown for row turns: a turn (state 7) can start only at 0, which then sets it
     * to 15 calls.
     */
    private int guardTimer;
    /**
     * Row values 0 or 1 compared with sideOf: facing is the row of the last toucher and aimSide
     * the row the ball is sent to. canAct lets a fighter touch only when both agree and the
     * fighter stands on that row, and updateBall copies aimSide into facing near the end of a
     * flight and on landing.
     */
    private int facing;
    private int aimSide;
    /**
     * Flight length minus 2 at launch, at least 1; shadowShift divides by it to slide the ball's
     * shadow between rows.
     */
    private int settleTimer;
    /**
     * Touch count the team 1 AI waits for before it jumps to attack; rolled by rollPickDelay.
     */
    private int pickDelay;
    /**
     * Frames of the special's ripple intro. While it is non-zero drawBattle skips physics and
     * draws drawRipple, counting it down once per frame.
     */
    private int rippleTimer;
    /**
     * Last three ball pixel positions, newest first, drawn as a trail behind a special ball.
     */
    private int[] trailX;
    private int[] trailY;
    /**
     * True from setupServe until the first set, which then uses the serve landing rule; airborne
     * spikes are refused while it is set.
     */
    public boolean firstAttack;
    /**
     * Set when the ball lands, so the second updateBall of that frame does nothing; the frame
     * routines clear it before their physics.
     */
    public boolean ballPaused;

    /**
     * Per-fighter position and velocity in the same fixed point as the ball; chooseMove integrates
     * them.
     */
    private int[] fighterX;
    private int[] fighterY;
    private int[] fighterVelX;
    private int[] fighterVelY;
    /**
     * Fighter action: 0 standing, 1 airborne, 2 thrown back after receiving a powered ball, 3
     * down, 4 setting, 5 spiking, 6 special windup, 7 turning rows, 8 special in progress. It also
     * indexes poseSizes for the ground height.
     */
    private byte[] fighterState;
    /**
     * Calls left before a fighter may touch again; a touch also waits for the partner's cooldown
     * to reach 0.
     */
    private byte[] cooldown;
    /**
     * Calls a fighter stays down in state 3, from downTime.
     */
    private int[] hangTime;
    /**
     * Touches by each team in the current possession; takeTurn increments one entry and zeroes the
     * other.
     */
    private byte[] pressCount;
    /**
     * AI skill 0..6 per fighter, indexing hitChance, counterChance and rollPickDelay. Slots 2 and
     * 3 follow the difficulty screen or the tournament stage.
     */
    private byte[] fighterSkill;
    /**
     * Row 0 or 1 a fighter stands on; it starts as index & 1 and flips when a turn (state 7)
     * finishes.
     */
    private int[] sideOf;
    private int[] homeSide;
    /**
     * Turn animation step 0..5, indexing poseFrames and raising the fighter's shadow.
     */
    private int[] poseStep;
    /**
     * Idle bob counter cycling 0..7; drawFighters lowers the standing body by wobble >> 2.
     */
    private int[] wobble;

    /**
     * Character type 0..6 per fighter slot. Selection keys reach 0..5; type 6 comes only from a
     * locked pick or a tournament stage row.
     */
    private int[] fighterTypes;
    /**
     * 1 when an opponent has the same type as a player fighter; drawFighterLoading then loads the
     * palette file ending in 1.
     */
    private int[] sameTeam;
    /**
     * Counter for the special animation in state 8, advanced once per frame; each type uses its
     * own range.
     */
    private int[] attackCount;
    /**
     * Health per fighter, filled from fighterStats[type][0] at each round start. A lead at 0 ends
     * the round, while partners at 0 are given 6 by resetRound.
     */
    private int[] energy;
    /**
     * Player stamina: drawBattle and drawRoundEnd subtract 10 in a frame with meterDraining, else
     * add 1, clamped to 0..meterMax. The player can set or spike only while it is above 0.
     */
    private int meter;
    /**
     * Cap of meter from meterCaps for the player's type: column 0 in normal play, column 1 after a
     * special; lowering the cap also cuts meter down to it.
     */
    private int meterMax;
    /**
     * 0 or 1, matching the meterCaps column in use; drawHud paints the stamina bar in its second
     * color when 1.
     */
    private int meterMode;
    /**
     * Set by chooseMove when the player presses action, and cleared by drawBattle and drawRoundEnd
     * at each frame start and after a successful touch, so only missed presses drain stamina.
     */
    public boolean meterDraining;
    /**
     * Per-type stats: [0] full energy, [1] combo meter capacity, [2] damage to a fighter receiving
     * a normal ball, [3] special damage, a quarter of which is also the cost of touching a special
     * ball, [4] base spike flight in steps, [5] walk speed per call. Example: type 6 has 80 energy
     * and walks 900 per call.
     */
    private final int[][] fighterStats = {
        {60, 6, 6, 20, 5, 750}, {50, 6, 7, 25, 5, 750}, {65, 8, 8, 30, 6, 650},
        {50, 5, 2, 30, 5, 800}, {50, 6, 6, 20, 4, 900}, {60, 6, 5, 25, 6, 800},
        {80, 5, 10, 40, 4, 900}
    };
    /**
     * Per player-type stamina caps: [0] in normal play, [1] after the player's own special.
     */
    private final int[][] meterCaps = {
        {50, 20}, {50, 20}, {60, 30}, {60, 30},
        {60, 30}, {60, 30}, {50, 20}
    };
    /**
     * Starting x per fighter index, team 0 positive and team 1 negative; 7500 is about 29 px from
     * the centre line.
     */
    private int[] homeX = {7500, 20000, -7500, -20000};
    /**
     * guardX and edgeX are the x limits the AI walk rules check while a fighter follows targetX.
     */
    private int[] guardX = {2000, 16000, -2000, -16000};
    private int[] edgeX = {30000, 30000, -13000, -30000};
    /**
     * Set landing x per team, indexed by that team's touch count before takeTurn adds 1: the first
     * two stay on the team's own side, the third goes to the opponent's.
     */
    private int[][] pushX = {{13000, 10000, -25000, -25000}, {-13000, -10000, 25000, 25000}};
    /**
     * Body {width, height} per fighter state; chooseMove's ground height is half the height in
     * fixed point, e.g. 24 gives 12 px, or 3072. States 8 and above rest at 0.
     */
    private int[][] poseSizes = {{16, 24}, {16, 24}, {24, 10}, {24, 10}, {16, 24}, {16, 24}, {16, 24}, {16, 24},
        {0, 0}, {0, 0}, {0, 0}, {0, 0}
    };
    /**
     * Step of drawRoundIntro; every full setScreen entry sets it back to 0.
     */
    private int roundIntroPhase;
    /**
     * Ending hint chosen by drawEnding after the final stage: 0 for a first clear without
     * continues, 1 after continuing, 2 otherwise; drawResultMenu shows two hint lines for 0 and 1.
     */
    private int endingType;
    /**
     * 30 rows of segment ids into segmentRects, 0 meaning nothing; drawSegmentDigit draws one
     * pixel row of the figure per entry.
     */
    public final int[][] digitShapes = {
            {0}, {0}, {0}, {0}, {0}, {1, 2, 3, 4}, {1, 2, 3, 4}, {1, 5, 6}, {7, 8, 5, 9, 10},
            {7, 8, 5, 11, 12}, {7, 8, 2, 3, 13, 14}, {7, 8, 2, 3, 15, 14}, {7, 8, 2, 3, 16}, {7, 8, 2, 3, 16},
            {1, 2, 3, 16}, {1, 2, 3}, {1, 2, 3, 16}, {7, 8, 17, 18, 16}, {7, 8, 19, 16}, {7, 8, 20, 21, 22},
            {7, 8, 20, 21, 22}, {7, 8, 19, 21, 22}, {7, 8, 23, 21, 22}, {7, 8, 17, 18, 16}, {24, 8, 2, 3, 16},
            {24, 8, 2, 3, 16}, {0}, {0}, {0}, {0}
    };
    /**
     * {x offset, width} of each horizontal run used by digitShapes; entry 0 is never drawn.
     */
    public final int[][] segmentRects = {
            {-1, -1}, {0, 20}, {25, 3}, {31, 3}, {38, 3}, {24, 11}, {37, 4}, {2, 4}, {14, 4}, {37, 3},
            {42, 3}, {36, 4}, {42, 4}, {36, 3}, {43, 3}, {35, 4}, {35, 12}, {25, 4}, {30, 4}, {26, 7},
            {27, 5}, {35, 3}, {44, 3}, {25, 9}, {0, 6}
    };
    /**
     * Line segments {x1, y1, x2, y2} around the point (60, 15), which drawSegments scales and
     * places.
     */
    private final int[][] lineSegments = {
            {2, 3, 22, 3}, {0, 10, 23, 10}, {1, 14, 1, 23}, {1, 23, 22, 23}, {12, 0, 12, 23}, {22, 14, 22, 23},
            {33, 0, 29, 11}, {32, 7, 32, 23}, {36, 0, 45, 0}, {39, 1, 36, 8}, {36, 9, 46, 9}, {43, 3, 46, 10},
            {36, 15, 45, 15}, {35, 22, 46, 22}, {41, 10, 41, 21}, {49, 1, 49, 19}, {53, 0, 53, 23}, {49, 23, 53, 23}
    };
    /**
     * Two-line quote per fighter type; drawEnding shows the winning lead's lines.
     */
    private String[][] messages = {
            {"背负着历史使命的我", "是绝不能败的！"},
            {"永远地抬头仰望", "那月亮和我吧!"},
            {"欢迎随时回来再战!", ""},
            {"我是麻宫雅典娜~!", "以后请多多支持哩♪"},
            {"神出鬼没，变幻自在", "这就是不知火流哟!"},
            {"状态大好，", "这气势是停不了哟!"},
            {"哈！你们的徒劳反抗，", "使我觉得太有意思啦!"}};
    /**
     * Hit spark: frames left (set to 4 by sets, receives and spikes) and pixel position;
     * drawFighters spreads it as the timer drops.
     */
    private int sparkTimer;
    private int sparkX;
    private int sparkY;
    /**
     * Offset for the marker drawn by drawFighters as part 44 + ballFrame; set to 1 when a ball of
     * power 63 or more crosses x = 0 low, and reset by initGame and drawRoundIntro.
     */
    private int ballFrame;
    /**
     * Paint count mod 256 from runScene; drawHud blinks a full combo bar on even values.
     */
    private int frameTick = 0;
    /**
     * Scroll phase 0..175 of the selection screen's backdrop.
     */
    private int scrollBg = 0;
    /**
     * Shared counter: the slide step 1..4 of the selection portraits, and the frames a type 3
     * special has held the ball.
     */
    private int phaseCount = 0;
    /**
     * When set, paint covers the finished frame with flashColor once, then clears the flag and
     * resets the color to white.
     */
    private boolean flashPending = false;
    private int flashColor;
    /**
     * Set by key -7 while canGoBack is true; takeMenuInput consumes it.
     */
    public boolean backRequested = false;
    /**
     * Asset cache keys, -1 meaning unknown: [0..3] sprite type per slot, [4] label id, [5] stage
     * backdrop id, [8..11] palette key per slot, [14] and [15] the lead images. A matching key
     * lets drawFighterLoading skip that reload.
     */
    public int[] loadMarks;
    /**
     * Backdrop file id from stageTable column 2; id 1 also hides loadedImages[3] in drawSky.
     */
    public int stageBgId = 0;
    /**
     * Device offset of the 176 by 208 game area, refreshed by every paint.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Rounds won per team, held at most 2; drawHud draws one pip per win.
     */
    public int[] roundWins;
    /**
     * Finished rounds this match, held at 2; drawRoundIntro picks its caption from it and plays
     * the long pan only when it is 0.
     */
    public int roundsPlayed;
    /**
     * Tournament stage rows {enemy type, enemy type, stageBgId, stageIndex}.
     */
    public final int[][] stageTable = {{2, 4, 0, 0}, {3, 5, 0, 1}, {1, 0, 0, 2}, {0, 1, 0, 3}, {6, 1, 1, 4}};
    /**
     * Sky color index for drawSky; only 0..3 get a filled sky.
     */
    public int stageIndex;
    /**
     * Random 0..19, rolled when applyKick launches move 3; the enemy lead releases a held type 3
     * special once phaseCount reaches it.
     */
    public int idleLimit;
    /**
     * True from a scored point until setupServe, so the same rally cannot score twice or run
     * checkRoundEnd twice.
     */
    public boolean roundEnding;
    /**
     * Percent chance by skill that the AI acts on a powered ball; pickMove uses counterChance
     * instead while a special ball is in play.
     */
    private int[] hitChance = {20, 35, 50, 70, 80, 90, 100, 100};
    private int[] counterChance = {0, 5, 20, 25, 30, 40, 50, 50};
    /**
     * Two {x, y, w, h} rectangles per decimal digit; drawScoreDigit fills entries 2d and 2d + 1.
     */
    public final int[][] partRects = {
            {2, 2, 2, 2}, {2, 4, 2, 2}, {0, 0, 3, 8}, {5, 0, 1, 8}, {0, 2, 4, 1}, {2, 5, 4, 1}, {0, 2, 4, 1}, {0, 5, 4, 1}, 
            {2, 0, 2, 3}, {0, 5, 4, 3}, {2, 2, 4, 1}, {0, 5, 4, 1}, {2, 2, 4, 1}, {2, 5, 2, 1}, {0, 2, 4, 3}, {0, 5, 4, 3}, 
            {2, 2, 2, 1}, {2, 5, 2, 1}, {2, 2, 2, 1}, {0, 5, 4, 1}
    };
    /**
     * Per-type {x, y} shift of the airborne arm sprite.
     */
    public final int[][] handOffsets = {{0, 0}, {4, 2}, {0, 0}, {3, 0}, {2, 0}, {2, 0}, {4, 3}};
    /**
     * Turn animation heights toward row 0 and row 1, indexed by poseStep.
     */
    private final int[][] poseFrames = {{8, 11, 13, 14, 15, 15, 14, 12}, {12, 14, 14, 14, 13, 11, 8, 4}};
    /**
     * Height of the black bars during drawRoundIntro's reveal.
     */
    public int slideY;
    /**
     * Passed to drawFighters as showBall, so false hides the ball, its shadow and its trail, as
     * during the ripple and some specials.
     */
    public boolean showHud = true;
    private int blinkPhase;
    /**
     * Spread per frame of the three figures in the type 3 special's hold pose.
     */
    private final int[] pillarOffsets = {0, 16, 24, 10};
    /**
     * Selection step: 0 init, 1 slide-in, 2 player lead, 3 player partner, 10 enemy lead, 20 enemy
     * partner, 5 slide-out, 4 hand-off to fighter loading.
     */
    public int titleState;
    /**
     * Selection slide timer stepping by 10 between 0 and 60.
     */
    public int titleTimer;
    /**
     * Queued key bits from setKeyFlags, taken one at a time by consumeKey on the selection and
     * ending screens.
     */
    public int keyFlags;
    public boolean menuMoved;
    /**
     * Locked cell per team, -1 for none; drawFighterLoading turns a lock into type 6 for that
     * team's lead.
     */
    public int[] lockedPick;
    /**
     * Point pairs for drawCellOutline, shapes 0..4.
     */
    private final int[][] arcShapes = {{22, 4, 4, 14}, {14, 2, 3, 20}, {8, 1, 1, 24}, {3, 1, 1, 28}, {0, 0, 0, 54}};

    /**
     * Allocates the per-fighter arrays for 4 fighters and the per-team arrays for 2; app is not
     * used here because only initGame sets it.
     */
    public BattleCanvas() {
        this.app = null;
        this.fighterX = new int[4];
        this.fighterY = new int[4];
        this.fighterVelX = new int[4];
        this.fighterVelY = new int[4];
        this.fighterState = new byte[4];
        this.cooldown = new byte[4];
        this.hangTime = new int[4];
        this.fighterSkill = new byte[4];
        this.scores = new int[2];
        this.dirtyFlags = new byte[2];
        this.comboMeter = new int[2];
        this.maxEnergy = new int[2];
        this.pressCount = new byte[2];
        this.sideOf = new int[4];
        this.homeSide = new int[4];
        this.poseStep = new int[4];
        this.wobble = new int[4];
        this.fighterTypes = new int[4];
        this.sameTeam = new int[4];
        this.attackCount = new int[4];
        this.energy = new int[4];
        this.trailX = new int[3];
        this.trailY = new int[3];
        this.loadMarks = new int[16];
        this.loadMarks[0] = -1;
        this.loadMarks[1] = -1;
        this.loadMarks[2] = -1;
        this.loadMarks[3] = -1;
        this.loadMarks[8] = -1;
        this.loadMarks[9] = -1;
        this.loadMarks[10] = -1;
        this.loadMarks[11] = -1;
        this.loadMarks[14] = -1;
        this.loadMarks[15] = -1;
        this.roundWins = new int[2];
    }

    /**
     * Prepares a fresh match: the player gets skill 6, the partner 5 and both enemies 2 (shown as
     * 3 on the difficulty screen), stamina starts at 50, every cache key becomes -1, and
     * setScreen(0) starts the opening fade. An exception is printed and not rethrown.
     */
    private void initGame() {
        try {
            this.app = (kof_app)getApp();
            this.exitCode = -1;
            this.needsRedraw = true;
            this.state = -1;
            this.prevState = -1;
            this.menuStep = 0;
            this.menuIndex = 0;
            this.stageStep = 0;
            this.dirtyFlags[0] = 0;
            this.dirtyFlags[1] = 0;
            this.roundTimer = 0;
            this.fighterSkill[0] = 6;
            this.fighterSkill[1] = 5;
            this.fighterSkill[2] = 2;
            this.fighterSkill[3] = 2;
            this.continueChosen = false;
            this.playerWon = false;
            this.scores[1] = 0;
            this.scores[0] = 0;
            this.comboMeter[0] = 0;
            this.comboMeter[1] = 0;
            this.maxEnergy[0] = 100;
            this.maxEnergy[1] = 100;
            this.soundTimer = 0;
            this.meterDraining = false;
            this.meterMax = 50;
            this.meter = 50;
            this.attackerType = 0;
            for (int i = 0; i < 16; i++)
                this.loadMarks[i] = -1;
            this.sparkTimer = 0;
            this.sparkX = 0;
            this.sparkY = 0;
            this.ballFrame = 0;
            // resetRound reads fighterTypes[0] to index meterCaps, so the types must already hold
            // 0..6, as they do after construction.
            resetRound();
            setScreen((byte)0);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("initgame");
        }
    }

    private void clearPauseAllowed() {
        this.pauseAllowed = false;
    }

    /**
     * Puts the ball on the floor at x 2000 and every fighter at its home spot, standing, with
     * touches, cooldowns and special state cleared. Lead energy is left as it is, while partners
     * at 0 get 6 back. The four chooseMove calls with no input run one step so fighters settle
     * onto their ground height and side bounds.
     */
    private void resetRound() {
        this.scrollX = 0;
        this.sparkTimer = 0;
        this.ballX = 2000;
        this.ballY = 1536;
        this.velX = 0;
        this.velY = 0;
        this.targetX = 0;
        this.lastZone = 0;
        this.flightFrames = 0;
        this.settleTimer = 0;
        this.power = 1;
        this.moveType = -1;
        this.attackOpen = true;
        this.sparkX = 0;
        this.sparkY = 0;
        this.rippleTimer = 0;
        for (int i = 0; i < 4; i++) {
            this.fighterX[i] = this.homeX[i];
            this.fighterY[i] = (this.poseSizes[i][1] >> 1 << 8);
            this.fighterVelX[i] = 0;
            this.fighterVelY[i] = 0;
            this.fighterState[i] = 0;
            this.cooldown[i] = 0;
            this.hangTime[i] = 0;
            // Rows start alternating: indices 0 and 2 on row 0, 1 and 3 on row 1.
            this.sideOf[i] = i & 0x1;
            this.homeSide[i] = this.sideOf[i];
            this.poseStep[i] = 0;
            this.wobble[i] = i;
            this.attackCount[i] = 0;
        }
        this.pressCount[1] = 0;
        this.pressCount[0] = 0;
        this.knockedOut = false;
        // The stamina cap returns to the normal column for the player's type; meter itself only
        // shrinks to fit.
        this.meterMax = this.meterCaps[this.fighterTypes[0]][0];
        if (this.meter > this.meterMax)
            this.meter = this.meterMax;
        this.meterMode = 0;
        this.meterDraining = false;
        this.attackerType = 0;
        this.readyCount = 0;
        if (this.energy[1] <= 0)
            this.energy[1] = 6;
        if (this.energy[3] <= 0)
            this.energy[3] = 6;
        // Default pick delay of 4 until takeTurn rolls a new one.
        this.pickDelay = 4;
        chooseMove(0, 0, 0, 0);
        chooseMove(0, 1, 0, 0);
        chooseMove(1, 2, 0, 0);
        chooseMove(1, 3, 0, 0);
    }

    // ripple effect shown while a special move starts
    private void drawRipple(Graphics g) {
        int yOffset = -8;
        // The background grey rises by 0x10 per channel per rippleTimer, e.g. timer 8 gives
        // 0x808080; the disc shades below step the same way.
        g.setColor(1052688 * this.rippleTimer);
        g.fillRect(0, 0, 176, 208);
        int shade = 10 - this.rippleTimer;
        if (shade < this.rippleTimer)
            shade = this.rippleTimer;
        int spread = this.rippleTimer * 6;
        // Endpoints of the radiating lines shrink or grow with rippleTimer; shade is at least 5,
        // so the divisor shade + 1 is never 0.
        int[] ends = { (this.rippleTimer << 5) / (shade + 1), this.rippleTimer << 2, 60 - (spread - (this.rippleTimer << 2)) >> 1, 60 - (this.rippleTimer << 5) / (shade + 1) };
        // Three discs centred at (60, 52), largest first, each of radius rippleTimer × k, with the
        // inner loop fanning lines out from the centre for each.
        for (int k = 3; k > 0; k--) {
            g.setColor(1052688 * (shade + (6 - k)));
            int radius = this.rippleTimer * k;
            g.fillArc(60 - radius, 60 - radius + yOffset, radius << 1, radius << 1, 0, 360);
            for (int n = this.rippleTimer * (k - 1) >> 2; n < radius >> 2; n++) {
                g.drawLine(60, 60 + n + yOffset, 60 - spread - ends[1], 60 + ends[0] + yOffset);
                g.drawLine(60, 60 - n + yOffset, 60 - spread - ends[1], 60 + ends[0] + yOffset);
                g.drawLine(60, 60 + n + yOffset, 60 + spread + ends[1], 60 - ends[0] + yOffset);
                g.drawLine(60, 60 - n + yOffset, 60 + spread + ends[1], 60 - ends[0] + yOffset);
                g.drawLine(60 + n, 60 + yOffset, 60 - (ends[0] >> 1), ends[2] + yOffset);
                g.drawLine(60 - n, 60 + yOffset, 60 - (ends[0] >> 1), ends[2] + yOffset);
                g.drawLine(60 + n, 60 + yOffset, 120 - (60 - (ends[0] >> 1)), 120 - ends[2] + yOffset);
                g.drawLine(60 - n, 60 + yOffset, 120 - (60 - (ends[0] >> 1)), 120 - ends[2] + yOffset);
                g.drawLine(60 + n, 60 + yOffset, ends[2], (60 + (spread + ends[1]) >> 1) + yOffset);
                g.drawLine(60 - n, 60 + yOffset, 60 - ends[0], (60 + (spread + ends[1]) >> 1) + yOffset);
                g.drawLine(60 + n, 60 + yOffset, 120 - ends[2], 120 - (60 + (spread + ends[1]) >> 1) + yOffset);
                g.drawLine(60 - n, 60 + yOffset, 120 - ends[2], 120 - (60 + (spread + ends[1]) >> 1) + yOffset);
            }
        }
    }

    /**
     * Returns the straight-line distance in the same fixed-point units. Squares are formed in
     * long, shifted down 8 bits and summed, and the root of that sum shifted back up is taken.
     * Example: dx 3000 and dy 4000 give 35156 + 62500 = 97656, and the root of 97656 × 256 is
     * 4999, just outside the 4800 reach used by chooseMove.
     */
    private final int distance(int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        long squared = (dx * dx >> 8) + (dy * dy >> 8);
        if (squared == 0L)
            return 0;
        long next = squared;
        long root;
        // integer square root by Newton iteration
        do {
            root = next;
            // Step (r + n / r) / 2 on n = squared << 8; for squared of 256 or more the start lies
            // above the root, and stopping once the value no longer falls leaves floor(sqrt(n)).
            next = root + (squared << 8) / root >> 1;
        } while (next < root);
        return (int)root;
    }

    /**
     * Starts a sound period of frames paints only when none is running; a call while one runs does
     * not extend it.
     */
    private void startSoundTimer(int frames) {
        if (this.soundTimer < 0) {
            this.soundTimer = frames;
            this.app.applySound(true);
        }
    }

    /**
     * Runs once per paint; the call that reaches 0 turns sound off through app.applySound(false),
     * and the next call leaves the timer idle at -1.
     */
    private void tickSound() {
        if (this.soundTimer >= 0) {
            this.soundTimer--;
            if (this.soundTimer == 0)
                this.app.applySound(false);
        }
    }

    /**
     * Adds a point for team and remembers it as lastScorer, which decides who serves in
     * setupServe. app.applySound is started for 5 frames only when team 1 scores while both
     * leads still have energy.
     */
    private void addPoint(int team) {
        this.scores[team]++;
        if (this.energy[0] != 0 && this.energy[2] != 0 && team == 1)
            startSoundTimer(5);
        this.lastScorer = (byte)team;
    }

    /**
     * Runs once per rally, because roundEnding stays set until setupServe. A team wins the round
     * at 10 points, or when the opposing lead (index 0 or 2) reaches 0 energy. A team's second
     * round win ends the match in state 13, with the count held at 2. Otherwise state 21 loads the
     * next round. With no winner, state 15 plays on for 25 frames before the next serve.
     */
    private void checkRoundEnd() {
        if (this.roundEnding)
            return;
        // Points are checked before energy, so a tenth point wins the round even if the scoring
        // team's own lead is also at 0.
        if (this.scores[0] >= 10) {
            this.roundWins[0]++;
            this.roundsPlayed++;
            this.roundEnding = true;
            if (this.roundWins[0] > 1) {
                this.playerWon = true;
                this.roundWins[0] = 2;
                setScreen((byte)13);
            } else {
                setScreen((byte)21);
            }
        } else if (this.scores[1] >= 10) {
            this.roundWins[1]++;
            this.roundsPlayed++;
            this.roundEnding = true;
            if (this.roundWins[1] > 1) {
                this.roundWins[1] = 2;
                this.playerWon = false;
                setScreen((byte)13);
            } else {
                setScreen((byte)21);
            }
        } else if (this.energy[0] == 0) {
            this.roundWins[1]++;
            this.roundsPlayed++;
            this.roundEnding = true;
            if (this.roundWins[1] > 1) {
                this.roundWins[1] = 2;
                this.playerWon = false;
                setScreen((byte)13);
            } else {
                setScreen((byte)21);
            }
        } else if (this.energy[2] == 0) {
            this.roundWins[0]++;
            this.roundsPlayed++;
            this.roundEnding = true;
            if (this.roundWins[0] > 1) {
                this.roundWins[0] = 2;
                this.playerWon = true;
                setScreen((byte)13);
            } else {
                setScreen((byte)21);
            }
        } else {
            this.roundTimer = 25;
            this.knockedOut = false;
            setScreen((byte)15);
        }
        // roundsPlayed stops at 2, which drawRoundIntro uses to show the third-round caption.
        if (this.roundsPlayed > 2)
            this.roundsPlayed = 2;
    }

    /**
     * Splits the court into four zones: 0 and 1 above 49 px (12544), 2 and 3 at or below it, with
     * even zones at x > 0, team 0's side. chooseMove allows sets only in zone 2 + team and spikes
     * in any zone with (zone & 1) == team.
     */
    private int zoneOf(int x, int y) {
        if (y > 12544) {
            if (x > 0)
                return 0;
            return 1;
        }
        if (x > 0)
            return 2;
        return 3;
    }

    /**
     * One ball physics step. drawBattle, drawKnockout and drawRoundEnd call it twice per frame, so
     * all speeds are per half frame.
     */
    private void updateBall() {
        if (this.ballPaused)
            return;
        // A special uses its own motion; moves 0, 3 and 4 share plain gravity.
        if (this.moveType >= 0) {
            switch (this.moveType) {
                case 0:
                case 3:
                case 4:
                    moveBallNormal();
                    break;
                case 1:
                    moveBallArc();
                    break;
                case 2:
                    moveBallFall();
                    break;
                case 5:
                    moveBallSlam();
                    break;
                case 6:
                    moveBallDrop();
                    break;
            }
        } else {
            // Ordinary flight: gravity of 270 is applied before the position moves.
            this.velY -= 270;
            this.ballX += this.velX;
            this.ballY += this.velY;
        }
        int floor = 1536;
        // Landing keeps about half the speed (130/256) and reverses it vertically; facing snaps to
        // aimSide, the ball turns soft (power 1), and in state 16 the rally is marked over.
        // Example: landing at velY -400 leaves -204, flipped to 204, which is too strong to score,
        // so the ball must bounce again.
        if (this.ballY <= floor) {
            this.facing = this.aimSide;
            this.moveType = -1;
            this.power = 1;
            if (this.state == 16)
                this.knockedOut = true;
            this.ballY = floor;
            this.velX = this.velX * 130 >> 8;
            this.velY = this.velY * 130 >> 8;
            this.velY = -this.velY;
            this.ballPaused = true;
        }
        // Side walls at ±160 px (40960) reflect the ball horizontally.
        if (this.ballX >> 8 >= 160) {
            this.ballX = 40960;
            this.velX = -this.velX;
        }
        if (this.ballX >> 8 < -160) {
            this.ballX = -40960;
            this.velX = -this.velX;
        }
        // Crossing x = 0 while staying in zones 2 and 3 (at or below 49 px) with power under 63
        // puts the ball back 3 px (768) on the side it came from and stops its horizontal motion;
        // a stronger ball passes and switches ballFrame to 1.
        int zone = zoneOf(this.ballX, this.ballY);
        if (this.lastZone >= 2 && zone >= 2 && this.lastZone != zone)
            if (this.power < 63) {
                if (zone == 3) {
                    this.ballX = 768;
                    zone = 2;
                } else {
                    this.ballX = -768;
                    zone = 3;
                }
                this.velX = 0;
            } else {
                this.ballFrame = 1;
            }
        this.lastZone = zone;
        // Two steps before the flight ends facing takes aimSide, which changes which row may touch
        // the ball.
        this.flightFrames--;
        if (this.flightFrames <= 0)
            this.flightFrames = 0;
        if (this.flightFrames - 2 <= 0)
            this.facing = this.aimSide;
        // Drift is half the ball's pixel x minus scrollX, and a quarter of it is applied per step.
        // Example: the ball at 80 px with scrollX 0 gives drift 40, so scrollX becomes 10.
        int drift = (this.ballX >> 8 >> 1) - this.scrollX;
        this.scrollX += drift >> 2;
        // A point is scored only after a knockout landing, once a bounce is weak (velY under 127
        // after the flip), outside state 15 and while roundEnding is clear. roundEnding stays set
        // until setupServe, so one rally cannot score twice. A ball resting at x < 0 scores for
        // team 0, and one at x ≥ 0 scores for team 1.
        if (!this.roundEnding && this.ballY == floor && this.velY < 127 && this.knockedOut && this.state != 15) {
            if (this.ballX < 0) {
                addPoint(0);
            } else {
                addPoint(1);
            }
            checkRoundEnd();
        }
    }

    /**
     * Draws every lineSegments entry in color, shifted so (60, 15) lands on (x, y) and scaled by
     * scaleX / 100 and scaleY / 100; drawFlash calls it with varying scales for a shaking outline.
     */
    private void drawSegments(Graphics g, int x, int y, int scaleX, int scaleY, int color) {
        g.setColor(color);
        for (int i = 0; i < this.lineSegments.length; i++)
            g.drawLine(x + (this.lineSegments[i][0] - 60) * scaleX / 100, y + (this.lineSegments[i][1] - 15) * scaleY / 100,
                    x + (this.lineSegments[i][2] - 60) * scaleX / 100, y + (this.lineSegments[i][3] - 15) * scaleY / 100);
    }

    /**
     * Pushes the current ball pixel position onto the front of the three-entry trail and drops the
     * oldest; called after each physics step.
     */
    private void shiftTrail() {
        for (int i = 2; i > 0; i--) {
            this.trailX[i] = this.trailX[i - 1];
            this.trailY[i] = this.trailY[i - 1];
        }
        this.trailX[0] = this.ballX >> 8;
        this.trailY[0] = this.ballY >> 8;
    }

    /**
     * Fills the whole trail with the current position, so no streak is drawn after a special moves
     * the ball in one jump.
     */
    private void resetTrail() {
        for (int i = 0; i < 3; i++) {
            this.trailX[i] = this.ballX >> 8;
            this.trailY[i] = this.ballY >> 8;
        }
    }

    /**
     * Launches a special ball. Moves 0, 2, 3, 4 and 5 fly 11 steps at power 65 to a point at least
     * 18000 into the opponent's side (team 0 aims at most -18000, team 1 at least 18000); move 6
     * takes 30 steps with a 20000 minimum, and move 1 gets the arc motion.
     */
    private void applyKick(int team, byte move, int target) {
        switch (move) {
            case 3:
                // Move 3 first rolls how long the enemy lead may hold the ball in state 8, then
                // falls through to the clamped kick.
                this.idleLimit = Math.abs(this.app.random.nextInt()) % 20;
            case 0:
            case 2:
            case 4:
            case 5:
                if (team == 0) {
                    if (target > -18000)
                        target = -18000;
                } else if (target < 18000) {
                    target = 18000;
                }
                setBallTarget(target, 11, 65);
                break;
            // Arc kick: a 10-step target, then the flight is tripled to 30 steps with velX cut to
            // 85/256 and velY raised to 500/256, the values moveBallArc zigzags with.
            case 1:
                setBallTarget(target, 10, 65);
                this.flightFrames *= 3;
                this.velX = this.velX * 85 >> 8;
                this.velY = this.velY * 500 >> 8;
                break;
            case 6:
                if (team == 0) {
                    if (target > -20000)
                        target = -20000;
                } else if (target < 20000) {
                    target = 20000;
                }
                setBallTarget(target, 30, 65);
                break;
        }
    }

    /**
     * Gravity first, then position: one step of the flight that setBallTarget's velY formula is
     * built on.
     */
    private void moveBallNormal() {
        this.velY -= 270;
        this.ballX += this.velX;
        this.ballY += this.velY;
    }

    /**
     * Upward speed is dropped and gravity is only 33, so the ball sinks slowly while it drifts.
     */
    private void moveBallDrop() {
        if (this.velY > 0)
            this.velY = 0;
        this.velY -= 33;
        this.ballX += this.velX;
        this.ballY += this.velY;
    }

    /**
     * While more than 5 steps remain, the ball moves by velY without gravity, subtracting it when
     * (flightFrames & 15) > 9 and adding it otherwise, which makes a zigzag; e.g. at 30 steps, 30
     * & 15 = 14 subtracts. The last 5 steps fall under gravity at half speed.
     */
    private void moveBallArc() {
        if (this.flightFrames > 5) {
            if ((this.flightFrames & 0xF) > 9) {
                this.ballY -= this.velY;
            } else {
                this.ballY += this.velY;
            }
            this.ballX += this.velX;
        } else {
            this.velY -= 270;
            this.ballX += this.velX / 2;
            this.ballY += this.velY / 2;
        }
    }

    /**
     * The height stays fixed until fewer than 10 steps remain, then the ball drops with velY
     * capped at -3270 while velX shrinks to 90/256 each step.
     */
    private void moveBallSlam() {
        this.velY -= 270;
        if (this.velY < -3270)
            this.velY = -3270;
        this.ballX += this.velX;
        if (this.flightFrames < 10) {
            this.velX = this.velX * 90 >> 8;
            this.ballY += this.velY;
        }
    }

    /**
     * Ordinary gravity with the fall speed capped at -3270 per step.
     */
    private void moveBallFall() {
        this.velY -= 270;
        if (this.velY < -3270)
            this.velY = -3270;
        this.ballX += this.velX;
        this.ballY += this.velY;
    }

    /**
     * Aims the ball at target x in frames steps: velX spreads the x distance evenly, and velY =
     * (135 × frames² − ballY) / frames brings the height back to about 0 under gravity 270.
     * Example: ballY 1536 and 11 frames give (16335 − 1536) / 11 = 1345. power becomes force, and
     * readyCount counts the launch.
     */
    private void setBallTarget(int target, int frames, int force) {
        this.velY = (-this.ballY + 270 * (frames * frames) / 2) / frames;
        this.velX = (target - this.ballX) / frames;
        this.targetX = target;
        this.flightFrames = frames;
        this.settleTimer = frames - 2;
        if (this.settleTimer <= 0)
            this.settleTimer = 1;
        this.power = force;
        this.readyCount++;
        if (this.readyCount >= 2)
            this.readyCount = 2;
    }

    /**
     * Returns 0..6 px to slide the ball shadow from its starting row toward the target row as the
     * flight ends: step = flightFrames × 8 / settleTimer clamped to 0..6, result 6 − step.
     * Example: settleTimer 20 with 10 steps left gives step 4 and a shift of 2.
     */
    private int shadowShift() {
        int settle = this.settleTimer;
        if (settle == 0)
            return 0;
        int step = this.flightFrames * 8 / settle;
        if (step < 0)
            step = 0;
        if (step > 6)
            step = 6;
        return 6 - step;
    }

    /**
     * A fighter may touch the ball only when the ball's row (facing) equals its target row and the
     * fighter stands on that row.
     */
    private boolean canAct(int index) {
        if (this.facing == this.aimSide && this.sideOf[index] == this.facing)
            return true;
        return false;
    }

    /**
     * Counts a touch for team and returns where a set should land. On the team's second touch with
     * its lead standing that is the lead's x; otherwise pushX by touch count. Example: team 0's
     * third touch gets pushX[0][2] = -25000, across to the other side. A fourth touch is a fault
     * that closes the rally, and outside the serve pause the other team scores.
     */
    private int takeTurn(int team) {
        int landX;
        if (this.pressCount[team] == 1 && this.fighterState[team << 1] != 2 && this.fighterState[team << 1] != 3) {
            landX = this.fighterX[team << 1];
        } else {
            landX = this.pushX[team][this.pressCount[team]];
        }
        this.moveType = -1;
        // Any touch resets the other team's count, so counts run per possession.
        this.pressCount[team]++;
        this.pressCount[team ^ 0x1] = 0;
        // pressCount is back at 0 after a fourth touch, so it never exceeds 3 where pushX is read
        // above.
        if (this.pressCount[team] > 3) {
            this.attackOpen = false;
            this.pressCount[team] = 0;
            if (this.roundTimer == 0) {
                addPoint(team ^ 0x1);
                if (team == 0)
                    startSoundTimer(10);
                this.knockedOut = true;
            }
        }
        // A new pick delay is rolled from the enemy lead's skill after every touch by either team.
        this.pickDelay = rollPickDelay(this.fighterSkill[2]);
        return landX;
    }

    /**
     * Sets up a serve after a point. The ball starts 2000 high over the partner home spot of
     * lastScorer's team and is tossed straight up for 22 frames at power 1. pressCount is preset
     * to 2, so the serve counts as that team's third touch. firstAttack makes the next set a
     * serve, and clearing roundEnding lets checkRoundEnd run again.
     */
    private final void setupServe(int team) {
        resetRound();
        this.ballY = 2000;
        if (this.lastScorer == 0) {
            this.ballX = this.homeX[1];
        } else {
            this.ballX = this.homeX[3];
        }
        this.facing = 1;
        this.aimSide = 1;
        if (team == 0) {
            this.pressCount[0] = 2;
            setBallTarget(this.homeX[1], 22, 1);
        } else {
            this.pressCount[1] = 2;
            setBallTarget(this.homeX[3], 22, 1);
        }
        this.firstAttack = true;
        this.roundEnding = false;
    }

    /**
     * Decides whether an AI fighter acts this frame. A soft ball is always played; a powered ball
     * is played with hitChance[skill] percent, or counterChance[skill] while a special is in play.
     * Example: skill 2 acts on 50% of normal powered balls and 20% of specials.
     */
    private boolean pickMove(int skill) {
        if (this.power == 1)
            return true;
        if (this.moveType >= 0) {
            if (Math.abs(this.app.random.nextInt()) % 100 < this.counterChance[skill])
                return true;
        } else if (Math.abs(this.app.random.nextInt()) % 100 < this.hitChance[skill]) {
            return true;
        }
        return false;
    }

    /**
     * Returns the pickDelay. The team 1 AI only jumps to attack once pressCount[1] has reached it
     * (see collectEnemyFlags), so lower values mean attacking on an earlier touch. Results are
     * 0..4; skill 2 always gives 2, and a skill outside 0..6 gives 4.
     */
    private int rollPickDelay(int skill) {
        switch (skill) {
            case 0:
                if (Math.abs(this.app.random.nextInt()) % 5 > 0)
                    return 4;
                return 2;
            case 1:
                if (Math.abs(this.app.random.nextInt()) % 2 == 0)
                    return 4;
                return 2;
            case 2:
                return 2;
            case 3:
                if (Math.abs(this.app.random.nextInt()) % 5 == 0)
                    return 1;
                return 2;
            case 4:
                return Math.abs(this.app.random.nextInt()) % 2 + 1;
            case 5:
                return Math.abs(this.app.random.nextInt()) % 3;
            case 6:
                if (Math.abs(this.app.random.nextInt()) % 2 == 0)
                    return 0;
                return Math.abs(this.app.random.nextInt()) % 3;
        }
        return 4;
    }

    /**
     * Calls a fighter stays down after receiving a powered ball: force + 2 × (7 − skill)².
     * Example: power 20 at skill 6 gives 22, at skill 0 it gives 118.
     */
    private int downTime(int skill, int force) {
        int weakness = 7 - skill;
        return force + weakness * weakness * 2;
    }

    /**
     * Plays a spike from fighter index toward target. In play the touch is counted first and a
     * fault stops there; otherwise comboMeter gains 1. The landing point is randomized, flight
     * steps grow with distance and shrink with the fighter's height, and power is 30 − flight, so
     * faster spikes hit harder.
     */
    private void strikeFighter(int team, int index, int skill, int target, boolean lob) {
        this.app.soundPlayer.playTrack(6);
        this.fighterState[index] = 5;
        this.cooldown[index] = 10;
        this.fighterVelX[index] += this.velX >> 2;
        if (this.state == 16) {
            takeTurn(team);
            if (!this.attackOpen)
                return;
            this.comboMeter[team]++;
            if (this.comboMeter[team] > this.maxEnergy[team])
                this.comboMeter[team] = this.maxEnergy[team];
        }
        int landX = randomOffset(target);
        int base = this.fighterStats[this.fighterTypes[index]][4];
        if (lob)
            base = 20;
        // Example: base 5, a fighter at 7500 aiming at -17000 is 24500 away, and 24500 / 1400 =
        // 17, so 22 is capped to 20.
        int frames = base + Math.abs(this.fighterX[index] - landX) / 1400;
        if (frames > 20)
            frames = 20;
        // A higher fighter cuts 1 step per 2400 (about 9 px) of height. A lob adds 12, and a spike
        // adds 9 with chance 1 in (10 − skill), e.g. 1 in 4 at skill 6, since the random value is
        // taken mod 2 × (10 − skill). The result is capped at 21.
        int flight = frames - this.fighterY[index] / 2400;
        if (lob) {
            flight += 12;
        } else if (Math.abs(this.app.random.nextInt()) % (10 - skill << 1) <= 1) {
            flight += 9;
        }
        if (flight > 21)
            flight = 21;
        // A lob sends the ball to the other row; a spike keeps it on the spiker's row.
        if (lob) {
            this.aimSide = this.sideOf[index] + 1 & 0x1;
        } else {
            this.aimSide = this.sideOf[index];
        }
        this.facing = this.sideOf[index];
        setBallTarget(landX, flight, 30 - flight);
        this.sparkTimer = 4;
        this.sparkX = this.ballX >> 8;
        // The spark sits 4 px above the ball, plus 8 px on row 1, matching the row lift used when
        // drawing the ball.
        this.sparkY = (this.ballY >> 8) + 4 + (this.facing << 3);
        this.attackerType = this.fighterTypes[index];
    }

    /**
     * Adds -8500..8499 to target and clamps the result to ±40000.
     */
    private int randomOffset(int target) {
        int landX = target + (Math.abs(this.app.random.nextInt()) % 17000 - 8500);
        if (landX < -40000)
            landX = -40000;
        if (landX > 40000)
            landX = 40000;
        return landX;
    }

    /**
     * With a full comboMeter, a lead (even index) spends it on a special. moveType becomes the
     * fighter type, which selects the ball motion in updateBall and the state 8 routine in
     * chooseMove. rippleTimer 8 pauses physics in drawBattle while drawRipple plays. Partners,
     * and leads without a full meter, make a normal spike instead.
     */
    private void attackFighter(int team, int index, int skill, int target) {
        if (this.comboMeter[team] >= this.maxEnergy[team] && (index & 0x1) == 0) {
            this.comboMeter[team] = 0;
            this.app.soundPlayer.playTrack(7);
            takeTurn(team);
            if (!this.attackOpen)
                return;
            this.fighterState[index] = 6;
            this.cooldown[index] = 10;
            this.fighterVelX[index] += this.velX >> 2;
            // Same spread and clamp as randomOffset.
            int landX = target + (Math.abs(this.app.random.nextInt()) % 17000 - 8500);
            if (landX < -40000)
                landX = -40000;
            if (landX > 40000)
                landX = 40000;
            this.moveType = (byte)this.fighterTypes[index];
            this.ballX = this.fighterX[index];
            this.ballY = this.fighterY[index];
            this.scrollX = this.fighterX[index] >> 8;
            this.rippleTimer = 8;
            // Types 0..2 start their special from no higher than 55 px (14080).
            switch (this.fighterTypes[index]) {
                case 0:
                case 1:
                case 2:
                    if (this.fighterY[index] >> 8 > 55)
                        this.fighterY[index] = 14080;
                    break;
            }
            applyKick(team, this.moveType, landX);
            // A special switches the player's stamina cap to column 1.
            this.meterMax = this.meterCaps[this.fighterTypes[0]][1];
            if (this.meter > this.meterMax)
                this.meter = this.meterMax;
            this.meterMode = 1;
            this.meterDraining = false;
            this.attackerType = this.fighterTypes[index];
        } else {
            spendEnergy(index);
            strikeFighter(team, index, skill, target, false);
            this.meterMax = this.meterCaps[this.fighterTypes[0]][0];
            if (this.meter > this.meterMax)
                this.meter = this.meterMax;
            this.meterMode = 0;
            this.meterDraining = false;
        }
    }

    // AI input for the player's partner
    private int collectPartnerFlags(int index) {
        // Returns the bit flags chooseMove reads: 0x2000 toward +x, 0x4000 toward -x, 0x10000
        // action, 0x40000 turn on the ground or lob in the air, 0x1000 jump, 0x8000 special.
        int flags = 0;
        // pickMove rolls once per frame whether the action bit is added.
        boolean act = pickMove(this.fighterSkill[index]);
        // Only a standing partner gets input; in any other state the result is 0.
        switch (this.fighterState[index]) {
            case 0: {
                // Ball on team 0's side: follow targetX once more than 800 away, between guardX
                // and edgeX while the lead is up, unbounded while the lead is thrown back or down,
                // and ask to turn when the ball is aimed at the other row.
                if (this.ballX > 0) {
                    int gap = this.fighterX[index] - this.targetX;
                    if (act)
                        flags |= 0x10000;
                    if (this.fighterState[index ^ 0x1] != 2 && this.fighterState[index ^ 0x1] != 3) {
                        if (gap < -800 && this.fighterX[index] < this.edgeX[index]) {
                            flags |= 0x2000;
                        } else if (gap >= 800 && this.fighterX[index] > this.guardX[index]) {
                            flags |= 0x4000;
                        }
                    } else if (gap < -800) {
                        flags |= 0x2000;
                    } else if (gap >= 800) {
                        flags |= 0x4000;
                    }
                    if (this.aimSide != this.sideOf[index])
                        flags |= 0x40000;
                    break;
                }
                // Ball elsewhere: walk back toward homeX.
                int homeGap = this.fighterX[index] - this.homeX[index];
                if (homeGap < -800) {
                    flags |= 0x2000;
                    break;
                }
                if (homeGap >= 800 && this.fighterX[index] > this.homeX[index])
                    flags |= 0x4000;
                break;
            }
        }
        return flags;
    }

    // AI input for the opposing team
    private int collectEnemyFlags(int index) {
        int flags = 0;
        boolean act = pickMove(this.fighterSkill[index]);
        switch (this.fighterState[index]) {
            case 0: {
                // Ball on team 1's side (x < 0).
                if (this.ballX < 0) {
                    int gap = this.fighterX[index] - this.targetX;
                    if (act)
                        flags |= 0x10000;
                    // This test reduces to aimSide differing from the fighter's row. The partner
                    // (index 3) then always turns; the lead turns when facing differs too,
                    // otherwise when fewer than 10 steps are left or on a 1-in-3 roll.
                    if ((this.facing != this.sideOf[index] && this.aimSide != this.sideOf[index]) || (this.facing == this.sideOf[index] && this.aimSide != this.sideOf[index])) {
                        if (index == 3) {
                            flags |= 0x40000;
                            break;
                        }
                        if (this.facing != this.sideOf[index] && this.aimSide != this.sideOf[index]) {
                            flags |= 0x40000;
                            break;
                        }
                        if (this.flightFrames < 10 || Math.abs(this.app.random.nextInt()) % 3 == 0) {
                            flags |= 0x40000;
                            break;
                        }
                    }
                    // Jump (0x1000) only when the flight has 11..19 steps left, the team has
                    // reached pickDelay touches, and the fighter is the lead or its lead is thrown
                    // back or down; otherwise walk toward targetX within the limits.
                    if (((index & 0x1) != 0 && this.fighterState[index ^ 0x1] != 2 && this.fighterState[index ^ 0x1] != 3) || this.flightFrames >= 20 || this.flightFrames <= 10 || this.pressCount[1] < this.pickDelay) {
                        if (this.fighterState[index ^ 0x1] != 2 && this.fighterState[index ^ 0x1] != 3) {
                            if (gap < -800 && this.fighterX[index] < this.guardX[index]) {
                                flags |= 0x2000;
                                break;
                            }
                            if (gap >= 800 && this.fighterX[index] > this.edgeX[index])
                                flags |= 0x4000;
                            break;
                        }
                        if (gap < -800) {
                            flags |= 0x2000;
                            break;
                        }
                        if (gap >= 800)
                            flags |= 0x4000;
                        break;
                    }
                    flags |= 0x1000;
                    break;
                }
                // Ball on the other side: the partner turns toward aimSide; the lead jumps early
                // when pickDelay is 0, the player is airborne and both rows point at the lead;
                // otherwise both walk home.
                if ((index & 0x1) == 1 && this.aimSide != this.sideOf[index])
                    flags |= 0x40000;
                if ((index & 0x1) == 0 && this.pickDelay == 0 && this.fighterState[0] == 1 && this.facing == this.sideOf[index] && this.aimSide == this.sideOf[index]) {
                    flags |= 0x1000;
                    break;
                }
                int homeGap = this.fighterX[index] - this.homeX[index];
                if (homeGap < -800) {
                    flags |= 0x2000;
                    break;
                }
                if (homeGap >= 800 && this.fighterX[index] > this.homeX[index])
                    flags |= 0x4000;
                break;
            }
            // Airborne: drift toward the ball by 500. When acting with the ball live and at most 2
            // team touches, half the time with a non-full meter it lobs (chance 1 in 5 − skill /
            // 2, 1 in 2 at skill 6) or spikes; else it asks for a special, which attackFighter
            // turns into a spike when the meter is not full.
            case 1: {
                int gap = this.fighterX[index] - this.ballX;
                if (gap < -500) {
                    flags |= 0x2000;
                } else if (gap >= 500 && this.fighterX[index] > this.homeX[index]) {
                    flags |= 0x4000;
                }
                if (act && !this.knockedOut && this.pressCount[index >> 1] <= 2) {
                    if (Math.abs(this.app.random.nextInt()) % 2 == 0 && this.comboMeter[index >> 1] < this.maxEnergy[index >> 1]) {
                        if (Math.abs(this.app.random.nextInt()) % (5 - (this.fighterSkill[index] >> 1)) == 0) {
                            flags |= 0x40000;
                            break;
                        }
                        flags |= 0x10000;
                        break;
                    }
                    flags |= 0x8000;
                }
                break;
            }
        }
        return flags;
    }

    /**
     * Cost of touching a special ball: the toucher loses a quarter of the attacker's special
     * damage but keeps at least 1, with a red flash. Example: against type 6 that is 40 >> 2 = 10.
     * Normal balls cost nothing here.
     */
    private void spendEnergy(int index) {
        if (this.moveType < 0)
            return;
        this.energy[index] -= this.fighterStats[this.attackerType][3] >> 2;
        if (this.energy[index] <= 0)
            this.energy[index] = 1;
        this.flashColor = 16711680;
        this.flashPending = true;
    }

    /**
     * Advances one fighter by one half-step: reads the input bits, runs fighterState[index],
     * applies gravity and motion, then clamps to the team's side and the ground. step is 0 on a
     * frame's first half-step and 1 on its second, so the per-frame counters in state 8 advance
     * only on step 0.
     */
    private void chooseMove(int team, int index, int input, int step) {
        int move = 0;
        int partner = index ^ 0x1;
        // dir is the x direction toward the opponent: -1 for team 0, +1 for team 1.
        int dir = -1;
        if (team == 1)
            dir = -dir;
        // Ground height is half the body height for the current state, e.g. 24 gives 3072.
        int groundY = this.poseSizes[this.fighterState[index]][1] >> 1 << 8;
        int gap = this.fighterX[index] - this.targetX;
        if (gap < 0)
            gap = -gap;
        // With both walk bits set, -x wins.
        if ((input & 0x2000) != 0)
            move = 1;
        if ((input & 0x4000) != 0)
            move = -1;
        // Cooldowns tick per call, so twice per frame.
        this.cooldown[index]--;
        if (this.cooldown[index] < 0)
            this.cooldown[index] = 0;
        if (index == 0) {
            this.guardTimer--;
            if (this.guardTimer < 0)
                this.guardTimer = 0;
        }
        switch (this.fighterState[index]) {
            case 0:
                this.poseStep[index] = 0;
                // 0x40000 on the ground starts a row turn; only the player is limited by
                // guardTimer.
                if ((input & 0x40000) != 0) {
                    if (index != 0) {
                        this.fighterState[index] = 7;
                        break;
                    }
                    if (this.guardTimer <= 0) {
                        this.guardTimer = 15;
                        this.fighterState[index] = 7;
                        break;
                    }
                }
                switch (move) {
                    case -1:
                        this.fighterVelX[index] = -this.fighterStats[this.fighterTypes[index]][5];
                        break;
                    case 0:
                        this.fighterVelX[index] = 0;
                        break;
                    case 1:
                        this.fighterVelX[index] = this.fighterStats[this.fighterTypes[index]][5];
                        break;
                }
                // Action on the ground sets the ball (state 4) when both cooldowns are clear, play
                // is live, the ball is falling below 20 px (5120) in zone 2 + team within 4800 of
                // targetX, the fighter's row may touch, and the player has stamina. A press that
                // fails these leaves meterDraining set, which costs stamina.
                if ((input & 0x10000) != 0) {
                    if (this.cooldown[index] <= 0) {
                        if (index == 0)
                            this.meterDraining = true;
                        if (this.cooldown[partner] <= 0 && !this.knockedOut && zoneOf(this.ballX, this.ballY) == 2 + team && gap <= 4800 && this.ballY < 5120 && this.velY < 0
                                && canAct(index) && (this.meter > 0 || index != 0)) {
                            this.app.soundPlayer.playTrack(5);
                            this.fighterState[index] = 4;
                            this.cooldown[index] = 6;
                            this.facing = this.sideOf[index];
                            // The first set after setupServe is the serve: it adds only 100 to
                            // the takeTurn point and picks a random row. Later sets land 3072 (12
                            // px) further toward the opponent and pick a random row only on the
                            // third touch.
                            if (this.firstAttack) {
                                int[] serveBoost = { 100, 100 };
                                spendEnergy(index);
                                setBallTarget(takeTurn(team) + serveBoost[this.aimSide] * dir, 26, 1);
                                this.aimSide = Math.abs(this.app.random.nextInt()) % 2;
                                this.sparkTimer = 4;
                                this.sparkX = this.ballX >> 8;
                                this.sparkY = (this.ballY >> 8) + 4 + (this.facing << 3);
                                this.firstAttack = false;
                            } else {
                                spendEnergy(index);
                                setBallTarget(takeTurn(team) + 3072 * dir, 26, 1);
                                if (this.pressCount[team] == 3) {
                                    this.aimSide = Math.abs(this.app.random.nextInt()) % 2;
                                } else {
                                    this.aimSide = this.sideOf[index];
                                }
                                this.sparkTimer = 4;
                                this.sparkX = this.ballX >> 8;
                                this.sparkY = (this.ballY >> 8) + 4 + (this.facing << 3);
                            }
                            this.meterMax = this.meterCaps[this.fighterTypes[0]][0];
                            if (this.meter > this.meterMax)
                                this.meter = this.meterMax;
                            this.meterMode = 0;
                            this.meterDraining = false;
                        }
                    }
                } else if (this.cooldown[partner] <= 0 && !this.knockedOut && this.power > 1 && zoneOf(this.ballX, this.ballY) == 2 + team && distance(this.fighterX[index], this.fighterY[index], this.ballX, this.ballY) <= 4800
                        && this.ballY < 5120 && this.velY < 0 && canAct(index)) {
                    // Without action, a powered ball in reach (distance up to 4800, low, falling,
                    // in this team's zone, on the fighter's row) is received automatically: the
                    // fighter is thrown back (state 2), takes damage, the touch is counted and the
                    // ball pops up.
                    this.hangTime[index] = downTime(this.fighterSkill[index], this.power);
                    this.app.soundPlayer.playTrack(8);
                    if (index == 0)
                        startSoundTimer(2);
                    this.fighterState[index] = 2;
                    this.fighterVelY[index] = 1000;
                    // Pushed 600 away from the opponent; a special ball scales this by 500/256,
                    // nearly doubling it.
                    this.fighterVelX[index] = -600 * dir;
                    int special = 0;
                    if (this.moveType >= 0) {
                        special = 1;
                        this.fighterVelX[index] = this.fighterVelX[index] * 500 >> 8;
                    }
                    this.cooldown[index] = 3;
                    drainEnergy(index);
                    takeTurn(team);
                    // A partner, or a lead with energy left, sends the ball to ballX − 2000 +
                    // (0..19999) × dir in 21..23 steps; a special ball or an exhausted lead gives
                    // only a 20-step pop of 500 away from the opponent.
                    if (special != 1 && ((index & 0x1) != 0 || this.energy[index] != 0)) {
                        setBallTarget(this.ballX - 2000 + Math.abs(this.app.random.nextInt()) % 20000 * dir, 21 + Math.abs(this.app.random.nextInt()) % 3, 1);
                    } else {
                        setBallTarget(this.ballX - 500 * dir, 20, 1);
                    }
                    this.sparkTimer = 4;
                    this.sparkX = this.ballX >> 8;
                    this.sparkY = (this.ballY >> 8) + 4 + (this.facing << 3);
                    this.meterMax = this.meterCaps[this.fighterTypes[0]][0];
                    if (this.meter > this.meterMax)
                        this.meter = this.meterMax;
                    this.meterMode = 0;
                    this.meterDraining = false;
                    this.facing = this.sideOf[index];
                    this.aimSide = this.sideOf[index];
                }
                // The jump is checked separately, so it can start in the same call as walking.
                if ((input & 0x1000) != 0 && this.cooldown[index] <= 0) {
                    this.fighterState[index] = 1;
                    this.fighterVelY[index] = 2800;
                }
                break;
            case 1:
                // Airborne: landing returns to standing; otherwise the walk bits steer by 120 per
                // call, up to ±1280.
                if (this.fighterY[index] <= groundY) {
                    this.fighterState[index] = 0;
                    break;
                }
                this.fighterVelX[index] += move * 120;
                if (this.fighterVelX[index] < -1280)
                    this.fighterVelX[index] = -1280;
                if (this.fighterVelX[index] > 1280)
                    this.fighterVelX[index] = 1280;
                // Air touches go in order spike (action), special (0x8000), lob (0x40000), then an
                // automatic receive, each needing both cooldowns clear and live play. The first
                // three need readyCount 2, reach 4800 from a point 600 above the fighter and
                // stamina for the player; no spike while firstAttack is set. A pressed key ends
                // the checks for this call even when the touch fails.
                if (this.cooldown[partner] <= 0 && !this.knockedOut && this.cooldown[index] <= 0) {
                    if ((input & 0x10000) != 0 && !this.firstAttack && this.readyCount == 2) {
                        if (index == 0)
                            this.meterDraining = true;
                        if ((zoneOf(this.ballX, this.ballY) & 0x1) == team && distance(this.fighterX[index], this.fighterY[index] + 600, this.ballX, this.ballY) <= 4800
                                && (this.meter > 0 || index != 0) && canAct(index)) {
                            spendEnergy(index);
                            strikeFighter(team, index, this.fighterSkill[index], 17000 * dir, false);
                            this.meterMax = this.meterCaps[this.fighterTypes[0]][0];
                            if (this.meter > this.meterMax)
                                this.meter = this.meterMax;
                            this.meterMode = 0;
                            this.meterDraining = false;
                        }
                        break;
                    }
                    if ((input & 0x8000) != 0 && this.readyCount == 2) {
                        if (index == 0)
                            this.meterDraining = true;
                        if ((zoneOf(this.ballX, this.ballY) & 0x1) == team && distance(this.fighterX[index], this.fighterY[index] + 600, this.ballX, this.ballY) <= 4800
                                && (this.meter > 0 || index != 0) && canAct(index))
                            attackFighter(team, index, this.fighterSkill[index], 17000 * dir);
                        break;
                    }
                    if ((input & 0x40000) != 0 && this.readyCount == 2) {
                        if (index == 0)
                            this.meterDraining = true;
                        if ((zoneOf(this.ballX, this.ballY) & 0x1) == team && distance(this.fighterX[index], this.fighterY[index] + 600, this.ballX, this.ballY) <= 4800
                                && (this.meter > 0 || index != 0) && canAct(index)) {
                            spendEnergy(index);
                            strikeFighter(team, index, this.fighterSkill[index], 17000 * dir, true);
                            this.meterMax = this.meterCaps[this.fighterTypes[0]][0];
                            if (this.meter > this.meterMax)
                                this.meter = this.meterMax;
                            this.meterMode = 0;
                            this.meterDraining = false;
                        }
                        break;
                    }
                    if (this.power > 1 && (zoneOf(this.ballX, this.ballY) & 0x1) == team && distance(this.fighterX[index], this.fighterY[index], this.ballX, this.ballY) <= 4800
                            && canAct(index)) {
                        this.hangTime[index] = downTime(this.fighterSkill[index], this.power);
                        if (index == 0)
                            startSoundTimer(2);
                        this.app.soundPlayer.playTrack(8);
                        this.fighterState[index] = 2;
                        this.fighterVelY[index] = 500;
                        // Thrown back by a thirty-second of the ball's x speed, turned away from
                        // the opponent.
                        this.fighterVelX[index] = -(this.velX / 32) * dir;
                        int special = 0;
                        if (this.moveType >= 0) {
                            this.fighterVelX[index] = this.fighterVelX[index] * 500 >> 8;
                            special = 1;
                        }
                        this.cooldown[index] = 3;
                        drainEnergy(index);
                        takeTurn(team);
                        if (special != 1 && ((index & 0x1) != 0 || this.energy[index] != 0)) {
                            // The air rebound is narrower than on the ground: 0..15999 toward the
                            // opponent in 18..22 steps.
                            setBallTarget(this.ballX - 2000 + Math.abs(this.app.random.nextInt()) % 16000 * dir, 18 + Math.abs(this.app.random.nextInt()) % 5, 1);
                        } else {
                            setBallTarget(this.ballX - 500 * dir, 20, 1);
                        }
                        this.sparkTimer = 4;
                        this.sparkX = this.ballX >> 8;
                        this.sparkY = (this.ballY >> 8) + 4 + (this.facing << 3);
                        this.meterMax = this.meterCaps[this.fighterTypes[0]][0];
                        if (this.meter > this.meterMax)
                            this.meter = this.meterMax;
                        this.meterMode = 0;
                        this.meterDraining = false;
                        this.facing = this.sideOf[index];
                        this.aimSide = this.sideOf[index];
                    }
                }
                break;
            case 2:
                // A thrown-back fighter goes down once it reaches the ground.
                if (this.fighterY[index] <= groundY && this.velX < 256) {
                    this.fighterState[index] = 3;
                    this.fighterVelY[index] = 0;
                    this.fighterVelX[index] = 0;
                }
                break;
            case 3:
                // Stays down for hangTime calls, set by downTime. A fighter with no energy
                // stays down until resetRound.
                this.hangTime[index]--;
                if (this.hangTime[index] < 0 && this.energy[index] > 0)
                    this.fighterState[index] = 0;
                break;
            // A set lasts its 6-call cooldown.
            case 4:
                if (this.cooldown[index] <= 0)
                    this.fighterState[index] = 0;
                break;
            // A spike returns to airborne after its 10-call cooldown, or to standing on landing.
            case 5:
                if (this.fighterY[index] <= groundY) {
                    this.fighterState[index] = 0;
                    break;
                }
                if (this.cooldown[index] <= 0)
                    this.fighterState[index] = 1;
                break;
            // The windup waits for the ripple; drawBattle skips chooseMove while rippleTimer runs,
            // so this passes on the first call after it ends.
            case 6:
                if (this.rippleTimer == 0) {
                    this.fighterState[index] = 8;
                    this.attackCount[index] = 0;
                }
                break;
            // A turn takes 6 calls, then the row flips.
            case 7:
                this.poseStep[index]++;
                if (this.poseStep[index] > 5) {
                    this.poseStep[index] = 5;
                    this.fighterState[index] = 0;
                    this.sideOf[index] = this.sideOf[index] + 1 & 0x1;
                }
                break;
            case 8:
                // The special ends once the ball heads back toward the attacker's side: positive
                // velX for team 0, negative for team 1.
                if ((this.velX > 0 && index < 2) || (this.velX < 0 && index > 1)) {
                    this.fighterState[index] = 1;
                    this.showHud = true;
                    break;
                }
                switch (this.fighterTypes[index]) {
                    // Type 0 lasts 5 frames.
                    case 0:
                        this.showHud = true;
                        if (step == 0) {
                            this.attackCount[index]++;
                            if (this.attackCount[index] > 4)
                                this.fighterState[index] = 1;
                        }
                        break;
                    // Type 1 ends early if the ball loses its special power (lands or is touched)
                    // in its first 4 frames, later when fewer than 5 steps remain.
                    case 1:
                        this.showHud = true;
                        if (this.attackCount[index] > 3) {
                            if (this.flightFrames < 5)
                                this.fighterState[index] = 1;
                        } else if (this.power < 64) {
                            this.fighterState[index] = 1;
                        }
                        if (step == 0)
                            this.attackCount[index]++;
                        break;
                    // Type 2 parks the ball far above the field while the fighter dives at gravity
                    // 1080. Once the fighter is below 2 px, the ball is released from 16 px toward
                    // 18000..23999 (±8500) into the opponent's side in 35 steps, and the pose runs
                    // 5 more frames.
                    case 2:
                        this.showHud = true;
                        if (this.attackCount[index] < 4) {
                            this.ballX = this.fighterX[index];
                            this.ballY = 800000;
                            resetTrail();
                            if (step == 0) {
                                this.attackCount[index] = this.attackCount[index] + 1 & 0x3;
                                if (this.fighterY[index] >> 8 < 2) {
                                    this.fighterY[index] = 0;
                                    this.attackCount[index] = 4;
                                    this.ballY = 4096;
                                    setBallTarget(randomOffset((Math.abs(this.app.random.nextInt()) % 6000 + 18000) * dir), 35, 65);
                                    this.flashColor = 16777215;
                                    this.flashPending = true;
                                }
                            }
                            break;
                        }
                        if (this.attackCount[index] >= 4 && step == 0) {
                            this.attackCount[index]++;
                            if (this.attackCount[index] > 8) {
                                this.fighterState[index] = 1;
                                this.showHud = true;
                            }
                        }
                        break;
                    // Type 3 holds the ball while counting 0..7 in a loop. The player releases it
                    // by letting go of 0x8000, anyone once phaseCount passes 20, the enemy lead at
                    // idleLimit. The kick leaves from the fighter's height toward at least 18000
                    // into the opponent's side in 13 steps, and 5 frames follow.
                    case 3:
                        this.showHud = true;
                        if (this.attackCount[index] < 8) {
                            this.ballX = this.fighterX[index];
                            this.ballY = 800000;
                            resetTrail();
                            if (step == 0) {
                                this.attackCount[index] = this.attackCount[index] + 1 & 0x7;
                                this.phaseCount++;
                                if ((index == 0 && (input & 0x8000) == 0) || this.phaseCount > 20 || (index == 2 && this.phaseCount >= this.idleLimit)) {
                                    this.phaseCount = 0;
                                    this.attackCount[index] = 8;
                                    int landX = randomOffset(17000 * dir);
                                    if (team == 0) {
                                        if (landX > -18000)
                                            landX = -18000;
                                    } else if (landX < 18000) {
                                        landX = 18000;
                                    }
                                    this.ballY = this.fighterY[index];
                                    setBallTarget(landX, 13, 65);
                                    this.app.soundPlayer.playTrack(7);
                                    this.flashColor = 16777215;
                                    this.flashPending = true;
                                }
                            }
                            break;
                        }
                        if (this.attackCount[index] >= 8 && step == 0) {
                            this.attackCount[index]++;
                            if (this.attackCount[index] > 12)
                                this.fighterState[index] = 1;
                        }
                        break;
                    // Type 4 hides the ball and cycles its pose 0..3 each frame until the ball's
                    // power drops.
                    case 4:
                        this.showHud = false;
                        if (step == 0) {
                            this.attackCount[index] = this.attackCount[index] + 1 & 0x3;
                            if (this.power < 64) {
                                this.fighterState[index] = 1;
                                this.showHud = true;
                            }
                        }
                        break;
                    // Type 5 hides and holds the ball for frames 0..3, and on frame 3 throws it
                    // from 15 px above the fighter in 35 steps to exactly 40000 × dir, because
                    // 50000 ± 8500 always clamps there. It ends when fewer than 10 steps remain,
                    // or early if power drops.
                    case 5:
                        resetTrail();
                        this.showHud = false;
                        if (this.attackCount[index] > 3) {
                            if (this.flightFrames < 10) {
                                this.fighterState[index] = 1;
                                this.showHud = true;
                            }
                        } else if (this.power < 64) {
                            this.fighterState[index] = 1;
                            this.showHud = true;
                        }
                        if (this.attackCount[index] <= 3) {
                            this.ballX = this.fighterX[index];
                            this.ballY = 800000;
                            resetTrail();
                            if (step == 0 && this.attackCount[index] == 3) {
                                this.ballY = this.fighterY[index] + 3840;
                                setBallTarget(randomOffset(50000 * dir), 35, 65);
                                this.flashColor = 16777215;
                                this.flashPending = true;
                            }
                        }
                        if (step == 0)
                            this.attackCount[index]++;
                        break;
                    // Type 6 cycles its pose 0..2 until the ball's power drops.
                    case 6:
                        this.showHud = false;
                        if (step == 0)
                            this.attackCount[index] = (this.attackCount[index] + 1) % 3;
                        if (this.power < 64)
                            this.fighterState[index] = 1;
                        break;
                }
                break;
        }
        // Outside state 8 normal gravity applies. In state 8, types 0, 1 and 5 sink from rest at
        // 67, type 2 dives at 1080, type 3 floats until its release, type 6 keeps full gravity,
        // and type 4 stays at its height.
        if (this.fighterState[index] != 8) {
            this.fighterVelY[index] = this.fighterVelY[index] - 270;
            this.fighterY[index] = this.fighterY[index] + this.fighterVelY[index];
        } else {
            switch (this.fighterTypes[index]) {
                case 0:
                    if (this.fighterVelY[index] > 0)
                        this.fighterVelY[index] = 0;
                    this.fighterVelY[index] = this.fighterVelY[index] - 67;
                    this.fighterY[index] = this.fighterY[index] + this.fighterVelY[index];
                    break;
                case 1:
                case 5:
                    if (this.fighterVelY[index] > 0)
                        this.fighterVelY[index] = 0;
                    this.fighterVelY[index] = this.fighterVelY[index] - 67;
                    this.fighterY[index] = this.fighterY[index] + this.fighterVelY[index];
                    break;
                case 2:
                    this.fighterVelY[index] = this.fighterVelY[index] - 1080;
                    this.fighterY[index] = this.fighterY[index] + this.fighterVelY[index];
                    break;
                case 3:
                    if (this.attackCount[index] >= 8) {
                        this.fighterVelY[index] = this.fighterVelY[index] - 67;
                        this.fighterY[index] = this.fighterY[index] + this.fighterVelY[index];
                    }
                    break;
                case 6:
                    this.fighterVelY[index] = this.fighterVelY[index] - 270;
                    this.fighterY[index] = this.fighterY[index] + this.fighterVelY[index];
                    break;
            }
        }
        // Team 0 cannot come closer to the centre than 3000, and team 1 no closer than -3000.
        this.fighterX[index] = this.fighterX[index] + this.fighterVelX[index];
        if (team == 0) {
            if (this.fighterX[index] >> 8 >= this.edgeX[index]) {
                this.fighterX[index] = this.edgeX[index];
                this.velX = 0;
            }
            if (this.fighterX[index] < 3000) {
                this.fighterX[index] = 3000;
                this.fighterVelX[index] = 0;
            }
        } else {
            if (this.fighterX[index] >> 8 < this.edgeX[index]) {
                this.fighterX[index] = this.edgeX[index];
                this.fighterVelX[index] = 0;
            }
            if (this.fighterX[index] > -3000) {
                this.fighterX[index] = -3000;
                this.fighterVelX[index] = 0;
            }
        }
        // On the ground, thrown-back fighters turn x speed into a small vertical speed (−velX × 60
        // / 256) and keep 240/256 of the x speed; others stop falling.
        if (this.fighterY[index] <= groundY) {
            this.fighterY[index] = groundY;
            if (this.fighterState[index] == 2) {
                this.fighterVelY[index] = -this.fighterVelY[index];
                this.fighterVelY[index] = -this.fighterVelX[index] * 60 >> 8;
                this.fighterVelX[index] = this.fighterVelX[index] * 240 >> 8;
            } else {
                this.fighterVelY[index] = 0;
            }
        }
        this.wobble[index] = this.wobble[index] + 1 & 0x7;
    }

    /**
     * Damage to a fighter receiving a powered ball: the attacker's special damage [3] with a white
     * flash while a special is in play, else normal damage [2]. Example: a normal ball from type 2
     * costs 8. A lead at 0 ends the rally in knockout state 23; a partner at 0 stays down.
     */
    private void drainEnergy(int index) {
        if (this.moveType >= 0) {
            this.energy[index] -= this.fighterStats[this.attackerType][3];
            this.flashColor = 16777215;
            this.flashPending = true;
        } else {
            this.energy[index] -= this.fighterStats[this.attackerType][2];
        }
        if (this.energy[index] <= 0) {
            this.energy[index] = 0;
            if ((index & 0x1) == 0) {
                this.knockedOut = true;
                setScreen((byte)23);
            }
        }
    }

    /**
     * Draws the text eight times one pixel around (x, y) in the color already set, for an outline,
     * then once in color on top; callers set the outline color first.
     */
    private void drawShadowText(Graphics g, String text, int x, int y, int color, int anchor) {
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Fills the two partRects of digit, entries 2 × digit and 2 × digit + 1, at (x, y) in the
     * current color; digit must be 0..9.
     */
    private void drawScoreDigit(Graphics g, int digit, int x, int y) {
        int part = digit << 1;
        g.fillRect(x + this.partRects[part][0], y + this.partRects[part][1], this.partRects[part][2], this.partRects[part][3]);
        part++;
        g.fillRect(x + this.partRects[part][0], y + this.partRects[part][1], this.partRects[part][2], this.partRects[part][3]);
    }

    /**
     * Draws the bottom panel from y 159: score digits, lead and partner portraits, energy bars,
     * combo bars, round pips and the stamina bar.
     */
    private void drawHud(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 159, 176, 49);
        g.setColor(16306240);
        g.fillRect(73, 186, 13, 8);
        g.fillRect(90, 186, 13, 8);
        g.fillRect(87, 189, 2, 2);
        g.setColor(0);
        g.drawRect(79, 185, 17, 9);
        drawScoreDigit(g, this.scores[0] / 10, 73, 186);
        drawScoreDigit(g, this.scores[0] % 10, 80, 186);
        drawScoreDigit(g, this.scores[1] / 10, 90, 186);
        drawScoreDigit(g, this.scores[1] % 10, 97, 186);
        for (int b = 0; b < 2; b++) {
            int left = 109 * b;
            g.drawImage(this.app.spriteImages[7], 2 + left, 160, 20);
            g.drawImage(this.app.spriteImages[this.fighterTypes[b << 1]], 14 + left, 159, 20);
            g.drawImage(this.app.spriteImages[8], 2 + left, 186, 20);
            g.drawImage(this.app.spriteImages[this.fighterTypes[(b << 1) + 1]], 14 + left, 186, 20);
        }
        for (int b = 0; b < 2; b++) {
            int left = 110 * b;
            g.setColor(8109360);
            // Energy bars are 61 px at full stat energy and never vanish while energy is above 0.
            // Example: a type 6 lead at 40 of 80 shows 30 px.
            int lead = 61 * this.energy[b << 1] / this.fighterStats[this.fighterTypes[b << 1]][0];
            if (lead <= 0 && this.energy[b << 1] > 0)
                lead = 1;
            g.fillRect(2 + left, 172, lead, 6);
            int partnerBar = 61 * this.energy[(b << 1) + 1] / this.fighterStats[this.fighterTypes[(b << 1) + 1]][0];
            if (partnerBar <= 0 && this.energy[(b << 1) + 1] > 0)
                partnerBar = 1;
            g.fillRect(2 + left, 200, partnerBar, 6);
            g.setColor(16777215);
            g.drawRect(2 + left - 1, 171, 62, 7);
            g.drawRect(2 + left - 1, 199, 62, 7);
        }
        for (int b = 0; b < 2; b++) {
            int left = 110 * b;
            // A full combo bar blinks on even frameTick values.
            if (this.comboMeter[b] == this.maxEnergy[b] && (this.frameTick & 0x1) == 0) {
                g.setColor(16312384);
            } else {
                g.setColor(16275472);
            }
            g.fillRect(2 + left, 179, 61 * this.comboMeter[b] / this.maxEnergy[b], 6);
            g.setColor(16777215);
            g.drawRect(2 + left - 1, 178, 62, 7);
        }
        g.setColor(16777215);
        g.drawRect(72, 178, 4, 3);
        g.drawRect(71, 181, 4, 3);
        g.drawRect(99, 178, 4, 3);
        g.drawRect(100, 181, 4, 3);
        g.setColor(16711680);
        // One pip per round win, each 3 px lower and 1 px further out.
        for (int b = 0; b < this.roundWins[0]; b++)
            g.fillRect(73 - b, 179 + b * 3, 3, 2);
        for (int b = 0; b < this.roundWins[1]; b++)
            g.fillRect(100 + b, 179 + b * 3, 3, 2);
        int color = 65280;
        // Stamina bar up to 35 px wide: 35 × meter / meterMax.
        int width = 35 * this.meter / this.meterMax;
        if (this.meterMode == 1)
            color = 16711680;
        g.setColor(color);
        g.fillRect(70, 198, width, 7);
        g.setColor(16777215);
        g.drawRect(69, 197, 36, 8);
    }

    /**
     * colors[1] styles the highlighted entry and colors[0] the others, each as {text color,
     * outline color}.
     */
    private void drawPauseMenu(Graphics g) {
        int[][] colors = { { 12603392, 80 }, { 12907775, 4240 } };
        int[] selected = new int[3];
        selected[this.menuIndex] = 1;
        this.app.clearScreen(g);
        this.app.drawColorBars(g);
        g.setColor(16777215);
        g.setFont(Font.getFont(0, 1, 16));
        g.fillRect(5, 45, 166, 1);
        drawShadowText(g, "暂停", 88, 25, 15745024, 17);
        g.fillRect(5, 45, 166, 1);
        g.setColor(colors[selected[0]][1]);
        drawShadowText(g, "继续", 88, 50, colors[selected[0]][0], 17);
        g.setColor(colors[selected[1]][1]);
        drawShadowText(g, "声音", 80, 70, colors[selected[1]][0], 17);
        g.setColor(colors[selected[2]][1]);
        drawShadowText(g, "返回主菜单", 88, 90, colors[selected[2]][0], 17);
        g.setColor(16777215);
        // The sound state label beside entry 1 follows app.soundFlag.
        if (this.app.soundFlag == 1) {
            g.setColor(colors[selected[1]][1]);
            drawShadowText(g, "开", 108, 70, colors[selected[1]][0], 17);
        } else {
            g.setColor(colors[selected[1]][1]);
            drawShadowText(g, "关", 108, 70, colors[selected[1]][0], 17);
        }
        // A small downward triangle in the lower-left corner, drawn the same way on every menu
        // screen.
        g.setColor(255, 255, 0);
        g.fillRect(5, 202, 10, 1);
        g.fillRect(6, 203, 8, 1);
        g.fillRect(7, 204, 6, 1);
        g.fillRect(8, 205, 4, 1);
        g.fillRect(9, 206, 2, 1);
        this.app.resetFade(g);
    }

    private void drawDifficultyMenu(Graphics g) {
        this.app.clearScreen(g);
        g.setFont(Font.getFont(0, 1, 16));
        this.app.drawColorBars(g);
        g.setColor(16777215);
        drawShadowText(g, "选择比赛级别", 88, 60, 4473924, 17);
        g.setColor(16777215);
        // Shows skill 0..6 as 1..7.
        drawShadowText(g, "< " + (this.fighterSkill[2] + 1) + " >", 87, 100, 4473924, 17);
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(255, 255, 0);
        g.fillRect(5, 202, 10, 1);
        g.fillRect(6, 203, 8, 1);
        g.fillRect(7, 204, 6, 1);
        g.fillRect(8, 205, 4, 1);
        g.fillRect(9, 206, 2, 1);
        this.app.resetFade(g);
    }

    private void drawContinueMenu(Graphics g) {
        String[] choices = { "是", "否" };
        this.app.clearScreen(g);
        this.app.drawColorBars(g);
        g.setColor(16777215);
        drawShadowText(g, "继续?", 88, 6, 4473924, 17);
        g.setColor(16777215);
        // Shows only the selected choice between arrow marks.
        drawShadowText(g, choices[this.menuIndex], 88, 100, 4473924, 17);
        drawShadowText(g, "<      >", 87, 100, 16777215, 17);
        g.setColor(255, 255, 0);
        g.fillRect(5, 202, 10, 1);
        g.fillRect(6, 203, 8, 1);
        g.fillRect(7, 204, 6, 1);
        g.fillRect(8, 205, 4, 1);
        g.fillRect(9, 206, 2, 1);
        this.app.resetFade(g);
    }

    private void drawResultMenu(Graphics g) {
        this.app.clearScreen(g);
        String[] hints = { "", "" };
        int shift = 0;
        // endingType 2 leaves both hint lines empty and keeps the title 30 px lower.
        switch (this.endingType) {
            case 0:
                hints[0] = "在人物选择处按#键";
                hints[1] = "你能从那里知道真相";
                shift = 30;
                break;
            case 1:
                hints[0] = "你还不知道真相";
                hints[1] = "要由始至终坚持不败";
                shift = 30;
                break;
        }
        this.app.drawColorBars(g);
        g.setColor(16777215);
        drawShadowText(g, "感谢您", 88, 45 - shift, 4473924, 17);
        g.setColor(16777215);
        drawShadowText(g, "参加", 88, 60 - shift, 4473924, 17);
        g.setColor(16777215);
        drawShadowText(g, "比赛!!", 88, 75 - shift, 4473924, 17);
        g.setColor(16777215);
        drawShadowText(g, hints[0], 88, 95 - shift, 4473924, 17);
        g.setColor(16777215);
        drawShadowText(g, hints[1], 88, 110 - shift, 4473924, 17);
        g.setColor(255, 255, 0);
        g.fillRect(5, 202, 10, 1);
        g.fillRect(6, 203, 8, 1);
        g.fillRect(7, 204, 6, 1);
        g.fillRect(8, 205, 4, 1);
        g.fillRect(9, 206, 2, 1);
        this.app.resetFade(g);
    }

    /**
     * Animates the figure over introTimer 1..11: heights 10, 20, 30 for 1..3, steady full size for
     * 4..5, full size shaking with alternating grey for 6..8, then 30, 16 and 2 for 9..11.
     */
    private void drawIntroCount(Graphics g) {
        boolean shaking = false;
        int color = 16777215;
        if (this.introTimer <= 3) {
            drawSegmentDigit(g, 46, this.introTimer * 10, 0, 0, 16777215, false);
        } else if (this.introTimer >= 9) {
            drawSegmentDigit(g, 46, 30 - (this.introTimer - 9) * 14, 0, 0, 16777215, false);
        } else {
            if (this.introTimer > 5) {
                shaking = true;
                color = 10526880 + 2105376 * (this.introTimer & 0x1);
            }
            drawSegmentDigit(g, 46, 30, this.introTimer, this.introTimer << 1, color, shaking);
        }
    }

    /**
     * Draws the court in layers: ball shadow, fighter shadows, fixed court parts, then fighters by
     * row with row 1 before row 0, the ball right after the fighters on its row, the hit spark and
     * the remaining court parts. showBall false hides the ball and its shadow.
     */
    private void drawFighters(boolean showBall) {
        if (showBall) {
            int x = this.scrollX + 60 - 8 - (this.ballX >> 8);
            int y;
            // While the ball travels between rows its shadow slides up to 6 px from y 76 (row 1)
            // or 84 (row 0) toward the other row; otherwise it sits 8 px higher on row 1.
            if (this.facing != this.aimSide) {
                if (this.facing == 1) {
                    y = 76 + shadowShift();
                } else {
                    y = 84 - shadowShift();
                }
            } else {
                y = 84 - (this.facing << 3);
            }
            this.app.drawSprite(43, x + 1, y, 4, false, false);
            this.app.drawSprite(43, x + 7, y, 4, true, false);
        }
        // fighter shadows
        for (int i = 0; i < 4; i++) {
            int shift = 0;
            int x = this.scrollX + 60 - 8 - (this.fighterX[i] >> 8);
            int lift;
            if (this.sideOf[i] == 0) {
                lift = (this.sideOf[i] << 3) + this.poseStep[i];
            } else {
                lift = (this.sideOf[i] << 3) - this.poseStep[i];
            }
            // Standing type 4 shadows shift 3 px, mirrored for team 0.
            if (this.fighterTypes[i] == 4) {
                switch (this.fighterState[i]) {
                    case 0:
                        shift = 3;
                        if (i < 2)
                            shift *= -1;
                        break;
                }
            }
            this.app.drawSprite(43, x + shift, 84 - lift, 4, false, false);
            this.app.drawSprite(43, x + 8 + shift, 84 - lift, 4, true, false);
        }
        drawPart(42, 4, 14, 4, 4, false, false, 4, false);
        for (int i = 0; i < 3; i++)
            drawPart(41, 4, 22 + i * 8, 4, 4, false, false, 4, false);
        drawPart(40, 4, 46, 4, 4, false, false, 4, false);
        // back row first, then front row
        for (int row = 1; row >= 0; row--) {
            for (int i = 0; i < 4; i++) {
                // A fighter is drawn in the pass whose row equals its sideOf.
                if (1 - this.sideOf[i] != row) {
                    // Each fighter uses 9 sprite ids starting at i × 9.
                    int part = i * 9;
                    int x = this.fighterX[i] >> 8;
                    int y;
                    if (row == 0) {
                        y = (this.fighterY[i] >> 8) + (row << 3);
                    } else {
                        y = (this.fighterY[i] >> 8) + (row << 3);
                    }
                    boolean mirror = false;
                    if (i < 2)
                        mirror = true;
                    int type = this.fighterTypes[i];
                    switch (this.fighterState[i]) {
                        case 0:
                            // Standing still: idle pose bobbing by wobble >> 2; types 4 and 6 add
                            // one extra part.
                            if (this.fighterVelX[i] == 0) {
                                int bob = this.wobble[i] >> 2;
                                drawPart(2 + part, x, y - 8, 12, 4, mirror, false, i, false);
                                drawPart(0 + part, x, y + 12 - 8 - bob, 12, 8, mirror, false, i, false);
                                if (this.fighterTypes[i] == 4) {
                                    int dx = 2;
                                    if (mirror)
                                        dx = -18;
                                    drawPart(7 + part, x + dx, y + 2 - bob - 8, 12, 4, mirror, false, i, false);
                                }
                                if (this.fighterTypes[i] == 6)
                                    drawPart(7 + part, x, y + 12 - 8 - bob + 12, 4, 4, mirror, false, i, false);
                                break;
                            }
                            // Walking: the legs alternate every half of an 8 × speed span of x.
                            // Example: speed 750 swaps every 3000 units, about 12 px.
                            if (Math.abs(this.fighterX[i]) % (this.fighterStats[type][5] << 3) > this.fighterStats[type][5] << 2) {
                                drawPart(0 + part, x, y - 8 + 12, 12, 8, mirror, false, i, false);
                                drawPart(1 + part, x, y - 8, 12, 4, mirror, false, i, false);
                            } else {
                                drawPart(0 + part, x, y - 8 + 12, 12, 8, mirror, false, i, false);
                                drawPart(2 + part, x, y - 8, 12, 4, mirror, false, i, false);
                            }
                            if (this.fighterTypes[i] == 4) {
                                int dx = 2;
                                if (mirror)
                                    dx = -18;
                                drawPart(7 + part, x + dx, y + 2 - 8, 12, 4, mirror, false, i, false);
                            }
                            if (this.fighterTypes[i] == 6)
                                drawPart(7 + part, x, y + 12 - 8 + 12, 4, 4, mirror, false, i, false);
                            break;
                        case 1:
                            drawPart(0 + part, x, y + 16 - 8, 12, 8, mirror, false, i, false);
                            if (i < 2) {
                                drawPart(3 + part, x + 4 - this.handOffsets[this.fighterTypes[i]][0],
                                        y - 8 + this.handOffsets[this.fighterTypes[i]][1], 8, 8, mirror, false, i, false);
                            } else {
                                drawPart(3 + part, x - 4 + this.handOffsets[this.fighterTypes[i]][0],
                                        y - 8 + this.handOffsets[this.fighterTypes[i]][1], 8, 8, mirror, false, i, false);
                            }
                            if (this.fighterTypes[i] == 6)
                                drawPart(7 + part, x, y + 16 - 8 + 12, 4, 4, mirror, false, i, false);
                            if (this.fighterTypes[i] == 4) {
                                int dx = 2;
                                if (mirror)
                                    dx = -18;
                                drawPart(7 + part, x + dx, y + 2 - 4, 12, 4, mirror, false, i, false);
                            }
                            break;
                        case 2:
                        case 3:
                            drawPart(4 + part, x, y + 8 - 8, 12, 8, mirror, false, i, false);
                            break;
                        case 4:
                            drawPart(5 + part, x, y + 8 - 8, 12, 12, mirror, false, i, false);
                            if (this.fighterTypes[i] == 4) {
                                int dx = 4;
                                if (mirror)
                                    dx = -20;
                                drawPart(7 + part, x + dx, y + 2 - 8, 12, 4, mirror, false, i, false);
                            }
                            if (this.fighterTypes[i] == 6) {
                                int dx = 8;
                                if (mirror)
                                    dx = -24;
                                drawPart(8 + part, x + dx, y + 2 - 5, 12, 4, mirror, false, i, false);
                            }
                            break;
                        case 5:
                            drawPart(6 + part, x, y - 8, 8, 12, mirror, false, i, false);
                            if (this.fighterTypes[i] == 6) {
                                int dx = -26;
                                if (mirror)
                                    dx = 2;
                                drawPart(8 + part, x + dx, y + 8 - 8, 12, 4, !mirror, false, i, false);
                            }
                            if (this.fighterTypes[i] == 4) {
                                int dx = 10;
                                if (mirror)
                                    dx = -18;
                                drawPart(50, x + dx, y + 2 - 5 - 6, 8, 8, mirror, false, i, false);
                            }
                            break;
                        case 6:
                            if (this.fighterTypes[i] == 3)
                                y -= 14;
                            drawPose(i, x, y, 0);
                            break;
                        case 7: {
                            int turnY;
                            if (this.sideOf[i] == 0) {
                                turnY = (this.sideOf[i] << 3) + this.poseFrames[0][this.poseStep[i]] + 6;
                            } else {
                                turnY = (this.sideOf[i] << 3) + this.poseFrames[1][this.poseStep[i]] + 6;
                            }
                            drawPart(0 + part, x, turnY + 16 - 8, 12, 8, mirror, false, i, false);
                            if (i < 2) {
                                drawPart(3 + part, x + 4 - this.handOffsets[this.fighterTypes[i]][0],
                                        turnY - 8 + this.handOffsets[this.fighterTypes[i]][1], 8, 8, mirror, false, i, false);
                            } else {
                                drawPart(3 + part, x - 4 + this.handOffsets[this.fighterTypes[i]][0],
                                        turnY - 8 + this.handOffsets[this.fighterTypes[i]][1], 8, 8, mirror, false, i, false);
                            }
                            if (this.fighterTypes[i] == 6)
                                drawPart(7 + part, x, turnY + 16 - 8 + 12, 4, 4, mirror, false, i, false);
                            if (this.fighterTypes[i] == 4) {
                                int dx = 2;
                                if (mirror)
                                    dx = -18;
                                drawPart(7 + part, x + dx, turnY + 2 - 4, 12, 4, mirror, false, i, false);
                            }
                            break;
                        }
                        case 8:
                            drawFighterAt(i, x, y);
                            break;
                    }
                }
            }
            // The ball is drawn in the pass for its row, lifted like its shadow.
            if (showBall && this.facing != 1 - row) {
                int lift;
                if (this.facing != this.aimSide) {
                    if (this.facing == 1) {
                        lift = shadowShift();
                    } else {
                        lift = -shadowShift();
                    }
                } else {
                    lift = this.facing << 3;
                }
                int ballPart;
                // A special ball uses part 49 and draws the two older trail points first.
                if (this.moveType >= 0) {
                    ballPart = 49;
                    for (int t = 2; t > 0; t--) {
                        drawPart(ballPart, this.trailX[t] + 4, this.trailY[t] + 4 + lift, 4, 4, false, false, 4, true);
                        drawPart(ballPart, this.trailX[t] - 4, this.trailY[t] + 4 + lift, 4, 4, true, false, 4, true);
                        drawPart(ballPart, this.trailX[t] + 4, this.trailY[t] - 4 + lift, 4, 4, false, true, 4, true);
                        drawPart(ballPart, this.trailX[t] - 4, this.trailY[t] - 4 + lift, 4, 4, true, true, 4, true);
                    }
                } else {
                    ballPart = 36;
                }
                drawPart(ballPart, (this.ballX >> 8) + 4, (this.ballY >> 8) + 4 + lift, 4, 4, false, false, 4, true);
                drawPart(ballPart, (this.ballX >> 8) - 4, (this.ballY >> 8) + 4 + lift, 4, 4, true, false, 4, true);
                drawPart(ballPart, (this.ballX >> 8) + 4, (this.ballY >> 8) - 4 + lift, 4, 4, false, true, 4, true);
                drawPart(ballPart, (this.ballX >> 8) - 4, (this.ballY >> 8) - 4 + lift, 4, 4, true, true, 4, true);
            }
        }
        // Spark quarters spread 1 px per frame as sparkTimer falls from 4.
        if (this.sparkTimer > 0) {
            int spread = 4 - this.sparkTimer;
            drawPart(46, this.sparkX + 2 + spread, this.sparkY + 2 + spread, 4, 4, false, false, 4, true);
            drawPart(47, this.sparkX + 2 + spread, this.sparkY - 2 - spread, 4, 4, false, false, 4, true);
            drawPart(47, this.sparkX - 2 - spread, this.sparkY + 2 + spread, 4, 4, true, true, 4, true);
            drawPart(46, this.sparkX - 2 - spread, this.sparkY - 2 - spread, 4, 4, true, true, 4, true);
        }
        drawPart(44 + this.ballFrame, 2, 43, 4, 6, true, false, 4, false);
        drawPart(39, -4, 0, 4, 4, false, false, 4, false);
        for (int i = 0; i < 4; i++)
            drawPart(38, -4, 8 + i * 8, 4, 4, false, false, 4, false);
        drawPart(37, -4, 40, 4, 4, false, false, 4, false);
        // Marker 30 px above the player lead.
        drawPart(48, this.fighterX[0] >> 8, (this.fighterY[0] >> 8) + 30, 4, 4, false, false, 4, true);
    }

    /**
     * Maps world pixels to the screen: x is mirrored around 60 + scrollX and y grows upward from
     * 88, both less the part size. Example: x 0, width 4 and scrollX 0 give screen x 56; y 0 and
     * height 4 give screen y 84.
     */
    private void drawPart(int part, int x, int y, int width, int height, boolean flipX, boolean flipY, int palette, boolean effect) {
        int screenX = this.scrollX + 60 - width - x;
        this.app.drawSprite(part, screenX, 88 - height - y, palette, flipX, flipY);
    }

    /**
     * Same mapping as drawPart, passing an animation frame to app.drawSpriteFrame.
     */
    private void drawPartFrame(int part, int x, int y, int width, int height, boolean flipX, boolean flipY, int palette, int frame) {
        int screenX = this.scrollX + 60 - width - x;
        this.app.drawSpriteFrame(part, screenX, 88 - height - y, palette, flipX, flipY, frame);
    }

    /**
     * Clears the game area and draws the digitShapes figure at (60, 80). Height 30 draws it 1:1
     * with optional per-row jitter on x (even axis) or y (odd axis); other heights squash the 30
     * rows into height pixels. A height below 1 draws nothing, not even the clear.
     */
    private void drawSegmentDigit(Graphics g, int id, int height, int axis, int shake, int color, boolean shaking) {
        try {
            if (height < 1)
                return;
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(color);
            if (height == 30) {
                int[] jitter = new int[2];
                for (int row = 0; row < 30; row++) {
                    if (shaking) {
                        // nextInt % (shake + 1) can be negative, giving an offset in
                        // −shake..shake.
                        jitter[axis & 0x1] = this.app.random.nextInt() % (shake + 1);
                        jitter[axis + 1 & 0x1] = 0;
                    }
                    for (int s = 0; s < this.digitShapes[row].length; s++) {
                        int seg = this.digitShapes[row][s];
                        if (seg != 0)
                            g.fillRect(this.segmentRects[seg][0] + jitter[0] + 60, row + jitter[1] + 80, this.segmentRects[seg][1], 1);
                    }
                }
            } else {
                for (int row = 0; row < 30; row++) {
                    // Rows map to top = (height × 10 / 30) × row / 10. Example: height 10 gives a
                    // factor of 3, so row 5 starts at 1 with height 18 / 10 − 1 = 0, and
                    // zero-height rows vanish.
                    int top = height * 10 / 30 * row / 10;
                    int rowHeight = height * 10 / 30 * (row + 1) / 10 - top;
                    for (int s = 0; s < this.digitShapes[row].length; s++) {
                        int seg = this.digitShapes[row][s];
                        if (seg != 0)
                            g.fillRect(this.segmentRects[seg][0] + 60, top + 80, this.segmentRects[seg][1], rowHeight);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parallax: the backdrop moves 60/160 of scroll, capped at ±29 px. Example: scroll 80 gives
     * 30, capped to 29.
     */
    public void drawSky(Graphics g, int scroll, int stage) {
        int shift = scroll * 60 / 160;
        if (shift < -29)
            shift = -29;
        if (shift > 29)
            shift = 29;
        // Only stage indexes 0..3 get a sky color fill.
        if (stage < 4) {
            int[] skyColors = { 6863096, 8947824, 15362888, 4930636 };
            g.setColor(skyColors[stage]);
            g.fillRect(0, 0, 176, 104);
        }
        // Three backdrop images 88 px apart, skipped when fully off screen.
        for (int b = 0; b < 3; b++) {
            int x = b * 88 + shift;
            if (x < -30 || x > 206)
                continue;
            g.drawImage(this.app.loadedImages[b], x, 0, 17);
        }
        if (this.stageBgId != 1)
            g.drawImage(this.app.loadedImages[3], 60 + shift + 11, 15, 17);
        // Six floor bands from y 104, growing from 7 to 12 px tall, end at y 161, where one more
        // line is drawn in the last color.
        int y = 104, bandHeight = 7;
        int[] floorColors = { 5855577, 7566195, 9211020, 10921638, 11776947, 12566463 };
        for (int b = 0; b < 6; b++) {
            g.setColor(floorColors[b]);
            g.fillRect(0, y, 176, bandHeight);
            y += bandHeight;
            bandHeight++;
        }
        g.fillRect(0, y, 176, 1);
    }

    /**
     * Records prevState for returnToPrevScreen. Leaving state 2 with any entry other than the first
     * returns before the entry setup below, so roundIntroPhase is left alone too.
     */
    private synchronized void setScreen(byte next) {
        this.prevState = this.state;
        this.state = next;
        switch (this.prevState) {
            case 2:
                if (this.menuIndex != 0)
                    return;
                break;
        }
        switch (this.state) {
            case 2:
                this.menuStep = 0;
                this.menuIndex = 0;
                break;
            // States 4 and 11 reset the selected entry, then fall into state 8's menuStep reset.
            case 4:
            case 11:
                this.menuIndex = 0;
            case 8:
                this.menuStep = 0;
                break;
            case 12:
            case 23:
                this.endTimer = 0;
                this.scrollY = 0;
                this.introTimer = 0;
                break;
            case 13:
                this.pauseAllowed = false;
                this.endTimer = 0;
                this.scrollY = 0;
                this.introTimer = 0;
                break;
            // Track 9 plays for either result.
            case 14:
                if (this.playerWon) {
                    this.app.soundPlayer.playTrack(9);
                } else {
                    this.app.soundPlayer.playTrack(9);
                }
                this.endTimer = 30;
                this.scrollY = 0;
                this.introTimer = 0;
                break;
            case 17:
                this.titleState = 0;
                break;
            case 19:
            case 20:
                this.loadStep = 0;
                this.loadIndex = 0;
                break;
        }
        // Every full entry restarts drawRoundIntro at phase 0.
        this.roundIntroPhase = 0;
    }

    /**
     * Re-enters prevState through setScreen, so that state's entry setup runs again.
     */
    private void returnToPrevScreen() {
        setScreen(this.prevState);
    }

    /**
     * When app.stepFadeOut(4, 2) returns true and app.tournamentMode is 1, the AI skill becomes
     * stageStep + 2. After the first stage, the next stage's fighters are picked directly and
     * state 20 loads them; otherwise state 19 loads the shared images and leads to selection.
     */
    private void drawOpening(Graphics g) {
        if (this.app.stepFadeOut(4, 2)) {
            if (this.app.tournamentMode == 1) {
                this.dirtyFlags[1] = 0;
                this.fighterSkill[2] = (byte)(this.stageStep + 2);
                this.fighterSkill[3] = (byte)(this.stageStep + 2);
                resetRound();
                if (this.stageStep != 0) {
                    this.stageIndex = this.stageStep;
                    pickStage(this.stageStep);
                    setScreen((byte)20);
                } else {
                    setScreen((byte)19);
                }
            } else {
                resetRound();
                setScreen((byte)19);
            }
        }
        this.app.drawFadeBars(g);
    }

    /**
     * Fades in; when app.stepFadeIn(4, 2) returns true it either restarts the flow at state 0 with
     * scores, rounds and combo meters cleared, or ends the scene through exitCode. The last
     * backdrop is drawn under the fade until then.
     */
    private void drawClosing(Graphics g) {
        if (this.app.stepFadeIn(4, 2))
            if (this.continueChosen) {
                this.scores[0] = 0;
                this.scores[1] = 0;
                this.roundsPlayed = 0;
                this.roundWins = null;
                this.roundWins = new int[2];
                this.comboMeter[0] = 0;
                this.comboMeter[1] = 0;
                setScreen((byte)0);
            } else {
                this.exitCode = this.app.stateMenu;
            }
        drawSky(g, this.scrollX, this.stageIndex);
        g.setColor(0);
        g.fillRect(0, 160, 176, 48);
        this.app.drawFadeBars(g);
    }

    /**
     * menuStep 0 shows the menu, 1 waits for keyPause, and 2 acts on the choice. Entry 2 goes to
     * state 1 without continuing; any other entry returns to the previous state.
     */
    private void drawPauseScreen(Graphics g) {
        switch (this.menuStep) {
            case 0:
                this.menuStep = 1;
                break;
            case 2:
                if (this.menuIndex == 2) {
                    this.continueChosen = false;
                    setScreen((byte)1);
                } else {
                    returnToPrevScreen();
                }
                // A white flash marks leaving the menu.
                this.flashColor = 16777215;
                this.flashPending = true;
                break;
        }
        drawPauseMenu(g);
        this.app.drawLetterbox(g);
    }

    /**
     * Confirming a level starts the first round at state 21.
     */
    private void drawDifficultyScreen(Graphics g) {
        switch (this.menuStep) {
            case 0:
                this.menuStep = 1;
                break;
            case 2:
                setScreen((byte)21);
                break;
        }
        drawDifficultyMenu(g);
        this.app.drawLetterbox(g);
    }

    /**
     * Any key leaves to state 1 with continueChosen false, so drawClosing ends the scene.
     */
    private void drawResultScreen(Graphics g) {
        switch (this.menuStep) {
            case 0:
                this.menuStep = 1;
                break;
            case 2:
                this.continueChosen = false;
                setScreen((byte)1);
                break;
        }
        drawResultMenu(g);
        this.app.drawLetterbox(g);
    }

    /**
     * Choosing entry 0 with app.tournamentMode 1 restarts the current stage at state 21 and sets
     * gameFlagsData[1] to 1, which drawEnding later checks for endingType. With any other
     * tournamentMode, entry 0 goes to state 1 with continueChosen set, so drawClosing starts over.
     */
    private void drawContinueScreen(Graphics g) {
        switch (this.menuStep) {
            case 0:
                this.menuStep = 1;
                break;
            case 2:
                if (this.menuIndex == 0) {
                    this.continueChosen = true;
                    if (this.app.tournamentMode == 1) {
                        setScreen((byte)21);
                        this.app.gameFlagsData[1] = 1;
                        this.scores[0] = 0;
                        this.scores[1] = 0;
                        this.roundsPlayed = 0;
                        this.roundWins = null;
                        this.roundWins = new int[2];
                        this.comboMeter[0] = 0;
                        this.comboMeter[1] = 0;
                    } else {
                        setScreen((byte)1);
                    }
                } else {
                    // Declining ends the scene through drawClosing.
                    this.continueChosen = false;
                    setScreen((byte)1);
                }
                break;
        }
        drawContinueMenu(g);
        this.app.drawLetterbox(g);
    }

    /**
     * Runs for 11 frames, then starts play. lastScorer 0 and roundTimer 0 make drawRoundEnd set up
     * team 0's serve on its first frame, and pauseAllowed enables the pause key.
     */
    private void drawIntro(Graphics g) {
        this.introTimer++;
        if (this.introTimer > 11) {
            this.introTimer = 11;
            this.lastScorer = 0;
            this.roundTimer = 0;
            this.facing = 1;
            this.aimSide = 1;
            this.pauseAllowed = true;
            setScreen((byte)15);
        }
        drawHud(g);
        drawIntroCount(g);
        this.app.drawLetterbox(g);
    }

    /**
     * State 23 follows a lead's energy reaching 0: all four fighters run without input and physics
     * goes on, while drawFlash overdraws the field with the knockout outline. With knockedOut set,
     * the next weak landing scores in updateBall, and checkRoundEnd then finds the lead at 0 and
     * ends the round.
     */
    private void drawKnockout(Graphics g) {
        // White flashes when introTimer is 1 and 3, the second and fourth frames.
        if (this.introTimer == 1 || this.introTimer == 3) {
            this.flashColor = 16777215;
            this.flashPending = true;
        }
        this.introTimer++;
        this.blinkPhase = this.blinkPhase + 1 & 0x1;
        this.sparkTimer--;
        if (this.sparkTimer < 0)
            this.sparkTimer = 0;
        this.ballPaused = false;
        for (int b = 0; b < 2; b++) {
            updateBall();
            shiftTrail();
            chooseMove(0, 0, 0, b);
            chooseMove(0, 1, 0, b);
            chooseMove(1, 2, 0, b);
            chooseMove(1, 3, 0, b);
        }
        drawSky(g, this.scrollX, this.stageIndex);
        drawHud(g);
        drawFighters(this.showHud);
        drawFlash(g);
        this.app.drawLetterbox(g);
    }

    /**
     * Holds the final field for 20 frames without physics, then flashes and moves to the ending
     * screen.
     */
    private void drawMatchEnd(Graphics g) {
        this.introTimer++;
        if (this.introTimer > 19) {
            this.flashColor = 16777215;
            this.flashPending = true;
            setScreen((byte)14);
        }
        drawSky(g, this.scrollX, this.stageIndex);
        drawHud(g);
        drawFighters(true);
        this.app.drawLetterbox(g);
    }

    private void drawEnding(Graphics g) {
        this.introTimer++;
        // The result slides in from frame 9: scrollY grows by 40 − introTimer / 2 each frame until
        // it is held at 60.
        if (this.introTimer <= 5) {
            this.scrollY = -30;
        } else if (this.introTimer > 8) {
            this.scrollY += 40 - (this.introTimer >> 1);
            if (this.introTimer >= 20)
                this.introTimer = 20;
            if (this.scrollY >= 60) {
                this.scrollY = 60;
                // After the slide, confirm: in tournament mode a win advances stageStep and
                // restarts through drawClosing and drawOpening with the next stage, a win at
                // stageStep 4 sets endingType and shows the result screen, and a loss offers a
                // continue; outside tournament mode the continue screen follows.
                if (consumeKey(65536)) {
                    if (this.app.tournamentMode == 1) {
                        if (this.playerWon) {
                            if (this.stageStep < 4) {
                                this.stageStep++;
                                this.continueChosen = true;
                                setScreen((byte)1);
                            } else {
                                this.continueChosen = false;
                                // A first clear without a continue sets gameFlagsData[0] to 1,
                                // which enables the lock key in selection, and saves it.
                                if (this.app.gameFlagsData[1] == 0 && this.app.gameFlagsData[0] == 0) {
                                    this.app.gameFlagsData[0] = 1;
                                    this.endingType = 0;
                                    this.app.saveRecord(this.app.gameFlagsData, this.app.gameFlagsStore);
                                } else if (this.app.gameFlagsData[1] == 1 && this.app.gameFlagsData[0] == 0) {
                                    this.endingType = 1;
                                } else {
                                    this.endingType = 2;
                                }
                                setScreen((byte)8);
                            }
                        } else {
                            setScreen((byte)11);
                        }
                        this.flashColor = 16777215;
                        this.flashPending = true;
                    } else {
                        setScreen((byte)11);
                    }
                }
            } else {
                // Keys pressed during the slide are dropped.
                this.keyFlags = 0;
            }
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        drawSky(g, this.scrollX, this.stageIndex);
        g.setColor(0);
        g.fillRect(0, 0, 176, 48);
        g.fillRect(0, 160, 176, 48);
        int speaker = 0, result = 0;
        g.setColor(1052927);
        if (!this.playerWon) {
            result = 1;
            speaker = 2;
            g.setColor(16715792);
        }
        String[] titles = { "=  胜利 ! =", "=  失败!  =" };
        g.setColor(0, 1, 16);
        drawShadowText(g, titles[result], 88, 10, 16777215, 17);
        g.setColor(0, 0, 8);
        g.setColor(3355443);
        // The winning lead's quote: fighter 0 after a win, fighter 2 after a loss.
        drawShadowText(g, this.messages[this.fighterTypes[speaker]][0], 88, 162, 16777215, 17);
        g.setColor(3355443);
        drawShadowText(g, this.messages[this.fighterTypes[speaker]][1], 88, 180, 16777215, 17);
        int[][] bandColors = {
                { 15658744, 12632294, 11053531, 9342927, 6513589, 4013719, 1776499, 394817 },
                { 16314094, 15122624, 14395816, 13602702, 11887459, 9911869, 7543579, 4261382 }
            };
        // Eight bands open outward from the centre as introTimer reaches 7 − b, with the shade
        // capped at introTimer before frame 8. Example: at introTimer 3 bands 4..7 show, all in
        // shade 3.
        for (int b = 0; b < 8; b++) {
            int shade = b;
            if (this.introTimer >= 7 - b) {
                if (this.introTimer < 8 && shade > this.introTimer)
                    shade = this.introTimer;
                g.setColor(bandColors[result][shade]);
                g.fillRect(0, 77 + (b << 2), 176, 4);
                g.fillRect(0, 130 - (b << 2), 176, 4);
            }
        }
        int banner = 8;
        if (!this.playerWon)
            banner = 9;
        // The banner is the winning lead's image: slot 8 (player lead) or 9 (enemy lead), loaded
        // by drawFighterLoading.
        g.drawImage(this.app.loadedImages[banner], 88, 78, 17);
        g.setColor(255, 255, 0);
        g.fillRect(5, 202, 10, 1);
        g.fillRect(6, 203, 8, 1);
        g.fillRect(7, 204, 6, 1);
        g.fillRect(8, 205, 4, 1);
        g.fillRect(9, 206, 2, 1);
    }

    /**
     * State 15 keeps play running without input for roundTimer frames (25 after a point), then
     * setupServe gives the serve to lastScorer's team. The meter regains 1 per frame here.
     */
    private void drawRoundEnd(Graphics g) {
        this.blinkPhase = this.blinkPhase + 1 & 0x1;
        this.roundTimer--;
        // With roundTimer 0 on entry the first frame already serves; after a point's 25 the serve
        // comes on the 25th frame. The serve toss starts within this frame's physics.
        if (this.roundTimer <= 0) {
            this.roundTimer = 0;
            setupServe(this.lastScorer);
            setScreen((byte)16);
        }
        this.ballPaused = false;
        this.meterDraining = false;
        for (int b = 0; b < 2; b++) {
            updateBall();
            chooseMove(0, 0, 0, b);
            chooseMove(0, 1, 0, b);
            chooseMove(1, 2, 0, b);
            chooseMove(1, 3, 0, b);
        }
        if (this.meterDraining) {
            this.meter -= 10;
            if (this.meter < 0)
                this.meter = 0;
        } else {
            this.meter++;
        }
        if (this.meter > this.meterMax)
            this.meter = this.meterMax;
        drawSky(g, this.scrollX, this.stageIndex);
        drawHud(g);
        drawFighters(true);
        this.app.drawLetterbox(g);
    }

    private void drawRoundIntro(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        switch (this.roundIntroPhase) {
            // Phase 0 takes one frame: new round with zero scores, full energy from fighterStats
            // and combo caps from the leads. The first round takes the long pan (phases 1 and 3),
            // later rounds only the caption (phase 2).
            case 0:
                resetRound();
                this.scores[0] = 0;
                this.scores[1] = 0;
                if (this.roundsPlayed == 0) {
                    this.slideY = 104;
                    this.scrollX = 80;
                    this.roundIntroPhase = 1;
                } else {
                    this.slideY = 0;
                    this.scrollX = 0;
                    this.roundIntroPhase = 2;
                }
                this.ballFrame = 0;
                for (int i = 0; i < 4; i++)
                    this.energy[i] = this.fighterStats[this.fighterTypes[i]][0];
                for (int i = 0; i < 2; i++)
                    this.maxEnergy[i] = this.fighterStats[this.fighterTypes[i << 1]][1];
                break;
            // The black bars shrink 4 px per frame while the camera pans 8 px per frame; after 26
            // frames scrollX is past -80, snaps to it, and phase 3 starts with track 0.
            case 1:
                this.slideY -= 4;
                this.scrollX -= 8;
                if (this.slideY <= 0) {
                    this.slideY = 0;
                    if (this.scrollX < -80) {
                        this.scrollX = -80;
                        this.roundIntroPhase = 3;
                        this.app.soundPlayer.playTrack(0);
                    }
                }
                drawSky(g, this.scrollX, this.stageIndex);
                g.setFont(Font.getFont(0, 1, 16));
                g.setColor(5263440);
                g.setColor(5263440);
                if (this.slideY != 0) {
                    g.setColor(0);
                    g.fillRect(0, 0, 176, this.slideY);
                    g.fillRect(0, 104 - this.slideY, 176, this.slideY);
                }
                break;
            // Later rounds show the caption for 8 frames (slideY 0 to 30), then the intro count
            // (12); roundsPlayed 2 gets its own caption.
            case 2:
                this.scrollX = 0;
                this.slideY += 4;
                if (this.slideY >= 30) {
                    this.slideY = 30;
                    if (this.scrollX >= 0) {
                        setScreen((byte)12);
                        this.flashColor = 16777215;
                        this.flashPending = true;
                    }
                }
                drawSky(g, this.scrollX, this.stageIndex);
                g.setColor(0);
                if (this.roundsPlayed == 2) {
                    drawShadowText(g, "决胜局", 88, 90, 16777215, 17);
                    break;
                } 
                drawShadowText(g, "第" + (this.roundsPlayed + 1) + "局", 88, 90, 16777215, 17);
                break;
            // Pans back 12 px per frame: from -80 scrollX reaches 0 after 7 frames and slideY
            // reaches 30 after 8, so state 12 follows on frame 8 with full stamina.
            case 3:
                this.slideY += 4;
                this.scrollX += 12;
                if (this.slideY >= 30) {
                    this.slideY = 30;
                    if (this.scrollX >= 0) {
                        this.scrollX = 0;
                        setScreen((byte)12);
                        this.meter = this.meterMax;
                        this.flashColor = 16777215;
                        this.flashPending = true;
                    }
                }
                drawSky(g, this.scrollX, this.stageIndex);
                g.setColor(0);
                g.setFont(Font.getFont(0, 1, 16));
                drawShadowText(g, "第" + (this.roundsPlayed + 1) + "局", 88, 90, 16777215, 17);
                break;
        }
        this.app.drawLetterbox(g);
    }

    /**
     * Input is read only before a knockout. While rippleTimer runs, physics is frozen and
     * drawRipple replaces the sky. The meter loses 10 in a frame where the player pressed
     * action without a touch and gains 1 otherwise, capped at meterMax.
     */
    private void drawBattle(Graphics g) {
        this.blinkPhase = this.blinkPhase + 1 & 0x1;
        int playerInput = 0, partnerInput = 0, enemyInput = 0, enemyPartnerInput = 0;
        // Input for all four fighters is read once per frame and reused for both half-steps.
        if (!this.knockedOut) {
            kof_app.keyPending = true;
            playerInput = this.app.getKeyMask();
            partnerInput = collectPartnerFlags(1);
            enemyInput = collectEnemyFlags(2);
            enemyPartnerInput = collectEnemyFlags(3);
        }
        this.showHud = true;
        this.meterDraining = false;
        this.sparkTimer--;
        if (this.sparkTimer < 0)
            this.sparkTimer = 0;
        if (this.rippleTimer == 0) {
            this.ballPaused = false;
            // Two half-steps per frame; in each the ball moves before fighters 0..3, so a lower
            // index resolves a touch first.
            for (int b = 0; b < 2; b++) {
                updateBall();
                shiftTrail();
                chooseMove(0, 0, playerInput, b);
                chooseMove(0, 1, partnerInput, b);
                chooseMove(1, 2, enemyInput, b);
                chooseMove(1, 3, enemyPartnerInput, b);
            }
        }
        if (this.meterDraining) {
            this.meter -= 10;
            if (this.meter < 0)
                this.meter = 0;
        } else {
            this.meter++;
        }
        if (this.meter > this.meterMax)
            this.meter = this.meterMax;
        // While the ripple runs it replaces the sky, and showHud goes false, hiding the ball this
        // frame.
        if (this.rippleTimer != 0) {
            drawRipple(g);
            this.rippleTimer--;
            if (this.rippleTimer < 0)
                this.rippleTimer = 0;
            this.showHud = false;
        } else {
            drawSky(g, this.scrollX, this.stageIndex);
        }
        drawHud(g);
        drawFighters(this.showHud);
        this.app.drawLetterbox(g);
    }

    /**
     * Loads one item per frame: images f0 to f12, then app.formatLabel(-1) at the last index. A
     * failed image restarts from step 0 with a new array. Setting loadMarks[4] and [5] to -1 makes
     * the next drawFighterLoading redo the label and reallocate the images. Step 2 holds the full
     * pie for 4 frames before state 17.
     */
    private void drawStageLoading(Graphics g) {
        switch (this.loadStep) {
            case 0:
                // 13 images plus the label step.
                this.loadTotal = 14;
                this.loadStep = 1;
                this.loadIndex = 0;
                this.app.loadedImages = null;
                this.app.loadedImages = new Image[this.loadTotal];
                break;
            case 1:
                if (this.loadIndex == this.loadTotal - 1) {
                    this.app.formatLabel(-1);
                    this.loadMarks[4] = -1;
                    this.loadIndex++;
                } else {
                    try {
                        this.app.loadedImages[this.loadIndex] = Image.createImage("/f" + this.loadIndex + ".png");
                        this.loadMarks[5] = -1;
                        this.loadIndex++;
                    } catch (Exception ex) {
                        this.loadStep = 0;
                    }
                }
                if (this.loadIndex >= this.loadTotal)
                    this.loadStep = 2;
                break;
            case 2:
                this.loadIndex++;
                if (this.loadIndex >= this.loadTotal + 4)
                    setScreen((byte)17);
                break;
        }
        this.app.drawProgressPie(g, this.loadTotal, this.loadIndex, "加载中...", true, true);
        this.app.drawLetterbox(g);
    }

    /**
     * Each stageTable row is {enemy type, enemy type, stageBgId, stageIndex}. For stages 0 and 1 a
     * random bit swaps which of the two becomes the lead. sameTeam marks an enemy sharing a
     * player's type, selecting the alternate palette file in drawFighterLoading.
     */
    private void pickStage(int stage) {
        int order = 0;
        if (stage < 2)
            order = Math.abs(this.app.random.nextInt()) % 8;
        // 0 + order & 0x1 is order & 1, so an odd roll swaps the two types; later stages keep the
        // column order.
        this.fighterTypes[2] = this.stageTable[stage][0 + order & 0x1];
        this.fighterTypes[3] = this.stageTable[stage][1 + order & 0x1];
        this.stageBgId = this.stageTable[stage][2];
        this.stageIndex = this.stageTable[stage][3];
        this.sameTeam[2] = 0;
        this.sameTeam[3] = 0;
        if (this.fighterTypes[0] == this.fighterTypes[2] || this.fighterTypes[1] == this.fighterTypes[2])
            this.sameTeam[2] = 1;
        if (this.fighterTypes[0] == this.fighterTypes[3] || this.fighterTypes[1] == this.fighterTypes[3])
            this.sameTeam[3] = 1;
    }

    /**
     * Draws a fighter in state 8 with its type's special pose; some types add a second figure at
     * the ball's position.
     */
    private void drawFighterAt(int index, int x, int y) {
        switch (this.fighterTypes[index]) {
            case 0: {
                int frame = this.attackCount[index];
                if (frame > 3)
                    frame = 3;
                drawPose(index, x, y, frame);
                break;
            }
            case 1:
                drawPose(index, x, y, 1);
                drawPose(index, this.ballX >> 8, 0, 2 + (this.attackCount[index] & 0x1));
                break;
            case 2:
                if (this.attackCount[index] < 4) {
                    drawPose(index, x, y, 0);
                    break;
                }
                drawPose(index, x, y, 1);
                drawPose(index, x, y, 2 + (this.attackCount[index] - 4));
                break;
            case 3:
                // Type 3 while holding draws three figures spread by pillarOffsets, flipped
                // vertically in frames 0..3. It also zeroes the ball's velocity and the fighter's
                // x speed on every draw, so nothing drifts during the hold.
                if (this.attackCount[index] < 8) {
                    int frame = this.attackCount[index];
                    int sign = 1;
                    if (frame < 4)
                        sign = -1;
                    if ((frame & 0x1) < 3) {
                        drawPose(index, x + (this.pillarOffsets[frame & 0x3] >> 1), y + this.pillarOffsets[frame & 0x3] * sign, 3);
                        drawPose(index, x, y - 14, 0);
                        drawPose(index, x - (this.pillarOffsets[frame & 0x3] >> 1), y + this.pillarOffsets[frame & 0x3] * sign, 3);
                    } else {
                        drawPose(index, x - (this.pillarOffsets[frame & 0x3] >> 1), y + this.pillarOffsets[frame & 0x3] * sign, 3);
                        drawPose(index, x, y - 14, 0);
                        drawPose(index, x + (this.pillarOffsets[frame & 0x3] >> 1), y + this.pillarOffsets[frame & 0x3] * sign, 3);
                    }
                    this.velX = 0;
                    this.velY = 0;
                    this.fighterVelX[index] = 0;
                    break;
                }
                drawPose(index, x, y - 4, 1 + (this.attackCount[index] & 0x1));
                break;
            case 4:
                drawPose(index, this.ballX >> 8, (this.ballY >> 8) + (this.facing << 3), this.attackCount[index]);
                break;
            case 5:
                if (this.attackCount[index] < 4) {
                    drawPose(index, x, y + 12, 0);
                    break;
                }
                drawPose(index, x, y + 12, 1);
                drawPose(index, this.ballX >> 8, (this.ballY >> 8) + (this.facing << 3), 2 + (this.attackCount[index] & 0x1));
                break;
            case 6:
                drawPose(index, x, y, 1);
                drawPose(index, this.ballX >> 8, this.ballY >> 8, 2 + this.attackCount[index]);
                break;
        }
    }

    /**
     * Draws one special frame. Enemy fighters (index 2 and 3) use sprite ids 6 higher, are not
     * mirrored, and flip the x offsets through sign.
     */
    private void drawPose(int index, int x, int y, int frame) {
        int base = 0;
        int sign = 1;
        boolean mirror = true;
        if (index > 1) {
            base = 6;
            mirror = false;
            sign = -1;
        }
        switch (this.fighterTypes[index]) {
            case 0:
                switch (frame) {
                    case 0:
                        drawPart(56 + base, x - 7 * sign, y + 28, 4, 4, mirror, false, index, false);
                        drawPart(51 + base, x, y + 12, 12, 12, mirror, false, index, false);
                        break;
                    case 1:
                        drawPart(52 + base, x, y + 12, 12, 12, mirror, false, index, false);
                        drawPart(54 + base, x - 20 * sign, y + 4, 8, 4, mirror, false, index, false);
                        drawPart(53 + base, x - 16 * sign, y + 12, 12, 4, mirror, false, index, false);
                        drawPart(53 + base, x - 16 * sign, y + 19, 12, 4, mirror, true, index, false);
                        drawPart(54 + base, x - 20 * sign, y + 27, 8, 4, mirror, true, index, false);
                        drawPart(55 + base, x - 4 * sign, y + 28, 16, 4, mirror, false, index, false);
                        break;
                    case 2:
                        drawPart(52 + base, x, y + 12, 12, 12, mirror, false, index, false);
                        drawPart(56 + base, x - -8 * sign, y + 28, 4, 4, mirror, false, index, false);
                        break;
                    case 3:
                        drawPart(52 + base, x, y + 12, 12, 12, mirror, false, index, false);
                        break;
                }
                break;
            case 1:
                switch (frame) {
                    case 0:
                        drawPart(51 + base, x, y + 12, 12, 12, mirror, false, index, false);
                        break;
                    case 1:
                        drawPart(52 + base, x, y + 12, 12, 12, mirror, false, index, false);
                        drawPart(55 + base, x - 8 * sign, y + 28, 4, 4, mirror, false, index, false);
                        break;
                    case 2:
                        drawPart(53 + base, x - 4 * sign, y + 12, 4, 12, mirror, false, index, false);
                        drawPart(53 + base, x - -3 * sign, y + 11, 4, 12, !mirror, false, index, false);
                        drawPart(54 + base, x, y + 35, 8, 12, mirror, false, index, false);
                        drawPart(54 + base, x, y + 59, 8, 12, mirror, false, index, false);
                        drawPart(54 + base, x, y + 83, 8, 12, mirror, false, index, false);
                        break;
                    case 3:
                        drawPart(53 + base, x - 3 * sign, y + 11, 4, 8, mirror, false, index, false);
                        drawPart(53 + base, x - -4 * sign, y + 12, 4, 8, !mirror, false, index, false);
                        drawPart(54 + base, x, y + 35, 8, 8, mirror, true, index, false);
                        drawPart(54 + base, x, y + 59, 8, 8, mirror, true, index, false);
                        drawPart(54 + base, x, y + 83, 8, 8, mirror, true, index, false);
                        break;
                }
                break;
            case 2:
                switch (frame) {
                    case 0:
                        drawPart(51 + base, x, y + 12, 12, 12, mirror, false, index, false);
                        drawPart(55 + base, x - 8 * sign, y + 28, 4, 4, mirror, false, index, false);
                        break;
                    case 1:
                        drawPart(52 + base, x, y + 12, 12, 12, mirror, false, index, false);
                        break;
                    case 2:
                        drawPart(53 + base, x - 14 * sign, y + 12, 8, 12, mirror, false, index, false);
                        drawPart(53 + base, x - 3 * sign, y + 12, 8, 12, !mirror, false, index, false);
                        drawPart(54 + base, x - 11 * sign, y + 33, 4, 12, mirror, false, index, false);
                        drawPart(54 + base, x - 6 * sign, y + 33, 4, 12, !mirror, false, index, false);
                        break;
                    case 3:
                        drawPart(53 + base, x - 16 * sign, y + 12, 8, 12, mirror, false, index, false);
                        drawPart(53 + base, x - 1 * sign, y + 12, 8, 12, !mirror, false, index, false);
                        drawPart(54 + base, x - 12 * sign, y + 36, 4, 12, mirror, false, index, false);
                        drawPart(54 + base, x - 5 * sign, y + 36, 4, 12, !mirror, false, index, false);
                        break;
                    case 4:
                        drawPart(53 + base, x - 13 * sign, y + 12, 8, 12, mirror, false, index, false);
                        drawPart(53 + base, x - 4 * sign, y + 12, 8, 12, !mirror, false, index, false);
                        drawPart(54 + base, x - 11 * sign, y + 28, 4, 12, mirror, false, index, false);
                        drawPart(54 + base, x - 6 * sign, y + 28, 4, 12, !mirror, false, index, false);
                        break;
                }
                break;
            case 3:
                switch (frame) {
                    case 0:
                        drawPart(51 + base, x, y + 16, 12, 16, mirror, false, index, false);
                        break;
                    case 1:
                        drawPart(54 + base, x, y + 12, 12, 12, mirror, false, index, false);
                        break;
                    case 2:
                        drawPart(55 + base, x, y + 12, 12, 12, mirror, false, index, false);
                        break;
                    case 3:
                        drawPart(53 + base, x, y, 4, 4, mirror, false, index, false);
                        break;
                }
                break;
            // Type 4 draws two layered sprites, passing the frame number through drawPartFrame.
            case 4:
                switch (frame) {
                    case 0:
                        drawPartFrame(51 + base, x, y, 12, 12, mirror, false, index, 0);
                        drawPartFrame(53 + base, x, y, 12, 12, mirror, false, index, 0);
                        break;
                    case 1:
                        drawPartFrame(51 + base, x, y, 12, 12, mirror, false, index, 1);
                        drawPartFrame(53 + base, x, y, 12, 12, mirror, false, index, 1);
                        break;
                    case 2:
                        drawPartFrame(51 + base, x, y, 12, 12, mirror, false, index, 2);
                        drawPartFrame(53 + base, x, y, 12, 12, mirror, false, index, 2);
                        break;
                    case 3:
                        drawPartFrame(51 + base, x, y, 12, 12, mirror, false, index, 3);
                        drawPartFrame(53 + base, x, y, 12, 12, mirror, false, index, 3);
                        break;
                }
                break;
            case 5:
                switch (frame) {
                    case 0:
                        drawPart(51 + base, x, y, 12, 12, mirror, false, index, false);
                        break;
                    case 1:
                        drawPart(52 + base, x, y, 12, 12, mirror, false, index, false);
                        drawPart(54 + base, x - 8 * sign, y + 28, 4, 4, mirror, false, index, false);
                        break;
                    case 2:
                        drawPart(53 + base, x, y + 12, 12, 12, mirror, false, index, false);
                        drawPart(53 + base, x, y - 11, 12, 12, mirror, true, index, false);
                        break;
                    case 3:
                        drawPart(53 + base, x, y + 11, 12, 12, mirror, false, index, false);
                        drawPart(53 + base, x, y - 10, 12, 12, mirror, true, index, false);
                        break;
                }
                break;
            case 6:
                switch (frame) {
                    case 0:
                        drawPart(51 + base, x, y + 12, 12, 12, mirror, false, index, false);
                        break;
                    case 1:
                        drawPart(52 + base, x, y + 12, 12, 12, mirror, false, index, false);
                        drawPart(54 + base, x + 16, y + 13, 4, 4, mirror, false, index, false);
                        drawPart(53 + base, x - 16, y + 13, 4, 4, mirror, false, index, false);
                        break;
                    case 2:
                        drawPart(55 + base, x + 8, y + 8, 8, 8, false, false, index, false);
                        drawPart(55 + base, x - 8, y + 8, 8, 8, true, false, index, false);
                        drawPart(55 + base, x + 8, y - 8, 8, 8, false, true, index, false);
                        drawPart(55 + base, x - 8, y - 8, 8, 8, true, true, index, false);
                        break;
                    case 3:
                        drawPart(55 + base, x + 7, y + 7, 8, 8, false, false, index, false);
                        drawPart(55 + base, x - 7, y + 7, 8, 8, true, false, index, false);
                        drawPart(55 + base, x + 7, y - 7, 8, 8, false, true, index, false);
                        drawPart(55 + base, x - 7, y - 7, 8, 8, true, true, index, false);
                        break;
                    case 4:
                        drawPart(55 + base, x + 6, y + 6, 8, 8, false, false, index, false);
                        drawPart(55 + base, x - 6, y + 6, 8, 8, true, false, index, false);
                        drawPart(55 + base, x + 6, y - 6, 8, 8, false, true, index, false);
                        drawPart(55 + base, x - 6, y - 6, 8, 8, true, true, index, false);
                        break;
                }
                break;
        }
    }

    /**
     * Loads the match assets in 18 one-frame steps, skipping items whose loadMarks key already
     * matches. A failed image returns to step 0, which restarts the index but keeps the cached
     * entries.
     */
    private void drawFighterLoading(Graphics g) {
        switch (this.loadStep) {
            case 0:
                // A locked pick makes that team's lead type 6.
                if (this.lockedPick[0] != -1)
                    this.fighterTypes[0] = 6;
                if (this.lockedPick[1] != -1)
                    this.fighterTypes[2] = 6;
                if (this.fighterTypes[0] == this.fighterTypes[2])
                    this.sameTeam[2] = 1;
                // When app.tournamentMode is 0, an enemy lead of type 6 gets stage row 4's
                // backdrop.
                if (this.app.tournamentMode == 0 && this.fighterTypes[2] == 6) {
                    this.stageBgId = this.stageTable[4][2];
                    this.stageIndex = this.stageTable[4][3];
                }
                this.loadTotal = 18;
                this.loadStep = 1;
                this.loadIndex = 0;
                // A new 10-slot image array is made only when the stage loader or the selection
                // screen cleared loadMarks[5].
                if (this.loadMarks[5] == -1) {
                    this.app.loadedImages = null;
                    this.app.loadedImages = new Image[10];
                }
                break;
            case 1:
                switch (this.loadIndex) {
                    case 0:
                    case 1:
                    case 2:
                        try {
                            // Backdrop parts 0..2 reload only when the cached backdrop id differs;
                            // app.loadImage gets names such as bg21 for backdrop 2, part 1.
                            if (this.loadMarks[5] == -1 || this.loadMarks[5] != this.stageBgId) {
                                this.app.loadedImages[this.loadIndex] = null;
                                this.app.loadImage(this.loadIndex, "bg" + this.stageBgId + this.loadIndex);
                            }
                            this.loadIndex++;
                        } catch (Exception e) {
                            this.loadStep = 0;
                        }
                        break;
                    case 3: {
                        String path;
                        // Part 3 always reloads; an enemy lead of type 3 or backdrop 1 uses
                        // /bg031.png.
                        if (this.fighterTypes[2] != 3 && this.stageBgId != 1) {
                            path = "/bg" + this.stageBgId + this.loadIndex + ".png";
                        } else {
                            path = "/bg031.png";
                        }
                        try {
                            this.app.loadedImages[this.loadIndex] = null;
                            this.app.loadedImages[this.loadIndex] = Image.createImage(path);
                            this.loadIndex++;
                        } catch (Exception e) {
                            this.loadStep = 0;
                        }
                        break;
                    }
                    case 4:
                    case 6:
                    case 8:
                    case 10: {
                        this.loadMarks[5] = this.stageBgId;
                        // Even steps 4..10 handle slot (loadIndex − 4) >> 1, loading c<type>.spr
                        // with slot × 44 passed to app.loadSprites unless the cached type matches.
                        int slot = this.loadIndex - 4 >> 1;
                        int type = this.fighterTypes[slot];
                        if (this.loadMarks[0 + slot] != type || this.loadMarks[0 + slot] == -1) {
                            this.app.loadSprites("c" + this.fighterTypes[slot] + ".spr", 0 + slot * 44);
                            this.loadMarks[0 + slot] = type;
                        }
                        this.loadIndex++;
                        break;
                    }
                    case 5:
                    case 7:
                    case 9:
                    case 11: {
                        int slot = this.loadIndex - 4 >> 1;
                        // Odd steps 5..11 load the slot's palette file with arguments slot × 32
                        // and 32, keyed type × 10 + sameTeam. Example: type 4 sharing a player's
                        // type loads 41.pal under key 41.
                        int palette = this.fighterTypes[slot] * 10 + this.sameTeam[slot];
                        if (this.loadMarks[8 + slot] != palette || this.loadMarks[8 + slot] == -1) {
                            this.app.loadPalette(this.fighterTypes[slot] + "" + this.sameTeam[slot] + ".pal", slot * 32, 32);
                            this.loadMarks[8 + slot] = palette;
                        }
                        this.loadIndex++;
                        break;
                    }
                    // Shared g0.pal is loaded with arguments 128 and 32, then applyPalette(0, 256)
                    // is called.
                    case 12:
                        this.app.loadPalette("g0.pal", 128, 32);
                        this.app.applyPalette(0, 256);
                        this.loadIndex++;
                        break;
                    case 13: {
                        // Label id by enemy lead: 0 for types 0..2, 1 for 3..5, 2 for 6, retried
                        // each frame until app.formatLabel returns 1.
                        int label = 0;
                        if (this.fighterTypes[2] > 2) {
                            if (this.fighterTypes[2] == 6) {
                                label = 2;
                            } else {
                                label = 1;
                            }
                        }
                        if (label == this.loadMarks[4] && this.loadMarks[4] != -1) {
                            this.loadIndex++;
                            break;
                        }
                        if (this.app.formatLabel(label) == 1) {
                            this.loadMarks[4] = label;
                            this.loadIndex++;
                        }
                        break;
                    }
                    case 14:
                        // Lead-only sprite sets: sc files for the player lead with 200 and the
                        // enemy lead with 228.
                        this.app.loadSprites("sc" + this.fighterTypes[0] + ".spr", 200);
                        this.app.loadSpriteSet(0, this.fighterTypes[0]);
                        this.loadIndex++;
                        break;
                    case 15:
                        this.app.loadSprites("sc" + this.fighterTypes[2] + ".spr", 228);
                        this.app.loadSpriteSet(1, this.fighterTypes[2]);
                        this.loadIndex++;
                        break;
                    case 16:
                        // The player lead image goes to slot 8, cached by loadMarks[14]; the enemy
                        // lead image in slot 9 is reloaded every time.
                        if (this.loadMarks[14] == -1 || this.loadMarks[14] != this.fighterTypes[0])
                            try {
                                this.app.loadedImages[8] = null;
                                this.app.loadedImages[8] = Image.createImage("/f" + this.fighterTypes[0] + ".png");
                                this.loadMarks[14] = this.fighterTypes[0];
                            } catch (Exception e) {
                                this.loadStep = 0;
                            }
                        this.loadIndex++;
                        break;
                    case 17:
                        try {
                            this.app.loadedImages[9] = null;
                            this.app.loadedImages[9] = Image.createImage("/f" + this.fighterTypes[2] + ".png");
                            this.loadIndex++;
                            this.loadMarks[15] = this.fighterTypes[2];
                        } catch (Exception e) {
                            this.loadStep = 0;
                        }
                        break;
                }
                if (this.loadIndex >= this.loadTotal)
                    this.loadStep = 2;
                break;
            case 2:
                this.loadIndex++;
                // Holds the full pie for 4 frames. With app.tournamentMode 1 the round starts (21);
                // otherwise the difficulty screen follows (4).
                if (this.loadIndex >= this.loadTotal + 4) {
                    if (this.app.tournamentMode == 1) {
                        setScreen((byte)21);
                        break;
                    }
                    setScreen((byte)4);
                }
                break;
        }
        this.app.drawProgressPie(g, this.loadTotal, this.loadIndex, "加载中...", true, true);
        this.app.drawLetterbox(g);
    }

    /**
     * Moves fighterTypes[slot] on a 2-column, 3-row grid where type = column × 3 + row, and
     * returns the next titleState: nextState on confirm or lock, backState on a back request, else
     * the current one. Partner slots 1 and 3 may not land on their lead's cell; such a move is
     * undone.
     */
    private int takeMenuInput(int slot, int nextState, int backState, int cancelMode) {
        // backRequested comes from key -7 while canGoBack is set. It returns to backState and
        // clears the lock on the lead being returned to.
        if (backState != -1 && this.backRequested) {
            this.backRequested = false;
            this.keyFlags = 0;
            this.titleState = backState;
            if (slot == 1)
                this.canGoBack = false;
            if (slot == 1)
                this.lockedPick[0] = -1;
            if (slot == 3)
                this.lockedPick[1] = -1;
            return backState;
        }
        if (consumeKey(4096)) {
            // Key bits: 4096 row up, 32768 row down, 8192 column left (−3), 16384 column right
            // (+3); moves off the grid are ignored. Example: a partner on 1 with its lead on 4
            // pressing 16384 would reach 4, so it stays on 1.
            if (this.fighterTypes[slot] % 3 > 0) {
                int previous = this.fighterTypes[slot];
                this.fighterTypes[slot]--;
                if ((slot == 1 || slot == 3) && this.fighterTypes[slot - 1] == this.fighterTypes[slot])
                    this.fighterTypes[slot] = previous;
            }
            this.app.soundPlayer.playTrack(4);
        } else if (consumeKey(32768)) {
            if (this.fighterTypes[slot] % 3 < 2) {
                int previous = this.fighterTypes[slot];
                this.fighterTypes[slot]++;
                if ((slot == 1 || slot == 3) && this.fighterTypes[slot - 1] == this.fighterTypes[slot])
                    this.fighterTypes[slot] = previous;
            }
            this.app.soundPlayer.playTrack(4);
        } else if (consumeKey(8192)) {
            if (this.fighterTypes[slot] > 2) {
                int previous = this.fighterTypes[slot];
                this.fighterTypes[slot] -= 3;
                if ((slot == 1 || slot == 3) && this.fighterTypes[slot - 1] == this.fighterTypes[slot])
                    this.fighterTypes[slot] = previous;
            }
            this.app.soundPlayer.playTrack(4);
        } else if (consumeKey(16384)) {
            if (this.fighterTypes[slot] < 3) {
                int previous = this.fighterTypes[slot];
                this.fighterTypes[slot] += 3;
                if ((slot == 1 || slot == 3) && this.fighterTypes[slot - 1] == this.fighterTypes[slot])
                    this.fighterTypes[slot] = previous;
            }
            this.app.soundPlayer.playTrack(4);
        } else if (consumeKey(65536)) {
            this.titleState = nextState;
            this.app.soundPlayer.playTrack(3);
            this.sameTeam[slot] = 0;
            this.keyFlags = 0;
            // cancelMode 1 sets canGoBack so that -7 means back, -1 clears it, and 0 leaves it as
            // it is.
            if (cancelMode == 1) {
                this.canGoBack = true;
            } else if (cancelMode == -1) {
                this.canGoBack = false;
            }
            // Confirming a lead presets its partner to 3, or to 0 when the lead is 3, so the
            // partner never starts on the lead's cell.
            if (slot == 0 || slot == 2)
                if (this.fighterTypes[slot] == 3) {
                    this.fighterTypes[slot + 1] = 0;
                } else {
                    this.fighterTypes[slot + 1] = 3;
                }
            this.backRequested = false;
            return nextState;
        }
        // The lock key works only on lead slots and once gameFlagsData[0] is 1. It stores the grid
        // cell in lockedPick, which drawSelect shows as image 6 and drawFighterLoading turns into
        // type 6.
        if ((slot & 0x1) == 0 && consumeKey(1024) && this.app.gameFlagsData[0] == 1) {
            this.titleState = nextState;
            this.app.soundPlayer.playTrack(3);
            this.lockedPick[slot >> 1] = this.fighterTypes[slot];
            this.sameTeam[slot] = 0;
            this.keyFlags = 0;
            if (cancelMode == 1) {
                this.canGoBack = true;
            } else if (cancelMode == -1) {
                this.canGoBack = false;
            }
            if (slot == 0 || slot == 2)
                if (this.fighterTypes[slot] == 3) {
                    this.fighterTypes[slot + 1] = 0;
                } else {
                    this.fighterTypes[slot + 1] = 3;
                }
            this.backRequested = false;
            return nextState;
        }
        return this.titleState;
    }

    /**
     * Knockout overlay: clears the game area, then for introTimer 1 and 2 stretches the outline in
     * (x scale 116 then 112, height 37 then 75); later frames draw two grey copies at random
     * 85..109% scales under a white copy at 100%.
     */
    private void drawFlash(Graphics g) {
        int height = 0;
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (this.introTimer <= 2) {
            int span = (this.introTimer << 1) * 6;
            if (span != 0)
                height = 100 * span / 32;
            if (this.introTimer != 0)
                drawSegments(g, 122, 95 - (5 - this.introTimer), 100 + (5 - this.introTimer) * 4, height, 16777215);
        } else {
            drawSegments(g, 122, 95, 85, Math.abs(this.app.random.nextInt()) % 25 + 85, 8421504);
            drawSegments(g, 122, 95, Math.abs(this.app.random.nextInt()) % 25 + 85, 85, 8421504);
            drawSegments(g, 122, 95, 100, 100, 16777215);
        }
        this.app.drawLetterbox(g);
    }

    /**
     * Runs character selection: titleState moves from the slide-in through four picks to the
     * slide-out, then hands over to fighter loading (state 20). Back requests step 3 to 2, 10 to 3
     * and 20 to 10.
     */
    private void drawSelect(Graphics g) {
        switch (this.titleState) {
            case 0:
                // Init unlocks both teams, zeroes all four types and falls through into the
                // slide-in on the same frame.
                this.menuMoved = false;
                this.lockedPick = new int[2];
                this.lockedPick[0] = -1;
                this.lockedPick[1] = -1;
                for (int i = 0; i < 4; i++)
                    this.fighterTypes[i] = 0;
                this.keyFlags = 0;
                this.phaseCount = 0;
                this.titleTimer = 0;
                this.titleState = 1;
                // Clearing loadMarks makes drawFighterLoading reload everything.
                for (int i = 0; i < 16; i++)
                    this.loadMarks[i] = -1;
            case 1:
                // titleTimer climbs to 60 over 6 frames, then phaseCount rises to 4 before the
                // lead pick starts with a flash.
                if (this.titleTimer != 60) {
                    this.titleTimer += 10;
                    break;
                }
                this.phaseCount++;
                if (this.phaseCount > 4) {
                    this.phaseCount = 4;
                    this.titleState = 2;
                    this.flashPending = true;
                    this.flashColor = 16777215;
                    this.keyFlags = 0;
                }
                break;
            case 2:
                // Player lead: confirming moves to 3 and turns on canGoBack.
                this.titleState = takeMenuInput(0, 3, -1, 1);
                break;
            case 3:
                this.titleState = takeMenuInput(1, 10, 2, 0);
                // With app.tournamentMode 1, the enemies come from stage 0's table row instead of
                // states 10 and 20.
                if (this.app.tournamentMode == 1 && this.titleState == 10) {
                    this.titleState = 5;
                    this.canGoBack = false;
                    pickStage(0);
                    this.stageIndex = 0;
                }
                break;
            case 4:
                setScreen((byte)20);
                break;
            case 5:
                // Slide-out: phaseCount falls back to 1, then titleTimer drops from 60 to 0 over 6
                // frames, after which sameTeam is recomputed, rounds are reset and step 4 switches
                // to loading.
                if (this.phaseCount == 1) {
                    this.titleTimer -= 10;
                    if (this.titleTimer <= 0) {
                        this.titleTimer = 0;
                        this.titleState = 4;
                        this.sameTeam[0] = 0;
                        this.sameTeam[1] = 0;
                        this.sameTeam[2] = 0;
                        this.sameTeam[3] = 0;
                        if (this.fighterTypes[0] == this.fighterTypes[2] || this.fighterTypes[1] == this.fighterTypes[2])
                            this.sameTeam[2] = 1;
                        if (this.fighterTypes[0] == this.fighterTypes[3] || this.fighterTypes[1] == this.fighterTypes[3])
                            this.sameTeam[3] = 1;
                        // With app.tournamentMode 0 the backdrop is a random stage 0..3; row 4 is
                        // reached only through a type 6 enemy lead.
                        if (this.app.tournamentMode == 0) {
                            int stage = Math.abs(this.app.random.nextInt()) & 0x3;
                            this.stageBgId = this.stageTable[stage][2];
                            this.stageIndex = this.stageTable[stage][3];
                        }
                        this.roundsPlayed = 0;
                        this.roundWins = new int[2];
                    }
                    break;
                }
                this.phaseCount--;
                if (this.phaseCount <= 1)
                    this.phaseCount = 1;
                break;
            case 10:
                this.titleState = takeMenuInput(2, 20, 3, 0);
                break;
            case 20:
                this.titleState = takeMenuInput(3, 5, 10, -1);
                break;
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        if (this.titleState == 4)
            return;
        // Backdrop: scrolling stripe columns and a diagonal tiling of loadedImages[7].
        this.scrollBg = (this.scrollBg + 1) % 176;
        g.setColor(16699928);
        g.fillRect(0, 0, 176, 208);
        for (int i = -7; i < 7; i++) {
            int x = (175 - this.scrollBg << 1) + i * 50;
            if (x - 10 > 176 || x + 10 < 0)
                continue;
            drawStripes(g, x);
        }
        for (int i = -5; i < 5; i++) {
            int x = (this.scrollBg << 1) + i * 88;
            if (x + 44 >= 0 && x - 44 <= 176)
                for (int b = -4; b < 4; b++) {
                    int y = this.scrollBg + i * 44 + 88 * b;
                    if (y + 33 >= 0 && y - 33 <= 208)
                        g.drawImage(this.app.loadedImages[7], x, y, 17);
                }
        }
        g.setColor(15728640);
        g.fillRect(0, 192, 176, 16);
        g.drawImage(this.app.spriteImages[20], 5, 199, 0);
        g.drawImage(this.app.spriteImages[21], 166, 199, 0);
        if (this.titleState == 1 || this.titleState == 5) {
            if (this.titleTimer == 60)
                for (int b = 0; b < 3; b++) {
                    drawCellOutline(g, 8, 57 * b + 2, this.phaseCount, 16777215);
                    drawCellOutline(g, 96, 57 * b + 2, this.phaseCount, 16777215);
                }
        } else {
            for (int b = 0; b < 3; b++) {
                drawCellOutline(g, 8, 57 * b + 2, 4, 16777215);
                drawCellOutline(g, 96, 57 * b + 2, 4, 16777215);
                int team;
                // Portraits show team 0's lock before the enemy picks (titleState under 10) and
                // team 1's afterwards; a locked cell shows image 6.
                if (this.titleState < 10) {
                    team = 0;
                } else {
                    team = 1;
                }
                int left = b;
                if (b == this.lockedPick[team])
                    left = 6;
                g.drawImage(this.app.loadedImages[left], 8, 57 * b + 2, 20);
                int right = b + 3;
                if (b + 3 == this.lockedPick[team])
                    right = 6;
                g.drawImage(this.app.loadedImages[right], 96, 57 * b + 2, 20);
            }
            if (this.titleState == 2 || this.titleState == 3) {
                g.drawImage(this.app.loadedImages[11], 94, 175, 20);
                g.drawImage(this.app.loadedImages[8], 17, 175, 20);
            } else if (this.titleState == 10 || this.titleState == 20) {
                g.drawImage(this.app.loadedImages[12], 88, 175, 20);
                g.drawImage(this.app.loadedImages[8], 20, 175, 20);
            }
        }
        if (this.titleState >= 2 && this.titleState != 5) {
            int base = 0;
            if (this.titleState >= 10)
                base = 2;
            // The cursor cell comes from the type: column type / 3 at x 8 or 96, row type % 3 at
            // 57 px spacing.
            int cursorX = 8 + 88 * (this.fighterTypes[0 + base] / 3);
            int cursorY = 57 * (this.fighterTypes[0 + base] % 3) + 2;
            g.drawImage(this.app.loadedImages[9], cursorX + 35, cursorY, 17);
            drawCellOutline(g, cursorX, cursorY, 4, 16711722);
            drawCellOutline(g, cursorX - 1, cursorY - 1, 4, 16762351);
            if (this.titleState == 3 || this.titleState >= 20) {
                int partnerX = 8 + 88 * (this.fighterTypes[1 + base] / 3);
                int partnerY = 57 * (this.fighterTypes[1 + base] % 3) + 2;
                g.drawImage(this.app.loadedImages[10], partnerX + 35, partnerY, 17);
                drawCellOutline(g, partnerX, partnerY, 4, 7274751);
                drawCellOutline(g, partnerX - 1, partnerY - 1, 4, 12963071);
            }
        }
        // Side sprites slide in 8 px per phaseCount step.
        if (this.phaseCount > 1)
            for (int b = 0; b < 3; b++) {
                int team;
                if (this.titleState < 10) {
                    team = 0;
                } else {
                    team = 1;
                }
                int left = b;
                if (b == this.lockedPick[team])
                    left = 6;
                g.drawImage(this.app.spriteImages[left], -32 + this.phaseCount * 8, 57 * b + 57, 36);
                int right = b + 3;
                if (b + 3 == this.lockedPick[team])
                    right = 6;
                g.drawImage(this.app.spriteImages[right], 207 - this.phaseCount * 8, 57 * b + 57, 40);
            }
    }

    /**
     * Joins four points mirrored about the centre of a 71 by 54 cell. Example: shape 4 {0, 0, 0,
     * 54} traces the full rectangle, while the smaller shapes draw a slanted quadrilateral during
     * the slides.
     */
    private void drawCellOutline(Graphics g, int x, int y, int shape, int color) {
        g.setColor(color);
        g.drawLine(x + this.arcShapes[shape][0], y + this.arcShapes[shape][1], x + this.arcShapes[shape][2], y + this.arcShapes[shape][3]);
        g.drawLine(x + this.arcShapes[shape][2], y + this.arcShapes[shape][3], x + 71 - this.arcShapes[shape][0], y + 54 - this.arcShapes[shape][1]);
        g.drawLine(x + 71 - this.arcShapes[shape][0], y + 54 - this.arcShapes[shape][1], x + 71 - this.arcShapes[shape][2], y + 54 - this.arcShapes[shape][3]);
        g.drawLine(x + 71 - this.arcShapes[shape][2], y + 54 - this.arcShapes[shape][3], x + this.arcShapes[shape][0], y + this.arcShapes[shape][1]);
    }

    /**
     * Five centred bands, widest (20 px) first, each 4 px narrower down to 4 px.
     */
    private void drawStripes(Graphics g, int x) {
        int[] colors = { 16745728, 16749568, 16754944, 16760064, 16765440 };
        for (int b = 5; b >= 1; b--) {
            g.setColor(colors[b - 1]);
            g.fillRect(x - (b << 1), 0, b << 2, 208);
        }
    }

    /**
     * Maps key codes to the bits chooseMove and the menus read and ORs them into keyFlags, so
     * presses queue until consumeKey takes them: 8 or -6 action, 2 to 0x2000, 5 to 0x4000, 1 to
     * 0x1000, 6 to 0x8000, 12 to 0x400.
     */
    private void setKeyFlags(int key) {
        int flags = 0;
        if (key == 8 || key == -6)
            flags |= 0x10000;
        if (key == 2)
            flags |= 0x2000;
        if (key == 5)
            flags |= 0x4000;
        if (key == 1)
            flags |= 0x1000;
        if (key == 6)
            flags |= 0x8000;
        if (key == 12)
            flags |= 0x400;
        this.keyFlags |= flags;
    }

    /**
     * Tests and clears one flag, so each press is acted on once.
     */
    private boolean consumeKey(int flag) {
        if ((this.keyFlags & flag) != 0) {
            this.keyFlags &= ~flag;
            return true;
        }
        return false;
    }

    /**
     * menuIndex wraps over 0..2. Entry 1 toggles sound and stays in the menu. Entry 2 clears
     * pauseAllowed so the pause key stays inactive until drawIntro sets it again.
     */
    private void keyPause(int key) {
        if (this.menuStep != 1)
            return;
        switch (key) {
            case 1:
                this.menuIndex--;
                if (this.menuIndex < 0)
                    this.menuIndex = 2;
                break;
            case 6:
                this.menuIndex++;
                if (this.menuIndex > 2)
                    this.menuIndex = 0;
                break;
            case 8:
            case -6:
                switch (this.menuIndex) {
                    case 0:
                        this.menuStep = 2;
                        break;
                    case 1:
                        this.app.toggleSound(this.app.toggleValue);
                        break;
                    case 2:
                        this.pauseAllowed = false;
                        this.menuStep = 2;
                        break;
                }
                break;
        }
    }

    /**
     * Keys 2 and 5 step the enemy skill through 0..6 with wrap-around and copy it to the enemy
     * partner; confirm moves on.
     */
    private void keyDifficulty(int key) {
        if (this.menuStep != 1)
            return;
        switch (key) {
            case 8:
            case -6:
                this.menuStep = 2;
                break;
            case 2:
                this.fighterSkill[2]--;
                if (this.fighterSkill[2] < 0)
                    this.fighterSkill[2] = 6;
                this.fighterSkill[3] = this.fighterSkill[2];
                break;
            case 5:
                this.fighterSkill[2]++;
                if (this.fighterSkill[2] >= 7)
                    this.fighterSkill[2] = 0;
                this.fighterSkill[3] = this.fighterSkill[2];
                break;
        }
    }

    /**
     * Keys 2 and 5 toggle between the two choices.
     */
    private void keyContinue(int key) {
        if (this.menuStep != 1)
            return;
        switch (key) {
            case 2:
            case 5:
                this.menuIndex = (byte)(this.menuIndex + 1 & 0x1);
                break;
            case 8:
            case -6:
                this.menuStep = 2;
                break;
        }
    }

    /**
     * Any key confirms.
     */
    private void keyResult(int key) {
        if (this.menuStep != 1)
            return;
        this.menuStep = 2;
    }

    /**
     * Main loop: initGame, then a repaint each time app.throttle() returns 0, until exitCode is
     * set or app.finished. Returns exitCode, or 0 after app.destroyApp(true).
     */
    public int runScene() {
        initGame();
        while (!this.app.finished) {
            if (this.app.throttle() != 0)
                continue;
            // exitCode is checked before drawing, so the frame that set it is the last one drawn.
            if (this.exitCode >= 0) {
                clearPauseAllowed();
                return this.exitCode;
            }
            this.app.repaintScreen();
            this.frameTick = this.frameTick + 1 & 0xFF;
        }
        this.app.destroyApp(true);
        return 0;
    }

    /**
     * Draws one frame and advances the logic of the current state, since each dispatched routine
     * both updates and renders.
     */
    public void paint(Graphics g) {
        try {
            System.out.println("byState in draw():" + this.state);
            g.setFont(this.app.font);
            offsetX = this.app.getOffsetX();
            offsetY = this.app.getOffsetY();
            if (this.needsRedraw) {
                g.setColor(0);
                g.fillRect(0, 0, this.app.getScreenWidth(), this.app.getScreenHeight());
                this.needsRedraw = false;
            }
            // Clip and translate so every routine draws in a 0..176 by 0..208 space.
            g.setClip(offsetX, offsetY, 176, 208);
            g.translate(offsetX, offsetY);
            // The sound timer ticks once per paint.
            tickSound();
            switch (this.state) {
                case 0:
                    drawOpening(g);
                    break;
                case 1:
                    drawClosing(g);
                    break;
                case 2:
                    drawPauseScreen(g);
                    break;
                case 4:
                    drawDifficultyScreen(g);
                    break;
                case 8:
                    drawResultScreen(g);
                    break;
                case 11:
                    drawContinueScreen(g);
                    break;
                case 12:
                    drawIntro(g);
                    break;
                case 13:
                    drawMatchEnd(g);
                    break;
                case 14:
                    drawEnding(g);
                    break;
                case 15:
                    drawRoundEnd(g);
                    break;
                case 16:
                    drawBattle(g);
                    break;
                case 17:
                    drawSelect(g);
                    break;
                case 19:
                    drawStageLoading(g);
                    break;
                case 20:
                    drawFighterLoading(g);
                    break;
                case 21:
                    drawRoundIntro(g);
                    break;
                case 23:
                    drawKnockout(g);
                    break;
            }
            // The flash covers the whole finished frame for a single frame.
            if (this.flashPending) {
                g.setColor(this.flashColor);
                g.fillRect(0, 0, 176, 208);
                this.flashPending = false;
                this.flashColor = 16777215;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Menu states get their own handlers, and the selection and ending screens queue key flags; -7
     * and -6 are then checked in every state.
     */
    public void keyPressed(int key) {
        switch (this.state) {
            case 2:
                keyPause(key);
                break;
            case 4:
                keyDifficulty(key);
                break;
            case 8:
                keyResult(key);
                break;
            case 11:
                keyContinue(key);
                break;
            case 14:
            case 17:
                setKeyFlags(key);
                break;
        }
        switch (key) {
            // During selection -7 requests a step back while canGoBack is set; otherwise it ends
            // the scene from state 17.
            case -7:
                if (this.canGoBack) {
                    this.backRequested = true;
                    break;
                }
                if (this.state == 17)
                    this.exitCode = this.app.stateMenu;
                break;
            case -6:
                // -6 opens the pause menu only during play (pauseAllowed, set by drawIntro) and not
                // when already paused.
                if (this.pauseAllowed && this.state != 2) {
                    setScreen((byte)2);
                    this.flashPending = true;
                    this.flashColor = 16777215;
                    this.menuIndex = 0;
                }
                break;
        }
    }

    public void keyReleased(int key) {
    }

    public void keyRepeated(int key) {
    }

    /**
     * Asks for a full-screen clear and a repaint unless the app is finishing.
     */
    public void refresh() {
        if (!this.app.finished) {
            this.needsRedraw = true;
            this.app.repaintScreen();
        }
    }
}
