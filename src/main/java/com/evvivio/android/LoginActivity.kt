/*
 * Shows the themed login screen and swaps it for a legal page when terms or privacy is opened. A
 * nullable section held in remembered state picks which page is drawn. Once authenticated, goNext
 * routes to the main screen or onboarding by the stored flag and closes this screen.
 */
package com.evvivio.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbTheme
import com.evvivio.android.ui.pages.legal.HbLegalPage
import com.evvivio.android.ui.pages.legal.HbLegalSection
import com.evvivio.android.ui.pages.login.HbLoginPage
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class LoginActivity : Hilt_LoginActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            HbTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Hb.colors.paper) {
                    // Null means the login page is shown; remember keeps the choice across
                    // recompositions but not across configuration changes.
                    var legal by remember { mutableStateOf<HbLegalSection?>(null) }
                    // Copied to a local val so the null check smart-casts, which a delegated var
                    // does not allow.
                    val current = legal
                    if (current == null) {
                        HbLoginPage(
                            // After login, branch on the one-time onboarding flag
                            // before entering the app.
                            onAuthenticated = { goNext() },
                            onOpenTerms = { legal = HbLegalSection.Terms },
                            onOpenPrivacy = { legal = HbLegalSection.Privacy },
                        )
                    } else {
                        // Back clears the section, which redraws the login page.
                        HbLegalPage(current, onBack = { legal = null })
                    }
                }
            }
        }
    }

    private fun goNext() {
        startActivity(
            Intent(
                this,
                if (HbOnboardingPrefs.isDone(this)) MainActivity::class.java
                else OnboardingActivity::class.java
            )
        )
        // Finishing removes login from the back stack, so pressing back on the next screen does
        // not return here.
        finish()
    }
}
