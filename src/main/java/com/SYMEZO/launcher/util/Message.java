/*
 * Loads the launcher texts from the bundles.launcher resource bundle, in the language stored as
 * user.lang in the shared user properties, with French as the default. A custom lookup makes
 * German fall back to French before the root bundle. RESOURCE_BUNDLE is static and is reloaded by
 * every constructor, so all instances read from the bundle of the most recently created one. The
 * overload with arguments fills the message's placeholders through MessageFormat using this
 * instance's locale.
 */
package com.SYMEZO.launcher.util;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class Message {
    private static final String BUNDLE_NAME = "bundles.launcher";
    private static ResourceBundle RESOURCE_BUNDLE;
    private Locale locale;

    public Message() {
        PropertiesHandler applicationProperties = PropertiesHandler.getApplicationProperties();
        locale = Locale.of(applicationProperties.getLanguage());
        RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, locale, Message.CONTROL);
    }

    private static final ResourceBundle.Control CONTROL = new ResourceBundle.Control() {
        @Override
        public List<Locale> getCandidateLocales(String baseName, Locale locale) {
            if (baseName == null) {
                throw new NullPointerException();
            }

            // German language users fall back to the French translation before the root bundle
            if (locale.getLanguage().equals("de")) {
                return Arrays.asList(Locale.of("de",""), Locale.of("fr"), Locale.ROOT);
            }

            return super.getCandidateLocales(baseName, locale);
        }
    };

    /**
     * @param key
     * Retrieves the message in one of the desired languages (See properties file)
     */
    public String getMessage(String key) {
        return RESOURCE_BUNDLE.getString(key);
    }

    /**
     * For example, a message "Version {0}" with argument "2" yields "Version 2"; a missing key
     * throws from getString.
     */
    public String getMessage(String key, Object ... args) {
        String message = getMessage(key);

        MessageFormat fm = new MessageFormat(message, locale);
        return fm.format(args);
    }
}
