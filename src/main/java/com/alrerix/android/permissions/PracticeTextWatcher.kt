/*
 * Copies the EditText's text into a Compose MutableState after every edit so the practice screen
 * recomposes with it; a null Editable becomes an empty string.
 */
package com.alrerix.android.permissions

import android.text.Editable
import android.text.TextWatcher
import androidx.compose.runtime.MutableState

class PracticeTextWatcher(private val textState: MutableState<String>) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) {
        textState.value = s?.toString().orEmpty()
    }
}
