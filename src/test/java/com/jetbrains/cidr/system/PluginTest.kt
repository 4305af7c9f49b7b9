/*
 * Tests what the plugin registers, along with static helpers. These cover hiding the
 * default-server status bar widget when a project opens unless the user set it, and allowing
 * upload-before-run only for CidrRunConfiguration. They also cover building SFTP server configs
 * from SSH configs, converting path mappings in both directions, and reading the module's message
 * bundle.
 */
package com.jetbrains.cidr.system

import com.intellij.execution.configurations.RunConfiguration
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.wm.StatusBarWidgetFactory
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetSettings
import com.intellij.openapi.wm.impl.status.widget.StatusBarWidgetsManager
import com.intellij.ssh.config.unified.SshConfig
import com.intellij.util.PathMappingSettings
import com.jetbrains.cidr.execution.CidrRunConfiguration
import com.jetbrains.plugins.webDeployment.UploadableRunConfigurationsFilter
import com.jetbrains.plugins.webDeployment.config.AccessType
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class PluginTest {
  @Test
  fun `opening a project hides the default server widget unless the user set it`() {
    val settings = StatusBarWidgetSettings.getInstance()
    val factory = StatusBarWidgetFactory.EP_NAME.extensionList.single()
    // Removing the stored entry leaves the widget unset, which is the case where opening a project
    // writes false for it.
    settings.getState().widgets.remove(factory.id)
    val project = open()
    assertEquals(false, settings.getState().widgets[factory.id])
    assertFalse(factory.id in project.getService(StatusBarWidgetsManager::class.java).shownWidgets)
    ProjectManager.closeProject(project)

    // After the user enables the widget, later projects keep the true value and show the widget.
    settings.setEnabled(factory, true)
    val other = open()
    assertEquals(true, settings.getState().widgets[factory.id])
    assertTrue(factory.id in other.getService(StatusBarWidgetsManager::class.java).shownWidgets)
    ProjectManager.closeProject(other)
  }

  @Test
  fun `upload before run is enabled for CLion run configurations only`() {
    val filter = UploadableRunConfigurationsFilter.EP_NAME.extensionList.single()
    // An empty CidrRunConfiguration is accepted, while a plain RunConfiguration is rejected.
    assertTrue(filter.isUploadBeforeRunEnabled(object : CidrRunConfiguration {}))
    assertFalse(filter.isUploadBeforeRunEnabled(object : RunConfiguration {}))
  }

  @Test
  fun `an SFTP server config is made from an SSH config and found by its id`() {
    val ssh = SshConfig("example.org")
    val host = RemoteDeploymentUtil.createSftpWebServerConfig("example.org", ssh)
    assertEquals("example.org (${host.id})", host.name)
    assertEquals(AccessType.SFTP, host.getAccessType())
    // rsync is turned on only when the OS is Unix-like.
    assertEquals(SystemInfo.isUnix, host.fileTransferConfig!!.advancedOptions.isUseRsync)
    assertSame(ssh, host.fileTransferConfig!!.sshConfig)
    // getHost finds the config only after it is added to the server list obtained with a null
    // project.
    assertNull(RemoteDeploymentUtil.getHost(host.id))
    GroupedServersConfigManager.getInstance(null).addServer(host)
    assertSame(host, RemoteDeploymentUtil.getHost(host.id))
  }

  @Test
  fun `path mappings convert both ways and one missing a side does not`() {
    val mapping = RemoteDeploymentUtil.convert(PathMappingSettings.PathMapping("/local", "/remote"))
    assertEquals("/local" to "/remote", mapping.localPath to mapping.deployPath)
    val back = RemoteDeploymentUtil.convert(mapping)!!
    assertEquals("/local" to "/remote", back.localRoot to back.remoteRoot)
    // A mapping that lacks either its local or its deploy side converts to null, which is why the
    // reverse conversion above needs !!.
    assertNull(RemoteDeploymentUtil.convert(DeploymentPathMapping().apply { localPath = "/local" }))
    assertNull(RemoteDeploymentUtil.convert(DeploymentPathMapping().apply { deployPath = "/remote" }))
  }

  @Test
  fun `bundle messages come from the module's properties`() {
    // This bundle text differs in case from "Remote Development", the group id used by RemoteUtil.
    assertEquals("Remote development", CLionWebDeploymentBundle.message("notification.group.remote.development"))
  }
}
