package ai.grazie.nlp.inflection

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InflectionEngineTest {
    @Test
    fun inflectsKeepingSpacingAndCasing() {
        assertEquals("  cats ", InflectionEngine.pluralNoun("  cat "))
        assertEquals("cities", InflectionEngine.pluralNoun("city"))
        assertEquals("CATS", InflectionEngine.pluralNoun("CAT"))
        assertEquals("Kennedys", InflectionEngine.pluralNoun("Kennedy")) // a capitalized name keeps its -y
        assertEquals(" city\n", InflectionEngine.singularNoun(" cities\n"))
    }

    @Test
    fun ruleBranches() {
        val pairs = listOf(
            "mouse" to "mice", "child" to "children", "Mouse" to "Mice",            // irregular, casing
            "wife" to "wives", "leaf" to "leaves",                                  // -f/-ves
            "potato" to "potatoes", "photo" to "photos",                            // -o
            "mother-in-law" to "mothers-in-law", "jack-in-the-box" to "jacks-in-the-box", // compounds
            "analysis" to "analyses", "bus" to "buses", "sheep" to "sheep",
        )
        for ((singular, plural) in pairs) {
            assertEquals(plural, InflectionEngine.pluralNoun(singular), singular)
            assertEquals(singular, InflectionEngine.singularNoun(plural), plural)
        }
        // Degrees are pluralized by their first word only; singularizing has no such rule.
        assertEquals("degrees Celsius", InflectionEngine.pluralNoun("degree Celsius"))
        // Only the head before " per " or " a " is pluralized; after a preposition a pronoun takes its plural.
        assertEquals("miles per hour", InflectionEngine.pluralNoun("mile per hour"))
        assertEquals("about us", InflectionEngine.pluralNoun("about me"))
    }
}
