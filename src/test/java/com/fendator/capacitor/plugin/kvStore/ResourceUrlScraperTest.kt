/*
 * Checks the URL scraper on a small HTML sample: which resource URLs it keeps, in what order, and
 * how it reads a file extension from a URL.
 */
package com.fendator.capacitor.plugin.kvStore

import com.fendator.capacitor.plugin.kvStore.offlineResources.CacheableResourceUrlScraper
import com.fendator.capacitor.plugin.kvStore.offlineResources.ResourceUrlScraper
import org.junit.Assert.assertEquals
import org.junit.Test

class ResourceUrlScraperTest {
    @Test
    fun findsTheDistinctHttpResourceUrlsOfCacheableTypes() {
        // Expected result: the upper-case HREF with single quotes is found, the repeated image is
        // listed once, and order follows first appearance. The relative path, the .html and
        // extensionless links and the data-x URL are all left out. The matching of P.JPG shows the
        // type check ignores case, and the fragment stays in the URL.
        val html = """
            <link rel="stylesheet" HREF='https://a.com/s.css?v=2'><script src="http://a.com/app.js"></script>
            <img src="https://a.com/P.JPG#top"><img src="https://a.com/P.JPG#top"><img src="/local.png">
            <a href="https://a.com/page.html">page</a><a href="https://a.com/files">files</a>
            <div data-x="https://a.com/f.woff2"></div>
        """
        assertEquals(
            listOf("https://a.com/s.css?v=2", "http://a.com/app.js", "https://a.com/P.JPG#top"),
            CacheableResourceUrlScraper().findResourceUrls(html)
        )
    }

    @Test
    fun theExtensionLeavesOutQueryAndFragmentAndKeepsItsCase() {
        // Dots in the host, path, query and fragment do not count; only the last path segment's
        // suffix does, with its case kept.
        assertEquals("PnG", ResourceUrlScraper.getFileExtension("https://a.b/c.d/file.PnG?x=1.2#f.g"))
        // A final segment with no dot gives an empty string.
        assertEquals("", ResourceUrlScraper.getFileExtension("https://a.b/c.d/file"))
    }
}
