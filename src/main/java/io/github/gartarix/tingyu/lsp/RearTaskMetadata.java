/*
 * Scans root-task info rows, reading their public fields by reflection, for the row whose base
 * activity is the app's own rear lyrics activity under the current user. ownedRoot returns that
 * row's root id only when the root holds exactly the rear task, and throws SecurityException
 * otherwise. probe matches more loosely, on the root id or any child, and returns a multi-line
 * key=value report that also includes the front task from front.
 */
package io.github.gartarix.tingyu.lsp;

import java.util.List;

final class RearTaskMetadata {
    private RearTaskMetadata() {
    }

    /**
     * Uses getField, so only public fields are found; a missing one throws NoSuchFieldException to
     * the caller.
     */
    private static Object field(Object value, String name) throws ReflectiveOperationException {
        return value.getClass().getField(name).get(value);
    }

    /**
     * Both the package and the class name must match exactly; a null component never matches.
     */
    private static boolean ownComponent(Object component) throws ReflectiveOperationException {
        if (component == null) {
            return false;
        }
        return "io.github.gartarix.tingyu".equals(component.getClass()
                        .getMethod("getPackageName")
                        .invoke(component))
                && "io.github.gartarix.tingyu.RearLyricsActivity".equals(component.getClass()
                        .getMethod("getClassName")
                        .invoke(component));
    }

    /** Return the root task id that holds exactly our rear task. */
    static int ownedRoot(List<?> rootTasks, int rearTaskId, int currentUserId)
            throws ReflectiveOperationException {
        for (Object row : rootTasks) {
            if (((Number) field(row, "userId")).intValue() != currentUserId) {
                continue;
            }
            Object base = field(row, "baseActivity");
            if (!ownComponent(base)) {
                continue;
            }
            int rootTaskId = ((Number) field(row, "taskId")).intValue();
            int[] children = (int[]) field(row, "childTaskIds");
            // Example: root 7 with no children matches rear task 7; root 7 with children {9}
            // matches rear 9 or 7; any root with two or more children never matches.
            boolean singleTaskShape = children == null || children.length == 0;
            if (singleTaskShape ? rootTaskId == rearTaskId
                    : children.length == 1
                    && (children[0] == rearTaskId || rootTaskId == rearTaskId)) {
                return rootTaskId;
            }
        }
        // Reached when no row qualifies, including an empty list.
        throw new SecurityException("Rear task is missing or shares a root with another task");
    }

    static String probe(List<?> rootTasks, int rearDisplayId, int rearTaskId, int currentUserId)
            throws ReflectiveOperationException {
        String front = front(rootTasks);
        String row = "";
        for (Object item : rootTasks) {
            if (((Number) field(item, "userId")).intValue() != currentUserId) {
                continue;
            }
            Object base = field(item, "baseActivity");
            if (!ownComponent(base)) {
                continue;
            }

            int rootTaskId = ((Number) field(item, "taskId")).intValue();
            int[] children = (int[]) field(item, "childTaskIds");
            // Unlike ownedRoot, any number of children is accepted as long as one of them is the
            // rear task.
            boolean match = rootTaskId == rearTaskId;
            if (children != null) {
                for (int child : children) {
                    if (child == rearTaskId) {
                        match = true;
                        break;
                    }
                }
            }
            if (!match) {
                continue;
            }
            row = "root=" + rootTaskId
                    + ",display=" + rearDisplayId
                    + ",task=" + rearTaskId
                    + ",component=io.github.gartarix.tingyu/io.github.gartarix.tingyu.RearLyricsActivity";
            break;
        }
        // An empty row means no match was found, which the report shows as TASK_ABSENT.
        String state = row.isEmpty() ? "TASK_ABSENT" : "OK";
        return "status=" + state + '\n'
                + "front=" + front + '\n'
                + "task-row=" + row + '\n'
                + "rows=" + rootTasks.size() + '\n'
                + "why=lsp-read-only-root-metadata";
    }

    static String front(List<?> rootTasks) throws ReflectiveOperationException {
        for (Object row : rootTasks) {
            // Only a visible flag that is exactly Boolean.TRUE counts; the first visible row with
            // a top activity wins.
            if (!Boolean.TRUE.equals(field(row, "visible"))) {
                continue;
            }
            Object component = field(row, "topActivity");
            if (component == null) {
                continue;
            }
            int rootTaskId = ((Number) field(row, "taskId")).intValue();
            int[] children = (int[]) field(row, "childTaskIds");
            // For the app's own activity in a root with a single child, the child task id is
            // reported instead of the root id.
            int taskId = ownComponent(component)
                    && children != null && children.length == 1
                    ? children[0]
                    : rootTaskId;
            return taskId + " " + component.getClass()
                    .getMethod("flattenToShortString")
                    .invoke(component);
        }
        return "-1 unknown";
    }
}
