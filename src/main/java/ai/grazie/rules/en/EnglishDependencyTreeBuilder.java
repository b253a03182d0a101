/*
 * Turns per-token syntax tables for an English sentence into a dependency tree by choosing a head,
 * a relation label and a priority for each token. The constructor first derives index arrays in
 * right-to-left and left-to-right passes: nominal, phrase and verbal heads, the preceding
 * predicate, and clause scopes. It also picks the root. build() then runs a fixed chain of
 * attachment passes whose head choices go through attach(), where only a strictly higher priority
 * replaces an earlier head, and later passes read labels set by earlier ones. Leftover tokens fall
 * back to their clause owner or root, punctuation is attached last, cycles are broken and the
 * arrays go to Tree.withReorganizedStructure.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;

import java.util.Arrays;
import java.util.Map;

/**
 * Each instance serves one build. The constructor fills the derived index arrays, build() then
 * mutates heads, relations and priorities in place, and determiners() may overwrite entries of the
 * categories table passed in through Tables.
 */
final class EnglishDependencyTreeBuilder {
    /**
     * Empty placeholder handed to nominalBoundary() when no token has the 0x100 form bit. It is
     * never indexed then, because nominalBoundary() is only reached for a token carrying that same
     * bit, and such a token would have set hasIndefiniteArticles.
     */
    private static final boolean[] NO_COMPOUND_HEADS = new boolean[0];

    /**
     * Parallel per-token tables read by every pass. An index-valued entry below zero means none.
     * End arrays hold an exclusive end, so a span is recorded only where the value exceeds its own
     * index: opaqueEnds[2] == 5 covers tokens 2, 3 and 4. Categories, complements and the lexeme
     * flags are tested as bit masks throughout.
     */
    record Tables(
        int[] categories, int[] complements, int[] ends, int[] phraseEnds,
        int[] clauseHeads, int[] clauseEnds, int[] markedClauseHeads, int[] markedClauseEnds,
        int[] subjectEnds, int[] predicateEnds, int[] predicateHeads, int[] adjectiveEnds,
        int[] argumentEnds, int[] hyphenEnds, int[] predicateConjunctions, int[] recipientEnds,
        boolean[] selectedPredicates, int[] relativeHeads, int[] selectedObjectPredicates,
        int[] opaqueEnds, int[] quotedEnds, int[] argumentListNext,
        int[] selectedArgumentLists,
        EnglishSyntaxParser.Grammar.Lexeme[] lexemes, EnglishSyntaxParser.Grammar.Constructions constructions
    ) {
    }

    private final Tree source;
    private final Tables syntax;
    private final int size;
    /**
     * Chosen head per token, -1 while unattached. Only attach() and the final fallbacks in build()
     * and removeCycles() write it.
     */
    private final int[] heads;
    /**
     * Priority of each token's current attachment. Starting at 0 means the first attach() with any
     * positive priority succeeds.
     */
    private final int[] priorities;
    /**
     * Nominal head word per token, -1 if none. The extra slot at size stays -1, so lookups at
     * index + 1 from the last token read the sentinel.
     */
    private final int[] nominalHeads;
    /**
     * Head of the whole phrase starting at a token. It may reach past the nominal head across a
     * possessive marker or a coordinated item, and it uses the same size + 1 sentinel layout as
     * nominalHeads.
     */
    private final int[] phraseHeads;
    /**
     * Verbal head for the predicate at a token, -1 if none. A token with a selected clausal
     * complement takes that complement's verbal head instead of its own predicate head.
     */
    private final int[] verbalHeads;
    /**
     * Verbal head of the nearest predicate strictly before each token, -1 if none precedes it. It
     * is filled in one forward pass of the constructor.
     */
    private final int[] previousGovernors;
    /**
     * Index a token is apposed to, or -1. nominals() turns it into an appos attachment of the
     * token's phrase head.
     */
    private final int[] appositions;
    /**
     * Start index of the opaque span covering a token, or -1. The start token owns itself, which
     * is how delimitedSpans() and build() tell the span start from its members.
     */
    private final int[] opaqueOwners;
    /**
     * Preferred head for a punctuation token, set by the passes that pair delimiters. build()
     * falls back to the clause owner when it stays -1.
     */
    private final int[] punctuationHeads;
    /**
     * Leftmost token reached by following appos attachments leftward, or the token itself. It is
     * computed at the end of nominals() and serves as the representative of a nominal in later
     * passes.
     */
    private final int[] nominalOwners;
    /**
     * Verbal head of the innermost clause scope containing a token after that token's own scope
     * openings are applied, or root when no scope is open.
     */
    private final int[] clauseOwners;
    /**
     * Same as clauseOwners but taken before the token opens any scope itself, so a clause-opening
     * token still sees the clause around it.
     */
    private final int[] enclosingClauses;
    // Holds coordination boundaries during construction and clause scopes, later reused for marked clause lookups.
    private final int[] clauseScratch;
    /**
     * Relation label per token, defaulting to dep, so any token that no pass claims keeps that
     * label.
     */
    private final String[] relations;
    /**
     * True for tokens after a non-infinitive 0x100000-category token, up to and including the
     * nominal head that follows it.
     */
    private final boolean[] prepositionalObjects;
    /**
     * Indexed by verbal head, not by token: true when some selected predicate maps to that head,
     * which is what isPredicate() checks.
     */
    private final boolean[] selectedVerbs;
    /**
     * Presence flags gathered in the first backward pass. They let clauses() skip its comparison
     * lookups and let markedClauses(), supplements() and determiners() return at once for
     * sentences without the relevant tokens.
     */
    private final boolean hasClausalComparison;
    private final boolean hasMarkedClauses;
    private final boolean hasSupplementDelimiters;
    private final boolean hasDeterminers;
    private final boolean hasIndefiniteArticles;
    /**
     * Index of the root token, fixed in the constructor. attach() refuses to give it a head.
     */
    private final int root;
    /**
     * Marker token of an introductory marked clause found by introductoryMarker(), or -1. It
     * steers the root choice and the point where clause scopes reset to the main clause.
     */
    private final int introductoryMarker;

    /**
     * Steps run in dependency order. The backward pass needs the index + 1 results, and
     * selectedVerbs must be complete before anything calls isPredicate(). The forward pass needs
     * isPredicate(), and introductoryMarker must be set before chooseRoot() reads it.
     * clauseScopes() needs root.
     */
    private EnglishDependencyTreeBuilder(Tree source, Tables syntax) {
        this.source = source;
        this.syntax = syntax;
        this.size = source.nodes().size();
        this.heads = new int[size];
        // -1 marks unattached. build() later gives every such non-root token a fallback head.
        Arrays.fill(heads, -1);
        this.priorities = new int[size];
        this.relations = new String[size];
        Arrays.fill(relations, "dep");
        this.nominalHeads = new int[size + 1];
        this.phraseHeads = new int[size + 1];
        this.verbalHeads = new int[size + 1];
        this.previousGovernors = new int[size];
        this.appositions = new int[size];
        this.opaqueOwners = new int[size];
        this.punctuationHeads = new int[size];
        this.nominalOwners = new int[size];
        this.clauseOwners = new int[size];
        this.enclosingClauses = new int[size];
        this.prepositionalObjects = new boolean[size];
        this.selectedVerbs = new boolean[size];
        Arrays.fill(nominalHeads, -1);
        Arrays.fill(phraseHeads, -1);
        Arrays.fill(verbalHeads, -1);
        Arrays.fill(appositions, -1);
        Arrays.fill(opaqueOwners, -1);
        Arrays.fill(punctuationHeads, -1);
        // Spans are filled left to right, so a later span overwrites ownership of any overlap. For
        // example, opaqueEnds[2] == 5 stores 2 in slots 2, 3 and 4.
        for (int index = 0; index < size; index++) {
            if (syntax.opaqueEnds[index] > index) {
                Arrays.fill(opaqueOwners, index, syntax.opaqueEnds[index], index);
            }
        }

        // Right-to-left scan: each slot holds the nearest index at or after it whose category has
        // bit 0x10 or whose complements have bit 0x8000, and size if there is none. With size 5
        // and only token 3 qualifying, the slots read 3, 3, 3, 3, 5, 5. The array becomes
        // clauseScratch and is reused after the constructor.
        int[] coordinationBoundaries = clauseScratch = new int[size + 1];
        coordinationBoundaries[size] = size;
        boolean clausalComparison = false;
        boolean markedClause = false;
        boolean supplement = false;
        boolean determiner = false;
        boolean indefiniteArticle = false;
        // The same backward pass accumulates the presence flags. Each is sticky, so it ends true
        // if any token qualifies.
        for (int index = size - 1; index >= 0; index--) {
            determiner = determiner || (syntax.categories[index] & 8) != 0
                || (syntax.complements[index] & 0x2000) != 0;
            indefiniteArticle = indefiniteArticle || (syntax.lexemes[index].forms() & 0x100) != 0;
            markedClause = markedClause || syntax.markedClauseHeads[index] >= 0;
            supplement = supplement || (syntax.complements[index] & 0x8000) != 0
                || source.nodes().get(index).form().equals("–") || source.nodes().get(index).form().equals("—");
            clausalComparison = clausalComparison || syntax.constructions.has(index, 32768);
            coordinationBoundaries[index] = (syntax.categories[index] & 0x10) == 0
                && (syntax.complements[index] & 0x8000) == 0
                ? coordinationBoundaries[index + 1]
                : index;
        }
        this.hasClausalComparison = clausalComparison;
        this.hasMarkedClauses = markedClause;
        this.hasSupplementDelimiters = supplement;
        this.hasDeterminers = determiner;
        this.hasIndefiniteArticles = indefiniteArticle;

        // Right-to-left pass, so every value at index + 1 is already final when a token reads it.
        // The size slots keep their -1 sentinel.
        for (int index = size - 1; index >= 0; index--) {
            int category = syntax.categories[index];
            // Inside a quoted span the head is the next token's head when that falls strictly
            // before the closing token; otherwise it is the token right after the opening one.
            // With quotedEnds[2] == 6, nominalHeads[3] == 4 gives 4, while nominalHeads[3] == 5,
            // the closing token, gives 3.
            if (syntax.quotedEnds[index] > index) {
                nominalHeads[index] = nominalHeads[index + 1] > index && nominalHeads[index + 1] < syntax.quotedEnds[index] - 1
                    ? nominalHeads[index + 1]
                    : index + 1;
            } else if (syntax.ends[index] > index) {
                // A span is headed at its own start when it lies wholly inside an opaque span, or
                // when it is a two-token span whose second token has bit 0x8000000. Otherwise it
                // inherits the next token's head if both spans end together and that head lies
                // past this token; failing that it takes the last token of the span. ends[3] == 6,
                // ends[4] == 6 and nominalHeads[4] == 5 give 5.
                nominalHeads[index] = syntax.opaqueEnds[index] > 0 && syntax.ends[index] <= syntax.opaqueEnds[index]
                    || syntax.ends[index] == index + 2 && (syntax.categories[index + 1] & 0x8000000) != 0
                    ? index
                    : syntax.ends[index + 1] == syntax.ends[index] && nominalHeads[index + 1] > index
                    ? nominalHeads[index + 1]
                    : syntax.ends[index] - 1;
            } else if ((category & 8) != 0 && syntax.ends[index + 1] > index + 1) {
                // A bit-8 token followed by a multi-token span takes that span's head as its own.
                nominalHeads[index] = nominalHeads[index + 1];
            } else if ((category & 0x8010400) != 0) {
                // Tokens with any of these bits head themselves.
                nominalHeads[index] = index;
            } else if ((category & 0x100045) == 64
                && syntax.argumentEnds[index] > 0) {
                // This branch and the next copy the next token's head, so a run of such tokens all
                // point at the same nominal head further right.
                nominalHeads[index] = nominalHeads[index + 1];
            } else if ((category & 8) != 0
                || (syntax.complements[index] & 0x2000) != 0) {
                nominalHeads[index] = nominalHeads[index + 1];
            }

            // A spanning token whose lexeme has hasPos bit 1, followed by a lexeme with hasPos bit
            // 4, keeps itself as head and records the next token as its apposition.
            if ((category & 0x800001) == 1
                && syntax.ends[index] > index && index + 1 < size
                && syntax.lexemes[index].hasPos(1L)
                && syntax.lexemes[index + 1].hasPos(4L)) {
                nominalHeads[index] = index;
                appositions[index + 1] = index;
            }

            // numericName requires bits 0x4000000 and 0x1000000 set and 0x800000 clear. The test
            // below requires 0x4000000 set and 0x800000 clear, so numericName always satisfies its
            // bit check.
            boolean numericName = (category & 0x5800000) == 83886080;
            if ((category & 0x4800000) == 67108864
                && (syntax.ends[index] > index + 1 || numericName)) {
                // nameHead is clipped to end before the first coordination boundary inside the
                // following phrase. Index 2 with nominalHeads[3] == 6 and
                // coordinationBoundaries[3] == 5 gives nameHead 4.
                int nameHead = nominalHeads[index + 1];
                int coordinatedName = coordinationBoundaries[index + 1];
                if (coordinatedName > index + 1 && coordinatedName <= nameHead) nameHead = coordinatedName - 1;
                // singular is read from bit 0x10 of the preceding token's complements. When it
                // holds, a composite name is accepted only as a nameFragment: the token after
                // nameHead must match 0x800002 under mask 0x800003, and it must be last or be
                // followed by a 0x400000 token.
                boolean singular = index > 0 && (syntax.complements[index - 1] & 0x10) != 0;
                boolean nameFragment = nameHead >= index + 1
                    && nameHead + 1 < size
                    && (syntax.categories[nameHead + 1] & 0x800003) == 8388610
                    && (nameHead + 2 == size || (syntax.categories[nameHead + 2] & 0x400000) != 0);
                // compositeName needs bit 0x800000 on the token after index and on nameHead (or a
                // numeric name), and fact 8 missing from at least one of those two lexemes.
                boolean compositeName = nameHead >= index + 1
                    && (syntax.categories[index + 1] & 0x800000) != 0
                    && ((syntax.categories[nameHead] & 0x800000) != 0 || numericName)
                    && (!syntax.lexemes[index + 1].hasFact(8)
                    || !syntax.lexemes[nameHead].hasFact(8))
                    && (!singular || nameFragment);
                // listBoundary is where the first item after index stops: the earlier of that
                // token's span end and the coordination boundary. followingEnd falls back to one
                // token further when the next item has no span but is a 2-bit token followed by a
                // 0x8000 token.
                int listBoundary = Math.min(syntax.ends[index + 1], coordinatedName);
                int followingItem = listBoundary + 1;
                int followingEnd = followingItem < size ? syntax.ends[followingItem] : 0;
                if (followingEnd == 0 && followingItem + 1 < size
                    && (syntax.categories[followingItem] & 2) != 0
                    && (syntax.complements[followingItem + 1] & 0x8000) != 0) {
                    followingEnd = followingItem + 1;
                }
                // nameList applies only to non-singular numeric names whose first item spans
                // several tokens and lacks bit 0x4000000. That item must be followed by a 0x10
                // token, or by a 0x8000 token leading into a further item that is itself 0x10 or
                // ends at a 0x10 or 0x8000 token.
                boolean nameList = !singular
                    && numericName
                    && listBoundary > index + 1
                    && followingItem < size
                    && (syntax.categories[index + 1] & 0x4000000) == 0
                    && ((syntax.categories[listBoundary] & 0x10) != 0
                    || (syntax.complements[listBoundary] & 0x8000) != 0
                    && ((syntax.categories[followingItem] & 0x10) != 0
                    || followingEnd > followingItem && followingEnd < size
                    && ((syntax.complements[followingEnd] & 0x8000) != 0
                    || (syntax.categories[followingEnd] & 0x10) != 0)));
                // Either outcome makes index its own nominal head with the next token as its
                // apposition. If nameHead was clipped, the next token's nominal and phrase heads
                // shrink to it, so the apposed phrase stops at the boundary.
                if (compositeName || nameList) {
                    nominalHeads[index] = index;
                    appositions[index + 1] = index;
                    if (nameHead < nominalHeads[index + 1]) {
                        nominalHeads[index + 1] = nameHead;
                        phraseHeads[index + 1] = nameHead;
                    }
                }
            }

            // head is the token right after the nominal head. If it carries complement bit
            // 0x1000000, which nominals() turns into a case marker plus an nmod:poss, the phrase
            // extends to that token's phrase head. A -1 nominal head makes head 0, which fails
            // head > index.
            int head = nominalHeads[index] + 1;
            phraseHeads[index] = head > index && head < size && (syntax.complements[head] & 0x1000000) != 0
                ? phraseHeads[head]
                : nominalHeads[index];
            // A 0x10 token right after the nominal head, still inside phraseEnds, lets the phrase
            // take the next item's phrase head when that item's phrase head differs from its
            // nominal head.
            if (head < size && head > index && (syntax.categories[head] & 0x10) != 0
                && syntax.phraseEnds[index] > head && phraseHeads[head + 1] != nominalHeads[head + 1]) {
                phraseHeads[index] = phraseHeads[head + 1];
            }
            // When an adjective span covers at least the whole span, the phrase head either moves
            // to the next token's phrase head or stays on this token, depending on bits 0x40 and
            // 2.
            if (syntax.adjectiveEnds[index] > index && syntax.adjectiveEnds[index] >= syntax.ends[index]) {
                phraseHeads[index] = (category & 0x40) != 0 && syntax.adjectiveEnds[index + 1] > index + 1
                    || (category & 2) == 0 ? phraseHeads[index + 1] : index;
            }
            // complement looks two tokens ahead for a clause head when this token has bit 0x80 and
            // the next has bit 0x100000. Because complement > index + 1, its verbalHeads entry is
            // already final in this right-to-left pass, so a selected complement passes its verbal
            // head back; otherwise predicateHeads is used as is.
            int complement = index + 2 < size && (category & 0x80) != 0 && (syntax.categories[index + 1] & 0x100000) != 0
                ? syntax.clauseHeads[index + 2]
                : -1;
            verbalHeads[index] = complement > index + 1 && syntax.selectedPredicates[complement]
                && (syntax.categories[complement] & 0x40200000) != 0
                ? verbalHeads[complement]
                : syntax.predicateHeads[index];
        }
        // Must finish before any isPredicate() call, since that method reads selectedVerbs.
        for (int index = 0; index < size; index++) {
            if (syntax.selectedPredicates[index] && verbalHeads[index] >= 0) selectedVerbs[verbalHeads[index]] = true;
        }
        // A sentence-initial token with a bit of 0x2000c0, none of 0x409, and a predicate span
        // also gets its verbal head selected, even when it is not a selected predicate.
        int initialPredicate = verbalHeads[0];
        if (initialPredicate >= 0 && (syntax.categories[0] & 0x2000c0) != 0
            && (syntax.categories[0] & 0x409) == 0
            && syntax.predicateEnds[0] > 0) {
            selectedVerbs[initialPredicate] = true;
        }

        int previousGovernor = -1;
        int prepositionalObjectEnd = 0;
        boolean initialMainPredicate = false;
        // Forward pass. Each entry is written before the token updates the running values, so a
        // predicate's previousGovernors entry names the predicate before it, and a 0x100000 token
        // is not part of its own object span. Token 3 with that bit and nominalHeads[4] == 6 raise
        // the end to 7, marking tokens 4, 5 and 6.
        for (int index = 0; index < size; index++) {
            previousGovernors[index] = previousGovernor;
            prepositionalObjects[index] = index < prepositionalObjectEnd;
            if (isPredicate(index)) {
                previousGovernor = verbalHeads[index];
                // A 0x20 predicate before the first coordination boundary stops
                // introductoryMarker() from taking that boundary as the end of an initial item.
                if (index < coordinationBoundaries[0] && (syntax.categories[index] & 0x20) != 0) {
                    initialMainPredicate = true;
                }
            }
            if ((syntax.categories[index] & 0x100000) != 0 && !infinitive(index)) {
                prepositionalObjectEnd = Math.max(prepositionalObjectEnd, nominalHeads[index + 1] + 1);
            }
        }
        // When constructions report an initial adjunct, its end is used as the first list position
        // and the predicate flag is ignored.
        int initialItemEnd = syntax.constructions.initialAdjunctEnd();
        this.introductoryMarker = introductoryMarker(initialItemEnd >= 0 ? initialItemEnd : coordinationBoundaries[0],
            initialMainPredicate && initialItemEnd < 0);
        // chooseRoot() reads introductoryMarker, and clauseScopes() writes root into the owner
        // arrays and reuses coordinationBoundaries as its stack, so these calls must stay last and
        // in this order.
        this.root = chooseRoot();
        clauseScopes(coordinationBoundaries);
    }

    /**
     * Computes enclosingClauses and clauseOwners with a stack of open clause scopes: ends holds
     * their exclusive end positions and owners their verbal heads. Ends on the stack strictly
     * decrease and all exceed the current index, so depth never exceeds size and ends, which has
     * size + 1 slots, cannot overflow.
     */
    private void clauseScopes(int[] ends) {
        int[] owners = new int[size];
        int depth = 0;
        // Tokens from mainStart on belong to the main clause. mainStart is the end of the
        // introductory marked clause, moved past one following 0x8000 token, or size when there is
        // no introductory marker.
        int mainStart = introductoryMarker < 0 ? size : syntax.markedClauseEnds[introductoryMarker];
        if (mainStart < size && (syntax.complements[mainStart] & 0x8000) != 0) {
            mainStart++;
        }
        // The stack is emptied at mainStart; then scopes whose end has been reached are popped
        // before the token is classified.
        for (int index = 0; index < size; index++) {
            if (index == mainStart) depth = 0;
            while (depth > 0 && ends[depth - 1] <= index) depth--;
            // enclosingClauses is recorded before this token opens anything, and clauseOwners
            // after.
            enclosingClauses[index] = depth > 0 ? owners[depth - 1] : root;
            int head = syntax.clauseHeads[index];
            int end = syntax.clauseEnds[index];
            // A verbClause token may open a scope only as its own clause head, and particle
            // objects never open one.
            boolean verbClause = isPredicate(index)
                && ((syntax.categories[index] & 0xa0) == 32
                || (syntax.categories[index] & 0x100045) == 64);
            if (head >= index && isPredicate(head) && end > head && (!verbClause || head == index)
                && !particleObject(index) && (depth == 0 || end <= ends[depth - 1])) {
                // A scope ending before the top one is pushed, while one ending at the same place
                // replaces the top owner instead. With a scope ending at 10 open, a clause ending
                // at 10 swaps the owner and one ending at 8 pushes depth to 2. One ending at 12
                // fails the check above and is ignored.
                if (depth == 0 || end < ends[depth - 1]) ends[depth++] = end;
                owners[depth - 1] = verbalHeads[head];
            }
            // Marked clauses open scopes the same way after ordinary clauses, so at a shared end
            // the marked head becomes the owner.
            head = markedHead(index);
            end = syntax.markedClauseEnds[index];
            if (head >= index && end > head && (depth == 0 || end <= ends[depth - 1])) {
                if (depth == 0 || end < ends[depth - 1]) ends[depth++] = end;
                owners[depth - 1] = head;
            }
            clauseOwners[index] = depth > 0 ? owners[depth - 1] : root;
        }
    }

    /**
     * Prefers the nearest preceding predicate when it lies in the same clause scope as the token.
     * Otherwise it returns the token's clause owner, which is root outside any scope.
     */
    private int scopedGovernor(int index) {
        int governor = previousGovernors[index];
        return governor >= 0 && clauseOwners[governor] == clauseOwners[index]
            ? governor
            : clauseOwners[index];
    }

    /**
     * Matches a 0x400 token between a 0x2000000 token, whose predicate span reaches past the next
     * token, and a following token with complement bit 0x80. Such tokens open no clause scope and
     * get no clause attachments.
     */
    private boolean particleObject(int index) {
        return index > 0 && index + 1 < size
            && (syntax.categories[index] & 0x400) != 0
            && (syntax.categories[index - 1] & 0x2000000) != 0
            && (syntax.complements[index + 1] & 0x80) != 0
            && syntax.predicateEnds[index - 1] > index + 1;
    }

    /**
     * Returns -1 when the token starts no marked clause. Otherwise it returns the verbal head of
     * the marked predicate, or the raw predicate index when that predicate is not selected.
     */
    private int markedHead(int marker) {
        int predicate = syntax.markedClauseHeads[marker];
        return predicate < 0 ? -1 : isPredicate(predicate) ? verbalHeads[predicate] : predicate;
    }

    /**
     * Recognises a marked clause ending right before a ? token. The marker must have bit
     * 0x80000000, and the token after it must have 0x80 and start a clause with the same
     * predicate. A subject span must start at marker + 2, before that predicate.
     */
    private boolean directQuestion(int marker) {
        int predicate = syntax.markedClauseHeads[marker];
        int end = syntax.markedClauseEnds[marker];
        return predicate > marker + 2 && end < size && source.nodes().get(end).form().equals("?")
            && (syntax.categories[marker] & 0x80000000) != 0
            && (syntax.categories[marker + 1] & 0x80) != 0
            && syntax.subjectEnds[marker + 2] > marker + 2
            && syntax.clauseHeads[marker + 1] == predicate;
    }

    /**
     * An empty token list skips construction entirely, since the constructor and chooseRoot() read
     * token 0 unconditionally.
     */
    static Tree build(Tree source, Tables syntax) {
        return source.nodes().isEmpty()
            ? source.withReorganizedStructure(Map.of(), false)
            : new EnglishDependencyTreeBuilder(source, syntax).build();
    }

    /**
     * Both checks go through the verbal head, so every token of a selected predicate chain counts,
     * not only its head.
     */
    private boolean isPredicate(int index) {
        return verbalHeads[index] >= 0 && selectedVerbs[verbalHeads[index]];
    }

    /**
     * A 0x10000000 token counts only when it starts an argument span.
     */
    private boolean infinitive(int index) {
        return (syntax.categories[index] & 0x10000000) != 0
            && syntax.argumentEnds[index] > 0;
    }

    /**
     * Finds the end of an initial item, then tests the token right after it, which must start a
     * marked clause. Its clause head must be a selected predicate, and that head must differ from
     * the marked head unless the extra argument-span test holds. Token 0 with bit 0x80000000 and
     * clauseEnds[0] == 3, with a 0x8000 token at 3 and a qualifying clause at 4, returns 4.
     */
    private int introductoryMarker(int firstList, boolean initialSubordinator) {
        if (size == 0) return -1;
        // An initial 0x40 token without 0x90000000 bits starts a run of such tokens, all skipped
        // by the loop below.
        boolean adjective = (syntax.categories[0] & 0x40) != 0
            && (syntax.categories[0] & 0x90000000) == 0
            && size > 1;
        int item = (syntax.categories[0] & 0x10000000) != 0 && size > 1
            ? syntax.predicateEnds[1]
            : (syntax.categories[0] & 0x80000000) != 0 ? syntax.clauseEnds[0]
            : adjective ? 1 : 0;
        while (adjective && item < size && (syntax.categories[item] & 0x40) != 0) item++;
        // Only when no initial item was found does the first list boundary serve, provided it is a
        // 0x8000 token and no initial main predicate was seen.
        if (item == 0 && firstList < size && (syntax.complements[firstList] & 0x8000) != 0
            && !initialSubordinator) {
            item = firstList;
        }
        int candidate = item + 1;
        int candidateEnd = candidate < size ? syntax.markedClauseEnds[candidate] : 0;
        // item must be positive and a 0x8000 token, so token 0 itself is never accepted as the
        // item.
        return item > 0 && candidate < size
            && (syntax.complements[item] & 0x8000) != 0
            && syntax.markedClauseHeads[candidate] >= 0
            && syntax.clauseHeads[candidate] >= 0
            && (syntax.clauseHeads[candidate] != syntax.markedClauseHeads[candidate]
            || (syntax.categories[0] & 0x100040) != 0
            && candidateEnd < size && candidateEnd > candidate
            && syntax.argumentEnds[candidateEnd] > candidateEnd
            && syntax.predicateEnds[candidateEnd - 1] > candidateEnd)
            && isPredicate(syntax.clauseHeads[candidate])
            ? candidate
            : -1;
    }

    private boolean relativeAntecedent(int index) {
        return index >= 0 && syntax.constructions.has(index, 8192);
    }

    /**
     * Takes the token before a relative marker, skipping one 0x8000 token. When that token is an
     * object-only pronoun preceded by a 0x100000 token and a token with any bit of 0x8000001, the
     * antecedent is the first of those three. Marker 7, a 0x8000 token at 6 and such a pronoun at
     * 5 return 3.
     */
    private int relativeAntecedentIndex(int marker) {
        int index = marker - 1;
        if (index > 0 && (syntax.complements[index] & 0x8000) != 0) index--;
        if (index >= 2
            && syntax.lexemes[index].objectOnlyPronoun()
            && (syntax.categories[index - 1] & 0x100000) != 0
            && (syntax.categories[index - 2] & 0x8000001) != 0) {
            return index - 2;
        }
        return relativeAntecedent(index) ? index : -1;
    }

    /**
     * Preference order: the clause of an introductory marker, then a clause or predicate at token
     * 0, then the first non-subordinate 0x20 predicate. After that come phraseHeads[0], the first
     * predicate or phrase head, the first token not labelled punct in the source, and finally 0.
     */
    private int chooseRoot() {
        if (introductoryMarker >= 0) return verbalHeads[syntax.clauseHeads[introductoryMarker]];
        if (syntax.clauseHeads[0] >= 0 && isPredicate(syntax.clauseHeads[0])) return verbalHeads[syntax.clauseHeads[0]];
        if (isPredicate(0)) return verbalHeads[0];

        // subordinate flags verbal heads that some structure makes dependent. These are relative
        // clauses, predicates after a flagged prepositional object, clauses after a final
        // predicate with complement bit 2, object-controlled predicates and marked clauses.
        boolean[] subordinate = new boolean[size];
        for (int index = 0; index < size; index++) {
            int relativeHead = syntax.relativeHeads[index];
            // A token with complement bit 0x80000 and a findable antecedent marks its clause head
            // as subordinate. Construction 8 lets the token two places back act as antecedent,
            // mirroring clauses().
            if (index > 0 && (syntax.complements[index] & 0x80000) != 0) {
                int antecedent = relativeAntecedentIndex(index);
                if (syntax.constructions.has(index, 8)
                    && relativeAntecedent(index - 2)) antecedent = index - 2;
                if (antecedent >= 0) relativeHead = syntax.clauseHeads[index];
            }
            if (relativeHead >= 0 && verbalHeads[relativeHead] >= 0) subordinate[verbalHeads[relativeHead]] = true;
            if (syntax.constructions.has(index, 4096)
                && prepositionalObjects[index - 1]
                && index + 1 < size && verbalHeads[index + 1] >= 0) {
                subordinate[verbalHeads[index + 1]] = true;
            }
            // For a predicate whose span ends at the last token and has complement bit 2, a clause
            // starting right after it, or after its hyphen span, is subordinate. That start needs
            // 0x80001000 bits, or the predicate lexeme needs lexical bit 0x4000000; this is the
            // shape predicates() attaches as ccomp.
            if (syntax.predicateEnds[index] == size - 1
                && (syntax.complements[index] & 2) != 0) {
                int startAfterDash = syntax.hyphenEnds[index] > index
                    ? syntax.hyphenEnds[index]
                    : index + 1;
                if (startAfterDash < size
                    && ((syntax.categories[startAfterDash] & 0x80001000) != 0
                    || (syntax.lexemes[index].lexical() & 0x4000000) != 0)) {
                    int afterDash = syntax.markedClauseHeads[startAfterDash] >= 0
                        ? syntax.markedClauseHeads[startAfterDash]
                        : syntax.clauseHeads[startAfterDash];
                    if (afterDash >= startAfterDash && afterDash < syntax.predicateEnds[index]
                        && verbalHeads[afterDash] >= 0) {
                        subordinate[verbalHeads[afterDash]] = true;
                    }
                }
            }
            int controlledPredicate = syntax.selectedObjectPredicates[index];
            if (controlledPredicate >= 0 && verbalHeads[controlledPredicate] >= 0) {
                subordinate[verbalHeads[controlledPredicate]] = true;
            }
            int marked = syntax.markedClauseHeads[index];
            if (marked >= 0 && verbalHeads[marked] >= 0) {
                // For a direct question, the auxiliary at marker + 1 is marked subordinate instead
                // of the clause predicate, matching markedClauses(), which attaches that auxiliary
                // to the predicate.
                if (directQuestion(index)) {
                    int auxiliary = verbalHeads[index + 1];
                    if (auxiliary >= 0 && auxiliary != verbalHeads[marked]) subordinate[auxiliary] = true;
                } else {
                    subordinate[verbalHeads[marked]] = true;
                }
            }
        }
        // The first 0x20 predicate that nothing subordinates wins.
        for (int index = 0; index < size; index++) {
            if (isPredicate(index) && (syntax.categories[index] & 0x20) != 0
                && !subordinate[verbalHeads[index]]) return verbalHeads[index];
        }
        if (phraseHeads[0] >= 0) return phraseHeads[0];
        for (int index = 0; index < size; index++) {
            if (isPredicate(index)) return verbalHeads[index];
            if (phraseHeads[index] >= 0) return phraseHeads[index];
        }
        // Last resort: the first token the source did not label punct, or 0 if all are.
        for (int index = 0; index < size; index++) {
            if (!source.nodes().get(index).hasHeadRelation("punct")) return index;
        }
        return 0;
    }

    /**
     * Passes run in a fixed order because later ones read labels set by earlier ones.
     * determiners() looks at nsubj, acl:relcl, xcomp and obl:npmod, markedClauses() at csubj,
     * acl:relcl and xcomp, and conjunctions() at nsubj and expl. delimitedSpans() fills
     * punctuationHeads read by the loop below, and priorities still decide which attachment
     * survives.
     */
    private Tree build() {
        nominals();
        postpositiveModifiers();
        clauses();
        predicates();
        supplements();
        markedClauses();
        prepositions();
        determiners();
        conjunctions();
        argumentLists();
        delimitedSpans();

        // Any non-root token still unattached goes to its clause owner. A token that owns its own
        // clause goes to root instead, labelled parataxis if it is a predicate and dep otherwise.
        for (int index = 0; index < size; index++) {
            if (heads[index] < 0 && index != root) {
                heads[index] = clauseOwners[index] == index ? root : clauseOwners[index];
                if (clauseOwners[index] == index && isPredicate(index)) relations[index] = "parataxis";
            }
            // Punctuation is attached at priority 100, above every pass, so it overrides earlier
            // heads. The start token of an opaque span and tokens with complement bit 0x1000000
            // are left as they are.
            if (opaqueOwners[index] != index && (syntax.complements[index] & 0x1000000) == 0 && punctuation(index)) {
                attach(index, punctuationHeads[index] >= 0 ? punctuationHeads[index] : clauseOwners[index], "punct", 100);
            }
        }
        // attach() never gives root a head, so root ends with head -1 and label root, and
        // removeCycles() treats it as the end of every walk.
        heads[root] = -1;
        relations[root] = "root";
        removeCycles();
        return source.withReorganizedStructure(heads, relations, false);
    }

    // An existing attachment is only replaced by one with a higher priority.
    private void attach(int index, int head, String relation, int priority) {
        // Out-of-range indices, self-loops and root as a dependent are ignored, so passes may hand
        // in -1 heads without checking.
        if (index < 0 || index >= size || head < 0 || head >= size || index == head || index == root) return;
        // Strictly greater, so with equal priority the first attachment stays. An obj at 40 is
        // replaced by an xcomp at 55, and a later obl at 55 is dropped.
        if (priority > priorities[index]) {
            heads[index] = head;
            relations[index] = relation;
            priorities[index] = priority;
        }
    }

    /**
     * Right-to-left pass attaching modifiers inside nominals, then a forward pass that derives
     * nominalOwners. previousNoun holds the nearest 1-bit token to the right that is neither a
     * predicate nor labelled amod; it serves as the head for modifiers inside the same span.
     */
    private void nominals() {
        int previousNoun = -1;
        for (int index = size - 1; index >= 0; index--) {
            int category = syntax.categories[index];
            int headWord = nominalHeads[index];
            boolean grammaticalNoun = (category & 8) != 0
                || (syntax.complements[index] & 0x2000) != 0;
            if (appositions[index] >= 0) attach(phraseHeads[index], appositions[index], "appos", 85);
            // A 0x8000000 token between a token matching 1 under mask 0x100007 and a token with
            // 0x500030 bits becomes nummod of the preceding token.
            if ((category & 0x8000000) != 0 && index > 0
                && (syntax.categories[index - 1] & 0x100007) == 1
                && index + 1 < size && (syntax.categories[index + 1] & 0x500030) != 0) {
                attach(index, index - 1, "nummod", 75);
            }
            // A 0x1000000 token becomes the case marker of the token before it, and the possessor
            // walks back over a list joined by 0x10 tokens to its first item. With a marker at 3,
            // token 1 having bit 0x10 and nominalHeads[1] not 2, the possessor starts at 2, the
            // list head moves to 0, and the possessor becomes nominalHeads[0].
            if ((syntax.complements[index] & 0x1000000) != 0) {
                attach(index, index - 1, "case", 70);
                int possessor = index - 1;
                int listHead = possessor;
                while (listHead > 0) {
                    while (listHead > 0 && nominalHeads[listHead - 1] == possessor) listHead--;
                    if (listHead < 2 || (syntax.categories[listHead - 1] & 0x10) == 0) break;
                    listHead -= 2;
                    possessor = nominalHeads[listHead];
                }
                attach(possessor, phraseHeads[index], "nmod:poss", 35);
            } else if (!grammaticalNoun && (category & 0x40) != 0 && headWord > index
                && (syntax.categories[index + 1] & 2) != 0) {
                // A non-noun 0x40 token inside a nominal whose head lies further right modifies
                // the 2-bit token right after it.
                attach(index, index + 1, "advmod", 35);
            } else if (!grammaticalNoun && syntax.ends[index] > index + 1
                && headWord != index && !isPredicate(index)) {
                // Inside a span the modifier attaches to previousNoun when that noun is still
                // within the span, and to the nominal head otherwise. A 1-bit token whose next
                // lexeme has fact 1 attaches to the next token instead, and numbers never use
                // previousNoun.
                int modifierHead = (category & 0x8000000) == 0 && previousNoun > index
                    && previousNoun < syntax.ends[index] ? previousNoun : headWord;
                if ((category & 1) != 0 && syntax.lexemes[index + 1].hasFact(1)) {
                    modifierHead = index + 1;
                }
                // nummod for 0x8000000 tokens; amod for 2-bit tokens that lack bit 1 or whose
                // lexeme has the high hasPos bit; compound otherwise. The check below turns a
                // token matching 0x800001 back into compound when the previous 0x800000 token
                // shares its span end.
                String relation = (category & 0x8000000) != 0 ? "nummod"
                    : (category & 2) != 0
                    && ((category & 1) == 0
                    || syntax.lexemes[index].hasPos(2147483648L)) ? "amod" : "compound";
                if ((category & 0x800001) == 8388609
                    && index > 0 && (syntax.categories[index - 1] & 0x800000) != 0
                    && syntax.ends[index - 1] == syntax.ends[index]) {
                    relation = "compound";
                }
                attach(index, modifierHead, relation, 20);
            }
            // A hyphen span starting at index makes its last token, dash - 1, the punctuation head
            // for index + 1. For a 2-bit token with complement bit 0x100000, index becomes advmod
            // of that last token, which in turn becomes amod of the nominal head.
            int dash = syntax.hyphenEnds[index];
            if (dash > index) punctuationHeads[index + 1] = dash - 1;
            if (dash > index && (category & 2) != 0
                && (syntax.complements[index] & 0x100000) != 0) {
                int modifier = dash - 1;
                attach(index, modifier, "advmod", 85);
                attach(modifier, headWord, "amod", 85);
            }
            // Runs after this token's own attachments, so a token just labelled amod is not
            // remembered as previousNoun.
            if ((category & 1) != 0 && !isPredicate(index) && !relations[index].equals("amod")) {
                previousNoun = index;
            }
            if ((syntax.complements[index] & 0x800) != 0 && index + 1 < size
                && syntax.lexemes[index + 1].hasFact(2)) {
                attach(index, index + 1, "obl:npmod", 35);
            }
        }
        // Left to right, so the owner of an earlier head is already final, and chains of appos
        // links collapse onto their leftmost token.
        for (int index = 0; index < size; index++) {
            nominalOwners[index] = relations[index].equals("appos") && heads[index] >= 0 && heads[index] < index
                ? nominalOwners[heads[index]]
                : index;
        }
    }

    /**
     * A source punct label wins outright. Otherwise 0x10 tokens are never punctuation, and lexeme
     * fact 16 decides the rest.
     */
    private boolean punctuation(int index) {
        if (source.nodes().get(index).hasHeadRelation("punct")) return true;
        if ((syntax.categories[index] & 0x10) != 0) return false;
        return syntax.lexemes[index].hasFact(16);
    }

    /**
     * Attaches bit-8 or complement-0x2000 tokens without complement 0x1000000 to their nominal
     * head, or to the verbal head of a following 0x800 predicate. compoundHeads marks tokens that
     * head a compound, and it is built only when some 0x100 form exists.
     */
    private void determiners() {
        if (!hasDeterminers) return;
        boolean[] compoundHeads = hasIndefiniteArticles ? new boolean[size] : NO_COMPOUND_HEADS;
        if (hasIndefiniteArticles) {
            for (int index = 0; index < size; index++) {
                if (heads[index] >= 0 && relations[index].equals("compound")) compoundHeads[heads[index]] = true;
            }
        }
        for (int index = 0; index < size; index++) {
            if (((syntax.categories[index] & 8) != 0
                || (syntax.complements[index] & 0x2000) != 0)
                && (syntax.complements[index] & 0x1000000) == 0) {
                int targetHead = nominalHeads[index];
                if (index + 1 < size && (syntax.categories[index + 1] & 0x800) != 0 && isPredicate(index + 1)) {
                    targetHead = verbalHeads[index + 1];
                }
                int forms = syntax.lexemes[index].forms();
                // A 0x80-form token next to another 0x80-form token gets no attachment here.
                if ((forms & 0x80) != 0
                    && ((index > 0 && (syntax.lexemes[index - 1].forms() & 0x80) != 0)
                    || (index + 1 < size && (syntax.lexemes[index + 1].forms() & 0x80) != 0))) {
                    continue;
                }
                // hasPos 2621440 gives nmod:poss, 0x100 forms go through the boundary check below,
                // and all other tokens become det.
                if (syntax.lexemes[index].hasPos(2621440L)) {
                    attach(index, targetHead, "nmod:poss", 30);
                } else if ((forms & 0x100) != 0) {
                    // A 0x100-form token is skipped when its target lexeme has those hasPos bits.
                    // Otherwise it becomes det when the subject-after-nominal, xcomp or obl:npmod
                    // test holds, when it is token 0, or when the previous token is no nominal
                    // boundary. If none holds it stays unattached.
                    if (targetHead >= 0 && !syntax.lexemes[targetHead].hasPos(103079346176L)) {
                        boolean nouns = subjectAfterNominal(index - 1, targetHead)
                            || relations[targetHead].equals("xcomp")
                            || relations[targetHead].equals("obl:npmod");
                        if (nouns || index <= 0 || !nominalBoundary(index - 1, compoundHeads)) {
                            attach(index, targetHead, "det", 30);
                        } else if ((forms & 0x200) != 0) {
                            // Rewrites the category in the Tables array shared with the caller to
                            // 16, the 0x10 bit that conjunctions() and punctuation() test, so the
                            // later conjunctions() pass treats the token as a coordinating
                            // position.
                            syntax.categories[index] = 16;
                        }
                    }
                } else attach(index, targetHead, "det", 30);
            }
        }
    }

    /**
     * False unless the token has a bit of 0x8000003 and none of 0x10100418. Nominal-type labels
     * count as a boundary. An unlabelled dep token counts when it is the root but not a predicate,
     * or, when not root, when its lexeme lacks those hasPos bits or it heads a compound.
     */
    private boolean nominalBoundary(int index, boolean[] compoundHeads) {
        int category = syntax.categories[index];
        if ((category & 0x8000003) == 0 || (category & 0x10100418) != 0) return false;
        return switch (relations[index]) {
            case "nsubj", "obj", "obl", "obl:npmod", "nmod", "nmod:poss", "amod", "compound", "appos" -> true;
            case "dep" -> index == root
                ? !isPredicate(index)
                : !syntax.lexemes[index].hasPos(25769803776L) || compoundHeads[index];
            default -> false;
        };
    }

    /**
     * True when the subject's predicate is an acl:relcl attached to previous, or when previous,
     * after climbing nmod links, is an obj or obl of that same predicate.
     */
    private boolean subjectAfterNominal(int previous, int subject) {
        if (previous < 0 || !relations[subject].equals("nsubj")) return false;
        int predicateHead = heads[subject];
        if (predicateHead >= 0 && relations[predicateHead].equals("acl:relcl") && heads[predicateHead] == previous) return true;
        // The guard bounds the walk up the nmod chain.
        for (int guard = size; guard > 0 && relations[previous].startsWith("nmod") && heads[previous] >= 0; previous = heads[previous], guard--);
        return (relations[previous].startsWith("obl") || relations[previous].equals("obj")) && heads[previous] == predicateHead;
    }

    /**
     * For a 1-bit token whose span ends right after it, skips the following tokens matching 64
     * under mask 0x100045. It then attaches the next 2-bit non-predicate token to it as amod, or
     * as advmod for constructions 2 and 4, when one of the separateEvaluative conditions holds.
     * Without a measure term at least three tokens must remain from left on.
     */
    private void postpositiveModifiers() {
        for (int left = 0; left + 1 < size; left++) {
            if ((syntax.categories[left] & 1) == 0 || syntax.ends[left] != left + 1) continue;
            int adjective = left + 1;
            while (adjective < size
                && (syntax.categories[adjective] & 0x100045) == 64) {
                adjective++;
            }
            // measureTerm applies only when the adjective directly follows left.
            boolean measureTerm = adjective == left + 1 && syntax.constructions.has(left, 2);
            if (left + 2 >= size && !measureTerm) continue;
            if (adjective >= size || (syntax.categories[adjective] & 2) == 0 || isPredicate(adjective)) continue;
            boolean separateEvaluative = measureTerm
                || adjective + 1 < size && (syntax.categories[adjective + 1] & 0x100000) != 0
                || syntax.constructions.has(left, 1)
                || (syntax.complements[adjective] & 4) != 0
                || (adjective > left + 1 && (adjective + 1 == size
                || (syntax.categories[adjective + 1] & 0x400010) != 0));
            if (separateEvaluative) {
                attach(adjective, left, measureTerm && syntax.constructions.has(left, 4)
                    ? "advmod" : "amod", 40);
            }
        }
    }

    /**
     * Runs last among the passes. Members of an opaque span attach to its start at 90 as flat or
     * punct, and each quoted span chooses one inner head that both quote tokens use as their
     * punctuation head.
     */
    private void delimitedSpans() {
        for (int index = 0; index < size; index++) {
            if (opaqueOwners[index] >= 0 && opaqueOwners[index] != index) {
                int head = opaqueOwners[index];
                attach(index, head, punctuation(index) ? "punct" : "flat", 90);
                punctuationHeads[index] = head;
            }
            int end = syntax.quotedEnds[index];
            if (end > index + 2) {
                // The inner head is the verbal head of a predicate clause starting just inside the
                // quotes, else the phrase head there. It is clipped to the first inner token when
                // it falls outside: quotedEnds[2] == 7 allows heads 3 to 5 only.
                int clauseHead = syntax.clauseHeads[index + 1];
                int head = clauseHead >= index + 1 && clauseHead < end - 1 && isPredicate(clauseHead)
                    ? verbalHeads[clauseHead]
                    : phraseHeads[index + 1];
                if (head < index + 1 || head >= end - 1) head = index + 1;
                punctuationHeads[index] = head;
                punctuationHeads[end - 1] = head;
                // For the head itself this entry points to itself, which attach() in build()
                // ignores as a self-loop.
                punctuationHeads[head] = head;
            }
        }
    }

    /**
     * Pairs delimiters and picks a head for the span between them. Every token the code calls
     * comma (complement 0x8000) becomes the opener for the next one, so each stretch between
     * consecutive commas is checked. Dashes pair off in order, because a closing dash resets
     * pendingDash to -1: dashes at 3, 8 and 10 pair 3 with 8, and 10 opens a new pair.
     */
    private void supplements() {
        if (!hasSupplementDelimiters) return;
        int pendingComma = -1;
        int pendingDash = -1;
        for (int close = 0; close < size; close++) {
            boolean comma = (syntax.complements[close] & 0x8000) != 0;
            if (!comma && !source.nodes().get(close).form().equals("–") && !source.nodes().get(close).form().equals("—")) continue;
            int opening = comma ? pendingComma : pendingDash;
            // close > opening + 1 requires at least one token in between. Only a chosen head
            // inside the span redirects both delimiters to it.
            if (opening >= 0 && close > opening + 1) {
                int start = opening + 1;
                int head = -1;
                // Four cases by the span's first token: a 0x100000 token whose argument ends at
                // close, a single hasPos-4 phrase made vocative, a marked clause between dashes,
                // or an unmarked clause made parataxis at 85.
                if ((syntax.categories[start] & 0x100000) != 0 && syntax.argumentEnds[start + 1] == close) {
                    head = phraseHeads[start + 1];
                } else if (syntax.argumentEnds[start] == close && phraseHeads[start] == start
                    && syntax.lexemes[start].hasPos(4L)) {
                    head = start;
                    attach(head, scopedGovernor(opening), "vocative", 70);
                } else if (!comma && syntax.markedClauseEnds[start] == close) {
                    head = markedHead(start);
                } else if (syntax.clauseHeads[start] >= 0 && syntax.clauseEnds[start] == close
                    && syntax.markedClauseHeads[start] < 0) {
                    head = verbalHeads[syntax.clauseHeads[start]];
                    attach(head, scopedGovernor(opening), "parataxis", 85);
                }
                if (head >= start && head < close) {
                    punctuationHeads[opening] = head;
                    punctuationHeads[close] = head;
                }
            }
            if (comma) pendingComma = close;
            else pendingDash = opening >= 0 ? -1 : close;
        }
    }

    /**
     * One forward pass attaching relative clauses, subjects, clausal subjects, markers and
     * complement clauses around each token's clause head. comparisonSeen turns true at the first
     * lexeme with fact 2097152 and then stays true; it can only change when the sentence has a
     * clausal comparison.
     */
    private void clauses() {
        boolean comparisonSeen = false;
        for (int index = 0; index < size; index++) {
            if (hasClausalComparison && !comparisonSeen) {
                comparisonSeen = syntax.lexemes[index].hasFact(2097152);
            }
            int relativeHead = syntax.relativeHeads[index];
            if (relativeHead >= 0 && isPredicate(relativeHead)) {
                // After a 0x80000000 token, the token becomes the relative predicate's obj, and
                // the rest of the loop body is skipped for it.
                if (index > 0 && (syntax.categories[index - 1] & 0x80000000) != 0) {
                    attach(index, verbalHeads[relativeHead], "obj", 65);
                    continue;
                } else {
                    // Otherwise the relative clause hangs on this token. If only 0x40-run tokens
                    // separate them and the relative head has bit 0x800 or complement 0x4000, it
                    // is labelled acl instead of acl:relcl.
                    int gap = index + 1;
                    while (gap < relativeHead && (syntax.categories[gap] & 0x100045) == 64) gap++;
                    boolean reducedRelative = gap == relativeHead
                        && ((syntax.categories[relativeHead] & 0x800) != 0
                        || (syntax.complements[relativeHead] & 0x4000) != 0);
                    attach(verbalHeads[relativeHead], index,
                        reducedRelative ? "acl" : "acl:relcl", 65);
                }
            }

            int predicate = syntax.clauseHeads[index];
            // Particle objects get no clause attachments at all.
            if (!particleObject(index)) {
                if (prepositionalObjects[index] && predicate >= 0 && isPredicate(predicate)
                    && syntax.constructions.has(index, 8)) {
                    attach(verbalHeads[predicate], phraseHeads[index - 2], "acl:relcl", 65);
                    attach(index, verbalHeads[predicate], "obl", 65);
                }
                // Construction 16384 inside a prepositional object without a subject span makes
                // the phrase obl of the clause, and that clause ccomp of the preceding predicate.
                if (prepositionalObjects[index] && predicate > index && isPredicate(predicate)
                    && syntax.constructions.has(index, 16384)
                    && syntax.subjectEnds[index] == 0
                    && phraseHeads[index] >= index
                    && previousGovernors[index] >= 0) {
                    attach(phraseHeads[index], verbalHeads[predicate], "obl", 75);
                    attach(verbalHeads[predicate], previousGovernors[index], "ccomp", 65);
                }
                if (predicate >= 0 && isPredicate(predicate) && !prepositionalObjects[index]) {
                    // The same construction outside a prepositional object makes this token det of
                    // its phrase head and that phrase obj of the clause. Both use priority 80, so
                    // they outrank the subject rule below.
                    if (syntax.constructions.has(index, 16384)
                        && syntax.subjectEnds[index] == 0
                        && phraseHeads[index] > index
                        && phraseHeads[index] < predicate) {
                        attach(index, phraseHeads[index], "det", 80);
                        attach(phraseHeads[index], verbalHeads[predicate], "obj", 80);
                    }
                    int markedObjectClause = syntax.clauseHeads[index + 1];
                    // A 0x1000 token whose subject span runs exactly to the predicate, holding a
                    // clause that starts right after it and ends at the predicate: that inner
                    // clause becomes csubj with this token as its mark, and nothing else is done
                    // for the token.
                    if ((syntax.categories[index] & 0x1000) != 0
                        && syntax.subjectEnds[index] == predicate
                        && markedObjectClause > index
                        && markedObjectClause < predicate
                        && syntax.clauseEnds[index + 1] == predicate) {
                        attach(verbalHeads[markedObjectClause], verbalHeads[predicate], "csubj", 65);
                        attach(index, verbalHeads[markedObjectClause], "mark", 65);
                        continue;
                    }
                    // Skips the token when the preceding predicate has bit 0x800 or complement
                    // 0x4000 and its span runs from past this token up to the predicate. The skip
                    // happens if that predicate lacks complement bit 2, or if its clause head and
                    // subject end both equal this predicate.
                    int clauseSubject = previousGovernors[index];
                    if (clauseSubject >= 0
                        && syntax.predicateEnds[clauseSubject] > index
                        && syntax.predicateEnds[clauseSubject] <= predicate) {
                        boolean infinitiveSubject = (syntax.categories[clauseSubject] & 0x800) != 0
                            || (syntax.complements[clauseSubject] & 0x4000) != 0;
                        if (infinitiveSubject && ((syntax.complements[clauseSubject] & 2) == 0
                            || syntax.clauseHeads[clauseSubject] == predicate && syntax.subjectEnds[clauseSubject] == predicate)) {
                            continue;
                        }
                    }

                    int predicateHead = verbalHeads[predicate];
                    int subject = phraseHeads[index];
                    // The subject is normally this token's phrase head. It is the token itself
                    // when a subject span starts here and either the phrase head lies before it
                    // with 0x408 bits, or the token has 0x10000 and its subject span is just
                    // itself.
                    if ((subject < index && (syntax.categories[index] & 0x408) != 0
                        || (syntax.categories[index] & 0x10000) != 0
                        && syntax.subjectEnds[index] == index + 1)
                        && syntax.subjectEnds[index] > index) {
                        subject = index;
                    }
                    // A single 0x800 token whose subject span reaches the predicate either becomes
                    // amod of the following 1-bit phrase (after a 0x100000 token, with complement
                    // 0x40000000), or its verbal head becomes csubj.
                    if ((syntax.categories[index] & 0x800) != 0
                        && (syntax.ends[index] <= index + 1)
                        && syntax.subjectEnds[index] == predicate) {
                        if (index > 0 && index + 1 < size
                            && (syntax.categories[index - 1] & 0x100000) != 0
                            && (syntax.complements[index] & 0x40000000) != 0
                            && (syntax.categories[index + 1] & 1) != 0
                            && phraseHeads[index + 1] >= index + 1) {
                            attach(index, phraseHeads[index + 1], "amod", 75);
                        } else {
                            attach(verbalHeads[index], predicateHead, "csubj", 60);
                        }
                    } else {
                        // An nsubj is attached only when the subject lies between token and
                        // predicate, a subject span starts here, and both are in the same clause
                        // scope. It is attached through nominalOwner, so an apposition chain
                        // contributes its leftmost member.
                        if (subject >= index && subject < predicate
                            && syntax.subjectEnds[index] > index
                            && clauseOwners[subject] == clauseOwners[predicateHead]) {
                            int nominalOwner = nominalOwners[subject];
                            boolean expletive = (syntax.lexemes[index].lateCategories()
                                & 0x10000) != 0;
                            // Two 0x400 tokens around a token with complement 0x4000000, in the
                            // same scope, are coordinated instead, and the middle token gets the
                            // second as its punctuation head.
                            if (nominalOwner >= 2
                                && (syntax.complements[nominalOwner - 1] & 0x4000000) != 0
                                && (syntax.categories[nominalOwner] & 0x400) != 0
                                && (syntax.categories[nominalOwner - 2] & 0x400) != 0
                                && clauseOwners[nominalOwner - 2] == clauseOwners[predicateHead]) {
                                attach(nominalOwner, nominalOwner - 2, "conj", 70);
                                punctuationHeads[nominalOwner - 1] = nominalOwner;
                            } else {
                                attach(nominalOwner, predicateHead,
                                    expletive ? "expl" : "nsubj", 60);
                            }
                            // An expletive subject also makes the phrase right after the predicate
                            // its nsubj at the same priority.
                            if (expletive && predicateHead + 1 < size && phraseHeads[predicateHead + 1] > predicateHead) {
                                attach(phraseHeads[predicateHead + 1], predicateHead, "nsubj", 60);
                            }
                            // When the predicate before the subject owner has complement bit 2 and
                            // is followed by a 0x1000 token before that owner, this predicate
                            // becomes its ccomp with that token as mark.
                            int appositionHead = previousGovernors[nominalOwner];
                            int markedBoundary = appositionHead + 1;
                            if (nominalOwner < subject && appositionHead >= 0 && markedBoundary < nominalOwner
                                && (syntax.complements[appositionHead] & 2) != 0
                                && (syntax.categories[markedBoundary] & 0x1000) != 0) {
                                attach(predicateHead, appositionHead, "ccomp", 55);
                                attach(markedBoundary, predicateHead, "mark", 60);
                            }
                        }
                        // A 0x80001000 token before its predicate that starts no marked clause
                        // becomes mark, or advmod for construction 32768 before any comparison
                        // fact; hasPos 2097152 lexemes get neither. The clause then becomes
                        // acl:relcl of a found antecedent, or ccomp of the enclosing clause. When
                        // the enclosing clause is this predicate itself, the ccomp falls back to
                        // the previous governor.
                        if ((syntax.categories[index] & 0x80001000) != 0
                            && index < predicateHead && syntax.markedClauseHeads[index] < 0) {
                            if (!syntax.lexemes[index].hasPos(2097152L)) {
                                boolean adverbial = syntax.constructions.has(index, 32768)
                                    && !comparisonSeen;
                                attach(index, predicateHead, adverbial ? "advmod" : "mark", 60);
                            }
                            int clauseAttachment = enclosingClauses[index] != predicateHead
                                ? enclosingClauses[index]
                                : previousGovernors[index];
                            int antecedent = relativeAntecedentIndex(index);
                            if ((syntax.complements[index] & 0x80000) != 0 && antecedent >= 0) {
                                attach(predicateHead, antecedent, "acl:relcl", 65);
                            } else {
                                attach(predicateHead, clauseAttachment, "ccomp", 55);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Attaches each marked clause head to a governor chosen by a sequence of rules, where every
     * later matching rule overrides the earlier choice. It then adds the marker and nearby
     * modifiers and moves some xcomp and ccomp dependents. It runs after clauses(), predicates()
     * and supplements() because it reads their labels.
     */
    private void markedClauses() {
        if (!hasMarkedClauses) return;
        // Reuses the constructor's scratch array: each marked head records the marker whose clause
        // it heads, and all other slots hold -1.
        int[] finitePredicates = clauseScratch;
        Arrays.fill(finitePredicates, -1);
        for (int index = 0; index < size; index++) {
            int predicate = markedHead(index);
            // Forward order means a later marker overwrites an earlier one with the same head.
            if (predicate >= 0) finitePredicates[predicate] = index;
        }
        for (int index = 0; index < size; index++) {
            int predicate = syntax.markedClauseHeads[index];
            if (predicate < 0) continue;
            int head = markedHead(index);
            // For a direct question the marker becomes advmod, the next token aux, and the head
            // parataxis of root; nothing else applies.
            if (directQuestion(index)) {
                attach(index, head, "advmod", 75);
                attach(index + 1, head, "aux", 75);
                attach(head, root, "parataxis", 65);
                continue;
            }

            int main = syntax.clauseHeads[index];
            // The introductory marker ignores the preceding predicate.
            int previousLexicalHead = index == introductoryMarker ? -1 : previousGovernors[index];
            // beforeItem skips one 0x8000 token before the marker, and coordinatedItem holds when
            // the token before that has the 0x10 bit.
            int beforeItem = index > 0 && (syntax.complements[index - 1] & 0x8000) != 0
                ? index - 2
                : index - 1;
            boolean coordinatedItem = beforeItem >= 0 && (syntax.categories[beforeItem] & 0x10) != 0;
            int afterMarked = syntax.markedClauseEnds[index];
            int itemAfterMarked = afterMarked + 1;
            // supplementalFront requires the marker to follow a 0x8000 token inside an enclosing
            // clause opened earlier. The previous predicate must lack complement bit 2, the marker
            // must not be a coordinated item, and the tokens after the clause end must pass the
            // checks that follow.
            boolean supplementalFront = previousLexicalHead >= 0
                && index > 0
                && (syntax.complements[index - 1] & 0x8000) != 0
                && !coordinatedItem
                && enclosingClauses[index] < index
                && (syntax.complements[previousLexicalHead] & 2) == 0
                && (afterMarked >= size
                || (syntax.complements[afterMarked] & 0x8000) == 0
                || itemAfterMarked >= size
                || main == predicate || (syntax.subjectEnds[itemAfterMarked] <= itemAfterMarked
                || syntax.clauseHeads[itemAfterMarked] != main)
                && (main != itemAfterMarked || (syntax.categories[main] & 0x200000) == 0));
            int governedPredicate = main >= 0 && isPredicate(main) ? verbalHeads[main] : -1;
            // attachedToMain needs the clause head's main clause to have a selected verbal head
            // other than the marked head. No marker at or after this one may head it, and the
            // clause must not be supplementalFront.
            boolean attachedToMain = governedPredicate >= 0
                && governedPredicate != head
                && finitePredicates[governedPredicate] < index
                && !supplementalFront;
            // A -, – or — token right after the marked clause turns the main-clause link into
            // parataxis of the previous or enclosing predicate.
            boolean surroundingSupplement = attachedToMain
                && afterMarked < size
                && (enclosingClauses[index] < index || previousLexicalHead >= 0)
                && (source.nodes().get(afterMarked).form().equals("-")
                || source.nodes().get(afterMarked).form().equals("–")
                || source.nodes().get(afterMarked).form().equals("—"));
            if (surroundingSupplement) {
                attachedToMain = false;
                attach(governedPredicate, previousLexicalHead >= 0 ? previousLexicalHead : enclosingClauses[index],
                    "parataxis", 65);
            }
            // Drops the main link when the enclosing clause is itself marked and its marked span
            // ends at or before the main verbal head. It is kept when both spans end at the same
            // 0x8000 token and this marker follows a 0x8000 token.
            int enclosingMarkedHead = finitePredicates[enclosingClauses[index]];
            if (attachedToMain && enclosingMarkedHead >= 0
                && syntax.markedClauseEnds[enclosingMarkedHead] <= verbalHeads[main]
                && !(index > 0 && (syntax.complements[index - 1] & 0x8000) != 0
                && syntax.markedClauseEnds[enclosingMarkedHead] == afterMarked
                && afterMarked < size && (syntax.complements[afterMarked] & 0x8000) != 0)) {
                attachedToMain = false;
            }
            // Also drops it when the enclosing predicate's span ends exactly where this marked
            // clause ends, the main clause starts at or after that point, and no 0x8000 token
            // precedes the marker.
            if (attachedToMain && enclosingClauses[index] < index && enclosingClauses[index] != root
                && syntax.predicateEnds[enclosingClauses[index]] == afterMarked
                && main >= afterMarked && (syntax.complements[index - 1] & 0x8000) == 0) {
                attachedToMain = false;
            }

            // Default governor before the override rules: the main verbal head, or the enclosing
            // clause.
            int governor = attachedToMain ? verbalHeads[main] : enclosingClauses[index];
            String relation = "advcl";
            // A previous predicate that is itself parataxis or advmod is replaced by its head.
            if (previousLexicalHead >= 0
                && (relations[previousLexicalHead].equals("parataxis") || relations[previousLexicalHead].equals("advmod"))
                && heads[previousLexicalHead] >= 0) {
                previousLexicalHead = heads[previousLexicalHead];
            }
            // The clause becomes conj of the previous marked owner in two cases: it is a
            // coordinated item ending at a 0x8000 token, or it follows a 0x10 or 0x8000 token and
            // its marker shares the previous marker's lowercase form. Otherwise a clause that is
            // neither coordinated nor main-attached may hang on the previous predicate.
            if (previousLexicalHead >= 0) {
                int previousMarkedHead = finitePredicates[previousLexicalHead];
                int previousMarkedOwner = previousMarkedHead >= 0
                    ? previousLexicalHead
                    : clauseOwners[previousLexicalHead];
                int previousMarkedOwnerHead = finitePredicates[previousMarkedOwner];
                if (previousMarkedOwnerHead >= 0
                    && ((coordinatedItem && afterMarked < size
                    && (syntax.complements[afterMarked] & 0x8000) != 0)
                    || (coordinatedItem || index > 0
                    && (syntax.complements[index - 1] & 0x8000) != 0)
                    && syntax.lexemes[previousMarkedOwnerHead].lowForm().equals(syntax.lexemes[index].lowForm()))) {
                    governor = previousMarkedOwner;
                    relation = "conj";
                } else if (!coordinatedItem && !attachedToMain
                    && (root < index
                    || previousMarkedOwnerHead >= 0
                    || (syntax.complements[previousLexicalHead] & 2) != 0)) {
                    governor = previousLexicalHead;
                }
            }
            // A lone 0xa0 predicate that heads itself, with no argument span after it, falls back
            // to the enclosing clause.
            if (main == predicate && (syntax.categories[predicate] & 0xa0) == 160
                && syntax.predicateHeads[predicate] == predicate
                && syntax.argumentEnds[predicate + 1] == 0) {
                governor = enclosingClauses[index];
            }
            // Two further overrides keep the previous 0x800 predicate as governor. One applies for
            // a marker with form bit 1 and a head with fact 4194304, the other when that predicate
            // is a csubj whose span ends where the marked clause ends.
            if (previousLexicalHead >= 0
                && (syntax.categories[previousLexicalHead] & 0x800) != 0
                && (syntax.lexemes[index].forms() & 1) != 0
                && syntax.lexemes[head].hasFact(4194304)) {
                governor = previousLexicalHead;
            }
            if (previousLexicalHead >= 0
                && relations[previousLexicalHead].equals("csubj")
                && (syntax.categories[previousLexicalHead] & 0x800) != 0
                && syntax.predicateEnds[previousLexicalHead] == syntax.markedClauseEnds[index]) {
                governor = previousLexicalHead;
            }
            // After a 0x8000 token, an acl:relcl previous predicate hands off to root when root
            // comes first. Otherwise a marked previous predicate without complement bit 2 and with
            // a different marker word hands off to its own head.
            if (previousLexicalHead >= 0 && !coordinatedItem
                && index > 0 && (syntax.complements[index - 1] & 0x8000) != 0) {
                if (relations[previousLexicalHead].equals("acl:relcl") && root < index) {
                    governor = root;
                } else {
                    int previousSubject = finitePredicates[previousLexicalHead];
                    if (previousSubject >= 0 && heads[previousLexicalHead] >= 0
                        && (syntax.complements[previousLexicalHead] & 2) == 0
                        && !syntax.lexemes[previousSubject].lowForm().equals(syntax.lexemes[index].lowForm())) {
                        governor = heads[previousLexicalHead];
                    }
                }
            }
            // When the previous 0x800 predicate sits between two 0x8000 tokens, ending right
            // before this marker, it becomes advcl of its head or of root. Both delimiters take it
            // as punctuation head, and that same head becomes this clause's governor.
            if (previousLexicalHead > 0
                && (syntax.categories[previousLexicalHead] & 0x800) != 0
                && (syntax.complements[previousLexicalHead - 1] & 0x8000) != 0
                && index > 0 && (syntax.complements[index - 1] & 0x8000) != 0
                && syntax.predicateEnds[previousLexicalHead] == index - 1) {
                governor = heads[previousLexicalHead] >= 0 ? heads[previousLexicalHead] : root;
                attach(previousLexicalHead, governor, "advcl", 65);
                punctuationHeads[previousLexicalHead - 1] = previousLexicalHead;
                punctuationHeads[index - 1] = previousLexicalHead;
            }

            // temporalAntecedent comes from form bit 0x40 on the marker and enables the antecedent
            // rules below.
            boolean temporalAntecedent = (syntax.lexemes[index].forms() & 0x40) != 0;
            if (previousLexicalHead >= 0 && previousLexicalHead + 1 == index
                && relations[previousLexicalHead].equals("acl:relcl") && temporalAntecedent) {
                governor = previousLexicalHead;
            }
            if (attachedToMain && previousLexicalHead >= 0
                && index > 0 && (syntax.complements[index - 1] & 0x8000) == 0
                && (relations[previousLexicalHead].equals("acl:relcl")
                || relations[previousLexicalHead].equals("xcomp")
                && heads[previousLexicalHead] >= 0
                && relations[heads[previousLexicalHead]].equals("acl:relcl"))) {
                governor = previousLexicalHead;
            }

            // antecedent starts at the token before the marker, skipping one 0x8000 token. Marker
            // 9 with a 0x8000 token at 8 gives 7. With the 0x100000, indefinite-pronoun and 0x10
            // pattern at 6, 5 and 4, the candidate becomes 3, or the head of the previous
            // predicate when 3 lacks complement bit 0x800.
            int antecedent = index - 1;
            if (antecedent > 0 && (syntax.complements[antecedent] & 0x8000) != 0) antecedent--;
            if (temporalAntecedent && antecedent >= 4
                && (syntax.categories[antecedent - 1] & 0x100000) != 0
                && syntax.lexemes[antecedent - 2].indefinitePronoun()
                && (syntax.categories[antecedent - 3] & 0x10) != 0) {
                int preposition = antecedent - 4;
                if ((syntax.complements[preposition] & 0x800) == 0 && previousLexicalHead >= 0) {
                    preposition = heads[previousLexicalHead];
                }
                if (preposition >= 0 && (syntax.complements[preposition] & 0x800) != 0) {
                    antecedent = preposition;
                }
            }
            // Construction 256 moves the antecedent three tokens back, which can make it negative;
            // every later use requires antecedent >= 0.
            boolean abbreviatedTemporalClause = temporalAntecedent && antecedent >= 0
                && syntax.constructions.has(antecedent, 256);
            if (abbreviatedTemporalClause) antecedent -= 3;
            // Construction 131072 attaches the antecedent as case of the token before it and that
            // token as obl:npmod of its scoped governor, then shifts the antecedent to that token.
            if (temporalAntecedent && antecedent >= 0
                && syntax.constructions.has(antecedent, 131072)) {
                attach(antecedent, antecedent - 1, "case", 75);
                attach(antecedent - 1, scopedGovernor(antecedent - 1), "obl:npmod", 55);
                antecedent--;
            }
            // With a usable antecedent the clause becomes its acl:relcl. Otherwise construction
            // 65536 relabels advcl as ccomp after a governor with complement bit 2, or with bit 8
            // directly before the marker, unless an adjectival predicate sits in between.
            if (temporalAntecedent && antecedent >= 0
                && ((syntax.complements[antecedent] & 0x800) != 0
                || abbreviatedTemporalClause)) {
                governor = antecedent;
                relation = "acl:relcl";
            } else if (!relation.equals("conj")
                && governor >= 0
                && ((syntax.complements[governor] & 2) != 0
                || (syntax.complements[governor] & 8) != 0 && governor + 1 == index)
                && !adjectivalPredicate(governor, index)
                && syntax.constructions.has(index, 65536)
                && governor < index) {
                relation = "ccomp";
            }
            // A marked clause opened by a dash at index - 3 and closed by the same dash form hangs
            // as acl on the phrase at index - 4. This needs construction 512 at index - 1 and a
            // bit-1 phrase head. Tokens index - 1 and index - 2 become case and fixed, and both
            // dashes take the clause head as punctuation head.
            if (index >= 4 && syntax.markedClauseEnds[index] < size
                && syntax.constructions.has(index - 1, 512)
                && ((source.nodes().get(index - 3).form().equals("–") || source.nodes().get(index - 3).form().equals("—")))
                && source.nodes().get(index - 3).form().equals(source.nodes().get(syntax.markedClauseEnds[index]).form())
                && phraseHeads[index - 4] >= 0
                && (syntax.categories[phraseHeads[index - 4]] & 1) != 0) {
                governor = phraseHeads[index - 4];
                relation = "acl";
                attach(index - 1, head, "case", 75);
                attach(index - 2, index - 1, "fixed", 75);
                punctuationHeads[index - 3] = head;
                punctuationHeads[syntax.markedClauseEnds[index]] = head;
            }

            // The marker is attached as mark whatever governor was chosen above.
            attach(index, head, "mark", 75);
            if (index >= 4 && (syntax.complements[index - 1] & 0x8000) != 0
                && syntax.constructions.has(index - 2, 1024)) {
                attach(index - 2, head, "obl", 75);
            }
            if (index > 0 && syntax.lexemes[index - 1].hasFact(4)) {
                attach(index - 1, head, "advmod", 75);
            }
            // At priority 65 this can still lose to a higher-priority attachment made earlier.
            attach(head, governor, relation, 65);

            int end = syntax.markedClauseEnds[index];
            // For a supplementalFront clause followed by a 0x8000 token and an infinitival
            // argument, an xcomp hanging on the marked head is re-attached to the new governor at
            // 65. That outranks the usual 55; a ccomp main predicate after the clause is moved
            // likewise below.
            if (supplementalFront && end + 2 < size
                && (syntax.complements[end] & 0x8000) != 0
                && (syntax.categories[end + 1] & 0x10000000) != 0
                && syntax.argumentEnds[end + 1] > 0) {
                int infinitivePredicate = verbalHeads[end + 2];
                if (infinitivePredicate >= 0 && heads[infinitivePredicate] == head
                    && relations[infinitivePredicate].equals("xcomp")) {
                    attach(infinitivePredicate, governor, "xcomp", 65);
                }
            }
            if (supplementalFront && end < size && (syntax.complements[end] & 0x8000) != 0
                && governedPredicate >= end && heads[governedPredicate] == head
                && relations[governedPredicate].equals("ccomp")) {
                attach(governedPredicate, governor, "ccomp", 65);
            }
        }
    }

    /**
     * True when governor, with complement bit 8, is directly followed before the marker by a 2-bit
     * token already attached to it.
     */
    private boolean adjectivalPredicate(int governor, int marked) {
        int predicate = governor + 1;
        return predicate < marked && (syntax.complements[governor] & 8) != 0
            && (syntax.categories[predicate] & 2) != 0
            && heads[predicate] == governor;
    }

    /**
     * The first loop builds per-token predicate structure: nmod links, adjective ccomps and
     * auxiliaries, and for each verbal head its expletive, particle, objects, complements and
     * conjunct. The second loop handles 0x10000000 tokens before a verbal head and 0x40 tokens
     * with no nominal head.
     */
    private void predicates() {
        for (int index = 0; index < size; index++) {
            int category = syntax.categories[index];
            int predicate = verbalHeads[index];
            // Complement bit 0x10000000 after complement bit 0x200000 links the token to the one
            // before as nmod at 85.
            if (index > 0 && (syntax.complements[index] & 0x10000000) != 0
                && (syntax.complements[index - 1] & 0x200000) != 0) {
                attach(index, index - 1, "nmod", 85);
            }
            // A 2-bit token with lexical bit 0x40000000, whose adjective span covers a following
            // clause, takes that clause's verbal head as ccomp.
            if (index + 1 < size && (category & 2) != 0
                && (syntax.lexemes[index].lexical() & 0x40000000) != 0
                && syntax.clauseHeads[index + 1] > index + 1
                && syntax.clauseEnds[index + 1] > index + 1
                && syntax.adjectiveEnds[index] >= syntax.clauseEnds[index + 1]) {
                int complement = verbalHeads[syntax.clauseHeads[index + 1]];
                if (complement > index && complement < size) attach(complement, index, "ccomp", 85);
            }
            // After a 0x8000000 token, a complement 0x400000 token preceded by an obj-labelled
            // 0x200000 token becomes xcomp of that object's head, and the middle token becomes its
            // obl:npmod.
            if (index >= 2 && (syntax.complements[index] & 0x400000) != 0
                && (syntax.complements[index - 1] & 0x200000) != 0
                && (syntax.categories[index - 2] & 0x8000000) != 0
                && heads[index - 1] >= 0 && relations[index - 1].equals("obj")) {
                attach(index, heads[index - 1], "xcomp", 75);
                attach(index - 1, index, "obl:npmod", 75);
            }
            // Tokens of a predicate chain that precede its verbal head become aux with bit 0x80,
            // or advmod with only bit 0x40.
            if (predicate > index && isPredicate(index) && (category & 0xc0) != 0) {
                attach(index, predicate, (category & 0x80) != 0 ? "aux" : "advmod", 70);
            }
            // The rest applies only to verbal heads themselves.
            if (!isPredicate(index) || predicate != index) continue;

            // next is the first token after the verb, past any hyphen span; an expletive and then
            // a directional particle each advance it by one.
            int next = syntax.hyphenEnds[index] > index ? syntax.hyphenEnds[index] : index + 1;
            if ((syntax.complements[index] & 8) != 0 && next < size
                && (syntax.lexemes[next].lateCategories() & 0x10000) != 0) {
                attach(next, index, "expl", 60);
                next++;
            }
            if (next + 1 < size && (category & 0x2000000) != 0 && syntax.lexemes[next].directionalParticle()
                && syntax.argumentEnds[next + 1] > 0) {
                attach(next, index, "compound:prt", 70);
                next++;
            }
            // object is the phrase head starting at next. When a controlled predicate comes after
            // it, the verb controls its object, which is attached at 65 instead of 40 and never as
            // iobj.
            int object = phraseHeads[next];
            int controlled = syntax.selectedObjectPredicates[index];
            boolean objectControl = object >= next && object < controlled;
            boolean adjectival = (syntax.complements[index] & 8) != 0
                && syntax.adjectiveEnds[next] > next;
            if (object >= next && next < syntax.predicateEnds[index]
                && (syntax.argumentEnds[next] > 0 || adjectival)) {
                // With complement bit 0x200 and a recipient span at next, the first phrase is iobj
                // and the phrase at the recipient end becomes obj.
                int recipientEnd = (syntax.complements[index] & 0x200) != 0
                    ? syntax.recipientEnds[next] : 0;
                attach(object, index, recipientEnd > 0 && !objectControl ? "iobj" : "obj", objectControl ? 65 : 40);
                if (recipientEnd > 0 && !objectControl) attach(phraseHeads[recipientEnd], index, "obj", 40);
            }
            // Requires exactly bits 0x2000000 and 0x800 on the verb, then a two-token argument: a
            // 0x80000 token and a 0x800002 token, ending before a 0x8000 token. The second token
            // becomes flat of the first.
            if ((category & 0x2000800) == 33556480
                && next + 2 < size && (syntax.categories[next] & 0x80000) != 0
                && syntax.argumentEnds[next] == next + 2
                && (syntax.categories[next + 1] & 0x800002) == 8388610
                && (syntax.complements[next + 2] & 0x8000) != 0) {
                attach(next + 1, next, "flat", 75);
            }
            if (objectControl) {
                attach(verbalHeads[controlled], index, "xcomp", 65);
            }
            // With complement bit 0x400, a 2- or 8-bit token right after the object, inside the
            // predicate span, becomes xcomp (through its phrase head for bit 8) unless it is
            // already obl:npmod.
            if (object >= next && object + 1 < size && object + 1 < syntax.predicateEnds[index]
                && (syntax.complements[index] & 0x400) != 0
                && (syntax.categories[object + 1] & 0xa) != 0) {
                int complement = (syntax.categories[object + 1] & 8) != 0
                    ? phraseHeads[object + 1] : object + 1;
                if (complement >= 0 && !relations[complement].equals("obl:npmod")) attach(complement, index, "xcomp", 55);
            }
            // A marked or plain clause starting at next, inside the predicate span, becomes ccomp
            // of a complement-bit-2 verb. This needs 0x80001000 bits at next or lexical bit
            // 0x4000000 on the verb.
            int nested = syntax.markedClauseHeads[next] >= 0 ? syntax.markedClauseHeads[next] : syntax.clauseHeads[next];
            if (!objectControl && nested >= next && nested < syntax.predicateEnds[index]
                && verbalHeads[nested] >= 0
                && (isPredicate(nested) || (syntax.complements[index] & 0x40) == 0
                || syntax.markedClauseHeads[nested + 1] < 0)
                && (syntax.complements[index] & 2) != 0
                && ((syntax.categories[next] & 0x80001000) != 0
                || (syntax.lexemes[index].lexical() & 0x4000000) != 0)) {
                attach(verbalHeads[nested], index, "ccomp", 55);
            }
            // With complement bits 0x5, a predicate right at next becomes xcomp. The priority
            // rises to 65 when the verb is an acl:relcl with bit 4 and next has bit 0x800, letting
            // it outrank the usual 55 attachments.
            if (next < size && (syntax.complements[index] & 5) != 0
                && verbalHeads[next] >= 0 && isPredicate(next)) {
                int priority = relations[index].equals("acl:relcl")
                    && (syntax.complements[index] & 4) != 0
                    && (syntax.categories[next] & 0x800) != 0
                    ? 65 : 55;
                attach(verbalHeads[next], index, "xcomp", priority);
            }
            // predicateConjunctions names a conjoined predicate, attached as conj of this verb.
            int conjunction = syntax.predicateConjunctions[index];
            if (conjunction >= 0 && verbalHeads[conjunction] >= 0) {
                attach(verbalHeads[conjunction], index, "conj", 75);
            }
        }
        for (int index = 0; index < size; index++) {
            int category = syntax.categories[index];
            // A 0x10000000 token starting an argument span becomes mark of the following
            // predicate. If the token before it belongs to an nsubj whose head lies at or after
            // the argument end, the predicate becomes acl of that subject, and a following object
            // labelled nsubj of the same head is re-attached as its obj. Otherwise the predicate
            // becomes xcomp of the preceding governor.
            if ((category & 0x10000000) != 0 && index + 1 < size && verbalHeads[index + 1] >= 0
                && syntax.argumentEnds[index] > 0) {
                int controlledPredicate = verbalHeads[index + 1];
                attach(index, controlledPredicate, "mark", 75);
                int clauseSubject = index > 0 ? nominalOwners[index - 1] : -1;
                if (clauseSubject >= 0 && relations[clauseSubject].equals("nsubj")
                    && heads[clauseSubject] >= syntax.argumentEnds[index]) {
                    attach(controlledPredicate, clauseSubject, "acl", 65);
                    int possibleObject = controlledPredicate + 1;
                    int object = possibleObject < size ? phraseHeads[possibleObject] : -1;
                    if ((syntax.categories[controlledPredicate] & 0x2000000) != 0
                        && object >= possibleObject && object < syntax.argumentEnds[index]
                        && relations[object].equals("nsubj")
                        && heads[object] == heads[clauseSubject]) {
                        attach(object, controlledPredicate, "obj", 65);
                    }
                } else {
                    attach(controlledPredicate, previousGovernors[index], "xcomp", 55);
                }
            } else if ((category & 0x40) != 0 && nominalHeads[index] < 0) {
                // A 0x40 token outside any nominal becomes advmod of a following 2-bit token, else
                // of its scoped governor, else of root.
                int governor = index + 1 < size && (syntax.categories[index + 1] & 2) != 0
                    ? index + 1 : scopedGovernor(index);
                attach(index, governor >= 0 ? governor : root, "advmod", 35);
            }
        }
    }

    /**
     * Handles fixed multiword constructions first. Each remaining 0x100000 token then becomes case
     * of the following phrase, and that phrase nmod or obl of a governor.
     */
    private void prepositions() {
        for (int index = 0; index < size; index++) {
            if (syntax.constructions.has(index, 16)
                && phraseHeads[index + 1] >= 0) {
                attach(index, phraseHeads[index + 1], "advmod", 75);
                attach(index - 1, index, "advmod", 75);
            }
            // Construction 32 makes the token fixed on the previous one and ends its processing.
            if (syntax.constructions.has(index, 32)) {
                attach(index, index - 1, "fixed", 80);
                continue;
            }
            if (syntax.constructions.has(index, 2048)
                && (relations[index - 3].equals("obj") || relations[index - 3].equals("obl"))) {
                attach(index, heads[index - 3], "obl:npmod", 65);
            }
            // Infinitival tokens and tokens already labelled mark or compound:prt are skipped,
            // which relies on clauses() and predicates() having run.
            if ((syntax.categories[index] & 0x100000) == 0
                || infinitive(index)
                || relations[index].equals("mark")
                || relations[index].equals("compound:prt")) {
                continue;
            }
            // Construction 64 makes the token case of the phrase two tokens on, with the next
            // token fixed on it.
            if (syntax.constructions.has(index, 64)
                && phraseHeads[index + 2] >= 0) {
                attach(index, phraseHeads[index + 2], "case", 75);
                attach(index + 1, index, "fixed", 80);
                continue;
            }
            // Construction 128 forms a two-token advmod whose ground may itself start with a
            // 0x100000 token. A later preposition two tokens after it takes its governor from this
            // construction's position below.
            if (index + 2 < size && syntax.constructions.has(index, 128)) {
                int ground = index + 2;
                int groundEnd = (syntax.categories[ground] & 0x100000) != 0
                    ? phraseHeads[ground + 1] : phraseHeads[ground];
                if (groundEnd >= ground) {
                    attach(index, groundEnd, "advmod", 75);
                    attach(index + 1, index, "fixed", 75);
                    continue;
                }
            }
            int object = phraseHeads[index + 1];
            // Without a following phrase, a 0x800 predicate right after the token becomes advcl,
            // or acl of the previous token for construction 262144, with this token as mark.
            if (object < 0) {
                if (index + 1 < size && (syntax.categories[index + 1] & 0x800) != 0 && isPredicate(index + 1)) {
                    int clausePredicate = verbalHeads[index + 1];
                    attach(index, clausePredicate, "mark", 70);
                    if (syntax.constructions.has(index, 262144) && !isPredicate(index - 1)) {
                        attach(clausePredicate, index - 1, "acl", 65);
                    } else {
                        attach(clausePredicate, scopedGovernor(index), "advcl", 65);
                    }
                }
                continue;
            }

            attach(index, object, "case", 70);
            // The previous token becomes governor when it ends exactly here, has 0x8000002 bits,
            // or is a 0x408 token whose subject span reaches past it; otherwise the scoped
            // governor is used. The relation follows from the previous token: a 1-bit token gives
            // nmod, while a 2-bit token without 0x8000401 bits gives obl.
            int preceding = index > 0 && (syntax.ends[index - 1] == index
                || (syntax.categories[index - 1] & 0x8000002) != 0
                || (syntax.categories[index - 1] & 0x408) != 0 && syntax.subjectEnds[index - 1] > index)
                ? index - 1 : -1;
            int governor = preceding >= 0 ? preceding : scopedGovernor(index);
            // After construction 128 two tokens back, the phrase goes to that position's scoped
            // governor. Construction 524288 instead prefers a preceding 0x2000000 predicate.
            if (index >= 2 && syntax.constructions.has(index - 2, 128)) {
                preceding = -1;
                governor = scopedGovernor(index - 2);
            }
            if (syntax.constructions.has(index, 524288)
                && previousGovernors[index] >= 0
                && (syntax.categories[previousGovernors[index]] & 0x2000000) != 0) {
                governor = previousGovernors[index];
                preceding = -1;
            }
            String relation = preceding >= 0
                && ((syntax.categories[preceding] & 2) == 0
                || (syntax.categories[preceding] & 0x8000401) != 0)
                ? "nmod" : "obl";
            attach(object, governor >= 0 ? governor : root, relation, 50);
        }
    }

    /**
     * For each 0x10 token between two others, attaches cc and conj for the following item. Items
     * are predicates or nominal phrases, and a nominal subject conjunct is promoted to a clause
     * conjunct when it cannot share the left subject's verb.
     */
    private void conjunctions() {
        for (int index = 1; index + 1 < size; index++) {
            if ((syntax.categories[index] & 0x10) == 0) continue;
            // In the special four-token pattern the left 1-bit token becomes compound of index +
            // 2, and the 0x4000000 token after this one becomes its conj.
            if (index + 3 < size
                && (syntax.categories[index - 1] & 1) != 0
                && (syntax.categories[index + 1] & 0x4000000) != 0
                && (syntax.categories[index + 2] & 1) != 0
                && (syntax.categories[index + 3] & 0x20) != 0) {
                attach(index - 1, index + 2, "compound", 85);
                attach(index + 1, index - 1, "conj", 85);
                attach(index, index + 1, "cc", 80);
                continue;
            }

            // The item starts after the token, skipping one 0x8000 token.
            int itemStart = (syntax.complements[index + 1] & 0x8000) != 0
                ? index + 2 : index + 1;
            int targetPredicate = syntax.clauseHeads[itemStart];
            boolean predicate = isPredicate(itemStart) || nominalHeads[itemStart] < 0
                && targetPredicate >= 0 && isPredicate(targetPredicate);
            int target = predicate
                ? verbalHeads[isPredicate(itemStart) ? itemStart : targetPredicate]
                : phraseHeads[itemStart];
            if (target < 0) continue;

            int leftItem = index - 1;
            int owner = nominalOwners[leftItem];
            // When the right item is a 2-bit token already covered by the left item's nominal
            // head, the coordination stays inside the nominal.
            if (!predicate
                && (syntax.categories[leftItem] & 0x8000002) != 0
                && (syntax.categories[index + 1] & 2) != 0
                && nominalHeads[leftItem] == target && target > index + 1) {
                attach(index, index + 1, "cc", 80);
                attach(index + 1, leftItem, "conj", 75);
                continue;
            }

            // availableGovernor is the preceding predicate, and availableStart the token after it
            // or after its hyphen span, or size when there is none. finiteGovernor holds when that
            // predicate lacks complement bit 2 and its argument starting there is the left
            // nominal.
            int availableGovernor = previousGovernors[index];
            int availableStart = availableGovernor >= 0
                ? syntax.hyphenEnds[availableGovernor] > 0
                ? syntax.hyphenEnds[availableGovernor] : availableGovernor + 1 : size;
            boolean finiteGovernor = availableGovernor >= 0
                && (syntax.complements[availableGovernor] & 2) == 0
                && phraseHeads[availableStart] == owner
                && syntax.argumentEnds[availableStart] > 0;
            // A right nominal labelled nsubj or expl, whose left conjunct is not a subject of the
            // same verb, turns into a clause conjunction: the target becomes its verb. The left
            // nominal is first made obj or iobj of a finite governor.
            if (!predicate
                && (relations[target].equals("nsubj") || relations[target].equals("expl"))
                && (!relations[owner].equals("nsubj") || heads[owner] != heads[target]
                || finiteGovernor && syntax.clauseHeads[index + 1] >= 0)) {
                if (finiteGovernor) {
                    String clauseRelation = (syntax.complements[availableGovernor] & 0x200) != 0
                        && syntax.recipientEnds[availableStart] > 0 ? "iobj" : "obj";
                    attach(owner, availableGovernor, clauseRelation, 65);
                }
                target = heads[target];
                predicate = true;
            }

            attach(index, target, "cc", 80);
            // The conjunct attaches under the left clause's predicate. It skips to the enclosing
            // clause when the scoped governor is the target itself, to the target's head after a
            // reflexive 0x40 token, and past an xcomp when the right item starts a subject span.
            int clausePredicate = scopedGovernor(index);
            if (clausePredicate == target) clausePredicate = enclosingClauses[index];
            if (predicate && clausePredicate == target
                && syntax.lexemes[index - 1].reflexivePronoun()
                && (syntax.categories[index - 1] & 0x40) != 0) {
                clausePredicate = heads[target];
            }
            if (predicate && clausePredicate >= 0 && syntax.subjectEnds[itemStart] > itemStart
                && relations[clausePredicate].equals("xcomp") && heads[clausePredicate] >= 0) {
                clausePredicate = heads[clausePredicate];
            }
            // A target already labelled conj is left alone, unless it is a predicate hanging
            // somewhere other than the chosen governor.
            if (!relations[target].equals("conj") || predicate && heads[target] != clausePredicate) {
                int structuralGovernor = predicate ? clausePredicate : leftItem;
                if (!predicate && (syntax.complements[leftItem] & 0x8000) != 0) {
                    // Walks back over a comma-separated list to its first item.
                    structuralGovernor = leftItem - 1;
                    int listEnd = structuralGovernor;
                    int listStart = structuralGovernor;
                    while (listStart > 0 && nominalHeads[listStart - 1] == structuralGovernor) listStart--;
                    while (listStart > 1
                        && (syntax.complements[listStart - 1] & 0x8000) != 0
                        && nominalHeads[listStart - 2] == listStart - 2) {
                        structuralGovernor = listStart - 2;
                        listStart = structuralGovernor;
                        while (listStart > 0 && nominalHeads[listStart - 1] == structuralGovernor) listStart--;
                    }
                    // Every self-headed token between the first list item and the token before the
                    // comma becomes conj of that first item, so all list members share one
                    // governor.
                    for (int item = structuralGovernor + 1; item <= listEnd; item++) {
                        if (nominalHeads[item] == item) attach(item, structuralGovernor, "conj", 75);
                    }
                }
                // Predicate conjuncts use priority 80 and nominal ones 75.
                attach(target, structuralGovernor, "conj", predicate ? 80 : 75);
            }
        }
    }

    /**
     * Links each selected argument list. The first item's head becomes ccomp of the token's verbal
     * head, and each later item, reached through argumentListNext, becomes conj of the first.
     * attached is allocated only once some list exists and marks visited items, so a list is
     * processed once and a next chain that loops back stops.
     */
    private void argumentLists() {
        if (syntax.selectedArgumentLists.length == 0) return;
        boolean[] attached = null;
        for (int index = 0; index < size; index++) {
            int first = syntax.selectedArgumentLists[index];
            if (first < 0) continue;
            if (attached == null) attached = new boolean[size];
            if (attached[first]) continue;
            attached[first] = true;
            int firstHead = argumentListHead(first);
            if (firstHead < 0) continue;
            // verbalHeads[index] may be -1, in which case attach() ignores the call.
            attach(firstHead, verbalHeads[index], "ccomp", 85);
            for (int next = syntax.argumentListNext[first]; next >= 0 && !attached[next]; next = syntax.argumentListNext[next]) {
                attached[next] = true;
                attach(argumentListHead(next), firstHead, "conj", 85);
            }
        }
    }

    /**
     * Prefers the marked clause head, then a predicate whose subject span starts here, then the
     * phrase head, then the token's own verbal head, else -1.
     */
    private int argumentListHead(int start) {
        int marked = markedHead(start);
        if (marked >= 0) return marked;
        int predicate = syntax.clauseHeads[start];
        if (predicate > start && syntax.subjectEnds[start] > start && isPredicate(predicate)) return verbalHeads[predicate];
        return phraseHeads[start] >= 0 ? phraseHeads[start] : isPredicate(start) ? verbalHeads[start] : -1;
    }

    // Breaks head cycles by attaching the node where a cycle closes to the root.
    private void removeCycles() {
        // State 0 is unvisited, 1 on the current walk and 2 finished; root starts finished, so
        // walks stop there. Each walk follows heads until it hits -1, a finished node, or a node
        // on its own path, which closes a cycle; that node is moved under root. With heads 2→4 and
        // 4→2, walking from 2 meets 2 again and sets heads[2] to root. Every node is walked once,
        // so the cost is linear.
        byte[] state = new byte[size];
        state[root] = 2;
        int[] path = new int[size];
        for (int index = 0; index < size; index++) {
            int current = index;
            int length = 0;
            while (current >= 0 && state[current] == 0) {
                state[current] = 1;
                path[length++] = current;
                current = heads[current];
            }
            if (current >= 0 && state[current] == 1) {
                heads[current] = root;
                relations[current] = "dep";
            }
            for (int i = 0; i < length; i++) state[path[i]] = 2;
        }
    }
}
