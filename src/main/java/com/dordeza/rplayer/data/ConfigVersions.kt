/*
 * Holds one version string per named field, each defaulting to "1.0.0", nested inside ConfigData.
 */
package com.dordeza.rplayer.data

data class ConfigVersions(
    val xiaomi: String = "1.0.0",
    val huawei: String = "1.0.0",
    val vivo: String = "1.0.0",
    val oppo: String = "1.0.0",
    val tencent: String = "1.0.0",
    val rongyao: String = "1.0.0",
)
