/*
 * Lists the categories a problem may fall in; grammar is the only one.
 */
package ai.grazie.gec.model.problem

enum class Category {
    GRAMMAR,
}
