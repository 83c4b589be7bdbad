package com.dordeza.rplayer.utils

import android.net.Uri
import android.text.format.Formatter
import com.dordeza.rplayer.MainApplication
import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.manager.FileManager
import com.dordeza.rplayer.manager.VideoInfoManager
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The extension after the last dot, without it; "" when there is none. */
fun String.getFileExt(): String {
    val index = lastIndexOf(".")
    return if (index < 0) "" else substring(index + 1)
}

/** The name without its extension. */
fun getFileName(name: String): String {
    val index = name.lastIndexOf(".")
    return if (index <= 0) name else name.substring(0, index)
}

@JvmName("getFileNameExt")
fun String.getFileName(): String = getFileName(this)

/** The video id of a path or URI: the same on every run, so stored infos, thumbnails and lists join on it. */
fun path2Vid(path: String): String =
    MessageDigest.getInstance("MD5").digest(path.toByteArray()).joinToString("") { "%02x".format(it) }

@JvmName("path2VidExt")
fun String.path2Vid(): String = path2Vid(this)

/** The stored info of the file when there is one, else a new one from the file itself. */
fun fileToVideoInfo(f: File, type: PlayVideoType): VideoInfo {
    val vid = path2Vid(f.absolutePath)
    return VideoInfoManager.getInfo(vid) ?: VideoInfo(
        vid = vid,
        type = type,
        name = f.name,
        ext = f.name.getFileExt(),
        url = f.absolutePath,
        size = f.length(),
        date = f.lastModified(),
        imagePath = FileManager.thumbFolderPath + "/$vid.jpg"
    )
}

@JvmName("fileToVideoInfoExt")
fun File.fileToVideoInfo(type: PlayVideoType): VideoInfo = fileToVideoInfo(this, type)

/** An info for a video at a URL, found on the page webUrl. */
fun urlToVideoInfo(webUrl: String, videoUrl: String, title: String, videoType: PlayVideoType): VideoInfo {
    val vid = path2Vid(videoUrl)
    return VideoInfo(
        vid = vid,
        type = videoType,
        name = title,
        ext = (Uri.parse(videoUrl).lastPathSegment ?: "").getFileExt(),
        url = videoUrl,
        size = 0,
        date = System.currentTimeMillis(),
        imagePath = FileManager.thumbFolderPath + "/$vid.jpg"
    )
}

@JvmName("urlToVideoInfoExt")
fun String.urlToVideoInfo(videoUrl: String, title: String, videoType: PlayVideoType): VideoInfo =
    urlToVideoInfo(this, videoUrl, title, videoType)

/** The second line of a list cell, e.g. "01:02:03  |  1080P  |  1.2 GB". */
fun getVideoSubtitle(info: VideoInfo): String = listOf(
    info.duration.timeFormatted(),
    getVideoQualityString(info.videoWidth, info.videoHeight),
    if (info.size > 0) Formatter.formatShortFileSize(MainApplication.context, info.size) else ""
).filter { it.isNotEmpty() }.joinToString("  |  ")

@JvmName("getVideoSubtitleExt")
fun VideoInfo.getVideoSubtitle(): String = getVideoSubtitle(this)

/** A resolution label from the shorter side, e.g. 1920x1080 gives "1080P"; "" when unknown. */
fun getVideoQualityString(w: Int, h: Int): String {
    val side = minOf(w, h)
    return when {
        side <= 0 -> ""
        side >= 2160 -> "4K"
        side >= 1440 -> "2K"
        else -> "${side}P"
    }
}

/** Milliseconds as "mm:ss", or "h:mm:ss" from an hour on. */
fun timeFormatted(ms: Long): String {
    val seconds = ms / 1000
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%02d:%02d", m, s)
}

@JvmName("timeFormattedExt")
fun Long.timeFormatted(): String = timeFormatted(this)

/** The day of a list group's header. */
fun getDateString(date: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(date))
