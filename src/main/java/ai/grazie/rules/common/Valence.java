/*
 * Describes the arguments a head word can take and checks them against parse tree nodes. append
 * and withoutArg return new Valence objects rather than altering the list. Equality and hash
 * follow the argument list in order, and toString joins the arguments with "+".
 */
package ai.grazie.rules.common;

import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.NodePattern;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nullable;

public class Valence {
  public final List<Argument> arguments;

  public Valence(List<Argument> arguments) {
    this.arguments = arguments;
  }

  public Valence append(Argument argument) {
    // distinct keeps the first occurrence, so appending an argument already present yields an
    // equal valence.
    return new Valence(StreamEx.of(arguments).append(argument).distinct().toList());
  }

  public Valence withoutArg(Argument argument) {
    // Drops every occurrence equal to the argument.
    return new Valence(StreamEx.of(arguments).filter(a -> !a.equals(argument)).toList());
  }

  @Override
  public boolean equals(Object o) {
    return this == o || o instanceof Valence structure && this.arguments.equals(structure.arguments);
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.arguments);
  }

  @Override
  public String toString() {
    return StreamEx.of(arguments).joining("+");
  }

  public boolean hasAnyArgument(Node head, NodePattern adjunct) {
    // True only when some argument is found on head and the found node does not match adjunct, so
    // arguments found only as adjuncts don't count.
    return arguments.stream().map(a -> a.findOn(head)).anyMatch(arg -> arg != null && !adjunct.matches(arg));
  }

  public boolean hasAllObligatoryArguments(Node node) {
    return hasAllObligatoryArguments(node, null);
  }

  public boolean hasAllObligatoryArguments(Node node, @Nullable Argument toIgnore) {
    // Optional arguments and toIgnore pass automatically; an empty argument list yields true, as
    // allMatch on an empty stream does.
    return all(a -> !a.isObligatory() || a.equals(toIgnore) || a.findOn(node) != null);
  }

  public boolean hasAnyArgument(Set<String> argStrings) {
    return any(a -> argStrings.contains(a.presentable));
  }

  public boolean recognizesArgument(Node arg) {
    return any(a -> a.matchesFully(arg));
  }

  public boolean has(String argString) {
    return any(a -> argString.equals(a.presentable));
  }

  public boolean any(Predicate<Argument> condition) {
    return arguments.stream().anyMatch(condition);
  }

  public boolean all(Predicate<Argument> condition) {
    return arguments.stream().allMatch(condition);
  }

}
