// Stand-in for the IntelliJ Platform's MessageType.
package com.intellij.openapi.ui

enum class MessageType { INFO, ERROR }
