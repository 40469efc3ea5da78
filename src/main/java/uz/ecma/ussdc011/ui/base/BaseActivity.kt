package uz.ecma.ussdc011.ui.base

import android.os.Bundle
import dagger.android.support.DaggerAppCompatActivity

/** Injected, sets its layout, then hands on to [onCreated]. */
abstract class BaseActivity(layoutId: Int) : DaggerAppCompatActivity(layoutId) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onCreated(savedInstanceState)
    }

    abstract fun onCreated(savedInstanceState: Bundle?)
}
