/*
 * Serializable device registration body; displayName defaults to null, so callers may omit it.
 */
package com.lannenex.verify.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegisterRequestDto(
    val installationId: String,
    val publicKeyPem: String,
    val displayName: String? = null,
)
