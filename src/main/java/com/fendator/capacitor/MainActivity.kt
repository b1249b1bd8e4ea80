/*
 * Registers the key-value store, PDF viewer and image gallery plugins before super.onCreate, where
 * the Capacitor bridge activity builds its bridge from the plugins registered so far.
 */
package com.fendator.capacitor

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.fendator.capacitor.plugin.imageGallery.FendatorImageGallery
import com.fendator.capacitor.plugin.kvStore.FendatorKVStore
import com.fendator.capacitor.plugin.pdfViewer.FendatorPdfViewer

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(FendatorKVStore::class.java)
        registerPlugin(FendatorPdfViewer::class.java)
        registerPlugin(FendatorImageGallery::class.java)
        super.onCreate(savedInstanceState)
    }
}
