/*
 * Predicates that tell whether an edit appends or replaces with a hyphen or an English determiner.
 * A null receiver fails every type check, so each predicate returns false for it.
 */
package ai.grazie.gec.local.utils

import ai.grazie.gec.local.editor.edits.core.AppendEdit
import ai.grazie.gec.local.editor.edits.core.Edit
import ai.grazie.gec.local.editor.edits.single.ReplaceEdit

fun Edit?.isAppendHyphen(): Boolean = this is AppendEdit && text == "-"
fun Edit?.isReplaceHyphen(): Boolean = this is ReplaceEdit && replacement == "-"
fun Edit?.isAppendOrReplaceHyphen(): Boolean = isAppendHyphen() || isReplaceHyphen()
/**
 * Determiners include the articles, so a replacement with "a" or "the" also counts.
 */
fun Edit?.isReplaceWithDeterminer(): Boolean = this is ReplaceEdit && replacement in SpecialStrings.English.determiners
fun Edit?.isAppendDeterminer(): Boolean = this is AppendEdit && text in SpecialStrings.English.determiners
