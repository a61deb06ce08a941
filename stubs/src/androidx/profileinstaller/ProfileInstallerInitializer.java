// Stand-in for androidx.profileinstaller's initializer (an AAR that the registries here don't
// serve): DispatchRunnable only takes it as the target of the install task's post.
package androidx.profileinstaller;

public class ProfileInstallerInitializer {
}
