/*
 * Stores settings as JSON in a folder under the user's home directory.
 */
package com.valmeza.common.store

import java.io.File

class DefTetrisDesktopLocalStore(
    var directory: String = ".tetris",
    filename: String = "settings.json",
) : FileBasedLocalStore() {
    init {
        // The path is built once here, so changing directory later doesn't move the file.
        init(getUserDirectory() + File.separator + filename)
    }

    private fun getUserDirectory(): String {
        // Get user home directory for desktop applications
        return System.getProperty("user.home") + File.separator + directory
    }
}
