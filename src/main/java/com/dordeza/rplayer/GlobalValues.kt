/*
 * Singleton holding app-wide mutable state: load flags, a VIP refresh flag, the database file
 * name, config data and two GLFrameData records.
 */
package com.dordeza.rplayer

import com.dordeza.rplayer.data.ConfigData
import com.dordeza.rplayer.utils.UserDefault

object GlobalValues {

    /** 应用启动后，用户信息是否从服务端加载回来的 **/
    var userInfoIsLoaded = false

    /** 应用启动后，服务端配置信息是否加载回来的 **/
    var configIsLoaded = false

    /** 需要刷新 vip 状态了 **/
    var needRefreshVip = false

    /** 数据库文件名 **/
    val dbFileName: String = "rplayer.db"

    /**
     * Starts from the UserDefault value on first access; MainApplication replaces it after a
     * successful config fetch.
     */
    var configData: ConfigData = UserDefault.configData

    val glEdge_left = GLFrameData()  // GL坐标系统的左边物理位置
    val glEdge_right = GLFrameData() // GL坐标系统的右边物理位置
}
