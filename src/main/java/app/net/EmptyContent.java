/*
 * A single shared OutgoingContent.NoContent that reports a content length of zero; the private
 * constructor means instance is the only object this class creates, and equality treats every
 * EmptyContent as the same value.
 */
package app.net;

import io.ktor.http.content.OutgoingContent;

public final class EmptyContent extends OutgoingContent.NoContent {

    private static final long contentLength = 0;

    public static final EmptyContent instance = new EmptyContent();

    private EmptyContent() {
    }

    @Override
    public final Long getContentLength() {
        return contentLength;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any EmptyContent equals any other, which agrees with the constant hashCode.
        if (!(o instanceof EmptyContent)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return 1450860306;
    }

    @Override
    public String toString() {
        return "EmptyContent";
    }
}
