package com.example.myvpn.utils

import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/**
 * Utility for reporting non-fatal errors and logs to Firebase Crashlytics.
 */
object CrashReporter {

    /**
     * Resolved on first use, so a reporter call made before Firebase is set up fails inside the
     * try blocks below instead of when the object loads.
     */
    private val crashlytics by lazy {
        FirebaseCrashlytics.getInstance()
    }

    /**
     * Log a message that will show up in crash reports.
     * Logs are kept for tracking crash context.
     *
     * @param message The message to log
     */
    fun logMessage(message: String) {
        try {
            crashlytics.log(message)
        } catch (e: Exception) {
            // Reporting failures are ignored
        }
    }

    /**
     * Log a non-fatal error/exception to Crashlytics.
     * This will show up in the Firebase console as a non-fatal event.
     *
     * @param message The error message
     * @param throwable The exception to report (optional)
     */
    fun logError(message: String, throwable: Throwable? = null) {
        // Logged locally before the try, so the message still reaches Timber when Crashlytics
        // throws.
        Timber.e(throwable, message)
        try {
            crashlytics.log("ERROR: $message")
            // With no throwable, only the breadcrumb line is sent and no non-fatal event is
            // recorded.
            throwable?.let {
                crashlytics.recordException(it)
            }
        } catch (e: Exception) {
            // Reporting failures are ignored
        }
    }

    /**
     * Set a custom key-value pair that will be sent with crash reports.
     *
     * @param key The key name
     * @param value The value
     */
    fun setCustomKey(key: String, value: String) {
        try {
            crashlytics.setCustomKey(key, value)
        } catch (e: Exception) {
            // Reporting failures are ignored
        }
    }
}
