/*
 * Hides a view with GONE, which, unlike INVISIBLE, also frees its space in the layout.
 */
package uz.ecma.ussdc011.util

import android.view.View

fun View.hide() {
    visibility = View.GONE
}
