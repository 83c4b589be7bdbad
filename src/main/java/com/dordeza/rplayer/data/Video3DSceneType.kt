package com.dordeza.rplayer.data

/**
 * Keep this order, because PlayModeData compares ordinals against Full and Outdoors.
 */
enum class Video3DSceneType {
    Normal,    //普通模式
    Full,  //全景模式

    //下面都是场景模式
    Cinema,  //影院
    LivingRoom,    //客厅
    Outdoors, //户外大自然
    Theater,  //剧场
    Mars, //在火星上
    Ship, //海上航行
    Bedroom //在床上
}
