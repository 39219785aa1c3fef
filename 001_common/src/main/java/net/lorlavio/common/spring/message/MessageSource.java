package net.lorlavio.common.spring.message;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts from messages.properties; {0}, {1}... are filled with the args.
 */
public class MessageSource {

    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("messages");

    /**
     * A key that is not in the file comes back as itself.
     */
    public static String getMessage(String key, Object[] args) {
        String text;
        try {
            text = BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return MessageFormat.format(text, args);
    }
}
