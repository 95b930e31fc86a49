/*
 * Holds one global debug switch, a boxed Boolean constant set to false.
 */
package app.config;

public class FeatureFlags {

    public static final Boolean DEBUG = false;
}
