/*
 * Reads a root-task container, given as a List or an array, by reflection to find the package at
 * the top of one task id. The three statuses let callers tell a task that is gone from one that
 * could not be read. Fields are read as public fields first, then as declared fields made
 * accessible.
 */
package io.github.gartarix.tingyu.lsp;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

final class RootTaskLookup {
    static final class Result {
        final Status status;
        final String packageName;

        /**
         * Shared instances for the two results that carry no package.
         */
        static final Result UNREADABLE = new Result(Status.UNREADABLE, null);
        static final Result ABSENT = new Result(Status.ABSENT, null);

        Result(Status status, String packageName) {
            this.status = status;
            this.packageName = packageName;
        }

        boolean found() {
            return status == Status.FOUND;
        }

        @Override
        public String toString() {
            return status + (packageName == null ? "" : ":" + packageName);
        }
    }

    enum Status {
        FOUND, ABSENT, UNREADABLE
    }

    static List<?> asList(Object rawRootTasks) {
        if (rawRootTasks instanceof List) {
            return (List<?>) rawRootTasks;
        }
        if (rawRootTasks instanceof Object[]) {
            return Arrays.asList((Object[]) rawRootTasks);
        }
        return null;
    }

    /**
     * The first entry with a matching taskId decides: if no package can be read from it, the
     * result is UNREADABLE without looking further. Looking for 12 in tasks with ids 7 and 9 gives
     * ABSENT; a non-empty list where no entry has a readable taskId gives UNREADABLE.
     */
    static Result topPackageOf(Object rawRootTasks, int taskId) {
        if (taskId <= 0) {
            return Result.UNREADABLE;
        }
        List<?> all = asList(rawRootTasks);
        if (all == null) {
            return Result.UNREADABLE;
        }
        boolean sawOtherTask = false;
        for (Object task : all) {
            if (task == null) {
                continue;
            }
            Integer entryTaskId = intField(task, "taskId");
            if (entryTaskId == null) {
                continue;
            }
            if (entryTaskId != taskId) {
                sawOtherTask = true;
                continue;
            }
            String packageName = packageOfFirstComponent(task);
            if (packageName != null) {
                return new Result(Status.FOUND, packageName);
            }
            return Result.UNREADABLE;
        }
        // Absent only if other readable tasks were seen, or there were no tasks at all.
        if (sawOtherTask || all.isEmpty()) {
            return Result.ABSENT;
        }
        return Result.UNREADABLE;
    }

    /**
     * Diagnostic text such as "java.util.ArrayList size=2 element=<class>", naming the first
     * non-null entry's class, or "none".
     */
    static String describeContainer(Object rawRootTasks) {
        if (rawRootTasks == null) {
            return "null";
        }
        List<?> all = asList(rawRootTasks);
        String className = rawRootTasks.getClass().getName();
        if (all == null) {
            return className + " (unsupported)";
        }
        String entryClassName = "none";
        for (Object entry : all) {
            if (entry != null) {
                entryClassName = entry.getClass().getName();
                break;
            }
        }
        return className + " size=" + all.size() + " element=" + entryClassName;
    }

    /**
     * Prefers topActivity and falls back to origActivity when it yields no package.
     */
    private static String packageOfFirstComponent(Object task) {
        Object top = field(task, "topActivity");
        String pkg = packageOfComponent(top);
        if (pkg != null) {
            return pkg;
        }
        return packageOfComponent(field(task, "origActivity"));
    }

    /**
     * A string form "pkg/cls" gives pkg, e.g. "com.a/.B" gives "com.a"; with no slash, or a slash
     * at position 0, the whole trimmed string is returned. Objects are tried with getPackageName
     * and then a packageName field, and empty strings count as missing.
     */
    static String packageOfComponent(Object component) {
        if (component == null) {
            return null;
        }
        if (component instanceof CharSequence) {
            String flatten = component.toString().trim();
            if (flatten.isEmpty()) {
                return null;
            }
            int slash = flatten.indexOf('/');
            return slash > 0 ? flatten.substring(0, slash) : flatten;
        }
        try {
            Object pkg = component.getClass().getMethod("getPackageName").invoke(component);
            if (pkg instanceof String && !((String) pkg).isEmpty()) {
                return (String) pkg;
            }
        } catch (Throwable ignored) {
        }
        Object pkg = field(component, "packageName");
        return pkg instanceof String && !((String) pkg).isEmpty() ? (String) pkg : null;
    }

    private static Integer intField(Object target, String name) {
        Object value = field(target, name);
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    /**
     * getField also finds inherited public fields, while getDeclaredField covers only the runtime
     * class itself, so a private field of a superclass yields null.
     */
    private static Object field(Object target, String name) {
        if (target == null) {
            return null;
        }
        Class<?> type = target.getClass();
        try {
            return type.getField(name).get(target);
        } catch (Throwable ignored) {
        }
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Holds only static helpers and is never instantiated.
     */
    private RootTaskLookup() {
    }
}
