package com.dalvato.sync.client.pim;

import android.content.Context;
import android.os.Build;

import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim20.BContactList;

import java.io.IOException;
import java.util.Map;

/**
 * Contact factory
 *
 */
public class ContactFactory {

  private static final boolean SYNC_OPTIM = false;

  /**
   * Return the contact list with the good version of the API
   * @param a_DbId database Id of the list
   * @param a_Param parameter needed
   * @param a_strXMLParam XML parameter
   * @param a_ListIAdditionalPIM list of usable PIM
   * @param a_ListIAccountPIM list of usable Account
   * @return the contact list
   * @throws IOException 
   */
  public final static PIMList getContactList(int a_DbId, Object a_Param,
      Map<String, String> a_strXMLParam, ListIAdditionalPIM a_ListIAdditionalPIM,
      ListIAccountPIM a_ListIAccountPIM) throws IOException {
    // Below SDK level 5 the older list is built and the account PIM list is not passed on. From
    // level 5 on, a_Param is cast to Context to create the device, so any other type throws
    // ClassCastException.
    PIMList aContactList;

    //pick the implementation matching the platform SDK level
    if( Integer.parseInt(Build.VERSION.SDK) >= 5) {
      //use the api 2.0
      aContactList = new BContactList(a_DbId, a_Param,
      a_strXMLParam, AndroidDeviceFactory.createDevice((Context)a_Param), a_ListIAdditionalPIM, a_ListIAccountPIM);
    } else {
      //use the older api
      aContactList = new com.dalvato.sync.client.pim16.BContactList(a_DbId, a_Param,
          a_strXMLParam,  a_ListIAdditionalPIM);
    }
    
     return aContactList;
  }
}
