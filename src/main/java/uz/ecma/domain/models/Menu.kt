/*
 * One menu item from the server; a missing bot URL stays null.
 */
package uz.ecma.domain.models

data class Menu(val botUrl: String? = null)
