/*
 * Shows PlansScreen over a PlansViewModel while no backend answers, then again after a retry once
 * BackendStandIn runs. The first load must list the built-in plans together with the network
 * error. The retry must show the server's plans and clear the error.
 */
package com.talrario.android.ui.screen

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talrario.android.R
import com.talrario.android.data.Graph
import com.talrario.android.data.waitFor
import com.talrario.android.ui.viewmodel.PlansViewModel
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class PlansScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun builtInPlansAndErrorWhileServerIsDownThenServerPlansOnRetry() {
        val graph = Graph()
        val vm = PlansViewModel(graph.api, graph.context)
        val error = graph.context.getString(R.string.network_error)
        rule.setContent { PlansScreen(vm) }
        // Loading ends on failure too, so this waits for the failed first request rather than for
        // data.
        waitFor { !vm.isLoading.value }
        rule.onNodeWithText(error).assertExists()
        listOf("Базовый", "Стандарт", "Оптимальный", "Профи").forEach { rule.onNodeWithText(it).assertExists() }

        // Started only around the retry, so the first load fails and the second one is answered.
        BackendStandIn.start().use {
            rule.onNodeWithText("Повторить").performClick()
            waitFor { !vm.isLoading.value }
            rule.onNodeWithText("Профессиональный на год").assertExists()
            rule.onNodeWithText("4990 ₽ за 365 дней").assertExists()
            rule.onNodeWithText(error).assertDoesNotExist()
        }
    }
}
