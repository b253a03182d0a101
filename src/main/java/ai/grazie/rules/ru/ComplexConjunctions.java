/*
 * Builds dependency-tree patterns that find comma errors in and around Russian multi-word
 * conjunctions and correct them by deleting or inserting a comma. Word sequences are arrays whose
 * elements are regex alternatives for one token, and they are grouped by how a comma inside them
 * is treated. Shared sub-patterns mark the word before the split point as CONJ_MAIN and the final
 * word as CONJ_LAST, and later conditions read those marks. The pattern() method joins the five
 * rules into one alternative.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

class ComplexConjunctions {
  /**
   * The same array object is an entry of conditionallySplittable and also feeds the exclusions for
   * «так что» and «потому что» in several rules.
   */
  private static final String[] movableToRight = {"так|потому", "что"};

  /**
   * Used in splittingRequired and in missingCommaBeforeNesmotryaNaToChto, where the whole sequence
   * is matched from its first word.
   */
  public static final String[] nesmotryaNaToChto = {"несмотря", "на", "то", "что"};
  /**
   * Whenever this sequence depends on relativeMeasurement, the word before it is not treated as
   * requiring a split, and «чем» inside it gets no missing-comma report.
   */
  public static final String[] ransheChemCherez = {"раньше|ранее", "чем", "через|за"};

  /**
   * Matches a time-unit node attached by obl or advcl to a comparative such as «раньше» or
   * «дольше».
   */
  private static final NodePattern relativeMeasurement =
      SemanticRules.timeUnit.withHead("obl|advcl", N.form("раньше|ранее|позже|позднее|больше|более|меньше|менее|длиннее|дольше|короче|быстрее|медленнее"));

  // example: в случае когда
  private static final String[][] conditionallySplittable = {
      {"несмотря", "на", "то", "что"},
      {"ввиду|мало", "того", "что"},
      { "в", "случае", "если|когда"},
      {"на", "случай", "если|когда"},
      {"перед", "тем", "как"},
      {"подобно", "тому", "как"},
      {"при", "том", "что"},
      {"для|до|после|вместо", "того", "чтобы?|как"},
      {"с", "тем", "чтобы?|как"},
      movableToRight,
      {"прежде", "чем"},
      {"оттого", "что"},
      {"с", "тех", "пор", "как"},
      {"в", "то", "время", "как"},
      {"с", "того", "времени", "как"},
      {"с", "той", "поры", "как"},
      { "по", "мере", "того", "как"}
  };

  // example: во имя того что
  private static final String[][] easilySplittable = {
      {"ради", "того", "чтобы?|как"},  // ради того, что, ради того как
      {"раньше|ранее", "чем"},
      {"затем", "чтобы?"},  // затем чтоб
      {"с", "той", "целью", "чтобы?"},
      {"до", "тех", "пор", "как|пока"},
      {"за", "то", "что"},
      {"благодаря", "тому", "что"},
      {"вследствие|насч[её]т", "того", "что"},
      {"из", "-", "за", "того", "что"},  // из-за того, что
      {"во", "имя", "того", "что"},
      {"за", "сч[её]т", "того", "что"},
      {"в", "силу|отношении", "того", "что"},
      {"на", "основании", "того", "что"},
      {"по", "поводу|причине", "того", "что"},
      {"по", "той", "причине", "что"},
      {"на", "том", "основании", "что"},
      {"независимо", "от", "того", "что"},
      {"под", "видом|предлогом", "того", "что"},
      {"под", "тем", "предлогом", "что"},
      {"в", "связи|сравнении", "с", "тем", "что"},
      {"при", "вс[её]м", "том", "что"},
      {"при", "условии", "что|если"},
      {"вплоть", "до", "того", "что"},
  };

  /**
   * These appear in allComplexConjunctions and missingCommaInside but not in excessiveCommaInside,
   * so a comma inside them is never reported as excessive.
   */
  private static final String[][] doubleComma = {
      {"исходя", "из", "того", "что"},
      {"за", "исключением", "того", "что"},
      {"невзирая", "на", "то", "что"},
      {"смотря|судя", "по", "тому", "что"},
      {"вопреки", "тому", "что"},
      {"кроме|помимо", "того", "что"},
  };

  // a comma inside these conjunctions is always excessive
  private static final String[][] nonSplittable = {
      {"между|меж", "тем", "как"},
      {"тем", "более", "что"},  // тем более что он позвонит
      {"тогда|словно|потому", "как"},
  };

  /**
   * Set on the word just before the inner comma or split point; clauseBound and splittingRequired
   * read it, so they only work inside patterns that set it first.
   */
  private static final String CONJ_MAIN = "ConjMain";
  private static final String CONJ_LAST = "ConjLast";

  // the first and the last parts of the conjunction belong to different clauses
  private static final NodePattern clauseBound = N.inPhrase(RussianTreePatterns.clause.markAs("Clause1"))
      .andNot(N.inPhrase(N.alreadyMarkedAs(CONJ_MAIN)))
      .and(
          markedNodeMatches(CONJ_LAST, N.inPhrase(RussianTreePatterns.clause.markAs("Clause2"))))
      .and(markedNodeMatches("Clause1", not(N.alreadyMarkedAs("Clause2"))));

  // obligatory introductory constructions and "должно быть"
  private static final NodePattern introductorySplitAfter = or(
      N.inPhrase(custom(n -> IntroductoryConstructions.analyze(n).stream().anyMatch(l -> l.obligatory)))
          .andNot(PUNCT),
      N.inFormSequence(1, new String[]{"должно", "быть"})
  );

  /**
   * Tests the word before the conjunction, and each alternative carries its own message. A word in
   * a different clause from CONJ_LAST counts, unless it is a sentence-initial conjunction or
   * stands right before «несмотря на то что» or «так/потому что». Nothing counts right before
   * «раньше чем через» when that carries a relative measurement.
   */
  private static final NodePattern splittingRequired = or(
      N.form("не").message("Пропущена запятая в сложном союзе после отрицания?"),
      RussianTreePatterns.emphasis.message("Пропущена запятая в сложном союзе после усилительного слова?"),
      N.pos("PARTICLE").noPos("CONJ").message("Пропущена запятая в сложном союзе после частицы?"),
      N.pos("ADV").withHead(N.alreadyMarkedAs(CONJ_MAIN)).message("Пропущена запятая в сложном союзе после наречия?"),
      CommonPatterns.comma
          .directlyAfter(introductorySplitAfter).message("Пропущена запятая в сложном союзе после вводного слова?"),
      not(PUNCT).and(clauseBound)
          .andNot(CommonPatterns.firstWord.pos("CONJ")).andNot(
          N.directlyBefore(or(N.inFormSequence(0, nesmotryaNaToChto), N.inFormSequence(0, movableToRight)))
      ).message("Пропущена запятая в сложном союзе?")
  ).andNot(N.directlyBefore(N.inFormSequence(0, ransheChemCherez)
      .withDependent("obl|advcl", relativeMeasurement))
  );

  /**
   * Any one of the five rules matching is enough; each supplies its own message and correction.
   */
  static NodePattern pattern() {
    return NodePattern.or(
        excessiveCommaAfterConj(),
        excessiveCommaInside(),
        missingCommaInside(),
        missingCommaBeforeChem(),
        missingCommaBeforeNesmotryaNaToChto()
    );
  }

  /**
   * For every known conjunction, flags a comma right after its last word and removes it. It skips
   * «так что» and «потому что» when the word before «так» is neither a comma nor other
   * punctuation. It also skips «так что» inside a question.
   */
  private static NodePattern excessiveCommaAfterConj() {
    return PunctuationRules.unmandatedComma.directlyAfter(
        or(allComplexConjunctions().map(words -> N.inFormSequence(words.length - 1, words)).toArray(NodePattern[]::new))
            // «так что» / «потому что» not preceded by punctuation
            .andNot(N.inFormSequence(1, movableToRight)
                .withNeighbor(-2, not(comma).andNot(PUNCT))
            )
            // «так что» in a question
            .andNot(N.inFormSequence(1, new String[]{"так", "что"}).inPhrase(CommonPatterns.withQuestionMark))
    )
        .reportEverythingTouched()
        .message("Запятая после сложного союза не нужна")
        .correct(NodeCorrector.replace(""));
  }

  /**
   * Order is conditional, easy, non-splittable, then double-comma; every sequence is included.
   */
  static StreamEx<String[]> allComplexConjunctions() {
    return StreamEx.of(conditionallySplittable)
        .append(easilySplittable)
        .append(nonSplittable)
        .append(doubleComma);
  }

  /**
   * For a conditional conjunction, offset -words.length from the comma reaches the word before the
   * conjunction. For {"перед","тем","как"} the comma sits at index 2, so offset -3 lands before
   * «перед». If that word requires splitting or is a conjunction, the comma stays. Both kinds must
   * also pass the tree checks on the word before the comma, must not follow a comma placed after
   * an introductory phrase, and must not take part in a conj relation.
   */
  private static NodePattern excessiveCommaInside() {
    StreamEx<NodePattern> conditional = StreamEx.of(conditionallySplittable)
        .map(words -> withComma(words)
            .directlyAfter(N.markAs(CONJ_MAIN))
            .directlyBefore(N.markAs(CONJ_LAST))
            .andNot(
                // the word before the conjunction requires it to be split
                N.withNeighbor(-words.length,
                    or(splittingRequired, N.pos("CONJ"))
                )
            )
        );
    // Non-splittable conjunctions skip the preceding-word check but still go through the shared
    // tree conditions below.
    StreamEx<NodePattern> unconditional = StreamEx.of(nonSplittable).map(ComplexConjunctions::withComma);
    return or(Stream.concat(conditional, unconditional).toArray(NodePattern[]::new))
        .reportEverythingTouched()
        .directlyAfter(or(
            N.beforeHead().withHead("obl|mark|nmod", not(N.withHeadRelation("ccomp"))
                .noDependents("parataxis", N.beforeHead())
                .noDependents("obl", N.withDependent("parataxis", N.beforeHead()))
                .trace("no intro-parataxis sibling before conj")
            ).noDependents("parataxis", N.beforeHead()),
            N.form("тогда").withHead("advmod", ROOT).withNeighbor(2, N.form("как").withHead("mark", ROOT)), // тогда как ты не ошибся
            N.afterHead().withHead("fixed", N.beforeHead().withHeadRelation("cc|advmod|mark")),  // как только, ни раньше, ни позже
            ROOT.noDependents("parataxis", custom(n -> !IntroductoryConstructions.analyze(n).isEmpty()))
        )
        .andNot(
            // comma after an introductory split
            N.directlyAfter(comma.after(introductorySplitAfter))
        )
        .noDependents("conj")
        .noHeadRelation("conj"))
        .message("Лишняя запятая внутри сложного союза?")
        .correct(NodeCorrector.replace(""));
  }

  static NodePattern withComma(String[] words) {
    // Places a comma before the last word and anchors at that comma: {"прежде","чем"} becomes
    // {"прежде",",","чем"} with index 1, which is the comma.
    int last = words.length - 1;
    return N.inFormSequence(last, StreamEx.of(words).limit(last)
        .append(",")
        .append(words[last])
        .toArray(String[]::new)
    );
  }

  /**
   * Anchors at the second-to-last word, so offset -words.length+1 reaches the word before the
   * conjunction. For «не перед тем как», «тем» is at index 1 and offset -2 finds «не». The comma
   * is then inserted after «тем». Any «так/потому что» already followed by punctuation is left
   * alone.
   */
  private static NodePattern missingCommaInside() {
    return or(
        StreamEx.of(conditionallySplittable)
            .append(easilySplittable)
            .append(doubleComma)
            .map(words -> N.inFormSequence(words.length - 2, words)
                .markAs(CONJ_MAIN).directlyBefore(N.markAs(CONJ_LAST))
                .reportEverythingTouched()
                .withNeighbor(-words.length + 1, splittingRequired)
            ).toArray(NodePattern[]::new))
        .andNot(N.inFormSequence(0, movableToRight)
            .withNeighbor(2, PUNCT)
        )
        .correct(NodeCorrector.insertAfter(","));
  }

  /**
   * Inserts a comma before «чем» when «чем» follows a comparative adjective that has no «не»
   * modifier. The head of «чем» must have a case dependent after it and must not be a relative
   * measurement. «чем» inside «раньше чем через» with such a measurement is skipped.
   */
  private static NodePattern missingCommaBeforeChem() {
    return N.form("чем").markAs("Chem").includeIntoReport()
        .andNot(N.withHead(relativeMeasurement).inFormSequence(1, ransheChemCherez))
        .directlyAfter(N.pos("ADJ:Comp").noDependents("advmod", N.form("не")))
        .withHead("mark", N.withDependent("case", N.after("Chem")).andNot(relativeMeasurement))
        .message("Пропущена запятая перед «чем»?")
        .correct(NodeCorrector.insertAfterPrevious(","));
  }

  /**
   * Fires at «несмотря» unless it starts the sentence or already follows punctuation, then adds a
   * comma after the previous token.
   */
  private static NodePattern missingCommaBeforeNesmotryaNaToChto() {
    return N.inFormSequence(0, nesmotryaNaToChto)
        .andNot(CommonPatterns.firstWord)
        .andNot(N.directlyAfter(PUNCT))
        .message("Перед союзом «несмотря на то что» ставится запятая")
        .correct(NodeCorrector.insertAfterPrevious(","));
  }
}
