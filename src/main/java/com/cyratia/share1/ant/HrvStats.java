/*
 * Keeps a sliding window of RR intervals and computes each statistic on demand by walking the
 * whole window, so every query costs time in proportion to count(). Each statistic first checks
 * the share of artefacts, then skips out-of-range intervals, so the limits fixed at construction
 * decide what counts.
 */
package com.cyratia.share1.ant;

import java.util.ArrayDeque;

/**
 * Heart rate variability of the last RR intervals (ms), oldest first. HrvStats(500, 2000, 5): an
 * interval outside 500 ... 2000 ms (120 ... 30 bpm) is an artefact; it counts in totalTime and
 * artefacts but not in the statistics, and while more than 5 % of the intervals are artefacts
 * sdnn, rmssd and pnn50 are -1 (unknown), as they are without enough intervals. The buffer holds
 * CAPACITY intervals; a full buffer drops its oldest.
 */
public class HrvStats {

	static final int CAPACITY = 1000;

	final int minInterval;
	final int maxInterval;
	final int maxArtefactPercent;
	final ArrayDeque<Integer> intervals = new ArrayDeque<>();

	public HrvStats(int minInterval, int maxInterval, int maxArtefactPercent) {
		this.minInterval = minInterval;
		this.maxInterval = maxInterval;
		this.maxArtefactPercent = maxArtefactPercent;
	}

	public void add(int rr) {
		// Evicting before adding keeps the size at most CAPACITY, so the statistics cover only the
		// newest 1000 intervals.
		if(intervals.size() == CAPACITY) intervals.removeFirst();
		intervals.addLast(rr);
	}

	public void removeFirst() {
		// pollFirst does nothing on an empty buffer, where the deque's removeFirst would throw.
		intervals.pollFirst();
	}

	public int count() {
		return intervals.size();
	}

	public int capacity() {
		return CAPACITY;
	}

	/** Sum of the intervals in ms. */
	public long totalTime() {
		long total = 0;
		for(int rr : intervals) total += rr;
		return total;
	}

	boolean isArtefact(int rr) {
		return rr < minInterval || rr > maxInterval;
	}

	public int artefacts() {
		int artefacts = 0;
		for(int rr : intervals) {
			if(isArtefact(rr)) artefacts++;
		}
		return artefacts;
	}

	boolean tooManyArtefacts() {
		// Cross-multiplying avoids a division: 6 artefacts in 100 intervals with a limit of 5 give
		// 600 > 500, so the statistics are withheld; an empty buffer gives 0 > 0, false.
		return artefacts() * 100 > maxArtefactPercent * intervals.size();
	}

	/** Standard deviation (n - 1) of the valid intervals in ms. */
	public float sdnn() {
		if(tooManyArtefacts()) return -1;
		int valid = 0;
		double sum = 0;
		double sumOfSquares = 0;
		for(int rr : intervals) {
			if(isArtefact(rr)) continue;
			valid++;
			sum += rr;
			sumOfSquares += (double)rr * rr;
		}
		if(valid < 2) return -1;
		// One-pass variance (Σx² - (Σx)²/n) / (n - 1): 800 and 900 give (1450000 - 1445000) / 1 =
		// 5000, sqrt ≈ 70.7 ms.
		return (float)Math.sqrt((sumOfSquares - sum * sum / valid) / (valid - 1));
	}

	/** Root mean square of the differences of successive valid intervals, in ms. */
	public float rmssd() {
		return successiveDifferences(false);
	}

	/** Percentage of the differences of successive valid intervals above 50 ms. */
	public float pnn50() {
		return successiveDifferences(true);
	}

	float successiveDifferences(boolean pnn50) {
		if(tooManyArtefacts()) return -1;
		int pairs = 0;
		int above50 = 0;
		double sumOfSquares = 0;
		Integer previous = null;
		for(int rr : intervals) {
			if(isArtefact(rr)) {
				// An artefact breaks the chain, so no difference spans a dropped beat.
				previous = null;
				continue;
			}
			if(previous != null) {
				int difference = rr - previous;
				pairs++;
				sumOfSquares += (double)difference * difference;
				// Strictly above: a difference of exactly 50 ms is not counted.
				if(Math.abs(difference) > 50) above50++;
			}
			previous = rr;
		}
		if(pairs == 0) return -1;
		// 800, 900, 850 give differences 100 and -50, so pNN50 is 50 % and RMSSD is sqrt((10000 +
		// 2500) / 2) ≈ 79.1 ms.
		if(pnn50) return 100.0f * above50 / pairs;
		return (float)Math.sqrt(sumOfSquares / pairs);
	}
}
