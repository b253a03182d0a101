/*
 * Builds the Russian grammar checks as dependency-tree patterns and packages them as rules.
 * Private factory methods compose NodePattern trees from shared pieces such as finite-verb,
 * punctuation and introductory-word patterns, then attach a message and one or more correctors.
 * priorityRules and rules wrap these patterns, along with patterns from sibling classes, in
 * Rule.PatternRule objects that carry an id, title, description, reference source and examples.
 * Several branches gate a correction with CommonPatterns.replacementProduces, so a fix is offered
 * only when the rewritten form would receive the expected part-of-speech tag.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommaLicense;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import static ai.grazie.rules.ru.PunctuationRules.commaOrClosing;
import static ai.grazie.rules.ru.PunctuationRules.commaOrOpening;
import static ai.grazie.rules.ru.PunctuationRules.sentenceBoundary;
import static ai.grazie.rules.ru.RussianTreePatterns.finiteVerb;
import static ai.grazie.rules.ru.RussianTreePatterns.infinitive;
import static ai.grazie.rules.ru.RussianTreePatterns.whPhrase;
import static ai.grazie.rules.ru.RussianTreePatterns.wordInternalPunctuation;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Has only static members and is package-private, so other code reaches the checks through
 * priorityRules, rules and the two package-visible patterns.
 */
class GrammarRules {
  /**
   * Matches the imperative particle "давай/давайте". Both missingClauseConjunction and the xcomp
   * branch of tsaConfusion exclude it as the governing word.
   */
  private static final NodePattern letUs = N.form("давай|давайте");
  /**
   * Messages kept as constants are reused in the Example objects below, so an example's expected
   * message matches the text its pattern reports.
   */
  private static final String SHORT_PT_SINGLE_N = "В кратких причастиях используется одинарное «н»";
  private static final String COLLECTIVE_NUMERAL_MESSAGE = "Собирательные числительные не употребляются с существительными женского рода";
  private static final String TJSJA_MESSAGE = "Если вы описываете «что делаТЬ», используйте «-ТЬся»";
  private static final String TSJA_MESSAGE = "Если вы описываете «что делаеТ», используйте «-Тся»";
  private static final String MISSING_CLAUSE_CONJ_MESSAGE = "Пропущен союз между однородными глаголами?";

  /**
   * Finite verb whose tag starts with VB:Real, VB:Past or VB:Fut and whose form ends in -тся. It
   * is the starting point of the -тся→-ться branch.
   */
  static final NodePattern finiteTsa = N.pos("VB:(Real|Past|Fut).*").form(".*тся");
  /**
   * A dependent attached as acl that stands immediately after its head.
   */
  static final NodePattern aclAfterHead = N.withHeadRelation("acl").directlyAfterHead();

  /**
   * Fires on a finite head verb whose conj or aux:pass dependent is a later finite verb with no
   * mark, cc or subject of its own and with only a non-punctuation word between them. For "Она
   * спит видит сон", the verb "спит" governs "видит", and two alternative fixes are offered:
   * "спит, видит" or "спит и видит". Heads with the lemmas идти, пойти or мочь are skipped.
   */
  private static NodePattern missingClauseConjunction() {
    // The final noDependents check rejects a head if any of its conj dependents is not a finite
    // verb, so coordinations that mix verbs with other words are left alone.
    return finiteVerb.message(MISSING_CLAUSE_CONJ_MESSAGE)
      .noLemma("идти|пойти|мочь")
      .andNot(letUs)
      .withDependent("conj|aux:pass",
         finiteVerb.andNot(infinitive).afterHead()
           .noDependents("mark|cc|nsubj").noDependents("advmod", N.beforeHead().pos("CONJ"))
           .noDependents("advcl|parataxis", N.pos("DPT:.*").beforeHead())
           .andNot(N.withPrevSibling(N.withHeadRelation("obl").withPhraseStart(PUNCT)))
           // suggest a comma or "и" between the two verbs
           .withPhraseStart(not(PUNCT).includeIntoReport().directlyAfter(
             not(PUNCT).andNot(sentenceBoundary).andNot(wordInternalPunctuation).includeIntoReport())
               .correct(NodeCorrector.insertAfterPrevious(","))
               .correct(NodeCorrector.insertBefore("и ")))
           .andNot(whPhrase))
      .noDependents("conj", not(finiteVerb));
  }

  /**
   * Has two branches in opposite directions. The first flags a finite -тся form in a slot that
   * needs an infinitive, such as the xcomp of another verb or of a "need" word, or a verb with an
   * aux or acl link. It rewrites the word by inflecting to VB:INF. The second flags an infinitive
   * -ться that has its own subject or stands in a finite-verb position, and rewrites the ending by
   * regex. Example: in "собирался женится", "женится" is the xcomp of a verb, "жениться" gets an
   * infinitive tag, so it is suggested.
   */
  private static NodePattern tsaConfusion() {
    // Predicative words that take an infinitive complement. A -тся verb attached to them as xcomp,
    // csubj or through an advmod dependent is treated as a misspelt infinitive.
    NodePattern needed = N.lemma("нужно|надо|необходимо|должный|нельзя|можно");
    // "может" counts as the governing word only when CommaLicense can add the commas an
    // introductory word needs. The lambda returns null otherwise, which rejects the match. When it
    // succeeds, the comma insertion is attached as an extra corrector next to the spelling fix.
    var possiblyIntroMaybe = N.form("может").includeIntoReport().and((node, match) -> {
      PhraseCommaChange change = CommaLicense.forWord(node, CommaLicense.NeedCommas.around)
        .addMissingCommas(commaOrOpening, commaOrClosing);
      return change == null ? null : match.withCorrector(change.correct());
    });
    return or(
      finiteTsa.andOr(
        N.withHead("xcomp", or(possiblyIntroMaybe, needed, N.pos("VB:.*").andNot(letUs))).andNot(
          N.directlyAfter(N.lemma("лежать|сидеть|стоять|идти"))),
        N.withHead("conj", possiblyIntroMaybe).noDependents("nsubj.*|csubj.*"),
        N.withHead("csubj", needed),
        N.withDependent("aux(:pass)?"),
        N.withDependent("advmod", needed),
        aclAfterHead,
        N.form(".+[уи]тся").pos(".*:PL:P3").noDependents("nsubj.*|csubj.*").withDependent("iobj", Case.D.posPattern))
        .and(CommonPatterns.replacementProduces("(.+)тся", "$1ться", "VB:INF:.*"))
        .message(TJSJA_MESSAGE).correct(NodeCorrector.inflect("VB:.*", "VB:INF:.*")),
      N.pos("VB:INF:.*").form(".*ться")
        .and(or(
          N.withDependent("nsubj(:pass)?", or(Case.Nom.posPattern, Case.R.posPattern, N.pos("ADV"))).noDependents("cop").noHeadRelation("xcomp"),
          N.withHeadRelation("ccomp|root").withDependent("csubj"),
          N.withDependent("parataxis", IntroductoryConstructions.maybeLikeAdv).noHeadRelation("xcomp"),
          N.withHead("csubj", IntroductoryConstructions.maybeLikeAdv),
          N.form("становиться").withDependent("obl", N.pos("ADV")),
          N.withDependent("mark", N.form("как")).withHeadRelation("parataxis")
        )).noDependents("aux.*")
        .and(CommonPatterns.replacementProduces("(.+)ться", "$1тся", "VB:(Real|Fut):.*"))
        .message(TSJA_MESSAGE).correct(NodeCorrector.regexReplace("(.*)ться", "$1тся")))
      .includeIntoReport();
  }

  /**
   * Each regex captures everything up to a vowel before the н/нн, then an ending of 1–3 letters
   * drawn from а–м and о–я, which excludes н. Example: "связанно" matches doubleN as
   * "связа"+"нн"+"о". As a short adjective with a subject, the rewrite "связано" yields a PT_Short
   * tag, so the short-participle message is reported and the word becomes "связано".
   */
  private static NodePattern nnConfusion() {
    String singleN = "(.*[аеиоуэюяё])н([а-мо-я]{1,3})";
    String doubleN = "(.*[аеиоуэюяё])нн([а-мо-я]{1,3})";
    String toDoubleN = "$1нн$2";
    String toSingleN = "$1н$2";
    // The first alternative adds н to adjectives that have oblique or nmod dependents, or
    // "выше/ниже". The second removes н. The trailing correct applies to both sub-branches of that
    // second alternative.
    return or(
      N.pos("ADJ:.*").noPos("NN.*").form(singleN).andOr(
        N.withDependent("obl|iobj|flat.*|nmod"),
        N.withDependent("advmod", N.form("выше|ниже")))
        .and(CommonPatterns.replacementProduces(singleN, toDoubleN, "PT:.*"))
        .message("В причастиях используется двойное «н»")
        .correct(NodeCorrector.regexReplace(singleN, toDoubleN)),
      N.form(doubleN).andOr(
        N.pos("PT:.*").andNot(N.lemma("назвать")).noForm("(пере|подо?|пред[ио]?|про|разо?|(бе|в|во|из|ни|обе|ра|ро)[зс]|пр[еи]).*").noDependents("obl.*|iobj|flat.*").noDependents("advmod", not(N.form("хотя"))).and(CommonPatterns.replacementProduces(doubleN, toSingleN, "ADJ:.*")).message("В прилагательных используется одинарное «н»"),
        N.pos("ADJ:Short:.*").withDependent("nsubj(:pass)?").withHeadRelation("root|advcl|acl.*|ccomp").and(CommonPatterns.replacementProduces(doubleN, toSingleN, "PT_Short:.*")).message(SHORT_PT_SINGLE_N)
    ).correct(NodeCorrector.regexReplace(doubleN, toSingleN)));
  }

  /**
   * Looks at a numeral attached by nummod:gov to either an adult-animal form or a feminine plural
   * noun. pyaтеро/шестеро/семеро are fixed by regex, giving пять/шесть/семь. двое/трое/четверо
   * need the head noun changed too, which the lambda handles.
   */
  private static NodePattern collectiveNumeralSelection() {
    return N.withHead("nummod:gov", or(
      N.form("волков|медведей|котов|кабанов")
        .message("Собирательные числительные не употребляются с названиями взрослых особей животных"),
      N.pos("NN:.*:Fem:PL:R").markAs("FemHead")
        .message(COLLECTIVE_NUMERAL_MESSAGE)))
      .andOr(
        N.form("пятеро|шестеро|семеро").correct(NodeCorrector.regexReplace("(.*)еро", "$1ь")),
        N.form("двое|трое|четверо").includeIntoReport().and((num, match) -> {
          // The FemHead mark is set only by the feminine-noun alternative, so a found mark means
          // that alternative matched.
          boolean fem = match.findMarkedNode("FemHead") != null;
          Node noun = num.head();
          // трое→три and четверо→четыре do not depend on gender. Only двое splits, giving "две"
          // for a feminine head and "два" otherwise.
          String newNum = num.hasForm("трое") ? "три" : num.hasForm("четверо") ? "четыре" : fem ? "две" : "два";
          NodeCorrector changeNum = NodeCorrector.replace(num, newNum);
          // Feminine heads are inflected to a nominative plural tag, as in "двое подруг" → "две
          // подруги". Other heads keep their first two tag fields and switch PL to Sin, as in
          // "трое волков" → "три волка".
          NodeCorrector changeHead = fem ? NodeCorrector.inflect(noun, "NN.*", "NN:.*:Fem:PL:Nom") : NodeCorrector.inflect(noun, "NN:(.*):(.*):PL:R", "NN:$1:$2:Sin:R");
          // Joining both edits yields a single correction, so the numeral and the noun are always
          // changed together.
          return match.withCorrector(changeHead.join(changeNum));
        }));
  }

  /**
   * Returns a separate, immutable list holding the -тся/-ться check and the particle-separation
   * check.
   */
  static List<Rule> priorityRules() {
    return List.of(
      new Rule.PatternRule("Grammar.TSA_CONFUSION", "Выбор -тся/-ться", "Ошибки в правописании глаголов, оканчивающихся на -тся/-ться.", "http://tsya.ru",
        GrammarRules.tsaConfusion(),
        new Example("Я и не собирался <b>женится</b>!", TJSJA_MESSAGE, "Я и не собирался <b>жениться</b>!")),
      new Rule.PatternRule("Grammar.PARTICLE_SEPARATION", "Слитное, раздельное или дефисное написание слов", "Проверяются частые ошибки в неправильном присоединении приставок, предлогов и частиц.",
        "http://www.gramota.ru/class/coach/tbgramota/45_122",
        ParticleSeparation.pattern(),
        new Example("Здесь есть <b>кто нибудь</b>?", "Частица «нибудь» в неопределённых местоимениях пишется через дефис", "Здесь есть <b>кто-нибудь</b>?")));
  }

  static List<Rule> rules() {
    // Immutable list of the remaining rules. The word-repetition rule accepts any equal adjacent
    // pair but skips capitalised middles and a word followed directly by "-".
    return List.of(
      new Rule.PatternRule("Grammar.NN_CONFUSION", "Правописание -н-/-нн-", "Ошибки в правописании -н-/-нн- в прилагательных и причастиях.", "https://obrazovaka.ru/russkiy-yazyk/n-i-nn-v-prilagatelnyh-i-prichastiyah",
        GrammarRules.nnConfusion(),
        new Example("Это изменение в расписании <b>связанно</b> с небывалым спросом на билеты", "В кратких причастиях используется одинарное «н»", "Это изменение в расписании <b>связано</b> с небывалым спросом на билеты")),
      new Rule.PatternRule("Grammar.COLLECTIVE_NUMERAL_SELECTION", "Ограничения собирательных числительных", "Собирательные числительные (двое, трое и т.п.) не употребляются с существительными женского рода или с некоторыми названиями животных.", "http://www.hi-edu.ru/e-books/xbook107/01/part-085.htm",
        GrammarRules.collectiveNumeralSelection(),
        new Example("К нам пришли <b>шестеро</b> наших лучших подруг", COLLECTIVE_NUMERAL_MESSAGE, "К нам пришли <b>шесть</b> наших лучших подруг")),
      new Rule.PatternRule("Grammar.PREPOSITION_FORM_CHOICE", "Выбор формы предлогов («о»/«об»/«обо», «к»/«ко» и т.п.)", "Проверка формы предлогов с беглыми гласными в зависимости от последующих слов.", "http://new.gramota.ru/spravka/letters/69-ko-dnu",
        PrepositionForm.pattern(),
        new Example("споткнулся <b>о </b>острый камень", "Перед гласными звуками используйте форму «об»", "споткнулся <b>об</b> острый камень")),
      new Rule.PatternRule("Grammar.AGREEMENT", "Согласование и управление", """
        Ошибки выбора рода, числа, падежа и лица разных частей речи.
        <p>
        Согласование — связь, при которой зависимые слова принимают грамматические формы главного слова.
        Например, прилагательные согласуются с существительными по роду, числу и падежу, а подлежащее со сказуемым — по роду, числу и лица.
        <p>
        Управление — связь, при которой зависимое слово употребляется в падеже, определяемом главным словом.
        """,
        "https://russkiiyazyk.ru/sintaksis/vidyi-slovosochetaniy.html",
        AgreementSet.checksMakeSense.and(
          (main, match) -> {
            // AgreementSet.create returning null means no agreement set could be built for this
            // word, so the match is rejected. Otherwise the set's own check decides the result.
            var set = AgreementSet.create(main);
            return set == null ? null : set.check(match);
          }),
        new Example("Солнце <b>вышла</b> из-за туч", "Нарушено согласование?", "Солнце <b>вышло</b> из-за туч"),
        new Example("Она самая популярная <i>в</i> <b>Америки</b>.", "«в» требует предложного падежа", "Она самая популярная <i>в</i> <b>Америке</b>.")),
      new Rule.PatternRule("Grammar.MISSING_CLAUSE_CONJUNCTION", "Глаголы без союза", "Однородные глаголы, между которыми, вероятно, забыт союз или запятая.", "https://ru.wikipedia.org/wiki/Однородные_члены_предложения",
        GrammarRules.missingClauseConjunction(),
        new Example("Она <b>спит видит</b> сон.", MISSING_CLAUSE_CONJ_MESSAGE, "Она <b>спит, видит</b> сон.", "Она <b>спит и видит</b> сон.")),
      new Rule.PatternRule("Grammar.COMPLEX_PREPOSITIONS", "Сложные предлоги", "Правописание предлогов, состоящих из нескольких слов.", "https://protext.by/blog/velikij-i-moguchij/trudnyie-predlogi/",
        ComplexPrepositions.pattern(),
        new Example("Они <b>втечении</b> двух недель посмотрят.", "Если имеется в виду «как долго», пишется «в течение»", "Они <b>в течение</b> двух недель посмотрят."),
        new Example("<b>В продолжение</b> книги стало ещё интереснее.", "Если имеется в виду «в чём», пишется «в продолжении»", "<b>В продолжении</b> книги стало ещё интереснее.")),
      new Rule.PatternRule("Grammar.NE_NI", "Выбор «не» или «ни»", "Частица «не» употребляется для отрицания, а частица «ни» – для усиления.", "https://therules.ru/vowels-13/",
        Negation.neNi(),
        new Example("Любим мы Лермонтова <b>ни</b> за это стихотворение", "Для отрицания без усиления используйте частицу «не»", "Любим мы Лермонтова <b>не</b> за это стихотворение")),
      new Rule.PatternRule("Grammar.NE_SEPARATION", "Слитное или раздельное написание «не»", "С глаголами частица «не» обычно пишется отдельно. С остальными частями речи — отдельно, если выражается отрицание, и слитно для выражения утверждения.", "http://new.gramota.ru/biblio/readingroom/rules/138-def-19-24",
        Negation.neSeparation(),
        new Example("Если вдруг <b>не удобно</b>, то двигайте", "«Не» без противопоставления или усиления обычно пишется слитно", "Если вдруг <b>неудобно</b>, то двигайте")),
      new Rule.PatternRule("Grammar.WORD_REPETITION", "Повторение слова", "Два одинаковых слова подряд скорее всего являются ошибкой.", null,
        CommonPatterns.repeatedWord((n1, n2) -> true)
          .andNot(CommonPatterns.capitalizedMiddle)
          .andNot(N.directlyAfter(CommonPatterns.capitalizedMiddle))
          .andNot(N.noSpaceAfter().directlyBefore(N.form("-")))
          .message("Случайное повторение «$_»?"),
        new Example("Повторённое <b>слово слово</b> является ошибкой", "Случайное повторение «слово»?", "Повторённое <b>слово</b> является ошибкой")));
  }
}
