package io.github.gartarix.tingyu;

/* Owner token for temporarily yielding the rear presentation. */
final class RearLend {
    enum Reason { CAMERA, APP }

    final Reason reason;
    final String packageName;
    final int taskId;
    final long id;

    RearLend(Reason reason, String packageName, int taskId, long id) {
        this.reason = reason;
        // A null package becomes empty, so toString never prints "null".
        this.packageName = packageName == null ? "" : packageName;
        this.taskId = taskId;
        this.id = id;
    }

    /* Two lends match when they carry the same id. */
    boolean matches(RearLend owner) {
        return owner != null && (owner.id == id);
    }

    @Override public String toString() {
        return reason + "(" + packageName + ", task=" + taskId + ", id=" + id + ")";
    }
}
