/*
 * Declares a private string constant visible only within this file.
 */
package com.example.myvpn.core

private const val TAG = "XrayManager"
