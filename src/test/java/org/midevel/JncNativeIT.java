/*
 * Integration tests for JncNative, which compiles C source strings and runs them inside the JVM.
 * The class loads libtcc.dll and Jnc.dll once, through DllExtractor, before any test runs. Each
 * test passes source text and checks either the returned value or the RuntimeException message.
 * The AfterEach clean() resets native state, so every test that needs headers or libraries must
 * call setPath itself. One test instead runs the packaged jar in a child process and checks what
 * it prints.
 */
package org.midevel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.midevel.windows.JncNative;

/** Runs against the packaged jar, loading the libraries once as Main does. */
class JncNativeIT {
    /**
     * Points at the running Java runtime and is used both for the java launcher and for the JNI
     * headers under include.
     */
    private static final String JAVA_HOME = System.getProperty("java.home");

    @TempDir
    Path dir;

    @BeforeAll
    static void load() throws Exception {
        DllExtractor.extractAndLoadDllFromJar("libtcc.dll");
        DllExtractor.extractAndLoadDllFromJar("Jnc.dll");
    }

    /**
     * clean() drops the paths and libraries given to setPath, as the last two tests show, so no
     * test inherits another's headers.
     */
    @AfterEach
    void clean() {
        JncNative.clean();
    }

    private static void registerJdkHeaders() {
        String include = JAVA_HOME + "/include";
        // The first list mixes header files with the linux directory, which holds the platform
        // headers jni.h needs; the empty second list links no libraries.
        JncNative.setPath(List.of(include + "/jni.h", include + "/jvmti.h", include + "/linux"),
                List.of());
    }

    @Test
    void mainPrintsBothResults() throws Exception {
        // Finds the jar holding DllExtractor so that Main can be run through java -jar.
        Path jar = Path.of(DllExtractor.class.getProtectionDomain().getCodeSource().getLocation()
                .toURI());
        Process process = new ProcessBuilder(JAVA_HOME + "/bin/java", "-jar", jar.toString())
                .redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        assertTrue(output.contains("Returned Value: 42\n"), output);
        assertTrue(output.contains("Returned Value: 30\n"), output);
    }

    @Test
    void runFormsReturnItsValueOrZero() {
        assertEquals(42, JncNative.executingCode("long run() { return 42; }", true));
        Path file = dir.resolve("ran");
        // The false form runs a void run and returns 0; the created file proves the code actually
        // ran.
        assertEquals(0, JncNative.executingCode("#include <stdio.h>\n"
                + "void run() { fclose(fopen(\"" + file + "\", \"w\")); }", false));
        assertTrue(Files.exists(file));
    }

    @Test
    void namedFormUnboxesInferredOrGivenTypes() {
        registerJdkHeaders();
        // With null types, the types are taken from the boxed arguments, giving 1 + 2 + 3 = 6.
        assertEquals(6, JncNative.executingCode("jlong f(jint x, jlong y, jdouble z, jboolean b) {"
                + " return b ? x + y + (jlong) z : 0; }", "f", null, 1, 2L, 3.0, true));
        String code = "jlong g(jlong x, jdouble y) { return x * y; }";
        // "JD" gives the types explicitly; 4 * 2.5 = 10.0 is truncated to jlong 10.
        assertEquals(10, JncNative.executingCode(code, "g", "JD", 4, 2.5));
        // An Integer has no booleanValue to unbox a Z with.
        assertThrows(NoSuchMethodError.class, () -> JncNative.executingCode(code, "g", "Z", 4));
    }

    @Test
    void namedFormNeedsJniHeadersAgainAfterClean() {
        String code = "jint f() { return 1; }";
        // Without jni.h, jint is an unknown type, so compiling fails.
        assertThrows(RuntimeException.class, () -> JncNative.executingCode(code, "f", null));
        registerJdkHeaders();
        assertEquals(1, JncNative.executingCode(code, "f", null));
        JncNative.clean();
        assertThrows(RuntimeException.class, () -> JncNative.executingCode(code, "f", null));
    }

    @Test
    void setPathIncludesDirectoryAndLinksLibraryUntilClean() throws Exception {
        Files.writeString(dir.resolve("twice.h"), "int twice(int x);\n");
        Path source = Files.writeString(dir.resolve("twice.c"), "int twice(int x) { return 2*x; }");
        Path library = dir.resolve("libtwice.so");
        // Needs gcc on the PATH to build the shared library.
        assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", library.toString(),
                source.toString()).inheritIO().start().waitFor());
        String code = "#include <twice.h>\nlong run() { return twice(21); }";
        JncNative.setPath(List.of(dir.toString()), List.of(library.toString()));
        assertEquals(42, JncNative.executingCode(code, true));
        // Native paths go with clean(), so the header is no longer found: a compile error.
        JncNative.clean();
        RuntimeException error = assertThrows(RuntimeException.class,
                () -> JncNative.executingCode(code, true));
        assertTrue(error.getMessage().contains("twice.h"), error.getMessage());
    }

    @Test
    void linkErrorOrMissingRunThrows() {
        RuntimeException error = assertThrows(RuntimeException.class, () -> JncNative
                .executingCode("long missing();\nlong run() { return missing(); }", true));
        assertTrue(error.getMessage().contains("missing"), error.getMessage());
        // This source compiles, but because it defines no run function the error message is fixed.
        error = assertThrows(RuntimeException.class,
                () -> JncNative.executingCode("long walk() { int *p = 1; return 0; }", true));
        assertEquals("run is not defined", error.getMessage());
    }

    @Test
    void missingJarEntryThrows() {
        assertThrows(FileNotFoundException.class,
                () -> DllExtractor.extractAndLoadDllFromJar("Missing.dll"));
    }
}
