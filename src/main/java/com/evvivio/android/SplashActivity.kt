/*
 * Decides at launch whether to show login, onboarding or the main screen. A plain themed surface
 * stays up while a coroutine checks the session. If needed, the coroutine tries a token refresh on
 * the IO dispatcher, then starts the chosen activity in a cleared task and finishes. Any failure
 * other than cancellation sends the user to login.
 */
package com.evvivio.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.evvivio.android.data.auth.AuthTokenRefresher
import com.evvivio.android.data.repository.AuthRepository
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbTheme
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint
class SplashActivity : Hilt_SplashActivity() {

    @Inject
    lateinit var authRepository: AuthRepository

    @Inject
    lateinit var authTokenRefresher: AuthTokenRefresher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An instance that is not the task root finishes at once. It does not run the routing on
        // top of an existing task.
        if (!isTaskRoot) {
            finish()
            return
        }

        // 단색의 정지 스플래시 화면.
        setContent {
            HbTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = Hb.colors.paper) {}
            }
        }
        checkLoginStatusAndNavigate()
    }

    private fun checkLoginStatusAndNavigate() {
        // lifecycleScope cancels this coroutine when the activity is destroyed, which is why the
        // catch below rethrows CancellationException.
        lifecycleScope.launch {
            try {
                // 로그인 상태가 아니면 토큰 갱신으로 세션 복구를 시도한다.
                val hasSession = authRepository.isLoggedIn() || refreshSessionIfPossible()

                val nextIntent = when {
                    !hasSession -> Intent(this@SplashActivity, LoginActivity::class.java)
                    // 온보딩 완료 전까지 관심 선택 화면으로.
                    !HbOnboardingPrefs.isDone(this@SplashActivity) ->
                        Intent(this@SplashActivity, OnboardingActivity::class.java)
                    else -> Intent(this@SplashActivity, MainActivity::class.java)
                }
                // NEW_TASK with CLEAR_TASK starts the next screen in an emptied task, so Back
                // cannot reach the splash.
                nextIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(nextIntent)
                finish()
            } catch (e: Exception) {
                // A cancelled check (the activity is gone) routes nowhere.
                if (e is CancellationException) throw e
                // 예외 시 로그인 화면으로.
                val intent = Intent(this@SplashActivity, LoginActivity::class.java)
                // The error path uses the same flags as the normal path, so login also opens in a
                // cleared task.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                finish()
            }
        }
    }

    /**
     * The refresher runs on Dispatchers.IO to keep the call off the main thread. A non-null result
     * counts as a restored session, and null means no session.
     */
    private suspend fun refreshSessionIfPossible(): Boolean = withContext(Dispatchers.IO) {
        authTokenRefresher.refreshBlocking() != null
    }
}
