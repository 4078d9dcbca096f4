/*
 * Makes a new ActiveInputStreamPoller for each stream; with a null stream, setInputStream throws
 * IllegalArgumentException.
 */
package pl.normetia.top.shell.io;

import java.io.InputStream;

/**
 * Creates {@link ActiveInputStreamPoller} instances.
 */
public class ActiveInputStreamPollerFactory implements InputStreamPollerFactory {

    @Override
    public InputStreamPoller create(InputStream inputStream) {
        return new ActiveInputStreamPoller(inputStream);
    }
}
