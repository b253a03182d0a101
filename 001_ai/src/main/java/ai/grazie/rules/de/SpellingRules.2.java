package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.TreeSupport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Pattern;
import org.languagetool.tools.StringTools;

class SpellingRules {

  /**
   * Flags "ae", "oe", "ue" and, outside the Swiss variant, "ss" written in place of umlauts or
   * "ß". This only applies to untagged words, "Spass", or capitalized sentence-initial proper
   * names. Hyphen-joined parts and forms before "einander" are skipped.
   */
  private static NodePattern digraphNormalization() {
    return NodePattern.or(NodePattern.N.form(".*[auo]e.*"), NodePattern.N.form(".*ss.*").andNot(GermanParameters.VARIANT.withValue("CH")))
             .andOr(NodePattern.N.noPos(),
                    NodePattern.N.formCaseSensitive("Spass"),
                    CommonPatterns.capitalized.and(CommonPatterns.firstToken).onlyPos("EIG.*"))
             .noForm("Sass|.*daemon.*")
             .andNot(WordSeparation.zuEnde)
             .andOr(NodePattern.N.noLabel("PERSON|ORGANIZATION|MISC"),
                    NodePattern.N.withDependent("det(:poss)?"),
                    CommonPatterns.upperCase,
                    CommonPatterns.skipConjUp(NodePattern.N.noHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|flat(:name)?|appos")))
             .andNot(NodePattern.N.noSpaceAfter().directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE))
             .andNot(NodePattern.N.noSpaceBefore().directlyAfter(CommonPatterns.HYPHEN_LIKE_NODE))
             .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("einander")))
             .and(NodePattern.custom((node, match) -> {
                  TreeSupport support = node.tree().treeSupport();
                  var form = node.form();

                  // Forms the spellchecker accepts are never rewritten, so correct words
                  // containing "ae" or "ss" produce nothing.
                  if (support.isAcceptedBySpellchecker(form)) return null;

                  // A candidate must differ from the form by more than letter case. It must also
                  // have an uppercase letter after its first character, or get some POS from the
                  // tagger.
                  Function<String, Boolean> isPossiblyCombination = r ->
                    !r.equalsIgnoreCase(form) &&
                    (StringTools.isNotAllLowercase(r.substring(1)) || support.tagToken(r).hasPos(".*"));
                  // Sorting comes before limit, so only the four shortest candidates reach the
                  // spellchecker. The sort is stable, so candidates of equal length keep their
                  // generation order.
                  String replacement = generateCombinations(form).stream()
                    .filter(isPossiblyCombination::apply)
                    .sorted(Comparator.comparingInt(String::length))
                    .limit(4).filter(r -> findSpellcheckerAcceptedCase(r, support))
                    .findFirst().orElse(null);

                  if (replacement == null) return null;
                  String variant = GermanParameters.VARIANT.getValue(node.tree());
                  // Swiss spelling is assumed when the variant is "CH", or when no variant is set
                  // and the whole text contains no "ß". The suggestion then turns "ß" back into
                  // "ss".
                  var isPossiblySwiss = variant.equals("CH") || variant.isEmpty() && !node.tree().fullText().contains("ß");
                  replacement = isPossiblySwiss ? replacement.replaceAll("ß", "ss") : replacement;
                  // After the Swiss "ß" to "ss" step, the suggestion can equal the original. For
                  // example, "Strasse" gives the candidate "Straße", which turns back into
                  // "Strasse". No correction is offered in that case.
                  if (replacement.equals(form)) return null;
                  // The corrector is batch-capable under the "digraphNormalization" key and
                  // auto-fix is enabled.
                  return match.withCorrector(NodeCorrector.replace(node, replacement)
                                               .batchCapable("digraphNormalization"))
                    .withMessage("Vermeiden Sie Ersetzungen für ä, ö, ü oder ß").enableAutoFix();
                }));
  }

  /**
   * Adds one corrector per replacement, in argument order. The message joins them with "oder":
   * ("kam", "kann") gives "Meinten Sie „kam“ oder „kann“?". With no arguments, there are no
   * correctors and the message is just "?".
   */
  static NodePattern typoReplacement(String... replacements) {
    return NodePattern.custom((node, match) -> {
      String message = "";
      List<NodeCorrector> correctors = new ArrayList<>();
      for (var replacement : replacements) {
        correctors.add(NodeCorrector.replace(node, replacement));
        message += message.isEmpty() ? "Meinten Sie „" + replacement + "“" : " oder „" + replacement + "“";
      }
      return match.withCorrectors(correctors).withMessage(message + "?");
    });
  }

  /**
   * The replacement is built from lowForm with its first character uppercased, so the rest of the
   * word comes out lowercase.
   */
  private static NodePattern ensureCapitalized() {
    return NodePattern.not(CommonPatterns.capitalized).and((node, match) -> {
      String replacement = StringTools.uppercaseFirstChar(node.lowForm());
      return match.withCorrector(NodeCorrector.replace(node, replacement))
        .withMessage("„" + replacement + "“ wird großgeschrieben");
    });
  }

  private static NodePattern ensureUppercase() {
    return NodePattern.not(CommonPatterns.upperCase).and((node, match) -> {
      // Locale.ROOT keeps case mapping independent of the default locale. Java maps "ß" to "SS"
      // here, so the result can be longer than the form.
      String replacement = node.form().toUpperCase(Locale.ROOT);
      return match.withCorrector(NodeCorrector.replace(node, replacement))
        .withMessage("„" + replacement + "“ wird in Großbuchstaben geschrieben");
    });
  }


  /**
   * Matches "mirs", "dirs", "euchs" and "sichs".
   */
  final static NodePattern reflexiveProEndsWithEs = NodePattern.N.form("([md]ir|euch|sich)s");
  private final static NodePattern looksLikeNameTitle = NodePattern.or(NodePattern.N.withDependent("flat.*"),
                                                                       NodePattern.N.directlyBefore(NodePattern.N.pos("EIG.*")));
  final static NodePattern withNominalDependents = NodePattern.N.withDependent("det.*|[an]mod");
  /**
   * Counts as second-person plural: "ihr" (optionally followed by non-letters), any node with an
   * "ihr" dependent, and "du" coordinated with something.
   */
  private final static NodePattern secondPlSubj = NodePattern.or(NodePattern.N.form("ihr[^\\p{L}]*"),
                                                                 NodePattern.N.withDependent(".*", NodePattern.N.form("ihr")),
                                                                 NodePattern.N.form("du").withDependent("conj"),
                                                                 NodePattern.N.withDependent("conj", NodePattern.N.form("du")));

  /**
   * Matches when the verb has a second-person plural subject, or has no nsubj and is the root or
   * depends on such a verb. umlautIssues uses it to keep "ihr lauft" from being changed to
   * "läuft".
   */
  final static NodePattern secondPlRoot =
    NodePattern.or(NodePattern.N.withDependent("nsubj.*", secondPlSubj),
                   NodePattern.or(NodePattern.ROOT,
                                  NodePattern.N.withHead(NodePattern.or(NodePattern.N.withDependent("nsubj.*", secondPlSubj),
                                                                        NodePattern.N.noDependents("nsubj.*").pos("VER:2:PLU.*"))))
                     .noDependents("nsubj"));

  private static NodePattern geminateIssues() {
    // the node's agreement set (relaxed) shows a government or agreement problem
    var hasAgreementIssue = NodePattern.custom(node -> {
      // A null set means none could be built and counts as no issue.
      AgreementSet set = AgreementSet.createRelaxed(node);
      return set != null && (set.hasGovernmentIssue() || set.hasAgreementIssue());
    });
    // Each alternative pairs a misspelled form with the syntactic context in which it is taken as
    // a typo. Contexts are kept narrow because forms like "den", "wenn" and "biss" are valid words
    // elsewhere.
    return NodePattern.or(
        NodePattern.N.form("genant.*").withDependent("obj|xcomp")
          .andOr(NodePattern.N.withHeadRelation("amod"),
               NodePattern.N.withHead("xcomp", NodePattern.N.lemma("werden")))
          .and(typoRegexReplacement("genant(.*)", "genannt$1")),
        NodePattern.N.form("(durch)?lie(ß|ss)t").and(typoRegexReplacement("(durch)?.+", "$1liest")),
        NodePattern.N.form("sol").andOr(NodePattern.N.withHeadRelation("aux"), NodePattern.ROOT.noDependents("cop")).and(typoReplacement("soll")),
        NodePattern.N.form("wesen").withHeadRelation("amod|det").and(typoReplacement("wessen")),
        NodePattern.N.form("wessen").andOr(NodePattern.N.withDependent("det(:poss)?"), NodePattern.N.withDependent("case", AdjDeclination.anyFusedPreposition))
          .withDependent("nmod").and(typoReplacement("Wesen")),
        NodePattern.N.form("gebetet").withDependent("obl", NodePattern.N.form("ruhe").withDependent("case", NodePattern.N.form("zur")))
          .and(typoReplacement("gebettet")),
        NodePattern.or(NodePattern.N.inFormSequence(2, new String[]{"auf", "die", "Wage"}),
                       NodePattern.N.inFormSequence(3, new String[]{"Zünglein", "a(n|uf)", "der", "Wage"}))
          .and(typoReplacement("Waage")),
        NodePattern.N.form("komma").withDependent("case", NodePattern.N.form("i(m|ns)")).and(typoReplacement("Koma")),
        NodePattern.N.form("sonnst").withHeadRelation("advmod").and(typoReplacement("sonst")),
        looksLikeNameTitle.form("her").and(typoReplacement("herr")),

        NodePattern.N.form("we[nm]").andOr(NodePattern.N.withHeadRelation("cc|mark|advmod"),
                          GermanTreePatterns.firstInPhraseAfterCommasOrConj.andOr(
                            NodePattern.N.withHead("obj", NodePattern.or(CommonPatterns.severalDependents("obj"),
                                                                         NodePattern.N.withHeadRelation("ccomp").beforeHead())),
                            NodePattern.N.form("wen").withHead("iobj", NodePattern.N.beforeHead())).noDependents().andNot(
                            NodePattern.N.withHead("i?obj", NodePattern.N.withHeadRelation("csubj")))).and(typoReplacement("wenn")),
        NodePattern.N.form("wenn").withHeadRelation("ob[lj]").and(typoReplacement("wen")),

        // den - denn:
        NodePattern.N.form("den").andOr(
          NodePattern.N.inFormSequence(2, new String[]{"es", "sei", ".*"}),
          CommonPatterns.firstToken.directlyBefore(NodePattern.N.pos("ART:.*")).noDependents("acl"),

          NodePattern.N.withHeadRelation("advmod|discourse|cc|case|fixed"),

          NodePattern.N.markAs("Den").noDependents().withHead(NodePattern.N.withDependent("obj", NodePattern.not(NodePattern.N.alreadyMarkedAs("Den")))),

          NodePattern.N.directlyAfter(CommonPatterns.skipBack(NodePattern.N.pos("PRO:.*"), NodePattern.N.pos("VER:AUX:.*").directlyAfter(GermanTreePatterns.whPhrase))).andOr(
            NodePattern.not(NodePattern.N.withHeadRelation("det")),
            NodePattern.N.withHead(hasAgreementIssue),
            NodePattern.N.withHead("det", NodePattern.N.withHeadRelation("advmod")))
        ).and(typoReplacement("denn")),
        NodePattern.N.form("denn").andOr(
          NodePattern.N.withHead("i?obj|obl", Case.definitelyTransitive.noDependents("obj|acl")),
          NodePattern.N.withHead("det", NodePattern.not(hasAgreementIssue)),
          GermanTreePatterns.firstInPhraseAfterCommasOrConj.noHeadRelation("cc").andOr(
            NodePattern.N.directlyBeforeHead().withHead(NodePattern.N.withHeadRelation("root|parataxis")),
            NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("aux")))
            .withHead(Case.definitelyTransitive.noDependents("obj"))
        ).and(typoReplacement("den")),
        NodePattern.N.form("fasst").withHeadRelation("advmod").and(typoReplacement("fast")),

        NodePattern.N.form("biss")
          .andOr(NodePattern.N.withHeadRelation("case"),
                 NodePattern.N.directlyBefore(NodePattern.N.form("bald|jetzt|nachher|später")),
                 NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("obl").withDependent("amod", NodePattern.N.form("nächst.*"))))
          .and(typoReplacement("bis")),

        NodePattern.N.inFormSequence(2, new String[]{"Damen?", "und", "Heerr?ee?n?|Heree?n?|Herreen?"}).and(typoReplacement("Herren")),

        NodePattern.N.form("((ü|ue)ber|ver)?lasen")
          .andOr(NodePattern.N.withDependent("aux(:pass)?"), NodePattern.N.withHeadRelation("xcomp"),
                 NodePattern.N.withDependent("nsubj", NodePattern.N.form("sie").directlyAfterHead()).withDependent("xcomp"))
          .and(typoRegexReplacement("(.+)?lasen", "$1lassen"))
          .andOptionally(NodePattern.N
                           .form("verlasen").correct(NodeCorrector.replace("verlesen"))),

        NodePattern.N.form("mann")
          .withHead("nsubj(:pass)?", NodePattern.N.pos("VER:INF.*").withDependent("aux"))
          .withOnlyDependents(NodePattern.N.withHeadRelation("advmod")).and(typoReplacement("man")),

        NodePattern.N.form("kamm").noDependents("xcomp|csubj|case|[an]mod|det")
          .andOr(NodePattern.N.withDependent("iobj").and(typoReplacement("kam")),
                 NodePattern.N.noDependents().and(typoReplacement("kann")),
                 NodePattern.N.noDependents("xcomp|csubj").withDependent("nsubj(:pass)?|i?obj|obl|nmod|compound")
                   .and(typoReplacement("kam", "kann"))),

        NodePattern.N.form("heer")
          .andOr(NodePattern.N.withHeadRelation("vocative"),
                 NodePattern.N.withHead("compound",
                                        NodePattern.or(NodePattern.N.label("PERSON"), NodePattern.N.withHeadRelation("vocative"))),
                 NodePattern.N.directlyAfter(NodePattern.N.form("geehrter")))
          .and(typoReplacement("Herr"))
    );
  }

  /**
   * Matches a word with a glued-on "s", such as "gehts", "machs" or "wies". It offers both the
   * apostrophe contraction and the spelled-out "es" form. Forms ending in "ss", quoted words, and
   * nodes with amod or det dependents are excluded.
   */
  private static NodePattern contractionEs() {
    var noNsubjDasOrEs = NodePattern.N.withDependent("nsubj|expl", NodePattern.N.form("(da|e)s"));
    return
        NodePattern.N.form(".+s").andOr(
          NodePattern.not(GermanTreePatterns.englishWord),
          NodePattern.N.form("(mag|weil|war|mach|sag)s")
        ).andOr(CommonPatterns.skipConjUp(NodePattern.N.withHeadRelation("ccomp|root|cop").withOptionalDependent("punct", NodePattern.N.form("\\?.*").markAs("QuestionMark")))
          .noPos()
          .andNot(CommonPatterns.lowercasedHasPos(".*"))
          .andOr(
            NodePattern.N.noDependents("nsubj"),
            NodePattern.N
              .noDependents("obj", NodePattern.N.noForm("uns|euch"))
              .noDependents("xcomp|ccomp")
              .andOptionally(NodePattern.N.withDependent("nsubj", NodePattern.N.pos("PRO:PER:NOM:SIN.*")
                               .markAs("Ich")))
          )
          .noDependents("cop")
          .andNot(noNsubjDasOrEs)
          .andNot(NodePattern.N.withHead("cop", noNsubjDasOrEs))
        ,
          NodePattern.N.form("(wo(her|hin)?|warum|wer|wem|wenn?|wie)s").withHeadRelation("mark|advmod").markAs("WhWord"),
          NodePattern.N.form("weils").withHeadRelation("mark"),
          reflexiveProEndsWithEs.withHeadRelation("i?obj"),
          NodePattern.N.form("(kann|will|soll|darf)s")
            .withHead("aux", NodePattern.N.noDependents("nsubj", NodePattern.N.pos("PRO:PER:NOM:SIN.*:2.*")))
          )
        .andNot(CommonPatterns.quotedWord)
        .noForm(".+ss")
        .noDependents("amod|det(:poss)?")
        .and((node, match) -> {
          var ich = match.findMarkedNode("Ich");
          var questionMark = match.findMarkedNode("QuestionMark");
          TreeSupport support = node.tree().treeSupport();
          // Drops the trailing "s" by cutting lowForm at the length of form, so this relies on
          // both having the same length. Example: "Gehts" gives "geht".
          var word = node.lowForm().substring(0, node.form().length() - 1);

          // Without a matched wh-word, the stem must be tagged as a verb, adverb, conjunction or
          // reflexive pronoun, or nothing is reported.
          if (match.findMarkedNode("WhWord") == null && !support.tagToken(word).hasPos("(VER|ADV|KON|PRO:REF).*"))
            return null;
          // Example: "habs" with subject "ich" gives "habe es" when "habe" is tagged first person
          // singular.
          var possibleVerbFirstSg = word + "e";
          var gibInInterrogativeSentence = word.equals("gib") && questionMark != null;
          // A stem ending in "et" and tagged KJ1 loses that "e", as in "(.+)et" to "$1t": "habet"
          // becomes "habt".
          if (word.endsWith("et") && support.tagToken(word).hasPos(".*KJ1.*")) word = word.replaceFirst("(.+)et", "$1t");
          // The "e" form is used when the subject is "ich" and that form is tagged first person
          // singular, or whenever the word contains "wär". Example: "wärs" gives "wäre es". "gib"
          // in a question becomes "gibt"; otherwise the stem is used as is.
          var verbForm =
            ich != null && support.tagToken(possibleVerbFirstSg).hasPos("VER:1:SIN.*") || word.contains("wär") ?
              possibleVerbFirstSg :
              gibInInterrogativeSentence ? "gibt" :
                word;
          // a reflexive pronoun keeps "es" after it, verbs get it appended
          var toFullForm = support.tagToken(word).hasPos("PRO:REF.*") ? (" es " + verbForm) : (verbForm + " es");
          // The contraction is built from the stem, not from verbForm. So "habs" with "ich" yields
          // "hab’s" and "habe es". It uses the typographic apostrophe.
          var toContractedForm =  gibInInterrogativeSentence ? "gibt’s" : word + "’s";
          // The contracted form is added as the first corrector and the full form as the second.
          return match.withCorrector(
            NodeCorrector.replace(node, toContractedForm)).withCorrector(
            NodeCorrector.replace(node, toFullForm));
        }).message("Möchten Sie eine konventionelle Form der Standardsprache verwenden?");
  }

  /**
   * The regex is matched case-insensitively, and every match in the form is replaced. The
   * replacement may use group references such as "$1".
   */
  static NodePattern typoRegexReplacement(String regexp, String replacementRegexp) {
    var pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
    return NodePattern.custom((node, match) -> {
      var text = node.form();
      String replacement = pattern.matcher(text).replaceAll(replacementRegexp);
      // Capitalized input gives a result that is lowercased first and then capitalized, so "Schon"
      // becomes "Schön" and "Genant" becomes "Genannt". Otherwise the case comes from the pattern
      // replacement.
      if (CommonPatterns.capitalized.matches(node)) replacement = StringTools.uppercaseFirstChar(replacement.toLowerCase(Locale.ROOT));
      return match.withCorrector(NodeCorrector.replace(node, replacement))
        .withMessage("Meinten Sie „" + replacement + "“?");
    });
  }

  /**
   * Covers confusions of plain vowels with umlauts in both directions, such as schon and schön or
   * Hohl and Hol. Each case is tied to a syntactic context.
   */
  private static NodePattern umlautIssues() {
    // The lemma only has to end with one of these nouns, so compounds such as "Sommertag" also
    // count.
    var schwuelSubst = NodePattern.N.lemma(".*(tag|nacht|morgen|abend|luft|wetter|hitze|duft|atmosphäre|pathos)");
    return NodePattern.or(
      NodePattern.N.form("spat").withHeadRelation("advmod").and(typoReplacement("spät")),
      NodePattern.N.form("wehrend|währen").withHeadRelation("case").and(typoReplacement("während")),
      NodePattern.N.form("währen").withDependent("obj|expl:pv", ReflexivePronouns.accReflexivPronomen).and(typoReplacement("wehren")),
      NodePattern.N.form("schon(en?)?")
        .andOr(NodePattern.N.withHeadRelation("amod"),
               NodePattern.N.withHeadRelation("advmod").withDependent("advmod", NodePattern.N.form("ganz|wirklich")),
               NodePattern.ROOT.withDependent("cop"),
               NodePattern.N.markAs("Schon").withHead("advmod", NodePattern.N.lemma("sein").noDependents("advmod", NodePattern.not(NodePattern.N.alreadyMarkedAs("Schon"))).noDependents("compound:prt")
                 .noDependents("ob[lj]")).noDependents()
        )
        .and(typoRegexReplacement("schon(.*)", "schön$1")),
      NodePattern.N.form("schön(en?)?").withHeadRelation("advmod").directlyBefore(NodePattern.N.form("sehr|recht"))
        .and(typoRegexReplacement("schön(.*)", "schon$1")),
      NodePattern.N.form("nahe").inFormSequence(2, new String[]{"in", "der", ".*"}).and(typoReplacement("Nähe")),
      NodePattern.N.form("gewöhnt").noDependents("xcomp", NodePattern.N.withDependent("mark", NodePattern.N.form("zu")))
        .noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("an")))
        .noDependents("advmod|dep", NodePattern.N.form("daran"))
        .noDependents("obj", ReflexivePronouns.accReflexivPronomen)
        .and(typoReplacement("gewohnt")),
      NodePattern.N.form("Hohl(en?)?").andOr(
          NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
            .and(typoRegexReplacement("ho(.*)", "hö$1")),
          NodePattern.N.withHeadRelation("root|advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis")
            .noDependents("cop")
            .and(typoRegexReplacement("hoh(.*)", "ho$1"))
        )
        .andNot(CommonPatterns.insideQuotes),
      NodePattern.not(secondPlRoot).form("lauft").and(typoReplacement("läuft")),
      NodePattern.N.form("mohren?")
        .andOr(
          NodePattern.N.withHead("obj|nsubj:pass", NodePattern.N.lemma("essen|knabbern|kochen|raspeln|rieben|schneiden|schnippeln|schälen|verziehen|waschen")),
          NodePattern.N.withDependent("amod", NodePattern.N.form("(roh|knackig|ge(raspelt|rieben|schabt|schnitten|kocht|waschen)).+"))
        ).and(typoRegexReplacement("mohre(n?)", "Möhre$1")),
      NodePattern.or(
        NodePattern.N.form("(alternativ|dauer|end|ersatz|gesamt|ideal|interims|komplett|kompromiss|konflikt|not|null|problem|schein|sicherheits|system|teil|zweistaaten|zwischen|übergangs)losung(en)?")
         .and(typoRegexReplacement("(.*)losung(en)?", "$1lösung$2")),
        NodePattern.N.form("losung")
         .andOr(
          // adjective
          NodePattern.N.withDependent("amod", NodePattern.N.lemma("alternativ|einfach|elegant|falsch|glücklich|gut|konkret|optimal|richtig|sauer|schnell|vernünftig")),
          // noun
          NodePattern.N.withDependent("nmod", NodePattern.N.lemma(".*(problem|rätsel|frage|aufgabe|konflikt|krise|gleichung)")),
          // verb
          NodePattern.N.withHead("obj", NodePattern.N.lemma("an(bieten|setzen|streben|wenden)|(aus|er)arbeiten|ausgeben|finden|erreichen|suchen|vorlegen|herbeiführen"))
         ).and(typoReplacement("Lösung"))
      ),
      NodePattern.N.form("schwul(e[rmns]?)?").andOr(
        NodePattern.N.withDependent("nsubj", schwuelSubst),
        NodePattern.N.withHead("amod", schwuelSubst)
      ).and(typoRegexReplacement("schwul(.*)", "schwül$1")),
      NodePattern.N.form("bewehr(en|t)").withDependent("expl:pv", NodePattern.N.form("sich")).and(typoRegexReplacement("bewehr(.+)", "bewähr$1")),
      NodePattern.N.form("fur").withHeadRelation("case").and(typoReplacement("für"))
    );
  }

  private static NodePattern wiesWieEs() {
    // Only fires when a verb follows directly, as in "wies geht".
    return NodePattern.N.form("wies").directlyBefore(NodePattern.N.pos("VER:.*")).and(typoReplacement("wie es"));
  }

}
