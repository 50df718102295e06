package app.registry;

/**
 * Holds the values that the decoders share.
 */
public class DecoderRegistry {

    private static String[] values;

    public static void setValues(String[] newValues) {
        // Stores the array itself, null included; getValues hands back that same array.
        values = newValues;
    }

    public static String[] getValues() {
        return values;
    }
}
