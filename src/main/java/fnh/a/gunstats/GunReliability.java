/*
 * Tracks each of our fired bullets from firing until it hits, misses or is intercepted, then
 * scores it into three sets of bins (predicted hit chance, bullet power, distance) and into
 * running predicted and actual energy-gain totals. recordFire queues a Shot in pendingShots, and
 * recordHit, recordMiss and recordIntercept find it by bullet, remove it and pass it to
 * recordOutcome, so a bullet never passed to recordFire is ignored. Hits and misses also feed
 * FlightTimeHitModel.nearModel. The listener registered with RoundListeners prints the report and
 * drops still-pending shots, while bin counts and totals keep accumulating.
 */
package fnh.a.gunstats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import fnh.mega.diagnostics.Logger;
import fnh.round.RoundListeners;
import robocode.Bullet;
import robocode.Rules;

/**
 * Records physical gun shots and reports observed reliability by useful shot variables.
 */
public final class GunReliability
{
    // Bin edges by predicted hit probability.
    static final double[] PHIT_EDGES = { 0.0, 0.05, 0.10, 0.15, 0.20, 0.30, 0.50, 1.0 };
    // Bin edges by bullet power.
    static final double[] POWER_EDGES = { 0.1, 0.5, 1.0, 1.5, 2.0, 2.5, 3.0 };
    // Absolute distance cutoffs in pixels.
    static final double[] DISTANCE_EDGES = { 0, 200, 400, 600, 800, Double.POSITIVE_INFINITY };

    /**
     * One bin for each pair of adjacent edges: 7 phit bins, 6 power bins and 5 distance bins.
     */
    private static final Bin[] phitBins = createBins(PHIT_EDGES);
    private static final Bin[] powerBins = createBins(POWER_EDGES);
    private static final Bin[] distanceBins = createBins(DISTANCE_EDGES);
    /**
     * Cumulative over every recorded outcome; these are private and nothing in this class resets
     * them, so the report covers all rounds so far.
     */
    private static long shotCount;
    private static double predictedTotal;
    private static double actualTotal;

    // Shots fired whose outcome is not known yet.
    private static final List pendingShots = new ArrayList(8);

    static {
        RoundListeners.addListener(roundWon -> printReport());
    }

    private static Bin[] createBins(double[] edges)
    {
        Bin[] bins = new Bin[edges.length - 1];
        for (int i = 0; i < bins.length; i++)
        {
            bins[i] = new Bin();
        }
        return bins;
    }

    /**
     * Returns i when edges[i] <= value < edges[i + 1], and values below edges[0] land in bin 0.
     * With PHIT_EDGES, 0.12 is not below 0.05 or 0.10 but is below 0.15, giving 2, while 0.7 is
     * below none of the first six upper edges and gets 6. With DISTANCE_EDGES the infinite edge is
     * never compared.
     */
    static int binIndex(double[] edges, double value)
    {
        // The final threshold is a sentinel; values above it stay in the top bucket.
        int last = edges.length - 2;
        for (int i = 0; i < last; i++)
        {
            if (value < edges[i + 1])
            {
                return i;
            }
        }
        return last;
    }

    public static void recordFire(Bullet bullet, double pHit, double power, double distance)
    {
        if (bullet == null)
        {
            return;
        }
        // The null check is needed because outcomes are matched by calling equals on the stored
        // bullet. pHit is capped at 1 before it reaches the bin sums and netGain.
        pendingShots.add(new Shot(bullet, Math.min(1.0, pHit), power, distance));
    }

    public static void recordHit(Bullet bullet, double damage)
    {
        Shot shot = removeShot(bullet);
        if (shot == null)
        {
            return;
        }
        // Only hits and misses reach nearModel; intercepted shots are left out of it.
        FlightTimeHitModel.nearModel.recordShot(shot.distance, shot.power, true);
        // Net energy of a hit is the hit bonus (3 x power in Robocode) plus the damage dealt,
        // minus the power spent. For power 2 and 10 damage this is 6 + 10 - 2 = 14.
        recordOutcome(shot, 1, 0, Rules.getBulletHitBonus(shot.power) + damage - shot.power);
    }

    public static void recordMiss(Bullet bullet)
    {
        Shot shot = removeShot(bullet);
        if (shot == null)
        {
            return;
        }
        FlightTimeHitModel.nearModel.recordShot(shot.distance, shot.power, false);
        recordOutcome(shot, 0, 0, -shot.power);
    }

    public static void recordIntercept(Bullet bullet)
    {
        Shot shot = removeShot(bullet);
        if (shot == null)
        {
            return;
        }
        // An intercept scores no hit and costs the power, like a miss, but is counted under
        // intercepted.
        recordOutcome(shot, 0, 1, -shot.power);
    }

    public static int pendingCount()
    {
        return pendingShots.size();
    }

    /**
     * Indexes follow firing order among shots still pending, and the index must be below
     * pendingCount().
     */
    public static double pHitAt(int index)
    {
        return ((Shot) pendingShots.get(index)).pHit;
    }

    public static double powerAt(int index)
    {
        return ((Shot) pendingShots.get(index)).power;
    }

    /**
     * Returns NaN when the bullet is not pending, for example after its outcome was recorded.
     */
    public static double pHitOf(Bullet bullet)
    {
        for (int i = 0; i < pendingShots.size(); i++)
        {
            if (((Shot) pendingShots.get(i)).bullet.equals(bullet))
            {
                return ((Shot) pendingShots.get(i)).pHit;
            }
        }
        return Double.NaN;
    }

    /**
     * Only the first match is removed, so a second outcome for the same bullet finds nothing and
     * is ignored.
     */
    private static Shot removeShot(Bullet bullet)
    {
        for (int i = 0; i < pendingShots.size(); i++)
        {
            if (((Shot) pendingShots.get(i)).bullet.equals(bullet))
            {
                return (Shot) pendingShots.remove(i);
            }
        }
        return null;
    }

    private static void recordOutcome(Shot shot, int hit, int intercepted, double gain)
    {
        addToBin(phitBins[binIndex(PHIT_EDGES, shot.pHit)], shot, hit, intercepted);
        addToBin(powerBins[binIndex(POWER_EDGES, shot.power)], shot, hit, intercepted);
        addToBin(distanceBins[binIndex(DISTANCE_EDGES, shot.distance)], shot, hit, intercepted);
        shotCount++;
        // The predicted gain from BulletMath.netGain is set beside the actual gain in the final
        // report line.
        predictedTotal += BulletMath.netGain(shot.pHit, shot.power);
        actualTotal += gain;
    }

    private static void addToBin(Bin bin, Shot shot, int hit, int intercepted)
    {
        bin.shots++;
        bin.predicted += shot.pHit;
        bin.hits += hit;
        bin.intercepted += intercepted;
    }

    public static void printReport()
    {
        // Pending shots are cleared even when nothing has been scored yet, so bullets from an
        // ended round cannot match outcomes later.
        pendingShots.clear();
        if (shotCount == 0)
        {
            return;
        }
        Logger logger = Logger.getInstance();
        printBins(logger, "phit", PHIT_EDGES, phitBins, "%.2f");
        printBins(logger, "power", POWER_EDGES, powerBins, "%.1f");
        printBins(logger, "distance", DISTANCE_EDGES, distanceBins, "%.0f");
        logger.debug(String.format(Locale.ROOT, "Gun gain: shots %d predicted %+.2f actual %+.2f", shotCount,
                predictedTotal, actualTotal));
    }

    private static void printBins(Logger logger, String label, double[] edges, Bin[] bins, String format)
    {
        for (int i = 0; i < bins.length; i++)
        {
            Bin bin = bins[i];
            if (bin.shots == 0)
            {
                continue;
            }
            String lowerLabel = String.format(Locale.ROOT, format, edges[i]);
            // Labels read like "0.05-0.10" for a phit bin or "800+" for the top distance bin; the
            // next line turns the top phit label into "0.50-1".
            String upperLabel = Double.isInfinite(edges[i + 1]) ? "+" : "-" + String.format(Locale.ROOT, format, edges[i + 1]);
            if (label.equals("phit") && i == bins.length - 1) upperLabel = "-1"; // top phit bin ends at 1
            logger.debug(String.format(Locale.ROOT,
                    "Gun reliability by %s %s%s: shots %d predicted %.2f hits %d intercepted %d", label, lowerLabel,
                    upperLabel, bin.shots, bin.predicted, bin.hits, bin.intercepted));
        }
    }
}
