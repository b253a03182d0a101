/*
 * Builds the German spelling checks as tree-pattern rules. rules() returns the rule list, and most
 * entries wrap a NodePattern put together by the private factory methods below. These combine
 * dependency-tree conditions such as word form, lemma, part of speech, head relation and
 * dependents, then attach a corrector and a message, usually through typoReplacement or
 * typoRegexReplacement, which turn a matched node into "Meinten Sie …?" suggestions. Several
 * checks ask the tree's TreeSupport whether the spellchecker or the tagger knows a candidate
 * spelling before offering it, and return null to drop the match when it does not. Nodes marked
 * with markAs during matching are read back later in the same match through markedNodeMatches,
 * findMarkedNode or getMarkedNode.
 */
package ai.grazie.rules.de;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureRestriction;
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
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;
import org.jetbrains.annotations.Nullable;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_LIKE_NODE;
import static ai.grazie.rules.common.CommonPatterns.romanNumeral;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipForward;
import static ai.grazie.rules.de.Case.accDatPreposition;
import static ai.grazie.rules.de.Case.datPreposition;
import static ai.grazie.rules.de.GermanTreePatterns.closingQuotation;
import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.GermanTreePatterns.firstInPhraseAfterCommasOrConj;
import static ai.grazie.rules.de.GermanTreePatterns.nonLatinLetterWord;
import static ai.grazie.rules.de.GermanTreePatterns.openingQuotation;
import static ai.grazie.rules.de.SemanticRules.timeUnit;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Has no instance state: every member is static. The package-private patterns declared here, such
 * as to, lehr, secondPlRoot and numbers, can be reused by other classes of the package.
 */
class SpellingRules {
  /**
   * Message for replacing the digraphs ae, oe, ue and ss with ä, ö, ü and ß; digraphNormalization
   * uses the same wording for its message.
   */
  private static final String DIGRAPH_NORMALIZATION_MSG = "Vermeiden Sie Ersetzungen für ä, ö, ü oder ß";
  /**
   * Matches the English form "to"; toZuInfinitive reports it when it stands directly before the
   * infinitive it marks and suggests "zu".
   */
  static final NodePattern to = N.form("to");
  static final NodePattern zu = N.form("zu");
  /**
   * Message for suggestions that either add an apostrophe to a fused "es" or spell it out;
   * contractionEs attaches the same wording to its pattern.
   */
  private static final String USE_OF_CONVENTIONAL_FORM_MSG = "Möchten Sie eine konventionelle Form der Standardsprache verwenden?";
  /**
   * Matches mirs, dirs, euchs and sichs, a pronoun with a fused "s". contractionEs accepts these
   * only when the pronoun is an object or indirect object.
   */
  static final NodePattern reflexiveProEndsWithEs = N.form("([md]ir|euch|sich)s");
  /**
   * Matches lehr, lehre and lehren. wrongLetter rewrites them to leer… when they act as a copula
   * predicate, an adjective or number modifier, or a root with an auxiliary right before a noun.
   */
  static final NodePattern lehr = N.form("lehr(en?)?");
  /**
   * A root that stands directly before a noun, has an aux dependent and has no obj dependent;
   * wrongLetter uses it for the lehr/leer confusion.
   */
  static final NodePattern beforeNounHasAux = NodePattern.ROOT.directlyBefore(WordSeparation.noun)
    .withDependent("aux").noDependents("obj");

  /**
   * Assembles the rules in a fixed order. Each Rule.PatternRule gets an id, a title, a
   * description, its pattern and one or more examples. PROPER_NAMES and MULTI_WORD are also set to
   * ignore crazy parses.
   */
  static List<Rule> rules() {
    // List.of yields an unmodifiable list. MULTI_WORD starts from MultiWordSpelling's default skip
    // list and adds German forms whose typo fixes are skipped, one of them case-sensitive. It then
    // excludes matches on Cappuccio labelled as a person, on "au pair", on "Apple Daily", on
    // pod(s), on Macs, Phone, Watches or macros, and on "einmal" followed by "in", "ein" or
    // "eine".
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
      
      new DigraphNormalization(),
      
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
   * Flags a Greek β typed where ß belongs. The ß spelling is tried first. If the spellchecker
   * rejects it, the ss spelling is tried, and if that fails as well the node is not reported. When
   * the ß spelling is accepted but the word is written in capitals, SS is offered instead and must
   * also pass the spellchecker. Example: "auβer" becomes "außer", with a message ending in „ß“,
   * provided the spellchecker accepts "außer".
   */
  private static NodePattern eszettVsBeta() {
    // At least one uppercase letter, then β, then only uppercase letters. It decides whether an
    // accepted ß form is switched to SS.
    NodePattern upperCaseWithBeta = N.formCaseSensitive("\\p{Lu}+β\\p{Lu}*");
    // In Java regex, \w covers only ASCII word characters unless Unicode mode is on, so umlauts
    // and ß are listed explicitly. The token must have no tagger reading, and β is passed as a
    // substring hint.
    return N.form("[ÄÜÖäüöß\\w]+β[ÄÜÖäüößβ\\w]*").withSubstringHint("β").noPos().and((node, match) -> {
      // Every β is replaced, so a word with two β gets two ß.
      String replacement = node.form().replaceAll("β", "ß");
      String message = "Der griechische Buchstabe „β“ anstelle von ";
      // Fallback for words where β stood for ss. The message is extended with the letters that are
      // actually suggested.
      if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
        replacement = node.form().replaceAll("β", "ss");
        message += "„ss“";
        if (!node.tree().treeSupport().isAcceptedBySpellchecker(replacement)) {
          // Neither spelling is a known word, so returning null drops the match instead of
          // reporting it without a usable fix.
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
      // Registers the single replacement, marks it batch-capable under the key eszettVsBeta and
      // enables auto-fix. The message now names whichever of ß, ss or SS was chosen.
      return match.withCorrector(NodeCorrector.replace(node, replacement).batchCapable("eszettVsBeta")).enableAutoFix().withMessage(message);
    });
  }

  /**
   * Combines context-dependent name corrections (multiWord) with corrections that look mainly at
   * one token (singleWord). Most branches first pick a wrong form by regex or exact form. They
   * then require a syntactic context, such as a head noun or a neighbouring word, before handing
   * the node to typoReplacement, typoRegexReplacement or a custom corrector.
   */
  private static NodePattern properNames() {
    // Kantor becomes Cantor after Mathematiker(s), or before Medaille with punctuation skipped.
    // kantorsche… is corrected only when it modifies words such as Antinomie, Menge or …funktion.
    // The regex is case-insensitive, so "Kantorsche" turns into "Cantorsche", and the
    // capitalization step keeps the capital C. The Leibnitz, Lentz and Russel branches follow the
    // same scheme, each with its own context.
    NodePattern famousScientists = or(
        or(
          N.lemma("kantor").andOr(N.directlyAfter(N.form("mathematikers?")), N.directlyBefore(skipForward(PUNCT, N.lemma("medaille")))),
          N.form("kantorsche[mnsr]?").withHead("amod", N.lemma("antinomie|diagonal(verfahren|argument)|diskontinuum|.*funktion|menge(nlehre)?|paradoxie"))
        ).and(typoRegexReplacement("k(.+)", "C$1")),
        N.form("leibnitz").andOr(N.directlyAfter(N.form("philosoph(en)?")), N.directlyBefore(skipForward(PUNCT, N.lemma(".*keks")))).and(typoReplacement("Leibniz")),
        N.form("leibnitzsche[mnsr]?").and(typoRegexReplacement("leibnitzsch(.+)", "Leibnizsch$1")),
        N.form("lentz").withHead("nmod", N.lemma("regel|gesetz")).and(typoReplacement("Lenz")),
        N.form("lentz['`´’]?sche[mnsr]?").withHead("amod", N.lemma("regel|gesetz")).and(typoRegexReplacement("lent(.+)", "Len$1")),
        N.form("ru(sell|ssel)sche[mnsr]?").withHead("amod", N.form("antinomie|paradoxon|analyse|typ(hierachie|entheorie)|klasse")).and(typoRegexReplacement("russ?ell?(.+)", "Russell$1"))
    );
    // Place-name fixes. Mühlheim before "/ Ruhr" becomes Mülheim. Rothenburg with the appositive
    // Wümme becomes Rotenburg. Lybien, Lybier and similar forms become Liby…. Meissener, outside
    // the Swiss variant and when it is not an adjective modifier, gets ß. West or Ost followed by
    // Berlin(s) is rejoined.
    NodePattern toponyms = or(
            N.inFormSequence(0, "mühlheim", "/", "ruhr")
        .and(typoReplacement("Mülheim")),
            N.form("rothenburg").withDependent("appos", N.form("wümme")).and(typoReplacement("Rotenburg")),
            N.form("Lybi(ens?|sch(e[rnms]?)?|er([sn]|in(nen)?)?)").and(typoRegexReplacement("Lybi(.*)", "Liby$1")),
            N.form("Meissenern?").andNot(GermanParameters.VARIANT.withValue("CH")).noHeadRelation("amod").and(typoRegexReplacement("Meissener(.*)", "Meißener$1")),
            N.inFormSequence(0, "West|Ost", "Berlins?").and((node, match) -> {
              // Two spellings are built from the same two tokens: "Ost Berlins" gives
              // "Ost-Berlins" here, and "Ostberlins" on the next line, where the second part is
              // lowercased.
              String withHyphen = node.form() + "-" + node.neighbor(1).form();
              String jointSpelling = node.form() + node.neighbor(1).lowForm();
              // The joined form is listed first and is the only one named in the message. Both
              // replace the span from this node through its neighbour.
              return match
                .withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), jointSpelling, withHyphen))
                .withMessage("Meinten Sie „" + jointSpelling + "“?");
            })
    );
    // The anchor is the second token (index 1). It is rewritten by regex to "Emmanuel Macron" plus
    // any suffix it had, and the preceding "Manuel" token is replaced with an empty string, so
    // only one name remains.
    NodePattern politicians = N.inFormSequence(1, "Manuel", "macrons?").message("Meinten Sie „Emmanuel Macron“?")
                                .correct(NodeCorrector.regexReplace("macron(.*)", "Emmanuel Macron$1").join(NodeCorrector.replace(NodePointer.neighbor(-1), "")));
    // Same two-token scheme: the Loren(s) token becomes "Sophia Loren" plus its suffix, and the
    // preceding Sofia is emptied.
    NodePattern artists = N.inFormSequence(1, "Sofia", "Lorens?").message("Meinten Sie „Sophia Loren“?")
                                .correct(NodeCorrector.regexReplace("Loren(.*)", "Sophia Loren$1").join(NodeCorrector.replace(NodePointer.neighbor(-1), "")));

    // The anchor is the first token, which the regex allows as unity, uniti, junity or juniti. It
    // and the following "Media" are replaced together by the single word "Unitymedia".
    NodePattern companies = N.inFormSequence(0, "J?unit[iy]", "Media").message("Meinten Sie „Unitymedia“?")
                          .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "Unitymedia"));
    
    // Both patterns come ready-made from ProperNames; only the German messages are attached here.
    NodePattern fritzbox = ProperNames.fixFritzProducts.message("Die Produkte der Marke FRITZ! werden mit einem Ausrufezeichen geschrieben");
    NodePattern openAi =
      ProperNames.openAI.message("Meinen Sie das Unternehmen „OpenAI“?");
    
    // Multi-token and context-bound fixes; singleWord is placed after them in the final or.
    NodePattern multiWord = or(famousScientists, toponyms, politicians, artists, companies, fritzbox, openAi);

    // Single-token fixes. File-format names such as html or css are uppercased only when the
    // token, possibly through a conjunct, has a nominal relation and is not next to a slash, so
    // "text/html" stays as it is. Style-sheet languages such as sass or less that are conjoined
    // with such a format are capitalized. Feldherrenhalle and markdown spellings get fixed forms.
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
                // Joins "i", a hyphen and pod/pad into one word. For "i-Pads", neighbor(2) is
                // "Pads", its lowercase form without the first letter is "ads", and the result
                // "iPads" replaces all three nodes.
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
                      // Both markers come from optional branches, so either of them may be null.
                      Node article = match.findMarkedNode("Article");
                      Node headOfCompound = match.findMarkedNode("HeadOfCompound");
                      // Cuts "sprache" or "Sprache" from the end of the token: "Englischsprache"
                      // yields "Englisch", and "Englischesprache" yields "Englische".
                      String firstPart = node.form().replaceAll("(.+)[Ss]prache", "$1");
                      // A stem ending in sch is already the language noun ("Englisch"). Any other
                      // stem is an inflected adjective, so it is lowercased and followed by "
                      // Sprache", as in "englische Sprache".
                      String replacement = firstPart.endsWith("sch") ? firstPart : StringTools.lowercaseFirstChar(firstPart) + " Sprache";
                      // rawReplace works on the token's text range, so the whole token is
                      // replaced.
                      NodeCorrector toNounOrNounPhrase = NodeCorrector.rawReplace(node.textRange(), replacement);
                      // When the token is the compound part of the noun right after it, the joined
                      // word is offered instead, but only if the tagger gives it a noun reading.
                      // "Deutschsprache Kurs" is checked as "Deutschkurs"; without a noun reading
                      // nothing is reported.
                      if (headOfCompound != null) {
                        String possibleCompound = firstPart + headOfCompound.lowForm();
                        if (!node.tree().treeSupport().tagToken(possibleCompound).hasPos("SUB.*")) {
                          return null;
                        }
                        // The compound corrector replaces the span from this token through the
                        // head noun.
                        match = match
                                .withCorrector(NodeCorrector.replaceNodes(node, headOfCompound, possibleCompound));
                      } else if (article != null && firstPart.endsWith("sch")) {
                        match = match.withCorrector(toNounOrNounPhrase.join(NodeCorrector.removeNode(article)));
                      } else {
                        // In every other case only the token itself is replaced, and an article
                        // stays.
                        match = match.withCorrector(toNounOrNounPhrase);
                      }
                      return match.withMessage("Meinten Sie „" + replacement + "“?");
                    }));
    return or(multiWord, singleWord);
  }

  /**
   * Maps each digraph to its single letter for generateCombinations. The keys are lowercase, so
   * lookups lowercase the two characters first, and the inserted letter is always lowercase.
   */
  private static final Map<String, String> digraphEquivalents = Map.of("ss", "ß", "ae", "ä", "ue", "ü", "oe", "ö");

  /**
   * Returns the input first, followed by every spelling that results from replacing some of its
   * digraphs, in the order the recursion produces them. Example: "Fuesse" gives [Fuesse, Füsse,
   * Füße, Fueße].
   */
  static List<String> generateCombinations(String input) {
    List<String> results = new ArrayList<>();
    generateCombinations(input, results, 0, 0);
    return results;
  }

  /**
   * Adds current, then replaces each digraph at or after index and recurses from i + 1, the
   * position just after the new single letter, so earlier positions are never revisited. The loop
   * reads the current, already shortened string, so i refers to positions in that string and not
   * in the original input.
   */
  private static void generateCombinations(String current, List<String> results, int index, int replacementCount) {
    results.add(current);

    for (int i = index; i < current.length() - 1; i++) {
      String substring = current.substring(i, i + 2);
      String replacement = digraphEquivalents.get(substring.toLowerCase(Locale.ROOT));
      if (replacement != null) {
        String newString = current.substring(0, i) + replacement + current.substring(i + 2);
        // Depth guard: a call whose count has reached 6 still adds its string but makes no further
        // replacements. No result therefore holds more than six replacements, which bounds a list
        // that would otherwise grow exponentially with the number of digraphs.
        if (replacementCount <= 5)
          generateCombinations(newString, results, i + 1, replacementCount + 1);
      }
    }
  }

  /**
   * Tells whether a candidate is a known word, allowing for letter case. When everything after the
   * first letter is lowercase, the candidate is checked as it is. Otherwise, for example "MÜSSEN",
   * both "müssen" and "Müssen" are tried, and each must have some tagger reading as well as pass
   * the spellchecker.
   */
  private static boolean findSpellcheckerAcceptedCase(String replacement, TreeSupport support) {
    // isNotAllLowercase is negated, so this branch is taken when the tail is all lowercase.
    if (!StringTools.isNotAllLowercase(replacement.substring(1))) {
      return support.isAcceptedBySpellchecker(replacement);
    }

    String lower = replacement.toLowerCase(Locale.ROOT);
    String capitalized = StringTools.uppercaseFirstChar(lower);
    return (support.tagToken(lower).hasPos(".*") && support.isAcceptedBySpellchecker(lower)) ||
      (support.tagToken(capitalized).hasPos(".*") && support.isAcceptedBySpellchecker(capitalized));
  }
  
  /**
   * Handles a separate diaeresis token "¨" that touches an untagged word. Before a word starting
   * with a, u or o, the two tokens merge into the umlaut form. After a word ending in one of those
   * letters, that last letter is converted instead. Example: "¨" + "uber" becomes "über", and
   * "zuru" + "¨" becomes "zurü".
   */
  private static NodePattern combiningCharacters() {
    Map<String, String> equivalents = Map.of("a", "ä", "u", "ü", "o", "ö");
    return N.form("¨").andOr(
      N.directlyBefore(N.noSpaceBefore().form("[auo].+").noPos()).and((node, match) ->
        {
          String nextForm = node.nextNode().form();
          // Only the first letter is swapped through the map and the rest is kept: "uber" gives
          // "ü" + "ber".
          String replacement = equivalents.get(nextForm.substring(0, 1)) + nextForm.substring(1);
          // Replaces the diaeresis and the following token as one span, so the pair without a
          // space between becomes a single word.
          return match.withCorrector(NodeCorrector.replaceNodes(node, node.nextNode(), replacement));
        }
      ),
      N.directlyAfter(N.noSpaceAfter().form(".+[auo]").noPos()).and((node, match) ->
        {
          String prevForm = node.prevNode().form();
          // Mirror case: the last letter of the previous token is converted, and the span from
          // that token through the diaeresis is replaced.
          String replacement = prevForm.substring(0, prevForm.length() - 1) + equivalents.get(prevForm.substring(prevForm.length() - 1));
          return match.withCorrector(NodeCorrector.replaceNodes(node.prevNode(), node, replacement));
        }
      )
    ).message("Möchten Sie einen Umlautbuchstaben verwenden?");
  }

  /**
   * Suggests ä, ö, ü or ß for the digraphs ae, oe, ue or ss in words the spellchecker rejects. It
   * chooses among the generated combinations and keeps ss where the text is Swiss.
   */
  private static NodePattern digraphNormalization() {
    // Candidates contain ae, oe or ue, or contain ss outside the Swiss variant. They must be
    // untagged, be exactly "Spass", or be a capitalized first token tagged only as a proper name.
    // Sass, daemon words and the "zu Ende" pattern are excluded. Named entities pass only with a
    // determiner, in full capitals or outside nominal relations. Tokens glued to a hyphen and
    // tokens before "einander" are skipped.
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

                  // A word the spellchecker already accepts is left alone.
                  if (support.isAcceptedBySpellchecker(form)) return null;

                  // A usable candidate differs from the input beyond letter case. It must either
                  // have a capital after its first letter, in which case
                  // findSpellcheckerAcceptedCase does the tagger check, or have some tagger
                  // reading as written.
                  Function<String, Boolean> isPossiblyCombination = r ->
                    !r.equalsIgnoreCase(form) &&
                    (StringTools.isNotAllLowercase(r.substring(1)) || support.tagToken(r).hasPos(".*"));
                  // Shorter strings have more digraphs replaced, so they come first, and the
                  // stable sort keeps generation order among equal lengths. Only the first four
                  // candidates reach the spellchecker, which caps the number of lookups, and the
                  // first accepted one wins.
                  String replacement = generateCombinations(form).stream()
                    .filter(isPossiblyCombination::apply)
                    .sorted(Comparator.comparingInt(String::length))
                    .limit(4).filter(r -> findSpellcheckerAcceptedCase(r, support))
                    .findFirst().orElse(null);

                  if (replacement == null) return null;
                  // The language variant set for the tree; it may be empty when none was given.
                  String variant = GermanParameters.VARIANT.getValue(node.tree());
                  // An unset variant counts as Swiss when the whole text contains no ß, so a text
                  // that already uses ß gets ß in its suggestions.
                  var isPossiblySwiss = variant.equals("CH") || variant.isEmpty() && !node.tree().fullText().contains("ß");
                  // In Swiss text every ß in the result goes back to ss: "Fuesse" is first fixed
                  // to "Füße" and then written as "Füsse".
                  replacement = isPossiblySwiss ? replacement.replaceAll("ß", "ss") : replacement;
                  // Happens when the only change was ss → ß and that change was reverted, as with
                  // "Spass" in Swiss text; nothing is left to suggest.
                  if (replacement.equals(form)) return null;
                  // The fix is batch-capable under the key digraphNormalization and auto-fixable,
                  // as in eszettVsBeta.
                  return match.withCorrector(NodeCorrector.replace(node, replacement)
                                               .batchCapable("digraphNormalization"))
                    .withMessage("Vermeiden Sie Ersetzungen für ä, ö, ü oder ß").enableAutoFix();
                }));
  }

  /**
   * Offers each given string as a replacement for the whole token, in the order given, and names
   * them all in one message. typoReplacement("kam", "kann") gives two correctors and "Meinten Sie
   * „kam“ oder „kann“?". Unlike typoRegexReplacement, the strings are used verbatim and their
   * letter case is not adjusted.
   */
  static NodePattern typoReplacement(String... replacements) {
    return NodePattern.custom((node, match) -> {
      String message = "";
      List<NodeCorrector> correctors = new ArrayList<>();
      // The first replacement opens the message, and each further one adds " oder „…“".
      for (var replacement : replacements) {
        correctors.add(NodeCorrector.replace(node, replacement));
        message += message.isEmpty() ? "Meinten Sie „" + replacement + "“" : " oder „" + replacement + "“";
      }
      // The question mark is appended once, after the loop.
      return match.withCorrectors(correctors).withMessage(message + "?");
    });
  }

  /**
   * Applies only when the token is not already capitalized; "sass" becomes "Sass", with a message
   * saying it is written with a capital.
   */
  private static NodePattern ensureCapitalized() {
    return NodePattern.not(CommonPatterns.capitalized).and((node, match) -> {
      String replacement = StringTools.uppercaseFirstChar(node.lowForm());
      return match.withCorrector(NodeCorrector.replace(node, replacement))
        .withMessage("„" + replacement + "“ wird großgeschrieben");
    });
  }

  /**
   * Applies only when the token is not already all uppercase. Locale.ROOT keeps the result
   * independent of the default locale, so "css" always becomes "CSS".
   */
  private static NodePattern ensureUppercase() {
    return NodePattern.not(CommonPatterns.upperCase).and((node, match) -> {
      String replacement = node.form().toUpperCase(Locale.ROOT);
      return match.withCorrector(NodeCorrector.replace(node, replacement))
        .withMessage("„" + replacement + "“ wird in Großbuchstaben geschrieben");
    });
  }
  /**
   * A token that heads flat dependents or stands right before a proper noun, as a title before a
   * name does. It is used for "her" → "herr" and "freu" → "frau".
   */
  private final static NodePattern looksLikeNameTitle = NodePattern.or(NodePattern.N.withDependent("flat.*"),
                                                                       NodePattern.N.directlyBefore(NodePattern.N.pos("EIG.*")));
  /**
   * A token with determiner, adjective or nominal modifiers, so one used as a noun. It lets "lieb"
   * become "leib" and "sich" become "sicht", and it blocks nothing else.
   */
  final static NodePattern withNominalDependents = NodePattern.N.withDependent("det.*|[an]mod");
  /**
   * Second-person plural subject shapes: "ihr" with trailing non-letters, a node with an "ihr"
   * dependent of any relation, "du" with a conjunct, or a node whose conjunct is "du", as in "er
   * und du".
   */
  private final static NodePattern secondPlSubj = NodePattern.or(NodePattern.N.form("ihr[^\\p{L}]*"),
                                                                 NodePattern.N.withDependent(".*", NodePattern.N.form("ihr")),
                                                                 NodePattern.N.form("du").withDependent("conj"),
                                                                 NodePattern.N.withDependent("conj", NodePattern.N.form("du")));

  /**
   * A clause whose subject is such a plural form. It can also be a root, or a node whose head has
   * such a subject or is a subject-less second-person plural verb, as long as it has no nsubj of
   * its own. The "lauft", "schriebt" and seid/seit checks use it to recognise when the -t or -d
   * form is the correct plural.
   */
  final static NodePattern secondPlRoot =
    NodePattern.or(NodePattern.N.withDependent("nsubj.*", secondPlSubj),
                   NodePattern.or(NodePattern.ROOT,
                                  NodePattern.N.withHead(NodePattern.or(NodePattern.N.withDependent("nsubj.*", secondPlSubj),
                                                                        NodePattern.N.noDependents("nsubj.*").pos("VER:2:PLU.*"))))
                     .noDependents("nsubj"));

  /**
   * Fixes single versus double consonants and similar slips by context, among them genant/genannt,
   * liest, sol/soll, wesen/wessen, Waage, Koma, den/denn, wen/wenn, bis, Herren, lassen, man,
   * kam/kann and Herr.
   */
  private static NodePattern geminateIssues() {
    // the node's agreement set (relaxed) shows a government or agreement problem
    var hasAgreementIssue = NodePattern.custom(node -> {
      // The relaxed agreement set may be null, which counts as no issue.
      AgreementSet set = AgreementSet.createRelaxed(node);
      return set != null && (set.hasGovernmentIssue() || set.hasAgreementIssue());
    });
    // The den/denn pair is decided in both directions. "den" becomes "denn" in "es sei den …",
    // when it opens the sentence before an article, in an adverb, conjunction or case role, as a
    // dependent-less word whose head already has a different object, or after a wh-question verb
    // and pronoun. "denn" becomes "den" as an object under a transitive verb without another
    // object, as an agreeing determiner, or at the start of a phrase before a transitive verb.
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
   * Finds a verb, conjunction, wh-word or pronoun with a fused "s" standing for "es", such as
   * "gehts", "wies" or "mirs". It offers the apostrophe form and the full form.
   */
  private static NodePattern contractionEs() {
    // Nodes that already have "das" or "es" as subject or expletive. Excluding them keeps a
    // trailing s from being read as a second "es".
    var noNsubjDasOrEs = NodePattern.N.withDependent("nsubj|expl", NodePattern.N.form("(da|e)s"));
    // English words are skipped except mags, weils, wars, machs and sags. A clause head must be
    // untagged both as written and in lowercase. It must also lack either a subject or an object
    // other than uns/euch. A first-person singular subject is marked Ich, and a question mark is
    // marked QuestionMark. Quoted words, forms ending in ss and nodes with adjective or determiner
    // dependents are skipped.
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
          // Drops the final s from the lowercase form: "Gehts" gives "geht".
          var word = node.lowForm().substring(0, node.form().length() - 1);

          // Without a wh-word, the stem must be a known verb, adverb, conjunction or reflexive
          // pronoun; otherwise nothing is reported.
          if (match.findMarkedNode("WhWord") == null && !support.tagToken(word).hasPos("(VER|ADV|KON|PRO:REF).*"))
            return null;
          // First-person candidate: "machs" with "ich" as subject is tested as "mache".
          var possibleVerbFirstSg = word + "e";
          // In a question, "gibs" turns into "gibt" and not into the imperative "gib".
          var gibInInterrogativeSentence = word.equals("gib") && questionMark != null;
          // A stem ending in et with a subjunctive-I reading loses that e: "gehet" becomes "geht".
          if (word.endsWith("et") && support.tagToken(word).hasPos(".*KJ1.*")) word = word.replaceFirst("(.+)et", "$1t");
          // Uses the first-person form when "ich" is the subject and the tagger confirms the form,
          // or for any stem containing "wär", so "wärs" gives "wäre". In a question "gib" gives
          // "gibt", and otherwise the stem itself is used.
          var verbForm =
            ich != null && support.tagToken(possibleVerbFirstSg).hasPos("VER:1:SIN.*") || word.contains("wär") ?
              possibleVerbFirstSg :
              gibInInterrogativeSentence ? "gibt" :
                word;
          // a reflexive pronoun keeps "es" after it, verbs get it appended
          var toFullForm = support.tagToken(word).hasPos("PRO:REF.*") ? ("es " + verbForm) : (verbForm + " es");
          // Uses the typographic apostrophe ’: "gehts" → "geht’s", and an interrogative "gibs" →
          // "gibt’s".
          var toContractedForm =  gibInInterrogativeSentence ? "gibt’s" : word + "’s";
          // The apostrophe form is registered first and the full form second.
          return match.withCorrector(
            NodeCorrector.replace(node, toContractedForm)).withCorrector(
            NodeCorrector.replace(node, toFullForm));
        }).message("Möchten Sie eine konventionelle Form der Standardsprache verwenden?");
  }

  /**
   * Compiles the regex once, when the pattern is built, and applies it case-insensitively to the
   * token form on each match. If the token starts with a capital, the result is lowercased and its
   * first letter raised. So "Lybien" with "Lybi(.*)" → "Liby$1" becomes "Libyen", and a capital
   * survives even when the template starts in lowercase.
   */
  static NodePattern typoRegexReplacement(String regexp, String replacementRegexp) {
    var pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
    return NodePattern.custom((node, match) -> {
      var text = node.form();
      String replacement = pattern.matcher(text).replaceAll(replacementRegexp);
      // Lowercasing the whole result also removes any inner capitals, so only its first letter
      // stays upper.
      if (CommonPatterns.capitalized.matches(node)) replacement = StringTools.uppercaseFirstChar(replacement.toLowerCase(Locale.ROOT));
      return match.withCorrector(NodeCorrector.replace(node, replacement))
        .withMessage("Meinten Sie „" + replacement + "“?");
    });
  }

  /**
   * Confusions between a plain vowel and an umlaut, in both directions, each guarded by a
   * syntactic context. Among them are spat/spät, während/wehren, schon/schön, nahe/Nähe,
   * gewöhnt/gewohnt, Hohle/Höhle, lauft/läuft, Möhre, Lösung, schwül, bewähren and fur/für.
   */
  private static NodePattern umlautIssues() {
    // Nouns that "schwül" describes. "schwul" is changed only when it is predicated of, or
    // modifies, one of them.
    var schwuelSubst = NodePattern.N.lemma(".*(tag|nacht|morgen|abend|luft|wetter|hitze|duft|atmosphäre|pathos)");
    // Hohl… is handled both ways. As a nominal argument it gets the umlaut ("Hohle" → "Höhle"). As
    // a clause head without a copula it loses its h ("Hohlen" → "Holen"). Matches inside quotes
    // are skipped.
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

  /**
   * "wies" directly before a verb is split into "wie es".
   */
  private static NodePattern wiesWieEs() {
    return NodePattern.N.form("wies").directlyBefore(NodePattern.N.pos("VER:.*")).and(typoReplacement("wie es"));
  }

  /**
   * Confusions between "mir" and "mit", checked in both directions within one or.
   */
  private static NodePattern mirMit() {
    // another "mit" marked nearby: right after "es", or first in the phrase after commas or a conjunction
    NodePattern withMitNearby = or(
      N.directlyBefore(skipForward(N.form("es"), N.alreadyMarkedAs("Mit"))),
      N.directlyAfter(firstInPhraseAfterCommasOrConj.alreadyMarkedAs("Mit"))
    );

    // "mir" becomes "mit" as a case word, beside a dative sibling, after dem/den, before a dative
    // or genitive determiner when the head takes no accusative, or before "einrechnen". This does
    // not happen when it is the object of lassen or geben or of a verb with the particle mit.
    // "mit" becomes "mir" under a verb that may lack a dative, or under gefallen, when that verb
    // or its auxiliary stands right before it, with an optional "es" between, or right after it
    // when it opens the phrase.
    return
      or(N.form("mir").andOr(
           N.withHeadRelation("case"), //"mit mir", "ohne mir"
           N.withNextSibling(or(
               //"Zug fuhr mir vorbei", "die Erklärungen mir deutlich", "seine Begeisterung mir auffiel"
               N.withHeadRelation("iobj|obl")
                .noDependents("case")
                .withDependent("amod|det.*", N.pos(".*:DAT:.*")),
               //"gib es mir"
               N.pos("PRO:RIN:DAT.*"),
               // "Meinung der Befragten mir geteilt, "technischer Stand der Dinge mir fremd"
               N.withHeadRelation("amod|det.*").pos(".*:DAT:.*")
           )),
           N.directlyAfter(N.form("de[mn]")), //"wenn dem mir"
           // "wird die Wirkung mir gemacht"
           N.directlyBefore(N.withHeadRelation("det.*")
                             .onlyPos(".*:(DAT|GEN):.*"))
            .withHead(not(Case.mayHaveArg("A"))),
           // "mir einrechnen"
           N.directlyBefore(N.lemma("einrechnen"))
         )
           .andNot(N.withHead("i?obj", or(
             N.lemma("lassen|geben"),
             N.withDependent("compound:prt", N.form("mit"))
           )))
           .noDependents("case") //`noDep` is to filter out: "mir mit","für mir","ohne mir"
           .and(typoReplacement("mit")),
         // "mit" attached like a particle or object where "mir" was meant
         N.form("mit").markAs("Mit")
           .withHead("i?obj|advmod|compound:prt",
             or(Case.mayMissArgInContext("D"),
                Case.mayMissArgInContext("DRefl"),
                N.lemma("gefallen"))
               .noDependents("iobj", not(N.alreadyMarkedAs("Mit")))
               .andOr(
                 N.noDependents("aux").and(withMitNearby),
                 N.withDependent("aux", withMitNearby)))
           .and(typoReplacement("mir"))
      );
  }

  /**
   * Swaps "wie" and "wir", and also turns "wird" into "wir", according to the role the word plays
   * in the tree.
   */
  private static NodePattern wieWir() {
    // Contexts that call for "wir": subject of a full verb whose copula is not sind, war or waren;
    // an oblique introduced by wie or als; a word alone between quotation marks; or the dep of a
    // copula clause without a subject.
    var wirCondition = or(
      // "im Urlaub wir fröhlich"
      N.withHead("nsubj.*", N.pos("VER.*").noPos("VER:AUX.*").noDependents("cop", N.noForm("sind|ware?n"))),
      N.withHeadRelation("obl").withDependent("case", N.form("wie|als")),
      N.directlyBefore(closingQuotation).directlyAfter(openingQuotation),
      N.withHead("dep", N.withDependent("cop").noDependents("nsubj"))
    );

    // Contexts that call for "wie": a head with a copula, an adverb, marker or case role (also
    // through conjuncts), the word between "nach" and "vor", a head with a following temporal or
    // local adverb, or the subject of "besprochen" without an object.
    var wieCondition = or(
      N.withDependent("cop"),
      skipConjUp(N.withHeadRelation("advmod|mark|case")),
      N.inFormSequence(1, new String[]{"nach", ".*", "vor"}), //"nach wir", "nach allem wir"
      N.withDependent("advmod", N.pos("ADV:(TMP|LOK)").afterHead()),
      N.withHead("nsubj", N.form("besprochen").noDependents("obj").noDependents("ccomp", N.withDependent("mark")))
    );

    return or(
      // "wie" instead of "wir"
      wirCondition.form("wie|wird").and(typoReplacement("wir")),

      // "wir" instead of "wie"
      wieCondition.form("wir").and(typoReplacement("wie"))
    );
  }

  /**
   * Decides among seid, seit and sein by whether the clause has a second-person plural subject.
   */
  private static NodePattern seidSeinSeit() {
    // The copula or auxiliary of a secondPlRoot clause, or that clause head itself.
    NodePattern seidCondition = or(N.withHead("cop|aux.*", secondPlRoot), secondPlRoot);

    // In plural context "seit" becomes "seid". Elsewhere "seid", and "sein" directly before a
    // plural time unit such as "Tagen", become "seit", provided the node does not head a
    // subordinate or complement clause. Nodes with a dep dependent are excluded from both
    // branches.
    return or(
      seidCondition.form("seit").and(typoReplacement("seid")),
      not(seidCondition)
        .andNot(N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis"))
        .andOr(
          // "wir haben seid"
          N.form("seid"),

          // "vor ... ,sein Tagen",
          N.form("sein").directlyBefore(N.form("(sekund|minut|stund|tag|woch|monat|jahr(zent|hundert)?)en"))
        )
        .and(typoReplacement("seit"))
    )
      .noDependents("dep")
      ;
  }

  /**
   * Sylvester is corrected to Silvester, with a message naming either the pope or New Year's Eve.
   */
  private static NodePattern sylvesterSilvester() {
    // An appositive Roman numeral or "I." right after the head, as in a papal name.
    var withDependentRomanNum = N.withDependent("appos", or(romanNumeral, N.form("I.")).directlyAfterHead());

    // Matches Sylvester, Sylvesters, or Sylvester followed by four or more lowercase letters, such
    // as "Sylvesterabend". It then needs an event label, a determiner, a fitting subject, a
    // Bischof/Papst compound part, a Roman numeral, or a sein-clause with Neujahr or Weihnachten.
    // Parts of flat names or compounds are skipped. With "heilig" or a numeral the pope message is
    // used, and the regex Sy→Si turns "Sylvesterabend" into "Silvesterabend".
    return N.form("Sylvester(s|[a-z]{4,})?").andOr(
      N.label("EVENT"),
      N.withDependent("det"),
      N.withDependent("nsubj", N.lemma(".*(Tag|Feier|Fest|Tradition|Brauch|Jahreswechsel|Anlass|Nacht|Ereignis|Zeit|Party|Abend|Waldmann|Papst|Bischof)")),
      N.form("Sylvester[a-z]{4,}"),
      N.withDependent("compound", N.lemma("Bischof|Papst")),
      withDependentRomanNum,
      N.withHead(N.lemma("sein").withDependent(".*", N.form("Neujahr|Weihnachten")))
    )
    .noDependents("flat(:name)?|compound")
    .noHeadRelation("flat(:name)?|compound")
    .andOr(
      or(
        N.withDependent("amod", N.lemma("heilig")),
        withDependentRomanNum
      ).message("Meinten Sie den Papst „Silvester“?"),
      N.message("Meinten Sie die Feier am 31.\u00a0Dezember, „Silvester“?")
    )
    .correct(NodeCorrector.regexReplace("Sy(.*)", "Si$1"));
  }

  /**
   * Adjectives made from adverbs with -ig, such as bisherig, sofortig, jetzig, obig, jeweilig and
   * etwaig, are turned back into the adverb. jetzig, obig and jeweilig have fixed replacements
   * (jetzt, oben, jeweils), and the general branch strips "ig", so "bisherig" → "bisher". etwaig
   * may also get "eventuell" and sofortig "unmittelbar" through the optional branches.
   */
  private static NodePattern adjectiveToAdverb() {
    return N.form(
      "((bis|vor|seit)her|sofort|jetz|ob|jeweil|sonst|einst|etwa)ig" //bisherig, vorherig, sofortig, jetzig, ...
    ).
             message("Verwenden Sie ein Adverb, um Verben, Adjektive oder andere Adverbien näher zu bestimmen")
            .andOptionally(
               N.form("etwaig")
                  .correct(NodeCorrector.replace("eventuell")))
             .andOr(
               N.form("jetzig")
                .correct(NodeCorrector.replace("jetzt")),
               N.form("obig")
                .correct(NodeCorrector.replace("oben")),
               N.form("jeweilig")
                .correct(NodeCorrector.replace("jeweils")),
               N.correct(NodeCorrector.regexReplace("(.*)ig", "$1"))
            )
            .andOptionally(
              N.form("sofortig")
               .correct(NodeCorrector.replace("unmittelbar")));
  }

    /**
     * "wage" becomes "vage" when it modifies a noun or is the adverb of "erinnern".
     */
    private static NodePattern vW() {
        return N.form("wage")
                .andOr(N.withHead("advmod", N.lemma("erinnern")), //"nur .. wage erinnern" can't be wage
                        N.withHeadRelation("amod"))
                .and(typoReplacement("vage"));
    }

  /** --Various "ei"/"ie" spellings-- **/

    private static NodePattern eiIe() {
        // Confusions of ei and ie. Wien becomes Wein in wine contexts: after a glass or bottle, as
        // object of trinken or gießen, or with wine adjectives including regional -isch ones. Also
        // covered are Vertreib → Vertrieb with a determiner, schient → scheint, zu …schrieben →
        // …schreiben, schriebt → schreibt outside plural context, leibe → liebe, lieb → leib,
        // …scheißen → …schießen, Schieße → Scheiße and dien… → dein….
        return
            or(
                N.form("Wien").andOr(
                  N.directlyAfter(N.form("(halb)?(flasche|schoppen)|glas")),
                  N.withHead("obj", N.lemma("trinken|gießen")),
                  N.withDependent("amod", N.lemma("wei(ß|ss)|rot|sü(ß|ss)"
                    + "|lieblich|trocken|herb|spritzig|süffig|schwer"
                    + "|.*deutsch"
                    + "|(alt)?irisch" //both "irisch" and "altirisch"
                    + "|.*(alban|amhar|arab|aserbaidschan|bask|belarus|bengal|bulgar|chines|d(ä|ae)n|engl|estn|finn|franz(ö|oe)s|f(ä|ae)r(ö|oe)|galic|georg|griech|g(ä|ae)l|haitian|hebr(ä|ae)|holl(ä|ae)nd|indones|isl(ä|ae)nd|italien|japan|javan|jidd|katalan|kirgis|korean|kreol|kurd|lett|litau|luxembourg|malai|maltes|mazedon|mongol|niederl(ä|ae)nd|norweg|paschtun|pers|poln|portugies|rumän|russ|serb|singhales|slowak|slowen|span|tadschik|tamil|thail(ä|ae)nd|tschech|turkmen|t(ü|ue)rk|uigur|ukrain|ungar|vietnames|walis)"
                 + "isch"))
               ).and(typoReplacement("Wein")),
      
            //"Vertrieb" and its conjugations
            N.form("Vertreibe?")
              .withDependent("det(:poss)?").and(typoRegexReplacement(".+eib(e[ns]?|s)?", "Vertrieb$1")),
            N.form("schient")
             .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
             .withDependent("xcomp")
             .and(typoReplacement("scheint")),
            //schrieb/schrieben prefixes
            N.formSuffix("schrieben").andNot(N.formSuffix("geschrieben"))
              .withDependent("mark", N.form("zu").directlyBeforeHead())
              .and(typoRegexReplacement("(.*)schrieben", "$1schreiben")),
            // "die E-Mails ungeduldig schriebt"
            not(secondPlRoot).form("schriebt")
             .and(typoReplacement("schreibt")),
            // "einem hilfreich Schreiben beantworten"
            N.withDependent("case").withHeadRelation("obl").form("schrieben") //case OBL is rather a noun
              .and(typoReplacement("Schreiben")),
      
            //"leibe" -> "liebe"
            or(
                N.form("leibe[rmns]?").andOr(
                  N.withHeadRelation("amod"),
                  N.withDependent("flat", N.pos("EIG.*")))
                 ,
                N.form("leibe").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound").noDependents("case").noDependents("det(:poss)?",N.pos(".*DAT.*"))
                
            ) .and(typoRegexReplacement("([l])eibe(.*)", "$1iebe$2")),
            // "lieb" instead of "Leib"
            N.form("lieb")
             .andOr(
               withNominalDependents,
               N.withDependent("conj", N.pos("SUB:.*"))
             )
             .noDependents("cop")
             .and(typoReplacement("leib")),
      
            //"-scheißen" -> "-schießen" in compounds
            N.form("(bogen|elfmeter|penalty|sport|(eis)?stock|tor(e|wand))schei(ß|ss)ens?")
             .and(typoRegexReplacement("(.+)schei(ß|ss)en(s?)", "$1schie$2en$3")),
            //scheiß(en?|t) -> schieß(en?|t)
            N.form("scheiß(en?|t)")
              .andOr(
                N.withDependent("obl", N.form("pilze").withDependent("case", N.form("wie"))),
                N.withDependent("obj|nsubj", N.lemma("(eigen)?tor"))
              )
             .and(typoRegexReplacement("schei(.+)", "schie$1")),
            //Schieße -> Scheiße
            N.form("Schieße").withDependent("cop")
             .noDependents("det(:poss)?")
             .and(typoReplacement("Scheiße")),
            // "dien(en?)" -> "dein(en?)"
            N.form("dien(en?)?")
              .andOr(
                N.withHeadRelation("det.*|amod"),
                //"diene Wohl": the 1st is a HEAD (= not CHILD)
                N.withHead(N.pos("SUB:.*")).directlyBeforeHead(),
                //a word before a NOUN and after a VERB
                N.directlyBefore(N.pos("SUB:.*")).directlyAfter(N.pos("VER:.*"))
              )
              .and(typoRegexReplacement("die(.*)", "dei$1"))
    );
  }
 
    // "paar" right after a form of "ein" and before the time unit it depends on
    static final NodePattern paarIndeclinable = N.form("paar")
            .withHead(timeUnit)
            .beforeHead()
            .directlyAfter(
                    N.form("eine[mnsr]?")
                            .noDependents("case")
                            .andNot(N.directlyAfter(N.withHeadRelation("case")))
            );
 
    /**
     * Fixed expressions with one wrong word, such as aus dem Effeff, die Zeit verrinnt, am Herzen
     * liegen, aufs Tapet bringen, Pferde stehlen, das Fürchten lehren, an sich, auf dem Laufenden,
     * ökumenisch, ein paar, seit langem and das Abc.
     */
    private static NodePattern fixCollocations() {
        // Each branch anchors on the wrong word and requires the rest of the expression through
        // heads, dependents or inFormSequence, so the same word elsewhere is left alone. The
        // Herzen branch marks the noun and replaces the span from its an/am case word through the
        // noun with "am Herzen".
        return
            or(
                //Effeff
                N.form("ff").withDependent("case", N.form("aus"))
                             .withDependent("det", N.directlyBeforeHead())
                 .and(typoReplacement("Effeff")),
                //"die Zeit verrennt"
                N.form("verr?enn?t")
                 .withDependent("nsubj", N.form("zeit"))
                 .and(typoReplacement("verrinnt")),
                //"kein ... als" with a comparative
                N.inFormSequence(1, new String[]{"kein", ".+er", "als"})
                 .and(CommonPatterns.lowercasedHasPos("ADJ:PRD:KOM"))
                 .and(typoRegexReplacement("(.+)$", "$1er")),
                //"Dinge berieten mich Freude"
                N.form("berieten")
                  .withDependent("obj", N.form("freude"))
                  .and(typoReplacement("bereiten")),
                //"Gelegenheit macht Diebe"
                N.form("dieb").noDependents()
                    .withHead("obj", N.lemma("machen")
                                      .withDependent("nsubj", N.form("gelegenheit")))
                    .and(typoReplacement("Diebe")),
                //am/an Herzen
                N.form("Herze?")
                 .withOnlyDependents(N.withHeadRelation("case|det"))
                 .withHead("obl", N.lemma("liegen")).markAs("Herzen")
                 .withDependent("case",
                                N.form("a[nm]").correct(NodeCorrector.replaceNodes(
                                  NodePointer.anchor(),
                                  NodePointer.marked("Herzen"),
                                  "am Herzen")))
                 .message("Meinten Sie den Ausdruck „am Herzen liegen“?"),
                //"aufs Tapet bringen"
                N.inFormSequence(1, new String[]{"aufs", "Trapez"})
                 .withHead("obl", N.lemma("bringen"))
                 .and(typoReplacement("Tapet")),
                //"Pferde stehlen"
                N.form("pferd")
                 .noDependents("det(:poss)?")
                 .withHead("obj", N.lemma("stehlen"))
                 .and(typoReplacement("Pferde")),
                //"das Fürchten lehren"
                N.form("lernen")
                 .withDependent("obj", N.inFormSequence(1, new String[]{"das", "Fürchten"}))
                 .and(typoReplacement("lehren")),
                //"ans sich" -> "an sich"
                N.form("(an|hinter|über|unter|vor)s").directlyBefore(N.formCaseSensitive("s?ich"))
                 .and((token, match) -> {
                     // Drops the fused s: "übers" gives "über", so the two suggestions are "über
                     // sich" and "übers Ich", each replacing this token and the next.
                     var form = token.form().substring(0, token.form().length() - 1);
                     return match.withCorrector(NodeCorrector.replaceNodes(token, token.nextNode(), form + " sich"))
                                 .withCorrector(NodeCorrector.replaceNodes(token, token.nextNode(), token.form() + " Ich"))
                                 .withMessage("Meinten Sie „" + form + " sich“ oder „" + token.form() + " Ich“?");
                 }),
                //den/dem
                N.form("den")
                  .withHead("det",
                            N.inFormSequence(2, new String[]{"auf", "den", "laufenden"})
                             .withHead("obl", N.lemma("halten|bleiben")))
                  .and(typoReplacement("dem")),
                // "ökologischer Gottesdienst"
                N.lemma("(ökolog|ökonom)isch")
                 .withHead("amod", N.lemma(
                           "abendmahl|andacht|.*gebet|.*gottesdienst" +
                           "|kirche|kirchentag|konzil|pilgerweg|taufe" +
                           "|theologie|trauerfeier|trauung|vesper"))
                 .and(typoRegexReplacement("(ökolog|ökonom)(.+)", "ökumen$2")),
                // "einen paar Tage"
                N.form("eine[mnsr]?")
                            .directlyBefore(paarIndeclinable)
                            .and(typoReplacement("ein")),
                // "in den europäischen Landen"
                N.form("landen")
                            .withDependent("case", or(accDatPreposition, datPreposition))
                            .withDependent("amod")
                            .and(typoReplacement("Ländern")),
                // "seit lange" -> "seit langem"
                N.form("lange|längere|kurze")
                            .withDependent("case", N.form("seit").directlyBeforeHead())
                            .and(typoRegexReplacement("(.+)", "$1m")),
                //ABC, Abc
                N.formCaseSensitive("ABC").withDependent("det")
                            .and((token, match) ->
                                  match.withCorrector(NodeCorrector.rawReplace(token.startOffset(), token.endOffset(), "Abc")))
                            .message("Die Bezeichnung „Abc“ für das Alphabet wird nicht in Großbuchstaben geschrieben")
            );
    }
 
/** --Mis-shaped nouns-- **/
 
    private static NodePattern fixMisshapedNoun() {
        // Misformed nouns: a genitive -ungs noun after des, eines or similar is turned into a
        // feminine form with a matching determiner, Schild plurals are corrected with and without
        // r, and cut-off forms of Jahrhundert are completed.
        return or(
          //"des Ermittlungs" -> "der Ermittlung"
          N.form(".+ungs")
            .withDependent("det(:poss)?", N.form("(d|[mds]ein|ihr)es").markAs("Det"))
            .andNot(N.noSpaceAfter().directlyBefore(HYPHEN_LIKE_NODE))
            .and((node, match) -> {
                // Drops the genitive s: "Ermittlungs" gives "Ermittlung".
                var noun = node.form().substring(0, node.form().length() - 1);
                // Ensure that noun is feminine by tagger
    
                boolean hasNonFeminineReading = node.tree().treeSupport()
                    .tagToken(noun).posReadings()
                    .stream().anyMatch(x -> !x.contains("FEM"));
    
                // Any reading without FEM cancels the report. A noun with no readings at all
                // passes, since anyMatch over an empty stream is false.
                if (hasNonFeminineReading) return null;
                // The noun fix is joined with a regex on the marked determiner that swaps its es
                // ending for er, so "des Ermittlungs" becomes "der Ermittlung" and "meines"
                // becomes "meiner".
                return match
                    .withCorrector(NodeCorrector.replace(node, noun)
                                   .join(NodeCorrector.regexReplace(match.getMarkedNode("Det"), "(d|[mds]ein|ihr)es", "$1er")))
                    .withMessage("Das Substantiv „" + noun +"“ ist feminin");
            }),
            //Hinweisschilder, Namensschilder, Verkehrsschilder, -schildern
            N.form("(hinweis|namens|verkehrs|verbots|warn)schilden?")
             .and(typoRegexReplacement("(.+schilde)(n?)", "$1r$2")),
            N.form("(abfang|abwehr|schutz)schildern?")
             .and(typoRegexReplacement("(.+schilde)r(n?)", "$1$2")),
             
            // truncated forms of "Jahrhundert"
            N.form("jahrhunde?s?")
                 .andOr(
                   N.inFormSequence(3, new String[]{"(d|[mds]ein|ihr|unser|eue?r)es", "\\d\\d?", ".", ".+"})
                    .and(typoReplacement("Jahrhunderts")),
                   N.inFormSequence(2, new String[]{"(d|[mds]ein|ihr|unser|eue?r)es", "\\d\\d?", ".+"})
                      .and(typoReplacement("Jahrhunderts")),
                   typoReplacement("Jahrhundert")
                 )
        );
    }
 
/** --Mis-shaped participles-- **/
 
    private static NodePattern fixMisshapedPtcp() {
        // Participles with the wrong ending: an untagged clause head with a haben, werden or sein
        // auxiliary is switched between -en and -t when the tagger knows the other form as a
        // predicative past participle. "gekaufen" is offered as "gekauft" only if "gekauft" has
        // such a reading, and "geschriebt" as "geschrieben" likewise.
        return N.noPos()
                .andNot(CommonPatterns.lowercasedHasPos(".*"))
                .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
                .withDependent("aux", N.lemma("haben|werden|sein"))
                .andOr(
                        N.form(".+en")
                                .and(node ->
                                             node.tree().treeSupport().tagToken(
                                                     node.form().replaceAll("(.+)en", "$1t")
                                             ).hasPos(".*PA2:PRD.*")
                                )
                                .and(typoRegexReplacement("(.+)en", "$1t")),
                        N.form(".+t")
                                .and(node ->
                                             node.tree().treeSupport().tagToken(
                                                     node.form().replaceAll("(.+)t", "$1en")
                                             ).hasPos(".*PA2:PRD.*")
                                )
                                .and(typoRegexReplacement("(.+)t", "$1en"))
                );
    }
 
    /**
     * "all" used where the declined determiner "alle" is needed
     */
    private static NodePattern fixMisshapedDet() {
        // Three contexts: the determiner of a subject or object noun that has no other determiner,
        // a bare subject or object without dependents, and an oblique whose only dependent is a
        // non-fused accusative preposition. An untagged English word right after "all" blocks the
        // report.
        return N.form("all").markAs("All")
                .andOr(
                  N.withHead("det", N.pos("SUB.*").withHeadRelation("obj|nsubj(:pass)?").noDependents("det", not(N.alreadyMarkedAs("All")))),
                  N.withHeadRelation("nsubj|obj").noDependents(),
                  //"Wärme ist zudem vom Typ A-AB0 und kann damit Patienten aller Blutgruppen übergeben werden."
                  N.withHeadRelation("obl").withDependent("case", Case.accPreposition.andNot(AdjDeclination.anyFusedPreposition))
                   .withOnlyDependents(N.withHeadRelation("case"))
                )
                .andNot(N.directlyBefore(englishWord.noPos()))
                .and(typoReplacement("alle"));
    }

  /**
   * Adjectives missing their ending: an untagged, space-separated letter word that the
   * spellchecker rejects but accepts with "en" appended. It must modify a noun or stand as a
   * copula predicate. The ending comes from the determiner, the head's gender and number, and its
   * preposition.
   */
  private static NodePattern fixMisshapedAdj() {
    // mistakes like "Ein faules Ei" ˜ "Ein fauler Fisch."
    // a standalone unknown word that the spellchecker accepts once "en" is appended
    NodePattern misshapedAdj = CommonPatterns.letterWord.spaceBefore().spaceAfter().markAs("Adj").noPos()
      .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE).noSpaceAfter()).noLabel(".*")
      .and(node -> {
        TreeSupport support = node.tree().treeSupport();
        String form = node.lowForm();
        // Both lookups use the lowercase form, so the token's capitalization does not matter here.
        return !support.isAcceptedBySpellchecker(form) && support.isAcceptedBySpellchecker(form + "en");
      });

    // The word must be an adjective modifier of a nominal or root head, which is marked Head. That
    // head's determiner, if there is one, is marked Det for the case branches below.
    NodePattern modifiersMatch = NodePattern.N.withHead("amod",
      NodePattern.N.markAs("Head").withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|root")
        .andOptionally(NodePattern.N.withDependent("det(:poss)?", NodePattern.N.markAs("Det")))
    );

    // CASE A1: after "ein", "mein", "dein", "sein": neuter head gets -es, masculine head gets -er
    NodePattern caseNomSNEU = NodePattern.markedNodeMatches("Det", NodePattern.N.form("[mds]?ein")).andOr(
      // -es
      NodePattern.markedNodeMatches("Head", NodePattern.N.onlyPos(".*NEU.*")).and(typoRegexReplacement("(.+)", "$1es")),
      // -er
      NodePattern.markedNodeMatches("Head", NodePattern.N.onlyPos(".*MAS.*")).and(typoRegexReplacement("(.+)", "$1er"))
    );
    // CASE A2: head with a preposition, determiner other than "das"/"dieses": -en
    NodePattern caseR = NodePattern.markedNodeMatches("Head", NodePattern.N.withDependent("case")).and(NodePattern.markedNodeMatches("Det", NodePattern.N.noForm("das|dieses"))).and(
      typoRegexReplacement("(.+)", "$1en")
    );
    // CASE A3: any other determiner: -e
    NodePattern caseNomSingular = typoRegexReplacement("(.+)", "$1e").and(NodePattern.markedNodeMatches("Det", NodePattern.N));
    // CASE A4: singular feminine head without determiner: -er after dative, -e after accusative prepositions
    NodePattern caseAddEnding = NodePattern.markedNodeMatches("Head", NodePattern
        .N
        .onlyPos(".*SIN:FEM.*")
        .noDependents(NodePattern.N.alreadyMarkedAs("Det"))).andOr(
      NodePattern.markedNodeMatches("Head", NodePattern.N.withDependent("case", Case.datPreposition)).and
        (typoRegexReplacement("(.+)", "$1er")),
      NodePattern.markedNodeMatches("Head", NodePattern.N.withDependent("case", Case.accPreposition)).and(
        typoRegexReplacement("(.+)", "$1e"))
    );
    // CASE A5: head without determiner: -em for masculine/neuter dative, -en for masculine accusative
    NodePattern caseOhneArtikel = NodePattern
      .markedNodeMatches("Head", NodePattern.N.noDependents(NodePattern.N.alreadyMarkedAs("Det")))
      .andOr(
        NodePattern.markedNodeMatches("Head", NodePattern
                            .N
                            .onlyPos(".*SIN:(MAS|NEU).*")
                            .withDependent("case", Case.datPreposition)).and(typoRegexReplacement("(.+)", "$1em")),
        NodePattern.markedNodeMatches("Head", NodePattern
                            .N
                            .onlyPos(".*SIN:MAS.*")
                            .withDependent("case", Case.accPreposition)).and(typoRegexReplacement("(.+)", "$1en"))
          );
    // The case branches are tried as alternatives and read the Head and Det markers. For example,
    // a rejected stem X under a neuter head after "ein" gets "Xes" from CASE A1.
    NodePattern adjCaseMismatches = modifiersMatch.andOr(caseNomSNEU, caseR, caseNomSingular, caseAddEnding, caseOhneArtikel);

    // A clause head with a copula, a subject and a das/die/der determiner but no preposition; "e"
    // is appended to the stem.
    NodePattern captionMatch = NodePattern.N
      .withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")
      .withDependent("cop")
      .withDependent("nsubj")
      .withDependent("det", NodePattern.N.form("das|die|der"))
      .noDependents("case")
      .and(typoRegexReplacement("(.+)", "$1e"));
    // The word must first pass misshapedAdj and then fit either the modifier context or the
    // predicate context.
    return misshapedAdj.andOr(adjCaseMismatches, captionMatch);
  }

  /**
   * Ordinals above twelve, formed with -zigs-te or -zehn-te, such as "zwanzigsten" or
   * "dreizehnte".
   */
  static final NodePattern ordinalAfterTwelve = NodePattern.N.form(".+(zigs|zehn)te.*");

  /**
   * Any number word recognised by WordSeparation.zal, Capitalization.ordinalToTwelve or
   * ordinalAfterTwelve. ordinalNumbers uses it to find number modifiers in coordinated lists.
   */
  static final NodePattern numbers = NodePattern.or(
    WordSeparation.zal,
    Capitalization.ordinalToTwelve,
    ordinalAfterTwelve
  );

  /**
   * Repairs a lowercase or misspelt greeting noun and, if needed, the adjective before it. The
   * accusative gets "Grüße", the dative after "mit" gets "Grüßen", and the Swiss variant gets ss.
   * The adjective marked Adj keeps its stem and gets e or en.
   */
  private static NodePattern restoreGreeting(Case caze) {
    return NodePattern.custom((node, match) -> {
      // The adjective directly before the noun, marked by the calling pattern.
      Node adj = match.getMarkedNode("Adj");
      // The dative needs en ("mit freundlichen Grüßen"); the accusative needs e ("liebe Grüße").
      String adjEnding = caze == Case.DAT ? "en" : "e";
      // Strips one e, em, en, er or es ending. For "lieben" the greedy group backs off to "lieb",
      // which gives "liebe" in the accusative.
      String adjText = adj.form().replaceFirst("^(.+)(e[mnrs]?)$", "$1") + adjEnding;
      boolean isSwissVariant = GermanParameters.VARIANT.getValue(node.tree()).equals("CH");
      // The dative adds n: "Grüßen", or "Grüssen" in Swiss text.
      String nounText = (isSwissVariant ? "Grüsse" : "Grüße") + (caze == Case.DAT ? "n" : "");
      NodeCorrector corrector = NodeCorrector.replace(node, nounText);
      String msgText = nounText;

      // The adjective is rewritten only when its form changes and the new form is a known word.
      // For "mit freundlichen grüß" only the noun changes, and the message names just "Grüßen".
      if (!adjText.equals(adj.form()) && node.tree().treeSupport().isAcceptedBySpellchecker(adjText)) {
        // Both replacements go into one joined corrector, and the message shows adjective and noun
        // together, as in "liebe Grüße".
        corrector = corrector.join(NodeCorrector.replace(adj, adjText));
        msgText = adjText + " " + msgText;
      }
      return match.withCorrector(corrector).withMessage("Meinten Sie „" + msgText + "“?");
    });
  }

  /**
   * Collects confusions between similar-sounding or similar-looking words. Everything is joined in
   * the final or. There, the word-choice group is skipped for a single word in quotation marks,
   * while the misshaped-form fixers, the number fixes and the umlaut checks stay outside that
   * filter.
   */
  private static NodePattern similarWordConfusion() {
    // "kein" becomes "kann" when it is not a determiner, modifier or root. It must also not be the
    // dep of an argument, not the object of a finite verb, not quoted, and not directly before a
    // colon or slash glued to the next word.
    NodePattern keinKann =
        NodePattern.N.form("kein").anyPos()
            .noHeadRelation("det|[na]mod|root")
            .andNot(NodePattern.N.withHead("dep", NodePattern.N.withHeadRelation("ob[jl]|nsubj.*")))
            .andNot(NodePattern.N.withHead("obj", NodePattern.N.pos("VER:[123].*")))
            .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("[:/]").noSpaceAfter()))
            .andNot(CommonPatterns.quotedWord)
            .and(typoReplacement("kann"));

    // "tot" with determiner, case or adjective dependents is the noun Tod. "Tod" as a copula
    // predicate, conjoined with a predicative adjective or participle, or as iobj of reflexive
    // "stellen" is the adjective tot. Compounds such as "todstellen" take tot-.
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

    // "stets" outside an adverb role, or right after "wie", becomes "steht es" unless its head is
    // an xcomp. "stehts" as an adverb becomes "stets".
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

    // A token tagged only as a second-person singular verb.
    NodePattern verb2sg = NodePattern.N.onlyPos("VER:.*2:SIN.*");

    // "die" becomes "du" when it is the subject of such a verb and not right before a noun. It
    // also does so before an indefinite article when it is the det of a dependent of a
    // subject-less second-person singular verb.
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

    // wahr, wahren, wahrt or wahrst become war… as an auxiliary or copula, at the sentence start
    // under a non-verb, or as a root with a wh-phrase and no copula. "war" becomes "wahr" in
    // "nicht … ?", with a sein or werden dependent, under a non-participle werden, or under
    // "nehmen" with nothing clausal after it.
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

    // An adverb that modifies an adjective. "seht" becomes "sehr" there, and "sehr" is never
    // turned into "seht" there.
    NodePattern advmodToAdj = NodePattern.N.withHead("advmod",
        NodePattern.N.pos("ADJ.*"));

    // "das Seine": "seine" with the determiner "das". A form of "jede" linked to it becomes
    // "jedem".
    NodePattern dasSeine = NodePattern.N.form("seine").withDependent("det",
        NodePattern.N.form("das"));

    // Single wrong letters, mostly one word per branch with its own context. Some branches need a
    // lookup: …zig adverbs become …tig only if the replacement yields an adverb or
    // predicative-adjective reading. The tätig branch rebuilds a number compound with a hyphen.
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
            // The number is either a separate token before "tätig", marked through nummod, or the
            // token itself, as in "5tätigen".
            Node number = match.getMarkedNode("Number");
            // Takes the text before "tätig" in the joined case and the whole number otherwise;
            // "5tätigen" and "5" both give "5".
            String numPart = number.lowForm().contains("tätig") ? number.lowForm().replaceAll("(.+)tätig.*", "$1") : number.lowForm();
            // "tätig" and its ending become "tägig" with the same ending: "tätigen" → "tägigen".
            String wordPart = word.lowForm().replaceAll(".*tätig(.*)", "tägig$1");
            String replacement = numPart + "-" + wordPart;
            // The raw range runs from the start of the number to the end of the word, so "5
            // tätige", space included, becomes "5-tägige".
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

    // Contexts where "wider" is right: as the adverb of willen, erwarten or wissen(s) with no
    // arguments, or as the word before "besseren Wissens".
    NodePattern widerX = NodePattern.or(
        NodePattern.N.withHead("advmod",
            NodePattern.N.form("(will|erwart)en|wissens?").noDependents("nsubj(:pass)?|i?obj|obl")
        ),
        NodePattern.N.inFormSequence(0,
            new String[]{".+", "bessere[ns]", "wissens?"}
        )
    );

    // A word attached as a copula; the "zu seien" and "da" branches build on it.
    NodePattern copula = NodePattern.N.withHeadRelation("cop");

    // Words with an extra letter, each tied to a context. Examples are abgekartert, Gesetzte as a
    // noun, größter as a predicate, bitter in a könnten clause, "der zweit", bist/bit as a
    // preposition, besonderes, "zu seien", Freunde for Freude, gilbt, führ, Hacken, Häckchen,
    // "jetzt erste", Stiel, Vornahme, mehre…, sich for sicht, meistern, interessante and wieder
    // for wider.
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

    // Adverbs that accompany "links" or "rechts"; "link" or "recht" next to one of them gets its s
    // back.
    NodePattern linksRechtsAdv = NodePattern.N.form("hinten|unten|oben|vorne|mehr|weiter|nach|(ein)?mal|also|etwas|dort|da|hier");

    // "Uhr" with a number directly before it as nummod, so an "un" attached to it means "um".
    NodePattern numUhr = NodePattern.N.form("Uhr").withDependent("nummod", NodePattern.N.directlyBeforeHead());

    // Words with a missing letter, such as Phrasen, hohle, ich, Herzens, bewenden, Ausland,
    // um/und, ist, Autor, Kreise, Brücken, Ostern, bisschen, Frei…, …wort compounds, haben forms,
    // Wahl, während, dem, wird, Dank, Sprache(n), Punkt, Hartz IV, frohes, werden, links/rechts
    // and Uhrzeit. Some branches change the lemma through ChangeLemma instead of the form.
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
              // The noun the article belongs to: its head through det, the nmod head after a
              // preposition, or an appositive right after "de".
              Node head = match.getMarkedNode("Head");
              AgreementSet headAgrSet = AgreementSet.create(head);
              // Without agreement data for the noun nothing is reported.
              if (headAgrSet == null) {
                  return null;
              }

              // The first matching tag wins, checked in the order FEM, MAS, NEU; a noun with none
              // of them is treated as ALG.
              AgreementSet.Gender gender = head.hasPos(".*FEM.*") ? AgreementSet.Gender.FEM :
                  head.hasPos(".*MAS.*") ? AgreementSet.Gender.MAS :
                  head.hasPos(".*NEU.*") ? AgreementSet.Gender.NEU : AgreementSet.Gender.ALG;

              // Any noun not tagged SIN is treated as plural.
              AgreementSet.Number number = head.hasPos(".*SIN.*") ? AgreementSet.Number.SIN :
                  AgreementSet.Number.PLU;

              FeatureRestriction<Case> cazeList = AgreementSet.calcPossibleCases(head);
              List<String> articleVariants = new ArrayList<>();
              // Collects one definite article form per case the noun allows, in the order
              // allowed() yields the cases.
              for (Case caze : cazeList.allowed()) {
                  String variant = Article.getDefArticleForm(art, caze, number, gender);
                  if (variant == null) {
                      // If any allowed case has no article form, the match is returned as it
                      // stands, with its message but without a corrector.
                      return match;
                  }
                  articleVariants.add(variant);
              }

              // All collected forms are offered as alternatives for the article token.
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

    // A verb with a separable particle. It is used to keep "bereist" as a verb and to exclude
    // particle verbs from zurVerfuegung.
    NodePattern withPrefix = NodePattern.N.withDependent("compound:prt");

    // Swapped or misplaced letters: aufgewaschen and wusch in a place become aufgewachsen and
    // wuchs, hinnen becomes Ihnen, "ans Herz gewaschen" becomes gewachsen, …ts with du becomes
    // …st, sei as a subject becomes sie, bereist becomes bereits, verwandet is fixed, and "wie
    // gehst/läufst" with dir becomes "wie geht/läuft (es)".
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

    // English -ies plurals of capitalized English nouns become -ys if the tagger knows that form
    // as a noun. Labelled names other than Derbies and Huskies, Caddies, Girlies and "grand old
    // ladies" are skipped. "agendas" and "albatross" with a determiner or modifier become Agenden
    // and Albatros.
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
                // Cuts "ies" and adds "ys": "Hobbies" → "Hobbys".
                String germanWord = node.form().substring(0, node.form().length() - 3) + "ys";
                if (node.tree().treeSupport().tagToken(germanWord).hasPos("SUB.*")) {
                    return match.withCorrector(NodeCorrector.replace(node, germanWord));
                }
                // Without a noun reading nothing is reported.
                return null;
            }),
        NodePattern.or(
            NodePattern.N.form("agendas").and(typoReplacement("Agenden")),
            NodePattern.N.form("albatross").and(typoReplacement("Albatros"))
        ).withDependent("det.*|[an]mod", NodePattern.N.anyPos())
    );

    // Decade words written like "20ge" or "80gern" become "20er" or "80ern" when they modify Jahre
    // or carry a determiner. In "$10er" Java reads $1 followed by a literal 0 because the regex
    // has fewer than ten groups, so "1920ge" gives "1920er".
    NodePattern XXerJahre = NodePattern.or(
        NodePattern.N.form("(1\\d|20)?[23456789]0g?e[mns]?")
            .and(typoRegexReplacement("(.+)0g?e[mns]?", "$10er")),
        NodePattern.N.form("(1\\d|20)?[23456789]0gern?")
            .and(typoRegexReplacement("(.+)0ger(n?)", "$10er$2"))
    ).andOr(
        NodePattern.N.withHead("amod", NodePattern.N.form("jahren?")),
        NodePattern.N.withDependent("det(:poss)?")
    );

    // Numbers of two or more digits followed by …gste… and used as adjective modifiers get two
    // fixes. "20gsten" becomes "20sten", because the letters between the digits and the e-ending
    // collapse to "st", or "20.".
    NodePattern XXster = NodePattern.N.form("[1-9]\\d+(zi)?gste[mnsr]").withHeadRelation("amod")
        .correct(NodeCorrector.regexReplace("(\\d+)[^\\d]+(e[mnsr])", "$1st$2"))
        .correct(NodeCorrector.regexReplace("(\\d+)[^\\d]+(e[mnsr])", "$1."))
        .message("Verwenden Sie eine der korrekten Schreibweisen");

    // Any noun, marked Head so that the lambda below can decline the ordinal for it.
    NodePattern markedHead = WordSeparation.noun.markAs("Head");

    // Cardinal number words used as adjective modifiers before a noun, or inside a coordinated
    // list of numbers, are turned into declined ordinals.
    NodePattern ordinalNumbers = NodePattern.or(Capitalization.cardinal, NodePattern.N.form("(.+zig|.+zehn|eins)"))
        .and(WordSeparation.zal)
        .andOr(
            NodePattern.N.withHead("amod", markedHead).beforeHead(),
            NodePattern.N.withHead("conj|dep",
                NodePattern.or(numbers.withHead("amod", markedHead), markedHead.withDependent("amod", numbers)))
        )
        .and((node, match) -> {
            Node head = match.getMarkedNode("Head");
            // Ordinal stem: …zig adds "st" ("zwanzig" → "zwanzigst"); eins, drei, sieben and acht
            // have their own stems; all others add "t" ("vier" → "viert").
            String basicForm = node.hasForm(".+zig") ? node.form() + "st"
                : node.hasForm("eins") ? "erst"
                : node.hasForm("drei") ? "dritt"
                : node.hasForm("sieben") ? "siebt" : node.hasForm("acht") ? "acht" : node.form() + "t";
            // StyleRules.getAdjLikeForm returns the forms declined for the head. All of them are
            // offered, and the first one is named in the message.
            List<String> newAdj = StyleRules.getAdjLikeForm(basicForm, head);
            return match.withCorrector(NodeCorrector.replace(node, newAdj))
                .withMessage("Meinten Sie „" + newAdj.get(0) + "“?");
        });

    // A noun that is an oblique of "haben", like "Folge" in "zu Folge haben".
    NodePattern nounWithHeadHaben = NodePattern.N.withHead("obl", NodePattern.N.lemma("haben"));
    String replacement = "zur Folge";
    // "zu" followed by such a "Folge" becomes "zur Folge" with the second token emptied, except
    // right after "dem". A one-word "zufolge" attached to that noun as its case word also becomes
    // "zur Folge".
    NodePattern zurFolge = NodePattern.or(
        NodePattern.N.inFormSequence(0, new String[]{"zu", "folge"})
            .withNeighbor(1, nounWithHeadHaben)
            .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("dem")))
            .message("Meinten Sie „" + replacement + "“?")
            .correct(NodeCorrector.replace(replacement).join(NodeCorrector.replace(NodePointer.neighbor(1), ""))),
        NodePattern.N.form("zufolge").withHead("case", nounWithHeadHaben).and(typoReplacement(replacement))
    );

    // "Belle Etage(n)": the Etage token is rewritten by regex into the one-word spelling and the
    // preceding "Belle" token is emptied.
    NodePattern beletage = NodePattern.N.inFormSequence(1, new String[]{"Belle", "Etagen?"})
        .message("Meinten Sie „Beletage“?")
        .correct(NodeCorrector.regexReplace("e(tage.*)", "Bele$1")
            .join(NodeCorrector.replace(NodePointer.neighbor(-1), "")));

    // English "to" directly before the infinitive it marks becomes "zu".
    NodePattern toZuInfinitive = to.withHead("mark", NodePattern.N.pos("VER:INF.*")).directlyBeforeHead()
        .message("Meinten Sie „zu“?")
        .correct(NodeCorrector.replace("zu"));

    // "Verfugung" after "zu" or "zur", without following appositions or names, under stehen,
    // stellen, haben or geben without a particle, or as a copula predicate. Both tokens become
    // "zur Verfügung".
    NodePattern zurVerfuegung = NodePattern.N.inFormSequence(1, new String[]{"zur?", "Verfugung"})
        .noDependents("nmod|appos|flat", NodePattern.N.afterHead())
        .andOr(
            NodePattern.N.withHead(NodePattern.or(
                NodePattern.N.lemma("(ste(h|ll)|hab|geb)end?").andNot(withPrefix),
                NodePattern.N.withHead("obj", NodePattern.N.lemma("ste(h|ll)en|haben|geben").andNot(withPrefix)))),
            NodePattern.N.withDependent("cop"))
        .message("Meinten Sie „zur Verfügung“?")
        .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "zur Verfügung"));

    // The quotation filter applies only to the first group. It drops a word that has quotation
    // marks on both sides when no dependent between them has a space around it, which means a
    // single quoted word.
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

  /**
   * Decides among wissen, Wissen, weiß/weißt and their Swiss ss spellings for misspelt forms of
   * weis, weist, weiss, wisen or weisen.
   */
  private static NodePattern weisenWissen() {
    NodePattern werden = NodePattern.N.lemma("werden");
    NodePattern es = NodePattern.N.form("es");
    // Proper names, persons, all-caps tokens, particle verbs and the real verb weisen (with "hin",
    // "auf …" or "von …") are excluded first. "wisen" with a singular modifier becomes the noun
    // Wissen. "wisen" or "weisen" in verbal use becomes "wissen". "weis"/"weist" with "du" becomes
    // "weißt", or "weisst" in CH. "weis" becomes "weiß", or "weiss" in CH. Any other matched form
    // outside CH becomes "weiß".
    return NodePattern.N.form("weis[ts]?|we?isen").noPos("EIG:.*").noLabel("PERSON").noDependents("compound:prt")
      .andNot(CommonPatterns.upperCase)
      .noDependents("ob[lj]", NodePattern.N.withDependent("case", NodePattern.N.form("hin").afterHead()
                                                          .andOr(CommonPatterns.lastWord, NodePattern.N.directlyBefore(CommonPatterns.comma))))
      .noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("auf")))
      .noDependents("obj", NodePattern.N.withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("von"))))
      // gültiges Wissen || sein Wissen
      .andOr(NodePattern.N.form("wisen")
               .withDependent("amod|det(:poss)?", NodePattern.N.onlyPos(".*SIN.*"))
               .and(typoReplacement("Wissen")),
             NodePattern.N.form("we?isen").noHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|amod")
               .andOr(NodePattern.N.withDependent("aux|ccomp"),
                      // Versuchen zu wissen
                      NodePattern.N.withDependent("mark", WordSeparation.zu),
                      // können es wissen
                      NodePattern.N.withDependent("obj", es).noDependents(werden))
               .andNot(NodePattern.N.withDependent("obl", NodePattern.N.inFormSequence(2, new String[]{"in", "die", "Schranken"})))
               .andNot(NodePattern.N.withDependent("obj", es).withDependent("aux", werden))
               .and(typoReplacement("wissen")),

             // Du weist nichts.
             NodePattern.N.form("weist?")
               .withDependent("nsubj", NodePattern.N.form("du"))
               .andOr(GermanParameters.VARIANT.withValue("CH").and(typoReplacement("weisst")),
                      typoReplacement("weißt")),

             NodePattern.N.form("weis")
               .andOr(GermanParameters.VARIANT.withValue("CH").and(typoReplacement("weiss")),
                      typoReplacement("weiß")),
             NodePattern.N.noForm("we?isen").andNot(GermanParameters.VARIANT.withValue("CH"))
               .and(typoReplacement("weiß"))
      );
  }

  /**
   * "no" before a number becomes the abbreviation "Nr.". With "no." the dot is marked End, so
   * "no." is replaced; without a dot "no" itself is End, so only it is replaced. The number stays.
   */
  private static NodePattern noNr() {
    return NodePattern.N.form("no")
      .andOr(NodePattern.N.directlyBefore(CommonPatterns.dot.directlyBefore(CommonPatterns.withNumberLikeForm).markAs("End")),
             NodePattern.N.directlyBefore(CommonPatterns.withNumberLikeForm).markAs("End"))
      .and((no, match) -> match.withCorrector(
        NodeCorrector.rawReplace(no.startOffset(), match.getMarkedNode("End").endOffset(), "Nr.")))
      .message("Meinten Sie die Abkürzung für „Nummer“?");
  }

  /**
   * "liegen" with an accusative noun or reflexive object becomes "legen", except with zugrunde,
   * daran, or a reflexive plus Herz. "legen" with a dative noun oblique not introduced by "zu", or
   * a pronoun oblique with a preposition, and no object, particle or passive auxiliary becomes
   * "liegen".
   */
  private static NodePattern liegenLegen() {
    return NodePattern.or(
      NodePattern.N.lemma("liegen").andOr(
        NodePattern.N.withDependent("obj", NodePattern.N.pos("SUB:AKK.*")),
        NodePattern.N.withDependent("obj", NodePattern.N.pos("PRO:REF:AKK.*"))
          .noDependents("obl", NodePattern.N.lemma("Herz"))
      ).noDependents("compound:prt", NodePattern.N.form("zugrunde"))
        .noDependents("advmod", NodePattern.N.form("daran"))
        .correct(LemmaChanges.changeOwnVerbLemma("legen").from("liegen")),
      NodePattern.N.lemma("legen").withDependent("obl", NodePattern.or(
          NodePattern.N.pos("SUB:DAT.*").noPos(".*AKK.*").noDependents("case", NodePattern.N.form("zu")),
          NodePattern.N.pos("PRO.*").withDependent("case")
        ))
        .noDependents("obj|compound:prt|expl:pv|aux:pass")
        .noDependents(NodePattern.N.label("PERSON").withDependent("case", NodePattern.N.form("auf")))
        .correct(LemmaChanges.changeOwnVerbLemma("liegen").from("legen"))
    ).message("Verwenden Sie „liegen“ zur Beschreibung eines Zustands und „legen“ zur Beschreibung einer aktiven Handlung");
  }

  private static NodePattern fuehlenFuellen() {
    // Each direction first requires the lemma, then the verb's arguments. An animate subject with
    // a reflexive or abstract object points to fühlen. A concrete object with an "in"/"mit"
    // oblique points to füllen. The regex then swaps "fül" and "füh".
    return NodePattern.or(
      // "füllen" where "fühlen" is meant
      NodePattern.N.lemma("füllen")
        .andOr(NodePattern.N.withDependent("obj", NodePattern.or(NodePattern.N.pos("PRO:REF.*"), Article.abstractNouns.lemmaPattern))
                 .andOr(NodePattern.N.withDependent("nsubj(:pass)?", SemanticRules.animate),
                        NodePattern.N.withHead("csubj", NodePattern.N.withDependent("iobj", SemanticRules.animate))),
               NodePattern.N.withDependent("obl", SemanticRules.animate.withDependent("case", NodePattern.N.form("mit")))
                 .noDependents("obj"),
               NodePattern.N.noDependents("ob[jl]|advmod").withDependent("compound:prt"))
        .and(typoRegexReplacement("fül(.*)", "füh$1")),

      // "fühlen" where "füllen" is meant
      NodePattern.N.lemma("fühlen")
        .andOr(NodePattern.N.withDependent("obj", NodePattern.N.pos("SUB.*").andNot(Article.abstractNouns.lemmaPattern))
                 .withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("in|mit"))
                   .andNot(SemanticRules.animate).noLabel(".*")),
               NodePattern.N.withDependent("obj", NodePattern.N.withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("mit")))
                 .andNot(Article.abstractNouns.lemmaPattern)))
        .and(typoRegexReplacement("füh(.*)", "fül$1"))
    );
  }

  /**
   * Replaces "inklusiv" with "inklusive" and fixes the spelling of "all inclusive", including
   * hyphenated compounds with a following noun.
   */
  private static NodePattern inklusiveInclusive() {
    // A node attached by flat to the "all" marked Head.
    NodePattern flat = NodePattern.N.withHead("flat", NodePattern.N.alreadyMarkedAs("Head"));
    // Replaces everything from the marked Head through the anchor with two compound spellings.
    NodePattern makeHyphenatedCompound =
      NodePattern.N.correct(NodeCorrector.replaceNodes(NodePointer.marked("Head"), NodePointer.anchor(), m -> {
        // With "urlaub" as the anchor, the options are "All-inclusive-Urlaub" and
        // "Alles-inklusive-Urlaub".
        String upperCasedForm = StringTools.uppercaseFirstChar(m.anchor().form());
        return List.of("All-inclusive-" + upperCasedForm, "Alles-inklusive-" + upperCasedForm);
      }));
    // "inklusiv" becomes "inklusive" as a preposition before its head (not before a participle
    // modifier) or as an adverb right after its head, but not after "all". "all inklusiv(e)"
    // becomes "All-inclusive" with determiner, case or adjective dependents, a hyphenated compound
    // when flat or compound nodes follow, and otherwise just "inclusive".
    return NodePattern.or(
      NodePattern.N.form("inklusiv")
        .andOr(NodePattern.N.withHeadRelation("case").beforeHead()
                 .andNot(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("amod").pos("PA[12]:.*:VER"))),
               NodePattern.N.withHeadRelation("advmod").directlyAfterHead()
                 .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("all"))))
        .message("Meinten Sie die Präposition „inklusive“ (im Sinne von „einschließlich“ oder „mit eingeschlossen“)?")
        .correct(NodeCorrector.replace("inklusive")),
      NodePattern.N.inFormSequence(0, new String[]{"all", "inklusive?"}).markAs("Head")
        .andOr(
          WordSeparation.withDependentsDetCaseAmod.withNeighbor(1,
                                                                NodePattern.N.withHeadRelation("advmod")
                                                                  .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-1), NodePointer.anchor(), "All-inclusive"))),
          NodePattern.N.withNeighbor(1, flat).withNeighbor(2, flat.and(makeHyphenatedCompound)),
          NodePattern.N.withNeighbor(2, NodePattern.N.withDependent("compound", NodePattern.N.alreadyMarkedAs("Head"))
                                                                      .and(makeHyphenatedCompound)),
          NodePattern.N.withNeighbor(1, NodePattern.N.correct(NodeCorrector.replace("inclusive")))
        ).message("Meinten Sie „all inclusive“?")
    );
  }

  /**
   * "sitzen" or "gesitzt" with a pronoun object, or with both an accusative object and an
   * accusative oblique, describes a movement, so it should be setzen. A "gegenüber" marker or a
   * dative oblique blocks the report.
   */
  private static NodePattern sitzenSetzen() {
    NodePattern posAcc = NodePattern.N.pos(".*AKK.*");
    // "gesitzt" and "sitz" have fixed replacements; otherwise the lemma is changed to setzen, and
    // with "nebeneinander" the reflexive object marked Obj is removed as well.
    return NodePattern.or(NodePattern.N.lemma("sitzen"), NodePattern.N.form("gesitzt")).andOr(
        NodePattern.N.withDependent("obj", NodePattern.N.pos("PRO:(PER|REF).*").markAs("Obj")),
        NodePattern.N.withDependent("obj", posAcc).withDependent("obl", posAcc)
      ).noDependents("mark", NodePattern.N.form("gegenüber"))
        .noDependents("obl", NodePattern.N.pos(".*DAT.*"))
        .message("Verwenden Sie „setzen“, wenn es um eine Bewegung oder Handlung geht")
        .andOr(
          NodePattern.N.form("gesitzt").correct(NodeCorrector.replace("gesetzt")),
          NodePattern.N.form("sitz").correct(NodeCorrector.replace("setz")),
          // with "nebeneinander", the reflexive object is dropped as well
          NodePattern.N.andOptionally(NodePattern.N.withDependent("advmod", NodePattern.N.form("nebeneinander"))
                                        .and(NodePattern.markedNodeMatches("Obj", NodePattern.N.correct(NodeCorrector.replace("")))))
            .correct(LemmaChanges.changeOwnVerbLemma("setzen").from("sitzen"))
        );
  }

  /**
   * Joins a split loanword such as "Deja vu" or "Apres ski", with hyphens between allowed. If a
   * noun follows the second word, all tokens through that noun become one compound. Otherwise the
   * second word is rewritten by regex and the tokens before it are emptied.
   */
  private static NodePattern makeThreeWordCompound(String word1, String word2regex, String compoundPrefix, String nounReplacement) {
    // Rewrites the End token: with "vu(s)?" → "Déjà-vu$1", "vus" becomes "Déjà-vus".
    NodeCorrector.Relative toRegexNounReplacement = NodeCorrector.regexReplace(NodePointer.marked("End"), word2regex, nounReplacement);
    return NodePattern.N.form(word1).and(
      CommonPatterns.beforeSkipping(CommonPatterns.HYPHEN_NODE, NodePattern.N.form(word2regex).markAs("End"))
    ).andOr(
      // followed by a noun: join all parts and the noun into one compound
      NodePattern.markedNodeMatches("End", NodePattern.N.directlyBefore(NodePattern.N.pos("SUB.*")))
        .and((node, match) -> {
          Node end = match.getMarkedNode("End");
          // Replaces the span from the first word through the noun after End: "Deja vu Erlebnis"
          // gives "Déjà-vu-Erlebnis".
          return match.withCorrector(NodeCorrector.replaceNodes(node, end.neighbor(1), compoundPrefix + end.neighbor(1).form()));
        }),
      NodePattern.N.correct(toRegexNounReplacement.join(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor("End", -1), "")))
    );
  }

  /**
   * Loanwords that keep their accents in German: Café, Crème, Caffè, Crémant, Mère, Jalapeño,
   * Dekolleté, Résumé, Exposé, Negligé, Crêpe, Canapé, Charité, Attaché, Protegé, Marinière, à la,
   * peu à peu, tête-à-tête, Frappé, Bouclé, Bouchée, Déjà-vu, Après-Ski and Rosé. Several of them
   * also get a second, Germanized spelling.
   */
  private static NodePattern wordsWithDiacritics() {
    // Shared café fix that keeps any prefix and the plural s: "Internetcafes" becomes
    // "Internetcafés".
    NodeCorrector.Relative fixCafe = NodeCorrector.regexReplace("(.*c)afe(s)?", "$1afé$2");
    // Acts on the previous token, so it is used from the word that follows "Creme".
    NodeCorrector.Relative fixCreme = NodeCorrector.regexReplace(NodePointer.neighbor( -1), "Creme(s)?", "Crème$1");
    String teteAtete = "tête-à-tête";
    // All alternatives share the message set at the end. The cafe branch excludes a node with a
    // "Latte" dependent, which the Caffè branch handles instead.
    return NodePattern.or(
      NodePattern.N.form(".*cafes?").noDependents(".*", NodePattern.N.form("Latte"))
        .andOr(
          NodePattern.N.directlyBefore(NodePattern.N.form("creme"))
            .correct(fixCafe.join(NodeCorrector.replace(NodePointer.neighbor(1), "crème"))),
          NodePattern.N.directlyBefore(NodePattern.N.form("melange"))
            .correct(fixCafe.join(NodeCorrector.replace(NodePointer.neighbor(1), "mélange"))),
          NodePattern.N.correct(fixCafe)
        ),
      NodePattern.N.form("(Caff(ee?|é)|Caf[éè])s?")
        .withDependent(".*", NodePattern.N.form("Latte").directlyAfterHead())
        .correct(NodeCorrector.replace("Caffè")),
      NodePattern.N.inFormSequence(0, new String[]{"Creme", "de", "la", "creme"}).reportEverythingTouched()
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(3), "Crème de la Crème")),
      NodePattern.N.form("Cremes?")
        .directlyBefore(NodePattern.or(
          NodePattern.N.form("fraiches?").correct(fixCreme.join(NodeCorrector.regexReplace("fraiche(s)?", "fraîche$1"))),
          NodePattern.N.form("brulees?").correct(fixCreme.join(NodeCorrector.regexReplace("brulee(s)?", "brulée$1"))).correct(fixCreme.join(NodeCorrector.regexReplace("brulee(s)?", "brûlée$1"))),
          NodePattern.N.form("Caramel").correct(fixCreme)
        )),
      NodePattern.N.form("cremants?").correct(NodeCorrector.regexReplace("Cremant(s)?", "Crèmant$1")),
      NodePattern.N.inFormSequence(1, new String[]{"Belle", "Mere"}).correct(NodeCorrector.replace("Mère")),
      NodePattern.N.form("Jalapenos?").correct(NodeCorrector.regexReplace("Jalapeno(s)?", "Jalapeño$1")),
      NodePattern.N.lemma("Dekolletes?")
        .correct(LemmaChanges.changeSameGenderNounLemma("Dekolleté"))
        .correct(LemmaChanges.changeSameGenderNounLemma("Dekolletee")),
      NodePattern.N.form("Resumes?").noDependents("flat", GermanTreePatterns.englishWord)
        .andNot(NodePattern.N.withHead("conj", GermanTreePatterns.englishWord))
        .correct(NodeCorrector.regexReplace("Resume(s)?", "Résumé$1"))
        .correct(NodeCorrector.regexReplace("Resume(s)?", "Resümee$1")),
      NodePattern.N.form("Exposes?")
        .correct(NodeCorrector.regexReplace("Expose(s)?", "Exposé$1"))
        .correct(NodeCorrector.regexReplace("Expose(s)?", "Exposee$1")),
      NodePattern.N.form(".*negliges?").andOr(
        GermanParameters.VARIANT.withValue("CH").correct(NodeCorrector.regexReplace("(.*n)eglige(s)?", "$1égligé$2")),
        NodePattern.N.correct(NodeCorrector.regexReplace("(.*n)eglige(s)?", "$1egligé$2"))
      ),
      // not in Tenso-Crepes
      NodePattern.N.form(".*crepes?").noForm("Tenso.*").correct(NodeCorrector.regexReplace("(.*c)repe(s)?", "$1rêpe$2")),
      NodePattern.N.form(".*creperie([sn])?").correct(NodeCorrector.regexReplace("(.*c)reperie([sn])?", "$1rêperie$2")),
      NodePattern.N.form(".*(canapee?s?)").correct(NodeCorrector.regexReplace("(.*)canapee?(s)?", "$1kanapee$2"))
        .correct(NodeCorrector.regexReplace("(.*)canapee?(s)?", "$1canapé$2")),
      NodePattern.N.form("Charites?").label("ORGANIZATION").correct(
        NodeCorrector.regexReplace("Charite(s)?", "Charité$1")),
      // not when attached to a verb or noun about file attachments
      NodePattern.N.form(".*attaches?")
        .noDependents("obj")
        .andNot(NodePattern.N.withHead(NodePattern.N.lemma("(an|bei|hinzu|ein)(hängen|füg(ung|en))|(ver)s[ae]nd(en)?|beig[ae]ben?|übertrag(ung|en)|beil[ae]gen?|(up|down)load(en)?|anlage|import(ieren)|(drauf|an)klicken|öffnen|auswählen")))
        .correct(NodeCorrector.regexReplace("(.*a)ttache(s)?", "$1ttaché$2")),
      NodePattern.N.form(".*proteges?").correct(NodeCorrector.regexReplace("(.*p)rotege(s)?", "$1rotegé$2")),
      NodePattern.N.form("Marinieren?").noPos("VER.*")
        .correct(NodeCorrector.regexReplace("Mariniere(n)?", "Marinière$1")),
      NodePattern.N.inFormSequence(0, new String[]{"a", "la"}).reportEverythingTouched().withNeighbor(1, NodePattern.N.markAs("La"))
        .andNot(NodePattern.N.withHead("flat", NodePattern.N.withDependent("flat", NodePattern.N.label("PERSON"))))
        // "a la" followed by a capitalized language name: lowercase the language as well
        .andOr(NodePattern.N.withDependent("flat", CommonPatterns.capitalized.label("LANGUAGE").directlyAfter(NodePattern.N.alreadyMarkedAs("La")).includeIntoReport()
                 .and((node, match) -> match.withCorrector(
                   NodeCorrector.rawReplace(node.textRange(), node.lowForm()).join(NodeCorrector.replace(node.neighbor(-2), "à"))))),
               NodePattern.N.correct(NodeCorrector.replace("à"))),
      NodePattern.or(
        NodePattern.N.inFormSequence(0, new String[]{"peu", "a", "peu"}).correct(NodeCorrector.replace(NodePointer.neighbor(1), "à")),
        NodePattern.N.inFormSequence(0, new String[]{"peu", "-", "a", "-", "peu"}).correct(
          NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(4), "peu à peu")),
        NodePattern.N.inFormSequence(0, new String[]{"t[êe]te", "a", "t[êe]te"}).correct(
          NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(2), teteAtete)),
        NodePattern.N.inFormSequence(0, new String[]{"t[êe]te", "-", "a", "-", "t[êe]te"}).correct(
          NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(4), teteAtete))
      ).reportEverythingTouched(),
      NodePattern.N.form("Frappes?").correct(NodeCorrector.regexReplace("Frappe(s)?", "Frappé$1"))
        .correct(NodeCorrector.regexReplace("Frappe(s)?", "Frappee$1")),
      NodePattern.N.form("Boucles?").correct(NodeCorrector.regexReplace("Boucle(s)?", "Bouclé$1"))
        .correct(NodeCorrector.regexReplace("Boucle(s)?", "Bouclee$1")),
      NodePattern.N.form("Bouchees?").correct(NodeCorrector.regexReplace("Bouchee(s)?", "Bouchée$1")),
      makeThreeWordCompound("Deja", "vu(s)?", "Déjà-vu-", "Déjà-vu$1"),
      makeThreeWordCompound("Apres?", "ski", "Après-Ski-", "Après-Ski"),
      NodePattern.N.form("Dejavu(s)?").andOr(
        NodePattern.N.withNeighbor(1, NodePattern.N.pos("SUB.*")).and((node, match) ->
          match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), "Déjà-vu-" + node.neighbor(1).form()))),
        NodePattern.N.correct(NodeCorrector.regexReplace("Dejavu(s)?", "Déjà-vu$1"))
      ),

      NodePattern.N.form("rose").andOr(NodePattern.N.withDependent("det", NodePattern.N.pos(".*SIN:MAS.*")),
                                       NodePattern.N.directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.lemma("Wein")))
        ).andOr(NodePattern.N.directlyBefore(NodePattern.N.lemma("Wein")).andOr(
          NodePattern.N.spaceBefore().and((rose, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(rose, " Rosé-"))),
          NodePattern.N.noSpaceBefore().and((rose, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(rose, "Rosé-")))
        ), NodePattern.N.correct(NodeCorrector.replace("Rosé")))
    ).message("Dieses Wort wird mit einem diakritischen Zeichen geschrieben");
  }

  /**
   * Numbers 1 to 100 glued to "einhalb" get the decimal form "…,5", and 1 to 10 also get the
   * number spelled out.
   */
  private static NodePattern spellOutNumbersEinhalb() {
    return NodePattern.N.form("([1-9]|[1-9][0-9]|100)einhalb")
      .andOr(
        NodePattern.N.form("([1-9]|10)einhalb").message("Schreiben Sie die Zahl aus oder in Dezimalform")
          .and((node, match) -> {
            // Takes the digits before "einhalb": "3einhalb" gives "3".
            String number = node.form().substring(0, node.form().indexOf("einhalb"));
            // The regex allows only 1 to 10 here, all within spellOut's table of 0 to 12, so the
            // result is never null.
            String spelledNumber = Objects.requireNonNull(spellOut(Integer.parseInt(number)));
            // Spelled-out suggestion, for example "dreieinhalb".
            return match.withCorrector(NodeCorrector.replace(node, spelledNumber + "einhalb"));
          }),
        NodePattern.N.message("Wandeln Sie das ganze Wort in Dezimalzahl um")
      ).correct(NodeCorrector.regexReplace("(.*)einhalb", "$1,5"));
  }

  /**
   * A digit from 1 to 12, a dot and "Klässler": the report covers up to the dot, and the three
   * tokens become one compound.
   */
  private static NodePattern spellOutOrdinalKlaessler() {
    return NodePattern.N.inFormSequence(0, new String[]{"[1-9]|1[012]", "\\.", "Klässler[sn]?"}).withNeighbor(1, NodePattern.N.markAs("Punct"))
      .reportRangeTo("Punct").message("Schreiben Sie die Zahl aus").and((node, match) -> {
        // The form is a number from 1 to 12, inside the ordinal table, so parsing succeeds and a
        // stem is found.
        String spelledNumber = Objects.requireNonNull(spellOutOrdinalNumbers(Integer.parseInt(node.form())));
        // Capitalized stem plus lowercase noun: "1. Klässler" → "Erstklässler".
        return match.withCorrector(
          NodeCorrector.replaceNodes(node, node.neighbor(2), StringTools.uppercaseFirstChar(spelledNumber) + node.neighbor(2).lowForm())
        );
      });
  }

  /**
   * Compound-part word for 0 to 12, for example 3 → "drei"; null for any other number, including
   * negatives.
   */
  @Nullable
  static String spellOut(int number) {
    if (number < compoundPartNumbers0_12.length && number >= 0) {
      return compoundPartNumbers0_12[number];
    }
    return null;
  }

  /**
   * Ordinal stem for 1 to 12, for example 1 → "erst". 0 returns null because the lower bound is
   * exclusive, even though the table starts with "nullt".
   */
  @Nullable
  static String spellOutOrdinalNumbers(int number) {
    if (number < ordinalStems0_12.length && number > 0) {
      return ordinalStems0_12[number];
    }
    return null;
  }

  /**
   * Both tables are indexed by the number itself, so index 0 holds the entry for zero.
   */
  private static final String[]
    ordinalStems0_12 = {"nullt", "erst", "zweit", "dritt", "viert", "fünft", "sechst", "siebt", "acht", "neunt", "zehnt", "elft", "zwölft"},
    compoundPartNumbers0_12 = {"null", "ein", "zwei", "drei", "vier", "fünf", "sechs", "sieben", "acht", "neun", "zehn", "elf", "zwölf"};
}
