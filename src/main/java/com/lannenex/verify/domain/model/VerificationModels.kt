/*
 * Maps each error code to a Turkish user-facing message and parses raw status and error strings
 * into the domain enums, falling back to UNKNOWN instead of throwing on unmatched input.
 */
package com.lannenex.verify.domain.model

/**
 * The when is an expression over the enum, so it must stay exhaustive and a new constant without a
 * branch fails to compile; NFC transport codes share one retry hint.
 */
fun VerificationErrorCode.toUserMessage(): String = when (this) {
    VerificationErrorCode.CANCELLED -> "Kimlik doğrulama iptal edildi."
    VerificationErrorCode.EXPIRED -> "Oturum süresi doldu. Lütfen yeniden başlatın."
    VerificationErrorCode.NFC_ERROR,
    VerificationErrorCode.NFC_TIMEOUT,
    VerificationErrorCode.APDU_ERROR,
    VerificationErrorCode.ISO_DEP_ERROR -> "NFC kart okunamadı.\nKimlik kartını telefonun arkasına daha yakın tutup tekrar deneyin."
    VerificationErrorCode.INVALID_CARD -> "Kart tanınamadı. Lütfen geçerli bir kimlik kartı kullanın."
    VerificationErrorCode.UNSUPPORTED_CARD,
    VerificationErrorCode.PROTOCOL_NOT_IMPLEMENTED -> "Bu kimlik kartı protokolü henüz desteklenmiyor."
    VerificationErrorCode.PACE_FAILED,
    VerificationErrorCode.BAC_FAILED,
    VerificationErrorCode.PASSIVE_AUTH_FAILED,
    VerificationErrorCode.CHIP_AUTH_FAILED,
    VerificationErrorCode.AUTHENTICATION_FAILED,
    VerificationErrorCode.EVIDENCE_REJECTED -> "Kimlik doğrulanamadı\nLütfen tekrar deneyin."
    VerificationErrorCode.NETWORK_ERROR -> "Bağlantı kesildi. Ağ durumunu kontrol edin."
    VerificationErrorCode.SERVER_ERROR -> "Sunucu hatası oluştu. Lütfen tekrar deneyin."
    VerificationErrorCode.MOCK_DISABLED -> "Geliştirme kipi bu ortamda kapalı."
    VerificationErrorCode.UNKNOWN -> "Beklenmeyen bir hata oluştu."
}

/**
 * valueOf needs an exact, case-sensitive match, so "verified" or a name with spaces yields UNKNOWN
 * rather than an exception.
 */
fun String.toSessionStatus(): SessionStatus = runCatching { SessionStatus.valueOf(this) }.getOrDefault(SessionStatus.UNKNOWN)

/**
 * The same fallback applies, so an unrecognized failure code shows the generic unexpected-error
 * message.
 */
fun String.toErrorCode(): VerificationErrorCode = runCatching { VerificationErrorCode.valueOf(this) }.getOrDefault(VerificationErrorCode.UNKNOWN)
