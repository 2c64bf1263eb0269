/*
 * Drives MainActivity and GuardService under Robolectric's stock camera shadow and checks four
 * things: the screen text, the "melneto" preferences, the torch state and the foreground
 * notification. The screen is launched with ActivityScenario and driven through an empty compose
 * rule. Robolectric only records the service intents the app sends, so each test builds
 * GuardService from the recorded intent and delivers later intents by hand with rising start ids.
 * Preferences "enabled", "count" and "last" are shared by the screen, the service and the
 * assertions. A camera must be added before launch, because the screen's first text depends on it.
 */
package app.melneto

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val cameraManager = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Same file and keys the app writes to, which is why the assertions can read "enabled" and
     * "count" straight from it.
     */
    private val prefs = app.getSharedPreferences("melneto", Context.MODE_PRIVATE)

    /** Creates GuardService from the intent the app last sent, as Android would. */
    private fun startSentService(): ServiceController<GuardService> =
        Robolectric.buildService(GuardService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    /**
     * Null once the service has cancelled the notification with NOTIF_ID; the stop tests rely on
     * that.
     */
    private fun notificationText(): String? =
        shadowOf(notifications).getNotification(GuardService.NOTIF_ID)?.extras?.getString(Notification.EXTRA_TEXT)

    /**
     * Reads "last" at call time and formats it as HH:mm:ss in the default locale, so it must be
     * called after the app or the test has stored the timestamp; a missing key formats time 0.
     */
    private fun turnedBackOff(count: Int) =
        "Turned back off $count times · last at " +
            SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(prefs.getLong("last", 0L)))

    /**
     * waitForIdle lets the click's start intent be sent before it is taken from the recorded
     * queue; the returned controller lets tests deliver later commands to the same service.
     */
    private fun startGuarding(): ServiceController<GuardService> {
        cameraManager.addCamera("0", flash = true)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Keep flashlight off").performClick()
        compose.waitForIdle()
        return startSentService()
    }

    @Test
    fun opensWithoutFlashlight() {
        cameraManager.addCamera("0", flash = false)
        ActivityScenario.launch(MainActivity::class.java)
        // Without a flash unit the guard status line is not shown at all.
        compose.onNodeWithText("This device has no flashlight.").assertExists()
        compose.onNodeWithText("Not guarding").assertDoesNotExist()
    }

    @Test
    fun opensWithTorch() {
        cameraManager.addCamera("0", flash = true)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("—").assertExists()
        compose.onNodeWithText("Not guarding").assertExists()
        compose.onNodeWithText("Keep flashlight off").assertExists()
        compose.onNodeWithText("© Jordan Blake 2026/2027").assertExists()
    }

    @Test
    fun startGuardingPutsTheTorchOffAndPostsTheNotification() {
        cameraManager.addCamera("0", flash = true)
        // The torch is already on before guarding starts, so the click itself must switch it off
        // rather than wait for an event.
        cameraManager.setTorchMode("0", true)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Keep flashlight off").performClick()

        compose.onNodeWithText("OFF").assertExists()
        compose.onNodeWithText("Flashlight held off").assertExists()
        compose.onNodeWithText("Nothing has tried to turn it on yet.").assertExists()
        assertTrue(prefs.getBoolean("enabled", false))
        assertFalse(shadowOf(cameraManager).getTorchMode("0"))
        // Starting to guard asks for exactly one permission, the notification permission.
        scenario.onActivity {
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
                shadowOf(it).lastRequestedPermission.requestedPermissions.toList())
        }

        // The service comes from the intent the click sent; its notification has one Stop action
        // on the "Torch lock" channel.
        val notification = shadowOf(startSentService().get()).lastForegroundNotification
        assertEquals("Flashlight held off", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Watching. Nothing has tried to turn it on.", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Stop", notification.actions.single().title)
        assertEquals("Torch lock", notifications.getNotificationChannel(notification.channelId).name)
    }

    @Test
    fun torchTurnedOnIsSwitchedBackOff() {
        startGuarding()
        // Two separate switch-ons, so the count reaches 2 and both the screen and the notification
        // must report 2.
        cameraManager.setTorchMode("0", true)
        cameraManager.setTorchMode("0", true)
        compose.waitForIdle()

        assertFalse(shadowOf(cameraManager).getTorchMode("0"))
        assertEquals(2, prefs.getInt("count", 0))
        compose.onNodeWithText(turnedBackOff(2)).assertExists()
        assertEquals("Turned it back off 2 times.", notificationText())
    }

    @Test
    fun tappingTheRowAgainStopsGuarding() {
        val service = startGuarding()
        compose.onNodeWithText("Keep flashlight off").performClick()
        compose.onNodeWithText("Not guarding").assertExists()

        // Tapping again sends a stop intent rather than only updating the screen; the service sees
        // it only when delivered below as start id 2.
        val stop = shadowOf(app).nextStartedService
        assertEquals(GuardService.ACTION_STOP, stop.action)
        service.withIntent(stop).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(notificationText())
        cameraManager.setTorchMode("0", true)
        compose.waitForIdle()
        // Once stopped, nothing switches the torch back off.
        assertTrue(shadowOf(cameraManager).getTorchMode("0"))
    }

    @Test
    fun notificationStopsGuardingAndOpensTheApp() {
        val service = startGuarding()
        val notification = shadowOf(service.get()).lastForegroundNotification

        // The notification body reopens MainActivity without stopping anything by itself.
        notification.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        // The Stop action's PendingIntent targets the service, so it shows up as the next recorded
        // service intent.
        notification.actions.single().actionIntent.send()
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertNull(notificationText())
        // The app opened later must not find guarding left on.
        assertFalse(prefs.getBoolean("enabled", true))
    }

    @Test
    fun reopenedAppShowsTheSavedCountAndResumesTheService() {
        cameraManager.addCamera("0", flash = true)
        // commit writes synchronously, so the screen reads these values on launch.
        prefs.edit().putBoolean("enabled", true).putInt("count", 3).putLong("last", 1_700_000_000_000L).commit()
        val saved = turnedBackOff(3)
        // With the compose clock held, the assertions see the screen exactly as it was first built
        // from the saved preferences.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Flashlight held off").assertExists()
        compose.onNodeWithText(saved).assertExists()

        // The screen started the service again; a second start command keeps the count shown.
        val service = startSentService()
        cameraManager.setTorchMode("0", true)
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
        service.withIntent(Intent(app, GuardService::class.java)).startCommand(0, 2)
        // The notification counts from this service's own start: the 3 saved turn-offs plus one
        // new one still read "1 time".
        assertEquals("Turned it back off 1 time.", notificationText())
    }

    @Test
    fun serviceRestartedWithNullIntentGuardsAgain() {
        cameraManager.addCamera("0", flash = true)
        // Built with no intent, as when the system restarts a sticky service.
        val service = Robolectric.buildService(GuardService::class.java).create().get()
        // A null intent must still return START_STICKY and start guarding; the next torch
        // switch-on is turned off and counted as 1.
        assertEquals(android.app.Service.START_STICKY, service.onStartCommand(null, 0, 1))
        cameraManager.setTorchMode("0", true)
        compose.waitForIdle()
        assertFalse(shadowOf(cameraManager).getTorchMode("0"))
        assertEquals("Turned it back off 1 time.", notificationText())
    }
}
