package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;

import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.highlightPlusOneChar;
import static ai.grazie.rules.common.CommonPatterns.insideQuotes;
import static ai.grazie.rules.common.CommonPatterns.lastToken;
import static ai.grazie.rules.common.CommonPatterns.quotedWord;
import static ai.grazie.rules.common.CommonPatterns.skipConjUp;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.common.TreeMigration.revise;
import static ai.grazie.rules.en.Articles.pronounToPossessiveDeterminer;
import static ai.grazie.rules.en.EnglishTreePatterns.apostropheS;
import static ai.grazie.rules.en.EnglishTreePatterns.verbalClause;
import static ai.grazie.rules.en.Semantics.kindredRelation;
import static ai.grazie.rules.en.Semantics.numberDelegatingGroup;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;

/**
 * Rules for English pronouns whose case or possessive form does not fit their syntactic role. Each
 * pattern matches the pronoun node itself, and the correctors replace or inflect that node.
 */
class PronounForm {
  /**
   * Style rule with the Formality flavor. It reports object pronouns in compound subjects
   * separately from the grammar rule.
   */
  static Rule.PatternRule subjectFormStyleRule() {
    return new Rule.PatternRule(
      "Style.SUBJECT_PRONOUNS",
      "Check pronouns in compound subjects",
      """
      In compound subjects, pronouns like <i>I</i>, <i>she</i>, and <i>they</i> remain the same
      as they would if they were used alone.
      """,
      "https://editorsmanual.com/articles/you-and-i-or-you-and-me/",
      pronounInCompoundSubject(),
      new Example(
        "My friends and <b>me</b> went on holiday to a little town on the south coast.",
        "You may have used the object pronoun 'me' in a subject position",
        "My friends and <b>I </b>went on holiday to a little town on the south coast."))
      .styleFlavor(StyleFlavor.Formality);
  }

  /**
   * Matches an object pronoun that is either a conjunct of a subject ("Mary and me went") or a
   * subject that owns conjuncts ("me and Mary went"). The fix rewrites the tag prefix and keeps
   * its suffix, so PRP_O plus a suffix becomes PRP_S plus the same suffix.
   */
  private static NodePattern pronounInCompoundSubject() {
    // Only "me" has these exclusions: a capitalized "Me" in mid-sentence is skipped, and so is
    // "me" directly before "too".
    NodePattern lacking = N.form("me").andNot(capitalizedMiddle).andNot(N.directlyBefore(N.form("too")));
    // An "us" tagged NNP is never inflected. Her, him, them and any other "us" match as they are.
    NodePattern wrong = NodePattern.or(lacking, N.form("her|him|them"), N.form("us").noPos("NNP"));
    // The first branch matches the pronoun as a conj of a subject. The second matches the subject
    // pronoun itself and marks its conjunct "Conj". "her" is skipped there when that conjunct
    // carries an nmod:poss dependent.
    return wrong
      .andOr(
        N.withHead("conj", N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?")),
        N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?").withDependent("conj", N.markAs("Conj"))
          .andNot(N.form("her").and(markedNodeMatches("Conj", N.withDependent("nmod:poss")))))
      .andNot(skipConjUp(N.withHead("nsubj", N.withHeadRelation("advcl|acl")
        .withPhraseStart(N.form("for"))))) // exception: "An amalgamation for someone and I"
      .correct(NodeCorrector.inflect("PRP_O(.*)", "PRP_S$1"))
      .message("You may have used the object pronoun '$_' in a subject position");
  }

  /**
   * The six alternatives are matched independently. Any one of them firing reports this rule.
   */
  static Rule.PatternRule grammarRule() {
    return new Rule.PatternRule(
      "Grammar.PRONOUN_FORM",
      "Incorrect pronoun form",
      """
      Make sure the pronoun matches its grammatical function in a sentence.
      Use object pronouns (like 'me', 'her', 'them', 'whom') when the pronoun is the object of a verb or preposition.
      Use subject pronouns ('I', 'she', 'they', 'who') when the pronoun is the sentence\u2019s subject.
      Use possessive pronouns ('mine', 'hers', 'theirs') instead of possessive determiners ('my', 'her', 'their') when the pronoun stands on its own and there is no noun following it.
      """,
      "https://schooltutoring.com/help/iheshe-vs-mehimher-and-who-vs-whom/",
      NodePattern.or(
        pronounInCompoundObjects(), whPronouns(), possessivePronouns(), possessiveDeterminers(),
        doublePossessives(), redundantApostropheS()),
      new Example(
        "Will you watch a movie with Fran and <b>I?</b>",
        "You may have used the subject pronoun 'I' in an object position",
        "Will you watch a movie with Fran and <b>me</b>?"),
      new Example(
        "<b>Whom</b> shall I say is calling?",
        "Use 'who' instead of 'whom' to refer to the subject of the sentence",
        "<b>Who</b> shall I say is calling?"),
      new Example(
        "This bike is <b>my</b>.",
        "'my' usually needs a noun after it; consider using a possessive pronoun instead",
        "This bike is <b>mine</b>."),
      new Example(
        "I like this idea of <b>your</b>.",
        "Use a possessive pronoun after 'this idea of'",
        "I like this idea of <b>yours</b>."));
  }

  /**
   * Mirror of pronounInCompoundSubject for objects. It inflects PRP_S to PRP_O, and it never fires
   * on a pronoun that has its own punct dependent.
   */
  private static NodePattern pronounInCompoundObjects() {
    // "I" is matched case-sensitively, so a lowercase "i" is ignored. The highlight spans one
    // extra character, as in "<b>I?</b>" in the first example.
    NodePattern missing = NodePattern.or(N.formCaseSensitive("I").and(highlightPlusOneChar),
      N.form("s?he|they|we")).markAs("Pronoun");
    // The "Pronoun" mark is needed by the "Forgery" sibling check and by the "from Bob to me and
    // I" exclusion below.
    return missing
      .andOr(
        N.withHead("conj",
          NodePattern.or(
            N.withHeadRelation("i?obj|obl|nmod")
              .andNot(N.withHead(NodePattern.or(
                N.withHeadRelation("nsubj.*"), ROOT.inLocalTree().pos("NN"))))
              .andNot(N.withDependent("case", N.markAs("Prep")).withNextSibling(
                N.withDependent("case", N.sameWordAs("Prep")))) // All for me and All for you
              .noDependents("case", N.form("than")), // I am thinner than Mike and him
            ROOT.withDependent("case"), // I thought it was for Bob and I
            ROOT.withDependent("obj", N.withNextSibling(N.alreadyMarkedAs("Pronoun"))) // I give it to me and Forgery
          )),
        N.withHeadRelation("i?obj|obl|nmod").withDependent("conj", N.withDependent("cc", N.pos(".*"))) // I thought it was for me and you but you
      ).andNot(N.inLocalTree().inPhrase(N.withDependent("conj", N.after("Pronoun")))) // from Bob to me and I
      .andNot(N.inLocalTree().inPhrase(N.withHeadRelation("advcl|acl:relcl"))) // Nancy, who is coming by car and me
      .noDependents("punct")
      .correct(NodeCorrector.inflect("PRP_S(.*)", "PRP_O$1"))
      .message("You may have used the subject pronoun '$_' in an object position");
  }

  private static final NodePattern who = N.form("who");
  static final NodePattern whom = N.form("whom");
  static final NodePattern whomever = N.form("whomever");
  /**
   * "who" with a case dependent directly before it (such as "to who"), possibly through a fixed
   * expression. The "Who" mark is what directlyBefore("Who") refers to.
   */
  static final NodePattern caseWho = who
    .markAs("Who")
    .withDependent("case", CommonPatterns.possiblySkipDown("fixed", N.directlyBefore("Who")));

  /**
   * Three independent checks, each with its own replacement: whom to who, whomever to whoever, who
   * to whom.
   */
  private static NodePattern whPronouns() {
    NodePattern whomBeforeSubjectInRelClause =
      N.withHeadRelation("obj").beforeHead()
        .withNextSibling(N.withHead("nsubj", N.pos("VBD").withHeadRelation("acl:relcl")));
    // A node placed after the head of the clause phrase that contains it.
    NodePattern afterClauseHead = NodePattern.N.inPhrase(EnglishTreePatterns.clause.markAs("ClauseHead")).after("ClauseHead");
    // "whom" as subject or object of a verbal clause whose ccomp has a copula, a progressive "be",
    // or an object but no subject.
    NodePattern whomAsSubject = whom
      .withHead("nsubj|obj", verbalClause
      .withDependent("ccomp",
        NodePattern.or(N.onlyPos("JJ|NN.*").withDependent("cop"),
                       N.pos("VBG").withDependent("cop|aux|aux:pass", N.lemma("be")),
                       N.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?").withDependent("obj")))) // whom I believe to be true
      .andNot(whomBeforeSubjectInRelClause); // The man whom I visited yesterday is handsome.
    // "whomever" as the subject of a subordinate or root clause. The other branch is "whomever"
    // after a preposition, modified by a verbal clause with no subject of its own.
    NodePattern whomeverAsSubject = whomever.andOr(
      N.withHead("nsubj(:pass|:outer)?|csubj(:pass)?", N.withHeadRelation("advcl|acl(:relcl)?|[xc]comp|csubj(:pass)?|parataxis|root")),
      N.withDependent("case").and(revise("try leaving only acl:relcl",
        N.withDependent("acl(:relcl)?", verbalClause.noDependents("nsubj(:pass|:outer)?|csubj(:pass)?")))));
    // Two ways "who" can follow a preposition. Each comment shows a sentence that the exclusion
    // keeps unflagged.
    NodePattern whoAfterPreposition = NodePattern.or(
      caseWho.andNot(N.withHead("obl", N.noPos("VB.*")).withDependent("acl:relcl")) // On a bench, he saw men, building a break wall.
          .andNot(ROOT.noDependents("cop|advcl:relcl")) // On a bench, from under the bush a lion sprung, its eyes red in anger
          .andNot(N.withDependent("a(dv)?cl:relcl").withDependent("cop")) // is more often a noun clause: to whom you transferred the shares is a not an employee
          .andNot(N.inPhrase(ROOT.lemma("be").withDependent("nsubj(:pass|:outer)?|csubj(:pass)?", N.form("it")))) // is a strained relationship
          .andNot(afterClauseHead.noDependents(N.afterHead()).noHeadRelation("conj")), // is he is my assistant?
      who.directlyAfter(N.pos("IN").withHeadRelation("mark")).withHead("obj", verbalClause) // it was before who had been promoted
   ).andNot(capitalizedMiddle)
      .noDependents("det") // the one for whom I bought the gift is my sister
      .noDependents("cop|aux|aux:pass|acl:relcl", N.lemma("be").afterHead()) // This is who I am
      .noDependents("amod", N.form("else")); // whom else
    return NodePattern.or(
      whomAsSubject.correct(NodeCorrector.replace("who"))
        .message("Use 'who' instead of 'whom' to refer to the subject of the sentence"),
      whomeverAsSubject.correct(NodeCorrector.replace("whoever"))
        .message("Use 'whoever' to refer to the subject of the dependent clause"),
      whoAfterPreposition.correct(NodeCorrector.replace("whom"))
        .message("Use 'whom' instead of 'who' after prepositions")
    );
  }

  /**
   * Both determiner and object forms map to the possessive pronoun. "your?" covers "you" and
   * "your", and "him" becomes "his".
   */
  private static final NodePattern toPossessivePronouns = NodePattern.or(
    N.form("my|me").correct(NodeCorrector.replace("mine")),
    N.form("your?").correct(NodeCorrector.replace("yours")),
    N.form("her").correct(NodeCorrector.replace("hers")),
    N.form("him").correct(NodeCorrector.replace("his")),
    N.form("us|our").correct(NodeCorrector.replace("ours")),
    N.form("them|their").correct(NodeCorrector.replace("theirs"))
  );

  /**
   * Maps a possessive determiner back to object case. "her" is absent because its object and
   * determiner forms are the same.
   */
  private static final NodePattern toAccusativePronouns = NodePattern.or(
    N.form("my").correct(NodeCorrector.replace("me")),
    N.form("your").correct(NodeCorrector.replace("you")),
    N.form("his").correct(NodeCorrector.replace("him")),
    N.form("its").correct(NodeCorrector.replace("it")),
    N.form("our").correct(NodeCorrector.replace("us")),
    N.form("their").correct(NodeCorrector.replace("them"))
  );

  /**
   * A possessive determiner that stands without a noun, as in "This bike is my." Because the form
   * list holds only determiners, the "me", "us" and "them" entries of toPossessivePronouns never
   * fire here.
   */
  private static NodePattern possessivePronouns() {
    NodePattern someoneElsesNounAfter = N.form("my|your|her|our|their") // My neck is the narrowest part of me
      .andNot(N.directlyBefore(apostropheS))
      .and(toPossessivePronouns)
      .andNot(lastToken) // /my/
      .andNot(quotedWord)
      .markAs("Pronoun");
    // Checked across conj chains. The optional xcomp branch, with an "it", "that" or "there"
    // subject, also attaches object-case replacements such as "my" to "me".
    NodePattern sameCaseAfter = skipConjUp(NodePattern.or(
      N.noForm("her") // The ring he gave me is mine, not the one he gave her.
        .andOr(N.withDependent("cop"), // Celebrex is as yours.
               N.withDependent("case", N.form("as|like")) // Who is like me?
        ).andOptionally(skipUp("xcomp", // To go first is me.
          N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", N.form("it|that|t?here")))
         .and(toAccusativePronouns)),
      N.withHead("nmod:poss", N.onlyPos("NN.*")).withDependent("conj").afterHead(), // only five days after my brother and sister,
      N.withDependent("nmod:poss"))); // I went to his boss and me.
    return someoneElsesNounAfter.andOr(sameCaseAfter,
        N.withHead("nsubj", N.withHeadRelation("conj").withDependent("cop"))) // Her happy and me, too.
      .message("'$_' usually needs a noun after it; consider using a possessive pronoun instead");
  }

  /**
   * A subject pronoun used where a possessive determiner belongs. The pronoun must be followed by
   * a space, not precede 's, and be the only det or nmod:poss of a common-noun head other than
   * "one", "ones" or "amount".
   */
  private static NodePattern possessiveDeterminers() {
    NodePattern couldBeIf = CommonPatterns.firstChildPhrase
      .withHead("nmod:poss", N.withHead("nsubj(:pass|:outer)?|csubj(:pass)?", ROOT.withDependent("parataxis")));
    NodePattern missing = N.form("I|you|it|she|he|we|they").noFormCaseSensitive("IT")
      .spaceAfter().markAs("Pronoun")
      .andNot(N.directlyBefore(apostropheS))
      .andOr(N.withHeadRelation("det"), // this you
             N.inCloudTree().withHeadRelation("nmod:poss").noDependents("conj")) // she Rothschild's cousin
      .withHead(
        N.noForm("ones?|amount").pos("NNS?").noPos("IN|CC") // from the full; a couple more
          .markAs("HeadNoun")
          .noDependents("punct", N.beforeHead())
          .andNot(numberDelegatingGroup) // the most; a lot of
          .noHeadRelation("parataxis")
          .noDependents("det|nmod:poss", not(N.alreadyMarkedAs("Pronoun")))
      ).andNot(insideQuotes)
      .andNot(couldBeIf)
      .andNot(N.form("you").directlyBefore(StyleRules.informalAddressing)) // I didn't do much until you're told to check it
      .andOptionally(N.form("they|he").correct(NodeCorrector.replace("the"))) // Inguinal area like it's the only place on the body
      .and(NodePattern.custom((pronoun, match) -> {
        // Derived from the lowercase form, so a sentence-initial "They" is looked up the same as
        // "they".
        String possessive = pronounToPossessiveDeterminer(pronoun.lowForm());
        NodeCorrector persPronounToPossessiveDet = NodeCorrector.replace(pronoun, possessive);
        if (pronoun.hasForm("they|he")) {
          // Corrections should be ordered by their priority. The more likely the correction, the more priority it has,
          // and as a rule, we should use the first one. So, "the" should have higher priority than "his"
          // and be the first in the list.
          return match.withCorrectors(List.of(
              NodeCorrector.replace(pronoun, "the"),
              persPronounToPossessiveDet))
            .withMessage("Did you mean '" + possessive + "' or 'the'?");
        }
        // Every pronoun other than "they" and "he" gets a single suggestion.
        return match.withCorrector(persPronounToPossessiveDet)
          .withMessage("Did you mean '" + possessive + "'?");
      }));
    return missing;
  }

  /**
   * "a friend of your" becomes "a friend of yours". The head must sit directly before "of" and
   * carry a determiner other than "the". For example, "this idea of your" yields the message "Use
   * a possessive pronoun after 'this idea of'".
   */
  private static NodePattern doublePossessives() {
    // The object forms are included too, so "a friend of him" is corrected to "a friend of his".
    NodePattern humanClassNoun = N.form("me|my|your?|him|her|us|our|them|their").withHead(
      NodePattern.or(
        kindredRelation,
        N.lemma("client|customer|friend|user|colleague|teammate|groupmate|citizen" +
          "|nominee|immigrant|emigrant|migrant|refugee|resident|slave|veteran|patient" +
          "|employee|subordinate|chief|superior|superordinate|reportee|underboss|boss" +
          "|subsidiary|managee|manager|leadee|leader")
      )
    ); // his member, I am not a member of mine, which one of us is your president of his
    // Only determiner forms count here, but the head may be any common noun.
    NodePattern nativeProtectedNoun = N.form("my|your|our|their")
      .withHead(N.onlyPos("NNS?")); // this is my country of my origin, this is not your home of yours

    return NodePattern.or(humanClassNoun, nativeProtectedNoun)
      .withDependent("case", N.form("of").markAs("Of"))
      .withHead(N.directlyBefore("Of").markAs("Head")
        .withDependent("det", N.noForm("the").markAs("Det")))
      .andNot(N.directlyBefore(apostropheS))
      .andNot(lastToken)
      .and(toPossessivePronouns)
      .message("Use a possessive pronoun after '$Det $Head of'");
  }

  /**
   * A pronoun glued to 's, as in "their's". Expletive "their's" becomes "there's". A pronoun that
   * is not a possessive modifier gets "s" instead of 's ("our's" becomes "ours"). A possessive
   * determiner loses the 's ("their's car" becomes "their car").
   */
  private static NodePattern redundantApostropheS() {
    NodePattern toThere = N.form("their").withHeadRelation("expl").correct(NodeCorrector.replace("there"))
                           .message("Did you mean 'there\u2019s'?");
    // The message is built from the pronoun's lowercase form. "Your's" yields "Did you mean
    // 'yours'?".
    NodePattern toPossessivePronoun =
      NodePattern.or(N.noHeadRelation("nmod:poss"),
                     N.directlyBeforeHead().withHead("nmod:poss", N.alreadyMarkedAs("ApostropheS")))
                 .correct(NodeCorrector.replace(NodePointer.marked("ApostropheS"), "s"))
                 .and(NodePattern.custom((node, match) -> match.withMessage("Did you mean '" + node.lowForm() + "s'?")));
    // An all-caps "HER" is excluded. So is a case where the 's is itself a cop or aux, since the
    // 's then stands for a verb.
    NodePattern toPossessiveDeterminer = N.withHeadRelation("nmod:poss").noFormCaseSensitive("HER")
                                          .andNot(markedNodeMatches("ApostropheS", N.withHeadRelation("cop|aux|aux:pass")))
                                          .correct(NodeCorrector.replace(NodePointer.marked("ApostropheS"), ""))
                                          .message("Did you mean '$_'?");

    // noSpaceBefore keeps "their 's" with a space from matching. Only an 's attached to the
    // pronoun counts.
    return N.form("your|her|our|their")
            .directlyBefore(apostropheS.noSpaceBefore().markAs("ApostropheS"))
            .andOr(toThere, toPossessivePronoun, toPossessiveDeterminer);
  }

}
