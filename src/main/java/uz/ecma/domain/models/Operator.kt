/*
 * An operator as the server sends it, with two USSD codes and three descriptions.
 * descriptionByLang gives the Russian text for RUS, the English one for ENGLISH and the Uzbek one
 * otherwise.
 */
package uz.ecma.domain.models

import uz.ecma.domain.models.enams.Language

data class Operator(
    val id: Int? = null,
    val name: String? = null,
    val image: String? = null,
    val networkUssd: String? = null,
    val balansUssd: String? = null,
    val descriptionUz: String? = null,
    val descriptionRu: String? = null,
    val descriptionEn: String? = null
) {
    fun descriptionByLang(language: Language) = language.pick(descriptionUz, descriptionRu, descriptionEn)
}
