/*
 * Failure kinds for a root shell, from missing root access to directory creation.
 */
package app.core;

public enum RootShellError {
    NO_ROOT_ACCESS,
    SHELL_MARKER_COUNT_ERROR,
    SHELL_EXIT_STATUS_READ_ERROR,
    SHELL_START_ERROR,
    CREATE_BIN_DIR_ERROR,
    CREATE_TEMP_DIR_ERROR
}
