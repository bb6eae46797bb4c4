package com.dalvotix.shaer

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.core.content.IntentCompat
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.dalvotix.shaer.net.OAuthClient
import com.dalvotix.shaer.theme.ThemeLoader
import com.dalvotix.shaer.theme.ThemeState
import com.dalvotix.shaer.ui.HomeBase
import com.dalvotix.shaer.ui.SkyPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The start of the app. It creates the two view models and shows the home screen, and does what
 * only an Activity can: open the sign-in page in the browser, take the sign-in redirect back,
 * check on resume whether a sign-in was abandoned, restore a saved session, run live updates
 * while the app is in view, install a theme file opened with it, and take what other apps share
 * into it.
 */
class MainActivity : ComponentActivity() {
    // Made with this activity's own application (the shared default factory keeps the first one).
    private val dalvotix: DalvotixViewModel by viewModels { viewModelFactory { initializer { DalvotixViewModel(application) } } }
    private val home: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dalvotix.homeRef = home
        SkyPalette.load(this)
        if (savedInstanceState == null) {
            if (dalvotix.hasSavedSession) dalvotix.restore(home)
            take(intent)
        }
        setContent {
            MaterialTheme {
                val launch = dalvotix.launchUrl
                LaunchedEffect(launch) {
                    if (launch != null) {
                        startActivity(Intent(Intent.ACTION_VIEW, launch))
                        dalvotix.launchConsumed()
                    }
                }
                val connected = dalvotix.phase is DalvotixViewModel.Phase.Connected
                LifecycleStartEffect(connected) {
                    if (connected) dalvotix.startLive()
                    onStopOrDispose { dalvotix.stopLive() }
                }
                HomeBase(dalvotix, home)
            }
        }
    }

    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        take(intent)
    }

    override fun onResume() {
        super.onResume()
        dalvotix.signInMaybeAbandoned()
    }

    /**
     * The sign-in redirect completes the sign-in; another opened file is installed as the theme; a
     * SEND opens the compose sheet with what came.
     */
    private fun take(intent: Intent?) {
        val data = intent?.data
        when {
            intent?.action == Intent.ACTION_VIEW && data?.scheme == OAuthClient.CALLBACK_SCHEME -> dalvotix.completeSignIn(data)
            // A theme file opened with the app becomes the chosen theme and shows at once.
            intent?.action == Intent.ACTION_VIEW && data != null -> lifecycleScope.launch {
                if (withContext(Dispatchers.IO) { ThemeLoader.installUserTheme(applicationContext, data) } != null) ThemeState.bump()
                else dalvotix.banner = "That file is not a theme Shaer can use."
            }
            intent?.action == Intent.ACTION_SEND -> {
                val text = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
                val media = IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                if (text.isNotBlank() || media != null) dalvotix.pendingShare = SharedIn(text, listOfNotNull(media))
            }
        }
    }
}
