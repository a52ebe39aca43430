/*
 * Holds the user's settings as an immutable data class whose defaults give the first-run state, so
 * changes are made by copying with updated fields.
 */
package com.talrario.android.ui.viewmodel

import com.talrario.android.domain.model.VpnProtocol

data class AppSettings(
    val selectedProtocol: VpnProtocol = VpnProtocol.AUTO,
    val splitTunnelingEnabled: Boolean = true,
    val alwaysOnEnabled: Boolean = false,
    val killSwitchEnabled: Boolean = false,
    val autoConnectEnabled: Boolean = false,
    val language: String = "ru",
    // Фон приложения
    val bgMode: String = "matrix",
    // Выбранный сервер или "auto"
    val selectedServer: String = "auto",
    val forceLandscape: Boolean = false,
)
