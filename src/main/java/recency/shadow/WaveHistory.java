package recency.shadow;

import java.util.Arrays;

/**
 * The history the recency scorer searches: one row per fired shot, in a fixed
 * ring {@link #historyCapacity} rows deep. Each row holds the shot's gun
 * vector, two tags, and the two offsets recorded at each age from 1 to
 * {@code maximumAge}.
 */
public final class WaveHistory {

    /**
     * RecencyScorer's decay table is sized from this depth.
     */
    public static final int historyCapacity = 400;

    /** The largest age stored per row. */
    private static final int maximumAge = 72;

    private final int rowLength;

    /** The gun vectors, one row each. */
    private final double[] samples;

    /** The offsets by row and age, rounded to shorts; {@code Short.MIN_VALUE}
     *  in the primary array marks an age with no record. */
    private final short[] primaryOffsets, secondaryOffsets;

    /** The tags each row carries. */
    private final int[] primaryTags, secondaryTags;

    private long count;

    public WaveHistory(int rowLength) {
        this.rowLength = rowLength;
        this.samples = new double[historyCapacity * rowLength];
        // maximumAge + 1 per row, so an age indexes directly; index 0 is never written by
        // setOffsets.
        this.primaryOffsets = new short[historyCapacity * (maximumAge + 1)];
        this.secondaryOffsets = new short[historyCapacity * (maximumAge + 1)];
        // Only the primary array needs the marker; hasOffset reads nothing else.
        Arrays.fill(primaryOffsets, Short.MIN_VALUE);
        primaryTags = new int[historyCapacity];
        secondaryTags = new int[historyCapacity];
    }

    public long getCount() {
        return count;
    }

    /**
     * The oldest index whose row has not been overwritten.
     */
    public long getWindowStart() {
        return Math.max(0, count - historyCapacity);
    }

    /**
     *  Adds a wave to the history.
     *
     * @param savedGunBuffers the shot's gun vector
     * @param primaryTag the first tag
     * @param secondaryTag the second tag
     * @return the wave's index
     */
    public long add(double[] savedGunBuffers, int primaryTag, int secondaryTag) {
        // Once count reaches historyCapacity this overwrites the oldest row.
        int row = slotOf(count);
        System.arraycopy(savedGunBuffers, 0, samples, row * rowLength, rowLength);
        primaryTags[row] = primaryTag;
        secondaryTags[row] = secondaryTag;
        // Clears the overwritten wave's offsets so its ages read as unrecorded.
        Arrays.fill(primaryOffsets, row * (maximumAge + 1), (row + 1) * (maximumAge + 1), Short.MIN_VALUE);
        return count++;
    }

    public void readSamples(long wave, double[] dst) {
        System.arraycopy(samples, slotOf(wave) * rowLength, dst, 0, rowLength);
    }

    public int getPrimaryTag(long wave) {
        return primaryTags[slotOf(wave)];
    }

    public int getSecondaryTag(long wave) {
        return secondaryTags[slotOf(wave)];
    }

    public void setOffsets(long wave, int age, double longitudinal, double lateral) {
        // Ages outside 1..maximumAge are ignored without notice.
        if (age < 1 || age > maximumAge)
            return;

        int index = slotOf(wave) * (maximumAge + 1) + age;
        primaryOffsets[index] = toCode(longitudinal);
        secondaryOffsets[index] = toCode(lateral);
    }

    /** Whether an offset was recorded for the wave at the given age. */
    public boolean hasOffset(long wave, int offsetTick) {
        // offsetTick must lie in 0..maximumAge; a wave older than the window reads whichever wave
        // now holds its row.
        return this.primaryOffsets[slotOf(wave) * (maximumAge + 1) + offsetTick] != Short.MIN_VALUE;
    }

    /**
     * The wave's primary offset at the given age.
     */
    public int getPrimaryOffset(long wave, int offsetTick) {
        return primaryOffsets[slotOf(wave) * (maximumAge + 1) + offsetTick];
    }

    public int getSecondaryOffset(long wave, int offsetTick) {
        return secondaryOffsets[slotOf(wave) * (maximumAge + 1) + offsetTick];
    }

    /** Rounds an offset and clamps it to [-30000, 30000]. */
    private static short toCode(double offset) {
        // Clamping keeps Short.MIN_VALUE free as the no-record marker. Example: 12.6 is stored as
        // 13.
        return (short) Math.max(-30000, Math.min(30000, Math.round(offset)));
    }

    private static int slotOf(long wave) {
        // Wave indices are nonnegative, so the slot lies in 0..historyCapacity - 1.
        return (int) (wave % historyCapacity);
    }

}
