/*
 * Factory functions for the app's networking, storage and repository objects; every call builds a
 * new instance, so callers must keep the results to share them. The OkHttp client stacks header,
 * bearer-token and logging interceptors. The Retrofit API built on that client parses JSON with
 * Moshi and the project's own adapters. The media downloader and the playlist repository are both
 * given the same media folder under the app's private files directory.
 */
package com.taltevel.display.data.di

import android.content.Context
import androidx.room.Room
import com.taltevel.display.BuildConfig
import com.taltevel.display.data.download.MediaDownloader
import com.taltevel.display.data.local.DisplayDatabase
import com.taltevel.display.data.prefs.DeviceCredentialsStore
import com.taltevel.display.data.remote.DisplayApi
import com.taltevel.display.data.remote.dto.FlexibleIdAdapter
import com.taltevel.display.data.remote.dto.PlaylistResponseDtoAdapter
import com.taltevel.display.data.remote.dto.WalkersResponseDtoAdapter
import com.taltevel.display.data.repository.DisplayRepository
import com.taltevel.display.data.repository.PlaylistRepository
import com.taltevel.display.util.NetworkMonitor
import com.taltevel.display.util.RomeDateProvider
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object AppModule {

    fun provideCredentials(context: Context): DeviceCredentialsStore =
        DeviceCredentialsStore(context)

    fun provideNetworkMonitor(context: Context): NetworkMonitor =
        NetworkMonitor(context)

    fun provideRomeDateProvider(): RomeDateProvider = RomeDateProvider()

    /**
     * With the destructive fallback, a schema version change that has no migration drops and
     * recreates the tables, so cached data is lost instead of the app crashing.
     */
    fun provideDatabase(context: Context): DisplayDatabase =
        Room.databaseBuilder(
            context,
            DisplayDatabase::class.java,
            "taltevel_display.db"
        )
            .fallbackToDestructiveMigration()
            .build()

    fun provideOkHttp(
        credentials: DeviceCredentialsStore,
    ): OkHttpClient {
        // The token is read on every request, so a token saved after the client is built is used
        // without rebuilding the client. With a null or empty token the request is sent without an
        // Authorization header.
        val authInterceptor = Interceptor { chain ->
            val token = credentials.getDeviceToken()
            val request = if (!token.isNullOrEmpty()) {
                chain.request().newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build()
            } else {
                chain.request()
            }
            chain.proceed(request)
        }

        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // BASIC logs only the request and response lines, not headers or bodies, so the bearer
            // token is not printed. Release builds log nothing.
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC
            else HttpLoggingInterceptor.Level.NONE
        }

        val headersInterceptor = Interceptor { chain ->
            val request = chain.request().newBuilder()
                .header("Accept", "application/json")
                .build()
            chain.proceed(request)
        }

        // Interceptors run in the order they are added, so the logger sees each request after
        // Accept and Authorization are set. Reads and writes may take up to 120 seconds, against
        // 30 for connecting.
        return OkHttpClient.Builder()
            .addInterceptor(headersInterceptor)
            .addInterceptor(authInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .build()
    }

    fun provideApi(client: OkHttpClient): DisplayApi {
        // Moshi tries adapters in the order they are added, so the three custom adapters win over
        // the reflective Kotlin factory, which handles every other type.
        val moshi = Moshi.Builder()
            .add(FlexibleIdAdapter())
            .add(WalkersResponseDtoAdapter())
            .add(PlaylistResponseDtoAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()
        val baseUrl = ensureTrailingSlash(BuildConfig.API_BASE_URL)
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(DisplayApi::class.java)
    }

    fun provideMediaDownloader(context: Context, client: OkHttpClient): MediaDownloader {
        val mediaDir = File(context.filesDir, "media")
        return MediaDownloader(client, mediaDir)
    }

    fun provideDisplayRepository(
        api: DisplayApi,
        database: DisplayDatabase,
        credentials: DeviceCredentialsStore,
        networkMonitor: NetworkMonitor,
        romeDateProvider: RomeDateProvider,
    ): DisplayRepository =
        DisplayRepository(api, database, credentials, networkMonitor, romeDateProvider)

    fun providePlaylistRepository(
        api: DisplayApi,
        database: DisplayDatabase,
        mediaDownloader: MediaDownloader,
        networkMonitor: NetworkMonitor,
        context: Context,
    ): PlaylistRepository =
        PlaylistRepository(
            api = api,
            database = database,
            mediaDownloader = mediaDownloader,
            networkMonitor = networkMonitor,
            mediaRootDir = File(context.filesDir, "media"),
            apiBaseUrl = BuildConfig.API_BASE_URL,
        )

    /**
     * Retrofit rejects a base URL whose path does not end in a slash. A base ending in api/v1
     * becomes api/v1/, and one that already ends in a slash is returned unchanged.
     */
    private fun ensureTrailingSlash(url: String): String =
        if (url.endsWith("/")) url else "$url/"
}
