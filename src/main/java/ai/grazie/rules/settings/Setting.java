package ai.grazie.rules.settings;

/**
 * Something a user can set: a rule's switch or a parameter with a choice of values.
 */
public interface Setting {
  String displayName();

  /**
   * One of the choices of a setting.
   */
  record Value(String id, String displayName) {
    @Override
    public String toString() {
      return displayName;
    }
  }
}
