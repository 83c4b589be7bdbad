/*
 * Runs HTTP requests on a cached thread pool and posts each outcome to the Android main thread.
 * Each request gets a random r query parameter and opens a connection. For POST it writes a UTF-8
 * JSON body, then it reads the reply as UTF-8 text. Status 200–299 calls onSuccess with the body,
 * while other statuses, a failed open or any exception call onError.
 */
package com.dordeza.rplayer.utils

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object HttpRequest {

    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 异步 HTTP(s) 请求（回调在主线程）
     * @param requestUrl 请求地址
     * @param method GET/POST
     * @param body POST body
     * @param onSuccess 成功回调（主线程）
     * @param onError 失败回调（主线程）
     */
    fun request(
            requestUrl: String,
            method: String = "GET",
            body: JSONObject? = null,
            onSuccess: (response: String) -> Unit,
            onError: () -> Unit
    ) {
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                // Adds r with & when the URL already has a query and with ? otherwise, so a?x=1
                // becomes a?x=1&r=<n>.
                val url = if (requestUrl.contains("?")) {
                    "$requestUrl&r=${getRandomInt()}"
                } else {
                    "$requestUrl?r=${getRandomInt()}"
                }
                // Malformed URLs and connections that are not HTTP (a failed cast) become null and
                // are reported through onError.
                val openedConnection = try {
                    URL(url).openConnection() as HttpURLConnection
                } catch (e: Exception) {
                    null
                }
                if (openedConnection == null) {
                    postToMainThread { onError.invoke() }
                    return@execute
                }
                connection = openedConnection

                try {
                    openedConnection.apply {
                        requestMethod = method
                        // Values are in milliseconds: 10 s for each read and 5 s to connect.
                        readTimeout = 10000
                        connectTimeout = 5000
                        if (method == "POST") {
                            // This is set before outputStream is requested, and a POST with no
                            // body sends nothing.
                            doOutput = true
                            if (body != null) {
                                val os = outputStream
                                os.write(body.toString().toByteArray(Charsets.UTF_8))
                                os.flush()
                                os.close()
                            }
                        }
                    }
                    // Reading the status code triggers the request and blocks until the headers
                    // arrive or a timeout throws.
                    val responseCode = openedConnection.responseCode
                    if (responseCode in 200..299) {
                        val response = readStream(openedConnection.inputStream)
                        // A null stream becomes an empty string, so onSuccess never receives null.
                        postToMainThread { onSuccess.invoke(response ?: "") }
                    } else {
                        // 读取错误流后回调失败
                        readStream(openedConnection.errorStream)
                        postToMainThread { onError.invoke() }
                    }
                } catch (e: Exception) {
                    postToMainThread { onError.invoke() }
                }
            } finally {
                // Runs on every path once a connection has been assigned.
                connection?.disconnect()
            }
        }
    }

    /**
     * 关闭内部线程池
     */
    fun shutdown() {
        // Running and queued requests finish, but the executor rejects any later request calls.
        executor.shutdown()
    }

    /**
     * Null input yields null, and use closes the reader after the whole stream is read.
     */
    private fun readStream(inputStream: InputStream?): String? {
        if (inputStream == null) return null
        val reader = BufferedReader(InputStreamReader(inputStream, Charsets.UTF_8))
        return reader.use { it.readText() }
    }

    private fun postToMainThread(runnable: () -> Unit) {
        handler.post(runnable)
    }
}
