/*
 * Builds one German style rule that flags spellings for which another form is recommended and
 * offers that form as a correction. rule() joins nine pattern factories with or(). Each factory
 * matches tokens in the parsed tree, checks their dependency relations, neighbours and tags, and
 * attaches a message and a corrector. The corrector is either a fixed or regex replacement, or a
 * lambda that builds the new text from the matched node's form. Static pattern fields are shared
 * between factories, and several of them are package-visible.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;

import java.util.List;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.lowercasedHasPos;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.de.WordSeparation.joinThreeNodes;
import static ai.grazie.rules.de.WordSeparation.joinWithNextNode;
import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.anchor;
import static ai.grazie.rules.tree.NodePointer.marked;
import static org.languagetool.tools.StringTools.uppercaseFirstChar;

/**
 * Checks for correct or recommended spelling (according to <a href="https://www.duden.de/sprachwissen/sprachratgeber/beispiele-zur-neuen-rechtschreibung">Duden</a>)
 */
class RecommendedSpelling {
  /**
   * Passes the rule id, its German title and description, a reference URL, a supplier that builds
   * the alternation of all sub-patterns, and four before/after examples in which the bold parts
   * mark the flagged and corrected text; enableInFlatTrees is then applied to the result.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule("Style.RECOMMENDED_SPELLING", "Empfohlene Schreibweisen", "Verwenden Sie die vom Duden empfohlene Schreibweise.",
                           "https://www.duden.de/sprachwissen/sprachratgeber/beispiele-zur-neuen-rechtschreibung",
                           () -> or(
                             separation(),
                             closedCompoundWords(),
                             hyphenatedNouns(),
                             lowercased(),
                             capitalized(),
                             phToF(),
                             fToPh(),
                             oxydToOxid(),
                             tToZ()
                           ),
                           new Example("<b>Sowas</b> kann doch jedem passieren", "<b>So was</b> kann doch jedem passieren"),
                           new Example("Die drei <b>Oxyde</b> werden zu einem Granulat vermahlen", "Die drei <b>Oxide</b> werden zu einem Granulat vermahlen"),
                           new Example("Das ist eine <b>potentielle</b> Gefahr", "Das ist eine <b>potenzielle</b> Gefahr"),
                           new Example("Eine natürliche Form der <b>Phototherapie</b> wird bei einer Kur am Toten Meer angewandt", "Eine natürliche Form der <b>Fototherapie</b> wird bei einer Kur am Toten Meer angewandt"))
                           .enableInFlatTrees();
  }

  /**
   * Matches a listed stem, optionally preceded by "un", then "graph" and an optional ending such
   * as -en, -ie…, -in(nen) or -isch(e…); for example "thermographisch" is "thermo" + "graph" +
   * "isch", which phToF turns into "thermografisch".
   */
  private static final NodePattern graphWords = N.form(
    ("(un)?((fluoreszenz)?angio|.*bi(bli)?o|(bau|gebäude|infrarot)?thermo|(bio|human|wirtschafts)?geo|(kampf|tanz)?choreo|(computer|kohärenz|kernspin|magnetresonanz|positronenemissions|volumen)?tomo|demo|disko|(doppler|duplex|endo|mamma)?sono" +
     "|echokardio|elasto|elektro(enzephalo|kardio|myo|neuro|thermo)|ethno|(farb|foto|chromo|stereo)?litho|(gaschro|[kc]ine|chro)mato|.*porno|hagio|historio|holo|hydro|ikono|kalli|kardio(toko)?|karto|(knochen|myokard|schilddrüsen|skelett)?szinti|kosmo|kristallo|(quanten)?krypto|(landes)?topo|lexiko|(lo|mam|fil)mo|medio|metallo|(mikro)?typo|(werk)?mono|(morse)?tele" +
     "|ortho|ozeano|pa(läo|ra)|phlebo|poly(somno)?|psycho|radio|repro|se(ismo|ri)|sozio(demo)?|ste(ga)?no|stiefo|strati|szeno|video|xero|(foto)?zinko)graph(en|ie.*|in(nen)?|isch(e[srmn]?)?)?"));
  /**
   * Matches a listed stem followed by "phon" and anything after it; for example "stereophonisch"
   * is "stereo" + "phon" + "isch".
   */
  private static final NodePattern phonWords = N.form("(a(dia)?|(ae|quad)ro|(ang|xy)lo|audi|anti|(bab|pol)y|dikta|echo|franko|(i|ra)dio|(g|ster)eo|homo|kathodo|marimba|mega|merzi|.*mikro|mono|ortho|oto|.*saxo|sousa|vibra)phon.*");
  /**
   * Only matches forms starting with capital "Photo" followed by a listed continuation, such as
   * "Photosynthese" or "Photozelle"; the trailing .* lets longer compounds through.
   */
  private static final NodePattern photoWords =
    N.form("Photo(chemi(e|grafi(e|sch)|sch)|element|effekt|elektr(isch|on|izität)|gramm(etri(e|sch))?|lyse|mechanisch|met(er|ri(e|sch))|(bio|physio)logi(e|sch)|kopie(ren)?|rezeptor|ph(il|ob(ie)?)|psie|periodismus|chrom|trop(isch|ie|ismus)?|" +
          "satz|sensibilisierung|sphäre|synthe(se(leistung|rate)?|tisch)|ta(ktisch|xis)|therapie|typie|zelle|zinkografie).*");

  /**
   * The alternatives only decide which ph-words qualify. Organization names and words right after
   * an opening quotation mark are dropped for all of them, and the shared lambda then builds the
   * f-spelling.
   */
  private static NodePattern phToF() {
    // The first alternative only catches mixed spellings such as "fotograph" or "photograf",
    // because forms containing "fotograf" or "photograph" are excluded. graphWords is skipped for
    // capitalized "…graphische" in flat trees, embedded English phrases, "Belfast Telegraph", nmod
    // dependents of "Institut" and words after "Institut(s) für". "graph(olog|ik|it)" words only
    // count under the listed head relations.
    return NodePattern.or(
      N.form(".*(ph|f)otogra(ph|f).*").noForm(".*(fotograf|photograph).*"),
      graphWords.andNot(N.form(".*graphische.*").and(CommonPatterns.capitalized).andNot(CommonPatterns.upperCase).inFlatTree())   // Photographische
        .andNot(embeddedEnglishInGerman.inFlatTree())
        .andNot(N.inFormSequence(1, "Belfast", "Telegraph"))
        .andNot(N.withHead("nmod", N.lemma("Institut")))
        .andNot(N.directlyAfter(N.inFormSequence(1, "Instituts?", "für"))), //Institut fuer Forschung or Universities
      phonWords, photoWords,
      N.form(".*delphin.*").andNot(N.inFormSequence(2, "(in|ad)", "usum", "Delphini")),
      N.form(".*(Phantasie.*|Phantast(in(nen)?|en|(erei|ik)(en)?|isch(e[rsmn]?)?)?)"),
      N.form(".*graph(olog.*|i[kt]).*").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")
        .andNot(N.inFormSequence(0, "Graphik", "Novels?"))
        .andNot(N.formCaseSensitive("graphit").withHead(N.or(N.noPos(), GermanTreePatterns.englishWord))) // exclude "graphit" attached to untagged or English words
    ).noLabel("ORGANIZATION")
      .andNot(N.directlyAfter(GermanTreePatterns.openingQuotation))
      .and((node, match) -> {
        // Every "ph" in the lowercased form becomes "f", and the original form is handed to
        // preserveCase to carry its casing over; for example "Photographie" → "photographie" →
        // "fotografie" → "Fotografie".
        String replacement = TreeSupport.preserveCase(node.form(), node.lowForm().replace("ph", "f"), node.language());
        // The message quotes the computed replacement in German quotation marks, so it always
        // names the exact suggested word.
        return match.withCorrector(replace(node, replacement))
          .withMessage("Die Schreibung „" + replacement + "“ wird empfohlen");
      });
  }

  /**
   * Covers the reverse direction: f-spellings of "fon…" words for which the ph-form is
   * recommended. A bare "fon" only counts when it has determiner, case or adjective dependents,
   * which separates the noun from other uses of the string.
   */
  private static NodePattern fToPh() {
    // The second group matches phonograph/phonetograph/phonophobie words in any mix of ph and f.
    // noForm("ph.+ph.*") drops forms that already start with ph and contain a second ph, because
    // nothing would change.
    return NodePattern.or(
      N.form("fon(at(ion(en)?|orisch.*)|eti(sch.*|k.*)|em(i(sch.*|k)|ati(sch.*|k))?|endoskop.*|isch.*|iat(er([sn]|in(nen))?|ri(e|sch.*))|olog(i(e|n(nen)?|sch.*)|en?)|odiktat.*|ometrisch.*|oger" +
            "ät.*|ognomik|ogramm.*|okoffer.*|olith(s|en?|isch.*)?|omet(er.*|ri(e|sch.*))|otax(i(en?|s)|en)|ot(echni|he)k.*|otypist.*|ogen.*|otakti(k|sch.*)|osynt(ax|isch.*)|st(ark.*|\u00e4rken?)|zahl)?")
        .andNot(N.form("fon").andNot(WordSeparation.withDependentsDetCaseAmod)),
      NodePattern.or(N.form("(ph|f)on(et)?ogra(ph|f)(s|en?)?"),
                     N.form("(ph|f)onogra(ph|f)i(en?|sch(e[rnsm]?)?)"),
                     N.form("(ph|f)ono(ph|f)obien?")
      ).noForm("ph.+ph.*")    // Phonographie
    ).and((node, match) -> {
      // Every "f" in the lowercased form becomes "ph"; for example "fonetisch" → "phonetisch", and
      // "phonofobie" has a single f, so it becomes "phonophobie".
      String replacement = TreeSupport.preserveCase(node.form(), node.lowForm().replace("f", "ph"), node.language());
      return match.withCorrector(replace(node, replacement))
        .withMessage("Die Schreibung „" + replacement + "“ wird empfohlen");
    });
  }

  private static NodePattern oxydToOxid() {
    // The greedy (.*) puts the replacement at the last "xyd" in the form, and the captured parts
    // keep the rest unchanged; for example "Oxyde" → "Oxide".
    return N.form(".*oxyd.*").message("Die empfohlene Schreibweise ist mit „-id“").correct(regexReplace("(.*)xyd(.*)", "$1xid$2"));
  }

  /**
   * True when the node is attached by a flat or compound relation, or lies in a flat tree, which
   * is how multi-word foreign names are usually parsed.
   */
  private static final NodePattern flatOrInFlatTree = NodePattern.or(N.withHeadRelation("flat|compound"), N.inFlatTree());
  /**
   * Recognises an English word inside a run of English words. The first branch looks forward past
   * punctuation to another English word that is flat-attached; the second looks back to one and
   * requires the current word to be flat-attached. phToF and tToZ use it to leave English phrases
   * in German text alone.
   */
  static final NodePattern embeddedEnglishInGerman = NodePattern.or(
    GermanTreePatterns.englishWord.directlyBefore(CommonPatterns.skipForward(NodePattern.PUNCT, GermanTreePatterns.englishWord.and(flatOrInFlatTree))),
    GermanTreePatterns.englishWord.directlyAfter(CommonPatterns.skipBack(NodePattern.PUNCT, GermanTreePatterns.englishWord)).and(flatOrInFlatTree)
  );

  /**
   * Three sets of endings: -tiell becomes -ziell, and -tial, -tiar and -tiat are all corrected by
   * one regex that swaps the last "tia" for "zia". For example "Potential" → "Potenzial" and
   * "Differentiator" → "Differenziator". The whole pattern is skipped when the head is
   * flat-attached to an untagged English word.
   */
  private static NodePattern tToZ() {
    // The greedy regex rewrites the last "tiell"; for example "existentiellen" → "existenziellen".
    // The "-tial" branch below is excluded inside quotation marks, after English determiners or
    // adjectives such as "the" or "high", and in embedded English.
    return NodePattern.or(N.form(".*((sequ|(a|de)m|refer|ess|pot|prud|exist|depend|differ|provid|präfer)en|substan|justi)tiell(e[rnsm]?)?")
                            .message("Die empfohlene Schreibweise ist mit „-ziell“")
                            .correct(regexReplace("(.*)tiell(.*)", "$1ziell$2")),
                          N.or(
                            N.or(
                              N.form("(.*essen|existen|(un)?substan|.*differen|.*poten)tial(e[rnsm]?)?")
                                .andNot(N.withHead(N.withDependent("punct", GermanTreePatterns.openingQuotation))) //for "differential" in quotation marks
                                .andNot(NodePattern.or(
                                  N.directlyAfter(N.form("the|a|full|your|high|low")),
                                  embeddedEnglishInGerman
                                )),
                              N.form("essentiali(en|smus|stisch(e[rnsm]?)?)")
                            ).message("Die empfohlene Schreibweise ist mit „-zial“"),
                            N.form("(Justi|P(ö|oe)niten)tiar(in(innen)?|s|en?|iat(e?s|en?)?)?").message("Die empfohlene Schreibweise ist mit „-ziar“"),
                            N.form("Differentiat(or(s|en)?|ion(en)?|[se])?").message("Die empfohlene Schreibweise ist mit „-ziat“")
                          ).correct(regexReplace("(.*)tia(.*)", "$1zia$2"))
                       )
      .andNot(N.directlyAfterHead().withHead("flat", GermanTreePatterns.englishWord.noPos())); //Mortgage Originator
  }

  /**
   * Each alternative supplies its own corrector, and the message at the end covers them all.
   * "Happyends" → "Happy Ends" via the regex, and "sowas" → "so was" unless StyleRules.nextIsVon
   * matches.
   */
  private static NodePattern separation() {
    // "zuhause" is only split when used adverbially: as advmod/obl/obj/xcomp with only case
    // dependents other than von/in/im, or as a root with a copula and no amod/det, or with only
    // advmod/punct/obl dependents. It is skipped when capitalized under nennen/bezeichnen or
    // labelled MISC.
    return NodePattern.or(
      N.form("Happyends?").correct(regexReplace("Happye(.*)", "Happy E$1")),
      N.form("sowas").andNot(StyleRules.nextIsVon).correct(replace("so was")),
      N.form("zuhause").andOr(
        N.withHeadRelation("advmod|ob[lj]|xcomp").withOnlyDependents(N.withHeadRelation("case").noForm("von|i[nm]").andNot(StyleRules.mergedPreposition)),
        ROOT.andOr(N.withDependent("cop").noDependents("amod|det(:poss)?"), N.withOnlyDependents(N.withHeadRelation("advmod|punct|obl")))
      ).andNot(CommonPatterns.capitalized.withHead(N.lemma("nennen|bezeichnen")))
        .noLabel("MISC")   // "Zuhause Gehen Viele"
        .correct(replace("zu Hause")),
      N.form("neubekehrt").correct(regexReplace("neu(.*)", "neu $1")),
      N.or(
        N.lemma("hilfe(bring|such)end"),
        N.lemma("tief((häng|sitz|blick|dring)end|ge(fühlt|kränkt)|erschüttert|betrübt|bewegt)"),
        N.lemma("hoch(kompliziert|ver(zinst|schuldet)|angesehen|spannend|besteuert)"),
        N.lemma("viel(ge(kauft|braucht|lobt|rühmt|nannt|priesen)|be(schäftigt|sprochen)|zitiert|erörtet|diskutiert|umworben)"),
        N.lemma("frischgebacken"),
        N.lemma("freistehend")
      ).and((node, match) -> {
        // The prefix is cut from the original form so its casing survives, except for the
        // hilfe-words, which always get the noun "Hilfe".
        String form = node.form();
        // Apart from the hilfe- and frisch-words, every listed lemma starts with a four-letter
        // word (tief, hoch, viel, frei), so 4 is used there and 6 for "frisch"; for example
        // "tiefbewegt" → "tief bewegt" and "hilfesuchend" → "Hilfe suchend".
        String prefix = node.lowForm().startsWith("hilfe") ? "Hilfe" : form.substring(0, node.lowForm().startsWith("frisch") ? 6 : 4);
        // The tail starts after prefix.length(), which equals the length of the word cut off,
        // because "Hilfe" and "hilfe" have the same length.
        return match.withCorrector(replace(node, prefix + " " + node.form().substring(prefix.length())));
      }),
      N.lemma("nichtrostend").correct(regexReplace("nicht(.*)", "nicht $1")),
      N.inFormSequence(0, "nicht", "-", "rostend(e[mnsr]?)?").reportEverythingTouched().correct(replace(NodePointer.neighbor(1), " ")),
      rotLackiert(),
      N.lemma("verlorenge[hb]en|fertig(kochen|bekommen)|bekannt(geben|werden|machen)")
        .andOr(
          possiblyConj(N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")),
          N.withDependent("aux.*"),
          N.directlyAfter(N.pos("(SUB|VER|ADJ:PRD:GRU|ADV|PRO).*").noPos("PRP.*")) //"Lust verloren gegangen", "Maschine klar machen"
        ).noDependents("case") //wahnsinnig verloren sein
        .and((node, match) -> {
          // The head words are cut at their own lengths: "verloren" 8, "bekannt" 7 and "fertig" 6.
          String form = node.form();
          String prefix = node.lowForm().startsWith("verloren")
                          ? form.substring(0, 8)
                          : node.lowForm().startsWith("bekannt")
                            ? form.substring(0, 7)
                            : form.substring(0, 6);
          String tail = node.form().substring(prefix.length());
          // For a zu-infinitive (VER:EIZ) the tail begins with "zu", so substring(2) removes it
          // and it is put back as its own word; for example "bekanntzugeben" → "bekannt" + " zu
          // geben", while "verlorengegangen" → "verloren gegangen".
          tail = node.hasPos("VER:EIZ.*") ? " zu " + tail.substring(2) : " " + tail;
          return match.withCorrector(replace(node, prefix + tail));
        })
    ).message("Die Getrenntschreibung wird empfohlen");
  }

  /**
   * "Startup(s)" is only flagged when the hyphenated "Start-up" spelling is not used next to it in
   * the same sentence: as its appos/flat head, as a conj dependent, or directly before or after it
   * across a comma.
   */
  private static NodePattern hyphenatedNouns() {
    NodePattern startUpHyphenated = N.inFormSequence(0, "Start", "-", "ups?");
    // Coworking forms ending in "space(s)" get both hyphens ("Coworkingspaces" →
    // "Co-Working-Spaces"); the others become "Co-Working…".
    return or(
        N.form("Startups?")
          .andNot(N.withHead("appos|flat", startUpHyphenated))
          .andNot(N.withDependent("conj", startUpHyphenated))
          .andNot(N.directlyBefore(CommonPatterns.skipForward(CommonPatterns.comma, startUpHyphenated)))
          .andNot(N.directlyAfter(CommonPatterns.skipBack(CommonPatterns.comma, startUpHyphenated)))
          .correct(regexReplace("Startup(.*)", "Start-up$1")),
        N.form("Coworking(s?|spaces?)")
          .andOr(
            N.form(".+spaces?")
              .correct(regexReplace("Coworkingspace(.*)", "Co-Working-Space$1")),
            N.correct(regexReplace("Coworking(.*)", "Co-Working$1"))
          ))
      .message("Die Schreibung mit Bindestrich wird empfohlen");
  }

  private static NodePattern rotLackiert() {
    // Preselects forms that start with a colour word and end in a t-participle ending, then checks
    // the split with the tagger.
    return N.form("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern).+t(e[smnr]?)")
      .and((node, match) -> {
        // Tries prefixes from length 1 upward. The first one tagged as a predicative adjective
        // that is also a whole colour word decides the result. "dunkel" alone is not a colour
        // word, so "dunkelrotlackiert" goes on to "dunkelrot" and gives "dunkelrot lackiert".
        for (int i = 1; i <= node.form().length(); i++) {
          String prefix = node.lowForm().substring(0, i);
          if (node.tree().treeSupport().tagToken(prefix).hasPos("ADJ:PRD:GRU") &&
              prefix.matches("((dunkel|hell)?(beige|blau|(kupfer)?(braun|rot)|gelb|grau|gr(ü|ue)n|lila|orange|rosa)|(kohl|tief)?schwarz|wei(ß|ss)|golden|silbern)")) {
            String tail = node.lowForm().substring(prefix.length());
            // The split is only proposed when the rest is tagged as a past participle of a verb;
            // for example "rotlackierte" → "rot lackierte".
            if (node.tree().treeSupport().tagToken(tail).hasPos("PA2.*VER")) {
              return match.withCorrector(replace(node, prefix + " " + tail));
            }
            // Returning here ends the search at the first colour prefix, so a longer prefix is
            // never tried once a shorter one qualified.
            return null;
          }
        }
        return null;
      });
  }

  /**
   * Matches the two tokens "Hand voll" (anchored on "Hand") when a noun complement, marked "Nmod",
   * follows in one of four tree shapes. It also needs either an indefinite singular article or
   * numeral, with the head not geben/haben/strecken or an animate complement, or a quantity word
   * (wenig, viel, mehrer, paar). closedCompoundWords joins it to "Handvoll".
   */
  static final NodePattern handvoll =
    N.inFormSequence(0, "Hand", "voll").andOr(
      N.withDependent("appos|nmod", N.markAs("Nmod")),
      N.withNextSibling(N.withHeadRelation("obl").withDependent("case").markAs("Nmod")),
      N.withNeighbor(1, N.withHead("amod", N.markAs("Nmod"))).withNeighbor(2, N.alreadyMarkedAs("Nmod")),
      N.withNeighbor(1, N.withDependent("nmod", N.withDependent("case").markAs("Nmod")))
    ).andOr(
      or(N.withDependent("det", N.pos("ART:IND.*SIN.*")), N.withDependent("nummod")).andOr( // "eine Hand voll Reis"
        N.withHead(not(N.lemma("geben|haben|strecken"))),  // to avoid "Zieren Sie ein Drink mit eine Hand voll Sandwiches" or "Ein Kind von zwei Hand voll"
        NodePattern.markedNodeMatches("Nmod", SemanticRules.animate)
      ),
      N.withDependent("amod|det", N.or(N.lemma("wenig|viel|mehrer"), N.form("paar")))
    ).noDependents("det(:poss)?", N.pos("(ART:DEF|PRO:POS).*")); // to avoid "Auf eine Hand voll des Reis"

  /**
   * hierzulande spans three tokens and is joined with joinThreeNodes; mithilfe is anchored on
   * "Hilfe" (index 1), so the custom corrector below can merge it with the preceding "mit".
   */
  static final NodePattern hierzulande = N.inFormSequence(0, "hier", "zu", "Lande");
  static final NodePattern mithilfe = N.inFormSequence(1, "mit", "Hilfe");
  /**
   * Anchored on "viel" so that joinWithNextNode merges it with the following participle, for
   * example "viel sagend" → "vielsagend".
   */
  static final NodePattern vielsagend = N.form("viel").directlyBefore(N.lemma("(sagend|ver(sprech|hei(ss|ß))end)"));

  /**
   * One message is shared by all alternatives: phrases anchored on their second word and merged
   * with the preceding word, pairs merged with the next token, the three-word "hier zu Lande",
   * "nicht" before a nominalized adjective, and compound verbs.
   */
  private static NodePattern closedCompoundWords() {
    NodePattern kommen = N.lemma("kommen");
    // Each phrase has its own conditions. "auf Grund" needs an nmod dependent and must not follow
    // "bis"; "zu Schulden" must precede "kommen" or sit under "kommen lassen"; "zu Grunde" must
    // not precede "der"/"des" in a flat tree.
    return or(
      or(N.inFormSequence(1, "auf", "Grund").andOr(
        N.withDependent("nmod").andNot(N.withHead(N.lemma("liegen"))),  // auf Grund
        N.inFlatTree().withNeighbor(2, N.form("schlechten")).withNeighbor(3, N.lemma("Wetter"))   // auf schlechten Grund
      ).andNot(N.withDependent("case", N.form("bis"))), //bis auf Grund
        N.inFormSequence(1, "zu", "Lasten|Nutze"),
        or(mithilfe, N.inFormSequence(1, "von", "Seiten"))
          .andOr(N.withDependent("nmod"), N.directlyBefore(CommonPatterns.lowerCase.form("von|.+e[rs]"))),
        or(N.inFormSequence(1, "in", "Frage|Stand"), N.inFormSequence(1, "im", "Stande"), N.inFormSequence(1, "zu", "Rande|Stande|Rate")).andOr(
          N.withHeadRelation("obl|root").andNot(N.withDependent("flat|appos|n(um)?mod")),
          N.directlyBefore(or(N.pos("PA[12].*"), N.form("zu").directlyBefore(N.pos("VER:INF.*")), PUNCT))
        ),
        N.inFormSequence(1, "zu", "Schulden").andOr(
          N.directlyBefore(kommen),  // to exclude de[rs] but handle "zu Schulden kommen lassen"
          N.withHead(kommen.withHead(N.lemma("lassen")))
        ),
        N.inFormSequence(1, "zu", "Grunde").andOr(   //"miteinander zu Grunde gehen"
          N.withOnlyDependents(N.withHeadRelation("case")), // to exclude a head of an object and an adjective
          N.withHead(N.withHeadRelation("amod"))    // zu Grunde liegende
        ).andNot(N.directlyBefore(N.form("de[rs]").inFlatTree()))
      ).and(NodePattern.custom((node, match) -> {
        // neighbor(-1) is the preposition in front of the anchored noun, for example "mit" before
        // "Hilfe".
        Node prev = node.neighbor(-1);
        // The preposition keeps its own casing only at sentence start or after an opening
        // quotation mark; otherwise both words are lowercased. For example "Auf Grund" at the
        // start → "Aufgrund", and "mit Hilfe" mid-sentence → "mithilfe".
        String replacement = CommonPatterns.firstWord.matches(prev) || GermanTreePatterns.openingQuotation.matches(prev.prevNode())
                             ? prev.form() + node.lowForm()
                             : prev.lowForm() + node.lowForm();
        // rawReplace covers the text from the preposition's start to the noun's end, which also
        // removes the space between them.
        return match.withCorrector(NodeCorrector.rawReplace(prev.startOffset(), node.endOffset(), replacement));
      })),
      or(N.inFormSequence(0, "Hard", "Disks?"),
         handvoll,
         compoundAdjectives(),
         N.inFormSequence(0, "hoch|wohl", "(begabt|geschätzt|erzogen|temperiert)(e[rnsm]?)?"),
         N.inFormSequence(0, "Wenn", "schon", ",", "dennschon"),
         N.inFormSequence(2, "Wennschon", ",", "denn", "schon"),
         N.inFormSequence(0, "so", "dass").withNeighbor(1, N.withHeadRelation("mark")).withHead(N.markAs("Head"))
           // "so" and "dass" must share the same head
           .withNeighbor(1, N.withHead(N.alreadyMarkedAs("Head")))
      ).and(joinWithNextNode()),
    hierzulande.and(joinThreeNodes()),         //Ist es hier zu Lande noch ueblich
    N.form("nicht").markAs("Start").directlyBefore(
      CommonPatterns.skipForward(HYPHEN_LIKE_NODE,
                                 CommonPatterns.capitalized.form(".+e[rsmn]?").andOr(N.pos("SUB.*ADJ"), lowercasedHasPos("PA1.*"))
                                   .andOr(
                                     N.withDependent("det.*|case"),   // Nicht nur*ein* intelligenter Mann
                                     markedNodeMatches("Start", N.withNeighbor(-1, N.pos("(ART|PRO:DEM|PRP).*"))),
                                     N.form(".+es")
                                   ).andNot(possiblyConj(N.withHeadRelation("amod"))) // not "kein alter und ein nicht alter Kunde"
                                   .correct(replaceNodes(marked("Start"), anchor(),
                                                         m -> List.of("Nicht" + StringTools.lowercaseFirstChar(m.anchor().form())))))),
    compoundVerbsPattern()
  ).message("Die Zusammenschreibung wird empfohlen");
  }


  /**
   * "frei haben" is only merged in time contexts or the listed flat-tree cases. The other pairs,
   * such as "wohl fühlen" → "wohlfühlen" and "kennen lernen" → "kennenlernen", only need the
   * conditions in compoundVerbs.
   */
  private static NodePattern compoundVerbsPattern() {
    NodePattern timeRelatedTerms = or(N.form("((nach|vor)?mittag|abend|nacht|morgen)|((über)?morgen|heute|(vor)?gestern)|Wochenenden?"),
                                      SemanticRules.dayOfWeek, SemanticRules.daysOfWeekAbbr, SemanticRules.timeUnit);
    // The verb next to "frei" must have a time-related obl, obj or nmod dependent, and either no
    // object or a time-related one, as in "am Wochenende frei haben".
    NodePattern timeRelatedNeighbour =
      N.withDependent("ob[lj]|nmod", timeRelatedTerms)  // frei an diesem Wochenende haben
        .andOr(N.noDependents("obj"), N.withDependent("obj", timeRelatedTerms));  // frei am Wochenende haben Sie Zeit
    return or(
      compoundVerbs("frei", "haben").andOr(
        N.withNeighbor(1, timeRelatedNeighbour),          //frei Wochenende haben
        N.withNeighbor(1, SpellingRules.zu).withNeighbor(2, timeRelatedNeighbour), //frei am Tag zu haben
        N.withNeighbor(1, N.lemma("haben").noDependents("obj")).andNot(N.inFlatTree()),  //for frei zu haben
        N.inFlatTree().andOr(N.directlyAfter(N.form("gern")),  // for "gern frei haben"
                             // for "und dass sie frei haben."
                             N.withNeighbor(-1, N.form("sie")).withNeighbor(-2, N.form("dass")))
      ),
      compoundVerbs("wohl", "fühlen"),
      compoundVerbs("kennen", "lernen"),
      compoundVerbs("zufrieden", "stellen"),
      compoundVerbs("fertig", "(stellen|bringen)")
    );
  }

  /**
   * The prefix must match case-sensitively, have no dependents and not follow an intensifier. With
   * "zu" in between, three tokens are joined ("kennen zu lernen" → "kennenzulernen"); otherwise
   * the prefix is joined with the verb ("fertig stellen" → "fertigstellen").
   */
  private static NodePattern compoundVerbs(String prefix, String verb) {
    return N.formCaseSensitive(prefix).directlyBefore(CommonPatterns.skipForward(SpellingRules.zu, N.lemma(verb))).noDependents()
      .andNot(WordSeparation.directlyAfterIntensifier) //e.g., nicht so frei zu haben
      .andOr(N.directlyBefore(SpellingRules.zu).and(joinThreeNodes()), joinWithNextNode()
      );
  }

  /**
   * "so genannt" and "viel sagend" are only merged when used attributively or predicatively, or
   * after an article, possessive or "ja". They are not merged after another adverb, which would
   * make them an ordinary adverb + participle. The echt/zufrieden/fertig pairs have no extra
   * conditions.
   */
  private static NodePattern compoundAdjectives() {
    // "ja" is named separately so that it counts as an allowed predecessor and is exempted from
    // the adverb exclusion.
    NodePattern ja = N.form("ja");
    return N.or(N.or(
                  N.inFormSequence(0, "so", "genannt(e[rnsm]?)?"),
                  vielsagend
                ).andOr(N.withNeighbor(1, N.withHeadRelation("amod|xcomp")),
                        N.form("viel")
                          .andOr(N.withNeighbor(1, N.withDependent("cop")), N.directlyAfter(N.lemma("sein"))),
                        N.directlyAfter(N.or(N.pos("(PRO:POS|ART).*"), ja)))
                  .andNot(N.directlyAfter(N.pos("ADV.*").andNot(ja))),
      N.inFormSequence(0, "echt", "(golden|silbern)(e[rnsm]?)?"),         // echtgolden, echtsilbern
      N.inFormSequence(0, "zufrieden", "stellend(er)?(e[rnsm]?)?"),     // zufriedenstellend
      N.inFormSequence(0, "fertig", "ge(stell|brach)t(e[rnsm]?)?")      // fertiggestellt, fertiggebracht
    );
  }

  /**
   * Case-sensitive "Recht" is lowercased only as a bare object of
   * geben/bekommen/behalten/haben/tun, with the verb named in the message through $_. It is
   * skipped in a first child phrase and after "völlig" or an adverbial adverb or conjunction other
   * than "doch".
   */
  private static NodePattern lowercased() {
    return N.formCaseSensitive("Recht").includeIntoReport()
      .withHead("obj", N.lemma("geben|be(kommen|halten)|haben|tun").includeIntoReport().message("In Verbindung mit „$_“ wird die Schreibung „recht“ empfohlen"))
      .noDependents()
      .andNot(CommonPatterns.firstChildPhrase) // to exclude "Das Recht auf Gegendarstellung"
      .andNot(N.directlyAfter(or(N.withHeadRelation("advmod").onlyPos("(ADV|KON).*").noForm("doch") // "und recht billig"
        , N.form("völlig")))) // allow "einfach recht haben"
      .correct(replace("recht"));
  }

  /**
   * Capitalizes a lowercase adjective ending in -es or -em that is obl or root and is governed by
   * "bis auf", seit, bei, von or ohne; for example "seit langem" → "seit Langem" and "bis auf
   * weiteres" → "bis auf Weiteres".
   */
  private static NodePattern capitalized() {
    return CommonPatterns.lowerCase.form(".+e[sm]").pos("ADJ.*")
      .withHeadRelation("obl|root")
      .withDependent("case", or(N.inFormSequence(1, "bis", "auf"), N.form("seit|bei|von|ohne")))
      .message("Die Großschreibung wird empfohlen")
      .and((node, match) -> match.withCorrector(replace(node, uppercaseFirstChar(node.form()))));
  }
}
