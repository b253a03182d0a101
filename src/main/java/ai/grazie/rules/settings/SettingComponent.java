/*
 * Builds a Swing panel that lets a user turn grammar rules on or off and pick values for their
 * parameters. The constructor asks the toolkit for setting groups and builds one GroupComponent
 * per group, each holding one SettingSection per setting. While they are built, sections register
 * their checkboxes and combo boxes in the shared maps, and every later operation works through
 * those maps. loadState copies a SettingState into the widgets and getState reads back only the
 * values that differ from the defaults. Defaults depend on the style field, so call loadState
 * before relying on reset labels or getState. A filter field hides groups and sections whose text
 * does not contain the typed string.
 */
package ai.grazie.rules.settings;

import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.toolkit.LanguageToolkit;
import ai.grazie.rules.tree.Parameter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SettingComponent extends JPanel {
  private final LanguageToolkit toolkit;
  private final RuleClient client;
  private final UI ui;
  private final FontMetrics metrics;
  private final JScrollPane scrollPane;
  /**
   * Null until loadState supplies a style; while null, parameter defaults use
   * TextStyle.Unspecified and rule defaults use isRuleEnabledByDefaultAnywhere.
   */
  private @Nullable TextStyle style;

  /**
   * All four maps are filled only while sections are built in the constructor; insertion order
   * follows the on-screen order, so getState and somethingModified walk settings top to bottom.
   */
  private final Map<RuleSetting, JCheckBox> ruleToSetting = new LinkedHashMap<>();
  private final Map<Parameter, JComboBox<Setting.Value>> paramToSetting = new LinkedHashMap<>();
  private final Map<SettingGroup, GroupComponent> groupComponents = new LinkedHashMap<>();
  /**
   * Several settings can share one reset component here: a rule and each of its sub-parameters map
   * to the same label.
   */
  private final Map<Setting, JComponent> settingToReset = new LinkedHashMap<>();

  public SettingComponent(LanguageToolkit toolkit, RuleClient client, UI ui) {
    super(new BorderLayout());
    this.toolkit = toolkit;
    this.client = client;
    this.ui = ui;

    metrics = getFontMetrics(getFont());
    int lineHeight = metrics.getHeight();

    List<SettingGroup> settings = toolkit.getSettings(client);
    // The content panel must be built before createNavigationPanel, because the navigation panel
    // iterates groupComponents, which createContentPanel fills.
    scrollPane = new JScrollPane(createContentPanel(settings));
    scrollPane.setBorder(emptyBorder(0));
    // One wheel or arrow step scrolls by one text line.
    scrollPane.getVerticalScrollBar().setUnitIncrement(lineHeight);

    // The horizontal gap between the navigation bar and the content is the width of "WW" in the
    // panel font.
    JPanel root = new JPanel(new BorderLayout(metrics.stringWidth("WW"), 0));
    root.setBackground(getGeneralBackground());

    root.add(scrollPane, BorderLayout.CENTER);
    if (ui.shouldShowNavBar(settings)) {
      root.add(createNavigationPanel(), BorderLayout.WEST);
    }
    root.add(ui.createFilterComponent(this::filter), BorderLayout.NORTH);

    add(root);
  }

  /**
   * Each group filters itself; an empty string matches every text, because contains("") is always
   * true, so clearing the field shows everything again.
   */
  protected void filter(String searchText) {
    groupComponents.values().forEach(c -> c.filter(searchText));
  }

  /**
   * Groups are stacked in column 0, each below the previous one, followed by two empty filler
   * labels that take up the spare space.
   */
  private JPanel createContentPanel(List<SettingGroup> settings) {
    JPanel main = new JPanel(new GridBagLayout());
    main.setBackground(getGeneralBackground());

    GridBagConstraints c = createMainPanelConstraints();
    for (SettingGroup group : settings) {
      GroupComponent comp = new GroupComponent(group);
      groupComponents.put(group, comp);
      main.add(comp, c);
    }

    // A filler with weighty 1 absorbs the leftover height so the groups stay packed at the top
    // instead of spreading out.
    c.fill = GridBagConstraints.VERTICAL;
    c.weighty = 1.0;
    main.add(new JLabel(), c);

    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 1;
    c.gridy = 1;
    // A gridheight of 0 is GridBagConstraints.REMAINDER. With weightx 1 this column-1 filler takes
    // the spare width, so the groups keep their preferred width.
    c.gridheight = 0;
    c.weightx = 1.0;
    main.add(new JLabel(), c);
    return main;
  }

  /**
   * gridy keeps its RELATIVE default, so each component added with these constraints goes below
   * the previous one.
   */
  private static GridBagConstraints createMainPanelConstraints() {
    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridx = 0;
    return c;
  }

  /**
   * Adds one clickable label per group, in groupComponents order. A click scrolls the content to
   * that group, and hovering darkens the label background.
   */
  private JPanel createNavigationPanel() {
    JPanel navPanel = new JPanel(new GridBagLayout());
    navPanel.setOpaque(false);

    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.NORTHWEST;
    c.fill = GridBagConstraints.HORIZONTAL;
    // Internal padding equals the width of one "w", which gives the links a roomier click area.
    c.ipadx = c.ipady = metrics.stringWidth("w");
    c.gridx = 0;
    c.weightx = 1.0;
    for (Map.Entry<SettingGroup, GroupComponent> entry : groupComponents.entrySet()) {
      JLabel navLink = new JLabel(entry.getKey().displayName());
      navLink.setBackground(getGeneralBackground());
      navLink.setOpaque(true);
      GroupComponent mainComponent = entry.getValue();
      navPanel.add(navLink, c);
      navLink.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      navLink.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          scrollComponentToVisible(mainComponent);
        }

        @Override
        public void mouseEntered(MouseEvent e) {
          navLink.setBackground(getGeneralBackground().darker());
        }

        @Override
        public void mouseExited(MouseEvent e) {
          navLink.setBackground(getGeneralBackground());
        }
      });
    }
    c.fill = GridBagConstraints.VERTICAL;
    c.weighty = 1.0;
    navPanel.add(new JLabel(), c);

    navPanel.setBorder(emptyBorder(metrics.stringWidth("w")));
    return navPanel;
  }

  /**
   * The rectangle starts at the component's top-left corner and is as tall as the viewport, so
   * scrolling shows that rectangle and places the group's top at the top of the view where the
   * content allows.
   */
  public void scrollComponentToVisible(JComponent component) {
    component.scrollRectToVisible(new Rectangle(component.getWidth(), scrollPane.getHeight()));
  }

  static EmptyBorder emptyBorder(int inset) {
    return new EmptyBorder(inset, inset, inset, inset);
  }

  private static EmptyBorder leftIndentBorder(int indent) {
    return new EmptyBorder(0, indent, 0, 0);
  }

  /**
   * Returns the default background of a fresh JPanel, that is, the current look-and-feel color. It
   * is protected so subclasses can supply another color.
   */
  protected Color getGeneralBackground() {
    return new JPanel().getBackground();
  }

  /**
   * A rule and all its sub-parameters share one reset component. Clicking it restores each of
   * them, and it starts hidden until somethingModified finds one of them off its default.
   */
  private JPanel withResetLabel(Setting setting, JComponent comp) {
    List<Setting> relatedSettings = StreamEx.of(setting)
      .append(setting instanceof RuleSetting rs ? rs.getSubSettings() : List.of())
      .toList();

    JComponent reset = ui.createResetToDefaultComponent(() -> {
      for (Setting related : relatedSettings) {
        resetToDefault(related);
      }
    });
    reset.setVisible(false);
    for (Setting relatedSetting : relatedSettings) {
      settingToReset.put(relatedSetting, reset);
    }

    JPanel panel = new JPanel(new BorderLayout());
    panel.add(comp, BorderLayout.WEST);
    panel.add(reset, BorderLayout.EAST);
    return panel;
  }

  /**
   * Only the widget is changed. Its own listeners then call somethingModified, because setSelected
   * fires a change event and setSelectedItem fires an action event.
   */
  private void resetToDefault(Setting setting) {
    if (setting instanceof RuleSetting rs) {
      findRuleComponent(rs).setSelected(isEnabledByDefault(rs.rule));
    } else if (setting instanceof Parameter p) {
      findParamComponent(p).setSelectedItem(defaultParamValue(p));
    }
  }

  /**
   * For a parameter, this returns the checkbox of the first rule that lists it as a sub-setting,
   * or otherwise its own combo box. Any other setting type yields null. The lookup is a linear
   * scan over the rules.
   */
  public JComponent findParentSettingComponent(Setting setting) {
    if (setting instanceof Parameter p) {
      for (RuleSetting rs : ruleToSetting.keySet()) {
        if (rs.getSubSettings().contains(p)) {
          return findRuleComponent(rs);
        }
      }
      return findParamComponent(p);
    }

    return setting instanceof RuleSetting rs ? findRuleComponent(rs) : null;
  }

  /**
   * Anything that is not a RuleSetting is cast to Parameter, so any other Setting type throws
   * ClassCastException.
   */
  public JComponent findOwnSettingComponent(Setting setting) {
    return setting instanceof RuleSetting rs ? findRuleComponent(rs) : findParamComponent((Parameter)setting);
  }

  private JCheckBox findRuleComponent(RuleSetting rs) {
    return ruleToSetting.get(rs);
  }

  private JComboBox<Setting.Value> findParamComponent(Parameter p) {
    return paramToSetting.get(p);
  }

  private static void useSmallFont(JComponent component) {
    // Shrinks the font to 95% of its current size. Calling it twice compounds to about 90%.
    component.setFont(component.getFont().deriveFont(component.getFont().getSize() * 0.95f));
  }

  /**
   * Recomputes every reset label's visibility from scratch. A shared label becomes visible if at
   * least one of its related settings differs from its default, and every other label is hidden.
   */
  protected void somethingModified() {
    Set<JComponent> resetsToEnable = new HashSet<>();
    for (Map.Entry<RuleSetting, JCheckBox> entry : ruleToSetting.entrySet()) {
      if (entry.getValue().isSelected() != isEnabledByDefault(entry.getKey().rule)) {
        resetsToEnable.add(settingToReset.get(entry.getKey()));
      }
    }
    for (Map.Entry<Parameter, JComboBox<Setting.Value>> entry : paramToSetting.entrySet()) {
      if (entry.getValue().getSelectedItem() != defaultParamValue(entry.getKey())) {
        resetsToEnable.add(settingToReset.get(entry.getKey()));
      }
    }
    for (JComponent value : settingToReset.values()) {
      value.setVisible(resetsToEnable.contains(value));
    }
  }

  /**
   * deriveFont(int) changes only the style (plain, bold, italic) and keeps the size.
   */
  static void useFontStyle(JComponent component, int style) {
    component.setFont(component.getFont().deriveFont(style));
  }

  /**
   * Stores only deviations from defaults: parameter id to value id, plus the rule ids that were
   * explicitly enabled or disabled. UNCHANGED is the immutable empty state.
   */
  public record SettingState(
    Map<String, String> paramValues,
    Set<String> enabledRules,
    Set<String> disabledRules
  ) {
    public static final SettingState UNCHANGED = new SettingState(Map.of(), Set.of(), Set.of());

    /**
     * An explicit enable wins; otherwise the default applies unless the rule is disabled. Example:
     * with default true, a rule in disabledRules is off; with default false, it is on only if it
     * is in enabledRules. A rule listed in both sets counts as enabled.
     */
    public boolean isRuleEnabled(Rule rule, boolean defaultState) {
      return enabledRules.contains(rule.id) || defaultState && !disabledRules.contains(rule.id);
    }
  }

  /**
   * The style is stored first because every default used below depends on it.
   */
  public void loadState(SettingState state, @Nullable TextStyle style) {
    this.style = style;

    for (Map.Entry<RuleSetting, JCheckBox> entry : ruleToSetting.entrySet()) {
      Rule rule = entry.getKey().rule;
      entry.getValue().setSelected(state.isRuleEnabled(rule, isEnabledByDefault(rule)));
    }

    for (Map.Entry<Parameter, JComboBox<Setting.Value>> entry : paramToSetting.entrySet()) {
      Parameter param = entry.getKey();
      Setting.Value defaultState = defaultParamValue(param);
      // A parameter missing from the state falls back to the default id. An id that is not among
      // the possible values also ends up selecting the default value.
      String value = state.paramValues.getOrDefault(param.id(), defaultState.id());
      Setting.Value toSelect = StreamEx.of(param.possibleValues(client))
        .findFirst(v -> v.id().equals(value))
        .orElse(defaultState);
      entry.getValue().setSelectedItem(toSelect);
    }
  }

  /**
   * Inverse of loadState. Example: a rule enabled by default but unchecked goes into
   * disabledRules, and one disabled by default but checked goes into enabledRules. Fresh linked
   * collections keep the insertion order and can be added to, unlike UNCHANGED.
   */
  public SettingState getState() {
    SettingState state = new SettingState(
      new LinkedHashMap<>(), new LinkedHashSet<>(), new LinkedHashSet<>()
    );

    for (Map.Entry<RuleSetting, JCheckBox> entry : ruleToSetting.entrySet()) {
      Rule rule = entry.getKey().rule;
      boolean defaultState = isEnabledByDefault(rule);
      if (entry.getValue().isSelected() != defaultState) {
        (defaultState ? state.disabledRules : state.enabledRules).add(rule.id);
      }
    }

    for (Map.Entry<Parameter, JComboBox<Setting.Value>> entry : paramToSetting.entrySet()) {
      Parameter param = entry.getKey();
      Setting.Value defaultValue = defaultParamValue(param);
      // The selection can be null, for example when a parameter has no possible values, and such
      // parameters are skipped.
      Setting.Value actual = (Setting.Value)entry.getValue().getSelectedItem();
      if (actual != null && !defaultValue.equals(actual)) {
        state.paramValues.put(param.id(), actual.id());
      }
    }

    return state;
  }

  @NotNull
  private Setting.Value defaultParamValue(Parameter param) {
    return param.defaultValue(style != null ? style : TextStyle.Unspecified, client);
  }

  /**
   * Without a style, this asks whether the rule is enabled by default in any style.
   */
  private boolean isEnabledByDefault(Rule rule) {
    return style != null ? rule.isRuleEnabledByDefault(style, client) : rule.isRuleEnabledByDefaultAnywhere();
  }

  /**
   * Hooks through which a host environment supplies widgets, texts, link handling and layout
   * decisions. INTERNAL_UI is a plain Swing implementation of them.
   */
  public interface UI {
    JComponent createResetToDefaultComponent(Runnable action);
    JComponent createExpandComponent(boolean examplesOnly, Runnable doExpand);
    JComponent createCollapseComponent(boolean examplesOnly, Runnable doCollapse);
    JComponent createGroupHeader(String name);
    JComponent createFilterComponent(Consumer<String> doFilter);
    void customizeSettingSection(Setting setting, JComponent section);
    void customizeRuleDescription(JEditorPane pane);
    boolean shouldShowNavBar(List<SettingGroup> groups);
    String getExamplePrefix();
    String getCorrectionPrefix();
    void navigateHyperlink(URL url);
    Image externalLinkArrow();
  }

  public static final UI INTERNAL_UI = new UI() {
    @Override
    public JComponent createResetToDefaultComponent(Runnable action) {
      return createLinkLabel("Reset to default", action);
    }

    @Override
    public JComponent createExpandComponent(boolean examplesOnly, Runnable doExpand) {
      return createLinkLabel(examplesOnly ? "Show examples" : "Expand", doExpand);
    }

    @Override
    public JComponent createCollapseComponent(boolean examplesOnly, Runnable doCollapse) {
      return createLinkLabel(examplesOnly ? "Hide examples" : "Collapse", doCollapse);
    }

    // Imitates a hyperlink: small, plain, blue text with a hand cursor that runs the action on a
    // mouse click.
    @NotNull
    private static JComponent createLinkLabel(String text, Runnable onClick) {
      JLabel link = new JLabel(text);
      link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      useFontStyle(link, Font.PLAIN);
      useSmallFont(link);
      link.setForeground(Color.BLUE);
      link.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          onClick.run();
        }
      });
      return link;
    }

    @Override
    public JComponent createGroupHeader(String name) {
      JLabel header = new JLabel(name);
      Font defaultFont = header.getFont();
      // The header is 1.3 times the default size and bold. Its vertical padding is three quarters
      // of the default font's line height; for example, a height of 16 gives 16*3/4 = 12 pixels
      // above and below, with the multiply done before the integer divide.
      header.setFont(defaultFont.deriveFont(defaultFont.getSize2D() * 1.3f));
      useFontStyle(header, Font.BOLD);
      int vInset = header.getFontMetrics(defaultFont).getHeight() * 3/4;
      header.setBorder(new EmptyBorder(vInset, 0, vInset, 0));
      return header;
    }

    @Override
    public void customizeSettingSection(Setting setting, JComponent section) {
      // Separates consecutive sections with a bottom gap of half a line height.
      section.setBorder(new EmptyBorder(0, 0, section.getFontMetrics(section.getFont()).getHeight()/2, 0));
    }

    @Override
    public void customizeRuleDescription(JEditorPane pane) {
      useSmallFont(pane);
      pane.setForeground(Color.gray);
    }

    @Override
    public boolean shouldShowNavBar(List<SettingGroup> groups) {
      // The navigation bar only appears when there are at least two groups to jump between.
      return groups.size() > 1;
    }

    @Override
    public JComponent createFilterComponent(Consumer<String> doFilter) {
      JTextField filterField = new JTextField();
      JPanel filterComponent = new JPanel(new BorderLayout(20, 0));
      filterComponent.add(filterField);
      filterComponent.add(new JLabel("Filter:"), BorderLayout.WEST);
      filterComponent.setBorder(emptyBorder(10));

      // Insert and remove events are routed to changedUpdate, so every edit refilters with the
      // field's full current text.
      filterField.getDocument().addDocumentListener(new DocumentListener() {
        @Override
        public void insertUpdate(DocumentEvent e) {
          changedUpdate(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
          changedUpdate(e);
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
          doFilter.accept(filterField.getText());
        }
      });
      return filterComponent;
    }

    @Override
    public String getExamplePrefix() {
      return "Example:";
    }

    @Override
    public String getCorrectionPrefix() {
      return "Corrected:";
    }

    @Override
    public void navigateHyperlink(URL url) {
      // A failure, including a platform without desktop browsing support, is only printed and is
      // not passed to the caller.
      try {
        java.awt.Desktop.getDesktop().browse(url.toURI());
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    // A 1×1 ARGB image starts with all pixels transparent, so no visible arrow is drawn.
    private static final BufferedImage EMPTY_IMAGE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
    @Override
    public Image externalLinkArrow() {
      return EMPTY_IMAGE;
    }
  };

  /**
   * A group's header above one SettingSection per setting, all in one column that stretches
   * horizontally.
   */
  private class GroupComponent extends JPanel {
    final SettingGroup group;
    final JComponent header;

    GroupComponent(SettingGroup group) {
      super(new GridBagLayout());
      this.group = group;

      GridBagConstraints c = createMainPanelConstraints();
      c.weightx = 1.0;

      header = SettingComponent.this.ui.createGroupHeader(group.displayName());
      add(header, c);
      for (Setting setting : group.settings()) {
        SettingSection section = new SettingSection(setting);
        SettingComponent.this.ui.customizeSettingSection(setting, section);
        add(section, c);
      }
    }

    /**
     * If the group name matches, every child is shown, which also undoes earlier filtering.
     * Otherwise the group stays visible only if at least one section remains visible after
     * filtering itself. The header keeps whatever visibility it had.
     */
    void filter(String searchText) {
      if (stringMatches(searchText, group.displayName())) {
        setVisible(true);
        for (Component child : getComponents()) {
          child.setVisible(true);
        }
      } else {
        setVisible(false);
        for (Component component : getComponents()) {
          if (component instanceof SettingSection s) {
            s.filter(searchText);
            if (s.isVisible()) {
              setVisible(true);
            }
          }
        }
      }
    }
  }

  /**
   * For a rule, this holds a checkbox (optionally with a header parameter's combo box), the rule's
   * description and indented rows for its other parameters. For a lone parameter, it holds a
   * single row with its reset label.
   */
  private class SettingSection extends JPanel {
    final Setting setting;
    final ExpandableDescription description;

    SettingSection(Setting setting) {
      super(new BorderLayout());
      this.setting = setting;
      // Only rule sections have a description; it is null for parameters, and filter reads it only
      // in the rule branch.
      if (setting instanceof RuleSetting rs) {
        description = new ExpandableDescription(rs.rule, SettingComponent.this.ui, toolkit, client);
        add(createRuleComponent(rs, description));
      } else {
        description = null;
        add(withResetLabel(setting, createParamRow((Parameter)setting)));
      }
    }

    private JPanel createRuleComponent(RuleSetting rs, ExpandableDescription description) {
      JPanel panel = new JPanel(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0;
      c.weightx = 1.0;
      c.anchor = GridBagConstraints.NORTHWEST;
      c.fill = GridBagConstraints.HORIZONTAL;

      // With a header parameter, its label replaces the rule name and its combo box sits on the
      // checkbox row. The loop below skips it so it is not added twice.
      Parameter headerParameter = rs.headerParameter();
      String name = headerParameter != null ? paramText(headerParameter) : rs.displayName();

      JCheckBox cb = new JCheckBox(name);
      useFontStyle(cb, Font.PLAIN);
      ruleToSetting.put(rs, cb);

      JComponent header;
      if (headerParameter == null) {
        header = cb;
      } else {
        header = new JPanel(new BorderLayout());
        header.add(cb, BorderLayout.WEST);
        header.add(paramComboBox(headerParameter));
      }
      panel.add(withResetLabel(rs, header), c);

      // Description and parameter rows are indented by the width of "WW" so they read as belonging
      // to the checkbox.
      int indent = metrics.stringWidth("WW");
      description.setBorder(leftIndentBorder(indent));
      panel.add(description, c);

      List<Parameter> parameters = rs.getSubSettings();
      for (Parameter param : parameters) {
        if (param == headerParameter) continue;

        JPanel paramComponent = createParamRow(param);
        paramComponent.setBorder(leftIndentBorder(indent));
        panel.add(paramComponent, c);
      }

      // Sub-parameter combo boxes are enabled only while the rule is checked. The listener is
      // added after every combo box in the list has been registered in paramToSetting, which
      // updateParameterAvailability looks up. The direct call sets the initial availability.
      cb.addChangeListener(e -> {
        updateParameterAvailability(cb, parameters);
        somethingModified();
      });
      updateParameterAvailability(cb, parameters);
      return panel;
    }

    private static String paramText(Parameter param) {
      return param.displayName() + ": ";
    }

    private void updateParameterAvailability(JCheckBox cb, List<Parameter> parameters) {
      for (Parameter parameter : parameters) {
        findParamComponent(parameter).setEnabled(cb.isSelected());
      }
    }

    private JPanel createParamRow(Parameter param) {
      // FlowLayout with zero gaps keeps the label and combo box flush against each other on the
      // left.
      JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));

      JLabel label = new JLabel(paramText(param));
      useFontStyle(label, Font.PLAIN);
      panel.add(label);
      panel.add(paramComboBox(param));

      panel.add(new JPanel());
      return panel;
    }

    private JComboBox<Setting.Value> paramComboBox(Parameter param) {
      // Registers the combo box so loadState, getState and reset can find it. Any selection change
      // re-evaluates the reset labels.
      JComboBox<Setting.Value> cb = new JComboBox<>(new Vector<>(param.possibleValues(client)));
      useFontStyle(cb, Font.PLAIN);
      paramToSetting.put(param, cb);
      cb.addActionListener(e -> somethingModified());
      return cb;
    }

    /**
     * A rule matches by its name or any sub-parameter name, and then its description is collapsed.
     * If it matches only in the description, it is expanded when the match is not in the visible
     * preview, so the hit can be seen. Example: for "comma", a rule named "Missing comma" is shown
     * collapsed. A parameter matches only by its display name; anything else is hidden.
     */
    void filter(String searchText) {
      if (setting instanceof RuleSetting rs) {
        if (stringMatches(searchText, rs.rule.displayName) || rs.getSubSettings().stream().anyMatch(p -> paramMatches(searchText, p))) {
          setVisible(true);
          if (description.preview != null) {
            description.collapse();
          }
          return;
        }
        if (stringMatches(searchText, rs.rule.getDescription(client))) {
          if (description.preview != null && !stringMatches(searchText, description.preview)) {
            description.expand();
          }
          setVisible(true);
          return;
        }
      }
      else if (setting instanceof Parameter parameter && paramMatches(searchText, parameter)) {
        setVisible(true);
        return;
      }

      setVisible(false);
    }

    private static boolean paramMatches(String searchText, Parameter parameter) {
      return stringMatches(searchText, parameter.displayName());
    }
  }

  /**
   * Case-insensitive substring test. Locale.ROOT keeps lowercasing independent of the user's
   * default locale, where rules such as the Turkish dotted i would otherwise change results.
   */
  private static boolean stringMatches(String searchText, String uiText) {
    return uiText.toLowerCase(Locale.ROOT).contains(searchText.toLowerCase(Locale.ROOT));
  }
}
