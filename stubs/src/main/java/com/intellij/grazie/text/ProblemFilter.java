// Stand-in for the bundled grammar plug-in's com.intellij.grazie.text.ProblemFilter: an extension that drops problems.
// The filters are those the plug-in descriptors on the class path (META-INF/plugin.xml) register as
// grazie.problemFilter, made as the IDE makes extensions.
package com.intellij.grazie.text;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class ProblemFilter {
  private static volatile List<ProblemFilter> filters;

  public abstract boolean shouldIgnore(@NotNull TextProblem problem);

  /** The registered filters that drop the problem. */
  public static Stream<ProblemFilter> allIgnoringFilters(TextProblem problem) {
    return registered().stream().filter(f -> f.shouldIgnore(problem));
  }

  private static List<ProblemFilter> registered() {
    if (filters == null) {
      List<ProblemFilter> result = new ArrayList<>();
      try {
        for (URL url : Collections.list(ProblemFilter.class.getClassLoader().getResources("META-INF/plugin.xml"))) {
          try (InputStream stream = url.openStream()) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getElementsByTagName("grazie.problemFilter");
            for (int i = 0; i < nodes.getLength(); i++) {
              var constructor = Class.forName(((Element)nodes.item(i)).getAttribute("implementationClass")).getDeclaredConstructor();
              constructor.setAccessible(true);
              result.add((ProblemFilter)constructor.newInstance());
            }
          }
        }
      }
      catch (Exception e) {
        throw new IllegalStateException("Can't register the problem filters", e);
      }
      filters = result;
    }
    return filters;
  }
}
