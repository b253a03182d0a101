package ai.grazie.rules.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Draws the dependency arcs of a sentence as text columns, one row per node:
 * each arc is a vertical line between its head and dependent rows, the dependent's end marked by an arrow.
 */
final class TreePainter {
  private TreePainter() {
  }

  static char[][] drawTree(List<Node> nodes) {
    List<int[]> arcs = new ArrayList<>(); // {dependent, head, level}
    for (Node node : nodes) {
      Node head = node.head();
      if (head != null) {
        arcs.add(new int[]{node.index, head.index, 0});
      }
    }
    // shorter arcs go nearer the text, longer ones around them
    arcs.sort(Comparator.comparingInt(a -> Math.abs(a[0] - a[1])));
    int levels = 0;
    for (int i = 0; i < arcs.size(); i++) {
      int[] arc = arcs.get(i);
      int level = 0;
      for (int j = 0; j < i; j++) {
        int[] inner = arcs.get(j);
        if (Math.min(inner[0], inner[1]) >= Math.min(arc[0], arc[1]) && Math.max(inner[0], inner[1]) <= Math.max(arc[0], arc[1])) {
          level = Math.max(level, inner[2] + 1);
        }
      }
      arc[2] = level;
      levels = Math.max(levels, level + 1);
    }

    int width = levels * 2 + 1;
    char[][] rows = new char[nodes.size()][width];
    for (char[] row : rows) {
      Arrays.fill(row, ' ');
    }
    for (int[] arc : arcs) {
      int column = arc[2] * 2 + 1;
      int top = Math.min(arc[0], arc[1]);
      int bottom = Math.max(arc[0], arc[1]);
      for (int row = top + 1; row < bottom; row++) {
        if (rows[row][column] == ' ') rows[row][column] = '│';
      }
      rows[top][column] = '┐';
      rows[bottom][column] = '┘';
      for (int end : new int[]{top, bottom}) {
        for (int c = 0; c < column; c++) {
          if (rows[end][c] == ' ') rows[end][c] = '─';
        }
      }
      rows[arc[0]][0] = '◄';
    }
    return rows;
  }
}
