/*
 * Three test levels, each with text matching its name. parse maps exact text back to a level and
 * returns null for any other string.
 */
package kr.melbevik.tatpsupervisor.model

enum class TestType(val text: String) {
    BASIC("BASIC"), INTERMEDIATE("INTERMEDIATE"), ADVANCED("ADVANCED");
    override fun toString(): String =
        text

    /**
     * Keeps the first five characters, so BASIC stays BASIC and INTERMEDIATE becomes INTER.
     */
    fun getGuideText(): String =
        text.substring(0, 5)

    companion object {
        fun parse(string: String): TestType? {
            for (type in values()) if (string == type.text) return type
            return null
        }
    }
}
