package com.talbenor.gradle

import java.time.Duration

import org.gradle.api.Project
import org.gradle.api.artifacts.ResolvedModuleVersion
import org.gradle.api.internal.artifacts.DefaultModuleVersionIdentifier
import org.gradle.api.tasks.JavaExec
import org.gradle.api.tasks.testing.junitplatform.JUnitPlatformOptions
import org.gradle.internal.component.external.model.DefaultModuleComponentIdentifier
import org.gradle.jvm.toolchain.JavaLanguageVersion
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class JibUtilsTest {

    // A project set up as a build script does it: java, the Jib plugin, then JibUtils.
    static Project project(String version = '1.0', boolean withJib = true) {
        def project = ProjectBuilder.builder().withProjectDir(File.createTempDir()).build()
        project.apply(plugin: 'java')
        if (withJib) project.apply(plugin: 'com.google.cloud.tools.jib')
        project.version = version
        def jibUtils = new JibUtils()
        jibUtils.apply(project)
        if (withJib) jibUtils.configJib(project, project.jib)
        project
    }

    static void run(task) {
        task.actions.each { it.execute(task) }
    }

    @Test
    void applySetsUpJava20Preview() {
        def project = project()
        assertEquals(JavaLanguageVersion.of(20), project.java.toolchain.languageVersion.get())
        assertNotNull(project.tasks.findByName('javadocJar'))
        assertNotNull(project.tasks.findByName('sourcesJar'))
        assertEquals(['--enable-preview', '-Xlint:deprecation'], project.tasks.compileJava.options.compilerArgs)
        assertTrue(project.tasks.test.jvmArgs.contains('--enable-preview'))
        assertTrue(project.task('exec', type: JavaExec).jvmArgs.contains('--enable-preview'))
        assertTrue(project.tasks.test.options instanceof JUnitPlatformOptions)
        def optionsFile = new File(project.projectDir, 'javadoc.options')
        project.tasks.javadoc.options.write(optionsFile)
        assertTrue(optionsFile.text.contains('-enable-preview'))
        assertTrue(optionsFile.text.contains("-source '20'"))
        def cachePolicy = project.configurations.create('extra').resolutionStrategy.cachePolicy
        def id = DefaultModuleVersionIdentifier.newId('org.example', 'lib', '1.0-SNAPSHOT')
        def expiry = cachePolicy.changingModuleExpiry(DefaultModuleComponentIdentifier.newId(id), { id } as ResolvedModuleVersion, Duration.ofSeconds(1))
        assertTrue(expiry.mustCheck)
    }

    @Test
    void captureGitStatusWritesIntoNewBuildDirectory() {
        def project = project()
        assertFalse(project.buildDir.exists())
        run(project.tasks.captureGitStatus)
        assertEquals('git status'.execute().text, new File(project.buildDir, 'build-git-status.txt').text)
        ['jib', 'jibDockerBuild', 'jibBuildTar'].each {
            assertTrue(project.tasks.getByName(it).dependsOn.contains('captureGitStatus'))
        }
        def withoutJib = JibUtilsTest.project('1.0', false)
        assertNotNull(withoutJib.tasks.findByName('captureGitStatus'))
        assertNull(withoutJib.tasks.findByName('jib'))
    }

    @Test
    void configJibChoosesTargetByVersion() {
        def snapshot = project('2.0-SNAPSHOT')
        assertEquals("registry.example/example-org/orc-dev/${snapshot.name}".toString(), snapshot.jib.to.image.toString())
        assertEquals(['2.0-SNAPSHOT'], snapshot.jib.to.tags)
        def release = project('2.0')
        assertEquals("registry.example/example-org/${release.name}".toString(), release.jib.to.image.toString())
        assertEquals(['2.0'], release.jib.to.tags)
    }

    @Test
    void configJibSetsContainerAndExtraDirectory() {
        def project = project()
        def jib = project.jib
        assertEquals('eclipse-temurin:20.0.1_9-jre-jammy', jib.from.image)
        assertEquals(System.getenv().getOrDefault('CI_REGISTRY_USER', 'y'), jib.to.auth.username)
        assertEquals(System.getenv().getOrDefault('CI_REGISTRY_PASSWORD', 'z'), jib.to.auth.password)
        def environment = jib.container.environment
        assertEquals('hostname'.execute().text.trim(), environment.HCS_BUILD_HOST)
        assertFalse(environment.HCS_BUILD_TIME.isEmpty())
        assertEquals('git rev-parse --abbrev-ref HEAD'.execute().text.trim(), environment.HCS_GIT_BRANCH)
        assertEquals('git status --porcelain'.execute().text.isEmpty() ? 'CLEAN' : 'DIRTY', environment.HCS_WORKING_TREE_STATUS)
        assertEquals('USE_CURRENT_TIMESTAMP', jib.container.creationTime)
        assertEquals(['/orc', ['8080'], '/orc', ['--enable-preview']],
                [jib.container.appRoot, jib.container.ports, jib.container.workingDirectory, jib.container.jvmFlags])
        def path = jib.extraDirectories.paths.first()
        assertEquals([project.buildDir.path, '/orc', ['build-git-status.txt']], [path.from.toString(), path.into, path.includes])
    }
}
