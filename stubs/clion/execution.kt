// Stand-in for CLion's CidrRunConfiguration.
package com.jetbrains.cidr.execution

import com.intellij.execution.configurations.RunConfiguration

interface CidrRunConfiguration : RunConfiguration
