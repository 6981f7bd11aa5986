/*
 * Drives VpnViewModel on a MainActivity built with Robolectric's ActivityController. It covers the
 * VPN consent step after a picker choice, smart connect's server choice and its failure without
 * login, token refresh when the access token expires, and the error path of a token login. Each
 * test gets a fresh BackendStandIn in @Before. @After tears down the opened activities, drains the
 * main looper and then stops the backend. Started services are read back through startedServer,
 * which checks the action and decodes the server.
 */
package com.example.myvpn.ui.viewmodel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.example.myvpn.MainActivity
import com.example.myvpn.data.AuthManager
import com.example.myvpn.data.VpnServer
import com.example.myvpn.service.VpnService
import com.example.myvpn.stubs.BackendStandIn
import com.example.myvpn.ui.screens.ServiceState
import com.example.myvpn.ui.screens.VpnActionHandler
import com.example.myvpn.ui.screens.VpnState
import com.example.myvpn.ui.screens.toVpnConfig
import com.example.myvpn.waitUntil
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnViewModelTest {
    private lateinit var backend: BackendStandIn

    @Before fun start() {
        backend = BackendStandIn.start()
    }
    @After fun stop() {
        // a live recomposer would keep later compose tests from getting idle
        opened.forEach { it.pause().stop().destroy() }
        // Runs the main-thread work posted while the activities were destroyed, and only then does
        // the backend stop.
        shadowOf(Looper.getMainLooper()).idle()
        backend.stop()
    }
    private val opened = mutableListOf<ActivityController<MainActivity>>()


    /** MainActivity, logged in through the auth deep link when [login], with the servers loaded. */
    private fun activity(login: Boolean = true): MainActivity {
        // Each call adds a user and issues tokens, but the tokens reach the app only when login is
        // true.
        val (access, refresh) = backend.issueTokens(backend.addUser("u@example.com", "U", "u"))
        // With login, the tokens arrive through the auth deep link. Otherwise the link opens the
        // app with no credentials.
        val link = if (login) "myvpn://auth?token=$access&refresh=$refresh" else "myvpn://open"
        // setup() carries the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().also { opened += it }.get()
        // The login also loads the servers, and two entries mark that loading has finished.
        if (login) waitUntil { activity.vpnViewModel.availableConfigs.value.size == 2 }
        return activity
    }

    /**
     * Returns null when no service was started. Each call consumes one intent and fails unless
     * that intent is a connect.
     */
    private fun startedServer(): VpnServer? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.let {
        assertEquals(VpnService.ACTION_CONNECT, it.action)
        Gson().fromJson(it.getStringExtra(VpnService.EXTRA_SERVER), VpnServer::class.java)
    }

    @Test
    fun pickerChoiceAsksConsentAndConnectsOnceGiven() {
        val activity = activity()
        val vm = activity.vpnViewModel
        VpnActionHandler(vm, 1)(false) // smart connect off (on by default)
        vm.toggleVpnConnection(activity)
        // With smart connect off, the toggle only opens the picker and starts nothing.
        assertTrue(vm.showConfigPickerDialog.value)
        assertNull(startedServer())

        val trial = vm.availableConfigs.value[1]
        // Choosing a config closes the picker and sets the selected server, then asks for VPN
        // consent through an activity started for a result.
        vm.onConfigSelected(trial.toVpnConfig())
        assertFalse(vm.showConfigPickerDialog.value)
        assertEquals(trial, vm.selectedServer.value)
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Declining consent must leave the service unstarted.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null)
        assertNull(startedServer())

        // consent given later, now with a selected server: the toggle asks again and connects it
        vm.toggleVpnConnection(activity)
        // Granting consent starts the selected trial server and reports CONNECTING with its name.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        assertEquals("nl-trial", startedServer()?.id)
        assertEquals(VpnState.CONNECTING("Trial Нидерланды"), ServiceState.STATE.value)
    }

    @Test
    fun smartConnectUsesTheBestServerAndReportsFailures() {
        // Consent is reported as already given, so neither smart-connect attempt waits for a
        // consent activity.
        ShadowVpnService.setPrepareResult(null)
        val loggedOut = activity(login = false)
        // Without login, smart connect cannot ask for the best server and ends in this error
        // state.
        loggedOut.vpnViewModel.toggleVpnConnection(loggedOut)
        waitUntil { ServiceState.STATE.value == VpnState.ERROR("Authentication expired") }

        val activity = activity()
        val vm = activity.vpnViewModel
        // The manual selection of index 1 is ignored while smart connect is on. The server started
        // is still "de-1".
        vm.selectServer(vm.availableConfigs.value[1])
        vm.toggleVpnConnection(activity)
        var server: VpnServer? = null
        // The server is captured inside the wait, because startedServer consumes the intent it
        // reads.
        waitUntil { startedServer()?.also { server = it } != null }
        assertEquals("de-1", server?.id)
        assertEquals(VpnState.CONNECTING("Германия"), ServiceState.STATE.value)
    }

    @Test
    fun expiredAccessTokenIsRefreshedForServersAndSmartConnect() {
        ShadowVpnService.setPrepareResult(null)
        val auth = AuthManager(RuntimeEnvironment.getApplication())
        // The tokens go straight into AuthManager, and the activity below opens without the auth
        // link.
        val (access, refresh) = backend.issueTokens(backend.addUser("e@example.com", "E", null))
        auth.saveTokens(access, refresh)
        // The access token is expired before launch, so the first server load has to refresh it.
        backend.expireAccessToken(access)
        val activity = activity(login = false)
        // MainScreen's first load refreshes the token
        waitUntil { activity.vpnViewModel.availableConfigs.value.size == 2 }
        // The refreshed token is expired as well, so smart connect has to refresh again before it
        // can start a server.
        backend.expireAccessToken(auth.getAccessToken())
        activity.vpnViewModel.toggleVpnConnection(activity)
        waitUntil { startedServer() != null }
    }

    @Test
    fun loginWithBadTokenReportsTheError() {
        val vm = activity(login = false).vpnViewModel
        var error: String? = null
        // Sixty-four zeros pass the length check, so the failure must come from the backend.
        // Success writes "success", which would make the assertion fail.
        vm.loginWithToken("0".repeat(64), onSuccess = { error = "success" }, onError = { error = it })
        waitUntil { error != null }
        assertEquals("Token verification failed", error)
    }
}
