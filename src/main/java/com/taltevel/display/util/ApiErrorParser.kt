package com.taltevel.display.util

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.taltevel.display.data.remote.dto.LaravelErrorDto
import java.io.IOException
import retrofit2.HttpException

object ApiErrorParser {

    // LaravelErrorDto is annotated for generated adapters, so a plain Moshi finds its adapter.
    private val errorAdapter: JsonAdapter<LaravelErrorDto> =
        Moshi.Builder().build().adapter(LaravelErrorDto::class.java)

    /**
     * Laravel validation errors are more specific than its generic message, so they win.
     */
    fun messageFrom(error: Throwable): String {
        if (error !is HttpException) {
            return error.message?.takeIf { it.isNotBlank() } ?: "Errore di connessione"
        }
        val body = parseBody(error)
        val fieldError = body?.errors?.values?.firstOrNull()?.firstOrNull { it.isNotBlank() }
        return fieldError
            ?: body?.message?.takeIf { it.isNotBlank() }
            ?: "Errore HTTP ${error.code()}"
    }

    // A missing, empty or non-JSON body yields null, so the caller falls back to the HTTP code.
    private fun parseBody(error: HttpException): LaravelErrorDto? =
        try {
            error.response()?.errorBody()?.string()?.let { errorAdapter.fromJson(it) }
        } catch (e: IOException) {
            null
        } catch (e: JsonDataException) {
            null
        }
}
