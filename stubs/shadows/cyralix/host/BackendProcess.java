package cyralix.host;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URL;

/**
 * Host side of the backend stand-in (stubs/backend/backend.py): starts it on the port of the
 * app's backend setting when nothing answers there yet, and stops it when the JVM exits.
 */
public final class BackendProcess {

    private BackendProcess() {
    }

    /** Makes sure the backend stand-in answers at the host and port of the given URL setting. */
    public static synchronized void ensureRunning(String settingUrl) throws IOException, InterruptedException {
        URL url = new URL(settingUrl);
        if (answers(url)) {
            return;
        }
        final Process process = new ProcessBuilder("python3", "stubs/backend/backend.py",
                String.valueOf(url.getPort()), "stubs/backend/seed.json")
                .directory(new File(System.getProperty("user.dir")))
                .inheritIO()
                .start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && !answers(url); i++) {
            if (!process.isAlive()) {
                throw new IOException("stubs/backend/backend.py exited with " + process.exitValue());
            }
            Thread.sleep(100);
        }
    }

    private static boolean answers(URL url) {
        try (Socket socket = new Socket(url.getHost(), url.getPort())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
