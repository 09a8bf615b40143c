/*
 * Runs RunCommandTask through its actions and checks that the command's output reaches the file,
 * and that a command that cannot start fails the task.
 */
package com.talbenor.gradle

import org.junit.jupiter.api.Test

import static org.junit.jupiter.api.Assertions.*

class RunCommandTaskTest {

    @Test
    void writesOutputOfCommandRunInDirectory() {
        def project = JibUtilsTest.project()
        def task = project.task('listDirectory', type: RunCommandTask) {
            command = ['sh', '-c', 'pwd; echo done']
            directory = project.projectDir
            outputFile = new File(project.buildDir, 'out/list.txt')
        }
        JibUtilsTest.run(task)
        def separator = System.lineSeparator()
        // pwd prints the canonical path, and each echoed line ends with the platform line
        // separator.
        assertEquals(project.projectDir.canonicalPath + separator + 'done' + separator, new File(project.buildDir, 'out/list.txt').text)
    }

    @Test
    void commandThatCannotStartFailsTask() {
        def task = JibUtilsTest.project().task('missing', type: RunCommandTask) {
            command = ['no-such-command']
            outputFile = new File(project.buildDir, 'missing.txt')
        }
        // A command that cannot be started surfaces as a RuntimeException from the task action.
        assertThrows(RuntimeException) { JibUtilsTest.run(task) }
    }
}
