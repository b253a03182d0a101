package ai.grazie.rules.de;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.Map;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for German reflexive pronouns
 */
class ReflexivePronouns {
  /**
   * Only bare pronouns count; "uns" and "euch" appear in both this set and the dative one because
   * their accusative and dative forms are the same.
   */
  static final NodePattern accReflexivPronomen = NodePattern.N.form("[smd]ich|uns|euch").noDependents();
  static final NodePattern datReflexivPronomen = NodePattern.N.form("sich|[md]ir|uns|euch").noDependents();
  /**
   * Has no noDependents restriction, unlike the two case-specific patterns.
   */
  static final NodePattern anyReflexivePronoun = NodePattern.N.form("[smd]ich|uns|euch|[md]ir");

  /**
   * Matches a found reflexive pronoun that stands at a wrong position, i.e. neither where
   * {@link #getReflexivePosition} expects it nor scrambled with the subject.
   * Clauses whose word order isn't reliably analyzed are always matched.
   */
  private static final NodePattern inCorrectReflPosition = NodePattern.custom((foundReflexive, match) -> {
    Node verb = match.getMarkedNode("ReflexiveVerb");
    // 'denn' as a 'complementizer introducing adverbial clauses' is wrongly parsed
    List<Node> markDeps = verb.findDependents("mark").stream().filter(n -> !n.lowForm().equals("denn")).toList();
    boolean depClause = !markDeps.isEmpty();
    // An advcl is analyzed only with exactly one marker other than 'denn'; with none or several,
    // the order is treated as unreliable and the pronoun is reported.
    if (verb.hasHeadRelation("conj|xcomp") || (verb.hasHeadRelation("advcl") && (!depClause || markDeps.size() > 1)) ||
      verb.hasDependent("csubj.*")) {
      return match;
    }
    Node subj = match.getMarkedNode("Subject");
    Node aux = match.findMarkedNode("Auxiliary");
    // The result is the node after which the pronoun belongs, so its nextNode is the slot the
    // pronoun itself should fill.
    Node shouldBeReflexive = getReflexivePosition(verb, subj, match.findMarkedNode("Auxiliary")).nextNode();
    // Only in dependent clauses or clauses with an auxiliary: when the expected slot is directly
    // before the subject, any found position of the pronoun is accepted.
    boolean subjReflScramble = (depClause || aux != null) && shouldBeReflexive == subj.phraseStart();
    // reflexive dependent that is found by a pattern should either be correct or scrambled by the subject.
    // if not, treat the pronoun as the wrong one
    return (shouldBeReflexive == foundReflexive || subjReflScramble) ? match : null;
  });

  private static final WordSet accVerb = WordSet.loadResource("de/reflexiv_acc_verben.txt");
  /**
   * Only personal-pronoun subjects of the 1st and 2nd person map here; every other subject falls
   * back to "sich".
   */
  private static final Map<String, String> p12Reflexives = Map.of(
    "ich", "mich",
    "du", "dich",
    "wir", "uns",
    "ihr", "euch"
  );

  /**
   * Besides the listed always-reflexive lemmas, each verb here counts as reflexive only with the
   * dependents its branch requires or excludes.
   */
  static final NodePattern reflexiveVerb = NodePattern.or(
    accVerb.lemmaPattern,
    // sich in etwas integrieren
    NodePattern.N.lemma("integrieren").withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("in"))),
    // sich an etwas interessieren / sich an jemanden wenden
    NodePattern.N.lemma("interessieren|wenden").withDependent("obl", NodePattern.N.withDependent("case", NodePattern.N.form("an"))),
    // sich mit jemandem treffen
    NodePattern.N.lemma("treffen").withDependent("obl", SemanticRules.animate.pos(".*DAT.*").withDependent("case", NodePattern.N.form("mit"))),
    // Ich habe mich daraufhin für einen winzigen VW Golf diesel entschieden
    NodePattern.N.lemma("einsetzen|entscheiden").noDependents("ccomp", NodePattern.N.withDependent("mark", NodePattern.N.form("dass")))
      .withDependent("obl|nmod", NodePattern.N.pos(".*AKK.*").withDependent("case", NodePattern.N.form("für"))),
    // 'sich fürchten' without an object or complement
    NodePattern.N.lemma("fürchten").noDependents("obj")
      .noDependents("xcomp", NodePattern.N.withDependent("mark", NodePattern.N.form("zu")))
      .noDependents("obl", NodePattern.N.pos(".*AKK.*").withDependent("case", NodePattern.N.form("um")))
      .noDependents("ccomp"),
    // Max fühlt [sich nicht übel]
    NodePattern.N.lemma("fühlen").withDependent("advmod|obj|xcomp", NodePattern.N.pos("ADJ:PRD.*")),
    NodePattern.N.lemma("wiegen").andOr(
      // sich in Sicherheit wiegen
      NodePattern.N.pos(".*PRÄ.*"),
      NodePattern.N.form("wiegte[nt]?|gewiegt")
    ),
    // Warum irren wir [uns im Kreis]?
    NodePattern.N.lemma("irren").noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("durch|von|nach|(ü|ue)ber"))),
    // Wir haben uns nicht geändert, wir sind die gleichen Menschen geblieben.
    NodePattern.N.lemma("ändern").noDependents("obj").noDependents("mark", NodePattern.N.form("zu"))
      .andNot(CommonPatterns.severalDependents("[cn]subj")),
    NodePattern.N.lemma("nennen").noDependents("xcomp"),
    NodePattern.N.lemma("verteidigen").noDependents("obl", NodePattern.N.withDependent("case", NodePattern.N.form("f(ü|ue)r"))),
    // Require no 'obl' dep to exclude 'ich ziehe um in ...'
    NodePattern.N.lemma("umziehen")
      .andOr(
        NodePattern.ROOT.noDependents("aux"),
        NodePattern.N.withHeadRelation("parataxis"),
        NodePattern.N.form("umzogen")
      )
      .noDependents("obl"),
    // wir einigen [uns] nicht, darum müssen wir jetzt verlieren
    NodePattern.N.lemma("verkrachen|einigen").pos(".*:PLU:.*"),

    // [etw] wundert [mich]
    NodePattern.N.lemma("wundern").noDependents("expl"),

    // as 'ich begrüßte ihn' occurs often, exclude subordinate clauses (e.g. 'während er einen Freund begrüßte')
    NodePattern.N.lemma("begrüßen").noDependents("expl").noDependents("mark"),

    // sich irgendwo befinden
    NodePattern.N.lemma("befinden").withDependent("obl"),

    NodePattern.N.lemma("erinnern").withDependent("nsubj").noDependents("ob[jl]")
      .andOr(
        NodePattern.ROOT.withDependent("ccomp"),
        NodePattern.N.withDependent("advmod", NodePattern.N.pos("ADJ:PRD:GRU"))
      )
  );

  private static NodePattern pattern() {
    // A node with no case tag, including a pronoun without one, is treated like an accusative.
    NodePattern akkOrNoPos = NodePattern.or(NodePattern.N.noPos(), NodePattern.N.pos(".*AKK.*"), NodePattern.N.pos("PRO:.*").noPos(".*(NOM|AKK|GEN|DAT).*"));
    // don't correct inside incomplete sentences
    NodePattern completeSentence = NodePattern.N.inPhrase(NodePattern.ROOT.withDependent("punct", NodePattern.N.form(".*[.?!].*")))
      // skip sentences starting with '-'
      .andNot(NodePattern.N.inPhrase(NodePattern.ROOT.withDependent("punct", CommonPatterns.firstWord.form("-"))))
      .noDependents("punct", CommonPatterns.ellipsis.andNot(CommonPatterns.lastWord))
      .andNot(NodePattern.N.directlyBefore(CommonPatterns.ellipsis.andNot(CommonPatterns.lastWord)));
    // One of the subject branches must match, so "Subject" is always marked for the final check.
    // It is either the verb's own subject or one borrowed from a conj, xcomp, obj or acl head.
    return reflexiveVerb.markAs("ReflexiveVerb").and(completeSentence)
      .andOr(
        NodePattern.N.withDependent("[nc]subj(:pass)?", NodePattern.N.markAs("Subject")),
        NodePattern.N.withHead("conj|xcomp", NodePattern.N.withDependent("nsubj.*", NodePattern.N.markAs("Subject")))
          .noMatchUntil("Subject", GermanTreePatterns.anyQuotation),
        NodePattern.N.withHead("conj", 
          CommonPatterns.possiblySkipUp("xcomp",
            CommonPatterns.possiblySkipUp("obj",
              NodePattern.N.withHead("conj", NodePattern.N.withDependent("nsubj.*", NodePattern.N.markAs("Subject")))))).directlyAfter(NodePattern.N.form("zu")),
        NodePattern.N.withHead("xcomp", CommonPatterns.possiblySkipUp("obj", CommonPatterns.possiblySkipUp("conj", NodePattern.N.withDependent("nsubj.*", NodePattern.N.markAs("Subject")))))
          .andNot(NodePattern.N.directlyBeforeHead()),
        NodePattern.N.withHead("acl", NodePattern.N.withHead("obj", NodePattern.N.withDependent("nsubj.*", NodePattern.N.markAs("Subject")))).noDependents("obl", NodePattern.N.pos("PRO:REF.*"))
      )
      .andOptionally(NodePattern.N.withDependent("aux", NodePattern.N.markAs("Auxiliary")))
      // reflexive verbs require the pronoun
      .noDependents("compound:prt|dep")
      .and(missingOrMisplacedReflexiveDependent("obj|expl:pv|obl"))
      .andNot(NodePattern.N.withHead("conj", NodePattern.N.withDependent("obj|expl:pv|obl", accReflexivPronomen)))
      // 'gehört zu werden', 'geschafft zu werden',
      // wird oft fälschlich als Präsens statt Passiv Infinitiv analysiert
      .andNot(NodePattern.N.pos("PA1.*").withHead("xcomp", NodePattern.N.lemma("werden")))
      .andOr(
        NodePattern.N.withDependent("xcomp|iobj", missingOrMisplacedReflexiveDependent("nsubj|obj")),
        NodePattern.N.noDependents("xcomp|iobj")
      )
      .andOr(
        NodePattern.N.withHead("xcomp", missingOrMisplacedReflexiveDependent(".*")),
        NodePattern.not(NodePattern.N.withHeadRelation("xcomp"))
      )
      // "Ich habe die beiden Schädel formen und aus einander halten [lassen]"
      .andOr(
        NodePattern.N.pos("VER:INF.*").withHead("xcomp", NodePattern.N.lemma("lassen").and(missingOrMisplacedReflexiveDependent(".*"))),
        NodePattern.not(NodePattern.N.pos("VER:INF.*").withHead("xcomp", NodePattern.N.lemma("lassen")))
      )
      // exclude constructions where no reflexive pronoun is required
      .andNot(CommonPatterns.possiblyConj(NodePattern.or(
        // passive
        NodePattern.N.withDependent("nsubj:pass|aux:pass"),
        NodePattern.N.withDependent("cop", NodePattern.N.lemma("sein")),
        NodePattern.N.withDependent("obl", NodePattern.N.withDependent("nummod").noDependents("case")),
        NodePattern.N.withDependent("obj", akkOrNoPos.andNot(accReflexivPronomen)).andNot(NodePattern.not(reflexiveVerb).withHeadRelation("xcomp")),
        NodePattern.N.withDependent("expl", NodePattern.N.form("es")).withDependent("nsubj"),
        NodePattern.N.pos("VER:INF.*").withDependent("nsubj", akkOrNoPos).noDependents("obj|obl|ccomp"),
        NodePattern.N.withDependent("ccomp|acl", NodePattern.N.noDependents("mark", NodePattern.N.form("dass|daß"))),
        NodePattern.N.withDependent("nsubj.*|i?obj|obl", NodePattern.N.afterHead().withDependent("acl")),
        NodePattern.N.withHead("parataxis", NodePattern.N.withDependent("punct", GermanTreePatterns.anyQuotation)),
        NodePattern.N.pos("PA2.*").andOr(
          NodePattern.N.withDependent("aux", NodePattern.N.lemma("sein")),
          NodePattern.N.withHeadRelation("xcomp").noDependents("cop|aux.*|nsubj.*")
        ),
        // die Couch [quer legen], festlegen
        NodePattern.N.lemma("legen").andOr(
          NodePattern.N.withDependent("obl", akkOrNoPos.withDependent("amod", NodePattern.N.form("quer"))),
          NodePattern.N.withDependent("compound:prt", NodePattern.N.form("fest|zu|los"))
        ),
        // Ich werde [es dich] wissen lassen, wenn ich mit ihr spreche.
        NodePattern.N.pos("VER:INF.*").withHead("xcomp", NodePattern.N.lemma("werden|sein"))
      )))
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.noPos()))
      .andOptionally(
        // als sich [am Vorabend mir] bewusst wurde,
        NodePattern.N.withDependent(".*", NodePattern.N.form("[md]ir").noDependents().markAs("WrongFormReflexive").includeIntoReport())
      )
      // deal with the remaining typical cases with incorrectly positioned or missing reflexive pronouns
      .and((verb, match) -> {
        Node subject = match.getMarkedNode("Subject");
        // Person decides the form, e.g. subject "du" gives "dich", while "der Mann" or "sie" give
        // "sich".
        String reflexive = subject.hasPos(".*PRO:PER.*")
          ? p12Reflexives.getOrDefault(subject.lowForm(), "sich")
          : "sich";
        Node anchor = getReflexivePosition(verb, subject, match.findMarkedNode("Auxiliary"));
        Node incorrectPlacedReflexive = match.findMarkedNode("MisplacedReflexive");
        Node wrongFormReflexive = match.findMarkedNode("WrongFormReflexive");
        // With "Ich mag es, stilvoll zu kleiden" the anchor "es" is followed by ",", so the
        // insertion goes after the comma, giving "es, mich".
        anchor = anchor.nextNode() != null && anchor.nextNode().hasForm(",") && !reflexiveVerb.matches(anchor)
          ? anchor.nextNode()
          : anchor;
        // The leading space is needed because the text is appended right after the anchor.
        NodeCorrector resultingCorrector = NodeCorrector.insertAfter(anchor, " " + reflexive);
        // The removals are joined with the insertion, so the pronoun is moved or replaced in one
        // correction rather than duplicated.
        if (incorrectPlacedReflexive != null) {
          resultingCorrector = resultingCorrector.join(NodeCorrector.removeNode(incorrectPlacedReflexive));
        }
        if (wrongFormReflexive != null) {
          resultingCorrector = resultingCorrector.join(NodeCorrector.removeNode(wrongFormReflexive));
        }
        String quoted = verb.quotedPresentableText();
        // A wrong form takes precedence over a wrong position, which takes precedence over a
        // missing pronoun.
        String message = (wrongFormReflexive != null) ?
          "Falsche Form des Reflexivpronomens von " + quoted + "?" :
          ((incorrectPlacedReflexive != null) ?
            "Falsche Stellung des Reflexivpronomens von " + quoted + "?" :
            "Fehlt ein Reflexivpronomen von " + quoted + "?");
        return match.withCorrector(resultingCorrector).withMessage(message);
      });
  }

  /**
   * Matches either no bare accusative reflexive under the given relations (missing), or one that
   * agrees with the subject but stands elsewhere (misplaced). "Subj" is a separate mark from
   * "Subject".
   */
  private static NodePattern missingOrMisplacedReflexiveDependent(String relations) {
    return NodePattern.or(
      NodePattern.N.noDependents(relations, accReflexivPronomen),
      NodePattern.N.withDependent("nsubj", NodePattern.N.markAs("Subj")).withDependent(relations, accReflexivPronomen
        // a reflexive pronoun agreeing with the subject, but not placed on the correct position
        .andNot(inCorrectReflPosition).and(NodePattern.custom((reflexive, match) ->
          reflexive.lowForm().equals(p12Reflexives.getOrDefault(match.getMarkedNode("Subj").lowForm(), "sich"))
            ? match
            : null
        ))
        .markAs("MisplacedReflexive")
        .includeIntoReport()
      )
    );
  }

  /**
   * Dependent clauses without a subordinating conjunction and without an auxiliary placed before the verb
   * other than directly before it.
   */
  private static final NodePattern dependentClauseOrder = NodePattern.N.withHeadRelation("acl|ccomp|csubj.*")
    .noDependents("mark")
    .noDependents("aux", NodePattern.N.beforeHead().andNot(NodePattern.N.directlyBeforeHead()));
  
  /**
   * Returns the node after which the reflexive pronoun should be placed.
   */
  @NotNull
  private static Node getReflexivePosition(Node verb, Node subject, @Nullable Node aux) {
    Node phraseStartNode = verb.phraseStart();
    // just pick the verb phrase start of xcomp. if taking the entire 'xcomp' as verb, the main verb of the clause would
    // be taken as one
    if ((verb.headRelation().equals("xcomp") || verb.headRelation().equals("acl")) && !verb.hasDependent("nsubj")) {
      Node verbHead = verb.head();
      Node headObj = verbHead != null ? verbHead.findSingleDependent("obj") : null;
      if (headObj != null && !accReflexivPronomen.matches(headObj)) {
        return phraseStartNode;
      }
      // The head can be null, and then the end of the subject is returned.
      verb = verbHead;
    }
    // A clausal subject is replaced by an 'expl' of the verb when present, so the pronoun follows
    // that placeholder instead of the whole clause.
    if (subject.hasHeadRelation("csubj")) {
      // 'dann entscheidet sich [wer auserkoren ist]'
      Node expl = verb != null ? verb.findSingleDependent("expl") : null;
      subject = expl != null ? expl : subject;
    }
    Node subjectEnd = subject.phraseEnd();
    if (verb == null) return subjectEnd;
    
    Node whNode = StreamEx.of(verb.allDependents()).findFirst(n -> GermanTreePatterns.whPhrase.matches(n)).orElse(null);
    // A pronominal subject ("er", "man") takes the reflexive after it ("weil er sich"). A nominal
    // subject lets the reflexive precede it ("weil sich der Mann").
    boolean pronSubj = subject.hasPos("PRO:PER.*") && !subject.hasPos("ART:.*")
      || NodePattern.N.form("man|vieles?").noDependents().matches(subject);
    // Verb-final means the verb is non-root or has a wh-dependent, has nothing after it but aux,
    // conj or punct, and has no auxiliary before it.
    boolean verbFinal = (!NodePattern.ROOT.matches(verb) || whNode != null)
      && NodePattern.N.noDependents(NodePattern.not(NodePattern.N.withHeadRelation("aux|conj|punct")).afterHead())
          .noDependents("aux", NodePattern.N.beforeHead())
          .matches(verb);
    // A conjunct verb relying on another verb's subject, with no auxiliary, takes the pronoun
    // after its coordinator, or after the subject if there is none.
    if (subject.head() != verb && verb.hasHeadRelation("conj") && aux == null) {
      Node conj = verb.findSingleDependent("cc");
      return conj != null ? conj : subjectEnd;
    }
    // With inversion, the pronoun goes after the subject when the subject directly follows the
    // verb or is pronominal ("fühlst du dich"); otherwise right after the verb ("fühlt sich der
    // Mann").
    if (subject.isAfter(verb)) return subject.phraseStart() != verb.nextNode() && !pronSubj ? verb : subjectEnd;

    // A clause's first position is its wh-phrase when verb-final. In unmarked acl/ccomp/csubj
    // clauses it is a relative word (der, wo, welch-, dessen); otherwise it is the subordinator.
    Node depFirstPosition = verbFinal && whNode != null ? whNode :
      dependentClauseOrder.matches(verb) ?
        StreamEx.of(verb.allDependents())
          .findFirst(n -> NodePattern.or(NodePattern.N.lemma("der|wo"),
                                         NodePattern.N.withDependent("det", NodePattern.or(
            NodePattern.N.lemma("welch"), NodePattern.N.form("dessen")))).matches(n))
          .orElse(null) :
        verb.findSingleDependent("mark");
    if (depFirstPosition != null) {
      return pronSubj ? subjectEnd : depFirstPosition.phraseEnd();
    }
    // Main clauses: with no auxiliary, verb-final gives the subject and otherwise the verb. A
    // trailing auxiliary gives the subject. An auxiliary before a pronominal subject also gives
    // the subject ("hat er sich"); otherwise it gives the auxiliary.
    return aux == null ? (verbFinal ? subjectEnd : verb) :
      aux.isAfter(verb) ? subjectEnd :
      !aux.isAfter(subject) && pronSubj ? subjectEnd : aux;
  }

  /**
   * The three examples cover the three messages: missing, misplaced, wrong form.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule("Grammar.REFLEXIVE_PRONOUN_ISSUES", "Falsche Verwendung von Reflexivpronomen",
                        "Manche Verben brauchen Reflexivpronomen „sich“, das an einer bestimmten Stelle im Satz und in einer bestimmten Form stehen soll.",
                        "https://easy-deutsch.de/pronomen/reflexivpronomen/",
                        pattern(),
                        new Example("Ich mag <b>es,</b> stilvoll zu kleiden.", "Fehlt ein Reflexivpronomen von „kleiden“?",
                                    "Ich mag es, <b>mich</b> stilvoll zu kleiden."),
                        new Example("aber du fühlst einsam <b>dich</b>.", "Falsche Stellung des Reflexivpronomens von „fühlst“?",
                                    "aber du fühlst <b>dich</b> einsam."),
                        new Example("Ich mag es, <b>mir</b> stilvoll zu kleiden.", "Falsche Form des Reflexivpronomens von „kleiden“?",
                                    "Ich mag es, <b>mich</b> stilvoll zu kleiden.")
    );
  }
}
