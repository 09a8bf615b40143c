/*
 * Stand-in for the Jib Gradle plugin: it builds no image and calls no registry. Its tasks jib,
 * jibDockerBuild and jibBuildTar print what they would build from the jib extension.
 */
package com.google.cloud.tools.jib.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project

class JibPlugin implements Plugin<Project> {

    void apply(Project project) {
        def jib = project.extensions.create('jib', JibExtension)
        ['jib', 'jibDockerBuild', 'jibBuildTar'].each { name ->
            project.task(name) {
                // These tasks only print the settings. In the real Jib plugin, jib builds and
                // pushes an image, jibDockerBuild loads it into a Docker daemon, and jibBuildTar
                // writes a tarball.
                doLast {
                    println "from: ${jib.from.image}"
                    println "to: ${jib.to.image} tags ${jib.to.tags}, user ${jib.to.auth.username}"
                    println "container: ${jib.container.properties.findAll { it.key != 'class' }}"
                    jib.extraDirectories.paths.each { path ->
                        project.fileTree(dir: path.from, includes: path.includes).visit {
                            if (!it.directory) println "${it.file} -> ${path.into}/${it.relativePath}"
                        }
                    }
                }
            }
        }
    }
}

class JibExtension {
    Image from = new Image(), to = new Image()
    Container container = new Container()
    ExtraDirectories extraDirectories = new ExtraDirectories()

    void from(Closure closure) { from.with(closure) }
    void to(Closure closure) { to.with(closure) }
    void container(Closure closure) { container.with(closure) }
    void extraDirectories(Closure closure) { extraDirectories.with(closure) }
}

class Image {
    def image, tags
    Auth auth = new Auth()

    void auth(Closure closure) { auth.with(closure) }
}

class Auth { def username, password }

class Container {
    def environment, creationTime, appRoot, ports, workingDirectory, jvmFlags
}

class ExtraDirectories {
    List<ExtraDirectory> paths = []

    void paths(Closure closure) { with(closure) }
    void path(Closure closure) { paths << new ExtraDirectory().tap(closure) }
}

class ExtraDirectory { def from, into, includes }
