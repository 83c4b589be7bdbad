/*
 * Holds the current source, panoramic, 3D and scene settings as mutable fields and derives
 * playback flags from them; several flags compare scene ordinals, so they depend on the declared
 * order of Video3DSceneType.
 */
package com.dordeza.rplayer.data

data class PlayModeData(
    var sourceType: VideoSourceType = VideoSourceType.ThreeD,
    var panoramicType: VideoPanoramicType = VideoPanoramicType.Normal,
    var threedType: Video3DType = Video3DType.Normal,
    var threedSceneType: Video3DSceneType = Video3DSceneType.Normal,
    var panoramicModeType: VideoPanoramicModeType = VideoPanoramicModeType.T360,
) {

    /**
     * Builds a new instance with the same five values, so changing a field on either copy later
     * leaves the other unchanged.
     */
    fun clone(): PlayModeData {
        return PlayModeData(
            sourceType,
            panoramicType,
            threedType,
            threedSceneType,
            panoramicModeType
        )
    }

    fun inGlassesMode(): Boolean {
        return sourceType == VideoSourceType.ThreeD
                || sourceType == VideoSourceType.Panoramic && panoramicType != VideoPanoramicType.Normal
    }

    /**
     * The ordinal test selects Theater, Mars, Ship and Bedroom, the scenes after Outdoors; Cinema,
     * for example, is not panoramic.
     */
    fun isPanoramicMode(): Boolean {
        return sourceType == VideoSourceType.Panoramic
                || sourceType == VideoSourceType.ThreeD && threedSceneType.ordinal > Video3DSceneType.Outdoors.ordinal
    }

    fun is3DFullMode(): Boolean {
        return sourceType == VideoSourceType.ThreeD && threedSceneType == Video3DSceneType.Full
    }

    /**
     * In 3D this is true for Full and for the scenes after Outdoors, so Cinema, LivingRoom and
     * Outdoors give no gyro.
     */
    fun isGyroMode(): Boolean {
        return sourceType == VideoSourceType.Panoramic
                || sourceType == VideoSourceType.ThreeD && (
                threedSceneType == Video3DSceneType.Full
                        || threedSceneType == Video3DSceneType.Theater
                        || threedSceneType == Video3DSceneType.Mars
                        || threedSceneType == Video3DSceneType.Ship
                        || threedSceneType == Video3DSceneType.Bedroom)
    }

    fun isFollowMode(): Boolean {
        return sourceType == VideoSourceType.ThreeD && threedSceneType.ordinal > Video3DSceneType.Outdoors.ordinal
    }

    /**
     * Ordinals after Full cover every scene from Cinema to Bedroom.
     */
    fun isSceneMode(): Boolean {
        return sourceType == VideoSourceType.ThreeD && threedSceneType.ordinal > Video3DSceneType.Full.ordinal
    }

    fun resetToDefault() {
        sourceType = VideoSourceType.ThreeD
        panoramicType = VideoPanoramicType.Normal
        threedType = Video3DType.Normal
        threedSceneType = Video3DSceneType.Normal
        panoramicModeType = VideoPanoramicModeType.T360
    }

}
