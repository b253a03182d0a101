/*
 * Gives the POS tag strings of each language dense short ids, so tag sets can be tested against
 * regex-selected tags with bit masks. The id table is an immutable Mapping that is replaced
 * copy-on-write under a lock when new tags appear, while readers use the volatile field without
 * locking. A MatchedBitSet remembers the Mapping it was built from. needsUpdate reports when newer
 * tags exist, and growMatchedSet then tests only the tags added since.
 */
package ai.grazie.rules.tree;

import ai.grazie.nlp.langs.Language;
import ai.grazie.rules.util.regex.RegexMatcher;

import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

class PosEnumerator {
  private static final short[] EMPTY_SHORT_ARRAY = new short[0];
  /**
   * One instance per language, created lazily on first request.
   */
  private static final Map<Language, PosEnumerator> instances = new ConcurrentHashMap<>();

  private final Language language;
  private volatile Mapping mapping;
  private final Object lock = new Object();

  private PosEnumerator(Language language) {
    this.language = language;
    // The null placeholder reserves id 0, so real ids start at 1 and a tag's id equals its
    // position in byId.
    mapping = new Mapping(Map.of(), Collections.singletonList(null), language);
  }

  static PosEnumerator forLanguage(Language language) {
    return instances.computeIfAbsent(language, PosEnumerator::new);
  }

  record Mapping(Map<String, Short> byPos, List<String> byId, Language language) {
    /**
     * Returns null as soon as any tag is unknown, so enumerate knows it must extend the mapping.
     */
    private short @Nullable [] tryEnumerate(List<String> posTags) {
      int size = posTags.size();
      if (size == 0) {
        return EMPTY_SHORT_ARRAY;
      }

      short[] result = new short[size];
      for (int i = 0; i < size; i++) {
        Short id = byPos.get(posTags.get(i));
        if (id == null) return null;
        result[i] = id;
      }
      return result;
    }

    Mapping ensureEnumerated(List<String> posTags) {
      List<String> missing = posTags.stream().filter(s -> !byPos.containsKey(s)).distinct().toList();
      if (missing.isEmpty()) return this;

      // Ids are shorts, so at most Short.MAX_VALUE tags fit.
      if (byPos.size() + missing.size() > Short.MAX_VALUE) {
        throw new IllegalStateException("Too many pos tags (time to change short to int?), cannot add " + missing);
      }
      List<String> newById = new ArrayList<>(byId);
      Object2ObjectOpenHashMap<String, Short> map = new Object2ObjectOpenHashMap<>(byPos);
      newById.addAll(missing);

      for (String pos : missing) {
        // Each new id is the map size before insertion plus one. For example, byPos {NN=1} with
        // missing [VB, JJ] gives VB=2 and JJ=3, and byId [null, NN, VB, JJ].
        map.put(pos, (short)(map.size() + 1));
      }
      return new Mapping(map, newById, language);
    }
  }

  short[] enumerate(List<String> posTags) {
    // Lock-free fast path. Inside the lock, ensureEnumerated recomputes the missing tags against
    // the latest mapping, so tags added meanwhile by another thread are not added twice.
    // Afterwards every tag is known, so requireNonNull cannot fail.
    short[] result = mapping.tryEnumerate(posTags);
    if (result != null) {
      return result;
    }

    synchronized (lock) {
      mapping = mapping.ensureEnumerated(posTags);
    }
    return Objects.requireNonNull(mapping.tryEnumerate(posTags));
  }

  /**
   * The source is null, so needsUpdate is false for this set.
   */
  MatchedBitSet matchTags(List<String> posTags) {
    BitSet bits = new BitSet();
    for (short id : enumerate(posTags)) {
      bits.set(id);
    }
    return new MatchedBitSet(null, bits.toLongArray());
  }

  MatchedBitSet growMatchedSet(RegexMatcher matcher, @Nullable MatchedBitSet prev) {
    if (prev != null && prev.source.language != language) {
      throw new AssertionError("POS patterns should not be shared between languages (" + prev.source.language + " and " + language + ")");
    }

    // Reading the volatile field once keeps the bits and the recorded source consistent, even if
    // another thread adds tags concurrently.
    Mapping mapping = this.mapping;
    List<String> posTags = mapping.byId();
    BitSet bits = prev != null ? BitSet.valueOf(prev.matched) : new BitSet();
    // Only ids added since prev was built are tested. A prev over 4 entries (the placeholder plus
    // 3 tags) against a current mapping of 6 checks only ids 4 and 5; without a prev, checking
    // starts at 1.
    for (int i = prev == null ? 1 : prev.source.byId.size(); i < posTags.size(); i++) {
      if (matcher.matches(posTags.get(i))) bits.set(i);
    }
    return new MatchedBitSet(mapping, bits.toLongArray());
  }

  class MatchedBitSet {
    private final Mapping source;
    private final long[] matched;

    MatchedBitSet(Mapping source, long[] matched) {
      this.source = source;
      this.matched = matched;
    }

    boolean needsUpdate() {
      return source != null && PosEnumerator.this.mapping != source;
    }

    /**
     * True if any id's bit is set: id >> 6 selects the word and id & 63 the bit, so id 70 is word
     * 1, bit 6. toLongArray drops trailing zero words. Because the ids are sorted, once one falls
     * past the stored words all later ones do too, so false is final.
     */
    boolean matchIds(short[] sortedIds) {
      for (short id : sortedIds) {
        int longIndex = id >> 6;
        if (longIndex >= matched.length) {
          return false;
        }
        if ((matched[longIndex] & (1L << (id & 63))) != 0) {
          return true;
        }
      }
      return false;
    }
  }
}
