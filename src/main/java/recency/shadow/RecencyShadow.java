package recency.shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Locale;

import fnh.mega.diagnostics.Logger;
import app.geometry.Point;
import fnh.core.robot.TurnBudget;
import fnh.a.tracking.Wave;
import robocode.Bullet;
import robocode.Rules;

/**
 * The recency experiment's shadow: every fired shot is recorded in the wave
 * history, its offsets are recorded tick by tick while it is tracked, and once
 * its bullet has travelled as far as the target it is queued for scoring.
 * Queued shots are scored from {@link #evaluatePending} only while the turn
 * budget allows; a shot deferred more than ten times is dropped unscored.
 */
public final class RecencyShadow {

    private final WaveHistory history;
    private final RecencyScorer scorer;

    /** Shots still being tracked or not yet reached. */
    private final ArrayList pendingShots = new ArrayList();

    /** Shots whose bullet has reached the target, awaiting scoring. */
    private final ArrayList readyShots = new ArrayList();

    private int round;

    /** The tick already advanced for (-1: none). */
    private long lastRound = -1;

    /** State of the jitter generator. */
    private long rngState = 2685821657736338717L;
    private long evalNanos, maxEvalNanos, evalCount, skipped;
    private long lastLoggedShots;

    /** The duration of the most recent {@link #evaluatePending} run. */
    private long lastRunNanos;

    public RecencyShadow(int gunVectorSize) {
        this.history = new WaveHistory(gunVectorSize);
        this.scorer = new RecencyScorer(gunVectorSize);
    }

    public RecencyScorer getScorer() {
        return scorer;
    }

    public WaveHistory getHistory() {
        return history;
    }

    /**
     * Queued shots of the previous round are dropped unscored. lastRound is reset so the first
     * advance of the round always runs.
     */
    public void setRound(int round) {
        this.round = round;
        pendingShots.clear();
        readyShots.clear();
        lastRound = -1;
    }

    public void addFiredShot(Bullet bullet, double[] savedGunBuffers, Wave ahead, Point aim, long shotStart) {
        ShotRecord shot = new ShotRecord();
        // The tags stored are round and fire tick; the scorer's same-round rule reads them.
        shot.waveIndex = history.add(savedGunBuffers, round, (int) ahead.getFireTime());
        shot.bullet = bullet;
        shot.origin = aim;
        shot.speed = Rules.getBulletSpeed(bullet.getPower());
        shot.startTime = shotStart;
        // heading holds the wave's origin point and lateralOffset its firing heading; advance
        // subtracts the first and rotates by the second.
        shot.heading = ahead.getOrigin();
        shot.lateralOffset = ahead.getAbsoluteBearing();
        shot.firedTick = (int) ahead.getFireTime();

        pendingShots.add(shot);
    }

    /**
     * Marks the shot of this bullet as a hit.
     *
     * @param wave the bullet
     */
    public void markHit(Bullet wave) {
        // The raw lists only ever receive ShotRecord from addFiredShot. Every matching record in
        // both lists is marked.
        for (ShotRecord waveShot : (ArrayList<ShotRecord>) pendingShots) {
            if (waveShot.bullet.equals(wave))
                waveShot.hit = true;
        }
        for (ShotRecord miss : (ArrayList<ShotRecord>) readyShots) {
            if (miss.bullet.equals(wave))
                miss.hit = true;
        }
    }

    /**
     * Marks the shot of this bullet as missed.
     *
     * @param wave the bullet
     */
    public void markMiss(Bullet wave) {
        for (ShotRecord waveShot : (ArrayList<ShotRecord>) pendingShots) {
            if (waveShot.bullet.equals(wave))
                waveShot.missed = true;
        }
        for (ShotRecord miss : (ArrayList<ShotRecord>) readyShots) {
            if (miss.bullet.equals(wave))
                miss.missed = true;
        }
    }

    /**
     * Advances the pending shots to the current tick.
     * @param wave the current state
     */
    public void advance(Wave wave) {
        // Already advanced for this tick.
        long currentTick = wave.getFireTime();
        // The current wave's fire time serves as the tick; repeated calls within one tick return
        // here.
        if (currentTick == lastRound)
            return;

        lastRound = currentTick;
        Point origin = wave.getOrigin();

        // Walks backwards so remove(i) never skips an element.
        for (int i = pendingShots.size() - 1; i >= 0; i--) {
            ShotRecord waveShot = (ShotRecord) pendingShots.get(i);

            int age = (int) (currentTick - waveShot.firedTick);

            // Record the offsets while the shot is tracked.
            if (waveShot.active && age >= 1 && age <= 72) {
                // The jittered position relative to the shot's recorded position,
                // rotated by its heading.
                Point train = origin.plus(new Point(nextRandom(), nextRandom())).plus(waveShot.heading.negate())
                        .rotate(waveShot.lateralOffset);

                // Written before the reach check, so the age taken as maxAge on reaching, up to
                // 72, already has its record.
                history.setOffsets(waveShot.waveIndex, age, /* Longitudinal */train.getX(), /* Lateral */ train.getY());
            }

            // Age 72 is still recorded just above before tracking stops.
            if (age >= 72)
                waveShot.active = false;

            // The bullet has travelled at least as far as the current position.
            if (!waveShot.reached && age >= 1
                && waveShot.origin.distanceTo(origin)
                    <= waveShot.speed * (currentTick - waveShot.startTime)) {
                // Set once, so a shot enters readyShots at most one time.
                waveShot.reached = true;
                waveShot.maxAge = Math.min(72, age);
                readyShots.add(waveShot);
            }

            // No more reads needed
            if (!waveShot.active && waveShot.reached) {
                // Dropped from tracking only once both offset recording and the reach check are
                // done.
                pendingShots.remove(i);
            }
        }
    }

    /** Uniform jitter in [-18, 18] from a xorshift generator. */
    private double nextRandom() {
        // Xorshift with shifts 13, 7, 17; a nonzero state never becomes zero.
        rngState ^= rngState << 13;
        rngState ^= rngState >>> 7;
        rngState ^= rngState << 17;

        // The top 53 bits over 2^53 give [0, 1), so the result lies in [-18, 18).
        var rand = (rngState >>> 11) / (double) (1L << 53);

        return (rand * 2 - 1) * 18;
    }

    /**
     * Scores the queued shots while the turn budget has room for them; a shot
     * deferred more than ten times is dropped unscored.
     */
    public void evaluatePending(long now, GridSelector gridSelector) {
        long startedAt = System.nanoTime();

        int i = 0;
        while (i < readyShots.size()) {
            ShotRecord waveShot = (ShotRecord) readyShots.get(i);

            // Priced from the mean cost so far.
            long cost = evalCount == 0 ? 100_000 : evalNanos / evalCount;

            // Checked before every shot, so one slow run defers the rest of the queue.
            if (!TurnBudget.getInstance().canRunSince(now, System.nanoTime(), cost)) {
                // Attempts count once per deferring run. A deferred shot stays at index i, and
                // later shots still get their own budget check.
                if (++waveShot.attempts > 10) {
                    skipped++;
                    readyShots.remove(i);
                    continue;
                }
                i++;
                continue;
            }
            long evalStart = System.nanoTime();
            // missed takes precedence over hit and keeps the shot out of the outcome split.
            int outcome = waveShot.missed ? -1 : (waveShot.hit ? 1 : 0);
            scorer.score(history, waveShot.waveIndex, waveShot.maxAge, gridSelector, outcome);
            long dt = System.nanoTime() - evalStart;
            evalNanos += dt;
            maxEvalNanos = Math.max(maxEvalNanos, dt);
            evalCount++;
            // Removed whatever the result; NO_LABEL and NO_DATA shots are counted by the scorer.
            readyShots.remove(i);

            // Log every 25 scored shots, once per count.
            if (scorer.getShots() > 0 && scorer.getShots() % 25 == 0 && scorer.getShots() != lastLoggedShots) {
                // Recorded so several runs at the same count log only once.
                lastLoggedShots = scorer.getShots();
                logStats();
            }
        }
        lastRunNanos = System.nanoTime() - startedAt;
    }

    /**
     * Draws each tracked shot as its bullet circle at this tick: green once it hit, grey once it
     * missed, blue while open.
     */
    public void paint(Graphics2D g, long time) {
        for (ShotRecord shot : (ArrayList<ShotRecord>) pendingShots) {
            int r = (int) (shot.speed * (time - shot.startTime));
            g.setColor(shot.hit ? Color.GREEN : shot.missed ? Color.GRAY : Color.BLUE);
            g.drawOval((int) shot.origin.getX() - r, (int) shot.origin.getY() - r, 2 * r, 2 * r);
        }
    }

    /** The most recent run's cost in nanoseconds. */
    public long getEvalNanos() {
        return lastRunNanos;
    }

    /**
     * Clears only the queues; the scorer's sums and the history carry on.
     */
    public void reset() {
        pendingShots.clear();
        readyShots.clear();
        if (scorer.getShots() > 0)
            logStats();
    }

    /**
     * Busy drops plus the scorer's no-label and no-data counts.
     */
    long skippedTotal() {
        return scorer.getNoLabelCount() + scorer.getNoDataCount() + skipped;
    }

    public void logStats() {
        var logger = Logger.getInstance();
        int best = scorer.bestConfig();

        logger.debug(String.format(Locale.ROOT,
            "Recency shadow: %d shots; LL per shot vs no-recency: %s; best %s; mean recent weight"
                +" in leaf %.2f (h=25) %.2f (h=75) %.2f (h=250), %.1f shots; evaluations skipped %d"
                +" (no label %d, no data %d, busy %d); cost mean/max %.0f/%.0f us",
            scorer.getShots(),
            scorer.summary(),
            best == RecencyScorer.configCount ? "none" : RecencyScorer.configName(best),
            scorer.meanRecentWeight(0), scorer.meanRecentWeight(1), scorer.meanRecentWeight(2),
            scorer.meanSameLeaf(),
            skippedTotal(), scorer.getNoLabelCount(), scorer.getNoDataCount(),
            skipped,
            evalCount == 0 ? 0 : evalNanos / 1000.0 / evalCount, maxEvalNanos / 1000.0));

        logger.debug(String.format(Locale.ROOT,
            "Recency shadow hits: %d hit, %d missed shots; mean density at the outcome, hit:"
                +" none %.5f best %.5f; missed: none %.5f best %.5f",
            scorer.outcomeCount(true), scorer.outcomeCount(false),
            scorer.meanDensity(RecencyScorer.configCount, true), scorer.meanDensity(best, true),
            scorer.meanDensity(RecencyScorer.configCount, false), scorer.meanDensity(best, false)));
    }

}
