// Stand-in for the IntelliJ Platform's RunConfiguration.
package com.intellij.execution.configurations

interface RunConfiguration
