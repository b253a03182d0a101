/*
 * Builds a Ukrainian style rule that flags pleonasms, where one word already carries the meaning
 * of a word next to it, by matching dependency-tree patterns on lemmas, word forms, part-of-speech
 * tags and relations. rule() joins two pattern groups with or and excludes matches inside quotes.
 * Most of the pleonasm group is built by four helpers that pair a removable leaf word with its
 * head and mark that head "MainWord". Each pattern carries one or more corrections, and each
 * correct call gives a separate suggestion, plus a message whose placeholders are filled from
 * marked nodes.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.tree.NodeCorrector.replace;
import static ai.grazie.rules.tree.NodeCorrector.replaceNodes;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;
import static ai.grazie.rules.tree.NodePointer.marked;
import static ai.grazie.rules.tree.NodePointer.neighbor;

/**
 * Holds no state; its only entry point is the static rule() factory, and the other methods only
 * assemble NodePattern trees for it.
 */
class Pleonasm {
  private static final String PLEONASM_PE_MSG = "Слово «перспектива» означає «можливість у майбутньому»";
  private static final String PLEONASM_UVAGA_MSG = "Не можна «акцентувати увагу»";
  /**
   * $MainWord is filled from the node marked "MainWord", and $_ from the pattern's anchor node,
   * the same pairing the industry message uses with $_ and $Prom; for adjNoun("перший", "дебют")
   * this yields a message naming «дебют» and «перший».
   */
  private static final String PLEONASM_REDUND_MSG = "Слово «$MainWord» вже означає «$_»";

  /**
   * The pattern is passed as a supplier lambda, so the pattern tree is only built when that lambda
   * is called. Each Example lists the flagged sentence first, then the sentences its suggestions
   * should produce, with the touched span in bold.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule(
      "Style.PLEONASM",
      "Плеоназм",
      "Сполучення близьких за значенням слів, з яких одно або кілька логічно зайві.",
      "https://dyskurs.net/tavtolohiia-pleonazm/",
      () -> or(
        pleonasm(),
        akcentuvatyUvagu()
      ).andNot(CommonPatterns.insideQuotes),
      new Example(
        "Студенти задавали багато питань про <b>перспективи на майбутнє</b>.",
        "Студенти задавали багато питань про <b>можливості на майбутнє</b>.",
        "Студенти задавали багато питань про <b>перспективи</b>."
      ),
      new Example(
        "Вони не <b>акцентують на цьому увагу</b>.",
        "Вони не <b>наголошують це</b>.",
        "Вони не <b>акцентують це</b>.",
        "Вони не <b>звертають на це увагу</b>."
      ),
      new Example(
        "Процедура закупівлі була завершена лише у <b>травні місяці</b>.",
        "Процедура закупівлі була завершена лише у <b>травні</b>."
      )
    ).styleFlavor(StyleFlavor.Readability).coveringLTRules("PLEONAZM");
  }

  /**
   * Matches an instrument noun that has no dependents of its own and hangs on the verb through an
   * obl or iobj relation; the relation and lemma strings are alternations such as "obl|iobj". For
   * instrVerb("рука", "жестикулювати") the anchor is «руками» in «жестикулювати руками». Because
   * the anchor is a leaf, the shared replace("") correction removes just that one word.
   */
  private static NodePattern instrVerb(String instr, String verb) {
    return N.lemma(instr)
            .noDependents()
            .withHead("obl|iobj", N.lemma(verb).markAs("MainWord"));
  }

  /**
   * Same shape for a genitive noun under an nmod head, for example «харчування» in «раціон
   * харчування», which is then deleted.
   */
  private static NodePattern genNoun(String gen, String noun) {
    return N.lemma(gen)
            .noDependents()
            .withHead("nmod", N.lemma(noun).markAs("MainWord"));
  }

  /**
   * Same shape for an adverb under an advmod head. Verb lemmas may be regular expressions, so
   * "дублю(вати|ючи|вавши)(с[яь])?" also covers participle and reflexive forms.
   */
  private static NodePattern advVerb(String adv, String verb) {
    return N.lemma(adv)
            .noDependents()
            .withHead("advmod", N.lemma(verb).markAs("MainWord"));
  }

  /**
   * Same shape for an adjective or determiner under an amod or det head, for example «перший» in
   * «перший дебют».
   */
  private static NodePattern adjNoun(String adj, String noun) {
    return N.lemma(adj)
            .noDependents()
            .withHead("amod|det", N.lemma(noun).markAs("MainWord"));
  }

  /**
   * The inner or shares a single correction that deletes the anchor word, plus the redundant-word
   * message. The other branches carry their own corrections. For «перспективи на майбутнє», the
   * form branch replaces the noun with «можливості» as one suggestion, and the outer correction
   * deletes the two following nodes as another, giving the two sample fixes. In «кілька років тому
   * назад» the sequence is anchored at index 3, «назад», which is deleted; in «кілька років назад»
   * the anchor at index 2 becomes «тому». For «унікальний у своєму роді», the three following
   * words are removed and the lemma becomes «єдиний». The tag is cut by as many trailing
   * characters as ":compb" has. reportEverythingTouched makes the reported span cover every
   * matched node, not only the anchor.
   */
  private static NodePattern pleonasm() {
    return or(
      or(
        adjNoun("перший", "дебют"),
        adjNoun("головний", "пріоритет"),
        adjNoun("вільний|звільнений", "вакансія"),
        adjNoun("спільний", "співпраця"),
        adjNoun("передовий", "авангард"),
        adjNoun("безкоштовний", "подарунок"),
        adjNoun("головний", "суть|лейтмотив"),
        adjNoun("популярний", "шлягер"),
        adjNoun("базовий", "основа"),
        adjNoun("великий", "мегаполіс"),
        adjNoun("внутрішній", "інтер'єр"),
        adjNoun("державний", "чиновник"),
        adjNoun("дивний", "парадокс"),
        adjNoun("захисний", "імунітет"),
        adjNoun("місцевий", "абориген"),
        adjNoun("народний", "фольклор"),
        adjNoun("несподіваний|неочікуваний", "сюрприз"),
        adjNoun("пам'ятний", "сувенір"),
        adjNoun("попередній", "анонс"),
        adjNoun("початковий", "ази"),
        adjNoun("ранковий", "світанок"),
        adjNoun("вечірній", "захід"),
        adjNoun("унікальний", "раритет"),
        adjNoun("швидкісний", "експрес"),
        adjNoun("юний", "молодь|вундеркінд"),
        adjNoun("місцевий", "діалект"),
        adjNoun("цінний", "скарб"),
        adjNoun("передовий", "авангард"),
        adjNoun("майбутній", "перспектива"),
        adjNoun("досвідчений", "експерт"),
        adjNoun("героїчний", "подвиг"),
        adjNoun("неприємний", "інцидент"),
        adjNoun("непідтверджений", "чутка"),
        adjNoun("реальний", "факт"),
        adjNoun("інший", "альтернатива"),
        adjNoun("прихований", "таємниця"),
        adjNoun("вбитий", "труп"),
        adjNoun("перший", "прем'єра").pos("adj:f:.*"),
        adjNoun("короткий", "резюме").withHead("amod", N.withDependent("nmod", N.pos("noun:inanim:.*:v_rod.*"))),
        N.lemma("дитячий").noDependents("advmod").withHead("amod", or(N.lemma("педіатр").markAs("MainWord"), N.lemma("лікар").withDependent("appos", N.lemma("педіатр").markAs("MainWord")))),
        N.lemma("колишній").noDependents("advmod").withHead("amod", N.withDependent("compound", N.form("екс").markAs("MainWord"))),
        N.lemma("щасливий").noDependents("advmod").withHead("amod", N.form("енд").withDependent("compound", N.form("хепі").markAs("MainWord"))),
        advVerb("двічі", "дублю(вати|ючи|вавши)(с[яь])?"),
        advVerb("назад", "відступ[аи]ти|відступаючи|відступавши"),
        advVerb("[ву]перше", "познайомитися|познайомившись"),
        advVerb("найбільше", "оптимальний"),
        advVerb("[ву]гору", "під(німа|ійма|ня)тися|підстрибнути|злітати"),
        advVerb("[ву]низ", "падати|спускати(ся)?|сходити"),
        advVerb("трохи", "(прочинивши|прочин[ия]ти)(с[яь])?"),
        genNoun("продаж", "бестселер"),
        genNoun("шлунок", "гастрит"),
        genNoun("волосся", "депіляція"),
        genNoun("рука", "долоня|кисть"),
        genNoun("серце", "кардіограма"),
        genNoun("обличчя", "міміка"),
        genNoun("людина", "натовп"),
        genNoun("харчування", "раціон"),
        genNoun("ціна", "прейскурант"),
        genNoun("час", "період|хвилина|година"),
        genNoun("рух", "маршрут"),
        instrVerb("рука", "жестикулювати"),
        instrVerb("(око|погляд)", "моргати|глянути|глядіти|(по)?дивитися"),
        instrVerb("нога", "топчучи"),
        N.lemma("місяць").noPos(".*:prop").directlyAfter(N.lemma("січень|лютий|березень|квітень|травень|червень|липень|серпень|вересень|жовтень|листопад|грудень").markAs("MainWord")),
        N.lemma("мінус").withHead("case|cc",
          N.form("%|відсот.*").directlyAfter(N).andOr(
            N.withDependent("nsubj|nmod", N.lemma("знижка").markAs("MainWord")),
            N.withHead("nsubj|nmod", N.lemma("знижка").markAs("MainWord"))
          )
        )
      ).correct(NodeCorrector.replace(""))
        .message(PLEONASM_REDUND_MSG),

      N.lemma("звільнитися").withDependent("nsubj", N.lemma("вакансія")).correct(ChangeLemma.to("з'явитися")).message("Слово «вакансія» вже означає «вільна посада»"),
      N.lemma("перспектива").directlyBefore(N.form("на").directlyBefore(N.lemma("майбутнє"))).andOr(
        N.noPos(".*:p:.*").correct(ChangeLemma.to("можливість").transformPos(pos -> pos.replace(":f:", ":p:"))),
        N.pos(".*:p:.*").noForm("перспективи").correct(ChangeLemma.to("можливість")),
        N.form("перспективи").correct(replace("можливості"))
      ).correct(NodeCorrector.replaceNodes(neighbor(1), neighbor(2), ""))
        .message(PLEONASM_PE_MSG),
      or(
        N.lemma("взаємозв'язок").directlyBefore(N.form("між").directlyBefore(N.form("собою"))).message("Слово «взаємозв'язок» вже означає «між собою»"),
        N.lemma("наволочка").directlyBefore(N.form("для").directlyBefore(N.lemma("подушка"))).message("Слово «наволочка» вже означає чохол для подушки"),
        N.lemma("демобілізу(вати|ючи|вавши)(с[яь])?").directlyBefore(N.form("(з|зі|із)").directlyBefore(N.form("армії"))).message("Слово «$_» вже означає з армії"),
        N.lemma("реакція").directlyBefore(N.form("у").directlyBefore(N.lemma("відповідь"))).message("Слово «реакція» вже означає відповідь")
      ).correct(NodeCorrector.removeNodes(neighbor(1), neighbor(2))),

      N.lemma("різнобарвний")
        .pos("adj:p:.*")
        .withHead("amod", N.lemma("колір").pos("noun:inanim:p:.*"))
        .correct(ChangeLemma.to("різний"))
        .message("Слово «різнобарвні» вже означає «кольори»"),

      N.lemma("свій|мій|твій|його|її|наш|ваш|їхній")
        .withHead(N.lemma("думка|автобіографія"))
        .directlyBefore(N.lemma("[ув]ласний").markAs("MainWord"))
        .correct(replace(""))
        .correct(replace(marked("MainWord"), ""))
        .message(PLEONASM_REDUND_MSG),

      N.lemma("арсенал")
        .withDependent("nmod", N.lemma("зброя").noDependents().markAs("Zbroya"))
        .correct(replace(marked("Zbroya"), ""))
        .correct(ChangeLemma.to("склад"))
        .message("Слово «арсенал» вже означає «склад зброї»"),

      N.lemma("овація")
        .withDependent("amod", N.lemma("бурхливий").noDependents().markAs("Burx"))
        .correct(replace(marked("Burx"), ""))
        .correct(ChangeLemma.to("оплески").transformPos(pos -> pos + ":ns"))
        .message("Слово «овації» вже означає «бурхливі оплески»"),

      N.lemma("індустрія")
        .withDependent("amod", N.lemma("промисловий").markAs("Prom"))
        .correct(ChangeLemma.to("промисловість").join(replace(marked("Prom"), "")))
        .correct(replace(marked("Prom"), ""))
        .message("Слово «$_» вже означає «$Prom»"),

      N.lemma("унікальний").directlyBefore(N.inFormSequence(0, "[ув]", "своєму", "роді"))
        .correct(replaceNodes(neighbor(1), neighbor(3), ""))
        .correct(ChangeLemma.to("єдиний").transformPos(pos -> pos.substring(0, pos.length() - ":compb".length())))
        .message("Слово «унікальний» вже означає «єдиний у своєму роді»"),
      or(
        N.inFormSequence(3, "кілька", "років", "тому", "назад").correct(replace("")),
        N.inFormSequence(2, "кілька", "років", "назад").correct(replace("тому"))
      ).message("Правильніше: «кілька років тому»")
    ).reportEverythingTouched();
  }

  /**
   * Handles «акцентувати увагу», where «увага» is the object. With no «на» oblique, the
   * suggestions are to drop «увага» and turn the акценту- stem into наголошу-, or only to drop
   * «увага». With «на» plus a noun, adjective or numeral that has no nominal dependents, that word
   * is re-inflected from locative (v_mis) to accusative (v_zna) and «на» and «увага» are removed,
   * with or without the verb change. The third suggestion keeps «на» and «увагу» and rewrites the
   * verb.
   */
  private static NodePattern akcentuvatyUvagu() {
    // an oblique dependent introduced by "на"
    NodePattern withNaObl = N.withDependent("obl", N.withDependent("case", N.form("на").markAs("Na")));
    // Tracing the third suggestion: «акцентують» matches "акценту(ва)?(.*)" with an empty optional
    // group and "ють" as the rest, so it becomes «звертають». «цьому» becomes «це», giving
    // «звертають на це увагу» as in the second example.
    return N.lemma("акценту(вати|ючи|вавши)").withDependent("obj", N.lemma("увага").markAs("Uvaga")).andOr(
      N.andNot(withNaObl).correct(
        replace(marked("Uvaga"), "")
          .join(NodeCorrector.regexReplace("акценту(.*)", "наголошу$1"))
      ).correct(
        replace(marked("Uvaga"), "")
      ),
      withNaObl.withDependent("obl", N.pos("(noun.*|adj.*|numr.*)").markAs("Obl").noDependents(".*", N.pos("(noun.*|adj.*|numr.*)")))
        .correct(
          replace(marked("Uvaga"), "")
            .join(NodeCorrector.regexReplace("акценту(.*)", "наголошу$1"))
            .join(NodeCorrector.inflect(marked("Obl"), "(.*):v_mis(.*)?", "$1:v_zna$2"))
            .join(replace(marked("Na"), ""))
        ).correct(
          replace(marked("Uvaga"), "")
            .join(NodeCorrector.inflect(marked("Obl"), "(.*):v_mis(.*)?", "$1:v_zna$2"))
            .join(replace(marked("Na"), ""))
        ).correct(
          NodeCorrector.regexReplace("акценту(ва)?(.*)", "зверта$2").join(NodeCorrector.inflect(marked("Obl"), "(.*):v_mis(.*)?", "$1:v_zna$2"))
        )
    ).message(PLEONASM_UVAGA_MSG).reportEverythingTouched();
  }
}
