/*
 * Draws the start screen as a full-size surface holding one vertical column of text and buttons.
 * It keeps no state: each button passes its click straight to one of the three callbacks the
 * caller supplies, so the caller decides where each choice leads.
 */
package com.lannenex.verify.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lannenex.verify.ui.components.BodyText
import com.lannenex.verify.ui.components.PrimaryButton
import com.lannenex.verify.ui.components.SecondaryButton
import com.lannenex.verify.ui.components.TitleText
import com.lannenex.verify.ui.theme.Night
import com.lannenex.verify.ui.theme.TextSecondary

@Composable
fun HomeScreen(onStartRequester: () -> Unit, onStartReader: () -> Unit, onSettings: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = Night) {
        // The system-bar insets are applied before the 24 dp padding, so the content sits 24 dp
        // inside the area the status and navigation bars leave free.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TitleText("Uzaktan kimlik doğrulama")
            BodyText(
                "Cihaz A doğrulamayı başlatır. Cihaz B kimlik kartını fiziksel olarak okur. " +
                    "NFC asla uzaktan tetiklenmez."
            )
            // Each button only invokes its callback, and spacedBy puts 16 dp between every pair of
            // children.
            PrimaryButton("Kimlik doğrulaması başlat", onClick = onStartRequester)
            PrimaryButton("Kimlik kartını okut", onClick = onStartReader)
            SecondaryButton("Ayarlar", onClick = onSettings)
            // A smaller 13 sp note in the secondary colour closes the column under the buttons.
            Text(
                text = "Cihaz B, NFC okuyucusunu çalıştıran tek telefondur.",
                color = TextSecondary,
                fontSize = 13.sp,
            )
        }
    }
}
