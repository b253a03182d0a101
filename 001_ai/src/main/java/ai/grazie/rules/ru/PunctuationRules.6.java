package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import java.util.Arrays;

class PunctuationRules {
  /**
   * Gerund phrases matching this ("хотя бы ..." or a fixed phrase) are excluded from the gerund
   * comma check in participleComma.
   */
  private static final NodePattern noCommaDptPhrase = NodePattern.or(NodePattern.N.inFormSequence(0, "хотя", "бы"), PunctuationRules.fixedDptPhrase);

  /**
   * A participle before its head that follows a determiner sibling takes no commas. This pattern
   * drives the comma-removal branch, not the insertion branch.
   */
  private static final NodePattern ptPhraseNeedingNoCommas = NodePattern.or(NodePattern.N.beforeHead().withHeadRelation("amod|acl")
                                                                                    .withPrevSibling(NodePattern.N.withHeadRelation("det")),
                                                                            // Путин Владимир Владимирович — бывший…
                                                                            PunctuationRules.misparsedDetPtNoun);
   private static final NodePattern andOr = NodePattern.N.form("и|или");

  private static final NodePattern emphasizingConj = NodePattern.or(NodePattern.N.form("и").withHeadRelation("advmod"),
                                                                     NodePattern.N.form("ни").withHeadRelation("cc"));
  /**
   * The span runs from surroundingPhraseStart(node) to node.phraseEnd(), the same bounds the
   * insertion branches pass to surroundWithCommas.
   */
  static final NodePattern removeSurroundingCommas = NodePattern.custom((node, match) -> removeCommas(match, surroundingPhraseStart(node), node.phraseEnd()));

  /**
   * Паттерн, выделяющий запятые до и после причастных и деепричастных оборотов
   */
  private static NodePattern participleComma() {
    // A word just before "и/или" whose conjunct noun follows the marked PtClause. The match also
    // needs a noun inside the clause that shares a case with that conjunct, so the coordination
    // likely belongs to the clause. Returning null rejects the match.
    NodePattern possiblyTornNpConj = NodePattern.N.directlyBefore(
      andOr.withHead("cc", NodePattern.N.withHeadRelation("conj").pos("NN.*").
        withPrevSibling(NodePattern.N.alreadyMarkedAs("PtClause")).markAs("NP"))
    ).inPhrase(NodePattern.N.after("PtClause").pos("NN.*").and(
      (node, match) -> haveSameCase(node, match.getMarkedNode("NP")) ? match : null));
    // Clause ends that signal a bad parse. The final andNot drops any PtClause whose phrase end
    // matches one of these, so no commas are suggested there.
    NodePattern misparsedEnd = NodePattern.or(
      //"Все они – аватары (meme оборотня)"
      RussianTreePatterns.foreignWord.directlyBefore(NodePattern.not(NodePattern.PUNCT)),
      NodePattern.N.directlyBefore(NodePattern.or(
        // Имеется тенденция – «размытые площадки» или размытые площадки – дискотека и ресторан
        NodePattern.N.withHead("case", NodePattern.or(NodePattern.ROOT, NodePattern.N.withHead("nmod|obl", NodePattern.not(
          NodePattern.N.after("PtClause"))))), NodePattern.N.form("соответственно")
      )),
      possiblyTornNpConj
    );
    // A gerund or participle counts as a phrase only with an object, oblique, complement or
    // parataxis dependent, or a non-auxiliary adverb. The match may be found on a "conj"
    // descendant. A bare participle gets no commas.
    NodePattern withArgs = CommonPatterns.possiblySkipDown("conj", NodePattern.or(NodePattern.N.withDependent("i?obj|obl.*|xcomp|ccomp|parataxis"),
                                                                                  NodePattern.N.withDependent("advmod", NodePattern.not(
      RussianValences.auxAdverb))));
    // Regex over lemmas. A participle attached by acl to any of these pronouns is not set off by
    // commas.
    String noCommaPronouns =
      "весь|всякий|другой|иной|каждый|любой|н[еи]где|н[еи]когда|н[еи]который|н[еи]кто|н[еи]куда|н[еи]откуда|н[еи]сколько|н[еи]что|незачем|некий|" +
      "некого|нечего|никак|никакой|ничей|оный|сам(ый)?|сей|столько|тако[йв]|э(та)?кий|э?тот|многий";
    // The hyphen can be reached from either side of the pronoun, so both directions are listed for
    // the particle-after and "кое"-before forms.
    NodePattern hyphenatedIndPronoun = NodePattern.or(
        //кто-то, что-нибудь, где-либо, как-нибудь…
        RussianTreePatterns.toLiboNibud.directlyAfter(CommonPatterns.HYPHEN_NODE.directlyAfter(ParticleSeparation.interrogativePronoun)),
        //кое-кто, кое-что
        NodePattern.N.form("кое").directlyBefore(CommonPatterns.HYPHEN_NODE.directlyBefore(ParticleSeparation.interrogativePronoun)),
        //…-либо, …-нибудь, …-то
        ParticleSeparation.interrogativePronoun.directlyBefore(CommonPatterns.HYPHEN_NODE.directlyBefore(RussianTreePatterns.toLiboNibud)),
        //кое-где, кое-как
        ParticleSeparation.interrogativePronoun.directlyAfter(CommonPatterns.HYPHEN_NODE.directlyAfter(NodePattern.N.form("кое"))));
    return NodePattern.or(
      NodePattern.N
        .pos("DPT:.*").withHead("advcl|parataxis", NodePattern.N).and(withArgs)
        .andNot(NodePattern.N.withPhraseEnd(RussianTreePatterns.dashes))
        .andNot(noCommaDptPhrase).andNot(NodePattern.N.withOnlyDependents(NodePattern.N.pos("DPT:.*").
          withDependent("punct", CommonPatterns.comma.beforeHead())))
        .noForm("исходя|мелея|какая")
        .andNot(NodePattern.N.inFormSequence(0,"начиная","с")) //начиная с
        .andNot(NodePattern.N.withPhraseStart(emphasizingConj)) // и проводя, и заканчивая, ни подписывая
        .and((dpt, match) -> {
          // If AgreementSet.findRelWh returns anything for the gerund, no comma is suggested.
          if (AgreementSet.findRelWh(dpt) != null) return null;
          return surroundWithCommas(match, surroundingPhraseStart(dpt), dpt.phraseEnd(), false,
                                    "Пропущена запятая перед деепричастным оборотом?",
                                    "Пропущена запятая после деепричастного оборота?",
                                    "Пропущены запятые при деепричастном обороте?");
        }),
      fixedDptPhrase.and(removeSurroundingCommas).message("Запятые вокруг фразеологического деепричастного оборота не нужны"),
      NodePattern.N.pos("PT:.*").noPos("ADJ:.*:R|NN.*")
        .and(withArgs)
        .noDependents("case|mark|cop|aux.*")
        .noDependents("punct", CommonPatterns.comma.withPrevSibling(NodePattern.N).withNextSibling(NodePattern.N))
        .andNot(NodePattern.N.withHead("acl", NodePattern.or(
          // запрос, поданный в суд; доступ к ничего не значащим документам
          NodePattern.N.lemma(noCommaPronouns), hyphenatedIndPronoun)))
        // отношения, существенные для … и …
        .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("appos")))
        // там, где изложено …, содержатся
        .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.inPhrase(
          NodePattern.N.withHeadRelation("obl")))))
        .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.inFormSequence(
          0, "и", "т|др.*|мног.*"))))
        .andNot(NodePattern.N.inFormSequence(2, "само", "собой", "разумеющееся"))
        .andOr(
          NodePattern.or(
            // часть, оторвавшаяся от плиты
            NodePattern.N.afterHead().withHeadRelation("acl").andNot(NodePattern.N.directlyAfterHead().withHead(NodePattern.ROOT)
                                                                      .withDependent("advmod", NodePattern.N.withDependent("advcl"))),
            NodePattern.N.beforeHead().withHead("acl", NodePattern.N.onlyPos("PNN.*"))
          ).andNot(NodePattern.N.withHead(NodePattern.N.withHeadRelation("det")))
                .and(n -> haveSameCase(n, n.head()))
                .and((pt, match) -> surroundWithCommas(match, surroundingPhraseStart(pt), pt.phraseEnd(), false,
                                                           "Пропущена запятая перед причастным оборотом?",
                                                           "Пропущена запятая после причастного оборота?",
                                                           "Пропущены запятые при причастном обороте?")),
          ptPhraseNeedingNoCommas.message("Запятые вокруг причастного оборота перед существительным не нужны")
                                 .and(removeSurroundingCommas)
        )
      ).andNot(NodePattern.N.markAs("PtClause").withPhraseEnd(misparsedEnd));
  }
  // проверяет, есть ли у n1 и n2 общий падеж
  private static boolean haveSameCase(Node n1, Node n2) {
    // This is false when either node has no Case, so caseless nodes never pass the agreement
    // checks.
    return Arrays.stream(Case.values()).anyMatch(c -> c.isPresentOn(n1) && c.isPresentOn(n2));
  }

  private static NodePattern introductoryComma() {
    return NodePattern.custom((node, match) -> {
      // Only the first obligatory license produces a result. Optional licenses and any later ones
      // are ignored.
      for (CommaLicense commas : IntroductoryConstructions.analyze(node)) {
        if (commas.obligatory) {
          // A license that starts and ends on the same node is a single introductory word, which
          // picks the message wording.
          boolean isWord = commas.start == commas.end;
          return surroundWithCommas(match, commas.start, commas.end, true,
                             isWord ? "Пропущена запятая перед вводным словом?"
                                    : "Пропущена запятая перед вводным выражением?",
                             isWord ? "Пропущена запятая после вводного слова?"
                                    : "Пропущена запятая после вводного выражения?",
                             isWord ? "Пропущены запятые вокруг вводного слова?"
                                    : "Пропущены запятые вокруг вводного выражения?");
        }
      }
      // null means no match: no obligatory license was found.
      return null;
    });
  }
}
