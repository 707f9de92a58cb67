/*
 * Starts the game through the Phone harness and confirms a new game, then waits for the HUD. It
 * walks the first entry of Game.npcs by key presses, checking her x position, a wall stop and that
 * the camera scrolls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void newGameWalksTheHeroineOnTheFirstMap() throws Exception {
        Phone.start();
        Phone.key(Phone.FIRE);                       // 新游戏
        Phone.waitFor("HudState", "screen", 7);
        assertEquals(0, Phone.num("Game", "pendingState"));
        Object player = ((Object[]) Phone.get("Game", "npcs"))[0];
        assertEquals(64, Phone.num(player, "posX"));
        Phone.key(Phone.RIGHT);
        Phone.frames(6);
        assertEquals(80, Phone.num(player, "posX"));   // one tile a step
        Phone.keys(Phone.LEFT, 6);
        assertEquals(16, Phone.num(player, "posX"));   // the wall in column 0 stops her
        Phone.keys(Phone.DOWN, 10);
        Phone.keys(Phone.RIGHT, 12);
        // Twelve 16-pixel steps from x=16 give 16 + 192 = 208, so nothing blocks her on this lower
        // row.
        assertEquals(16 * 13, Phone.num(player, "posX"));
        assertTrue(Phone.num("MapRenderer", "viewX") > 0);            // the camera follows
        assertTrue(Phone.num("MapRenderer", "viewY") > 0);
    }
}
