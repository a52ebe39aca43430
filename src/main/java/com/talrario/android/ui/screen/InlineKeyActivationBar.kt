/*
 * Shows the licence key field and the activate button, and reports the outcome of an activation on
 * a snackbar host placed below them. The caller owns both the key text and the activation state.
 * The bar only forwards edits and taps, and reacts when the state changes.
 */
package com.talrario.android.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Licence key entry for users without a plan: the key field, the activate button and the snackbar
 * that reports the outcome. [activationState] is "idle", "loading", "success" or "error" (as
 * MainViewModel sets it); the bar hosts its own snackbar on [snackbarHostState].
 * Every edit goes to [onKeyChange] as typed; the caller filters it and decides in [onActivate]
 * whether the key is long enough.
 */
@Composable
fun InlineKeyActivationBar(
    licenseKey: String,
    activationState: String,
    snackbarHostState: SnackbarHostState,
    onKeyChange: (String) -> Unit,
    onActivate: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The effect is keyed on the state, so each change into "success" or "error" shows one
    // snackbar, and other values show nothing. A new state cancels the effect, and with it any
    // snackbar still on screen.
    LaunchedEffect(activationState) {
        when (activationState) {
            "success" -> snackbarHostState.showSnackbar("Ключ активирован")
            "error" -> snackbarHostState.showSnackbar("Ключ не принят")
        }
    }
    // While loading, the field and the button are both disabled, so no second activation can start
    // from this bar before the first one has a result.
    val loading = activationState == "loading"
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The capitalization option only sets the keyboard's shift mode; the text that reaches
            // onKeyChange is not changed here. The keyboard's Done key activates the same way the
            // button does.
            OutlinedTextField(
                value = licenseKey,
                onValueChange = onKeyChange,
                modifier = Modifier.weight(1f),
                placeholder = { Text("Ключ лицензии", fontSize = 13.sp) },
                singleLine = true,
                enabled = !loading,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onActivate() })
            )
            Button(
                onClick = onActivate,
                enabled = !loading,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00D97E), contentColor = Color.Black)
            ) {
                Text(if (loading) "…" else "Активировать", fontSize = 13.sp)
            }
        }
        // The host sits under the input row, so the outcome appears just below the field.
        // MainScreen shows its own offer on the same host state, and snackbars on one host show
        // one at a time.
        SnackbarHost(snackbarHostState)
    }
}
