/*
 * Serializable holder for three strings: device id, token and server time.
 */
package com.lannenex.verify.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegisterResponseDto(
    val deviceId: String,
    val deviceToken: String,
    val serverTime: String
)
