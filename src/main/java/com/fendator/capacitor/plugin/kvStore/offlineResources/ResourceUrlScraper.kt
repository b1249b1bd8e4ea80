package com.fendator.capacitor.plugin.kvStore.offlineResources

interface ResourceUrlScraper {
    fun findResourceUrls(html: String): List<String>

    companion object {
        /**
         * The extension of the URL's path, without query or fragment; its case is kept.
         */
        fun getFileExtension(url: String): String =
            url.substringBefore('#').substringBefore('?').substringAfterLast('/').substringAfterLast('.', "")
    }
}
