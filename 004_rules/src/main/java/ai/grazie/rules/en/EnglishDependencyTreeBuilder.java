/*
 * Builds dependency links over the nodes of a source tree by reading per-token integer tables,
 * whose category and complement fields are bit sets. The constructor runs a right-to-left pass
 * that computes, for each token, the head of its nominal span, its phrase and its verbal group. A
 * left-to-right pass then records the last predicate governor before each token and the tokens
 * that follow prepositions, and the root is chosen. build runs the attachment phases, and each
 * attach replaces a link only when its priority is higher. Tokens left without a head go to the
 * root, punctuation is placed, and cycles are broken before the tree is rebuilt.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Assembles dependency relations for an English tree from precomputed syntax tables. The builder
 * runs separate phases for nominals, postpositive modifiers, clauses, predicates, prepositions,
 * coordination and delimited spans, each making explicit local attachment decisions by priority.
 */
final class EnglishDependencyTreeBuilder {
  /**
   * Matches POS tags starting with NN; nominals() uses it to decide between amod and compound.
   */
  private static final NodePattern noun = NodePattern.N.pos("NN.*");
  /**
   * Adjectives of these lemmas make the token after them the modifier head instead of the span
   * head.
   */
  private static final NodePattern nominalComplementAdjective = NodePattern.N
    .pos("JJ")
    .lemma("aware|conscious|free|proof|wide|worthy");

  private final Tree source;
  private final Tables syntax;
  private final int size;
  /**
   * Head index per token, -1 while unattached; relations and priorities run in parallel, with
   * every relation starting as "dep" and every priority at 0, so the first positive-priority
   * attach always takes.
   */
  private final int[] heads;
  private final int[] priorities;
  /**
   * Sized size + 1 with -1 in the extra slot, so reads at i + 1 for the last token yield -1; the
   * same holds for phraseHeads and verbalHeads.
   */
  private final int[] nominalHeads;
  private final int[] phraseHeads;
  private final int[] verbalHeads;
  /**
   * Verbal head of the latest predicate strictly before the token, or -1 if none precedes it.
   */
  private final int[] previousGovernors;
  /**
   * Index of the token that the phrase starting here is attached to as an apposition, or -1.
   */
  private final int[] appositions;
  /**
   * Start index of the opaque span covering the token; it equals the token's own index at a span
   * start and is -1 outside any span.
   */
  private final int[] opaqueOwners;
  /**
   * Head for the token if it is punctuation; -1 makes build use the root.
   */
  private final int[] punctuationHeads;
  /**
   * Follows appos links leftward, so a chain of appositions resolves to its first phrase.
   */
  private final int[] nominalOwners;
  private final String[] relations;
  /**
   * True for tokens that lie after a non-infinitive token with category bit 0x100000, up to that
   * token's following nominal head.
   */
  private final boolean[] prepositionalObjects;
  private final boolean[] selectedVerbs;
  private final int root;

  /**
   * Each array is indexed by token, and the builder reads ends and predicateEnds at i + 1 for the
   * last token, so those two arrays need an entry at index size.
   */
  record Tables(int[] categories, int[] complements, int[] ends, int[] clauseHeads,
                int[] subjectEnds, int[] predicateEnds, int[] argumentEnds, int[] hyphenEnds,
                int[] predicateConjunctions, int[] recipientEnds, boolean[] selectedPredicates,
                int[] relativeHeads, int[] selectedObjectPredicates, int[] opaqueEnds, int[] quotedEnds) {
  }

  private EnglishDependencyTreeBuilder(Tree source, Tables syntax) {
    this.source = source;
    this.syntax = syntax;
    size = source.nodes().size();
    heads = new int[size];
    Arrays.fill(heads, -1);
    priorities = new int[size];
    relations = new String[size];
    Arrays.fill(relations, "dep");
    nominalHeads = new int[size + 1];
    phraseHeads = new int[size + 1];
    verbalHeads = new int[size + 1];
    previousGovernors = new int[size];
    appositions = new int[size];
    opaqueOwners = new int[size];
    punctuationHeads = new int[size];
    nominalOwners = new int[size];
    prepositionalObjects = new boolean[size];
    selectedVerbs = new boolean[size];
    Arrays.fill(nominalHeads, -1);
    Arrays.fill(phraseHeads, -1);
    Arrays.fill(verbalHeads, -1);
    Arrays.fill(appositions, -1);
    Arrays.fill(opaqueOwners, -1);
    Arrays.fill(punctuationHeads, -1);
    // Marks tokens i through opaqueEnds[i] - 1 with owner i; for example, opaqueEnds[2] = 5 marks
    // tokens 2, 3 and 4. A later span that starts inside an earlier one overwrites the owners from
    // its own start onward.
    for (int i = 0; i < size; i++) {
      if (syntax.opaqueEnds[i] > i) {
        Arrays.fill(opaqueOwners, i, syntax.opaqueEnds[i], i);
      }
    }

    // Nearest index at or after i with category bit 0x10 or complement bit 0x8000, or size if
    // there is none; with size 5 and only token 3 flagged, the array is [3, 3, 3, 3, 5, 5].
    int[] coordinationBoundaries = new int[size + 1];
    coordinationBoundaries[size] = size;
    for (int i = size - 1; i >= 0; i--) {
      coordinationBoundaries[i] =
        (syntax.categories[i] & 0x10) == 0 && (syntax.complements[i] & 0x8000) == 0
          ? coordinationBoundaries[i + 1] : i;
    }

    // Runs right to left so the entries at i + 1 are already final when token i reads them.
    for (int i = size - 1; i >= 0; i--) {
      int category = syntax.categories[i];
      if (syntax.quotedEnds[i] > i) {
        // In a quoted span, the inner nominal head is kept only if it lies before the closing
        // token; otherwise the head is the first token inside the quotes.
        nominalHeads[i] = nominalHeads[i + 1] > i && nominalHeads[i + 1] < syntax.quotedEnds[i] - 1
          ? nominalHeads[i + 1] : i + 1;
      }
      else if (syntax.ends[i] > i) {
        // An opaque span that reaches at least to ends[i] heads at i; a next token whose span ends
        // at the same place passes its head on; otherwise the last token, ends[i] - 1, is the
        // head.
        nominalHeads[i] = syntax.opaqueEnds[i] > 0 && syntax.ends[i] <= syntax.opaqueEnds[i]
          ? i : syntax.ends[i + 1] == syntax.ends[i] && nominalHeads[i + 1] > i ? nominalHeads[i + 1] : syntax.ends[i] - 1;
      }
      else if ((category & 8) != 0 && syntax.ends[i + 1] > i + 1) {
        nominalHeads[i] = nominalHeads[i + 1];
      }
      else if ((category & 0x8010400) != 0) {
        nominalHeads[i] = i;
      }
      else if ((category & 0x100045) == 0x40 && syntax.argumentEnds[i] > 0) {
        nominalHeads[i] = nominalHeads[i + 1];
      }
      else if ((category & 8) != 0 || (syntax.complements[i] & 0x2000) != 0) {
        nominalHeads[i] = nominalHeads[i + 1];
      }

      // Detects a name or an enumeration placed after token i, using nameHead as the head of the
      // following material, cut back before any coordination boundary inside it; for example, a
      // following head at 7 and a boundary at 5 give nameHead 4.
      boolean classifier = (category & 0x5800000) == 0x5000000;
      if ((category & 0x4800000) == 0x4000000 && (syntax.ends[i] > i + 1 || classifier)) {
        int nameHead = nominalHeads[i + 1];
        int coordination = coordinationBoundaries[i + 1];
        if (coordination > i + 1 && coordination <= nameHead) {
          nameHead = coordination - 1;
        }
        // If the token before i has complement bit 0x10, a name is accepted only when it ends as a
        // fragment: the token after nameHead has the 0x800002 pattern and is followed by the end
        // or by a 0x400000 token.
        boolean singular = i > 0 && (syntax.complements[i - 1] & 0x10) != 0;
        boolean nameFragment = nameHead >= i + 1 && nameHead + 1 < size
          && (syntax.categories[nameHead + 1] & 0x800003) == 0x800002
          && (nameHead + 2 == size || (syntax.categories[nameHead + 2] & 0x400000) != 0);
        boolean name = nameHead >= i + 1
          && (syntax.categories[i + 1] & 0x800000) != 0
          && ((syntax.categories[nameHead] & 0x800000) != 0 || classifier)
          && (!CommonPatterns.upperCase.matches(source.nodes().get(i + 1)) || !CommonPatterns.upperCase.matches(source.nodes().get(nameHead)))
          && (!singular || nameFragment);
        int firstEnd = Math.min(syntax.ends[i + 1], coordination);
        int nextItem = firstEnd + 1;
        int nextItemEnd = nextItem < size ? syntax.ends[nextItem] : 0;
        if (nextItemEnd == 0 && nextItem + 1 < size && (syntax.categories[nextItem] & 2) != 0
            && (syntax.complements[nextItem + 1] & 0x8000) != 0) {
          nextItemEnd = nextItem + 1;
        }
        // An enumeration needs a first item ending at firstEnd, followed by a 0x10 token or by a
        // 0x8000 token that precedes another item closed by such a token.
        boolean enumeration = !singular && classifier && firstEnd > i + 1 && nextItem < size
          && (syntax.categories[i + 1] & 0x4000000) == 0
          && ((syntax.categories[firstEnd] & 0x10) != 0
          || (syntax.complements[firstEnd] & 0x8000) != 0
          && ((syntax.categories[nextItem] & 0x10) != 0
          || nextItemEnd > nextItem
          && nextItemEnd < size
          && ((syntax.complements[nextItemEnd] & 0x8000) != 0
          || (syntax.categories[nextItemEnd] & 0x10) != 0)));
        // Makes i head itself and records the following phrase as its apposition; the trimmed
        // nameHead also becomes the nominal and phrase head of i + 1.
        if (name || enumeration) {
          nominalHeads[i] = i;
          appositions[i + 1] = i;
          if (nameHead < nominalHeads[i + 1]) {
            nominalHeads[i + 1] = nameHead;
            phraseHeads[i + 1] = nameHead;
          }
        }
      }

      // When the token after the nominal head has complement bit 0x1000000, the phrase reaches on
      // to that token's phrase head; after a 0x10 token, it takes the further phrase head if that
      // differs from the nominal one.
      int end = nominalHeads[i] + 1;
      phraseHeads[i] = end > i && end < size && (syntax.complements[end] & 0x1000000) != 0
        ? phraseHeads[end] : nominalHeads[i];
      if (end < size && end > i && (syntax.categories[end] & 0x10) != 0
          && phraseHeads[end + 1] != nominalHeads[end + 1]) {
        phraseHeads[i] = phraseHeads[end + 1];
      }

      // A 0x80 token followed by a 0x100000 token borrows the verbal head of the clause at i + 2
      // when that predicate is selected and carries bit 0x40000000 or 0x200000.
      int interrupted = i + 2 < size && (category & 0x80) != 0 && (syntax.categories[i + 1] & 0x100000) != 0
        ? syntax.clauseHeads[i + 2] : -1;
      if (interrupted > i + 1 && syntax.selectedPredicates[interrupted] && (syntax.categories[interrupted] & 0x40200000) != 0) {
        verbalHeads[i] = verbalHeads[interrupted];
      }
      else if ((category & 0xc0) != 0 && syntax.predicateEnds[i + 1] > 0 && verbalHeads[i + 1] >= 0) {
        verbalHeads[i] = verbalHeads[i + 1];
      }
      else if ((category & 0x824) != 0) {
        verbalHeads[i] = i;
      }
    }

    // Runs after verbalHeads is complete because it marks heads, not the tokens that select them;
    // isPredicate depends on it.
    for (int i = 0; i < size; i++) {
      if (syntax.selectedPredicates[i] && verbalHeads[i] >= 0) {
        selectedVerbs[verbalHeads[i]] = true;
      }
    }

    int governor = -1;
    int prepositionalEnd = 0;
    for (int i = 0; i < size; i++) {
      // Stored before the update, so a token's own predicate never counts as its previous
      // governor.
      previousGovernors[i] = governor;
      prepositionalObjects[i] = i < prepositionalEnd;
      if (isPredicate(i)) {
        governor = verbalHeads[i];
      }
      if ((syntax.categories[i] & 0x100000) != 0 && !infinitive(i)) {
        // Extends the prepositional range; a 0x100000 token at 3 whose following nominal head is 6
        // marks tokens 4 through 6, and Math.max keeps a longer earlier range.
        prepositionalEnd = Math.max(prepositionalEnd, nominalHeads[i + 1] + 1);
      }
    }
    root = chooseRoot();
  }

  static Tree build(Tree source, Tables syntax) {
    // An empty tree gets an empty dependency map instead of running the builder, which needs at
    // least one token to read the tables at index 0.
    if (source.nodes().isEmpty()) return source.withReorganizedStructure(Map.of(), false);
    return new EnglishDependencyTreeBuilder(source, syntax).build();
  }

  private boolean isPredicate(int index) {
    return verbalHeads[index] >= 0 && selectedVerbs[verbalHeads[index]];
  }

  private boolean infinitive(int index) {
    return (syntax.categories[index] & 0x10000000) != 0 && syntax.argumentEnds[index] > 0;
  }

  /**
   * Tries these in order: the predicate of the clause at token 0, then the first 0x20 predicate
   * that is not a relative clause head, then the phrase head of token 0, then the first predicate
   * or phrase head, then the first token not marked as punct, and finally 0.
   */
  private int chooseRoot() {
    if (syntax.clauseHeads[0] >= 0 && isPredicate(syntax.clauseHeads[0])) {
      return verbalHeads[syntax.clauseHeads[0]];
    }
    boolean[] relatives = new boolean[size];
    for (int i = 0; i < size; i++) {
      int relative = syntax.relativeHeads[i];
      // A 0x80000 token right after a span that ends at it also counts as opening a relative
      // clause.
      if (i > 0 && (syntax.complements[i] & 0x80000) != 0 && syntax.ends[i - 1] == i) {
        relative = syntax.clauseHeads[i];
      }
      if (relative >= 0 && verbalHeads[relative] >= 0) {
        relatives[verbalHeads[relative]] = true;
      }
    }
    for (int i = 0; i < size; i++) {
      if (isPredicate(i) && (syntax.categories[i] & 0x20) != 0 && !relatives[verbalHeads[i]]) {
        return verbalHeads[i];
      }
    }
    if (phraseHeads[0] >= 0) return phraseHeads[0];
    for (int i = 0; i < size; i++) {
      if (isPredicate(i)) return verbalHeads[i];
      if (phraseHeads[i] >= 0) return phraseHeads[i];
    }
    for (int i = 0; i < size; i++) {
      if (!source.nodes().get(i).hasHeadRelation("punct")) return i;
    }
    return 0;
  }

  /**
   * The phase order matters for two reasons. With equal priorities the earlier link wins, and
   * later phases read the relations already set, such as mark, compound:prt, nsubj and conj.
   */
  private Tree build() {
    nominals();
    postpositiveModifiers();
    clauses();
    predicates();
    prepositions();
    conjunctions();
    delimitedSpans();
    for (int i = 0; i < size; i++) {
      // The punct attach at priority 100 beats every other priority, but it skips tokens inside
      // opaque spans other than the span start, and tokens with complement bit 0x1000000.
      if (heads[i] < 0 && i != root) heads[i] = root;
      if (opaqueOwners[i] != i && (syntax.complements[i] & 0x1000000) == 0 && punctuation(i)) {
        attach(i, punctuationHeads[i] >= 0 ? punctuationHeads[i] : root, "punct", 100);
      }
    }
    // Sets the root's head and relation unconditionally after all phases, so the root ends up with
    // no head and the relation "root".
    heads[root] = -1;
    relations[root] = "root";
    // Runs after the root is fixed, so that cycles are broken toward it.
    removeCycles();

    HashMap<Integer, Tree.NodeDependency> dependencies = new HashMap<>(size);
    for (int i = 0; i < size; i++) {
      dependencies.put(i, new Tree.NodeDependency(heads[i], relations[i]));
    }
    return source.withReorganizedStructure(dependencies, false);
  }

  /**
   * Out-of-range indexes, self links and links from the root are ignored. Because the comparison
   * is strict, an amod link at 20 yields to a case link at 70, and a second link at 70 does not
   * replace the first.
   */
  private void attach(int index, int head, String relation, int priority) {
    if (index < 0 || index >= size || head < 0 || head >= size || index == head || index == root) return;
    if (priority > priorities[index]) {
      heads[index] = head;
      relations[index] = relation;
      priorities[index] = priority;
    }
  }

  private void nominals() {
    int nextNoun = -1;
    // Right to left, so nextNoun holds the nearest noun candidate after i that is not an amod.
    for (int i = size - 1; i >= 0; i--) {
      int category = syntax.categories[i];
      int head = nominalHeads[i];
      if (appositions[i] >= 0) {
        attach(phraseHeads[i], appositions[i], "appos", 85);
      }

      // Follows coordinated possessors leftward: it skips the tokens headed by the possessor, and
      // when the token before them has bit 0x10, it steps two back to the previous item's head.
      if ((syntax.complements[i] & 0x1000000) != 0) {
        attach(i, i - 1, "case", 70);
        int possessor = i - 1;
        int start = possessor;
        while (start > 0) {
          while (start > 0 && nominalHeads[start - 1] == possessor) start--;
          if (start < 2 || (syntax.categories[start - 1] & 0x10) == 0) break;
          start -= 2;
          possessor = nominalHeads[start];
        }
        attach(possessor, phraseHeads[i], "nmod:poss", 35);
      }
      else if ((category & 8) == 0 && (syntax.complements[i] & 0x2000) == 0) {
        if ((category & 0x40) != 0 && head > i && (syntax.categories[i + 1] & 2) != 0) {
          attach(i, i + 1, "advmod", 35);
        }
        else if (syntax.ends[i] > i + 1 && head != i && !isPredicate(i)) {
          // A modifier attaches to the nearest following noun candidate inside its span, or to the
          // span head otherwise; a numeric bit gives nummod, an adjective-like one gives amod, and
          // any other gives compound.
          int modifierHead = nextNoun > i && nextNoun < syntax.ends[i] ? nextNoun : head;
          if ((category & 1) != 0 && nominalComplementAdjective.matches(source.nodes().get(i + 1))) {
            modifierHead = i + 1;
          }
          String relation = (category & 0x8000000) != 0 ? "nummod"
            : ((category & 2) != 0 && ((category & 1) == 0 || noun.matches(source.nodes().get(i)))
            ? "amod" : "compound");
          // A name-like token directly after another name token in the same span is always a
          // compound, even when it would otherwise be amod.
          if ((category & 0x800001) == 0x800001
              && i > 0 && (syntax.categories[i - 1] & 0x800000) != 0 && syntax.ends[i - 1] == syntax.ends[i]) {
            relation = "compound";
          }
          attach(i, modifierHead, relation, 20);
        }
      }
      else {
        // For tokens with category bit 8 or complement bit 0x2000, a following 0x800 predicate
        // takes over as head; possessive pronoun readings yield nmod:poss and any other reading
        // yields det.
        if (i + 1 < size && (syntax.categories[i + 1] & 0x800) != 0 && isPredicate(i + 1)) {
          head = verbalHeads[i + 1];
        }
        List<String> readings = source.nodes().get(i).posReadings();
        String relation = readings.contains("PRP$") || readings.contains("WP$") ? "nmod:poss" : "det";
        attach(i, head, relation, 30);
      }

      int hyphenEnd = syntax.hyphenEnds[i];
      if (hyphenEnd > i) {
        // The token after i is punctuation inside the hyphen span and points to its last token.
        punctuationHeads[i + 1] = hyphenEnd - 1;
      }
      if (hyphenEnd > i && (category & 2) != 0 && (syntax.complements[i] & 0x100000) != 0) {
        int modifier = hyphenEnd - 1;
        attach(i, modifier, "advmod", 85);
        attach(modifier, head, "amod", 85);
      }
      // Updated after token i is processed, so only tokens to the left of it can use it.
      if ((category & 1) != 0 && !isPredicate(i) && !relations[i].equals("amod")) {
        nextNoun = i;
      }
    }
    for (int i = 0; i < size; i++) {
      // Runs left to right with heads[i] < i, so the owner of the head has already been computed.
      nominalOwners[i] = relations[i].equals("appos") && heads[i] >= 0 && heads[i] < i ? nominalOwners[heads[i]] : i;
    }
  }

  private boolean punctuation(int index) {
    Node node = source.nodes().get(index);
    // A node already marked as punct stays punctuation; tokens with bit 0x10 never are; otherwise
    // any form with no letter or digit code point counts, including the empty form.
    if (node.hasHeadRelation("punct")) return true;
    if ((syntax.categories[index] & 0x10) != 0) return false;
    String form = node.form();
    for (int offset = 0; offset < form.length(); ) {
      int codePoint = form.codePointAt(offset);
      if (Character.isLetterOrDigit(codePoint)) return false;
      offset += Character.charCount(codePoint);
    }
    return true;
  }

  private void postpositiveModifiers() {
    for (int i = 0; i + 2 < size; i++) {
      if ((syntax.categories[i] & 1) != 0 && syntax.ends[i] == i + 1) {
        int modifier = i + 1;
        // Skips tokens with the 0x40-only pattern between the one-token noun and its candidate
        // modifier.
        while (modifier < size && (syntax.categories[modifier] & 0x100045) == 0x40) {
          modifier++;
        }
        // The modifier must be a non-predicate adjective and must also meet one of these
        // conditions: it is followed by a preposition token, it comes after a pronoun matching
        // postpositiveIndefinite, it has complement bit 4, or there is a skipped gap and it is
        // followed by the end or by a 0x400010 token.
        if (modifier < size && (syntax.categories[modifier] & 2) != 0 && !isPredicate(modifier)
          && (modifier + 1 < size && (syntax.categories[modifier + 1] & 0x100000) != 0
          || EnglishLexicalPatterns.postpositiveIndefinite.matches(source.nodes().get(i))
          || (syntax.complements[modifier] & 4) != 0
          || modifier > i + 1 && (modifier + 1 == size || (syntax.categories[modifier + 1] & 0x400010) != 0))) {
          attach(modifier, i, "amod", 40);
        }
      }
    }
  }

  private void delimitedSpans() {
    for (int i = 0; i < size; i++) {
      // Inner tokens of an opaque span link to the span start at priority 90, which only punct at
      // 100 beats.
      if (opaqueOwners[i] >= 0 && opaqueOwners[i] != i) {
        int head = opaqueOwners[i];
        attach(i, head, punctuation(i) ? "punct" : "flat", 90);
        punctuationHeads[i] = head;
      }
      int end = syntax.quotedEnds[i];
      // For quotes holding at least one inner token, both quote marks point to the inner clause or
      // phrase head, clamped back to the first inner token when it falls outside.
      if (end > i + 2) {
        int clause = syntax.clauseHeads[i + 1];
        int head = clause >= i + 1 && clause < end - 1 && isPredicate(clause) ? verbalHeads[clause] : phraseHeads[i + 1];
        if (head < i + 1 || head >= end - 1) head = i + 1;
        punctuationHeads[i] = head;
        punctuationHeads[end - 1] = head;
      }
    }
  }

  private void clauses() {
    for (int i = 0; i < size; i++) {
      int relative = syntax.relativeHeads[i];
      if (relative >= 0 && isPredicate(relative)) {
        // Right after a 0x80000000 token, the relative head is instead the object of the clause.
        if (i > 0 && (syntax.categories[i - 1] & 0x80000000) != 0) {
          attach(i, verbalHeads[relative], "obj", 65);
          continue;
        }
        int start = i + 1;
        while (start < relative && (syntax.categories[start] & 0x100045) == 0x40) {
          start++;
        }
        // The clause is reduced when only 0x40 tokens lie between the noun and the predicate and
        // the predicate has category bit 0x800 or complement bit 0x4000.
        boolean reduced = start == relative
          && ((syntax.categories[relative] & 0x800) != 0 || (syntax.complements[relative] & 0x4000) != 0);
        attach(verbalHeads[relative], i, reduced ? "acl" : "acl:relcl", 65);
      }
      int predicate = syntax.clauseHeads[i];
      if (predicate < 0 || !isPredicate(predicate) || prepositionalObjects[i]) continue;
      int enclosing = previousGovernors[i];
      // A clause whose start lies within the reach of a 0x800 or 0x4000 governor that takes no
      // clausal complement, where that reach ends before the predicate, gets no subject or clause
      // links here.
      if (enclosing >= 0 && syntax.predicateEnds[enclosing] > i && syntax.predicateEnds[enclosing] <= predicate
          && ((syntax.categories[enclosing] & 0x800) != 0 || (syntax.complements[enclosing] & 0x4000) != 0)
          && (syntax.complements[enclosing] & 2) == 0) {
        continue;
      }
      int head = verbalHeads[predicate];
      int subject = phraseHeads[i];
      if ((syntax.categories[i] & 0x800) != 0 && syntax.ends[i] <= i + 1 && syntax.subjectEnds[i] == predicate) {
        attach(verbalHeads[i], head, "csubj", 60);
        continue;
      }
      // The subject is the first phrase of any apposition chain. If that phrase is preceded by a
      // complement-taking governor and a 0x1000 marker, the clause becomes that governor's ccomp.
      if (subject >= i && subject < predicate && syntax.subjectEnds[i] > i) {
        int owner = nominalOwners[subject];
        attach(owner, head, "nsubj", 60);
        int governor = previousGovernors[owner];
        int marker = governor + 1;
        if (owner < subject && governor >= 0 && marker < owner
            && (syntax.complements[governor] & 2) != 0
            && (syntax.categories[marker] & 0x1000) != 0) {
          attach(head, governor, "ccomp", 55);
          attach(marker, head, "mark", 60);
        }
      }
      if ((syntax.categories[i] & 0x80001000) != 0 && i < head) {
        if (!source.nodes().get(i).posReadings().contains("WP$")) {
          attach(i, head, "mark", 60);
        }
        int governor = previousGovernors[i];
        int antecedent = i > 0 && syntax.ends[i - 1] == i ? i - 1 : -1;
        // A 0x80000 introducer directly after a closed span makes the clause a relative clause of
        // that span; otherwise the clause is a ccomp of the previous governor.
        if ((syntax.complements[i] & 0x80000) != 0 && antecedent >= 0) {
          attach(head, antecedent, "acl:relcl", 65);
        }
        else {
          attach(head, governor, "ccomp", 55);
        }
      }
    }
  }

  private void predicates() {
    for (int i = 0; i < size; i++) {
      int category = syntax.categories[i];
      int head = verbalHeads[i];
      // Tokens that pass on their verbal group attach to its head: 0x80 tokens as aux, and the
      // rest as advmod.
      if (head > i && isPredicate(i) && (category & 0xc0) != 0) {
        attach(i, head, (category & 0x80) != 0 ? "aux" : "advmod", 70);
      }
      if (!isPredicate(i) || head != i) continue;

      // The argument position starts after any hyphen span, and after a directional particle that
      // is followed by an argument.
      int next = syntax.hyphenEnds[i] > i ? syntax.hyphenEnds[i] : i + 1;
      if (next + 1 < size && (category & 0x2000000) != 0
        && EnglishLexicalPatterns.directionalParticle.matches(source.nodes().get(next))
        && syntax.argumentEnds[next + 1] > 0) {
        attach(next, i, "compound:prt", 70);
        next++;
      }

      int object = phraseHeads[next];
      int controlled = syntax.selectedObjectPredicates[i];
      // Object control holds when the object comes before the predicate that the verb selects; its
      // link priority rises from 40 to 65 and the controlled predicate becomes xcomp.
      boolean objectControl = object >= next && object < controlled;
      if (object >= next && syntax.argumentEnds[next] > 0) {
        // With complement bit 0x200 and a recipient end, the first phrase is iobj and the phrase
        // at the recipient end is obj.
        int recipientEnd = (syntax.complements[i] & 0x200) != 0 ? syntax.recipientEnds[next] : 0;
        attach(object, i, recipientEnd > 0 && !objectControl ? "iobj" : "obj", objectControl ? 65 : 40);
        if (recipientEnd > 0 && !objectControl) {
          attach(phraseHeads[recipientEnd], i, "obj", 40);
        }
      }
      if (objectControl) {
        attach(verbalHeads[controlled], i, "xcomp", 65);
      }
      if (object >= next && object + 1 < size && (syntax.complements[i] & 0x400) != 0
        && (syntax.categories[object + 1] & 2) != 0) {
        attach(object + 1, i, "xcomp", 55);
      }
      int nested = syntax.clauseHeads[next];
      if (!objectControl && nested >= next && verbalHeads[nested] >= 0 && (syntax.complements[i] & 2) != 0) {
        attach(verbalHeads[nested], i, "ccomp", 55);
      }
      if (next < size && (syntax.complements[i] & 5) != 0
        && verbalHeads[next] >= 0 && isPredicate(next)) {
        attach(verbalHeads[next], i, "xcomp", 55);
      }
      int conjunction = syntax.predicateConjunctions[i];
      if (conjunction >= 0 && verbalHeads[conjunction] >= 0) {
        attach(verbalHeads[conjunction], i, "conj", 75);
      }
    }

    // Runs after the main loop so that each infinitive marker attaches at 75 and links its verb as
    // xcomp of the previous governor.
    for (int i = 0; i < size; i++) {
      int category = syntax.categories[i];
      if ((category & 0x10000000) != 0 && i + 1 < size && verbalHeads[i + 1] >= 0
          && syntax.argumentEnds[i] > 0) {
        int head = verbalHeads[i + 1];
        attach(i, head, "mark", 75);
        attach(head, previousGovernors[i], "xcomp", 55);
      }
      else if ((category & 0x40) != 0 && nominalHeads[i] < 0) {
        // A 0x40 token outside any nominal modifies the next adjective, or the previous governor,
        // or the root when neither exists.
        int head = i + 1 < size && (syntax.categories[i + 1] & 2) != 0 ? i + 1 : previousGovernors[i];
        attach(i, head >= 0 ? head : root, "advmod", 35);
      }
    }
  }

  private void prepositions() {
    for (int i = 0; i < size; i++) {
      // Tokens already used as mark or compound:prt by predicates() are not treated as
      // prepositions.
      if ((syntax.categories[i] & 0x100000) == 0 || infinitive(i)
          || relations[i].equals("mark") || relations[i].equals("compound:prt")) {
        continue;
      }
      int object = phraseHeads[i + 1];
      if (object < 0) continue;

      attach(i, object, "case", 70);
      // A preceding span end or 0x8000002 token is the nominal governor; otherwise the previous
      // governor is used. "as" after a 0x2000000 verb always attaches to that verb.
      int nominal = i > 0 && (syntax.ends[i - 1] == i || (syntax.categories[i - 1] & 0x8000002) != 0) ? i - 1 : -1;
      int governor = nominal >= 0 ? nominal : previousGovernors[i];
      if (source.nodes().get(i).form().equals("as") && previousGovernors[i] >= 0
          && (syntax.categories[previousGovernors[i]] & 0x2000000) != 0) {
        governor = previousGovernors[i];
        nominal = -1;
      }
      // nmod applies only to a nominal governor that is not an adjective or that carries bit
      // 0x8000401; every other case gives obl.
      String relation = nominal >= 0 && ((syntax.categories[nominal] & 2) == 0
        || (syntax.categories[nominal] & 0x8000401) != 0) ? "nmod" : "obl";
      attach(object, governor >= 0 ? governor : root, relation, 50);
    }
  }

  private void conjunctions() {
    for (int i = 1; i + 1 < size; i++) {
      if ((syntax.categories[i] & 0x10) == 0) continue;
      boolean predicate = isPredicate(i + 1);
      int right = predicate ? verbalHeads[i + 1] : nominalHeads[i + 1];
      if (right < 0) continue;

      int left = i - 1;
      int owner = nominalOwners[left];
      int governor = previousGovernors[i];
      // Argument position just after the governor, or after its hyphen span; with no governor it
      // is size, which still indexes phraseHeads because that array has size + 1 entries.
      int argument = governor >= 0 ? (syntax.hyphenEnds[governor] > 0 ? syntax.hyphenEnds[governor] : governor + 1) : size;
      boolean selectedArgument = governor >= 0 && (syntax.complements[governor] & 2) == 0
        && phraseHeads[argument] == owner && syntax.argumentEnds[argument] > 0;

      // When the right item is a subject that cannot join the left one, the coordination is lifted
      // to the clauses; if the left item is the governor's argument, it is first linked as obj or
      // iobj.
      if (!predicate && relations[right].equals("nsubj")
        && (!relations[owner].equals("nsubj") || heads[owner] != heads[right]
        || selectedArgument && syntax.clauseHeads[i + 1] >= 0)) {
        if (selectedArgument) {
          String relation = (syntax.complements[governor] & 0x200) != 0 && syntax.recipientEnds[argument] > 0 ? "iobj" : "obj";
          attach(owner, governor, relation, 65);
        }
        right = heads[right];
        predicate = true;
      }

      attach(i, right, "cc", 80);
      // A right item already linked as conj at 75 by predicates() is left as it is.
      if (relations[right].equals("conj")) continue;

      if (predicate) {
        left = previousGovernors[i];
      }
      else if ((syntax.complements[left] & 0x8000) != 0) {
        left--;
        int last = left;
        int start = left;
        while (start > 0 && nominalHeads[start - 1] == left) start--;
        while (start > 1 && (syntax.complements[start - 1] & 0x8000) != 0 && nominalHeads[start - 2] == start - 2) {
          left = start - 2;
          start = left;
          while (start > 0 && nominalHeads[start - 1] == left) start--;
        }
        for (int item = left + 1; item <= last; item++) {
          if (nominalHeads[item] == item) attach(item, left, "conj", 75);
        }
      }
      attach(right, left, "conj", 75);
    }
  }

  // Follows head chains and reattaches to the root the first node revisited within the current path.
  private void removeCycles() {
    // States: 0 unvisited, 1 on the current path, 2 finished. With 3 heading to 5 and 5 heading to
    // 3, the walk from 3 revisits 3, so 3 goes to the root.
    byte[] state = new byte[size];
    state[root] = 2;
    int[] path = new int[size];
    for (int i = 0; i < size; i++) {
      int current = i;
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
      for (int j = 0; j < length; j++) {
        state[path[j]] = 2;
      }
    }
  }
}
