/*
 * Drives the party menu opened from the map. It checks using a potion, equipping and removing a
 * weapon, upgrading talents against their point cost, level need and cap, switching the leader and
 * reading the quest log. open(n) moves down n entries and waits for screen 41 + n, so the menu's
 * entries map in order onto screens from 41. notice() reads the first queued notice, which is
 * where refusals show up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The party menu, opened from the map with the left soft key. */
public class PartyMenuTest {
    private static Object hero(int i) throws Exception {
        return ((Object[]) Phone.get("Game", "units"))[i];
    }

    private static String notice() throws Exception {
        Vector notices = (Vector) Phone.get("HudState", "notices");
        // Returns null when no notice is queued; otherwise returns the first string of the first
        // entry.
        return notices.isEmpty() ? null : ((String[]) notices.elementAt(0))[0];
    }

    /** Opens entry n of the party menu. */
    private static void open(int n) throws Exception {
        Phone.key(Phone.LEFT_SOFT);
        Phone.keys(Phone.DOWN, n);
        Phone.key(Phone.FIRE);
        // Entry 0 opens screen 41 and entry 3 opens screen 44. The wait fails after ten seconds if
        // another screen opened.
        Phone.waitFor("HudState", "screen", 41 + n);
    }

    @Test
    public void aPotionHealsAHurtHeroineAndIsRefusedAtFullHealth() throws Exception {
        Phone.newGame();
        Phone.call("Game", "addItem", 3, (byte) 0, (byte) 1);
        open(0);
        // After addItem the first bag entry holds 3, and the refused use must leave that count as
        // it is.
        Phone.key(Phone.FIRE);                       // 药草 on a heroine at full health
        assertEquals("\u751f\u547d\u5df2\u6ee1,\u65e0\u987b\u518d\u4f7f\u7528", notice());
        Vector bag = (Vector) Phone.get("Game", "bagItems");
        assertEquals(3, ((byte[]) bag.elementAt(0))[0]);
        Phone.dismiss(1);
        // With hp set to 100, one potion raises it to 150 and the count drops from 3 to 2.
        Phone.set(hero(0), "hp", 100);
        Phone.key(Phone.FIRE);
        assertEquals(150, Phone.num(hero(0), "hp"));
        assertEquals(2, ((byte[]) bag.elementAt(0))[0]);
    }

    @Test
    public void equippingAWeaponRaisesAttackAndUnequippingLowersIt() throws Exception {
        Phone.newGame();
        Phone.call("Game", "addItem", -1, (byte) 0, (byte) 0);   // 铁剑, 攻12
        int attack = Phone.num(hero(0), "attack");
        open(1);
        // Three DOWN reach the new weapon. Equipping it takes it out of otherBag, whose size drops
        // to 0, and raises attack by 12.
        Phone.keys(Phone.DOWN, 3);
        Phone.key(Phone.FIRE);                       // equip it
        assertEquals(attack + 12, Phone.num(hero(0), "attack"));
        assertEquals(0, ((Vector) Phone.get("Game", "otherBag")).size());
        Phone.keys(Phone.UP, 3);
        Phone.key(Phone.FIRE);                       // take it off slot 1
        assertEquals(attack, Phone.num(hero(0), "attack"));
        assertEquals(1, ((Vector) Phone.get("Game", "otherBag")).size());
    }

    @Test
    public void aTalentUpgradeSpendsAPointAndStopsAtItsCap() throws Exception {
        Phone.newGame();
        // Five points and level 10 let 坚韧 reach its cap. Three upgrades cost three points, leaving
        // 2, and a fourth is refused with the cap notice and no cost.
        Phone.set("Game", "talentPoint", (short) 5);
        Phone.set(hero(0), "level", (byte) 10);
        int maxHp = Phone.num(hero(0), "maxHp");
        open(3);
        Phone.keys(Phone.FIRE, 3);                   // 坚韧 to 3/3
        assertEquals(2, Phone.num("Game", "talentPoint"));
        assertTrue(Phone.num(hero(0), "maxHp") > maxHp);
        Phone.key(Phone.FIRE);
        assertEquals("\u5df2\u8fbe\u6700\u9ad8\u7ea7\u522b!", notice());
        assertEquals(2, Phone.num("Game", "talentPoint"));
        Phone.dismiss(1);
        // At level 1 the next talent's first upgrade spends a point, 2 to 1. Its second needs
        // level 4 and is refused, so talentPoint stays at 1.
        Phone.set(hero(0), "level", (byte) 1);
        Phone.key(Phone.DOWN);
        Phone.keys(Phone.FIRE, 1);                   // 狂暴 1/3 needs level 1, then 2/3 needs 4
        Phone.keys(Phone.FIRE, 1);
        assertEquals("\u4e3b\u89d2\u7b49\u7ea7\u4e0d\u591f!", notice());
        assertEquals(1, Phone.num("Game", "talentPoint"));
    }

    @Test
    public void theLeaderSwitchesOnTheMapAndTheQuestLogListsItsEntries() throws Exception {
        Phone.newGame();
        // Two members are set directly so the leader switch has someone to switch to. It then sets
        // activeIndex to 1 and makes npcs[1] visible.
        Phone.set("Game", "partyIndexes", new byte[]{0, 1});
        open(4);
        Phone.keys(Phone.DOWN, 7);
        Phone.key(Phone.FIRE);                       // 切换领队
        Phone.waitFor("HudState", "screen", 7);
        assertEquals(1, Phone.num("Game", "activeIndex"));
        assertTrue((Boolean) Phone.get(((Object[]) Phone.get("Game", "npcs"))[1], "visible"));
        open(5);
        // One DOWN selects the second task, whose text is read from HudState.info[0].
        Phone.key(Phone.DOWN);                       // the second task's text
        assertEquals("\u51fb\u8d25\u68ee\u6797\u5165\u53e3\u7684\u5b88\u536b\u3002",
                ((String[]) Phone.get("HudState", "info"))[0]);
    }
}
