/*
 * Starts MainActivity and calls one method of each of the three plugins without options, checking
 * that each answers under its own plugin id with its missing-argument error.
 */
package com.fendator.capacitor

import org.junit.Assert.assertEquals
import org.junit.Test

class StartTest : BridgeTest() {
    @Test
    fun mainActivityStartsAndEachPluginAnswersTheWebPage() {
        start()
        for ((plugin, method, error) in listOf(
            Triple("FendatorKVStore", "getItem", "Key not provided"),
            Triple("FendatorPdfViewer", "launch", "Must provide a url to open"),
            Triple("FendatorImageGallery", "launch", "Must provide images")
        )) {
            val answer = call(plugin, method)
            assertEquals(plugin, answer.getString("pluginId"))
            assertEquals(error, answer.error())
        }
    }
}
