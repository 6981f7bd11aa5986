package com.example.myvpn

import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.example.myvpn.data.dao.AppDatabase
import com.example.myvpn.service.VpnService
import com.example.myvpn.shadows.FakeAndroidKeyStore
import com.example.myvpn.shadows.ShadowTProxyService
import com.example.myvpn.shadows.ShadowVpnServiceBuilder
import com.example.myvpn.ui.screens.ServiceState
import com.example.myvpn.ui.screens.SubscriptionManager
import com.example.myvpn.ui.screens.VpnState
import libv2ray.Libv2ray
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import timber.log.Timber

/**
 * Runs in Robolectric before each test's application starts: installs the keystore stand-in and
 * resets the process-wide state that one test could leave to the next.
 */
class TestEnvironmentSetup : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        FakeAndroidKeyStore.install()
        // Trees planted earlier in the process would otherwise stay, so log lines would go through
        // every earlier test's trees.
        Timber.uprootAll()
        // These holders are static and outlive each test's application, so every one of them is
        // put back to its starting value.
        ServiceState.STATE.value = VpnState.DISCONNECTED
        SubscriptionManager.update(null)
        VpnService.isConnected = false
        ShadowTProxyService.reset()
        ShadowVpnServiceBuilder.reset()
        Libv2ray.reset()
        // lifecycle keeps the first Application in a static factory: view models would get an earlier test's app
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // and Room's singleton an earlier test's database
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
