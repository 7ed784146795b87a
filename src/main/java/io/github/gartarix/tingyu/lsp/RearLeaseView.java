package io.github.gartarix.tingyu.lsp;

/** What the rear-home guard needs to know about the lease. */
interface RearLeaseView {
    boolean lyricsLeaseHeld();

    /**
     * Zero or below means nothing is leased, and the policy then allows everything.
     */
    int leasedDisplayId();

    boolean cameraRecentlyOnLeasedDisplay();
}
