/*
 * Stand-in for androidx.work's Data and workDataOf, which no registry here serves: the key-value
 * input and progress of a work, with the members that 003_downloader calls.
 */
package androidx.work

class Data internal constructor(private val values: Map<String, Any?>) {
  fun getString(key: String): String? = values[key] as? String

  fun getLong(key: String, defaultValue: Long): Long = values[key] as? Long ?: defaultValue

  class Builder {
    private val values = HashMap<String, Any?>()

    fun putString(key: String, value: String?): Builder = apply { values[key] = value }

    fun build(): Data = Data(HashMap(values))
  }
}

fun workDataOf(vararg pairs: Pair<String, Any?>): Data = Data(pairs.toMap())
