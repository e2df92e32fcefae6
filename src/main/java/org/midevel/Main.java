package org.midevel;

import java.io.IOException;
import java.util.List;

import org.midevel.windows.JncNative;

public class Main {
    public static void main(String[] args) throws IOException {

        // libtcc.dll is loaded first so Jnc.dll can resolve its dependency on it when loaded next.
        DllExtractor.extractAndLoadDllFromJar("libtcc.dll");
        DllExtractor.extractAndLoadDllFromJar("Jnc.dll");

        long result;

         // With isReturn true, the value returned by run() comes back as the result.
         result = JncNative.executingCode("#include <stdio.h>\n" +
                 "long run() {\n" +
                 "    printf(\"Hello World\\n\");\n" +
                 "    return 42; // Return a fixed value\n" +
                 "}", true);
        System.out.println("Returned Value: " + result);

         // The named-function form requires jvmti.h and jni.h to have been registered through
         // setPath, otherwise it throws.
        // The running JDK's headers; include/linux holds the jni_md.h that jni.h includes.
        String include = System.getProperty("java.home") + "/include";
        JncNative.setPath(List.of(include + "/jni.h", include + "/jvmti.h", include + "/linux"),
                List.of());
         result = JncNative.executingCode("#include <stdio.h>\n" +
                 "long a(jint x, jint y) {\n" +
                 "    printf(\"Hello World\\n\");\n" +
                 "    return x + y; // Return the sum of parameters x and y\n" +
                 "}", "a", null, 10,20);
        System.out.println("Returned Value: " + result);

    }
}
