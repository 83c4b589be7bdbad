/*
 * Enforces a rolling one-hour limit of three feedback sends. Send times are kept as a
 * comma-separated string of milliseconds in UserDefault.feedbackLimit. canSend reads and prunes
 * that list, then either refuses, or appends the current time and saves it, so a passing check
 * already counts as a send.
 */
package com.dordeza.rplayer.activity.sub

import com.dordeza.rplayer.utils.UserDefault

object FeedLimitManager {

    // 获取当前时间戳（毫秒级）
    private fun getCurrentTimestamp(): Long = System.currentTimeMillis()

    // 获取1小时前的时间戳
    private fun getOneHourAgoTimestamp(): Long = getCurrentTimestamp() - 3600 * 1000

    /**
     * 获取并自动清理1小时前的点击记录
     * @return 有效点击时间戳列表
     */
    private fun getAndCleanClickTimes(): List<Long> {
        // 1. 获取原始点击记录
        val rawTimes = UserDefault.feedbackLimit
            ?.takeIf { it.isNotBlank() }
            ?.split(",")
            ?.mapNotNull { it.toLongOrNull() }
            ?.toMutableList()
            ?: mutableListOf()

        // 2. 清理1小时前的旧数据
        val validTimes = rawTimes.filter { it > getOneHourAgoTimestamp() }.toMutableList()

        // 3. 如果有清理掉旧数据，立即更新存储
        if (validTimes.size != rawTimes.size) {
            // The pruned list is written back only when expired entries were dropped.
            saveSendTimes(validTimes)
        }

        return validTimes
    }

    /**
     * 保存发送时间记录
     */
    private fun saveSendTimes(times: List<Long>) {
        val timeString = times.joinToString(",") { it.toString() }
        UserDefault.feedbackLimit = timeString
    }

    /**
     * 检查是否允许发送反馈
     * @return true表示允许发送，false表示超过限制
     */
    fun canSend(): Boolean {
        // 1. 获取并清理旧记录
        val validTimes = getAndCleanClickTimes()

        // 2. 检查是否超过限制
        if (validTimes.size >= 3) {
            // Example: with sends at 10:00, 10:20 and 10:40, a try at 10:50 fails, and a try at
            // 11:01 passes because 10:00 falls outside the window.
            return false
        }

        // 3. 添加当前时间并保存
        val newTimes = validTimes + getCurrentTimestamp()
        // The slot is recorded here, before the caller sends anything.
        saveSendTimes(newTimes)
        return true
    }
}
