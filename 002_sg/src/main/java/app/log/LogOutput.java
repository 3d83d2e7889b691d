package app.log;

/**
 * A place log lines are written to. Each call returns 1 when the line was taken and 0 when it
 * was dropped.
 */
public interface LogOutput {

    void flush();

    int verbose(String tag, String msg);

    int debug(String tag, String msg);

    int info(String tag, String msg);

    int warn(String tag, String msg);

    int error(String tag, String msg);
}
