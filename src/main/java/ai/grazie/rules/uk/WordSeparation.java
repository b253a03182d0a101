/*
 * Builds the Ukrainian check for words that should be hyphenated or fused as one tree pattern.
 * pattern() joins separate branches with or(): compass directions, fixed hyphenated phrases,
 * hyphenated particles, prefixes fused with the next word, and indefinite pronouns written as one
 * word. Each branch matches a node in the parsed sentence, may mark helper nodes ("Next", "First",
 * "Part", "Vse"), and attaches a corrector that rewrites the span between two nodes. rule() wraps
 * the combined pattern with an id, descriptions and examples.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import java.util.Objects;

class WordSeparation {
  /**
   * Corrector that passes the matched node and the node before it to
   * CommonPatterns.hyphenateNeighbors. requireNonNull throws when there is no previous node, so in
   * this class it is only combined with patterns that already demand one, such as directlyAfter or
   * sameWordAs(-1).
   */
  static final NodePattern hyphenateWithPrev = NodePattern.custom((before, match) -> {
    Node prev = Objects.requireNonNull(before.prevNode());
    return match.withCorrector(CommonPatterns.hyphenateNeighbors(prev, before));
  });

  /**
   * Replaces the three tokens from the matched node to its second neighbour with one hyphenated
   * string built from their original forms, so case is kept: "пліч", "о", "пліч" becomes
   * "пліч-о-пліч". It depends on the preceding inFormSequence(0, ...) to ensure both neighbours
   * exist.
   */
  private static final NodePattern hyphenateWith2Next = NodePattern.custom((node, match) -> {
    Node neighbor1 = node.neighbor(1);
    Node neighbor2 = node.neighbor(2);
    return match.withCorrector(NodeCorrector.replaceNodes(node, neighbor2, node.form() + "-" + neighbor1.form() + "-" + neighbor2.form()));
  });

  private static final String DIRECTIONS_MSG = "Назви сторін світу зазвичай пишуться через дефіс";
  private static final String HYPHEN_MSG = "Зазвичай це слово пишеться через дефіс";
  /**
   * First components that are candidates for fusing or hyphenating. The pieces are concatenated
   * with no separator, so "ден" + "дро" forms the single alternative "дендро". "фоль?к" covers
   * both "фолк" and "фольк".
   */
  private static final NodePattern foreignPrefix = NodePattern.N.form("абро|авіа|авто|агро|аеро|аква|алко|арт|астро|аудіо|біо|боди|боді|веб|геліо|гео|гідро|ден" +
    "дро|екзо|еко|економ|етно|євро|зоо|ізо|кібер|мета|метео|моно|мото|нарко|нео|онко|палео|пан|пара|поп|прес|псевдо|соціо|теле|" +
    "фіто|фоль?к|фоно|архі|архи|бліц|гіпер|екстра|макро|максі|міді|мікро|міні|мульти|нано|полі|преміум|супер|ультра|флеш|квазі|" +
    "анти|віце|екс|контр|лейб|обер|штабс|унтер");

  /**
   * Lemmas rejected as the word after "топ", so that a number-group noun is not fused with it.
   */
  private static final String numGroup = "пара|трійка|четвірка|п'ятірка|шістка|сімка|вісімка|дев'ятка|десятка|двадцятка|тридцятка|сотка";
  /**
   * Shared by hyphenatedParticles and oneWordPronouns. It is either the pronoun that gets a hyphen
   * or the node marked "First" that is fused with a particle.
   */
  private static final NodePattern interrogativePronoun = NodePattern.N.lemma("хто|що|чий|який|котрий|скільки|коли|куди|звідки|чому|як|де");

  /**
   * Groups the three hyphen-adding checks, then adds the fusing checks. rule() reaches this
   * through a supplier lambda.
   */
  static NodePattern pattern() {
    var missingHyphen = NodePattern.or(directions(), hardcodedHyphenation(), hyphenatedParticles());
    return NodePattern.or(missingHyphen, commonlyJoinedPrefixes(), oneWordPronouns());
  }

  private static NodePattern commonlyJoinedPrefixes() {
    // Prefixes that can also stand alone as nouns. Unless they hang under a compound relation,
    // they are kept out of both fusing and the proper-noun hyphen branch.
    var possibleNoun = NodePattern.N.form("авто|мета|пан|пара|полі|євро|міні|арт|веб|аудіо|прес|топ")
      .noHeadRelation("compound");
    // Prefix ending in a listed consonant, followed (optionally across a spaceless hyphen) by a
    // word starting with ї, й, є, я or ю. The fused candidate then gets an apostrophe: "контр" +
    // "ядерний" is tried as "контр'ядерний".
    var needsApostrophe = NodePattern.N.form(".*[йцкнгґшщзхфвпрлджчсмтб]").and(CommonPatterns.beforeSkipping(
        CommonPatterns.noSpaceHyphen,
        NodePattern.N.form("[їйєяю].*")
      ));

    // Three ways a prefix marks the word it would fuse with as "Next". A foreign prefix takes any
    // tagged word. "топ" takes a word that is neither a numeral nor a number-group lemma. "багато"
    // requires an explicit hyphen token between it and the next word.
    var unifiablePrefix = NodePattern.or(
      foreignPrefix.and(CommonPatterns.beforeSkipping(CommonPatterns.noSpaceHyphen,
        NodePattern.N.markAs("Next").pos(".*"))),
      NodePattern.N.formCaseSensitive("[Тт]оп").and(CommonPatterns.beforeSkipping(CommonPatterns.noSpaceHyphen,
        NodePattern.N.markAs("Next").noPos("number|numr:.*|.*numr").noLemma(numGroup))),
      NodePattern.N.form("багато").directlyBefore(CommonPatterns.HYPHEN_NODE.directlyBefore(NodePattern.N.markAs("Next"))));


    // The andNot chain rejects several cases: a capitalized or Latin "Next"; a prefix after a
    // quotation; a possible standalone noun; a prefix with a conj dependent; the listed fixed
    // pairs; a prefix that itself follows a spaceless hyphen; a prefix before a case-marking word.
    // Survivors fuse with or without an apostrophe. The second alternative instead hyphenates a
    // foreign prefix with a following capitalized or MISC/LOCATION proper noun, except "Супер
    // Нова".
    return NodePattern.or(
      unifiablePrefix
        .andNot(CommonPatterns.capitalized.and(NodePattern.markedNodeMatches("Next", CommonPatterns.capitalized)))
        .andNot(NodePattern.markedNodeMatches("Next", CommonPatterns.capitalized))
        .andNot(NodePattern.markedNodeMatches("Next", CommonPatterns.latin))
        .andNot(NodePattern.N.directlyAfter(UkrainianTreePatterns.anyQuotation))
        .andNot(possibleNoun)
        .andNot(NodePattern.N.withDependent("conj"))
        .andNot(NodePattern.N.inFormSequence(0, "супер", "-", "пупер.*"))
        .andNot(NodePattern.N.form("поп").and(CommonPatterns.beforeSkipping(
          CommonPatterns.noSpaceHyphen,
          NodePattern.N.form("ит"))))
        .andNot(NodePattern.N.form("аудіо").and(CommonPatterns.beforeSkipping(
          CommonPatterns.noSpaceHyphen,
          NodePattern.N.form("відео"))))
        .andNot(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen))
        .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("case")))
        .andOr(
          needsApostrophe
            .and((prefix, match) -> {
              // "Next" is always set here, because each alternative of unifiablePrefix marks it.
              // Both parts are lower-cased, so the candidate is all lowercase.
              Node next = match.getMarkedNode("Next");
              String concat = prefix.lowForm() + "'" + next.lowForm();
              return prefConcat(prefix, match, next, concat);
            }),
          NodePattern.not(needsApostrophe)
            .and((prefix, match) -> {
              Node next = match.getMarkedNode("Next");
              String concat = prefix.lowForm() + next.lowForm();
              return prefConcat(prefix, match, next, concat);
            })
        )
        .message("Префікс «$_-» зазвичай пишеться без пробілів і дефісів"),
      // 2-word proper nouns
      NodePattern.N.andOr(CommonPatterns.capitalizedMiddle, NodePattern.N.label("MISC|LOCATION"))
        .andNot(NodePattern.N.withDependent("flat:foreign"))
        .andNot(CommonPatterns.latin)
        .directlyAfter(foreignPrefix.andNot(CommonPatterns.capitalizedMiddle).andNot(possibleNoun))
        .andNot(NodePattern.N.inFormSequence(1, "Супер", "Нова"))
        .and(hyphenateWithPrev).message("Із власною назвою слова з першим іншомовним компонентом пишуться з дефісом")
    );
  }

  /**
   * All four alternatives end in hyphenateWithPrev, so the matched node is the second word.
   * Examples are the pronoun after "будь"/"казна"; "будь"/"небудь" after a pronoun not already
   * followed by a hyphen; "таки" after "все"/"усе"; or a discourse/fixed particle "бо", "но",
   * "от", "то" or "таки" after a word it attaches to. Each case carries its own exclusions.
   */
  private static NodePattern hyphenatedParticles() {
    return NodePattern.or(
      interrogativePronoun
        .directlyAfter(NodePattern.N.form("будь|казна|хтозна|бозна").withHeadRelation("det|orphan").markAs("Part"))
        .message("Неозначені займенники з часткою «$Part-» пишуться через дефіс"),

      NodePattern.N.form("(не)?будь")
        .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE.noSpaceBefore()))
        .directlyAfter(interrogativePronoun.noHeadRelation("mark"))
        .message("Неозначені займенники з часткою «-$_» пишуться через дефіс"),

      NodePattern.N.form("таки").withHeadRelation("discourse")
        .directlyAfter(NodePattern.N.form("[ву]се").withHeadRelation("discourse").markAs("Vse"))
        .message("Союз або частка «$Vse-таки» пишеться через дефіс"),

      NodePattern.N.directlyAfter(NodePattern.not(NodePattern.N.onlyPos("intj|part|conj:coord")).markAs("First"))
        .withHeadRelation("discourse|fixed").noDependents()
        .andNot(NodePattern.N.directlyAfter(NodePattern.PUNCT))
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("cc|mark").noForm("як")))
        .andOr(
          NodePattern.N.form("бо|но|от").andOr(
              NodePattern.N.directlyAfterHead(),
              NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("First"))
            )
            .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("так").andOr(
              NodePattern.N.withHead("discourse", NodePattern.N.pos(".*:pron:int:rel.*")),
              NodePattern.N.withNeighbor(2, NodePattern.N.pos(".*:pron:int:rel.*"))
            )))
            .andNot(NodePattern.N.inFormSequence(0, "от", "так"))
            .andNot(NodePattern.N.form("от").directlyBefore(NodePattern.N.pos(".*predic"))),

          NodePattern.N.form("то").directlyAfterHead()
            .andNot(NodePattern.N.inFormSequence(2, "то", "шо", "то")),
          NodePattern.N.form("таки").directlyAfterHead()
            .andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("verb.*")))
        ).message("Частка «-$_» пишеться через дефіс")
    ).and(hyphenateWithPrev);
  }

  /**
   * The first branch matches a pronoun preceded (optionally across a spaceless hyphen) by "аби",
   * "ані" or "де" marked "First". It is skipped when that particle follows a hyphen, modifies a
   * clause head, or when the pronoun is a det of a subject. The second matches "сь" after a
   * pronoun.
   */
  private static NodePattern oneWordPronouns() {
    return NodePattern.or(
        interrogativePronoun.and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N
              .form("аби|ані|де").andNot(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen))
              .andNot(NodePattern.N.withHead("advmod", NodePattern.N.withHeadRelation("advcl|ccomp|xcomp")))
              .markAs("First"))
            .andNot(NodePattern.N.withHead("det", NodePattern.N.withHeadRelation("nsubj"))))
          .message("Неозначені займенники з часткою «$First-» пишуться разом"),
        NodePattern.N.form("сь")
          .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, interrogativePronoun.markAs("First")))
          .message("Неозначені займенники з часткою «-сь» пишуться разом")
      )
      .and((node, match) -> {
        Node first = match.getMarkedNode("First");
        String joined = first.lowForm() + node.lowForm();
        // Restores an initial capital lost by lowForm: "Де" + "хто" joins to "дехто" and becomes
        // "Дехто".
        if (Character.isUpperCase(first.form().charAt(0))) {
          joined = Character.toUpperCase(joined.charAt(0)) + joined.substring(1);
        }
        // The span runs from "First" to the matched node, so any hyphen token between them is
        // replaced too.
        return match.withCorrector(NodeCorrector.replaceNodes(first, node, joined));
      });
  }

  /**
   * Accepts the fused candidate only if the tagger assigns it a part of speech, does not tag it
   * ":bad", and the spellchecker accepts it. Otherwise it returns null instead of a corrected
   * match. The candidate is tagged twice.
   */
  private static NodeMatch prefConcat(Node prefix, NodeMatch match, Node next, String concat) {
    if (next.tree().treeSupport().tagToken(concat).hasPos(".*") &&
      !next.tree().treeSupport().tagToken(concat).hasPos(".*:bad") &&
      next.tree().treeSupport().isAcceptedBySpellchecker(concat)) {
      return match.withCorrector(NodeCorrector.replaceNodes(prefix, next, concat));
    }

    return null;
  }

  /**
   * Fixed expressions. Three-token sequences use hyphenateWith2Next, while pairs use plainReplace
   * with the hyphenated result. Some pairs require a preposition two tokens back: "давніх давен"
   * only after "з" or "із". In "всього - навсього" the third token is the matched node, so
   * replacing it with "на-всього" yields "всього-на-всього".
   */
  private static NodePattern hardcodedHyphenation() {
    return NodePattern.or(
      NodePattern.N.inFormSequence(0, "пліч", "о", "пліч").and(hyphenateWith2Next),
      NodePattern.N.inFormSequence(0, "віч", "на", "віч").and(hyphenateWith2Next),
      NodePattern.N.inFormSequence(0, "всього", "на", "всього").and(hyphenateWith2Next),
      NodePattern.N.inFormSequence(2, "всього", "-", "навсього").correct(NodeCorrector.replace("на-всього")),

      NodePattern.N.inFormSequence(0, "як", "не", "як").and(hyphenateWith2Next),
      NodePattern.N.inFormSequence(0, "де", "не", "де").and(hyphenateWith2Next),
      NodePattern.N.inFormSequence(0, "коли", "не", "коли").and(hyphenateWith2Next),
      NodePattern.N.inFormSequence(0, "хоч", "не", "хоч").and(hyphenateWith2Next),
      NodePattern.N.inFormSequence(0, "будь", "що", "будь").and(hyphenateWith2Next),
      NodePattern.N.lemma("йорк.*").directlyAfter(
        NodePattern.N.form("нью")
      ).and(hyphenateWithPrev),

      NodePattern.N.form("решт").directlyAfter(NodePattern.N.form("[ву]решті")).and(hyphenateWithPrev),

      CommonPatterns.plainReplace("всього", "навсього", "всього-на-всього"),
      CommonPatterns.plainReplace("давним", "давно", "давним-давно"),
      CommonPatterns.plainReplace("навіки", "віків", "навіки-віків"),
      CommonPatterns.plainReplace("на", "гора", "на-гора").andNot(CommonPatterns.capitalizedMiddle),
      CommonPatterns.plainReplace("по", "латині", "по-латині"),
      CommonPatterns.plainReplace("гидко", "бридко", "гидко-бридко"),
      CommonPatterns.plainReplace("зроду", "віку", "зроду-віку"),

      CommonPatterns.plainReplace("тишком", "нишком", "тишком-нишком"),
      CommonPatterns.plainReplace("часто", "густо", "часто-густо"),
      CommonPatterns.plainReplace("більш", "менш", "більш-менш"),
      CommonPatterns.plainReplace("видимо", "невидимо", "видимо-невидимо"),
      CommonPatterns.plainReplace("мало", "помалу", "мало-помалу"),
      CommonPatterns.plainReplace("повік", "віки", "повік-віки"),
      CommonPatterns.plainReplace("вряди", "годи", "вряди-годи"),
      CommonPatterns.plainReplace("десь", "інде", "десь-інде"),
      CommonPatterns.plainReplace("десь", "інколи", "десь-інколи"),
      CommonPatterns.plainReplace("сяк", "так", "сяк-так"),
      CommonPatterns.plainReplace("давніх", "давен", "давніх-давен").withNeighbor(-2, NodePattern.N.form("і?з")),
      CommonPatterns.plainReplace("діда", "прадіда", "діда-прадіда").withNeighbor(-2, NodePattern.N.form("і?з")),
      CommonPatterns.plainReplace("кінця", "краю", "кінця-краю").withNeighbor(-2, NodePattern.N.form("без")),

      CommonPatterns.plainReplace("карт", "бланш.*", "карт-бланш"),
      CommonPatterns.plainReplace("статус.*", "кво", "статус-кво"),

      CommonPatterns.plainReplace("де", "факто", "де-факто"),
      CommonPatterns.plainReplace("де", "юре", "де-юре"),

      NodePattern.N.form("далеко|ледве|ось|тихо").sameWordAs(-1).and(hyphenateWithPrev)
    ).reportEverythingTouched().message("Зазвичай це слово пишеться через дефіс");
  }

  /**
   * The last branch handles the single fused word: lazy (.*?) splits at the first "о", e.g.
   * "північнозахідний" becomes "північно-західний".
   */
  private static NodePattern directions() {
    // The first two branches hyphenate two separate tokens, as in "норд вест" or "північно
    // західний". The third corrects an already fused adjective.
    return NodePattern.or(
      NodePattern.N.lemma("вест|ост").directlyAfter(NodePattern.N.form("норд|зюйд")).and(hyphenateWithPrev),
      NodePattern.N.lemma("західний|східний").directlyAfter(NodePattern.N.form("північно|південно"))
        .and(hyphenateWithPrev),
      NodePattern.N.lemma("(північно|південно)(західний|східний)").correct(NodeCorrector.regexReplace("(.*?)о(.*)", "$1о-$2"))
    ).message(DIRECTIONS_MSG);
  }

  /**
   * Each example pairs a wrong sentence with its correction, with the changed span in bold. They
   * cover the directions branch and the "нью" + "йорк" branch.
   */
  static Rule rule() {
    return new Rule.PatternRule(
      "Spelling.WORD_SEPARATION",
      "Об'єднання слів або розділення слів дефісом або пробілом",
      "Перевірка, чи потрібно два слова писати разом або розділяти їх дефісом чи пробілом.",
      "https://2019.pravopys.net/sections/35/",
      () -> WordSeparation.pattern(),
      new Example("Над <b>південно західним</b> узбережжям Флориди.",
        "Над <b>південно-західним</b> узбережжям Флориди."),
      new Example("Як справи в <b>Нью Йорку</b>?",
        "Як справи в <b>Нью-Йорку</b>?")
    );
  }
}
