import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The constructor stores itself in instance, and the static methods reach per-instance fields such
 * as maxStep, fieldX, fieldY and maxPickups through that reference, so only one Game should be
 * built.
 */
public final class Game {

    // --- Core subsystems ---
    HudState hud;
    /**
     * Created by the constructor and reused for every battle; enterBattle() loads it with the
     * current party and rewards, and tick() step 1 releases its units.
     */
    static BattleScene battle;
    public static Game instance;
    /**
     * Filled by loadEquipment(); describeEquip() and gainEquip() index it directly by id, and
     * addEquipSlot() derives a bag id from its length.
     */
    public static CardRecord[] cards;   // equipment table (equip.dat)
    /**
     * Filled by loadItems(); gainItem() and loseItem() read labels from it by item id.
     */
    public static PlayerRecord[] items; // item table (item.dat)
    /**
     * Filled by loadSkills(); describeTalent() looks up the linked skill by a talent's flag value.
     */
    static PlayerRecord[] skills;       // skill table (skill.dat)
    /**
     * Filled by loadTalents(); canUpgradeTalent() reads kind and rank of the entry at the talent
     * id.
     */
    static ItemRecord[] talents;        // talent table (talent.dat)
    /**
     * Replaced by loadNpcs(), which leaves it null when given no data, so the drawing, moving and
     * placing helpers check for null first; tick() step 1 also nulls it.
     */
    static Sprite[] npcs;               // npcs[activeIndex] is the controlled character
    public static MapRenderer map;

    /**
     * One unseeded generator shared by randomIndex(), random() and randomBelow(), so sequences
     * differ from run to run.
     */
    private static Random random = new Random();

    // --- Player / party state ---
    public static byte activeIndex;
    /**
     * Set by startBattle() and consumed by tick() step 20, which passes it to
     * ScriptLoader.loadRank() only while reloadPending is set.
     */
    static byte pendingState = 0;
    /**
     * Set by endBattle(); reset() and tick() step 10 clear it.
     */
    public static boolean battleEnded = false;
    public static int gold;
    /**
     * Counts cards as a plain number: addItem() diverts id 40 here instead of into a bag, and
     * collectRewards() adds count times difficulty.
     */
    public static int cardCount;
    public static short talentPoint;
    /**
     * Each entry holds at most 99 of one id; addItem() fills partial stacks first and opens new
     * stacks for the overflow, so one id can occupy several entries.
     */
    public static Vector bagItems = new Vector();  // byte[]{count, id, bagType} entries
    /**
     * Bag type 0; removeItem() drops the first entry with the id as a whole rather than lowering
     * its count.
     */
    public static Vector otherBag = new Vector();  // byte[]{count, id, bagType} entries
    public static Unit[] units;
    /**
     * Indexes into units for the members who fight; its length decides how many rewards a map
     * encounter builds (1 member gives 1 or 2, more give 2 or 3). reset() shrinks it back to the
     * first unit only.
     */
    public static byte[] partyIndexes = {0};
    /**
     * Rows of {id, amount}, built either by a map encounter in update() with amount 100 or from
     * the queue by saveAll(), and handed to battle.loadBattle() by enterBattle().
     */
    private static byte[][] rewards;
    public static String[] rewardNames;
    public static byte[] rewardKinds;
    public static byte stageCounter = 0;
    static boolean stageStarted;
    static boolean mapEnabled = true;
    /**
     * Ten rows of four slots; clearSlot() writes -1 into every slot of a row to mark it empty.
     */
    public static byte[][] bagSlots = new byte[10][4];
    /**
     * Holds up to five slot ids, -1 meaning free; addEquipSlot() fills the first free one and
     * ignores ids already present. extraSlots follows the same rule for bag type 4.
     */
    public static byte[] equipSlots = {-1, -1, -1, -1, -1};
    public static byte[] extraSlots = {-1, -1, -1, -1, -1};
    /**
     * When set during tick() step 25, applyAltForm(true) renames the second unit and remaps its
     * skills without rescaling hp and sp.
     */
    public static boolean saveRequested;
    /**
     * Counts frames the pickup popup has been shown; it also lifts the text one pixel per frame
     * and the popup is cleared at 15.
     */
    private int textTimer;
    private static byte eventCode = 0;
    /**
     * Target handed to map.followTarget(); updateCamera() recomputes it from the controlled NPC
     * every frame unless cameraFree is set, so scripts can only hold a fixed camera by setting
     * that flag.
     */
    public static int cameraX;
    public static int cameraY;
    static boolean cameraFree = false;
    /**
     * While set, map objects are neither updated nor drawn, so no roaming encounter can start.
     */
    static boolean inputLocked;
    boolean pendingFlag;
    /**
     * A value of -1 in spawnX, spawnY or spawnDirection means no placement is pending;
     * applyNpcTarget() acts only when all three are set and never clears them, so the same spot is
     * reapplied on every later stage load until setSpawn() changes it.
     */
    static short spawnX = -1;
    static short spawnY = -1;
    static short spawnDirection = -1;
    static boolean spawnVisible;
    static boolean reloadPending;
    static boolean hideHud;
    static boolean inBattle;
    static boolean compactLayout;
    static boolean showPlayerMarker;
    static boolean locked;
    static boolean lockMenu;
    static boolean bossMode;
    static boolean allowSave = true;
    static int timeLimit;
    /**
     * Holds twice the requested flash count; updateFlash() counts it down once per frame and draws
     * only on odd values.
     */
    private static byte flashTimer = 0;
    private static int flashColor = 0;
    /**
     * Frames of vertical screen shake left; setTimer() sets it during battle effects and
     * updateShake() counts positive values down to 0.
     */
    static int shakeTime;
    /**
     * Pixel amplitude of the shake; updateShake() alternates between +2 and -2.
     */
    private static int shakeStep = 2;
    /**
     * Index into the banner offset table in render(); it advances each frame and then stays on the
     * last entry.
     */
    byte hudFrame;
    /**
     * When set, render() uses a single offset of -120 so the area banner sits above the visible
     * area instead of sliding in.
     */
    boolean stageDone = false;
    /**
     * Only the values 1, 10, 15, 20, 25, 30, 35 and 40 do work; every other value just advances,
     * which spreads the loading over about forty calls.
     */
    int stageLoadStep = 0; // loading step used by tick()

    // Rewards queued by addReward() until saveAll() hands them to the battle scene
    private static Vector rewardQueue = new Vector();
    private static Vector rewardNameQueue = new Vector();

    /**
     * Columns: 0 x, 1 y, 2 direction (0 +x, 1 -x, 2 +y, 3 -y), 3 state (0 idle, 1 patrol, 2 chase,
     * 3 caught, 4 hidden), 4 patrol step counter, 5 animation frame 0..2, 6 chase divisor, 7
     * variant from table column 0, 8 respawn timer.
     */
    private short[][] mapFlags; // per-object map event state
    /**
     * Starting x and y of each object, taken from table columns 1 and 2; a hidden object is moved
     * back here before it reappears.
     */
    private short[][] mapExits; // per-object respawn positions
    /**
     * Counts updates while exitFlash is set; both are cleared together after 8 updates.
     */
    private short exitTimer = 0;
    private boolean exitFlash = false;
    /**
     * Costs are divided by this with integer division in both canCastSkill() and payCost(), so the
     * two always agree on the price.
     */
    private byte levelScale = 1; // divisor applied to skill costs
    /**
     * Zero makes drawSparks() and drawDust() build their particle arrays on the next call; both
     * increment it afterwards, and resetSparks() sets it back to 0.
     */
    int shakeCounter;            // frame counter of the weather effects

    // --- Spark particles ---
    private static short[][] sparkPos;
    private static byte[][] sparkVel;
    /**
     * Size of the spark arrays allocated by drawSparks().
     */
    private static byte sparkCount = 8;
    /**
     * Filled with 0 or 1 when a spark is placed or respawned.
     */
    private int[] sparkLife;

    // --- Dust particles ---
    private int flashCheckTick;
    /**
     * Each row is {x, y, frame}; frame 0 or 1 picks one of two 6 px wide cells of image 285.
     */
    private short[][] dustPos;
    /**
     * Flash counts chosen from by updateDustFlash(): four entries of 1 and four of 2, so single
     * and double flashes are equally likely.
     */
    private byte[] flashCounts;

    // --- Battle effect playback ---
    private byte trailLength;  // length of the running effect in frames
    private byte effectFrame;  // current frame of the running effect

    // --- Rain particles ---
    private short[][] rainPos = new short[50][3];
    /**
     * Source rectangles {x, y, width, height} inside image 96, one per rain tile variant.
     */
    private byte[][] rainTiles = {{0, 0, 7, 6}, {8, 0, 8, 5}, {17, 0, 6, 6}};

    /**
     * While set, an object touched by npcs[0] is hidden at once and a caught object starts no
     * battle, so the map can be walked without encounters.
     */
    static boolean fadeOut;

    // --- Mini game state ---
    static byte moveStep = 4;
    /**
     * Difficulty 1..3 of the mini game; it selects bomb and pickup rates, the pickup weight row,
     * which items are awarded and how much each gold bag and card pickup is worth.
     */
    static byte difficulty = 1;
    static byte stageIndex = 1;
    static byte timeLevel = 1;
    static byte hitLevel = 1;
    /**
     * startMiniGame() recomputes it: difficulty 3 with hitLevel 2 gives 40 * 80 / 100 = 32
     * percent.
     */
    private static byte hitPenalty = 30; // percent of the time limit lost on a hit
    /**
     * Cap on pickups lying on the field; new pickups are neither thrown nor kept on landing once
     * the field holds this many.
     */
    private byte maxPickups = 5;
    public static int savedNpcKind;
    /**
     * fieldX and fieldY are the top-left corner of the square, 176 pixels a side, where thrown
     * bombs and pickups may land.
     */
    int fieldX = 32;
    int fieldY = 80;
    public static boolean miniGameActive = false;
    private static Vector effectsA; // landed bombs counting down: int[]{x, y, frame}
    /**
     * Entries {targetX, targetY, x, y, vx, vy, steps, counter}; slot 7 starts with the type given
     * to launchDrop(), which spawnDrop() passes as 0 for bombs, and then counts flight frames.
     */
    private static Vector effectsB; // bombs in flight
    public static Vector effectsC;  // pickups lying on the field: int[]{x, y, kind, tick}
    /**
     * Entries {targetX, targetY, x, y, vx, vy, steps, counter, kind}; slot 7 counts flight frames
     * and slot 8 is the pickup kind drawn and later placed in effectsC.
     */
    private static Vector effectsD; // pickups in flight
    private byte maxStep = 8;
    private static Vector effectsE; // explosions: int[]{x, y, frame, delay}
    /**
     * One list of explosion frames per animation set chosen by animSet(); each row's slot 0 is the
     * blast radius in cells and also the frame drawn, slot 2 its duration, and slots 3 and 5 the
     * negated draw offsets.
     */
    private static byte[][][] animFrames;
    /**
     * Frame layout table passed with animTiles to SpriteRenderer.queueFrame() for image 185 when
     * drawing explosions.
     */
    private static short[][] animTable;
    private static byte[][] animTiles;
    /**
     * Set once finishMiniGame() succeeds; after that every key press only repeats the finish with
     * the time-out label.
     */
    private boolean timeUp;
    /**
     * Counts down once per updateTimers() call; hits subtract a share of the limit, a time pickup
     * adds 30 percent back, and the timer bar is drawn with width timeLeft * 168 / limit.
     */
    private int timeLeft;
    private int speedTimer;
    private byte[] collected;      // collected pickups by kind
    /**
     * Set by an invincibility pickup or by being hit; invincibleTicks counts up to
     * invincibleLimit, after which updateTimers() clears it. While set, explosions do not hurt the
     * character.
     */
    boolean invincible = false;
    private int invincibleTicks = 0;
    private int invincibleLimit = 0;
    /**
     * Non-null while a pickup text is floating; renderMiniGame() draws it at popupPos and clears
     * it after 15 frames.
     */
    private String popupText = null;
    private int[] popupPos;
    /**
     * Heading shown by renderResult(); it is set just before finishMiniGame() to tell a time-out
     * apart from the player quitting with key -7.
     */
    private String popupLabel;

    static {
        new Hashtable();
    }

    /**
     * hud is copied from HudState.instance here, so HudState must already exist when Game is
     * built; instance is set first because the renderer, battle scene and sprite queue receive
     * this object.
     */
    public Game() {
        instance = this;
        hud = HudState.instance;
        map = new MapRenderer(this, 240, 320);
        battle = new BattleScene(this);
        new SpriteQueue(this);
    }

    /**
     * Restores new-game values for the party, bags, slots, gold, event flags and base stats; units
     * must already exist from initUnits(), because every unit is re-initialised at the end.
     */
    public static void reset() {
        spawnX = -1;
        spawnY = -1;
        spawnDirection = -1;
        pendingState = 0;
        battleEnded = false;
        inputLocked = false;
        bagItems = new Vector();
        otherBag = new Vector();
        equipSlots = new byte[]{-1, -1, -1, -1, -1};
        extraSlots = new byte[]{-1, -1, -1, -1, -1};
        bagSlots = new byte[10][4];
        saveRequested = false;
        HudState.cursor = 0;
        // Replaces all script event flags with 300 zeroed entries, so no story progress carries
        // over.
        ScriptLoader.eventFlags = new byte[300];
        gold = 0;
        cardCount = 0;
        // The party shrinks to unit 0 alone, and that same index becomes the controlled character.
        activeIndex = (partyIndexes = new byte[]{0})[0];
        BattleScene.gameResult = 0;
        // The three rows of base stats are rewritten before the loop below re-initialises each
        // unit.
        GameTables.baseStats = new short[][]{{300, 200, 23, 20, 10, 1, 8, 8, 2, 6},
                {350, 150, 27, 25, 9, 5, 5, 2, 8, 1}, {280, 180, 15, 16, 7, 14, 3, 1, 1, 3}};
        for (int i = 0; i < units.length; i++) {
            units[i].init((byte) i);
        }
        MapRenderer.musicId = 0;
    }

    /**
     * In map mode it draws the map, the NPCs, the area banner, the roaming objects and the sprite
     * queue; with the map disabled it only covers the screen with a black rectangle. updateShake()
     * runs in both branches so a shake keeps counting down either way.
     */
    public final void render(Graphics graphics) {
        if (mapEnabled) {
            map.render(graphics);
            // During the ending sequence only the map itself is drawn.
            if (MapRenderer.inEnding) {
                return;
            }
            drawNpcs();
            int viewX = MapRenderer.viewX;
            int viewY = MapRenderer.viewY;
            // The area banner is drawn only on HUD screen 7 once scripts are ready.
            if (HudState.screen == 7 && ScriptLoader.ready) {
                // area name banner sliding in from the top
                byte[] offsets;
                if (stageDone) {
                    offsets = new byte[]{-120};
                } else {
                    // Eight offsets slide the banner down by 4 to 6 pixels per frame until it
                    // rests at 0.
                    offsets = new byte[]{-30, -24, -20, -16, -12, -8, -4, 0};
                }
                // Panel width is 20 pixels per character plus 16; a 4-character name gives a 96
                // pixel panel, and the text is centred at viewX + 2 + 48.
                byte nameLength = (byte) map.name.length();
                HudState.drawPanel((short) 240, hud.frameStyle, viewX + 2, viewY + 2 + offsets[hudFrame],
                        nameLength * 20 + 16, 26, 2637944, 9000);
                SpriteRenderer.queueText((byte) 4, map.name, viewX + 2 + (nameLength * 20 + 16) / 2,
                        viewY + 5 + 10 + offsets[hudFrame], 33, 16777215, 9000);
                // Holding hudFrame on the last offset keeps the banner still after the slide.
                if (++hudFrame >= offsets.length) {
                    hudFrame = (byte) (offsets.length - 1);
                }
                // Two 29 by 15 cells of image 283 sit in the bottom corners: the left one from
                // source x 0, the right one from source x 29.
                SpriteRenderer.queueImage(283, viewX + 2, viewY + MapRenderer.screenHeight - 2, 0, 0, 29, 15, 36,
                        (byte) 0, 9000);
                SpriteRenderer.queueImage(283, viewX + MapRenderer.screenWidth - 31,
                        viewY + MapRenderer.screenHeight - 2, 29, 0, 29, 15, 36, (byte) 0, 9000);
            }
            // Objects are hidden on HUD screens 13 to 15, outside HUD mode 0, while input is
            // locked or before scripts are ready; the same gates, apart from the HUD screen and
            // mode, apply in update().
            if (HudState.screen != 13 && HudState.screen != 14 && HudState.screen != 15 && HudState.mode == 0
                    && mapFlags != null && !inputLocked && ScriptLoader.ready) {
                for (int i = 0; i < mapFlags.length; i++) {
                    // State 4 marks an object hidden while it waits to respawn, so it gets neither
                    // shadow nor sprite.
                    if (mapFlags[i][3] != 4) {
                        drawEllipse(mapFlags[i][0], mapFlags[i][1], 14, 6, 0, 30);
                        // Column 7 picks image 3 when 0 and image 4 otherwise; column 5 picks one
                        // of three 20 pixel frames, and a layer of y + 30 sorts the object in
                        // depth with the NPCs.
                        SpriteRenderer.queueImage(mapFlags[i][7] == 0 ? 3 : 4, mapFlags[i][0] - 8,
                                mapFlags[i][1] - 4, 20 * mapFlags[i][5], 0, 20, 41, 36, (byte) 0, mapFlags[i][1] + 30);
                    }
                }
            }
            // When hideHud is set, HudState.clear() is called just before the sprite queue is
            // drawn.
            if (hideHud) {
                HudState.clear();
            }
            SpriteQueue.update();
            SpriteQueue.drawPopup();
        } else {
            drawBlank(0, 10);
        }
        updateShake();
    }

    /**
     * Scripts advance only while HudState.pauseCount is 0, but objects and the camera still move
     * during a pause.
     */
    public final void update() {
        if (HudState.pauseCount == 0) {
            ScriptLoader.update();
        }
        // Objects are processed only once loaded by tick() step 35, with scripts ready, input
        // unlocked and no pending script flush.
        if (mapFlags != null && ScriptLoader.ready && !inputLocked && !ScriptRunner.hasPendingFlush) {
            // The target point is offset by +8, -8 from the controlled NPC's position, the same
            // point exitMiniGame() uses to recentre the view.
            int targetX = npcs[activeIndex].posX + 8;
            int targetY = npcs[activeIndex].posY - 8;
            // exitFlash is cleared 8 updates after an object was touched while fading.
            if (exitFlash && ++exitTimer >= 8) {
                exitTimer = 0;
                exitFlash = false;
            }
            for (int i = 0; i < mapFlags.length; i++) {
                // With fadeOut set, any visible object whose 16 by 16 box overlaps npcs[0] is
                // hidden at once, which also starts its respawn timer.
                if (fadeOut && npcs != null && mapFlags[i][3] != 4
                        && SpriteRenderer.overlap(npcs[0].posX, npcs[0].posY - 16, 16, 16, mapFlags[i][0] - 8,
                        mapFlags[i][1] - 8, 16, 16)) {
                    mapFlags[i][3] = 4;
                    exitFlash = true;
                }
            }
            // State machine: 0 waits for the player within 31 pixels on both axes, 1 patrols, 2
            // chases, 3 lasts one update after a catch, and 4 hides the object for 300 updates.
            for (int i = 0; i < mapFlags.length; i++) {
                if (mapFlags[i][3] == 4) {
                    // hidden object waiting to respawn
                    if (mapFlags[i][8] == 288) {
                        mapFlags[i][0] = mapExits[i][0];
                        mapFlags[i][1] = mapExits[i][1];
                        SpriteQueue.addEntry(mapFlags[i][0], mapFlags[i][1], 4, 0, mapFlags[i][1] + 30);
                    }
                    if (mapFlags[i][8] == 293) {
                        SpriteQueue.addEntry(mapFlags[i][0], mapFlags[i][1], 4, 0, mapFlags[i][1] + 30);
                    }
                    if (++mapFlags[i][8] >= 300) {
                        mapFlags[i][3] = 1;
                        mapFlags[i][8] = 0;
                    }
                } else {
                    switch (mapFlags[i][3]) {
                        case 0:
                            if (Math.abs(mapFlags[i][0] - targetX) < 31 && Math.abs(mapFlags[i][1] - targetY) < 31) {
                                mapFlags[i][3] = 2;
                                mapFlags[i][6] = 10;
                            }
                            break;
                        case 1: {
                            // Direction 0 steps +x, 1 steps -x, 2 steps +y and 3 steps -y; the y
                            // stepping uses the same codes.
                            int stepX = mapFlags[i][2] == 0 ? 1 : mapFlags[i][2] == 1 ? -1 : 0;
                            int stepY = mapFlags[i][2] == 2 ? 1 : mapFlags[i][2] == 3 ? -1 : 0;
                            // Patrol speed is 4 pixels per update.
                            mapFlags[i][0] += stepX * 4;
                            mapFlags[i][1] += stepY * 4;
                            // After 13 updates, 52 pixels, the low bit flips, turning 0 into 1 or
                            // 2 into 3, so the object walks back along the same axis.
                            if (++mapFlags[i][4] > 12) {
                                mapFlags[i][4] = 0;
                                mapFlags[i][2] ^= 1;
                            }
                            // A patrolling object that comes within 31 pixels switches to chasing
                            // with divisor 10.
                            if (Math.abs(mapFlags[i][0] - targetX) < 31 && Math.abs(mapFlags[i][1] - targetY) < 31) {
                                mapFlags[i][3] = 2;
                                mapFlags[i][6] = 10;
                            }
                            break;
                        }
                        case 2:
                            // chase the player while close enough
                            if (Math.abs(mapFlags[i][0] - targetX) < 31 && Math.abs(mapFlags[i][1] - targetY) < 31) {
                                // Each step covers the remaining distance divided by column 6, and
                                // the divisor drops by one per update down to 1, so the object
                                // speeds up: 30 pixels away with divisor 10 it moves 3, with
                                // divisor 1 it lands on the target.
                                short[] step = new short[2];
                                step[0] = (short) ((targetX - mapFlags[i][0]) / mapFlags[i][6]);
                                step[1] = (short) ((targetY - mapFlags[i][1]) / mapFlags[i][6]);
                                // A step of zero is replaced by (1, 1) so integer division can
                                // never leave the object stuck near the target.
                                if (step[0] == 0 && step[1] == 0) {
                                    step[0] = 1;
                                    step[1] = 1;
                                }
                                if (mapFlags[i][6] > 1) {
                                    mapFlags[i][6]--;
                                }
                                mapFlags[i][0] += step[0];
                                mapFlags[i][1] += step[1];
                                // A catch needs the object within 5 pixels, HUD screen 7 and the
                                // player standing exactly on a tile (posX equal to tileX and posY
                                // equal to tileY + 1), so it never fires while the player is
                                // between tiles.
                                if (Math.abs(mapFlags[i][0] - targetX) < 5 && Math.abs(mapFlags[i][1] - targetY) < 5
                                        && HudState.screen == 7 && npcs[activeIndex].posX == npcs[activeIndex].tileX
                                        && npcs[activeIndex].posY == npcs[activeIndex].tileY + 1) {
                                    // The caught object moves to state 3 and is hidden on the
                                    // following update.
                                    mapFlags[i][3] = 3;
                                    // Whether column 7 equals 1 is kept in pendingFlag once the
                                    // battle is set up.
                                    boolean fromChest = mapFlags[i][7] == 1;
                                    // While fadeOut is set, a catch only hides the object and
                                    // starts no battle.
                                    if (!fadeOut) {
                                        rewards = null;
                                        rewardNames = null;
                                        rewardKinds = null;
                                        int rewardCount;
                                        // A one-member party meets 1 or 2 opponents, a larger
                                        // party 2 or 3.
                                        switch (partyIndexes.length) {
                                            case 1:
                                                rewardCount = random(1, 2);
                                                break;
                                            default:
                                                rewardCount = random(2, 3);
                                                break;
                                        }
                                        rewards = new byte[rewardCount][2];
                                        rewardNames = new String[rewardCount];
                                        rewardKinds = new byte[rewardCount];
                                        for (int j = 0; j < rewards.length; j++) {
                                            // randomIndex(n - 1) returns 0..n-1, so every index of
                                            // map.windows can be picked; the same index selects
                                            // the matching name in map.battleMaps.
                                            byte tile = (byte) randomIndex(map.windows.length - 1);
                                            rewards[j][0] = (byte) map.windows[tile];
                                            rewardNames[j] = map.battleMaps[tile];
                                            rewardKinds[j] = map.stageMode;
                                            // Every reward built from a map encounter carries
                                            // amount 100.
                                            rewards[j][1] = 100;
                                        }
                                        npcs[activeIndex].requestMove();
                                        BattleScene.canFlee = true;
                                        BattleScene.noMenu = false;
                                        BattleScene.gameResult = 0;
                                        // HUD state 20 is the same state saveAll() enters to start
                                        // a battle from queued rewards.
                                        HudState.setState((byte) 20);
                                        MidiPlayer.playTrack(MidiPlayer.battleTrack, -1);
                                        pendingFlag = fromChest;
                                    }
                                }
                                break;
                            }
                            // Leaving the 31 pixel range sends the object back to patrolling, even
                            // when it started in the idle state.
                            mapFlags[i][3] = 1;
                            break;
                        case 3:
                            mapFlags[i][3] = 4;
                            break;
                        default:
                            break;
                    }
                    // Column 5 cycles 0, 1, 2 on every update for all objects that are not hidden.
                    if (++mapFlags[i][5] >= 3) {
                        mapFlags[i][5] = 0;
                    }
                }
            }
        }
        updateCamera();
    }

    /**
     * All NPCs move first so the camera follows the controlled character's new position; both axes
     * use nMapWidth / 2 as their offset.
     */
    private void updateCamera() {
        updateNpcsMove();
        if (!cameraFree) {
            cameraX = npcs[activeIndex].posX + MapRenderer.nMapWidth / 2;
            cameraY = npcs[activeIndex].posY - MapRenderer.nMapWidth / 2;
        }
        // While MapRenderer is panning, cameraX and cameraY are still updated but the view is left
        // where the pan puts it.
        if (MapRenderer.isPaneling) {
            return;
        }
        map.followTarget(cameraX, cameraY);
    }

    /**
     * Lets other classes run a camera step, which also moves every NPC, outside update().
     */
    public final void refreshCamera() {
        updateCamera();
    }

    /**
     * Draws the map, NPCs and sprite queue without the banner, the roaming objects or the shake.
     */
    public final void renderScene(Graphics graphics) {
        map.render(graphics);
        drawNpcs();
        SpriteQueue.update();
        SpriteQueue.drawPopup();
    }

    public static void updateNpcsMove() {
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                npcs[i].update();
            }
        }
    }

    private static void drawNpcs() {
        if (npcs != null) {
            for (int i = 0; i < npcs.length; i++) {
                npcs[i].draw();
            }
        }
    }

    /**
     * Returns the index of a visible NPC other than the controlled one that stands on tile (x, y),
     * or -1; NPCs with specialFlag set count only when their modelId is 24, and with a single NPC
     * or scripts not ready the answer is always -1.
     */
    public static int findAliveNpc(int x, int y) {
        if (npcs.length > 1 && ScriptLoader.ready) {
            for (int i = 0; i < npcs.length; i++) {
                if (i != activeIndex && npcs[i].visible && (!npcs[i].specialFlag || npcs[i].modelId == 24)
                        && x == npcs[i].tileX && y == npcs[i].tileY) {
                    return i;
                }
            }
            return -1;
        }
        return -1;
    }

    public static void triggerNpc() {
        if (npcs == null) {
            return;
        }
        npcs[activeIndex].requestMove();
    }

    public static void useNpc(int key) {
        npcs[activeIndex].handleInput(key);
    }

    /**
     * Moves the controlled NPC to the stored spawn point, gives it the stored direction and
     * visibility, and updates its tile from the new position.
     */
    private static void applyNpcTarget() {
        if (npcs != null && spawnX != -1 && spawnY != -1 && spawnDirection != -1) {
            npcs[activeIndex].posX = spawnX;
            npcs[activeIndex].posY = spawnY;
            Sprite npc = npcs[activeIndex];
            // All four direction fields receive the same value so the sprite faces the stored
            // direction from the start.
            npc.nextDirection = spawnDirection;
            npc.lastDirection = spawnDirection;
            npc.direction = spawnDirection;
            npc.queuedDirection = spawnDirection;
            npcs[activeIndex].visible = spawnVisible;
            npcs[activeIndex].syncTile();
        }
    }

    public static void setSpawn(int x, int y, int direction, boolean visible) {
        spawnX = (short) x;
        spawnY = (short) y;
        spawnDirection = (short) direction;
        spawnVisible = visible;
    }

    /**
     * npcs is cleared before the check, so a null table leaves it null and callers that test for
     * null skip all NPC work; each row of data configures one Sprite, which is given its own
     * index.
     */
    public static void loadNpcs(short[][] data) {
        npcs = null;
        if (data == null) {
            System.out.println("Load npc Data Fail");
            return;
        }
        npcs = new Sprite[data.length];
        for (int i = 0; i < npcs.length; i++) {
            npcs[i] = new Sprite(instance, i);
            npcs[i].loadConfig(data[i]);
        }
    }

    /**
     * Sets HUD state 14 and marks a reload, so the next pass of tick() through step 20 loads the
     * script data for the given value.
     */
    public static void startBattle(int state) {
        HudState.setState((byte) 14);
        reloadPending = true;
        pendingState = (byte) state;
        ScriptRunner.hasPendingFlush = false;
    }

    /** Draws the blinking full-screen flash started by startFlash(). */
    public static void updateFlash() {
        // The timer counts down twice per requested flash and draws on odd values, so
        // startFlash(3, c) flashes on 3 of 6 frames.
        if (flashTimer != 0 && --flashTimer % 2 != 0) {
            // Layer 4999 places the flash just above the 4998 layer used by sparks and dust.
            SpriteRenderer.queueRect((byte) 1, MapRenderer.viewX, MapRenderer.viewY, MapRenderer.screenWidth,
                    MapRenderer.screenHeight, true, 20, flashColor, 4999);
        }
    }

    /**
     * The count is doubled because updateFlash() draws on every other frame.
     */
    static void startFlash(int count, int color) {
        flashTimer = (byte) (count << 1);
        flashColor = color;
    }

    /**
     * Each frame a positive shakeTime is decremented and viewY moves by +2 on even values and -2
     * on odd ones; from 5 the steps are +2, -2, +2, -2, 0, so the view ends where it started.
     * viewY is then kept between -2 and the map height in pixels minus the screen height.
     */
    public static void updateShake() {
        if (shakeTime == 0) {
            return;
        }
        if (shakeTime > 0) {
            shakeTime--;
        }
        MapRenderer.viewY += shakeTime > 0 ? (shakeTime % 2 == 0 ? shakeStep : -shakeStep) : 0;
        MapRenderer.viewY = (short) Math.max(MapRenderer.viewY, -2);
        MapRenderer.viewY = (short) Math.min(MapRenderer.viewY,
                MapRenderer.nMapSize[1] * MapRenderer.nMapHeight - MapRenderer.screenHeight);
    }

    /**
     * Opens the HUD choice dialog (state 11) with the given title and lines, the cursor on the
     * first choice and a size of 10 by 2.
     */
    static void showMessage(String title, String[] lines, boolean cancelable) {
        HudState.title = title;
        HudState.lines = lines;
        HudState.choiceCursor = 0;
        HudState.setState((byte) 11);
        HudState.choiceCancelable = cancelable;
        HudState.choiceMade = false;
        if (false) {
            HudState.width = 10;
            HudState.height = 10;
            return;
        }
        HudState.width = 10;
        HudState.height = 2;
    }

    /** Returns a random value in 0..max. */
    public static int randomIndex(int max) {
        return Math.abs(random.nextInt()) % (max + 1);
    }

    /**
     * Both bounds are inclusive and may be given in either order: random(3, 1) behaves like
     * random(1, 3), and equal bounds return that value without using the generator.
     */
    public static int random(int min, int max) {
        if (min == max) {
            return min;
        }
        if (min > max) {
            int swap = min;
            min = max;
            max = swap;
        }
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /** Runs one step of the stage loading sequence; returns true when loading is done. */
    public final boolean tick() {
        switch (stageLoadStep) {
            // Step 1 drops the NPCs, every loaded image (the keep lists are empty), the rewards,
            // the battle units, the map, the script state and all queued sprites.
            case 1:
                npcs = null;
                SpriteRenderer.releaseImagesExcept(new int[0]);
                SpriteRenderer.releasePackedImagesExcept(new int[0]);
                rewards = null;
                battle.releaseUnits();
                map.reset();
                ScriptLoader.reset();
                SpriteQueue.entries.removeAllElements();
                System.gc();
                break;
            // Step 10 resets the camera, scroll, battle flags, controlled character and HUD frame
            // count for the new stage.
            case 10:
                map.popupStyle = 0;
                MapRenderer.popupFrame = -1;
                hudFrame = 0;
                battleEnded = false;
                MapRenderer.resetScroll(0, 0);
                stageCounter = 0;
                cameraFree = false;
                BattleScene.noMenu = false;
                MapRenderer.scrollSpeed = 10;
                BattleScene.canFlee = true;
                HudState.frameCount = 0;
                activeIndex = 0;
                stageStarted = false;
                inputLocked = false;
                mapEnabled = true;
                MapRenderer.pendingScroll = false;
                System.gc();
                break;
            case 15:
                System.gc();
                break;
            // Step 20 loads new script data only when startBattle() asked for it; a failure is
            // printed and loading continues with the next step.
            case 20:
                if (reloadPending) {
                    try {
                        ScriptLoader.loadRank(pendingState);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    reloadPending = false;
                }
                System.gc();
                break;
            // Step 25 recomputes and refreshes the three units, applies the alternate form when
            // saveRequested is set, and then places the controlled NPC at its stored spawn point.
            case 25:
                updateUnits();
                for (int i = 0; i < 3; i++) {
                    units[i].refresh();
                }
                if (saveRequested) {
                    applyAltForm(true);
                }
                applyNpcTarget();
                System.gc();
                break;
            // Step 30 initialises the map and starts its music track looping.
            case 30:
                map.initialize();
                MidiPlayer.playTrack(MapRenderer.musicId, -1);
                System.gc();
                break;
            // Step 35 builds the roaming objects from the table named "b" plus the map's object
            // name; rows are {variant, x, y, direction}, a direction of -1 making the object idle.
            // A missing table leaves both arrays null, which disables objects for the stage.
            case 35: {
                mapFlags = null;
                mapExits = null;
                short[][] table;
                if ((table = loadShortTable("b" + map.objectsName)) != null) {
                    mapExits = new short[table.length][2];
                    for (int i = 0; i < mapExits.length; i++) {
                        mapExits[i][0] = table[i][1];
                        mapExits[i][1] = table[i][2];
                    }
                    mapFlags = new short[table.length][9];
                    for (int i = 0; i < mapFlags.length; i++) {
                        mapFlags[i][7] = table[i][0];
                        mapFlags[i][0] = table[i][1];
                        mapFlags[i][1] = table[i][2];
                        if (table[i][3] == -1) {
                            mapFlags[i][2] = 0;
                            mapFlags[i][3] = 0;
                        } else {
                            mapFlags[i][2] = table[i][3];
                            // Table directions are remapped to movement codes: 0 becomes 3, 1
                            // becomes 0, 3 becomes 1, and 2 stays 2.
                            switch (mapFlags[i][2]) {
                                case 0:
                                    mapFlags[i][2] = 3;
                                    break;
                                case 1:
                                    mapFlags[i][2] = 0;
                                    break;
                                case 3:
                                    mapFlags[i][2] = 1;
                                    break;
                                default:
                                    break;
                            }
                            mapFlags[i][3] = 1;
                            // A random patrol phase of 0..12 desynchronises the objects; for
                            // directions 0 and 2 the start is pushed forward by phase times 4
                            // pixels, so phase 5 adds 20 pixels.
                            mapFlags[i][4] = (short) randomIndex(12);
                            switch (mapFlags[i][2]) {
                                case 0:
                                    mapFlags[i][0] += mapFlags[i][4] << 2;
                                    break;
                                case 2:
                                    mapFlags[i][1] += mapFlags[i][4] << 2;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // A random first animation frame of 0..2 keeps objects from animating in
                        // step.
                        mapFlags[i][5] = (short) randomIndex(2);
                    }
                }
                reloadPending = false;
                break;
            }
            case 40:
                return ScriptLoader.isFinished();
            default:
                break;
        }
        // Values without a case act as empty frames between the heavier steps.
        stageLoadStep++;
        return false;
    }

    /** Queues a filled ellipse centred on (x, y). */
    public static void drawEllipse(int x, int y, int width, int height, int color, int zLayer) {
        SpriteRenderer.queueArc((byte) 2, x - width / 2, y - height / 2, width, height, 0, 360, true, 20, color,
                zLayer);
    }

    /**
     * Recomputes stats for exactly three units, so units must hold at least three entries.
     */
    static void updateUnits() {
        for (int i = 0; i < 3; i++) {
            units[i].updateStats();
        }
    }

    /**
     * Refreshes the level stored in slot 1 of every occupied equipment row (id not -1) from
     * hud.levelOf().
     */
    final void updateBattleMembers() {
        for (int i = 0; i < 3; i++) {
            for (int index = 0; index < units[i].equipment.length; index++) {
                if (units[i].equipment[index][0] != -1) {
                    byte id = units[i].equipment[index][0];
                    units[i].equipment[index][1] = hud.levelOf(id);
                }
            }
        }
    }

    /**
     * Stores the controlled NPC's place, facing and visibility as the spawn point so the next
     * stage load puts it back there, then frees images and the map before the battle scene loads
     * the party and rewards.
     */
    public final void enterBattle() {
        setSpawn(npcs[activeIndex].posX, npcs[activeIndex].posY, npcs[activeIndex].direction, npcs[activeIndex].visible);
        SpriteRenderer.releaseImagesExcept(new int[0]);
        map.reset();
        battle.loadBattle(partyIndexes, rewards);
        BattleScene.phase = 0;
        battle.activeSlot = 0;
        battle.setState((byte) -1);
    }

    /**
     * Queues a reward for the next saveAll(); id, amount and kind are truncated to bytes, and the
     * name is copied into a new String.
     */
    public static void addReward(int id, int amount, int kind, String name) {
        rewardQueue.addElement(new byte[]{(byte) id, (byte) amount, (byte) kind});
        rewardNameQueue.addElement(new String(name));
    }

    /**
     * Moves every queued reward into rewards, rewardKinds and rewardNames in queue order, empties
     * both queues, sets whether fleeing and the menu are allowed, and enters HUD state 20.
     */
    public static void saveAll(boolean noFlee, boolean noMenu) {
        byte count;
        rewards = new byte[count = (byte) rewardQueue.size()][2];
        rewardKinds = new byte[count];
        rewardNames = new String[count];
        for (int i = 0; i < count; i++) {
            byte[] data = (byte[]) rewardQueue.elementAt(i);
            rewards[i][0] = data[0];
            rewards[i][1] = data[1];
            rewardKinds[i] = data[2];
            rewardNames[i] = (String) rewardNameQueue.elementAt(i);
        }
        rewardQueue.removeAllElements();
        rewardNameQueue.removeAllElements();
        BattleScene.canFlee = !noFlee;
        BattleScene.noMenu = noMenu;
        HudState.setState((byte) 20);
    }

    /**
     * Builds three units and initialises each with its slot number; reset() and the three-unit
     * loops depend on this having run.
     */
    public final void initUnits() {
        units = new Unit[3];
        for (int i = 0; i < 3; i++) {
            units[i] = new Unit(this);
            units[i].init((byte) i);
        }
    }

    /**
     * The rectangle reaches 20 pixels above and below the view, so it still covers the screen
     * while the view is shaken.
     */
    static void drawBlank(int color, int zLayer) {
        SpriteRenderer.queueRect((byte) 1, MapRenderer.viewX, MapRenderer.viewY - 20, MapRenderer.screenWidth,
                MapRenderer.screenHeight + 40, true, 20, color, zLayer);
    }

    /**
     * Both effect players call this when their effect's last frame has run.
     */
    static void nextBattlePhase() {
        BattleScene.phase++;
    }

    /**
     * Linear search over the loaded image names; returns -1 when the name is absent.
     */
    public static short findSpriteId(String name) {
        for (int i = 0; i < SpriteRenderer.imageNames.length; i++) {
            if (name.equals(SpriteRenderer.imageNames[i])) {
                return (short) i;
            }
        }
        return -1;
    }

    /**
     * Reads the frame tables by file-name pattern: 40 sets prefixed "s", 4 prefixed "r", 19
     * prefixed "f" and 100 prefixed "e", each with clip, frame and, for "s" and "e", cube files. A
     * missing file leaves a null entry.
     */
    public final void loadFrameData() {
        GameTables.bufferA = new byte[40][][];
        GameTables.bufferB = new byte[40][][];
        GameTables.bufferC = new byte[40][][][];
        for (int i = 0; i < 40; i++) {
            GameTables.bufferA[i] = readByteFrames("/data/s" + i + "_c.bin");
            GameTables.bufferB[i] = readMultiBytes("/data/s" + i + "_f.bin");
            GameTables.bufferC[i] = readByteCube("/data/s" + i + "_m.bin");
        }
        GameTables.rClips = new byte[4][][];
        GameTables.rFrames = new byte[4][][];
        GameTables.adjustClips = new byte[4][][];
        for (int i = 0; i < 4; i++) {
            GameTables.rClips[i] = readByteFrames("/data/r" + i + "_c.bin");
            GameTables.rFrames[i] = readMultiBytes("/data/r" + i + "_f.bin");
        }
        for (int i = 0; i < GameTables.adjustClips.length; i++) {
            GameTables.adjustClips[i] = readByteFrames("/data/adjust" + i + ".bin");
        }
        GameTables.fClips = new byte[19][][];
        GameTables.fFrames = new byte[19][][];
        GameTables.adjustFClips = new byte[19][][];
        for (int i = 0; i < 19; i++) {
            GameTables.fClips[i] = readByteFrames("/data/f" + i + "_c.bin");
            GameTables.fFrames[i] = readMultiBytes("/data/f" + i + "_f.bin");
        }
        for (int i = 0; i < GameTables.adjustFClips.length; i++) {
            GameTables.adjustFClips[i] = readByteFrames("/data/adjust_f" + i + ".bin");
        }
        GameTables.bufferJ = new byte[100][][];
        GameTables.bufferK = new byte[100][][];
        GameTables.bufferL = new byte[100][][][];
        for (int i = 0; i < 100; i++) {
            GameTables.bufferJ[i] = readByteFrames("/data/e" + i + "_c.bin");
            GameTables.bufferK[i] = readMultiBytes("/data/e" + i + "_f.bin");
            GameTables.bufferL[i] = readByteCube("/data/e" + i + "_m.bin");
        }
    }

    /**
     * Record layout: a short count, then per record a length-prefixed UTF-8 name, kind and rank
     * bytes, attack, defense and speed shorts, a length-prefixed stat list and a price short. Any
     * read error prints a message and leaves the remaining entries null.
     */
    public final void loadEquipment() {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("equip.dat"));
        try {
            cards = new CardRecord[stream.readShort()];
            for (int i = 0; i < cards.length; i++) {
                cards[i] = new CardRecord(this);
                byte[] nameBytes = new byte[stream.readShort()];
                stream.readFully(nameBytes);
                cards[i].label = new String(nameBytes, "UTF-8");
                cards[i].kind = stream.readByte();
                cards[i].rank = stream.readByte();
                cards[i].attack = stream.readShort();
                cards[i].defense = stream.readShort();
                cards[i].speed = stream.readShort();
                byte[] statBytes = new byte[stream.readShort()];
                stream.readFully(statBytes);
                String statText;
                // The literal text "null" means no stat list; otherwise the comma separated values
                // are parsed into shorts.
                if ((statText = new String(statBytes, "UTF-8")).equals("null")) {
                    cards[i].stats = null;
                } else {
                    String[] parts = ScriptRunner.split(statText, ",");
                    cards[i].stats = new short[parts.length];
                    for (int j = 0; j < parts.length; j++) {
                        cards[i].stats[j] = (short) ScriptRunner.parseValue(parts[j]);
                    }
                }
                cards[i].price = stream.readShort();
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("equipment data error!");
        }
    }

    /**
     * Record layout: a short count, then per record a length-prefixed UTF-8 name, kind, rank and
     * slot bytes, attack and defense shorts, a grade byte and a power short.
     */
    public final void loadItems() {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("item.dat"));
        try {
            items = new PlayerRecord[stream.readShort()];
            for (int i = 0; i < items.length; i++) {
                items[i] = new PlayerRecord(this);
                byte[] nameBytes = new byte[stream.readShort()];
                stream.readFully(nameBytes);
                items[i].label = new String(nameBytes, "UTF-8");
                items[i].kind = stream.readByte();
                items[i].rank = stream.readByte();
                items[i].slot = stream.readByte();
                items[i].attack = stream.readShort();
                items[i].defense = stream.readShort();
                items[i].grade = stream.readByte();
                items[i].power = stream.readShort();
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("item data error!");
        }
    }

    /**
     * Each fighter fills one row of ten shorts, with a length-prefixed text list read between
     * values 0 and 1; here the sentinel for no list is "NULL" in capitals, unlike the lower-case
     * "null" in the other loaders.
     */
    public final void loadFighters() {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("fighter.dat"));
        try {
            short count;
            GameTables.bytePairs = new byte[count = stream.readShort()][];
            GameTables.shortPairs = new short[count][10];
            for (int i = 0; i < count; i++) {
                GameTables.shortPairs[i][0] = (short) stream.readByte();
                byte[] textBytes = new byte[stream.readShort()];
                stream.readFully(textBytes);
                String text;
                if ((text = new String(textBytes, "UTF-8")).equals("NULL")) {
                    GameTables.bytePairs[i] = null;
                } else {
                    String[] parts = ScriptRunner.split(text, ",");
                    GameTables.bytePairs[i] = new byte[parts.length];
                    for (int j = 0; j < parts.length; j++) {
                        GameTables.bytePairs[i][j] = (byte) ScriptRunner.parseValue(parts[j]);
                    }
                }
                GameTables.shortPairs[i][1] = (short) stream.readByte();
                GameTables.shortPairs[i][2] = stream.readShort();
                GameTables.shortPairs[i][3] = (short) stream.readByte();
                GameTables.shortPairs[i][4] = (short) stream.readByte();
                GameTables.shortPairs[i][5] = stream.readShort();
                GameTables.shortPairs[i][6] = stream.readShort();
                GameTables.shortPairs[i][7] = stream.readShort();
                GameTables.shortPairs[i][8] = (short) stream.readByte();
                GameTables.shortPairs[i][9] = (short) stream.readByte();
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("fighter data error!");
        }
    }

    /**
     * Splits task.txt into lines and each line on spaces, keeping fields 1 and 2 of every line;
     * field 0 is dropped, and a line with fewer than three fields makes the split index fail.
     */
    public static void loadTasks() {
        String[] lines;
        GameTables.quests = new String[(lines = ScriptRunner.split(ScriptLoader.readResourceText("/task.txt"), "\n")).length][2];
        for (int i = 0; i < GameTables.quests.length; i++) {
            String[] parts = ScriptRunner.split(lines[i], " ");
            GameTables.quests[i][0] = parts[1];
            GameTables.quests[i][1] = parts[2];
        }
    }

    /**
     * Every skill is given rank 2, which canCastSkill() accepts, so loaded skills are limited only
     * by their costs. The stats array is built from flag, star, power and mood, and stats[0] is
     * what the damage and description code switch on.
     */
    public final void loadSkills() {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("skill.dat"));
        try {
            skills = new PlayerRecord[stream.readShort()];
            for (int i = 0; i < skills.length; i++) {
                skills[i] = new PlayerRecord(this);
                byte[] nameBytes = new byte[stream.readShort()];
                stream.readFully(nameBytes);
                skills[i].label = new String(nameBytes, "UTF-8");
                skills[i].kind = stream.readByte();
                skills[i].rank = 2;
                skills[i].target = stream.readByte();
                skills[i].hp = stream.readByte();
                skills[i].tier = stream.readByte();
                skills[i].flag = stream.readByte();
                skills[i].star = stream.readByte();
                skills[i].power = stream.readShort();
                skills[i].mood = stream.readByte();
                skills[i].stats = new short[]{(short) skills[i].flag, (short) skills[i].star, skills[i].power,
                        (short) skills[i].mood};
                byte[] payloadBytes = new byte[stream.readShort()];
                stream.readFully(payloadBytes);
                String payloadText;
                if ((payloadText = new String(payloadBytes, "UTF-8")).equals("null")) {
                    skills[i].payload = null;
                } else {
                    String[] parts = ScriptRunner.split(payloadText, ",");
                    skills[i].payload = new byte[parts.length];
                    for (int j = 0; j < parts.length; j++) {
                        skills[i].payload[j] = (byte) ScriptRunner.parseValue(parts[j]);
                    }
                }
                // The remaining fields are damage, bonus, stage, and two costs: attack holds the
                // skill point cost and defense the rage cost, as used by canCastSkill() and
                // payCost().
                skills[i].damage = stream.readShort();
                skills[i].bonus = stream.readInt();
                skills[i].stage = stream.readByte();
                skills[i].attack = stream.readShort();
                skills[i].defense = (short) stream.readByte();
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("skill data error!");
        }
    }

    /**
     * Record layout: a length-prefixed name, six bytes (kind, rank, slot, grade, tier, flag, star:
     * seven values in all), then length-prefixed stat pairs text and description; describeTalent()
     * later splits the stat pairs text.
     */
    public final void loadTalents() {
        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("talent.dat"));
        try {
            talents = new ItemRecord[stream.readShort()];
            for (int i = 0; i < talents.length; i++) {
                talents[i] = new ItemRecord(this);
                byte[] nameBytes = new byte[stream.readShort()];
                stream.readFully(nameBytes);
                talents[i].label = new String(nameBytes, "UTF-8");
                talents[i].kind = stream.readByte();
                talents[i].rank = stream.readByte();
                talents[i].slot = stream.readByte();
                talents[i].grade = stream.readByte();
                talents[i].tier = stream.readByte();
                talents[i].flag = stream.readByte();
                talents[i].star = stream.readByte();
                byte[] pairBytes = new byte[stream.readShort()];
                stream.readFully(pairBytes);
                talents[i].statPairs = new String(pairBytes, "UTF-8");
                byte[] descriptionBytes = new byte[stream.readShort()];
                stream.readFully(descriptionBytes);
                talents[i].description = new String(descriptionBytes, "UTF-8");
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("talent data error!");
        }
    }

    /**
     * Format: a short row count, then per row a length byte followed by that many shorts. A
     * missing file gives null, while a read error is printed and the partly filled array is
     * returned.
     */
    public static short[][] loadShortTable(String file) {
        byte[] data;
        if ((data = SpriteRenderer.readDeckData(file)) == null) {
            return null;
        }
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        short[][] array = null;
        try {
            short count;
            array = new short[count = stream.readShort()][];
            for (int i = 0; i < count; i++) {
                byte len = stream.readByte();
                array[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    array[i][j] = stream.readShort();
                }
            }
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Always allocates 14 slots; the file lists how many are present and, for each, its slot
     * index, row count and rows of 7 bytes, so slots the file omits stay null.
     */
    private byte[][][] readByteCube(String path) {
        InputStream input;
        if ((input = getClass().getResourceAsStream(path)) == null) {
            return null;
        }
        DataInputStream stream = new DataInputStream(input);
        byte[][][] array = null;
        try {
            byte count = stream.readByte();
            array = new byte[14][][];
            for (int i = 0; i < count; i++) {
                byte slot = stream.readByte();
                byte rows = stream.readByte();
                array[slot] = new byte[rows][7];
                for (int j = 0; j < rows; j++) {
                    for (int k = 0; k < 7; k++) {
                        array[slot][j][k] = stream.readByte();
                    }
                }
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("not find file:" + path);
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Format: a short count followed by that many rows of 4 bytes; a missing resource gives null.
     */
    private byte[][] readByteFrames(String path) {
        InputStream input;
        if ((input = getClass().getResourceAsStream(path)) == null) {
            return null;
        }
        DataInputStream stream = new DataInputStream(input);
        byte[][] array = null;
        try {
            short len;
            array = new byte[len = stream.readShort()][4];
            for (int i = 0; i < len; i++) {
                array[i][0] = stream.readByte();
                array[i][1] = stream.readByte();
                array[i][2] = stream.readByte();
                array[i][3] = stream.readByte();
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("not find file:" + path);
            e.printStackTrace();
        }
        return array;
    }

    /**
     * Format: a byte count, then per entry a length byte giving the entry size in groups of 5
     * bytes.
     */
    private byte[][] readMultiBytes(String path) {
        InputStream input;
        if ((input = getClass().getResourceAsStream(path)) == null) {
            return null;
        }
        DataInputStream stream = new DataInputStream(input);
        byte[][] array = null;
        try {
            byte count;
            array = new byte[count = stream.readByte()][];
            for (int i = 0; i < count; i++) {
                int len = stream.readByte() * 5;
                array[i] = new byte[len];
                for (int j = 0; j < len; j++) {
                    array[i][j] = stream.readByte();
                }
            }
            stream.close();
        } catch (Exception e) {
            System.out.println("not find file:" + path);
            e.printStackTrace();
        }
        return array;
    }

    /**
     * The index is a party position, mapped through partyIndexes to a unit. Kind 0 is refused at
     * full hp, kind 1 at full sp, kind 2 only when both are full, and kind 3 when it would clear
     * nothing; each refusal queues a message.
     */
    public final boolean canUseItem(byte index, PlayerRecord item) {
        Unit unit = units[partyIndexes[index]];
        switch (item.kind) {
            case 0:
                if (unit.hp == unit.maxHp) {
                    HudState.addMessage(new String[]{"\u751f\u547d\u5df2\u6ee1,\u65e0\u987b\u518d\u4f7f\u7528"});
                    return false;
                }
                break;
            case 1:
                if (unit.sp == unit.maxSp) {
                    HudState.addMessage(new String[]{"\u6280\u529b\u5df2\u6ee1,\u65e0\u987b\u518d\u4f7f\u7528"});
                    return false;
                }
                break;
            case 2:
                if (unit.hp == unit.maxHp && unit.sp == unit.maxSp) {
                    HudState.addMessage(new String[]{"\u72b6\u6001\u5df2\u6ee1,\u65e0\u987b\u518d\u4f7f\u7528"});
                    return false;
                }
                break;
            case 3: {
                boolean needed = false;
                // Grade 7 applies to any active status; any other grade applies only to the status
                // row with that index.
                for (int i = 0; i < unit.status.length; i++) {
                    if (item.grade == 7) {
                        if (unit.status[i][0] != 0) {
                            needed = true;
                        }
                    } else if (unit.status[i][0] != 0 && item.grade == i) {
                        needed = true;
                    }
                }
                if (needed) {
                    return true;
                }
                HudState.addMessage(new String[]{"\u65e0\u9700\u4f7f\u7528" + item.label});
                return false;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Stops at the first member who can use the item and then clears HudState's pending item;
     * messages from members refused before that one are still queued. When no member qualifies a
     * further message is added.
     */
    public final boolean canUseItemOnParty(PlayerRecord item) {
        for (int i = 0; i < partyIndexes.length; i++) {
            if (canUseItem((byte) i, item)) {
                HudState.pendingItem = null;
                HudState.itemFlag = false;
                return true;
            }
        }
        HudState.addMessage(new String[]{"\u6240\u6709\u4e3b\u89d2\u72b6\u6001\u5df2\u6ee1,\u65e0\u987b\u518d\u4f7f\u7528"});
        return false;
    }

    /**
     * A skill of rank 0 is never castable; otherwise sp must cover the skill point cost reduced by
     * costCut and rage must cover the rage cost, both divided by levelScale. With cost 40 and
     * costCut 25, 30 sp is enough.
     */
    public final boolean canCastSkill(Unit unit, PlayerRecord skill, boolean unused) {
        if (skill.rank != 0 && unit.sp >= calcCost(skill.attack, unit.costCut) / levelScale
                && unit.rage >= calcCost(skill.defense, 0) / levelScale) {
            if (skill.rank == 3) {
                return true;
            }
            if (skill.rank == 2) {
                return true;
            }
            return false;
        }
        return false;
    }

    /** Applies a percentage reduction to a cost, never going below 1. */
    private static short calcCost(int cost, int reduction) {
        if (reduction == 0) {
            return (short) cost;
        }
        return (short) Math.max(1, cost * (100 - reduction) / 100);
    }

    /**
     * Deducts the same amounts canCastSkill() checked, then clamps: hp to at least 1, sp and rage
     * to at least 0.
     */
    final void payCost(Unit unit, PlayerRecord skill) {
        unit.sp -= calcCost(skill.attack, unit.costCut) / levelScale;
        unit.rage -= calcCost(skill.defense, 0) / levelScale;
        unit.hp = Math.max(1, unit.hp);
        unit.sp = (short) Math.max(0, unit.sp);
        unit.rage = (short) Math.max(0, unit.rage);
    }

    /**
     * Type 1 also calls setAction(0) before falling into type 7, which clears status rows 2 to 6;
     * types 2 and 3 clear only their own row. Rows 0 and 1 are never cleared here.
     */
    static void clearStatus(byte type, Unit unit) {
        switch (type) {
            case 1:
                unit.setAction((byte) 0);
                // falls through: reviving also clears every status
            case 7:
                unit.status[2] = new short[2];
                unit.status[3] = new short[2];
                unit.status[4] = new short[2];
                unit.status[5] = new short[2];
                unit.status[6] = new short[2];
                break;
            case 2:
                unit.status[2] = new short[2];
                return;
            case 3:
                unit.status[3] = new short[2];
                return;
            default:
                break;
        }
    }

    /**
     * Base = 3(L+1) + 4(L-1)L, scaled by 7/4 for levels 4..9, 9/4 for 10..19 and 5/2 from 20.
     * Level 3 needs 36, level 4 needs 63 * 7 / 4 = 110, level 10 needs 393 * 9 / 4 = 884.
     */
    public static int expForLevel(int level) {
        if (level >= 20) {
            return (3 * (level + 1) + 4 * (level - 1) * level) * 5 / 2;
        }
        if (level >= 10) {
            return (3 * (level + 1) + 4 * (level - 1) * level) * 9 / 4;
        }
        if (level >= 4) {
            return (3 * (level + 1) + 4 * (level - 1) * level) * 7 / 4;
        }
        return 3 * (level + 1) + 4 * (level - 1) * level;
    }

    /**
     * Takes a percentage of value, adds bonus, then applies boost as a percentage increase: (200 *
     * 50 / 100 + 10) * 120 / 100 = 132.
     */
    static int calcBase(int value, int percent, int bonus, int boost) {
        return (value * percent / 100 + bonus) * (boost + 100) / 100;
    }

    /**
     * A target at 0 hp or below takes 0. Skills whose stats[0] is 2 return a negative number
     * derived from attack against half the defense and power against magic resist; others take
     * damage percent of the target's max hp split over the payload count, plus bonus: 1000 * 30 /
     * 3 / 100 + 0 = 100.
     */
    public static int damageFromSkill(Unit attacker, Unit target, PlayerRecord skill) {
        if (target.hp <= 0) {
            return 0;
        }
        if (skill.stats != null && skill.stats[0] == 2) {
            int power = 100 + attacker.status[4][1] + attacker.powerBonus;
            int resist = target.magicResist + target.status[5][1];
            // Example: attack 100 against defense 40 gives 80; power 100 against resist 20 gives
            // 80 * 80 / 100 = 64, then 64 * 80 / 100 = 51, returned as -51. The magnitude is at
            // least 1.
            return -1 * Math.max((attacker.attack - target.defense / 2) * (power - resist) / 100 * 80 / 100, 1);
        }
        return target.maxHp * skill.damage / skill.payload.length / 100 + skill.bonus;
    }

    /**
     * Damage is the attack minus half the target's defense, times the per-hit percent, plus bonus,
     * scaled by power minus resist and by the critical rate when criticalHit is set, never below
     * 1. Attack 120, defense 40, damage 150 over 3 hits, bonus 10, power 110, resist 10, crit 150:
     * (100 * 50 / 100 + 10) = 60, then 60, then 90.
     */
    public static int damageFull(Unit attacker, Unit target, PlayerRecord skill, boolean magic) {
        if (target.hp <= 0) {
            return 0;
        }
        short attack = attacker.attack;
        int armor = target.defense / 2;
        short power = (short) (100 + attacker.status[4][1] + attacker.powerBonus);
        short resist = magic ? (short) (target.magicResist + target.status[5][1])
                : (short) (target.physResist + target.status[5][1]);
        int percent = skill.damage / skill.payload.length;
        // For this one skill the percent is damage / 5 regardless of its payload count.
        if (skill.label.equals("\u6708\u8f6e\u65ad\u7a7a")) {
            percent = skill.damage / 5;
        }
        int bonus = skill.bonus;
        // This skill has a 10% chance of 999999 damage, or 20% when equipment slot 0 holds value
        // 5. It only applies while BattleScene.canFlee is set.
        if (skill.label.equals("\u673a\u70ae\u65a9") && BattleScene.canFlee
                && randomIndex(100) < (attacker.equipment[0][1] == 5 ? 20 : 10)) {
            return 999999;
        }
        // A heavy hit skips the formula and returns the same fixed 999999.
        if (attacker.heavyHit) {
            return 999999;
        }
        return Math.max(((attack - armor) * percent / 100 + bonus) * (power - resist) / 100
                * (attacker.criticalHit ? attacker.boostRate : 100) / 100, 1);
    }

    /** Adds a skill id to the unit's skill list if it is not already known. */
    public static void learnSkill(Unit unit, int id) {
        boolean isNew = true;
        if (unit.skills != null) {
            for (int i = 0; i < unit.skills.length; i++) {
                if (unit.skills[i] == id) {
                    isNew = false;
                    break;
                }
            }
        }
        if (isNew) {
            byte[] list;
            if (unit.skills == null) {
                list = new byte[1];
                list[0] = (byte) id;
            } else {
                list = new byte[unit.skills.length + 1];
                for (int i = 0; i < list.length; i++) {
                    if (i < unit.skills.length) {
                        list[i] = unit.skills[i];
                    } else {
                        list[i] = (byte) id;
                    }
                }
            }
            // The unit's array is replaced by a new one before the copy, so the unit never shares
            // the working list.
            unit.skills = new byte[list.length];
            // one backward bubble pass moves the new id, last in the list, to its place
            if (list != null && list.length > 1) {
                for (int i = list.length - 2; i >= 0; i--) {
                    if (list[i] > list[i + 1]) {
                        byte swap = list[i + 1];
                        list[i + 1] = list[i];
                        list[i] = swap;
                    }
                }
            }
            for (int i = 0; i < list.length; i++) {
                unit.skills[i] = list[i];
            }
        }
    }

    /**
     * Bag type 1 stacks up to 99 per entry; id 40 only raises cardCount. A non-positive count is
     * ignored for bag type 1 but still stored for bag type 0, which is how gainEquip() records its
     * -1.
     */
    public static void addItem(int count, byte id, byte bagType) {
        if (bagType != 0 && count <= 0) {
            return;
        }
        if (id == 40) {
            cardCount += count;
            return;
        }
        boolean isNew = true;
        if (bagType == 1) {
            for (int i = 0; i < bagItems.size(); i++) {
                byte[] entry = (byte[]) bagItems.elementAt(i);
                // Only a stack below 99 counts as existing; if every stack of the id is full, the
                // item opens a new one.
                if (entry[1] == id && entry[0] < 99) {
                    isNew = false;
                    break;
                }
            }
        } else if (bagType != 0) {
            System.out.println("GameEngine.isNew()  bagType  error!!");
        }
        if (isNew) {
            addNewItem(count, id, bagType);
            return;
        }
        if (bagType == 1) {
            for (int i = 0; i < bagItems.size(); i++) {
                byte[] entry = (byte[]) bagItems.elementAt(i);
                if (id == entry[1] && entry[0] != 99) {
                    // Overflow above 99 is re-added recursively: a stack of 95 plus 10 becomes 99,
                    // and the call for the remaining 6 opens a new stack. When total is 99 or
                    // less, the recursive count is not positive and the call returns at once.
                    int total = count + entry[0];
                    bagItems.setElementAt(new byte[]{(byte) (total > 99 ? 99 : total), id, bagType}, i);
                    addItem(total - 99, id, bagType);
                    return;
                }
            }
            return;
        }
        if (bagType != 0) {
            System.out.println("GameEngine.addSameItem()  bagType  error!!");
        }
    }

    /**
     * Splits large counts into full stacks: 250 becomes 99, 99 and 52.
     */
    private static void addNewItem(int count, byte itemId, byte bagId) {
        for (; count > 99; count -= 99) {
            addBagEntry(new byte[]{99, itemId, bagId}, bagId);
        }
        addBagEntry(new byte[]{(byte) count, itemId, bagId}, bagId);
    }

    /**
     * Bag ids other than 0 and 1 are dropped without a message.
     */
    private static void addBagEntry(byte[] entry, byte bagId) {
        switch (bagId) {
            case 0:
                otherBag.addElement(entry);
                break;
            case 1:
                bagItems.addElement(entry);
                return;
            default:
                break;
        }
    }

    /**
     * For bag type 1 the count is taken from stacks in order, removing emptied ones: stacks of 99
     * and 20 minus 110 remove the first and leave 9. For bag type 0 the first entry with the id is
     * removed whatever its count. A shortfall is printed.
     */
    private static void removeItem(int count, byte id, byte bagType) {
        if (bagType == 1) {
            for (int i = 0; i < bagItems.size(); i++) {
                byte[] entry = (byte[]) bagItems.elementAt(i);
                if (id == entry[1]) {
                    if (entry[0] > count) {
                        byte remaining = (byte) (entry[0] - count);
                        bagItems.setElementAt(new byte[]{remaining, id, bagType}, i);
                        return;
                    }
                    count -= entry[0];
                    bagItems.removeElementAt(i);
                    // Stepping back keeps the loop from skipping the element that moved into the
                    // removed slot.
                    i--;
                    if (count == 0) {
                        return;
                    }
                }
            }
        } else if (bagType == 0) {
            for (int i = 0; i < otherBag.size(); i++) {
                if (id == ((byte[]) otherBag.elementAt(i))[1]) {
                    otherBag.removeElementAt(i);
                    return;
                }
            }
        }
        if (count != 0) {
            System.out.println("removeItem() \u4e0d\u591f\u5220\u4e86  num = " + count + " id = " + id);
        }
    }

    /**
     * Subtracts count from the entry at the given position in bagItems; an entry that reaches 0 is
     * not removed here, removeBagItem() does that.
     */
    public static void setItemCount(int count, byte bagType, short index) {
        if (bagType == 1) {
            byte[] entry;
            byte remaining = (byte) ((entry = (byte[]) bagItems.elementAt(index))[0] - count);
            bagItems.setElementAt(new byte[]{remaining, entry[1], bagType}, index);
        }
    }

    public static void removeBagItem(int index, byte bagId) {
        if (bagId == 1) {
            bagItems.removeElementAt(index);
            return;
        }
        if (bagId == 0) {
            otherBag.removeElementAt(index);
        }
    }

    /**
     * Marks every slot in the given row as empty with -1.
     */
    public static void clearSlot(int slotIndex, byte[][] slots) {
        for (int i = 0; i < slots[slotIndex].length; i++) {
            slots[slotIndex][i] = -1;
        }
    }

    /**
     * Bag type 3 uses equipSlots and also adds one otherBag entry whose id is the slot id plus
     * cards.length minus 5; with 30 cards, slot id 2 adds item 27. Bag type 4 uses extraSlots
     * only. An id already present, or no free slot, changes nothing.
     */
    private static void addEquipSlot(byte id, byte bagType) {
        boolean isNew = true;
        if (bagType == 3) {
            for (int i = 0; i < equipSlots.length; i++) {
                if (equipSlots[i] == id) {
                    isNew = false;
                    break;
                }
            }
        } else if (bagType == 4) {
            for (int i = 0; i < extraSlots.length; i++) {
                if (extraSlots[i] == id) {
                    isNew = false;
                    break;
                }
            }
        } else {
            System.out.println("GameEngine.isNewEOB()  bagType  error!!");
        }
        if (!isNew) {
            return;
        }
        if (bagType == 3) {
            for (int i = 0; i < equipSlots.length; i++) {
                if (equipSlots[i] == -1) {
                    equipSlots[i] = id;
                    addItem(1, (byte) (id + cards.length - 5), (byte) 0);
                    return;
                }
            }
            return;
        }
        if (bagType == 4) {
            for (int i = 0; i < extraSlots.length; i++) {
                if (extraSlots[i] == -1) {
                    extraSlots[i] = id;
                    return;
                }
            }
            return;
        }
        System.out.println("GameEngine.addNewEOB()  bagType  error!!");
    }

    /**
     * The talent set comes from the unit when hud.phaseType is 0, otherwise from the equipment or
     * extra slot under hud.slotIndex. A talent whose current and maximum range values match is
     * refused as maxed; on screen 44 the unit's level must also reach kind + rank times the
     * current value, so kind 5, rank 3, value 2 needs level 11.
     */
    public final boolean canUpgradeTalent(Unit unit, byte id) {
        byte set;
        if (hud.phaseType == 0) {
            set = unit.talentSet;
        } else if (hud.phaseType == 1) {
            set = equipSlots[hud.slotIndex];
        } else {
            set = extraSlots[hud.slotIndex];
        }
        boolean maxed = false;
        for (int i = 0; i < hud.talentSets[set].length; i++) {
            if (hud.talentSets[set][i] == id) {
                // Only the first matching entry in the set decides.
                maxed = hud.ranges[i][0] == hud.ranges[i][1];
                break;
            }
        }
        if (maxed) {
            HudState.addMessage(new String[]{"\u5df2\u8fbe\u6700\u9ad8\u7ea7\u522b!"});
            return false;
        }
        if (HudState.screen == 44) {
            // The range row is chosen by id % 4, not by the talent's position in the set.
            byte required = (byte) (talents[id].kind + talents[id].rank * hud.ranges[id % 4][0]);
            if (unit.level < required) {
                HudState.addMessage(new String[]{"\u4e3b\u89d2\u7b49\u7ea7\u4e0d\u591f!"});
                return false;
            }
        }
        return true;
    }

    /**
     * Builds rank, an owner text picked by kind 0..2 (a single space otherwise) and each positive
     * attack, defense and speed, each part ending in a comma; the final character is cut off to
     * drop the trailing comma.
     */
    public static String describeEquip(int index) {
        String text = "\u7b49\u7ea7" + cards[index].rank + ",";
        String owner;
        switch (cards[index].kind) {
            case 0:
                owner = "\u857e\u5a1c\u4e13\u7528,";
                break;
            case 1:
                owner = "\u51ef\u8389\u4e13\u7528,";
                break;
            case 2:
                owner = "\u827e\u7433\u4e13\u7528,";
                break;
            default:
                owner = " ";
                break;
        }
        text = text + owner;
        if (cards[index].attack > 0) {
            text = text + "\u653b" + cards[index].attack + ",";
        }
        if (cards[index].defense > 0) {
            text = text + "\u9632" + cards[index].defense + ",";
        }
        if (cards[index].speed > 0) {
            text = text + "\u901f" + cards[index].speed + ",";
        }
        return text.substring(0, text.length() - 1);
    }

    /**
     * Maps a stat type to its display text with val inserted; only types 0 and 2 differ between
     * flat and percent values, and types 5, 17 and anything above 23 give an empty string.
     */
    public static String describeStat(int type, int val, boolean isPercent) {
        switch (type) {
            case 0:
                if (isPercent) {
                    return "\u751f\u547d\u4e0a\u9650+" + val + "%";
                }
                return "\u751f\u547d\u4e0a\u9650+" + val;
            case 1:
                return "\u6bcf\u56de\u5408\u56de\u751f\u547d" + val + "%";
            case 2:
                if (isPercent) {
                    return "\u6280\u529b\u4e0a\u9650+" + val + "%";
                }
                return "\u6280\u529b\u4e0a\u9650+" + val;
            case 3:
                return "\u6bcf\u56de\u5408\u56de\u6280\u529b" + val + "%";
            case 4:
                return "\u653b\u51fb\u4f24\u5bb3+" + val + "%";
            case 6:
                return "\u6280\u529b\u6d88\u8017-" + val + "%";
            case 7:
                return "\u836f\u54c1\u4f7f\u7528\u6548\u679c+" + val + "%";
            case 8:
                return "\u5438\u8840+" + val + "%";
            case 9:
                return "\u66b4\u51fb\u7387+" + val + "%";
            case 10:
                return "\u8fde\u51fb\u7387+" + val + "%";
            case 11:
                return "\u53cd\u51fb\u7387+" + val + "%";
            case 12:
                return "\u514d\u75ab\u4e2d\u6bd2\u51e0\u7387+" + val + "%";
            case 13:
                return "\u514d\u75ab\u660f\u8ff7\u51e0\u7387+" + val + "%";
            case 14:
                return "\u95ea\u907f\u7387+" + val + "%";
            case 15:
                return "\u66b4\u51fb\u4f24\u5bb3+" + val + "%";
            case 16:
                return "\u989d\u5916\u83b7\u5f97\u91d1\u94b1" + val + "%";
            case 18:
                return "\u9003\u8dd1\u6210\u529f\u7387+" + val + "%";
            case 19:
                return "\u4e00\u51fb\u5fc5\u6740\u7387+" + val + "%";
            case 20:
                return "\u81f4\u6655\u7387+" + val + "%";
            case 21:
                return "\u81f4\u6bd2\u7387+" + val;
            case 22:
                return "\u6b66\u5668\u653b\u51fb\u529b+" + val + "%";
            case 23:
                return "\u9632\u5177\u9632\u5fa1+" + val + "%";
            default:
                return "";
        }
    }

    /** Joins {type, value} pairs into a comma separated description. */
    public static String joinStats(short[] statArray) {
        String result = "";
        if (statArray == null) {
            return null;
        }
        int count = statArray.length / 2;
        for (int i = 0; i < count; i++) {
            short type = statArray[i << 1];
            short val = statArray[(i << 1) + 1];
            result = result + describeStat(type, val, false) + ",";
        }
        return result.substring(0, result.length() - 1);
    }

    /**
     * Scrolls (kinds 7 and 8) are described by the stat that attack and defense encode; other
     * items join a target text chosen by rank, an action chosen by kind and an amount built from
     * attack and defense. One item label returns a fixed text instead.
     */
    public static String describeItem(PlayerRecord item) {
        String scroll = describeStat(item.attack, item.defense, true);
        if (item.label.equals("\u5361\u724c")) {
            return "\u8d2d\u4e70\u5361\u724c";
        }
        // The scroll text is built before this test for every item, though only kinds 7 and 8 use
        // it.
        if (item.kind != 7 && item.kind != 8) {
            String target;
            switch (item.rank) {
                case 1:
                    target = "\u6211\u65b9\u4e00\u4eba";
                    break;
                case 3:
                    target = "\u6211\u65b9\u7fa4\u4f53";
                    break;
                default:
                    target = "";
                    break;
            }
            String action;
            switch (item.kind) {
                case 0:
                case 1:
                case 2:
                    action = "\u6062\u590d";
                    break;
                case 3: {
                    String condition;
                    switch (item.grade) {
                        case 2:
                            condition = "\u4e2d\u6bd2";
                            break;
                        case 3:
                            condition = "\u660f\u8ff7";
                            break;
                        case 7:
                            condition = "\u4e00\u5207\u4e0d\u826f";
                            break;
                        default:
                            condition = "";
                            break;
                    }
                    action = "\u89e3\u9664" + condition + "\u72b6\u6001";
                    break;
                }
                case 4:
                    action = "\u590d\u6d3b";
                    break;
                case 5:
                    action = "\u6c38\u4e45\u52a0";
                    break;
                case 6:
                    action = "\u589e\u52a0\u6280\u80fd\u70b9";
                    break;
                default:
                    action = "";
                    break;
            }
            String amount;
            switch (item.kind) {
                case 0:
                    amount = item.defense + "\u70b9\u751f\u547d";
                    break;
                case 1:
                    amount = item.defense + "\u70b9\u6280\u529b";
                    break;
                case 2:
                    amount = item.attack + "%\u751f\u547d\u548c" + item.defense + "%\u6280\u529b";
                    break;
                case 4:
                    amount = "\u5e76\u6062\u590d" + item.attack + "%\u751f\u547d";
                    break;
                case 5: {
                    String stat;
                    switch (item.attack) {
                        case 0:
                            stat = "\u751f\u547d\u4e0a\u9650";
                            break;
                        case 1:
                            stat = "\u6280\u529b\u4e0a\u9650";
                            break;
                        case 2:
                            stat = "\u653b\u51fb";
                            break;
                        default:
                            stat = "";
                            break;
                    }
                    amount = stat + item.defense + "\u70b9";
                    break;
                }
                case 6:
                    amount = item.defense + "\u70b9";
                    break;
                default:
                    amount = "";
                    break;
            }
            return target + action + amount;
        }
        if (item.kind == 7) {
            return "\u6b66\u5668\u5377\u8f74: " + scroll;
        }
        return "\u9632\u5177\u5377\u8f74: " + scroll;
    }

    /**
     * The stat text is split on commas and divided into tier equal spans; level picks the span, so
     * 12 values over 3 tiers give spans of 4 and level 1 covers values 4..7, two pairs. Talents
     * with star 0 describe their linked skill, others list plain stat bonuses.
     */
    public static String describeTalent(ItemRecord talent, int level) {
        String[] parts;
        int span;
        int start = (span = (parts = ScriptRunner.split(talent.statPairs, ",")).length / talent.tier) * level;
        String text = "";
        if (talent.star == 0) {
            ScriptRunner.split(talent.statPairs, ",");
            // flag holds the index into skills of the skill this talent modifies.
            byte skillId = talent.flag;
            for (int i = start; i < start + span; i += 2) {
                byte type = (byte) ScriptRunner.parseValue(parts[i]);
                short value = (short) ScriptRunner.parseValue(parts[i + 1]);
                String part;
                switch (type) {
                    case 1:
                        part = skills[skillId].kind == 4 ? "\u56de\u751f\u547d" + value + "%"
                                : value + "%" + "\u653b\u51fb\u4f24\u5bb3";
                        break;
                    case 2:
                        part = "\u8017\u6012\u6c14" + value + "\u70b9";
                        break;
                    case 3:
                        part = "\u8017\u6280\u529b" + value + "\u70b9";
                        break;
                    case 4:
                        part = targetName((byte) value);
                        break;
                    case 6:
                        part = skillText(skills[skillId], skills[skillId].stats[1], value);
                        break;
                    case 7:
                        part = skillText(skills[skillId], skills[skillId].stats[1], value);
                        break;
                    case 8:
                        switch (skills[skillId].stats[0]) {
                            case 2:
                                part = " \u6301\u7eed" + value + "\u56de\u5408";
                                break;
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                                part = "\u6301\u7eed" + value + "\u56de\u5408";
                                break;
                            default:
                                part = "";
                                break;
                        }
                        break;
                    case 9:
                        switch (value) {
                            case 2:
                                part = "\u89e3\u9664\u4e2d\u6bd2\u72b6\u6001";
                                break;
                            case 3:
                                part = "\u89e3\u9664\u660f\u8ff7\u72b6\u6001";
                                break;
                            case 7:
                                part = "\u89e3\u9664\u4e00\u5207\u4e0d\u826f\u72b6\u6001";
                                break;
                            default:
                                part = "";
                                break;
                        }
                        break;
                    default:
                        part = "";
                        break;
                }
                // No comma follows a target part (type 4), so it reads straight into the next
                // part; the last character of the text is then cut off.
                text = text + part + ((byte) ScriptRunner.parseValue(parts[i]) != 4 ? "," : "");
            }
            return text.substring(0, text.length() - 1);
        }
        // Passive bonus parts are joined with no separator.
        for (int i = start; i < start + span; i += 2) {
            byte type = (byte) ScriptRunner.parseValue(parts[i]);
            byte value = (byte) ScriptRunner.parseValue(parts[i + 1]);
            String part;
            switch (type) {
                case 0:
                    part = "\u751f\u547d\u4e0a\u9650\u63d0\u9ad8" + value + "%";
                    break;
                case 1:
                    part = "\u6bcf\u56de\u5408\u56de\u751f\u547d" + value + "%";
                    break;
                case 2:
                    part = "\u6280\u529b\u4e0a\u9650\u63d0\u9ad8" + value + "%";
                    break;
                case 3:
                    part = "\u6bcf\u56de\u5408\u56de\u6280\u529b" + value + "%";
                    break;
                case 4:
                    part = "\u653b\u51fb\u4f24\u5bb3\u589e\u52a0" + value + "%";
                    break;
                case 5:
                    part = "\u6240\u53d7\u7269\u7406\u4f24\u5bb3\u51cf\u5c11" + value + "%";
                    break;
                case 6:
                    part = "\u6280\u529b\u6d88\u8017\u51cf\u5c11" + value + "%";
                    break;
                case 7:
                    part = "\u6062\u590d\u836f\u54c1\u6548\u679c\u63d0\u9ad8" + value + "%";
                    break;
                case 8:
                    part = "\u666e\u901a\u653b\u51fb\u5438\u53d6" + value + "%\u4f24\u5bb3\u8f6c\u751f\u547d";
                    break;
                case 9:
                    part = "\u66b4\u51fb\u7387\u589e\u52a0" + value + "%";
                    break;
                case 10:
                    part = "\u8fde\u51fb\u7387\u63d0\u9ad8" + value + "%";
                    break;
                case 11:
                    part = "\u53cd\u51fb\u7387\u63d0\u9ad8" + value + "%";
                    break;
                case 12:
                    part = "\u514d\u75ab\u4e2d\u6bd2\u51e0\u7387+" + value + "%";
                    break;
                case 13:
                    part = value + "%\u51e0\u7387\u6297\u660f\u8ff7";
                    break;
                case 14:
                    part = "\u95ea\u907f\u7387\u589e\u52a0" + value + "%";
                    break;
                case 15:
                    part = "\u66b4\u51fb\u4f24\u5bb3\u589e\u52a0" + value + "%";
                    break;
                case 16:
                    part = "\u989d\u5916\u83b7\u5f97\u91d1\u94b1" + value + "%";
                    break;
                case 17:
                    part = "\u989d\u5916\u83b7\u5f97\u7ecf\u9a8c" + value + "%";
                    break;
                case 18:
                    part = "\u9003\u8dd1\u6210\u529f\u7387+" + value + "%";
                    break;
                case 19:
                    part = "\u4e00\u51fb\u5fc5\u6740\u7387+" + value + "%";
                    break;
                case 20:
                    part = "\u81f4\u6655\u7387+" + value + "%";
                    break;
                default:
                    part = "";
                    break;
            }
            text = text + part;
        }
        return text;
    }

    /**
     * Picks the text by the skill's stats[0]; the chance prefix is left out when it is 100, and
     * the sign of value chooses between the increase and decrease words.
     */
    private static String skillText(PlayerRecord skill, short chance, short value) {
        switch (skill.stats[0]) {
            case 2:
                return value + "%" + "\u51e0\u7387\u4f7f\u654c\u4eba\u4e2d\u6bd2";
            case 3:
                return value + "%\u51e0\u7387\u660f\u8ff7";
            case 4:
                return (chance == 100 ? "" : chance + "%\u51e0\u7387") + "\u653b\u51fb"
                        + (value > 0 ? "\u589e\u52a0" : "\u964d\u4f4e") + Math.abs(value) + "%";
            case 5:
                return (chance == 100 ? "" : chance + "%\u51e0\u7387") + "\u9632\u5fa1"
                        + (value > 0 ? "\u589e\u52a0" : "\u964d\u4f4e") + Math.abs(value) + "%";
            case 6:
                return "\u901f\u5ea6" + (value > 0 ? "\u589e\u52a0" : "\u964d\u4f4e") + Math.abs(value) + "%";
            default:
                return "";
        }
    }

    /**
     * Returns null when the skill's hp field is 0. Kind 4 stages 0, 1, 2 and 7 get support texts;
     * other kind 4 stages fall through to the damage text. The result is prefixed with the target
     * name and followed by the skill point cost, or the rage cost when no skill point cost is set.
     */
    public static String describeSkill(PlayerRecord skill) {
        if (skill.hp == 0) {
            return null;
        }
        String effect;
        switch (skill.kind) {
            case 4:
                if (skill.stage == 1) {
                    effect = "\u590d\u6d3b";
                    break;
                }
                if (skill.stage == 7) {
                    effect = "\u89e3\u9664\u4e0d\u826f\u72b6\u6001";
                    break;
                }
                if (skill.stage == 2) {
                    effect = "\u89e3\u9664\u4e2d\u6bd2\u72b6\u6001";
                    break;
                }
                if (skill.stage == 0) {
                    switch (skill.stats[0]) {
                        case 0:
                            effect = "\u6062\u590d\u751f\u547d" + skill.damage + "%";
                            break;
                        case 4:
                            effect = "\u653b\u51fb" + (skill.stats[2] > 0 ? "\u589e\u52a0" : "\u964d\u4f4e")
                                    + Math.abs(skill.stats[2]) + "%";
                            break;
                        case 5:
                            effect = "\u9632\u5fa1" + (skill.stats[2] > 0 ? "\u589e\u52a0" : "\u964d\u4f4e")
                                    + Math.abs(skill.stats[2]) + "%";
                            break;
                        case 6:
                            effect = "\u901f\u5ea6" + (skill.stats[2] > 0 ? "\u589e\u52a0" : "\u964d\u4f4e")
                                    + Math.abs(skill.stats[2]) + "%";
                            break;
                        default:
                            effect = "\u8f85\u52a9-\u65e0";
                            break;
                    }
                    break;
                }
                // other stages are described like damage skills
            case 0:
                switch (skill.stats[0]) {
                    case 2:
                        effect = skill.stats[1] + "%\u51e0\u73871\u56de\u5408\u53d7\u6301\u7eed\u4f24\u5bb3"
                                + skill.stats[2] + "\u70b9";
                        break;
                    default:
                        effect = "\u6bd4\u4f8b\u6570\u503c\u4f24\u5bb3";
                        break;
                }
                break;
            case 2:
            case 3:
                switch (skill.stats[0]) {
                    case 2:
                        effect = skill.damage + "%\u653b\u51fb\u4f24\u5bb3," + Math.abs(skill.stats[1]) + "%"
                                + "\u6982\u7387\u4f7f\u654c\u4eba\u4e2d\u6bd2";
                        break;
                    case 3:
                        effect = skill.damage + "%\u653b\u51fb\u4f24\u5bb3," + Math.abs(skill.stats[1]) + "%"
                                + "\u6982\u7387\u81f4\u6655";
                        break;
                    case 4:
                        effect = skill.damage + "%\u653b\u51fb\u4f24\u5bb3," + Math.abs(skill.stats[1]) + "%"
                                + "\u6982\u7387\u653b\u51fb" + (skill.stats[2] > 0 ? "\u589e\u52a0" : "\u964d\u4f4e")
                                + Math.abs(skill.stats[2]) + "%";
                        break;
                    case 5:
                        effect = skill.damage + "%\u653b\u51fb\u4f24\u5bb3," + Math.abs(skill.stats[1]) + "%"
                                + "\u6982\u7387\u9632\u5fa1" + (skill.stats[2] > 0 ? "\u589e\u52a0" : "\u964d\u4f4e")
                                + Math.abs(skill.stats[2]) + "%";
                        break;
                    case 6:
                        effect = skill.damage + "%\u653b\u51fb\u4f24\u5bb3," + Math.abs(skill.stats[1]) + "%"
                                + "\u6982\u7387\u901f\u5ea6" + (skill.stats[2] > 0 ? "\u589e\u52a0" : "\u964d\u4f4e")
                                + Math.abs(skill.stats[2]) + "%";
                        break;
                    default:
                        // For this skill the chance shown depends on whether attack equals 125,
                        // matching the 20 or 10 percent chances in damageFull().
                        effect = skill.label.equals("\u673a\u70ae\u65a9")
                                ? skill.damage + "%\u653b\u51fb\u4f24\u5bb3," + (skill.attack == 125 ? 20 : 10)
                                + "%\u6982\u7387\u79d2\u6740\u975eBOSS\u654c\u4eba"
                                : skill.damage + "%\u653b\u51fb\u4f24\u5bb3";
                        break;
                }
                break;
            default:
                effect = null;
                break;
        }
        return targetName(skill.target) + effect + (skill.attack == 0 && skill.defense == 0 ? ""
                : ",\u9700" + (skill.attack != 0 ? skill.attack + "\u70b9\u6280\u529b"
                : skill.defense + "\u70b9\u6012\u6c14"));
    }

    /**
     * Maps target codes 1..7 to their display labels; any other code gives an empty string.
     */
    private static String targetName(byte target) {
        switch (target) {
            case 1:
                return "\u5df1\u5355\u4f53";
            case 2:
                return "\u5df1\u4e24\u76ee\u6807";
            case 3:
                return "\u5df1\u7fa4\u4f53";
            case 4:
                return "\u654c\u5355\u4f53";
            case 5:
                return "\u654c\u4e24\u76ee\u6807";
            case 6:
                return "\u654c\u7fa4\u4f53";
            case 7:
                return "\u5df1\u65b9\u6b7b\u4ea1\u4f53";
            default:
                return "";
        }
    }

    /**
     * Covers a 240 by 320 area from the view origin at layer 4899, under the flash layer.
     */
    public static void dimScreen() {
        SpriteRenderer.queueBoxRect(MapRenderer.viewX, MapRenderer.viewY, 240, 320, -2013265920, 4899);
    }

    /**
     * The unsigned shift clears the sign bit, so the result is always 0..bound-1 for a positive
     * bound.
     */
    private static int randomBelow(int bound) {
        return (random.nextInt() >>> 1) % bound;
    }

    /**
     * On the first call it places 8 sparks, each in one of eight equal columns of the screen plus
     * a random offset inside that column; every call moves them left by 1..3 pixels. A spark 300
     * pixels left of the view is placed one screen width to the right again with a speed of 3..4.
     */
    public final void drawSparks(int unused) {
        if (shakeCounter == 0) {
            sparkPos = new short[sparkCount][2];
            sparkVel = new byte[sparkCount][2];
            sparkLife = new int[sparkCount];
            for (int i = 0; i < sparkCount; i++) {
                sparkPos[i][0] = (short) (MapRenderer.viewX + MapRenderer.screenWidth / 8 * randomBelow(8)
                        + randomBelow(MapRenderer.screenWidth / 8));
                sparkPos[i][1] = (short) (MapRenderer.viewY
                        + randomBelow(MapRenderer.nMapSize[1] * MapRenderer.nMapHeight));
                sparkVel[i][0] = (byte) random(1, 3);
                sparkVel[i][1] = 0;
                sparkLife[i] = randomBelow(2);
            }
        }
        for (int i = 0; i < sparkCount; i++) {
            sparkPos[i][0] -= sparkVel[i][0];
            SpriteRenderer.queueImage(284, sparkPos[i][0], sparkPos[i][1], 20, (byte) 0, 4998);
            if (sparkPos[i][0] < MapRenderer.viewX - 300) {
                sparkPos[i][0] = (short) (MapRenderer.viewX + MapRenderer.screenWidth / 8 * randomBelow(8)
                        + randomBelow(MapRenderer.screenWidth / 8) + MapRenderer.screenWidth);
                sparkPos[i][1] = (short) (MapRenderer.viewY
                        + randomBelow(MapRenderer.nMapSize[1] * MapRenderer.nMapHeight));
                sparkVel[i][0] = (byte) random(3, 4);
                sparkLife[i] = randomBelow(2);
            }
        }
        shakeCounter++;
    }

    /**
     * The next drawSparks() call rebuilds the sparks from scratch.
     */
    public final void resetSparks() {
        shakeCounter = 0;
        clearSparks();
    }

    public final void clearSparks() {
        sparkPos = null;
        sparkVel = null;
        sparkLife = null;
    }

    /**
     * On the first call it scatters 80 specks over a 240 by 320 area; each call moves them 6 right
     * and 12 down. A speck past the right or bottom margin is placed randomly again and a type 21
     * effect is queued at its new place.
     */
    public final void drawDust(int unused) {
        if (shakeCounter == 0) {
            dustPos = new short[80][3];
            shakeCounter = 0;
            for (int i = 0; i < dustPos.length; i++) {
                dustPos[i][0] = (short) (MapRenderer.viewX + randomIndex(240));
                dustPos[i][1] = (short) (MapRenderer.viewY + randomIndex(320));
                dustPos[i][2] = (short) randomIndex(2);
            }
            flashCounts = new byte[]{1, 1, 1, 1, 2, 2, 2, 2};
            flashCheckTick = 0;
        }
        for (int i = 0; i < dustPos.length; i++) {
            dustPos[i][0] += 6;
            dustPos[i][1] += 12;
            if (dustPos[i][0] >= MapRenderer.viewX + MapRenderer.screenWidth + 10
                    || dustPos[i][1] >= MapRenderer.viewY + MapRenderer.screenHeight + 20) {
                dustPos[i][0] = (short) (MapRenderer.viewX + randomIndex(240));
                dustPos[i][1] = (short) (MapRenderer.viewY + randomIndex(320));
                dustPos[i][2] = (short) randomIndex(2);
                SpriteQueue.addEntry(dustPos[i][0], dustPos[i][1], 21, 0, 4998);
            }
            SpriteRenderer.queueImage(285, dustPos[i][0], dustPos[i][1], 6 * dustPos[i][2], 0, 6, 12, 36,
                    (byte) 1, 4998);
        }
        shakeCounter++;
    }

    /**
     * Every 40 calls it may start a white flash of 1 or 2 blinks; randomIndex(7) covers all eight
     * entries of flashCounts.
     */
    final void updateDustFlash() {
        if (++flashCheckTick == 40) {
            flashCheckTick = 0;
            if (SpriteRenderer.rand(randomIndex(50))) {
                startFlash(flashCounts[randomIndex(7)], 16777215);
            }
        }
    }

    /**
     * Also resets the flash check counter, so the first check after a restart waits a full 40
     * calls.
     */
    final void clearDust() {
        dustPos = null;
        flashCounts = null;
        flashCheckTick = 0;
    }

    /** Plays one frame of a full-screen battle effect; side 1 mirrors it horizontally. */
    public final void playScreenEffect(int effect, int side) {
        switch (effect) {
            case 2:
                trailLength = 20;
                drawSlot(1, side == 1 ? MapRenderer.screenWidth - 65 : 65, 160, 59, 0, 191);
                drawSlot(3, side == 1 ? MapRenderer.screenWidth - 40 : 40, 190, 59, 0, 221);
                drawSlot(5, side == 1 ? MapRenderer.screenWidth - 65 : 65, 225, 59, 0, 256);
                drawSlot(9, side == 1 ? MapRenderer.screenWidth - 65 : 65, 160, 59, 0, 191);
                drawSlot(11, side == 1 ? MapRenderer.screenWidth - 40 : 40, 190, 59, 0, 221);
                drawSlot(13, side == 1 ? MapRenderer.screenWidth - 65 : 65, 225, 59, 0, 256);
                break;
            case 4:
                trailLength = 40;
                break;
            case 6:
                trailLength = 36;
                // Alternating frames draw black and red, which makes the screen blink each frame.
                drawBlank(effectFrame % 2 == 0 ? 0 : 16711680, 20);
                break;
            case 8:
                trailLength = 26;
                drawBlank(effectFrame % 2 == 0 ? 0 : 16711680, 20);
                drawSlot(1, side == 1 ? MapRenderer.screenWidth - 120 : 120, 160, 19, 0, 256);
                drawSlot(1, side == 1 ? MapRenderer.screenWidth - 30 : 30, 190, 19, 0, 221);
                drawSlot(1, side == 1 ? MapRenderer.screenWidth - 75 : 75, 225, 19, 0, 256);
                break;
            case 10:
                trailLength = 40;
                drawBlank(0, 20);
                break;
            case 12:
                trailLength = 60;
                // Frame 0 scatters the rain; later frames draw a black screen and move the rain
                // over it.
                if (effectFrame == 0) {
                    initRain();
                } else {
                    drawBlank(0, 20);
                    drawEffectRain();
                }
                drawSlot(10, side == 1 ? MapRenderer.screenWidth - 80 + 35 : 80, 202, 81, side, 233);
                drawSlot(14, side == 1 ? MapRenderer.screenWidth - 80 + 35 : 80, 102, 80, side, 271);
                drawSlot(12, side == 1 ? MapRenderer.screenWidth - 60 + 35 : 60, 240, 81, side, 271);
                drawSlot(16, side == 1 ? MapRenderer.screenWidth - 60 + 35 : 60, 140, 80, side, 271);
                drawSlot(12, side == 1 ? MapRenderer.screenWidth - 110 + 35 : 110, 170, 81, side, 201);
                drawSlot(14, side == 1 ? MapRenderer.screenWidth - 135 + 35 : 135, 210, 81, side, 241);
                drawSlot(18, side == 1 ? MapRenderer.screenWidth - 135 + 35 : 135, 110, 81, side, 241);
                drawSlot(16, side == 1 ? MapRenderer.screenWidth - 95 + 35 : 95, 210, 81, side, 241);
                drawSlot(20, side == 1 ? MapRenderer.screenWidth - 95 + 35 : 95, 110, 81, side, 241);
                drawSlot(18, side == 1 ? MapRenderer.screenWidth - 140 + 35 : 140, 178, 81, side, 209);
                drawSlot(20, side == 1 ? MapRenderer.screenWidth - 70 + 35 : 70, 178, 81, side, 209);
                drawSlot(22, side == 1 ? MapRenderer.screenWidth - 135 + 35 : 135, 228, 81, side, 259);
                drawSlot(26, side == 1 ? MapRenderer.screenWidth - 135 + 35 : 135, 128, 81, side, 259);
                drawSlot(22, side == 1 ? MapRenderer.screenWidth - 80 + 35 : 80, 202, 81, side, 233);
                drawSlot(26, side == 1 ? MapRenderer.screenWidth - 80 + 35 : 80, 102, 81, side, 233);
                drawSlot(26, side == 1 ? MapRenderer.screenWidth - 50 + 35 : 50, 190, 81, side, 271);
                drawSlot(26, side == 1 ? MapRenderer.screenWidth - 110 + 35 : 110, 220, 81, side, 251);
                drawSlot(28, side == 1 ? MapRenderer.screenWidth - 135 + 35 : 135, 210, 81, side, 241);
                drawSlot(32, side == 1 ? MapRenderer.screenWidth - 135 + 35 : 135, 110, 81, side, 241);
                drawSlot(28, side == 1 ? MapRenderer.screenWidth - 50 + 35 : 50, 185, 81, side, 271);
                drawSlot(30, side == 1 ? MapRenderer.screenWidth - 115 + 35 : 115, 120, 81, side, 151);
                drawSlot(32, side == 1 ? MapRenderer.screenWidth - 160 + 35 : 140, 178, 81, side, 209);
                drawSlot(34, side == 1 ? MapRenderer.screenWidth - 80 + 35 : 80, 178, 81, side, 271);
                drawSlot(38, side == 1 ? MapRenderer.screenWidth - 80 + 35 : 80, 78, 81, side, 271);
                drawSlot(36, side == 1 ? MapRenderer.screenWidth - 155 + 35 : 135, 228, 81, side, 259);
                drawSlot(40, side == 1 ? MapRenderer.screenWidth - 155 + 35 : 135, 128, 81, side, 259);
                // At frame 13 the screen shakes for 12 frames.
                setTimer(13, 12);
                break;
            case 27:
                trailLength = 60;
                setTimer(9, 50);
                drawBlank(0, 20);
                break;
            case 28:
                trailLength = 120;
                // Frames 0..39 cover the screen on layer 619, frame 39 starts an 85 frame shake,
                // and later frames blink black and red.
                if (effectFrame <= 39) {
                    drawBlank(0, 619);
                }
                if (effectFrame == 39) {
                    setTimer(effectFrame, 85);
                }
                if (effectFrame > 39) {
                    drawBlank(effectFrame % 2 == 0 ? 0 : 16711680, 20);
                }
                drawSlot(40, side == 1 ? MapRenderer.screenWidth - 50 : 50, 170, 15, side, 201);
                drawSlot(48, side == 1 ? MapRenderer.screenWidth - 80 : 80, 215, 15, side, 246);
                drawSlot(46, side == 1 ? MapRenderer.screenWidth - 65 : 65, 195, 15, side, 226);
                drawSlot(64, side == 1 ? MapRenderer.screenWidth - 30 : 30, 205, 15, side, 251);
                drawSlot(72, side == 1 ? MapRenderer.screenWidth - 70 : 70, 230, 15, side, 261);
                drawSlot(80, side == 1 ? MapRenderer.screenWidth - 45 : 45, 125, 15, side, 156);
                drawSlot(88, side == 1 ? MapRenderer.screenWidth - 90 : 90, 150, 15, side, 181);
                drawSlot(96, side == 1 ? MapRenderer.screenWidth - 100 : 100, 180, 15, side, 211);
                drawSlot(104, side == 1 ? MapRenderer.screenWidth - 48 : 48, 195, 15, side, 226);
                drawSlot(112, side == 1 ? MapRenderer.screenWidth - 85 : 85, 213, 15, side, 244);
                break;
            case 32:
                trailLength = 42;
                setTimer(1, 39);
                drawSlot(0, side == 1 ? MapRenderer.screenWidth - 45 : 45, 190, 14, 0, 266);
                drawSlot(14, side == 1 ? MapRenderer.screenWidth - 45 : 45, 190, 14, 0, 266);
                drawSlot(28, side == 1 ? MapRenderer.screenWidth - 45 : 45, 190, 14, 0, 266);
                drawSlot(0, side == 1 ? MapRenderer.screenWidth - 70 : 70, 160, 14, 0, 266);
                drawSlot(14, side == 1 ? MapRenderer.screenWidth - 70 : 70, 160, 14, 0, 266);
                drawSlot(28, side == 1 ? MapRenderer.screenWidth - 70 : 70, 160, 14, 0, 266);
                drawSlot(0, side == 1 ? MapRenderer.screenWidth - 70 : 70, 225, 14, 0, 266);
                drawSlot(14, side == 1 ? MapRenderer.screenWidth - 70 : 70, 225, 14, 0, 266);
                drawSlot(28, side == 1 ? MapRenderer.screenWidth - 70 : 70, 225, 14, 0, 266);
                break;
            case 34:
                trailLength = 20;
                if (effectFrame < 19) {
                    drawBlank(effectFrame % 2 == 0 ? 0 : 16711680, 20);
                }
                break;
            case 35: {
                trailLength = 80;
                byte[] heights = {10, 20, 30, 40, 50, 60, 50, 40, 30, 20, 10, 20, 30, 40, 50, 60, 50, 40, 30, 20, 10,
                        20, 30, 40, 50, 60, 50, 40, 30, 20, 10, 20, 30, 40, 50, 60, 50, 40, 30, 20, 10, 20, 30, 40, 50,
                        60};
                drawBlank(0, 20);
                setTimer(82, 40);
                // Every 12 frames from 12 to 72 one or three sprites are queued; their offsets
                // cycle with (frame / 12) % 3: frame 12 gives x 40, frame 24 gives x 30, frame 36
                // gives x 50.
                if (effectFrame % 12 == 0 && effectFrame > 1 && effectFrame < 80) {
                    drawSlot(effectFrame,
                            40 + (effectFrame / 12 % 3 == 0 ? 1 : effectFrame / 12 % 3 == 1 ? 0 : -1) * 10, 190, 85, 0,
                            266);
                    if (effectFrame > 12) {
                        drawSlot(effectFrame, 85,
                                160 + (effectFrame / 12 % 3 == 0 ? 1 : effectFrame / 12 % 3 == 1 ? 0 : -1) * 20, 85, 0,
                                266);
                        drawSlot(effectFrame, 65,
                                225 - (effectFrame / 12 % 3 == 0 ? 1 : effectFrame / 12 % 3 == 1 ? 0 : -1) * 20, 85, 0,
                                266);
                    }
                }
                break;
            }
            case 36:
                trailLength = 35;
                drawSlot(1, side == 1 ? MapRenderer.screenWidth - 60 : 60, 160, 14, 0, 266);
                drawSlot(11, side == 1 ? MapRenderer.screenWidth - 60 : 60, 160, 14, 0, 266);
                drawSlot(21, side == 1 ? MapRenderer.screenWidth - 60 : 60, 160, 14, 0, 266);
                drawSlot(1, side == 1 ? MapRenderer.screenWidth - 60 : 40, 190, 14, 0, 266);
                drawSlot(11, side == 1 ? MapRenderer.screenWidth - 60 : 40, 190, 14, 0, 266);
                drawSlot(21, side == 1 ? MapRenderer.screenWidth - 60 : 40, 190, 14, 0, 266);
                drawSlot(1, side == 1 ? MapRenderer.screenWidth - 60 : 60, 225, 14, 0, 266);
                drawSlot(11, side == 1 ? MapRenderer.screenWidth - 60 : 60, 225, 14, 0, 266);
                drawSlot(21, side == 1 ? MapRenderer.screenWidth - 60 : 60, 225, 14, 0, 266);
                break;
            case 43:
                trailLength = 34;
                drawBlank(0, 20);
                drawSlot(15, side == 1 ? MapRenderer.screenWidth - 65 - 15 : 65, 105, 68, 0, 191);
                drawSlot(17, side == 1 ? MapRenderer.screenWidth - 40 - 15 : 40, 135, 68, 0, 221);
                drawSlot(19, side == 1 ? MapRenderer.screenWidth - 65 - 15 : 65, 170, 68, 0, 256);
                drawSlot(23, side == 1 ? MapRenderer.screenWidth - 65 - 15 : 65, 105, 68, 0, 191);
                drawSlot(25, side == 1 ? MapRenderer.screenWidth - 40 - 15 : 40, 135, 68, 0, 221);
                drawSlot(27, side == 1 ? MapRenderer.screenWidth - 65 - 15 : 65, 170, 68, 0, 256);
                drawSlot(22, side == 1 ? MapRenderer.screenWidth - 65 : 65, 160, 15, 0, 191);
                drawSlot(24, side == 1 ? MapRenderer.screenWidth - 40 : 40, 190, 15, 0, 221);
                drawSlot(26, side == 1 ? MapRenderer.screenWidth - 65 : 65, 225, 15, 0, 256);
                drawSlot(30, side == 1 ? MapRenderer.screenWidth - 65 : 65, 160, 15, 0, 191);
                drawSlot(32, side == 1 ? MapRenderer.screenWidth - 40 : 40, 190, 15, 0, 221);
                drawSlot(34, side == 1 ? MapRenderer.screenWidth - 65 : 65, 225, 15, 0, 256);
                break;
            default:
                break;
        }
        // The counter is shared with drawSlot() and setTimer(), so every frame test inside the
        // cases refers to this effect's progress.
        if (++effectFrame >= trailLength) {
            trailLength = 0;
            effectFrame = 0;
            nextBattlePhase();
        }
    }

    /** Plays one frame of a battle effect on each of the given units. */
    public final void playUnitEffect(int effect, Unit[] targets, int side) {
        for (int i = 0; i < targets.length; i++) {
            switch (effect) {
                case 1:
                    trailLength = 20;
                    drawSlot(1, targets[i].posX, targets[i].posY, 59, 0, targets[i].posY + 30 + 1);
                    drawSlot(9, targets[i].posX, targets[i].posY, 59, 0, targets[i].posY + 30 + 1);
                    break;
                case 3:
                    trailLength = 20;
                    break;
                case 5:
                    trailLength = 36;
                    drawBlank(effectFrame % 2 == 0 ? 0 : 16711680, 20);
                    break;
                case 7:
                    trailLength = 36;
                    drawBlank(effectFrame % 2 == 0 ? 0 : 16711680, 20);
                    drawSlot(1, targets[i].posX, targets[i].posY, 19, 0, targets[i].homeY + 30 + 1);
                    break;
                case 9:
                    trailLength = 30;
                    drawBlank(0, 20);
                    drawSlot(1, targets[i].posX, targets[i].posY, 60, 0, targets[i].posY + 30 + 1);
                    break;
                case 11:
                    trailLength = 29;
                    drawBlank(0, 20);
                    // The beam alternates between two positions in two-frame pairs across frames
                    // 1..14.
                    if (effectFrame == 1 || effectFrame == 2 || effectFrame == 6 || effectFrame == 7
                            || effectFrame == 11 || effectFrame == 12) {
                        drawBeam(targets[i].posX + 60, 30, targets[i].posY);
                    }
                    if (effectFrame == 3 || effectFrame == 4 || effectFrame == 8 || effectFrame == 9
                            || effectFrame == 13 || effectFrame == 14) {
                        drawBeam(targets[i].posX + 30, targets[i].posY / 2, targets[i].posY);
                    }
                    drawSlot(5, targets[i].posX + (side == 0 ? 5 : -5) + 20, targets[i].posY - 15, 61, 0,
                            targets[i].posY + 30 + 1);
                    drawSlot(10, targets[i].posX + (side == 0 ? 5 : -5), targets[i].posY + 10, 61, 0,
                            targets[i].posY + 30 + 1);
                    drawSlot(15, targets[i].posX + (side == 0 ? 5 : -5) - 20, targets[i].posY - 5, 61, 0,
                            targets[i].posY + 30 + 1);
                    // Short shakes start at frames 7, 12 and 17 to match the three hits queued
                    // above.
                    setTimer(7, 5);
                    setTimer(12, 5);
                    setTimer(17, 5);
                    break;
                case 13:
                    trailLength = 15;
                    break;
                case 14:
                    trailLength = 15;
                    break;
                case 15:
                    trailLength = 5;
                    drawSlot(1, targets[i].homeX, targets[i].homeY, 26, 0, targets[i].homeY + 30 + 1);
                    break;
                case 17:
                    trailLength = 26;
                    drawBlank(0, 20);
                    drawSlot(11, targets[i].homeX, targets[i].homeY, 58, 0, targets[i].homeY + 31);
                    drawSlot(15, targets[i].posX - 5, targets[i].posY - 5, 15, 0, targets[i].homeY + 30 + 1);
                    break;
                case 18:
                    trailLength = 26;
                    drawBlank(0, 20);
                    drawSlot(11, targets[i].homeX, targets[i].homeY, 58, 0, targets[i].homeY + 31);
                    break;
                case 19:
                    trailLength = 32;
                    drawBlank(0, 20);
                    drawSlot(1, targets[i].posX - 15, targets[i].posY - 30, 35, 0, targets[i].homeY + 30 + 1);
                    // Frame 12 flashes the screen, frames 22 and 23 turn it red, and
                    // drawBeamInfo() adds its own sprites for frames 22..27.
                    if (effectFrame == 12) {
                        drawBlank(16777215, 20);
                    }
                    if (effectFrame == 22 || effectFrame == 23) {
                        drawBlank(16711680, 20);
                    }
                    drawBeamInfo(22, targets[i].posX - 10, targets[i].posY - 30);
                    break;
                case 20:
                    trailLength = 15;
                    drawSlot(1, targets[i].homeX, targets[i].homeY, 26, 0, targets[i].homeY + 30 + 1);
                    break;
                case 21:
                    trailLength = 35;
                    drawSlot(16, targets[i].homeX, targets[i].homeY - 90, 37, 0, targets[i].homeY + 30 + 1);
                    drawSlot(21, targets[i].homeX, targets[i].homeY, 38, 0, targets[i].homeY + 30 + 1);
                    drawSlot(21, targets[i].homeX, targets[i].homeY, 38, 1, targets[i].homeY + 30 + 1);
                    break;
                case 26:
                    trailLength = 40;
                    drawBlank(0, 20);
                    setTimer(9, 5);
                    setTimer(13, 5);
                    setTimer(17, 5);
                    break;
                case 29:
                    trailLength = 26;
                    drawBlank(0, 20);
                    break;
                case 31:
                    trailLength = 65;
                    setTimer(1, 60);
                    drawSlot(1, targets[i].posX + 70, targets[i].posY, 15, 0, targets[i].homeY + 30 + 1);
                    drawSlot(15, targets[i].posX + 40, targets[i].posY, 15, 0, targets[i].homeY + 30 + 1);
                    drawSlot(29, targets[i].posX + 12, targets[i].posY - 23, 15, 0, targets[i].homeY + 30 + 1);
                    drawSlot(29, targets[i].posX + 12, targets[i].posY + 17, 15, 0, targets[i].homeY + 30 + 1);
                    drawSlot(29, targets[i].posX - 25, targets[i].posY - 23, 15, 0, targets[i].homeY + 30 + 1);
                    drawSlot(29, targets[i].posX - 25, targets[i].posY + 17, 15, 0, targets[i].homeY + 30 + 1);
                    break;
                case 33:
                    trailLength = 25;
                    drawSlot(1, targets[i].homeX, targets[i].homeY, 33, 0, targets[i].homeY + 30 + 1);
                    drawSlot(6, targets[i].homeX, targets[i].homeY, 33, 0, targets[i].homeY + 30 + 1);
                    drawSlot(11, targets[i].homeX, targets[i].homeY, 33, 0, targets[i].homeY + 30 + 1);
                    break;
                case 37:
                    trailLength = 70;
                    drawBlank(0, 20);
                    break;
                case 38:
                    trailLength = 20;
                    drawSlot(9, targets[i].posX + 45, targets[i].posY - 15, 54, 0, targets[i].homeY + 30 + 1);
                    drawSlot(14, targets[i].posX, targets[i].posY - 25, 64, 0, targets[i].homeY + 30 + 1);
                    break;
                case 39:
                    trailLength = 20;
                    drawSlot(11, targets[i].posX, targets[i].posY - 30, 63, 1, targets[i].homeY + 30 + 1);
                    break;
                case 40:
                    trailLength = 35;
                    drawSlot(8, targets[i].posX, targets[i].posY - 55, 68, 0, targets[i].homeY + 30 + 1);
                    drawSlot(16, targets[i].posX, targets[i].posY - 55, 68, 0, targets[i].homeY + 30 + 1);
                    drawSlot(24, targets[i].posX, targets[i].posY - 55, 68, 0, targets[i].homeY + 30 + 1);
                    break;
                case 41:
                    trailLength = 20;
                    drawSlot(11, targets[i].posX, targets[i].posY - 30, 66, 0, targets[i].homeY + 30 + 1);
                    break;
                case 42:
                    trailLength = 20;
                    drawSlot(5, targets[i].posX - 10, targets[i].posY, 67, 0, targets[i].homeY + 30 + 1);
                    drawSlot(8, targets[i].posX, targets[i].posY - 30, 67, 0, targets[i].homeY + 30 + 1);
                    drawSlot(11, targets[i].posX + 5, targets[i].posY - 15, 67, 0, targets[i].homeY + 30 + 1);
                    break;
                case 44:
                    trailLength = 20;
                    drawSlot(12, targets[i].posX, targets[i].posY - 25, 64, 0, targets[i].homeY + 30 + 1);
                    break;
                case 45:
                    trailLength = 20;
                    drawSlot(1, targets[i].posX, targets[i].posY, 59, 0, targets[i].posY + 30 + 1);
                    drawSlot(9, targets[i].posX, targets[i].posY, 59, 0, targets[i].posY + 30 + 1);
                    break;
                case 46:
                    trailLength = 20;
                    break;
                case 47:
                    drawBlank(0, 20);
                    trailLength = 20;
                    drawSlot(12, targets[i].posX + 5, targets[i].posY + 5 - 130, 51, 0, targets[i].homeY + 30 + 1);
                    break;
                case 48:
                    trailLength = 55;
                    if (effectFrame > 9) {
                        drawBlank(0, 20);
                    }
                    drawSlot(12, targets[i].posX + 5, targets[i].posY + 5, 72, 1, targets[i].homeY + 30 + 1);
                    drawSlot(23, targets[i].posX + 5, targets[i].posY - 15, 73, 0, targets[i].homeY + 30 + 1);
                    drawSlot(25, targets[i].posX + 5, targets[i].posY - 15, 73, 1, targets[i].homeY + 30 + 1);
                    drawSlot(34, targets[i].posX - 5, targets[i].posY + 5, 74, 0, targets[i].homeY + 30 + 1);
                    drawSlot(45, targets[i].posX + 15, targets[i].posY - 20, 35, 0, targets[i].homeY + 30 + 1);
                    drawSlot(12, targets[i].posX + 5, targets[i].posY + 5, 10, 1, targets[i].homeY + 30 + 1);
                    drawSlot(25, targets[i].posX + 5, targets[i].posY + 5, 10, 1, targets[i].homeY + 30 + 1);
                    drawSlot(35, targets[i].posX + 5, targets[i].posY + 5, 10, 1, targets[i].homeY + 30 + 1);
                    drawSlot(37, targets[i].posX + 5, targets[i].posY + 5, 10, 1, targets[i].homeY + 30 + 1);
                    drawSlot(39, targets[i].posX + 5, targets[i].posY + 5, 10, 1, targets[i].homeY + 30 + 1);
                    drawSlot(46, targets[i].posX + 5, targets[i].posY + 5, 10, 1, targets[i].homeY + 30 + 1);
                    drawSlot(48, targets[i].posX + 5, targets[i].posY + 5, 10, 1, targets[i].homeY + 30 + 1);
                    drawSlot(49, targets[i].posX + 5, targets[i].posY + 5, 10, 1, targets[i].homeY + 30 + 1);
                    drawSlot(50, targets[i].posX + 5, targets[i].posY + 5, 10, 1, targets[i].homeY + 30 + 1);
                    break;
                case 49:
                    trailLength = 15;
                    drawSlot(6, targets[i].posX + 5, targets[i].posY - 30, 63, 1, targets[i].homeY + 30 + 1);
                    break;
                case 50:
                    trailLength = 15;
                    drawSlot(7, targets[i].posX, targets[i].posY - 5, 74, 0, targets[i].homeY + 30 + 1);
                    drawSlot(6, targets[i].posX, targets[i].posY - 5, 74, 0, targets[i].homeY + 30 + 1);
                    drawSlot(8, targets[i].posX + 5, targets[i].posY + 5, 10, 1, targets[i].homeY + 30 + 1);
                    drawSlot(10, targets[i].posX + 5, targets[i].posY + 5, 10, 1, targets[i].homeY + 30 + 1);
                    break;
                case 51:
                    trailLength = 15;
                    drawSlot(7, targets[i].posX, targets[i].posY - 5, 78, 0, targets[i].homeY + 30 + 1);
                    break;
                case 52:
                    trailLength = 25;
                    drawSlot(12, targets[i].posX + 30, targets[i].posY + 5, 79, 0, targets[i].homeY + 30 + 1);
                    break;
                default:
                    break;
            }
        }
        if (++effectFrame >= trailLength) {
            trailLength = 0;
            effectFrame = 0;
            nextBattlePhase();
        }
    }

    /**
     * Each pair of frames from 22 to 27 queues a different hand-built frame of image 52 near the
     * given point.
     */
    private void drawBeamInfo(int unused, int x, int y) {
        if (effectFrame == 22 || effectFrame == 23) {
            SpriteRenderer.queueFrame((short) 52, new short[][]{{0, 33, -1, 0, 0, 1, 0, -46, 13, 0, 2, 10, 0, 13, 0}},
                    new short[][]{{118, 0, 13, 72}, {132, 0, 33, 27}, {141, 51, 23, 19}}, x - 31, y + 24, 0, false,
                    256);
        }
        if (effectFrame == 24 || effectFrame == 25) {
            SpriteRenderer.queueFrame((short) 52, new short[][]{{0, 16, -2, 0, 0, 1, 0, 0, 12, 0}},
                    new short[][]{{105, 19, 12, 50}, {149, 145, 16, 13}}, x - 5, y + 25, 0, false, 256);
        }
        if (effectFrame == 26 || effectFrame == 27) {
            SpriteRenderer.queueFrame((short) 52, new short[][]{{0, 0, 0, 0, 0}}, new short[][]{{131, 28, 34, 22}},
                    x + 3, y + 27, 0, false, 256);
        }
    }

    /**
     * Draws a 52 by 70 cell of image 76 on the layer just below its base y, like the unit sprites.
     */
    private static void drawBeam(int x, int y, int baseY) {
        SpriteRenderer.queueImage(76, x, y, 0, 62, 52, 70, 36, (byte) 0, baseY + 30 + 1);
    }

    public final void initRain() {
        for (int i = 0; i < rainPos.length; i++) {
            spawnRain(i);
        }
    }

    /**
     * Places one drop anywhere on the screen with a random tile variant 0..2.
     */
    private void spawnRain(int index) {
        rainPos[index][0] = (short) (MapRenderer.viewX + randomIndex(MapRenderer.screenWidth));
        rainPos[index][1] = (short) (MapRenderer.viewY + randomIndex(MapRenderer.screenHeight));
        rainPos[index][2] = (short) randomIndex(2);
    }

    /**
     * Moves drops 18 right and 6 down per frame, faster and flatter than drawRain(); a drop past
     * the right or bottom margin is placed again.
     */
    private void drawEffectRain() {
        for (int i = 0; i < rainPos.length; i++) {
            rainPos[i][0] += 18;
            rainPos[i][1] += 6;
            if (rainPos[i][0] >= MapRenderer.viewX + MapRenderer.screenWidth + 10
                    || rainPos[i][1] >= MapRenderer.viewY + MapRenderer.screenHeight + 20) {
                spawnRain(i);
            }
            SpriteRenderer.queueImage(96, rainPos[i][0], rainPos[i][1], rainTiles[rainPos[i][2]], 36, (byte) 0,
                    600);
        }
    }

    /**
     * Moves drops 6 right and 6 down per frame on layer 600, reusing the positions set by
     * initRain().
     */
    public final void drawRain() {
        for (int i = 0; i < rainPos.length; i++) {
            rainPos[i][0] += 6;
            rainPos[i][1] += 6;
            if (rainPos[i][0] >= MapRenderer.viewX + MapRenderer.screenWidth + 10
                    || rainPos[i][1] >= MapRenderer.viewY + MapRenderer.screenHeight + 20) {
                spawnRain(i);
            }
            SpriteRenderer.queueImage(96, rainPos[i][0], rainPos[i][1], rainTiles[rainPos[i][2]], 36, (byte) 0,
                    600);
        }
    }

    /** Queues a sprite only on the given frame of the running effect. */
    private void drawSlot(int frame, int x, int y, int id, int flip, int zLayer) {
        if (effectFrame == frame) {
            SpriteQueue.addEntry(x, y, id, flip, zLayer);
        }
    }

    /**
     * Starts a shake of the given length only on the matching frame; the value is cut to a byte.
     */
    private void setTimer(int frame, int duration) {
        if (effectFrame == frame) {
            shakeTime = (byte) duration;
        }
    }

    /**
     * Only an NPC in state -2 is switched to state -1 and rewound to frame 0.
     */
    public static void resetNpcIdle() {
        if (npcs[activeIndex].state == -2) {
            npcs[activeIndex].setNextState(-1);
            npcs[activeIndex].animFrame = 0;
        }
    }

    /**
     * HUD state 14 is the same state startBattle() uses; battleEnded tells later code the battle
     * is over.
     */
    public static void endBattle() {
        HudState.setState((byte) 14);
        battleEnded = true;
    }

    /**
     * Negative amounts are allowed and choose the loss message; gold has no lower bound here.
     */
    public static void addGold(int amount) {
        gold += amount;
        HudState.addMessage(new String[]{(amount >= 0 ? "\u5f97\u5230" : "\u5931\u53bb") + "\u91d1\u94b1"
                + Math.abs(amount) + "\u91d1"});
    }

    /**
     * Adds one otherBag entry for the id with a stored count of -1, then announces one piece.
     */
    public static void gainEquip(int id, int unused) {
        for (int i = 0; i < 1; i++) {
            addItem(-1, (byte) id, (byte) 0);
        }
        HudState.addMessage(new String[]{"\u5f97\u5230" + cards[id].label + "X" + 1});
    }

    /**
     * Removes the first otherBag entry with the id, whatever count it holds.
     */
    public static void loseEquip(int id, int unused) {
        for (int i = 0; i < 1; i++) {
            removeItem(-1, (byte) id, (byte) 0);
        }
        HudState.addMessage(new String[]{"\u5931\u53bb" + cards[id].label + "X" + 1});
    }

    /**
     * Adds the count to bag type 1, stacking as addItem() does, and announces it with the item's
     * label.
     */
    public static void gainItem(int id, int count) {
        addItem(count, (byte) id, (byte) 1);
        HudState.addMessage(new String[]{"\u5f97\u5230" + items[id].label + "X" + count});
    }

    public static void loseItem(int id, int count) {
        removeItem(count, (byte) id, (byte) 1);
        HudState.addMessage(new String[]{"\u5931\u53bb" + items[id].label + "X" + count});
    }

    public static void gainCards(int count) {
        cardCount += count;
        HudState.addMessage(new String[]{"\u83b7\u5f97\u5361\u724c" + count + "\u5f20"});
    }

    /**
     * Adds the id to equipSlots (which also adds its bag item) and announces the name from
     * HudState.equipNames.
     */
    public static void gainEquipSlot(int id) {
        addEquipSlot((byte) id, (byte) 3);
        HudState.addMessage(new String[]{"\u83b7\u5f97" + HudState.equipNames[id]});
    }

    public static void gainExtraSlot(int id) {
        addEquipSlot((byte) id, (byte) 4);
        HudState.addMessage(new String[]{"\u83b7\u5f97" + HudState.extraNames[id]});
    }

    /** Switches the second party member to the alternate form, scaling hp/sp unless keepStats is set. */
    public static void applyAltForm(boolean keepStats) {
        for (int i = 0; i < units[1].skills.length; i++) {
            byte id;
            if ((id = units[1].skills[i]) >= 6 && id <= 9) {
                units[1].skills[i] = (byte) (id + 5);
            }
        }
        units[1].name = "\u7d22\u59ae\u4e9a";
        if (keepStats) {
            return;
        }
        int hp = units[1].hp;
        int maxHp = units[1].maxHp;
        short sp = units[1].sp;
        short maxSp = units[1].maxSp;
        units[1].updateStats();
        units[1].hp = units[1].maxHp * hp / maxHp;
        units[1].sp = (short) (units[1].maxSp * sp / maxSp);
    }

    /**
     * Reverses applyAltForm(): ids 11..14 become 6..9, the name is restored, and hp and sp keep
     * their share of the recomputed maximum.
     */
    public static void restoreForm() {
        for (int i = 0; i < units[1].skills.length; i++) {
            byte id;
            if ((id = units[1].skills[i]) >= 11 && id <= 14) {
                units[1].skills[i] = (byte) (id - 5);
            }
        }
        units[1].name = "\u827e\u7433";
        int hp = units[1].hp;
        int maxHp = units[1].maxHp;
        short sp = units[1].sp;
        short maxSp = units[1].maxSp;
        units[1].updateStats();
        units[1].hp = units[1].maxHp * hp / maxHp;
        units[1].sp = (short) (units[1].maxSp * sp / maxSp);
    }

    /**
     * Hands control between npcs 0 and 1 only: the new leader takes the old leader's position and
     * direction, and the old one is hidden.
     */
    public static void switchLeader() {
        int x = npcs[activeIndex].posX;
        int y = npcs[activeIndex].posY;
        int direction = npcs[activeIndex].direction;
        npcs[activeIndex].hide();
        if (++activeIndex > 1) {
            activeIndex = 0;
        }
        npcs[activeIndex].setNextState(-1);
        npcs[activeIndex].placeAt(x, y, direction);
        resetNpcIdle();
    }

    /**
     * Places the NPCs with models 0, 1 and 2 at fixed offsets from the view, all facing direction
     * 2.
     */
    public static void placeParty() {
        if (npcs == null) {
            return;
        }
        int baseX = MapRenderer.viewX + 32;
        int baseY = MapRenderer.viewY + 96;
        for (int i = 0; i < npcs.length; i++) {
            if (npcs[i].modelId == 0) {
                npcs[i].setNextState(-1);
                npcs[i].placeAt(baseX + 64, baseY + 108, 2);
            }
            if (npcs[i].modelId == 1) {
                npcs[i].setNextState(-1);
                npcs[i].placeAt(baseX + 96, baseY + 80, 2);
            }
            if (npcs[i].modelId == 2) {
                npcs[i].setNextState(-1);
                npcs[i].placeAt(baseX + 32, baseY + 108, 2);
            }
        }
    }

    /**
     * Restores each unit whose index is listed.
     */
    static void restoreUnits(byte[] ids) {
        for (int i = 0; i < ids.length; i++) {
            units[ids[i]].restore();
        }
    }

    /**
     * Rewinds npcs[0] only while fadeOut is set.
     */
    public static void clearFirstIdleIfFading() {
        if (!fadeOut) {
            return;
        }
        npcs[0].animFrame = 0;
    }

    public static void clearFirstIdle() {
        npcs[0].animFrame = 0;
    }

    /**
     * Saves the character's model and place through setSpawn() so exitMiniGame() can restore them,
     * swaps in model 25, clears the drop lists and resets timers and pickups. hitPenalty is
     * recomputed from difficulty and hitLevel, and the mini game track loops.
     */
    public final void startMiniGame() {
        MapRenderer.resetScroll(0, 0);
        savedNpcKind = npcs[activeIndex].modelId;
        System.out.println("11===" + savedNpcKind);
        setSpawn(npcs[activeIndex].posX, npcs[activeIndex].posY, npcs[activeIndex].direction, npcs[activeIndex].visible);
        npcs[activeIndex].modelId = 25;
        npcs[activeIndex].imageId = findSpriteId("s25");
        effectsA = new Vector();
        effectsC = new Vector();
        effectsB = new Vector();
        effectsD = new Vector();
        initAnimData();
        miniGameActive = true;
        timeUp = false;
        timeLeft = timeLimit(timeLevel);
        speedTimer = 0;
        textTimer = 0;
        popupPos = new int[2];
        collected = new byte[5];
        moveStep = 4;
        hitPenalty = (byte) ((difficulty == 3 ? 40 : 30) * (100 - (hitLevel - 1) * 20) / 100);
        MidiPlayer.playTrack(MidiPlayer.miniGameTrack, -1);
    }

    /**
     * Value of one gold bag: 5 at difficulty 1, 10 at 2, 25 otherwise.
     */
    private static int goldPerBag() {
        if (difficulty == 1) {
            return 5;
        }
        if (difficulty == 2) {
            return 10;
        }
        return 25;
    }

    /** Throws a bomb (kind 0) or a pickup from a screen edge towards (x, y). */
    public static void launchDrop(int x, int y, int kind, int type) {
        // The returned value is discarded; the call only advances the shared generator.
        randomIndex(20);
        boolean fromLeft;
        int startX;
        int startY;
        int checkX;
        do {
            // Picks a side with a 50 percent roll and repeats while the point 50 pixels from the
            // target toward that side falls outside 0..240.
            startX = (fromLeft = SpriteRenderer.rand(50)) ? 5 : 219;
            startY = randomIndex(Math.min(y + 100, 320));
        } while ((checkX = x + (fromLeft ? -50 : 50)) < 0 || checkX > 240);
        // With HudState's fixedDrops set, throws start from fixed points instead: pickups of types
        // other than 2 from the right, bombs and type 2 from the left.
        if (HudState.instance.fixedDrops) {
            if (kind != 0 && type != 2) {
                startX = 219;
                startY = 148;
            } else {
                startX = 5;
                startY = 70;
            }
        }
        int frames;
        // A short throw takes 11 frames; a longer one takes distance / maxStep + 1 frames. With
        // maxStep 8, 60 pixels gives 11 frames at 5 pixels each, and 200 pixels gives 26 frames at
        // 7.
        if (Math.abs((x - startX) / 10) < instance.maxStep) {
            frames = 11;
        } else {
            frames = Math.abs(x - startX) / instance.maxStep + 1;
        }
        byte steps = (byte) frames;
        int stepX;
        if ((stepX = (x - startX) / steps) > instance.maxStep) {
            stepX = instance.maxStep;
        }
        if (stepX < -instance.maxStep) {
            stepX = -instance.maxStep;
        }
        short velocityX = (short) stepX;
        // The y speed grows by 1 each frame, so after n frames the height changes by n * vy + n(n
        // - 1) / 2; vy is chosen so that this matches the target. With 11 frames and no height
        // difference, vy is -5 and the total is -55 + 55 = 0.
        short velocityY = (short) -((steps * steps - (y - startY << 1)) / (steps * 2));
        if (kind == 0) {
            effectsB.addElement(new int[]{x, y, startX, startY, velocityX, velocityY, steps, type});
            return;
        }
        effectsD.addElement(new int[]{x, y, startX, startY, velocityX, velocityY, steps, 0, type});
    }

    /** Snaps a landing x coordinate to the 16 pixel grid. */
    private static int snapX(int x, int direction) {
        int extra;
        if (direction > 0) {
            extra = (x + 8) % 16 < 8 ? 16 : 0;
        } else {
            extra = 0;
        }
        return (x / 16 << 4) + extra;
    }

    /**
     * Floors to a 16 pixel cell and adds one cell: y 37 becomes 48.
     */
    private static int snapY(int y) {
        return (y / 16 << 4) + 16;
    }

    /**
     * Builds the explosion frame data and clears the explosion list; exitMiniGame() sets all of it
     * back to null.
     */
    private static void initAnimData() {
        effectsE = new Vector();
        animTiles = new byte[][]{{0, 0, 17, 16}, {17, 0, 16, 16}, {33, 0, 16, 16}, {49, 0, 17, 16}, {66, 0, 16, 16},
                {82, 0, 17, 17}, {100, 0, 8, 29}, {109, 0, 3, 26}, {0, 17, 64, 8}, {65, 19, 23, 3}};
        animFrames = new byte[][][]{{{0, 0, 2, 0, 17, 0, -16}, {1, 0, 2, 16, 33, -15, -33}, {2, 0, 2, 33, 49, -31, -49},
                {3, 0, 2, 49, 65, -47, -65}, {4, 0, 4, 65, 81, -63, -81}, {5, 0, 2, 23, 41, -25, -41},
                {6, 0, 2, 16, 33, -18, -33}},
                {{0, 0, 2, 0, 17, 0, -16}, {1, 0, 2, 16, 33, -15, -33}, {2, 0, 2, 33, 49, -31, -49},
                        {3, 0, 4, 49, 65, -47, -65}, {5, 0, 2, 23, 41, -25, -41}, {6, 0, 2, 16, 33, -18, -33}},
                {{0, 0, 2, 0, 17, 0, -16}, {1, 0, 2, 16, 33, -15, -33}, {2, 0, 4, 33, 49, -31, -49},
                        {5, 0, 2, 23, 41, -25, -41}, {6, 0, 2, 16, 33, -18, -33}},
                {{0, 0, 2, 0, 17, 0, -16}, {1, 0, 4, 16, 33, -15, -33}, {5, 0, 2, 23, 41, -25, -41},
                        {6, 0, 2, 16, 33, -18, -33}}};
        animTable = new short[][]{{0, 0, 0, 0, 0},
                {5, 0, -15, 32, 1, 1, 16, -16, 17, 0, 3, 16, -32, 16, 0, 3, 16, 0, 16, 2, 5, 32, -15, 0, 0},
                {1, 33, -32, 33, 0, 2, 33, -48, 33, 0, 3, 33, -64, 32, 0, 2, 33, -16, 33, 2, 3, 33, 0, 32, 2, 4, 49,
                        -31, 17, 0, 4, 17, -31, 49, 1, 5, 65, -31, 0, 0, 5, 0, -31, 65, 1},
                {1, 49, -48, 49, 0, 4, 65, -47, 33, 0, 4, 33, -47, 65, 1, 4, 81, -47, 17, 0, 4, 17, -47, 81, 1, 5, 97,
                        -47, 0, 0, 5, 0, -47, 97, 1, 2, 49, -64, 49, 0, 2, 49, -80, 49, 0, 3, 49, -96, 48, 0, 2, 49,
                        -32, 49, 0, 2, 49, -16, 49, 0, 3, 49, 0, 48, 2},
                {1, 65, -64, 65, 0, 2, 65, -80, 65, 0, 2, 65, -96, 65, 0, 2, 65, -112, 65, 0, 3, 65, -128, 64, 0, 2,
                        65, -48, 65, 0, 2, 65, -32, 65, 0, 2, 65, -16, 65, 0, 3, 65, 0, 64, 2, 4, 81, -63, 49, 0, 4,
                        49, -63, 81, 1, 4, 97, -63, 33, 0, 4, 33, -63, 97, 1, 4, 113, -63, 17, 0, 4, 17, -63, 113, 1,
                        5, 129, -63, 0, 0, 5, 0, -63, 129, 1},
                {8, 0, -29, 0, 0, 6, 28, 0, 28, 0, 6, 28, -37, 28, 2},
                {9, 0, -24, 26, 0, 7, 23, 0, 23, 0, 7, 23, -25, 23, 2, 9, 26, -24, 0, 1}};
    }

    /**
     * Difficulty 1 uses stageIndex directly, other difficulties stageIndex - 1; difficulty 2 with
     * stageIndex 1 gives set 0.
     */
    private static int animSet() {
        if (difficulty == 1) {
            return stageIndex;
        }
        return stageIndex - 1;
    }

    /**
     * Bombs are thrown every 25 frames (15 at difficulty 3) and pickups every 35, 30 or 25 frames
     * by difficulty, the latter only while fewer than maxPickups lie on the field.
     */
    public final void updateMiniGame() {
        checkPickups();
        checkHazards();
        npcs[activeIndex].update();
        if (HudState.frameCount % (difficulty != 3 ? 25 : 15) == 0) {
            spawnDrop(0, 0);
        }
        if (HudState.frameCount % (40 - difficulty * 5) == 0 && effectsC.size() < maxPickups) {
            spawnDrop(rollPickupKind(), 1);
        }
        updateTimers();
    }

    /**
     * Pickups are stored relative to the view and made absolute by adding viewX and viewY before
     * testing them against the character's 16 by 16 box.
     */
    private void checkPickups() {
        for (int i = 0; i < effectsC.size(); i++) {
            int[] pickup;
            int px = (pickup = (int[]) effectsC.elementAt(i))[0] + MapRenderer.viewX;
            int py = pickup[1] + MapRenderer.viewY;
            if (SpriteRenderer.overlap(npcs[activeIndex].posX, npcs[activeIndex].posY, 16, 16, px, py, 16, 16)
                    || SpriteRenderer.overlap(npcs[activeIndex].posX, npcs[activeIndex].posY, 16, 16, px, py, 16, 16)) {
                popupPos[0] = px;
                popupPos[1] = py;
                int kind = pickup[2];
                String text = "";
                switch (kind) {
                    case 0:
                        invincible = true;
                        invincibleTicks = 10;
                        // Pickup invincibility starts at tick 10, past the 10-tick window in which
                        // handleMiniGameKey() ignores keys after a hit, so it never freezes input.
                        invincibleLimit = SpriteRenderer.frameToMSeconds(6);
                        text = "\u65e0\u654c";
                        break;
                    case 1:
                    case 2:
                    case 4:
                        text = "\u83b7\u5f97\u7269\u54c1";
                        break;
                    case 3:
                        text = "\u83b7\u5f97\u91d1\u94b1";
                        break;
                    case 5:
                        text = "\u83b7\u5f97\u5361\u724c";
                        break;
                    case 6:
                        moveStep = 2;
                        speedTimer = SpriteRenderer.frameToMSeconds(6);
                        text = "\u52a0\u901f";
                        break;
                    case 7:
                        // Adds 30 percent of the full limit, capped at the limit: with 5 percent
                        // left, the time goes back to 35 percent.
                        timeLeft += timeLimit(timeLevel) * 30 / 100;
                        timeLeft = Math.min(timeLeft, timeLimit(timeLevel));
                        text = "\u65f6\u95f4\u6062\u590d";
                        break;
                    default:
                        break;
                }
                // Kinds 1..5 are counted for the result screen in collected[0..4]; kinds 0, 6 and
                // 7 act at once.
                if (kind >= 1 && kind <= 5) {
                    collected[kind - 1]++;
                }
                textTimer = 0;
                popupText = text;
                effectsC.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * Each explosion covers a horizontal bar and a vertical bar. With radius 2 the span is 5
     * cells, 80 pixels: the horizontal bar starts 32 pixels left of bx with height 16, and the
     * vertical bar starts 32 pixels below by with width 16. Touching either while not invincible
     * costs hitPenalty percent of the time limit.
     */
    private void checkHazards() {
        for (int i = 0; i < effectsE.size(); i++) {
            int[] blast = (int[]) effectsE.elementAt(i);
            byte radius = animFrames[animSet()][blast[2]][0];
            int bx = blast[0];
            int by = blast[1];
            int frame = blast[2];
            int length = hazardSpan(radius, frame) << 4;
            if (!invincible && (SpriteRenderer.overlap(npcs[activeIndex].posX, npcs[activeIndex].posY, 16, 16,
                    bx - (hazardSpan(radius, frame) / 2 << 4), by, length, 16)
                    || SpriteRenderer.overlap(npcs[activeIndex].posX, npcs[activeIndex].posY, 16, 16, bx,
                    by + (hazardSpan(radius, frame) / 2 << 4), 16, length))) {
                // The character enters state 6 and stays invincible for 1.5 seconds, starting from
                // tick 0.
                npcs[activeIndex].setNextState(6);
                invincible = true;
                invincibleTicks = 0;
                invincibleLimit = SpriteRenderer.msToFrame(1500);
                timeLeft -= timeLimit(timeLevel) * hitPenalty / 100;
            }
            // explosions also destroy pickups they touch
            for (int j = 0; j < effectsC.size(); j++) {
                int[] pickup;
                int px = (pickup = (int[]) effectsC.elementAt(j))[0] + MapRenderer.viewX;
                int py = pickup[1] + MapRenderer.viewY;
                if (SpriteRenderer.overlap(bx, by + (hazardSpan(radius, frame) / 2 << 4), 16, length, px, py, 16,
                        16)
                        || SpriteRenderer.overlap(bx - (hazardSpan(radius, frame) / 2 << 4), by, length, 16, px,
                        py, 16, 16)) {
                    effectsC.removeElementAt(j);
                    j--;
                }
            }
        }
    }

    /** Number of 16 pixel cells covered by an explosion, 0 during its last two frames. */
    private int hazardSpan(int radius, int frame) {
        if (frame >= animFrames[animSet()].length - 2) {
            return 0;
        }
        return (radius << 1) + 1;
    }

    /**
     * Aims at one of 11 columns and 11 rows of 16 pixel cells from the field corner; the arguments
     * are passed to launchDrop() in the order kind, then type.
     */
    private static void spawnDrop(int type, int kind) {
        launchDrop((randomIndex(10) << 4) + instance.fieldX, (random(1, 11) << 4) + instance.fieldY, kind, type);
    }

    /**
     * Tries kinds 0..7 in order, skipping 3, 4 and negative weights, and returns the first kind
     * whose roll with its weight succeeds; if none does, kind 3 is returned. Kinds early in the
     * list therefore come up more often than their weights alone suggest.
     */
    private static int rollPickupKind() {
        byte[][] weights = {{10, 5, 5, 40, -1, 20, 15, 5}, {7, 4, 4, 40, -1, 30, 10, 5},
                {7, 4, 4, 40, -1, 30, 10, 5}};
        int row = difficulty - 1;
        for (int i = 0; i < weights[row].length; i++) {
            if (i != 3 && i != 4 && weights[row][i] >= 0 && SpriteRenderer.rand(weights[row][i])) {
                return i;
            }
        }
        return 3;
    }

    /**
     * Runs once per frame: ends the speed boost, ends invincibility at its limit and counts the
     * clock down.
     */
    private void updateTimers() {
        if (speedTimer > 0) {
            speedTimer--;
            moveStep = speedTimer == 0 ? (byte) 4 : moveStep;
        }
        if (invincible && ++invincibleTicks >= invincibleLimit) {
            invincible = false;
            invincibleTicks = 0;
        }
        // If finishMiniGame() refuses because the character is between tiles, timeLeft keeps
        // falling and the finish is retried on every later frame.
        if (--timeLeft <= 0) {
            popupLabel = "\u65f6\u95f4\u8017\u5c3d";
            finishMiniGame();
        }
    }

    /**
     * Level 1 gives 30, level 2 gives 40 and any other level 50, each converted by
     * SpriteRenderer.frameToMSeconds().
     */
    private static int timeLimit(int level) {
        switch (level) {
            case 1:
                return SpriteRenderer.frameToMSeconds(30);
            case 2:
                return SpriteRenderer.frameToMSeconds(40);
            default:
                return SpriteRenderer.frameToMSeconds(50);
        }
    }

    /**
     * Besides drawing, this advances game state: explosions and fuses count down here, bombs land
     * and explode here, and flying drops move here. Skipping it while the mini game runs would
     * freeze every drop.
     */
    public final void renderMiniGame(int unusedX, int unusedY, int unusedZ) {
        // Gives 0 for four frames then 1 for four, so the decorations alternate between two cells.
        int frame = HudState.frameCount % 8 / 4;
        int zLayer = 1;
        int originY = 0;
        int originX = 0;
        drawCursor(originX, originY, zLayer);
        int barY = originY + 313;
        int barX = originX + 25;
        SpriteRenderer.queueImage(197, barX + 21, barY - 5, 0, 0, 171, 11, 36, (byte) 0, zLayer);
        // The filled width is the share of time left times 168 pixels: half the time left draws 84
        // pixels.
        SpriteRenderer.queueImage(197, barX + 22, barY - 7, 0, 11, timeLeft * 168 / timeLimit(timeLevel), 11, 36,
                (byte) 0, zLayer);
        SpriteRenderer.queueImage(186, barX, barY, 36, (byte) 0, zLayer);
        SpriteRenderer.queueImage(190, originX + 25, originY + 57, frame * 27, 0, 27, 38, 36, (byte) 0, zLayer);
        SpriteRenderer.queueImage(193, originX + 78, originY + 64, frame * 24, 0, 24, 27, 36, (byte) 0, zLayer);
        SpriteRenderer.queueImage(191, originX + 144, originY + 69, frame * 24, 0, 24, 21, 36, (byte) 0, zLayer);
        SpriteRenderer.queueImage(192, originX + 206, originY + 68, frame * 31, 0, 31, 20, 36, (byte) 0, zLayer);
        SpriteRenderer.queueImage(189, originX + 133, originY + 295, frame * 30, 0, 30, 32, 36, (byte) 0, zLayer);
        SpriteRenderer.queueImage(188, originX + 161, originY + 320, frame * 29, 0, 29, 40, 36, (byte) 0, zLayer);
        int iconY = originY + 256;
        int iconX = originX + 5;
        if (speedTimer > 0) {
            SpriteRenderer.queueImage(194, iconX, iconY, 108, 0, 18, 18, 20, (byte) 0, iconY + 31);
            SpriteRenderer.queueRect((byte) 1, iconX + 25, iconY + 3,
                    speedTimer * 40 / SpriteRenderer.frameToMSeconds(7), 10, true, 20, 16711680, 999);
        }
        if (invincible) {
            SpriteRenderer.queueImage(194, iconX, iconY + 18, 0, 0, 18, 18, 20, (byte) 0, iconY + 31);
            SpriteRenderer.queueRect((byte) 1, iconX + 25, iconY + 21,
                    (invincibleLimit - invincibleTicks) * 40 / invincibleLimit, 10, true, 20, 12543, 999);
        }
        HudState.drawText("", "\u8fd4\u56de");
        // The invincibility overlay blinks every two frames and stops once the time is up.
        if (invincible && timeLeft % 4 / 2 == 0 && timeLeft > 0) {
            SpriteQueue.addEntry(npcs[activeIndex].posX + 8, npcs[activeIndex].posY - 8, 82, 0, 9000);
        }
        npcs[activeIndex].draw();
        for (int i = 0; i < effectsE.size(); i++) {
            int[] blast;
            int x = (blast = (int[]) effectsE.elementAt(i))[0];
            int y = blast[1];
            int depth = blast[1] + 31;
            int set = animSet();
            byte blastFrame = animFrames[set][blast[2]][0];
            int offsetX = -animFrames[set][blast[2]][3];
            int offsetY = -animFrames[set][blast[2]][5];
            // A zero countdown loads the current frame's duration; the countdown stops while
            // paused, and when it runs out the explosion moves to its next frame and is removed
            // after the last.
            if (blast[3] <= 0) {
                blast[3] = animFrames[set][blast[2]][2];
            }
            SpriteRenderer.queueFrame((short) 185, animTable, animTiles, x + offsetX, y + offsetY, blastFrame,
                    false, depth);
            if (!HudState.instance.paused) {
                blast[3]--;
            }
            if (blast[3] <= 0) {
                blast[2]++;
            }
            if (blast[2] >= animFrames[set].length) {
                effectsE.removeElementAt(i);
                i--;
            }
        }
        SpriteQueue.update();
        // Twenty fuse frames: the first image for 13 frames, then a blinking sequence, after which
        // the bomb becomes an explosion at absolute coordinates.
        byte[] fuseFrames = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 2, 3, 2, 4};
        for (int i = 0; i < effectsA.size(); i++) {
            int[] bomb = (int[]) effectsA.elementAt(i);
            byte fuseFrame = fuseFrames[bomb[2]];
            SpriteRenderer.queueImage(184, bomb[0] + MapRenderer.viewX, bomb[1] + MapRenderer.viewY,
                    fuseFrame << 4, 0, 16, 22, 36, (byte) 0, bomb[1] + 31);
            if (!HudState.instance.paused) {
                bomb[2]++;
            }
            if (bomb[2] >= fuseFrames.length) {
                effectsA.removeElementAt(i);
                int x = bomb[0] + MapRenderer.viewX;
                int y = bomb[1] + MapRenderer.viewY;
                // Explosion entries start at frame 0 with a countdown of 0, so the first draw
                // loads the frame's duration.
                effectsE.addElement(new int[]{x, y, 0, 0});
                i--;
            }
        }
        for (int i = 0; i < effectsC.size(); i++) {
            int[] pickup;
            int tick = (pickup = (int[]) effectsC.elementAt(i))[3];
            int x = pickup[0] + MapRenderer.viewX - 1;
            // The pickup bobs up one pixel for four ticks out of every eight.
            int y = pickup[1] + MapRenderer.viewY + 1 + (tick / 4 % 2 == 0 ? -1 : 0);
            SpriteRenderer.queueImage(194, x, y, pickup[2] * 18, 0, 18, 18, 36, (byte) 0, pickup[1] + 31);
            SpriteRenderer.queueImage(187, x, y, tick % 2 * 13, 0, 13, 13, 36, (byte) 0, pickup[1] + 31);
            pickup[3]++;
        }
        for (int i = 0; i < effectsB.size(); i++) {
            int[] bomb = (int[]) effectsB.elementAt(i);
            bomb[2] += bomb[4];
            bomb[3] += bomb[5];
            bomb[5]++;
            bomb[7]++;
            SpriteRenderer.queueImage(184, bomb[2] + MapRenderer.viewX, bomb[3] + MapRenderer.viewY, 0, 0, 16, 22,
                    36, (byte) 0, bomb[3] + 31);
            if (bomb[7] >= bomb[6]) {
                int landX = snapX(bomb[2] + bomb[4], bomb[4]);
                int landY = snapY(bomb[3] + bomb[5]);
                // A drop is only resolved if it lands in the 176 px field area. Otherwise it keeps
                // flying until it does, or until it overshoots the screen: then it is discarded
                // and replaced by a fresh throw of the same sort.
                if (bomb[4] < 0 && landX < -20 || bomb[4] > 0 && landX > 240 || landY > 320
                        || landX >= instance.fieldX && landX <= instance.fieldX + 176 && landY >= instance.fieldY + 16
                        && landY <= instance.fieldY + 176) {
                    if (bomb[4] < 0 && landX < -20 || bomb[4] > 0 && landX > 240 || landY > 320) {
                        effectsB.removeElementAt(i);
                        i--;
                        spawnDrop(0, 0);
                    } else {
                        // A bomb that lands on the field becomes a fuse entry at its snapped cell,
                        // in view-relative coordinates like the pickups.
                        effectsA.addElement(new int[]{landX, landY, 0});
                        effectsB.removeElementAt(i);
                        i--;
                    }
                }
            }
        }
        for (int i = 0; i < effectsD.size(); i++) {
            int[] item = (int[]) effectsD.elementAt(i);
            item[2] += item[4];
            item[3] += item[5];
            item[5]++;
            item[7]++;
            SpriteRenderer.queueImage(194, item[2] + MapRenderer.viewX - 1, item[3] + MapRenderer.viewY + 1,
                    item[8] * 18, 0, 18, 18, 36, (byte) 0, item[3] + 31);
            if (item[7] >= item[6]) {
                int landX = snapX(item[2] + item[4], item[4]);
                int landY = snapY(item[3] + item[5]);
                if (item[4] < 0 && landX < -20 || item[4] > 0 && landX > 240 || landY > 320
                        || landX >= instance.fieldX && landX <= instance.fieldX + 176 && landY >= instance.fieldY + 16
                        && landY <= instance.fieldY + 176) {
                    if (item[4] < 0 && landX < -20 || item[4] > 0 && landX > 240 || landY > 320) {
                        effectsD.removeElementAt(i);
                        i--;
                        spawnDrop(rollPickupKind(), 1);
                    } else {
                        int kind = item[8];
                        // A pickup landing while the field already holds maxPickups is dropped.
                        if (effectsC.size() < instance.maxPickups) {
                            effectsC.addElement(new int[]{landX, landY, kind, 0});
                        }
                        effectsD.removeElementAt(i);
                        i--;
                    }
                }
            }
        }
        // The text rises one pixel per frame and disappears after 15 frames.
        if (popupText != null) {
            SpriteRenderer.queueText((byte) 4, popupText, popupPos[0], popupPos[1] - 16 - textTimer, 33, 0, 9999);
            if (++textTimer >= 15) {
                textTimer = 0;
                popupText = null;
            }
        }
    }

    public static void drawCursor(int x, int y, int zLayer) {
        SpriteRenderer.queueImage(183, x, y, 20, (byte) 0, zLayer);
    }

    /**
     * Counts the kinds collected and sizes a panel to fit: two kinds give a height of 85 and a top
     * of (320 - 85) / 2 = 117. With nothing collected an image widens by 3 pixels per frame on
     * each side, stopping at 33 from resultFrame 11.
     */
    public final void renderResult(int x, int y, int unused) {
        byte kinds = 0;
        for (int i = 0; i < collected.length; i++) {
            if (collected[i] != 0) {
                kinds++;
            }
        }
        int top = (320 - kinds * 25 - 35) / 2;
        HudState.drawPanel((short) 240, hud.frameStyle, x + 44, y + 30, 152, 30, 2637944, 1);
        SpriteRenderer.queueText((byte) 4, popupLabel, x + 120, y + 45, 33, 16777215, 1);
        if (kinds == 0) {
            int centerY = y + 142;
            int centerX = x + 120;
            int half = HudState.resultFrame >= 11 ? 33 : HudState.resultFrame * 3;
            SpriteRenderer.queueImage(196, centerX - half, centerY, 41 - half, 0, half << 1, 36, 20, (byte) 0, 1);
            SpriteRenderer.queueImage(196, centerX - 8 - half, centerY, 0, 0, 8, 36, 20, (byte) 0, 1);
            SpriteRenderer.queueImage(196, centerX + half, centerY, 0, 0, 8, 36, 20, (byte) 1, 1);
        } else {
            HudState.drawPanel((short) 240, hud.frameStyle, x + 44, y + top, 152, kinds * 25 + 35, 2637944, 1);
            SpriteRenderer.queueImage(198, x + 120 - 28, y + top + 6 + 3, 20, (byte) 0, 1);
            byte row = 0;
            for (int i = 0; i < collected.length; i++) {
                if (collected[i] != 0) {
                    byte count = collected[i];
                    int rowY = y + top + 30;
                    int left = x + 44;
                    SpriteRenderer.queueRect((byte) 0, left + 8, rowY + row * 25, 22, 22, true, 20, 10793952, 1);
                    SpriteRenderer.queueRect((byte) 1, left + 8 + 1, rowY + row * 25 + 1, 20, 20, true, 20, 6846632,
                            1);
                    SpriteRenderer.queueImage(194, left + 8 + 2, rowY + row * 25 + 2, (i + 1) * 18, 0, 18, 18, 20,
                            (byte) 0, 1);
                    SpriteRenderer.queueRect((byte) 1, MapRenderer.viewX + 120 - 44, rowY + row * 25, 88, 22, true,
                            20, 6846632, 1);
                    String name;
                    switch (i) {
                        case 0:
                            name = difficulty == 1 ? "\u836f\u8349"
                                    : difficulty == 2 ? "\u7ea2\u836f\u6c34" : "\u8840\u7ea2\u836f\u5242";
                            break;
                        case 1:
                            name = difficulty == 1 ? "\u6cc9\u6c34"
                                    : difficulty == 2 ? "\u7518\u9732" : "\u5973\u795e\u4e4b\u6cea";
                            break;
                        case 2:
                            name = "\u94b1\u888b";
                            break;
                        case 4:
                            name = "\u5361\u724c";
                            break;
                        default:
                            name = "";
                            break;
                    }
                    SpriteRenderer.queueText((byte) 4, name, MapRenderer.viewX + 120, rowY + row * 25 + 11, 33,
                            16777215, 9999);
                    int numberY = rowY + row * 25;
                    int numberX = left + 120;
                    // Counts of more than two digits shift the number 9 pixels further right.
                    int offset = 9 + (SpriteRenderer.damageLength(count) > 2 ? 9 : 0);
                    SpriteRenderer.queueNumber(count, 257, 0, numberX + offset, numberY + 17, 9, 11, 0, 1, 1);
                    // Gold bags and cards also show a multiplier icon and their unit value:
                    // goldPerBag() for gold, difficulty for cards.
                    if (i == 2 || i == 4) {
                        SpriteRenderer.queueImage(195, numberX + offset + 11, numberY + 14, 130, 0, 13, 13, 36,
                                (byte) 0, 1);
                        SpriteRenderer.queueNumber(i == 2 ? goldPerBag() : difficulty, 195, 0,
                                numberX + offset + 24, numberY + 14, 13, 13, -1, 3, 1);
                    }
                    row++;
                }
            }
        }
        HudState.resultFrame++;
    }

    /**
     * Only ends the game while the controlled character stands on its tile (atTile). Otherwise
     * the caller retries on the next key or timer tick.
     */
    private void finishMiniGame() {
        if (!npcs[activeIndex].atTile) {
            return;
        }
        timeUp = true;
        HudState.setState((byte) 71);
    }

    /**
     * Pays out collected pickups: slots 0 and 1 add items chosen by difficulty (difficulty - 1 and
     * difficulty + 2), gold adds count times goldPerBag(), and cards add count times difficulty.
     * It must run before exitMiniGame(), which clears collected.
     */
    public final void collectRewards() {
        for (int i = 0; i < collected.length; i++) {
            if (collected[i] != 0) {
                byte count = collected[i];
                switch (i) {
                    case 0:
                        addItem(count, (byte) (difficulty - 1), (byte) 1);
                        break;
                    case 1:
                        addItem(count, (byte) (difficulty + 2), (byte) 1);
                        break;
                    case 2:
                        gold += count * goldPerBag();
                        break;
                    case 3:
                        // Slot 3 is only printed; nothing is added for it.
                        System.out.println("\u5377\u8f74\u4e3a\u6dfb\u52a0\uff0c\u6570\u91cf:" + count);
                        break;
                    case 4:
                        cardCount += count * difficulty;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Drops all mini game lists and animation data, puts the character back at the place saved by
     * startMiniGame(), recentres the view on it, restores its model and image, and marks
     * savedNpcKind as -1.
     */
    public final void exitMiniGame() {
        effectsA = null;
        effectsC = null;
        effectsB = null;
        effectsD = null;
        instance.popupPos = null;
        instance.collected = null;
        instance.invincible = false;
        instance.invincibleTicks = 0;
        invincibleLimit = 0;
        effectsE = null;
        animFrames = null;
        animTable = null;
        animTiles = null;
        miniGameActive = false;
        popupPos = null;
        collected = null;
        applyNpcTarget();
        MapRenderer.viewX = map.clampX(npcs[activeIndex].posX + 8);
        MapRenderer.viewY = map.clampY(npcs[activeIndex].posY - 8);
        npcs[activeIndex].modelId = savedNpcKind;
        npcs[activeIndex].imageId = findSpriteId("s" + savedNpcKind);
        savedNpcKind = -1;
        npcs[activeIndex].setNextState(-1);
        npcs[activeIndex].animFrame = 0;
    }

    /**
     * After time runs out every key retries the finish. For the first 10 ticks after a hit, keys
     * are ignored. Key -7 ends the game with the quit label, but only while the character stands
     * on a tile.
     */
    public final void handleMiniGameKey(int key) {
        if (timeUp) {
            popupLabel = "\u65f6\u95f4\u8017\u5c3d";
            finishMiniGame();
            return;
        }
        if (invincible && invincibleTicks <= 10) {
            return;
        }
        npcs[activeIndex].handleInput(key);
        switch (key) {
            case -7:
                popupLabel = "\u518d\u63a5\u518d\u52b1";
                finishMiniGame();
                break;
            default:
                break;
        }
    }

    /**
     * Collisions and movement keep running, but no new drops are thrown, and the timers advance
     * only while HudState is not paused.
     */
    public final void updateMiniGamePaused() {
        checkPickups();
        checkHazards();
        npcs[activeIndex].update();
        if (!HudState.instance.paused) {
            updateTimers();
        }
    }
}
