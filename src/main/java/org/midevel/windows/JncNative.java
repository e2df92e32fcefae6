/*
 * Wraps a native C compile-and-run library in static methods. Callers may register include and
 * library paths with setPath, then pass C source to an executingCode overload. The first call
 * after class load or clean runs the native initialize, and each call hands the source to setCode
 * before running it. Registered paths are mirrored in two Java lists, which the named-function
 * overload checks for jvmti.h and jni.h; clean resets the native state, both lists and the
 * initialize flag.
 */
package org.midevel.windows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class JncNative {

    private static final String version = "1.0";
    /**
     * Set back to true by clean, so the next executingCode call initializes the native side again.
     */
    private static boolean needsInitialize = true;
    private static final List<String> loadedPathInclude = new ArrayList<>();
    private static final List<String> loadedPathLibrary = new ArrayList<>();

    public static String getVersion() {
        return  "v " +version;
    }

    public static long executingCode(String code, boolean isReturn) {
        if (needsInitialize) {
            initialize();
            needsInitialize = false;
        }

        setCode(code);


        long result = 0;

        // When isReturn is false, the code runs without producing a value and the method returns
        // 0.
        if (isReturn) {
            result = executingWithReturn();
        } else {
            executing();
        }

        return result;
    }

    public static long executingCode(String code, String functionName, String types, Object... arguments) {
        if (needsInitialize) {
            initialize();
            needsInitialize = false;
        }

        // Matching uses only the last path segment, so "/opt/include/jni.h" passes, but a
        // directory that merely contains jni.h does not.
        if (!isHeaderFileIncluded("jvmti.h") || !isHeaderFileIncluded("jni.h")) {
            throw new RuntimeException("Required header files (jvmti.h, jni.h) are not included.");
        }

        setCode(code);
        return  executing0(functionName, types, arguments);
    }

    private static boolean isHeaderFileIncluded(String headerFileName) {
        for (String includePath : loadedPathInclude) {
            File file = new File(includePath);
            if (file.getName().equals(headerFileName)) {
                return true;
            }
        }
        return false;
    }

    public static void clean() {

        cleanup();

        loadedPathInclude.clear();
        loadedPathLibrary.clear();
        needsInitialize = true;
    }

    public static void setPath(List<String> pathInclude, List<String> pathLibrary) {
        // Duplicate paths are not filtered out and get appended again.
        for (String pathInc : pathInclude) {
            loadedPathInclude.add(pathInc);
            addIncludePath(pathInc);
        }
        for (String pathLib : pathLibrary) {
            loadedPathLibrary.add(pathLib);
            addLibraryPath(pathLib);
        }
    }

    public static List<String> getLoadedPathInclude() {
        // Returns the live list, so a caller's edits change what isHeaderFileIncluded sees.
        return loadedPathInclude;
    }

    public static List<String> getLoadedPathLibrary() {
        return loadedPathLibrary;
    }

    private static native void initialize();

    private static native void setCode(String code);

    private static native void addIncludePath(String pathInc);

    private static native void addLibraryPath(String pathLib);

    private static native void executing();

    private static native long executingWithReturn();

    private static native long executing0(String functionName, String types, Object... arguments);

    private static native void cleanup();

}
