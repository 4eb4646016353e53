/*
 * Stand-in for the Play Games services SDK's GamesSignInClient; see PlayGames.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public interface GamesSignInClient {

    Task<AuthenticationResult> signIn();
}
