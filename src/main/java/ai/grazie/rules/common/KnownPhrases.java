/*
 * Loads per-language phrase lists from resources and finds the spans of a sentence where any
 * phrase appears with acceptable casing. The lists are multi-word spellings, diacritics files with
 * "phrase;source" lines, and accepted no-suggest lists, each kept under its file path.
 * validPhrases builds an Aho-Corasick trie over the lowercased phrases on first use and scans a
 * lowercased view of the sentence. It keeps only hits at word boundaries and checks the real text
 * against the original-case candidates with isAllowed. forLanguage caches one instance per
 * language.
 */
package ai.grazie.rules.common;

import ai.grazie.nlp.langs.Language;
import ai.grazie.nlp.patterns.Pattern;
import ai.grazie.rules.tree.Formatter;
import ai.grazie.rules.tree.TextRange;
import ai.grazie.rules.tree.TreeSupport;
import ai.grazie.rules.util.CharUtil;
import ai.grazie.rules.util.LengthPreservingLowerCase;
import ai.grazie.rules.util.regex.Regex;

import com.hankcs.algorithm.AhoCorasickDoubleArrayTrie;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import one.util.streamex.EntryStream;
import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.languagetool.tools.StringTools;

public class KnownPhrases {
  public final Language language;
  private final Map<String, List<Phrase>> knownPhrases = new LinkedHashMap<>();
  /**
   * Built on the first validPhrases call and read through a local copy. Threads racing on that
   * first call may each build a trie, and each then uses its own.
   */
  private volatile AhoCorasickDoubleArrayTrie<Serializable> trie;

  private static final Map<Language, KnownPhrases> instances = new ConcurrentHashMap<>();

  /** One shared instance per language. */
  public static KnownPhrases forLanguage(Language language) {
    return instances.computeIfAbsent(language, KnownPhrases::new);
  }

  public KnownPhrases(Language language) {
    this.language = language;

    // Entries go into the LinkedHashMap in a fixed order: the international file before the
    // language one, then the diacritics files, then the accepted no-suggest lists. Missing
    // resources are skipped.
    for (String file : multiWordFiles()) {
      if (WordSet.resourceExists(file)) {
        knownPhrases.put(file, readRegexFile(file));
      }
    }

    // Makes equal source strings share one instance across both diacritics files.
    Map<String, String> sourceInterner = new HashMap<>();
    for (String file : List.of(diacriticsPath(), geoDiacriticsPath())) {
      if (WordSet.resourceExists(file)) {
        List<Phrase> filePhrases = new ArrayList<>();
        knownPhrases.put(file, filePhrases);
        for (String line : WordSet.loadLines(file)) {
          // The limit of 2 keeps everything after the first ';' as the source, even if it contains
          // more semicolons.
          String[] parts = line.split(";", 2);
          filePhrases.add(new Phrase(parts[0], sourceInterner.computeIfAbsent(parts[1], __ -> parts[1])));
        }
      }
    }

    for (String file : Stream.of("international", language.getIso().toString()).map(s -> s + "/accepted_nosuggest.txt").toList()) {
      if (WordSet.resourceExists(file)) {
        knownPhrases.put(file, readRegexFile(file));
      }
    }
  }

  private static List<Phrase> readRegexFile(String file) {
    List<Phrase> filePhrases = new ArrayList<>();
    for (String line : WordSet.loadLines(file)) {
      if (!line.startsWith("#") && !line.isBlank()) {
        // Each line is a regex expanded into all the strings it can match. Every string becomes a
        // Phrase whose source is the raw line. Comment and blank lines are skipped.
        Set<String> phrases = Regex.parse(line).possibleValues();
        assert phrases != null :
          "The entries in " + file + " should be finite enumerable regexes with not too many possible values. " +
          "Couldn't extract values from: " + line;

        // sort upon loading to avoid nondeterminism
        for (String phrase : StreamEx.of(phrases).sorted(String.CASE_INSENSITIVE_ORDER)) {
          filePhrases.add(new Phrase(phrase, line));
        }
      }
    }
    return filePhrases;
  }

  public List<Phrase> phrasesFromFile(String file) {
    return knownPhrases.getOrDefault(file, List.of());
  }

  public String geoDiacriticsPath() {
    return language.getIso() + "/geo_diacritics.txt";
  }

  public String diacriticsPath() {
    return language.getIso() + "/diacritics.txt";
  }

  List<String> multiWordFiles() {
    return Stream.of("international", language.getIso().toString()).map(s -> s + "/multi-word-spelling.txt").toList();
  }

  public List<TextRange> validPhrases(String sentence) {
    List<TextRange> result = new ArrayList<>();
    var trie = this.trie;
    if (trie == null) {
      this.trie = trie = buildTrie();
    }
    // Trie offsets are used directly on the original sentence, which relies on the lowercased view
    // keeping the same length.
    trie.parseText(new LengthPreservingLowerCase(sentence), (start, end, entry) -> {
      if (Pattern.isWordBoundaryBefore(sentence, start) && Pattern.isWordBoundaryBefore(sentence, end)) {

        // The entry is a single String, or a String[] when several original spellings share one
        // lowercased key, as buildTrie sets up.
        Stream<String> candidates = entry instanceof String ? Stream.of((String) entry) : StreamEx.of(((String[]) entry));
        if (isActualTextAcceptable(start, sentence.substring(start, end), candidates, sentence)) {
          result.add(new TextRange(start, end));
        }
      }
    });
    return result;
  }

  private AhoCorasickDoubleArrayTrie<Serializable> buildTrie() {
    Map<String, List<String>> trieMap = new HashMap<>();
    for (var value : knownPhrases.values()) {
      for (var p : value) {
        String phrase = p.phrase;
        //noinspection ObjectAllocationInLoop
        trieMap.computeIfAbsent(new LengthPreservingLowerCase(phrase).toString(), __ -> new ArrayList<>()).add(phrase);
      }
    }

    var trie = new AhoCorasickDoubleArrayTrie<Serializable>();
    trie.build(
      EntryStream.of(trieMap)
        .mapValues(v -> v.size() > 1 ? v.toArray(new String[0]) : v.get(0))
        .toSortedMap()
    );
    return trie;
  }

  static boolean isActualTextAcceptable(int start, String actual, Stream<String> suggestions, String sentence) {
    // Runs of whitespace become one space, symbols such as emoji are removed, and ASCII
    // apostrophes become ’. So "don't" in the text can match an expected "don’t".
    String clean = actual.replaceAll("[\\s\\p{Z}]+", " ")
      .replaceAll("\\p{So}", "") // remove e.g. emoji
      .replaceAll("'", "’"); // canonicalize apostrophes
    return suggestions.anyMatch(sug -> isAllowed(clean, sug, start, sentence));
  }

  private static boolean isAllowed(String actual, String expected, int start, String sentence) {
    if (expected.equals(actual)) return true;

    if (actual.equalsIgnoreCase(expected)) {
      // allow all-upper-case text like "ABC" for expected "abc", and names like "McDONALD"
      if (isUpperCaseOnly(actual) || actual.matches("(Mc|Le)[A-Z]+")) {
        return true;
      }

      // the remaining cases apply only if the first expected word has no upper-case letters
      if (!expected.split(" ")[0].chars().noneMatch(Character::isUpperCase)) {
        return false;
      }

      // allow "Abc" for expected "abc" at a sentence start or after a quote
      if ((TreeSupport.isCapitalizedSentenceStart(sentence, start) || Formatter.possiblyEndsWithSentenceBoundary(sentence.substring(0, start))
        || start > 0 && CharUtil.isAnyOf("'\"“”„«»`‘’", sentence.charAt(start - 1))
      ) && actual.equals(StringTools.uppercaseFirstChar(expected))) {
        return true;
      }

      // allow capitalized words, for mixed-case expectations only in a header
      return isAllCapitalized(actual) && (!StringUtils.isMixedCase(expected) || looksLikeAllCapitalizedHeader(sentence));
    }
    return false;
  }

  private static boolean looksLikeAllCapitalizedHeader(String sentence) {
    // A header here has every word capitalized and no possible sentence-ending boundary.
    return isAllCapitalized(sentence) && !Formatter.possiblyEndsWithSentenceBoundary(sentence);
  }

  /**
   * @return true if the phrase contains no lower-case letters
   */
  private static boolean isUpperCaseOnly(String phrase) {
    return phrase.chars().noneMatch(Character::isLowerCase);
  }

  /**
   * Return true if no word in the text starts with a lower-case letter.
   * Lower-case letters inside a word are allowed.
   */
  private static boolean isAllCapitalized(String sentence) {
    // A lower-case letter fails only at the start of a word. So "Machine-learning Tools" passes,
    // because '-' counts as a word character.
    for (int i = 0; i < sentence.length(); i++) {
      if (Character.isLowerCase(sentence.charAt(i))) {
        if (i == 0 || !isWordChar(sentence.charAt(i - 1))) {
          return false;
        }
      }
    }
    return true;
  }

  private static boolean isWordChar(char c) {
    return Character.isLetterOrDigit(c) || c == '-' || c == '_';
  }

  public record Phrase(String phrase, String source) {
  }
}
