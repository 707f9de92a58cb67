/**
 * Static lookup data for the game: three names, tables with three rows each (the same count as
 * names), a larger stat table, and many array slots with no initial value. levelGrowth has five
 * bytes per row and baseStats ten shorts per row, so code that indexes them by a names position
 * stays in bounds for positions 0 to 2.
 */
public final class GameTables {
    static final String[]        names
            = new String[]{"蕾娜", "凯莉", "艾琳"};
    static final byte[][]        levelGrowth
            = new byte[][]{new byte[]{36, 27,  6, 5, 2}, // 行1
            new byte[]{45, 18,  8,  6, 1}, // 行2
            new byte[]{32, 23,  9,  4, 1}
    }; // 行3
    /**
     * Each of the three entries holds four one-byte arrays: the first is 0, 1 or 2 by row, and the
     * other three are 3, 4 and 5 in every row.
     */
    static final byte[][][] sideTable
            = new byte[][][]{new byte[][]{new byte[]{0}, new byte[]{3}, new byte[]{4}, new byte[]{5}},
            new byte[][]{new byte[]{1}, new byte[]{3}, new byte[]{4}, new byte[]{5}},
            new byte[][]{new byte[]{2}, new byte[]{3}, new byte[]{4}, new byte[]{5}}};
    /**
     * Twenty-two rows of ten ints; from row 9 on, every odd column is 0. Unlike the tables above
     * it is not final, so the reference itself can be replaced at runtime.
     */
    static int[][] statTable
            = new int[][]{new int[]{62, 18, 50, 5,  5, 1, 1, 3, 3, 1}, new int[]{80, 35, 40,  8, 6, 1, -12,  9, -7, 3}, new int[]{80, 35, 40,  8,  9, 1, -31, 12, -7, 3}, new int[]{0, 65, 35, 10,  9, 1, -31, 12, -7, 3}, new int[]{-460, 100, 35, 10, 11, 1, -44, 14, -45, 5}, new int[]{-460, 100, 20, 12, 13, 1, -44, 14, -45, 5}, new int[]{-960, 135, 20, 12, -16, 2, -72, 16, -45, 5}, new int[]{-2500, 190, -48, 15, -16, 2, -115, 18, -120, 7}, new int[]{-4500, 250, -163, 18, -16, 2, -271, 22, -120, 7}, new int[]{2500,   0, 180,  0, 14, 0, 160,  0, 120,  0}, new int[]{1500,   0, 120,  0, 25, 0, 300,  0, 100,  0}, new int[]{12000,   0, 300,  0, 35, 0, 1300,  0, 450,  0}, new int[]{20000,   0, 420,  0, 50, 0, 1700,  0, 600,  0}, new int[]{30000,   0, 520,  0, 55, 0, 2000,  0, 750,  0}, new int[]{35000,   0, 650,  0, 72, 0, 2300,  0, 800,  0}, new int[]{45000,   0, 750,  0, 75, 0, 2500,  0, 900,  0}, new int[]{60000,   0, 900,  0, 90, 0, 2700,  0, 1050,  0}, new int[]{75000,   0, 720,  0, 70, 0, 3000,  0, 1200,  0}, new int[]{90000,   0, 950,  0, 95, 0, 3300,  0, 1500,  0}, new int[]{125000,   0, 1000,  0, 102, 0, 4000,  0, 1500,  0}, new int[]{112000,   0, 1050,  0, 110, 0, 5000,  0, 2400,  0}, new int[]{200000,   0, 1200,  0, 90, 0,  0,  0, 0,  0}};
    /**
     * Three rows of ten shorts, the same row count as names; like statTable it is not final.
     */
    static short[][] baseStats = new short[][]{
            new short[]{300, 200, 23, 20, 10,  1, 8, 8, 2, 6},
            new short[]{350, 150, 27, 25,  9,  5, 5, 2, 8, 1},
            new short[]{280, 180, 15, 16,  7, 14, 3, 1, 1, 3}
    };
    /**
     * These arrays have no initializer, so each starts as null until it is assigned.
     */
    static byte[][][] bufferA;
    static byte[][][] bufferB;
    static byte[][][][] bufferC;
    static byte[][][] rClips;
    static byte[][] bytePairs;
    static byte[][][] rFrames;
    static byte[][][] adjustClips;
    static byte[][][] fClips;
    static byte[][][] fFrames;
    static byte[][][] bufferJ;
    static byte[][][] bufferK;
    static byte[][][] adjustFClips;
    static short[][] shortPairs;
    static String[][] quests;
    static byte[][][][] bufferL;
}
