/*
 * Adapts a LanguageTool Language to the Tagger interface. The language's tagger tags the tokens,
 * the disambiguator treats them as one sentence, and each token becomes a Tree.Token whose
 * readings carry a part-of-speech tag and a lemma. The class also inflects words through the
 * language's synthesizer. LanguageTool's checked IOExceptions are rethrown unchecked.
 */
package ai.grazie.rules.tree;

import com.google.common.base.Strings;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.ApiStatus;
import org.languagetool.AnalyzedSentence;
import org.languagetool.AnalyzedToken;
import org.languagetool.AnalyzedTokenReadings;
import org.languagetool.Language;
import org.languagetool.synthesis.Synthesizer;
import org.languagetool.tagging.disambiguation.Disambiguator;

@ApiStatus.Internal
public class LTTagger implements Tagger {
  public final Language language;
  public final Supplier<Disambiguator> disambiguator;

  public LTTagger(Language language) {
    this(language, language::getDisambiguator);
  }

  public LTTagger(Language language, Supplier<Disambiguator> disambiguator) {
    this.language = language;
    // Memoized, so the disambiguator is obtained on the first tagTokens call and reused
    // afterwards.
    this.disambiguator = Suppliers.memoize(disambiguator::get);
  }

  @Override
  public Tree.Token tagSingleToken(String token) {
    try {
      List<AnalyzedTokenReadings> tagged = language.getTagger().tag(List.of(token));
      List<Tree.Reading> readings = tagged.size() == 1 ? toReadings(tagged.get(0)) : List.of();
      return new Tree.Token(0, normalizeToken(token), token, readings);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public List<Tree.Token> tagTokens(List<String> tokens) {
    try {
      List<AnalyzedTokenReadings> tagged = language.getTagger().tag(tokens);
      // The tokens are disambiguated together as one sentence, so a token's readings can depend on
      // its neighbours.
      AnalyzedSentence disambiguated = disambiguator.get().disambiguate(new AnalyzedSentence(tagged.toArray(new AnalyzedTokenReadings[0])));
      return StreamEx.of(disambiguated.getTokens())
        .map(token -> new Tree.Token(token.getStartPos(), normalizeToken(token.getToken()), token.getToken(), toReadings(token)))
        .toList();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String normalizeToken(String form) {
    return form;
  }

  /**
   * An empty tag or lemma becomes null, a reading with neither is dropped, and equal readings are
   * merged.
   */
  protected List<Tree.Reading> toReadings(AnalyzedTokenReadings token) {
    return StreamEx.of(token.getReadings()).map(t -> {
      String pos = Strings.isNullOrEmpty(t.getPOSTag()) ? null : t.getPOSTag();
      String lemma = Strings.isNullOrEmpty(t.getLemma()) ? null : t.getLemma();
      return pos == null && lemma == null ? null : new Tree.Reading(pos, lemma);
    }).nonNull().distinct().toList();
  }

  @Override
  public List<String> synthesize(String form, String lemma, String srcPos, String targetPos) {
    try {
      // Fails with NullPointerException when the language has no synthesizer; the true flag has
      // LanguageTool treat targetPos as a regular expression.
      Synthesizer synthesizer = Objects.requireNonNull(language.getSynthesizer());
      return Lists.newArrayList(synthesizer.synthesize(new AnalyzedToken(form, srcPos, lemma), targetPos, true));
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
