package com.talrario.android.data

import com.talrario.android.data.api.LicenseData
import com.talrario.android.data.api.TokenRefresher
import com.talrario.android.data.local.entities.LicenseCacheEntity
import com.talrario.android.data.repository.LicenseRepository
import com.talrario.android.data.repository.toDomain
import com.talrario.android.data.repository.toEntity
import com.talrario.android.domain.model.LicenseInfo
import com.talrario.android.domain.model.PlanType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import standin.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class LicenseAndTokensTest {
    private val graph = Graph()
    private val repo = LicenseRepository(graph.api, graph.db.licenseCacheDao())
    /**
     * The prior cached licence for the refused-activation test.
     */
    private val basic = LicenseInfo("AAAA-BBBB-CCCC-DDDD", "Базовый", PlanType.BASIC, 4_000_000_000_000, 1, 1)

    @Test
    fun activationIsRefusedAndTheCachedPlanStays() = BackendStandIn.start().use {
        runBlocking {
            // Seeding the cache lets the test show that a failed activation leaves the cached plan
            // untouched.
            graph.db.licenseCacheDao().save(basic.toEntity())
            val result = repo.activateLicense("QWER-TYUI-ASDF-GHJK")
            assertTrue(result.isFailure)
            // The server's refusal text becomes the failure's message.
            assertEquals("Ключ активации не найден", result.exceptionOrNull()?.message)
            assertEquals(PlanType.BASIC, repo.getCachedLicense()?.planType)
        }
    }

    @Test
    fun serverPlanStringsMapToPlanTypes() {
        // Only the plan string varies here, and the other fields just fill the constructor.
        fun plan(s: String) = LicenseData("K", "n", s, 0, 1, 0).toDomain().planType
        // Matching ignores case: "lifetime" and unknown strings fall to FREE, while "yearly" and
        // "pro" both give PROFESSIONAL.
        assertEquals(PlanType.FREE, plan("lifetime"))
        assertEquals(PlanType.BASIC, plan("Monthly"))
        assertEquals(PlanType.PROFESSIONAL, plan("yearly"))
        assertEquals(PlanType.PROFESSIONAL, plan("pro"))
        assertEquals(PlanType.BUSINESS, plan("BUSINESS"))
        assertEquals(PlanType.FREE, plan("gold"))
        // Cached entities map the same way, so "GOLD" also gives FREE.
        assertEquals(PlanType.FREE, LicenseCacheEntity("K", "n", "GOLD", 0, 1, 0).toDomain().planType)
    }

    @Test
    fun tokensRefreshAndTheLicenceLookUpIsRefused() = BackendStandIn.start().use {
        runBlocking {
            val unauthorized = repo.getLicenseByJwt().exceptionOrNull()
            // With no stored tokens the lookup fails with HTTP 401, surfaced as an HttpException.
            assertEquals(401, (unauthorized as HttpException).code())

            val callback = signIn(graph.tokenStore)
            assertTrue(graph.tokenStore.hasTokens())
            // The bearer token now passes; the licence server itself refuses.
            assertEquals("Лицензия не найдена", repo.getLicenseByJwt().exceptionOrNull()?.message)
            // A refused lookup leaves the cache empty.
            assertNull(repo.getCachedLicense())

            // Expired access token: the refresh token gets a new pair.
            signIn(graph.tokenStore, expiresIn = 0)
            // hasTokens treats the expired access token as absent even though the refresh token is
            // still stored.
            assertFalse(graph.tokenStore.hasTokens())
            // The refresh spends the stored refresh token and saves the new access token back,
            // which the next assertion checks.
            val fresh = TokenRefresher(graph.api, graph.tokenStore).refreshAccessToken()
            assertNotEquals(callback.getQueryParameter("access_token"), fresh)
            assertEquals(fresh, graph.tokenStore.getAccessToken())

            graph.tokenStore.saveTokens("x", "not-a-token", 0)
            // A refresh token the server rejects makes the refresh return null instead of
            // throwing.
            assertNull(TokenRefresher(graph.api, graph.tokenStore).refreshAccessToken())
        }
    }
}
