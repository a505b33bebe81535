package com.dalvato.sync.client.pim;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.encoder.pim.BFields;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.IAdditionalPIM;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.utils.BUtils;

import java.util.ArrayList;

/**
 * List of additional PIM
 * Uses the same API as the class of addtional PIM
 */
public class ListIAdditionalPIM {
  private static final String TAG  = "ListIAdditionalPIM - "; //$NON-NLS-1$

  private Context mContext;

  /** list of additionnal AdditionalPIM*/
  private ArrayList  mListIAdditionalPIM = new ArrayList();

  /**
   * Clear the list of PIM
   */
  public void clear() {
    if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "clear : "); //$NON-NLS-1$
    if(mListIAdditionalPIM != null) mListIAdditionalPIM.clear();
    else Log.e("PHONEBACKUP", TAG + "clear error mListIAdditionalPIM null"); //$NON-NLS-1$
  }

  /**
   * Add a PIM to the list
   * @param a_IAdditionalPIM an addntional PIM
   * @return true if addition is done
   */
  public boolean add(IAdditionalPIM a_IAdditionalPIM) {
    boolean bRet = false;
    if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "add : "); //$NON-NLS-1$
    if(a_IAdditionalPIM != null) {
      // Duplicates are not checked: a PIM added twice is called twice by every dispatching method
      // below, for example saving or deleting the same data twice.
      if(mListIAdditionalPIM != null) bRet = mListIAdditionalPIM.add(a_IAdditionalPIM);
      else Log.e("PHONEBACKUP", TAG + "add error mListIAdditionalPIM null"); //$NON-NLS-1$
    } else Log.e("PHONEBACKUP", TAG + "add error paremeter null"); //$NON-NLS-1$
    
    return bRet;
  }
  
  /**
   * Remove a PIM from the list
   * @param a_IAdditionalPIM an addntional PIM
   * @return true if removing is done
   */
  public boolean remove(IAdditionalPIM a_IAdditionalPIM) {
    boolean bRet = false;
    if(AppConfig.DEBUG) 
        Log.d("PHONEBACKUP", TAG + "remove : "); //$NON-NLS-1$
    if(a_IAdditionalPIM != null) {
      // Removes only the first equal occurrence; returns false if it was absent.
      if(mListIAdditionalPIM != null) bRet = mListIAdditionalPIM.remove(a_IAdditionalPIM);
      else Log.e("PHONEBACKUP", TAG + "remove error mListIAdditionalPIM null"); //$NON-NLS-1$
    } else Log.e("PHONEBACKUP", TAG + "remove error paremeter null"); //$NON-NLS-1$
    return bRet;
  }
  
  /**
   * Initialize the PIM
   * Use for Android
   * @param a_Context Context for Android only
   */
  public void init(Object a_Context) {
    if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "init : "); //$NON-NLS-1$
    // a_Context must be a Context or this cast throws before any PIM is initialised; all PIMs then
    // receive it in list order.
    mContext = (Context)a_Context;
    if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0)
    {
      for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
        IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
        lAdditionPIMClass.init(mContext);
      }
    }
  }
  
  /**
   * Count the supported fields
   * @return The count of supported fields
   */
   public int supportedFieldsCount(){
     int iSupFields = 0;
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "supportedFieldsCount : "); //$NON-NLS-1$
     if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
        //Count the number of field supported for each PIM
        for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
          IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          // The total is the plain sum over PIMs, so a field that two PIMs both report is counted
          // twice. Zero when the list is empty.
          iSupFields += lAdditionPIMClass.supportedFieldsCount();
        }
     }
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "supportedFieldsCount : iSupFields " + iSupFields); //$NON-NLS-1$
     return iSupFields;
   }
   
   /**
    * Check if a type of field are supporte for one of the additionnal PIM
    * @param a_FieldId Field type
    * @param a_AttributesId Attributes for the field
    * @return true is field is supported
    */
   public boolean isSupported(int a_FieldId, int a_AttributesId) {
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getFields : "); //$NON-NLS-1$
     if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
        //check for each PIM
        for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
          IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          // Stops at the first PIM that accepts the field and attributes; later PIMs are not
          // asked.
          if(lAdditionPIMClass.isSupported(a_FieldId, a_AttributesId))
              return true;
        }
     }
     return false;
   }
   
   /**
    * Fill the fields of a PIM
    * @param a_Fields Fields descriptor
    */
   public void getFields(BFields a_Fields) {
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getFields : "); //$NON-NLS-1$
     if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
        //fill the fields for each PIM
        for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
          IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          // Every PIM adds to the same descriptor, in list order.
          lAdditionPIMClass.getFields(a_Fields);
        }
     }
   }

  /**
   * Fill the fields of a PIM
   * @param a_Fields Fields descriptor
   * @param a_Pos start position in the fields
   * @return the last position in the fields
   */
  public int getFilledFields(int[] a_Fields, int a_Pos) {
    if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getFields : "); //$NON-NLS-1$
    int pos = a_Pos;
    if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
       //fill the fields for each PIM
       for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
         IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
         // The position is threaded through the PIMs: each starts where the previous one returned.
         // If a_Pos is 4 and the first PIM returns 6, the second writes from 6. The array needs
         // room for every PIM's entries; an empty list returns a_Pos unchanged.
         pos = lAdditionPIMClass.getFilledFields(a_Fields, pos);
       }
    }
    if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "supportedFieldsCount : pos " + pos); //$NON-NLS-1$
    return pos;
  }

   /**
    * Count the number of values for a field
    * @param a_Field Field type
    * @return the number of values
    */
   public int countValues(int a_Field){
     int icountValues = 0;
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "countValues : "); //$NON-NLS-1$
     if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
        //check for each PIM
        for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
          IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          // No break here: if several PIMs share this type, the last matching one decides the
          // count, unlike the getters below, which return the first match. Zero when none matches.
          if(a_Field == lAdditionPIMClass.getType()) {
            //found the corresponding PIM
            icountValues = lAdditionPIMClass.countValues(a_Field);
          }
        }
     }
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "supportedFieldsCount : icountValues " + icountValues); //$NON-NLS-1$
     return icountValues;
   }
   
   /**
    * Load PIM in the list of PIM
    * @param a_PimItem the contact
    */
   public void load(PIMItem a_PimItem) {
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "load : a_RawContactId "); //$NON-NLS-1$
     if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
        //search for each PIM
        for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
          IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          // Load, save and delete are sent to every PIM, not filtered by field type.
          lAdditionPIMClass.load(a_PimItem);
        }
     }
   }

   /**
    * Save PIM in the list of PIM
    * @param a_PimItem A PIMItem
    * @param a_Update update the PIMItem if true else add the PIMItem
    */
   public void save(PIMItem a_PimItem, boolean a_Update) {
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "save()"); //$NON-NLS-1$
     if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
        //save for each PIM
        for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
          IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          // a_Update is passed unchanged to every PIM: true updates the item, false adds it.
          lAdditionPIMClass.save(a_PimItem, a_Update);
        }
     }
   }

   /**
    * Delete the PIM
    * @param a_PimItem A PIMItem
    */
   public void delete(PIMItem a_PimItem) {
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "delete : a_PimItem "); //$NON-NLS-1$
     if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
        //delete for each PIM
        for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
          IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          lAdditionPIMClass.delete(a_PimItem);
        }
     }
   }

   /**
    * Delete the PIMItem
    * @param a_Id the id of the PIMItem
    * @throws SyncException
    */
   public void delete(String a_Id) throws SyncException {
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "delete : a_Id " + a_Id); //$NON-NLS-1$
     if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
        //delete for each PIM
        for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
          IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          // A SyncException from one PIM propagates at once, so PIMs after it in the list are not
          // asked to delete.
          lAdditionPIMClass.delete(a_Id);
        }
     }
   }
   
   
   /**
    * Get a date
    * @param a_Field Type of field
    * @param a_Index Index of the value
    * @return the date in milliseconds
    */
   public long getDate(int a_Field, int a_Index) {
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getDate : a_Field " + a_Field); //$NON-NLS-1$
     if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
        //search in each PIM
        for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
          IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          // Only the first PIM with a matching type answers. Without a match 0 is returned, which
          // cannot be told apart from a stored date of 0 milliseconds.
          if(a_Field == lAdditionPIMClass.getType()) {
            //found the PIM
            return lAdditionPIMClass.getDate(a_Field, a_Index);
          }
        }
     }
     return 0;
   }
   
   
   /**
    * Get an array of strings
    * @param a_Field Type of field
    * @param a_Index Index of the value
    * @return an array of strings
    */
   public String[] getStringArray(int a_Field, int a_Index) {
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getStringArray : a_Field " + a_Field); //$NON-NLS-1$
     if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
        //search in each PIM
        for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
          IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          // The first PIM of matching type answers; null when none matches.
          if(a_Field == lAdditionPIMClass.getType()) {
            //found the PIM
            return lAdditionPIMClass.getStringArray(a_Field, a_Index);
          }
        }
     }
     return null;
   }

   /**
    * set a date value to a field
    * @param a_Field type of field
    * @param a_Index Index of the field
    * @param a_Attributes Attributes of the field
    * @param a_Value Value of the field
    */
   public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value){
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setDate : a_Field " + a_Field + " a_Index " + a_Index //$NON-NLS-1$
         + " a_Attributes " + a_Attributes + " a_Values " + a_Value); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
     if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
        //check each PIM, setdate for each PIM
        for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
          IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          // Every PIM of matching type receives the date, not just the first one that getDate
          // reads from.
          if(a_Field == lAdditionPIMClass.getType()) {
            //found the PIM, set date
            lAdditionPIMClass.setDate(a_Field, a_Index, a_Attributes, a_Value);
          }
        }
     }
   }
   
   
   
   /**
    * set a string array in the corresponding PIM
    * @param a_Field type of field
    * @param a_Index Index of the value
    * @param a_Attributes Attributes of the field
    * @param a_Values Values of the field
    */
   public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Values){
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setStringArray : a_Field " + a_Field + " a_Index " + a_Index //$NON-NLS-1$ //$NON-NLS-2$
         + " a_Attributes " + a_Attributes + " a_Values " + a_Values.toString()); //$NON-NLS-1$ //$NON-NLS-2$
     if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
        //check each PIM, and setStringArray for each PIM
        for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
          IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          // As with setDate, every matching PIM is written; nothing happens when none matches.
          if(a_Field == lAdditionPIMClass.getType()) {
            //found the PIM, set string array
            lAdditionPIMClass.setStringArray(a_Field, a_Index, a_Attributes, a_Values);
          }
        }
     }
   }
   
   
   /**
    * Get the correc PIM to return the string
    * @param a_Field type of field
    * @param a_Index Index of the value
    * @return the string
    */
   public String getString(int a_Field, int a_Index) {
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getString : a_Field " + a_Field); //$NON-NLS-1$
     if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
        //search in each PIM
        for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
          IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          // The first PIM of matching type answers; null when no PIM has this type.
          if(a_Field == lAdditionPIMClass.getType())  {
            // found the PIM, return the string 
            return lAdditionPIMClass.getString(a_Field, a_Index);
          }
        }
     }
     return null;
   }
   
   /**
    * Add a string to the corrsponding PIM
    * @param a_Field type of field
    * @param a_Index Index of the value
    * @param a_Attributes Attributes of the field
    * @param a_Values value of the field
    */
   public void setString(int a_Field, int a_Index, int a_Attributes, String a_Values){
     if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setString : a_Field " + a_Field
         + "a_Index " + a_Index + "a_Attributes" + a_Attributes + "a_Values" + a_Values.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
     if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
        //Check for each PIM, find the correct PIM, set String the corresponding PIM
        for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
          IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
          // Writes go to every PIM of matching type, while getString reads from the first only.
          if(a_Field == lAdditionPIMClass.getType()) {
            //found the PIM, set string
            lAdditionPIMClass.setString(a_Field, a_Index, a_Attributes, a_Values);
          }
        }
     }
   }
   
   /**
    * Return data type of the field from the correct PIM
    * @param a_Field type of field
    * @return data type of the field
    */
  public int getFieldDataType(int a_Field) {
    if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getFieldDataType : a_Field " + a_Field); //$NON-NLS-1$
    if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
       //search the data type in each PIM
       for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
         IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
         int attr = lAdditionPIMClass.getFieldDataType(a_Field);
         // for this PIM, return the field
         if(attr >= 0) return attr;
       }
    }
    return 0;
  }
   
   /**
    * Return attributes of the field from the correct PIM
    * @param a_Field type of field
    * @param a_Index Index of the field or value
    * @return Attributes of the field
    */
  public int getAttributes(int a_Field, int a_Index) {
    if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getAttributes : a_Field " + a_Field + "a_Index " + a_Index); //$NON-NLS-1$ //$NON-NLS-2$
    if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
       //search the data type in each PIM
       for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
         IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
         int attr = lAdditionPIMClass.getAttributes(a_Field, a_Index);
         // for this PIM, return the field
         if(attr >= 0) return attr;
       }
    }
    return 0;
  }
  
  
  /**
   * returns the size of the array of string
   * @param a_Field type of field
   * @return a size of the array
   */
  public int stringArraySize(int a_Field){
    if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getAttributes : a_Field " + a_Field); //$NON-NLS-1$
    if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
       // search the right PIM
       for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
         IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
         int size = lAdditionPIMClass.stringArraySize(a_Field);
         // Negative means not handled here; when no PIM handles the field, size 0 is returned.
         if(size >= 0) return size;
       }
    }
    return 0;
  }
  
  
  /**
   * checks if the field is compound
   * @param a_Field type of field
   * @return true if the field is compound else return false
   */
  public boolean isCompound(int a_Field){
    if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "getAttributes : a_Field " + a_Field); //$NON-NLS-1$
    if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
       //checks the compound boolean for each PIM
       for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
         IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
         // True as soon as any PIM reports the field compound; false for an empty list.
         if(lAdditionPIMClass.isCompound(a_Field)) return true;
       }
    }
    return false;
  }
  
  /**
   * Return the hashcode of all pim
   * @return the combination of all hashcodes of pims or -1 if no PIM
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode(){
    // Seeded with -1, which is also the result when there is no PIM; otherwise each PIM's hash is
    // folded in with BUtils.combineHash in list order.
    int hashcode = -1;
    if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "hashCode"); //$NON-NLS-1$
    if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
       for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
         IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
         hashcode = BUtils.combineHash(hashcode, lAdditionPIMClass.hashCode());
       }
    }
    return hashcode;
  }
  
  /**
   * Preload PIM before fast sync
   * @param a_Cursor cursor handed to each PIM
   * @return true if at least one PIM asked for a requery
   */
  public boolean preLoadInFastSync(Cursor a_Cursor){
    if(AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "preLoadInFastSync"); //$NON-NLS-1$
    boolean largeModification = false;
    if(mListIAdditionalPIM != null && mListIAdditionalPIM.size() > 0) {
       for (int i = 0; i < mListIAdditionalPIM.size(); i++) {
         IAdditionalPIM lAdditionPIMClass = (IAdditionalPIM)mListIAdditionalPIM.get(i);
         // The non-short-circuit |= makes every PIM preload the cursor even after one has returned
         // true; using || would skip the rest.
         largeModification |=lAdditionPIMClass.preLoadInFastSync(a_Cursor);
       }
    }
    return largeModification;
  }
}
