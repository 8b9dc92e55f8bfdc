package com.taltevel.display.data.remote.dto

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.junit.Assert.assertEquals
import org.junit.Test

class WalkersResponseDtoAdapterTest {

    // Built as AppModule.provideApi builds it.
    private val adapter = Moshi.Builder()
        .add(FlexibleIdAdapter())
        .add(WalkersResponseDtoAdapter())
        .add(PlaylistResponseDtoAdapter())
        .add(KotlinJsonAdapterFactory())
        .build()
        .adapter(WalkersResponseDto::class.java)

    /** The date, then each walker as "id:first|last". */
    private fun read(json: String): List<String?> = adapter.fromJson(json)!!.let { dto ->
        listOf(dto.date) + dto.walkers.map { "${it.resolvedId()}:${it.resolvedFirstName()}|${it.resolvedLastName()}" }
    }

    @Test
    fun readsEveryResponseShape() {
        val walker = """{"id": 7, "first_name": "Giulia", "last_name": "Rossi"}"""
        assertEquals(listOf("2026-12-17", "7:Giulia|Rossi"), read("""{"date": "2026-12-17", "walkers": [$walker]}"""))
        assertEquals(listOf("2026-12-18", "7:Giulia|Rossi"), read("""{"data": [$walker], "meta": {"date": "2026-12-18"}}"""))
        assertEquals(
            listOf("2026-12-19", "7:Giulia|Rossi"),
            read("""{"data": {"date": "2026-12-19", "timezone": "Europe/Rome", "walkers": [$walker]}}"""),
        )
    }

    @Test
    fun resolvesNamesFromEveryKeyStyle() {
        val json = """{"walkers": [
            {"id": "a", "firstname": "Marco", "lastname": "Bianchi"},
            {"id": "b", "user": {"first_name": "Anna", "last_name": "Verdi"}},
            {"id": "c", "user": {"firstname": "Luca", "lastname": "Neri"}},
            {"id": "d", "name": "Ana Maria Lopez"},
            {"id": "e", "name": "Ana"}]}"""
        assertEquals(
            listOf(null, "a:Marco|Bianchi", "b:Anna|Verdi", "c:Luca|Neri", "d:Ana Maria|Lopez", "e:Ana|"),
            read(json),
        )
    }
}
