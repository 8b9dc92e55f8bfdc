/*
 * Builds the app's shared objects once per process and exposes them as read-only properties.
 * onCreate takes each one from AppModule in dependency order: credentials first because the HTTP
 * client reads the device token from them, then that one client, which the API and the media
 * downloader share. The two repositories are built last from those pieces. The downloader is held
 * only by the playlist repository.
 */
package com.taltevel.display

import android.app.Application
import com.taltevel.display.data.di.AppModule
import com.taltevel.display.data.local.DisplayDatabase
import com.taltevel.display.data.prefs.DeviceCredentialsStore
import com.taltevel.display.data.remote.DisplayApi
import com.taltevel.display.data.repository.DisplayRepository
import com.taltevel.display.data.repository.PlaylistRepository
import com.taltevel.display.util.NetworkMonitor
import okhttp3.OkHttpClient

class TalteVelDisplayApp : Application() {

    /**
     * Each property is assigned only in onCreate, so reading one before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var credentials: DeviceCredentialsStore
        private set
    lateinit var api: DisplayApi
        private set
    lateinit var database: DisplayDatabase
        private set
    lateinit var playlistRepository: PlaylistRepository
        private set
    lateinit var displayRepository: DisplayRepository
        private set
    lateinit var networkMonitor: NetworkMonitor
        private set
    lateinit var okHttpClient: OkHttpClient
        private set

    override fun onCreate() {
        super.onCreate()
        credentials = AppModule.provideCredentials(this)
        database = AppModule.provideDatabase(this)
        networkMonitor = AppModule.provideNetworkMonitor(this)
        okHttpClient = AppModule.provideOkHttp(credentials)
        api = AppModule.provideApi(okHttpClient)
        val downloader = AppModule.provideMediaDownloader(this, okHttpClient)
        displayRepository = AppModule.provideDisplayRepository(
            api, database, credentials, networkMonitor, AppModule.provideRomeDateProvider()
        )
        playlistRepository = AppModule.providePlaylistRepository(
            api, database, downloader, networkMonitor, this
        )
    }
}
