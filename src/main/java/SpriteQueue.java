/*
 * Keeps a list of timed sprite animations and, on each update call, turns them into draw requests
 * for SpriteRenderer. For each entry, update maps its type to a sprite id and finds that image. It
 * then takes the frame, flip, duration and offsets from GameTables.bufferL, picks a depth and
 * queues a draw, advancing the frame when the entry's timer runs out. Finished entries are
 * removed, or looped when the repeat flags match. A type 87 entry instead drives a multi-call
 * flash effect and clears the whole list at its end. A separate popup, placed by showPopup, slides
 * across the view on each drawPopup call.
 */
import java.util.Vector;

public final class SpriteQueue {

    private static Game game;
    /**
     * Each element is an int[7] built by addEntry; update changes its frame index and timer in
     * place.
     */
    public static Vector entries;
    /**
     * Step counter for the type 87 effect; it rests at 25 and goes up once per update call while
     * such an entry is queued.
     */
    private static int phase;
    private static short popupPos[];
	private static boolean mirrored;
    /**
     * Added to the outer arc's size and taken from the inner one; set to 10, 25 and 50 at phases
     * 28, 30 and 32 and otherwise left as it was.
     */
    private static int pulse;
    
    static {
        entries = new Vector();
        phase = 25;
        pulse = 0;
    }
	/**
	 * When set, entries whose type equals repeatType go back to frame 0 instead of being removed
	 * after their last frame.
	 */
	static boolean repeat;
	static int repeatType;
    public SpriteQueue(Game theEngine) {
        game = theEngine;
    }

    public static void update() {
        for(int idx = 0; idx < entries.size(); idx++) {
            int data[] = (int[])entries.elementAt(idx);
            byte type = (byte)data[3];
            byte spriteId = type;
            // The first type 87 entry found ends this call's pass, so entries after it are not
            // drawn this call.
            if(spriteId == 87) {
                int vx = MapRenderer.viewX;
                int vy = MapRenderer.viewY;
                int vd = 9000;
                if(phase > 25) {
                    switch(phase) {
                    case 28:
                        pulse = 10;
                        break;
                    default:
                        break;
                    case 30:
                        pulse = 25;
                        break;
                    case 32:
                        pulse = 50;
                        break;
                    }
                    // Phases 26 to 32 queue a filled rectangle and two filled circles of colours
                    // 0xffffff and 0 whose sizes differ by 4 plus twice pulse.
                    if(phase <= 32) {
                        SpriteRenderer.queueRect((byte)1, vx, vy, 240, 320, true, 20, 0, vd);
                        SpriteRenderer.queueArc((byte)2, (vx - 522), vy - 731, 781 + pulse, 1085 + pulse, 0, 360, true, 20, 0xffffff, vd);
                        SpriteRenderer.queueArc((byte)2, (vx - 522), vy - 731, 777 - pulse, 1081 - pulse, 0, 360, true, 20, 0, vd);
                    } else if(phase > 32 && phase <= 34) {
                        SpriteRenderer.queueRect((byte)1, vx, vy, 240, 320, true, 20, 0xffffff, vd);
                    }
                }
                phase++;
                // After phase 32 is drawn the counter reaches 33, so every entry is dropped and
                // the counter goes back to rest.
                if(phase > 32) {
                    entries.removeAllElements();
                    phase = 25;
                }
                return;
            }
            // Several types share another type's image, for example 46 and 47 both draw sprite 45;
            // other types use their own number.
            switch(spriteId) {
            case 3:
                spriteId = 2;
                break;

            case 5:
                spriteId = 4;
                break;

            case 18:
                spriteId = 17;
                break;

            case 33:
                spriteId = 27;
                break;

            case 85:
                spriteId = 19;
                break;

            case 84:
                spriteId = 83;
                break;

            case 46:
            case 47:
                spriteId = 45;
                break;

            case 61:
                spriteId = 60;
                break;

            case 86:
                spriteId = 19;
                break;
            }
            short imageIdx;
            // The sprite id is looked up by its decimal text; if it is missing, the entry is
            // removed and idx is stepped back so the next element is not skipped.
            if((imageIdx = Game.findSpriteId(new StringBuffer().append("").append(spriteId).toString())) == -1) {
                entries.removeElementAt(idx);
                idx--;
                continue;
            }
            byte entityType = type;
            int depthOrder = data[5];
            // Later checks override earlier ones: type 8 is first set to 0x1387 and then to 9000;
            // types 6, 13, 20 and 69 get 0x1387 and types 14 and 27 get 0x132c.
            if(entityType == 7) {
                depthOrder = 20;
            }
            if(entityType == 6 || entityType == 20 || entityType == 69) {
                depthOrder = 0x1387;
            }
            if(entityType == 6 || entityType == 20 || entityType == 13 || entityType == 8 || entityType == 10) {
                depthOrder = 0x1387;
            }
            if(entityType == 14 || entityType == 27) {
                depthOrder = 0x132c;
            }
            if(entityType == 8 || entityType == 10) {
                depthOrder = 9000;
            }
            // Each bufferL row holds the frame index, flip, duration, x offset, mirrored x offset
            // and y offset; the offsets are negated before use.
            byte frameIdx = GameTables.bufferL[entityType][0][data[2]][0];
            byte flipBase = GameTables.bufferL[entityType][0][data[2]][1];
            // A mirror flag of 1 inverts the table's flip bit; any non-zero flag also selects the
            // mirrored x offset.
            byte flip2 = (byte)(data[4] != 1 ? flipBase : flipBase ^ 1);
            // A timer at or below zero is reloaded with the current frame's duration before
            // drawing.
            if(data[6] <= 0) {
                data[6] = GameTables.bufferL[entityType][0][data[2]][2];
            }
            byte offsetX = (byte)-GameTables.bufferL[entityType][0][data[2]][3];
            byte mirrorOffsetX = (byte)-GameTables.bufferL[entityType][0][data[2]][4];
            byte offsetY = (byte)-GameTables.bufferL[entityType][0][data[2]][5];
            byte sId = spriteId;
            // With no bufferJ entry the whole image is drawn; with bufferJ but no bufferK, a
            // source rectangle from bufferJ is drawn. Otherwise the frame goes through queueFrame.
            if(GameTables.bufferJ[sId] == null) {
                SpriteRenderer.queueImage(imageIdx, data[0] + (data[4] != 0 ? mirrorOffsetX : offsetX), data[1] + offsetY, 36, flip2, depthOrder);
            } else if(GameTables.bufferK[sId] == null) {
                // Sprite 14 takes its source rectangle from four 40x40 strips side by side.
                if(sId == 14) {
                    short frames[][] = {{0, 0, 40, 40}, {40, 0, 40, 40}, {80, 0, 40, 40}, {120, 0, 40, 40}};
                    // drawn twice, the second copy 130 pixels higher
                    SpriteRenderer.queueImage(imageIdx, data[0] + (data[4] != 0 ? mirrorOffsetX : offsetX), data[1] + offsetY, frames[frameIdx], 36, flip2, depthOrder);
                    SpriteRenderer.queueImage(imageIdx, data[0] + (data[4] != 0 ? mirrorOffsetX : offsetX), data[1] + offsetY - 130, frames[frameIdx], 36, flip2, depthOrder);
                } else {
                    SpriteRenderer.queueImage(imageIdx, data[0] + (data[4] != 0 ? mirrorOffsetX : offsetX), data[1] + offsetY, GameTables.bufferJ[sId][frameIdx], 36, flip2, depthOrder);
                }

            } else if(sId == 51) {
                // The two helpers pass an empty part table and a flip flag that is true when the
                // flip value is zero.
                drawFirstIcon(imageIdx, data[0] + (data[4] != 0 ? mirrorOffsetX : offsetX), data[1] + offsetY, frameIdx, flip2, depthOrder);
            } else if(sId == 19) {
                drawSecondIcon(imageIdx, data[0] + (data[4] != 0 ? mirrorOffsetX : offsetX), data[1] + offsetY, frameIdx, flip2, depthOrder);
            } else {
                SpriteRenderer.queueFrame(imageIdx, GameTables.bufferK[sId], GameTables.bufferJ[sId], data[0] + (data[4] != 0 ? mirrorOffsetX : offsetX), data[1] + offsetY, frameIdx, flip2 != 0, depthOrder);
            }
            // With a duration of 3, the frame is drawn on three calls; the timer goes 2, 1, 0, and
            // on the third call the frame index advances.
            data[6]--;
            if(data[6] <= 0) {
                data[2]++;
            }
            // The frame count is read from the table of the original type, and repeat is also
            // matched against that type rather than the mapped sprite id.
            if(data[2] >= GameTables.bufferL[type][0].length) {
                if(repeat  && repeatType == type) {
                    data[2] = 0;
                } else {
                    entries.removeElementAt(idx);
                    idx--;
                }
            }
        }
    }

    // entry layout: x, y, frame, type, mirror flag, depth, frame timer
    public static void addEntry(int x, int y, int type, int mirror, int depth) {
        // The frame index and timer both start at 0, so the first update loads the timer from
        // frame 0.
        entries.addElement(new int[] {
            x, y, 0, type, mirror, depth, 0
        });
    }

    /**
     * A mirrored popup starts 280 pixels right of viewX; an unmirrored one starts 40 pixels left
     * of it. In both cases it sits yOffset below viewY.
     */
    public static void showPopup(short yOffset, boolean mirror) {
		mirrored = mirror;
        if(mirror) {
            popupPos = (new short[] {
                (short)((MapRenderer.viewX + 240) + 40), (short)(MapRenderer.viewY + yOffset)
            });
        } else {
            popupPos = (new short[] {
                (short)(MapRenderer.viewX - 40), (short)(MapRenderer.viewY + yOffset)
            });
        }
    }
	/**
	 * Does nothing until showPopup has run, and stops drawing once the popup leaves the view.
	 */
	public static void drawPopup() {
        if(popupPos == null) {
            return;
        }
        byte popupCoords[][] = {{0, 0, 2, 0, 0, 0, 0}, {1, 0, 2, 0, 0, 0, 0}};
        // The frame alternates between 0 and 1, switching every four HudState frames.
        int frame = HudState.frameCount % 8 / 4;
        byte frameIdx = popupCoords[frame][0];
        byte flipState = popupCoords[frame][1];
        byte flip2 = (byte)(mirrored ? flipState : flipState ^ 1);
        byte offsetX = (byte)-popupCoords[frame][3];
        byte mirrorOffsetX = (byte)-popupCoords[frame][4];
        byte offsetY = (byte)-popupCoords[frame][5];
        // The popup moves 3 pixels per call, toward lower x when mirrored and toward higher x
        // otherwise.
        popupPos[0] += mirrored ? -3 : 3;
        SpriteRenderer.queueFrame((short)102, new byte[][]{{0, 0, 0, 0, 0}, {1, 0, 0, 0, 0}},new byte[][]{{0, 0, 24, 16}, {24, 0, 24, 16}}, popupPos[0] + (flip2 == 0 ? offsetX : mirrorOffsetX), popupPos[1] + offsetY, frameIdx, flip2 != 0, 9999);
        // Three circles trail 30, 50 and 70 pixels behind the popup's direction of travel.
        SpriteRenderer.queueArc((byte)2, popupPos[0] + (mirrored ? 30 : -30), popupPos[1] - 10, 8, 8, 0, 360, true, 20, 0, 9999);
        SpriteRenderer.queueArc((byte)2, popupPos[0] + (mirrored ? 50 : -50), popupPos[1] - 10, 8, 8, 0, 360, true, 20, 0, 9999);
        SpriteRenderer.queueArc((byte)2, popupPos[0] + (mirrored ? 70 : -70), popupPos[1] - 10, 8, 8, 0, 360, true, 20, 0, 9999);
        // The popup is dropped once it lies more than 60 pixels beyond either side of the 240
        // pixel span starting at viewX.
        if(popupPos[0] < MapRenderer.viewX - 60 || popupPos[0] > MapRenderer.viewX + 240 + 60) {
            popupPos = null;
        }
    }
    private static void drawFirstIcon(short sprite, int posX, int posY, int frame, byte mirror, int drawOrder) {
        SpriteRenderer.queueFrame(sprite, (new short[][] {            }), GameTables.bufferJ[51], posX, posY, frame, mirror == 0, drawOrder);
    }

    private static void drawSecondIcon(short sprite, int posX, int posY, int frame, byte mirror, int drawOrder) {
        SpriteRenderer.queueFrame(sprite, (new short[][] {            }), GameTables.bufferJ[19], posX, posY, frame, mirror == 0, drawOrder);
    }
}
