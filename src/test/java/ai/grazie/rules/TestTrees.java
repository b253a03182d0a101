package ai.grazie.rules;

import ai.grazie.rules.common.Quotes;
import ai.grazie.rules.tree.CrazyParseDetector;
import ai.grazie.rules.tree.Tree;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.text.TextRange;
import ai.grazie.tree.model.SentenceWithTreeDependencies;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.languagetool.Languages;

/** English trees for tests, tagged by LanguageTool, with the first token as root and all others hanging from it. */
public class TestTrees {
  public static final TreeSupport support = new TreeSupport(Languages.getLanguageForShortCode("en-US")) {
    @Override
    public CrazyParseDetector crazyParseDetector() {
      return new CrazyParseDetector(ai.grazie.nlp.langs.Language.ENGLISH);
    }

    @Override
    public String quote(String text) {
      return "“" + text + "”";
    }

    @Override
    public Quotes getAllQuotes() {
      return new Quotes("“”");
    }
  };

  /** A tree whose first token is the root and all others hang from it. */
  public static Tree tree(String text) {
    List<SentenceWithTreeDependencies.Node> arcs = new ArrayList<>();
    Matcher m = Pattern.compile("[\\p{L}\\p{N}_]+|\\S").matcher(text);
    while (m.find()) {
      int id = arcs.size() + 1;
      arcs.add(new SentenceWithTreeDependencies.Node(String.valueOf(id), id == 1 ? "0" : "1", id == 1 ? "root" : "dep", new TextRange(m.start(), m.end())));
    }
    return support.buildTree(text, arcs);
  }

  /** The sentences joined by spaces, each tree at its offset in the whole text. */
  public static List<Tree> doc(String... sentences) {
    String text = String.join(" ", sentences);
    List<Tree> trees = new ArrayList<>();
    int offset = 0;
    for (String sentence : sentences) {
      trees.add(tree(sentence).withStartOffset(offset, text));
      offset += sentence.length() + 1;
    }
    return trees;
  }

}
