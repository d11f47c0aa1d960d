/*
 * Builds the app's navigation graph: a Compose NavHost that opens on the home screen, whose three
 * callbacks push the requester, reader or settings destination, and each of those returns by
 * popping the back stack. The requester and reader screens get view models built from the shared
 * AppContainer, while settings uses container.settings directly.
 */
package com.lannenex.verify.ui.navigation

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lannenex.verify.di.AppContainer
import com.lannenex.verify.ui.home.HomeScreen
import com.lannenex.verify.ui.requester.RequesterScreen
import com.lannenex.verify.ui.requester.RequesterViewModel
import com.lannenex.verify.ui.reader.ReaderScreen
import com.lannenex.verify.ui.reader.ReaderViewModel
import com.lannenex.verify.ui.settings.SettingsScreen

@Composable
fun AppNav(container: AppContainer) {
    // remember keeps one controller across recompositions, so the back stack survives redraws.
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = Routes.HOME) {
        composable(Routes.HOME) {
            HomeScreen(
                onStartRequester = { nav.navigate(Routes.REQUESTER) },
                onStartReader = { nav.navigate(Routes.READER) },
                onSettings = { nav.navigate(Routes.SETTINGS) },
            )
        }
        composable(Routes.REQUESTER) {
            // The view model is scoped to this back-stack entry: the factory runs only when the
            // entry has no instance yet, and popping the entry clears it.
            val vm: RequesterViewModel = viewModel(factory = RequesterViewModel.Factory(container))
            RequesterScreen(viewModel = vm, onBack = { nav.popBackStack() })
        }
        composable(Routes.READER) {
            val vm: ReaderViewModel = viewModel(factory = ReaderViewModel.Factory(container))
            ReaderScreen(viewModel = vm, onBack = { nav.popBackStack() })
        }
        composable(Routes.SETTINGS) {
            SettingsScreen(settings = container.settings, onBack = { nav.popBackStack() })
        }
    }
}
