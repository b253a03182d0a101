package ai.grazie.rules.de;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.KnownPhrases;
import ai.grazie.rules.common.MultiWordSpelling;
import ai.grazie.rules.common.ProperNames;
import ai.grazie.rules.common.PunctuationTypos;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.GermanTreePatterns.nonLatinLetterWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.or;

class SpellingRules {
  private static final String DIGRAPH_NORMALIZATION_MSG = "Vermeiden Sie Ersetzungen für ä, ö, ü oder ß";
  static final NodePattern to = N.form("to");
  private static final String USE_OF_CONVENTIONAL_FORM_MSG = "Möchten Sie eine konventionelle Form der Standardsprache verwenden?";
  static final NodePattern reflexiveProEndsWithEs = N.form("([md]ir|euch|sich)s");
  static final NodePattern lehr = N.form("lehr(en?)?");
  static final NodePattern beforeNounHasAux = NodePattern.ROOT.directlyBefore(WordSeparation.noun)
    .withDependent("aux").noDependents("obj");

  /**
   * The digraph example pins the variant to DE, so its expected ß corrections are checked under
   * that variant.
   */
  static List<Rule> rules() {
    return List.of(
      OldSpelling.rule(),

      CommonPatterns.latinCyrillicConfusion("Verwechslung lateinischer und kyrillischer Buchstaben",
                                            "Ein Buchstabe gehört zu einem anderen Alphabet.", "Lateinischer", "Kyrillischer", 
                                            " Buchstabe „%s“ in „%s“",
                                            new Example("<b>Iсh</b> habe Hunger.", "Kyrillischer Buchstabe „с“ in „Ich“", "<b>Ich</b> habe Hunger."), 
                                            "[а-яёії]", null, null),
      CommonPatterns.misplacedSpace("Falsch gesetztes Leerzeichen", "Ein Leerzeichen ist unnötig oder an der falschen Stelle.", 
                                    "Meinten Sie „%s“?", NodePattern.or(
                                      englishWord.directlyBefore(englishWord).andOr(N.directlyAfter(englishWord), CommonPatterns.capitalizedMiddle),
                                      nonLatinLetterWord,
                                      CommonPatterns.lowercasedHasPos(".*")),
                                    new Example("Auf dem Flughafen <b>wa res</b> warm.", "Meinten Sie „war es“?", "Auf dem Flughafen <b>war es</b> warm.")),
      
      new Rule.PatternRule("Spelling.SIMILAR_WORD_CONFUSION", "Leicht verwechselbare Wörter", "Laut- bzw. schriftbildähnliche Wörter werden leicht verwechselt.",
                           null, similarWordConfusion(),
                           new Example("Er ist <b>seid</b> letzte Woche bei uns.", "Meinten Sie „seit“?", "Er ist <b>seit</b> letzte Woche bei uns.")),
      
      new Rule.PatternRule("Spelling.DIGRAPH_NORMALIZATION", "Digraphen als Ersatz für ä, ö, ü oder ß",
                           "Digraphen wie „ae“ oder „ss“ werden automatisch in Unicode-Zeichen für Umlaute oder „ß“ umgewandelt.", null,
                           NodePattern.or(digraphNormalization(), combiningCharacters()),
                           new Example("Er <b>haette</b> ihn <b>anlaesslich</b> einer <b>Begruessung</b> besucht.",
                                       List.of("Vermeiden Sie Ersetzungen für ä, ö, ü oder ß; Vermeiden Sie Ersetzungen für ä, ö, ü oder ß; Vermeiden Sie Ersetzungen für ä, ö, ü oder ß"), 
                                       List.of("Er <b>hätte</b> ihn <b>anlässlich</b> einer <b>Begrüßung</b> besucht."),
                                       Map.of(GermanParameters.VARIANT, "DE"))).ignoreCrazyParses(),
      
      new Rule.PatternRule("Spelling.CONTRACTION_ES", "Auslassen von Buchstaben", "Standardsprachlich gilt die Form mit Apostroph oder die vollständige Form.",
                           null, contractionEs(), 
                           new Example("Hier <b>gehts</b> zur Bewerbung.", "Möchten Sie eine konventionelle Form der Standardsprache verwenden?", "Hier <b>geht’s</b> zur Bewerbung.",
                                       "Hier <b>geht es</b> zur Bewerbung.")),
      
      new Rule.PatternRule("Spelling.MISSING_DIACRITICS", "Diakritische Zeichen in Fremdwörtern",
                           "Einige Fremdwörter behalten im Deutschen ein diakritisches Zeichen.", null, wordsWithDiacritics(),
                           new Example("Wir gehen ins <b>Cafe</b> an der Ecke.", "Dieses Wort wird mit einem diakritischen Zeichen geschrieben", "Wir gehen ins <b>Café</b> an der Ecke.")),
      
      new Rule.PatternRule("Spelling.COMMON_TYPOS", "Häufige Tippfehler", 
                           "Verwechslung von Buchstaben mit anderen Symbolen, die auf der Tastatur nahe beieinander liegen.",
                           null,
                           NodePattern.or(
                             PunctuationTypos.findCommonTypos("Meinten Sie „%s“?", Map.of("+", "ü", "?", "ß", "#", "ä", ",", "m"), "de"),
                             eszettVsBeta()
                           ),
                           new Example("Sie müssen nicht <b>au?er</b> Acht gelassen werden.", "Meinten Sie „außer“?", "Sie müssen nicht <b>außer</b> Acht gelassen werden.")),
      
      new Rule.PatternRule("Spelling.PROPER_NAMES", "Rechtschreibung von Eigennamen", "Großschreibung- und Tippfehler in Eigennamen.",
                           null, properNames(),
                           new Example("Welche <b>MarkDown</b>-Variante verwenden Sie?", "Meinten Sie „Markdown“?", "Welche <b>Markdown</b>-Variante verwenden Sie?"),
                           new Example("Die <b>Kantorsche</b> Paarungsfunktion", "Meinten Sie „Cantorsche“?", "Die <b>Cantorsche</b> Paarungsfunktion")).ignoreCrazyParses(),

      new Rule.PatternRule("Spelling.MULTI_WORD", "Rechtschreibung bei mehreren Wörtern", "Großschreibung- und Tippfehler in verschiedenen Ausdrücken, die aus mehreren Wörtern bestehen.",
                           null, new MultiWordSpelling(new KnownPhrases(Language.GERMAN))
        .skipTypoFixes(MultiWordSpelling.DEFAULT_SKIP_TYPO_FIXES
                         .noForm("Beginns|Kantor|Theresas?|Till|Winkel|Mühlheim|Roth?enburg|Stil|Uhrzeiten|Koma|allgemein|zu[mr]?|i(m|ns?)|(halb|gütlich|friedlich)en|für|wieder|Bärbock|Trainer|Adams|Stie?l?le|weite[mn]|Muse|Capuccino")
                         .noFormCaseSensitive("Fick"))
        .pattern("Meinten Sie „%s“?", "Die Standardschreibweise ist „%s“")
        .andNot(N.formCaseSensitive("Cappuccio").label("PERSON"))
        .andNot(N.formCaseSensitive("au").directlyBefore(N.formCaseSensitive("pair")))
        .andNot(N.formCaseSensitive("Apple").directlyBefore(N.formCaseSensitive("Daily")))
        .noForm("pods?")
        .andNot(N.formCaseSensitive("Macs|Phone|Watches|[mM]acros"))
        .andNot(N.inFormSequence(0, 1, "einmal", "in|eine?")),
                           new Example("Ich wohne in <b>Garmisch Partenkirchen</b>.", "Die Standardschreibweise ist „Garmisch-Partenkirchen“", "Ich wohne in <b>Garmisch-Partenkirchen</b>.")
      ).ignoreCrazyParses(),

      new Rule.PatternRule("Spelling.NUMBERS_AS_COMPOUND_PART", "Ausschreibung von Zahlen in Komposita", "Zahlen in Komposita ausschreiben.",
                           null, NodePattern.or(spellOutNumbersEinhalb(), spellOutOrdinalKlaessler()),
                           new Example("Meine sind jetzt <b>20einhalb</b> Wochen alt.", "Wandeln Sie das ganze Wort in Dezimalzahl um", "Meine sind jetzt <b>20,5</b> Wochen alt."),
                           new Example("Die <b>1.</b> Klässler lernen viel.", "Schreiben Sie die Zahl aus", "Die <b>Erstklässler</b> lernen viel."))
    );
  }

  /**
   * Greek β typed in place of ß. The ß reading is used when the spellchecker accepts it; if not,
   * "ss" is tried. Returning null means no match, so a word is only rewritten to a spelling the
   * spellchecker accepts. "auβer" becomes "außer".
   */
  private static NodePattern eszettVsBeta() {
    NodePattern upperCaseWithBeta = N.formCaseSensitive("\\p{Lu}+β\\p{Lu}*");
    // noPos limits this to tokens without a part-of-speech reading; the pattern itself is
    // case-insensitive.
    return N.form("[ÄÜÖäüöß\\w]+β[ÄÜÖäüößβ\\w]*").withSubstringHint("β").noPos().and((node, match) -> {
      String replacement = node.form().replaceAll("β", "ß");
      String message = "Der griechische Buchstabe „β“ anstelle von ";
      if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
        replacement = node.form().replaceAll("β", "ss");
        message += "„ss“";
        if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
          return null;
        }
      }
      else if (upperCaseWithBeta.matches(node)) {
        replacement = node.form().replaceAll("β", "SS");
        message += "„SS“";
        if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
          return null;
        }
      }
      else {
        message += "„ß“";
      }
      // The batch key groups these fixes; auto-fix applies, because every path that gets here has
      // passed a spellchecker check.
      return match.withCorrector(NodeCorrector.replace(node, replacement).batchCapable("eszettVsBeta")).enableAutoFix().withMessage(message);
    });
  }

  /**
   * Several names here are only corrected next to a telling word (a nearby "Mathematiker",
   * "Medaille" or a governing "Regel"). The bare forms elsewhere stay untouched.
   */
  private static NodePattern properNames() {
    NodePattern famousScientists = or(
        or(
          N.lemma("kantor").andOr(N.directlyAfter(N.form("mathematikers?")), N.directlyBefore(skipForward(PUNCT, N.lemma("medaille")))),
          N.form("kantorsche[mnsr]?").withHead("amod", N.lemma("antinomie|diagonal(verfahren|argument)|diskontinuum|.*funktion|menge(nlehre)?|paradoxie"))
        ).and(typoRegexReplacement("k(.+)", "C$1")),
        N.form("leibnitz").andOr(N.directlyAfter(N.form("philosoph(en)?")), N.directlyBefore(skipForward(PUNCT, N.lemma(".*keks")))).and(typoReplacement("Leibniz")),
        N.form("leibnitzsche[mnsr]?").and(typoRegexReplacement("leibnitzsch(.+)", "Leibnizsch$1")),
        N.form("lentz").withHead("nmod", N.lemma("regel|gesetz")).and(typoReplacement("lentz", "Lenz")),
        N.form("lentz['`´’]?sche[mnsr]?").withHead("amod", N.lemma("regel|gesetz")).and(typoRegexReplacement("lent(.+)", "Len$1")),
        N.form("ru(sell|ssel)sche[mnsr]?").withHead("amod", N.form("antinomie|paradoxon|analyse|typ(hierachie|entheorie)|klasse")).and(typoRegexReplacement("russ?ell?(.+)", "Russell$1"))
    );
    NodePattern toponyms = or(
            N.inFormSequence(0, "mühlheim", "/", "ruhr")
        .and(typoReplacement("Mülheim")),
            N.form("rothenburg").withDependent("appos", N.form("wümme")).and(typoReplacement("Rotenburg")),
            N.form("Lybi(ens?|sch(e[rnms]?)?|er([sn]|in(nen)?)?)").and(typoRegexReplacement("Lybi(.*)", "Liby$1")),
            N.form("Meissenern?").andNot(GermanParameters.VARIANT.withValue("CH")).noHeadRelation("amod").and(typoRegexReplacement("Meissener(.*)", "Meißener$1")),
            N.inFormSequence(0, "West|Ost", "Berlins?").and((node, match) -> {
              // Offers the joint spelling first and the hyphenated one second. "West" + "Berlin"
              // gives "Westberlin" and "West-Berlin", and the message names only the first.
              String withHyphen = node.form() + "-" + node.neighbor(1).form();
              String jointSpelling = node.form() + node.neighbor(1).lowForm();
              return match
                .withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), jointSpelling, withHyphen))
                .withMessage("Meinten Sie „" + jointSpelling + "“?");
            })
    );
    // The anchor is the surname at index 1 and receives the full name. The preceding "Manuel" is
    // replaced with an empty string, so "Manuel Macrons" becomes "Emmanuel Macrons".
    NodePattern politicians = N.inFormSequence(1, "Manuel", "macrons?").message("Meinten Sie „Emmanuel Macron“?")
                                .correct(NodeCorrector.regexReplace("macron(.*)", "Emmanuel Macron$1").join(NodeCorrector.replace(NodePointer.neighbor(-1), "")));
    NodePattern artists = N.inFormSequence(1, "Sofia", "Lorens?").message("Meinten Sie „Sophia Loren“?")
                                .correct(NodeCorrector.regexReplace("Loren(.*)", "Sophia Loren$1").join(NodeCorrector.replace(NodePointer.neighbor(-1), "")));

    // The anchor is the first token, and both tokens collapse into one.
    NodePattern companies = N.inFormSequence(0, "J?unit[iy]", "Media").message("Meinten Sie „Unitymedia“?")
                          .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "Unitymedia"));
    
    NodePattern fritzbox = ProperNames.fixFritzProducts.message("Die Produkte der Marke FRITZ! werden mit einem Ausrufezeichen geschrieben");
    NodePattern openAi =
      ProperNames.openAI.message("Meinen Sie das Unternehmen „OpenAI“?");
    
    NodePattern multiWord = or(famousScientists, toponyms, politicians, artists, companies, fritzbox, openAi);

    NodePattern singleWord = or(
            N.form("Jüchen").and(typoReplacement("Jülich")),
            N.form("Feldherrenhalle").and(typoReplacement("Feldherrnhalle")),
            N.formCaseSensitive("mark[Dd]own|MarkDown").and(typoReplacement("Markdown")),
            N.formCaseSensitive("\\.Net").and(typoReplacement(" .NET")),
            skipConjUp(N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound"))
                    .andOr(N.form("html|haml|xml|xsl|css|scss").andNot(N.directlyAfter(CommonPatterns.slash)).andNot(N.directlyBefore(CommonPatterns.slash)).and(ensureUppercase()),
                           N.formCaseSensitive("[Gg]ifs?").and(typoRegexReplacement("gif(s)?", "GIF$1")),
                            N.form("jade|slim|sass|less|stylus").withHead("conj", N.form("html|haml|xml|xsl|css|scss")).and(ensureCapitalized())),
            N.form("i").directlyBefore(HYPHEN_LIKE_NODE.directlyBefore(N.form("p[oa]ds?")))
              .and((node, match) -> {
                // Keeps "i" and drops the first letter of the product word. "i - pads" gives "iP"
                // + "ads" = "iPads", and all three tokens are merged.
                String replacement = "iP" + node.neighbor(2).lowForm().substring(1);
                return match
                  .withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(2), replacement))
                  .withMessage("Meinten Sie „" + replacement + "“?");
            }),
            CommonPatterns.spaceX.message("Meinten Sie das Unternehmen „SpaceX“?"),

            N.form(".+sch(e|en)?sprache").label("LANGUAGE")
                    .withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound")
                    .andOptionally(N.directlyBeforeHead().withHead("compound", N.pos("SUB.*").markAs("HeadOfCompound")))
                    .andOptionally(N.withDependent("det", N.markAs("Article")))
                    .and((node, match) -> {
                      Node article = match.findMarkedNode("Article");
                      Node headOfCompound = match.findMarkedNode("HeadOfCompound");
                      // Strips the trailing "sprache". "Englischsprache" gives "Englisch", which
                      // ends in "sch" and is used alone. "Englischesprache" gives "Englische",
                      // which becomes "englische Sprache".
                      String firstPart = node.form().replaceAll("(.+)[Ss]prache", "$1");
                      String replacement = firstPart.endsWith("sch") ? firstPart : StringTools.lowercaseFirstChar(firstPart) + " Sprache";
                      NodeCorrector toNounOrNounPhrase = NodeCorrector.rawReplace(node.textRange(), replacement);
                      // When the word precedes a compound head noun, the head's lowercase form is
                      // appended, e.g. "Englisch" + "kurs". There is no match unless the tagger
                      // reads the result as a noun.
                      if (headOfCompound != null) {
                        String possibleCompound = firstPart + headOfCompound.lowForm();
                        if (!node.tree().treeSupport().tagToken(possibleCompound).hasPos("SUB.*")) {
                          return null;
                        }
                        match = match
                                .withCorrector(NodeCorrector.replaceNodes(node, headOfCompound, possibleCompound));
                      } else if (article != null && firstPart.endsWith("sch")) {
                        match = match.withCorrector(toNounOrNounPhrase.join(NodeCorrector.removeNode(article)));
                      } else {
                        match = match.withCorrector(toNounOrNounPhrase);
                      }
                      return match.withMessage("Meinten Sie „" + replacement + "“?");
                    }));
    return or(multiWord, singleWord);
  }

  private static final Map<String, String> digraphEquivalents = Map.of("ss", "ß", "ae", "ä", "ue", "ü", "oe", "ö");

  /**
   * The list always starts with the unchanged input, followed by each variant with one or more
   * digraphs replaced.
   */
  private static List<String> generateCombinations(String input) {
    List<String> results = new ArrayList<>();
    generateCombinations(input, results, 0, 0);
    return results;
  }

  /**
   * Records the current string first. Then, for each digraph at or after index, it replaces the
   * digraph and recurses from i + 1, right after the single replacement character. Every result is
   * therefore a distinct set of non-overlapping replacements. "Begruessung" yields "Begruessung",
   * "Begrüssung", "Begrüßung", "Begrueßung", in that order.
   */
  private static void generateCombinations(String current, List<String> results, int index, int replacementCount) {
    results.add(current);

    for (int i = index; i < current.length() - 1; i++) {
      String substring = current.substring(i, i + 2);
      // Matching ignores case, but the targets are lowercase letters, so "AE" also becomes "ä".
      String replacement = digraphEquivalents.get(substring.toLowerCase(Locale.ROOT));
      if (replacement != null) {
        String newString = current.substring(0, i) + replacement + current.substring(i + 2);
        // Limits a single string to six replacements. Without this cap, the number of results
        // doubles with every further digraph.
        if (replacementCount <= 5)
          generateCombinations(newString, results, i + 1, replacementCount + 1);
      }
    }
  }

  /**
   * Replacement must be non-empty, because substring(1) throws on "".
   */
  private static boolean findSpellcheckerAcceptedCase(String replacement, TreeSupport support) {
    // Taken only when everything after the first character is lowercase; that form is checked as
    // it stands. Otherwise the lowercase and the capitalized forms are tried, and each needs a
    // tagger reading as well as spellchecker acceptance.
    if (!StringTools.isNotAllLowercase(replacement.substring(1))) {
      return support.isAcceptedBySpellchecker(replacement);
    }

    String lower = replacement.toLowerCase(Locale.ROOT);
    String capitalized = StringTools.uppercaseFirstChar(lower);
    return (support.tagToken(lower).hasPos(".*") && support.isAcceptedBySpellchecker(lower)) ||
      (support.tagToken(capitalized).hasPos(".*") && support.isAcceptedBySpellchecker(capitalized));
  }
  
  /**
   * Handles a standalone diaeresis "¨" glued to an untagged word with no space between them.
   * Before a word starting with a, u or o, it merges into that first letter. After a word ending
   * in one of them, it merges into that last letter. "¨uber" gives "über", and "Ma" + "¨" gives
   * "Mä".
   */
  private static NodePattern combiningCharacters() {
    Map<String, String> equivalents = Map.of("a", "ä", "u", "ü", "o", "ö");
    return N.form("¨").andOr(
      N.directlyBefore(N.noSpaceBefore().form("[auo].+").noPos()).and((node, match) ->
        {
          String nextForm = node.nextNode().form();
          // The first character is always a, u or o, as required by the form pattern above.
          String replacement = equivalents.get(nextForm.substring(0, 1)) + nextForm.substring(1);
          return match.withCorrector(NodeCorrector.replaceNodes(node, node.nextNode(), replacement));
        }
      ),
      N.directlyAfter(N.noSpaceAfter().form(".+[auo]").noPos()).and((node, match) ->
        {
          String prevForm = node.prevNode().form();
          // The last character is always a, u or o, as required by the form pattern above.
          String replacement = prevForm.substring(0, prevForm.length() - 1) + equivalents.get(prevForm.substring(prevForm.length() - 1));
          return match.withCorrector(NodeCorrector.replaceNodes(node.prevNode(), node, replacement));
        }
      )
    ).message("Möchten Sie einen Umlautbuchstaben verwenden?");
  }
}
