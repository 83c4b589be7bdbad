/*
 * Converts objects to and from JSON through one shared Gson instance; the reified TypeToken keeps
 * generic type arguments when parsing.
 */
package com.dordeza.rplayer.utils

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object GsonTools {
    val gson = Gson()

    fun object2Json(obj: Any): String {
        return gson.toJson(obj)
    }

    inline fun <reified T> json2Object(json: String): T {
        return gson.fromJson(json, object : TypeToken<T>() {}.type)
    }
}
