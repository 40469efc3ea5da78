/*
 * Builds the Dagger component with this App as its seed instance, so AppModule's providers can
 * take App.
 */
package uz.ecma.ussdc011

import dagger.android.AndroidInjector
import dagger.android.DaggerApplication
import uz.ecma.ussdc011.di.DaggerAppComponent

class App : DaggerApplication() {
    override fun applicationInjector(): AndroidInjector<App> = DaggerAppComponent.factory().create(this)
}
