/*
 * Retrofit service for the verification-session lifecycle: create, look up, claim, read, change
 * state, submit a result and cancel. Session-scoped calls take the id as a path segment and pass
 * optional owner or reader tokens as headers. The client built by ApiFactory adds the device
 * bearer token to each of these calls.
 */
package com.lannenex.verify.data.remote

import com.lannenex.verify.data.remote.dto.ClaimSessionRequestDto
import com.lannenex.verify.data.remote.dto.LookupSessionRequestDto
import com.lannenex.verify.data.remote.dto.LookupSessionResponseDto
import com.lannenex.verify.data.remote.dto.SessionResponseDto
import com.lannenex.verify.data.remote.dto.SubmitResultRequestDto
import com.lannenex.verify.data.remote.dto.UpdateStateRequestDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface VerificationApi {
    @POST("api/verification/sessions")
    suspend fun createSession(): SessionResponseDto

    @POST("api/verification/sessions/lookup")
    suspend fun lookup(@Body body: LookupSessionRequestDto): LookupSessionResponseDto

    /** Claims the session identified by the path id. */
    @POST("api/verification/sessions/{id}/claim")
    suspend fun claim(
        @Path("id") sessionId: String,
        @Body body: ClaimSessionRequestDto,
    ): SessionResponseDto

    /**
     * Unlike claim, this call identifies the session only through the request body, not through a
     * path id.
     */
    @POST("api/verification/sessions/claim")
    suspend fun claimByCode(@Body body: ClaimSessionRequestDto): SessionResponseDto

    /**
     * Retrofit omits a header whose value is null, so callers pass only the token they hold.
     */
    @GET("api/verification/sessions/{id}")
    suspend fun getSession(
        @Path("id") sessionId: String,
        @Header("X-Session-Owner-Token") ownerToken: String? = null,
        @Header("X-Session-Reader-Token") readerToken: String? = null,
    ): SessionResponseDto

    /**
     * The reader token goes in a header, and the new state goes in the body.
     */
    @POST("api/verification/sessions/{id}/state")
    suspend fun updateState(
        @Path("id") sessionId: String,
        @Body body: UpdateStateRequestDto,
        @Header("X-Session-Reader-Token") readerToken: String? = null,
    ): SessionResponseDto

    @POST("api/verification/sessions/{id}/result")
    suspend fun submitResult(
        @Path("id") sessionId: String,
        @Body body: SubmitResultRequestDto,
        @Header("X-Session-Reader-Token") readerToken: String? = null,
    ): SessionResponseDto

    /**
     * Accepts either token; each defaults to null and is then not sent.
     */
    @POST("api/verification/sessions/{id}/cancel")
    suspend fun cancel(
        @Path("id") sessionId: String,
        @Header("X-Session-Owner-Token") ownerToken: String? = null,
        @Header("X-Session-Reader-Token") readerToken: String? = null,
    ): SessionResponseDto
}
