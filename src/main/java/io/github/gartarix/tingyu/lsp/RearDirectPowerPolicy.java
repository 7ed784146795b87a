/*
 * Keeps the latest direct power request for each display and decides, from the shared lease, which
 * state to actually send. Recording a display again replaces its Request object. That lets
 * current() compare by identity and drop stale requests. applied() and needsReplay() compare the
 * state that last succeeded with what effective() would choose now.
 */
package io.github.gartarix.tingyu.lsp;

import java.util.HashMap;
import java.util.Map;

/** Per-display direct-power requests and the state actually applied for each. */
final class RearDirectPowerPolicy {
    static final class Request {
        final int display;
        final int original;
        /**
         * -1 means no call with this request has succeeded yet, so needsReplay reports true for
         * it.
         */
        private int applied = -1;

        Request(int display, int original) {
            this.display = display;
            this.original = original;
        }
    }

    private final RearDisplayLease lease;
    private final Map<Integer, Request> requests = new HashMap<>();

    RearDirectPowerPolicy(RearDisplayLease lease) { this.lease = lease; }

    synchronized Request record(int display, int original) {
        if (display <= 0) return null;
        Request request = new Request(display, original);
        requests.put(display, request);
        return request;
    }

    synchronized Request latest(int display) { return requests.get(display); }

    synchronized boolean current(Request request) {
        // Compares by identity, so a request with the same values that was recorded later still
        // makes this one stale.
        return request != null && requests.get(request.display) == request;
    }

    /**
     * Not synchronized: it reads only final fields and the lease, which locks itself. An original
     * of 1 becomes 2 while the lease holds the display. Originals 3 and 4 are rewritten only under
     * a card lease, and every other value passes through unchanged.
     */
    int effective(Request request, long now) {
        boolean rearTarget = request.original == 1
                || (lease.isCard()
                        && (request.original == 3 || request.original == 4));
        if (!rearTarget || !lease.holds(request.display, now)) {
            return request.original;
        }
        return 2;
    }

    synchronized void applied(Request request, int effective) {
        if (current(request)) request.applied = effective;
    }

    synchronized boolean needsReplay(Request request, long now) {
        return current(request) && request.applied != effective(request, now);
    }
}
