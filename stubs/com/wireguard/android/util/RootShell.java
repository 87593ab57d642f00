// Stand-in for the library's RootShell on a machine without root: start() and run() always
// fail with NO_ROOT_ACCESS, so no test ever runs su or wg-quick.
package com.wireguard.android.util;

import android.content.Context;
import java.io.IOException;
import java.util.Collection;

public class RootShell {
    public RootShell(Context context) { }

    public int run(Collection<String> output, String command) throws IOException, RootShellException {
        throw new RootShellException(RootShellException.Reason.NO_ROOT_ACCESS);
    }

    public void start() throws IOException, RootShellException {
        throw new RootShellException(RootShellException.Reason.NO_ROOT_ACCESS);
    }

    public void stop() { }

    public static class RootShellException extends Exception {
        public enum Reason {
            NO_ROOT_ACCESS, SHELL_MARKER_COUNT_ERROR, SHELL_EXIT_STATUS_READ_ERROR,
            SHELL_START_ERROR, CREATE_BIN_DIR_ERROR, CREATE_TEMP_DIR_ERROR
        }

        private final Reason reason;
        private final Object[] format;

        public RootShellException(Reason reason, Object... format) {
            super(reason.name());
            this.reason = reason;
            this.format = format;
        }

        public Object[] getFormat() { return format; }

        public Reason getReason() { return reason; }

        /** Every reason but a missing root is a failed shell or file operation. */
        public boolean isIORelated() { return reason != Reason.NO_ROOT_ACCESS; }
    }
}
