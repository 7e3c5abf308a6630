package com.torrazo.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;

/**
 * Outcome of firebaseAuthWithGoogle. Success is reported only after the profile save succeeds.
 */
public interface ISignIn
{
	void onTaskNotSuccessful(Task<AuthResult> authResultTask);

	void onTaskSuccessful(Task<AuthResult> authResultTask);
}
