/*
 * Shows the requester side of an identity check as one full-screen column whose content follows
 * the view model's state. On first composition it asks the view model to create a session, then
 * renders waiting, reading, verifying, success or error content for each state. Cancel, retry and
 * new-check buttons call back into the view model, and the home buttons use the onBack callback
 * from the caller.
 */
package com.lannenex.verify.ui.requester

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lannenex.verify.domain.model.VerificationUiState
import com.lannenex.verify.ui.components.BodyText
import com.lannenex.verify.ui.components.LoadingBlock
import com.lannenex.verify.ui.components.PrimaryButton
import com.lannenex.verify.ui.components.SecondaryButton
import com.lannenex.verify.ui.components.SessionCode
import com.lannenex.verify.ui.components.StatusCard
import com.lannenex.verify.ui.components.TitleText
import com.lannenex.verify.ui.theme.Night

@Composable
fun RequesterScreen(
    viewModel: RequesterViewModel,
    onBack: () -> Unit
) {
    // Each new value on the view model's StateFlow recomposes the screen, so the when block below
    // always draws the latest state.
    val state by viewModel.state.collectAsState()

    // Keyed on Unit, so it runs once each time the screen enters composition. It starts only from
    // Idle, so coming back to a screen already in Success or Error shows that result instead of
    // opening a new session.
    LaunchedEffect(Unit) {
        if (state is VerificationUiState.Idle) viewModel.start()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Night) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The when covers every state the view model sets. Idle shares the loading view with
            // CreatingSession because the effect above is about to leave Idle.
            when (val s = state) {
                is VerificationUiState.Idle,
                is VerificationUiState.CreatingSession -> {
                    LoadingBlock("Oturum oluşturuluyor…")
                }

                is VerificationUiState.WaitingForReader -> {
                    // For example, a session with no pairing code and id "a1b2c3d4-..." shows the
                    // code "A1B2C3D4".
                    TitleText("Kimlik doğrulama bekleniyor")
                    BodyText("Diğer cihazdan kimlik okutulmasını bekliyoruz...")
                    // Fall back to the first 8 characters of the session id when no pairing code is set
                    SessionCode(s.session.pairingCode ?: s.session.sessionId.take(8).uppercase())
                    StatusCard("Durum", "● Bağlantı bekleniyor")
                    SecondaryButton("İptal Et", onClick = { viewModel.cancel() })
                }

                is VerificationUiState.ReaderConnected,
                is VerificationUiState.WaitingForNfc -> {
                    // ReaderConnected and WaitingForNfc share one view, and both still let the
                    // requester cancel.
                    TitleText("Kimlik doğrulama bekleniyor")
                    BodyText("Okuyucu bağlandı. Kimlik kartının okutulması bekleniyor.")
                    StatusCard("Durum", "● Okuyucu bağlı")
                    SecondaryButton("İptal Et", onClick = { viewModel.cancel() })
                }

                is VerificationUiState.ReadingCard -> {
                    // This state and Verifying offer no buttons, so the requester cannot cancel
                    // once card reading has begun.
                    TitleText("Kimlik okunuyor...")
                    BodyText("Diğer cihaz kartı okuyor. Lütfen bekleyin.")
                }

                is VerificationUiState.Verifying -> {
                    TitleText("Kimlik doğrulanıyor...")
                    LoadingBlock("Sonuç bekleniyor")
                }

                is VerificationUiState.Success -> {
                    TitleText("✓ Kimlik doğrulandı")
                    BodyText("İşlem başarıyla tamamlandı.")
                    // Success carries an empty reference when the completion event had none, and
                    // the card is then hidden.
                    if (s.reference.isNotBlank()) StatusCard("Referans", s.reference)
                    // reset() must run first: start() does nothing from Success, and reset() also
                    // stops the old observer and drops the old session.
                    PrimaryButton("Yeni doğrulama", onClick = { viewModel.reset(); viewModel.start() })
                    SecondaryButton("Ana sayfa", onClick = onBack)
                }

                is VerificationUiState.Error -> {
                    TitleText("Kimlik doğrulama başarısız")
                    BodyText(s.userMessage)
                    // start() would also run from Error, but reset() first cancels the old
                    // observation job so its events cannot overwrite the new session's state.
                    PrimaryButton("Tekrar dene", onClick = { viewModel.reset(); viewModel.start() })
                    SecondaryButton("Ana sayfa", onClick = onBack)
                }
            }
        }
    }
}
