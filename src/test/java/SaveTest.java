/*
 * Checks saving, loading and the two shops. The first test tries to continue before any save, then
 * plays through the chest and the inn, saves there, starts another game and continues. It expects
 * the position, gold, cards, bag and the chest's event flag to come back. The second test buys at
 * the item and equipment shops, is refused a purchase when gold runs short, and is refused a save
 * from the party menu.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class SaveTest {
    /**
     * Returns the sprite the player controls, indexed by Game.activeIndex.
     */
    private static Object player() throws Exception {
        return ((Object[]) Phone.get("Game", "npcs"))[Phone.num("Game", "activeIndex")];
    }

    private static String notice() throws Exception {
        Vector notices = (Vector) Phone.get("HudState", "notices");
        return notices.isEmpty() ? null : ((String[]) notices.elementAt(0))[0];
    }

    @Test
    public void theInnSavesAndContinueRestoresTheGame() throws Exception {
        // start and reset only reach the title, because the continue entry must be tried before a
        // game is started here.
        Phone.start();
        Phone.call("HudState", "reset");
        Phone.waitFor("HudState", "screen", 1);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);                       // 继续游戏 with no save
        assertEquals("\u6ca1\u6709\u5b58\u6863", notice());
        // The refusal keeps the title on screen 1.
        assertEquals(1, Phone.num("HudState", "screen"));
        Phone.dismiss(1);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);                       // 新游戏
        Phone.waitFor("HudState", "screen", 7);
        Phone.keys(Phone.DOWN, 4);
        Phone.keys(Phone.RIGHT, 2);                  // the chest
        Phone.dismiss(6);
        // Gold and hp are set just before the inn so the save holds known values: 345 gold, and hp
        // 10, which resting brings to 300.
        Phone.set("Game", "gold", 345);
        Phone.set(((Object[]) Phone.get("Game", "units"))[0], "hp", 10);
        Phone.keys(Phone.LEFT, 4);
        Phone.keys(Phone.UP, 8);                     // the inn
        Phone.dismiss(1);
        Phone.waitFor("HudState", "screen", 12);     // the save prompt
        assertEquals(300, Phone.num(((Object[]) Phone.get("Game", "units"))[0], "hp"));   // rested
        Phone.key(Phone.FIRE);                       // 保存游戏
        Phone.dismiss(1);
        Phone.waitFor("HudState", "screen", 7);
        // The position is read after saving, to compare with the one restored later.
        int x = Phone.num(player(), "posX");
        int y = Phone.num(player(), "posY");

        // newGame replaces the running game with a fresh one, so the values asserted after
        // continuing must come from the saved record.
        Phone.newGame();                             // another game, then back to the title
        Phone.call("HudState", "reset");
        Phone.waitFor("HudState", "screen", 1);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);                       // 继续游戏
        Phone.waitFor("HudState", "screen", 7);
        assertEquals(x, Phone.num(player(), "posX"));
        assertEquals(y, Phone.num(player(), "posY"));
        assertEquals(345, Phone.num("Game", "gold"));
        assertEquals(5, Phone.num("Game", "cardCount"));
        assertEquals(3, ((byte[]) ((Vector) Phone.get("Game", "bagItems")).elementAt(0))[0]);
        // eventFlags[1] reads 1 after loading, and the bag count of 3 shows the chest's items were
        // saved too.
        assertEquals(1, ((byte[]) Phone.get("ScriptLoader", "eventFlags"))[1]);   // the chest stays open
    }

    @Test
    public void theShopsSellTheScriptsListsForGold() throws Exception {
        Phone.newGame();
        Phone.call("Game", "setSpawn", 16 * 8, 16 * 22, 0, true);    // below the item shop
        Phone.call("Game", "startBattle", 1);
        Phone.waitFor("HudState", "screen", 7);
        Phone.frames(5);
        // 120 gold: the first item at 10 leaves 110, and the weapon at 100 leaves 10. That is too
        // little for 皮甲 at 80, which is refused with gold unchanged.
        Phone.set("Game", "gold", 120);
        Phone.key(Phone.FIRE);
        // The shop screen is awaited and given 10 frames before FIRE buys its first entry.
        Phone.waitFor("HudState", "screen", 53);
        Phone.frames(10);
        Phone.key(Phone.FIRE);                       // 药草, 10 gold
        Phone.dismiss(1);
        assertEquals(110, Phone.num("Game", "gold"));
        assertEquals(1, ((Vector) Phone.get("Game", "bagItems")).size());
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("HudState", "screen", 7);
        Phone.keys(Phone.RIGHT, 4);
        Phone.key(Phone.UP);                         // the equipment shop
        Phone.key(Phone.FIRE);
        Phone.waitFor("HudState", "screen", 55);
        Phone.frames(10);
        Phone.key(Phone.FIRE);                       // 铁剑, 100 gold
        Phone.dismiss(1);
        assertEquals(10, Phone.num("Game", "gold"));
        assertEquals(1, ((Vector) Phone.get("Game", "otherBag")).size());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);                       // 皮甲 is 80: refused
        assertEquals("\u91d1\u94b1\u4e0d\u591f", notice());
        assertEquals(10, Phone.num("Game", "gold"));
        Phone.dismiss(1);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.waitFor("HudState", "screen", 7);
        Phone.key(Phone.LEFT_SOFT);
        // Six DOWN in the party menu reach the save entry.
        Phone.keys(Phone.DOWN, 6);
        Phone.key(Phone.FIRE);                       // 保存: the forest's script forbids it
        assertEquals("\u73b0\u5728\u4e0d\u80fd\u5b58\u6863", notice());
    }
}
