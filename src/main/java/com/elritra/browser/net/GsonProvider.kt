package com.elritra.browser.net

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * The one shared Gson. A String field also takes a JSON object or array and keeps it as its JSON text
 * (RetDataType_2.results, RetDataType_3.data).
 */
object GsonProvider {
    val gson: Gson? = GsonBuilder().registerTypeAdapter(String::class.java, object : TypeAdapter<String>() {
        override fun write(out: JsonWriter, value: String?) {
            out.value(value)
        }

        override fun read(reader: JsonReader): String? = when (reader.peek()) {
            JsonToken.NULL -> { reader.nextNull(); null }
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            JsonToken.BEGIN_OBJECT, JsonToken.BEGIN_ARRAY -> JsonParser().parse(reader).toString()
            else -> reader.nextString()
        }
    }).create()
}
