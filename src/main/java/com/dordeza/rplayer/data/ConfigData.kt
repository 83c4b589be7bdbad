/*
 * App configuration with defaults for every field: version strings, popup limits and interval,
 * feedback settings and a web user-agent string.
 */
package com.dordeza.rplayer.data

data class ConfigData(
    val versions: ConfigVersions = ConfigVersions(),
    val iapLaunchPopupLimit: Int = 4,
    val gradeLimit: Int = 5,
    val iapPopupInterval: Int = 60,
    val feedback: ConfigFeedback = ConfigFeedback(),
    val webviewUA: String = "Mozilla/5.0 (iPhone; CPU iPhone OS 13_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/13.0 Mobile/15E148 Safari/604.1",
)
