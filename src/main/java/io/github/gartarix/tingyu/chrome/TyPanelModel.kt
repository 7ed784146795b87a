package io.github.gartarix.tingyu.chrome

/**
 * Resolves a snapshot's presentation kind. A menu whose anchor isn't valid and
 * has no native anchor becomes a `sheet`; every other kind is kept as is.
 */
fun resolvePanelKind(panel: TyPanel, nativeAnchor: Boolean): String =
    if (panel.kind == "menu" && !panel.anchor.valid && !nativeAnchor) "sheet" else panel.kind
