/*
 * Keeps a deferred draw list for a 240x320 screen. Callers queue images, image regions, text,
 * rectangles, arcs and colour overlays into parallel fixed-size arrays, and drawImage later
 * replays one slot against a Graphics, shifted by MapRenderer.viewX/viewY. Each queue method fills
 * the slot at writeIndex and then calls queue(), which appends that slot number to the queue array
 * and advances size; nothing in this class resets size, so the drawing side walks queue[0..size)
 * and clears it. Named images load lazily from /images/ and stay cached until released, while
 * images cut from /imgMapPackage.dat live in a separate cache addressed by ids of 400 and up.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteRenderer 
{
	//<editor-fold defaultstate="collapsed" desc="图片">
	public static final String imageNames[] = {
        "bbg1", "bbg2", "bbg3", "bomb", "bomb1",
		"box_1", "box_2", "bt_arrow1", "bt_arrow2", "bt_iscon",
        "bt_line", "bt_mainbox", "bt_mainboxder", "bt_menuword1", "bt_menuword2",
        "bt_mwsel", "bt_num1", "bt_num2", "buff2", "buff3",
        "buff4", "buff5_1", "buff6_0", "buff6_1", "buff7",
        "cg", "cp", "eft1", "eft10", "eft11",
        "eft12", "eft13", "eft14", "eft15", "eft16",
        "eft17", "eft19", "eft2", "eft20", "eft21",
        "eft22", "eft23", "eft24", "eft25", "eft26",
        "eft27", "eft28", "eft29", "eft30", "eft31",
        "eft32", "eft34", "eft35", "eft36", "eft37",
        "eft38", "eft39", "eft4", "eft40", "eft41",
        "eft42", "eft44", "eft45", "eft48", "eft49",
        "eft50", "eft51", "eft52", "eft53", "eft54",
        "eft55", "eft56", "eft57", "eft58", "eft59",
        "eft6", "eft60", "eft61", "eft63", "eft64",
        "eft65", "eft66", "eft67", "eft68", "eft69",
        "eft7", "eft70", "eft71", "eft72", "eft73",
        "eft74", "eft75", "eft77", "eft78", "eft79",
        "eft8", "eft80", "eft81", "eft82", "eft83",
        "eft84", "eft9", "eft_crow", "ex1", "ex2",
        "ex3", "ex4", "f0", "f1", "f10",
        "f11", "f12", "f13", "f14", "f15",
        "f16", "f2", "f3", "f4", "f5",
        "f6", "f7", "f8", "f9", "faceSleep",
        "head1", "head10", "head2", "head3", "head4",
        "head5", "head6", "head7", "head8", "head9",
        "i_baijiu", "i_bingdiaoxiang", "i_chuan1", "i_chuan2", "i_chuang",
        "i_chukou1", "i_daoju", "i_den", "i_diaoxiang", "i_dibiao",
        "i_dunpai", "i_fang5", "i_fang7", "i_fang9", "i_feixu",
        "i_guadao", "i_hongjiu", "i_hua", "i_huang", "i_huapen",
        "i_jian", "i_jiaxi", "i_jin", "i_jiubei", "i_liguli",
        "i_likaerduo", "i_louti", "i_lupai", "i_lvguan", "i_mu1",
        "i_mu2", "i_nisita", "i_paifang", "i_peng", "i_shu1",
        "i_shu2", "i_shugui", "i_shuichi", "i_shuzhuangtai", "i_tanzi",
        "i_wanchu", "i_wangzuo", "i_weiersaili", "i_xiyipen", "i_yijia",
        "i_zhuangbeidian", "i_zhuozi", "mapMark", "mg_bg0", "mg_bomb",
        "mg_bombEft", "mg_clock", "mg_eft_flash", "mg_i_leaf", "mg_i_lion",
        "mg_i_monkey", "mg_i_sheep0", "mg_i_sheep1", "mg_i_squirrel", "mg_items",
        "mg_num", "mg_result", "mg_time", "mg_word", "money",
        "more_arrow", "more_line", "more_word", "opening", "r0",
        "r1", "r2", "s0", "s1", "s10",
        "s11", "s12", "s13", "s14", "s15",
        "s16", "s17", "s18", "s19", "s2",
        "s20", "s21", "s22", "s23", "s24",
        "s25", "s26", "s27", "s29", "s3",
        "s4", "s5", "s6", "s7", "s8",
        "s9", "sp", "ui_back", "ui_backtuan", "ui_bagTitle",
        "ui_bar", "ui_bar1", "ui_bgsmall", "ui_box10", "ui_box7",
        "ui_box_6", "ui_choicebox", "ui_classroom", "ui_confirm", "ui_dec",
        "ui_equIcon", "ui_expline", "ui_head", "ui_headSel", "ui_info",
        "ui_info1", "ui_jiantou", "ui_levnum", "ui_line1", "ui_line2",
        "ui_linenum", "ui_mainbox", "ui_menuarray", "ui_menuarray1", "ui_menubg",
        "ui_menubgframe", "ui_menuIcon", "ui_midmenu_2", "ui_mmsel", "ui_more",
        "ui_name", "ui_num", "ui_scrollHead", "ui_scrollPoint", "ui_scrollRec",
        "ui_sel", "ui_selection", "ui_subselection", "ui_titleBox", "ui_updateTitle",
        "ui_upSel", "ui_valueTile2", "ui_wing", "ui_word", "w_cloud",
        "w_rain", "worldmap", "worldmap1", "s30", "ui_out"
    };
    /**
     * Parallel to imageNames; a null entry means not yet loaded, released, or a load that failed.
     */
    private static Image imageCache[] = new Image[imageNames.length];

	static
	{
		// sine tables (unused): per 10 degrees scaled by 1000, per degree scaled by 65536
		int sinTable10[] = {0, 174, 342, 500, 643, 766, 866, 940, 985, 1000};
		int sinTable[] = {0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961,
				18064, 19160, 20251, 21336, 22414, 23486, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772, 32767,
				33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695, 45525, 46340,
				47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175, 56755,
				57319, 57864, 58393, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997, 63302,
				63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496, 65526, 65536};
	}

	/**
	 * Loads on first request and caches the result; a failed load leaves the entry null, so the
	 * next call tries again. id must lie in 0..imageNames.length-1.
	 */
	public static Image getImage(int id)
	{
		if (imageCache[id] == null)
		{
			imageCache[id] = loadImage(imageNames[id]);
		}
		return imageCache[id];
	}

	/**
	 * Any exception is printed together with the name, and null is returned to the caller instead
	 * of an image.
	 */
	private static Image loadImage(String name)
	{
		try
		{
			return Image.createImage("/images/" + name + ".png");
		}
		catch (Exception e)
		{
			System.out.println("imgName:" + name);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only drops the cached reference; the next getImage for this id reloads the file.
	 */
	public static void releaseImage(int id)
	{
		imageCache[id] = null;
	}

	/**
	 * Nulls every cache entry whose index is not listed, e.g. ids {3, 5} keep "bomb" and "box_1"
	 * and release all the others; an empty array releases everything, and out-of-range ids simply
	 * never match.
	 */
	public static void releaseImagesExcept(int ids[])
	{
		for (int i = 0; i < imageCache.length; i++)
		{
			boolean release = true;
			for (int j = 0; j < ids.length; j++)
				if (ids[j] == i)
				{
					release = false;
					break;
				}

			if (release)
				imageCache[i] = null;
		}


	}
	
    /**
     * Groups of package images filled by loadPackedImages; drawImage maps an id of 400 or more to
     * group id/400 and entry id%400, so 805 reads group 2, entry 5, and ids 400–799 and 800–1199
     * reach groups 1 and 2.
     */
    private static Image packedImages[][] = new Image[3][];
	
	/**
	 * Same keep-list rule as releaseImagesExcept, applied to whole groups rather than single
	 * images.
	 */
	public static void releasePackedImagesExcept(int ids[]){
		for (int i = 0; i < packedImages.length; i++){
			boolean release = true;
			for (int j = 0; j < ids.length; j++){
				if (ids[j] == i){
					release = false;
					break;
				}
			}
			if (release){
				packedImages[i] = null;
			}
		}
	}

    //</editor-fold>
    
    //<editor-fold defaultstate="collapsed" desc="队列">
    private static int writeIndex = 0;
	/**
	 * Capacity of every per-slot array below and of the queue itself.
	 */
	private static final int MAX_SIZE = 1000;
    /**
     * Slot numbers in submission order; drawing them in this order makes later entries paint over
     * earlier ones.
     */
    public static int queue[] = new int[MAX_SIZE];//渲染队列
	/**
	 * queue() indexes queue with this count, so it has to be reset before it reaches MAX_SIZE.
	 */
	public static short size = 0; //渲染队列的大小
	/**
	 * Per-slot attributes: srcX/srcY/width/height give the source region of an image,
	 * boxWidth/boxHeight the size of a shape, and arcWidth/arcHeight the corner sizes of a round
	 * rectangle or, for an arc, its start angle and sweep.
	 */
	private static short //其他属性队列
	        srcX[] = new short[MAX_SIZE],
            srcY[] = new short[MAX_SIZE],
            width[] = new short[MAX_SIZE], 
            height[] = new short[MAX_SIZE], 
            x[] = new short[MAX_SIZE], 
            y[] = new short[MAX_SIZE],
            boxWidth[] = new short[MAX_SIZE], 
            boxHeight[] = new short[MAX_SIZE],
            arcWidth[] = new short[MAX_SIZE], 
            arcHeight[] = new short[MAX_SIZE],
            imgId[] = new short[MAX_SIZE];
	/**
	 * Package-visible so code outside this class can read the duration stored for each slot.
	 */
	static short dur[] = new short[MAX_SIZE];
	/**
	 * The byte id given to queueRect and queueArc is stored as the type unchanged, so passing 0, 1
	 * or 2 selects round rect, rect or arc; queueText always stores TYPE_TEXT and queueBoxRect
	 * TYPE_BAR.
	 */
	private static final byte TYPE_ROUND_RECT = 0,
	                          TYPE_RECT = 1,
                              TYPE_ARC = 2,
                              TYPE_TEXT = 4,
                              TYPE_IMAGE = 5,
                              TYPE_BAR = 80;
	/**
	 * Graphics anchor flags: 20 is TOP|LEFT, 36 is BOTTOM|LEFT and 33 is BOTTOM|HCENTER.
	 */
	private static int anchor[] = new int[MAX_SIZE];
	/**
	 * Codes 0 to 3, which drawImage turns into none, mirror, mirror-rotate-180 and rotate-180.
	 */
	private static byte transform[] = new byte[MAX_SIZE];
	private static boolean filled[] = new boolean[MAX_SIZE];
	private static int color[] = new int[MAX_SIZE];
	/**
	 * Holds the string only until drawImage has drawn it.
	 */
	private static String text[] = new String[MAX_SIZE];
	private static byte type[] = new byte[MAX_SIZE];
    //</editor-fold>
    
	//<editor-fold defaultstate="collapsed" desc="入队和出队">
	// each frame part is 5 entries: rect index, x, y, mirrored x, transform
	public static void queueFrame(short imgId, byte frames[][], byte rects[][], int _x, int _y, int frame,
	                              boolean flip, int _dur)
	{
		// Each part goes to the byte-rect queueImage with anchor 36. Flipping takes the x from
		// offset 3 instead of 1 and XORs the transform with 1, swapping 0↔1 and 2↔3. For example,
		// part {2, -10, 0, 4, 0} at _x = 100 queues x 90 with transform 0, or x 104 with transform
		// 1 when flipped.
		byte parts[] = frames[frame];
		for (int i = 0; i < parts.length; i += 5)
		{
			queueImage(imgId, _x + parts[i + (flip ? 3 : 1)], _y + parts[i + 2], rects[parts[i]], 36,
					(byte) (flip ? parts[i + 4] ^ 1 : parts[i + 4]), _dur);
		}
	}

	public static void queueFrame(short imgId, short frames[][], byte rects[][], int _x, int _y, int frame,
	                              boolean flip, int _dur)
	{
		// Same layout as the byte table; parts[i] still indexes a byte rect list, so its values
		// are read as unsigned.
		short parts[] = frames[frame];
		for (int i = 0; i < parts.length; i += 5)
		{
			queueImage(imgId, _x + parts[i + (flip ? 3 : 1)], _y + parts[i + 2], rects[parts[i]], 36,
					(byte) (flip ? parts[i + 4] ^ 1 : parts[i + 4]), _dur);
		}
	}

	// always draws the first frame of image 52 with duration 256; imgId, frame, flip and _dur are ignored
	public static void queueFrame(short imgId, short frames[][], short rects[][], int _x, int _y, int frame,
	                              boolean flip, int _dur)
	{
		short parts[] = frames[0];
		for (int i = 0; i < parts.length; i += 5)
		{
			// The short rect overload copies source values as they are, without the unsigned
			// conversion used for byte rects.
			queueImage(52, _x + parts[i + 1], _y + parts[i + 2], rects[parts[i]], 36, (byte) parts[i + 4], 256);
		}
	}
    
    public static void queueRect(byte _id, int _x, int _y, int _width, int _height, boolean fill,
                                 int _anchor, int _color, int _dur)
	{
		// Off-screen requests take no slot; with isVisible, only anchors 20 and 36 ever get
		// queued.
		if (!isVisible(_x, _y, _width, _height, _anchor))
		{
			return;
		}
		// Coordinates are world positions narrowed to short; drawImage subtracts the view origin
		// later.
		type[writeIndex] = _id;
		x[writeIndex] = (short) _x;
		y[writeIndex] = (short) _y;
		boxWidth[writeIndex] = (short) _width;
		boxHeight[writeIndex] = (short) _height;
		anchor[writeIndex] = _anchor;
		color[writeIndex] = _color;
		filled[writeIndex] = fill;
		dur[writeIndex] = (short) _dur;
		queue();
	}
    
    // always filled and anchored at 20; visible and _anchor are ignored
    public static void queueArc(byte _id, int _x, int _y, int _width, int _height, int startAngle,
								int arcAngle, boolean visible, int _anchor, int _color, int _dur)
	{
		// The box is tested as top-left anchored, matching the anchor stored below.
		if (!isVisible(_x, _y, _width, _height, 20))
		{
			return;
		}
		type[writeIndex] = _id;
		x[writeIndex] = (short) _x;
		y[writeIndex] = (short) _y;
		boxWidth[writeIndex] = (short) _width;
		boxHeight[writeIndex] = (short) _height;
		// The angle fields reuse the round-rect corner arrays, and drawImage passes them to
		// fillArc as start angle and sweep in degrees.
		SpriteRenderer.arcWidth[writeIndex] = (short) startAngle;
		SpriteRenderer.arcHeight[writeIndex] = (short) arcAngle;
		filled[writeIndex] = true;
		anchor[writeIndex] = 20;
		color[writeIndex] = _color;
		dur[writeIndex] = (short) _dur;
		queue();
	}
	
    // covers the whole screen with a fixed duration; _width, _height and _dur are ignored
    public static void queueBoxRect(int _x, int _y, int _width, int _height, int _color, int _dur)
	{
		// There is no visibility test here, so this entry is always queued; drawImage never reads
		// the anchor for this type.
		type[writeIndex] = TYPE_BAR;
		x[writeIndex] = (short) _x;
		y[writeIndex] = (short) _y;
        boxWidth[writeIndex] = 240;
        boxHeight[writeIndex] = 320;
		color[writeIndex] = _color;
		dur[writeIndex] = 4899;
		queue();
	}
    
    public static void queueText(byte _id, String _text, int _x, int _y, int _anchor,
                                 int _color, int _dur)
	{
		// Text is queued without a visibility test because its size is not known here.
		text[writeIndex] = _text;
		type[writeIndex] = TYPE_TEXT;
		x[writeIndex] = (short) _x;
		y[writeIndex] = (short) _y;
		anchor[writeIndex] = _anchor;
		color[writeIndex] = _color;
		dur[writeIndex] = (short) _dur;
		queue();
	}
    
    public static void queueOutlineText(byte id, String txt, int _x, int _y, int _anchor,
                                        int _outlineColor, int _textColor, int _dur)
   	{
        // Four outline copies shifted one pixel left, right, up and down come first, then the text
        // colour at the centre, so it lands on top; each call uses five slots.
        queueText(id, txt, (int) (_x + 1), (int) _y, _anchor, _outlineColor, _dur);
		queueText(id, txt, (int) (_x - 1), (int) _y, _anchor, _outlineColor, _dur);
		queueText(id, txt, (int) _x, (int) (_y + 1), _anchor, _outlineColor, _dur);
		queueText(id, txt, (int) _x, (int) (_y - 1), _anchor, _outlineColor, _dur);
		queueText(id, txt, (int) _x, (int) _y, _anchor, _textColor, _dur);
   	}
    
    public static void queueImage(int imgId, int _x, int _y, int _anchor, byte trans, int _dur)
	{
		// getImage loads the image if it is not cached yet, so queueing can trigger resource I/O.
		if (!isVisible(_x, _y, getImage(imgId).getWidth(), getImage(imgId).getHeight(), _anchor))
		{
			return;
		}
		SpriteRenderer.imgId[writeIndex] = (short) imgId;
		type[writeIndex] = TYPE_IMAGE;
		x[writeIndex] = (short) _x;
		y[writeIndex] = (short) _y;
		// The source region is the whole image, starting at its top-left corner.
		srcX[writeIndex] = 0;
		srcY[writeIndex] = 0;
		SpriteRenderer.width[writeIndex] = (short) getImage(imgId).getWidth();
		SpriteRenderer.height[writeIndex] = (short) getImage(imgId).getHeight();
		anchor[writeIndex] = _anchor;
		transform[writeIndex] = trans;
		dur[writeIndex] = (short) _dur;
		type[writeIndex] = TYPE_IMAGE;
		queue();
	}
    
    public static void queueImage(int imgId, int _x, int _y, int cdx, int cdy, int cwidth, int cheight, int _anchor, byte transform, int _dur)
	{
		// Visibility uses the region size rather than the full image size.
		if (!isVisible(_x, _y, cwidth, cheight, _anchor))
		{
			return;
		}
		SpriteRenderer.imgId[writeIndex] = (short) imgId;
		type[writeIndex] = TYPE_IMAGE;
		x[writeIndex] = (short) _x;
		y[writeIndex] = (short) _y;
		srcX[writeIndex] = (short) cdx;
		srcY[writeIndex] = (short) cdy;
		SpriteRenderer.width[writeIndex] = (short) cwidth;
		SpriteRenderer.height[writeIndex] = (short) cheight;
		SpriteRenderer.anchor[writeIndex] = _anchor;
		SpriteRenderer.transform[writeIndex] = transform;
		dur[writeIndex] = (short) _dur;
		type[writeIndex] = TYPE_IMAGE;
		queue();
	}
    
    // imageRect: source x, source y, width, height
    public static void queueImage(int imgId, int _x, int _y, short imageRect[], int _anchor, byte transform, int _dur)
	{
		// The short rect values are copied as they are, so source coordinates up to 32767 are
		// possible.
		if (!isVisible(_x, _y, imageRect[2], imageRect[3], _anchor))
		{
			return;
		}
		SpriteRenderer.imgId[writeIndex] = (short) imgId;
		type[writeIndex] = TYPE_IMAGE;
		x[writeIndex] = (short) _x;
		y[writeIndex] = (short) _y;
		srcX[writeIndex] = imageRect[0];
		srcY[writeIndex] = imageRect[1];
		SpriteRenderer.width[writeIndex] = imageRect[2];
		SpriteRenderer.height[writeIndex] = imageRect[3];
		anchor[writeIndex] = _anchor;
		SpriteRenderer.transform[writeIndex] = transform;
		dur[writeIndex] = (short) _dur;
		type[writeIndex] = TYPE_IMAGE;
		queue();
	}
    
    public static void queueImage(int imgId, int cdx, int cdy, byte imageRect[], int _anchor, byte transform, int _dur)
	{
		if (!isVisible(cdx, cdy, imageRect[2], imageRect[3], _anchor))
		{
			return;
		}
		SpriteRenderer.imgId[writeIndex] = (short) imgId;
		type[writeIndex] = TYPE_IMAGE;
		x[writeIndex] = (short) cdx;
		y[writeIndex] = (short) cdy;
		// Rect bytes are read unsigned, so -56 becomes 200, which lets byte tables address source
		// positions from 0 to 255.
		srcX[writeIndex] = (short) unsignedByte(imageRect[0]);
		srcY[writeIndex] = (short) unsignedByte(imageRect[1]);
		SpriteRenderer.width[writeIndex] = (short) unsignedByte(imageRect[2]);
		SpriteRenderer.height[writeIndex] = (short) unsignedByte(imageRect[3]);
		SpriteRenderer.anchor[writeIndex] = _anchor;
		SpriteRenderer.transform[writeIndex] = transform;
		dur[writeIndex] = (short) _dur;
		type[writeIndex] = TYPE_IMAGE;
		queue();
	}
    
    public static void queueImage(int imgId, int cdx, int cdy, int imageRect[], int _anchor, byte transform, int _dur)
	{
		if (!isVisible(cdx, cdy, imageRect[2], imageRect[3], _anchor))
		{
			return;
		}
		SpriteRenderer.imgId[writeIndex] = (short) imgId;
		type[writeIndex] = TYPE_IMAGE;
		x[writeIndex] = (short) cdx;
		y[writeIndex] = (short) cdy;
		// Int rect values are narrowed to short.
		srcX[writeIndex] = (short) imageRect[0];
		srcY[writeIndex] = (short) imageRect[1];
		SpriteRenderer.width[writeIndex] = (short) imageRect[2];
		SpriteRenderer.height[writeIndex] = (short) imageRect[3];
		SpriteRenderer.anchor[writeIndex] = _anchor;
		SpriteRenderer.transform[writeIndex] = transform;
		dur[writeIndex] = (short) _dur;
		type[writeIndex] = TYPE_IMAGE;
		queue();
	}

	// only anchors 20 (top-left) and 36 (bottom-left) are checked; any other anchor is treated as off screen
	private static boolean isVisible(int _x, int _y, int _width, int _height, int _anchor)
	{
		// World coordinates are turned into screen ones by subtracting the view origin, and the
		// box must overlap the 240x320 screen; for anchor 36, y is the bottom edge. Example with
		// view (0, 0): anchor 36, y = 330 and height 20 passes because 330 < 340, leaving its top
		// at 310, inside the screen.
		switch (_anchor)
		{
			case 20:
				if (_x - MapRenderer.viewX > -_width && _x - MapRenderer.viewX < 240
						&& _y - MapRenderer.viewY > -_height && _y - MapRenderer.viewY < 320)
				{
					return true;
				}
				break;
			case 36:
				if (_x - MapRenderer.viewX > -_width && _x - MapRenderer.viewX < 240
						&& _y - MapRenderer.viewY > 0 && _y - MapRenderer.viewY < _height + 320)
				{
					return true;
				}
				break;
			default:
				break;
		}
		return false;
	}
    
    /**
     * Draws a single slot whose index is taken from queue; all shape and text branches reset the
     * clip to the full screen before drawing.
     */
    public static void drawImage(Graphics g, int index)
	{
		int drawX = x[index] - MapRenderer.viewX;
		int drawY = y[index] - MapRenderer.viewY;
		switch (type[index])
		{
			case TYPE_TEXT:
				String s = text[index];
                // For anchor 33 the y is moved down by half of HudState.fontHeight before drawing.
                if (anchor[index] == 33)
                {
                    drawY += HudState.fontHeight/2;
                }
				g.setClip(0, 0, 240, 320);
				g.setColor(color[index]);
				
				g.drawString(s, drawX, drawY, anchor[index]);
                // Clearing the reference frees the string once it has been drawn.
                text[index] = null;
				break;
			case TYPE_IMAGE:
				int short_id = imgId[index],
                    cdX = srcX[index],
					cdY = srcY[index],
					cdWidth = width[index],
					cdHeight = height[index],
					_anchor = anchor[index],
					_transform = transform[index];
				Image img;
                // Ids of 400 and above come from the package groups, and lower ids from the named
                // cache.
                if (short_id >= 400)
                {
                    img = packedImages[short_id/400][short_id%400];
                }
                else
                {
                    img = getImage(short_id);
                }
				// Any transform code outside 1 to 3 draws without a transform.
				int trans = Sprite.TRANS_NONE;
				switch (_transform)
				{
					case 1:
						trans = Sprite.TRANS_MIRROR;
						break;
					case 2:
						trans = Sprite.TRANS_MIRROR_ROT180;
						break;
					case 3:
						trans = Sprite.TRANS_ROT180;
						break;
					default:
						break;
				}
				// An empty or negative region draws nothing.
				if (cdX < 0 || cdY < 0 || cdWidth <= 0 || cdHeight <= 0)
				{
					break;
				}
				// The region is clamped to the image bounds so drawRegion gets a region that fits;
				// for example, a 100-pixel-wide image with cdX 90 and cdWidth 20 draws only 10
				// columns.
				if (cdX + cdWidth > img.getWidth())
				{
					cdWidth = img.getWidth() - cdX;
				}
				if (cdY + cdHeight > img.getHeight())
				{
					cdHeight = img.getHeight() - cdY;
				}
				g.drawRegion(img, cdX, cdY, cdWidth, cdHeight, trans, drawX, drawY, _anchor);
				break;
			case TYPE_ROUND_RECT:
				g.setClip(0, 0, 240, 320);
				int rectCdy = drawY;
				// Any anchor other than 20 treats y as the bottom edge, so with y 200 and height
				// 30 the rectangle starts at 170.
				if (anchor[index] != 20)
				{
					rectCdy = drawY - boxHeight[index];
				}
				g.setColor(color[index]);
				if (filled[index])
				{
					g.fillRoundRect(drawX, rectCdy, boxWidth[index], boxHeight[index], arcWidth[index], arcHeight[index]);
				}
				else
				{
					g.drawRoundRect(drawX, rectCdy, boxWidth[index], boxHeight[index], arcWidth[index], arcHeight[index]);
				}
				break;
			case TYPE_ARC:
				g.setClip(0, 0, 240, 320);
				int arcCdy = drawY;
				if (anchor[index] != 20)
				{
					arcCdy = drawY - boxHeight[index];
				}
				g.setColor(color[index]);
				if (filled[index])
				{
					g.fillArc(drawX, arcCdy, boxWidth[index], boxHeight[index], arcWidth[index], arcHeight[index]);
				}
				else
				{
					g.drawArc(drawX, arcCdy, boxWidth[index], boxHeight[index], arcWidth[index], arcHeight[index]);
				}
				break;
			case TYPE_RECT:
				g.setClip(0, 0, 240, 320);
				int rectCdy2 = drawY;
				if (anchor[index] != 20)
				{
					rectCdy2 = drawY - boxHeight[index];
				}
				g.setColor(color[index]);
				if (filled[index])
				{
					g.fillRect(drawX, rectCdy2, boxWidth[index], boxHeight[index]);
				}
				else
				{
					g.drawRect(drawX, rectCdy2, boxWidth[index], boxHeight[index]);
				}
				break;
			case TYPE_BAR:
				// one row of the color, repeated for every line (scan length 0)
				int matrix[] = new int[boxWidth[index]];
				for (int i = 0; i < matrix.length; i++)
				{
					matrix[i] = color[index];
				}
				// processAlpha is true, so the top byte of the colour acts as alpha and the
				// overlay can be translucent.
				g.drawRGB(matrix, 0, 0, drawX, drawY, boxWidth[index], boxHeight[index], true);
				break;
		}
	}

	public static boolean testBit(short value, byte bit)
	{
		// Bit 0 is the least significant bit; for example, value 6 with bit 1 gives 3 & 1 = 1, so
		// the result is true. The shift sign-extends, so for negative values, bits above 15 read
		// as 1.
		if ((value >> bit & 1) == 1)
		{
			return true;
		}
		return false;
	}
    
    /**
     * Layout read: short 'A', short entry count, each name as a length byte plus UTF-8 bytes, then
     * a start/end int pair per entry, then the data. Each requested name is matched to its package
     * index, the indices are sorted, and the data is read forward once, skipping gaps. A name not
     * found in the package keeps index 0.
     */
    public static void loadPackedImages(String names[], int id){
		DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/imgMapPackage.dat"));
        String imageNames[] = null;
		short imagesCount = 0;
        try {
            char magic;
            // On a header mismatch the method returns before packedImages[id] is touched.
            if ((magic = (char) readShort(is)) == 'A') {
                short nImages;
                imagesCount = nImages = readShort(is);
                imageNames = new String[nImages];
                byte bytes[];
				 for (int i = 0; i < imageNames.length; i++)
				{
					bytes = new byte[is.read()];
					is.readFully(bytes);
					imageNames[i] = new String(bytes, "UTF-8");
				}
            } else {
                System.out.println("map file format error");
				return;
            }
        } catch (Exception e) {
            e.printStackTrace();
		}
		// The previous contents of this group are dropped before the group is refilled.
		packedImages[id] = null;
        packedImages[id] = new Image[names.length];
        
        int youXiang[] = new int[names.length];
        int MySx[] = new int[names.length];

        for (int i = 0; i < names.length; i++)
        {
            int sx = 0;
            // If a name appears more than once in the package, the last matching index is the one
            // kept.
            for (int j = 0; j < imageNames.length; j++)
            {
                if (names[i].equals(imageNames[j]))
                {                    
                    MySx[i] = j;
                    sx = j;
                    youXiang[i] = sx;
                }
            }
        }
        
        // sort the entries by position in the package so the stream is read forward only
        for (int i = 0; i < youXiang.length; i++)
        {
            for (int j = i+1; j < youXiang.length; j++)
            {
                if (youXiang[i] > youXiang[j])
                {
                    // XOR swap in place; only strictly greater values are swapped, so equal
                    // indices stay where they are.
                    youXiang[i] ^= youXiang[j];
                    youXiang[j] ^= youXiang[i];
                    youXiang[i] ^= youXiang[j];
                }
            }
        }
        
		try
		{
            // inf[2k] is the start and inf[2k+1] the end of entry k, both counted from the byte
            // just after this table, which is why shift starts at 0.
            int inf[] = new int[imagesCount << 1];
			int shift, 
                skipSize;
            shift = 0;
            for (int i = 0; i < inf.length; i++)
            {
                inf[i] = readInt(is);
            }
 
            for (int i = 0; i < youXiang.length; i++)
            {
                int offset = inf[youXiang[i] << 1],
					compSize = inf[(youXiang[i] << 1) + 1] - offset;
                
                // Bytes to discard before this entry. Example: the first needed entry spans 100 to
                // 150, so 100 bytes are skipped, 50 are read and shift becomes 150; a next entry
                // starting at 400 then skips 250.
                skipSize = offset - shift;
                        
				byte bytes[];
				// Reading into a throwaway buffer serves as a skip that cannot stop early.
				is.readFully(new byte[skipSize]);
				is.readFully(bytes = new byte[compSize]);
                // The decoded image goes into the first requested position that maps to this
                // package index.
                for (int j = 0; j < MySx.length; j++)
                {
                    if (MySx[j] == youXiang[i])
                    {
                        packedImages[id][j] = Image.createImage(bytes, 0, bytes.length);
                        break;
                    }
                }
				shift = compSize + offset;
			}
            
            is.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }
    
    private static int readInt(InputStream is) throws IOException
	{
		// Big-endian: bytes 00 00 01 2C give 300.
		return is.read() << 24 | is.read() << 16 | is.read() << 8 | is.read();
	}
	
	private static short readShort(InputStream is) throws IOException
	{
		// Big-endian 16-bit value; bytes 00 41 give 65, which matches the 'A' header check.
		return (short) (is.read() << 8 | is.read());
	}
    
    private static void queue(){
        // writeIndex wraps at MAX_SIZE, so after 1000 entries new writes overwrite slot 0 onward.
        queue[size++] = writeIndex;
		if (++writeIndex == MAX_SIZE)
		{
			writeIndex = 0;
		}
    }
    
    private static int unsignedByte(byte b)
    {
        // Maps a signed byte to 0..255; for example, -1 becomes 255.
        return b < 0 ? b + 256 : b;
    }
	
    /**
     * Succeeds when Game.randomIndex(99) is below percent.
     */
    public static boolean rand(int percent)
    {
        if (Game.randomIndex(99) < percent)
        {
            return true;
        }
        return false;
    }
    
    // always a power of 10; the base argument is not used
    private static int pow10(int i, int pow)
    {
        // pow 3 gives 1000, and zero or a negative pow gives 1.
        int result = 1;
        for (int j = 0; j < pow; j++)
        {
        	result *= 10;
        }
        return result;
    }
    
    // mode 1 draws right-aligned from _x, any other mode left-aligned
    public static void queueNumber(int damage, int imgId, int row, int _x, int _y, int digitWidth, int digitHeight,
                                   int sep, int mode, int duration)
    {
        // Digits come from a strip laid out 0–9 left to right, one row per style, at column
        // digit*digitWidth. Right-aligned: the last digit goes at _x and the method recurses
        // leftward; 305 with width 8 and sep 1 puts 5 at 100, 0 at 91 and 3 at 82.
        if (mode == 1)
        {
            queueImage(imgId, _x, _y, damage%10*digitWidth, row*digitHeight, digitWidth, digitHeight, 36, (byte) 0x0, duration);
            if (damage/10 > 0)
            {
                queueNumber(damage/10, imgId, row, _x - digitWidth - sep, _y, digitWidth, digitHeight, sep, 1, duration);
            }
            return;
        }
        
        // Left-aligned, highest digit first: 305 gives length 3, then 3 at _x, 0 at _x+9 and 5 at
        // _x+18 (width 8, sep 1), with i reduced by each place value.
        int i = damage;
        int length = damageLength(damage);
        int offset = 0;
        for (int j = length - 1; j >= 0; j--)
        {
            queueImage(imgId, _x + offset, _y, i/pow10(10, j)*digitWidth, row*digitHeight, digitWidth, digitHeight, 36, (byte) 0x0, duration);
            i %= pow10(10, j);
            offset += digitWidth + sep;
        }
    }
    
    static int damageLength(int damage)
    {
        // Counts decimal digits: 0 gives 1 and 305 gives 3; values below 10, including negatives,
        // give 1.
        int length, div;
        length = 1;
        div = damage;
        while (div/10 > 0)
        {
            length++;
            div /= 10;
        }
        return length;
    }
    
    public static boolean overlap(int x1, int y1, int width1, int height1,
								  int x2, int y2, int width2, int height2)
	{
		// Both y values are bottom edges and are turned into top edges here; boxes that only touch
		// edges, such as x 0 width 10 against x 10, do not overlap.
		y1 -= height1;
		y2 -= height2;
		if (x1 >= x2 + width2 || x2 >= x1 + width1)
			return false;
		if (y1 >= y2 + height2 || y2 >= y1 + height1)
			return false;
		return true;
	}
    /**
     * The frame count is scaled by 1000 and divided by GameMIDlet.frameDelay.
     */
    public static int frameToMSeconds(int frame)
    {
        // Example: frameDelay 50 turns 20 frames into 400.
        return frame*1000 / GameMIDlet.frameDelay;
    }
    /**
     * Returns 1500/GameMIDlet.frameDelay whatever s is.
     */
    public static int msToFrame(int s)
    {
        // Example: frameDelay 100 gives 15.
        return 1500 / GameMIDlet.frameDelay;
    }
    
    // format: 'A', entry count, name list, then start/end offsets of each entry
    private static byte[] readData(String path,String mapName)
	{
        // Returns null on a bad header, when the name is not listed, or on any exception; the
        // stream is closed in finally in every case.
        DataInputStream is = new DataInputStream("".getClass().getResourceAsStream(path));
		String names[];
        byte b[] = null;
		int number = -1;
		
		try
		{
			char magic;
			if ((magic = (char) readShort(is)) != 'A')
			{
				System.out.println("map file format error");
				return null;
			}
			short nMaps;
			String maps[] = names = new String[nMaps = readShort(is)];
			byte bytes[];
			
			// All names are read even after a match so the stream reaches the offset table; the
			// last matching name wins.
			for (int i = 0; i < names.length; i++)
			{
				bytes = new byte[is.read()];
				is.readFully(bytes);
				maps[i] = new String(bytes, "UTF-8");
				if (maps[i].equals(mapName))
				{
					number = i;
				}
			}
			
			if (number == -1)
			{
				return null;
			}

			int index[] = new int[nMaps << 1];
			int uncomSize;
			for (int i = 0; i < nMaps; i++)
			{
				index[i << 1] = readInt(is);
				// The second slot keeps the entry's length (end minus start), narrowed to short.
				index[(i << 1) + 1] = (short) (readInt(is) - index[i << 1]);
			}

			int offset = index[number << 1];
			// Offsets count from the end of the table, so skipping offset bytes lands on the entry
			// start.
			is.readFully(new byte[offset]);
			is.readFully(bytes = new byte[uncomSize = index[(number << 1) + 1]]);
			is.close();
			b = bytes;
        }
        catch (Exception e)
        {
            return null;
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (Exception e)
            {
            }
        }
        return b;
            
    }
    
    public static byte[] readMapData(String mapName)
    {
        // Looks up the named entry in the map package.
        return readData("/map.dat", mapName);
    }
    
    public static byte[] readDeckData(String mapName)
    {
        // Looks up the named entry in the deck package.
        return readData("/deck.dat", mapName);
    }
    //</editor-fold>
}
