/*
 * Finds misuse of the Russian particles «не» and «ни» in a dependency tree and builds corrections
 * that swap one particle for the other, glue «не» to the next word, or split a glued «не» off.
 * Both factory methods compose tree patterns from matchers that filter on form, part of speech and
 * syntactic relation. Lambdas then either attach a corrector and message or reject the match. neNi
 * and neSeparation share the `negated` and `twoWordsInQuotes` patterns. The tagger and
 * spellchecker are reached through the node's tree.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import java.util.Objects;

class Negation {
  /**
   * Matches any node that has a separate «не» attached to it as an advmod dependent; it is used to
   * skip words that are already negated.
   */
  static final NodePattern negated = NodePattern.N.withDependent("advmod", NodePattern.N.form("не"));
  static final String NO_SPACE_NE_MESSAGE = "Частица «не» без противопоставления или усиления обычно пишется слитно";
  static final String NEGATION_NE_MESSAGE = "Для отрицания без усиления используйте частицу «не»";
  static final String NEGATION_NI_MESSAGE = "Отрицательные местоимения пишутся слитно";

  /**
   * A wh-word or «как» immediately followed by «бы».
   */
  private static final NodePattern whBy = NodePattern.or(RussianTreePatterns.whWord, NodePattern.N.form("как")).directlyBefore(NodePattern.N.form("бы"));
  /**
   * Matches the second of exactly two quoted words: the node sits directly before a closing quote
   * with no space after it, and the node two positions back is an opening quote, as in «А Б».
   */
  private static final NodePattern twoWordsInQuotes =
    NodePattern.N.noSpaceAfter().directlyBefore(RussianTreePatterns.quotes.closing()).withNeighbor(-2, RussianTreePatterns.quotes.opening().noSpaceAfter());

  /**
   * Has two branches. The first finds «не» that should be «ни» and replaces it. The second finds
   * «ни» that should be «не» or should be merged into a negative pronoun or adverb. The "Ne" mark
   * lets the clause and wh-word conditions further down refer back to the matched «не».
   */
  static NodePattern neNi() {
    return
      NodePattern.or(
        NodePattern.N.form("не")
          .markAs("Ne")
          .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("совершенно")))
          .andOr(NodePattern.N.directlyBefore(NodePattern.N.form("прич[её]м"))
                   .and((NodeMatcher)(ni, match) -> {
                     // The directlyBefore condition has already required a following
                     // «причём/причем», so the next node is expected to be present here.
                     Node next = Objects.requireNonNull(ni.nextNode());
                     // The form is six letters long, so splitting after the third letter turns
                     // «причём» into «при чём».
                     String split = next.form().substring(0, 3) + " " + next.form().substring(3);
                     // The two replacements are joined into a single correction, so «не причём»
                     // becomes «ни при чём» in one edit.
                     return match.withCorrector(
                       NodeCorrector.replace(ni, "ни").join(NodeCorrector.replace(next, split))
                     );
                   }),
                 NodePattern.N.directlyBefore(NodePattern.or(
                   NodePattern.N.inFormSequence(0, "при", "ч[её]м"),
                   NodePattern.or(
                     NodePattern.N.inFormSequence(0, "с", "чем"),
                     NodePattern.N.inFormSequence(0, "за", "что")
                   ).withHead("case", NodePattern.N.withHead("obl", NodePattern.N.pos("VB:.*").noPos("VB:INF:.*")))
                 ).andNot(NodePattern.N.withNeighbor(2, CommonPatterns.HYPHEN_NODE)))
                   .correct(NodeCorrector.replace("ни")),
                 NodePattern.N.withHead("advmod",
                                        RussianTreePatterns.clause.directlyAfter("Ne")
                                          .andOr(
                                            NodePattern.N.withDependent("advmod|mark", RussianTreePatterns.whWord.before("Ne")
                                                                                         .noForm("где|чтобы|когда|что|почему|как"))
                                              .andOr(NodePattern.ROOT.withDependent("conj"),
                                                     NodePattern.N.withHead("advcl", NodePattern.ROOT))
                                              .noHeadRelation("acl|csubj.*")
                                              .andNot(NodePattern.N.pos("VB:INF.*").withDependent("nsubj.*", Case.Nom.posPattern))
                                              .noDependents("aux", NodePattern.N.form("бы"))
                                              .noDependents("punct", NodePattern.N.form("[?!]")),
                                            CommonPatterns.possiblyConj(
                                              NodePattern.N.withDependent("advmod|mark", NodePattern.or(whBy, NodePattern.N.withDependent("advmod|mark", whBy)))
                                                .withHeadRelation("advcl")
                                            )
                                          )
                 ).correct(NodeCorrector.replace("ни"))
          )
          .message("Для усиления используйте частицу «ни»"),
        NodePattern.N.form("ни").beforeHead().withHead("advmod",
        NodePattern.N.pos("(NN|PNN|ADJ:MPR|ADV).*")
        .noPos("Num:.*")
        .noForm("коим")
        .andNot(RussianTreePatterns.clause)
        .andNot(NodePattern.ROOT)
        .andNot(NodePattern.N.pos("NN:.*:R").withHead("conj", NodePattern.or(NodePattern.ROOT, RussianTreePatterns.clause)))
               .andNot(negated)
               .noDependents("nmod|obl", NodePattern.N.withDependent("case", NodePattern.N.form("без")))
               .andNot(NodePattern.N.withHead("nsubj.*|i?obj|obl|nmod",
                                             NodePattern.or(
                                               NodePattern.N.form("нет"),
                                               negated,
                                               NodePattern.N.withHead("xcomp|csubj|nsubj",
                                                                      NodePattern.or(negated, NodePattern.N.pos("PRDC").form("не.+")))
                                             )))
               .andNot(NodePattern.N.withHead("nsubj", NodePattern.N.pos("NN.*")))
               .andNot(NodePattern.N.withHead("conj", NodePattern.N.withDependent("advmod", NodePattern.N.form("только"))))
        )
          .andNot(NodePattern.N.directlyBefore(twoWordsInQuotes))
          .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("как")).directlyBefore(NodePattern.N.pos("ADV")))
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("case").directlyBeforeHead().directlyBefore(NodePattern.N.pos("PNN:.*"))))
          .andNot(NodePattern.N.inSentenceWith(NodePattern.N.form("ни")))
          .and((ni, match) -> {
            // In this branch «ни» comes before its advmod head, so the right neighbour is the word
            // the particle either merges with or stands in front of.
            Node next = ni.neighbor(1);
            // For example «ни» followed by «Куда» gives the candidate «никуда».
            String concat = "ни" + next.lowForm();
            var treeSupport = ni.tree().treeSupport();
            // Merging happens only if the tagger gives the concatenated word an adjective, adverb
            // or pronoun tag matching these patterns. Otherwise the particle is treated as a plain
            // negation.
            if (treeSupport.tagToken(concat).hasPos("ADJ.*|ADV|PNN.*")) {
              return match.withCorrector(NodeCorrector.replaceNodes(ni, next, concat))
                .withMessage(NEGATION_NI_MESSAGE);
            }
            // Fallback: keep the words apart and turn «ни» into «не», with the negation message
            // instead of the pronoun one.
            return match.withCorrector(NodeCorrector.replace(ni, "не")).withMessage(NEGATION_NE_MESSAGE);
          })
      );
  }

  /**
   * Returns four alternatives. The first joins a separate «не» to a word that usually takes it
   * fused. The second splits a fused «не» from an adjective or adverb when there is a participle
   * with dependents, a preceding reinforcer, an opposition or a «ни» word. The third splits it
   * from verbs and adverbial participles that the spellchecker rejects. The fourth splits both
   * words in «нехорошо и неплохо».
   */
  static NodePattern neSeparation() {
    // Intensifiers after which «не» stays separate. Matching `prev` against this set also drives
    // the split message near the end.
    NodePattern reinforcement = NodePattern.N.form("отнюдь|далеко|ничуть|нисколько");
    NodePattern bolsheRazve = NodePattern.N.form("больше|но|разве");
    // A wider set: if «не» directly follows any of these, the join alternatives are skipped.
    NodePattern maybeReinforcement = NodePattern.or(reinforcement,
                                                    NodePattern.N.form("совсем|вовсе|вообще|давно|даже|уже|совершенно"));

    // Contrastive «а», excluding «а также».
    NodePattern opposingA = NodePattern.N.form("а").directlyBefore(NodePattern.N.noForm("также"));
    NodePattern withANo = NodePattern.N.withDependent("cc", RussianTreePatterns.aNo);
    // "не X, а Y": a word with a conjunct introduced by contrastive «а». The conjunct is not a
    // modified short adjective, not a bare adverb, and has no subject or adverbial clause of its
    // own.
    NodePattern opposedNeX_aY = NodePattern.N.withDependent("conj", NodePattern.N.withDependent("cc", opposingA)
                                                              .andNot(NodePattern.N.pos("ADJ:Short.*").withDependent("advmod"))
                                                              .andNot(NodePattern.N.pos("ADV").noPos("ADJ.*|P?NN.*"))
                                                              .noDependents("nsubj.*|csubj.*|advcl"));
    NodePattern opposedNeX_noY = NodePattern.N.withDependent("conj", RussianTreePatterns.clause.and(withANo));
    // The mirror order "Y, а не X": the node is itself a conjunct joined by contrastive «а» and is
    // not a noun.
    NodePattern opposedY_aNe_X = NodePattern.N.withHeadRelation("conj").withDependent("cc", opposingA).andNot(NodePattern.N.pos(".*NN.*")
                                                                                                            );
    // Matches a non-noun right after «а» whose conj head carries no «не» of its own and is not a
    // clausal subject.
    NodePattern opposedY_aNeX = NodePattern.N.withHead("conj", NodePattern.N.noDependents("advmod", NodePattern.N.form("не"))
                                                        .noHeadRelation("csubj"))
      .directlyAfter(NodePattern.N.form("а")).andNot(NodePattern.N.pos(".*NN.*"));
    NodePattern dashedPhrase = NodePattern.N.withPhraseStart(RussianTreePatterns.dashes);
    // An opposition set off by a dash, either as the parataxis phrase itself or as the word
    // governing it.
    NodePattern dashedOpposition = NodePattern.or(dashedPhrase.withHeadRelation("parataxis"),
                                                  NodePattern.N.withDependent("parataxis", dashedPhrase));
    NodePattern anyOpposition = NodePattern.or(opposedY_aNe_X,
                                               dashedOpposition,
                                               opposedNeX_aY,
                                               opposedNeX_noY,
                                               withANo.withHeadRelation("conj"));

    // A node inside some opposition phrase, marked "Opposed". It is excluded when its head sits
    // inside a clause whose own head lies within that marked phrase, so a subordinate clause
    // nested in the opposition does not count as opposed.
    NodePattern insideOpposed =
      NodePattern.N.inPhrase(anyOpposition.markAs("Opposed"))
        .andNot(NodePattern.N.withHead(NodePattern.N.inPhrase(
          RussianTreePatterns.clause.withHead(NodePattern.N.inPhrase(NodePattern.N.alreadyMarkedAs("Opposed")))
        )));

    NodePattern notGoodBad = NodePattern.N.form("нехорошо|неплохо");
    NodePattern goodBad = NodePattern.N.form("хорошо|плохо");
    // «хорошо» and «плохо» paired as conjuncts in either direction, such as «хорошо или плохо».
    // Joining «не» is suppressed there.
    NodePattern goodOrBad = NodePattern.or(goodBad.withHead("conj", goodBad), goodBad.withDependent("conj", goodBad));

    // An adjective tagged ADJ:P.* that is a conjunct of an already negated adjective of the same
    // tag.
    NodePattern adjOrAdj = NodePattern.N.pos("ADJ:P.*").withHead("conj", negated.pos("ADJ:P.*"));
    // Index 1 places the lemma second in the sequence, as in «не связанный с IT». That phrase is
    // exempt from joining.
    NodePattern neSvyazSIT = NodePattern.N.lemma("связанный")
                                 .inFormSequence(1, "не", ".*", "с",
                                                 "IT|ИТ|ит|айти");
    // Words that bring their own «ни» meaning: negative pronouns and adverbs by lemma, or any word
    // with a separate «ни» modifier.
    NodePattern niPhrase = NodePattern.or(
      NodePattern.N.lemma("ничто|никто|нигде|никуда|низачем|нисколько|никакой|никак"),
      NodePattern.N.withDependent("advmod", NodePattern.N.form("ни"))
    );
    // Has objects, obliques or adverbs of its own, or an untagged oblique or foreign flat
    // dependent, possibly through a conjunct. Dependent words keep «не» separate from adjectives
    // and participles.
    NodePattern withDependentWords =
      CommonPatterns.possiblyConj(
        NodePattern.or(
          NodePattern.N.withDependent("i?obj|obl.*|advmod", NodePattern.N.pos("P?NN.*|ADJ.*|ADV.*")),
          NodePattern.N.withDependent("obl.*|flat:foreign", NodePattern.N.noPos())
        )
      );
    // Degree adverbs, plus the three-word phrase «в высшей степени» matched from its third word.
    NodePattern degree = NodePattern.or(NodePattern.N.form("весьма|явно|очень|крайне|почти|абсолютно|чуть|чрезвычайно|исключительно|капельку|неизмеримо|довольно"),
                                        NodePattern.N.inFormSequence(2, "в", "высшей", "степени"));
    // Splits after the first two letters: «неважно» becomes «не важно».
    NodeCorrector.Relative splitNe = NodeCorrector.regexReplace("не(.*)", "не $1");

    // Adverbs and predicatives that commonly fuse with «не»; the list is used as an alternation
    // regex.
    String oftenWithNe =
      "безразлично|важно|верно|вероятно|вкусно|возможно|грамотно|гуманно|давно|далеко|даром|долго|достаточно|" +
      "заметно|значительно|интересно|искренно|комфортно|куда|легко|мало|много|надолго|обычно|откуда|плохо|понятно|" +
      "правильно|привычно|прилично|приятно|просто|равнодушно|редко|серь[ёе]зно|сколько|сладко|сложно|слышно|справедливо|" +
      "трудно|удивительно|удобно|хорошо|ясно";
    // The word that a separate «не» should be joined to. It is one of three kinds: a listed adverb
    // with the exceptions below; an adjective or full participle in an object, oblique,
    // complement, modifier or conjunct role with no dependent words; or «весть» before a wh-word,
    // giving «невесть».
    NodePattern notSeparateNe =
      NodePattern.N.noForm("прочь|сильно|обязательно|равно").andNot(twoWordsInQuotes).andOr(
        NodePattern.N.pos("ADV").noPos("PT.*|PNN.*").form(oftenWithNe)
          .noDependents(NodePattern.or(niPhrase, NodePattern.N.form("нет|ли")))
          .andNot(NodePattern.N.withDependent("obj", NodePattern.N.pos(".*:R.*"))
                    .noDependents("csubj", NodePattern.N.pos("VB:INF.*")))
          .andNot(NodePattern.N.noDependents("punct")
                    .withHead("conj", NodePattern.N.pos("PRDC").directlyAfter(NodePattern.N.form("не"))))
          .andNot(NodePattern.N.withHead("advmod", NodePattern.N.withHeadRelation("csubj")))
          .andNot(goodOrBad)
          .andNot(NodePattern.N.form("трудно|просто").withHeadRelation("advmod|obl"))
          .andNot(NodePattern.N.form("трудно").withDependent("mark", NodePattern.N.form("если")))
          .andNot(NodePattern.N.form("ясно").noDependents("csubj"))
          .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.form("\\?")))
          .message(NO_SPACE_NE_MESSAGE),
        NodePattern.N.pos("ADJ.*|PT.*").noPos("PT_Short.*")
          .noPos("ADV")
          .noLemma("виноватый")
          .withHeadRelation("i?obj|obl|xcomp|acl|conj")
          .andNot(NodePattern.N.pos("ADJ:Short.*").lemma("нужный|согласный"))
          .andNot(withDependentWords)
          .andNot(adjOrAdj)
          .andNot(neSvyazSIT)
          .andNot(NodePattern.N.withPrevSiblingIncludingOtherSide(negated))
          .andNot(NodePattern.N.withDependent("advmod", NodePattern.N.form("не").withDependent("advmod", NodePattern.N.form("уже"))))
          .message(NO_SPACE_NE_MESSAGE),
        NodePattern.N.form("весть").directlyBefore(RussianTreePatterns.whWord)
          .message("Слово «невесть» пишется слитно")
      );

    // Lemmas that already start with «не» as part of the word and are never split.
    String alwaysNe = "необходимый|неведомый|недостаток|неоспоримый";
    // In the first alternative «не» must either be an advmod directly before its head, or head a
    // «fixed» dependent right after it and also have a csubj. It is rejected after
    // «больше/но/разве», inside an opposition, or before a «хорошо/плохо» pair.
    return NodePattern.or(
      NodePattern.N.form("не")
        .andOr(NodePattern.N.directlyBeforeHead().includeIntoReport().withHead("advmod", NodePattern.N.includeIntoReport()),
               NodePattern.N.withDependent("fixed", NodePattern.N.directlyAfterHead()).reportEverythingTouched()
                 .withDependent("csubj")
        )
        .andOr(NodePattern.N.withHead(notSeparateNe).andNot(NodePattern.N.directlyAfter(maybeReinforcement)),
               NodePattern.N.withDependent("fixed", notSeparateNe).andNot(NodePattern.N.directlyAfter(maybeReinforcement)),
               NodePattern.N.withHead(NodePattern.N.pos("ADJ.*|PT:.*")
                                        .andNot(withDependentWords)
                                        .and(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("amod|root"))))
                 .directlyAfter(degree).message("Частица «не» пишется слитно после наречий меры и степени")
        )
        .andNot(NodePattern.or(NodePattern.N.withDependent("advmod", bolsheRazve), NodePattern.N.directlyAfter(bolsheRazve)))
        .andNot(NodePattern.N.withHead(insideOpposed))
        .andNot(NodePattern.N.withHead("advmod", goodOrBad))
        .and((ne, match) -> {
          // The word right after «не» is the one to glue, whether it is the head or a fixed
          // dependent.
          Node next = ne.neighbor(1);
          // For example «не» + «Важно» gives «неважно».
          String concat = "не" + next.lowForm();
          var treeSupport = ne.tree().treeSupport();
          // Any part-of-speech tag on the glued form is accepted. If the tagger gives the join no
          // tag at all, no correction is made.
          if (treeSupport.tagToken(concat).hasPos(".*")) {
            return match.withCorrector(NodeCorrector.replaceNodes(ne, next, concat));
          }
          // Returning null instead of a match drops this candidate.
          return null;
        })
      ,
      NodePattern.N.form("не.{3,}").noPos("VB.*")
        .and(node -> tagWithoutNe(node).hasPos("(NN|ADJ|ADV|PT).*"))
        .noLemma(alwaysNe)
        .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("довольно")))
        .andNot(NodePattern.N.inFormSequence(1, "по", "независящим", "от"))
        .andOr(NodePattern.N.pos("ADV|ADJ.*").and((node, match) -> {
                 // Null at the start of a sentence. The first check below tests for this before
                 // reading the node's tag.
                 Node prev = node.prevNode();
                 // The tag of the word without its «не». The form already matched «не.{3,}», so at
                 // least three letters remain.
                 Tree.Token withoutNe = tagWithoutNe(node);
                 // Records whether the stem is a participle; the reinforcement branch below only
                 // applies to non-participles.
                 boolean participle = withoutNe.hasPos("PT:.*");
                 // Split when the stem is a participle tagged PT:.*:DST:.*, or any participle in
                 // an acl relation, that also has dependent words and no adverb right before it.
                 if ((withoutNe.hasPos("PT:.*:DST:.*") || participle && node.hasHeadRelation("acl")) && withDependentWords.matches(node) &&
                     (prev == null || !prev.hasPos("ADV"))) {
                   return match.withMessage("Частица «не» при причастиях с зависимыми словами пишется раздельно");
                 }
                 // For example «отнюдь» before «неважный» produces a message that names «отнюдь».
                 if (reinforcement.matches(prev) && !participle) {
                   return match.withMessage("Частица «не» после усилительного «" + prev.lowForm() + "» пишется раздельно");
                 }
                 // Neither case applied, so this branch gives no match and the opposition and «ни»
                 // branches are tried next.
                 return null;
               }),
               NodePattern.or(opposedNeX_aY.noPos("NN.*").andNot(negated),
                              opposedY_aNeX.andNot(negated),
                              NodePattern.N.pos("ADV")
                                .directlyBefore(
                                  CommonPatterns.comma.directlyBefore(
                                    NodePattern.N.form("а").directlyBefore(NodePattern.N.pos("ADV").withHeadRelation("conj"))
                                  )
                                )
               ).message("Частица «не» при противопоставлении пишется раздельно"),
               NodePattern.N.withDependent(".*", niPhrase)
                 .noHeadRelation("nsubj")
                 .message("Частица «не» в присутствии усилительных слов пишется раздельно")
      ).correct(splitNe),
      NodePattern.N.form("не.{3,}")
        .noPos()
        .noHeadRelation("flat:name")
        .and((Node node) -> !node.tree().treeSupport().isAcceptedBySpellchecker(node.lowForm()) &&
                            tagWithoutNe(node).hasPos("(VB|DPT).*"))
        .message("Частица «не» c глаголами и деепричастиями пишется раздельно")
        .correct(splitNe),
      notGoodBad.withDependent("conj", notGoodBad.markAs("Second").withDependent("cc", NodePattern.N.form("и")))
        .message("Частица «не» отделяется во фразах вроде «не хорошо и не плохо»")
        .and((node, match) -> match.withCorrector(splitNe.eval(match.withAnchor(node)).join(splitNe.eval(match.withAnchor(match.getMarkedNode("Second"))))))
    );
  }

  // Tags the node's form with its first two characters (the «не» prefix) removed
  private static Tree.Token tagWithoutNe(Node node) {
    // Every caller sits behind a «не.{3,}» form check, so substring(2) never leaves fewer than
    // three characters; «неважно» is tagged as «важно».
    return node.tree().treeSupport().tagToken(node.form().substring(2));
  }
}
