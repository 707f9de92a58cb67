/*
 * Loads a layered tile map from a packed resource, draws its visible tiles, placed objects and
 * screen effects each frame through the SpriteRenderer queue, and answers walkability and object
 * hit tests against the same grid. A map is set up in two steps: applyHeader decodes the resource
 * names and settings from a script header, then initialize clears the previous map, reads the tile
 * layers, loads each layer's images and the placed-object table, and reapplies the screen effect.
 * Grid size, tile size, view position, popup, hint and bar state are static, so every instance and
 * every collision query see the last loaded map. render runs once per frame and also advances the
 * popup, the cinematic bars and the ending text, while followTarget moves the view; both can fire
 * the one-shot callback stored by setCallback.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer
{
    /**
     * Screen size in pixels, fixed at 240x320 by the constructor; all tile, clamp and bar
     * arithmetic below uses these values.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Tile size in pixels: set to 16 only so initialize can compute the padded size, then
     * overwritten by loadTiles with the values read for the last layer.
     */
    static byte nMapWidth;
    static byte nMapHeight;
    /**
     * Map size in tiles: [0] is the column count and [1] the row count; cells are stored column by
     * column, so a cell index is column * [1] + row.
     */
    static int[] nMapSize;
    /**
     * Top-left corner of the view in map pixels; negative when the map is smaller than the screen
     * and is centred.
     */
    static int viewX;
    static int viewY;
    static Game canvas;
    /**
     * Map kind from the header: 0 draws two extra images, 114 hands drawing to the mini game, and
     * it is matched against nHintKind to show the hint marker.
     */
    byte kind;
    String name;
    private String mapDataName;
    String objectsName;
    static int frameTick;
    static byte musicId;
    short[] windows;
    String[] battleMaps;
    byte stageMode;
    /**
     * Zero-based index into BattleScene.tabIndices; the header stores it one-based.
     */
    short mapIndex;

    /**
     * One byte array per layer; a cell's low 6 bits pick an image from that layer's set, bits 6-7
     * are passed to the renderer as a transform, and -1 marks an empty cell.
     */
    private static byte[][] mapLayers;
    /**
     * Per layer and per image: bit 15 makes a tile solid for canPass and canStand, and bits 14 and
     * 13 make upper-layer tiles sort by depth.
     */
    private static short[][] tileFlags;
    private static String[][] layerImageNames;
    private static int layerCount;
    static boolean isSummoned;
    static boolean isPaneling;
    static int pHintX;
    static int pHintY;
    static int nHintKind;
    public static boolean inEnding;
    public static byte endingState;
    private short[][] objectDefs;
    /**
     * Rows read from the objects resource: {object id, x, y, transform}, where y is the object's
     * bottom edge as used by objectAt.
     */
    private static short[][] placedObjects;
    /**
     * Screen effect code: 1 dust, 2 sparks, 4 dimmed screen, 5 rain; 3 is turned into 1 or 2 by
     * setAction and so is never kept.
     */
    byte pendingAction;
    /**
     * -1 means no popup; otherwise the frame count from 0 up to 16, at which the popup stays fully
     * open until something sets it back to -1.
     */
    public static int popupFrame;
    static int popupStyle;
    /**
     * {x, y, width step, height step}; the drawn size is the step multiplied by popupFrame.
     */
    private static int[] popupRect;
    public static byte scrollSpeed;
    /**
     * View anchor that followTarget and the clamps keep the target on: 120 across and 180 down, 20
     * pixels below the middle.
     */
    private int centerX;
    private int centerY;
    static boolean pendingScroll;
    static int scrollVelocity;
    /**
     * Height in pixels of each cinematic bar, kept between 0 and scrollLimit by render.
     */
    private int scrollPos;
    static int scrollLimit;
    static int endingVariant;
    /**
     * Frames spent with the bars fully closed, capped at 1000; the ending text for variant 1 is
     * only set during the first 64 of them.
     */
    private int idleCounter;
    /**
     * One-shot command runner, cleared after it fires.
     */
    private ScriptRunner callback;
    private short callbackArg;
    /**
     * Screen size rounded down to whole tiles plus one tile on each side: 240 - 0 + 32 = 272 and
     * 320 - 0 + 32 = 352.
     */
    private int paddedWidth;
    private int paddedHeight;

    public MapRenderer(final Game canvas, final int nmapWidth, final int nmapHeight) {
        // {id, image, x offset, y offset, blocking width, blocking height, depth mode}: one per i_* image
        this.objectDefs = new short[][] {
                {0, 135, 0, 0, 16, 16, 0},
                {1, 136, 0, 0, 16, 16, 0},
                {2, 137, 0, 0, 16, 16, 0},
                {3, 138, 0, 0, 16, 16, 0},
                {4, 139, 0, 0, 16, 16, 0},
                {5, 140, 0, 0, 16, 16, 0},
                {6, 141, 0, 0, 16, 16, 0},
                {7, 142, 0, 0, 16, 16, 0},
                {8, 143, 0, 0, 16, 16, 0},
                {9, 144, 0, 0, 16, 16, 0},
                {10, 145, 0, 0, 16, 16, 0},
                {11, 146, 0, 0, 16, 16, 0},
                {12, 147, 0, 0, 16, 16, 0},
                {13, 148, 0, 0, 16, 16, 0},
                {14, 149, 0, 0, 16, 16, 0},
                {15, 150, 0, 0, 16, 16, 0},
                {16, 151, 0, 0, 16, 16, 0},
                {17, 152, 0, 0, 16, 16, 0},
                {18, 153, 0, 0, 16, 16, 0},
                {19, 154, 0, 0, 16, 16, 0},
                {20, 155, 0, 0, 16, 16, 0},
                {21, 156, 0, 0, 16, 16, 0},
                {22, 157, 0, 0, 16, 16, 0},
                {23, 158, 0, 0, 16, 16, 0},
                {24, 159, 0, 0, 16, 16, 0},
                {25, 160, 0, 0, 16, 16, 0},
                {26, 161, 0, 0, 16, 16, 0},
                {27, 162, 0, 0, 16, 16, 0},
                {28, 163, 0, 0, 16, 16, 0},
                {29, 164, 0, 0, 16, 16, 0},
                {30, 165, 0, 0, 16, 16, 0},
                {31, 166, 0, 0, 16, 16, 0},
                {32, 167, 0, 0, 16, 16, 0},
                {33, 168, 0, 0, 16, 16, 0},
                {34, 169, 0, 0, 16, 16, 0},
                {35, 170, 0, 0, 16, 16, 0},
                {36, 171, 0, 0, 16, 16, 0},
                {37, 172, 0, 0, 16, 16, 0},
                {38, 173, 0, 0, 16, 16, 0},
                {39, 174, 0, 0, 16, 16, 0},
                {40, 175, 0, 0, 16, 16, 0},
                {41, 176, 0, 0, 16, 16, 0},
                {42, 177, 0, 0, 16, 16, 0},
                {43, 178, 0, 0, 16, 16, 0},
                {44, 179, 0, 0, 16, 16, 0},
                {45, 180, 0, 0, 16, 16, 0},
                {46, 181, 0, 0, 16, 16, 0}
        };
        this.pendingAction = 0;
        this.scrollPos = 0;
        this.idleCounter = 0;
        // The screen size must be set before resetScroll and before any clamp or render call,
        // since all of them read it.
        MapRenderer.screenWidth = 240;
        MapRenderer.screenHeight = 320;
        this.resetScroll(0, 0);
        MapRenderer.canvas = canvas;
    }
    
    /**
     * Dropping the layer arrays makes render draw nothing until loadTiles builds a new map.
     */
    public final void reset() {
        MapRenderer.mapLayers = null;
        MapRenderer.tileFlags = null;
        MapRenderer.layerImageNames = null;
        MapRenderer.canvas.shakeCounter = 0;
        MapRenderer.canvas.clearSparks();
        MapRenderer.canvas.clearDust();
        // Requests a collection so the old map's arrays and effect state can be reclaimed before
        // the next map is loaded.
        System.gc();
    }
    
    /**
     * Expects eight encoded fields in order: kind, name, map data resource, objects resource,
     * one-based map index, stage mode, window list and comma-separated battle maps.
     */
    public final void applyHeader(final short[] nArr) {
        this.kind = (byte)ScriptRunner.decodeInt(nArr[0]);
        this.name = ScriptRunner.decodeString(nArr[1]);
        this.mapDataName = ScriptRunner.decodeString(nArr[2]);
        this.objectsName = ScriptRunner.decodeString(nArr[3]);
        this.mapIndex = (short)(ScriptRunner.decodeInt(nArr[4]) - 1);
        this.stageMode = (byte)ScriptRunner.decodeInt(nArr[5]);
        this.windows = ScriptRunner.decodeArray(nArr[6]);
        // The literal text "null" in the header stands for no battle maps; any other value is
        // split on commas.
        if (ScriptRunner.decodeString(nArr[7]).equals("null")) {
            this.battleMaps = null;
        }
        else {
            this.battleMaps = ScriptRunner.split(ScriptRunner.decodeString(nArr[7]), ",");
        }
    }
    
    /**
     * Must follow applyHeader, because the map data and objects resource names are only set there.
     */
    public final void initialize() {
        this.reset();
        MapRenderer.nMapWidth = 16;
        MapRenderer.nMapHeight = 16;
        // The padded size is computed with the 16-pixel default before loadTiles replaces the tile
        // size.
        this.paddedWidth = MapRenderer.screenWidth - MapRenderer.screenWidth % MapRenderer.nMapWidth + (MapRenderer.nMapWidth << 1);
        this.paddedHeight = MapRenderer.screenHeight - MapRenderer.screenHeight % MapRenderer.nMapHeight + (MapRenderer.nMapHeight << 1);
        Image.createImage(this.paddedWidth, this.paddedHeight);
        MapRenderer.placedObjects = null;
        this.centerX = MapRenderer.screenWidth / 2;
        this.centerY = MapRenderer.screenHeight / 2 + 20;
        this.loadTiles(this.mapDataName);
        for (int i = 0; i < MapRenderer.layerCount; ++i) {
            // Layer i's images are loaded under set number i + 1, matching the image id 400 *
            // (layer + 1) + tile used in render.
            SpriteRenderer.loadPackedImages(MapRenderer.layerImageNames[i], i + 1);
        }
        MapRenderer.placedObjects = null;
        MapRenderer.placedObjects = Game.loadShortTable(this.objectsName);
        // Re-running setAction restarts the effect for the new map, so rain (5) gets a fresh
        // initRain call.
        this.setAction(this.pendingAction);
    }
    
    /**
     * Reads: one layer count byte, then per layer a column byte, a row byte, tile width, tile
     * height, columns * rows cell bytes, a short image count, and per image a length byte, the
     * name bytes and a short of flags.
     */
    private static void loadTiles(final String s) {
        final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(SpriteRenderer.readMapData(s)));
        try {
            // The count is read unsigned, so a byte of -1 gives 255 layers rather than a negative
            // array size.
            MapRenderer.mapLayers = new byte[MapRenderer.layerCount = unsignedByte(dataInputStream.readByte())][];
            MapRenderer.tileFlags = new short[MapRenderer.layerCount][];
            MapRenderer.layerImageNames = new String[MapRenderer.layerCount][];
            for (int i = 0; i < MapRenderer.layerCount; ++i) {
                MapRenderer.nMapSize[0] = unsignedByte(dataInputStream.readByte());
                MapRenderer.nMapSize[1] = unsignedByte(dataInputStream.readByte());
                // Tile size is read signed and overwritten on every layer, so the last layer's
                // size and grid apply to the whole map.
                MapRenderer.nMapWidth = dataInputStream.readByte();
                MapRenderer.nMapHeight = dataInputStream.readByte();
                MapRenderer.mapLayers[i] = new byte[MapRenderer.nMapSize[0] * MapRenderer.nMapSize[1]];
                dataInputStream.read(MapRenderer.mapLayers[i]);
                final short short1 = dataInputStream.readShort();
                MapRenderer.layerImageNames[i] = new String[short1];
                MapRenderer.tileFlags[i] = new short[short1];
                for (int j = 0; j < short1; ++j) {
                    final byte byte1 = dataInputStream.readByte();
                    final byte[] array = new byte[byte1];
                    dataInputStream.read(array);
                    // Image names are decoded with the platform default charset.
                    MapRenderer.layerImageNames[i][j] = new String(array);
                    MapRenderer.tileFlags[i][j] = dataInputStream.readShort();
                }
            }
            dataInputStream.close();
        }
        catch (IOException ex) {
            System.out.println("************* Read Map Error !!! ******************");
        }
    }
    
    /**
     * Queues one frame: the ending screen or the map with its tiles, objects, borders, hint and
     * effect, then the popup and the cinematic bars, which are advanced as a side effect.
     */
    public final void render(final Graphics graphics) {
        if (MapRenderer.mapLayers != null) {
            if (MapRenderer.inEnding) {
                // Only state 1 advances the ending offset, which shrinks both ending bars by one
                // pixel a frame.
                switch (MapRenderer.endingState) {
                    case 1: {
                        ++HudState.endingOffset;
                        break;
                    }
                }
                Game.drawBlank(0, 2000);
                if (MapRenderer.endingState != -1) {
                    SpriteRenderer.queueImage(25, MapRenderer.viewX, MapRenderer.viewY, 20, (byte)0, 2000);
                    // Each bar is screenHeight / 2 - offset - 30 tall: 130 pixels at offset 0; the
                    // second is anchored at its bottom (36, BOTTOM|LEFT in MIDP terms) so it grows
                    // up from the screen's lower edge.
                    SpriteRenderer.queueRect((byte)1, MapRenderer.viewX, MapRenderer.viewY, MapRenderer.screenWidth, MapRenderer.screenHeight / 2 - HudState.endingOffset - 30, true, 20, 0, 2000);
                    SpriteRenderer.queueRect((byte)1, MapRenderer.viewX, MapRenderer.viewY + MapRenderer.screenHeight, MapRenderer.screenWidth, MapRenderer.screenHeight / 2 - HudState.endingOffset - 30, true, 36, 0, 2000);
                }
            }
            else {
                // The black fill shows through empty cells and beyond the map edges.
                graphics.setColor(0);
                graphics.fillRect(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
                if (!MapRenderer.isSummoned && !MapRenderer.isPaneling) {
                    // Index of the top-left visible cell: with viewX 40, viewY 50, 16-pixel tiles
                    // and 20 rows, 40 / 16 * 20 + 50 / 16 = 43.
                    final int n = MapRenderer.viewX / MapRenderer.nMapWidth * MapRenderer.nMapSize[1] + MapRenderer.viewY / MapRenderer.nMapHeight;
                    // 240 / 16 + 2 = 17 columns and 320 / 16 + 2 = 22 rows, so tiles partly cut
                    // off at both edges are still drawn.
                    for (int n2 = MapRenderer.screenWidth / MapRenderer.nMapWidth + 2, n3 = MapRenderer.screenHeight / MapRenderer.nMapHeight + 2, i = 0; i < n2; ++i) {
                        for (int n4 = n + i * MapRenderer.nMapSize[1], n5 = n4; n5 < n4 + n3; ++n5) {
                            // The index is only checked against layer 0, so every layer is
                            // expected to have the same cell count.
                            if (n5 < MapRenderer.mapLayers[0].length && n5 >= 0) {
                                for (int n6 = n5 / MapRenderer.nMapSize[1] * MapRenderer.nMapHeight, n7 = n5 % MapRenderer.nMapSize[1] * MapRenderer.nMapWidth, j = 0; j < MapRenderer.layerCount; ++j) {
                                    int n8 = MapRenderer.mapLayers[j][n5] & 0x3F;
                                    final int layerType = this.tileLayerType((byte)j, n5);
                                    if (layerType != -1) {
                                        int n9 = 0;
                                        // Layer 0 keeps depth 0; upper-layer tiles flagged as type
                                        // 1 or 2 sort by their position plus 62 or 78, so they can
                                        // cover objects whose depth is lower.
                                        if (j != 0) {
                                            switch (layerType) {
                                                case 1: {
                                                    n9 = n7 + 30 + 32;
                                                    break;
                                                }
                                                case 2: {
                                                    n9 = n7 + 30 + 48;
                                                    break;
                                                }
                                            }
                                        }
                                        // Tile 5 on layer 1 (j = 1) uses image id 805; the cell's
                                        // top two bits give the transform.
                                        SpriteRenderer.queueImage(400 * (j + 1) + n8, n6, n7, 0, 0, MapRenderer.nMapWidth, MapRenderer.nMapHeight, 20, (byte)(MapRenderer.mapLayers[j][n5] >> 6 & 0x3), n9);
                                    }
                                }
                            }
                        }
                    }
                }
                switch (this.kind) {
                    case 0: {
                        SpriteRenderer.queueImage(286, 0, 0, 20, (byte)0, 30);
                        SpriteRenderer.queueImage(287, 95, 235, 20, (byte)0, 2000);
                        break;
                    }
                    case 114: {
                        Game.instance.renderMiniGame(MapRenderer.viewX, MapRenderer.viewY, 1);
                        break;
                    }
                }
                this.renderObjects();
                // Positions handed to the queue are map pixels, so the screen-fixed bars below add
                // viewX and viewY.
                final int width = MapRenderer.nMapSize[0] * MapRenderer.nMapWidth;
                final int height = MapRenderer.nMapSize[1] * MapRenderer.nMapHeight;
                final int n10 = (MapRenderer.screenWidth - width) / 2;
                final int n11 = (MapRenderer.screenHeight - height) / 2;
                // A map 10 tiles wide is 160 pixels, giving a 40-pixel gap: bars cover 40 pixels
                // at the left edge and 40 pixels starting at viewX + 200.
                if (n10 > 0) {
                    SpriteRenderer.queueRect((byte)1, MapRenderer.viewX, MapRenderer.viewY, n10, MapRenderer.screenHeight, true, 20, 0, 1111);
                    SpriteRenderer.queueRect((byte)1, MapRenderer.viewX + width + n10, MapRenderer.viewY, n10, MapRenderer.screenHeight, true, 20, 0, 1111);
                }
                if (n11 > 0) {
                    SpriteRenderer.queueRect((byte)1, MapRenderer.viewX, MapRenderer.viewY, MapRenderer.screenWidth, n11, true, 20, 0, 1111);
                    SpriteRenderer.queueRect((byte)1, MapRenderer.viewX, MapRenderer.viewY + height + n11, MapRenderer.screenWidth, n11, true, 20, 0, 1111);
                }
                // The marker is only shown while nHintKind is set and equals this map's kind.
                if (MapRenderer.nHintKind != -1 && this.kind == MapRenderer.nHintKind) {
                    final int[] array = { 19, 16, 16 };
                    final int[] array2 = { 0, 19, 35 };
                    // frameCount % 6 / 2 gives frames 0, 1, 2, each held for two ticks; frames 1
                    // and 2 use a 16-pixel-wide source and shift right by one pixel.
                    SpriteRenderer.queueImage(182, (HudState.frameCount % 6 / 2 != 0) ? (MapRenderer.pHintX + 1) : MapRenderer.pHintX, MapRenderer.pHintY, array2[HudState.frameCount % 6 / 2], 0, array[HudState.frameCount % 6 / 2], 32, 36, (byte)0, MapRenderer.pHintY + 31);
                }
                // Dust and sparks are queued at depth 4998, just under the cinematic bars at 4999.
                switch (this.pendingAction) {
                    case 1: {
                        MapRenderer.canvas.drawDust(4998);
                        MapRenderer.canvas.updateDustFlash();
                        break;
                    }
                    case 2: {
                        MapRenderer.canvas.drawSparks(4998);
                        break;
                    }
                    case 4: {
                        Game.dimScreen();
                        break;
                    }
                    case 5: {
                        MapRenderer.canvas.drawRain();
                        break;
                    }
                }
            }
            // The paneling and summoned states skip tiles and objects above and cover the screen
            // with a blank layer instead.
            if (MapRenderer.isPaneling) {
                Game.drawBlank(0, 20);
                SpriteRenderer.queueImage(247, MapRenderer.viewX + 32, MapRenderer.viewY + 96, 20, (byte)0, 20);
            }
            if (MapRenderer.isSummoned) {
                Game.drawBlank(0, 20);
            }
            // With a width step of 10, frame 0 starts at x + 80 with width 0, and frame 16 starts
            // at x with width 160, so the centre stays at x + 80.
            if (MapRenderer.popupFrame >= 0) {
                // the popup grows from its centre over 16 frames
                final int n12 = MapRenderer.popupRect[0] + MapRenderer.popupRect[2] * (16 - MapRenderer.popupFrame) / 2;
                final int n14 = MapRenderer.popupRect[1];
                // Style 0 is a rectangle of fixed height 64, style 1 an ellipse scaled on both
                // axes from the same top edge; other styles draw nothing while the frame still
                // advances.
                if (MapRenderer.popupStyle == 0) {
                    SpriteRenderer.queueRect((byte)1, n12, n14, MapRenderer.popupRect[2] * MapRenderer.popupFrame, 64, true, 20, 0, 20);
                }
                else if (MapRenderer.popupStyle == 1) {
                    SpriteRenderer.queueArc((byte)2, n12, n14, MapRenderer.popupRect[2] * MapRenderer.popupFrame, MapRenderer.popupRect[3] * MapRenderer.popupFrame, 0, 360, true, 20, 0, 20);
                }
                // Capping at 16 leaves the popup fully open on later frames.
                if (++MapRenderer.popupFrame > 16) {
                    MapRenderer.popupFrame = 16;
                }
            }
            // The bars move 5 pixels per unit of velocity each frame and fire the callback only on
            // overshooting an end: with limit 40 and velocity 1 they reach 40 on frame 8 and fire
            // on frame 9, when 45 is clamped back.
            this.scrollPos += MapRenderer.scrollVelocity * 5;
            if (this.scrollPos < 0) {
                this.idleCounter = 0;
                this.scrollPos = 0;
                MapRenderer.scrollVelocity = 0;
                this.fireCallback();
            }
            else if (this.scrollPos > MapRenderer.scrollLimit) {
                this.idleCounter = 0;
                this.scrollPos = MapRenderer.scrollLimit;
                MapRenderer.scrollVelocity = 0;
                this.fireCallback();
            }
            // Counts only while the bars rest fully closed on a positive limit; clamping reset it
            // to 0 the same frame, so the first count is 1.
            if (this.scrollPos == MapRenderer.scrollLimit && MapRenderer.scrollLimit > 0) {
                ++this.idleCounter;
                if (this.idleCounter >= 1000) {
                    this.idleCounter = 1000;
                }
            }
            // On screen 7 with the bars closed, the ending text is wrapped at 11 per line and the
            // HUD is switched to mode 5 each frame.
            if (this.scrollPos == MapRenderer.scrollLimit && HudState.screen == 7 && this.scrollPos > 0) {
                if (MapRenderer.endingVariant == 1) {
                    if (this.idleCounter <= 64) {
                        HudState.lines = HudState.wrapText("…在没有准备的情况下…各国毫无抵抗之力…只能选择投降", 11);
                    }
                }
                else if (MapRenderer.endingVariant == 0) {
                    HudState.lines = HudState.wrapText("大陆历六十九年，卡姆帝国终于没落。随着皇帝的驾崩，基克哈尔特国的领主爱德华突然对各国发动了战争……                          ", 11);
                }
                else {
                    HudState.lines = null;
                }
                HudState.mode = 5;
            }
            // The top bar starts 2 pixels above the view and is 2 pixels taller, so its edge stays
            // covered; the bottom bar is anchored at the screen's lower edge.
            SpriteRenderer.queueRect((byte)1, MapRenderer.viewX, MapRenderer.viewY - 2, MapRenderer.screenWidth, this.scrollPos + 2, true, 20, 0, 4999);
            SpriteRenderer.queueRect((byte)1, MapRenderer.viewX, MapRenderer.viewY + MapRenderer.screenHeight, MapRenderer.screenWidth, this.scrollPos, true, 36, 0, 4999);
        }
    }

    // -1 for an empty cell, 1 or 2 for tiles drawn above actors, 0 otherwise
    private int tileLayerType(final byte b, final int n) {
        // Bit 14 is tested before bit 13, so a tile with both flags counts as type 1.
        if (MapRenderer.mapLayers[b][n] == -1) {
            return -1;
        }
        if (SpriteRenderer.testBit(MapRenderer.tileFlags[b][MapRenderer.mapLayers[b][n] & 0x3F], (byte)14)) {
            return 1;
        }
        if (SpriteRenderer.testBit(MapRenderer.tileFlags[b][MapRenderer.mapLayers[b][n] & 0x3F], (byte)13)) {
            return 2;
        }
        return 0;
    }
    
    /**
     * Objects with no matching definition are skipped; depth comes from the definition's depth
     * mode and the object's y.
     */
    private void renderObjects() {
        if (MapRenderer.isSummoned || MapRenderer.isPaneling) {
            return;
        }
        if (MapRenderer.placedObjects == null) {
            return;
        }
        for (int i = 0; i < MapRenderer.placedObjects.length; ++i) {
            final int n = MapRenderer.placedObjects[i][0];
            final int n2 = MapRenderer.placedObjects[i][1];
            final int n3 = MapRenderer.placedObjects[i][2];
            // The transform is narrowed to a byte and used by the default drawing case.
            final int n4 = (byte)MapRenderer.placedObjects[i][3];
            final int j = this.findObjectDef(n);
            if (j != -1) {
                final int n5 = this.objectDefs[j][2];
                final int n6 = this.objectDefs[j][3];
                final int n7 = this.objectDefs[j][1];
                int n8 = n3;
                // Mode 0 sorts by y + 30, mode 2 by y + 78, mode 1 puts the object at depth 2000,
                // and -1 and -2 pin it to 22 and 21.
                switch (this.objectDefs[j][6]) {
                    case 0: {
                        n8 = (short)(n3 + 30);
                        break;
                    }
                    case 1: {
                        n8 = 2000;
                        break;
                    }
                    case 2: {
                        n8 = (short)(n3 + 30 + 48);
                        break;
                    }
                    case -1: {
                        n8 = 22;
                        break;
                    }
                    case -2: {
                        n8 = 21;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The switch is on the definition's row index, not on the object id; rows 2 to 9
                // use fixed source rectangles and multi-part layouts.
                switch (j) {
                    case 2: {
                        SpriteRenderer.queueImage(n7, n2 + n5, n3 + n6, 0, 0, 76, 128, 36, (byte)0, n8);
                        continue;
                    }
                    case 3: {
                        SpriteRenderer.queueImage(n7, n2 + n5, n3 + n6, 0, 0, 76, 128, 36, (byte)1, n8);
                        continue;
                    }
                    case 4: {
                        SpriteRenderer.queueImage(n7, n2 + n5, n3 + n6, 25, 0, 90, 128, 36, (byte)1, n8);
                        continue;
                    }
                    case 5: {
                        SpriteRenderer.queueImage(n7, n2 + n5, n3 + n6, 25, 0, 90, 128, 36, (byte)0, n8);
                        continue;
                    }
                    case 6: {
                        SpriteRenderer.queueFrame((short)n7, new short[][] {}, new byte[0][], n2 + n5, n3 + n6, 0, false, n8);
                        continue;
                    }
                    case 7: {
                        SpriteRenderer.queueFrame((short)n7, new short[0][], new byte[0][], n2 + n5, n3 + n6, 0, false, n8);
                        continue;
                    }
                    case 8: {
                        // Rows 8 and 9 draw the same image three times, mirrored, from the
                        // object's point up 114 pixels.
                        SpriteRenderer.queueImage(n7, n2 + n5 + 82, n3 + n6 - 114 + 9, 44, 0, 32, 105, 20, (byte)0, n8);
                        SpriteRenderer.queueImage(n7, n2 + n5, n3 + n6 - 114, 0, 0, 44, 116, 20, (byte)0, n8);
                        SpriteRenderer.queueImage(n7, n2 + n5 + 44, n3 + n6 - 114, 0, 0, 44, 116, 20, (byte)1, n8);
                        continue;
                    }
                    case 9: {
                        SpriteRenderer.queueImage(n7, n2 + n5, n3 + n6 - 114 + 9, 44, 0, 32, 105, 20, (byte)1, n8);
                        SpriteRenderer.queueImage(n7, n2 + n5 + 114 - 88, n3 + n6 - 114, 0, 0, 44, 116, 20, (byte)0, n8);
                        SpriteRenderer.queueImage(n7, n2 + n5 + 114 - 44, n3 + n6 - 114, 0, 0, 44, 116, 20, (byte)1, n8);
                        continue;
                    }
                    case 14:
                    case 51: {
                        SpriteRenderer.queueImage(n7, n2 + n5, n3 + n6, 36, (byte)0, n8);
                        SpriteRenderer.queueImage(n7, n2 + n5 + 32, n3 + n6, 36, (byte)1, n8);
                        continue;
                    }
                    case 50: {
                        SpriteRenderer.queueImage(n7, n2 + n5, n3 + n6, 36, (byte)0, n8);
                        SpriteRenderer.queueImage(n7, n2 + n5 + 34, n3 + n6, 36, (byte)1, n8);
                        continue;
                    }
                    case 52:
                    case 53: {
                        SpriteRenderer.queueImage(n7, n2 + n5, n3 + n6, HudState.frameCount % 6 / 2 * 19, 0, 19, 22, 36, (byte)n4, n8);
                        continue;
                    }
                    case 200: {
                        continue;
                    }
                    // Any other row draws the whole image once, anchored at its bottom-left.
                    default: {
                        SpriteRenderer.queueImage(n7, n2 + n5, n3 + n6, 36, (byte)n4, n8);
                        continue;
                    }
                }
            }
        }
    }
    
    /**
     * Clears the shake counter on every call; effect 5 also starts the rain.
     */
    final void setAction(final byte b) {
        this.pendingAction = b;
        MapRenderer.canvas.shakeCounter = 0;
        if (this.pendingAction == 3) {
            // Effect 3 becomes sparks (2) when SpriteRenderer.rand(70) is true and dust (1)
            // otherwise.
            if (SpriteRenderer.rand(70)) {
                this.pendingAction = 2;
            }
            else {
                this.pendingAction = 1;
            }
        }
        if (this.pendingAction == 5) {
            MapRenderer.canvas.initRain();
        }
    }
    
    /**
     * Starts a popup at frame 0; render grows it one step per frame.
     */
    public static void showPopup(final int x, final int y, final int widthStep, final int heightStep, final int style) {
        MapRenderer.popupFrame = 0;
        MapRenderer.popupStyle = style;
        MapRenderer.popupRect = new int[] { x, y, widthStep, heightStep };
    }
    
    /**
     * Sets viewX to 0 and viewY to the given y.
     */
    public static void resetScroll(final int x, final int y) {
        MapRenderer.viewX = 0;
        MapRenderer.viewY = y;
    }
    
    /**
     * Returns the view x that puts n at centerX, clamped to the map: with 480-pixel map width, n =
     * 400 gives min(280, 240) = 240; n = 100 gives 0; a 160-pixel map is centred at (160 - 240) /
     * 2 = -40.
     */
    public final int clampX(final int n) {
        final int max = (short)Math.max((short)(n - this.centerX), 0);
        if (MapRenderer.nMapSize[0] * MapRenderer.nMapWidth >= MapRenderer.screenWidth) {
            return (short)Math.min(max, MapRenderer.nMapSize[0] * MapRenderer.nMapWidth - MapRenderer.screenWidth);
        }
        return (short)((MapRenderer.nMapSize[0] * MapRenderer.nMapWidth - MapRenderer.screenWidth) / 2);
    }
    
    /**
     * Same rule as clampX with centerY = 180: n2 = 300 on a 640-pixel-tall map gives 120.
     */
    public final int clampY(final int n) {
        final int max = (short)Math.max((short)(n - this.centerY), 0);
        if (MapRenderer.nMapSize[1] * MapRenderer.nMapHeight >= MapRenderer.screenHeight) {
            return (short)Math.min(max, MapRenderer.nMapSize[1] * MapRenderer.nMapHeight - MapRenderer.screenHeight);
        }
        return (short)((MapRenderer.nMapSize[1] * MapRenderer.nMapHeight - MapRenderer.screenHeight) / 2);
    }
    
    /**
     * Moves the view toward the target by scrollSpeed pixels per call on each axis, snapping once
     * within that distance, then clamps as clampX and clampY do; from viewX 0 to target x 300, it
     * takes 17 steps to 170 and snaps to 180 on the 18th call.
     */
    public final void followTarget(final int n, final int n2) {
        if (Math.abs(n - MapRenderer.viewX - this.centerX) > MapRenderer.scrollSpeed) {
            if (n - MapRenderer.viewX - this.centerX >= MapRenderer.scrollSpeed) {
                MapRenderer.viewX += MapRenderer.scrollSpeed;
            }
            else {
                MapRenderer.viewX -= MapRenderer.scrollSpeed;
            }
        }
        else {
            MapRenderer.viewX = (short)(n - this.centerX);
        }
        MapRenderer.viewX = (short)Math.max(MapRenderer.viewX, 0);
        if (MapRenderer.nMapSize[0] * MapRenderer.nMapWidth >= MapRenderer.screenWidth) {
            MapRenderer.viewX = (short)Math.min(MapRenderer.viewX, MapRenderer.nMapSize[0] * MapRenderer.nMapWidth - MapRenderer.screenWidth);
        }
        else {
            MapRenderer.viewX = (MapRenderer.nMapSize[0] * MapRenderer.nMapWidth - MapRenderer.screenWidth) / 2;
        }
        if (Math.abs(n2 - MapRenderer.viewY - this.centerY) > MapRenderer.scrollSpeed) {
            if (n2 - MapRenderer.viewY - this.centerY >= MapRenderer.scrollSpeed) {
                MapRenderer.viewY += MapRenderer.scrollSpeed;
            }
            else {
                MapRenderer.viewY -= MapRenderer.scrollSpeed;
            }
        }
        else {
            MapRenderer.viewY = (short)(n2 - this.centerY);
        }
        MapRenderer.viewY = (short)Math.max(MapRenderer.viewY, 0);
        if (MapRenderer.nMapSize[1] * MapRenderer.nMapHeight >= MapRenderer.screenHeight) {
            MapRenderer.viewY = (short)Math.min(MapRenderer.viewY, MapRenderer.nMapSize[1] * MapRenderer.nMapHeight - MapRenderer.screenHeight);
        }
        else {
            MapRenderer.viewY = (MapRenderer.nMapSize[1] * MapRenderer.nMapHeight - MapRenderer.screenHeight) / 2;
        }
        // The pending callback fires only when both axes have settled on their clamped final
        // position.
        if (MapRenderer.pendingScroll) {
            final int clampX = this.clampX(n);
            final int clampY = this.clampY(n2);
            if (MapRenderer.viewX == clampX && MapRenderer.viewY == clampY) {
                MapRenderer.pendingScroll = false;
                this.fireCallback();
            }
        }
    }
    
    /**
     * Replaces any callback not yet fired.
     */
    public final void setCallback(final ScriptRunner callback, final short callbackArg) {
        this.callback = callback;
        this.callbackArg = callbackArg;
    }
    
    /**
     * The callback is cleared after runStoredCommand returns, so a new callback set from inside
     * that command is dropped.
     */
    private void fireCallback() {
        if (this.callback != null) {
            this.callback.runStoredCommand(this.callbackArg);
            this.callback = null;
        }
    }
    
    /**
     * Rejects points outside the bounds below, then scans layers top to bottom: an empty cell on
     * layer 0 blocks, an empty upper cell is ignored, and any non-empty cell with the solid bit
     * blocks.
     */
    public final boolean canPass(final int n, final int n2) {
        // With 15 columns of 16 pixels, x may run from 0 to 224, and y from 15 up to rows * 16.
        if (n < 0 || n > MapRenderer.nMapSize[0] * MapRenderer.nMapHeight - MapRenderer.nMapHeight || n2 < MapRenderer.nMapHeight - 1 || n2 > MapRenderer.nMapSize[1] * MapRenderer.nMapHeight) {
            return false;
        }
        for (int i = MapRenderer.layerCount - 1; i >= 0; --i) {
            if (tileAt(n, n2, i) == -1) {
                if (i == 0) {
                    return false;
                }
            }
            else if (tileHasFlag(n, n2, i)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Same bounds as canPass, but the point is valid only if layer 0 has a tile and every
     * non-empty cell on all layers has the solid bit set.
     */
    public final boolean canStand(final int n, final int n2) {
        if (n < 0 || n > MapRenderer.nMapSize[0] * MapRenderer.nMapHeight - MapRenderer.nMapHeight || n2 < MapRenderer.nMapHeight - 1 || n2 > MapRenderer.nMapSize[1] * MapRenderer.nMapHeight) {
            return false;
        }
        for (int i = MapRenderer.layerCount - 1; i >= 0; --i) {
            if (tileAt(n, n2, i) == -1) {
                if (i == 0) {
                    return false;
                }
            }
            else if (!tileHasFlag(n, n2, i)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Tests bit 15 of the flags for the cell's image; out-of-range or empty cells have no flag.
     */
    private static boolean tileHasFlag(final int n, final int n2, final int n3) {
        return tileAt(n, n2, n3) != -1 && SpriteRenderer.testBit(MapRenderer.tileFlags[n3][tileAt(n, n2, n3) & 0x3F], (byte)15);
    }
    
    private static byte tileAt(final int n, final int n2, final int n3) {
        // Column-major index: x 40, y 50 with 16-pixel tiles and 20 rows gives 2 * 20 + 3 = 43;
        // indices outside the layer return -1 like an empty cell.
        final int n4 = n / MapRenderer.nMapWidth * MapRenderer.nMapSize[1] + n2 / MapRenderer.nMapHeight;
        if (n4 >= 0 && n4 < MapRenderer.mapLayers[n3].length) {
            return MapRenderer.mapLayers[n3][n4];
        }
        return -1;
    }
    
    /**
     * Maps a signed byte to 0-255, e.g. -1 to 255.
     */
    private static int unsignedByte(final byte b) {
        int n = b;
        if (n < 0) {
            n += 256;
        }
        return n;
    }
    
    /**
     * Requests image 0, 1 or 2 according to the tab index for this map; other values request
     * nothing, and the result is not kept.
     */
    public final void applyStageMode() {
        switch (BattleScene.tabIndices[this.mapIndex]) {
            case 0: {
                SpriteRenderer.getImage(0);
                break;
            }
            case 1: {
                SpriteRenderer.getImage(1);
                break;
            }
            case 2: {
                SpriteRenderer.getImage(2);
                break;
            }
        }
    }
    
    /**
     * Linear search returning the row index of the first definition with this id, or -1.
     */
    private int findObjectDef(final int n) {
        for (int i = 0; i < this.objectDefs.length; ++i) {
            if (this.objectDefs[i][0] == n) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Returns the index of the first placed object whose blocking box holds the point, or -1;
     * objects with zero width or height never match.
     */
    public final int objectAt(final int n, final int n2) {
        if (MapRenderer.placedObjects == null) {
            return -1;
        }
        for (int i = 0; i < MapRenderer.placedObjects.length; ++i) {
            final int def = this.findObjectDef(MapRenderer.placedObjects[i][0]);
            if (def != -1) {
                final int n3 = this.objectDefs[def][4];
                final int n4 = this.objectDefs[def][5];
                if (n3 != 0) {
                    if (n4 != 0) {
                        // The box spans x from its left edge up to x + width and lies above the
                        // object's y: at (32, 64) with a 16x16 box, x 32-47 and y 49-63 match.
                        if (n >= MapRenderer.placedObjects[i][1] && n < MapRenderer.placedObjects[i][1] + n3 && n2 < MapRenderer.placedObjects[i][2] && n2 > MapRenderer.placedObjects[i][2] - n4) {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }
    
    static {
        // Defaults: no hint (-1), no popup (-1), no ending variant (-1), a 10-pixel follow speed
        // and closed cinematic bars.
        MapRenderer.nMapSize = new int[2];
        MapRenderer.viewX = 0;
        MapRenderer.viewY = 0;
        MapRenderer.frameTick = 0;
        layerCount = 0;
        MapRenderer.pHintX = 0;
        MapRenderer.pHintY = 0;
        MapRenderer.nHintKind = -1;
        MapRenderer.inEnding = false;
        MapRenderer.endingState = 0;
        MapRenderer.popupFrame = -1;
        MapRenderer.scrollSpeed = 10;
        MapRenderer.scrollLimit = 0;
        MapRenderer.endingVariant = -1;
    }
}
