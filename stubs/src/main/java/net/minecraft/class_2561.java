// Stand-in for Minecraft's Text (intermediary class_2561): here only plain literal text.
package net.minecraft;

public interface class_2561 {

    /** The text as a plain string. */
    String getString();

    /** Text.literal(string). */
    static class_2561 method_43470(String string) {
        return () -> string;
    }
}
