/*
 * Holds small state-writing callbacks for the token screens: one stores a result and clears a
 * companion value, one ends loading and records an error message, and one truncates typed input
 * and clears any error.
 */
package com.example.myvpn.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.text.take

private class ResultStateUpdater(
    private val target: MutableState<Any?>,
    private val secondary: MutableState<Any?>,
) : (String) -> Unit {
    override fun invoke(token: String) {
        target.value = token
        secondary.value = null
    }
}

private class ErrorStateUpdater(
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(message: String) {
        // An error ends the loading phase along with being recorded.
        loading.value = false
        error.value = message
    }
}

internal class SanitizedTokenUpdater(
    private val input: MutableState<Any?>,
    private val error: MutableState<Any?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        // take(64) keeps at most the first 64 characters, so a 70-character paste stores 64 and
        // shorter input passes unchanged.
        val sanitized = value.take(64)
        input.value = sanitized
        // Any edit clears the earlier error, so it does not outlive new input.
        error.value = null
    }
}
