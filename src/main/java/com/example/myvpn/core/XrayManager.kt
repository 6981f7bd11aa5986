package com.example.myvpn.core

import android.content.Context
import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.example.myvpn.data.VpnServer
import go.Seq
import java.io.File
import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray
import timber.log.Timber

/**
 * 🚀 XrayManager — обёртка над AndroidLibV2rayLite aar.
 *
 * Использует CoreController из gomobile aar:
 * - CoreController.startLoop(configJson, tunFd) — запускает Xray-core loop
 * - CoreController.stopLoop() — останавливает
 * - Libv2ray.newCoreController(callback) — создаёт контроллер
 * - Libv2ray.initCoreEnv(path, key) — инициализация ядра
 */
class XrayManager(
        private val context: Context,
        private val vpnService: VpnService,
) {
    /**
     * Both fields are null while the core is stopped and are set only by a successful start.
     */
    private var coreController: CoreController? = null
    private var configFile: File? = null

    @Volatile
    var isRunning = false
        private set

    /**
     * Returns (uplink, downlink) byte counters; a missing controller or query failure yields (0,
     * 0).
     */
    fun getStats(): Pair<Long, Long> {
        return try {
            // Трафик (uplink, downlink); без контроллера — нули
            coreController?.let { it.queryStats("", "uplink") to it.queryStats("", "downlink") }
                    ?: (0L to 0L)
        } catch (e: Exception) {
            Timber.e(e, "Error querying stats: ${e.message}")
            0L to 0L
        }
    }

    /**
     * Запускает Xray-core с готовым JSON конфигом.
     *
     * @param tunFd TUN-дескриптор (в ядро не передаётся)
     * @param server данные сервера
     * @param serverIp IP адрес сервера для bypass routing
     */
    fun start(server: VpnServer, tunFd: ParcelFileDescriptor, serverIp: String): Boolean {
        // Repeated calls are a no-op that still report success.
        if (isRunning) {
            Timber.w("Xray already running")
            return true
        }

        Timber.i(
                "Starting Xray core → ${server.address}:${server.port} | tls=${server.security} | net=${server.network}"
        )

        return try {
            // 1. Генерируем полный JSON-конфиг для Xray
            val configJson = XrayConfigGenerator.generateConfig(server, serverIp)

            // 2. Сохраняем конфиг в файл
            configFile = File(context.filesDir, "xray_config.json")
            // The config is written before the core starts and is deleted again by stop.
            configFile!!.writeText(configJson)

            // 3. Инициализация ядра aar
            Seq.setContext(context.applicationContext)
            // The core environment is rooted at filesDir, where the config file was written.
            Libv2ray.initCoreEnv(context.filesDir.absolutePath, "")

            // 4. Создаём контроллер с callback-обработчиком
            coreController = Libv2ray.newCoreController(XrayCallback())

            // 5. Запускаем Xray-core
            coreController?.startLoop(configJson, 0)

            // isRunning is set only after startLoop returns without throwing.
            isRunning = true
            true
        } catch (e: Exception) {
            Timber.e(e, "FAILED to start Xray core: ${e.message}")
            // Releases the config file and controller made so far; isRunning stays false.
            stop()
            false
        }
    }

    fun stop() {
        // Nothing is released unless a start got as far as the config file.
        if (!isRunning && configFile == null) return
        try {
            coreController?.stopLoop()
            Timber.i("Xray core stopped")
        } catch (e: Exception) {
            Timber.e(e, "Error stopping Xray core: ${e.message}")
        } finally {
            // Released even when stopLoop throws, so that a later start runs the core again.
            coreController = null
            configFile?.delete()
            configFile = null
            isRunning = false
        }
    }

    /** Callback-обработчик для CoreCallbackHandler aar. */
    inner class XrayCallback : CoreCallbackHandler {
        override fun startup(): Long {
            Timber.i("Xray core callback: startup")
            // Each callback only logs and returns 0.
            return 0L
        }

        override fun shutdown(): Long {
            Timber.i("Xray core callback: shutdown")
            return 0L
        }

        override fun onEmitStatus(status: Long, msg: String?): Long {
            Timber.d("Xray core status: $status — $msg")
            return 0L
        }
    }
}
