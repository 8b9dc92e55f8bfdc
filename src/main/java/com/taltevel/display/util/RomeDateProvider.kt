package com.taltevel.display.util

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class RomeDateProvider {

    /**
     * The walker list is dated in Rome time, so the device's own zone must not decide the day.
     */
    fun todayInRome(): String = LocalDate.now(ROME_ZONE).format(DATE_FORMAT)

    private companion object {
        val ROME_ZONE: ZoneId = ZoneId.of("Europe/Rome")
        val DATE_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    }
}
