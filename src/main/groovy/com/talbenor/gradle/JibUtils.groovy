/*
 * Sets up a Gradle Java project to compile, test and run with Java 20 preview features and to
 * package it as a Jib container image. apply sets the toolchain, the preview flags, dependency
 * caching and a captureGitStatus task, then makes the Jib tasks depend on it. configJib fills in a
 * Jib extension: base image, a target chosen by version, credentials and build metadata. The two
 * methods meet at build-git-status.txt in the build directory: captureGitStatus writes it and
 * configJib's extra directory copies it into /orc.
 */
package com.talbenor.gradle

import org.gradle.api.Project
import org.gradle.api.tasks.JavaExec
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.api.tasks.javadoc.Javadoc
import org.gradle.api.tasks.testing.Test
import org.gradle.external.javadoc.StandardJavadocDocletOptions
import org.gradle.jvm.toolchain.JavaLanguageVersion

class JibUtils {

    def configJib(Project project, def jib) {
        // Both targets end in project.name; for example, version 1.0-SNAPSHOT goes to the orc-dev
        // path and 1.0 to the plain one.
        def orcSnapshotContainer = "registry.example/example-org/orc-dev/${project.name}"
        def orcReleaseContainer = "registry.example/example-org/${project.name}"

        jib.from {
            image = "eclipse-temurin:20.0.1_9-jre-jammy"
        }
        jib.to {
            // snapshot versions go to the dev registry, the rest to the release registry
            image = project.version.toString().contains("SNAPSHOT") ? orcSnapshotContainer : orcReleaseContainer

            tags = [project.version.toString()]

            auth {
                // Credentials come from CI environment variables, with fixed fallbacks when they
                // are unset.
                username = System.getenv().getOrDefault("CI_REGISTRY_USER","y")
                password = System.getenv().getOrDefault("CI_REGISTRY_PASSWORD", "z")
            }
        }
        jib.container {
            // Each value runs an external command on the build host while the image is configured;
            // the status is DIRTY if porcelain output lists any change.
            environment = [
                    "HCS_BUILD_HOST": "hostname".execute().text.trim(),
                    "HCS_BUILD_TIME": "date".execute().text.trim(),
                    "HCS_GIT_BRANCH": "git rev-parse --abbrev-ref HEAD".execute().text.trim(),
                    "HCS_WORKING_TREE_STATUS": "git status --porcelain".execute().text.isEmpty()? "CLEAN" : "DIRTY",
            ]
            // Stamps the build time instead of Jib's fixed epoch timestamp.
            creationTime = 'USE_CURRENT_TIMESTAMP'
            appRoot = "/orc"
            ports = ["8080"]
            workingDirectory = "/orc"
            // Preview-compiled classes refuse to load without this flag at runtime.
            jvmFlags = ["--enable-preview"]
        }

        jib.extraDirectories {
            paths {
                path {
                    from = "${project.buildDir}"
                    into = "/orc"
                    includes = ["build-git-status.txt"]
                }
            }
        }
    }

    def apply(Project project) {
        project.configurations.all {
            resolutionStrategy {
                // Zero seconds makes changing modules, such as snapshots, resolve again on every
                // build.
                cacheChangingModulesFor(0, 'seconds')
            }
        }
        project.java {
            toolchain {
                languageVersion.set(JavaLanguageVersion.of(20))
            }
            withJavadocJar()
            withSourcesJar()
        }
        // writes the output of "git status" into the build directory for packaging into the image
        project.task('captureGitStatus') {
            doLast {
                project.buildDir.mkdirs()
                project.file("${project.buildDir}/build-git-status.txt").text = "git status".execute().text
            }
        }

        project.tasks.withType(JavaCompile).configureEach {
            options.compilerArgs.add("--enable-preview")
            options.compilerArgs.add("-Xlint:deprecation")
        }
        project.tasks.withType(Test).configureEach {
            jvmArgs '--enable-preview'
        }
        project.tasks.withType(JavaExec).configureEach {
            jvmArgs '--enable-preview'
        }
        project.tasks.withType(Test).configureEach {
            useJUnitPlatform()
        }
        // The name has one dash because Gradle adds another, and javadoc accepts preview mode only
        // with an explicit source level.
        project.tasks.withType(Javadoc).configureEach {
            (options as StandardJavadocDocletOptions).addBooleanOption("-enable-preview", true)
            (options as StandardJavadocDocletOptions).addStringOption("source", "20")
        }

        // The check lets projects without the Jib plugin still configure, and the dependencies
        // make captureGitStatus run before any image or tar is built.
        if (project.tasks.findByName("jib")) {
            project.tasks.named('jib') {
                dependsOn('captureGitStatus')
            }
            project.tasks.named('jibDockerBuild') {
                dependsOn('captureGitStatus')
            }
            project.tasks.named('jibBuildTar') {
                dependsOn('captureGitStatus')
            }
        }
    }
}
