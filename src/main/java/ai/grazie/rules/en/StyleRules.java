/*
 * Builds the English style rule list. rules() joins rule lists built by other classes with pattern
 * rules defined here; each pairs an id, a description, a NodePattern and examples, plus flags such
 * as style flavor or disabled-by-default. The private factories build dependency-tree patterns:
 * they match an anchor word, mark helper nodes under string names, and attach NodeCorrector
 * suggestions. Lambdas later in a chain read those marks through getMarkedNode or findMarkedNode,
 * so a name has to be marked earlier in the same chain than the place that reads it. Word lists
 * read inside the factories load again on every rules() call; informalAddressing loads once, when
 * the class initializes.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.PhraseReplacement;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.en.Semantics.Animacy;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.TextRange;

import com.google.common.base.Strings;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.emojiUse;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.highlightPlusOneChar;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastWord;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.smileyUse;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.common.CommonPatterns.withQuestionMark;
import static ai.grazie.rules.en.EnglishParameters.SPACES_IN_NAME_INITIALS;
import static ai.grazie.rules.en.EnglishTreePatterns.adjInPredicativePosition;
import static ai.grazie.rules.en.EnglishTreePatterns.anyPunct;
import static ai.grazie.rules.en.EnglishTreePatterns.byPP;
import static ai.grazie.rules.en.EnglishTreePatterns.changeVerbLemma;
import static ai.grazie.rules.en.EnglishTreePatterns.clause;
import static ai.grazie.rules.en.EnglishTreePatterns.contractedNot;
import static ai.grazie.rules.en.EnglishTreePatterns.ensureWordBefore;
import static ai.grazie.rules.en.EnglishTreePatterns.inShortCapitalizedSentence;
import static ai.grazie.rules.en.EnglishTreePatterns.negated;
import static ai.grazie.rules.en.EnglishTreePatterns.negation;
import static ai.grazie.rules.en.EnglishTreePatterns.onlyApos;
import static ai.grazie.rules.en.EnglishTreePatterns.possiblyImperativeVB;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.startsWithApostrophe;
import static ai.grazie.rules.en.EnglishTreePatterns.tHere;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.NegativePhrases.singleTokenCannot;
import static ai.grazie.rules.en.Semantics.dataSynonyms;
import static ai.grazie.rules.en.Semantics.saySynonym;
import static ai.grazie.rules.tree.NodeCorrector.insertAfter;
import static ai.grazie.rules.tree.NodeCorrector.insertBefore;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.neighbor;

/**
 * Every member is static, so the class is never instantiated. Callers use rules() or reuse the
 * package-visible patterns and the helpers replaceNounFixGrammar and replaceFixArticle.
 */
class StyleRules {
    /**
     * Used both by the capitalization pattern and by its example. That example expects two
     * reports, so its message string is this text twice, joined by "; ".
     */
    private static final String SENTENCE_CAP_MSG = "Inconsistent sentence capitalization";
    private static final String OF_CHAIN_MESSAGE = "Chained 'of' phrases might be hard to read";
    private static final String LOOKS_LIKE_MESSAGE = "Adding 'it' would make the text less colloquial";
    private static final String EXCLAMATION_MARK = "Avoid using exclamatory sentences in formal writing";
    private static final String MULTI_EXCLAMATION = "Avoid using multiple exclamation marks";
    private static final String MULTI_PUNCTUATION = "Avoid using multiple punctuation marks";
    private static final String INFORMAL_CONTRACTION_MSG = "Use a standard form instead of the colloquial one";
    private static final String INFORMAL_EXPRESSION_MSG = "Avoid using informal expressions";
    private static final String FIRST_PERSON_PRONOUN_MSG = "The use of a first-person pronoun can be considered informal";
    private static final String SECOND_PERSON_PRONOUN_MSG = "The use of a second-person pronoun can be considered informal";
    private static final String INFORMAL_SHORT_FORMS_MSG = "Avoid using short forms in formal style";
    private static final String SMILEY_USE_MSG = "Consider removing the emoticon to make your tone more formal";
    private static final String EMOJI_USE_MSG = "Consider removing the emoji to make your tone more formal";
    private static final String NBSP_PROPER_NAME = "Use a non-breaking space after proper name initials for better legibility";
    private static final String NO_NBSP_PROPER_NAME = "Use a non-breaking space only between proper name initials and surname";
    /**
     * '$_' is a placeholder for the matched text, as the SIMPLICITY examples show with 'objective'
     * and 'utilized'. For the multi-token state-of-the-art branch, the caller fills the
     * placeholder itself with String.replace.
     */
    private static final String SIMPLE_WRITING_MSG = "Consider replacing '$_' with a simpler word to make your text clearer and easier to understand";
    private static final String AMPERSAND_MSG = "Consider replacing '&' with 'and'";
    /**
     * The ampersand and plus messages differ because '&' gets only 'and', while '+' gets both
     * 'and' and 'plus'.
     */
    private static final String PLUS_SIGN_MSG = "Consider using 'and' or 'plus' instead of '+'";

    /**
     * Anchored on the verb form. A clausal dependent after it is marked 'Comp'. The verb, or a
     * verb it is conjoined with (through possiblyConj), must have no subject or expletive other
     * than that 'Comp' node, which keeps a complement parsed as csubj from counting as a real
     * subject. ensureWordBefore("it") then supplies the fix: in the rule's example, 'Looks like
     * the password is incorrect' becomes 'It looks like the password is incorrect'.
     */
    static final NodePattern looksSeemsSounds = N.form("looks|seems|sounds")
            .withDependent("ccomp|advcl|csubj", N.afterHead().markAs("Comp"))
            .andNot(possiblyConj(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", not(N.alreadyMarkedAs("Comp"))))).includeIntoReport()
            .and(ensureWordBefore("it"));


    /**
     * Matched on the verb, which must be the firstWord node and be followed directly by 'like'. So
     * 'It looks like' (verb not first) and 'Looks as if' (no 'like') do not match.
     */
    static final NodePattern beforeLike = firstWord.directlyBefore(N.form("like"));

    /**
     * Bare 'wanna' token. In informalContractions it is marked 'Wanna', so corrections attached to
     * its head can still rewrite this token. With a third-person subject it becomes 'wants to', or
     * 'wants' before a to-infinitive ('She wanna study' gives 'wants to'). With no object after
     * it, it becomes 'want to', or 'want' before a to-marked xcomp ('I wanna live' gives 'want
     * to'). With an object it becomes 'want a' before a bare singular noun, 'want to' when the
     * object may be a verb, and 'want' otherwise.
     */
    static final NodePattern wanna = N.form("wanna");

    /**
     * The anchor is index 3 of a four-token sequence, so in '3 out of 5' the match sits on the
     * second number, '5'.
     */
    static final NodePattern numOutOfNum = N.inFormSequence(3, "\\d+", "out", "of", "\\d+");

    /**
     * Messages for positiveWriting. AVOID_NEGATION is for negations folded into a positive word.
     * USE_MORE_POSITIVE_WORD is for 'don't have enough'. SORRY_BUT_MESSAGE is for an apology
     * followed by 'but'. USE_LESS_NEGATIVE_WORDING is for a reported denial.
     */
    private static final String AVOID_NEGATION = "Avoid negation";
    private static final String USE_MORE_POSITIVE_WORD = "Use a more positive word?";
    /**
     * Used by the apology branch. 'sorry', or an apologise/apologize form, heads a clause and is
     * followed (a comma may come between) by a 'but' that coordinates a clause with its own
     * subject. The report runs up to 'but'. A raw text replacement from the end of the apology
     * word to the end of 'but' puts ':' there, so 'I'm sorry, but all operators are busy' becomes
     * 'I'm sorry: all operators are busy'.
     */
    private static final String SORRY_BUT_MESSAGE = "With a 'but' clause, the apology is retracted or negated";
    /**
     * Used by the branch anchored on 'did' or 'does'. The token before it must be 'he' or 'she',
     * and before that (optionally after 'that') comes a say-like verb whose subject is the same
     * word. The verb under the negation must not be one of the listed thinking, feeling or wanting
     * verbs; it is marked 'Action'.
     */
    private static final String USE_LESS_NEGATIVE_WORDING = "Could this be phrased more positively?";

    /**
     * The lemma match also catches inflected forms, and the regex swaps only the 'luv' part of the
     * text, so any ending after it is kept.
     */
    static final NodePattern luv = N.lemma("luv").correct(NodeCorrector.regexReplace("luv", "love"))
            .message(INFORMAL_EXPRESSION_MSG);

    /**
     * Covers spelled variants of 'what you' contractions. The 'Whatcha' mark lets head-side
     * alternatives replace this token. Before 'been', it becomes 'what have you' in a question and
     * 'what you have' otherwise. With a VBG head ('Whatcha doing later?') it becomes 'what are
     * you' or 'what you are'. With a VB or VBP head it becomes 'what do you' or 'what you'. The
     * choice between the two depends on withQuestionMark.
     */
    static final NodePattern whatcha = N.form("wh?[au]tchy?a|wha['’`‘]cha|whaddya")
            .markAs("Whatcha");

    /**
     * In each Example, the first string marks the reported span in <b> tags, the second is the
     * expected message, and any further strings are the corrected sentences in order. Examples
     * with no corrected sentence, such as OF_CHAIN or the pronoun rules, describe report-only
     * rules. The NON_BREAKING_SPACES examples add a parameter map that sets
     * SPACES_IN_NAME_INITIALS, and the same input then gets a different message and fix for each
     * setting.
     */
    static List<Rule> rules() {
        // StreamEx.of starts the stream, and each append adds its rules after the earlier ones, so
        // the returned list keeps exactly this order. Rules from sibling classes (agreement,
        // tautology, wordiness, bias, inclusivity, passive voice, numbers, prepositions and
        // others) come in as those classes build them. Each call creates new pattern objects.
        return StreamEx.<Rule>of(
                VariantDifferences.rule(),
                new Rule.PatternRule(
                        "Style.OR_SUBJECT_AGREEMENT",
                        "Check verb agreement with compound 'or' subjects",
                        "When a compound subject is joined by the word \"or\" or alike, the verb usually agrees with the noun closest to it.\n" +
                                "When each noun in a compound subject with \"or\" is singular, the verb should be singular too.\n" +
                                "These rules are followed in formal writing,\n" +
                                "but the choice between a singular and plural verb often varies in actual use.\n",
                        "https://www.britannica.com/dictionary/eb/qa/Subjects-with-And-and-Or-and-Verb-Agreement",
                        SubjectVerbAgreement.orAgreement(),
                        new Example(
                                "Either you or John <b>have</b> to take the lead in this matter.",
                                "In formal writing, verbs usually agree with the closest nouns in compound subjects joined by 'or'",
                                "Either you or John <b>has</b> to take the lead in this matter."
                        )
                ).disableByDefault().styleFlavor(StyleFlavor.Formality),
                new Rule.PatternRule(
                        "Style.VERY_ABUSE",
                        "Avoid weak adverbs",
                        "Overuse of the adverb <i>very</i> can make writing seem lazy, repetitive, and lacking in precision.\n" +
                                "It’s generally more effective to use a single, more specific word instead of <i>very</i> plus a less descriptive term.\n",
                        "https://www.losethevery.com/",
                        veryAbuse(),
                        new Example(
                                "It’s <b>very fragile</b>.",
                                "A more specific word could be used instead of 'very fragile'",
                                "It’s <b>feeble</b>.",
                                "It’s <b>frail</b>."
                        ),
                        new Example(
                                "It’s <b>a very old</b> book.",
                                "A more specific word could be used instead of 'very old'",
                                "It’s <b>an ancient</b> book."
                        )
                ).styleFlavor(StyleFlavor.Readability)
        ).append(
                Tautology.rules()
        ).append(
                Wordiness.rules()
        ).append(
                new Rule.PatternRule(
                        "Style.OF_CHAIN",
                        "Avoid prepositional chains that use “of”",
                        "Too many prepositions can make a sentence difficult to follow and understand,\n" +
                                "particularly when the chain of prepositions is long.\n",
                        null,
                        ofChain(),
                        new Example("This is an example <b>of a long chain of</b> words.", OF_CHAIN_MESSAGE)
                ).styleFlavor(StyleFlavor.Readability),
                new Rule.PatternRule(
                        "Style.LOOKS_LIKE",
                        "Avoid subject ellipsis",
                        "<i>Looks like</i>, <i>sounds like</i>, and <i>seems like</i>\n" +
                                "are idiomatic expressions often used informally in conversation.\n" +
                                "In professional writing, it’s generally better to include the subject <i>it</i> for added clarity.\n",
                        null,
                        looksSeemsSounds.and(beforeLike)
                                .and(EnglishTreePatterns.withoutSubject)
                                .message(LOOKS_LIKE_MESSAGE),
                        new Example("<b>Looks</b> like the password is incorrect", LOOKS_LIKE_MESSAGE, "<b>It</b> looks like the password is incorrect")
                ).styleFlavor(StyleFlavor.Formality)
        ).append(
                GenderBias.rules()
        ).append(
                Inclusivity.rules()
        ).append(
                Ableism.rule()
        ).append(
                new LemmaRepetitionRule(),
                new Rule.PatternRule(
                        "Style.SENTENCE_CAPITALIZATION",
                        "Sentence capitalization consistency",
                        "Sentences should either all begin with an uppercase letter or with a lowercase one (acceptable only in some contexts, for example, chats).",
                        "https://mashable.com/article/disable-auto-caps-lowercase-texting-online-communication",
                        CommonPatterns.sentenceCapitalization("Start all sentences with an uppercase letter", "Start all sentences with a lowercase letter").message(SENTENCE_CAP_MSG),
                        new Example("<b>th</b>e first sentence. <b>Th</b>e second sentence", SENTENCE_CAP_MSG + "; " + SENTENCE_CAP_MSG, "<b>Th</b>e first sentence. <b>Th</b>e second sentence", "<b>th</b>e first sentence. <b>th</b>e second sentence")
                ).ignoreCrazyParses(),
                new Rule.PatternRule(
                        "Style.EXCLAMATION_MARK",
                        "Avoid exclamations",
                        "Exclamation points may seem unprofessional or overly dramatic in formal contexts.",
                        "https://www.sussex.ac.uk/informatics/punctuation/stopsandmarks/exclamation",
                        CommonPatterns.exclamationMark(EXCLAMATION_MARK, or()),
                        new Example("They delivered the mail <b>today!</b>", EXCLAMATION_MARK, "They delivered the mail today<b>.</b>")
                ).styleFlavor(StyleFlavor.Formality).disableByDefault().ignoreCrazyParses(),
                new Rule.PatternRule(
                        "Style.EXPRESSIVE_PUNCTUATION",
                        "Avoid expressive punctuation",
                        "Multiple punctuation marks are typically used in informal or social media content and generally avoided in formal writing.",
                        "https://proofed.co.uk/writing-tips/punctuation-tips-exclamation-marks/",
                        CommonPatterns.expressivePunctuation(MULTI_EXCLAMATION, "Avoid using multiple question marks", MULTI_PUNCTUATION),
                        new Example("Thank <b>you!!!</b>", MULTI_EXCLAMATION, "Thank you<b>!</b>"),
                        new Example("How many punctuation marks do you <b>need?!</b>", MULTI_PUNCTUATION, "How many punctuation marks do you need<b>?</b>")
                ).styleFlavor(StyleFlavor.Formality).disableByDefault().ignoreCrazyParses(),
                new Rule.PatternRule(
                        "Style.COLLOQUIAL_SPEECH",
                        "Avoid colloquialism",
                        "Formal and professional writing typically calls for a more neutral, standard level of language.\n" +
                                "Colloquialisms can come off as unprofessional or too casual in these contexts.\n",
                        "http://facultyweb.ivcc.edu/rrambo/tip_formal_writing_voice.htm",
                        colloquialSpeech(),
                        new Example("Welcome to our annual conference, <b>folks</b>!", INFORMAL_EXPRESSION_MSG),
                        new Example("It’s <b>gonna</b> be easy.", INFORMAL_CONTRACTION_MSG, "It’s <b>going to</b> be easy."),
                        new Example("Let’s tell <b>'em</b>.", INFORMAL_CONTRACTION_MSG, "Let’s tell <b>them</b>.")
                ).disableByDefault().styleFlavor(StyleFlavor.Formality),
                PronounForm.subjectFormStyleRule(),
                new Rule.PatternRule(
                        "Style.PRONOUN_FIRST_PERSON_SG",
                        "Avoid first-person singular pronouns",
                        "Formal writing often aims to have an objective or impersonal tone,\n" +
                                "rather than focusing on the writer’s personal perspective.\n" +
                                "In this context, it’s best to avoid pronouns like <i>I</i>, <i>me</i>, and <i>my</i>.\n",
                        "https://www.niu.edu/writingtutorial/style/formal-and-informal-style.shtml",
                        firstPersonSgPronouns(),
                        new Example("<b>I </b>think the author is very convincing.", FIRST_PERSON_PRONOUN_MSG)
                ).disableByDefault().ignoreCrazyParses().styleFlavor(StyleFlavor.Formality),
                new Rule.PatternRule(
                        "Style.PRONOUN_FIRST_PERSON_PL",
                        "Avoid first-person plural pronouns",
                        "Formal or academic writing often requires an objective, impartial tone.\n" +
                                "Using pronouns like <i>we</i>, <i>us</i>, or <i>our</i>\n" +
                                "can make the writing seem subjective or opinion-based.\n",
                        "https://www.bachelorprint.eu/academic-writing/first-person-pronouns/",
                        firstPersonPlurPronouns(),
                        new Example("<b>We</b> think the author is very convincing.", FIRST_PERSON_PRONOUN_MSG)
                ).disableByDefault().ignoreCrazyParses().styleFlavor(StyleFlavor.Formality),
                new Rule.PatternRule(
                        "Style.PRONOUN_SECOND_PERSON",
                        "Avoid second-person pronouns",
                        "Formal writing is typically written in third-person perspective to maintain an objective tone.\n" +
                                "Pronouns like <i>you</i> and <i>your</i> can come across as informal or conversational.\n",
                        "https://www.niu.edu/writingtutorial/style/formal-and-informal-style.shtml",
                        secondPersonPronouns(),
                        new Example("<b>You</b> should not write in first or second person in formal writing.", SECOND_PERSON_PRONOUN_MSG)
                ).disableByDefault().ignoreCrazyParses().styleFlavor(StyleFlavor.Formality),
                DoubleNegation.rule(),
                new Rule.PatternRule(
                        "Style.POSITIVE_WRITING",
                        "Positive writing",
                        "Minimize the use of negative expressions, prefer proactive language.\n" +
                                "In positive writing, the use of affirmative and optimistic words and expressions is encouraged,\n" +
                                "while negative or pessimistic words and phrases should be avoided.\n" +
                                "It’s also important to express ideas and facts in an upbeat, constructive, and solution-focused manner.\n",
                        "https://justpublishingadvice.com/positive-writing/",
                        positiveWriting(),
                        new Example(
                                "The description <b>doesn’t</b> add <b>much</b> meaning.",
                                AVOID_NEGATION,
                                "The description adds <b>little</b> meaning."
                        ),
                        new Example(
                                "<b>Don’t forget</b> to proofread before you publish anything.",
                                AVOID_NEGATION,
                                "<b>Remember</b> to proofread before you publish anything."
                        ),
                        new Example(
                                "He has such <b>a weird</b> sense of humor.",
                                "The word 'weird' can convey negative associations",
                                "He has such <b>a unique</b> sense of humor.",
                                "He has such <b>an eccentric</b> sense of humor."
                        ),
                        new Example(
                                "I’m <b>sorry, but</b> all our help desk operators are busy right now.",
                                "With a 'but' clause, the apology is retracted or negated",
                                "I’m <b>sorry:</b> all our help desk operators are busy right now."
                        ),
                        new Example(
                                "He <b>said</b> he <b>didn’t steal</b> the car.",
                                "Could this be phrased more positively?",
                                "He <b>denied stealing</b> the car."
                        )
                ),
                new Rule.PatternRule(
                        "Style.SIMPLICITY",
                        "Prefer clear language",
                        "Simple writing uses everyday, understandable words, avoiding jargon, slang, and overly technical terms whenever possible.",
                        "https://www.plainlanguage.gov/guidelines/words/use-simple-words-phrases/",
                        or(simpleNominals(), simpleVerbs(), simpleAdverbs())
                                .andNot(insideQuotes)
                                .andNot(capitalizedMiddle)
                                .andNot(N.directlyAfter(HYPHEN_NODE)),
                        new Example(
                                "Her main <b>objective</b> now is simply to stay in power.",
                                "Consider replacing 'objective' with a simpler word to make your text clearer and easier to understand",
                                "Her main <b>goal</b> now is simply to stay in power.",
                                "Her main <b>aim</b> now is simply to stay in power."
                        ),
                        new Example(
                                "The old fire station could be <b>utilized</b> as a theater.",
                                "Consider replacing 'utilized' with a simpler word to make your text clearer and easier to understand",
                                "The old fire station could be <b>used</b> as a theater."
                        )
                ).styleFlavor(StyleFlavor.Readability),
                new Rule.PatternRule(
                        "Style.INFORMAL_SHORT_FORMS",
                        "Avoid shortened word forms",
                        "Using full word forms contributes to a consistent, formal tone throughout your text.",
                        "https://www.niu.edu/writingtutorial/style/formal-and-informal-style.shtml",
                        informalShortForms(),
                        new Example("Send <b>pics</b>.", INFORMAL_SHORT_FORMS_MSG, "Send <b>pictures.</b>", "Send <b>photographs.</b>")
                ).disableByDefault().styleFlavor(StyleFlavor.Formality),
                new Rule.PatternRule(
                        "Style.FAULTY_PARALLELISM",
                        "Use consistent verb forms in connected phrases",
                        "To preserve clarity, readability, and balance, sentences with multiple predicates should have similar grammatical constructions.",
                        "https://advice.writing.utoronto.ca/revising/faulty-parallelism/",
                        faultyParallelism(),
                        new Example("These features speed up the development process and <b>tracks</b> changes automatically.",
                                "Verbs joined by 'and' should have the same form",
                                "These features speed up the development process and <b>track</b> changes automatically.")
                ).styleFlavor(StyleFlavor.Readability),
                new Rule.PatternRule(
                        "Style.SMILEY_OR_EMOJI_USE",
                        "Avoid emoticons and emoji",
                        "Emoticons and emojis are considered a form of expressive punctuation\n" +
                                "and are mostly seen in casual and digital communication.\n" +
                                "It is best to avoid them in formal writing.\n",
                        "https://www.entrepreneur.com/growing-a-business/5-etiquette-rules-for-using-emojis-at-work/280412",
                        or(
                                smileyUse(SMILEY_USE_MSG),
                                emojiUse(EMOJI_USE_MSG)
                        ),
                        new Example("These features speed up <b>:)</b>", SMILEY_USE_MSG, "These features speed <b>up</b>"),
                        new Example("That’s very sweet<b> 💛</b>", EMOJI_USE_MSG, "That’s very <b>sweet</b>")
                ).styleFlavor(StyleFlavor.Formality).disableByDefault().ignoreCrazyParses(),
                new Rule.PatternRule(
                        "Style.SPELL_OUT_AND_SYMBOLS",
                        "Spell out symbols meaning 'and'",
                        "Replace the ampersand (<i>&</i>) and plus sign (<i>+</i>) with words.",
                        "https://knowadays.com/blog/how-and-when-to-use-an-ampersand/",
                        or(spellOutAmpersand(), spellOutPlus())
                                .and(CommonPatterns.highlightPlusOneChar)
                                .spaceBefore().spaceAfter()
                                .andNot(CommonPatterns.insideQuotes)
                                .andNot(inShortCapitalizedSentence),
                        new Example("I want to inform you of our promotions <b>& </b>deals.", AMPERSAND_MSG, "I want to inform you of our promotions <b>and</b> deals."),
                        new Example("There will be two adults <b>+ </b>three children.", PLUS_SIGN_MSG, "There will be two adults <b>and</b> three children.", "There will be two adults <b>plus</b> three children.")
                ).styleFlavor(StyleFlavor.Formality).ignoreCrazyParses(),
                new Rule.PatternRule(
                        "Style.NON_BREAKING_SPACES",
                        "Stylize names that contain initials",
                        "Non-breaking spaces may be used\n" +
                                "when the separation of two adjacent words through line wrapping might result in a loss of meaning or legibility,\n" +
                                "e.g., after proper name initials.",
                        "https://en.wikipedia.org/wiki/Non-breaking_space",
                        FormattingIssues.spacesWithNameInitials(SPACES_IN_NAME_INITIALS, NBSP_PROPER_NAME, NO_NBSP_PROPER_NAME, N.form("H\\.M\\.S|R\\.I\\.P")),
                        new Example("We met <b>J.W.Lennon</b> (use spaces)", List.of(NBSP_PROPER_NAME), List.of("We met <b>J.\u00a0W.\u00a0Lennon</b> (use spaces)"), Map.of(SPACES_IN_NAME_INITIALS, "useSpaces")),
                        new Example("We met <b>J.W.Lennon</b> (no spaces)", List.of(NO_NBSP_PROPER_NAME), List.of("We met <b>J.W.\u00a0Lennon</b> (no spaces)"), Map.of(SPACES_IN_NAME_INITIALS, "noSpaces"))
                ).ignoreCrazyParses(),
                SerialComma.rule(),
                ToggleContraction.rule()
        ).append(
                SpellingOutNumbers.rules()
        ).append(
                PassiveToActive.rules()
        ).append(
                new LongSentenceRule()
        ).append(
                PrepositionIssues.styleRule()
        ).toList();
    }

    /**
     * Joins five independent branches with or(). The first folds a negation into a positive word.
     * The second softens adjectives from a negative-word list. The third flags an apology followed
     * by 'but'. The fourth rewrites 'he said he didn't V' with 'deny'. The fifth turns 'don't have
     * enough' into 'need more'. Only the first branch is anchored on the negation token; the
     * others are anchored on the adjective, the apology word or the auxiliary.
     */
    private static NodePattern positiveWriting() {
        // Bound to the node marked 'Not', which only the negation branch of the final or() sets.
        // Any sub-pattern that joins removeNegation must be reached through that branch, or there
        // is no negation to delete.
        NodeCorrector.Relative removeNegation = EnglishTreePatterns.removeNegation(marked("Not"));

        // Shared by the object case and the subject/plural-noun case below, which handle
        // 'much/many' in different tree positions.
        NodePattern muchMany = N.form("much|many");
        // A quantifier with no dependent written before it, so 'so much' or 'too many' are
        // excluded. The 'Quantifier' mark is used later to apply negateMuchMany to this node
        // rather than to the negation that anchors the match.
        NodePattern loneMuchMany = muchMany.noDependents(N.beforeHead()).markAs("Quantifier");
        // Replaces the quantifier with its opposite and removes the negation in one correction. In
        // the rule's example, 'doesn't add much meaning' becomes 'adds little meaning'. The
        // replace part touches only the quantifier, so 'adds' comes from removeNegation.
        NodePattern negateMuchMany = or(
                N.form("many").correct(NodeCorrector.replace("few").join(removeNegation)),
                N.form("much").correct(NodeCorrector.replace("little").join(removeNegation))
        ).includeIntoReport();
        // Applied to the negation token. Its head must have an object that is either a lone
        // quantifier with its own acl/nmod/obl dependent (or followed by an obl sibling), or a
        // noun modified by a dependent-free quantifier that does not follow 'that', which excludes
        // 'not that much'. The negation must also follow do/will/be/have, or follow a 'can' or
        // 'cannot' that is its verb's only auxiliary; the 'Can' mark exempts that word from its
        // own check. The auxiliary joins the reported range.
        NodePattern negateMuchManyObj = N.withHead(N.withDependent("obj", or(
                loneMuchMany.andOr(
                        N.withDependent("acl|nmod|obl"),
                        N.withNextSibling(N.withHeadRelation("obl"))
                ),
                N.withDependent("amod", loneMuchMany.noDependents().andNot(N.directlyAfter(N.form("that"))))
        ))).andOr(
                N.directlyAfter(or(
                        N.lemma("do|will|be|have"),
                        N.lemma("can").markAs("Can").withHead(
                                N.noDependents(
                                        "cop|aux|aux:pass",
                                        not(N.alreadyMarkedAs("Can"))
                                )
                        )
                ).includeIntoReport()),
                singleTokenCannot.markAs("Can").withHead(
                        N.noDependents(
                                "cop|aux|aux:pass",
                                not(N.alreadyMarkedAs("Can"))
                        )
                )
        ).includeIntoReport().and(markedNodeMatches("Quantifier", negateMuchMany));
        // Applied to the negation. The token before it must be 'do' and the token after it must be
        // its head, 'forget'. Neither that verb nor a verb it is conjoined with may have a
        // subject, which limits the match to imperatives. The replaced span runs from 'do' through
        // 'forget' and contains the negation, so no removeNegation is needed: 'Don't forget to
        // proofread' becomes 'Remember to proofread'.
        NodePattern dontForget = N.directlyAfter(N.form("do")).directlyBeforeHead()
                .withHead(N.form("forget").andNot(possiblyConj(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl"))))
                .correct(NodeCorrector.replaceNodes(neighbor(-1), neighbor(1), "remember"));
        // Each line maps one adjective to one or more milder words. The key set drives the form
        // match below, and the values feed the corrections.
        Map<String, List<String>> adjMap = WordSet.multiValueMap(WordSet.loadLines("en/words/negative_adjectives.txt"));
        // A negative adjective attached to these nouns (marked 'Noun') is not reported.
        NodePattern hopelesslyNegative = N.lemma("tumou?r");
        // Anchored on the adjective. It must modify a noun, or be a copular predicate; in both
        // cases the noun or subject is marked 'Noun'. possiblyConj lets a conjoined adjective use
        // the first conjunct's attachment. 'cheap' is skipped with certain nouns and inside 'as
        // cheap as'. Words matching insideQuotes are skipped, and so is an adjective that has a
        // negation as advmod, such as 'not weird'.
        NodePattern negativeAdjectives = N.form(adjMap.keySet())
                .and(possiblyConj(or(
                        N.withHead("amod", N.markAs("Noun")),
                        N.withDependent("cop").withOptionalDependent("nsubj", N.markAs("Noun"))
                )))
                .andNot(N.lemma("cheap").andOr(
                        markedNodeMatches("Noun", N.lemma("laugh|trick|labou?r|force|shot")),
                        N.inFormSequence(1, "as", "cheap", "as")
                ))
                .andNot(insideQuotes)
                .andNot(markedNodeMatches("Noun", hopelesslyNegative))
                .noDependents("advmod", negation)
                .and((node, match) -> {
                    // Looked up by lowercase form. The form match above uses the same key set,
                    // which is why the lookup is expected to find a list.
                    List<String> replacements = adjMap.get(node.lowForm());
                    // Null for a copular adjective without a subject; in that case no similarity
                    // filter runs.
                    Node noun = match.findMarkedNode("Noun");
                    // Yields one suggestion per remaining replacement, each joined with an article
                    // fix, so 'a weird sense' can become 'an eccentric sense'. areTooSimilar
                    // decides which candidates echo the noun too closely; its worked numbers are
                    // shown there.
                    List<NodeCorrector> correctors = StreamEx.of(replacements)
                            // Skip replacements sharing most of their beginning with the noun
                            .filter(r -> noun == null || !areTooSimilar(r, noun.lowForm()))
                            .map(r -> NodeCorrector.replace(node, r).join(Articles.fixArticle(node, r)))
                            .toList();
                    // Returning null makes the branch fail. An adjective whose replacements were
                    // all filtered out therefore gets no report, rather than a report with no fix.
                    if (correctors.isEmpty()) return null;
                    return match.withCorrectors(correctors);
                });

        // Reached only as the word directly after the negation. When 'unlike' acts as a
        // preposition (case, or an obl after the root), the offers are 'similar to' and 'like'. As
        // a copular predicate ('is not unlike') the offers are 'similar' and 'alike'. Each offer
        // also deletes the marked negation, so 'not unlike' becomes one positive phrase.
        NodePattern notUnlike = N.form("unlike").andOr(
                or(
                        N.withHeadRelation("case"),
                        ROOT.withDependent("obl", N.afterHead())
                ).correct(NodeCorrector.replace("similar to", "like").join(removeNegation)),
                N.withDependent("cop").correct(NodeCorrector.replace("similar", "alike").join(removeNegation))
        );

        // 'much' or 'many' right after the negation, either modifying a plural noun or acting as a
        // subject. Through negateMuchMany, 'not many people came' becomes 'few people came'.
        NodePattern notMuchMany = muchMany.andOr(
                N.withHead("amod", N.pos("NNS")),
                N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")
        ).and(negateMuchMany);

        // skipForward allows an optional 'very' between the negation and 'often'. The replaced
        // span starts at the token after 'Not', so in 'not very often' the 'very' goes too. As a
        // copular predicate, an adjective modifier or an adverb of 'be', the offers are 'seldom'
        // and 'rare'. As a plain adverb they are 'seldom' and 'rarely'.
        NodePattern notOften = skipForward(N.form("very"), N.form("often").andOr(
                N.andOr(
                        N.withDependent("cop"),
                        N.withHeadRelation("amod"),
                        N.withHead("advmod", N.lemma("be"))
                ).correct(NodeCorrector.replaceNodes(neighbor("Not", 1), anchor(), "seldom", "rare").join(removeNegation)),
                N.markAs("Often").withHeadRelation("advmod").correct(NodeCorrector.replaceNodes(neighbor("Not", 1), anchor(), "seldom", "rarely").join(removeNegation))
        ));

        // skipForward allows an optional 'the'. When the modified noun has a relative clause, 'the
        // same' becomes 'different from the'. Before 'as', the offer is 'different from'. The last
        // alternative offers plain 'different'. All three remove the negation as well.
        NodePattern notSame = skipForward(N.form("the"), N.form("same").andOr(
                N.withHead("amod", N.withDependent("acl:relcl"))
                        .correct(NodeCorrector.replaceNodes(neighbor("Not", 1), anchor(), "different from the").join(removeNegation)),
                N.directlyBefore(N.form("as").correct(NodeCorrector.replaceNodes(neighbor("Not", 1), anchor(), "different from").join(removeNegation))),
                N.correct(NodeCorrector.replaceNodes(neighbor("Not", 1), anchor(), "different").join(removeNegation))
        ));

        // Marks an auxiliary standing directly before a negation, when its head is a base-form
        // verb with no other auxiliary or copula. The 'Aux' mark exempts the auxiliary itself from
        // that check, so 'didn't steal' passes but 'wouldn't have stolen' does not (its head is
        // not base form).
        NodePattern negatedFirstAux = N.directlyBefore(negation).markAs("Aux")
                .withHead("aux", N.pos("VB").noDependents("cop|aux|aux:pass", not(N.alreadyMarkedAs("Aux"))));

        // Negation branch. The negation, marked 'Not', either follows an auxiliary or copula (or
        // is a one-token 'cannot' used as one) and must then fit the much/many-object or 'don't
        // forget' shapes. Or it directly precedes 'unlike', 'much/many', 'often' or 'same'. Any
        // other negation, such as 'not good', gets no report from this branch.
        return or(
                or(
                        negation,
                        singleTokenCannot
                ).markAs("Not").andOr(
                        or(
                                N.directlyAfter(N.withHeadRelation("cop|aux|aux:pass")),
                                singleTokenCannot.withHeadRelation("cop|aux|aux:pass")
                        ).andOr(
                                negateMuchManyObj,
                                dontForget
                        ),
                        N.directlyBefore(or(
                                notUnlike,
                                notMuchMany,
                                notOften,
                                notSame
                        ))
                ).message(AVOID_NEGATION),
                negativeAdjectives.message("The word '$_' can convey negative associations"),
                N.form("sorry|apologi[sz]e[sd]?").and(clause)
                        .and(beforeSkipping(comma, N.form("but").markAs("But").withHead("cc", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl"))))
                        .reportRangeTo("But")
                        .and((sorry, m) -> m.withCorrector(NodeCorrector.rawReplace(sorry.endOffset(), m.getMarkedNode("But").endOffset(), ":")))
                        .message(SORRY_BUT_MESSAGE),
                N.form("did|does").and(negatedFirstAux)
                        .directlyBefore(N.reportRangeTo("Aux"))
                        .directlyAfter(N.form("s?he").markAs("Subj2"))
                        .withNeighbor(-1, afterSkipping(
                                N.form("that"),
                                saySynonym.markAs("Say").includeIntoReport().withDependent("nsubj", N.sameWordAs("Subj2"))
                        ))
                        .withHead(N.noLemma("think|decide|plan|consider|understand|believe|" +
                                        "remember|know|realize|feel|miss|dream|fear|enjoy|hope|ensure|agree|disagree|determine|recognize|approve|want|care")
                                .markAs("Action").includeIntoReport())
                        .message(USE_LESS_NEGATIVE_WORDING)
                        .and((node, match) -> {
                            // Both marks come from the matched chain, so neither is null here.
                            // Trace for 'He said he didn't steal the car': 'said' becomes 'denied'
                            // through the lemma change. The span from the token after 'said'
                            // ('he') through the token after 'did' ('n't') is deleted. 'steal' is
                            // inflected from VB to VBG, giving 'He denied stealing the car'.
                            Node say = match.getMarkedNode("Say");
                            Node action = match.getMarkedNode("Action");
                            // The three edits are joined into one suggestion, so they apply
                            // together. Applied alone, the lemma change would give 'He denied he
                            // didn't steal the car', which reverses the meaning.
                            return match.withCorrector(
                                    ChangeLemma.to("deny").corrector(say)
                                            .join(NodeCorrector.replaceNodes(say.neighbor(1), node.neighbor(1), ""))
                                            .join(NodeCorrector.inflect(action, "VB", "VBG"))
                            );
                        }),
                N.form("do|does").and(negatedFirstAux).directlyBefore(N.directlyBeforeHead())
                        .withHead(ROOT.form("have").markAs("Have").withDependent("obj", N.withDependent("amod", N.form("enough").markAs("Enough")))
                                .and(possiblyConj(N.withDependent("nsubj", N.markAs("Subj"))))
                                .and(markedNodeMatches("Subj", N.pos("PRP")))
                                .noDependents("mark").noDependents("advmod", N.between("Subj", "Aux")))
                        .message(USE_MORE_POSITIVE_WORD)
                        .and((aux, match) -> {
                            // Anchored on 'do' or 'does', which sits before the negation; the
                            // negation directly precedes its head, the root 'have'. 'have' has an
                            // object carrying 'enough' (marked 'Enough') and a pronoun subject,
                            // with no subordinating mark and no adverb between subject and
                            // auxiliary. The joined fix deletes the auxiliary and the negation,
                            // picks 'needs' after 'does' and 'need' otherwise, and turns 'enough'
                            // into 'more'. So 'She doesn't have enough time' becomes 'She needs
                            // more time'.
                            Node have = match.getMarkedNode("Have");
                            return match.withCorrector(
                                    NodeCorrector.replaceNodes(aux, aux.neighbor(1), "")
                                            .join(NodeCorrector.replace(have, aux.hasForm("does") ? "needs" : "need"))
                                            .join(NodeCorrector.replace(match.getMarkedNode("Enough"), "more"))
                            );
                        })
        );
    }

    // This pattern should be applied to 'very' nodes
    private static NodePattern veryAbuse() {
        // Maps an adjective to single words that can replace 'very' plus that adjective.
        Map<String, List<String>> map = WordSet.multiValueMap(WordSet.loadLines("en/words/very_abuse.txt"));
        // Suggestions in this set are dropped whenever the adjective has a 'to' obl or a
        // to-infinitive complement.
        Set<String> noToComplementAllowed = Set.of("flexible", "transparent", "outgoing", "prevalent", "widespread", "ubiquitous", "perilous");
        // Suggestions in this set are dropped only when a to-infinitive is present.
        Set<String> noInfComplementAllowed = Set.of("receptive", "amenable");
        // Suggestions in this set survive only when a to-infinitive is present. So a list holding
        // both 'eager' and another word gives only the other word for a bare adjective.
        Set<String> requiresInfinitiveComplement = Set.of("eager", "willing");
        // A predicate with a negation as advmod, such as 'is not'.
        NodePattern plainNegatedClause = N.withDependent("advmod", negation);
        // Heads that make a clause below them negative in meaning. These are seem, hope, opinion
        // verbs or copular predicates that carry a negation, and 'doubt' or 'unlikely', which
        // count with no 'not'. Through this, 'I don't think it is very old' is treated as negated.
        NodePattern veryNegatingHead = or(
                or(
                        N.lemma("seem|hope"),
                        Semantics.toHaveOpinion,
                        N.withDependent("cop")
                ).and(plainNegatedClause),
                N.lemma("doubt|unlikely")
        );
        // 'very' counts as negated when it follows 'not', 'not a' or a negative adverb. It also
        // counts when the word it modifies lies in a negated clause, directly or through a noun
        // argument of that clause, or in a complement of a negating head. Adjectives on a noun
        // with 'except', or under 'exception', and complements of a negative clause count as well.
        // Such matches are discarded at the end of veryAbuse.
        NodePattern negatedVery = or(
                N.directlyAfter(or(
                        N.form("not"),
                        N.inFormSequence(1, "not", "a"),
                        NegativePhrases.negativeAdverb
                )),
                N.withHead("advmod", or(
                        or(
                                clause.markAs("Clause"),
                                N.withHead("amod",
                                        N.withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
                                                clause.markAs("Clause")
                                        )
                                )
                        ).and(markedNodeMatches("Clause", or(
                                plainNegatedClause,
                                N.withHead("[xc]comp|acl", veryNegatingHead)
                        ))),
                        N.withHead("amod", or(
                                N.withDependent("case", N.form("except")),
                                N.withHead("nmod", N.lemma("exception"))
                        )),
                        N.withHead("xcomp", NegativePhrases.negativeClause)
                ))
        );
        // 'very' must sit directly before the word it modifies, not match capitalizedMiddle, and
        // not follow 'very,' (as in 'very, very'). That word must be an adjective, marked 'Adj'.
        // It must not have both a determiner and a copula, not modify a word that cannot be a
        // noun, and not be 'fast' as an xcomp. A 'to' obl marks 'ToObl' and a to-infinitive advcl
        // marks 'ToInfinitive'; both marks are optional. A quoted 'very X', with a quote before
        // 'very' and two tokens after it, is skipped.
        return N.form("very").directlyBeforeHead().andNot(capitalizedMiddle)
                .andNot(afterSkipping(comma, N.form("very")))
                .withHead("advmod",
                        N.pos("JJ").markAs("Adj")
                                .andNot(N.withDependent("det").withDependent("cop"))
                                .andNot(N.withHead("amod", N.noPotentialPos("NN.*")))
                                .andNot(N.form("fast").withHeadRelation("xcomp"))
                                .andOptionally(or(
                                        N.withDependent("obl", N.withDependent("case", N.form("to")).markAs("ToObl")),
                                        N.withDependent("advcl", withToMark.markAs("ToInfinitive"))
                                ))
                )
                .andNot(N.directlyAfter(quotations).withNeighbor(2, quotations))
                .message("A more specific word could be used instead of 'very $Adj'")
                .and((very, match) -> {
                    // A null list means the adjective has no listed alternatives. Returning null
                    // then discards the match, so the message only appears when a suggestion
                    // exists.
                    Node adj = match.getMarkedNode("Adj");
                    List<String> suggestions = map.get(adj.lowForm());
                    if (suggestions == null) return null;
                    // Both flags read marks that andOptionally may have left unset, so
                    // findMarkedNode rather than getMarkedNode is used.
                    boolean withToOblComplement = match.findMarkedNode("ToObl") != null;
                    boolean withInfComplement = match.findMarkedNode("ToInfinitive") != null;
                    // The noun the adjective modifies, or else its subject
                    Node noun = adj.hasHeadRelation("amod") ? adj.head() : adj.findSingleDependent("nsubj");
                    // Filters run in order: drop words SemCompatibility rates Unlikely for the
                    // noun or subject; drop first-set words if any 'to' complement exists; keep
                    // infinitive-requiring words only with an infinitive; drop no-infinitive words
                    // when one exists. Each remaining word replaces 'very' through the adjective
                    // and fixes the article before 'very', so 'a very old book' can become 'an
                    // ancient book'.
                    List<NodeCorrector> correctors = StreamEx.of(suggestions)
                            .filter(s -> noun == null || SemCompatibility.forSubject(s, noun) != SemCompatibility.Unlikely)
                            .filter(s -> (!withToOblComplement && !withInfComplement) || !noToComplementAllowed.contains(s))
                            .filter(s -> !(requiresInfinitiveComplement.contains(s)) || withInfComplement)
                            .filter(s -> !(noInfComplementAllowed.contains(s)) || !withInfComplement)
                            .map(s -> NodeCorrector.replaceNodes(very, adj, s).join(Articles.fixArticle(very, s)))
                            .toList();
                    // If every suggestion was filtered out, returning null suppresses the report
                    // entirely.
                    if (correctors.isEmpty()) return null;
                    return match.withCorrectors(correctors);
                })
                .andNot(negatedVery);
    }

    /**
     * Reports nested 'of' chains such as 'an example of a long chain of words'. The anchor is the
     * second 'of', the case marker of the inner noun ('words'). That noun is an nmod of the middle
     * noun ('chain'), whose own 'of' is marked 'FirstOf'; the middle noun is in turn an nmod of
     * the outer noun ('example'). The report runs back from the anchor to 'FirstOf', covering 'of
     * a long chain of', and offers only a rephrase action, with no text fix.
     */
    private static NodePattern ofChain() {
        NodePattern longTimeUnit = N.lemma("century|year|decade|month|week|day|hour");
        // Words that read as amounts or units: 'one', 'most', 'some', 'part', time units, numbers
        // and number-like groups, a unit with a numeral, a number fused with a unit abbreviation,
        // large-number words, and more/less phrases. Neither the middle noun nor the outer noun
        // may be one of these.
        NodePattern quantity = or(
                N.form("one|most|some|part"),
                longTimeUnit,
                N.pos("CD"),
                Semantics.possiblyNumberDelegatingGroup,
                Semantics.numberDelegatingGroup,
                Semantics.uomPattern.withDependent("nummod", N),
                N.form("\\d+((da|[QRYZEPTGMkhdcmμnf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|Ω|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|MMBtu|lux|rad|grad|pt|mpg|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy])"),
                N.lemma("dozen|hundred|thousand|million|billion|(ga)?zillion"),
                Number.moreLess
        );
        // Multi-word terms read as one noun ('point of view', 'lines of code', 'word of mouth',
        // 'work of art', 'moment of inertia'), plus the word 'freedom'. A middle or outer noun
        // matching one of these does not count toward a chain.
        NodePattern fixedOfPhrase = or(
                N.inFormSequence(0, "moments?", "of", "mass|inertia"),
                N.inFormSequence(0, "word", "of", "mouth"),
                N.inFormSequence(0, "lines", "of", "code"),
                N.inFormSequence(0, "works?|pieces?", "of", "art"),
                N.inFormSequence(0, "points?", "of", "view"),
                N.form("freedom")
        );
        // Built with not(...), so it accepts any node that is neither a quantity nor a fixed
        // phrase.
        NodePattern outerNoun = not(quantity).andNot(fixedOfPhrase);
        // The noun in the middle of the chain. It carries the first 'of', marked 'FirstOf', and is
        // itself an nmod of the outer noun.
        NodePattern middleNoun = N.withDependent("case", N.form("of").markAs("FirstOf"))
                .andNot(quantity).andNot(fixedOfPhrase).and(N.withHead("nmod", outerNoun));
        // A capitalized word, or a noun with a capitalized compound, nested under a capitalized
        // word or under 'town', 'city' or 'university'. These are kept out as names rather than
        // chains.
        NodePattern nameOfName = or(
                capitalized,
                N.withDependent("compound", capitalized)
        ).withHead("nmod", or(
                capitalized,
                N.form("town|city|university")
        ));
        // Also excluded are the phrases 'of interest', 'of scale' and 'of conduct' (index 1 is the
        // noun, index 0 its 'of'), and inner nouns that have an earlier sibling attached as conj,
        // nmod or acl.
        NodePattern innerNoun = N.withHead("nmod", middleNoun)
                .andNot(nameOfName)
                .andNot(N.inFormSequence(1, "of", "interest|scale|conduct"))
                .andNot(N.withPrevSibling(N.withHeadRelation("conj|nmod|acl")));
        // A chain whose second 'of' directly follows a comma is not reported.
        return N.form("of").withHead("case", innerNoun)
                .andNot(N.directlyAfter(comma))
                .suggestActions(ActionSuggestion.REPHRASE)
                .message(OF_CHAIN_MESSAGE)
                .reportRangeTo("FirstOf");
    }

    /**
     * Rewrites only the anchor node as a nominal phrase, using the Lemma match strategy. Each list
     * entry becomes an alternative suggestion: 'ability' for 'capability', or 'warning' and 'note
     * of caution' for 'caveat'.
     */
    static NodePattern replaceNounFixGrammar(List<String> newLemmas) {
        return custom((node, match) -> EnglishTreePatterns.replaceNominalPhrase(node, node, match, PhraseReplacement.MatchStrategy.Lemma, newLemmas));
    }

    /**
     * Offers each lemma as a direct replacement of the anchor word, joined with an article fix, so
     * 'an appreciable' can become 'a large'. It never rejects a match, so filtering has to happen
     * earlier in the chain.
     */
    static NodePattern replaceFixArticle(List<String> newLemmas) {
        return custom((word, match) -> {
            List<NodeCorrector> correctors = StreamEx.of(newLemmas).map(r -> NodeCorrector.replace(word, r).join(Articles.fixArticle(word, r))).toList();
            return match.withCorrectors(correctors);
        });
    }

    /**
     * Needs a node marked 'Noun' earlier in the chain. The article is forced to 'the' only when
     * the noun has no determiner or has 'a' or 'an'. With another determiner, only the word is
     * replaced. So 'a subsequent meeting' becomes 'the following meeting'.
     */
    private static NodePattern replaceAndForceThe(String replacement) {
        NodePattern allowForcingThe = or(
                Articles.nounWithoutDeterminer,
                N.withDependent("det", N.form("an?"))
        );
        return custom((node, match) -> {
            Node noun = match.getMarkedNode("Noun");
            // forceArticle returns a corrector paired with a text range, and only the corrector is
            // used. When forcing is not allowed, join receives null and the fix is the word
            // replacement alone.
            Pair<NodeCorrector, TextRange> the = allowForcingThe.matches(noun) ? Articles.forceArticle("the", noun) : null;
            return match.withCorrector(NodeCorrector.replace(node, replacement).join(the != null ? the.getFirst() : null));
        });
    }

    /**
     * Three groups. The first is list-driven words plus hand-written rules for particular nouns
     * and adjectives. The second is 'males'/'females' in human contexts. The third is
     * 'state-of-the-art' before a noun. In rules() they are further filtered against insideQuotes,
     * capitalizedMiddle and words directly after a hyphen.
     */
    private static NodePattern simpleNominals() {
        // Keys are the words to flag; values are the parsed replacement phrases for each key.
        Map<String, List<PhraseReplacement>> entries = PhraseReplacement.parseLines(WordSet.loadLines("en/words/simple_wording_nominals.txt"));
        Set<String> keys = entries.keySet();
        // The or() only checks whether the word is a key by lemma or by form. The lambda then
        // tries the Form strategy before the Lemma strategy, so an entry for an exact form wins
        // over an entry for its lemma. A word found by neither yields null, meaning no match.
        NodePattern nominalsFromFile = or(
                N.lemma(keys),
                N.form(keys)
        ).and((node, match) -> {
            for (PhraseReplacement.MatchStrategy strategy : List.of(PhraseReplacement.MatchStrategy.Form, PhraseReplacement.MatchStrategy.Lemma)) {
                var phrase = strategy.findRule(node, entries);
                if (phrase != null) {
                    return EnglishTreePatterns.replaceNominalPhrase(node, match, phrase, strategy);
                }
            }
            return null;
        });
        // Words whose presence anywhere in the sentence, or a 'degree' with a possessor or
        // compound, counts as a sign that the text is about people.
        NodePattern humanRelatedWords = or(
                N.lemma("gender|identity|masculinity|femininity|society|perception" +
                        "|education|university|school|diploma|faculty|department|(post|under)graduate" +
                        "|profession|career|employment|income|salary"),
                N.lemma("degree").withDependent("nmod:poss|compound")
        );
        // Contexts suggesting that the words refer to people
        NodePattern humanRelatedContext = or(
                N.inPhrase(ROOT.withPhraseStart(N.markAs("SentStart")).withPhraseEnd(N.markAs("SentEnd")))
                        .andOr(
                                N.anyMatchUntil("SentStart", humanRelatedWords),
                                N.anyMatchUntil("SentEnd", humanRelatedWords)
                        ),
                skipConjUp(or(
                        N.withDependent("amod|compound", or(
                                Semantics.humanSpecificAgeRelatedAdjectives,
                                Semantics.maritalStatus,
                                N.form("human|indigenous|black|white|(un)?attractive"),
                                N.label("NATIONALITY_OR_GROUP")
                        )),
                        or(
                                N.withHeadRelation("nsubj"),
                                N.withDependent("case", N.form("than"))
                        ).withHead(possiblySkipUp("obj", or(
                                SemCompatibility.needsHumanSubject,
                                N.lemma("have").withDependent("obj", N.lemma("experience|right|problem")),
                                N.lemma("perform")
                        ))),
                        N.withHead("appos", Animacy.humanLike.pattern),
                        N.withDependent("acl:relcl", N.withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", or(
                                N.form("whom?"),
                                N.withDependent("nmod:poss", N.form("whose"))
                        ))),
                        N.withHead("nsubj:pass", N.pos("VBN").withDependent("obl", N.withDependent("case", N.form("as"))))

                ))
        );

        // 'females' and 'males' become 'women' and 'men', or 'girls' and 'boys' after 'adolescent'
        // or 'teenage'. They are reported only with humanRelatedContext, and the message still
        // asks the writer to keep the word for animals.
        NodePattern malesFemales = or(
                N.form("females").andOr(
                        N.directlyAfter(N.form("adolescent|teenage")).correct(NodeCorrector.replace("girls")),
                        N.correct(NodeCorrector.replace("women"))
                ),
                N.form("males").andOr(
                        N.directlyAfter(N.form("adolescent|teenage")).correct(NodeCorrector.replace("boys")),
                        N.correct(NodeCorrector.replace("men"))
                )
        ).and(humanRelatedContext);

        // Finds 'X of Y' phrases: the dependent carries 'of' as its case marker.
        NodePattern withCaseOf = N.withDependent("case", N.form("of"));
        // Comparative 'more'/'most' as advmod. With it, 'clear' and 'large' are withheld, and
        // 'expeditious' is not reported.
        NodePattern withMoreMost = N.withDependent("advmod", N.form("most|more"));
        // Hand-written per-word rules. 'capability' becomes 'ability' before a to-infinitive or
        // with a human possessor. 'caveat' becomes issue/limitation/concern with an adjective or
        // in 'there is', and warning/note of caution otherwise. 'component' becomes part/element
        // after key-like adjectives or with a numeral. 'expiration of' a time unit becomes 'the
        // end'. 'indication' becomes 'sign' unless 'sign' is already in the sentence. 'magnitude'
        // becomes size/scale/importance. 'selection' becomes 'choice' after 'make'.
        // 'evident'/'apparent' become clear/visible/noticeable. 'numerous' becomes 'many' or 'lots
        // of'. '(in)sufficient' becomes '(not) enough'.
        NodePattern nominalsGeneral = or(
                N.lemma("capability").andOr(
                        N.pos("NN").withDependent("acl", withToMark),
                        skipConjUp(N.noDependents("compound|amod")
                                .noDependents("case", N.form("within"))
                                .withDependent("nmod:poss", Animacy.humanLike.pattern))
                ).and(replaceNounFixGrammar(List.of("ability"))),

                N.lemma("caveat").andOr(
                        or(
                                N.withDependent("amod"),
                                N.withHead(N.withDependent("expl", tHere))
                        ).and(replaceNounFixGrammar(List.of("issue", "limitation", "concern"))),
                        replaceNounFixGrammar(List.of("warning", "note of caution"))
                ),

                N.lemma("component").andOr(
                        N.withDependent("amod", N.lemma("key|essential|crucial|necessary|vital|important|critical|main")),
                        N.noDependents("compound|amod", capitalizedMiddle).withDependent("nummod")
                ).and(replaceNounFixGrammar(List.of("part", "element"))),

                N.form("expiration").markAs("Noun").withDependent("nmod", withCaseOf.and(Semantics.timeUnits)).noHeadRelation("obj")
                        .and(replaceAndForceThe("end")),

                N.lemma("indication").withDependent("det|amod").andOr(
                        N.withDependent("acl", N.withDependent("mark", N.form("that"))).andOr(
                                N.withHead("nsubj(:pass|:outer)?|csubj(:pass)?",
                                        or(N.withDependent("cop"), N.lemma("be"))
                                                .noDependents("expl")),
                                N.form("indications")
                        ),
                        N.withDependent("nmod", withCaseOf.noPotentialPos("VB.*").noDependents("nmod:poss"))
                ).andNot(N.inSentenceWith(N.form("sign"))) // 'sign' is already in the sentence
                        .and(replaceNounFixGrammar(List.of("sign"))),

                // 'X is an order of magnitude cheaper'
                N.form("magnitude").andOr(
                        N.withDependent("nmod", withCaseOf.noLemma("(earth)?quake")),
                        withCaseOf.withHead("nmod", not(Semantics.orderOfMagnitude))
                ).and(replaceNounFixGrammar(List.of("size", "scale", "importance"))),

                N.form("selection").andOr(
                        N.withHead("obj", N.lemma("make")).correct(NodeCorrector.replace("choice")),
                        N.withDependent("amod", N.lemma("wide|good|large|big|limited|small"))
                                .withDependent("nmod", withCaseOf).correct(NodeCorrector.replace("range", "set", "collection"))
                ),

                // 'clear' isn't suggested after 'more' or 'most'
                or(
                        N.form("evident"),
                        N.form("apparent")
                                .andNot(N.inFormSequence(0, "apparent", "magnitude|winds?"))
                                .andNot(N.inFormSequence(1, "more", "apparent", "than", "real"))
                ).andOptionally(not(withMoreMost).and(replaceFixArticle(List.of("clear")))).and(replaceFixArticle(List.of("visible", "noticeable")))
                        .andOptionally(N.form("apparent").withHeadRelation("amod").and(replaceFixArticle(List.of("seeming")))),

                // 'numerous projects'
                N.form("numerous").withHead("amod", N.pos("NNS")
                                .noDependents("amod", N.lemma("several|many|few"))
                                .noDependents("det|nmod:poss"))
                        .correct(NodeCorrector.replace("many", "a lot of", "lots of")),

                N.form("insufficient").andOr(
                        adjInPredicativePosition, N.withHead("amod", N.withDependent("acl", withToMark))
                ).noDependents("advmod").correct(NodeCorrector.replace("not enough")),

                N.form("sufficient").andOr(
                        N.inFormSequence(0, "sufficient", "number|amount", "of")
                                .andOr(N.directlyAfter(N.form("a").markAs("PhraseStart")), N.markAs("PhraseStart"))
                                .andNot(N.withHead("amod", N.withHead("nsubj(:pass|:outer)?|csubj(:pass)?",
                                        or(N.pos("VBZ"), N.withDependent("aux", N.pos("VBZ"))))))
                                .correct(NodeCorrector.replaceNodes(marked("PhraseStart"), neighbor(2), "enough")),
                        or(
                                adjInPredicativePosition.correct(NodeCorrector.replace("enough")),
                                N.withHead("amod", or(
                                        N.withDependent("acl", withToMark),
                                        N.withNextSibling(withToMark.withHeadRelation("advcl")),
                                        N.withHead("nsubj(:pass|:outer)?|csubj(:pass)?", N.withDependent("expl"))
                                )).andOr(N.directlyAfter(N.form("a").markAs("PhraseStart")), N.markAs("PhraseStart"))
                                        .correct(NodeCorrector.replaceNodes(marked("PhraseStart"), anchor(), "enough"))
                        ).andNot(N.withNeighbor(1, N.form("enough")))
                )
        );
        // Seven tokens, 'state', '-', 'of', '-', 'the', '-', 'art', with 'state' as a compound of
        // a noun, so neighbor(6) is 'art'. Two suggestions result. The custom step replaces from a
        // preceding determiner, if there is one, so 'a state-of-the-art tool' becomes 'the newest
        // tool'. The correct() step replaces only the hyphenated phrase, giving 'modern'.
        NodePattern stateOfTheArt = N.inFormSequence(0, "state", "-", "of", "-", "the", "-", "art")
                .withHead("compound", N.pos("NNS?"))
                .andOptionally(N.withPrevSibling(N.withHeadRelation("det").markAs("Det")))
                .and(custom((node, match) -> {
                    // 'Det' comes from andOptionally, so it can be null; the replaced span then
                    // starts at 'state' itself.
                    Node det = match.findMarkedNode("Det");
                    return match.withCorrector(NodeCorrector.replaceNodes(det != null ? det : node, node.neighbor(6), "the newest"));
                }))
                .correct(NodeCorrector.replaceNodes(anchor(), neighbor(6), "modern"));

        // An adjective modifying a noun. 'subsequent' in this position gets 'following' with a
        // forced 'the'; when conjoined to such an adjective, it gets a plain 'following'.
        NodePattern amodOnNoun = N.withHead("amod", N.pos("NN.*"));
        // List words are skipped when used as a compound, when their head matches capitalized, and
        // for 'more/most expeditious'. 'objective' is reported only as a nominal argument, so the
        // adjective sense is left alone. 'subsequent' is excluded as the first word. 'appreciable'
        // and 'substantial' also offer 'large' unless a comparative is present.
        return or(
                or(
                        nominalsGeneral,
                        nominalsFromFile.noHeadRelation("compound")
                                .andNot(N.withHead(capitalized))
                                .andOptionally(N.form("subsequent").andOr(
                                                amodOnNoun.withHead(N.markAs("Noun")).and(replaceAndForceThe("following")),
                                                N.withHead("conj", amodOnNoun).correct(NodeCorrector.replace("following"))
                                        ).andNot(firstWord)
                                )
                                .andOptionally(not(withMoreMost).form("appreciable|substantial").and(replaceFixArticle(List.of("large"))))
                                .andNot(withMoreMost.form("expeditious"))
                                .andNot(N.lemma("objective").noHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound"))
                ).message(SIMPLE_WRITING_MSG),
                malesFemales.message("Consider using a simpler word instead of '$_' unless it refers to animals"),
                stateOfTheArt.message(SIMPLE_WRITING_MSG.replace("$_", "state-of-the-art"))
        );
    }

    /**
     * One alternative per formal verb, each limited to contexts where the simpler verb fits.
     * Several correct() calls on one pattern add alternative suggestions, while join() combines
     * edits into one. changeVerbLemma keeps the inflection, as in 'utilized' to 'used'.
     * insertAfter adds particles, as in 'accelerate' to 'speed up' and 'ascertain' to 'find out'.
     * 'accede to' gives 'agree', 'accept' (dropping 'to') or 'give in to'. 'accentuate' uses
     * 'emphasise' when the VARIANT parameter is GB or AU.
     */
    private static NodePattern simpleVerbs() {
        return or(
                N.lemma("accede").withDependent("obl", N.noLemma("throne").withDependent("case", N.form("to").markAs("To")))
                        .correct(changeVerbLemma("agree"))                         // accede to treaty provisions
                        .correct(changeVerbLemma("accept").join(replace(marked("To"), ""))) // accede to requests
                        .correct(changeVerbLemma("give").join(insertBefore(marked("To"), "in "))),

                N.lemma("accelerate").andOr(
                        N.form("accelerated").withHeadRelation("amod").correct(NodeCorrector.replace("faster")),
                        N.correct(changeVerbLemma("speed").join(insertAfter(" up")))
                )
                        .noDependents("compound|obl:npmod", N.beforeHead())
                        .andNot(N.form("accelerated").withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", N.form("hardware").directlyBeforeHead())),

                N.lemma("accentuate")
                        .andOr(
                                EnglishParameters.VARIANT.withValue("GB|AU").correct(changeVerbLemma("emphasise")),
                                N.correct(changeVerbLemma("emphasize"))
                        )
                        .correct(changeVerbLemma("highlight")),

                N.lemma("accompany").noPos("JJ")
                        .withDependent("obj", or(N.pos(".+"), N.label(".+")).markAs("Obj").withPhraseStart(N.markAs("ObjStart")))
                        .andOr(
                                // 'he accompanied her'
                                or(
                                        N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", Animacy.humanLike.pattern),
                                        withToMark.withHead("xcomp",
                                                N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|obj", Animacy.humanLike.pattern)),
                                        N.withHeadRelation("acl(:relcl)?")
                                )
                                        .correct(changeVerbLemma("go")
                                                .join(insertBefore(marked("ObjStart"), "with "))
                                        )
                                        .correct(changeVerbLemma("come")
                                                .join(insertBefore(marked("ObjStart"), "with "))
                                        )
                                        .correct(changeVerbLemma("follow")),
                                N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|obl", N.after("Obj")).correct(changeVerbLemma("help"))
                        ),

                N.lemma("accomplish")
                        .andOr(
                                N.form("accomplished")
                                        .andOr(
                                                N.withHeadRelation("amod"),
                                                N.withDependent("cop").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", Animacy.humanLike.pattern)
                                        )
                                        .correct(NodeCorrector.replace("successful", "talented", "skillful")),
                                N.andOptionally(or(
                                                N.noPos("VB"),
                                                possiblyConj(withToMark),
                                                possiblyConj(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?"))
                                        ).correct(changeVerbLemma("achieve"))
                                )
                                        .andOr(
                                                N.withDependent("obj|nsubj:pass", N.form("goal|aim|objective|result")).correct(changeVerbLemma("reach")), // 'To accomplish the goal'
                                                N.correct(changeVerbLemma("do"))
                                                        .correct(changeVerbLemma("carry").join(insertAfter(" out")))
                                                        .correct(changeVerbLemma("complete"))
                                        )
                        ),

                N.lemma("accrue").noHeadRelation("amod").noDependents("obj").noDependents("obl", N.withDependent("case", N.form("to|from")))
                        .correct(changeVerbLemma("grow"))
                        .correct(changeVerbLemma("increase")),

                N.form("adaptat(e|es|ed|ing)")
                        .correct(NodeCorrector.regexReplace("adaptat(ed|ing)", "adapt$1"))
                        .correct(NodeCorrector.regexReplace("adaptate(s)?\\b", "adapt$1")),

                N.lemma("aggravate")
                        .andOr(
                                N.pos("VBG").withDependent("csubj").withDependent("expl")
                                        .correct(changeVerbLemma("annoy"))
                                        .correct(changeVerbLemma("frustrate"))
                                        .correct(changeVerbLemma("discourage")),

                                N.withDependent("obj", Animacy.humanLike.pattern)
                                        .correct(changeVerbLemma("annoy"))
                                        .correct(changeVerbLemma("bother"))
                                        .correct(changeVerbLemma("irritate")),

                                N.withDependent("obj", N.withPhraseEnd(N.markAs("ObjEnd")))
                                        .correct(changeVerbLemma("worsen"))
                                        .andOptionally(N.noDependents("advmod", N.form("further"))
                                                .correct(changeVerbLemma("make").join(insertAfter(marked("ObjEnd"), " worse"))))
                        ),

                // 'We must anticipate everything that will come into production' -> 'We must expect everything...'
                N.lemma("anticipate").noDependents("xcomp", N.pos("VBG")).correct(changeVerbLemma("expect"))
                        .andOptionally(N.form("anticipated").andOr(
                                N.withHeadRelation("amod").noDependents("advmod", N.beforeHead()).correct(NodeCorrector.replace("upcoming")),
                                N.withDependent("cop|aux|aux:pass").correct(NodeCorrector.replace("predicted"))
                        )),

                N.lemma("ascertain").andOptionally(
                        or(
                                N.withDependent("ccomp"),
                                N.withDependent("obj", Questions.whPhrase)
                        ).correct(changeVerbLemma("tell"))
                )
                        .correct(changeVerbLemma("figure").join(insertAfter(" out")))
                        .correct(changeVerbLemma("find").join(insertAfter(" out"))),

                N.lemma("assist").noPos("NN.*")
                        .andNot(N.form("assisted").withHeadRelation("amod"))
                        .andNot(N.directlyAfter(N.form("typing")))
                        // 'A story could not have resolution without the lead characters assisting in the salvation of the world'
                        .noDependents("advcl", N.withDependent("mark", N.form("in")))
                        .correct(changeVerbLemma("help"))
                        .andOptionally(N.withDependent("obj") // 'to assist him'
                                .correct(changeVerbLemma("support"))),

                N.lemma("attain")
                        .andOptionally(N.noDependents("obj|nsubj:pass", N.form("power")).correct(changeVerbLemma("reach")))
                        .andOptionally(N.noDependents("obj|nsubj:pass", N.lemma("goal|aim|objective")).correct(changeVerbLemma("gain")))
                        .correct(changeVerbLemma("achieve")),

                N.lemma("commence").correct(changeVerbLemma("begin"))
                        .correct(changeVerbLemma("start")),

                // 'My flight departs for Boston today'
                N.lemma("depart")
                        .andOr(
                                N.withDependent("obl", N.withDependent("case", N.form("for"))),
                                N.withDependent("obj")
                        )
                        .correct(changeVerbLemma("leave")),

                N.lemma("eliminate")
                        .withDependent("obj", Animacy.inanimate.pattern.directlyAfterHead())
                        .correct(changeVerbLemma("remove"))
                        .correct(changeVerbLemma("avoid"))
                        .correct(changeVerbLemma("exclude"))
                        .correct(changeVerbLemma("prevent")),

                N.lemma("employ")
                        .andOr(
                                N.pos("VBN").withDependent("aux:pass")
                                .withDependent("obl|advcl", N.pos("VBG").withDependent("case|mark", N.form("in").markAs("In")))
                                .andOr(
                                        N.withDependent("nsubj:pass", Animacy.humanLike.pattern)
                                                .correct(NodeCorrector.replace("busy")
                                                        .join(NodeCorrector.replace(marked("In"), ""))
                                                )
                                                .correct(NodeCorrector.replace("")
                                                        .join(NodeCorrector.replace(marked("In"), ""))
                                                ),

                                        N.withDependent("nsubj:pass", Animacy.inanimate.pattern)
                                                .correct(NodeCorrector.replace("busy")
                                                        .join(NodeCorrector.replace(marked("In"), "with"))
                                                )
                                                .correct(changeVerbLemma("fill")
                                                        .join(NodeCorrector.replace(marked("In"), "with"))
                                                )
                                ),
                                or(
                                        N.withHead("acl(:relcl)?", Animacy.inanimate.pattern.noForm("capital").noDependents("obj")), // 'there was a herbicide employed that is nontoxic'
                                        N.withDependent("nsubj:pass|obj", Animacy.inanimate.pattern.noDependents("case", N.form("in")))
                                                .noDependents("obl", byPP)
                                ).correct(changeVerbLemma("use"))
                        ),

                N.lemma("enumerate").withDependent("obj", N.noLemma("(data)?type|value|set")).correct(changeVerbLemma("list")),


                N.lemma("necessitate").withDependent("obj|xcomp|ccomp")
                        .correct(changeVerbLemma("require"))     // The penetration of space necessitates a range of
                        .andOptionally(negated.correct(changeVerbLemma("mean"))),

                N.lemma("obtain").andOr(
                        N.withDependent("obj", N.markAs("Obj")),
                        N.withHead("acl:relcl", N.markAs("Obj")).noDependents("nsubj:pass")
                ).andOptionally(
                        markedNodeMatches("Obj", dataSynonyms)
                                .correct(changeVerbLemma("collect"))
                                .correct(changeVerbLemma("gather"))
                )
                        .correct(changeVerbLemma("get")),

                N.lemma("solicit").noDependents("obj")
                        .withDependent("obl", N.withDependent("case", N.form("for").markAs("For")))
                        .correct(changeVerbLemma("ask"))
                        .andOptionally(N.noDependents("nsubj:pass").correct(changeVerbLemma("seek")
                                .join(replace(marked("For"), ""))
                        )),

                N.lemma("utili[zs]e").correct(changeVerbLemma("use"))
        ).message(SIMPLE_WRITING_MSG);
    }

    /**
     * Adverb rewrites anchored on the adverb, with the edit placed on the adjective or participle
     * it modifies. The 'Adv' mark lets that head-side edit delete or replace the adverb.
     */
    private static NodePattern simpleAdverbs() {
        // 'sufficiently large' becomes 'large enough': ' enough' is inserted after the adjective
        // and the adverb is removed. Before a noun, 'fairly' and 'rather' are offered too.
        // 'insufficiently tested' becomes 'poorly tested'. 'insufficiently large' becomes 'not
        // large enough'.
        return or(
                N.form("sufficiently").markAs("Adv").withHead("advmod",
                        // 'sufficiently large'
                        N.pos("JJ")
                                .correct(insertAfter(" enough").join(replace(marked("Adv"), "")))
                                .andOptionally(N.withHeadRelation("amod") // before a noun
                                        .correct(replace(marked("Adv"), "fairly", "rather")))
                ),
                N.form("insufficiently").markAs("Adv")
                        .withHead("advmod", or(
                                        N.onlyPos("VBN").correct(replace(marked("Adv"), "poorly")),
                                        N.onlyPos("JJ").correct(replace(marked("Adv"), "not").join(insertAfter(" enough")))
                                )
                        )
        ).message(SIMPLE_WRITING_MSG);
    }

    /**
     * Two independent groups under one rule: word-level informal expressions, and contractions
     * that get expanded.
     */
    private static NodePattern colloquialSpeech() {
        return or(informalExpressions(), informalContractions());
    }

    /**
     * Loaded once at class initialization. Its lemmaPattern matches any lemma in the list; the
     * list is also reused outside this class.
     */
    static final NodePattern informalAddressing = WordSet.loadResource("en/words/informal_addressing.txt").lemmaPattern;

    /**
     * Groups informal address terms, farewells, greetings, 'like better/best' and 'luv'. Each has
     * its own corrections, but all share the informal-expression message except 'like
     * better/best'.
     */
    private static NodePattern informalExpressions() {
        // A listed word that is the root, or has only 'you', punctuation or discourse dependents,
        // and is not an adjective. It must also sit at a sentence edge next to punctuation, act as
        // a vocative or discourse word, follow an interjection, hang from an interjection, or be a
        // plural right after 'you'. There is no fix; only the message is given.
        NodePattern addressingWords = informalAddressing
                .andOr(
                        N.withOnlyDependents(or(N.form("you"), PUNCT, N.withHeadRelation("discourse"))),
                        ROOT
                )
                // not used as an adjective
                .noHeadRelation("amod")
                .andOr(
                        firstWord.directlyBefore(anyPunct),
                        lastWord.directlyAfter(anyPunct),
                        N.withHeadRelation("vocative|discourse"),
                        N.withPrevSibling(or(N.withHeadRelation("discourse"), N.pos("UH"))),
                        N.withHead(N.pos("UH")),
                        N.pos("NNS")
                                .directlyAfter(N.form("you"))
                ).andNot(insideQuotes)
                .message(INFORMAL_EXPRESSION_MSG);
        // Trace for 'bye-bye': 'bye' and '-' are replaced with 'good', leaving 'goodbye'. 'see ya
        // later' is replaced through its third token with 'goodbye'; without an adverb, 'see ya'
        // becomes 'goodbye'. 'peace out' also becomes 'goodbye'. One-word farewells become
        // 'goodbye' when they match firstWord or lastWord, or follow a comma. The multi-word forms
        // must match firstWord or follow a comma.
        NodePattern farewells = or(
                N.inFormSequence(0, "bye", "-", "bye")
                        .andOr(
                                CommonPatterns.firstWord,
                                N.directlyAfter(comma)
                        )
                        .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "good")),
                or(
                        N.inFormSequence(0, "bye", "-", "bye")
                                .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "good")),
                        N.inFormSequence(0, "(catch|see)", "(ya|you)")
                                .withOnlyDependents(N.withHeadRelation("obj|advmod|vocative|discourse|punct"))
                                .andOr(
                                        N.withNeighbor(2, N.form("around|later|again|there|soon"))
                                                .correct(NodeCorrector.replaceNodes(anchor(), neighbor(2), "goodbye")),
                                        N.noDependents("advmod")
                                                .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "goodbye"))
                                )
                                .andNot(severalDependents("advmod")),
                        N.inFormSequence(0, "peace", "out")
                                .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "goodbye"))
                ).reportEverythingTouched().andOr(
                        CommonPatterns.firstWord,
                        N.directlyAfter(comma)
                ),
                N.form("bye|toodles|cheers|ciao|adios|laters")
                        .andOr(
                                CommonPatterns.firstWord,
                                CommonPatterns.lastWord,
                                N.directlyAfter(comma)
                        ).correct(NodeCorrector.replace("goodbye"))
        ).message(INFORMAL_EXPRESSION_MSG);
        // 'yo' as first or last word is deleted. 'hey', 'hi', 'hiya' and 'howdy' become 'hello'. A
        // sentence-initial 'morning'/'evening' before a comma or '!' gets 'good ' inserted before
        // it. 'what's up' is replaced across its three tokens with 'how are you'.
        NodePattern greetings = or(
                N.form("yo").andOr(
                        CommonPatterns.firstWord,
                        CommonPatterns.lastWord
                ).correct(NodeCorrector.replace("")),
                N.form("heya?|hiya|howdy|hi").andOr(
                        CommonPatterns.firstWord,
                        CommonPatterns.lastWord
                ).correct(NodeCorrector.replace("hello")),
                CommonPatterns.firstWord.form("morning|evening").directlyBefore(or(comma, N.form("!")))
                        .correct(insertBefore("good ")),
                N.inFormSequence(0, "what", "['’`‘]s", "up")
                        .reportEverythingTouched()
                        .correct(NodeCorrector.replaceNodes(anchor(), neighbor(2), "how are you"))
        ).message(INFORMAL_EXPRESSION_MSG);
        // Reported on the adverb, while 'like' is highlighted only on hover. 'better' becomes
        // 'more' and 'best' becomes 'most', but only when 'like' has an object or heads a relative
        // clause under a wh-word, and the adverb follows 'like'.
        NodePattern likeBetterBest = N.lemma("like").includeIntoReport(ReportingKind.Hover).andOr(
                        // Who do you like better, Tom or me?
                        N.withDependent("i?obj"),
                        // Guess who I like more?
                        N.withHead("acl:relcl", Questions.whWord)
                ).withDependent("advmod", N.afterHead().andOr(
                        N.form("better").correct(NodeCorrector.replace("more")),
                        N.form("best").correct(NodeCorrector.replace("most"))
                ).message("'To like $_' might sound informal; consider using another adverb"));

        // The alternatives do not depend on each other, so each one can add reports independently.
        return or(
                addressingWords,
                farewells,
                greetings,
                likeBetterBest,
                luv
        );
    }

    /**
     * Expands nonstandard contractions. Most are one-token form swaps, but 'wanna', 'gonna',
     * 'gotta' and 'whatcha' choose their wording from the parse. 'gonna' with its own auxiliary
     * becomes 'going to'. In a question it becomes 'are you going to', or 'is going to' with a
     * 'who'-type subject. After 'you' or 'u' it becomes 'are going to'. With neither auxiliary nor
     * subject it becomes 'I am going to'. 'singin'' becomes 'singing' by turning the apostrophe
     * into 'g'.
     */
    private static NodePattern informalContractions() {
        // Used for a subjectless 'wanna', evaluated on its head. In a question, a noun or noun
        // object gives 'do you want a', and a head that may be a verb also gives 'do you want to'.
        // Otherwise 'I want to' is used. The edits target the 'Wanna' mark, not the node they are
        // attached to.
        NodePattern wannaNoSubject = or(
                withQuestionMark.andOr(
                        or(N.pos("NN"), N.withDependent("obj", N.pos("NN")))
                                .correct(replace(marked("Wanna"), "do you want a"))
                                .andOptionally(N.potentialPos("VB").noDependents(N.beforeHead().andNot(N.alreadyMarkedAs("Wanna")))
                                        .correct(replace(marked("Wanna"), "do you want to"))),
                        possiblySkipDown("xcomp", N.withDependent("obj", N.directlyAfterHead()))
                                .correct(replace(marked("Wanna"), "do you want to"))
                ),
                N.correct(replace(marked("Wanna"), "I want to"))
        );

        // All alternatives skip words matching capitalizedMiddle, 'goeswith' fragments,
        // capitalized words right after an untagged token, and an apostrophe that has another
        // unspaced apostrophe two tokens later (a word in single quotes). 'dunno' becomes 'I don't
        // know' as the first word or with no subject before it, and 'don't know' otherwise.
        // 'betcha' becomes 'I bet you' without an earlier subject and 'bet you' with one, and 'you
        // betcha' becomes 'yes'.
        return not(capitalizedMiddle).andOr(
                // Case-sensitive, so that an uppercase 'U' isn't matched
                N.formCaseSensitive("u")
                        .withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound")
                        .andNot(N.withHead(possiblySkipDown("cop", N.pos("VBZ"))))
                        .and(highlightPlusOneChar)
                        .correct(replace("you")),
                N.form("cuppa").andOr(
                        // cuppa coffee => cup of coffee
                        N.withHead("compound", N.withHeadRelation("obj").pos("NN")).correct(NodeCorrector.replace("cup of")),
                        N.correct(replace("cup of tea"))
                ),
                wanna.markAs("Wanna").andOr(
                        N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").andOr(
                                N.withHead("discourse|amod|aux|dep|advmod|det",
                                        N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
                                                .and(wannaNoSubject)
                                ),
                                // Root of the sentence, e.g. "Wanna work?"
                                ROOT.and(wannaNoSubject)
                        ),
                        N.directlyAfter(
                                N.pos("VB")
                                        .and((n, match) ->
                                                match.withCorrector(
                                                        NodeCorrector.replace(n.neighbor(1), "")
                                                                .join(NodeCorrector.regexReplace(n, "(.+)", "want to $1"))
                                                )
                                        )
                        ),
                        N.withDependent("obj",
                                N.afterHead()
                                        .andOptionally(N.potentialPos("VB").noDependents(N.beforeHead())
                                                .correct(replace(marked("Wanna"), "want to")))
                                        .andOr(
                                                N.pos("NNP?")
                                                        .noDependents("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case")
                                                        .correct(replace(marked("Wanna"), "want a")),
                                                N.correct(replace(marked("Wanna"), "want"))
                                        )
                        ),
                        skipUp("aux", N.withDependent("nsubj", N.pos("NNP?|PRP_S3S.*"))).andOr(
                                // 'She wanna study'
                                N.withDependent("xcomp", withToMark)
                                        .correct(replace("wants")),
                                N.correct(replace("wants to"))
                        ),
                        N.noDependents("obj", N.afterHead()).andOr(
                                // 'I wanna live'
                                N.withDependent("xcomp", withToMark)
                                        .correct(replace("want")),
                                N.correct(replace("want to")).andOptionally(
                                        N.withDependent("xcomp", N.pos("NNP?").noDependents().noForm("know"))
                                                .correct(replace(marked("Wanna"), "want a"))
                                )
                        )
                ),
                N.form("dunno").markAs("Dunno").andNot(capitalized.label(".*"))
                        .andOr(
                                or(
                                        firstWord,
                                        skipUp(".*", N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?", N.before("Dunno")))
                                ).correct(replace("I don’t know")),
                                N.correct(replace("don’t know"))
                        ),
                N.form("betcha").andOr(
                        not(N.markAs("Betcha").withHead(N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.before("Betcha"))))
                                .correct(replace("I bet you")),
                        N.correct(replace("bet you")),
                        N.directlyAfter(N.form("you")).correct(NodeCorrector.replaceNodes(neighbor(-1), anchor(), "yes"))
                ),
                whatcha.andOr(
                        N.directlyBefore(
                                N.form("been")
                                        .andOr(
                                                skipUp("cop", withQuestionMark)
                                                        .correct(replace(marked("Whatcha"), "what have you")),
                                                N.correct(replace(marked("Whatcha"), "what you have"))
                                        )
                        ),
                        N.withHead("nsubj|obj|discourse",
                                or(
                                        // 'Whatcha doing later?'
                                        N.pos("VBG").andOr(
                                                withQuestionMark.correct(replace(marked("Whatcha"), "what are you")),
                                                N.correct(replace(marked("Whatcha"), "what you are"))
                                        ),
                                        N.pos("VBP?").andOr(
                                                withQuestionMark.correct(replace(marked("Whatcha"), "what do you")),
                                                N.correct(replace(marked("Whatcha"), "what you"))
                                        )
                                )
                        )
                ),
                WordSet.replaceByForm("en/words/informal_contractions.txt"),
                N.form("(do|did|are|wo)n['’`‘]tcha").correct(NodeCorrector.regexReplace("(.+n['’`‘]t)cha", "$1 you")),
                N.form("try['’`‘]na").correct(NodeCorrector.replace("trying to")),
                // 'Make 'em pay cash'
                N.form("['’`‘]em").correct(NodeCorrector.replace("them")),
                N.inFormSequence(0, "['’`‘]", "em").correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "them")),
                N.form("['’`‘]till?").correct(replace("until")),
                N.form("['’`‘]cept").correct(replace("except")),
                N.inFormSequence(0, "['’`‘]", "(cos|cause|cuz)").correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "because")),
                N.form("['’`‘](cos|cause|cuz)").correct(replace("because")),
                N.form("['’`‘]gainst").correct(replace("against")),
                N.form("['’`‘]round").correct(replace("around")),
                // 'frolicking in the sunlight 'neath the trees'
                N.form("['’`‘]neath").correct(replace("beneath")),
                N.form("['’`‘]tween").correct(replace("between")),
                N.form("['’`‘]thout").correct(replace("without")),
                N.form("['’`‘]tis").correct(replace("it is")),
                N.form("['’`‘]twas").correct(replace("it was")),
                N.form("['’`‘]twere").correct(replace("it were")),
                N.form("['’`‘]sup").correct(replace("how are you")),
                N.form("cap['’`‘]n").correct(replace("captain")),
                N.form("p['’`‘]raps").correct(replace("perhaps")),
                N.form("g['’`‘]day").correct(replace("good day")),
                N.form("a['’`‘]ight").correct(replace("all right")),
                N.form("d['’`‘](you|ya|ye)").correct(replace("do you")),
                N.form("an['’`‘]").correct(replace("and")),
                // 'singin'' = singing
                N.form(".+in['’`‘]").correct(NodeCorrector.regexReplace("(.+)['’`‘]", "$1g")),
                EnglishTreePatterns.onlyApos.directlyAfter(N.form(".+in").noPos().noSpaceAfter()).correct(replace("g")).reportEverythingTouched(),
                N.form("cause").withHeadRelation("mark").correct(replace("because")).andNot(N.inFormSequence(1, "root", "cause")),
                N.form("y['’`‘]know").correct(replace("you know")),
                N.inFormSequence(2, "all", "of", "y['’`‘]all").correct(replace("you")),
                N.form("y['’`‘]all").correct(replace("you all", "all of you")),
                N.inFormSequence(1, ",", "init", "\\?").correct(replace("isn’t it")),
                // 'y' all'
                N.inFormSequence(0, "y['’`‘]", "all").noSpaceAfter().andOr(
                        N.inFormSequence(2, "all", "of", "y['’`‘]").correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "you")),
                        N.correct(NodeCorrector.replace("you ")).correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "all of you"))
                ),
                N.inFormSequence(0, "ai", contractedNot.getFormRegex()),
                N.inFormSequence(0, "am", contractedNot.getFormRegex())
                        .correct(NodeCorrector.replace(neighbor(1), " not")),
                N.inFormSequence(0, "gon", "na").andOr(
                        N.withDependent("cop|aux|aux:pass")
                                .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "going to")),
                        withQuestionMark.andOr(
                                N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")
                                        .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "are you going to")),
                                N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.pos("WP"))
                                        .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "is going to"))
                        ),
                        N.noDependents("cop|aux|aux:pass")
                                .directlyAfter(N.form("you|u"))
                                .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "are going to")),
                        N.noDependents("cop|aux|aux:pass|nsubj(:pass|:outer)?|csubj(:pass)?")
                                .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "I am going to"))
                ),
                N.form("gonna").markAs("Gonna").andOr(
                        or(
                                N.withDependent("cop|aux|aux:pass"),
                                N.withHead("aux", N.withDependent("cop|aux|aux:pass", not(N.alreadyMarkedAs("Gonna"))))
                        )
                                .correct(replace("going to")),
                        skipUp("aux", withQuestionMark).andOr(
                                skipUp("aux", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.pos("WP")))
                                        .correct(replace("is going to")),
                                N.correct(replace("are you going to"))
                        ),
                        N.noDependents("cop|aux|aux:pass")
                                .directlyAfter(N.form("you|u"))
                                .correct(replace("are going to")),
                        N.noDependents("cop|aux|aux:pass|nsubj(:pass|:outer)?|csubj(:pass)?")
                                .andNot(N.withHead("aux", N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")))
                                .correct(replace("I am going to"))
                ),
                N.inFormSequence(0, "got", "ta").markAs("Gotta").andOr(
                        // 'I got ta a text'
                        N.withDependent("obj")
                                .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "got a")),
                        N.withDependent("expl")
                                .correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "got to")),
                        // 'We got ta be there'
                        custom((node, match) -> {
                            // 'got ta' is two tokens, so the replaced span runs to
                            // node.neighbor(1), that is 'ta'. The subject sets the present-tense
                            // form of 'have' through VerbInflectionNumber. With no subject, first
                            // person is assumed: 'I have to'.
                            Node subj = node.findSingleDependent("nsubj(:pass|:outer)?|csubj(:pass)?");
                            String replacement = subj == null
                                    ? "I have to"
                                    : VerbInflectionNumber.from(node, subj).past(false).inflectHave() + " to";
                            // When the token before 'got' starts with an apostrophe (a clitic such
                            // as ''ve'), the replacement starts at that token.
                            boolean decontract = startsWithApostrophe.matches(node.prevNode());
                            Node start = decontract ? node.prevNode() : node;
                            // The leading space keeps the replacement apart from the previous
                            // word, so 'We've got ta go' becomes 'We have to go'.
                            return match.withCorrector(
                                    NodeCorrector.replaceNodes(start, node.neighbor(1), (decontract ? " " : "") + replacement)
                            );
                        })
                ),
                N.form("gotta").markAs("Gotta").andOr(
                        // 'I gotta a text'
                        N.withDependent("obj")
                                .correct(replace("got a")),
                        N.withDependent("expl")
                                .correct(replace("got to")),
                        // 'You gotta get up there'
                        custom((node, match) -> {
                            // Same approach as 'got ta', adapted to a single token.
                            Node subj = node.findSingleDependent("nsubj(:pass|:outer)?|csubj(:pass)?");
                            // 'gotta' may attach as an auxiliary of the next verb ('You gotta get
                            // up'). The subject then hangs on that verb, so it is looked up on the
                            // head; an aux relation implies a head exists.
                            if (node.hasHeadRelation("aux")) {
                                subj = Objects.requireNonNull(node.head()).findSingleDependent("nsubj(:pass|:outer)?|csubj(:pass)?");
                            }
                            String replacement = subj == null
                                    ? "I have to"
                                    : VerbInflectionNumber.from(node, subj).past(false).inflectHave() + " to";
                            boolean decontract = startsWithApostrophe.matches(node.prevNode());
                            Node start = decontract ? node.prevNode() : node;
                            // Single token, so the span ends at the node itself: 'You gotta get up
                            // there' becomes 'You have to get up there'.
                            return match.withCorrector(NodeCorrector.replaceNodes(start, node, (decontract ? " " : "") + replacement));
                        })
                )
        ).noHeadRelation("goeswith")
                .andNot(capitalized.directlyAfter(N.noPos()))
                .andNot(onlyApos.withNeighbor(2, onlyApos.noSpaceBefore()))
                .message(INFORMAL_CONTRACTION_MSG);
    }

    /**
     * Replaces '&' with 'and' only in plain coordination.
     */
    private static NodePattern spellOutAmpersand() {
        // A neighbor word that does not match withNumberLikeForm or capitalized and carries no
        // label. Names and figures joined by '&' are therefore left alone.
        NodePattern noProperNounOrDigit = not(withNumberLikeForm)
                .andNot(capitalized)
                .anyPos().noLabel(".*");
        // The left word must not already coordinate with 'and' or '&'. 'rock & roll' is skipped.
        // So is an '&' whose conjunct follows another 'and' or '&' (a comma may come between), and
        // any sentence whose root has a conjunct joined by a different 'and' or '&'. The
        // 'Ampersand' mark keeps this token from counting as that other conjunction.
        return N.form("&").markAs("Ampersand")
                // 'salt & pepper'
                .directlyAfter(noProperNounOrDigit
                        .noDependents("cc", N.form("and|&")))
                .directlyBefore(noProperNounOrDigit)
                // 'rock & roll'
                .andNot(N.inFormSequence(1, "rock", "&", "roll"))
                .andNot(N.withHead("cc", N.withHeadRelation("conj").and(beforeSkipping(comma, N.form("and|&")))))
                .andNot(N.inPhrase(ROOT.withDependent("conj", N.withDependent("cc", not(N.alreadyMarkedAs("Ampersand")).form("and|&")))))
                .correct(replace("and"))
                .message(AMPERSAND_MSG);
    }

    /**
     * Replaces '+' with 'and' or 'plus' between two conjuncts, excluding keyboard shortcuts.
     */
    private static NodePattern spellOutPlus() {
        // keyboard shortcuts like 'ctrl + del'
        NodePattern commonKeys = N.form("ctrl|control|shift|alt|opt(ion)?|meta|command|enter|cmd|win(dows)?|super");
        // A '+' after a modifier-key word, or one hanging from such a word, is taken as a key
        // combination such as 'ctrl + del'.
        NodePattern shortcuts = or(
                N.directlyAfter(commonKeys),
                N.withHead(commonKeys)
        );
        // '+' must stand between two letter words, and the left word must have a tag. Either it
        // coordinates a non-proper-noun conjunct with no further conjuncts and no 'and'/'or', or
        // it is parsed as an advmod inside an apposition that directly follows the
        // 'FirstConjunct'. A first conjunct that already heads a list, or an and/or coordination,
        // is skipped. 'two adults + three children' gets 'and' or 'plus'.
        return N.form("\\+").markAs("Plus").directlyAfter(letterWord.pos(".*")).directlyBefore(letterWord)
                .correct(NodeCorrector.replace("and", "plus"))
                .andOr(
                        N.withHead("cc", N.anyPos().noPos("NNP").withHead("conj", N.markAs("FirstConjunct"))
                                .noDependents("conj")
                                .noDependents("cc", N.form("and|or"))),
                        N.withHead("advmod", skipUp("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case",
                                N.withHead("appos", N.markAs("FirstConjunct").directlyBefore("Plus"))))
                ).andNot(markedNodeMatches("FirstConjunct", or(
                        CommonPatterns.severalDependents("conj"),
                        skipUp("nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case",
                                N.withDependent("cc", N.form("and|or")))
                )))
                .andNot(shortcuts)
                .message(PLUS_SIGN_MSG);
    }

    /**
     * Report-only: matches give the message but no correction.
     */
    private static NodePattern firstPersonSgPronouns() {
        // 'I' is matched case-sensitively and only as a subject, directly or as a conjunct of one.
        // It is skipped when followed by a dot, when quoted on both sides, or when glued to a
        // following word. 'me' is skipped when it matches capitalizedMiddle. 'my', 'myself' and
        // 'mine' are always reported.
        return or(
                N.formCaseSensitive("I")
                        // 'He and I did this'
                        .and(skipUp("conj", N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")))
                        // Avoid matching 'I.', e.g. in item numbering
                        .andNot(N.directlyBefore(dot))
                        // 'I' in quotes
                        .andNot(N.directlyAfter(quotations).directlyBefore(quotations))
                        // 'I' attached to the following word
                        .andNot(N.noSpaceAfter().directlyBefore(letterWord))
                        .and(highlightPlusOneChar),
                N.form("me")
                        .andNot(capitalizedMiddle),
                N.form("mine|my(self)?")
        ).message(FIRST_PERSON_PRONOUN_MSG);
    }

    /**
     * Report-only, like the singular rule.
     */
    private static NodePattern firstPersonPlurPronouns() {
        // 'we' is reported only as a subject. 'our', 'ours' and 'ourselves' are skipped when they
        // are an unspaced '-our' suffix after a hyphen. 'us' is skipped when it has a determiner
        // or is tagged as a proper noun.
        return or(
                N.form("we").withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?"),
                N.form("our(s|selves)?").andNot(N.inFormSequence(1, "-", "our").noSpaceBefore().trace("-our suffix")),
                // Avoid matching "About us"
                N.form("us").noDependents("det").noPos("NNP")
        ).message(FIRST_PERSON_PRONOUN_MSG);
    }

    /**
     * Report-only; no correction is offered.
     */
    private static NodePattern secondPersonPronouns() {
        // 'you', 'your', 'yourself' and 'yourselves' are always reported. 'yours' is skipped with
        // an adverb ('yours truly') or as the first word.
        return or(
                N.form("you(r|rself|rselves)?"),
                N.form("yours").noDependents("advmod").andNot(firstWord)
        ).message(SECOND_PERSON_PRONOUN_MSG);
    }

    /**
     * List-driven short forms plus a few parse-dependent ones, all skipped inside quotes and for
     * case-sensitive matches of properNameOrAbbreviation.
     */
    private static NodePattern informalShortForms() {
        // Proper names and abbreviations, matched case-sensitively
        NodePattern properNameOrAbbreviation = N.formCaseSensitive("MIC|AD|Nix");
        // 'ad' becomes 'advertisement' unless it comes before 'hoc' or carries a label. 'nix' as a
        // verb with an object becomes 'reject' or 'dismiss'. Under a say-like verb it becomes
        // 'no', or 'no to' before 'on'. As a non-verb it becomes 'nothing'. 'props' as the object
        // of 'give' becomes 'due respect'. 'thanx' or 'thx' become 'thanks' or 'thank you'.
        return or(
                WordSet.replaceByForm("en/words/informal_short_forms.txt"),
                N.form("ad").andNot(N.directlyBefore(N.form("hoc"))).noLabel(".*")
                        .correct(NodeCorrector.replace("advertisement")),
                N.lemma("nix").noLabel(".*")
                        .andOr(
                                N.pos("VB.*").withDependent("obj|nsubj:pass").correct(changeVerbLemma("reject")).correct(changeVerbLemma("dismiss")),
                                N.withHead(saySynonym).andOr(
                                        N.directlyBefore(N.form("on").withHeadRelation("case")).correct(NodeCorrector.replaceNodes(anchor(), neighbor(1), "no to")),
                                        N.correct(NodeCorrector.replace("no"))
                                ),
                                N.noPos("VB").correct(NodeCorrector.replace("nothing"))
                        ),
                N.form("props").withHead("obj", N.lemma("give")).correct(NodeCorrector.replace("due respect")),
                N.form("tha?nx+|thx+").correct(replace("thanks", "thank you"))
                ).andNot(properNameOrAbbreviation)
                .andNot(insideQuotes)
                .message(INFORMAL_SHORT_FORMS_MSG);
    }

    /**
     * Returns the first tag starting with 'V'.
     */
    private static @NotNull String getVerbPos(List<String> posTags) {
        // The list must contain a verb tag, or get(0) throws IndexOutOfBoundsException. Callers
        // pass readings of nodes the pattern requires to be verbs.
        return posTags.stream().filter(posTag -> posTag.matches("V.*")).toList().get(0);
    }

    /**
     * Finds a root verb and a verb conjoined to it that share the subject but have different forms.
     */
    private static NodePattern faultyParallelism() {
        // A conjunct whose phrase starts right after a non-root clause. The coordination may then
        // belong to that embedded clause rather than to the root.
        NodePattern hasAnotherPotentialCoordinationClause = N.withPhraseStart(
                N.directlyAfter(N.inPhrase(clause.andNot(ROOT)))
        );

        // A conjunct that takes a noun object right after it, has an earlier object or obl sibling
        // after its head, and is a participle or could be a noun. In such parses the 'and' may
        // join noun phrases rather than verbs.
        NodePattern clauseNPAmbiguity =
                N.withDependent("obj", N.pos("NN.*").directlyAfterHead())
                        .withPrevSibling(N.afterHead().withHeadRelation("i?obj|obl.*"))
                .andOr(
                        N.pos("VB[GN]"),
                        N.potentialPos("NN"));


        // A possible noun carrying a noun-only advmod directly before it, a sign that a compound
        // noun was parsed as a verb.
        NodePattern misparsedCompoundConjunction = NodePattern.N.potentialPos("NNS?")
                .withDependent("advmod", N.onlyPos("NN")
                        .directlyBeforeHead());

        // Finds the subject, climbing conjunctions if needed, and marks it 'Subj'. The predicate
        // matches when the numbers computed for verb and subject conflict, when a VBP verb has
        // 'he', 'she' or 'it', or when a VBZ verb has 'I', 'you', 'we' or 'they'. For example, 'he
        // track' matches.
        NodePattern possibleAgreementIssue = skipConjUp(
                N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.markAs("Subj")))
                .andOr(
                        custom((predicate, match) -> {
                            // Returns the match itself when there is a conflict, and null
                            // otherwise, so the custom step works as a yes/no test.
                            Number verbNumber = Number.verbNumber(predicate);
                            Number subjectNumber = SubjectVerbAgreement.subjectNumber(match.getMarkedNode("Subj"), predicate);
                            if (subjectNumber.conflictsWith(verbNumber)) {
                                return match;
                            } else {
                                return null;
                            }
                        }),
                        N.pos("VBP").and(markedNodeMatches("Subj", N.form("he|she|it"))),
                        N.pos("VBZ").and(markedNodeMatches("Subj", N.lemmaCaseSensitive("I|you|we|they")))
                );


        // Conditions under which a root tagged both VB and VBD is read as past: the root is
        // 'found', or its present reading would disagree with the subject.
        NodePattern baseFormUnlikely = or(N.form("found"), possibleAgreementIssue);

        // A root verb with a subject and no auxiliary, copula or xcomp; not a direct-speech verb
        // with a ccomp; no time-point obl. Its conjunct 'CONJ' must be a verb-only word after it
        // (not have/has/willing/seem/seems) with 'and', 'or' or 'but' ('CC') before it. The
        // conjunct must have no subject, auxiliary, nominal modifiers, time or 'still' adverbs,
        // 'in <year>' obl, or reflexive or 'own' arguments. Noun-like, gerund and other-clause
        // parses are excluded.
        return ROOT.pos("V.*").noDependents("cop|aux|aux:pass|xcomp")
                .andNot(Semantics.directSpeech.withDependent("ccomp"))
                .withDependent("nsubj(:pass|:outer)?|csubj(:pass)?")
                .noDependents("obl.*", Semantics.timePoints)// no time modifiers
                .withDependent("conj", N.onlyPos("V.*").noForm("have|has|willing|seems?").markAs("CONJ")
                        .afterHead()
                        .withDependent("cc", N.form("and|or|but").markAs("CC").beforeHead())
                        .noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
                        // "I bought it which was nice" shouldn't be reported.
                        .noDependents("obj", N.pos("WP").withDependent("acl:relcl"))
                        .noDependents("obl", TenseAdverbials.inYear)
                        .noDependents("aux|cop|aux:pass|mark|nmod(:poss)?|det|nummod|acl(:relcl)?|compound|amod|case")
                        .noDependents("advmod", or(Semantics.timePoints, N.form("still")))
                        .noDependents("advmod", capitalizedMiddle.form(".+ly"))
                        .andNot(N.pos("VBG").andOr(
                                N.withHead(N.withDependent("csubj", N.pos("VBG"))),
                                N.withPrevSibling(N.afterHead().andOr(
                                        N.withHeadRelation("i?obj|obl.*"),
                                        N.pos("VBG")
                                ))
                        ))
                        .andNot(clauseNPAmbiguity)
                        .andNot(misparsedCompoundConjunction)
                        .andNot(capitalizedMiddle)
                        .andNot(EnglishTreePatterns.imperativePossible)
                        .andNot(hasAnotherPotentialCoordinationClause)
                        .andNot(N.withDependent("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound",
                                possiblySkipDown("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound|nmod:npmod",
                                        or(
                                                N.form("(my|your|him|her|it)self|(our|your|them)selves"),
                                                N.form("own").withDependent("nmod:poss")
                                        )
                                )))
                )
                .andNot(N.potentialPos("NN.*").withPhraseStart(skipForward(PUNCT, possiblyImperativeVB)))
                .andNot(markedNodeMatches("CONJ", N.pos("VBD")).potentialPos("VBD").noDependents("cop|aux|aux:pass"))
                .and((node, match) -> {
                    // Nothing to fix when both verbs share a tag or a lemma.
                    Node conj = match.getMarkedNode("CONJ");
                    if (CommonPatterns.haveSamePos(node, conj) || CommonPatterns.haveSameLemma(node, conj)) {
                        return null;
                    }
                    List<String> rootPos = node.posReadings();
                    List<String> conjPos = conj.posReadings();
                    // For a root tagged both VB and VBD: if baseFormUnlikely matches the root, it
                    // is past, and the conjunct goes to VBD. If instead the conjunct disagrees
                    // with the shared subject, VBD and VB are both offered. Otherwise there is no
                    // report.
                    if (rootPos.contains("VB") && rootPos.contains("VBD")) {
                        if (baseFormUnlikely.matches(node)) {
                            return match.withCorrector(NodeCorrector.inflect(conj, getVerbPos(conjPos), "VBD"));
                        } else if (possibleAgreementIssue.matches(conj)) {
                            return match.withCorrectors(List.of(NodeCorrector.inflect(conj, getVerbPos(conjPos), "VBD"), NodeCorrector.inflect(conj, getVerbPos(conjPos), "VB")));
                        } else return null;
                    } else if (possibleAgreementIssue.matches(node)) {
                        return null;
                    }
                    // Trace for 'These features speed up the process and tracks changes': 'speed'
                    // is not also VBD and agrees with 'features'. So 'tracks' is inflected from
                    // its tag (VBZ) to the root's first verb tag, giving 'track'.
                    return match.withCorrector(NodeCorrector.inflect(conj, getVerbPos(conjPos), getVerbPos(rootPos)));
                })
                .message("Verbs joined by '$CC' should have the same form");
    }

    /**
     * Decides whether a candidate word shares too much of its beginning with another word.
     */
    private static boolean areTooSimilar(String word1, String word2) {
        // The shared prefix must be longer than both 5 and two thirds of word1 (integer division).
        // For 'unique' against 'uniqueness', the prefix is 6 and the bound is max(5, 4) = 5, so
        // they are too similar. A 9-letter word1 raises the bound to 6.
        return Strings.commonPrefix(word1, word2).length() > Math.max(5, word1.length() * 2 / 3);
    }
}
