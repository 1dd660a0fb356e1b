package dev.norbelix.velocity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInProxy;

/**
 * The plug-in started by the stand-in proxy in a folder of its own, with its output kept.
 */
final class ProxyRun implements AutoCloseable {
    final Path dataDirectory;
    final StandInProxy proxy;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    ProxyRun(Path root, String config) throws Exception {
        dataDirectory = root.resolve("plugins/norbelix-velocity");
        if (config != null) {
            Files.createDirectories(dataDirectory);
            Files.writeString(dataDirectory.resolve("config.yml"), config);
        }
        proxy = new StandInProxy(root, new PrintStream(bytes, true, StandardCharsets.UTF_8));
        proxy.start();
    }

    /**
     * Runs the lines and returns what they printed.
     */
    String run(String... lines) {
        int from = output().length();
        for (String line : lines) proxy.handle(line);
        return output().substring(from);
    }

    String output() {
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        proxy.handle("stop");
    }
}
