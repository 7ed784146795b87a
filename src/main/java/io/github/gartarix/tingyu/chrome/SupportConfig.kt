/*
 * Holds the QQ group number and invite link, plus the drawable resource IDs of the WeChat and
 * Alipay QR images, in one place.
 */
package io.github.gartarix.tingyu.chrome

import io.github.gartarix.tingyu.R

/**
 * 打赏二维码与 QQ 群配置集中在此。
 */
object SupportConfig {
  const val qqGroupId: String = "123456789"
  const val qqGroupInvite: String = "https://qm.qq.com/q/EXAMPLE"
  val wechatRewardQr: Int = R.drawable.support_wechat_qr
  val alipayQr: Int = R.drawable.support_alipay_qr
}
