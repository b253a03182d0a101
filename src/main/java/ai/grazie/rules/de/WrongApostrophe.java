/*
 * Builds one pattern rule that flags needless apostrophes in German text and proposes corrections.
 * rule() joins eight private pattern builders with NodePattern.or; each builder matches on the
 * dependency tree through head relations, POS tags and NER labels. Builders mark nodes with markAs
 * names that their later custom lambdas read back through getMarkedNode, then attach a
 * NodeCorrector and a message. Several builders check the apostrophe-free form against the lexicon
 * by tagging, synthesizing or inflecting it, and return null (no match) when it is unknown.
 */
package ai.grazie.rules.de;

import ai.grazie.ner.model.SentenceWithNERAnnotations.Annotation;
import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.de.AgreementSet.Gender;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import java.util.List;

import org.languagetool.tools.StringTools;

import static ai.grazie.rules.de.GermanTreePatterns.englishWord;
import static ai.grazie.rules.de.StyleRules.pickGender;
import static ai.grazie.rules.de.StyleRules.pickNumber;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.not;

class WrongApostrophe {

  /**
   * Message texts shared between the patterns and the Example entries, so each example's message
   * must equal what its pattern reports.
   */
  private static final String NO_APOSTROPHE_IN_IMPERATIVE = "Bei Imperativbildung entfällt der Apostroph";
  private static final String NO_APOSTROPHE_WITH_PROPER_NAMES = "Verwenden Sie keinen Apostroph bei Eigennamen im Genitiv";
  private static final String NO_APOSTROPHE_IN_PLURAL_NOUNS = "Setzen Sie bei Pluralformen von Substantiven keinen Apostroph";
  private static final String NO_APOSTROPHE_IN_PREPOSITIONS = "Bei der Verschmelzung von Präpositionen wird kein Apostroph verwendet";

  /**
   * Each Example holds the faulty sentence with the flagged span in bold, the expected message,
   * and one or more corrected sentences; the imperative example lists both suggestions that
   * imperative() produces.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
      "Grammar.WRONG_APOSTROPHE", "Unnötiger Apostroph",
      "Im Genitiv von Eigennamen, im Plural von Substantiven, im Imperativ und Konjunktiv I sowie bei Verschmelzung von Wörtern entfällt der Apostroph.",
      "https://www.scribbr.de/rechtschreibung/deppenapostroph/",
      NodePattern.or(
        imperative(), withProperNames(), inPluralNoun(), withPrepositions(), konjunktiv1(), wordEnding(),
        genitive(), paraphraseGenitive()
      ),

      new Example("<b>Sag'</b> uns deine Meinung.",
        NO_APOSTROPHE_IN_IMPERATIVE,
        "<b>Sag</b> uns deine Meinung.",
        "<b>Sage</b> uns deine Meinung."
      ),

      new Example("<b>Annette's</b> Schwester ist wieder da.",
        NO_APOSTROPHE_WITH_PROPER_NAMES,
        "<b>Annettes</b> Schwester ist wieder da."
      ),

      new Example("Fortan ziehen sie und ihre Männer als Piraten <b>über's</b> Meer",
        NO_APOSTROPHE_IN_PREPOSITIONS,
        "Fortan ziehen sie und ihre Männer als Piraten <b>übers</b> Meer"
      ),

      new Example("Wir freuen uns auf die <b>Foto's</b>.",
        NO_APOSTROPHE_IN_PLURAL_NOUNS,
        "Wir freuen uns auf die <b>Fotos</b>."
      )

    );
  }

  /**
   * Matches an apostrophe written without a space directly after a singular imperative verb. It
   * skips verbs whose passive-auxiliary chain reaches a node with a subject, verbs under a cop/aux
   * whose own head is a [cx]comp with a subject, and apostrophes that close a quotation.
   */
  private static NodePattern imperative() {
    return GermanTreePatterns.apos
      .noSpaceBefore()
      .directlyAfter(
        N.withHeadRelation("root|ccomp|aux:pass|cop|conj").pos("VER:IMP:SIN.*").markAs("Verb")
          .andNot(CommonPatterns.skipUp("aux:pass", N.withDependent("nsubj.*", N.pos(".*"))))
          .andNot(N.withHead("cop|aux", N.withHeadRelation("[cx]comp").withDependent("nsubj"))))
      .andNot(GermanTreePatterns.afterOpeningApos)
      .message(NO_APOSTROPHE_IN_IMPERATIVE)
      .and(NodePattern.custom((apos, match) -> {
        // directlyAfter guarantees that the token just before the apostrophe is the imperative
        // verb.
        Node verb = apos.neighbor(-1);
        // "sei'" gets only "sei"; other verbs get the bare form and the form with "e", so "Sag'"
        // yields "sag" and "sage", both built from lowForm.
        if (verb.hasForm("sei")) {
          return match.withCorrector(NodeCorrector.replaceNodes(verb, apos, verb.lowForm()));
        } else {
          return match.withCorrector(NodeCorrector.replaceNodes(verb, apos, verb.lowForm(), verb.lowForm() + "e"));
        }
      }));
  }

  /**
   * Matches "sei" plus a closing apostrophe when "sei" is a copula or auxiliary of a head
   * (possibly reached through advmod) that has a subject; the verb and apostrophe are replaced
   * with "sei".
   */
  private static NodePattern konjunktiv1() {
    return GermanTreePatterns.apos.noSpaceBefore()
      .directlyAfter(
        N.form("sei").withHead("cop|aux.*", CommonPatterns.possiblySkipUp("advmod", N.withDependent("nsubj.*")))
      )
      .andNot(GermanTreePatterns.afterOpeningApos)
      .message("Verwenden Sie keinen Apostroph im Konjunktiv")
      .correct(NodeCorrector.replaceNodes(
        NodePointer.neighbor(-1), NodePointer.anchor(), "sei"
      ));
  }

  /**
   * Matches a separate apostrophe-s token after a family-member word or a named entity, excluding
   * a few fixed brand-like forms. The name, or a conjunct of it, must be an nmod, nmod:poss or
   * flat dependent of a noun or person. That head must not be a location or misc entity, have no
   * dative locative preposition before it, and not name a shop-like place.
   */
  private static NodePattern withProperNames() {
    return N.form("['`´’]s")
      .noLabel("ORGANIZATION|LOCATION|GEO_POLITICAL_ENTITY")
      .directlyAfter(
        NodePattern.or(
          SemanticRules.familyMembers.message("Verwenden Sie keinen Apostroph bei Verwandtschaftsnamen im Genitiv"),
          NodePattern.or(
            N.label("PERSON"),
            N.label("ORGANIZATION|GEO_POLITICAL_ENTITY|EVENT|LOCATION").noForm("McDonald|Moody|Levi|Domino")
          ).message(NO_APOSTROPHE_WITH_PROPER_NAMES)
        ).markAs("Noun")
          .andNot(N.withDependent("det", N.pos("ART.*GEN.*")).withDependent("amod").noLabel("ORGANIZATION"))
          .and(CommonPatterns.possiblyConj(
            N.withHead(
              "nmod(:poss)?|flat",
              NodePattern.or(N.pos("SUB.*"), N.label("PERSON")).markAs("Head")
                .noDependents("case", N.beforeHead().pos("PRP:LOK:DAT"))
                .noLabel("LOCATION|MISC")
                .andNot(N.lemma("(.*)(laden|geschäft|restaurant|café|ware|shop)"))
                .andNot(
                  N.withHead(
                    "nmod(:poss)?",
                    englishWord.andOr(
                      N.label("ORGANIZATION"),
                      N.withDependent(".*", englishWord.label("MISC"))
                    )
                  )
                )
            )
          ))
      ).and((node, match) -> {
        // The marked noun is the name or family-member word directly before the apostrophe token.
        Node noun = match.getMarkedNode("Noun");
        // Drops the last character of the apostrophe token, keeping only the apostrophe: "'s" has
        // length 2, so substring(0, 1) leaves "'".
        NodeCorrector removeApostrophe = NodeCorrector.replace(
          node, node.form().substring(0, node.lowForm().length() - 1)
        );
        // Merges name and token into one word, so "Annette" and "'s" become "Annettes".
        NodeCorrector joinNameEs = NodeCorrector.replaceNodes(
          noun, node, noun.form() + "s"
        );
        // Names ending in x, s, z or ce keep the bare apostrophe ("Max'"); all other names get the
        // joined "s" form.
        return noun.hasForm(".*(x|s|z|ce)") ?
          match.withCorrector(removeApostrophe) :
          match.withCorrector(joinNameEs);
      });
  }

  /**
   * Matches a noun (not also tagged as a verb) right before an apostrophe-s token, unless the noun
   * is an nmod dependent.
   */
  private static NodePattern inPluralNoun() {
    return N.pos("SUB.*").noPos("VER.*")
      .directlyBefore(N.form("['`´’]s").markAs("Apos"))
      .noHeadRelation("nmod.*")
      .message(NO_APOSTROPHE_IN_PLURAL_NOUNS)
      .andOr(
        N.form("AGB").correct(NodeCorrector.replace(NodePointer.neighbor(1), "s")),
        N.noLabel("ORGANIZATION|MISC").and((node, match) -> {
          // AGB is handled by the first branch, which turns the apostrophe token into "s"; other
          // non-organization, non-misc nouns reach this check.
          Node apos = match.getMarkedNode("Apos");
          String word = node.form() + "s";
          // The joined form must be tagged plural, e.g. "Foto" + "s" gives "Fotos"; otherwise the
          // candidate is dropped.
          if (!node.tree().treeSupport().tagToken(word).hasPos(".*PLU.*")) return null;
          return match.withCorrector(NodeCorrector.replaceNodes(node, apos, word));
        })
      );
  }

  /**
   * Handles case-marking prepositions fused with an article via an apostrophe, either inside one
   * token or split across two tokens.
   */
  private static NodePattern withPrepositions() {
    return N.withHeadRelation("case")
      .andOr(
        N.form("(über|hinter|unter|vor)['`´’][snm]")
          .andNot(N.directlyBefore(N.withHeadRelation("det")))
          .and((node, match) -> {
            // For a single token such as "über's" (length 6), the last character "s" is kept and
            // the first 4 characters "über" precede it, giving "übers".
            String preposition = node.lowForm();
            int length = preposition.length();
            String replacement = preposition.substring(length-1);
            String newNode = preposition.substring(0, length-2);
            return match.withCorrector(NodeCorrector.replace(node, newNode + replacement));
          }),
        NodePattern.or(
          N.form("hinter|über|unter|vor").directlyBefore(N.form("['`´’][snm]")),
          N.form("auf|durch|in|um|für").directlyBefore(N.form("['`´’]s")),
          N.form("an").directlyBefore(N.form("['`´’][sm]")),
          N.form("bei").directlyBefore(N.form("['`´’]m"))
        ).and((node, match) -> {
          // In the split form, only the apostrophe token is rewritten: its first character is
          // dropped, so "'s" becomes "s".
          String mergedPreposition = node.neighbor(1).lowForm().substring(1);
          return match.withCorrector(NodeCorrector.replace( node.neighbor(1), mergedPreposition ));
        })
      )
      .message(NO_APOSTROPHE_IN_PREPOSITIONS);
  }

  /**
   * Matches a word in one of the listed relations directly before an apostrophe-s token, with no
   * determiner and not directly after a case word, where the "s" is a normal word ending.
   */
  private static NodePattern wordEnding() {
    return N.withHeadRelation("advmod|nsubj(:pass)?|i?obj|obl|nmod|compound|conj|case|amod|dep")
      .directlyBefore(N.form("['`´’]s").markAs("Apos"))
      .noDependents("det")
      .andNot(N.directlyAfter(N.withHeadRelation("case")))
      .message("Trennen Sie eine normale Wortendung nicht mit Apostroph ab")
      .andOr(
        N.form("wochentag|andernort|.*wärt|hinterrück|unversehen").correct(NodeCorrector.replace(NodePointer.neighbor(1), "s")),
        NodePattern.custom((node, match) -> {
          // Fixed stems such as "wochentag" or forms ending in "wärt" are handled by the first
          // branch; other words are checked here.
          Node apos = match.getMarkedNode("Apos");
          String word = node.lowForm() + "s";
          // lowForm plus "s" must be tagged as an adverb, preposition or indefinite pronoun, so
          // the suggestion is lowercase.
          if (!node.tree().treeSupport().tagToken(word).hasPos("ADV.*|PRP.*|PRO:IND.*")) return null;
          return match.withCorrector(NodeCorrector.replaceNodes(node, apos, word));
        })
      );
  }

  /**
   * Matches a noun with a genitive determiner that follows its non-English nmod head. It covers
   * either a bare apostrophe before an appositive, or an apostrophe-s token directly after the
   * noun.
   */
  private static NodePattern genitive() {
    return N.pos("SUB.*").noLabel("ORGANIZATION")
      .withDependent("det.*", N.pos(".*GEN.*"))
      .afterHead()
      .withHead("nmod", not(englishWord))
      .andOr(
        N.withDependent("appos").directlyBefore(N.form("['`´’]").noSpaceBefore().spaceAfter().markAs("Apos"))
          .and((node, match) -> {
            // The bare apostrophe must have no space before it and a space after it.
            Node apos = match.getMarkedNode("Apos");
            List<String> genitiveForms = node.tree().treeSupport()
              .synthesize(node.lowForm(), node.lowForm(), "SUB.*", "SUB:GEN:SIN.*");
            if (genitiveForms.isEmpty()) return null;
            String newNoun = genitiveForms.get(0);
            return match.withCorrector(
              NodeCorrector.replace(node, StringTools.uppercaseFirstChar(newNoun))
                .join(NodeCorrector.replace(apos, ""))
            );
          }),
        N.directlyBefore(N.form("['`´’]s").markAs("Apos"))
          .and((node, match) -> {
            Node apos = match.getMarkedNode("Apos");
            // The joined form must be tagged as a genitive noun before the noun and apostrophe
            // token are merged.
            String word = node.form() + "s";
            if (!node.tree().treeSupport().tagToken(word).hasPos("SUB:GEN.*")) return null;
            return match.withCorrector(NodeCorrector.replaceNodes(node, apos, word));
          })
      ).message("Verwenden Sie keinen Apostroph bei Substantiven im Genitiv");
  }

  /**
   * Flags a possessive apostrophe-s used in place of a German genitive and suggests moving the
   * owner after the possessed noun. The first alternative handles owners with a genitive article
   * and adjective; the second handles owners after a dative preposition or pronoun.
   */
  private static NodePattern paraphraseGenitive() {
    // Reused in three places: as an allowed owner label, as part of the English-word exclusion,
    // and as an allowed label for the possessed noun.
    NodePattern organizationOrEventLabel = N.label("ORGANIZATION|EVENT");

    return N.form("['`´’]s")
      .noLabel("LOCATION")
      .markAs("Appos")
      .directlyAfter(
        NodePattern.or(
          N.andOptionally(N.label("PERSON").markAs("Person"))
            .withHead("nsubj(:pass)?|i?obj|obl|nmod|compound", N.markAs("PostApostropheNoun"))
            .markAs("NominalDependent")
            .withDependent("amod", N.markAs("Amod").directlyBeforeHead()
              .directlyAfter(
                N.withHeadRelation("det").pos("ART.*GEN.*").and((articleGen, match) -> {
                  // The possessed noun is the head of the owner; Appos is the apostrophe-s token.
                  Node postApostropheNoun = match.getMarkedNode("PostApostropheNoun");
                  Node appos = match.getMarkedNode("Appos");
                  boolean person = match.findMarkedNode("Person") != null;
                  AgreementSet.Number number;
                  AgreementSet headSet = AgreementSet.create(postApostropheNoun);
                  if (headSet == null) return null;
                  // Number comes from the agreement set's restriction when present, otherwise from
                  // a plural POS tag.
                  if (headSet.numberRestriction != null) number = headSet.numberRestriction;
                  else number = postApostropheNoun.hasPos(".*PLU.*") ?
                    AgreementSet.Number.PLU : AgreementSet.Number.SIN;
                  // only the first allowed case is used
                  for (Case cas : headSet.possibleCases.allowed()) {
                    // The article is built from the first allowed case only; a null article yields
                    // a match with no correction.
                    String article = Article.getDefArticleForm(postApostropheNoun, cas, number, pickGender(postApostropheNoun));
                    if (article == null) return match;
                    // After a proper noun or a person, the whole apostrophe token is removed;
                    // otherwise only its last character is kept ("'s" of length 2 keeps "s").
                    NodeCorrector removeGenitive = (appos.neighbor(-1).hasPos("EIG.*") || person) ?
                      NodeCorrector.removeNode(appos) : NodeCorrector.replace(appos, appos.form().substring(appos.textRange().length() - 1));
                    // Inserts article and possessed noun before the genitive article, empties the
                    // old noun position, and applies the apostrophe change.
                    return match.withCorrector(
                      NodeCorrector.insertBefore(articleGen, article + " " + postApostropheNoun.form() + " ")
                        .join(NodeCorrector.replace(postApostropheNoun, "")
                          .join(removeGenitive))
                    );
                  }

                  // Reached only when the agreement set allows no case.
                  return null;
                })
              )
              .message("Bilden Sie den Genitiv durch Versetzen von \u201e$NominalDependent\u201c oder formulieren Sie den Satz um")
            ),

          NodePattern.or(
            organizationOrEventLabel,
            N.noLabel("PRODUCT|LOCATION")
          ).beforeHead().markAs("NounInGenitive")
            .andNot(
              englishWord.and(organizationOrEventLabel)
            )
            .withHead(
              "nsubj(:pass)?|i?obj|obl|nmod|compound",
              NodePattern.or(
                N.withDependent("appos|flat", N.directlyAfterHead().markAs("PostApostropheNoun")),
                N.noLabel("PRODUCT|LOCATION").markAs("PostApostropheNoun")
              ).andOr(
                N.pos("SUB.*"),
                organizationOrEventLabel
              ).withDependent("case", N.before("NounInGenitive"))
            )
            .directlyAfter(N.pos("(PRP|PRO).*DAT.*").beforeHead())
            .markAs("NominalDependent")
            .and((node, match) -> {
              Node postApostropheNoun = match.getMarkedNode("PostApostropheNoun");
              Node appos = match.getMarkedNode("Appos");

              // Only the first NER label counts, deciding whether a compound may be offered.
              Annotation.Label label = postApostropheNoun.nerLabels().findFirst().orElse(null);
              boolean miscOrOrganization = label == Annotation.Label.MISC || label == Annotation.Label.ORGANIZATION;

              String message = "Bilden Sie den Genitiv durch Versetzen von \u201e" + node.form() + "\u201c oder formulieren Sie den Satz um";
              // Chooses "in den" for plural nouns, "in der" for feminine ones, and "im" otherwise.
              String prepositionWithArticle = postApostropheNoun.hasPos("SUB.*PLU.*") ? "in den" : postApostropheNoun.hasPos(".*FEM") ? "in der" : "im";
              Node prev = node.neighbor(-1);
              // Day-of-week owner after "im": for example, "Sonntag's Spiel" becomes the compound
              // "Sonntagsspiel" when that form is tagged as a noun and the noun is not misc or an
              // organization.
              if (SemanticRules.dayOfWeek.matches(node) && node.prevNode() != null && node.prevNode().hasForm("im")) {
                NodeCorrector insertPrepositionWithArticle = NodeCorrector.replace(prev, prepositionWithArticle);
                if (!postApostropheNoun.hasHeadRelation("appos|flat")) {
                  String compound = node.form() + "s" + postApostropheNoun.lowForm();
                  if (node.tree().treeSupport().tagToken(compound).hasPos("SUB.*") && !miscOrOrganization) {
                    return match.withCorrector(
                      NodeCorrector.replaceNodes(node, postApostropheNoun, compound)
                        .join(insertPrepositionWithArticle)
                    ).withMessage(message);
                  }
                }
                // Otherwise the day and apostrophe are removed and " vom <day>" is appended,
                // giving "im Spiel vom Sonntag".
                return match.withCorrector(
                  NodeCorrector.replaceNodes(node, appos, "")
                    .join(NodeCorrector.insertAfter(postApostropheNoun, " vom " + node.form()))
                    .join(insertPrepositionWithArticle)
                ).withMessage(message);
              }
              // A time of day after "in" is rewritten from "in" through the apostrophe to "heute
              // <time>", with the preposition and article placed after it.
              if (node.hasForm("Morgen|Abend|(Nach)?mittag") && node.prevNode() != null && node.prevNode().hasForm("in")) {
                return match.withCorrector(
                  NodeCorrector.replaceNodes(node.prevNode(), appos, "heute " + node.form())
                    .join(NodeCorrector.insertAfter(appos, " " + prepositionWithArticle + " "))
                ).withMessage(message);
              }
              // Handles "von dies… X's Y". It removes "von" through the apostrophe, then puts the
              // genitive article and the inflected noun first, followed by the genitive
              // demonstrative and "Xs". If any inflection is empty, only the message remains.
              if (prev.hasLemma("dies") && node.neighbor(-2).hasLemma("von")) {
                AgreementSet headSet = AgreementSet.create(postApostropheNoun);
                if (headSet == null) return null;
                Gender gender = pickGender(postApostropheNoun);
                AgreementSet.Number number = pickNumber(postApostropheNoun, headSet);
                String article = Article.getDefArticleForm(postApostropheNoun, Case.GEN, number, gender);
                if (article == null) return match.withMessage(message);
                List<String> postApostropheNounInGenitive = postApostropheNoun.tree().treeSupport().inflectNode(postApostropheNoun, "SUB.*", "SUB:GEN:" + number + ".*");
                List<String> diesInGen = prev.tree().treeSupport().inflectNode(prev, "PRO.*", "PRO:DEM:GEN:SIN:" + pickGender(node) + ".*");
                if (!postApostropheNounInGenitive.isEmpty() && !diesInGen.isEmpty())
                  return match.withCorrector(
                    NodeCorrector.replaceNodes(node.neighbor(-2), appos, "")
                      .join(NodeCorrector.insertBefore(postApostropheNoun, article + " "))
                      .join(NodeCorrector.replace(postApostropheNoun, StringTools.uppercaseFirstChar(postApostropheNounInGenitive.get(0))))
                      .join(NodeCorrector.insertAfter(postApostropheNoun, " " + diesInGen.get(0) + " " + node.form() + "s"))
                  ).withMessage(message);
              }

              // All other matches report the message without a correction.
              return match.withMessage(message);
            })
            .noLabel("PERSON")
        )
      );
  }

}
