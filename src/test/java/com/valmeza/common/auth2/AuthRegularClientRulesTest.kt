/*
 * Checks how AuthRegularClient gets a token for an app. Stored nkey and jwt are returned without
 * any request. An empty store makes the client register, log in and keep login, password and
 * token. A refused login leads to a fresh registration. One AuthServerStub serves every test of
 * the class: it is started before the first test and closed after the last, while each test gets
 * its own TestLocalStore and client.
 */
package com.valmeza.common.auth2

import com.valmeza.common.store.TestLocalStore
import stubs.AuthServerStub
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Test

class AuthRegularClientRulesTest {

    companion object {
        private lateinit var auth: AuthServerStub
        @BeforeClass @JvmStatic fun start() { auth = AuthServerStub() }
        @AfterClass @JvmStatic fun stop() = auth.close()
    }

    private val store = TestLocalStore()
    private val client = AuthRegularClient(store, "http://localhost:8080")

    @Test
    fun storedTokenIsUsedWithoutAsking() {
        // The nkey and jwt keys carry the app name, as in "auth.nkey.tetris", while "auth.login"
        // is shared by all apps.
        store.put("auth.nkey.tetris", "seed")
        store.put("auth.jwt.tetris", "jwt")
        store.put("auth.login", "someone")
        // no server at this address: the stored token must be enough
        assertEquals("jwt", AuthRegularClient(store, "http://localhost:1").getAuthData("tetris").jwt)
    }

    @Test
    fun emptyStoreRegistersThenLogsInAndKeepsTheCredentials() {
        val token = client.getAuthData("tetris")
        assertEquals(store["auth.login"], token.login)
        assertEquals(token.jwt, store["auth.jwt.tetris"])
        // a second device state with only the credentials logs in as the same user
        val again = TestLocalStore().apply { put("auth.login", token.login); put("auth.password", store["auth.password"]!!) }
        // A store holding only the login and password must log in as the same user rather than
        // register again.
        val second = AuthRegularClient(again, "http://localhost:8080").getAuthData("tetris")
        assertEquals(token.login, second.login)
        // The same user logging in twice must receive different nkey seeds.
        assertNotEquals(token.nkeySeed, second.nkeySeed)
    }

    @Test
    fun refusedLoginRegistersANewUser() {
        val first = client.getAuthData("tetris").login
        val wrong = TestLocalStore().apply { put("auth.login", first); put("auth.password", "wrong") }
        // A wrong password for an existing login does not fail the call; the client ends up with a
        // login other than the first.
        assertNotEquals(first, AuthRegularClient(wrong, "http://localhost:8080").getAuthData("tetris").login)
    }

    @Test
    fun userNameComesWithItsColour() {
        val token = client.getAuthData("tetris")
        val name = client.getUserName(token.login, "tetris")
        // The display name must be two words, and the colour one of the twelve English names
        // listed.
        assertEquals(2, name.theName().split(" ").size)
        assertEquals(true, name.theColorEn() in setOf("red", "green", "blue", "yellow", "orange", "purple", "cyan", "magenta", "pink", "lime", "teal", "white"))
    }
}
