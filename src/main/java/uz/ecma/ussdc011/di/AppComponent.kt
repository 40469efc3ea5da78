/*
 * The app-wide Dagger graph. Its Singleton scope keeps one instance of each scoped provider per
 * App, and its factory receives the App itself.
 */
package uz.ecma.ussdc011.di

import dagger.Component
import dagger.android.AndroidInjector
import dagger.android.support.AndroidSupportInjectionModule
import javax.inject.Singleton
import uz.ecma.ussdc011.App

@Singleton
@Component(modules = [AndroidSupportInjectionModule::class, AppModule::class])
interface AppComponent : AndroidInjector<App> {
    @Component.Factory
    interface Factory : AndroidInjector.Factory<App>
}
