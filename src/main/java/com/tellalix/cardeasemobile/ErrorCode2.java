/*
 * Maps error strings from the payment provider to codes and says which may be retried. fromMessage
 * compares each code's message exactly, case included, and falls back to None for unknown text; a
 * null message also gives None because equals(null) is false.
 */
package com.tellalix.cardeasemobile;

enum ErrorCode2 {
    None(""),
    ConfigError("config_error"),
    HostConnectionError("host_connection_error"),
    HostConnectionTimeout("host_connection_timeout"),
    HostRequestRejected("host_request_rejected"),
    HostResponseTimeout("host_response_timeout"),
    HostResponseInvalid("host_response_invalid");
    
    private String message;
    
    private ErrorCode2(String message) {
        this.message = message;
    }
    
    public String getMessage() {
        return this.message;
    }
    
    static ErrorCode2 fromMessage(String message) {
        for(ErrorCode2 code : ErrorCode2.values()) {
            if (code.getMessage().equals(message)) {
                return code;
            }
        }
        
        return None;
    }
    
    /**
     * A null argument throws from the switch, since switching on an enum dereferences it.
     */
    static boolean isRetryable(ErrorCode2 errorCode) {
        switch(errorCode) {
            case HostConnectionError:
            case HostConnectionTimeout:
            case HostResponseTimeout:
            case HostRequestRejected:
                return true;
            default:
                return false;
        }
    }
}
