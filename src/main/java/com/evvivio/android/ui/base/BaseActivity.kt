package com.evvivio.android.ui.base

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.evvivio.android.utils.LocaleHelper

/**
 * Activity의 기본 클래스
 * 구성 변경 처리 및 로케일 적용을 담당합니다.
 */
open class BaseActivity : ComponentActivity() {

    /**
     * Runs before onCreate, so resources load with the saved language; the context returned by
     * setLocale is what gets attached.
     */
    override fun attachBaseContext(newBase: Context) {
        // 저장된 언어 설정을 불러와서 컨텍스트에 적용합니다.
        val lang = LocaleHelper.getLanguage(newBase)
        val context = LocaleHelper.setLocale(newBase, lang)
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * 구성 변경(로케일 포함) 발생 시 자동으로 호출됩니다.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // Super runs first, then the saved language is applied again on top.
        super.onConfigurationChanged(newConfig)
        // 저장된 언어 설정을 다시 적용
        val lang = LocaleHelper.getLanguage(this)
        LocaleHelper.setLocale(this, lang)
    }
}
