package com.fendator.capacitor.util.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * Runs a job that writes to shared storage: at once on SDK 29+ or when the permission is granted,
 * else after the user grants it.
 */
class WritePermissionJobExecutor(private val activity: ComponentActivity) {
    fun perform(job: () -> Unit) {
        // From SDK 29, inserting into MediaStore needs no write permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(activity, PERMISSION) == PackageManager.PERMISSION_GRANTED
        ) return job()

        // Declared first so the callback can unregister its own launcher.
        lateinit var launcher: ActivityResultLauncher<String>
        // Registering on the registry directly by key is allowed after the activity has started,
        // unlike registerForActivityResult.
        launcher = activity.activityResultRegistry.register(PERMISSION, ActivityResultContracts.RequestPermission()) { granted ->
            launcher.unregister()
            // If permission is denied, the job never runs and the caller gets no sign of it.
            if (granted) job()
        }
        launcher.launch(PERMISSION)
    }

    private companion object {
        const val PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE
    }
}
