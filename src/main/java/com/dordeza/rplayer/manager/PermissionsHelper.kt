/*
 * Requests storage-read permission: READ_EXTERNAL_STORAGE before Android 13, READ_MEDIA_VIDEO from
 * Android 13 on. The callback given to the request is kept by request code. The Activity must
 * forward its onRequestPermissionsResult here for that callback to run.
 */
package com.dordeza.rplayer.manager

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/*
基本用法:
//权限申请类, 持有context
private val permissionHelper = PermissionsHelper(this)

//调用存储权限申请
permissionHelper.requestStoragePermissions {
    //权限回调
}

//在Activity权限回调方法中, 调用权限回调对象
override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
}
*/

class PermissionsHelper(val context: Context) {

    /**
     * Request code that pairs the system result with the stored callback.
     */
    private val storageCode = 100

    /**
     * One callback per code; a new request replaces any pending one.
     */
    private val callMap = HashMap<Int, (Boolean) -> Unit>()

    //权限回调
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        //存储权限
        if (requestCode == storageCode) {
            // Only the first result is checked; an empty array, as when the request is
            // interrupted, counts as denied.
            val allow = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            callMap[storageCode]?.invoke(allow)
        }
    }

    fun hasStoragePermissions(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        else ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
    }

    /*
    存储权限
     */
    fun requestStoragePermissions(call: (Boolean) -> Unit) {
        callMap[storageCode] = call
        val permissions = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        else arrayOf(Manifest.permission.READ_MEDIA_VIDEO)
        // Requires context to be an Activity; the cast throws otherwise.
        ActivityCompat.requestPermissions(context as Activity, permissions, storageCode)
    }
}
