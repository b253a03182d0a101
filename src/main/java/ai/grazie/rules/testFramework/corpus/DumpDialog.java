/*
 * Builds a Swing window where the user types language codes and picks how the new corpus dumps are
 * compared: against the Git baseline, against the latest existing dumps, or not at all. Every edit
 * of the code field recomputes the affected existing dumps and the latest-dump baseline, relabels
 * the three radio buttons with hints, and enables or disables the latest-dump option. Choices
 * persist in per-directory Preferences: saveState writes them on OK, and restoreSavedState, which
 * the constructor does not call, reads them back. Subclasses implement okPressed and can call
 * fillParameters to turn the choices into DumpingParameters.
 */
package ai.grazie.rules.testFramework.corpus;

import ai.grazie.nlp.langs.Language;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import one.util.streamex.IntStreamEx;
import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

/**
 * A dialog to specify the corpus dumping parameters
 */
public abstract class DumpDialog extends JFrame {

  /**
   * Prefix for the grey hint text appended after each radio label: three non-breaking spaces of
   * indent, then a light-grey font.
   */
  protected static final String COMMENT_PREFIX_HTML = "&nbsp;&nbsp;&nbsp;<font color='#B0B0B0'>";
  protected JPanel contentPane = new JPanel(new BorderLayout(0, 10));
  protected JButton buttonOK = new JButton("Dump");
  protected JButton buttonCancel = new JButton("Cancel");
  protected JTextField codeField = new JTextField();
  protected JRadioButton justDumpRadio = new JRadioButton("Just dump");
  protected JRadioButton compareWithGitBaselineRadio = new JRadioButton("Compare with Git baseline");
  protected JRadioButton compareWithLatestDumpRadio = new JRadioButton("Compare with latest dump");
  protected JPanel optionsPanel = new JPanel();
  protected final GitBaseline gitBaseline;
  /**
   * Rebuilt on every code-field edit; null when there is no latest-dump baseline for the typed
   * languages, which disables the latest-dump radio.
   */
  protected @Nullable LatestBaseline latestBaseline;
  /**
   * Existing dumps per language, looked up for each typed language to build the hints and the
   * latest baseline.
   */
  protected final Map<Language, List<DumpFile>> existingDumps;

  /**
   * Settings are kept per working directory. The absolute path with all slashes and backslashes
   * removed becomes the node name, e.g. "/work/repo" gives "workrepo". A name longer than the
   * Preferences limit is cut and ends with a hash of the whole name.
   */
  protected final Preferences preferences = Preferences.userNodeForPackage(getClass())
          .node(nodeName(Path.of("").toAbsolutePath().normalize().toString().replaceAll("[/\\\\]", "")));

  /**
   * Worked example: for a 100-character name and a hash of "1a2b3c4d", the first 72 characters are
   * kept and the hash is appended, giving exactly Preferences.MAX_NAME_LENGTH (80) characters;
   * shorter names pass unchanged.
   */
  private static String nodeName(String name) {
    if (name.length() <= Preferences.MAX_NAME_LENGTH) return name;
    String hash = Integer.toHexString(name.hashCode());
    return name.substring(0, Preferences.MAX_NAME_LENGTH - hash.length()) + hash;
  }

  /**
   * This order drives both the on-screen stacking of the radios and the Up/Down cycling in
   * switchRadio, which works on indices into this list.
   */
  protected List<JRadioButton> radios = List.of(compareWithGitBaselineRadio, compareWithLatestDumpRadio, justDumpRadio);

  protected static final String LANG_CODES_SETTING_KEY = "language.codes";
  protected static final String COMPARISON_KEY = "comparison";

  static {
    try {
      UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Only wires components and listeners; the initial radio stays Just dump from createRadioPanel
   * until restoreSavedState is called.
   */
  protected DumpDialog(GitBaseline gitBaseline, Map<Language, List<DumpFile>> existingDumps) {
    this.gitBaseline = gitBaseline;
    this.existingDumps = existingDumps;

    contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    
    contentPane.add(createTopPanel(), BorderLayout.NORTH);
    contentPane.add(optionsPanel, BorderLayout.CENTER);
    contentPane.add(createButtonPanel(), BorderLayout.SOUTH);

    // Makes Enter activate Dump through the root pane, as well as through the keyboard action
    // registered below.
    getRootPane().setDefaultButton(buttonOK);

    // The document listener must be attached before restoreSavedState sets the text, so that the
    // restored codes immediately refresh the labels and latestBaseline.
    addListenerOnDumpType();
    radios.forEach(radio -> radio.addChangeListener(ignored -> onRadioChange()));

    buttonOK.addActionListener(e -> onOK());
    buttonCancel.addActionListener(e -> onCancel());

    // Closing the window is routed to onCancel instead of the default hide, so the close button,
    // Cancel and Escape all take the same path.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        onCancel();
      }
    });
    setContentPane(contentPane);

    // placeholder for later contents from option checkboxes
    optionsPanel.setLayout(new BorderLayout());

    // Escape cancels and Enter confirms from anywhere in the window; Enter reaches onOK directly,
    // which is why onOK checks the button's enabled state.
    contentPane.registerKeyboardAction(e -> onCancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    contentPane.registerKeyboardAction(e -> onOK(), KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    // Up and Down in the code field cycle the comparison radios, so the choice can be made without
    // leaving the text field.
    codeField.registerKeyboardAction(ignored -> switchRadio(-1), KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_FOCUSED);
    codeField.registerKeyboardAction(ignored -> switchRadio(+1), KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_FOCUSED);
  }

  protected void onOK() {
    // Keyboard Enter bypasses the button, so this guard stops a disabled Dump (latest-dump mode
    // with no latest baseline) from proceeding.
    if (!buttonOK.isEnabled()) return;

    // The window closes first; saveState still reads the component values afterwards, and then the
    // subclass runs its action.
    dispose();
    saveState();
    okPressed();
  }

  protected void resizeToFitContent() {
    Dimension size = getSize();
    Dimension prefSize = getPreferredSize();
    // Only grows the window: each dimension takes the larger of the current and the preferred
    // size, so a shorter label later never shrinks it.
    setSize(Math.max(size.width, prefSize.width), Math.max(size.height, prefSize.height));
  }

  private JPanel createTopPanel() {
    JPanel inputRow = new JPanel(new BorderLayout(5, 0));
    inputRow.add(new JLabel("Enter the languages (e.g., 'en' or 'ru uk' or 'all'):"), BorderLayout.WEST);
    inputRow.add(codeField, BorderLayout.CENTER);
    JPanel panel = new JPanel(new BorderLayout(0, 5));
    panel.add(inputRow, BorderLayout.NORTH);
    panel.add(createRadioPanel(), BorderLayout.CENTER);
    return panel;
  }

  private JPanel createRadioPanel() {
    JLabel arrowLabel = new JLabel("↑↓");
    arrowLabel.setToolTipText("Up/Down arrows move the selection");
    JPanel radiosPanel = new JPanel();
    radiosPanel.setLayout(new BoxLayout(radiosPanel, BoxLayout.Y_AXIS));
    ButtonGroup buttonGroup = new ButtonGroup();
    // Just dump is the initial selection until any saved state is restored.
    justDumpRadio.setSelected(true);
    for (JRadioButton radio : radios) { radiosPanel.add(radio); buttonGroup.add(radio); }
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(arrowLabel, BorderLayout.WEST);
    panel.add(radiosPanel, BorderLayout.CENTER);
    return panel;
  }

  private JPanel createButtonPanel() {
    JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    panel.add(buttonOK);
    panel.add(buttonCancel);
    return panel;
  }

  protected static String getJustDumpHint(List<DumpFile> affectedDumps) {
    // Fresh dumps (dump_LL.txt) are excluded, matching createDiffs, which never diffs against a
    // dump with an empty infix; an empty result gives an empty hint.
    List<DumpFile> comparedDumps = affectedDumps.stream().filter(dump -> !dump.isFresh()).toList();
    return comparedDumps.isEmpty() ? ""
                                   : "diffs will be generated against " + renderDumps(comparedDumps);
  }

  protected static String renderDumps(List<DumpFile> comparedDumps) {
    int maxDumpsToShow = 2;
    // Example: five dumps render as the first two names followed by ", and 3 more "; two or fewer
    // dumps list every name with no tail.
    String s = StreamEx.of(comparedDumps).limit(maxDumpsToShow).map(DumpFile::fileName).joining(", ");
    int remaining = comparedDumps.size() - maxDumpsToShow;
    return s + (remaining > 0 ? ", and " + remaining + " more " : "");
  }

  protected void saveState() {
    preferences.put(LANG_CODES_SETTING_KEY, codeField.getText());

    // The stored strings "git", "latest" and "justDump" must match the cases read back in
    // restoreSavedState.
    preferences.put(COMPARISON_KEY, compareWithGitBaselineRadio.isSelected()
            ? "git" : compareWithLatestDumpRadio.isSelected()
                      ? "latest" : "justDump");
  }

  public void restoreSavedState() {
    // With nothing stored, or with an unrecognised value, the Git baseline radio is selected.
    JRadioButton radio = switch (preferences.get(COMPARISON_KEY, "git")) {
      case "justDump" -> justDumpRadio;
      case "latest" -> compareWithLatestDumpRadio;
      default -> compareWithGitBaselineRadio;
    };
    radio.setSelected(true);

    String prevValue = preferences.get(LANG_CODES_SETTING_KEY, "en");
    // Setting the text fires the document listener, so the labels and latestBaseline are refreshed
    // for the restored codes; selectAll lets the first keystroke replace them.
    codeField.setText(prevValue);
    codeField.selectAll();
  }

  protected StreamEx<String> langCodes() {
    // Splitting on whitespace yields an empty first element when the text starts with spaces, e.g.
    // " en  ru" gives "", "en", "ru", so empty pieces are dropped.
    return StreamEx.of(codeField.getText().split("\\s+")).filter(s -> !s.isEmpty());
  }

  protected abstract void okPressed();

  protected void onCancel() {
    dispose();
  }

  protected void onRadioChange() {
    // Dump is disabled only when the latest-dump radio is selected while that radio is disabled
    // for lack of a latest baseline; every other combination enables it.
    buttonOK.setEnabled(!compareWithLatestDumpRadio.isSelected() || compareWithLatestDumpRadio.isEnabled());
  }

  protected void switchRadio(int delta) {
    // Example with three radios: a selection at index 0 and delta -1 gives (0 - 1 + 3) % 3 = 2,
    // wrapping to Just dump; adding the size keeps the left operand non-negative.
    int selected = IntStreamEx.ofIndices(radios).findFirst(i -> radios.get(i).isSelected()).orElseThrow();
    int toSelect = (selected + delta + radios.size()) % radios.size();
    // A disabled target is skipped by one more step in the same direction; only one skip is
    // attempted.
    if (!radios.get(toSelect).isEnabled()) {
      toSelect = (toSelect + delta + radios.size()) % radios.size();
    }
    radios.get(toSelect).setSelected(true);
    buttonOK.setSelected(true);
  }

  protected List<DumpFile> affectedDumps() {
    return StreamEx.of(affectedLangs()).flatCollection(existingDumps::get).toList();
  }

  protected List<Language> affectedLangs() {
    try {
      // An unknown code makes parseCode throw NullPointerException, so half-typed input yields no
      // languages instead of an error; distinct drops duplicates such as those from "en all".
      return langCodes().flatCollection(DumpingParameters::parseCode).distinct().toList();
    }
    catch (NullPointerException e) {
      return List.of();
    }
  }

  protected void initCheckBox(JCheckBox cb, String key, boolean defaultValue) {
    // The indicator compares against defaultValue, so the box turns blue and gets a tooltip
    // whenever it differs from the recommended value.
    ChangeListener listener = e -> updateDefaultStateIndicator(cb, cb.isSelected() == defaultValue);
    cb.addChangeListener(listener);
    cb.setSelected(preferences.getBoolean(key, defaultValue));
    // Called by hand because setSelected fires no change event when the restored value equals the
    // current one; the listener ignores its event, so null is passed.
    listener.stateChanged(null);
  }

  protected static void updateDefaultStateIndicator(JComponent component, boolean isDefaultState) {
    component.setForeground(isDefaultState ? Color.BLACK : Color.BLUE);
    component.setToolTipText(isDefaultState ? null : "The setting value differs from the recommended one");
  }

  public void showDialog() {
    pack();
    // Centres the window on the screen after pack has sized it.
    setLocationRelativeTo(null);
    setVisible(true);
  }

  protected void addListenerOnDumpType() {
    codeField.getDocument().addDocumentListener(new DocumentListener() {
      @Override public void insertUpdate (DocumentEvent e) { changedUpdate(e); }
      @Override public void removeUpdate (DocumentEvent e) { changedUpdate(e); }

      @Override
      public void changedUpdate(DocumentEvent e) {
        // Each edit recomputes the dumps for the typed languages and a fresh latest baseline, then
        // rewrites all three labels with their hints.
        List<DumpFile> affectedDumps = affectedDumps();
        latestBaseline = LatestBaseline.create(affectedDumps, affectedLangs());
        compareWithGitBaselineRadio.setText("<html>Compare with Git baseline: " + gitBaseline.describe() +
                                            COMMENT_PREFIX_HTML + (affectedDumps.isEmpty() ? "" : " existing dumps will be deleted"));
        justDumpRadio.setText("<html>Just dump" + COMMENT_PREFIX_HTML + getJustDumpHint(affectedDumps));
        compareWithLatestDumpRadio.setText("<html>Compare with the latest dumps" + (latestBaseline == null ? ""
                : ": " + latestBaseline.renderDumps() + COMMENT_PREFIX_HTML + " they will become the baseline, other dumps will be deleted"));
        // Enabling must come before onRadioChange, so that the Dump button reflects whether the
        // latest-dump option is usable.
        compareWithLatestDumpRadio.setEnabled(latestBaseline != null);

        onRadioChange();
        // Resizing is deferred to a later event-queue turn, after this document event has finished
        // updating the labels.
        SwingUtilities.invokeLater(DumpDialog.this::resizeToFitContent);
      }
    });
  }

  protected void fillParameters(DumpingParameters parameters) {
    // Unknown codes make parseCode throw here, unlike in affectedLangs, which catches that
    // exception.
    parameters.languages = langCodes().toFlatList(DumpingParameters::parseCode);
    // The Git radio maps to the Git baseline, Just dump to no baseline, and the latest radio to
    // the current latestBaseline.
    parameters.baseline = compareWithGitBaselineRadio.isSelected() ? gitBaseline :
                          justDumpRadio.isSelected() ? null : latestBaseline;
    // Diffs are always requested from the dialog, unlike command-line runs, where --no-diffs
    // clears the flag.
    parameters.createDiffs = true;
  }
}
