/*
 * Builds the English hyphen and dash rules as chains of NodePattern conditions over the dependency
 * tree. Shared static patterns describe positions: sentence-initial enumeration marks, dashes
 * before a comma, numeric and calendar ranges, minus signs, and dashes inside compounds. rules()
 * combines them into four rules, each with a message, a reported range and a corrector that
 * rewrites the token. Static fields initialise in declaration order, so each pattern must come
 * after the ones it reuses, e.g. toEnInRange after separatesRange.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.common.FormattingIssues;
import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.Map;
import java.util.Objects;

class HyphenVsDash {

  /**
   * Matches a node that starts the form sequence "t", any token, "shirt", as in a spaced "t -
   * shirt", so that split can still be treated as a compound.
   */
  private static final NodePattern tShirt = NodePattern.N.inFormSequence(0, "t", ".*", "shirt");
  /**
   * Marks the dash "DashLike" and the word before it "BeforeDash". That left word must be a
   * compound, an obl of an adjective or an obj with a compound right before its head, or a
   * capitalised amod. A spaced dash after a lowercase word is rejected. Worked case: in "a German
   * — Czech movie", "German" is a capitalised word, and "Czech" is an amod of "movie", an NN with
   * the determiner "a". The dash therefore joins a compound.
   */
  private static final NodePattern joinsCompound = NodePattern.N.markAs("DashLike")
    .andNot(CommonPatterns.DASH_NODE.spaceAround().directlyAfter(NodePattern.not(CommonPatterns.capitalized)))
    .directlyAfter(NodePattern.N.markAs("BeforeDash")
                     .andOr(NodePattern.N.inCloudTree().andOr(
                              EnglishTreePatterns.compound,
                              NodePattern.N.withHead("obl:.*", NodePattern.N.pos("JJ")),
                              NodePattern.N.withHeadRelation("obj").withDependent("compound", NodePattern.N.directlyBeforeHead())),
                            CommonPatterns.capitalized.withHeadRelation("amod"))
                     .andOr(NodePattern.N.anyPos(), tShirt))
    .directlyBefore(NodePattern.N.withHead(
      NodePattern.N.noDependents("compound", NodePattern.N.before("BeforeDash")))
        .andOr(
          NodePattern.N.withHead("amod", NodePattern.or(
              NodePattern.N.pos("NNS"),
              NodePattern.N.pos("NN").withDependent("det")
            )),
          NodePattern.N.withHeadRelation("obj").and(NodePattern.markedNodeMatches("BeforeDash", tShirt)))
    );

  /**
   * Matches a dash that splits a head from its dependent, or an obl/advcl dependent from its head.
   * The first case is rejected for an unspaced dash whose head is a noun (NN.?) with only punct or
   * amod dependents placed before it.
   */
  private static final NodePattern separatesPhrases = NodePattern.or(
    CommonPatterns.separatesHeadDependent(NodePattern.N)
      .andNot(
        NodePattern.N.noSpaceAround().withHead(
          NodePattern.N.pos("NN.?").withOnlyDependents(
            NodePattern.N.withHeadRelation("punct|amod").beforeHead()))),
    CommonPatterns.separatesDependentHead(NodePattern.N.withHeadRelation("obl|advcl"))
  );

  private static final NodePattern doubleHyphen = NodePattern.N.form("--");

  /**
   * Shared by two patterns and by the rule examples, so the message text must stay identical in
   * each place.
   */
  private static final String ENUMERATION_MSG = "Use an em dash for enumerations or dialogue turns";

  /**
   * Matches at the first token, after a sentence-opening quote, or after a properly spaced colon.
   * It is rejected when the root's final punctuation is this same mark, and it needs a space or a
   * capitalised word after it. The replacement prefix depends on the token before the mark: none
   * at text start, a newline after a colon, otherwise a space. So "- First" becomes "— First", and
   * "steps: - open" puts "— open" on a new line.
   */
  private static final NodePattern toEnumerationEmDash = NodePattern.or(
      CommonPatterns.firstToken,
      NodePattern.N.directlyAfter(
        NodePattern.or(
          CommonPatterns.firstToken.and(Quotes.ANY),
          FormattingIssues.properlySpacedColon.and(CommonPatterns.reportWithPrevWord)
        )
      )
    ).markAs("FirstHyphenOrDash")
    .andNot(NodePattern.N.inPhrase(NodePattern.ROOT.withDependent(
      "punct", CommonPatterns.lastWord.sameWordAs("FirstHyphenOrDash")
    )))
    // Don't eat up multiple hyphens
    .andNot(doubleHyphen)
    .andOr(NodePattern.N.spaceAfter(),
           NodePattern.N.directlyBefore(CommonPatterns.capitalized).reportEverythingTouched()).includeIntoReport()
    .directlyBefore(NodePattern.N.includeIntoReport())
    .and((node, match) -> match
      .withCorrector(
        CommonPatterns.replaceWithWhitespace(
            node,
            (node.prevNode() == null ? "" : FormattingIssues.properlySpacedColon.matches(node.prevNode()) ? "\n" : " ") + "— "
          )
          .batchCapable("FrontHyphenToEmDash")
      )
      .enableAutoFix()
      .withReportedRange(CommonPatterns.includeSurroundingWhitespace(node), node.tree())
    ).message(ENUMERATION_MSG);
  /**
   * Matches a token with a space before it that sits directly before a comma but not directly
   * after one. It is replaced by "—" and auto-fixed, and the report runs from the previous word to
   * the next token, including surrounding whitespace.
   */
  private static final NodePattern toParentheticalEmDash = NodePattern.N.spaceBefore()
    .directlyBefore(CommonPatterns.comma)
    .andNot(NodePattern.N.directlyAfter(CommonPatterns.comma))
    .correct(NodeCorrector.replace("—").batchCapable("ParentheticalHyphenToEmDash"))
    .and(CommonPatterns.reportWithPrevWord)
    .and(CommonPatterns.reportWithNext)
    .and((node, match) -> match
      .withReportedRange(CommonPatterns.includeSurroundingWhitespace(node),
                         node.tree())
      .enableAutoFix())
    .message("Use an em dash after parenthetical clauses");

  /**
   * Forms that begin with a digit, such as "12", "3rd" or "1990s". Something like "3x4" is
   * rejected.
   */
  private static final NodePattern numberOrCount = NodePattern.N.form("\\d+.*")
    // exclude dimensions and equations
    .andNot(NodePattern.N.form(".*[=x×].*"));

  /**
   * separatesRange rejects a left number that is a nummod or compound of one of these words or
   * labels, or that directly follows one of them.
   */
  private static final NodePattern notRangeHead = NodePattern.or(
    NodePattern.N.lemma("ISO|aircraft|Boeing|Airbus|Bombardier|session"),
    NodePattern.N.label("GEO_POLITICAL_ENTITY|LOCATION|ORGANIZATION|NICKNAME|EVENT"));

  /**
   * A hyphen directly after a root word that has an appositive, or whose neighbour two positions
   * away is labelled LOCATION. separatesRange refuses these outright.
   */
  private static final NodePattern postalHyphen =
    CommonPatterns.HYPHEN_NODE
      .andOr(
        NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("root")
                                      .withDependent("appos")),
        NodePattern.N.withNeighbor(2, NodePattern.N.label("LOCATION")));

  /**
   * The numeric branch needs a number on each side. The right number may follow a skipped era or
   * currency token, and it must not precede another hyphen unless that hyphen comes before "year".
   * The left number may precede a skipped era, am/pm or currency token, and must not be a subject
   * or follow another hyphen. A number after a four-digit year and a colon, or one headed by "p.",
   * counts only as an ascending range. A hyphen between a year and a single digit is excluded. The
   * time branch covers tokens like "9 a.m . - 5 p.m".
   */
  static final NodePattern separatesRange =
    NodePattern.not(postalHyphen)
      .andOr(
        // number (optionally after an era or currency) - number (optionally before an era, am/pm or currency)
        CommonPatterns.beforeSkipping(
            NodePattern.N.form("BC|AD|[$£€¥₽]"),
           numberOrCount
           .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE
                                                  .andNot(NodePattern.N.directlyBefore(NodePattern.N.lemma("year")))))
           ).and(
          CommonPatterns.afterSkipping(
            NodePattern.N.form("BC|AD|[ap]\\.?m\\.?|[$£€¥₽]"),
            numberOrCount.noHeadRelation("nsubj|<unk>")
              .andNot(NodePattern.N.withHead("nummod|compound", notRangeHead))
              .andNot(NodePattern.N.directlyAfter(NodePattern.or(CommonPatterns.HYPHEN_NODE, notRangeHead)))
              .andNot(NodePattern.or(
                  NodePattern.N.inFormSequence(2, "[123][0-9]{3}", ":", "\\d+"),
                  NodePattern.N.withHead(NodePattern.N.form("p\\.?"))
                ).andNot(CommonPatterns.ascendingRange)
              )))
          .andNot(NodePattern.N.directlyAfter(DateChecker.year)
            .directlyBefore(NodePattern.N.form("\\d"))),

        // time ranges with a.m./p.m.
        NodePattern.N.inFormSequence(2, "[ap]\\.?m", "\\.",".*",".*","[ap]\\.?m")
          .withNeighbor(-3, numberOrCount)
          .directlyBefore(numberOrCount)
          .reportEverythingTouched(),

        // month - month, weekday - weekday
        NodePattern.N.directlyBefore(EnglishDateChecker.INSTANCE.month)
          .directlyAfter(EnglishDateChecker.INSTANCE.month),
        NodePattern.N.directlyBefore(EnglishDateChecker.INSTANCE.dayOfWeek)
          .directlyAfter(EnglishDateChecker.INSTANCE.dayOfWeek)
      );

  /**
   * A bare number or a lowercase letter with optional digits, such as "42", "x" or "a1".
   */
  private static final NodePattern variable = NodePattern.N.form("\\d+|[a-z]\\d*");

  /**
   * Treats the hyphen as a minus when arithmetic sits on either side, possibly behind parentheses,
   * or when parenthesised variables sit on both sides. hyphenToDash excludes these matches.
   */
  private static final NodePattern seemsMinus =
    NodePattern.or(
      CommonPatterns.afterSkipping(
          CommonPatterns.closingParen,
          CommonPatterns.afterSkipping(
            CommonPatterns.openingParen,
            CommonPatterns.arithmetics)),
      CommonPatterns.beforeSkipping(
          CommonPatterns.openingParen,
          CommonPatterns.beforeSkipping(
            CommonPatterns.closingParen,
            CommonPatterns.arithmetics)),
      // (x)-(y)
      CommonPatterns.afterSkipping(
          CommonPatterns.closingParen,
          variable
            ).and(
          CommonPatterns.beforeSkipping(
              CommonPatterns.openingParen,
              variable)));

  private static final String HYPHEN_TO_DASH_MSG = "Use a dash to separate phrases";

  private static final String RANGE_MSG = "Use an en dash in ranges and scores";

  private static final String COMPOUND_MSG = "Use a no-space hyphen in compound words";

  /**
   * Reports the tokens before and after the dash. replaceWithWhitespace swaps the dash and its
   * surrounding spaces for "–", so "7-9" becomes "7–9" and "2001—2015" becomes "2001–2015".
   */
  private static final NodePattern toEnInRange = separatesRange.and(CommonPatterns.reportWithNext)
    .directlyAfter(NodePattern.N.includeIntoReport())
    .and((node, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(node, "–")
      .batchCapable("RangeToEnDash")))
    .message(RANGE_MSG);

  static List<Rule.PatternRule> rules() {
    // Each example map sets the dash style that the expected correction assumes, e.g. "spaces - I"
    // becomes "spaces—I", "spaces — I" or "spaces – I".
    return List.of(
      new Rule.PatternRule(
        "Punctuation.HYPHEN_TO_DASH", "Use dashes instead of hyphens between phrases",
        "Hyphens are typically used to join words together; dashes are longer and are used to separate phrases and wrap parenthetical clauses.",
        "https://en.wikipedia.org/wiki/Dash", hyphenToDash(),
        new Example("These em dashes without <b>spaces - I</b> like them!", List.of(HYPHEN_TO_DASH_MSG),
                   List.of("These em dashes without spaces<b>—I</b> like them!"), Map.of(EnglishParameters.DASH_STYLE, EnglishParameters.DashStyle.emNoSpace.id())),
        new Example("These em dashes with <b>spaces - I</b> like them!", List.of(HYPHEN_TO_DASH_MSG),
                   List.of("These em dashes with spaces<b> — I</b> like them!"), Map.of(EnglishParameters.DASH_STYLE, EnglishParameters.DashStyle.emSpaced.id())),
        new Example("These en dashes are always with <b>spaces - I</b> like them!", List.of(HYPHEN_TO_DASH_MSG),
          List.of("These en dashes are always with <b>spaces – I</b> like them!"), Map.of(EnglishParameters.DASH_STYLE, EnglishParameters.DashStyle.en.id()))
      ),
      new Rule.PatternRule(
        "Punctuation.LEADING_HYPHEN_TO_DASH",
        "Hyphen used instead of a dash at the sentence start", "Use an em dash for enumerations or dialogue turns.",
        "https://en.wikipedia.org/wiki/Dash",
        CommonPatterns.dashLikeHyphens.and(toEnumerationEmDash),
        new Example("<b>- First</b>, open the file.", ENUMERATION_MSG, "<b>— First</b>, open the file.")
      ) {
        // On by default only for clients that can apply auto-fixes. The rule also ignores
        // sentences flagged as badly parsed.
        @Override
        public boolean isEnabledByDefault(RuleClient client) {
          return client.supportsAutoFixes();
        }
      }.ignoreCrazyParses(),
      new Rule.PatternRule(
        "Punctuation.HYPHEN_VS_DASH",
        "Hyphen vs. en dash vs. em dash", "Checks that hyphens and dashes are used correctly.",
        "https://en.wikipedia.org/wiki/Dash",
        hyphenVsDash(),
        new Example("<b>– This</b> is an enumeration item.", ENUMERATION_MSG,
          "<b>— This</b> is an enumeration item."),
        new Example("It’s a <b>German —</b> Czech movie.", COMPOUND_MSG, "It’s a <b>German-Czech</b> movie.")
      ),
      new Rule.PatternRule("Punctuation.HYPHEN_IN_RANGES", "Use en dashes for ranges",
                           "An en dash is used to show a range or span of numbers, dates, or time.\n" +
                           "It essentially means <i>to</i> or <i>through</i>.\nThe same applies to scores, where it means <i>to</i>.\n",
                           "https://www.dailywritingtips.com/use-a-dash-for-number-ranges", hyphenInRanges(),
        new Example("Read chapters <b>7-9</b> before Friday.", RANGE_MSG, "Read chapters <b>7–9</b> before Friday."),
        new Example("She lived there from <b>2001—2015</b>.", RANGE_MSG, "She lived there from <b>2001–2015</b>."),
        new Example("The final score was <b>3-1</b>.", RANGE_MSG, "The final score was <b>3–1</b>.")
      ) {
        @Override
        public boolean isEnabledByDefault(RuleClient client) {
          // The range rule follows the same default as the leading-hyphen rule: on only when
          // auto-fixes are supported.
          return client.supportsAutoFixes();
        }
      }
    );
  }

  /**
   * allow2Hyphen covers phrases containing "#" runs, "exec" or "...kmmacros" dependents, or
   * starting with "end" or "draw.io". Hyphens in or beside such phrases are left alone.
   */
  private static NodePattern hyphenToDash() {
    // contexts where double hyphens are literal syntax rather than dashes
    NodePattern allow2Hyphen = NodePattern.or(
      NodePattern.N.withDependent(".*", NodePattern.N.formCaseSensitive("#+|.*kmmacros|exec")),
      NodePattern.N.withPhraseStart(NodePattern.N.formCaseSensitive("end|draw.io")));
    // Rejects runs such as "- -" and "--" next to brackets, colons, semicolons or other hyphens.
    // What remains is either a parenthetical dash before a comma, or a spaced hyphen that
    // separates phrases and is not a range, a minus, next to another spaced dash, or after a
    // colon. Each andOptionally adds its corrector only when DASH_STYLE matches its value:
    // no-space em dash, spaced em dash, or en dash replacing only the hyphen.
    return CommonPatterns.dashLikeHyphens.markAs("Hyphen")
      .andNot(CommonPatterns.HYPHEN_NODE.directlyBefore(CommonPatterns.HYPHEN_NODE.spaceAfter()))
      .andNot(CommonPatterns.HYPHEN_NODE.spaceAfter().directlyAfter(CommonPatterns.HYPHEN_NODE.spaceBefore()))
      .andNot(doubleHyphen.directlyBefore(NodePattern.N.form("[\\[:-]")))
      .andNot(doubleHyphen.directlyAfter(NodePattern.N.form("[;\\]-]")))
      .andNot(doubleHyphen.withHead(NodePattern.N.form("#+")))
      .andNot(NodePattern.N.inPhrase(allow2Hyphen))
      .andNot(NodePattern.N.withNextSibling(allow2Hyphen))
      .andOr(toParentheticalEmDash,
             NodePattern.N.spaceAround()
               .and(separatesPhrases)
               .andNot(separatesRange)
               .andNot(seemsMinus)
               // nested dashes
               .andNot(NodePattern.N.directlyAfter(EnglishTreePatterns.dashes.spaceAround()))
               .andNot(NodePattern.N.directlyBefore(EnglishTreePatterns.dashes.spaceAround()))
               .directlyAfter(NodePattern.not(CommonPatterns.colon))
               .and(CommonPatterns.reportWithPrevWord)
               .directlyBefore(NodePattern.N.includeIntoReport())
               // the correction depends on the configured dash style
               .andOptionally(
                 EnglishParameters.DASH_STYLE.withValue("|emDashNoSpace")
                   .and(NodePattern.custom((node, match) ->
                     match.withCorrector(CommonPatterns.replaceWithWhitespace(node, "—").batchCapable("PhraseHyphenToNoSpaceEmDash"))))
               )
               .andOptionally(
                 EnglishParameters.DASH_STYLE.withValue("|emDashSpaced")
                   .and(NodePattern.custom((node, match) ->
                     match.withCorrector(CommonPatterns.replaceWithWhitespace(node, " — ").batchCapable("PhraseHyphenToSpacedEmDash"))))
               )
               .andOptionally(
                 EnglishParameters.DASH_STYLE.withValue("|enDash")
                   .correct(NodeCorrector.replace("–").batchCapable("PhraseHyphenToEnDash")))
               .and((node, match) -> match.enableAutoFix())
               .message(HYPHEN_TO_DASH_MSG)
      );
  }

  private static NodePattern hyphenVsDash() {
    // Covers three cases. An en dash in an enumeration or parenthetical position reuses those
    // fixes. An unspaced en dash that separates phrases away from numbers gets spaces, as " – ". A
    // spaced hyphen or any dash inside a compound becomes a plain hyphen.
    return NodePattern.or(
          NodePattern.N.form("–").andOr(toEnumerationEmDash, toParentheticalEmDash),
          NodePattern.N.form("–").andNot(NodePattern.N.spaceAround())
            .andNot(NodePattern.N.directlyBefore(numberOrCount))
            .andNot(NodePattern.N.directlyAfter(numberOrCount))
            .and(separatesPhrases)
            .and(CommonPatterns.reportWithPrevWord).and(CommonPatterns.reportWithNext)
            .and((node, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(node, " – ").batchCapable("PhraseEnDashSpace")))
            .message("Surround en-dashes with spaces when separating phrases"),
          NodePattern.or(CommonPatterns.HYPHEN_NODE.spaceAround(), CommonPatterns.DASH_NODE)
            .and(joinsCompound)
            .and((dashLike, match) -> {
              // prevNode is non-null because joinsCompound requires the dash to follow the
              // "BeforeDash" word. Each loop step widens the correction to earlier compound parts
              // of that word.
              NodeCorrector corrector = CommonPatterns.replaceWithWhitespace(dashLike, "-");
              // also join the earlier parts of a multi-word compound with hyphens
              for (Node compound : Objects.requireNonNull(dashLike.prevNode()).findDependents("compound")) {
                if (compound.isBefore(dashLike)) {
                  // The gap from the compound's end to the next token's start becomes "-". If
                  // "ice" is a compound of "cream" in "ice cream - based", the fix yields
                  // "ice-cream-based". nextNode exists because the compound lies before the dash.
                  corrector = corrector.join(NodeCorrector.rawReplace(compound.endOffset(), Objects.requireNonNull(compound.nextNode()).startOffset(), "-"));
                  // Widens the report to each joined part so the highlighted text matches the
                  // whole rewrite.
                  match = match.withReportedNode(compound);
                }
              }
              return match.withCorrector(corrector);
            }).and(CommonPatterns.reportWithPrevWord)
            .message(COMPOUND_MSG));
  }

  /**
   * Accepts a hyphen or em dash that is either a numeric or calendar range, or an
   * unspaced-excluded dash between two capitalised LOCATION/GEO_POLITICAL_ENTITY words. In the
   * place-name case, the right name is rejected when skipUp over "compound" reaches a word with a
   * "conj" dependent.
   */
  private static NodePattern hyphenInRanges() {
    return NodePattern.or(CommonPatterns.HYPHEN_NODE, NodePattern.N.form("—"))
      .andOr(toEnInRange,
       // ranges between place names
       NodePattern.not(CommonPatterns.noSpaceHyphen).directlyBefore(
           CommonPatterns.capitalizedMiddle.label("LOCATION|GEO_POLITICAL_ENTITY").andNot(CommonPatterns.skipUp("compound", NodePattern.N.withDependent("conj"))))
       .directlyAfter(CommonPatterns.capitalized.label("LOCATION|GEO_POLITICAL_ENTITY"))
       .and((node, match) -> match.withCorrector(CommonPatterns.replaceWithWhitespace(node, "–").batchCapable("RangeToEnDash")))
       .reportEverythingTouched()
       .message("The en dash usually replaces the word 'to' between place names"));
  }
}
