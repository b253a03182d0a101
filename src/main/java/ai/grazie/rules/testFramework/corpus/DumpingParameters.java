/*
 * Holds the languages, optional baseline and diff switch for a dumping run, parsed from arguments
 * or filled by the dialog; subclasses supply the dump and corpus roots, a diff filter and the
 * command for producing baseline dumps.
 */
package ai.grazie.rules.testFramework.corpus;

import ai.grazie.nlp.langs.Language;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/**
 * A set of parameters for which to create dumps
 */
public abstract class DumpingParameters {
  protected static final String NO_DIFFS = "--no-diffs";

  public static final List<Language> SUPPORTED_LANGUAGES = List.of(Language.ENGLISH, Language.GERMAN, Language.RUSSIAN, Language.UKRAINIAN);

  public List<Language> languages = new ArrayList<>();
  public @Nullable Baseline baseline = null;
  public boolean createDiffs = true;

  protected DumpingParameters() {
  }

  public static List<Language> parseCode(String arg) {
    // "all" expands to the four supported languages; an unknown code throws NullPointerException
    // with the message "Unknown" plus the code.
    return arg.equals("all") ? SUPPORTED_LANGUAGES : List.of(Objects.requireNonNull(Language.Companion.parse(arg), "Unknown " + arg));
  }

  protected void parseCommonArgs(String[] args) {
    for (String arg : args) {
      if (arg.equals(NO_DIFFS)) {
        // The flag may appear anywhere; every other argument adds languages, duplicates included.
        createDiffs = false;
      }
      else {
        languages.addAll(parseCode(arg));
      }
    }
  }

  public List<Language> getLanguages() {
    return languages;
  }

  public abstract Path getDumpRoot();

  public abstract Path getCorpusRepositoryRoot();

  public String filterDumpForDiff(String dump) {
    return dump;
  }

  public String toBaselineArgs() {
    // Example: English and German give "--no-diffs en de".
    return NO_DIFFS + " " + StreamEx.of(languages).map(l -> l.getIso().toString()).joining(" ");
  }

  public abstract String[] commandLineForDumpsBefore();
}
