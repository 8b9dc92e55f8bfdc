/*
 * One cached walker row, keyed by id, that reads return ordered by last name and then first name.
 */
package com.taltevel.display.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "walkers")
data class WalkerEntity(
    @PrimaryKey val id: String,
    val firstName: String,
    val lastName: String,
    val displayDate: String,
)
