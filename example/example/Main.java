package example;

/** Calls the utility methods through the generated service. */
public class Main {

    /** Prints what the service returns. */
    public static void main(String[] args) {
        TextUtilsService service = new TextUtilsService();
        System.out.println(service.shout("hello"));
        System.out.println(service.repeat("ab", 3));
    }
}
