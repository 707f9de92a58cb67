/*
 * Runs the game's screen loop on a fixed 240 by 320 canvas. Each paint advances a state machine
 * keyed by the byte screen: the current state updates and queues sprites, text and rectangles into
 * SpriteRenderer, then the dialog or notice box is added and the queue is flushed in depth order.
 * Key presses are routed by the same state, but an open dialog or notice takes every key first. In
 * this class setState is where the state changes; it remembers the previous state and zeroes the
 * shared cursor, which the party menus, shops, popup offers and pay-point screens all use. Saving
 * writes the party and world into single-record RMS stores through DataOutputStream, and loadGame
 * reads them back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas. GameMIDlet repaints it every frameDelay ms, and each paint runs one whole
 * frame: the current state's update, its drawing into the SpriteRenderer queue, the flush of that
 * queue and the message box over it.
 *
 * States: 0 start-up loading, 1 title, 7 map, 11 choice box, 12 save prompt, 14 stage loading,
 * 19 battle, 20 battle entry, 21 battle under a popup offer, 40 party menu and its screens 41 bag,
 * 42 equipment, 43 skills, 44 talents, 45 status, 46 quest log, 53 item shop, 55 equipment shop,
 * 59 pay-point list, 60 pay-point screen, 70 mini game, 71 mini-game result.
 */
public class HudState extends Canvas {
    /**
     * The one canvas, set by the constructor; static helpers reach instance fields such as
     * frameStyle, talentSets and talentLevel through it.
     */
    static HudState instance;
    static Game game;
    static PayPointScreen pay;
    static SaveData saveData;

    /**
     * Current state number; paint and keyPressed both switch on it, and inside this class only
     * setState assigns it.
     */
    static byte screen;
    /**
     * State before the last setState; choiceKey returns to it when the choice box closes, so a
     * choice box opened from the map goes back to the map.
     */
    static byte lastState;
    /**
     * Counts paint calls, one per frame.
     */
    static int frameCount;
    /**
     * Countdown lowered by one at the end of each paint while it is positive; the shops ignore
     * keys while it is above 90.
     */
    static int timer;
    /**
     * Set to 0 on entering state 71; the result screen accepts keys only after it passes 20.
     */
    static int resultFrame;
    /**
     * Forced back to 0 at the end of every frame in which MapRenderer.inEnding is false.
     */
    static int endingOffset;
    /**
     * 1 while any dialog or notice waits to be dismissed, 0 once closeMessage has emptied them
     * all.
     */
    static int pauseCount;
    /**
     * Raised by a confirm key on the map and cleared by paint right after the next game.update, so
     * the update sees each confirm press once.
     */
    static boolean keyOk;
    /**
     * Result of the last choice box: the chosen row, or -1 when it was cancelled.
     */
    static int choice;
    /**
     * Row cursor shared by the title, save prompt, shops, pay list, party screens and popup offer;
     * setState puts it back to 0.
     */
    static int cursor;
    static short musicVolume = 60;    // music volume; 0 is music off
    static byte displayMode;

    // The choice box's title, options and cursor, and the ending narration (mode 5) in lines.
    static int mode;
    static String title;
    static String[] lines;
    static int choiceCursor;
    /**
     * Widest choice line in characters; drawChoice multiplies it by fontHeight to size the box.
     */
    static int width;
    static int height;
    /**
     * When true, key -7 closes the choice box with choice -1.
     */
    static boolean choiceCancelable;
    /**
     * Raised when the choice box closes by confirm or by cancel; nothing in this class clears it.
     */
    static boolean choiceMade;
    /**
     * Pending notices, each a String[] of lines; only element 0 is drawn, and it is removed when
     * dismissed.
     */
    private static Vector notices = new Vector();
    /**
     * Script dialog lines, wrapped at 11 characters and shown three at a time; null when no dialog
     * is open. It is served before any notice.
     */
    private static String[] dialog;
    private static String dialogName;
    /**
     * Index of the three-line page of dialog on show.
     */
    private static int dialogPage;

    /**
     * Pixel height of the medium system font, the row pitch of every list and box here.
     */
    static int fontHeight;
    /**
     * Base width added to the row widths of the battle item and shop lists.
     */
    static int listWidth;
    static final String[] equipNames = {"\u70c8\u7130\u4e4b\u5251", "\u5bd2\u51b0\u4e4b\u76fe", "\u75be\u98ce\u4e4b\u9774",
            "\u5927\u5730\u4e4b\u94e0", "\u661f\u8fb0\u4e4b\u6212"};
    static final String[] extraNames = {"\u52c7\u6c14\u5fbd\u7ae0", "\u667a\u6167\u5fbd\u7ae0", "\u5b88\u62a4\u5fbd\u7ae0",
            "\u75be\u901f\u5fbd\u7ae0", "\u5e78\u8fd0\u5fbd\u7ae0"};
    static PlayerRecord pendingItem;
    static boolean itemFlag;

    // Instance state the battle scene and Game read.
    short frameStyle = 263;       // ui_menubgframe, the border of every panel
    boolean paused;
    boolean fixedDrops;
    /**
     * Offer box shown in state 21; as an inner class it reads frameStyle of this canvas.
     */
    PopupMenu popupMenu = new PopupMenu();
    int phaseType;
    int slotIndex;
    byte[][] talentSets;          // talent ids of each talent set
    byte[][] ranges = new byte[4][2];   // {level, cap} of each talent of the set on screen
    private byte[] talentLevel;   // level of every talent id
    /**
     * Index of the selected row of shopEntries; drawShopMenu scrolls so it is visible, and the
     * battle purchase buys this row.
     */
    short selectedIndex;
    short itemCount;
    /**
     * Screen row of the selected entry in the five-row shop window; selectedIndex minus cursorRow
     * is the first entry drawn.
     */
    byte cursorRow;
    byte skillCursor;
    int scrollOffset;
    int focusState;
    /**
     * Count chosen in the battle quantity picker and passed to buy.
     */
    byte quantity;
    boolean skillUsable;
    /**
     * Raised by the battle's quantity picker; keyPressed consumes it in state 19 and makes the
     * purchase.
     */
    boolean quantityConfirmed;
    byte[][] shopEntries;         // {buyable, item id} rows of a shop list

    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Start-up step, advanced once per paint in state 0.
     */
    private static int loadStep;
    /**
     * Description lines of the selected row of a party screen or battle list; null hides them, and
     * at most four lines are drawn.
     */
    private static String[] info;
    /**
     * Item ids (state 53) or equipment ids (state 55) of the open shop, set through saveData.
     */
    private static byte[] shopIds;
    /**
     * Index of the shown party member; every use takes it modulo the party size, so it may keep
     * growing.
     */
    private static int member;

    public HudState() {
        // Full-screen mode gives the whole 240 by 320 area the layout below assumes; instance is
        // set before any static helper reads it.
        setFullScreenMode(true);
        instance = this;
        saveData = new SaveData();
        fontHeight = font.getHeight();
    }

    // ------------------------------------------------------------------ state machine

    static void setState(byte state) {
        lastState = screen;
        screen = state;
        cursor = 0;
        switch (state) {
            case 14:
                // Every way into the loader reloads the stage in Game.pendingState from step 0.
                game.stageLoadStep = 0;
                Game.reloadPending = true;
                break;
            case 20:
                MidiPlayer.playTrack(MidiPlayer.battleTrack, -1);
                break;
            case 71:
                resultFrame = 0;
                break;
            default:
                break;
        }
    }

    protected void paint(Graphics g) {
        frameCount++;
        // The clip and black fill cover the fixed 240 by 320 layout; everything else is drawn from
        // the queue at the end of the frame.
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setFont(font);
        // The volume setting goes to the playing track; music off stops it (MidiPlayer starts no track while off).
        if (MidiPlayer.volume != musicVolume) {
            MidiPlayer.setVolume(musicVolume);
            if (musicVolume == 0) {
                MidiPlayer.pause();
            } else {
                MidiPlayer.resume();
            }
        }
        // The view origin taken before the state runs; every screen position below is an offset
        // from it.
        int x = MapRenderer.viewX;
        int y = MapRenderer.viewY;
        switch (screen) {
            case 0:
                startUp(g);
                break;
            case 1:
                drawTitle();
                break;
            case 7:
                // mode is reset each map frame, so the ending narration of mode 5 shows only in
                // frames where it is set again.
                mode = 0;
                game.update();
                keyOk = false;
                // The state is checked again because game.update can move away from the map; the
                // map is drawn only when the state is still the map or the choice box.
                if (screen == 7 || screen == 11) {
                    game.render(g);
                    Game.updateFlash();
                }
                break;
            case 11:
                // The choice box and save prompt draw over the map scene without updating it, so
                // the world stands still behind them.
                game.renderScene(g);
                drawChoice(x, y);
                break;
            case 12:
                game.renderScene(g);
                drawMenu(new String[]{"\u4fdd\u5b58\u6e38\u620f", "\u7ee7\u7eed"}, x + 70, y + 120);
                break;
            case 14:
                SpriteRenderer.queueText((byte) 4, "\u52a0\u8f7d\u4e2d...", x + 120, y + 160, 17, 0xFFFFFF, 9000);
                // The loading text is queued every frame until game.tick returns true; then the
                // camera is set and the map takes over.
                if (game.tick()) {
                    game.refreshCamera();
                    setState((byte) 7);
                }
                break;
            case 20:
                // enterBattle leaves the battle waiting at -1; 0 is its opening line.
                game.enterBattle();
                Game.battle.setState((byte) 0);
                // Battle entry lasts a single frame: it moves straight to 19, so the next paint
                // updates the battle.
                setState((byte) 19);
                break;
            case 19:
            case 21:
                Game.battle.update();
                Game.battle.render();
                // State 21 keeps the battle running and drawn beneath the offer box.
                if (screen == 21) {
                    popupMenu.draw(x, y);
                }
                break;
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
                drawParty(x, y);
                break;
            case 53:
            case 55:
                game.renderScene(g);
                drawShop(x, y);
                break;
            case 59:
                drawPayList(x, y);
                break;
            case 60:
                pay.drawScreen(x, y);
                drawSoftKeys(0, 1, false);
                break;
            case 70:
                if (instance.paused) {
                    // While paused a separate update runs; the -6 key toggles paused in
                    // keyPressed.
                    game.updateMiniGamePaused();
                } else {
                    game.updateMiniGame();
                }
                game.renderMiniGame(x, y, 0);
                break;
            case 71:
                game.renderMiniGame(x, y, 0);
                game.renderResult(x, y, 0);
                break;
            default:
                break;
        }
        // The timer runs down after the state's work, once per frame.
        if (timer > 0) {
            timer--;
        }
        if (!MapRenderer.inEnding) {
            endingOffset = 0;
        }
        // The view origin is read again here because the state's update may have moved it.
        drawMessageBox(MapRenderer.viewX, MapRenderer.viewY);
        // Flushing last puts everything queued this frame, the message box included, on screen in
        // depth order.
        flush(g);
    }

    /** Draws the queue sorted by depth (stable, so equal depths keep their order), then empties it. */
    private static void flush(Graphics g) {
        int[] queue = SpriteRenderer.queue;
        short[] depth = SpriteRenderer.dur;
        // Insertion sort of the queued entries, comparing SpriteRenderer.dur at each entry's
        // index. Example: entries queued at depths 800, 9001, 800 come out as 800, 800, 9001, the
        // two 800s in the order they were queued.
        for (int i = 1; i < SpriteRenderer.size; i++) {
            int entry = queue[i];
            int j = i - 1;
            while (j >= 0 && depth[queue[j]] > depth[entry]) {
                queue[j + 1] = queue[j];
                j--;
            }
            queue[j + 1] = entry;
        }
        for (int i = 0; i < SpriteRenderer.size; i++) {
            SpriteRenderer.drawImage(g, queue[i]);
        }
        // Emptying the queue means each frame must queue all its content afresh.
        SpriteRenderer.size = 0;
    }

    /** Start-up behind a loading screen: the game, its tables, the party and the pay points. */
    private void startUp(Graphics g) {
        // The text is drawn straight to the Graphics, not queued, so it shows while the queue and
        // its tables are still being set up.
        g.setColor(0xFFFFFF);
        g.drawString("\u52a0\u8f7d\u4e2d...", 120, 160, Graphics.HCENTER | Graphics.TOP);
        // Each call runs one step and advances loadStep, so every step gets its own frame behind
        // the loading text.
        switch (loadStep++) {
            case 0:
                // Game must exist before any of the table loads in the following steps.
                game = new Game();
                break;
            case 1:
                game.loadFrameData();
                break;
            case 2:
                game.loadEquipment();
                game.loadItems();
                game.loadFighters();
                Game.loadTasks();
                game.loadSkills();
                game.loadTalents();
                break;
            case 3:
                // buildTalentSets reads Game.talents, so it follows step 2; loadPayState checks
                // the stored length against PayPointScreen.smsRemaining, so it comes after
                // PayPointScreen is built.
                buildTalentSets();
                game.initUnits();
                pay = new PayPointScreen();
                loadPayState();
                break;
            default:
                // Any call after step 3 goes to the title; loadStep keeps counting and is not
                // reset here.
                setState((byte) 1);
                break;
        }
    }

    protected void keyPressed(int key) {
        // An open dialog or notice takes every key: -5, 53 (Canvas.KEY_NUM5) and -6 turn its page
        // or dismiss it, and all other keys are dropped so nothing reaches the state beneath.
        if (dialog != null || !notices.isEmpty()) {
            if (key == -5 || key == 53 || key == -6) {
                closeMessage();
            }
            return;
        }
        switch (screen) {
            case 1:
                titleKey(key);
                break;
            case 7:
                mapKey(key);
                break;
            case 11:
                choiceKey(key);
                break;
            case 12:
                // Confirming on row 0 saves, and the same key then leaves for the map; row 1 only
                // leaves, and -7 leaves without saving.
                if (moveCursor(key, 2) && cursor == 0) {
                    saveGame();
                }
                if (isOk(key) || key == -7) {
                    setState((byte) 7);
                }
                break;
            case 19:
                Game.battle.onKey(key);
                if (quantityConfirmed) {
                    // The battle shop's picker only marks the confirmation; the purchase is made here.
                    quantityConfirmed = false;
                    buy(shopEntries[selectedIndex][1], quantity, true);
                    // The battle moves to its state 11 whether or not buy succeeded; a failed buy
                    // adds its notice instead.
                    Game.battle.setState((byte) 11);
                }
                break;
            case 21:
                popupMenu.key(key);
                break;
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
                partyKey(key);
                break;
            case 53:
            case 55:
                shopKey(key);
                break;
            case 59:
                payListKey(key);
                break;
            case 60:
                // -6 starts payment for the pay point on show; every other key goes to the
                // pay-point screen.
                if (key == -6) {
                    pay.startPayment(PayPointScreen.currentIndex);
                } else {
                    pay.handleKey(key);
                }
                break;
            case 70:
                if (key == -6) {
                    // -6 toggles the mini game's pause, and paint then runs the paused update.
                    instance.paused = !instance.paused;
                } else {
                    game.handleMiniGameKey(key);
                }
                break;
            case 71:
                // Keys do nothing until resultFrame passes 20; after that any key collects the
                // rewards, leaves the mini game and returns to the map.
                if (resultFrame > 20) {
                    game.collectRewards();
                    game.exitMiniGame();
                    setState((byte) 7);
                }
                break;
            default:
                break;
        }
    }

    protected void keyReleased(int key) {
        // Releasing any key on the map or in the mini game calls Game.triggerNpc, whatever the key
        // was.
        if (screen == 7 || screen == 70) {
            Game.triggerNpc();
        }
    }

    protected void hideNotify() {
        // Music pauses when the canvas is hidden; showNotify resumes it only if music is on.
        MidiPlayer.pause();
    }

    protected void showNotify() {
        if (musicVolume != 0) {
            MidiPlayer.resume();
        }
    }

    private static boolean isOk(int key) {
        // Confirm keys: -5, 53 (Canvas.KEY_NUM5) and -6.
        return key == -5 || key == 53 || key == -6;
    }

    /** Up and down move cursor over count entries; returns true for a confirm key. */
    private static boolean moveCursor(int key, int count) {
        // Up is -1 or 50 (KEY_NUM2), down -2 or 56 (KEY_NUM8), and both wrap. Adding count-1
        // instead of subtracting 1 keeps the result non-negative: cursor 0 of 5 moving up gives
        // (0+4)%5 = 4. count must be at least 1 for the modulo.
        if (key == -1 || key == 50) {
            cursor = (cursor + count - 1) % count;
        } else if (key == -2 || key == 56) {
            cursor = (cursor + 1) % count;
        }
        return isOk(key);
    }

    // ------------------------------------------------------------------ title and map

    private static String[] titleItems() {
        // The third label follows musicVolume, so toggling it in titleKey relabels the row on the
        // next frame.
        return new String[]{"\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f",
                musicVolume == 0 ? "\u97f3\u4e50:\u5173" : "\u97f3\u4e50:\u5f00", "\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f"};
    }

    private static void drawTitle() {
        int x = MapRenderer.viewX;
        int y = MapRenderer.viewY;
        // Depths 0 and 1 keep the backdrop and image 272 beneath the menu panel at 9000.
        SpriteRenderer.queueRect((byte) 1, x, y, 240, 320, true, 20, 0x102040, 0);
        SpriteRenderer.queueImage(272, x, y, 20, (byte) 0, 1);
        drawMenu(titleItems(), x + 70, y + 150);
    }

    private static void titleKey(int key) {
        // Acts only on a confirm key, using the row under cursor.
        if (!moveCursor(key, 5)) {
            return;
        }
        switch (cursor) {
            case 0:
                // A new game starts with every talent at level 0 in a fresh array sized to the
                // talent table.
                instance.talentLevel = new byte[Game.talents.length];
                Game.reset();
                Game.startBattle(Game.pendingState);
                break;
            case 1:
                // loadGame gives false both when no save exists and when reading it fails; either
                // way a notice is queued and the title stays.
                if (!loadGame()) {
                    addMessage(new String[]{"\u6ca1\u6709\u5b58\u6863"});
                }
                break;
            case 2:
                // Toggles between 60 and 0; paint passes the new value to MidiPlayer and pauses or
                // resumes music on the next frame.
                musicVolume = (short) (musicVolume == 0 ? 60 : 0);
                break;
            case 3:
                GameMIDlet.instance.openUrl(0);
                break;
            default:
                GameMIDlet.quit();
                break;
        }
    }

    private static void mapKey(int key) {
        // Every map key is dropped while Game.inputLocked is set, including the menu keys below.
        if (Game.inputLocked) {
            return;
        }
        if (key == -6) {
            if (!Game.lockMenu) {       // scripts lock the party menu with opcode 49
                setState((byte) 40);
            }
            return;
        }
        if (key == -7) {
            setState((byte) 59);
            return;
        }
        if (key == 48) {
            // [所向披靡] is usable only once its pay point (kind 4) has been granted.
            for (int i = 0; i < PayPointScreen.kindCodes.length; i++) {
                if (PayPointScreen.kindCodes[i] == 4 && !PayPointScreen.hasRemaining(i)) {
                    Game.fadeOut = !Game.fadeOut;
                }
            }
            return;
        }
        // Confirm keys raise keyOk for the next update and still go to Game.useNpc with all other
        // keys.
        if (isOk(key)) {
            keyOk = true;
        }
        Game.useNpc(key);
    }

    // ------------------------------------------------------------------ message box and choice

    /** Queues notices shown one after another, each until the player dismisses it. */
    static void addMessage(String[] text) {
        // A notice queued while a dialog is open waits until the dialog closes, because
        // drawMessageBox and closeMessage serve the dialog first.
        notices.addElement(text);
        pauseCount = 1;
    }

    /** Script dialog: speaker face and side, speaker name and text, shown until dismissed. */
    static void showMessage(int face, int side, String speaker, String text, boolean unused, boolean narration) {
        dialogName = speaker;
        // Replaces any open dialog and starts it at page 0, wrapped at 11 characters per line.
        dialog = wrapText(text, 11);
        dialogPage = 0;
        pauseCount = 1;
        Game.triggerNpc();
    }

    /** OK turns the dialog's page, then closes it, then the notices one by one. */
    private static void closeMessage() {
        if (dialog != null && (dialogPage + 1) * 3 < dialog.length) {
            dialogPage++;
            return;
        }
        if (dialog != null) {
            dialog = null;
        } else if (!notices.isEmpty()) {
            notices.removeElementAt(0);
        }
        // pauseCount stays 1 while any notice remains after the dialog or the first notice has
        // closed.
        pauseCount = notices.isEmpty() && dialog == null ? 0 : 1;
    }

    /**
     * The dialog or the first notice, else the ending narration (mode 5) that the map sets each
     * frame while its letterbox is closed.
     */
    private static void drawMessageBox(int x, int y) {
        String[] text;
        String name = null;
        int first = 0;
        if (dialog != null) {
            text = dialog;
            name = dialogName;
            first = dialogPage * 3;
        } else if (!notices.isEmpty()) {
            text = (String[]) notices.elementAt(0);
        } else if (mode == 5 && lines != null) {
            text = lines;
        } else {
            return;
        }
        int rows = Math.min(dialog != null ? 3 : text.length, text.length - first);
        int h = rows * (fontHeight + 4) + 16;
        // The box grows upward from a fixed bottom edge 310 pixels below the view top; each row
        // adds fontHeight+4 and 16 pixels pad it.
        int top = y + 310 - h;
        drawPanel((short) 240, instance.frameStyle, x + 5, top, 230, h, 0x284078, 9500);
        // The name tab sits just above the box, its width counting each character as fontHeight
        // pixels wide.
        if (name != null && name.length() > 0) {
            drawPanel((short) 241, instance.frameStyle, x + 5, top - fontHeight - 8, name.length() * fontHeight + 16,
                    fontHeight + 8, 0x2280B4, 9500);
            SpriteRenderer.queueText((byte) 4, name, x + 13, top - fontHeight - 4, 20, 0xFFFF00, 9501);
        }
        for (int i = 0; i < rows; i++) {
            SpriteRenderer.queueText((byte) 4, text[first + i], x + 120, top + 8 + i * (fontHeight + 4), 17, 0xFFFFFF, 9501);
        }
    }

    private static void drawChoice(int x, int y) {
        // Height fits the title row plus one row per option. Width is width characters of
        // fontHeight pixels plus 20: width 6 with fontHeight 16 gives 116 pixels, centred on
        // x+120.
        int h = (lines.length + 1) * (fontHeight + 6) + 12;
        int w = width * fontHeight + 20;
        drawPanel((short) 240, instance.frameStyle, x + 120 - w / 2, y + 100, w, h, 0x284078, 9000);
        SpriteRenderer.queueText((byte) 4, title, x + 120, y + 106, 17, 0xFFFF00, 9001);
        for (int i = 0; i < lines.length; i++) {
            SpriteRenderer.queueText((byte) 4, lines[i], x + 120, y + 112 + (i + 1) * (fontHeight + 6), 17,
                    i == choiceCursor ? 0xFFFFFF : 0x9549AF, 9001);
        }
    }

    private static void choiceKey(int key) {
        // Up and down wrap over the options like moveCursor, but move choiceCursor.
        if (key == -1 || key == 50) {
            choiceCursor = (choiceCursor + lines.length - 1) % lines.length;
        } else if (key == -2 || key == 56) {
            choiceCursor = (choiceCursor + 1) % lines.length;
        } else if (isOk(key) || (choiceCancelable && key == -7)) {
            choice = isOk(key) ? choiceCursor : -1;
            choiceMade = true;
            setState(lastState);
        }
    }

    /** Splits text into lines of at most n characters; a '\n' also starts a new line. */
    static String[] wrapText(String text, int n) {
        Vector out = new Vector();
        StringBuffer line = new StringBuffer();
        // Null or empty text yields an empty array.
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            // A full line is emitted before the next character is added, so lines reach exactly n
            // characters: with n = 11, 13 characters give lines of 11 and 2. A newline on a full
            // line emits it once, and a newline right after another emits an empty line.
            if (c == '\n' || line.length() == n) {
                out.addElement(line.toString());
                line.setLength(0);
            }
            if (c != '\n') {
                line.append(c);
            }
        }
        // A trailing partial line is kept; a trailing newline adds no empty line after it.
        if (line.length() > 0) {
            out.addElement(line.toString());
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    // ------------------------------------------------------------------ drawing helpers

    static void drawPanel(short image, short frame, int x, int y, int w, int h, int color, int z) {
        // A filled rectangle in color, then a white outline one pixel smaller at the same depth;
        // the stable flush keeps the outline over the fill.
        SpriteRenderer.queueRect((byte) 1, x, y, w, h, true, 20, color, z);
        SpriteRenderer.queueRect((byte) 1, x, y, w - 1, h - 1, false, 20, 0xFFFFFF, z);
    }

    static void drawBox(int type, int x, int y, int w, int h, int unused, int color, int z) {
        SpriteRenderer.queueRect((byte) type, x, y, w, h, true, 20, color, z);
    }

    static void drawItemRow(int unused, int y, int x, String name, byte count, boolean selected, int w) {
        // The highlight is two pixels larger on each side at depth 801, under the text at 802.
        if (selected) {
            SpriteRenderer.queueRect((byte) 1, x - 2, y - 2, w + 4, fontHeight + 4, true, 20, 0x2280B4, 801);
        }
        SpriteRenderer.queueText((byte) 4, name, x, y, 20, 0xFFFFFF, 802);
        // The count is right-aligned at x+w (anchor 24 is TOP|RIGHT) and shown only when positive.
        if (count > 0) {
            SpriteRenderer.queueText((byte) 4, "x" + count, x + w, y, 24, 0xFFFFFF, 802);
        }
    }

    static void drawBackdrop() {
        // Depth 790 keeps the backdrop under the party and list text at 800 and above.
        SpriteRenderer.queueRect((byte) 1, MapRenderer.viewX, MapRenderer.viewY, 240, 320, true, 20, 0x102040, 790);
    }

    static void drawFrame(int x, int y, int z) {
        SpriteRenderer.queueRect((byte) 1, x + 2, y + 2, 235, 315, false, 20, 0xFFFFFF, z);
    }

    static void drawFaceFrame(int x, int y, int id, int z) {
        SpriteRenderer.queueRect((byte) 1, x, y, 44, 44, false, 20, 0xFFFF00, z);
    }

    static void drawScrollBar(int x, int y, int position, int total, int h, int z) {
        // The 10-pixel thumb travels over h-10 pixels. Example with h 100 and total 5: position 0
        // is at y, position 4 at y + 90*4/4 = y+90, flush with the bottom. With total 1 or less
        // only the track is drawn, which also keeps total-1 from being zero.
        SpriteRenderer.queueRect((byte) 1, x, y, 4, h, true, 20, 0x404040, z);
        if (total > 1) {
            SpriteRenderer.queueRect((byte) 1, x, y + (h - 10) * position / (total - 1), 4, 10, true, 20, 0xFFFFFF, z);
        }
    }

    /** Soft-key labels: 0 确定, 1 返回, 2 菜单, 3 商城. */
    static void drawSoftKeys(int left, int right, boolean unused) {
        String[] words = {"\u786e\u5b9a", "\u8fd4\u56de", "\u83dc\u5355", "\u5546\u57ce"};
        // A negative index leaves that side blank.
        drawText(left < 0 ? "" : words[left], right < 0 ? "" : words[right]);
    }

    static void drawText(String left, String right) {
        int x = MapRenderer.viewX;
        int y = MapRenderer.viewY;
        // Anchor 36 is BOTTOM|LEFT and 40 BOTTOM|RIGHT, so the labels sit in the bottom corners;
        // depth 9800 puts them over every panel here.
        SpriteRenderer.queueText((byte) 4, left, x + 3, y + 318, 36, 0xFFFFFF, 9800);
        SpriteRenderer.queueText((byte) 4, right, x + 237, y + 318, 40, 0xFFFFFF, 9800);
    }

    static void drawBackground(int x, int y, int z) {
        SpriteRenderer.queueRect((byte) 1, x, y, 240, 320, true, 20, 0xE0E0C0, z);
    }

    /** Starts a full-screen UI frame: nothing of the map is drawn under it. */
    static void beginFrame() {
        // Anything already queued this frame, the map included, is dropped; only what is queued
        // afterwards is drawn.
        SpriteRenderer.size = 0;
    }

    /** Hides the map HUD for this frame: the soft-key labels and the notice queue. */
    static void clear() {
        // The black strip covers the bottom 20 pixels at depth 9001; as the flush draws in
        // ascending depth, it hides entries of lower depth and those at 9001 queued before it.
        SpriteRenderer.queueRect((byte) 1, MapRenderer.viewX, MapRenderer.viewY + 300, 240, 20, true, 20, 0, 9001);
    }

    private static void drawMenu(String[] items, int x, int y) {
        // The panel is 100 pixels wide with one row of fontHeight+6 per item plus 10; anchor 17 is
        // HCENTER|TOP, so each row centres on x+50, and the row at cursor is yellow.
        drawPanel((short) 240, instance.frameStyle, x, y, 100, items.length * (fontHeight + 6) + 10, 0x284078, 9000);
        for (int i = 0; i < items.length; i++) {
            SpriteRenderer.queueText((byte) 4, items[i], x + 50, y + 6 + i * (fontHeight + 6), 17,
                    i == cursor ? 0xFFFF00 : 0xFFFFFF, 9001);
        }
    }

    final void drawMemberStats(int x, int y, int z) {
        // Shows the battle's active own unit, with the text above y (offsets -46 and -30) and to
        // the right of x.
        Unit unit = Game.battle.ownUnits[Game.battle.activeSlot];
        SpriteRenderer.queueText((byte) 4, unit.name + " Lv" + unit.level, x + 52, y - 46, 20, 0xFFFFFF, z);
        SpriteRenderer.queueText((byte) 4, "HP " + unit.hp + "/" + unit.maxHp, x + 52, y - 30, 20, 0xFFFFFF, z);
        SpriteRenderer.queueText((byte) 4, "SP " + unit.sp + "/" + unit.maxSp, x + 140, y - 30, 20, 0xFFFFFF, z);
    }

    final void drawSlot(int x, int y, int w, int h, int z) {
        SpriteRenderer.queueRect((byte) 1, x, y, w, h, false, 20, 0x6080C0, z);
    }

    final void drawSlotHighlight(int x, int y, int w, int h, int z) {
        // Drawn one depth below z, so the slot outline and its contents at z stay on top.
        SpriteRenderer.queueRect((byte) 1, x, y, w, h, true, 20, 0x2280B4, z - 1);
    }

    // ------------------------------------------------------------------ battle lists

    /** The battle item list: the battle draws its rows and hands the selected one's details back. */
    final void drawItemMenu(int x, int y, int unused, int z) {
        drawBackdrop();
        drawPanel((short) 240, frameStyle, x + 10, y + 40, 220, 150, 0x284078, z - 1);
        Game.battle.drawItemList(0, y + 50, x + 20, 0, listWidth + 90);
        // info is cleared before the battle's confirmItem, which can set it through showItemInfo,
        // so details show only when set this frame and only while focusState is 3.
        info = null;
        Game.battle.confirmItem(0, y, x);
        if (focusState == 3 && info != null) {
            drawLines(info, x + 10, y + 200, z);
        }
        drawSoftKeys(0, 1, false);
    }

    /** A shop list: each row {buyable, item id}, with its price in gold. */
    final void setShopEntries(byte[] ids) {
        shopEntries = new byte[ids.length][2];
        for (int i = 0; i < ids.length; i++) {
            // An id inside Game.items marks the row buyable; drawShopMenu shows other rows as --.
            shopEntries[i][0] = (byte) (ids[i] < Game.items.length ? 1 : 0);
            shopEntries[i][1] = ids[i];
        }
        itemCount = (short) ids.length;
        // Selection, scroll row and any pending confirmation restart at the top of the new list.
        selectedIndex = 0;
        cursorRow = 0;
        quantityConfirmed = false;
    }

    final void showItemInfo(byte count, byte id, byte bag) {
        // Bag 0 describes the id as equipment and any other bag as an item; the lines go to info
        // for drawItemMenu.
        info = wrapText(bag == 0 ? Game.describeEquip(id) : Game.describeItem(Game.items[id]), 11);
    }

    final void drawShopMenu(int x, int y, int unused, int z) {
        drawPanel((short) 240, frameStyle, x + 10, y + 30, 220, 160, 0x284078, z - 1);
        SpriteRenderer.queueText((byte) 4, "\u91d1\u94b1:" + Game.gold, x + 20, y + 34, 20, 0xFFFF00, z);
        // first is the entry in the top row. Example: selectedIndex 7 with cursorRow 2 draws
        // entries 5 to 9, cut short at itemCount, with rows 25 pixels apart.
        int first = selectedIndex - cursorRow;
        for (int i = first; i < Math.min(first + 5, itemCount); i++) {
            byte id = shopEntries[i][1];
            // An item's power is shown as its price, the same value buy charges.
            String name = shopEntries[i][0] == 0 ? "--" : Game.items[id].label + " " + Game.items[id].power + "\u91d1";
            drawItemRow(0, y + 56 + (i - first) * 25, x + 20, name, (byte) 0, i == selectedIndex, listWidth + 40);
        }
        drawSoftKeys(0, 1, false);
    }

    final void drawQuantityPicker(int x, int y, int z) {
        drawPanel((short) 240, frameStyle, x + 60, y + 200, 120, 40, 0x2280B4, z);
        SpriteRenderer.queueText((byte) 4, "< " + quantity + " >", x + 120, y + 210, 17, 0xFFFFFF, z + 1);
    }

    /** Buys count of an item (bag 1) or one piece of equipment (bag 0) with gold. */
    private static boolean buy(byte id, int count, boolean item) {
        // Unit price times count: an item at 30 gold bought 3 times costs 90, so with 80 gold a
        // notice is queued and nothing changes. Equipment costs its price times count but adds one
        // piece; the shops pass a count of 1.
        int price = (item ? Game.items[id].power : Game.cards[id].price) * count;
        if (price > Game.gold) {
            addMessage(new String[]{"\u91d1\u94b1\u4e0d\u591f"});
            return false;
        }
        Game.gold -= price;
        if (item) {
            Game.gainItem(id, count);
        } else {
            Game.gainEquip(id, 1);
        }
        return true;
    }

    // ------------------------------------------------------------------ shops (53, 55)

    private static void drawShop(int x, int y) {
        boolean items = screen == 53;
        // State 53 lists items priced by power and 55 equipment priced by card price; the panel
        // grows by fontHeight+6 per entry.
        drawPanel((short) 240, instance.frameStyle, x + 20, y + 40, 200, 40 + shopIds.length * (fontHeight + 6), 0x284078, 9000);
        SpriteRenderer.queueText((byte) 4, (items ? "\u9053\u5177\u5e97" : "\u88c5\u5907\u5e97") + " \u91d1\u94b1:" + Game.gold,
                x + 120, y + 46, 17, 0xFFFF00, 9001);
        for (int i = 0; i < shopIds.length; i++) {
            int id = shopIds[i];
            String row = items ? Game.items[id].label + " " + Game.items[id].power
                    : Game.cards[id].label + " " + Game.cards[id].price;
            SpriteRenderer.queueText((byte) 4, row + "\u91d1", x + 120, y + 66 + i * (fontHeight + 6), 17,
                    i == cursor ? 0xFFFFFF : 0x9549AF, 9001);
        }
        drawSoftKeys(0, 1, false);
    }

    private static void shopKey(int key) {
        // Keys are ignored while timer is above 90; paint lowers timer by one per frame.
        if (timer > 90) {
            return;
        }
        // Confirm buys one of the row under cursor. Because moveCursor uses the count as a
        // modulus, up or down on an empty shopIds would divide by zero.
        if (moveCursor(key, shopIds.length)) {
            buy(shopIds[cursor], 1, screen == 53);
        } else if (key == -7) {
            // Leaving goes through state 14 to reload the stage when saveData.reloadOnLoad is set;
            // otherwise it returns to the map.
            setState((byte) (saveData.reloadOnLoad ? 14 : 7));
        }
    }

    // ------------------------------------------------------------------ popup offers (21)

    /** The battle's offers: 5 revive after a wipe-out (pay point kind 2), 6 level-up (kind 8). */
    final class PopupMenu {
        int id;

        void open(int menu) {
            // An open while an offer is already on screen is ignored, so the first offer and its
            // lastState stay.
            if (screen == 21) {
                return;
            }
            id = menu;
            cursor = 0;
            setState((byte) 21);
        }

        void draw(int x, int y) {
            drawPanel((short) 240, frameStyle, x + 30, y + 100, 180, 90, 0x284078, 9000);
            // id 5 gets one title and any other id the other.
            SpriteRenderer.queueText((byte) 4, id == 5 ? "\u662f\u5426\u590d\u6d3b\u5168\u961f?" : "\u662f\u5426\u5168\u961f\u5347\u7ea7?",
                    x + 120, y + 112, 17, 0xFFFF00, 9001);
            drawMenu(new String[]{"\u662f", "\u5426"}, x + 70, y + 136);
        }

        void key(int k) {
            // Only confirm keys and -7 act; up and down only move the cursor.
            if (!moveCursor(k, 2) && k != -7) {
                return;
            }
            if (k != -7 && cursor == 0) {
                // Confirming on the first row opens the pay point of kind 2 for id 5 or kind 8
                // otherwise; if no pay point has that kind, openPayPoint does nothing and the
                // offer stays.
                openPayPoint(id == 5 ? 2 : 8);
            } else if (id == 5) {
                BattleScene.noMenu = true;
                setState((byte) 19);
            } else {
                Game.battle.setState((byte) 2);
                setState((byte) 19);
            }
        }
    }

    // ------------------------------------------------------------------ pay points (59, 60)

    /** Shows the pay-point screen of the first point of the given kind. */
    private static void openPayPoint(int kind) {
        // Scans kindCodes from 0 and opens the first match; with no match the state is left as it
        // was.
        for (int i = 0; i < PayPointScreen.kindCodes.length; i++) {
            if (PayPointScreen.kindCodes[i] == kind) {
                PayPointScreen.currentIndex = i;
                setState((byte) 60);
                return;
            }
        }
    }

    private static void drawPayList(int x, int y) {
        String[] names = PayPointScreen.payPointNames;
        // Depths 1 and 10 keep this list under any panel or label queued over it.
        drawBackground(x, y, 1);
        SpriteRenderer.queueText((byte) 4, "\u5546\u57ce", x + 120, y + 20, 17, 0, 10);
        for (int i = 0; i < names.length; i++) {
            // A point with nothing remaining gets a check mark; the row at cursor is red.
            SpriteRenderer.queueText((byte) 4, names[i] + (PayPointScreen.hasRemaining(i) ? "" : " \u2713"), x + 120,
                    y + 50 + i * (fontHeight + 8), 17, i == cursor ? 0xFF0000 : 0, 10);
        }
        drawSoftKeys(0, 1, false);
    }

    private static void payListKey(int key) {
        // Confirm opens the pay-point screen for the row; -7 returns to the map.
        if (moveCursor(key, PayPointScreen.payPointNames.length)) {
            PayPointScreen.currentIndex = cursor;
            setState((byte) 60);
        } else if (key == -7) {
            setState((byte) 7);
        }
    }

    /** Keeps which pay points are paid: called wherever PayPointScreen.smsRemaining changes. */
    static void refresh() {
        // The whole smsRemaining array is written to the store named pay.
        write("pay", PayPointScreen.smsRemaining);
    }

    private static void loadPayState() {
        byte[] state = read("pay");
        // A stored array of another length is ignored, leaving PayPointScreen's own values.
        if (state != null && state.length == PayPointScreen.smsRemaining.length) {
            PayPointScreen.smsRemaining = state;
        }
    }

    // ------------------------------------------------------------------ party menu (40-46)

    private static final String[] partyItems = {"\u7269\u54c1", "\u88c5\u5907", "\u6280\u80fd", "\u5929\u8d4b",
            "\u72b6\u6001", "\u4efb\u52a1", "\u4fdd\u5b58", "\u8fd4\u56de"};

    private static void drawParty(int x, int y) {
        drawBackdrop();
        // member is taken modulo the party size, so left and right presses cycle through the
        // members.
        Unit unit = Game.units[Game.partyIndexes[member % Game.partyIndexes.length]];
        SpriteRenderer.queueText((byte) 4, unit.name + "  \u91d1\u94b1:" + Game.gold + "  \u5361\u724c:" + Game.cardCount,
                x + 120, y + 6, 17, 0xFFFF00, 800);
        String[] rows = partyRows(unit);
        for (int i = 0; i < rows.length; i++) {
            SpriteRenderer.queueText((byte) 4, rows[i], x + 12, y + 30 + i * (fontHeight + 4), 20,
                    i == cursor ? 0xFFFFFF : 0x9549AF, 800);
        }
        if (info != null) {
            drawLines(info, x + 10, y + 230, 800);
        }
        drawSoftKeys(0, 1, false);
    }

    private static void drawLines(String[] text, int x, int y, int z) {
        // At most four lines, centred on x+110, fontHeight+2 apart and one depth above z.
        for (int i = 0; i < text.length && i < 4; i++) {
            SpriteRenderer.queueText((byte) 4, text[i], x + 110, y + i * (fontHeight + 2), 17, 0xFFFFFF, z + 1);
        }
    }

    /** The rows of the party screen on show. */
    private static String[] partyRows(Unit unit) {
        Vector rows = new Vector();
        // Row order matters: partyKey, partyInfo, useItem and equip all map cursor back onto these
        // rows.
        switch (screen) {
            case 41:
                for (int i = 0; i < Game.bagItems.size(); i++) {
                    byte[] e = (byte[]) Game.bagItems.elementAt(i);
                    rows.addElement(Game.items[e[1]].label + " x" + e[0]);
                }
                break;
            case 42:
                // Rows 0 to 2 are the three equipment slots, -- when empty; bag pieces follow, so
                // row r is otherBag entry r-3.
                for (int i = 0; i < 3; i++) {
                    rows.addElement((i + 1) + ":" + (unit.equipment[i][0] < 0 ? "--" : Game.cards[unit.equipment[i][0]].label));
                }
                for (int i = 0; i < Game.otherBag.size(); i++) {
                    rows.addElement(Game.cards[((byte[]) Game.otherBag.elementAt(i))[1]].label);
                }
                break;
            case 43:
                for (int i = 0; i < unit.skills.length; i++) {
                    rows.addElement(Game.skills[unit.skills[i]].label);
                }
                break;
            case 44: {
                byte[] set = instance.talentSets[unit.talentSet];
                for (int i = 0; i < set.length; i++) {
                    // Also refreshes ranges with the level and tier of each talent of the set; the
                    // row after the set shows the talent points.
                    instance.ranges[i][0] = instance.talentLevel[set[i]];
                    instance.ranges[i][1] = Game.talents[set[i]].tier;
                    rows.addElement(Game.talents[set[i]].label + " " + instance.ranges[i][0] + "/" + instance.ranges[i][1]);
                }
                rows.addElement("\u5929\u8d4b\u70b9:" + Game.talentPoint);
                break;
            }
            case 45:
                rows.addElement("\u7b49\u7ea7 " + unit.level);
                rows.addElement("\u751f\u547d " + unit.hp + "/" + unit.maxHp);
                rows.addElement("\u6280\u529b " + unit.sp + "/" + unit.maxSp);
                rows.addElement("\u653b\u51fb " + unit.attack);
                rows.addElement("\u9632\u5fa1 " + unit.defense);
                rows.addElement("\u901f\u5ea6 " + unit.speed);
                rows.addElement("\u7ecf\u9a8c " + unit.exp + "/" + Game.expForLevel(unit.level));
                // The leader-switch row exists only with more than one member; it is row 7, after
                // the seven stat rows, which is the cursor partyKey checks on screen 45.
                if (Game.partyIndexes.length > 1) {
                    rows.addElement("\u5207\u6362\u9886\u961f");
                }
                break;
            case 46:
                for (int i = 0; GameTables.quests != null && i < GameTables.quests.length; i++) {
                    rows.addElement(GameTables.quests[i][0]);
                }
                break;
            default:
                for (int i = 0; i < partyItems.length; i++) {
                    rows.addElement(partyItems[i]);
                }
                break;
        }
        String[] result = new String[rows.size()];
        rows.copyInto(result);
        return result;
    }

    private static void partyKey(int key) {
        Unit unit = Game.units[Game.partyIndexes[member % Game.partyIndexes.length]];
        // count is at least 1, keeping moveCursor's modulus non-zero on an empty list.
        int count = Math.max(1, partyRows(unit).length);
        // Left and right (-3, -4, 52, 54) switch member and drop the description; the cursor stays
        // where it is.
        if (key == -3 || key == 52 || key == -4 || key == 54) {
            member++;
            info = null;
            return;
        }
        boolean ok = moveCursor(key, count);
        // -7 from a sub-screen goes back to the menu with the cursor on that screen's row, so
        // leaving 43 gives row 2; cursor is set after setState, which zeroes it.
        if (key == -7) {
            info = null;
            if (screen == 40) {
                setState((byte) 7);
            } else {
                int back = screen - 41;
                setState((byte) 40);
                cursor = back;
            }
            return;
        }
        // Any other non-confirm key, up and down included, refreshes the description for the row
        // now under the cursor.
        if (!ok) {
            info = partyInfo(unit);
            return;
        }
        switch (screen) {
            case 40:
                if (cursor == 6) {
                    if (Game.allowSave) {
                        saveGame();
                    } else {
                        addMessage(new String[]{"\u73b0\u5728\u4e0d\u80fd\u5b58\u6863"});
                    }
                } else if (cursor == 7) {
                    setState((byte) 7);
                } else {
                    // Rows 0 to 5 open states 41 to 46; the description is built for row 0, as
                    // setState has zeroed cursor.
                    setState((byte) (41 + cursor));
                    info = partyInfo(unit);
                }
                break;
            case 41:
                useItem(unit);
                break;
            case 42:
                equip(unit);
                break;
            case 44:
                upgradeTalent(unit);
                break;
            case 45:
                if (cursor == 7) {
                    Game.switchLeader();
                    setState((byte) 7);
                }
                break;
            default:
                break;
        }
        // After any action that stays on a sub-screen, the description is rebuilt to match the
        // changed data.
        if (screen != 7 && screen != 40) {
            info = partyInfo(unit);
        }
    }

    /** The description of the selected row. */
    private static String[] partyInfo(Unit unit) {
        String text = null;
        // Each branch checks cursor against that screen's data, because rows beyond it, such as
        // the talent-point row or any row of an empty bag, have no description and give null.
        if (screen == 41 && cursor < Game.bagItems.size()) {
            text = Game.describeItem(Game.items[((byte[]) Game.bagItems.elementAt(cursor))[1]]);
        } else if (screen == 42 && cursor >= 3 && cursor - 3 < Game.otherBag.size()) {
            byte id = ((byte[]) Game.otherBag.elementAt(cursor - 3))[1];
            String stats = Game.joinStats(Game.cards[id].stats);
            text = Game.describeEquip(id) + (stats == null ? "" : "," + stats);
        } else if (screen == 43 && cursor < unit.skills.length) {
            text = Game.describeSkill(Game.skills[unit.skills[cursor]]);
        } else if (screen == 44 && cursor < instance.talentSets[unit.talentSet].length) {
            byte id = instance.talentSets[unit.talentSet][cursor];
            // The described level is capped at tier-1: a talent at level 3 of tier 3 is described
            // at level 2.
            text = Game.describeTalent(Game.talents[id], Math.min(instance.talentLevel[id], Game.talents[id].tier - 1));
        } else if (screen == 46 && GameTables.quests != null && cursor < GameTables.quests.length) {
            text = GameTables.quests[cursor][1];
        }
        return text == null ? null : wrapText(text, 11);
    }

    /** Uses the selected bag item on the shown member, or on the whole party for party items. */
    private static void useItem(Unit unit) {
        if (cursor >= Game.bagItems.size()) {
            return;
        }
        byte[] entry = (byte[]) Game.bagItems.elementAt(cursor);
        PlayerRecord item = Game.items[entry[1]];
        // Rank 3 items act on every member, others only on the shown one; the matching Game check
        // must pass first or nothing is used.
        boolean party = item.rank == 3;
        if (party ? !game.canUseItemOnParty(item) : !game.canUseItem((byte) (member % Game.partyIndexes.length), item)) {
            return;
        }
        for (int i = 0; i < Game.partyIndexes.length; i++) {
            if (party || i == member % Game.partyIndexes.length) {
                applyItem(Game.units[Game.partyIndexes[i]], item);
            }
        }
        // A stack of more than one is reduced through setItemCount; the last one is removed from
        // the bag.
        if (entry[0] > 1) {
            Game.setItemCount(1, (byte) 1, (short) cursor);
        } else {
            Game.removeBagItem(cursor, (byte) 1);
        }
    }

    /** One item's effect outside battle, with the amounts describeItem names. */
    private static void applyItem(Unit unit, PlayerRecord item) {
        switch (item.kind) {
            case 0:
                // Heals through Game.calcBase with the item's defense and the unit's heal bonus,
                // capped at maxHp.
                unit.hp = Math.min(unit.maxHp, unit.hp + Game.calcBase(0, 0, item.defense, unit.healBonus));
                break;
            case 1:
                unit.sp = (short) Math.min(unit.maxSp, unit.sp + Game.calcBase(0, 0, item.defense, unit.healBonus));
                break;
            case 2:
                unit.hp = Math.min(unit.maxHp, unit.hp + Game.calcBase(item.attack, unit.maxHp, 0, unit.healBonus));
                unit.sp = (short) Math.min(unit.maxSp, unit.sp + Game.calcBase(item.defense, unit.maxSp, 0, unit.healBonus));
                break;
            case 3:
                Game.clearStatus(item.grade, unit);
                break;
            case 4:
                // Works only on a fallen member: maxHp 250 with attack 30 gives 75 hp, and at
                // least 1 when the product rounds down to 0.
                if (unit.hp <= 0) {
                    unit.hp = Math.max(1, unit.maxHp * item.attack / 100);
                }
                break;
            case 5:
                // Raises the stat row of the unit's jobType permanently: attack picks the stat and
                // defense is the amount, then updateStats recomputes from it.
                GameTables.baseStats[unit.jobType][item.attack] += item.defense;
                unit.updateStats();
                break;
            case 6:
                Game.talentPoint += item.defense;
                break;
            default:
                break;
        }
    }

    /** Equipment screen: a bag piece goes into its slot (weapon, armour, other by kind order). */
    private static void equip(Unit unit) {
        // Rows 0 to 2 take the piece off that slot and back into the equipment bag; an empty slot
        // does nothing.
        if (cursor < 3) {
            byte id = unit.equipment[cursor][0];
            if (id >= 0) {
                unit.equipment[cursor][0] = -1;
                Game.addItem(-1, id, (byte) 0);
            }
        } else if (cursor - 3 < Game.otherBag.size()) {
            byte id = ((byte[]) Game.otherBag.elementAt(cursor - 3))[1];
            CardRecord card = Game.cards[id];
            // Kinds 0 to 2 are tied to one job and must match the unit's jobType; other kinds fit
            // every job.
            if (card.kind <= 2 && card.kind != unit.jobType) {
                addMessage(new String[]{"\u4e0d\u80fd\u88c5\u5907"});
                return;
            }
            // The slot comes from the stats: any attack makes it slot 0, else any defense slot 1,
            // else slot 2.
            int slot = card.attack > 0 ? 0 : card.defense > 0 ? 1 : 2;
            // The bag entry is removed before the displaced piece is added, so cursor-3 still
            // points at the chosen piece.
            Game.removeBagItem(cursor - 3, (byte) 0);
            if (unit.equipment[slot][0] >= 0) {
                Game.addItem(-1, unit.equipment[slot][0], (byte) 0);
            }
            unit.equipment[slot][0] = id;
            unit.equipment[slot][1] = instance.levelOf(id);
        }
        // Stats are recomputed even when nothing changed.
        unit.updateStats();
    }

    private static void upgradeTalent(Unit unit) {
        byte[] set = instance.talentSets[unit.talentSet];
        if (cursor >= set.length) {
            return;
        }
        instance.phaseType = 0;
        byte id = set[cursor];
        // With no talent points a notice is queued and nothing changes; otherwise a point is spent
        // only when canUpgradeTalent allows.
        if (Game.talentPoint <= 0) {
            addMessage(new String[]{"\u5929\u8d4b\u70b9\u4e0d\u591f!"});
            return;
        }
        if (game.canUpgradeTalent(unit, id)) {
            Game.talentPoint--;
            instance.talentLevel[id]++;
            game.updateBattleMembers();
            unit.updateStats();
        }
    }

    /** Level of a talent id. */
    final byte levelOf(byte id) {
        // Out-of-range ids give 0 instead of an exception.
        return id >= 0 && id < talentLevel.length ? talentLevel[id] : 0;
    }

    /** Talent set s holds the talents whose slot is s. */
    private static void buildTalentSets() {
        // At least three sets, more when a talent's slot is higher: slots up to 4 give five sets.
        // Each set lists its talent ids in ascending order, and a set with no talents is an empty
        // array.
        int sets = 3;
        for (int i = 0; i < Game.talents.length; i++) {
            sets = Math.max(sets, Game.talents[i].slot + 1);
        }
        instance.talentSets = new byte[sets][];
        for (int s = 0; s < sets; s++) {
            Vector ids = new Vector();
            for (int i = 0; i < Game.talents.length; i++) {
                if (Game.talents[i].slot == s) {
                    ids.addElement(new Byte((byte) i));
                }
            }
            instance.talentSets[s] = new byte[ids.size()];
            for (int i = 0; i < ids.size(); i++) {
                instance.talentSets[s][i] = ((Byte) ids.elementAt(i)).byteValue();
            }
        }
        // ranges gets at least four rows so partyRows can fill one per talent of any set;
        // talentLevel starts all zero.
        instance.ranges = new byte[Math.max(4, Game.talents.length)][2];
        instance.talentLevel = new byte[Game.talents.length];
    }

    // ------------------------------------------------------------------ saving

    /** New game from the title menu, or the script's reset (opcode 42): back to the title. */
    static void reset() {
        // Dropping the notices and the dialog also zeroes pauseCount, so no box carries over to
        // the title.
        notices.removeAllElements();
        dialog = null;
        pauseCount = 0;
        MidiPlayer.release();
        setState((byte) 1);
    }

    private static void saveGame() {
        // The write order here is the save format; loadGame must read the same fields in the same
        // order.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Position and facing come from the sprite at Game.activeIndex.
            Sprite player = Game.npcs[Game.activeIndex];
            out.writeByte(Game.pendingState);
            out.writeShort(player.posX);
            out.writeShort(player.posY);
            out.writeByte(player.direction);
            out.write(ScriptLoader.eventFlags);
            out.writeInt(Game.gold);
            out.writeInt(Game.cardCount);
            out.writeShort(Game.talentPoint);
            writeBag(out, Game.bagItems);
            writeBag(out, Game.otherBag);
            out.write(Game.equipSlots);
            out.write(Game.extraSlots);
            for (int i = 0; i < Game.bagSlots.length; i++) {
                out.write(Game.bagSlots[i]);
            }
            writeBytes(out, Game.partyIndexes);
            out.writeByte(Game.activeIndex);
            out.writeBoolean(Game.saveRequested);
            out.writeByte(MapRenderer.musicId);
            writeBytes(out, instance.talentLevel);
            writeBytes(out, PayPointScreen.smsRemaining);
            // Only units 0 to 2 are saved, each with row i of GameTables.baseStats as 10 shorts.
            for (int i = 0; i < 3; i++) {
                Unit unit = Game.units[i];
                out.writeByte(unit.level);
                out.writeInt(unit.exp);
                out.writeInt(unit.hp);
                out.writeShort(unit.sp);
                out.writeUTF(unit.name);
                writeBytes(out, unit.skills);
                for (int j = 0; j < 3; j++) {
                    out.write(unit.equipment[j]);
                }
                for (int j = 0; j < 10; j++) {
                    out.writeShort(GameTables.baseStats[i][j]);
                }
            }
            // Each slot has its own store, save followed by the slot number.
            write("save" + saveData.slot, bytes.toByteArray());
            saveData.dirty = false;
            addMessage(new String[]{"\u4fdd\u5b58\u6210\u529f"});
        } catch (Exception e) {
            addMessage(new String[]{"\u4fdd\u5b58\u5931\u8d25"});
        }
    }

    /** Continue: restores a saved game and loads its stage. False when there is none. */
    private static boolean loadGame() {
        byte[] data = read("save" + saveData.slot);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Game.reset runs before any field is read, so the restored fields replace what it
            // sets.
            Game.reset();
            // The first byte is the saved Game.pendingState; it is handed to Game.startBattle at
            // the end.
            byte rank = in.readByte();
            int x = in.readShort();
            int y = in.readShort();
            int dir = in.readByte();
            in.readFully(ScriptLoader.eventFlags);
            Game.gold = in.readInt();
            Game.cardCount = in.readInt();
            Game.talentPoint = in.readShort();
            readBag(in, Game.bagItems);
            readBag(in, Game.otherBag);
            in.readFully(Game.equipSlots);
            in.readFully(Game.extraSlots);
            for (int i = 0; i < Game.bagSlots.length; i++) {
                in.readFully(Game.bagSlots[i]);
            }
            Game.partyIndexes = readBytes(in);
            Game.activeIndex = in.readByte();
            Game.saveRequested = in.readBoolean();
            MapRenderer.musicId = in.readByte();
            instance.talentLevel = readBytes(in);
            PayPointScreen.smsRemaining = readBytes(in);
            for (int i = 0; i < 3; i++) {
                Unit unit = Game.units[i];
                unit.level = in.readByte();
                unit.exp = in.readInt();
                // expToNext is derived from the level, not stored.
                unit.expToNext = Game.expForLevel(unit.level);
                int hp = in.readInt();
                short sp = in.readShort();
                unit.name = in.readUTF();
                unit.skills = readBytes(in);
                for (int j = 0; j < 3; j++) {
                    in.readFully(unit.equipment[j]);
                }
                for (int j = 0; j < 10; j++) {
                    GameTables.baseStats[i][j] = in.readShort();
                }
                // hp and sp are assigned after updateStats, so the saved values are what remain.
                unit.updateStats();
                unit.hp = hp;
                unit.sp = sp;
            }
            // The spawn is set before startBattle loads the stage.
            Game.setSpawn(x, y, dir, true);
            Game.startBattle(rank);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void writeBag(DataOutputStream out, Vector bag) throws Exception {
        // The entry count goes out as one byte, then each entry's bytes raw; readBag reads every
        // entry back as 3 bytes, so entries must be exactly 3 bytes long.
        out.writeByte(bag.size());
        for (int i = 0; i < bag.size(); i++) {
            out.write((byte[]) bag.elementAt(i));
        }
    }

    private static void readBag(DataInputStream in, Vector bag) throws Exception {
        for (int n = in.readByte(); n > 0; n--) {
            byte[] entry = new byte[3];
            in.readFully(entry);
            bag.addElement(entry);
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] data) throws Exception {
        // Length as a short prefix, then the bytes; readBytes reads them back the same way.
        out.writeShort(data.length);
        out.write(data);
    }

    private static byte[] readBytes(DataInputStream in) throws Exception {
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        return data;
    }

    /** Stores data as the one record of the named record store. */
    private static void write(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first write adds the record, which MIDP numbers 1 in a new store; later writes
            // replace record 1. Errors are printed and otherwise ignored.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static byte[] read(String name) {
        try {
            // Opening with create set means a missing store is made and yields null, as does any
            // exception.
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * What scripts open through saveData: the item shop (storeData, state 53) and the equipment
     * shop (restoreData, state 55) with the ids the script lists, the save slot, the save prompt
     * (dirty, state 12) and the pay-point menu.
     */
    static final class SaveData {
        /**
         * Cleared by a successful saveGame.
         */
        boolean dirty;
        boolean reloadOnLoad;      // leaving the shop reloads the stage
        /**
         * Selects the store save followed by this number, used by saveGame and loadGame.
         */
        int slot;
        Menu menu = new Menu();

        void storeData(byte[] ids) {
            // storeData and restoreData both only set shopIds; which shop draws them depends on
            // the state entered, 53 or 55.
            shopIds = ids;
        }

        void restoreData(byte[] ids) {
            shopIds = ids;
        }

        void setSlot(int n) {
            slot = n;
        }
    }

    /** The pay-point list; select(i) opens the screen of pay point i. */
    static final class Menu {
        void select(int index) {
            // The index must be valid for PayPointScreen's tables; it is stored before state 60 is
            // entered so the screen shows that point.
            PayPointScreen.currentIndex = index;
            setState((byte) 60);
        }
    }
}
