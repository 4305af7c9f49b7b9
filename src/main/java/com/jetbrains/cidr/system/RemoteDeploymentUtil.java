/*
 * Builds SFTP web-server settings and path mappings, and runs upload and download transfers as
 * background tasks that report completion through a CompletableFuture. runUploadTask and
 * downloadInternal each build a transfer task and pass it to runTaskAsynchronously, which starts
 * it later on the event dispatch thread and ties its cancellation to the caller's progress
 * indicator; in unit-test mode it runs the task at once on the calling thread instead. The
 * download task builds its operations with PathProcessor, which walks a source tree recursively,
 * appends transfer operations to a list the caller owns, and gathers errors and exclusions.
 * PathProcessor keeps a duplicate-path checker across the walk, and processPath resets it before
 * each walk.
 */
package com.jetbrains.cidr.system;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicatorProvider;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.TaskInfo;
import com.intellij.openapi.progress.impl.BackgroundableProcessIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ex.ProgressIndicatorEx;
import com.intellij.ssh.config.unified.SshConfig;
import com.intellij.ssh.interaction.ConnectionOwner;
import com.intellij.util.PathMappingSettings;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.plugins.webDeployment.ConnectionOwnerFactory;
import com.jetbrains.plugins.webDeployment.DeploymentMode;
import com.jetbrains.plugins.webDeployment.DeploymentPathChecker;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils;
import com.jetbrains.plugins.webDeployment.DeploymentPathUtils.ErrorsAndExclusions;
import com.jetbrains.plugins.webDeployment.DeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.ExecutionContext;
import com.jetbrains.plugins.webDeployment.IgnoreOverwritingStrategy;
import com.jetbrains.plugins.webDeployment.ProjectDeploymentRevisionTracker;
import com.jetbrains.plugins.webDeployment.PublishUtils;
import com.jetbrains.plugins.webDeployment.TransferOperation;
import com.jetbrains.plugins.webDeployment.TransferTask;
import com.jetbrains.plugins.webDeployment.WDBundle;
import com.jetbrains.plugins.webDeployment.actions.PublishActionUtil;
import com.jetbrains.plugins.webDeployment.config.AccessType;
import com.jetbrains.plugins.webDeployment.config.Deployable;
import com.jetbrains.plugins.webDeployment.config.DeploymentPathMapping;
import com.jetbrains.plugins.webDeployment.config.FileTransferConfig;
import com.jetbrains.plugins.webDeployment.config.GroupedServersConfigManager;
import com.jetbrains.plugins.webDeployment.config.PublishConfig;
import com.jetbrains.plugins.webDeployment.config.WebServerConfig;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnection;
import com.jetbrains.plugins.webDeployment.connections.RemoteConnectionManager;
import com.jetbrains.plugins.webDeployment.ui.FileTransferToolWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileType;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.plugins.webDeployment.DeploymentPathUtils.NO_CHILDREN;
import static com.jetbrains.plugins.webDeployment.DeploymentPathUtils.getChildren;
import static com.jetbrains.plugins.webDeployment.DeploymentPathUtils.getErrorMessageForUnsupportedName;
import static com.jetbrains.plugins.webDeployment.DeploymentPathUtils.getExcludedFile;
import static com.jetbrains.plugins.webDeployment.DeploymentPathUtils.getLocalFile;
import static com.jetbrains.plugins.webDeployment.DeploymentPathUtils.getLocalPath;
import static com.jetbrains.plugins.webDeployment.DeploymentPathUtils.getType;
import static com.jetbrains.plugins.webDeployment.DeploymentPathUtils.ErrorsAndExclusions.reportErrors;
import static com.jetbrains.plugins.webDeployment.PublishUtils.getMessage;

public final class RemoteDeploymentUtil {

  /**
   * Set as the URL of every server made by createSftpWebServerConfig; it has a scheme but no host
   * part.
   */
  @NonNls private static final String NOT_EMPTY_URL = "http:///";

  /**
   * Looks for an already added web server by its unique id. Returns {@code null} if no web server can be found.
   */
  public static @Nullable WebServerConfig getHost(@NotNull String hostId) {
    WebServerConfig host = GroupedServersConfigManager.getInstance(null).findServer(hostId);
    // A miss is only logged at debug level, so callers must handle the null themselves.
    if (host == null) {
      RemoteHostUtil.LOG.debug("Cannot find host by id: " + hostId);
    }
    return host;
  }

  /**
   * Draws a fresh id from WebServerConfig.getNextId and delegates, so each call makes a new server
   * entry, even for the same host name.
   */
  public static @NotNull WebServerConfig createSftpWebServerConfig(@NotNull String hostName, @NotNull SshConfig sshConfig) {
    return createSftpWebServerConfig(sshConfig, hostName, WebServerConfig.getNextId());
  }

  @NotNull
  public static WebServerConfig createSftpWebServerConfig(@NotNull SshConfig sshConfig, @NotNull String hostName, @NotNull String hostId) {
    WebServerConfig host = new WebServerConfig(hostId);
    // For host name "build" and id "42" this yields "build (42)", so two servers with the same
    // host name still get different display names when their ids differ.
    String uniqueName = hostName + " (" + hostId + ")";
    host.setIsProjectLevel(false);
    host.setName(uniqueName);
    host.setUrl(NOT_EMPTY_URL);

    FileTransferConfig fileTransferConfig = createTransferConfig(sshConfig);
    host.setFileTransferConfig(fileTransferConfig);
    return host;
  }

  @NotNull
  public static FileTransferConfig createTransferConfig(@NotNull SshConfig sshConfig) {
    FileTransferConfig fileTransferConfig = new FileTransferConfig();
    fileTransferConfig.setAccessType(AccessType.SFTP);
    // Rsync is switched on only when the IDE runs on a Unix-like system, per SystemInfo.isUnix; on
    // other systems it stays off.
    fileTransferConfig.getAdvancedOptions().setUseRsync(SystemInfo.isUnix);
    fileTransferConfig.setSshConfig(sshConfig);
    return fileTransferConfig;
  }

  @NotNull
  public static DeploymentPathMapping convert(@NotNull PathMappingSettings.PathMapping mapping) {
    DeploymentPathMapping deploymentMapping = new DeploymentPathMapping();
    deploymentMapping.setLocalPath(mapping.getLocalRoot());
    deploymentMapping.setDeployPath(mapping.getRemoteRoot());
    return deploymentMapping;
  }

  @Nullable
  public static PathMappingSettings.PathMapping convert(@NotNull DeploymentPathMapping mapping) {
    // A deployment mapping may lack either side, but the returned PathMapping is built from both,
    // so an incomplete mapping yields null.
    if (mapping.getLocalPath() == null || mapping.getDeployPath() == null) {
      return null;
    }
    return new PathMappingSettings.PathMapping(mapping.getLocalPath(), mapping.getDeployPath());
  }

  /**
   * Uploads the local roots of every mapping that publishConfig holds for this server, and returns
   * a future that settles when the background task ends.
   */
  public static CompletableFuture<Void> runUploadTask(@NotNull Project project, @NotNull WebServerConfig webServerConfig, @NotNull PublishConfig publishConfig) {
    Deployable server = Deployable.create(webServerConfig, project);
    String title = WDBundle.message("upload.to", StringUtil.notNullize(server.getName()));
    // mapNotNull drops each mapping whose local path has no VirtualFile; with two mappings where
    // one local folder was deleted, roots holds only one entry.
    List<VirtualFile> roots = ContainerUtil.mapNotNull(publishConfig.getPathMappings(webServerConfig.getId()), m -> {
      return LocalFileSystem.getInstance().findFileByPath(m.getLocalPath());
    });
    UploadTask transferTask = new UploadTask(project, publishConfig, server, title, roots);
    FileTransferToolWindow.printWithTimestamp(project, server, title, ConsoleViewContentType.SYSTEM_OUTPUT, publishConfig.getTraceLevel());
    return runTaskAsynchronously(transferTask);
  }

  /**
   * Downloads remotePath into localPath through one ad hoc mapping, over the connection the caller
   * has already opened, and returns the task's completion future.
   */
  public static CompletableFuture<Void> downloadInternal(@NotNull Project project,
                                                         @NotNull String hostId,
                                                         @NotNull Deployable server,
                                                         @NotNull RemoteConnection connection,
                                                         @NotNull String remotePath,
                                                         @NotNull String localPath,
                                                         @NotNull IgnoreOverwritingStrategy ignoreOverwritingStrategy) {
    // Exclusions for hostId are cleared on the value returned by clone(), not on the project
    // instance that getInstance returns.
    PublishConfig publishConfig = PublishConfig.getInstance(project).clone();
    publishConfig.setExcludedPaths(hostId, Collections.emptyList());
    String title = WDBundle.message("download.from", server.getName());
    FileTransferToolWindow.printWithTimestamp(project, server, title, ConsoleViewContentType.SYSTEM_OUTPUT, publishConfig.getTraceLevel());

    DeploymentPathMapping deploymentMapping = new DeploymentPathMapping();
    deploymentMapping.setDeployPath(remotePath);
    deploymentMapping.setLocalPath(localPath);

    // serverSideModification is false here because the remote side is the source and the local
    // side is the target; the three true flags are updateLocalHistory, background and cancellable.
    AbstractTransferTask task = new AbstractTransferTask(project,
                                                         ConnectionOwnerFactory.createConnectionOwner(project),
                                                         false,
                                                         publishConfig,
                                                         server,
                                                         title,
                                                         true, true,true, ProjectDeploymentRevisionTracker.getInstance(project)) {
      @Override
      protected void showBalloon(MessageType type, String text, boolean isSummary) {
        if (type == MessageType.INFO) {
          return;
        }

        super.showBalloon(type, text, isSummary);
      }

      @Override
      protected @NotNull ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
        // The strategy is put on the context before any operation is built, so every operation the
        // walk creates sees it.
        context.setIgnoreOverwritingStrategy(ignoreOverwritingStrategy);
        FileObject source = connection.resolveFile(remotePath);
        FileObject target = DeploymentPathUtils.getLocalFile(localPath);
        List<TransferOperation> result = new ArrayList<>();
        // The remote root is refreshed once here; process also refreshes each node it visits.
        DeploymentPathUtils.refreshRemoteFile(source, context);

        // PathProcessor appends operations into result and returns errors and exclusions
        // separately; both go into the ResultWithErrors.
        ErrorsAndExclusions errors = new PathProcessor(context, result).processPath(source, target, deploymentMapping);

        return new ResultWithErrors(result, errors);
      }

      @Override
      protected RemoteConnection getExistingConnection() {
        return connection;
      }
    };
    return runTaskAsynchronously(task);
  }

  /**
   * Returns null when no RemoteConnectionManager instance exists; otherwise opens a connection
   * with a connection owner that can show dialogs, the default origin, and null for the last two
   * arguments.
   */
  public static @Nullable RemoteConnection getConnection(@NotNull Project project, @NotNull Deployable deployable) throws FileSystemException {
    RemoteConnectionManager manager = RemoteConnectionManager.getInstance();
    if (manager == null) {
      return null;
    }

    @NlsSafe String title = "Getting files";
    return manager.openConnection(
      com.intellij.ssh.interaction.ConnectionOwnerFactory.createConnectionOwnerWithDialogMessages(project),
      title, deployable, FileTransferConfig.Origin.Default, null, null
    );
  }

  /**
   * Starts the task later on the event dispatch thread and returns the future its callbacks
   * settle; in unit-test mode it runs the task synchronously.
   */
  private static @NotNull CompletableFuture<Void> runTaskAsynchronously(@NotNull AbstractTransferTask task) {
    // The global indicator is bound to the calling thread, so it is captured here, before
    // invokeLater, because the runnable later runs on another thread.
    ProgressIndicator currentProgressIndicator = ProgressIndicatorProvider.getGlobalProgressIndicator();
    Runnable runnable = () -> {
      BackgroundableProcessIndicator pi = new BackgroundableProcessIndicator(task);
      // Each time the background indicator's checkCanceled runs, the delegate also checks the
      // caller's indicator; if that one was cancelled, it cancels pi and rethrows, so cancelling
      // the caller stops the transfer at the task's next cancellation check.
      pi.addStateDelegate(new ProgressIndicatorStub() {
        @Override
        public void checkCanceled() throws ProcessCanceledException {
          try {
            if (currentProgressIndicator != null) {
              currentProgressIndicator.checkCanceled();
            }
          }
          catch (ProcessCanceledException e) {
            pi.cancel();
            throw e;
          }
        }
      });
      ProgressManager.getInstance().runProcessWithProgressAsynchronously(task, pi);
    };

    // Test mode runs the task on this thread with an empty indicator and returns an already
    // completed future instead of the task's own result future; an exception from run propagates
    // to the caller.
    if (ApplicationManager.getApplication().isUnitTestMode()) {
      task.run(new EmptyProgressIndicator());
      return CompletableFuture.completedFuture(null);
    }

    ApplicationManager.getApplication().invokeLater(runnable);
    // The runnable has not run yet at this point; the future settles only later, through the
    // task's callbacks.
    return task.getResult();
  }

  /**
   * Upload task: serverSideModification is true, and its operations come from scanning the given
   * local roots with PublishActionUtil.scanFiles.
   */
  private static class UploadTask extends AbstractTransferTask {
    private final List<VirtualFile> myRoots;

    UploadTask(@NotNull Project project,
               @NotNull PublishConfig publishConfig,
               @NotNull Deployable server,
               @NlsContexts.ProgressTitle @NotNull String title,
               @NotNull List<VirtualFile> roots) {
      super(project, ConnectionOwnerFactory.createConnectionOwner(project), true, publishConfig, server, title, true, true,
            true,
            ProjectDeploymentRevisionTracker.getInstance(project));
      myRoots = roots;
    }

    @Override
    protected @NotNull ResultWithErrors buildOperationsList(ExecutionContext context) throws FileSystemException {
      return PublishActionUtil.scanFiles(context, myRoots);
    }
  }

  /**
   * Bridges the task's lifecycle callbacks to a CompletableFuture. Each callback settles the
   * future in a finally block, so the future settles even when the super callback throws. A
   * CompletableFuture keeps its first outcome: after onThrowable, the complete(null) in onFinished
   * has no effect and the future stays exceptional.
   */
  private abstract static class AbstractTransferTask extends TransferTask.ListBased {
    private final CompletableFuture<Void> myResult = new CompletableFuture<>();

    protected AbstractTransferTask(@Nullable Project project,
                                   @NotNull ConnectionOwner connectionOwner,
                                   boolean serverSideModification,
                                   PublishConfig publishConfig,
                                   Deployable serverConfig,
                                   @NlsContexts.ProgressTitle String title,
                                   boolean updateLocalHistory,
                                   boolean background,
                                   boolean cancellable,
                                   @NotNull DeploymentRevisionTracker revisionTracker) {
      super(project, connectionOwner, serverSideModification, publishConfig, serverConfig, title, updateLocalHistory, background,
            cancellable, revisionTracker);
    }

    @Override
    public void onCancel() {
      try {
        super.onCancel();
      }
      finally {
        // Callers waiting on the future get a CancellationException; for a CompletableFuture the
        // true argument has no effect.
        myResult.cancel(true);
      }
    }

    @Override
    public void onSuccess() {
      try {
        super.onSuccess();
      }
      finally {
        myResult.complete(null);
      }
    }

    @Override
    public void onThrowable(@NotNull Throwable error) {
      try {
        super.onThrowable(error);
      }
      finally {
        myResult.completeExceptionally(error);
      }
    }

    @Override
    public void onFinished() {
      try {
        // This settles the future with null only if no earlier callback settled it;
        // super.onFinished still runs if this throws.
        myResult.complete(null);
      }
      finally {
        super.onFinished();
      }
    }

    public CompletableFuture<Void> getResult() {
      return myResult;
    }
  }

  @SuppressWarnings({"UnnecessaryInterfaceModifier", "UnstableApiUsage"})
  private static class ProgressIndicatorStub implements ProgressIndicatorEx {
    @Override
    public void addStateDelegate(@NotNull ProgressIndicatorEx delegate) {
    }

    @Override
    public void finish(@NotNull TaskInfo task) {
    }

    @Override
    public boolean isFinished(@NotNull TaskInfo task) {
      return false;
    }

    @Override
    public boolean wasStarted() {
      return false;
    }

    @Override
    public void processFinish() {
    }

    @Override
    public void initStateFrom(@NotNull ProgressIndicator indicator) {
    }

    @Override
    public void checkCanceled() throws ProcessCanceledException {
    }

    @Override
    public boolean isCanceled() {
      return false;
    }

    // Declared final, so a subclass cannot react to cancel here; the delegate above acts only
    // through checkCanceled.
    @Override
    public final void cancel() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isRunning() {
      return false;
    }

    @Override
    public void setText(String text) {
    }

    @Override
    public String getText() {
      return null;
    }

    @Override
    public void setText2(String text) {
    }

    @Override
    public String getText2() {
      return null;
    }

    @Override
    public double getFraction() {
      return 0;
    }

    @Override
    public void setFraction(double fraction) {
    }

    @Override
    public void pushState() {
    }

    @Override
    public void popState() {
    }

    @Override
    public boolean isModal() {
      return false;
    }

    @NotNull
    @Override
    public ModalityState getModalityState() {
      // Reports the non-modal state, in line with isModal returning false.
      return ModalityState.nonModal();
    }

    @Override
    public void setModalityProgress(@Nullable ProgressIndicator modalityProgress) {
    }

    @Override
    public boolean isIndeterminate() {
      return false;
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
    }

    @Override
    public boolean isPopupWasShown() {
      return false;
    }

    @Override
    public boolean isShowing() {
      return false;
    }
  }

  /**
   * Builds the transfer operations for one source tree. One instance holds the duplicate checker
   * for the whole recursive walk, and every operation goes into the result list the caller passed
   * in.
   */
  public static class PathProcessor {
    private final ExecutionContext myContext;
    private final List<TransferOperation> myResult;
    private final DeploymentPathChecker myChecker;

    public PathProcessor(ExecutionContext context, List<TransferOperation> result) {
      myChecker = new DeploymentPathChecker();
      myContext = context;
      myResult = result;
    }

    /**
     * Resets the checker, then walks from the root; whether the target exists is read once here
     * and then passed down the walk.
     */
    public ErrorsAndExclusions processPath(FileObject source, FileObject target, DeploymentPathMapping mapping) throws FileSystemException {
      myChecker.initProcessing();
      boolean targetExists = target.exists();

      return process(source, target, targetExists, mapping);
    }

    private ErrorsAndExclusions process(final FileObject source, final FileObject target, final boolean targetExists, final DeploymentPathMapping mapping) throws FileSystemException {
      // An unsupported name at this level stops processing of this node and reports a single
      // error, before anything is refreshed or queued.
      String errorMessage = getErrorMessageForUnsupportedName(source.getName(), myContext.getServer());
      if (errorMessage != null) {
        return reportErrors(Collections.singletonList(errorMessage));
      }

      DeploymentPathUtils.refreshRemoteFile(source, myContext);
      ErrorsAndExclusions errorsAndExclusions = new ErrorsAndExclusions();
      // The walk returns here when addAll reports true for the duplicate check; this keeps it from
      // walking a path again, such as a recursive symlink.
      if (errorsAndExclusions.addAll(storeCheckAndReportDuplicatePath(source))) {
        return errorsAndExclusions;
      }

      // Cancellation is checked once for each visited node, so a long walk stops soon after the
      // user cancels.
      myContext.getProgressIndicator().checkCanceled();
      // On upload the source is local, so its local path is used; on download the server's
      // presentable path is used. The same string drives the progress text and the
      // exclusion-by-name check.
      String sourcePath = myContext.isServerSideModification() ? getLocalPath(source) : myContext.getServer().getPresentablePath(source);
      myContext.getProgressIndicator().setText(WDBundle.message("collecting.files.0", sourcePath));

      if (myContext.getConfig().isExcludedByName(sourcePath)) {
        return errorsAndExclusions;
      }

      DeploymentMode mode = myContext.getDeploymentMode();
      // Three cases: the source is missing, it is a file, or it is anything else, which is treated
      // as a folder.
      if (!source.exists()) {
        mode.sourceNotExist(target, myContext, myResult, true);
      }
      else if (source.getType() == FileType.FILE) {
        mode.sourceIsFile(source, target, myContext, myResult);
      }
      else {
        // The target folder is created unless the target is already a folder, or empty-folder
        // creation is off and the folder permissions equal -1. If the target is already a folder
        // on an upload and the permissions are not -1, a permission change is queued instead.
        if ((!myContext.getConfig().isCreateEmptyDirectories() && myContext.getConfig().getFolderPermissions() == -1) || getType(target, targetExists) == FileType.FOLDER) {
          if (myContext.isServerSideModification() && getType(target, targetExists) == FileType.FOLDER && myContext.getConfig().getFolderPermissions() != -1) {
            myResult.add(new TransferOperation.ChangePermissions(target));
          }
        } else {
          myResult.add(new TransferOperation.CreateFolder(target));
        }

        // Children are listed only when the source type is FOLDER; any other type gives
        // NO_CHILDREN and skips the loop.
        FileObject[] sourceChildren = source.getType() == FileType.FOLDER ? getChildren(source) : NO_CHILDREN;

        for (FileObject sourceChild : sourceChildren) {
          // A bad child name is recorded as an error and only that child is skipped; its siblings
          // are still processed.
          String nameErrorMessage = getErrorMessageForUnsupportedName(sourceChild.getName(), myContext.getServer());
          if (nameErrorMessage != null) {
            errorsAndExclusions.addError(nameErrorMessage);
            continue;
          }

          String sourceChildPath = myContext.isServerSideModification() ? getLocalPath(sourceChild) : myContext.getServer().getPresentablePath(sourceChild);
          if (myContext.getConfig().isExcludedByName(sourceChildPath)) {
            continue;
          }

          FileObject targetChild;
          // On upload the child's remote file is resolved from its mapped deploy path, with the
          // second argument true when the parent target is not IMAGINARY; on download the child is
          // mapped to a local file.
          if (myContext.isServerSideModification()) {
            targetChild = myContext.findRemoteFile(
              mapping.mapToDeployPath(sourceChild, myContext.getServer()),
              getType(target, targetExists) != FileType.IMAGINARY);
          }
          else {
            targetChild = mapping.mapToLocalFile(sourceChild, myContext.getServer());
          }

          FileObject excludedChildFile = getExcludedFile(myContext, sourceChild, targetChild);
          if (excludedChildFile != null) {
            // The local flag is true when the excluded file is on the local side: the source on an
            // upload, the target on a download.
            boolean local = myContext.isServerSideModification() ? excludedChildFile == sourceChild : excludedChildFile == targetChild;
            errorsAndExclusions.addExcludedPath(excludedChildFile, local, myContext);
          }
          else {
            try {
              // The child's targetExists is taken from the parent: when the parent target is
              // IMAGINARY, the children are treated as absent without being checked.
              ErrorsAndExclusions childErrorsAndExclusions =
                process(sourceChild, targetChild, getType(target, targetExists) != FileType.IMAGINARY, mapping);
              errorsAndExclusions.addAllPaths(childErrorsAndExclusions);
            }
            catch (FileSystemException e) {
              // A fatal error aborts the whole walk; any other error is logged and recorded
              // against this child, and its siblings continue.
              if (PublishUtils.isFatal(e)) {
                throw e;
              }
              else {
                // Task should not stop
                RemoteHostUtil.LOG.warn(e);
                errorsAndExclusions.addError(
                  WDBundle.message("failed.to.process", sourceChildPath, getMessage(e, false)));
              }
            }
          }
        }

        // Deletion pass: it lists the target's children and queues removal of those with no
        // counterpart in the source, only when the mode allows deleting missing items.
        if (mode.isDeleteMissingItemsPossible(myContext)) {
          FileObject[] targetChildren =
            getType(target, targetExists) == FileType.FOLDER ? getChildren(target) : NO_CHILDREN;
          for (FileObject targetChild : targetChildren) {
            String targetChildPath =
              myContext.isServerSideModification() ? myContext.getServer().getPresentablePath(targetChild) : getLocalPath(targetChild);
            if (myContext.getConfig().isExcludedByName(targetChildPath)) {
              continue;
            }
            // Target children that are excluded by mapping are recorded; those whose nearest
            // mapping is a different object from the current one are skipped, so only this
            // mapping's own files are considered.
            if (myContext.isServerSideModification()) {
              Pair<DeploymentPathMapping, Boolean> childMapping = myContext.getConfig().getNearestMappingDeploy2Local(targetChild, false, myContext.getServer());
              if (childMapping.getFirst() == null && childMapping.getSecond()) {
                errorsAndExclusions.addExcludedPath(targetChild, false, myContext);
                continue;
              }
              if (mapping != childMapping.getFirst()) continue;
            }
            else {
              Pair<DeploymentPathMapping, Boolean> childMapping = myContext.getConfig().getNearestMappingForLocal(targetChild, false, true, false, myContext.getServer());
              if (childMapping.getFirst() == null && childMapping.getSecond()) {
                errorsAndExclusions.addExcludedPath(targetChild, true, myContext);
                continue;
              }
              if (mapping != childMapping.getFirst()) continue;
            }

            // Maps the target child back to the source side so that its existence can be checked.
            final FileObject sourceChild = myContext.isServerSideModification() ? mapping.mapToLocalFile(targetChild, myContext.getServer()) :
                             myContext.findRemoteFile(
                               mapping.mapToDeployPath(targetChild, myContext.getServer()),
                               getType(target, targetExists) != FileType.IMAGINARY);

            // Before deleting, the source-side path is checked for an exclusion, so a source that
            // is missing only because it is excluded does not cause a deletion.
            if (!sourceChild.exists()) {
              if (myContext.isServerSideModification()) {
                Pair<DeploymentPathMapping, Boolean> childMapping = myContext.getConfig().getNearestMappingForLocal(sourceChild, false, true, false,
                                                                                                          myContext.getServer());
                if (childMapping.getFirst() == null && childMapping.getSecond()) {
                  errorsAndExclusions.addExcludedPath(sourceChild, true, myContext);
                  continue;
                }
              }
              else {
                Pair<DeploymentPathMapping, Boolean> childMapping = myContext.getConfig().getNearestMappingDeploy2Local(sourceChild, false, myContext.getServer());
                if (childMapping.getFirst() == null && childMapping.getSecond()) {
                  errorsAndExclusions.addExcludedPath(sourceChild, false, myContext);
                  continue;
                }
              }
              if (targetChild.getType() == FileType.FILE) {
                // The final argument is false here, whereas the top-level missing-source case
                // passes true.
                mode.sourceNotExist(targetChild, myContext, myResult, false);
              }
              else {
                // A folder is kept if any mapping nested under it has a target-side path that
                // exists; for example, a missing folder lib stays when a separate mapping deploys
                // into lib/ext and that path exists.
                Pair<List<DeploymentPathMapping>, Boolean> descendantMappings;
                if (myContext.isServerSideModification()) {
                  descendantMappings = myContext.getConfig().getChildMappingsDeploy2Local(targetChild, myContext.getServer());
                }
                else {
                  descendantMappings = myContext.getConfig().getChildMappingsForLocal(targetChild, true, false, myContext.getServer());
                }
                boolean canDelete = true;
                for (DeploymentPathMapping descendantMapping : descendantMappings.getFirst()) {
                  final FileObject descendant;
                  if (myContext.isServerSideModification()) {
                    descendant = myContext.findRemoteFile(
                      descendantMapping.getFullDeployPath(myContext.getServer()),
                      getType(target, targetExists) != FileType.IMAGINARY);
                  }
                  else {
                    descendant = getLocalFile(descendantMapping.getLocalPath());
                  }
                  if (descendant.exists()) {
                    canDelete = false;
                    break;
                  }
                }
                if (canDelete) {
                  // The confirm-before-deletion setting decides whether the user must confirm the
                  // delete or it is queued directly.
                  myResult.add(myContext.getConfig().isConfirmBeforeDeletion()
                               ? new TransferOperation.UserConfirmedDelete(targetChild, targetChild.getType())
                               : new TransferOperation.Delete(targetChild, targetChild.getType() == FileType.FOLDER, true));
                }
              }
            }
          }
        }
      }
      return errorsAndExclusions;
    }

    /**
     * Returns one error, also logged as a warning, when the checker returns an earlier file object
     * for this source; otherwise returns an empty result.
     */
    private ErrorsAndExclusions storeCheckAndReportDuplicatePath(@NotNull FileObject source) {
      FileObject previousObject = myChecker.getAlreadyProcessedFileObject(source);
      if (previousObject != null) {

        @NonNls String errorMessage = "Skipping duplicate path: " + source.getName().getPath() +
                                      " looks like a recursive symlink to " + previousObject.getName().getPath();
        RemoteHostUtil.LOG.warn(errorMessage);
        return reportErrors(Collections.singletonList(errorMessage));
      }
      return new ErrorsAndExclusions();
    }
  }
}
