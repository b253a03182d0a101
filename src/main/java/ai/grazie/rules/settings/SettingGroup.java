package ai.grazie.rules.settings;

import java.util.List;

/**
 * Settings shown together under one heading.
 */
public record SettingGroup(String displayName, List<Setting> settings) {
  public SettingGroup(String displayName, Setting... settings) {
    this(displayName, List.of(settings));
  }
}
