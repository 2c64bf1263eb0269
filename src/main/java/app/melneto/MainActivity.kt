/*
 * Shows one screen that turns torch guarding on and off, keeps that choice and the counters in
 * shared preferences, and starts or stops GuardService to match. While the switch is on, the
 * screen also runs its own TorchGuard and copies each State it reports into Compose state. The
 * status circle, the headline, the count line and the error text all redraw from that state. The
 * toggle writes "enabled" before starting or stopping the service, and the service's Stop action
 * writes the same key, so the screen reads the right value when it is next built.
 */
package app.melneto

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Hosts the Compose content inside the app theme; all the screen's behaviour lives in MelneToApp.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MelneToTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    MelneToApp()
                }
            }
        }
    }
}

/**
 * A fixed palette for the screen; MelneToTheme reuses Ground and Ink for the background and text
 * roles.
 */
private val Ink = Color(0xFFE9ECF1)

private val Dim = Color(0xFF8A93A1)

private val Ground = Color(0xFF0C0D10)

private val Raised = Color(0xFF17191E)

private val Line = Color(0xFF282C33)

private val Amber = Color(0xFFFFB300)

private val Lit = Color(0xFF3DDC84)

/**
 * Builds the whole screen, reading its starting values from preferences and then following the
 * guard's listener and the toggle.
 */
@Composable
private fun MelneToApp() {
    val context = LocalContext.current
    // The keys "enabled", "count" and "last" are read here and written below, and "enabled" also by
    // GuardService's Stop, so a rename must change every place.
    val prefs = remember { context.getSharedPreferences("melneto", Context.MODE_PRIVATE) }
    // Remembered so recompositions keep the same instance; it is separate from the guard that
    // GuardService owns, and only the effect below starts and stops it.
    val guard = remember { TorchGuard(context) }
    // Computed once, because it reads camera characteristics; when false, the Column returns early
    // and shows only the no-flashlight message.
    val hasTorch = remember { guard.hasTorch() }

    // These read preferences only on first composition; after that only the toggle and the guard
    // listener change them. A lastAt of 0 means no time is shown.
    var enabled by remember { mutableStateOf(prefs.getBoolean("enabled", false)) }
    var count by remember { mutableIntStateOf(prefs.getInt("count", 0)) }
    var lastAt by remember { mutableStateOf(prefs.getLong("last", 0L)) }
    var error by remember { mutableStateOf<String?>(null) }
    // Follows the guard's blockedByOtherApp flag and switches the circle and texts to their
    // waiting variants.
    var waiting by remember { mutableStateOf(false) }

    // The result callback is empty, so a denied permission leaves enabled on and the service
    // already requested.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // If guarding was left on, make sure the service is running.
    LaunchedEffect(Unit) { if (enabled) GuardService.start(context) }

    // Keyed on enabled: each flip disposes the previous effect, which stops the guard, and when
    // the new value is true it starts the guard again with a fresh listener.
    DisposableEffect(enabled) {
        if (enabled) {
            // TorchGuard posts the listener through a main-looper Handler, so these state writes
            // run on the UI thread.
            guard.start { s ->
                count = s.interventions
                lastAt = s.lastInterventionAt
                error = s.lastError
                waiting = s.blockedByOtherApp
                // Saves on every change so a later launch shows the last count and time. Turning
                // guarding off does not reset them.
                prefs.edit().putInt("count", s.interventions).putLong("last", s.lastInterventionAt).apply()
            }
        }
        // Runs both when enabled changes and when the screen leaves composition; the service keeps
        // its own guard running.
        onDispose { guard.stop() }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        if (!hasTorch) {
            Text("This device has no flashlight.", color = Ink, fontSize = 18.sp, textAlign = TextAlign.Center)
            // Ending the Column lambda here means none of the controls below are composed.
            return@Column
        }

        Box(
            modifier = Modifier.size(118.dp).clip(CircleShape)
                .background(if (enabled) Raised else Color(0xFF1E1A12)),
            contentAlignment = Alignment.Center,
        ) {
            // There are three cases: off shows an amber dash, on but blocked shows an amber WAIT
            // at 26sp, and on and clear shows a green OFF.
            Text(
                when { !enabled -> "—"; waiting -> "WAIT"; else -> "OFF" },
                color = when { !enabled -> Amber; waiting -> Amber; else -> Lit },
                fontSize = if (waiting && enabled) 26.sp else 34.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        Text(
            when { !enabled -> "Not guarding"; waiting -> "Waiting for the camera"; else -> "Flashlight held off" },
            color = Ink, fontSize = 25.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = 22.dp), textAlign = TextAlign.Center,
        )
        Text(
            when {
                !enabled -> "The torch is free to be turned on by anything."
                waiting -> "Another app is holding the camera, so the torch cannot be switched off yet. It will go out the moment that app lets go — this keeps trying."
                else -> "Anything that switches the torch on is switched straight back off."
            },
            color = Dim, fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp, start = 8.dp, end = 8.dp), textAlign = TextAlign.Center,
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 28.dp)
                .clip(RoundedCornerShape(14.dp)).background(Raised)
                .clickable {
                    // The local state flips first, so the effect above restarts and the saved flag
                    // matches the value just shown.
                    enabled = !enabled
                    prefs.edit().putBoolean("enabled", enabled).apply()
                    if (enabled) {
                        // POST_NOTIFICATIONS is requested only on API 33 and up; on older versions
                        // the service starts without asking.
                        if (Build.VERSION.SDK_INT >= 33) notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        GuardService.start(context)
                    } else GuardService.stop(context)
                }
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Title over subtitle; weight(1f) leaves the rest of the row to the switch.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                Text("Keep flashlight off", color = Ink, fontSize = 16.sp)
                Text("Runs in the background until you turn it off",
                    color = Dim, fontSize = 12.sp)
            }
            // onCheckedChange = null makes the switch display-only, so every tap goes through the
            // Row's clickable and takes the single toggle path above.
            Switch(
                checked = enabled, onCheckedChange = null,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color(0xFF07140A), checkedTrackColor = Lit,
                    checkedBorderColor = Lit,
                    uncheckedThumbColor = Dim, uncheckedTrackColor = Ground,
                    uncheckedBorderColor = Line,
                ),
            )
        }

        if (enabled) {
            // Remembered so one formatter is reused; it uses the device's default locale and shows
            // only the time of day.
            val fmt = remember { SimpleDateFormat("HH:mm:ss", Locale.getDefault()) }
            // With count 3 and a nonzero lastAt, this reads "Turned back off 3 times · last at "
            // followed by the time; with count 1 it says "time", and with lastAt 0 the suffix is
            // dropped.
            Text(
                if (count == 0) "Nothing has tried to turn it on yet."
                else "Turned back off $count ${if (count == 1) "time" else "times"}" +
                    (if (lastAt > 0) " · last at ${fmt.format(Date(lastAt))}" else ""),
                color = Dim, fontSize = 13.sp, modifier = Modifier.padding(top = 18.dp), textAlign = TextAlign.Center,
            )
        }

        // Only the guard listener sets error, and a later State with a null lastError hides it
        // again.
        error?.let {
            Text(it, color = Amber, fontSize = 13.sp, modifier = Modifier.padding(top = 14.dp), textAlign = TextAlign.Center)
        }

        Text(
            "Android has no way to block the torch outright — this turns it off the instant it comes on, so expect a brief flicker rather than nothing at all.\n\nIf an app leaves the torch on after using the camera, this switches it off immediately. If it is still holding the camera, nothing can take the torch from it — so this waits and switches it off the second it lets go.",
            color = Color(0xFF6A7280), fontSize = 12.sp, modifier = Modifier.padding(top = 30.dp), textAlign = TextAlign.Center,
        )
        Text(
            "© Jordan Blake 2026/2027",
            color = Color(0xFF555C66), fontSize = 11.sp, modifier = Modifier.padding(top = 20.dp), textAlign = TextAlign.Center,
        )
    }
}

/** The app's dark theme: the screen's Ground behind, Ink text on it. */
@Composable
fun MelneToTheme(content: @Composable () -> Unit) {
    // Overrides only the background and surface colours and their on-colours; every other role
    // keeps darkColorScheme's defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(background = Ground, surface = Ground, onBackground = Ink, onSurface = Ink),
        content = content,
    )
}
