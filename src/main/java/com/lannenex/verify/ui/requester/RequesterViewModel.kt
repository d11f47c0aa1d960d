package com.lannenex.verify.ui.requester

import com.lannenex.verify.domain.model.VerificationErrorCode
import com.lannenex.verify.domain.model.VerificationUiState
import com.lannenex.verify.domain.model.toUserMessage
import java.io.IOException

fun Exception.toUiError(): VerificationUiState.Error {
    // An IOException, or a message containing either phrase in any case, counts as network.
    // Anything else, including a null message, is a server error.
    val isNetwork = this is IOException
        || message?.contains("Unable to resolve", ignoreCase = true) == true
        || message?.contains("Failed to connect", ignoreCase = true) == true
    val code = if (isNetwork) VerificationErrorCode.NETWORK_ERROR else VerificationErrorCode.SERVER_ERROR
    return VerificationUiState.Error(code, code.toUserMessage())
}
