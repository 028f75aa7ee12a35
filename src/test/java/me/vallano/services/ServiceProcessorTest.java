/*
 * Tests an annotation processor by running the system javac over small sources written into a
 * temporary folder, with the processor and FreeMarker on the processor path. Each test hands
 * compile pairs of simple name and body, then either loads the generated Service classes from that
 * folder through a URLClassLoader and calls them by reflection, or reads the generated source and
 * checks its text. The folder serves as source and output directory at once, so generated sources
 * land under p/ beside the class files.
 */
package me.vallano.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import freemarker.template.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServiceProcessorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Compiles the sources (simple class name, body after the package line) in package p with
     * javac, which finds the processor by its registration on the processor path.
     * @return whether javac succeeded.
     */
    private boolean compile(String... sources) throws Exception {
        // The processor's own location goes on the class path so the annotation type resolves in
        // the test sources, while the processor path also carries the jar holding FreeMarker's
        // Configuration.
        List<String> arguments = new ArrayList<String>(Arrays.asList("-d", folder.getRoot().getPath(),
            "-cp", path(ServiceProcessor.class), "-processorpath",
            path(ServiceProcessor.class) + File.pathSeparator + path(Configuration.class)));
        // Arguments are read in pairs, name then body, so an odd count makes sources[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < sources.length; i += 2) {
            File file = new File(folder.getRoot(), sources[i] + ".java");
            // The package line is prepended here, so test bodies omit it, and a public class must
            // match the name given for its file.
            Files.write(file.toPath(), ("package p;\n" + sources[i + 1]).getBytes(StandardCharsets.UTF_8));
            arguments.add(file.getPath());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // Null streams leave javac writing diagnostics to the standard streams, which is why the
        // failure test captures System.err; exit code 0 means success.
        return javac.run(null, null, null, arguments.toArray(new String[0])) == 0;
    }

    /** The class-path entry, folder or jar, that holds the type. */
    private static String path(Class<?> type) throws Exception {
        // Going through the URI decodes escaped characters such as spaces in the location.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    /** The source of the service generated for the class in package p. */
    private String generated(String className) throws Exception {
        File file = new File(folder.getRoot(), "p/" + className + "Service.java");
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void generatesServiceThatCallsTheStaticMethods() throws Exception {
        assertTrue(compile("Util", "@me.vallano.services.UtilServiceClass public class Util {"
            + " public static String upper(String s) { return s.toUpperCase(); } }",
            "Outer", "public class Outer { @me.vallano.services.UtilServiceClass public static class Inner {"
            + " public static String lower(String s) { return s.toLowerCase(); } } }"));
        ClassLoader loader = new URLClassLoader(new URL[] {folder.getRoot().toURI().toURL()});
        Class<?> service = loader.loadClass("p.UtilService");
        assertEquals("AB", service.getMethod("upper", String.class).invoke(service.newInstance(), "ab"));
        // A nested class gets a top-level service in package p named from its simple name alone.
        Class<?> nested = loader.loadClass("p.InnerService");
        assertEquals("ab", nested.getMethod("lower", String.class).invoke(nested.newInstance(), "AB"));
    }

    @Test
    public void takesSuperclassMethodsFirstAndOnlyPublicStaticOnes() throws Exception {
        assertTrue(compile("Base", "public class Base { public static int first() { return 1; } }",
            "Util", "@me.vallano.services.UtilServiceClass public class Util extends Base {"
            + " public static int second() { return 2; } public int member() { return 3; }"
            + " static int hidden() { return 4; } }"));
        String service = generated("Util");
        // The inherited method must appear in the source before the subclass's own.
        assertTrue(service.indexOf(" first()") < service.indexOf(" second()"));
        assertFalse(service.contains("member") || service.contains("hidden"));
    }

    @Test
    public void rendersGenericThrowingAndVoidMethods() throws Exception {
        assertTrue(compile("Util", "@me.vallano.services.UtilServiceClass public class Util {"
            + " public static <T> T first(java.util.List<T> list) { return list.get(0); }"
            + " public static <T extends Number & Comparable<T>> T larger(T a, T b) { return a; }"
            + " public static void check(int value) throws java.io.IOException {} }"));
        String service = generated("Util");
        // A type variable with no declared bound is rendered with an explicit java.lang.Object
        // bound.
        assertTrue(service.contains("public <T extends java.lang.Object> T first(java.util.List<T> list)"));
        // The body delegates through the simple class name, indented eight spaces.
        assertTrue(service.contains("void check(int value) throws java.io.IOException {\n        Util.check(value);"));
    }

    @Test
    public void reportsAFailedFileAndGoesOnToTheNextClass() throws Exception {
        // System.err is swapped only around the compile and restored in finally, so later tests
        // see the original stream even if compile throws.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            // TakenService already exists as a source, so creating the generated file of that name
            // fails; the compile result is deliberately not asserted.
            compile("Taken", "@me.vallano.services.UtilServiceClass public class Taken {}",
                "TakenService", "public class TakenService {}",
                "Next", "@me.vallano.services.UtilServiceClass public class Next {}");
        } finally {
            System.setErr(err);
        }
        assertTrue(printed.toString().contains("FilerException"));
        // Next, processed after the failure, must still get its service.
        assertTrue(generated("Next").contains("public class NextService"));
    }
}
