/*
 * Lets Room keep string lists as JSON text through Gson.
 */
package com.renvoro.alarm.data.model

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class StringListConverter {
    private val gson = Gson()

    @TypeConverter
    fun fromList(value: List<String>): String {
        return gson.toJson(value)
    }

    @TypeConverter
    fun toList(value: String): List<String> {
        // Blank text skips Gson and returns an empty list.
        if (value.isBlank()) return emptyList()
        // A JSON null or any parse exception also gives an empty list, so the exception does not
        // propagate.
        return try {
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson<List<String>>(value, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }
}
