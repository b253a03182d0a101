/*
 * Supplies ChangeLemma rules for swapping German lemmas. A noun rule keeps only source POS tags
 * that agree with the noun's case and agreement features. A verb rule drops tags whose person,
 * number, mood or finiteness contradict the node's syntactic context. The static NodePattern
 * fields encode those context tests, and the verb mapper evaluates them once per node before
 * filtering each tag.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.ChangeLemma.PosGenerator;
import ai.grazie.rules.common.ChangeLemma.PosMapping;
import ai.grazie.rules.de.AgreementSet.InflectedForm;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.Set;

import static ai.grazie.rules.common.ChangeLemma.to;
import static ai.grazie.rules.common.CommonPatterns.possiblyConj;
import static ai.grazie.rules.common.CommonPatterns.skipUp;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.not;

@SuppressWarnings("unchecked")
class LemmaChanges {
  static final NodePattern accidentalAuxKonjunktiv = N.lemma("haben|werden").pos(".*PRÄ.*");

  static final NodePattern inConditional = N.withDependent("mark", N.form("ob|wenn"));
  /**
   * Covers nodes whose only tags are KJ or PRT inside an ob/wenn clause. It both keeps Konjunktiv
   * tags and removes Präteritum tags, so the replacement takes the Konjunktiv reading.
   */
  private static final NodePattern sameKjPrtFormInConditional = N.onlyPos(".*(KJ|PRT).*").and(inConditional);

  /**
   * Konjunktiv tags survive in three cases. The first is a non-accidental auxiliary. The second is
   * a standalone verb tagged both 3sg KJ1 and 1sg present whose subject is not ich. The third is
   * the conditional case above.
   */
  private static final NodePattern leaveKonjunktiv = NodePattern.or(
    N.withHeadRelation("aux").andNot(accidentalAuxKonjunktiv),
    not(N.withHeadRelation("aux")).noDependents("aux").pos("VER:3:SIN:KJ1.*").pos("VER:1:SIN:PRÄ.*").andNot(possiblyConj(N.withDependent("nsubj.*", N.form("ich")))),
    sameKjPrtFormInConditional
  );
  /**
   * Marks the node, then requires its head to have an aux dependent placed before it; such a later
   * auxiliary counts as infinite.
   */
  private static final NodePattern infiniteAux = N.markAs("Aux").withHead("aux", N.withDependent("aux", N.before("Aux")));
  private static final NodePattern leaveFinite = not(N.withDependent("aux")).andNot(infiniteAux);
  private static final NodePattern leaveInfinitive = NodePattern.or(N.withDependent("aux"), infiniteAux);
  /**
   * Looks for an ich subject through auxiliary heads and coordination.
   */
  private static final NodePattern has1SgSubj = skipUp("aux", possiblyConj(N.withDependent("nsubj.*", N.form("ich"))));

  static ChangeLemma changeSameGenderNounLemma(String toLemma) {
    PosGenerator pos = (noun, srcPosTags) -> {
      AgreementSet set = AgreementSet.createRelaxed(noun);
      var acceptable = set == null ? Set.<InflectedForm>of() : set.commonFeatures(set.possibleCases.allowed());
      List<String> filteredPos = srcPosTags.stream().filter(p -> {
        // With no acceptable forms, every tag is kept.
        if (acceptable.isEmpty()) return true;
        InflectedForm form = InflectedForm.fromPos(p);
        return form == null || acceptable.stream().anyMatch(f -> f.unify(form) != null);
      }).toList();

      // Falls back to all source tags if filtering removed them all.
      List<String> result = filteredPos.isEmpty() ? srcPosTags : filteredPos;
      return result.stream().map(PosMapping::new);
    };
    return to(toLemma).withPos(pos);
  }

  static ChangeLemma changeOwnVerbLemma(String toLemma) {
    return to(toLemma).withPos((node, srcPosTags) -> {
      boolean removeInfinitive = !leaveInfinitive.matches(node);
      boolean removeFinite = !leaveFinite.matches(node);
      boolean removeKonjunktiv = !leaveKonjunktiv.matches(node);
      boolean removePraeteritum = sameKjPrtFormInConditional.matches(node);
      boolean prefer1Sg = has1SgSubj.matches(node);
      return srcPosTags.stream().map(pos -> {
        // Returning null drops the tag. 1sg tags survive only with an ich subject, and 3sg tags
        // only without one.
        if (pos.matches("VER:(MOD:)?[12]:PLU.*") || (pos.matches("VER:(MOD:)?1:SIN.*") && !prefer1Sg) || (pos.matches("VER:(MOD:)?3:SIN.*") && prefer1Sg) || pos.matches(".*AUX:[123].*") ||
            pos.contains("IMP") || removeKonjunktiv && pos.contains("KJ") || removeInfinitive && pos.contains("INF") || removePraeteritum && pos.contains("PRT") || removeFinite && pos.matches("VER:(AUX:)?3.*")) {
          return null;
        }
        if (pos.matches(".*(SFT|NON)")) {
          // For example, VER:INF:SFT becomes the pattern VER:INF:.* by cutting the last three
          // characters.
          return new PosMapping(pos, pos.substring(0, pos.length() - 3) + ".*" );
        }
        // For example, VER:MOD:INF becomes VER(:MOD)?:INF(:NON)?(:SFT)?(:NEB)?.
        pos = pos.replaceAll("(VER.*)(NON|SFT)(:NEB)?", "$1(NON|SFT)(:NEB)?").replaceAll("VER:MOD(.*)", "VER(:MOD)?$1(:NON)?(:SFT)?(:NEB)?");
        return new PosMapping(pos);
      });
    });
  }

}
