/*
 * Holds sync client settings as plain public fields: per-instance values for the device, data
 * sets, file types and transport flags, plus static values shared by every instance.
 */
package com.dalvato.sync.client.config;

public class AppSyncConfig
{
    
	/* MSISDN */
	public String MSISDN;
	
    public String LANGUAGE ;
    public String VERSION ;
    public String PRODUCT_NAME ;
    
    /* Supported Sync modes */
    public static final int[] SYNC_SUPPORTED_MODES = { 1, 2, 6, 7 };
    
    /* Max Guid Size */
    public static int SYNC_MAX_GUIDSIZE = 0;
    
    /* Session validity in milliseconds */
    public static int JSESSIONID_VALIDITY = 30 * 60 * 1000;
    
    /* DBS that are synced automatically */
    public String DBS_AUTO_SYNCED;
    
    public int DBS;

    public int DBS_SYNCED;
    
    /* For Files */
    public String[] EXT_PHOTO;
    public String[] EXT_MUSIC;
    public String[] EXT_VIDEO;
    
    public long MAX_FILE_SIZE;
    
    public int ADAPTATIVE_DELAY;
    
    public int ADAPTATIVE_MAX_MSG_SIZE;
    
    public boolean BACKUP_MODE;
    
    public boolean KEEP_ALIVE;
    public boolean NO_DEVINF;
    public boolean ADD_MSG_ID_PARAMETER;
    public boolean AUTH_MD5;
    public boolean SYNCML_LIGHT;
    public int CONNECTION_TIME_OUT;
    
}
