/*
 * Signs a user in or out through Firebase and Google Sign-In and keeps the app's shared Global in
 * step. Sign-in exchanges the Google ID token for a Firebase credential, then saves the profile
 * off the main thread, rebuilds Global and reports back on the main thread. Sign-out clears local
 * data and rebuilds Global as signed out.
 */
package com.torrazo.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selnerix.Out;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.app.IGlobal;
import com.raltarex.library.R;
import com.raltarex.permissions.Permissions;
import com.torrazo.Global;
import com.torrazo.models.PreferencesNames;
import com.torrazo.models.common.MethodResult;
import com.torrazo.models.profile.ProfileDto;
import com.torrazo.models.profile.UserDto;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AuthCommon
{
	public static void signOut(@NonNull Activity activity, @NonNull IGlobal iGlobal
			, @Nullable ISignOut iSignOutOnComplete)
	{
		// The Firebase sign-out is a direct call; the Google client sign-out below completes
		// later.
		FirebaseAuth.getInstance().signOut();

		// Google sign out
		String server_client_id = activity.getString(R.string.default_web_client_id);
		// Options are built with the same web client ID and email request as a sign-in
		// configuration, so the client it gets is the one that is signed out.
		GoogleSignInOptions gso = new GoogleSignInOptions
				.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(server_client_id)
				.requestEmail()
				.build();
		GoogleSignIn.getClient((Context) activity, gso).signOut()
				.addOnCompleteListener(activity, new OnCompleteListener<Void>()
				{
					@Override
					public void onComplete(@androidx.annotation.NonNull Task<Void> task)
					{
						Out.d("AuthCommon.signOut " + task.toString() + " isSuccessful: " + task.isSuccessful());
						// The callback is optional; when given, it receives the task whether or
						// not it succeeded.
						if (iSignOutOnComplete != null)
						{
							iSignOutOnComplete.onComplete(task);
						}
					}
				});

		// Runs at once, without waiting for the Google sign-out to finish.
		onLogout(activity, iGlobal);
	}

	private static void onLogout(@NonNull Activity activity, @NonNull IGlobal iGlobal)
	{
		// Each store clears its signed-in data before the Global is rebuilt below, so the rebuild
		// starts from cleared state.
		Global global = iGlobal.global();

		// remove preferences
		PreferencesNames.onLogout(global);

		// remove profile
		global.profileDatabase.onLogout();

		global.notificationDatabaseFCM.onLogout();
		global.scoreDatabase.onLogout();
		global.chatLocalDatabase.onLogout();
		global.wordlistLocalDatabase.onLogout(activity);
		global.blogVideosDatabase.onLogout();
		global.historyLocalDatabase.onLogout(activity);
		global.indexFile.onLogout();

		// The sign-in wall is decided again for the signed-out user, whichever screen signed out.
		Permissions.resetStaticCache();

		// false marks this rebuild as signed out.
		iGlobal.reinitialize(activity, false, "onLogout");
	}

	public static void firebaseAuthWithGoogle(@NonNull Activity activity
			, @NonNull String fragmentTitle, @NonNull GoogleSignInAccount acct
			, @NonNull IGlobal iGlobal
			, @Nullable ICommunicationWithFragments iCommunicationWithFragments
			, @Nullable ISignIn iSignIn)
	{
		if (iCommunicationWithFragments != null)
		{
			iCommunicationWithFragments.trackEventLoginOpen(fragmentTitle);
		}

		FirebaseAuth mAuth = FirebaseAuth.getInstance();
		// Only the Google ID token is passed, and the access token is null.
		AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
		mAuth.signInWithCredential(credential)
				.addOnCompleteListener(activity, new OnCompleteListener<AuthResult>()
				{
					@Override
					public void onComplete(@androidx.annotation.NonNull Task<AuthResult> task)
					{
						// On failure nothing is saved, and only the optional callback is told.
						if (!task.isSuccessful())
						{
							Out.d("firebaseAuthWithGoogle task not successful.");
							if (iSignIn != null)
							{
								iSignIn.onTaskNotSuccessful(task);
							}
							return;
						}

						FirebaseUser user = mAuth.getCurrentUser();

						// save the data to database

						String photoUrl = user.getPhotoUrl() != null
								? user.getPhotoUrl().toString() : null;
						UserDto requestDTO = new UserDto(user.getUid(), user.getEmail()
								, user.getDisplayName(), photoUrl, "android");

						// Saving the profile runs on a separate single thread, not the main
						// thread.
						ExecutorService executor = Executors.newSingleThreadExecutor();
						executor.execute(() -> {
							Global global = iGlobal.global();
							MethodResult insertOrUpdateResult = global.profileDatabase.insertNewUserOrUpdateFromServer(
									activity, true, requestDTO);
							if (insertOrUpdateResult.exception == null)
							{
								global.profileDto = (ProfileDto)insertOrUpdateResult.result;
								// reinitialize returns a new Global, so the local variable is
								// replaced and the index update below uses the rebuilt stores, not
								// the old ones.
								global = iGlobal.reinitialize(activity, true, "handleSignIn");

								global.indexFile.updateModelsOnStartupOrLogin(activity, true);

								if (iCommunicationWithFragments != null)
								{
									iCommunicationWithFragments.trackEventLogin(fragmentTitle
											, requestDTO.email);
								}
							}

							// Runs whether or not the profile save succeeded.
							Permissions.downloadIsBannedFileAndSetFlag(activity, iCommunicationWithFragments
									, false);

							// The exception field is read as a String message here.
							String exception = (String) insertOrUpdateResult.exception;
							// Posted to the main looper because the Toast and callbacks must run
							// on the UI thread. A save error shows the message and signs out
							// again.
							new Handler(Looper.getMainLooper()).post(() -> {
								if (exception != null)
								{
									Toast.makeText(activity, exception, Toast.LENGTH_LONG).show();
									signOut(activity, iGlobal, null);
								}
								else
								{
									if (iSignIn != null)
									{
										iSignIn.onTaskSuccessful(task);
									}
								}
							});
						});
						// shutdown lets the already queued task finish and then ends the thread.
						executor.shutdown();
					}
				});
	}
}
