package ai.grazie.rules.ru;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.ReportingKind;

class PunctuationRules {
    /**
     * The "Kak" mark lets later checks inspect the «как» token itself, for example whether «и»
     * directly follows it. Only a «как» placed before its head qualifies.
     */
    private static final NodePattern withKakMark = NodePattern.N.withDependent("case|mark|cc",
            NodePattern.N.form("как").beforeHead().markAs("Kak")
    );
    /**
     * Matches the first part of the double conjunction «как …, так и …».
     */
    private static final NodePattern kakTakI = withKakMark.afterHead().pos("NN.*").withHead(
            "obl|advcl", NodePattern.N.pos("VB.*")
    ).withDependent(
            "conj", NodePattern.N.withDependent("cc",
                NodePattern.N.inFormSequence(0, "так", "и")
            )
    );

    /**
     * This is used with andNot on the «такой как» checks. They stay silent when the node's next
     * sibling starts a coordinated part with its own conjunction, and the node's phrase ends
     * inside a conj placed between the node and that conjunction.
     */
    private static final NodePattern conjAmbiguityAtEnd = NodePattern.N
            .markAs("Head").withNextSibling(
                    NodePattern.N.withHeadRelation("conj").withDependent("cc", NodePattern.N.markAs("CC"))
            ).withPhraseEnd(NodePattern.N.inPhrase(
                    NodePattern.N.between("Head", "CC").withHeadRelation("conj")
            ));

    /**
     * Removes the commas around the phrase of the matched node.
     */
    static final NodePattern removeSurroundingCommas = NodePattern.custom((node, match) ->
            removeCommas(match, surroundingPhraseStart(node), node.phraseEnd()));

    /**
     * Hyphens with spaces around them become spaced dashes, except a hyphen between two Latin
     * tokens or one matching compHyphen. The example turns «тире - это» into «тире — это».
     */
    static Rule.PatternRule hyphenToDashRule() {
        return new Rule.PatternRule(
                "Typography.HYPHEN_TO_DASH", "Дефис вместо тире",
                "Для разделения членов предложения используется тире.",
                "https://russkiiyazyk.ru/punktuatsiya/defis-tire.html",
                () -> CommonPatterns.dashLikeHyphens.andOr(NodePattern.N.spaceAround()
                    .andNot(compHyphen)
                    .andNot(NodePattern.N.directlyAfter(CommonPatterns.latin).directlyBefore(CommonPatterns.latin))
                    .and(toSpacedDash("HyphenToDash"))
                    .message("Используйте тире между членами предложения"),
                separatesRange.and(toDashInRange)
                ),
                new Example("Дефис и <b>тире - это</b> разные знаки.",
                        "Дефис и <b>тире — это</b> разные знаки."
                )
        ).honorCrazyParses().coveringLTRules("TIRE", "RU_DASH_RULE", "COMMA_DEFIS");
    }

    /**
     * These alternatives cover «как» phrases: some need commas added, some need commas removed,
     * and some need a comma replaced by a dash.
     */
    private static NodePattern kakPunctuation() {
        // The "Such" mark must be set before kakInSuch is tried, because kakInSuch looks it up
        // with alreadyMarkedAs. It also fills "$Such" in the messages below, so it must stay on
        // the «такой» node.
        var such = NodePattern.N.lemma("такой").withHeadRelation("det|root").markAs("Such");
        var kakInSuch = NodePattern.N.form("как").withHead(
                        "case|mark",
                        NodePattern.N.withHead("advcl|obl", NodePattern.N.alreadyMarkedAs("Such")));

        // The empty replacement drops the comma and " —" turns it into a dash, matching the
        // message that a dash may stress the predicate. The report is widened to the next token
        // and to the node before the comma.
        var subjKakPredComma = CommonPatterns.comma.correct(NodeCorrector.replace("", " —"))
                .and(CommonPatterns.reportWithNext).directlyAfter(NodePattern.N.includeIntoReport());
        // In the «все, как на подбор» branch the sequence is matched at index 4, on «подбор». So
        // neighbor(-3) is the comma at index 1, and removeCommas works on the span from that comma
        // to «подбор».
        return NodePattern.or(
                NodePattern.N.inFormSequence(4, "все", ",", "как", "на", "подбор")
                        .and((node, match1) -> removeCommas(match1, node.neighbor(-3), node))
                        .message("Фразеологизм «все как на подбор» запятыми не выделяется"),

                NodePattern.N.pos("NN.*").and(withKakMark).andOr(
                        NodePattern.N.afterHead().withHead(
                                "nmod|acl", NodePattern.N.pos("NN.*").withDependent(
                                "det", NodePattern.N.lemma("такой").markAs("Det"))
                        ).and(
                                sameMsgSurround("Обороты с союзом «как» после указательного слова «такой» выделяются запятыми")
                        ).reportRangeTo("Det", ReportingKind.Hover),

                        NodePattern.N.afterHead().withHeadRelation("acl")
                                .and(NodePattern.markedNodeMatches("Kak", NodePattern.N.directlyBefore(
                                        NodePattern.N.form("и"))))
                                .and(sameMsgSurround("Обороты, вводимые «как и», выделяются запятыми")),
                        NodePattern.N.markAs("Acl").withHead("acl", NodePattern.ROOT.pos("P?NN.*")
                                        .noDependents(NodePattern.N.afterHead().before("Acl"))
                                ).withPhraseStart(subjKakPredComma)
                                .message("Запятая между подлежащим и сказуемым не нужна; для акцентирования сказуемого можно использовать тире"),
                        NodePattern.ROOT.withDependent(
                                "nsubj", NodePattern.N.pos("P?NN.*").beforeHead()
                        ).and(
                                NodePattern.markedNodeMatches("Kak", NodePattern.N.directlyAfter(subjKakPredComma))
                        ).message("Запятая между подлежащим и сказуемым не нужна; для акцентирования сказуемого можно использовать тире")
                )
                , qualityKak.and(removeSurroundingCommas)
                        .message("Обороты с союзом «как» в значении «в качестве» не выделяются запятыми"),
                // как ..., так и ...
                kakTakI.and(removeSurroundingCommas)
                        .message("Запятые вокруг выражения «как …, так и …» не ставятся")
                ,
                such.andOr(
                        NodePattern.N.directlyBefore(kakInSuch).noDependents("nsubj.*|csubj.*")
                                .and(sameMsgSurround("Уточняющие обороты со сложным союзом «такой как» выделяются запятыми")),
                        NodePattern.N.includeIntoReport()
                                .directlyAfter(CommonPatterns.comma)
                                .and(
                                        CommonPatterns.beforeSkipping(
                                                NodePattern.N.form("же")
                                                , CommonPatterns.comma.includeIntoReport().directlyBefore(kakInSuch.includeIntoReport()).correct(NodeCorrector.replace(""))
                                                        .message("Лишняя запятая внутри сложного союза «$Such как»?")
                                        )
                                )
                        , NodePattern.N.includeIntoReport()
                                .directlyAfter(NodePattern.N.form("не"))
                                .and(CommonPatterns.beforeSkipping(
                                        NodePattern.N.form("же")
                                        , kakInSuch.includeIntoReport().correct(NodeCorrector.insertAfterPrevious(","))
                                                .message("При отрицании запятая ставится внутри оборота «$Such как»")
                                ))
                ).andNot(conjAmbiguityAtEnd)
                ,
                modifiedKak.directlyAfter(unmandatedComma.correct(NodeCorrector.replace("")))
                        .reportRangeTo("Prev")
                        .and((node, match) -> {
                            // "Prev" is the node the report range was extended to, so it must be
                            // marked by the time this runs.
                            var prev = match.getMarkedNode("Prev").lowForm();
                            // When the marked word is «точь», the message names the whole
                            // expression «точь-в-точь» rather than that first piece.
                            if (prev.equals("точь")) {
                                prev = "точь-в-точь";
                            }
                            return match.withMessage("В сравнительных оборотах с «" + prev + " как» запятая не нужна");
                        }),
                kakIdiom.withHead(
                        "obl|advcl",
                        NodePattern.or(NodePattern.N.inFormSequence(0, ".*", ",", "как"), NodePattern.N.withDependent("obj", NodePattern.N.withPhraseEnd(
                        NodePattern.N.inFormSequence(0, ".*", ",", "как")))))
                        .and(removeSurroundingCommas)
                        .message("Фразеологизмы с «как» запятыми не выделяются")

        );
    }

    /**
     * The same text fills all three message arguments, so every correction from the surrounding
     * reads alike.
     */
    private static NodePattern sameMsgSurround(String msg) {
        return NodePattern.custom((acl, match) -> surroundWithCommas(
                match, surroundingPhraseStart(acl), acl.phraseEnd(),
                false, msg, msg, msg));
    }
}
