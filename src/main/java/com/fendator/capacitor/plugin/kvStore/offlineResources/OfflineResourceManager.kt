package com.fendator.capacitor.plugin.kvStore.offlineResources

import okhttp3.OkHttpClient

/**
 * Downloads, stores and removes the local copies of resources referenced by a stored page.
 */
interface OfflineResourceManager {
    /**
     * Downloads the cacheable resources referenced in the provided HTML and stores them as local files.
     * Then replaces their URLs in the page's HTML with prefix + local file path.
     * @param pageKey key of page where resources need to be stored
     * @param html html of the page based on which to download resources.
     * @param overwriteFiles whether resources that are already stored are downloaded again.
     * @param okHttpClient client used for the downloads.
     * @return changed HTML of the page.
     */
    suspend fun downloadCacheableResources(
        pageKey: String,
        html: String,
        overwriteFiles: Boolean,
        okHttpClient: OkHttpClient
    ): String

    /**
     * Deletes all stored resources of the page with this key; an invalid key throws rather than
     * deleting outside the resource directory.
     */
    fun deletePageResources(key: String)
}
