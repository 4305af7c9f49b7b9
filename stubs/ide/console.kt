// Stand-in for the IntelliJ Platform's ConsoleViewContentType.
package com.intellij.execution.ui

enum class ConsoleViewContentType { SYSTEM_OUTPUT }
