package com.lannenex.verify.data.nfc

/** What a card authentication step ended in. */
sealed interface CardAuthOutcome {
    /** The card's protocol has no implementation here. */
    data class NotImplemented(val protocol: String) : CardAuthOutcome

    /** The card refused or failed the authentication. */
    data object Failed : CardAuthOutcome
}
