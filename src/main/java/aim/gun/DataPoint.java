package aim.gun;

import fnh.a.tracking.Wave;

/**
 * One logged (parent, child) wave pair with its cached feature vector and
 * the rotation by the child's heading that its labels use.
 */
final class DataPoint {
    final Wave from;
    final Wave to;
    double[] features;
    double cos;
    double sin;
    DataPoint(final Wave from, final Wave to) { this.from = from; this.to = to; }
}
