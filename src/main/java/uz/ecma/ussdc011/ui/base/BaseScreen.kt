/*
 * Subclasses implement onViewCreate instead of overriding onViewCreated. DaggerFragment injects in
 * onAttach, so injected fields are set by the time onViewCreate runs.
 */
package uz.ecma.ussdc011.ui.base

import android.os.Bundle
import android.view.View
import dagger.android.support.DaggerFragment

/** Injected, inflates its layout, then hands on to [onViewCreate]. */
abstract class BaseScreen(layoutId: Int) : DaggerFragment(layoutId) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        onViewCreate(view, savedInstanceState)
    }

    abstract fun onViewCreate(view: View, savedInstanceState: Bundle?)
}
