package org.midevel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Extracts native libraries bundled in the running JAR into one shared temp directory and loads
 * them into the JVM.
 */
public class DllExtractor {
    private static File extractionDir;

    /**
     * Extracts a DLL from the JAR file and loads it.
     *
     * @param dllFileName The name of the DLL file inside the JAR.
     * @throws IOException If an error occurs during extraction or loading.
     */
    public static void extractAndLoadDllFromJar(String dllFileName) throws IOException {
        String jarFilePath = getJarFilePath();
        if (jarFilePath == null) {
            throw new IOException("Unable to determine the JAR file path.");
        }

        // Temporary directory to store the extracted DLL
        File tempDir = getExtractionDir();

        // An existing file with this name in the directory is overwritten by the extraction below.
        File dllFile = new File(tempDir, dllFileName);

        // The JAR is closed before loading; the extracted file is a separate copy, so loading does
        // not depend on it.
        try (JarFile jarFile = new JarFile(jarFilePath)) {
            JarEntry entry = jarFile.getJarEntry(dllFileName);
            if (entry == null) {
                throw new FileNotFoundException("DLL file not found in JAR.");
            }

            // Extract DLL to the temp directory
            try (InputStream inputStream = jarFile.getInputStream(entry);
                 FileOutputStream outputStream = new FileOutputStream(dllFile)) {
                byte[] buffer = new byte[1024];
                int len;
                // read returns -1 only at end of entry; a zero-length entry yields an empty file,
                // which load will reject.
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
            }
        }

        // Load the DLL
        System.load(dllFile.getAbsolutePath());
        System.out.println("DLL loaded: " + dllFile.getAbsolutePath());
    }

    /**
     * Synchronized so concurrent first calls share one directory instead of each creating their
     * own.
     */
    private static synchronized File getExtractionDir() throws IOException {
        if (extractionDir == null) {
            extractionDir = Files.createTempDirectory("dlls").toFile();
        }
        return extractionDir;
    }

    /**
     * Retrieves the file path of the running JAR file.
     *
     * @return The file path of the JAR file, or null if it cannot be determined.
     */
    private static String getJarFilePath() {
        try {
            // The code source location is the JAR itself when packaged, or a classes directory
            // when run unpacked; the latter fails the suffix check.
            String path = DllExtractor.class.getProtectionDomain()
                    .getCodeSource()
                    .getLocation()
                    .toURI()
                    .getPath();

            // Ensure it's a JAR file
            return path.endsWith(".jar") ? path : null;
        } catch (Exception e) {
            // Any failure here, including a null code source, is reported as null so the caller
            // throws one IOException.
            e.printStackTrace();
            return null;
        }
    }
}
