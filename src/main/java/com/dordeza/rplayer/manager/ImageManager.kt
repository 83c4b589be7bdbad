/*
 * Loads bitmaps from local paths or URLs and saves them as JPEG, all on one shared background
 * thread, so saves and loads run in the order they are submitted. Load results reach the caller
 * through onFinish on the given activity's UI thread. An in-memory map keyed by the path or URL
 * string acts as the cache. Network loads write their result into it, but disk loads only read it.
 * The cache and release methods touch the map directly on the caller's thread.
 */
package com.dordeza.rplayer.manager

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/*
图片管理器: 加载/缓存图片
*/
object ImageManager {

    /**
     * Created on first use; with a single worker, every queued task runs one after another.
     */
    private val singleThread = lazy<ExecutorService> { Executors.newSingleThreadExecutor() }
    /**
     * A key mapped to null still counts as cached, so containsKey separates "never loaded" from
     * "load failed".
     */
    private val bitmapCacheMap = LinkedHashMap<String, Bitmap?>()

    /*
    缓存图片到本地
     */
    fun saveImage(bmp: Bitmap, path: String) = singleThread.value.execute {
        // Overwrites the file at JPEG quality 75; errors are printed and dropped, and there is no
        // completion callback.
        try {
            val file = File(path)
            FileOutputStream(file).use { fos ->
                bmp.compress(Bitmap.CompressFormat.JPEG, 75, fos)
                fos.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /*
    加载本地图片, onFinish是回调函数
     */
    fun <T> loadDiskImage(context: Activity, path: String, keyObj: T, onFinish: (Bitmap?, String, T) -> Unit) {
        singleThread.value.execute {
            // A cache hit skips the disk, even when the cached value is null.
            if (bitmapCacheMap.containsKey(path)) {
                context.runOnUiThread {
                    onFinish(bitmapCacheMap[path], path, keyObj)
                }
                return@execute
            }
            var stream: FileInputStream? = null
            try {
                val file = File(path)
                // A missing file reports null and leaves the cache untouched.
                if (!file.exists()) {
                    context.runOnUiThread {
                        onFinish(null, path, keyObj)
                    }
                    return@execute
                }
                stream = FileInputStream(file)
                val bmp = BitmapFactory.decodeStream(stream)
                // The decoded bitmap is passed on but not stored in the cache.
                context.runOnUiThread { onFinish(bmp, path, keyObj) }
            } catch (e: Exception) {
                e.printStackTrace()
                context.runOnUiThread { onFinish(null, path, keyObj) }
            } finally {
                stream?.close()
            }
        }
    }

    /*
    加载网络图片, onFinish是回调函数
     */
    fun <T> loadUrlImage(context: Activity, urlStr: String, keyObj: T, onFinish: (Bitmap?, String, T) -> Unit) {
        singleThread.value.execute {
            // A hit, including a stored null from an earlier failed download, returns without any
            // network access.
            if (bitmapCacheMap.containsKey(urlStr)) {
                context.runOnUiThread {
                    onFinish(bitmapCacheMap[urlStr], urlStr, keyObj)
                }
                return@execute
            }
            var bmp: Bitmap? = null
            try {
                val url = URL(urlStr)
                bmp = url.openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Running in finally caches failures too: a bad URL stores null, so later calls
                // return null at once until releaseBitmapCache clears the map.
                cacheBitmap(bmp, urlStr)
                context.runOnUiThread { onFinish(bmp, urlStr, keyObj) }
            }
        }
    }

    /*
    缓存图片
     */
    fun cacheBitmap(bitmap: Bitmap?, path: String) {
        bitmapCacheMap[path] = bitmap
    }

    /*
    获取缓存图片
    */
    fun getCacheBitmap(path: String): Bitmap? {
        // Returns null both for an absent key and for a key cached as null.
        if (bitmapCacheMap.containsKey(path)) {
            return bitmapCacheMap[path]
        }
        return null
    }

    /*
    清空缓存
     */
    fun releaseBitmapCache() {
        bitmapCacheMap.clear()
    }
}
