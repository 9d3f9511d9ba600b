package app.util;

/**
 * Severity of an error report.
 */
public enum ReportLevel {
    ERROR,
    INFO
}
