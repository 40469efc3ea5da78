/*
 * Turns Api calls into LiveData updates. The constructor and each load fetch operators and menu,
 * while getTariffs and sendToken hand their results to a callback. Every request goes through
 * callback, which either passes a non-null body on or writes a message to error. Retrofit on
 * Android runs these callbacks on the main thread, where setting value is allowed.
 */
package uz.ecma.data

import androidx.lifecycle.MutableLiveData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import uz.ecma.domain.models.Menu
import uz.ecma.domain.models.Operator
import uz.ecma.domain.models.Tariff
import uz.ecma.domain.models.TokenBody

/** Loads the server's operators and menu on creation and on [load]; a failed request leaves its message in [error]. */
class Repository(baseUrl: String) {
    private val api = Retrofit.Builder().baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create()).build().create(Api::class.java)
    val operators = MutableLiveData<ArrayList<Operator>>()
    val menu = MutableLiveData<List<Menu>>()
    val error = MutableLiveData<String>()

    init {
        load()
    }

    fun load() {
        // Copied into an ArrayList to fit the field's type.
        api.getOperators().enqueue(callback { operators.value = ArrayList(it) })
        api.getMenu().enqueue(callback { menu.value = it })
    }

    fun getTariffs(price: Int, onLoaded: (List<Tariff>) -> Unit) = api.getTariffs(price).enqueue(callback(onLoaded))

    fun sendToken(body: TokenBody) = api.sendToken(body).enqueue(callback {})

    private fun <T> callback(onLoaded: (T) -> Unit) = object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            // A response without a body skips onLoaded, so a 404 sets error to HTTP 404 Not Found.
            if (body != null) onLoaded(body) else error.value = "HTTP ${response.code()} ${response.message()}"
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            error.value = t.message ?: t.toString()
        }
    }
}
