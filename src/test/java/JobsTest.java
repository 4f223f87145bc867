/*
 * Plays each job of the game end to end by pressing key codes through Phone and painting frames
 * one at a time, then checks GameScreen's state and subState fields, the units, the map and the
 * strings and images the last frame drew. Most tests start from Phone.start() or Phone.battle(),
 * which halt the game loop so the test paints every frame. Two use start(true) and wait on the
 * running loop instead. Saves are record 1 of the "WindKnight" record store, and every test's
 * phone is stopped afterwards.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job in JOBS.md, played through the keys the phone sends. */
public class JobsTest {
    /**
     * Assigned by each test or by menu(); stop() dereferences it after every test, so each test
     * must set it.
     */
    private Phone phone;

    /**
     * Interrupts and joins WindKnight's game thread after each test, so no loop keeps running into
     * the next one.
     */
    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Runs on the event thread, and openRecordStore with false does not create the store, so a
     * save must already exist.
     */
    private byte[] record() throws Exception {
        return phone.on(() -> {
            RecordStore store = RecordStore.openRecordStore("WindKnight", false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        });
    }

    /**
     * Packs each value as two bytes, high byte first, so 0x0305 becomes 3 then 5; the byte casts
     * drop any bits above 16. Record 1 is added to an empty store and overwritten otherwise. The
     * layout is stage, then the four heroes' levelExp, as the record read back in
     * battleMenuSavesAndLoads shows.
     */
    private void writeSave(int... values) throws Exception {
        byte[] data = new byte[values.length * 2];
        for (int n = 0; n < values.length; n++) {
            data[2 * n] = (byte) (values[n] >> 8);
            data[2 * n + 1] = (byte) values[n];
        }
        phone.on(() -> {
            RecordStore store = RecordStore.openRecordStore("WindKnight", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return null;
        });
    }

    /**
     * Reaches the main menu, moves the pointer down entry times with -2 and picks with -6. Entries
     * count from 0, so 2 is Option, 3 About and 4 Help in the tests below.
     */
    private void menu(int entry) throws Exception {
        phone = Phone.start();
        phone.until(51);
        for (int n = 0; n < entry; n++) {
            phone.key(-2);
        }
        phone.key(-6);
    }

    @Test
    public void startShowsTheLogosThenTheTitleAndAKeyOpensTheMenu() throws Exception {
        phone = Phone.start();
        phone.until(50);
        // One frame while state is 50 draws the first logo; frames are then painted until
        // logoTicks reaches 7, when the second logo must be drawn.
        phone.frame();
        assertTrue(phone.images.contains(phone.screen.publisherLogo));
        while (phone.get("logoTicks") < 7) {
            phone.frame();
        }
        assertTrue(phone.images.contains(phone.screen.developerLogo));
        // Until logoTicks reaches 18, a -6 pressed each frame must leave state at 50; only then is
        // the title prompt drawn and a key accepted.
        while (phone.get("logoTicks") < 18) {
            phone.key(-6);
            assertEquals("keys wait for the title", 50, phone.get("state"));
            phone.frame();
        }
        assertTrue(phone.drawn.contains("Any key to continue"));
        phone.frame();
        phone.key(-6);
        assertEquals(51, phone.get("state"));
        phone.frame();
        assertTrue(phone.drawn.containsAll(Arrays.asList("New", "Load", "Option", "About", "Help", "Quit")));
    }

    @Test
    public void theLoopAloneRunsTheSequenceToTheMainMenu() throws Exception {
        // start(true) keeps WindKnight's own thread painting, so await polls state every 10 ms for
        // up to 30 s instead of painting frames.
        phone = Phone.start(true);
        phone.await(51);
        assertTrue(phone.get("logoTicks") > 48);
    }

    @Test
    public void mainMenuPointerWrapsAndTheLeftSoftKeyPicks() throws Exception {
        phone = Phone.start();
        phone.until(51);
        // -1 from entry 0 wraps to the last entry, 5, and -2 from 5 wraps to 0. Three more -2
        // presses land on 3, which -6 opens as state 60.
        phone.key(-1);
        assertEquals(5, phone.get("value"));
        phone.key(-2);
        assertEquals(0, phone.get("value"));
        phone.key(-2, -2, -2);
        assertEquals(3, phone.get("value"));
        phone.key(-6);
        assertEquals(60, phone.get("state"));
    }

    @Test
    public void newGameLoadsEverythingAndOpensTheStageOneStory() throws Exception {
        menu(0);
        // The story screen at 1600/300 comes only after loading, so the units, map and image
        // arrays can be checked there.
        phone.until(1600, 300);
        assertEquals(1, phone.get("stage"));
        // Heroes 0 to 3 start at levelExp 256, which the level tests read as level 1 (high byte)
        // with 0 experience (low byte).
        for (int hero = 0; hero < 4; hero++) {
            assertEquals(256, phone.unit(hero, "levelExp"));
        }
        // unitAt gives the index of the unit in a cell and -1 for an empty cell; hero 0 starts at
        // (6,6), hero 1 at (6,4) and enemy 6 at (11,2).
        assertEquals(0, phone.unitAt(6, 6));
        assertEquals(1, phone.unitAt(6, 4));
        assertEquals(6, phone.unitAt(11, 2));
        // Every Image[] field of GameScreen is found by reflection, so a new image array is
        // checked without changing the test; a null entry names its field in the failure.
        for (Field images : GameScreen.class.getDeclaredFields()) {
            if (images.getType() == Image[].class) {
                images.setAccessible(true);
                assertFalse(images.getName(), Arrays.asList((Image[]) images.get(phone.screen)).contains(null));
            }
        }
        assertFalse(Arrays.asList(TileMap.instance.images).contains(null));
        phone.frame();
        assertTrue(phone.drawn.contains("[Stage 1]First Win"));
    }

    @Test
    public void loadFromTheMainMenuReadsTheSave() throws Exception {
        phone = Phone.start();
        // Written after start because Phone.start deletes every record store. Stage 2 and four
        // levelExp words follow, and loading must also place hero 1 at (4,6).
        writeSave(2, 0x0305, 0x0210, 0x0100, 0x0420);
        phone.until(51);
        phone.key(-2, -6);
        phone.until(1600, 400);
        assertEquals(2, phone.get("stage"));
        assertEquals(0x0305, phone.unit(0, "levelExp"));
        assertEquals(0x0420, phone.unit(3, "levelExp"));
        assertEquals(1, phone.unitAt(4, 6));
    }

    @Test
    public void optionTurnsTheSoundOffAndReturns() throws Exception {
        // Option opens with the sound shown on; -6 toggles it to off and -7 returns to the main
        // menu at 51.
        menu(2);
        phone.frame();
        assertTrue(phone.drawn.contains("on"));
        phone.key(-6);
        phone.frame();
        assertTrue(phone.drawn.contains("off"));
        phone.key(-7);
        assertEquals(51, phone.get("state"));
    }

    @Test
    public void aboutShowsItsLinesAndReturns() throws Exception {
        menu(3);
        phone.frame();
        assertTrue(phone.drawn.contains("Version:v1.1"));
        phone.key(-7);
        assertEquals(51, phone.get("state"));
    }

    @Test
    public void helpTurnsFivePagesThenReturnsToTheMenu() throws Exception {
        menu(4);
        // Each -6 turns a help page, with subState counting 0 to 4. The last page offers menu
        // instead of next, and the fifth press leaves state 1600 for 51.
        for (int page = 0; page < 5; page++) {
            assertEquals(page, phone.get("subState"));
            phone.frame();
            assertTrue(phone.drawn.contains(page == 4 ? "menu" : "next"));
            assertEquals(1600, phone.get("state"));
            phone.key(-6);
        }
        assertEquals(51, phone.get("state"));
    }

    @Test
    public void quitEndsTheMidlet() throws Exception {
        phone = Phone.start(true);
        phone.await(51);
        // -1 wraps the pointer to the last entry, Quit. The game must set quitRequested and end
        // its thread within 10 s, after which the emulator no longer reports this MIDlet as
        // current.
        phone.key(-1, -6);
        assertTrue(phone.screen.quitRequested);
        Thread loop = (Thread) Phone.field(WindKnight.class, "gameThread").get(phone.midlet);
        loop.join(10000);
        assertFalse(loop.isAlive());
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void storyPagesTurnToTheBattleMenu() throws Exception {
        menu(0);
        phone.until(1600, 300);
        // After these two presses the story is at subState 302. Each press then advances one page
        // up to 316, and the next lands on the battle menu at 105.
        phone.key(-6, -6);
        phone.frame();
        phone.frame();
        assertTrue(phone.drawn.toString(), phone.drawn.contains("Solina"));
        assertTrue(phone.drawn.contains("Captain,Ryen army is"));
        for (int page = 302; page <= 316; page++) {
            assertEquals(page, phone.get("subState"));
            phone.key(-6);
        }
        assertEquals(105, phone.get("subState"));
        phone.frame();
        assertTrue(phone.drawn.contains("Battle"));
    }

    @Test
    public void battleMenuSavesAndLoads() throws Exception {
        phone = Phone.start();
        phone.until(51);
        // Plays New and every story page; hero 2's levelExp is then changed so that the save must
        // include it.
        phone.newGameToBattleMenu();
        phone.unit(2, "levelExp", 0x0342);
        // -2, -6 opens the save entry (120) and -6 confirms. The record is stage 1 then levelExp
        // 0x0100, 0x0100, 0x0342 and 0x0100, two bytes each, high first.
        phone.key(-2, -6);
        assertEquals(120, phone.get("subState"));
        phone.key(-6);
        phone.until(1600, 105);
        assertArrayEquals(new byte[] {0, 1, 1, 0, 1, 0, 3, 0x42, 1, 0}, record());
        // A different save is written over it. Two more -2 presses reach the load entry (130),
        // which moves play to stage 4 with hero 1 at 0x0500 and at (1,6).
        writeSave(4, 0x0500, 0x0500, 0x0500, 0x0500);
        phone.key(-2, -2, -6);
        assertEquals(130, phone.get("subState"));
        phone.key(-6);
        phone.until(1600, 600);
        assertEquals(4, phone.get("stage"));
        assertEquals(0x0500, phone.unit(1, "levelExp"));
        assertEquals(1, phone.unitAt(1, 6));
    }

    @Test
    public void playerTurnShowsTheUnitUnderTheCursorAndSelectsAHero() throws Exception {
        phone = Phone.battle();
        // The cursor starts on hero 0 at (6,6), and the panel draws its name, level, experience
        // and the figures 185 and 44.
        assertEquals(6, phone.cursor("col"));
        assertEquals(6, phone.cursor("row"));
        phone.frame();
        assertTrue(phone.drawn.toString(), phone.drawn.containsAll(Arrays.asList("Stone", "lv1", "exp0", "185", "44")));
        // Three -4 presses take the cursor to column 9 while viewX stays 6. The fourth reaches
        // column 10 and scrolls the view to 7. Four -3 presses bring it back to hero 0, and -6
        // opens the move range at state 400.
        phone.key(-4, -4, -4);
        assertEquals(6, phone.get("viewX"));
        phone.key(-4);
        assertEquals(10, phone.cursor("col"));
        assertEquals("the view scrolls at the edge", 7, phone.get("viewX"));
        phone.key(-3, -3, -3, -3);
        phone.until(300, 100);
        phone.key(-6);
        assertEquals(400, phone.get("state"));
    }

    @Test
    public void moveMarksTheRangeMovesTheHeroOrPutsItBack() throws Exception {
        phone = Phone.battle();
        phone.key(-6);
        phone.until(400, 100);
        TileMap map = TileMap.instance;
        // In the move range the map marks reachable cells with state 1: (10,6), four columns away,
        // is marked and (11,6), at five, is not.
        assertEquals(1, (int) phone.on(() -> map.getState(10, 6)));
        assertEquals(0, (int) phone.on(() -> map.getState(11, 6)));
        // -7 cancels and leaves hero 0 at (6,6). After reselecting, -4, -4, -6 moves it to (8,6),
        // clears its old cell and opens the action menu at 500/0.
        phone.key(-4, -4, -7);
        assertEquals(300, phone.get("state"));
        assertEquals(0, phone.unitAt(6, 6));
        phone.until(300, 100);
        phone.key(-6);
        phone.until(400, 100);
        phone.key(-4, -4, -6);
        phone.until(500, 0);
        assertEquals(0, phone.unitAt(8, 6));
        assertEquals(-1, phone.unitAt(6, 6));
    }

    @Test
    public void actionMenuPicksWithArrowsAndUndoesTheMove() throws Exception {
        phone = Phone.battle();
        phone.key(-6);
        phone.until(400, 100);
        // -2, -6 moves hero 0 to (6,7). The action pointer starts at 1; -3 gives 2, -4 gives 3 and
        // -1 returns to 1. Key 35 then undoes the move, putting the hero back at (6,6) and
        // emptying (6,7).
        phone.key(-2, -6);
        phone.until(500, 0);
        assertEquals(1, phone.get("action"));
        phone.key(-3);
        assertEquals(2, phone.get("action"));
        phone.key(-4);
        assertEquals(3, phone.get("action"));
        phone.key(-1);
        assertEquals(1, phone.get("action"));
        phone.key(35);
        assertEquals(300, phone.get("state"));
        assertEquals(0, phone.unitAt(6, 6));
        assertEquals(-1, phone.unitAt(6, 7));
        phone.until(300, 100);
        phone.key(-6);
        phone.until(400, 100);
        phone.key(-2, -6);
        phone.until(500, 0);
        // -7 in the action menu also returns to the player turn with the hero unmoved. Selecting
        // in place and picking the entry under the pointer ends the hero's action with status
        // 0x135, the value RulesTest uses for a hero that has acted.
        phone.key(-7);
        assertEquals(300, phone.get("state"));
        assertEquals(0, phone.unitAt(6, 6));
        phone.until(300, 100);
        phone.selectInPlace();
        phone.key(-6);
        phone.until(300, 100);
        assertEquals(0x135, phone.unit(0, "status"));
    }

    @Test
    public void attackHitsTheEnemyNextToTheHero() throws Exception {
        phone = Phone.battle();
        // Enemy 8 is put at (7,6), next to hero 0. -3, -6 opens target choice (200), and -4, -6
        // points at the enemy and strikes (240).
        phone.place(8, 7, 6);
        phone.selectInPlace();
        phone.key(-3, -6);
        assertEquals(200, phone.get("subState"));
        phone.key(-4, -6);
        assertEquals(240, phone.get("subState"));
        int before = phone.unit(8, "hp");
        phone.until(600);
        // attack of a level 1 hero of type 0 less defence of a level 1 enemy of type 6
        int diff = 165 - 13;
        int lost = before - phone.unit(8, "hp");
        // The bounds are 152/8 = 19 and 152/6 = 25, so the hp lost must be 19 to 24. The hit also
        // gives hero 0 9 experience.
        assertTrue("lost " + lost, lost >= diff / 8 && lost < diff / 6);
        assertEquals(256 + 9, phone.unit(0, "levelExp"));
    }

    @Test
    public void skillHitsHarderAndCostsMp() throws Exception {
        phone = Phone.battle();
        phone.place(8, 7, 6);
        phone.selectInPlace();
        // -4, -6 opens the skill list at 510, where a level 1 hero of type 0 lists WindAttack but
        // not WaveAttack.
        phone.key(-4, -6);
        phone.until(500, 510);
        phone.frame();
        assertTrue(phone.drawn.contains("WindAttack"));
        assertFalse(phone.drawn.contains("WaveAttack"));
        phone.key(-6);
        assertEquals(600, phone.get("subState"));
        phone.key(-4, -6);
        assertEquals(610, phone.get("subState"));
        int before = phone.unit(8, "hp");
        phone.until(600);
        int diff = 165 - 13;
        int lost = before - phone.unit(8, "hp");
        // These are twice the attack bounds: from 152/8*2 = 38 up to below 152/5*2 = 60. MP must
        // end at 34, and the skill gives 5 experience.
        assertTrue("lost " + lost, lost >= diff / 8 * 2 && lost < diff / 5 * 2);
        assertEquals(34, phone.unit(0, "mp"));
        assertEquals(256 + 5, phone.unit(0, "levelExp"));
    }

    @Test
    public void aDefeatedEnemyVanishesWithAKillBonusAndTheHeroLevelsUp() throws Exception {
        phone = Phone.battle();
        phone.place(8, 7, 6);
        // Enemy 8 has 1 hp, so the hit kills it. Hero 0 starts at 90 experience and 20 hp so that
        // the level-up's refill shows.
        phone.unit(8, "hp", 1);
        phone.unit(0, "levelExp", 256 + 90);
        phone.unit(0, "hp", 20);
        phone.selectInPlace();
        phone.key(-3, -6, -4, -6);
        // At 600/155 the enemy is gone and hero 0 has 90 + 9 for the hit + 15 kill bonus. At
        // 600/160 it is level 2 (0x200) with hp 210 and mp 48, the type 0 level 2 values in
        // RulesTest's table, and the level-up image is drawn.
        phone.until(600, 150);
        phone.until(600, 155);
        assertFalse(phone.alive(8));
        assertEquals(-1, phone.unitAt(7, 6));
        assertEquals(256 + 90 + 9 + 15, phone.unit(0, "levelExp"));
        phone.until(600, 160);
        assertEquals(0x200, phone.unit(0, "levelExp"));
        assertEquals(210, phone.unit(0, "hp"));
        assertEquals(48, phone.unit(0, "mp"));
        phone.frame();
        assertTrue(phone.images.contains(Phone.field(GameScreen.class, "levelUpImage").get(phone.screen)));
        phone.until(300, 100);
        // With hero 0 done, the cursor moves on to hero 1 in row 4.
        assertEquals("the next hero", 4, phone.cursor("row"));
    }

    @Test
    public void endTurnAsksThenHandsTheTurnToTheEnemies() throws Exception {
        phone = Phone.battle();
        // Key 35 in the player turn asks to end it (subState 20). -7 declines, and 35 then -6
        // hands the turn over, putting state somewhere from 1000 to 1300.
        phone.key(35);
        assertEquals(20, phone.get("subState"));
        phone.frame();
        assertTrue(phone.drawn.contains("End Turn"));
        phone.key(-7);
        phone.until(300, 100);
        phone.key(35, -6);
        assertTrue("an enemies' state", phone.get("state") >= 1000 && phone.get("state") <= 1300);
    }

    @Test
    public void enemiesApproachAttackAndHandTheTurnBack() throws Exception {
        phone = Phone.battle();
        // Enemy 6 stands next to hero 0 so it has a target at once; the columns of enemies 7 to 12
        // are recorded to check that they move left.
        phone.place(6, 7, 6);
        int[] before = new int[13];
        for (int n = 7; n < 13; n++) {
            before[n] = phone.unit(n, "col");
        }
        int hp = phone.unit(0, "hp");
        phone.key(35, -6);
        // At state 1200, enemy 6 is acting against hero 0. Back at 300/100, hero 0 has lost hp and
        // each other enemy has moved 1 to 5 columns left.
        phone.until(1200);
        assertEquals(6, phone.get("activeUnit"));
        assertEquals(0, phone.get("targetUnit"));
        phone.until(300, 100);
        assertTrue(phone.unit(0, "hp") < hp);
        for (int n = 7; n < 13; n++) {
            int col = phone.unit(n, "col");
            assertTrue("enemy " + n + " walks toward the heroes, at most 5 cells", col < before[n] && col >= before[n] - 5);
        }
        // When the turn comes back, the low two bits of every unit's status are clear.
        for (int n = 0; n < 13; n++) {
            assertEquals(0, phone.unit(n, "status") & 3);
        }
    }

    @Test
    public void winningTheLastFightSetsUpTheNextStage() throws Exception {
        phone = Phone.battle();
        // Only enemy 12 is left, with 1 hp, beside hero 0. One attack wins at 1500/0, drawing WIN,
        // and play goes on into stage 2's story at 1600/400 on the new map.
        for (int n = 6; n < 12; n++) {
            phone.remove(n);
        }
        phone.place(12, 7, 6);
        phone.unit(12, "hp", 1);
        phone.selectInPlace();
        phone.key(-3, -6, -4, -6);
        phone.until(1500, 0);
        phone.frame();
        assertTrue(phone.drawn.contains("WIN"));
        phone.until(1600, 400);
        assertEquals(2, phone.get("stage"));
        assertEquals(1, phone.unitAt(4, 6));
    }

    @Test
    public void gameOverWhenNoHeroIsLeft() throws Exception {
        phone = Phone.battle();
        for (int n = 0; n < 4; n++) {
            phone.remove(n);
        }
        // The heroes are removed outside the game's own steps, so subState 0 runs the turn's start
        // again. That finds no hero and ends at 1500/100, where -6 returns to the main menu.
        phone.set("subState", 0);
        phone.until(1500, 100);
        phone.frame();
        assertTrue(phone.drawn.contains("GameOver"));
        phone.key(-6);
        assertEquals(51, phone.get("state"));
    }

    @Test
    public void pauseMenuShowsItsEntriesAndResumes() throws Exception {
        phone = Phone.battle();
        // -7 in the player turn opens the pause menu (1700) with its five entries; -6 on Resume
        // returns to 300/100.
        phone.key(-7);
        assertEquals(1700, phone.get("state"));
        phone.frame();
        assertTrue(phone.drawn.containsAll(Arrays.asList("Resume", "Sound    on", "Help", "MainMenu", "Quit")));
        phone.key(-6);
        assertEquals(300, phone.get("state"));
        assertEquals(100, phone.get("subState"));
    }

    @Test
    public void musicPlaysStopsInPauseClosesOnAWinAndComesBack() throws Exception {
        phone = Phone.start();
        phone.until(50);
        while (phone.get("logoTicks") <= 18) {
            phone.frame();
        }
        // players[5] holds the title track. The stage story replaces it with a new Player and
        // closes the old one, and Battle moves to players[0] with currentTrack 0, closing the
        // story track.
        Player title = phone.screen.players[5];
        assertEquals(Player.STARTED, title.getState());
        phone.until(51);
        phone.newGameToBattleMenu();
        Player stage = phone.screen.players[5];
        assertNotSame(title, stage);
        assertEquals(Player.CLOSED, title.getState());
        assertEquals(Player.STARTED, stage.getState());
        phone.key(-6);
        Player battle = phone.screen.players[0];
        assertEquals(0, phone.get("currentTrack"));
        assertEquals(Player.STARTED, battle.getState());
        assertEquals(Player.CLOSED, stage.getState());
        phone.key(-7);
        phone.frame();
        // Pausing only stops the battle track, leaving it PREFETCHED; Resume starts players[0]
        // again.
        assertEquals("stopped in the pause menu", Player.PREFETCHED, battle.getState());
        phone.key(-6);
        Player resumed = phone.screen.players[0];
        assertEquals(Player.STARTED, resumed.getState());
        // Showing a Form hides the canvas, and the empty jobs give the event thread turns to
        // handle the switch before the track is checked as closed. Showing the canvas again builds
        // and starts a new Player.
        phone.display.setCurrent(new Form("call"));
        phone.on(() -> null);
        phone.on(() -> null);
        assertEquals("closed while hidden", Player.CLOSED, resumed.getState());
        phone.display.setCurrent(phone.screen);
        phone.on(() -> null);
        assertNotSame(resumed, phone.screen.players[0]);
        assertEquals("restarted by showNotify", Player.STARTED, phone.screen.players[0].getState());
        // Forcing state 1500 and painting one frame must close the track.
        phone.set("state", 1500);
        phone.frame();
        assertEquals("closed on a win", Player.CLOSED, phone.screen.players[0].getState());
    }
}
