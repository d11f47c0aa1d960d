/*
 * Creates the AppContainer once in onCreate and exposes it to other code through a private setter.
 */
package com.lannenex.verify

import android.app.Application
import com.lannenex.verify.di.AppContainer

class NfcVerifyApp : Application() {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }
}
