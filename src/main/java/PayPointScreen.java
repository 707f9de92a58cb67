/*
 * Loads pay points from a resource file and runs the screen that sells them. loadConfig fills
 * parallel static arrays indexed by pay point, and currentIndex, set by startPayment, picks the
 * entry that drawScreen, handleKey, applyReward and onPayFailed read. Payment goes either through
 * a PayForm dialog whose PayCallback settles it, or through drawScreen. After the confirm key,
 * drawScreen counts frames, runs a send on its own thread and lowers smsRemaining by one message
 * per successful send. When smsRemaining reaches zero, applyReward fires.
 */
import javax.microedition.lcdui.Display;

/**
 * Implements Runnable so drawScreen can start the screen itself as the send thread.
 */
public final class PayPointScreen
        implements Runnable {
    /**
     * Fixed pieces that loadConfig joins, together with channelType and indexText, into each pay
     * point's descriptions entry.
     */
    private static String prefixOne = "83";
    private static String prefixTwo = "145";
    private static String productCode = "Z600";
    /**
     * Scratch values set for each line in loadConfig before that line's description is built;
     * afterwards they hold the last line's values.
     */
    private static String channelType = null;
    private static String indexText = null;
    /**
     * Set by the confirm key; while true, drawScreen runs the send sequence and handleKey ignores
     * every key.
     */
    private boolean showDialog;
    /**
     * pageCount is recomputed on every draw from the wrapped text, and currentPage is pulled back
     * into range there.
     */
    private int pageCount;
    private int currentPage;
    private int itemsPerPage = 10;
    private int wrapWidth = 11;
    /**
     * channelCode, subChannel and serviceNumber are passed to the PayForm built in startPayment.
     */
    private String channelCode = "515";
    private String subChannel = "062";
    private String pendingCode = null;
    private String serviceNumber = "000-00000000";
    /**
     * Counts drawScreen frames while the dialog is shown: frames 0 to 4 are a lead-in, frame 5
     * starts the send thread, frame 6 waits for it, and frame 40 applies the result.
     */
    private int frameCounter;
    /**
     * The reward kind per pay point; it selects the branch in applyReward and onPayFailed, and the
     * confirm image in drawScreen.
     */
    static byte[] kindCodes;
    /**
     * Messages still to send per pay point; zero means fully paid. PayCallback writes it directly
     * on success.
     */
    public static byte[] smsRemaining;
    private static byte[] prices;
    private static byte[] unitPrices;
    private static String[] itemNames;
    static String[] payPointNames;
    private static String[] descriptions;
    private static String[] extraTexts;
    /**
     * A nonzero value makes applyReward refill that pay point's smsRemaining after granting the
     * reward.
     */
    private static byte[] sentCounts;
    /**
     * When true, the confirm key works and its image appears only on the last text page.
     */
    private static boolean skipAllowed;
    private static boolean firstEnabled;
    /**
     * Index of the active pay point, written by startPayment and read by the other handlers and by
     * PayCallback.
     */
    public static int currentIndex;
    private Thread sendThread = null;
    /**
     * The send thread writes sendSuccess, then sets idle to true; idle is false from frame 5 until
     * run finishes, which holds frameCounter at 6.
     */
    private static boolean sendSuccess = true;
    private static boolean idle = true;

    public PayPointScreen() {
        // Loading here replaces every static pay point array each time a screen is constructed.
        loadConfig();
    }

    private void loadConfig() {
        String[] fields;
        String[] lines = ScriptRunner.split(ScriptLoader.readResourceText("/payPoint.txt"), "\n");
        String[] skipEntry = ScriptRunner.split(lines[0], "=");
        skipAllowed = skipEntry[1].equals("true");
        String[] firstEntry = ScriptRunner.split(lines[1], "=");
        firstEnabled = firstEntry[1].equals("true");
        smsRemaining = new byte[lines.length - 2];
        unitPrices = new byte[smsRemaining.length];
        descriptions = new String[smsRemaining.length];
        extraTexts = new String[smsRemaining.length];
        kindCodes = new byte[smsRemaining.length];
        prices = new byte[smsRemaining.length];
        sentCounts = new byte[smsRemaining.length];
        itemNames = new String[smsRemaining.length];
        payPointNames = new String[smsRemaining.length];
        for (int i = 0; i < smsRemaining.length; ++i) {
            fields = ScriptRunner.split(lines[i + 2], "#");
            // Fields 0, 3, 4 and 5 go through Byte.parseByte, so each must be an integer from -128
            // to 127, or NumberFormatException stops loading.
            unitPrices[i] = (byte) Byte.parseByte(fields[0]);
            descriptions[i] = fields[1];
            extraTexts[i] = fields[2];
            kindCodes[i] = (byte) Byte.parseByte(fields[3]);
            prices[i] = (byte) Byte.parseByte(fields[4]);
            sentCounts[i] = (byte) Byte.parseByte(fields[5]);
            itemNames[i] = fields[6];
            // the first pay point is always billed at 2 per message
            smsRemaining[i] = (byte) (prices[i] / (i == 0 ? (byte) 2 : unitPrices[i]));
            // Maps the kind code to a two-character channel type; codes not listed, such as 8 or
            // 40, get "17".
            switch (kindCodes[i]) {
                case 0:
                    channelType = "13";
                    break;
                case 10:
                    channelType = "01";
                    break;
                case 2:
                    channelType = "02";
                    break;
                case 4:
                    channelType = "10";
                    break;
                case 6:
                    channelType = "06";
                    break;
                default:
                    channelType = "17";
            }
            // Pads the index to two digits: 7 becomes "07", and 12 stays "12".
            if (i < 10) {
                indexText = new StringBuffer().append("0").append(Integer.toString(i)).toString();
            } else {
                indexText = Integer.toString(i);
            }
            extraTexts[i] = null;
            // Built from the channelType and indexText set just above, so both must be computed
            // before this line; the parsed field 1 is replaced.
            descriptions[i] = new StringBuffer().append((String) null).append(" ").append(PayPointScreen.prefixOne).append(" ").append(PayPointScreen.prefixTwo).append(" ").append(PayPointScreen.productCode).append(" ").append((String) null).append(" ").append((String) null).append(" ").append((String) null).append(" ").append((String) null).append(" ").append((String) null).append(" ").append(PayPointScreen.channelType).append(" ").append(PayPointScreen.indexText).append(" ").append(PayPointScreen.productCode).toString();
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("需支付信息费").append(prices[i]).append("元，需发送").append(smsRemaining[i]).append("条短信，").append(i == 0 ? 2 : (int) unitPrices[i]).append("元/条（不含通信费），是否发送？");
            stringBuffer.toString();
            // Field 7 becomes the pay point name that drawScreen shows and that is passed to
            // PayForm.
            payPointNames[i] = fields[7];
        }
    }

    /**
     * A negative index returns false and leaves currentIndex unchanged. Otherwise the index
     * becomes current and a PayForm for that pay point is shown. An index beyond the arrays throws
     * at the payPointNames lookup.
     */
    public final boolean startPayment(int index) {
        if (index < 0) {
            return false;
        }
        currentIndex = index;
        System.out.println(new StringBuffer().append("PPInfo[PPId]=====").append(payPointNames[index]).toString());
        // The index is made one-based and given a leading zero below 10: index 3 gives "04", and
        // index 12 gives "13".
        String msgLength = new StringBuffer().append(currentIndex < 10 ? "0" : "").append(currentIndex + 1).toString();
        PayForm dialog = new PayForm(GameMIDlet.instance, GameMIDlet.instance.canvas, channelCode, subChannel, msgLength, null, prices[index], new StringBuffer().append("\"").append(itemNames[index]).append("\"").toString(), payPointNames[index], serviceNumber);
        // The callback is attached before the form is displayed; PayCallback then zeroes
        // smsRemaining and grants the reward, or calls onPayFailed.
        dialog.setCallback(new PayCallback());
        Display.getDisplay(GameMIDlet.instance).setCurrent(dialog);
        return true;
    }

    /**
     * Queues one frame of the pay screen at camera offset (camX, camY): the paged text, the page
     * arrows and, after confirm, the send dialog that drives message-by-message payment.
     */
    public final void drawScreen(int camX, int camY) {
        HudState.beginFrame();
        HudState.drawBackground(camX, camY, 1);
        String description = payPointNames[currentIndex];
        // complete is true while no message has been sent yet, because the remaining count still
        // equals the full count; the plain pay point name is shown then, and a progress text
        // otherwise.
        boolean complete = smsRemaining[currentIndex] == prices[currentIndex] / (currentIndex == 0 ? (byte) 2 : unitPrices[currentIndex]);
        if (!complete) {
            // Example: a price of 10 at 2 per message gives 5 sends; with 3 remaining, the text
            // reports 2 sent and offers to send the 3rd.
            int totalSends = prices[currentIndex] / (currentIndex == 0 ? (byte) 2 : unitPrices[currentIndex]);
            description = new StringBuffer().append("您选择了[").append(itemNames[currentIndex]).append("]功能，需要花费").append(prices[currentIndex]).append("元，发送").append(totalSends).append("条短信, ").append(currentIndex == 0 ? 2 : (int) unitPrices[currentIndex]).append("元/条（不含通信费）。您已经发送了").append(totalSends - smsRemaining[currentIndex]).append("条短信，是否继续发送第").append(totalSends - smsRemaining[currentIndex] + 1).append("条？").toString();
        }
        String[] script = HudState.wrapText(description, this.wrapWidth);
        // Example: 23 wrapped lines at 10 per page give 22/10 + 1 = 3 pages; zero lines still give
        // 1.
        this.pageCount = (script.length - 1) / this.itemsPerPage + 1;
        if (this.currentPage >= this.pageCount || this.currentPage < 0) {
            // Wraps an out-of-range page: -1 with 3 pages becomes 2, and 3 becomes 0.
            this.currentPage = (this.currentPage + this.pageCount) % this.pageCount;
        }
        int startLine = this.currentPage * this.itemsPerPage;
        int i = 0;
        // Draws at most itemsPerPage lines from startLine, 19 pixels apart, and stops early at the
        // end of the text.
        while (i < this.itemsPerPage && startLine + i < script.length) {
            SpriteRenderer.queueText((byte) 4, script[startLine + i], camX + 120, camY + 10 + i * 19, 17, 0, 10);
            ++i;
        }
        if (this.currentPage != 0) {
            // Arrows use the first colour on frames where HudState.frameCount is divisible by 3,
            // and the second colour otherwise.
            int color = HudState.frameCount % 3 == 0 ? 16777215 : 16711680;
            SpriteRenderer.queueText((byte) 4, "<<", camX + 120 - 1, camY + 320 - 1, 40, color, 10);
        }
        if (this.currentPage != this.pageCount - 1) {
            int color = HudState.frameCount % 3 == 0 ? 16777215 : 16711680;
            SpriteRenderer.queueText((byte) 4, ">>", camX + 120 + 1, camY + 320 - 1, 36, color, 10);
        }
        if (this.showDialog) {
            int boxW = 120;
            int boxH = 24;
            // Three stacked rectangles, each inset by one more pixel, form a bordered box behind
            // the status text.
            SpriteRenderer.queueRect((byte) 1, camX + 120 - boxW / 2, camY + 160 - 10, boxW + 4, boxH + 4, true, 20, 0, 1150);
            SpriteRenderer.queueRect((byte) 1, camX + 120 - boxW / 2 + 1, camY + 160 - 10 + 1, boxW + 2, boxH + 2, true, 20, 0x6EB0FF, 1150);
            SpriteRenderer.queueRect((byte) 1, camX + 120 - boxW / 2 + 2, camY + 160 - 10 + 2, boxW, boxH, true, 20, 0, 1150);
            // the send runs on its own thread; the counter waits at 6 until it has finished
            if (this.frameCounter == 5) {
                idle = false;
                this.sendThread = new Thread(this);
                this.sendThread.start();
                ++this.frameCounter;
            } else if (this.frameCounter != 6 || idle) {
                ++this.frameCounter;
            }
            // A wait text shows until frame 20, then the result held in sendSuccess.
            String status = this.frameCounter < 20 ? "请稍候" : (sendSuccess ? "发送成功" : "发送失败");
            SpriteRenderer.queueText((byte) 4, status, camX + 120, camY + 160 - 10 + 2, 17, 0xFFFFFF, 1200);
            // At frame 40 the send is settled: success lowers smsRemaining by one and calls
            // applyReward when it hits zero, and failure calls onPayFailed. In either case the
            // dialog closes, and paging and the counter restart from 0.
            if (this.frameCounter >= 40) {
                if (sendSuccess) {
                    --smsRemaining[currentIndex];
                    if (smsRemaining[currentIndex] == 0) {
                        applyReward();
                    } else {
                        startPayment(-1);
                        this.frameCounter = 0;
                    }
                    HudState.refresh();
                } else {
                    onPayFailed();
                }
                this.showDialog = false;
                this.pageCount = 0;
                this.currentPage = 0;
                this.frameCounter = 0;
            }
        }
        // The confirm image follows the same condition handleKey uses for the confirm key; kind 2
        // draws image 237, and every other kind draws image 248.
        if (!skipAllowed || this.currentPage == this.pageCount - 1) {
            if (kindCodes[currentIndex] == 2) {
                SpriteRenderer.queueImage(237, MapRenderer.viewX + 3, MapRenderer.viewY + 320 - 2, 0, 0, 56, 23, 36, (byte) 0, 500);
            } else {
                SpriteRenderer.queueImage(248, MapRenderer.viewX + 3, MapRenderer.viewY + 320 - 2, 0, 0, 56, 23, 36, (byte) 0, 500);
            }
        }
        // Drawn on every frame, from the region of image 248 that starts 56 pixels in, at the
        // opposite corner.
        SpriteRenderer.queueImage(248, MapRenderer.viewX + 240 - 3 - 56, MapRenderer.viewY + 320 - 2, 56, 0, 56, 23, 36, (byte) 0, 500);
    }

    /**
     * Every key is ignored while the send dialog is up. Key -6 opens the dialog, key -7 abandons
     * payment through onPayFailed, and keys -4/54 and -3/52 move one page forward or back, never
     * past the first or last page.
     */
    public final void handleKey(int keyCode) {
        if (this.showDialog) {
            return;
        }
        switch (keyCode) {
            case -6:
                // With skipAllowed set, confirm is refused until the last page is reached.
                if (skipAllowed && this.currentPage != this.pageCount - 1) {
                    return;
                }
                this.showDialog = true;
                return;
            case -7:
                onPayFailed();
                return;
            case -4:
            case 54: {
                if (this.currentPage < this.pageCount - 1) {
                    ++this.currentPage;
                }
                return;
            }
            case -3:
            case 52: {
                if (this.currentPage > 0) {
                    --this.currentPage;
                }
            }
        }
    }

    /**
     * True while the pay point still has messages left to send.
     */
    static boolean hasRemaining(int index) {
        return smsRemaining[index] > 0;
    }

    /**
     * Runs on the send thread: sendSuccess is written before idle is set to true, so the result is
     * stored before drawScreen moves past frame 6.
     */
    @Override
    public final void run() {
        PayPointScreen.resetSendFlag();
        idle = true;
    }

    private static boolean resetSendFlag() {
        sendSuccess = PayForm.paid;
        return true;
    }

    /**
     * Grants the current pay point's reward by kind code and switches the HUD state. Kinds that
     * are not listed grant nothing but still reach the refill check and HudState.refresh.
     */
    public static void applyReward() {
        switch (kindCodes[currentIndex]) {
            case 10: {
                HudState.setState((byte) 7);
                break;
            }
            case 2: {
                // Each own battle unit's jobType indexes Game.units. That unit gains one level,
                // capped at Unit.maxLevel, and earns a card if it was below the cap at an odd
                // level (level 3 earns one, level 4 none). It is then fully healed and its action
                // is reset.
                int i = 0;
                while (i < Game.instance.battle.ownUnits.length) {
                    byte uidx = Game.instance.battle.ownUnits[i].jobType;
                    if (Game.units[uidx].level < Unit.maxLevel && Game.units[uidx].level % 2 == 1) {
                        ++Game.cardCount;
                    }
                    Unit unit = Game.units[uidx];
                    ++unit.level;
                    unit = Game.units[uidx];
                    unit.level = (byte) Math.min(unit.level, Unit.maxLevel);
                    Game.units[uidx].updateStats();
                    unit = Game.units[uidx];
                    unit.hp = unit.maxHp;
                    unit = Game.units[uidx];
                    unit.sp = unit.maxSp;
                    Game.instance.battle.ownUnits[i].setAction((byte) 0);
                    ++i;
                }
                // Every enemy still alive drops to 1 hp; enemies already at 0 or below are left as
                // they are.
                for (int i2 = 0; i2 < Game.instance.battle.enemyUnits.length; ++i2) {
                    if (Game.instance.battle.enemyUnits[i2].hp > 0) {
                        Game.instance.battle.enemyUnits[i2].hp = 1;
                    }

                }
                Game.gold += 10000;
                Game.cardCount += 50;
                HudState.setState((byte) 19);
                break;
            }
            case 6: {
                Game.gold += 40000;
                if (HudState.lastState != 24) {
                    HudState.setState(HudState.lastState);
                } else {
                    HudState.setState((byte) 24);
                }
                HudState.addMessage(new String[]{"获得40000金", "请尽快保存游戏"});
                break;
            }
            case 4: {
                HudState.addMessage(new String[]{"您获得一个新功能", "[所向披靡]", "0号键开启/取消"});
                HudState.setState((byte) 59);
                break;
            }
            case 8: {
                // Adds one level to each of the first partyIndexes.length units in Game.units,
                // heals them and counts bonus cards per gained level. It then reloads skill 15
                // with its stage, recomputes targets for the unit in activeSlot and sets the
                // battle to state 6.
                int modified = 0;
                Game.gold += 10000;
                byte[] tempLevels = new byte[Game.partyIndexes.length];
                int unitIdx = 0;
                while (unitIdx < Game.partyIndexes.length) {
                    tempLevels[unitIdx] = Game.units[unitIdx].level;
                    Unit unit = Game.units[unitIdx];
                    ++unit.level;
                    unit = Game.units[unitIdx];
                    unit.level = (byte) Math.min(unit.level, Unit.maxLevel);
                    Game.units[unitIdx].updateStats();
                    unit = Game.units[unitIdx];
                    unit.hp = unit.maxHp;
                    unit = Game.units[unitIdx];
                    unit.sp = unit.maxSp;
                    Game.units[unitIdx].setAction((byte) 0);
                    if (Game.units[unitIdx].level != tempLevels[unitIdx]) {
                        // The rate is picked by the new level for the whole span: below 30, each
                        // gained level L adds 2 + L/5 cards, otherwise 1 + L/5; going from 9 to 10
                        // adds 4.
                        if (Game.units[unitIdx].level < 30) {
                            int level = tempLevels[unitIdx] + 1;
                            while (level <= Game.units[unitIdx].level) {
                                modified += 2 + level / 5;
                                ++level;
                            }
                        } else {
                            int level = tempLevels[unitIdx] + 1;
                            while (level <= Game.units[unitIdx].level) {
                                modified += 1 + level / 5;
                                ++level;
                            }
                        }
                    }
                    ++unitIdx;
                }
                Game.cardCount += modified + 50;
                Game.instance.battle.loadSkill(15);
                Game.instance.battle.loadStage(Game.instance.battle.skillType);
                Game.instance.battle.computeDamageTargets(Game.instance.battle.ownUnits[Game.instance.battle.activeSlot]);
                Game.instance.battle.setState((byte) 6);
                HudState.setState((byte) 19);
                BattleScene.phase = 0;
                break;
            }
            // Raises the first partyIndexes.length units by five levels, capped at Unit.maxLevel,
            // heals them fully, adds cards per gained level plus 100, and returns to lastState
            // with a message.
            case 0: {
                byte[] tempLevels = new byte[Game.partyIndexes.length];
                int modified = 0;
                int unitIdx = 0;
                while (unitIdx < Game.partyIndexes.length) {
                    tempLevels[unitIdx] = Game.units[unitIdx].level;
                    Game.units[unitIdx].level = (byte) Math.min(Game.units[unitIdx].level + 5, Unit.maxLevel);
                    Game.units[unitIdx].updateStats();
                    Game.units[unitIdx].hp = Game.units[unitIdx].maxHp;
                    Game.units[unitIdx].sp = Game.units[unitIdx].maxSp;
                    if (Game.units[unitIdx].level != tempLevels[unitIdx]) {
                        // Example: a unit going from 10 to 15 adds 4 + 4 + 4 + 4 + 5 = 21 cards; a
                        // unit already at the cap adds none.
                        if (Game.units[unitIdx].level < 30) {
                            int level = tempLevels[unitIdx] + 1;
                            while (level <= Game.units[unitIdx].level) {
                                modified += 2 + level / 5;
                                ++level;
                            }
                        } else {
                            int level = tempLevels[unitIdx] + 1;
                            while (level <= Game.units[unitIdx].level) {
                                modified += 1 + level / 5;
                                ++level;
                            }
                        }
                    }
                    ++unitIdx;
                }
                Game.cardCount += modified + 100;
                HudState.setState(HudState.lastState);
                // The message shows the same total that was added, modified + 100.
                HudState.addMessage(new String[]{"所有队员提升5级", new StringBuffer().append("获得卡牌").append(modified + 100).append("张").toString(), "请尽快保存游戏"});
                break;
            }
            case 40: {
                Game.cardCount += 500;
                HudState.setState(HudState.lastState);
                HudState.addMessage(new String[]{"获得500张卡牌", "请尽快保存游戏"});
                break;
            }
        }
        // repeatable pay points are refilled once granted
        if (sentCounts[currentIndex] != 0) {
            // The refill uses the same count as loadConfig: a price of 6 at 2 per message restores
            // 3.
            byte prices = PayPointScreen.prices[currentIndex];
            byte units = currentIndex == 0 ? (byte) 2 : PayPointScreen.unitPrices[currentIndex];
            smsRemaining[currentIndex] = (byte) (prices / units);
        }
        HudState.refresh();
    }

    /**
     * Routes the HUD after an abandoned or failed payment. Kind 2 goes to state 14. Kinds 6 and 40
     * go back to lastState, or to 14 when lastState is 24. Kind 10 goes to 7, and kind 8 sets the
     * battle to 2 and the HUD to 19. Any other kind, including 0 and 4, goes to 59.
     */
    public static void onPayFailed() {
        switch (kindCodes[currentIndex]) {
            case 2: {
                HudState.setState((byte) 14);
                break;
            }
            case 6:
            case 40: {
                if (HudState.lastState == 24) {
                    HudState.setState((byte) 14);
                    break;
                }
                HudState.setState(HudState.lastState);
                break;
            }
            case 10: {
                HudState.setState((byte) 7);
                break;
            }
            case 8: {
                Game.instance.battle.setState((byte) 2);
                HudState.setState((byte) 19);
                break;
            }
            default: {
                HudState.setState((byte) 59);
            }
        }
    }
}
