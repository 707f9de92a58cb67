import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void newGameShowsTheFirstMapAndTheHeroineWalks() throws Exception {
        Phone.start();
        Phone.key(Phone.FIRE);                       // 新游戏
        Phone.waitFor("HudState", "screen", 7);
        Object player = ((Object[]) Phone.get("Game", "npcs"))[0];
        int x = Phone.num(player, "posX");
        int y = Phone.num(player, "posY");
        Phone.key(Phone.RIGHT);
        Phone.frames(10);
        assertEquals(x + 16, Phone.num(player, "posX"));
        assertEquals(y, Phone.num(player, "posY"));
        assertTrue(Phone.num("MapRenderer", "viewX") >= 0);
    }
}
