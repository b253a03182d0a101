/*
 * Russian spelling rules for words that should be hyphenated, merged or split apart are collected
 * into one NodePattern that pattern() returns. Each branch matches tokens in a parsed Tree by
 * form, lemma, part-of-speech tag and dependency relation. It then attaches a message and a
 * corrector: a hyphen in a gap, a merge of neighbouring tokens, or a replacement. Shared static
 * patterns such as addHyphenAfter, concatWithPrev and beforeGenitive are reused across branches,
 * and private factory methods build the longer branches. Nodes marked with markAs inside a chain
 * are read by later steps of the same chain and by "$Name" placeholders in messages.
 */
package ai.grazie.rules.ru;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.common.PhraseCommaChange;
import ai.grazie.rules.common.Valence;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;
import ai.grazie.rules.tree.ReportingKind;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.Tree;

import java.util.List;
import java.util.Objects;

/**
 * All members are static, so the class is never instantiated, and callers use only pattern() and
 * the package-visible patterns.
 */
class ParticleSeparation {

	/**
	 * Question words that become indefinite pronouns with a particle. The koe rules and the
	 * indefinite-pronoun branch both need the particle to sit next to one of these lemmas.
	 */
	static final NodePattern interrogativePronoun = NodePattern.N.lemma(
			"кто|что|какой|как|сколько|чей|где|куда|откуда|зачем|почему|отчего|когда");

	/**
	 * The regex "бы?" covers both "б" and "бы", and "же?" covers both "ж" and "же". These
	 * particles are written without a hyphen, so the "ка" and "таки" rules skip them as hosts.
	 */
	private final static NodePattern noHyphenParticle =
			NodePattern.N.form("бы?|же?|ли|ль|ведь|вот|мол|даже|дескать|вон|будто");

	/**
	 * Prepositions, conjunctions, interjections and untagged tokens never count as a sentence root
	 * that would take "-таки".
	 */
	private final static NodePattern posNoTaki = NodePattern.or(NodePattern.N.pos("PREP|CONJ|INTERJECTION"), NodePattern.N.noPos());

	/**
	 * A host for "-таки" is either a verb, adverb or participle-like tag, or the sentence root or
	 * a parataxis child, reached by skipping conjunction links upward. Lemmas "весь", "что" and
	 * "то" are excluded except for the forms "все" and "всё", so "всё-таки" still qualifies. Words
	 * attached as "cc" and words that already follow a hyphen are also rejected.
	 */
	private final static NodePattern requiringHyphenTaki = NodePattern
			.or(
					NodePattern.N.pos("VB.*|ADV|D?PT.*"),
					CommonPatterns.skipConjUp(NodePattern
							.or(NodePattern.ROOT, NodePattern.N.withHead("parataxis", NodePattern.ROOT))
							.andNot(posNoTaki)
					).andNot(posNoTaki)
			)
			.andNot(NodePattern.N.lemma("весь|что|то").noForm("вс[её]"))
			.andNot(noHyphenParticle)
			.noHeadRelation("cc")
			.andNot(NodePattern.N.directlyAfter(CommonPatterns.HYPHEN_NODE));

	/**
	 * Any POS-tagged token that does not match CommonPatterns.capitalizedMiddle.
	 */
	private final static NodePattern russianWord = NodePattern.N.anyPos().andNot(CommonPatterns.capitalizedMiddle);
	/**
	 * Matches tags containing ":TRANS:" as a separate segment.
	 */
	private final static NodePattern transitive = NodePattern.N.pos(".*:TRANS:.*");

	// Replaces the gap between the node and the next one with a hyphen
	private final static NodePattern addHyphenAfter = NodePattern
			.custom((node, match) ->
					match.withCorrector(NodeCorrector.rawReplace(node.endOffset(), Objects.requireNonNull(node.nextNode()).startOffset(), "-"))
			)
			.and(CommonPatterns.reportWithNext);

	/**
	 * Masculine dative positive adjectives, plus "другому" and "всякому", are the second half of
	 * "по-" adverbs such as "по-новому".
	 */
	private final static NodePattern poDativeAdj = NodePattern.or(
			NodePattern.N.pos("ADJ:Posit:Masc:D"),
			NodePattern.N.form("другому|всякому")
	);

	// Merges the node with the previous one if the spellchecker accepts the merged word
	private final static NodePattern concatWithPrev = NodePattern.N.and((node, match) -> {
		// Only used in sequences where a previous token exists; otherwise requireNonNull throws.
		Node prev = Objects.requireNonNull(node.prevNode());
		// The lowercased halves are joined, so "Во" + "время" gives "вовремя". The merge is
		// proposed only if the spellchecker knows the joined word; otherwise null rejects the
		// match.
		String concat = prev.lowForm() + node.lowForm();
		//noinspection ConstantConditions
		if (!node.tree().treeSupport().isAcceptedBySpellchecker(concat)) {
			//noinspection ConstantConditions
			return null;
		}
		// The corrector covers prev through node, so any gap between them disappears and the
		// lowercased concatenation is inserted.
		return match.withCorrector(NodeCorrector.replaceNodes(prev, node, concat));
	});

	final static NodePattern koe = NodePattern.N.form("кое|кой");
	/**
	 * "т?ка" matches both "ка" and "тка"; "тко" and "де" are listed separately.
	 */
	final static NodePattern ka = NodePattern.N.form("т?ка|тко|де");
	final static NodePattern taki = NodePattern.N.form("таки");

	/**
	 * Matches "тому", "этому" and "сему", which follow "по" in the merged adverb check.
	 */
	private final static NodePattern tomuSemu = NodePattern.N.form("э?тому|сему");

	/**
	 * The branches are joined with NodePattern.or, and each carries its own message and corrector.
	 * The first branch targets a no-hyphen particle written after "word-", except in "вот-вот"; by
	 * default it turns the hyphen into a space.
	 */
	static NodePattern pattern() {
		return NodePattern.or(
				noHyphenParticle.includeIntoReport()
						.andNot(NodePattern.N.inFormSequence(2, "вот", "-", "вот"))
						.directlyAfter(
								NodePattern.N.inFormSequence(1, "[а-яё0-9]+", "-").noSpaceAfter().reportEverythingTouched()
										.andOr(
												NodePattern.N.directlyAfter(NodePattern.N.form("что").markAs("Что").withHead(
														transitive.withDependent("obj", NodePattern.N.after("Что")))),
												NodePattern.N.correct(NodeCorrector.replace(" "))
										)
						)
						.and((particle, match) -> {
							// The enclosing directlyAfter matched a word followed by "-", so the
							// particle's previous node is the hyphen and the one before it is the
							// word.
							Node hyphen = Objects.requireNonNull(particle.prevNode());
							Node prev = Objects.requireNonNull(hyphen.prevNode());
							// Original case is kept here, unlike concatWithPrev.
							String concat = prev.form() + particle.form();
							//noinspection ConstantConditions
							if (prev.tree().treeSupport().tagToken(concat).hasPos(".*")) {
								match = match.withCorrector(NodeCorrector.replaceNodes(prev, particle, concat));
							}
							//noinspection ConstantConditions
							return match.withMessage("Частица «" + particle.lowForm() + "» пишется без дефиса");
						}),
				NodePattern.N.form("бы").directlyAfter(NodePattern.N.form("что").withHeadRelation("mark"))
						.withHeadRelation("goeswith")
						.message("Если вы описываете цель, то «чтобы» пишется слитно")
						.and(concatWithPrev),
				RussianTreePatterns.toLiboNibud.includeIntoReport()
						.directlyAfter(interrogativePronoun.includeIntoReport())
						.noHeadRelation("obj|cc")
						.noDependents()
						.andNot(NodePattern.N.withHeadRelation("det").beforeHead())
						.andNot(
								NodePattern.N
										.form("то")
										.withHead("goeswith", NodePattern.N.withHead("nsubj", NodePattern.N.withDependent("obj")))
										.directlyBefore(NodePattern.N.pos(".*:Neut:.*"))
						)
						.andOr(
								NodePattern.N.noDependents("acl.*"),
								NodePattern.N.directlyAfter(NodePattern.N.form("что").withHeadRelation("nsubj.*|i?obj|obl"))
						)
						.and((node, match) -> {
							// Offset where the gap between the pronoun and the particle begins.
							int prevEnd = Objects.requireNonNull(node.prevNode()).endOffset();
							String form = node.form();
							// forward() is skipped by one so the particle itself is not counted.
							// If "то" or "либо" occurs again later with the same form, the gap is
							// rewritten as ": ".
							if (node.hasForm("то|либо") && node.forward().skip(1).anyMatch(n -> n.form().equals(form))) {
								match = match.withCorrector(NodeCorrector.rawReplace(prevEnd, node.startOffset(), ": "));
							}
							return match;
						})
						.and(NodePattern.N.directlyAfter(addHyphenAfter))
						.message("Частица «$_» в неопределённых местоимениях пишется через дефис"),
				koe.includeIntoReport().andOr(
						NodePattern.N
								.directlyBefore(interrogativePronoun.includeIntoReport())
								.and(addHyphenAfter)
								.message("Частица «$_» в неопределённых местоимениях пишется через дефис"),
						NodePattern.N
								.inFormSequence(	0, ".*", "-", ".*", "-", ".*")
								.and((koe, match) -> {
									// The five nodes are koe, hyphen, word, hyphen, word, as
									// guaranteed by the five-item inFormSequence anchored at index
									// 0.
									List<Node> nodes = koe.forward().limit(5).toList();
									// A preposition in the middle and a question word at the end,
									// for example "кое-у-кого", turn both hyphens into spaces,
									// giving "кое у кого".
									if (nodes.get(2).hasPos("PREP") && interrogativePronoun.matches(nodes.get(4))) {
										return match
												.withReportedNodes(nodes)
												.withCorrector(
														NodeCorrector.replace(nodes.get(1), " ")
																.join(NodeCorrector.replace(nodes.get(3), " ")))
												.withMessage("Частица «" + koe.lowForm() + "» с предлогом пишется раздельно");
									}
									// Any other hyphenated triple after "кое" is not this rule's
									// case.
									return null;
								})
				),
				NodePattern.N
						.inFormSequence(1, "так", "ка")
						.correct(NodeCorrector.replace("как"))
						.message("Опечатка в «так как»?"),
				ka
						.includeIntoReport()
						.directlyAfter(
								russianWord
										.andNot(NodePattern.PUNCT)
										.andNot(noHyphenParticle)
										.includeIntoReport()
										.and(addHyphenAfter)
						)
						.directlyBefore(NodePattern.or(russianWord, NodePattern.PUNCT.andNot(CommonPatterns.HYPHEN_NODE.noSpaceBefore())))
						.message("Частица «$_» пишется через дефис"),
				taki.includeIntoReport().andOr(
						NodePattern.N
								.directlyAfter(requiringHyphenTaki.and(addHyphenAfter))
								.andNot(CommonPatterns.lastToken)
								.message("Частица «таки» после глаголов, наречий или сказуемого пишется через дефис")
								.and((node, match) -> {
									// The report spans from the end of the host word to the end of
									// "таки", covering the gap where the hyphen belongs.
									int prevEnd = Objects.requireNonNull(node.prevNode()).endOffset();
									return match.withReportedRange(new TextRange(prevEnd, node.endOffset()), node.tree());
								}),
						NodePattern.N
								.directlyAfter(
										NodePattern.N.form("-").includeIntoReport()
												.directlyAfter(NodePattern.not(requiringHyphenTaki).includeIntoReport())
												.correct(NodeCorrector.replace(" "))
								)
								.message("Частица «таки» не после глаголов, наречий или сказуемого пишется раздельно")
				),
				takjeConfusion(),
				NodePattern.N.form("по").includeIntoReport().andOr(
						NodePattern.or(
								NodePattern.N.directlyBefore(
										poDativeAdj.and(CommonPatterns.possiblySkipUp("obl", NodePattern.N.withHead(RussianTreePatterns.clause))).noForm(".*[цс]кому")
												.includeIntoReport().markAs("Dative")
								).withHead(
										"case",
										NodePattern.N.noDependents(NodePattern.N.afterHead()).andOr(
												NodePattern.N.alreadyMarkedAs("Dative").noPos("NN.*").andNot(CommonPatterns.capitalizedMiddle),
												NodePattern.N.pos("ADV").directlyAfter("Dative")
										)
								),
								NodePattern.N.withHeadRelation("advmod").directlyBefore(poDativeAdj.markAs("Dative"))
						)
								.message("Наречие «по-$Dative» пишется через дефис")
								.and(addHyphenAfter),
						NodePattern.N
								.withNeighbor(1, NodePattern.N.form("-").includeIntoReport().correct(NodeCorrector.replace(" ")))
								.withNeighbor(2, NodePattern.N.pos("ADJ:.*:D").includeIntoReport().markAs("Dative"))
								.andOr(
										NodePattern.N
												.withHead(
														"case",
														NodePattern.N.markAs("Noun").onlyPos("NN.*").and(Case.D.posPattern).after("Dative")
												),
										NodePattern.N
												.withNeighbor(3, NodePattern.N.markAs("Noun").onlyPos("NN.*").and(Case.D.posPattern))
								)
								.and((__, match) -> {
									// The adjective and noun marked earlier in this branch are
									// expanded into their possible inflections. For example,
									// "по-дружескому совету" is flagged as needing to be written
									// separately.
									List<InflectedForm> adjForms = InflectedForm.fromPosTags(match.getMarkedNode("Dative"));
									List<InflectedForm> nounForms = InflectedForm.fromNPHead(match.getMarkedNode("Noun"));
									// Without gender agreement the adjective does not modify the
									// dative noun, so the hyphen is left alone.
									return agreeByGenderInDative(adjForms, nounForms) ? match : null;
								})
								.message("Словосочетание «по $Dative $Noun» пишется раздельно"),
						CommonPatterns.beforeSkipping(
								CommonPatterns.HYPHEN_NODE,
								tomuSemu.markAs("Tomu").noHeadRelation("det")
										.andNot(NodePattern.N.directlyBefore(CommonPatterns.comma))
										.andNot(NodePattern.N.withHead(NodePattern.N.lemma("судить")))
						)
								.message("Вы имели в виду «по$Tomu»?")
								.and((po, match) -> {
									// The corrector spans "по", the hyphen and "тому", and keeps
									// the original case of the second word, so "по-тому" becomes
									// "потому".
									Node tomu = match.getMarkedNode("Tomu");
									return match.withCorrector(NodeCorrector.replaceNodes(po, tomu, "по" + tomu.form()));
								})
				),
				NodePattern.N
						.inFormSequence(	1, "пол", "года|годика")
						.reportEverythingTouched()
						.message("Слово «пол$_» пишется слитно")
						.and(concatWithPrev),
				NodePattern.N
						.form("пол[лаеёиоуэюя].+")
						.noPos()
						.andNot(CommonPatterns.capitalizedMiddle)
						.and((node, match) -> {
							// Only untagged words match, which means "пол" plus a vowel or "л"
							// forms an unknown word as written.
							String low = node.lowForm();
							// noinspection ConstantConditions
							if (low.startsWith("полу") && node.tree().treeSupport().tagToken(low.substring(4)).hasPos("ADJ.*")) {
								return null;
							}
							// The word after "пол" is extracted: "полапельсина" leaves "апельсина"
							// and "поллимона" leaves "лимона".
							String whole = low.substring(3);
							Tree.Token taggedWhole = node.tree().treeSupport().tagToken(whole);
							// noinspection ConstantConditions
							if (taggedWhole.hasPos(".*") && !taggedWhole.hasPos("NN:(Name|Fam).*")) {
								// The message names the "л" case or the vowel case. The
								// replacement uses the lowercase form, for example "пол-лимона".
								String msg = "Частица «пол» со словами на " + (whole.startsWith("л") ? "«л»" : "гласную букву") +
										" пишется через дефис";
								return match.withMessage(msg).withCorrector(NodeCorrector.replace(node, "пол-" + whole));
							}
							return null;
						}),
				NodePattern
						.N
						.inFormSequence(	1, "ни", "же")
						.reportEverythingTouched()
						.message("Прилагательное «ниже» пишется слитно")
						.and(concatWithPrev),
				NodePattern
						.N
						.form("ниже|выше")
						.directlyBeforeHead()
						.directlyBefore(NodePattern.N
								.pos("PT:.*")
								.noHeadRelation("amod")
								.markAs("PT")
								.and(concatWithPrev))
						.message("Причастие «$_$PT» пишется слитно"),
				NodePattern
						.N
						.inFormSequence(	1, "на", "сч[её]т")
						.reportEverythingTouched()
						.directlyBefore(NodePattern.N.form("того").withDependent("acl|advcl"))
						.message("Предлог «насчёт» пишется слитно")
						.and(concatWithPrev),
				NodePattern.or(
						NodePattern.N.inFormSequence(1, "на", "кануне|против"),
						NodePattern.N.inFormSequence(1, "с|по", "верх|выше"),
						NodePattern.N.inFormSequence(1, "со", "гласно"),
						NodePattern.N.inFormSequence(1, "по", "мимо|до"),
						NodePattern.N.inFormSequence(1, "в", "доль|глубь|замен")
				)
						.andNot(CommonPatterns.capitalizedMiddle)
						.reportEverythingTouched()
						.directlyAfter(NodePattern.N.markAs("Prep"))
						.message("Слово «$Prep$_» пишется слитно")
						.and(concatWithPrev),
				NodePattern.N.inFormSequence(	1, "в", "виду")
						.reportEverythingTouched()
						.withHead(
								"fixed",
								NodePattern.N.withHead(NodePattern.N.pos(".*:R"))
						)
						.message("Предлог «ввиду» (чего-либо) пишется слитно")
						.and(concatWithPrev),
				NodePattern.N.inFormSequence(	1, "в", "праве")
						.reportEverythingTouched()
						.markAs("Праве")
						.directlyBefore(
								NodePattern.N
										.after("Праве")
										.inPhrase(
												NodePattern.or(
														RussianTreePatterns.infinitive,
														RussianTreePatterns.clause.withDependent("aux.*", RussianTreePatterns.infinitive)
												)
										)
						)
						.message("Наречие «вправе» (что-либо сделать) пишется слитно")
						.and(concatWithPrev),
				NodePattern.N.inFormSequence(1, "в", "последстви[еи]")
						.reportEverythingTouched()
						.message("Наречие «впоследствии» пишется слитно")
						.directlyAfter(NodePattern.N.markAs("Prep"))
						.correct(NodeCorrector.replaceNodes(NodePointer.marked("Prep"), NodePointer.anchor(), "впоследствии")),
				NodePattern
						.N
						.form("ввиду")
						.withHead("advmod", NodePattern.N.lemma("иметь"))
						.message("Словосочетание «иметь в виду» пишется раздельно")
						.correct(NodeCorrector.replace("в виду")),
				voVremya(),
				naUdachu(),
				naVstrechu(),
				napodobie(),
				vsledstvie(),
				NodePattern.or(
						NodePattern.N.inFormSequence(1, "на|с|в|к|до|по", "верху"),
						NodePattern.N.inFormSequence(1, "с|в|к|до|по", "низу"),
						NodePattern.N.inFormSequence(1, "с", "дуру"),
						NodePattern.N.form("ранее").markAs("Ранее").directlyAfter(NodePattern.N.form("за").withHead("case", NodePattern.N.alreadyMarkedAs("Ранее"))),
						NodePattern.N.inFormSequence(1, "по", "середине")
				)
						.reportEverythingTouched()
						.noDependents("nmod")
						.directlyAfter(NodePattern.N.markAs("Prep"))
						.message("Наречие «$Prep$_» пишется слитно")
						.and(concatWithPrev)
		);
	}

	/**
	 * This is true when some form from the first list is dative and agrees with any form of the
	 * second list. It returns false if either list is empty.
	 */
	private static boolean agreeByGenderInDative(List<InflectedForm> forms1, List<InflectedForm> forms2) {
		return forms1.stream().anyMatch(af -> af.caze == Case.D && forms2.stream().anyMatch(nf -> agreeByGender(af, nf)));
	}

	/**
	 * unify yields null on conflicting features.
	 */
	private static boolean agreeByGender(InflectedForm f1, InflectedForm f2) {
		InflectedForm unified = f1.unify(f2);
		// A unified form counts only if it fixes a gender, or if it is plural, where gender is not
		// marked.
		return unified != null && (unified.gender != null || unified.number == InflectedForm.Number.PL);
	}

	/**
	 * "на удачу" is merged only when the obl head passes RussianValences.withoutArg("наВ").
	 */
	private static NodePattern naUdachu() {
		return NodePattern.N.inFormSequence(1, "на", "удачу").reportEverythingTouched()
				.withHead("obl", RussianValences.withoutArg("наВ"))
				.message("Наречие «наудачу» пишется слитно")
				.and(concatWithPrev);
	}

	/**
	 * The first branch merges "во время" into "вовремя" when "время" has no dependents after it.
	 * It is skipped before "оно", before a genitive phrase, right after a case-governed word, and
	 * before a quotation or foreign word, so "во время урока" stays apart. The second branch
	 * splits "вовремя" when a genitive follows it.
	 */
	private static NodePattern voVremya() {
		return NodePattern.or(
				NodePattern.N.inFormSequence(1, "во", "время")
						.reportEverythingTouched()
						.markAs("Vremya")
						.andOr(
								NodePattern.N
										.directlyAfterHead()
										.withHead("fixed", NodePattern.N.withHead(NodePattern.N).noDependents(NodePattern.N.after("Vremya"))),
								NodePattern.N
										.withDependent("case", NodePattern.N.directlyBeforeHead())
										.noDependents(NodePattern.N.afterHead())
						)
						.andNot(NodePattern.N
								.directlyBefore(NodePattern.N.form("оно").afterHead()))
						.andNot(NodePattern.N.directlyBefore(NodePattern.N.inPhrase(Case.R.posPattern.after("Vremya"))))
						.andNot(NodePattern.N.directlyAfter(NodePattern.N.withHead("case", NodePattern.N.after("Vremya"))))
						.andNot(NodePattern.N.directlyBefore(NodePattern.or(RussianTreePatterns.anyQuotation, RussianTreePatterns.foreignWord)))
						.message("Наречие «вовремя» (своевременно) пишется слитно")
						.and(concatWithPrev),
				NodePattern.N.form("вовремя").directlyBefore(Case.R.posPattern)
						.message("Выражение «во время» (чего-либо) пишется раздельно")
						.correct(NodeCorrector.replace("во время")));
	}

	/**
	 * Marks the anchor and requires the next token to start a phrase with a genitive node that has
	 * no "case" dependent. That genitive node is attached as det or nmod, lies after the anchor,
	 * and is marked "Gen" for later checks.
	 */
	private static final NodePattern beforeGenitive = NodePattern
			.N.markAs("Anchor")
			.directlyBefore(
					NodePattern.N
							.inPhrase(
									Case.R.posPattern.noDependents("case").withHeadRelation("det|nmod").after("Anchor").markAs("Gen")
							)
			);

	/**
	 * "на подобие/подобии" followed by a genitive becomes "наподобие". The accusative form is
	 * checked against the "наВ" valence and the prepositional form against "наП", both through
	 * withoutArgAround.
	 */
	private static NodePattern napodobie() {
		return NodePattern
				.N
				.form("подоби.")
				.directlyAfter(NodePattern.N.form("на").markAs("Na"))
				.and(beforeGenitive)
				.andOr(
						NodePattern.N.form("подобие").withHead("nmod|obl", RussianValences.withoutArgAround("наВ")),
						NodePattern.N.form("подобии").withHead("nmod|obl", RussianValences.withoutArgAround("наП"))
				)
				.message("Предлог «наподобие» пишется слитно")
				.correct(NodeCorrector.replaceNodes(NodePointer.marked("Na"), NodePointer.anchor(), "наподобие"));
	}

	/**
	 * The same shape as napodobie applies to "в следствие/следствии". It excludes "в следствии"
	 * before genitive lemmas "теорема", "гипотеза" and "лемма".
	 */
	private static NodePattern vsledstvie() {
		return NodePattern
				.N
				.form("следстви.")
				.directlyAfter(NodePattern.N.form("в").markAs("V"))
				.and(beforeGenitive)
				.andOr(
						NodePattern.N.form("следствие").withHead("nmod|obl", RussianValences.withoutArgAround("вВ")),
						NodePattern
								.N
								.form("следствии")
								.withHead("nmod|obl", RussianValences.withoutArgAround("вП"))
								.andNot(NodePattern.markedNodeMatches(
										"Gen",
										NodePattern.N.lemma("теорема|гипотеза|лемма")
								))
				)
				.message("Предлог «вследствие» пишется слитно")
				.correct(NodeCorrector.replaceNodes(NodePointer.marked("V"), NodePointer.anchor(), "вследствие"));
	}

	/**
	 * The dative argument may also be "друг другу", matched at "друг". When the iobj hangs on the
	 * obl head instead, lemma "один" is excluded.
	 */
	private static NodePattern naVstrechu() {
		NodePattern arg = NodePattern.or(
				Case.D.posPattern,
				NodePattern.N.inFormSequence(0, "друг", "другу")
		);
		return NodePattern
				.N
				.inFormSequence(1, "на", "встречу")
				.reportEverythingTouched()
				.andOr(
						NodePattern.N.withDependent("iobj", arg),
						NodePattern.N.withHead("obl", NodePattern.N.withDependent("iobj", arg.noLemma("один")))
				)
				.message("Предлог «навстречу» пишется слитно")
				.and(concatWithPrev);
	}

	/**
	 * Combines three rules. Commas around "также" are removed, or "также" is split into "так же"
	 * in comparisons. "а так же" is merged. "тоже" is split into "то же".
	 */
	private static NodePattern takjeConfusion() {
		NodePattern takjeTogether = NodePattern
				.N
				.includeIntoReport()
				.form("также")
				.markAs("Takje")
				.andOr(
						CommonPatterns.phraseEndsWithComma.withNextSibling(
								NodePattern
										.N
										.withHeadRelation("obl")
										.withPhraseEnd(CommonPatterns.comma.markAs("Comma2"))
										.and((p, match) -> {
											// The result is null when the commas cannot be removed
											// under PunctuationRules.unmandatedComma, and then the
											// match is dropped.
											PhraseCommaChange change = PhraseCommaChange.removeSurroundingCommas(
													p.phraseStart(), p.phraseEnd(), PunctuationRules.unmandatedComma
											);
											return change == null ? null : match.withCorrector(change.correct());
										})
						)
								.reportRangeTo("Comma2", ReportingKind.Hover)
								.message("Слово «также» — не вводное, запятыми не выделяется"),
						NodePattern.or(
								NodePattern.N.directlyBefore(
										NodePattern.or(
												NodePattern.N.form("[.?!]"),
												NodePattern.N
														.form("как")
														.andNot(NodePattern.N.withHead("advmod", NodePattern.N.withHead("conj", NodePattern.N.withDependent("advmod", NodePattern.N.form("как")))))
														.andNot(NodePattern.N.directlyBefore(CommonPatterns.noSpaceHyphen)),
												NodePattern.N.inFormSequence(0, ",", "только")
										)
								).andNot(NodePattern.N.directlyAfter(NodePattern.or(NodePattern.N.form("а"), NodePattern.N.inFormSequence(1, "но", "и")))),
								NodePattern.N.withHead(
										"advmod",
										NodePattern.or(
												NodePattern.N.withDependent("obl|advcl", NodePattern.N.withDependent("mark|case", NodePattern.N.inFormSequence(1, ",", "как").after("Takje"))),
												NodePattern.custom((node, match) -> {
													// The head's valence structures decide whether a
													// free "how" slot exists for "так же".
													List<Valence> valences = RussianValences.get(node);
													Node takje = match.getMarkedNode("Takje");
													// The match stands only if no structure already has
													// a distinct argument filled by another word, and
													// some structure takes RussianValences.HOW.
													if (valences.stream().noneMatch(as -> matches(node, takje, as, valences))
															&& valences.stream().anyMatch(as -> as.arguments.contains(RussianValences.HOW))) return match;
													return null;
												})
										)
								)
						).message("Если вы описываете «как», то «так же» пишется раздельно")
				)
				.correct(NodeCorrector.replace("так же"));
		// The anchor is "же" at index 2, so concatWithPrev merges "так" with "же".
		NodePattern takJeSeparate = NodePattern
				.N.inFormSequence(2, "а", "так", "же")
				.message("Если имеется в виду «ещё», то «также» пишется слитно")
				.and(concatWithPrev);
		// Examples are "в тоже время" after a preposition and "тоже, что", both corrected to "то
		// же".
		NodePattern toJeTogether = NodePattern
				.N
				.form("тоже")
				.andOr(
						NodePattern.N.directlyAfter(NodePattern.N.pos("PREP").withHeadRelation("case|discourse")),
						NodePattern.N.directlyAfterHead().withHead("fixed|det", NodePattern.N.pos("PREP")),
						NodePattern.N.directlyBefore(CommonPatterns.comma.directlyBefore(NodePattern.N.form("что").withHeadRelation("nsubj.*"))),
						NodePattern.N.inFormSequence(0, "тоже", ",", "что", "и").andNot(NodePattern.N.withHead("advmod", NodePattern.N.withDependent(".*", RussianTreePatterns.clause)))
				)
				.message("Если имеется в виду «такое же», «то же» пишется раздельно")
				.correct(NodeCorrector.replace("то же"));

		// Flattens the three "так же" and "то же" rules into one alternative.
		return NodePattern.or(takjeTogether, takJeSeparate, toJeTogether);
	}

	/**
	 * Only arguments missing from at least one structure are considered. The result is true when
	 * any of them is already present on the head as a node other than arg.
	 */
	private static boolean matches(Node head, Node arg, Valence structure, List<Valence> all) {
		return structure.arguments.stream()
				.filter(a -> !all.stream().allMatch(as -> as.arguments.contains(a)))
				.map(a -> a.findOn(head))
				.anyMatch(existing -> existing != arg && existing != null);
	}
}
