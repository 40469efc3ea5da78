/*
 * Runs Repository and TariffResultViewModel against the stub server to check error messages and
 * the same-price filter.
 */
package uz.ecma.ussdc011

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uz.ecma.data.Repository
import uz.ecma.data.local.SimCards
import uz.ecma.ussdc011.ui.main.filter_tariff.TariffResultViewModel

@RunWith(RobolectricTestRunner::class)
class RepositoryTest {
    private val server = Stub.url()

    @Test
    fun failedRequestsLeaveTheirMessage() {
        // No load call is needed, since the constructor starts both requests; the error is
        // expected to name the host.
        val refused = Repository("http://localhost:1/")
        waitFor { refused.error.value != null }
        assertTrue(refused.error.value, refused.error.value!!.contains("localhost"))
        // With the base URL ending in none/, each request is expected to miss, and the null body
        // becomes HTTP 404 Not Found.
        val missing = Repository(server + "none/")
        waitFor { missing.error.value != null }
        assertEquals("HTTP 404 Not Found", missing.error.value)
    }

    @Test
    fun samePriceTariffsComeBackWithoutTheOthersAndTheGivenOne() {
        val viewModel = TariffResultViewModel(Repository(server), SimCards())
        // For price 50000 and id 1, the expected ids 2 and 3 are the other tariffs at that price.
        viewModel.getPriceSameTariff(50000, 1)
        waitFor { viewModel.tariff.value != null }
        assertEquals(listOf(2, 3), viewModel.tariff.value!!.map { it.id })
    }
}
