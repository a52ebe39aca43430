/*
 * Renders the account cabinet screen and turns OAuth results into a stored sign-in. The signed-in
 * flag starts from whether TokenStore holds an unexpired access token. A collector then reads the
 * result flow. On Success it saves the tokens, sets the flag and clears the error. Error and
 * Cancelled only set the error text. Provider buttons clear the error before passing a provider id
 * to the launch callback, so a new attempt never shows the previous failure. Once signed in, the
 * provider list is replaced by navigation buttons to the plans, licence and account routes.
 */
package com.talrario.android.cabinet.navigation

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.talrario.android.data.local.TokenStore
import com.talrario.android.ui.oauth.OAuthLauncher
import com.talrario.android.ui.theme.Accent
import com.talrario.android.ui.theme.Background
import com.talrario.android.ui.theme.Error
import com.talrario.android.ui.theme.OnAccent
import com.talrario.android.ui.theme.Surface
import com.talrario.android.ui.theme.TextPrimary
import com.talrario.android.ui.theme.TextSecond
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Log tag for the message written when OAuth tokens are saved.
 */
private const val TAG = "CabinetNavHost"

/** OAuth providers offered for sign-in: the id goes into /auth/oauth/{id}, then the label. */
private val OAUTH_PROVIDERS = listOf("google" to "Google", "yandex" to "Яндекс", "vk" to "VK")

/**
 * Личный кабинет. Без входа предлагает войти через OAuth-провайдера ([onLaunchOAuth] открывает
 * браузер); результат входа приходит из [oauthResult]. Токены успешного входа сохраняются в
 * [tokenStore], после чего приложение считается вошедшим; ошибка или отмена показываются текстом.
 * После входа кабинет ведёт на тарифы, лицензию и экран входа через [navController].
 */
@Composable
fun CabinetNavHost(
    navController: NavHostController,
    tokenStore: TokenStore,
    onLaunchOAuth: (String) -> Unit,
    oauthResult: Flow<OAuthLauncher.OAuthResult> = emptyFlow()
) {
    // This is read once and kept across recompositions. A token that expires while the screen is
    // shown does not turn it back to false. After that, only a Success result changes it.
    var signedIn by remember { mutableStateOf(tokenStore.hasTokens()) }
    // Null hides the red message. Only the OAuth collector and the provider buttons write it.
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on the flow instance, so collection restarts only when a different flow is passed.
    // With the default empty flow the collector ends at once and nothing happens.
    LaunchedEffect(oauthResult) {
        oauthResult.collect { result ->
            when (result) {
                is OAuthLauncher.OAuthResult.Success -> {
                    // Tokens are saved before the flag changes. Anything that reads TokenStore
                    // after the screen shows signed in already sees the new pair.
                    tokenStore.saveTokens(result.accessToken, result.refreshToken, result.expiresIn)
                    Log.i(TAG, "OAuth tokens saved")
                    error = null
                    signedIn = true
                }
                is OAuthLauncher.OAuthResult.Error -> error = result.message
                // Cancellation shows a fixed message; no text comes from the launcher.
                OAuthLauncher.OAuthResult.Cancelled -> error = "Вход отменён"
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .padding(20.dp)
    ) {
        // Pops the cabinet off the back stack. Tokens are left as they are.
        TextButton(onClick = { navController.popBackStack() }) { Text("← Назад", color = TextSecond) }
        Text("Личный кабинет", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(16.dp))
        // The branch follows the remembered flag; TokenStore is not queried again.
        if (signedIn) {
            Text("Вы вошли в аккаунт.", color = Accent, fontSize = 16.sp)
            Spacer(modifier = Modifier.height(12.dp))
            // Each pair is a navigation route and its button label. The routes must match
            // destinations registered on navController's graph.
            listOf("plans" to "Тарифы", "license" to "Лицензия", "auth" to "Аккаунт").forEach { (route, label) ->
                CabinetButton(label, Surface, TextPrimary) { navController.navigate(route) }
            }
        } else {
            Text("Войдите, чтобы управлять подпиской.", color = TextSecond, fontSize = 16.sp)
            Spacer(modifier = Modifier.height(12.dp))
            // One button per OAUTH_PROVIDERS entry. The id (for example "google") is what
            // onLaunchOAuth receives.
            OAUTH_PROVIDERS.forEach { (provider, label) ->
                CabinetButton("Войти через $label", Accent, OnAccent) {
                    error = null
                    onLaunchOAuth(provider)
                }
            }
            // The error is shown only in the signed-out branch, so it disappears once a Success
            // sets the flag.
            error?.let { Text(it, color = Error, fontSize = 14.sp) }
        }
    }
}

/**
 * Full-width button with explicit container and content colours, shared by both branches so their
 * buttons look the same.
 */
@Composable
private fun CabinetButton(label: String, container: Color, content: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        colors = ButtonDefaults.buttonColors(containerColor = container, contentColor = content)
    ) { Text(label) }
}
