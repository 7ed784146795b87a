/*
 * Builds two support sheets, one for tipping by QR code and one for joining a QQ group, and shows
 * them in an overlay. Their text comes from an optional JSON object, and any key it lacks falls
 * back to a built-in Chinese default. SupportSheetLayer keeps the last non-null kind so the
 * content stays while the overlay closes, and SupportSheets parses the text and picks a sheet by
 * kind. Saving a QR decodes the drawable at its own pixel size and writes a PNG through
 * MediaStore, or to the app's external files directory after a refused pre-Q permission or a
 * failed write; the result is shown in a toast on the main thread. Joining the group tries an
 * invite link, then a group-number link, and otherwise copies the number.
 */
package io.github.gartarix.tingyu.chrome

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 「赞赏与社群」二级 sheet：赞赏作者 / 听屿 QQ 交流群。

private val sheetTheme: TyPanelTheme
    /**
     * Recomputed from the current interface palette on every read, so a palette change reaches
     * both sheets at the next recomposition; being a composable getter, it can only be read during
     * composition.
     */
    @Composable get() = TyPanelTheme.from(LocalInterfacePalette.current)

/**
 * Each key in the JSON overrides only its own field, so a partial object such as {"saveQr":"Save"}
 * changes one label and keeps the other seventeen defaults.
 */
fun parseSupportCopy(json: String?): SupportCopy {
    val d = SupportCopy(
        coffeeTitle = "请作者喝杯咖啡",
        coffeeDescription = "听屿由个人独立开发与维护。如果你喜欢这个小小的音乐角落，欢迎请作者喝杯咖啡 ☕",
        channelWechat = "微信赞赏",
        channelAlipay = "支付宝",
        qrMissing = "赞赏码即将上线，敬请期待",
        saveQr = "保存赞赏码",
        qrSaved = "已保存到相册「Pictures/听屿」",
        qrSavedAppDir = "未授予存储权限，已保存到应用目录",
        qrSaveFailed = "保存失败，请重试",
        voluntary = "赞赏完全自愿，不影响听屿任何功能。",
        communityTitle = "加入听屿交流群",
        communityDescription = "欢迎来聊聊音乐、反馈问题、分享建议，也可以第一时间了解听屿的新功能。",
        groupLabel = "听屿 QQ 交流群",
        groupMissing = "交流群正在筹备中，敬请期待",
        joinGroup = "一键加入 QQ 群",
        copyGroup = "复制群号",
        groupCopied = "群号已复制，可在 QQ 中搜索加入",
        joinFallback = "无法打开 QQ，已复制群号，请在 QQ 中搜索加入",
    )
    // Null, empty or whitespace-only input skips parsing and returns the defaults.
    if (json.isNullOrBlank()) return d
    return try {
        // The JSONObject constructor throws on malformed text or on text that is not an object,
        // such as "[1]". That exception lands in the catch below.
        val o = JSONObject(json)
        SupportCopy(
            coffeeTitle = o.optString("coffeeTitle", d.coffeeTitle),
            coffeeDescription = o.optString("coffeeDescription", d.coffeeDescription),
            channelWechat = o.optString("channelWechat", d.channelWechat),
            channelAlipay = o.optString("channelAlipay", d.channelAlipay),
            qrMissing = o.optString("qrMissing", d.qrMissing),
            saveQr = o.optString("saveQr", d.saveQr),
            qrSaved = o.optString("qrSaved", d.qrSaved),
            qrSavedAppDir = o.optString("qrSavedAppDir", d.qrSavedAppDir),
            qrSaveFailed = o.optString("qrSaveFailed", d.qrSaveFailed),
            voluntary = o.optString("voluntary", d.voluntary),
            communityTitle = o.optString("communityTitle", d.communityTitle),
            communityDescription = o.optString("communityDescription", d.communityDescription),
            groupLabel = o.optString("groupLabel", d.groupLabel),
            groupMissing = o.optString("groupMissing", d.groupMissing),
            joinGroup = o.optString("joinGroup", d.joinGroup),
            copyGroup = o.optString("copyGroup", d.copyGroup),
            groupCopied = o.optString("groupCopied", d.groupCopied),
            joinFallback = o.optString("joinFallback", d.joinFallback),
        )
    } catch (e: Exception) {
        // Any parse failure discards all overrides at once. It never returns a mix of parsed and
        // default fields.
        d
    }
}

/** 分发：kind = "coffee" | "group"。 */
@Composable
fun SupportSheets(kind: String, copyJson: String?, onDismiss: () -> Unit) {
    // Keyed on both kind and copyJson, so the JSON is parsed again only when one of them changes,
    // not on every recomposition.
    val copy = remember(kind, copyJson) { parseSupportCopy(copyJson) }
    // A kind other than "coffee" or "group" renders nothing inside the frame.
    when (kind) {
        "coffee" -> SupportCoffeeSheet(copy, onDismiss)
        "group" -> SupportGroupSheet(copy, onDismiss)
    }
}

/** 浮层容器：kind 为 null 时收起，收起动画期间保留上一次的内容。 */
@Composable
fun SupportSheetLayer(kind: String?, copyJson: String?, light: Boolean, onDismiss: () -> Unit) {
    // Holds the most recent non-null kind. It is never reset to null, so the sheet's content stays
    // composed while the overlay animates closed.
    var lastKind by remember { mutableStateOf<String?>(null) }
    // Runs after composition whenever kind changes. A null kind leaves lastKind untouched, which
    // keeps the previous sheet visible during the exit.
    LaunchedEffect(kind) {
        if (kind != null) lastKind = kind
    }
    // The overlay is shown exactly when kind is non-null; its content is chosen by lastKind, not
    // by kind.
    TyPanelOverlay(kind != null, light, onClose = onDismiss) {
        lastKind?.let { SupportSheets(it, copyJson, onDismiss) }
    }
}

/** 赞赏作者：微信 / 支付宝 二维码，单图各一、微信优先、提供保存。 */
@Composable
private fun SupportCoffeeSheet(copy: SupportCopy, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Index into the two labels passed to LiquidChoiceRow. It also picks the QR resource and the
    // channel tag below.
    var selected by remember { mutableStateOf(0) } // 0 微信 / 1 支付宝

    // A resource id of 0 means no QR image is set for that channel. save() and the layout both
    // check for this value.
    val qrRes = if (selected == 0) SupportConfig.wechatRewardQr else SupportConfig.alipayQr
    val channelTag = if (selected == 0) "wechat" else "alipay"

    // True from the start of a save until announce runs. It blocks repeat taps and greys the save
    // button.
    var saving by remember { mutableStateOf(false) }

    // Resets saving and picks the message. With ok=false it shows qrSaveFailed whatever appDir is;
    // ok=true with appDir=true shows qrSavedAppDir; otherwise it shows qrSaved. It writes Compose
    // state, so callers switch to the main thread first.
    fun announce(ok: Boolean, appDir: Boolean = false) {
        saving = false
        toast(context, if (!ok) copy.qrSaveFailed else if (appDir) copy.qrSavedAppDir else copy.qrSaved)
    }

    // 低版本需先获准存储权限才能写入，获准后的回调继续执行保存。
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        scope.launch(Dispatchers.IO) {
            // Tries the gallery only when permission was granted, then falls back to the app
            // directory. Passing !media means a gallery success shows qrSaved and an app-directory
            // success shows qrSavedAppDir. If both writes fail, ok is false and the failure
            // message wins.
            @Suppress("DEPRECATION")
            val media = granted && writeQrToMediaStore(context, qrRes, SupportLinks.qrFileName(channelTag))
            val ok = media || writeQrToAppDir(context, qrRes, SupportLinks.qrFileName(channelTag))
            withContext(Dispatchers.Main) { announce(ok, !media) }
        }
    }

    // Entry point for the save button. It does nothing when there is no QR image or a save is
    // already running.
    fun save() {
        if (qrRes == 0 || saving) return
        saving = true
        // Android 9 及以下写入公用目录要动态权限；10+ 用 scoped storage。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Leaves saving true and returns. The permission callback above finishes the save and
            // calls announce, so the button stays disabled while the dialog is open.
            @Suppress("DEPRECATION")
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            return
        }
        // Reached on API 29+ or when the permission is already held. This path writes only to
        // MediaStore and has no app-directory fallback.
        scope.launch(Dispatchers.IO) {
            val ok = writeQrToMediaStore(context, qrRes, SupportLinks.qrFileName(channelTag))
            withContext(Dispatchers.Main) { announce(ok) }
        }
    }

    val t = sheetTheme
    TySheetFrame(t, copy.coffeeTitle, "", 0.92f, onDismiss) {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // 顶部品牌氛围小图标。
            Box(
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(999.dp)).background(t.card),
                contentAlignment = Alignment.Center,
            ) {
                PageIcon(name = "coffee", color = t.text, modifier = Modifier.size(22.dp))
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = copy.coffeeDescription,
                color = t.muted,
                fontSize = 12.sp,
                lineHeight = 19.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))

            // Picking a channel updates selected, so qrRes and channelTag change on the next
            // recomposition and the shown image and save target switch together.
            LiquidChoiceRow(
                labels = listOf(copy.channelWechat, copy.channelAlipay),
                selected = selected,
                theme = t,
                onPick = { selected = it },
            )
            Spacer(Modifier.height(14.dp))

            // With no image set, a fixed 200dp placeholder card replaces the QR box. The save
            // button below is disabled in this case.
            if (qrRes != 0) {
                // 白底托住二维码。
                Box(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(Color.White).padding(14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(qrRes),
                        contentDescription = null,
                        modifier = Modifier.fillMaxWidth().widthIn(max = 300.dp).heightIn(max = 300.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
            } else {
                Box(
                    modifier = Modifier.fillMaxWidth().height(200.dp)
                        .clip(RoundedCornerShape(16.dp)).background(t.card)
                        .border(1.dp, t.line, RoundedCornerShape(16.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        PageIcon(name = "coffee", color = t.muted, modifier = Modifier.size(26.dp))
                        Text(copy.qrMissing, color = t.muted, fontSize = 12.sp)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            // Controls both whether the button is clickable and its colours. It is false while a
            // save is in flight or when the channel has no image.
            val canSave = qrRes != 0 && !saving
            Box(
                modifier = Modifier.fillMaxWidth().height(46.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (canSave) t.accent.copy(alpha = 0.16f) else t.card)
                    .border(1.dp, t.accent.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
                    .clickable(enabled = canSave) { save() },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    copy.saveQr,
                    color = if (canSave) t.accent else t.muted,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = copy.voluntary,
                color = t.muted,
                fontSize = 11.sp,
                lineHeight = 17.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** 听屿 QQ 交流群：群号 + 复制 + 一键加入（拉起 QQ）。 */
@Composable
private fun SupportGroupSheet(copy: SupportCopy, onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Both buttons and the number card treat an empty normalized id as "no group yet" and switch
    // to the groupMissing text and muted colours.
    val groupId = SupportLinks.normalizeGroupId(SupportConfig.qqGroupId)
    val hasGroup = groupId.isNotEmpty()

    // Puts the normalized group number on the clipboard, labelled with groupLabel. If the
    // clipboard service cannot be obtained, the clip is skipped but the groupCopied toast still
    // shows.
    fun copyGroup() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        cm?.setPrimaryClip(ClipData.newPlainText(copy.groupLabel, groupId))
        toast(context, copy.groupCopied)
    }

    val t = sheetTheme
    TySheetFrame(t, copy.communityTitle, "", 0.7f, onDismiss) {
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(999.dp)).background(t.card),
                contentAlignment = Alignment.Center,
            ) {
                PageIcon(name = "messages-square", color = t.text, modifier = Modifier.size(22.dp))
            }
            Spacer(Modifier.height(10.dp))
            Text(
                text = copy.communityDescription,
                color = t.muted,
                fontSize = 12.sp,
                lineHeight = 19.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(16.dp))

            // 群号卡片：标签 + 群号（accent）。
            Row(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(t.card).border(1.dp, t.line, RoundedCornerShape(14.dp))
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Box(
                    modifier = Modifier.size(34.dp).clip(RoundedCornerShape(999.dp)).background(t.card),
                    contentAlignment = Alignment.Center,
                ) {
                    PageIcon(name = "messages-square", color = t.text, modifier = Modifier.size(21.dp))
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(copy.groupLabel, color = t.text, fontSize = 14.sp, fontWeight = FontWeight.Medium, lineHeight = 19.sp)
                    Text(
                        text = if (hasGroup) groupId else copy.groupMissing,
                        color = if (hasGroup) t.accent else t.muted,
                        fontSize = 13.sp,
                        fontWeight = if (hasGroup) FontWeight.SemiBold else FontWeight.Normal,
                        lineHeight = 18.sp,
                        modifier = Modifier.padding(top = 2.dp),
                    )
                }
            }
            Spacer(Modifier.height(16.dp))

            Box(
                modifier = Modifier.fillMaxWidth().height(46.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (hasGroup) t.accent.copy(alpha = 0.16f) else t.card)
                    .border(1.dp, t.accent.copy(alpha = 0.45f), RoundedCornerShape(12.dp))
                    .clickable(enabled = hasGroup) {
                        // When no link opens, the number is copied instead. copyGroup shows its
                        // own groupCopied toast first, then joinFallback is shown.
                        if (!openQqGroup(context)) {
                            copyGroup()
                            toast(context, copy.joinFallback)
                        }
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(copy.joinGroup, color = if (hasGroup) t.accent else t.muted, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(8.dp))
            Box(
                modifier = Modifier.fillMaxWidth().height(46.dp)
                    .clip(RoundedCornerShape(12.dp)).background(t.card)
                    .border(1.dp, t.line, RoundedCornerShape(12.dp))
                    .clickable(enabled = hasGroup) { copyGroup() },
                contentAlignment = Alignment.Center,
            ) {
                Text(copy.copyGroup, color = if (hasGroup) t.text else t.muted, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}

/**
 * Returns true once an activity has been started. It tries the configured invite link first, then
 * the URI built from the group id, and returns false if neither is set or neither starts.
 * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context.
 */
private fun openQqGroup(context: Context): Boolean {
    if (SupportConfig.qqGroupInvite.isNotBlank()) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(SupportConfig.qqGroupInvite))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // startActivity throws ActivityNotFoundException when no app handles the link. That is
            // caught, and the group-id link is tried next.
            context.startActivity(intent)
            return true
        } catch (e: Exception) {
            // 分享链接打不开时改用群号链接
        }
    }
    // A null URI from groupJoinUri means no usable link can be built, so the caller falls back to
    // copying the number.
    val uri = SupportLinks.groupJoinUri(SupportConfig.qqGroupId) ?: return false
    return try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        false
    }
}

// 以原始像素解码二维码，避免按屏幕密度缩放。
private fun decodeQr(context: Context, res: Int): Bitmap? = try {
    val opts = BitmapFactory.Options().apply { inScaled = false }
    // Returns null when the resource cannot be decoded or decoding throws. Both writers treat null
    // as a failed save.
    BitmapFactory.decodeResource(context.resources, res, opts)
} catch (e: Exception) {
    null
}

/**
 * 经 MediaStore 写入相册。
 * API 29+ 用 RELATIVE_PATH + IS_PENDING，免存储权限；
 * 低版本需已获取 WRITE_EXTERNAL_STORAGE。
 */
internal fun writeQrToMediaStore(context: Context, res: Int, fileName: String): Boolean {
    // Decoding comes before insert, so a bad resource fails without creating a MediaStore row.
    val bitmap = decodeQr(context, res) ?: return false
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "$fileName.png")
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        // From API 29, the file lands in Pictures/听屿, which matches the qrSaved message.
        // IS_PENDING=1 hides the row from other apps until the bytes are written.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/听屿")
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
    }
    // 低版本无 RELATIVE_PATH，MediaStore 会自动落到公用图片目录（需权限）。
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
    return try {
        // The use block closes the output stream before the pending flag is cleared below, so the
        // image is fully flushed when it becomes visible.
        resolver.openOutputStream(uri)?.use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        } ?: return false
        // Setting IS_PENDING back to 0 publishes the finished image. Before API 29 no pending flag
        // exists, so a media scan is requested instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        } else {
            @Suppress("DEPRECATION")
            MediaScannerConnection.scanFile(context, arrayOf(uri.toString()), arrayOf("image/png"), null)
        }
        true
    } catch (e: Exception) {
        // Removes the partly written row after a failure. Any error while deleting is ignored so
        // that false is still returned.
        try { resolver.delete(uri, null, null) } catch (ignored: Exception) {}
        false
    }
}

// 写入应用专属目录，无需存储权限
internal fun writeQrToAppDir(context: Context, res: Int, fileName: String): Boolean {
    val bitmap = decodeQr(context, res) ?: return false
    // getExternalFilesDir returns null when shared storage is unavailable, which counts as a
    // failed save.
    val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return false
    return try {
        // The mkdirs result is not checked. If the folder cannot be made, the FileOutputStream
        // below throws and the method returns false.
        val folder = File(dir, "听屿").apply { mkdirs() }
        // FileOutputStream truncates an existing file, so saving again under the same name
        // replaces the earlier PNG.
        FileOutputStream(File(folder, "$fileName.png")).use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
        }
        true
    } catch (e: Exception) {
        false
    }
}

internal fun toast(context: Context, message: String) {
    // All callers in this file call it on the main thread, either from click handlers or after
    // switching to Dispatchers.Main.
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/** Ends a QR save: clears [saving] and toasts the result. */
internal fun supportCoffeeSheetAnnounce(context: Context, copy: SupportCopy, saving: MutableState<Boolean>, ok: Boolean) {
    // Unlike the announce helper inside SupportCoffeeSheet, there is no app-directory message
    // here: ok=true always shows qrSaved.
    saving.value = false
    toast(context, if (ok) copy.qrSaved else copy.qrSaveFailed)
}
