/*
 * Maps Ukrainian grammatical cases to the prepositions that govern them and to a pattern that
 * finds the case in a node's part-of-speech tag. calcPrepositionCases reads a preposition node's
 * lowercase form and returns the cases listing that form, or the unrestricted allCases when the
 * form is unknown or hyphenated. isPresentOn lets callers test whether a given node carries one of
 * those cases.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.FeatureRestriction;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.Arrays;
import java.util.Set;

enum Case {
  v_naz("називного"),
  /**
   * Set.of in the constructor throws on duplicates, so a form may appear only once per list. The
   * same form may still appear under several cases, as в, з and за do here.
   */
  v_rod("родового", "без", "біля", "близько", "в", "у", "ув", "во", "вві", "уві", "ві", "вдовж", "удовж", "вздовж", "уздовж", "від", "од", "внаслідок", "унаслідок", "віддалік", "оддалік", "вподовж", "уподовж", "впоперек", "упоперек", "впродовж", "упродовж", "всередині", "для", "до", "довкола", "довкіл",
         "з", "із", "зі", "зо", "за", "з-за", "із-за", "задля", "замість", "заради", "збоку", "зверх", "зверху", "ззаду", "з-над", "з-перед", "з-під", "із-під", "з-поза", "з-поміж", "з-помежи", "з-понад", "з-попід", "з-посеред", "з-проміж",
         "коло", "край", "крім", "між", "межи", "меж", "мимо", "навколо", "навкіл", "навпроти", "накрай", "налад", "напередодні", "наприкінці", "неподалік", "насупроти", "обабіч", "обік", "обіч", "окрім", "опріч", "після", "побіля", "побіч", "поблизу", "поверх", "повз", "поз", "поуз", "повздовж", "позад", "позаду", "поздовж", "поміж", "помежи", "поперед", "попереду", "поперек", "попри",
         "поруч", "поряд", "посеред", "проміж", "промежи", "промеж", "проти", "против", "протягом", "ради", "серед", "спереду",
         "супроти", "супротив", "ід", "щодо"),
  v_dav("давального", "вслід", "услід", "всупереч", "усупереч", "завдяки", "к", "навздогін", "навперейми", "назустріч",
        "наперекір", "ід"),
  v_zna("знахідного", "в", "у", "ув", "во", "вві", "уві", "ві", "з", "із", "зі", "зо", "за", "крізь", "між", "межи", "меж", "на", "над", "о", "об", "перед", "під", "по", "повз", "поз", "поуз", "поза", "поміж", "помежи", "понад", "понаді", "понадо", "поперед", "попід", "попри", "про", "проміж", "промежи", "промеж", "через"),
  v_oru("орудного", "з", "із", "зі", "зо", "за", "між", "межи", "меж", "над", "перед", "під", "поза", "поміж", "помежи", "понад", "понаді", "понадо", "поперед", "попід", "проміж", "промежи", "промеж", "протягом"),
  v_mis("місцевого", "в", "у", "ув", "во", "вві", "уві", "ві", "на", "о", "об", "по", "попри", "при"),
  v_kly("кличного");

  final String presentableGen;

  private final Set<String> prepositions;
  final NodePattern posPattern;

  /**
   * The first argument is the case name in genitive form. The rest become the preposition set,
   * which stays empty for v_naz and v_kly.
   */
  Case(String presentableGen, String... prepositions) {
    this.presentableGen = presentableGen;
    this.prepositions = Set.of(prepositions);
    // For v_rod the regex is ".*:v_rod.*($|:.*)", so any tag containing ":v_rod" matches. As a
    // result, isPresentOn is just a tag test.
    posPattern = NodePattern.N.pos(".*:" + this.name() + ".*($|:.*)");
  }

  /**
   * Matches hyphenated compounds that start with з or із, such as з-за or із-під. The leading 0
   * selects the first word of the sequence, the same index convention used in
   * IntroductoryConstructions.
   */
  final static NodePattern genHyphenatedPrep = NodePattern.or(
      NodePattern.N.inFormSequence(0, "з", "-",
        "за|над|перед|під|поза|поміж|помежи|понад|попід|посеред|проміж"),
      NodePattern.N.inFormSequence(0, "із", "-", "за|під")
  );

  /**
   * The result is built from the node's lowercase form. For example, "за" is listed under v_rod,
   * v_zna and v_oru, so the result is restricted to those three cases with the node as the reason.
   * "ід" gives v_rod and v_dav.
   */
  static FeatureRestriction<Case> calcPrepositionCases(Node prep) {
    // When a hyphen follows, the word is the first part of a compound like з-за, whose government
    // differs from the bare word, so no restriction is applied.
    if (CommonPatterns.HYPHEN_NODE.matches(prep.nextNode()))
      return allCases;

    final var form = prep.lowForm();
    final var withPrep = Arrays.stream(values()).filter(c -> c.prepositions.contains(form)).toList();
    // A form found in no list, including any non-preposition, falls back to every case rather than
    // an empty restriction.
    return withPrep.isEmpty() ? allCases : FeatureRestriction.restricted(prep, withPrep.toArray(new Case[0]));
  }

  /**
   * Initialized after the enum constants, so values() already holds all seven cases. Its reason is
   * the fixed label "Контекст" rather than a node.
   */
  final static FeatureRestriction<Case> allCases = FeatureRestriction.restricted("Контекст", values());

  boolean isPresentOn(Node node) {
    return posPattern.matches(node);
  }
}
