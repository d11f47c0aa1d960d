/*
 * Exposes an optional device id and a suspending registration step.
 */
package com.lannenex.verify.domain.repository

interface DeviceRepository {
    fun deviceId(): String?
    suspend fun ensureRegistered()
}
