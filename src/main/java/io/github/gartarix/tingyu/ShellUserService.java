/*
 * Runs fixed shell commands against a secondary display on behalf of a binder client and writes
 * the exit code and captured output into the reply. Every transaction carries the interface token,
 * an int display, a string session and an int task, in that order. onTransact validates these and
 * either builds one command for exec or hands off to stageMove or probeFront. Those two run
 * several am stack list and move-stack commands and return a text report. exec drains each
 * process's merged output on the shared OUTPUT_READER pool, so a binder thread only waits on the
 * process and the future.
 */
package io.github.gartarix.tingyu;

import android.os.Binder;
import android.os.Build;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public final class ShellUserService extends Binder {
    /**
     * The caller must write this exact token first; enforceInterface rejects any other before any
     * argument is read.
     */
    static final String DESCRIPTOR = "io.github.gartarix.tingyu.REAR_LYRICS_V2";
    static final int VERSION = 255;
    static final int TRANSACTION_START = 1;
    static final int TRANSACTION_MOVE = 2;
    static final int TRANSACTION_WAKE = 3;
    static final int TRANSACTION_FRONT_TASK = 4;

    /** Turn the rear screen off (power-off). */
    static final int TRANSACTION_SLEEP = 5;
    /** Restore the rear screen (power-reset on API 36+, else power-on). */
    static final int TRANSACTION_RESTORE_POWER = 6;
    /** Read the current {@code subscreen_display_time}. */
    static final int TRANSACTION_TIMEOUT_GET = 7;
    /** Retired: writing {@code subscreen_display_time} is always rejected. */
    static final int TRANSACTION_TIMEOUT_PUT_RETIRED = 8;
    /** Return the {@link RearCameraLog} snapshot. */
    static final int TRANSACTION_LOG_SNAPSHOT = 9;
    /** Describe the current front task on the rear display. */
    static final int TRANSACTION_FRONT_PROBE = 10;

    /**
     * Read-only in this service: TRANSACTION_TIMEOUT_GET reads it from the system settings table,
     * and the write code always throws.
     */
    static final String SUBSYSTEM_TIMEOUT_SETTING = "subscreen_display_time";

    /** Drains command output off the binder thread. */
    private static final ExecutorService OUTPUT_READER = Executors.newCachedThreadPool();
    /**
     * Matches a root-task header such as "  RootTask id=#12 ... displayId=2", capturing the id
     * (12) and the display (2); "Stack" and "Task" headers are accepted in the same form.
     */
    private static final Pattern ROOT_LINE = Pattern.compile(
            "^\\s*(?:RootTask|Stack|Task) id=#?(\\d+)\\b.*\\bdisplayId=(\\d+)\\b");
    /**
     * Matches an indented "* Task{... #37 ...}" row and captures 37, the last "#digits" before the
     * first closing brace.
     */
    private static final Pattern TASK_LINE = Pattern.compile(
            "^\\s*\\* Task\\{[^}]*#(\\d+)\\b");
    /**
     * Captures a component and its task from text like "com.example.app/.Main t37" (component,
     * 37); the package part needs at least one dot.
     */
    private static final Pattern ACTIVITY_LINE = Pattern.compile(
            "([A-Za-z][\\w]*(?:\\.[\\w]+)+/[\\w.$]+) t(\\d+)\\b");
    /**
     * Captures the component named after "mResumedActivity:" or "topResumedActivity=", skipping
     * whatever record text comes between.
     */
    private static final Pattern RESUMED_LINE = Pattern.compile(
            "(mResumedActivity|topResumedActivity)[:=].*?"
                    + "([A-Za-z][\\w]*(?:\\.[\\w]+)+/[\\w.$]+)");

    public ShellUserService() {
        // Registers the descriptor with a null local owner, so a same-process queryLocalInterface
        // yields null and callers always go through transact.
        attachInterface(null, DESCRIPTOR);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Asks the service process to exit.
        if (code == 16777115) {
            System.exit(0);
            return true;
        }
        // Codes below 1 and above 9, other than 10, fall through to Binder's default handling,
        // which covers its built-in transactions.
        if (code < TRANSACTION_START || (code > TRANSACTION_LOG_SNAPSHOT
                && code != TRANSACTION_FRONT_PROBE)) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        // All three arguments are read even for codes that ignore them, so every client must send
        // the full layout.
        final int display = data.readInt();
        final String sessionId = data.readString();
        final int task = data.readInt();
        try {
            // The log snapshot is answered before argument validation, so it works with any
            // display or session; the reply is the no-exception header, exit 0 and the text.
            if (code == TRANSACTION_LOG_SNAPSHOT) {
                reply.writeNoException();
                reply.writeInt(0);
                reply.writeString(RearCameraLog.snapshot());
                return true;
            }
            // Every later code needs a non-negative display and a non-empty session id; the
            // session is only passed on to the started activity.
            if (display < 0 || sessionId == null || sessionId.isEmpty()) {
                throw new IllegalArgumentException("Invalid rear-screen request");
            }
            if (code == TRANSACTION_FRONT_PROBE) {
                // Display 0 is the default display, which no probe, move, power or wake request
                // may target.
                if (display == 0) {
                    throw new IllegalArgumentException("Never probe the main display");
                }
                reply.writeNoException();
                reply.writeInt(0);
                reply.writeString(probeFront(display, task));
                return true;
            }
            final String displayId = Integer.toString(display);
            final String[] command;
            if (code == TRANSACTION_START) {
                command = new String[]{
                        "/system/bin/am", "start", "--user", "current", "--display", displayId,
                        "-n", "io.github.gartarix.tingyu/.RearLyricsActivity",
                        "-f", "0x10000000", "--es", "folia_rear_session", sessionId
                };
            } else if (code == TRANSACTION_MOVE) {
                // A move always replies exit 0; whether it succeeded is only in the report's final
                // "moved=" line.
                if (task < 0 || display == 0) {
                    throw new IllegalArgumentException("Invalid rear task");
                }
                reply.writeNoException();
                reply.writeInt(0);
                reply.writeString(stageMove(display, task));
                return true;
            } else if (code == TRANSACTION_FRONT_TASK) {
                if (display == 0) {
                    throw new IllegalArgumentException("Only the rear task may be inspected");
                }
                // Returns the raw task listing with a 100,000-character capture limit instead of
                // the 3,000 used for other commands.
                command = new String[]{ "/system/bin/am", "stack", "list" };
            } else if (code == TRANSACTION_TIMEOUT_GET) {
                command = new String[]{
                        "/system/bin/settings", "get", "system", SUBSYSTEM_TIMEOUT_SETTING };
            } else if (code == TRANSACTION_TIMEOUT_PUT_RETIRED) {
                // Always thrown, so the catch below turns every write request into a
                // RemoteException.
                throw new IllegalArgumentException(
                        "这个版本不再写 subscreen_display_time（锁屏熄屏与它无关）");
            } else if (code == TRANSACTION_SLEEP || code == TRANSACTION_RESTORE_POWER) {
                if (display == 0) {
                    throw new IllegalArgumentException("Never change the main display power");
                }
                final String action;
                if (code == TRANSACTION_SLEEP) {
                    action = "power-off";
                } else {
                    // On API 36 and later the display is reset rather than powered on.
                    action = Build.VERSION.SDK_INT >= 36 ? "power-reset" : "power-on";
                }
                command = new String[]{ "/system/bin/cmd", "display", action, displayId };
            } else {
                // Only code 3 (wake) reaches this branch, since every other accepted code returns,
                // throws or sets a command above.
                if (display == 0) {
                    throw new IllegalArgumentException("Only the rear screen may be woken");
                }
                command = new String[]{
                        "/system/bin/input", "-d", displayId, "keyevent", "KEYCODE_WAKEUP"
                };
            }
            // exec never throws; failures and timeouts come back as exit -1 with a message, which
            // is still written as a normal reply.
            final Exec result = exec(command,
                    code == TRANSACTION_FRONT_TASK ? 100_000 : 3_000);
            reply.writeNoException();
            reply.writeInt(result.exit);
            reply.writeString(result.output);
        } catch (Exception e) {
            // Validation errors become a RemoteException carrying only the message; the exception
            // type and stack are not sent.
            throw new RemoteException(e.getMessage());
        }
        return true;
    }

    /**
     * Move the task's root to the display, then the task itself if its root differs, and report
     * each step and the resulting listing.
     */
    private String stageMove(int display, int task) {
        // Each listing uses a 200,000-character capture limit so the whole table can be parsed.
        final String[] list = { "/system/bin/am", "stack", "list" };
        final String displayText = Integer.toString(display);
        final StringBuilder out = new StringBuilder();
        Exec before = exec(list, 200_000);
        RearTaskTable.Lookup beforeTask = RearTaskTable.parse(before.output, task, display);
        // The move targets the task's root when the listing reports a positive root, otherwise the
        // task itself; with task 37 under root 12 the first command is "move-stack 12 <display>".
        int root = beforeTask.task != null && beforeTask.task.root > 0
                ? beforeTask.task.root : task;
        out.append("stage-move display=").append(display)
           .append(" task=").append(task)
           .append(" listing-exit=").append(before.exit)
           .append(before.exit == 0 ? " ok" : " rejected")
           .append("\nrows=").append(beforeTask.rows)
           .append(", status=").append(beforeTask.status)
           .append('\n');
        if (beforeTask.task != null) {
            out.append("before=").append(beforeTask.task.describe()).append('\n');
        }
        out.append("root=").append(root).append('\n');

        final List<String[]> attempts = new ArrayList<>();
        attempts.add(new String[]{ "/system/bin/am", "display", "move-stack",
                Integer.toString(root), displayText });
        // A second attempt moving the task itself is added only when its root differs from it.
        if (root != task) {
            attempts.add(new String[]{ "/system/bin/am", "display", "move-stack",
                    Integer.toString(task), displayText });
        }
        boolean moved = false;
        // Attempts stop at the first one after which the task is seen on the target display; the
        // root is always tried first.
        for (int i = 0; i < attempts.size() && !moved; i++) {
            final String[] command = attempts.get(i);
            final Exec move = exec(command, 6_000);
            out.append("cmd[").append(i + 1).append("]=").append(join(command))
               .append(" -> exit=").append(move.exit).append(move.exit == 0 ? " ok" : " rejected")
               .append(" out=").append(oneLine(move.output)).append('\n');
            // The listing is re-read after each attempt, since success is judged from the table
            // and not from the move command's exit code.
            final Exec after = exec(list, 200_000);
            final RearTaskTable.Lookup afterTask =
                    RearTaskTable.parse(after.output, task, display);
            // Success needs both a found row and that row's display equal to the target; an
            // unreadable table is reported but counts as not moved.
            if (afterTask.task != null && afterTask.task.display == display) {
                out.append("after=").append(afterTask.task.describe()).append('\n');
                moved = true;
            } else if (afterTask.status == RearTaskTable.Status.UNREADABLE) {
                out.append("after-unreadable rows=").append(afterTask.rows).append('\n');
            } else if (afterTask.task != null) {
                out.append("after=").append(afterTask.task.describe()).append('\n');
            }
        }
        out.append("moved=").append(moved);
        return out.toString();
    }

    /**
     * Joins the parts with single spaces for the report; an empty array gives "".
     */
    private static String join(String[] command) {
        final StringBuilder out = new StringBuilder();
        for (String part : command) {
            if (out.length() > 0) out.append(' ');
            out.append(part);
        }
        return out.toString();
    }

    private String probeFront(int display, int task) {
        // Reads the listing once and reports the parse status, the task's row if found, the front
        // task and component, any reason, and the first 200 characters of the listing.
        final Exec result = exec(new String[]{ "/system/bin/am", "stack", "list" }, 200_000);
        final RearTaskTable.Lookup lookup =
                RearTaskTable.parse(result.output, task, display);
        final StringBuilder out = new StringBuilder();
        out.append("front-probe display=").append(display)
                .append(" task=").append(task)
                .append(" exit=").append(result.exit)
                .append(result.exit == 0 ? " ok" : " rejected")
                .append("\nstatus=").append(lookup.status)
                .append("\nrows=").append(lookup.rows)
                .append('\n');
        if (lookup.task != null) {
            out.append("task-row=").append(lookup.task.describe()).append('\n');
        }
        out.append("front=");
        if (lookup.front == null) {
            // With no front entry the report shows task -1 and "unknown"; a front entry without a
            // component shows "?".
            out.append("-1 unknown\n");
        } else {
            out.append(lookup.front.task).append(" ")
                    .append(lookup.front.component == null ? "?" : lookup.front.component)
                    .append('\n');
        }
        if (!lookup.reason.isEmpty()) out.append("why=").append(lookup.reason).append('\n');
        final String head = result.output.trim();
        if (head.isEmpty()) {
            out.append("listing=empty");
        } else {
            out.append("listing-head=").append(oneLine(head));
        }
        return out.toString();
    }

    private static String oneLine(String value) {
        // Line breaks become spaces before trimming; a 250-character result is cut to its first
        // 200 characters plus an ellipsis.
        final String collapsed = value.replace('\n', ' ').replace('\r', ' ').trim();
        return collapsed.length() <= 200 ? collapsed : collapsed.substring(0, 200) + "…";
    }

    private Exec exec(String[] command, int captureLimit) {
        try {
            // Standard error is merged into standard output so one reader captures both streams.
            final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            final Future<String> output = OUTPUT_READER.submit(() -> {
                final StringBuilder captured = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Keep draining past the limit so a full pipe cannot block the process.
                        if (captured.length() < captureLimit) {
                            captured.append(line).append('\n');
                        }
                    }
                }
                return captured.toString().trim();
            });
            // The process gets 10 seconds; on expiry it is killed and exit -1 is returned without
            // waiting for the reader.
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                return new Exec(-1, "timed out after 10s");
            }
            // The reader gets up to 2 more seconds to finish after the process exits; a timeout
            // there lands in the catch as exit -1.
            return new Exec(process.exitValue(), output.get(2, TimeUnit.SECONDS));
        } catch (Exception e) {
            final String message = e.getMessage();
            // Exceptions without a message are reported by their simple class name so the output
            // is never empty.
            return new Exec(-1, message == null ? e.getClass().getSimpleName() : message);
        }
    }

    private static final class Exec {
        final int exit;
        final String output;

        Exec(int exit, String output) {
            this.exit = exit;
            // Output is normalised to "" so callers can trim and append it without null checks.
            this.output = output == null ? "" : output;
        }
    }
}
