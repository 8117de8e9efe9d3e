package com.evvivio.android

import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start command (see README): opens the manifest's launcher activity with the stub backend up
 * and prints the screen it lands on. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(AppTestRunner::class)
class AppStart {
    @Test
    fun launch() {
        val screen = AppDriver.launch()
        println("== ${screen.javaClass.simpleName}")
        AppDriver.screenTexts(screen).forEach { println(it) }
    }
}
