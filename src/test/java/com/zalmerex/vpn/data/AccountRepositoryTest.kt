package com.zalmerex.vpn.data

import androidx.test.core.app.ApplicationProvider
import com.zalmerex.stubs.AccountService
import com.zalmerex.vpn.tunnel.TunnelProfile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountRepositoryTest {
    @Before
    fun startService() = AccountService.start()

    @Test
    fun bootstrapsThenRegistersWithTheMailedCodeAndSignsIn() = runBlocking {
        val repository = AccountRepository(ApplicationProvider.getApplicationContext())
        val email = "reader@example.com"
        assertEquals(ServiceAvailability.CURRENT, repository.loadServiceConfiguration())
        repository.sendEmailCode(email)
        val session = repository.register(email, "first secret", AccountService.inbox(email).last(), null)
        repository.signOut()
        val problem = runCatching { repository.signIn(email, "wrong secret") }.exceptionOrNull()
        assertEquals(ServiceProblem.INVALID_LOGIN, (problem as ServiceException).problem)
        assertEquals(session.origin, repository.signIn(email, "first secret").origin)
    }

    @Test
    fun aPaidOrderGivesThePlanAndItsProfile() = runBlocking {
        val repository = AccountRepository(ApplicationProvider.getApplicationContext())
        val email = "buyer@example.com"
        repository.sendEmailCode(email)
        val session = repository.register(email, "buyer secret", AccountService.inbox(email).last(), null)
        assertEquals(SubscriptionAccess.NO_PLAN, repository.fetchAccount(session).accessAt())
        val order = CheckoutRepository(repository).createOrder(session, 1, "month_price")
        AccountService.orders.first { it.tradeNo == order }.status = 3
        assertEquals(SubscriptionAccess.ACTIVE, repository.fetchAccount(session).accessAt())
        val profile = repository.fetchProfile(session)
        val nodes = TunnelProfile.parse(profile.yaml, profile.hiddenNodeIds).nodes.map { it.name }
        assertEquals(listOf("🇭🇰 Hong Kong 01", "🇯🇵 Tokyo 01", "🇺🇸 Los Angeles 01", "🇸🇬 Singapore 01"), nodes)
    }
}
