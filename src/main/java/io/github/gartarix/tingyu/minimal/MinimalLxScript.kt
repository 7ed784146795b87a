package io.github.gartarix.tingyu.minimal

/**
 * The rows in caps stay in the order given, and duplicate keys are allowed.
 */
data class MinimalLxScript(
    val id: String,
    val name: String,
    val meta: String,
    val active: Boolean,
    /** Capability rows as string pairs. */
    val caps: List<Pair<String, String>>,
)
