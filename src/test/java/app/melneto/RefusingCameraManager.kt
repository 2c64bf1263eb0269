/*
 * Test shadow that replaces CameraManager wherever a test config installs it, plus an extension
 * that registers cameras. addCamera stores the FLASH_INFO_AVAILABLE flag that setTorchMode checks
 * later. Tests change held and refuseCallbacks between steps, and both are read on every call.
 * callbacks mirrors the registrations that succeed, so report and reportUnavailable reach only
 * listeners that are currently registered.
 */
package app.melneto

import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager

/**
 * Test shadow of CameraManager that refuses the torch as a device does: while another app holds a
 * camera ([held]) setTorchMode fails with CameraAccessException, and on a camera without a flash
 * unit with IllegalArgumentException. It also sends the torch events that Robolectric's shadow
 * never sends, and can refuse registerTorchCallback.
 */
@Implements(CameraManager::class)
class RefusingCameraManager : ShadowCameraManager() {
    /**
     * Checked before the flash check, so a held camera without a flash still fails with
     * CAMERA_IN_USE.
     */
    val held = HashSet<String>()
    var refuseCallbacks = false
    /** Every setTorchMode call, refused or not. */
    var attempts = 0
    private val callbacks = ArrayList<CameraManager.TorchCallback>()

    @Implementation
    override fun setTorchMode(cameraId: String, enabled: Boolean) {
        // Counted before either refusal, so failed calls count too; tests reset it to 0 before
        // measuring.
        attempts++
        if (cameraId in held) throw CameraAccessException(CameraAccessException.CAMERA_IN_USE)
        // A missing key reads as null, and "!= true" treats that as having no flash as well.
        if (getCameraCharacteristics(cameraId).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != true) {
            throw IllegalArgumentException("Camera $cameraId has no flash unit")
        }
        super.setTorchMode(cameraId, enabled)
    }

    @Implementation
    override fun registerTorchCallback(callback: CameraManager.TorchCallback, handler: Handler?) {
        // Throws before anything is recorded, so a refused callback is never reached by report.
        if (refuseCallbacks) throw IllegalStateException("torch service unavailable")
        super.registerTorchCallback(callback, handler)
        // Kept here as well because report has to call these callbacks directly.
        callbacks += callback
    }

    @Implementation
    override fun unregisterTorchCallback(callback: CameraManager.TorchCallback) {
        super.unregisterTorchCallback(callback)
        // After unregistering, a guard that has stopped no longer receives events from report.
        callbacks -= callback
    }

    /** The device reports that the torch on [id] went on or off. */
    fun report(id: String, enabled: Boolean) = callbacks.toList().forEach { it.onTorchModeChanged(id, enabled) }

    /** The device reports that another app took the camera [id], and its torch with it. */
    fun reportUnavailable(id: String) = callbacks.toList().forEach { it.onTorchModeUnavailable(id) }
}

/**
 * Goes through ShadowCameraManager, so it works with both the stock shadow and
 * RefusingCameraManager.
 */
fun CameraManager.addCamera(id: String, flash: Boolean) {
    val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
    shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
    shadowOf(this).addCamera(id, chars)
}
