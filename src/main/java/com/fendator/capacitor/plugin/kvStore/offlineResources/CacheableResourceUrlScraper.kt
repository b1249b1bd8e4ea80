/*
 * Finds absolute http or https URLs in src or href attributes. It keeps those whose path
 * extension, in any case, is an image, stylesheet, script or font type, each once, in order of
 * first appearance.
 */
package com.fendator.capacitor.plugin.kvStore.offlineResources

class CacheableResourceUrlScraper : ResourceUrlScraper {
    override fun findResourceUrls(html: String): List<String> = ATTRIBUTE_URL.findAll(html)
        .map { it.groupValues[1] }
        .filter { ResourceUrlScraper.getFileExtension(it).lowercase() in CACHEABLE_EXTENSIONS }
        .distinct()
        .toList()

    private companion object {
        val ATTRIBUTE_URL = Regex("""\b(?:src|href)\s*=\s*["'](https?://[^"']+)["']""", RegexOption.IGNORE_CASE)
        val CACHEABLE_EXTENSIONS = setOf(
            "png", "jpg", "jpeg", "gif", "webp", "svg", "bmp", "ico",
            "css", "js",
            "woff", "woff2", "ttf", "otf", "eot"
        )
    }
}
