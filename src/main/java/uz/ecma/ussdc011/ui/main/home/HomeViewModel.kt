package uz.ecma.ussdc011.ui.main.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import javax.inject.Inject
import uz.ecma.data.Repository
import uz.ecma.domain.models.Operator
import uz.ecma.domain.repository.CurrentOperator

class HomeViewModel @Inject constructor(
    repository: Repository,
    private val currentOperator: CurrentOperator
) : ViewModel() {
    val operators: LiveData<ArrayList<Operator>> = repository.operators
    val error: LiveData<String> = repository.error
    val renderView = MutableLiveData<Operator>()

    /** Makes the loaded operator with this id the app's current one and puts it on top. */
    fun setCurrentOperator(id: Int) {
        operators.value?.find { it.id == id }?.let {
            currentOperator.operator = it
            renderView.value = it
        }
    }
}
