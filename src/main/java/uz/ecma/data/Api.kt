/*
 * Declares the four Retrofit endpoints that Repository enqueues. Paths resolve against the base
 * URL, so that URL must end in a slash.
 */
package uz.ecma.data

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import uz.ecma.domain.models.Menu
import uz.ecma.domain.models.Operator
import uz.ecma.domain.models.Tariff
import uz.ecma.domain.models.TokenBody

interface Api {
    @GET("operators")
    fun getOperators(): Call<List<Operator>>

    @GET("menu")
    fun getMenu(): Call<List<Menu>>

    /**
     * Sent as a query parameter, so price 50000 requests tariffs?price=50000.
     */
    @GET("tariffs")
    fun getTariffs(@Query("price") price: Int): Call<List<Tariff>>

    @POST("token")
    fun sendToken(@Body body: TokenBody): Call<Unit>
}
