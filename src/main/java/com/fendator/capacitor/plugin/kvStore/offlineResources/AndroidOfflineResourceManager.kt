/*
 * Makes a page usable offline by downloading the resources its HTML references into a per-page
 * folder under the app's files directory, then pointing the HTML at the local copies. The folder
 * for a page key is resolved through pagePath, which both downloading and deleting use, so both
 * refuse keys that escape the offline_resources folder.
 */
package com.fendator.capacitor.plugin.kvStore.offlineResources

import com.getcapacitor.Bridge
import com.fendator.capacitor.api.FileDownloader
import com.fendator.capacitor.util.capacitor.getOfflineUrlPrefix
import com.fendator.capacitor.util.crypto.HashUtils
import com.fendator.capacitor.util.system.file.AndroidFileCreator
import com.fendator.capacitor.util.system.file.FileCreator
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class AndroidOfflineResourceManager(
    private val filesDir: File,
    private val fileCreator: FileCreator,
    private val offlineUrlPrefix: String,
    private val resourceUrlScraper: ResourceUrlScraper = CacheableResourceUrlScraper(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : OfflineResourceManager {

    companion object {
        private const val OFFLINE_RESOURCES = "offline_resources"

        fun build(bridge: Bridge, fileCreator: FileCreator = AndroidFileCreator()): OfflineResourceManager {
            return AndroidOfflineResourceManager(
                filesDir = bridge.activity.filesDir,
                fileCreator = fileCreator,
                offlineUrlPrefix = bridge.getOfflineUrlPrefix()
            )
        }
    }

    private val offlineResourcesPath by lazy { fileCreator.getNewFile(filesDir, OFFLINE_RESOURCES) }

    override suspend fun downloadCacheableResources(
        pageKey: String,
        html: String,
        overwriteFiles: Boolean,
        okHttpClient: OkHttpClient
    ): String = withContext(ioDispatcher) {
        // All network and file work runs on ioDispatcher, and when no URLs are found the HTML is
        // returned unchanged.
        val resourceUrls = resourceUrlScraper.findResourceUrls(html)
        if (resourceUrls.isEmpty()) return@withContext html

        var modifiedHtml = html
        val pagePath = pagePath(pageKey)

        for (url in resourceUrls) {
            val hash = HashUtils.sha256Hash(url)
            val extension = ResourceUrlScraper.getFileExtension(url)
            // Hashing the URL gives each resource a stable name, so a second call for the same
            // page finds the earlier file and skips the download unless overwriteFiles is set.
            val filename = "$hash.$extension"
            var file = fileCreator.getNewFile(pagePath, filename)
            if (overwriteFiles || !file.exists()) {
                try {
                    // A null download or any exception skips this URL, so the HTML keeps its
                    // remote address for that resource.
                    val fileData = FileDownloader.downloadFile(url, okHttpClient) ?: continue
                    file = fileCreator.storeInLocalFile(fileData, pagePath, filename)
                } catch (ex: Exception) {
                    continue
                }
            }
            modifiedHtml = modifiedHtml.replace(url, "$offlineUrlPrefix${file.absolutePath}")
        }

        return@withContext modifiedHtml
    }

    override fun deletePageResources(key: String) {
        pagePath(key).deleteRecursively()
    }

    private fun pagePath(pageKey: String): File {
        val basePath = offlineResourcesPath.canonicalFile
        val path = fileCreator.getNewFile(offlineResourcesPath, pageKey)
        val canonicalPath = path.canonicalFile
        // Throws IllegalArgumentException for a key whose canonical path is the base folder itself
        // or lies outside it, such as one built from ".." segments.
        require(canonicalPath != basePath && canonicalPath.toPath().startsWith(basePath.toPath())) {
            "Invalid page key"
        }
        return path
    }
}
