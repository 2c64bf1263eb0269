package app.melneto

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * Holds the torch off whenever someone tries to turn it on.
 *
 * A torch-on reported by [CameraManager.registerTorchCallback] is answered with
 * [CameraManager.setTorchMode] off. If another app holds the camera, that call fails with
 * [CameraAccessException] and is retried after [RETRY_DELAY_MS].
 */
class TorchGuard(context: Context) {

    /**
     * Immutable snapshot of what the guard is doing. Changes are made by copying it.
     */
    data class State(
        val enforcing: Boolean = false,
        val interventions: Int = 0,
        val lastInterventionAt: Long = 0L,
        val lastError: String? = null,
        val torchCameraIds: List<String> = emptyList(),
        /**
         * Another app currently holds the camera, so our attempt to turn the torch off failed.
         * The torch is blocked, just not turned back off yet.
         */
        val blockedByOtherApp: Boolean = false,
        /** How long the torch has been held on while blocked, 0 when not blocked. */
        val waitingMs: Long = 0L,
    )

    private var onChange: ((State) -> Unit)? = null
    private var registered = false

    /** Time of the first torch-on this session still being resisted, or 0 when free. */
    private var waitingSince = 0L

    private val appContext = context.applicationContext
    private val cameraManager: CameraManager =
        appContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    /**
     * Main looper: the torch callback is registered on this handler and retries post to it, so
     * both run on the main thread, which is why the retrying set needs no lock.
     */
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    var state = State()
        private set

    private val callback = object : CameraManager.TorchCallback() {
        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
            if (!enabled) {
                // The torch went off, which might be us or might be the blocking app giving
                // the camera up. Either way there's nothing left to retry.
                retrying.remove(cameraId)
                // The wait clock is shared by all cameras, so it resets only when none is still
                // being retried.
                if (retrying.isEmpty()) {
                    waitingSince = 0L
                    if (state.blockedByOtherApp) {
                        update(state.copy(blockedByOtherApp = false, waitingMs = 0L))
                    }
                }
                return
            }

            if (state.enforcing) douse(cameraId)
        }

        override fun onTorchModeUnavailable(cameraId: String) {
            // Usually because another app just opened the camera, which takes the torch with
            // it. This is the earliest warning we get that we can't act on this camera.
            if (!state.enforcing) return
            // Keeps the earliest start when several cameras become unavailable.
            if (waitingSince == 0L) waitingSince = System.currentTimeMillis()
            update(state.copy(blockedByOtherApp = true))
            scheduleRetry(cameraId)
        }
    }

    // Only touched from the handler's thread (the torch callback and the delayed retry),
    // so this set needs no lock.
    private val retrying = HashSet<String>()

    /**
     * IDs of every camera that has a flash unit, or an empty list if they cannot be read.
     */
    fun torchCameraIds(): List<String> = runCatching {
        // Reading IDs or characteristics can throw; any failure yields an empty list, so
        // hasTorch() then reports false. A null FLASH_INFO_AVAILABLE counts as no flash.
        cameraManager.cameraIdList.filter { id ->
            cameraManager.getCameraCharacteristics(id)
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }
    }.getOrDefault(emptyList())

    /** Whether the hardware exposes a torch at all. */
    fun hasTorch(): Boolean = torchCameraIds().isNotEmpty()

    /**
     * Core of the intervention. A torch-on was just observed on [id]; try to turn it off.
     */
    private fun douse(id: String) {
        try {
            cameraManager.setTorchMode(id, false)
            retrying.remove(id)
            // Another camera may still be held, so the block and its clock end only with the last.
            if (retrying.isEmpty()) waitingSince = 0L

            update(
                state.copy(
                    interventions = state.interventions + 1,
                    lastInterventionAt = System.currentTimeMillis(),
                    lastError = null,
                    blockedByOtherApp = retrying.isNotEmpty(),
                    waitingMs = if (retrying.isEmpty()) 0L else state.waitingMs,
                ),
            )
        } catch (e: CameraAccessException) {
            // Another app has the camera open, so the system won't let us change the torch
            // either. The torch itself is blocked; we just can't extinguish it yet.
            Log.w(TAG, "torch held by another app on $id: ${e.describeReason()}", e)
            // For example, first blocked at 10_000 ms and now 12_400 ms gives waitingMs 2_400.
            if (waitingSince == 0L) waitingSince = System.currentTimeMillis()
            update(
                state.copy(
                    blockedByOtherApp = true,
                    waitingMs = System.currentTimeMillis() - waitingSince,
                    lastError = null,
                ),
            )
            scheduleRetry(id)
        } catch (e: IllegalArgumentException) {
            // The camera ID is unknown to the device or has no torch.
            update(
                state.copy(
                    lastError = "This device reports no torch on camera $id.",
                ),
            )
        }
    }

    /** Keep trying to turn the torch off on [id] until it works or enforcing stops. */
    private fun scheduleRetry(id: String) {
        // add() returns false for an ID already queued, so repeated torch-on or unavailable events
        // never start a second retry loop for one camera.
        if (!retrying.add(id)) return
        handler.postDelayed(object : Runnable {
            override fun run() {
                // Turned off while we were waiting: stop spinning.
                if (!state.enforcing) {
                    retrying.remove(id)
                    return
                }
                try {
                    cameraManager.setTorchMode(id, false)
                    retrying.remove(id)
                    if (retrying.isEmpty()) waitingSince = 0L
                    update(
                        state.copy(
                            interventions = state.interventions + 1,
                            lastInterventionAt = System.currentTimeMillis(),
                            blockedByOtherApp = retrying.isNotEmpty(),
                            waitingMs = if (retrying.isEmpty()) 0L else state.waitingMs,
                            lastError = null,
                        ),
                    )
                } catch (e: CameraAccessException) {
                    // Still held. Keep the elapsed clock ticking and look again.
                    update(
                        state.copy(
                            blockedByOtherApp = true,
                            waitingMs = if (waitingSince != 0L) {
                                // waitingSince is shared and may already be 0 after a torch-off
                                // or a stop cleared it; subtracting 0 would report the whole epoch
                                // time as the wait.
                                System.currentTimeMillis() - waitingSince
                            } else {
                                0L
                            },
                        ),
                    )
                    // Reposts this same runnable every RETRY_DELAY_MS while the ID stays in
                    // retrying, so no new loop is started.
                    handler.postDelayed(this, RETRY_DELAY_MS)
                } catch (e: IllegalArgumentException) {
                    // An unknown ID will not start working, so the loop ends here without setting
                    // lastError.
                    retrying.remove(id)
                }
            }
        }, RETRY_DELAY_MS)
    }

    /** The exception's reason code in words, for the log. */
    private fun CameraAccessException.describeReason(): String = when (reason) {
        CameraAccessException.CAMERA_ERROR -> "the camera reported an error"
        CameraAccessException.CAMERA_DISABLED -> "the camera is disabled by policy"
        CameraAccessException.CAMERA_IN_USE -> "the camera is in use"
        CameraAccessException.MAX_CAMERAS_IN_USE -> "too many cameras are open"
        else -> "the camera is unavailable"
    }

    private fun update(s: State) {
        state = s
        // onChange is read when the post runs, so a post still queued after stop() reaches no
        // listener. Listeners run on the main thread and get the snapshot s, not whatever state is
        // current by then.
        handler.post { onChange?.invoke(s) }
    }

    /**
     * Put the torch off and start watching it.
     *
     * Safe to call repeatedly; the callback is registered once and the listener is swapped.
     */
    fun start(listener: (State) -> Unit) {
        // Set before the update below so the new listener receives it.
        onChange = listener
        val ids = torchCameraIds()
        // enforcing is set before registering because registration reports each torch's current
        // state to the callback, which douses only while enforcing.
        update(state.copy(enforcing = true, torchCameraIds = ids, lastError = null))

        if (!registered) {
            runCatching {
                cameraManager.registerTorchCallback(callback, handler)
                // Set only on success, so a later start() tries registering again.
                registered = true
            }.onFailure { error ->
                update(state.copy(lastError = "Could not watch the torch: ${error.message}"))
            }
        }

        // Turn off any torch that is already on.
        ids.forEach { runCatching { cameraManager.setTorchMode(it, false) } }
    }

    fun stop() {
        // A block and its clock belong to this session, so a later start() begins unblocked.
        waitingSince = 0L
        update(state.copy(enforcing = false, blockedByOtherApp = false, waitingMs = 0L))
        if (registered) {
            runCatching { cameraManager.unregisterTorchCallback(callback) }
            // Cleared even when unregistering throws, so a second stop() does not try again.
            registered = false
        }
        onChange = null
    }

    companion object {
        private const val TAG = "TorchGuard"

        /** How long to wait before re-asking once another app is holding the camera. */
        const val RETRY_DELAY_MS = 800L
    }
}
