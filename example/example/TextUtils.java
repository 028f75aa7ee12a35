package example;

import me.vallano.services.UtilServiceClass;

/** A utility class; javac generates TextUtilsService beside it. */
@UtilServiceClass
public class TextUtils extends TextBase {

    /** Upper-cases a text. */
    public static String shout(String text) {
        return text.toUpperCase() + "!";
    }
}
