/*
 * Defines Russian semantic rules: shared noun patterns for time units, length units and things
 * that last, plus rules for the «одеть»/«надеть» verb confusion and for wrong dates. rules() wraps
 * these in three PatternRule objects, each with an id, title, description, optional reference, a
 * pattern and examples. The two date rules take their patterns and weekday examples from
 * RussianDateChecker.INSTANCE, so that checker must be ready when this class is first used.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.DateChecker;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;

import static ai.grazie.rules.tree.NodeCorrector.regexReplace;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.or;

class SemanticRules {
  /**
   * Matched by lemma, so any inflected form counts, e.g. «минутами» matches through «минута».
   */
  static final NodePattern timeUnit = N.lemma("момент|секунда|минута|час|полчаса|день|ночь|сутки|неделя|месяц|квартал|год|век|тысячелетие|утро|вечер");
  /**
   * Either a lemma (any lemma ending in «метр», or a named unit) or a written abbreviation such as
   * «км», «см», «м» or «мкм».
   */
  static final NodePattern lengthUnit = or(N.lemma(
    "(.*)?метр|миля|фут|дюйм|ярд|верста|аршин|вершок|сажень|локоть|ангстрем|лига|лье|фурлонг|чейн|ладонь|шаг"), 
    N.form("[нмскдп]?м|мкм"));
  static final String nounNumbers = "пара|сотня|дюжина|десяток|тысяча|миллион|миллиард|триллион";
  /**
   * Day and month names are joined with "|" so they can be spliced into a lemma regex; this runs
   * in the static initializer and needs RussianDateChecker's name lists.
   */
  static final String dayNames = String.join("|", RussianDateChecker.INSTANCE.dayNames);
  static final String monthNames = String.join("|", RussianDateChecker.INSTANCE.monthNames);
  /**
   * Nouns for events, seasons, periods, weekdays and months, plus every time unit, all treated as
   * things that last.
   */
  static final NodePattern durableNoun = or(N.lemma(
    "жизнь|фильм|спектакль|представление|выступление|конференция|симпозиум|собрание|обсуждение|" +
    "доклад|урок|пара|сеанс|рассказ|время|праздник|отпуск|весна|зима|лето|осень|выходной|период|" +  
    dayNames + "|" + monthNames
    ), timeUnit);
  /**
   * A counting noun or «часть» whose nmod dependent is a durable noun without a preposition, e.g.
   * «часть урока»; a durable noun with a case marker does not match.
   */
  private static final NodePattern durableQuantity = N.lemma(nounNumbers + "|часть").withDependent("nmod", durableNoun.noDependents("case"));
  static final NodePattern durable = or(durableNoun, durableQuantity);
  static final NodePattern moment = N.lemma("раз");
  
  /**
   * Builds one alternative pattern out of four verb groups; each group carries its own message and
   * a regex correction of the verb form.
   */
  private static NodePattern odetNadetConfusion() {
    // Clothing and worn items, including diminutives via optional infixes such as «(оч)».
    var clothes = N.lemma(
        "бахилы|башма(чо)?к|белье|ботино(че)?к|браслет(ик)?|броня|брюч?ки|бурка|бусики|" +
        "бусы|бюстгальтер|валено(че)?к|варежка|ватни(че)?к|венец|галсту(че)?к|джинсы|" +
        "доспех|жилет(ик|ка)?|капюшон(чик)?|кед(ик)?|кеп(оч)?ка|колгот(оч)?ки|колеч" +
        "ко|кольцо|комбинезон(чик)?|конек|корона|костюм(чик)?|косын(оч)?ка|кофт(оч)?а|" +
        "крест(ик)?|кроссов(оч)?ка|кроссовок|курт(оч)?ка|" +
        "ласта|лифчик|лыжа|маечка|майка|маска|медаль|мешок|намордни(че)?к|наручник|наряд|носок|" +
        "носочек|обруч|обувка|обувь|одежда|ожерелье|орден|оч(оч)?ки|пальт(ишк|ец)?о|панамк?а|" +
        "паранджа|пари(чо)?к|пенсне|передни(че)?к|перчатка|пиджа(чо)?к|пижамк?а|" +
        "плато(че)?к|плать(иц)?е|плащ(ик)?|повяз(оч)?ка|полушубо(че)?к|презерватив|противогаз|путы|" +
        "пухови(чо)?к|ранец|рубаш(еч)?ка|рукавица|рукавичка|рюкза(чо)?к|сандали[кя]?|сапог|сапожок|" +
        "свитер(ок)?|скафандр|смокинг|сорочка|сюрту(чо)?к|тапо(че)?к|топ(ик)?|трусики|трусы|" +
        "туфелька|туфля|форма|фрак|фуражка|футбол(оч)?ка|халат(ик)?|хиджаб|часики|часы|шап(оч)?ка|" +
        "шарф(ик)?|шкура|шлем|шляпк?а|штанишки|штаны|шубк?а|юб(оч)?ка|ярмо");
    // «одеть»-type verbs are flagged when the object is clothing, or when any object comes with an
    // obl phrase taking «на», e.g. «одеть шапку на голову». Correction example: «одеваем» splits
    // into «оде», «ва», «ем» and becomes «надеваем»; «обуть» gives «надеть». For the undressing
    // verbs, «разуть» becomes «снять». «надеть» is flagged only when its object has a Name tag and
    // lacks an Inanim tag.
    return or(
        N.lemma("одеть|одевать|обуть|обувать").and(or(
            N.withDependent("obj|nsubj:pass", clothes),
            N.withDependent("obj|nsubj:pass").withDependent("obl", N.withDependent("case", N.form("на"))))
        ).message("С неодушевлёнными существительными обычно употребляется «надеть»")
            .correct(regexReplace("(оде|обу)(ва)?(.*)", "наде$2$3")),
        N.lemma("переоде(ва)?ть").withDependent("obj", clothes)
            .message("С неодушевлёнными существительными обычно употребляется «поменять»")
            .correct(regexReplace("переоде(ва)?(.*)", "поменя$1$2")),
        N.lemma("раздеть|раздевать|разуть|разувать").withDependent("obj", clothes)
            .message("С неодушевлёнными существительными обычно употребляется «снять»")
            .correct(regexReplace("(разде|разу)(ва)?(.*)", "сня$2$3")),
        N.lemma("надеть|надевать").withDependent("obj", N.pos("NN:Name.*").andNot(N.pos("NN:Inanim.*")))
            .message("С одушевлёнными существительными обычно употребляется «одеть»")
            .correct(regexReplace("наде(ва)?(.*)", "оде$1$2"))
    );
  }
  
  /**
   * The absolute-date rule checks year-qualified dates. The relative-date rule assumes text is
   * dated today, so its examples use the current-year strategy.
   */
  static List<Rule.PatternRule> rules() {
    return List.of(
      new Rule.PatternRule("Semantics.ODET_NADET_CONFUSION",
        "Выбор «одеть» или «надеть»",
          "Одевают человека, надевают одежду.",
          "https://russkiiyazyk.ru/leksika/nadet-odet.html",
          odetNadetConfusion(),
          new Example("<b>Одеваем</b> мы штанишки, будем бегать в них вприпрыжку.", "С неодушевлёнными существительными обычно употребляется «надеть»", "<b>Надеваем</b> мы штанишки, будем бегать в них вприпрыжку.")),
      new Rule.PatternRule("Semantics.ABSOLUTE_DATE_ISSUES",
        "Ошибки в абсолютных датах",
          "Даты должны быть правильными, дни недели должны соответствовать датам.",
          null, RussianDateChecker.INSTANCE.absolutePattern(),
          RussianDateChecker.INSTANCE.weekdayExample(DateChecker.YearStrategy.absolute),
          new Example("Пример неправильной даты — <b>31 апреля</b>.", "Апрель содержит только 30 дней")),
      new Rule.PatternRule("Semantics.RELATIVE_DATE_ISSUES",
        "Ошибки в относительных датах",
          "Логические ошибки в предположении, что текст написан по отношению к текущему дню:\n" +
              "<ul>\n" +
              "<li>Использование прошедшего времени с будущими датами,\n" +
              "<li>Подозрительные упоминания дат в прошедшем году в начале нового,\n" +
              "<li>Даты без явного указания года (предположительно, из нынешнего года) с несовпадающим днём недели.\n" +
              "</ul>\n",
          null, RussianDateChecker.INSTANCE.relativePattern(),
          new Example("Мы сделали это в <b>2048 году</b>.", "Дата из будущего не соответствует прошедшему времени глагола «сделали»"),
          RussianDateChecker.INSTANCE.weekdayExample(DateChecker.YearStrategy.current))
    );
  }
}
