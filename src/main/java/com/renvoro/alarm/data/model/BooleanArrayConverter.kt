/*
 * Lets Room store BooleanArray columns as JSON text, using Gson both ways.
 */
package com.renvoro.alarm.data.model

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class BooleanArrayConverter {
    private val gson = Gson()

    @TypeConverter
    fun fromBooleanArray(value: BooleanArray): String {
        return gson.toJson(value)
    }

    @TypeConverter
    fun toBooleanArray(value: String): BooleanArray {
        // The TypeToken gives Gson the exact array type to parse.
        val type = object : TypeToken<BooleanArray>() {}.type
        return gson.fromJson(value, type)
    }
}
