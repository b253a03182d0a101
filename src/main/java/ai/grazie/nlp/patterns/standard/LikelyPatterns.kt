package ai.grazie.nlp.patterns.standard

import ai.grazie.nlp.patterns.Pattern
import ai.grazie.nlp.patterns.RegexPattern

/** Patterns of strings that most likely are of their kind, though their form is not checked in full. */
object LikelyPatterns {
    /** "name@example.com" */
    @JvmField
    val IsEmail: Pattern = RegexPattern("(?<![\\w.+-])[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)*\\.\\p{L}{2,}(?![\\w-])")

    /** "192.168.0.1" */
    @JvmField
    val IsIPv4: Pattern = RegexPattern("(?<![\\w.])(?:(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(?![\\w.]\\w)")

    /** "https://example.com/a?b=c", "www.example.com"; a dot or comma right after it is not its part. */
    @JvmField
    val IsURL: Pattern = RegexPattern("(?<![\\w@/])(?:(?:https?|ftp|file)://|www\\.)[^\\s<>\"'`]*[^\\s<>\"'`.,;:!?)\\]}]")

    /** "/usr/lib/x.so", "./a/b", "~/notes.txt", "C:\\Users\\me" */
    @JvmField
    val IsFilePath: Pattern = RegexPattern("(?<![\\w/\\\\:.~])(?:[A-Za-z]:(?:\\\\[\\w.-]+)+|(?:~|\\.{1,2})?(?:/[\\w.-]+){2,}|(?:~|\\.{1,2})/[\\w.-]+)")

    /** A spreadsheet formula: "=SUM(A1:B2)", "=A1+B1" */
    @JvmField
    val IsExcelFormula: Pattern = RegexPattern("=[A-Z][A-Z0-9.]*\\([^()\\n]*\\)|=\\$?[A-Z]{1,3}\\$?\\d+(?:[-+*/:]\\$?[A-Z]{1,3}\\$?\\d+)+")
}
