/*
 * Supplies the account selection that the sync engine uses when reading contacts. init and
 * configure do nothing, and getQuerySelection builds the filter from the accounts saved through
 * SyncAccountTool.
 */
package com.dalvato.service.sync.account;

import android.content.Context;

import com.dalvato.account.ContactAccount;
import com.dalvato.sync.client.engine.pim.api.IAccountPIM;

import java.util.List;
import java.util.Map;

/**
 * Implementation of the pim api interface which require the account check
 */
public class SyncAccountPIM implements IAccountPIM {

    public void init(Object config) {
    }


    public void configure(Map config) {
    }

    public String getQuerySelection(Object context) {
        String ret = null;
        List<ContactAccount> accounts = SyncAccountTool.getSavedAccount((Context) context);
        // With no saved accounts, the selection stays null.
        if (accounts.size() > 0) {
            ret = "" + SyncAccountTool.getNotExcludedAccountQueryString((Context) context, accounts, true);
        }
        return ret;
    }

}
