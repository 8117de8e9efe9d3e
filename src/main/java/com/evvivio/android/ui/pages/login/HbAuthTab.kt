package com.evvivio.android.ui.pages.login

/**
 * Private to this file, so no other file can refer to these tabs.
 */
private enum class HbAuthTab { Login, Register, Reset }
