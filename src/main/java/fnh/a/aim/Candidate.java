/*
 * Wave pair with lazily cached feature values and bearing cosine and sine.
 */
package fnh.a.aim;

import fnh.a.tracking.Wave;

final class Candidate {

    final Wave from, to;
    double[] dims;
    double cos, sin;

    Candidate(Wave from, Wave to) {
        this.from = from;
        this.to = to;
    }
}
