/*
 * Retrofit service that registers this device with the backend; the call suspends until the
 * response is decoded into DeviceRegisterResponseDto.
 */
package com.lannenex.verify.data.remote

import com.lannenex.verify.data.remote.dto.DeviceRegisterRequestDto
import com.lannenex.verify.data.remote.dto.DeviceRegisterResponseDto
import retrofit2.http.Body
import retrofit2.http.POST

interface DeviceApi {
    @POST("api/devices/register")
    suspend fun register(@Body body: DeviceRegisterRequestDto): DeviceRegisterResponseDto
}
