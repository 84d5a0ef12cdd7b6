/*
 * Tests the plugin's extension on a fresh test project, faking the operating system by stubbing
 * Ant's Os.isFamily through its metaclass before the plugin is applied.
 */
package talvoza.osxkeychainaccess

import org.apache.tools.ant.taskdefs.condition.Os
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

class OSXKeychainAccessPluginTest {
    def project = ProjectBuilder.builder().build()

    def plugin(boolean mac) {
        // Answers true only for the Mac family when mac is set, so the plugin sees the faked
        // system.
        Os.metaClass.static.isFamily = { String family -> mac && family == Os.FAMILY_MAC }
        project.pluginManager.apply('talvoza.osxkeychainaccess')
        project.osxKeychainAccessPlugin
    }

    @AfterEach
    void restoreOs() {
        // Dropping the modified metaclass keeps the stub from leaking into later tests.
        GroovySystem.metaClassRegistry.removeMetaClass(Os)
    }

    @Test
    void extensionHoldsProject() {
        assert plugin(false).project.is(project)
    }

    @Test
    void otherSystemsGetNull() {
        assert plugin(false).fetchKeychainPassword('me', 'nexus') == null
    }

    @Test
    void macReadsPasswordOrNull() {
        def extension = plugin(true)
        assert extension.fetchKeychainPassword('me', 'nexus') == 's3cr3t'
        assert extension.fetchKeychainPassword('you', 'wiki') == 'p\u00e4ss'
        assert extension.fetchKeychainPassword('nobody', 'nexus') == null
    }
}
