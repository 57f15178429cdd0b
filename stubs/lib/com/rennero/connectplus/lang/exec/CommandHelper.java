/*
 * Stand-in for the outside connectplus exec library, which no registry serves: runs a command in
 * a folder and waits for it, through sh on Linux and cmd /c on Windows.
 */
package com.rennero.connectplus.lang.exec;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CommandHelper {

    public static CommandResult executeCommand(String command, File dir, boolean windows, String[] args) {
        List<String> commandLine = new ArrayList<>(windows ? Arrays.asList("cmd", "/c") : Arrays.asList("sh"));
        commandLine.add(command);
        commandLine.addAll(Arrays.asList(args));
        Path output = null;
        Path error = null;
        try {
            output = Files.createTempFile("command", ".out");
            error = Files.createTempFile("command", ".err");
            Process process = new ProcessBuilder(commandLine).directory(dir)
                    .redirectOutput(output.toFile()).redirectError(error.toFile()).start();
            int exitCode = process.waitFor();
            return new CommandResult(exitCode, read(output), read(error));
        } catch (IOException ex) {
            return new CommandResult(-1, "", ex.getMessage());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return new CommandResult(-1, "", ex.getMessage());
        } finally {
            delete(output);
            delete(error);
        }
    }

    private static String read(Path path) throws IOException {
        return new String(Files.readAllBytes(path), StandardCharsets.UTF_8).trim();
    }

    private static void delete(Path path) {
        if (path != null) {
            path.toFile().delete();
        }
    }
}
