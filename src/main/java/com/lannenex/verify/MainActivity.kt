package com.lannenex.verify

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.lannenex.verify.ui.navigation.AppNav
import com.lannenex.verify.ui.theme.NfcVerifyTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge to edge: the screens pad for the system bars themselves.
        enableEdgeToEdge()
        val container = (application as NfcVerifyApp).container
        setContent { NfcVerifyTheme { AppNav(container) } }
    }
}
