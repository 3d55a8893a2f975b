/*
 * Per-bullet prediction record filled by BulletGain; a NaN score means that evaluation never ran,
 * and active starts true until the planned path is left.
 */
package fnh.a.e.bulletgain;

import app.movement.Trail;

import java.util.Arrays;

final class BulletRecord {
  final Wave wave;
  double hindsightScore = Double.NaN;
  double nowScore = Double.NaN;
  double conditionedScore = Double.NaN;
  final double[] offsetScores = new double[BulletGain.TICK_OFFSETS.length];
  Trail pathSample;
  long pathUntil;
  boolean active;

  BulletRecord(Wave w) {
    Arrays.fill(this.offsetScores, Double.NaN);
    this.active = true;
    wave = w;
  }
}
