package com.torrazo.auth;

import com.google.android.gms.tasks.Task;

/**
 * Gets the finished Google sign-out task from AuthCommon.signOut, whether or not it succeeded.
 */
public interface ISignOut
{
	void onComplete(Task<Void> task);
}
