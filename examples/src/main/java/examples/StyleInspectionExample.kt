package examples

import ai.grazie.nlp.langs.Language
import ai.grazie.rules.RuleClient
import ai.grazie.rules.settings.TextStyle
import com.intellij.codeInspection.LocalInspectionToolSession
import com.intellij.codeInspection.ProblemsHolder
import com.intellij.ml.grazie.pro.DependencyParser
import com.intellij.ml.grazie.pro.GrazieProConfig
import com.intellij.ml.grazie.pro.HighlightingUtil
import com.intellij.ml.grazie.pro.style.StyleInspection
import com.intellij.ml.grazie.pro.tree.LocalTreeSupport
import com.intellij.ml.grazie.pro.yaml.RuleEngineYamlChecker
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFileFactory
import kotlinx.coroutines.runBlocking
import java.util.Locale

private fun walk(element: PsiElement, action: (PsiElement) -> Unit) {
    action(element)
    element.children.forEach { walk(it, action) }
}

/**
 * Does the IDE's part for the plug-in classes: runs the batch style inspection over a small file with the Microsoft
 * style chosen and prints the problems registered and the fixes offered, asks the YAML rule checker for its rules and
 * problems, then parses two sentences with the local English parser (its models are read from the resources, so run
 * with the test resources on the class path).
 */
fun main() = runBlocking {
    GrazieProConfig.get().setTextStyle(TextStyle.styles(RuleClient.IDE).single { it.id() == "Microsoft" })
    val text = "We basically need a number of tests.\n\nIn order to start, click Run."
    val file = PsiFileFactory.getInstance(Project("example")).createFileFromText("notes.txt", text)

    val holder = ProblemsHolder(file, false)
    val visitor = StyleInspection().buildVisitor(holder, false, LocalInspectionToolSession(file))
    walk(file) { it.accept(visitor) }
    for (problem in holder.results) {
        val range = problem.textRangeInElement.shiftRight(problem.psiElement.textRange.startOffset)
        println("${range} \"${range.substring(text)}\": ${problem.descriptionTemplate}")
        problem.fixes.forEach { println("  fix: ${it.name}") }
    }

    val checker = RuleEngineYamlChecker()
    println("The YAML checker offers ${checker.getRules(Locale.ENGLISH).size} English rules")
    for (content in HighlightingUtil.findAllTextContents(file.viewProvider, HighlightingUtil.checkedDomains())) {
        println("  and reports ${checker.check(content).size} problems in \"$content\"")
    }

    val parser = LocalTreeSupport.englishParser(DependencyParser.obtainSupport(Language.ENGLISH)!!)
    for ((sentence, tree) in parser.parseAsync(listOf("He goes to school.", "She does like zebras."))) {
        println(sentence)
        println(tree)
    }
}
