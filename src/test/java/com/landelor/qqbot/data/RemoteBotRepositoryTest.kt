/*
 * JUnit creates a new instance for each test, so each test gets a fresh server seeded from
 * stubs/seed.json. @Before passes the server's port to the client through the qqbot.baseUrl
 * property. The client's lambda reads the token field each time it is called, so assigning token
 * after login is what later calls carry.
 */
package com.landelor.qqbot.data

import com.landelor.qqbot.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

/** RemoteBotRepository → 真实 ApiClient → 进程内后端替身。 */
class RemoteBotRepositoryTest {
    private val server = StubServer(File("stubs/seed.json").readText())
    private var token = ""
    private val repo = RemoteBotRepository(ApiClient { token })

    @Before fun start() { System.setProperty("qqbot.baseUrl", "http://127.0.0.1:${server.start()}") }
    @After fun stop() { server.stop(); System.clearProperty("qqbot.baseUrl") }

    /**
     * Returns the ApiException that block throws. If block completes normally, the test fails with
     * an AssertionError; any other exception propagates and also fails it.
     */
    private fun apiError(block: suspend () -> Unit): ApiException = runBlocking {
        try { block(); null } catch (e: ApiException) { e } ?: throw AssertionError("expected ApiException")
    }

    @Test fun seededAccountLogsInAndMeReturnsIt() = runBlocking {
        token = repo.login("demo", "demo123").getString("token")
        assertEquals("demo", server.db.getJSONObject("sessions").getString(token))
        val me = repo.me().getJSONObject("me").toMeInfo()
        assertEquals("demo", me.user)
    }

    @Test fun wrongPasswordCarriesTheServerMessage() {
        val e = apiError { repo.login("demo", "wrong") }
        assertEquals(400, e.code)
        assertEquals("账号或密码错误", e.message)
        // A rejected login must leave no entry in the server's sessions table.
        assertEquals(0, server.db.getJSONObject("sessions").length())
    }

    @Test fun tokenOfAnEndedSessionIs401() {
        runBlocking { token = repo.login("admin", "admin123").getString("token"); repo.logout() }
        // token still holds the logged-out value, so both the plain call and callWithSession reach
        // the server with an ended session and must get 401.
        assertEquals(401, apiError { repo.boot() }.code)
        assertEquals(401, apiError { repo.callWithSession("me") }.code)
    }
}
