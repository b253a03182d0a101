/*
 * Defines German style checks that flag redundant wording and propose shorter variants, packaged
 * as three pattern rules. `rules()` hands each rule a supplier that builds its tree pattern: the
 * general rule joins 48 private builders with `NodePattern.or`, while "wenn … dann" and "morgen am
 * Morgen" get rules of their own. Each builder anchors on one word, constrains its neighbours in
 * the dependency tree, marks nodes by name, and attaches messages and alternative corrections.
 * Lambdas read those marks back from the match to build inflected replacements. Shared static
 * patterns such as `obligatoryFirstPlace` and the verb-prefix expressions gate deletions and
 * rebuild verb forms across several builders.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;

import java.util.List;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.comma;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.firstToken;
import static ai.grazie.rules.common.CommonPatterns.parenthesis;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.common.CommonPatterns.possiblySkipUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.de.GermanTreePatterns.clause;
import static ai.grazie.rules.de.GermanTreePatterns.openingQuotation;
import static ai.grazie.rules.de.SpellingRules.zu;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * All members are static, so the class keeps no state between checks. The static pattern fields
 * are built once when the class is initialised, while each builder method creates new pattern
 * objects on every call.
 */
@SuppressWarnings("DuplicatedCode")
class Redundancy {
    /**
     * Generic message shared by ehemaligerEx, entstammenAus, ebenfallsAuch, adverbNoch and
     * zusammenMiteinader. It names no words, so it fits any of their matches.
     */
    private static final String REDUNDANCY_MSG = "Vermeiden Sie die Verwendung von überflüssigen Ausdrücken";
    /**
     * Used only by undSowie.
     */
    private static final String UND_SOWIE_MSG = "Das Wort „sowie“ ist eine Variante von „und“ in Aufzählungen";
    /**
     * Used only by undEtc.
     */
    private static final String UND_ETC_MSG = "Das „et“ in „et cetera“ hat bereits die Bedeutung von „und“";
    /**
     * `$Verb` refers to the node that explizitBetonen marks as "Verb", so that mark must stay on
     * the governing verb.
     */
    private static final String EXPLIZIT_BETONEN_MSG = "Das Wort „explizit“ ist redundant, da „$Verb“ bereits eine Hervorhebung impliziert";
    /**
     * Used only by zunehmendComparativeAdj.
     */
    private static final String ZUNEHMEND_COMPARATIVE_ADJ_MSG = "Vermeiden Sie die doppelte Steigerung";
    /**
     * Used only by the separate "Style.REDUNDANT_DANN" rule, not by the general redundancy rule.
     */
    private static final String WENN_DANN_MSG = "Das Wort „dann“ ist redundant, da der Hauptsatz bereits die Konsequenz impliziert";
    /**
     * Used only by taeglicherAlltag.
     */
    private static final String TAEGLICHER_ALLTAG_MSG = "Die Wörter „täglich“ und „Alltag“ haben eine ähnliche Bedeutung";
    /**
     * Used only by the "Style.AWKWARD_WORDING" rule built from morgenAmMorgen.
     */
    private static final String WORDS_REPEATED_DIFFERENT_MEANING = "Die doppelte Erwähnung des Zeitpunkts „morgen“ und „am Morgen“ ist redundant";

    /**
     * Three rules: general redundancy, "wenn … dann", and "morgen am Morgen".
     */
    static List<Rule.PatternRule> rules() {
        // All three rules carry the Readability style flavour and differ in id, description and
        // pattern. Each Example gives the flagged sentence first and one or more corrected
        // sentences after it, with <b> around the changed words and <i> around context such as
        // "Wenn". Patterns are passed as suppliers, so a pattern tree is built only when a rule
        // calls its supplier, and each call builds new pattern objects apart from the shared
        // static fields.
        return List.of(
                new Rule.PatternRule(
                        "Style.REDUNDANCY",
                        "Verwendung von überflüssigen Ausdrücken",
                        "Die Verwendung von beiden Wörtern nebeneinander ist überflüssig, da sie denselben Sachverhalt ausdrücken.",
                        "https://www.concisum.de/redundanz/",
                        () -> NodePattern.or(
                                vonWoher(),
                                zentralerKernbaustein(),
                                ehemaligerEx(),
                                entstammenAus(),
                                redundantFirstPartCompoundPattern(),
                                undSowie(),
                                undEtc(),
                                ebenfallsAuch(),
                                adverbNoch(),
                                wiederErneuern(),
                                zusammenMiteinader(),
                                zunehmendComparativeAdj(),
                                explizitBetonen(),
                                zurueckAntworten(),
                                mitEinbeziehen(),
                                weiterFortschreiten(),
                                einzelnSeparatGetrennt(),
                                zuletztAbschliessend(),
                                exemplarischesBeispiel(),
                                ergaenzenderZusatz(),
                                kommunikativeMitteilung(),
                                darueberHinausEbenfalls(),
                                nurBeschraenkenAuf(),
                                strukturellerAufbau(),
                                restriktiveBeschraenkung(),
                                zunehmendSteigern(),
                                moeglichesPotenzial(),
                                taeglicherAlltag(),
                                zeitlichSynchron(),
                                scheintAnscheinend(),
                                innenHohl(),
                                exaktGenau(),
                                alsoFolglich(),
                                ploetzlichAufEinmal(),
                                zusaetzlchHinzu(),
                                ungefaehrFast(),
                                baeuerlichRustikal(),
                                moeglicherweiseKann(),
                                freiwilligGewollt(),
                                weltweitDerWelt(),
                                einanderGegenseitig(),
                                twoAdverbs(),
                                faehigkeitZuKoennen(),
                                sameMeaningAdjNoun(),
                                rechtlichLegal(),
                                waehrendDesVerlaufs(),
                                sameMeaningHyphenatedNounPattern(),
                                caEtwa()
                        ),
                        new Example("Wer greift auf das Netzwerk zu und <b>von woher</b>?", "Wer greift auf das Netzwerk zu und <b>woher</b>?"),
                        new Example("Ende 2019 flüchtet der <b>ehemalige Ex</b>-Präsident Ghosn in einem großen Instrumentenkoffer", "Ende 2019 flüchtet der <b>Ex</b>-Präsident Ghosn in einem großen Instrumentenkoffer", "Ende 2019 flüchtet der <b>ehemalige Präsident</b> Ghosn in einem großen Instrumentenkoffer"),
                        new Example("Alle vier Gründungsmitglieder <b>entstammen aus</b> derselbigen Ortschaft", "Alle vier Gründungsmitglieder <b>entstammen</b> derselbigen Ortschaft", "Alle vier Gründungsmitglieder <b>stammen</b> aus derselbigen Ortschaft", "Alle vier Gründungsmitglieder <b>kommen</b> aus derselbigen Ortschaft"),
                        new Example("Die <b>Hauptprotagonistin</b> wohnt in der Domstadt nahe beim Hauptbahnhof", "Die <b>Protagonistin</b> wohnt in der Domstadt nahe beim Hauptbahnhof", "Die <b>Hauptfigur</b> wohnt in der Domstadt nahe beim Hauptbahnhof")
                ).styleFlavor(StyleFlavor.Readability),
                new Rule.PatternRule(
                        "Style.REDUNDANT_DANN",
                        "Verwendung von überflüssigen Ausdrücken",
                        "Beim formellen Schreiben können unnötige Wörter oder Redundanzen weggelassen werden.",
                        "https://learngerman.dw.com/de/nebensätze-mit-wenn/l-40888861/gr-42070431",
                        () -> wennDann(),
                        new Example("<i>Wenn</i> ich abnehme, <b>dann</b> werde ich schlank sein.", "<i>Wenn</i> ich abnehme, <b>werde</b> ich schlank sein.")
                ).styleFlavor(StyleFlavor.Readability),
                new Rule.PatternRule(
                        "Style.AWKWARD_WORDING",
                        "Doppelter Gebrauch eines Wortes mit unterschiedlicher Bedeutung",
                        "Durch die doppelte Verwendung des Wortes klingt der Satz stilistisch redundant.",
                        null,
                        () -> morgenAmMorgen(),
                        new Example("Ich komme <b>morgen am Morgen</b> wieder", "Ich komme <b>morgen Vormittag</b> wieder", "Ich komme <b>morgen früh</b> wieder")
                ).styleFlavor(StyleFlavor.Readability));
    }

    /**
     * "von" plus a directional adverb, or the adverb plus a "her"/"hin" verb prefix or particle,
     * repeat the same direction.
     */
    private static NodePattern vonWoher() {
        // One pattern serves both the particle that depends on the verb and a particle coordinated
        // with it. The two are told apart only by their marks, "Prefix" and "ConjHerHin".
        var herHin = N.form("her|hin");
        // The anchor is one of the four adverbs. Two parts are optional: "von" right before it,
        // and a verb that governs it as obl, mark or advmod, directly or through a conjunct via
        // possiblyConj. The verb is either a "her"/"hin" lemma marked "PrefixedVerb", or a verb
        // after the adverb marked "VerbWithoutPrefix", possibly preceded by "zu" and carrying a
        // separated particle. For "PrefixedVerb", lemmas that continue into a longer particle such
        // as "heraus" or "hinzu" are excluded, as are "herstellen" and verbs with an advcl
        // dependent.
        return N.form("(da|wo)h(in|er)").includeIntoReport().markAs("Adverb").andOptionally(
                N.directlyAfter(N.form("von").includeIntoReport().markAs("Von"))
        ).andOptionally(
                possiblyConj(N.withHead("obl|mark|advmod", N.pos("VER.*").andOr(
                        N.lemma("(her|hin).*").noLemma("(hin|her)(aus|auf|unter|über|ein|nach|um|weg|zu|tereinander).*|herstellen").noDependents("advcl").markAs("PrefixedVerb").includeIntoReport(),
                        N.after("Adverb").markAs("VerbWithoutPrefix").andOptionally(N.directlyAfter(N.form("zu").markAs("Zu"))).includeIntoReport().withOptionalDependent("compound:prt|advmod", herHin.markAs("Prefix").includeIntoReport()
                                .withOptionalDependent("conj", herHin.markAs("ConjHerHin")))
                )))
        ).and((node, match) -> {
            // Every mark read here sits in an optional branch, so findMarkedNode may return null.
            // The decision chain below chooses its case mainly from which of these six values are
            // null.
            var von = match.findMarkedNode("Von");
            var verbWithPrefix = match.findMarkedNode("PrefixedVerb");
            var conjHerHin = match.findMarkedNode("ConjHerHin");
            var verbWithoutPrefix = match.findMarkedNode("VerbWithoutPrefix");
            var separatedPrefix = match.findMarkedNode("Prefix");
            var zu = match.findMarkedNode("Zu");
            // The matched form is always "dahin", "daher", "wohin" or "woher", so the first two
            // characters are "da" or "wo". For example, "woher" gives "wo", which replaces the
            // adverb once the direction is carried by a verb prefix instead.
            var woDa = node.lowForm().substring(0, 2);
            // "hin" wording is used when there is no "von" and the adverb is a "hin" form, or when
            // the separated particle is "hin". Otherwise the "her"/origin wording applies.
            String messageWithoutVon = von == null && node.hasForm("(.*)hin") ||
                    separatedPrefix != null && separatedPrefix.hasForm("hin") ?
                    "Das Wort „hin“ ist redundant, da „" + node.lowForm() + "“ bereits die Richtung signalisiert" :
                    "Das Wort „her“ ist redundant, da „" + node.lowForm() + "“ bereits den Ursprungsort oder die Herkunft signalisiert";
            // The three-word message is used only when "von", the adverb and a "her"/"hin" verb
            // prefix all occur. In every other case only "von" is named.
            String msgRemoveVon = von != null && verbWithPrefix != null ?
                    "Die Wörter „von“, „" + node.lowForm() + "“ sowie das Verbpräfix sind redundant, da sie alle den Ursprung, die Herkunft oder den Grund signalisieren" :
                    "Das Wort „von“ ist redundant, da „" + node.lowForm() + "“ bereits den Ursprung, die Herkunft oder den Grund signalisiert";

            // Case without "von": the adverb and a separated "her"/"hin" particle both appear.
            // This gives two alternatives: shorten the adverb to "wo"/"da", or drop the particle.
            // A coordinated second particle blocks this branch, because removing only one of the
            // two would break the coordination.
            if (von == null && separatedPrefix != null && conjHerHin == null) {
                // Example: "Woher kommst du her?" yields either "Wo kommst du her?" or "Woher
                // kommst du?". The adverb is a "her" form and the particle is "her", so the origin
                // wording is used.
                return match.withCorrector(NodeCorrector.replace(node, woDa))
                        .withCorrector(NodeCorrector.removeNode(separatedPrefix))
                        .withMessage(messageWithoutVon);
            }
            // Example: in "woher er herkommt", cutting "her" gives "kommt", which is tagged as a
            // verb. The offers are then "woher er kommt" and "wo er herkommt". With "von woher er
            // herkommt", both alternatives also drop "von".
            if (verbWithPrefix != null) {
                // The lemma starts with "her" or "hin", both three letters, so cutting three
                // characters from the form leaves the bare verb. For example, "herkommt" becomes
                // "kommt". The form, not the lemma, is cut, so inflection is kept.
                var newVerb = verbWithPrefix.lowForm().substring(3);
                // If the remainder is not tagged as a verb, the whole match is dropped rather than
                // suggesting a non-word.
                if (!verbWithPrefix.tree().treeSupport().tagToken(newVerb).hasPos("VER.*")) return null;

                // Without "von", two alternatives are offered: strip the prefix from the verb, or
                // shorten the adverb.
                if (von == null) return match
                        .withCorrector(NodeCorrector.replace(verbWithPrefix, newVerb))
                        .withCorrector(NodeCorrector.replace(node, woDa))
                        .withMessage(messageWithoutVon);

                // With "von", each alternative also removes "von". The prefixed verb plus "von
                // woher" is redundant three times over.
                return match
                        .withCorrector(NodeCorrector.replace(verbWithPrefix, newVerb).join(NodeCorrector.removeNode(von)))
                        .withCorrector(NodeCorrector.replace(node, woDa).join(NodeCorrector.removeNode(von)))
                        .withMessage(msgRemoveVon);
            }

            // With a coordinated "her"/"hin" particle present, only "von" is removed, so the
            // coordination is left intact.
            if (von != null && conjHerHin != null) {
                return match
                        .withCorrector(NodeCorrector.removeNode(von))
                        .withMessage(msgRemoveVon);
            }

            // A coordinated particle without "von" reaches none of the returns below and ends in
            // null. The branch above handles the only reported case with a coordinated particle.
            if (conjHerHin == null) {
                // Requires "von", no separated particle, a verb after the adverb, and no "zu"
                // directly before that verb. A verb preceded by "zu" falls through to the plain
                // "von" removal further down, so "her" is never glued into a zu-infinitive.
                if (von != null && separatedPrefix == null && verbWithoutPrefix != null && zu == null) {
                    // If the verb already starts with a known separable prefix plus at least three
                    // letters, "her" cannot be glued on. In that case only "von" is dropped.
                    if (verbWithoutPrefix.hasForm(verbPrefix + ".{3,}"))
                        return match.withCorrector(NodeCorrector.removeNode(von)).withMessage(msgRemoveVon);


                    // First alternative: drop "von" and keep the adverb, so "Von woher kommst du?"
                    // gives "Woher kommst du?".
                    var removeVon = NodeCorrector.removeNode(von);
                    // Second alternative: "von woher" collapses to "wo"/"da", and "her" is moved
                    // onto the verb.
                    var corrector = NodeCorrector.replaceNodes(von, node, woDa);
                    // True when the verb attaches to its head as parataxis, conj or csubj. This
                    // flag affects both where "her" lands and on which side of the phrase end it
                    // goes.
                    boolean subordinateClauseTagsForVerb = verbWithoutPrefix.hasHeadRelation("parataxis|conj|csubj");
                    // Where "her" goes depends on where the verb's phrase ends. Suppose the verb
                    // is "kommst" in "Von woher kommst du?" and its phrase end is the question
                    // mark. The token before that end is "du", not the verb, so " her" is inserted
                    // before the question mark, giving "Wo kommst du her?".
                    var verbPhraseEnd = verbWithoutPrefix.phraseEnd();
                    // The spot that receives "her" is the end of the verb's phrase in two cases:
                    // when the verb hangs off its head as parataxis, conj or csubj, or when the
                    // verb is not the last token before the phrase end and has no conj dependent.
                    // Otherwise it is the verb itself.
                    var verbEndOfClause = subordinateClauseTagsForVerb || verbWithoutPrefix != verbPhraseEnd.prevNode() && !verbWithoutPrefix.hasDependent("conj") ?
                            verbPhraseEnd
                            : verbWithoutPrefix;
                    // If that spot is the verb, "her" is prefixed to it, so "kommt" becomes
                    // "herkommt". Otherwise " her" goes before the phrase end, or after it when
                    // the verb is parataxis/conj/csubj and has its own subject.
                    var insertHer = verbWithoutPrefix == verbEndOfClause ? NodeCorrector.replace(verbWithoutPrefix, "her" + verbWithoutPrefix.lowForm())
                            : subordinateClauseTagsForVerb && verbWithoutPrefix.hasDependent("nsubj") ?
                            NodeCorrector.insertAfter(verbPhraseEnd, " her")
                            : NodeCorrector.insertBefore(verbPhraseEnd, " her");
                    // removeVon and the merged correction are separate alternatives. The merge
                    // carries the "her" insertion through join, so it is applied as one edit.
                    return match
                            .withCorrector(removeVon)
                            .withCorrector(corrector.join(insertHer))
                            .withMessage(msgRemoveVon);

                }
                // "von" together with a separated particle gives two alternatives. One drops both
                // "von" and the particle. The other merges "von" plus the adverb into "wo"/"da"
                // and keeps the particle.
                if (separatedPrefix != null) {
                    // The first branch of this lambda returns for any separated particle without
                    // "von", so "von" is present here and removeNode(von) has a node. For example,
                    // "Von woher kommst du her?" yields "Woher kommst du?" or "Wo kommst du her?".
                    return match
                            .withCorrector(NodeCorrector.removeNode(von).join(NodeCorrector.removeNode(separatedPrefix)))
                            .withCorrector(NodeCorrector.replaceNodes(von, node, woDa))
                            .withMessage(msgRemoveVon);
                }

                if (von != null) {
                    // Catches the remaining cases with "von", such as a verb preceded by "zu" or
                    // an adverb with no governing verb matched.
                    return match.withCorrector(NodeCorrector.removeNode(von)).withMessage(msgRemoveVon);
                }
            }
            // No branch fits, for example a coordinated particle without "von". Then no report is
            // made.
            return null;
        });
    }

    private static NodePattern zentralerKernbaustein() {
        // The noun lemma must be "Grund", "Kern" or "Basis" followed by one of the listed second
        // parts, and it must carry an amod from the adjective list. The lambda runs on the
        // adjective, so `node` below is the adjective and the noun is fetched through its mark.
        return N.lemma("(Grund|Kern|Basis)(baustein|bereich|frage|punkt|aussage|thema|aufgabe|botschaft|begriff|problem|gedanke|komponente|prinzip|aktivität|merkmal|disziplin|fach|ereignis|aspekt|funktion|fähigkeit|idee|forschungsfrage|fragestellung|anliegen|tätigkeit|inhalt|kategorie|phänomen|kompetenz|voraussetzung|wissen)")
                .markAs("Noun").includeIntoReport()
                .withDependent("amod", N.lemma("zentral|wesentlich|fundamental|grundlegend|primär").includeIntoReport()
                        .and((node, match) -> {
                            // getMarkedNode fits here because "Noun" is set on the required
                            // anchor, so the mark exists whenever the lambda runs.
                            var noun = match.getMarkedNode("Noun");
                            // "Grund" and "Basis" are five letters and "Kern" is four. For
                            // example, "Kernfrage" gives "Frage" and "Grundproblem" gives
                            // "Problem". The remainder is capitalised because it is now a
                            // standalone noun.
                            int nounSubstring = noun.hasLemma("Grund(.*)|Basis(.*)") ? 5 : 4;
                            // The cut works on the lower-cased surface form, so inflection
                            // survives: "Kernfragen" becomes "Fragen".
                            var removeGrundOrKern = NodeCorrector.replace(noun, StringTools.uppercaseFirstChar(noun.lowForm().substring(nounSubstring)));
                            // The same length cuts off the prefix for the message, where it is
                            // capitalised, so the message reads "Grund-", "Kern-" or "Basis-".
                            String prefix = noun.lowForm().substring(0, nounSubstring);
                            var message = "Das Adjektiv und das Substantiv auf „" + StringTools.uppercaseFirstChar(prefix) + "-“ drücken ähnliche Konzepte aus";
                            // If the adjective carries its own advmod, nmod or obl, deleting it
                            // would strand those words. Then only the noun prefix is dropped.
                            if (node.hasDependent("advmod|nmod|obl"))
                                return match.withCorrector(removeGrundOrKern).withMessage(message);

                            // Two alternatives: delete the adjective, or drop the noun prefix.
                            return match.withCorrector(NodeCorrector.replace(node, ""))
                                    .withCorrector(removeGrundOrKern)
                                    .withMessage(message);
                        }));
    }

    /**
     * Matches only the capitalised token "Ex" right after a form of "ehemalig". Example: "der
     * ehemalige Ex-Präsident" can become "der Ex-Präsident" by deleting the adjective. It can also
     * become "der ehemalige Präsident" by removing "Ex" together with the hyphen token after it.
     */
    private static NodePattern ehemaligerEx() {
        // "ehemalig" is always deleted. A compound "Ex" followed by punctuation, such as "Ex-", is
        // removed with that neighbour. A compound or nmod "Ex" not before punctuation is removed
        // alone.
        return N.formCaseSensitive("Ex").directlyAfter(N.lemma("ehemalig").correct(NodeCorrector.replace("")))
                .reportEverythingTouched()
                .message(REDUNDANCY_MSG)
                .andOptionally(N.withHeadRelation("compound").directlyBefore(PUNCT)
                        .correct(NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.neighbor(1))))
                .andOptionally(N.withHeadRelation("compound|nmod")
                        .andNot(N.directlyBefore(PUNCT))
                        .correct(NodeCorrector.replace(NodePointer.anchor(), "")));
    }

    /**
     * The obl under "entstammen" must have "aus" or "von" as its case marker, and deleting that
     * preposition is one alternative: "entstammen aus" gives "entstammen". The other alternatives
     * keep the preposition and swap the verb. With an auxiliary "sein", the participle becomes
     * "gestammt" and the auxiliary's lemma becomes "haben", or the participle becomes "gekommen".
     * Without that auxiliary, the prefix "ent" is cut ("entstammen" to "stammen") or the lemma is
     * changed to "kommen".
     */
    private static NodePattern entstammenAus() {
        return N.lemma("entstammen").includeIntoReport()
                .withDependent("obl", N.withDependent("case", N.form("aus|von").includeIntoReport()
                        .correct(NodeCorrector.replace(""))))
                .andOr(
                        N.withDependent("aux", N.lemma("sein").markAs("AuxSein"))
                                .correct(NodeCorrector.replace("gestammt").join(LemmaChanges.changeOwnVerbLemma("haben").corrector(NodePointer.marked("AuxSein"))))
                                .correct(NodeCorrector.replace("gekommen")),
                        N.correct(NodeCorrector.regexReplace("ent(.*)", "$1"))
                                .correct(LemmaChanges.changeOwnVerbLemma("kommen"))
                ).message(REDUNDANCY_MSG);
    }

    private static NodePattern redundantFirstPartCompoundPattern() {
        // Each prefix string is used twice, once to cut the correction and once in the message
        // through secondPart, so both always cut the same length.
        var gesichts = "Gesichts";
        var zukunfts = "Zukunfts";
        // Entries built with twoWordCompound match by lemma and noun tag and get a generic
        // message. The others pick their own match (lemma or exact surface form) and message, and
        // some change the lemma instead of, or besides, cutting the prefix. "Hauptprotagonist"
        // offers "Protagonist", plus "Hauptfigur" for lemmas ending in "in" and "Hauptcharakter"
        // otherwise. "Assekuranzversicherung" offers both "Versicherung" and "Assekuranz".
        return NodePattern.or(
                twoWordCompound("Haupt", "Hauptprotagonist(in)?")
                        .andOr(N.lemma(".*in").correct(LemmaChanges.changeSameGenderNounLemma("Hauptfigur")),
                                N.correct(LemmaChanges.changeSameGenderNounLemma("Hauptcharakter"))),
                twoWordCompound("Trommel", "Trommelrevolver"),
                twoWordCompound("Holz", "Holzxylo(f|ph)one?"),
                twoWordCompound("Zeit", "Zeitverzögerung"),
                twoWordCompound("Billig", "Billigdiscounter"),
                twoWordCompound("Massen", "Massenepidemie"),
                N.lemma("Pappkarton").and(trimNounPrefix("Papp")).message("Der Begriff „Pappe“ bedeutet bereits Karton"),
                N.lemma("Zukunfts(optimismus|prognose)").and(trimNounPrefix(zukunfts))
                        .and((node, match) -> match.withMessage("Der Begriff „" + secondPart(zukunfts, node) + "“ bezieht sich bereits auf die Zukunft")),
                twoWordCompound("Gratis", "Gratisgeschenk"),
                twoWordCompound("Internet", "Internetblog"),
                twoWordCompound("Fuß", "Fußpedal"),
                twoWordCompound("Glas", "Glasvitrine"),
                twoWordCompound("Alt", "Altveteran"),
                twoWordCompound("Assekuranz", "Assekuranzversicherung").correct(LemmaChanges.changeSameGenderNounLemma("Assekuranz")),
                twoWordCompound("Haar", "Haarfrisur"),
                N.lemma("Gesichts(mimik|visier)").and(trimNounPrefix(gesichts)).and((node, match) ->
                        match.withMessage("Der Begriff „" + secondPart(gesichts, node) + "“ ist bereits auf das Gesicht bezogen")),
                twoWordCompound("Eier", "Eieromelett"),
                twoWordCompound("Baum", "Baumallee"),
                twoWordCompound("Außen", "Außenfassade"),
                N.lemma("Marionettenpuppe").correct(LemmaChanges.changeSameGenderNounLemma("Marionette"))
                        .message("Eine Marionette ist bereits eine Puppe"),
                N.form("Stielkasserollen?").and(trimNounPrefix("Stiel")).message("Eine Kasserolle hat immer einen Stiel"),
                N.form("Vogelvolieren?").and(trimNounPrefix("Vogel")).message("Eine Voliere ist speziell für Vögel konzipiert"),
                N.form("Eieromeletten?").and(trimNounPrefix("Eier")).message("Ein Omelette wird traditionell aus Eiern zubereitet")
        );
    }

    /**
     * The form must begin with the given first part, since the message cuts exactly that many
     * characters. For example, "Zeitverzögerung" gives "Verzögerung".
     */
    private static NodePattern twoWordCompound(String firstPart, String compound) {
        // The correction and the message both cut firstPart.length() characters from the surface
        // form. An inflected "Zeitverzögerungen" is therefore corrected to "Verzögerungen", and
        // the message names "Verzögerungen" too. The "SUB.*" tag filter restricts matches to
        // nouns.
        return N.lemma(compound).pos("SUB.*").and(trimNounPrefix(firstPart))
                .and((node, match) -> match.withMessage("Das Wort „" + StringTools.uppercaseFirstChar(node.form().substring(firstPart.length())) + "“ impliziert bereits „" + firstPart + "“"));
    }

    /**
     * Example: prefix "Gesichts" and form "Gesichtsmimik" give "Mimik".
     */
    private static String secondPart(String prefixToRemove, Node node) {
        // Cuts by length only, so the form must start with the prefix in full.
        return StringTools.uppercaseFirstChar(node.form().substring(prefixToRemove.length()));
    }

    /**
     * Wrapping the corrector in NodePattern.custom lets it be chained with and() onto a lemma or
     * form pattern. The lambda runs on the matched noun, so `node` is the compound itself.
     */
    private static NodePattern trimNounPrefix(String prefixToRemove) {
        return NodePattern.custom((node, match) -> match.withCorrector(NodeCorrector.replace(node, secondPart(prefixToRemove, node))));
    }

    private static NodePattern undSowie() {
        // A "sowie" preceded by another "sowie" is not matched.
        return N.form("sowie").andNot(N.after(N.form("sowie"))).markAs("Sowie").andOr(
                N.directlyAfter(N.form("und").andNot(N.directlyAfter(comma)).markAs("Und").includeIntoReport()),
                N.directlyBefore(N.form("und").includeIntoReport().markAs("Und"))
        ).message(UND_SOWIE_MSG)
                .and((sowie, match) -> {
                    // "Und" may sit on either side of "sowie", so the ordering checks below tell
                    // the two shapes apart.
                    var und = match.getMarkedNode("Und");
                    // Matches a node standing directly before "mehrere". It is tested on whichever
                    // word of the pair comes second.
                    var mehrere = N.directlyBefore(N.form("mehrere"));
                    // Example: in "Äpfel und sowie mehrere Birnen", "mehrere" follows "sowie", so
                    // deleting "und" and deleting "sowie" are both offered. "Äpfel und sowie
                    // Birnen" gets only the deletion of "und".
                    var removeUnd = NodeCorrector.replace(und, "");
                    // If "mehrere" directly follows the pair, removing "sowie" is offered as well.
                    // Otherwise only "und" is removed.
                    return und.isBefore(sowie) && mehrere.matches(sowie) || und.isAfter(sowie) && mehrere.matches(und) ?
                            match.withCorrector(removeUnd).withCorrector(NodeCorrector.replace(sowie, ""))
                            : match.withCorrector(removeUnd);
                });
    }

    /**
     * Matches "und" or "&" right before "etc" followed by a dot, or before "et cetera". It is
     * skipped when the next token is a conj dependent placed after an abbreviation head. The
     * rule-wide correction deletes the conjunction, and the lambda adds a "so weiter" alternative.
     */
    private static NodePattern undEtc() {
        return N.form("und|&").includeIntoReport().andOr(
                N.directlyBefore(N.inFormSequence(0, "etc", "\\.").includeIntoReport()),
                N.directlyBefore(N.form("et").directlyBefore(N.form("cetera")).includeIntoReport())
        ).andNot(N.withNeighbor(1, N.withHead("conj", N.pos("ABK.*")).afterHead()))
                .message(UND_ETC_MSG)
                .correct(NodeCorrector.replace(""))
                .and((und, match) -> {
                    // By the pattern, this token is "etc" or "et".
                    var next = und.neighbor(1);
                    // Example: "Äpfel & et cetera" gets the alternative "Äpfel und so weiter". The
                    // branch below spells out "&", and both words of "et cetera" are replaced
                    // because "cetera" is not a final dot.
                    var dotLastNode = CommonPatterns.dot.and(CommonPatterns.lastToken);
                    // If "und" is followed by "et" or "etc" and the next token is not a
                    // sentence-final dot, two tokens ("et cetera", "etc .") become "so weiter".
                    // Otherwise only the next token does, so a final dot stays. For example, "und
                    // etc." at the end becomes "und so weiter.".
                    var corrector = NodeCorrector.replaceNodes(next, next.hasForm("et|etc") && !dotLastNode.matches(next.neighbor(1)) ?
                            next.neighbor(1) : next,
                            "so weiter");
                    // "&" is spelled out as "und" in this alternative. The rule-wide alternative
                    // deletes the conjunction.
                    return und.hasForm("&") ?
                            match.withCorrector(NodeCorrector.replace(und, "und").join(corrector)) : match.withCorrector(corrector);
                });
    }

    private static NodePattern ebenfallsAuch() {
        var removeAuch = NodeCorrector.replace(NodePointer.marked("Auch"), "");
        var removeAdverb = NodeCorrector.replace(NodePointer.marked("Adverb"), "");
        // Points at the token two places from the anchor. In the "ergänzend auch noch" branch this
        // is "noch", right after "auch".
        var removeNoch = NodeCorrector.replace(NodePointer.neighbor(2), "");
        // After "ebenfalls", "zugleich", "zusätzlich" or "zudem", two alternatives delete either
        // word. "ergänzend" itself is kept: only "auch" goes, together with "noch" when "noch"
        // sits two tokens after "ergänzend". After "darunter" or "teilweise", only "auch" is
        // removed.
        return N.form("auch").markAs("Auch").includeIntoReport().andOr(
                N.directlyAfter(N.form("ebenfalls|zugleich|zusätzlich|zudem").includeIntoReport().markAs("Adverb").correct(removeAuch).correct(removeAdverb)),
                N.directlyAfter(N.form("ergänzend").andOr(
                        N.withNeighbor(2, N.form("noch")).correct(removeAuch.join(removeNoch)),
                        N.correct(removeAuch))
                ),
                N.directlyAfter(N.form("darunter|teilweise").includeIntoReport().correct(removeAuch))
        ).message(REDUNDANCY_MSG);
    }

    private static NodePattern adverbNoch() {
        var removeNoch = NodeCorrector.replace(NodePointer.marked("Noch"), "");
        // A replacement with no target applies to the node it is attached to, here the adverb
        // before "noch". "bisher noch" therefore offers deleting either word, while after
        // "zukünftig" only "noch" is removed.
        var removeAdverb = NodeCorrector.replace("");
        return N.form("noch").markAs("Noch").includeIntoReport().andOr(
                N.directlyAfter(N.form("bisher|überdies|ergänzend|zusätzlich|zudem").includeIntoReport().correct(removeNoch).correct(removeAdverb)),
                N.directlyAfter(N.form("zukünftig").includeIntoReport().correct(removeNoch))
        ).message(REDUNDANCY_MSG);
    }

    /**
     * Matches the infinitive, present and past forms of "reaktivieren" by surface form, because
     * the pattern below rewrites the form itself with a regex: "reaktivierte" becomes
     * "aktivierte".
     */
    private static final NodePattern reaktivieren = N.form("reaktivier(e|en|t|st|te|test|ten|tet)?");

    private static NodePattern wiederErneuern() {
        // The verb lemmas accept any tag containing "VER", so finite forms and participles count
        // alike.
        var verb = N.pos(".*VER.*").lemma("erneuern|renovieren|wiederherstellen|wiederholen");
        // The adverb must hang off one of the verbs or a "reaktivieren" form as advmod or mark. It
        // is deleted, and for "reaktivieren" dropping "re" is offered as well. "wieder" under one
        // of the listed verbs is skipped when it has its own advmod or when its next sibling is an
        // obj or obl.
        return N.form("wieder|nochmals|neu").includeIntoReport()
                .correct(NodeCorrector.replace("")).withHead("advmod|mark", NodePattern.or(
                        verb.includeIntoReport(),
                        reaktivieren.correct(NodeCorrector.regexReplace("re(.*)", "$1")).includeIntoReport()
                )).andNot(N.form("wieder").withHead(verb).andOr(N.withDependent("advmod"),
                        N.withNextSibling(N.withHeadRelation("obj|obl"))))
                .message("Das Wort „$_“ mit dem Verb zusammen ist redundant, da beide Wiederholung oder Erneuerung implizieren");
    }

    /**
     * When "zusammen" is an advmod or mark right after "miteinander" or "gemeinsam", either word
     * may be deleted. Before "miteinander" under a root "umgehen", only "zusammen" goes; before
     * "miteinander" or "gemeinsam" elsewhere, either is deleted. When "zusammen" is a separated
     * particle (compound:prt) right after one of them, only the preceding adverb is deleted, so
     * the particle verb stays whole.
     */
    private static NodePattern zusammenMiteinader() {
        var removeZusammen = NodeCorrector.replace(NodePointer.marked("Zusammen"), "");
        return N.form("zusammen").markAs("Zusammen").andOr(
                N.withHead("advmod|mark", N).includeIntoReport().andOr(
                        N.directlyAfter(N.form("miteinander|gemeinsam").correct(removeZusammen)
                                .correct(NodeCorrector.replace(""))),
                        N.directlyBefore(NodePattern.or(
                                N.form("miteinander").includeIntoReport()
                                        .andOr(
                                                N.withHead(ROOT.form("umgehen").correct(removeZusammen)),
                                                N.correct(removeZusammen).correct(NodeCorrector.replace(""))
                                        ),
                                N.lemma("gemeinsam").includeIntoReport().correct(removeZusammen).correct(NodeCorrector.replace(""))
                        ))
                ),
                N.withHead("compound:prt", N).includeIntoReport().directlyAfter(
                        N.form("miteinander|gemeinsam").includeIntoReport().correct(NodeCorrector.replace("")))
        ).message(REDUNDANCY_MSG);
    }

    private static NodePattern zuletztAbschliessend() {
        // Four shapes are handled, each with two alternatives. If "abschließend" relates to "nicht
        // zuletzt" directly or through the root, it is deleted, or "nicht zuletzt" becomes
        // "abschließend" and the original is deleted. A "zuletzt" under the same root without
        // "nicht" works the same way. If "abschließend" is an amod right after "zuletzt", either
        // word is deleted.
        NodePattern zuletzt = N.form("zuletzt").markAs("Zuletzt").includeIntoReport();
        // "nicht zuletzt" is turned into "abschließend" as a whole, never split.
        NodePattern nichtBeforeZuletzt = zuletzt.withDependent("advmod", N.form("nicht").markAs("Nicht"));
        return N.lemma("abschließend").includeIntoReport().andOr(
                N.or(
                        N.withDependent("advmod", nichtBeforeZuletzt),
                        N.withHead("advmod", ROOT.withDependent("advmod", nichtBeforeZuletzt))
                ).correct(NodeCorrector.replace(""))
                        .correct(NodeCorrector.replace("")
                                .join(NodeCorrector.replaceNodes(NodePointer.marked("Nicht"), NodePointer.marked("Zuletzt"), "abschließend"))),
                N.withHead("advmod", ROOT.withDependent("advmod", zuletzt)).noDependents("advmod", N.form("nicht"))
                        .correct(NodeCorrector.replace(""))
                        .correct(NodeCorrector.replace(NodePointer.marked("Zuletzt"), "abschließend")
                                .join(NodeCorrector.replace(""))),
                N.withHead("conj", zuletzt).withDependent("cc", N.form("und").markAs("Und"))
                        .andOr(
                                N.withHead(N.withDependent("case", N.markAs("Case"))).correct(
                                        NodeCorrector.replace("")
                                                .join(NodeCorrector.replace(NodePointer.marked("Und"), "")))
                                        .correct( NodeCorrector.replaceNodes(NodePointer.marked("Zuletzt"), NodePointer.marked("Und"), "")
                                                .join(NodeCorrector.replace(NodePointer.marked("Case"), ""))
                                        ),
                                N.correct(NodeCorrector.replaceNodes(NodePointer.marked("Und"), NodePointer.anchor(), ""))
                                        .correct(NodeCorrector.replaceNodes(NodePointer.marked("Zuletzt"), NodePointer.marked("Und"), ""))
                        ),
                N.withHeadRelation("amod").directlyAfter(zuletzt)
                        .correct(NodeCorrector.replace(""))
                        .correct(NodeCorrector.replace(NodePointer.marked("Zuletzt"), "")))
                .message("Die Wörter „zuletzt“ und „abschließend“ drücken ähnliche Konzepte aus");
    }


    private static NodePattern explizitBetonen() {
        // Marks the verb as "Verb" for the message and reports the whole touched span, including
        // an optional advmod of "explizit".
        NodePattern redundantExplizit = N.form("explizit")
                .withHead("advmod", N.lemma("betonen|hervorheben|unterstreichen|herausstreichen").markAs("Verb"))
                .withOptionalDependent("advmod", N)
                .markAs("Advmod")
                .reportEverythingTouched()
                .message(EXPLIZIT_BETONEN_MSG);
        // The first branch covers an "explizit" that has an advmod of its own or is the first
        // token. It offers "ausdrücklich" and "besonders" instead of a plain deletion. The second
        // branch deletes "explizit".
        return N.or(
                N.or(redundantExplizit.withDependent("advmod"), firstToken.and(redundantExplizit))
                        .correct(NodeCorrector.replace("ausdrücklich", "besonders")),
                redundantExplizit.correct(NodeCorrector.replace("")));
    }

    /**
     * Package-visible, unlike the builders. They are shared between zurueckAntworten and any other
     * code in the package that refers to them.
     */
    final static NodePattern antworten = N.lemma("antworten|erwidern");
    /**
     * The regex accepts "zurück", "zurueck" and "zuruck".
     */
    final static NodePattern zurueck = N.form("zur(ue?|ü)ck");

    /**
     * A separated "zurück" that depends on "antworten" or "erwidern" as particle, advmod or iobj
     * is deleted, as in "Er antwortet zurück". The message names the verb through the "Verb" mark.
     */
    private static NodePattern zurueckAntworten() {
        return zurueck
                .withHead("compound:prt|advmod|iobj", antworten.markAs("Verb"))
                .correct(NodeCorrector.replace(""))
                .message("Das Wort „zurück“ ist redundant, da „$Verb“ bereits die Bedeutung des Zurückgebens beinhaltet");
    }

    /**
     * Two shapes are handled. In the first, "zunehmend" stands directly before the head of a
     * comparative that itself depends on "werdend". In the second, "zunehmend" stands directly
     * before the comparative, with "werdend" and an xcomp relation optional. The lambda turns the
     * shape into corrections.
     */
    private static NodePattern zunehmendComparativeAdj() {
        NodePattern nodeComparativeAdj = N.form("häufiger|stärker|mehr|öfter").markAs("ComparativeAdj").includeIntoReport();
        return N.form("zunehmend").markAs("Zunehmend").includeIntoReport().andOr(
                N.directlyBeforeHead().withHead("advmod", nodeComparativeAdj
                        .withHead("advmod", N.lemma("werdend").markAs("Werdend"))),
                N.directlyBefore(nodeComparativeAdj.andOptionally(N.withHead("advmod", N.lemma("werdend").markAs("Werdend")))
                        .andOptionally(N.withHeadRelation("xcomp").markAs("Xcomp")))
        ).message(ZUNEHMEND_COMPARATIVE_ADJ_MSG).and((node, match) -> {
            // "Werdend" is optional in the second shape, so it may be null, whereas
            // "ComparativeAdj" exists in both shapes.
            var werdend = match.findMarkedNode("Werdend");
            var comparativeAdj = match.getMarkedNode("ComparativeAdj");
            // "immer" is offered in every outcome, so "zunehmend häufiger" becomes "immer
            // häufiger".
            var zunehmendZuImmer = NodeCorrector.replace(node, "immer");
            if (werdend != null) {
                // "werdend" has seven letters, so only the inflection ending is kept and moved
                // onto "zunehmend". For example, "häufiger werdende" with "zunehmend" gives
                // "zunehmende".
                var zunehmendToAdj = node.lowForm() + werdend.lowForm().substring(7);
                // Example: "zunehmend häufiger werdende Fälle" yields "immer häufiger werdende
                // Fälle" or "zunehmende Fälle". The second removes the whole span from the
                // comparative through "werdende".
                return match
                        .withCorrector(zunehmendZuImmer)
                        .withCorrector(NodeCorrector.replace(node, zunehmendToAdj).join(NodeCorrector.replaceNodes(comparativeAdj, werdend, "")));
            }
            // The comparative is removed only when it is not an xcomp and its head is not an obl.
            // Otherwise only "zunehmend" becomes "immer".
            if (!comparativeAdj.hasHeadRelation("xcomp") && !N.withHead(N.withHeadRelation("obl")).matches(comparativeAdj)) {
                // Example: "zunehmend häufiger" offers "immer häufiger" and, by deleting the
                // comparative, plain "zunehmend".
                return match.withCorrector(zunehmendZuImmer).withCorrector(NodeCorrector.removeNode(comparativeAdj));
            }
            // An xcomp comparative, or one whose head is an obl, keeps its place, and only the
            // "immer" alternative is given.
            return match.withCorrector(zunehmendZuImmer);
        });
    }

    /**
     * Only an adjacent "mit" counts: "mit einbeziehen" becomes "einbeziehen", and a "mit"
     * separated from the verb by other words is not matched.
     */
    private static NodePattern mitEinbeziehen() {
        return N.form("mit").includeIntoReport()
                .directlyBefore(N.lemma("einbeziehen|einschließen").markAs("Verb"))
                .reportEverythingTouched()
                .message("Das Wort „mit“ ist überflüßig, da „$Verb“ bereits Teilnahme oder Inklusion bedeutet")
                .correct(NodeCorrector.replace(""));
    }

    /**
     * The verb lemma must start with "fort" and carry "weiter" as advmod. In "immer weiter
     * fortschreiten", the correction attached to "immer" spans it and its right neighbour, so
     * "immer weiter" goes as a pair. Without "immer", only "weiter" is deleted.
     */
    private static NodePattern weiterFortschreiten() {
        return N.lemma("fort(.*)").pos("VER.*").includeIntoReport()
                .withDependent("advmod", N.form("weiter").includeIntoReport().andOr(
                        N.directlyAfter(N.form("immer").includeIntoReport().correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), ""))),
                        N.correct(NodeCorrector.replace(""))
                ))
                .message("Das Wort „weiter“ ist redundant, da „$_“ bereits die Fortdauer eines Prozesses impliziert");
    }

    /**
     * "einzeln" must stand directly before "separat" or "getrennt", and deleting "einzeln" is
     * offered in every shape. After an amod or nsubj:pass "einzeln", that word becomes the bare
     * adverb "einzeln" and the second word is deleted. Before "voneinander", the second word is
     * deleted together with "voneinander". As an amod, the second word's ending moves onto
     * "einzeln". Otherwise the second word is deleted.
     */
    private static NodePattern einzelnSeparatGetrennt() {
        var removeEinzeln = NodeCorrector.replace(NodePointer.marked("Einzeln"), "");
        var einzelnToAdv = NodeCorrector.replace(NodePointer.marked("Einzeln"), "einzeln");
        var removeSeparatGetrennt = NodeCorrector.replace("");
        return N.lemma("separat|getrennt")
                .directlyAfter(N.lemma("einzeln").markAs("Einzeln"))
                .reportEverythingTouched()
                .andOr(
                        N.lemma("separat").message("Die Wörter „einzeln“ und „separat“ drücken ähnliche Konzepte aus"),
                        N.message("Die Wörter „einzeln“ und „getrennt“ drücken ähnliche Konzepte aus"))
                .andOr(
                        N.withHeadRelation("advmod").directlyAfter(N.withHeadRelation("amod|nsubj:pass"))
                                .correct(einzelnToAdv.join(removeSeparatGetrennt)),
                        N.withHeadRelation("advmod").directlyBefore(N.form("voneinander"))
                                .directlyAfter(N.withHeadRelation("advmod"))
                                .correct(einzelnToAdv.join(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), ""))),
                        N.withHeadRelation("amod").directlyAfter(N.withHeadRelation("advmod")).and(NodePattern.custom((node, match) -> {
                            var einzeln = match.getMarkedNode("Einzeln");
                            // "einzeln" takes the ending of the following adjective. For example,
                            // "einzeln separaten" gives "einzelnen" followed by nothing.
                            var lemma = node.hasLemma("getrennt") ? "getrennt" : "separat";
                            // "separat" has seven letters and "getrennt" eight. The lemma picks
                            // the length, so only the ending is copied: "getrennten" leaves "en".
                            var einzelnToAdj = einzeln.lowForm() + node.lowForm().substring(lemma.length());
                            return match.withCorrector(NodeCorrector.replace(einzeln, einzelnToAdj).join(NodeCorrector.replace(node, "")));
                        })),
                        N.correct(removeSeparatGetrennt))
                .correct(removeEinzeln);
    }

    /**
     * Matches "Potenzial" or "Möglichkeit" right after "potenziell", "möglich" or an adjectival
     * "potenzial". If the adjective has its own advmod, only the softer "could be redundant"
     * message is given, with no correction. Otherwise the adjective is deleted.
     */
    private static NodePattern moeglichesPotenzial() {
        return N.lemma("Poten[zt]ial|Möglichkeit").includeIntoReport().markAs("Nomen").directlyAfter(
                        N.or(N.lemma("poten[zt]iell|möglich"), N.form("poten[zt]ial(e[rnsm]?)?")).includeIntoReport()
                                .andOr(
                                        N.withDependent("advmod").message("Die Wörter „$Nomen“ und „$_“ könnten redundant sein, da sie ähnliche Konzepte ausdrücken"),
                                        N.correct(NodeCorrector.replace(""))
                                                .message("Die Wörter „$Nomen“ und „$_“ drücken ähnliche Konzepte aus")
                                )
                );
    }

    private static NodePattern ergaenzenderZusatz() {
        // Both lemmas get the same mark, so the message and the pointer-based corrections work for
        // "ergänzend" and "zusätzlich" alike.
        final var nodeErgaenzend = N.lemma("ergänzend|zusätzlich").markAs("Ergaenzend").includeIntoReport();
        final var removeErgaenzend = NodeCorrector.replace(NodePointer.marked("Ergaenzend"), "");
        // Five attachments are handled. Followed by another amod, the word is rewritten to
        // "weiter" plus its ending by regex, so "zusätzlichen" becomes "weiteren". As the only
        // adjacent amod, it is deleted. In "ergänzend als Zusatz", either the adverb or "als
        // Zusatz" is deleted. As an advmod of the word governing the noun, it becomes "darüber
        // hinaus" or "außerdem" as the first token, or is deleted or becomes "ebenfalls" before an
        // adjective. In other positions it is deleted.
        return N.lemma("Zusatz|Ergänzung").includeIntoReport()
                .andOr(
                        N.withDependent("amod", N.directlyAfter(nodeErgaenzend.withHeadRelation("amod").markAs("ZweitesAmod").includeIntoReport()))
                                .correct(NodeCorrector.regexReplace(NodePointer.marked("Ergaenzend"), ".*(end|lich)(.*)", "weiter$2")),
                        N.withDependent("amod", nodeErgaenzend.andNot(N.directlyBefore(N.withHeadRelation("amod"))))
                                .correct(removeErgaenzend),
                        N.directlyAfter(N.form("als|in").markAs("Case").directlyAfter(nodeErgaenzend))
                                .correct(removeErgaenzend)
                                .correct(NodeCorrector.replace("")
                                        .join(NodeCorrector.replace(NodePointer.marked("Case"), ""))),
                        N.withHead("obl|obj|nsubj|nsubj:pass", N.withDependent("advmod", or(
                                firstToken.and(nodeErgaenzend)
                                        .correct(NodeCorrector.replace(NodePointer.marked("Ergaenzend"), "darüber hinaus"))
                                        .correct(NodeCorrector.replace(NodePointer.marked("Ergaenzend"), "außerdem")),
                                nodeErgaenzend.directlyBefore(N.pos("ADJ.*"))
                                        .correct(NodeCorrector.replace(NodePointer.marked("Ergaenzend"), ""))
                                        .correct(NodeCorrector.replace(NodePointer.marked("Ergaenzend"), "ebenfalls")),
                                nodeErgaenzend.correct(removeErgaenzend)))),
                        N.withHead("nmod", nodeErgaenzend).correct(removeErgaenzend)
                )
                .message("Entfernen oder ersetzen Sie das überflüssige „$Ergaenzend“");
    }

    /**
     * The pattern anchors on "Mitteilung", so neighbor(-1) is the adjective directly before it:
     * "kommunikative Mitteilung" becomes "Mitteilung".
     */
    private static NodePattern kommunikativeMitteilung() {
        return N.lemma("Mitteilung").directlyAfter(N.lemma("kommunikativ"))
                .reportEverythingTouched()
                .message("Die Wörter „Mitteilung“ und „kommunikativ“ sind redundant, da beide Kommunikation bedeuten")
                .correct(NodeCorrector.replace(NodePointer.neighbor(-1), ""));
    }

    private static NodePattern exemplarischesBeispiel() {
        // "exemplarisch" is deleted in each of three places: as an amod of "Beispiel", as a
        // modifier of the noun's own modifier, or as an advmod of the word that takes "Beispiel"
        // as object, oblique or subject.
        NodePattern exemplarisch = N.lemma("exemplarisch").markAs("Exemplarisch").includeIntoReport();
        return N.lemma("Beispiel").includeIntoReport()
                .andOr(
                        N.withDependent("amod", exemplarisch),
                        N.withDependent("nmod|amod", N.withDependent("amod|advmod", exemplarisch)),
                        N.withHead("obj|obl|nsubj|nsubj:pass", N.withDependent("advmod", exemplarisch))
                )
                .message("Entfernen oder ersetzen Sie das überflüssige „exemplarisch“")
                .correct(NodeCorrector.replace(NodePointer.marked("Exemplarisch"), ""));
    }

    /**
     * The marks "Darueber" and "Hinaus" are set by the returned pattern but read by corrections
     * inside withEbenfalls, so withEbenfalls works only when nested in that pattern.
     */
    private static NodePattern darueberHinausEbenfalls() {
        var nodeHinaus = N.form("hinaus").markAs("Hinaus").includeIntoReport();
        // "ebenfalls" must be an advmod of the node this pattern is applied to. After "natürlich",
        // "jedoch" or "allerdings", one alternative removes that word together with "ebenfalls",
        // and the other removes "darüber hinaus". Otherwise one alternative deletes "ebenfalls",
        // and the other writes "ebenfalls" in place of "darüber hinaus" and deletes the original.
        NodePattern withEbenfalls = N.withDependent("advmod", N.form("ebenfalls").markAs("Ebenfalls").includeIntoReport()
                .andOr(
                        N.directlyAfter(N.form("natürlich|jedoch|allerdings")
                                .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), ""))
                                .correct(NodeCorrector.replaceNodes(NodePointer.marked("Darueber"), NodePointer.marked("Hinaus"), ""))),
                        N.correct(NodeCorrector.replace(""))
                                .correct(
                                        NodeCorrector.replaceNodes(NodePointer.marked("Darueber"), NodePointer.marked("Hinaus"), "ebenfalls")
                                                .join(NodeCorrector.replace(""))
                                )
                )
        );
        // A "darüber" whose advmod head is itself a subject is excluded.
        return N.form("darüber").markAs("Darueber").includeIntoReport()
                .andNot(N.withHead("advmod", N.withHeadRelation("nsubj")))
                .andOr(
                        N.directlyBefore(nodeHinaus).withHead("case|advmod",
                                N.or(withEbenfalls, N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", withEbenfalls))),
                        N.directlyBefore(nodeHinaus.withHead("advmod", withEbenfalls))
                )
                .message("Die Ausdrücke „darüber hinaus“ und „ebenfalls“ zusammen sind überflüssig");
    }

    /**
     * Example: "sich nur auf Mitglieder beschränken" gives "sich auf Mitglieder beschränken", with
     * "nur" found under the obl "Mitglieder". "ausschließlich" is deleted the same way but must
     * modify the verb itself.
     */
    private static NodePattern nurBeschraenkenAuf() {
        // "nur" is matched on the obl of "beschränken", while "ausschließlich" is matched directly
        // on the verb.
        return N.lemma("beschränken").includeIntoReport().andOr(
                N.withDependent("obl", N.withDependent("advmod", N.form("nur").includeIntoReport()
                        .correct(NodeCorrector.replace("")))).message("Die Wörter „nur“ und „beschränken“ implizieren eine Begrenzung"),
                N.withDependent("advmod", N.form("ausschließlich").includeIntoReport()
                        .correct(NodeCorrector.replace(""))).message("Die Wörter „ausschließlich“ und „beschränken“ implizieren eine Begrenzung")
        );
    }

    private static NodePattern restriktiveBeschraenkung() {
        var nodeRestriktiv = N.lemma("restriktiv").markAs("Restriktiv");
        // The custom pattern runs on the "restriktiv" node and reads the noun through the "Noun"
        // mark, so it works only inside the pattern below that sets that mark.
        NodePattern inflectAdjective = NodePattern.custom((restriktiv, match) -> {
            // Whatever follows "restriktiv" is treated as the ending and kept. For example,
            // "restriktive" gives "strenge" or "starke".
            var suffix = restriktiv.lowForm().substring("restriktiv".length());
            var replacementStreng = "streng" + suffix;
            var replacementStark = "stark" + suffix;
            var restriktiveToStark = NodeCorrector.replace(restriktiv, replacementStark);
            // "streng" is offered only for "Beschränkung". "Einschränkung" gets only "stark".
            if (match.getMarkedNode("Noun").hasLemma("Beschränkung")) {
                return match.withCorrector(NodeCorrector.replace(restriktiv, replacementStreng)).withCorrector(restriktiveToStark);
            }
            return match.withCorrector(restriktiveToStark);
        });
        // As an amod with its own advmod, "restriktiv" is inflected to "streng" or "stark". As a
        // bare amod, it is deleted. When "restriktiv" governs the noun, directly or through xcomp,
        // it is replaced by the uninflected "stark", plus "streng" for "Beschränkung".
        return N.lemma("Beschränkung|Einschränkung").markAs("Noun").andOr(
                N.withDependent("amod", nodeRestriktiv.andOr(
                        N.withDependent("advmod").and(inflectAdjective),
                        N.correct(NodeCorrector.replace(""))
                )),
                N.withHead(CommonPatterns.possiblySkipDown("xcomp", nodeRestriktiv)).andOptionally(
                        N.lemma("Beschränkung").correct(NodeCorrector.replace(NodePointer.marked("Restriktiv"), "streng"))
                ).correct(NodeCorrector.replace(NodePointer.marked("Restriktiv"), "stark"))
        ).message("Die Wörter „$_“ und „restriktiv“ sind redundant, da beide Begrenzung bedeuten");
    }

    private static NodePattern zunehmendSteigern() {
        // "steigern" needs "zunehmend" as advmod, and a reflexive "sich" only changes the message
        // and enables the lemma change below. If "zunehmend" holds an obligatory first position,
        // it is only replaced with "nach und nach". Otherwise the alternatives are deleting
        // "zunehmend" or replacing it with "nach und nach". With "sich" there is one more: delete
        // "sich" and "zunehmend" and change the verb lemma to "zunehmen".
        return N.lemma("steigern").includeIntoReport()
                .withDependent("advmod", N.form("zunehmend").includeIntoReport().markAs("Zunehmend"))
                .andOr(
                        N.withDependent("expl:pv|obj", N.lemma("sich").markAs("Sich"))
                                .message("Die Wörter „zunehmend“ und „sich steigern“ sind redundant, da beide Zunahme bedeuten"),
                        N.message("Die Wörter „zunehmend“ und „steigern“ sind redundant, da beide Zunahme bedeuten"))
                .andOr(markedNodeMatches("Zunehmend", obligatoryFirstPlace.correct(NodeCorrector.replace("nach und nach"))),
                        N.markAs("Steigern")
                                .correct(NodeCorrector.replace(NodePointer.marked("Zunehmend"), ""))
                                .andOptionally(
                                        markedNodeMatches("Sich", N.correct(NodeCorrector.replace(NodePointer.marked("Sich"), "")
                                                .join(NodeCorrector.replace(NodePointer.marked("Zunehmend"), "")).join(LemmaChanges.changeOwnVerbLemma("zunehmen").corrector(NodePointer.marked("Steigern")))))
                                ).correct(NodeCorrector.replace(NodePointer.marked("Zunehmend"), "nach und nach"))
                );
    }

    private static NodePattern strukturellerAufbau() {
        NodePattern nodeStrukturell = N.lemma("strukturell").markAs("Strukturell").includeIntoReport();
        var potentialRedundancy = "Die Wörter „strukturell“ und „Aufbau“ könnten redundant sein, da beide Struktur oder Organisation bedeuten";
        var removeStrukturell = "Die Wörter „strukturell“ und „Aufbau“ sind redundant, da beide Struktur oder Organisation bedeuten";
        // As a plain amod of "Aufbau", "strukturell" is deleted. In "von strukturellem Aufbau
        // her", the pair "von strukturellem" becomes "vom", giving "vom Aufbau her". When
        // "strukturell" is linked as advmod or conj, or reaches the noun through another amod,
        // only the softer "could be redundant" message is given.
        return N.lemma("Aufbau").includeIntoReport()
                .withDependent("amod",
                        N.or(
                                nodeStrukturell.andOr(
                                        N.withHeadRelation("amod").andOr(
                                                N.form("strukturellem").directlyAfter(N.withHeadRelation("case").form("von").beforeHead()
                                                                .withHead(N.withDependent("case", N.form("her")))
                                                                .correct(NodeCorrector.replace("vom").join(NodeCorrector.replace(NodePointer.marked("Strukturell"), ""))))
                                                        .message(removeStrukturell),
                                                N.correct(NodeCorrector.replace(""))
                                                        .message(removeStrukturell)),
                                        N.withHeadRelation("advmod|conj").message(potentialRedundancy)
                                ),
                                N.withDependent("advmod|conj", nodeStrukturell).message(potentialRedundancy)
                        )
                );
    }

    /**
     * Example: in "Wenn ich abnehme, dann werde ich schlank sein", "dann" follows the comma and
     * modifies the main clause. That clause has an advcl marked "wenn" placed before "dann", so
     * "dann" is deleted. "falls" counts like "wenn". The subordinate clause must not have a ccomp,
     * xcomp or conj dependent that follows it. "wenn" enters the report with ReportingKind.Hover.
     */
    private static NodePattern wennDann() {
        return N.form("dann")
                .markAs("Dann")
                .includeIntoReport()
                .directlyAfter(CommonPatterns.comma)
                .withHead("advmod", clause
                        .withDependent("advcl|ccomp", N.withDependent("mark", N.form("wenn|falls").includeIntoReport(ReportingKind.Hover))
                                .noDependents("ccomp|xcomp|conj", N.afterHead()).before("Dann")))
                .message(WENN_DANN_MSG)
                .correct(NodeCorrector.replace(""));
    }

    private static NodePattern taeglicherAlltag() {
        // "Alltag" as an object or with a conj dependent is not matched.
        NodePattern nodeAlltag = N.lemma("Alltag").noHeadRelation("obj").noDependents("conj").includeIntoReport();
        // Covers an object that has a permitted "Alltag" as its nmod.
        NodePattern objWithDependentAlltag = N.withHeadRelation("obj").withDependent("nmod", nodeAlltag);
        // "täglich" is deleted in every shape. As an amod of an "Alltags…" compound, the compound
        // is also offered without "Alltags". As an amod of a noun ending in "alltag", only the
        // deletion is offered. As an advmod, "täglich" needs "Alltag" as its next sibling, as an
        // nmod or next sibling of that sibling, or as the nmod of an object sibling.
        return N.lemma("täglich").includeIntoReport().andOr(
                N.withHead("amod", N.lemma("Alltags(.*)").markAs("FirstRootWord")).and((node, match) -> {
                    // Example: "täglichen Alltagsleben" gives "täglichen Leben" here, besides
                    // "Alltagsleben" from deleting the adjective.
                    var firstRootWord = match.getMarkedNode("FirstRootWord");
                    // "Alltags" has seven letters. For example, "Alltagsleben" gives "Leben",
                    // capitalised.
                    return match.withCorrector(NodeCorrector.replace(firstRootWord,
                            StringTools.uppercaseFirstChar(firstRootWord.form().substring(7))));
                }),
                N.withHead("amod", N.lemma("(.*)alltag")),
                N.withHead("advmod", N).withNextSibling(or(
                        nodeAlltag,
                        N.withHeadRelation("advmod|obj").andOr(
                                N.withDependent("nmod", nodeAlltag),
                                N.pos("ADV.*|ADJ.*").withNextSibling(nodeAlltag)
                        ),
                        objWithDependentAlltag))
        ).message(TAEGLICHER_ALLTAG_MSG)
                .correct(NodeCorrector.replace(""));
    }

    private static NodePattern zeitlichSynchron() {
        // Not matched when "räumlich" appears anywhere in the sentence.
        NodePattern zeitlich = N.lemma("zeitlich").markAs("Zeitlich").noDependents("conj")
                .andNot(N.inSentenceWith(N.lemma("räumlich"))).includeIntoReport();
        // "synchron" or "asynchron" with any ending must be modified by "zeitlich", directly or
        // through an advcl, and "zeitlich" is deleted: "zeitlich synchron" becomes "synchron".
        return N.form("synchron.*|asynchron.*").includeIntoReport().andOr(
                N.withDependent("advmod|amod", zeitlich),
                N.withHead("advmod", possiblySkipDown("advcl", N.withDependent("advmod", zeitlich)))
        ).message("Das Wort „$_“ beinhaltet bereits eine zeitliche Komponente")
                .correct(NodeCorrector.replace(NodePointer.marked("Zeitlich"), ""));
    }

    /**
     * Matches a word whose removal would empty a required clause position. Three cases count: the
     * clause's first token; a token right after a coordinator or punctuation (not a parenthesis)
     * that starts a clause, excluding one right before the head of a past-participle acl; and a
     * token followed by a sibling copula or auxiliary that precedes its head. Callers withhold or
     * reshape deletions when it matches.
     */
    private static final NodePattern obligatoryFirstPlace = N.or(
            firstToken.inPhrase(clause),
            N.directlyAfter(N.withHeadRelation("cc|punct").andNot(parenthesis))
                    .directlyBefore(clause).andNot(N.directlyBeforeHead().withHead(N.pos("PA2.*").withHeadRelation("acl"))),
            N.withNextSibling(N.withHeadRelation("cop|aux.*").beforeHead())
    );
    /**
     * Prefixes after which "zu" is written as a separate word, not inserted into the verb.
     */
    final static String inseparablePrefix = "(durch|über|um|unter|voll|wider|hinter|ent)";
    /**
     * All alternatives sit in one outer group, which is group 1 because its parenthesis opens
     * first, so replaceFirst(verbPrefix + ..., "$1") yields just the prefix. The leading "r?"
     * admits short forms such as "rauf", "raus" and "runter". A bare "zu" also counts as a prefix.
     * In prefixedVerbWithZu the prefix therefore comes before "zu": for "aufzuhören", "auf" is
     * captured and "zuhören" follows.
     */
    public final static String verbPrefix = "(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?)";
    /**
     * Verbs like "anzufangen": a separable prefix, then "zu", then at least three more letters.
     */
    public final static String prefixedVerbWithZu = verbPrefix + "zu.{3,}";
    /**
     * A separable prefix followed by at least three letters, so a bare prefix word does not count
     * as a prefixed verb.
     */
    public final static String prefixedVerb = verbPrefix + ".{3,}";


    private static NodePattern scheintAnscheinend() {
        // Given without any correction, when neither the verb rewrite nor deleting "anscheinend"
        // applies.
        var rephrasingSuggestion = "Versuchen Sie, „anscheinend“ zu ersetzen, da der Satz bereits „scheinen“ enthält";
        var redundancyMessage = "Das Wort „anscheinend“ ist redundant, da „scheinen“ bereits eine Vermutung impliziert";
        // "Anscheinend" occurs in each of the four shapes below, so getMarkedNode in the lambda
        // finds it in every match.
        NodePattern anscheinendDependent = N.withDependent("advmod", N.form("anscheinend").includeIntoReport().markAs("Anscheinend"));
        // An auxiliary or copula is not taken when a conj follows it as its next sibling.
        NodePattern auxDependent = N.withDependent("aux.*|cop", N.andNot(N.withNextSibling(N.withHeadRelation("conj")))
                .markAs("Aux"));
        NodePattern afterZu = N.directlyAfter(N.form("zu"));
        // Four shapes are handled: "anscheinend" modifies "scheinen" itself (with an optional
        // xcomp), a conjunct of "scheinen", its xcomp, or a clause that "scheinen" attaches to as
        // acl.
        return N.lemma("scheinen").includeIntoReport().andOr(
                anscheinendDependent.andOptionally(N.withDependent("xcomp", N.markAs("Xcomp").andOptionally(auxDependent))),
                N.withDependent("conj", anscheinendDependent),
                N.withDependent("xcomp", anscheinendDependent.markAs("Xcomp").andOptionally(auxDependent)),
                N.withHead("acl", clause.and(anscheinendDependent))
        ).and((node, match) -> {
            // "Xcomp" and "Aux" are optional, so both may be null and are checked before use.
            var xcomp = match.findMarkedNode("Xcomp");
            var anscheinend = match.getMarkedNode("Anscheinend");
            var aux = match.findMarkedNode("Aux");
            var removeAnscheinend = NodeCorrector.replace(anscheinend, "");
            boolean auxWithZu = afterZu.matches(aux);
            boolean xcompWithZu = afterZu.matches(xcomp);
            // A coordinated infinitive blocks this rewrite, since only one verb could be folded
            // into "scheinen".
            if (xcomp != null && xcomp.hasForm(prefixedVerbWithZu) && !xcomp.hasDependent("conj")) {
                // The verb prefix is captured from a "prefix + zu + stem" infinitive. For example,
                // "aufzuhören" gives prefix "auf", then "zuhören", then "hören". "scheinen" takes
                // the stem as its new lemma and the prefix is reattached after it.
                String prefix = xcomp.lowForm().replaceFirst(verbPrefix + "zu.{3,}", "$1");
                var xcompStemWithZuPrefix = xcomp.lowForm().substring(prefix.length());
                String replacement = xcompStemWithZuPrefix.substring("zu".length());
                // Deleting "anscheinend" and the verb rewrite are separate alternatives. The
                // rewrite inserts the prefix after the infinitive and then empties the infinitive,
                // so the particle ends up where the infinitive stood.
                return match.withMessage(redundancyMessage)
                        .withCorrector(NodeCorrector.replace(anscheinend, ""))
                        .withCorrector(LemmaChanges.changeOwnVerbLemma(replacement).corrector(node)
                                .join(NodeCorrector.insertAfter(xcomp, " " + prefix))
                                .join(NodeCorrector.replace(xcomp, "")));
            }
            // When the auxiliary or the xcomp directly follows "zu", "scheinen" is replaced by
            // that verb and the "zu ..." span is deleted.
            if (auxWithZu || xcompWithZu) {
                // When both the auxiliary and the xcomp follow "zu", the auxiliary is used.
                var replacementForScheinen = auxWithZu ? aux : xcomp;
                String verbForm = replacementForScheinen.lowForm();
                // A null previous node would leave no "zu" to remove, so the rewrite is skipped.
                if (replacementForScheinen.prevNode() != null) {
                    // The infinitive's form becomes the new lemma of "scheinen", and the two-token
                    // span from "zu" to the infinitive is removed. For example, in "scheint
                    // anscheinend zu schlafen", "scheint" is changed to the lemma "schlafen" and
                    // "zu schlafen" is removed.
                    var scheinenToAnotherVerb = LemmaChanges.changeOwnVerbLemma(verbForm).corrector(node)
                            .join(NodeCorrector.replaceNodes(replacementForScheinen.prevNode(), replacementForScheinen, ""));
                    // If "anscheinend" holds the first position, deleting it would break word
                    // order. Then only the verb rewrite is offered.
                    if (obligatoryFirstPlace.matches(anscheinend)) return  match.withMessage(redundancyMessage).withCorrector(scheinenToAnotherVerb);
                    return match.withMessage(redundancyMessage).withCorrector(removeAnscheinend).withCorrector(scheinenToAnotherVerb);
                }
            }
            // With a conj on "scheinen" or "anscheinend" in first position, there is no safe edit.
            // Only a rephrasing hint is given.
            if (node.hasDependent("conj") || obligatoryFirstPlace.matches(anscheinend)) return match.withMessage(rephrasingSuggestion);

            // Default: only "anscheinend" is deleted.
            return match.withCorrector(removeAnscheinend).withMessage(redundancyMessage);
        });
    }

    private static NodePattern innenHohl() {
        // Example: "innen hohl" gives "hohl", and "hohl" may also be reached through an acl. When
        // "innen" holds an obligatory first position, the branch without a correction applies, so
        // only the message is shown.
        return N.form("innen").includeIntoReport()
                .withHead("advmod", possiblySkipUp("acl", N.lemma("hohl").includeIntoReport()))
                .andOr(obligatoryFirstPlace, N.correct(NodeCorrector.replace("")))
                .message("Das Wort „innen“ ist redundant, da „hohl“ bereits Leere im Inneren impliziert");
    }

    private static NodePattern ploetzlichAufEinmal() {
        // When "plötzlich" holds the first position, the alternatives keep a word there: drop "auf
        // einmal", or write "auf einmal" in its place and drop the later pair. As an amod, only
        // "auf einmal" goes. When "auf einmal" holds the first position, the mirrored alternatives
        // apply. Otherwise either expression is deleted.
        var ploetzlich = N.lemma("plötzlich").markAs("Plötzlich").includeIntoReport();
        // neighbor("AufEinmal", -1) is the "auf" before the marked "einmal", so this removes both
        // words.
        var removeAufEinmal = NodeCorrector.replaceNodes(NodePointer.neighbor("AufEinmal", -1), NodePointer.marked("AufEinmal"), "");
        var removePloetzlich = NodeCorrector.replace(NodePointer.marked("Plötzlich"), "");
        // The anchor is "einmal", position 1 of the sequence. It must be an obl of "plötzlich", of
        // a clause where "plötzlich" modifies an argument, or of a clause-level head whose
        // argument has "plötzlich" as amod.
        return N.inFormSequence(1, "auf", "einmal").markAs("AufEinmal").reportEverythingTouched()
                .withHead("obl", or(
                        ploetzlich,
                        clause.and(possiblySkipDown("nsubj(:pass)?|i?obj|obl|nmod|compound", N.withDependent("advmod|amod", ploetzlich))),
                        N.withHead("a(dv)?cl|ccomp|xcomp", N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
                                .withDependent("amod", ploetzlich))))
                .message("Die Ausdrücke „plötzlich“ und „auf einmal“ sind redundant, da beide Unerwartetes bedeuten")
                .andOr(
                        markedNodeMatches("Plötzlich", or(
                                obligatoryFirstPlace.correct(removeAufEinmal).correct(NodeCorrector.replace("auf einmal").join(removeAufEinmal)),
                                N.withHeadRelation("amod").correct(removeAufEinmal)
                        )),
                        obligatoryFirstPlace
                                .correct(removePloetzlich)
                                .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "plötzlich").join(removePloetzlich)),
                        N.correct(removeAufEinmal).correct(removePloetzlich)
                );
    }

    private static NodePattern exaktGenau() {
        var removeExakt = NodeCorrector.replace(NodePointer.marked("Exakt"), "");
        // "exakt genauso" offers deleting "exakt" or shortening "genauso" to "so". For an amod
        // "genau", deleting "exakt" is offered along with moving the ending onto "exakt".
        // Otherwise either word is deleted.
        return N.lemma("genau|genauso").includeIntoReport()
                .directlyAfter(N.form("exakt").markAs("Exakt").includeIntoReport())
                .andOr(
                        N.form("genauso").correct(removeExakt).correct(NodeCorrector.replace("so")),
                        N.lemma("genau").andOr(
                                N.withHeadRelation("amod").correct(removeExakt).and((node, match) -> {
                                    var exakt = match.getMarkedNode("Exakt");
                                    // "genau" has five letters, so its ending moves onto "exakt".
                                    // For example, "exakt genauen" gives "exakten".
                                    var exaktToAdj = "exakt" + node.form().substring(5);
                                    return match.withCorrector(NodeCorrector.replace(node, exaktToAdj).join(NodeCorrector.replace(exakt, "")));
                                }),
                                N.correct(removeExakt).correct(NodeCorrector.replace(""))
                        )
                ).message("Die Wörter „exakt“ und „genau“ sind redundant, da beide Genauigkeit bedeuten");
    }

    private static NodePattern alsoFolglich() {
        var removeFolglich = NodeCorrector.replace(NodePointer.marked("Folglich"), "");
        var removeAlso = NodeCorrector.replace(NodePointer.marked("Also"), "");
        // "folglich" must be an advmod or amod of the clause that "also" modifies. Whichever word
        // holds an obligatory first position keeps that slot filled. One alternative deletes the
        // other word, and the second writes the other word into the first slot and deletes its
        // original. Otherwise either word may be deleted.
        return N.form("also").markAs("Also").includeIntoReport()
                .withHead("advmod", clause
                        .withDependent("advmod|amod", N.form("folglich").markAs("Folglich").includeIntoReport()))
                .message("Die Wörter „also“ und „folglich“ sind redundant, da beide eine Schlussfolgerung markieren")
                .andOr(
                        obligatoryFirstPlace.correct(removeFolglich).correct(NodeCorrector.replace("folglich").join(removeFolglich)),
                        markedNodeMatches("Folglich", obligatoryFirstPlace.correct(removeAlso).correct(NodeCorrector.replace("also").join(removeAlso))),
                        N.correct(removeFolglich).correct(NodeCorrector.replace(""))
                );
    }

    private static NodePattern zusaetzlchHinzu() {
        var hinzu = N.lemma("hinzu.*").markAs("Hinzu").includeIntoReport();
        var removeAdverbMsg = "Entfernen Sie „$_“, da „hinzu-“ bereits eine Ergänzung bedeutet";
        // Matches an adverb whose head, through advmod or obl, is "kommen".
        var headIsKommen = N.withHead("advmod|obl", N.lemma("kommen"));
        var removeHinzu = NodeCorrector.replace(NodePointer.marked("Hinzu"), "");
        var adv = N.lemma("zusätzlich|ergänzend");
        // The adverb must modify, possibly through an argument or advmod, a clause whose verb is a
        // "hinzu" lemma or has a "hinzu" particle. If another such adverb follows, or the adverb
        // is an amod, only a message is given. In an obligatory first position with "kommen", it
        // becomes "hinzu" and the particle is removed; elsewhere in that position, "außerdem" or
        // "darüber hinaus" replaces it. In other positions it is deleted, and "zusätzlich" may
        // instead stay while "hinzu" is removed.
        return adv.includeIntoReport().withHead("advmod|amod", possiblySkipUp("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod",
                        clause.andOr(hinzu, N.withDependent("compound:prt", hinzu))))
                .andOr(
                        N.before(adv).message("Beide Wörter zusammen sind redundant, da „hinzu-“ bereits eine Ergänzung impliziert"),
                        N.withHeadRelation("amod").message("Ersetzen Sie „$_“ oder das Verb mit „hinzu-“, da beide eine Ergänzung bedeuten"),
                        obligatoryFirstPlace.andOr(
                                headIsKommen.message(removeAdverbMsg)
                                        .correct(NodeCorrector.replace("hinzu").join(removeHinzu)),
                                N.withHead("advmod", N.withHeadRelation("advmod")).message("Das Verb mit „hinzu-“ und „$_“ könnten redundant sein"),
                                N.message(removeAdverbMsg)
                                        .correct(NodeCorrector.replace("außerdem", "darüber hinaus"))
                        ),
                        or(
                                N.form("zusätzlich").correct(removeHinzu).message("Verwenden Sie „$_“ oder „hinzu“, da beide eine Ergänzung bedeuten"),
                                N.message(removeAdverbMsg)
                        ).correct(NodeCorrector.replace(""))
                );
    }

    private static NodePattern ungefaehrFast() {
        // A node that is the "ungefähr" of "nicht von ungefähr" is never taken, as either the
        // first or the second adverb.
        var approxAdv = N.form("fast|ungefähr|beinah(e)|nahezu|annähernd")
                .andNot(N.inFormSequence(2, "nicht", "von", "ungefähr"));
        var adv1 = approxAdv.includeIntoReport();
        // The same word set under its own mark, so the message can name both words and the second
        // correction can target it.
        var adv2 = approxAdv.markAs("Adv2").includeIntoReport();
        var approxNummod = N.withDependent("nummod|det", N.withDependent("advmod", adv2));
        // The two adverbs may be adjacent, siblings, or linked through a number or determiner they
        // both relate to. Each shape offers deleting either adverb.
        return adv1.andOr(
                N.directlyBefore(adv2),
                N.withNextSibling(adv2),
                N.withHead("advmod", possiblySkipDown("obl", approxNummod)),
                N.withNextSibling(N.withHeadRelation("advmod").withDependent("obl",
                        possiblySkipDown("nummod", approxNummod))),
                N.withNextSibling(N.withDependent("advmod", adv2.beforeHead()))
        ).message("Die Wörter „$_“ und „$Adv2“ sind redundant, da beide Ungenauigkeit oder Näherung implizieren")
                .correct(NodeCorrector.replace(""))
                .correct(NodeCorrector.replace(NodePointer.marked("Adv2"), ""));
    }

    private static NodePattern baeuerlichRustikal() {
        var mod = N.lemma("bäuerlich|rustikal|dörflich|ländlich").includeIntoReport();
        // The second modifier must not be the node already marked as the first.
        var mod2 = mod.markAs("Mod2").andNot(N.alreadyMarkedAs("Mod1"));
        String message = "Verwenden Sie entweder „$_“ oder „$Mod2“, da beide dasselbe Konzept ausdrücken";
        var removeMod1 = NodeCorrector.replace(NodePointer.marked("Mod1"), "");
        // When the first modifier is an advmod of the second, the second's ending moves onto it.
        // When it is a sibling before the second, either is deleted. When the two are linked by
        // conj, or attached to a noun or clause near each other, only the message is given.
        return mod.markAs("Mod1").andOr(
                N.withHead("advmod", mod2).and((node, match) -> {
                    var adverb = match.getMarkedNode("Mod2");
                    // The first lemma reading is assumed to be a prefix of the form. Everything
                    // after it is the ending, which is copied onto the other adjective. For
                    // example, "rustikal ländliche" gives "rustikale".
                    int stemEnd = adverb.lemmaReadings().get(0).length();
                    // Example: in "rustikal ländliche Küche", the lemma "ländlich" has eight
                    // letters and leaves "e", so "rustikal" becomes "rustikale" and "ländliche" is
                    // deleted. The other alternative deletes "rustikal".
                    var newAdverb = node.lowForm() + adverb.lowForm().substring(stemEnd);
                    return match.withCorrector(NodeCorrector.replace(node, newAdverb).join(NodeCorrector.replace(adverb, "")))
                            .withCorrector(NodeCorrector.replace(node, ""));
                }),
                N.withNextSibling(mod2.correct(NodeCorrector.replace(""))).correct(removeMod1),
                possiblySkipUp("amod", possiblySkipUp("nsubj(:pass)?|i?obj|obl|nmod|compound", possiblyConj(N.withDependent("conj", mod2)))),
                N.withHead("acl|amod|advcl", N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", mod2)),
                N.withHead("amod", possiblySkipDown("nsubj(:pass)?|i?obj|obl|nmod|compound",  N.withDependent("acl", N.withDependent("advmod", mod2))))
        ).message(message);
    }

    private static NodePattern freiwilligGewollt() {
        var gewollt = N.form("gewollt").includeIntoReport();
        // When "freiwillig" modifies a "gewollt" that has a copula, deleting "gewollt" and
        // replacing "freiwillig" with "selbst" are offered. With an auxiliary "haben", only
        // "selbst" is offered. When "freiwillig" stands right before an advmod "gewollt", either
        // word is deleted. When the two are coordinated, only the message is given.
        return N.form("freiwillig").includeIntoReport()
                .andOr(
                        N.withHead("advmod", gewollt
                                .andOr(N.withDependent("cop", N).correct(NodeCorrector.replace("")), N.withDependent("aux", N.lemma("haben"))))
                                .correct(NodeCorrector.replace("selbst")),
                        N.directlyBefore(gewollt.withHeadRelation("advmod").correct(NodeCorrector.replace(""))).correct(NodeCorrector.replace("")),
                        N.withDependent("conj", gewollt)
                ).message("Die Wörter „freiwillig“ und „gewollt“ sind redundant, da beide Eigenentscheidung implizieren");
    }

    private static NodePattern weltweitDerWelt() {
        // "Welt" is matched only with a genitive determiner, as in "der Welt".
        var welt = N.lemma("Welt").markAs("Welt").includeIntoReport().withDependent("det.*", N.pos(".*GEN.*"));
        // Matches a node that has such a genitive "Welt" as its nmod.
        var nmodWelt = N.withDependent("nmod", welt);
        var removeWeltweit = NodeCorrector.replace(NodePointer.marked("Weltweit"), "");
        var rephraseMessage = "Versuchen Sie, „Welt“ zu ersetzen, da der Satz bereits „weltweit“ enthält";
        var removeMessage = "Die Wörter „weltweit“ und „Welt“ drücken dasselbe Konzept aus";
        // "weltweit" reaches "der Welt" through its head, through a head further up an amod/advmod
        // chain, or through an argument of its head. When "weltweit" holds an obligatory first
        // position, it stays. The pair is then removed if "Welt" has only "der" or "unserer" as
        // dependent; otherwise only a rephrasing hint is given. In other positions "weltweit" is
        // deleted, and removing "der Welt" is an optional further alternative.
        return N.form("weltweit").markAs("Weltweit").includeIntoReport().withHead("amod|advmod", or(
                nmodWelt,
                N.withHead("amod|advmod", possiblySkipUp("amod", nmodWelt)),
                N.withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound",
                        or(
                                possiblySkipDown("nmod", nmodWelt),
                                N.withDependent("nsubj", N.withDependent("nmod", welt.withDependent("nmod")))
                        )))).andOr(
                obligatoryFirstPlace.andOr(
                        markedNodeMatches("Welt", N.withOnlyDependents(N.form("der|unserer"))
                                .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "")))
                                .message(removeMessage),
                        N.message(rephraseMessage)
                ),
                N.correct(removeWeltweit)
                        .andOptionally(
                                markedNodeMatches("Welt", N.withOnlyDependents(N.form("der|unserer"))
                                        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "")))
                        ).message(removeMessage)
        );
    }

    private static NodePattern einanderGegenseitig() {
        // "gegenseitig" is deleted, or "einander" is replaced by the reflexive that fits the
        // subject. Example: "Wir helfen einander gegenseitig" gives "Wir helfen einander" or "Wir
        // helfen uns gegenseitig". "ihr" leads to "euch", and any other subject to "sich".
        return N.form("einander")
                .markAs("Einander").includeIntoReport()
                .withHead("obj|iobj", N.withDependent("advmod", N.form("gegenseitig").includeIntoReport().correct(NodeCorrector.replace("")))
                        .withDependent("nsubj", or(
                                N.form("ihr").correct(NodeCorrector.replace(NodePointer.marked("Einander"), "euch")),
                                N.form("wir").correct(NodeCorrector.replace(NodePointer.marked("Einander"), "uns")),
                                N.correct(NodeCorrector.replace(NodePointer.marked("Einander"), "sich")))
                        )
                ).message("Die Wörter „einander“ und „gegenseitig“ sind redundant, da beide Wechselseitigkeit ausdrücken");
    }


    private static NodePattern twoAdverbs() {
        // Each group lists words of one meaning, and two different words from the same group,
        // linked as twoAdverbPattern requires, are reported. "meist(ens)?" covers both "meist" and
        // "meistens".
        return NodePattern.or(
                twoAdverbPattern("eventuell|vielleicht|möglicherweise",
                        "Verwenden Sie entweder „$Advmod1“ oder „$Advmod2“, da beide Unsicherheit ausdrücken"),
                twoAdverbPattern("ausschließlich|bloß|nur",
                        "Verwenden Sie entweder „$Advmod1“ oder „$Advmod2“, da beide Ausschluss anderer Möglichkeiten ausdrücken"),
                twoAdverbPattern("bald|demnächst",
                        "Verwenden Sie „$Advmod1“ oder „$Advmod2“ für bevorstehende Ereignisse"),
                twoAdverbPattern("meist(ens)?|jederzeit|immer",
                        "Verwenden Sie entweder „$Advmod1“ oder „$Advmod2“, da beide Häufigkeit ausdrücken"),
                twoAdverbPattern("schon|bereits",
                        "Die Wörter „$Advmod1“ oder „$Advmod2“ sind redundant, da beide ein eingetretenes Ereignis signalisieren")
        );
    }

    private static NodePattern twoAdverbPattern(String adverbs, String message) {
        // The second adverb must be a different node and a different word, so a repeated word is
        // not reported here.
        var advmod2 = N.form(adverbs)
                .markAs("Advmod2").includeIntoReport()
                .andNot(N.alreadyMarkedAs("Advmod1"))
                .andNot(N.sameWordAs("Advmod1"));
        // These corrections point at marks, not at the node they are attached to, so they work in
        // any branch below.
        var removeAdv2 = NodeCorrector.replace(NodePointer.marked("Advmod2"), "");
        var removeAdv1 = NodeCorrector.replace(NodePointer.marked("Advmod1"), "");
        // Used only in the slash branch, which sets the "Slash" mark.
        var removeSlash = NodeCorrector.replace(NodePointer.marked("Slash"), "");

        // An "immer" with its own advmod, such as a word placed right before it.
        NodePattern immerWithAdvmod = N.form("immer").withDependent("advmod");
        // Five links between the adverbs are handled. If the second is the head of the first,
        // either is deleted. If the second depends on the first one's head's head, only the second
        // is deleted. A sibling under the same head, with the first in an obligatory first
        // position, is deleted or moved into that position. For other siblings either is deleted,
        // and "immer" with its own advmod goes with the word before it. In "A/B", either word goes
        // with the slash.
        return N.form(adverbs).markAs("Advmod1").includeIntoReport().andOr(
                N.withHead("advmod", advmod2.correct(removeAdv2).correct(removeAdv1)),
                N.withHead("advmod", N.withHead("advmod", N.withDependent("advmod", advmod2)))
                        .correct(removeAdv2),
                N.withHead("advmod", N.withDependent("advmod", advmod2)).and(obligatoryFirstPlace.correct(removeAdv2).and( (node, match) -> {
                    var adv2 = match.getMarkedNode("Advmod2");
                    // The second adverb's lower-cased form is written into the first position and
                    // the second adverb is deleted, so the required first slot stays filled.
                    return match.withCorrector(NodeCorrector.replace(node, adv2.lowForm()).join(NodeCorrector.replace(adv2, "")));
                })),
                N.withHead("advmod", N.withDependent("advmod", advmod2.andOr(
                        immerWithAdvmod.correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "")).correct(removeAdv1),
                        N.correct(removeAdv2).correct(removeAdv1)
                ))),
                N.directlyBefore(PUNCT.form("/").markAs("Slash").includeIntoReport().directlyBefore(advmod2)
                        .correct(removeAdv2.join(removeSlash)).correct(removeAdv1.join(removeSlash)))
        ).message(message);
    }

    private static NodePattern moeglicherweiseKann() {
        var koennen = N.lemma("können").markAs("Koennen").includeIntoReport();
        var withKoennen = N.withDependent("aux", koennen);
        // Four shapes lead to "können". "möglicherweise" may modify a verb with "können" as aux,
        // where the verb is "sein" or the "können" carries a tag ending in "KJ2". "möglich" may
        // have a copula and a "können" without that tag. "möglich" or "fähig" may take a clause
        // whose verb has "können" and the mark "dass" or "zu". "potenziell" may modify a noun
        // whose acl has "können".
        return NodePattern.or(
                N.form("möglicherweise").markAs("Advmod").includeIntoReport().withHead("advmod",
                        N.markAs("Verb").andOr(
                                N.lemma("sein").and(withKoennen),
                                N.withDependent("aux", koennen.pos(".*KJ2"))
                        )
                ),
                N.form("möglich").markAs("Advmod").withDependent("cop", N.markAs("Verb"))
                        .withDependent("aux", koennen.noPos(".*KJ2")).noDependents("conj"),
                N.form("möglich|fähig").withDependent("csubj|[xc]comp", N.markAs("Verb").and(withKoennen).withDependent("mark", N.form("da(ss|ß)|zu"))
                        .noDependents("mark", N.pos("KON:UNT").noForm("da(ss|ß)"))),
                N.form("poten[zt]iell").withHead("amod", N.pos("SUB.*").withDependent("acl", withKoennen.markAs("Verb")))
        ).and(markedNodeMatches("Koennen", NodePattern.custom((aux, match) -> {
            // "Verb" is set in each shape, while "Advmod" is set only in the first two, so it is
            // read with findMarkedNode.
            var verb = match.getMarkedNode("Verb");
            var adverb = match.findMarkedNode("Advmod");
            // The modal takes the main verb's form as its new lemma, and the main verb is then
            // removed. For example, "kann sein" becomes an inflected "sein".
            var replaceAuxWithSemanticVerb = LemmaChanges.changeOwnVerbLemma(verb.lowForm()).corrector(aux)
                    .join(NodeCorrector.replace(verb, ""));
            if (adverb != null && adverb.hasForm("möglicherweise")) {
                // "möglicherweise" is deleted only when it does not hold a required first
                // position. With "sein", a second alternative turns it into "möglich".
                if (!obligatoryFirstPlace.matches(adverb)) match = match.withCorrector(NodeCorrector.replace(adverb, ""));
                // Only "sein" gets the "möglich" alternative, which turns "möglicherweise … kann
                // sein" into "möglich" plus an inflected "sein".
                if (verb.hasLemma("sein"))
                    match = match.withCorrector(NodeCorrector.replace(adverb, "möglich").join(replaceAuxWithSemanticVerb));
                return match;
            }
            var previous = aux.prevNode();
            // "zu können" with coordinated verbs: "zu" goes before each verb and "zu können" is
            // dropped. This returns only when conj dependents exist. Otherwise the
            // modal-replacement alternative below is used.
            if (previous != null && previous.hasForm("zu")) {
                // A single verb with "zu können" is not handled here: without conj dependents,
                // control falls through to the modal replacement below.
                var insertZu = NodeCorrector.insertBefore(verb,"zu ");
                var removeZuKoennen = NodeCorrector.replaceNodes(previous, aux, "");
                var conjs = verb.findDependents("conj");
                var corrector = insertZu.join(removeZuKoennen);
                if (!conjs.isEmpty()) {
                    for (var conj : conjs) {
                        corrector = corrector.join(NodeCorrector.insertBefore(conj, "zu "));
                    }
                    return match.withCorrector(corrector);
                }
            }
            // Example: "Es ist möglich, dass er kommen kann" gives "Es ist möglich, dass er
            // kommt": "kann" takes the lemma "kommen" and the separate "kommen" is removed.
            return match.withCorrector(replaceAuxWithSemanticVerb);
        }))).andOr(
                N.form("fähig").message("Die Wörter „fähig“ und „können“ zusammen sind redundant, da beide Fähigkeit ausdrücken"),
                N.message("Die Wörter „$_“ und „können“ zusammen sind redundant, da beide Möglichkeit ausdrücken")
        );
    }

    private static String prefixAndAttachZu(Node node) {
        // Splits off the separable prefix and inserts "zu" after it. For example, "anfangen" gives
        // "anzufangen". If the stem is not tagged as a verb, or the form starts with an
        // inseparable prefix, the result is "zu " plus the unchanged form.
        var prefix = node.lowForm().replaceFirst(verbPrefix + ".{3,}", "$1");
        // Callers check prefixedVerb first, so the regex matches and `prefix` holds only the
        // captured prefix, and the stem is the rest of the form.
        var verbStem = node.lowForm().substring(prefix.length());
        // Example: "unterschreiben" splits into "unter" and "schreiben", but it also starts with
        // an inseparable prefix, so the result is "zu unterschreiben". "aufhören", in contrast,
        // gives "aufzuhören".
        if (node.tree().treeSupport().tagToken(verbStem).hasPos("VER.*") && !node.hasForm(inseparablePrefix + ".+")) {
            return prefix + "zu" + verbStem;
        }
        return "zu " + node.form();
    }

    private static NodePattern faehigkeitZuKoennen() {
        // The auxiliary "können" or "dürfen" must directly follow "zu" and hang off the verb as
        // aux, as in "schwimmen zu können".
        NodePattern markedVerbWithZuKoennen = N.pos("VER.*").markAs("Verb").withDependent("aux",
                N.lemma("können|dürfen").markAs("Aux")
                        .includeIntoReport().directlyAfter(zu));
        // The noun must stand directly before a comma and govern the infinitive as xcomp or acl,
        // or be the object of a word that does.
        return N.lemma("Fähigkeit|Genehmigung|Gelegenheit|Erlaubnis|Lizenz")
                .includeIntoReport().andOr(
                        N.directlyBefore(comma).withDependent("xcomp|acl", markedVerbWithZuKoennen),
                        N.withHead("obj", N.directlyBefore(comma).withDependent("xcomp|acl", markedVerbWithZuKoennen))
                ).and((node, match) -> {
                    var verb = match.getMarkedNode("Verb");
                    var aux = match.getMarkedNode("Aux");
                    var insertZu = NodeCorrector.insertBefore(verb,"zu ");
                    // The auxiliary was matched directly after "zu", so its left neighbour is that
                    // "zu". The span "zu können" or "zu dürfen" is removed.
                    var removeZuKoennen = NodeCorrector.replaceNodes(aux.neighbor(-1), aux, "");
                    var conjs = verb.findDependents("conj");
                    // Example: "die Fähigkeit, anfangen zu können" gives "die Fähigkeit,
                    // anzufangen", with "zu" merged after the prefix and "zu können" removed.
                    if (verb.hasForm(prefixedVerb)) {
                        var newVerb = prefixAndAttachZu(verb);
                        var corrector = NodeCorrector.replace(verb, newVerb).join(removeZuKoennen);
                        // Each coordinated verb needs its own "zu", either merged after its prefix
                        // or inserted before it.
                        for (var conj : conjs) {
                            boolean conjHasPrefix = conj.hasForm(prefixedVerb);
                            if (conjHasPrefix) {
                                var newConj = prefixAndAttachZu(conj);
                                corrector = corrector.join(NodeCorrector.replace(conj, newConj));
                                continue;
                            }
                            corrector = corrector.join(NodeCorrector.insertBefore(conj, "zu "));
                        }
                        return match.withCorrector(corrector);
                    } else {
                        // Example: "die Fähigkeit, schwimmen zu können" gives "die Fähigkeit, zu
                        // schwimmen".
                        var corrector = insertZu.join(removeZuKoennen);
                        for (var conj : conjs) {
                            corrector = corrector.join(NodeCorrector.insertBefore(conj, "zu "));
                        }
                        return match.withCorrector(corrector);
                    }
                }).andOr(
                        markedNodeMatches("Aux", N.lemma("können").message("Die Wörter „$_“ und „$Aux“ sind redundant, da beide die Fähigkeit oder die Erlaubnis, etwas zu tun, implizieren")),
                        N.message("Die Wörter „$_“ und „$Aux“ sind redundant, da beide die Genehmigung oder die Berechtigung, etwas zu tun, implizieren")
                );
    }


    private static NodePattern sameMeaningAdjNoun() {
        // For "klein", nouns ending in "chen" or "lein" count, minus the listed lemmas and an
        // "klein" after "sehr" and similar words. Some entries add a replacement adjective:
        // "brutal" becomes "roh", "problematisch" becomes "schwierig", "üblich" becomes "hiesig",
        // and "selten" becomes "gefragt" or "begehrt". "andere Alternative" also offers
        // "Möglichkeit", plus "Wahl" for a noun not tagged plural.
        return or(
                amodNounPattern("semantisch", "bedeut(ung|en)"),
                amodNounPattern("klein", ".*(chen|lein)").noLemma("(.*)mädchen|(Veil|Bröt|Kanin|Radies|Mün|(.*)zei|(.*)(eich|grau)hörn|Gummibär|Flitt|Verbre|Dra|Berei)chen").noLemma("(k|al|Hal)lein"),
                amodNounPattern("kausal|ursächlich", "(ver)ursach(ung|en?)"),
                amodNounPattern("zeitlich", "verzöger(ung|n)|dauern?"),
                amodNounPattern("(kreis)?rund", "Kugel|Kreis"),
                amodNounPattern("finanziell", "Geldproblem", NodePattern.custom((node, match) -> {
                    var geldProblem = match.getMarkedNode("Main");
                    // "Geld" has four letters, so "Geldproblem" gives "Problem".
                    return match.withCorrector(NodeCorrector.replace(geldProblem, StringTools.uppercaseFirstChar(geldProblem.form().substring(4))));
                })),
                amodNounPattern("erhöht", ".*hochdruck").and((node, match) -> {
                    // Example: "erhöhter Bluthochdruck" gives "Blutdruck": "hochdruck" is cut from
                    // "bluthochdruck", "druck" is appended to "blut", and the result is
                    // capitalised.
                    var nounEndsWithHochDruck = match.getMarkedNode("Main");
                    NodeCorrector replaceWithDruck = NodeCorrector.replace(nounEndsWithHochDruck,
                            StringTools.uppercaseFirstChar(nounEndsWithHochDruck.lowForm().replaceFirst("hochdruck", "") + "druck"));
                    return match.withCorrector(replaceWithDruck);
                }),
                amodNounPattern("gemeinsam", "Schnittmenge"),
                amodNounPattern("katholisch", "Papst"),
                amodNounPattern("einvernehmlich", "Konsens"),
                amodNounPattern("akustisch", "Klang"),
                amodNounPattern("optisch|visuell", "Bild"),
                amodNounPattern("brutal", "(.*)gewalt", N.correct(NodeCorrector.regexReplace("brutal(.*)", "roh$1"))),
                amodNounPattern("problematisch", "Problem", N.correct(NodeCorrector.regexReplace("problematisch(.*)", "schwierig$1"))),
                amodNounPattern("schriftlich", "Klausur(arbeit)?"),
                amodNounPattern("üblich", "Gepflogenheit|Gewohnheit", N.correct(NodeCorrector.regexReplace("üblich(.*)", "hiesig$1"))),
                amodNounPattern("schwarz", "Rappe"),
                amodNounPattern("tot", "Leiche"),
                amodNounPattern("wahr", "Fakt|Tatsache"),
                amodNounPattern("künstlich|geschaffen", "Artefakt"),
                amodNounPattern("islamisch", "Moschee"),
                amodNounPattern("jüdisch", "Synagoge"),
                amodNounPattern("(recht|vier)eckig", "Quadrat|(Recht|Vier)eck"),
                amodNounPattern("selten", "Rarität", N.correct(NodeCorrector.regexReplace("selten(.*)", "gefragt$1")).correct(NodeCorrector.regexReplace("selten(.*)", "begehrt$1"))),
                amodNounPattern("andere", "Alternative").correct(LemmaChanges.changeSameGenderNounLemma("Möglichkeit")).andOptionally(N.noPos(".*PLU.*").correct(LemmaChanges.changeSameGenderNounLemma("Wahl")))
        );
    }

    /**
     * The bare N adds no correction of its own, so only the deletion of the modifier applies.
     */
    private static NodePattern amodNounPattern(String mod, String main) {
        return amodNounPattern(mod, main, N);
    }

    private static NodePattern amodNounPattern(String mod, String main, NodePattern modifierCorrections) {
        // "klein" forms after an intensifier such as "sehr" are not matched.
        var markedMod = N.lemma(mod).andNot(N.inFormSequence(1, "sehr|ganz|äu(ß|ss)erst|total|nur", "klein.+"))
                .markAs("Mod").includeIntoReport();
        // Either the modifier reaches the noun through a clause, which only reports, or it is a
        // direct amod/advmod, which is deleted along with any extra corrections.
        return N.lemma(main).pos("VER.*|SUB.*").markAs("Main").includeIntoReport().andOr(
                N.withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", possiblySkipDown("xcomp|acl|ccomp", markedMod)),
                N.withDependent("amod|advmod", markedMod.correct(NodeCorrector.replace("")).and(modifierCorrections)))
                .message("Das Wort „$_“ beinhaltet bereits das durch „$Mod“ ausgedrückte Merkmal");
    }

    private static NodePattern rechtlichLegal() {
        NodePattern legal = N.lemma("(il)?legal").markAs("Legal").includeIntoReport();
        // The anchor is "rechtlich" or "juristisch", or the noun of "aus/im rechtlicher …
        // Sicht/Perspektive/Sinne/Hinsicht". Governed by "legal" through advmod or nmod, it gets
        // no correction in an obligatory first position; otherwise the whole phrase or the
        // adjective is removed. Next to "legal" under one head, either is deleted. Under
        // "betrachtet" or "gesehen", the pair with "gesehen" may be removed, unless the word has
        // an advmod, follows an opening quotation or holds first position.
        return NodePattern.or(
                N.lemma("rechtlich|juristisch").includeIntoReport(),
                N.inFormSequence(2, "aus|im", "(rechtlich|juristisch)e[rn]", "Sicht|Perspektive|Sinne|Hinsicht").markAs("Sicht")
                        .withNeighbor(-1, N.markAs("Rechtlich")).reportEverythingTouched()
        ).andOr(
                N.withHead("advmod|nmod", legal)
                        .andOr(
                                obligatoryFirstPlace,
                                markedNodeMatches("Sicht", N.correct(NodeCorrector.removeNodes(NodePointer.neighbor(-2), NodePointer.anchor()))),
                                N.correct(NodeCorrector.replace(""))
                        ),
                N.withHead("amod", N.withDependent("amod", legal.correct(NodeCorrector.replace("")))).correct(NodeCorrector.replace("")),
                N.withHead("advmod",
                        N.form("betrachtet|gesehen").markAs("Gesehen").andOr(
                                N.withHead(legal),
                                possiblySkipUp("advmod", N.withDependent("advmod|xcomp", legal))))
                        .andOptionally(N.directlyBefore("Gesehen").correct(NodeCorrector.removeNodes(NodePointer.anchor(), NodePointer.neighbor(1)))
                                .andNot(N.or(N.withDependent("advmod"), N.directlyAfter(openingQuotation), obligatoryFirstPlace)))
        ).andOr(
                markedNodeMatches("Sicht", N.message("Die Wörter „$Rechtlich“ und „$Legal“ sind redundant, da beide eine rechtliche Dimension implizieren")),
                N.message("Die Wörter „$_“ und „$Legal“ sind redundant, da beide eine rechtliche Dimension implizieren")
        );
    }

    private static NodePattern waehrendDesVerlaufs() {
        // "während des/dem" becomes "im" and the noun becomes "Verlauf". For example, "während des
        // Verlaufs" gives "im Verlauf".
        var imVerlauf = NodeCorrector.replaceNodes(NodePointer.marked("Während"), NodePointer.marked("Des"), "im").join(NodeCorrector.replace("Verlauf"));
        // "Verlauf" must have "des" or "dem" of "während des/dem" as det, plus an nmod after it.
        // It also needs a dependent between "des" and "Verlauf", a determiner right after it, or
        // "von" right after it.
        return N.lemma("Verlauf").markAs("Verlauf").includeIntoReport()
                .withDependent("det", N.inFormSequence(1, "während", "de[sm]").withNeighbor(-1, N.markAs("Während")).markAs("Des")).includeIntoReport()
                .withDependent("nmod", N.afterHead()).andOr(
                        N.withDependent(".*", N.after("Des").before("Verlauf")),
                        N.directlyBefore(N.withHeadRelation("det.*")).correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "")),
                        N.directlyBefore(N.lemma("von"))
                )
                .correct(imVerlauf)
                .message("Die Wörter „während“ und „Verlauf“ zusammen sind redundant, da beide eine zeitliche Dauer signalisieren");
    }


    private static NodePattern morgenAmMorgen() {
        // The anchor is the noun "Morgen", and "am" before it is marked and reported, so both
        // corrections below can span "am Morgen".
        NodePattern amMorgen = N.inFormSequence(1, "am", "Morgen")
                .withNeighbor(-1, N.markAs("Am").includeIntoReport()).markAs("Morgen").includeIntoReport();
        // Matches a node that has "am Morgen" as obl, conj or nmod.
        NodePattern withDependentAmMorgen = N.withDependent("obl|conj|nmod", amMorgen);
        NodePattern frueh = N.form("früh");
        // Used where a plain "morgen" or "früh" is kept or added elsewhere, so "am Morgen" only
        // needs to go.
        var removeAmMorgen = NodeCorrector.replaceNodes(NodePointer.marked("Am"), NodePointer.marked("Morgen"), "");
        // The span "am Morgen" yields two alternatives, "Vormittag" and "früh".
        var amMorgenToVormittagFrueh = NodeCorrector.replaceNodes(NodePointer.marked("Am"), NodePointer.marked("Morgen"), "Vormittag", "früh");
        // Replaces only the noun and keeps "am", giving "am Vormittag".
        var morgenToVormittag = NodeCorrector.replace(NodePointer.marked("Morgen"), "Vormittag");
        // The case-sensitive lemma matches the adverb "morgen", not the noun "Morgen".
        return N.lemmaCaseSensitive("morgen").includeIntoReport().andOr(
                N.withNextSibling(amMorgen.andOr(
                        N.withDependent("conj").correct(morgenToVormittag),
                        N.correct(amMorgenToVormittagFrueh))
                ),
                N.withHead("advmod|obl", or(
                        withDependentAmMorgen.andOr(N.withDependent("advmod").correct(morgenToVormittag), N.correct(morgenToVormittag)),
                        frueh.withHead("advmod", withDependentAmMorgen)
                                .correct(amMorgenToVormittagFrueh.join(NodeCorrector.replace("")))
                                .correct(removeAmMorgen.join(NodeCorrector.replace("in aller Frühe"))),
                        N.withHead("advmod|advcl", withDependentAmMorgen).correct(NodeCorrector.replaceNodes(NodePointer.marked("Am"), NodePointer.marked("Morgen"), "am Vormittag", "früh")),
                        N.withDependent("advmod", withDependentAmMorgen.correct(removeAmMorgen).correct(morgenToVormittag)),
                        N.withDependent("obl", N.withDependent("conj", withDependentAmMorgen).correct(amMorgenToVormittagFrueh)),
                        N.withDependent("conj", possiblySkipDown("xcomp", withDependentAmMorgen).correct(morgenToVormittag))
                ))
        ).message(WORDS_REPEATED_DIFFERENT_MEANING);
    }

    private static NodePattern sameMeaningHyphenatedNounPattern() {
        // Removes everything from the token after the abbreviation through the marked noun,
        // including hyphens. For example, "SMS-Service" gives "SMS".
        var removeFirstNeighborTillEnd = NodeCorrector.removeNodes(NodePointer.neighbor(1), NodePointer.marked("End"));
        // The noun counts when it follows its head directly or follows a hyphen with no space.
        var beforeHeadOrHyphen = or(N.directlyAfterHead(), N.directlyAfter(CommonPatterns.noSpaceHyphen)).markAs("End");
        // Most entries use sameMeaningNoun. "ABM-Maßnahme" can also become the spelled-out lemma,
        // and "HIV-Virus" can also become "HI-Virus". "im PDF-Format" becomes "als PDF", while
        // without "im" the format noun is simply removed. The five tokens of "La-Ola-Welle" become
        // "La Ola", and "SSD-Laufwerk" becomes "SSD".
        return N.or(
                sameMeaningNoun("SMS", "Service"),
                sameMeaningNoun("SEK", "Kommando"),
                sameMeaningNoun("IT", "Technik"),
                sameMeaningNoun("ISBN|IBAN|TAN|PIN", "Nummer"),
                sameMeaningNoun("DTV", "Verlag"),
                sameMeaningNoun("ABM", "Ma(ß|ss)nahme").correct(LemmaChanges.changeSameGenderNounLemma("Arbeitsbeschaffungsmaßnahme").join(removeFirstNeighborTillEnd)),
                sameMeaningNoun("LCD", "Display"),
                sameMeaningNoun("HIV", "Virus").correct(NodeCorrector.replace("HI")),
                N.form("[PO]DF").markAs("Start")
                        .withDependent("flat|appos", N.lemma("Format").and(beforeHeadOrHyphen)).reportEverythingTouched().andOr(
                                N.withDependent("case", N.form("im").directlyBeforeHead()).correct(NodeCorrector.replace(NodePointer.neighbor(-1), "als")
                                        .join(removeFirstNeighborTillEnd)),
                                N.correct(removeFirstNeighborTillEnd)
                        ).message("Das „F“ im „$_“ steht bereits für „Format“"),
                N.inFormSequence(0, "La", "-", "Ola", "-", "Welle")
                        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(4), "La Ola"))
                        .message("Das Wort „la Ola“ bedeutet „die Welle“ auf Spanisch"),
                sameMeaningNoun("EVN", "Nachweis"),
                N.form("SSD").markAs("Start")
                        .withDependent("flat|appos", N.lemma("Laufwerk").and(beforeHeadOrHyphen)).reportEverythingTouched()
                        .message("Das „D“ im „$_“ steht für „Drive“ und bedeutet bereits „Laufwerk“")
                        .correct(removeFirstNeighborTillEnd)
        );
    }

    private static NodePattern sameMeaningNoun(String abbr, String noun) {
        // The noun may follow the abbreviation directly or after a no-space hyphen. The report
        // runs to the noun.
        return N.form(abbr).and(CommonPatterns.beforeSkipping(CommonPatterns.noSpaceHyphen, N.lemma(noun).markAs("End"))).reportRangeTo("End")
                .correct(NodeCorrector.removeNodes(NodePointer.neighbor(1), NodePointer.marked("End")))
                .message("Die Abkürzung „$_“ enthält bereits das Wort „$End“");
    }

    private static NodePattern caEtwa() {
        // "ca" or "zirka" must be followed by "etwa", possibly after a dot. The rule-wide
        // correction replaces the span from the anchor to "etwa" with "etwa", so "ca. etwa"
        // becomes "etwa". For "zirka etwa", "circa" is offered as well. Otherwise deleting "etwa"
        // is the other alternative.
        return N.form("ca|zirka").directlyBefore(
                skipForward(dot, N.form("etwa").markAs("Etwa").andOr(
                        N.withNeighbor(-1,
                                N.form("zirka").correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "circa"))),
                        N.correct(NodeCorrector.replace(""))
                )))
                .message("Die Wörter „$_“ und „etwa“ zusammen sind redundant, da beide Ungenauigkeit ausdrücken")
                .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("Etwa"), "etwa"));
    }
}
