/*
 * File-system FileCreator: storeInLocalFile creates the directory with its parents if needed and
 * writes the bytes, replacing any existing file of that name.
 */
package com.fendator.capacitor.util.system.file

import java.io.File

class AndroidFileCreator : FileCreator {
    override fun getNewFile(path: String): File = File(path)

    override fun getNewFile(parent: File, subPath: String): File = File(parent, subPath)

    override fun storeInLocalFile(bytes: ByteArray, directory: File, filename: String): File {
        directory.mkdirs()
        return File(directory, filename).apply { writeBytes(bytes) }
    }
}
