package uz.ecma.domain.models.enams

enum class Language {
    UZBEK, RUS, ENGLISH;

    /** Picks the text of this language out of the three that the server sends. */
    fun <T> pick(uz: T, ru: T, en: T): T = when (this) {
        RUS -> ru
        ENGLISH -> en
        else -> uz
    }
}
