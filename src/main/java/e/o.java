/*
 * Static shortcuts that pass their argument straight to a static method on p or q_2 and return the
 * result; the two Socket variants let that method's IOException propagate.
 */
package e;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public final class o {
    public static final a0 f(Socket socket) throws IOException {
        return p.e(socket);
    }

    public static final y d(Socket socket) throws IOException {
        return p.c(socket);
    }

    public static final a0 e(InputStream inputStream) {
        return p.d(inputStream);
    }

    public static final g b(a0 source) {
        return q_2.b(source);
    }

    public static final f_2 a(y sink) {
        return q_2.a(sink);
    }

    public static final boolean c(AssertionError assertionError) {
        return p.b(assertionError);
    }
}
