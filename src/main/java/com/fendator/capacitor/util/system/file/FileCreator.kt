/*
 * Abstracts creating File objects and writing bytes into a named file in a directory.
 */
package com.fendator.capacitor.util.system.file

import java.io.File

interface FileCreator {
    fun getNewFile(path: String): File

    fun getNewFile(parent: File, subPath: String): File

    fun storeInLocalFile(bytes: ByteArray, directory: File, filename: String): File
}
