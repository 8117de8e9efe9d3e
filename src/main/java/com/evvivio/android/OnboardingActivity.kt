/*
 * Runs a two-step onboarding flow in Compose: an interests page, then a sources page. Both pages
 * share one Hilt view model. The step and the picked interests are saved state that the page
 * callbacks update. Finishing on the sources page records completion, opens MainActivity and
 * closes this activity.
 */
package com.evvivio.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbTheme
import com.evvivio.android.ui.pages.onboarding.HbInterestsPage
import com.evvivio.android.ui.pages.onboarding.HbOnboardingViewModel
import com.evvivio.android.ui.pages.onboarding.HbSourcesPage
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class OnboardingActivity : Hilt_OnboardingActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            HbTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Hb.colors.paper) {
                    // 0단계: 관심 선택, 1단계: 소스 선택.
                    val vm: HbOnboardingViewModel = hiltViewModel()
                    // step and picked use rememberSaveable, so recreating the activity keeps the
                    // step and the interests picked.
                    var step by rememberSaveable { mutableStateOf(0) }
                    var picked by rememberSaveable { mutableStateOf(emptySet<String>()) }

                    // Any step other than 0 shows the sources page. onNext stores the chosen set
                    // and onSkip clears it; both move to step 1.
                    if (step == 0) {
                        HbInterestsPage(
                            viewModel = vm,
                            onNext = { picked = it; step = 1 },
                            onSkip = { picked = emptySet(); step = 1 },
                        )
                    } else {
                        // Going back only resets step, so picked keeps the earlier interests until
                        // the interests page calls onNext or onSkip again.
                        HbSourcesPage(
                            viewModel = vm,
                            selectedInterests = picked,
                            onBack = { step = 0 },
                            onDone = { finishOnboarding() },
                        )
                    }
                }
            }
        }
    }

    private fun finishOnboarding() {
        // Recording completion before leaving lets SplashActivity's isDone check send later
        // launches straight to MainActivity.
        HbOnboardingPrefs.markDone(this)
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes onboarding from the back stack, so Back from MainActivity does not
        // return here.
        finish()
    }
}
