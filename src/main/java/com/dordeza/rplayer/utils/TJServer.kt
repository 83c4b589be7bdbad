/*
 * Sends a call to the API host through HttpRequest and unwraps a JSON envelope that has errCode
 * and data fields. Only one success callback runs, picked in the order object, array, boolean. A
 * wrong errCode, missing data, a parse failure or a false boolean goes to onError, and transport
 * failures are passed straight to onError.
 */
package com.dordeza.rplayer.utils

import org.json.JSONArray
import org.json.JSONObject

object TJServer {
    fun request(
        api: String,
        method: String = "GET",
        body: JSONObject? = null,
        successObj: ((JSONObject) -> Unit)? = null,
        successArr: ((JSONArray) -> Unit)? = null,
        successBool: ((Boolean) -> Unit)? = null,
        onError: () -> Unit
    ) {
        // The setting rplayer.api.host points the app at another API host, such as a stand-in.
        val host = System.getProperty("rplayer.api.host", "https://api.service.example")
        // The api path is appended to the host with no separator added, so "/x" gives host + "/x".
        HttpRequest.request (
            host + api,
            method,
            body,
            {
                try {
                    val jObj = JSONObject(it)
                    // getInt throws if errCode is absent or not numeric, and the catch below turns
                    // that into onError.
                    if (jObj.getInt("errCode") == 200 && jObj.has("data")) {
                        // If no success callback was passed, a valid response calls nothing at
                        // all, not even onError.
                        when {
                            successObj != null -> {
                                val data = jObj.getJSONObject("data")
                                successObj(data)
                            }
                            successArr != null -> {
                                val data = jObj.getJSONArray("data")
                                successArr(data)
                            }
                            successBool != null -> {
                                val data = jObj.getBoolean("data")
                                // A false data value is reported as a failure, so successBool only
                                // ever receives true.
                                if (data) {
                                    successBool(data)
                                } else {
                                    onError()
                                }
                            }
                        }
                    } else {
                        onError()
                    }
                } catch (e : Exception) {
                    onError()
                }
            },
            onError
        )
    }
}
