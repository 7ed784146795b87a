package io.github.gartarix.tingyu.lx

/** 一次操作的结果：是否成功 [ok]、取得的值 [value] 与原因 [reason]。 */
data class LxOutcome(val ok: Boolean, val value: String?, val reason: String)
