package com.belmebex.app

import com.belmebex.app.lab.DartUi
import com.belmebex.app.lab.LabDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var ui: DartUi

    @Before
    fun setUp() {
        LabDevice.install(RuntimeEnvironment.getApplication())
        ui = DartUi()
    }

    @Test
    fun unknownMethodIsNotImplementedAndEmptyHostGetsTheEnginesError() {
        assertTrue(ui.call("noSuchMethod").notImplemented)
        ui.call("startPing", "host", "")
        assertTrue(ui.waitFor({ ui.events.isNotEmpty() }, 5_000))
        assertEquals("Invalid hostname or IP address.", ui.events[0]["message"])
        assertEquals("error", ui.events[0]["type"])
    }
}
