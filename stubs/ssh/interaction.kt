// Stand-in for the SSH plugin's connection owner and its factory.
package com.intellij.ssh.interaction

import com.intellij.openapi.project.Project

class ConnectionOwner(val project: Project?)

object ConnectionOwnerFactory {
  @JvmStatic fun createConnectionOwnerWithDialogMessages(project: Project?) = ConnectionOwner(project)
}
