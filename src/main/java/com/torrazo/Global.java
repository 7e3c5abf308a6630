/*
 * Builds and holds one set of shared app services and data stores for a Context. getNewInstance
 * creates a fresh Global and runs initialize, which builds everything in a fixed order, and most
 * stores are handed this Global so they can reach the others through it. The profile is loaded, or
 * migrated when none is stored, before the other stores are built, so they receive a Global whose
 * profileDto is already set when one exists.
 */
package com.torrazo;

import android.content.Context;

import androidx.annotation.NonNull;

import com.selnerix.Debug;
import com.selnerix.PreferencesHelper;
import com.raltarex.utils.AppId;
import com.torrazo.models.blog_videos.BlogVideosDatabase;
import com.torrazo.models.history.HistoryLocalDatabase;
import com.torrazo.models.history.HistoryServerDatabase;
import com.torrazo.models.index_file.IndexFile;
import com.torrazo.models.message.chat.ChatLocalDatabase;
import com.torrazo.models.message.chat.ChatServerDatabase;
import com.torrazo.models.profile.ProfileDatabase;
import com.torrazo.models.profile.ProfileDto;
import com.torrazo.models.user_scores.ScoreDatabase;
import com.torrazo.models.wordlist.WordlistLocalDatabase;
import com.torrazo.models.wordlist.WordlistServerDatabase;
import com.torrazo.notifications.NotificationDatabase;
import com.torrazo.notifications.NotificationDatabaseFCM;
import com.torrazo.screens.LeaderboardDatabase;
import com.torrazo.tracking.TrackingService;

import java.io.File;

public class Global
{
    public HistoryServerDatabase historyServerDatabase;

    /**
     * Static, so every Global shares it, and each initialize call overwrites it with the Context's
     * private files directory.
     */
    public static File applicationDocumentsDirectory;

    public ProfileDto profileDto;

    public ProfileDatabase profileDatabase;

    public ChatServerDatabase chatServerDatabase;

    public NotificationDatabase notificationDatabase;

    public NotificationDatabaseFCM notificationDatabaseFCM;

    public LeaderboardDatabase leaderboardDatabase;

    public ScoreDatabase scoreDatabase;

    public IndexFile indexFile;

    public WordlistServerDatabase wordlistServerDatabase;

    public TrackingService trackingService;


    public ChatLocalDatabase chatLocalDatabase;

    public HistoryLocalDatabase historyLocalDatabase;

    public WordlistLocalDatabase wordlistLocalDatabase;

    public PreferencesHelper preferencesHelper;

    public BlogVideosDatabase blogVideosDatabase;

    public void initialize(@NonNull Context context, boolean downloadedIsBannedFile, @NonNull String reason)
    {
        Debug.d("Global.initialize " + reason);

        applicationDocumentsDirectory = context.getFilesDir();

        new AppId().setAppId(context);

        preferencesHelper = new PreferencesHelper(context);

        // Built before the profile is read because the migration below needs this instance.
        this.profileDatabase = new ProfileDatabase(this);

        // A static read of the stored profile; when it gives null, the old-account migration is
        // attempted instead.
        this.profileDto = ProfileDatabase.loadFromLocalPreferences(context, false);
        if (this.profileDto == null)
        {
            profileDatabase.tryToMigrateOldVersionAccount(context, false, this);
        }

        this.trackingService = new TrackingService();
        this.trackingService.setup(context);

        // Stores built from this Global are created only after the profile step. Those that take a
        // Context are set up by a separate call right after construction.
        this.chatLocalDatabase = new ChatLocalDatabase(context);
        this.chatServerDatabase = new ChatServerDatabase(this);
        this.notificationDatabase = new NotificationDatabase();
        this.notificationDatabaseFCM = new NotificationDatabaseFCM(this);
        this.notificationDatabaseFCM.setupFCM(context);
        this.scoreDatabase = new ScoreDatabase(this);
        this.scoreDatabase.initialize(context);
        this.wordlistServerDatabase = new WordlistServerDatabase(this);
        this.wordlistLocalDatabase = new WordlistLocalDatabase(this);
        this.wordlistLocalDatabase.initialize(context);
        this.historyServerDatabase = new HistoryServerDatabase(this);
        this.historyLocalDatabase = new HistoryLocalDatabase(this);
        this.historyLocalDatabase.initialize(context);
        this.leaderboardDatabase = new LeaderboardDatabase();
        this.blogVideosDatabase = new BlogVideosDatabase(this);
        this.blogVideosDatabase.initialize(context);
        // Built last, after every other store already exists on this Global.
        this.indexFile = new IndexFile(this);
    }

    public static Global getNewInstance(@NonNull Context context, boolean downloadedIsBannedFile, @NonNull String reason)
    {
        // Always a new object rather than a reset, so code that still holds an older Global keeps
        // that one's stores.
        Global instance = new Global();
        instance.initialize(context, downloadedIsBannedFile, reason);
        return instance;
    }
}
