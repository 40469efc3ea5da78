/*
 * A tariff from the server with a price, a USSD code, and name, description and batafsil texts in
 * three languages. Each ByLang method picks one text through Language.pick.
 */
package uz.ecma.domain.models

import uz.ecma.domain.models.enams.Language

data class Tariff(
    val id: Int? = null,
    val price: Int? = null,
    val image: String? = null,
    val ussdCode: String? = null,
    val nameUz: String? = null,
    val nameRu: String? = null,
    val nameEn: String? = null,
    val descriptionUz: String? = null,
    val descriptionRu: String? = null,
    val descriptionEn: String? = null,
    val batafsilUz: String? = null,
    val batafsilRu: String? = null,
    val batafsilEn: String? = null
) {
    fun nameByLang(language: Language) = language.pick(nameUz, nameRu, nameEn)
    fun descriptionByLang(language: Language) = language.pick(descriptionUz, descriptionRu, descriptionEn)
    fun batafsilByLang(language: Language) = language.pick(batafsilUz, batafsilRu, batafsilEn)
}
