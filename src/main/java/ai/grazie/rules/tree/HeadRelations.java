/*
 * Maps head-relation labels to short ids and back, and builds cached matchers that test a node's
 * relation id against a regex over labels. The fixed knownRelations list takes ids by position in
 * the static block, and internDynamic appends further labels at run time. Each appended label
 * grows byId, and byRelation holds the reverse mapping. A matcher resolves its regex to a set of
 * labels once, then compares the node's headRel id with one id or a bit set.
 */
package ai.grazie.rules.tree;

import ai.grazie.rules.util.regex.Regex;

import java.util.BitSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import one.util.streamex.StreamEx;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HeadRelations {
  public static final String FLAT_DEP = "flat_dep";
  /**
   * The position of each label is its id, with "root" at 0, so reordering changes the ids that
   * internIfKnown hands out for serialization.
   */
  private static final String[] knownRelations = {
    "root", "punct","nsubj","nsubj:pass","nsubj:outer","csubj","csubj:pass","expl","expl:pv","obj","iobj","obl","obl:tmod","obl:npmod","obl:agent","nmod","nmod:poss","nmod:npmod","nmod:tmod","nummod","nummod:gov","nummod:entity","amod","appos","advmod","compound","compound:prt","cop","cop:pass","aux","aux:pass","xcomp","xcomp:pred","ccomp","parataxis","parataxis:discourse","advcl","advcl:relcl","acl","acl:relcl","conj","cc","cc:preconj","case","mark","det","det:predet","det:poss","det:nummod","det:numgov","discourse","vocative","flat","flat:foreign","flat:name","flat:title","flat:range","flat:abs","flat:repeat","list","fixed","goeswith","orphan","dep","<unk>", FLAT_DEP, "clausal_comp",
  };

  /**
   * Each new label replaces this array with a longer copy, and volatile publishes the new array to
   * readers without locking.
   */
  private static volatile String[] byId;
  private static final Map<String, Short> byRelation = new ConcurrentHashMap<>();
  private static final Map<String, Matcher> matcherCache;

  static {
    String[] all = new String[knownRelations.length];
    for (short i = 0; i < knownRelations.length; i++) {
      String rel = knownRelations[i];
      all[i] = rel;
      byRelation.put(rel, i);
    }
    byId = all;
    matcherCache = new ConcurrentHashMap<>();
  }
  public static String byId(short id) {
    return byId[id];
  }

  /**
   * Accepts only labels already interned, from the list or from internDynamic; anything else
   * throws at once.
   */
  static short internKnown(String relation) {
    Short result = byRelation.get(relation);
    if (result == null) throw new IllegalArgumentException("Unknown head relation " + relation + "; is it a typo? If it's valid, add it to HeadRelations.knownRelations");
    return result;
  }

  /**
   * @return the id of one of {@link #knownRelations}, stable across runs, for serialization; null for other relations
   * and for "root", whose id 0 is the serialized marker of a relation written by name
   */
  static @Nullable Short internIfKnown(String relation) {
    Short result = byRelation.get(relation);
    // Ids at or past the list length come from internDynamic and may differ between runs, so they
    // are not returned.
    return result == null || result == 0 || result >= knownRelations.length ? null : result;
  }

  /**
   * The unlocked lookup serves labels already present, and the second lookup under the lock stops
   * two threads from giving one new label two ids. byId is replaced before the map entry is added,
   * so a thread that reads the new id finds it in byId.
   */
  static short internDynamic(@NotNull String relation) {
    Short existing = byRelation.get(relation);
    if (existing != null) return existing;

    synchronized (byRelation) {
      existing = byRelation.get(relation);
      if (existing != null) return existing;

      // The next id equals the current count, so the count is capped to keep ids within a short.
      if (byRelation.size() == Short.MAX_VALUE) throw new IllegalStateException("Too many head relations");

      short newId = (short) byId.length;
      String[] grown = new String[byId.length + 1];
      System.arraycopy(byId, 0, grown, 0, byId.length);
      grown[byId.length] = relation;
      byId = grown;
      byRelation.put(relation, newId);
      return newId;
    }
  }

  /**
   * One matcher per distinct regex string, shared between threads through the concurrent cache.
   */
  static Matcher matcher(@Language("RegExp") String relations) {
    return matcherCache.computeIfAbsent(relations, HeadRelations::doCreateMatcher);
  }

  /**
   * Takes the labels that the regex can enumerate; otherwise it tests every known label against
   * the whole regex and rejects a regex that matches none. Labels from internDynamic are not
   * considered.
   */
  private static Set<String> getMatchingRelations(String relations) {
    Set<String> values = Regex.parse(relations).possibleValues();
    if (values == null) {
      values = StreamEx.of(knownRelations).filter(Pattern.compile(relations).asMatchPredicate()).toSet();
      if (values.isEmpty()) throw new IllegalArgumentException("The regex " + relations + " matches no known relations, is a typo? If not, add some relations to HeadRelations.knownRelations");
    }
    return values;
  }

  private static Matcher doCreateMatcher(String relations) {
    Set<String> values = getMatchingRelations(relations);

    // A regex covering every known label gives a matcher that accepts any node, and its null
    // possibleRelations means "any".
    if (values.size() == knownRelations.length) {
      return new Matcher(null) {
        @Override
        public boolean matches(Node node) {
          return true;
        }
      };
    }

    // Several labels use a bit set indexed by id; every label goes through internKnown, which
    // throws for one never interned.
    if (values.size() == 1) {
      short rel = HeadRelations.internKnown(values.iterator().next());
      return new Matcher(values) {
        @Override
        public boolean matches(Node node) {
          return node.headRel == rel;
        }
      };
    }

    BitSet bits = new BitSet();
    for (String value : values) {
      bits.set(HeadRelations.internKnown(value));
    }
    return new Matcher(values) {
      @Override
      public boolean matches(Node node) {
        return bits.get(node.headRel);
      }
    };
  }


  /**
   * possibleRelations lists the accepted labels, or is null when all are accepted.
   */
  public static abstract class Matcher {
    final Set<String> possibleRelations;

    protected Matcher(Set<String> possibleRelations) {
      this.possibleRelations = possibleRelations;
    }

    // Node#headRel must be initialized before calling this method
    public abstract boolean matches(Node node);
  }
}
