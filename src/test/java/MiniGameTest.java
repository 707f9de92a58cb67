/*
 * Plays the bomb field mini game and checks it. play() places the player below the field's keeper
 * with setSpawn and startBattle and then talks to him. The first test checks that the timer counts
 * down and that effects appear, that a collected array set by the test is paid out as gold, cards
 * and bag items, and that the player's model and position come back afterwards. The second test
 * pauses the game and calls launchDrop directly to check where throws land.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class MiniGameTest {
    /** Talks to the field's keeper, whose script (op 105) starts the bomb field. */
    private static void play() throws Exception {
        Phone.newGame();
        // setSpawn followed by startBattle(1) puts the player at the given spot, here 16 * 5 and
        // 16 * 6, and the game returns to screen 7.
        Phone.call("Game", "setSpawn", 16 * 5, 16 * 6, 0, true);     // below the field's keeper
        Phone.call("Game", "startBattle", 1);
        Phone.waitFor("HudState", "screen", 7);
        // A few frames let the map settle before the first FIRE.
        Phone.frames(5);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);                       // op 105
        Phone.waitFor("HudState", "screen", 70);
    }

    @Test
    public void theBombFieldRunsOnTimeAndItsResultFillsBagGoldAndCards() throws Exception {
        play();
        Object game = Phone.get("Game", "instance");
        Object player = ((Object[]) Phone.get("Game", "npcs"))[0];
        // During the game the controlled sprite uses model 25. The end brings back model 0 and the
        // spawn at 80, 96, which is 16 * 5 and 16 * 6.
        assertEquals(25, Phone.num(player, "modelId"));
        int time = Phone.num(game, "timeLeft");
        Phone.frames(10);
        assertTrue(Phone.num(game, "timeLeft") < time);
        assertTrue(((Vector) Phone.get("Game", "effectsB")).size() + ((Vector) Phone.get("Game", "effectsA")).size() > 0);
        // collected is overwritten just before the end so the payout is known. invincible is
        // cleared before the end too.
        Phone.set(game, "collected", new byte[]{2, 1, 3, 0, 1});   // what the heroine picked up
        Phone.set(game, "invincible", false);
        Phone.key(Phone.RIGHT_SOFT);                 // 再接再励
        Phone.waitFor("HudState", "screen", 71);
        Phone.frames(25);
        Phone.key(Phone.FIRE);
        Phone.waitFor("HudState", "screen", 7);
        // With that collected array the payout is 15 gold, one card and two bag entries: a count
        // of 2 in the first and 3 at index 1 of the second.
        assertEquals(15, Phone.num("Game", "gold"));
        assertEquals(1, Phone.num("Game", "cardCount"));
        Vector bag = (Vector) Phone.get("Game", "bagItems");
        assertEquals(2, ((byte[]) bag.elementAt(0))[0]);
        assertEquals(3, ((byte[]) bag.elementAt(1))[1]);
        assertEquals(0, Phone.num(player, "modelId"));
        assertEquals(80, Phone.num(player, "posX"));
        assertEquals(96, Phone.num(player, "posY"));
    }

    @Test
    public void aThrowLandsOnItsCellAndOneThatMissesTheFieldIsThrownAgain() throws Exception {
        play();
        // The finally block resets fixedDrops and presses LEFT_SOFT again. A failed assertion
        // therefore does not leave the shared game paused for the next test.
        Phone.key(Phone.LEFT_SOFT);                  // paused: no new throws, and landed bombs wait
        Object hud = Phone.get("HudState", "instance");
        Phone.set(hud, "fixedDrops", true);
        try {
            Vector thrown = new Vector();
            Vector landed = new Vector();
            // New vectors replace both effect lists, so only the drops launched below are counted.
            Phone.set("Game", "effectsB", thrown);
            Phone.set("Game", "effectsA", landed);
            Phone.call("Game", "launchDrop", 80, 160, 0, 0);
            Phone.frames(30);
            // Index 0 of the landed entry is its x, 80, the same x the drop was launched at.
            assertEquals(80, ((int[]) landed.elementAt(0))[0]);
            Phone.call("Game", "launchDrop", 32, 256, 0, 0);   // comes down a cell below the field
            Object stray = thrown.lastElement();
            Phone.frames(40);
            // The stray throw leaves the thrown list within 40 frames. A total of two entries
            // means a new throw replaced it.
            assertTrue(!thrown.contains(stray));
            assertEquals(2, thrown.size() + landed.size());     // a fresh throw took its place
        } finally {
            Phone.set(hud, "fixedDrops", false);
            Phone.key(Phone.LEFT_SOFT);
        }
    }
}
