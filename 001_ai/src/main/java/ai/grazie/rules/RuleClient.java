package ai.grazie.rules;

public enum RuleClient {
  IDE, Web, InternalUI;

  /**
   * Web lacks consistency checks, auto-fixes and the variant setting. Only IDE has an implicit
   * variant.
   */
  public boolean supportsConsistencyChecks() {
    return this != Web;
  }

  public boolean supportsAutoFixes() {
    return this != Web;
  }

  public boolean hasImplicitVariant() {
    return this == IDE;
  }

  public boolean hasVariantSetting() {
    return this != Web;
  }
}
