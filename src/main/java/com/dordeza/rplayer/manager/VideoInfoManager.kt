/*
 * Keeps a cache of video metadata keyed by vid. The cache is loaded from VideoInfoDB as Gson JSON
 * the first time it is used, and saves write through to the database. loadMetaData answers from
 * the cache when it can. Otherwise it reads duration, size, rotation and a thumbnail on a
 * two-thread pool, first with the platform retriever and then with FFmpeg if that fails. Results
 * are delivered on the Activity's UI thread, where onInfoDone caches the image, optionally
 * persists it, and frees the vid in curTasks. stop shuts the pool down, and the next loadMetaData
 * creates a new one.
 */
package com.dordeza.rplayer.manager

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.google.gson.GsonBuilder
import com.dordeza.rplayer.MainApplication
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.db.VideoInfoDB
import com.dordeza.rplayer.utils.log
import java.io.File
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import wseemann.media.FFmpegMediaMetadataRetriever

object VideoInfoManager {

    /**
     * The same Gson instance writes and reads database rows, and VideoInfoInstanceCreator builds
     * the VideoInfo objects during deserialization.
     */
    private val gson = GsonBuilder().registerTypeAdapter(VideoInfo::class.java, VideoInfoInstanceCreator()).create()

    private val db by lazy {
        return@lazy VideoInfoDB(MainApplication.context)
    }

    /**
     * Built on first access by parsing every stored JSON row; if two rows share a vid, the row
     * read last wins.
     */
    private val videoInfoMap by lazy {
        val map = HashMap<String,VideoInfo>()
        db.getAll().forEach {
            val videoInfo = gson.fromJson(it, VideoInfo::class.java)
            map[videoInfo.vid] = videoInfo
        }
        map
    }

    /**
     * Up to two extractions run at once.
     */
    private var extractPool: ExecutorService = Executors.newFixedThreadPool(2)
    /**
     * Holds the vids whose extraction is queued or running, so repeat requests are dropped until
     * onInfoDone removes the vid.
     */
    private var curTasks = mutableListOf<String>()

    fun hasInfo(vid:String):Boolean{
        return videoInfoMap.containsKey(vid)
    }

    fun getInfo(vid:String):VideoInfo?{
        return videoInfoMap[vid]
    }

    fun getAll():List<VideoInfo> {
        return videoInfoMap.values.toList()
    }

    /**
     * Writes the memory map first, then the database row keyed by vid.
     */
    fun saveInfo(info: VideoInfo){
        videoInfoMap[info.vid] = info
        db.add(info.vid, gson.toJson(info))
    }

    /**
     * Only vids already in the cache lose their thumbnail file and map entry, but the full list is
     * still passed to db.remove.
     */
    fun deleteInfos(vids:List<String>){
        vids.forEach {
            if (videoInfoMap.containsKey(it)){
                val video = videoInfoMap[it]!!
                val imageFile = File(video.imagePath)
                if (imageFile.exists()) FileManager.delete(imageFile)

                videoInfoMap.remove(it)
            }
        }
        db.remove(vids)
    }

    /**
     * A cached vid gets onFinish at once with the cached object, not the passed one. A vid already
     * in flight returns with no callback, so only the first caller's onFinish fires. keyObj is
     * handed back unchanged so the caller can match the result to its request.
     */
    fun <T>loadMetaData(context: Activity, videoInfo: VideoInfo, keyObj: T, autoSave:Boolean, onFinish:(VideoInfo,T)->Unit) {
        if (hasInfo(videoInfo.vid)){
            val info = getInfo(videoInfo.vid)!!
            onFinish(info, keyObj)
            return
        }
        if (curTasks.contains(videoInfo.vid)){
            return
        }

        curTasks.add(videoInfo.vid)
        // A pool closed by stop() rejects new tasks, so a fresh one is made here.
        if (extractPool.isShutdown){
            extractPool = Executors.newFixedThreadPool(2)
        }
        extractPool.execute {
            log("video - ${videoInfo.name}")
            var retriever: MediaMetadataRetriever? = null
            var bitmap: Bitmap? = null
            try {
                retriever = MediaMetadataRetriever()
                if (videoInfo.type == PlayVideoType.Document){
                    retriever.setDataSource(context, Uri.parse(videoInfo.url))
                }else{
                    retriever.setDataSource(videoInfo.url)
                }

                // Keys the retriever cannot read come back null and are stored as 0.
                var duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
                var videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toInt()
                var videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toInt()
                var rotate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)?.toInt()

                videoInfo.duration = duration ?: 0
                videoInfo.videoWidth = videoWidth ?: 0
                videoInfo.videoHeight = videoHeight ?: 0
                videoInfo.rotate = rotate ?: 0

                // Frame times are in microseconds while duration is in milliseconds. For example,
                // 90000 ms gives 30000 × 1000 = 30,000,000 µs, a frame at 30 s. Web and URL types,
                // or an unknown duration, use 1000 µs.
                var seekTime = 1000L
                if (videoInfo.duration > 0 && videoInfo.type != PlayVideoType.Web && videoInfo.type != PlayVideoType.URL){
                    seekTime = ((videoInfo.duration / 3f) * 1000L).toLong()
                }
                // Scaled so that neither side exceeds 320 while keeping the aspect ratio.
                bitmap = retriever.getScaledFrameAtTime(seekTime, MediaMetadataRetriever.OPTION_CLOSEST, 320, 320)
                if (bitmap == null){
                    videoInfo.isFail = true

                    log("error ----- ${videoInfo.name}")
                }
            }catch (e: Exception) {
                e.printStackTrace()
                videoInfo.isFail = true
            } finally {
                // The fallback sits in finally so it covers both a null frame and a thrown
                // exception.
                retriever?.release()
                // Fall back to FFmpeg when the platform retriever could not read the video
                if (videoInfo.isFail){
                    var retrieverFFmpeg: FFmpegMediaMetadataRetriever? = null
                    try {
                        retrieverFFmpeg = FFmpegMediaMetadataRetriever()
                        if (videoInfo.type == PlayVideoType.Document){
                            retrieverFFmpeg.setDataSource(context, Uri.parse(videoInfo.url))
                        }else{
                            retrieverFFmpeg.setDataSource(videoInfo.url)
                        }

                        // Here a missing key makes toLong or toInt throw, which skips the
                        // assignments below and leaves isFail true.
                        val duration = retrieverFFmpeg.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_DURATION).toLong()
                        val videoWidth = retrieverFFmpeg.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH).toInt()
                        val videoHeight = retrieverFFmpeg.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT).toInt()
                        val rotate = retrieverFFmpeg.extractMetadata(FFmpegMediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION).toInt()

                        // The FFmpeg frame comes back at full size, so it is shrunk by hand below.
                        bitmap = retrieverFFmpeg.getFrameAtTime(1000, FFmpegMediaMetadataRetriever.OPTION_CLOSEST)
                        if (bitmap != null){
                            var maxSize = 0
                            if (bitmap!!.width > bitmap!!.height){
                                maxSize = bitmap!!.width
                            }else{
                                maxSize = bitmap!!.height
                            }
                            // For example, 1920×1080 gives a rate of 320/1920 ≈ 0.167, so the
                            // frame becomes 320×180; frames of 320 or smaller are kept as they
                            // are.
                            val rate = 320 / maxSize.toFloat()
                            if (rate < 1){
                                bitmap = Bitmap.createScaledBitmap(bitmap!!, (bitmap!!.width * rate).toInt(), (bitmap!!.height * rate).toInt(), true)
                            }
                            // Applies the rotation metadata to the FFmpeg thumbnail.
                            if (rotate > 0){
                                val matrix = Matrix()
                                matrix.postRotate(rotate.toFloat())
                                bitmap = Bitmap.createBitmap(bitmap!!, 0, 0, bitmap!!.width, bitmap!!.height, matrix, true)
                            }
                        }

                        videoInfo.duration = duration
                        videoInfo.videoWidth = videoWidth
                        videoInfo.videoHeight = videoHeight
                        videoInfo.rotate = rotate
                        // Reached only when every FFmpeg read succeeded, even if the frame itself
                        // was null.
                        videoInfo.isFail = false
                    }catch (e: Exception) {
                        e.printStackTrace()
                    } finally {
                        retrieverFFmpeg?.release()
                        // Posts the callbacks whether or not the fallback succeeded.
                        context.runOnUiThread {
                            onInfoDone(videoInfo, bitmap, autoSave)
                            onFinish(videoInfo, keyObj)
                        }
                    }
                }else{
                    context.runOnUiThread {
                        onInfoDone(videoInfo, bitmap, autoSave)
                        onFinish(videoInfo, keyObj)
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread. The bitmap is always cached in memory, but the image file and
     * database row are written only with autoSave. Removing the vid lets an unsaved video be
     * extracted again.
     */
    private fun onInfoDone(info: VideoInfo, bmp: Bitmap?, autoSave:Boolean){
        bmp?.let {
            ImageManager.cacheBitmap(it, info.imagePath)
            if (autoSave) ImageManager.saveImage(it, info.imagePath)
        }
        if (autoSave) saveInfo(info)
        if (curTasks.contains(info.vid)) curTasks.remove(info.vid)
    }

    /**
     * shutdownNow drops queued extractions, so their callbacks never fire.
     */
    fun stop(){
        if (!extractPool.isShutdown){
            extractPool.shutdownNow()
            curTasks.clear()
        }
    }

    fun clearAll(){
        db.clearAllData()
        videoInfoMap.clear()
    }
}
