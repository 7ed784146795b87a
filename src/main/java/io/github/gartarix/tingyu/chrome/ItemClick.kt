package io.github.gartarix.tingyu.chrome

/** 把 String 回调转成带默认参数的 action 调用. */
internal class ItemClick(private val action: (String, String, Double) -> Unit) : (String) -> Unit {
    /**
     * The string is passed through as is; the other arguments are always "" and 0.0.
     */
    override fun invoke(it: String) = action(it, "", 0.0)
}
