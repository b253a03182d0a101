/*
 * Gives each English lemma a set of bit flags describing how it behaves in syntax, such as which
 * complements a verb takes, whether a noun is a mass noun and whether a word is a measure unit.
 * The flags come from hand-written lemma lists and from a verb valence resource. Static fields
 * initialise in textual order: the valences load first, the prepositional-complement map and the
 * transitive set are derived from them, and lemmaFlags is built last from everything above it.
 * Callers read the flags through flags(), check prepositions and object-plus-infinitive frames
 * against the same resource, and use the NodePattern constants directly.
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

/**
 * All state is static and built once, when the class loads; the private constructor keeps it from
 * being instantiated.
 */
final class EnglishLexicalPatterns {
  static final String VERB_RESOURCE = "en/words/verb_arg_structures.txt";
  /**
   * Every word in this resource receives MASS_NOUN in buildLemmaFlags, alongside
   * SUPPLEMENTAL_MASS_NOUN_LEMMAS.
   */
  static final WordSet definitelyUncountableNouns = WordSet.loadResource("en/words/definitely_uncountable.txt");

  /**
   * Each public constant is a distinct single bit, so one int can carry all of a lemma's
   * properties; callers test a property with (flags(token) & X) != 0.
   */
  static final int DIRECT_OBJECT = 1;
  static final int BARE_COMPLEMENT = 1 << 1;
  static final int FINITE_COMPLEMENT = 1 << 2;
  static final int GERUND_COMPLEMENT = 1 << 3;
  static final int COPULAR = 1 << 4;
  static final int OBJECT_BARE_COMPLEMENT = 1 << 5;
  static final int MASS_NOUN = 1 << 6;
  static final int ADVERBIAL_ADJECTIVE = 1 << 7;
  static final int ZERO_OBJECT = 1 << 8;
  /**
   * Bit 9 is skipped here because RESOURCE_TRANSITIVE occupies it.
   */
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
  /**
   * No lemma list assigns this bit; flags() sets it per token when it finds a plural-noun reading
   * that looks like an inflected transitive verb.
   */
  static final int RECOVERED_FINITE = 1 << 22;
  static final int VERBAL_PREFERENCE = 1 << 23;
  static final int ENUMERATION_CLASSIFIER = 1 << 24;

  // Internal marker for verbs taking an object in the valence resource; never exposed by flags()
  private static final int RESOURCE_TRANSITIVE = 1 << 9;

  /**
   * This must stay the first of the derived fields, because the next two fields and
   * FINITE_COMPLEMENT_LEMMAS all read it during static initialisation.
   */
  private static final Map<String, List<Valence>> verbValences = loadVerbValences();
  /**
   * Lemmas with no qualifying preposition are absent from this map, so a lookup can return null.
   */
  private static final Map<String, Set<String>> prepositionalComplements = loadPrepositionalComplements();
  /**
   * Verbs that have at least one valence frame with an obj argument; buildLemmaFlags tags them
   * with RESOURCE_TRANSITIVE.
   */
  private static final Set<String> knownTransitiveLemmas = verbsWithArgument("obj");

  private static final String DIRECT_OBJECT_LEMMAS =
    "accept|add|affect|allow|analyse|analyze|ask|ban|break|bring|buy|calculate|call|capture|cause|charge|check" +
    "|benefit|color|colour|combine|compare|complete|contain|control|cover|create|design|detect|discard|display" +
    "|download|drink|duplicate|coordinate|drop|employ|encounter|examine|execute|explore|exploit|express|face" +
    "|feature|find|fix|follow|free|gain|generate|get|give|guarantee|hamper|handle|have|hear|highlight|hold|honor" +
    "|honour|hotfix|illustrate|improve|inherit|inhibit|initiate|inspect|keep|lack|learn|leave|let|line|link|load|log" +
    "|love|make|manage|merge|mimic|offer|open|own|play|portray|post|preserve|prevent|produce|process|protect|purchase" +
    "|pursue|revisit|number|paint|perform|practice|raise|rank|reach|read|record|remove|render|request|require|review" +
    "|revoke|reward|risk|ruin|score|see|seek|set|share|show|spark|speak|speed|streamline|study|suggest|support" +
    "|tailor|take|target|teach|tell|tie|train|treat|trust|update|upload|visit|want|watch|wear|welcome|write";

  private static final String SUPPLEMENTAL_MASS_NOUN_LEMMAS =
    "access|advantage|advice|behavior|behaviour|billing|cause|clearance|code|collaboration|comfort|completion|confidence" +
    "|content|authority|autonomy|design|development|discomfort|discourse|education|error|experience|food|football" +
    "|friction|help|injection|integration|interest|lighting|literature|love|navigation|performance|permission" +
    "|precision|production|quality|relief|room|secretion|software|space|speed|support|teaching|testing|threading" +
    "|time|tooling|transport|travel|use|trust|visibility|vision|work";

  private static final String ZERO_OBJECT_LEMMAS =
    "act|advance|amount|appeal|arrive|benefit|care|change|claim|code|combine|cope|count|course|crumble|die|display" +
    "|drop|end|exist|fail|fall|focus|follow|form|gather|go|grow|happen|help|increase|jump|kidnap|last|learn|leave" +
    "|lie|line|listen|live|load|log|matter|mean|melt|move|open|pass|play|point|promise|rank|relate|relax|remain" +
    "|render|report|respond|rage|return|rise|rub|run|say|serve|share|shout|show|sing|sit|sleep|slide|snack|stand" +
    "|start|stay|steal|study|squabble|suck|switch|sync|talk|train|think|travel|trust|visit|wait|wonder|work";

  private static final String ADVERBIAL_ADJECTIVE_LEMMAS = "worldwide|nationwide|abroad|online|offline|close|near|far";

  private static final String BARE_COMPLEMENT_LEMMAS = "help|dare";
  private static final String OBJECT_BARE_COMPLEMENT_LEMMAS = "help|let|make|have|see|hear|watch|feel|notice";
  /**
   * The resource's ccomp verbs are joined with the hand list; a lemma that appears in both places
   * is harmless, because addFlags ORs the bits in.
   */
  private static final String FINITE_COMPLEMENT_LEMMAS = String.join(
    "|",
    verbsWithArgument("ccomp")
  ) + "|accept|acknowledge|admit|agree|announce|argue|believe|conclude|confirm|decide|discover|doubt|expect|explain" +
      "|fear|feel|find|forget|guarantee|guess|hear|imagine|insist|know|learn|mean|note|notice|observe|predict" +
      "|pretend|promise|prove|realize|recognize|remember|report|reveal|say|see|show|state|suggest|suppose" +
      "|suspect|tell|think|understand|warn|wish|wonder";
  private static final String GERUND_COMPLEMENT_LEMMAS =
    "admit|advise|allow|anticipate|appreciate|avoid|begin|consider|continue|delay|deny|describe|discuss|dislike" +
    "|enjoy|finish|imagine|involve|keep|like|love|mean|mention|mind|miss|permit|postpone|practice|prefer|prevent" +
    "|propose|quit|recall|recommend|regret|remember|report|resent|resist|risk|start|stop|suggest|tolerate|try";
  private static final String COPULAR_LEMMAS =
    "be|become|seem|appear|feel|get|look|sound|smell|taste|remain|stay|go|grow|turn|prove";

  private static final String DITRANSITIVE_LEMMAS = "ask|bring|cost|give|grant|lend|offer|owe|pay|save|send|show|teach|tell";
  private static final String RESULTATIVE_LEMMAS = "call|color|colour|drive|find|get|hold|keep|leave|make|paint|render";

  private static final String TEMPORAL_UNIT_LEMMAS =
    "time|nanosecond|microsecond|millisecond|second|minute|hour|day|week|fortnight|month|quarter|year|decade|century" +
    "|millennium|morning|afternoon|evening|night";
  private static final String FREQUENCY_QUANTITY_LEMMAS =
    "once|twice|thrice|dozen|score|hundred|thousand|million|billion|trillion";
  private static final String LIGHT_VERB_LEMMAS = "take|make|give|have|do|pay|keep|hold|catch|get";
  private static final String BARE_EVENT_NOUN_LEMMAS =
    "advantage|place|shape|root|effect|flight|part|care|charge|action|notice|attention|trouble|difficulty|sense|use" +
    "|fun|way|pace|sway|fire|harm|hold";
  /**
   * Every temporal unit is also a measure unit, so "hour" ends up with both TEMPORAL_UNIT and
   * MEASURE_UNIT.
   */
  private static final String MEASURE_UNIT_LEMMAS =
    TEMPORAL_UNIT_LEMMAS + "|nanometre|nanometer|micrometre|micrometer|millimetre|millimeter|centimetre|centimeter" +
    "|decimetre|decimeter|metre|meter|kilometre|kilometer|inch|foot|yard|mile|fathom|furlong|league|microgram" +
    "|milligram|gram|gramme|kilogram|kilogramme|ounce|pound|stone|ton|tonne|hertz|kilohertz|megahertz|gigahertz" +
    "|terahertz|octave|semitone|degree";
  private static final String DIMENSIONAL_ADJECTIVE_LEMMAS =
    "long|short|wide|narrow|broad|high|low|tall|deep|thick|thin|old|young|heavy|light|early|late";
  private static final String NOUN_GERUND_COMPLEMENT_LEMMAS = "difficulty|trouble|problem|experience|fun|time";
  private static final String MEASURE_QUALIFIER_LEMMAS = "Celsius|celsius|Fahrenheit|Kelvin|kelvin|Rankine";
  private static final String PREDICATIVE_NOUN_LEMMAS = "hostage|prisoner|captive";

  /**
   * This must be declared above lemmaFlags, because buildLemmaFlags iterates it to add
   * VERBAL_PREFERENCE; placed below, it would still be null at that point.
   */
  static final Set<String> verbUnlikelyToBeNounLemmas = Set.of(
    "have", "know", "blink", "use", "access", "need", "surprise", "go", "expose", "find", "scare", "keep", "take", "test",
    "make", "try", "sit", "mention", "give", "hurt", "join", "separate", "kill", "get", "switch", "feel", "want"
  );

  /**
   * Built after every list it reads; a lemma that is not in the map yields 0 from getInt.
   */
  private static final Object2IntMap<String> lemmaFlags = buildLemmaFlags();

  static final Set<String> adjectiveUnlikelyToBeNounLemmas = Set.of(
    "easy", "wrong", "popular", "true", "privy", "high", "full", "possible", "consuming", "general", "broad"
  );

  /**
   * Matches a token that belongs to a verb or adjective lemma set, the form "build", "love" with
   * an obj dependent, "talk" with an nsubj dependent, or "in" with a VB-tagged compound dependent.
   */
  static final NodePattern unlikelyToBeNoun =
      NodePattern.or(NodePattern.N.lemma(verbUnlikelyToBeNounLemmas),
                    NodePattern.N.lemma(adjectiveUnlikelyToBeNounLemmas),
                    NodePattern.N.form("build"),
                    NodePattern.N.lemma("love").withDependent("obj"),
                    NodePattern.N.lemma("talk").withDependent("nsubj"),
                    NodePattern.N.form("in").withDependent("compound", NodePattern.N.pos("VB")));

  /**
   * Matches "ad" only when the very next token is one of the listed Latin forms, e.g. "ad" before
   * "hoc".
   */
  static final NodePattern latinAdjunctStart =
      NodePattern.N.form("ad").directlyBefore(NodePattern.N.form("fontes|hoc|hominem|infinitum|nauseam|libitum|valorem"));

  static final NodePattern adjunctRelativeHead = NodePattern.N.lemma("way|manner|reason|place");

  /**
   * The second branch matches "thing" only when it directly follows the form "all".
   */
  static final NodePattern postpositiveIndefinite = NodePattern.or(
    NodePattern.N.lemma("something|anything|everything|nothing|someone|anyone|everyone|nobody|somebody|anybody|everybody"),
    NodePattern.N.lemma("thing").directlyAfter(NodePattern.N.form("all"))
  );

  static final NodePattern gerundComplementAdjective = NodePattern.N.pos("JJ").lemma("worth|busy");
  static final NodePattern directionalParticle = NodePattern.N.pos("RP").form("up|down|out|off|over|back|away|apart");

  static final NodePattern infinitiveComplementVerb = NodePattern.N.pos("VB.*").lemma(
    "afford|agree|aim|appear|arrange|ask|attempt|begin|choose|claim|consent|continue|decide|decline|demand" +
    "|deserve|expect|fail|forget|happen|help|hesitate|hope|intend|learn|like|love|manage|mean|need|offer|plan|prefer" +
    "|prepare|pretend|promise|propose|refuse|regret|remember|resolve|seem|serve|start|strive|swear|tend|threaten" +
    "|try|volunteer|wait|want|wish"
  );

  private EnglishLexicalPatterns() {}

  /**
   * ORs together the flags of every reading's lemma, so an ambiguous token carries the properties
   * of all its readings; a token with only null lemmas returns 0.
   */
  static int flags(Tree.Token node) {
    int result = 0;
    for (Tree.Reading reading : node.tokenReadings()) {
      String lemma = reading.lemma();
      if (lemma == null) continue;
      int flags = lemmaFlags.getInt(lemma);
      // The internal resource bit is masked off, so callers only see it converted into
      // DIRECT_OBJECT below.
      result |= flags & ~RESOURCE_TRANSITIVE;
      // A lemma counts as taking a direct object if it is in the hand list or carries the resource
      // transitive bit and is in knownTransitiveLemmas.
      if ((flags & DIRECT_OBJECT) != 0 || ((flags & RESOURCE_TRANSITIVE) != 0 && knownTransitiveLemmas.contains(lemma))) {
        result |= DIRECT_OBJECT;
        // A transitive verb lemma tagged as a regular plural noun may actually be a finite verb form
        if ("NNS".equals(reading.pos()) &&
            (node.lowForm().equals(lemma + "s") ||
             node.lowForm().equals(lemma + "es") ||
             lemma.endsWith("y") && node.lowForm().equals(lemma.substring(0, lemma.length() - 1) + "ies"))) {
          // For example, a reading with lemma "display" and tag NNS on the form "displays", or
          // lemma "copy" on "copies" (the "y" becomes "ies"), is marked RECOVERED_FINITE.
          result |= RECOVERED_FINITE;
        }
      }
    }
    return result;
  }

  /**
   * Returns true if any reading's lemma has a frame without core arguments that lists the
   * preposition's lowercase form; it returns false when no lemma is in the map.
   */
  static boolean allowsPrepositionalComplement(Node verb, Node preposition) {
    for (Tree.Reading reading : verb.tokenReadings()) {
      String lemma = reading.lemma();
      if (lemma == null) continue;
      Set<String> licensed = prepositionalComplements.get(lemma);
      if (licensed != null && licensed.contains(preposition.lowForm())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if any lemma reading has a valence frame containing both obj and xcomp; lemmas
   * missing from the resource contribute no frames.
   */
  static boolean allowsObjectInfinitive(Node verb) {
    for (String lemma : verb.lemmaReadings()) {
      for (Valence valence : verbValences.getOrDefault(lemma, List.of())) {
        if (valence.has("obj") && valence.has("xcomp")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Every step ORs bits into the existing value, so the steps can run in any order and a lemma in
   * several lists keeps all of them; for example, "help" gets BARE_COMPLEMENT,
   * OBJECT_BARE_COMPLEMENT, MASS_NOUN and ZERO_OBJECT.
   */
  private static Object2IntMap<String> buildLemmaFlags() {
    Object2IntOpenHashMap<String> flags = new Object2IntOpenHashMap<>();
    addFlags(flags, DIRECT_OBJECT, DIRECT_OBJECT_LEMMAS);
    addFlags(flags, BARE_COMPLEMENT, BARE_COMPLEMENT_LEMMAS);
    addFlags(flags, FINITE_COMPLEMENT, FINITE_COMPLEMENT_LEMMAS);
    addFlags(flags, GERUND_COMPLEMENT, GERUND_COMPLEMENT_LEMMAS);
    addFlags(flags, COPULAR, COPULAR_LEMMAS);
    addFlags(flags, OBJECT_BARE_COMPLEMENT, OBJECT_BARE_COMPLEMENT_LEMMAS);
    addFlags(flags, MASS_NOUN, SUPPLEMENTAL_MASS_NOUN_LEMMAS);
    for (String lemma : definitelyUncountableNouns.words) {
      flags.put(lemma, flags.getInt(lemma) | MASS_NOUN);
    }
    addFlags(flags, ADVERBIAL_ADJECTIVE, ADVERBIAL_ADJECTIVE_LEMMAS);
    addFlags(flags, ZERO_OBJECT, ZERO_OBJECT_LEMMAS);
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
    addFlags(flags, ENUMERATION_CLASSIFIER,
             "category|class|color|colour|element|emotion|example|function|language|letter|material|mineral" +
             "|multiplier|name|number|option|parameter|shape|size|subject|symbol|term|type|unit|value|word");
    for (String lemma : verbUnlikelyToBeNounLemmas) {
      flags.put(lemma, flags.getInt(lemma) | VERBAL_PREFERENCE);
    }
    // A resource frame with no arguments at all also marks the lemma as usable without an object.
    verbValences.forEach((lemma, valences) -> {
      if (valences.stream().anyMatch(valence -> valence.arguments.isEmpty())) {
        flags.put(lemma, flags.getInt(lemma) | ZERO_OBJECT);
      }
    });
    for (String lemma : knownTransitiveLemmas) {
      flags.put(lemma, flags.getInt(lemma) | RESOURCE_TRANSITIVE);
    }
    // Wrapping the map makes it read-only; getInt still returns 0 for lemmas that are not in it.
    return Object2IntMaps.unmodifiable(flags);
  }

  /**
   * The pipe is escaped because split takes a regular expression, and getInt returning 0 for a new
   * lemma makes the first OR act as a plain assignment.
   */
  private static void addFlags(Object2IntMap<String> flags, int mask, String lemmas) {
    for (String lemma : lemmas.split("\\|")) {
      flags.put(lemma, flags.getInt(lemma) | mask);
    }
  }

  private static Map<String, List<Valence>> loadVerbValences() {
    // Every argument gets the unrestricted pattern NodePattern.N, so frames are compared by
    // argument name only.
    ValenceParser parser = new ValenceParser() {
      @Override
      public Argument arg(String name) {
        return new Argument(name, NodePattern.N);
      }
    };
    return parser.fromResource(VERB_RESOURCE);
  }

  /**
   * Collects, per lemma, the arguments of frames that have no obj, iobj, ccomp or xcomp argument.
   */
  private static Map<String, Set<String>> loadPrepositionalComplements() {
    Map<String, Set<String>> result = new HashMap<>();
    verbValences.forEach((lemma, valences) -> {
      Set<String> prepositions = new HashSet<>();
      for (Valence valence : valences) {
        if (valence.hasAnyArgument(Set.of("obj", "iobj", "ccomp", "xcomp"))) continue;
        for (Argument argument : valence.arguments) {
          // Everything from the first ':' or '!' onward is dropped, so a presentable such as
          // "about:x" is stored as "about".
          prepositions.add(argument.presentable.replaceFirst("[:!].*$", ""));
        }
      }
      if (!prepositions.isEmpty()) {
        result.put(lemma, Set.copyOf(prepositions));
      }
    });
    return Map.copyOf(result);
  }

  /**
   * Returns the lemmas that have at least one frame naming the argument, as an immutable set.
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
