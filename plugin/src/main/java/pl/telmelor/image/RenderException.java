/*
 * The checked failure of an image render, download or map limit check. It carries a translation
 * key and the arguments for its placeholders instead of a finished text, so each sender is told
 * the reason in their own language.
 */
package pl.telmelor.image;

/**
 * A render failure described by a message key such as {@code error.timeout} and its arguments.
 */
public class RenderException extends Exception {

    private final String key;
    private final Object[] args;

    public RenderException(String key, Object... args) {
        // The key doubles as the exception message, so logs name the reason too.
        super(key);
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }
}
