package fnh.a.gunstats;

/**
 * Counters for one bin. predicted sums pHit, so predicted / shots compares with hits / shots.
 */
final class Bin
{
    long shots;
    double predicted;
    long hits;
    long intercepted;
}
