/*
 * The enemy waves in flight. update turns each enemy shot the tracker detects into a Candidate
 * (our recorded states and the enemy's at the fire tick and the ten ticks before), has SharpAimer
 * and the AimMixture predict where it was aimed, and tracks the waves until they pass us. A
 * revealed enemy bullet (virtualHit, virtualMiss) teaches the models its heading; every finished
 * wave goes to the shield trace and the audits. The SharpAimer and the mixture are battle-wide.
 */
package fnh.a.e.aim;

import app.geometry.Point;
import app.movement.Battlefield;
import app.movement.RobotState;
import fnh.a.tracking.Bullet2;
import fnh.mega.diagnostics.Logger;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import robocode.Bullet;
import robocode.util.Utils;

public final class ShotContext {
    private static final SharpAimer sharp = new SharpAimer();
    private static final AimMixture mixture = AimMixture.createDefault();
    private static long nextId;
    // Our states by tick; the predictors read up to 10 ticks before the fire tick.
    private static final int ring = 16;

    private final Battlefield field;
    private final List<Candidate> live = new ArrayList<>();
    private final List<Candidate> liveView = Collections.unmodifiableList(live);
    private Set<Bullet2> wrapped = Collections.newSetFromMap(new IdentityHashMap<>());
    private final RobotState[] states = new RobotState[ring];
    // Our last direction of travel (for the ticks since we reversed) and around the enemy.
    private int direction = 1;
    private long lastReverse;
    private int orbit = 1;

    public ShotContext(Battlefield field) {
        this.field = field;
    }

    /** The battle-wide SharpAimer. */
    public static SharpAimer current() {
        return sharp;
    }

    /** The live enemy waves. */
    public List<Candidate> waves() {
        return liveView;
    }

    /** The enemy's position and heading on a tick it was scanned. */
    public void recordFire(long time, double enemyX, double enemyY, double enemyHeading) {
        sharp.recordEnemyState(time, enemyX, enemyY, enemyHeading);
    }

    /** Our recorded state at a tick, or null. */
    public RobotState stateAt(long time) {
        RobotState s = states[(int) Math.floorMod(time, ring)];
        return s != null && s.time == time ? s : null;
    }

    public void update(RobotState own, boolean hasTarget, double enemyX, double enemyY, List<Bullet2> enemyShots) {
        states[(int) Math.floorMod(own.time, ring)] = new RobotState().copyFrom(own);
        sharp.recordOwnState(own.time, own.x, own.y, own.heading, own.velocity);
        if (own.velocity != 0 && (own.velocity > 0 ? 1 : -1) != direction) {
            direction = -direction;
            lastReverse = own.time;
        }
        if (hasTarget) {
            double lateral = own.velocity * Math.sin(own.heading - Math.atan2(own.x - enemyX, own.y - enemyY));
            orbit = lateral > 0 ? 1 : lateral < 0 ? -1 : orbit;
        }
        Set<Bullet2> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Bullet2 shot : enemyShots) {
            seen.add(shot);
            if (wrapped.contains(shot)) {
                continue;
            }
            RobotState atFire = stateAt(shot.getFireTime());
            Candidate c = build(shot, atFire != null ? atFire : own);
            sharp.evaluateWave(c);
            c.bins = mixture.predict(c);
            live.add(c);
        }
        wrapped = seen;
        for (int i = live.size() - 1; i >= 0; i--) {
            Candidate c = live.get(i);
            c.time = own.time + (long) Math.ceil((Math.hypot(own.x - c.originX(), own.y - c.originY())
                    - c.distanceAt(own.time)) / c.speed());
            if (!c.angleRange.addTarget(c, own.x, own.y, own.time)) {
                live.remove(i);
                if (c.interceptFired) {
                    sharp.markBulletHit(c, c.angleRange);
                }
                finish(c, "passed");
            }
        }
    }

    /** A ghost wave fired now from an estimated origin; not added to the live waves. */
    public Candidate createCandidate(Bullet2 ghost, RobotState atFire, RobotState before, double hitSigma) {
        Candidate c = build(ghost, atFire);
        c.setState(1, before);
        double[] mass = new double[51];
        Distribution d = mixture.predict(c);
        for (int i = 0; i < mass.length; i++) {
            mass[i] = d.valueAt(i);
        }
        // Blurred by the origin's uncertainty: a gaussian of hitSigma, in bins.
        double sd = hitSigma / Distribution.binWidth;
        if (sd > 1e-3) {
            double[] blurred = new double[mass.length];
            for (int i = 0; i < mass.length; i++) {
                for (int j = 0; j < mass.length; j++) {
                    blurred[j] += mass[i] * Math.exp(-0.5 * (i - j) * (i - j) / (sd * sd));
                }
            }
            mass = blurred;
        }
        c.bins = Distribution.fromWeights(mass);
        return c;
    }

    private Candidate build(Bullet2 shot, RobotState atFire) {
        // Without lateral motion the direction we last moved around the enemy decides.
        Candidate c = new Candidate(shot, atFire, orbit);
        long fireTime = shot.getFireTime();
        for (int k = 0; k < c.xs.length; k++) {
            RobotState s = stateAt(fireTime - k);
            if (k > 0 && s != null) {
                c.setState(k, s);
            }
            double[] origin = sharp.enemyPositionAt(fireTime - k);
            if (origin != null) {
                c.originXs[k] = origin[0];
                c.originYs[k] = origin[1];
                c.fireHeadings[k] = sharp.distanceAt(fireTime - k);
            }
        }
        RobotState reference = stateAt(fireTime - 2);
        if (reference != null) {
            c.referenceHeading = reference.heading;
        }
        RobotState previous = stateAt(fireTime - 1);
        c.turnRate = previous == null ? 0 : Utils.normalRelativeAngle(atFire.heading - previous.heading);
        c.battlefield = field;
        c.id = nextId++;
        c.features = WaveFeatures.features(c, atFire, previous != null ? previous : atFire,
                Math.max(0, fireTime - lastReverse), field);
        return c;
    }

    /** An enemy bullet that hit us. */
    public void virtualHit(Bullet bullet, long time) {
        Candidate c = match(bullet, time);
        if (c != null) {
            c.hit = true;
            reveal(c, bullet, "hit");
        }
    }

    /** An enemy bullet our bullet destroyed. */
    public void virtualMiss(Bullet bullet, long time) {
        Candidate c = match(bullet, time);
        if (c != null) {
            c.interceptDestroyed = true;
            reveal(c, bullet, "destroyed");
        }
    }

    // The live wave of the bullet: same owner and power, its front nearest the bullet.
    private Candidate match(Bullet bullet, long time) {
        Point at = new Point(bullet.getX(), bullet.getY());
        Candidate best = null;
        double bestError = Double.POSITIVE_INFINITY;
        for (Candidate c : live) {
            if (c.getOwnerName().equals(bullet.getName()) && Math.abs(c.getPower() - bullet.getPower()) < 0.001
                    && c.wouldHit(at, time)) {
                double error = Math.abs(c.getOrigin().distanceTo(at) - c.distanceAt(time));
                if (error < bestError) {
                    bestError = error;
                    best = c;
                }
            }
        }
        return best;
    }

    private void reveal(Candidate c, Bullet bullet, String outcome) {
        c.observedAngle = bullet.getHeadingRadians();
        sharp.recordHit(c, c.observedAngle);
        mixture.update(c, c.observedAngle);
        live.remove(c);
        finish(c, outcome);
    }

    private void finish(Candidate c, String outcome) {
        ShieldTracer.traceWave(c, outcome);
        sharp.recordShieldWave(c);
        if (!c.angleRange.isEmpty()) {
            mixture.resolve(c, c.offsetFactor((c.angleRange.getMin() + c.angleRange.getMax()) / 2));
        }
        HitTracker.recordResult(c);
        DangerAudit.auditResult(c);
    }

    /** The live wave whose front passes within tolerance of (x, y), now or up to extraTicks before. */
    public Candidate findWave(long now, double x, double y, int tolerance, int extraTicks) {
        for (Candidate c : live) {
            double d = Math.hypot(x - c.originX(), y - c.originY());
            if (d >= c.distanceAt(now - extraTicks) - tolerance && d <= c.distanceAt(now) + tolerance) {
                return c;
            }
        }
        return null;
    }

    public boolean isLive(Candidate wave) {
        return live.contains(wave);
    }

    /** Drops the live waves and our records, and logs the battle's aim summaries. */
    public void clear() {
        for (Candidate c : live) {
            ShieldTracer.traceWave(c, "cleared");
        }
        live.clear();
        wrapped.clear();
        java.util.Arrays.fill(states, null);
        sharp.reset();
        sharp.printReport();
        if (Logger.enabled) {
            Logger log = Logger.getInstance();
            log.debug("Sharp aim: " + sharp.describe());
            log.debug("Aim mixture: " + mixture.describeComponents());
            String settings = mixture.describeSettings();
            if (settings != null) {
                log.debug(settings);
            }
            String trees = mixture.describe();
            if (trees != null) {
                log.debug(trees);
            }
        }
    }

    /** The live waves' rings, and their predicted aim rays. */
    public void drawWaves(Graphics2D g, long now, boolean rings, boolean rays) {
        for (Candidate c : live) {
            if (rings) {
                c.draw(g, now);
            }
            if (rays && !Double.isNaN(c.angle())) {
                double r = c.distanceAt(now);
                g.setColor(Color.RED);
                g.drawLine((int) c.originX(), (int) c.originY(), (int) (c.originX() + r * Math.sin(c.angle())),
                        (int) (c.originY() + r * Math.cos(c.angle())));
            }
        }
    }

    /** One (ghost) wave's ring at the given radius. */
    public static void drawWave(Graphics2D g, Candidate wave, double radius) {
        g.setColor(new Color(0.6f, 0.6f, 1.0f, 0.4f));
        g.drawOval((int) (wave.originX() - radius), (int) (wave.originY() - radius), (int) (2 * radius), (int) (2 * radius));
    }

    /** The pinned wave's ring, highlighted. */
    public static void drawPicked(Graphics2D g, Candidate wave, long now) {
        double r = wave.distanceAt(now);
        g.setColor(Color.CYAN);
        g.setStroke(new BasicStroke(2f));
        g.drawOval((int) (wave.originX() - r), (int) (wave.originY() - r), (int) (2 * r), (int) (2 * r));
        g.setStroke(new BasicStroke(1f));
    }

    /** Lines explaining a wave: its shot, the chosen aim, and the offsets of a point and of us. */
    public static List<String> shotsFor(Candidate wave, long now, double px, double py, double ownX, double ownY) {
        List<String> lines = new ArrayList<>();
        lines.add(String.format(Locale.ROOT, "wave %d: power %.2f fired %d, radius %.0f", wave.id(), wave.getPower(),
                wave.fireTime(), wave.distanceAt(now)));
        lines.add(String.format(Locale.ROOT, "chosen angle %.3f rate %.2f context %d", wave.chosenAngle,
                wave.chosenRate, wave.chosenContext));
        if (wave.hypothesisAngles != null) {
            StringBuilder h = new StringBuilder("hypotheses");
            for (double a : wave.hypothesisAngles) {
                h.append(String.format(Locale.ROOT, " %.2f", a));
            }
            lines.add(h.toString());
        }
        lines.add(String.format(Locale.ROOT, "offset at pin %.2f, at us %.2f",
                wave.bearingOffset(Math.atan2(px - wave.originX(), py - wave.originY())),
                wave.bearingOffset(Math.atan2(ownX - wave.originX(), ownY - wave.originY()))));
        return lines;
    }
}
