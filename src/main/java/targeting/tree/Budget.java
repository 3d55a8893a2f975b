/*
 * Counts work units shared by a SplitTree and its nodes. consume may drive it below zero; zero or
 * less means exhausted until setRemaining refills it.
 */
package targeting.tree;

public final class Budget {
  private long remaining;

  public Budget(long remaining) {
    this.remaining = remaining;
  }

  public void setRemaining(long remaining) {
    this.remaining = remaining;
  }

  public boolean isExhausted() {
    return remaining <= 0;
  }

  public long getRemaining() {
    return remaining;
  }

  void consume(long cost) {
    remaining -= cost;
  }
}
