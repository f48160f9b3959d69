/*
 * Builds AppViewModel directly, with no UI, against a local StubServer started from
 * stubs/seed.json and a preset saved token. It then checks which auth phase the view model settles
 * in. The server's port reaches the app through the qqbot.baseUrl system property, which is set
 * before each test and cleared afterwards.
 */
package com.landelor.qqbot

import android.os.Looper
import com.landelor.qqbot.data.SessionStore
import com.landelor.qqbot.stub.StubServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** 启动时按保存的 token 决定登录态（J01 的会话恢复分支）。 */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    private val server = StubServer(File("stubs/seed.json").readText())
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun start() { System.setProperty("qqbot.baseUrl", "http://127.0.0.1:${server.start()}") }

    @After fun stop() { System.clearProperty("qqbot.baseUrl"); server.stop() }

    private fun startWith(token: String): AppViewModel {
        SessionStore(app).token = token
        val vm = AppViewModel(app)
        // Polls up to 1000 times with 10 ms sleeps, draining the main looper each round so posted
        // results reach state. If the phase is still CHECKING after that, the view model is
        // returned anyway and the assertions fail.
        repeat(1000) {
            if (vm.state.value.phase != AuthPhase.CHECKING) return vm
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return vm
    }

    @Test fun savedValidTokenStartsLoggedIn() {
        val vm = startWith(server.newToken("demo"))
        assertEquals(AuthPhase.LOGGED_IN, vm.state.value.phase)
        assertEquals("demo", vm.state.value.account)
        // A valid token must also load demo's groups; the seed data gives demo two groups.
        assertEquals(2, vm.state.value.groups.size)
    }

    @Test fun revokedTokenStartsLoggedOutAndIsDropped() {
        val vm = startWith("revoked")
        assertEquals(AuthPhase.LOGGED_OUT, vm.state.value.phase)
        // A rejected token must be cleared from SessionStore as well as leaving the user logged
        // out.
        assertEquals("", SessionStore(app).token)
    }
}
