package com.talrario.android.ui

import com.talrario.android.R
import com.talrario.android.data.Graph
import com.talrario.android.data.waitFor
import com.talrario.android.ui.viewmodel.PlansViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class PlansViewModelTest {
    @Test
    fun plansComeFromTheServerAndFallBackToBuiltInOnesWhenItIsDown() {
        val graph = Graph()
        val vm = PlansViewModel(graph.api, graph.context)
        waitFor { !vm.isLoading.value }
        assertEquals(listOf("basic", "standard", "optimal", "professional"), vm.plans.value.map { it.id })
        assertEquals(graph.context.getString(R.string.network_error), vm.error.value)

        BackendStandIn.start().use {
            vm.retry()
            waitFor { !vm.isLoading.value }
            assertNull(vm.error.value)
            assertEquals("professional_year", vm.plans.value.last().id)
            assertEquals(365, vm.plans.value.last().durationDays)
        }
    }
}
