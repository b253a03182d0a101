package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

public final class EnglishSyntaxParser {
    /**
     * Precomputed word-set patterns and a shared cache that turns a token into a Lexeme of bit
     * flags and booleans.
     */
    static final class Grammar {
        // English lexical word sets, identified from part-of-speech tags and forms.
        private final static NodePattern singularDeterminer = NodePattern.N.form("an?|each|every|this|that|another|either|neither");
        private final static NodePattern conjunction = NodePattern.N.form("and|or|but|nor|&");
        private final static NodePattern functionWord = NodePattern.N.pos("IN|CC|TO|RP|RB.*|PRP.*|WP.*|WRB|MD|CD");
        private final static NodePattern nominalFunctionAmbiguity = NodePattern.N.pos("IN|RB.*").pos("NN.*|JJ.*").noPos("CC|TO|RP|PRP.*|WP.*|WRB|MD|CD");
        private final static NodePattern auxiliary = NodePattern.N.lemma("be|have|do|will|would|shall|should|can|could|may|might|must|ought");
        private final static NodePattern demonstrative = NodePattern.N.form("this|that|these|those");
        private final static NodePattern perceptionVerb = NodePattern.N.lemma("see|hear|watch|feel|notice");
        private final static NodePattern nominalComplementAdjective = NodePattern.N.pos("JJ").lemma("aware|conscious|free|proof|wide|worthy");
        private final static NodePattern temporalDistance = NodePattern.N.form("ago|earlier|later|prior");
        private final static NodePattern focusingAdverb = NodePattern.N.form("only|even|especially|particularly").pos("RB.*");
        private final static NodePattern potentialSubject = NodePattern.N.noPos("NNS|NNPS|DT|PRP.*|WP.*|WRB|IN|CC|MD");
        private final static NodePattern unknownWord = NodePattern.N.noPos().form("[\\p{L}][\\p{L}\\p{N}_]*(\\.[\\p{L}_][\\p{L}\\p{N}_]*)*");
        /**
         * A capitalized form not ending in "s", or a camel-case form with a lowercase letter
         * directly before an uppercase one, such as "iPhone"; capitalized forms ending in "s" go
         * to unknownName instead.
         */
        private final static NodePattern unknownProperName = NodePattern.or(
            NodePattern.N.andNot(NodePattern.N.formSuffix("s")).and(CommonPatterns.capitalized),
            NodePattern.N.formCaseSensitive("[a-zA-Z]*[a-z][A-Z][\\p{L}\\p{N}]*")
        );
        private final static NodePattern boundary = NodePattern.N.form("[,;:\"”’.!?()–—]");
        private final static NodePattern complementizer = NodePattern.N.form("that|whether|if");
        /**
         * Complementizer forms are excluded so that "that", "whether" or "if" tagged RP never
         * counts as a particle.
         */
        private final static NodePattern particle = NodePattern.N.pos("RP").andNot(complementizer);
        private final static NodePattern finiteAuxiliary = NodePattern.N.form("have|do");
        private final static NodePattern nominalQuantifier = NodePattern.N.form("all|both|either|neither|each|some|any|many|few|most|several|none");
        private final static NodePattern nominalRelative = NodePattern.or(
            NodePattern.N.form("that"),
            NodePattern.N.pos("WP\\$?|WDT").form("what|which|who|whom|whose")
        );
        private final static NodePattern temporalSubordinator = NodePattern.N.form("after|before|while|since|until|once|as|anytime");
        /**
         * The pattern whil(?:e|st) accepts both "while" and "whilst".
         */
        private final static NodePattern subordinator = NodePattern.N.form(
            "if|when|whenever|where|wherever|because|although|though|unless|whereas|" +
            "after|before|whil(?:e|st)|since|until|once|as|anytime"
        );
        private final static NodePattern clausalPreposition = NodePattern.N.form("as|like|than|except");
        private final static NodePattern thingLemma = NodePattern.N.lemma("thing");
        private final static NodePattern inversionLicensor = NodePattern.N.form("as|than|so|neither|nor");
        private final static NodePattern joinedWord = NodePattern.N.form("[\\p{L}\\p{N}]+");
        private final static NodePattern identifierPart = NodePattern.N.form("@?[\\p{L}_][\\p{L}\\p{N}_]*");
        private final static NodePattern unknownName = NodePattern.N.formSuffix("s").and(CommonPatterns.capitalized);
        private final static NodePattern currency = NodePattern.N.form("[$€£¥][0-9][0-9,]*(\\.[0-9]+)?");
        private final static NodePattern percentage = NodePattern.N.form("[0-9]+([.,][0-9]+)?%");
        private final static NodePattern relativeTime = NodePattern.N.form("last|next|this|that|these|those|previous|following");
        private final static NodePattern frequencyDeterminer = NodePattern.N.form("each|every|several|many|multiple|some");
        private final static NodePattern degreeAdverb = NodePattern.N.form("more|less");
        private final static NodePattern finiteComplementAdjective = NodePattern.N.form("sure|certain");

        // Cache key: a token form together with its readings.
        private record LexemeKey(String form, List<Tree.Reading> readings) {
            /**
             * Same test as record equality, but run against the token's own form and list so a
             * lookup needs no new key. Different words can share a hash, so this check decides a
             * cache hit.
             */
            boolean matches(String form, List<Tree.Reading> readings) {
                if (!this.form.equals(form) || this.readings.size() != readings.size()) return false;
                for (int i = 0; i < readings.size(); i++) {
                    if (!this.readings.get(i).equals(readings.get(i))) return false;
                }
                return true;
            }
        }

        private record CachedLexeme(LexemeKey key, Lexeme value) {}

        // Lock-free cache split into two halves; a hash maps to one slot in each half.
        private static final AtomicReferenceArray<CachedLexeme> lexemeCache = new AtomicReferenceArray<>(1 << 18);

        /**
         * Walks by code point so letters outside the BMP, stored as surrogate pairs, are still
         * seen as letters. An empty form has no letter or digit and counts as punctuation.
         */
        private static boolean punctuationForm(String form) {
            int offset = 0;
            while (offset < form.length()) {
                int codePoint = form.codePointAt(offset);
                if (Character.isLetterOrDigit(codePoint)) return false;
                offset += Character.charCount(codePoint);
            }
            return true;
        }

        /**
         * Each test sets its own power-of-two bit, from 1 up to 4194304 (bit 22), so the result
         * fits an int and the bits never overlap.
         */
        private static int lexicalFacts(Node node, boolean comparative) {
            return (nominalComplementAdjective.matches(node) ? 1 : 0) |
                (temporalDistance.matches(node) ? 2 : 0) |
                (focusingAdverb.matches(node) ? 4 : 0) |
                (CommonPatterns.upperCase.matches(node) ? 8 : 0) |
                (punctuationForm(node.form()) ? 16 : 0) |
                (nominalQuantifier.matches(node) ? 32 : 0) |
                (comparative ? 64 : 0) |
                (clausalPreposition.matches(node) ? 128 : 0) |
                (frequencyDeterminer.matches(node) ? 256 : 0) |
                (perceptionVerb.matches(node) ? 512 : 0) |
                (potentialSubject.matches(node) ? 1024 : 0) |
                (EnglishLexicalPatterns.degreeNoun.matches(node) ? 2048 : 0) |
                (EnglishLexicalPatterns.degreeNounModifier.matches(node) ? 4096 : 0) |
                (EnglishLexicalPatterns.sententialAdverb.matches(node) ? 8192 : 0) |
                (EnglishLexicalPatterns.frequencyAdverb.matches(node) ? 16384 : 0) |
                (EnglishLexicalPatterns.cardinalModifier.matches(node) ? 32768 : 0) |
                (EnglishLexicalPatterns.infinitiveComplementVerb.matches(node) ? 65536 : 0) |
                (finiteComplementAdjective.matches(node) ? 131072 : 0) |
                (EnglishLexicalPatterns.namedMonth.matches(node) ? 262144 : 0) |
                (hasLemmaReading(node, "do") ? 524288 : 0) |
                (EnglishLexicalPatterns.allowsObjectInfinitive(node) ? 1048576 : 0) |
                (EnglishLexicalPatterns.comparisonLicensor.matches(node) ? 2097152 : 0) |
                (EnglishLexicalPatterns.finiteProVerb.matches(node) ? 4194304 : 0);
        }

        /**
         * The cache has no lock. A race between threads can only lose an entry or compute one
         * twice, since a slot always holds a whole immutable record.
         */
        private static Lexeme lexeme(Node node) {
            String form = node.form();
            List<Tree.Reading> tokenReadings = node.tokenReadings();
            String firstPos = tokenReadings.isEmpty() ? null : tokenReadings.getFirst().pos();
            // The hash mixes only the form, the reading count and the first reading's tag. Tokens
            // that differ in later readings collide here and are told apart by matches.
            int hash = 31 * form.hashCode() + 31 * tokenReadings.size() + (firstPos == null ? 0 : firstPos.hashCode());
            // 1 << 18 = 262144 entries give 131072 buckets per half. The count is a power of two,
            // so the mask below keeps the slot in 0..131071.
            int bucketCount = lexemeCache.length() >>> 1;
            int slot = (hash ^ (hash >>> 16)) & (bucketCount - 1);
            CachedLexeme cached = lexemeCache.get(slot);
            if (cached != null && cached.key.matches(form, tokenReadings)) return cached.value;
            // The second-half slot, slot + 131072, is probed only when the first is taken by
            // another key. If both miss, the new entry goes into the last slot probed and replaces
            // whatever was there.
            if (cached != null) {
                slot += bucketCount;
                cached = lexemeCache.get(slot);
                if (cached != null && cached.key.matches(form, tokenReadings)) return cached.value;
            }
            Lexeme result = createLexeme(node, form);
            // List.copyOf gives an unmodifiable list, so later changes to the node's readings
            // cannot alter a stored key.
            lexemeCache.set(slot, new CachedLexeme(new LexemeKey(form, List.copyOf(tokenReadings)), result));
            return result;
        }

        /**
         * Reads bits of posFacts and baseCategories and packs lexical facts into int masks.
         * Several constants set more than one bit at once.
         */
        private static Lexeme createLexeme(Node node, String form) {
            String lowForm = node.lowForm();
            long pos = posFacts(node);
            int basic = baseCategories(node, pos);
            boolean plural = (pos & 2L) != 0;
            boolean proper = (pos & 4L) != 0;
            boolean anyProper = (pos & 0x20000000000L) != 0;
            boolean present = (pos & 0x800L) != 0;
            boolean bare = (pos & 0x80L) != 0;
            boolean modal = (pos & 0x10000L) != 0;
            boolean determiner = (pos & 0x20000L) != 0;
            boolean objectPronoun = (basic & 0x400) != 0 && (pos & 0x2000000000L) != 0;
            boolean subjectPronoun = (basic & 0x400) != 0 && (pos & 0x4000000000L) != 0;
            boolean reflexivePronoun = (basic & 0x400) != 0 && (pos & 0x8000000000L) != 0;
            int lexical = EnglishLexicalPatterns.flags(node);
            boolean indefinitePronoun = EnglishLexicalPatterns.indefinitePronoun.matches(node);
            // Combined constants: 67072 = 65536 | 1024 | 512, and 32804 = 32768 | 32 | 4.
            int category = basic
                | (indefinitePronoun ? 67072 : 0)
                | ((lexical & 0x400000) != 0 ? 32804 : 0)
                | (((pos & 0x1000000L) != 0) && conjunction.matches(node) ? 16 : 0)
                | ((((basic & 4) != 0) || modal) && auxiliary.matches(node) ? 128 : 0)
                | (determiner || (basic & 0x400) != 0 || (pos & 0x80000L) != 0 || anyProper ||
                    (basic & 6) == 2 ? 512 : 0)
                | (complementizer.matches(node) ? 4096 : 0)
                | (!determiner && ((basic & 0x400) != 0 || (pos & 0x100000L) != 0) ||
                    (determiner && demonstrative.matches(node)) ? 65536 : 0)
                | (boundary.matches(node) ? 4194304 : 0)
                | (CommonPatterns.capitalized.matches(node) ? 8388608 : 0)
                | ((lexical & 0x1000000) != 0 ? 16777216 : 0);
            int complements = ((pos & 0x400L) != 0 ? 16384 : 0) |
                ((pos & 0x70L) != 0 ? 1073741824 : 0) |
                ((pos & 0x4000000L) != 0 ? 8192 : 0) |
                ((pos & 0x8000000L) != 0 ? 16777216 : 0) |
                (particle.matches(node) ? 128 : 0) |
                (EnglishLexicalPatterns.gerundComplementAdjective.matches(node) ? 4 : 0) |
                (temporalSubordinator.matches(node) ? 262144 : 0) |
                (inversionLicensor.matches(node) ? 33554432 : 0);
            boolean comparative = comparativeDegree.matches(node);
            // A comparative also sets bit 2, as a predicative adjective does. 66560 = 65536 |
            // 1024.
            int lateCategories = (comparative || predicativeAdjective.matches(node) ? 2 : 0) |
                (comparative ? 512 : 0) |
                (comparative && degreeAdverb.matches(node) ? 64 : 0) |
                ((pos & 0x20000000L) != 0 ? 66560 : 0);
            // Bit 128 is common to all three articles. "a" adds 256 (384 = 256 + 128), and "an"
            // adds 512 and 256 (896 = 512 + 256 + 128).
            int forms = switch (lowForm) {
                case "a" -> 384;
                case "an" -> 896;
                case "the" -> 128;
                case "as" -> 1;
                case "after" -> 2;
                case "so" -> 4;
                case "once" -> 16;
                case "where" -> 32;
                case "when" -> 64;
                default -> 0;
            };

            int lexicalFacts = lexicalFacts(node, comparative);
            boolean functionWordMatch = functionWord.matches(node);
            boolean ambiguousFunction = nominalFunctionAmbiguity.matches(node);
            // Not plural or proper, and either flagged by baseCategories bit 0x8000 or carrying
            // pos bit 0x100 or 0x400 while not bare.
            boolean countableNoun = !plural && !proper &&
                ((basic & 0x8000) != 0 || (!bare && (pos & 0x500L) != 0));
            boolean verbForm = (bare || present) && !plural && !anyProper;
            boolean singularDet = singularDeterminer.matches(node);
            boolean unknownProper = (pos & 0x10000000000L) == 0 && unknownProperName.matches(node);
            boolean unknownPluralProper = (pos & 0x10000000000L) == 0 && unknownName.matches(node);
            boolean unknownWordMatch = unknownWord.matches(node);
            boolean relativeMatch = nominalRelative.matches(node);
            boolean finiteHaveDo = finiteAuxiliary.matches(node);
            // && binds tighter than ||, so a percentage matches on its own. The first-character
            // check is a cheap filter before the currency regex, and isEmpty guards charAt(0) on
            // an empty form.
            boolean money = !node.form().isEmpty() && "$€£¥".indexOf(node.form().charAt(0)) >= 0 && currency.matches(node) || percentage.matches(node);
            boolean joined = joinedWord.matches(node);
            boolean identifier = identifierPart.matches(node);
            boolean relativeTimeMatch = relativeTime.matches(node);
            boolean subordinatorMatch = subordinator.matches(node);
            boolean isWas = lowForm.equals("was");
            boolean isOther = lowForm.equals("other");
            boolean thingNoun = thingLemma.matches(node);
            // Set only when the object reading holds and the subject reading does not, so a form
            // that is both is not object-only.
            boolean objectOnlyPronoun = objectPronoun && !subjectPronoun;
            boolean adjectiveLike = comparative || (pos & 0x4020L) != 0;
            boolean dayOrMoment = switch (lowForm) {
                case "yesterday", "today", "tomorrow", "tonight", "noon", "midnight", "dawn", "dusk",
                    "monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday" -> true;
                default -> false;
            };
            boolean ordinalPosition = switch (lowForm) {
                case "top", "bottom", "first", "last", "next", "final", "remaining", "other" -> true;
                default -> false;
            };
            boolean reflexiveOrQuantifier = switch (lowForm) {
                case "all", "both", "each", "myself", "yourself", "himself", "herself", "itself",
                    "ourselves", "yourselves", "themselves", "themself" -> true;
                default -> false;
            };
            boolean anotherWord = lowForm.equals("other") || lowForm.equals("others") || lowForm.equals("another");
            boolean pluralQuantifier = switch (lowForm) {
                case "many", "few", "several", "both", "these", "those", "multiple" -> true;
                default -> false;
            };

            return new Lexeme(category, lexical, complements, lateCategories, forms, pos, lexicalFacts, lowForm,
                functionWordMatch, ambiguousFunction, countableNoun, verbForm, singularDet, unknownProper,
                unknownPluralProper, unknownWordMatch, relativeMatch, finiteHaveDo, money, joined, identifier,
                relativeTimeMatch, subordinatorMatch, isWas, isOther, indefinitePronoun, thingNoun,
                objectOnlyPronoun, reflexivePronoun, adjectiveLike, dayOrMoment, ordinalPosition,
                reflexiveOrQuantifier, anotherWord, pluralQuantifier, uppercaseAbbreviation(form),
                EnglishLexicalPatterns.directionalParticle.matches(node));
        }
    }

}
