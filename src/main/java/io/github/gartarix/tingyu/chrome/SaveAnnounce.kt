package io.github.gartarix.tingyu.chrome

import android.content.Context

import androidx.compose.runtime.MutableState

// 保存结果反馈。
internal fun saveAnnounce(
    ok: Boolean,
    context: Context,
    copy: SupportCopy,
    saving: MutableState<Boolean>,
) = supportCoffeeSheetAnnounce(context, copy, saving, ok)
