/*
 * Plays the game through Phone, which reads and sets fields, calls methods, presses keys and steps
 * frames, and checks what battles lead to. Most tests call fight, which starts a new game, grants
 * an encounter through Game.addReward and Game.saveAll, stores the resulting battle object in the
 * static battle, and waits for the battle screen and command bar before sending keys. After that,
 * tests press keys, poll fields in bounded loops, and assert on fields, the first queued notice or
 * the screen number. The two-target test edits shared skill records and puts them back in a
 * finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Battles started as rank 1's guard starts one (Game.addReward, Game.saveAll), played with keys. */
public class BattleTest {
    /**
     * Shared by every test and reassigned by fight and by the scripted-battle test, so enemy() and
     * the state waits always read the battle started last.
     */
    private static Object battle;

    /**
     * Looks up Game.units on each call rather than caching it, so it sees the units that a later
     * newGame creates.
     */
    private static Object hero() throws Exception {
        return ((Object[]) Phone.get("Game", "units"))[0];
    }

    /** A new game, then a battle against one fighter.dat enemy; waits for the command bar. */
    private static void fight(int enemy, boolean boss) throws Exception {
        Phone.newGame();
        Phone.call("Game", "addReward", enemy, 100, 0, "\u654c\u4eba");
        Phone.call("Game", "saveAll", boss, false);
        // Read only after saveAll, because that call is what starts the battle this object refers
        // to.
        battle = Phone.get("Game", "battle");
        Phone.waitFor("HudState", "screen", 19);
        // Keys sent before state 2 are not relied on, so every test that uses fight begins from
        // the command bar.
        Phone.waitFor(battle, "state", 2);
    }

    private static String notice() throws Exception {
        Vector notices = (Vector) Phone.get("HudState", "notices");
        // Returns element 0 of the oldest notice's String[] entry, or null while none is queued,
        // which lets callers poll for a message.
        return notices.isEmpty() ? null : ((String[]) notices.elementAt(0))[0];
    }

    /** Presses fire until the battle is over and the map is back. */
    private static void fireUntilTheMap() throws Exception {
        // Allows at most 150 presses of three frames each; the waitFor that follows covers the
        // frames after the last press.
        for (int i = 0; i < 150 && Phone.num("HudState", "screen") != 7; i++) {
            Phone.key(Phone.FIRE);
            Phone.frames(3);
        }
        Phone.waitFor("HudState", "screen", 7);
    }

    @Test
    public void attacksWinAndTheRewardsRaiseGoldExperienceAndLevel() throws Exception {
        fight(0, false);
        // Puts exp one short of expToNext, so any experience won passes level 2 and the remainder
        // shows in the last assert.
        Phone.set(hero(), "exp", Phone.num(hero(), "expToNext") - 1);
        assertEquals(1, Phone.num(hero(), "level"));
        fireUntilTheMap();                            // attack, attack, ... then the reward panel
        assertEquals(1, Phone.num("BattleScene", "gameResult"));
        assertEquals(20, Phone.num("Game", "gold"));
        assertEquals(2, Phone.num(hero(), "level"));
        assertEquals(11, Phone.num(hero(), "exp"));  // 12 won, 1 over the threshold carried over
    }

    @Test
    public void aSkillWithoutEnoughSpIsRefused() throws Exception {
        fight(0, false);
        // With skill ids 0 and 1, a single DOWN in the skill list reaches the second entry, and 5
        // sp is below its cost.
        Phone.set(hero(), "skills", new byte[]{0, 1});
        Phone.set(hero(), "sp", (short) 5);
        Phone.key(Phone.RIGHT);                       // 技能
        Phone.key(Phone.FIRE);
        Phone.key(Phone.DOWN);                        // 烈火斩 needs 20
        Phone.key(Phone.FIRE);
        assertEquals("\u6280\u529b\u4e0d\u591f", notice());
        assertEquals(9, Phone.num(battle, "state"));
    }

    @Test
    public void anItemUsedInBattleLeavesTheStackOneFewer() throws Exception {
        fight(0, false);
        Phone.call("Game", "addItem", 3, (byte) 0, (byte) 1);
        Phone.set(hero(), "hp", 100);
        Phone.keys(Phone.RIGHT, 2);                   // 道具
        Phone.key(Phone.FIRE);
        assertEquals(7, Phone.num(battle, "state"));
        Phone.key(Phone.FIRE);                        // 药草
        Phone.key(Phone.FIRE);                        // on the heroine
        // Twenty frames let the item's action play out before the bag's first entry is read.
        Phone.frames(20);
        Vector bag = (Vector) Phone.get("Game", "bagItems");
        assertEquals(2, ((byte[]) bag.elementAt(0))[0]);
    }

    @Test
    public void fleeingAScriptedBattleIsRefusedAndARandomOneRollsTheEscape() throws Exception {
        // With the boss flag set, saveAll starts a battle that refuses fleeing; the second,
        // non-boss battle rolls the escape, so either outcome passes the later assert.
        fight(0, true);
        Phone.keys(Phone.RIGHT, 4);                   // 逃跑
        Phone.key(Phone.FIRE);
        assertEquals("\u4e0d\u80fd\u9003\u8dd1\uff01", notice());
        fight(0, false);
        Phone.keys(Phone.RIGHT, 4);
        Phone.key(Phone.FIRE);
        // Stops at the first notice, when the battle screen is left, or after 60 rounds of two
        // frames.
        for (int i = 0; i < 60 && notice() == null && Phone.num("HudState", "screen") == 19; i++) {
            Phone.frames(2);
        }
        assertTrue(Phone.num("HudState", "screen") != 19 || "\u9003\u8dd1\u5931\u8d25\uff01".equals(notice()));
    }

    @Test
    public void autoBattleFightsWithoutKeys() throws Exception {
        fight(0, false);
        Phone.key('0');
        assertTrue((Boolean) Phone.get("BattleScene", "autoMode"));
        // No key is pressed between '0' and this wait, so reaching state 10 shows that auto mode
        // finished the battle by itself.
        Phone.waitFor(battle, "state", 10, 30);      // won without another key
    }

    @Test
    public void aWipeOutOffersTheReviveAndEndsInDefeatWhenPaymentIsRefused() throws Exception {
        fight(2, false);
        // With hp 1 and evasionRate 0, the guard's answer cannot miss and ends the hero's turn in
        // a wipe-out.
        Phone.set(hero(), "hp", 1);
        Phone.set(hero(), "evasionRate", 0);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);                        // attack; the guard answers
        Phone.waitFor("HudState", "screen", 21);      // the revive offer
        Phone.key(Phone.FIRE);                        // 是
        Phone.waitFor("HudState", "screen", 60);
        Phone.key(Phone.LEFT_SOFT);                   // confirm: the billing stand-in's form
        Phone.frames(4);
        // Uses MicroEmulator's MIDlet bridge to get the Displayable currently shown, which the
        // game's own fields do not expose.
        Object form = org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        assertEquals("PayForm", form.getClass().getName());
        Phone.call(form, "commandAction", null, form);   // the player leaves the form
        Phone.waitFor("HudState", "screen", 7);
        assertEquals(0, Phone.num("BattleScene", "gameResult"));
        assertEquals(1, ((byte[]) Phone.get("PayPointScreen", "smsRemaining"))[1] > 0 ? 1 : 0);
    }

    @Test
    public void theGuardsScriptedBattleIsWonAndItsScriptReadsTheResult() throws Exception {
        Phone.newGame();
        // Places the spawn at tile (15, 6) in 16-pixel units, so the next FIRE presses talk to the
        // guard.
        Phone.call("Game", "setSpawn", 16 * 15, 16 * 6, 0, true);   // below the guard, as op 2 does
        Phone.call("Game", "startBattle", 1);
        Phone.waitFor("HudState", "screen", 7);
        Phone.frames(5);
        Phone.key(Phone.FIRE);                        // talk
        Phone.key(Phone.FIRE);
        battle = Phone.get("Game", "battle");
        Phone.waitFor("HudState", "screen", 19);
        Phone.waitFor(battle, "state", 2);
        assertTrue(!(Boolean) Phone.get("BattleScene", "canFlee"));
        Phone.key('0');                               // auto battle
        // Auto mode is switched on and only the wait runs, so the script flag checked below is set
        // by a won battle.
        Phone.waitFor(battle, "state", 10, 40);
        fireUntilTheMap();
        Phone.frames(10);
        assertEquals(1, ((byte[]) Phone.get("ScriptLoader", "eventFlags"))[3]);
        assertEquals(1, Phone.num("HudState", "pauseCount"));   // "你赢了"
    }

    private static Object enemy() throws Exception {
        return ((Object[]) Phone.get(battle, "enemyUnits"))[0];
    }

    @Test
    public void aTwoTargetSkillTakesTheLivingOfTheSideItAims() throws Exception {
        Phone.start();
        Object[] skills = (Object[]) Phone.get("Game", "skills");
        // Keeps skill 3's payload so the finally block can restore it; the two target fields are
        // reset there to the fixed values 1 and 4.
        byte[] frames = (byte[]) Phone.get(skills[3], "payload");
        Phone.set(skills[3], "target", (byte) 2);     // 治疗术 on two of the party, landing as cast
        Phone.set(skills[3], "payload", new byte[]{0});
        Phone.set(skills[17], "target", (byte) 5);    // the enemy's 撕咬 on two of the party
        try {
            fight(0, false);
            Phone.set(hero(), "skills", new byte[]{0, 3});
            Phone.set(hero(), "hp", 50);
            Phone.key(Phone.RIGHT);                   // 技能
            Phone.key(Phone.FIRE);
            Phone.key(Phone.DOWN);                    // 治疗术
            Phone.key(Phone.FIRE);
            Phone.key(Phone.FIRE);
            Phone.frames(30);
            assertTrue(Phone.num(hero(), "hp") > 50);
            Phone.newGame();
            // A party of two with the first hero at 0 hp means the enemy's two-target skill can
            // damage only the second hero.
            Phone.set("Game", "partyIndexes", new byte[]{0, 1});
            Phone.set(hero(), "hp", 0);               // 蕾娜 has fallen, 凯莉 stands
            Object second = ((Object[]) Phone.get("Game", "units"))[1];
            Phone.set(second, "evasionRate", 0);
            Phone.call("Game", "addReward", 0, 100, 0, "\u654c\u4eba");
            Phone.call("Game", "saveAll", false, false);
            battle = Phone.get("Game", "battle");
            Phone.waitFor("HudState", "screen", 19);
            // High enemy hp and zero counterRate keep the battle going and leave the enemy's own
            // turn as the only source of damage to the second hero.
            Phone.set(enemy(), "hp", 5000);
            Phone.set(enemy(), "counterRate", 0);
            int hp = Phone.num(second, "hp");
            // Presses FIRE up to 60 times and stops as soon as the second hero's hp changes.
            for (int i = 0; i < 60 && Phone.num(second, "hp") == hp; i++) {
                Phone.key(Phone.FIRE);                // 凯莉 attacks; the enemy answers
            }
            assertTrue(Phone.num(second, "hp") < hp);
        } finally {
            Phone.set(skills[3], "target", (byte) 1);
            Phone.set(skills[3], "payload", frames);
            Phone.set(skills[17], "target", (byte) 4);
        }
    }

    @Test
    public void aPoisonedBlowLeavesItsStrength() throws Exception {
        fight(0, false);
        // A poisonRate of 100 against an enemy poisonResist of 0, with stunRate and evasionRate at
        // zero, makes the first hit apply poison on its own.
        Phone.set(hero(), "poisonRate", 100);
        Phone.set(hero(), "stunRate", 0);
        Phone.set(enemy(), "poisonResist", 0);
        Phone.set(enemy(), "evasionRate", 0);
        Phone.set(enemy(), "hp", 5000);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);                        // attack
        // Polls status row 2's turns-left entry for up to 40 single frames, because the hit lands
        // only after the attack animation.
        for (int i = 0; i < 40 && ((short[][]) Phone.get(enemy(), "status"))[2][0] == 0; i++) {
            Phone.frames(1);
        }
        short[][] status = (short[][]) Phone.get(enemy(), "status");
        assertTrue(status[2][0] > 0);
        assertTrue(status[2][1] > 0);                 // the poison's strength: the blow's damage
    }
}
