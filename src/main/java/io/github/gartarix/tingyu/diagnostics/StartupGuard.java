/*
 * Tracks each app launch through startup stages in SharedPreferences, so that repeated unfinished
 * startups can be detected and the app switched into a safe mode. begin must run first: it reads
 * the previous session's flags into static fields and then marks the new session as incomplete.
 * confirmMainLaunch turns those flags into a consecutive-failure count through
 * StartupFailurePolicy. stage records progress, and complete clears the streak.
 * shouldEnterSafeMode checks that count against the newest process exit reason from
 * ActivityManager. All state is static and shared by the process, and the methods that persist
 * data do nothing until begin has set prefs.
 */
package io.github.gartarix.tingyu.diagnostics;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StartupGuard {

    /**
     * Stage names to pass to stage(); complete() reports STAGE_COMPLETE itself.
     */
    public static final String STAGE_PROVIDER_INIT = "provider-init";
    public static final String STAGE_APP_ATTACH = "app-attach";
    public static final String STAGE_APP_CREATE = "app-create";
    public static final String STAGE_NATIVE_SHELL = "native-shell";
    public static final String STAGE_WEBVIEW_INIT = "webview-init";
    public static final String STAGE_ACTIVITY_CREATE = "activity-create";
    public static final String STAGE_JS_READY = "js-ready";
    public static final String STAGE_COMPLETE = "startup-complete";

    /**
     * Preference file and keys; KEY_STAGES holds the stage list as a JSON array string.
     */
    private static final String PREFS = "tingyu_startup_guard";
    private static final String KEY_BUILD_ID = "build_id";
    private static final String KEY_STAGE = "stage";
    private static final String KEY_STAGE_AT = "stage_at";
    private static final String KEY_COMPLETED = "completed";
    private static final String KEY_ENTRY = "entry_activity";
    private static final String KEY_CONSECUTIVE = "consecutive";
    private static final String KEY_SAFE_MODE = "safe_mode";
    private static final String KEY_SAFE_REASON = "safe_reason";
    private static final String KEY_SAFE_AT = "safe_at";
    private static final String KEY_LAST_EXIT_KIND = "last_exit_kind";
    private static final String KEY_LAST_EXIT_DETAIL = "last_exit_detail";
    private static final String KEY_SKIP_OPTIONAL = "skip_optional";
    private static final String KEY_USER_EXIT = "user_exit";
    private static final String KEY_STAGES = "stages";

    // Most recent startup stages of this process, capped at MAX_STAGES.
    private static final List<JSONObject> STAGES = new ArrayList<JSONObject>();
    /**
     * Once a 25th stage is added, the oldest entry is dropped.
     */
    private static final int MAX_STAGES = 24;

    /**
     * The previous* fields hold the prior session's values, read by begin before it overwrites
     * them in storage.
     */
    private static volatile boolean begun;
    private static volatile SharedPreferences prefs;
    private static volatile boolean completed;
    private static volatile boolean previousCompleted = true;
    private static volatile boolean previousUserExit;
    private static volatile String previousEntry = "";
    private static volatile boolean mainLaunchConfirmed;
    private static volatile boolean skipOptional;
    private static volatile String currentStage = "";
    private static volatile long processStartedAt;
    private static volatile String processName = "main";

    private StartupGuard() {}

    /**
     * Runs once per process; a null context or a repeated call is ignored.
     */
    public static synchronized void begin(Context context) {
        if (context == null || begun) return;
        Context app = context.getApplicationContext();
        // Falls back to the given context when getApplicationContext returns null.
        SharedPreferences stored = (app != null ? app : context)
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs = stored;
        processStartedAt = System.currentTimeMillis();
        begun = true;
        String buildId = "1.5.16@a52e0636";
        // A missing or different stored build id, such as on first install or after an update,
        // makes the previous session count as completed, not user-exited and without skipOptional,
        // so a new build starts with no inherited failure.
        boolean sameBuild = buildId.equals(stored.getString(KEY_BUILD_ID, ""));
        // State of the previous session only carries over within the same build.
        previousCompleted = !sameBuild || stored.getBoolean(KEY_COMPLETED, true);
        previousUserExit = sameBuild && stored.getBoolean(KEY_USER_EXIT, false);
        previousEntry = sameBuild ? stored.getString(KEY_ENTRY, "") : "";
        skipOptional = sameBuild && stored.getBoolean(KEY_SKIP_OPTIONAL, false);
        // The session is marked incomplete right away, so if the process dies before complete(),
        // the next begin reads completed=false. The entry is cleared so that noteEntry can store
        // this process's entry, and the old stage trail is dropped.
        SharedPreferences.Editor editor = stored.edit()
                .putString(KEY_BUILD_ID, buildId)
                .putBoolean(KEY_COMPLETED, false)
                .putBoolean(KEY_USER_EXIT, false)
                .remove(KEY_ENTRY)
                .remove(KEY_STAGES)
                .remove(KEY_STAGE);
        // A new build also resets the failure streak and the safe-mode and skip flags.
        if (!sameBuild) {
            editor.putInt(KEY_CONSECUTIVE, 0)
                    .putBoolean(KEY_SAFE_MODE, false)
                    .putBoolean(KEY_SKIP_OPTIONAL, false)
                    .remove(KEY_SAFE_REASON);
        }
        editor.apply();
        completed = false;
        STAGES.clear();
    }

    /**
     * Confirms a main launch once per process and updates the consecutive-failure counter through
     * StartupFailurePolicy.
     */
    public static synchronized void confirmMainLaunch() {
        // The flag is set before prefs is checked, so a call made before begin still uses up this
        // process's single confirmation.
        if (mainLaunchConfirmed) return;
        mainLaunchConfirmed = true;
        SharedPreferences stored = prefs;
        if (stored == null) return;
        int consecutive = stored.getInt(KEY_CONSECUTIVE, 0);
        // An unfinished previous session counts as a failure unless it was entered through "rear" or "service".
        boolean auxiliaryEntry = "rear".equals(previousEntry) || "service".equals(previousEntry);
        StartupFailurePolicy.Decision decision =
                StartupFailurePolicy.decide(previousCompleted || auxiliaryEntry, previousUserExit, consecutive);
        // Only the policy's updated count is stored here; safe mode itself is decided later in
        // shouldEnterSafeMode.
        stored.edit().putInt(KEY_CONSECUTIVE, decision.consecutive).apply();
    }

    /**
     * Records the entry point of this process; only the first call is stored.
     */
    public static synchronized void noteEntry(String entry) {
        SharedPreferences stored = prefs;
        if (stored == null) return;
        try {
            // begin removes KEY_ENTRY, so the first call after begin wins. Because apply updates
            // the in-memory map at once, a second call sees the key even before the disk write.
            if (stored.contains(KEY_ENTRY)) return;
            // A null or empty entry is stored as "unknown".
            stored.edit().putString(KEY_ENTRY, entry == null || entry.isEmpty() ? "unknown" : entry).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Reports startup progress; repeated reports of the current stage are ignored.
     */
    public static synchronized void stage(String stage) {
        if (stage == null || stage.isEmpty()) return;
        // Only an immediate repeat is skipped, so reports of A, B, A record three items.
        if (stage.equals(currentStage)) return;
        currentStage = stage;
        long now = System.currentTimeMillis();
        // Clamped so that a clock moved backwards cannot give a negative duration.
        long sinceStart = Math.max(0, now - processStartedAt);
        try {
            JSONObject item = new JSONObject();
            item.put("stage", stage);
            item.put("at", now);
            item.put("sinceStartMs", sinceStart);
            STAGES.add(item);
            // STAGES changes only under the class lock, because stage and stageSnapshot both
            // synchronize on StartupGuard.class.
            if (STAGES.size() > MAX_STAGES) STAGES.remove(0);
            SharedPreferences stored = prefs;
            if (stored != null) {
                // The whole capped list is rewritten each time, so the stored array always mirrors
                // the in-memory list.
                JSONArray array = new JSONArray();
                for (JSONObject stageItem : STAGES) array.put(stageItem);
                stored.edit()
                        .putString(KEY_STAGE, stage)
                        .putLong(KEY_STAGE_AT, now)
                        .putString(KEY_STAGES, array.toString())
                        .apply();
            }
        } catch (Exception ignored) {}
        // Logged in its own try block, so a persistence failure does not suppress the diagnostic
        // event.
        try {
            JSONObject data = new JSONObject();
            data.put("stage", stage);
            data.put("sinceMs", sinceStart);
            DiagnosticLog.event("lifecycle", "info", "startup-stage", data);
        } catch (Exception ignored) {}
    }

    /**
     * Marks startup as complete and clears the failure streak and safe-mode flags.
     */
    public static synchronized void complete() {
        // Only the first call per process has effect; exitSafeMode also sets completed, which
        // turns this into a no-op.
        if (completed) return;
        completed = true;
        // The reentrant lock lets this synchronized call to stage run while complete holds the
        // lock.
        stage(STAGE_COMPLETE);
        try {
            SharedPreferences stored = prefs;
            // A finished startup clears the streak, safe mode and skipOptional together.
            if (stored != null) stored.edit()
                    .putBoolean(KEY_COMPLETED, true)
                    .putInt(KEY_CONSECUTIVE, 0)
                    .putBoolean(KEY_SAFE_MODE, false)
                    .putBoolean(KEY_SKIP_OPTIONAL, false)
                    .apply();
        } catch (Exception ignored) {}
    }

    /**
     * Reflects this process only, not the stored completion flag.
     */
    public static boolean isCompleted() {
        return completed;
    }

    /** Records that the user deliberately closed the app. */
    public static void noteUserExit() {
        // The flag is read by the next begin as previousUserExit and passed to the failure policy.
        try {
            SharedPreferences stored = prefs;
            if (stored != null) stored.edit().putBoolean(KEY_USER_EXIT, true).apply();
        } catch (Exception ignored) {}
    }

    public static boolean shouldEnterSafeMode(Context context) {
        SharedPreferences stored = prefs;
        if (stored == null) return false;
        int consecutive = stored.getInt(KEY_CONSECUTIVE, 0);
        // With fewer than two counted failures, returns false without reading the exit history.
        if (consecutive < 2) return false;
        // A stored safe-mode flag short-circuits the exit check until exitSafeMode or complete
        // clears it.
        if (stored.getBoolean(KEY_SAFE_MODE, false)) return true;
        ExitSnapshot exit = readLastExit(context);
        // The policy re-judges the proposed safe-mode decision using the kind of the newest
        // recorded exit.
        StartupFailurePolicy.Decision decision = StartupFailurePolicy.recheck(
                new StartupFailurePolicy.Decision(consecutive, true), exit.kind);
        if (!decision.safeMode) {
            // The last exit does not confirm a startup failure; reset the streak.
            stored.edit().putInt(KEY_CONSECUTIVE, 0).apply();
            return false;
        }
        try {
            // The reason has the form "consecutive=<n> stage=<last stage or -> exit=<label>", and
            // the exit kind and detail are kept for summary().
            stored.edit()
                    .putBoolean(KEY_SAFE_MODE, true)
                    .putString(KEY_SAFE_REASON, "consecutive=" + decision.consecutive
                            + " stage=" + stored.getString(KEY_STAGE, "-")
                            + " exit=" + exit.label)
                    .putLong(KEY_SAFE_AT, System.currentTimeMillis())
                    .putInt(KEY_LAST_EXIT_KIND, exit.kind)
                    .putString(KEY_LAST_EXIT_DETAIL, exit.detail)
                    .apply();
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * Sets safe mode without touching the failure count; a null reason is stored as "manual".
     */
    public static void forceSafeMode(String reason) {
        try {
            SharedPreferences stored = prefs;
            if (stored != null) stored.edit()
                    .putBoolean(KEY_SAFE_MODE, true)
                    .putString(KEY_SAFE_REASON, reason == null ? "manual" : reason)
                    .putLong(KEY_SAFE_AT, System.currentTimeMillis())
                    .apply();
        } catch (Exception ignored) {}
    }

    /**
     * The context is not used; this returns false before begin.
     */
    public static boolean inSafeMode(Context context) {
        SharedPreferences stored = prefs;
        return stored != null && stored.getBoolean(KEY_SAFE_MODE, false);
    }

    public static synchronized void exitSafeMode() {
        try {
            SharedPreferences stored = prefs;
            // The session is also marked completed and not user-exited, so the next launch does
            // not count this one as a failure.
            if (stored != null) stored.edit()
                    .putBoolean(KEY_SAFE_MODE, false)
                    .putInt(KEY_CONSECUTIVE, 0)
                    .putBoolean(KEY_COMPLETED, true)
                    .putBoolean(KEY_USER_EXIT, false)
                    .remove(KEY_SAFE_REASON)
                    .apply();
            completed = true;
        } catch (Exception ignored) {}
    }

    /**
     * Takes effect in memory at once and is persisted; complete() and a build change both clear
     * the stored value.
     */
    public static void setSkipOptional(boolean enabled) {
        skipOptional = enabled;
        try {
            SharedPreferences stored = prefs;
            if (stored != null) stored.edit().putBoolean(KEY_SKIP_OPTIONAL, enabled).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Starts from the stored value that begin reads for the same build.
     */
    public static boolean skipOptional() {
        return skipOptional;
    }

    public static JSONObject summary(Context context) {
        JSONObject data = new JSONObject();
        SharedPreferences stored = prefs;
        // Before begin, prefs is opened here directly, so the last session's state can still be
        // reported.
        if (stored == null && context != null) {
            Context app = context.getApplicationContext();
            stored = (app != null ? app : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
        // Stays empty only when both prefs and the context are null.
        if (stored == null) return data;
        try {
            data.put("stage", stored.getString(KEY_STAGE, "-"));
            data.put("stageAt", stored.getLong(KEY_STAGE_AT, 0));
            data.put("completedLastSession", stored.getBoolean(KEY_COMPLETED, true));
            data.put("consecutiveFailures", stored.getInt(KEY_CONSECUTIVE, 0));
            data.put("safeMode", stored.getBoolean(KEY_SAFE_MODE, false));
            data.put("safeReason", stored.getString(KEY_SAFE_REASON, ""));
            data.put("lastExitKind", stored.getInt(KEY_LAST_EXIT_KIND, 0));
            data.put("lastExitDetail", stored.getString(KEY_LAST_EXIT_DETAIL, ""));
            // A missing stage list yields an empty array. If parsing throws, the keys added so far
            // are still returned.
            data.put("stages", new JSONArray(stored.getString(KEY_STAGES, "[]")));
            // Set by noteProcessName, and "main" by default.
            data.put("process", processName);
        } catch (Exception ignored) {}
        return data;
    }

    public static JSONArray stageSnapshot() {
        JSONArray array = new JSONArray();
        // The list is copied under the class lock, but the JSONObject items themselves are shared,
        // not copied.
        synchronized (StartupGuard.class) {
            for (JSONObject stage : STAGES) array.put(stage);
        }
        return array;
    }

    public static void noteProcessName(String name) {
        if (name != null && !name.isEmpty()) processName = name;
    }

    /**
     * Carries the policy's numeric kind, a short label for the safe-mode reason and a raw detail
     * string.
     */
    private static final class ExitSnapshot {
        final int kind;
        final String label;
        final String detail;
        ExitSnapshot(int kind, String label, String detail) {
            this.kind = kind;
            this.label = label;
            this.detail = detail;
        }
    }

    private static ExitSnapshot readLastExit(Context context) {
        // Exit history needs API level R (30), so older devices report "unavailable" with kind 0.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || context == null) {
            return new ExitSnapshot(0, "unavailable", "");
        }
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return new ExitSnapshot(0, "unavailable", "");
            // A pid of 0 asks for records from any process of this package, with at most 16
            // returned.
            List<ApplicationExitInfo> exits = manager.getHistoricalProcessExitReasons(
                    context.getPackageName(), 0, 16);
            if (exits == null || exits.isEmpty()) {
                return new ExitSnapshot(0, "none", "");
            }
            ApplicationExitInfo newest = null;
            // The newest record is found by timestamp instead of relying on list order, and null
            // items are skipped.
            for (ApplicationExitInfo item : exits) {
                if (item == null) continue;
                if (newest == null || item.getTimestamp() > newest.getTimestamp()) newest = item;
            }
            if (newest == null) return new ExitSnapshot(0, "none", "");
            int reason = newest.getReason();
            int kind = StartupFailurePolicy.classifyExitReason(reason);
            String detail = "reason=" + reason
                    + " status=" + newest.getStatus()
                    + " importance=" + newest.getImportance()
                    + " process=" + (newest.getProcessName() == null ? "-" : newest.getProcessName())
                    + " description=" + (newest.getDescription() == null ? "-" : newest.getDescription());
            // The label joins the kind name with the raw reason code in parentheses.
            return new ExitSnapshot(kind, labelFor(kind) + "(" + reason + ")", detail);
        } catch (Throwable ignored) {
            return new ExitSnapshot(0, "unavailable", "");
        }
    }

    // Kinds as returned by StartupFailurePolicy.classifyExitReason.
    private static String labelFor(int kind) {
        // Kind 0 from the fallbacks above never reaches this method, because those paths use fixed
        // labels.
        switch (kind) {
            case 1: return "crash";
            case 2: return "anr";
            case 3: return "user";
            case 4: return "system";
            case 5: return "other";
            default: return "unknown";
        }
    }
}
