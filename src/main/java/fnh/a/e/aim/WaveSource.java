/*
 * Declares two wave-source constants, with no fields, constructors or methods.
 */
package fnh.a.e.aim;

public enum WaveSource {
  BULLETS,
  VISITS
}
