/*
 * Holds a 16-by-16 grid of per-cell unit and state bytes plus five tables of packed 2-bit cell
 * codes, and draws the image for the most recently decoded code. Cells are addressed as col + row
 * * 16 into 256-byte arrays that stay null until reset allocates them, so reset must run before
 * any set, get or clear call. selectTile decodes a cell's code, remembers it for draw, and pins
 * cells with codes above 1 at state 100, which clearStates leaves in place.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TileMap {
    /**
     * Code from the last selectTile call that read a table, used by draw as an index into the four
     * images; an unknown layer leaves it unchanged.
     */
    private int lastCode;
    private byte[] units;
    private byte[] states;
    /**
     * Points at the most recently constructed map.
     */
    public static TileMap instance;
    public Image[] images;

    /**
     * 32 ints of eight cells each cover all 256 cells; only the low 16 bits of each value are
     * read.
     */
    private static final int[] layer1Codes = {
        65369, 22527, 22357, 21885, 21845, 25941, 21845, 21845,
        22932, 21844, 21844, 21844, 21844, 5461, 21782, 46421,
        38231, 62805, 21845, 21925, 21844, 5461, 21844, 5973,
        21844, 21589, 22868, 21593, 22357, 21844, 38229, 26965
    };

    private static final int[] layer2Codes = {
        997, 21504, 341, 16384, 341, 1370, 1365, 21847,
        21856, 21845, 38208, 1365, 21760, 80, 21760, 0,
        20480, 1, 16, 5, 1366, 5, 1364, 5,
        5460, 5, 5456, 89, 21760, 341, 21760, 21845
    };

    private static final int[] layer3Codes = {
        62805, 1375, 62805, 1365, 62805, 1365, 62824, 1367,
        62816, 1365, 38208, 341, 54528, 85, 54528, 21,
        53248, 21, 16, 5, 1360, 5, 1364, 22,
        5460, 86, 5460, 1365, 54612, 5461, 54612, 5461
    };

    private static final int[] layer4Codes = {
        53501, 20485, 16437, 21505, 16389, 21505, 21, 21504,
        21, 23040, 21, 20480, 149, 20480, 661, 20480,
        85, 22016, 597, 22144, 85, 21504, 85, 21504,
        149, 21504, 49173, 21506, 16405, 20481, 20485, 16389
    };

    private static final int[] layer5Codes = {
        53503, 20480, 16437, 21504, 16389, 21504, 21, 21504,
        21, 22528, 165, 26624, 1429, 21761, 38229, 21845,
        21926, 38230, 5461, 42324, 85, 21760, 85, 21504,
        149, 21504, 49173, 21507, 16405, 20481, 36869, 16385
    };

    public TileMap() {
        instance = this;
        images = new Image[4];
        images[0] = null;
        images[1] = null;
        images[2] = null;
        images[3] = null;
        units = null;
        states = null;
    }

    public void reset() {
        if (units == null) {
            // Arrays are allocated once and reused by later resets, which also wipe pinned 100
            // states.
            units = new byte[0x100];
        }
        if (states == null) {
            states = new byte[0x100];
        }
        for (int i = 0; i < 0x100; i++) {
            // -1 marks an empty cell, as clearUnit also writes.
            units[i] = -1;
            states[i] = 0;
        }
    }

    public void setUnit(int col, int row, int unit) {
        units[col + row * 16] = (byte)unit;
    }

    public void clearUnit(int col, int row) {
        units[col + row * 16] = -1;
    }

    /**
     * Zero is stored as 1 and any other value as 2, keeping 0 for cleared cells; this also
     * overwrites a pinned 100.
     */
    public void setState(int col, int row, int state) {
        if (state == 0) {
            states[col + row * 16] = 1;
        } else {
            states[col + row * 16] = 2;
        }
    }

    public int getState(int col, int row) {
        return states[row * 16 + col];
    }

    public void clearStates() {
        for (int i = 0; i < 0x100; i++) {
            // Cells pinned at 100 by selectTile survive here; only reset clears them.
            if (states[i] != 100) {
                states[i] = 0;
            }
        }
    }

    public int getUnit(int col, int row) {
        return units[col + row * 16];
    }

    public void draw(int cameraX, int cameraY, Graphics g) {
        // Draws the image picked by the last selectTile result, anchored at HCENTER | BOTTOM, 10
        // pixels below cameraY.
        g.drawImage(images[lastCode], cameraX, cameraY + 10, 33);
    }

    // Each int packs eight 2-bit codes, highest bits first.
    public int selectTile(int col, int row, int layer) {
        int index = row * 16 + col;
        int intIdx = index / 8;
        // shift runs 1 to 8, so the right shift runs 14 down to 0; for cell 0 of layer 1, 65369 >>
        // 14 is 3, and 3 & 3 gives code 3.
        int shift = index % 8 + 1;
        int code;

        switch (layer) {
            case 1:
            // Layers 6, 7 and 8 reuse the tables of layers 1, 2 and 3.
            case 6:
                code = layer1Codes[intIdx] >> (16 - 2 * shift) & 3;
                break;
            case 2:
            case 7:
                code = layer2Codes[intIdx] >> (16 - 2 * shift) & 3;
                break;
            case 3:
            case 8:
                code = layer3Codes[intIdx] >> (16 - 2 * shift) & 3;
                break;
            case 4:
                code = layer4Codes[intIdx] >> (16 - 2 * shift) & 3;
                break;
            case 5:
                code = layer5Codes[intIdx] >> (16 - 2 * shift) & 3;
                break;
            default:
                // Unknown layers return 1 without touching lastCode or states.
                return 1;
        }
        lastCode = code;
        if (code > 1) {
            states[col + row * 16] = 100;
        }
        return code;
    }
}
