package ai.grazie.rules.document;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a rule noted about one sentence for its document-wide pass, e.g. the style of serial commas
 * the sentence uses. Immutable: {@link #with} gives a copy.
 */
public final class Metadata {
  public static final Metadata EMPTY = new Metadata(Map.of());

  private final Map<Key<?>, Object> values;

  private Metadata(Map<Key<?>, Object> values) {
    this.values = values;
  }

  @Nullable
  public <T> T get(Key<T> key) {
    //noinspection unchecked
    return (T) values.get(key);
  }

  public boolean isEmpty() {
    return values.isEmpty();
  }

  /** A value the key already has is merged with the new one by {@link Key#mergeValues}. */
  public <T> Metadata with(Key<T> key, @NotNull T value) {
    Map<Key<?>, Object> copy = new HashMap<>(values);
    T old = get(key);
    copy.put(key, old == null ? value : key.mergeValues(old, value));
    return new Metadata(copy);
  }

  public Metadata merge(Metadata other) {
    Metadata result = this;
    for (Map.Entry<Key<?>, Object> entry : other.values.entrySet()) {
      result = result.withUnchecked(entry.getKey(), entry.getValue());
    }
    return result;
  }

  private <T> Metadata withUnchecked(Key<T> key, Object value) {
    //noinspection unchecked
    return with(key, (T) value);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Metadata that && values.equals(that.values);
  }

  @Override
  public int hashCode() {
    return values.hashCode();
  }

  @Override
  public String toString() {
    return values.toString();
  }

  /**
   * A kind of value rules note about sentences. Keys are told apart by their id, a constant of the
   * language's list of metadata kinds.
   */
  public abstract static class Key<T> {
    public final Enum<?> id;

    protected Key(Enum<?> id) {
      this.id = id;
    }

    protected abstract void serialize(DataOutput out, T value) throws IOException;

    protected abstract T deserialize(DataInput in) throws IOException;

    /** Combines two values noted in one sentence; by default the later one wins. */
    protected T mergeValues(T t1, T t2) {
      return t2;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Key<?> that && id.equals(that.id);
    }

    @Override
    public int hashCode() {
      return id.hashCode();
    }

    @Override
    public String toString() {
      return id.name();
    }
  }
}
