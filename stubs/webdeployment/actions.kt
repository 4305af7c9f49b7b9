// Stand-in for Web Deployment's PublishActionUtil: the operations that copy each root to its mapped deploy path.
package com.jetbrains.plugins.webDeployment.actions

import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils
import com.jetbrains.plugins.webDeployment.ExecutionContext
import com.jetbrains.plugins.webDeployment.TransferOperation
import com.jetbrains.plugins.webDeployment.TransferTask
import org.apache.commons.vfs2.FileObject
import org.apache.commons.vfs2.FileType

object PublishActionUtil {
  @JvmStatic fun scanFiles(context: ExecutionContext, roots: List<VirtualFile>): TransferTask.ResultWithErrors {
    val operations = mutableListOf<TransferOperation>()
    val errors = DeploymentPathUtils.ErrorsAndExclusions()
    fun scan(file: FileObject) {
      if (context.config.isExcludedByName(file.name.path)) return
      val (mapping, excluded) = context.config.getNearestMappingForLocal(file, false, true, false, context.server)
      if (excluded) errors.addExcludedPath(file, true, context)
      if (mapping == null) return
      val target = context.findRemoteFile(mapping.mapToDeployPath(file, context.server), true)
      if (file.type != FileType.FOLDER) return context.deploymentMode.sourceIsFile(file, target, context, operations)
      operations += TransferOperation.CreateFolder(target)
      file.children.forEach(::scan)
    }
    roots.forEach { scan(DeploymentPathUtils.getLocalFile(it.path)) }
    return TransferTask.ResultWithErrors(operations, errors)
  }
}
