/*
 * Holds one eagerly created, process-wide instance whose volatile token field keeps the value
 * given by the most recent initToken call, visible across threads.
 */
package kr.go.velmerel.app.android;

/**
 * Keeps the user's push token (the one Firebase last gave this install).
 */
public class UserManager {

    private static final UserManager INSTANCE = new UserManager();

    private volatile String token;

    public static UserManager getInstance() {
        return INSTANCE;
    }

    public void initToken(String token) {
        this.token = token;
    }
}
