package ai.grazie.rules.settings;

import ai.grazie.rules.Example;
import ai.grazie.rules.Rule;
import ai.grazie.rules.RuleClient;
import ai.grazie.rules.toolkit.LanguageToolkit;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.DefaultCaret;

import org.jetbrains.annotations.Nullable;

/**
 * A rule's description under its switch. A long description shows its first sentence, the
 * preview, until expanded; expanded, it shows the whole text, the examples and a link to the
 * rule's page. A short one is shown whole, with its examples behind a link.
 */
public class ExpandableDescription extends JPanel {
  private final String description;
  private final List<Example> examples;
  private final SettingComponent.UI ui;
  private final JEditorPane pane = new JEditorPane("text/html", "");
  private final JComponent expandComponent;
  private final JComponent collapseComponent;
  private final @Nullable JComponent link;
  /** The text shown while collapsed, or null when the description is shown whole. */
  public final @Nullable String preview;

  public ExpandableDescription(Rule rule, SettingComponent.UI ui, LanguageToolkit toolkit, RuleClient client) {
    super(new BorderLayout());
    this.ui = ui;
    description = rule.getDescription(client).strip();
    examples = rule.getExamples(client);
    int firstSentenceEnd = description.indexOf(". ");
    preview = firstSentenceEnd > 0 ? description.substring(0, firstSentenceEnd + 1) : null;

    pane.setEditable(false);
    // setText moves the caret to the text's end; a caret that moved would scroll the panel to it
    ((DefaultCaret) pane.getCaret()).setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
    pane.setOpaque(false);
    pane.addHyperlinkListener(e -> {
      if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) ui.navigateHyperlink(e.getURL());
    });
    ui.customizeRuleDescription(pane);
    add(pane, BorderLayout.CENTER);

    boolean examplesOnly = preview == null;
    expandComponent = ui.createExpandComponent(examplesOnly, this::expand);
    collapseComponent = ui.createCollapseComponent(examplesOnly, this::collapse);
    if (rule.url != null) {
      JLabel label = new JLabel(toolkit.getRuleDescriptionLinkText(), new ImageIcon(ui.externalLinkArrow()), JLabel.LEFT);
      label.setHorizontalTextPosition(JLabel.LEFT);
      label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      label.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          ui.navigateHyperlink(rule.url);
        }
      });
      link = label;
    } else {
      link = null;
    }

    JPanel links = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    links.setOpaque(false);
    if (preview != null || !examples.isEmpty()) {
      links.add(expandComponent);
      links.add(collapseComponent);
    }
    if (link != null) links.add(link);
    add(links, BorderLayout.SOUTH);
    collapse();
  }

  /** As wide as its narrowest layout, so the description wraps at the width it is given rather than widening the panel. */
  @Override
  public Dimension getPreferredSize() {
    return new Dimension(getMinimumSize().width, super.getPreferredSize().height);
  }

  public void expand() {
    pane.setText(html(description, true));
    expandComponent.setVisible(false);
    collapseComponent.setVisible(true);
    if (link != null) link.setVisible(true);
  }

  public void collapse() {
    pane.setText(html(preview != null ? preview : description, false));
    expandComponent.setVisible(true);
    collapseComponent.setVisible(false);
    if (link != null) link.setVisible(preview == null);
  }

  private String html(String text, boolean withExamples) {
    StringBuilder sb = new StringBuilder("<html><body>").append(text.replace("\n", "<br>"));
    if (withExamples) {
      for (Example example : examples) {
        sb.append("<p>").append(ui.getExamplePrefix()).append(' ').append(example.errorText());
        for (String corrected : example.correctedTexts()) {
          sb.append("<br>").append(ui.getCorrectionPrefix()).append(' ').append(corrected);
        }
        sb.append("</p>");
      }
    }
    return sb.append("</body></html>").toString();
  }
}
