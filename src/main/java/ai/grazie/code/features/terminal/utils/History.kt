package ai.grazie.code.features.terminal.utils

import ai.grazie.code.exec.model.TerminalHistoryProvider

/** The last [count] commands of the terminal's history, oldest first. */
suspend fun historyForTasks(history: TerminalHistoryProvider, count: Int): List<String> = history.history().takeLast(count)
