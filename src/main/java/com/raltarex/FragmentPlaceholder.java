/*
 * Shows a blocking screen in one of two modes, chosen once in onViewCreated. When
 * Permissions.shouldShowPlaceholder is true, it shows either a ban notice with a hidden
 * explanation-email button or a sign-in prompt. Otherwise, if ValidVersion rejects the installed
 * version, it shows an update prompt with a settings reload button; if neither holds, only the
 * title is set. Sign-in goes from the privacy dialog through the Google sign-in intent to
 * onActivityResult, then firebaseAuthWithGoogle and AuthCommon, and restarts the app on success.
 * The title resource id survives recreation through the saved Bundle, and the host activity is
 * kept as the ICommunicationWithFragments used to track failed logins.
 */
package com.raltarex;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

import com.selnerix.Intents;
import com.selnerix.Out;
import com.raltarex.app.AppRestart;
import com.raltarex.app.FragmentBase;
import com.raltarex.app.ICommunicationWithFragments;
import com.raltarex.chat.Chat;
import com.raltarex.formatter.Common;
import com.raltarex.permissions.Permissions;
import com.raltarex.theme.ThemeUtil;
import com.torrazo.auth.AuthCommon;
import com.torrazo.auth.ISignIn;
import com.torrazo.util.UserNameUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.text.MessageFormat;

/**
 * Placeholder fragment shown when access is banned, sign-in is required
 * or the application version is no longer valid.
 */
public class FragmentPlaceholder extends FragmentBase{
	/**
	 * Platform line separator, used to space out the lines of the explanation email body.
	 */
	public final static String LINE_SEPARATOR= System.getProperty("line.separator");
	/**
	 * String resource id for the heading; 0 keeps the layout's own title text.
	 */
	private int title;
	/**
	 * Inflated layout, set in onCreateView and searched for every view in onViewCreated, so it
	 * must exist before that call.
	 */
	private View rootView;
	
	/**
	 * Each is assigned only in the branch of onViewCreated that uses it, so the views of the other
	 * branch stay null.
	 */
	private TextView tvPlaceholderBanned, tvPlaceholderText1, tvPlaceholderText2,
			tvPlaceholderReloadSettings,
			tvPlaceholderAuthenticate, tvPlaceholderSendExplanation;

	/**
	 * No-argument constructor the framework uses when it recreates the fragment; title then comes
	 * back from the saved Bundle.
	 */
	public FragmentPlaceholder() {}
	
	/**
	 * Sets the heading resource id; a fragment recreated by the framework gets this value only
	 * through onSaveInstanceState.
	 */
	@SuppressLint("ValidFragment")
	public FragmentPlaceholder(int title) {
		this.title= title;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		// A recreated fragment is built by the empty constructor with title 0, so the saved value
		// replaces it.
		if (savedInstanceState != null) title= savedInstanceState.getInt("title");			
		rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);
		return rootView;
	}


	/**
	 * Stores title under the same key that onCreateView reads back.
	 */
	@Override public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		bundle.putInt("title", title);
	}
	
	private FirebaseAuth mAuth;
	/**
	 * Request code passed to startActivityForResult for the Google sign-in intent and checked in
	 * onActivityResult.
	 */
	private final static int FRAGMENT_PLACEHOLDER_SIGN_IN= 9002; 
	/**
	 * Created only when the privacy dialog calls back, right before the sign-in intent is
	 * launched.
	 */
	private GoogleSignInClient mGoogleSignInClient;
	private ICommunicationWithFragments iCommunicationWithFragments;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Casts the host activity, so an activity that does not implement
        // ICommunicationWithFragments throws ClassCastException here.
        iCommunicationWithFragments = (ICommunicationWithFragments) getActivity();
   }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Reloads formatter settings from preferences so the font size and family used below match
		// the stored choices.
		Common.setFormatter(
				Common.readPreferencesIntoFormatter(getActivity(), Pref, true));
		final TextView textView =(TextView)rootView.findViewById(R.id.tvPlaceholderTitle);
		// Zero means no heading id was given, so the layout's text is kept.
		if (title != 0) textView.setText(title);
		textView.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
		
		// Ban or sign-in mode; the else branch handles only the rejected-version case.
		if(Permissions.shouldShowPlaceholder(getActivity())) {
			tvPlaceholderBanned =(TextView)rootView.findViewById(R.id.tvPlaceholderBanned);
			tvPlaceholderText1 =(TextView)rootView.findViewById(R.id.tvPlaceholderText1);
			tvPlaceholderText2 =(TextView)rootView.findViewById(R.id.tvPlaceholderText2);
			setTextViewAppearance(tvPlaceholderBanned);
			setTextViewAppearance(tvPlaceholderText1);
			setTextViewAppearance(tvPlaceholderText2);
			
			// hidden button - long press to show button "send explanation"
			tvPlaceholderBanned.setOnLongClickListener(new OnLongClickListener() {
				@Override public boolean onLongClick(View arg0) {
					tvPlaceholderSendExplanation.setVisibility(View.VISIBLE);
					return true;
				}});
			
			tvPlaceholderAuthenticate =(TextView)rootView.findViewById(R.id.tvPlaceholderAuthenticate);
			setTextViewAppearance(tvPlaceholderAuthenticate);
			tvPlaceholderAuthenticate.setTextColor(ThemeUtil.getThemeAccentColor(getActivity()));
			tvPlaceholderAuthenticate.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
			
			tvPlaceholderSendExplanation =(TextView)rootView.findViewById(R.id.tvPlaceholderSendExplanation);
			setTextViewAppearance(tvPlaceholderSendExplanation);
			tvPlaceholderSendExplanation.setTextColor(ThemeUtil.getThemeAccentColor(getActivity()));
			tvPlaceholderSendExplanation.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
			
			// The ban flag picks which views show: a banned user sees only the ban text, and
			// anyone else sees both texts and the sign-in button. The send-explanation button is
			// made visible in code only by the long press above.
			final boolean isBlocked= Permissions.isBannedPreference(getActivity());
			tvPlaceholderBanned.setVisibility(
					isBlocked ? View.VISIBLE : View.GONE);
			tvPlaceholderText1.setVisibility(
					isBlocked ? View.GONE : View.VISIBLE);
			tvPlaceholderText2.setVisibility(
					isBlocked ? View.GONE : View.VISIBLE);
			tvPlaceholderAuthenticate.setVisibility(
					isBlocked ? View.GONE : View.VISIBLE);
			if (isBlocked) {
				// With no profile the name is empty but the message is still formatted; a null
				// first name leaves the layout's ban text unchanged.
				final String name= (global().profileDto == null ? "" :
					UserNameUtil.getFirstName(global().profileDto.name));
				if (name != null)
					tvPlaceholderBanned.setText(MessageFormat.format(
							getActivity().getString(R.string.fragment_placeholder_text_banned), name));
			}
			
			// Sign-in starts only after the privacy policy dialog runs the Runnable.
			tvPlaceholderAuthenticate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Chat.privacyPolicyAlertDialog(getActivity(), new Runnable() {
						@Override public void run() {
							// DO SIGN-IN
							final String webClientId= getString(R.string.default_web_client_id);
							// Requests an ID token for the web client id, plus the email address,
							// for the account returned to onActivityResult.
							GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
									.requestIdToken(webClientId)
									.requestEmail()
									.build();
							mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
							
							Intent signInIntent = mGoogleSignInClient.getSignInIntent();
							// Started from the fragment, so the result comes back to this
							// fragment's onActivityResult.
							startActivityForResult(signInIntent, FRAGMENT_PLACEHOLDER_SIGN_IN);
						}});
				}});
			
			// A long press calls downloadIsBannedFileAndSetFlag with true, separate from the email
			// sent on a normal click.
			tvPlaceholderSendExplanation.setOnLongClickListener(new OnLongClickListener() {
				@Override public boolean onLongClick(View v) {
					Permissions.downloadIsBannedFileAndSetFlag(getActivity(), iCommunicationWithFragments, true);
					return true;
				}});
			tvPlaceholderSendExplanation.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					// The body holds a prompt line, the Firebase user id or " user null", the
					// stored ban preference content and a closing "End.".
					String mailto= 
							"Explica\u021bie (de ce crezi c\u0103 e gre\u0219it blocajul): " 
							+ LINE_SEPARATOR + " " + LINE_SEPARATOR + " " + LINE_SEPARATOR;
					FirebaseAuth firebaseAuth= FirebaseAuth.getInstance();
			        FirebaseUser firebaseUser= firebaseAuth.getCurrentUser();
				 
			        
			        mailto +="ID=" + (firebaseUser == null ? " user null" : 
			        	firebaseUser.getUid()) + LINE_SEPARATOR + " " + LINE_SEPARATOR;
			       
			        mailto+=Permissions.getBannedPreferenceContent(getActivity());
			        			        
			        mailto+= LINE_SEPARATOR + " " + LINE_SEPARATOR + " End.";

			        // so far, is a readable string, with \r\n
			        mailto= encode(mailto);
					
					// Opens a chooser with the encoded body as text; the message/rfc822 type
					// targets apps that handle email.
					ShareCompat.IntentBuilder.from(getActivity())
			        .setType("message/rfc822")
				    .addEmailTo("support@mail.example").setSubject("DEX blocat acces")
				    .setText(mailto).setChooserTitle("Email:")
				    .startChooser();
				}});
		} else {
			// Shows the update screen only when ValidVersion rejects this version.
			final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
			if (!ValidVersion.isValidVersion(getActivity(), mFirebaseRemoteConfig)) {
	
				tvPlaceholderBanned =(TextView)rootView.findViewById(R.id.tvPlaceholderBanned);
				setTextViewAppearance(tvPlaceholderBanned);
				tvPlaceholderBanned.setVisibility(View.VISIBLE);
				// The name from dearNameOrFriend is placed into the invalid-version message by
				// MessageFormat.
				final String name= UserNameUtil.dearNameOrFriend(getActivity(), global());
				final String body= MessageFormat.format(
						getString(R.string.invalid_version_message), name);
				tvPlaceholderBanned.setText(body);
				
				tvPlaceholderAuthenticate =(TextView)rootView.findViewById(R.id.tvPlaceholderAuthenticate);
				setTextViewAppearance(tvPlaceholderAuthenticate);
				tvPlaceholderAuthenticate.setTextColor(ThemeUtil.getThemeAccentColor(getActivity()));
				tvPlaceholderAuthenticate.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
				tvPlaceholderAuthenticate.setText(R.string.invalid_version_message_update);
				tvPlaceholderAuthenticate.setVisibility(View.VISIBLE);
				tvPlaceholderAuthenticate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the store page through a market URI wrapped in a browsable intent.
						final Intent intent= Intents.getBrowsable("market://details?id=com.raltarex"); 
						startActivity(intent);
					}});
				
				tvPlaceholderReloadSettings =(TextView)rootView.findViewById(R.id.tvPlaceholderReloadSettings);
				setTextViewAppearance(tvPlaceholderReloadSettings);
				tvPlaceholderReloadSettings.setTextColor(ThemeUtil.getThemeAccentColor(getActivity()));
				tvPlaceholderReloadSettings.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface(), Typeface.BOLD);
				tvPlaceholderReloadSettings.setText(R.string.invalid_version_message_reload_settings);
				tvPlaceholderReloadSettings.setVisibility(View.VISIBLE);
				tvPlaceholderReloadSettings.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							// A minimum fetch interval of 0 lets the fetch below reach the server
							// instead of returning cached values.
							final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(0).build();
							mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
							mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
				
							// cache expiration in seconds
							long cacheExpiration = 0;
							
							// The fetch is queued on this thread's Handler with delay 0, so it
							// runs after the click returns; it is not chained to the two async
							// setting tasks above.
							new Handler().postDelayed(new Runnable() {
							    @Override
							    public void run() {
									Task<Void> task = mFirebaseRemoteConfig.fetch(cacheExpiration);
									task.addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
										@Override public void onComplete(Task<Void> task) {
											if (task.isSuccessful()) {
												// After activation, the fetched DEX_VALID_VERSIONS
												// value is copied into preferences, a toast is
												// shown, and the app restarts after 1500 ms.
												mFirebaseRemoteConfig.activate().addOnCompleteListener(getActivity(), activateTask -> {
												Pref.setPreference(R.string.firebase_remote_DEX_VALID_VERSIONS, 
														mFirebaseRemoteConfig.getString("DEX_VALID_VERSIONS"));
												Toast.makeText(getActivity(), getResources().getString(R.string.application_will_restart), Toast.LENGTH_SHORT).show();
												new Handler().postDelayed(() -> AppRestart.restart(getActivity(), "FragmentPlaceholder fetched settings"), 1500);
												});
											} else {
												Toast.makeText(getActivity(), "Fetch Failed", Toast.LENGTH_SHORT).show();
											}
									}});
							    }
							}, 0);
						} catch (Exception e) {
							// Only exceptions thrown during this synchronous setup reach here; a
							// failed fetch shows a toast instead.
							tvPlaceholderReloadSettings.setText(R.string.firebase_startup_exception);
						}
					}});
			}
		}
	}
	
	/**
	 * Builds one text from eight-character bit strings and returns its Base64 form. Each byte of
	 * the default-charset encoding is XORed with 0x7B and written as 8 binary digits. For example,
	 * 'A' is 0x41, the XOR gives 0x3A, and that is written as 00111010, so n bytes give 8n
	 * characters before Base64. Null and empty input return fixed marker strings instead.
	 */
	private String encode(String string) {
		if (string == null) return "Null b";
		if (string.length() == 0) return "Zero b";
		final byte[] source_bytes= string.getBytes();

		String encryptString = "";
		for (int i = 0; i < source_bytes.length; i++) {
			byte source_byte = source_bytes[i];
			int temp = (source_byte & 0xFF) ^ 0x7B;  
			// "%8s" pads to width 8 with spaces, and the spaces become zeros so leading zero bits
			// are kept.
			encryptString += String.format("%8s",Integer.toBinaryString((byte)temp & 0xFF)).replace(' ', '0');
		}
		// Base64.DEFAULT inserts line breaks into long output.
		return Base64.encodeToString(encryptString.getBytes(), Base64.DEFAULT);
	}

	@Override 
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The second test holds whenever requestCode is between 0 and 65535, so any request code
        // in that range is handled as a sign-in result, not only 9002.
        int requestCode2= 0xFFFF & (requestCode);
        if (requestCode == FRAGMENT_PLACEHOLDER_SIGN_IN
        		|| requestCode == requestCode2) {
                // The Task returned from this call is always completed, no need to attach a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult throws ApiException when sign-in failed or was cancelled, and the
                    // catch then reports the failure.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    // The title's string is passed on as the community designator used by
                    // AuthCommon and by failure tracking.
                    firebaseAuthWithGoogle(getString(title), account);
                } catch (ApiException e) {
                	e.printStackTrace();
                	Toast toast= Toast.makeText(getActivity(),
                			getResources().getString(R.string.authentication_sign_in_fail)
                    		+ " " + task.getException(),
                		  Toast.LENGTH_LONG);
                	toast.show();
                	// Tracking is skipped when there is no activity reference.
                	if (iCommunicationWithFragments != null) iCommunicationWithFragments.trackEventLoginFailed(
                			getString(title), task.getException());
                }
        }
    }
	
	/**
	 * Passes the Google account to AuthCommon with a callback. On success it resets the
	 * Permissions cache and restarts the app after 1500 ms; on failure it logs, shows an alert or
	 * a toast, and tracks the failure.
	 */
	private void firebaseAuthWithGoogle(String communityDesignator, 
			GoogleSignInAccount acct) {
	    AuthCommon.firebaseAuthWithGoogle(getActivity(), communityDesignator, acct, iGlobal(), iCommunicationWithFragments, new ISignIn() {
			@Override public void onTaskSuccessful(
					Task<AuthResult> task) {
				Toast toast= Toast.makeText(getActivity(), R.string.authentication_sign_in_success_restart,
						  Toast.LENGTH_LONG);
	        	toast.show();
				Permissions.resetStaticCache();
				new Handler().postDelayed(() -> AppRestart.restart(getActivity(), "FragmentPlaceholder.firebaseAuthWithGoogle Sign successful"), 1500);
			}
			 
			@Override public void onTaskNotSuccessful(
					Task<AuthResult> task) {
                Exception e = task.getException();
                // With an exception, the message goes to an alert dialog; without one, a toast
                // shows the failure text followed by "null".
                if (e != null) {
            		Out.d(e.toString());
        			SimpleAlert.showAlert(getActivity(), 
        					getResources().getString(R.string.authentication_sign_in_fail)
        					+ "\n" + task.getException());
                } else {
                	Out.d("firebaseAuthWithGoogle is null ");
		        	Toast toast= Toast.makeText(getActivity(),
		        			getResources().getString(R.string.authentication_sign_in_fail)
		            		+ " " + task.getException(),
		        		  Toast.LENGTH_LONG);
		        	toast.show();
                }
                if (iCommunicationWithFragments != null) iCommunicationWithFragments.trackEventLoginFailed(
                		communityDesignator, task.getException());
			}
	    });
	}
	
	/**
	 * Applies the formatter's font size and family; callers that set bold afterwards replace this
	 * typeface with their own setTypeface call.
	 */
	private void setTextViewAppearance(TextView textView) {
		textView.setTextSize(Common.getFormatter(getActivity()).getPreferences().getFontSize());
		textView.setTypeface(Common.getFormatter(getActivity()).getPreferences().getFontFamilyTypeface());		
	}	
}
