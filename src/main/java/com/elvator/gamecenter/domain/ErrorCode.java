package com.elvator.gamecenter.domain;

/**
 * Error codes reported to IElvaTorListener. Server holds the codes of the account server's
 * answers and the SDK's own failures.
 */
public class ErrorCode {

    public enum Server {
        PARAMS_NOT_FOUND(1001),
        THIRD_AUTH_ERROR(1002),
        NETWORK_ERROR(1003),
        /** The third-party account is bound to another account. */
        ACCOUNT_ALREADY_BOUND(1004),
        /** No account holds the third-party account. */
        ACCOUNT_NOT_BOUND(1005);

        public final int code;

        Server(int code) {
            this.code = code;
        }
    }
}
