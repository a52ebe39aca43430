/*
 * Shows a running hotspot's SSID, password and Wi-Fi QR code beside its switch, all read from
 * HotspotViewModel's flows. Every size is multiplied by scale. The QR matrix is encoded once for
 * each config and drawn cell by cell on a Canvas.
 */
package com.talrario.android.ui.screen

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.talrario.android.ui.theme.TextPrimary
import com.talrario.android.ui.viewmodel.HotspotViewModel

/**
 * What a client needs to join the running hotspot, shown next to the switch that started it: the
 * SSID and password, and the Wi-Fi QR code of [HotspotViewModel.wifiQrString]. Nothing while the
 * hotspot is off.
 */
@Composable
fun HotspotJoinInfo(hotspotVm: HotspotViewModel, scale: Float) {
    val active by hotspotVm.isHotspotActive.collectAsState()
    val config by hotspotVm.hotspotConfig.collectAsState()
    // Returns before drawing anything when the hotspot is off or has no config.
    val shown = config?.takeIf { active } ?: return
    // Keyed on the shown config, so the QR is encoded again only when the config changes; with
    // sizes of 0 the writer keeps the matrix at its natural size.
    val qr = remember(shown) { hotspotVm.wifiQrString()?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, 0, 0) } }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("SSID: ${shown.ssid}", color = TextPrimary, fontSize = (7 * scale).sp)
        Text("Пароль: ${shown.password}", color = TextPrimary, fontSize = (7 * scale).sp)
        if (qr != null) {
            Canvas(Modifier.size((96 * scale).dp).background(Color.White).semantics { contentDescription = "QR-код Wi-Fi" }) {
                // One cell per matrix bit, e.g. a 264 px canvas and a 33-wide matrix gives 8 px
                // cells.
                val cell = size.width / qr.width
                for (y in 0 until qr.height) for (x in 0 until qr.width) {
                    // Only set bits are drawn, in black over the white background.
                    if (qr[x, y]) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
                }
            }
        }
    }
}
