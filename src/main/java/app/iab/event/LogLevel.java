/*
 * Levels for LogManager.setLevel: DEBUG enables logging, RELEASE disables it, and TEST_MODE
 * changes neither.
 */
package app.iab.event;

public enum LogLevel {
    TEST_MODE(),

    DEBUG(),

    RELEASE();
}
