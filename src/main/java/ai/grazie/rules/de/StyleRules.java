/*
 * Builds the German style rules of a dependency-tree grammar checker and chains them into one
 * ordered stream of PatternRule objects, each with an id, title, description, reference link,
 * NodePattern and worked Example. Each pattern is assembled from NodePattern combinators that
 * match parse-tree nodes, name helper nodes with markAs and attach NodeCorrectors that rewrite the
 * matched span. Custom lambdas later in a chain read those marked nodes back with getMarkedNode or
 * findMarkedNode to build replacements and messages. Several helpers ask the tree's treeSupport to
 * synthesize inflected words from an AgreementSet of the matched noun, so replacement words take
 * the case, number and gender of the noun they replace.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.ActionSuggestion;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.StyleFlavor.Formality;
import static ai.grazie.rules.StyleFlavor.Inclusivity;
import static ai.grazie.rules.StyleFlavor.Readability;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.de.GermanTreePatterns.afterOpeningApos;
import static ai.grazie.rules.de.GermanTreePatterns.anyQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.apos;
import static ai.grazie.rules.de.GermanTreePatterns.closingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommasOrConj;
import static ai.grazie.rules.de.GermanTreePatterns.headInQuotes;
import static ai.grazie.rules.de.GermanTreePatterns.openingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.whPhrase;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Keeps no mutable state: only constant message strings and two shared patterns are fields, and
 * every rule pattern is produced by a static factory method each time rules() runs.
 */
class StyleRules {
    /**
     * User-facing German message texts; several serve both as a pattern's message and as the
     * expected message in the rule's Example, so editing one changes what the example must show.
     */
    private static final String MULTI_EXCLAMATION = "Verwenden Sie ein einzelnes Ausrufezeichen";
    private static final String MULTI_PUNCTUATION = "Verwenden Sie ein einzelnes Satzzeichen";
    private static final String EXCLAMATION_MARK = "Verwenden Sie beim formellen Schreiben keine Ausrufezeichen";
    private static final String SMILEY_USE_MSG = "Entfernen Sie das Smiley, um den Text formeller zu gestalten";
    private static final String EMOJI_USE_MSG = "Entfernen Sie das Emoji, um den Text formeller zu gestalten";
    private static final String SINN_MACHEN_MSG = "„Sinn machen“ ist eine Lehnübersetzung aus dem Englischen";
    private static final String COLLOQUIAL_SPEECH_MSG = "Verwenden Sie beim formellen Schreiben keine umgangssprachlichen Wörter und Ausdrücke";
    public static final String CONTRACTION_MSG = "Vermeiden Sie Kurzformen im formellen Stil";
    public static final String RACIST_TERMS_MSG = "Verwenden Sie keine rassistischen Wörter und Ausdrücke";
    public static final String ANONYMER_NAME_MSG = "Personen bleiben anonym, wenn sie ihren Namen verschweigen, nicht die Namen selbst";
    private static final String OFFICE_BUERO_MSG = "„Office“ könnte als Stilbruch oder unnötiger Fremdwortgebrauch gelten";
    /**
     * Colloquial merged prepositions such as "aufm" or "übers".
     */
    static final NodePattern mergedPreposition = mergedPrepositions();
    /**
     * Matches any node whose immediate next token is the form von.
     */
    static final NodePattern nextIsVon = N.directlyBefore(N.form("von"));
    /**
     * Message of the passive-voice pattern, also reused as the expected message of that rule's
     * Example.
     */
    private static final String PASSIV_MSG = "Überlegen Sie sich eine aktive Sprache zu benutzen, um den Satz klarer, dynamischer und persönlicher zu gestalten";

    /**
     * Rule order: the sehr rule, then Gender.rules(), then the rules defined here, then
     * Redundancy.rules() and RecommendedSpelling.rule(). Many rules are disabled by default and tagged with a style flavor. In
     * each Example, <b> marks the reported span and the corrected span.
     */
    static StreamEx<PatternRule> rules() {
        // The stream is assembled in construction order, so the position of each rule in the
        // result matches the order written here. Rules without disableByDefault (the sehr rule,
        // contractions, discriminatory language, NS associations, oxymoron, anglicisms and filler
        // words) stay active unless switched off. The filler-word and passive examples list no
        // corrected sentence, matching patterns that attach no corrector. In the exclamation-mark
        // rule, the inFormSequence exclusion with index 1 anchors on the middle token "!", which
        // keeps names spelled with an inner exclamation mark from being reported.
        return StreamEx.of(
                new PatternRule("Style.SEHR_RULE", "Anwendung von „sehr + Adjektiv“",
                        "Verwenden Sie prägnantere Wörter anstelle von „sehr + Adjektiv“.",
                        "https://storyanalyse.de/blog/macht-der-worte/stumme-woerter/#a5",
                        sehrRule(),
                        new Example("Auf dem Flughafen war es <b>sehr warm</b>.",
                                "Anstelle von „sehr warm“ könnte ein spezifischeres Wort verwendet werden",
                                "Auf dem Flughafen war es <b>heiß</b>.")
                )
        ).append(Gender.rules()).append(
                new PatternRule("Style.EXCLAMATION_MARK", "Verwendung von Ausrufezeichen",
                        EXCLAMATION_MARK + ".",
                        "https://www.studysmarter.de/schule/deutsch/rechtschreibregeln/ausrufezeichen/",
                        CommonPatterns.exclamationMark(EXCLAMATION_MARK,
                                        N.withHead("punct", ROOT.and(whPhrase)))
                                .andNot(N.inFormSequence(1, "Fritz", "!", "(Box(en)?|Fons?|Powerline|WLAN|DECT|Repeater|App)")),
                        new Example("Rufen Sie mich bitte <b>an!</b>",
                                EXCLAMATION_MARK,
                                "Rufen Sie mich bitte an<b>.</b>")
                ).disableByDefault().styleFlavor(Formality).ignoreCrazyParses(),
                new PatternRule("Style.EXPRESSIVE_PUNCTUATION", "Mehrere Satzzeichen", MULTI_PUNCTUATION + ".",
                        "https://everyday-courtesy.com/de/ist-es-unhoflich-mehrere-fragezeichen-zu-verwenden/",
                        CommonPatterns.expressivePunctuation(MULTI_EXCLAMATION, "Verwenden Sie ein einzelnes Fragezeichen", MULTI_PUNCTUATION),
                        new Example("Viel <b>Spaß!!</b>", MULTI_EXCLAMATION, "Viel Spaß<b>!</b>"),
                        new Example("Wo ist der <b>Anspitzer?!?</b>", MULTI_PUNCTUATION, "Wo ist der Anspitzer<b>?</b>")
                ).disableByDefault().styleFlavor(Formality).ignoreCrazyParses(),
                new PatternRule("Style.SMILEY_OR_EMOJI_USE", "Verwendung von Emoticons oder Emojis",
                        "Emoticons und Emojis werden üblicherweise mit informeller Kommunikation in Verbindung gebracht. Vermeiden Sie sie in formellen Texten.",
                        "https://karrierebibel.de/smileys/",
                        or(
                                CommonPatterns.smileyUse(SMILEY_USE_MSG),
                                CommonPatterns.emojiUse(EMOJI_USE_MSG)
                        ),
                        new Example("Wir freuen uns sehr darauf <b>:)</b>", SMILEY_USE_MSG, "Wir freuen uns sehr <b>darauf</b>"),
                        new Example("Danke für das Update, hier ist alles in Ordnung<b>\uD83D\uDC4D</b>", EMOJI_USE_MSG, "Danke für das Update, hier ist alles in <b>Ordnung</b>")
                ).disableByDefault().styleFlavor(Formality).ignoreCrazyParses(),
                new PatternRule("Style.CONTRACTIONS", "Auslassung", "Beim formellen Schreiben sind Auslassungen am Wort zu vermeiden.",
                        "https://www.duden.de/sprachwissen/rechtschreibregeln/apostroph",
                        contractionVerb(),
                        new Example("Ich <b>trink'</b> meinen Kaffee.", "Vermeiden Sie Kurzformen im formellen Stil", "Ich <b>trinke</b> meinen Kaffee.")
                ).styleFlavor(Formality),
                new PatternRule("Style.COLLOQUIAL_SPEECH", "Umgangssprachliche Wörter und Ausdrücke",
                        "Beim formellen Schreiben sind umgangssprachliche Wörter und Ausdrücke zu vermeiden.",
                        null,
                        or(erstmal(), rAdverbs(), mergedPrepositions(), vorbeikommen(), mergedVerbs(), informalEndings(), prepWas()),
                        new Example("<b>Erstmal</b> werden keine Mitarbeiter entlassen.", COLLOQUIAL_SPEECH_MSG,
                                "<b>Zunächst</b> werden keine Mitarbeiter entlassen.", "<b>Vorerst</b> werden keine Mitarbeiter entlassen.")
                ).disableByDefault().styleFlavor(Formality),
                new PatternRule("Style.VERB_FORMATION_COLLOQUIALISMS", "Umgangssprachliche Verbbildung",
                        "Beim formellen Schreiben sind umgangssprachliche Verbbildungsmuster zu vermeiden.",
                        "https://deutsch-coach.com/wuerde-und-waere/",
                        wuerdeAuxInf(),
                        new Example("Auch sie <b>würde froh sein</b>.", "Es ist bevorzugt, „wäre“ anstelle von „würde sein“ zu verwenden", "Auch sie <b>wäre froh</b>.")
                ).disableByDefault().styleFlavor(Formality),
                new PatternRule("Style.DISCRIMINATORY_LANGUAGE", "Diskriminierende oder rassistische Wörter und Redewendungen",
                        "Diskriminierende oder rassistische Wörter und Redewendungen sind zu vermeiden.",
                        "https://www.wien.gv.at/verwaltung/antidiskriminierung/sprache.html",
                        offensiveTerms(),
                        new Example("Kann der <b>Behinderte</b> in der Werkstatt mitarbeiten?",
                                "Das Wort „Behinderte“ kann als negativ empfunden werden",
                                "Kann der <b>Mensch mit Behinderung</b> in der Werkstatt mitarbeiten?")
                ).styleFlavor(Inclusivity),
                new PatternRule("Style.NAZI_ASSOCIATIONS", "Negative Konnotationen aufgrund der NS-Zeit-Assoziationen",
                        "NS-Zeit-Assoziationen sind zu vermeiden.",
                        "https://renk-magazin.de/ns-wortschatz-sprechen-wir-wie-nazis/",
                        naziAssociations(),
                        new Example("Zu der Schule gehörte auch ein <b>Brausebad</b>.",
                                "Das Wort „Brausebad“ birgt wegen seiner NS-Zeit-Assoziationen negative Konnotationen",
                                "Zu der Schule gehörte auch ein <b>Duschbad</b>.")
                ).styleFlavor(Inclusivity),
                new PatternRule("Style.OXYMORON", "Verwendung von gegensätzlichen oder widersprüchlichen Begriffen",
                        "Vermeiden Sie gegensätzliche oder widersprüchliche Begriffe.",
                        "https://www.scribbr.de/wissenschaftliches-schreiben/oxymoron/",
                        anonymerName(),
                        new Example("Er war <b>unter anonymem Namen</b> unterwegs.", ANONYMER_NAME_MSG, "Er war <b>anonym</b> unterwegs.")
                ).styleFlavor(Readability),
                new PatternRule("Style.ANGLICISMS", "Verwendung von Anglizismen",
                        "Verwenden Sie einen passenden deutschen Ausdruck anstelle des Anglizismus.",
                        "https://blog.content.de/2014/09/12/die-deutsche-sprache-im-wandel-verfall-oder-relaunch/",
                        or(officeToBuero(), sinnMachen()),
                        new Example("Kurz nach dem Mittagessen wurden wir ins <b>Office</b> gerufen.",
                                OFFICE_BUERO_MSG,
                                "Kurz nach dem Mittagessen wurden wir ins <b>Büro</b> gerufen."),
                        new Example("<b>Macht</b> es <b>Sinn</b>, dass wir das schon heute erledigen?",
                                SINN_MACHEN_MSG,
                                "<b>Ergibt</b> es Sinn, dass wir das schon heute erledigen?", "<b>Ist</b> es <b>sinnvoll</b>, dass wir das schon heute erledigen?", "<b>Stiftet</b> es Sinn, dass wir das schon heute erledigen?")
                ).styleFlavor(Readability),
                new PatternRule("Style.FILLER_WORDS", "Füllwörter und -phrasen",
                        "Vermeiden Sie Füllwörter und -phrasen, die keine konkreten Informationen liefern.",
                        "https://www.stil.de/kommunikations-knigge/sprachunwoerter-die-sie-nicht-mehr-verwenden-sollten-der-gegebene-anlass/",
                        ausGegebenemAnlass(),
                        new Example("<b>Aus gegebenem Anlass</b> rate ich von nichtärztlichen IPL-Enthaarungen ab.",
                                "„Aus gegebenem Anlass“ ist oft überflüssig und sollte in professionellen Texten vermieden werden")
                ),
                new PatternRule("Style.PASSIVE_VOICE", "Passivsätze mit erkennbaren Handelnden",
                        "Verwenden Sie eine aktive Sprache anstelle des Passivs, um den Satz klarer und direkter zu gestalten.",
                        "https://www.duden.de/sprachwissen/sprachratgeber/Das-Passiv",
                        passive(),
                        new Example("Freitags <b>wird gearbeitet</b>.", PASSIV_MSG)
                ).disableByDefault().styleFlavor(Readability)
        ).append(
                Redundancy.rules()
        ).append(RecommendedSpelling.rule());
    }

    /**
     * Pattern for colloquial "preposition + was". It stays off when "was" is glued to a following
     * hyphen-like token, is upper case, has any dependent after itself, stands directly before an
     * adjective attached as obl, or is xcomp/obj/obl of a node that is itself an acl.
     */
    private static NodePattern prepWas() {
        // Anchors on a "was" that opens its phrase, possibly after commas or a conjunction, and
        // requires a listed preposition as its case dependent standing directly in front of it, so
        // "mit was" is one match anchored on "was".
        return firstInPhraseAfterCommasOrConj.form("was")
                .withDependent("case", N.form("au[fs]|an|bei|durch|in|für|mit|nach|neben|um|vo[nr]|zu|über")
                        .directlyBeforeHead()
                        .and((prep, match) -> {
                            // Prepositions that start with a, i, u or ü take the linking r: "auf
                            // was" → "worauf", "an was" → "woran", "über was" → "worüber". Others
                            // get plain wo: "mit was" → "womit", "vor was" → "wovor". The trailing
                            // .+ needs at least two letters, which every listed preposition has.
                            var replacement = prep.lowForm().matches("[aiuü].+")
                                    ? "wor" + prep.lowForm()
                                    : "wo" + prep.lowForm();
                            // The replaced span runs from the preposition to its next node, which
                            // directlyBeforeHead guarantees is the "was" itself, so both tokens
                            // collapse into the single pronominal adverb.
                            return match.withCorrector(replaceNodes(prep, prep.nextNode(), replacement));
                        }))
                .andNot(N.noSpaceAfter().directlyBefore(HYPHEN_LIKE_NODE))
                .andNot(upperCase)
                .withOnlyDependents(N.beforeHead())
                .andNot(N.directlyBefore(N.withHeadRelation("obl").pos("ADJ.*")))
                .andNot(N.withHead("xcomp|ob[lj]", N.withHeadRelation("acl")))
                .message("Der Gebrauch des Pronomens „was“ nach Präpositionen ist in der Standardsprache zu vermeiden");
    }

    /**
     * Returns the grammatical gender used to synthesize replacement forms for a noun.
     */
    static AgreementSet.Gender pickGender(Node node) {
        // Tags are tested in the fixed order masculine, feminine, neuter, so a node carrying both
        // masculine and feminine readings counts as masculine. A node with no gender in any tag
        // also falls back to masculine. Example: a tag like SUB:NOM:SIN:FEM yields FEM.
        return node.hasPos(".*MAS.*") ? AgreementSet.Gender.MAS : node.hasPos(".*FEM.*") ? AgreementSet.Gender.FEM : node.hasPos(".*NEU.*") ? AgreementSet.Gender.NEU : AgreementSet.Gender.MAS;
    }

    /**
     * Returns the number for synthesized replacement forms.
     */
    static AgreementSet.Number pickNumber(Node node, AgreementSet nodeSet) {
        // A number restriction already present in the agreement set wins. Only when it is null
        // does the plural check on the node decide, with singular as the default.
        AgreementSet.Number num = nodeSet.numberRestriction;
        return num != null ? num : Gender.isReallyPlural.matches(node) ? AgreementSet.Number.PLU : AgreementSet.Number.SIN;
    }

    /**
     * Produces inflected forms of an adjective-like word newAdj that agree with the noun node, for
     * example for nominalized adjectives used as nouns.
     */
    static List<String> getAdjLikeForm(String newAdj, Node node) {
        List<String> result = new ArrayList<>();
        // The relaxed agreement set supplies the cases, number and article restrictions of the
        // noun phrase. Without it no form can be built, so the caller receives an empty list and
        // its replace corrector gets no strings.
        AgreementSet nodeSet = AgreementSet.createRelaxed(node);
        if (nodeSet == null) return result;
        // The declination (strong, weak or mixed, from the phrase's article) may be unknown. Then
        // the target tag uses .* in its place, so forms of any declination are accepted.
        AdjDeclination adjDecl = AdjDeclination.fromNPHead(node);
        // One batch per case still allowed by the article. An ambiguous dative/accusative noun
        // therefore contributes forms for both, and identical strings can appear more than once in
        // the result.
        for (Case caze : nodeSet.possibleCasesRestrictedByArticle()) {
            // Forms are synthesized for the template adjective gut and then re-stemmed: the first
            // three characters, gut, are cut off and newAdj is put in front. Example: a
            // synthesized "guten" with newAdj "schwarz" becomes "schwarzen", which
            // changeLemmaToAdjLikeNoun then capitalizes to "Schwarzen". The substring(3) relies on
            // the template being exactly three letters long.
            result.addAll(
                    node.tree().treeSupport().synthesize("gut", "gut", "ADJ(:...){3}(.*)(IND|DEF|SOL)(.*)",
                            "ADJ" + ":" + caze.name() + ":" + pickNumber(node, nodeSet) + ":" + pickGender(node) + ":GRU" + ":" + (adjDecl == null ? ".*" : adjDecl)
                    ).stream().map(adj -> newAdj + adj.substring(3)).toList()
            );
        }
        return result;
    }

    /**
     * Replaces the matched noun with every agreeing form of newLemma declined like an adjective
     * and capitalized, e.g. a "Flüchtling" reading turned into forms of "geflüchtet".
     */
    private static NodePattern changeLemmaToAdjLikeNoun(String newLemma) {
        return NodePattern.custom((node, match) -> match.withCorrector(
                NodeCorrector.replace(node, getAdjLikeForm(newLemma, node).stream().map(s -> StringTools.uppercaseFirstChar(s)).toList())
        ));
    }

    /**
     * Swaps the lemma prefix of an adjective form and keeps whatever ending follows. Example:
     * "sehschwachen" with old "sehschwach" and new "sehbeeinträchtigt" becomes
     * "sehbeeinträchtigten".
     */
    private static NodePattern changeLemmaToAdj(String oldLemma, String newLemma) {
        return N.correct(NodeCorrector.regexReplace(oldLemma + "(.*)", newLemma + "$1"));
    }

    /**
     * Builds one replace corrector per case allowed for the noun, each carrying newLemma inflected
     * for that case and for the number and gender picked from the original noun.
     */
    private static List<NodeCorrector> getNounReplacements(String newLemma, Node node) {
        List<NodeCorrector> result = new ArrayList<>();
        AgreementSet nodeSet = AgreementSet.createRelaxed(node);
        // No agreement set gives an empty list, so replaceWithNounPrepPhrase then attaches no
        // correctors.
        if (nodeSet == null) return result;
        for (Case caze : nodeSet.possibleCases.allowed()) {
            // The source tag accepts any gender (SUB:NOM:SIN:.*), unlike replaceWithAdjNounNP,
            // which pins it to the original noun's gender.
            List<String> nounFormList = node.tree().treeSupport().synthesize(
                    newLemma, newLemma, "SUB:NOM:SIN:.*",
                    "SUB" + ":" + caze.name() + ":" + pickNumber(node, nodeSet) + ":" + pickGender(node)
            );
            // When synthesis finds nothing, the bare lemma stands in, so every allowed case still
            // yields exactly one corrector. Duplicates are possible when several cases share a
            // form.
            var nounForm = !nounFormList.isEmpty() ? nounFormList.get(0) : newLemma;
            result.add(NodeCorrector.replace(node, nounForm));
        }
        return result;
    }

    /**
     * Replaces a single noun with an adjective + noun phrase that agrees with it, such as "Blinde"
     * → "blinde Mensch…" forms or "Ausländer" → "ausländische Bürger…" forms.
     */
    private static NodePattern replaceWithAdjNounNP(String adjLemma, String nounLemma) {
        // Works like getAdjLikeForm and getNounReplacements combined. The difference is that
        // adjective and noun are built case by case, so each corrector pairs an adjective and a
        // noun of the same case.
        return NodePattern.custom((node, match) -> {
            List<NodeCorrector> result = new ArrayList<>();
            AgreementSet nodeSet = AgreementSet.createRelaxed(node);
            // Without agreement data the lambda returns null instead of a match object, so this
            // branch yields no suggestion at all.
            if (nodeSet == null) return null;
            AdjDeclination adjDecl = AdjDeclination.fromNPHead(node);
            // Number and gender come from the original noun and are fixed for all cases. The new
            // noun therefore gets the old noun's gender slot, e.g. MAS from "Ausländer" when
            // synthesizing "Bürger".
            var number = pickNumber(node, nodeSet);
            var gender = pickGender(node);
            for (Case caze : nodeSet.possibleCases.allowed()) {
                List<String> adjForms = node.tree().treeSupport().synthesize("gut", "gut", "ADJ(:...){3}(.*)(IND|DEF|SOL)(.*)",
                                "ADJ" + ":" + caze.name() + ":" + number + ":" + gender + ":GRU" + ":" + (adjDecl == null ? ".*" : adjDecl)
                        ).stream().map(adj -> adjLemma + adj.substring(3)).toList();
                // A case for which no adjective form exists is skipped entirely, so that case gets
                // no corrector rather than a noun without its adjective.
                if (adjForms.isEmpty()) continue;
                // Only the first synthesized adjective is used; alternative declinations are
                // dropped.
                String adjForm = adjForms.get(0);
                // The source tag requires a nominative singular noun of the original gender. A
                // nounLemma whose gender differs from the matched noun can therefore fail here,
                // which triggers the bare-lemma fallback below.
                List<String> nounFormList = node.tree().treeSupport().synthesize(nounLemma, nounLemma, "SUB:NOM:SIN:" + gender,
                        "SUB:" + caze.name() + ":" + number + ":" + gender
                );
                var nounForm = !nounFormList.isEmpty() ? nounFormList.get(0) : nounLemma;
                // The noun slot is overwritten and the adjective plus a space is inserted in front
                // of it as one joined corrector, so both edits are offered together as one
                // suggestion.
                result.add(NodeCorrector.replace(node, nounForm).join(NodeCorrector.insertBefore(node, adjForm + " ")));
            }
            // Returns all per-case correctors at once; an empty list still produces a match, just
            // without suggestions.
            return match.withCorrectors(result);
        });
    }

    /**
     * Replaces the noun with an inflected nounLemma and appends a fixed prepositional phrase.
     * Example: "Autist" → "Mensch mit Autismus", and a plural dative reading aims at "Menschen mit
     * Autismus".
     */
    private static NodePattern replaceWithNounPrepPhrase(String nounLemma, String prepPhrase) {
        // Each noun corrector from getNounReplacements is joined with the insertion after the
        // node. The number of suggestions therefore equals the number of allowed cases, and none
        // remain when the agreement set is missing.
        return NodePattern.custom((node, match) ->
                match.withCorrectors(getNounReplacements(nounLemma, node).stream()
                        .map(corrector -> corrector.join(NodeCorrector.insertAfter(node, " " + prepPhrase)))
                        .toList())
        );
    }

    /**
     * Discriminatory vocabulary falls into three parts: a group of racist terms sharing
     * RACIST_TERMS_MSG, a group of stigmatizing terms sharing a message with the $_ placeholder,
     * and a run of standalone patterns whose own messages name the alternative instead of
     * attaching correctors. In the first group, "schwarzafrika" becomes "Subsahara-Afrika" through
     * the regex "schwarza(.*)", and "weißafrika" becomes "Nordafrika" through "Nord$2".
     * "schwarzzufahren" turns into "ohne gültige Fahrkarte zu fahren", while "schwarzgefahren"
     * loses "schwarz" and gets the same phrase inserted before it. "Nafri" is reported even when
     * it has a flat dependent, but then gets no suggestion because its replacements sit inside
     * andOptionally.
     */
    private static NodePattern offensiveTerms() {
        // The hyphen branch covers truncated coordinations such as "schwarz- und …afrika": the
        // first element, directly before a hyphen with a conj dependent ending in afrika(s), is
        // replaced with "Subsahara" or "Nord". The separable "fahren … schwarz" branch rewrites
        // only the particle into "ohne gültige Fahrkarte". The multi-word patterns later on use
        // reportEverythingTouched so the whole phrase is marked.
        return or(
                or(
                        N.lemma("(Neger|Nigger|Mohr)(in)?|Farbiger?")
                                .and(changeLemmaToAdjLikeNoun("schwarz")),
                        N.lemma("Schwarzmarkt").and(replaceWithAdjNounNP("illegal", "Handelsplatz")),
                        N.form("mohrenschwarz.*").correct(NodeCorrector.regexReplace("mohren(.*)", "$1")),
                        N.form("schwarzafrikas?").correct(NodeCorrector.regexReplace("schwarza(.*)", "Subsahara-A$1")),
                        N.form("wei(ß|ss)afrikas?").correct(NodeCorrector.regexReplace("wei(ß|ss)(.*)", "Nord$2")),
                        or(
                                N.form("schwarz").correct(NodeCorrector.replace("Subsahara")),
                                N.form("wei(ß|ss)").correct(NodeCorrector.replace("Nord"))
                        ).noSpaceAfter().directlyBefore(HYPHEN_NODE)
                                .withDependent("conj", N.form(".+afrikas?")),
                        N.lemmaCaseSensitive("schwarzfahren")
                                .correct(NodeCorrector.regexReplace("schwarzzu(.+)", "zu $1")
                                        .join(NodeCorrector.insertBefore("ohne gültige Fahrkarte ")))
                                .correct(NodeCorrector.regexReplace("schwarz((ge)?f.+)", "$1")
                                        .join(NodeCorrector.insertBefore("ohne gültige Fahrkarte "))),
                        N.lemma("Schwarzfahren")
                                .and(replaceWithNounPrepPhrase("Fahren", "ohne gültige Fahrkarte")),
                        N.lemma("Schwarzfahrer(in)?")
                                .and(NodePattern.custom((node, match) -> match.withCorrector(
                                        NodeCorrector.replace(node, getAdjLikeForm("reisend", node).stream().map(s -> StringTools.uppercaseFirstChar(s)).toList())
                                                .join(NodeCorrector.insertAfter(node, " ohne gültige Fahrkarte"))
                                ))),
                        N.lemmaCaseSensitive("fahren")
                                .withDependent("compound:prt|advmod",
                                        N.form("schwarz").correct(NodeCorrector.replace("ohne gültige Fahrkarte"))),
                        N.form("Kanake").correct(NodeCorrector.replace("Mensch mit Migrationshintergrund", "Mensch türkischer Herkunft")),
                        N.form("Kanaken").correct(NodeCorrector.replace("Menschen mit Migrationshintergrund", "Menschen türkischer Herkunft")),
                        N.form("Nafri").andNot(N.directlyAfter(openingQuotation))
                                .andOptionally(N.noDependents("flat")
                                        .and(replaceWithNounPrepPhrase("Mensch", "nordafrikanischer Herkunft"))
                                        .and(replaceWithNounPrepPhrase("Mensch", "aus Nordafrika"))),
                        N.form("Nafris").correct(NodeCorrector.replace("Menschen nordafrikanischer Herkunft", "Menschen aus Nordafrika"))
                ).message(RACIST_TERMS_MSG),
                or(
                        N.lemma("Behinderter?|Invalide").and(replaceWithNounPrepPhrase("Mensch", "mit Behinderung")),
                        N.lemma("Schwerbehinderter?").and(replaceWithNounPrepPhrase("Mensch", "mit schwerer Behinderung")),
                        N.form("seh(geschädigt|schwach)(e[mnsr]?)?")
                                .and(changeLemmaToAdj("sehgeschädigt", "sehbeeinträchtigt"))
                                .and(changeLemmaToAdj("sehschwach", "sehbeeinträchtigt")),
                        N.lemma("Blinde").and(replaceWithAdjNounNP("blind", "Mensch")),
                        N.lemma("Autist").and(replaceWithNounPrepPhrase("Mensch", "mit Autismus")),
                        N.lemma("Autistin").and(replaceWithNounPrepPhrase("Frau", "mit Autismus")),
                        N.lemma("Epileptiker").and(replaceWithNounPrepPhrase("Mensch", "mit Epilepsie")),
                        N.lemma("Epileptikerin").and(replaceWithNounPrepPhrase("Frau", "mit Epilepsie")),
                        N.lemma("Diabetiker").and(replaceWithNounPrepPhrase("Mensch", "mit Diabetes")),
                        N.lemma("Diabetikerin").and(replaceWithNounPrepPhrase("Frau", "mit Diabetes")),
                        N.form("Diabeteseinstellung").correct(NodeCorrector.replace("Diabetesmanagement")),
                        N.lemma("Liliputaner|Zwerg").and(replaceWithAdjNounNP("kleinwüchsig", "Mensch")),
                        N.lemma("(Liliputaner|Zwerg)in").and(replaceWithAdjNounNP("kleinwüchsig", "Frau")),
                        N.form("Mongolismus").correct(NodeCorrector.replace("Down-Syndrom")),
                        N.form("Downie").andNot(N.noDependents("det(:poss)?").label("PERSON"))
                                .and(replaceWithNounPrepPhrase("Mensch", "mit Down-Syndrom")),
                        N.lemma("Flüchtling").and(changeLemmaToAdjLikeNoun("geflüchtet")),
                        N.form("Flüchtlings.+").andNot(N.lemma(".*lager"))
                                .and(NodePattern.custom((node, match) -> {
                                    // Uses the first lemma reading only. Replacing "Flüchtling"
                                    // keeps the joining s, so "Flüchtlingsheim" becomes
                                    // "Migrationsheim". Replacing "Flüchtlings" drops it, giving
                                    // "Asylheim". Lemmas ending in lager are excluded above,
                                    // leaving those compounds to the camp patterns in
                                    // naziAssociations.
                                    var migrationLemma = node.lemmaReadings().get(0).replaceFirst("Flüchtling", "Migration");
                                    var asylLemma = node.lemmaReadings().get(0).replaceFirst("Flüchtlings", "Asyl");
                                    // Both lemma changes are attached to the same match, so each
                                    // compound gets two alternative suggestions.
                                    return match.withCorrector(ChangeLemma.to(migrationLemma).corrector(node))
                                            .withCorrector(ChangeLemma.to(asylLemma).corrector(node));
                                })),
                        N.lemma("Migrant").and(replaceWithNounPrepPhrase("Mensch", "mit Migrationshintergrund")),
                        N.lemma("Migrantin").and(replaceWithNounPrepPhrase("Frau", "mit Migrationshintergrund")),
                        N.lemma("Asylant(in)?").and(changeLemmaToAdjLikeNoun("asylsuchend")),
                        N.formCaseSensitive("Eingeborene[mnsr]").and(changeLemmaToAdjLikeNoun("indigen")),
                        N.lemma("Zigeuner(in)?").correct(NodeCorrector.replace("Sinti", "Roma"))
                                .andOptionally(Gender.isReallyPlural.correct(NodeCorrector.replace("Sinti und Roma", "Roma und Sinti"))),
                        N.lemma("Ausländer").and(replaceWithAdjNounNP("ausländisch", "Bürger")),
                        N.lemma("Ausländerin").and(replaceWithAdjNounNP("ausländisch", "Bürgerin")),
                        N.lemma("Afrikaner").and(replaceWithNounPrepPhrase("Mensch", "aus Afrika")),
                        N.lemma("Afrikanerin").and(replaceWithNounPrepPhrase("Frau", "aus Afrika")),
                        N.lemma("taubstumm|hörgeschädigt").correct(ChangeLemma.to("gehörlos")),
                        N.lemma("Taubstummer|Hörgeschädigter").and(changeLemmaToAdjLikeNoun("gehörlos")),
                        N.form("karamellfarben.*").withHead("amod", N.lemma("Haut"))
                                .and(changeLemmaToAdj("karamellfarben", "mittelbraun"))
                                .and(changeLemmaToAdj("karamellfarben", "hellbraun")),
                        N.form("schokoladenfarben.*").withHead("amod", N.lemma("Haut"))
                                .and(changeLemmaToAdj("schokoladenfarben", "dunkelbraun")),
                        N.lemma("schokoladenhäutig").and(changeLemmaToAdj("schokoladenhäutig", "dunkelbraunhäutig")),
                        N.form("trotz").withHead("case", N.lemma("Behinderung|Krankheit"))
                                .correct(NodeCorrector.replace("mit")),
                        N.lemma("merzen").withDependent("compound:prt",
                                        N.form("aus").markAs("Particle"))
                                .correct(ChangeLemma.to("entfernen").join(
                                        NodeCorrector.replace(NodePointer.marked("Particle"), ""))
                                ),
                        N.lemma("Entwicklungsland").and(replaceWithNounPrepPhrase("Land", "des globalen Südens")),
                        N.lemma("asozial").correct(ChangeLemma.to("unsozial")),
                        N.formCaseSensitive("Asoziale[rnsm]").and(replaceWithAdjNounNP("unsozial", "Mensch")),
                        N.formCaseSensitive("assi").correct(NodeCorrector.replace("unsozial")),
                        N.form("Assi").and(replaceWithAdjNounNP("unsozial", "Mensch")),
                        N.lemma("Kanaille").andNot(N.directlyBefore(N.form("Don"))),
                        N.lemma("Gutmensch").correct(LemmaChanges.changeSameGenderNounLemma("Weltverbesserer"))
                                .correct(LemmaChanges.changeSameGenderNounLemma("Wohltäter"))
                ).message("Das Wort „$_“ kann als negativ empfunden werden"),
                N.lemma("Welt").withDependent("amod", N.form("dritt.+")).reportEverythingTouched()
                        .message("Dieser Ausdruck kann als negativ empfunden werden. Ersetzen Sie ihn durch „Globaler Süden“."),
                N.lemma("Abendland").message("Das Wort „$_“ kann als negativ empfunden werden. Ersetzen Sie es durch „Westen“ oder „Globaler Norden“."),
                N.lemma("Morgenland").message("Das Wort „$_“ kann als negativ empfunden werden. Ersetzen Sie es durch „Osten“ oder „Orient“."),
                N.lemma("Fernost(en)?").message("Das Wort „$_“ kann als negativ empfunden werden. Ersetzen Sie es durch „Ostasien“ oder „Südasien“."),
                N.lemma("Ost(en)?").withDependent("amod", N.form("fern.+")).reportEverythingTouched()
                        .message("Dieser Ausdruck kann als negativ empfunden werden. Ersetzen Sie ihn durch „Ostasien“ oder „Südasien“."),
                N.form("peter").withDependent("amod", N.form("schwarz.+"))
                        .withHead(N.lemma("zus(chieben|pielen)")).reportEverythingTouched()
                        .message("Dieser Ausdruck kann als rassistisch empfunden werden. Ersetzen Sie ihn durch „jemanden verantwortlich machen“ oder „die Verantwortung für etwas/die Schuld an etwas jemand anderem zuweisen“."),
                N.lemma("Indianer").message("Das Wort „$_“ kann als negativ empfunden werden. Ersetzen Sie es durch „die indigene Bevölkerung Amerikas“ oder „First Nations“."),
                N.lemma("Eskimo").message("Das Wort „$_“ kann als negativ empfunden werden. Ersetzen Sie es durch einen spezifischeren Namen (bzw. „Inuit“, „Yupik“, usw.)."),
                N.form("Almans?").message("Das Wort „$_“ kann als negativ empfunden werden. Ersetzen Sie es durch „stereotypisch Deutsch“."),
                N.lemma("leiden").withDependent("obl|iobj", N.lemma("Behinderung|Diabetes|Epilepsie|Autismus")
                                .withDependent("case", N.form("an|unter")))
                        .message("Dieser Ausdruck kann als negativ empfunden werden. Ersetzen Sie ihn durch „mit einer Behinderung leben“."),
                N.lemma("Überfremdung")
                        .message("Dieser Ausdruck kann als rassistisch empfunden werden. Ersetzen Sie ihn z.\u00a0B. durch „Einflussnahme auf“, „kulturelle Veränderung“, „Diversitätszuwachs“."),
                N.lemma("überfremden")
                        .message("Dieser Ausdruck kann als rassistisch empfunden werden. Ersetzen Sie ihn z.\u00a0B. durch „eine starke Zunahme an Vielfalt erfahren“"),
                N.lemma("Menschenmasse").markAs("Noun").withDependent("amod", N.lemma("fremd"))
                        .message("Verwenden Sie keine rassistischen Ausdrücke. Verwenden Sie stattdessen z.\u00a0B. „Gruppe von Zuwanderern“ oder „neue Bevölkerungsgruppen“"),
                N.form("ver(neger|kanaker)(e|st|t|(e)?n|ung)")
                        .message("Verwenden Sie keine rassistischen Ausdrücke. Verwenden Sie stattdessen z.\u00a0B. „zu einer vielfältigeren und inklusiveren Gesellschaft werden“")
        );
    }

    /**
     * Colloquial r-forms of directional adverbs and particles such as "ran", "rum", "raus",
     * "rein", "rüber", including whole verbs built on them. Results are discarded when the word
     * follows an apostrophe or hyphen-like token with no space between, when its phrase starts
     * with a glued hyphen-like token, or when the node carries any entity label.
     */
    private static NodePattern rAdverbs() {
        // The noLemmaCaseSensitive list removes real verbs that merely begin with r plus
        // an/um/unter, such as rennen or rangieren, and lemmas starting with Rang or Rand. Verbs
        // get "he" prefixed: "rankommen" → "herankommen", "runterfallen" → "herunterfallen".
        // Nominalized infinitives take "Her": "Rankommen" → "Herankommen". For the
        // auf/aus/ein/über group both a her- and a hin- variant are offered, e.g. "rausgehen" →
        // "herausgehen" or "hinausgehen".
        return or(
                N.form("r(an|um|unter).+")
                        .noLemmaCaseSensitive("r(angehen|anhängen|anklotzen|andalieren|angeln|angieren|anken|anzen|ennen|ingen|innen|umoren|umpeln|umsen|umpfheben|unterhauen|unterholen|anmachen)|Ran[gd].+")
                        .andOr(
                                or(
                                        N.pos("VER.*"),
                                        upperCase.and(CommonPatterns.lowercasedHasPos("VER.*"))
                                ).correct(NodeCorrector.regexReplace("(.+)", "he$1")),
                                N.pos("SUB.*INF").correct(NodeCorrector.regexReplace("r(.+)", "Her$1"))
                        ),
                N.form("r(auf|aus|ein|(ü|ue)ber).+")
                        .noLemma("r(aufen|auschen|überkippen|einreden|einigen|ausschlüpfen)")
                        .andOr(
                                or(
                                        N.pos("VER.*"),
                                        upperCase.and(CommonPatterns.lowercasedHasPos("VER.*"))
                                ).correct(NodeCorrector.regexReplace("(.+)", "he$1"))
                                        .correct(NodeCorrector.regexReplace("(?i)r(.+)", "hin$1")),
                                N.pos("SUB.*INF").correct(NodeCorrector.regexReplace("r(.+)", "Her$1"))
                                        .correct(NodeCorrector.regexReplace("r(.+)", "Hin$1"))
                        ),
                N.form("rum").withHeadRelation("advmod|compound:prt")
                        .correct(NodeCorrector.replace("herum")),
                N.lemma("runterhauen").directlyAfter(N.form("eine").markAs("Eine"))
                        .correct(LemmaChanges.changeOwnVerbLemma("ohrfeigen")
                                .join(NodeCorrector.replace(NodePointer.marked("Eine"), ""))),
                N.lemma("rüberkippen").correct(LemmaChanges.changeOwnVerbLemma("verschütten")),
                N.lemma("reinreden")
                        .andOptionally(N.withDependent("aux", N.lemma("haben").markAs("HabenAux")))
                        .and((node, match) -> {
                            // "reinreden" becomes "ins Wort fallen". The verb lemma is changed to
                            // fallen, and the phrase "ins Wort " is inserted in front of the verb
                            // node.
                            NodeCorrector corrector = LemmaChanges.changeOwnVerbLemma("fallen").corrector(node);
                            // The haben auxiliary is optional in the pattern, so findMarkedNode
                            // may return null here; only a perfect tense carries it.
                            Node habenAux = match.findMarkedNode("HabenAux");
                            if (habenAux != null) {
                                // "ins Wort fallen" forms its perfect with sein, so a present
                                // haben auxiliary is switched as well: "hat ihm reingeredet" aims
                                // at "ist ihm ins Wort gefallen". Without this the suggestion
                                // would keep "hat".
                                corrector = corrector.join(LemmaChanges.changeOwnVerbLemma("sein").corrector(habenAux));
                            }
                            // The lemma change, optional auxiliary change and insertion are joined
                            // into one corrector, so they apply together as a single suggestion.
                            return match.withCorrector(corrector.join(NodeCorrector.insertBefore(node, "ins Wort ")));
                        })
        ).andNot(N.noSpaceBefore().directlyAfter(or(apos, HYPHEN_LIKE_NODE)))
                .andNot(N.withPhraseStart(HYPHEN_LIKE_NODE.noSpaceBefore()))
                .noLabel(".*")
                .message(COLLOQUIAL_SPEECH_MSG);
    }

    /**
     * Reports "erstmal" and the split "erst mal" used as an adverbial modifier and offers
     * "zunächst" and "vorerst".
     */
    private static NodePattern erstmal() {
        // LastNode marks the final token of the expression: the single "erstmal" node itself, or
        // "mal" in the two-word form, which must have no determiner dependent. The replacement
        // runs from the anchor to LastNode, so "erst mal" collapses into one word.
        return or(
                N.form("erstmal").markAs("LastNode"),
                N.form("erst").directlyBefore(
                        N.form("mal").noDependents("det(:poss)?").markAs("LastNode")
                )
        )
                .withHeadRelation("advmod")
                .correct(replaceNodes(NodePointer.anchor(), NodePointer.marked("LastNode"),
                        m -> List.of("zunächst", "vorerst")))
                .message(COLLOQUIAL_SPEECH_MSG);
    }

    /**
     * Rewrites "vorbeikommen" as "zu Besuch kommen" or plain "kommen", turning a "bei/beim" phrase
     * into "zu/zum". It handles both the joined verb and the separated particle, and skips
     * sentences where da, dort or hier modifies the verb.
     */
    private static NodePattern vorbeikommen() {
        // Shared correctors reused by several branches: insert "zu Besuch " before the verb, strip
        // the "vorbei" prefix from a joined form, and change the preposition marked Bei. The last
        // removes the separated particle or rewrites it to "zu Besuch".
        NodeCorrector.Relative insertZuBesuch = NodeCorrector.insertBefore("zu Besuch ");
        NodeCorrector.Relative vorbeikommenToKommen = NodeCorrector.regexReplace("vorbei(.*)", "$1");
        // "bei(m?)" keeps the optional m, so "bei" → "zu" and "beim" → "zum".
        NodeCorrector.Relative beiToZu = NodeCorrector.regexReplace(NodePointer.marked("Bei"), "bei(m?)", "zu$1");
        NodeCorrector.Relative vorbeiToZuBesuchOrRemove = NodeCorrector.replace(NodePointer.marked("Vorbei"), "zu Besuch", "");

        // Only matches when the anchor itself is a joined "vorbei…" form. For a separated "kommt …
        // vorbei" the anchor fails this test, and the andOr falls through to the branch that edits
        // the marked particle instead.
        NodePattern vorbei = N.form("vorbei.*");
        // Object-like relations. In the first branch any of them may carry the "bei" case marker;
        // in the second the verb must have none of them.
        String object = "i?obj|obl|nmod";

        // First branch: a bei-phrase and no object with an accusative preposition. "beim Freund
        // vorbeikommen" → "zum Freund zu Besuch kommen" or "zum Freund kommen", and "kommt bei mir
        // vorbei" → "kommt zu mir zu Besuch" or "kommt zu mir". Second branch, with no object at
        // all: the same rewrites without touching a preposition.
        return or(
                N.lemma("vorbeikommen"),
                N.lemma("kommen").withDependent("compound:prt", N.form("vorbei").markAs("Vorbei"))
        ).andOr(
                N.withDependent(
                                "nsubj(:pass)?|i?obj|obl|nmod|compound",
                                N.withDependent("case", N.form("beim?").markAs("Bei"))
                        ).and(N.noDependents(object, N.withDependent("case", N.pos(".*AKK"))))
                        .andOr(
                                vorbei
                                        .correct(insertZuBesuch.join(vorbeikommenToKommen).join(beiToZu))
                                        .correct(vorbeikommenToKommen.join(beiToZu)),
                                N.correct(vorbeiToZuBesuchOrRemove.join(beiToZu))
                        ),
                N.noDependents(object)
                        .andOr(
                                vorbei
                                        .correct(insertZuBesuch.join(vorbeikommenToKommen))
                                        .correct(vorbeikommenToKommen),
                                N.correct(vorbeiToZuBesuchOrRemove)
                        )
        )
                .noDependents("advmod", N.form("da|dort|hier"))
                .message(COLLOQUIAL_SPEECH_MSG);
    }

    /**
     * Replaces "würde + infinitive" of sein, haben, können, werden, müssen or wollen with the
     * synthetic subjunctive, e.g. "würde froh sein" → "wäre froh".
     */
    private static NodePattern wuerdeAuxInf() {
        // Clause-level relations used twice: to find the clauses where the finite verb must move,
        // and to exclude main-clause uses whose root has no such clause dependent.
        String clause = "ccomp|csubj|a(dv)?cl|parataxis";
        // Holds when "würde" stands directly before its head and that head lies in a subordinate
        // or embedded clause with several auxiliaries. In that word order the new finite form has
        // to stay at the verb's position rather than at the position of "würde".
        NodePattern needInversion = N.withHead(
                N.withHeadRelation(clause).and(severalDependents("aux(:pass)?"))
        ).directlyBeforeHead();
        // Sentences containing a lemma ending in verlauf, or a past-tense "drohen", are skipped
        // entirely by the inSentenceWith exclusion further down.
        NodePattern futureInThePastIndicator = or(N.lemma(".*verlauf"), N.lemma("drohen").pos("VER:.*:PRT.*"));
        // "würde.*" also covers "würden", "würdest" and "würdet". The Verb mark is set in both
        // branches of the or, either on the head itself or on its copula/auxiliary, so the lambda
        // below can rely on getMarkedNode. Further exclusions: phrase-initial "würde", a quoted
        // head, a root head without clause dependents that is not an adjective, and heads modified
        // by bald, nie, je or dann.
        return N.form("würde.*")
                .withHead("aux", or(
                        N.form("sein|haben|können|werden|müssen|wollen").markAs("Verb"),
                        N.withDependent("cop|aux(:pass)?",
                                N.form("sein|haben|können|werden|müssen|wollen").markAs("Verb"))
                ).andNot(headInQuotes))
                .andNot(firstInPhraseAfterCommasOrConj)
                .andNot(N.withHead(ROOT.noDependents(clause).noPos("ADJ.*")))
                .andNot(N.withHead(N.withDependent("advmod", N.form("bald|nie|je|dann"))))
                .andNot(N.inSentenceWith(futureInThePastIndicator))
                .and((node, match) -> {
                    // Only the first lemma reading of the marked verb decides the replacement.
                    Node verb = match.getMarkedNode("Verb");
                    var newLemma = verb.lemmaReadings().get(0);
                    // Any lemma other than the first five falls to "wollte", which the form list
                    // above restricts to wollen. A "werden" infinitive maps back to "würde", so
                    // the suggestion just drops the infinitive.
                    var replacement = newLemma.equals("sein") ? "wäre"
                            : newLemma.equals("haben") ? "hätte"
                            : newLemma.equals("können") ? "könnte"
                            : newLemma.equals("werden") ? "würde"
                            : newLemma.equals("müssen") ? "müsste" : "wollte";
                    // The person/number ending after "würde" is carried over: "würden sein" →
                    // "wären", "würdest haben" → "hättest", "würdet können" → "könntet".
                    var newVerb = node.form().replaceFirst("würde(.*)", replacement + "$1");
                    // The message quotes the chosen replacement and the lowercased infinitive,
                    // e.g. "„wäre“ anstelle von „würde sein“".
                    var message = "Es ist bevorzugt, „" + replacement + "“ anstelle von „würde " + verb.lowForm() + "“ zu verwenden";
                    // Without inversion the new form replaces "würde" and the infinitive is
                    // emptied: "sie würde froh sein" → "sie wäre froh". With inversion "würde" is
                    // emptied and the infinitive slot receives the finite form.
                    var corrector = needInversion.matches(node)
                            ? NodeCorrector.replace(node, "").join(NodeCorrector.replace(verb, newVerb))
                            : NodeCorrector.replace(node, newVerb).join(NodeCorrector.replace(verb, ""));
                    return match.withCorrector(corrector).withMessage(message);
                });
    }

    /**
     * Suggests a single stronger adjective or adverb for "sehr + adjective/adverb", drawing on a
     * word list that maps a lemma to its replacements.
     */
    private static NodePattern sehrRule() {
        // The resource is read and turned into a multi-value map every time this pattern is built,
        // i.e. on each call of rules(). Each lemma key can hold several replacement words.
        Map<String, List<String>> map = WordSet.multiValueMap(
                WordSet.loadLines("de/sehr_rule.txt")
        );
        // "sehr" must not follow "nicht", must precede its head directly, and must modify an
        // adjective or adverb that is not solely comparative and is not an amod of a …kenntnis
        // lemma. A quoted pair such as „sehr gut“ is skipped: opening quote directly before,
        // closing quote two tokens on.
        return N.form("sehr").andNot(N.directlyAfter(N.form("nicht")))
                .directlyBeforeHead().withHead("advmod", N.pos("AD[JV].*").andNot(N.onlyPos(".*KOM.*")).markAs("Adj")
                        .andNot(N.withHead("amod", N.lemma(".*kenntnis"))))
                .andNot(N.directlyAfter(openingQuotation).withNeighbor(2, closingQuotation))
                .message("Anstelle von „sehr $Adj“ könnte ein spezifischeres Wort verwendet werden")
                .and((sehr, match) -> {
                    // The Adj mark is always set because the head constraint above marks it.
                    Node adj = match.getMarkedNode("Adj");
                    // The ending is whatever remains after removing the lemma from the lowercase
                    // form: "warmen" with lemma "warm" leaves "en", and a suggestion "heiß"
                    // becomes "heißen". For an uninflected form the ending is empty.
                    String end = adj.lowForm().replace(adj.lemmaReadings().get(0), "");
                    List<String> suggestions = map.get(adj.lemmaReadings().get(0));
                    // Lemmas absent from the list produce no match, so the message is shown only
                    // when at least one replacement exists.
                    if (suggestions == null)
                        return null;
                    // One corrector per suggestion, each replacing the span from "sehr" through
                    // the adjective with the suggested word plus the carried-over ending.
                    List<NodeCorrector> correctors = StreamEx.of(suggestions).map(s -> replaceNodes(sehr, adj, s + end)).toList();
                    return match.withCorrectors(correctors)
                            .withActions(ActionSuggestion.REPHRASE);
                });
    }

    /**
     * Matches a word directly followed by an apostrophe written without a preceding space. The
     * apostrophe is pulled into the report and replaced by s, e.g. "trink'" with s = "e" becomes
     * "trinke".
     */
    private static NodePattern directBeforeAposReplace(String s) {
        return N.directlyBefore(apos.noSpaceBefore().includeIntoReport().correct(NodeCorrector.replace(s)));
    }

    /**
     * Reports verb forms that have lost their final e, as in "ich trink'", "ich hätt" or "ich
     * möcht", and appends or restores the e.
     */
    private static NodePattern contractionVerb() {
        // Forms that are both first- and third-person singular present tense are ambiguous, so
        // they are excluded rather than guessed at.
        NodePattern sameForm13SgPraes = N.pos("VER(:MOD)?:1:SIN:PRÄ.*").pos("VER(:MOD)?:3:SIN:PRÄ.*");
        // Commas glued to the next token are counted as quotation-like along with real quotation
        // marks.
        NodePattern anyQuotationLike = or(anyQuotation, comma.noSpaceAfter());
        // an odd number of quotation-like tokens before the word means a quotation is still open
        NodePattern hasOpeningQuoteBehind = custom(n -> n.back().skip(2).filter(i -> anyQuotationLike.matches(i)).count() % 2 != 0);
        // Two ways in. A clause-level verb with a subject qualifies when it is singular
        // imperative, second person plural, or a first person singular present/Konjunktiv II form
        // with the bare subject "ich"; or a third person singular present form directly before an
        // apostrophe outside an open quotation; or a third person singular Konjunktiv II form.
        // These must not end in e, be ambiguous, be adjectives or be particles. Otherwise one of
        // the listed truncated stems qualifies. Then no clause dependent may sit between subject
        // and verb, and no auxiliary or copula may depend on the verb. replacementProduces
        // additionally requires that appending e yields a real first/third singular present or
        // Konjunktiv II verb form. Correction order: an existing apostrophe is replaced by E for
        // upperCase forms or by e otherwise; without an apostrophe the letter is appended.
        return GermanTreePatterns.hasSubject()
                .andOr(
                        possiblyConj(N.withHeadRelation("aux|cop|aux:pass|root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
                        .andOr(
                                N.pos(".*(IMP:SIN|2:PLU:PR[ÄT]|1:SIN:(PRÄ|KJ2)).*").and(markedNodeMatches("Subj", N.form("ich").noDependents("conj"))),
                                N.pos("VER:3:SIN:PRÄ.*").directlyBefore(apos.noSpaceBefore()).andNot(hasOpeningQuoteBehind),
                                N.pos("VER:3:SIN:KJ2.*")
                        ).noForm(".*e").andNot(sameForm13SgPraes).noPos("ADJ.*").noHeadRelation("compound:prt"),
                        N.form("zweifl|wechsl|bastl|handl|klingl|bettl|samml|lächl|kribbl|trödl|schwindl|schaukl|bündl|grübl|rätsl|wedl|möcht|fänd|hätt")
                )
                .markAs("Verb")
                .andNot(N.withDependent("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis",
                        N.between("Subj", "Verb")))
                .noDependents("aux(:pass)?|cop").includeIntoReport()
                .andNot(afterOpeningApos)
                .andNot(N.directlyAfter(apos))
                .message(CONTRACTION_MSG)
                .and(CommonPatterns.replacementProduces("(.+)", "$1e", "VER(:MOD)?:[13]:SIN:(PRÄ|KJ2).*"))
                .andOr(
                        upperCase.and(directBeforeAposReplace("E")),
                        directBeforeAposReplace("e"),
                        upperCase.correct(NodeCorrector.insertAfter("E")),
                        N.correct(NodeCorrector.insertAfter("e"))
                );
    }

    /**
     * Handles the anglicism "Sinn machen". Three lambdas each add their own suggestions: one with
     * "ergeben", one turning the phrase into "sein + sinnvoll/sinnlos", and one with "stiften".
     */
    private static NodePattern sinnMachen() {
        // Optional Konjunktiv auxiliary "würde" of "machen". Lemma werden with a KJ tag, minus
        // readings that accidentalAuxKonjunktiv flags, is marked Wuerde so the lambdas can
        // restructure the verb group.
        NodePattern withWuerdeKonjunktiv = N.withDependent("aux",
                N.lemma("werden").pos(".*KJ.*")
                        .andNot(LemmaChanges.accidentalAuxKonjunktiv)
                        .markAs("Wuerde")
        );
        // "Sinn" must be the object of a verb-tagged "machen". Optional determiners keinen, einen
        // and mehr, the modifier viel, the negation nicht and a haben auxiliary are marked for the
        // lambdas; any of them may be absent, hence findMarkedNode with null checks.
        return N.form("Sinn").includeIntoReport().markAs("Sinn")
                .withOptionalDependent("det|nmod", N.form("keinen").markAs("Keinen"))
                .withOptionalDependent("det", N.form("einen").markAs("Einen"))
                .withOptionalDependent("det", N.form("mehr").markAs("Mehr"))
                .withOptionalDependent("amod", N.form("viel").markAs("Viel"))
                .withHead("obj", N.pos(".*VER.*").lemma("machen").includeIntoReport()
                        .withOptionalDependent("advmod", N.form("nicht").markAs("Nicht"))
                        .withOptionalDependent("aux", N.lemma("haben").markAs("Haben"))
                        .andOptionally(withWuerdeKonjunktiv)
                        .and(NodePattern.custom((machen, match) -> {
                            // Builds the "ergeben" suggestions. The plain case changes the lemma
                            // of "machen" itself: "macht Sinn" → "ergibt Sinn".
                            Node wuerde = match.findMarkedNode("Wuerde");
                            if (wuerde != null) {
                                Node haben = match.findMarkedNode("Haben");
                                if (haben != null) {
                                    // "würde … gemacht haben" puts ergeben in place of the haben
                                    // infinitive, removes the participle, and changes "würde" to a
                                    // haben form. The auxiliary chain thus becomes "hätte …
                                    // ergeben", and this is the only suggestion in that case.
                                    return match.withCorrector(
                                            LemmaChanges.changeOwnVerbLemma("ergeben").corrector(haben)
                                                    .join(NodeCorrector.removeNode(machen))
                                                    .join(LemmaChanges.changeOwnVerbLemma("haben").corrector(wuerde))
                                    );
                                } else {
                                    // Without haben, "würde" itself becomes a form of ergeben and
                                    // "machen" is removed, e.g. aiming at "ergäbe Sinn". Control
                                    // then falls through, so the plain "würde Sinn ergeben"
                                    // variant is added as a second suggestion.
                                    match = match.withCorrector(
                                            LemmaChanges.changeOwnVerbLemma("ergeben").corrector(wuerde)
                                                    .join(NodeCorrector.removeNode(machen))
                                    );
                                }
                            }
                            // from("machen") ties the lemma change to the machen reading of the
                            // node.
                            return match.withCorrector(LemmaChanges.changeOwnVerbLemma("ergeben").from("machen").corrector(machen));
                        }))
                        .and((machen, match) -> {
                            // The Sinn mark is always set because the anchor carries it.
                            Node sinn = match.getMarkedNode("Sinn");
                            Node keinen = match.findMarkedNode("Keinen");
                            Node einen = match.findMarkedNode("Einen");
                            Node mehr = match.findMarkedNode("Mehr");
                            Node viel = match.findMarkedNode("Viel");
                            Node haben = match.findMarkedNode("Haben");
                            Node wuerde = match.findMarkedNode("Wuerde");
                            Node nicht = match.findMarkedNode("Nicht");
                            NodeCorrector toSein;
                            // toSein holds the verb part of the "sein" rewrite. With "würde", the
                            // auxiliary becomes a sein form and "machen" disappears; a haben
                            // auxiliary is replaced by "gewesen", so "würde Sinn gemacht haben"
                            // aims at "wäre sinnvoll gewesen".
                            if (wuerde != null) {
                                toSein = LemmaChanges.changeOwnVerbLemma("sein").corrector(wuerde).join(
                                        NodeCorrector.removeNode(machen)
                                );
                                if (haben != null) {
                                    toSein = toSein.join(NodeCorrector.replace(haben, "gewesen"));
                                }
                            } else {
                                // Without "würde", machen itself becomes sein and a haben
                                // auxiliary becomes sein too, since "sinnvoll sein" forms its
                                // perfect with sein: "hat Sinn gemacht" aims at "ist sinnvoll
                                // gewesen".
                                toSein = LemmaChanges.changeOwnVerbLemma("sein").from("machen").corrector(machen);
                                if (haben != null) {
                                    toSein = toSein.join(LemmaChanges.changeOwnVerbLemma("sein").from("haben").corrector(haben));
                                }
                            }

                            // Questions (a question-mark punct dependent) and conditionals keep a
                            // "nicht" in place, because there the negation is rhetorical or part
                            // of the condition rather than a denial of sense.
                            NodePattern condOrQuest = or(
                                    N.withDependent("punct", N.form("\\?")),
                                    LemmaChanges.inConditional
                            );
                            // Negation is folded into the adjective when "keinen" is present, or
                            // when "nicht" stands directly before "Sinn" outside questions and
                            // conditionals. "macht keinen Sinn" → "ist sinnlos" or "ist nicht
                            // sinnvoll", with the original negator removed in both.
                            if (keinen != null || (nicht != null && nicht.nextNode() == sinn && !condOrQuest.matches(machen))) {
                                NodeCorrector removeNegation = NodeCorrector.removeNode(keinen != null ? keinen : nicht);
                                NodeCorrector toSinnlos = NodeCorrector.replace(sinn, "sinnlos").join(removeNegation);
                                NodeCorrector toNichtSinnvoll = NodeCorrector.replace(sinn, "nicht sinnvoll").join(removeNegation);
                                return match.withCorrector(toSein.join(toSinnlos)).withCorrector(toSein.join(toNichtSinnvoll));
                            }
                            // "mehr Sinn" becomes the comparative "sinnvoller" with "mehr"
                            // removed. Otherwise "Sinn" becomes "sinnvoll", an "einen" is dropped
                            // and "viel" becomes "besonders": "macht viel Sinn" → "ist besonders
                            // sinnvoll". Absent markers pass null to join.
                            var toSinnvoll = mehr != null
                                    ? NodeCorrector.replace(sinn, "sinnvoller").join(NodeCorrector.removeNode(mehr))
                                    : NodeCorrector.replace(sinn, "sinnvoll")
                                    .join(einen != null ? NodeCorrector.removeNode(einen) : null)
                                    .join(viel != null ? NodeCorrector.replace(viel, "besonders") : null);
                            return match.withCorrector(toSein.join(toSinnvoll));
                        })
                        .and((machen, match) -> {
                            // Builds the "stiften" suggestions, mirroring the ergeben lambda. With
                            // "würde" and "haben", the participle takes the stiften lemma, haben
                            // is removed and "würde" becomes a haben form, aiming at "hätte Sinn
                            // gestiftet".
                            Node wuerde = match.findMarkedNode("Wuerde");
                            if (wuerde != null) {
                                Node haben = match.findMarkedNode("Haben");
                                if (haben != null) {
                                    return match.withCorrector(
                                            LemmaChanges.changeOwnVerbLemma("stiften").corrector(machen)
                                                    .join(NodeCorrector.removeNode(haben))
                                                    .join(LemmaChanges.changeOwnVerbLemma("haben").corrector(wuerde))
                                    );
                                } else if (LemmaChanges.inConditional.matches(machen)) {
                                    // Unlike the ergeben variant, "würde" is replaced by a stiften
                                    // form only inside a conditional. Outside one, only the plain
                                    // lemma change below applies.
                                    match = match.withCorrector(
                                            LemmaChanges.changeOwnVerbLemma("stiften").corrector(wuerde)
                                                    .join(NodeCorrector.removeNode(machen))
                                    );
                                }
                            }
                            // Plain case: "macht Sinn" → "stiftet Sinn". Reached also after the
                            // conditional rewrite above, giving a second suggestion.
                            return match.withCorrector(LemmaChanges.changeOwnVerbLemma("stiften").from("machen").corrector(machen));
                        })
        ).andNot(N.inFormSequence(0, "sinn", "machen").directlyAfter(openingQuotation)
                .withNeighbor(2, closingQuotation))
                .message(SINN_MACHEN_MSG);
    }

    /**
     * Vocabulary and phrases with NS-era associations, in groups that each share one message:
     * inappropriate comparisons, words with replacements, fixed phrases, terms acceptable only in
     * technical contexts, "Blut und Boden", historically burdened race terms, "Anschluss" in
     * political use, and camp terms for refugees. Several branches skip words directly after an
     * opening quotation mark, where the term is being quoted rather than used.
     */
    private static NodePattern naziAssociations() {
        // Shared sub-patterns: the adjective "politisch" for the Anschluss checks, a compound
        // whose dependent sits directly before punctuation (hyphenated compounds), and verbs not
        // tagged EIZ, so that forms tagged EIZ get the separate "zu …" replacement.
        NodePattern politisch = N.lemma("politisch");
        NodePattern compoundWithPunctBefore = N.withDependent("compound", N.directlyBefore(PUNCT));
        NodePattern verbNoPosEIZ = N.pos("VER.*").noPos(".*EIZ.*");
        // Gestapo compounds such as those with Lager, Bundes, Stasi, Westzonen or Heimat are
        // excluded. "inFormSequence(3, …)" anchors on the fourth word, "Konzentrationslager" or
        // "KZ". In the camp branch the optional Kinder… correction adds "Kinderferienlager"
        // alongside "Ferienlager" and "Feriencamp". "Fremdarbeiter" is skipped for the CH variant.
        // "bis zur Vergasung" replaces the span from two tokens before the anchor through the
        // anchor. The freimachen branch offers "befreien" with the particle removed, or "Freiheit
        // schaffen". "Volksgemeinschaft" drops its first five characters and is recapitalized,
        // giving "Gemeinschaft". In the gleichschalten group, the final bare N branch keeps forms
        // matched by no other branch reported without a suggestion. "Lager für Flüchtlinge"
        // becomes one compound by changing the anchor and emptying the two following tokens.
        return or(
                or(
                        N.form(".*(holocaust|gestapo)").lemma(".*(holocaust|gestapo)")
                                .andOr(
                                        compoundWithPunctBefore,
                                        N.directlyAfter(noSpaceHyphen),
                                        N.noLemma("Holocaust|Gestapo")
                                ).noLemma("(Lager|Bundes|Stasi|Westzonen|Heimat)gestapo"),
                        N.inFormSequence(0, "Gestapo", "-", "Methoden?"),
                        N.lemma("Gestapomethode"),
                        N.inFormSequence(3, "wie", "in", "einem", "Konzentrationslager|KZ")
                ).message("Vermeiden Sie unangemessene Vergleiche und NS-Zeit-Assoziationen"),
                or(
                        N.lemma("Brausebad").andNot(N.directlyAfter(openingQuotation))
                                .correct(LemmaChanges.changeSameGenderNounLemma("Duschbad")),
                        not(N.directlyAfter(openingQuotation)).andOr(
                                N.lemma("(Kinder|Erholungs)lager")
                                        .andOptionally(
                                                N.lemma("Kinder.*")
                                                        .correct(LemmaChanges.changeSameGenderNounLemma("Kinderferienlager"))
                                        )
                                        .correct(LemmaChanges.changeSameGenderNounLemma("Ferienlager"))
                                        .correct(LemmaChanges.changeSameGenderNounLemma("Feriencamp")),
                                N.lemma("Jugendlager")
                                        .correct(LemmaChanges.changeSameGenderNounLemma("Jugendcamp"))
                                        .and(replaceWithNounPrepPhrase("Ferienlager", "für Jugendliche")),
                                N.lemma("Integrationslager")
                                        .correct(LemmaChanges.changeSameGenderNounLemma("Integrationscamp"))
                                        .correct(LemmaChanges.changeSameGenderNounLemma("Integrationsprogramm"))
                                        .and(replaceWithAdjNounNP("sozial", "Integrationsprojekt")),
                                N.lemma("Überlebenslager")
                                        .correct(LemmaChanges.changeSameGenderNounLemma("Wildnistraining"))
                        ),
                        N.lemma("Sonderbehandlung").and(replaceWithAdjNounNP("besonder", "Behandlung")),
                        N.lemma("Endlösung").and(replaceWithAdjNounNP("endgültig", "Lösung")),
                        N.lemma("Fremdarbeiter(in)?")
                                .andNot(GermanParameters.VARIANT.withValue("CH"))
                                .andOr(
                                        N.lemma(".*in").correct(LemmaChanges.changeSameGenderNounLemma("Gastarbeiterin")),
                                        N.correct(LemmaChanges.changeSameGenderNounLemma("Gastarbeiter"))
                                ),
                        N.lemma("Mischehe").andNot(N.directlyAfter(openingQuotation))
                                .and(replaceWithAdjNounNP("interkonfessionell", "Partnerschaft"))
                                .and(replaceWithNounPrepPhrase("Partnerschaft", "aus unterschiedlichen Kulturen")),
                        N.lemma("ausrott(en|ung)")
                                .andOr(
                                        N.lemma("Ausrottung").correct(LemmaChanges.changeSameGenderNounLemma("Dezimierung")),
                                        N.lemma("Ausrotten").pos("SUB.*").correct(LemmaChanges.changeSameGenderNounLemma("Dezimieren")),
                                        verbNoPosEIZ.noPos("SUB.*").correct(ChangeLemma.to("dezimieren")),
                                        N.pos("VER:EIZ.*").correct(NodeCorrector.replace("zu dezimieren"))
                                ),
                        N.lemma("[aA]usmerzen")
                                .andOr(
                                        N.lemma("Ausmerzen").pos("SUB.*")
                                                .correct(NodeCorrector.replace("Eliminieren", "Entfernen", "Beseitigen")),
                                        verbNoPosEIZ.noPos("SUB.*").correct(ChangeLemma.to("entfernen")),
                                        N.pos("VER:EIZ.*").correct(NodeCorrector.replace("zu entfernen"))
                                ),
                        N.form("Ausmerzung").correct(NodeCorrector.replace("Eliminierung", "Entfernung", "Beseitigung")),
                        N.lemma("artfremd").and(changeLemmaToAdj("artfremd", "andersartig")),
                        N.form("artecht(e[rnms])?")
                                .and(changeLemmaToAdj("artecht", "arttypisch"))
                                .and(changeLemmaToAdj("artecht", "sortenrein")),
                        N.lemma("entart(ung|e[tn])"),
                        N.lemma("Machtergreifung|Achsenmacht|Westachse")
                ).message("Das Wort „$_“ birgt wegen seiner NS-Zeit-Assoziationen negative Konnotationen"),
                or(
                        N.lemmaCaseSensitive("machen")
                                .withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound")
                                .withDependent("xcomp|compound:prt",
                                        N.form("frei").markAs("Frei"))
                                .correct(LemmaChanges.changeOwnVerbLemma("befreien")
                                        .join(NodeCorrector.replace(NodePointer.marked("Frei"), ""))
                                )
                                .correct(LemmaChanges.changeOwnVerbLemma("schaffen")
                                        .join(NodeCorrector.replace(NodePointer.marked("Frei"), "Freiheit"))
                                ),
                        N.inFormSequence(2, "bis", "zu[mr]", "Vergas(en|ung)")
                                .andNot(N.directlyAfter(openingQuotation))
                                .correct(replaceNodes(
                                        NodePointer.neighbor(-2), NodePointer.anchor(),
                                        "unzählige Male",
                                        "übermäßig oft",
                                        "bis zur Erschöpfung")),
                        N.inFormSequence(3, "durch", "den", "Rost", "fallen"),
                        N.inFormSequence(0, "jedem", "das", "Seine"),
                        N.form("heißt").withDependent("nsubj",
                                        N.form("Ehre").withDependent("det:poss|nmod"))
                                .withDependent("xcomp", N.form("Treue"))
                                .andNot(N.directlyAfter(openingQuotation)),
                        N.inFormSequence(1, "die", "Festung", "Europa"),
                        N.inFormSequence(0, "Achse", "der", "Willigen")
                ).message(
                        "Die Phrase birgt wegen ihrer NS-Zeit-Assoziationen negative Konnotationen"
                ),
                or(
                        N.form("artbewusst(e[rnms])?"),
                        N.lemma("Artbewusstsein"),
                        N.lemma("Volksgemeinschaft")
                                .and((node, match) -> match.withCorrector(
                                        NodeCorrector.replace(node, StringTools.uppercaseFirstChar(node.form().substring(5)))
                                )),
                        N.lemma("lebensunwert|Herrenvolk|Herrenrasse|Untermensch|Ahnenpass|Volksverräter(in)?" +
                                "|Rassenschande|Kriegsweihnachten|völkisch|umvolk(ung|en)|Volksgenoss(e|in)|blutrein" +
                                "|Gegenrasse|großdeutsch(land|e(r)?)?|Führerwille|Blutschande|Geburtenschlacht" +
                                "|Blutfahne|Frontgau"
                        ),
                        N.form("rassisch").withHead("advmod", N.lemma("(un)?geeignet")),
                        N.form("gottgläubig.*").and((node, match) -> {
                            // substring(4) removes the leading "gott". The adjective lemma keeps
                            // lowercase ("gottgläubig" → "gläubig"), while other lemmas, such as a
                            // nominalized form, are recapitalized ("Gottgläubige" → "Gläubige").
                            if (node.hasLemma("gottgläubig")) {
                                return match.withCorrector(NodeCorrector.replace(node, node.lowForm().substring(4)));
                            } else {
                                return match.withCorrector(NodeCorrector.replace(node, StringTools.uppercaseFirstChar(node.form().substring(4))));
                            }
                        }),
                        N.lemma("Euthanasie").correct(LemmaChanges.changeSameGenderNounLemma("Sterbehilfe")),
                        N.lemma("gleich(ge)?schalt(ung|e[nt](werden)?)")
                                .andOr(
                                        N.lemma("Gleichschaltung").correct(LemmaChanges.changeSameGenderNounLemma("Angleichung")),
                                        N.pos("PA2.*").withHeadRelation("advmod").correct(NodeCorrector.replace("einheitlich")),
                                        verbNoPosEIZ.correct(ChangeLemma.to("angleichen")),
                                        N.pos("VER.*").noPos("PA2.*").correct(NodeCorrector.replace("anzugleichen")),
                                        N
                                ),
                        N.lemma("Führer").directlyAfter(N.pos("(PRO:POS|ART:DEF).*SIN:MAS")).noDependents("nmod"),
                        N.inFormSequence(2, "mit", "deutschem", "Gruß")
                ).message("Vermeiden Sie den Begriff „$_“ außerhalb von Fachkontexten, da es als Begriff mit NS-Prägung gekennzeichnet ist"),
                N.lemma("Blut").withDependent("conj", N.lemma("Boden").withDependent("cc", N.form("und")))
                        .reportEverythingTouched()
                        .message("Vermeiden Sie den Ausdruck „Blut und Boden“ außerhalb von Fachkontexten wegen NS-Prägung"),
                or(
                        N.lemma("Arier|(nicht?)arisch|Rasse").andNot(N.directlyAfter(openingQuotation)),
                        N.lemma("Rassen(anlage|bewusstsein|ehre|hass|frage|kampf|mischung|reinheit)?")
                ).message("Der Begriff „$_“ ist historisch belastet und ist nur in Fachkontexten akzeptabel"),
                N.lemma("Anschluss")
                        .andOr(
                                N.directlyAfter(politisch),
                                N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.withDependent("advmod", politisch)),
                                possiblySkipDown("nmod", N.withDependent("nmod", N.pos("EIG.*").andOptionally(N.label("EVENT|LOCATION"))))
                        )
                        .message("Vermeiden Sie „$_“ für politische Unionen. Nutzen Sie stattdessen z.\u00a0B. „Eingliederung“ oder „Vereinigung“"),
                or(
                        N.lemma("(Flüchtlings|Vertriebenen|Migranten)lager")
                                .correct(LemmaChanges.changeSameGenderNounLemma("Asylzentrum"))
                                .correct(LemmaChanges.changeSameGenderNounLemma("Aufnahmezentrum"))
                                .correct(LemmaChanges.changeSameGenderNounLemma("Aufnahmelager")),
                        N.inFormSequence(0, "Lager", "für", "Flüchtlinge|Vertriebene|Migranten")
                                .correct(LemmaChanges.changeSameGenderNounLemma("Asylzentrum")
                                        .join(replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(2), "")))
                                .correct(LemmaChanges.changeSameGenderNounLemma("Aufnahmezentrum")
                                        .join(replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(2), "")))
                                .correct(LemmaChanges.changeSameGenderNounLemma("Aufnahmelager")
                                        .join(replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(2), ""))
                                )
                ).message("Der Begriff „$_“ kann negative Assoziationen hervorrufen")
        );
    }

    /**
     * Flags phrases in which a name is called anonymous: "unter anonymem Namen" collapses to
     * "anonym". "anonymem Namen" becomes "geheim…" with its ending kept ("anonymen" → "geheimen"),
     * and "der Name bleibt anonym" offers "geheim" or "unbenannt".
     */
    private static NodePattern anonymerName() {
        // The anonym node is pulled into the report so the highlighted span covers both the noun
        // and its adjective, not just "Name".
        NodePattern anonym = N.lemma("anonym").includeIntoReport();
        // inFormSequence(2, …) anchors on "Namen", so neighbor(-2) is "unter" and the whole
        // three-word span is replaced.
        return or(
                N.inFormSequence(2,
                        "unter", "anonymem", "Namen"
                ).reportEverythingTouched()
                        .correct(replaceNodes(
                                        NodePointer.neighbor(-2), NodePointer.anchor(),
                                        "anonym"
                                )
                        ),
                N.lemma("Name").includeIntoReport()
                        .andOr(
                                N.withDependent("amod", anonym.correct(NodeCorrector.regexReplace("anonym(.*)", "geheim$1"))),
                                N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound",
                                        N.lemma("bleiben|sein")
                                                .withDependent("xcomp", anonym.correct(
                                                        NodeCorrector.replace("geheim", "unbenannt")
                                                        )
                                                )
                                )
                        )
        ).message(ANONYMER_NAME_MSG);
    }

    /**
     * Suggests "Büro" for "Office", changing the lemma while keeping gender-dependent inflection
     * through changeSameGenderNounLemma.
     */
    private static NodePattern officeToBuero() {
        // Product-labelled nodes are skipped, as are English multi-word expressions
        // (flat/appos/compound under an English word, "Garderobe" aside), nodes with a
        // product-labelled appos or flat dependent, an "Office" directly before a location, and
        // "Home-Office", detected as a preceding sibling "Home" directly before a hyphen.
        return N.lemma("Office").noLabel("PRODUCT").includeIntoReport()
                .andNot(
                        or(
                                N.withHead("flat(.*)|appos|compound", englishWord.andNot(N.lemma("Garderobe"))),
                                N.withDependent("appos|flat", N.label("PRODUCT")),
                                N.directlyBefore(N.label("LOCATION")),
                                N.withPrevSibling(N.form("Home").directlyBefore(N.form("-")))
                        )
                )
                .message(OFFICE_BUERO_MSG)
                .correct(LemmaChanges.changeSameGenderNounLemma("Büro"));
    }

    /**
     * Reports the filler phrase "aus gegebenem Anlass" without a correction.
     */
    private static NodePattern ausGegebenemAnlass() {
        // Both spellings "Anlass" and "Anlaß" match. The report is widened back to the marked
        // "Aus" so the whole phrase is highlighted. Nodes labelled MISC and nouns attached as nmod
        // to an album or title lemma are excluded, since there the phrase is part of a name.
        return N.lemma("Anla(ss|ß)").withDependent("amod", N.lemma("gegeben"))
                .withDependent("case", N.form("aus").markAs("Aus"))
                .noLabel("MISC")
                .andNot(N.withHead("nmod", N.lemma("(.*)?(album|titel)")))
                .reportRangeTo("Aus")
                .message("„Aus gegebenem Anlass“ ist oft überflüssig und sollte in professionellen Texten vermieden werden");
    }

    /**
     * Colloquial preposition–article contractions such as "aufm", "ausm", "aufn", "übers",
     * "hinterm", "unterm" or "vorn", used in case relation. A form ending in m or n is split with
     * "de" plus that letter ("aufm" → "auf dem", "aufn" → "auf den"). A form ending in s gets
     * "das" ("übers" → "über das"). The field mergedPreposition holds one instance built at class
     * load, while rules() builds a fresh one.
     */
    private static NodePattern mergedPrepositions() {
        return N.form("au[fs]m|aufn|(hinter|über|unter|vor)[smn]")
                .withHeadRelation("case")
                .correct(NodeCorrector.regexReplace("(.+)([mn])$", "$1 de$2"))
                .correct(NodeCorrector.regexReplace("(.+)s$", "$1 das"))
                .message("Vermeiden Sie umgangssprachliche Verschmelzungsformen im formellen Stil");
    }

    /**
     * Reports werden-passives (participle with a werden aux:pass), covering the whole verb group,
     * when there is evidence an active clause would be clearer. Evidence includes an agent phrase
     * with durch/von/vom, a clausal complement without obl, certain participles such as
     * "geschlossen", a passive subject with a modal or auxiliary, an addressee pronoun as subject,
     * a personal pronoun as obl/iobj, or a subjectless passive like "Freitags wird gearbeitet".
     */
    private static NodePattern passive() {
        // Agent phrase: an obl with case durch, von or vom. Forms such as "allein", "alleine" and
        // "neuem" (as in "von neuem") are ruled out because they are not agents, and a participle
        // with an acl dependent does not count.
        NodePattern oblWithDurchOrVon = N.withDependent("obl",
                N.withDependent("case", N.form("durch|vo[nm]"))
                        .noForm("alleine?|neuem")
        ).noDependents("acl");
        // Reporting verbs. A participle with an acl headed by one of these verbs with its own
        // subject is excluded.
        NodePattern reportingVerbs = N.lemma("berichten|melden|informieren|verkünden|mitteilen|bekanntgeben|offenbaren" +
                "|schildern|erläutern|erzählen|enthüllen|erklären");
        // Excluded overall: participles with an active subject; those that are acl, csubj or xcomp
        // themselves; impersonal "man" csubj constructions; glued tokens; the listed
        // adjective-like participles; "verlegt" without an agent; instrument readings of
        // "getroffen/verdunkelt/markiert"; comparisons with "wie"; and advcl clauses with their
        // own subject.
        return N.pos("VER:PA2.*")
                .withDependent("aux:pass", N.lemma("werden"))
                .andOptionally(N.withDependent("aux"))
                .reportEverythingTouched()
                .andOr(
                        N.withDependent("nsubj:pass", N.noDependents("acl")),
                        N.withDependent("expl"),
                        N.noDependents("nsubj:pass|nsubj")
                ).andOr(
                        oblWithDurchOrVon
                                .noDependents("conj", N.noPos("VER:PA2.*")),
                        N.withDependent("ccomp").noDependents("obl"),
                        N.form("geschlossen|geöffnet|genehmigt|abgelehnt|akzeptiert")
                                .noDependents("advcl|xcomp", N.withDependent("cop|aux:pass")),
                        N.withDependent("nsubj:pass")
                                .withDependent("aux",
                                        N.pos("VER:(MOD|AUX).*")
                                                .andNot(N.directlyAfter(N.withHeadRelation("mark").form("als")))
                                )
                                .andNot(N.withHead("ccomp", N.pos("VER:IMP.*")))
                                .noDependents("advcl|xcomp"),
                        N.withDependent("nsubj:pass", or(N.pos("PRO:PER.*").formCaseSensitive("Sie|Ihr|[Dd]u"), N.withDependent("det", N.pos("PRO:POS.*")))),
                        N.withDependent("obl|iobj", N.pos("PRO:PER.*")),
                        N.noDependents("nsubj:pass")
                                .andNot(N.withHead("conj", N.noDependents("nsubj:pass"))),
                        N.form("präsentiert|dargelegt|vorgestellt|aufgezeigt|demonstriert")
                                .withDependent("nsubj:pass", N.lemma(".*(Ergebnis|Datum|Fakt|Befund|Erkenntnis)"))
                ).andNot(N.withDependent("acl", reportingVerbs.withDependent("nsubj")))
                .noDependents("nsubj")
                .noHeadRelation("acl|csubj|xcomp")
                .andNot(N.withDependent("csubj:pass", N.withDependent("nsubj", N.form("man"))))
                .andNot(N.noSpaceBefore())
                .noForm("geraten|beherrscht|gezwungen|entlassen")
                .andNot(N.form("verlegt").andNot(oblWithDurchOrVon))
                .andNot(N.form("getroffen|verdunkelt|markiert").and(possiblySkipDown("obl", N.withDependent("case", N.form("mit|von|durch")))))
                .noDependents("obl",
                        N.withDependent("case",
                                N.form("wie").beforeHead()
                        )
                )
                .andNot(N.withHead("advcl",
                        N.withDependent("nsubj")))
                .message(PASSIV_MSG);
    }

    /**
     * Reports spoken merges of a verb with "du", such as "haste" or "kannste", and splits them
     * into "hast du" or "kannst du".
     */
    private static NodePattern mergedVerbs() {
        // Candidates end in "ste", have no POS of their own, and fail at least one of: being upper
        // case, lowercasing to a known word, or capitalizing to a known word. They must head a
        // clause (directly or through conj) and, in themselves or along a conj chain, have no
        // copula, auxiliary or determiner, and no subject that is a noun, proper noun, personal
        // pronoun or labelled entity.
        return N.form(".+ste").noPos()
                .andOr(
                        not(upperCase),
                        not(CommonPatterns.lowercasedHasPos(".*")),
                        not(CommonPatterns.capitalizedHasPos(".*"))
                )
                .and(possiblyConj(N.withHeadRelation(
                        "advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root"
                )))
                .andNot(possiblyConj(
                        or(
                                N.withDependent("cop|aux(:pass)?|det(:poss)?"),
                                N.withDependent("nsubj", or(
                                        N.pos("(SUB|EIG|PRO:PER).*"),
                                        N.label(".*")
                                ))
                        )
                ))
                .and((node) -> {
                    // The lowercase form minus its final e must be accepted by the spellchecker:
                    // "haste" checks "hast", "kannste" checks "kannst". Without this, unknown
                    // words that merely end in "ste" would be split.
                    return node.tree().treeSupport().isAcceptedBySpellchecker(node.form().toLowerCase(Locale.ROOT).substring(0, node.form().length() - 1));
                })
                .correct(NodeCorrector.regexReplace("(?i)(.+st)e", "$1 du"))
                .message(COLLOQUIAL_SPEECH_MSG);
    }

    /**
     * Colloquial "euerm/euern" gets two suggestions: the full "euerem/eueren" and the contracted
     * standard "eurem/euren".
     */
    private static NodePattern informalEndings() {
        // Both correctors keep the final m or n through $2, so "euern" becomes "eueren" or
        // "euren".
        return N.form("euer[mn]")
                .correct(NodeCorrector.regexReplace("(euer)([mn])", "$1e$2"))
                .correct(NodeCorrector.regexReplace("(euer)([mn])", "eure$2"))
                .message(COLLOQUIAL_SPEECH_MSG);
    }
}
