import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class MiniGameTest {
    @Test
    public void theBombFieldRunsOnTimeAndItsResultFillsBagGoldAndCards() throws Exception {
        Phone.newGame();
        Phone.call("Game", "setSpawn", 16 * 5, 16 * 6, 0, true);     // below the field's keeper
        Phone.call("Game", "startBattle", 1);
        Phone.waitFor("HudState", "screen", 7);
        Phone.frames(5);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);                       // op 105
        Phone.waitFor("HudState", "screen", 70);
        Object game = Phone.get("Game", "instance");
        Object player = ((Object[]) Phone.get("Game", "npcs"))[0];
        assertEquals(25, Phone.num(player, "modelId"));
        int time = Phone.num(game, "timeLeft");
        Phone.frames(10);
        assertTrue(Phone.num(game, "timeLeft") < time);
        assertTrue(((Vector) Phone.get("Game", "effectsB")).size() + ((Vector) Phone.get("Game", "effectsA")).size() > 0);
        Phone.set(game, "collected", new byte[]{2, 1, 3, 0, 1});   // what the heroine picked up
        Phone.set(game, "invincible", false);
        Phone.key(Phone.RIGHT_SOFT);                 // 再接再励
        Phone.waitFor("HudState", "screen", 71);
        Phone.frames(25);
        Phone.key(Phone.FIRE);
        Phone.waitFor("HudState", "screen", 7);
        assertEquals(15, Phone.num("Game", "gold"));
        assertEquals(1, Phone.num("Game", "cardCount"));
        Vector bag = (Vector) Phone.get("Game", "bagItems");
        assertEquals(2, ((byte[]) bag.elementAt(0))[0]);
        assertEquals(3, ((byte[]) bag.elementAt(1))[1]);
        assertEquals(0, Phone.num(player, "modelId"));
        assertEquals(80, Phone.num(player, "posX"));
        assertEquals(96, Phone.num(player, "posY"));
    }
}
