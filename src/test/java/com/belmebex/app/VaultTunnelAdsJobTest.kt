package com.belmebex.app

import com.belmebex.app.lab.DartUi
import com.belmebex.app.lab.LabDevice
import com.google.android.gms.ads.AdInspectorError
import com.google.android.gms.ads.MobileAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J11, J13 and J14 through MainActivity's channels. */
@RunWith(RobolectricTestRunner::class)
class VaultTunnelAdsJobTest {
    private lateinit var ui: DartUi

    @Before
    fun setUp() {
        LabDevice.install(RuntimeEnvironment.getApplication())
        ui = DartUi()
    }

    @Test
    fun savedLoginsPortsAndSettingsGoThroughTheVault() {
        assertEquals(true, ui.call("vaultSave", "routerKey", " Router A1:FF ", "username", " admin ", "password", " p@ss ").value)
        val saved = ui.call("vaultGet", "routerKey", "router_a1_ff").value as Map<*, *>
        assertEquals(listOf("admin", " p@ss "), listOf(saved["username"], saved["password"]))
        assertEquals(false, ui.call("vaultSave", "routerKey", "router_a1_ff", "username", "x", "password", "").value)
        assertEquals(" p@ss ", (ui.call("vaultGet", "routerKey", "router_a1_ff").value as Map<*, *>)["password"])
        ui.call("vaultDelete", "routerKey", "router_a1_ff")
        assertNull(ui.call("vaultGet", "routerKey", "router_a1_ff").value)

        ui.call("vaultSavePort", "routerKey", "r1", "scheme", "https", "port", 70000)
        assertEquals(mapOf("scheme" to "https", "port" to 65535), ui.call("vaultGetPort", "routerKey", "r1").value)
        for (setting in listOf("AutoSaveEnabled", "SyncToCustomerEnabled")) {
            assertEquals(true, ui.call("is$setting").value)
            ui.call("set$setting", "enabled", false)
            assertEquals(false, ui.call("is$setting").value)
        }
    }

    @Test
    fun theTunnelListenerGetsTheLatestStateThenEveryChangeUntilItCancels() {
        ui.listenToTunnel()
        ui.pump()
        val busy = mapOf("status" to "connecting")
        TunnelStateBus.INSTANCE.publish(busy)
        TunnelStateBus.INSTANCE.publish(mapOf("status" to "connected"))
        ui.pump()
        assertEquals(listOf("idle", "connecting", "connected"), ui.tunnelStates.map { it["status"] })
        ui.cancelTunnel()
        TunnelStateBus.INSTANCE.publish(mapOf("status" to "idle"))
        ui.pump()
        assertEquals(3, ui.tunnelStates.size)
    }

    @Test
    fun theAdInspectorRepliesSuccessOrTheSdksError() {
        val clean = ui.send("openAdInspector", emptyMap<String, Any>())
        assertTrue(MobileAds.closeAdInspector(null))
        assertTrue(clean.done && clean.errorCode == null && clean.value == null)
        val failed = ui.send("openAdInspector", emptyMap<String, Any>())
        MobileAds.closeAdInspector(AdInspectorError(3, "Inspector is already open", "com.google.android.gms.ads"))
        assertEquals(listOf("3", "Inspector is already open", "com.google.android.gms.ads"), listOf(failed.errorCode, failed.errorMessage, failed.errorDetails))
    }
}
