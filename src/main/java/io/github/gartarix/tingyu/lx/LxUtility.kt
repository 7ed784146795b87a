/*
 * Dispatches a JSON request {"op","args"} to byte helpers and returns a JSON string, {"value":
 * ...} on success or {"error": message} when anything throws. Binary data crosses this boundary as
 * JSON arrays of integers: bytes reads them in, capped at MAX_BYTES elements, and bytesToJson
 * writes them back as 0–255. A format argument chooses between hex, base64 and, for any other
 * value, UTF-8 text.
 */
package io.github.gartarix.tingyu.lx

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** 洛雪音源的工具操作：字节转换、随机字节、AES、MD5 与 Base64；结果以 {"value"} 或 {"error"} JSON 返回。 */
object LxUtility {
    private const val HEX = "0123456789abcdef"
    /**
     * Upper bound on array elements bytes converts; longer arrays are silently truncated.
     */
    private const val MAX_BYTES = 1024 * 1024
    private val RANDOM = SecureRandom()
    private val AES_MODES = setOf("aes-128-cbc", "aes-128-ecb", "aes-256-cbc", "aes-256-ecb")

    /**
     * Any Throwable, including JSON parse errors and failed require checks, becomes an error JSON
     * instead of propagating.
     */
    fun handle(input: String): String = try {
        val request = JSONObject(input)
        val op = request.optString("op")
        // A missing args array becomes empty, so opt yields null and optString its default.
        val args = request.optJSONArray("args") ?: JSONArray()
        when (op) {
            "buffer" -> ok(bytesToJson(from(args.opt(0), args.optString(1, "utf8"))))
            "random" -> ok(bytesToJson(randomBytes(args.opt(0))))
            "string" -> ok(toStringValue(bytes(args.opt(0)), args.optString(1, "utf8")))
            "aes" -> ok(
                bytesToJson(
                    aesEncrypt(
                        bytes(args.opt(0)),
                        args.optString(1).lowercase(Locale.US),
                        bytes(args.opt(2)),
                        bytes(args.opt(3))
                    )
                )
            )
            "md5" -> ok(md5(md5Input(args.opt(0))))
            "atob" -> ok(decodeBase64(args.opt(0).toString()).toString(Charsets.UTF_8))
            "btoa" -> ok(encodeBase64(utf8(args.opt(0).toString())))
            else -> error("Unsupported LX utility: $op")
        }
    } catch (e: Throwable) {
        // When the exception carries no message, its simple class name is reported instead.
        error(e.message ?: e.javaClass.simpleName)
    }

    private fun from(value: Any?, format: String): ByteArray {
        if (value is JSONArray) return bytes(value)
        if (value is ByteArray) return value
        // A number becomes one truncated byte, e.g. 300 gives 44.
        if (value is Number) return byteArrayOf(value.toByte())
        if (value == null) return ByteArray(0)
        // Only hex and base64 are decoded; "utf8" and any unrecognised format encode the text as
        // UTF-8.
        val text = value.toString()
        return when (format.lowercase(Locale.US)) {
            "hex" -> decodeHex(text)
            "base64" -> decodeBase64(text)
            else -> utf8(text)
        }
    }

    private fun bytes(value: Any?): ByteArray {
        if (value is ByteArray) return value
        if (value !is JSONArray) return ByteArray(0)
        val size = value.length().coerceAtMost(MAX_BYTES)
        // Numbers wrap modulo 256, so 255 and -1 both give 0xFF; numeric strings are parsed and
        // everything else becomes 0.
        return ByteArray(size) { index ->
            when (val item = value.opt(index)) {
                is Number -> item.toInt().toByte()
                is String -> item.toIntOrNull()?.toByte() ?: 0
                else -> 0
            }
        }
    }

    private fun toStringValue(data: ByteArray, format: String): String = when (format.lowercase(Locale.US)) {
        "hex" -> encodeHex(data)
        "base64" -> encodeBase64(data)
        else -> String(data, Charsets.UTF_8)
    }

    private fun utf8(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)

    /**
     * Masking with 255 emits the signed byte -1 as 255.
     */
    private fun bytesToJson(data: ByteArray): JSONArray = JSONArray().also { values ->
        data.forEach { values.put(it.toInt() and 255) }
    }

    /**
     * Unlike from, a string is always hashed as UTF-8 text, never decoded as hex or base64.
     */
    private fun md5Input(value: Any?): ByteArray = when (value) {
        is JSONArray -> bytes(value)
        is ByteArray -> value
        null -> ByteArray(0)
        else -> utf8(value.toString())
    }
    /**
     * Lowercase hex of the 16-byte digest, 32 characters.
     */
    fun md5(data: ByteArray): String = encodeHex(MessageDigest.getInstance("MD5").digest(data))
    fun randomBytes(size: Any?): ByteArray {
        val count = when (size) {
            is Number -> size.toInt()
            is String -> size.toIntOrNull() ?: 0
            else -> 0
        }
        // A missing or non-numeric size becomes 0 and returns an empty array; negatives or sizes
        // above 4096 throw.
        require(count in 0..4096) { "randomBytes size invalid" }
        return ByteArray(count).also(RANDOM::nextBytes)
    }

    /** PKCS5Padding（即 PKCS7 填充）；AES-128/256 由 key 长度决定。 */
    fun aesEncrypt(data: ByteArray, mode: String, key: ByteArray, iv: ByteArray): ByteArray {
        require(mode in AES_MODES) { "AES mode unsupported" }
        // Key length alone picks the AES variant, so "aes-128-cbc" with a 32-byte key runs
        // AES-256.
        require(key.size == 16 || key.size == 32) { "AES key size unsupported" }
        val ecb = mode.endsWith("ecb")
        val cipher = Cipher.getInstance(if (ecb) "AES/ECB/PKCS5Padding" else "AES/CBC/PKCS5Padding")
        val secretKey = SecretKeySpec(key, "AES")
        // ECB takes no IV, so the iv argument is ignored for ECB modes.
        if (ecb) cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        else cipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(padIv(iv, 16)))
        return cipher.doFinal(data)
    }

    private fun padIv(iv: ByteArray, size: Int): ByteArray {
        // Longer IVs are cut to the given size, and shorter ones are zero-filled at the end.
        if (iv.size >= size) return iv.copyOf(size)
        return ByteArray(size).also { iv.copyInto(it) }
    }

    fun encodeHex(data: ByteArray): String = buildString(data.size * 2) {
        // Each byte splits into high and low nibbles, so 0xAB becomes "ab".
        data.forEach { append(HEX[(it.toInt() shr 4) and 15]).append(HEX[it.toInt() and 15]) }
    }

    private fun decodeHex(text: String): ByteArray {
        // Any non-hex character is stripped before pairing, so "0a:ff" decodes to 0x0a, 0xff.
        val clean = text.filter { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
        // An odd number of hex digits left after filtering throws.
        require(clean.length % 2 == 0) { "hex length invalid" }
        return ByteArray(clean.length / 2) { byteArrayOf(clean.substring(it * 2, it * 2 + 2).toInt(16).toByte())[0] }
    }

    fun encodeBase64(data: ByteArray): String = Base64.getEncoder().encodeToString(data)
    /**
     * Basic RFC 4648 alphabet; invalid input throws and reaches the caller as an error JSON.
     */
    fun decodeBase64(text: String): ByteArray = Base64.getDecoder().decode(text)
    private fun ok(value: Any?): String = JSONObject().put("value", value).toString()
    private fun error(message: String): String = JSONObject().put("error", message).toString()
}
