package com.fendator.capacitor

import org.junit.Assert.assertTrue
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
            assertTrue(answer, answer.contains("\"pluginId\":\"$plugin\"") && answer.contains(error))
        }
    }
}
