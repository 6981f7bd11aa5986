package com.example.myvpn

import android.app.Application
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

/**
 * Application entry point that sets up Firebase, Crashlytics and Timber before any other component
 * logs.
 */
class MyVpnApplication : Application() {
    override fun onCreate() {
        // Firebase must be initialized before any Crashlytics instance is obtained.
        super.onCreate()

        // 1. Инициализация Firebase
        FirebaseApp.initializeApp(this)

        // 2. Настройка Crashlytics
        // Явно включаем сбор отчетов
        FirebaseCrashlytics.getInstance().apply {
            setCrashlyticsCollectionEnabled(true)
        }

        // 3. Настройка Timber для логирования в Crashlytics
        Timber.plant(CrashlyticsTree())

        // 4. Добавить информацию о сборке для облегчения отладки
        FirebaseCrashlytics.getInstance().apply {
            setCustomKey("app_version", "1.0.0")
            setCustomKey("build_time", "1771445366807")
        }
    }

    /**
     * Дерево логирования, перенаправляющее Timber логи уровня WARN и выше в Firebase Crashlytics.
     */
    class CrashlyticsTree : Timber.Tree() {
        /**
         * Priorities below Log.WARN are dropped, so verbose, debug and info calls produce no
         * output.
         */
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            val crashlytics = FirebaseCrashlytics.getInstance()
            if (priority >= Log.WARN) { // Логируем все сообщения WARN и выше
                // A null tag is rendered as the text "null" by the string template.
                crashlytics.log("$tag: $message")
                t?.let {
                    // Если передано исключение, записываем его для отчета об ошибке
                    crashlytics.recordException(it)
                }
            }
        }
    }
}
