/*
 * Checks single rules of movement, targeting, experience, levels, skills, stats, loading, enemy
 * choices and the menus. Many cases build a bare stage 1 board with field(), then call
 * GameScreen's private methods through Phone.call or jump state and subState straight to the step
 * under test. field() clears the map and all 13 units and places only those given as index,
 * column, row triples, so each case sees no other unit in the way.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** The rules the jobs rest on, each case that can fail on its own. */
public class RulesTest {
    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** Stage 1's player turn with only the given units on an empty map, hero 0 active. */
    private void field(int... units) throws Exception {
        // After the map reset, units 0 to 12 are taken off, and each triple then places one;
        // field(0, 6, 6) leaves only hero 0 at (6,6). activeUnit 0 makes hero 0 the unit the move
        // and target checks start from.
        phone = Phone.battle();
        phone.on(() -> {
            TileMap.instance.reset();
            return null;
        });
        for (int n = 0; n < 13; n++) {
            phone.remove(n);
        }
        for (int n = 0; n < units.length; n += 3) {
            phone.place(units[n], units[n + 1], units[n + 2]);
        }
        phone.set("activeUnit", 0);
    }

    /**
     * Returns 1 when going across columns first and then rows is free, 2 when only rows first is
     * free, and -1 when neither is or the cell is refused.
     */
    private int move(int col, int row) throws Exception {
        return (Integer) phone.call("getMoveDirection", col, row);
    }

    @Test
    public void moveNeedsAFreeLShapedPathInsideTheMap() throws Exception {
        field(0, 6, 6);
        // From (6,6), (10,6) needs columns only and (6,9) rows only. (8,8) takes columns first
        // when both ways are open, and (16,6) and (6,-1) are refused as outside the map.
        assertEquals(1, move(10, 6));
        assertEquals(2, move(6, 9));
        assertEquals("columns first", 1, move(8, 8));
        assertEquals(-1, move(16, 6));
        assertEquals(-1, move(6, -1));
        // Enemy 8 at (7,6) blocks the columns-first path, so (10,6) is refused and (8,8) falls
        // back to rows first; unit 9 at (6,7) then blocks that way too.
        phone.place(8, 7, 6);
        assertEquals(-1, move(10, 6));
        assertEquals("rows first round the unit", 2, move(8, 8));
        phone.place(9, 6, 7);
        assertEquals("both ways blocked", -1, move(8, 8));
        phone.on(() -> TileMap.instance.selectTile(7, 7, 1));
        assertEquals("water", -1, move(7, 7));
    }

    @Test
    public void moveRefusesMoreThanFourSteps() throws Exception {
        phone = Phone.battle();
        phone.key(-6);
        phone.until(400, 100);
        // Three cells up and two left is five steps from (6,6), so -6 leaves the move range open.
        // One -4 makes it four steps, and the hero lands at (5,3).
        phone.key(-1, -1, -1, -3, -3, -6);
        phone.until(400, 100);
        phone.key(-4, -6);
        phone.until(500, 0);
        assertEquals(0, phone.unitAt(5, 3));
    }

    @Test
    public void targetsStandInAStraightLineWithinRange() throws Exception {
        // Hero 0 is at (6,6), enemy 8 at (8,6), enemy 9 at (7,7) and hero 1 at (6,5). findTarget
        // finds nothing at the diagonal (7,7), reaches enemy 8 two cells away only with range 2,
        // and returns -1 for the empty (5,6).
        field(0, 6, 6, 8, 8, 6, 9, 7, 7, 1, 6, 5);
        assertEquals(-1, phone.call("findTarget", 7, 7, 1));
        assertEquals(-1, phone.call("findTarget", 8, 6, 1));
        assertEquals(8, phone.call("findTarget", 8, 6, 2));
        assertEquals(-1, phone.call("findTarget", 5, 6, 2));
        // subState 0 restarts the player turn on this board. Pointing the attack up at hero 1 with
        // -1 leaves target choice open at 200.
        phone.set("subState", 0);
        phone.until(300, 100);
        phone.selectInPlace();
        phone.key(-3, -6, -1, -6);
        assertEquals("a hero is no target", 200, phone.get("subState"));
    }

    /**
     * Puts the target directly right of the attacker and sets both levels with 0 experience (level
     * << 8). The target gets 999 hp so it survives. The player turn is then restarted, and select,
     * attack, one step right and confirm run until state 600.
     */
    private void attack(int attacker, int attackerLevel, int target, int targetLevel) throws Exception {
        phone.place(target, phone.unit(attacker, "col") + 1, phone.unit(attacker, "row"));
        phone.unit(attacker, "levelExp", attackerLevel << 8);
        phone.unit(target, "levelExp", targetLevel << 8);
        phone.unit(target, "hp", 999);
        phone.set("subState", 0);
        phone.until(300, 100);
        phone.selectInPlace();
        phone.key(-3, -6, -4, -6);
        phone.until(600);
    }

    @Test
    public void experienceFromAHitIsHeldBetween1And20() throws Exception {
        // Hero 0 at level 1 hitting a level 12 enemy gets the cap of 20; hero 1 at level 12
        // hitting a level 1 enemy gets the floor of 1.
        field(0, 2, 2, 1, 2, 8);
        attack(0, 1, 6, 12);
        assertEquals((1 << 8) + 20, phone.unit(0, "levelExp"));
        phone.until(300, 100);
        attack(1, 12, 7, 1);
        assertEquals((12 << 8) + 1, phone.unit(1, "levelExp"));
    }

    /**
     * Enemy 6 at 0 hp is put beside hero 0, and play jumps to 600/0. By 600/155 the kill is
     * scored, and the result is the experience gained above the bare level.
     */
    private int killBonus(int attackerLevel, int targetLevel) throws Exception {
        phone.unit(0, "levelExp", attackerLevel << 8);
        phone.unit(6, "levelExp", targetLevel << 8);
        phone.place(6, 7, 6);
        phone.unit(6, "hp", 0);
        phone.set("state", 600);
        phone.set("subState", 0);
        phone.until(600, 155);
        return phone.unit(0, "levelExp") - (attackerLevel << 8);
    }

    @Test
    public void killBonusIsCappedAt50AndANegativeOneBecomes1() throws Exception {
        field(0, 6, 6);
        // Level 1 over level 12 is capped at 50, level 5 over level 1 gives 1, and level 4 over
        // level 1 gives 0.
        assertEquals(50, killBonus(1, 12));
        assertEquals(1, killBonus(5, 1));
        assertEquals(0, killBonus(4, 1));
    }

    @Test
    public void aLevelTakesExactly100Experience() throws Exception {
        // Hero 0 is alone against enemy 6 at (12,2). At 600/200 with 99 experience the level
        // stays, and with no other hero to act play moves to 300. With 100 experience it goes to
        // 160 and becomes level 2 with 0 experience.
        field(0, 6, 6, 6, 12, 2);
        phone.unit(0, "levelExp", 256 + 99);
        phone.set("state", 600);
        phone.set("subState", 200);
        phone.frame();
        assertEquals(256 + 99, phone.unit(0, "levelExp"));
        assertEquals("no other hero: the enemies' turn", 300, phone.get("subState"));
        phone.unit(0, "levelExp", 256 + 100);
        phone.set("state", 600);
        phone.set("subState", 200);
        phone.frame();
        assertEquals(160, phone.get("subState"));
        assertEquals(0x200, phone.unit(0, "levelExp"));
    }

    @Test
    public void skillCountDependsOnLevelAndMp() throws Exception {
        field(0, 6, 6, 6, 12, 2);
        // Each row is level, MP and the number of skills listed, read from value. Level 5 with 30
        // MP lists three and 29 MP holds level 6 to two. Level 3 with 20 lists two, level 2 lists
        // one even with 40, and 19 MP holds level 4 to one.
        int[][] cases = {{5, 30, 3}, {6, 29, 2}, {3, 20, 2}, {2, 40, 1}, {4, 19, 1}, {1, 10, 1}};
        phone.set("subState", 0);
        phone.until(300, 100);
        phone.selectInPlace();
        for (int[] c : cases) {
            phone.unit(0, "levelExp", c[0] << 8);
            phone.unit(0, "mp", c[1]);
            phone.key(-4, -6);
            phone.until(500, 510);
            assertEquals("level " + c[0] + ", MP " + c[1], c[2], phone.get("value"));
            // -7 leaves the list for the action menu at subState 0, where the next row's values
            // are set.
            phone.key(-7);
            assertEquals(0, phone.get("subState"));
        }
        // With 9 MP the list is refused with a message, and play returns to the action menu at
        // 500/0.
        phone.unit(0, "mp", 9);
        phone.key(-4, -6);
        phone.frame();
        assertTrue(phone.drawn.contains("not enough MP"));
        phone.until(500, 0);
        assertEquals(500, phone.get("state"));
    }

    @Test
    public void healRestoresUpToMaxHpAndOnlyWithinTwoCells() throws Exception {
        // Hero 2 is at (4,5), hero 0 at (5,5) missing 30 hp, and hero 1 at (7,5). -3 puts the
        // cursor on hero 2, whose skills include Cure.
        field(2, 4, 5, 0, 5, 5, 1, 7, 5);
        phone.unit(0, "hp", 185 - 30);
        phone.set("subState", 0);
        phone.until(300, 100);
        phone.key(-3);
        phone.until(300, 100);
        phone.selectInPlace();
        phone.key(-4, -6);
        phone.until(500, 510);
        phone.frame();
        assertTrue(phone.drawn.contains("Cure"));
        // Moving Cure's pointer three cells right onto hero 1 is refused, keeping 600. Two back
        // onto hero 0 is accepted (760). Hp is restored only up to 185, and Cure costs 10 MP and
        // gives 10 experience.
        phone.key(-6, -4, -4, -4, -6);
        assertEquals("three cells away", 600, phone.get("subState"));
        phone.key(-3, -3, -6);
        assertEquals(760, phone.get("subState"));
        phone.until(600);
        assertEquals(185, phone.unit(0, "hp"));
        assertEquals(66 - 10, phone.unit(2, "mp"));
        assertEquals(256 + 10, phone.unit(2, "levelExp"));
    }

    @Test
    public void unitStatsGrowWithLevelByType() throws Exception {
        field(0, 6, 6);
        // type: max HP, max MP, attack, defence at level 2
        int[][] stats = {{0, 210, 48, 180, 60}, {2, 158, 72, 180, 48}, {4, 240, 60, 158, 36},
            {5, 158, 60, 146, 36}, {6, 124, 10, 146, 16}};
        // Unit 5 takes each type in turn at level 2 (0x200), and getUnitStat(5, stat) for stats 0
        // to 3 is compared in the table's column order.
        for (int[] s : stats) {
            phone.unit(5, "type", s[0]);
            phone.unit(5, "levelExp", 0x200);
            for (int stat = 0; stat < 4; stat++) {
                assertEquals("type " + s[0] + ", stat " + stat, s[stat + 1], phone.call("getUnitStat", 5, stat));
            }
        }
    }

    @Test
    public void loadWithoutASaveStartsANewGame() throws Exception {
        // Phone.start deletes the stores, so there is no save and Load falls back to a new game:
        // stage 1's story with hero 3 at level 1.
        phone = Phone.start();
        phone.until(51);
        phone.key(-2, -6);
        phone.until(1600, 300);
        assertEquals(1, phone.get("stage"));
        assertEquals(256, phone.unit(3, "levelExp"));
    }

    @Test
    public void enemiesGoForTheNearestHeroAndPickTheirCell() throws Exception {
        // Hero 0 is at (6,6), hero 1 at (2,2), enemy 6 at (4,4) and enemy 7 at (14,6). Enemy 6 is
        // four steps from both heroes and takes hero 0, the lower index. chooseAiTarget(0) then
        // returns 1 and sets the cursor at (7,6), one cell from the target.
        field(0, 6, 6, 1, 2, 2, 6, 4, 4, 7, 14, 6);
        phone.set("state", 1000);
        phone.set("subState", 0);
        phone.until(1100);
        assertEquals(6, phone.get("activeUnit"));
        assertEquals("ties go to the lower index", 0, phone.get("targetUnit"));
        assertEquals(1, phone.call("chooseAiTarget", 0));
        assertEquals("one cell from the target", 7, phone.cursor("col"));
        assertEquals(6, phone.cursor("row"));
        // Enemy 7 is eight columns from hero 0, so the cursor goes to the midpoint column 10 and
        // the result is 3. Mode 1 for enemy 6 returns 2, with the cursor two cells off at column
        // 8.
        phone.set("activeUnit", 7);
        assertEquals("far: the midpoint", 3, phone.call("chooseAiTarget", 0));
        assertEquals(10, phone.cursor("col"));
        assertEquals(6, phone.cursor("row"));
        phone.set("activeUnit", 6);
        assertEquals("mode 1: two cells off", 2, phone.call("chooseAiTarget", 1));
        assertEquals(8, phone.cursor("col"));
    }

    @Test
    public void anEnemyWithMpMayUseASkillAndDefeatedHeroesAreRemoved() throws Exception {
        field(0, 6, 6, 12, 7, 6);
        phone.unit(12, "mp", 60);
        phone.unit(0, "hp", 1);
        // A Random whose nextInt always returns 3 fixes the enemy's choice, so enemy 12 with 60 MP
        // uses action 4. The skill costs it 10 MP and kills hero 0 at 1 hp, clearing its cell.
        phone.on(() -> {
            Phone.field(GameScreen.class, "random").set(phone.screen, new Random() {
                public int nextInt() {
                    return 3;
                }
            });
            return null;
        });
        phone.set("state", 1000);
        phone.set("subState", 0);
        phone.until(1200);
        assertEquals(4, phone.get("action"));
        phone.until(1300, 200);
        assertEquals(50, phone.unit(12, "mp"));
        assertFalse(phone.alive(0));
        assertEquals(-1, phone.unitAt(6, 6));
    }

    @Test
    public void gameOverWhenTheEnemiesFindNoHero() throws Exception {
        // Only enemy 6 is on the board, so the enemies' turn that starts at 1000/0 ends in game
        // over at 1500/100.
        field(6, 10, 10);
        phone.set("state", 1000);
        phone.set("subState", 0);
        phone.until(1500, 100);
    }

    @Test
    public void onlyAHeroThatHasNotActedCanBeSelected() throws Exception {
        // Hero 0 carries 0x135, the status left after acting, so -6 on it keeps state 300. Enemy 6
        // under the cursor becomes activeUnit, but -6 on it also keeps 300.
        field(0, 6, 6, 1, 2, 2, 6, 7, 6);
        phone.unit(0, "status", 0x135);
        phone.set("subState", 0);
        phone.until(300, 100);
        phone.key(-4, -4, -4, -4, -2, -2, -2, -2);
        phone.until(300, 100);
        assertEquals(0, phone.get("activeUnit"));
        phone.key(-6);
        assertEquals("a hero that has acted", 300, phone.get("state"));
        phone.key(-4);
        phone.until(300, 100);
        assertEquals(6, phone.get("activeUnit"));
        phone.key(-6);
        assertEquals("an enemy", 300, phone.get("state"));
    }

    @Test
    public void theLastHeroToActHandsTheTurnToTheEnemies() throws Exception {
        // Heroes 1 to 3 are marked as having acted, so when hero 0 finishes, the enemies' turn
        // begins at 1000.
        phone = Phone.battle();
        for (int n = 1; n < 4; n++) {
            phone.unit(n, "status", 0x135);
        }
        phone.selectInPlace();
        phone.key(-6);
        phone.until(1000);
    }

    @Test
    public void stagesThreeSevenAndEightOpenTheBattleMenuAtOnce() throws Exception {
        phone = Phone.battle();
        // On each of these stages, state 200 goes straight to the battle menu at 1600/105 with no
        // story pages.
        for (int stage : new int[] {3, 7, 8}) {
            phone.set("stage", stage);
            phone.set("state", 200);
            phone.until(1600, 105);
        }
    }

    @Test
    public void afterStageEightTheClosingStoryLeadsToTheMainMenu() throws Exception {
        phone = Phone.battle();
        // Winning at stage 8 leads to the closing story at 1600/1100, then its --END-- page, then
        // the main menu.
        phone.set("stage", 8);
        phone.set("state", 1500);
        phone.set("subState", 0);
        phone.until(1600, 1100);
        phone.frame();
        assertTrue(phone.drawn.contains("[Final] Peace Recovered"));
        phone.key(-6);
        phone.frame();
        assertTrue(phone.drawn.contains("--END--"));
        phone.key(-6);
        assertEquals(51, phone.get("state"));
    }

    @Test
    public void pauseMenuEntries() throws Exception {
        phone = Phone.battle();
        // Pausing during the enemies' turn at 1100 and picking Resume returns to 1100, not to the
        // player turn.
        phone.key(35, -6);
        phone.until(1100);
        phone.key(-7);
        assertEquals(1700, phone.get("state"));
        phone.key(-6);
        assertEquals("resumes the enemies' turn", 1100, phone.get("state"));
        // The next entry toggles the sound, Help's five pages return to the pause menu at 1700,
        // and MainMenu returns to 51. A fresh battle then checks that -1 wraps to Quit.
        phone.key(-7, -2, -6);
        phone.frame();
        assertTrue(phone.drawn.contains("Sound    off"));
        phone.key(-2, -6);
        assertEquals(1600, phone.get("state"));
        phone.key(-6, -6, -6, -6, -6);
        assertEquals("help returns to the pause menu", 1700, phone.get("state"));
        phone.key(-2, -6);
        assertEquals(51, phone.get("state"));
        phone.stop();
        phone = Phone.battle();
        phone.key(-7, -1, -6);
        assertTrue(phone.screen.quitRequested);
    }
}
