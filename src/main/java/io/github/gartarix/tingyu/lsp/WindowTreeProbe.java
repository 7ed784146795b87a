/*
 * Searches a tree of window containers, depth first with an explicit stack, for a window owned by
 * an expected package, giving a three-way answer. It answers PRESENT as soon as one matching
 * window is seen, ABSENT only when the whole tree was read without hitting a limit or an
 * unreadable child, and UNKNOWN otherwise. Callers supply the tree through the Node interface.
 */
package io.github.gartarix.tingyu.lsp;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

final class WindowTreeProbe {
    /**
     * Caps on distinct nodes visited and on depth below the root, which is depth 0; reaching
     * either turns a non-matching result into UNKNOWN.
     */
    static final int MAX_NODES = 4096;
    static final int MAX_DEPTH = 16;

    enum Presence { PRESENT, ABSENT, UNKNOWN }

    /**
     * A window node is a leaf for the search, so its children are never read; children returns
     * null when they cannot be read.
     */
    interface Node {
        boolean isWindow();
        String packageName();
        List<? extends Node> children();
    }

    static final class Outcome {
        final Presence presence;
        final String reason;
        final int nodes;
        final int windows;

        Outcome(Presence presence, String reason, int nodes, int windows) {
            this.presence = presence;
            this.reason = reason;
            this.nodes = nodes;
            this.windows = windows;
        }

        @Override public String toString() {
            return presence + "(" + reason + ", nodes=" + nodes + ", windows=" + windows + ")";
        }
    }

    private static final class Frame {
        final Node node;
        final int depth;

        Frame(Node node, int depth) {
            this.node = node;
            this.depth = depth;
        }
    }

    static Outcome probe(Node root, String expectedPackage) {
        if (root == null) return new Outcome(Presence.UNKNOWN, "no-root", 0, 0);
        if (expectedPackage == null || expectedPackage.isEmpty()) {
            return new Outcome(Presence.UNKNOWN, "no-package", 0, 0);
        }
        // An identity set, so a node object reached twice is counted once while distinct objects
        // that compare equal are still visited.
        Set<Node> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Deque<Frame> pending = new ArrayDeque<>();
        pending.push(new Frame(root, 0));
        int nodes = 0;
        int windows = 0;
        int unreadableChildren = 0;
        boolean bounded = false;
        while (!pending.isEmpty()) {
            Frame frame = pending.pop();
            if (!visited.add(frame.node)) continue;
            nodes++;
            // The count includes the node over the limit: the 4097th distinct node stops the
            // search at once and is reported as nodes=4097.
            if (nodes > MAX_NODES) {
                bounded = true;
                break;
            }
            if (frame.node.isWindow()) {
                windows++;
                // A match returns immediately, so PRESENT wins even if another branch was already
                // truncated or unreadable.
                if (expectedPackage.equals(frame.node.packageName())) {
                    return new Outcome(Presence.PRESENT, "own-window", nodes, windows);
                }
                continue;
            }
            List<? extends Node> children = frame.node.children();
            if (children == null) {
                unreadableChildren++;
                continue;
            }
            if (children.isEmpty()) continue;
            // A node at depth 16 with children marks the result truncated, but the search goes on
            // in other branches.
            if (frame.depth >= MAX_DEPTH) {
                bounded = true;
                continue;
            }
            for (Node child : children) {
                if (child == null) {
                    unreadableChildren++;
                    continue;
                }
                // Children are pushed in list order, so the last child is searched first.
                pending.push(new Frame(child, frame.depth + 1));
            }
        }
        // Truncation takes precedence over unreadable nodes as the reason.
        if (bounded) return new Outcome(Presence.UNKNOWN, "truncated", nodes, windows);
        if (unreadableChildren > 0) {
            return new Outcome(Presence.UNKNOWN, "unreadable-nodes", nodes, windows);
        }
        return new Outcome(
                Presence.ABSENT,
                windows == 0 ? "empty-tree" : "other-windows",
                nodes,
                windows);
    }

    private WindowTreeProbe() {}
}
