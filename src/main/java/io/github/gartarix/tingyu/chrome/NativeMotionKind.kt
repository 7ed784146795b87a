package io.github.gartarix.tingyu.chrome

/** Window-level transition families. */
enum class NativeMotionKind {
    NONE,
    TAB,
    PUSH,
    POP,
    STAGE,
}
