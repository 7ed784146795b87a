/*
 * Builds a QQ group profile-card mqqapi URI from the digits of a group number, and makes
 * per-channel QR file names that end in the current epoch milliseconds.
 */
package io.github.gartarix.tingyu.chrome

/** 纯链接/命名辅助，不依赖 Android。 */
object SupportLinks {
  /** 只保留群号中的数字字符，去掉空格、中划线等。 */
  fun normalizeGroupId(raw: String): String = buildString {
    for (ch in raw) {
      if (ch.isDigit()) append(ch)
    }
  }

  /** QQ 群资料卡协议链接；清洗后群号为空时返回 null。 */
  fun groupJoinUri(groupId: String): String? {
    // For example, " 12-345 6" becomes 123456, and input with no digits yields null.
    val uin = normalizeGroupId(groupId)
    return if (uin.isEmpty()) {
      null
    } else {
      "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=$uin&card_type=group&source=qrcode"
    }
  }

  /** 文件名带时间戳，每次保存使用不同的文件名。 */
  fun qrFileName(channel: String): String = "tingyu_${channel}_qr_${System.currentTimeMillis()}"
}
