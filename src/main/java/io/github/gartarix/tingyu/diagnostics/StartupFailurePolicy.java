package io.github.gartarix.tingyu.diagnostics;

/**
 * Pure decision logic for startup crash-loop protection.
 *
 * <p>Exit reasons are classified explicitly: user- and system-initiated
 * terminations reset the failure streak, other failed launches advance it.
 */
public final class StartupFailurePolicy {
  /** Consecutive failures that trigger safe mode. */
  public static final int THRESHOLD = 2;

  /**
   * These exit classes are this policy's own codes, not ApplicationExitInfo reason values.
   */
  public static final int EXIT_UNKNOWN = 0;
  public static final int EXIT_CRASH = 1;
  public static final int EXIT_ANR = 2;
  public static final int EXIT_USER = 3;
  public static final int EXIT_SYSTEM = 4;
  public static final int EXIT_OTHER = 5;

  private StartupFailurePolicy() {
  }

  /** Outcome of one startup reconciliation. */
  public static final class Decision {
    public final int consecutive;
    public final boolean safeMode;

    public Decision(int consecutive, boolean safeMode) {
      this.consecutive = consecutive;
      this.safeMode = safeMode;
    }
  }

  public static int classifyExitReason(int reason) {
    if (reason == android.app.ApplicationExitInfo.REASON_USER_REQUESTED ||
        reason == android.app.ApplicationExitInfo.REASON_USER_STOPPED) {
      return EXIT_USER;
    }
    // ANR gets its own class, but recheck does not reset it, so it still counts as a failure.
    if (reason == android.app.ApplicationExitInfo.REASON_ANR) return EXIT_ANR;
    if (reason == android.app.ApplicationExitInfo.REASON_SIGNALED ||
        reason == android.app.ApplicationExitInfo.REASON_CRASH_NATIVE ||
        reason == android.app.ApplicationExitInfo.REASON_CRASH ||
        reason == android.app.ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE ||
        reason == android.app.ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) {
      return EXIT_CRASH;
    }
    // Low memory, dependency death, freezer and REASON_OTHER count as system-initiated, so they
    // reset the streak.
    if (reason == android.app.ApplicationExitInfo.REASON_LOW_MEMORY ||
        reason == android.app.ApplicationExitInfo.REASON_DEPENDENCY_DIED ||
        reason == android.app.ApplicationExitInfo.REASON_OTHER ||
        reason == android.app.ApplicationExitInfo.REASON_FREEZER) {
      return EXIT_SYSTEM;
    }
    // Any reason not listed above maps here, and recheck keeps such a pending decision.
    return EXIT_UNKNOWN;
  }

  /**
   * Decides the next persisted state after a failed launch: either flag
   * resets the streak, otherwise it advances and enters safe mode once it
   * reaches {@link #THRESHOLD}.
   */
  public static Decision decide(boolean intentionalRemoval, boolean markerUnreliable,
      int previousConsecutive) {
    // A negative stored count is treated as 0.
    int previous = Math.max(0, previousConsecutive);
    if (intentionalRemoval || markerUnreliable) return new Decision(0, false);
    int next = previous + 1;
    // With THRESHOLD 2, a previous count of 0 becomes 1 with no safe mode; a previous count of 1
    // becomes 2 and enters safe mode.
    return new Decision(next, next >= THRESHOLD);
  }

  /** Clears a pending decision when the exit was user- or system-initiated. */
  public static Decision recheck(Decision pending, int exitClass) {
    // Only user and system exits clear the streak. Crash, ANR and unknown keep the pending count
    // and flag.
    if (exitClass == EXIT_USER || exitClass == EXIT_SYSTEM) {
      return new Decision(0, false);
    }
    // pending must be non-null; a copy is returned rather than the same instance.
    return new Decision(pending.consecutive, pending.safeMode);
  }
}
