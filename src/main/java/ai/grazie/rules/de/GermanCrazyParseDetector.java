/*
 * Builds a single German CrazyParseDetector from a list of tree patterns, most of which carry a
 * message naming the misparse they flag. The first entry is the largest: it fires when a node has
 * several csubj or nsubj dependents, then subtracts many known-good shapes. Its exceptions include
 * word-separation cases, "dass alles" and subject-after-marker orders. Later entries cover
 * structural oddities such as cc after det, nominal aux, case on det, a dash on a flat chain and a
 * misparsed "je" clause. The rest pair a word form with a noPos or onlyPos test for a tag the
 * tagger left out. The softHyphen field is reused as one of these entries.
 */
package ai.grazie.rules.de;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.common.CommonPatterns.DASH_NODE;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.touchHierarchy;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * A table of German tree shapes that are read as signs of a misparse. Each entry's message names
 * the case it catches.
 */
class GermanCrazyParseDetector {
  /**
   * The token is directly followed by a soft hyphen.
   */
  static final NodePattern softHyphen = custom(node -> {
    // The last token can end exactly at the text length, so the offset is checked first. For
    // text "ab" and a token ending at 2, charAt(2) would throw.
    String text = node.tree().text();
    // Only the one character at the token's end offset is tested. So a soft hyphen inside the
    // token's own span, or one separated from it by a space, does not match.
    return node.endOffset() < text.length() && text.charAt(node.endOffset()) == '\u00AD';
  });

  /**
   * Most entries pair a word form with the morphology the tagger failed to assign. A new case is
   * added as one more pattern with its own message.
   */
  static final CrazyParseDetector INSTANCE = new CrazyParseDetector(Language.GERMAN,
    CommonPatterns.severalDependents("csubj|nsubj").message("Several of csubj|nsubj")
      .andNot(WordSeparation.mass.directlyBefore(WordSeparation.wordsStartingWithMass))
      .andNot(N.withHeadRelation("ccomp").pos("ADJ:PRD:GRU"))
      .andNot(N.withHeadRelation("acl"))
      .noDependents("nsubj", or(N.pos("(VER|PRO:IND).*"), N.form("dass?").directlyBefore(N.form("alles"))))
      .andNot(N.withDependent("csubj", N.withDependent("nsubj")))

      .andNot(N.withDependent("nsubj", WordSeparation.noun.withDependent("det(:poss)?").directlyBefore(WordSeparation.noun.withHeadRelation("nsubj"))))
      .andNot(N.withDependent("nsubj", N.beforeHead().markAs("Subj")).withDependent("nsubj", not(N.alreadyMarkedAs("Subj")).afterHead().directlyAfter(N.withHeadRelation("mark")).andNot(CommonPatterns.lastWord)))
      .noDependents("[cn]subj", or(
        N.form("kein|im|es"),
        Capitalization.etwasNichtsVielWenig,
        WordSeparation.infinitiveWithZuPhraseHead.withDependent("det", N.directlyBeforeHead())))
      .noDependents("csubj", N.noDependents())
      .withOptionalDependent("ccomp|obj", N),

    N.markAs("Det").beforeHead()
      .withHead("det", N.withDependent("cc", N.after("Det").beforeHead())
        .noForm("Entweder|Sowohl"))
      .message("cc after det"),

    N.pos("VER.*").noPos("SUB.*").noDependents("amod|det:poss")
      .withHead("conj", N.withDependent("conj", N.pos("SUB.*").noDependents("advmod", N.inFormSequence(1, "viel", "mehr"))).andNot(N.pos("ART:IND.*")))
      .andNot(N.withDependent("cc", N.beforeHead()).withDependent("nsubj")) // und der
      .andNot(WordSeparation.compoundNounWithInFrage)
      .message("noun conj verb"),
    
    N.withHeadRelation("cop").withNextSibling(N.withHeadRelation("conj")).directlyAfter(N.withHeadRelation("conj"))
      .message("cop between two conjuncts"),

    N.withHead("aux", N).pos("ADJ.*|SUB.*").noPos("VER.*")
      .message("Nominal aux"),

    N.withHeadRelation("det").withDependent("case")
      .message("case on det"),

    softHyphen.message("soft hyphen"),

    DASH_NODE.withHead("punct", N.withHead("flat", touchHierarchy.noDependents("case", N.form("von|zwischen")))).message("dash on flat"),
    
    // je länger der loop, desto
    N.withHead("advmod", ROOT).withDependent("advmod", N.form("je")).message("misparsed je-dependent clause"),
    
    N.form("Python").message("possibly das Python"),

    N.form("Agile").message("English"),

    N.form("befunden").message("LT misses infinitive POS"),
    
    N.form("Tasks?").andNot(N.directlyBefore(N.form("Forces?"))).message("Task"),

    N.onlyPos("SUB.*SIN.*ADJ").form(".+ende").message("missing PA POS"), // Herstellende, Dissoziierende
    N.form("Debugger").message("Debugger"),
    N.form("Cursor").noPos(":PLU:").withDependent("det|amod", N.noPos(".*:SIN:.*")).message("Cursor: only sg morphology with plural modifier"), // ihre Cursor
    N.form(".+beamte").message("Beamte"),
    N.form(".*schließt").noPos(".*2.*").message("...schließt: no 2 Person morphology"), // er schließt
    N.form("Workspaces").noPos(".*GEN:SIN.*").message("Workspaces without genitive singular morphology"),
    N.form("Eingangsports").noPos(".*:PLU:.*").message("Eingangsports without plural morphology"),
    N.form(".*forsten|Triefaugen").noPos("SUB:(NOM|GEN|AKK):PLU:MAS").message("Forsten/Triefaugen: only dative plural morphology"), // mit Triefaugen
    N.form("Spaß").withDependent("det", N.pos(".*DAT.*"))
      .message("dative argument misparsed as a determiner inside NP"), // Spaß mit den Jungs
    N.form("Deichseln").noPos(".*PLU.*").message("Deichseln without plural morphology"),
    N.form(".+klamm").noPos(".*FEM.*").message("...klamm: no feminine morphology"),
    N.form(".+gemurmel").noPos(".*NEU.*").message("...gemurmel: no neutral morphology"),
    N.form("Striemen").noPos(".*MAS.*").message("Striemen: no masculine morphology"),
    N.form("Profilen").noPos(".*SIN.*").message("Profilen: no singular morphology"),
    N.form("allen").noPos(".*:AKK:SIN.*")
      .andOr(
        N.label("PERSON"),
        N.withHead(N.onlyPos(".*SIN.*"))
        ).message("allen without AccSg morphology"),
    N.form("TeamCity").noPos(".*NEU.*").message("TeamCity: no neutral morphology"),
    N.form("Tier").inFormSequence(2, "Middle|Upper|Lower", "-", ".*")
      .noPos(".*MAS.*").message("Tier: no masculine morphology"),
    N.form("Bridge").noPos("SUB:.*FEM").message("Non-fem Bridge"),
    CommonPatterns.capitalized.andOr(
      N.form("Olympia").withDependent("nmod").noPos("SUB:.*:SIN:FEM").message("Olympia XXXX without feminine morphology"),
      N.form("Linker").noPos("SUB:(NOM|GEN|AKK):SIN:MAS").message("Linker: no noun morphology"),
      N.form("Forken|Orange").noPos("SUB:.*:SIN:NEU").message("Forken|Orange: no neutral singular morphology"),
      N.form("Ellen|Chvatal|Aiden").noPos("EIG:.*SIN.*").message("no proper name singular morphology"),
      N.form("Scheu").noPos("SUB:.*:SIN:FEM").message("Scheu: no nominal morphology"),
      N.form(".+(spielen|teilen?)").noPos(".*PLU.*").message("compound with Spielen/Teile: no plural morphology"),
      N.form(".*wales").noPos("EIG:.*").message("Wales: no proper name morphology")),
    N.form("links").withHead("obj", N).noPos("SUB.*").message("links: no noun morphology"),
    N.form("den").withHead("det", N.form(".+s").pos("SUB:.*")
      .noPos("SUB:DAT:PLU.*")
      .withDependent("case", Case.datPreposition))
      .message("missing DAT:PLU tag"),
    N.form("aller").withHead("det", N.withHeadRelation("nmod").noDependents("case").pos(".*:GEN.*").noForm("Hand")
        .andNot(AgreementSet.alleXtimeUnit))
      .noPos(".*:GEN:SIN:.*").message("no-gen-sin determiner in nmod without case"),
    N.lemma("der|ich").noPos(".*:NOM.*") // der .. und der
      .and(skipUp("det", N.withHead("nsubj.*", N.withHeadRelation("conj"))))
      .message("no-nom article in nsubj"),
    N.form(".*\\p{L}.*[\"“'„].*").noForm("\\p{L}+'\\p{L}*").and(touchHierarchy)
      .message("tokenizer overmerges"),
    N.form("sich|hat").withHeadRelation("nsubj(:pass)?")
      .message("sich|hat nsubj"),
    N.form(".+fache").onlyPos("SUB:DAT:SIN:.*")
      .andOr(N.withDependent(".*", AdjDeclination.accFusedPreposition), N.withDependent("det", N.form("das")))
      .message("only dative sg morphology for a substantive adj in acc"),
    N.inFormSequence(1, "die", "vielen").message("die vielen (missing accusative)")
    );
}
