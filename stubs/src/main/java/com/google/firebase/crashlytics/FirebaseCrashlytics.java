// Stand-in for Firebase Crashlytics (no Firebase project configuration here): keeps the logs,
// custom keys and recorded exceptions in memory and writes them to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;
import com.google.firebase.FirebaseApp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final Map<FirebaseApp, FirebaseCrashlytics> INSTANCES = new ConcurrentHashMap<>();

    public final List<String> logs = new CopyOnWriteArrayList<>();
    public final Map<String, String> customKeys = new ConcurrentHashMap<>();
    public final List<Throwable> recordedExceptions = new CopyOnWriteArrayList<>();
    public volatile boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    /** Needs the default FirebaseApp, so it throws before FirebaseApp.initializeApp. */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCES.computeIfAbsent(FirebaseApp.getInstance(), app -> new FirebaseCrashlytics());
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void log(String message) {
        logs.add(message);
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        // A null throwable is stored and logged here, while the SDK ignores null.
        recordedExceptions.add(throwable);
        Log.w(TAG, "non-fatal recorded", throwable);
    }

    public void setCustomKey(String key, String value) {
        customKeys.put(key, value);
        Log.i(TAG, "key " + key + "=" + value);
    }
}
