import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

/**
 * The game's arithmetic and text layout: Game.sqrt and distance, laneYAt and distanceAt,
 * BaseCanvas.wrapText. The game is only started: at the language menu the font, the square root
 * table of /preload.bin and the map tables are loaded.
 */
public class MathTextRulesTest extends GameSession {
    private void ready() throws Throwable {
        start();
        waitUntil("language menu", 5000, () -> i("screen") == 70 && i("menuId") == 11);
    }

    private int n(String method, Object... args) throws Throwable {
        return (Integer) call(method, args);
    }

    @Test
    public void sqrtFollowsMathSqrtInEveryBranchAndDistanceApproximatesSymmetrically() throws Throwable {
        ready();
        // Lower bound, middle and upper bound of each branch: never above the root, and off by
        // less than 1 % plus the rounding of the table.
        long[] bounds = {0, 256, 1024, 4096, 16384, 65536, 262144, 1048576, 4194304, 16777216, 67108864,
                268435456, 1073741824, 2147483648L};
        for (int b = 0; b + 1 < bounds.length; b++) {
            long hi = bounds[b + 1] - 1;
            for (long x : new long[] {bounds[b], (bounds[b] + hi) / 2, hi}) {
                double exact = Math.sqrt(x);
                int root = n("sqrt", (int) x);
                assertTrue("sqrt(" + x + ") = " + root, root <= exact && exact - root < exact / 100 + 1.5);
            }
        }
        assertEquals(99, n("sqrt", 10000));
        assertEquals(-1, n("sqrt", -1));

        assertEquals(49, n("distance", 0, 0, 30, 40));
        assertEquals(100, n("distance", 5, 5, 5, 105));
        // Either end first and x with y swapped give the same; the worst cases of the
        // approximation are the diagonal (-7 %) and a side ratio of 5/16 (+5 %).
        int[][] pairs = {{-120, 300, 450, -75}, {0, 0, 500, 500}, {0, 0, 160, 512}, {1000, 20, 10, 990}};
        for (int[] p : pairs) {
            int d = n("distance", p[0], p[1], p[2], p[3]);
            assertEquals(d, n("distance", p[2], p[3], p[0], p[1]));
            assertEquals(d, n("distance", p[1], p[0], p[3], p[2]));
            double exact = Math.hypot(p[2] - p[0], p[3] - p[1]);
            assertTrue("distance " + d + " for " + exact, d >= 0.92 * exact - 1 && d <= 1.05 * exact);
        }
    }

    @Test
    public void laneYAtAndDistanceAtInvertEachOtherOnEveryMap() throws Throwable {
        ready();
        int[][] laneY = (int[][]) stat("MapData", "LANE_Y");
        for (int map = 0; map < laneY.length; map++) {
            set("mapIdx", map);
            // Segments of 250, 250, 250 and 450 depth end on the map's lane lines and at 281.
            assertEquals(0, n("laneYAt", 0));
            assertEquals(0, n("distanceAt", 0));
            for (int line = 0; line < 3; line++) {
                assertEquals(laneY[map][line], n("laneYAt", 250 * (line + 1)));
                assertEquals(250 * (line + 1), n("distanceAt", laneY[map][line]));
            }
            assertEquals(280, n("laneYAt", 1199));
            int last = 0;
            for (int d = 0; d < 1200; d++) {
                int y = n("laneYAt", d);
                int back = n("distanceAt", y);
                assertTrue("map " + map + ": " + d + " -> y " + y + " -> " + back, y >= last && back <= d && d - back <= 5);
                last = y;
            }
            for (int y = 0; y < 281; y++) {
                int again = n("laneYAt", n("distanceAt", y));
                assertTrue("map " + map + ": y " + y + " -> " + again, again == y || again == y - 1);
            }
        }
    }

    @Test
    public void wrapTextKeepsLinesInWidthAndBreaksAtTags() throws Throwable {
        ready();
        // Breaks at spaces (one of them doubled), a <brk> first and in the middle, another tag,
        // and a word wider than the line that has to be cut.
        checkWrap("<brk>Hunt the  monsters<brk>of five places with two hunters<x>and your keys", 120, 5);
        checkWrap("Nightmarenightmarenightmare", 60, 4);
    }

    /** Checks every line of wrapText's lineInfo against the text it was made from. */
    private void checkWrap(String text, int max, int lines) throws Throwable {
        Object font = get("font");
        int ascent = ((Number) get(font, "ascent")).intValue();
        int spacing = ((Number) get(font, "letterSpacing")).intValue();
        int[] info = new int[512];
        call("wrapText", text, max, info);
        StringBuilder words = new StringBuilder();
        int end = 0;
        int y = -ascent;
        int widest = 0;
        int k = 2;
        for (; info[k] >= 0; k += 4) {
            String line = text.substring(info[k + 2], info[k + 2] + info[k + 3]);
            int width = (Integer) invoke(font, "stringWidth", line);
            assertTrue(text + ": line '" + line + "'", line.equals(line.trim()) && line.indexOf('<') < 0 && width <= max);
            // The stored width may count the spacing before the character that ended the line.
            assertTrue(line + " width " + info[k], info[k] >= width && info[k] <= width + spacing);
            // Each line is one ascent below the last, and each <brk> since then adds a blank line.
            String between = text.substring(end, info[k + 2]);
            y += ascent * (1 + between.split("<brk>", -1).length - 1);
            assertEquals(line, y, info[k + 1]);
            end = info[k + 2] + info[k + 3];
            widest = Math.max(widest, info[k]);
            words.append(line).append(' ');
        }
        assertEquals(text, lines, (k - 2) / 4);
        assertEquals(widest, info[0]);
        assertEquals(y + ((Number) get(font, "lineHeight")).intValue(), info[1]);
        // No word is lost or doubled: tags and spaces aside, the lines give back the text.
        String plain = text.replaceAll("<[^>]*>", " ").replaceAll(" +", "");
        assertEquals(plain, words.toString().replace(" ", ""));
    }
}
