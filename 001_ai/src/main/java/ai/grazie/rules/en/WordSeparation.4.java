package ai.grazie.rules.en;

import ai.grazie.rules.common.CommonPatterns;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodeCorrector;
import ai.grazie.rules.tree.NodePattern;
import ai.grazie.rules.tree.NodePointer;

import org.languagetool.tools.StringTools;

/**
 * Rules for words that are normally written as one but appear split by a space or hyphen. Each
 * rule anchors on the last part of the split word and marks the earlier parts with markAs, so
 * every correction runs from a marked earlier node through the anchor.
 */
class WordSeparation {
  /**
   * Joins the anchor with the word before it. The first alternative handles a three-token split
   * with a no-space hyphen, so "world - wide" (offset -2) becomes "worldwide" and the hyphen is
   * dropped. The second handles a two-token split, so "world wide" (offset -1) becomes
   * "worldwide".
   */
  private static final NodePattern concatWithPrevWord = NodePattern.or(
    NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen).correct(NodeCorrector.concatenate(-2).skipping(CommonPatterns.noSpaceHyphen)),
    NodePattern.N.correct(NodeCorrector.concatenate(-1))
  );

  /**
   * Matches "list" right after whatever blackListAdj matches. It is joined later with
   * forceConcatWithPrev, not with concatWithPrevWord, so it does not depend on the hyphen handling
   * there.
   */
  private static final NodePattern blackList = NodePattern.N.lemma("list").directlyAfter(blackListAdj);
  /**
   * "up" as a possible prefix of the next word. Three cases are excluded: "up" already following a
   * no-space hyphen, "up" directly after its own head (where it works as a particle of the
   * preceding word), and "up" right after "head". The "up…" word rule and the "upriver"/"uptempo"
   * rule both rely on these exclusions.
   */
  private static final NodePattern upPossiblePrefix = NodePattern.N.form("up")
      .andNot(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen))
      .andNot(NodePattern.N.directlyAfterHead())
      .andNot(NodePattern.N.directlyAfter(NodePattern.N
        .lemma("head")
      ));

  // Words that are normally written as one but appear split by a space or hyphen
  private static NodePattern excessiveSpace() {
    // Matches the suffix token "er" or "ers". The "law…" corrector uses it to insert a "y", so
    // "law er" becomes "lawyer" and "law ers" becomes "lawyers". A split "law yer" does not match
    // this pattern, so its "yer" is kept as it is.
    NodePattern er = NodePattern.N.form("ers?");
    // Matches only the exact form "full". The "law…" corrector uses it to shorten the suffix, so
    // "law full" becomes "lawful", while "law fully" keeps its form.
    NodePattern full = NodePattern.N.form("full");
    // The parentheses are needed because this string is also used as a prefix in beforeJS + "js".
    // With the group, the suffix applies to every alternative, as in "(node|…)js". Without it,
    // only the last alternative would get "js". None of the names contain "js", so stripping "js"
    // later removes only the suffix.
    String beforeJS = "(node|express|next|vue|draft)";
    // Verbs that take "aside". The "a side" rule checks whether "side" hangs off one of these
    // verbs, or whether one of them sits two tokens back. For example, in "set a side", "set" is
    // at offset -2 from "side".
    NodePattern xAside = NodePattern.N.lemma("stand|step|brush|cast|put|set|push|lay|turn|sweep|toss|leave|keep|move|pull|throw|shove|draw");
    // "over" attached before its head as amod, advmod, compound or aux:pass, the usual shapes of a
    // prefix. It is used for "over" + word ("over due" → "overdue") and for "over ride".
    NodePattern overX = NodePattern.N.form("over").withHeadRelation("amod|advmod|compound|aux:pass").beforeHead();
    // A first part of "…side" whose head is the node already marked "Side". It is excluded right
    // after a no-space hyphen, and right after an amod adjective such as "other", "left" or
    // "same". So "the left back side" keeps "back side" apart, while "back side" alone can become
    // "backside". The mark "Side" must be set on the anchor before this pattern is checked.
    NodePattern notOtherXSide = NodePattern.N
      .withHead("compound|case", NodePattern.N
        .alreadyMarkedAs("Side")
      )
      .andNot(
        NodePattern.N.directlyAfter(
          NodePattern.or(
            CommonPatterns.noSpaceHyphen,
            NodePattern.N
              .form("other|same|opposite|different|right|left")
              .withHeadRelation("amod")
          )
        )
      );

    // The first large group shares its checks. These are: no capitalized-middle match, not
    // directly before a no-space hyphen, not inside quotes, report of every touched node, and one
    // message. The group next to it adds its own messages ("furthermore", "cannot", "meantime",
    // "aside", "along", "ongoing", "n't", "doable"). Both groups are then joined with
    // concatWithPrevWord, so each of those rules only needs to match the anchor. The later rules
    // carry their own correctors because the output differs from a plain join. Marks such as
    // "First" and "Second" are reused by several rules, but each rule sets its own before reading
    // it. "can not" is skipped when "only" follows, so "can not only … but also" stays as it is.
    return NodePattern.or(
      NodePattern.or(
        NodePattern.or(
          NodePattern.N
            .inFormSequence(1, new String[]{"hand", "some|rail|craft"})
            .andNot(NodePattern.N.directlyAfter(NodePattern.N.inFormSequence(3, new String[]{"on|from", "the", "one|(an)?other", "hand"})))
            .andNot(NodePattern.N.directlyAfter(NodePattern.N.inFormSequence(2, new String[]{"on|from", "one|(an)?other", "hand"}))),
          NodePattern.N.lemma("write").directlyAfter(
            NodePattern.N.form("hand").noHeadRelation("obj|nsubj")
          ),
          NodePattern.N.lemma("hike").directlyAfter(NodePattern.N.form("hitch")),
          NodePattern.N
            .form("over")
            .markAs("Over")
            .and(CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern.N
                  .form("more")
                  .withHead("advmod", NodePattern.N.alreadyMarkedAs("Over"))
              )
            ),
          NodePattern.N
            .form("out")
            .and(CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern.N
                  .form("with")
              )
            )
            .andNot(NodePattern.N
              .directlyBefore(CommonPatterns.noSpaceHyphen)
            ),
          NodePattern.or(
            NodePattern.N
              .form("saler?s?|some(ly|ness)?|ness"),
            NodePattern.N
              .form("meal")
              .withHead(NodePattern.N.pos("NN.*")).directlyBeforeHead()
          ).and(
            CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern.N
                  .form("whole")
              )
          ),
          NodePattern.N
            .lemma("cast(er|ing)?|master|cam|space|toon")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("web")
                )
            ),
          NodePattern.N
            .lemma("chair|base|barrow|wright|spin")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("wheel")
                )
            ),
          NodePattern.N
            .lemmaCaseSensitive("yard")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("back|court|vine|grave|ship|lan|junk|dock|barn|farm|church|brick|boat|hal|bone|scrap|lumber|stock|switch|door|ball|steel")
                )
            ),
          NodePattern.N
            .lemma("writer")
            .and(CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern.N
                  .form("song|screen|type|under|copy|ghost|script|speech|teletype|sky|sign")
              )
            ),
          NodePattern.N
            .form("wide")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("world")
                )
            )
            .andNot(NodePattern.N
              .and(
                CommonPatterns
                  .beforeSkipping(
                    CommonPatterns.noSpaceHyphen,
                    NodePattern.N.form("fund|web")
                  )
              )
            ),
          NodePattern.N
            .lemma("worker")
            .markAs("Worker")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("farm|wood|iron|net|metal|field|mine|tele|home|needle|piece|auto|wage|time|non")
                    .withHead(NodePattern.N.alreadyMarkedAs("Worker"))
                    .andNot(NodePattern.N
                      .directlyAfter(NodePattern.N.form("united"))
                    )
                    .andNot(NodePattern.N
                      .directlyAfter(CommonPatterns.noSpaceHyphen)
                    )
                    .andNot(CommonPatterns.capitalizedMiddle
                      .directlyBefore(CommonPatterns.capitalizedMiddle)
                    )
                )
            ),
          NodePattern.N
            .lemma("(wo)?man")
            .markAs("Woman")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("spokes|congress|business|chair|police|bats?|sales|super|sports|council|horse|washer|country|assembly|service|kins|lay|anchor|trans|committee|char|swords|alder|stunt|news(paper)?|fisher|bonds?|club|crafts|needle|fore|church|freed|camera|air|hench|states|cave|yachts|post|marks|towns|lines|ombuds|clergy|space|tribes|trades|handy|frontiers|gentle|noble|mad|sea|infantry|warehouse|gun|booge[yr]|boge?y|fresh")
                    .withHead(NodePattern.N.alreadyMarkedAs("Woman"))
                    .andNot(NodePattern.N
                      .withNeighbor(-2, NodePattern.N
                        .pos("JJ")
                        .withHead(NodePattern.N.alreadyMarkedAs("Woman"))
                      )
                    )
                    .andNot(CommonPatterns.capitalizedMiddle
                      .directlyBefore(CommonPatterns.capitalizedMiddle)
                    )
                )
            ),
          NodePattern.N
            .lemmaCaseSensitive("way")
            .markAs("Way")
            .andOr(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.or(
                    NodePattern.N
                      .form("path|high|rail|gate|run|sub|hall|drive|road|water|door|air|walk|speed|motor|mid|express|stair|race|head|lee|passage|cause|fair|entry|tram|belt|arch|colou?r|park|taxi|spill|carriage|route|sky|life|side|free|green")
                      .withHead("compound", NodePattern.N.alreadyMarkedAs("Way")),
                    NodePattern.N.form("any")
                      .withHead("det", NodePattern.N.alreadyMarkedAs("Way")
                        .withHeadRelation("obl:tmod|obl:npmod|vocative")
                        .noDependents(NodePattern.N
                          .afterHead().noHeadRelation("punct")
                        )
                    ),
                    NodePattern.N.formCaseSensitive("Broad")
                  )
                ),
              NodePattern.N
                .directlyAfter(
                  NodePattern.N
                    .form("half|mid|alley|side")
                    .andOr(
                      NodePattern.N.directlyBeforeHead(),
                      NodePattern.N.withDependent("goeswith", NodePattern.N.directlyAfterHead()
                        )
                    )
                )
            ),
          NodePattern.N.lemmaCaseSensitive("dater?|grade(able)?|per|come|load(er)?|set|hold|ward(ly)?|side|right(ness)?|stream|lift(ment)?|take|rise|hill|beat|scale|heaval|state|bring|holstery|land|root|tick|keep|time|roar|town|end|start|surge|holster|turn|shot|swing|link|market|skill(ing)?|tight|wind|stager?|welling|regulation|trend|sell|draft|draught|gradation|cycle|gradable|pity|rate|vote|braid|most|size|on")
            .markAs("Word")
            .andNot(NodePattern.N.directlyAfterHead().noHeadRelation("goeswith"))
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  upPossiblePrefix.andOr(
                    NodePattern.N.withNextSibling(NodePattern.N.alreadyMarkedAs("Word")),
                    NodePattern.N.withHead(NodePattern.N.alreadyMarkedAs("Word")),
                    NodePattern.N.withDependent("goeswith", NodePattern.N.alreadyMarkedAs("Word")
                    )
                  )
                )
            ),
          NodePattern.N.form("river|tempo").directlyAfter(upPossiblePrefix),
          NodePattern.N.form("cover").withHeadRelation("compound").directlyBeforeHead().and(
            CommonPatterns.afterSkipping(
              CommonPatterns.noSpaceHyphen,
              NodePattern.N
                .form("under")
            )
          ),
          NodePattern.or(
            NodePattern.N.lemma("stand|taker?|graduate|lie|go|ground|mine|water|score|line|pin|estimate|wear|represent|world|side|state(ment)?|cut|writer?|dog|rate|grad|fund|perform|develop(ment)?|privileged|value|tone|sea|utili[sz]e|whelm|current|sign|study|foot|appreciate|explore|weight|belly|pinning|pass|size|growth|carriage|ling|staff|use|power|pay(ment)?|garment|story|gird|employ(ed|ment)|arm|floor|coat|lay|hand|count|tow|class|insure|brush|estimation|nourish|play|cook|nutrition|body|shirt|achieve(r|ment)?|steer|neath|invest(ment)?|sell|dose|predict(ion)?|throw|clothing|mentioned"),
            NodePattern.N.form("pants|standabl[ey]|mentioned|populat(ed|ion)")
          ).and(
            CommonPatterns.afterSkipping(
              CommonPatterns.noSpaceHyphen,
              NodePattern.N.form("under").markAs("Under"))
          ).andNot(CommonPatterns.capitalizedMiddle)
            .andNot(NodePattern.N.form("water").withHead("obl", NodePattern.N.lemma("lay")))
            .andNot(NodePattern.N.form("(stand|take|lie|mine|pin|state|rate|fund|sign|power|pay|gird|play|cook|dose|sell|line)s?|go(es)?").pos("NNS?"))
            .andNot(NodePattern.N.form("graduate|ground|water|score|wear|side|dog|tone|foot|weight|belly|pass|size|arm|floor|hand|tow|class|brush|body|shirt").pos("VB"))
            .andNot(NodePattern.N.pos("VB").withHead("compound", NodePattern.N.pos("NNS?")))
            .andNot(NodePattern.N.pos("NNS?").withDependent("nsubj"))
            .andOr(
              NodePattern.N.withDependent("case", NodePattern.N.before("Under")),
              NodePattern.not(NodePattern.N.pos("NN").noPos("NNP").withHeadRelation("nmod"))
                .andNot(NodePattern.N.form("development").withHeadRelation("nmod|obl|root|parataxis"))
            ).andNot(NodePattern.N.pos("VBG").withHeadRelation("advcl")),
          NodePattern.N
            .lemma("report|represent")
            .noPos("NNS?")
            .andNot(CommonPatterns.capitalizedMiddle)
            .directlyAfter(NodePattern.N.form("under")),
          NodePattern.N.form("points?").and(
            CommonPatterns.afterSkipping(
              CommonPatterns.noSpaceHyphen,
              NodePattern.N.form("touch").withHeadRelation("compound").beforeHead())
          ),
          NodePattern.N.form("dogs?").and(
            CommonPatterns.afterSkipping(
              CommonPatterns.noSpaceHyphen,
              NodePattern.N.form("bull").andNot(
                NodePattern.N.and(
                  CommonPatterns.afterSkipping(
                    CommonPatterns.noSpaceHyphen,
                    NodePattern.N.form("pit")
                  )
                )
              )
            )
          ),
          NodePattern.N.potentialLemma("gater?")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N.form("tail")
                )
            ),
          NodePattern.N.form("tails?")
            .markAs("Tail")
            .andOr(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("re|de|cock|en|cur|dove|pig|cat|duck")
                ),
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("white|swallow|wag|yellow|cotton|pin|fan|hard|mock|whip")
                    .andOr(
                      EnglishTreePatterns.compound,
                      NodePattern.N.withHead("amod", NodePattern.N.alreadyMarkedAs("Tail").withHeadRelation("compound")),
                      NodePattern.N.withHeadRelation("amod").withNextSibling(NodePattern.N.alreadyMarkedAs("Tail").withHeadRelation("compound"))
                      )
                ),
              NodePattern.N.directlyAfter(NodePattern.N.form("pony|coat"))),
          NodePattern.N.lemma("do").and(
            CommonPatterns.afterSkipping(
              CommonPatterns.noSpaceHyphen,
              NodePattern.N.form("re")
            )
          ),
          NodePattern.N.lemma("breaker")
            .markAs("Breaker")
            .andOr(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("wind|jaw|back|ground|jail|house|trail|game|stone|heart")
                    .withHead(NodePattern.N.alreadyMarkedAs("Breaker"))
                ),
              NodePattern.N.directlyAfter(
                NodePattern.N
                  .form("tie|law|strike")
                  .withHead(NodePattern.N.alreadyMarkedAs("Breaker"))
              )
            ),
          NodePattern.N.lemma("break")
            .markAs("Break")
            .andOr(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("out|wind|day|jail|house|stone|heart")
                    .withHead(NodePattern.N.alreadyMarkedAs("Break"))
                ),
              NodePattern.N.directlyAfter(
                NodePattern.N
                  .form("tie")
                  .withHead(NodePattern.N.alreadyMarkedAs("Break"))
              )
            ),
          NodePattern.N.form("breaking(ly)?")
            .markAs("Breaking")
            .andOr(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("jaw|house|stone|heart|ice|tie|ship|strike")
                    .withHead(NodePattern.N.alreadyMarkedAs("Breaking"))
                ),
              NodePattern.N.directlyAfter(
                NodePattern.N
                  .form("ground|back|path")
                  .withHead(NodePattern.N.alreadyMarkedAs("Breaking"))
              )
            ),
          NodePattern.N.lemma("(grand)?((father|mother)(ly)?|son|daughter|child|parent|mom|dad|kid)|family|sister|brother").directlyAfter(NodePattern.N.form("step")),
          NodePattern.N.lemma("ladder").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("step"))),
          NodePattern.N.lemma("craft|ship|port|walker|man|faring").and(
            CommonPatterns.afterSkipping(
              CommonPatterns.noSpaceHyphen,
              NodePattern.N.form("space")
            )
          ),
          NodePattern.N
            .form("ships?")
            .andNot(CommonPatterns.capitalizedMiddle)
            .noPos("VB[ZP]?")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("relation|leader|partner|member|scholar|father|champion|wor|owner|fellow|intern|friend|citizen|entrepreneur|sponsor|hard|flag|apprentice|town|steward|dealer|dictator|censor|mentor|war|craftsman|space|kin|lord|author|reader|workman|disciple|guardian|battle|companion|rider|premier|star|professor|homeowner|court|chairman|sportsman|air|interrelation|assistant|musician|librarian|viewer|survivor|steam|student|king|(bi)?partisan|proprietor|clerkship|governor|gun|lecture|marksman|extern|director|conservator|showman|trustee|horseman|trainee|ruler|editor|mother|head|seaman|comrade|judge|statesman|penman|light|ally|distributor|lady|preceptor|custodian|gamesman|swordsman|salesman|son|listener|controller")
                )
            ),
          NodePattern.N.form("times").withHead("obl:tmod", NodePattern.N.inCloudTree()).and(
            CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern.N
                  .form("some")
              )
          ),
          NodePattern.N.form("watch(es)?|weeds?")
            .markAs("First").and(
            CommonPatterns.afterSkipping(
              CommonPatterns.noSpaceHyphen,
              NodePattern.N
                .form("smart")
                .withHead("amod|compound", NodePattern.N.alreadyMarkedAs("First")
                )
            )
          ),
          NodePattern.N
            .form("(bow|fall|forest|drop|storm|coat|maker|bird)s?|water|wear|proof")
            .noPos("VBZ?")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("rain")
                )
            ),
          NodePattern.N
            .form("sends?")
            .noDependents("i?obj")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("god")
                )
            ),
          NodePattern.N
            .lemma("pass")
            .andNot(CommonPatterns.capitalizedMiddle)
            .noHeadRelation("compound")
            .andNot(NodePattern.N.withHead("advcl", NodePattern.N.noLemma("be")))
            .markAs("Pass")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("by").andOr(
                      NodePattern.N.withHead(
                        "advmod|case|mark|compound|dep|obl:npmod",
                        NodePattern.N
                          .alreadyMarkedAs("Pass")),
                      NodePattern.N.withNextSibling(
                        NodePattern.N
                          .alreadyMarkedAs("Pass")
                      )
                    )
                )
            ),
          NodePattern
            .not(CommonPatterns.capitalizedMiddle)
            .lemma("line|rocket|scrap(er|ing)|light|ward|writer?|(lark|jack)(er)?|box|hook|way|walk|scape|bridge|sail|cap|clad|borne?")
            .markAs("First")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .not(CommonPatterns.capitalizedMiddle)
                    .form("sky").withHead(NodePattern.N.alreadyMarkedAs("First")
                    )
                )
            ),
          NodePattern.N
            .lemma("dive")
            .andNot(NodePattern.N.form("diving").onlyPos("NN"))
            .directlyAfter(NodePattern.N.form("sky")),
          NodePattern
            .not(CommonPatterns.capitalizedMiddle)
            .lemma("son|food|side|weed|water|man|bed|port|gull|farer|board|plane|shore|front|scape|craft")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("sea")
                    .noDependents("amod|compound", NodePattern.N.beforeHead())
                )
            ),
          NodePattern.or(
            NodePattern.N
              .lemma("sider?|come|put|liner?|stand|door|let|reach|look|break|fit(ter)?|rage|right|ward(ly)?|go|age|date|set|weigh|sourcer?|law|perform|post|skirt|bound|burst|speak|number|lier?|flow|cry|back|pace|lay|cast|grow|board|do|pour|field(er)?|crop|land(er)?|stretch|strip|live|last|growth|score|run|house|size|build|shine|sole|take|wit|smart|class|sell|play|mode|fall|rider?|rank|doorsman|bid|shoot|flank|performance|gun|maneuver|match|work|gas|group|station|with|compete|going"),
            NodePattern.N.form("(rageous|landish)(ly|ness)?|ro|standingly|doorsy")
          ).markAs("Second").and(
            CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern
                  .N.form("out")
                  .andOr(
                    NodePattern.N.withHead("compound|advmod|mark", NodePattern.N.alreadyMarkedAs("Second")),
                    NodePattern.N.withDependent("advcl", NodePattern.N
                      .alreadyMarkedAs("Second")
                      .andNot(NodePattern.N.withDependent("obj", NodePattern.N.afterHead())
                        .noDependents(NodePattern.not(NodePattern.N.withHeadRelation("obj"))
                        )
                      )
                    )
                  )
              )
          ),
          NodePattern.N.lemma("patient").directlyAfter(NodePattern.N.form("out").noHeadRelation("compound:prt")),
          NodePattern.N.lemma("all|view|come|look|sea|seer?|night|whelm|sight|head|lap|ly|time|flow|load|haul|turn|lay|throw|take|dose|weight|whelming(ly)?|due|size|write|heat|arch|run|shadow|hear|power|state(ment)?|drive|hang|board|rule|crowd|use|do|estimte|kill|grow|work|lord|watch|cast|tone|lie|draft|charge|land|expression|rate|pay(ment?)|clock(er)?|joy|pass|reach|burden|shoot|price|react(ion)?|bear(er)?|winter|step|lock|populat(e|ion)|coat|spend|simplify|cook|growth|supply|active|blow|zealous(ly)?|age|product(ion)?|stay|fish|print|value|stock|play|sell|simplification|emphasize|buy|expose|dub|cautious(ly)|confident(ly)?|confidence|consume|deliver|exaggerate|protection|prediction|protective(ness)?|complicate|think|estimate|wear|stimulate|engineer|emphasi[sz]e|analy[sz]e|book|dependent|bear|privileged|praise|populate|dramatic|invest|investment|promise|produce|focus|current|precise|comer|harvest|train|hype|speciali[zs]e|stretch|wash|protect|sensitive|sleep|achieve|discount|excite|trust|predict|tolerant|consumption|subscribe|water|staff|category|relay|device")
            .markAs("Second")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.or(
                    overX,
                    NodePattern.ROOT.form("over").withDependent("advcl:relcl", NodePattern.N.alreadyMarkedAs("Second")
                    )
                  )
                )
            ),
          NodePattern.N.lemma("ride").directlyAfter(overX),
          NodePattern.N.form("wise").noHeadRelation("amod").and(
            CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern
                  .N.form("other")
              )
          ),
          NodePattern.N.lemma("walk(er)?").and(
            CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern
                  .N.form("sleep")
              )
          ).andNot(CommonPatterns.capitalizedMiddle),
          NodePattern.N.form("broken(ly)?|felt")
            .markAs("Broken").and(
            CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern.N
                  .form("heart")
                  .withHead("obl:npmod", NodePattern.N.alreadyMarkedAs("Broken")
                  )
              )
          ),
          NodePattern.N.inFormSequence(1, new String[]{"left", "overs?"}
          ).andOr(
            NodePattern.N.pos("NNS"),
            NodePattern.N.withHead("compound:prt|advmod", NodePattern.N.withHeadRelation("amod")
            ).directlyAfterHead()
          ),
          NodePattern.N.lemma("dream(er|ing)?").markAs("Dream").directlyAfter(
            NodePattern.N
              .form("day")
              .andNot(NodePattern.N
                .withNeighbor(-2, NodePattern.N
                  .form("day")
                )
              )
              .andOr(
                NodePattern.N.directlyBeforeHead(),
                NodePattern.N.withNextSibling(NodePattern.N.alreadyMarkedAs("Dream")).noDependents()
              )
          ),
          NodePattern.N.form("hand").withHeadRelation("obl|nmod|root|compound").directlyAfter(
            NodePattern.N
              .form("off")
              .directlyBeforeHead()
          ),
          NodePattern.N.form("time").and(
            CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern
                  .N.form("day|night")
                  .noDependents()
                  .withHeadRelation("compound")
                  .andNot(NodePattern.N
                    .directlyAfter(NodePattern.N
                      .form("every|one")
                    )
                  )
              )
          ),
          NodePattern.N
            .lemma("feeding")
            .directlyBefore(NodePattern.N
              .form("breast")
            ),
          NodePattern.N
            .lemma("plate|work")
            .and(CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern
                  .N
                  .form("breast"))
              ),
          NodePattern
            .N
            .form("aches?")
            .noPos("VB.?")
            .andOr(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N
                    .form("ear|back|tooth|must|head")
                ),
              NodePattern.N
                .directlyAfter(NodePattern.N
                  .form("belly|heart"))
            ),
          NodePattern
            .N
            .form("rolls?")
            .andOr(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("pay|bank|blog")
                ),
              NodePattern.N
                .directlyAfter(
                  NodePattern.N
                    .form("bed")
                )
            ),
          NodePattern.or(
            NodePattern.N.form("cuts?|dressers?|lines?|pins?|dressing|dos?|brush(es)|balls?|pieces?|streaks?|bands?|cloths?"),
            NodePattern.N.form("styles?|sprays?|nets?").andNot(EnglishParameters.VARIANT.withValue("US"))
          ).and(
            CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern.N.form("hair").andNot(NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen))
              )
          ),
          NodePattern
            .not(CommonPatterns.capitalizedMiddle)
            .andOr(
              NodePattern
                .N
                .form("grounds?|fields?|wright(ing)?s?|boys?|girls?|houses?|books?|makers?|time|mates?|throughs?|rooms?|things?|groups?|schools?|bills?|pens?"),
              NodePattern.N.lemma("list")
              )
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("play")
                    .beforeHead()
                )
            ),
          NodePattern
            .N
            .form("(intendent|market|star|power|stition|nova|computer|structure|car|yacht|model|store|position|natant|villain|food|group|oxide|script(ion)?|highway|cell|giant|set|user|bug|capacitor|bike|ego(ist)?|delegate|computing|fan|star(dom)?|fluid|continent|imposition|tanker|visee|secret|sonic|block|cluster|string|state|intelligence|moon|glue|ordinate|weapon)s?|stitious|visor[sy]?|man|men|vision|annuation|natural(ly|ness)?|human(ly)?|lative(ly)?|critical(ly)?|fine(ness)?|powered|venience|vention|symmetr(y|ic)|nal(ly)?|cilious(ly|ness)?|strong|normal(ly|ity)?|fluit(y|ies)|high|luminal|heaters?|efficient|max|hero(es)?|famil(y|ies)|majorit(y|ies)|intendenc(y|ies)|numerar(y|ies)|(vis|[sc]ed|impos|charg)(es?|ing|ed|ers?)|conduct(s|ed|ing|ors?|ivity)?|intend(s|ed|ing)?|(heat|cool)(s|ed|ing)|(siz|pos|ven|saturat|annuat)(es?|ed|ing)"
            )
            .andNot(NodePattern.N.inFormSequence(2, new String[]{"marvel", "super", "heroes"})
            )
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern.N
                    .form("super")
                )
            ),
          NodePattern.N
            .form("fast|massive|powerful|minis?|heroine|soft|spreaders?")
            .directlyAfter(
              NodePattern.N
                .form("super")
            ),
          NodePattern.or(
            NodePattern
              .N
              .lemma("ground|yard|drop|ward|pack(er)?|bone|lash|log|stage|fire|side|link|fill|space|spin|stab(ber)?|beat|flip|breaker|gammon|slash|hand|stretch|stop|plate|lit|field|splash|hoe|slider?|stroker?"),
            NodePattern.N.form("woods")
          ).markAs("Second")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("back")
                    .andOr(
                      NodePattern.N.withHead("advmod|amod|compound", NodePattern.N.alreadyMarkedAs("Second")
                      ),
                      NodePattern.N.
                        withDependent("obj|advcl|dep",NodePattern.N.alreadyMarkedAs("Second"))
                    )
                )
            )
            .andNot(NodePattern.N
              .inFormSequence(0, new String[]{"hand", "in", "hand"})
            ),
          NodePattern
            .N
            .lemma("track|date")
            .directlyAfter(NodePattern.N.form("back"))
            .directlyBeforeHead(),
          NodePattern
            .N
            .form("doors?")
            .withHeadRelation("amod|advcl|obl")
            .markAs("Doors")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("in|out")
                    .withHead("case", NodePattern.N.alreadyMarkedAs("Doors")
                    )
                )
            ),
          NodePattern.N
            .lemma("ball(er)?")
            .and(CommonPatterns
              .afterSkipping(
                CommonPatterns.noSpaceHyphen,
                NodePattern
                  .N.form("foot|basket|base|volley|soft|fast|eye|pin|meat|fire|snow|hand|paint|net|curve|dodge|hair|speed|low|high|kick|gum")
                  .beforeHead()
          )
        ),
          NodePattern.N.form("ball(ing|ed)").and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,NodePattern.N.form("cannon"))),
          NodePattern.N.form("balls?").directlyAfter(NodePattern.N.form("puff")
          )
        ).andNot(CommonPatterns
          .capitalizedMiddle)
          .andNot(NodePattern.N.directlyBefore(CommonPatterns.noSpaceHyphen))
          .andNot(CommonPatterns.insideQuotes)
          .reportEverythingTouched()
          .message("This word is normally written as one"),
        NodePattern
          .N.form("more")
          .noHeadRelation("amod|obj")
          .andNot(NodePattern
            .N.directlyBeforeHead()
            .withHead(NodePattern
              .N.withHeadRelation("amod")))
          .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,NodePattern.N.form("further"))
          )
          .message("The adverb 'furthermore' is written as one word"),
        NodePattern
          .N.inFormSequence(1, new String[]{"can", "not"})
          .spaceBefore()
          .andNot(NodePattern
          .N.directlyBefore(NodePattern
            .N
            .form("only"))
          )
          .message("The form 'cannot' is more common"),
        NodePattern
          .or(
            NodePattern
              .N.form("time")
              .and(CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("mean")
                    .andOr(
                      NodePattern
                        .N
                        .withHeadRelation("advmod|nmod"),
                      NodePattern.N.withHead("compound", NodePattern
                        .N.withHeadRelation("obl(:tmod)?"))
                    )
                )
              ),
            NodePattern
              .N.form("while")
              .and(CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("mean")
                    .pos("JJ")
                )
          )
        )
        .message("As an adverb or noun, this word is usually written as one"),
    NodePattern.N
      .form("side")
      .and(
        CommonPatterns
          .afterSkipping(
            CommonPatterns.noSpaceHyphen,
            NodePattern
              .N.form("a")
          )
      )
      .andOr(
        NodePattern.N.withHead("i?obj|xcomp", NodePattern.or(xAside, NodePattern.N.pos("NN.?"))),
        NodePattern.N.withNeighbor(-2, xAside),
        NodePattern.N.directlyBefore(NodePattern.N.form("from")).noDependents("case").andNot(NodePattern.N.withHead("obj", NodePattern.N.pos("VB.?"))),
        NodePattern.N.withHeadRelation("obl:(np|t)mod|advcl")
      )
      .message("The adverb 'aside' is written as one word"),
    NodePattern
      .N.form("sides?")
          .directlyAfter(NodePattern.N.form("a").directlyAfter(NodePattern.N.pos("DT")))
        .message("The noun 'aside' is written as one word"),
    mayBe.includeIntoReport()
      .directlyAfter(NodePattern.N.includeIntoReport())
      .message("The adverb 'maybe' is written as one word"),
    NodePattern
      .N.form("spread|band")
      .noHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?|obj|nmod")
      .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,
        NodePattern
          .N.form("wide")))
      .andNot(NodePattern.N.directlyBefore(NodePattern.N.form("of")))
      .message("The adjective 'wide$_' is usually written as one word"),
      noBodyEtc(),
    NodePattern
      .N.form("long")
          .markAs("Long")
      .and(CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("a")))
      .andOr(
        CommonPatterns.lastWord,
        NodePattern.N
          .directlyBefore(
            NodePattern.or(
              NodePattern
                .N.withHeadRelation("det|advmod|nmod:poss"),
              NodePattern
                .N.withHeadRelation("case")
                .noForm("by|in|of|as"),
                CommonPatterns.comma
                  .andNot(NodePattern.N.withNextSibling(NodePattern.N.withHeadRelation("amod").beforeHead()))
                  .andNot(NodePattern.N.withHead("punct", NodePattern.N.withHead("conj", NodePattern.N.alreadyMarkedAs("Long"))))
                  .andNot(NodePattern.N.directlyAfter(NodePattern.N
                    .withNextSibling(NodePattern.N
                      .withHead("acl|amod", NodePattern.N
                        .withDependent("amod", NodePattern.N.alreadyMarkedAs("Long"))
                      )
                    )
                    )
                  ),
                NodePattern.N.withHead("cc", NodePattern.not(NodePattern.N
                  .withHead("conj", NodePattern.N.alreadyMarkedAs("Long"))
                )),
                NodePattern
                  .N
                  .form("well"),
              NodePattern.N.pos("DT|VBZ?"),
              NodePattern.N.pos("PRP.*").noForm("one")
              )
            )
          )
          .message("The preposition or adverb 'along' is usually written as one word"),
      NodePattern
        .N.form("going")
        .markAs("Going")
        .andOr(
          CommonPatterns.afterSkipping(
            CommonPatterns.noSpaceHyphen,
            NodePattern
              .N.form("on")
              .withHead(
                "case|advmod|mark|amod",
                NodePattern.N.alreadyMarkedAs("Going")
                  .andOr(
                    NodePattern
                      .N.withHeadRelation("amod"),
                    NodePattern.N.beforeHead().withHeadRelation("advcl").directlyBefore(NodePattern.N.pos("NNS?")),
                    NodePattern.N.directlyBefore(NodePattern.N.form("correspondence")),
                    NodePattern.N.directlyAfter(CommonPatterns.noSpaceHyphen)
                  )
              )
          ),
          NodePattern.N.withHeadRelation("goeswith").directlyAfterHead(),
          NodePattern.N.withHeadRelation("amod").withPrevSibling(NodePattern.N.form("on").withHeadRelation("amod")).beforeHead()
        )
        .message("The adjective 'ongoing' is usually written as one word"),
      NodePattern.N.form("n['\u2019`\u2018]t").spaceBefore().message("This word is normally written as one"),
      NodePattern.N.form("able").markAs("Able").and(
        CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("do").withHead("aux|advmod|cop|obl:npmod|parataxis|compound",
          NodePattern.N.alreadyMarkedAs("Able").withOnlyDependents(NodePattern.N.beforeHead())))
      ).message("Did you mean the adjective 'doable'?")
    )
    .and(concatWithPrevWord),
    blackList.and(CommonPatterns.forceConcatWithPrev).message("This word is normally written as one"),
    oneSelf(),
    NodePattern.N.form("for").and(CommonPatterns
      .afterSkipping(
        CommonPatterns.noSpaceHyphen,
        NodePattern.N.form("[tw]here").markAs("There")
      )
    ).andOr(
      NodePattern
        .N
        .withHead("obl|fixed|goeswith", NodePattern
          .N
          .alreadyMarkedAs("There")
        ),
      NodePattern
        .N.withPrevSibling(NodePattern.N.alreadyMarkedAs("There"))
        .withHeadRelation("mark"),
      NodePattern.N.withHead(
        "mark|case",
        NodePattern.or(
          NodePattern.N.pos("VBP?").withNeighbor(-3, NodePattern.N.pos("MD")
          ),
          NodePattern.N.pos("VBZ")
        )
          ),
      NodePattern.N.withHead("case", NodePattern.N.withHeadRelation("nsubj(:pass|:outer)?|csubj(:pass)?"))
      ).and((node, match) -> {
        // "There" is always set when this code runs, because the afterSkipping clause marks it on
        // the word before "for".
        Node there = match.getMarkedNode("There");
        // Builds the joined word from the marked form, so "there for" gives "therefore" and "where
        // for" gives "wherefore". The replacement covers everything from the marked node to "for",
        // including any hyphen between them.
        String replacement = there.lowForm() + "fore";
        return match
              .withCorrector(NodeCorrector.replaceNodes(there, node, replacement))
              .withMessage("Did you mean '" + replacement + "'?");
            }
      ),
    NodePattern.N.form("in").and(
      CommonPatterns
        .afterSkipping(
          CommonPatterns.noSpaceHyphen,
          NodePattern.N
            .form("linked")
            .markAs("Linked")
            .andNot(CommonPatterns.lowerCase.and(CommonPatterns.insideQuotes))
        )
    )
      .andOr(
        NodePattern
          .N.withHead("obl|advmod|compound:prt", NodePattern.N.alreadyMarkedAs("Linked")
          ),
        NodePattern.N.withPrevSibling(NodePattern.N.alreadyMarkedAs("Linked")),
        NodePattern.N.withDependent("amod|compound", NodePattern.N.alreadyMarkedAs("Linked")
        )
      )
      .correct(NodeCorrector.replaceNodes(NodePointer.marked("Linked"), NodePointer.anchor(), "LinkedIn"))
      .message("Did you mean 'LinkedIn'?"),
    NodePattern.N.form("fill?(s|ed|ing)?").andNot(NodePattern.N.withDependent("det", NodePattern.N.beforeHead())).and(
      CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen, NodePattern.N.form("full?").markAs("Ful")
        )
      ).and((node, match) -> match.withCorrector(NodeCorrector.replaceNodes(match.getMarkedNode("Ful"), node, "ful"+node.lowForm())
    )
  ).message("This word is normally written as one"),
    NodePattern.or(
      NodePattern.N.form("\\.?js").and(
        CommonPatterns.afterSkipping(
          NodePattern.or(CommonPatterns.dot, CommonPatterns.noSpaceHyphen),
          NodePattern.N
            .form(beforeJS)
            .markAs("Node")
        )
      ),
      NodePattern.N
        .form(beforeJS + "js")
        .andNot(CommonPatterns.lowerCase)
        .markAs("Node")
    ).and(
      (node, match) -> {
        // "Node" is either the framework token before "js"/".js" or, for the joined form, the
        // anchor itself. In the joined case replaceNodes covers a single node.
        Node nodeNode = match.getMarkedNode("Node");
        // Drops "js", capitalizes the first letter and appends ".js". For example, "vue js"
        // becomes "Vue.js", and "NodeJS" becomes "nodejs", then "node", then "Node.js". Joined
        // forms that are all lower case are left alone by the andNot(lowerCase) above.
        String replacement = StringTools.uppercaseFirstChar(nodeNode.lowForm().replace("js", "")) + ".js";
        return match.withCorrector(NodeCorrector.replaceNodes(nodeNode, node, replacement))
          .withMessage("Did you mean '" + replacement + "'?");
      }
    ),
    NodePattern.N.lemma("lift").andOr(
            NodePattern.N.noPos("NNS?"),
            NodePattern.or(
              NodePattern.N.withHeadRelation("root|xcomp"),
              NodePattern.N.withNeighbor(-3, NodePattern.ROOT.form("let"))
            ).pos("NN").noDependents("det")
          ).directlyAfter(NodePattern.N.form("dead"))
      .and(concatWithPrev)
      .message("The verb 'deadlift' is normally written as one word"),
    NodePattern.N.form("((mak|giv)(er|ing)|y?er|fare|book)s?|(ful|less)(ly|ness)?|full|m[ae]n|like")
      .andNot(CommonPatterns.capitalizedMiddle)
      .andNot(NodePattern.N.form("like|full").beforeHead())
      .andNot(NodePattern.N.lemma("man").inLocalTree())
      .and(
        CommonPatterns
          .afterSkipping(
            CommonPatterns.noSpaceHyphen,
            NodePattern
              .N.form("law").andNot(NodePattern.N.afterHead())
              .markAs("Law")
          )
      ).and((node, match) -> {
          // Picks the suffix to append to "law". The "er" check runs before the "full" check. For
          // example, "law er" gives "lawyer", "law ers" gives "lawyers", "law full" gives
          // "lawful", and "law maker" or "law less" keep the form and give "lawmaker" and
          // "lawless". Every other case uses the form unchanged.
          String second = er.matches(node) ? node.lowForm().replace("er", "yer") : (full.matches(node) ? "ful" : node.lowForm());
          // Replaces everything from the marked "law" to the anchor, including a hyphen between
          // them, with the single joined word.
          return match.withCorrector(NodeCorrector.replaceNodes(match.getMarkedNode("Law"), node, "law" + second))
            .withMessage("Did you mean 'law"+second+"'?");
          }
      ),
    NodePattern.N.form("suite?s?").noPos("VBZ")
      .andOr(
        CommonPatterns.afterSkipping(CommonPatterns.noSpaceHyphen,NodePattern.N.form("law|swim|jump|body|pant|cat|counter|wing|non|snow|play|skin|sun").markAs("First")),
        NodePattern.N.directlyAfter(NodePattern.N.form("dry").markAs("First"))
      ).and(
        (node, match) -> {
          // Joins the marked first part with the suit word and removes every "e" from the latter.
          // For example, "swim suite" gives "swimsuit", "swim suits" stays plural as "swimsuits",
          // and "dry suit" gives "drysuit". Forms matched here contain at most one "e", so only
          // the "suite" ending is affected.
          Node first = match.getMarkedNode("First");
          return match.withCorrector(NodeCorrector.replaceNodes(first, node,
            first.lowForm()+node.lowForm().replace("e","")));
        }
      ).message("This word is normally written as one"),
    NodePattern.N.form("stairs?").markAs("Stairs").and(
      CommonPatterns
        .afterSkipping(
          CommonPatterns.noSpaceHyphen,
          NodePattern.N.form("up|down").markAs("Up")
            .andOr(
              NodePattern.N.withHead(NodePattern.N.alreadyMarkedAs("Stairs")),
              NodePattern.N.withNextSibling(NodePattern.N.alreadyMarkedAs("Stairs"))
            )
            .andNot(NodePattern.N.spaceAfter().directlyAfter(
              NodePattern.custom(n -> hasCompatiblePhrasalVerbLemma(n, n.neighbor(1).lowForm()))
            ))
        )
      )
    .and((node, match) -> {
        // The marked word is "up" or "down", which gives "upstairs" or "downstairs". No match is
        // produced when the word before it, followed by a space, has a phrasal-verb lemma that
        // hasCompatiblePhrasalVerbLemma accepts with that "up"/"down".
        Node up = match.getMarkedNode("Up");
      return match.withCorrector(NodeCorrector.replaceNodes(up, node,
        up.lowForm() + "stairs")).withMessage("Did you mean '"+up.lowForm()+"stairs'?");
      }
    ),
    NodePattern.N.form("fish").and(
      CommonPatterns
        .afterSkipping(
          CommonPatterns.noSpaceHyphen,
          NodePattern
            .N.form("self").markAs("Self")
        )
      )
        .correct(NodeCorrector
          .replaceNodes(NodePointer.marked("Self"), NodePointer.anchor(), "selfish"))
        .message("Did you mean 'selfish'?")
    ,
    NodePattern
      .not(CommonPatterns.capitalizedMiddle)
      .lemma("spell(ing)?|take(nly)?|lead|conduct|understand|match|fortune|carriage|place|trust|(represent|interpret|inform)(ation)?|(manage|treat|align)(ment)?|step|read|handle|behave|direct")
      .and(
        CommonPatterns
          .afterSkipping(
            CommonPatterns.noSpaceHyphen,
            NodePattern.N
              .form("miss?")
              .andNot(EnglishTreePatterns.verbalClause.noHeadRelation("appos"))
              .markAs("Miss")
          )
      ).and(
        (node, match) ->
          match.withCorrector(
            NodeCorrector.replaceNodes(
              match.getMarkedNode("Miss"), node, "mis" + node.lowForm()
            )
          )
      ).message("Did you mean 'mis$_'?"),
    NodePattern.N.form("sides?")
      .markAs("Side")
      .andOr(
        NodePattern.or(
          CommonPatterns
            .afterSkipping(
              CommonPatterns.noSpaceHyphen,
              notOtherXSide
                .form("river|out|in|country|up|down|hill|back|way|grave|broad|wood|fire|pool|mountain|top|track|iron|quay|stream|air|shore"
                )
            ),
          NodePattern.N
            .directlyAfter(
              NodePattern.N
                .form("off")
                .directlyBeforeHead()
              )
        )
        .and(concatWithPrevWord)
        .message("This word is normally written as one"
      ),
      CommonPatterns
        .afterSkipping(
          CommonPatterns.noSpaceHyphen, notOtherXSide
            .form("along|road|bed|under|curb|kerb|lake|state|ring|beach|water|on|dock|near|cliff|court|land")
            .markAs("First")
        )
        .and((node,match) -> {
          // Appends "side" to the marked first part, so "road side" gives "roadside" and "lake
          // side" gives "lakeside". The replacement runs from the marked node through the anchor,
          // including a hyphen between them.
          Node first = match.getMarkedNode("First");
          return match
            .withCorrector(NodeCorrector.replaceNodes(first, node, first.lowForm() + "side"))
            .withMessage("Did you mean '" + first.lowForm() + "side'?");
        }
      )
    ),
    CommonPatterns
      .capitalized.inFormSequence(2, new String[]{"we", "are", "developers"})
      .inPhrase(NodePattern.N.form("conference|event"))
      .correct(NodeCorrector.replaceNodes(NodePointer.neighbor(-2), NodePointer.anchor(), "WeAreDevelopers"))
      .message("The conference is called 'WeAreDevelopers'"),
    NodePattern.N.form("books?")
      .and(CommonPatterns
        .afterSkipping(
          CommonPatterns.noSpaceHyphen,
          NodePattern.N.form("mac").markAs("Mac")
        )
      )
      .correct(NodeCorrector.regexReplace("book", "MacBook").join(NodeCorrector.removeNodes(NodePointer.marked("Mac"), NodePointer.neighbor(-1))))
      .message("Did you mean MacBook?"),
    NodePattern.N.form("less").withHeadRelation("advmod|fixed").and(
      CommonPatterns
        .afterSkipping(
          CommonPatterns.noSpaceHyphen,
          NodePattern
            .N.form("the")
            .and(
              CommonPatterns
                .afterSkipping(
                  CommonPatterns.noSpaceHyphen,
                  NodePattern
                    .N.form("never|none")
                    .markAs("Never")
                )
            )
        )
      ).correct(NodeCorrector.concatenate(NodePointer.marked("Never")).skipping(CommonPatterns.noSpaceHyphen))
      .and((node, match) -> match.withMessage("The adverb '"+match.getMarkedNode("Never").lowForm()+"theless' is written as one word")
    )
  );
}
}
