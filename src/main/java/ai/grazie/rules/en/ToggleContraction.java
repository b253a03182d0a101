/*
 * Implements an English style rule that inserts or expands contractions on a dependency tree,
 * according to the contraction-use setting. The contracting patterns each attach a corrector
 * tagged with one batch id. These cover verb plus not, let us, and pronoun or expletive plus
 * auxiliary. The expanding patterns attach correctors tagged with a second batch id. These cover
 * fused negations, ’s, ’d, ’re and similar forms. rule() selects among these patterns by setting
 * value, and the consistently mode exposes the two batch ids as text-wide options. decontractVerb,
 * getPredicate and the two disambiguate methods decide whether ’s reads as is or has and whether
 * ’d reads as had or would; contracting and expanding both rely on them.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.en.EnglishParameters.ContractionUse;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodeMatch;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static ai.grazie.rules.common.CommonPatterns.possiblySkipDown;
import static ai.grazie.rules.en.EnglishTreePatterns.contractedNot;
import static ai.grazie.rules.en.EnglishTreePatterns.startsWithApostrophe;
import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

class ToggleContraction {
  /**
   * The alternatives sit at the top level of the regex, so String.matches in contractNegation
   * accepts only a whole form: "does" passes and yields "doesn’t". decontractAlways reuses the
   * same string as a form pattern.
   */
  static final String simpleNegationContractions = "is|are|were|was|had|has|have|did|does|do|could|must|should|would|need";
  /**
   * These verbs are only ever expanded: contractNegation returns null for them, so "may not" is
   * never turned into a contraction.
   */
  static final String decontractOnly = "may|might|dare|ought";

  private static final String EXPAND_CONTRACTED_FORM = "Expand the contracted form into full one";
  private static final String EXPAND_AMBIGUOUS_CONTRACTED_FORM = "Expand the ambiguous contracted form";
  private static final String USE_CONTRACTED_FORM = "Use the contracted form";

  /**
   * contractVerb rejects a modal attached to its head by advcl.
   */
  private static final NodePattern ifYouWill = N.pos("MD").withHeadRelation("advcl");

  /**
   * Every contracting corrector carries the first id and every expanding one the second; the
   * consistency options built in rule() name these ids to apply one direction across the text.
   */
  private static final String BATCH_CONTRACT = "BatchContract";
  private static final String BATCH_DECONTRACT = "BatchDecontract";

  /**
   * A first-child phrase matching notOnly, whose head chain leads, possibly through an object or
   * oblique, to a conj or parataxis with "but" as cc; contractNot leaves a "not" matching this in
   * place.
   */
  static final NodePattern subPhraseNot = CommonPatterns.firstChildPhrase
    .and(EnglishTreePatterns.notOnly).withHead("advmod", N.withHead("cc(:.*)?|advmod", possiblySkipDown(
      "i?obj|obl", N.withDependent("conj|parataxis", N.withDependent("cc", N.form("but"))))));

  /**
   * The verb must stand right before such a "not" and have no aux dependents, and the corrector
   * spans the verb and that next token. For example, "does not" becomes "doesn’t", while for "may
   * not" contractNegation gives null and the custom check fails. A single-token cannot becomes
   * can’t.
   */
  private static final NodePattern contractNot = NodePattern.or(
    N.directlyBefore(N.form("not").andNot(subPhraseNot)).noDependents("aux.*").and(
    (node, match) -> {
      String contracted = contractNegation(node.lowForm());
      return contracted == null ? null :
             match.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), contracted).batchCapable(BATCH_CONTRACT));
    }), NegativePhrases.singleTokenCannot.correct(replace("can’t").batchCapable(BATCH_CONTRACT)));

  static final Set<String> CONTRACTION_SUFFIXES = Set.of("t", "s", "re", "d", "ve", "m", "ll");

  /**
   * Three verbs contract irregularly; any other verb in simpleNegationContractions just gets "n’t"
   * appended, and the rest give null, which callers treat as no match.
   */
  static @Nullable String contractNegation(String verbLowForm) {
    return switch (verbLowForm) {
      case "can" -> "can’t";
      case "will" -> "won’t";
      case "shall" -> "shan’t";
      default -> verbLowForm.matches(simpleNegationContractions) ? verbLowForm + "n’t" : null;
    };
  }

  /**
   * The anchor is the token directly after a letUs match, and the corrector replaces the token
   * before it plus the anchor with "let’s". The letUs part must have no subject or mark dependents
   * before its head, and the token after the anchor must not be "know".
   */
  private static final NodePattern contractLets = N.directlyAfter(
    EnglishTreePatterns.letUs.reportEverythingTouched().noDependents("nsubj.*|mark", N.beforeHead()))
    .directlyBefore(N.noForm("know")).correct(NodeCorrector.replaceNodes(
      NodePointer.neighbor(-1), NodePointer.anchor(), "let’s").batchCapable(BATCH_CONTRACT));

  /**
   * Holds when the head has no dependent after the node marked "Lone", apart from punctuation,
   * conjuncts and appositions.
   */
  private static final NodePattern noDepsAfterLone = N.noDependents(N.after("Lone").noHeadRelation("punct|conj|appos"));

  /**
   * be directly after "that" or "this" whose head has no dependents after it; it is carved out of
   * two loneVerb alternatives.
   */
  static final NodePattern thatIs = N.lemma("be").directlyAfter(N.form("that|this")).noDependents(N.afterHead());

  /**
   * Marks be or auxiliary verbs that have nothing meaningful after them or sit in certain relative
   * or wh constructions; contractVerb refuses to contract these.
   */
  private static final NodePattern loneVerb = N.markAs("Lone").andOr(
    N.afterHead().withHead("cop|aux|aux:pass", noDepsAfterLone),
    N.withHead("cop", or(N.withHeadRelation("acl:relcl").withDependent("case"), N.pos("W.*").withHeadRelation("advmod"))).andNot(thatIs),
    EnglishTreePatterns.clause.lemma("be").
      andOr(noDepsAfterLone, N.withHeadRelation("acl:relcl").withDependent("obl", N.afterHead().andNot(N.withPrevSibling(N))))
      .andNot(thatIs));

  /**
   * The tHere pattern or lemma it/what, either in an expl, advmod or nsubj relation, or carrying a
   * cop dependent.
   */
  private static final NodePattern expletive = or(EnglishTreePatterns.tHere, N.lemma("it|what")).andOr(N.withHeadRelation("expl|advmod|nsubj"), N.withDependent("cop"));

  /**
   * The second alternative covers a pronoun parsed as the head of an acl:relcl whose cop or aux
   * follows the pronoun directly. "which" and "one" are excluded.
   */
  private static final NodePattern pronounSubject = N.pos("PRP|WP")
    .andOr(N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?"),
           N.markAs("MisparsedSubj").withDependent("acl:relcl",
                    N.withDependent("cop|aux|aux:pass", N.directlyAfter("MisparsedSubj"))))
    .noForm("which|one");

  /**
   * Shared by contractVerb, decontractVerb and the ’d branch of decontractAlways.
   */
  static final NodePattern afterSubjectOrExpletive = N.directlyAfter(or(expletive, pronounSubject));

  private static final NodePattern contractVerb = afterSubjectOrExpletive.lemma("be|have|will|shall").and((node, match) -> {
    Node predicate = getPredicate(node);
    String contracted =
      node.hasForm("is|has") && disambiguateS(node, predicate) != null ? "’s" :
      node.hasForm("had|would") && disambiguateD(node, predicate) != null ? "’d" :
      node.hasForm("are") ? "’re" :
      node.hasForm("am") ? "’m" :
      node.hasForm("have") ? "’ve" :
      node.hasForm("will|shall") ? "’ll" : null;

    return contracted == null ? null : match.withCorrector(
      NodeCorrector.replaceNodes(node.neighbor(-1), node, node.neighbor(-1).form() + contracted).batchCapable(BATCH_CONTRACT));
  })
  .andNot(N.directlyAfter(EnglishTreePatterns.tHere).noForm("has|is|will"))
  .andNot(N.inFormSequence(1, "that|what", "are|have"))
  .andNot(N.inFormSequence(1, "what", "had").trace("'what'd' usually is 'what did'"))
  .andNot(N.directlyBefore(or(CommonPatterns.comma, EnglishTreePatterns.contractedNot)))
  .noHeadRelation("dep").andNot(loneVerb)
  .andNot(ifYouWill)
  .andNot(N.withHead("cop", N.withDependent("advmod|mark", N.form("where"))))
  .andNot(N.lemma("have").andOr(not(N.withHeadRelation("aux")), N.withHead(N.noPos("VB.*").noDependents("cop"))));

  private static final NodePattern contractAlways = NodePattern.or(contractNot, contractLets, contractVerb);

  /**
   * Index 0 means the anchor is the "ca" token, and the next token must match the contracted-not
   * form regex.
   */
  private static final NodePattern cant = N.inFormSequence(0, "ca", EnglishTreePatterns.contractedNot.getFormRegex());
  private static final NodePattern wont = N.inFormSequence(0, "wo", EnglishTreePatterns.contractedNot.getFormRegex());
  private static final NodePattern shant = N.inFormSequence(0, "sha", EnglishTreePatterns.contractedNot.getFormRegex());

  /**
   * An auxiliary whose head has a subject or expletive placed after it, as in an inverted
   * question.
   */
  private static final NodePattern auxBeforeSubject = N.markAs("Aux").withHead("cop|aux|aux:pass",
    N.withDependent("nsubj(:pass|:outer)?|csubj(:pass)?|expl", N.markAs("Subj"))
  ).and(markedNodeMatches("Subj", N.after("Aux")));

  /**
   * "ca" plus the not token becomes "cannot". For "wo" and "sha", an auxiliary before its subject
   * matches with no corrector; otherwise both tokens become the full verb plus " not", e.g. "will
   * not".
   */
  private static final NodePattern decontractFusedNegation = NodePattern.or(
    cant.correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(1), "cannot").batchCapable(BATCH_DECONTRACT)),
    or(wont, shant).reportEverythingTouched().andOr(
      auxBeforeSubject,
      NodePattern.custom((aux, m) -> m.withCorrector(NodeCorrector.replaceNodes(aux, aux.neighbor(1), decontractVerb(aux).get(0) + " not").batchCapable(BATCH_DECONTRACT)))));

  /**
   * Contracted auxiliaries directly after a negation token are skipped by the last two branches.
   */
  private static final NodePattern nonContractedAux = N.directlyAfter(EnglishTreePatterns.negation);
  /**
   * In the contracted-not branch, have with an object, have as auxiliary of a noun with a subject,
   * an auxiliary before its subject, and "ai" are reported with no replacement. Every other verb
   * gets its form plus " not".
   */
  private static final NodePattern decontractAlways = or(
    decontractFusedNegation,
    N.directlyAfter(EnglishTreePatterns.letS).reportEverythingTouched().correct(replace(" us").batchCapable(BATCH_DECONTRACT)),
    contractedNot.includeIntoReport().directlyAfter(
      or(or(N.form(simpleNegationContractions), N.form(decontractOnly)).andNot(EnglishTreePatterns.vbAposS).andOr(
           N.lemma("have").andOr(N.withDependent("obj"), N.withHead("aux", N.pos("NN.*")).withDependent("nsubj")),
           auxBeforeSubject,
           NodePattern.custom((node, m) -> m.withCorrector(NodeCorrector.replaceNodes(node, node.neighbor(1), node.form() + " not").batchCapable(BATCH_DECONTRACT)))),
        N.form("ai")).includeIntoReport()),
    N.lemma("be|have|will|would").and((node, match) -> {
      List<String> full = decontractVerb(node);
      // decontractVerb returns the node's own low form when nothing is contracted, so a full word
      // yields no match.
      if (full.get(0).equals(node.lowForm())) return null;
      // Each reading is offered with a leading space, because the contracted token is attached to
      // the preceding word, e.g. ambiguous ’s gives " is" and " has".
      return match.withCorrector(replace(node, full.stream().map(v -> " " + v).toList()).batchCapable(BATCH_DECONTRACT));
    }).andNot(nonContractedAux),
    N.withHeadRelation("cop|aux|aux:pass").andOr(
      N.form("['’`‘]s").andNot(EnglishTreePatterns.itsConfusion).andOr(
        N.directlyAfter(N.withHead("obj", N.noPos("VBP?").andNot(possiblySkipDown(
          "aux", N.pos("VBN"))))).correct(replace(" is")),
        N.directlyAfter(or(ROOT, N.withHeadRelation("obj"))),
        N.correct(replace(" is", " has")).andNot(N.inFormSequence(1, "do", ".s"))
      ),
      N.form("['’`‘]d").andOr(not(afterSubjectOrExpletive),
                             N.correct(replace(" had", " would")))
    ).andNot(nonContractedAux));

  /**
   * Only the unambiguous and consistently settings use this pattern.
   */
  private static final NodePattern contractAmbiguous = contractAlways.noForm("us|is|has|had|would|will|shall"); // these contract to ’s, ’d or ’ll


  /**
   * Returns candidate full forms, with the primary one first. Apostrophe suffixes are expanded
   * only after a subject or expletive; a token matching itsConfusion keeps its form. For example,
   * "’s" whose predicate is tagged VBG gives ["is"], while an undecided ’s gives ["is", "has"].
   */
  static List<String> decontractVerb(@NotNull Node node) {
    if (cant.matches(node)) return List.of("can");
    if (wont.matches(node)) return List.of("will");
    if (shant.matches(node)) return List.of("shall");

    String form = node.lowForm();
    if (startsWithApostrophe.matches(node) && afterSubjectOrExpletive.matches(node)) {
      if (EnglishTreePatterns.itsConfusion.matches(node)) return List.of(form);
      return switch (form.substring(1)) {
        case "s" -> {
          String single = disambiguateS(node, getPredicate(node));
          yield single != null ? List.of(single) : List.of("is", "has");
        }
        case "d" -> {
          String single = disambiguateD(node, getPredicate(node));
          yield single != null ? List.of(single) : List.of("would", "had");
        }
        case "re" -> List.of("are");
        case "m" -> List.of("am");
        case "ve" -> List.of("have");
        case "ll" -> List.of("will");
        default -> List.of(form);
      };
    }
    return List.of(form);
  }

  /**
   * A copula, auxiliary or nsubj dependent is judged by its head; any other node, or one with no
   * head, stands for itself.
   */
  @NotNull
  private static Node getPredicate(Node contractable) {
    Node head = contractable.head();
    return head != null && contractable.hasHeadRelation("cop|aux|aux:pass|nsubj") ? head : contractable;
  }

  /**
   * A predicate with an advcl clause whose auxiliary is "had".
   */
  private static final NodePattern subjunctive = N.withDependent("advcl", N.withDependent("aux|aux:pass", N.form("had")));

  /**
   * Looks at the verb after aux in the predicate's cop/aux chain, or at the predicate itself when
   * aux is last. A VBN there gives "had", unless independent tagging also allows VB. Any other tag
   * gives "would". Example: "she’d gone" gives "had", and "she’d go" gives "would".
   */
  private static @Nullable String disambiguateD(Node aux, Node predicate) {
    if (subjunctive.matches(predicate)) return "would";

    List<Node> auxVerbs = predicate.findDependents("cop|aux|aux:pass");
    // If aux is not among the dependents, indexOf gives -1 and the first auxiliary is used.
    int nextIndex = auxVerbs.indexOf(aux) + 1;
    Node nextVerb = nextIndex < auxVerbs.size() ? auxVerbs.get(nextIndex) : predicate;
    if (nextVerb.hasPos("VBN")) {
      if (nextVerb.tagIndependently().hasPos("VB")) return null; // the form can also be a base verb, so both readings are possible
      return "had";
    }
    return "would";
  }

  /**
   * Branches mark the predicate: "been" among its cop/aux dependents, "got", or a direct object
   * give Has; VBG, a non-VBN tag, or a by-phrase oblique give Is.
   */
  private static final NodePattern disambiguateS = or(
    possiblySkipDown("cop|aux|aux:pass", N.form("been")).markAs("Has"),
    or(N.pos("VBG"), N.noPos("VBN"), N.withDependent("obl.*", EnglishTreePatterns.byPP)).markAs("Is"),
    N.form("got").markAs("Has"),
    N.withDependent("obj").markAs("Has"));

  /**
   * The method checks the Is mark before Has. For "she’s presented her results", VBN with an
   * object gives "has".
   */
  private static @Nullable String disambiguateS(Node aux, Node predicate) {
    if (predicate == aux) return "is"; // auxiliary has/be are always followed by a verb

    NodeMatch match = disambiguateS.match(predicate);
    if (match != null) {
      if (match.findMarkedNode("Is") != null) return "is";
      if (match.findMarkedNode("Has") != null) return "has";
    }
    return null; // else: Is || Has == false == ambiguous
  }

  /**
   * Each pattern is gated by the CONTRACTION_USE value. Contract-always runs under always.
   * Expansion runs under never, under unambiguous for ’s/’d/’ll only, and under consistently.
   * contractAmbiguous runs under unambiguous and consistently.
   */
  static Rule rule() {
    NodePattern possiblyOpeningQuotation = EnglishTreePatterns.quotations.noSpaceAfter();
    NodePattern possiblyClosingQuotation = EnglishTreePatterns.quotations.noSpaceBefore();
    String consistentlyMsg = "Use contracted forms consistently";
    // Every tree node is scanned, so one possibly opening quote earlier or closing quote later
    // drops the consistently match for this node.
    var consistently = EnglishParameters.CONTRACTION_USE.withValue(ContractionUse.consistently.id()).message(consistentlyMsg).and(
      (node, match) -> {
        for (Node each : node.tree().nodes()) {
          if (each.isBefore(node) && possiblyOpeningQuotation.matches(each) ||
              each.isAfter(node) && possiblyClosingQuotation.matches(each)) {
            return null; // no consistency options when a quotation mark may open before or close after the node
          }
        }
        return match.withConsistencyOptions(
          node,
          new NodeMatch.ConsistencyOption(BATCH_CONTRACT, "Use unambiguous contracted forms everywhere"),
          new NodeMatch.ConsistencyOption(BATCH_DECONTRACT, "Use full forms everywhere")
        );
      });

    String desc = generateDescription(RuleClient.Web);

    Example consistencyExample = new Example(
      "<b>I am</b> glad <b>I’ve</b> come here. (contract consistently)", List.of(consistentlyMsg, consistentlyMsg),
      List.of("<b>I’m</b> glad <b>I’ve</b> come here. (contract consistently)", "<b>I am</b> glad <b>I have</b> come here. (contract consistently)"),
      Map.of(EnglishParameters.CONTRACTION_USE, ContractionUse.consistently.id()));

    // The anonymous subclass tunes defaults: the rule stays active in code-like fragments and is
    // off unless enabled.
    return new Rule.PatternRule(
      "Style.ENFORCE_CONTRACTION_USE", "Check full and contracted word forms", desc,
      "https://dictionary.cambridge.org/grammar/british-grammar/contractions",
      or(contractAlways.and(EnglishParameters.CONTRACTION_USE.withValue(ContractionUse.always.id())).message(USE_CONTRACTED_FORM),
         decontractAlways.andOr(
           EnglishParameters.CONTRACTION_USE.withValue(ContractionUse.never.id())
                                            .message(EXPAND_CONTRACTED_FORM),
           EnglishParameters.CONTRACTION_USE.withValue(ContractionUse.unambiguous.id()).form("['’`‘](s|d|ll)")
                                            .message(EXPAND_AMBIGUOUS_CONTRACTED_FORM),
           consistently),
         contractAmbiguous.andOr(
           EnglishParameters.CONTRACTION_USE.withValue(ContractionUse.unambiguous.id()).message(USE_CONTRACTED_FORM),
           consistently)),
      new Example("<b>Let us</b> go shopping like we <b>have not</b> done in years! (always contract)",
                  List.of(USE_CONTRACTED_FORM, USE_CONTRACTED_FORM),
                  List.of("<b>Let’s</b> go shopping like we <b>haven’t</b> done in years! (always contract)"),
                  Map.of(EnglishParameters.CONTRACTION_USE, ContractionUse.always.id())),
      new Example("<b>Let’s</b> go shopping like we <b>haven’t</b> done in years! (never contract)",
                  List.of(EXPAND_CONTRACTED_FORM, EXPAND_CONTRACTED_FORM),
                  List.of("<b>Let us</b> go shopping like we <b>have not</b> done in years! (never contract)"),
                  Map.of(EnglishParameters.CONTRACTION_USE, ContractionUse.never.id())),
      new Example("<b>I am</b> glad <b>she’s</b> finally presented her results. (contract only unambiguous forms)",
                  List.of(USE_CONTRACTED_FORM, EXPAND_AMBIGUOUS_CONTRACTED_FORM),
                  List.of("<b>I’m</b> glad she <b>has</b> finally presented her results. (contract only unambiguous forms)"),
                  Map.of(EnglishParameters.CONTRACTION_USE, ContractionUse.unambiguous.id()))) {

      @Override
      public boolean shouldSuppressInCodeLikeFragments() {
        return false;
      }

      @Override
      public boolean isEnabledByDefault(RuleClient client) {
        return false;
      }

      @Override
      public String getDescription(RuleClient client) {
        return generateDescription(client);
      }

      // The consistency example is appended only for clients that support consistency checks,
      // matching the description.
      @Override
      public List<Example> getExamples(RuleClient client) {
        return StreamEx.of(super.getExamples(client)).append(
          client.supportsConsistencyChecks() ? List.of(consistencyExample) : List.<Example>of()).toList();
      }
    }.styleFlavor(StyleFlavor.Formality).ignoreCrazyParses();
  }

  /**
   * Builds HTML, adding the Consistently item only when the client supports consistency checks.
   */
  private static String generateDescription(RuleClient client) {
    return "Check the style configured via '" + EnglishParameters.CONTRACTION_USE.displayName() + "' setting: " +
           """
             Contractions help make your writing sound more informal and conversational.
             <ul>
             <li>When unambiguous: words whose contracted forms end in <i>‘d</i>, <i>‘s</i>, and <i>‘ll</i> are ignored
             because these can be unclear to people with lower levels of English proficiency.
             <li>Always: contractions are suggested whenever possible.
             <li>Never: expanded forms are suggested as replacements for contracted forms.
             """
           + (client.supportsConsistencyChecks()
              ? "\n<li>Consistently: contracted and expanded forms are both accepted as long as they are consistent within the same text."
              : "")
           + "\n</ul>";
  }
}
