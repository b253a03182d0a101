package ai.grazie.rules;

public enum RuleClient {
  IDE, Web, InternalUI,
  /** A client with every capability, e.g. for testing each parameter value. */
  FullyCapable;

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

  /**
   * Only IDE may check offline, with local trees; rules needing cloud trees say so there.
   */
  public boolean hasLocalMode() {
    return this == IDE;
  }

  /**
   * Web checks sentences on their own, so document-wide rules that read sentence metadata are not
   * enabled for it by default.
   */
  public boolean supportsMetadataBasedDocumentAnalysis() {
    return this != Web;
  }

  public boolean suggestDiacriticsByDefault() {
    return this != Web;
  }
}
