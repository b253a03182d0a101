/*
 * Prunes readings of German tokens in a dependency tree. For each node it drops readings with
 * spaced lemmas or the "_english_ignore_" tag, and drops EIG readings of a "Bild" that matches the
 * picture pattern. For adjective or determiner dependents it drops verb readings and adjective
 * endings that clash with the head. It mutates and returns the inherited tree.
 */
package ai.grazie.rules.de;

import ai.grazie.rules.common.TreeDisambiguator;
import ai.grazie.rules.tree.Node;
import ai.grazie.rules.tree.Tree;

import java.util.ArrayList;
import java.util.List;

class GermanTreeDisambiguator extends TreeDisambiguator {

    GermanTreeDisambiguator(Tree tree) {
        super(tree);
    }

    @Override
    public Tree disambiguateByTree() {
        for (Node dep : currentNodes()) {
            // Reassigned because removal yields the updated node, which all later checks must see.
            dep = removeReadings(dep, findUnconventionalReadings(dep));

            if (dep.hasLemma("Bild") && GermanTreePatterns.bildPicture.matches(dep)) {
                removeIfPossible(dep, "EIG.*");
            }

            Node head = dep.head();
            // Root nodes have no head, so the relation-based pruning is skipped.
            if (head == null) continue;

            String rel = dep.headRelation();
            if ("amod".equals(rel)) {
                dep = removeIfPossible(dep, "VER.*");
                // drop adjective readings whose declination doesn't fit the noun phrase head
                AdjDeclination decl = AdjDeclination.fromNPHead(head);
                if (decl != null) {
                    // For example, a DEF head leaves only readings tagged DEF. Any declination
                    // other than DEF or IND keeps only SOL readings.
                    removeIfPossible(dep,
                            decl == AdjDeclination.DEF ? ".*:(SOL|IND).*" :
                                    decl == AdjDeclination.IND ? ".*:(SOL|DEF).*" :
                                            ".*:(IND|DEF).*");
                }
            } else if (rel.startsWith("det")) {
                removeIfPossible(dep, "VER.*");
            }
        }
        return tree;
    }

    private static List<Tree.Reading> findUnconventionalReadings(Node node) {
        List<Tree.Reading> list = new ArrayList<>();
        for (Tree.Reading r : node.tokenReadings()) {
            // The null check avoids failing on readings that have no lemma.
            if (r.lemma() != null && r.lemma().contains(" ")) {
                list.add(r);
            }
            if ("_english_ignore_".equals(r.pos())) {
                list.add(r);
            }
        }
        return list;
    }
}
