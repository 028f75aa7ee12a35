package example;

/** A plain superclass whose public static methods the service inherits. */
public class TextBase {

    /** Repeats a text the given number of times. */
    public static String repeat(String text, int times) {
        String result = "";
        for (int i = 0; i < times; i++) {
            result += text;
        }
        return result;
    }
}
