/*
 * Takes the plugin's store calls and runs them through the repository on a single-worker slice of
 * the IO dispatcher. Each result goes to its callback on that worker, not on the main thread. With
 * handleAssets, setItem stores what the offline manager returns after downloading the page's
 * cacheable resources instead of the raw value, and removeItem deletes those resources first.
 */
package com.fendator.capacitor.plugin.kvStore.viewModel

import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.kvStore.offlineResources.AndroidOfflineResourceManager
import com.fendator.capacitor.plugin.kvStore.offlineResources.OfflineResourceManager
import com.fendator.capacitor.plugin.kvStore.repository.EncryptedKVStoreRepository
import com.fendator.capacitor.plugin.kvStore.repository.EncryptedKVStoreRepository.OperationResult
import com.getcapacitor.Bridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * Runs the store's operations off the main thread, one at a time in call order.
 */
class KVStoreViewModel(
    private val repository: EncryptedKVStoreRepository,
    offlineResourceManager: Lazy<OfflineResourceManager>,
    private val okHttpClient: OkHttpClient
) {
    companion object {
        /**
         * Reuses App's shared OkHttp client, so resource downloads use its cookie jar.
         */
        fun build(bridge: Bridge) = KVStoreViewModel(
            EncryptedKVStoreRepository(bridge.context),
            // Built on first use: the bridge sets the local URL of the offline prefix after it loads its plugins.
            lazy { AndroidOfflineResourceManager.build(bridge) },
            (bridge.activity.application as App).okHttpClient
        )
    }

    private val offlineResourceManager by offlineResourceManager
    /**
     * One worker at a time means a setItem followed by getItem on the same key reads the new
     * value.
     */
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))

    fun removeExpiredEntries() {
        // No callback here, and an exception is not turned into an Error.
        scope.launch { repository.removeExpiredEntries() }
    }

    fun getItem(key: String, callback: (OperationResult) -> Unit) = perform(callback) { repository.getItem(key) }

    fun setItem(
        key: String,
        value: String,
        encrypt: Boolean,
        handleAssets: Boolean,
        overwriteFiles: Boolean,
        expiresAt: Long?,
        callback: (OperationResult) -> Unit
    ) = perform(callback) {
        val storedValue = if (handleAssets) {
            offlineResourceManager.downloadCacheableResources(key, value, overwriteFiles, okHttpClient)
        } else value
        repository.setItem(key, storedValue, encrypt, expiresAt)
    }

    fun hasKey(key: String, callback: (OperationResult) -> Unit) = perform(callback) { repository.hasKey(key) }

    fun removeItem(key: String, handleAssets: Boolean, callback: (OperationResult) -> Unit) = perform(callback) {
        // Resources go first, so an invalid page key rejects before the entry is removed.
        if (handleAssets) offlineResourceManager.deletePageResources(key)
        repository.removeItem(key)
    }

    /**
     * Only Exception is caught; its message, or toString when the message is null, becomes the
     * Error passed to the callback.
     */
    private fun perform(callback: (OperationResult) -> Unit, operation: suspend () -> OperationResult) {
        scope.launch {
            callback(
                try {
                    operation()
                } catch (exception: Exception) {
                    OperationResult.Error(exception.message ?: exception.toString())
                }
            )
        }
    }
}
