/*
 * Builds a Russian grammar rule that checks whether a preposition should take its short form (в,
 * к, с, из, над, от, под, перед, о/об) or its vowel-extended form (во, ко, со, изо, надо, ото,
 * подо, передо, обо), judged by the word right after it. pattern() joins one sub-pattern per
 * preposition, plus a check on безо. Most sub-patterns come from x_xo, which pairs a set of words
 * that need the extended form with a set where both forms pass; o_ob_obo handles the three-way
 * о/об/обо choice. Each match gets its message and replacement from replaceBecauseOfNext.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.Objects;

import static ai.grazie.rules.ru.PunctuationRules.possiblyStartQuoted;
import static ai.grazie.rules.tree.NodePattern.N;

class PrepositionForm {

  /**
   * Accepts tokens whose POS tag has a colon-separated P or P2 segment and no V segment. o_ob_obo
   * requires this of the next word or of its amod head before it suggests plain «о».
   */
  private static final NodePattern prepCaseWithoutAcc =
    NodePattern.N.pos(".*:P2?($|:.*)").andNot(NodePattern.N.pos(".*:V($|:.*)"));

  /**
   * Lemmas shared by several prepositions. The usual use is lemma(xoList).noForm(xoList):
   * inflected forms such as «рта» demand the extended form, while the bare citation form itself
   * does not.
   */
  private static final String xoList = "лев|лёд|лён|лоб|ложь|мох|ров|рожь|рот";

  /**
   * ото is required before inflected xoList forms and in «день ото дня» and «ото сна». Forms of
   * весь accept both forms unless «души» follows, so «ото всей души» is corrected to «от». «ото
   * сна» accepts both forms unless its head is воспрянуть, where ото is required.
   */
  private static NodePattern ot_oto() {
    NodePattern otoSna = NodePattern.N.inFormSequence(1, "ото?", "сна");
    return x_xo("от", NodePattern.or(
      NodePattern.N.lemma(xoList).noForm(xoList),
      NodePattern.N.inFormSequence(2, "день", "ото?", "дня"),
      otoSna
    ), NodePattern.or(
      NodePattern.N.lemma("весь").andNot(NodePattern.N.directlyBefore(NodePattern.N.form("души"))),
      otoSna.withHead(NodePattern.N.noLemma("воспря(ну)?ть"))
    ));
  }

  private static NodePattern o_ob_obo() {
    NodePattern onlyObo = NodePattern.N.form("мне|что|вс[еюё]");
    NodePattern oObo = NodePattern.N.form("вс[её]м|все[йх]");
    // Consonant- or iotated-vowel-initial words, except capitalised ones starting with Л, М, Н, Р,
    // С or Ф. The case check keeps accusative uses such as «об стену» out of the «о» correction.
    NodePattern onlyO = NodePattern.N.form("([бвгджзйклмнпрстфхцчшщъь]|[яеёю]).+")
      .andNot(CommonPatterns.upperCase.formCaseSensitive("[ЛМНРСФ].*"))
      .andNot(oObo)
      .andNot(onlyObo)
      .and(
        NodePattern.or(
          prepCaseWithoutAcc,
          N.withHead("amod", prepCaseWithoutAcc)
        )
      );
    // The first two branches force обо before мне/что/всё and before «об всём»-type forms. The
    // third turns о/обо into об before a vowel, unless the token is a discourse interjection. The
    // last turns об/обо into о before onlyO words.
    return NodePattern.or(
      N.form("об?").directlyBefore(possiblyStartQuoted(onlyObo)).and(replaceBecauseOfNext("обо")),
      N.form("об").directlyBefore(possiblyStartQuoted(oObo)).and(replaceBecauseOfNext("обо")),
      N.form("о|обо").directlyBefore(possiblyStartQuoted(N.form("[аиоуыэ].+"))).noHeadRelation("discourse")
        .message("Перед гласными звуками используйте форму «об»")
        .correct(NodeCorrector.replace("об")),
      N.form("обо?").directlyBefore(possiblyStartQuoted(onlyO))
        .message("Перед согласными звуками используйте форму «о»")
        .correct(NodeCorrector.replace("о"))
    ).and(CommonPatterns.highlightWithTrailingSpace());
  }

  /**
   * The first branch flags bare x before a word in xoNeeded, e.g. «к мне» → «ко мне». The ignore
   * set (words where both forms pass, uppercase, Latin or numeric tokens, punctuation) and quoted
   * non-amod words suppress this. The second branch flags x+о used as a case marker before a word
   * outside both sets, e.g. «ко столу» → «к».
   */
  private static NodePattern x_xo(String x,
                                  NodePattern xoNeeded, NodePattern bothPossible) {
    NodePattern ignore = NodePattern.or(bothPossible, CommonPatterns.upperCase, CommonPatterns.latinOrNumber,
                                        NodePattern.PUNCT);
    return NodePattern.or(
      N.form(x)
        .directlyBefore(possiblyStartQuoted(xoNeeded.andNot(ignore)
                                              .andNot(CommonPatterns.quotedWord.noHeadRelation("amod"))))
        .and(replaceBecauseOfNext(x + "о")),
      N.form(x + "о").withHeadRelation("case")
        .directlyBefore(possiblyStartQuoted(NodePattern.not(xoNeeded).andNot(ignore)))
        .and(replaceBecauseOfNext(x))
    ).and(CommonPatterns.highlightWithTrailingSpace());
  }

  private static NodePattern replaceBecauseOfNext(String replacement) {
    // If the preposition glued to the next form is tagged by the tree's support, a merge corrector
    // is attached before the plain replacement. This offers a fix for a word wrongly split after
    // its first letters.
    return NodePattern.custom((prep, match) -> {
      Node next = Objects.requireNonNull(prep.nextNode());
      String concat = prep.form() + next.form();
      if (prep.tree().treeSupport().tagToken(concat).hasPos(".*")) {
        match = match.withCorrector(NodeCorrector.replaceNodes(prep, next, concat));
      }
      return match.withMessage("Перед «" + nextWord(prep) + "» используйте форму «" + replacement + "»")
        .withCorrector(NodeCorrector.replace(prep, replacement));
    });
  }
  /**
   * Skips one opening quotation mark so the message names the quoted word rather than the quote.
   */
  private static String nextWord(Node node) {
    Node next = Objects.requireNonNull(node.nextNode());
    if (RussianTreePatterns.openingQuotations.matches(next)) {
      next = Objects.requireNonNull(next.nextNode());
    }
    return next.form();
  }

  static NodePattern pattern() {
    return NodePattern.or(
      N.form("безо").directlyBefore(possiblyStartQuoted(NodePattern.not(N.lemma("весь|всякий"))))
        .message("«безо» можно использовать только перед словами «всего», «всякого» и т.п.")
        .correct(NodeCorrector.replace("без")),
      x_xo(
        "в",
        NodePattern.or(
          N.form("[вф][бвгджзйклмнпрстфхцчшщъь]\\p{L}+").andNot(CommonPatterns.upperCase),
          N.form("мне|что|сне|чреве|весь|дворянстве|мнении|плоти|с[кт]ольк" +
                   "о|сто|цвете|христе|щи|благо|зло|избежание|исполнение|славу|спасение"),
          N.inFormSequence(0, "глав[еу]", "угла|стола"),
          N.lemma("многое?|многие|весь|множеств.*"),
          N.lemma(xoList + "|двор|дворец|мгла|мрак|тьма").noForm(xoList)),
        NodePattern.or(
          N.form("-|вт"),
          N.lemma("львов(ский)?"),
          N.form("имя"),
          N.form("глав[еу]").andNot(N.directlyBefore(N.form("стола|угла"))),
          N.inFormSequence(0, "дни", "скорб.*|сомнени.*|тягост.*"))
      ),
      x_xo(
        "из",
        NodePattern.or(N.lemma(xoList), N.inFormSequence(0, "дня", "в", "день"), N.inFormSequence(0, "всех", "сил")),
        N.lemma("весь").andNot(N.inFormSequence(0, "всех", "сил"))),
      x_xo(
        "к",
        NodePattern.or(
          N.form("всему?|всей|всяк.*|всяческ.*|вторнику|второ.*|дну|мне|мног(им|ому)|сну"),
          N.lemma(xoList),
          N.inFormSequence(2, "не", "ко?", "времени|двору")),
        NodePattern.or(
          N.lemma("двор|вклад(ка)?|власть|время|вход.*|вчерашний|день|львов|множество")
            .andNot(N.inFormSequence(2, "не", "ко?", "времени|двору")),
          N.form("в[зст].*|шв(ам|у)").noForm("всему?|всей|всяк.*|всяческ.*|вторник.*|второ.*"))),
      x_xo(
        "над",
        NodePattern.or(
          N.form("мно[йю]"),
          N.lemma(xoList).noForm(xoList)
        ),
        N.lemma("весь")),
      o_ob_obo(),
      ot_oto(),
      x_xo(
        "перед",
        N.form("мно[йю]"),
        N.lemma(xoList).noForm(xoList)),
      x_xo(
        "под",
        NodePattern.or(N.form("мно[йю]|что"), N.lemma(xoList).noForm(xoList)),
        N.lemma("весь")),
      x_xo(
        "с",
        NodePattern.or(
          N.form("[сзшж][бвгджзйклмнпрстфхцчшщъь].*").andNot(CommonPatterns.upperCase),
          N.form("щ.*"),
          N.form("вкусом|всяким|вшой|дна|мно[йю]|товарищи"),
          N.lemma(xoList),
          N.lemma("вошь|весь|многие|многое?|второй|вся(чес)?кий|вторник"),
          N.inFormSequence(0, "дня", "на", "день")
          ),
        NodePattern.or(
          N.lemma("вчера.*|двор|внимание|день|время|вход.*|множеств.*")
            .andNot(N.inFormSequence(0, "дня", "на", "день")),
          N.form("в[зст].*").noForm("всяким").noLemma("весь|второй|вся(чес)?кий|вторник"),
          N.form("ср|сб|вкл.*"),
          N.form("(л|р|ль)[бвгджзйклмнпрстфхцчшщъь].*").noLemma("лев|лёд|лоб|ров|рот"))));
  }
}
