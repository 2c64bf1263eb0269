package app.melneto

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the Compose content is laid out edge to edge, behind the
        // system bars.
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
