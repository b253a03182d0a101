/*
 * Builds the English spelling rules: Cyrillic letters inside Latin words, missing diacritics in
 * borrowed phrases and place names, multi-word spelling, proper-name capitalization, common typos,
 * word confusion, misplaced spaces and ordinal number endings. rules() wraps each check in a rule
 * whose matcher is a NodePattern over the parsed dependency tree, built by the private helpers
 * below from or, and, andNot and andOr. One English KnownPhrases instance is created per rules()
 * call and passed to the diacritic, multi-word and ordinal helpers. Several helpers end in a
 * lambda that takes the matched node and match and returns null to reject, or the match with a
 * corrector and message attached.
 */
package ai.grazie.rules.en;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.similarity.Levenshtein;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.Rule.PatternRule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.common.Diacritics;
import ai.grazie.rules.common.KnownPhrases;
import ai.grazie.rules.common.MultiWordSpelling;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import one.util.streamex.IntStreamEx;
import one.util.streamex.StreamEx;

import org.languagetool.tools.MostlySingularMultiMap;
import org.languagetool.tools.StringTools;

import static ai.grazie.rules.common.CommonPatterns.HYPHEN_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.anySlash;
import static ai.grazie.rules.common.CommonPatterns.beforeSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.dot;
import static ai.grazie.rules.common.CommonPatterns.firstWord;
import static ai.grazie.rules.common.CommonPatterns.forceConcatWithPrev;
import static ai.grazie.rules.common.CommonPatterns.hashtag;
import static ai.grazie.rules.common.CommonPatterns.inAllCapitalizedSentence;
import static ai.grazie.rules.common.CommonPatterns.latinCyrillicConfusion;
import static ai.grazie.rules.common.CommonPatterns.misplacedSpace;
import static ai.grazie.rules.common.CommonPatterns.noSpaceHyphen;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.CommonPatterns.spaceX;
import static ai.grazie.rules.common.CommonPatterns.upperCase;
import static ai.grazie.rules.common.CommonPatterns.withNumberLikeForm;
import static ai.grazie.rules.common.ProperNames.fixFritzProducts;
import static ai.grazie.rules.common.ProperNames.openAI;
import static ai.grazie.rules.common.PunctuationTypos.findCommonTypos;
import static ai.grazie.rules.en.Articles.nounWithoutDeterminer;
import static ai.grazie.rules.en.EnglishParameters.VARIANT;
import static ai.grazie.rules.en.EnglishTreePatterns.anyPunct;
import static ai.grazie.rules.en.EnglishTreePatterns.compound;
import static ai.grazie.rules.en.EnglishTreePatterns.quotations;
import static ai.grazie.rules.en.EnglishTreePatterns.startsWithApostrophe;
import static ai.grazie.rules.en.EnglishTreePatterns.typoReplacement;
import static ai.grazie.rules.en.EnglishTreePatterns.withToMark;
import static ai.grazie.rules.en.WordConfusion.similarWordConfusion;
import static ai.grazie.rules.tree.NodeCorrector.rawReplace;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.custom;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Holds only static members; rules(), numberWithSeparateSuffix and expectedSuffix(int) are
 * package-visible and everything else is private to this class.
 */
class SpellingRules {

  @SuppressWarnings({"DanglingJavadoc", "MismatchedQueryAndUpdateOfCollection"})
  static List<Rule> rules() {
    /**<signature>
* @msg Confusion of cyrillic and latin letters
* @short A letter belongs to another alphabet.
* @source ai.grazie.rules.common.CommonPatterns#latinCyrillicConfusion
</signature>*/
    /**<signature>
* @msg Add diacritics to generic expressions
* @short Some words and phrases borrowed from other languages are usually written with accents or other diacritical marks.
* @source SpellingRules#missingDiacritic
* @correction
* @url https://en.wikipedia.org/wiki/Glossary_of_French_words_and_expressions_in_English
* @disable true in web
</signature>*/
    /**<signature>
* @msg Check multi-word spelling and capitalization
* @short Find case mistakes, missing diacritics, and typos in various phrases and names consisting of several words.
* @source SpellingRules#geoDiacritics
* @ignoreCrazyParses true
* @correction
</signature>*/
    /**<signature>
* @msg Proper name spelling and capitalization
* @short Person, product and geographical names are usually capitalized.
* @source SpellingRules#properNames
* @url https://www.aje.com/arc/editing-tip-capitalization-proper-and-common-nouns/
* @ignoreCrazyParses true
* @correction
</signature>*/
    /**<signature>
* @msg Common typos
* @short Find and correct common typos which result in unknown words or where letters are mistyped with non-letter symbols.
* @source SpellingRules#mistypedDet
* @correction
* @enableInFlatTrees true
</signature>*/
    /**<signature>
* @msg Number ending
* @short Ordinal numbers should end with the right suffix, which should be placed immediately after the number without spaces.
* @source SpellingRules#numberEnding
* @ignoreCrazyParses true
* @correction
* @url https://langster.org/en/grammar/english/a1/ordinal-numbers/
</signature>*/
    KnownPhrases knownPhrases = new KnownPhrases(Language.ENGLISH);
    // List.of gives an unmodifiable list, so callers cannot add or remove rules. Every call builds
    // new pattern objects and a new KnownPhrases.
    return List.of(
      latinCyrillicConfusion("Confusion of cyrillic and latin letters", "A letter belongs to another alphabet.",
        "Latin", "Cyrillic", " letter '%s' in '%s'", new Example("I <b>h\u0430v\u0435</b> a cat.", "Cyrillic letter '\u0430' in 'have'", "I <b>have</b> a cat."), "[\u0430-\u044f\u0451\u0456\u0457]", null, null),
      new PatternRule("Spelling.MISSING_DIACRITICS", "Add diacritics to generic expressions", "Some words and phrases borrowed from other languages are usually written with accents or other diacritical marks.", "https://en.wikipedia.org/wiki/Glossary_of_French_words_and_expressions_in_English", missingDiacritic(knownPhrases),
            new Example("I love <b>cafe</b> au lait.", "This French-borrowed phrase usually has diacritics", "I love <b>caf\u00e9</b> au lait."),
            new Example("<b>Cr\u00e8me brulee</b> is my favourite way to start the day.", "This French-borrowed phrase usually has diacritics", "<b>Cr\u00e8me br\u00fbl\u00e9e</b> is my favourite way to start the day.")
            ) {
        // Only the missing-diacritics rule overrides the default enablement, and only for the Web
        // client.
        @Override
        public boolean isEnabledByDefault(RuleClient client) {
          // Any client other than Web enables the rule, and so does a null client, because the
          // check is a plain reference comparison.
          return client != RuleClient.Web;
        }
      },
      new PatternRule("Spelling.MULTI_WORD", "Check multi-word spelling and capitalization", "Find case mistakes, missing diacritics, and typos in various phrases and names consisting of several words.", null,
        or(geoDiacritics(knownPhrases), new MultiWordSpelling(knownPhrases).skipTypoFixes(MultiWordSpelling.DEFAULT_SKIP_TYPO_FIXES.noForm(
          "untied|state|ice|traveler|forest|gray|get|fed|som|unite|who|it|my|humans").andNot(startsWithApostrophe.noSpaceBefore())).pattern(
          "Did you mean '%s'?", "The standard spelling is '%s'")
          .andNot(N.inFormSequence(0, "intellij", "ideal", "plugin"))
          .andNot(N.inFormSequence(0, "london", "['\u2019`\u2018]s", "underground").withNeighbor(2, N.withHeadRelation("amod")))
          .andNot(N.inFormSequence(0, "Google", "and"))
          .noFormCaseSensitive("[Uu]s")
          .andNot(N.inFormSequence(0, "open", "office").andOr(N.withNeighbor(1, N.withDependent("det(:poss)?")),
            N.withNeighbor(2, N.pos("NNS?").noLemma("program(me)?|software|tool|file|project|template|format|document|download|plugin|(present|install)ation|calc|draw|writer|online|portable|alternative|(spread)?sheet"))))
          .noForm("macs")
        ),
        new Example("I live in <b>Stratford upon Avon</b>.", "The standard spelling is 'Stratford-upon-Avon'", "I live in <b>Stratford-upon-Avon</b>."),
        new Example("I dream of travelling to <b>Moravsky Zizkov</b>, a serene village in Europe.", "If it\u2019s a city in the Czech Republic, it\u2019s usually written with diacritics", "I dream of travelling to <b>Moravsk\u00fd \u017di\u017ekov</b>, a serene village in Europe."),
        new Example("I live in <b>Mulsen</b>, Saxony.", "If it\u2019s a city in Germany, it\u2019s usually written with diacritics", "I live in <b>M\u00fclsen</b>, Saxony.")
      ).ignoreCrazyParses(),
      new PatternRule("Spelling.PROPER_NAMES", "Proper name spelling and capitalization", "Person, product and geographical names are usually capitalized.", "https://www.aje.com/arc/editing-tip-capitalization-proper-and-common-nouns/", properNames(),
        new Example("Have you tried <b>grazie</b>?", "Did you mean JetBrains Grazie?", "Have you tried <b>Grazie</b>?"),
        new Example("I started with <b>windows</b> 3.11.", "Did you mean Microsoft Windows?", "I started with <b>Windows</b> 3.11."),
        new Example("You need to install <b>opera</b>.", "Did you mean the Opera browser?", "You need to install <b>Opera</b>."),
        new Example("Do you like <b>apple</b> products?", "Did you mean the Apple corporation?", "Do you like <b>Apple</b> products?")
      ).ignoreCrazyParses(),
      new PatternRule("Spelling.COMMON_TYPOS", "Common typos", "Find and correct common typos which result in unknown words or where letters are mistyped with non-letter symbols.", null,
        or(
          findCommonTypos("Did you mean '%s'?", Map.of("[", "p", ";", "l", ",", "m"), null),
          mistypedDet(), mistypedOr(), wrongAbbreviation()
        ),
        new Example("Have you tried <b>a[ples</b>?", "Did you mean 'apples'?", "Have you tried <b>apples</b>?")
      ).enableInFlatTrees(),
      similarWordConfusion(),
      misplacedSpace("Misplaced space", "A space between words is unnecessary or in a wrong position.", "Did you mean '%s'?", or(
        N.directlyBefore(N.noSpaceAfter().directlyBefore(N.form("="))),
        N.directlyAfter(anyPunct).directlyBefore(N.directlyBefore(anyPunct)),
        N.inFormSequence(0, ".", ".").and(node -> {
          // Because "." is a regex in inFormSequence, this branch covers two adjacent
          // one-character tokens. They are glued together, so 'k' and 'm' become 'km'.
          String twoLetterWord = node.form() + node.neighbor(1).form();
          // The branch holds when the tagger gives the joined string no part of speech in any
          // reading, or when the string or its lower-case form matches the unit list. allMatch is
          // also true when there are no readings at all.
          return node.tree().treeSupport().tagToken(twoLetterWord).tokenReadings().stream().allMatch(
            r -> r.pos() == null) || StreamEx.of(twoLetterWord, twoLetterWord.toLowerCase(Locale.ROOT)).anyMatch(w -> w.matches(
              "(da|[QRYZEPTGMkhdcm\u03bcnf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|\u03A9|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)|MMBtu|lux|rad|grad|pt|mpg|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy]"));
        })
      ), new Example("Isn\u2019t <b>tha tspace</b> incorrect?", "Did you mean 'that space'?", "Isn\u2019t <b>that space</b> incorrect?")
      ),
      new PatternRule("Spelling.NUMBER_ENDING", "Number ending", "Ordinal numbers should end with the right suffix, which should be placed immediately after the number without spaces.",
        "https://langster.org/en/grammar/english/a1/ordinal-numbers/",numberEnding(knownPhrases), new Example("I have the <b>1rd</b> edition of this book.", "Incorrect ordinal number ending", "I have the <b>1st</b> edition of this book.")
      ).ignoreCrazyParses()
    );
  }

  /**
   * Matches a liter abbreviation written 'lt' or 'ltr', either glued to a number or as the token
   * right after a number-like token. The glued form is split by the regex replacement: '2.5ltr'
   * gives '2.5 l' and '~3lt' gives '~3 l'. The separate form is simply replaced by 'l'. The
   * message wording depends on whether VARIANT matches '|US'.
   */
  private static NodePattern wrongAbbreviation() {
    return or(N.form("~?\\d+([,.]\\d+)*ltr?")
                .correct(NodeCorrector.regexReplace("(.*)l.*", "$1 l")),
              N.form("ltr?").directlyAfter(withNumberLikeForm).correct(NodeCorrector.replace("l")))
      .reportEverythingTouched()
      .andOr(VARIANT.withValue("|US").message("The abbreviation for 'liter' is 'l'"),
             N.message("The abbreviation for 'litre' is 'l'"));
  }

  /**
   * Flags a token that has no part-of-speech tag, sits before its head and behaves like a
   * determiner slot. Its head relation must be amod, case or compound with a head lacking det or
   * possessive dependents, or det with a noun head that does not already have several determiners.
   * Ordinal suffixes after numbers are excluded, as are tokens with an amod or compound previous
   * sibling, a punctuation next sibling, or any dependents.
   */
  private static NodePattern mistypedDet() {
    return N.noPos()
      .beforeHead()
      .andOr(
        N.withHead("amod|case|compound", N.noDependents("det|nmod:poss")),
        N.withHead("det", N.pos("NN.*").andNot(severalDependents("det")))
      ).andNot(N.form("(st|nd|rd|th)").directlyAfter(withNumberLikeForm))
       .andNot(N.withPrevSibling(N.withHeadRelation("amod|compound")))
       .andNot(N.withNextSibling(PUNCT))
       .noDependents()
      .and((node, match) -> {
        // Candidates are tried in list order, so 'the' wins when a token is one edit from several.
        // For example, 'tne' is one substitution from both 'the' and 'one', and it is corrected to
        // 'the'.
        List<String> determiners = new ArrayList<>();
        determiners.add("the");
        // 'only' is offered only when the next token is a numeric modifier, as in 'onyl 3 items'.
        if (node.neighbor(1).hasHeadRelation("nummod")) determiners.add("only");
        // A plural head tag (NNS or NNPS) selects 'many'; any other head selects 'one'.
        // requireNonNull throws rather than letting a missing head reach hasPos; the withHead
        // conditions above already require a head.
        determiners.add(Objects.requireNonNull(node.head()).hasPos("NNP?S") ? "many" : "one");

        for (String det : determiners) {
          // Damerau distance counts a swap of adjacent letters as one edit, so 'teh' matches
          // 'the'. Exactly 1 is required, so a correctly written 'the' (distance 0) is never
          // reported.
          if (Levenshtein.WithDamerau.distance(node.lowForm(), det) == 1) {
            return match.withCorrector(NodeCorrector.replace(node, det)).withMessage("Did you mean '" + det + "'?");
          }
        }
        // null means the pattern does not match, so the node produces no report.
        return null;
      });
  }

  /**
   * Matches a coordinating-conjunction token 'o' or 'o' plus one character other than 'r' that has
   * no 'fixed' dependents, and offers 'or'. Between two cardinal numbers, as in '5 ot 10', the
   * optional branch adds 'of', 'to' and 'on' as further replacements. The match concedes to other
   * grammar checkers.
   */
  private static NodePattern mistypedOr() {
    return N.withHeadRelation("cc").form("o[^r]?").noDependents("fixed")
      .and(typoReplacement("or"))
      .andOptionally(N.directlyBefore(N.pos("CD")).directlyAfter(N.pos("CD")).correct(NodeCorrector.replace("of", "to", "on")))
      .and((node, match) -> match.concedingToOtherGrammarCheckers());
  }

  /**
   * Message used by ensureCapitalized for every capitalization it reports.
   */
  private static final String PROPER_NAMES_SHOULD_BE_CAPITALIZED = "Proper names should be capitalized";
  /**
   * Combines multi-word name fixes with single-word case fixes. Each alternative sets its own
   * corrector and message. The trailing exclusions for quotes, hyphens, slashes and hashtags apply
   * only to the single-word group.
   */
  private static NodePattern properNames() {
    // Multi-word alternatives may span neighbors, replacing from the anchor to a neighbor or to
    // the node marked "D". The 'D' mark lets the last replaced node differ between the one-token
    // and the split two-token spelling.
    NodePattern multiWord = or(
      ensureCapitalized("Chrome|Chromium").directlyBefore(N.form("\\d+|browser")),
      N.inFormSequence(0, "google", "docks").correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "Google Docs")).message("Did you mean Google Docs?"),
      or(
        N.inFormSequence(0, "\\.net", "framework")
          .andNot(N.formCaseSensitive("\\.NET").directlyBefore(N.formCaseSensitive("Framework")))
          .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), " .NET Framework")),
        N.formCaseSensitive("\\.Net").correct(NodeCorrector.replace(" .NET"))
      ).message("Did you mean .NET Framework?"),
      spaceX.message("Did you mean SpaceX, the company?"),
      N.form("apple").directlyBefore(or(N.form("id").markAs("D"), N.form("i").directlyBefore(N.form("d").markAs("D"))))
               .andNot(N.formCaseSensitive("Apple").directlyBefore(N.formCaseSensitive("ID")))
               .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.marked("D"), "Apple ID"))
               .message("Did you mean Apple ID?"),
      N.formCaseSensitive("apple").and(beforeSkipping(N.lemma("'s"),
                                                      N.form("carplay|tv|products?|iphones?|ipads?|devices?|id|apps?|ceo|logo|revenues?|headquarters?|offices?|cloud|(mac)?os|computers?|silicon|fans?|stores?|hardware|developers?|" +
                                                             "stock|airpods|founders?|chargers?|launch(ed|es|ing)?|users?|employees?|releas(es|ed|ing)|software|ecosystem|mobile|engineers?|customers?|tablets?|platforms?|accounts?|laptops?|brands?|(smart)?phones?|" +
                                                             "login|profits?|(web)?site|mails?|germany|cell|technology|retail|app|system|mac|quicktime|safari|resellers?|repair|genius|upgrades?|macbooks?|icloud|jobs?|" +
                                                             "keyboard|news|nasdaq|newsroom|online|refurbished|support|updates?|usb|screen|thunderbolt|lightning|dividends?|events?|emails?|education|siri|security")))
        .correct(NodeCorrector.replace("Apple")).message("Did you mean the Apple corporation?"),
      N.form("macs?").noFormCaseSensitive("Macs?").noLabel("PERSON").andNot(N.directlyBefore(or(
        N.form("salad|cosmetics?|lipsticks?|address(es)?|spoof(ing|ers?|s|ed)?|os|books?|(sub)?layers?|protocols?"),
        N.inFormSequence(0, "and|&|n", "cheese"),
        HYPHEN_NODE.noSpaceBefore()
      ))).andNot(afterSkipping(noSpaceHyphen, N.form("big")))
        .correct(NodeCorrector.regexReplace("mac", "Mac")).message("Did you mean Mac computer?")
    );
    // Most single-word entries are fixWordCase calls guarded by syntactic conditions, such as head
    // relation, a following number, or the object of 'install' or 'use', so that ordinary
    // lower-case words are not capitalized out of context.
    NodePattern singleWord = or(
      fixWordCase("Grazie", "JetBrains Grazie")
        .andOr(
          N.withHeadRelation("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound"),
          N.directlyAfterHead().withHead("discourse", N.pos("V.*"))
        ).andNot(N.directlyAfter(N.form("\\[").noSpaceAfter())),
      fixWordCase("IT", "the IT (Information Technology)")
        .withDependent("det|nmod:poss", N.directlyBeforeHead())
        .andOptionally(N.directlyAfter(N.withHeadRelation("det").correct(NodeCorrector.replace("")))),
      fixWordCase("Windows", "Microsoft Windows")
        .andOr(N.directlyBefore(EnglishTreePatterns.number), ROOT.withDependent("case").withDependent("cop")),
      fixWordCase("Opera", "the Opera browser")
        .andOr(N.directlyBefore(or(EnglishTreePatterns.number, N.form("browser"))), N.withHead("obj", N.lemma("install|use"))),
      fileTypes(),
      fixFritzProducts.message("Fritz! products are spelled with an exclamation mark"),
      openAI.message("Did you mean the company OpenAI?"),

      N.formCaseSensitive("Googl(e[ds]?|ing)")
        .pos("VB.*")
        .and(possiblyConj(or(
          withToMark,
          N.withDependent("aux.*|obj|obl")
        ))).andNot(firstWord)
        .andNot(inAllCapitalizedSentence)
        .message("The verb 'to google' should be in lower case")
        .and((node, match) -> match.withCorrector(rawReplace(node.textRange(), node.lowForm()))),
      possiblyConj(or(
        N.withHeadRelation("i?obj|obl|nsubj.*|nmod").andNot(N.withHead("obj", severalDependents("obj"))),
        N.withHead("compound|amod", N.pos("NN.*").and(skipUp("compound", N.withDependent("det|case|nmod:poss")))),
        ROOT.withDependent("det|case|nmod:poss"),
        N.withDependent("cop").noDependents("aux.*")
      )).andNot(N.potentialPos("VB").directlyAfter(N.form("to")))
        .andNot(N.directlyBefore(HYPHEN_NODE))
        .andNot(N.directlyAfter(HYPHEN_NODE))
        .andOr(
          fixWordCase("Google", "the Google search or company"),
          fixWordCase("Gradle", "the Gradle build tool"),
          fixWordCase("React", "the React JS framework").andNot(N.pos("VB").noHeadRelation("compound|amod")),
          fixWordCase("Kindle", "Amazon Kindle"),
          fixWordCase("Excel", "Microsoft Excel"),
          fixWordCase("Skype", "the Skype videoconferencing tool"),
          fixWordCase("Snickers", "the Snickers chocolate bar"),
          fixWordCase("Twitter", "the social network").noPos("VB").andNot(N.inLocalTree().potentialPos("VB").noLabel("PRODUCT")),
          fixWordCase("Markdown", "the formatting language"),
          fixWordCase("Slack", "the Slack messenger").noDependents("det"),
          fixWordCase("Chevy", "Chevrolet")
        ),
      fixWordCase("TV", "television")
    ).andNot(N.directlyAfter(or(quotations, HYPHEN_NODE, anySlash).noSpaceAfter()))
     .andNot(N.directlyBefore(or(quotations, HYPHEN_NODE, anySlash).noSpaceBefore()))
     .andNot(hashtag);

    // Any match from either group reports; the multi-word group is listed first in the or.
    return or(multiWord, singleWord);
  }

  /**
   * Upper-cases file-type words while keeping a plural 's' as written. 'pdfs' becomes 'PDFs' and
   * 'Html' becomes 'HTML'. Forms already written in 3–4 capitals, with or without an s, are
   * skipped. 'php' is reported only as an amod or compound of file, source, inspection or
   * analysis. Tokens with no space on either side, or glued to a following dot and letter as in
   * 'html.parser', are ignored.
   */
  private static NodePattern fileTypes() {
    // The same regex text serves both the node pattern and the local Matcher, whose groups drive
    // the replacement.
    Pattern regex = Pattern.compile("(pdf|html|xml|css|gif|php|jsonl?|sql|xsl|yaml)(s?)", Pattern.CASE_INSENSITIVE);
    return N.form(regex.pattern())
            .noFormCaseSensitive("[A-Z]{3,4}[sS]?")
            .andOr(N.noForm("php"), N.withHead("amod|compound", N.lemma("file|source|inspection|analysis")))
            .andNot(N.noSpaceAround())
            .andNot(N.noSpaceAfter().directlyBefore(dot.noSpaceAfter().directlyBefore(N.form("\\p{L}.*"))))
            .and((node, match) -> {
              // The node already passed N.form with this regex, so a failed match here is treated
              // as an impossible state rather than a normal rejection.
              Matcher matcher = regex.matcher(node.form());
              if (!matcher.matches()) throw new AssertionError();

              // Group 1 is upper-cased with the root locale so the result does not depend on the
              // default locale. For 'jsonl', group 1 is 'jsonl' and group 2 is empty, giving
              // 'JSONL'.
              return match.withCorrector(rawReplace(node.textRange(), matcher.group(1).toUpperCase(Locale.ROOT) + matcher.group(2)));
            })
            .message("File types are usually capitalized");
  }

  /**
   * Matches the lower-cased ideal form while excluding the exact ideal spelling, so only other
   * casings reach the corrector. For example, fixWordCase("TV", ...) turns 'tv' or 'Tv' into 'TV'.
   * All-caps text is skipped. The ideal string is also used as a regex, so it must contain no
   * regex metacharacters.
   */
  private static NodePattern fixWordCase(String ideal, String whatWasMeant) {
    return N.form(ideal.toLowerCase(Locale.ROOT))
      .noFormCaseSensitive(ideal)
      .andNot(upperCase)
      .correct(NodeCorrector.replace(ideal))
      .message("Did you mean " + whatWasMeant + "?");
  }

  /**
   * %s is filled with phrase.source() in diacriticRegex.
   */
  private static final String DIACRITIC_MESSAGE = "This %s-borrowed phrase usually has diacritics";

  private static NodePattern ensureCapitalized(String... patterns) {
    NodePattern alreadyCapitalized = N.formCaseSensitive(patterns[0]);
    for (int i = 1; i < patterns.length; i++) {
      alreadyCapitalized = alreadyCapitalized.and(N.withNeighbor(i, N.formCaseSensitive(patterns[i])));
    }

    // Each pattern is one alternation regex for one consecutive token, and the sequence is matched
    // on lower-cased patterns. The lambda then decides whether any token needs fixing.
    return N.inFormSequence(0, StreamEx.of(patterns).map(w -> w.toLowerCase(Locale.ROOT)).toArray(String.class))
      .and((node, match) -> {
        // The ideal form comes from the actual text, upper-casing only its first character. So
        // with patterns {"Ab|Cd"}, the text 'cd' becomes 'Cd' and 'cD' becomes 'CD'.
        List<String> ideal =
          IntStreamEx.range(0, patterns.length).mapToObj(index -> StringTools.uppercaseFirstChar(node.neighbor(index).form())).toList();

        NodeCorrector corrector = null;
        // Only tokens whose text differs from the ideal get a replacement, and multiple
        // replacements are joined into one corrector.
        for (int i = 0; i < patterns.length; i++) {
          if (!node.neighbor(i).form().equals(ideal.get(i))) {
            NodeCorrector replace = NodeCorrector.replace(node.neighbor(i), ideal.get(i));
            corrector = corrector == null ? replace : corrector.join(replace);
          }
        }

        // With no differing token the text is already capitalized, so there is no match.
        if (corrector == null) {
          return null;
        }

        return match.withCorrector(corrector).withMessage(PROPER_NAMES_SHOULD_BE_CAPITALIZED);
      });
  }

  /**
   * %s is filled with the phrase source, typically a country name.
   */
  private static final String GEO_MSG = "If it\u2019s a city in %s, it\u2019s usually written with diacritics";

  /**
   * Requires a leading non-zero digit, so '01st' is never treated as an ordinal.
   */
  private static final String suffixableOrdinal = "[1-9]+\\d*";
  /**
   * Matches a number followed, after a space, by a two-letter lower-case token equal to the
   * expected suffix. '21 st' matches because expectedSuffix("21") is 'st'; '21 nd' does not.
   * Package-visible so other rules can reuse it.
   */
  static final NodePattern numberWithSeparateSuffix = N.inFormSequence(0, suffixableOrdinal, "[a-z]{2}")
    .spaceAfter().and(num -> expectedSuffix(num.form()).equals(num.neighbor(1).lowForm()));

  /**
   * wrongEnding handles a glued number and two-letter suffix that is the wrong ordinal, such as
   * '1rd'. separateEnding handles a correct suffix split off by a space, such as '2 nd'. The
   * excluded forms keep units, times and similar abbreviations glued to numbers, like '5km' or
   * '10pm', from being read as ordinals. Numbers under a location head or after a number-like
   * token or currency sign are also ignored.
   */
  private static NodePattern numberEnding(KnownPhrases knownPhrases) {
    String regex = "(" + suffixableOrdinal + ")[a-z]{2}";
    Pattern pattern = Pattern.compile(regex);
    NodePattern wrongEnding = N.formCaseSensitive(regex)
      .noFormCaseSensitive("\\d+(bn|[ap]m|yo|(da|[QRYZEPTGMkhdcm\u03bcnf])?(s|m|g|A|K|mol|cd|rad|sr|Hz|N|Pa|J|W|V|F|\u03A9|S|Wb|T|lm|lx|Bq|Sv|kat|L|l|M)" +
                                 "|MMBtu|lux|rad|grad|pt|mpg|[ndkmgt](b|hz)|ms|px|[kdcm]m|[kmhc]g|[md]l|b?hp|cc|lb|ft|hr|min|sec|[symw]|[rf]p[smhdy]|xx)")
      .andNot(N.withHead(N.label("LOCATION")))
      .andNot(N.directlyAfter(or(withNumberLikeForm, N.form("[$\u00A3\u20AC\u00A5\u20BD]"))))
      .and((node, match) -> {
        // The form passed the same regex case-sensitively, so this only extracts the digits; the
        // null return is a guard.
        Matcher m = pattern.matcher(node.form());
        if (!m.matches()) return null;

        String number = m.group(1);
        // For '1rd' the number is '1', the expected suffix is 'st', and the replacement '1st' is
        // reported. equalsIgnoreCase keeps '1ST' or '21St' from being reported as wrong endings.
        String replacement = number + expectedSuffix(number);
        if (replacement.equalsIgnoreCase(node.form())) return null;

        Tree tree = node.tree();
        // A number that lies inside a known valid phrase of the sentence text (inclusive range) is
        // left alone.
        if (knownPhrases.validPhrases(tree.text()).stream().anyMatch(tr -> tr.containsInclusive(node.textRange()))) {
          return null;
        }

        match = match.withCorrector(NodeCorrector.replace(node, replacement));

        // m.end(1) is where the digits stop, so the rest is the two-letter suffix.
        String actualSuffix = node.form().substring(m.end(1));
        // when the expected suffix doesn't match the actual one, but probably the latter is intended as a new word,
        // offer to replace the number without changing the suffix, but with a space before the latter
        if (actualSuffix.length() == 2 && tree.treeSupport().tagToken(actualSuffix).hasPos("IN|CC")) {
          // For '5at' the first corrector gives '5th'. Because 'at' tags as IN, the split '5 at'
          // is also passed to withCorrector.
          match = match.withCorrector(NodeCorrector.replace(node, number + " " + actualSuffix));
        }
        return match;
      }).message("Incorrect ordinal number ending");
    // The suffix token must be concatenable with the previous one, so the fix merges '2 nd' into
    // one word.
    NodePattern separateEnding = numberWithSeparateSuffix.directlyBefore(forceConcatWithPrev)
      .message("The ordinal suffix should go directly after the number");

    return or(wrongEnding, separateEnding);
  }

  /**
   * Only the last two digits matter for the suffix. Cutting to them keeps parseInt from
   * overflowing on long digit strings: '123456789012' is reduced to '12', giving 'th'. The input
   * must be all digits, as both callers guarantee through suffixableOrdinal.
   */
  private static String expectedSuffix(String number) {
    return expectedSuffix(Integer.parseInt(number.length() > 2 ? number.substring(number.length() - 2) : number));
  }

  static String expectedSuffix(int number) {
    // 4 to 20 cover the teens, so 11, 12 and 13 get 'th' rather than 'st', 'nd', 'rd'. Examples:
    // 112 → 12 → 'th'; 121 → 21 → 'st'; 103 → 3 → 'rd'; 0 → 'th'. A negative argument leaves a
    // negative remainder and falls to 'th'.
    int lastTwoDigits = number % 100;
    return lastTwoDigits > 3 && lastTwoDigits < 21 ? "th" : switch (lastTwoDigits % 10) {
      case 1 -> "st";
      case 2 -> "nd";
      case 3 -> "rd";
      default -> "th";
    };
  }

  /**
   * Named-entity labels treated as places; also reused as a regex alternation in the patterns
   * below.
   */
  private static final String NER_GEO_LABELS = "GEO_POLITICAL_ENTITY|LOCATION";

  /**
   * Indexes phrases by their diacritic-free lower-case first word. Each node looks up candidates
   * by its own stripped lower-case form, checks them in list order, and reports the first phrase
   * whose words match the following tokens apart from diacritics. The reported range and
   * replacement span from the node to the phrase's last word.
   */
  private static NodePattern diacriticRegex(List<KnownPhrases.Phrase> phrases, String message) {
    // Skips a phrase whose last word runs straight into a place or organization entity, since the
    // text is then probably part of a longer name.
    NodePattern continuingNer = N.directlyBefore(N.label(NER_GEO_LABELS + "|ORGANIZATION"));
    MostlySingularMultiMap<String, KnownPhrases.Phrase> entries = new MostlySingularMultiMap<>(
      StreamEx.of(phrases).groupingBy(SpellingRules::diacriticKey)
    );
    return custom((node, match) -> {
      // The lookup key is built like diacriticKey, so 'Cafe' and 'café' both reach phrases
      // starting with 'café'. null means no phrase starts with this word.
      List<KnownPhrases.Phrase> candidates = entries.getList(Diacritics.removeDiacritics(node.lowForm()));
      if (candidates == null) return null;

      for (KnownPhrases.Phrase phrase : candidates) {
        if (shouldCorrectDiacritics(phrase, node)) {
          // Hyphens count as words of their own, so the last token index follows the split in
          // words(). 'vis-à-vis' has 5 parts and ends at neighbor(4).
          Node last = node.neighbor(words(phrase).length - 1);
          if (!continuingNer.matches(last)) {
            return match.withReportedRange(node.startOffset(), last.endOffset(), node.tree())
                        .withCorrector(NodeCorrector.replaceNodes(node, last, phrase.phrase()))
                        .withMessage(String.format(message, phrase.source()));
          }
        }
      }
      return null;
    });
  }

  private static String[] words(KnownPhrases.Phrase phrase) {
    // Splits on spaces and around each hyphen while keeping the hyphen, so 'a-b c' gives ['a',
    // '-', 'b', 'c'].
    return phrase.phrase().split(" |(?=-)|(?<=-)");
  }

  private static String diacriticKey(KnownPhrases.Phrase phrase) {
    return Diacritics.removeDiacritics(words(phrase)[0].toLowerCase(Locale.ROOT));
  }

  /**
   * True only when the text differs from the phrase in lower case but equals it once diacritics
   * are removed. 'cafe au lait' against 'café au lait' is corrected; already accented text or
   * differently cased text is not. If the text has fewer tokens than the phrase, the list lengths
   * differ and nothing is reported.
   */
  private static boolean shouldCorrectDiacritics(KnownPhrases.Phrase phrase, Node node) {
    String[] words = words(phrase);
    // limit stops at the phrase length, and near the end of the text the list may be shorter.
    List<String> wordsInText = node.forward().limit(words.length).map(Tree.Token::lowForm).toList();
    List<String> wordsLow = StreamEx.of(words).map(s -> s.toLowerCase(Locale.ROOT)).toList();
    List<String> bareExpected = StreamEx.of(wordsLow).map(Diacritics::removeDiacritics).toList();
    return !wordsLow.equals(wordsInText) &&
           bareExpected.equals(wordsInText.stream().map(Diacritics::removeDiacritics).toList());
  }

  /**
   * Builds general borrowed-phrase checks from the diacritics phrase file. Named entities, proper
   * nouns in the local tree and all-caps text are excluded, as is 'a' directly before an entity.
   * 'resume' is excluded when used without a determiner, as a non-noun, in a compound or after
   * 'to', and 'nee' unless followed by a person.
   */
  private static NodePattern missingDiacritic(KnownPhrases kp) {
    return diacriticRegex(kp.phrasesFromFile(kp.diacriticsPath()), DIACRITIC_MESSAGE)
      .andNot(
          or(
            N.label("ORGANIZATION|LOCATION|PERSON"),
            N.form("a").directlyBefore(N.label("ORGANIZATION|LOCATION|PRODUCT|MISC")),
            N.inLocalTree().pos("NNP"),
            upperCase,
            N.lemma("resume").andOr(nounWithoutDeterminer, N.noPos("NN"), compound, N.directlyAfter(N.form("to"))),
            N.form("nee").andNot(N.directlyBefore(N.label("PERSON")))
          )
      );
  }

  /**
   * Checks capitalized place entities against the geographic phrase file. A word continuing
   * another place or organization entity is skipped, as is one followed by an unlabelled
   * capitalized word, an 'et al' or 'at al' dependent, a nummod or dep relation, or a determiner.
   * 'Que' is also skipped in sentences that mention the country or the listed city.
   */
  private static NodePattern geoDiacritics(KnownPhrases kp) {
    return capitalized
      .label(NER_GEO_LABELS)
      .andNot(N.directlyAfter(N.label(NER_GEO_LABELS + "|ORGANIZATION")))
      .andNot(N.directlyBefore(capitalizedMiddle.noLabel(".*")))
      .noDependents(".*", N.inFormSequence(1, "[ea]t", "al"))
      .noHeadRelation("nummod|dep")
      .noDependents("det")
      .andNot(N.inFormSequence(2, "kingdom", "of", "god"))
      .andNot(N.form("Que").inSentenceWith(
        N.form("canada|montr[\u00e9e]al"))
      )
      .and(diacriticRegex(kp.phrasesFromFile(kp.geoDiacriticsPath()), GEO_MSG));
  }
}
