package com.evvivio.android

import com.evvivio.stubs.StubServer
import java.lang.reflect.Method
import java.security.Provider
import java.security.Security
import org.conscrypt.Conscrypt
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric with the stub backend up before the application starts (its onCreate already
 * fetches feeds): the server is started in the sandbox, where the tests reach the same instance.
 * Conscrypt, which Robolectric installs as the first security provider, is put in first, so the
 * server's TLS comes from the same provider as the app's. Each test starts with Compose's
 * main-thread dispatcher released from the previous test ([AppDriver.releaseComposeDispatcher]).
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val conscrypt = sandbox.bootstrappedClass<Any>(Conscrypt::class.java).getMethod("newProvider").invoke(null)
        Security.insertProviderAt(conscrypt as Provider, 1)
        sandbox.bootstrappedClass<Any>(StubServer::class.java).getMethod("start").invoke(null)
        super.beforeTest(sandbox, method, bootstrappedMethod)
        val driver = sandbox.bootstrappedClass<Any>(AppDriver::class.java)
        driver.getMethod("releaseComposeDispatcher").invoke(driver.getField("INSTANCE").get(null))
    }
}
