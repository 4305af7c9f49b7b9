/*
 * Allows upload before run only for CIDR run configurations; any other type, and null, fails the
 * instanceof check and is not uploadable.
 */
package com.jetbrains.cidr.system;

import com.intellij.execution.configurations.RunConfiguration;
import com.jetbrains.cidr.execution.CidrRunConfiguration;
import com.jetbrains.plugins.webDeployment.UploadableRunConfigurationsFilter;

final class CidrUploadableRunConfigurationsFilterImpl implements UploadableRunConfigurationsFilter {
    public boolean isUploadBeforeRunEnabled(RunConfiguration runConfiguration) {
        return runConfiguration instanceof CidrRunConfiguration;
    }
}
