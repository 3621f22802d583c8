/*
 * Sends log calls to a set of LogTree objects. The static debug, info, warn and error methods hand
 * off to a private broadcaster tree, which forwards each call to every tree in the current trees
 * array. Each tree turns the call into a numeric priority, takes its per-thread tag, drops or
 * formats the message and then passes it to its own log method. The array is swapped as a whole,
 * so each broadcast reads it once and loops over that snapshot.
 */
package app.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;

public final class Log2 {
    /**
     * A shared zero-length array, so with no trees installed a broadcast loops zero times and logs
     * nothing.
     */
    private static final LogTree[] EMPTY_TREES = new LogTree[0];
    private static final List<LogTree> treeList = new ArrayList<>();
    /**
     * Volatile so an array written by one thread is seen by the others; each broadcast copies the
     * reference into a local before looping.
     */
    static volatile LogTree[] trees = EMPTY_TREES;
    private static final LogTree broadcaster = new LogTree() {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // The broadcaster overrides every level method to forward the call, so its own log is
            // never reached.
            throw new AssertionError("Missing override for log method.");
        }

        @Override
        public void debug(String message, Object... args) {
            LogTree[] trees = Log2.trees;
            for (LogTree tree : trees) {
                tree.debug(message, args);
            }
        }

        @Override
        public void info(String message, Object... args) {
            LogTree[] trees = Log2.trees;
            for (LogTree tree : trees) {
                tree.info(message, args);
            }
        }

        @Override
        public void warn(String message, Object... args) {
            LogTree[] trees = Log2.trees;
            for (LogTree tree : trees) {
                tree.warn(message, args);
            }
        }

        @Override
        public void error(String message, Object... args) {
            LogTree[] trees = Log2.trees;
            for (LogTree tree : trees) {
                tree.error(message, args);
            }
        }
    };

    public static void debug(@NonNls String message, Object... args) {
        broadcaster.debug(message, args);
    }

    public static void info(@NonNls String message, Object... args) {
        broadcaster.info(message, args);
    }

    public static void warn(@NonNls String message, Object... args) {
        broadcaster.warn(message, args);
    }

    public static void error(@NonNls String message, Object... args) {
        broadcaster.error(message, args);
    }

    public static abstract class LogTree {
        /**
         * Per-thread tag that consumeTag reads once and then clears, so a tag applies only to that
         * thread's next message.
         */
        final ThreadLocal<String> tag = new ThreadLocal<>();

        protected abstract void log(int priority, String tag, String message, Throwable t);

        String consumeTag() {
            String tag = this.tag.get();
            if (tag != null) {
                this.tag.remove();
            }
            return tag;
        }

        public void debug(String message, Object... args) {
            // Priorities rise with severity: debug 3, info 4, warn 5, error 6. None of the four
            // level methods passes a throwable.
            logMessage(3, null, message, args);
        }

        public void info(String message, Object... args) {
            logMessage(4, null, message, args);
        }

        public void warn(String message, Object... args) {
            logMessage(5, null, message, args);
        }

        public void error(String message, Object... args) {
            logMessage(6, null, message, args);
        }

        @Deprecated
        protected boolean isLoggable(int priority) {
            return true;
        }

        /**
         * Subclasses override this or isLoggable to filter; by default every tag and priority
         * passes.
         */
        protected boolean isTagLoggable(String tag, int priority) {
            return isLoggable(priority);
        }

        private void logMessage(int priority, Throwable t, String message, Object... args) {
            // The tag is taken before the filter check, so it is cleared even when the message is
            // then filtered out.
            String tag = consumeTag();
            if (isTagLoggable(tag, priority)) {
                if (message != null && message.length() == 0) {
                    message = null;
                }
                if (message == null) {
                    if (t == null) {
                        // With no throwable, as in every call from the level methods, a null or
                        // empty message is dropped.
                        return;
                    }
                    message = stackTraceToString(t);
                } else {
                    // Formatting happens only when arguments are given: error("id=%d", 5) logs
                    // "id=5". A message with no arguments is kept as it is, so a literal percent
                    // sign in it is not read as a format code.
                    if (args.length > 0) {
                        message = String.format(message, args);
                    }
                    if (t != null) {
                        message = message + "\n" + stackTraceToString(t);
                    }
                }
                log(priority, tag, message, t);
            }
        }

        private String stackTraceToString(Throwable t) {
            StringWriter sw = new StringWriter(256);
            // The writer has no auto-flush, so flush runs before the buffer is read.
            PrintWriter pw = new PrintWriter(sw, false);
            t.printStackTrace(pw);
            pw.flush();
            return sw.toString();
        }
    }
}
