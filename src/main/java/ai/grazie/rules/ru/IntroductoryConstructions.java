/*
 * Finds Russian introductory words and phrases in a parsed sentence and reports where commas may
 * or must surround them. Each entry of the patterns map pairs a tree pattern with a function that
 * turns the match into a CommaLicense. The license spans the phrase and says whether its commas
 * are obligatory, and most of these functions come from commasAround. analyze tries the entries in
 * insertion order and uses the first one that matches. It then widens the result over a leading
 * conjunction or particle, so the caller gets either one license or two alternatives.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommaLicense.NeedCommas;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;

import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Вводные слова */
class IntroductoryConstructions {

  /**
   * Matches the verb of "видишь ли"/"понимаете ли"-style phrases, with the verb as the anchor
   * (index 0 of the sequence) followed by "ли". The verb must have no subject placed after it, so
   * a phrase with a following subject is not taken as introductory.
   */
  static final NodePattern youSee = NodePattern.N.inFormSequence(
    0,
    "(види|понимае|знае)(шь|те)",
    "ли"
  ).noDependents("nsubj", NodePattern.N.afterHead());
  /**
   * Noun of an emotive phrase such as "к сожалению" or "к счастью", recognised by its form plus a
   * case dependent "к". The last map entry licenses commas for these phrases.
   */
  private static final NodePattern unfortunately = NodePattern.N.form(
    "огорчению|ужасу|изумлению|досаде|счастью|несчастью|прискорбию|радости|сожалению|стыду|удивлению"
  ).withDependent("case", NodePattern.N.form("к"));

  /**
   * Holds for a node directly after a conjunction or particle, so analyze can step back over a
   * word like "и" or "а" in front of an introductory phrase. Words such as "это", "что" or "бы"
   * are not absorbed. Neither is "но" when it directly precedes the "к" of a "к сожалению"-type
   * phrase.
   */
  private static final NodePattern afterConjOrParticle =
    NodePattern.N.directlyAfter(NodePattern.N.pos("CONJ|PARTICLE")
                                  .noForm("это|что|там|то|бы")
                                  .andNot(NodePattern.N.form("но").directlyBefore(NodePattern.N.withHead("case", unfortunately))));
  /**
   * True when the next word is "же" or "ж". In that case commasAround never marks the commas
   * obligatory, as in "конечно же".
   */
  private static final NodePattern beforeZhe = NodePattern.N.directlyBefore(NodePattern.N.form("же?"));

  /**
   * An adverb with an advmod/obl dependent standing right before it. The "Adverb" mark lets the
   * inner pattern refer back to that same adverb. Combined with maybeLikeAdv, it selects the
   * phrase license for a modifier plus the modal adverb.
   */
  private static final NodePattern afterDependentAdverb = NodePattern.N.pos("ADV").markAs("Adverb")
    .withDependent("advmod|obl", NodePattern.N.directlyBefore("Adverb"));

  /**
   * Nodes attached as acl, amod, appos or advcl. Several obligatory conditions refuse to force
   * commas when the introductory word hangs off such a node.
   */
  private static final NodePattern separablePhrase = NodePattern.N.withHeadRelation("acl|amod|appos|advcl");
  /**
   * Modal adverbs that may be either introductory words or predicates. They qualify when they have
   * no csubj/mark dependents, or when the root has a csubj with an iobj. They are rejected as
   * obl/xcomp of "стать/становиться", as a non-"конечно" advmod of an xcomp node, as a short
   * neuter adjective following a neuter singular nominative parataxis head, or as obl of an amod
   * node.
   */
  static final NodePattern maybeLikeAdv =
    NodePattern.N.form("несомненно|конечно|возможно|видимо")
      .andOr(NodePattern.N.noDependents("csubj|mark"), NodePattern.ROOT.withDependent("csubj", NodePattern.N.withDependent("iobj")))
      .andNot(NodePattern.N.withHead("obl|xcomp", NodePattern.N.lemma("стать|становиться")))
      .andNot(NodePattern.N.noForm("конечно").withHead("advmod", NodePattern.N.withHeadRelation("xcomp")))
      .andNot(NodePattern.N.pos("ADJ:Short:Neut").afterHead()
                .withHead("parataxis", NodePattern.N.pos(".*Neut:Sin:Nom.*")))
      .andNot(NodePattern.N.withHead("obl", NodePattern.N.withHeadRelation("amod")));
  /**
   * Introductory "правда" may have only commas or det children as dependents. When it stands
   * directly before the root, it is accepted only if it is attached as nsubj.
   */
  static final NodePattern pravda = NodePattern.N.form("правда")
    .withOnlyDependents(NodePattern.or(CommonPatterns.comma, NodePattern.N.withHeadRelation("det")))
    .andNot(NodePattern.N.directlyBefore(NodePattern.ROOT).noHeadRelation("nsubj"));

  /**
   * Obligatory-comma condition for maybeLikeAdv, met in either of two ways. In the first, the
   * adverb is neither a clause nor the root, has no ccomp/cc dependents, and is not a
   * parataxis/advmod child of a non-clausal root. In the second, it governs a csubj whose form
   * ends in "-ться" and has no copula or auxiliary. Both ways fail when the adverb is an advmod of
   * a separablePhrase node.
   */
  static final NodePattern advAsIntroWordConditions = NodePattern.or(
    NodePattern.not(RussianTreePatterns.clause).andNot(NodePattern.ROOT)
      .noDependents("ccomp|cc")
      .andNot(NodePattern.N.withHead("parataxis|advmod", NodePattern.ROOT.andNot(RussianTreePatterns.clause))),
    NodePattern.N.withDependent("csubj", NodePattern.N.form(".+ться"))
      .noDependents("cop|aux")
  ).andNot(NodePattern.N.withHead("advmod", separablePhrase));

  /**
   * A node whose only dependents are punctuation, i.e. a bare word apart from surrounding commas.
   */
  private static final NodePattern loneWord = NodePattern.N.withOnlyDependents(NodePattern.PUNCT);
  static final NodePattern firstPersonSgVerbIntro = NodePattern.N.form("думаю|надеюсь|полагаю");
  /**
   * Neighbours that the "может" entry folds into its range, as in "может быть" or "быть может".
   */
  private static final NodePattern beLike = NodePattern.N.form("быть|статься");

  /**
   * Builds the usual license function: the constructor (forWord, forPhrase or a forRange lambda)
   * spans commas around the match anchor. Those commas become obligatory only when
   * obligatoryPattern matches the anchor and the anchor is not directly before "же".
   */
  private static Function<NodeMatch, CommaLicense> commasAround(BiFunction<Node, NeedCommas, CommaLicense> constructor,
                                                                NodePattern obligatoryPattern) {
    return match -> {
      Node anchor = match.anchor();
      CommaLicense commas = constructor.apply(anchor, NeedCommas.around);
      return commas.markObligatoryIf(obligatoryPattern.matches(anchor) && !beforeZhe.matches(anchor));
    };
  }

  /**
   * Entries are tried in insertion order, which ImmutableMap keeps, so the "конечно же" entry with
   * the phrase license is reached before the bare maybeLikeAdv entry with the word license. The
   * index given to inFormSequence picks the anchor word, and the forRange lambdas extend from that
   * anchor. For example, index 1 for "кроме этого" anchors on "этого" and the range reaches back
   * to "кроме". "не в обиду будь сказано" anchors on "не", and neighbor(4) reaches "сказано".
   */
  private static final
  Map<NodePattern, Function<NodeMatch, CommaLicense>> patterns = ImmutableMap.<NodePattern, Function<NodeMatch, CommaLicense>>builder()
    // во-вторых,
    .put(NodePattern.or(
      NodePattern.N.inFormSequence(0, "во?", "-")
        .withNeighbor(2, NodePattern.N.pos("Ord:.*")),
      NodePattern.N.inFormSequence(0, "по", "-", "видимому"),
      NodePattern.N.inFormSequence(2, "по", "-", "моему|твоему|вашему"),
      NodePattern.N.inFormSequence(2, "по", "всей", "видимости"),
      NodePattern.N.form("впрочем")
    ), commasAround(CommaLicense::forPhrase, NodePattern.N))
    // как всегда, таким образом
    .put(NodePattern.or(
      NodePattern.N.inFormSequence(1, "как", "всегда"),

      NodePattern.N.inFormSequence(1, "таким", "образом"),

      NodePattern.N.inFormSequence(0, "скорее", "всего"),

      NodePattern.N.inFormSequence(1, "тем", "более"),

      NodePattern.N.inFormSequence(1, "в", "принципе"),
      NodePattern.N.inFormSequence(1, "[иа]", "ещ[её]"),
      NodePattern.N.inFormSequence(2, "на", "самом", "деле"),
      NodePattern.N.inFormSequence(2, "во", "всяком", "случае"),
      NodePattern.N.form("взгляд").withDependent("case", NodePattern.N.form("на")),
      NodePattern.N.form("слов").withDependent("case", NodePattern.N.form("со")),
      pravda,
      NodePattern.N.form("словам|данным|мнен[иь]ю|информации|версии|понят[иь]ю|послови" +
                           "це|предан[иь]ю|рассужден[иь]ю|сведен[иь]ям|слухам|со" +
                           "ображен[иь]ям|сообщен[иь]ям|убежден[иь]ю|замыслу|замыслам")
        .withDependent("case", NodePattern.N.form("по"))
    ), commasAround(CommaLicense::forPhrase, NodePattern.or()))
    // наоборот, естественно, действительно, очевидно
    .put(NodePattern.N.form("наоборот|естественно|действительно|известно|верно" +
                              "|поистине|бесспорно|безусловно|вероятно|видно|очевидно|пожалуй|точнее" +
                              "|случайно|собственно|предположительно|почитай|разумеется|кстати|по" +
                              "хоже|наконец|например|так|напротив|значит|итак|ну").noDependents("ccomp"),
              commasAround(CommaLicense::forWord, NodePattern.or()))
    // думаю, надеюсь
    .put(firstPersonSgVerbIntro.noDependents("ccomp"), commasAround(CommaLicense::forWord, NodePattern.or()))
    // оказывается
    .put(NodePattern.N.form("оказывается|оказалось").noDependents("ccomp"),
              commasAround(CommaLicense::forWord, NodePattern.N.withDependent(
                "xcomp", RussianTreePatterns.finiteVerb.andNot(CommonPatterns.possiblySkipDown("obl.*", Case.T.posPattern)))))
    // наверное
    .put(NodePattern.N.form("наверное?"), commasAround(CommaLicense::forWord, NodePattern.or(
      NodePattern.N.withHead("parataxis", NodePattern.not(separablePhrase)),
      loneWord.withHead("advmod", NodePattern.not(separablePhrase).noLemma("знать|сказать").noHeadRelation("conj")),
      NodePattern.N.withHeadRelation("amod")
    )))
    // пожалуйста
    .put(NodePattern.N.form("пожалуйста"), commasAround(CommaLicense::forWord, NodePattern.not(
      NodePattern.N.directlyAfter(NodePattern.N.form(
        "здравствуйте|здрасьте|(под)?скажи(те)?|всегда")))))
    // привет
    .put(NodePattern.N.form("привет"), commasAround(CommaLicense::forWord,
                                                         NodePattern.ROOT.and(CommonPatterns.firstWord)
                                                           .directlyBefore(
                                                             NodePattern.N.inPhrase(NodePattern.N.withHead(
                                                               "parataxis|vocative", NodePattern.ROOT)
                                                             ))))
    // видишь ли, понимаете ли
    .put(youSee, commasAround((node, nc) -> CommaLicense.forRange(node, node.nextNode(), nc), NodePattern.or(
      NodePattern.N.withHeadRelation("parataxis|amod|advmod|csubj"), NodePattern.ROOT.withDependent(
        "obl", Case.Nom.posPattern.noDependents("case")))
    ))
    // кроме этого
    .put(NodePattern.N.inFormSequence(1,
                                       "кроме",
                                       "э?того"),
              commasAround(
                  (node, nc) -> CommaLicense.forRange(node.prevNode(), node, nc),
                                    NodePattern.N.withDependent("case",  loneWord.directlyBeforeHead())
                                      .withHead(NodePattern.not(separablePhrase))
                                         ))
    // более того
    .put(NodePattern.N.inFormSequence(0, "более", "э?того"),
              commasAround((node, nc) -> CommaLicense.forRange(node, node.nextNode(), nc), NodePattern.N
                .withHead("parataxis", NodePattern.not(separablePhrase))
                .withDependent("ob[jl]",  loneWord.directlyAfterHead())))

    // кажется
    .put(NodePattern.N.form("кажется"), commasAround(CommaLicense::forWord, loneWord.withHead(
           "parataxis",  NodePattern.N.pos("VB.*"))))
    // конечно же
    .put(maybeLikeAdv.andOr(afterDependentAdverb, NodePattern.N.inFormSequence(0, "конечно", "же")),
              commasAround(CommaLicense::forPhrase, advAsIntroWordConditions))
    // несомненно, конечно, возможно, видимо
    .put(maybeLikeAdv, commasAround(CommaLicense::forWord, advAsIntroWordConditions))


    // так сказать
    .put(NodePattern.N.inFormSequence(1, "так", "сказать"),
              commasAround(CommaLicense::forPhrase, NodePattern.N.withHeadRelation("advmod|parataxis")))

    // как правило, как обычно
    .put(NodePattern.N.inFormSequence(1,
                                       "как",
                                       "обычно|водится|правило|исключение|следствие|нарочно|сейчас"),
              commasAround(CommaLicense::forPhrase,
                                NodePattern.N.withHead("parataxis", NodePattern.not(separablePhrase).withDependent("nsubj.*"))
                                  .andNot(NodePattern.N.withPrevSibling(NodePattern.N.withHeadRelation("obl")))
                                  .noDependents("nmod")
               ))
    // как говорится
    .put(NodePattern.N.lemma("говорить(ся)?").directlyAfter(NodePattern.N.form("как")),
              commasAround(CommaLicense::forPhrase, NodePattern.N.withHead(
                           "advcl|parataxis", NodePattern.not(separablePhrase))))

    // другими словами
    .put(NodePattern.N.inFormSequence(1, "другими", "словами"),
              commasAround(CommaLicense::forPhrase, NodePattern.N.withHead(
                           "obl", NodePattern.not(separablePhrase)).and(RussianValences.notArg)))
    // надо полагать
    .put(NodePattern.N.inFormSequence(0, "надо", "полагать"),
              commasAround(CommaLicense::forPhrase, NodePattern.N.withHead(
                           "parataxis", NodePattern.not(separablePhrase))
                                        .andNot(NodePattern.N.withNextSibling(NodePattern.not(NodePattern.PUNCT)))))
    // в частности
    .put(NodePattern.N.inFormSequence(0, "в", "частности"),
              commasAround(CommaLicense::forPhrase, NodePattern.N.withHead("discourse", NodePattern.not(separablePhrase)
                                                                                          .noHeadRelation("conj|parataxis|det|flat:foreign"))
                                        .andNot(NodePattern.N.withNextSibling(RussianTreePatterns.foreignWord))))

    // не в обиду будь сказано
    .put(
      NodePattern.N.inFormSequence(0,
                               "не",
                               "в",
                               "обиду",
                               "будь|будет",
                               "сказано"),
      commasAround((node, nc) -> CommaLicense.forRange(node, node.neighbor(4), nc), NodePattern.N))
    // с точки зрения
    .put(NodePattern.N.inFormSequence(0, "точки", "зрения")
           .withDependent("case", NodePattern.N.form("с").markAs("Prep")),
              commasAround(CommaLicense::forPhrase, NodePattern.or(
                NodePattern.N.withDependent("det", NodePattern.N.form(
                  "моей|твоей|его|е[её]|[нв]ашей|их")),
                NodePattern.N.directlyBefore(NodePattern.N.withDependent("nmod|compound",
                                                                              Case.R.posPattern.and(NodePattern.N.pos(".*:Anim($|:.*)")))))
                              .andNot(NodePattern.N.withHead("nmod", CommonPatterns.possiblyConj(NodePattern.ROOT)))
                              .andNot(NodePattern.N.withHead("obl|parataxis", NodePattern.N.lemma("выглядеть")))
               ))
    // может быть, а может
    .put(NodePattern.N.form("может").andNot(NodePattern.N.directlyAfter(NodePattern.N.form("не"))),
      match -> {
        Node anchor = match.anchor();
        Node rightNeighbour = anchor.nextNode();
        Node leftNeighbour = anchor.prevNode();
        // The range widens to a neighbouring "быть"/"статься" on either side. For "может быть",
        // left stays at the anchor and right becomes "быть", giving one license over both words.
        Node left = beLike.matches(leftNeighbour) ? leftNeighbour : anchor;
        Node right = beLike.matches(rightNeighbour) ? rightNeighbour : anchor;
        // Commas are obligatory in two cases. The first is when "может" governs, as xcomp, a verb
        // tagged Real, Past or Fut that is not a "быть"/"статься" right after it; the "Maybe" mark
        // names the anchor for that check. The second is when "может" precedes a parataxis head of
        // that kind, has no subject dependent, and does not directly follow a conjunction that
        // comes right after an opening parenthesis.
        var obligatory = NodePattern.N.markAs("Maybe")
          .andOr(
            NodePattern.N.withDependent("xcomp", NodePattern.N.pos("VB:(Real|Past|Fut).*").andNot(beLike.directlyAfter("Maybe"))),
            NodePattern.N.beforeHead().withHead("parataxis", NodePattern.N.pos("VB:(Real|Past|Fut).*"))
              .noDependents("nsubj.*")
              .andNot(NodePattern.N.directlyAfter(NodePattern.N.pos("CONJ").directlyAfter(CommonPatterns.openingParen))
                        .trace("(а может, ...")));
        CommaLicense license = CommaLicense.forRange(left, right, NeedCommas.around);
        return license.markObligatoryIf(obligatory.matches(anchor));
      })
    .put(unfortunately, (Function<NodeMatch, CommaLicense>)match -> {
      Node anchor = match.anchor();
      // Emotive phrases force commas when attached by parataxis to a non-separable node. They also
      // force commas as obl of a root whose lemma is not вести, водить, привести or приводить. The
      // exception is an obl phrase that carries its own nmod dependent.
      var obligatory = NodePattern.or(
        NodePattern.N.withHead("parataxis", NodePattern.not(separablePhrase)),
        NodePattern.N.withHead("obl", NodePattern.ROOT.noLemma("(при)?в(ести|одить)")))
        .andNot(NodePattern.N.withHeadRelation("obl").withDependent("nmod.*"));
      return CommaLicense.forPhrase(anchor, NeedCommas.around).markObligatoryIf(obligatory.matches(anchor));
    })
    .build();

  /**
   * Start of a phrase that already has a comma-like boundary before it: the sentence's first word,
   * or a word right after a comma or stronger punctuation.
   */
  private static final NodePattern afterCommaEquivalent = NodePattern.or(CommonPatterns.firstWord, NodePattern.N.directlyAfter(RussianTreePatterns.commaOrStronger));

  // sometimes a phrase may start with a conjunction or particle ("но", "и")
  static List<CommaLicense> analyze(Node sentence) {
    // Only the first matching entry counts: its function runs on the match and the method returns
    // at once, so later entries are never consulted even if they would also match.
    for (Map.Entry<NodePattern, Function<NodeMatch,CommaLicense>> entry : patterns.entrySet()) {
      NodeMatch match = entry.getKey().match(sentence);
      if (match != null) {
        CommaLicense commas = entry.getValue().apply(match);
        // start differs from commas.start when the phrase is preceded by a conjunction or particle
        // accepted by afterConjOrParticle, e.g. the "и" in "и наверное".
        Node start = commas.start.skipBack(afterConjOrParticle::matches);
        if (start != commas.start) {
          // Two alternatives are returned, and at most one carries the obligatory flag. With "...,
          // и наверное ..." the conjunction follows a comma, so wantCommaBefore is true and the
          // range that includes "и" gets the flag. Without a preceding comma, the bare "наверное"
          // range gets it instead.
          boolean wantCommaBefore = afterCommaEquivalent.matches(start);
          return List.of(CommaLicense.forRange(commas.start, commas.end, NeedCommas.around)
                           .markObligatoryIf(commas.obligatory && !wantCommaBefore),
                         CommaLicense.forRange(start, commas.end, NeedCommas.around)
                           .markObligatoryIf(commas.obligatory && wantCommaBefore));
        }
        // No conjunction or particle in front, so the license is returned as built.
        return List.of(commas);
      }
    }
    // No entry matched anywhere in the sentence, so no commas are licensed.
    return List.of();
  }
}
