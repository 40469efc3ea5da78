/*
 * Fetches same-priced tariffs through the shared Repository and exposes them, minus the current
 * one, as LiveData. A failed request leaves tariff unchanged.
 */
package uz.ecma.ussdc011.ui.main.filter_tariff

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import javax.inject.Inject
import uz.ecma.data.Repository
import uz.ecma.data.local.SimCards
import uz.ecma.domain.models.Tariff

class TariffResultViewModel @Inject constructor(
    private val repository: Repository,
    val simCards: SimCards
) : ViewModel() {
    /**
     * Null until the first response; each later response replaces it.
     */
    val tariff = MutableLiveData<List<Tariff>>()

    /** Loads the tariffs of this price, other than [id], into [tariff]. */
    fun getPriceSameTariff(price: Int, id: Int) = repository.getTariffs(price) { list ->
        tariff.value = list.filter { it.id != id }
    }
}
