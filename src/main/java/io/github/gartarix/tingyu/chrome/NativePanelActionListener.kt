/*
 * Declares one callback that receives an action with its identifying strings, text and numeric
 * value.
 */
package io.github.gartarix.tingyu.chrome

interface NativePanelActionListener {

    fun onAction(
        id: String,
        session: String,
        key: String,
        action: String,
        text: String,
        value: Double,
    )
}
