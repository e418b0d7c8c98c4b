package com.amazon.whisperlink.testing;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A second device on this machine: another JVM that runs a Robolectric role class (a JUnit class
 * whose test method plays the other device) under JUnitCore. The role talks to the test through
 * lines: it announces with {@link #say(String)} and reads commands with {@link #nextCommand()}.
 */
public final class RemoteDevice implements Closeable {

    private static final String PREFIX = "@@ ";

    private final Process process;
    private final Writer commands;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<String>();
    private final File log;

    private RemoteDevice(Process process, final File log) throws IOException {
        this.process = process;
        this.log = log;
        final Writer logWriter = new OutputStreamWriter(new java.io.FileOutputStream(log), StandardCharsets.UTF_8);
        this.commands = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try (BufferedReader in = new BufferedReader(
                        new InputStreamReader(RemoteDevice.this.process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.startsWith(PREFIX)) {
                            lines.add(line.substring(PREFIX.length()));
                        } else {
                            logWriter.write(line + "\n");
                            logWriter.flush();
                        }
                    }
                    logWriter.close();
                } catch (IOException e) {
                    // the process ended
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the role class in a new JVM with the test's class path. */
    public static RemoteDevice start(Class<?> role) throws IOException {
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(classPath);
        command.add("-Drobolectric.usePreinstrumentedJars=false");
        command.add("-Dwl.log=1");
        command.add("org.junit.runner.JUnitCore");
        command.add(role.getName());
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        return new RemoteDevice(builder.start(), File.createTempFile(role.getSimpleName(), ".log"));
    }

    /** Waits for the next line the role announces that starts with the given word. */
    public String await(String word, long timeoutSeconds) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(timeoutSeconds);
        while (true) {
            String line = lines.poll(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                throw new AssertionError("remote device did not say " + word + " in " + timeoutSeconds
                        + " s; its output: " + log);
            }
            if (line.startsWith(word)) {
                return line;
            }
        }
    }

    /** Sends a command line to the role. */
    public void send(String command) throws IOException {
        commands.write(command + "\n");
        commands.flush();
    }

    /** Ends the role: it is told to quit, and killed if it has not ended after a while. */
    @Override
    public void close() throws IOException {
        try {
            send("quit");
        } catch (IOException e) {
            // already gone
        }
        try {
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    // ---- used inside the role's process ----

    private static final BufferedReader STDIN =
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));

    /** Tells the test something, as one line. */
    public static void say(String line) {
        System.out.println(PREFIX + line);
        System.out.flush();
    }

    /** The next command from the test; "quit" when the test has gone. */
    public static String nextCommand() throws IOException {
        String line = STDIN.readLine();
        return line == null ? "quit" : line.trim();
    }
}
