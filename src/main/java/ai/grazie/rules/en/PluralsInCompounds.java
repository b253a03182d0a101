/*
 * Flags English compounds whose modifying noun is a regular plural, such as "dogs house", and
 * offers the singular, the plural possessive and the singular possessive instead. rule() joins two
 * patterns. compoundNounChild() matches the plural modifier, marked "Plural", together with the
 * noun it modifies, marked "Head". It filters out many parses and set phrases, and a node-level
 * lambda then picks the corrections and the message. compoundAware() handles a plural before
 * "aware" and joins the two with a hyphen. Both go through toRegularSingular(), so a plural whose
 * singular is not formed by the s, x+es or y→ies shapes is never flagged.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Check that modifying nouns in compounds are singular by default.
 */
class PluralsInCompounds {
  // Heads for which no possessive modifier is suggested
  private static final NodePattern possessiveProhibitingHead =
    NodePattern.N.lemma("proliferation|enumeration|(de)?nominator|devastation|obesity|pregnancy|mortality|violence|shortage|improvement|development");
  /**
   * Matches "games" when the next token is "console" or "consoles". It blocks possessive
   * suggestions, and outside US and Canadian variants it skips the compound entirely.
   */
  private static final NodePattern gamesConsole = NodePattern.N.inFormSequence(0, "games", "consoles?");
  /**
   * Determiners that demand a singular noun, plus "this" and "that". When the compound's
   * determiner matches, the plural possessive "dogs’" is withheld, since "this dogs’ house" would
   * not agree, while "dog’s" can still be offered.
   */
  private static final NodePattern sgRequiringDet = NodePattern.or(AgreementSet.sgRequiringDet, NodePattern.N.form("this|that"));
  /**
   * Modifiers for which only the singular possessive, such as "today’s", is offered: a matching
   * node gets neither the bare singular nor the plural possessive.
   */
  private static final NodePattern sgPossessiveOnly = NodePattern.or(
    NodePattern.N.form("todays|yesterdays|tomorrows"),
    NodePattern.N.lemma("master|bachelor|associate")
  );
  // Non-head plurals for which no possessive is suggested
  private static final NodePattern possessiveProhibitingNonHead = NodePattern.or(
    gamesConsole,
    NodePattern.N.inFormSequence(0, "profits", "warnings?"),
    NodePattern.N.inFormSequence(0, "humans", "rights"),
    NodePattern.N.form("rights")
  );

  /**
   * Excludes a plural that may really be a third-person verb. It must be taggable as VBZ and not
   * definitely intransitive. It must also either follow a possible noun other than hide, get or
   * make, or be the first token attached to the root. "masters" used as a compound modifier is
   * exempted, so "masters file" is still checked.
   */
  private static final NodePattern possibleFiniteVerb =
    NodePattern.N.potentialPos("VBZ")
      .andNot(EnglishValences.definitelyIntransitive)
      .andOr(NodePattern.N.directlyAfter(NodePattern.N.potentialPos("NN.*").noForm("hide|get|make")),
             CommonPatterns.firstToken.withHead(NodePattern.ROOT))
      .andNot(NodePattern.N.form("masters").withHeadRelation("compound")); // masters file

  /**
   * Registers the check as one pattern rule; either branch may match, and the example lists three
   * corrections in the order the compoundNounChild lambda adds them.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
      "Grammar.PLURALS_IN_COMPOUNDS",
      "Plurals in compound nouns",
      "Check that modifying nouns in compounds are singular by default.",
      "https://linguistics-blog.example/plurals-in-compounds",
      NodePattern.or(
        compoundNounChild(),
        compoundAware()
      ),
      new Example("The <b>dogs</b> house is nice",
                  "'dog' should probably be singular or possessive in a compound noun",
                    "The <b>dog</b> house is nice",
                    "The <b>dogs’</b> house is nice", "The <b>dog’s</b> house is nice")
    );
  }

  private static NodePattern compoundNounChild() {
    // A noun coordinated under a noun that is an xcomp; a head with this shape is not treated as a
    // compound head.
    NodePattern ellipsisPart = NodePattern.N.withHead("conj", NodePattern.N.pos("NN.*").withHeadRelation("xcomp"));
    // The modified noun, marked "Head" for the final lambda and for markedNodeMatches. Its
    // dependent checks keep the plural the leftmost modifier: no amod or compound dependent may
    // precede "Plural", no determiner may follow it, and only adjectival amods may sit between it
    // and the head.
    NodePattern head = NodePattern.N.pos("NN.*")
        .noPos("IN")
        .noDependents("amod|compound", NodePattern.N.before("Plural"))
        .noDependents("compound|nummod", NodePattern.N.noLemma(".*").after("Plural"))
        .noDependents("amod", NodePattern.N.noPos("JJ").after("Plural").beforeHead())
        .noDependents("det", NodePattern.N.after("Plural"))
        .andNot(CommonPatterns.capitalizedMiddle.withDependent("conj", CommonPatterns.capitalizedMiddle))
        .andNot(Semantics.allowedCompoundPluralHead)
        .andNot(EnglishTreePatterns.someAnyEveryNoThing)
        .andNot(EnglishTreePatterns.someAnyEveryNoAnimate)
        .noLabel("LOCATION")
        .andNot(NodePattern.N.withHead("compound|amod", NodePattern.N.pos("NNS")).potentialPos("VBG")) // (this) flying bunnies ...
        .andNot(NodePattern.N.inLocalTree().withDependent("compound",
                                                          NodePattern.N.pos("VBP").after("Plural"))) // the dogs are hunters
        .andNot(Number.misparsedVsCompound) // half/third/etc.
        .andNot(ellipsisPart)
        .markAs("Head");
    // Shapes that look like proper names, such as a capitalized mid-sentence word under a head
    // that is not, an all-caps word before a word that is not all caps, or "diners club". The
    // ordinary-plural branch skips these so names are not singularized.
    NodePattern properName = NodePattern.or(
      NodePattern.or(
        CommonPatterns.capitalizedMiddle,
        CommonPatterns.capitalized.and(Semantics.needsCapitalization)
      ).withHead(NodePattern.not(CommonPatterns.capitalizedMiddle)),
      CommonPatterns.capitalizedMiddle.directlyBeforeHead().withHead(CommonPatterns.capitalized.pos("NNS|NNP").noForm("digest")), // unknown plural proper noun
      CommonPatterns.upperCase.directlyBefore(NodePattern.not(CommonPatterns.upperCase)),
      NodePattern.N.inFormSequence(0, "diners", "club"),
      NodePattern.N.inFormSequence(0, "extensions", "marketplace").and(CommonPatterns.capitalized)
    );
    // The obj of a verb that may take two objects but was parsed with no iobj, as in "ask people's
    // opinion". Heads and phrases of this shape are skipped.
    NodePattern misparsedIObj = NodePattern.N.withHead("obj", EnglishValences.mayHaveTwoObjects.noDependents("iobj"));
    // The plural is accepted in several attachments: as a compound, possessive or temporal
    // modifier of the head; as possessive of an adjective that modifies the head; or in misparses
    // where it is a subject, a first object, an indirect object, a flat root or a VBZ root right
    // before the head. The chained filters then remove likely verbs, slash- or apostrophe-joined
    // words, set phrases and short capitalized sentences before one of the two correction branches
    // runs.
    return NodePattern.N
      .markAs("Plural")
      .andOr(
        NodePattern.N.pos("NNS").andOr(
          // we can't stop the dogs immediately
          // the dog's house
          NodePattern.N.withHead("compound|nmod:poss|nmod:tmod", head
            .andNot(NodePattern.N.potentialPos("VBG").withDependent(".*", NodePattern.N.afterHead()))
            .andNot(NodePattern.ROOT.potentialPos("VBP").withDependent("nmod|obl").noDependents("det")) // the dogs are everywhere
            .andNot(misparsedIObj) // ask people's opinion
            .noDependents("nmod", NodePattern.N.potentialPos("VB[PZD]")
              .withDependent("case").withDependent("compound")) // early 90s rock music
            .andNot(NodePattern.N.withHeadRelation("parataxis").andNot(EnglishTreePatterns.clause)) // observations vary widely ...
            .noDependents("appos")
            .andNot(
              NodePattern.N.withDependent("cc", NodePattern.N.markAs("CC"))
                .withHead(
                  "conj",
                  NodePattern.N.directlyBefore("CC").pos("NNS").noDependents("compound", NodePattern.N.withDependent("compound"))
                )
                .noDependents("advmod|det|nmod:poss")
            ) // interests and hobbies
            .andNot(
              NodePattern.N.withHead("conj", NodePattern.N.withHeadRelation("i?obj|obl"))
                .and(NodePattern.markedNodeMatches("Plural", NodePattern.N.potentialPos("VBZ")))
            ) // children's toys and play
            .noDependents("cc", NodePattern.N.after("Plural"))
          )
          .noDependents(NodePattern.N.noHeadRelation("conj").afterHead()),
          NodePattern.N.withHead("nmod:poss|nmod:tmod", NodePattern.N.withHead("amod", head)) // dogs beautiful house
        ),
        NodePattern.N.withHead("nsubj|compound", head.withHead("xcomp|ccomp", NodePattern.N.directlyBefore("Plural"))) // pull the dogs take out
          .directlyBeforeHead(),
        NodePattern.N.withHeadRelation("obj")
          .directlyBefore(head.withHeadRelation("obj").afterHead())
          .andNot(NodePattern.N.inPhrase(misparsedIObj)), // double objects
        NodePattern.N.withHeadRelation("iobj")
          .withDependent("det", NodePattern.N.directlyBeforeHead())
          .directlyBefore(head.withHeadRelation("obj").noDependents().afterHead()),
        NodePattern.ROOT
          .withDependent("flat", NodePattern.N.directlyAfterHead().and(head))
          .noPotentialPos("VBZ"),
        vbzObj(head.noLabel(".*")), // (we) start the new documents
        CommonPatterns.nerPerson.withHead("nmod:poss", head)
      )
      .noPos("NN|PRP.*")
      .noLabel("LAW")
      .noLemma("master|bachelor|associate")
      .andNot(possibleFiniteVerb)
      .andNot(
        NodePattern.N.directlyBefore(NodePattern.or(
          NodePattern.N.form("[/'’`‘]"),
          NodePattern.N.withHeadRelation("punct|case")
        ))
      ) // dog/cat house
      .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("_").noSpaceAfter())) // source_ports/source_ports
      .andNot(Semantics.allowedCompoundPluralNonHead)
      .andNot(Semantics.potentiallyNamedCompoundPlural)
      .noForm("ones")
      .andNot(NodePattern.N.inFormSequence(0, "properties", "files?"))
      .andNot(NodePattern.N.inFormSequence(0, "awards", "seasons?"))
      .andNot(NodePattern.N.inFormSequence(0, "honou?rs", "program(me)?s?"))
      .andNot(NodePattern.N.inFormSequence(0, "solutions", "engineers?"))
      .andNot(NodePattern.N.inFormSequence(0, "champions", "league"))
      .andNot(NodePattern.N.inFormSequence(2, "call", "for", "papers|talks|submissions|proposals"))
      .andNot(
        gamesConsole.andNot(EnglishParameters.VARIANT.withValue("US|CA")) // 'games console' is accepted outside US/CA
      )
      .noDependents(
        NodePattern.N.beforeHead().noHeadRelation("det")
          .andNot(NodePattern.N.withHeadRelation("advmod").directlyBefore(NodePattern.N.withHeadRelation("det")))
      )
      .andNot(NodePattern.N.form("degrees").withHead(CommonPatterns.capitalized)) // sometimes bachelors degree|degrees
      .andNot(NodePattern.N.form("roles").withHead(NodePattern.N.lemma("matrix")))
      .andNot(NodePattern.N.form("workflows").withHead(NodePattern.N.form("community")))
      .andNot(NodePattern.N.form("rights").withHead(NodePattern.N.form("movement|activist|activism")))
      .andNot(NodePattern.N.inFormSequence(0, ".+wards", "conflation"))
      .noDependents("conj",
                    NodePattern.or(
                      NodePattern.N.inLocalTree(),
                      NodePattern.N.noPos("NNS"),
                      NodePattern.N.sameWordAs("Plural")
                    )
      )
      .andNot(EnglishTreePatterns.inShortCapitalizedSentence)
      .andNot(NodePattern.markedNodeMatches("Head", EnglishTreePatterns.argumentParsedAsAdvcl)) // the first shows showed
        .andOr(
          CommonPatterns.capitalized
            .and(GrammarRules.endsWithS)
                .noDependents(".*", NodePattern.N.afterHead())
                .withHead("nmod:poss|compound", NodePattern.N.noPos("NNP"))
                .and(Semantics.Animacy.humanLike.pattern)
                .and(GrammarRules.removePluralInProperName)
                .and(NodePattern.custom((node, match) ->
                                          match.withMessage("'" + node.form().substring(0, node.form().length() - 1) +
                                                            "' should probably be possessive in a compound noun")
                ))
                .andOptionally(
                  NodePattern.N.withHead(NodePattern.N.pos("NNS")).correct(NodeCorrector.insertAfter("’"))
                ),
          NodePattern.N
            .potentialPos("NNS").noPos("NNP").andNot(properName)
            .and((node, match) -> {
              // A null singular means the plural is irregular or cannot be inflected, so the
              // lambda returns null and builds no suggestion.
              String singular = toRegularSingular(node);
              if (singular == null) return null;

              // The determiner decides whether "dogs’" is offered. If the plural has none, the
              // search climbs through compound links and takes the first determiner found on a
              // head, so in "the dogs food bowl" the "the" on "bowl" counts.
              Node det = node.findSingleDependent("det");
              if (det == null) {
                det = node.hierarchy()
                  .takeWhile(n -> n.hasHeadRelation("compound"))
                  .map(n -> Objects.requireNonNull(n.head()).findSingleDependent("det"))
                  .findFirst(Objects::nonNull)
                  .orElse(null);
              }
              if (!isRegularPlural(singular, node.lowForm())) return null;

              // With "number" as head, the phrase is rewritten: "students number" becomes "the
              // number of students". If "number" already has a determiner, no extra "the" is
              // inserted.
              Node compoundHead = match.getMarkedNode("Head");
              if (compoundHead.hasForm("number")) {
                String article = compoundHead.hasDependent("det") ? "" : "the ";
                match = match.withCorrector(
                  NodeCorrector.removeNode(compoundHead).join(NodeCorrector.insertBefore(node.phraseStart(), article + "number of "))
                );
              }

              // Possessives are withheld for listed set phrases and for heads such as "violence"
              // or "development". The bare singular is offered whenever possessives are not, for
              // "other", and for modifiers that are not human-like. So a human-like modifier
              // receives only possessive forms, while "dogs house" gets all three.
              boolean suggestPossessive = !possessiveProhibitingNonHead.matches(node) && !possessiveProhibitingHead.matches(compoundHead);
              boolean suggestSingular = !suggestPossessive || singular.equalsIgnoreCase("other") || Semantics.animacy(node) != Semantics.Animacy.humanLike;
              String form = node.form();
              // Each withCorrector call adds one suggestion. The order here, singular, then
              // "dogs’", then "dog’s", matches the rule's example, and preserveCase keeps the
              // original capitalization.
              if (suggestSingular && !sgPossessiveOnly.matches(node)) {
                match = match.withCorrector(NodeCorrector.replace(node, TreeSupport.preserveCase(form, singular, node.language())));
              }
              if (suggestPossessive) {
                // The plural possessive needs either no determiner, or a singular suggestion
                // together with a determiner that does not demand the singular. When
                // suggestSingular is false, any determiner blocks it.
                if ((det == null || suggestSingular && !sgRequiringDet.matches(det)) && !sgPossessiveOnly.matches(node)) {
                  match = match.withCorrector(NodeCorrector.replace(node, form + "’"));
                }
                match = match.withCorrector(NodeCorrector.replace(node, TreeSupport.preserveCase(form, singular + "’s", node.language())));
              }
              // Nodes matched by sgPossessiveOnly never get the singular replacement, so for them
              // the message says "possessive" even when suggestSingular is true. Otherwise "dogs
              // house" yields "'dog' should probably be singular or possessive in a compound
              // noun".
              boolean singularOffered = suggestSingular && !sgPossessiveOnly.matches(node);
              String expectedForm = singularOffered && suggestPossessive ? "singular or possessive" : singularOffered ? "singular" : "possessive";
              return match.withMessage("'" + singular + "' should probably be " + expectedForm + " in a compound noun");
            })
        );
  }

  /**
   * Matches a root tagged VBZ whose object is the last word, sits directly after it and satisfies
   * objPattern. Here that root is the plural itself, parsed as a verb before its head noun.
   * Questions and words unlikely to be nouns are excluded.
   */
  static NodePattern vbzObj(NodePattern objPattern) {
    return NodePattern.ROOT.pos("VBZ")
      .withDependent("obj", CommonPatterns.lastWord.directlyAfterHead().and(objPattern))
      .andNot(Questions.question)
      .andNot(EnglishTreePatterns.unlikelyToBeNoun);
  }

  /**
   * Handles "<plural> aware" and "<plural>-aware", so "resources aware" becomes "resource-aware".
   * The plural must come right before "aware", optionally across a hyphen written without spaces.
   * "aware" used as an xcomp, or with an obl dependent such as "of the risks", is skipped.
   */
  private static NodePattern compoundAware() {
    NodePattern plural = NodePattern.N.pos("NNS")
      .markAs("Plural")
        .noPos("NNP?")
      .noLabel("LAW")
      .andNot(possibleFiniteVerb)
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("/")))
      .andNot(Semantics.allowedCompoundPluralNonHead)
      .and((node, match) -> {
        String singular = toRegularSingular(node);
        if (singular == null) return null;
        // A following node always exists, because "aware" was found after the plural.
        Node next = Objects.requireNonNull(node.nextNode());
        NodeCorrector corrector = NodeCorrector.replace(node, singular);
        // Without a hyphen token, the text between the plural and the next token, usually a space,
        // is replaced by "-". With one, only the plural changes.
        if (!next.hasForm("-")) {
          corrector = corrector.join(NodeCorrector.rawReplace(new TextRange(node.endOffset(), next.startOffset()), "-"));
        }
        return match.withCorrector(corrector).withMessage("'" + singular + "' should probably be singular in a compound noun");
      });
    return NodePattern.N
      .form("aware").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, plural))
      .noHeadRelation("xcomp")
      .noDependents("obl");
  }

  /**
   * Accepts three plural shapes: "dog"→"dogs", "box"→"boxes", "city"→"cities". Other pairs, such
   * as "bus"→"buses" or "child"→"children", are rejected.
   */
  private static boolean isRegularPlural(String singular, String lowForm) {
    return lowForm.equals(singular + "s") ||
           singular.endsWith("x") && lowForm.equals(singular + "es") ||
           singular.endsWith("y") && lowForm.equals(singular.substring(0, singular.length() - 1) + "ies");
  }

  @Nullable
  static String toRegularSingular(Node node) {
    // Asks the tree's inflection support for NN forms of the NNS node and keeps only the first. It
    // returns null when there is none or when that form is not a regular singular of the
    // lower-cased word, so irregular plurals are not flagged by either branch.
    List<String> sg = node.tree().treeSupport().inflectNode(node, "NNS", "NN");
    return !sg.isEmpty() && isRegularPlural(sg.get(0), node.lowForm()) ? sg.get(0) : null;
  }

}
