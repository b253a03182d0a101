package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

public final class EnglishSyntaxParser {

    static final class Grammar {

        private static final NodePattern demonstrative = NodePattern.N.form(
                "this|that|these|those");

        private final int[] categories;
        private final int[] argumentEnds;
        private final int[] finiteHeads;
        private final int[] complements;
        private final int[] quotedEnds;
        private final int[] supplementEnds;
        private final int[] slashEnds;
        private final int[] opaqueEnds;
        private final int[] argumentListEnds;
        private final Lexeme[] lexemes;
        private final boolean[] predicateEvidence;

        private void recoverNominalSubjectReadings(Tree tree) {
            int size = categories.length;
            boolean prepositionalSubject = false;
            // Stopping one short of the end keeps categories[i + 1] and lexemes[i + 1] in range.
            // Longer lookaheads check i + 2 or i + 3 against size themselves.
            for (int i = 1; i + 1 < size; i++) {
                int previous = categories[i - 1];
                // Token after "but also" and a matching lexeme loses its 0x8024 readings
                if (i > 3 && (categories[i] & 0x4000000) != 0 && ((categories[i + 1] & 0x400000) != 0 || i + 3 < size
                        && (categories[i + 1] & 8) != 0 && (categories[i + 2] & 1) != 0
                        && (categories[i + 3] & 0xa0) == 0xa0) && (lexemes[i - 1].categories & 0x801) == 0x801
                        && (categories[i - 2] & 8) != 0 && lexeme(i - 3).lowForm.equals("also")
                        && lexeme(i - 4).lowForm.equals("but")) {
                    categories[i] &= ~0x8024;
                }
                // Unknown word after "to": re-read the unknown word and narrow its neighbours
                if (i > 3 && (categories[i] & 0x4000000) != 0 && ((complements[i + 1] & 0x8000) != 0
                        || i + 2 < size && (categories[i + 1] & 0x10000) != 0 && (categories[i + 2] & 0x20) != 0)
                        && lexemes[i - 1].unknownWord && (previous & 0x800000) != 0 && (categories[i - 3] & 1) != 0
                        && (categories[i - 4] & 1) != 0 && lexeme(i - 2).lowForm.equals("to")) {
                    categories[i - 2] &= 0xefffffff;
                    categories[i - 1] = categories[i - 1] & ~0x80000 | 1 | 0x4000 | 0x200;
                    categories[i] &= ~0x8024;
                    categories[i - 3] &= 0xfddffed9;
                }
                if (i > 1 && i + 3 < size && (categories[i - 2] & 0x10) != 0 && lexemes[i - 1].unknownWord
                        && (previous & 0x800000) != 0 && (categories[i] & 0x800001) == 0x800001
                        && (categories[i + 1] & 0x800001) == 0x800001 && (categories[i + 2] & 0x4000000) != 0
                        && (categories[i + 3] & 0xa0) != 0) {
                    categories[i - 1] |= 0x84201;
                    categories[i] &= 0xfddffedb;
                }
                // This state carries across tokens. It is set by a previous token with 0x100000
                // and cleared only when the previous token has none of the 0x2000b bits.
                if ((previous & 0x100000) != 0) {
                    prepositionalSubject = true;
                } else if ((previous & 0x2000b) == 0) {
                    prepositionalSubject = false;
                }
                boolean namedSubject = (previous & 0x800001) == 0x800001 && (categories[i] & 0x800000) != 0;
                boolean coordinatedModifier = i > 1 && (previous & 0x10) != 0 && (categories[i - 2] & 1) != 0
                        && i + 2 < size && (categories[i + 1] & 1) != 0 && (categories[i + 2] & 0x20) != 0;
                if ((prepositionalSubject || namedSubject || coordinatedModifier || (previous & 0xb) != 0)
                        && (categories[i] & 1) == 0 && (categories[i] & 0x8000) != 0 && ((categories[i + 1] & 0x20) != 0
                        || coordinatedModifier || prepositionalSubject && (previous & 1) == 0
                        && (previous & 0x10000a) != 0
                        && ((categories[i + 1] & 0x10) != 0 || (lexemes[i + 1].forms & 0x200) != 0) || i + 3 < size
                        && (categories[i + 1] & 8) != 0 && (categories[i + 2] & 1) != 0
                        && (categories[i + 3] & 0x20) != 0) && independentReading(tree.nodes().get(i)).hasPos(2L)) {
                    // A named subject gets the 0x84000 bits; every other trigger gets 0x4000000.
                    categories[i] |= 1 | (namedSubject ? 0x84000 : 0x4000000);
                }
                if ((previous & 0x4000000) != 0 && (categories[i] & 6) == 2 && (categories[i + 1] & 0x20) != 0
                        && (lexemes[i].lexical & 4) != 0 && independentReading(tree.nodes().get(i)).hasPos(256L)) {
                    categories[i] |= 0x24;
                    // The verb flags are derived after the new 0x24 bits are set on this token.
                    addVerbFlags(i, lexemes[i].lexical);
                }
            }
        }

        private void recoverSingularSubjectReadings(Tree tree) {
            int size = categories.length;
            boolean determinedSubject = false;
            int subject = 0;
            // subject starts at 0, so until the first update categories[subject] is the first
            // token. It moves only when the previous token lacks 0x40 or has any of 0x100005.
            for (int i = 1; i < size; i++) {
                int previous = categories[i - 1];
                if ((previous & 0x40) == 0 || (previous & 0x100005) != 0) {
                    subject = i - 1;
                    if ((previous & 8) != 0) {
                        determinedSubject = true;
                    } else if ((previous & 0x80003) == 0 || (previous & 0x4000000) != 0) {
                        determinedSubject = false;
                    }
                }
                // The subject > 0 test keeps complements[subject - 1] in range.
                if (subject > 0 && (complements[subject - 1] & 2) != 0 && (categories[subject] & 0x4000) != 0) {
                    determinedSubject = true;
                }
                // This rests only on the spelling ending in "s", not on any stored reading.
                boolean missingFinite = (categories[i] & 0x20) == 0
                        && lexeme(i).lowForm.endsWith("s");
                boolean missingSubject = (categories[subject] & 0x4001) != 0x4001;
                boolean demonstrative = (categories[subject] & 0x10000) != 0
                        && (complements[subject] & 0x10) != 0;
                boolean modifiedAdjective = subject > 0 && (categories[subject] & 2) != 0
                        && (categories[subject - 1] & 0x40) != 0;
                // Promote the subject and the following token to a subject-verb reading unless one of the
                // patterns handled in recoverNominalSubjectReadings applies
                if ((categories[i] & 1) != 0 && (missingFinite || missingSubject)
                        && !modifiedAdjective && ((categories[i] & 0x8000) != 0 || missingFinite)
                        && ((categories[subject] & 0x800000) != 0 || determinedSubject || demonstrative)
                        && (subject <= 2 || (categories[i] & 0x4000000) == 0
                        || i + 1 != size && (categories[i + 1] & 0x400000) == 0
                        && (i + 3 >= size || (categories[i + 1] & 8) == 0 || (categories[i + 2] & 1) == 0
                        || (categories[i + 3] & 0xa0) != 0xa0)
                        || (categories[subject - 1] & 8) == 0
                        || !lexeme(subject - 2).lowForm.equals("also") || !lexeme(subject - 3).lowForm.equals("but")
                        || (lexemes[subject].categories & 0x801) != 0x801)
                        && (i <= 3 || i + 1 >= size || (categories[i] & 0x4000000) == 0
                        || (complements[i + 1] & 0x8000) == 0
                        && (i + 2 >= size || (categories[i + 1] & 0x10000) == 0 || (categories[i + 2] & 0x20) == 0)
                        || !lexemes[i - 1].unknownWord || (categories[i - 1] & 0x800000) == 0
                        || (categories[i - 3] & 1) == 0
                        || (categories[i - 4] & 1) == 0 || !lexeme(i - 2).lowForm.equals("to"))
                        && (subject <= 1 || (categories[subject - 1] & 8) == 0
                        || (categories[subject - 2] & 0x40) == 0
                        || (lexemes[subject].categories & 3) != 2 || (categories[i] & 0x4000000) == 0
                        || i + 1 != size && (categories[i + 1] & 0x400000) == 0
                        && (i + 2 >= size || (categories[i + 1] & 0x10) == 0 || !lexeme(i + 2).lowForm.equals("also")))
                        && (subject <= 0 || (categories[i] & 0x4000000) == 0 || !lexemes[subject - 1].pluralDeterminer
                        || !lexemes[subject].uppercaseAbbreviation)
                        && ((categories[subject] & 0x4000) != 0 || demonstrative
                        || (categories[subject] & 0x800000) != 0 && lexemes[subject].unknownWord
                        || lexeme(subject).hasFact(1024)
                        && independentReading(tree.nodes().get(subject)).hasPos(5L))
                        && ((categories[i] & 0x8000) != 0
                        || independentReading(tree.nodes().get(i)).hasPos(4096L))) {
                    // A demonstrative subject keeps its categories; only the verb reading at i is
                    // added.
                    if (!demonstrative) {
                        categories[subject] |= 0x84201;
                    }
                    categories[i] |= 0x8024;
                    addVerbFlags(i, lexemes[i].lexical);
                }
            }
        }

        /**
         * The order matters: the quoted pass both reports whether identifiers are worth looking
         * for and reads categories that the identifier pass later overwrites for collapsed tokens.
         */
        private void prepareSpans(Tree tree) {
            boolean identifiers = prepareQuotedSpans(tree);
            prepareSupplementAndSlashSpans(tree);
            if (identifiers) prepareIdentifierSpans(tree);
        }

        private boolean prepareQuotedSpans(Tree tree) {
            int size = categories.length;
            // -1 means no quote of that kind is currently open.
            int singleQuote = -1, doubleQuote = -1, angle = -1;
            boolean identifiers = false;
            for (int i = 0; i < size; i++) {
                Node node = tree.nodes().get(i);
                String form = lexeme(i).lowForm;
                if ((categories[i] & 8) != 0 && (lexemes[i].forms & 0x80) != 0 &&
                        (i > 0 && ((categories[i - 1] & 0x20000) != 0 || tree.nodes().get(i - 1).form().equals("/"))
                                || i + 1 < size && (tree.nodes().get(i + 1).form().equals("/") || tree.nodes().get(i + 1).form().equals("(") && node.endOffset() == tree.nodes().get(i + 1).startOffset()))) {
                    // This assignment replaces every category bit of the token rather than adding
                    // to it.
                    categories[i] = 0x44201;
                    complements[i] &= ~0x10;
                }
                identifiers = identifiers || (categories[i] & 0x2000) != 0
                        || form.startsWith("@") || form.equals("-") && i + 1 < size && tree.nodes().get(i + 1).form().equals("-")
                        || form.equals("all") && i + 2 < size && (categories[i + 1] & 0x20000) != 0
                        || form.equals("+") || form.equals("#");
                // An angle span opens only when "<" touches the following token and the preceding
                // token carries bit 8.
                if (form.equals("<") && i > 0 && i + 1 < size && (categories[i - 1] & 8) != 0 &&
                        node.endOffset() == tree.nodes().get(i + 1).startOffset()) {
                    angle = i;
                } else if (angle >= 0) {
                    // A closing ">" needs at least one token inside and must touch the token
                    // before it.
                    if (form.equals(">") && i > angle + 1 && tree.nodes().get(i - 1).endOffset() == node.startOffset()) {
                        // Ends are exclusive. For "<" at 2, a word at 3 and ">" at 4,
                        // quotedEnds[2] = 5.
                        quotedEnds[angle] = i + 1;
                        angle = -1;
                    } else if ((categories[i] & 0x400000) != 0) {
                        // The angle span is abandoned without a closing ">"
                        angle = -1;
                    }
                }

                // Opening and closing marks are not told apart, so any of these closes whatever
                // double quote is open.
                if (form.equals("\"") || form.equals("“") || form.equals("”") || form.equals("`")) {
                    if (doubleQuote >= 0) {
                        quotedEnds[doubleQuote] = i + 1;
                        doubleQuote = -1;
                    } else {
                        doubleQuote = i;
                    }
                }
                // Apostrophes inside a word are not quotes
                if ((form.equals("'") || form.equals("‘") || form.equals("’")) &&
                        (i <= 0 || i + 1 >= size || (categories[i - 1] & 0x40000) == 0 || (categories[i + 1] & 0x40000) == 0 ||
                                tree.nodes().get(i - 1).endOffset() != node.startOffset() || node.endOffset() != tree.nodes().get(i + 1).startOffset()) &&
                        ((complements[i] & 0x1000000) == 0 || singleQuote >= 0 && (i + 1 == size
                                || (categories[i + 1] & 0x400000) != 0))) {
                    // An open single quote closes only when this quote is not glued on both sides.
                    // Otherwise it restarts the open span at i, dropping the earlier opening.
                    if (singleQuote >= 0 && (i <= 0 || i + 1 >= size || tree.nodes().get(i - 1).endOffset()
                            >= node.startOffset() ||
                            node.endOffset() != tree.nodes().get(i + 1).startOffset())) {
                        complements[i] &= ~0x1000000;
                        quotedEnds[singleQuote] = i + 1;
                        singleQuote = -1;
                    } else singleQuote = i;
                }

                if (i + 1 < size && lexemes[i].relativeTime && (complements[i + 1] & 0x800) != 0) {
                    complements[i] |= 0x1000;
                }
            }
            // An unclosed double quote before a question extends to the end of the sentence
            if (doubleQuote >= 0 && doubleQuote + 1 < size && (categories[doubleQuote + 1] & 0x80000000) != 0 && tree.nodes().get(size - 1).form().equals("?")) {
                quotedEnds[doubleQuote] = size;
            }
            return identifiers;
        }

        private void prepareSupplementAndSlashSpans(Tree tree) {
            int size = categories.length;
            int nextComma = -1, nextDash = -1;
            // The backward scan makes nextComma the nearest comma to the right. supplementEnds
            // holds the index after that comma, or 0 when none follows. With commas at 3 and 7,
            // supplementEnds[3] = 8 and supplementEnds[7] = 0.
            for (int i = size - 1; i >= 0; i--) {
                if ((complements[i] & 0x8000) != 0) {
                    supplementEnds[i] = nextComma >= 0 ? nextComma + 1 : 0;
                    nextComma = i;
                } else if (tree.nodes().get(i).form().equals("–") || tree.nodes().get(i).form().equals("—")) {
                    supplementEnds[i] = nextDash >= 0 ? nextDash + 1 : 0;
                    nextDash = i;
                }
                if (i + 2 < size && (complements[i + 1] & 0x4000000) != 0 && (categories[i] & 0x40000) != 0
                        && (categories[i + 2] & 0x40000) != 0) {
                    // The scan runs right to left, so slashEnds[i + 2] is already final and a
                    // chain of slashes shares one end. For tokens a / b / c at 0 to 4,
                    // slashEnds[2] = 5 and slashEnds[0] = max(3, 5) = 5.
                    slashEnds[i] = Math.max(i + 3, slashEnds[i + 2]);
                }
            }
        }

        private void prepareIdentifierSpans(Tree tree) {
            int size = categories.length;
            // A 0 entry means no identifier run starts at that index.
            int[] identifierEnds = new int[size + 1];
            for (int i = size - 1; i >= 0; i--) {
                Node node = tree.nodes().get(i);
                boolean part = lexemes[i].identifierPart || (categories[i] & 0x8000000) != 0 ||
                        node.form().equals("+") || node.form().equals("#");
                boolean separator = node.form().equals(".") || node.form().equals("/") || node.form().equals("-");
                // Right to left, a part starts a run that ends just after itself. A part or
                // separator glued to the next token takes over that token's end. A separator alone
                // never starts a run, so a trailing separator stays out. For "a.b" at 0 to 2, all
                // three ends are 3.
                if (part) {
                    identifierEnds[i] = i + 1;
                }
                if ((part || separator) && i + 1 < size && node.endOffset() == tree.nodes().get(i + 1).startOffset()
                        && identifierEnds[i + 1] > 0) {
                    identifierEnds[i] = identifierEnds[i + 1];
                }
            }
            for (int i = 0; i < size; i++) {
                Node node = tree.nodes().get(i);
                boolean dotted = (categories[i] & 0x2000) != 0 || i + 1 < size
                        && (categories[i + 1] & 0x2000) != 0 && node.endOffset() == tree.nodes().get(i + 1).startOffset()
                        && lexemes[i].identifierPart;
                boolean option = node.form().equals("-") && i + 2 < size
                        && tree.nodes().get(i + 1).form().equals("-") && identifierEnds[i] > i + 2;
                int identifierEnd = identifierEnds[i];
                boolean symbolic = i + 1 < size && (categories[i] & 1) != 0 && identifierEnd > i + 1
                        && (tree.nodes().get(i + 1).form().equals("+") || tree.nodes().get(i + 1).form().equals("#"))
                        && ((categories[identifierEnd - 1] & 0x8000000) != 0
                        || identifierEnd < size && (categories[identifierEnd] & 0x8000000) != 0);
                // An identifier must cover at least two tokens. Otherwise only the "all" rewrite
                // below can apply.
                if (!(dotted || option || symbolic || node.form().startsWith("@")) || identifierEnds[i] <= i + 1) {
                    if (lexeme(i).lowForm.equals("all") && i + 2 < size && (categories[i + 1] & 0x20000) != 0
                            && (categories[i + 2] & 0x40000) != 0) {
                        // All other bits are dropped; only 0x800000 survives from the old
                        // categories.
                        categories[i] = 0x40002 | categories[i] & 0x800000;
                        complements[i] = 0x100000;
                    }
                    continue;
                }
                // Collapse the identifier into one opaque token; trailing symbols and dots of a symbolic one stay out
                int end = identifierEnds[i];
                // Trimming stops at i + 1, so the opaque token always keeps its first token.
                while (symbolic && end > i + 1 && ((categories[end - 1] & 0x8000000) != 0
                        || tree.nodes().get(end - 1).form().equals("."))) {
                    end--;
                }
                opaqueEnds[i] = end;
                // Only the 0x40000 bit of the first token survives. The tokens up to end are
                // zeroed below.
                categories[i] = 0x84201 | categories[i] & 0x40000;
                complements[i] = 0;
                for (int j = i + 1; j < end; j++) {
                    categories[j] = 0;
                    complements[j] = 0;
                }
                // The loop's increment then lands on end, so tokens folded into the identifier are
                // not revisited.
                i = end - 1;
            }
        }

        private void recognizeProductions(Tree tree) {
            int size = categories.length;
            // size means no comma lies to the right yet.
            int nextComma = size;
            // Positions are handled right to left, so argumentEnds[i + 1] and argumentEnds[head +
            // 1], read below, belong to positions already visited.
            for (int i = size - 1; i >= 0; i--) {
                if ((complements[i] & 0x8000) != 0) {
                    nextComma = i;
                }
                recoverProductionReadings(i, tree);
                hyphenated(i, tree);
                nominal(i);
                phrase(i);
                recognizePrepositional(i, nextComma);
                clause(i);
                argument(i, tree);
                // The argument-list step runs only when argumentListEnds has entries.
                if (argumentListEnds.length > 0) argumentList(i);
                adjunct(i, tree);
                adjective(i);
                recognizeObjectBoundaries(i);
                predicate(i);
                if (i > 1 && i + 1 < size && (categories[i] & 0x8000) != 0
                        && (categories[i - 1] & 0x100045) == 0x40
                        && (categories[i - 2] & 0x4000) != 0
                        && (categories[i + 1] & 1) != 0
                        && argumentEnds[i + 1] > i + 1) {
                    predicateEvidence[i] = true;
                    markPredicate(i);
                }
                // At a clause start, a finite head with evidence marks the predicate
                if (i == 0 || (categories[i - 1] & 0x400010) != 0) {
                    // A negative head means no finite head is recorded for this clause start.
                    int head = finiteHeads[i];
                    if (head >= 0 && (categories[head] & 0x2008000) == 0x2008000 && argumentEnds[head + 1] > 0) {
                        predicateEvidence[i] = true;
                    }
                    // Evidence may come from the test just above or from the earlier test at this
                    // same i.
                    if (head >= 0 && predicateEvidence[i]
                            && ((categories[head] & 0x8000) != 0
                            || (categories[head] & 0x200003) == 0x200000))
                        markPredicate(i);
                }
            }
        }
    }
}
