package ai.grazie.rules.en;

import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatcher;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

class RelativeClauses {
  /**
   * "which" as subject of a clause that ends either the sentence or the first part of a
   * coordinated or paratactic sentence, which makes it a candidate for referring to a whole
   * clause.
   */
  static final NodePattern possiblySententialRelativeBasicPattern = NodePattern.N
    .withDependent("nsubj", NodePattern.N.form("which"))
    .withHead(NodePattern.N.inPhrase(EnglishTreePatterns.clause).markAs("ClauseHead"))
    .withPhraseEnd(NodePattern.or(
      // rel in the end of the whole sentence
      CommonPatterns.lastWord,
      // rel in the end of the first part of a complex sentence
      NodePattern.N.markAs("PhraseEnd").directlyBefore(NodePattern.N.inPhrase(
        NodePattern.N.after("PhraseEnd").withHead("conj|parataxis", NodePattern.N.before("ClauseHead")))))
    );

  private static final NodePattern possiblySententialRelative = possiblySententialRelativeBasicPattern.andOr(
    CommonPatterns.possiblySkipDown("cop|aux|aux:pass", NodePattern.N.pos("VBZ|MD")).andOr(
      // if we have two "is", probably a past + present is a mistake
      NodePattern.N.withHead("(acl|advcl):relcl", NodePattern.N.withDependent("cop", NodePattern.N.pos("VBD")))
        .withDependent("cop", NodePattern.N.form("is")),
      NodePattern.N.pos("NN").withDependent("det", NodePattern.N.form("an?").andNot(NodePattern.N.directlyAfter(NodePattern.N.form("neither")))),
      NodePattern.N.pos("JJ|VB[NG]").noDependents("aux", NodePattern.N.lemma("will")).withHead("(acl|advcl):relcl", NodePattern.N.noPos("NN")
        .andNot(NodePattern.N.directlyBefore("Which")))),
    NodePattern.N.pos("WRB|JJR").withDependent("cop"),
    // can start with "Which is" phrase in "There is rule Y3Q, which is intended to..."
    NodePattern.N.pos("VBZ").directlyAfter("Which").markAs("SentRel").andOr(
      NodePattern.N.withHead("(acl|advcl):relcl", NodePattern.or(
        NodePattern.N.pos("NNS").andNot(NodePattern.N.directlyBefore("Which")),
        NodePattern.ROOT.andOr(
          NodePattern.N.noDependents("cop")
            .withDependent(".*", NodePattern.N.afterHead().before("Which").noHeadRelation("acl"))
            .and(NodePattern.markedNodeMatches("SentRel", NodePattern.not(NodePattern.<Node>custom(rel -> {
              // for sentences like "Google's Licensing Department should look into the ease of integrating X with Y,
              //   which Engineering thinks is 3 person-weeks and then you should charge $N + %M for your integration"
              // we don't want to change the phrase separator here
              Node beforeWhich = rel.neighbor(-2);
              // rel is the verb right after "Which", so two tokens back is the word before
              // "which"; a noun that plausibly is the verb's subject means the clause modifies
              // that noun, not the sentence.
              return beforeWhich.hasPos("NN.*") && SemCompatibility.forSubject(rel, beforeWhich) == SemCompatibility.Likely;
            }).trace("misattached noun relcl"))
              .andNot(NodePattern.N.withPrevSibling(NodePattern.N.pos("NN"))))),
          NodePattern.N.pos("JJ").withDependent("advmod", NodePattern.N.directlyBeforeHead())
        )
      )),
      NodePattern.N.withHeadRelation("parataxis")
    )
  ).andNot(
    // "have a look what X is trying to do." ~ "could you imagine what X is trying to do?"
    NodePattern.N.withHead("(acl|advcl):relcl", NodePattern.N.inPhrase(NodePattern.ROOT.and(EnglishTreePatterns.imperativeVB)))
  ).andNot(
    // "skip a spreadsheet which is here to copy"
    NodePattern.N.pos("JJ")
      .withHead("(acl|advcl):relcl", NodePattern.or(NodePattern.N.withHead("nsubj", NodePattern.N.form("here")), EnglishTreePatterns.isSubjectOfExpl))
  ).trace("possiblySententialRelative");

  private static final NodePattern theOnes = NodePattern.N.form("ones?").withDependent("det", NodePattern.N.form("the"));
  /**
   * The final check excludes heads with "a"/"an" from every alternative above.
   */
  static final NodePattern possiblyHeadOfNonRestrictiveClause = NodePattern.or(
    theOnes.withDependent("amod", NodePattern.N.noForm("only")),
    NodePattern.N.label(".*"), // recognized named entity
    CommonPatterns.capitalizedMiddle.withDependent("compound", NodePattern.N.noPos()), // Java in "... the Java language" piece of a compound name
    NodePattern.N.withHead("nsubj.*", NodePattern.ROOT).withDependent("det", EnglishTreePatterns.demonstratives),
    NodePattern.N.withDependent("amod", CommonPatterns.capitalizedMiddle.noDependents("punct")),
    NodePattern.N.withDependent("nmod:poss", NodePattern.N.noForm("there")).andNot(Semantics.definitelyUncountableNoun).noDependents("amod", NodePattern.N.form("own")).noDependents("conj")
  ).noDependents("det", NodePattern.N.form("an?"));
  /**
   * Heads the parser may have picked wrongly for the relative clause; they suppress both the
   * restrictive and non-restrictive verdicts.
   */
  private static final NodePattern possiblyWrongRelClHead = NodePattern.or(
    // imperative-like "use a combination of 'var x'" vs. restrictive "a combination of 'var x' where x..."
    NodePattern.N.pos("NNS?").noDependents("det").withDependent("case").withHead("nmod", NodePattern.N.withDependent("det")),
    NodePattern.N.withDependent("nmod", NodePattern.N.withDependent("case", NodePattern.N.form("at|between"))).afterHead(),
    NodePattern.N.withDependent("case").withHead("nmod", NodePattern.ROOT.pos("NN")),
    // "reserve N% of the capacity to perform maintenance":  which currently refers to "N%" which is odd
    NodePattern.N.noPos().withHead("nmod", NodePattern.N.pos("NNS")),
    // "You can enter multiple email addresses, separated by a comma."
    NodePattern.N.inPhrase(NodePattern.N.withHeadRelation("acl"))
  ).trace("possiblyWrongHead");

  /**
   * Shared by the restrictiveness message and the which-to-who rule so both report the same text.
   */
  private static final String USE_WHO_WITH_PEOPLE = "Use 'who' with people";
  static NodePattern commaPattern() {
    return NodePattern.or(
      comma_That(),
      comma_ProperNoun(),
      comma_Which(),
      misparsedRestrictiveRelcl()
    );
  }

  private static NodePattern misparsedRestrictiveRelcl() {
    return Commas.misparsedRestrictiveRelcl.and(PunctuationRules.removeSurroundingCommas)
      .message("If introducing essential information about '$Head', remove surrounding commas")
      .trace("misparsedRestrictiveRelcl");
  }

  private static NodePattern comma_ProperNoun() {
    // A proper noun with "the" and no flat or appositive parts gets restrictiveness advice with
    // fixRestrictiveness(false), not comma insertion.
    NodePattern specificProper = Commas.properNoun
      .withDependent("det", NodePattern.N.form("the"))
      .noDependents("flat|appos")
      .andNot(Articles.geoRequiringThe).andNot(NodePattern.N.formCaseSensitive("Forces?").withDependent("compound", NodePattern.N.form("space|air|armed")))
      .noForm("Dalai|Lama|Pope")
      .noLabel("NATIONALITY_OR_GROUP|PRODUCT|ORGANIZATION"); // noise
    return NodePattern.or(
      Commas.properNonRestrictiveRelClause()
        // "Obviously, X highly regards Y, who Z." vs. "I like Facebook, and Google, which I don't use"
        .andNot(NodePattern.N.withPhraseEnd(NodePattern.N.directlyBefore(NodePattern.N.withHeadRelation("cc"))))
        .and(NodePattern.custom((head, match) -> PunctuationRules.addCommasAround(head, match)))
        .message("If the clause introduces non-essential information about a proper noun, consider surrounding it with commas"),

      // F# might need a restrictive rel clause - "when you say 'F#' the programming language everyone knows"
      EnglishTreePatterns.clause.withHead("acl:relcl", specificProper)
        .noDependents(NodePattern.N.form("which")).and(fixRestrictiveness(false))
    );
  }

  private static NodePattern comma_That() {
    // a clause about an abstract noun placed after its head may be a misparsed independent clause
    NodePattern possiblyMisparsedIndependentClause = NodePattern.<Node>custom(Semantics::canDescribeAbstractConcept)
      .and(NodePattern.markedNodeMatches("Noun", NodePattern.N.afterHead().withHead(NodePattern.N.inPhrase(EnglishTreePatterns.clause.before("Noun")))))
      .and(NodePattern.markedNodeMatches("Rel", NodePattern.N.withHeadRelation("nsubj.*")));
    return EnglishTreePatterns.clause.markAs("RelCl").withHead("a(dv)?cl:relcl",
      NodePattern.N.pos("NN.*").markAs("Noun")
        .noDependents("amod", NodePattern.N.afterHead().before("RelCl"))
        .noDependents("advmod", Commas.egIe.afterHead().before("RelCl"))
        .withHeadRelation("nsubj.*|i?obj|obl.*|nmod|root")
        .andNot(NodePattern.N.withHeadRelation("obl:tmod").withDependent("det")) // specific day
        .andNot(NodePattern.N.withHead("nsubj.*", NodePattern.N.pos("VBN").directlyAfter(CommonPatterns.comma).noDependents("i?obj")))
    ).and(fixRestrictiveness(true))
      .andNot(NodePattern.N.withDependent("nsubj", NodePattern.N.after("Rel")).withDependent("cop"))
      .andNot(NodePattern.<Node>custom(n -> n.forward().anyMatch(NodePattern.N.inFormSequence(1, "and", "that")::matches)))
      // "which X, that Y" is misparsing since X and Y are coordinated ("a price, that is calculated")
      .andNot(PunctuationRules.hasPunctuationAfter(CommonPatterns.comma.directlyBefore(NodePattern.N.form("that"))))
      .andNot(PunctuationRules.hasPunctuationBefore(CommonPatterns.comma.directlyAfter(NodePattern.N.inPhrase(EnglishTreePatterns.clause.withHead("acl:relcl", NodePattern.N.inPhrase(NodePattern.N.alreadyMarkedAs("Noun")))))))
      // "would be great if you could tell what happened after X, in changelist A, that Y" won't work with "that"
      .andNot(NodePattern.N.inPhrase(NodePattern.N.withDependent(".*", Questions.whPhrase)))
      .andNot(possiblyMisparsedIndependentClause);
  }

  private static NodePattern surroundRelativeClauseWithCommas() {
    // "An XBus server acts as a proxy, which provides access to any device"
    // "There is only one argument, which is described below", "...one arg, which..."
    // "Be aware of the maximum limit of 2 GiB, which is a known bug and can't be worked on."
    // "Regardless, all shops close at 15:00, which means that cleaning..."
    // "Alternatively, E, which is easier also, gives back F"
    NodePattern requiresNonRestrictiveRel = NodePattern.or(
      possiblyHeadOfNonRestrictiveClause,
      // "$defaults, which would..."
      NodePattern.N.withDependent("appos", CommonPatterns.insideQuotes.noDependents("det", NodePattern.N.form("an?")).afterHead().withNextSibling(NodePattern.N.alreadyMarkedAs("RelCl"))),
      // "$thing a, b, which" not "$thing a, some_thing b, which c"
      NodePattern.N.noPos("NNS").withDependent("conj", NodePattern.N.after("RelCl").withDependent("acl:relcl"))
        // "a portal/page, which Y" -> portal => page, but not "an ones, which Y" -> an => ones
        .andNot(NodePattern.N.form("ones?").noDependents("amod").withHeadRelation("appos"))
    ).trace("requiresNonRestrictiveRel");
    // things like "an object, which has been moved" should have non-restrictive rel regardless of the head
    NodePattern probablyNonRestrictiveRel = NodePattern.N
      .withDependent("nsubj:pass", NodePattern.N.form("which"))
      // "first", "initially", "previously" presuppose that the object already exists, so tend to be non-restrictive
      .andOr(
        NodePattern.N.withDependent("advmod", NodePattern.N.form("first|initially|previously")),
      // "X, associated with R, which..."
        EnglishTreePatterns.withModal.pos("VBN").withPhraseEnd(CommonPatterns.lastToken).withHead(NodePattern.ROOT)
      );

    // "Flew as The Special Touch" vs "Flew the route, which"
    NodePattern explanatoryAppos = NodePattern.N.markAs("Appos").withHead("appos", NodePattern.N.sameWordAs("Appos"));
    return NodePattern.or(
      NodePattern.N
        .withHead("(acl|advcl):relcl", requiresNonRestrictiveRel.andNot(requiresRestrictiveRel()).andNot(explanatoryAppos).andNot(possiblyWrongRelClHead))
        .trace("head requires non-restrictive rel clause"),
      possiblySententialRelative.trace("sentential rel clause"),
      // "there is a file which is located in usr/bin"
      EnglishParameters.VARIANT.withValue("US")
        .withHead("(acl|advcl):relcl",
          NodePattern.N.withHead("nsubj", NodePattern.N.withDependent("expl").noPos("VBP"))
            .withDependent("det", NodePattern.N.form("an?"))
            .andNot(NodePattern.N.directlyBefore("Which"))
            .andNot(possiblyWrongRelClHead).noDependents("nmod", NodePattern.N.directlyBefore("Which")))
        .trace("distant relcl"),
      probablyNonRestrictiveRel.trace("probably non-restrictive rel clause")
    ).and(NodePattern.custom((head, match) -> PunctuationRules.addCommasAround(head, match)));
  }

  /**
   * The trailing exclusions win over every alternative: definite-looking heads, suspect heads, and
   * heads of sentential clauses never require a restrictive clause.
   */
  static NodePattern requiresRestrictiveRel() {
    NodePattern possiblyDefinite = NodePattern.or(
      NodePattern.N.withDependent("appos|compound", CommonPatterns.insideQuotes),
      // "in the previous line, which"
      NodePattern.N.withDependent("amod", NodePattern.N.form("following|next|previous")).noHeadRelation("obj"),
      NodePattern.N.withDependent("amod", NodePattern.or(NodePattern.N.pos("JJS"),
                                                NodePattern.N.withDependent("advmod", NodePattern.N.form("most")))),
      NodePattern.N.withDependent("amod", CommonPatterns.capitalizedMiddle).withDependent("det", NodePattern.N.form("the"))
    );
    return NodePattern.or(
      // "somebody who" = "someone who"
      NodePattern.N.pos("WP").withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?"),
      NodePattern.N.withHead("nsubj", NodePattern.N.withDependent("expl")), // "there is a concept which" vs "a concept is an idea
      NodePattern.N.withDependent("cop").andOr(
        // exclude NNP, otherwise some programming languages don't need commas: "BASIC, which..."
        NodePattern.N.noPos("NNPS?").withDependent("nsubj|expl", NodePattern.not(possiblyDefinite).noDependents("(acl|advcl):relcl"))
          .andNot(
            // "the next amount is two nights, which..." -> "the": restrictive
            // "$x $symbol is 120 and up, which..." -> no definite article
            NodePattern.N.pos("JJ").noPos("CD").noDependents("det|nmod:poss|amod|nummod", NodePattern.N.beforeHead())
          ),
        // "it is text which", but not "John is text which"
        NodePattern.N.potentialPos("NNP?").withDependent("expl|nsubj", NodePattern.N.form("it"))
      ),
      theOnes.noDependents("amod", NodePattern.N.noForm("only")),
      EnglishTreePatterns.someAnyEveryNoX,
      Semantics.people,
      NodePattern.N.withHead("obj", NodePattern.N.withHeadRelation("csubj")),
      NodePattern.N.withDependent("det", NodePattern.N.form("all|any|no|every|each|some")),
      NodePattern.N.withDependent("amod|advmod", NodePattern.N.form("most|many")),
      NodePattern.N.withDependent("(acl|advcl):relcl", NodePattern.N.withDependent("cc:preconj", NodePattern.N.form("neither")))
    ).andNot(possiblyDefinite).andNot(possiblyWrongRelClHead).andNot(NodePattern.N.withDependent("(acl|advcl):relcl", possiblySententialRelative));
  }

  private static NodePattern comma_Which() {
    // "a function that returns a value which will need to be..."
    NodePattern thatInTheClause = NodePattern.or(
        // if we already have a dependent that, it's a good sign that we need that as an antecedent
        NodePattern.N.withDependent("acl:relcl", NodePattern.N.withDependent("ccomp", EnglishTreePatterns.withThatMark)),
        NodePattern.N
          .withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", EnglishTreePatterns.withThatMark),
        NodePattern.N.withDependent("det", NodePattern.N.form("that"))
      ).trace("thatInTheClause")
      ;
    // A head that opens a quotation and has no closing quote before the clause; such heads are
    // excluded from the which checks below.
    NodePattern quotedNP = NodePattern.N
      .directlyAfter(EnglishTreePatterns.aposOrQuote)
      .and(CommonPatterns.insideQuotes)
      .noMatchUntil("RelCl", EnglishTreePatterns.aposOrQuote);
    // US English only. Skipping up through an "of" modifier judges restrictiveness by the noun
    // that "of" depends on.
    NodePattern whichToThat = EnglishParameters.VARIANT.withValue("US")
      .withHead("(acl|advcl):relcl",
        // "enter the interval during which X operates"
        CommonPatterns.possiblySkipUp(
          NodePattern.N.withHeadRelation("nmod").withDependent("case", NodePattern.N.form("of")),
          NodePattern.or(
            requiresRestrictiveRel().andNot(thatInTheClause),
            NodePattern.ROOT.andNot(EnglishTreePatterns.clause).markAs("WhichAndThat") // consider "The specifics of how to contribute code to Boom are here in GitHub's documentation, which explain..."
          )))
      // punct case is "There is an issue here, which: foo"
      // "The Apollo request, which '__typename' on User x {}, need to be manipulated" is correct
      // "Keycodes in Articulate Storyline have characters, which could be changed" is definitely correct
      .andNot(NodePattern.N.withPhraseStart(NodePattern.or(NodePattern.PUNCT, NodePattern.N.directlyAfter(NodePattern.PUNCT))))
      .andNot(NodePattern.markedNodeMatches("Which", NodePattern.N.directlyAfter(NodePattern.PUNCT)));
    // Built once and shared by both the with-"that" and without-"that" alternatives below.
    NodePattern surround = surroundRelativeClauseWithCommas();
    NodeCorrector.Relative replaceWhichWithThat = NodeCorrector.replace(NodePointer.marked("Which"), "that");
    // Excludes cases whichWho handles, so "which" about people is not also reported as
    // which-versus-that.
    return EnglishTreePatterns.clause.withDependent("nsubj.*|obj|obl", NodePattern.N.form("which").withOnlyDependents(NodePattern.PUNCT).andNot(whichWho()).markAs("Which"))
      .markAs("RelCl").andOr(
        whichToThat.andOr(
        // change "which" to "that", and add commas if the clause doesn't look restrictive
        NodePattern.N.correct(replaceWhichWithThat).and(surround)
            .message("In American English, use 'that' when introducing essential information; otherwise, surround a non-essential clause with commas"),
          NodePattern.N.correct(replaceWhichWithThat).message("In American English, 'that' is preferred over 'which' when introducing essential information about a noun")),
        // "The last two options, which ensure ..." / "The last two stars, which indicate..." / "Asked what he hoped to achieve in that session, which is being held in private..."
        surround.message("Consider surrounding the clause that introduces non-essential information with commas")
      ).withHead(NodePattern.not(quotedNP))
      .andNot(NodePattern.markedNodeMatches("Which", NodePattern.N.withHead("nsubj", NodePattern.N.withDependent("cop").withHead(EnglishValences.mayHaveArgument("ccomp")))
        // "In the sample project shown in the following screenshot, note the warning which Xcode is displaying":
        // misparsed "to display" as ccomp, shouldn't flag it
        .trace("misparsed ccomp")))
      .andNot(NodePattern.N.withPhraseEnd(
        NodePattern.N.directlyBefore(NodePattern.N.form("and|or").withHead("cc",
          EnglishTreePatterns.clause.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?|expl")
        )))
      );
  }

  private static NodePattern fixRestrictiveness(boolean preferRestrictive) {
    // Subjects with a determiner right before them, "the only", or a bare plural whose closest
    // dependent is the clause are seen as restrictive, which blocks the non-restrictive
    // suggestion.
    NodePattern restrictiveOnly = NodePattern.N.withHeadRelation("nsubj")
      .andOr(
        NodePattern.N.withDependent("det", NodePattern.or(NodePattern.N.directlyBeforeHead().form("the|this|th[eo]se|that|another"),
                                                      // "The only way that XXX" is probably restrictive
                                                      NodePattern.N.inFormSequence(0, "the", "only"))),
        NodePattern.N.pos("NNS").noDependents(NodePattern.N.beforeHead()).withDependent("acl:relcl", CommonPatterns.closestDepToHead))
      ;
    // A singular noun subject with a possessive is treated as non-restrictive only, so removing
    // commas is never suggested for it.
    NodePattern nonRestrictiveOnly = NodePattern.N.pos("NN").withHeadRelation("nsubj.*").withDependent("nmod:poss");

    return NodePattern.N.withDependent("mark|nsubj.*", NodePattern.N.form("that|who").markAs("Rel"))
      .andNot(EnglishCrazyParseDetector.nonClauseRelcl)
      .and((relcl, match) -> {
        Node rel = match.getMarkedNode("Rel");
        List<Node> hostCandidates = EnglishTreePatterns.findRelativeClauseHostCandidates(rel, relcl);
        Boolean animate = suggestAnimateRelativizer(relcl, hostCandidates);
        // Unknown animacy offers both relativizers, e.g. ["which", "who"]; known animacy offers
        // exactly one.
        List<String> toSuggest = animate == null ? List.of("which", "who") : List.of(animate ? "who" : "which");
        // && binds tighter than ||, so a comma after the clause counts only when animacy is not
        // known to be human; a comma before the clause counts regardless. Only "that" is ever
        // offered a non-restrictive replacement.
        boolean suggestNonRestrictive = rel.hasForm("that") && !restrictiveOnly.matches(relcl.head()) &&
                                        (CommonPatterns.phraseStartsWithComma.matches(relcl) ||
                                         CommonPatterns.phraseEndsWithComma.matches(relcl) && !Boolean.TRUE.equals(animate));
        boolean suggestRestrictive = !nonRestrictiveOnly.matches(relcl.head());
        // Nothing to suggest in either direction, so the clause is not reported.
        if (!suggestRestrictive && !suggestNonRestrictive) return null;

        // The pronoun replacement exists only for the non-restrictive suggestion; when only
        // restrictive is suggested this stays null.
        NodeCorrector corrector = suggestNonRestrictive ? NodeCorrector.replace(rel, toSuggest) : null;
        PhraseCommaChange change = CommaLicense.forPhrase(relcl, CommaLicense.NeedCommas.around)
          .addMissingCommas(PunctuationRules.commaOrOpening, PunctuationRules.commaOrClosing);
        // Comma insertion is joined only onto an existing pronoun replacement; on its own it is
        // not attached here.
        if (corrector != null && change != null) {
          corrector = corrector.join(change.correct());
          if (change.changeBefore() != null) {
            Tree tree = relcl.tree();
            // Moves the reported range to the comma inserted before the clause, so the highlight
            // sits where the edit starts.
            match = match.withReportedRange(PhraseCommaChange.mainReportedRange(tree, change.changeBefore()), tree);
          }
        }
        // The pronoun corrector is attached before comma removal when restrictive is not
        // preferred, and after it when it is; the two branches only differ in this order.
        if (!preferRestrictive) {
          match = match.withCorrector(corrector);
        }
        if (suggestRestrictive) {
          match = PunctuationRules.removeSurroundingCommas.match(relcl, match);
          // If the commas cannot be removed, the whole report is dropped, not just the restrictive
          // part.
          if (match == null) return null;
        }
        if (preferRestrictive) {
          match = match.withCorrector(corrector);
        }
        return match.withMessage(restrictivenessMessage(toSuggest, hostCandidates, suggestNonRestrictive, suggestRestrictive));
      });
  }

  private static String restrictivenessMessage(List<String> toSuggest, List<Node> hostCandidates, boolean suggestNonRestrictive, boolean suggestRestrictive) {
    // Quotes each suggestion and joins with "or", e.g. ["which", "who"] gives "'which' or 'who'".
    String joinedSuggestions = StreamEx.of(toSuggest).map(s -> "'" + s + "'").joining(" or ");

    if (!suggestRestrictive) {
      // Only a lone "who" suggestion without restrictive advice uses the people message.
      if (List.of("who").equals(toSuggest)) {
        return USE_WHO_WITH_PEOPLE;
      }
      return "Use " + joinedSuggestions + " when introducing non-essential information";
    }

    // The head is named only when there is exactly one host candidate; otherwise the message stays
    // generic.
    String about = hostCandidates.size() == 1 ? " about '" + clauseHeadText(hostCandidates.getFirst()) + "'" : "";
    String message = "If introducing essential information" + about + ", remove surrounding commas";

    if (suggestNonRestrictive) {
      return message + "; otherwise, use " + joinedSuggestions;
    }
    return message;
  }

  /**
   * Null means "no confident choice", and callers then offer both "which" and "who" or skip the
   * correction.
   */
  static @Nullable Boolean suggestAnimateRelativizer(Node relcl, List<Node> hostCandidates) {
    List<Node> nouns = new ArrayList<>(hostCandidates);
    // A nominal-predicate clause counts as a noun too, so its own animacy must agree with the host
    // candidates.
    if (SemCompatibility.nominalPredicate.matches(relcl)) {
      nouns.add(relcl);
    }
    boolean hasAnimate = false, hasInanimate = false;
    for (Node noun : nouns) {
      Set<Semantics.Animacy> animacies = Semantics.animacies(noun);
      // A single noun with unknown or ambiguous animacy makes the whole answer null, even if the
      // other nouns agree.
      if (animacies.size() != 1) {
        // ambiguous or unknown animacy
        return null;
      }
      if (animacies.iterator().next() == Semantics.Animacy.humanLike) {
        hasAnimate = true;
      } else {
        hasInanimate = true;
      }
    }
    // Returns the shared animacy only when every noun agrees; mixed animacy, or an empty list
    // where both flags stay false, gives null.
    return hasAnimate != hasInanimate ? hasAnimate : null;
  }

  private static String clauseHeadText(Node head) {
    String headText = head.form();
    Node next = head.nextNode();
    if (next != null) {
      // A flat dependent right after the head is part of the name, so both words are shown.
      if (next.head() == head && next.hasHeadRelation("flat")) {
        headText += " " + next.form(); // e.g. "Google Facebook"
      }
      // A conjunct after the next word means the head starts a list, shown with a trailing "...".
      if (head.allDependents().stream().anyMatch(n -> n.isAfter(next) && n.hasHeadRelation("conj"))) {
        headText += "..."; // e.g. "A, B, and C, which"
      }
    }
    return headText;
  }

  static NodePattern relativePronounConfusion() {
    return NodePattern.or(whatThat(), thatWithPreposition(), whichWho(), whoThat());
  }

  /**
   * Heads like "any idea who" start an indirect question, so "who" there is not a relative
   * pronoun.
   */
  private static final NodePattern indirectWhQuestionHead = NodePattern.N
    .lemma("idea|indication|thought")
    .withDependent("det", NodePattern.N.form("any"))
    .trace("content noun heading indirect wh-question");

  private static NodePattern whichWho() {
    return NodePattern.N
      .form("which").markAs("Which")
      .withHead("nsubj(:pass|:outer)?|i?obj|obl(:npmod|:tmod)?|nmod|compound", NodePattern.N.withHeadRelation("acl:relcl").and((relcl, match) -> {
        // "which" right after punctuation in a verbal clause without auxiliaries is left alone
        Node which = match.getMarkedNode("Which");
        // Applies to "which" right after punctuation when the clause verb has no auxiliaries.
        if (which.prevNode() != null && which.prevNode().hasHeadRelation("punct") && relcl.hasPos("VB.*") && !relcl.hasDependent("aux.*")) {
          return null;
        }
        // Only a confident human-like answer leads to "who"; null and false give no report.
        if (Boolean.TRUE.equals(suggestAnimateRelativizer(relcl, EnglishTreePatterns.findRelativeClauseHostCandidates(which, relcl)))) {
          // A case dependent means a preposition governs the pronoun, e.g. "to which" becomes "to
          // whom".
          return match.withCorrector(NodeCorrector.replace(which, which.hasDependent("case") ? "whom" : "who"));
        }
        return null;
      }).andNot(
        NodePattern.N.withHead(NodePattern.N.pos("NN.*").withDependent("cop").withDependent("nsubj", NodePattern.not(Semantics.humanLikePattern).noPos("PRP.*")))
        .trace("inanimate copula predicate")
      ))
      .message(USE_WHO_WITH_PEOPLE);
  }

  private static NodePattern whatThat() {
    return NodePattern.N
      .form("what").markAs("What").andOr(
        // "Here's what's on the camaro we saw parked yesterday that I wasn't able to buy"
        NodePattern.N
          .withHead("obj", NodePattern.N.withHead("acl:relcl", NodePattern.N.withHeadRelation("nsubj.*").pos("NN.*").reportRangeTo("What", ReportingKind.Hover)))
          .noDependents("acl:relcl")
          .andNot(NodePattern.N.directlyAfter(NodePattern.N.withHeadRelation("mark")).trace("misattached case"))
          .correct(NodeCorrector.replace("")),
        // "this is how the whole situation looks like. all what causes pollution"
        NodePattern.N.directlyAfter(NodePattern.N.form("all").reportRangeTo("What", ReportingKind.Hover))
          .withDependent("acl:relcl").andOptionally(NodePattern.N.noDependents("det:predet").correct(NodeCorrector.replace("")))
      ).correct(NodeCorrector.replace("that"))
      .message("Avoid using 'what' as a relative pronoun in clauses that modify a noun or pronoun");
  }

  private static NodePattern whoThat() {
    return NodePattern.N
      .form("who").markAs("Who")
      .withHead("nsubj", NodePattern.N.withHead("acl:relcl", NodePattern.N.pos("NN.*").markAs("HeadNoun").reportRangeTo("Who", ReportingKind.Hover).and(Semantics.Animacy.inanimate.pattern)
                                                .andNot(Semantics.numberLike)
                                                .andNot(EnglishTreePatterns.someAnyEveryNoThing.withDependent("acl"))
                                                // "Who says anyone and everyone can change anything who doesn't like it?"
                                                .andNot(EnglishTreePatterns.someAnyEveryNoAnimateSeparate)
                                                .andNot(indirectWhQuestionHead)
                                                .noDependents("det", NodePattern.N.form("no"))
                                                // "it is fine as long as you have any single user who is running the PC"
                                                .noDependents("nummod", NodePattern.N.directlyBeforeHead())
                                                // "Sports teams, organizations, nations or any other groups who receive tax exemptions should be denied those exemptions"
                                                .noDependents("nmod|conj", NodePattern.or(NodePattern.not(Semantics.Animacy.inanimate.pattern), NodePattern.N.lemma("society")))
                                                // "professionals who returned to this path later", "young people obtain jobs"
                                                .andNot(NodePattern.N.withHead("obl|obj", EnglishTreePatterns.clause.withDependent("nsubj", Semantics.Animacy.humanLike.pattern))
                                                          .trace("people graduate from universities, who"))
                                                .andNot(NodePattern.ROOT.withDependent("nsubj", Semantics.Animacy.humanLike.pattern).trace("Jorge was a kind, who"))
                                                .noLabel(".*")
      ).andOr(
        // change to "that"
      NodePattern.or(
        // "any topic who"
        EnglishTreePatterns.someAnyEveryNoThing,
        // "John's who"
        NodePattern.markedNodeMatches("Who", NodePattern.N.directlyBefore(EnglishTreePatterns.apostropheS)),
        NodePattern.N.withHead(NodePattern.N.withDependent("expl"))
      ).correct(NodeCorrector.replace(NodePointer.marked("Who"), "that")),
        CommonPatterns.phraseStartsWithComma.correct(NodeCorrector.replace(NodePointer.marked("Who"), "which")),
        NodePattern.N.correct(NodeCorrector.replace(NodePointer.marked("Who"), "that", "which"))
      ).noDependents("punct", NodePattern.or(CommonPatterns.HYPHEN_LIKE_NODE, CommonPatterns.parenthesis).directlyBefore("Who")))
      .and(CommonPatterns.afterSkipping(NodePattern.or(CommonPatterns.comma, NodePattern.N.withHeadRelation("amod")),
                                                  NodePattern.N.alreadyMarkedAs("HeadNoun")))
      // "An account who is deleted can be recreated by signing in"
      .message("Avoid using 'who' with inanimate nouns and pronouns");
  }

  private static NodePattern thatWithPreposition() {
    return NodePattern.N
      .markAs("Prep").noForm("of")
      .withHead("case", NodePattern.N.form("that").beforeHead().markAs("That").withHead("obl",
                        NodePattern.N.withHeadRelation("acl:relcl").withPhraseStart(NodePattern.N.sameWordAs("Prep")).noDependents("obl", NodePattern.N.pos("IN").afterHead())
                          .markAs("RelCl")
                          .reportRangeTo("Prep", ReportingKind.Hover)))
      .reportRangeTo("That")
      .message("Use 'which' or move the preposition to the end of the relative clause")
      // when the relative clause ends at its head, also offer moving the preposition to the end
      .and((node, match) -> {
        String preposition = node.form();
        Node that = match.getMarkedNode("That");
        Node relcl = match.getMarkedNode("RelCl");
        // Only a clause that ends at its head word can take the preposition appended after it
        // without landing inside the clause.
        if (relcl == relcl.phraseEnd()) {
          // Removes the preposition before "that" and re-inserts it, with a leading space, after
          // the clause head.
          match = match.withCorrector(NodeCorrector.replace(node, "").join(
            NodeCorrector.insertAfter(relcl, " " + preposition)));
        }
        // The "which" replacement is attached in every case, whether or not the moved-preposition
        // fix applies.
        return match.withCorrector(NodeCorrector.replace(that, "which"));
    });
  }
}
