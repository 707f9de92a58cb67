/*
 * Drives a new game on the first map with Phone's key presses and checks the events its scripts
 * start: a villager's dialog with an accept branch and a decline branch, a chest that pays out
 * once, a party join, an exit to another map where meeting an enemy starts a battle, a cut scene,
 * and a sprite walking a route it is given. Each test starts from Phone.newGame, so every path of
 * moves counts tiles from the same spawn point. State is read back by reflection through Phone.get
 * and Phone.num. Phone.waitFor polls a field until it holds a value and fails after ten seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class MapEventsTest {
    /**
     * Returns the sprite the player controls: npcs indexed by Game.activeIndex, so it follows a
     * change of leader.
     */
    private static Object player() throws Exception {
        return ((Object[]) Phone.get("Game", "npcs"))[Phone.num("Game", "activeIndex")];
    }

    @Test
    public void talkingShowsTheDialogAndTheChoiceBranches() throws Exception {
        Phone.newGame();
        Phone.keys(Phone.RIGHT, 3);
        Phone.keys(Phone.UP, 2);                     // faces the villager
        Phone.key(Phone.FIRE);
        Phone.frames(4);
        // A pauseCount of 1 right after FIRE shows one message is queued while the screen is still
        // 7.
        assertEquals(1, Phone.num("HudState", "pauseCount"));
        assertEquals(7, Phone.num("HudState", "screen"));   // the script waits for the dialog
        Phone.key(Phone.FIRE);
        // The choice screen can open some frames after the key, so this polls every 50 ms instead
        // of asserting at once.
        Phone.waitFor("HudState", "screen", 11);
        Phone.key(Phone.FIRE);                       // 好的
        Phone.dismiss(2);
        // The accept branch leaves gold at 100 once its two messages are dismissed.
        assertEquals(100, Phone.num("Game", "gold"));
        Phone.key(Phone.FIRE);                       // talk again and decline
        Phone.key(Phone.FIRE);
        Phone.waitFor("HudState", "screen", 11);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.dismiss(2);
        // After DOWN and FIRE pick the other branch, gold still reads 100.
        assertEquals(100, Phone.num("Game", "gold"));
    }

    @Test
    public void theChestGivesOnceAndTheSecondHeroineJoins() throws Exception {
        Phone.newGame();
        // Phone.keys waits about seven frames per step (three in key, four more after it), so each
        // tile move ends before the next one starts.
        Phone.keys(Phone.DOWN, 4);
        Phone.keys(Phone.RIGHT, 2);                  // onto the chest's tile
        Phone.dismiss(7);
        Vector bag = (Vector) Phone.get("Game", "bagItems");
        // Byte 0 of a bag entry is its count, as the potion test in the party menu shows by using
        // one and going from 3 to 2.
        assertEquals(3, ((byte[]) bag.elementAt(0))[0]);
        assertEquals(1, ((Vector) Phone.get("Game", "otherBag")).size());
        assertEquals(5, Phone.num("Game", "cardCount"));
        Object heroine = ((Object[]) Phone.get("Game", "units"))[0];
        // The same visit also grants experience, a second skill and talent points.
        assertEquals(50, Phone.num(heroine, "exp"));
        assertEquals(2, ((byte[]) Phone.get(heroine, "skills")).length);
        assertEquals(3, Phone.num("Game", "talentPoint"));
        Phone.keys(Phone.LEFT, 1);
        Phone.keys(Phone.RIGHT, 1);                  // back onto it: nothing more
        Phone.dismiss(2);
        // bag is the same Vector read before, so a count still at 3 shows that stepping on the
        // chest again gave nothing.
        assertEquals(3, ((byte[]) bag.elementAt(0))[0]);
        Phone.keys(Phone.LEFT, 2);
        Phone.keys(Phone.DOWN, 2);                   // the join event
        Phone.dismiss(3);
        // partyIndexes has two entries once the join event has run.
        assertEquals(2, ((byte[]) Phone.get("Game", "partyIndexes")).length);
    }

    @Test
    public void theExitLeadsToTheForestWhereAnEnemyStartsABattle() throws Exception {
        Phone.newGame();
        Phone.keys(Phone.RIGHT, 1);
        Phone.keys(Phone.DOWN, 9);
        Phone.keys(Phone.RIGHT, 24);                 // the east exit
        // The test waits for pendingState 1 and then for screen 7 again, so the position is read
        // only after the new map is shown.
        Phone.waitFor("Game", "pendingState", 1);
        Phone.waitFor("HudState", "screen", 7);
        // The position uses the same units that setSpawn takes: 16 and 16 * 13.
        assertEquals(16, Phone.num(player(), "posX"));
        assertEquals(16 * 13, Phone.num(player(), "posY"));
        // RIGHT and UP alternate for at most 30 steps, and the loop stops as soon as the screen
        // leaves 7, so it ends early once an enemy starts a battle. Either screen 19 or screen 20
        // is then accepted.
        for (int i = 0; i < 30 && Phone.num("HudState", "screen") == 7; i++) {
            Phone.key(i % 2 == 0 ? Phone.RIGHT : Phone.UP);
            Phone.frames(4);
        }
        assertTrue(Phone.num("HudState", "screen") == 19 || Phone.num("HudState", "screen") == 20);
    }

    @Test
    public void theCutSceneShowsItsBarsAndPictureAndEnds() throws Exception {
        Phone.newGame();
        Phone.keys(Phone.DOWN, 2);
        Phone.keys(Phone.RIGHT, 4);
        // 20 frames is about one second for the scene to start and show its line.
        Phone.frames(20);
        assertEquals(1, Phone.num("HudState", "pauseCount"));   // the line under the letterbox
        Phone.dismiss(1);
        Phone.frames(20);
        // inEnding must be true during the ending and false again after another 60 frames.
        assertTrue((Boolean) Phone.get("MapRenderer", "inEnding"));
        Phone.frames(60);
        assertTrue(!(Boolean) Phone.get("MapRenderer", "inEnding"));
        // eventFlags[4] reads 1 once the scene is over.
        assertEquals(1, ((byte[]) Phone.get("ScriptLoader", "eventFlags"))[4]);
    }

    @Test
    public void aSpriteGivenARouteWalksIt() throws Exception {
        Phone.newGame();
        // npcs[2] is used as the villager. Its start position gives the end of the route: the same
        // x and 32 further down.
        Object villager = ((Object[]) Phone.get("Game", "npcs"))[2];
        int x = Phone.num(villager, "posX");
        int y = Phone.num(villager, "posY");
        Phone.call(villager, "setWaypoints", new short[]{(short) x, (short) (y + 32)});   // as op 57 does
        // Passes only if posY holds exactly y + 32 at one of the 50 ms polls within ten seconds.
        Phone.waitFor(villager, "posY", y + 32);
    }
}
