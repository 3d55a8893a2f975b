package fnh.gun.stats;

/**
 * Counters for one bin. predictedSum sums pHit, so predictedSum / count compares with hits / count.
 */
final class Bin
{
    long count;
    double predictedSum;
    long hits;
    long intercepts;
}
