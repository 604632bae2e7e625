/*
 * Reads the time State on every call, so "01:23" with "Finish" gives "01:23 Finish".
 */
package us.zoom.zclips.ui

import androidx.compose.runtime.State

/**
 * 获取时间与 Finish 文案拼接文本的回调。
 */
class FinishTimeTextAction(
    private val finishText: String,
    private val time: State<String>
) : () -> String {
    override fun invoke(): String {
        return "${time.value} $finishText"
    }
}
