/*
 * Renders the daily usage line, an optional progress bar and an optional network line, centred in
 * one column. TrafficState supplies preformatted strings for the text and raw byte counts for the
 * bar, and all spacing and font sizes scale with the caller's factors.
 */
package com.talrario.android.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talrario.android.domain.model.TrafficState
import com.talrario.android.ui.theme.TextSecond

/**
 * Today's traffic against the daily limit ("12.0 MB / 100.0 MB"), with a bar for the free plan
 * that turns red once the limit is reached; paid plans show "∞" and no bar. [networkEnvInfo]
 * (country, ISP, network) goes underneath when not blank.
 */
@Composable
fun TrafficBar(trafficState: TrafficState, fontScale: Float, spacingScale: Float, networkEnvInfo: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Going over the limit recolours this text on any plan, not only on the free one.
        Text(
            "${trafficState.usedFormatted} / ${trafficState.limitFormatted}",
            color = if (trafficState.isLimitExceeded) Color(0xFFEF4444) else TextSecond,
            fontSize = (12 * fontScale).sp
        )
        // limitBytes > 0 protects the division below. A zero or negative limit shows the text
        // without a bar, even on the free plan.
        if (!trafficState.isPremium && trafficState.limitBytes > 0) {
            Spacer(Modifier.height((4 * spacingScale).dp))
            // progress is a lambda, so the ratio is read at draw time. The ratio is clamped: 12 MB
            // of a 100 MB limit gives 0.12, and 150 MB gives 1.0 instead of running past the end.
            LinearProgressIndicator(
                progress = { (trafficState.usedBytes.toFloat() / trafficState.limitBytes).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(0.6f).height(3.dp),
                color = if (trafficState.isLimitExceeded) Color(0xFFEF4444) else Color(0xFF00D97E),
                trackColor = Color.White.copy(alpha = 0.1f)
            )
        }
        if (networkEnvInfo.isNotBlank()) {
            Spacer(Modifier.height((4 * spacingScale).dp))
            Text(networkEnvInfo, color = TextSecond, fontSize = (10 * fontScale).sp)
        }
    }
}
