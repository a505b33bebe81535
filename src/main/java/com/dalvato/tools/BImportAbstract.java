package com.dalvato.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;

/**
 * Base for importers that report to an optional listener; every send method skips the call when
 * the listener is null. cancel() only sets mCanceled, and nothing here interrupts a running
 * import.
 */
public abstract class BImportAbstract
{
    private static final String TAG = "BImportAbstract - ";

    private static String PREFS_NAME = "ContactImportSettings";
    private static String CONTACT_IMPORT_FILTER_KEY = "ContactImportFilterKey";

    /** Current context */
    protected Context mContext = null;

    /** Cursor for each contact */
    protected Cursor mCursor = null;
    
    /** Contact access */
    protected ContactAccess mContactAccess = null;
    
    /** Has the import be aborted */
    protected boolean mCanceled = false;
    
    /** Has import be started */
    protected boolean mImportInvoked= false;
    
    /** Number of items treated */
    protected int miItemCountTreated = 0;
    
    /** Listener for import progression */
    private IImportListener mImportListener = null;

    /**
     * Constructor
     * 
     * @param a_Context the context to use
     * @param a_ImportListener the listener to use for importation progression
     */
    public BImportAbstract(Context a_Context, IImportListener a_ImportListener)
    {
        mContext = a_Context;
        mImportListener = a_ImportListener;
    }

    public void sendCount()
    {
        if (mImportListener != null)
        {
            mImportListener.sendCount(getCount());
        }
    }
    
    public void sendEnd()
    {
        if (mImportListener != null)
        {
            mImportListener.sendEnd(miItemCountTreated);
        }
    }

    protected void sendItemName(String a_ItemName)
    {
        if (mImportListener != null)
        {
            mImportListener.sendItemName(a_ItemName);
        }
    }

    protected void sendText(final int a_Res)
    {
        if (mImportListener != null)
        {
            mImportListener.sendText(a_Res);
        }
    }

    /**
     * Sends the accumulated total (5 in the sendProgress example) through the same listener call
     * that sendProgress uses for increments.
     */
    public void sendCurrentProgress()
    {
        if (mImportListener != null)
        {
            mImportListener.sendProgress(miItemCountTreated);
        }
    }

    /**
     * Adds to the running total but passes only the increment to the listener. For example,
     * sendProgress(3) then sendProgress(2) gives the listener 3 and 2, while miItemCountTreated
     * becomes 5.
     */
    protected void sendProgress(int a_Progress)
    {
        miItemCountTreated += a_Progress;

        if (mImportListener != null)
        {
            mImportListener.sendProgress(a_Progress);
        }
    }
    
    abstract public boolean startQuery();
    
    /**
     * Runs the import.
     */
    abstract public void invokeImport() throws InterruptedException;
    
    /**
     * To be invoked to abort if the import process is running.
     */
    public void cancel()
    {
        mCanceled = true;
    }
    abstract public int getCount();

    /**
     * Contact access getter.
     * 
     * @return Contact access or null if contact access cannot be created
     */
    protected ContactAccess getContactAccess()
    {
        // Created lazily and cached. If the factory returns null, the next call tries again.
        if (mContactAccess == null)
        {
            mContactAccess = ContactAccessFactory.create(mContext);
        }
        
        return mContactAccess;
    }
    
    /**
     * Closes the cursor if the import has not been started.
     */
    public void close()
    {
        // Once the import has been invoked, the cursor is left open here.
        if ((mImportInvoked == false) &&
            (mCursor != null))
        {
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * Import filter getter.
     * 
     * @return filter
     */
    public static int getContactImportFilter(Context a_Context)
    {
        int iFilter = -1;
        // MODE_MULTI_PROCESS makes a value saved by another process get reread.
        SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
        // -1 means no filter has been saved yet.
        iFilter = settings.getInt(CONTACT_IMPORT_FILTER_KEY, -1);
        return iFilter;
    }

    /**
     * Save import filter.
     * 
     * @param a_ImportFilter
     */
    public static void setContactImportFilter(Context a_Context, int a_ImportFilter)
    {
        if (a_Context != null)
        {
            SharedPreferences settings = a_Context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(CONTACT_IMPORT_FILTER_KEY, a_ImportFilter);
            // commit() writes synchronously. With a null context nothing is saved.
            editor.commit();
        }
    }

    /**
     * Get items count already treated by importer.
     * 
     * @return The count of items treated.
     */
    public int getProgress()
    {
        return miItemCountTreated;
    }

    /**
     * Is this importer running?
     * 
     * @return True if importer is running, False if not running
     */
    public boolean isRunning()
    {
        // True only after mImportInvoked is set to true, which this class never does itself, and
        // only until cancel() is called.
        return (mImportInvoked && (!mCanceled));
    }

    /**
     * Listener for import progression
     */
    public interface IImportListener
    {
        abstract public void sendCount(int a_Count);
        abstract public void sendEnd(int a_Count);
        abstract public void sendEnd();
        abstract public void sendText(int a_StringId);
        abstract public void sendItemName(String a_ItemName);
        abstract public void sendProgress(int a_Increment);
    }

    /**
     * Listener for import progression
     */
    public interface IImportUIListener
    {
        abstract public void ImportStep();
        abstract public void ImportIncrementProgressBy(int a_Increment);
        abstract public void ImportEnd(int a_Count);
        abstract public void ImportsetText(final int a_StringId);
        abstract public void ImportsetItemName(String a_ItemName);
        abstract public void ImportsetCount(int a_Count);
    }
}
