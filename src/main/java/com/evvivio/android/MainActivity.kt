/*
 * Hosts the app's composable root and watches the token refresher's session-expired stream while
 * the content is composed. Each emission starts the login screen in a fresh task, clearing the
 * current one.
 */
package com.evvivio.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import com.evvivio.android.data.auth.AuthTokenRefresher
import com.evvivio.android.ui.nav.HbApp
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject
    lateinit var authTokenRefresher: AuthTokenRefresher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val ctx = LocalContext.current
            // Global session-loss handler: route the user to login,
            // dropping prior tasks.
            LaunchedEffect(Unit) {
                // collect suspends for as long as the effect lives; the Unit key starts it once
                // and cancels it when the composition leaves.
                authTokenRefresher.sessionExpired.collect {
                    // NEW_TASK with CLEAR_TASK clears the existing task before login starts, so
                    // back cannot return to the expired session.
                    ctx.startActivity(
                        Intent(ctx, LoginActivity::class.java).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        )
                    )
                }
            }
            // onboarding 已在 Intent 阶段分流（HbOnboardingPrefs），这里直入 App。
            HbApp()
        }
    }
}
