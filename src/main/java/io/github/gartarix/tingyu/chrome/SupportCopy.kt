/*
 * Groups the display strings for the coffee-donation and QQ-community sections, including the
 * messages for saving a QR image and for copying or joining the group.
 */
package io.github.gartarix.tingyu.chrome

data class SupportCopy(
  val coffeeTitle: String,
  val coffeeDescription: String,
  val channelWechat: String,
  val channelAlipay: String,
  val qrMissing: String,
  val saveQr: String,
  val qrSaved: String,
  val qrSavedAppDir: String,
  val qrSaveFailed: String,
  val voluntary: String,
  val communityTitle: String,
  val communityDescription: String,
  val groupLabel: String,
  val groupMissing: String,
  val joinGroup: String,
  val copyGroup: String,
  val groupCopied: String,
  val joinFallback: String,
)
