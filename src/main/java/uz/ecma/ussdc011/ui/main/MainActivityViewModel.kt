/*
 * Gives the main activity the shared Repository's menu, the SIM list, reloads and token sending,
 * plus an info flag. Failures of these requests show up in the repository's error, not here.
 */
package uz.ecma.ussdc011.ui.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import javax.inject.Inject
import uz.ecma.data.Repository
import uz.ecma.data.local.SimCards
import uz.ecma.domain.models.Menu
import uz.ecma.domain.models.TokenBody

class MainActivityViewModel @Inject constructor(
    private val repository: Repository,
    private val simCards: SimCards
) : ViewModel() {
    /** The last tap on the info item, for the screens that show info. */
    val info = MutableLiveData<Boolean>()

    fun getMenuList(): LiveData<List<Menu>> = repository.menu

    fun getSimCards() = simCards

    /**
     * Refetches both operators and menu.
     */
    fun updateDBA() = repository.load()

    fun clickInfo(click: Boolean) {
        info.value = click
    }

    fun sendToken(body: TokenBody) = repository.sendToken(body)
}
