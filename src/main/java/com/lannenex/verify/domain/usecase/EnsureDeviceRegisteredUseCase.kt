/*
 * Exposes device registration as its own use case by delegating to the device repository.
 */
package com.lannenex.verify.domain.usecase

import com.lannenex.verify.domain.repository.DeviceRepository

class EnsureDeviceRegisteredUseCase(private val devices: DeviceRepository) {
    suspend operator fun invoke() {
        devices.ensureRegistered()
    }
}
