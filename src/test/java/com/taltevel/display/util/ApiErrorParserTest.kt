package com.taltevel.display.util

import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class ApiErrorParserTest {

    private fun http(code: Int, body: String) =
        HttpException(Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))

    @Test
    fun picksTheMostSpecificMessage() {
        assertEquals(
            "Codice di attivazione non valido.",
            ApiErrorParser.messageFrom(
                http(422, """{"message": "Dati non validi.", "errors": {"activation_code": ["Codice di attivazione non valido."]}}"""),
            ),
        )
        assertEquals("Unauthenticated.", ApiErrorParser.messageFrom(http(401, """{"message": "Unauthenticated."}""")))
        assertEquals("Errore HTTP 502", ApiErrorParser.messageFrom(http(502, "<html>Bad Gateway</html>")))
        assertEquals("timeout", ApiErrorParser.messageFrom(IOException("timeout")))
    }
}
