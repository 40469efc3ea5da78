/*
 * Body of the token POST, serialized by Gson as a single token field.
 */
package uz.ecma.domain.models

data class TokenBody(val token: String)
