/*
 * Decides whether native code should start the next playlist track itself, and if so resolves that
 * track on a worker and hands it to the host. consider reads the current song from the Host, asks
 * NativePlaylist for the next step, builds Facts and runs decide. Only a TAKE_OVER goes on to the
 * already-queued, budget and backoff gates before a job is submitted. finish drops stale results
 * by request id, records failures into per song/resolver budgets and posts re-arming or adoption
 * through Host.runOnMain. The volatile fields are shared between caller and worker threads, and
 * cancel bumps the request id so in-flight results are discarded.
 */
package io.github.gartarix.tingyu.playback;

import com.getcapacitor.JSObject;

import io.github.gartarix.tingyu.LocalAudioServer;
import io.github.gartarix.tingyu.resolver.ResolverRegistry;
import io.github.gartarix.tingyu.resolver.SourceResolution;
import io.github.gartarix.tingyu.resolver.SourceResolver;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

// Native playlist continuation. decide() is pure over the given facts; only
// the source resolution runs on a worker thread. Each song/resolver pair has a
// failure budget with bounded backoff; an exhausted budget falls back to JS.
public final class BackgroundContinuation {

  public enum Decision { TAKE_OVER, WAIT_FOR_JS, FALLBACK_TO_JS, STOP }

  /**
   * DEFAULT registers with LocalAudioServer; tests replace it through setRegistrarForTest, where
   * null restores DEFAULT.
   */
  public interface Registrar {
    String register(String upstreamUrl) throws Exception;
  }

  /**
   * consider reads player state through these calls; rearmSupervision and adopt are invoked here
   * only inside actions passed to runOnMain.
   */
  public interface Host {
    String currentSongKey();
    int remaining();
    boolean ended();
    boolean desiredPaused();
    long msSinceJsWindow();
    void rearmSupervision(long delayMs);
    void runOnMain(Runnable action);
    // True when the song is already queued, so an adoption never appends it twice.
    boolean queueContains(String songKey);
    void adopt(NativePlaylist.Track resolved, String localUrl, long requestId, long generation);
  }

  /**
   * The no-arg constructor leaves everything false or zero, which decide maps to FALLBACK_TO_JS,
   * because remaining 0 passes the low-water row and ledgerCanDecide is false.
   */
  public static final class Facts {
    public int remaining;
    public boolean ended;
    public boolean desiredPaused;
    public long msSinceJsWindow;
    public boolean ledgerCanDecide;
    public boolean ledgerHasNext;
    public boolean resolvableNatively;

    public Facts() {}

    public Facts(int remaining, boolean ended, boolean desiredPaused, long msSinceJsWindow,
          boolean ledgerCanDecide, boolean ledgerHasNext, boolean resolvableNatively) {
      this.remaining = remaining;
      this.ended = ended;
      this.desiredPaused = desiredPaused;
      this.msSinceJsWindow = msSinceJsWindow;
      this.ledgerCanDecide = ledgerCanDecide;
      this.ledgerHasNext = ledgerHasNext;
      this.resolvableNatively = resolvableNatively;
    }
  }

  public static final long JS_GRACE_MS = 5000;
  /**
   * decide waits for JS while more than one item remains and playback has not ended; at 1 or 0 the
   * ledger rows apply.
   */
  private static final int LOW_WATER = 1;
  /**
   * With BACKOFF_MS, the first failure retries after 5000 ms, the second after 20000 ms, and the
   * third blocks the budget.
   */
  private static final int MAX_ATTEMPTS = 3;
  // Attempt k (k>=1) may start only after backoff[min(k-1, len-1)]; length 3.
  private static final long[] BACKOFF_MS = {5000, 20000, 60000};
  /**
   * budget() evicts the oldest inserted key once 64 are tracked, forgetting its attempts and
   * blocked flag.
   */
  private static final int MAX_TRACKED = 64;

  /**
   * Volatile so the double-checked locking in get() publishes a fully built instance.
   */
  private static volatile BackgroundContinuation instance;

  private final LinkedHashMap<String, Budget> budgets = new LinkedHashMap<>();
  /**
   * A single daemon thread, so resolutions run one at a time in submission order and do not keep
   * the process alive.
   */
  private final ExecutorService worker =
      Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "tingyu-continuation");
        thread.setDaemon(true);
        return thread;
      });
  /**
   * Each launched request and each cancel() takes a fresh value; finish compares against
   * activeRequestId.
   */
  private final AtomicLong requestIds = new AtomicLong(0);
  private volatile long activeRequestId;
  private volatile String activeSongKey = "";
  private volatile boolean resolving;
  private volatile long activeGeneration = -1;
  private volatile String lastOutcome = "none";
  private volatile long lastOutcomeAt;
  private volatile int takeovers;
  private volatile int fallbacks;
  private volatile int failures;
  private volatile Registrar registrar = DEFAULT;
  /**
   * Added to now() by advanceClockForTest, letting tests pass backoff deadlines without waiting.
   */
  private volatile long clockShiftMs;
  private volatile boolean inlineForTest; // unit tests only

  private BackgroundContinuation() {}

  public static BackgroundContinuation get() {
    if (instance == null) {
      synchronized (BackgroundContinuation.class) {
        if (instance == null) instance = new BackgroundContinuation();
      }
    }
    return instance;
  }

  // First matching row wins. A desired pause always stops, and no takeover
  // happens until the JS window has had JS_GRACE_MS to handle it.
  public static Decision decide(Facts f) {
    if (f == null) return Decision.STOP; // absent facts: never a destructive player action
    if (f.desiredPaused) return Decision.STOP;
    // For example, remaining 3 and not ended waits; remaining 1, or any count once ended, falls
    // through to the ledger rows.
    if (!f.ended && f.remaining > LOW_WATER) return Decision.WAIT_FOR_JS;
    if (!f.ledgerCanDecide) return Decision.FALLBACK_TO_JS;
    if (!f.ledgerHasNext) return Decision.STOP;
    if (!f.resolvableNatively) return Decision.FALLBACK_TO_JS;
    // A negative msSinceJsWindow skips the grace row; 4999 waits while 5000 takes over.
    if (f.msSinceJsWindow >= 0 && f.msSinceJsWindow < JS_GRACE_MS) return Decision.WAIT_FOR_JS;
    return Decision.TAKE_OVER;
  }

  // Proxied resolutions are registered with the local audio server; others
  // are played from their own URL.
  public String registerForPlayback(SourceResolution resolution) throws Exception {
    // Only a successful resolution can be registered; anything else throws so finish treats it as
    // a registration failure.
    if (resolution == null || !resolution.ok()) {
      throw new IllegalArgumentException("resolution not ok");
    }
    if (resolution.proxy()) return registrar.register(resolution.url);
    return resolution.url;
  }

  public void setRegistrarForTest(Registrar value) {
    registrar = value == null ? DEFAULT : value;
  }

  public void advanceClockForTest(long shiftMs) {
    clockShiftMs += shiftMs;
  }

  private long now() {
    // Milliseconds from the monotonic nanoTime clock, so decidedAt and nextAttemptAt are relative
    // values, not wall-clock times.
    return System.nanoTime() / 1_000_000L + clockShiftMs;
  }

  public void consider(Host host, String reason) {
    if (host == null) return;
    final String anchorKey = host.currentSongKey();
    // Without a current song there is nothing to continue from, and nothing is logged.
    if (anchorKey == null || anchorKey.isEmpty()) return;
    NativePlaylist ledger = NativePlaylist.get();
    boolean canDecide = ledger.canDecide(anchorKey);
    NativePlaylist.Step step = canDecide ? ledger.advance(anchorKey) : null;
    // hasNext needs an ADVANCE outcome that actually carries a track; resolvability is asked only
    // then.
    boolean hasNext = step != null && step.outcome == NativePlaylist.Outcome.ADVANCE && step.hasTrack();
    boolean resolvable = hasNext && ResolverRegistry.get().canResolveNatively(step.track);
    Facts facts = new Facts(host.remaining(), host.ended(), host.desiredPaused(),
        host.msSinceJsWindow(), canDecide, hasNext, resolvable);
    Decision decision = decide(facts);
    lastOutcomeAt = now();
    // Every call records its decision, lowercased, for example "take_over" or "wait_for_js".
    lastOutcome = decision.name().toLowerCase(Locale.US);
    if (decision != Decision.TAKE_OVER) {
      // Only FALLBACK_TO_JS bumps fallbacks; STOP and WAIT_FOR_JS are just logged.
      if (decision == Decision.FALLBACK_TO_JS) fallbacks++;
      PlaybackDiagnostics.note("continuation-decision",
          new JSObject()
              .put("decision", lastOutcome)
              .put("reason", reason != null ? reason : "")
              .put("song", PlaybackDiagnostics.anonKey(anchorKey))
              .put("remaining", facts.remaining)
              .put("ended", facts.ended)
              .put("jsQuietMs", facts.msSinceJsWindow)
              .put("ledgerSize", ledger.size())
              .put("ledgerKnows", canDecide)
              .put("hasNext", hasNext)
              .put("resolvable", resolvable));
      return;
    }
    SourceResolver resolver = ResolverRegistry.get().forTrack(step.track);
    String resolverId = resolver == null ? "none" : resolver.id();
    // For example "songA|none" when no resolver matches, so each resolver tried for a song keeps
    // its own failure budget.
    String budgetKey = step.track.songKey + "|" + resolverId;
    // The in-page path may already have queued this song.
    if (host.queueContains(step.track.songKey)) {
      lastOutcome = "already-queued";
      PlaybackDiagnostics.note("continuation-skip",
          new JSObject()
              .put("song", PlaybackDiagnostics.anonKey(step.track.songKey))
              .put("reason", "already-queued")
              .put("resolver", resolverId)
              .put("remaining", facts.remaining)
              .put("ended", facts.ended));
      return;
    }
    // Budget gates (blocked/backoff) are checked before handing work to the worker.
    if (blocked(budgetKey)) {
      lastOutcome = Decision.FALLBACK_TO_JS.name().toLowerCase(Locale.US);
      PlaybackDiagnostics.note("continuation-blocked",
          new JSObject()
              .put("song", PlaybackDiagnostics.anonKey(step.track.songKey))
              .put("resolver", resolverId)
              .put("reason", blockReason(budgetKey))
              .put("reason0", "budget exhausted / not supported"));
      return;
    }
    // Inside a backoff window the call returns silently; a later consider after the re-armed delay
    // retries.
    if (now() < nextAttemptAt(budgetKey)) return;
    // One in-flight resolution per song.
    if (resolving && activeSongKey.equals(step.track.songKey)) return;
    // These are set before the job is queued so finish sees this request as the active one.
    resolving = true;
    activeSongKey = step.track.songKey;
    activeGeneration = step.generation;
    activeRequestId = requestIds.incrementAndGet();
    final long requestId = activeRequestId;
    final long generation = step.generation;
    final NativePlaylist.Track candidate = step.track;
    // Read on the calling thread and captured, so the job resolves with the preference current at
    // decision time.
    final String quality = QualityPreference.get();
    PlaybackDiagnostics.note("continuation-fetch",
        new JSObject()
            .put("song", PlaybackDiagnostics.anonKey(candidate.songKey))
            .put("provider", candidate.providerId)
            .put("resolver", resolverId)
            .put("attempt", attemptCount(budgetKey) + 1)
            .put("requestId", requestId)
            .put("generation", generation)
            .put("anchor", PlaybackDiagnostics.anonKey(anchorKey))
            .put("reason", reason != null ? reason : ""));
    // Catching Throwable turns a resolver crash into a failure outcome that still reaches finish,
    // which clears resolving.
    Runnable job = () -> {
      SourceResolution outcome;
      try {
        outcome = ResolverRegistry.get().resolve(candidate, quality);
      } catch (Throwable error) {
        outcome = SourceResolution.failure(
            "resolver crashed: " + error.getClass().getSimpleName());
      }
      finish(host, outcome, candidate, requestId, generation, anchorKey, quality, resolverId);
    };
    // Inline mode runs the job on the caller's thread.
    if (inlineForTest) job.run();
    else worker.execute(job);
  }

  public void setInlineForTest(boolean inline) {
    inlineForTest = inline;
  }

  // A result is stale unless its requestId is the newest at delivery, it
  // still names the active song and the candidate is still in the ledger.
  private void finish(Host host, SourceResolution resolution, NativePlaylist.Track candidate,
                      long requestId, long generation, String anchorKey, String quality,
                      String resolverId) {
    boolean stale = requestId != activeRequestId
        || !candidate.songKey.equals(activeSongKey)
        || !NativePlaylist.get().contains(candidate.songKey);
    // Only the newest request clears the flag, so an older result arriving late cannot clear it
    // while a newer request is in flight.
    if (requestId == activeRequestId) resolving = false;
    if (stale) {
      PlaybackDiagnostics.note("continuation-stale",
          new JSObject()
              .put("song", PlaybackDiagnostics.anonKey(candidate.songKey))
              .put("requestId", requestId)
              .put("requestIdNow", activeRequestId)
              .put("generation", generation)
              .put("generationNow", NativePlaylist.get().generation())
              .put("inPlaylist", NativePlaylist.get().contains(candidate.songKey)));
      return;
    }
    final String budgetKey = candidate.songKey + "|" + resolverId;
    if (resolution == null || !resolution.ok()) {
      failures++;
      String status = resolution == null ? "null" : resolution.status.name().toLowerCase(Locale.US);
      String reason = resolution == null ? "null resolution" : resolution.reason;
      PlaybackDiagnostics.note("continuation-failed",
          new JSObject()
              .put("song", PlaybackDiagnostics.anonKey(candidate.songKey))
              .put("resolver", resolverId)
              .put("status", status)
              .put("reason", reason)
              .put("requestId", requestId));
      // The null status for a null resolution is neither UNSUPPORTED nor special, so it follows
      // the normal backoff path.
      long retryIn = noteFailure(budgetKey, resolution == null ? null : resolution.status, reason);
      if (retryIn < 0) { // blocked or budget exhausted
        PlaybackDiagnostics.note("continuation-giveup",
            new JSObject()
                .put("song", PlaybackDiagnostics.anonKey(candidate.songKey))
                .put("resolver", resolverId)
                .put("status", status)
                .put("reason", reason));
        // No re-arm once the budget is exhausted.
        return;
      }
      // The re-arm runs only if this is still the active request, the user has not paused, and the
      // same anchor song is playing.
      host.runOnMain(() -> {
        if (isCurrentRequest(requestId, candidate.songKey) && !host.desiredPaused()
            && anchorKey.equals(host.currentSongKey())) {
          host.rearmSupervision(retryIn);
        }
      });
      return;
    }
    String playUrl;
    try {
      playUrl = registerForPlayback(resolution);
    } catch (Exception error) {
      failures++;
      String reason = error.getClass().getSimpleName();
      PlaybackDiagnostics.note("continuation-failed",
          new JSObject()
              .put("song", PlaybackDiagnostics.anonKey(candidate.songKey))
              .put("resolver", resolverId)
              .put("status", "register")
              .put("reason", reason)
              .put("requestId", requestId));
      // A registration error is recorded as FAILURE, so it backs off like a resolver failure
      // instead of blocking at once.
      long retryIn = noteFailure(budgetKey, SourceResolution.Status.FAILURE, "register");
      if (retryIn < 0) return;
      host.runOnMain(() -> {
        if (isCurrentRequest(requestId, candidate.songKey) && !host.desiredPaused()
            && anchorKey.equals(host.currentSongKey())) {
          host.rearmSupervision(retryIn);
        }
      });
      return;
    }
    clearBudget(budgetKey); // used resolution starts a fresh budget
    PlaybackDiagnostics.note("continuation-resolved",
        new JSObject()
            .put("song", PlaybackDiagnostics.anonKey(candidate.songKey))
            .put("provider", candidate.providerId)
            .put("quality", resolution.quality)
            .put("requestId", requestId)
            .put("generation", generation));
    final String adoptUrl = playUrl;
    // Conditions may have changed between the worker and main, so the song must also still be in
    // the ledger when adoption happens.
    host.runOnMain(() -> {
      // Re-check the full gate on main before adoption.
      if (isCurrentRequest(requestId, candidate.songKey) && !host.desiredPaused()
          && anchorKey.equals(host.currentSongKey())
          && NativePlaylist.get().contains(candidate.songKey)) {
        // takeovers counts only adoptions actually performed.
        takeovers++;
        host.adopt(candidate, adoptUrl, requestId, generation);
      } else {
        PlaybackDiagnostics.note("continuation-stale-delivery",
            new JSObject()
                .put("requestId", requestId)
                .put("song", PlaybackDiagnostics.anonKey(candidate.songKey)));
      }
    });
  }

  /**
   * Creates on demand and is called only from noteFailure, which already holds the budgets lock;
   * LinkedHashMap keeps insertion order, so the first iterator key is the oldest, for example the
   * first key is dropped when a 65th arrives.
   */
  private Budget budget(String key) {
    synchronized (budgets) {
      Budget budget = budgets.get(key);
      if (budget == null) {
        if (budgets.size() >= MAX_TRACKED) {
          Iterator<String> oldest = budgets.keySet().iterator();
          if (oldest.hasNext()) {
            oldest.next();
            oldest.remove();
          }
        }
        budget = new Budget();
        budgets.put(key, budget);
      }
      return budget;
    }
  }

  /**
   * These readers treat an absent budget as not blocked, with no reason, no deadline and zero
   * attempts.
   */
  private boolean blocked(String key) {
    synchronized (budgets) {
      Budget budget = budgets.get(key);
      return budget != null && budget.blocked;
    }
  }

  private String blockReason(String key) {
    synchronized (budgets) {
      Budget budget = budgets.get(key);
      return budget == null ? "" : budget.reason;
    }
  }

  private long nextAttemptAt(String key) {
    synchronized (budgets) {
      Budget budget = budgets.get(key);
      // 0 lets consider proceed immediately, since now() is never below it.
      return budget == null ? 0 : budget.nextAttemptAt;
    }
  }

  private int attemptCount(String key) {
    synchronized (budgets) {
      Budget budget = budgets.get(key);
      return budget == null ? 0 : budget.attempts;
    }
  }

  private void clearBudget(String key) {
    synchronized (budgets) {
      budgets.remove(key);
    }
  }

  /**
   * Drops all budgets, unblocking every song/resolver pair.
   */
  public void resetBudgets() {
    synchronized (budgets) {
      budgets.clear();
    }
  }

  // Returns the bounded re-arm delay, or -1 when gated.
  private long noteFailure(String key, SourceResolution.Status status, String reason) {
    synchronized (budgets) {
      Budget budget = budget(key);
      budget.attempts++;
      budget.reason = reason == null ? "" : reason;
      if (status == SourceResolution.Status.UNSUPPORTED) {
        budget.blocked = true; // provider/resolver capability miss: never retried
        return -1;
      }
      if (budget.attempts >= MAX_ATTEMPTS) {
        budget.blocked = true; // attempts exhausted
        return -1;
      }
      // attempts 1 gives index 0 (5000 ms) and attempts 2 gives index 1 (20000 ms); attempts 3 has
      // already returned -1 above.
      long delay = BACKOFF_MS[Math.min(budget.attempts - 1, BACKOFF_MS.length - 1)];
      budget.nextAttemptAt = now() + delay;
      return delay;
    }
  }

  public void cancel() {
    // A fresh id makes every outstanding request fail the checks in finish and in isCurrentRequest
    // on main.
    activeRequestId = requestIds.incrementAndGet();
    activeSongKey = "";
    resolving = false;
  }

  public boolean isResolving() {
    return resolving;
  }

  public boolean isCurrentRequest(long requestId, String anchorKey) {
    // Callers in finish pass the candidate's song key as anchorKey.
    return requestId == activeRequestId && anchorKey != null && anchorKey.equals(activeSongKey);
  }

  public JSONObject snapshot() {
    int blockedCount = 0;
    synchronized (budgets) {
      for (Budget budget : budgets.values()) if (budget.blocked) blockedCount++;
    }
    try {
      return new JSONObject()
          .put("lastDecision", lastOutcome)
          .put("decidedAt", lastOutcomeAt)
          .put("resolving", resolving)
          .put("takeovers", takeovers)
          .put("fallbacks", fallbacks)
          .put("failures", failures)
          .put("budgetBlocked", blockedCount)
          .put("budgetTracked", budgets.size())
          .put("budgetMax", MAX_ATTEMPTS);
    } catch (Exception ignored) {
    }
    // Reached only when a JSONObject.put throws JSONException.
    return new JSONObject();
  }

  int takeoversForTest() {
    return takeovers;
  }

  int fallbacksForTest() {
    return fallbacks;
  }

  int failuresForTest() {
    return failures;
  }

  private static final class Budget {
    int attempts;
    boolean blocked;
    long nextAttemptAt;
    String reason = "";
  }

  /**
   * Registers the upstream URL with the shared LocalAudioServer and plays from the returned local
   * URL.
   */
  private static final Registrar DEFAULT =
      upstreamUrl -> LocalAudioServer.shared(PlaybackDiagnostics.contextOrNull())
          .registerResolvedAudio(upstreamUrl, false);
}
