package ai.grazie.rules.de;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.TreeSupport;
import java.util.List;
import java.util.Locale;
import org.languagetool.tools.StringTools;

// Rules that detect German compounds and compound-like phrases whose parts should be separated by hyphens,
// written with capitals, or joined, and the corrections that go with them.
class WordSeparation {
  private static final String gaenge = "Gänge";
  static final NodePattern noun = NodePattern.N.pos("SUB.*");
  private static NodePattern coordinatedCompoundPartsPattern() {
    String roomTypesAndWellness = "Bade|Schlaf|Wohn|Ess|Arbeits|Dusch|Kinder|Körper|Yoga|Peeling|Erlebnis|Hand|Sauna|Strand|Pflege|" +
      "Massage|Brause|Freizeit";
    NodePattern rechtschreibSchwaeche = NodePattern.N.lemma("Rechtschreib(schwäche|störung)");
    NodeCorrector.Relative removeTagUnd = NodeCorrector.replaceNodes(NodePointer.marked("Tag"), NodePointer.marked("Und"), "");
    return NodePattern.or(
      // Rüstungstechnologie ...
      coordinatedCompoundParts("(Rüstungs|Raumfahrt|Luft(fahrt)?)", "(Rüstung|(Raum|Luft)fahrt)s?(technologie|konzern|industrie|branche|unternehmen).*"),

      // Naturschutzgebiet ...
      coordinatedCompoundParts("(Natur|Umwelt)(schutz)?", "(Natur|Umwelt).+").noLabel("ORGANIZATION"),

      // Preisleistung, Kostenleistung, Preisvergleich
      coordinatedCompoundParts("Preis|Leistungs|Kosten", "(Leistungs|Preis|Kosten).+|Fahrplanausk[uü]nft.*"),

      coordinatedCompoundParts("Grund|Mittel|Gemeinschafts|Ober|Haupt", "(Grund|Mittel|Gemeinschafts|Ober|Haupt)schule.*"),

      // Wohnungsbesitzer ...
      coordinatedCompoundParts("Wohnungs|Hof|Haus", "(Badeordnung|(Wohnungs|Hof|Haus).+|Grund(besitzer|stück).*)"),

      coordinatedCompoundParts("Sport|Spiel|Fitness", "(Sport|Spiel|Fitness).+|.+zentrum|.+hotel.*"),

      coordinatedCompoundParts("Ober|Unter"),
      coordinatedCompoundParts("Einzel|Gruppe|Paar|Mannschafts|Doppel|Gesamt|Regel|Geschwister"),
      coordinatedCompoundParts("Neu|Bestands|Alt|Gebraucht"),
      coordinatedCompoundParts("Stand|H([äa])nge"),
      coordinatedCompoundParts("Gefrier|W[äa]rm|Kühl"),
      coordinatedCompoundParts("Groß|Klein"),
      coordinatedCompoundParts("Damen|Herren"),
      coordinatedCompoundParts("Gewinn|Verlust"),
      coordinatedCompoundParts("Stil|Grammatik"),
      coordinatedCompoundParts("Tag|Nacht"),
      coordinatedCompoundParts("Lese|Rechtschreib").andNot(NodePattern.N.withNeighbor(2, rechtschreibSchwaeche)),
      // Tag und Nachtgleiche
      NodePattern.N.form("Tag").markAs("Tag")
        .directlyBefore(
          CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.inFormSequence(0, new String[]{"und", "Nachtgleiche"}).markAs("Und").withNeighbor(1,
            // joined spelling
            NodePattern.N.correct(NodeCorrector.regexReplace("Nachtgleiche(.*)", "Tag"+"und"+"nachtgleiche$1").join(removeTagUnd))
              // spelling with hyphens
              .correct(NodeCorrector.regexReplace("Nachtgleiche(.*)", "Tag"+"-und-" + "Nacht-" + "Gleiche$1").join(removeTagUnd))
          ))
        )
        .message("Schreiben Sie dieses Wort zusammen oder mit Bindestrichen"),
      rechtschreibSchwaeche.afterHead()
        .withHead("conj", NodePattern.N.form("Lese").directlyBefore(CommonPatterns.skipForward(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.withHeadRelation("cc").directlyBeforeHead())))
        .and((node, match) -> {
          String schwaeche = StringTools.uppercaseFirstChar(node.form().substring("Rechtschreib".length()));
          return match.withCorrector(NodeCorrector.replaceNodes(node.neighbor(-2), node, "Lese"+"-Rechtschreib"+"-" + schwaeche))
            .withMessage("Meinten Sie „Lese-Rechtschreib-" + schwaeche + "“?");
        }),
      coordinatedCompoundParts("Nah|Fern"),
      coordinatedCompoundParts("Sonn|Feier"),
      coordinatedCompoundParts("Lohn|Gehalts"),
      coordinatedCompoundParts("Hotel|Gaststätten"),
      coordinatedCompoundParts("Industrie", "Handelskammer.*"),
      coordinatedCompoundParts(roomTypesAndWellness, "(" + roomTypesAndWellness + ")(zimmer|seife|gel|(pflege)?set|pflege|produkt|creme|tuch|salz|welt|tuch|wanne|anlage|öl|liege|schutz|armatur|hose|kabine)"),
      coordinatedCompoundParts("Frist|Form"),
      coordinatedCompoundParts("Start|Lande"),
      coordinatedCompoundParts("Hieb|Stich"),
      coordinatedCompoundParts("Garten|Landschafts"),
      coordinatedCompoundParts("(Rechts)?anwalts|Notar"),
      coordinatedCompoundParts("Hals|Mast", "(Bein|Schot)bruch"),
      coordinatedCompoundParts("Bu(ß|ss)", "Bettag"),
      coordinatedCompoundParts("Voll|Teil"),

      // Hals oder/und Beinbruch
      NodePattern.or(
        NodePattern.N.form("Hals|Mast").directlyBefore(NodePattern.N.form("und|oder|/|sowie|plus|bzw|beziehungsweise|&").directlyBefore(NodePattern.N.form("(Bein|Schot)bruch"))),
        NodePattern.N.formCaseSensitive("Öl").withDependent("conj", NodePattern.N.form("(Gas|Schmier|Fett).+")),
        // Summen und Saldenlisten
        NodePattern.N.form("Summen").withDependent("conj", NodePattern.N.form("Saldenlisten?")),
        NodePattern.N.form("Antigen").withDependent("conj", NodePattern.N.form("PCR").and(CommonPatterns.beforeSkipping(CommonPatterns.HYPHEN_LIKE_NODE, NodePattern.N.lemma("Test"))))
      )
        .andNot(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE))
        .message("Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen")
        .correct(NodeCorrector.insertAfter(NodePointer.anchor(), "-"))
    );
  }

  private static NodePattern coordinatedCompoundParts(String prefix) {
    return coordinatedCompoundParts(prefix, "(" + prefix + ").+");
  }
  private static NodePattern coordinatedCompoundParts(String firstPart, String secondPart) {
    NodePattern nachher = NodePattern.N.form("nachher").markAs("Nachher");
    NodePattern vorher = NodePattern.N.form("vorher").markAs("Vorher");
    NodePattern beforeHyphen =
      NodePattern.N.noSpaceAfter().and(NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_LIKE_NODE).markAs("Hyphen"));

    NodePattern hin = NodePattern.N.form("hin").markAs("Hin");
    //separable prefixes, including their verb usages
    final String PREFIX_ABTRENNUNG_VAR_VERB = "(r?(ab|an|auf|aus(einander)?|unter)|bei|da(bei)?|dar(an|zwischen)?|ein|empor|ent(gegen|lang|zwei)?|fehl|fern|fest|fort|frei|" +
      "gegenüber|gleich|heim|her(ab|an|auf|aus|bei|ein|um|unter|vor|über)?|hin(ab|auf|aus|ein|terher|unter|weg|zu)?|" +
      "hoch|los|mit|nach|nebenher|nieder|statt|vor(an|aus|bei|weg|über)?|weg|weiter|zu(recht|rück|sammen)?)";
    //prefixes that are not separable verb prefixes
    final String PREFIX_VAR_NOV = "rück|durch|über|um|unter|wider|hinter|ober|ver|in|im|ex|be|ent|(vor|rück)wärts";
    final String allSeparablePrefixes = PREFIX_ABTRENNUNG_VAR_VERB + "|" + PREFIX_VAR_NOV;

    NodePattern baseWithPrefix = NodePattern.N.form("(" + PREFIX_ABTRENNUNG_VAR_VERB + "|" + PREFIX_VAR_NOV + ").{3,}");
    NodePattern insertHyphenBeforePrefix = NodePattern.N.correct(NodeCorrector.insertAfter(NodePointer.marked("FirstPrefix"), "-"));
    NodePattern directlyAfterFirstPrefix = NodePattern.N.directlyAfter(NodePattern.N.alreadyMarkedAs("FirstPrefix"));
    //an und verbessern -> an- und verbessern
    NodePattern insertHyphenBeforeFirstPrefixInCompoundVerb = NodePattern.N
      .pos("VER(:PA2.*|.*NON)")
      .withDependent("cc", directlyAfterFirstPrefix)
      .markAs("ShortedVerb")
      .message("Verbinden Sie verkürzte Verben mit Bindestrich, um Handlungen zu verknüpfen")
      .and(insertHyphenBeforePrefix);

    NodePattern dependentVerWithZu = NodePattern.N.withDependent("conj|xcomp", NodePattern.N.pos("VER:EIZ.*").and(baseWithPrefix));
    String separatedPrefix = "compound:prt";

    NodePattern cc = NodePattern.N.withHeadRelation("cc|punct").form("und|oder|/|sowie|plus|bzw|beziehungsweise|&");

    NodePattern directlyBeforeHyphen = NodePattern.N.directlyBefore(CommonPatterns.HYPHEN_NODE);

    NodePattern secondPartPosSub = NodePattern.N.lemma(secondPart).and(noun).andNot(NodePattern.N.alreadyMarkedAs("Start"));
    return NodePattern.or(
      //coordinated adjectives sharing their last part
      NodePattern.or(
        NodePattern.N.pos("ADJ.*"),
        NodePattern.N.noPos()
      )
        .directlyAfter(cc.markAs("CC"))
        .andOr(
          NodePattern.N.withHead("conj", NodePattern.N.withHeadRelation("amod|advmod|acl").markAs("FirstPrefix").andNot(directlyBeforeHyphen).noPos("(ADJ|PA2|VER:INF).*").noForm(".*weise")),
          NodePattern.N.withHead("amod", noun.withHead("conj", NodePattern.N.withHeadRelation("obj").markAs("FirstPrefix").directlyBefore(NodePattern.N.alreadyMarkedAs("CC")).noPos().andNot(directlyBeforeHyphen)))
        )
        .and((node, match) -> {
          Node firstPrefix = match.getMarkedNode("FirstPrefix");
          for (int i = node.form().length() - 1; i >= 1; i--) {
            String substring = node.lowForm().substring(i);
            if (node.tree().treeSupport().tagToken(substring).hasPos("(ADJ|ADV).*")) {
              String newAdj = firstPrefix.lowForm() + substring;
              if (node.tree().treeSupport().isAcceptedBySpellchecker(newAdj) ||
                node.tree().treeSupport().tagToken(newAdj).hasPos("ADJ.*") ||
                //They are words, but not part of the spellchecker
                newAdj.matches("sanglos|nietfest")
              ) {
                return match.withCorrector(NodeCorrector.insertAfter(firstPrefix, "-"));
              }
            }
          }
          return null;
        }).message("Schreiben Sie Teile zusammengesetzter Adjektive mit Bindestrichen"),
      NodePattern.N.inFormSequence(0, new String[]{"hin", "und", "her", "gerissen"})
        .reportEverythingTouched()
        .correct(NodeCorrector.replaceNodes(NodePointer.anchor(), NodePointer.neighbor(3), "hin- und hergerissen"))
        .message("Die feste Redewendung „hin- und hergerissen“ wird mit einem Bindestrich und zusammen geschrieben"),
      //shortened verbs and adjectives sharing a prefixed base
      NodePattern.N.form(allSeparablePrefixes)
        .andOr(
          NodePattern.or(
            NodePattern.N.withHeadRelation(separatedPrefix).and(dependentVerWithZu),
            NodePattern.N.withHead(separatedPrefix, NodePattern.or(dependentVerWithZu, NodePattern.N.withHeadRelation("conj|xcomp").pos("VER:EIZ.*").and(baseWithPrefix))).noDependents("conj", NodePattern.N.pos("ADV:LOK")),
            NodePattern.N.withHeadRelation("xcomp").pos("(ADV:LOK|ADJ:PRD:GRU)").and(dependentVerWithZu),
            NodePattern.ROOT.withDependent("conj", NodePattern.N.pos("(VER|PA2).*").directlyAfter(cc).afterHead()).noDependents("case")
          )
            .message("Verbinden Sie verkürzte Verben mit Bindestrich, um Handlungen zu verknüpfen"),
          NodePattern.N.withHeadRelation("case|det|advmod|amod").form(allSeparablePrefixes).withDependent("conj",
            NodePattern.or(
              NodePattern.N.pos("(PA1.*|ADJ:PRD:GRU)").noPos("PRP.*"),
              NodePattern.N.noPos()
            ).and(baseWithPrefix)
          ).message("Schreiben Sie Teile zusammengesetzter Adjektive mit Bindestrichen")
        )
        .directlyBefore(cc)
        .andNot(directlyBeforeHyphen)
        .correct(NodeCorrector.insertAfter(NodePointer.anchor(), "-")),
      NodePattern.or(
        CommonPatterns.lowercasedHasPos("VER:IMP:SIN.*").andNot(NodePattern.N.directlyBefore(NodePattern.N.form("/"))).noPos("SUB.*"),
        NodePattern.N.form(".+(e|s|ens?|er|es)").noPos("SUB.*INF"),
        NodePattern.N.pos("ADJ:PRD:GRU")
      ).markAs("FirstPrefix")
        .directlyBefore(cc.markAs("CC"))
        .withDependent("conj", NodePattern.or(NodePattern.N.pos("SUB.*"), NodePattern.N.noPos().andNot(CommonPatterns.lowercasedHasPos("ADJ.*"))).directlyAfter(NodePattern.N.alreadyMarkedAs("CC"))
          .and((node, match) -> {
            Node firstPrefix = match.getMarkedNode("FirstPrefix");
            for (int i = node.form().length() - 1; i > 1; i--) {
              String lastPartInCompound = StringTools.uppercaseFirstChar(node.lowForm().substring(i));
              TreeSupport support = node.tree().treeSupport();
              if (support.tagToken(lastPartInCompound).hasPos("SUB.*")) {
                String lowercasedLastPartInCompound = lastPartInCompound.toLowerCase(Locale.ROOT);
                String newNoun = StringTools.uppercaseFirstChar(firstPrefix.form() + lowercasedLastPartInCompound);
                //first part without its linking element
                String prefixNoLinkingElement = firstPrefix.form().replaceAll("(e|s|ens?|er|es)$", "");

                String firstPartInCompound = node.form().substring(lastPartInCompound.length());
                if (support.isAcceptedBySpellchecker(newNoun) &&
                  !firstPrefix.lowForm().endsWith(lowercasedLastPartInCompound) &&
                  !firstPrefix.lowForm().startsWith(firstPartInCompound.toLowerCase(Locale.ROOT)) &&
                  !node.hasForm(".*spezifisch") &&
                  !node.lowForm().equals(firstPrefix.lowForm()) &&
                  ((
                    (support.tagToken(firstPrefix.lowForm()).hasPos("ADJ:PRD:GRU|VER:IMP.*") && !support.tagToken(firstPrefix.form()).hasPos("SUB.*")) ||
                      (support.isAcceptedBySpellchecker(prefixNoLinkingElement) && support.tagToken(prefixNoLinkingElement).hasPos("SUB.*") && firstPrefix.hasPos("SUB:GEN:SIN.*") && !firstPrefix.hasPos("SUB.*PLU.*"))
                  ))) {
                  return match.withCorrector(
                    NodeCorrector.insertAfter(firstPrefix, "-").join(
                      NodeCorrector.replace(
                        firstPrefix,
                        StringTools.uppercaseFirstChar(firstPrefix.form())
                      )
                    )
                  ).withMessage("Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen");
                }
              }
            }
            return null;
          })
        )
      ,
      NodePattern.N.form(firstPart).markAs("Start")
        .andOr(noun, NodePattern.N.noPos())
        .andOr(
          NodePattern.N.withDependent("conj", secondPartPosSub.afterHead().noDependents("det(:poss)?")),
          NodePattern.N.beforeHead().withHead("compound|amod", secondPartPosSub.noDependents("det(:poss)?", NodePattern.N.after("Start")))
        )
        .markAs("FirstPrefix")
        .and((node, match) -> match.withCorrector(NodeCorrector.insertAfter(node, "-").join(NodeCorrector.replace(node, StringTools.uppercaseFirstChar(node.form()))))
          .withMessage("Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen")
        )
        .andNot(directlyBeforeHyphen)
        .noDependents("compound")
        .noLabel("GEO_POLITICAL_ENTITY"),
      NodePattern.N.withHeadRelation("nsubj(:pass)?|i?obj|obl|nmod|compound|advmod|root|compound:prt|xcomp|mark")
        .markAs("FirstPrefix")
        .noDependents("cop")
        .andOr(
          NodePattern.or(
            NodePattern.N.withDependent("compound", vorher.withDependent("flat|conj", nachher.noDependents("det"))),
            NodePattern.N.withDependent("advmod", vorher.directlyBefore(nachher)),
            NodePattern.N.withDependent(
              "amod",
              nachher
                .withDependent("advmod", vorher)
            )
          )
            .message("Schreiben Sie gegensätzliche Begriffe groß und mit Bindestrichen")
            .correct(NodeCorrector.replaceNodes(NodePointer.marked("Vorher"), NodePointer.anchor(), m -> List.of("Vorher" + "-" + "Nachher" + "-" + StringTools.uppercaseFirstChar(m.anchor().form())))),

          NodePattern.N.withDependent("compound", vorher.withDependent("flat|conj", nachher.withDependent("det")).andNot(beforeHyphen))
            .correct(
              NodeCorrector.replace(NodePointer.marked("Vorher"), "Vorher" + "-").join(
                NodeCorrector.replaceNodes(NodePointer.marked("Nachher"), NodePointer.anchor(), m -> List.of("Nachher" + "-" + StringTools.uppercaseFirstChar(m.anchor().form())))
              )
            )
            .message("Schreiben Sie gegensätzliche Begriffe groß und mit Bindestrichen"),

          NodePattern.N.withDependent("compound", hin.withDependent("conj", NodePattern.N.form("Rück").markAs("Rueck")).andNot(beforeHyphen))
            .correct(
              NodeCorrector.replace(NodePointer.marked("Hin"), "Hin" + "-").join(
                NodeCorrector.replaceNodes(NodePointer.marked("Rueck"), NodePointer.anchor(), m -> List.of("Rück" + StringTools.lowercaseFirstChar(m.anchor().form())))
              )
            )
            .message("Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen"),
          NodePattern.or(
            NodePattern.N.form(allSeparablePrefixes).andNot(beforeHyphen),
            NodePattern.N.formCaseSensitive(allSeparablePrefixes).and(beforeHyphen)
          ).andOr(
            NodePattern.N.withDependent("conj", baseWithPrefix.noPos("VER:EIZ.*").andOr(
              insertHyphenBeforeFirstPrefixInCompoundVerb,
              NodePattern.N.noPos("(PRO|PA[12])(.*)")
                .withDependent("cc", NodePattern.N.directlyBeforeHead())
                .andOr(
                  NodePattern.N.withHead("conj", NodePattern.N.withDependent("det(:poss)?|case")),
                  NodePattern.N.noPos("(ADV|PRP|KON).*").noPos("VER(.*NON|:INF).*").noPos("ADJ:PRD:GRU").noDependents("det(:poss)?|case")
                )
                .markAs("Compound")
                .and((node, match) -> {
                  Node firstPrefix = match.getMarkedNode("FirstPrefix");
                  String capitalizedPrefix = StringTools.uppercaseFirstChar(firstPrefix.form());
                  String replacement = beforeHyphen.matches(firstPrefix) ? capitalizedPrefix : capitalizedPrefix + "-";
                  return match.withCorrector(NodeCorrector.replace(node, StringTools.uppercaseFirstChar(node.form()))
                    .join(NodeCorrector.replace(firstPrefix, replacement)));
                })
                .message("Schreiben Sie Teile zusammengesetzter Nomen groß und mit Bindestrichen"))),
            NodePattern.N.withHead("compound:prt", baseWithPrefix.and(insertHyphenBeforeFirstPrefixInCompoundVerb))
          )
        )
        .noLabel("LOCATION|ORGANIZATION")
    );
  }

  private static final NodePattern currencyOrPercent = NodePattern.or(
    NodePattern.N.form("[$£€¥₽]|Prozent|%"),
    SemanticRules.currencyName
  );
}
