/*
 * Holds the English vocabulary and dependency-tree patterns that grammar rules use to judge words
 * and nodes by meaning. Regex alternations of forms or lemmas are built as strings, wrapped into
 * NodePattern values, and combined with or, and, andNot and dependent or head checks into larger
 * classes such as countability, number agreement, animacy, time, places and units. Almost every
 * member is a static final built once at class initialization, some from word-list resources, so
 * those resource files must be loadable before any member is touched. A few methods compute
 * answers directly: animacy tries patterns in a fixed priority order and recurses into of/in
 * modifiers, and the opposite-word helpers compare lowercase forms by shared suffix and known
 * prefixes.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.en.Articles.requiresArticle;
import static ai.grazie.rules.en.EnglishTreePatterns.isSubjectOfExpl;
import static ai.grazie.rules.en.EnglishTreePatterns.kinda;
import static ai.grazie.rules.en.EnglishTreePatterns.someAnyEveryNoAnimate;
import static ai.grazie.rules.en.EnglishTreePatterns.verbOrPluralCompoundToleratingHead;
import static ai.grazie.rules.en.EnglishTreePatterns.withThatMark;
import static ai.grazie.rules.en.Questions.whWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Holds only static members and no instance state, so every pattern and word list is shared
 * read-only data once class initialization has finished.
 */
class Semantics {

    /**
     * The "(ga)?zillion" alternative matches both "zillion" and "gazillion"; these number words
     * are folded into numbers and from there into possiblePluralNN.
     */
    @Language("RegExp")
    static final String nounNumbers = "dozen|hundred|thousand|million|billion|(ga)?zillion";
    static final String numberTens = "twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety";
    static final String numbers2_9 = "two|three|four|five|six|seven|eight|nine";
    /**
     * Built by joining fragments with "|", so each added fragment must neither start nor end with
     * "|", or an empty alternative would let the regex match an empty string; the list starts at
     * "two", so "one" is never part of it.
     */
    @Language("RegExp")
    static final String numbers = numbers2_9 + "|ten|eleven|twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|" + numberTens + "|" + nounNumbers;
    @Language("RegExp")
    static final String exactParts = "part|half|third|quarter";
    /**
     * The exact fractions plus vague quantity nouns; the same alternation is used in
     * possiblePluralNN and, with an uncountable-modifier check, in possiblyNumberDelegatingGroup.
     */
    @Language("RegExp")
    static final String parts = exactParts + "|most|rest|majority|minority";
    @Language("RegExp")
    static final String numberActions = "increase|decrease|fluctuate|double|decline|dwindle|shrink|diminish|raise|lower|reduce";
    @Language("RegExp")
    static final String includeSynonyms = "include|contain|consist|incorporate|constitute";
    @Language("RegExp")
    static final String postureVerbs = "sit|stand|lie|lean|hunch|kneel|crouch";
    @Language("RegExp")
    static final String placementVerbs = "put|place|lay|locate|position|bury|leave|step|stomp|park|stack";
    @Language("RegExp")
    static final String continuousActionVerbs = "go|walk|drive|sleep|live|work|store|expand|run";
    @Language("RegExp")
    static final String mentalActivityVerbs = "think|decide|plan|consider|understand|believe|remember|know|realize|feel|miss|dream|fear|enjoy|hope|ensure" +
                "|agree|disagree|determine|recognize|approve|want|care";
    @Language("RegExp")
    static final String activitiesWithObj = "study|practice|research|prepare|clean|pack|paint|play|fix|repair|install|download|upload|keep|save|watch|avoid|recommend|learn|store";
    @Language("RegExp")
    static final String oneTimeNotScheduledEvents = "see|call|create|try|tell|ask|find|add|offer|happen|hear|check|win|lose|identify|encourage" +
                "|mention|miss|discover|surprise|experience|knock|ring";
    /**
     * Matches a past-tense VBD verb from the one-time or placement lists, except "try" with an
     * xcomp dependent, so "tried to call" is not counted as a single action while "tried the cake"
     * is.
     */
    static final NodePattern singleActionInThePast = N.pos("VBD").lemma(oneTimeNotScheduledEvents + "|" + placementVerbs).andNot(N.lemma("try").withDependent("xcomp"));

    @Language("RegExp")
    static final String createSynonyms = "create|form|establish|build|develop|renovate|construct|design";
    @Language("RegExp")
    static final String electSynonyms = "elect|select|appoint";
    @Language("RegExp")
    static final String publishSynonyms = "publish|release|launch";
    
    /**
     * The noPos("NNP") check keeps a capitalized name tagged as a proper noun from being read as
     * one of these group adjectives.
     */
    static final NodePattern adjectivesPossiblyDenotingGroups = N.form("young|elderly|homeless|poor|rich|wealthy|blind|deaf|" +
                "sick|famous|unemployed|marginalized|wounded|injured|dead").noPos("NNP");
    static final NodePattern possiblyCountableCollective = N.form("staff|faculty|youth|police");
    static final String pluralizableCollective = "carp|committee|service|family|company|team|pair|club|offensive|crowd|squad|generation|government|parliament|firm|elite|school|group|army|herd|class|union|" +
            "jury|assembly|audience|flock|manis|colony|authority";
    /**
     * The first branch holds only without a determiner "a", so "the data" and "committee" match
     * but "a committee" does not; "population" matches bare or with "the", but not with any other
     * determiner such as "this"; the parts branch has no determiner condition.
     */
    static final NodePattern possiblePluralNN = or(
            or(N.form("remainder|intelligentsia|leadership|emoji|data|statistics|means|public|clergy|peasantry|elderly|" + numbers + "|" + pluralizableCollective),
                possiblyCountableCollective)
                .noDependents("det", N.form("a")),
            N.form("population").noDependents("det", N.noForm("the")),
            N.form(parts));
    static final NodePattern ageRelatedWords = N.lemma("young|old|age");
    /**
     * The integer in inFormSequence is the position of the node itself within the sequence, so 2
     * picks the "aged" in "middle - aged"; the last branch catches "old" with a preceding numbered
     * "year", as in "five years old".
     */
    static final NodePattern humanSpecificAgeRelatedAdjectives = or(
            N.lemma("adolescent|teenage|underage|elderly"),
            N.inFormSequence(2, "middle", "-", "aged"),
            N.form("old").withDependent("obl:npmod", N.lemma("year").beforeHead().withDependent("nummod")));
    static final NodePattern maritalStatus = N.form("widowed|(un)?married|single|divorced");
    static final NodePattern timeRelatedWords = N.lemma("early|late");
    @Language("RegExp")
    static final String pluralDisciplines = "sports|physics|maths|arts|mechanics";
    /**
     * Plural-looking forms that may take singular agreement; "thanks" counts only when it has an
     * amod not tagged DT, as in "many thanks".
     */
    static final NodePattern possiblySingularNNS = or(
        N.form("savings|measles|criteria|customs|innings|bacteria|waterworks|labs|means|" + pluralDisciplines),
        N.form("thanks").withDependent("amod", N.noPos("DT")));
    
    @Language("RegExp")
    static final String femaleStereotypeOccupation = "nurse|midwife|secretary";
    static final String academicDegree = "master|bachelor|associate";
    static final String academicDegreeHeadNoun = "degree|qualification|diploma|certificate|program(me)?";
    static final String professionalLevel = "beginner|amateur";
    /**
     * Includes the academic degree words, so "master" and "bachelor" match here as occupations
     * too; the optional groups cover "admin"/"administrator" and both "paleontologist" spellings.
     */
    @Language("RegExp") @SuppressWarnings("SpellCheckingInspection")
    static final String occupation = "artist|doctor|musician|reader|hitchhiker|director|president|driver|producer|extremist|refugee|farmer|postman|soldier|student|teacher|admin(istrator)?|professor|" +
                "developer|engineer|programmer|linguist|investor|pala?eontologist|politician|electrician|consultant|writer|painter|blogger|essayist|novelist|portraitist|landscapist|scholar|golfer|" +
                "worker|researcher|careerist|governor|warden|principal|harbormaster|conductor|rector|officer|captain|foreman|superintendent|senior|official|" + femaleStereotypeOccupation + "|" + academicDegree;
    @Language("RegExp")
    static final String socialRelation = "client|customer|friend|user|colleague|teammate|groupmate|citizen|nominee|immigrant|emigrant|migrant|refugee|resident|slave|veteran|patient|employee" +
                "|subordinate|chief|superior|superordinate|reportee|underboss|boss|subsidiary|managee|manager|leadee|leader";
    /**
     * "member" counts as an abstract human only when it has a compound dependent "staff", as in
     * "staff member".
     */
    static final NodePattern abstractHuman = or(
            N.lemma("person|human|individual|teen(ager)?|adolescent|youngster|youngling|earthling|darling|sportling|changeling|shaveling|witling|overling|underling|weakling"),
            N.lemma("member").withDependent("compound", N.form("staff")));
    static final String genderedAbstractHumanFemale = "woman|girl(friend)?|dudette|lady|princess";
    static final String genderedAbstractHumanMale = "man|boy(friend)?|dude|guy|(lord|prince)(ling)?";
    static final String genderedAbstractHuman = genderedAbstractHumanFemale + "|" + genderedAbstractHumanMale;

    static final String universalConcepts = "humanity|humankind|mankind|life|creation|civilization|nature|time|space|eternity|reality|existence|heaven|hell";
    static final String natureSynonyms = "nature|character|essence|quality|type|sort|description|aspect|kind|tone|caliber";
    static final String actSynonyms = "act|action|activity|operation|plan|reaction|response|deed|move";
    static final String versionSynonyms = "version|release|edition|update|publication";
    static final String goalSynonyms = "goal|aim|objective";

    static final String bodyParts = "face|arm|leg|hand|head|eye|ear|nose|mouth|lips|teeth|tongue|neck|chest|belly|hip|shoulder|elbow|wrist|finger|thumb|back|spine|heart|stomach|throat|forehead|chin|cheek|jaw";
    static final NodePattern educationalInstitution = N.lemma("school|college|university|academy|conservato(ry|rium|ire)");
    static final NodePattern kindredRelationNonGendered = N.lemma("cousin|sibling|nibling|relative|(grand)?child|(grand)?parent|kid|foundling|youngster");
    /**
     * ".*mother" and ".*daughter" accept any lemma ending in those words, so "grandmother" and
     * "stepdaughter" match.
     */
    static final NodePattern kindredRelationFemale = or(N.lemma("(step)?sister|aunt(ie)?|mom(my)?|niece|granny|(house)?wife"), N.lemma(".*mother|.*daughter(ling)?"));
    /**
     * In "(.*(grand|step))?son" the optional prefix must end in "grand" or "step", so "grandson"
     * and "stepson" match but "person" does not.
     */
    static final NodePattern kindredRelationMale = or(N.lemma("(step)?brother|uncle|dad(dy)?|nephew|husband"), N.lemma(".*father|(.*(grand|step))?son(ling)?"));
    static final NodePattern kindredRelation = or(kindredRelationMale, kindredRelationFemale, kindredRelationNonGendered);
    private static final NodePattern creaturePattern = N.lemma("creature");
    /**
     * Combines a long lemma list (pronouns, occupations, social relations, gendered words) with
     * quantified animate pronouns, named persons, kinship and abstract-human patterns; the last
     * branch accepts proper-noun tokens ending in "an" or "ans".
     */
    static final NodePattern humanLikePattern = or(
            N.lemma("devil|ghost|god(ling)?|I|you|we|he|she|police|company|party|[sS]enate|opposition|crowd|" + occupation + "|" + 
                            socialRelation + "|" + genderedAbstractHuman + "|" + professionalLevel), 
            someAnyEveryNoAnimate, CommonPatterns.nerPerson, kindredRelation, abstractHuman, N.form("others"), N.form(".+ists?").noLemma(".*"),
            N.pos("NNPS?").form(".+ans?"));
    static final NodePattern people = N.form("people");
    /**
     * Catches "people" used as a count noun: with amod "whole" or a nationality label, with det
     * a/an/no, or with numeral "one"; the numeral branch is dropped when the node is a subject
     * whose finite verb is plural, so in "one hundred people are here" the compound "one" under
     * "hundred" does not count.
     */
    static final NodePattern ambiguousPeople = people.and(or(
            N.withDependent("amod", or(N.form("whole"), N.label("NATIONALITY_OR_GROUP|MISC"))),
            N.withDependent("det", N.form("an?|no")),
            N.withDependent("nummod", or(N.form("one"), N.withDependent("compound", N.form("one")))).andNot(N.withHead("nsubj(:pass|:outer)?|csubj(:pass)?", custom(n -> Number.verbNumber(EnglishTreePatterns.findFiniteVerb(n)) == Number.plural)))));
    static final WordSet chemicalElements = WordSet.loadResource("en/words/chemical_elements.txt");
    @SuppressWarnings("SpellCheckingInspection")
    private static final Set<String> possibleCountableChemicalElements = Set.of("tin", "lead", "gold", "silver", "bronze");
    /**
     * Since && binds tighter than ||, the tin/lead/gold exclusion limits only the chemical-element
     * branch: a word in the uncountable list or ending in "ware", such as "software", is
     * uncountable regardless.
     */
    static final Predicate<String> isDefinitelyUncountableNoun = new Predicate<>() {
        final Set<String> set = WordSet.loadResource("en/words/definitely_uncountable.txt").words;
        @Override public boolean test(String s) {
            return set.contains(s) || s.endsWith("ware") || chemicalElements.contains(s) && !possibleCountableChemicalElements.contains(s);
        }
    };
    /**
     * Any one lemma reading is enough, so a token with several candidate lemmas is treated as
     * uncountable if one of them is.
     */
    static final NodePattern definitelyUncountableLemma = custom(n -> n.lemmaReadings().stream().anyMatch(isDefinitelyUncountableNoun));
    @SuppressWarnings("SpellCheckingInspection")
    static final String[] disciplineSuffixes = new String[] { "graphy", "metry", "onomy", "ology", "iatry" };
    /**
     * Besides the definite test, accepts the five possibly-countable elements and the resource
     * list outright; suffix guesses are grouped and then rejected if the word is in
     * requiresArticle.
     */
    static final Predicate<String> isPossiblyUncountableNoun = new Predicate<>() {
        final Set<String> set = WordSet.loadResource("en/words/possibly_uncountable.txt").words;
        @SuppressWarnings("SpellCheckingInspection") final String[] suffixes = new String[] { "mania", "ism", "ibility", "iability", "ivity",
                "ness", "cracy", "opia", "osis", "itis", "algia", "amnios", "enia", "emia", "pepsia", "nesis" };
        @SuppressWarnings("SpellCheckingInspection") final String[] longWordSuffixes = new String[] { "ance", "ancy", "ence", "ency" };
        @Override public boolean test(String s) {
            // Within the grouping, the "oness" exclusion applies only to the short-suffix array,
            // and the length check only to the long suffixes: "performance" (11 letters) passes
            // via "ance", while "dance" (5) and "chance" (6) do not.
            return isDefinitelyUncountableNoun.test(s) || possibleCountableChemicalElements.contains(s) || set.contains(s) ||
                    (Arrays.stream(disciplineSuffixes).anyMatch(suf -> s.endsWith(suf)) || Arrays.stream(suffixes).anyMatch(suf -> s.endsWith(suf)) && !s.endsWith("oness") ||
                        Arrays.stream(longWordSuffixes).anyMatch(suf -> s.endsWith(suf)) && s.length() > 8) && !requiresArticle.contains(s);
        }
    };
    /**
     * Reuses disciplineSuffixes inside ".+(...)", so editing that array changes both this regex
     * and the uncountability test above.
     */
    static final String disciplines = pluralDisciplines + "|science|history|medicine|literature|music|cinema|" +
        ".+(" + String.join("|", disciplineSuffixes) + ")";
    /**
     * The lemma-based check, unlike possiblyUncountableForm which tests the lowercase surface
     * form, lets plurals such as "sciences" be judged through their lemma.
     */
    static final NodePattern possiblyUncountableLemma = custom(n -> n.lemmaReadings().stream().anyMatch(isPossiblyUncountableNoun));
    static final NodePattern possiblyUncountableForm = custom(n -> isPossiblyUncountableNoun.test(n.lowForm()));

    /**
     * Contexts that force a countable reading: "extension" right after "browser", and "type" when
     * followed by "of", modified by a noun-only compound just before it, or governing an "of" case
     * marker before it.
     */
    static final NodePattern requiresArticleInContext = or(
            N.form("extension").directlyAfter(N.form("browser")),
            N.lemma("type").andOr(
                    N.directlyBefore(N.form("of")),
                    N.withDependent("compound", N.onlyPos("NN").directlyBeforeHead()),
                    N.withDependent("case", N.form("of").beforeHead())));
    /**
     * Nouns that are countable only in certain contexts, each alternative naming its own triggers;
     * for "application", an "of" modifier makes it fail unless that modifier is a quantity or sort
     * word, so "application of force" fails but "application of this type" matches.
     */
    static final NodePattern definitelyCountable = or(
            requiresArticleInContext,
            N.lemma("admin").withHead("nmod", N.form("one")).withDependent("case", N.form("of")),
            N.lemma("application").andNot(N.withDependent("nmod", N.noLemma("quality|origin|sorts?|type|kind|form|" +
                    "variety|lot|ton|bunch|heap|bit|deal|number").withDependent("case", N.form("of")))),
            N.lemma("jam").withDependent("compound", N.form("traffic")),
            N.form("right").withDependent("acl", EnglishTreePatterns.withToMark),
            N.inFormSequence(0, "forms?", "of"),
            N.lemma("game").andOr(N.withDependent("compound"), N.withDependent("amod", N.lemma("modern"))),
            N.form("organi[zs]ation").andOr(
                    N.withDependent("amod", N.lemma("(an)?other|single|large|small|huge|tiny|respectable|voluntary|known|renowned|(inter)?national|collective" +
                            "|municipal|governmental")),
                    N.withDependent("compound", or(capitalizedMiddle, N.form("charity"))))
                    .andNot(N.withHead("nmod", N.lemma("form|aspect|system|approach|pattern"))),
            N.form("option").andOr(N.withDependent("amod|compound"), N.directlyBefore(N.form("to"))),
            N.lemma("opportunity")
                    .andNot(possiblyConj(N.withDependent("amod", N.noPos("JJR"))))
                    .noDependents("acl", N.withDependent("mark", N.form("for")))
                    .andNot(N.withDependent("acl", N.withDependent("mark", N.form("to"))).withDependent("amod", N.pos("JJR"))),
            N.form("change").andOr(N.withDependent("nmod|acl"), N.withDependent("amod", N.pos("JJ.*"))),
            N.form("chance").noDependents("amod", N.form("pure")).withDependent("acl"), // "the chance to coach was appealing"
            N.form("character").withDependent("amod|nmod:poss|compound", N.noPos("DT")),
            N.form("service").noDependents("compound|amod", N.form("community|voluntary|poor|bad|excellent")),
            N.form("time").withDependent("amod", N.noForm("high").noPos("RB|NN.*").noDependents()).withDependent("cop"),
            N.form("culture").withDependent("amod", N.form("(an)?other|different|common")),
            N.form("capital").andNot(or(
                    N.inPhrase(N.lemma(numberActions + "|have")),
                    N.withDependent("case", N.form("with|without")))),
            N.form("error").withDependent("amod", N.form("various")),
            N.form("statement").andOr(N.withDependent("amod|compound|ccomp|acl(:relcl)?"), N.withNextSibling(N.withHeadRelation("ccomp").and(withThatMark))),
            N.form("estate").noDependents("amod|compound", N.form("real|screen")),
            N.form("proportion").andOr(N.withDependent("amod|nmod"), N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")),
            N.form("substance|residence|reference|appearance").withDependent("amod|compound|nmod(:poss)?|det")
    );

    /**
     * The article must come before its head, so an "a" placed after the noun does not count.
     */
    private static final NodePattern hasIndefiniteArticle = N.withDependent("det", N.form("an?").beforeHead());
    private static final NodePattern aLot = N.inFormSequence(1, "a", "lot");
    /**
     * Quantity nouns whose verb agreement follows the quantified noun, as in "lots of water is"
     * versus "lots of books are".
     */
    static final NodePattern numberDelegatingGroup = or(
            N.form("lots|loads|handful|stacks|deal|boatload|plethora|plenty"),
            N.inFormSequence(0, "total", "of"),
            N.form("number").andOr(N.withDependent("amod", N.pos("JJS")), N.withDependent("det", N.form("an?")))
                            .noDependents("nmod:poss|nummod", N.beforeHead())
                            .andNot(N.withHead("nsubj", or(N.lemma(numberActions), N.pos("JJR")))),
            N.form("share|range").and(hasIndefiniteArticle),
            N.form("bunch").and(hasIndefiniteArticle).andNot(isSubjectOfExpl),
            Semantics.aLot
    );

    /**
     * Group nouns that may or may not pass agreement to their contents; "number of" counts only
     * without any determiner, and the kind-of branch needs a wh determiner and a plural "of" noun,
     * as in "what kind of books".
     */
    static final NodePattern possiblyNumberDelegatingGroup = or(
            N.form("set|subset|chunk|portion|variety|fleet|couple|team|group|bunch|host|raft|bulk|myriad|pair|class"),
            N.inFormSequence(0, "number", "of").noDependents("det"),
            N.inFormSequence(0, "proportion", "of"),
            kinda.withDependent("nmod", N.pos("NNS").withDependent("case", N.form("of"))).withDependent("det", whWord),
            N.form("percentage").withDependent("amod"),
            N.form(parts).noDependents("nmod", possiblyUncountableForm),
            N.inFormSequence(0, "category", "of")
                    .withDependent("nmod", N.pos("NNS"))
                    .and(possiblySkipDown("nmod", N.withDependent("appos", N.pos("NNS").afterHead())))
    );

    static final NodePattern plainGroup = N.lemma("collection|multitude|glossary|couple|pair");
    
    /**
     * The noDependents check covers all three sources, so "football team" is not a group here
     * because "team" has the compound "football".
     */
    static final NodePattern anyGroup = or(numberDelegatingGroup, possiblyNumberDelegatingGroup, plainGroup).noDependents("compound");

    static final NodePattern saySynonym = N.lemma("say|tell|announce|declare|claim");
    static final NodePattern directSpeech = or(
            saySynonym,
            N.lemma("ask|write|report|reply|inform|state")
    );

    static final NodePattern toHaveOpinion = N.lemma("believe|think|guess");

    static final NodePattern trashSynonyms = N.lemma("garbage|waste|trash|dust|refuse|kerbside");

    static final NodePattern dataSynonyms = N.lemma("sample|data|evidence|resource|blood|urine|information");
    static final NodePattern resourcesSynonyms = N.lemma("resource|time|money|energy");
    static final NodePattern feeSynonyms = N.lemma("tax|debt|toll|fee");
    /**
     * The number-changing verbs count only with an object or passive subject, as in "reduce
     * costs"; "take away" matches at "take", position 0.
     */
    static final NodePattern actionWithNumbers = or(
            N.lemma(numberActions).withDependent("obj|nsubj:pass"),
            N.lemma("replace|multiply|subtract|assign"),
            N.inFormSequence(0, "take", "away")
    );
    static final NodePattern neverImperative = N.lemma("deserve|need|concern|mean|seem|matter|owe|own|possess|contain|fear|envy");
    static final NodePattern raisingVerb = N.lemma("seem|appear");
    static final NodePattern uncountableOnlyWhenPlural = N.lemma("fish|good|saving");
    static final NodePattern uncountableOnlyWhenSingular = N.form("room|water");
    static final NodePattern singularUncountableAllowingArticle = N.form("shame|equilibrium|consensus|proliferation|patchwork");
    static final NodePattern possiblyNonPluralizableGroup = N.form("vote");

    /**
     * The second lemma pattern catches "week", "weekend" and "weekday" and any lemma ending in
     * "second", such as "millisecond".
     */
    static final NodePattern timeUnits = or(N.lemma("year|term|semester|century|day|month|decade|autumn|winter|spring|fall|summer|night|evening|morning|season|period|hour|minute|moment"),
            N.lemma("week.*|.*second"));
    static final NodePattern progressUnit = N.lemma("stage|step|phase");
    @Language("RegExp") @SuppressWarnings("SpellCheckingInspection")
    static final String pluralTimeUnits = "hours|days|weeks|months|years|decades|ages|eons|yonks";
    static final NodePattern adverbialTimePoints = N.lemma("tonight|today|yesterday|tomorrow|now|then|soon|later");
    /**
     * "start", "end" and "beginning" are time points only when directly followed by "of"; their
     * lemma match is case-sensitive.
     */
    static final NodePattern timePoints = or(adverbialTimePoints, N.lemma("before|after"),
            N.lemmaCaseSensitive("start|end|beginning").directlyBefore(N.form("of")));
    /**
     * The first group pairs an optional metric prefix with a unit symbol, so "km" is "k"+"m" and
     * "kHz" is "k"+"Hz"; the later alternatives list other common abbreviations such as "rpm" and
     * "fps".
     */
    @Language("RegExp") @SuppressWarnings("SpellCheckingInspection")
    static final String uomAbbreviations = "(da|[QRYZEPTGMkhdcm" + '\u03bc' + "nf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|" + '\u03a9' + "|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|MMBtu|lux|rad|grad|pt|mpg|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy]";
    @Language("RegExp")
    static final String uom = "(foot|inch|mile|ounce|pound|degree)|(kilo|deci|centi|milli|nano)?(meter|metre|liter|litre|gram(me)?|hertz|watt)|(mega|giga)?(tonne|pixel|hertz|watt)";
    /**
     * Full unit words are matched by lemma so plurals count, abbreviations by surface form.
     */
    static final NodePattern uomPattern = or(N.lemma(uom), N.form(uomAbbreviations));
    @Language("RegExp") @SuppressWarnings("SpellCheckingInspection")
    static final String monthsShort = "jan|feb|mar|apr|may|jun|jul|aug|sept|oct|nov|dec";

    @Language("RegExp") @SuppressWarnings("SpellCheckingInspection")
    static final String currencyNames = "baht|dollar|euro|pound|ruble";
    @Language("RegExp")
    static final String currencyKinds = "note|banknote";
    /**
     * The second branch matches a single character from the listed currency-symbol escapes.
     */
    static final NodePattern currencyPattern = or(N.lemma(currencyNames), N.form("[$" + "\u00a3" + "\u20ac" + "\u00a5\u20bd]"));

    @SuppressWarnings("SpellCheckingInspection") @Language("RegExp")
    static final String hourIndication = "pm|am|a\\.m\\.?|p\\.m\\.?|o['\u2019`\u2018]clock";

    @Language("RegExp") @SuppressWarnings("SpellCheckingInspection")
    static final String inTransport = "car|taxi|truck|(mini)?van|stroller|canoe|kayak";
    @Language("RegExp")
    static final String onTransport = "bus|train|boat|ferry|ship|(aero|air)?plane|tram|(bi|tri|mono|motor)cycle|skateboard|(motor)?bike|horse";
    @Language("RegExp")
    static final String transportAction = "get|go|ride|drive|jump|travel|hop|arrive|move|leave|come|fly";
    @Language("RegExp")
    static final String actionInTransport = "sit|sleep|wait|trap|stay|smoke";

    /**
     * Word lists loaded from resources at class initialization; isProgrammingLanguage uses the
     * list's form pattern, isTransport is used later through its lemma pattern.
     */
    static final WordSet isTransport = WordSet.loadResource("en/words/modes_of_transport.txt");
    static final NodePattern isProgrammingLanguage = WordSet.loadResource("en/words/programming_languages.txt").formPattern;

    static final NodePattern addressWord = N.lemma("street|avenue|ave|lane|floor|road|district");

    static final NodePattern animalPattern = N.lemma("cat|dog|butterfly|horse|cow|bull|sheep|kitten|rabbit|snake|crocodile|ape|monkey|bear|giraffe" +
        "|lion|tiger|wolverine|leopard|jaguar|rhino(ceros)?|rat|mouse|ant|spider(ling)?|bee(tle)?|chicken|jellyfish|grasshoper|flea|cockroach" + 
        "|lobster|elephant|dolphin|penguin|kangaroo|hippo(potamus)?|cheetah|gorilla|zebra|fox|wolf|ostrich|shark|octopus|turtle|bat|owl|hedgehog|koala|squirrel|deer|elk|moose" + 
        "|bird|duck(ling)?|goose(ling)?|gosling|fatling|lamb(ling)?|puff(in|ling)|cageling|wildling|doe(ling)?|goat(ling)?|pig(let|ling)?|swan(ling)?|cygnet|nestling|ridgeling|suckling");
    private static final NodePattern plant = N.lemma("plant|apple|pear|grape(fruit)?|(water?)melon|orange|satsuma|lemon|banana|peach|cherry" +
        "|(straw|goose|black|blue|rasp)?berry|potato|kale|sprout|broccoli|carrot|pepper|paprika|tomato|cucumber|(chick)?pea|lentil|(hazel|pea)nut" +
        "|oak|birch|cactus");
    static final NodePattern sportsGames = N.lemma("chess|(basket|base|volley|hand|foot)ball|soccer|badminton|athletics|tennis" + 
        "|golf|hockey|rugby|cricket");
    static final NodePattern sport = or(sportsGames, N.form("swimming|running|boxing|gymnastics|wrestling"));
    static final NodePattern game = or(N.lemma("(video)?games?|cards"), sportsGames);
    static final NodePattern typesOfBuildings = N.lemma("(coffee|tea|guest|road)?house|villa|building|dorm(itory)?|(book)?shop|(book)?store|studio|cabin" + 
        "|court|hotel|hospital|hospice|morgue|mortuary|station");
    /**
     * The optional prefix lets "bedroom", "classroom" or plain "room" match; "toilets?" also
     * accepts the plural as a lemma.
     */
    static final NodePattern partsOfBuilding = N.lemma("(ball|bath|bed|board|chat|check|class|cloak|court|guard|house|mail|news|play|press|rest|sales|school|show|work)?room|bath" +
        "|toilets?|lavatory|attic|cellar|hall|kitchen|office|terrace|roof|balcony|flat|appartment|basement");
    static final NodePattern geographicalRegions = N.lemma("country|county|town|district|land|ground|island|river|continent");

    /**
     * Combines regions, buildings, rooms, a few general place lemmas and tokens labelled as
     * locations or geopolitical entities.
     */
    static final NodePattern physicalPlace = or(geographicalRegions, typesOfBuildings, partsOfBuilding, N.lemma("city|street|road|room|office|place|area"),
            N.label("GEO_POLITICAL_ENTITY|LOCATION"));
    static final NodePattern humanOrGroup = or(humanLikePattern, anyGroup);
    static final NodePattern numberLike = N.lemma("number|percentage|proportion|ratio");

    /**
     * "a lot" with no nmod, so standalone "a lot" rather than "a lot of X".
     */
    static final NodePattern loneALot = aLot.noDependents("nmod");
    /**
     * Possibly uncountable lemmas minus collectives that can be counted or pluralized, so "staff"
     * and "team" do not become inanimate by that branch, plus a word list, and lemmas ending in
     * "ing" except those ending in "ling", keeping "sibling" and "duckling" out.
     */
    private static final NodePattern inanimatePattern = or(possiblyUncountableLemma
        .andNot(possiblyCountableCollective).noLemma(pluralizableCollective), N.lemma("much|it|number|amount|piece|perfect|street|novel|city|lack|law|instrument|book|" + 
                "centre|center|cot|task|clock|Asia|Interpol|use|infrastructure|phone|gene|militia|meeting|lifespan|day|(small)?pox|case" + 
                "|change|percentage|outage|claim|data|idea|expression|grammar|vocabulary|loss|sign|typhoon|liver|drug|story|edge|marriage" +
                "|argument|recession|thread|threat|question|article|tablet|media|option|setting|problem|road|way|mind|mood|state" +
                "|(water)?fall|reply|e?mail|system|solution|product|cycle|loop|SQL|query|test|check|event|deployment|traffic|doll|toy" +
                "|seed(ling)?|vetch(ling)?|method|technique|tactic|approach|view|(view)?point|situation|" + universalConcepts),
                geographicalRegions, N.lemma(".+ing").noLemma(".+ling"), loneALot, isTransport.lemmaPattern, plant,
                CommonPatterns.hardcodedProduct, typesOfBuildings, partsOfBuilding, N.label("GEO_POLITICAL_ENTITY|LOCATION"));
    static final NodePattern unlikelyToBeAdj = N.form("party|city|deficit|work|forward|wonted");
    @SuppressWarnings("SpellCheckingInspection")
    static final NodePattern color = N.form("(black|green|yellow|pink|gray)(ish)?|red(dish)?|(whit|orang|blu|purpl)(e|ish)");
    static final NodePattern season = N.lemma("winter|spring|summer|fall|autumn");

    static final NodePattern degreeAdj = N.form("certain|great|special|strong|weak|small|little|big|large|(in)?significant|long");

    static final NodePattern customsAndBorderProtection = N.inFormSequence(0, "Customs", "and", "Border", "Protection");
    static final NodePattern composeForX = N.inFormSequence(0, "compose", "for", "desktop|web");
    static final NodePattern dockerCompose = N.inFormSequence(1, "docker", "compose");

    /**
     * Uncountable lemmas except "failing", "knowledge/access of", "thirst for", the "mail" of
     * "e-mail", capitalized words and nouns with "little"; "air" with a quality adjective is
     * added, and a VBG directly before "one" is excluded from both branches.
     */
    static final NodePattern definitelyUncountableNoun = or(definitelyUncountableLemma.andNot(N.form("failing"))
            .andNot(N.inFormSequence(0, "knowledge|access", "of"))
            .andNot(N.inFormSequence(0, "thirst", "for"))
            .andNot(N.inFormSequence(2, "e", "-", "mail"))
            .andNot(capitalized)
            .noDependents("amod", N.form("little")),
        N.lemma("air").withDependent("amod", N.lemma("fresh|hot|cold|clean|polluted|transparent"))).andNot(N.pos("VBG").directlyBefore(N.form("one")));
    static final NodePattern withContrastMarker = or(
            N.withDependent("amod", N.form("additional|other")),
            N.withDependent("det", N.form("no"))
    );
    static final NodePattern differOrSame = N.lemma("differ|different|difference|same|similar|equal|vary");
    /**
     * The general branch strips "ths" and asks the tagger whether the rest is a numeral, so
     * "sevenths" passes via "seven"; the listed forms are needed because their stems ("fif",
     * "eig", "nin", "twelf") are not numerals and "thirds" does not end in "ths".
     */
    static final NodePattern fractionDenominator = or(
            N.form("thirds|fifths|eighths|ninths|twelfths"),
            N.form(".+ths").and(n -> n.tree().treeSupport().tagToken(n.lowForm().substring(0, n.lowForm().length() - 3)).hasPos("CD"))
    );

    static final NodePattern rareIntransitiveMeaning = N.lemma("build").noDependents("obj");
    static final NodePattern useSupposeTo = N.lemma("use|suppose").directlyBefore(N.form("to"));
    static final NodePattern thanksApologies = N.form("thanks?|apologies");
    static final NodePattern orderOfMagnitude = N.inFormSequence(0, "order", "of", "magnitude");
    static final NodePattern liveEvent = N.lemma("performance|broadcast|stream|recording|event|show|gig|session|presentation|workshop|music|concert|match");
    static final NodePattern event = or(liveEvent, N.lemma("meeting"));

    /**
     * True only when the node is none of color, human-like, animal or group.
     */
    static boolean canDescribeAbstractConcept(Node clause) {
        return !color.matches(clause) && !humanLikePattern.matches(clause)
            && !animalPattern.matches(clause) && !anyGroup.matches(clause);
    }

    /**
     * Persons except forms ending in "s", "Swift" and "Kabyle", and except a name directly before
     * an unspaced hyphen that is directly before a capitalized word ending in "s".
     */
    static final NodePattern reallySingularProperName = or(N.form("John|Peter|Mozilla"), N.label("PERSON").noForm(".+s|Swift|Kabyle").andNot(N.directlyBefore(noSpaceHyphen.directlyBefore(N.formCaseSensitive("\\p{Lu}.+s")))));

    /**
     * Proper-noun tags count unless the word is "other" or attached as advmod, det or nummod;
     * named-entity labels count without those checks.
     */
    static final NodePattern needsCapitalization = or(N.form("I"), N.pos("NNP").noForm("other").noHeadRelation("advmod|det|nummod"), N.label("MISC").noForm("alcohol|tobacco"),
        N.label("PERSON|GEO_POLITICAL_ENTITY|ORGANIZATION|NICKNAME|LANGUAGE|NATIONALITY_OR_GROUP|DATE|EVENT"));

    static final NodePattern allowedCompoundPluralHead = or(
            N.lemmaCaseSensitive("Act|Day|analysis|analyst|cup|department|directory|document|factory|folder|group|league|major|manager|Pack|section|system|(sub)?committee|team|union|company|Service|tax|API" +
                "|sidebar|widget|panel?|view|Center|block|feature|track"
            ), verbOrPluralCompoundToleratingHead);

    /**
     * The capitalized modifier counts only when its compound head is a lowercase tool, diagram,
     * page, library, window or list.
     */
    static final NodePattern potentiallyNamedCompoundPlural = capitalized.withHead("compound", not(capitalized).form("tool|diagram|page|library|window|list")); // can be a name. If not, can be a singular noun wrongly tagged.
    @SuppressWarnings("SpellCheckingInspection")
    private static final String wronglyTagged = "class|glasses";
    /**
     * Appends the wronglyTagged forms and plural disciplines to the list of plural modifiers
     * allowed before a head noun.
     */
    static final NodePattern allowedCompoundPluralNonHead = N.form("enemies|publications|assists|admissions|drinks|events|compounds|classifieds|customs|appeals|sales" +
                "|comics|activities|antiques|antiquities|singles|systems|rewards|kids|ladies|writers|chemicals" +
                "|weapons|arms|settings|communications|samples|earnings|measles|clothes|souls|las|letters" + 
                "|details|issues|claims|goods|permissions|sweepstakes|appropriations|microservices|generics|coroutines|" +
                wronglyTagged + "|" + pluralDisciplines);

    static final NodePattern attributiveOnlyAdj = WordSet.loadResource("en/words/adj_attributive.txt").formPattern;

    /**
     * A node matches the pattern of whichever constant animacy(n) returns, and a node whose
     * animacy is unknown matches none of them.
     */
    enum Animacy {
        humanLike, humanLikeGroup, animal, inanimate;

        /**
         * Built per constant at enum initialization; each call reruns the full animacy
         * classification on the node.
         */
        final NodePattern pattern = custom(n -> animacy(n) == this);
    }

    /**
     * Every animacy the node may have: empty when it is unknown.
     */
    static Set<Animacy> animacies(Node node) {
        // Wraps the single answer of animacy, so the set holds at most one element.
        Animacy animacy = animacy(node);
        return animacy == null ? Set.of() : Set.of(animacy);
    }

    @SuppressWarnings("SpellCheckingInspection")
    static @Nullable Animacy animacy(Node node) {
        if (humanLikePattern.matches(node) || creaturePattern.matches(node)) return Animacy.humanLike;
        if (animalPattern.matches(node)) return Animacy.animal;
        if (inanimatePattern.matches(node)) return Animacy.inanimate;
        // "one", percentages and group nouns defer to their contents: "a group of dogs" recurses
        // into "dogs" and returns animal.
        if (node.lowForm().equals("one") || Number.anyPercent.matches(node) || anyGroup.matches(node)) {
            // a group or part takes the animacy of what it consists of
            for (Node nmod : node.findDependents("nmod")) {
                // Only the first nmod marked "in" or "of" is used; if its animacy is unknown, null
                // is returned rather than trying later modifiers.
                if (N.withDependent("case", N.form("in|of")).matches(nmod)) {
                    return animacy(nmod);
                }
            }
            // A group, percentage or "one" with no of/in modifier defaults to human-like.
            return Animacy.humanLike;
        }
        // Null means unknown and gives an empty set in animacies.
        return null;
    }

    /**
     * Also accepts a time unit with "each" or "every", as in "every day".
     */
    static final NodePattern frequencyAdverb = or(N.form("always|sometimes|usually|never|often|frequently|rarely|repeatedly|occasionally"),
            timeUnits.withDependent("det", N.form("each|every")));
    static final NodePattern intensifier = N.form("just|totally|absolutely|much|really");

    /**
     * Words that hint at a general statement: nature, universal concepts, locations, frequency and
     * likelihood words, plural animals or plants, and the head of "the way ... works".
     */
    private static final NodePattern generalWord = or(
            N.form("sun|earth|moon|planet|gravity|east|west|north|south|land|continent|people|sport|spirit|" +
                    "water|beer|wine|alcohol|juice|born|" + universalConcepts),
            N.lemma("earthquake|ocean|rain|wind|plant|animal|human|gas|liquid|solid"),
            N.label("LOCATION|GEO_POLITICAL_ENTITY"),
            frequencyAdverb,
            N.lemma("probably|improbable|(un)?likely"),
            or(animalPattern, plant).pos("NNS"),
            N.withHead("acl:relcl", N.lemma("way")) // "this is the way language works"
    );
    /**
     * Walks tokens from the phrase start forward, stopping after the phrase end inclusive, and
     * reports whether any of them is a general word.
     */
    static final NodePattern generalTruth = custom(n -> {
        Node end = n.phraseEnd();
        return n.phraseStart().forward().takeWhileInclusive(n1 -> n1 != end).anyMatch(generalWord::matches);
    });

    /**
     * Matches the first word of "X and X" when the word two tokens later is the same and tagged
     * comparative, as in "bigger and bigger".
     */
    private static final NodePattern moreAndMore = N.sameWordAs(2).directlyBefore(N.form("and"))
            .withNeighbor(2, N.pos("JJR"));
    /**
     * True for exactly two nouns forming "X and X", or when every noun has one of the listed forms
     * or suffixes and no possessive; an empty list gives true, since allMatch on an empty stream
     * is true.
     */
    static boolean canDescribeSameEntity(List<Node> nouns) {
        return (nouns.size() == 2 && moreAndMore.matches(nouns.get(0))) || nouns.stream()
                .allMatch(n -> n.hasForm("father|husband|mother|wife|cleric|activist|colleague|licensing|billing|.+(ness|ence|ise|[st]ion)") &&
                !n.hasDependent("nmod:poss"));
    }

    private static final Set<String> negativePrefixes = Set.of("de", "un", "ir", "mis", "in", "im");
    @SuppressWarnings("SpellCheckingInspection, SpellCheckingInspection")
    private static final Set<String> positivePrefixes = Set.of("en");
    /**
     * Compares lowercase forms by their longest common suffix and tries both orders; "able" and
     * "unable" share "able", which equals the first word, and "un" is negative, giving true.
     */
    static boolean areSimilarOpposites(Node noun1, Node noun2) {
        String word1 = noun1.lowForm();
        String word2 = noun2.lowForm();
        String suffix = Strings.commonSuffix(word1, word2);
        // Words with no common ending cannot be prefix variants of each other.
        if (suffix.isEmpty()) return false;
        return isPositiveNegative(word1, word2, suffix) || isPositiveNegative(word2, word1, suffix);
    }

    private static boolean isPositiveNegative(String positive, String negative, String suffix) {
        // First case: the positive word is the bare stem and the negative one adds a negative
        // prefix; identical words fail because the removed prefix is empty.
        if (suffix.equals(positive) && negativePrefixes.contains(removeSuffix(negative, suffix))) return true;
        // Second case: both words have prefixes, the positive one being "en", as in "enable"
        // versus "unable", which share "able".
        return !suffix.equals(positive) && !suffix.equals(negative) && positivePrefixes.contains(removeSuffix(positive, suffix)) &&
                negativePrefixes.contains(removeSuffix(negative, suffix));
    }

    /**
     * Requires that suffix really ends word, which commonSuffix guarantees for its callers here.
     */
    private static String removeSuffix(String word, String suffix) {
        return word.substring(0, word.length() - suffix.length());
    }

    /**
     * Strips by spelling only, so "unable" gives "able"; no two listed prefixes can both start one
     * word, so set order does not change the result, and null means none matched.
     */
    static @Nullable String removeNegativePrefix(String word) {
        for (String prefix : negativePrefixes) {
            if (word.startsWith(prefix)) return word.substring(prefix.length());
        }
        return null;
    }
}
