// Stand-in for Web Deployment's remote connections: the SFTP remote is this machine's own file system through commons-vfs.
package com.jetbrains.plugins.webDeployment.connections

import com.intellij.ssh.interaction.ConnectionOwner
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils
import com.jetbrains.plugins.webDeployment.config.Deployable
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig
import org.apache.commons.vfs2.FileObject

class RemoteConnection(val server: Deployable) {
  fun resolveFile(path: String): FileObject = DeploymentPathUtils.getLocalFile(path)
}

class RemoteConnectionManager private constructor() {
  /**
   * No session is opened and only the server is used, whereas the plugin opens a real connection
   * that can fail.
   */
  fun openConnection(owner: ConnectionOwner, title: String, server: Deployable, origin: FileTransferConfig.Origin, a: Any?, b: Any?) = RemoteConnection(server)

  companion object {
    private val INSTANCE = RemoteConnectionManager()

    @JvmStatic fun getInstance() = INSTANCE
  }
}
