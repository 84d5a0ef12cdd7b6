/*
 * Gradle plugin that exposes macOS keychain lookups to build scripts through a project extension.
 * apply registers a fresh instance of this class as the extension and gives it the project, which
 * fetchKeychainPassword needs in order to run the system security tool.
 */
package talvoza.osxkeychainaccess

import org.apache.tools.ant.taskdefs.condition.Os
import org.gradle.api.Plugin
import org.gradle.api.Project

class OSXKeychainAccessPlugin implements Plugin<Project> {
    private Project project

    @Override
    void apply(Project target) {
        // The extension is a separate new instance, so the project must be set on that instance,
        // not on this one.
        target.extensions.create('osxKeychainAccessPlugin', OSXKeychainAccessPlugin)
        target.osxKeychainAccessPlugin.setProject(target)
    }

    def setProject(target) {
        project = target
    }

    String fetchKeychainPassword(account, label) {
        if (!Os.isFamily(Os.FAMILY_MAC)) {
            println "Not implemented. OSX Keychain only"
            return null
        }

        println "Fetching keychain password with account '$account' and label '$label'"
        def stdout = new ByteArrayOutputStream()
        def stderr = new ByteArrayOutputStream()
        final keychainExec = project.exec {
            commandLine 'security', '-q', 'find-generic-password', '-a', account, '-gl', "$label"
            standardOutput = stdout
            errorOutput = stderr
            // The exit code is checked below, so a missing entry returns null instead of failing
            // the build.
            ignoreExitValue true
        }
        if (keychainExec.exitValue != 0) {
            println stdout.toString()
            println stderr.toString()
            return null
        }

        // `security -g` writes the password to stderr as: password: "..." or, when not ASCII, password: 0x...
        def hex = stderr.toString() =~ /password: 0x(\p{XDigit}+)/
        if (hex) {
            return new String(hex[0][1].decodeHex(), 'UTF-8')
        }
        return (stderr.toString().trim() =~ /password: "(.*)"/)[0][1]
    }

    Project getProject() {
        return project
    }
}
