package com.valmelia.booking.lib.network.http.error;

public interface ErrorParser {

    /**
     * Parse error from server and return proper error message
     * @param rawText text of server's response in case of error
     * @return proper error message
     */
    public String parserError(final String rawText);
}
