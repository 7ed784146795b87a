/*
 * Predefined player icons as lists of SVG-style path strings in a 24x24 space, with filled shapes
 * and stroke runs at set widths. The two lookup functions map mode and control keys to these
 * icons.
 */
package io.github.gartarix.tingyu.minimal.ui

object PlayerIcons {
    val ORDER = PlayerIcon(
        fill = listOf("M15.0 8.2 L21.5 12.0 L15.0 15.8 Z"),
        stroke = listOf(
            StrokeRun(
                width = 2.15f,
                paths = listOf("M3.2 5.1 H13.1 M3.2 11.2 H11.2 M3.2 17.3 H13.1"),
            ),
        ),
    )
    val REPEAT_ALL = PlayerIcon(
        stroke = listOf(
            StrokeRun(
                width = 2.35f,
                paths = listOf(
                    "M3.7 10.0 V8.5 C3.7 5.9 5.8 4.1 8.8 4.1 H19.8",
                    "M16.3 0.9 L19.8 4.1 L16.3 7.4",
                    "M20.3 14.0 V15.5 C20.3 18.1 18.2 19.9 15.2 19.9 H4.2",
                    "M7.7 16.6 L4.2 19.9 L7.7 23.0",
                ),
            ),
        ),
    )
    /**
     * Reuses the REPEAT_ALL strokes plus a digit stroke, so it must stay declared after
     * REPEAT_ALL, and edits to REPEAT_ALL carry over here.
     */
    val REPEAT_ONE = PlayerIcon(
        stroke = REPEAT_ALL.stroke + StrokeRun(
            width = 2.25f,
            paths = listOf("M10.8 10.0 L13.0 8.3 V15.8"),
        ),
    )
    val SHUFFLE = PlayerIcon(
        stroke = listOf(
            StrokeRun(
                width = 2.3f,
                paths = listOf(
                    "M3.0 5.7 H5.9 C9.5 5.7 12.7 18.3 18.0 18.3 H20.5",
                    "M17.5 15.4 L20.5 18.3 L17.5 21.1",
                    "M3.0 18.3 H5.9 C9.5 18.3 12.7 5.7 18.0 5.7 H20.5",
                    "M17.5 2.9 L20.5 5.7 L17.5 8.6",
                ),
            ),
        ),
    )
    val SKIP_BACK = PlayerIcon(
        fill = listOf("M18.8 4.8 Q19.8 4.2 19.8 5.7 V18.3 Q19.8 19.8 18.8 19.2 L7.4 12.9 Q6.0 12 7.4 11.1 Z"),
        stroke = listOf(StrokeRun(width = 2.75f, paths = listOf("M4.2 4.4 V19.6"))),
    )
    val SKIP_FORWARD = PlayerIcon(
        fill = listOf("M5.2 4.8 Q4.2 4.2 4.2 5.7 V18.3 Q4.2 19.8 5.2 19.2 L16.6 12.9 Q18.0 12 16.6 11.1 Z"),
        stroke = listOf(StrokeRun(width = 2.75f, paths = listOf("M19.8 4.4 V19.6"))),
    )
    val PLAY = PlayerIcon(
        fill = listOf("M6.4 3.7 Q5.2 3.0 5.2 4.8 V19.2 Q5.2 21.0 6.4 20.3 L19.5 12.9 Q21.1 12.0 19.5 11.1 Z"),
    )
    val PAUSE = PlayerIcon(
        fill = listOf(
            "M7.0 4.1 H9.4 Q10.5 4.1 10.5 5.4 V18.6 Q10.5 19.9 9.4 19.9 H7.0 Q5.9 19.9 5.9 18.6 V5.4 Q5.9 4.1 7.0 4.1 Z",
            "M14.6 4.1 H17.0 Q18.1 4.1 18.1 5.4 V18.6 Q18.1 19.9 17.0 19.9 H14.6 Q13.5 19.9 13.5 18.6 V5.4 Q13.5 4.1 14.6 4.1 Z",
        ),
    )
    /**
     * The second run uses zero-length segments at x 3.2, so those marks get their visible size
     * only from the 3.15 stroke width.
     */
    val QUEUE = PlayerIcon(
        stroke = listOf(
            StrokeRun(width = 2.55f, paths = listOf("M7.4 5.4 H20.1 M7.4 12.0 H20.1 M7.4 18.6 H20.1")),
            StrokeRun(width = 3.15f, paths = listOf("M3.2 5.4 L3.2 5.4 M3.2 12.0 L3.2 12.0 M3.2 18.6 L3.2 18.6")),
        ),
    )
    val AUDIO_BARS = PlayerIcon(
        stroke = listOf(
            StrokeRun(
                width = 2.85f,
                paths = listOf("M3.7 17.2 V20.4 M7.85 12.4 V20.4 M12.0 6.2 V20.4 M16.15 12.4 V20.4 M20.3 17.2 V20.4"),
            ),
        ),
    )

    /**
     * Any mode other than "all", "one" or "shuffle", including a misspelled one, falls back to the
     * ORDER icon.
     */
    fun forMode(mode: String): PlayerIcon = when (mode) {
        "all" -> REPEAT_ALL
        "one" -> REPEAT_ONE
        "shuffle" -> SHUFFLE
        else -> ORDER
    }

    /**
     * An unrecognised kind gets the QUEUE icon rather than an error, so a typo in a key shows the
     * queue icon without failing.
     */
    fun forControl(kind: String): PlayerIcon = when (kind) {
        "play" -> PLAY
        "pause" -> PAUSE
        "audioBars" -> AUDIO_BARS
        "skipForward" -> SKIP_FORWARD
        "skipBack" -> SKIP_BACK
        else -> QUEUE
    }
}
