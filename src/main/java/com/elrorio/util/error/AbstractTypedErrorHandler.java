/*
 * Keeps one HandlerException and marks it handled. hasError reads the base class's handled flag
 * rather than the stored field, and throwError rethrows the stored exception itself without
 * wrapping it.
 */
package com.elrorio.util.error;

import com.elrorio.util.Checks;

public abstract class AbstractTypedErrorHandler extends HandledErrorBase {

    private HandlerException error;

    protected AbstractTypedErrorHandler(Context context) {
        super(context);
    }

    public void handleError(HandlerException error) {
        Checks.checkNotNull(error);
        this.error = error;
        setHandled();
    }

    protected boolean hasError() {
        return isHandled();
    }

    protected void throwError() throws HandlerException {
        if (IS_DEBUG || hasError()) {
            throw error;
        }
    }
}
