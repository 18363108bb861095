import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameOverTest extends GameSession {
    @Test
    public void lastLifeLostLeadsToResultsAndHighScoreTableWithNewEntry() throws Exception {
        boot();
        // level 1 stage 2 with the debug start's 10000 points
        debugStart(0, 1);
        nextStage();
        assertEquals(3, i("lives"));
        // no key pressed: escaping monsters cost the lives
        waitUntil("a life lost", 60000, () -> i("lives") == 2);
        assertTrue((Integer) stat("Monster", "escapedCount") >= 1);
        waitUntil("round failed", 60000, () -> i("screen") == 15);
        assertEquals(0, i("lives"));
        assertFalse((Boolean) get("lastRoundFail"));
        assertFalse((Boolean) get("roundActive"));
        // progress (0 * 4 + 1) * 250 at difficulty 1 is added; the score takes the first row and pushes 500 down
        int score = 10250;
        assertEquals(score, i("score"));
        assertEquals(0, i("highRank"));
        assertEquals(score, ((int[]) get("highScores"))[0]);
        assertEquals(500, ((int[]) get("highScores"))[1]);
        assertEquals(0, i("stage"));
        // the saved record ends with the first row: score, then level * 4 + stage
        RecordStore store = RecordStore.openRecordStore("RS", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, data.length - 8, 8));
        assertEquals(score, in.readInt());
        assertEquals(1, in.readInt());
        next(40);
        assertEquals(26, i("titleIndex"));
        next(31);
        assertEquals(16, i("titleIndex"));
        assertEquals(0, i("highRank"));
        next(70);
        assertEquals(0, i("menuId"));
        assertEquals(5, i("highRank"));
    }
}
