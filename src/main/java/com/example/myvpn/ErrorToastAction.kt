/*
 * Callback that shows the given error text in a long toast over the activity, prefixed with a
 * fixed Russian label.
 */
package com.example.myvpn

class ErrorToastAction(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(errorMsg: String) {
        android.widget.Toast.makeText(
                activity,
                "Ошибка: $errorMsg",
                android.widget.Toast.LENGTH_LONG
            )
            .show()
    }
}
