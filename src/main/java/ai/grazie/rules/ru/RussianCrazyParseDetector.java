/*
 * Defines the Russian CrazyParseDetector as one static instance built from a fixed list of node
 * patterns over the dependency tree and its tags. Each pattern pairs a condition with a message
 * naming the suspected misparse or tagger error. The condition can be a head relation, a set of
 * dependents, word order, form, lemma or POS tag. Several patterns name a node with markAs and
 * read that mark later in the same chain through before, after, between, anyMatchUntil,
 * alreadyMarkedAs or markedNodeMatches. So a mark has to be set earlier in the chain than where it
 * is read.
 */
package ai.grazie.rules.ru;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.NodePattern;

import static ai.grazie.rules.common.CommonPatterns.DASH_NODE;
import static ai.grazie.rules.common.CommonPatterns.afterSkipping;
import static ai.grazie.rules.common.CommonPatterns.capitalized;
import static ai.grazie.rules.common.CommonPatterns.capitalizedMiddle;
import static ai.grazie.rules.common.CommonPatterns.latin;
import static ai.grazie.rules.common.CommonPatterns.letterWord;
import static ai.grazie.rules.common.CommonPatterns.severalDependents;
import static ai.grazie.rules.common.CommonPatterns.touchHierarchy;
import static ai.grazie.rules.ru.RussianTreePatterns.clause;
import static ai.grazie.rules.ru.RussianTreePatterns.foreignWord;
import static ai.grazie.rules.tree.NodePattern.N;
import static ai.grazie.rules.tree.NodePattern.PUNCT;
import static ai.grazie.rules.tree.NodePattern.ROOT;
import static ai.grazie.rules.tree.NodePattern.markedNodeMatches;
import static ai.grazie.rules.tree.NodePattern.not;
import static ai.grazie.rules.tree.NodePattern.or;

/**
 * Holds only static state: both fields are built once when the class initialises and are then
 * shared by every user of INSTANCE.
 */
class RussianCrazyParseDetector {
  /**
   * Matches a node that has a dash as a punct dependent. In the two several-dependents checks it
   * suppresses the report when an nsubj or ccomp dependent carries such a dash. It must stay
   * declared above INSTANCE, because static fields initialise in textual order and the initializer
   * of INSTANCE reads it.
   */
  private static final NodePattern withDash = N.withDependent("punct", DASH_NODE);

  /**
   * Some conditions need a worked reading. The first pattern ignores a dependent whose form is
   * около, or one that sits directly before a Latin word or number. In inFormSequence the integer
   * selects which word of the sequence is the matched node: 2 picks будем in давайте не будем, and
   * 1 picks Смоленском in под Смоленском. The misparsed advcl pattern marks the subject as Subj,
   * then requires no cop and no mark or advmod before Subj. The split-compound pattern needs a
   * dash-like token with no space after it, between two letter words, where the first word follows
   * its head and the second is a root.
   */
  static final CrazyParseDetector INSTANCE = new CrazyParseDetector(
    Language.RUSSIAN,

    N.withHeadRelation("nsubj(:pass)?|aux|cop")
      .withDependent("nsubj.*|case|mark", N.noForm("около").andNot(N.directlyBefore(CommonPatterns.latinOrNumber)))
      .message("nsubj|case|mark on nsubj|aux|cop"),

    N.withHead("nsubj(:pass)?", N.withHeadRelation("nmod")).message("nsubj.* on nmod"),

    severalDependents("nsubj.*|csubj.*")
      .noDependents("nsubj", or(N.form("то").directlyAfter(N.withHeadRelation("nsubj")), withDash))
      .noDependents("csubj", or(IntroductoryConstructions.youSee, PunctuationRules.xcompLike))
      .message("Several dependents of the same type"),

    severalDependents("ccomp").noDependents("ccomp", withDash).message("Several of ccomp"),

    PUNCT.and(CommonPatterns.letterWord).withHead(N).message("punct word"),

    N.withHeadRelation("aux|obl").withPrevSibling(N.withHeadRelation("ccomp")).message("aux|obl after ccomp"),

    N.withHeadRelation("advcl").withDependent("nsubj.*", N.markAs("Subj")).noDependents("cop").noDependents("mark|advmod", N.before("Subj")).message("misparsed advcl with nsubj"),

    foreignWord.markAs("Foreign")
        .and(afterSkipping(N.withHeadRelation("case"), N.inPhrase(N.withHeadRelation("a(dv)?cl|xcomp").before("Foreign").markAs("Clause"))))
        .andNot(N.inPhrase(N.alreadyMarkedAs("Clause")))
        .message("misattached foreign word"),

    N.withHead("flat:foreign", N).directlyAfter(N.withHeadRelation("cc")).message("cc foreign"),
    N.withHead("flat:foreign", N).form(".*[а-яё].*").noForm("ов|ы|ка").message("cyrillic foreign"),

    N.withHead("case|mark", N.withHeadRelation("acl").withNextSibling(N.pos("NN.*"))).message("misattached case"),

    N.pos("ADJ:Posit.*").withHead("fixed", N.withHeadRelation("advmod")).directlyBefore(N.pos("NN.*").noHeadRelation("fixed")).and(touchHierarchy).message("lone fixed adj on advmod"),

    N.withHead("advcl", N).onlyPos("NN.*").withDependent("mark", N.form("когда")).andNot(clause).message("non-clause advcl"),

    N.form("[--]").noSpaceAfter().directlyBefore(letterWord.markAs("Second")).directlyAfter(letterWord.markAs("First"))
        .and(markedNodeMatches("First", N.afterHead()))
        .and(markedNodeMatches("Second", ROOT))
        .message("split compound word"),

    RussianTreePatterns.tokenizerOvermerges.message("tokenizer overmerges"),

    N.withHeadRelation("acl").afterHead().withNextSibling(latin.noPos()).message("possibly misattached acl"),

    N.withHeadRelation("acl").noDependents().message("argument misparsed as acl"),

    N.withHead("cc", N.withHead("conj", N.markAs("HeadAfter"))).directlyAfter(N.withHead("conj", N.after("HeadAfter"))).message("misparsed nested conj"),

    N.withHead("cc", N.withHead("amod", N.withHeadRelation("amod"))).message("и многое другое as amod"),

    N.withHead("conj|parataxis", N.markAs("Head")).directlyBefore(N.withHead("conj", N.alreadyMarkedAs("Head"))).message("adjacent conjs"),

    N.withHead("det", N.withHeadRelation("advmod")).message("det on advmod"),

    N.withHead("det", N.withDependent("conj", N.withDependent("nsubj")).noDependents("nsubj")).afterHead().withDependent("cc").afterHead().message("misplaced det"),

    N.directlyBeforeHead().withHead("case", N.withHead("det", N).noDependents(N.afterHead())).message("case on det"),

    N.withHeadRelation("det").withDependent("advcl").message("advcl on det"),

    N.lemma("такой").withHead("det", N.form("кто")).message("det on кто"),

    N.withHead("det", or(N.withDependent("obj"), N.potentialPos("VB:INF.*").withHeadRelation("xcomp"))).message("VP and det-NP confused"),

    N.afterHead().withHead("nsubj", N.pos("VB.*")).withPhraseStart(CommonPatterns.comma).message("Subjectless clause + NP clause"),

    N.withHead("obl", N.pos("ADJ.*|NN.*").markAs("Head")
        .withDependent("nsubj", N.markAs("Subj"))
        .noDependents("case")).withDependent("case", N.between("Subj", "Head")).message("mis-attached cop case"),

    N.afterHead().withHead("nsubj", latin.markAs("Pred")).anyMatchUntil("Pred", RussianTreePatterns.dashes).message("latin-pred dash subj"),

    N.lemma("быть").withHeadRelation("acl:relcl").afterHead().noDependents(N.afterHead()).withNextSibling(N.withHeadRelation("nmod")).message("possibly misattached nmod after relcl"),

    N.inFormSequence(2, new String[]{"давайте", "не", "будем"}).withHead("cop", not(N.withHeadRelation("xcomp"))).message("torn давайте не будем"),

    // tagger (LT) errors
    N.form("тел|наб").directlyBefore(N.form(".")).message("сокращения тел|наб"),
    N.form("поисковик|полдня").message("LT misses case"),
    N.lemma("баг|четыр.хлеток").message("LT misses fem gender"),
    N.form("на|в").withHead("case", N.form("теги?")).message("anim. «тег»"),
    N.withHeadRelation("nsubj.*").andNot(Case.Nom.posPattern).pos(".*:Inanim:.*:V").potentialPos(".*:Nom.*").message("LT !nom subj"),
    N.inFormSequence(0, new String[]{"понятия", "не", "име.*"}).noHeadRelation("obj").message("понятия не имеющий"),
    N.form("бота|ботов").pos(".*Inanim.*").message("animate bots"),
    N.form("(брокер|клиент|компилятор|менеджер|сеттер|спецификатор|аннотатор|арт)ы?|мастер|обработчики?").noPos(".*Inanim.*").message("false animated"),
    N.form("личностей").noPos(".*Anim.*").message("noPos Anim"),
    N.lemma("смоленский").noLemma("смоленск").inFormSequence(1, new String[]{"под", "Смоленском"}).message("под смоленском adj"),
    N.lemma("патио").pos(".*:Masc.*").message("masculine патио"),
    capitalized.andOr(
      N.lemma("ньютон").onlyPos(".*:Inanim.*").message("surname inanim"),
      N.form("линке").onlyPos(".*:Inanim.*").message("surname inanim"),
      N.lemma("посад").noPos(".*:Fem.*").message("place name non-fem")
    ),

    // unknown or mistagged words
    N.form("квест").noLemma("квест").message("unknown квест"),
    N.form("тур(ках?|ки|ке|ку|кой|кою|ок|ками?)").noLemma("турка").message("unknown турка"),
    N.form("лид([аыеу]|о[мв]|а(ми?|х))?").noLemma("лид").message("unknown лид"),
    N.form("лажа").noPos(".*:Fem.*").message("лажа"),
    N.form("беспроводной").noPos(".*:Masc:V.*").message("беспроводной"),
    N.form("теги").noPos(".*:V.*").message("теги"),
    N.form("провайдер").noPos(".*:V.*").message("провайдер"),
    N.form("маркет.{0,2}").noPos(".*:Masc.*").message("маркет"),
    N.lemma("темпе").noPos("NN:Inanim:Masc:Nom").message("темпе neut"),
    N.form("психи").noPotentialPos(".*:V.*").message("психи inanim"),
    N.form("референты?").noPotentialPos(".*:V.*").message("референт inanim"),
    N.form("диакритик.*").noLemma("диакритики?").message("диакритики unknown"),
    N.form("топик.*").noLemma("топик").message("топик unknown"),
    N.form("максимум").beforeHead().noDependents().withHeadRelation("nmod").message("максимум на 2 - 3 дня"),
    N.lemma("кис").noLemma("киса").and(capitalizedMiddle).message("strange Кис"),
    N.formCaseSensitive("Ник(а|и|е|у|ой|ою|ами?|ах)?").noPos("NN:Name:Fem.*").message("no lemma Ника"),
    N.form("экспонент([аые]|ами?|ах|ой)?").noLemma("экспонента").message("no lemma экспонента")
  );
}
