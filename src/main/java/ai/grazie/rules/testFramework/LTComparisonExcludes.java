/*
 * A fixed table from language to sets of rule identifier strings. English lists many identifiers
 * and German one, while Russian and Ukrainian map to empty sets.
 */
package ai.grazie.rules.testFramework;

import ai.grazie.nlp.langs.Language;

import java.util.Map;
import java.util.Set;

public class LTComparisonExcludes {

  /**
   * Built with Map.of and Set.of, so the table and its sets can't be modified. get returns null
   * for any language not listed here, whereas the languages listed with no identifiers give an
   * empty set.
   */
  public static final Map<Language, Set<String>> map = Map.of(
    Language.ENGLISH, Set.of(
      "UPPERCASE_SENTENCE_START",
      "CA_BRAND_NEW",
      "DENIAL_OF_SERVICE_ATTACK",
      "GUEST_EDIT_HYPHEN",
      "JONG_UN",
      "SUBJECT_MATTER_HYPHEN",
      "SECOND_LARGEST_HYPHEN",
      "ROLE_PLAY_HYPHEN",
      "ONE_PAGER_HYPHEN",
      "HYPHEN_TO_EM_OR_COMMA",
      "FULL_TIME",
      "VIDEO_TAPE_COMPOUND",
      "SHIT_SHOW_COMPOUND",
      "STREET_LIGHTS_COMPOUND",
      "STRAIGHT_UP_HYPHEN",
      "NON_STANDARD_WORD",
      "LC_AFTER_PERIOD",
      "HAPPEN_TO",
      "PRP_JJ",
      "RECOMMENDED_COMPOUNDS",
      "ROADBLOCK",
      "CHECK_BOX_COMPOUND",
      "CAR_POOL_COMPOUND",
      "POSSESSIVE_CASE",
      "GUES_GUESS",
      "PRP_DELT",
      "YOU_HAV",
      "ABSORB_AT_IN",
      "CONSIST_TO_OF",
      "ACCUSE_FOR_OFF",
      "ACCUSE_FOR_OF",
      "ACCUSTOM_WITH_TO",
      "ADDICTION_TO_OF",
      "AFRAID_FROM_OF",
      "AIM_ON_AT",
      "ARRIVAL_TO_THE_HOUSE",
      "ASHAMED_FROM",
      "AT_IN_THE_KITCHEN",
      "AT_IN_THE_MORNING",
      "BE_ON_IN_SHOCK",
      "BOAST_FOR_OF",
      "BY_EXAMPLE",
      "CAREFUL_FOR_WITH",
      "COMPLAIN_FOR_ABOUT",
      "COMPOSE_FROM_OF",
      "CONSEQUENCES_OF_FOR",
      "COUNTLESS_OF",
      "WRITE_IN_MY_OWN_PAGE",
      "YELL_ON_AT",
      "IN_CHARGE_FOR",
      "IN_FRONT_OF",
      "IN_ON_A_SECRET_MISSION",
      "IN_ON_THE_FOOT",
      "IN_ON_THE_RIGHT_HAND_SIDE",
      "IN_THE_INTERNET",
      "IN_THE_OUTSIDE",
      "IN_THE_RECENT_YEARS_IN_RECENT_YEARS",
      "JEALOUS_FROM_OF",
      "KIND_WITH_TO",
      "LAUGH_OF_AT",
      "LIVE_IN_ON_PLANET",
      "LOOK_AT_TO",
      "LOT_OF",
      "IT_IS",
      "IT_IS_2",
      "ABOUT_ITS_NN",
      "ITS_TO_IT_S",
      "COMP_THAN",
      "COMPARISONS_THEN"
    ),
    Language.GERMAN, Set.of(
      "WISSENSCHAFTLER_BEHAUPTEN"
    ),
    Language.RUSSIAN, Set.of(),
    Language.UKRAINIAN, Set.of()
  );
}
