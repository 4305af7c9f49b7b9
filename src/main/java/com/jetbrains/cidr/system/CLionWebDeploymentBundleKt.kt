package com.jetbrains.cidr.system

import org.jetbrains.annotations.NonNls

@NonNls private const val BUNDLE = "messages.CLionWebDeploymentBundle"
