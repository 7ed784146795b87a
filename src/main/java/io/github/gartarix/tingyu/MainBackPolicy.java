package io.github.gartarix.tingyu;

/**
 * Keeps the newest web back-handling signal; updates with an older or equal
 * revision are ignored.
 */
final class MainBackPolicy {
  /**
   * Starting at -1 lets revision 0 be accepted; volatile handledInWeb is read without the lock.
   */
  private long revision = -1;
  private volatile boolean handledInWeb = true;

  synchronized void update(boolean handledInWeb, long revision) {
    // Only strictly newer revisions replace the current value.
    if (revision <= this.revision) return;
    this.revision = revision;
    this.handledInWeb = handledInWeb;
  }

  boolean needsWebHandler() {
    return handledInWeb;
  }
}
