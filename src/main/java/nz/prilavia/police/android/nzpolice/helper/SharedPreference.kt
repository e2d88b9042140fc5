package nz.prilavia.police.android.nzpolice.helper

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads and writes the app's saved flags and sets in its own SharedPreferences file.
 */
class SharedPreference(context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("nz.prilavia.police.android.nzpolice.PREFERENCES", Context.MODE_PRIVATE)

    fun save(key: String, value: Boolean) {
        // apply() writes to disk in the background. A read straight after this still sees the new
        // value.
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun save(key: String, value: Set<String>) {
        // Pass a new set each time. Changing a set read back from here and saving it again may not
        // be written.
        sharedPreferences.edit().putStringSet(key, value).apply()
    }

    fun getValueBoolien(key: String, defaultValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    /**
     * An empty set when nothing is saved under the key.
     */
    fun getValueStringSet(key: String): Set<String> {
        // A null default lets a missing key map to an empty set.
        return sharedPreferences.getStringSet(key, null) ?: setOf()
    }
}
