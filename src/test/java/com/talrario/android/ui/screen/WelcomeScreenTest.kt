/*
 * Renders WelcomeScreen under Robolectric with callbacks that only count their calls. It then
 * clicks the buttons by their visible text and checks which of the two counters each click raised.
 */
package com.talrario.android.ui.screen

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WelcomeScreenTest {
    @get:Rule val rule = createComposeRule()
    /**
     * JUnit makes a new test instance for each test method, so both counters start at zero in
     * every test.
     */
    private var shown = 0
    private var skipped = 0

    private fun show() = rule.setContent { WelcomeScreen(onShown = { shown++ }, onSkip = { skipped++ }) }

    @Test
    fun closeAndNotNowFinishTheWelcome() {
        show()
        rule.onNodeWithText("✕").performClick()
        rule.onNodeWithText("Не сейчас").performClick()
        assertEquals(2 to 0, shown to skipped)
    }

    @Test
    fun purchaseSkipsToPlans() {
        show()
        rule.onNodeWithText("Купить подписку").performClick()
        assertEquals(0 to 1, shown to skipped)
    }
}
