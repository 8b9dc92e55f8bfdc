/*
 * Declares the display backend endpoints as Retrofit suspend calls: activation posts a request
 * body, walkers and per-walker playlists are fetched, and health is probed.
 */
package com.taltevel.display.data.remote

import com.taltevel.display.data.remote.dto.DeviceActivateRequestDto
import com.taltevel.display.data.remote.dto.DeviceActivateResponseDto
import com.taltevel.display.data.remote.dto.PlaylistResponseDto
import com.taltevel.display.data.remote.dto.WalkersResponseDto
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface DisplayApi {

    @POST("api/v1/display/auth/activate")
    suspend fun activateDevice(
        @Body request: DeviceActivateRequestDto,
    ): DeviceActivateResponseDto

    @GET("api/v1/display/walkers")
    suspend fun getWalkers(): WalkersResponseDto

    /**
     * walkerId is substituted into the path segment and URL-encoded by Retrofit.
     */
    @GET("api/v1/display/walkers/{walkerId}/playlist")
    suspend fun getPlaylist(@Path("walkerId") walkerId: String): PlaylistResponseDto

    @GET("api/v1/display/health")
    suspend fun health()
}
