/**
 * Holds constant lookup tables in two groups. The first group has five rows, and the nine-row
 * group (levelCosts, shapeSizes, shapeTimes) is indexed by one shared row in the same way. There
 * is no logic here, and callers read the entries directly by index.
 */
public abstract interface GameTables
{
  /**
   * Each table from teamStats to modifiers has five rows, so one row index selects the same entry
   * in each of them.
   */
  public static final int[][] teamStats = {
    {79, 90, 60, 95}, {50, 69, 56, 74}, {86, 66, 83, 63},
    {65, 53, 93, 93}, {96, 73, 83, 66} };

  /**
   * In this table only row 1 has a nonzero first column.
   */
  public static final int[][] moveCosts = {
    {0, 85, 40, 38}, {15, 17, 4, 24}, {0, 33, 31, 23},
    {0, 19, 44, 36}, {0, 50, 28, 23} };

  public static final int[] rowHeights = {24, 29, 66, 35, 29};

  /**
   * Rows 2 and 4 are all zeros, so a lookup there adds nothing.
   */
  public static final int[][] bonusTable = {
    {40, 0, 0, 0}, {10, 0, 0, 0}, {0, 0, 0, 0},
    {13, 3, 49, 23}, {0, 0, 0, 0}};

  public static final int[][] dangerScores = {
    {0, 13, 20, 0}, {0, 19, 7, 47}, {17, 28, 51, 40},
    {5, 29, 42, 0}, {0, 21, 55, 42} };

  /**
   * Each row has five entries, while the other five-row tables here have three or four columns,
   * and several slots hold zero.
   */
  public static final int[][] colorPalette = {
    {0, 0, -13032945, -11457007, 0}, {-16760961, 0, -4808646, -14006251, -1255290},
    {0, -14730472, -13543902, -11698384, -8799420}, {0, -14868185, -13354949, -11446694, 0},
    {0, -14276309, -12828347, -11698384, -8799420}};

  /**
   * This table has the same nesting as pieceCounts. Every row except row 3 fills only its first
   * slot and leaves the rest null, so callers must check for null before reading an inner array.
   */
  public static final byte[][][] pieceStartIndices = {
    {{-1, 0, -1, 1}, null, null, null}, {{-1, 0}, null, null, null},
    {{-1, 0}, null, null, null}, {{-1, 0}, {-1, 1}, {-1, 2}, {-1, 3}},
    {{-1, 0}, null, null, null}};

  public static final byte[][][] pieceCounts = {
    {{30, 30, 30, 30}, null, null, null}, {{4, 4}, null, null, null},
    {{6, 6}, null, null, null}, {{8, 6}, {5, 5}, {30, 10}, {10, 10}},
    {{6, 6}, null, null, null}};

  /**
   * Each entry is below the matching entry of rangeCaps, and no row decreases from left to right
   * in either table.
   */
  public static final int[][] rangeLimits = {
    {0, 0, 125, 207}, {48, 81, 155, 200},
    {0, 65, 130, 202}, {0, 75, 130, 209}, {0, 50, 132, 205}};

  public static final int[][] rangeCaps = {
    {55, 130, 205, 302}, {60, 125, 190, 302},
    {60, 125, 190, 302}, {60, 130, 200, 302}, {60, 125, 190, 302}};

  public static final int[][] modifiers = {
    {9, 2, -3}, {1, 2, 2}, {1, 2, 2},
    {4, -8, -8}, {-4, 2, 2}};

  public static final int[][] levelCosts = {
    {70}, {70}, {70}, {70}, {70}, {60}, {70}, {50}, {50} };

  /**
   * shapeSizes and shapeTimes have the same nesting. Each row holds one inner array of three
   * entries, except rows 5 and 6, which hold two.
   */
  public static final int[][][] shapeSizes = {
    {{53, 43, 56}}, {{42, 52, 55}}, {{54, 54, 60}},
    {{52, 53, 55}}, {{59, 58, 59}}, {{78, 84}},
    {{61, 56}}, {{40, 30, 26}}, {{31, 37, 30}}};

  public static final int[][][] shapeTimes = {
    {{25, 19, 28}}, {{22, 23, 31}}, {{38, 36, 32}},
    {{26, 26, 27}}, {{25, 23, 30}}, {{43, 45}},
    {{34, 24}}, {{25, 23, 14}}, {{15, 21, 14}}};
}
