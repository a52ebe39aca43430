/*
 * Collects the plan list, the loading flag and the error from PlansViewModel and draws them in one
 * scrolling column. A spinner shows while loading, then the error with a retry button, then one
 * card per plan. The three parts are independent, so they can appear together.
 */
package com.talrario.android.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.talrario.android.data.api.PlanDto
import com.talrario.android.ui.theme.Accent
import com.talrario.android.ui.theme.Background
import com.talrario.android.ui.theme.Error
import com.talrario.android.ui.theme.Surface
import com.talrario.android.ui.theme.TextPrimary
import com.talrario.android.ui.theme.TextSecond
import com.talrario.android.ui.viewmodel.PlansViewModel

/**
 * Список тарифов из PlansViewModel. После ошибки загрузки показывает текст ошибки с кнопкой
 * повтора над встроенными тарифами, которые модель подставляет сама.
 */
@Composable
fun PlansScreen(viewModel: PlansViewModel = hiltViewModel()) {
    val plans by viewModel.plans.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()

    // Scrolling is applied before padding, so the 20 dp padding belongs to the scrolled content
    // and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Background)
            .verticalScroll(rememberScrollState())
            .padding(20.dp)
    ) {
        Text("Тарифы", color = TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(12.dp))
        // The spinner does not replace the list; plans already held stay visible under it.
        if (isLoading) {
            CircularProgressIndicator(color = Accent, modifier = Modifier.align(Alignment.CenterHorizontally))
        }
        error?.let {
            Text(it, color = Error, fontSize = 14.sp)
            // Retry goes straight to the view model; the error text stays until the model clears
            // it.
            TextButton(onClick = viewModel::retry) { Text("Повторить", color = Accent) }
        }
        // Cards appear in the order the list holds them; an empty list draws nothing below the
        // header.
        plans.forEach { PlanCard(it) }
    }
}

/**
 * Draws one plan as a rounded card with its name, a price line and one bullet per feature.
 */
@Composable
private fun PlanCard(plan: PlanDto) {
    // The outer vertical padding spaces the cards apart outside the background, and the inner
    // padding sits inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .background(Surface, RoundedCornerShape(12.dp))
            .padding(16.dp)
    ) {
        Text(plan.name, color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // For example, a plan priced 299 for 30 days reads "299 ₽ за 30 дней".
        Text("${plan.price} ₽ за ${plan.durationDays} дней", color = Accent, fontSize = 16.sp)
        plan.features.forEach { Text("• $it", color = TextSecond, fontSize = 14.sp) }
    }
}
