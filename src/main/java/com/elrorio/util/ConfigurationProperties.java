package com.elrorio.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Properties;

/**
 * A {@link Properties} wrapper class that enables more convenient value types than {@link Properties}.
 * <p>
 * Example Usage:
 * <pre>
 * ConfigurationProperties values = new ConfigurationProperties();
 * <p>
 * values.put("string.prop", "string.value");
 * values.put("date.prop", new Date(), dateFormat);
 * <p>
 * String stringValue = values.stringValueOf("string.prop", null);
 * Date dateValue = values.valueOf("date.prop", dateFormat, null);
 * </pre>
 */
@ApiMarker
public class ConfigurationProperties {

    /** Mask applied to the stored message texts. */
    private static final int[] MASK = {32, 118, 54, 94, 107};

    private static final String[] MESSAGES = decode(new String[] {"", "", "", "", "", "", "", "", ""});

    private final Properties base;

    /**
     * Restores the message texts, which are stored XOR-masked.
     */
    private static String[] decode(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                chars[position] ^= MASK[position % MASK.length];
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Constructs a new {@link ConfigurationProperties} based on a backing {@link Properties}.
     */
    public ConfigurationProperties(Properties base) {
        Checks.checkNotNull(base);

        this.base = base;
    }

    /**
     * Constructs a new {@link ConfigurationProperties} based on a new empty {@link Properties}.
     */
    public ConfigurationProperties() {
        this(new Properties());
    }

    /**
     * Gets the backing {@link Properties}.
     *
     * @return the backing {@link Properties}.
     */
    public Properties asProperties() {
        return base;
    }

    /**
     * Puts a value in this configuration.
     *
     * @return this configuration properties instance.
     */
    public ConfigurationProperties put(String key, Object value) {
        base.setProperty(key, value.toString());
        return this;
    }

    /**
     * Puts a value in this configuration, using a {@link Format} to convert the value to a {@link String}.
     *
     * @return this configuration properties instance.
     */
    public <T> ConfigurationProperties put(String key, T value, Format<T> format) {
        String stringValue = format.format(value);
        base.setProperty(key, stringValue);
        return this;
    }

    // ------------------------
    // -- String convenience --
    // ------------------------

    /**
     * Gets the specified string value if it exists; returns {@code defaultValue} otherwise.
     */
    public String stringValueOf(String key, String defaultValue) {
        String stringValue = base.getProperty(key);
        return stringValue != null ? stringValue : defaultValue;
    }

    /**
     * Gets the specified string value if it exists; throws an {@link UnsupportedValueException} otherwise.
     */
    public String stringValueOf(String key) throws UnsupportedValueException {
        String numberStringValue = base.getProperty(key);
        if (numberStringValue == null)
            throw new UnsupportedValueException(String.format(MESSAGES[2], key));
        return numberStringValue;
    }

    // ----------------------------------
    // -- Primitive wrapper convenience --
    // ----------------------------------

    /**
     * Gets the specified boolean value if it exists; returns {@code defaultValue} otherwise.
     */
    public Boolean booleanValueOf(String key, Boolean defaultValue) {
        String booleanStringValue = base.getProperty(key);
        return (booleanStringValue == null) ? defaultValue : Boolean.valueOf(booleanStringValue);
    }

    /**
     * Gets the specified boolean value if it exists; throws an {@link UnsupportedValueException} otherwise.
     */
    public Boolean booleanValueOf(String key) throws UnsupportedValueException {
        String booleanStringValue = base.getProperty(key);
        if (booleanStringValue == null)
            throw new UnsupportedValueException(String.format(MESSAGES[5], key));
        return Boolean.valueOf(booleanStringValue);
    }

    /**
     * Gets the specified integer value if it exists and is valid; returns {@code defaultValue} otherwise.
     */
    public Integer intValueOf(String key, Integer defaultValue) {
        String integerStringValue = base.getProperty(key);

        Integer result;
        try {
            result = Integer.valueOf(integerStringValue);
        } catch (Exception e) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Gets the specified integer value if it exists and is valid; throws an {@link UnsupportedValueException} otherwise.
     */
    public Integer intValueOf(String key) throws UnsupportedValueException {
        String integerStringValue = base.getProperty(key);
        if (integerStringValue == null)
            throw new UnsupportedValueException(String.format(MESSAGES[1], key));

        Integer result;
        try {
            result = Integer.valueOf(integerStringValue);
        } catch (NumberFormatException e) {
            throw new UnsupportedValueException(String.format(MESSAGES[0], key));
        }
        return result;
    }

    /**
     * Gets the specified long value if it exists and is valid; returns {@code defaultValue} otherwise.
     */
    public Long longValueOf(String key, Long defaultValue) {
        String longStringValue = base.getProperty(key);

        Long result;
        try {
            result = Long.valueOf(longStringValue);
        } catch (Exception e) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * Gets the specified long value if it exists and is valid; throws an {@link UnsupportedValueException} otherwise.
     */
    public Long longValueOf(String key) throws UnsupportedValueException {
        String longStringValue = base.getProperty(key);
        if (longStringValue == null)
            throw new UnsupportedValueException(String.format(MESSAGES[3], key));

        Long result;
        try {
            result = Long.valueOf(longStringValue);
        } catch (NumberFormatException e) {
            throw new UnsupportedValueException(String.format(MESSAGES[4], key));
        }
        return result;
    }

    // ------------
    // -- Format --
    // ------------

    /**
     * Converts a {@link String} to and from a type {@link T}.
     */
    @ApiMarker
    public interface Format<T> {

        /** @return the specified instance converted to a {@link String}. */
        String format(T value);

        /** @return the specified {@link String} converted to a type {@link T}. */
        T parse(String stringValue) throws Exception;

    }

    // ----------------
    // -- EnumFormat --
    // ----------------

    /**
     * Provides a {@link Format} for {@link Enum} types.
     */
    @ApiMarker
    public static class EnumFormat<E extends Enum<E>> implements Format<E> {

        private final Class<E> enumClass;

        /**
         * Constructs a new {@link EnumFormat}.
         * @param enumClass the {@link Class} of {@link E}. The value instance must be passed in because of type
         * erasure. Generics does not allow you to easily retrieve it otherwise.
         */
        public EnumFormat(Class<E> enumClass) {
            Checks.checkNotNull(enumClass);
            this.enumClass = enumClass;
        }

        @Override
        public String format(E value) {
            return value.name();
        }

        @Override
        public E parse(String stringValue) throws Exception {
            return Enum.valueOf(enumClass, stringValue);
        }
    }

    // ----------------------
    // -- Generic convenience --
    // ----------------------

    /**
     * Gets the specified value if it exists and can be converted; returns {@code defaultValue} otherwise.
     *
     * @param format a conversion utility.
     * @return the value, {@code defaultValue} if it does not exist.
     */
    public <T> T valueOf(String key, Format<T> format, T defaultValue) {
        String stringValue = base.getProperty(key);

        T value;
        try {
            value = format.parse(stringValue);
        } catch (Exception e) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Gets the specified value if it exists and can be converted; throws an {@link UnsupportedValueException} otherwise.
     *
     * @param format a conversion utility.
     * @return the value.
     * @throws UnsupportedValueException if the value does not exist or cannot be converted.
     */
    public <T> T valueOf(String key, Format<T> format) throws UnsupportedValueException {
        String stringValue = base.getProperty(key);
        if (stringValue == null)
            throw new UnsupportedValueException(String.format(MESSAGES[7], key));

        T value;
        try {
            value = format.parse(stringValue);
        } catch (Exception e) {
            throw new UnsupportedValueException(String.format(MESSAGES[8],
                key, (e.getMessage() != null) ? e.getMessage() : ""));
        }
        return value;
    }

    // ----------------------------
    // -- UnsupportedValueException --
    // ----------------------------

    /**
     * A {@link IOException} that indicates unsupported value cause.
     */
    @ApiMarker
    public static class UnsupportedValueException extends IOException {

        public UnsupportedValueException(String s) {
            super(s);
        }

    }

    // --------------------
    // -- Static Methods --
    // --------------------

    /**
     * Reads a {@link ConfigurationProperties} from the specified {@link InputStream}.
     *
     * @return a value instance of the data read form the serialized stream.
     * @throws IOException if a serialization error occurs. e.g. the {@link InputStream} does not contain a valid
     * {@link ConfigurationProperties}.
     */
    public static ConfigurationProperties readValue(InputStream is) throws IOException {
        Properties base = IoHelper.loadProperties(is, (Properties) null);
        return new ConfigurationProperties(base);
    }

    /**
     * Writes a {@link ConfigurationProperties} to the specified {@link OutputStream}.
     *
     * @param value the value to serialize. This may not be {@code null}.
     * @throws IOException if a serialization error occurs.
     */
    public static void writeValue(ConfigurationProperties value, OutputStream os) throws IOException {
        IoHelper.storeProperties(value.base, "", os);
    }

    /**
     * Reads a {@link ConfigurationProperties} from the specified {@link Path}.
     *
     * @return a value instance of the data read from the file.
     * @throws IOException if a serialization error occurs. e.g. the file does not contain a valid
     * {@link ConfigurationProperties}.
     */
    public static ConfigurationProperties forFile(Path configFile) throws IOException {
        Properties base = IoHelper.loadPropertiesFile(configFile.toFile(), (Properties) null);
        return new ConfigurationProperties(base);
    }

    /**
     * Reads a {@link ConfigurationProperties} from the specified {@link File}.
     *
     * @return a value instance of the data read from the file.
     * @throws IOException if a serialization error occurs. e.g. the file does not contain a valid
     * {@link ConfigurationProperties}.
     */
    public static ConfigurationProperties forFile(File configFile) throws IOException {
        return forFile(configFile.toPath());
    }

    /**
     * Writes a {@link ConfigurationProperties} to the specified {@link Path}.
     *
     * @param value the value to serialize. This may not be {@code null}.
     * @throws IOException if a serialization error occurs.
     */
    public static void toFile(ConfigurationProperties value, Path configFile) throws IOException {
        IoHelper.storePropertiesToFile(value.base, "", configFile.toFile());
    }

    /**
     * Writes a {@link ConfigurationProperties} to the specified {@link File}.
     *
     * @param value the value to serialize. This may not be {@code null}.
     * @throws IOException if a serialization error occurs.
     */
    public static void toFile(ConfigurationProperties value, File configFile) throws IOException {
        toFile(value, configFile.toPath());
    }

    // -------------------------
    // -- Object Overrides --
    // -------------------------

    @Override
    public String toString() {
        return MESSAGES[6] + base + '}';
    }

}
