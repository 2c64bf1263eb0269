/*
 * Tests TorchGuard directly and through MainActivity with RefusingCameraManager installed, so
 * setTorchMode can be refused as busy or as having no flash. device.report calls the guard's torch
 * callbacks directly. Retries wait on the main looper and run only when idleFor moves its clock
 * forward by RETRY_DELAY_MS. The tests assert guard.state: blockedByOtherApp, waitingMs and
 * interventions.
 */
package app.melneto

import android.app.Application
import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.melneto.TorchGuard.Companion.RETRY_DELAY_MS
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow

@RunWith(AndroidJUnit4::class)
@Config(shadows = [RefusingCameraManager::class])
class TorchGuardTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * The same shadow instance the app's CameraManager uses, so changes to held and
     * refuseCallbacks reach the guard.
     */
    private val device: RefusingCameraManager = Shadow.extract(cameraManager)

    /**
     * Advances the main looper clock by ms, running every delayed retry due in that time.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun startedGuard(vararg torches: String): TorchGuard {
        torches.forEach { cameraManager.addCamera(it, flash = true) }
        // Started with a no-op listener; these tests read guard.state instead.
        return TorchGuard(app).also { it.start { } }
    }

    @Test
    fun screenWaitsOutAnAppThatHoldsTheCamera() {
        cameraManager.addCamera("0", flash = true)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Keep flashlight off").performClick()
        compose.waitForIdle()

        // The camera is held before the switch-on is reported, so the guard's attempt to turn it
        // off is refused.
        device.held += "0"
        device.report("0", true)
        compose.onNodeWithText("WAIT").assertExists()
        compose.onNodeWithText("Waiting for the camera").assertExists()

        device.held -= "0"
        // One retry delay after the camera is released, the retry succeeds and counts as the first
        // turn-off.
        idleFor(RETRY_DELAY_MS)
        compose.onNodeWithText("OFF").assertExists()
        compose.onNodeWithText("Turned back off 1 time · last at", substring = true).assertExists()
    }

    @Test
    fun screenShowsTheGuardsErrors() {
        cameraManager.addCamera("0", flash = true)
        cameraManager.addCamera("1", flash = false)
        // Registration throws, and the screen shows the exception message after "Could not watch
        // the torch: ".
        device.refuseCallbacks = true
        ActivityScenario.launch(MainActivity::class.java)
        val row = compose.onNodeWithText("Keep flashlight off")
        row.performClick()
        compose.onNodeWithText("Could not watch the torch: torch service unavailable").assertExists()

        // Guarding turned off and on again tries the registration again.
        device.refuseCallbacks = false
        // The first click stops guarding and the second starts it again, which registers the
        // callback anew now that it is allowed.
        row.performClick()
        row.performClick()
        compose.waitForIdle()
        // Camera 1 has no flash, so the guard's switch-off throws IllegalArgumentException, and
        // the screen shows that error.
        device.report("1", true)
        compose.onNodeWithText("This device reports no torch on camera 1.").assertExists()
    }

    @Test
    fun refusedSwitchRetriesInOneLoopPerCameraAndTimesTheWait() {
        val guard = startedGuard("0")
        device.held += "0"
        device.attempts = 0
        device.report("0", true)
        device.report("0", true)
        idleFor(2 * RETRY_DELAY_MS)

        // Two refused switches, then two retries of a single loop.
        assertEquals(4, device.attempts)
        assertTrue(guard.state.blockedByOtherApp)
        // The app reads the wall clock, which Robolectric's looper does not move: the wait is the
        // real time since the first refusal, never the whole epoch.
        assertTrue(guard.state.waitingMs in 0L..60_000L)
        // No switch-off succeeded, so nothing counts as an intervention.
        assertEquals(0, guard.state.interventions)
    }

    @Test
    fun unavailableTorchBlocksAtOnceAndItsRetriesEndWhenGuardingStops() {
        val guard = startedGuard("0")
        device.held += "0"
        device.reportUnavailable("0")
        // Set by the unavailable event alone, before any retry has run.
        assertTrue(guard.state.blockedByOtherApp)

        device.attempts = 0
        idleFor(RETRY_DELAY_MS)
        // One retry after one delay.
        assertEquals(1, device.attempts)
        guard.stop()
        assertFalse(guard.state.blockedByOtherApp)
        // The count stays at 1 over three more delays, so stop cancelled the pending retry and
        // cleared the block.
        idleFor(3 * RETRY_DELAY_MS)
        assertEquals(1, device.attempts)
    }

    @Test
    fun theBlockClearsOnlyOnceNoCameraIsRetried() {
        val guard = startedGuard("0", "1")
        device.held += "0"
        // Camera 0 is refused and starts its retry loop.
        device.report("0", true)
        // Camera 1 goes off at once, then by a retry, while camera 0 is still held.
        device.report("1", true)
        assertTrue(guard.state.blockedByOtherApp)
        device.held += "1"
        // Camera 1 is refused this time; releasing it lets its retry succeed after one delay, but
        // camera 0 still holds the block.
        device.report("1", true)
        device.held -= "1"
        idleFor(RETRY_DELAY_MS)
        assertTrue(guard.state.blockedByOtherApp)

        device.held += "1"
        device.report("1", true)

        // A switch-off event for camera 1 ends its retry; camera 0 is still retrying, so the block
        // stays.
        device.report("1", false)
        assertTrue(guard.state.blockedByOtherApp)
        device.report("0", false)
        // Once camera 0's switch-off event arrives, no camera is left retrying, so the block
        // clears and waitingMs returns to 0 even though both cameras are still held.
        assertFalse(guard.state.blockedByOtherApp)
        assertEquals(0L, guard.state.waitingMs)
    }
}
