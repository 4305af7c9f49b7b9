/*
 * Reads and edits one host's web-deployment publish settings for a project, and uploads a single
 * local path to that host. Excluded paths are kept in the project's PublishConfig, and each edit
 * writes the whole list back. An upload looks the host up by id and maps the path through the
 * nearest existing mapping. It then runs the upload with a cloned config that holds only that one
 * mapping, and waits for the upload to finish.
 */
package com.jetbrains.cidr.system;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.vfs2.FileObject;
import org.jetbrains.annotations.NotNull;

public final class RemoteDeployment {

  public @NotNull List<String> getExcludedPaths(@NotNull String hostId, @NotNull Project project) {
    return PublishConfig.getInstance(project).getExcludedPaths(hostId);
  }

  /**
   * An unknown id counts as not SFTP instead of failing.
   */
  public boolean isDeploymentConfigSFTP(@NotNull String hostId) {
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    return host != null && host.getAccessType() == AccessType.SFTP;
  }

  /**
   * Removals happen before additions, so a path given in both lists stays, and an addition is
   * skipped when the path is already present. E.g. stored [a, b], remove [b], add [a, c] gives [a,
   * c].
   */
  public void updatedExcludePaths(@NotNull String hostId, @NotNull Project project, @NotNull List<String> addList, @NotNull List<String> removeList) {
    PublishConfig publishConfig = PublishConfig.getInstance(project);
    List<String> paths = new ArrayList<>(publishConfig.getExcludedPaths(hostId));
    paths.removeAll(removeList);
    for (String path : addList) {
      if (!paths.contains(path)) {
        paths.add(path);
      }
    }
    publishConfig.setExcludedPaths(hostId, paths);
  }

  public void upload(@NotNull String hostId, @NotNull Project project, @NotNull String path) throws IOException {
    WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
    if (host == null) {
      throw new IOException("Cannot find host by id: " + hostId);
    }
    // The one-path mapping built below goes into this clone, not into the project's instance.
    PublishConfig publishConfig = PublishConfig.getInstance(project).clone();
    FileObject file = DeploymentPathUtils.getLocalFile(path);
    Deployable server = Deployable.create(host, project);
    // The nearest mapping whose local side covers the file supplies the remote location, and null
    // means no mapping covers it.
    DeploymentPathMapping mapping = publishConfig.getNearestMappingForLocal(file, false, true, false, server).getFirst();
    if (mapping == null) {
      throw new IOException("Path is not mapped to " + server.getName() + ": " + path);
    }
    DeploymentPathMapping pathMapping = new DeploymentPathMapping();
    pathMapping.setLocalPath(path);
    pathMapping.setDeployPath(mapping.mapToDeployPath(file, server));
    publishConfig.setPathMappings(hostId, Collections.singletonList(pathMapping));
    try {
      // Blocks until the task ends. Interruption or a task failure becomes an IOException that
      // keeps the cause.
      RemoteDeploymentUtil.runUploadTask(project, host, publishConfig).get();
    }
    catch (InterruptedException | ExecutionException e) {
      throw new IOException("Cannot upload " + path, e);
    }
  }
}
