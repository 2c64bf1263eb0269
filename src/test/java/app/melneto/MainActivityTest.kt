package app.melneto

import android.app.Application
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(AndroidJUnit4::class)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val cameraManager = app.getSystemService(CameraManager::class.java)

    private fun addCamera(id: String, flash: Boolean) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        shadowOf(cameraManager).addCamera(id, chars)
    }

    @Test
    fun opensWithoutFlashlight() {
        addCamera("0", flash = false)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("This device has no flashlight.").assertExists()
        compose.onNodeWithText("Not guarding").assertDoesNotExist()
    }

    @Test
    fun opensWithTorch() {
        addCamera("0", flash = true)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("—").assertExists()
        compose.onNodeWithText("Not guarding").assertExists()
        compose.onNodeWithText("Keep flashlight off").assertExists()
    }
}
