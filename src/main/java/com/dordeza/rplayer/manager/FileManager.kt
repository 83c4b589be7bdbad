/*
 * Scans folders for video files and subfolders on a background thread, and deletes, renames and
 * moves files synchronously. getList walks folders on one worker thread and hands the result to
 * the UI thread. It shares checkVideoFile and checkFolder with videoOrFolderFilter, so both apply
 * the same extension list and hidden-name rule. move uses getRenameIfNeed to pick a free name in
 * the target folder, adding a numbered suffix when needed.
 */
package com.dordeza.rplayer.manager

import android.app.Activity
import com.dordeza.rplayer.MainApplication
import com.dordeza.rplayer.utils.getFileExt
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object FileManager {

    /**
     * Created on first access under the app's internal files directory, and mkdir runs only then,
     * so later callers get a path whose folder already exists.
     */
    val thumbFolderPath: String by lazy {
        val folderPath = MainApplication.context.filesDir.absolutePath + "/thumb"
        val folder = File(folderPath)
        if (!folder.exists()) {
            folder.mkdir()
        }
        folderPath
    }

    /**
     * A single worker thread queues getList calls, so scans run one at a time in the order they
     * were submitted.
     */
    private val singleThread: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }

    private val types = listOf("m4a" , "m4v" , "wmv" , "3gp" ,"mp4","mov", "avi", "mkv", "mpeg", "mpg", "flv", "rmvb", "ts", "vob")

    fun getList(context: Activity, folder: File, recursive: Boolean = false, onFinish: (List<File>) -> Unit) {
        singleThread.execute {
            val fileList = mutableListOf<File>()
            try {
                val folderList = mutableListOf(folder)
                // Index loop: folderList grows while it is walked
                var index = 0
                while (index < folderList.size) {
                    val f = folderList[index]
                    // Skips names whose only dot is the first character, such as '.cache'. A name
                    // like 'a.b' passes because its last dot is past index 0.
                    if (!f.name.contains(".") || f.name.lastIndexOf(".") > 0) {
                        f.listFiles()?.let { files ->
                            if (recursive) {
                                fileList.addAll(files.filter { checkVideoFile(it) })
                                folderList.addAll(files.filter { checkFolder(it) })
                            } else {
                                fileList.addAll(files.filter { checkVideoFile(it) })
                                fileList.addAll(files.filter { checkFolder(it) })
                            }
                        }
                    }
                    index++
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Because this runs in finally, onFinish is called on the UI thread even after an
                // exception, with whatever was collected up to that point.
                context.runOnUiThread {
                    onFinish.invoke(fileList)
                }
            }
        }
    }

    private fun checkVideoFile(file: File): Boolean {
        // A file counts as a video only if its name has a dot past index 0 and getFileExt returns
        // a non-empty value found, ignoring case, in types.
        return if (file.isFile && file.name.lastIndexOf(".") > 0) {
            val fileExt = file.name.getFileExt()
            if (fileExt.isNotEmpty()) {
                types.contains(fileExt.lowercase())
            } else {
                false
            }
        } else {
            false
        }
    }

    private fun checkFolder(folder: File): Boolean = if (!folder.isDirectory) {
        false
    } else {
        if (!folder.name.contains(".") || folder.name.lastIndexOf(".") > 0) {
            true
        } else {
            false
        }
    }

    fun videoOrFolderFilter(files: List<File>): List<File> {
        if (files.isEmpty()) return emptyList()

        return files.filter { checkVideoFile(it) || checkFolder(it) }
    }

    fun getAllFilePaths(folder: File): List<String> {
        val list = mutableListOf<File>()
        putFiles(folder, list)
        return list.map { it.absolutePath }
    }

    /**
     * Depth-first: plain files are collected and directories are expanded, while a null listFiles
     * result adds nothing.
     */
    private fun putFiles(file: File, list: MutableList<File>) {
        if (file.isFile) {
            list.add(file)
        } else {
            file.listFiles()?.forEach { putFiles(it, list) }
        }
    }

    fun delete(file: File) {
        if (file.exists()) {
            if (file.isFile) {
                file.delete()
            } else {
                // Children are removed first because a directory must be empty before its own
                // delete can succeed.
                file.listFiles()?.forEach { delete(it) }
            }
            file.delete()
        }
    }

    fun rename(file: File, newName: String) {
        if (!file.exists()) return

        // Keeps the parent path and the original extension. For '/v/clip.mp4' with newName 'b', if
        // getFileExt yields 'mp4', the target is '/v/b.mp4'.
        var newPath = "${file.absolutePath.substring(0, file.absolutePath.lastIndexOf("/") + 1)}$newName"
        val ext = file.name.getFileExt()
        if (ext.isNotEmpty()) {
            newPath += ".$ext"
        }
        file.renameTo(File(newPath))
    }

    fun move(files: List<File>, targetFolder: File) {
        val alreadyFiles = targetFolder.listFiles()?.map { it.name }?.toMutableList() ?: mutableListOf()
        files.forEach { file ->
            val newName = getRenameIfNeed(file.name, alreadyFiles)
            // Recording each chosen name makes later files in the same batch treat it as taken.
            alreadyFiles.add(newName)
            file.renameTo(File("${targetFolder.absolutePath}/$newName"))
        }
    }

    /**
     * Example: for 'a.mp4', with 'a.mp4' and 'a(2).mp4' present, the base is 'a', the extension
     * '.mp4' and the highest number 2, so the result is 'a(3).mp4'. An input of 'a(1).mp4' first
     * has '(1)' stripped, giving the same base.
     */
    private fun getRenameIfNeed(name: String, allNames: List<String>): String {
        if (name !in allNames) return name

        var newName = name
        val dotExt = if (name.contains(".")) {
            newName = name.substring(0, name.lastIndexOf("."))
            name.substring(name.lastIndexOf("."))
        } else ""
        if (newName.endsWith(")")) {
            newName = if (!newName.contains("(")) newName else newName.substring(0, newName.lastIndexOf("("))
        }

        var maxCopyNumber = 0
        allNames.filter { it.startsWith(newName) }
            .map { if (it.contains(".")) it.substring(0, it.lastIndexOf(".")) else it }
            .forEach { file ->
                var pathName = file
                if (pathName.endsWith(")") && pathName.contains("(")) {
                    pathName = pathName.substring(pathName.lastIndexOf("(") + 1, pathName.lastIndexOf(")"))
                    try {
                        val number = pathName.toInt()
                        if (number > maxCopyNumber) {
                            maxCopyNumber = number
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        newName = "$newName(${maxCopyNumber + 1})"
        if (dotExt.isNotEmpty()) newName += dotExt
        return newName
    }

}
