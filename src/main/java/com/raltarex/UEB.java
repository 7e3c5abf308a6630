/*
 * Builds localized error messages for database, word list, voice search and unexpected failures,
 * and shows them in themed alert dialogs. Each ex_ builder clears a shared static StringBuilder
 * and appends resource strings separated by spaces. Most builders then pass the joined text to
 * MessageFormat, with a file name or path as {0} and the exception text as {1}, and wrap the
 * result in a UserException carrying a help-URL resource id. showUserException reads that id and
 * the isUnexpectedException flag to choose the dialog's positive button, which either opens a
 * browser or calls sendLogToDeveloper. sendLogToDeveloper builds the log text and hands it to
 * sendLog, which zips app files into the cache directory and opens an email chooser.
 */
package com.raltarex;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.selnerix.ApplicationVersion;
import com.selnerix.Debug;
import com.selnerix.Intents;
import com.selnerix.Out;
import com.selnerix.UserException;
import com.selnerix.ZipUtil;
import com.raltarex.hints.HintsHandler;
import com.raltarex.library.R;
import com.raltarex.theme.ThemeUtil;
import com.raltarex.utils.DeviceInfo;
import com.torrazo.Global;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Builds {@link UserException}s with localized messages and shows them to the user.
 */
public final class UEB {
	
	/**
	 * Platform line separator, used to space out the sections of the email body in sendLog.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * Scratch buffer shared by all builders. Each builder calls resetSb before add, so text from
	 * an earlier message never carries into the next one. The size of 500 is only the starting
	 * capacity.
	 */
	private static final StringBuilder sb = new StringBuilder(500);
	
	
	public static UserException ex_database_file_cannot_be_opened(final String databaseFilename, SQLiteException e, Context ctx) {
		resetSb();
		add( ctx.getResources().getString(R.string.ex_database_file_cannot_be_opened) );
		add( ctx.getResources().getString(R.string.error_the_system_reported_the_folowing_exception) );
		// Both fragments are formatted as one pattern, so any {0} or {1} in either resource
		// becomes the file name or the exception text.
		String msg = MessageFormat.format(sb.toString(), databaseFilename, e.toString() );
		return new UserException(msg, R.string.error_url_database_file_cannot_be_opened);
	}
	
	/**
	 * UEB. <b>D</b>atabase file does not exist.
	 */
	public static UserException ex_database_file_does_not_exist(final String databaseFilename, Context ctx) {
		resetSb();
		add( ctx.getResources().getString(R.string.ex_database_file_does_not_exist ) );
		// Only one argument is passed, so only {0}, the file name, can be filled in this message.
		String msg = MessageFormat.format(sb.toString(), databaseFilename );
		return new UserException(msg, R.string.error_url_database_file_does_not_exist);
	}
	
	/**
	 * <b>UEB.</b>Database file integrity check failed.
	 */
	public static UserException ex_database_file_integrity_fail(final String databaseFilename, SQLiteException e, Context ctx) {
		resetSb();
		add( ctx.getResources().getString(R.string.ex_database_file_integrity_fail ) );
		add( ctx.getResources().getString(R.string.error_the_system_reported_the_folowing_exception) );
		String msg = MessageFormat.format( sb.toString(), databaseFilename, e.toString() );
		return new UserException(msg, R.string.error_url_database_file_integrity_fail);
	}
	
	
	// ----- unexpected exception
	
	private static void addTextError_the_system_reported_the_folowing_exception(Context ctx) {
		String errorFollowingExeption = ctx.getResources().getString(R.string.error_the_system_reported_the_folowing_exception);
		// A leading newline is removed because this text is the first and only fragment here, and
		// the message would otherwise open with an empty line.
		if ( errorFollowingExeption.startsWith("\n") ) {
			errorFollowingExeption = errorFollowingExeption.substring(1);
		}
		add( errorFollowingExeption );
	}
	
	public static UserException ex_unexpected(Exception e, Context ctx) {
		resetSb();
		addTextError_the_system_reported_the_folowing_exception(ctx);
		// {0} gets an empty string because there is no file name. {1} gets the cause when there is
		// one, so a RuntimeException wrapping an IOException shows the IOException's text.
		String msg = MessageFormat.format( sb.toString(), "", e.getCause()!=null?e.getCause().toString():e.toString() );
		// Unlike the other builders, this one passes a boolean flag and the original exception to
		// UserException.
		return new UserException(true, msg, R.string.error_url_unexpected, e);		
	}

	public static UserException ex_unexpected_sql(SQLException e, Context ctx) {
		resetSb();
		addTextError_the_system_reported_the_folowing_exception(ctx);
		// Reports the SQLException itself rather than its cause, and passes no flag or exception
		// object, so only the message and the help link are kept.
		String msg = MessageFormat.format( sb.toString(), "", e.toString() );
		return new UserException(msg, R.string.error_url_unexpected_sql);		
	}
	
	
	public static UserException ex_wordlist_file_io(final String wordlistPath, FileNotFoundException e, Context ctx) {
		resetSb();
		add( ctx.getResources().getString(R.string.ex_wordlist_file_io ) );
		add( ctx.getResources().getString(R.string.error_please_check_the_location_in_preferences) );
		add( ctx.getResources().getString(R.string.error_the_system_reported_the_folowing_exception) );
		// The three joined fragments are formatted as one pattern: wordlistPath fills {0} and the
		// exception text fills {1}, wherever they occur.
		String msg = MessageFormat.format(sb.toString(), wordlistPath, e.toString() );
		return new UserException(msg, R.string.error_url_wordlist_file_io);
	}
	
	public static UserException ex_wordlist_file_security(final String wordlistPath, SecurityException e, Context ctx) {
		resetSb();
		add( ctx.getResources().getString(R.string.ex_wordlist_file_security ) );
		add( ctx.getResources().getString(R.string.error_please_check_the_location_in_preferences) );
		add( ctx.getResources().getString(R.string.error_the_system_reported_the_folowing_exception) );
		String msg = MessageFormat.format(sb.toString(), wordlistPath, e.toString() );
		return new UserException(msg, R.string.error_url_wordlist_file_security);
	}
	
	public static UserException ex_wordlist_file_write_close(final String wordlistPath, IOException e, Context ctx) {
		resetSb();
		add( ctx.getResources().getString(R.string.ex_wordlist_file_write_close) );
		add( ctx.getResources().getString(R.string.error_please_check_the_location_in_preferences) );
		add( ctx.getResources().getString(R.string.error_the_system_reported_the_folowing_exception) );
		String msg = MessageFormat.format(sb.toString(), wordlistPath, e.toString() );
		return new UserException(msg, R.string.error_url_wordlist_write_close);
	}
	
	public static UserException ex_wordlist_file_write_io(final String wordlistPath, IOException e, Context ctx) {
		resetSb();
		add( ctx.getResources().getString(R.string.ex_wordlist_file_write_io ) );
		add( ctx.getResources().getString(R.string.error_please_check_the_location_in_preferences) );
		add( ctx.getResources().getString(R.string.error_the_system_reported_the_folowing_exception) );
		String msg = MessageFormat.format(sb.toString(), wordlistPath, e.toString() );
		// Reuses the same help-link resource as ex_wordlist_file_io, while the close variant has
		// its own.
		return new UserException(msg, R.string.error_url_wordlist_file_io);
	}

	public static UserException ex_voice_search(Exception e, Context ctx) {
		resetSb();
		add( ctx.getResources().getString(R.string.ex_voice_search) );
		// add puts a space between fragments, so the result is the voice-search text, a space, a
		// newline, then the exception text. This text is not passed through MessageFormat, so any
		// braces in it stay literal.
		add("\n" + e.toString());		
		return new UserException(false, sb.toString(), R.string.ex_voice_search_url, e);		
	}
	
	
	// ------------- other user excception
	/**
	 * Send an email log to the developer.
	 * @param exception can be null
	 */
	public static void sendLogToDeveloper(Context ctx, Global global, Exception exception) {
		try {
			String logCatAndExceptionDetails = ctx.getResources().getString(R.string.logcat_preface);			
			// The stack trace is optional; with a null exception only the preface text from
			// resources is sent.
			if ( exception != null ) {
				// adding exception details
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				exception.printStackTrace(pw);					
				// Appends a separator line, the exception's toString and its full stack trace,
				// captured through the StringWriter.
				logCatAndExceptionDetails += "\n\n\n\n---\nExcepție:\n" + exception + "\n\n" + sw;
			}					
			
			final String emailTo = "developer@dex.example";
			final String subject = "DEX - " + ApplicationVersion.getVersionName(ctx) + " - " + ApplicationVersion.getVersionCode(ctx);
			// When no profile is loaded, a null id goes to sendLog, which passes it on to
			// DeviceInfo.
			final String profileId = global.profileDto == null ? null : global.profileDto.id;			
			
			sendLog( ctx, emailTo, subject, logCatAndExceptionDetails, profileId );
		} catch (Exception e) {
			Debug.ex(e);
			showAlertCannotSendEmailToDeveloper(ctx, e);
		}		
	}	
	
	/**
	 * Opens an email chooser with the content, the device info and the zipped app files attached.
	 */
	public static void sendLog(Context ctx, String emailTo, String subject, String content, String profileId) throws IOException  {
		// The recipient is set both as the mailto data of the intent and in EXTRA_EMAIL.
		Uri uri = Uri.parse("mailto:" + emailTo);
		 
		StringBuilder body = new StringBuilder( content ).append(LINE_SEPARATOR);
		final String deviceInfo = DeviceInfo.getInfoAsString(ctx, profileId );
	    // Body layout: content, then three line separators, the device info text, and two more
	    // separators.
	    body.append(LINE_SEPARATOR).append(LINE_SEPARATOR).append(deviceInfo).append(LINE_SEPARATOR).append(LINE_SEPARATOR);
	 
	    Intent sendIntent = new Intent(Intent.ACTION_SEND, uri);
	    
	    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    sendIntent.putExtra(Intent.EXTRA_TEXT, body.toString() );			    
	    
	    // start - attach files
	    int clusterForLog = 100;	    	    	    
	    
	    // 100 is only a starting capacity. The list holds file names relative to the files
	    // directory, and ZipUtil packs those files into the archive.
	    ArrayList<String> list = new ArrayList<String>(clusterForLog);
	    list.add("dex.dict");
	    Collections.addAll(list, HintsHandler.files_in);
	    Collections.addAll(list, HintsHandler.old_hints);	    
	    	    
	    // The zip always goes into the cache directory under the fixed name log.zip, so every call
	    // uses the same path.
	    File zippedLog = new File(ctx.getCacheDir().getAbsolutePath(), ZIP_OUT_FILE);
	    ZipUtil.zip(ctx.getFilesDir().getAbsolutePath(), zippedLog.getAbsolutePath(), list );
	    // FileProvider only issues a content URI for a file under a path configured for this
	    // authority; otherwise it throws IllegalArgumentException, which sendLogToDeveloper
	    // catches.
	    Uri logUri = FileProvider.getUriForFile(ctx, ctx.getString(R.string.file_provider_authority), zippedLog);
	    Debug.d("sendLog uri: " + logUri);
	    sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, logUri);
	    // end - attach files
	    
	    sendIntent.setType("text/plain");	    	    
	 
	    ctx.startActivity(Intent.createChooser(sendIntent, "Email:"));	    	    	
	}	
	
	private static final String ZIP_OUT_FILE = "log.zip";


	public static void showAlertCannotSendEmailToDeveloper (Context ctx, Exception e) {
    	AlertDialog alert = ThemeUtil.createAlertDialog(ctx);			
			// The resource text receives the exception's toString as {0}.
			alert.setMessage( MessageFormat.format( ctx.getResources().getString( R.string.global_dialog_send_log_to_developer_exception ) , e.toString() ) );
			alert.setIconAttribute(android.R.attr.alertDialogIcon);
			alert.setTitle( ctx.getResources().getString( R.string.error_dialog_title ) );			
			// The only button is Close, with no listener, so tapping it just dismisses the dialog.
			alert.setButton(DialogInterface.BUTTON_NEGATIVE
					, ctx.getResources().getString( R.string.global_dialog_close )
					, (DialogInterface.OnClickListener) null);
			alert.show();
    }
	
	/**
	 * Show the message of the {@link UserException} and 
	 * depending on {@link UserException#getResourceIdForLink} an action to follow
	 * (a.k.a. open browser or {@link #sendLogToDeveloper(Context, Global, Exception)}).
	 * 
	 * <p>Additional depending on {@link UserException#isUnexpectedException} it may offer user to
	 * send an email to developer with all the information related to the error.
	 * @param global provides the current profile for the log sent to the developer.
	 */
	public static void showUserException (final Context ctx, final Global global, final UserException e) {
		// The exception is logged twice, through Out and through the standard stack trace print,
		// before the dialog is built.
		Out.ex(e);
		e.printStackTrace();
		
		AlertDialog alert = ThemeUtil.createAlertDialog(ctx);
			
		alert.setMessage(e.getMessage());
		alert.setIconAttribute(android.R.attr.alertDialogIcon);
		alert.setTitle( R.string.error_dialog_title );
		
		Out.d("showUserException msg=" + e.getMessage() + " getResourceIdForLink=" + e.getResourceIdForLink() + ".");
		
		// An unexpected exception gets the send-log button and never the web link, even when it
		// carries a link resource id.
		if ( e.isUnexpectedException ) {
			alert.setButton(DialogInterface.BUTTON_POSITIVE
					, ctx.getResources().getString( R.string.global_dialog_send_log_to_developer )
					, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The wrapped exception is passed on so the mailed log can include its stack
					// trace; sendLogToDeveloper also accepts null here.
					sendLogToDeveloper(ctx, global, e.getException());
				}
			});
		} else if (e.getResourceIdForLink() > 0) {
			// A link id of zero or less means there is no help page, and the dialog then shows
			// only Cancel.
			final String dialogGotoWeb = ctx.getResources().getString(R.string.dialog_go_to_web);
			
			String urlToGoTemp = ctx.getResources().getString( e.getResourceIdForLink() );
			if ( ! urlToGoTemp.startsWith("market://")) {
				if ( e.getResourceIdForLink() == R.string.error_url_database_file_does_not_exist ) {					
					// The missing-database case points to a page path on the official site: the
					// base URL, a slash, then the resource text.
					urlToGoTemp = ctx.getResources().getString( R.string.url_official_to_dex_adrianvintu_com ) + "/" + ctx.getResources().getString( R.string.error_url_database_file_does_not_exist );
				} else {
					// All other links become an anchor on the help page; for example, a resource
					// text of wordlist-io yields the help base URL followed by #wordlist-io.
					urlToGoTemp = ctx.getResources().getString( R.string.base_dex_url_for_help ) + "#" + ctx.getResources().getString( e.getResourceIdForLink() );
				}
			}
			// Copied into a final local because urlToGoTemp is reassigned, and the anonymous
			// listener can only capture a variable that is never reassigned.
			final String urlToGo = urlToGoTemp;
			
			alert.setButton(DialogInterface.BUTTON_POSITIVE		
					, dialogGotoWeb, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ctx.startActivity( Intents.getBrowsable(urlToGo) );							
				}
			});
		}
		
		// Cancel button
		alert.setButton(DialogInterface.BUTTON_NEGATIVE
				, ctx.getResources().getString( R.string.dialog_cancel )
				, (DialogInterface.OnClickListener) null);
		
		// Cancel is set on every path, so the dialog always has at least one button.
		alert.show();
	}
	
	// --- private helper methods
	
	private static void add(String s) {
		// Joins fragments with a single space and skips the space before the first one; for
		// example, add("A") then add("B") gives "A B". Because most builders format the result
		// with MessageFormat, apostrophes and braces in the added resource text act as format
		// syntax.
		if ( sb.length() > 0 ) {
			sb.append(" ");
		}
		sb.append(s);
	}

	private static void resetSb() {
		// Clears the content but keeps the allocated capacity for the next message.
		sb.setLength(0);
	}	
}
