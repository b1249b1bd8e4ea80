package com.fendator.capacitor.util.capacitor

import com.getcapacitor.Bridge

/**
 * Capacitor's local server serves an absolute file path under this prefix.
 */
fun Bridge.getOfflineUrlPrefix(): String = localUrl + Bridge.CAPACITOR_FILE_START
