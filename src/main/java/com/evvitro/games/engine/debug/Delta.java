/*
 * Times named stretches of code in nanoseconds and prints the results in milliseconds. A caller
 * brackets work with start and stop, or with run, and can split it with checkpoint, which adds
 * numbered name#n entries. pause and resume leave a gap out of the timing. Each key has a
 * seven-slot long array in deltas and a string in tags, and lastDelta lets the no-argument
 * overloads reuse the most recently started name. Recording is skipped unless
 * STAppConfig.PERFORMANCE_CHECK is set and D.isFlagOn reports both 'log-enabled' and
 * 'delta-enabled'.
 */
package com.evvitro.games.engine.debug;

import android.os.SystemClock;

import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.core.M;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Delta {
    /**
     * reportAll divides nanosecond values by this to print milliseconds, so 2500000 ns prints as
     * 2.50.
     */
    static final double x = 1000000.0;
    /**
     * Picks the columns reportAll prints; drmNamesOnly has no case there, so it falls to default
     * and prints nothing.
     */
    public enum DeltaReportMode {
        drmFull,
        drmNameWithData,
        drmNamesOnly,
        drmDataOnly
    }
    // per key: 0 total, 1 last timestamp, 2 checkpoint index, 3 count, 4 min, 5 max, 6 paused time
    public LinkedHashMap<String, long[]> deltas = new LinkedHashMap<String, long[]>();
    /**
     * Holds a tag for each deltas key, which reports append to the name; reportAll skips keys
     * tagged '#HIDDEN#'.
     */
    public LinkedHashMap<String, String> tags = new LinkedHashMap<String, String>();
    public String lastDelta = "";

    /**
     * The push, pop, off and on methods pass the 'delta-enabled' key to D; the recording and
     * reporting methods test that same key with D.isFlagOn.
     */
    public Delta pushOff() {
        D.pushFlagAndOff("delta-enabled");
        return this;
    }
    public Delta pushOn() {
        D.pushFlagAndOn("delta-enabled");
        return this;
    }
    public Delta popTrace() {
        D.popFlag("delta-enabled");
        return this;
    }
    public Delta off() {
        D.setFlagOff("delta-enabled");
        return this;
    }
    public Delta on() {
        D.setFlagOn("delta-enabled");
        return this;
    }
    public Delta start(String name) {
        if (!STAppConfig.PERFORMANCE_CHECK) return this;
        if (!D.isFlagOn("log-enabled") || !D.isFlagOn("delta-enabled")) return this;

        this.lastDelta = name;
        long[] current;
        // Restarting a known name keeps its totals, moves its timestamp to now and resets the
        // checkpoint index to -1, so the next checkpoint is name#0 again.
        if (this.deltas.containsKey(name)) {
            current = this.deltas.get(name);
            // reset current
            current[1] = SystemClock.elapsedRealtimeNanos();
            current[2] = -1;
        } else {
            current = new long[7];
            this.deltas.put(name, current);
            this.tags.put(name, "");
            current[2] = -1;
            current[1] = SystemClock.elapsedRealtimeNanos();
            current[4] = 999999999;
        }
        return this;
    }
    public Delta stop() {
        return this.stop(lastDelta);
    }
    public Delta stop(String key) {
        if (!STAppConfig.PERFORMANCE_CHECK) return this;
        if (!D.isFlagOn("log-enabled") || !D.isFlagOn("delta-enabled")) return this;

        long delta = SystemClock.elapsedRealtimeNanos();
        if (!this.deltas.containsKey(key)) return this;
        long[] current = this.deltas.get(key);
        // Adds the time banked by pause to the span since the last start or resume, which leaves
        // paused gaps out: start at 0 ms, pause at 3 (slot 6 = 3), resume at 10 and stop at 12
        // give 12 - 10 + 3 = 5 ms.
        long value = delta - current[1] + current[6];
        current[0] += value;
        current[1] = delta;
        current[3] += 1;
        current[4] = M.MIN(current[4], value);
        current[5] = M.MAX(current[5], value);
        // Clearing the banked time stops it from being counted again in the next start/stop pair.
        current[6] = 0;
        return this;
    }
    public Delta pause(String key) {
        if (!STAppConfig.PERFORMANCE_CHECK) return this;
        if (!D.isFlagOn("log-enabled") || !D.isFlagOn("delta-enabled")) return this;

        long delta = SystemClock.elapsedRealtimeNanos();
        long[] current = this.deltas.get(key);
        // Banks the time run so far; resume then moves the timestamp so the gap is skipped.
        long value = delta - current[1];
        current[6] += value;
        return this;
    }
    public Delta resume(String key) {
        if (!STAppConfig.PERFORMANCE_CHECK) return this;
        if (!D.isFlagOn("log-enabled") || !D.isFlagOn("delta-enabled")) return this;
        long[] current = this.deltas.get(key);
        current[1] = SystemClock.elapsedRealtimeNanos();
        return this;
    }
    public Delta checkpoint() {
        return this.checkpoint(null);
    }
    public Delta checkpoint(String name) {
        // Checkpoints made without a tag get '#HIDDEN#', so they are timed but left out of
        // reports.
        return this.checkpoint(name != null ? name : lastDelta, "#HIDDEN#");
    }
    public Delta checkpoint(String name, String tag) {
        if (!STAppConfig.PERFORMANCE_CHECK) return this;
        if (!D.isFlagOn("log-enabled") || !D.isFlagOn("delta-enabled")) return this;

        String key = name != null ? name : lastDelta;
        long delta = SystemClock.elapsedRealtimeNanos();
        if (!this.deltas.containsKey(key)) return this;
        long[] source = this.deltas.get(key);
        // The index is pre-incremented, so after start sets it to -1 the first checkpoint is key#0
        // and the next is key#1.
        String newkey = key + "#" + ++source[2];
        long[] lCurrent = null;
        // Each segment runs from the previous checkpoint's timestamp, or from the start timestamp
        // for the first one: start at 0 with checkpoints at 2 ms and 5 ms gives key#0 2 ms and
        // key#1 3 ms.
        if (source[2] > 0) {
            String lKey = key + "#" + (source[2] - 1);
            lCurrent = this.deltas.get(lKey);
        } else {
            lCurrent = this.deltas.get(key);
        }
        long[] current = null;
        // Checkpoint entries are kept between runs, so repeated passes add to the same key#n
        // totals and counts.
        if (this.deltas.containsKey(newkey)) {
            current = this.deltas.get(newkey);
        } else {
            current = new long[7];
            current[4] = 99999999;
            this.deltas.put(newkey, current);
            this.tags.put(newkey, tag);
        }
        long value = delta - lCurrent[1];
        current[0] += value;
        current[1] = delta;
        current[3] += 1;
        current[4] = M.MIN(current[4], value);
        current[5] = M.MAX(current[5], value);
        return this;
    }
    /**
     * Prints everything, then drops all timings so the next interval starts from zero; percount
     * divides totals and counts, for example by the number of frames covered.
     */
    public Delta reportReset(float percount) {
        if (D.isFlagOn("log-enabled") && D.isFlagOn("delta-enabled")) {
            reportAll(percount);
            deltas.clear();
        }
        return this;
    }
    public Delta clearAll() {
        deltas.clear();
        return this;
    }
    public Delta clear() {
        return clear(lastDelta);
    }
    public Delta clear(String name) {
        if (!D.isFlagOn("log-enabled") || !D.isFlagOn("delta-enabled")) return this;

        // Keys are collected first because removing from deltas while iterating its keySet would
        // throw ConcurrentModificationException.
        List<String> toDelete = new ArrayList<String>();
        for (String deltaKey : deltas.keySet()) {
            // Matches the name and its name#n checkpoints, but not other names that only share the
            // prefix, such as "loader" for "load".
            if (deltaKey.equals(name) || deltaKey.startsWith(name + "#")) {
                toDelete.add(deltaKey);
            }
        }
        for (String dKey : toDelete) {
            deltas.remove(dKey);
        }
        return this;
    }
    public Delta report() {
        return report(lastDelta);
    }
    public Delta reportAll() {
        return reportAll(1);
    }
    public Delta report(String prefix) {
        return reportAll(1f, prefix, DeltaReportMode.drmFull);
    }
    public Delta reportAll(float percount) {
        return reportAll(percount, null, DeltaReportMode.drmFull);
    }
    public Delta reportAll(float percount, DeltaReportMode mode) {
        return reportAll(percount, null, mode);
    }
    public Delta report(float percount, String[] deltasNames, DeltaReportMode mode) {
        for (String deltaName : deltasNames) reportAll(percount, deltaName, mode);
        return this;
    }
    public Delta reportAll(float percount, String prefix, DeltaReportMode mode) {
        if (!D.isFlagOn("log-enabled") || !D.isFlagOn("delta-enabled")) return this;
        for (String deltaKey : deltas.keySet()) {
            if (deltaKey.equals(prefix) || deltaKey.startsWith(prefix + "#") || prefix == null) {
                if (tags.get(deltaKey).equals("#HIDDEN#")) continue;
                long total = deltas.get(deltaKey)[0];
                long start = deltas.get(deltaKey)[1];
                long checkpoint = deltas.get(deltaKey)[2];
                long count = deltas.get(deltaKey)[3];
                long min = deltas.get(deltaKey)[4];
                long max = deltas.get(deltaKey)[5];
                switch (mode) {
                    case drmFull:
                        // Columns are total per percount, min, max, count per percount rounded,
                        // and raw count; only total and count are divided by percount, so total
                        // 50000000 ns with percount 10 prints 5.00.
                        D.e("%-30s:\t%.2f\t%.2f\t%.2f\t|\t%.2f\t%d", deltaKey + "#" + tags.get(deltaKey), total/(double) percount/x, min/x, max/x, M.roundf(count/(double) percount), count);
                        break;
                    case drmDataOnly:
                        D.e("%.2f", (double) total/percount/x);
                        break;
                    case drmNameWithData:
                        D.e("%-30s:\t%.2f\t", deltaKey + "#" + tags.get(deltaKey), (double) total/percount/x);
                        break;
                    default:
                        break;
                }
            }
        }
        return this;
    }
    /**
     * stop gets the name passed here, so a start inside runBlock that changes lastDelta does not
     * change which entry is stopped.
     */
    public Delta run(String name, Runnable runBlock) {
        start(name);
        runBlock.run();
        stop(name);
        return this;
    }
}
