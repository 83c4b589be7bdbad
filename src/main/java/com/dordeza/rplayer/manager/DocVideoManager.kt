/*
 * Lets the user pick a video through the system document picker and turns the returned content Uri
 * into a VideoInfo. pick starts the picker with REQUEST_CODE_VIDEO_PICK, and the activity must
 * hand the returned Intent to result. result either returns cached info keyed by the vid derived
 * from the Uri string, or builds a new Document entry and has its metadata loaded. The callback
 * receives null when there is no Uri, no document file, or the metadata load fails.
 */
package com.dordeza.rplayer.manager

import android.app.Activity
import android.content.Intent

import androidx.documentfile.provider.DocumentFile

import com.dordeza.rplayer.data.PlayVideoType
import com.dordeza.rplayer.data.VideoInfo
import com.dordeza.rplayer.utils.getFileExt
import com.dordeza.rplayer.utils.path2Vid

object DocVideoManager {
    /**
     * The activity compares this value in its result handling to route the picker's answer to
     * result.
     */
    const val REQUEST_CODE_VIDEO_PICK = 1001

    fun pick(activity: Activity) {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            // 只打开视频类型
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "video/*"
            // 持久化权限标志（用于再次访问）
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivityForResult(intent, REQUEST_CODE_VIDEO_PICK)
    }

    fun result(activity:Activity, data: Intent?,call:(videoInfo: VideoInfo?)->Unit) {

        val uri = data?.data
        if (uri != null) {
            val path = uri.toString()
            // The vid comes from the full Uri string, so picking the same document again reaches
            // the cache below.
            val vid=path2Vid(path)
            // A cached vid returns at once, without building a new entry or taking the persistable
            // permission again.
            if(VideoInfoManager.hasInfo(vid)){
                call.invoke(VideoInfoManager.getInfo(vid))
                return
            }
            val file:DocumentFile?=DocumentFile.fromSingleUri(activity, uri)
            if(file!=null){
                val name=file.name?:""
                // The name falls back to an empty string, with ext taken from it; size and
                // duration start at 0 and the date is the document's last-modified time.
                val itemInfo= VideoInfo(
                    vid =vid,
                    type = PlayVideoType.Document,
                    name =name,
                    ext = name.getFileExt(),
                    url = path,
                    size = 0,
                    duration = 0,
                    date = file.lastModified(),
                    imagePath =  FileManager.thumbFolderPath+"/$vid.jpg",
                )
                VideoInfoManager.loadMetaData(activity,itemInfo,null,true){loadedInfo,_->
                    if(!loadedInfo.isFail){
                        // Read access is kept only after metadata loads, so url stays openable
                        // after restart.
                        activity.contentResolver.takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                        call.invoke(loadedInfo)
                    } else{
                        call.invoke(null)
                    }
                }
            }else{
                call.invoke(null)
            }
        } else{
            call.invoke(null)
        }
    }
}
