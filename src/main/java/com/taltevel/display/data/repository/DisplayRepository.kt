/*
 * Loads the daily walker list for a display device, preferring a same-day local cache, then the
 * network, then any older cache, and handles device activation, which stores the credentials that
 * loading needs. loadWalkers returns NeedsActivation until a token is saved, and activateDevice
 * saves the UID and token only after the activation call returns. A network result replaces the
 * whole walker table and its metadata row. Failures become DisplayLoadState values, or a Result
 * failure carrying a message string.
 */
package com.taltevel.display.data.repository

import com.taltevel.display.data.local.DisplayDatabase
import com.taltevel.display.data.local.entity.DisplayCacheMetaEntity
import com.taltevel.display.data.local.entity.WalkerEntity
import com.taltevel.display.data.prefs.DeviceCredentialsStore
import com.taltevel.display.data.remote.DisplayApi
import com.taltevel.display.data.remote.dto.DeviceActivateRequestDto
import com.taltevel.display.domain.model.DisplayLoadState
import com.taltevel.display.domain.model.Walker
import com.taltevel.display.util.ApiErrorParser
import com.taltevel.display.util.NetworkMonitor
import com.taltevel.display.util.RomeDateProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class DisplayRepository(
    private val api: DisplayApi,
    private val database: DisplayDatabase,
    private val credentials: DeviceCredentialsStore,
    private val networkMonitor: NetworkMonitor,
    private val romeDateProvider: RomeDateProvider
) {
    suspend fun loadWalkers(forceNetwork: Boolean = false): DisplayLoadState = withContext(Dispatchers.IO) {
        if (!credentials.hasToken()) return@withContext DisplayLoadState.NeedsActivation

        val todayRome = romeDateProvider.todayInRome()
        val cached = database.walkerDao().getAll()
        val meta = database.displayCacheMetaDao().get()
        val cachedDate = meta?.displayDate

        // Cache hit: for example, with 3 cached rows and cachedDate equal to todayRome, the list
        // is returned with no network call; forceNetwork skips this check.
        if (!forceNetwork && cached.isNotEmpty() && cachedDate == todayRome) {
            return@withContext DisplayLoadState.Success(cached.map { it.toDomain() }, todayRome)
        }

        // Last cached list, shown when the network can't deliver fresh data
        val cachedFallback = when {
            // An empty cache gives no fallback; the date falls back to today when the metadata row
            // is missing.
            cached.isEmpty() -> null
            else -> DisplayLoadState.Success(cached.map { it.toDomain() }, cachedDate ?: todayRome)
        }

        if (!networkMonitor.isOnline()) {
            return@withContext cachedFallback ?: DisplayLoadState.Error("Connessione internet richiesta")
        }

        try {
            val response = api.getWalkers().resolved()
            // A blank server date is replaced with today's Rome date, so the next call's cache
            // check can match it.
            val displayDate = response.date.ifBlank { todayRome }
            val entities = response.walkers.map { dto ->
                WalkerEntity(
                    id = dto.resolvedId(),
                    firstName = dto.resolvedFirstName(),
                    lastName = dto.resolvedLastName(),
                    displayDate = displayDate
                )
            }
            // Metadata is written before the walkers are replaced. An empty response still clears
            // the table, and the next load then misses the cache and goes to the network again.
            database.displayCacheMetaDao().upsert(
                DisplayCacheMetaEntity(
                    displayDate = displayDate,
                    fetchedAtEpochMs = System.currentTimeMillis()
                )
            )
            database.walkerDao().deleteAll()
            if (entities.isNotEmpty()) {
                database.walkerDao().insertAll(entities)
            }
            DisplayLoadState.Success(entities.map { it.toDomain() }, displayDate)
        } catch (e: HttpException) {
            when (e.code()) {
                // Auth failures send the device back to activation even when a cached list exists.
                401, 403 -> DisplayLoadState.NeedsActivation
                else -> cachedFallback ?: DisplayLoadState.Error(e.httpErrorMessage())
            }
        } catch (e: Exception) {
            cachedFallback ?: DisplayLoadState.Error(e.message ?: "Errore caricamento walker")
        }
    }

    suspend fun activateDevice(
        deviceUid: String,
        activationCode: String,
        deviceName: String
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // The credentials are saved only after the API call returns, and any exception thrown by
        // the call or by the saves becomes a failure.
        runCatching {
            val response = api.activateDevice(
                DeviceActivateRequestDto(
                    deviceUid = deviceUid,
                    activationCode = activationCode,
                    deviceName = deviceName
                )
            )
            credentials.saveDeviceUid(deviceUid)
            credentials.saveDeviceToken(response.resolvedToken())
        }.mapError { ApiErrorParser.messageFrom(it) }
    }

    /**
     * The failure is replaced by an IllegalStateException whose message is the transformed string;
     * the original throwable is not attached as its cause.
     */
    private fun <T> Result<T>.mapError(transform: (Throwable) -> String): Result<T> =
        fold(
            onSuccess = { Result.success(it) },
            onFailure = { error -> Result.failure(IllegalStateException(transform(error))) }
        )

    private fun WalkerEntity.toDomain() = Walker(id = id, firstName = firstName, lastName = lastName)

    /**
     * These messages go into DisplayLoadState.Error when there is no cached list to fall back on.
     */
    private fun HttpException.httpErrorMessage(): String =
        when (code()) {
            401, 403 -> "Token dispositivo non valido"
            404 -> "Endpoint non trovato (404). Verifica API_BASE_URL e prefisso /api."
            else -> "Errore HTTP ${code()}"
        }
}
