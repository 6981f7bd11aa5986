/*
 * Writes each received string straight into a single string state, replacing the previous value.
 */
package com.example.myvpn.ui.screens

import androidx.compose.runtime.MutableState

private class StateStringSetter(
    private val state: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        state.value = value
    }
}
