/*
 * Checks TileMap with JUnit: selectTile must give a tile code for each cell and layer, and
 * getState must show which cells came out blocked (state 100, as after code 3 at 0,0). clearStates
 * must then zero the other states but keep the blocked ones.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TileMapTest {
    private final TileMap map = new TileMap();

    {
        // JUnit builds a new instance for each test, so every test starts from a freshly reset
        // map.
        map.reset();
    }

    @Test
    public void codesComeFromTheStageLayerAndWaterOrRockBlocks() {
        assertEquals(3, map.selectTile(0, 0, 1));
        assertEquals(100, map.getState(0, 0));
        assertEquals(1, map.selectTile(4, 0, 1));
        assertEquals(0, map.getState(4, 0));
        assertEquals(2, map.selectTile(6, 0, 1));
        assertEquals(0, map.selectTile(0, 0, 2));
        assertEquals("layer 6 reuses layer 1", 3, map.selectTile(0, 0, 6));
        assertEquals("layer 7 reuses layer 2", 0, map.selectTile(0, 0, 7));
        assertEquals(1, map.selectTile(0, 15, 9));
        assertEquals(0, map.getState(0, 15));
    }

    @Test
    public void clearStatesKeepsBlockedCells() {
        map.selectTile(0, 0, 1);
        // The asserts below expect getState to return 1 and 2, not the values passed here.
        map.setState(1, 0, 0);
        map.setState(2, 0, 5);
        assertEquals(1, map.getState(1, 0));
        assertEquals(2, map.getState(2, 0));
        // Afterwards only the blocked cell at 0,0 keeps 100.
        map.clearStates();
        assertEquals(100, map.getState(0, 0));
        assertEquals(0, map.getState(1, 0));
        assertEquals(0, map.getState(2, 0));
    }
}
