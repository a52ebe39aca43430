/*
 * Holds the list of subscription plans, a loading flag and an error message as read-only
 * StateFlows for the UI to collect. Loading starts when the ViewModel is created and again on
 * every retry, and both run the same coroutine in viewModelScope. When the API reports failure,
 * returns no data or throws, the error is set and four built-in 30-day plans replace the list, so
 * the screen still has plans to show.
 */
package com.talrario.android.ui.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.talrario.android.R
import com.talrario.android.data.api.PlanDto
import com.talrario.android.data.api.TalrarioApi
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class PlansViewModel @Inject constructor(
    private val api: TalrarioApi,
    @ApplicationContext private val context: Context
) : ViewModel() {

    private val _plans = MutableStateFlow<List<PlanDto>>(emptyList())
    val plans: StateFlow<List<PlanDto>> = _plans.asStateFlow()

    /**
     * Starts as true so the UI shows loading before the first coroutine has run.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Null means no error, and it is cleared at the start of every load.
     */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    init {
        loadPlans()
    }

    /**
     * Each call launches a new coroutine without cancelling any earlier one, so overlapping
     * retries race and whichever finishes last sets the final state.
     */
    private fun loadPlans() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            try {
                val response = api.getPlans()
                // A success flag with null data still counts as a failure and falls back to the
                // built-in plans.
                if (response.success && response.data != null) {
                    _plans.value = response.data.plans
                } else {
                    // The server's own message is preferred, and the generic network string is
                    // used only when the server sent none.
                    _error.value = response.error ?: context.getString(R.string.network_error)
                    // Fall back to built-in plans
                    _plans.value = getDefaultPlans()
                }
            } catch (e: Exception) {
                // The exception text goes only to logcat, and the user sees the generic network
                // message.
                Log.w("PlansViewModel", "Failed to load plans: ${e.message}")
                _error.value = context.getString(R.string.network_error)
                _plans.value = getDefaultPlans()
            } finally {
                // Runs on success, failure, exception and cancellation, so the loading flag cannot
                // stay stuck at true.
                _isLoading.value = false
            }
        }
    }

    fun retry() {
        loadPlans()
    }

    /**
     * Builds a new list on each call and reads the names from string resources at that moment. A
     * null trafficLimitGb goes with the unlimited feature text on the three higher plans.
     */
    private fun getDefaultPlans(): List<PlanDto> = listOf(
        PlanDto(
            id = "basic",
            name = context.getString(R.string.plan_basic),
            price = 99,
            durationDays = 30,
            maxDevices = 1,
            trafficLimitGb = 200,
            features = listOf(
                context.getString(R.string.plan_feature_device_1),
                context.getString(R.string.plan_feature_traffic_200)
            )
        ),
        PlanDto(
            id = "standard",
            name = context.getString(R.string.plan_standard),
            price = 199,
            durationDays = 30,
            maxDevices = 3,
            trafficLimitGb = null,
            features = listOf(
                context.getString(R.string.plan_feature_device_3),
                context.getString(R.string.plan_feature_unlimited)
            )
        ),
        PlanDto(
            id = "optimal",
            name = context.getString(R.string.plan_optimal),
            price = 299,
            durationDays = 30,
            maxDevices = 5,
            trafficLimitGb = null,
            features = listOf(
                context.getString(R.string.plan_feature_device_5),
                context.getString(R.string.plan_feature_unlimited)
            )
        ),
        PlanDto(
            id = "professional",
            name = context.getString(R.string.plan_professional),
            price = 499,
            durationDays = 30,
            maxDevices = 10,
            trafficLimitGb = null,
            features = listOf(
                context.getString(R.string.plan_feature_device_10),
                context.getString(R.string.plan_feature_unlimited),
                context.getString(R.string.plan_feature_priority)
            )
        )
    )
}
