/*
 * Builds the English grammar checks as tree patterns over a dependency parse: each private factory
 * combines NodePattern matchers on part-of-speech tags, dependency relations, lemmas and word
 * forms, then attaches messages and correctors. rules() wraps these patterns, along with rules
 * built by other classes, into PatternRule objects that carry descriptions and examples.
 * priorityRules() returns a separate list holding only the word-separation rule. Many patterns tag
 * nodes with names such as "Subj", "Verb" or "Prep" while matching. Custom callbacks later read
 * those marks from the match to compute inflected suggestions, so each mark must be set earlier in
 * the same chain than the callback that reads it. A few patterns, such as endsWithS,
 * removePluralInProperName and withWill, are fields shared by several factories.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.TreeMigration;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import java.util.List;

import one.util.streamex.StreamEx;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

public class GrammarRules {
  /**
   * Message texts used both in the examples passed to rules() and in the .message(...) calls of
   * the patterns, so the example output matches what the pattern reports.
   */
  private static final String CONDITIONAL_ISSUES_MESSAGE = "Consider using the present tense in a conditional clause";
  private static final String SECOND_CONDITIONAL_ISSUES_MESSAGE = "Consider using Past Simple in a hypothetical condition";
  private static final String THIRD_CONDITIONAL_ISSUES_MESSAGE = "Consider using Past Perfect in an expired condition";
  private static final String AUXILIARY_VERB_MISSING = "Is the auxiliary verb missing?";
  private static final String WHAT_WHICH_CONFUSION = "Use 'which' to refer to an option from a limited list";
  private static final String AGREEMENT_MESSAGE = "Subject-verb agreement seems to be violated";
  private static final String LETS_MESSAGE = "Did you mean \"let\u2019s\", as in \"let us\"?";
  private static final String UNMATCHED_APOSTROPHE_MESSAGE = "Unmatched apostrophe?";
  /**
   * Public, unlike the neighbouring messages, so code outside this class can refer to it.
   */
  public static final String WHAT_THAT_CONFUSION = "Avoid using 'what' as a relative pronoun in clauses that modify a noun or pronoun";
  private static final String FUTURE_IN_SUBORDINATE_MESSAGE = "In subordinate clauses, use present tense to refer to the future";
  private static final String DID_YOU_FORGET_THE_IT_SUBJECT = "Did you forget the 'it' subject?";
  private static final String HOW_WHAT_LOOK_LIKE_CONFUSION = "'Look like what' or 'look how'?";
  private static final String PHRASE_REPETITION_MSG = "Did you accidentally repeat a phrase?";
  private static final String THAT_WITH_PREPOSITION_MSG = "Use 'which' or move the preposition to the end of the relative clause";
  /**
   * Walks the tokens from the node's phrase start towards its phrase end and fails if any of them
   * is a comma. missingSubject uses it so the fronted oblique phrase it inspects is a single
   * comma-free chunk.
   */
  private static final NodePattern noCommasInside = custom(n -> n.phraseStart().nextUntil(n.phraseEnd())
    .noneMatch(CommonPatterns.comma::matches));
  private static final String FORGET_SUBJECT_MSG = "Did you forget the subject?";
  /**
   * Lemma "disease" or "law", unless the named-entity labeller tagged the word as a person. Used
   * for compounds named after a person, as in "Alzheimer disease".
   */
  private static final NodePattern diseaseLaw = N.lemma("disease|law").noLabel("PERSON");
  /**
   * Prepositions and adverbs that anchor "born" to a specific place or time, such as "in" or
   * "near". isBorn requires one of them.
   */
  private static final NodePattern bornWhere = N.form("before|after|in|at|near|next");

  /**
   * Kept as a list of its own so callers can run word separation apart from the main rules() list.
   */
  static List<PatternRule> priorityRules() {
    return List.of(
      WordSeparation.rule()
    );
  }

  /**
   * StreamEx.of takes the first group of rules, .append adds the list from WordOrder.rules(), and
   * the second .append adds the rest. The resulting list keeps exactly the order written here.
   */
  static List<PatternRule> rules() {
    return StreamEx.of(
      new PatternRule("Grammar.WORD_REPETITION",
                      "Word or phrase repetition",
                      "Reports two consecutive same words or phrases, which is likely a mistake.",
                      null, repetition(),
                      new Example("I wonder if this <b>repetition repetition</b> is fine.", "Did you accidentally repeat 'repetition'?",
                                  "I wonder if this <b>repetition</b> is fine."),
                      new Example("No, it <b>is not is not</b>.", PHRASE_REPETITION_MSG, "No, it <b>is not</b>.")
      ),
      new PatternRule("Grammar.POSSESSIVE_ISSUES",
                      "Possessive apostrophe issues",
                      "Check missing or incorrect possessive apostrophe.",
                      "https://en.wikipedia.org/wiki/English_possessive", possessiveIssues(),
                      new Example("We reduced the number of <b>index\u2019</b> operations", UNMATCHED_APOSTROPHE_MESSAGE,
                                  "We reduced the number of <b>index</b> operations",
                                  "We reduced the number of <b>index\u2019s</b> operations")
      ),
      new PatternRule("Grammar.QUANTIFIER_NOUN_COMPATIBILITY",
                      "Quantifier-noun compatibility",
                      "Use 'few'/'many' with countable nouns, 'little'/'much' with uncountable nouns, " +
                      "plural after 'a lot of' and alike.",
                      "https://www.oxfordlearnersdictionaries.com/grammar/online-grammar/quantifiers-more-less-and-fewer",
                      QuantifierNounCompatibility.pattern(),
                      new Example("I have read <b>much</b> books since last month", "Use 'many' with plural nouns like 'books'",
                                  "I have read <b>many</b> books since last month"),
                      new Example("The <b>fewest</b> number of people from 56 to 65 years old works in technology.",
                                  "Use 'lowest' with singular nouns like 'number'",
                                  "The <b>lowest</b> number of people from 56 to 65 years old works in technology.")
      ),
      new PatternRule("Grammar.CLAUSE_NEGATION",
                      "Incorrect sentence negation",
                      "Sentences are commonly negated by putting 'not' after the first auxiliary or modal verb.",
                      "https://dictionary.cambridge.org/grammar/british-grammar/negation_2",
                      clauseNegation(),
                      new Example("The <b>entity not exists</b>", AUXILIARY_VERB_MISSING,
                                  "The entity <b>does not exist</b>", "The entity <b>doesn\u2019t exist</b>")),
      AuxMainVerbForm.rule(),
      new PatternRule("Grammar.SUBJECT_VERB_AGREEMENT",
                      "Subject-verb agreement",
                      "The subject should agree with the predicate in number and person.",
                      "https://writing.wisc.edu/handbook/grammarpunct/subjectverb/",
                      SubjectVerbAgreement.errorPattern,
                      new Example("<b>This feature take</b> months to develop.", AGREEMENT_MESSAGE,
                                  "<b>This feature takes</b> months to develop.", "<b>These features take</b> months to develop.")))
      .append(WordOrder.rules())
      .append(
        new PatternRule("Grammar.TO_FINITE",
                        "Non-infinitive verbs after 'to'",
                        "'to' requires the base verb form after it.",
                        null, ClausalComplements.toFinite(),
                        new Example("To <b>made</b> mistakes is human.", "'to' requires a base verb form",
                                    "To <b>make</b> mistakes is human.")),
        ClausalComplements.gerundVsInfinitive(),
        AdverbAdjectiveConfusion.rule(),
        PolarityItemViolations.rule(),
        PluralsInCompounds.rule(),
        TenseAdverbials.tenseAdverbials(),
        new PatternRule("Grammar.SINCE_X_TO_Y",
                        "'Since' used for time intervals",
        "<i>Since</i> used for time intervals instead of <i>from</i>.",
                        "https://blog.harwardcommunications.com/2017/09/21/how-to-use-since/",
                        sinceCDtoCD(), new Example("The diagram demonstrates how the situation changed <b>since</b> 1998 to 1999.", "Use 'from' because the time period is finished",
                                              "The diagram demonstrates how the situation changed <b>from</b> 1998 to 1999.")
      ),
      new PatternRule("Grammar.LETS_CONFUSION",
                      "Let\u2019s vs. Lets",
                      "Checks whether <i>let\u2019s</i> is confused with <i>lets</i>.",
                      "https://www.sarahtownsendeditorial.co.uk/2019/02/lets-vs-lets-simple-tips-to-remember-the-difference/",
                      letsConfusion(),
                      new Example("<b>Lets</b> discuss it further", LETS_MESSAGE, "<b>Let\u2019s</b> discuss it further")),
        new PatternRule("Grammar.MISSING_SUBJECT",
                        "Missing subject",
                        "Check whether the sentence subject is missing.",
                        "http://guidetogrammar.org/grammar/subjects.htm",
                        missingSubject(),
                        new Example("<b>Seems</b> that everything\u2019s fine", DID_YOU_FORGET_THE_IT_SUBJECT,
                                    "<b>It seems</b> that everything\u2019s fine"))
          .ignoreCrazyParses(),
      Adjectives.unexpectedAdjectiveRule(),
      new PatternRule("Grammar.COMPARATIVE_SUPERLATIVE",
                      "Comparative and superlative forms",
                      "Adjectives and adverbs can have comparative or superlative forms.\nComparative forms are used to show change or make comparisons.\nSuperlative forms describe an object which is at the upper or lower limit of a quality.\n<p>\nShort adjectives form comparative and superlative forms by inflection (e.g., adding '-er').\nLong adjectives do that by adding modifiers like <i>more</i> or <i>most</i>.\nSuch modifiers should not be combined with inflectional comparative and superlative forms.",
                      "https://www.ef.com/wwen/english-resources/english-grammar/comparative-and-superlative/",
                      ComparativeSuperlative.pattern(),
                      new Example("Kyoto is a <b>more</b> older city", "'more' should not be used with a comparative adjective",
                                  "Kyoto is an<b> </b>older city", "Kyoto is a <b>much</b> older city")),
      Articles.rule(),
      UnexpectedVerb.rule(),
      new PatternRule("Grammar.TAG_QUESTION_ISSUES", "Tag question issues",
                      "Tag questions should be formed correctly, shouldn\u2019t they? " +
                      "The verb and the pronoun should agree with the preceding text, positive statements should go with negative tags and vice versa.",
                      "https://www.englishclub.com/grammar/tag-questions.htm",
                      TagQuestions.pattern(),
                      new Example("You\u2019re going there, <b>don\u2019t</b> you?", "Mismatched tag question verb?",
                                  "You\u2019re going there, <b>aren\u2019t</b> you?")),
      PrepositionIssues.grammarRule(),
      new PatternRule("Grammar.QUESTION_WORD_CONFUSION",
                      "Question word confusion",
                      """
                      <i>Which of</i> should be used instead of <i>what of</i> when choosing from a limited number of options.
                      <p>
                      Use <i>How does he look?</i> if a general adjective is expected
                      and <i>What does it look like?</i> if a more precise description is necessary.
                      """,
                      "https://www.learnenglish.de/mistakes/whichvswhat.html",
                      NodePattern.or(whatOfConfusion(), howWhatLookLikeConfusion()),
                      new Example("<b>What</b> of these functions is unused?", WHAT_WHICH_CONFUSION,
                                  "<b>Which</b> of these functions is unused?"),
                      new Example("<b>How</b> does this process look <b>like</b>?", HOW_WHAT_LOOK_LIKE_CONFUSION,
                                  "<b>What</b> does this process look like?", "<b>How</b> does this process look?")),
      new PatternRule("Grammar.CONDITIONAL_ISSUES",
                      "Conditional issues",
                      "'will' and 'would' should not be used in 'if' clauses.",
                      "https://www.englishclub.com/grammar/verbs-conditional.htm",
                      conditional(),
                      new Example("If it <b>will rain</b>, mushrooms grow faster.", CONDITIONAL_ISSUES_MESSAGE, "If it <b>rains</b>, mushrooms grow faster."),
                      new Example("If it <b>will rain</b> tomorrow, we won\u2019t go swimming.", CONDITIONAL_ISSUES_MESSAGE, "If it <b>rains</b> tomorrow, we won\u2019t go swimming."),
                      new Example("If I <b>would win</b> a lottery, I would buy a car.", SECOND_CONDITIONAL_ISSUES_MESSAGE, "If I <b>won</b> a lottery, I would buy a car."),
                      new Example("If it <b>would have</b> rained yesterday, I would have stayed at home", THIRD_CONDITIONAL_ISSUES_MESSAGE, "If it <b>had</b> rained yesterday, I would have stayed at home")
      ),
      new PatternRule("Grammar.TENSE_IN_DEPENDENT_CLAUSES",
                      "Tense issues in dependent clauses",
                      "Make sure that the tense in the dependent clause aligns with the tense used in the main clause.",
                      "https://byjus.com/english/sequence-of-tenses/",
                      NodePattern.or(temporalClauses(), universalRelativeClause(), sequenceOfTenses()),
                      new Example("I will call you when dinner <b>will be</b> ready.", FUTURE_IN_SUBORDINATE_MESSAGE, "I will call you when dinner <b>is</b> ready."),
                      new Example("I will call you as soon as I <b>will</b> get to the office.", FUTURE_IN_SUBORDINATE_MESSAGE, "I will call you as soon as I <b>get</b> to the office."),
                      new Example("They <i>were</i> both well aware of <b>what\u2019s</b> going on in the family.", PAST_TENSE_SEQUENCE_MSG, "They <i>were</i> both well aware of <b>what was</b> going on in the family.")
      ),
      new PatternRule("Grammar.UNEXPECTED_TENSE",
                      "Verb tense issues",
                      "Various cases when verb tense doesn\u2019t fit the context.", null,
                      isBorn(),
                      new Example("I <b>am</b> <i>born</i> in Dresden.", "When talking about the past, use 'was born'", "I <b>was</b> born in Dresden.")
      ),
      ClausalComplements.missingInfinitiveTo(),
      MissingVerb.pattern(),
      new PatternRule("Grammar.MISSING_OBJECT",
                      "Missing object",
                      "Some verbs (called transitive) require a direct object: a pronoun or a noun phrase after them.",
                      "http://guidetogrammar.org/grammar/objects.htm",
                      missingObject(),
                      new Example("We plan to <b>use</b> for other languages as well.",
                                  "Did you forget the object of 'use'?",
                                  "We plan to use <b>it</b> for other languages as well.",
                                  "We plan to <b>use other</b> languages as well.")),
      Adjectives.adjectivePosition(),
      new PatternRule("Grammar.RELATIVE_PRONOUN_CONFUSION",
                      "Incorrect relative pronoun choice",
                      "<i>What</i> should not be used as a relative pronoun when the modified noun is present. " +
                      "Unlike <i>which</i>, one cannot use 'that' as a relative pronoun when a preposition " +
                      "immediately precedes it.",
                      "https://learnenglish.britishcouncil.org/grammar/english-grammar-reference/relative-pronouns-relative-clauses",
                      NodePattern.or(whatThat(), thatWithPreposition()),
                      new Example("This is <i>all </i><b>what</b> you need to know.", WHAT_THAT_CONFUSION,
                                  "This is <b>all</b> you need to know.", "This is <b>all that</b> you need to know."),
                      new Example("The building <b>in that</b><i> I live</i> is very old.", THAT_WITH_PREPOSITION_MSG,
                                  "The building <b>that</b><i> I live</i> in is very old.", "The building <b>in which</b><i> I live<i> is very old.")
      ),
      PronounForm.grammarRule()
    ).toList();
  }

  private static NodePattern isBorn() {
    // Either an oblique with a bornWhere preposition ("in Dresden"), or an adverbial modifier that
    // is "far from" or a bornWhere word on its own.
    var withSpecificTimePlace =
      or(N.withDependent("obl", N.withDependent("case", bornWhere)),
         N.withDependent("advmod", or(N.inFormSequence(0, "far", "from"),
                                      bornWhere)));
    // "born" must have a passive auxiliary "be" tagged VBZ or VBP, marked "Be", and a passive
    // subject, marked "Subj". The callback below needs both marks.
    return
      N.form("born").withDependent("aux:pass", N.lemma("be").pos("VB[ZP]").markAs("Be")).withDependent("nsubj:pass", N.markAs("Subj"))
        .and(withSpecificTimePlace)
        .noDependents("obl:tmod", N.beforeHead())
        .includeIntoReport(ReportingKind.Hover)
        .and(NodePattern.custom((born, match) -> {
          var past = VerbInflectionNumber.from(born, match.getMarkedNode("Subj")).past(true).inflectBe();
          Node be = match.getMarkedNode("Be");
          String space = EnglishTreePatterns.startsWithApostrophe.matches(be) ? " " : "";
          return match.withCorrector(NodeCorrector.replace(be, space + past))
            .withMessage("When talking about the past, use '" + past + " born'");
        }));
  }

  /**
   * Three alternatives: "lets" used where "let’s" (let us) fits; "let’s us", which duplicates the
   * "us"; and "let’s" written where a singular subject needs the verb "lets".
   */
  private static NodePattern letsConfusion() {
    // The start of a verb phrase: a base-form verb, or an adverb or determiner that either depends
    // on a base verb or is directly followed by a sibling base verb in an xcomp relation.
    NodePattern vpStart = or(N.pos("VB"),
                             N.pos("RB|DT").andOr(N.withHead(N.pos("VB")),
                                                  N.withNextSibling(N.pos("VB").withHeadRelation("xcomp"))));

    // The context of an imperative "let": no subject of any kind, no coordinating conjunction
    // after it, not a conjunct or apposition of a clause that has a subject, and not part of a
    // compound. "He lets us go" has a subject, so it never matches.
    NodePattern letUsContext = N
      .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
      .noDependents("cc", N.afterHead())
      .andNot(N.withHead("conj|appos", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")))
      .noHeadRelation("compound");

    // In the second branch, the two separate correct calls are two alternative suggestions.
    // Removing the token after the anchor leaves "let us", and removing "us" leaves "let’s". The
    // third branch replaces the anchor and the next token together with "lets" or "let", and only
    // when the subject is singular and not the end of a person's name.
    return or(
      N.form("lets").and(letUsContext).directlyBefore(vpStart).correct(NodeCorrector.replace("let\u2019s")).message(LETS_MESSAGE),
      EnglishTreePatterns.letS.withNeighbor(2, N.form("us")).withNeighbor(3, vpStart).and(letUsContext)
        .correct(NodeCorrector.replace(NodePointer.neighbor(1), ""))
        .correct(NodeCorrector.replace(NodePointer.neighbor(2), ""))
        .message(LETS_MESSAGE),
      EnglishTreePatterns.letS.reportEverythingTouched()
        .andNot(N.directlyAfter(PUNCT))
        .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?",
                       custom(n -> SubjectVerbAgreement.subjectNumber(n, n.head()) == Number.singular).andNot(CommonPatterns.personMentionEnd))
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "lets", "let"))
        .message("Did you mean third-person singular \"lets\"?")
    );
  }

  /**
   * Two alternatives: a word repeated right after itself, and a repeated multi-word phrase. Each
   * has its own exemptions for common intentional repeats.
   */
  private static NodePattern repetition() {
    // Exempts a repeated phrase that starts with "as" when the token three places ahead is an
    // adjectival modifier or the token four places ahead is a verb or modal.
    NodePattern allowedAsX = or(N.withNeighbor(3, N.withHeadRelation("amod")), N.withNeighbor(4, N.pos("VB.*|MD")));

    // Exempts an adjective whose neighbour three tokens ahead is an "as" that marks a clause and
    // comes before its head.
    NodePattern allowedXAs = N.pos("JJ.*").withNeighbor(3, N.form("as").beforeHead().withHeadRelation("mark"));

    // A lowercase word right after a capitalised word, followed by a comma or closing parenthesis
    // and preceded two tokens back by a comma or opening parenthesis. In "(List list)" the pair
    // would otherwise count as a case-insensitive repetition, so this shape is skipped as a code
    // parameter.
    NodePattern javaParameter = N.formCaseSensitive("[a-z]+").directlyAfter(N.formCaseSensitive("[A-Z][a-z]*"))
      .directlyBefore(or(CommonPatterns.comma, CommonPatterns.closingParen))
      .withNeighbor(-2, or(CommonPatterns.comma, CommonPatterns.openingParen));

    // The lambda accepts a repeated word only when the parse links the two copies in a way that
    // points to an accidental duplicate. The copies may share a relation, both be determiners, or
    // have the first as dep or goeswith. The second may also depend on the first as a complement,
    // conjunct or parataxis, or the first on the second as compound or goeswith. Adverbs,
    // interjections, capitalised mid-sentence words and words next to quotation marks are excluded
    // afterwards.
    return or(
      CommonPatterns.repeatedWord((n1, n2) ->
                                    n1.headRelation().equalsIgnoreCase(n2.headRelation())
                                    || n1.headRelation().startsWith("det") && n2.headRelation().startsWith("det")
                                    || n1.headRelation().equals("dep")
                                    || n1.headRelation().equals("goeswith")
                                    || n2.head() == n1 && n2.hasHeadRelation("ccomp|xcomp|conj|parataxis")
                                    || n1.head() == n2 && n1.hasHeadRelation("compound|goeswith")
      )
        .andNot(CommonPatterns.capitalizedMiddle)
        .noPos("RB|UH")
        .andNot(javaParameter)
        .andNot(N.directlyBefore(EnglishTreePatterns.quotations))
        .andNot(N.withNeighbor(-2, EnglishTreePatterns.quotations))
        .message("Did you accidentally repeat '$_'?"),
      CommonPatterns.repeatedPhrase().noPos("CC").andNot(N.directlyBefore(N.pos("CC"))).noPos("CD").andNot(N.form("as").and(allowedAsX))
        .andNot(allowedXAs)
        .andNot(N.withNeighbor(2, N.markAs("RepStart")).withDependent("nmod", N.alreadyMarkedAs("RepStart")))
        .andNot(N.directlyAfter(N.form("if|when")))
        .message(PHRASE_REPETITION_MSG)
    );
  }


  /**
   * Three alternatives: "looks", "seems" or "sounds" with no subject or expletive and no following
   * "like"; a copular adjective clause whose only possible subject is a fronted prepositional
   * phrase; and an "and" or "but" glued to a contracted auxiliary. A final filter drops matches
   * that have a dependent before the head next to an apostrophe or quote.
   */
  private static NodePattern missingSubject() {
    return or(
      StyleRules.looksSeemsSounds
        .noDependents("nsubj.*|expl").andNot(StyleRules.beforeLike).message(DID_YOU_FORGET_THE_IT_SUBJECT),
      N.pos("JJ.*").withDependent("cop", N.beforeHead().noDependents()
                                  .withPrevSibling(N.withHeadRelation("obl|nsubj").inCloudTree()
                                                     .withDependent("case", N.beforeHead().noForm("as|after").markAs("Prep"))
                                                     .noDependents("acl(:relcl)?|appos")
                                                     .noDependents("compound", or(N.before("Prep"), N.withNextSibling(N.withHeadRelation("amod"))))
                                                     .andNot(Questions.whPhrase)
                                                     .and(noCommasInside)
                                                     .markAs("Obl"))
                                  .andOr(N.form("is|was").includeIntoReport().and(EnglishTreePatterns.ensureWordBefore("it"))
                                           .message(DID_YOU_FORGET_THE_IT_SUBJECT),
                                         N.form("are|were").includeIntoReport().and(EnglishTreePatterns.ensureWordBefore("they"))
                                           .message(FORGET_SUBJECT_MSG)))
        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl",
                      not(N.alreadyMarkedAs("Obl")).andNot(N.afterHead().withHeadRelation("csubj")))
        .trace("missing cop subject after obl"),
      EnglishTreePatterns.withoutSubject.withDependent("aux",
                                   N.inFormSequence(1, "and|but", "['\u2019`\u2018](ll|ve|d)")
                                     .noSpaceBefore()
                                     .correct(NodeCorrector.insertBefore(" I"))
                                     .correct(NodeCorrector.insertBefore(" we"))
                                     .message(FORGET_SUBJECT_MSG))
    ).noDependents(".*", N.beforeHead().andOr(EnglishTreePatterns.beforeAposOrQuote, EnglishTreePatterns.afterAposOrQuote));
  }


  /**
   * Reports a transitive verb with no object and suggests inserting " it" after it. When the verb
   * is directly followed by a preposition that introduces a noun attached to it, a second
   * suggestion deletes that preposition: "use for other languages" becomes "use it for other
   * languages" or "use other languages".
   */
  private static NodePattern missingObject() {
    // An oblique that may really be an object: it has no preposition at all, or its preposition
    // comes after its compound modifier, so the parser probably took the wrong word as the marker.
    NodePattern objMisparsedAsObl = N.withHeadRelation("obl")
      .andOr(N.noDependents("case"),
             N.withDependent("compound", N.markAs("Compound")).withDependent("case", N.after("Compound")));

    // A word the tagger thinks could be a gerund or noun, even if it chose another tag.
    NodePattern couldBeObj = N.potentialPos("VBG|NN.*");

    // A subordinate clause whose only pre-head dependents are adverbs, and whose head could be a
    // noun or gerund, alone or right after a possible adjective or participle. Such a clause may
    // be a misparsed object.
    NodePattern objMisparsedAsSubclause = N.noDependents(N.beforeHead().noHeadRelation("advmod"))
      .andOr(couldBeObj,
             N.potentialPos("JJ|VBN").directlyBefore(couldBeObj));

    // A root whose subject sits right before it and could be a verb. The parse may have swapped
    // the roles, so the supposed verb could be the object.
    NodePattern objMisparsedAsPredicate = ROOT.withDependent("nsubj", N.directlyBeforeHead().potentialPos("VB.*"));

    NodePattern misparsedCcomp = Questions.whPhrase.withDependent("acl:relcl");

    NodePattern whObject = Questions.whPhrase.withHeadRelation("obj");

    // Scans the tokens before the candidate for a wh-phrase that is an object. "What did you use?"
    // has its object fronted, so nothing is missing.
    NodePattern longDistanceObject = custom(n -> n.back().anyMatch(whObject::matches));

    NodePattern misparsedRelcl = N.withDependent("obl", N.beforeHead().pos("NN.*").withDependent("det"));

    // An object in quotation marks that is attached as a modifier or complement, or a complement
    // clause with nothing after its head that is followed by a quoted sibling.
    NodePattern objInQuotes = or(
      N.withDependent("advmod|xcomp|ccomp", CommonPatterns.insideQuotes.afterHead()),
      N.withHeadRelation("ccomp").noDependents(N.afterHead()).withNextSibling(CommonPatterns.insideQuotes.afterHead()));

    // Candidates are complement or parataxis clauses, roots that are neither nouns nor possible
    // adjectives, and xcomp verbs under a head that is not an adjective or gerund, including their
    // conjuncts. They must have at least one dependent that is not punctuation and no object,
    // passive, copula, conjunct or flat-name dependents. EnglishValences::needsObject then limits
    // the list to verbs that require an object.
    return CommonPatterns.possiblyConj(or(N.withHeadRelation("ccomp|parataxis"),
                                          ROOT.noPos("NN.*").noPotentialPos("JJ"),
                                          N.withHead("xcomp", N.noPos("JJ.*|VBG"))))
      .noDependents("nsubj:pass|aux:pass|cop|conj|i?obj|flat|goeswith|list")
      .noDependents("obl", or(objMisparsedAsObl, misparsedCcomp))
      .noDependents("xcomp|advcl", or(objMisparsedAsSubclause,
                                      N.withDependent("mark", CommonPatterns.firstChildPhrase.and(CommonPatterns.quotedWord))))
      .withDependent(".*", not(PUNCT))
      .andNot(objMisparsedAsPredicate)
      .noPos("VBN")
      .andNot(N.pos("VBG").noDependents("cop|aux|aux:pass"))
      .andNot(N.withPrevSibling(Questions.whPhrase.withHeadRelation("i?obj")))
      .noHeadRelation("conj")
      .andNot(N.withHeadRelation("xcomp").potentialPos("JJ.*"))
      .noDependents("nsubj", Questions.whPhrase.pos("NNS?"))
      .andNot(N.withPrevSibling(N.withHead("nsubj", N.withDependent("i?obj", Questions.whPhrase.pos("NNS?")))))
      .withOnlyDependents(N.pos(".*"))
      .andNot(N.inPhrase(or(N.withHeadRelation("acl:relcl|advcl"), Questions.question)))
      .andNot(N.directlyBefore(or(CommonPatterns.colon, N.form("all"), CommonPatterns.capitalizedMiddle)))
      .andNot(EnglishTreePatterns.withToMark.pos("VB").withHeadRelation("ccomp"))
      .andNot(N.inLocalTree()
                .markAs("Verb")
                .andOr(N.withDependent("obl", objMisparsedAsObl.withPhraseStart(N.directlyAfter("Verb"))),
                       N.directlyBefore(N.inPhrase(N.pos("NN.*").withHeadRelation("nsubj.*|i?obj")))))
      .andNot(CommonPatterns.lastToken)
      .andNot(SemiModal.possiblyModalNeed)
      .and(EnglishValences::needsObject)
      .andNot(EnglishTreePatterns.verbsMissingNounPosTags.andOr(CommonPatterns.firstWord.withDependent("nmod"), N.withDependent("amod")))
      .andNot(N.inFormSequence(0, "rename", "refactoring"))
      .andNot(objInQuotes)
      .andNot(longDistanceObject)
      .andNot(misparsedRelcl)
      .andNot(CommonPatterns.capitalizedMiddle)
      .includeIntoReport()
      .correct(NodeCorrector.insertAfter(" it"))
      .andOptionally(N.markAs("Verb").directlyBefore(N.withHead("case",
                                                                N.pos("NN.*").noPos("RB.*").withHead("obl", N.alreadyMarkedAs("Verb")))
                                                       .correct(NodeCorrector.replace(""))))
      .message("Did you forget the object of '$_'?");

  }

  /**
   * Flags "not" placed straight before a lexical verb with no auxiliary, as in "The entity not
   * exists", and builds do/have/be suggestions that agree with the subject. The verb can be a root
   * with a subject, or a subjectless parataxis or acl clause under a bare noun root, which then
   * serves as the subject. "File not found"-style phrases, where "found" has no dependents after
   * it and no subject other than the word before "not", are excluded.
   */
  private static NodePattern clauseNegation() {
    return
      N.form("not").includeIntoReport()
        .withHead("advmod", N.pos("VB[ZDN]?").includeIntoReport().markAs("Verb").noLemma("be")
          .noDependents("cop|aux|aux:pass", N)
          .andOr(ROOT.withDependent("nsubj.*", N.markAs("Subj")),
                 N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").withHead("parataxis|acl",
                                                                             ROOT.pos("NN").noDependents("nsubj.*|cop|det").markAs("Subj")))
          .andNot(N.form("found").directlyAfter(N.form("not").directlyAfter(N.markAs("Something")))
                    .noDependents("nsubj", not(N.alreadyMarkedAs("Something")))
                    .noDependents(".*", N.afterHead().andNot(PUNCT)))
          .noMatchUntil("Subj", PUNCT)  // we want to avoid taking punctuation into the range
          .andOptionally(N.pos("VB").includeIntoReport()))
        .andNot(Number.mistypedClauseNegation)
        .between("Subj", "Verb")
        .message(AUXILIARY_VERB_MISSING)
        .directlyAfter(N.includeIntoReport())
        .and((not, match) -> {
          // Both marks were set by the pattern above: "Verb" on the head of "not", and "Subj"
          // either on the root's subject or on the noun root.
          Node verb = match.getMarkedNode("Verb");
          Node subj = match.getMarkedNode("Subj");
          String doForm = VerbInflectionNumber.inflectDo(verb, subj);
          String haveForm = VerbInflectionNumber.inflectHave(verb, subj);
          String beFormPresent = VerbInflectionNumber.from(verb, subj).past(false).inflectBe();
          String beFormPast = VerbInflectionNumber.from(verb, subj).past(true).inflectBe();

          // Each setting gates its own family of suggestions. If both hold, full and contracted
          // forms are offered side by side.
          boolean contracted = EnglishParameters.suggestContractedForms.matches(subj);
          boolean full = EnglishParameters.suggestFullForms.matches(subj);

          // Inflects the verb to its base form, so "exists" becomes "exist" once "does" is
          // inserted.
          NodeCorrector toBase = NodeCorrector.inflect(verb, "VB.*", "VB");
          if (verb.hasPos("JJ")) {
            // Relieved I'm not late

            match = match.withCorrector(NodeCorrector.insertBefore(not, beFormPresent + " "));
          }

          if (verb.hasPos("VBN") && (!verb.hasDependent("obj") || subj.hasHeadRelation("nsubj:pass"))) {
            // Unfortunately I am not <forced> to leave / Nobody had not been <told>

            if (full) {
              match = match.withCorrector(NodeCorrector.insertBefore(not, beFormPresent + " "))
                .withCorrector(NodeCorrector.insertBefore(not, beFormPast + " "))
                .withCorrector(NodeCorrector.insertBefore(not, haveForm + " ").join(NodeCorrector.insertAfter(not, " been")));
            }
            // The contracted versions replace "not" itself, giving for example "isn’t", "wasn’t"
            // or "hasn’t been".
            if (contracted) {
              match =
                match.withCorrector(NodeCorrector.replace(not, beFormPresent + "n\u2019t", beFormPast + "n\u2019t", haveForm + "n\u2019t been"));
            }
          }

          // Do-support is skipped for passive subjects. For "The entity not exists", doForm is
          // "does" and toBase turns "exists" into "exist", which gives "does not exist". This
          // matches the rule's example.
          if (full && !subj.hasHeadRelation("nsubj:pass")) {
            // The entity not sounds familiar => The entity does not sound familiar
            match = match.withCorrector(NodeCorrector.insertBefore(not, doForm + " ").join(toBase));
            if (verb.hasPos("VBN")) {
              // I not did <go>? / I not have been <blaming> you
              match = match.withCorrector(NodeCorrector.insertBefore(not, haveForm + " "));
            }
          }
          // Same as the branch above, but "not" is replaced with the contracted form, so the
          // example becomes "doesn’t exist". For a past participle, "haven’t" or "hasn’t" is
          // offered as well.
          if (contracted && !subj.hasHeadRelation("nsubj:pass")) {
            // Don\u2019t you give <up>? / Don\u2019t you have been <blaming> ...? / Doesn\u2019t anybody reports?
            match = match.withCorrector(NodeCorrector.replace(not, doForm + "n\u2019t").join(toBase));
            if (verb.hasPos("VBN")) {
              match = match.withCorrector(NodeCorrector.replace(not, haveForm + "n\u2019t"));
            }
          }
          return match;
        });
  }

  /**
   * Any word of at least two characters that ends in "s".
   */
  final static NodePattern endsWithS = N.form(".+s");

  /**
   * Drops the final character, which the callers ensure is the "s" matched by endsWithS, and asks
   * the tagger whether the rest is a proper noun. If so, it suggests that stem plus "’s", as in
   * "Valentines" to "Valentine’s". Otherwise it returns null, which rejects the match.
   */
  final static NodePattern removePluralInProperName = custom((node, match) -> {
    String sgName = node.form().substring(0, node.form().length() - 1);
    if (!node.tree().treeSupport().tagToken(sgName).hasPos("NNP")) return null;
    return match.withCorrector(
      NodeCorrector.replace(node, sgName).join(NodeCorrector.insertAfter(node, "\u2019s")));
  });

  /**
   * Collects three kinds of possessive errors: a stray apostrophe after a noun, a possessor
   * written without any apostrophe, and "’s" added to a regular plural. Each has its own message
   * and correctors.
   */
  private static NodePattern possessiveIssues() {
    // correct only if there\u2019s no trailing non-space character
    NodePattern noTrailingWs = N.noSpaceAfter();

    // Matches a token that is only an apostrophe, in any of its typographic variants.
    NodePattern anyApostrophe = EnglishTreePatterns.onlyApos;

    // Correct\s:
    // 1) Sam ' => Sam\u2019s
    // 2) Sams' => Sams\u2019
    NodeCorrector.Relative insertApostropheS = NodeCorrector.insertAfter(NodePointer.anchor(), "\u2019s");
    // Always offers "’s" after the anchor. For words that end in "s", the optional branch also
    // offers a bare "’" as a second suggestion.
    NodePattern fixSingularPossessor = N.andOptionally(endsWithS.correct(NodeCorrector.insertAfter("\u2019")))
      .correct(insertApostropheS);

    // Turns a plural possessor into the singular and then adds "’s", so "Masters degree" becomes
    // "Master’s degree".
    NodeCorrector.Relative pluralToSingularPossessor = NodeCorrector.inflect("NN").join(insertApostropheS);

    // Valentine\u2019s/Saint Paul\u2019s/St. Mark\u2019s Cathedral, Valentine\u2019s Day, etc.

    NodePattern saintAsCompound = or(
      // Valentine Day
      N.label("EVENT").formCaseSensitive("Valentines?").withHeadRelation("compound"),
      N.withHeadRelation("compound|flat")
        .directlyAfter(N.formCaseSensitive("St\\.?|Saint").withHeadRelation("compound"))
        .directlyBefore(N.form("day|cathedral|church"))
        .andNot(endsWithS.pos("NNP")))
      .andOr(
        endsWithS.and(removePluralInProperName),
        N.correct(insertApostropheS)
      );

    // A capitalised word used as a name before its head noun (either with nothing after it, or as
    // part of a flat multi-word name), followed by one of three cases. The cases are saint or
    // Valentine compounds, a person's name before an uncountable noun or "idea", and names before
    // "disease" or "law". Names ending in "s" are checked with removePluralInProperName; the rest
    // get "’s".
    NodePattern personalNameAsCompound = CommonPatterns.capitalized
      .andOr(N.directlyBeforeHead().noDependents(".*", N.afterHead()),
             N.withDependent("flat", N.directlyAfterHead()),
             N.withHeadRelation("flat").directlyAfterHead())
      .andOr(
        saintAsCompound,
        CommonPatterns.nerPerson
          .pos("NNP").noPotentialPos("JJ|NNS")
          .withHead("compound", or(Semantics.definitelyUncountableNoun, N.form("idea")) // Labour idea/van der Graff machine
                      .noDependents("nmod:poss", N.withDependent("case")) // Hitchhiker's Guide
                      .andNot(CommonPatterns.capitalized))
          .and(fixSingularPossessor),
        or(
          N.withHead("compound|nmod:poss", diseaseLaw.noHeadRelation("compound")), // Alzheimer(\u2019s) disease
          N.withDependent("flat", diseaseLaw.directlyAfterHead()) // a law named after a person - may be uncapitalized
        ).noDependents("compound").andOr(endsWithS.and(removePluralInProperName),
                                         N.pos("NNP").andOr(N.noPotentialPos("JJ"), N.formCaseSensitive("Graham"))
                                           .noForm("labou?r") // but \u201cLabour\u201d in party
                                           .andNot(endsWithS).correct(insertApostropheS))
      );

    // "master", "bachelor" or "associate" before degree-like nouns. A form ending in "s", or one
    // preceded by "a"/"an", is singularised and given "’s". Other singular or adjectival forms
    // just get "’s".
    NodePattern academicDegreeAsCompound = N.lemma("master|bachelor|associate")
      .andOr(
        endsWithS.andOr(N.withDependent("det", N.form("an?")),         // Master's and A Bachelor's
               CommonPatterns.possiblyConj(N.withHead("compound", N.lemma("degree|qualification|diploma|certificate|program(me)?")))) // Master's degree etc.
          .correct(pluralToSingularPossessor),
        N.pos("NNP?|JJ")
          .and(CommonPatterns.possiblyConj(N.withHead("compound", N.lemma("degree|qualification|diploma|certificate|program(me)?"))))
          .correct(insertApostropheS)
      );

    // Person nouns directly before "guide" or "block" as a compound. Singular forms get "’s" (or
    // "’" if they end in "s"), except "admin", "administrator" and "developer". Plural forms are
    // singularised first, so "beginners guide" becomes "beginner’s guide".
    NodePattern humanLikeNounAsCompound =
      or(
        academicDegreeAsCompound,
        N
          .lemma("artist|doctor|musician|reader|hitchhiker|director|president|driver|producer|extremist|refugee|farmer|postman|soldier|student|teacher|" +
                 "admin(istrator)?|professor|developer|engineer|programmer|linguist|investor|pala?eontologist|politician|electrician|consultant|" +
                 "writer|painter|blogger|essayist|novelist|portraitist|landscapist|scholar|golfer|worker|"                                                 +
                 "researcher|careerist|governor|warden|principal|harbormaster|conductor|rector|officer|captain|foreman|superintendent|senior|"            +
                 "official|nurse|midwife|secretary|master|bachelor|associate|beginner|amateur|"                                                            +
                 "woman|girl(friend)?|dudette|lady|princess|man|boy(friend)?|dude|guy|(lord|prince)(ling)?")
          .directlyBeforeHead()
          .withHead("compound", N.lemma("guide|block"))
          .andOr(N.noForm("admin(istrator)?|developer").pos("NNP?")
                   .and(fixSingularPossessor),
                 N.pos("NNS")
                   .correct(pluralToSingularPossessor))
      );

    // Possessive pronoun forms written without an apostrophe: "everybodys" before a noun it
    // possesses, "elses" after "someone", "anybody" and similar words before a noun, and "ones" as
    // a possessor or compound. The regex inserts the apostrophe before the final "s", so
    // "everybodys" becomes "everybody’s".
    NodePattern pronounAsCompound = or(
      N.form("(some|every|any|no)(thing|body|one)s")
        .and(CommonPatterns.skipConjUp(N.beforeHead().withHead("nmod:poss", N.pos("NN.*")))),
      N.form("elses")
        .directlyAfter(
          or(EnglishTreePatterns.someAnyEveryNoAnimate,
             N.inFormSequence(1, "some|any|every|no", "one|body")))
        .directlyBefore(N.pos("NN.*")),
      N.form("ones")
        .withHeadRelation("nmod:poss|compound")
    ).correct(NodeCorrector.regexReplace("(.+)s", "$1\u2019s"));

    // The first branch handles an apostrophe with a space after and none before, directly after a
    // noun. If the noun precedes its head and does not end in "s", the apostrophe is removed or
    // "’s" is offered, unless an earlier apostrophe with no trailing space hints at a tokenisation
    // problem.
    return or(
      // UNMATCHED_APOSTROPHE_MESSAGE
      anyApostrophe
        .spaceAfter().noSpaceBefore()
        .includeIntoReport()
        .directlyAfter(N.pos("NN.*").includeIntoReport())
        .andOr(
          N.directlyAfter(N.beforeHead().andNot(endsWithS))
            // At least one apostrophe without space can be found before: this may be a tokenization error
            .andNot(custom(apos -> apos.back().skip(1)
              .anyMatch(n -> anyApostrophe.matches(n) && noTrailingWs.matches(n))))
            // Skip contraction
            .andNot(N.directlyBefore(N.form(ToggleContraction.CONTRACTION_SUFFIXES).withHeadRelation("cop|aux|aux:pass")))
            // Skip named entities
            .noLabel(".*")
            // Skip apostrophes between capitalized words: they cannot be plural compound nouns with missing apostrophes
            .andNot(N.directlyAfter(CommonPatterns.capitalized).directlyBefore(CommonPatterns.capitalized))
            // Skip apostrophe at the sentence end: they probably fit to any direct quote and cannot be only plural compounds
            .andNot(N.directlyBefore(N.noPos()))
            // Skip generally broken apostrophes such as `'`Xxx''
            .andNot(TreeMigration.revise("is the apostrophe tokenization fixed?",
              N.after(N.form(".+['\u2019`\u2018].+"))))
            .message(UNMATCHED_APOSTROPHE_MESSAGE)
            // correct by removing the apostrophe or by adding \u2019s
            .correct(NodeCorrector.replace("", "\u2019s")),
          N.directlyAfter(
            N.pos("NNS").withHeadRelation("nmod:poss")
              .andOr(N.withDependent("det", AgreementSet.sgRequiringDet),
                     N.withDependent("nummod", Number.one1).andNot(Number.withOneOfNummod)))
            .and((apos, match) -> {
              // The noun is the token right before the apostrophe. If it has no regular singular,
              // toRegularSingular returns null and the match is dropped. Otherwise the noun and
              // the apostrophe are replaced together, so "one users’" becomes "one user’s".
              Node noun = apos.neighbor(-1);
              String singular = PluralsInCompounds.toRegularSingular(noun);
              return singular == null ? null : match.withMessage("Did you mean a single '" + singular + "'?")
                .withCorrector(NodeCorrector.replaceNodes(noun, apos, singular + "\u2019s"));
            })
        ),
      // Missing possessive apostrophe
      or(personalNameAsCompound, humanLikeNounAsCompound, pronounAsCompound)
        .noDependents("case", N.afterHead())
        .andNot(N.directlyBefore(EnglishTreePatterns.apostropheS))
        .message("Missing a possessive apostrophe?"),
      // \u201cApostrophe after pl is enough\u201d
      N.form("['\u2019`\u2018]s").directlyAfter(
        noTrailingWs.pos("NNS").and(endsWithS)
          .noPos("NNP?").andNot(CommonPatterns.nerPerson)) // Mandela\u2019s, Siemens\u2019 (not a plural)
        .message("Plural possessive is formed with an apostrophe only")
        .directlyAfter(N.correct(NodeCorrector.inflect("NNS", "NN")))
        .correct(NodeCorrector.replace("\u2019"))
    );
  }

  /**
   * A single year with "since" as its preposition, directly followed by "to" or "till" and another
   * single year. The "since" is replaced with "from", so "since 1998 to 1999" becomes "from 1998
   * to 1999".
   */
  private static NodePattern sinceCDtoCD() {
    NodePattern sinceCD2CD = EnglishTreePatterns.singleYearCD.withDependent("case", N.form("since").correct(NodeCorrector.replace("from")))
      .directlyBefore(N.form("to|till").directlyBefore(EnglishTreePatterns.singleYearCD));
    return sinceCD2CD.message("Use 'from' because the time period is finished");
  }

  /**
   * Flags "will" or "would" inside an "if" clause. The if-clause verb must have a "will"-lemma
   * auxiliary, and "as if", "if only", "if like" and "would otherwise be" are skipped.
   */
  private static NodePattern conditional() {
    // Polite uses of "would" that sound natural after "if": "be so kind", "would prefer you…", and
    // "would rather".
    NodePattern polite = or(N.inFormSequence(2, "be", "so", "kind"),
                            N.lemma("prefer").withDependent("nsubj", N.form("you")),  // I would prefer you do this
                            N.withDependent("advmod", N.form("rather")));
    // There are three branches for the if-clause. As a root, it gets the present-tense suggestion.
    // As an adverbial clause of a main clause that has "would" or "’d" (directly or through a
    // complement clause), the main clause decides the message: no "have" gives the
    // second-conditional message, "have" gives the third. Any other adverbial clause gets the
    // present-tense message, except for the "you wouldn’t …" shape before an imperative.
    return
      N.form("if")
        .andNot(N.directlyAfter(N.form("as"))) // as if
        .andNot(N.directlyBefore(N.form("only"))) // if only
        .withHead("mark", not(N.form("like")) // if like\u2026
          .withDependent("aux", N.lemma("will").andNot(N.inFormSequence(0, "would", "otherwise", "be"))) // would otherwise be
          .andOr(ROOT.message(CONDITIONAL_ISSUES_MESSAGE).and(TenseChanges::willToPresent),
                 N.withHead("advcl", N.noForm("like|appreciate") // would like, would appreciate
                   .noDependents("aux", N.form(".+ll").lemma("will"))
                   .and(CommonPatterns.possiblySkipDown("ccomp",
                                         N.withDependent("aux", N.form(".+d").lemma("will"))
                                           .andOr(N.noDependents("aux", N.form("have")).message(SECOND_CONDITIONAL_ISSUES_MESSAGE),
                                                  N.withDependent("aux", N.form("have")).message(THIRD_CONDITIONAL_ISSUES_MESSAGE))))
                 ).and(TenseChanges::nonPastToPast),
                 N.withHeadRelation("advcl")
                   .andNot(N.inFormSequence(3, "you", "would", "n[o'\u2019`\u2018]t", ".*").withHead("advcl", EnglishTreePatterns.imperativeVB))
                   .message(CONDITIONAL_ISSUES_MESSAGE).and(TenseChanges::willToPresent))
          .andNot(N.withHead(or(N.lemma("tell|say|see|wonder|ask|know|decide|determine"),
                                N.form("idk|dunno"),
                                N.pos("JJ").directlyBefore(N.form("if"))
                                  .noDependents("aux.*"))))
          .andNot(N.afterHead().withHead("advcl", EnglishTreePatterns.imperativeVB))
          .andNot(polite)
          .andNot(N.withDependent("nsubj.*", N.form("you")).withHead(N.withDependent("aux"))));  // You would get what you want in the End
  }

  /**
   * "what of" followed by a plural noun or pronoun, where the nearest finite verb is singular, is
   * corrected to "which". An example is "What of these functions is unused?".
   */
  private static NodePattern whatOfConfusion() {
    return N.form("what").correct(NodeCorrector.replace("which"))
      .withDependent("nmod", N.pos("NNS|PRP_O3P").withDependent("case", N.form("of")))
      .withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
                custom(n -> Number.verbNumber(EnglishTreePatterns.findFiniteVerb(n)) == Number.singular))
      .message(WHAT_WHICH_CONFUSION);
  }

  /**
   * "look" with "like" as an oblique, combined with a "how" attached to it (through any chain of
   * xcomp heads) or heading it as a relative clause. The two corrections are alternatives: "how"
   * to "what" keeps "like", while deleting "like" keeps "how".
   */
  private static NodePattern howWhatLookLikeConfusion() {
    return N.lemma("look")
      .and(CommonPatterns.skipUp("xcomp", or(N.withDependent("mark|advmod|obl", N.form("how").markAs("How")),
                              N.withHead("advcl:relcl", N.form("how").markAs("How")))))
      .and(markedNodeMatches("How", N.includeIntoReport().correct(NodeCorrector.replace("what"))))
      .withDependent("obl", N.form("like").includeIntoReport().correct(NodeCorrector.replace("")))
      .message(HOW_WHAT_LOOK_LIKE_CONFUSION);
  }

  /**
   * "what" used as a relative pronoun. In the first shape it is the object inside a relative
   * clause on a noun subject; in the second it comes right after "all" and has a relative clause.
   * Every match offers "that". Deleting "what" is also offered in the first shape, and in the
   * second only when "all" has no predeterminer. For "all what you need" this gives "all that you
   * need" or "all you need".
   */
  private static NodePattern whatThat() {
    return N.form("what").markAs("What").andOr(N.withHead("obj", N.withHead("acl:relcl", N.withHeadRelation("nsubj.*").pos("NN.*").reportRangeTo("What", ReportingKind.Hover))).correct(NodeCorrector.replace("")),
                                  N.directlyAfter(N.form("all").reportRangeTo("What", ReportingKind.Hover))
                                    .withDependent("acl:relcl").andOptionally(N.noDependents("det:predet").correct(NodeCorrector.replace(""))))
      .correct(NodeCorrector.replace("that")).message(WHAT_THAT_CONFUSION);
  }

  private static NodePattern thatWithPreposition() {
    return N.markAs("Prep").withHead("case", N.form("that").beforeHead().markAs("That")
                                               .withHead("obl", N.withHeadRelation("acl:relcl").withPhraseStart(N.sameWordAs("Prep"))
                                                           .noDependents("obl", N.pos("IN").afterHead()).markAs("RelCl")
                                                           .reportRangeTo("Prep", ReportingKind.Hover)))
      .reportRangeTo("That").message(THAT_WITH_PREPOSITION_MSG).and((node, match) -> {
        String preposition = node.form();
        Node that = match.getMarkedNode("That");
        Node relcl = match.getMarkedNode("RelCl");
        if (relcl == relcl.phraseEnd()) {
          match = match.withCorrector(
            NodeCorrector.replace(node, "").join(NodeCorrector.insertAfter(relcl, " " + preposition)));
        }
        return match.withCorrector(NodeCorrector.replace(that, "which"));
      });
  }


  /**
   * A "will" auxiliary that is not "would" or "’d". The regex rejects any form ending in "d", so
   * "will", "’ll" and "wo" (from "won’t") still match.
   */
  static final NodePattern withWill = N.withDependent("aux", N.lemma("will").noForm(".+d"));

  /**
   * Two checks. The first finds future forms in time clauses ("when dinner will be ready") that
   * are subordinate to a future main clause, or to a subjectless imperative, and suggests the
   * present. The second finds simple past after "while" and suggests the past progressive.
   */
  private static NodePattern temporalClauses() {
    // The first alternative covers "when", "until", "before", "after", "once" and "as soon as".
    // For "until", a time-unit oblique after the main verb but before the conjunction ("will get…
    // until… in three years") blocks the match. The second alternative covers "the day/time that…"
    // or "by the time", using a relative clause whose head is an oblique of a "will" clause.
    NodePattern futureToPresent = or(
        or(N.form("when|until|before|after|once"),
           N.inFormSequence(2, "as", "soon", "as")).markAs("Conj")
          .withHead("mark|advmod", withWill.withHead("advcl", or(
            // will get\u2026 until\u2026 in three years
            CommonPatterns.skipUp("advmod", withWill.noDependents("obl", Semantics.timeUnits.afterHead().before("Conj"))),
            ROOT.pos("VB").noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")))
             .and(TenseChanges::willToPresent)),
        or(Semantics.timeUnits.withDependent("det", N.form("the")), N.inFormSequence(2, "by", "the", "time"))
          .withHead("obl.*", withWill)
          .withDependent("acl:relcl", withWill.and(TenseChanges::willToPresent))
      ).message(FUTURE_IN_SUBORDINATE_MESSAGE);

    // A listed activity verb in simple past, marked by "while" with no comma before it, placed
    // after a main clause that has no auxiliary and denotes a single past action or ends in a
    // verb-plus-particle. TenseChanges.simpleToProgressive builds the correction.
    NodePattern whileWithProgressive = N.pos("VBD")
      .lemma("go|walk|drive|sleep|live|work|store|expand|run|study|practice|research|prepare|clean|pack|paint|play|fix|repair|install|download|upload|" +
             "keep|save|watch|avoid|recommend|" +
             "learn|store|sit|stand|lie|lean|hunch|kneel|crouch").noDependents("cop|aux|aux:pass")
      .withDependent("mark", N.form("while").andNot(N.directlyAfter(CommonPatterns.comma)).includeIntoReport(ReportingKind.Hover))
      .afterHead()
      .withHead("advcl", N.noDependents("cop|aux|aux:pass")
        .andOr(Semantics.singleActionInThePast,
               N.pos("VBD").withDependent("advmod|compound:prt", N.pos("RB").directlyAfterHead())))
      .and((node, match) -> TenseChanges.simpleToProgressive(node, match))
      .message("Use Past Progressive with 'while' to denote an ongoing action in the past");

    return or(futureToPresent, whileWithProgressive);
  }

  /**
   * Flags "will" in a relative clause on "anyone", "everything" and similar words, or on a noun
   * with "any"/"every". The head noun must belong to a clause that itself uses "will" or a present
   * copula with an adjective, and the relative pronoun must be a wh-word other than "what".
   */
  private static NodePattern universalRelativeClause() {
    return withWill.withHead("acl:relcl",
                             or(N.form("(any|every)(one|body|thing)"),
                                N.withDependent("det", N.form("(any|every)")))
                               .withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
                                         or(withWill, N.pos("JJ").withDependent("cop", N.pos("VB[ZP]?")))))
      .withDependent("nsubj|obj", N.pos("WP").noForm("what"))
      .and(TenseChanges::willToPresent).message(FUTURE_IN_SUBORDINATE_MESSAGE);
  }

  /**
   * A compile-time String constant, so rules() can use it even though it is declared below that
   * method.
   */
  private static final String PAST_TENSE_SEQUENCE_MSG =
    "When the main verb has past tense, other verbs often also express a past viewpoint";

  /**
   * Flags a present-tense verb in a clause under a past-tense verb of knowing or believing, as in
   * "They were aware of what’s going on". The clause can be a complement placed after that verb,
   * or a relative clause on a wh-word that is the verb's object.
   */
  private static NodePattern sequenceOfTenses() {
    NodePattern presentVerb = or(N.pos("VB[ZP]"), N.form("can?|wo|will|['\u2019`\u2018]ll"));
    // Accepts a past-tense tag unless the token also carries a base, present or modal tag. "found"
    // with a subject is accepted regardless of such tags.
    NodePattern pastVerb = N.pos("VBD").andOr(N.noPos("VBP?|MD"), N.form("found").withDependent("nsubj")); // We found who it was
    // The main verb is marked "MainClause" and "Past". An optional negation right after it is
    // pulled into the hover range. "did you know" is excluded.
    var mainClause = ROOT.lemma("know|aware|think|believe|wish|hope|allege")
      .and(EnglishTreePatterns.addAuxVerbs(pastVerb.markAs("Past").includeIntoReport(ReportingKind.Hover)
                                             .andOptionally(N.noSpaceAfter().directlyBefore(EnglishTreePatterns.negation.includeIntoReport(ReportingKind.Hover)))))
      .andNot(N.inFormSequence(2, "did", "you", "know"))
      .markAs("MainClause");
    // "will" and "wo" become "would". The regex keeps the apostrophe character of "’ll" and swaps
    // the rest, so "’ll" becomes "’d". Other present verbs go through nonPastToPast. Quoted text
    // between the clauses, to-infinitives, clauses after a colon, and general truths are skipped.
    return EnglishTreePatterns.addAuxVerbs(presentVerb.markAs("Present"))
      .andOr(N.afterHead().withHead("ccomp", mainClause),
             N.withHead("acl:relcl", N.pos("WP").withHead("i?obj|obl", mainClause)))
      .noMatchUntil("MainClause", EnglishTreePatterns.quotations) // I added what he wrote: "I pressed "
      .noDependents("mark", N.form("to"))
      .andNot(N.withPhraseStart(N.directlyAfter(CommonPatterns.colon)))
      .andOr(
        markedNodeMatches("Present",
                          or(N.form("will|wo").correct(NodeCorrector.replace("would")),
                             N.form(".ll").correct(NodeCorrector.regexReplace("(.)ll", "$1d")))),
        custom(TenseChanges::nonPastToPast)
      )
      .andNot(Semantics.generalTruth)
      .message(PAST_TENSE_SEQUENCE_MSG);
  }


}
