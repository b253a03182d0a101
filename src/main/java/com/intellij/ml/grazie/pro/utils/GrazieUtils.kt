package com.intellij.ml.grazie.pro.utils

/**
 * Whether the plug-in must not check anything, set with the system property `grazie.pro.disabled`.
 */
fun isFunctionallyDisabled(): Boolean = java.lang.Boolean.getBoolean("grazie.pro.disabled")
