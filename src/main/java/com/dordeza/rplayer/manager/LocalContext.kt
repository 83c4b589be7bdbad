/*
 * Holds process-wide mutable state: a list of files and a target path, both starting empty.
 */
package com.dordeza.rplayer.manager

import java.io.File

object LocalContext {
    val moveFiles = mutableListOf<File>()
    var targetPath = ""
}
