/*
 * Supplies the Dagger graph: injectors for MainActivity, HomeScreen and TariffItemScreen, and a
 * class-keyed map of three ViewModels for ViewModelProvideFactory. It also provides the shared
 * Repository, Language, current operator, SIM list, colours and images. Singleton providers run
 * once per component, while listColor runs on every injection.
 */
package uz.ecma.ussdc011.di

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import dagger.Binds
import dagger.MapKey
import dagger.Module
import dagger.Provides
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import javax.inject.Singleton
import kotlin.reflect.KClass
import uz.ecma.data.Repository
import uz.ecma.data.local.SimCards
import uz.ecma.domain.models.enams.Language
import uz.ecma.domain.repository.CurrentOperator
import uz.ecma.ussdc011.App
import uz.ecma.ussdc011.R
import uz.ecma.ussdc011.ui.main.MainActivity
import uz.ecma.ussdc011.ui.main.MainActivityViewModel
import uz.ecma.ussdc011.ui.main.filter_tariff.TariffResultViewModel
import uz.ecma.ussdc011.ui.main.home.HomeScreen
import uz.ecma.ussdc011.ui.main.home.HomeViewModel
import uz.ecma.ussdc011.ui.main.tariff_item.TariffItemScreen

/**
 * Keys each ViewModel binding by its class, which is the key ViewModelProvideFactory looks up.
 */
@MapKey
annotation class ViewModelKey(val value: KClass<out ViewModel>)

@Module
abstract class AppModule {
    /**
     * Each generates a subcomponent, so these Dagger base-class subclasses can inject themselves.
     */
    @ContributesAndroidInjector
    abstract fun mainActivity(): MainActivity

    @ContributesAndroidInjector
    abstract fun homeScreen(): HomeScreen

    @ContributesAndroidInjector
    abstract fun tariffItemScreen(): TariffItemScreen

    @Binds @IntoMap @ViewModelKey(MainActivityViewModel::class)
    abstract fun mainActivityViewModel(viewModel: MainActivityViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(HomeViewModel::class)
    abstract fun homeViewModel(viewModel: HomeViewModel): ViewModel

    @Binds @IntoMap @ViewModelKey(TariffResultViewModel::class)
    abstract fun tariffResultViewModel(viewModel: TariffResultViewModel): ViewModel

    companion object {
        /**
         * One Repository for the app, so its construction-time load of operators and menu runs
         * once. server_url must end in a slash for Retrofit.
         */
        @Provides @Singleton
        fun repository(app: App) = Repository(app.getString(R.string.server_url))

        /** The language saved in the app's settings, Uzbek when none is saved. */
        @Provides @Singleton
        fun language(app: App) = Language.valueOf(
            app.getSharedPreferences("settings", 0).getString("language", null) ?: Language.UZBEK.name
        )

        /**
         * One holder shared by everything that injects it, so the operator chosen on home is seen
         * elsewhere.
         */
        @Provides @Singleton
        fun currentOperator() = CurrentOperator()

        /**
         * SIMs are read only if READ_PHONE_STATE is already granted when this runs; otherwise the
         * map stays empty until listCard is called again.
         */
        @Provides @Singleton
        fun simCards(app: App) = SimCards().apply {
            if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) listCard(app)
        }

        /** One colour and one image per operator id 1..5, in id order. */
        @Provides
        fun listColor(app: App): List<Int> = listOf(R.color.operator1, R.color.operator2, R.color.operator3, R.color.operator4, R.color.operator5)
            .map { ContextCompat.getColor(app, it) }

        /**
         * Decoded once, with index i belonging to operator id i+1, so id 3 gets operator3 at index
         * 2.
         */
        @Provides @Singleton
        fun opImage(app: App): List<Bitmap> = listOf(R.drawable.operator1, R.drawable.operator2, R.drawable.operator3, R.drawable.operator4, R.drawable.operator5)
            .map { BitmapFactory.decodeResource(app.resources, it) }
    }
}
