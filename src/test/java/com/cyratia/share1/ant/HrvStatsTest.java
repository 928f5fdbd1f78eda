/*
 * Checks HrvStats on a hand-worked series: sdnn, rmssd and pnn50, with artefacts kept out of them
 * but not out of count or totalTime.
 */
package com.cyratia.share1.ant;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HrvStatsTest {

    @Test
    public void statisticsOfAHandWorkedSeriesLeaveArtefactsOut() {
        HrvStats stats = new HrvStats(500, 2000, 5);
        for (int rr : new int[] {1000, 1040, 980, 1000}) stats.add(rr);
        // Mean 1005, deviations -5 35 -25 -5: sdnn = sqrt(1900 / 3). Successive differences
        // 40 -60 20: rmssd = sqrt(5600 / 3), one of three above 50 ms.
        assertEquals(25.166f, stats.sdnn(), 0.001f);
        assertEquals(43.205f, stats.rmssd(), 0.001f);
        // One of three differences above 50 ms gives 33.333 %.
        assertEquals(33.333f, stats.pnn50(), 0.001f);

        stats.add(300);
        assertEquals(1, stats.artefacts());
        // 1000 + 1040 + 980 + 1000 + 300 = 4320, so total time includes the artefact.
        assertEquals(4320, stats.totalTime());
        // With one artefact among five intervals, rmssd reports -1.
        assertEquals(-1f, stats.rmssd(), 0f);

        // 20 intervals, one artefact (5 %): the 19 others are 1000 1040 980 1000 and 15 times 1000.
        // sdnn = sqrt((19042000 - 19020^2 / 19) / 18); the artefact breaks the pairs: 17 differences,
        // squares summing to 5600, one above 50 ms.
        for (int i = 0; i < 15; i++) stats.add(1000);
        assertEquals(10.485f, stats.sdnn(), 0.001f);
        // sqrt(5600 / 17) = 18.150, and 1 / 17 gives 5.882 %.
        assertEquals(18.150f, stats.rmssd(), 0.001f);
        assertEquals(5.882f, stats.pnn50(), 0.001f);
        stats.removeFirst();
        // Twenty intervals, artefact included, less the oldest leave 19.
        assertEquals(19, stats.count());
    }
}
