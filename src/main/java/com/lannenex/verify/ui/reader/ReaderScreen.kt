/*
 * Compose screen for the card-reading side of a verification session, driven by the view model's
 * state and pairing-code flows. The state decides what is shown: the Idle branch takes a session
 * code and claims it, later states show NFC, reading and verifying progress, and Success or Error
 * offer a new attempt or a way back. Alongside rendering, one effect binds or releases NFC reader
 * mode as the state changes, and another feeds every tag from the view model's tag stream back
 * into onTag. All actions go through the view model, so the screen holds no state of its own.
 */
package com.lannenex.verify.ui.reader

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import com.lannenex.verify.domain.model.VerificationUiState
import com.lannenex.verify.ui.components.BodyText
import com.lannenex.verify.ui.components.LoadingBlock
import com.lannenex.verify.ui.components.PrimaryButton
import com.lannenex.verify.ui.components.SecondaryButton
import com.lannenex.verify.ui.components.StatusCard
import com.lannenex.verify.ui.components.TitleText
import com.lannenex.verify.ui.theme.Accent
import com.lannenex.verify.ui.theme.Night
import com.lannenex.verify.ui.theme.TextPrimary

@Composable
fun ReaderScreen(
    viewModel: ReaderViewModel,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val pairingCode by viewModel.pairingCode.collectAsState()
    // The context must be an Activity itself, because reader-mode binding needs one; this
    // unchecked cast throws if the screen is hosted under any other context type.
    val activity = LocalContext.current as Activity

    // NFC reader mode is only bound while waiting for a card; it is released when the state changes or the screen leaves.
    DisposableEffect(state) {
        // Because the effect is keyed on state, every state change first runs the previous
        // onDispose and then this block again. As a result, unbindNfc also runs on changes between
        // states that never bound NFC, and leaving WaitingForNfc for ReaderConnected releases
        // reader mode even though both states share the same UI.
        if (state is VerificationUiState.WaitingForNfc) {
            viewModel.bindNfc(activity)
        }
        onDispose { viewModel.unbindNfc(activity) }
    }

    // Keyed on Unit, this single collector lives as long as the screen is composed and forwards
    // tags in every state, so onTag alone decides whether a tag matters now.
    LaunchedEffect(Unit) {
        viewModel.tags.collect { viewModel.onTag(it) }
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Night,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The state is copied into a local val so the Success and Error branches can
            // smart-cast it and read reference and userMessage.
            when (val current = state) {
                VerificationUiState.Idle -> {
                    TitleText("Aktif doğrulama isteği")
                    BodyText(
                        "Cihaz A’daki oturum kodunu girin. NFC yalnızca bu telefonda açılır.",
                    )
                    OutlinedTextField(
                        value = pairingCode,
                        onValueChange = viewModel::onCodeChanged,
                        label = { Text("Oturum kodu") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                        ),
                    )
                    // The button is enabled by raw length, with no trimming, so "AB12C" (5
                    // characters) keeps it disabled and "AB12CD" (6) enables it.
                    PrimaryButton(
                        text = "Oturumu üstlen",
                        enabled = pairingCode.length >= 6,
                        onClick = viewModel::claim,
                    )
                    if (viewModel.mockEnabled) {
                        StatusCard(
                            title = "Geliştirme",
                            body = "Mock NFC açık. Gerçek kart gerekmez.",
                        )
                    }
                    SecondaryButton(text = "Geri", onClick = onBack)
                }

                VerificationUiState.CreatingSession -> LoadingBlock("Oturum bağlanıyor…")

                is VerificationUiState.WaitingForNfc,
                is VerificationUiState.ReaderConnected,
                -> {
                    TitleText("Kimlik Kartını Okut")
                    BodyText("Kimlik kartınızı telefonun NFC alanına yaklaştırın.")
                    // The title depends on nfcReady and the body on mockEnabled, so with mock
                    // enabled the card can read "NFC kapalı" together with the mock-started
                    // message.
                    StatusCard(
                        title = if (viewModel.nfcReady) "NFC hazır ✓" else "NFC kapalı",
                        body = if (viewModel.mockEnabled) {
                            "Mock okuma başlatıldı."
                        } else {
                            "Okuyucu bu cihazda aktif."
                        },
                    )
                    // Cancel is offered only while waiting for a card or a reader connection; the
                    // reading and verifying states show no way out.
                    SecondaryButton(text = "İptal", onClick = viewModel::cancel)
                }

                is VerificationUiState.ReadingCard -> {
                    TitleText("Kimlik okunuyor...")
                    BodyText("Lütfen kartı telefondan uzaklaştırmayın.")
                    LoadingBlock("Kart ile iletişim kuruluyor")
                }

                is VerificationUiState.Verifying -> {
                    TitleText("Kimlik doğrulanıyor...")
                    LoadingBlock("Sonuç gönderiliyor")
                }

                is VerificationUiState.Success -> {
                    TitleText("✓ Kimlik doğrulandı")
                    BodyText("İşlem başarıyla tamamlandı.")
                    // A blank reference such as "   " is hidden rather than shown as an empty
                    // accent line.
                    if (current.reference.isNotBlank()) {
                        Text(
                            text = current.reference,
                            color = Accent,
                        )
                    }
                    // Success and Error both go through viewModel.reset for another attempt, while
                    // the secondary button leaves through onBack.
                    PrimaryButton(text = "Yeni okuma", onClick = { viewModel.reset() })
                    SecondaryButton(text = "Ana sayfa", onClick = onBack)
                }

                is VerificationUiState.Error -> {
                    TitleText("Kimlik doğrulanamadı")
                    BodyText(current.userMessage)
                    Text("Lütfen tekrar deneyin.", color = TextPrimary)
                    PrimaryButton(text = "Tekrar dene", onClick = { viewModel.reset() })
                    SecondaryButton(text = "Ana sayfa", onClick = onBack)
                }

                is VerificationUiState.WaitingForReader -> LoadingBlock("Hazırlanıyor")
            }
        }
    }
}
