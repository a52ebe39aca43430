/*
 * Robolectric smoke test that the app boots with its own Application subclass and resolves its own
 * string resources.
 */
package com.talrario.android

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsWithItsOwnApplicationAndResources() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is TalrarioApplication)
        // This pins the exact text of the reconnecting string, so editing that resource breaks the
        // test.
        assertEquals("Переподключение", app.getString(R.string.reconnecting))
    }
}
