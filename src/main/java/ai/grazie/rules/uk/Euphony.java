/*
 * Builds a single pattern rule for Ukrainian euphony. It proposes у/в, і/й, з/із/зі and the verb
 * endings -ся/-сь depending on the letters that end the previous word and begin the next one. Four
 * private builders each return a NodePattern whose branches attach a message and a NodeCorrector,
 * and rule() ORs them together and drops matches inside quotes. The shared static patterns
 * describe neighbour conditions such as directly before or after a vowel, consonant or iotated
 * letter. Most branches also require that the swapped spelling, built by tagWithXStart or
 * tagWithXEnd, gets some part-of-speech tag.
 */
package ai.grazie.rules.uk;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.Tree;

/**
 * Holds only static members; the package-visible rule() is the one entry point.
 */
class Euphony {

    /**
     * Lowercase vowel letters without the iotated ones; used for the last letter of a preceding
     * word (afterVow) and the first letter of a following one (beforeVow).
     */
    private static final String vowel = "[іуеаои]";
    /**
     * Package-visible so other rules in the package can share it; it contains й, so a word ending
     * in й counts as consonant-final.
     */
    static final String consonant = "[йцкнгґшщзхфвпрлджчсмтб]";
    /**
     * Iotated letters: a standalone "й" is not proposed before a word starting with one of them,
     * and after a word ending in one of them "й" becomes "і".
     */
    static final String joted = "[їйєяю]";
    /**
     * Letters after or before which "з" is expanded to "із" or "зі".
     */
    private static final String sibilantPlus = "[зсцчшщж]";
    /**
     * Word onsets before which "у" is kept rather than changed to "в"; for example "у Львові"
     * stays because the next word starts with "льв".
     */
    private static final String afterU = "(в|ф|льв|зв|св|дв|тв|гв|хв)";
    /**
     * Lemmas starting with "в" plus a consonant that are excluded from the в→у change, so
     * "вважати" is not turned into "уважати".
     */
    private static final String vvExceptions = "(вважати(ся)?|ввійти|вві|ввічлив.*|ввісьмох)";
    /**
     * Marks treated as a pause before the next word.
     */
    private static final String punctuation = "[,;:…()–—]";
    /**
     * Forms starting with a digit; "із"/"зі" directly before such a form is not shortened to "з".
     */
    private static final String numbers = "[0-9].*";
    /**
     * Lemmas excluded from the в→у change, and also words after "з" that do not block the з/із/зі
     * check.
     */
    private static final String vWord = "(вплив|впливовий|вдача|вклад|вправа|вступ|вхід|входити|враження|вроки|вник.*)";
    /**
     * Lemmas excluded from the у→в change.
     */
    private static final String uWord = "(Удовиченко|удача|уклад|управа|уступ|ухід|умова|установа|участь|уходити|урок|уник.*)";
    /**
     * Abbreviations whose form starts with none of the listed capitals; a standalone "у" before
     * one is treated like "у" before a vowel.
     */
    private static final NodePattern vowAbbr = NodePattern.N.pos(".*:abbr.*").noForm("[БВГҐДЄЖЗЇЙКПТХЦЧШЩЮЯЛМНРСФ].*");
    /**
     * Abbreviations starting with Л, М, Н, Р, С or Ф; they do not count as consonant-initial when
     * a standalone "в" would otherwise be changed to "у".
     */
    private static final NodePattern conVowAbbr = NodePattern.N.pos(".*:abbr.*").form("[ЛМНРСФ].*");
    /**
     * The preceding vowel-final word is added to the report as hover context only.
     */
    private static final NodePattern afterVow = NodePattern.N.directlyAfter(NodePattern.N.form(".*" + vowel).includeIntoReport(ReportingKind.Hover));
    private static final NodePattern beforeVow = NodePattern.N.directlyBefore(NodePattern.N.form(vowel + ".*"));
    private static final NodePattern beforeCons = NodePattern.N.directlyBefore(NodePattern.N.form(consonant + ".*").includeIntoReport(ReportingKind.Hover));
    /**
     * Unlike beforeCons, this adds the following word to the report itself.
     */
    private static final NodePattern beforeJWord = NodePattern.N.directlyBefore(NodePattern.N.form(joted + ".*").includeIntoReport());
    /**
     * Reflexive infinitive attached by ccomp or xcomp to a reflexive verb; compHead is the
     * converse. Together they detect a compound predicate such as "намагавсь зупинитись".
     */
    private static final NodePattern compInf = NodePattern.N.pos("verb:rev.*inf").withHead("[cx]comp", NodePattern.N.pos("verb:rev.*"));
    private static final NodePattern compHead = NodePattern.N.pos("verb:rev.*").withDependent("[cx]comp", NodePattern.N.pos("verb:rev.*inf"));

    /**
     * A coordinating conjunction whose head is a non-interjection conjunct; in this position "та"
     * is offered as an alternative.
     */
    private static final NodePattern cConj = NodePattern.N.withHead("cc", NodePattern.N.noPos("intj").withHeadRelation("conj"));
    private static final String SJASJ_MSG = "У складеному дієслівному присудку одне з дієслів має суфікс «-ся», а інше — «-сь»";


    /**
     * Like afterVow but also accepts iotated final letters; used only in the в→у branch for onsets
     * such as "вв" or "вф".
     */
    private static final NodePattern afterVowOrJot = NodePattern.N.directlyAfter(NodePattern.N.form(".*[іуеаоиїєяю]"));
    private static final String IZ_ZI_MSG = "Для милозвучності краще вживати «із» або «зі», якщо буквосполучення наступного слова має початкові «з», «с», «ш», «шч» та інші свистячі та шиплячі звуки";

    private static final String J_MSG = "Для милозвучності краще вживати «й» між буквами на позначення голосних та між буквами, що передають голосний і приголосний";

    private static final String U_DV_MSG = "Для милозвучності краще вживати «у» перед наступними «в», «ф», «льв», «зв», «св», «дв», «тв», «гв», «хв» і подібне";

    private static final String CON_U_CON_MSG = "Для милозвучності краще вживати «у» між буквами, що позначають приголосні";

    /**
     * The four builders are alternatives, so any one match reports. The з example lists two
     * corrections because z_iz_zi offers both "із" and "зі" before a sibilant followed by a
     * consonant.
     */
    static Rule.PatternRule rule() {
     return new Rule.PatternRule("Style.EUPHONY", "Милозвучність", "Позиції вживання сполучників і часток І, Й, прийменників У та В та І, Й, У та В на початку слів.",
         "http://newpravopys.mova.info/pravopys.aspx?SectionID=2865",
         NodePattern.or(u_vs_v(), i_vs_j(), z_iz_zi(), sj_sja()).andNot(CommonPatterns.insideQuotes),
         new Example("<b>Вона іде</b>.",  J_MSG, "<b>Вона йде</b>."),
         new Example("Він <b>жив в Львові</b>.",  CON_U_CON_MSG, "Він <b>жив у Львові</b>."),
         new Example("Устав разом <b>з сходом</b> сонця.", IZ_ZI_MSG, "Устав разом <b>із сходом</b> сонця.", "Устав разом <b>зі сходом</b> сонця."),
         new Example("Він <b>намагавсь</b><i> зупинитись</i>.", SJASJ_MSG, "Він <b>намагався</b><i> зупинитись</i>."));
    }


    /**
     * The first branch works after a vowel-final word. A standalone "і" becomes "й", unless it is
     * the last word, stands before an iotated word, punctuation or a capitalized mid-sentence
     * word, or directly follows its own first conjunct when that conjunct is a non-verb,
     * non-proper root or an amod of the root. A word starting with "і" also becomes "й". The
     * second branch turns "й" back into "і" after a consonant, a pause or at sentence start, when
     * the "й" is before a consonant. The third turns "й" into "і" after an iotated ending.
     */
    private static NodePattern i_vs_j() {
        // Example: in "мама і тато" the "і" follows "а" and precedes "т", so "й" is proposed.
        // Because it is a cConj not followed by "у…", "та" is also offered with its own message.
        // In "Вона іде", "іде" becomes "йде" only because "йде" gets a tag. In "брат й сестра",
        // "й" follows "т" and precedes "с", so "і" is proposed.
        NodePattern iToJ = NodePattern.or(
                afterVow.andOr(NodePattern.N.form("і").andNot(CommonPatterns.lastWord)
                                .and(CommonPatterns.reportWithNext)
                                .andNot(beforeJWord)
                                .andNot(NodePattern.N.directlyBefore(NodePattern.N.form(punctuation)))
                                .andNot(NodePattern.N.directlyBefore(CommonPatterns.capitalizedMiddle))//Ненавис і Іродіаду
                                .andNot(
                                        NodePattern.N.directlyAfter(NodePattern.N.markAs("First")).withHead("cc",
                                                                NodePattern.N.noPos("intj").withHead("conj",
                                                                        NodePattern.N.alreadyMarkedAs("First").andOr(
                                                                                NodePattern.ROOT,
                                                                                NodePattern.N.withHead("amod", NodePattern.ROOT)
                                                                        ).noPos("verb.*|.*:prop:.*")
                                                                ))
                                )
                        .correct(NodeCorrector.replace("й"))
                        .andOr(
                        cConj.andNot(NodePattern.N.directlyBefore(NodePattern.N.form("у.*")))
                             .correct(NodeCorrector.replace("та"))
                             .message("Для милозвучності краще вживати «й» або «та» між буквами на позначення голосних та між буквами, що передають голосний і приголосний"),
                NodePattern.not(cConj.andNot(NodePattern.N.directlyBefore(NodePattern.N.form("у.*")))).message(J_MSG)
                        ),

                NodePattern.N.form("і..*").andNot(CommonPatterns.capitalizedMiddle).and(node -> tagWithXStart(node, "й").hasPos(".*")).and(node -> !tagWithXStart(node, "й").hasPos(".*:arch"))
                        .andNot(NodePattern.N.directlyAfter(NodePattern.N.form("і|та|у")))
                        .andNot(NodePattern.N.directlyAfter(CommonPatterns.capitalizedMiddle))
                        .correct(NodeCorrector.regexReplace("і(.*)", "й$1")).reportEverythingTouched()
                        .message(J_MSG)),

                NodePattern.N.form("й.*").noLemma("він|воно").andNot(CommonPatterns.capitalizedMiddle).includeIntoReport().and(node -> tagWithXStart(node, "і").hasPos(".*")).andOr(
                NodePattern.or(
                        NodePattern.N.directlyAfter(NodePattern.or(
                                NodePattern.N.form(".*" + consonant + "[ь']?").and(CommonPatterns.reportWithPrevWord).message("Для милозвучності краще вживати «і» між буквами на позначення приголосних"),
                NodePattern.N.form("[,;:…()–—]").message("Для милозвучності краще вживати «і» після паузи")
                      )), CommonPatterns.firstWord.andNot(CommonPatterns.lastWord)
                                .andOptionally(NodePattern.N.form("й").and((node, match) -> match.withReportedRange(node.startOffset(), node.startOffset()+2, node.tree())))
                                .message("Для милозвучності краще вживати «і» на початку речення")
                    ).andOr(
                beforeCons.form("й"),
                            NodePattern.N.form("й" + consonant + ".*")
                    ),
                            NodePattern.N.form("й").and(beforeJWord).message("Для милозвучності краще вживати «і» перед словом, на початку якого стоять букви «й», «є», «ї», «ю», «я»")
                    ).correct(NodeCorrector.regexReplace("й(.*)", "і$1"))
                    , NodePattern.N.form("й").directlyAfter(NodePattern.N.form(".*" + joted)).correct(NodeCorrector.replace("і")).reportEverythingTouched().andOr(
                                NodePattern.not(cConj).message("Після букв й, я, ю, є, ї краще вживати сполучник «і»"),
                                cConj.correct(NodeCorrector.replace("та")).message("Після букв й, я, ю, є, ї вживаємо єднальні сполучники «і» або «та»")
                        )
                );

        return iToJ;
    }

    /**
     * The first branch turns у into в for words starting with "у" outside uWord whose в-variant is
     * taggable. This happens before a vowel or a vowel abbreviation, for у+vowel words at sentence
     * start or after a vowel, or after a vowel before a consonant. The last case excludes afterU
     * onsets, iotated letters, two-consonant clusters and numerals like XX or XXI. The second
     * branch turns в into у for words outside vWord. This happens after a pause or a
     * consonant-final non-abbreviation word, at sentence start, before afterU onsets, or for
     * в+afterU words unless they follow a vowel and are verbs, adjectives, adverbs or
     * prepositions.
     */
    private static NodePattern u_vs_v() {
        // Example: "вона у місті" ends in "а", and "місті" starts with a single consonant, so "в
        // місті" is proposed. "вона у школі" is kept because "шк" is a consonant cluster. For "жив
        // в Львові", "жив" ends in a consonant and "Львові" starts with a consonant, so "у Львові"
        // is proposed.
        NodePattern uToV = NodePattern.or(
                NodePattern.N.form("у.*").noLemma(uWord)
                        .andNot(CommonPatterns.capitalizedMiddle).and(node -> tagWithXStart(node, "в").hasPos(".*"))
                        .andOr(
                NodePattern.N.form("у").directlyBefore(NodePattern.or(NodePattern.N.form(vowel + ".*"), vowAbbr)).message("Для милозвучності краще вживати «в» перед буквою, що позначає голосний"),
                NodePattern.N.form("у" + vowel + ".*").andOr(
                CommonPatterns.firstWord.message("Для милозвучності краще вживати «в-» на початку речення перед буквою, що позначає голосний"),
                afterVow.message("Для милозвучності краще вживати «в-» між буквами на позначення голосних")
                ),
                        afterVow.andOr(
                                beforeCons.form("у"),
                                NodePattern.N.form("у" + consonant + ".*")
                        )
                        .andNot(NodePattern.or(
                                NodePattern.N.form("у(" + afterU + "|" + joted + "|" + consonant + consonant + ").*"),
                                NodePattern.N.form("у").directlyBefore(NodePattern.or(
                                        NodePattern.N.form("(" + afterU + "|" + joted + "|" + consonant + consonant + ").*"),
                                        NodePattern.N.formCaseSensitive("XX[VI]*")
                                ))
                        )).message("Для милозвучності краще вживати «в» після букви на позначення голосного перед приголосним (крім «в», «ф», «льв», «зв», «св», «дв», «тв», «гв», «хв»)")
        ).correct(NodeCorrector.regexReplace("у(.*)", "в$1"))
        , NodePattern.N.form("в.*").noLemma(vWord).andNot(CommonPatterns.capitalizedMiddle).and(node -> tagWithXStart(node, "у").hasPos(".*")).andOr(
                NodePattern.or(
                NodePattern.N.form("в").directlyBefore(NodePattern.N.form(consonant + ".*").andNot(conVowAbbr)),
                NodePattern.N.form("в[ь']?" + consonant + ".*").noLemma(vvExceptions)
        ).andOr(
                NodePattern.N.directlyAfter(NodePattern.or(
                        NodePattern.N.form("[,;:…()–—]").andNot(NodePattern.N.inFormSequence(1, "р", ".")).message("Для милозвучності краще вживати «у» після паузи перед буквою на позначення приголосного"),
                NodePattern.N.form(".*[йцкнгґшщзхфвпрлджчсмтб][ь']?").noPos(".*:abbr.*").message("Для милозвучності краще вживати «у» між буквами, що позначають приголосні")
        ).and(CommonPatterns.reportWithPrevWord)),
                        CommonPatterns.firstWord.message("Для милозвучності краще вживати «у» на початку речення перед буквою на позначення приголосного")
                ),
              NodePattern.N.form("в").directlyBefore(
                      NodePattern.or(NodePattern.N.form("(в|ф|льв|зв|св|дв|тв|гв|хв).*").noLemma(vvExceptions).andNot(conVowAbbr),
                      NodePattern.N.formCaseSensitive("XX[VI]*")))
                    .message("Для милозвучності краще вживати «у» перед наступними «в», «ф», «льв», «зв», «св», «дв», «тв», «гв», «хв» і подібне"),
                        NodePattern.N.form("в(в|ф|льв|зв|св|дв|тв|гв|хв).*").andOr(
                                afterVowOrJot.noPos("(verb|adj|adv|prep).*"),
                                NodePattern.not(afterVowOrJot)
                        ).message("Для милозвучності краще вживати «у» перед наступними «в», «ф», «льв», «зв», «св», «дв», «тв», «гв», «хв» і подібне")
        ).correct(NodeCorrector.regexReplace("в(.*)", "у$1"))
        ).reportEverythingTouched();

        return uToV;
    }

    /**
     * "з" is skipped before a в-word outside vWord, leaving that pair to u_vs_v. Otherwise it
     * becomes "зі" before "льв", "із" or "зі" before a sibilant plus consonant, and "із" before a
     * sibilant onset or after a sibilant-final word. "із", "зі" and "зо" become "з" before a
     * vowel, at sentence start, or between a vowel and a consonant. These cases are excluded
     * before a sibilant, a two-consonant onset or a number.
     */
    private static NodePattern z_iz_zi() {
        // Example: in "з сходом", "с" is a sibilant followed by "х", so both "із сходом" and "зі
        // сходом" are proposed. In "пішла із ним", "а" precedes and "н" plus a vowel follows, so
        // "з ним" is proposed.
        return NodePattern.or(
                NodePattern.N.form("з"
                ).andNot(
                        NodePattern.N.directlyBefore(
                                NodePattern.N.form("в.*").noLemma(vWord).andNot(CommonPatterns.capitalizedMiddle))
                ).andOr(
                        NodePattern.N.directlyBefore(NodePattern.N.form("льв.*")).correct(NodeCorrector.regexReplace("з", "зі")).message("Для милозвучності краще вживати «зі» перед буквосполученням «льв»"),
                NodePattern.N.directlyBefore(NodePattern.N.form(sibilantPlus + "[ь']?" + consonant + ".*")).correct(NodeCorrector.regexReplace("з", "із")).correct(NodeCorrector.regexReplace("з", "зі")).message(IZ_ZI_MSG),
                        NodePattern.N.andOr(
                                NodePattern.N.directlyBefore(NodePattern.or(NodePattern.N.form(sibilantPlus + ".*"), NodePattern.N.form(
                                        "(([йцкнгґшщзхфвпрлджчсмтб][ь']?)+)?" + sibilantPlus + ".*").noPos(".*:abbr.*"))),
                NodePattern.N.andNot(beforeVow).directlyAfter(NodePattern.or(NodePattern.N.form(".*" + sibilantPlus), NodePattern.N.form(".*" + sibilantPlus + "[ь']?([йцкнгґшщзхфвпрлджчсмтб]+)?[ь']?")).and(CommonPatterns.reportWithPrevWord))).correct(
                                        NodeCorrector.regexReplace("з", "із")
                                ).message("Для милозвучності краще вживати «із» перед буквами, що позначають свистячі та шиплячі звуки та між буквосполученнями")
                ),
                NodePattern.N.form("із|зі|зо").andNot(
                        NodePattern.N.directlyBefore(
                                NodePattern.or(
                                        NodePattern.N.form(sibilantPlus + ".*"),
                                        NodePattern.N.form(consonant + "[ь']?" + consonant + ".*"),
                                        NodePattern.N.form(numbers)
                                )
                        )
                ).andOr(
                        beforeVow.message("Для милозвучності краще вживати «з» перед буквою, що позначає голосний"),
                            CommonPatterns.firstWord.andNot(CommonPatterns.lastWord).message("Для милозвучності краще вживати «з» на початку речення перед буквою, що позначає приголосний (крім свистячих та шиплячих)"),
                                    NodePattern.N.directlyAfter(NodePattern.N.form(".*(" + vowel + "|[їєяю])"))
                                            .and(beforeCons)
                                            .message("Для милозвучності краще вживати «з» між двома буквами, перша з яких позначає голосний, а друга — приголосний")
        ).correct(NodeCorrector.replace("з"))
        ).reportEverythingTouched();
    }

    /**
     * A reflexive verb is skipped when the next word already matches one of the other three
     * patterns. An "-ся" form becomes "-сь" before a vowel outside a compound predicate, or when
     * it is the infinitive of one. An "-сь" form, other than "колись", becomes "-ся" before a
     * consonant outside a compound predicate, or when it is the head verb of one. Each direction
     * needs the respelled form to be taggable.
     */
    private static NodePattern sj_sja() {
        // Example: in "намагавсь зупинитись", "намагавсь" is compHead, so "намагався" is proposed.
        // The other three builders are called again here, so new pattern instances are built for
        // this check.
        return NodePattern.N.pos("verb:rev.*").andNot(NodePattern.N.directlyBefore(z_iz_zi()))
                .andNot(NodePattern.N.directlyBefore(u_vs_v()))
                .andNot(NodePattern.N.directlyBefore(i_vs_j())).andOr(
        NodePattern.N.form(".*ся").includeIntoReport().and(node -> tagWithXEnd(node, "ь").hasPos(".*")).andOr(
                beforeVow.andNot(compHead).andNot(compInf).message("Щоб уникнути збігу букв, що передають голосні, краще вживати «-сь»"),
                compInf.message(SJASJ_MSG)
        ).correct(NodeCorrector.regexReplace("(.*)ся", "$1сь")).reportEverythingTouched(ReportingKind.Hover),
                NodePattern.N.form(".*сь").noForm("колись").includeIntoReport().and(node -> tagWithXEnd(node, "я").hasPos(".*")).andOr(
                        beforeCons.andNot(compInf).andNot(compHead).message("Щоб уникнути збігу букв, що позначають важкі для вимови приголосні звуки, краще вживати «-ся»"),
                compHead.message(SJASJ_MSG)
                ).correct(NodeCorrector.regexReplace("(.*)сь", "$1ся")).reportEverythingTouched(ReportingKind.Hover)
        );
    }

    // Tags the word with its first letter replaced by the given one
    private static Tree.Token tagWithXStart(Node node, String start) {
        // The form must be non-empty because its first character is cut off. Example: "іде" with
        // "й" is tagged as "йде".
        return node.tree().treeSupport().tagToken(start + node.lowForm().substring(1));
    }

    // Tags the word with its last letter replaced by the given one
    private static Tree.Token tagWithXEnd(Node node, String end) {
        // The cut length comes from form() while the text comes from lowForm(). Example:
        // "намагавсь" with "я" gives "намагався", and "зупинитися" with "ь" gives "зупинитись".
        return node.tree().treeSupport().tagToken(node.lowForm().substring(0, node.form().length()-1) + end);
    }
}
