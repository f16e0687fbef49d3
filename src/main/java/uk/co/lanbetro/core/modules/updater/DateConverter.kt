package uk.co.lanbetro.core.modules.updater

import com.beust.klaxon.Converter
import com.beust.klaxon.JsonValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Klaxon converter for Magnus dates such as "2019-04-02 10:12:33"; an empty or missing date
 * gives null.
 */
class DateConverter : Converter {
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK)

    override fun canConvert(cls: Class<*>) = cls == Date::class.java

    override fun toJson(value: Any): String = "\"${format.format(value as Date)}\""

    override fun fromJson(jv: JsonValue): Any? {
        val string = jv.string
        return if (string.isNullOrEmpty()) null else format.parse(string)
    }
}
