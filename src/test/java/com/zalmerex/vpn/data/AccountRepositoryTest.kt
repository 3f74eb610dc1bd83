package com.zalmerex.vpn.data

import androidx.test.core.app.ApplicationProvider
import com.zalmerex.stubs.AccountService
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
}
