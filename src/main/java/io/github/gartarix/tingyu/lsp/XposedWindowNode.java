/*
 * Adapts live window container objects to WindowTreeProbe.Node by reading their mAttrs,
 * mAttrs.packageName and mChildren fields. A container counts as a window when mAttrs reads as
 * non-null, and each children call builds fresh wrappers for the current child list.
 */
package io.github.gartarix.tingyu.lsp;

import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link WindowTreeProbe.Node} over a live window container object, read by
 * reflection. Reflection failures yield {@code null} instead of throwing.
 */
final class XposedWindowNode implements WindowTreeProbe.Node {
    private final Object target;

    private WindowTreeProbe.Presence windowPresence;

    XposedWindowNode(Object target) {
        this.target = target;
    }

    /**
     * A null target yields null, which the probe reports as no-root.
     */
    static WindowTreeProbe.Node of(Object target) {
        return target == null ? null : new XposedWindowNode(target);
    }

    @Override public boolean isWindow() {
        return attrs() != null;
    }

    @Override public String packageName() {
        Object lp = attrs();
        if (lp == null) return null;
        try {
            Object pkg = XposedHelpers.getObjectField(lp, "packageName");
            // Non-string or empty values count as unknown, so they never match the expected
            // package.
            return pkg instanceof String && !((String) pkg).isEmpty() ? (String) pkg : null;
        } catch (Throwable ignored) {
            return null; // this window's package stays unknown; others may still match
        }
    }

    @Override public List<? extends WindowTreeProbe.Node> children() {
        Object field;
        try {
            field = XposedHelpers.getObjectField(target, "mChildren");
        } catch (Throwable ignored) {
            return null;
        }
        // A non-list field returns null, which the probe counts as unreadable.
        if (!(field instanceof List)) return null;
        List<?> raw = (List<?>) field;
        ArrayList<WindowTreeProbe.Node> out = new ArrayList<>(raw.size());
        // Null entries are kept as null so the probe counts them as unreadable instead of skipping
        // them.
        for (Object child : raw) out.add(child == null ? null : new XposedWindowNode(child));
        return out;
    }

    private Object attrs() {
        try {
            return XposedHelpers.getObjectField(target, "mAttrs");
        } catch (Throwable ignored) {
            return null;
        }
    }
}
