/*
 * Lets the user edit two values held by SettingsDataSource: the backend base URL and the mock NFC
 * flag. Both are copied into local Compose state on first composition and edited there. They are
 * written back only when the save button runs; the back button leaves without writing, so unsaved
 * edits are dropped.
 */
package com.lannenex.verify.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lannenex.verify.data.local.SettingsDataSource
import com.lannenex.verify.ui.components.BodyText
import com.lannenex.verify.ui.components.PrimaryButton
import com.lannenex.verify.ui.components.SecondaryButton
import com.lannenex.verify.ui.components.TitleText
import com.lannenex.verify.ui.theme.Night
import com.lannenex.verify.ui.theme.TextPrimary

@Composable
fun SettingsScreen(settings: SettingsDataSource, onBack: () -> Unit) {
    // The remember call has no keys, so this runs only once; if settings changes while the screen
    // stays composed, the field does not refresh.
    var url by remember { mutableStateOf(settings.backendBaseUrl) }
    var mock by remember { mutableStateOf(settings.useMockNfc) }
    // The lambda reads url and mock through their State objects when clicked, so the cached lambda
    // still saves the latest edits. Both values are written before onBack navigates away.
    val onSave = remember(settings, onBack) { { settings.backendBaseUrl = url; settings.useMockNfc = mock; onBack() } }
    Surface(modifier = Modifier.fillMaxSize(), color = Night) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            TitleText("Ayarlar")
            BodyText("İki gerçek telefonda test için bilgisayarın LAN IP adresini yazın. Örnek: http://192.168.1.20:8080")
            // Each keystroke replaces url as typed, and nothing trims or validates it before
            // saving.
            OutlinedTextField(
                value = url,
                onValueChange = { url = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Backend URL") },
                singleLine = true
            )
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // weight(1f) gives the label all spare width, which pushes the switch to the end
                // of the row.
                Text("Mock NFC", modifier = Modifier.weight(1f), color = TextPrimary)
                Switch(checked = mock, onCheckedChange = { mock = it })
            }
            BodyText("Mock kip yalnızca debug derlemesinde açılabilir. Production build’de yok sayılır.")
            PrimaryButton("Kaydet", onClick = onSave)
            SecondaryButton("Geri", onClick = onBack)
        }
    }
}
