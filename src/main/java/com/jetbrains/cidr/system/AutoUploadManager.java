/*
 * Keeps a project's set of remote host ids, saved in other.xml, and a single local-file listener
 * that auto-uploads changed files to the SFTP hosts in that set. subscribe filters the ids and
 * builds a new listener from a cloned publish config that is forced to always upload. It then lets
 * the previous listener drain, replaces the set and disposes the old listener. Deployment-option,
 * excluded-path, server-list and project-open events all re-run subscribe with the current set.
 * When CIDR excluded roots change, a notification offers to add or remove those paths in each SFTP
 * host's excluded list, and for removals also to upload them; waitForSync polls the listener until
 * a host has caught up or a timeout passes.
 */
package com.jetbrains.cidr.system;

import com.intellij.configurationStore.XmlSerializer;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.util.ObjectUtils;
import com.intellij.util.TimeoutUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.cidr.cpp.ToolchainsBundle;
import com.jetbrains.cidr.project.CidrRootConfiguration;
import com.jetbrains.cidr.project.CidrRootConfigurationListener;
import com.jetbrains.plugins.webDeployment.DeploymentConfigChangeListener;
import com.jetbrains.plugins.webDeployment.WebDeploymentTopics;
import com.jetbrains.plugins.webDeployment.autoupload.AutoUploadAsyncFileListener;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(name = "AutoUploadManager", storages = {@Storage("other.xml")})
public final class AutoUploadManager implements PersistentStateComponent<Element> {
    // Fallback for getState when serialization yields null: an element named "hosts" with no
    // children.
    private static final Element EMPTY_ELEMENT = new Element("hosts");
    // Null until the first subscribe that runs while the project is open; each later subscribe
    // disposes it and replaces it.
    @Nullable private AutoUploadAsyncFileListener myUploadListener;
    // Reassigned as a whole by loadState and subscribe and never changed in place here; getHosts
    // and the loops below work on copies.
    @NotNull private Set<String> myHosts = new HashSet<>();
    @NotNull private final Project myProject;

    private AutoUploadManager(@NotNull Project project) {
        myProject = project;
        // This project-bus connection carries the deployment, project-manager and CIDR-root
        // subscriptions below.
        MessageBusConnection connection = project.getMessageBus().connect();
        connection.subscribe(WebDeploymentTopics.DEPLOYMENT_CONFIG, new DeploymentConfigChangeListener() {
            @Override
            public void optionsChanged() {
                updateUploadListener();
            }

            @Override
            public void excludedPathsChanged() {
                updateUploadListener();
            }
        });
        // Server list changes arrive on the application bus; the connection's parent is the
        // project's GroupedServersConfigManager, so it is disconnected together with that.
        ApplicationManager.getApplication().getMessageBus().connect(GroupedServersConfigManager.getInstance(project)).subscribe(WebDeploymentTopics.WEB_SERVER_CONFIGS, () -> updateUploadListener());
        connection.subscribe(ProjectManager.TOPIC, new ProjectManagerListener() {
            public void projectOpened(@NotNull Project project) {
                // Open events from other projects are ignored, so only this manager's project
                // triggers a rebuild.
                if (project == myProject) {
                    updateUploadListener();
                }

            }
        });
        connection.subscribe(CidrRootConfigurationListener.TOPIC, new CidrRootConfigurationListener() {
            public void rootsAdded(@NotNull List<@NotNull File> roots, @NotNull CidrRootConfiguration.RootType rootType) {
                // With the registry flag off, root changes never produce a notification.
                if (!Registry.is("clion.remote.mark.dir.excluded")) {
                    return;
                }
                // Only excluded roots matter, and only while at least one host is tracked.
                if (rootType == CidrRootConfiguration.RootType.EXCLUDED && !myHosts.isEmpty()) {
                    List<String> files = ContainerUtil.map(roots, File::getPath);
                    // No notification if every host already excludes all new roots, e.g. roots
                    // [/a,/b] and each host excludes [/a,/b,/c].
                    if (skipNotification(project, (excludedPaths) -> excludedPaths.containsAll(files))) {
                        return;
                    }
                    Notification notification = createNotification();
                    notification.addAction(createUpdateAction(files, Collections.emptyList()));
                    notification.notify(project);
                }
            }

            public void rootsRemoved(@NotNull List<@NotNull File> roots, @Nullable CidrRootConfiguration.RootType rootType) {
                if (!Registry.is("clion.remote.mark.dir.excluded")) {
                    return;
                }
                if (rootType == CidrRootConfiguration.RootType.EXCLUDED && !myHosts.isEmpty()) {
                    List<String> files = ContainerUtil.map(roots, File::getPath);
                    // No notification if no host excludes any removed root, e.g. root [/a] while
                    // every host excludes only [/b]: there is nothing to un-exclude.
                    if (skipNotification(project, (excludedPaths) -> !ContainerUtil.exists(excludedPaths, (path) -> files.contains(path)))) {
                        return;
                    }
                    Notification notification = createNotification();
                    notification.addAction(createUpdateAction(Collections.emptyList(), files));
                    // A removal additionally offers to upload the un-excluded paths after the
                    // exclusions are updated.
                    notification.addAction(createUpdateAndUploadAction(files));
                    notification.notify(project);
                }

            }

            public void configurationChanged() {
            }
        });
    }

    public static AutoUploadManager getInstance(@NotNull Project project) {
        return project.getComponent(AutoUploadManager.class);
    }

    // Re-runs subscribe with the current set, so the new listener gets a fresh publish-config
    // clone and current server configs.
    private void updateUploadListener() {
        this.subscribe(this.myHosts);
    }

    @NotNull
    public Element getState() {
        State stateBean = new State();
        stateBean.hosts = new ArrayList<>(this.myHosts);
        return ObjectUtils.chooseNotNull(XmlSerializer.serialize(stateBean), EMPTY_ELEMENT);
    }

    public void loadState(@NotNull Element state) {
        State stateBean = XmlSerializer.deserialize(state, State.class);
        List<String> hosts = stateBean.hosts;
        // A null list from deserialization keeps the previous set; loading does not rebuild the
        // listener, which happens on the next updateUploadListener call.
        if (hosts != null) {
            this.myHosts = new HashSet<>(hosts);
        }

    }

    public void subscribe(@NotNull Set<String> hostIds) {
        if (RemoteHostUtil.LOG.isDebugEnabled()) {
            RemoteHostUtil.LOG.debug("AutoUploadManager: try to subscribe: " + hostIds);
        }

        // When the project is closed or disposed, nothing changes: neither the host set nor the
        // listener.
        if (this.myProject.isOpen() && !this.myProject.isDisposed()) {
            Set<String> validHostIds = new HashSet<>(hostIds.size());
            List<WebServerConfig> hosts = new ArrayList<>(hostIds.size());
            // Ids whose host is missing or not SFTP are dropped from both the listener and the
            // stored set, e.g. {a (SFTP), b (FTP), c (missing)} leaves only a.
            for (String hostId : hostIds) {
                WebServerConfig host = RemoteDeploymentUtil.getHost(hostId);
                if (host != null && host.getAccessType() == AccessType.SFTP) {
                    hosts.add(host);
                    validHostIds.add(hostId);
                } else {
                    RemoteHostUtil.LOG.debug("Host: '" + hostId + "' is not relevant anymore...");
                }
            }

            PublishConfig publishConfigClone = getPreparedPublishConfigClone(this.myProject);
            // Works on a clone so the project's own publish config keeps its auto-upload setting
            // while this listener always uploads.
            publishConfigClone.setAutoUploadState(PublishConfig.AutoUploadState.ALWAYS);
            AutoUploadAsyncFileListener uploadListener = new AutoUploadAsyncFileListener(this.myProject, publishConfigClone, hosts, null);
            // The new listener is registered before the old one is disposed, so both can react to
            // file events for a short time.
            LocalFileSystem.getInstance().addVirtualFileListener(uploadListener);
            if (RemoteHostUtil.LOG.isDebugEnabled()) {
                RemoteHostUtil.LOG.debug("AutoUploadManager: " + hostIds + " were subscribed");
            }

            // Ties the new listener to project disposal, which covers the case where no later
            // subscribe replaces it.
            Disposer.register(this.myProject, () -> {
                unsubscribe(uploadListener);
            });
            // let the previous listener finish pending uploads before it is replaced
            for (String host : this.myHosts) {
                // waitForSync still sees the previous listener here, because myUploadListener is
                // replaced only afterwards; a null global indicator means no cancellation check.
                this.waitForSync(host, ProgressIndicatorProvider.getGlobalProgressIndicator());
            }

            this.myHosts = validHostIds;
            unsubscribe(this.myUploadListener);
            this.myUploadListener = uploadListener;
        }
    }

    @NotNull
    public HashSet<String> getHosts() {
        return new HashSet<>(this.myHosts);
    }

    // Returns true at once if there is no listener yet; otherwise returns true only if the host
    // reports all changed files uploaded before the max timeout, and may throw
    // ProcessCanceledException through the indicator.
    public boolean waitForSync(@NotNull String hostId, @Nullable ProgressIndicator pi) throws ProcessCanceledException {
        AutoUploadAsyncFileListener uploadListener = this.myUploadListener;
        if (uploadListener == null) {
            return true;
        } else {
            int stepTimeoutMs = Registry.intValue("clion.remote.sync.step.timeout", 200);
            long start = System.currentTimeMillis();
            int maxTimeoutMs = Registry.intValue("clion.remote.sync.timeout", 3000);

            boolean isTimeout;
            // The loop always sleeps at least once. With the defaults of 200 and 3000 ms it gives
            // up after about 16 steps, when elapsed time is 3200 ms, which exceeds 3000.
            do {
                if (pi != null) {
                    pi.checkCanceled();
                }

                TimeoutUtil.sleep(stepTimeoutMs);
                isTimeout = System.currentTimeMillis() - start > maxTimeoutMs;
            } while (!uploadListener.allChangedFilesAreUploaded(hostId) && !isTimeout);

            if (!isTimeout) {
                if (pi != null) {
                    pi.isCanceled();
                }

                // On success one more step delay is added, so a successful wait lasts at least two
                // steps (400 ms by default).
                TimeoutUtil.sleep(stepTimeoutMs);
            }

            return !isTimeout;
        }
    }

    private static PublishConfig getPreparedPublishConfigClone(@NotNull Project project) {
        // One registry flag, true by default, controls both uploading external changes and
        // deleting missing remote items.
        boolean enabled = Registry.is("clion.remote.upload.external.changes", true);
        PublishConfig publishConfigClone = PublishConfig.getInstance(project).clone();
        publishConfigClone.setAutoUploadExternalChanges(enabled);
        publishConfigClone.setDeleteMissingItems(enabled);
        return publishConfigClone;
    }

    // Tolerates null for the first subscribe, when there is no previous listener to dispose.
    private static void unsubscribe(@Nullable AutoUploadAsyncFileListener uploadListener) {
        if (uploadListener != null) {
            if (RemoteHostUtil.LOG.isDebugEnabled()) {
                RemoteHostUtil.LOG.debug("AutoUploadManager: unsubscribe upload listener");
            }

            Disposer.dispose(uploadListener);
        }

    }

    private static Notification createNotification() {
        return RemoteUtil.NOTIFICATION_GROUP.getValue().createNotification(ToolchainsBundle.message("remote.development"), ToolchainsBundle.message("remote.excluded.paths.update"), NotificationType.INFORMATION);
    }

    // True only if the condition holds for every tracked host; the host set is copied before
    // iterating.
    private boolean skipNotification(@NotNull Project project, @NotNull Predicate<List<String>> skipCondition) {
        RemoteDeployment deployment = ApplicationManager.getApplication().getService(RemoteDeployment.class);
        for (String hostId : new HashSet<>(this.myHosts)) {
            if (!skipCondition.test(deployment.getExcludedPaths(hostId, project))) {
                return false;
            }
        }
        return true;
    }

    // The action is expiring, so using it expires the notification.
    private NotificationAction createUpdateAction(@NotNull List<@NotNull String> addList, @NotNull List<@NotNull String> removeList) {
        return NotificationAction.createSimpleExpiring(ToolchainsBundle.message("remote.excluded.paths.update.action"), () -> {
            this.updateDeploymentConfigs(addList, removeList);
        });
    }

    private NotificationAction createUpdateAndUploadAction(@NotNull List<@NotNull String> removeList) {
        return NotificationAction.createSimpleExpiring(ToolchainsBundle.message("remote.excluded.paths.upload.action"), () -> {
            this.updateDeploymentConfigsAndUpload(removeList);
        });
    }

    // Only SFTP hosts are updated; the event published afterwards reaches this class's own
    // listener, which rebuilds the upload listener through subscribe.
    private void updateDeploymentConfigs(@NotNull List<@NotNull String> addList, @NotNull List<@NotNull String> removeList) {
        RemoteDeployment deployment = ApplicationManager.getApplication().getService(RemoteDeployment.class);
        for (String hostId : new HashSet<>(this.myHosts)) {
            if (deployment.isDeploymentConfigSFTP(hostId)) {
                deployment.updatedExcludePaths(hostId, this.myProject, addList, removeList);
            }
        }

        this.myProject.getMessageBus().syncPublisher(WebDeploymentTopics.DEPLOYMENT_CONFIG).excludedPathsChanged();
    }

    private void updateDeploymentConfigsAndUpload(@NotNull List<@NotNull String> removeList) {
        // Exclusions are updated first, then each path is uploaded to each SFTP host; an
        // IOException on one path is logged and the remaining paths are still tried.
        this.updateDeploymentConfigs(Collections.emptyList(), removeList);
        RemoteDeployment deployment = ApplicationManager.getApplication().getService(RemoteDeployment.class);
        for (String hostId : new HashSet<>(this.myHosts)) {
            if (deployment.isDeploymentConfigSFTP(hostId)) {
                for (String path : removeList) {
                    try {
                        deployment.upload(hostId, this.myProject, path);
                    } catch (IOException e) {
                        RemoteHostUtil.LOG.warn("Cannot upload un-excluded path: " + path, e);
                    }
                }
            }
        }

    }

    // Serialized form of the host set; the public field is what XmlSerializer reads and writes.
    public static class State {
        public List<String> hosts = new ArrayList<>();
    }
}
