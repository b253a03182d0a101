/*
 * Holds English lexical knowledge for grammar rules: hand-written lemma lists, a verb
 * argument-structure resource and reusable node patterns. During class initialisation the resource
 * is parsed into valences. Three tables are built from those valences: a per-verb table of
 * prepositions and object use, the set of verbs that take an object, and a map from lemma to a
 * bitmask of flags. Because of this, the static fields must keep their textual order. Callers get
 * a token's combined bitmask from flags; the three Node queries consult the per-verb table and
 * succeed when any reading's lemma qualifies.
 */
package ai.grazie.rules.en;

import ai.grazie.rules.common.Argument;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.common.ValenceParser;
import ai.grazie.rules.common.WordSet;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.Tree;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class EnglishLexicalPatterns {
  /**
   * Read once, during class initialisation, by loadVerbValences; every derived verb table below
   * depends on its contents.
   */
  static final String VERB_RESOURCE = "en/words/verb_arg_structures.txt";

  /**
   * Also merged into lemmaFlags as MASS_NOUN, so it must stay initialised before lemmaFlags.
   */
  static final WordSet definitelyUncountableNouns = WordSet.loadResource("en/words/definitely_uncountable.txt");

  static final NodePattern adjsMissingNounPosTag = NodePattern.N.lemma("pomodoro|boolean|parenthetical|antivirus|implicit" +
    "|mock|runnable|disposable|callable|serializable|frontline|composable|ombré");

  /**
   * Each flag is one distinct bit, so a lemma's flags can be ORed together and tested with a mask.
   * Bit 9 is left out here because it is the private RESOURCE_TRANSITIVE bit, which flags never
   * returns.
   */
  static final int DIRECT_OBJECT = 1 << 0;
  static final int BARE_COMPLEMENT = 1 << 1;
  static final int FINITE_COMPLEMENT = 1 << 2;
  static final int GERUND_COMPLEMENT = 1 << 3;
  static final int COPULAR = 1 << 4;
  static final int OBJECT_BARE_COMPLEMENT = 1 << 5;
  static final int MASS_NOUN = 1 << 6;
  static final int ADVERBIAL_ADJECTIVE = 1 << 7;
  static final int ZERO_OBJECT = 1 << 8;
  static final int DITRANSITIVE = 1 << 10;
  static final int RESULTATIVE = 1 << 11;
  static final int TEMPORAL_UNIT = 1 << 12;
  static final int FREQUENCY_QUANTITY = 1 << 13;
  static final int LIGHT_VERB = 1 << 14;
  static final int BARE_EVENT_NOUN = 1 << 15;
  static final int MEASURE_UNIT = 1 << 16;
  static final int DIMENSIONAL_ADJECTIVE = 1 << 17;
  static final int NOUN_GERUND_COMPLEMENT = 1 << 18;
  static final int MEASURE_QUALIFIER = 1 << 19;
  static final int PREDICATIVE_NOUN = 1 << 20;
  static final int PASSIVE_AUXILIARY = 1 << 21;
  static final int RECOVERED_FINITE = 1 << 22;
  static final int VERBAL_PREFERENCE = 1 << 23;
  static final int ENUMERATION_CLASSIFIER = 1 << 24;
  static final int OBJECT_INFINITIVE = 1 << 25;
  static final int UNMARKED_FINITE_COMPLEMENT = 1 << 26;
  static final int HAVE_PREDICATIVE_ADJECTIVE = 1 << 27;
  static final int TOPIC_SPEECH_VERB = 1 << 28;
  static final int AS_PREDICATIVE = 1 << 29;
  static final int ADJECTIVAL_FINITE_COMPLEMENT = 1 << 30;
  /**
   * Shifting 1 by 31 sets the sign bit, so this value is negative (Integer.MIN_VALUE); test it
   * with (x & INTRANSITIVE_ONLY) != 0, never with a greater-than-zero comparison.
   */
  static final int INTRANSITIVE_ONLY = 1 << 31;

  /**
   * Set only on verbs that take "obj" in the resource; flags turns it into DIRECT_OBJECT and
   * strips it from its result.
   */
  private static final int RESOURCE_TRANSITIVE = 1 << 9;

  /**
   * Must stay above verbArguments, knownTransitiveLemmas and FINITE_COMPLEMENT_LEMMAS, which read
   * it while static fields are initialised; declared lower, those initialisers would see null.
   */
  private static final Map<String, List<Valence>> verbValences = loadVerbValences();
  private static final Map<String, VerbArguments> verbArguments = loadVerbArguments();
  /**
   * Lemmas with at least one valence containing an "obj" argument; buildLemmaFlags uses it to mark
   * RESOURCE_TRANSITIVE.
   */
  private static final Set<String> knownTransitiveLemmas = verbsWithArgument("obj");
  private static final String DIRECT_OBJECT_LEMMAS = "accept|acquire|add|affect|afford|allow|analyse|analyze|ask|ban|break|bring|buy|calculate|call|capture|cause|charge|check|choose|benefit|color|colour|combine|compare|complete|comprise|contain|control|cover|create|design|detect|discard|display|define|download|drink|duplicate|click|conquer|coordinate|drop|earn|employ|enable|encounter|examine|execute|explore|exploit|express|face|feature|find|fix|follow|free|gain|generate|get|give|guarantee|hamper|handle|have|hear|highlight|hold|honor|honour|hotfix|illustrate|implement|improve|inherit|inhibit|initiate|inspect|keep|know|lack|learn|leave|let|line|link|load|log|love|make|manage|match|merge|mimic|miss|offer|open|organise|own|play|portray|post|postpone|preserve|prevent|preview|produce|process|promise|protect|purchase|pursue|revert|revisit|number|obtain|paint|perform|practice|raise|rank|reach|read|receive|record|remove|render|renew|report|request|require|restart|review|revoke|reward|risk|ruin|run|score|see|seek|set|share|show|space|spark|speak|speed|stain|store|streamline|study|suggest|support|symbolise|symbolize|tailor|take|target|teach|tell|tie|train|treat|submit|trust|update|upload|visit|want|watch|wear|welcome|write";

  private static final String SUPPLEMENTAL_MASS_NOUN_LEMMAS = "access|advantage|advice|behavior|behaviour|billing|cause|clearance|code|collaboration|comfort|completion|confidence|content|authority|autonomy|design|development|discomfort|discourse|education|error|experience|food|football|friction|help|injection|integration|interest|investment|lighting|literature|love|navigation|performance|permission|precision|production|quality|relief|room|secretion|software|space|speed|suicide|support|teaching|testing|threading|time|tooling|transport|travel|use|trust|visibility|vision|work";

  private static final String ZERO_OBJECT_LEMMAS = "act|advance|amount|appeal|arrive|bark|benefit|care|change|claim|code|combine|cope|correlate|count|course|crumble|die|display|drop|end|exist|fail|fall|focus|follow|form|gather|go|grow|happen|help|hover|increase|jump|kidnap|last|learn|leave|lie|line|listen|live|load|log|matter|mean|melt|move|open|pass|play|point|promise|rank|relate|relax|remain|render|report|respond|rage|restart|return|rise|rub|run|say|serve|share|shout|show|sing|sit|sleep|slide|snack|stand|start|stay|steal|stop|study|spread|squabble|struggle|suck|switch|sync|talk|train|think|travel|trust|visit|wait|wonder|work";

  private static final String ADVERBIAL_ADJECTIVE_LEMMAS = "worldwide|nationwide|abroad|online|offline|close|near|far";

  static final NodePattern latinAdjunctStart = NodePattern.N
    .form("ad").directlyBefore(NodePattern.N.form("fontes|hoc|hominem|infinitum|nauseam|libitum|valorem"));

  static final NodePattern adjunctRelativeHead = NodePattern.N.lemma("way|manner|reason|place");
  static final NodePattern degreeNoun = NodePattern.N.lemma("amount|bit|deal|lot");
  static final NodePattern degreeNounModifier = NodePattern.N.lemma("little|small|great|good");
  /**
   * JJR and RBR are the Penn Treebank tags for comparative adjectives and adverbs, so comparatives
   * qualify along with the listed word forms.
   */
  static final NodePattern comparisonLicensor = NodePattern.or(
    NodePattern.N.pos("JJR|RBR"),
    NodePattern.N.form("rather|other|else|different")
  );
  static final NodePattern finiteProVerb = NodePattern.N.form("do|does|did");
  static final NodePattern indefinitePronoun = NodePattern.N.lemma(
    "something|anything|everything|nothing|someone|anyone|everyone|nobody|somebody|anybody|everybody");
  static final NodePattern gerundComplementAdjective = NodePattern.N.pos("JJ").lemma("worth|busy");
  static final NodePattern directionalParticle = NodePattern.N.pos("RP").form("up|down|out|off|over|back|away|apart");
  static final NodePattern sententialAdverb = NodePattern.N.pos("RB.*").form("firstly|secondly|thirdly|probably|perhaps|" +
    "maybe|certainly|definitely|presumably|apparently|possibly|arguably|undoubtedly|evidently|surely");
  static final NodePattern frequencyAdverb = NodePattern.N.pos("RB.*").lemma("hourly|daily|weekly|fortnightly|monthly|quarterly|yearly|annually");
  static final NodePattern cardinalModifier = NodePattern.N.form("exactly|precisely|approximately|roughly|nearly|almost");
  static final NodePattern namedMonth = NodePattern.N.form("january|february|march|april|may|june|july|august|september" +
    "|october|november|december");
  static final NodePattern infinitiveComplementVerb = NodePattern.N.pos("VB.*").lemma(
    "afford|agree|aim|appear|arrange|ask|attempt|begin|choose|claim|consent|continue|decide|decline|demand|deserve|expect|fail|" +
    "forget|happen|help|hesitate|hope|intend|learn|like|love|manage|mean|need|offer|plan|prefer|prepare|pretend|promise|propose|" +
    "refuse|regret|remember|resolve|seem|serve|start|strive|swear|tend|threaten|try|volunteer|wait|want|wish");

  private static final String BARE_COMPLEMENT_LEMMAS = "help|dare";

  private static final String OBJECT_BARE_COMPLEMENT_LEMMAS = "help|let|make|have|see|hear|watch|feel|notice";

  private static final String OBJECT_INFINITIVE_LEMMAS = "advise|allow|ask|authorize|cause|enable|encourage|expect|force|get|help|instruct|invite|need|order|permit|persuade|remind|require|show|teach|tell|urge|want|warn|wish";

  private static final String UNMARKED_FINITE_COMPLEMENT_LEMMAS = "accept|acknowledge|admit|agree|announce|argue|assume|believe|check|claim|" +
    "complain|conclude|confirm|consider|decide|discover|doubt|ensure|establish|expect|explain|fear|feel|find|forget|guarantee|" +
    "guess|hear|hope|imagine|indicate|insist|know|learn|matter|mean|mention|note|notice|observe|predict|pretend|promise|prove|" +
    "realize|recognize|recommend|remember|report|reveal|say|see|show|state|suggest|suppose|suspect|tell|test|think|understand|" +
    "verify|warn|wish";

  /**
   * Joins the resource's "ccomp" verbs with the hand list. A lemma present in both only gets the
   * same bit ORed twice, so duplicates are harmless. This is not a compile-time constant, so it
   * relies on verbValences already being set.
   */
  private static final String FINITE_COMPLEMENT_LEMMAS = String.join("|", verbsWithArgument("ccomp")) + "|" +
    "ask|discuss|wonder|write|accept|acknowledge|admit|agree|announce|argue|assume|believe|check|claim|" +
    "complain|conclude|confirm|consider|decide|discover|doubt|ensure|establish|expect|explain|fear|feel|find|forget|guarantee|" +
    "guess|hear|hope|imagine|indicate|insist|know|learn|matter|mean|mention|note|notice|observe|predict|pretend|promise|prove|" +
    "realize|recognize|recommend|remember|report|reveal|say|see|show|state|suggest|suppose|suspect|tell|test|think|understand|" +
    "verify|warn|wish";

  private static final String GERUND_COMPLEMENT_LEMMAS = "admit|advise|allow|anticipate|appreciate|avoid|begin|consider|continue|delay|deny|describe|discuss|dislike|enjoy|finish|imagine|involve|keep|like|love|mean|mention|" +
    "mind|miss|permit|postpone|practice|prefer|prevent|propose|quit|recall|recommend|regret|remember|report|resent|resist|risk|start|stop|suggest|tolerate|try";

  private static final String COPULAR_LEMMAS = "be|become|seem|appear|feel|get|look|sound|smell|taste|remain|stay|go|grow|turn|prove";

  private static final String DITRANSITIVE_LEMMAS = "ask|bring|cost|give|grant|lend|offer|owe|pay|save|send|show|teach|tell";

  private static final String RESULTATIVE_LEMMAS = "call|color|colour|drive|find|get|hold|keep|leave|make|paint|render";

  private static final String TEMPORAL_UNIT_LEMMAS = "time|nanosecond|microsecond|millisecond|second|minute|hour|day|week|fortnight|month|quarter|year|decade|century|millennium|lifetime|morning|afternoon|evening|night";

  private static final String FREQUENCY_QUANTITY_LEMMAS = "once|twice|thrice|dozen|score|hundred|thousand|million|billion|trillion";

  private static final String LIGHT_VERB_LEMMAS = "take|make|give|have|do|pay|keep|hold|catch|get";

  private static final String BARE_EVENT_NOUN_LEMMAS = "advantage|place|shape|root|effect|flight|part|care|charge|action|notice|attention|trouble|difficulty|sense|use|fun|way|pace|sway|fire|harm|hold";

  private static final String MEASURE_UNIT_LEMMAS = "time|nanosecond|microsecond|millisecond|second|minute|hour|day|week|fortnight|month|quarter|year|decade|century|millennium|lifetime|morning|afternoon|evening|night|nanometre|nanometer|micrometre|micrometer|millimetre|millimeter|centimetre|centimeter|decimetre|decimeter|metre|meter|kilometre|kilometer|inch|foot|yard|mile|fathom|furlong|league|microgram|milligram|gram|gramme|kilogram|kilogramme|ounce|pound|stone|ton|tonne|hertz|kilohertz|megahertz|gigahertz|terahertz|octave|semitone|degree|character|bit";

  private static final String DIMENSIONAL_ADJECTIVE_LEMMAS = "long|short|wide|narrow|broad|high|low|tall|deep|thick|thin|old|young|heavy|light|early|late";

  private static final String NOUN_GERUND_COMPLEMENT_LEMMAS = "difficulty|trouble|problem|experience|fun|time";

  private static final String MEASURE_QUALIFIER_LEMMAS = "Celsius|celsius|Fahrenheit|Kelvin|kelvin|Rankine";

  private static final String PREDICATIVE_NOUN_LEMMAS = "hostage|prisoner|captive";

  /**
   * Also read by buildLemmaFlags to add VERBAL_PREFERENCE, so it has to be initialised before
   * lemmaFlags below.
   */
  static final Set<String> verbUnlikelyToBeNounLemmas = Set.of("have", "know", "blink", "use", "access", "need", "surprise",
    "go", "expose", "find", "scare", "keep", "take", "test", "make", "try", "sit", "mention", "give", "hurt", "join", "separate",
    "kill", "get", "switch", "feel", "want", "submit");

  /**
   * Built after every field it reads. adjectiveUnlikelyToBeNounLemmas, declared below, is not one
   * of them.
   */
  private static final Object2IntMap<String> lemmaFlags = buildLemmaFlags();

  static final Set<String> adjectiveUnlikelyToBeNounLemmas = Set.of("easy", "wrong", "popular", "true",
    "privy", "high", "full", "possible", "consuming", "general", "broad");

  /**
   * Alternatives combined with NodePattern.or. The last three add a dependency condition on top of
   * the lemma or form, so a bare "love", "talk" or "in" is not enough.
   */
  static final NodePattern unlikelyToBeNoun = NodePattern.or(
    NodePattern.N.lemma(verbUnlikelyToBeNounLemmas),
    NodePattern.N.lemma(adjectiveUnlikelyToBeNounLemmas),
    NodePattern.N.form("build"),
    NodePattern.N.lemma("love").withDependent("obj"),
    NodePattern.N.lemma("talk").withDependent("nsubj"),
    NodePattern.N.form("in").withDependent("compound", NodePattern.N.pos("VB"))
  );

  private EnglishLexicalPatterns() {}

  /**
   * Returns the union of the flags of every reading of the token, so an ambiguous token carries
   * the bits of all its candidate lemmas. DIRECT_OBJECT comes either from the hand list or from
   * the resource's transitive bit.
   */
  static int flags(Tree.Token node) {
    int result = 0;
    for (Tree.Reading reading : node.tokenReadings()) {
      String lemma = reading.lemma();
      // A reading without a lemma adds nothing and does not stop the other readings from
      // contributing.
      if (lemma == null) continue;

      // For an absent lemma, getInt returns the map's default return value, which is 0 for a
      // fastutil map unless changed, so unknown lemmas add no bits.
      int flags = lemmaFlags.getInt(lemma);
      // The private resource bit is masked out so callers only ever see the public flags; the next
      // condition turns it into DIRECT_OBJECT.
      result |= flags & ~RESOURCE_TRANSITIVE;
      if ((flags & DIRECT_OBJECT) != 0 || ((flags & RESOURCE_TRANSITIVE) != 0 && knownTransitiveLemmas.contains(lemma))) {
        result |= DIRECT_OBJECT;
        // a plural-noun reading that is spelled like an inflected form of a transitive verb
        if ("NNS".equals(reading.pos()) && (node.lowForm().equals(lemma + "s")
                                            || node.lowForm().equals(lemma + "es")
                                            || lemma.endsWith("y") && node.lowForm().equals(lemma.substring(0, lemma.length() - 1) + "ies"))) {
          // Example: the form "studies" with lemma "study" and tag NNS. "study" ends in "y", and
          // "stud" + "ies" equals the form, so RECOVERED_FINITE is added alongside DIRECT_OBJECT.
          result |= RECOVERED_FINITE;
        }
      }
    }
    return result;
  }

  /**
   * True when any reading's lemma lists the preposition's lowercase form among the prepositions
   * collected from object-free, clause-free valences; false for verbs absent from the resource.
   */
  static boolean allowsPrepositionalComplement(Node verb, Node preposition) {
    String form = preposition.lowForm();
    for (Tree.Reading reading : verb.tokenReadings()) {
      String lemma = reading.lemma();
      if (lemma == null) continue;

      VerbArguments arguments = verbArguments.get(lemma);
      // The stored prepositions already have everything from the first ':' or '!' removed, so the
      // plain lowercase form can match them exactly.
      if (arguments != null && arguments.prepositionalComplements.contains(form)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True only if some reading pairs this preposition with an object and no reading allows it
   * without one.
   */
  static boolean requiresObjectWithPreposition(Node verb, Node preposition) {
    boolean object = false;
    String form = preposition.lowForm();
    for (Tree.Reading reading : verb.tokenReadings()) {
      String lemma = reading.lemma();
      if (lemma == null) continue;

      VerbArguments arguments = verbArguments.get(lemma);
      if (arguments == null) continue;

      // An objectless use wins at once, even if an earlier reading already set object. Example:
      // reading A lists the form only with an object and reading B lists it without one, so the
      // result is false.
      if (arguments.objectlessArguments.contains(form)) {
        return false;
      }
      // These sets hold full presentable strings, unstripped, so only entries with no ':' or '!'
      // suffix can equal the bare form.
      object = object || arguments.objectArguments.contains(form);
    }
    return object;
  }

  /**
   * True when some reading's lemma has a valence that contains both "obj" and "xcomp".
   */
  static boolean allowsObjectInfinitive(Node verb) {
    for (Tree.Reading reading : verb.tokenReadings()) {
      String lemma = reading.lemma();
      if (lemma == null) continue;

      VerbArguments arguments = verbArguments.get(lemma);
      if (arguments != null && arguments.objectInfinitive) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds each flag list in turn. Since every step ORs into the existing value, the order of the
   * steps does not change the final bits; only the set of sources matters.
   */
  private static Object2IntMap<String> buildLemmaFlags() {
    Object2IntOpenHashMap<String> flags = new Object2IntOpenHashMap<>();
    addFlags(flags, DIRECT_OBJECT, DIRECT_OBJECT_LEMMAS);
    addFlags(flags, BARE_COMPLEMENT, BARE_COMPLEMENT_LEMMAS);
    addFlags(flags, FINITE_COMPLEMENT, FINITE_COMPLEMENT_LEMMAS);
    addFlags(flags, UNMARKED_FINITE_COMPLEMENT, UNMARKED_FINITE_COMPLEMENT_LEMMAS);
    addFlags(flags, GERUND_COMPLEMENT, GERUND_COMPLEMENT_LEMMAS);
    addFlags(flags, COPULAR, COPULAR_LEMMAS);
    addFlags(flags, OBJECT_BARE_COMPLEMENT, OBJECT_BARE_COMPLEMENT_LEMMAS);
    addFlags(flags, OBJECT_INFINITIVE, OBJECT_INFINITIVE_LEMMAS);
    addFlags(flags, MASS_NOUN, SUPPLEMENTAL_MASS_NOUN_LEMMAS);
    // The uncountable-noun resource contributes MASS_NOUN alongside the supplemental hand list.
    for (String lemma : definitelyUncountableNouns.words) {
      flags.put(lemma, flags.getInt(lemma) | MASS_NOUN);
    }
    addFlags(flags, ADVERBIAL_ADJECTIVE, ADVERBIAL_ADJECTIVE_LEMMAS);
    addFlags(flags, ZERO_OBJECT, ZERO_OBJECT_LEMMAS);
    addFlags(flags, INTRANSITIVE_ONLY, "arise|occur|happen|exist");
    addFlags(flags, DITRANSITIVE, DITRANSITIVE_LEMMAS);
    addFlags(flags, RESULTATIVE, RESULTATIVE_LEMMAS);
    addFlags(flags, TEMPORAL_UNIT, TEMPORAL_UNIT_LEMMAS);
    addFlags(flags, FREQUENCY_QUANTITY, FREQUENCY_QUANTITY_LEMMAS);
    addFlags(flags, LIGHT_VERB, LIGHT_VERB_LEMMAS);
    addFlags(flags, BARE_EVENT_NOUN, BARE_EVENT_NOUN_LEMMAS);
    addFlags(flags, MEASURE_UNIT, MEASURE_UNIT_LEMMAS);
    addFlags(flags, DIMENSIONAL_ADJECTIVE, DIMENSIONAL_ADJECTIVE_LEMMAS);
    addFlags(flags, NOUN_GERUND_COMPLEMENT, NOUN_GERUND_COMPLEMENT_LEMMAS);
    addFlags(flags, MEASURE_QUALIFIER, MEASURE_QUALIFIER_LEMMAS);
    addFlags(flags, PREDICATIVE_NOUN, PREDICATIVE_NOUN_LEMMAS);
    addFlags(flags, PASSIVE_AUXILIARY, "be|get");
    addFlags(flags, HAVE_PREDICATIVE_ADJECTIVE, "have");
    addFlags(flags, TOPIC_SPEECH_VERB, "chat|converse|speak|talk");
    addFlags(flags, AS_PREDICATIVE, "classify|describe|recognise|recognize|regard|remove|treat|use|view");
    // These lemmas are adjectives, so ADJECTIVAL_FINITE_COMPLEMENT marks adjectives rather than
    // verbs.
    addFlags(flags, ADJECTIVAL_FINITE_COMPLEMENT, "certain|clear|good|likely|possible|probable|sure");
    addFlags(flags, ENUMERATION_CLASSIFIER,
             "category|class|color|colour|element|emotion|example|function|group|" +
             "language|letter|material|mineral|multiplier|name|number|option|parameter|shape|" +
             "size|subject|symbol|term|type|unit|value|word");
    for (String lemma : verbUnlikelyToBeNounLemmas) {
      flags.put(lemma, flags.getInt(lemma) | VERBAL_PREFERENCE);
    }
    // A valence with no arguments also marks the lemma ZERO_OBJECT, adding resource verbs to the
    // hand-written ZERO_OBJECT list.
    verbValences.forEach((lemma, valences) -> {
      if (valences.stream().anyMatch(valence -> valence.arguments.isEmpty())) {
        flags.put(lemma, flags.getInt(lemma) | ZERO_OBJECT);
      }
    });
    for (String lemma : knownTransitiveLemmas) {
      flags.put(lemma, flags.getInt(lemma) | RESOURCE_TRANSITIVE);
    }
    // The result is wrapped read-only so the shared static table cannot be changed after
    // initialisation.
    return Object2IntMaps.unmodifiable(flags);
  }

  /**
   * Splits the list on '|' and ORs the mask into each lemma's current bits, keeping flags from
   * earlier lists.
   */
  private static void addFlags(Object2IntMap<String> flags, int mask, String lemmas) {
    for (String lemma : lemmas.split("\\|")) {
      flags.put(lemma, flags.getInt(lemma) | mask);
    }
  }

  /**
   * Builds the parser with no predefined arguments and creates each named argument on demand from
   * its name and NodePattern.N, so any argument name in the resource is accepted.
   */
  private static Map<String, List<Valence>> loadVerbValences() {
    ValenceParser parser = new ValenceParser(new Argument[0]) {
      @Override
      public Argument arg(String name) {
        return new Argument(name, NodePattern.N);
      }
    };
    return parser.fromResource(VERB_RESOURCE);
  }

  /**
   * Per-verb argument information derived from the resource; all sets are immutable copies.
   */
  private record VerbArguments(
    Set<String> prepositionalComplements,
    Set<String> objectArguments,
    Set<String> objectlessArguments,
    boolean objectInfinitive
  ) {}

  /**
   * For each lemma, sorts every argument of every valence by whether that valence has an object.
   * It also collects preposition prefixes from the valences that have no object or clausal
   * complement.
   */
  private static Map<String, VerbArguments> loadVerbArguments() {
    Map<String, VerbArguments> result = new HashMap<>();
    verbValences.forEach((lemma, valences) -> {
      Set<String> prepositions = new HashSet<>();
      Set<String> objectArguments = new HashSet<>();
      Set<String> objectlessArguments = new HashSet<>();
      boolean objectInfinitive = false;

      for (Valence valence : valences) {
        boolean object = valence.has("obj");
        // Requires "obj" and "xcomp" in the same valence; having them in separate valences of one
        // verb does not count.
        objectInfinitive = objectInfinitive || object && valence.has("xcomp");
        // Every argument of a valence, including "obj" itself, goes into one set depending on
        // whether that valence has an object; a preposition can end up in both sets through
        // different valences.
        for (Argument argument : valence.arguments) {
          (object ? objectArguments : objectlessArguments).add(argument.presentable);
        }

        // Only valences without obj, iobj, ccomp or xcomp feed the prepositional-complement set
        // used by allowsPrepositionalComplement.
        if (!valence.hasAnyArgument(Set.of("obj", "iobj", "ccomp", "xcomp"))) {
          for (Argument argument : valence.arguments) {
            // Cuts from the first ':' or '!' to the end; for example "about:x" and "for!y" become
            // "about" and "for".
            prepositions.add(argument.presentable.replaceFirst("[:!].*$", ""));
          }
        }
      }

      result.put(lemma, new VerbArguments(
        Set.copyOf(prepositions),
        Set.copyOf(objectArguments),
        Set.copyOf(objectlessArguments),
        objectInfinitive
      ));
    });
    // Returned as an immutable map, so the static table cannot be changed after class
    // initialisation.
    return Map.copyOf(result);
  }

  /**
   * Collects every lemma that has at least one valence containing the given argument name; returns
   * an immutable set, which is empty if none match.
   */
  private static Set<String> verbsWithArgument(String argument) {
    Set<String> lemmas = new HashSet<>();
    verbValences.forEach((lemma, valences) -> {
      if (valences.stream().anyMatch(valence -> valence.has(argument))) {
        lemmas.add(lemma);
      }
    });
    return Set.copyOf(lemmas);
  }
}
