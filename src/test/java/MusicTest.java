/*
 * Checks the music through the game. A new game plays track 0 at volume 60. After addReward and
 * saveAll the game reaches screen 19 on track 4, and it goes back to 0 on the map once the battle
 * ends. Turning music off in the title settings keeps the player stopped, even after moving to
 * another map. The second test asks for a track with no file and expects currentMidiId to read -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
    private static int track() throws Exception {
        return Phone.num("MidiPlayer", "currentMidiId");
    }

    /** The playing track's state; MicroEmulator opened it. */
    private static int playing() throws Exception {
        // Phone.get with a class name reads the field with a null owner, so p is a static Player.
        // getState is STARTED while it plays and PREFETCHED once it is stopped.
        Player player = (Player) Phone.get("MidiPlayer", "p");
        assertNotNull(player);
        return player.getState();
    }

    @Test
    public void mapsAndBattlesSwitchTracksAndMusicOffStaysOff() throws Exception {
        Phone.newGame();
        assertEquals(0, track());
        assertEquals(Player.STARTED, playing());
        assertEquals(60, Phone.num("MidiPlayer", "volume"));
        Phone.call("Game", "addReward", 0, 100, 0, "\u654c\u4eba");
        Phone.call("Game", "saveAll", false, false);
        Phone.waitFor("HudState", "screen", 19);
        assertEquals(4, track());                     // the battle track
        Phone.waitFor(Phone.get("Game", "battle"), "state", 2);
        // Key '0' is pressed once the battle reaches state 2. The next wait allows 30 seconds for
        // state 10.
        Phone.key('0');
        Phone.waitFor(Phone.get("Game", "battle"), "state", 10, 30);
        // Up to 40 FIRE presses, stopping as soon as the screen is back at 7.
        for (int i = 0; i < 40 && Phone.num("HudState", "screen") != 7; i++) {
            Phone.key(Phone.FIRE);                    // through the reward panel
        }
        Phone.waitFor("HudState", "screen", 7);
        assertEquals(0, track());                     // and back
        Phone.call("HudState", "reset");
        Phone.waitFor("HudState", "screen", 1);
        // From the title, two DOWN and FIRE switch the music off. Two UP and FIRE then start a new
        // game with it off.
        Phone.keys(Phone.DOWN, 2);
        Phone.key(Phone.FIRE);                        // 音乐:关
        Phone.keys(Phone.UP, 2);
        Phone.key(Phone.FIRE);                        // 新游戏
        Phone.waitFor("HudState", "screen", 7);
        assertEquals(0, Phone.num("MidiPlayer", "volume"));
        assertEquals(Player.PREFETCHED, playing());   // stopped
        Phone.keys(Phone.RIGHT, 1);
        Phone.keys(Phone.DOWN, 9);
        Phone.keys(Phone.RIGHT, 24);                  // the exit to the forest
        Phone.waitFor("Game", "pendingState", 1);
        Phone.waitFor("HudState", "screen", 7);
        assertEquals(Player.PREFETCHED, playing());   // still off on the next map
    }

    @Test
    public void aTrackThatCannotBeOpenedLeavesNoPlayerBehind() throws Exception {
        Phone.newGame();
        // Phone.call passes on any exception from these calls, so the test also fails if playTrack
        // or the following setVolume throws.
        Phone.call("MidiPlayer", "playTrack", 7, -1);       // no /mid/7.mid ships
        assertEquals(-1, track());
        Phone.call("MidiPlayer", "setVolume", 60);          // as the settings do
    }
}
