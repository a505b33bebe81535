package com.dalvato.sync.client.launcher;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.TDbUtils;
import com.dalvato.sync.client.provider.Sync;

/**
 * The states corresponding to Share or device accounts.
 * Device accounts are in fact Android user accounts.
 */

public class TVoxSyncAccount implements Parcelable
{
    /**
     * States that define the type of accounts.
     */
    public static final int TYPE_VOXSYNC_ACCOUNT = 0;
    /**
     * These values are what the "type" column holds and what the type=? selections below match
     * against. A fresh object has Type 0, which is TYPE_VOXSYNC_ACCOUNT.
     */
    public static final int TYPE_ANDROID_ACCOUNT = 1;

    /**
     * Define the name for log information.
     */
    private static final String TAG = "TVoxSyncAccount - ";

    /** Keep the unique identifier of the record in the database. */
    public long Id;
    /** Label of the account. */
    public String Label;
    /** Login or username. */
    public String Username;
    /** Password. */
    public String Password;
    /** The url address of the share server. */
    public String SyncServerUrl;
    /** The wifi url address of the share server. */
    public String SyncServerUrlWifi;
    /** The url address of the share OCC. */
    public String SyncOccUrl;
    /** The wifi url address of the share OCC. */
    public String SyncOccWifiUrl;
    /** The database of the account. */
    public String Database;
    /** The MSISDN (phone number) of the account owner. */
    public String Msisdn;
    /** Is this account the default one? */
    public boolean Default;
    /** Allow updates while roaming */
    public boolean SyncWhileRoaming;
    /** Allow wifi based updates */
    public boolean SyncWhileWifi;
    /** Activate or not the auto sync */
    public boolean AutoSync;
    /** Identifier of the icon used for the list. */
    public int IconId;
    /** Type of the account. */
    public int Type;
    /** Additional information. */
    public int iParam;

    /**
     * Intent param.
     */
    public static final String INTENT_PARAM = "syncAccount";

    /**
     * Implementation required by Parcelable.
     */
    public int describeContents()
    {
        // No file descriptors are written to the parcel, so no content flags are reported.
        return 0;
    }

    /**
     * Constructor with some less params.
     */
    public TVoxSyncAccount( String a_Login,
            String a_Password,
            String a_SyncServerUrl,
            String a_SyncServerUrlWifi,
            String a_SyncOccUrl,
            String a_SyncOccWifiUrl,
            String a_Database,
            boolean a_SyncWhileRoaming,
            boolean a_SyncWhileWifi,
            boolean a_AutoSync )
    {
        // Msisdn is left null.
        this( a_Login, a_Password, a_SyncServerUrl, a_SyncServerUrlWifi, a_SyncOccUrl, a_SyncOccWifiUrl, a_Database, null, a_SyncWhileRoaming, a_SyncWhileWifi, a_AutoSync );
    }

    /**
     * Simple constructor.
     */
    public TVoxSyncAccount( String a_Login,
            String a_Password,
            String a_SyncServerUrl,
            String a_SyncServerUrlWifi,
            String a_SynOccUrl,
            String a_SyncOccWifiUrl,
            String a_Database,
            String a_Msisdn,
            boolean a_SyncWhileRoaming,
            boolean a_SyncWhileWifi,
            boolean a_AutoSync )
    {
        Username = a_Login;
        Password = a_Password;
        SyncServerUrl = a_SyncServerUrl;
        SyncServerUrlWifi = a_SyncServerUrlWifi;
        SyncOccUrl = a_SynOccUrl;
        SyncOccWifiUrl = a_SyncOccWifiUrl;
        Database = a_Database;
        Msisdn = a_Msisdn;
        SyncWhileRoaming = a_SyncWhileRoaming;
        SyncWhileWifi = a_SyncWhileWifi;
        AutoSync = a_AutoSync;
        // A new account is marked as default, so create() stores it with selected=1. Id stays 0
        // until create() sets it.
        Default = true;
    }

    /**
     * Default constructor for an empty object.
     */
    public TVoxSyncAccount()
    {
        // All fields keep Java defaults: Id 0, Type 0 (TYPE_VOXSYNC_ACCOUNT), strings null and
        // booleans false.
        super();
    }

    /**
     * Check if an object is correctly setup (has some login and password).
     *
     * @return True if object has a correct login
     * and password.
     */
    public boolean hasLoginAndPassword()
    {
        boolean result = false;
        // Both values must be non-null and non-empty. A value made only of spaces still counts as
        // present.
        if ( ( Username != null && Username.length() != 0 ) && ( Password != null && Password.length() != 0 ) )
        {
            result = true;
        }
        return result;
    }

    /**
     * Delete the registered accounts.
     *
     * @param a_Context The application context.
     */
    public static void deleteAll( Context a_Context )
    {
        deleteAll( a_Context, Sync.Account.CONTENT_URI );
    }

    /**
     * Delete the registered accounts.
     *
     * @param a_Context The application context.
     * @param a_AccountUri The account to delete, by its provider uri.
     */
    public static void deleteAll( Context a_Context, Uri a_AccountUri )
    {
        if ( AppConfig.DEBUG )
        {
            Log.d( "PHONEBACKUP_SRV", TAG + "deleteAll" );
        }
        // With no selection, every row under a_AccountUri is deleted.
        a_Context.getContentResolver().delete( a_AccountUri, null, null );
    }

    /**
     * Delete the accounts of the given type.
     *
     * @param a_Context The application context.
     * @param a_Type Type of the accounts to delete.
     */
    public static void delete( Context a_Context, int a_Type )
    {
        // The type is bound as a string argument to the type=? selection.
        a_Context.getContentResolver().delete( Sync.Account.CONTENT_URI, "type=?", new String[]{String.valueOf( a_Type )} );
    }

    /**
     * checks if at least one account is still in syncing state.
     *
     * @param a_Context The application context.
     * @return True if there's a sync in progress, false otherwise
     */
    public static boolean isSyncing( Context a_Context )
    {
        return isSyncing( a_Context, Sync.Account.CONTENT_URI );
    }

    /**
     * checks if at least one account is still in syncing state.
     *
     * @param a_Context The application context.
     * @param a_AccountUri The account to read, by its provider uri.
     * @return True if there's a sync in progress, false otherwise
     */
    public static boolean isSyncing( Context a_Context, Uri a_AccountUri )
    {
        boolean result = false;
        // Only selected records of type TYPE_VOXSYNC_ACCOUNT are considered. Android accounts are
        // never reported as syncing.
        Cursor cur = a_Context.getContentResolver().query( a_AccountUri,
                new String[]{"syncing"},
                "selected=? AND type=?",
                new String[]{"1", String.valueOf( TYPE_VOXSYNC_ACCOUNT )},
                null );
        if ( cur != null )
        {
            if ( cur.moveToFirst() )
            {
                // Only the first matching row is read. If several VoxSync accounts are selected,
                // the others do not affect the result.
                result = cur.getInt( 0 ) > 0;
                cur.close();
            }
            else
            {
                cur.close();
            }
        }
        // Stays false when the cursor is null or no selected VoxSync account exists.
        return result;
    }

    /**
     * set the default account in syncing state or not.
     *
     * @param a_Context The application context.
     * @param a_Syncing Set the account in syncing sate or not.
     */
    public static void setSyncing( Object a_Context, boolean a_Syncing )
    {
        // a_Context is cast to Context inside, so passing any other object throws
        // ClassCastException.
        setSyncing( a_Context, Sync.Account.CONTENT_URI, a_Syncing );
    }

    /**
     * set the selected account in syncing state or not.
     *
     * @param a_Context The application context.
     * @param a_AccountUri The account to read, by its provider uri.
     * @param a_Syncing Set the account in syncing sate or not.
     */
    public static void setSyncing( Object a_Context, Uri a_AccountUri, boolean a_Syncing )
    {
        // retrieve the id of the selected provider account
        Cursor cur = ( (Context)a_Context ).getContentResolver().query(
                a_AccountUri,
                new String[]{"_id"},
                "selected=? AND type=?",
                new String[]{"1", String.valueOf( TYPE_VOXSYNC_ACCOUNT )},
                null );
        if ( cur != null )
        {
            if ( cur.moveToFirst() )
            {
                // The cursor is closed before the update, since only the id is needed from it.
                long Id = cur.getLong( 0 );
                cur.close();
                // update the record
                ContentValues cvs = new ContentValues();
                // Nothing is written when no selected VoxSync account exists.
                if ( a_Syncing )
                {
                    cvs.put( "syncing", 1 );
                }
                else
                {
                    cvs.put( "syncing", 0 );
                }
                ( (Context)a_Context ).getContentResolver().update(
                        ContentUris.withAppendedId( a_AccountUri, Id ),
                        cvs, null, null );
            }
            else
            {
                cur.close();
            }
        }
    }

    /**
     * Retrieve the default share account information.
     *
     * @param a_Context The application context in
     * order to get access to the provider.
     * @param a_AccountType Type of the account.
     * @return  The default account or null if no default share account.
     */
    public static TVoxSyncAccount getDefault( Object a_Context, int a_AccountType )
    {
        return getDefault( a_Context, Sync.Account.CONTENT_URI, a_AccountType );
    }

    /**
     * Retrieve the default account information.
     *
     * @param a_Context The application context in
     * order to get access to the provider.
     * @param a_AccountUri The account to read, by its provider uri.
     * @param a_AccountType Type of the account.
     *
     * @return The default account or null if no default account.
     */
    public static TVoxSyncAccount getDefault( Object a_Context, Uri a_AccountUri, int a_AccountType )
    {
        TVoxSyncAccount result = null;
        // Passing a null projection returns every column, which lets the optional wifi columns be
        // probed below.
        Cursor cur = ( (Context)a_Context ).getContentResolver().query(
                a_AccountUri,
                null,
                "selected=? AND type=?",
                new String[]{"1", String.valueOf( a_AccountType )},
                null );
        // Returns null when the cursor is null or no record of this type is selected.
        if ( cur != null && cur.moveToFirst() )
        {
            result = new TVoxSyncAccount();
            // retrieve data
            result.Id = cur.getLong( cur.getColumnIndexOrThrow( "_id" ) );
            // These columns are mandatory. getColumnIndexOrThrow throws IllegalArgumentException
            // if the provider does not expose one of them.
            result.Label = cur.getString( cur.getColumnIndexOrThrow( "label" ) );
            result.Username = cur.getString( cur.getColumnIndexOrThrow( "username" ) );
            result.Password = cur.getString( cur.getColumnIndexOrThrow( "password" ) );
            result.Database = cur.getString( cur.getColumnIndexOrThrow( "database" ) );
            result.Msisdn = cur.getString( cur.getColumnIndexOrThrow( "msisdn" ) );
            result.SyncServerUrl = cur.getString( cur.getColumnIndexOrThrow( "server" ) );
            result.SyncOccUrl = cur.getString( cur.getColumnIndexOrThrow( "occ" ) );
            // The wifi columns are optional. getColumnIndex returns -1 when a column is absent,
            // and the matching field then stays null.
            int serverWifi = cur.getColumnIndex( "serverWifi" );
            int occWifi = cur.getColumnIndex( "occWifi" );
            if ( serverWifi != -1 )
            {
                result.SyncServerUrlWifi = cur.getString( serverWifi );
            }
            if ( occWifi != -1 )
            {
                result.SyncOccWifiUrl = cur.getString( occWifi );
            }
            result.IconId = cur.getInt( cur.getColumnIndexOrThrow( "icon" ) );
            result.Type = cur.getInt( cur.getColumnIndexOrThrow( "type" ) );
            result.iParam = cur.getInt( cur.getColumnIndexOrThrow( "iparam" ) );
            // The selection only matched rows with selected=1, so the loaded account is always the
            // default.
            result.Default = true;
            // Any positive stored value reads as true, while 0 or a negative value reads as false.
            int iTemp = cur.getInt( cur.getColumnIndexOrThrow( "roaming" ) );
            if ( iTemp > 0 )
            {
                result.SyncWhileRoaming = true;
            }
            else
            {
                result.SyncWhileRoaming = false;
            }
            iTemp = cur.getInt( cur.getColumnIndexOrThrow( "wifi" ) );
            if ( iTemp > 0 )
            {
                result.SyncWhileWifi = true;
            }
            else
            {
                result.SyncWhileWifi = false;
            }
            iTemp = cur.getInt( cur.getColumnIndexOrThrow( "autosync" ) );
            if ( iTemp > 0 )
            {
                result.AutoSync = true;
            }
            else
            {
                result.AutoSync = false;
            }
            cur.close();
        }
        else
        {
            if ( cur != null )
            {
                cur.close();
            }
        }
        return result;
    }

    /**
     * Modification of the account.
     *
     * @param a_Context The application context in
     * order to get access to the provider.
     * @return True if modification has been
     * successfully done false otherwise.
     */
    public boolean save( Context a_Context )
    {
        return save( a_Context, Sync.Account.CONTENT_URI );
    }

    /**
     * Modification of the account.
     *
     * @param a_Context The application context in
     * order to get access to the provider.
     * @param a_AccountUri The account to update, by its provider uri.
     * @return True if modification has been
     * successfully done false otherwise.
     */
    public boolean save( Context a_Context, Uri a_AccountUri )
    {
        boolean result = false;
        if ( AppConfig.DEBUG )
        {
            Log.d( "PHONEBACKUP_SRV", TAG + "save" );
        }
        // Id must be the row id set by create() or getDefault(). For example, Id 12 gives
        // "<a_AccountUri>/12". If no row answers that uri, nothing is written and save returns
        // false.
        Uri account = Uri.withAppendedPath( a_AccountUri, Long.toString( Id ) );
        Cursor cur = a_Context.getContentResolver().query( account, null, null, null, null );
        if ( cur != null && cur.moveToFirst() )
        {
            // True means the record existed when queried. The number of rows the update below
            // changes is not checked.
            result = true;
            cur.close();
            // update the record
            ContentValues cvs = new ContentValues();
            cvs.put( "label", Label );
            cvs.put( "username", Username );
            cvs.put( "password", Password );
            // The wifi urls are written through their own calls, ahead of the main update. If
            // either call throws, for example because the column does not exist, the exception is
            // only logged and the rest of save still runs.
            try
            {
                TDbUtils.setString( a_Context.getContentResolver(), account, null, "serverWifi", SyncServerUrlWifi );
                TDbUtils.setString( a_Context.getContentResolver(), account, null, "occWifi", SyncOccWifiUrl );
            }
            catch ( Exception e )
            {
                if ( AppConfig.DEBUG )
                {
                    Log.w( "PHONEBACKUP_SRV", TAG + "save Sync.Account.SERVER_WIFI does not exist" );
                }
            }
            cvs.put( "server", SyncServerUrl );
            cvs.put( "occ", SyncOccUrl );
            cvs.put( "database", Database );
            cvs.put( "msisdn", Msisdn );
            // set account as default if requested
            if ( Default )
            {
                // Unselect all other selected records of the DB
                // for those matching this account of type
                TVoxSyncAccount.clearDefault(
                        a_Context,
                        a_AccountUri,
                        Type );
                // clearDefault has just unselected every selected record of this Type, including
                // this one. This value selects it again, so the clearing must stay before the
                // update.
                cvs.put( "selected", 1 );
            }
            else
            {
                cvs.put( "selected", 0 );
            }
            cvs.put( "roaming", SyncWhileRoaming ? 1 : 0 );
            cvs.put( "wifi", SyncWhileWifi ? 1 : 0 );
            cvs.put( "autosync", AutoSync ? 1 : 0 );
            // icon, type and iparam are not in this update. Changing them on the object leaves the
            // stored record as it was, and Type here only chooses which records clearDefault
            // unselects.
            a_Context.getContentResolver().update( account, cvs, null, null );
        }
        else
        {
            if ( cur != null )
            {
                cur.close();
            }
        }
        return result;
    }

    /**
     * Create the account in database.
     *
     * @param a_Context The application context in
     * order to get access to the provider.
     * @return True if creation has been
     * successfully done false otherwise.
     */
    public boolean create( Context a_Context )
    {
        return create( a_Context, Sync.Account.CONTENT_URI );
    }

    /**
     * Create the account in database.
     *
     * @param a_Context The application context in
     * order to get access to the provider.
     * @param a_AccountUri The account to create, by its provider uri.
     * @return True if creation has been
     * successfully done false otherwise.
     */
    public boolean create( Context a_Context, Uri a_AccountUri )
    {
        boolean result = false;
        if ( AppConfig.DEBUG )
        {
            Log.d( "PHONEBACKUP_SRV", TAG + "create" );
        }
        ContentValues cvs = new ContentValues();
        cvs.put( "label", Label );
        cvs.put( "username", Username );
        cvs.put( "password", Password );
        cvs.put( "server", SyncServerUrl );
        // create writes the wifi columns in the same insert, while save writes them through
        // separate calls.
        cvs.put( "serverWifi", SyncServerUrlWifi );
        cvs.put( "occ", SyncOccUrl );
        cvs.put( "occWifi", SyncOccWifiUrl );
        cvs.put( "database", Database );
        cvs.put( "msisdn", Msisdn );
        cvs.put( "icon", IconId );
        cvs.put( "type", Type );
        cvs.put( "iparam", iParam );
        // Unlike save(), no other record is unselected here. Inserting with Default set can
        // therefore leave more than one selected record of the same type.
        if ( Default )
        {
            cvs.put( "selected", 1 );
        }
        else
        {
            cvs.put( "selected", 0 );
        }
        if ( SyncWhileRoaming )
        {
            cvs.put( "roaming", 1 );
        }
        else
        {
            cvs.put( "roaming", 0 );
        }
        if ( SyncWhileWifi )
        {
            cvs.put( "wifi", 1 );
        }
        else
        {
            cvs.put( "wifi", 0 );
        }
        if ( AutoSync )
        {
            cvs.put( "autosync", 1 );
        }
        else
        {
            cvs.put( "autosync", 0 );
        }
        Uri ret = a_Context.getContentResolver().insert( a_AccountUri, cvs );
        if ( ret != null )
        {
            result = true;
            // The row id is taken from the last path segment of the returned uri, so ".../7" gives
            // Id 7. A non-numeric segment makes parseLong throw NumberFormatException.
            Id = Long.parseLong( ret.getLastPathSegment() );
        }
        // When insert returns null, Id keeps its previous value and the result is false.
        return result;
    }

    /**
     * Unselect all other selected records of the DB
     * for those matching this account of type.
     *
     * @param a_Context The application context.
     * @param a_AccountType Type of the account.
     */
    public static void clearDefault( Context a_Context, int a_AccountType )
    {
        TVoxSyncAccount.clearDefault(
                a_Context,
                Sync.Account.CONTENT_URI,
                a_AccountType );
    }

    /**
     * Unselect all other selected records of the DB
     * for those matching this account of type.
     * @param a_Context The application context.
     * @param a_AccountUri The account to read, by its provider uri.
     * @param a_AccountType Type of the account.
     */
    public static void clearDefault( Context a_Context, Uri a_AccountUri, int a_AccountType )
    {
        // A null or empty uri makes this a no-op.
        if ( a_AccountUri != null && a_AccountUri.toString().length() != 0 )
        {
            ContentValues cv = new ContentValues( 1 );

            cv.put( "selected", 0 );
            // Only rows that are currently selected and of this type are changed. Selections of
            // other types are kept.
            a_Context.getContentResolver().update(
                    a_AccountUri,
                    cv,
                    "selected=? AND type=?",
                    new String[]{"1", String.valueOf( a_AccountType )} );
        }
    }

    /**
     * Serialize the object.
     */
    public void writeToParcel( Parcel out, int flags )
    {
        // The write order must match the read order in TVoxSyncAccount(Parcel) exactly. Adding,
        // removing or reordering a field on one side only shifts every later value.
        out.writeLong( Id );
        out.writeString( Label );
        out.writeString( Username );
        out.writeString( Password );
        out.writeString( SyncServerUrl );
        out.writeString( SyncServerUrlWifi );
        out.writeString( SyncOccUrl );
        out.writeString( SyncOccWifiUrl );
        out.writeString( Database );
        out.writeString( Msisdn );
        out.writeInt( IconId );
        out.writeInt( Type );
        out.writeInt( iParam );
        // Booleans travel as the ints 1 and 0, and the reader treats any value above 0 as true.
        if ( Default )
        {
            out.writeInt( 1 );
        }
        else
        {
            out.writeInt( 0 );
        }
        if ( SyncWhileRoaming )
        {
            out.writeInt( 1 );
        }
        else
        {
            out.writeInt( 0 );
        }
        if ( SyncWhileWifi )
        {
            out.writeInt( 1 );
        }
        else
        {
            out.writeInt( 0 );
        }
        if ( AutoSync )
        {
            out.writeInt( 1 );
        }
        else
        {
            out.writeInt( 0 );
        }
    }

    /**
     * Update the object from a serie of data.
     *
     * @param in The series of data.
     */
    private TVoxSyncAccount( Parcel in )
    {
        // Reads follow the same order as writeToParcel.
        Id = in.readLong();
        Label = in.readString();
        Username = in.readString();
        Password = in.readString();
        SyncServerUrl = in.readString();
        SyncServerUrlWifi = in.readString();
        SyncOccUrl = in.readString();
        SyncOccWifiUrl = in.readString();
        Database = in.readString();
        Msisdn = in.readString();
        IconId = in.readInt();
        Type = in.readInt();
        iParam = in.readInt();
        if ( in.readInt() > 0 )
        {
            Default = true;
        }
        else
        {
            Default = false;
        }
        if ( in.readInt() > 0 )
        {
            SyncWhileRoaming = true;
        }
        else
        {
            SyncWhileRoaming = false;
        }
        if ( in.readInt() > 0 )
        {
            SyncWhileWifi = true;
        }
        else
        {
            SyncWhileWifi = false;
        }
        if ( in.readInt() > 0 )
        {
            AutoSync = true;
        }
        else
        {
            AutoSync = false;
        }
    }

    /**
     * Generates instances of the object from the parcel.
     */
    public static final Parcelable.Creator<TVoxSyncAccount> CREATOR = new Parcelable.Creator<TVoxSyncAccount>()
    {
        // Parcelable requires this public static field to be named CREATOR.
        public TVoxSyncAccount createFromParcel( Parcel in )
        {
            return new TVoxSyncAccount( in );
        }

        public TVoxSyncAccount[] newArray( int size )
        {
            // The array's elements are null until the framework fills them.
            return new TVoxSyncAccount[size];
        }
    };
}
