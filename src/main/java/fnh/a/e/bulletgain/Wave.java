/*
 * Holds one scoring round over the bullets in flight: geometry fixed from the target snapshot at
 * construction, plus the tracked bullets, scored units and counters that BulletGain fills in and
 * counts down.
 */
package fnh.a.e.bulletgain;

import app.geometry.Point;
import fnh.bot.tracking.BotSnapshot;

import java.util.ArrayList;
import java.util.List;

final class Wave {
  final long fireTime;
  final long originX;
  final Point originY;
  final double cosHeading;
  final double sinHeading;
  final double speed;
  final double rotation;
  final List hits = new ArrayList();
  final List samples = new ArrayList();
  EvalUnit winnerSample;
  EvalUnit nowSample;
  int pendingSamples;
  BotSnapshot target;
  double targetHeading;
  int halfWidth;
  long deadline;
  int nextOffset;

  /**
   * The firing heading's cosine and sine are computed once here, so every hit-chance integration
   * reuses them.
   */
  Wave(long fireTime, BotSnapshot target, double speed, double rotation) {
    this.fireTime = fireTime; this.originX = target.getFireTime(); this.originY = target.getOriginPosition(); double heading = target.firingHeading(); this.cosHeading = Math.cos(heading); this.sinHeading = Math.sin(heading); this.speed = speed; this.rotation = rotation;
  }
}
