/*
 * When a server's path mappings change, publishes configurationChanged on the project's
 * RemoteDeploymentListener topic, but only if AutoUploadManager currently tracks that server id.
 */
package com.jetbrains.cidr.system;

import com.intellij.openapi.project.Project;
import com.jetbrains.plugins.webDeployment.DeploymentConfigChangeListener;

public class RemoteDeploymentConfigChangeListener implements DeploymentConfigChangeListener {
    final Project myProject;

    RemoteDeploymentConfigChangeListener(Project project) {
        this.myProject = project;
    }

    public void pathMappingsChanged(String serverId) {
        if (AutoUploadManager.getInstance(this.myProject).getHosts().contains(serverId)) {
            this.myProject.getMessageBus().syncPublisher(RemoteDeploymentListener.TOPIC).configurationChanged();
        }

    }
}
