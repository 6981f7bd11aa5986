/*
 * Sealed hierarchy with two data-less subclasses, Main and Profile.
 */
package com.example.myvpn.ui.navigation

sealed class Screen {
    class Main : Screen()
    class Profile : Screen()
}
