/*
 * Exercises pay points from the shop list (screen 59), at a stage gate and in battle. pay()
 * confirms the pay screen with LEFT_SOFT, checks that the emulator's current displayable is a
 * PayForm, reads its first StringItem and closes it through commandAction. The static PayForm.paid
 * decides whether a purchase goes through. The @After method clears it, because all tests share
 * one emulator. A refused point leaves gold and smsRemaining as they were. Paid points grant gold,
 * cards, levels, a feature toggled with key '0', the stage, and a revive or level-up in battle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Pay points through PayPointScreen and the billing stand-in, which answers unpaid. */
public class PayPointTest {
    @After
    public void unpaid() throws Exception {
        // JUnit runs this after each test, even a failed one, so paid = true cannot carry over
        // into the next test.
        Phone.set("PayForm", "paid", false);
    }

    private static Object hero(int i) throws Exception {
        return ((Object[]) Phone.get("Game", "units"))[i];
    }

    private static int remaining(int point) throws Exception {
        // The tests read this array at the same index they pass to shop for that point; the gate
        // also reads index 0.
        return ((byte[]) Phone.get("PayPointScreen", "smsRemaining"))[point];
    }

    /** Confirms the pay screen, then leaves the stand-in's form; returns the form's text. */
    private static String pay() throws Exception {
        Phone.waitFor("HudState", "screen", 60);
        Phone.key(Phone.LEFT_SOFT);
        Phone.frames(4);
        Object form = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        // Fails at once if anything other than a PayForm is on the display.
        assertEquals("PayForm", form.getClass().getName());
        String text = ((StringItem) ((Form) form).get(0)).getText();
        // commandAction with a null command closes the form. The frames that follow let the game
        // act on the answer.
        Phone.call(form, "commandAction", null, form);
        Phone.frames(4);
        return text;
    }

    /** Opens pay point n from the shop list, opening the list from the map (right soft key). */
    private static void shop(int n) throws Exception {
        // The list is opened from the map only when it is not open already, so shop can be called
        // again straight after a purchase.
        if (Phone.num("HudState", "screen") != 59) {
            Phone.key(Phone.RIGHT_SOFT);
        }
        Phone.waitFor("HudState", "screen", 59);
        Phone.keys(Phone.DOWN, n);
        Phone.key(Phone.FIRE);
    }

    @Test
    public void payPointsShowTheirPagesAndTheChargeHintAndStayClosedWhenRefused() throws Exception {
        Phone.newGame();
        byte[] unpaid = {2, 1, 1, 2, 1, 1, 2};       // as payPoint.txt sets them, whatever ran before
        // The counts are copied into the existing static array, so the game keeps its own
        // reference and sees the reset values.
        System.arraycopy(unpaid, 0, (byte[]) Phone.get("PayPointScreen", "smsRemaining"), 0, 7);
        Phone.set("Game", "fadeOut", false);
        shop(4);                                     // 40000金
        String text = pay();
        assertTrue(text.indexOf("\u672c\u6b21\u6d88\u8d392\u5143") >= 0);   // the order from /dcn.bin
        assertEquals(59, Phone.num("HudState", "screen"));
        // Refused: the screen stays 59, gold stays 0 and remaining(4) is still 1, its value in the
        // array above.
        assertEquals(0, Phone.num("Game", "gold"));
        assertEquals(1, remaining(4));
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("HudState", "screen", 7);
        Phone.key('0');                              // 所向披靡 is not granted
        // fadeOut was cleared earlier, so it staying false shows key '0' did nothing while the
        // feature is not owned.
        assertTrue(!(Boolean) Phone.get("Game", "fadeOut"));
        Phone.call("Game", "setSpawn", 16 * 10, 16 * 3, 0, true);    // below the stage gate
        Phone.call("Game", "startBattle", 1);
        Phone.waitFor("HudState", "screen", 7);
        Phone.frames(5);
        Phone.key(Phone.UP);
        Phone.dismiss(1);                            // "前方关卡尚未开启", then opcode 90
        pay();
        assertEquals(7, Phone.num("HudState", "screen"));
        // Index 0 starts at 2 in the array above and is still 2 after the refused gate payment.
        assertEquals(2, remaining(0));               // the gate stays closed
    }

    @Test
    public void paidPointsGiveGoldCardsLevelsTheFeatureAndTheStage() throws Exception {
        Phone.newGame();
        Phone.set("PayForm", "paid", true);
        shop(4);
        pay();
        assertEquals(40000, Phone.num("Game", "gold"));
        Phone.dismiss(1);
        shop(5);                                     // 500 cards
        pay();
        assertEquals(500, Phone.num("Game", "cardCount"));
        Phone.dismiss(1);
        shop(3);                                     // +5 levels
        pay();
        // Level 6 is the starting level 1 plus the five levels paid for.
        assertEquals(6, Phone.num(hero(0), "level"));
        Phone.dismiss(1);
        shop(6);                                     // 所向披靡
        pay();
        Phone.dismiss(1);
        // This point's counter reaches 0 once it is paid.
        assertEquals(0, remaining(6));
        Phone.key(Phone.RIGHT_SOFT);                 // back to the map
        Phone.waitFor("HudState", "screen", 7);
        Phone.key('0');
        assertTrue((Boolean) Phone.get("Game", "fadeOut"));
        shop(0);                                     // the stage unlock
        pay();
        assertEquals(7, Phone.num("HudState", "screen"));
        assertEquals(0, remaining(0));
    }

    @Test
    public void paidBattlePointsReviveThePartyAndLevelItUp() throws Exception {
        Phone.newGame();
        Phone.set("PayForm", "paid", true);
        Phone.call("Game", "addReward", 2, 100, 0, "\u5b88\u536b");
        Phone.call("Game", "saveAll", false, false);
        Object battle = Phone.get("Game", "battle");
        Phone.waitFor("HudState", "screen", 19);
        Phone.waitFor(battle, "state", 2);
        // hp 1 and no evasion mean the enemy's first hit after the two FIRE presses ends the
        // heroine's turn for good.
        Phone.set(hero(0), "hp", 1);
        Phone.set(hero(0), "evasionRate", 0);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitFor("HudState", "screen", 21);     // wiped out: the revive offer
        Phone.key(Phone.FIRE);
        pay();
        // After the paid revive the battle goes on at screen 19. The heroine is level 2 with hp
        // back at maxHp, the enemy has 1 hp and gold is 10000.
        assertEquals(19, Phone.num("HudState", "screen"));
        assertEquals(2, Phone.num(hero(0), "level"));
        assertEquals(Phone.num(hero(0), "maxHp"), Phone.num(hero(0), "hp"));
        assertEquals(1, Phone.num(((Object[]) Phone.get(battle, "enemyUnits"))[0], "hp"));
        assertEquals(10000, Phone.num("Game", "gold"));
        Phone.waitFor(battle, "state", 2, 20);
        // Five RIGHT move to the sixth command. Paying for it adds another level and 10000 more
        // gold, and the battle goes to state 6.
        Phone.keys(Phone.RIGHT, 5);
        Phone.key(Phone.FIRE);                       // the sixth command: the level-up offer
        Phone.waitFor("HudState", "screen", 21);
        Phone.key(Phone.FIRE);
        pay();
        assertEquals(3, Phone.num(hero(0), "level"));
        assertEquals(20000, Phone.num("Game", "gold"));
        assertEquals(6, Phone.num(battle, "state"));
    }
}
