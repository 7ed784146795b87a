/*
 * Turns the text of an activity-manager dump into Rows of root id, display, task id and component,
 * then answers lookups against them. rows walks lines in order and keeps the latest root line's id
 * and display as context. Each task-block or legacy taskId line opens a new Row, and later lines
 * may fill its component from an activity record with a matching t-number. After the walk, the
 * first resumed record seen fills the first row still lacking a component. parse and front pick
 * the first matching rows and add a status and reason.
 */
package io.github.gartarix.tingyu;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Side-effect free parser for the root/task rows of an activity-manager dump. It reports whether a
 * task id is present in the table and which row sits on a given display.
 */
final class RearTaskTable {
    /**
     * OK means the wanted row was found, TASK_ABSENT means rows exist but not that one, and
     * UNREADABLE means no row was parsed.
     */
    enum Status { OK, TASK_ABSENT, UNREADABLE }

    /**
     * A value of -1 means unknown; for example root stays -1 for rows read before any root line.
     */
    static final class Row {
        int root = -1;
        int display = -1;
        int task = -1;
        String component;

        String describe() {
            return "root=" + root + ", display=" + display + ", task=" + task + ", component=" + (component == null ? "?" : component);
        }
    }

    static final class Lookup {
        final Status status;
        final Row task;
        final Row front;
        final int rows;
        final String reason;

        Lookup(Status status, Row task, Row front, int rows, String reason) {
            this.status = status;
            this.task = task;
            this.front = front;
            this.rows = rows;
            this.reason = reason == null ? "" : reason;
        }

        boolean found() { return status == Status.OK; }

        String describe() {
            return status
                    + "(rows=" + rows
                    + ", task=" + (task == null ? "-" : task.describe())
                    + ", front=" + (front == null ? "-" : front.task + " " + front.component)
                    + (reason.isEmpty() ? "" : ", why=" + reason) + ")";
        }
    }

    /**
     * A "Task id=" line matches here too, and since this pattern is tried first, such lines set
     * root context rather than opening a task row.
     */
    private static final Pattern ROOT_LINE = Pattern.compile(
            "^\\s*(?:RootTask|Stack|Task)\\s+id=#?(\\d+)\\b[^\\n]*?\\bdisplayId=(\\d+)\\b");
    /**
     * Takes the first #number inside the braces as the task id; the display, if any, comes from
     * the same braces via TASK_DISPLAY.
     */
    private static final Pattern TASK_BLOCK = Pattern.compile(
            "^\\s*(?:\\*\\s*)?Task\\{[^}]*?#(\\d+)\\b");
    private static final Pattern TASK_DISPLAY = Pattern.compile(
            "^\\s*(?:\\*\\s*)?Task\\{[^}]*?\\bdisplayId=(\\d+)\\b");
    private static final Pattern TASK_LEGACY = Pattern.compile(
            "^\\s*taskId=#?(\\d+):\\s*([^\\s]+)");
    /**
     * For example "com.example.app/.Main t42" yields component "com.example.app/.Main" and task
     * 42.
     */
    private static final Pattern ACTIVITY = Pattern.compile(
            "([A-Za-z][\\w]*(?:\\.[\\w]+)+/[\\w.$]+)\\s+t(\\d+)\\b");
    /**
     * Lazily takes the first component-shaped token after the key, with no tN token required.
     */
    private static final Pattern RESUMED = Pattern.compile(
            "(?:mResumedActivity|topResumedActivity)[:=].*?([A-Za-z][\\w]*(?:\\.[\\w]+)+/[\\w.$]+)");

    private RearTaskTable() {
    }

    static Lookup parse(String text, int currentTaskId, int displayId) {
        // Both scans below keep the first match in table order, so a duplicate task id or a second
        // row on the display is ignored.
        List<Row> rows = rows(text);
        if (rows.isEmpty()) {
            return new Lookup(Status.UNREADABLE, null, null, 0, "no root/task line matched");
        }
        Row front = null;
        for (Row row : rows) {
            if (row.display == displayId) {
                front = row;
                break;
            }
        }
        Row task = null;
        for (Row row : rows) {
            if (row.task == currentTaskId) {
                task = row;
                break;
            }
        }
        if (currentTaskId <= 0) {
            // Without a task id, only the row on the display is reported.
            return new Lookup(front == null ? Status.TASK_ABSENT : Status.OK, null, front, rows.size(),
                    front == null ? "no row on display " + displayId : "");
        }
        // front is reported even when it is null, so an OK status does not promise a row on the
        // display.
        return new Lookup(task == null ? Status.TASK_ABSENT : Status.OK, task, front, rows.size(),
                task == null ? "task " + currentTaskId + " not in a readable table" : "");
    }

    /** Return only the root/task currently on a display. */
    static Lookup front(String text, int displayId) {
        // Passing -1 routes parse through the no-task branch.
        return parse(text, -1, displayId);
    }

    /** Parse rows in table order; same-line activity records are joined by task token only. */
    static List<Row> rows(String text) {
        List<Row> rows = new ArrayList<>();
        if (text == null) return rows;
        int root = -1;
        int display = -1;
        Row current = null;
        String resumed = null;
        for (String line : text.split("\\r?\\n")) {
            Matcher rootMatch = ROOT_LINE.matcher(line);
            // A new root line clears current, so later activity records cannot attach to a task
            // under the previous root.
            if (rootMatch.find()) {
                root = number(rootMatch.group(1));
                display = number(rootMatch.group(2));
                current = null;
                continue;
            }
            if (resumed == null) {
                Matcher resumedMatch = RESUMED.matcher(line);
                if (resumedMatch.find()) resumed = resumedMatch.group(1);
            }
            // Because of the continue, activity text on a Task{ line itself is never scanned; only
            // following lines can fill its component.
            Matcher taskMatch = TASK_BLOCK.matcher(line);
            if (taskMatch.find()) {
                current = new Row();
                current.root = root;
                Matcher displayMatch = TASK_DISPLAY.matcher(line);
                // Falls back to the enclosing root's display, which is -1 before any root line.
                current.display = displayMatch.find() ? number(displayMatch.group(1)) : display;
                current.task = number(taskMatch.group(1));
                rows.add(current);
                continue;
            }
            Matcher legacyMatch = TASK_LEGACY.matcher(line);
            if (legacyMatch.find()) {
                current = new Row();
                current.root = root;
                current.display = display;
                current.task = number(legacyMatch.group(1));
                current.component = legacyMatch.group(2);
                rows.add(current);
                continue;
            }
            // Only the first record whose t-number equals the row's task fills it; under task 42 a
            // record ending "t7" is skipped.
            if (current != null && current.component == null) {
                Matcher activity = ACTIVITY.matcher(line);
                while (activity.find()) {
                    if (number(activity.group(2)) == current.task) {
                        current.component = activity.group(1);
                        break;
                    }
                }
            }
        }
        // The resumed component goes to the first row still lacking one, which need not be the
        // task it belongs to.
        if (resumed != null) {
            for (Row row : rows) {
                if (row.component == null) {
                    row.component = resumed;
                    break;
                }
            }
        }
        return rows;
    }

    static String packageOf(String component) {
        if (component == null) return null;
        int slash = component.indexOf('/');
        // For example "com.example.app/.Main" gives "com.example.app"; with no slash, or a slash
        // at index 0, the whole string comes back.
        return slash > 0 ? component.substring(0, slash) : component;
    }

    /**
     * The patterns feed only digits here, so an int overflow such as "99999999999" is the case
     * that maps to -1.
     */
    private static int number(String value) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException ignored) {
            return -1;
        }
    }
}
