/*
 * Builds a Ukrainian style rule that flags pleonasms, meaning word pairs where one word already
 * carries the meaning of the other, by matching dependency-tree patterns and attaching corrections
 * and messages. rule() wraps the union of pleonasm() and akcentuvatyUvagu() into a PatternRule
 * with examples. The four small helpers build the common shape used by most entries: a modifier
 * with no dependents of its own, attached by a given relation to a head lemma that is marked
 * MainWord. Messages use $MainWord for the marked node and $_ for the node the pattern starts at.
 * Several correct() calls on one pattern give separate suggestions, while join() merges edits into
 * one suggestion.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.StyleFlavor;
import ai.grazie.rules.common.ChangeLemma;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Holds no state; only rule() is reachable from the package, and the other methods just assemble
 * patterns for it.
 */
class Pleonasm {
  private static final String PLEONASM_PE_MSG = "«Перспектива» означає «можливість у майбутньому»";
  private static final String PLEONASM_UVAGA_MSG = "Не можна «акцентувати увагу»";
  /**
   * Shared by the long list of delete-the-modifier entries, so $MainWord must be marked in every
   * one of them or the message has nothing to fill in.
   */
  private static final String PLEONASM_REDUND_MSG = "«$MainWord» вже означає «$_»";

  /**
   * The andNot on CommonPatterns.insideQuotes keeps quoted text from ever being flagged. In each
   * Example the first string is the flagged sentence and the rest are the expected suggestions, in
   * the same order the corrections are declared.
   */
  static Rule.PatternRule rule() {
    return new Rule.PatternRule("Style.PLEONASM",  // #LT-rule PLEONAZM
        //@formatter:off
        "Плеоназм",
        "Сполучення близьких за значенням слів, з яких одно або кілька логічно зайві.",
        //@formatter:on
        "https://dyskurs.net/tavtolohiia-pleonazm/",
        () -> NodePattern.or(pleonasm(), akcentuvatyUvagu()).andNot(CommonPatterns.insideQuotes),

        new Example("Студенти задавали багато питань про <b>перспективи на майбутнє</b>.",
            "Студенти задавали багато питань про <b>можливості на майбутнє</b>.",
            "Студенти задавали багато питань про <b>перспективи</b>."),

        new Example("Вони не <b>акцентують на цьому увагу</b>.",
            "Вони не <b>наголошують це</b>.",
            "Вони не <b>акцентують це</b>.",
            "Вони не <b>звертають на це увагу</b>."),

        new Example("Процедура закупівлі була завершена лише у <b>травні місяці</b>.",
            "Процедура закупівлі була завершена лише у <b>травні</b>.")
    ).styleFlavor(StyleFlavor.Readability).coveringLTRules("PLEONAZM");
  }

  /**
   * Lemma arguments are regexes, so "|" lists alternatives. For «моргати очима», «око» is an obl
   * of «моргати» and matches. «моргати лівим оком» is not flagged, because noDependents rejects a
   * noun that carries its own modifier.
   */
  private static NodePattern instrVerb(String instr, String verb) {
    return N.lemma(instr).noDependents().withHead("obl|iobj", N.lemma(verb).markAs("MainWord"));
  }

  /**
   * Matches a genitive-style nmod under the head noun, for example «гастрит шлунка», where
   * «шлунок» is the redundant node.
   */
  private static NodePattern genNoun(String gen, String noun) {
    return N.lemma(gen).noDependents().withHead("nmod", N.lemma(noun).markAs("MainWord"));
  }

  /**
   * The verb regexes also cover participle forms and the optional reflexive ending, for example
   * «дублюючись».
   */
  private static NodePattern advVerb(String adv, String verb) {
    return N.lemma(adv).noDependents().withHead("advmod", N.lemma(verb).markAs("MainWord"));
  }

  /**
   * det is accepted alongside amod because some adjective-like words are parsed as determiners. An
   * adjective that has its own dependents, as in «дуже великий мегаполіс», is left alone.
   */
  private static NodePattern adjNoun(String adj, String noun) {
    return N.lemma(adj).noDependents().withHead("amod|det", N.lemma(noun).markAs("MainWord"));
  }

  /**
   * The inner or() group deletes the matched modifier and shares PLEONASM_REDUND_MSG. The «місяць»
   * entry needs the month name right before it and excludes proper-noun tags. The «мінус» entry
   * needs a «%» or «відсот…» head that follows some node and is tied to «знижка» in either
   * direction. The «перспектива на майбутнє» entry switches the lemma to «можливість», changing
   * ":f:" to ":p:" when the tag is not plural, and removes the next two nodes. Its
   * neighbor(1)..neighbor(2) range covers exactly «на майбутнє». The same neighbor offsets remove
   * the fixed two-word tails in the following or() group. For «унікальний у своєму роді», index 0
   * of inFormSequence is the «у» directly after the adjective, so neighbors 1 to 3 are the whole
   * phrase. Its second suggestion strips the last six characters of the tag, so it expects the tag
   * to end in ":compb". In «кілька років тому назад» the index 3 node «назад» is deleted. In
   * «кілька років назад» the index 2 node «назад» becomes «тому».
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
            N.lemma("дитячий").noDependents("advmod")
                .withHead("amod", or(N.lemma("педіатр").markAs("MainWord"), N.lemma("лікар").withDependent("appos", N.lemma("педіатр").markAs("MainWord")))),
            N.lemma("колишній").noDependents("advmod").withHead("amod", N.withDependent("compound", N.form("екс").markAs("MainWord"))),
            N.lemma("щасливий").noDependents("advmod")
                .withHead("amod", N.form("енд").withDependent("compound", N.form("хепі").markAs("MainWord"))),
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
            N.lemma("місяць").noPos(".*:prop")
                .directlyAfter(N.lemma("січень|лютий|березень|квітень|травень|червень|липень|серпень|вересень|жовтень|листопад|грудень")
                    .markAs("MainWord")),
            N.lemma("мінус").withHead("case|cc",
                N.form("%|відсот.*").directlyAfter(N)
                    .andOr(N.withDependent("nsubj|nmod", N.lemma("знижка").markAs("MainWord")),
                        N.withHead("nsubj|nmod", N.lemma("знижка").markAs("MainWord"))))
        ).correct(NodeCorrector.replace("")).message(PLEONASM_REDUND_MSG),
        N.lemma("звільнитися").withDependent("nsubj", N.lemma("вакансія")).correct(ChangeLemma.to("з'явитися")).message("«вакансія» означає «вільна посада»"),
        N.lemma("перспектива").directlyBefore(
            N.form("на").directlyBefore(N.lemma("майбутнє"))).andOr(
            N.noPos(".*:p:.*").correct(ChangeLemma.to("можливість").transformPos(pos -> pos.replaceAll(":f:", ":p:"))),
            N.pos(".*:p:.*").correct(ChangeLemma.to("можливість"))
            ).correct(NodeCorrector.replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(2), ""))
            .message(PLEONASM_PE_MSG),
        or(N.lemma("взаємозв'язок").directlyBefore(N.form("між").directlyBefore(N.form("собою"))).message("«взаємозв'язок» вже означає «між собою»"),
            N.lemma("наволочка").directlyBefore(N.form("для").directlyBefore(N.lemma("подушка"))).message("«наволочка» завжди для подушки"),
            N.lemma("демобілізу(вати|ючи|вавши)(с[яь])?").directlyBefore(N.form("(з|зі|із)").directlyBefore(N.form("армії"))).message("«$_» завжди з армії"),
            N.lemma("реакція").directlyBefore(N.form("у").directlyBefore(N.lemma("відповідь"))).message("«реакція» завжди у відповідь")).correct(
            NodeCorrector.removeNodes(NodePointer.neighbor(1), NodePointer.neighbor(2))),
        N.lemma("різнобарвний").pos("adj:p:.*").withHead("amod", N.lemma("колір").pos("noun:inanim:p:.*")).correct(ChangeLemma.to("різний")).message("«різнобарвні» вже означає «кольори»"),
        N.lemma("свій|мій|твій|його|її|наш|ваш|їхній").withHead(N.lemma("думка|автобіографія")).directlyBefore(N.lemma("[ув]ласний").markAs("MainWord"))
            .correct(NodeCorrector.replace("")).correct(NodeCorrector.replace(NodePointer.marked("MainWord"), "")).message("«$MainWord» вже означає «$_»"),
        N.lemma("арсенал").withDependent("nmod", N.lemma("зброя").noDependents().markAs("Zbroya")).
            correct(NodeCorrector.replace(NodePointer.marked("Zbroya"), "")).
            correct(ChangeLemma.to("склад")).message("«арсенал» вже означає «склад зброї»"),
        N.lemma("овація").withDependent("amod", N.lemma("бурхливий").noDependents().markAs("Burx")).
            correct(NodeCorrector.replace(NodePointer.marked("Burx"), "")).
            correct(ChangeLemma.to("оплески").transformPos(pos -> pos + ":ns")).message("«овації» вже означає «бурхливі оплески»"),
        N.lemma("індустрія").withDependent("amod", N.lemma("промисловий").markAs("Prom")).
            correct(ChangeLemma.to("промисловість").join(NodeCorrector.replace(NodePointer.marked("Prom"), ""))).
            correct(NodeCorrector.replace(NodePointer.marked("Prom"), "")).message("«$_» вже означає «$Prom»"),
        N.lemma("унікальний").directlyBefore(N.inFormSequence(0, "[ув]", "своєму", "роді")).
            correct(NodeCorrector.replaceNodes(NodePointer.neighbor(1), NodePointer.neighbor(3), "")).
            correct(ChangeLemma.to("єдиний").transformPos(pos -> pos.substring(0, pos.length() - ":compb".length()))).
            message("«унікальний» вже означає «єдиний у своєму роді»"),
        or(
            N.inFormSequence(3, "кілька", "років", "тому", "назад").correct(NodeCorrector.replace("")),
            N.inFormSequence(2, "кілька", "років", "назад").correct(NodeCorrector.replace("тому"))
        ).
            message("Правильніше: «кілька років тому»")
    ).reportEverythingTouched();
  }

  /**
   * Matches any form of «акцентувати» whose obj is «увага». The branch depends on whether an obl
   * introduced by «на» is present. Without it, one suggestion drops «увагу» and rewrites the verb
   * stem, so «акцентують» becomes «наголошують», and another only drops «увагу». With it, the obl
   * must be a noun, adjective or numeral with no nominal dependents of its own. Three suggestions
   * follow: «наголошувати» plus the obl moved from locative to accusative with «на» removed, so
   * «на цьому» becomes «це»; the same without the verb change; and «звертати» keeping «на» and
   * «увагу». In that last regex, «акцентують» leaves the optional «ва» group empty and gives
   * «звертають», while «акцентувати» gives «звертати».
   */
  private static NodePattern akcentuvatyUvagu() {
    // Built once so the same «на» test serves both as the exclusion in the first branch and as the
    // requirement in the second. Its marked «Na» node is what the corrections later delete.
    NodePattern withNaObl = N.withDependent("obl", N.withDependent("case", N.form("на").markAs("Na")));
    return N.lemma("акценту(вати|ючи|вавши)").withDependent("obj", N.lemma("увага").markAs("Uvaga"))
        .andOr(
            // no «на ...»: drop «увагу» and switch to «наголошувати»
            N.andNot(withNaObl).
                correct(NodeCorrector.replace(NodePointer.marked("Uvaga"), "").
                    join(NodeCorrector.regexReplace("акценту(.*)", "наголошу$1"))).
                // or just drop «увагу»
                correct(NodeCorrector.replace(NodePointer.marked("Uvaga"), "")),
            withNaObl.withDependent("obl", N.pos("(noun.*|adj.*|numr.*)").markAs("Obl").
                noDependents(".*", N.pos("(noun.*|adj.*|numr.*)"))).
                correct(NodeCorrector.replace(NodePointer.marked("Uvaga"), "").
                    join(NodeCorrector.regexReplace("акценту(.*)", "наголошу$1")).
                    join(NodeCorrector.inflect(NodePointer.marked("Obl"), "(.*):v_mis(.*)?", "$1:v_zna$2")).
                    join(NodeCorrector.replace(NodePointer.marked("Na"), ""))
                ). // keep the verb, drop «на» and «увагу», object in accusative
                correct(NodeCorrector.replace(NodePointer.marked("Uvaga"), "").
                    join(NodeCorrector.inflect(NodePointer.marked("Obl"), "(.*):v_mis(.*)?", "$1:v_zna$2")).
                    join(NodeCorrector.replace(NodePointer.marked("Na"), ""))
                ). // «звертати на ... увагу»
                correct(NodeCorrector.regexReplace("акценту(ва)?(.*)", "зверта$2").
                    join(NodeCorrector.inflect(NodePointer.marked("Obl"), "(.*):v_mis(.*)?", "$1:v_zna$2")))
        ).message(PLEONASM_UVAGA_MSG).reportEverythingTouched();
  }
}
