/*
 * Holds the signed-in user's profile for the screens. Login and loadProfile call AuthRepository on
 * viewModelScope, and each success goes through showProfile. showProfile also pushes the profile
 * into SubscriptionManager, so the subscription state follows the latest profile. Only loadProfile
 * failures reach error; logout resets the profile and the subscription at once, without a
 * coroutine.
 */
package com.example.myvpn.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.myvpn.data.AuthManager
import com.example.myvpn.data.model.UserProfile
import com.example.myvpn.data.repository.AuthRepository
import com.example.myvpn.ui.screens.SubscriptionManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val authRepository: AuthRepository,
    private val authManager: AuthManager
) : ViewModel() {
    private val _profile = MutableStateFlow<UserProfile?>(null)
    private val _isLoading = MutableStateFlow(false)
    private val _error = MutableStateFlow<String?>(null)

    val profile: StateFlow<UserProfile?> = _profile
    val isLoading: StateFlow<Boolean> = _isLoading
    val error: StateFlow<String?> = _error

    fun saveToken(accessToken: String, refreshToken: String) {
        // The save runs on viewModelScope, and the caller gets no result or error from it.
        viewModelScope.launch { authRepository.saveToken(accessToken, refreshToken) }
    }

    fun loginWithTelegramToken(token: String, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            // The callbacks run after the repository call returns. A failure with no message falls
            // back to a generic login-error text.
            authRepository.loginWithTelegramToken(token)
                .onSuccess { showProfile(it); onSuccess() }
                .onFailure { onError(it.message ?: "Ошибка входа") }
        }
    }

    fun loadProfile() {
        viewModelScope.launch {
            // The flag drops after either outcome. An old error stays until a later success clears
            // it.
            _isLoading.value = true
            authRepository.getUserProfile()
                .onSuccess { showProfile(it) }
                .onFailure { _error.value = it.message }
            _isLoading.value = false
        }
    }

    /** Every login stores the tokens in both stores, so logout clears both. */
    fun logout() {
        authRepository.logout()
        authManager.clearAuth()
        _profile.value = null
        SubscriptionManager.update(null)
    }

    private fun showProfile(profile: UserProfile) {
        _profile.value = profile
        _error.value = null
        SubscriptionManager.update(profile)
    }
}

class ProfileViewModelFactory(
    private val authRepository: AuthRepository,
    private val authManager: AuthManager
) : ViewModelProvider.Factory {
    /**
     * The factory returns a ProfileViewModel whatever class is requested, hence the unchecked
     * cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ProfileViewModel(authRepository, authManager) as T
}
