package com.fendator.capacitor.util.system.file

import java.io.File

interface FileCreator {
    fun getNewFile(path: String): File

    fun getNewFile(parent: File, subPath: String): File

    /**
     * Makes the directory when needed and writes the bytes into directory/filename.
     */
    fun storeInLocalFile(bytes: ByteArray, directory: File, filename: String): File
}
