package com.ixmelor.sdk;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the backend stand-in in its own JVM, points the SDK's ixmelor.api at it and collects the
 * lines that it prints.
 */
final class Backend {
    private final List<String> lines = new CopyOnWriteArrayList<>();

    Backend() throws IOException {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/test-classes",
                "com.ixmelor.backend.BackendStandIn", "target/backend.p12", "changeit", "stubs/backend")
                .redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        System.setProperty("ixmelor.api", "https://accel-api.example:" + out.readLine().substring("port ".length()));
        Thread reader = new Thread(() -> {
            try {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // the backend stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * @return the first line printed that starts with prefix and holds text, waiting up to 30 s
     */
    String await(String prefix, String text) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (String line : lines) {
                if (line.startsWith(prefix) && line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("The backend printed no " + prefix + " line with " + text + ": " + lines);
    }

    long count(String prefix, String text) {
        return lines.stream().filter(line -> line.startsWith(prefix) && line.contains(text)).count();
    }
}
