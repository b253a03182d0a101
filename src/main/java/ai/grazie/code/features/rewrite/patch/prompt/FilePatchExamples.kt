/*
 * Supplies a fixed list of four sample edits. Each edit gives a Kotlin snippet before and after a
 * change, the FilePatch.Collection that expresses it, and a short description. Together the
 * samples cover adding a method, removing a method, rewriting a whole class and renaming a method.
 * The list is static data; nothing here computes or checks it.
 */
package ai.grazie.code.features.rewrite.patch.prompt

import ai.grazie.code.features.rewrite.patch.FilePatch

/**
 * Because this is an internal object, the list is built once on first access and shared by every
 * caller in the module.
 */
internal object FilePatchExamples {
    /**
     * Each example holds exactly one FilePatch. The addition example puts the existing add line
     * back into its replacement and appends the new line after it, so the matched text stays in
     * place as an anchor. The removal example ends its original with a newline, so cutting it from
     * before leaves "...str1 + str2\n}", which is exactly after. The class rewrite pairs an empty
     * original with the whole new class. The rename example matches the full setNames method, not
     * only its signature line.
     */
    val examples: List<FilePatchExample> = listOf(
        // Example 1: Simple method addition
        FilePatchExample(
            before = """class Calculator {
    fun add(a: Int, b: Int) = a + b
}""",
            after = """class Calculator {
    fun add(a: Int, b: Int) = a + b
    fun multiply(a: Int, b: Int) = a * b
}""",
            patch = FilePatch.Collection(
                patches = listOf(
                    FilePatch(
                        original = "    fun add(a: Int, b: Int) = a + b",
                        replacement = """    fun add(a: Int, b: Int) = a + b
    fun multiply(a: Int, b: Int) = a * b"""
                    )
                )
            ),
            description = "Add a multiplication method to the Calculator class"
        ),
        
        // Example 2: Method removal
        FilePatchExample(
            before = """class StringUtils {
    fun concat(str1: String, str2: String) = str1 + str2
    fun isEmpty(str: String) = str.length == 0
}""",
            after = """class StringUtils {
    fun concat(str1: String, str2: String) = str1 + str2
}""",
            patch = FilePatch.Collection(
                patches = listOf(
                    FilePatch(
                        original = "    fun isEmpty(str: String) = str.length == 0\n",
                        replacement = ""
                    )
                )
            ),
            description = "Remove the redundant isEmpty method since Kotlin has built-in String.isEmpty()"
        ),
        
        // Example 3: Complete class replacement
        FilePatchExample(
            before = """data class User(
    val name: String,
    val age: Int
)""",
            after = """data class UserProfile(
    val fullName: String,
    val age: Int,
    val email: String? = null,
    val phoneNumber: String? = null
)""",
            patch = FilePatch.Collection(
                patches = listOf(
                    FilePatch(
                        original = "",
                        replacement = """data class UserProfile(
    val fullName: String,
    val age: Int,
    val email: String? = null,
    val phoneNumber: String? = null
)"""
                    )
                )
            ),
            description = "Complete rewrite: Rename and enhance User class to UserProfile with additional fields"
        ),
        
        // Example 4: Method rename
        FilePatchExample(
            before = """class Person {
    var firstName: String = ""
    var lastName: String = ""
    
    fun getFullName(): String {
        return firstName + " " + lastName
    }
    
    fun setNames(first: String, last: String) {
        firstName = first
        lastName = last
    }
}""",
            after = """class Person {
    var firstName: String = ""
    var lastName: String = ""
    
    fun getFullName(): String {
        return firstName + " " + lastName
    }
    
    fun updateNames(first: String, last: String) {
        firstName = first
        lastName = last
    }
}""",
            patch = FilePatch.Collection(
                patches = listOf(
                    FilePatch(
                        original = """    fun setNames(first: String, last: String) {
        firstName = first
        lastName = last
    }""",
                        replacement = """    fun updateNames(first: String, last: String) {
        firstName = first
        lastName = last
    }"""
                    )
                )
            ),
            description = "Rename setNames to updateNames and update the implementation of getFullName()"
        )
    )
}
