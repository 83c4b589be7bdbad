/*
 * Exposes persisted app settings as typed properties of one singleton. Every getter and setter
 * delegates straight to PreferencesTools under a fixed string key, passing a default alongside the
 * key for reads. No field here holds a value, so every access goes back to PreferencesTools, and
 * setters store what they are given without range checks. Object-valued settings go through
 * getObject/setObject, while strings, ints, floats and booleans use the matching typed call. The
 * key string, not the property name, decides which stored value is reached, so changing a key
 * leaves earlier saved values unread.
 */
package com.dordeza.rplayer.utils

import com.dordeza.rplayer.activity.PlayerActivity
import com.dordeza.rplayer.data.ConfigData
import com.dordeza.rplayer.data.PlayModeData
import com.dordeza.rplayer.manager.UserManager

/**
 * Being an object, it has one instance and no state of its own; two readers of the same property
 * both see whatever PreferencesTools returns at that moment.
 */
object UserDefault{

    /**
     * Kotlin evaluates the default argument before the call, so
     * UserManager.getRPlayerDefaultDataStr() runs on every read, even when a value is already
     * stored under rplayerDataKey.
     */
    var rplayerData: String
        get() = PreferencesTools.getString("rplayerDataKey", UserManager.getRPlayerDefaultDataStr())
        set(base64Str){
            PreferencesTools.setString("rplayerDataKey",base64Str)
        }
    /**
     * An increment such as videoFinishCount++ becomes two separate calls, a getInt then a setInt,
     * with no locking between them in this object.
     */
    var videoFinishCount:Int
        get() = PreferencesTools.getInt("videoFinishCount",0)
        set(v){
            PreferencesTools.setInt("videoFinishCount",v)
        }
    /**
     * A new UserInfo() is built as the default on every read. Changing fields of the returned
     * object is not written back by anything here; only this setter writes userInfoKey.
     */
    var userInfo:UserInfo
        get() = PreferencesTools.getObject("userInfoKey",UserInfo())
        set(data){
            PreferencesTools.setObject("userInfoKey",data)
        }

    /**
     * Unlike the other object properties, both directions pass through clone(). The setter stores
     * data.clone(), and the getter returns clone() of whatever getObject yields, including the
     * fresh PlayModeData() default.
     */
    var lastPlayModeData:PlayModeData
        get() = PreferencesTools.getObject("lastPlayModeDataKey",PlayModeData()).clone()
        set(data){
            PreferencesTools.setObject("lastPlayModeDataKey",data.clone())
        }
    /**
     * Stored as an Int under "lastSpeed" with default 2; the setter's parameter is written as
     * given.
     */
    var lastSpeed :Int
        get() = PreferencesTools.getInt("lastSpeed", 2)
        set(type){
            PreferencesTools.setInt("lastSpeed", type)
        }

    /**
     * The defaults for lastFov, lastZoom and sceneLight come from PlayerActivity constants, so
     * changing those constants changes what is read whenever the key has no stored value.
     */
    var lastFov :Int
        get() = PreferencesTools.getInt("lastFov", PlayerActivity.FOV_DEFAULT)
        set(value){
            PreferencesTools.setInt("lastFov", value)
        }
    var lastZoom :Int
        get() = PreferencesTools.getInt("lastZoom", PlayerActivity.ZOOM_DEFAULT)
        set(value){
            PreferencesTools.setInt("lastZoom", value)
        }
    var sceneLight :Float
        get() = PreferencesTools.getFloat("sceneLight", PlayerActivity.SCENE_LIGHT)
        set(value){
            PreferencesTools.setFloat("sceneLight", value)
        }
    var displayStyleData:PlayDisplayStyleData
        get() = PreferencesTools.getObject("displayStyleKey",PlayDisplayStyleData())
        set(data){
            PreferencesTools.setObject("displayStyleKey",data)
        }
    var displayFilterData:PlayDisplayFilterData
        get() = PreferencesTools.getObject("displayFilterKey",PlayDisplayFilterData())
        set(data){
            PreferencesTools.setObject("displayFilterKey",data)
        }
    /**
     * Stored under "brightnessKey" with default 1f; nothing here limits the float to any range.
     */
    var brightness:Float
        get() = PreferencesTools.getFloat("brightnessKey",1f)
        set(value){
            PreferencesTools.setFloat("brightnessKey",value)
        }
    var tutorialData:TutorialData
        get() = PreferencesTools.getObject("tutorialKey",TutorialData())
        set(data){
            PreferencesTools.setObject("tutorialKey",data)
        }
    /**
     * Despite its name, this property holds the Boolean itself, stored under the key
     * "allowGyroKey" with default true.
     */
    var allowGyroKey:Boolean
        get() = PreferencesTools.getBoolean("allowGyroKey",true)
        set(value){
            PreferencesTools.setBoolean("allowGyroKey",value)
        }

    var listCellStyle : Int
        get() = PreferencesTools.getInt("listCellStyle", 1)
        set(value) { PreferencesTools.setInt("listCellStyle", value) }

    // setting
    var settingForward : Int
        get() = PreferencesTools.getInt("setting_forward", 15)
        set(value) { PreferencesTools.setInt("setting_forward", value) }

    var settingGlasses : Int
        get() = PreferencesTools.getInt("setting_glasses", 10)
        set(value) { PreferencesTools.setInt("setting_glasses", value) }

    /**
     * Within this settings block, settingWeb, settingShort and settingLow default to false; every
     * other Boolean setting in the block defaults to true.
     */
    var settingProgress : Boolean
        get() = PreferencesTools.getBoolean("setting_progress", true)
        set(value) { PreferencesTools.setBoolean("setting_progress", value) }

    var settingMode : Boolean
        get() = PreferencesTools.getBoolean("setting_mode", true)
        set(value) { PreferencesTools.setBoolean("setting_mode", value) }

    var settingSpeed : Boolean
        get() = PreferencesTools.getBoolean("setting_speed", true)
        set(value) { PreferencesTools.setBoolean("setting_speed", value) }

    var settingFov : Boolean
        get() = PreferencesTools.getBoolean("setting_fov", true)
        set(value) { PreferencesTools.setBoolean("setting_fov", value) }

    var settingTips : Boolean
        get() = PreferencesTools.getBoolean("setting_tips", true)
        set(value) { PreferencesTools.setBoolean("setting_tips", value) }

    var settingHead : Boolean
        get() = PreferencesTools.getBoolean("setting_head", true)
        set(value) { PreferencesTools.setBoolean("setting_head", value) }

    var settingPress : Boolean
        get() = PreferencesTools.getBoolean("setting_press", true)
        set(value) { PreferencesTools.setBoolean("setting_press", value) }

    var settingDoubleTaps : Boolean
        get() = PreferencesTools.getBoolean("setting_double_taps", true)
        set(value) { PreferencesTools.setBoolean("setting_double_taps", value) }

    var settingNod : Int
        get() = PreferencesTools.getInt("setting_nod", 2)
        set(value) { PreferencesTools.setInt("setting_nod", value) }

    var settingWeb : Boolean
        get() = PreferencesTools.getBoolean("setting_web", false)
        set(value) { PreferencesTools.setBoolean("setting_web", value) }

    var settingShort : Boolean
        get() = PreferencesTools.getBoolean("setting_short", false)
        set(value) { PreferencesTools.setBoolean("setting_short", value) }

    var settingLow : Boolean
        get() = PreferencesTools.getBoolean("setting_low", false)
        set(value) { PreferencesTools.setBoolean("setting_low", value) }

    /**
     * settingNod (default 2) and settingNodLevel (default 1) use separate keys, and nothing in
     * this object keeps them consistent with each other.
     */
    var settingNodLevel : Int
        get() = PreferencesTools.getInt("setting_nod_level", 1)
        set(value) { PreferencesTools.setInt("setting_nod_level", value) }

    var settingLook : Boolean
        get() = PreferencesTools.getBoolean("setting_look", true)
        set(value) { PreferencesTools.setBoolean("setting_look", value) }

    var settingLookOri : Int
        get() = PreferencesTools.getInt("setting_look_ori", 1)
        set(value) { PreferencesTools.setInt("setting_look_ori", value) }

    var settingLookDuration : Int
        get() = PreferencesTools.getInt("setting_look_duration", 2)
        set(value) { PreferencesTools.setInt("setting_look_duration", value) }

    /**
     * settingBarAlpha and settingBarScale both default to 100 and are written without clamping.
     */
    var settingBarAlpha : Int
        get() = PreferencesTools.getInt("setting_bar_alpha", 100)
        set(value) { PreferencesTools.setInt("setting_bar_alpha", value) }

    var settingBarScale : Int
        get() = PreferencesTools.getInt("setting_bar_scale", 100)
        set(value) { PreferencesTools.setInt("setting_bar_scale", value) }

    var showHomeTips : Boolean
        get() = PreferencesTools.getBoolean("showHomeTips", true)
        set(value) { PreferencesTools.setBoolean("showHomeTips", value) }

    var showFirstAlert : Boolean
        get() = PreferencesTools.getBoolean("showFirstAlert", true)
        set(value) { PreferencesTools.setBoolean("showFirstAlert", value) }

    /**
     * An install that has never written privacyVerKey reads 0.
     */
    var privacyVer : Int
        get() = PreferencesTools.getInt("privacyVerKey", 0)
        set(value) { PreferencesTools.setInt("privacyVerKey", value) }


    var showWebTips : Boolean
        get() = PreferencesTools.getBoolean("showWebTips", true)
        set(value) { PreferencesTools.setBoolean("showWebTips", value) }

    /**
     * appLaunchCount, lastReviewCount and reviewAlertCount each start at 0 and are stored
     * independently, so any relation between them must be kept by their callers.
     */
    var appLaunchCount : Int
        get() = PreferencesTools.getInt("appLaunchCount", 0)
        set(value) { PreferencesTools.setInt("appLaunchCount", value) }

    var hasReviewed : Boolean
        get() = PreferencesTools.getBoolean("hasReviewed", false)
        set(value) { PreferencesTools.setBoolean("hasReviewed", value) }

    var lastReviewCount : Int
        get() = PreferencesTools.getInt("lastReviewCount", 0)
        set(value) { PreferencesTools.setInt("lastReviewCount", value) }

    var reviewAlertCount : Int
        get() = PreferencesTools.getInt("reviewAlertCount", 0)
        set(value) { PreferencesTools.setInt("reviewAlertCount", value) }

    /**
     * A new ConfigData() is built as the default on each read, as with the other object-valued
     * properties.
     */
    var configData:ConfigData
        get() = PreferencesTools.getObject("configDataKey",ConfigData())
        set(data){
            PreferencesTools.setObject("configDataKey",data)
        }
    /**
     * ignoreVersions and feedbackLimit default to the empty string. Their contents are opaque
     * strings to this object, and callers decide how to encode and parse them.
     */
    var ignoreVersions: String
        get() = PreferencesTools.getString("ignoreVersionsKey", "")
        set(versions) {
            PreferencesTools.setString("ignoreVersionsKey",versions)
        }

    var feedbackLimit: String
        get() = PreferencesTools.getString("feedbackLimitKey", "")
        set(v) {
            PreferencesTools.setString("feedbackLimitKey",v)
        }

    // WEB 全屏视频广告提示
    var alertWebviewADVideo:Boolean
        get() = PreferencesTools.getBoolean("alertWebviewADVideo", true)
        set(value){
            PreferencesTools.setBoolean("alertWebviewADVideo", value)
        }

    // 是否弹出提示框 浏览器打开网页视频源
    var alertWebviewBlob:Boolean
        get() = PreferencesTools.getBoolean("alertWebviewBlob", true)
        set(value){
            PreferencesTools.setBoolean("alertWebviewBlob", value)
        }

    // 列表任意模式的随机播放开关
    var randomPlay:Boolean
        get() = PreferencesTools.getBoolean("randomPlay", false)
        set(value){
            PreferencesTools.setBoolean("randomPlay", value)
        }

    /**
     * Defaults to true, so the track tips are on until false is written.
     */
    var showTrackTips:Boolean
        get() = PreferencesTools.getBoolean("showTrackTips", true)
        set(value){
            PreferencesTools.setBoolean("showTrackTips", value)
        }

    var subtitleScale:Int
        get() = PreferencesTools.getInt("subtitleScale", 0)
        set(value){
            PreferencesTools.setInt("subtitleScale", value)
        }

    /**
     * subtitlePos defaults to -80, while subtitleScale and subtitleDist default to 0; negative
     * values pass through the Int getters and setters unchanged.
     */
    var subtitlePos:Int
        get() = PreferencesTools.getInt("subtitlePos", -80)
        set(value){
            PreferencesTools.setInt("subtitlePos", value)
        }

    var subtitleDist:Int
        get() = PreferencesTools.getInt("subtitleDist", 0)
        set(value){
            PreferencesTools.setInt("subtitleDist", value)
        }

    /**
     * Defaults to the empty string when no path has been saved.
     */
    var lastLocalPath:String
        get() = PreferencesTools.getString("lastLocalPath", "")
        set(value){
            PreferencesTools.setString("lastLocalPath", value)
        }

    /**
     * The property name is plural but its key is "lastStoragePath", and that key is the one both
     * directions use. The default is an empty list.
     */
    var lastStoragePaths:List<String>
        get() = PreferencesTools.getObject("lastStoragePath",emptyList<String>())
        set(data){
            PreferencesTools.setObject("lastStoragePath",data)
        }

    // 是否开启自动返回归中功能
    var autoRecenter:Boolean
        get() = PreferencesTools.getBoolean("autoRecenter", true)
        set(value){
            PreferencesTools.setBoolean("autoRecenter", value)
        }

    // 是否开启硬解
    var hardware:Boolean
        get() = PreferencesTools.getBoolean("hardware", true)
        set(value){
            PreferencesTools.setBoolean("hardware", value)
        }
}
