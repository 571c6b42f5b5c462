/*
 * Checks the app's core rules without UI. Each test builds real app objects against a
 * BackendStandIn on a loopback port, then checks both their results and the server's request log.
 * Server addresses go through ServerConfigStore and a store on the Robolectric application
 * context. The identity test swaps in a new server partway through, so the backend field is a var
 * and @After stops whichever server is current.
 */
package com.dravarix.app

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStandIn

/** The rules the app rests on: server addresses, backend errors, device identity, content details. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var backend = BackendStandIn().start()

    @After
    fun stop() = backend.stop()

    @Test
    fun serverAddressesAreNormalisedAndOnlyPublicHttpsIsRestored() {
        // A missing scheme is expected to become http, and surrounding spaces and a trailing slash
        // are dropped. Blank input gives an empty string here, but normalizeRequired turns it into
        // an error with a user message.
        assertEquals("http://10.0.0.5:8080/api", ServerConfigStore.normalizeOrBlank(" 10.0.0.5:8080/api/ "))
        assertEquals("", ServerConfigStore.normalizeOrBlank("  "))
        assertEquals("Introdu adresa serverului ROTV Live.", assertThrows(IllegalArgumentException::class.java) { ServerConfigStore.normalizeRequired("") }.message)
        assertEquals(
            "Folosește numai adresa de bază a serverului, fără parametri.",
            assertThrows(IllegalArgumentException::class.java) { ServerConfigStore.normalizeOrBlank("https://tv.example/?a=1") }.message,
        )
        val store = ServerConfigStore(context)
        assertEquals("https://tv.example/base", store.save("https://tv.example/base/").apiBaseUrl)
        assertEquals("https://tv.example/base", store.load().apiBaseUrl)
        // Each of these is plain http or a loopback, private-range or localhost host. load is
        // expected to discard it and return the same fixed address every time, so only a public
        // https address survives a reload.
        for (private in listOf("http://tv.example", "https://127.0.0.1", "https://192.168.1.4", "https://172.20.0.1", "https://localhost")) {
            store.save(private)
            assertEquals(private, "https://api.streaming.example", store.load().apiBaseUrl)
        }
        val candidates = ServerConfigStore.connectionCandidates(ServerConfig("https://api.streaming.example"))
        assertEquals(listOf("https://api.streaming.example"), candidates.map { it.apiBaseUrl })
    }

    @Test
    fun backendErrorsCarryTheServerMessageAndStatusOrTheConnectionFailure() {
        val api = PrimeViewApi(backend.baseUrl)
        val stranger = DeviceIdentity("nobody", "secret", "CODE")
        // An unknown device id gets 401 from the server. The exception must carry the server's
        // message and status, both for this object reply and for the favourites call, whose
        // success body is a JSON array.
        val refused = assertThrows(PrimeViewApiException::class.java) { api.bootstrap(stranger) }
        assertEquals("Dispozitiv necunoscut." to 401, refused.message to refused.code)
        val arrayRefused = assertThrows(PrimeViewApiException::class.java) { api.getFavorites(stranger) }
        assertEquals("Dispozitiv necunoscut." to 401, arrayRefused.message to arrayRefused.code)
        backend.stop()
        // With the server stopped the connection is refused, so there is no HTTP status (code is
        // null) and the message names the address that was tried.
        val down = assertThrows(PrimeViewApiException::class.java) { fetchHealthVersion(backend.baseUrl) }
        assertEquals("Nu mă pot conecta la serviciul ROTV Live (${backend.baseUrl}).", down.message)
        assertNull(down.code)
    }

    @Test
    fun theIdentityIsReusedAndRegisteredAgainWhenTheBackendForgetsIt() = runBlocking {
        val store = DeviceIdentityStore(context)
        val api = PrimeViewApi(backend.baseUrl)
        // A second call must reuse the stored identity, which the single register request in the
        // log proves.
        val first = ensureIdentity(store, api, context)
        assertEquals(first, ensureIdentity(store, api, context))
        assertEquals(1, backend.log.count { it == "POST /api/app/installations/register" })

        backend.stop()
        backend = BackendStandIn().start()
        val serverConfig = mutableStateOf<ServerConfig?>(ServerConfig(backend.baseUrl))
        val started = startUp(context, ServerConfigStore(context), store, serverConfig, mutableStateOf(null))
        assertEquals(first.installationId, started.identity.installationId)
        assertNotEquals(first.deviceSecret, started.identity.deviceSecret)
        assertEquals(started.identity, store.currentIdentity())
        assertEquals(started.identity.activationCode, started.bootstrap.activationCode)
        assertFalse(started.bootstrap.canAccess)
    }

    @Test
    fun detailsComeFromTheBackendOrFallBackToTheListItem() = runBlocking {
        val api = PrimeViewApi(backend.baseUrl)
        val identity = api.register(context, "rules").first
        fun movie(id: String) = ContentItem(id, "Film $id", "Comedie", "icon.png", "", "Din listă", "6.0", "2019", "mp4", ContentSection.MOVIES)
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", loadContentDetails(api, identity, movie("201")).trailerUrl)
        assertNull(loadContentDetails(api, identity, movie("204")).trailerUrl)

        val details = mutableStateOf<ContentDetails?>(null)
        val loading = mutableStateOf(true)
        // Id 999 is not in the catalog, so the details request fails with 404. The loader must
        // then build details from the list item's own values, fill the rest with an empty list, an
        // empty string and null, and still clear the loading flag.
        loadContentDetailsInto(api, identity, movie("999"), details, loading)
        assertEquals(ContentDetails("Din listă", emptyList(), "", "Comedie", "6.0", "2019", null, "icon.png"), details.value)
        assertFalse(loading.value)
    }
}
