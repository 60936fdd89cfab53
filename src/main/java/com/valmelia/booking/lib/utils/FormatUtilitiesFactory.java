/*
 * Lazily creates one FormatUtilities per factory by instantiating the configured class through
 * reflection, so that class needs an accessible no-argument constructor. Any failure, including a
 * null class, surfaces as a RuntimeException on the first getFormatUtilities call. The shared
 * default factory captures the default class when it is first requested, so
 * setDefaultFormatUtilsImpl must be called before getDefaultInstance and has no effect afterwards.
 */
package com.valmelia.booking.lib.utils;

public class FormatUtilitiesFactory {

    private static FormatUtilitiesFactory defaultFactoryInstance;

    private static Class<? extends FormatUtilities> defaultFormatUtilsImpl;

    private FormatUtilities formatUtilities;
    private Class<? extends FormatUtilities> formatUtilsImpl;

    public FormatUtilitiesFactory(Class<? extends FormatUtilities> formatUtilsImpl) {
        this.formatUtilsImpl = formatUtilsImpl;
    }

    public FormatUtilities getFormatUtilities() {
        if (formatUtilities == null) {
            formatUtilities = createFormatUtilities();
        }

        return formatUtilities;
    }

    private FormatUtilities createFormatUtilities() {
        try {
            return formatUtilsImpl.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void setDefaultFormatUtilsImpl(Class<? extends FormatUtilities> defaultFormatUtilsImpl) {
        FormatUtilitiesFactory.defaultFormatUtilsImpl = defaultFormatUtilsImpl;
    }

    public static FormatUtilitiesFactory getDefaultInstance() {
        if (defaultFactoryInstance == null) {
            defaultFactoryInstance = new FormatUtilitiesFactory(defaultFormatUtilsImpl);
        }

        return defaultFactoryInstance;
    }

}
