package com.dalvato.sync.client.pim;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.pim.api.IAccountPIM;

import java.util.ArrayList;

/**
 * List of account PIM
 * Uses the same API as the class of account PIM
 */
public class ListIAccountPIM {
  private static final String TAG  = "ListIAccountPIM - "; //$NON-NLS-1$

  private Context mContext;

  /** list of additionnal AccountPIM*/
  private ArrayList  mListIAccountPIM = new ArrayList(); 

  /**
   * Clear Account PIm
   */
  public void clear() {
    if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "clear : "); //$NON-NLS-1$
    if(mListIAccountPIM != null) mListIAccountPIM.clear();
    else Log.e("PHONEBACKUP", TAG + "clear error mListIAccountPIM null"); //$NON-NLS-1$
  }
  
  /**
   * Add Account PIm to list
   * @param a_IAccountPIM element to add
   * @return true if addition is done
   */
  public boolean add(IAccountPIM a_IAccountPIM) {
    boolean bRet = false;
    if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "add : "); //$NON-NLS-1$
    if(a_IAccountPIM != null) {
      // Null entries are refused and logged, returning false. Duplicates are not checked, so the
      // same account PIM added twice is initialised and queried twice.
      if(mListIAccountPIM != null) bRet = mListIAccountPIM.add(a_IAccountPIM);
      else Log.e("PHONEBACKUP", TAG + "add error mListIAccountPIM null"); //$NON-NLS-1$
    } else Log.e("PHONEBACKUP", TAG + "add error paremeter null"); //$NON-NLS-1$
    
    return bRet;
  }
  
  /**
   * Remove account PIm from list
   * @param a_IAccountPIM element to remove 
   * @return true if removing is done
   */
  public boolean remove(IAccountPIM a_IAccountPIM) {
    boolean bRet = false;
    if(AppConfig.DEBUG) 
        Log.d("PHONEBACKUP", TAG + "remove : "); //$NON-NLS-1$
    if(a_IAccountPIM != null) {
      // Only the first equal occurrence is removed; returns false when it was not in the list.
      if(mListIAccountPIM != null) bRet = mListIAccountPIM.remove(a_IAccountPIM);
      else Log.e("PHONEBACKUP", TAG + "remove error mListIAccountPIM null"); //$NON-NLS-1$
    } else Log.e("PHONEBACKUP", TAG + "remove error paremeter null"); //$NON-NLS-1$
    return bRet;
  }
  
  /**
   * Init all account PIM
   * @param a_Context A Context
   */
  public void init(Object a_Context) {
    if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "init : "); //$NON-NLS-1$
    // a_Context must be a Context or this cast throws before any PIM is initialised. Each account
    // PIM is then initialised in insertion order with the same Context.
    mContext = (Context)a_Context;
    if(mListIAccountPIM != null && mListIAccountPIM.size() > 0)
    {
      for (int i = 0; i < mListIAccountPIM.size(); i++) {
        IAccountPIM lAdditionPIMClass = (IAccountPIM)mListIAccountPIM.get(i);
        lAdditionPIMClass.init(mContext);
      }
    }
  }
  
  /**
   * Get the query selection of all account PIM
   * @param a_Context A Context 
   * @return the concatenated query selections
   */
   public String getQuerySelection(Object a_Context){
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getQuerySelection"); //$NON-NLS-1$
     String sRet = ""; //$NON-NLS-1$
     if(mListIAccountPIM != null && mListIAccountPIM.size() > 0)
     {
       for (int i = 0; i < mListIAccountPIM.size(); i++) {
         IAccountPIM lAccountPIMClass = (IAccountPIM)mListIAccountPIM.get(i);
         // Fragments are appended as they are, with no separator added here; a PIM without one
         // (null) adds nothing, and with no account PIM the result is an empty string.
         String selection = lAccountPIMClass.getQuerySelection(a_Context);
         if (selection != null) sRet += selection;
       }
     }
     return sRet;
   }
}
