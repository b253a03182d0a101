package ai.grazie.rules.de;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.ArrayList;
import java.util.List;

/**
 * These are German spelling and confusion rules matched on dependency trees. Each rule fires only
 * in a parse context where the misspelled form cannot be meant.
 */
class SpellingRules {

  /**
   * This word is changed to "zu" only before an infinitive it marks.
   */
  static final NodePattern to = NodePattern.N.form("to");
  /**
   * This matches "lehr", "lehre" and "lehren". The "leer" rule keeps the suffix by rewriting
   * "lehr(.*)" to "leer$1".
   */
  static final NodePattern lehr = NodePattern.N.form("lehr(en?)?");
  /**
   * A root right before a noun, with an auxiliary and no object. This is one of the contexts in
   * which "lehr…" means "leer".
   */
  static final NodePattern beforeNounHasAux = NodePattern.ROOT.directlyBefore(WordSeparation.noun)
      .withDependent("aux")
      .noDependents("obj");

  /**
   * A word with a flat dependent, or one directly before a proper noun. Only then is "freu" read
   * as the title "frau".
   */
  private static final NodePattern looksLikeNameTitle = NodePattern.or(
      NodePattern.N.withDependent("flat.*"),
      NodePattern.N.directlyBefore(NodePattern.N.pos("EIG.*"))
  );

  /**
   * A word with a determiner, adjective or nominal modifier behaves like a noun. This lets "sich"
   * with such dependents become "sicht".
   */
  static final NodePattern withNominalDependents = NodePattern.N.withDependent("det.*|[an]mod");

  /**
   * These are numeral shapes that may modify the marked noun. The ordinal rule uses them to accept
   * coordinated numbers whose neighbour already modifies the head.
   */
  static final NodePattern numbers = NodePattern.or(WordSeparation.zal, Capitalization.ordinalToTwelve, SpellingRules.ordinalAfterTwelve);

  /**
   * Builds the rules for similar-word confusions and misspellings. Only the first group of rules
   * is skipped for single quoted words.
   */
  private static NodePattern similarWordConfusion() {
    // "kein" becomes "kann" only when it is not a determiner, modifier or root and is not a quoted
    // word. It also must not sit directly before ":" or "/" written without a space, must not be a
    // dep of an object, oblique or subject, and must not be an obj of a finite verb.
    NodePattern keinKann =
        NodePattern.N.form("kein").anyPos()
            .noHeadRelation("det|[na]mod|root")
            .andNot(NodePattern.N.withHead("dep", NodePattern.N.withHeadRelation("ob[jl]|nsubj.*")))
            .andNot(NodePattern.N.withHead("obj", NodePattern.N.pos("VER:[123].*")))
            .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("[:/]").noSpaceAfter()))
            .andNot(CommonPatterns.quotedWord)
            .and(typoReplacement("kann"));

    // There are three branches. "tot" with determiner, case or adjective dependents becomes the
    // noun "Tod". "Tod" as a copular predicate, a conjunct of a copular adjective, or the iobj in
    // "sich … stellen" becomes "tot", unless it has determiner, case or adjective dependents
    // itself. Compound verbs starting with "tod-" get "tot-", so "todgestellt" becomes
    // "totgestellt".
    NodePattern totTod = NodePattern.or(
        NodePattern.N.form("tot")
            .and(WordSeparation.withDependentsDetCaseAmod)
            .message("Meinten Sie das Substantiv „Tod“?")
            .correct(NodeCorrector.replace("Tod")),
        NodePattern.N.form("Tod")
            .andOr(
                NodePattern.N.withHeadRelation("csubj|root").withDependent("cop"),
                NodePattern.N.withHead("conj",
                    NodePattern.N.pos("ADJ.*|PA2:PRD:GRU:VER").withDependent("cop")),
                NodePattern.N.withHead("iobj", NodePattern.N.lemma("stellen").withDependent("obj|expl:pv", NodePattern.N.pos("PRO:REF.*"))))
            .andNot(WordSeparation.withDependentsDetCaseAmod)
            .message("Meinten Sie das Adjektiv „tot“?")
            .correct(NodeCorrector.replace("tot")),
        NodePattern.N.form("tod(bei(ss|ß)en|stellen|ge(bissen|stellt))")
            .message("Dieses Wort wird mit der Vorsilbe „tot-“ gebildet")
            .correct(NodeCorrector.regexReplace("tod(.*)", "tot$1"))
    );

    // "stets" becomes "steht es" when it is not an adverbial, or when it follows "wie", but never
    // inside an xcomp. "stehts" as an adverbial becomes "stets".
    NodePattern stetsStehtEs = NodePattern.or(
        NodePattern.N.form("stets").andOr(
            NodePattern.not(NodePattern.N.withHeadRelation("advmod")),
            NodePattern.N.directlyAfter(NodePattern.N.form("wie")))
            .andNot(NodePattern.N.withHead(
                NodePattern.N.withHeadRelation("xcomp")))
            .and(typoReplacement("steht es")),
        NodePattern.N.form("stehts")
            .withHeadRelation("advmod")
            .and(typoReplacement("stets")));

    // onlyPos requires every reading of the word to be a second-person singular verb, so ambiguous
    // forms do not trigger "die" → "du".
    NodePattern verb2sg = NodePattern.N.onlyPos("VER:.*2:SIN.*");

    // "die" becomes "du" when it is the subject of such a verb and no noun follows. It also does
    // so when it sits before an indefinite article as the determiner of a word whose head is a
    // 2nd-singular verb without a subject.
    NodePattern dieDu = NodePattern.N.form("die")
        .andOr(
            NodePattern.N.withHead("nsubj.*", verb2sg)
                .andNot(NodePattern.N.directlyBefore(WordSeparation.noun)),
            NodePattern.N.directlyBefore(NodePattern.N.pos("ART:IND.*"))
                .withHead("det",
                    NodePattern.N.withHead(
                        verb2sg.noDependents("nsubj.*")))
        )
        .and(typoReplacement("du"));

    // "wahr", "wahre(n)" and "wahr(s)t" used as auxiliary or copula, as a sentence-initial word
    // under a non-verb, or under a root with a wh-phrase and no copula become the "war" forms. For
    // example, "wahren" becomes "waren". "war" in contexts that call for the adjective goes the
    // other way, to "wahr".
    NodePattern wahrWar = NodePattern.or(
        NodePattern.N.form("wahr(en|s?t)?").andOr(
            NodePattern.N.withHeadRelation("aux.*|cop"),
            CommonPatterns.firstToken.withHead(NodePattern.N.noPos("VER.*")),
            NodePattern.ROOT.withDependent(".*", GermanTreePatterns.whPhrase).noDependents("cop")
        ).and(typoRegexReplacement("wahr(.*)", "war$1")),
        NodePattern.N.form("war").andOr(
            NodePattern.N.inFormSequence(1, new String[]{"nicht", ".*", "\\?"}),
            NodePattern.N.withDependent(".*", NodePattern.N.lemma("sein|werden").noHeadRelation("parataxis|csubj|ccomp|acl|advcl|conj")).noHeadRelation("dep"),
            NodePattern.N.withHead(NodePattern.N.lemma("werden").noPos(".*PA2.*")),
            NodePattern.N.withHead(NodePattern.N.lemma("nehmen")).withNextSibling(
                NodePattern.or(NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"), NodePattern.PUNCT, NodePattern.not(NodePattern.N))
            ).andNot(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("aux(:pass)?|cop|root"))).noDependents(NodePattern.N.afterHead())
        ).and(typoReplacement("wahr"))
    );

    // This is used on both sides of the "sehr"/"seht" pair. "sehr" becomes "seht" only when it
    // does not modify an adjective, and "seh"/"seht" becomes "sehr" when it does.
    NodePattern advmodToAdj = NodePattern.N.withHead("advmod",
        NodePattern.N.pos("ADJ.*"));

    // This is used for "jedem das Seine". "jede", "jeder" or "jeden" next to "das Seine" becomes
    // "jedem".
    NodePattern dasSeine = NodePattern.N.form("seine").withDependent("det",
        NodePattern.N.form("das"));

    // These are typos with one wrong letter. Regex replacements keep the inflection suffix, for
    // example "ausbüchst" → "ausbüxt" and "lehren" → "leeren".
    NodePattern wrongLetter = NodePattern.or(
        lehr.andOr(
            NodePattern.ROOT.withDependent("cop")
                .noPos("SUB.*"),
            NodePattern.N.withHeadRelation("amod|nummod"),
            beforeNounHasAux
        ).and(typoRegexReplacement("lehr(.*)", "leer$1")),
        NodePattern.or(NodePattern.N.form("ausbüchst?(e(n|s?t)?|t)"),
            NodePattern.N.form("büchst?(e(n|s?t)?|t)").withDependent("compound:prt", NodePattern.N.form("aus"))
        ).and(typoRegexReplacement("(.*)büchs(.*)", "$1büx$2")),
        NodePattern.or(NodePattern.N.lemma("aufzäunen"),
            NodePattern.N.lemma("zäunen").withDependent("compound:prt", NodePattern.N.form("auf"))
        ).and(typoRegexReplacement("(.*)zäun(.*)", "$1zäum$2")),
        NodePattern.N.form("(ai?|e)ndruck")
                .withDependent("ccomp", NodePattern.N.withDependent("mark", NodePattern.N.form("dass")))
                .and(typoReplacement("Eindruck")),
        NodePattern.N.form(".+zig").noPos()
                .withHeadRelation("advmod")
                .and(CommonPatterns.replacementProduces("(.+)zig", "$1tig", "(ADV|ADJ:PRD).*"))
                .and(typoRegexReplacement("(.+)zig", "$1tig")),
        NodePattern.N.formCaseSensitive("ee")
            .withHeadRelation("expl|nsubj|dep")
            .and(typoReplacement("es")),
        NodePattern.N.form("anfach")
            .withHeadRelation("advmod")
            .and(typoReplacement("einfach")),
        NodePattern.N.form("gur")
                .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root").withDependent("cop")
                .and(typoReplacement("gut")),
        NodePattern.N.form("ein")
                .withHeadRelation("case").beforeHead()
                .and(typoReplacement("in", "an")),
        NodePattern.N.form("wart")
                .withHead("aux(:pass)?",
                        NodePattern.N.inFormSequence(2, new String[]{"nicht", "mehr", "gesehen"})
                         .noDependents("nsubj(:pass)?", NodePattern.N.form("ihr")))
                .and(typoReplacement("ward")),
        NodePattern.or(GermanTreePatterns.firstInPhraseAfterCommasOrConj, NodePattern.ROOT,
            NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
            .inFormSequence(0, new String[]{"war", "f(ü|ue)r", "eine?"})
            .and(typoReplacement("was")),
        NodePattern.N.form("jede[rn]?")
                .andOr(NodePattern.N.withDependent("appos", dasSeine),
                        NodePattern.N.withHead(dasSeine))
                .and(typoReplacement("jedem")),
        NodePattern.N.form("sag")
                .and(CommonPatterns.possiblyConj(NodePattern.N.withDependent("nsubj", NodePattern.N.noForm("ich|du"))))
                .withDependent("obj", NodePattern.N.form("[mds]ich"))
                .and(typoReplacement("sah")),
        NodePattern.N.form("mai").formCaseSensitive(".+I")
                .and(typoReplacement("Mal")),
        NodePattern.N.form("sich").andOr(
                NodePattern.N.withHeadRelation("aux(:pass)?|cop"),
                NodePattern.N.withHeadRelation("dep")
                        .withOnlyDependents(NodePattern.or(NodePattern.N.beforeHead(), NodePattern.PUNCT)).withDependent("mark")
        ).noDependents("aux(:pass)?|cop").and(typoReplacement("sind")),
        NodePattern.N.form("gebeben")
                .withDependent("obj")
                .and(typoReplacement("gegeben")),
        NodePattern.N.form("Füssen")
                .andOr(
                        NodePattern.N.withDependent("det(:poss)?|amod", NodePattern.N.pos(".*DAT:PLU.*")),
                        NodePattern.N.withHead("obl", NodePattern.N.lemma("treten")))
                .and(typoReplacement("Füßen")),
        NodePattern.N.form("wichen?")
            .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
            .and(typoRegexReplacement("wi(.+)", "Wo$1")),
        NodePattern.N.form("cer")
            .noDependents().markAs("Cer")
            .andOr(
                NodePattern.N.withHead("de[pt]", NodePattern.N.noDependents("det", NodePattern.not(NodePattern.N.alreadyMarkedAs("Cer")))),
                NodePattern.N.withHeadRelation("nsubj")
            )
            .and(typoReplacement("der")),
        NodePattern.N.form("auf")
            .withHead("case", NodePattern.N.pos("SUB.*").noForm("Weise|Stelle").withHead("obl", NodePattern.N.lemma("entfernen").noDependents("expl:pv", ReflexivePronouns.accReflexivPronomen)))
            .and(typoReplacement("aus")),
        NodePattern.N.form("haute").withHeadRelation("advmod")
                .and(typoReplacement("heute")),
        NodePattern.N.form("entgegen")
                .andOr(
                        NodePattern.N.withDependent("aux", NodePattern.N.lemma("lassen")),
                        NodePattern.N.withHead("compound:prt", NodePattern.N.lemma("lassen")))
                .and(typoReplacement("entgehen")),
        NodePattern.N.form("keim")
                .andOr(
                        NodePattern.N.withHeadRelation("nmod|det").noDependents().beforeHead(),
                        NodePattern.N.withDependent("appos", NodePattern.N.directlyAfterHead().pos("SUB:(NOM:SIN:(NEU|MAS)|AKK:SIN:NEU)")))
                .and(typoReplacement("kein")),
        NodePattern.N.inFormSequence(0, new String[]{"leben", "und", "tot"})
                .andNot(NodePattern.N.withDependent("conj", NodePattern.N.form("tot").withDependent("cop")))
                .and((node, match) ->
                        match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(2), "Leben und Tod"))
                                .withMessage("Meinten Sie „Leben und Tod“?")),
        NodePattern.N.form("bein")
                .withHeadRelation("case|dep")
                .withNextSibling(NodePattern.N.withHeadRelation("amod").form(".+en"))
                .and(typoReplacement("beim")),
        CommonPatterns.firstChildPhrase.form("ja").directlyBefore(NodePattern.or(NodePattern.N.pos("ADJ:PRD:KOM"), NodePattern.N.form("mehr"))).and(typoReplacement("je")),
        NodePattern.N.form(".+[^st]s").andOr(
                NodePattern.N.noPos(),
                NodePattern.N.form("meins"))
                .andNot(CommonPatterns.upperCase)
                .andOr(
                        NodePattern.N.withHead("aux(:pass)?",
                                NodePattern.N.withDependent("nsubj(:pass)?", NodePattern.N.form("er"))
                        ),
                        NodePattern.N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                                .noDependents("aux(:pass)?|cop")
                                .withDependent("nsubj", NodePattern.N.form("er"))
                ).and(typoRegexReplacement("(.+)s", "$1t")),
        NodePattern.N.form("nach")
                .withNextSibling(
                        NodePattern.N.lemma("Tag|Nacht|Monat|Jahr.*")
                                .withDependent("case", NodePattern.N.form("am|in|im"))
                                .withDependent("det|amod", NodePattern.N.form("(de[mrn])?selben")))
                .and(typoReplacement("noch")),
        NodePattern.N.form("et").andOr(
                NodePattern.N.withHeadRelation("nsubj(:pass)?|expl"),
                NodePattern.N.withHead("cc", NodePattern.N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").noDependents("nsubj(:pass)?|expl"))
        ).and(typoReplacement("er", "es")),
        NodePattern.N.form("m?ach").andOr(
            NodePattern.N.withHeadRelation("case"),
            NodePattern.N.inFormSequence(2, new String[]{"viele", "gr(ü|ue)(ß|ss)e", ".+"}),
            NodePattern.N.directlyBefore(NodePattern.N.label("GEO_POLITICAL_ENTITY"))
                .directlyAfter(
                    NodePattern.N.label("GEO_POLITICAL_ENTITY").withDependent("case", NodePattern.N.form("von"))
                ),
            NodePattern.N.directlyBefore(NodePattern.N.pos("ADV:LOK"))
                .directlyAfter(
                    NodePattern.N.pos("ADV:LOK").withDependent("case", NodePattern.N.form("von"))
                )
        ).and(typoReplacement("nach")),
        NodePattern.N.form("dir")
                .directlyAfter(NodePattern.N.form("mir"))
                .directlyBefore(NodePattern.or(NodePattern.N.pos("SUB.*SIN:FEM"), NodePattern.N.pos("SUB.*PLU.*")))
                .andNot(NodePattern.N.withHead("iobj", NodePattern.N.withHeadRelation("csubj").withDependent("mark", NodePattern.N.form("zu").directlyBeforeHead())))
                .and(typoReplacement("die")),
        NodePattern.N.form("(.*(kontrabass(es)?|bratsche|cellos?|harfen?|geigen?|gitarren?|violas?|violinen?)|klavier)seiten?")
            .and(typoRegexReplacement("(.+)seite(n?)", "$1saite$2")),
        NodePattern.N.form(".*(buchs?|lektüre)saiten?")
                .and(typoRegexReplacement("(.+)saite(n?)", "$1seite$2")),
        NodePattern.N.form("such").noDependents()
                .andOr(
                        NodePattern.N.withHeadRelation("expl:pv"),
                        NodePattern.N.directlyAfter(NodePattern.N.lemma("lassen")))
                .and(typoReplacement("sich")),
        NodePattern.N.form("sehr").andOr(
            CommonPatterns.possiblyConj(NodePattern.N.withDependent("nsubj", NodePattern.N.form("ihr"))),
            NodePattern.N.directlyAfter(NodePattern.N.form("ihr")),
            NodePattern.N.withHead("advmod", NodePattern.N.onlyPos("(SUB|EIG|PRO).*").noDependents("cop").and(CommonPatterns.possiblyConj(NodePattern.N.withHead("obj", NodePattern.N.withDependent("nsubj", NodePattern.N.form("ihr"))))))
        ).andNot(advmodToAdj).and(typoReplacement("seht")),
        NodePattern.or(
            advmodToAdj,
            NodePattern.or(
                CommonPatterns.lastChildPhrase,
                NodePattern.N.withNextSibling(
                    NodePattern.PUNCT.and(CommonPatterns.lastChildPhrase)
                )
            ).withHeadRelation("dep")
        ).form("seht?").and(typoReplacement("sehr")),
        NodePattern.N.form("Reflektion(en)?").and(typoRegexReplacement("reflektion(en)?", "Reflexion$1")),
        NodePattern.N.form("veganisch(e[rnsm]?)?").message("Häufiger Fehler: Die korrekte Schreibweise ist „vegan“").correct(NodeCorrector.regexReplace("(vegan)isch(.*)", "$1$2")),
        NodePattern.or(
            NodePattern.N.form("tätig.*").withDependent("nummod", NodePattern.N.beforeHead().markAs("Number")),
            NodePattern.N.form("\\d+tätig.*").markAs("Number")
        ).and((word, match) -> {
            // In the first alternative the marked node is the numeral before the word. In the
            // second it is the word itself, so number and word can be the same node.
            Node number = match.getMarkedNode("Number");
            // Both alternatives mark the number as "Number". A separate numeral such as "3" is
            // used as it is. A glued form such as "3tätige" is cut back to its digits by dropping
            // "tätig" and everything after it.
            String numPart = number.lowForm().contains("tätig") ? number.lowForm().replaceAll("(.+)tätig.*", "$1") : number.lowForm();
            // The leading ".*" also swallows any glued digits, so "3tätige" and "tätige" both
            // become "tägige" and the adjective ending is kept.
            String wordPart = word.lowForm().replaceAll(".*tätig(.*)", "tägig$1");
            String replacement = numPart + "-" + wordPart;
            // The raw range runs from the number's start to the word's end, so the space between
            // "3 tätige" is replaced too. Both "3 tätige" and "3tätige" become "3-tägige".
            return match.withCorrector(NodeCorrector.rawReplace(number.startOffset(), word.endOffset(), replacement))
                    .withMessage("Meinten Sie „" + replacement + "“?");
        }),
        NodePattern.N.form("ausklinken").withHead("xcomp", NodePattern.N.lemma("lassen").withDependent("obj", NodePattern.N.form(".*(abend|tag)|urlaub|sommer|frühling")))
                .and(typoReplacement("ausklingen")),
        NodePattern.N.form("ausklingst").and(typoReplacement("ausklinkst", "ausklingt")),
        NodePattern.N.form("Sichtweise").withDependent("case", NodePattern.N.form("in|au(ss|ß)er"))
                .and(typoReplacement("Sichtweite")),
        NodePattern.N.form("Sichtweite").withDependent("amod", NodePattern.N.lemma("subjektiv"))
                .and(typoReplacement("Sichtweise")),
        NodePattern.N.lemma("bedenken").withDependent("obj", ReflexivePronouns.accReflexivPronomen)
                .and(typoRegexReplacement("bedenk(.*)", "bedank$1")),
        NodePattern.N.form("versengt(en?)?")
                .withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound", NodePattern.or(
                        NodePattern.N.lemma(".*(schiff|boot|bohrinsel|see|küste|flotte)|armada|dampfer|flugzeugträger|fluss|fregatte|kreuzer|(kriegs)?marine|meer|ozean|(süd|nord)?atlantik|pazifik|zerstörer"),
                        NodePattern.N.form("ölplattform(en)?"))
                ).and(typoRegexReplacement("versengt(en?)?", "versenkt$1")),
        NodePattern.N.form("doller")
                .andOr(
                        NodePattern.N.withDependent("nummod"),
                        NodePattern.N.directlyAfter(CommonPatterns.skipBack(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.form("US"))))
                .and(typoReplacement("Dollar")),
        NodePattern.N.form("merz")
                .andOr(
                    NodePattern.N.noLabel("PERSON"),
                    NodePattern.N.withDependent("case", AdjDeclination.anyFusedPreposition),
                    NodePattern.N.withDependent("flat", GermanDateChecker.monthName),
                    NodePattern.N.withHead("flat", GermanDateChecker.monthName)
                )
                .and(typoReplacement("März")),
        NodePattern.N.form("modale?")
                .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
                .and(typoRegexReplacement(".+l(e)?", "Modul$1")),
        NodePattern.or(
            NodePattern.N.form("got(en?)?")
                    .withHeadRelation("amod").beforeHead()
                    .and(typoRegexReplacement("got(.*)", "gut$1")),
            NodePattern.N.form("got(en?)?|gut(en)?").andOr(
                NodePattern.N.withHead("amod|appos", NodePattern.N.form("alles")).directlyAfterHead().and(typoReplacement("Gute")),
                CommonPatterns.capitalized.withDependent("nsubj", NodePattern.N.form("alles").directlyBeforeHead()).and(typoReplacement("gut", "Gute"))
            )
        ),
        looksLikeNameTitle.form("freu")
                .and(typoReplacement("frau")),
        NodePattern.N.form("danks")
                .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("(d|ein)es")))
                .and(typoReplacement("danke")),
        NodePattern.N.form("fiele?")
                .noDependents("nsubj|csubj|ccomp|i?obj|a(dv)?cl")
                .andOr(
                        NodePattern.N.noDependents("cc|punct", NodePattern.N.beforeHead()),
                        NodePattern.N.withHead("conj", NodePattern.N.noDependents("nsubj(:pass)?|csubj")))
                .and(typoRegexReplacement("f(.*)", "v$1")),
        NodePattern.N.form("und")
                .andOr(
                        NodePattern.N.withHeadRelation("ob[jl]"),
                        NodePattern.N.withHead("dep", NodePattern.or(Case.mayHaveArg("refl"), Case.mayHaveArg("DRefl"))).directlyAfterHead(),
                        NodePattern.N.markAs("Und").directlyAfter(NodePattern.N.lemma("sagen")
                                .withDependent("obj|conj", NodePattern.N.form("Bescheid").after("Und")))
                )
                .and(typoReplacement("uns")),
        NodePattern.N.form("kamm")
                .andOr(NodePattern.N.withDependent("xcomp", NodePattern.N.pos("VER:INF.*")), NodePattern.N.withDependent("csubj"))
                .and(typoReplacement("kann")),
        NodePattern.N.form("lies").markAs("Lies").withDependent("nsubj", NodePattern.N.noPos(".*PLU.*")
                .andOr(NodePattern.N.form("du").and(NodePattern.markedNodeMatches("Lies", NodePattern.N.noDependents("xcomp").correct(NodeCorrector.replace("liest")))).message("Meinten Sie eine Form von „lesen“?"),
                        NodePattern.N.form("ich").and(NodePattern.markedNodeMatches("Lies", NodePattern.N.correct(NodeCorrector.replace("ließ")))).message("Meinten Sie eine Form von „lassen“?"),
                        NodePattern.markedNodeMatches("Lies", NodePattern.N.correct(NodeCorrector.replace("ließ")).andOr(
                                NodePattern.N.noDependents("xcomp").correct(NodeCorrector.replace("liest")).message("Meinten Sie eine Form von „lassen“ oder „lesen“?"),
                                NodePattern.N.message("Meinten Sie eine Form von „lassen“?")
                        ))
                )
        ),
        NodePattern.N.inFormSequence(0, new String[]{"im", "bezug", "auf"}).and(typoReplacement("in")),
        NodePattern.N.inFormSequence(1, new String[]{"auf", "jede[msr]?", "Fall"}).and(typoReplacement("jeden")),
        NodePattern.N.inFormSequence(1, new String[]{"in", "(alle|de)[mns]", "Regel"})
            .and(typoRegexReplacement("(alle|de).", "$1r")),
        NodePattern.N.inFormSequence(0, new String[]{"letzte[msr]", "endes"}).and(typoReplacement("letzten")),
        NodePattern.N.inFormSequence(1, new String[]{"rote", "arme[^e]?", "fraktion"}).and(typoReplacement("armee"))
    );

    // The same contexts serve both directions. "wieder" before "Willen", "Erwarten" or "Wissen",
    // or in "… besseres Wissen", becomes "wider". The "wider"→"wieder" rule excludes exactly these
    // contexts with andNot, so the two can never fire on the same word.
    NodePattern widerX = NodePattern.or(
        NodePattern.N.withHead("advmod",
            NodePattern.N.form("(will|erwart)en|wissens?").noDependents("nsubj(:pass)?|i?obj|obl")
        ),
        NodePattern.N.inFormSequence(0,
            new String[]{".+", "bessere[ns]", "wissens?"}
        )
    );

    // This is shared by "zu seien" → "sein" and by the "da" rule, which inserts "es" on the side
    // where the copula stands.
    NodePattern copula = NodePattern.N.withHeadRelation("cop");

    // These are typos with one letter too many, each fixed only in a syntactic context where the
    // misspelled form cannot be meant.
    NodePattern extraLetter = NodePattern.or(
        NodePattern.N.form("abgekartert(e[mnsr]?)?")
                .and(typoRegexReplacement("abgekarter(.+)", "abgekarte$1")),
        NodePattern.N.form("Gesetzte?")
                .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
                .and(typoRegexReplacement("(.+)t(e?)", "$1$2")),
        NodePattern.N.form("größter")
                .withDependent("cop")
                .and(typoReplacement("größer")),
        NodePattern.N.form("bitter")
                .withHead("advmod", NodePattern.N.withDependent("aux", NodePattern.N.form("könnt?en|kannst")))
                .and(typoReplacement("bitte")),
        NodePattern.N.inFormSequence(2, new String[]{"in|aus|zu", "der", "zweit"})
                .and(typoReplacement("Zeit")),
        NodePattern.N.form("des").withHead("nsubj(:pass)?|expl", NodePattern.N.noHeadRelation("appos"))
                .andOr(
                    NodePattern.N.withHead(NodePattern.N.withHead("acl", NodePattern.N.pos(".*MAS.*"))).and(typoReplacement("der")),
                    typoReplacement("es")
                ),
        NodePattern.N.form("besonderes")
                .andOr(
                        NodePattern.N.withHeadRelation("advmod"),
                        NodePattern.N.withHead("amod", NodePattern.N.withHeadRelation("xcomp").onlyPos("AD[JV].*")))
                .and(typoReplacement("besonders")),
        NodePattern.N.inFormSequence(1, new String[]{"zu", "seien"}).andOr(
            NodePattern.N.withHeadRelation("det:poss").and(typoReplacement("seinen")),
            copula.and(typoReplacement("sein"))
        ),
        NodePattern.N.form("Freunde")
                .withDependent("det(:poss)?", NodePattern.N.form("[msd]?eine|ihre|unsere|eue?re"))
                .withDependent("amod", NodePattern.N.form("gro(ß|ss)e|riesige|(klitze)?kleine|mega"))
                .and(typoReplacement("Freude")),
        NodePattern.N.form("gilbt")
                .withDependent("expl", NodePattern.N.form("es"))
                .and(typoReplacement("gibt", "gilt")),
        NodePattern.N.form("führ")
                .withHeadRelation("case")
                .and(typoReplacement("für")),
        NodePattern.N.form("Entsetzten")
                .withDependent("case", NodePattern.N.form("mit|zu"))
                .and(typoReplacement("Entsetzen")),
        NodePattern.N.form("Beschäftigen")
                .withDependent("det:poss|nummod")
                .and(typoReplacement("Beschäftigten")),
        NodePattern.N.form("bis?t")
                .andOr(
                        NodePattern.N.withHeadRelation("case|advmod"),
                        NodePattern.N.inFormSequence(2, new String[]{"von", "\\d+", ".+", "\\d+"}))
                .and(typoReplacement("bis")),
        NodePattern.N.form("ideen")
                .withDependent("nmod", GermanDateChecker.monthName)
                .and(typoReplacement("Iden")),
        NodePattern.N.lemma("a[bn]hacken")
                .andOr(
                    NodePattern.N.withDependent("iobj|obl", NodePattern.N.lemma(".*liste")),
                    NodePattern.N.directlyAfter(NodePattern.N.form(".*liste"))
                )
                .and(typoRegexReplacement("(.+)hack(.+)", "$1hak$2")),
        NodePattern.N.form("Hacken")
            .withDependent("det", NodePattern.N.form("eine[mn]"))
            .and(typoReplacement("Haken")),
        NodePattern.or(
            NodePattern.N.form("Häckchen").and(typoReplacement("Häkchen")),
            NodePattern.N.form("Hacken").and(typoReplacement("Haken"))
        ).andOr(
            NodePattern.N.withHead("obj", NodePattern.N.lemma("setzen")),
            NodePattern.N.withDependent("amod", NodePattern.N.lemma("gesetzt"))
        ),
        NodePattern.N.inFormSequence(1, new String[]{"jetzt", "erste"})
            .noHeadRelation("amod")
            .and(typoReplacement("erst")),
        NodePattern.N.form("Stiel")
            .andOr(
                NodePattern.N.withDependent("advmod", NodePattern.N.form("nicht")).withDependent("cop"),
                NodePattern.N.withDependent("amod", NodePattern.N.lemma("gut|schlecht")),
                NodePattern.N.withDependent("case", NodePattern.N.form("i[nm]"))
                    .withDependent("amod", NodePattern.N.lemma("groß"))
            )
            .and(typoReplacement("Stil")),
        NodePattern.N.form("etwas")
                .withHead("advmod", NodePattern.or(
                    NodePattern.N.withHeadRelation("det").lemma("ein"),
                    NodePattern.N.withHead("nummod", NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root"))))
                .and(typoReplacement("etwa")),
        NodePattern.N.form("(vor|nach)nahmen?")
                .andOr(
                        NodePattern.N.withHead("obl", NodePattern.N.lemma("heißen")),
                        NodePattern.N.withHead("nmod", NodePattern.N.pos("EIG.*").withHead("xcomp", NodePattern.N.lemma("heißen"))),
                        NodePattern.N.withDependent("det(:poss)?")
                )
                .and(typoRegexReplacement("(.+)nahme(n)?", "$1name$2")),
        NodePattern.N.form("nachnamen?")
                .withDependent("case", NodePattern.N.form("per"))
                .and(typoRegexReplacement("(.+)name(n)?", "$1nahme$2")),
        NodePattern.N.form("mehre[msr]?")
                .withHead("det", NodePattern.N.pos("SUB.*"))
                .and(typoReplacement("mehr")),
        withNominalDependents
                .form("sich")
                .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("au(ß|ss)er")))
                .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("selbst")))
                .andNot(NodePattern.N.withHead("obj", ReflexivePronouns.reflexiveVerb))
                .and(typoReplacement("sicht")),
        NodePattern.N.form("Halbachtstellung")
            .and(typoReplacement("Habachtstellung")),
        NodePattern.N.form("meistern")
                .withHeadRelation("amod")
                .and(typoReplacement("meisten")),
        NodePattern.N.form("interessante")
                .andNot(CommonPatterns.skipConjUp(NodePattern.N.withHeadRelation("amod|dep")))
                .noDependents("amod|det.*")
                .and((n, match) -> match.withCorrector(NodeCorrector.rawReplace(n.textRange(), "interessant"))).message("Meinten Sie „interessant“?"),
        NodePattern.N.inFormSequence(2, new String[]{"auf", "jeden", "Fall(e|e?s)"})
                .withDependent("det", NodePattern.N.directlyBeforeHead())
                .and(typoReplacement("Fall")),
        NodePattern.N.inFormSequence(2, new String[]{"in", "aller|der", "Regeln"})
                .withDependent("det", NodePattern.N.directlyBeforeHead())
                .and(typoReplacement("Regel")),
        NodePattern.N.inFormSequence(1, new String[]{"zum", "vorschein.+"})
                .withHead(NodePattern.N.lemma("kommen|bringen"))
                .and(typoReplacement("Vorschein")),
        NodePattern.N.form("im")
                .directlyBefore(NodePattern.N.form("es|mich|dich|sich|euch|sie|ihn")
                .withHead("ob[lj]", Case.mayHaveArg("umA")))
                .and(typoReplacement("um")),
        widerX.form("wieder")
                .and(typoReplacement("wider"))
    );

    // These are adverbs that may sit next to "link" or "recht" before an "s" is added, as in
    // "weiter recht" → "weiter rechts".
    NodePattern linksRechtsAdv = NodePattern.N.form("hinten|unten|oben|vorne|mehr|weiter|nach|(ein)?mal|also|etwas|dort|da|hier");

    // "Uhr" with a number right before it. This decides whether "un" becomes "um", as in "un 8
    // Uhr", or "und".
    NodePattern numUhr = NodePattern.N.form("Uhr").withDependent("nummod", NodePattern.N.directlyBeforeHead());

    // These are typos with a missing letter. "ich" and "Ich" are chosen by whether the token is
    // the first word. "un" becomes "um" before a zu-infinitive or "Uhr" and "und" otherwise.
    NodePattern missingLetter = NodePattern.or(
      NodePattern.N.form("Phasen?")
          .withDependent("amod", NodePattern.N.form("(hohl|abgedroschen)e[mnsr]?"))
          .and(typoRegexReplacement("Ph(.+)", "Phr$1")),

      NodePattern.N.form("hole[mnsr]?")
          .withHeadRelation("amod")
          .and(typoRegexReplacement("ho(.+)", "hoh$1")),

      NodePattern.or(NodePattern.N.form("ic|ch"), NodePattern.N.form("i").directlyBefore(CommonPatterns.letterWord.includeIntoReport()))
          .noLabel(".*")
          .noDependents()
          .and(CommonPatterns.possiblySkipUp("conj", NodePattern.N.withHeadRelation("nsubj")))
          .andOr(CommonPatterns.firstWord.and(typoReplacement("Ich")), typoReplacement("ich")),

      NodePattern.N.form("Herzen")
          .withDependent("amod", NodePattern.N.form("schweren").directlyBeforeHead())
          .noDependents("case")
          .and(typoReplacement("Herzens")),

      NodePattern.N.form("beenden")
          .withDependent("advmod", NodePattern.N.form("dabei"))
          .withHead("xcomp", NodePattern.N.lemma("lassen"))
          .and(typoReplacement("bewenden")),

      NodePattern.N.form("auslad")
          .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
          .and(typoReplacement("Ausland")),

      NodePattern.N.form("un")
          .andOr(NodePattern.N.withHead("mark|cc", NodePattern.N.pos(".*INF.*")
              .andOr(NodePattern.N.withDependent("mark", NodePattern.N.form("zu").directlyBeforeHead()),
                     NodePattern.N.pos(".*EIZ.*"))).and(typoReplacement("um")),
                 NodePattern.not(NodePattern.N.directlyBefore(GermanTreePatterns.apos.noSpaceBefore()))
              .withHead("cc", NodePattern.N.anyPos().andNot(numUhr)).noLabel(".*").and(typoReplacement("und")),
                 NodePattern.N.withHead("case|cc", numUhr).and(typoReplacement("um"))
          ),

      NodePattern.N.form("is").andNot(NodePattern.N.directlyBefore(GermanTreePatterns.apos.noSpaceBefore()))
          .withHead("cop", NodePattern.not(GermanTreePatterns.englishWord).pos(".*")).and(typoReplacement("ist")),
      NodePattern.N.form("auto")
          .withHead("nsubj", SemanticRules.directSpeechVerb)
          .withDependent("det", NodePattern.N.pos(".*NOM:SIN:MAS.*"))
          .and(typoReplacement("Autor")),
      NodePattern.N.form("(arbeits|((ausland|bundestag)s|mehrpersonen)?wahl|bibel|(blüten|staub)blatt|dickschichtschalt|drehstrom|fach(arbeits)?|gleichspannungs|gro(ß|ss)|halb|himmels|höllen|innen|korn|land|polar|regel|sammler|schalt|schlüssel|senats|stein|viertel|wechselstrom|widerstands|wissenschaftler)krisen?").and(typoRegexReplacement("(.+)krise(n?)", "$1kreise$2")),
      NodePattern.N.form("B(ü|ue)cken?").withHead("obj", NodePattern.N.lemma("abbrechen|bauen|schlagen|sperren|überqueren"))
          .and(typoRegexReplacement("B(ü|ue)(.+)", "Brü$2")),
      NodePattern.N.form("mehren")
          .withHeadRelation("det")
          .and(typoReplacement("mehreren")),
      NodePattern.N.form("osten")
          .withDependent("case|amod", NodePattern.N.form("an|frohe|fröhliche|gesegnete|schöne|(be)?vor|zu"))
          .and(typoReplacement("Ostern")),
      NodePattern.N.form("bis(s|ch)en")
          .andOr(
              NodePattern.N.withDependent("det", NodePattern.N.form("ein"))
                  .and(typoReplacement("bisschen")),
              NodePattern.or(NodePattern.N.withHeadRelation("advmod"), NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("xcomp")))
                  .and(typoReplacement("ein bisschen"))
          ),
      NodePattern.N.inFormSequence(0, new String[]{"lieben", "gerne?"})
          .and(typoReplacement("liebend")),
      NodePattern.N.form("feien?")
          .andOr(
              NodePattern.N.withDependent("case", NodePattern.N.form("i(m|ns?)").andOr(
                  NodePattern.N.directlyBeforeHead(),
                  NodePattern.N.withHead(
                      NodePattern.N.inFormSequence(0, new String[]{".+", "und", "Hansestadt"})
                  )
              )),
              NodePattern.N.withHeadRelation("amod")
          ).and(typoRegexReplacement("f(.+)", "Fr$1")),
      NodePattern.N.form("wenigsten")
          .withHeadRelation("advmod")
          .noDependents()
          .and(typoReplacement("wenigstens", "zumindest")),
      NodePattern.N.form("sonder").withHead("cc", NodePattern.N.noForm("Zweifel|Tadel"))
              .and(typoReplacement("sondern")),
      NodePattern.N.form("(bei|binde|code|droh|(männer)?ehren|eigenschafts|eingabe|erb|fach|frage|fremd|gegensatz|geleit|gru(nd|ß|ss)|hilfs|inhalts|kenn|koffer|kurz|leit|lösungs|macht|merk|misch|mundart|(zufalls)?pass|schlag|.*schlüssel|schluss|stamm|stich|zahl|zeit)orte?s?").and(typoRegexReplacement("(.+)ort(e?s?)", "$1wort$2")),
      NodePattern.N.form("ab(e|en|t)?|ast|at").andOr(
          NodePattern.N.withHeadRelation("aux"),
          NodePattern.N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis").withDependent("obj|nsubj")
      ).and(typoRegexReplacement("(.+)", "h$1")),
      NodePattern.N.form("gesichte")
              .withDependent("det(:poss)?")
              .andOr(
                      NodePattern.N.withDependent("det(:poss)?", NodePattern.N.form("(unser|eue?r|ihr)e"))
                              .and(typoReplacement("Gesichter")),
                      typoReplacement("Geschichte")),
      NodePattern.N.form("teilname")
         .and(typoReplacement("Teilnahme")),
      NodePattern.or(
         NodePattern.N.inFormSequence(1, new String[]{"keine", "wall?"}),
         NodePattern.N.inFormSequence(2, new String[]{"qual", "der", "wall?"})
      ).and(typoReplacement("Wahl")),
      NodePattern.N.form("bereit")
              .withHead("advmod", NodePattern.N.lemma("bestehend"))
              .and(typoReplacement("bereits")),
      NodePattern.N.form("au").spaceAfter().withHeadRelation("case")
              .and(typoReplacement("aus", "auf")),
      NodePattern.N.form("w(ä|ae)hren")
              .withHeadRelation("case|mark")
              .and(typoReplacement("während")),
      NodePattern.N.form("dm")
              .directlyAfter(NodePattern.or(Case.datPreposition, Case.accDatPreposition, Case.genDatPreposition).andNot(AdjDeclination.anyFusedPreposition))
              .directlyBefore(NodePattern.N.pos("SUB:DAT:SIN:(MAS|NEU).*"))
              .and(typoReplacement("dem")),
      NodePattern.N.form("wir")
          .withHeadRelation("cop")
          .and(typoReplacement("wird")),
      NodePattern.N.form("wicht")
          .withDependent("advmod", NodePattern.N.directlyBeforeHead())
          .and(typoReplacement("wichtig")),
      NodePattern.N.form("er")
          .withHeadRelation("det")
          .andNot(NodePattern.N.noSpaceBefore().directlyAfter(NodePattern.N.form(":")))
          .and(typoReplacement("der")),
      NodePattern.N.form("dan")
              .withDependent("amod", NodePattern.N.form("(viel|herzlich|best|liebst)en").directlyBeforeHead())
              .and(typoReplacement("Dank")),
      NodePattern.N.form("sprach")
              .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
              .withDependent("case|det(:poss)?|amod")
              .andNot(NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
              .andOr(
                      NodePattern.N.withDependent("amod|det", AgreementSet.detWithPlural).and(typoReplacement("Sprachen")),
                      typoReplacement("Sprache")),
      NodePattern.N.form("sich").withDependent("cop").and(typoReplacement("sicher")),
      NodePattern.N.form(".+[^st]s").andOr(
              NodePattern.N.noPos(),
              NodePattern.N.form("meins|bis"))
              .andNot(CommonPatterns.upperCase)
              .andOr(
                      NodePattern.N.withHead("aux(:pass)?",
                              NodePattern.N.withDependent("nsubj(:pass)?", NodePattern.N.form("du"))
                      ),
                      NodePattern.N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                              .noDependents("aux(:pass)?|cop")
                              .withDependent("nsubj", NodePattern.N.form("du"))
              ).and(typoRegexReplacement("(.+s)", "$1t")),
      NodePattern.N.form("ich")
              .directlyAfter(CommonPatterns.possiblySkipUp("aux", Case.mayHaveArg("refl")).directlyAfter(NodePattern.N.form("ich")))
              .and(typoReplacement("mich")),
      NodePattern.N.form("genügen")
              .withHead("advmod",
                      NodePattern.N.lemma("geben").withDependent("nsubj|expl", NodePattern.N.form("es")))
              .and(typoReplacement("genügend")),
      NodePattern.N.form("schuss")
          .andOr(
              NodePattern.N.withDependent("cop", NodePattern.N.form("sein")).withDependent("aux", NodePattern.N.lemma("müssen")),
              NodePattern.N.withHead("nsubj", NodePattern.N.form("sein").withDependent("aux", NodePattern.N.lemma("müssen")))
          ).and(typoReplacement("Schluss")),
      NodePattern.N.form("geragt")
          .andOr(NodePattern.N.withDependent("obj|aux:pass"), NodePattern.N.withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("nach|um"))))
          .and(typoReplacement("gefragt")),

      NodePattern.N.form("brachs?t")
          .andNot(CommonPatterns.possiblyConj(NodePattern.N.withDependent("nsubj", NodePattern.N.form("ihr"))))
          .andOr(
              NodePattern.N.withDependent("xcomp").and(typoRegexReplacement(".+(chs?t)", "brau$1")),
              NodePattern.N.withDependent("obj").andOr(
                  NodePattern.N.noDependents("iobj|compound:prt").and(typoReplacement("braucht", "brachte")),
                  typoReplacement("brachte")
              )
          ),

      NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl")
              .withDependent("det(:poss)?")
              .andOr(
                      NodePattern.N.form("Plante?").and(typoReplacement("Planet")),
                      NodePattern.N.form("Planten").and(typoReplacement("Planeten"))),
      NodePattern.N.form("da").andOr(
          NodePattern.or(
              NodePattern.N.withHeadRelation("det"),
              NodePattern.N.directlyAfter(
                  NodePattern.N.withHead("case",
                      NodePattern.N.pos(".*(NOM|AKK):SIN:NEU.*").markAs("Head")
                  )
              ).directlyBefore(
                  CommonPatterns.skipUp("advmod",
                      NodePattern.N.withHead("amod", NodePattern.N.alreadyMarkedAs("Head"))
                  )
              )
          ).message("Meinten Sie „das“?"),
          GermanTreePatterns.firstInPhraseAfterCommasOrConj.noDependents()
              .withHead("advmod",
                  CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root"))
                      .withDependent("cop").noHeadRelation("xcomp").noDependents("[cn]subj(:pass)?|expl")
              )
              .andOr(
                  NodePattern.N.directlyBefore(copula.correct(NodeCorrector.insertAfter(" es"))),
                  NodePattern.N.directlyAfter(copula.correct(NodeCorrector.insertBefore("es ")))
              ).message("Fehlt „es“ oder meinten Sie „das“?")
      ).correct(NodeCorrector.replace("das")),

      NodePattern.N.form("breit")
          .withHead("xcomp|advmod", NodePattern.N.lemma("erklären|zeigen"))
          .and(typoReplacement("bereit")),

      NodePattern.N.form("bereit")
          .inFormSequence(2, new String[]{"lang|weit", "und", ".+"})
          .and(typoReplacement("breit")),

      NodePattern.N.form("iden")
          .withDependent("det:poss")
          .and(typoReplacement("Ideen")),

      NodePattern.N.form("entscheiden")
          .withDependent("cop")
          .noDependents("mark")
          .and(typoReplacement("entscheidend", "entschieden")),

      NodePattern.N.form("les|ließ").withDependent("iobj", NodePattern.N.form("dir"))
          .and(typoReplacement("lies")),

      NodePattern.N.form("verendet")
          .withDependent("aux(:pass)?", NodePattern.N.form("w[eou]rden?|wird"))
          .and(typoReplacement("versendet", "verwendet")),

      NodePattern.N.form("geendet")
          .withDependent("aux(:pass)?", NodePattern.N.form("w[eou]rden?|wird"))
          .and(typoReplacement("gesendet", "gewendet")),

      NodePattern.N.form("kaffe|caff?[èéêe]")
          .withHead("obj", NodePattern.N.lemma("trinken|machen|mögen"))
          .andNot(CommonPatterns.possiblySkipDown("conj", NodePattern.N.withDependent("appos|flat")))
          .and(typoReplacement("Kaffee")),

      NodePattern.N.form("punk").andOr(
          NodePattern.N.withDependent(
              "amod",
              NodePattern.N.form("(dunkl|springend|entscheidend|höchst|tiefst|tot|fraglich|grün|wichtig|strittig|schwach|wund|heikl|zentral|neuralgisch)e[mnsr]?")),
          NodePattern.N.withDependent("case", NodePattern.N.form("in"))
              .withDependent("det")
              .directlyBefore(NodePattern.not(CommonPatterns.HYPHEN_LIKE_NODE)),
          NodePattern.N.inFormSequence(0, new String[]{".+", "und|,", "komma"})
      ).and(typoReplacement("Punkt")),

      NodePattern.N.form("Harz")
              .directlyBefore(NodePattern.N.form("4|IV"))
              .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "Hartz IV"))
              .message("Meinten Sie „Hartz IV“?"),

      NodePattern.N.form("Hartz").andOr(
              NodePattern.N.withDependent("det"),
              NodePattern.N.withDependent("case", AdjDeclination.anyFusedPreposition)
      ).withOnlyDependents(NodePattern.or(NodePattern.N.beforeHead(), NodePattern.PUNCT)).and(typoReplacement("Harz")),

      NodePattern.N.form("rohes")
              .withHead("amod", NodePattern.or(
                      NodePattern.N.form("schaffen|.*fest|weihnachten|wiedersehe?n|beisammensein|miteinander|einleben|neues"),
                      NodePattern.N.form("jahr")))
              .and(typoReplacement("frohes")),

      NodePattern.N.form("erden?").andOr(
          NodePattern.N.withHeadRelation("aux(:pass)?"),
          NodePattern.N.directlyAfter(NodePattern.N.withHead("nsubj", NodePattern.N.pos(".*(PA2|INF).*"))))
              .and(typoRegexReplacement("(.+)", "w$1")),

      NodePattern.N.form("(link|recht)")
              .withOnlyDependents(NodePattern.N.withHeadRelation("case|conj|advmod|punct"))
              .andOr(
                      NodePattern.N.withDependent("advmod", linksRechtsAdv),
                      NodePattern.N.withHead("advmod", linksRechtsAdv),
                      NodePattern.N.withDependent("case", NodePattern.N.form("nach"))
              )
              .and(typoRegexReplacement("(.+[kt])", "$1s"))
              .andOptionally(
                      NodePattern.N.withHead("obj", NodePattern.N.lemma("sehen|öffnen|klicken"))
                          .noDependents("det(:poss)?")
                          .correct(NodeCorrector.replace("den Link"))
              ),

      NodePattern.N.form("urzeit")
              .andOr(
                      NodePattern.N.withDependent("conj", NodePattern.N.form("datum|(wochen)?tag")),
                      NodePattern.N.withHead("conj", NodePattern.N.form("datum|(wochen)?tag")),
                      NodePattern.N.withDependent("amod", NodePattern.N.lemma("genau|exakt|dasselbe")),
                      NodePattern.N.withDependent("case", NodePattern.N.form("um|zu"))
                              .withDependent("det")
              )
              .and(typoReplacement("Uhrzeit")),
      NodePattern.N.form("wider").withHeadRelation("advmod|mark").andNot(widerX)
          .and(typoReplacement("wieder")),
      NodePattern.N.form("eigne[mnsr]?")
          .withHeadRelation("amod")
              .and(typoRegexReplacement("eigne(.?)", "eigene$1")),

      NodePattern.N.form(".*impflicht.*").and(typoRegexReplacement("(.*)mpflicht(.*)", "$1mpfpflicht$2")),

      NodePattern.N.form("im").noHeadRelation("case")
              .noDependents(NodePattern.not(NodePattern.N.withHeadRelation("case")))
              .withHead(NodePattern.N.pos("VER:.*"))
          .and(typoReplacement("ihm")),

      // "Ich leben dich" instead of "Ich liebe dich"
      NodePattern.N.lemma("leben")
          .withDependent("obj", NodePattern.N.pos("PRO:PER.*").noPos("ART.*"))
          .noDependents("compound:prt")
          .correct(ChangeLemma.to("lieben"))
          .message("Meinten Sie eine Form von „lieben“?"),

      NodePattern.N.form("kein(e[mnrs]?)?")
          .andOr(
              NodePattern.N.markAs("Kein").withHead("nmod|det(:poss)?", NodePattern.N.withDependent("det(:poss)?", NodePattern.N.before("Kein"))),
              NodePattern.N.inFormSequence(2, new String[]{"ein", "paar", ".*"})
          ).and(typoRegexReplacement("kein(.*)", "klein$1")),

      NodePattern.N.form("leide").withHeadRelation("advmod").and(typoReplacement("leider")),

      NodePattern.or(
          NodePattern.N.lemma("schie(ß|ss)en").correct(ChangeLemma.to("schließen")).message("Meinten Sie eine Form von „schließen“?"),
          NodePattern.N.lemma("abschie(ß|ss)en").correct(ChangeLemma.to("abschließen")).message("Meinten Sie eine Form von „abschließen“?"),
          NodePattern.N.lemma("verschie(ß|ss)en").correct(ChangeLemma.to("verschließen")).message("Meinten Sie eine Form von „verschließen“?")
      ).andOr(
          NodePattern.N.withDependent("obj|nsubj:pass", NodePattern.N.lemma("Akte|Betrieb|Geschäft|Fenster|Frieden|Lücke|Pforte|(.*t|T)ür|Vertrag")),
          NodePattern.N.withDependent("advmod", NodePattern.N.form("luftdicht")),
          NodePattern.N.withDependent("compound:prt", NodePattern.N.form("zusammen")),
          NodePattern.N.withDependent("obj", NodePattern.N.form("sich"))
      ),

      NodePattern.N.lemma("zusammenschie(ß|ss)en").correct(ChangeLemma.to("zusammenschließen")).message("Meinten Sie eine Form von „zusammenschließen“?"),
      NodePattern.N.lemma("anschie(ß|ss)end").correct(ChangeLemma.to("anschließen")).message("Meinten Sie eine Form von „anschließen“?"),

      NodePattern.N.lemma("verscho(ß|ss)en").withHead("amod", NodePattern.N.lemma("Tür|Brief(umschlag)?|Dose|Sack|Treppenaufgang|Zimmer|Truhe|Mund|Giftschrank|Herz(kranzgefä(ß|ss))?|Behälter")).correct(ChangeLemma.to("verschlossen")).message("Meinten Sie eine Form von „verschlossen“?"),

      NodePattern.or(
          NodePattern.N.form("grüß(es)?"),
          NodePattern.N.form("grüsse?").andNot(GermanParameters.VARIANT.withValue("CH"))
      )
          .withDependent("amod", NodePattern.N.directlyBeforeHead().markAs("Adj"))
          .andOr(
              NodePattern.N.noDependents("case").and(restoreGreeting(Case.AKK)),
              NodePattern.N.withDependent("case", NodePattern.N.form("mit")).and(restoreGreeting(Case.DAT))
          ),
      NodePattern.N.form("w(ue?|ü)nsc?h")
          .withDependent("obj", NodePattern.N.form("gl(ü|ue?)c?k").directlyBeforeHead())
          .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "Glückwunsch"))
          .message("Meinten Sie „Glückwunsch“?"),

      NodePattern.N.form("viel|best")
          .noDependents()
          .withHead(
              "amod|det|dep", NodePattern.N.onlyPos(".*PLU.*").noDependents("case")
          )
          .correct(NodeCorrector.insertAfter("e"))
          .message("Falsche Adjektivendung?"),

      NodePattern.N.form("machen")
          .andOr(
              NodePattern.N.withHeadRelation("det|[na]mod"),
              NodePattern.N.directlyAfter(
                  NodePattern.N.withHeadRelation("case")
              ).withHead(NodePattern.N.pos("SUB.*"))
          ).and(typoReplacement("manchen")),

      NodePattern.N.form("de")
          .andOr(
              NodePattern.N.withHead("det", NodePattern.N.markAs("Head")),
              NodePattern.N.withHead("nmod", NodePattern.N.markAs("Head")).withPrevSibling(NodePattern.N.withHeadRelation("case")),
              NodePattern.N.withDependent("appos", NodePattern.N.markAs("Head").directlyAfterHead())
          ).noLabel("PERSON").and((art, match) -> {
              // "Head" is the noun that the stray "de" belongs to. Depending on the branch, that
              // noun is the article's head, its nmod head after a case word, or an appositive
              // right after it.
              Node head = match.getMarkedNode("Head");
              AgreementSet headAgrSet = AgreementSet.create(head);
              // If no agreement set can be built for the head, the rule gives up and returns null
              // instead of the match.
              if (headAgrSet == null) {
                  return null;
              }

              // Gender is read from the head's POS tag, checking FEM, then MAS, then NEU. A tag
              // with none of these falls back to ALG.
              AgreementSet.Gender gender = head.hasPos(".*FEM.*") ? AgreementSet.Gender.FEM :
                  head.hasPos(".*MAS.*") ? AgreementSet.Gender.MAS :
                  head.hasPos(".*NEU.*") ? AgreementSet.Gender.NEU : AgreementSet.Gender.ALG;

              // Any tag without SIN is treated as plural, including tags that carry no number at
              // all.
              AgreementSet.Number number = head.hasPos(".*SIN.*") ? AgreementSet.Number.SIN :
                  AgreementSet.Number.PLU;

              FeatureRestriction<Case> cazeList = AgreementSet.calcPossibleCases(head);
              List<String> articleVariants = new ArrayList<>();
              // One definite-article form is collected per case the head still allows. If no case
              // is allowed, the list stays empty.
              for (Case caze : cazeList.allowed()) {
                  String variant = Article.getDefArticleForm(art, caze, number, gender);
                  // If any case has no article form, the match is kept but without a corrector, so
                  // only the message remains.
                  if (variant == null) {
                      return match;
                  }
                  articleVariants.add(variant);
              }

              // Every collected variant is offered as an alternative replacement for "de". The
              // same form can appear once per case that produces it.
              return match.withCorrector(NodeCorrector.replace(art, articleVariants));
          }).message("Meinten Sie einen bestimmten Artikel?"),

      NodePattern.N.withHeadRelation("amod").beforeHead().noDependents()
          .andOr(
              NodePattern.N.form(".*[^t]en?").onlyPos("VER.*")
                  .andNot(NodePattern.N.pos("VER:IMP.*").withHead(NodePattern.ROOT))
                  .and(node -> node.tree().treeSupport().tagToken(node.form().replaceAll("^(.*[^t])(en?)$", "$1t$2")).hasPos(".*PA2.*"))
                  .and(typoRegexReplacement("(.*[^t])(en?)", "$1t$2")),
              NodePattern.N.form(".*test").onlyPos("VER.*")
                  .and(typoRegexReplacement("(.*tes)t", "$1"))
          ),

      NodePattern.N.inFormSequence(1, new String[]{"letzten", "enden?"}).and(typoReplacement("endes")),
      NodePattern.N.form("zu[nsr]?")
          .withHead("case", NodePattern.N.form("vorschein").withHead(NodePattern.N.lemma("kommen|bringen")))
          .directlyBeforeHead()
          .and(typoReplacement("zum")),

      NodePattern.N.form("bis")
          .withHeadRelation("aux(:pass)?|cop")
          .and(typoReplacement("bist")),

      NodePattern.N.form("gegen")
          .andOr(
              NodePattern.N.directlyBefore(NodePattern.N.lemma("haben|werden")),
              NodePattern.N.withHead(NodePattern.N.lemma("haben|werden"))
                  .andNot(NodePattern.N.withNextSibling(NodePattern.not(NodePattern.PUNCT)))
          )
          .and(typoReplacement("gegeben")),

      // "ein nächtes Haus" -> "ein nächstes Haus"
      NodePattern.N.form("nächten?")
          .andOr(
              NodePattern.N.withHeadRelation("amod"),
              NodePattern.N.withDependent("appos")
          )
          .and(typoRegexReplacement("(näch)(.+)", "$1s$2")),

      CommonPatterns.lowerCase.form(".+e").pos("ADJ.*").markAs("Adj")
              .andOr(
                      NodePattern.or(
                              NodePattern.ROOT,
                              NodePattern.N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
                      )
                              .withDependent("cop")
                              .withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("als").directlyAfter("Adj"))),
                      NodePattern.N.withHeadRelation("advmod")
                              .withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("als").directlyAfter("Adj")))
              )
              .and(typoRegexReplacement("(.+)", "$1r"))
    );

    // A verb with a separable particle. Such verbs are kept out of the "bereits" and "zur
    // Verfügung" rules.
    NodePattern withPrefix = NodePattern.N.withDependent("compound:prt");

    // These are typos with swapped letters. In "(.+)ts" → "$1st", "machts" with "du" as subject
    // becomes "machst". In the "wie gehst/läufst" rule, "es" is added only if it does not already
    // follow the verb.
    NodePattern wrongLetterOrder = NodePattern.or(
        NodePattern.or(
            NodePattern.N.form("aufgewaschen").and(typoReplacement("aufgewachsen")),
            NodePattern.N.form("wusch").and(typoReplacement("wuchs"))
        ).withDependent("nmod|obl", NodePattern.N.label("GEO_POLITICAL_ENTITY").withDependent("case", NodePattern.N.form("in"))),

        Case.esGehtArg.form("hinnen").and(typoReplacement("Ihnen")),

        NodePattern.N.form("gewaschen").withDependent("obl", NodePattern.N.inFormSequence(1, new String[]{"ans", "Herz"})).and(typoReplacement("gewachsen")),

        NodePattern.N.form("du")
                .withHead("nsubj", NodePattern.N.form(".+ts")
                        .noPos()
                        .and(typoRegexReplacement("(.+)ts", "$1st"))),

        NodePattern.N.form("sei")
                .withHeadRelation("nsubj(:pass)?")
                .and(typoReplacement("sie")),

        NodePattern.N.form("bereist")
                .andOr(NodePattern.N.withHeadRelation("advmod"), withPrefix)
                .and(typoReplacement("bereits")),

        NodePattern.N.form("verwandet")
                .and(typoReplacement("verwandte"))
                .andOptionally(
                        NodePattern.N.noDependents("det.*|amod")
                                .and(typoReplacement("verwandelt"))),

        NodePattern.N.inFormSequence(1, new String[]{"wie", "(geh|läuf)st"})
                .andOr(NodePattern.N.withDependent("ob[lj]", NodePattern.N.form("dir")),
                        NodePattern.N.withDependent("obl", NodePattern.N.inFormSequence(1, new String[]{"bei", "dir|euch"})))
                .andOr(NodePattern.N.noDependents("nsubj|expl", NodePattern.N.form("es").directlyAfterHead())
                        .and(typoRegexReplacement("(.+)st", "$1t es")),
                        typoRegexReplacement("(.+)st", "$1t"))
    );

    // The -ies plural of an English loan noun becomes -ys. This happens only for unknown,
    // capitalized English words in a nominal role that are not part of an English compound or
    // name. Labelled words are skipped unless they are "Derbies" or "Huskies", and "Caddies",
    // "Girlies" and "grand old ladies" are also excluded. "agendas" and "albatross" are changed
    // only when they have nominal dependents.
    NodePattern englishSpellingPlural = NodePattern.or(
        NodePattern.N.form(".+ies").noPos()
            .and(GermanTreePatterns.englishWord)
            .and(CommonPatterns.capitalized)
            .and(CommonPatterns.possiblyConj(NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")))
            .andNot(NodePattern.N.withDependent("compound|flat", GermanTreePatterns.englishWord.andOr(NodePattern.N.directlyBeforeHead(), NodePattern.N.directlyAfterHead())))
            .andNot(NodePattern.N.label(".*").noForm("(Derb|Husk)ies"))
            .noForm("(Cadd|Girl)ies")
            .andNot(NodePattern.N.inFormSequence(2, new String[]{"grand", "old", "ladies"}))
            .message("Die korrekte eingedeutschte Pluralform wird mit „-ys“ geschrieben")
            .and((node, match) -> {
                // The form drops its last three letters, "ies", and gets "ys", so "Parties"
                // becomes "Partys". The form pattern ".+ies" guarantees the length is at least
                // four, so the substring cannot go negative.
                String germanWord = node.form().substring(0, node.form().length() - 3) + "ys";
                // A spelling is suggested only if the tagger knows the respelled form as a noun.
                // Otherwise the lambda gives null instead of a match.
                if (node.tree().treeSupport().tagToken(germanWord).hasPos("SUB.*")) {
                    return match.withCorrector(NodeCorrector.replace(node, germanWord));
                }
                return null;
            }),
        NodePattern.or(
            NodePattern.N.form("agendas").and(typoReplacement("Agenden")),
            NodePattern.N.form("albatross").and(typoReplacement("Albatros"))
        ).withDependent("det.*|[an]mod", NodePattern.N.anyPos())
    );

    // The replacement "$10er" is read by Java as group 1 followed by a literal "0er", because the
    // pattern has only one group. For example, "80ge" becomes "80er" and "1980gern" becomes
    // "1980ern". Decade forms ending in -ge, -gem, -gen, -ges or -ger(n) are rewritten only when
    // they modify "Jahr(e)" or carry their own determiner.
    NodePattern XXerJahre = NodePattern.or(
        NodePattern.N.form("(1\\d|20)?[23456789]0g?e[mns]?")
            .and(typoRegexReplacement("(.+)0g?e[mns]?", "$10er")),
        NodePattern.N.form("(1\\d|20)?[23456789]0gern?")
            .and(typoRegexReplacement("(.+)0ger(n?)", "$10er$2"))
    ).andOr(
        NodePattern.N.withHead("amod", NodePattern.N.form("jahren?")),
        NodePattern.N.withDependent("det(:poss)?")
    );

    // Each of the two correctors offers its own spelling. For "20zigsten", the greedy [^\d]+
    // backtracks to leave "en" for the second group, so the suggestions are "20sten" and "20.".
    // The form needs at least two digits, so a single digit such as "5gsten" never matches.
    NodePattern XXster = NodePattern.N.form("[1-9]\\d+(zi)?gste[mnsr]").withHeadRelation("amod")
        .correct(NodeCorrector.regexReplace("(\\d+)[^\\d]+(e[mnsr])", "$1st$2"))
        .correct(NodeCorrector.regexReplace("(\\d+)[^\\d]+(e[mnsr])", "$1."))
        .message("Verwenden Sie eine der korrekten Schreibweisen");

    // This marks the noun as "Head" so the ordinal lambda can read it back. Both alternatives
    // below go through this one pattern.
    NodePattern markedHead = WordSeparation.noun.markAs("Head");

    // A cardinal written as a word, either a known cardinal or a form ending in -zig or -zehn or
    // "eins", is turned into an ordinal. This happens when it stands as amod before a noun, or in
    // a conj/dep chain next to another number that modifies the noun.
    NodePattern ordinalNumbers = NodePattern.or(Capitalization.cardinal, NodePattern.N.form("(.+zig|.+zehn|eins)"))
        .and(WordSeparation.zal)
        .andOr(
            NodePattern.N.withHead("amod", markedHead).beforeHead(),
            NodePattern.N.withHead("conj|dep",
                NodePattern.or(numbers.withHead("amod", markedHead), markedHead.withDependent("amod", numbers)))
        )
        .and((node, match) -> {
            // "Head" is always set, because both alternatives of the pattern use markedHead.
            Node head = match.getMarkedNode("Head");
            // Each numeral gets its ordinal stem before the head-dependent ending is added.
            // "zwanzig" becomes "zwanzigst", "eins" becomes "erst", "drei" becomes "dritt",
            // "sieben" becomes "siebt" and "vier" becomes "viert". "acht" is kept as it is,
            // because adding "t" would give "achtt".
            String basicForm = node.hasForm(".+zig") ? node.form() + "st"
                : node.hasForm("eins") ? "erst"
                : node.hasForm("drei") ? "dritt"
                : node.hasForm("sieben") ? "siebt" : node.hasForm("acht") ? "acht" : node.form() + "t";
            // The message uses the first form, so getAdjLikeForm must give at least one form for
            // the marked head.
            List<String> newAdj = StyleRules.getAdjLikeForm(basicForm, head);
            return match.withCorrector(NodeCorrector.replace(node, newAdj))
                .withMessage("Meinten Sie „" + newAdj.get(0) + "“?");
        });

    // This is reused by both "zur Folge" branches. The noun must hang as obl under "haben".
    NodePattern nounWithHeadHaben = NodePattern.N.withHead("obl", NodePattern.N.lemma("haben"));
    // The text is shared by the message and both correctors, so the suggestion and the message
    // cannot drift apart.
    String replacement = "zur Folge";
    // In "zu folge" the anchor is "zu". It is replaced by the whole phrase, and the next word is
    // replaced by an empty string, so two tokens become "zur Folge". The "dem zufolge" reading is
    // skipped. Both branches need the noun after it to be an obl of "haben".
    NodePattern zurFolge = NodePattern.or(
        NodePattern.N.inFormSequence(0, new String[]{"zu", "folge"})
            .withNeighbor(1, nounWithHeadHaben)
            .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("dem")))
            .message("Meinten Sie „" + replacement + "“?")
            .correct(NodeCorrector.replace(replacement).join(NodeCorrector.replace(NodePointer.neighbor(1), ""))),
        NodePattern.N.form("zufolge").withHead("case", nounWithHeadHaben).and(typoReplacement(replacement))
    );

    // The anchor is the second word, "Etage" or "Etagen", which is rewritten to the one-word form.
    // The preceding "Belle" is deleted by replacing neighbor -1 with an empty string.
    NodePattern beletage = NodePattern.N.inFormSequence(1, new String[]{"Belle", "Etagen?"})
        .message("Meinten Sie „Beletage“?")
        .correct(NodeCorrector.regexReplace("e(tage.*)", "Bele$1")
            .join(NodeCorrector.replace(NodePointer.neighbor(-1), "")));

    // "to" is changed only when it is the mark of an infinitive that comes right after it.
    NodePattern toZuInfinitive = to.withHead("mark", NodePattern.N.pos("VER:INF.*")).directlyBeforeHead()
        .message("Meinten Sie „zu“?")
        .correct(NodeCorrector.replace("zu"));

    // The anchor is the second word. The replacement spans from the preceding "zu" or "zur"
    // through "Verfugung", so both variants become "zur Verfügung". Verbs with a separable
    // particle are excluded, and so is a noun with trailing nmod, appos or flat dependents.
    NodePattern zurVerfuegung = NodePattern.N.inFormSequence(1, new String[]{"zur?", "Verfugung"})
        .noDependents("nmod|appos|flat", NodePattern.N.afterHead())
        .andOr(
            NodePattern.N.withHead(NodePattern.or(
                NodePattern.N.lemma("(ste(h|ll)|hab|geb)end?").andNot(withPrefix),
                NodePattern.N.withHead("obj", NodePattern.N.lemma("ste(h|ll)en|haben|geben").andNot(withPrefix)))),
            NodePattern.N.withDependent("cop"))
        .message("Meinten Sie „zur Verfügung“?")
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "zur Verfügung"));

    // Only the first group is suppressed for a single word set in quotation marks. Such a word is
    // one whose left and right quote are both its punct dependents, with no dependent between them
    // that has space around it. The patterns after that group still fire inside quotes.
    return NodePattern.or(
        NodePattern.or(sylvesterSilvester(), adjectiveToAdverb(), toZuInfinitive, zurVerfuegung,
            seidSeinSeit(), mirMit(), keinKann, totTod, stetsStehtEs, wieWir(), wiesWieEs(), wahrWar, dieDu, eiIe(),
            vW(), geminateIssues(), wrongLetter, extraLetter, wrongLetterOrder, missingLetter, weisenWissen(),
            fixCollocations(), noNr(), liegenLegen(), fuehlenFuellen(), inklusiveInclusive(), sitzenSetzen(),
            englishSpellingPlural)
            // skip words that are enclosed in quotation marks
            .andNot(NodePattern.N.withDependent("punct", GermanTreePatterns.anyQuotation.beforeHead().markAs("LeftQ"))
                .withDependent("punct", GermanTreePatterns.anyQuotation.afterHead().markAs("RightQ"))
                .noDependents(NodePattern.N.between("LeftQ", "RightQ")
                    .andOr(NodePattern.N.spaceBefore(), NodePattern.N.spaceAfter()))),
        fixMisshapedAdj(),
        fixMisshapedNoun(),
        fixMisshapedDet(),
        fixMisshapedPtcp(),
        zurFolge,
        beletage,
        XXerJahre,
        XXster,
        ordinalNumbers,
        umlautIssues()
    );
  }

}
