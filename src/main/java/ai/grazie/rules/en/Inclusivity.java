/*
 * Builds three English style rules as PatternRule objects: one for violent idioms, one for
 * racially charged terms and one for condescending filler words. Each rule's pattern comes from a
 * supplier, so its pattern tree is built only when that supplier is called. Each builder composes
 * dependency-tree NodePatterns with or, and, andOr, andNot and andOptionally. It marks nodes with
 * markAs so that later checks through markedNodeMatches, and corrector lambdas through
 * getMarkedNode or findMarkedNode, can find them again. Corrector lambdas build replacement text
 * from the matched word forms, for example by carrying a plural ending or a word suffix into the
 * suggestion, while the static message strings and word patterns are shared between builders.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseReplacement;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import kotlin.Pair;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.colon;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.en.Articles.fixArticle;
import static ai.grazie.rules.en.EnglishParameters.CONTRACTION_USE;
import static ai.grazie.rules.en.EnglishParameters.VARIANT;
import static ai.grazie.rules.en.EnglishParameters.suggestContractedForms;
import static ai.grazie.rules.en.EnglishParameters.suggestFullForms;
import static ai.grazie.rules.en.EnglishTreePatterns.changeVerbLemma;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.dashes;
import static ai.grazie.rules.en.EnglishTreePatterns.imperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.primaryQuotes;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.removeWithSurroundingPunctuation;
import static ai.grazie.rules.en.EnglishTreePatterns.replaceNominalPhrase;
import static ai.grazie.rules.en.EnglishTreePatterns.withModal;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.NegativePhrases.negativeClause;
import static ai.grazie.rules.en.Questions.possiblyQuestion;
import static ai.grazie.rules.en.Questions.whWord;
import static ai.grazie.rules.en.Semantics.Animacy.humanLike;
import static ai.grazie.rules.en.Semantics.animalPattern;
import static ai.grazie.rules.en.Semantics.directSpeech;
import static ai.grazie.rules.en.Semantics.frequencyAdverb;
import static ai.grazie.rules.en.Semantics.humanLikePattern;
import static ai.grazie.rules.en.Semantics.intensifier;
import static ai.grazie.rules.en.Semantics.saySynonym;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.neighbor;

/**
 * Holds no instance state; rules() is the entry point, and the static builders below produce the
 * pattern trees that its suppliers return. condescending is package-visible, while the other
 * builders are private.
 */
@SuppressWarnings("EnglishWordUsage") // word lists
class Inclusivity {
  /**
   * Set once on the outer or in useNonViolentExpression, so every violent-expression branch,
   * including the ones driven by the word file, reports this same text.
   */
  private static final String USE_LESS_VIOLENT_EXPRESSION =
      "This expression has violent associations for some people; consider using a more neutral alternative";
  /**
   * Appended to "The word '$_'" in the just/simply/basically/easily branch of condescending, so
   * the quoted word comes from the match itself.
   */
  private static final String FOLLOWING_INSTRUCTION_SUFFIX =
      " might sound dismissive or oversimplify what readers consider a complex task";
  /**
   * Shared by the 'clearly' and 'obviously' branches of condescending, both of which delete the
   * word together with its surrounding punctuation.
   */
  private static final String REDUNDANT_OBVIOUS_SUFFIX =
      " might sound dismissive if the readers find the logic not obvious";
  /**
   * Used for the 'everyone knows' and 'we all know' branch, whose corrections delete the knowing
   * phrase and keep the stated fact.
   */
  private static final String EVERYONE_KNOWS_MSG = "Readers might be alienated if they don\u2019t know this";

  /**
   * Matched by form, so it triggers the first condescending branch. suggestEnough reuses it to
   * find and remove further modifiers of the same verb, as in 'you can just simply run it'.
   */
  private static final NodePattern justSimplyBasicallyEasily =
    NodePattern.N.form("just|simply|basically|easily");
  /**
   * Form match on 'you' for direct address. A 'you' subject lets an instruction with an auxiliary
   * still count, a modal clause with subject 'you' makes a comma-led 'just' an exception, and
   * suggestEnough marks it so it can be turned into 'it'.
   */
  private static final NodePattern you = NodePattern.N.form("you");

  /**
   * Returns an unmodifiable List.of of the three rules in a fixed order. The first two use the
   * Inclusivity flavor and are disabled by default. The condescending rule uses the Tone flavor,
   * is not disabled here, accepts unusual parses and names the rule it covers. Each Example pairs
   * a highlighted sentence with the suggestions the pattern should offer.
   */
  static List<Rule.PatternRule> rules() {
    // The condescending 'just' example sets CONTRACTION_USE to 'always'. That is why its second
    // suggestion is the contracted 'It’s enough to build' produced by suggestEnough, while the
    // first, 'You can build', comes from deleting 'just'.
    return List.of(new Rule.PatternRule("Style.NONVIOLENT_LANGUAGE", "Avoid violent language",
                                        """
                                              Using non-violent language promotes peaceful and respectful communication.
                                              Language that might implicitly promote physical power or dominance, including military associations,
                                              can be offensive or alienating to readers.
                                              """,
                                        "https://www.opendemocracy.net/en/transformation/" +
                                          "how-everyday-use-of-militaristic-jargon-makes-us-more-combative/",
                                        () -> useNonViolentExpression(),
                                        new Example("You\u2019re <b>killing it</b>!",
                                                    new String[]{"You\u2019re <b>doing really well</b>!", "You\u2019re <b>doing a great job</b>!"}))
                     .styleFlavor(StyleFlavor.Inclusivity)
                     .disableByDefault(),
                   new Rule.PatternRule("Style.DISCRIMINATORY_LANGUAGE", "Avoid words with racial connotations or undertones",
                                        """
                                          Inclusive language ensures that all individuals feel valued and understood,
                                          regardless of their race, religion, nationality, origin, or other characteristics.
                                          """,
                                        "https://en.wikipedia.org/wiki/Linguistic_discrimination",
                                        () -> racialTerms(),
                                        new Example("The <b>master</b> database is the authoritative source.",
                                                    new String[]{"The <b>primary</b> database is the authoritative source.",
                                                    "The <b>default</b> database is the authoritative source.",
                                                    "The <b>principal</b> database is the authoritative source.",
                                                    "The <b>reference</b> database is the authoritative source.",
                                                    "The <b>\"master\"</b> database is the authoritative source."}),
                                        new Example("She has <b>blacklisted</b> him.",
                                                    new String[]{"She has <b>blocklisted</b> him.",
                                                    "She has <b>banlisted</b> him.",
                                                    "She has <b>denylisted</b> him."}),
                                        new Example("He is from a <b>goy</b> family.",
                                                    new String[]{"He is from a <b>non-Jewish</b> family."}))
                     .styleFlavor(StyleFlavor.Inclusivity)
                     .disableByDefault(),
                   new Rule.PatternRule("Style.CONDESCENDING", "Avoid condescending language",
                                        """
                                          Some words don\u2019t add anything to the sentence meaning, and also can be perceived as condescending.
                                          The text can state that something is obvious or simple or known, but that might not be true for the readers,
                                          who then might feel alienated or unintelligent at a vulnerable moment.
                                          """,
                                        "https://css-tricks.com/words-avoid-educational-writing/",
                                        () -> condescending(),
                                        new Example("You can <b>just</b> build a particle accelerator.",
                                                    List.of("You <b>can build</b> a particle accelerator.",
                                                            "<b>It\u2019s enough to build</b> a particle accelerator."),
                                                    Map.of(CONTRACTION_USE, "always")),
                                        new Example("<b>Obviously,</b> the Fermat\u2019s theorem can be easily proved.",
                                                    new String[]{"<b>The</b> Fermat\u2019s theorem can be easily proved."}),
                                        new Example("<b>Everyone knows that</b> Fomalhaut lies 25 light-years away.",
                                                    new String[]{"<b>Fomalhaut</b> lies 25 light-years away."}))
                     .styleFlavor(StyleFlavor.Tone)
                     .honorCrazyParses()
                     .coveringLTRules("IT_IS_OBVIOUS"));
  }

  /**
   * Collects slurs and dated names for peoples. The nicknames share one message that quotes the
   * matched word, 'oriental' has its own message, and the two compound slurs are only highlighted
   * because no corrector is attached to them.
   */
  private static NodePattern nationality() {
    // Each alternative attaches its own replacement, and the gypsy forms get two suggestions,
    // 'Roma' and 'Romani'. For the 'goy' lemma, a determiner 'a' or 'one' on the word itself
    // selects the noun 'non-Jew', while the unconditional second branch offers the adjective
    // 'non-Jewish'.
    NodePattern nicknames =
      NodePattern.or(
        NodePattern.N.form("gyp(po)?s?|g[iy]ps(y|ies)").correct(NodeCorrector.replace("Roma", "Romani")),
        NodePattern.N.lemma("goy([iu]m)?").andOr(
          NodePattern.N.withDependent("det", NodePattern.N.form("a|one")).correct(NodeCorrector.replace("non-Jew")),
          NodePattern.N.correct(NodeCorrector.replace("non-Jewish"))
        ),
        NodePattern.N.form("hymie").correct(NodeCorrector.replace("Jew")),
        NodePattern.N.form("japs?").correct(NodeCorrector.replace("Japanese"))
      ).message(racialMessage("$_"));

    // The singular is matched only as an adjective modifier, possibly through a conjunct, of a
    // human-like head. So 'oriental people' becomes 'Asian people', while 'oriental rugs' is not
    // matched. The plural noun 'orientals' needs no such head and becomes 'Asians'.
    NodePattern oriental = NodePattern.or(
      NodePattern.N.form("oriental")
        .and(possiblyConj(NodePattern.N.withHead("amod", humanLike.pattern)))
        .correct(NodeCorrector.replace("Asian")),
      NodePattern.N.form("orientals").correct(NodeCorrector.replace("Asians"))).message(
        "The word 'oriental' carries associations with colonialism and some people consider it offensive");

    // The two compound alternatives carry a message but no corrector, so they are reported without
    // a suggestion; the second one appends advice to the text built by racialMessage.
    return
      NodePattern.or(
        nicknames,
        oriental,
        compound("sand", "niggers?").message("This phrase is derogatory"),
        compound("towel", "heads?").message(racialMessage("towel head") + "; consider referring to a specific nationality instead")
      );
  }

  /**
   * Builds an or of two shapes. The first is the second word with the first word attached to it as
   * a compound dependent, optionally across a hyphen. The second is a single word spelled as both
   * parts joined.
   */
  private static NodePattern compound(String first, String second) {
    // second may be a regex, and the closed form concatenates the two parts, so 'towel' + 'heads?'
    // also matches 'towelhead' and 'towelheads'. In the split form the whole span, including a
    // hyphen, is highlighted.
    return NodePattern.or(
      NodePattern.N.form(second).and(afterSkipping(HYPHEN_NODE, NodePattern.N.form(first).withHeadRelation("compound")))
                       .reportEverythingTouched(),
      NodePattern.N.form(first + second));
  }

  /**
   * Combines thirteen sub-patterns into the discriminatory-language rule. Each sub-pattern
   * supplies its own message and corrections; only the final quotation filter applies to all of
   * them.
   */
  private static NodePattern racialTerms() {
    // Only matched after a possessive pronoun, as in 'my spirit animal'. The two words are
    // replaced by lemma, so the number is kept.
    NodePattern spiritAnimal = NodePattern.or(NodePattern.N.inFormSequence(0, "spirit", "animals?"),
                                              NodePattern.N.inFormSequence(0, "animal", "spirits?"))
      .directlyAfter(NodePattern.N.pos("PRP\\$"))
      .and((node, match) -> replaceNominalPhrase(node, node.neighbor(1), match, PhraseReplacement.MatchStrategy.Lemma,
                                                 List.of("favorite", "inspiration", "personal interest", "personality type")))
      .message("Some people may perceive talking about spirit animals as native American cultural appropriation");

    // Both alternatives mark the last word of the term as End: 'redskin' marks itself, and 'red'
    // marks the 'indian' or 'indians' directly after it, so the lambda can replace the whole span.
    NodePattern red = NodePattern.or(NodePattern.N.lemma("redskin").markAs("End"),
                                     NodePattern.N.form("red").directlyBefore(NodePattern.N.form("indians?").markAs("End")))
      .and((node, match) -> {
        // For 'redskin' the anchor and End are the same node, so replaceNodes covers that one
        // word; for 'red Indians' the replacement spans both words.
        Node end = match.getMarkedNode("End");
        // The plural 's' is carried over to the replacement, so 'redskins' and 'red Indians' both
        // become 'Native Americans'.
        return match.withCorrector(NodeCorrector.replaceNodes(node, end,
                                                              "Native American" + (end.lowForm().endsWith("s") ? "s" : "")));
      }).message("Some people consider this term derogatory");

    // 'grandfather clause/policy' is offered 'legacy' or 'deprecation'. A verb use, either with a
    // 'to' marker or with a subject and no copula or determiner, is changed to 'deprecate' with
    // its tense kept.
    NodePattern grandfathering = NodePattern.N.lemma("grandfather").andOr(
      NodePattern.N.directlyBeforeHead()
        .withHead("compound", NodePattern.N.lemma("clause|policy"))
        .correct(NodeCorrector.replace("legacy", "deprecation")),
      NodePattern.or(withToMark, NodePattern.N.withDependent("nsubj.*").noDependents("cop|det"))
        .correct(changeVerbLemma("deprecate"))
    ).message(
      "The word 'grandfathering' and related terms may evoke negative associations due to their racist origins");

    // Anchors on 'give' or 'giver' with 'indian' before it, with or without a hyphen, and reports
    // the whole span. Only the 'giver' lemma gets a correction, through andOptionally, so the verb
    // use 'Indian give' is reported without a suggestion.
    NodePattern indianGive = NodePattern.N.lemma("giver?")
      .and(afterSkipping(HYPHEN_NODE, NodePattern.N.form("indian").markAs("Start")))
      .reportEverythingTouched()
      .andOptionally(NodePattern.N.lemma("giver").and((node, match) -> {
        // Start is set by the required afterSkipping check, so getMarkedNode finds it whenever
        // this lambda runs.
        Node start = match.getMarkedNode("Start");
        // The form is assumed to start with 'giver', which the lemma ensures, so only the plural
        // ending survives: 'givers' becomes 'take-backers'. The replacement runs from the start of
        // 'indian' to the end of this word, so a hyphen in between is replaced too, and fixArticle
        // adapts a preceding article to 'take', so 'an Indian-giver' becomes 'a take-backer'.
        String replacement = "take-backer" + node.lowForm().substring("giver".length());
        return match.withCorrector(NodeCorrector.rawReplace(start.startOffset(), node.endOffset(), replacement)
                                           .join(fixArticle(start, "take")));
      }))
      .message("The phrase '$Start-$_' is considered derogatory towards native people");

    // The anchor is the first word, so neighbor(6) is 'indians' and the whole seven-word idiom is
    // replaced.
    NodePattern manyChiefs = NodePattern.N.inFormSequence(0, "too", "many", "chiefs", "and", "not", "enough", "indians")
      .message("Referring to native people seems unnecessary and might be considered offensive")
      .correct(NodeCorrector.replaceNodes(anchor(), neighbor(6),
                                          "too many chefs and not enough cooks",
                                          "too many cooks in the kitchen",
                                          "too many managers and not enough workers"));

    // The anchor is 'pole' (index 1), so neighbor(-1) is 'totem' and neighbor(-2) is 'the'. In the
    // second branch the replacement starts at the determiner before 'low' if there is one,
    // otherwise at 'low': 'the low man on the totem pole' becomes 'the lowest rung on the ladder'.
    NodePattern totemPole = NodePattern.N.inFormSequence(1, "totem", "pole").andOr(
      NodePattern.N.withHead("obj", NodePattern.N.lemma("climb")).correct(
        NodeCorrector.replaceNodes(neighbor(-1), anchor(), "corporate ladder")),
      NodePattern.N.withNeighbor(-2, CommonPatterns.skipBack(
        NodePattern.N.form("the"), NodePattern.N.form("on").and(
          afterSkipping(NodePattern.N.form("man"),
                        NodePattern.N.form("low").andOr(
                          NodePattern.N.directlyAfter(
                            NodePattern.N.withHeadRelation("det").markAs("Start")),
                          NodePattern.N.markAs("Start")))))).correct(
        NodeCorrector.replaceNodes(marked("Start"), anchor(), "the lowest rung on the ladder")))
      .message("Using 'totem pole' in business contexts can be considered a form of cultural appropriation");

    // The capture group keeps the plural: 'tribes' becomes 'peoples', 'nations' or 'folks'.
    NodePattern tribe = NodePattern.N.lemma("tribe").correct(NodeCorrector.regexReplace("tribe(s?)", "people$1"))
      .correct(NodeCorrector.regexReplace("tribe(s?)", "nation$1"))
      .correct(NodeCorrector.regexReplace("tribe(s?)", "folk$1"))
      .message("The word 'tribe' can be offensive when referred to a nation of people");

    // None of these alternatives attaches a corrector, so they are only reported, and REPHRASE is
    // offered for all four. The 'restless' branch needs 'natives', or 'people' after 'native', as
    // the subject of 'restless' or of 'become', 'grow' or 'get' with a 'restless' complement, as
    // in 'the natives grew restless'.
    NodePattern onlyHighlight = NodePattern.or(
      NodePattern.or(NodePattern.N.lemma("circle").directlyBefore(NodePattern.N.inFormSequence(0, "the", "wagons")),
                     NodePattern.N.inFormSequence(0, "on", "the", "warpath")).reportEverythingTouched().message(
        "This phrase might evoke racist images of Native Americans; consider using neutral terms like 'defend'"),
      NodePattern.N.inFormSequence(0, "jump|off", "the", "rez|res(ervation)?").reportEverythingTouched().message(
          "This phrase might evoke racist images of Native Americans; consider using neutral terms like 'disobey' or 'oppose'"),
      NodePattern.or(
        NodePattern.N.form("natives"),
        NodePattern.N.inFormSequence(1, "native", "people")
      ).withHead(
        "nsubj", NodePattern.or(
          NodePattern.N.form("restless"),
          NodePattern.N.lemma("become|grow|get").withDependent("xcomp", NodePattern.N.form("restless"))
        )).reportEverythingTouched().message(
          "This phrase might evoke racist images; consider changing 'native' and 'restless'"),
      NodePattern.N.form("eskimos?").message(
        "The word 'Eskimo' is a derogatory name imposed by non-native colonizers; consider 'Inuit' or 'Yupik'")
    ).suggestActions(ActionSuggestion.REPHRASE);

    // A match directly before or after a quotation mark is not reported. This also keeps the
    // quoted '"master"' suggestion built by quoteWord from being flagged again.
    return NodePattern.or(masterSlave(), blackWhiteList(), nonWhite(), nationality(), spiritAnimal, onlyHighlight, red,
                          primitive(), grandfathering, indianGive, manyChiefs, totemPole, tribe)
      .andNot(NodePattern.N.directlyAfter(quotations))
      .andNot(NodePattern.N.directlyBefore(quotations));
  }

  /**
   * Flags 'primitive', 'savage' or 'stone age' only when they describe people. That means a
   * modifier of a human-like word, 'culture' or 'civilization', or the predicate of such a
   * subject. Every match gets 'simple', 'native' and 'indigenous', the modifier case also gets
   * 'hunter-gatherer', and matches inside a negative clause are dropped.
   */
  private static NodePattern primitive() {
    // Human-like nouns plus 'culture' and 'civilization'. The same pattern serves as the modified
    // head in the modifier case and as the subject in the predicative case.
    NodePattern humanRelated = NodePattern.or(humanLike.pattern,
                                              NodePattern.N.lemma("culture|civilization"));
    // When such a term is coordinated with the matched word, the modifier case is blocked; the
    // trace label names this check.
    NodePattern technicalTerm = NodePattern.N.lemma("date|time|json|xml|data|file|string|number|object|array|type|reader|writer|parser|handler|" +
                                                    "converter|serializer|deserializer|encoder|decoder").trace("technical term");

    // Corrections replace the span from the marked start through the matched word, so for 'stone
    // age' (with or without a hyphen) both words are replaced, with the preceding article
    // adjusted.
    return NodePattern.or(
      NodePattern.N.form("primitive|savage").markAs("Start").message("Calling people '$_' can be derogatory"),
      NodePattern.N.form("age")
        .and(afterSkipping(HYPHEN_NODE, NodePattern.N.form("stone").markAs("Start")))
        .message("Using 'stone age' with people can be derogatory"))
      .and((end, match) -> {
        // For 'primitive' or 'savage', Start is the word itself, so the span is one word; for
        // 'stone age' the span begins at 'stone'.
        Node start = match.getMarkedNode("Start");
        StreamEx<String> sug = StreamEx.of("simple", "native", "indigenous");
        // Builds one corrector per suggestion, each joined with an article adjustment for the new
        // first word. 'a primitive culture' gives 'a simple culture', 'a native culture' and 'an
        // indigenous culture'.
        return match.withCorrectors(sug.map(s -> NodeCorrector.replaceNodes(start, end, s).join(fixArticle(start, s))).toList());
      })
      .andOr(
        possiblyConj(NodePattern.N.withHead("amod|compound", humanRelated))
          .noDependents("conj", technicalTerm)
          .correct(NodeCorrector.replaceNodes(marked("Start"), anchor(), "hunter-gatherer")),
        NodePattern.N.withDependent("nsubj", humanRelated)
      ).andNot(NodePattern.N.inPhrase(negativeClause));
  }

  /**
   * Matches 'person' or 'people' with an adjective 'nonwhite' or 'non-white'. It rewrites
   * 'non-white people' to 'people of color' or 'people of colour', depending on the English
   * variant parameter.
   */
  private static NodePattern nonWhite() {
    // Deletes from the Non mark through the White mark. For 'nonwhite' both marks are the same
    // node; for 'non-white' the span covers 'non', the hyphen and 'white'.
    NodeCorrector.Relative removeNonWhite = NodeCorrector.replaceNodes(marked("Non"), marked("White"), "");
    // Variants whose value matches GB.*, AU or CA select the 'colour' spelling; any other set
    // variant selects 'color'.
    NodePattern ourVariant = VARIANT.withValue("GB.*|AU|CA");
    // noVariant appears in both optional branches below, so whenever it matches, both spellings
    // are suggested.
    NodePattern noVariant = VARIANT.withValue("");
    return
      NodePattern.N.lemma("person")
        .withDependent("amod", NodePattern.or(
          NodePattern.N.form("nonwhite").markAs("Non"),
          NodePattern.N.form("white").and(afterSkipping(HYPHEN_NODE, NodePattern.N.form("non").markAs("Non")))
        ).markAs("White"))
        .andOptionally(NodePattern.or(noVariant, NodePattern.not(ourVariant))
                       .correct(removeNonWhite.join(NodeCorrector.insertAfter(" of color"))))
        .andOptionally(NodePattern.or(noVariant, ourVariant)
                         .correct(removeNonWhite.join(NodeCorrector.insertAfter(" of colour"))))
        .message(racialMessage("non-white"));
  }

  /**
   * Handles 'blacklist' and 'whitelist' in any inflection and the split forms 'black list' and
   * 'white list', marking the color word as Colored. The lambda then builds neutral '-list' words
   * from that color.
   */
  private static NodePattern blackWhiteList() {
    return NodePattern.or(
      NodePattern.N.lemma("(white|black)list").markAs("Colored")
                       .message(racialMessage("$_")),
      NodePattern.N.lemma("list").directlyAfter(NodePattern.N.form("white|black").markAs("Colored"))
                       .message(racialMessage("$Colored $_"))
    ).and((list, match) -> {
      Node colored = match.getMarkedNode("Colored");
      // Only 'white' and 'black' can be marked, so anything not starting with 'black' is treated
      // as white and gets 'allow'.
      String color = colored.lowForm().startsWith("black") ? "black" : "white";
      List<String> neutral = color.equals("black") ? List.of("block", "ban", "deny") : List.of("allow");
      // Keeps whatever follows 'list' in the same word: 'blacklisted' gives suffix 'ed' and the
      // suggestions 'blocklisted', 'banlisted' and 'denylisted'; for the two-word form, 'black
      // lists' gives 's' and 'blocklists'.
      String suffix = list.lowForm().substring(list.lowForm().indexOf("list") + 4);
      List<String> replacements = neutral.stream().map(n -> n + "list" + suffix).toList();
      // The span runs from Colored to 'list', which is a single node in the closed form. In the
      // split form, 'white list' is replaced by the single word 'allowlist'.
      return match.withCorrector(NodeCorrector.replaceNodes(colored, list, () -> replacements));
    });
  }

  /**
   * Matches 'master' or 'slave' used as a compound modifier of a head, marked Head, other than
   * 'class' or 'morality'. 'slave' is skipped before a labour, labourer, trade or trader head. The
   * idioms follow: 'mastered the art of' becomes 'became skilled in', and 'master of ceremonies'
   * loses 'of ceremonies' while 'master' takes the lemma 'emcee', 'moderator' or 'convenor'. One
   * message covers every branch.
   */
  private static NodePattern masterSlave() {
    // Wraps 'master' in the quote characters chosen for this node. It is offered as an extra
    // suggestion next to the plain replacements.
    NodePattern quoteWord = NodePattern.custom((node, match) -> {
      // primaryQuotes supplies the opening and closing characters for this node as a Pair, read
      // with getFirst and getSecond.
      Pair<Character, Character> quotes = primaryQuotes(node);
      return match.withCorrector(NodeCorrector.replace(node, quotes.getFirst() + "master" + quotes.getSecond()));
    });
    // 'master' is skipped in several cases: before 'theorem', with 'servant' or 'subordinate' two
    // words ahead, after 'remote' and '/', before 'data management', as a verb after 'to', or
    // where capitalizedMiddle matches. It is also skipped when Head is a degree, artwork or
    // profession word, has an object, or is an undetermined appositive or root. For 'master
    // database' the default branch yields 'primary', 'default', 'principal', 'reference' and the
    // quoted '"master"'.
    return NodePattern.or(
      possiblyConj(NodePattern.N.withHead("compound", NodePattern.N.noLemma("class|morality").markAs("Head")))
        .andOr(
          NodePattern.N.form("master").noLabel(".*")
            .andNot(NodePattern.N.directlyBefore(NodePattern.N.lemma("theorem")))
            .andNot(NodePattern.N.withNeighbor(2, NodePattern.N.form("servant|subordinate")))
            .andNot(NodePattern.N.inFormSequence(2, "remote", "/", ".*"))
            .andNot(NodePattern.N.inFormSequence(0, ".*", "data", "management"))
            .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("to")).
              directlyBefore(NodePattern.or(
                NodePattern.N.pos("NN.*"), NodePattern.N.noPos())))
            .andNot(capitalizedMiddle)
            .andNot(markedNodeMatches("Head", NodePattern.or(
              NodePattern.N.lemma("degree|qualification|diploma|certificate|program(me)?|thesis" +
                                  "|art(work)?|work|painting|sculpture|piece|artist" +
                                  "|doctor|musician|reader|hitchhiker|(di)?rector|president" +
                                  "|driver|producer|extremist|refugee|farmer|soldier|student" +
                                  "|teacher|admin(istrator)?|professor|developer" +
                                  "|engineer|programmer|linguist|investor|pala?eontologist" +
                                  "|politician|electrician|consultant" +
                                  "|writer|painter|blogger|essayist|novelist|portraitist|landscapist" +
                                  "|scholar|golfer|worker|researcher|careerist|governor" +
                                  "|counsel|warden|harbormaster|conductor|officer|captain|superintendent" +
                                  "|senior|official|philosopher|logician|scientist|architect|dean|mayor" +
                                  "|specialist|analyst|notary|registrar|clerk|minister|advisor|(police|fire|post|chair|fore)(wo)?man|lecturer" +
                                  "|representative|librarian|commandor|CEO|manager|deputy|executive|agent|ambassador" +
                                  "|attorney|speaker|volunteer|builder|nurse|midwife|secretary|master|bachelor|associate"),
              NodePattern.N.withDependent("obj"),
              CommonPatterns.skipUp("compound",
                                    NodePattern.N.withHeadRelation("appos|root").noDependents("det|nmod:poss|case")))))
            .andOr(
        markedNodeMatches("Head", NodePattern.N.lemma("branch")).correct(NodeCorrector.replace("main")).and(quoteWord),
        markedNodeMatches("Head", NodePattern.N.lemma("page")).correct(NodeCorrector.replace("parent")),
        markedNodeMatches("Head", NodePattern.N.lemma("election")).correct(NodeCorrector.replace("leader")),
        NodePattern.N.inFormSequence(0, "master", "plan").correct(
          NodeCorrector.replaceNodes(anchor(), neighbor(1), "grand scheme", "guiding principles")
        ),
        NodePattern.N.directlyBefore(NodePattern.N.lemma("copy|key")
                                         .correct(NodeCorrector.replace(neighbor(-1), "pass").join(ChangeLemma.to("key")))
        ).correct(NodeCorrector.replace("original")),
        NodePattern.N.correct(NodeCorrector.replace("primary", "default", "principal", "reference")).and(quoteWord)),
      NodePattern.N.form("slave")
        .andNot(markedNodeMatches("Head", NodePattern.N.lemma("labou?r(er)?|trader?")))
        .correct(NodeCorrector.replace("secondary", "subordinate", "peripheral", "replica"))
    ),
    //master the art of
    NodePattern.N.inFormSequence(0, "master(ed|ing|s)?", "the", "art", "of").correct(
      changeVerbLemma("become").join(NodeCorrector.replaceNodes(neighbor(1), neighbor(3), "skilled in"))),
    //master of ceremonies
    NodePattern.N.inFormSequence(0, "masters?", "of", "ceremonies")
        .correct(ChangeLemma.to("emcee")
                     .join(NodeCorrector.removeNodes(neighbor(1), neighbor(2))))
        .correct(ChangeLemma.to("moderator")
                     .join(NodeCorrector.removeNodes(neighbor(1), neighbor(2))))
        .correct(ChangeLemma.to("convenor")
                     .join(NodeCorrector.removeNodes(neighbor(1), neighbor(2)))))
      .message("Some people may perceive '$_' here as insensitive");
  }

  /**
   * Builds the shared racial message around a phrase or a placeholder: racialMessage("non-white")
   * gives "Some people may perceive 'non-white' as racially offensive".
   */
  private static String racialMessage(String phrase) {
    return "Some people may perceive '" + phrase + "' as racially offensive";
  }

  /**
   * Builds the violent-language pattern from a word-list file plus hand-written idioms: 'kill it',
   * shots and stabs, 'it beats me', 'target', bullets, 'hang' and a few fixed phrases. All
   * alternatives share USE_LESS_VIOLENT_EXPRESSION, and each supplies its own corrections or none.
   */
  private static NodePattern useNonViolentExpression() {
    // Parses the loaded resource lines into a map from a lookup key to its replacement rules; the
    // keys drive matching and the values drive the suggestions.
    Map<String, List<PhraseReplacement>> entries =
      PhraseReplacement.parseLines(WordSet.loadLines("en/words/violent_expressions.txt"));
    // The same key set is tried both as lemmas and as exact forms, so an entry matches inflected
    // as well as uninflected text.
    Set<String> keys = entries.keySet();

    // Requires a verb tag with no copula, so adjectival or predicative uses are not taken as
    // verbs.
    NodePattern definitelyVerb = NodePattern.N.pos("VB.*").noDependents("cop");

    NodePattern fromFile =
      NodePattern.or(NodePattern.N.lemma(keys), NodePattern.N.form(keys))
        .and((node, match) -> {
          // Form entries are tried before lemma entries, so an exact-form entry wins over its
          // lemma. If neither has a rule, nothing is corrected.
          for (PhraseReplacement.MatchStrategy strategy : List.of(PhraseReplacement.MatchStrategy.Form,
                                                                  PhraseReplacement.MatchStrategy.Lemma)) {
            // findRule looks the node up in the parsed map under the given strategy; a null result
            // moves on to the next strategy.
            PhraseReplacement phrase = strategy.findRule(node, entries);
            if (phrase != null) {
              // The strategy that found the rule is passed along with it to replaceNominalPhrase,
              // the same helper spiritAnimal calls with the Lemma strategy.
              return replaceNominalPhrase(node, match, phrase, strategy);
            }
          }
          return null;
        });

    // Matches 'kill it' or 'nail it' with 'it' right after its head verb. 'kill' is excluded when
    // the verb, or a verb it is coordinated with, has 'process' or 'program' as an argument, as in
    // 'find the process and kill it'. When the clause has a subject in one of the listed shapes,
    // the 'do' rewrite is built; otherwise a verb with its own subject, outside parataxis, is
    // reported without a suggestion.
    NodePattern killIt = NodePattern.N.lemma("kill|nail")
      .directlyBefore(NodePattern.N.form("it").markAs("It").directlyAfterHead())
      .andNot(NodePattern.N.lemma("kill").and(skipConjUp(NodePattern.N.withDependent(
        "nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", NodePattern.N.lemma("process|program(me)?")))))
      .andOr(
        or(skipConjUp(ROOT.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")),
           skipUp("[xc]comp", NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
             .withDependent("obl", NodePattern.N.withDependent("case")),
           NodePattern.N.withHead("[xc]comp", ROOT.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?").withDependent("advmod", frequencyAdverb))
        ).andOptionally(NodePattern.N.withDependent("advmod", intensifier.markAs("Intensifier")))
        .and((node, match) -> {
          Node it = match.getMarkedNode("It");
          // The intensifier is optional, so findMarkedNode may return null here, unlike the
          // required It mark.
          Node intensifier = match.findMarkedNode("Intensifier");
          // The verb becomes 'do' in the same tense and 'it' is replaced, so 'You’re killing it'
          // becomes 'You’re doing really well'. An intensifier phrase on the verb is deleted.
          NodeCorrector corrector = changeVerbLemma("do").corrector(node).join(NodeCorrector.replace(it, List.of("really well", "a great job")));
          // The intensifier's whole phrase, from phraseStart to phraseEnd, is deleted, so a
          // multi-word adverb phrase goes with it.
          if (intensifier != null) {
            corrector = corrector.join(NodeCorrector.replaceNodes(intensifier.phraseStart(), intensifier.phraseEnd(), ""));
          }
          return match.withCorrector(corrector);
        }),
        NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?").noHeadRelation("parataxis"));

    // Shots at animals or at a 'target' are taken literally and not reported.
    NodePattern shotTarget = NodePattern.or(animalPattern, NodePattern.N.form("target"));

    // Covers four shapes. 'take/have/make a stab at' is only reported. 'take/have a shot at' or
    // 'shots at' is reported unless aimed at an animal or a 'target' or followed by a 'with'
    // phrase. 'give X a shot' is reported from the verb through 'shot', and 'give it a shot' is
    // offered 'give it a try' and 'give it a chance'. In a copular 'a shot in the dark', the span
    // from Det through 'dark' becomes 'a random guess'.
    NodePattern shotsOrStabs = NodePattern.or(
      NodePattern.or(
        NodePattern.N.lemma("take|have|make").withDependent("obj",
                                                            NodePattern.N.inFormSequence(1, "a", "stab", "at").markAs("Obj")),
        NodePattern.N.lemma("take|have")
                              .withDependent("obj", NodePattern.N.inFormSequence(0, "shots?", "at")
                                .noDependents("nmod", shotTarget).markAs("Obj"))
                              .noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("with")))
                              .noDependents("obl", shotTarget),
        NodePattern.N.lemma("give").withDependent("iobj").withDependent("obj", NodePattern.N.form("shot").markAs("Obj")
                                                                    .correct(NodeCorrector.replace("try"))
                                                                    .andOptionally(NodePattern.N.inFormSequence(1, "a", "shot")
                                                                                     .correct(NodeCorrector.replace("chance"))))
                                                        ).reportRangeTo("Obj"),
      NodePattern.N.inFormSequence(0, "shot", "in", "the", "dark").withDependent("det", NodePattern.N.form("an?").markAs("Det"))
        .withDependent("cop")
        .correct(NodeCorrector.replaceNodes(marked("Det"), neighbor(3), "a random guess")));

    // The anchor is 'me' (index 2), so neighbor(-2) is 'it'. A wh-word must follow, so 'It beats
    // me why this fails' becomes 'I don’t understand why this fails'.
    NodePattern itBeatsMe =
      NodePattern.N.inFormSequence(2, "it", "beats", "me").directlyBefore(whWord)
        .correct(NodeCorrector.replaceNodes(neighbor(-2), anchor(), "I don\u2019t understand"));

    // The verb 'target' needs an object right after it and no 'at' phrase. As an unmarked gerund
    // modifier whose object, possibly through a compound, is labeled PRODUCT or ORGANIZATION,
    // 'targeting' becomes 'built for' or 'compatible with'. Otherwise the verb becomes 'focus'
    // with ' on' inserted, so 'we target beginners' becomes 'we focus on beginners'. 'a/the moving
    // target' is only reported, as root or xcomp.
    NodePattern target = NodePattern.or(
      definitelyVerb.lemma("target").markAs("Target")
        .withDependent("obj", NodePattern.N.directlyAfterHead().markAs("Obj"))
        .noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("at")))
        .andOr(
          NodePattern.N.withHeadRelation("acl").pos("VBG").noDependents("mark")
            .and(markedNodeMatches("Obj", possiblySkipDown("compound", NodePattern.N.label("PRODUCT|ORGANIZATION")))).
              correct(NodeCorrector.replace("built for", "compatible with")),
          NodePattern.N.correct(changeVerbLemma("focus").join(NodeCorrector.insertAfter(" on")))),
      NodePattern.N.inFormSequence(2, "a|the", "moving", "target").reportEverythingTouched().withHeadRelation("root|xcomp"));

    // 'bite the bullet' gets suggestions only in the base form VB, where the three words become
    // 'give it a go' or 'get it done'; other forms are only reported. 'sweat bullets' is reported
    // through 'bullets', and a progressive form with an auxiliary, as in 'I am sweating bullets',
    // becomes 'I am nervous'.
    NodePattern bullet = NodePattern.or(
      definitelyVerb.lemma("bite").directlyBefore(NodePattern.N.inFormSequence(0, "the", "bullet"))
        .andOptionally(NodePattern.N.pos("VB")
                         .correct(NodeCorrector.replaceNodes(anchor(), neighbor(2), "give it a go"))
                         .correct(NodeCorrector.replaceNodes(anchor(), neighbor(2), "get it done"))),
      definitelyVerb.lemma("sweat").directlyBefore(NodePattern.N.form("bullets").markAs("Obj")).reportRangeTo("Obj")
        .andOptionally(NodePattern.N.pos("VBG").withDependent("aux")
                         .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "nervous"))));

    // Software and device nouns that can 'hang'. 'IDEA' and 'Windows' match only with that exact
    // capitalization, so the lowercase word 'idea' does not count.
    NodePattern itHangs = NodePattern.or(NodePattern.N.lemma("screen|program|phone|window|panel|app(lication)?|process|computer|device|" +
                                                             "system|UI|IDE|display|editor|tab|page|browser|Chrome|Safari|Firefox"),
                                         NodePattern.N.formCaseSensitive ("IDEA|Windows"));
    // Skips 'hang' followed by a preposition or with a particle after it, as in 'hang up'. With a
    // device subject, 'the browser hangs' becomes 'the browser freezes' or 'stops responding'.
    // With a device as object, or as a preceding object or subject sibling, and no human subject,
    // only 'freeze' is offered.
    NodePattern hang = NodePattern.N.lemma("hang")
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("IN")))
      .andNot(NodePattern.N.withDependent("compound:prt", NodePattern.N.afterHead()))
      .andOr(NodePattern.N.withDependent("nsubj", itHangs)
             .correct(changeVerbLemma("freeze"))
             .correct(changeVerbLemma("stop").join(NodeCorrector.insertAfter(" responding"))),
             NodePattern.or(NodePattern.N.withDependent("obj", itHangs),
                            NodePattern.N.withPrevSibling(itHangs.withHeadRelation("obj|nsubj")))
               .andNot(NodePattern.N.withDependent("nsubj", humanLikePattern))
               .correct(changeVerbLemma("freeze"))
      );

    // Adds three fixed phrases. 'under the gun' with a copula is only reported. 'rally the troops'
    // is replaced through 'troops' with two suggestions. 'blow up in X's face' with a possessive
    // is reported from the verb through 'face'.
    return NodePattern.or(fromFile, killIt, shotsOrStabs, itBeatsMe, target, bullet, hang,
                          NodePattern.N.inFormSequence(2, "under", "the", "gun").reportEverythingTouched().withDependent("cop"),
                          NodePattern.N.inFormSequence(0, "rally", "the", "troops")
                            .correct(NodeCorrector.replaceNodes(anchor(), neighbor(2), "encourage people"))
                            .correct(NodeCorrector.replaceNodes(anchor(), neighbor(2), "urge everyone to work harder")),
                          NodePattern.N.lemma("blow").withDependent("compound:prt", NodePattern.N.form("up")).withDependent(
                            "obl", NodePattern.N.form("face").markAs("Obj").withDependent("nmod:poss").withDependent(
                              "case", NodePattern.N.form("in"))).reportRangeTo("Obj"))
      .message(USE_LESS_VIOLENT_EXPRESSION);
  }

  /**
   * Collects five kinds of condescending wording: 'just/simply/basically/easily' on instructions,
   * sentence-level 'clearly' and 'obviously', predicative 'obvious' or 'simple', and 'everyone
   * knows' or 'we all know'. The marked Clause node links the first branch to the exception
   * patterns built here. Any match inside quotes or after a direct-speech clause is dropped.
   */
  static NodePattern condescending() {
    // Negated clauses, or clauses with a negated or 'without' dependent, where 'just' reinforces
    // the negation.
    var negationAccentedByJust = NodePattern.or(
      NegativePhrases.negativeClause,
      NodePattern.N.withDependent("conj|parataxis|advcl|obl", NodePattern.or(
        NegativePhrases.negativeClause, possiblySkipDown("obl", NodePattern.N.withDependent("case|mark", PolarityItemViolations.without))))
    );
    // An 'if' or 'when' clause. It makes 'just' an exception, skips 'easily' in a clause with such
    // an adverbial clause, and skips 'obvious' or 'simple' inside one.
    NodePattern conditionalClause = NodePattern.N.withDependent("mark", NodePattern.N.form("if|when"));
    // 'just' right after a comma or dash, in a clause attached to an imperative or to a modal
    // clause with subject 'you'.
    NodePattern conditionalJust = NodePattern.N.directlyAfter(NodePattern.or(comma, dashes))
      .and(markedNodeMatches("Clause",
                             NodePattern.N.withHead("parataxis|conj", NodePattern.or(imperativeVB.noDependents("conj", NodePattern.N.after("Clause")),
                                                                                     withModal.withDependent("nsubj", you)))));
    // A possibly past-tense root with no subject, auxiliary or copula and no adverbial clause
    // before it, such as 'Just saw this', reads as a status update rather than an instruction.
    var conversationalPastClause = markedNodeMatches("Clause",
                                                  ROOT.potentialPos("VBD").noDependents("cop|aux|aux:pass|nsubj(:pass|:outer)?|csubj(:pass)?")
                                                       .noDependents("advcl", NodePattern.N.beforeHead()))
                                  .trace("possibly past-tense standalone update (just saw this)");
    // 'just' before 'to', 'like', 'so', 'in', 'because', 'imagine' or 'short', after 'like' or
    // 'or', or in a nominal clause without complements, is not an instruction and is not reported.
    NodePattern justExceptions = NodePattern.N.form("just").andOr(
      markedNodeMatches("Clause", NodePattern.or(negationAccentedByJust, conditionalClause, saySynonym)),
      NodePattern.N.directlyBefore(NodePattern.N.form("to|like|so|in|because|imagine|short")),
      NodePattern.N.directlyAfter(NodePattern.N.lemma("like")),
      conditionalJust,
      NodePattern.N.directlyAfter(NodePattern.N.form("or")),
      markedNodeMatches("Clause", NodePattern.N.pos("NN.*").noDependents("i?obj|xcomp|ccomp|obl|advcl")),
      conversationalPastClause
    );
    // 'simple' followed by a colon, a because/since/for clause or a 'reason' phrase comes with an
    // explanation and is not reported.
    NodePattern hasExplanation = NodePattern.or(
      NodePattern.N.withDependent("punct", colon),
      NodePattern.N.withDependent("advcl", NodePattern.N.withDependent("mark", NodePattern.N.form("because|since|for"))),
      NodePattern.N.withDependent("obl", NodePattern.N.lemma("reason"))
    );
    // When 'simple' or 'obvious' has a to-complement, the sentence is reported only if that verb
    // is in this list. So 'it is simple to deploy' is flagged, while a to-complement outside the
    // list is not. 'go' counts unless it takes an adjective, as in 'go wrong'.
    NodePattern actionVerbs = NodePattern.or(
      NodePattern.N.lemma("create|add|delete|remove|play|follow|implement|see|achieve|provide|deploy|write|read" +
                          "|please|manage|crack|remember|remind|test|consume|walk|run|look|catch|set|grasp|understand|use" +
                          "|utilize|invite|keep|get|traverse|clean|profile|debug|execute|stop|launch|start|find|replace|deal|handle|process|edit|copy" +
                          "|integrate|differentiate|solve|share|support|rearrange|return|call|invoke|rename|move|refactor|put|configure|track|do|release" +
                          "|press|control|migrate|develop|encode|decode|decipher|(dis)?(assemble|connect)|interpret|deliver|buy|make|grab|comprehend" +
                          "|maintain|build|compile|analyze|decompose|structure"),
      NodePattern.N.lemma("go").noDependents("xcomp", NodePattern.N.pos("JJ.*")));
    // 'easy to delete by accident' warns the reader rather than dismissing the effort, so it is
    // excluded.
    NodePattern byAccident = NodePattern.or(
      NodePattern.N.withDependent("obl", NodePattern.N.form("accident|chance|mistake").withDependent("case", NodePattern.N.form("by"))),
      NodePattern.N.withDependent("advmod", NodePattern.N.form("accidentally|unintentionally|unwittingly|mistakenly|coincidentally"))
    );

    // In the first branch the modifier must precede its head, a base-form verb other than 'want'
    // or 'wish'. That verb has either no subject and no auxiliary besides 'do', or the subject
    // 'you' outside a condition, and is not an xcomp, not marked by 'to/like/as' and not a
    // past-participle modifier. The correction deletes the word, and when its only dependent is a
    // coordinator, it deletes from that coordinator on. 'You can just build' becomes 'You can
    // build'.
    return
      NodePattern.or(
        justSimplyBasicallyEasily.and(
          possiblyConj(NodePattern.N.beforeHead().withHead("advmod",
            NodePattern.N.pos("VB").noLemma("want|wish")
              // a clause without a subject and without an auxiliary other than "do"
              .andOr(NodePattern.not(possiblyConj(NodePattern.or(
                NodePattern.N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"),
                NodePattern.N.withDependent("cop|aux|aux:pass", NodePattern.N.noLemma("do")))
              )),
                     // or if it's direct addressing of the user
                     possiblyConj(NodePattern.N.withDependent("nsubj", you)
                                    .andNot(PolarityItemViolations.conditionClause)))
              .andNot(possiblyConj(NodePattern.N.withHeadRelation("xcomp")))
              .noDependents("mark", NodePattern.N.form("to|like|as"))
              .andNot(NodePattern.N.withHeadRelation("acl").potentialPos("VBN"))
              .markAs("Clause")))).andOr(
            NodePattern.N.withDependent("cc", NodePattern.N.markAs("CC"))
              .noDependents(NodePattern.not(NodePattern.N.alreadyMarkedAs("CC")))
              .correct(NodeCorrector.replaceNodes(marked("CC"), anchor(), "")),
            NodePattern.N.noDependents().correct(NodeCorrector.replace(""))
          ).includeIntoReport().andOptionally(suggestEnough()).andNot(justExceptions).andNot(
            NodePattern.N.form("easily").and(markedNodeMatches("Clause", NodePattern.N.withDependent("advcl", conditionalClause)))
          ).message("The word '$_'" + FOLLOWING_INSTRUCTION_SUFFIX),
        NodePattern.N.form("clearly").beforeHead().andNot(NodePattern.N.directlyBeforeHead()).andOr(
          CommonPatterns.firstWord.withDependent("punct", comma),
          NodePattern.N.withHead("advmod",
            NodePattern.or(
              NodePattern.N.noPotentialPos("JJ").noDependents("mark", NodePattern.N.form("to")),
              NodePattern.N.potentialPos("JJ").form(
                "superior|inferior|right|(ir)?relevant|erroneous|wrong|false|(in)?correct|illegal|unconstitutional|" +
                "political|inadequate|(in)?sufficient|unacceptable|unsustainable|excessive|inconsistent")
            ))
        ).includeIntoReport().noDependents(not(PUNCT)).and(
          (node, match) -> removeWithSurroundingPunctuation(
            node, node, match)).message("The word '$_'" + REDUNDANT_OBVIOUS_SUFFIX),
        NodePattern.N.form("obviously").beforeHead().andNot(NodePattern.N.directlyBeforeHead()).withHead("advmod",
                                                                          NodePattern.N.noDependents("mark", NodePattern.N.form("to"))
                                                         ).includeIntoReport().noDependents(not(PUNCT)).and(
          (node, match) -> removeWithSurroundingPunctuation(
            node, node, match)).message("The word '$_'" + REDUNDANT_OBVIOUS_SUFFIX),
        NodePattern.N.form("obvious|simple")
          .and(possiblyConj(NodePattern.N.withDependent("cop").noHeadRelation("ccomp").noDependents("mark", NodePattern.N.form("(al)?though"))))
          .andNot(possiblyConj(NodePattern.or(NodePattern.N.withDependent("aux", NodePattern.N.lemma("should|can|might|may")),
                                              hasExplanation)))
           .andOr(
            NodePattern.N.noDependents("csubj|xcomp|ccomp", withToMark),
            NodePattern.N.withDependent("csubj|xcomp|ccomp", withToMark.and(actionVerbs)
              .noDependents("advcl", NodePattern.N.pos("VBG").withDependent("mark", NodePattern.N.form("by")))
              .noDependents("xcomp", NodePattern.N.pos("VBN").withNextSibling(NodePattern.N.pos("VBG").withHeadRelation("advcl")))
              .andNot(byAccident)
            )
          )
          .andNot(NodePattern.N.inFormSequence(1, "past|present|future", "simple"))
          .andNot(NodePattern.N.withDependent("cop").withDependent("expl").noDependents("ccomp|xcomp|csubj", clause))
          .andNot(NodePattern.N.withDependent("cop").and(skipUp("xcomp", possiblySkipDown("cop|aux|aux:pass", NodePattern.N.pos("VBD")))))
          .andNot(possiblySkipDown("csubj|xcomp|ccomp", NodePattern.N.withDependent("obl|nsubj", NodePattern.N.inFormSequence(1, "for|to", "me|us"))))
          .andNot(NodePattern.N.inPhrase(or(negativeClause, possiblyQuestion, conditionalClause)))
          .andNot(NodePattern.N.inSentenceWith(NodePattern.N.lemma("difficult|hard|complex|complicated|sophisticated"))
                    .trace("contrasting"))
          .andNot(NodePattern.N.directlyBefore(NodePattern.N.pos("RB")))
          .noDependents("advmod", NodePattern.N.directlyBeforeHead().noForm("pretty"))
          .message(
            "Avoid using '$_', as you may underestimate the reader\u2019s effort and accidentally sound" +
            " condescending; it\u2019s also often a redundant filler")
          .andOptionally(
            NodePattern.or(
              NodePattern.N.form("obvious").correct(NodeCorrector.replace("clear")),
              NodePattern.N.correct(NodeCorrector.replace("straightforward"))))
          .suggestActions(ActionSuggestion.REPHRASE),
        or(
          NodePattern.N.inFormSequence(1, "everyone|everybody", "knows"),
          NodePattern.N.inFormSequence(2, "we", "all", "know")
        ).reportEverythingTouched().markAs("Know").withDependent("nsubj", NodePattern.N.markAs("Subj")).andOr(
          NodePattern.N.withHeadRelation("advcl").withDependent(
            "mark", NodePattern.N.form("as").directlyBefore("Subj").includeIntoReport()
          ).noDependents(not(PUNCT).afterHead())
            .correct(NodeCorrector.replaceNodes(neighbor("Subj", -1), anchor(), "")),
          NodePattern.N.withDependent(
            "ccomp", NodePattern.N.withPhraseStart(NodePattern.N.directlyAfter("Know"))).andOr(
            NodePattern.N.directlyBefore(NodePattern.N.form("that").withHeadRelation("mark").includeIntoReport())
              .correct(NodeCorrector.replaceNodes(marked("Subj"), neighbor(1), "")),
            NodePattern.N.correct(NodeCorrector.replaceNodes(marked("Subj"), anchor(), ""))
          )
        ).message(EVERYONE_KNOWS_MSG))
        .andNot(insideQuotes)
        // not inside text introduced by a direct-speech clause
        .andNot(NodePattern.custom((Predicate<Node>)n -> n.back().anyMatch(directSpeech.and(EnglishTreePatterns.clause)::matches)));
  }

  /**
   * Adds the 'It’s enough to …' rewrite for 'you can just X' and 'you just need to X'. Any
   * auxiliary other than the marked 'can' blocks the rewrite, and so does an 'or' coordination on
   * the verb.
   */
  private static NodePattern suggestEnough() {
    // Applies only when 'just' modifies a verb with subject 'you' that has the auxiliary lemma
    // 'can', so 'could' too, or is 'need' directly before 'to'. It marks You, Aux and NeedTo for
    // the lambda.
    return NodePattern.N.form("just").withHead("advmod", NodePattern.N
                          .withDependent("nsubj", you.markAs("You"))
                          .andOr(NodePattern.N.withDependent("aux", NodePattern.N.lemma("can").markAs("Aux")),
                                 NodePattern.N.lemma("need").directlyBefore(NodePattern.N.form("to")).markAs("NeedTo"))
                          .noDependents("cop|aux|aux:pass", not(NodePattern.N.alreadyMarkedAs("Aux")))
                          .noDependents("cc", NodePattern.N.form("or")))
      .and((adv, match) -> {
        // You is required by the pattern, so getMarkedNode is used; NeedTo and Aux come from
        // alternatives, so findMarkedNode may return null for them.
        Node you = match.getMarkedNode("You");
        Node need = match.findMarkedNode("NeedTo");
        // 'you just need to X' becomes 'enough to X' by turning 'need' into 'enough' and deleting
        // 'just'. Without 'need', 'just' itself becomes 'enough to', and the 'can' auxiliary is
        // deleted below.
        NodeCorrector corrector = need != null ? NodeCorrector.replace(need, "enough").join(
            NodeCorrector.replace(adv, ""))
                                               : NodeCorrector.replace(adv, "enough to");
        Node aux = match.findMarkedNode("Aux");
        // Without 'need', a missing auxiliary or 'can' counts as present tense, while 'could'
        // makes the suggestion past: 'you could just run it' gives 'it was enough to run it'. With
        // 'need', only the form 'need' counts as present, so 'needed' gives the past form.
        boolean present = need != null ? need.hasForm("need") : aux == null || aux.hasForm("can");
        // With 'can', the auxiliary is deleted. 'you can just run it' becomes 'it’s enough to run
        // it' or 'it is enough to run it': 'you' is replaced, 'can' is removed and 'just' turns
        // into 'enough to'.
        if (aux != null) {
          corrector = corrector.join(NodeCorrector.replace(aux, ""));
        }
        // The head is never null here, because the match requires 'just' to be an advmod of its
        // head. Other 'just/simply/basically/easily' modifiers of the same verb are removed in the
        // same edit and added to the report.
        for (Node a : Objects.requireNonNull(adv.head()).findDependents("advmod")) {
          if (a != adv && justSimplyBasicallyEasily.matches(a)) {
            corrector = corrector.join(NodeCorrector.replace(a, ""));
            match = match.withReportedNode(a);
          }
        }
        // Present-tense matches get the contracted 'it’s' when contractions are suggested.
        // Past-tense matches always get the full form below, because 'it was' has no contraction
        // here. Both suggestions can be added when both parameters match.
        if (present && suggestContractedForms.matches(adv)) {
          match = match.withCorrector(corrector.join(NodeCorrector.replace(you, "it\u2019s")));
        }
        // For 'you just needed to restart', 'needed' is not the form 'need', so present is false,
        // and the only suggestion is 'it was enough to restart'.
        if (!present || suggestFullForms.matches(adv)) {
          match = match.withCorrector(corrector.join(NodeCorrector.replace(you, "it " + (present ? "is" : "was"))));
        }
        // The 'just' node is reported last, after any extra modifiers, so every removed word is
        // highlighted.
        return match.withReportedNode(adv);
      });
  }

}
