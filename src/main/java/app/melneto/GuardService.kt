package app.melneto

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * The foreground service that owns the lock and posts the "held off" notification.
 */
class GuardService : Service() {

    private lateinit var guard: TorchGuard
    /**
     * Last count shown in the notification. The guard reports every state change, but the
     * notification is reposted only when this count moves.
     */
    private var interventions = 0

    override fun onCreate() {
        super.onCreate()
        guard = TorchGuard(this)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // Saved off here too, so the notification's Stop keeps guarding off when the app opens.
            getSharedPreferences("melneto", MODE_PRIVATE).edit().putBoolean("enabled", false).apply()
            stopGuarding()
            return START_NOT_STICKY
        }

        // Post the notification first: startForeground must be called promptly or the
        // system kills the service, and watching the torch is only useful if we live. A repeated
        // start command keeps the count already shown.
        startForeground(NOTIF_ID, buildNotification(interventions))
        // Runs on every start command, including a sticky restart; start() swaps the listener and
        // registers the torch callback only once.
        guard.start { state ->
            if (state.interventions != interventions) {
                interventions = state.interventions
                notificationManager().notify(NOTIF_ID, buildNotification(interventions))
            }
        }

        // After the process is killed the system recreates the service with a null intent, which
        // is not ACTION_STOP, so guarding resumes.
        return START_STICKY
    }

    /** Stop guarding and take the foreground notification down. */
    private fun stopGuarding() {
        guard.stop()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // Also reached after stopGuarding, so guard.stop() may run twice; the second call finds
        // the callback already unregistered.
        guard.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun notificationManager(): NotificationManager =
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Torch lock",
            // Minimal importance: this notification exists to explain the ongoing service,
            // not to interrupt anyone.
            NotificationManager.IMPORTANCE_MIN,
        ).apply {
            description = "Shown while the flashlight is being held off."
            setShowBadge(false)
        }
        notificationManager().createNotificationChannel(channel)
    }

    private fun buildNotification(interventions: Int): Notification {
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, GuardService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )

        // For example, 1 gives "Turned it back off 1 time." and 3 gives "Turned it back off 3
        // times."
        val detail = if (interventions == 0) {
            "Watching. Nothing has tried to turn it on."
        } else {
            "Turned it back off $interventions ${if (interventions == 1) "time" else "times"}."
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_torch_off)
            .setContentTitle("Flashlight held off")
            .setContentText(detail)
            .setContentIntent(openApp)
            .addAction(0, "Stop", stop)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setShowWhen(false)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "torch_lock"
        const val NOTIF_ID = 1
        const val ACTION_STOP = "app.melneto.STOP"

        fun start(context: Context) {
            context.startForegroundService(
                Intent(context, GuardService::class.java),
            )
        }

        fun stop(context: Context) {
            context.startService(
                Intent(context, GuardService::class.java).setAction(ACTION_STOP),
            )
        }
    }
}
