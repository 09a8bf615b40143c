// Does Gradle's part for the example: builds a ProjectBuilder project on the working directory,
// applies its build.gradle and runs each named task after the tasks it depends on.
import org.gradle.testfixtures.ProjectBuilder

def dir = new File('.').canonicalFile
def project = ProjectBuilder.builder().withProjectDir(dir).withName(dir.name)
        .withGradleUserHomeDir(new File(System.getProperty('user.home'), '.gradle')).build()
def done = [] as Set
def run
run = { task ->
    if (!done.add(task)) return
    task.taskDependencies.getDependencies(task).each(run)
    println "> Task :${task.name}"
    task.actions.each { it.execute(task) }
}
try {
    project.apply(from: 'build.gradle')
    args.each { run(project.tasks.getByName(it)) }
    System.exit(0)
} catch (Throwable e) {
    e.printStackTrace()
    System.exit(1)
}
