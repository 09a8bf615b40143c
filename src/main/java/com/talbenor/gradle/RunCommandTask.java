/*
 * Gradle task that runs a configured external command and copies its standard output into a file,
 * one line at a time. The setters store the command, output file and optional working directory.
 * The task action reads those values, starts the process, creates the output file's parent
 * directories when needed, and writes each line before waiting for the process to finish.
 */
package com.talbenor.gradle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

/**
 * Runs an external command and writes its standard output, line by line, to a file.
 */
public class RunCommandTask extends DefaultTask {
	private String[] command;
	private File outputFile;
	private File directory;
	
	@TaskAction
	public void runCommand() {
		try {
			ProcessBuilder pb = new ProcessBuilder();
			pb.command(command);
			// A null directory leaves the builder's default, the current process's working
			// directory.
			if (directory != null) {
				pb.directory(directory);
			}
			Process process = pb.start();
			BufferedReader reader =
			        new BufferedReader(new InputStreamReader(process.getInputStream()));
			File parentDirectory = outputFile.getParentFile();
			if (!parentDirectory.isDirectory()) {
				parentDirectory.mkdirs();
			}
			// Try-with-resources closes both the reader and the writer even if reading fails. Each
			// line is rewritten with the platform line separator.
			try (reader; FileWriter writer = new FileWriter(outputFile)) {
				String line;
				while ((line = reader.readLine()) != null) {
					writer.write(line + System.lineSeparator());
				}
			}
            // Runs only after the output has been read to its end, so the child process cannot
            // stay blocked on a full output pipe.
            process.waitFor();
		} catch (Exception e) {
			// Any failure, including interruption, is rethrown unchecked so the task action fails.
			throw new RuntimeException(e);
		}
	}
	
	public void setCommand(String[] command) {
		this.command = command;
	}
	
	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}
	
	public void setDirectory(File directory) {
		this.directory = directory;
	}
}
