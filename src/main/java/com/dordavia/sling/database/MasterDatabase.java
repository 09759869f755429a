/*
 * Keeps one shared SQLite connection for the app. On first use it copies a prebuilt database from
 * the assets into the app data's databases directory if no openable copy is there, then opens it
 * through an SQLiteOpenHelper that creates missing tables or runs per-version migrations. The
 * eager static instance runs init while the class loads, so UtterApp's application context and
 * data path must already be set before anything touches this class. The insert, replace, update,
 * delete and query wrappers turn exceptions into -1 or a null cursor, while rawQuery and the
 * transaction methods let them propagate. Each beginTransaction is meant to be closed by
 * finishTransaction.
 */
package com.dordavia.sling.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.common.framework.logging.Logger;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.bd.R;
import com.dordavia.sling.dao.PlanSync;
import com.dordavia.sling.dao.ProductTables;
import com.dordavia.sling.dao.SettingsStore;
import com.dordavia.sling.dao.UserDao;
import com.dordavia.sling.dao.UserReportsDao;
import com.dordavia.sling.dao.UserTables;
import com.dordavia.sling.livechat.LoginController;
import com.dordavia.sling.livechat.PlanRepository;
import com.dordavia.sling.util.BotPaths;
import com.dordavia.sling.util.FileUtils;
import com.dordavia.sling.util.MainThreadHandler;
import com.dordavia.sling.util.StoragePaths;
import com.dordavia.sling.util.UiUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class MasterDatabase {

    /**
     * Set by init before ensureDatabase runs, because copyDatabaseFromAssets reads the assets
     * through it.
     */
    private Context context;

    /**
     * Helper bound to the file name conversity.db; openDatabase dereferences it, so it must be
     * built before openDatabase is called, as init does.
     */
    private DatabaseHelper helper;

    /**
     * Writable connection from the helper. It stays null when init fails; the wrappers that go
     * through getDatabase then catch the NullPointerException and return -1 or null, while
     * rawQuery and the transaction methods throw it.
     */
    private SQLiteDatabase database;
    /**
     * Read once at class load and passed to the helper; when it is higher than the version stored
     * in the file, opening runs onUpgrade.
     */
    private static final int version = UtterApp.getDbVersion();

    /**
     * Where the assets copy is written; the helper opens by bare name, so the copy is only used
     * when this path is the directory the context uses for its databases.
     */
    private static final String databasesDir = UtterApp.appDataPath + File.separator
            + "databases" + File.separator;


    /**
     * Created during class initialization, so the constructor and any migration it triggers run on
     * whichever thread first touches this class.
     */
    private static final MasterDatabase instance = new MasterDatabase();

    /**
     * Simple constructor to prevent instantiation.
     */
    private MasterDatabase()
    {
        init(UtterApp.appContext);
    }

    // Singleton method
    public static MasterDatabase getInstance()
    {
        return instance;
    }

    /**
     * Order matters: the assets copy must be in place before the helper opens the file, otherwise
     * the helper would create an empty file and onCreate would build empty tables. SQLException
     * and Exception are only logged, leaving helper or database null.
     */
    private void init(Context context)
    {
        this.context = context;

        try
        {
            ensureDatabase();
            this.helper = new DatabaseHelper(this.context, "conversity.db");
            openDatabase();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            Logger.log(android.util.Log.ERROR, "MasterDatabase", "SQLException in initializing DB : " + e.getMessage());
        }
        catch (Exception e)
        {
            Logger.log(android.util.Log.ERROR, "MasterDatabase", "Exception in initializing DB : " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Copies database from assets/ if it isn't there yet
    public void ensureDatabase() {

            // databaseExists treats the file as present only if SQLite can open it read-only, so a
            // missing file, a directory at that path or a file that fails to open leads to a fresh
            // copy.
            boolean dbExist = databaseExists();

            if (!dbExist) {
                try {
                    copyDatabaseFromAssets();
                } catch (IOException e) {
                    Logger.log(android.util.Log.ERROR, "MasterDatabase", "Exception in checkdb : " + e.getMessage());
                    // Error is not an Exception, so init's catch blocks don't catch it; a failed
                    // copy makes the singleton's construction, and so class initialization, fail.
                    throw new Error("Error copying database");
                }
            }

    }

    private boolean databaseExists()
    {
        SQLiteDatabase checkDB = null;

        try
        {
            String path = databasesDir+"conversity.db";
            File databaseFile = new File(path);

            if (databaseFile.exists() && !databaseFile.isDirectory())
            {
                // Opened only to prove the file is an openable database; nothing is read and it is
                // closed right after.
                checkDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            }
        }
        catch (SQLiteException e)
        {
            // Only SQLiteException is caught here; any other exception from the open propagates to
            // ensureDatabase and init.
            Logger.log(android.util.Log.ERROR, "MasterDatabase", "database does't exist yet. : ");
        }

        if (checkDB != null)
        {
            checkDB.close();
        }
        // True exactly when the read-only open succeeded.
        return checkDB != null ? true : false;
    }

    // Copies database from assets/
    private void copyDatabaseFromAssets() throws IOException
    {
        // The asset name goes through UiUtils.resolveLocalizedAsset, so the chosen asset may vary,
        // but it is always written under the fixed name conversity.db.
        InputStream in = context.getAssets().open(UiUtils.resolveLocalizedAsset("conversity.db"));

        String path = databasesDir+"conversity.db";
        File databaseFile = new File(path);
        if (!databaseFile.exists()){
            // Creates the databases directory and its parents on first run; when the file already
            // exists, as when it failed to open, FileOutputStream below truncates and overwrites
            // it.
            databaseFile.getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(path);

        try
        {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of stream; a 2500-byte asset
            // is written as 1024, 1024 and 452 bytes.
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            out.flush();
        }
        finally
        {
            // Closing in finally releases both streams even when a read or write throws; the
            // IOException still reaches ensureDatabase.
            out.close();
            in.close();
        }
    }

    /*
     * Opens database for reading and writing
     */
    public void openDatabase()
    {
        // The helper runs onCreate or onUpgrade inside this call when the stored version is 0 or
        // lower than version. If the copied asset's stored version is 0, onCreate runs over it and
        // the IF NOT EXISTS clauses keep its tables and rows.
        this.database = this.helper.getWritableDatabase();
        Logger.log(android.util.Log.INFO, "MasterDatabase", "Version" + this.database.getVersion());


    }

    /**
     * Must be paired with finishTransaction on the same thread; nesting follows SQLiteDatabase
     * rules.
     */
    public void beginTransaction()
    {
        this.database.beginTransaction();
    }

    /**
     * Every call marks the transaction successful, so the work since beginTransaction commits
     * unless a nested transaction inside it ended without being marked successful.
     */
    public void finishTransaction()
    {
        try
        {
            this.database.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // In finally so the transaction and its lock are released even if
            // setTransactionSuccessful throws, for example when it was already marked.
            this.database.endTransaction();
        }
    }

    /**
     * Null when init failed, so callers get a NullPointerException on first use.
     */
    public SQLiteDatabase getDatabase()
    {
        return database;
    }

    // Hook called after each database operation; currently does nothing
    public void afterOperation()
    {
    }

    /**
     * Used by the version 5 upgrade step: makes sure downloaded_bot_package exists and adds two
     * catalogue columns. addColumn logs and ignores the duplicate-column error when onCreate
     * already made them. Then moves each entry of the old scripts folder into the directory
     * BotPaths returns.
     */
    private static void createTables(SQLiteDatabase db)
    {

        db.execSQL("CREATE TABLE IF NOT EXISTS downloaded_bot_package ( _id integer primary key autoincrement  , downloadID INTEGER  DEFAULT -1 , packageName TEXT  , downloadState TEXT  , reDownloadRequired INTEGER  , fileType INTEGER );");

        addColumn(db, "catalogue", "isAutoBotDownload", " INTEGER ", "0");
        addColumn(db, "catalogue", "isBotsFetchListRequired", " INTEGER ", "0");

        String oldScriptsFolderPath = StoragePaths.getAppFolderPath() + File.separator + "scripts";
        File oldScriptsFolder = new File(oldScriptsFolderPath);
        String scriptsFolderPath = BotPaths.getScriptsDirectory();
        // The target folder is created first because renameTo fails when the destination's parent
        // is missing.
        new File(scriptsFolderPath).mkdirs();
        if (oldScriptsFolder.exists() && oldScriptsFolder.isDirectory()) {
            // Each entry, file or subfolder, is renamed by name into the new folder; renameTo's
            // result is ignored, so an entry that can't be moved stays in the old folder.
            for (File file : oldScriptsFolder.listFiles()) {
                String newFilePath = BotPaths.getScriptPath(file.getName());
                File oldFile = new File(oldScriptsFolderPath + File.separator + file.getName());
                File newFile = new File(newFilePath);

                oldFile.renameTo(newFile);
            }
        }
    }

    /**
     * Returns the new rowid, or -1 when SQLiteDatabase.insert reports failure or any exception is
     * caught. null is passed instead of nullColumnHack, so an empty ContentValues gives -1.
     */
    public long insert(String table, String nullColumnHack, ContentValues values)
    {
        long rowID = -1;
        try
        {
            rowID = getDatabase().insert(table, null, values);
            afterOperation();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            afterOperation();
        }
        return rowID;
    }

    /**
     * Deletes any row that conflicts on a unique key and inserts the new one, returning its rowid
     * or -1. Replacing into user_catalogue with an existing userName and catalogueId pair swaps
     * that row instead of adding a second.
     */
    public long replace(String table, String nullColumnHack,
                                ContentValues values)
    {
        long rowID = -1;
        try
        {
            rowID = getDatabase().replace(table, null, values);
            afterOperation();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            afterOperation();
        }
        return rowID;
    }

    /**
     * The whereClause runs with no bind arguments, so any values must already be written into the
     * string. Returns rows changed, or -1 on exception. nullColumnHack is not passed on.
     */
    public long update(final String tableName,final String nullColumnHack,
                               ContentValues values, final String whereClause)
    {
        long numRowsUpdated = -1;
        try
        {
            numRowsUpdated = getDatabase().update(tableName, values, whereClause, null);
            afterOperation();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            afterOperation();
        }
        return numRowsUpdated;
    }

    /**
     * Returns the number of rows deleted, or -1 on exception; a null wherecause deletes every row
     * in the table.
     */
    public long delete(String tablename, String wherecause, String[] whereargs)
    {
        long numRowsDeleted = -1;
        try
        {
            numRowsDeleted = getDatabase().delete(tablename, wherecause, whereargs);
            afterOperation();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            afterOperation();
        }
        return numRowsDeleted;
    }

    /**
     * Returns null on exception. Otherwise the cursor comes back open, and the caller owns it and
     * must close it.
     */
    public Cursor query(boolean distinct, String table, String[] columns,
                                String selection, String[] selectionArgs, String groupBy,
                                String having, String orderBy, String limit)
    {
        Cursor c = null;
        try
        {
            c = getDatabase().query(distinct, table, columns, selection,
                    selectionArgs, groupBy, having, orderBy, limit);
            afterOperation();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            afterOperation();
        }
        return c;
    }

    /**
     * Same as update but with bind arguments: whereClause "planId = ?" with whereArgs {"3"}
     * changes only rows whose planId is 3. Returns the count, or -1 on exception.
     */
    public long updateRows(String table, ContentValues values,
                                  String whereClause, String[] whereArgs)
    {
        int numRowsUpdated = -1;
        try
        {
            numRowsUpdated = getDatabase().update(table, values, whereClause, whereArgs);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            afterOperation();
        }
        return numRowsUpdated;
    }

    /**
     * Reads the field directly and catches nothing, so SQL errors and a null database throw to the
     * caller, who must close the returned cursor.
     */
    public Cursor rawQuery(String statement, String[] selectionArgs)
    {
        Cursor cursor = database.rawQuery(statement, selectionArgs);
        return cursor;
    }
    /**
     * Reports failure as false instead of throwing. execSQL returns no rows, so this suits only
     * statements whose result isn't needed.
     */
    public boolean execSql(String sql) {
        boolean result = true;
        try {
            getDatabase().execSQL(sql);
        } catch (Exception e) {
            Logger.log(android.util.Log.ERROR, "MasterDatabase", "MasterDatabase.execQuery :" + e.getMessage());
            result = false;
        }
        return result;
    }

    /**
     * Lets a schema step run again without harm: when the column already exists, SQLite's error is
     * logged and ignored, so onUpgrade can call it after onCreate has already made the column.
     */
    private static void addColumn(SQLiteDatabase db, String tableName, String columnName,
                                  String columnType, String defaultValue)
    {
        try
        {
            // addColumn(db, "plan", "sortKey", " INTEGER ", "0") builds "ALTER TABLE plan ADD
            // COLUMN sortKey  INTEGER  DEFAULT '0'". The default is always quoted as a text
            // literal, and "" gives DEFAULT ''.
            String sql = "ALTER TABLE " + tableName + " ADD COLUMN " +
                    columnName + " " + columnType + " DEFAULT " +
                    ((defaultValue != null) ? ("'" + defaultValue + "'") : defaultValue);
            db.execSQL(sql);
        }
        catch (Exception e)
        {
            Logger.log(android.util.Log.ERROR, "MasterDatabase", "Exception while altering table"
                            + " : "
                            + tableName
                            + " : "
                            + e.getMessage()
            );
        }
    }

    /**
     * @return number of SQL commands that were performed in this SQL script.
     * @throws java.io.IOException
     */
    private static int runSqlScript(SQLiteDatabase database, int resourceid) throws IOException {
        // Runs a raw resource as one statement per line, since each execSQL call executes a single
        // statement, and counts the lines run. An error on a line stops the script with earlier
        // lines already applied.
        int cmdCount = 0;
        InputStream is = UtterApp.appContext.getResources().openRawResource(resourceid);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        try {
            while (reader.ready()) {
                String sql = reader.readLine();
                database.execSQL(sql);
                cmdCount++;
            }
        } finally {
            reader.close();
        }
        return cmdCount;
    }

    /**
     * Opens conversity.db at the static version; SQLiteOpenHelper decides on its own whether to
     * call onCreate or onUpgrade.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context, String dbName)
        {
            super(context, dbName, null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Every table uses IF NOT EXISTS, so this can run on a new file, over the copied asset
            // database, and again at the start of each upgrade without touching existing tables or
            // rows.
            Logger.log(android.util.Log.DEBUG, "MasterDatabase", "DatabaseHelper.onCreate");

            db.execSQL("CREATE TABLE IF NOT EXISTS setting ( settings_key TEXT  PRIMARY KEY  , settings_value TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS connectivity_log ( _id integer primary key autoincrement  , ts INTEGER  , conn_medium INTEGER  , conn_type INTEGER  , conn_status INTEGER );");
            db.execSQL("CREATE TABLE IF NOT EXISTS user_reports ( userName TEXT  , sessionId long  , sessionType INTEGER  , reportTS long  , topicId INTEGER  , rightCount INTEGER  DEFAULT 0 , wrongCount INTEGER  DEFAULT 0 , rightCountNormalized REAL  DEFAULT 0 ,  UNIQUE  (userName , sessionId));");
            db.execSQL("CREATE TABLE IF NOT EXISTS bot_chat_conversation ( _uniqueRowId integer primary key autoincrement  , id INTEGER  , text INTEGER  , bubbleFrom TEXT  , fileId TEXT  , sessionId INTEGER  , timeStamp TEXT  , responseType INTEGER  , score INTEGER  , mediaUrl TEXT  , nextBubbleId INTEGER  , nextFileName TEXT  , answerType INTEGER  , isEntryPointForNewBot INTEGER  , isEntryPointForNewTest INTEGER  , audioDownloadState INTEGER  , tag TEXT  , thumbnail TEXT  , youtubeID TEXT );");

            db.execSQL("CREATE TABLE IF NOT EXISTS user_bot_script ( _id integer primary key autoincrement  , sessionId INTEGER  , userName TEXT  , scriptName TEXT  , topicId INTEGER  , progressStatus INTEGER  , botStartedTimeStamp INTEGER  , botCompletionTimeStamp INTEGER  , resetsCount INTEGER  , resumableBubbles TEXT  , filesDownloaded TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS bot_script_scores ( _id integer primary key autoincrement  , sessionId INTEGER  , score INTEGER  , correctAnswersCount INTEGER  , wrongAnswersCount INTEGER  , testSpecificScore INTEGER  , isTestOngoing INTEGER  , isTestSpecificScoringOn INTEGER  , maxTestCount INTEGER  , testCount INTEGER  , scoreBasedNextBubblesId TEXT );");

            db.execSQL("CREATE TABLE IF NOT EXISTS downloaded_media ( _id integer primary key autoincrement  , downloadID INTEGER  , fileName TEXT  , mediaPath TEXT  , mediaType INTEGER  , mediaDownloadState INTEGER );");

            // Already includes the columns later upgrade steps add with addColumn, so new installs
            // and upgraded ones end with the same catalogue columns.
            db.execSQL("CREATE TABLE IF NOT EXISTS catalogue ( catalogueId INTEGER  PRIMARY KEY  , catalogueName TEXT  , catalogueDescription TEXT  , isPremiumCatalogue INTEGER  , isCoupon INTEGER  , imageURL TEXT  , thumbnailURL TEXT  , logoURL TEXT  , categoryViewId INTEGER  , isAllPaid INTEGER  , isCatalogueSubscription INTEGER  , sortKey INTEGER  DEFAULT 0 , isAutoBotDownload INTEGER  DEFAULT 0 , isBotsFetchListRequired INTEGER  DEFAULT 0 , unlockExpertBotCount INTEGER  DEFAULT 1);");

            // ON DELETE CASCADE takes effect only when the connection has foreign key enforcement
            // on, which SQLite leaves off by default.
            db.execSQL("CREATE TABLE IF NOT EXISTS category ( categoryId INTEGER  PRIMARY KEY  , categoryName TEXT  , categoryDescription TEXT  , catalogueId INTEGER  , sortKey INTEGER  DEFAULT 0 ,  FOREIGN KEY (catalogueId) REFERENCES catalogue(catalogueId) ON DELETE CASCADE );");

            db.execSQL("CREATE TABLE IF NOT EXISTS product ( productId INTEGER  PRIMARY KEY  , productName TEXT  , productOverview TEXT  , imageURL TEXT  , thumbnailURL TEXT  , logoURL TEXT  , isCertified INTEGER  , isNew INTEGER  , isOneTapItem INTEGER  , categoryId INTEGER  , productTopicCount INTEGER  , sortKey INTEGER  DEFAULT 0 , productStatus INTEGER  ,  FOREIGN KEY (categoryId) REFERENCES category(categoryId) ON DELETE CASCADE );");

            db.execSQL("CREATE TABLE IF NOT EXISTS chapter ( chapterId INTEGER  , productId INTEGER  , chapterName TEXT  , sortKey INTEGER  DEFAULT 0 ,  PRIMARY KEY (chapterId , productId) ,  FOREIGN KEY (productId) REFERENCES product(productId) ON DELETE CASCADE );");

            db.execSQL("CREATE TABLE IF NOT EXISTS topic ( trendId INTEGER  PRIMARY KEY  , botFileName TEXT  , isLockedTrend INTEGER  , isLearnBot INTEGER  , isTestBot INTEGER  , isSeparator INTEGER  , topic TEXT  , chapterId INTEGER  , sortKey INTEGER  DEFAULT 0 , isExpertEnabled INTEGER  DEFAULT 1 ,  FOREIGN KEY (chapterId) REFERENCES chapter(chapterId) ON DELETE CASCADE );");

            db.execSQL("CREATE TABLE IF NOT EXISTS user_catalogue ( userName TEXT  , catalogueId INTEGER  , isCatalogueLocked INTEGER  DEFAULT 1 ,  UNIQUE  (userName , catalogueId) );");

            db.execSQL("CREATE TABLE IF NOT EXISTS plan ( planId INTEGER  PRIMARY KEY  , planName TEXT  , planDescription TEXT  , planValidity INTEGER  , planAmount REAL  , noOfLiveSessions INTEGER  , planTypeId INTEGER  , skuId TEXT  , promotionalPlanAmount REAL  , noOfBotSessions INTEGER  , fortumoConfigId INTEGER  , offer TEXT  , summary TEXT  , sortKey INTEGER  DEFAULT 0);");

            db.execSQL("CREATE TABLE IF NOT EXISTS user_plan_subscription  ( userName TEXT  NOT NULL  , planId INTEGER  NOT NULL  , subscriptionStartTs long  , subscriptionExipryTs long  , completedLiveSessionCount INTEGER  , userPlanSubscriptionStatus INTEGER  , catalogueId INTEGER  , categoryId INTEGER  , productId INTEGER  , completedBotSessionCount INTEGER  , isSubscription INTEGER  DEFAULT 0 , planTypeId INTEGER  ,  UNIQUE  (userName , productId , planId));");

            db.execSQL("CREATE TABLE IF NOT EXISTS product_plan_mapping ( planId INTEGER  , productId INTEGER  , isAvailable INTEGER  DEFAULT 0 ,  UNIQUE  (productId , planId));");

            db.execSQL("CREATE TABLE IF NOT EXISTS user_prefs ( name TEXT  NOT NULL  UNIQUE  , isFreeSessionsInfoSeen INTEGER  , catalogueDataTS long  DEFAULT 0 , translationLanguagePos INTEGER  DEFAULT -1 , translationLanguageCode TEXT  , isDefaultTranslationLanguageSet INTEGER  , isUserCatalogueSubscription INTEGER  , isExpertChatEnabled INTEGER  , isUtterLiveChatEnabled INTEGER  DEFAULT 0 , isPaidUser INTEGER  DEFAULT 0 , isPaidUserEver INTEGER  DEFAULT 0 , isUtterNotificationsEnabled INTEGER  DEFAULT 0 , showShareDialog INTEGER  DEFAULT 0 , postPaymentBotCount INTEGER  DEFAULT 0 , isShareDialogEnabled INTEGER  DEFAULT 0 );");

            db.execSQL("CREATE TABLE IF NOT EXISTS device_progress_tracker_response ( userName TEXT  , topicId INTEGER  , progressStatus INTEGER  , topicCount INTEGER  , catalogueId INTEGER  , categoryId INTEGER  , productId INTEGER  , sessionId long  ,  UNIQUE (userName , topicId , catalogueId , categoryId , productId));");

            db.execSQL("CREATE TABLE IF NOT EXISTS payment_history  ( userName TEXT  , planId INTEGER  , paymentMethodId INTEGER  , transactionId TEXT  , amount REAL  , currencyCode TEXT  , orderId TEXT  NOT NULL  UNIQUE  , paymentMode TEXT  , paymentTS long  , paymentStatus TEXT  , paymentStatusCode INTEGER  , slingTxnId TEXT  , catalogueId INTEGER  , categoryId INTEGER  , productId INTEGER );");

            db.execSQL("CREATE TABLE IF NOT EXISTS country ( isoCode char(2)  PRIMARY KEY  NOT NULL  , name TEXT  NOT NULL  , callingCode TEXT  NOT NULL  , mobileNumberFormat TEXT  , currencySymbol TEXT  NOT NULL );");

            db.execSQL("CREATE TABLE IF NOT EXISTS downloaded_bot_scripts ( _id integer primary key autoincrement  , downloadID INTEGER  , scriptName TEXT  , downloadState TEXT  , reDownloadRequired INTEGER );");

            db.execSQL("CREATE TABLE IF NOT EXISTS language_code ( _id integer primary key autoincrement  , languageCode TEXT  , language TEXT  , isoCode TEXT );");

            db.execSQL("CREATE TABLE IF NOT EXISTS fortumo_config ( fortumoConfigId INTEGER  PRIMARY KEY  , serviceId TEXT  , appSecret TEXT  , productName TEXT );");

            db.execSQL("CREATE TABLE IF NOT EXISTS user_product_progress ( userName TEXT  , productId INTEGER  , categoryId INTEGER  , catalogueId INTEGER  , progress INTEGER  , timeStamp long  DEFAULT 0 ,  UNIQUE  (userName , productId , categoryId , catalogueId));");

            // createTables also creates this table for the version 5 step; IF NOT EXISTS makes
            // whichever runs second do nothing.
            db.execSQL("CREATE TABLE IF NOT EXISTS downloaded_bot_package ( _id integer primary key autoincrement  , downloadID INTEGER  DEFAULT -1 , packageName TEXT  , downloadState TEXT  , reDownloadRequired INTEGER  , fileType INTEGER );");
            //We insert data at the time of OnCreate only
            try {
                // Country rows come from a raw resource, one statement per line. onUpgrade calls
                // onCreate, so this script also runs on upgrades. Any exception is only logged, so
                // table creation still counts as done.
                int countriesInserted = runSqlScript(db, R.raw.table_country_insert_queries);
                Logger.log(android.util.Log.DEBUG, "MasterDatabase", "Number of countries inserted : " + countriesInserted);
            } catch (IOException e) {
                e.printStackTrace();
            }catch (Exception e){
                Logger.log(android.util.Log.ERROR, "MasterDatabase", "DatabaseHelper"
                        + ":onCreate"
                        + " : Error:"
                        + e.getMessage()
                );
            }
        }

        /**
         * Runs onCreate first so every table exists, then applies each version step from
         * oldVersion + 1 to newVersion in order; versions without a case do nothing. Upgrading
         * from 3 to 14 runs steps 4, 5 and 14, and from 13 to 14 only step 14.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Logger.log(android.util.Log.DEBUG, "MasterDatabase", "DatabaseHelper.onUpgrade");
            onCreate(db);

            for (int i = oldVersion + 1; i <= newVersion; i++)
            {
                switch (i)
                {
                    case 2:
                        Logger.log(android.util.Log.DEBUG, "MasterDatabase", "upgrading to S_A_R_0_0_0_3");
                        // Step 2 is delegated entirely to SettingsStore.
                        SettingsStore.migrateSettingsTable(db);
                        break;
                    case 4:
                        Logger.log(android.util.Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_0_0_0_5");
                        // Adds the column for databases whose topic table predates it; where
                        // onCreate just created it, addColumn's error is ignored.
                        addColumn(db, "topic", "isExpertEnabled", " INTEGER ", "1");
                        UserDao.migrateUserTable(db);
                        try {
                            // The folder rename and log moves use external storage; any exception
                            // is only logged, so the schema steps after it still run.
                            File slingDir = new File(Environment.getExternalStorageDirectory().toString() + File.separator
                                    + "Sling App");
                            String oldLogsDir = StoragePaths.getAppFolderPath();

                            FileUtils.prepareDirectory(oldLogsDir);
                            FileUtils.renameDirectory(slingDir.toString(), "Utter");
                            File logsDir = new File(StoragePaths.getAppFolderPath());
                            if (logsDir.isDirectory()) {
                                String[] logs = logsDir.list();
                                // Moves each file in the app folder whose name contains
                                // "_Logs.txt" into a "Logs" folder.
                                if (logs.length > 0) {
                                    String[] filenames = logsDir.list();
                                    for (int curr = 0; curr < filenames.length; curr++) {
                                        String fileName = filenames[curr];
                                        if (fileName.contains("_Logs.txt")) {
                                            FileUtils.moveFileToFolder(StoragePaths.getAppFolderPath() + File.separator + fileName, "Logs");
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.log(android.util.Log.ERROR, "MasterDatabase", "upgrading to U_A_R_0_0_0_5 : File structure migration failed");
                        }
                        // Sign-out is posted to the main thread's queue with a 100 ms delay, so it
                        // runs outside this upgrade call and not inside the database open still in
                        // progress.
                        new MainThreadHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    LoginController.getInstance().signOut();
                                } catch (Exception e) {
                                    Logger.log(android.util.Log.ERROR, "MasterDatabase", "migrate For"
                                            + " "
                                            + "U_A_R_0_0_0_5" + " : Error:"
                                            + e.getMessage()
                                    );
                                }
                            }
                        }, 100);
                        break;
                    case 5:
                        Logger.log(android.util.Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_0_0_0_6");
                        // Step 5 runs createTables, then lets UserReportsDao migrate its table.
                        createTables(db);
                        UserReportsDao.migrateForUserReports(db);
                        break;
                    case 14:
                        Logger.log(android.util.Log.DEBUG, "MasterDatabase", "upgrading to U_A_R_0_0_0_16");
                        // Adds the columns onCreate already declares, so older databases end with
                        // the same shape; existing ones are skipped by addColumn.
                        addColumn(db, "user_product_progress", "timeStamp", " long ", "0");
                        addColumn(db, "catalogue", "unlockExpertBotCount", " INTEGER ", "1");
                        addColumn(db, "user_prefs", "isUtterLiveChatEnabled", " INTEGER ", "0");
                        addColumn(db, "user_prefs", "isPaidUser", " INTEGER ", "0");
                        addColumn(db, "user_prefs", "isPaidUserEver", " INTEGER ", "0");
                        addColumn(db, "user_prefs", "isUtterNotificationsEnabled", " INTEGER ", "0");
                        addColumn(db, "user_prefs", "showShareDialog", " INTEGER ", "0");
                        addColumn(db, "user_prefs", "postPaymentBotCount", " INTEGER ", "0");
                        addColumn(db, "user_prefs", "isShareDialogEnabled", " INTEGER ", "0");

                        // Product and user tables are migrated by their own classes before the
                        // subscription table is rebuilt.
                        ProductTables.migrate(db);
                        UserTables.migrate(db);

                        // Recreate the plan subscription table with the current schema
                        dropTable("user_plan_subscription ", db);

                        // Dropping and recreating discards every existing row in
                        // user_plan_subscription; the delayed job below syncs and refreshes plans
                        // afterwards.
                        db.execSQL("CREATE TABLE IF NOT EXISTS user_plan_subscription  ( userName TEXT  NOT NULL  , planId INTEGER  NOT NULL  , subscriptionStartTs long  , subscriptionExipryTs long  , completedLiveSessionCount INTEGER  , userPlanSubscriptionStatus INTEGER  , catalogueId INTEGER  , categoryId INTEGER  , productId INTEGER  , completedBotSessionCount INTEGER  , isSubscription INTEGER  DEFAULT 0 , planTypeId INTEGER  ,  UNIQUE  (userName , productId , planId));");

                        // An empty default gives DEFAULT '' for the summary column.
                        addColumn(db, "plan", "summary", " TEXT ", "");
                        addColumn(db, "plan", "sortKey", " INTEGER ", "0");
                        addColumn(db, "product_plan_mapping", "isAvailable", " INTEGER ", "0");

                        // Plan sync and refresh are posted to the main thread with a 1000 ms
                        // delay, so they run after the upgrade returns; failures are only logged.
                        new MainThreadHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    PlanSync.syncPlans();
                                    PlanRepository.getInstance().refreshPlans(false, true);
                                } catch (Exception e) {
                                    Logger.log(android.util.Log.ERROR, "MasterDatabase", "migrate For"
                                            + " "
                                            + "U_A_R_0_0_0_16" + " : Error:"
                                            + e.getMessage()
                                    );
                                }
                            }
                        }, 1000);
                        break;
                }
            }
        }

        private void dropTable(String tableName, SQLiteDatabase database){
            // The name is concatenated as given; the trailing space in "user_plan_subscription "
            // does not change the SQL.
            database.execSQL("DROP TABLE IF EXISTS "+ tableName);
        }
    }
}
