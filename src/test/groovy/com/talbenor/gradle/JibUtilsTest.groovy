/*
 * Tests JibUtils against real Gradle projects built in memory: the Java 20 preview setup of
 * compile, test, exec and javadoc, a captureGitStatus task that the Jib tasks depend on, and the
 * Jib image target, credentials and container chosen from the project version and environment.
 * Each test builds a fresh project with project(), which applies the plugins in build-script
 * order. It runs tasks with run(), which executes only a task's own actions.
 */
package com.talbenor.gradle

import java.time.Duration

import org.gradle.api.Project
import org.gradle.api.artifacts.ResolvedModuleVersion
import org.gradle.api.internal.artifacts.DefaultModuleVersionIdentifier
import org.gradle.api.tasks.JavaExec
import org.gradle.api.tasks.testing.junitplatform.JUnitPlatformOptions
import org.gradle.internal.component.external.model.DefaultModuleComponentIdentifier
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class JibUtilsTest {

    // A project set up as a build script does it: java, the Jib plugin, then JibUtils.
    static Project project(String version = '1.0', boolean withJib = true) {
        // A new temporary directory for each call keeps one test's build outputs out of another's
        // project.
        def project = ProjectBuilder.builder().withProjectDir(File.createTempDir()).build()
        project.apply(plugin: 'java')
        // Skipping the Jib plugin also means configJib must be skipped, because project.jib only
        // exists once that plugin has added its extension.
        if (withJib) project.apply(plugin: 'com.google.cloud.tools.jib')
        // The version is set before JibUtils sees the project, so choices that depend on it, such
        // as the snapshot target, use this value.
        project.version = version
        def jibUtils = new JibUtils()
        jibUtils.apply(project)
        if (withJib) jibUtils.configJib(project, project.jib)
        project
    }

    static void run(task) {
        // Dependencies, up-to-date checks and task ordering are bypassed, so a test must run any
        // prerequisite task itself.
        task.actions.each { it.execute(task) }
    }

    @Test
    void applySetsUpJava20Preview() {
        def project = project()
        def tasks = project.tasks
        assertEquals(20, project.java.toolchain.languageVersion.get().asInt())
        assertTrue(tasks.findByName('javadocJar') && tasks.findByName('sourcesJar'))
        assertEquals(['--enable-preview', '-Xlint:deprecation'], tasks.compileJava.options.compilerArgs)
        assertTrue(tasks.test.jvmArgs.contains('--enable-preview') && tasks.test.options instanceof JUnitPlatformOptions)
        assertTrue(project.task('exec', type: JavaExec).jvmArgs.contains('--enable-preview'))
        def options = new File(project.projectDir, 'javadoc.options')
        tasks.javadoc.options.write(options)
        assertTrue(options.text.contains('-enable-preview') && options.text.contains("-source '20'"))
        def id = DefaultModuleVersionIdentifier.newId('org.example', 'lib', '1.0-SNAPSHOT')
        def cachePolicy = project.configurations.create('extra').resolutionStrategy.cachePolicy
        // A SNAPSHOT module resolved one second earlier must already be checked again, even in a
        // configuration created after apply, so the changing-module cache policy reaches later
        // configurations as well.
        assertTrue(cachePolicy.changingModuleExpiry(DefaultModuleComponentIdentifier.newId(id),
                { id } as ResolvedModuleVersion, Duration.ofSeconds(1)).mustCheck)
    }

    @Test
    void captureGitStatusWritesIntoNewBuildDirectory() {
        def project = project()
        run(project.tasks.captureGitStatus)
        // The expected text comes from running git status in the same working directory, so this
        // test needs git and a repository there.
        assertEquals('git status'.execute().text, new File(project.buildDir, 'build-git-status.txt').text)
        ['jib', 'jibDockerBuild', 'jibBuildTar'].each {
            assertTrue(project.tasks.getByName(it).dependsOn.contains('captureGitStatus'))
        }
        // The task exists without the Jib plugin too, so creating it does not depend on Jib.
        def withoutJib = JibUtilsTest.project('1.0', false)
        assertNotNull(withoutJib.tasks.findByName('captureGitStatus'))
    }

    @Test
    void configJibChoosesTargetByVersionAndSetsContainer() {
        // '2.0-SNAPSHOT' goes under orc-dev while '1.0' sits directly under example-org, and in
        // both cases the only tag is the version.
        def snapshot = project('2.0-SNAPSHOT').jib.to
        assertEquals(['registry.example/example-org/orc-dev/test', ['2.0-SNAPSHOT']], [snapshot.image.toString(), snapshot.tags])
        def project = project()
        def jib = project.jib
        // When the CI registry variables are unset, the credentials fall back to 'y' and 'z', and
        // the assertion mirrors that fallback.
        assertEquals(['registry.example/example-org/test', ['1.0']], [jib.to.image.toString(), jib.to.tags])
        assertEquals(['eclipse-temurin:20.0.1_9-jre-jammy', System.getenv('CI_REGISTRY_USER') ?: 'y', System.getenv('CI_REGISTRY_PASSWORD') ?: 'z'],
                [jib.from.image, jib.to.auth.username, jib.to.auth.password])
        def container = jib.container
        // Comparing the keys as a list also checks their order in the environment map.
        assertEquals(['HCS_BUILD_HOST', 'HCS_BUILD_TIME', 'HCS_GIT_BRANCH', 'HCS_WORKING_TREE_STATUS'], container.environment.keySet() as List)
        assertEquals('hostname'.execute().text.trim(), container.environment.HCS_BUILD_HOST)
        assertFalse(container.environment.values().any { it.isEmpty() })
        assertEquals(['USE_CURRENT_TIMESTAMP', '/orc', ['8080'], '/orc', ['--enable-preview']],
                [container.creationTime, container.appRoot, container.ports, container.workingDirectory, container.jvmFlags])
        // Only build-git-status.txt is copied from the build directory into /orc, the same path as
        // the app root.
        def path = jib.extraDirectories.paths.first()
        assertEquals([project.buildDir.path, '/orc', ['build-git-status.txt']], [path.from.toString(), path.into, path.includes])
    }
}
