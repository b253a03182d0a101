/*
 * Builds one style rule that flags German words whose spelling differs from a recommended variant
 * and supplies the corrected text. Seven sub-patterns are combined as alternatives: separating
 * merged words, joining split words, lowercasing, capitalizing, ph to f, oxyd to oxid and t to z.
 * Each sub-pattern matches a node of a parsed sentence tree by its form, lemma, part of speech,
 * dependency relation or neighbours, then attaches a message and a corrector. Some replacements
 * are computed in lambdas from the node's form and then confirmed by the tree's spellchecker or
 * token tagger; such a lambda returns null to reject the match.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;
import java.util.Locale;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.firstChildPhrase;
import static ai.grazie.rules.common.CommonPatterns.lowerCase;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.skipBack;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.GermanTreePatterns.openingQuotation;
import static ai.grazie.rules.de.SemanticRules.animate;
import static ai.grazie.rules.de.WordSeparation.joinThreeNodes;
import static ai.grazie.rules.de.WordSeparation.joinWithNextNode;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;

/**
 * Only holds static pattern builders and shared patterns; the method capitalized() is distinct
 * from the statically imported pattern capitalized, which the other builders use as a filter.
 */
class RecommendedSpelling {
    /**
     * Each Example pairs a flagged sentence with its expected correction, with the affected word
     * in bold.
     */
    static Rule.PatternRule rule() {
        return new Rule.PatternRule(
                "Style.RECOMMENDED_SPELLING",
                "Empfohlene Schreibweisen",
                "Verwenden Sie die vom Duden empfohlene Schreibweise.",
                "https://www.duden.de/sprachwissen/sprachratgeber/beispiele-zur-neuen-rechtschreibung",
                () -> NodePattern.or(separation(), closedCompoundWords(), lowercased(), capitalized(),
                        phToF(), oxydToOxid(), tToZ()),
                new Example("<b>Sowas</b> kann doch jedem passieren", "<b>So was</b> kann doch jedem passieren"),
                new Example("Die drei <b>Oxyde</b> werden zu einem Granulat vermahlen", "Die drei <b>Oxide</b> werden zu einem Granulat vermahlen"),
                new Example("Das ist eine <b>potentielle</b> Gefahr", "Das ist eine <b>potenzielle</b> Gefahr"),
                new Example("Eine natürliche Form der <b>Phototherapie</b> wird bei einer Kur am Toten Meer angewandt", "Eine natürliche Form der <b>Fototherapie</b> wird bei einer Kur am Toten Meer angewandt")
        ).enableInFlatTrees();
    }

    /**
     * Optional "un", one listed stem, "graph", then an optional listed ending; for example,
     * "geographisch" matches as "geo" + "graph" + "isch".
     */
    private static final NodePattern graphWords = N.form("(un)?((fluoreszenz)?angio|.*bi(bli)?o|(bau|gebäude|infrarot)?thermo|(bio|human|wirtschafts)?geo|(kampf|tanz)?choreo|(computer|kohärenz|kernspin|magnetresonanz|positronenemissions|volumen)?tomo|demo|disko|(doppler|duplex|endo|mamma)?sono|echokardio|elasto|elektro(enzephalo|kardio|myo|neuro|thermo)|ethno|(farb|foto|chromo|stereo)?litho|(gaschro|[kc]ine|chro)mato|.*porno|hagio|historio|holo|hydro|ikono|kalli|kardio(toko)?|karto|(knochen|myokard|schilddrüsen|skelett)?szinti|kosmo|kristallo|(quanten)?krypto|(landes)?topo|lexiko|(lo|mam|fil)mo|medio|metallo|(mikro)?typo|(werk)?mono|(morse)?tele|ortho|ozeano|pa(läo|ra)|phlebo|poly(somno)?|psycho|radio|repro|se(ismo|ri)|sozio(demo)?|ste(ga)?no|stiefo|strati|szeno|video|xero|(foto)?zinko)graph(en|ie.*|in(nen)?|isch(e[srmn]?)?)?");
    /**
     * Any form with a listed stem before "phon" and anything after it, such as "Saxophon".
     */
    private static final NodePattern phonWords = N.form("(a(dia)?|(ae|quad)ro|(ang|xy)lo|audi|anti|(bab|pol)y|dikta|echo|(i|ra)dio|(g|ster)eo|homo|kathodo|marimba|mega|merzi|.*mikro|mono|ortho|oto|.*saxo|sousa|vibra)phon.*");
    /**
     * Only forms that begin with "Photo" and continue with a listed stem, such as "Photosynthese".
     */
    private static final NodePattern photoWords = N.form("Photo(chemi(e|grafi(e|sch)|sch)|element|effekt|elektr(isch|on|izität)|gramm(etri(e|sch))?|lyse|mechanisch|met(er|ri(e|sch))|(bio|physio)logi(e|sch)|kopie(ren)?|rezeptor|ph(il|ob(ie)?)|psie|periodismus|chrom|trop(isch|ie|ismus)?|satz|sensibilisierung|sphäre|synthe(se(leistung|rate)?|tisch)|ta(ktisch|xis)|therapie|typie|zelle|zinkografie).*");

    /**
     * The alternatives are filtered together: organization labels and words right after an opening
     * quotation are excluded, and the lambda then keeps only matches whose f spelling the
     * spellchecker knows.
     */
    private static NodePattern phToF() {
        return NodePattern.or(
                N.form(".*(ph|f)otogra(ph|f).*").noForm(".*(fotograf|photograph).*"),
                graphWords.andNot(N.form(".*graphische.*").and(capitalized).andNot(upperCase).inFlatTree())
                          .andNot(embeddedEnglishInGerman.inFlatTree())
                          .andNot(N.inFormSequence(1, "Belfast", "Telegraph"))
                          .andNot(N.withHead("nmod", N.lemma("Institut")))
                          .andNot(N.directlyAfter(N.inFormSequence(1, "Instituts?", "für"))),
                phonWords,
                photoWords,
                N.form(".*delphin.*").andNot(N.inFormSequence(2, "(in|ad)", "usum", "Delphini")),
                N.form(".*(Phantasie.*|Phantast(in(nen)?|en|(erei|ik)(en)?|isch(e[rsmn]?)?)?)"),
                N.form(".*graph(olog.*|i[kt]).*").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")
                     .andNot(N.inFormSequence(0, "Graphik", "Novels?"))
                     .andNot(N.formCaseSensitive("graphit").withHead(NodePattern.or(N.noPos(), englishWord)))
        ).noLabel("ORGANIZATION").andNot(N.directlyAfter(openingQuotation)).and((node, match) -> {
            String form = node.form();
            // Only the first occurrence is replaced, so "Phototherapie" becomes "Fototherapie",
            // "PHOTO" becomes "FOTO" and "Delphin" becomes "Delfin".
            String newWord = form.matches("\\p{Lu}+") ? form.replaceFirst("PH", "F") :
                    form.startsWith("Ph") ? form.replaceFirst("Ph", "F") : form.replaceFirst("ph", "f");
            // Three casings are tried, so a sentence-initial or all-caps form still matches a
            // lexicon entry; the correction always uses newWord as built, whichever variant was
            // accepted.
            for (String variant : List.of(newWord, StringTools.uppercaseFirstChar(newWord), newWord.toLowerCase(Locale.ROOT))) {
                if (node.tree().treeSupport().isAcceptedBySpellchecker(variant)) {
                    return match.withCorrector(NodeCorrector.replace(node, newWord))
                                .withMessage("Die Schreibung „" + newWord + "“ wird empfohlen");
                }
            }
            // If no casing is known to the spellchecker, the node is not reported.
            return null;
        });
    }

    /**
     * The first group in the regex is greedy, so only the last "xyd" is rewritten; "Oxyde" becomes
     * "Oxide".
     */
    private static NodePattern oxydToOxid() {
        return N.form(".*oxyd.*").message("Die empfohlene Schreibweise ist mit „-id“")
                .correct(NodeCorrector.regexReplace("(.*)xyd(.*)", "$1xid$2"));
    }

    /**
     * True when the node hangs on its head by a "flat" relation or lies in a flat tree.
     */
    private static final NodePattern flatOrInFlatTree = NodePattern.or(N.withHeadRelation("flat"), N.inFlatTree());
    /**
     * An English word counts as embedded when, skipping punctuation, the next English word is
     * flat, or when an English word precedes it and it is itself flat; phToF and tToZ use this to
     * leave such phrases alone.
     */
    static final NodePattern embeddedEnglishInGerman = NodePattern.or(
            englishWord.directlyBefore(skipForward(NodePattern.PUNCT, englishWord.and(flatOrInFlatTree))),
            englishWord.directlyAfter(skipBack(NodePattern.PUNCT, englishWord)).and(flatOrInFlatTree));

    /**
     * Three groups share one final filter that drops nodes directly after a head attached by
     * "flat" to an English word that has no part of speech.
     */
    private static NodePattern tToZ() {
        return NodePattern.or(
                N.form(".*((sequ|(a|de)m|refer|ess|pot|prud|exist|depend|differ|provid|präfer)en|substan|justi)tiell(e[rnsm]?)?")
                        .message("Die empfohlene Schreibweise ist mit „-ziell“")
                        .correct(NodeCorrector.regexReplace("(.*)tiell(.*)", "$1ziell$2")),
                NodePattern.or(NodePattern.or(
                        N.form("(.*essen|existen|(un)?substan|.*differen|.*poten)tial(e[rnsm]?)?")
                                .andNot(N.withHead(N.withDependent("punct", openingQuotation)))
                                .andNot(NodePattern.or(N.directlyAfter(N.form("the|a|full|your|high|low")), embeddedEnglishInGerman)),
                        N.form("essentiali(en|smus|stisch(e[rnsm]?)?)")
                ).message("Die empfohlene Schreibweise ist mit „-zial“"),
                        N.form("(Justi|P(ö|oe)niten)tiar(in(innen)?|s|en?|iat(e?s|en?)?)?").message("Die empfohlene Schreibweise ist mit „-ziar“"),
                        N.form("Differentiat(or(s|en)?|ion(en)?|[se])?").message("Die empfohlene Schreibweise ist mit „-ziat“"))
                        .correct(NodeCorrector.regexReplace("(.*)tia(.*)", "$1zia$2"))
        ).andNot(N.directlyAfterHead().withHead("flat", englishWord.noPos()));
    }

    /**
     * Every alternative here splits one token and shares the message recommending separate
     * spelling.
     */
    private static NodePattern separation() {
        return NodePattern.or(
                N.form("sowas").correct(NodeCorrector.replace("so was")),
                N.form("zuhause").andOr(N.withHeadRelation("advmod|ob[lj]|xcomp").withOnlyDependents(N.withHeadRelation("case").noForm("von|i[nm]").andNot(StyleRules.mergedPreposition)),
                                        ROOT.andOr(N.withDependent("cop").noDependents("amod|det(:poss)?"), N.withOnlyDependents(N.withHeadRelation("advmod|punct|obl")))
                ).andNot(capitalized.withHead(N.lemma("nennen|bezeichnen"))).noLabel("MISC").correct(NodeCorrector.replace("zu Hause")),
                N.form("neubekehrt").correct(NodeCorrector.regexReplace("neu(.*)", "neu $1")),
                NodePattern.or(
                        N.lemma("hilfe(bring|such)end"),
                        N.lemma("tief((häng|sitz|blick|dring)end|ge(fühlt|krängt)|erschüttert|betrübt|bewegt)"),
                        N.lemma("hoch(kompliziert|ver(zinst|schuldet)|angesehen|spannend|besteuert)"),
                        N.lemma("viel(ge(kauft|braucht|lobt|rühmt|nannt)|beschäftigt|zitiert)"),
                        N.lemma("frischgebacken"),
                        N.lemma("freistehend")
                ).and((node, match) -> {
                    String form = node.form();
                    // The prefix is taken from the original form, so its case is kept:
                    // "tiefbewegt" gives "tief bewegt", "frischgebackene" gives "frisch
                    // gebackene", and any "hilfe" word gets the capitalized noun "Hilfe", as in
                    // "Hilfe suchend".
                    String prefix = node.lowForm().startsWith("hilfe") ? "Hilfe" :
                            form.substring(0, node.lowForm().startsWith("frisch") ? 6 : 4);
                    return match.withCorrector(NodeCorrector.replace(node, prefix + " " + node.form().substring(prefix.length())));
                }),
                N.lemma("nichtrostend").correct(NodeCorrector.regexReplace("nicht(.*)", "nicht $1")),
                N.inFormSequence(0, "nicht", "-", "rostend(e[mnsr]?)?").reportEverythingTouched()
                        .correct(NodeCorrector.replace(NodePointer.neighbor(1), " ")),
                rotLackiert(),
                N.lemma("verlorenge[hb]en|fertigkochen|bekannt(geben|werden|machen)").andOr(
                        possiblyConj(N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")),
                        N.withDependent("aux.*")
                ).noDependents("case").and((node, match) -> {
                    String form = node.form();
                    // The prefix lengths are 8 for "verloren", 7 for "bekannt" and 6 otherwise,
                    // which fits "fertig".
                    String prefix = node.lowForm().startsWith("verloren") ? form.substring(0, 8) :
                            node.lowForm().startsWith("bekannt") ? form.substring(0, 7) : form.substring(0, 6);
                    String tail = node.form().substring(prefix.length());
                    // An infinitive with merged "zu" has its first two tail characters dropped,
                    // and "zu" is reinserted as a word: "bekanntzugeben" becomes "bekannt zu
                    // geben", while "bekanntgeben" becomes "bekannt geben".
                    String replacement = node.hasPos("VER:EIZ.*") ? " zu " + tail.substring(2) : (" " + tail);
                    return match.withCorrector(NodeCorrector.replace(node, prefix + replacement));
                })
        ).message("Die Getrenntschreibung wird empfohlen");
    }

    private static NodePattern rotLackiert() {
        // The form must start with a color word and end in "t" plus an optional adjective ending;
        // the lambda then finds the exact split.
        return N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern).+t(e[smnr]?)").and((node, match) -> {
            // Prefixes are tried from one character upward. The first one that tags as a
            // predicative adjective and matches the color pattern decides the
            // result. If the rest of the word is not a past participle, the whole form is rejected
            // and no longer prefix is tried. Example: "rotlackierte" splits into "rot" and
            // "lackierte", giving "rot lackierte".
            for (int i = 1; i <= node.form().length(); i++) {
                String prefix = node.lowForm().substring(0, i);
                if (node.tree().treeSupport().tagToken(prefix).hasPos("ADJ:PRD:GRU") &&
                        // below is just prefix pattern above, to filter out things like `schwarztoller`
                        prefix.matches("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")) {
                    // Prefix and tail come from the lowercased form, so the correction is
                    // lowercase even for a capitalized input.
                    String tail = node.lowForm().substring(prefix.length());
                    if (!node.tree().treeSupport().tagToken(tail).hasPos("PA2.*VER")) return null;
                    return match.withCorrector(NodeCorrector.replace(node, prefix + " " + tail));
                }
            }
            // Reached when no prefix both tags as a predicative adjective and matches the color
            // list.
            return null;
        });
    }

    /**
     * The node is "Hand" in "Hand voll". It needs a complement marked "Nmod" through one of four
     * tree shapes and a quantity word: an indefinite singular article or a numeral, with a head
     * verb other than geben, haben or strecken or an animate complement, or else wenig, viel,
     * mehrer or paar. A definite article or possessive excludes it.
     */
    static final NodePattern handvoll = N.inFormSequence(0, "Hand", "voll")
            .andOr(N.withDependent("appos|nmod", N.markAs("Nmod")),
                   N.withNextSibling(N.withHeadRelation("obl").withDependent("case").markAs("Nmod")),
                   N.withNeighbor(1, N.withHead("amod", N.markAs("Nmod"))).withNeighbor(2, N.alreadyMarkedAs("Nmod")),
                   N.withNeighbor(1, N.withDependent("nmod", N.withDependent("case").markAs("Nmod"))))
            .andOr(NodePattern.or(
                    N.withDependent("det", N.pos("ART:IND.*SIN.*")),
                    N.withDependent("nummod")
                   ).andOr(N.withHead(NodePattern.not(N.lemma("geben|haben|strecken"))), markedNodeMatches("Nmod", animate)),
                   N.withDependent("amod|det", NodePattern.or(N.lemma("wenig|viel|mehrer"), N.form("paar"))))
            .noDependents("det(:poss)?", N.pos("(ART:DEF|PRO:POS).*"));

    /**
     * Joined into one word by joinThreeNodes in closedCompoundWords.
     */
    static final NodePattern hierzulande = N.inFormSequence(0, "hier", "zu", "Lande");
    /**
     * Index 1 makes "Hilfe" the matched node, so the lambda in closedCompoundWords reaches "mit"
     * as its neighbour at -1.
     */
    static final NodePattern mithilfe = N.inFormSequence(1, "mit", "Hilfe");
    private static NodePattern closedCompoundWords() {
        // Shared by both "zu Schulden" checks: directly before a form of kommen, or attached to
        // kommen under lassen.
        NodePattern kommen = N.lemma("kommen");
        return NodePattern.or(
                NodePattern.or(
                        NodePattern.or(mithilfe, N.inFormSequence(1, "von", "Seiten")).andOr(
                                N.withDependent("nmod"),
                                N.directlyBefore(lowerCase.form("von|.+e[rs]"))
                        ),
                        NodePattern.or(
                                N.inFormSequence(1, "in", "Frage|Stand"),
                                N.inFormSequence(1, "im", "Stande"),
                                N.inFormSequence(1, "zu", "Rande|Stande|Rate"))
                                .andOr(N.withHeadRelation("obl|root").andNot(N.withDependent("flat|appos|n(um)?mod")),
                                        N.directlyBefore(NodePattern.or(N.pos("PA[12].*"), N.form("zu").directlyBefore(N.pos("VER:INF.*")), PUNCT))),
                        N.inFormSequence(1, "zu", "Schulden")
                                .andOr(N.directlyBefore(kommen), N.withHead(kommen.withHead(N.lemma("lassen")))),
                        N.inFormSequence(1, "zu", "Grunde")
                                .andOr(
                                        N.withOnlyDependents(N.withHeadRelation("case")),
                                        N.withHead(N.withHeadRelation("amod")))
                                .andNot(N.directlyBefore(N.form("de[rs]").inFlatTree()))
                ).and(custom((node, match) -> {
                    // For the two-word sequences above, the node is the second word and prev is
                    // the preposition.
                    Node prev = node.neighbor(-1);
                    // The preposition keeps its case only at the start of a sentence or after an
                    // opening quotation, so "Mit Hilfe" gives "Mithilfe", while mid-sentence "in
                    // Frage" gives "infrage".
                    String replacement = CommonPatterns.firstWord.matches(prev) || openingQuotation.matches(prev.prevNode()) ?
                            prev.form() + node.lowForm() : prev.lowForm() + node.lowForm();
                    // The raw range runs from the start of prev to the end of the node, so the
                    // space between them is removed too.
                    return match.withCorrector(NodeCorrector.rawReplace(prev.startOffset(), node.endOffset(), replacement));
                })),
                NodePattern.or(handvoll, N.inFormSequence(0, "so", "dass")
                        .withNeighbor(1, N.withHeadRelation("mark"))
                        .withHead(N.markAs("Head"))
                        .withNeighbor(1, N.withHead(N.alreadyMarkedAs("Head")))).and(joinWithNextNode()),
                hierzulande.and(joinThreeNodes())
        ).message("Die Zusammenschreibung wird empfohlen");
    }

    /**
     * Turns "Recht" into "recht" as the object of geben, bekommen, behalten, haben or tun, as in
     * "Recht geben". It skips nodes with dependents, first-child phrases, and nodes right after
     * "völlig" or an adverbial adverb or conjunction other than "doch".
     */
    private static NodePattern lowercased() {
        return N.formCaseSensitive("Recht").includeIntoReport()
                .withHead("obj", N.lemma("geben|be(kommen|halten)|haben|tun").includeIntoReport()
                        .message("In Verbindung mit „$_“ wird die Schreibung „recht“ empfohlen"))
                .noDependents().andNot(firstChildPhrase)
                .andNot(N.directlyAfter(NodePattern.or(N.withHeadRelation("advmod").onlyPos("(ADV|KON).*").noForm("doch"),
                        N.form("völlig"))))
                .correct(NodeCorrector.replace("recht"));
    }

    /**
     * Capitalizes a lowercase adjective ending in -es or -em that is governed by "bis auf", seit,
     * bei, von or ohne, so "seit langem" becomes "seit Langem" and "bis auf weiteres" becomes "bis
     * auf Weiteres".
     */
    private static NodePattern capitalized() {
        return lowerCase.form(".+e[sm]").pos("ADJ.*").withHeadRelation("obl|root").withDependent("case", NodePattern.or(
                N.inFormSequence(1, "bis", "auf"),
                N.form("seit|bei|von|ohne")
        )).message("Die Großschreibung wird empfohlen").and((node, match) ->
                match.withCorrector(NodeCorrector.replace(node, StringTools.uppercaseFirstChar(node.form())))
        );
    }
}
