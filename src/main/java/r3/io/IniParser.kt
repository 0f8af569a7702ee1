/*
 * Parses an INI-style text file once, in the constructor, into a map from section name to
 * key/value map, and serves every lookup from that map. Lines before any section header go into
 * the section named by the empty string, which is also the default section for every getter. The
 * typed getters all go through getString. Each has an overload that returns a default when the key
 * is absent or its text does not convert.
 */
package r3.io

import java.io.File

class IniParser(file: File) {
    private val sections: MutableMap<String, MutableMap<String, String>> = mutableMapOf()
    /**
     * This is the section that key lines are added to while parsing. It matters only during init.
     */
    private var currentSection = ""

    init {
        // Created up front so keys above the first header have a map to land in. As a result, the
        // empty name always appears in getAllSections.
        sections[currentSection] = mutableMapOf()

        file.forEachLine { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) {
                return@forEachLine
            }

            if (line.startsWith("[") && line.endsWith("]")) {
                currentSection = line.substring(1, line.length - 1).trim()
                // A header that appears again reuses its existing map, so keys from both places
                // merge.
                sections.putIfAbsent(currentSection, mutableMapOf())
                return@forEachLine
            }

            val equalIndex = line.indexOf('=')
            // Skips lines with no '=' and lines that start with '=', since either would leave no
            // key.
            if (equalIndex <= 0) {
                return@forEachLine
            }

            val key = line.take(equalIndex).trim()
            // Quotes are stripped only when they sit at both ends: "a b" becomes a b, but "a stays
            // unchanged. A repeated key overwrites the earlier value.
            val value = line.substring(equalIndex + 1).trim().removeSurrounding("\"")

            sections[currentSection]?.put(key, value)
        }
    }

    fun getString(key: String, section: String = ""): String? =
        sections[section]?.get(key)

    fun getString(key: String, section: String = "", default: String): String =
        getString(key, section) ?: default

    fun getInt(key: String, section: String = ""): Int? =
        getString(key, section)?.toIntOrNull()

    fun getInt(key: String, section: String = "", default: Int): Int =
        getInt(key, section) ?: default

    /**
     * Matching ignores case, so YES gives true. Any other text, such as 2, gives null rather than
     * false.
     */
    fun getBoolean(key: String, section: String = ""): Boolean? =
            when (getString(key, section)?.lowercase()) {
                "true", "yes", "1", "on" -> true
                "false", "no", "0", "off" -> false
                else -> null
            }

    fun getBoolean(key: String, section: String = "", default: Boolean): Boolean =
        getBoolean(key, section) ?: default

    fun getSection(section: String): Map<String, String>? = sections[section]

    fun getAllSections(): Set<String> = sections.keys

    fun has(key: String, section: String = ""): Boolean =
        sections[section]?.containsKey(key) ?: false

    override fun toString(): String {
        val sb = StringBuilder()
        sections.forEach { (section, properties) ->
            if (section.isNotEmpty()) {
                sb.appendLine("[$section]")
            }
            properties.forEach { (key, value) ->
                sb.appendLine("$key = $value")
            }
            if (properties.isNotEmpty()) {
                sb.appendLine()
            }
        }
        return sb.toString()
    }
}
