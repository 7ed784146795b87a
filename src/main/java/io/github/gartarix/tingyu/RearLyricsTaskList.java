/*
 * Reads text dumps of task state and picks out the top task id and component for the rear display
 * and for display 0. parse handles either a full multi-line dump or the compact "id component"
 * string that front produces, so front's output can be parsed again. The static helpers taskId,
 * packageName and isReadable work on that compact string, and Evidence carries the parsed result.
 * Unparseable numbers become -1 rather than throwing.
 */
package io.github.gartarix.tingyu;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses ActivityTaskManager evidence for the rear-screen host, separating the
 * rear display's top task from the main display's top task.
 */
final class RearLyricsTaskList {
    /**
     * Matches a root or stack header line and captures its id and displayId. The displayId decides
     * which display the following task lines belong to.
     */
    private static final Pattern ROOT = Pattern.compile(
            "^(?:RootTask|Stack|Task) id=#?(\\d+) .*\\bdisplayId=(\\d+)\\b");
    /**
     * Matches an indented "taskId=N: component" line.
     */
    private static final Pattern TASK = Pattern.compile("^\\s+taskId=#?(\\d+): ([^\\s]+)");
    /**
     * Matches a "* Task{...#N" block header, which yields an id but no component.
     */
    private static final Pattern TASK_BLOCK = Pattern.compile("^\\s*\\* Task\\{[^}]*#(\\d+)\\b");
    /**
     * Captures a package/class component from a resumed-activity line, such as "com.a.b/.Main".
     */
    private static final Pattern RESUMED = Pattern.compile(
            "(?:mResumedActivity|topResumedActivity)[:=].*?([A-Za-z][\\w]*(?:\\.[\\w]+)+/[\\w.$]+)");
    /**
     * A whole-string "id component" pair, such as "12 com.a/.Main" or "-1 unknown".
     */
    private static final Pattern COMPACT = Pattern.compile("^(-?\\d+) ([^\\s]+)$");

    private RearLyricsTaskList() {
    }

    static Evidence parse(String dump, int rearDisplayId) {
        if (dump == null) return new Evidence(-1, null, -1, null, false);
        final String text = dump.trim();
        if (text.isEmpty()) return new Evidence(-1, null, -1, null, false);
        // A single-line "taskId component" token, as produced by front().
        final Matcher compact = COMPACT.matcher(text);
        // Compact input is readable only with a non-negative id. "12 com.a/.Main" gives task 12
        // and is readable, while "-1 unknown" gives task -1 and is not.
        if (compact.find() && !text.contains("\n")) {
            final int taskId = number(compact.group(1));
            return new Evidence(taskId, compact.group(2), -1, null, taskId >= 0);
        }
        int rear = -1;
        String rearComponent = null;
        int main = -1;
        String mainComponent = null;
        // Until the first root header is seen, no display id matches, so task lines before it are
        // ignored.
        int rootDisplay = Integer.MIN_VALUE;
        int roots = 0;
        boolean foundRear = false;
        boolean foundMain = false;
        for (final String line : text.split("\\r?\\n")) {
            final Matcher root = ROOT.matcher(line);
            if (root.find()) {
                rootDisplay = number(root.group(2));
                roots++;
                continue;
            }
            final Matcher block = TASK_BLOCK.matcher(line);
            if (block.find()) {
                // Only the first task under each display is kept, because foundRear and foundMain
                // latch. A block header claims the task id with a null component, leaving the
                // component to a later resumed line.
                if (!foundRear && rootDisplay == rearDisplayId) {
                    rear = number(block.group(1));
                    foundRear = true;
                } else if (!foundMain && rootDisplay == 0) {
                    main = number(block.group(1));
                    foundMain = true;
                }
                continue;
            }
            final Matcher task = TASK.matcher(line);
            if (task.find()) {
                final int id = number(task.group(1));
                final String component = task.group(2);
                if (!foundRear && rootDisplay == rearDisplayId) {
                    rearComponent = component;
                    foundRear = true;
                    rear = id;
                } else if (!foundMain && rootDisplay == 0) {
                    mainComponent = component;
                    foundMain = true;
                    main = id;
                }
                continue;
            }
            final Matcher resumed = RESUMED.matcher(line);
            if (resumed.find()) {
                final String component = resumed.group(1);
                // A resumed activity only fills a component that no earlier task line supplied for
                // the current display.
                if (rootDisplay == rearDisplayId && rearComponent == null) {
                    rearComponent = component;
                } else if (rootDisplay == 0 && mainComponent == null) {
                    mainComponent = component;
                }
            }
        }
        // The result is readable whenever at least one root header was seen, even if neither
        // display had a task.
        return new Evidence(rear, rearComponent, main, mainComponent, roots > 0);
    }

    /** Serializes the rear top task compactly; unreadable evidence becomes "-1 unknown". */
    static String front(String top, int rearDisplayId) {
        final Evidence evidence = parse(top, rearDisplayId);
        // Needs a readable result with a rear task id and component. Because of this, its output
        // either parses back to the same id and component or is exactly "-1 unknown".
        return evidence.readable && evidence.taskId >= 0
                && evidence.component != null
                ? evidence.taskId + " " + evidence.component : "-1 unknown";
    }

    /**
     * Returns the leading number, so "12 com.a/.Main" gives 12. A null, empty or non-numeric front
     * gives -1.
     */
    static int taskId(String front) {
        if (front == null) return -1;
        try { return Integer.parseInt(front.split(" ")[0]); } catch (Exception ignored) { return -1; }
    }

    static String packageName(String front) {
        if (front == null) return null;
        return packageOf(componentPart(front));
    }

    /**
     * Distinguishes unreadable task evidence from readable evidence that simply
     * shows a different task.
     */
    static boolean isReadable(String front) {
        // "-1 unknown" is what front emits for unreadable evidence. Strings containing
        // "unavailable" are also treated as unreadable.
        return front != null && !front.contains("unavailable")
                && !"-1 unknown".equals(front.trim());
    }

    private static String componentPart(String front) {
        try { return front.split(" ")[1]; } catch (Exception ignored) { return null; }
    }

    /**
     * Cuts at the first slash, so "com.a/.Main" gives "com.a". A string with no slash, or a
     * leading slash, is returned whole.
     */
    private static String packageOf(String component) {
        if (component == null) return null;
        final int slash = component.indexOf('/');
        return slash > 0 ? component.substring(0, slash) : component;
    }

    private static int number(String text) {
        try { return Integer.parseInt(text); } catch (Exception ignored) { return -1; }
    }

    /**
     * taskId and component describe the rear display's top task; the main fields describe display
     * 0.
     */
    static final class Evidence {
        final int taskId;
        final String component;
        final int mainTaskId;
        final String mainComponent;
        final boolean readable;

        Evidence(int taskId, String component, int mainTaskId, String mainComponent,
                boolean readable) {
            this.taskId = taskId;
            this.component = component;
            this.mainTaskId = mainTaskId;
            this.mainComponent = mainComponent;
            this.readable = readable;
        }

        boolean rearCameraTask() {
            return RearCameraPolicy.isCameraTask(component);
        }

        boolean mainCameraTask() {
            return RearCameraPolicy.isCameraTask(mainComponent);
        }

        String rearPackage() {
            return packageOf(component);
        }

        String describe() {
            return "rear=" + taskId + " " + (component == null ? "?" : component)
                    + ", main=" + mainTaskId + " "
                    + (mainComponent == null ? "?" : mainComponent)
                    + ", readable=" + readable;
        }
    }
}
