/*
 * Hosts the Compose app edge-to-edge in a base context wrapped by AndroidLanguages.
 */
package app.lanlalix.android

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // Wrapping here, before onCreate, makes the activity's resources come from the wrapped
        // context.
        super.attachBaseContext(AndroidLanguages.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { LanlaLixApp() }
    }
}
