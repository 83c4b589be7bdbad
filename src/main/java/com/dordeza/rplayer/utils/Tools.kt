package com.dordeza.rplayer.utils

import android.util.Base64
import android.util.Log
import kotlin.random.Random

/** The value of the field called name (the declared name exactly), private ones included. */
fun getValueByName(obj: Any, name: String): Any? {
    val field = obj.javaClass.getDeclaredField(name)
    field.isAccessible = true
    return field.get(obj)
}

fun setValueByName(obj: Any, name: String, value: Any) {
    val field = obj.javaClass.getDeclaredField(name)
    field.isAccessible = true
    field.set(obj, value)
}

/** Stored data: base64EncodeStr and base64DecodeStr are exact inverses. */
fun base64EncodeStr(s: String): String = Base64.encodeToString(s.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)

fun String.base64DecodeStr(): String = String(Base64.decode(this, Base64.NO_WRAP), Charsets.UTF_8)

fun log(msg: Any?) {
    Log.d("RPlayer", msg.toString())
}

/** A non-negative random number, e.g. for a URL's cache-busting parameter. */
fun getRandomInt(): Int = Random.nextInt(Int.MAX_VALUE)
