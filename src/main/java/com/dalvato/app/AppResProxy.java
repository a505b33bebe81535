/*
 * Re-exposes the generated R resource identifiers through AppResProxy and nested classes named
 * like R's own (array, drawable, raw, xml, layout, id, string, style, color, dimen, styleable), so
 * callers can write AppResProxy.layout.x where they would write R.layout.x. Most constants copy an
 * R field, some under a different name. Others hold 0 or hand-picked negative or index numbers
 * with no R entry behind them. The top-level styleable_ arrays and the index constants in the
 * nested styleable class are used together when reading custom view attributes. getFont is the
 * only method, and it returns null whatever it is given.
 */
package com.dalvato.app;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.orange.phonebackup.R;

/**
 * Gathers all R declaration of resources used in the application
 */

public class AppResProxy
{
	/** Tag */
	private static final String TAG = "AppResProxy - ";
	
	/**
	 * Sets the length of the two font arrays declared at the end of the class, both created when
	 * the class loads. With 3, each array has slots 0 to 2, and every slot is null until something
	 * stores into it.
	 */
	private static final int NB_FONT = 3;
	
	/** TabBar */
	public static final int[] styleable_TabItem = R.styleable.TabItem;
	
	/** Button with Drawables */
	public static final int[] styleable_BDrawableButton = R.styleable.BDrawableButton;
	
	/** Simple Button with Drawables */
	public static final int[] styleable_BImageButton = R.styleable.BImageButton;
	
	/** Navigation bar */
	public static final int[] styleable_BNavBar = R.styleable.BNavBar;
	
	/** Button Grid Layout */
	public static final int[] styleable_ButtonGridLayout = R.styleable.ButtonGridLayout;
	
	/** MyTextView */
	public static final int[] styleable_MyTextView = R.styleable.MyTextView;
	
	/** My ListView*/
	public static final int[] styleable_MyListView = R.styleable.MyListView;
	
	/** StatusBar */
	public static final int[] styleable_StatusBar = R.styleable.StatusBar;
	
	/** Toolbar */
	public static final int[] styleable_ToolbarWidget = R.styleable.ToolbarWidget;
	
	/** Radio button */
	public static final int[] styleable_MyRadioButton = R.styleable.MyRadioButton;
	
	/** Bubble text view */
	public static final int[] styleable_BubbleTextView = R.styleable.BubbleTextView;
	  
	/**
	 * Ids of array resources, read at run time with calls such as Resources.getStringArray or
	 * getIntArray. Each field only forwards an R.array constant, so if the named array resource is
	 * missing, the build fails at the R reference. Callers reach the fields as
	 * AppResProxy.array.databasesToSync without an instance, even though the class is not static.
	 * Under older Java rules an inner class may carry static fields only when they are constant
	 * variables, so an initializer that is not a compile-time constant would not compile there.
	 */
	public class array
	{
		/** Main menu order */
		public static final int main_menu_order = R.array.mainMenuOrder;

		/** Scheduled synchronisation menu order */
		public static final int scheduled_sync_menu_order = R.array.scheduledSyncMenuOrder;
		
		/** Setting main menu order */
		public static final int setting_main_menu_order = R.array.settingMainMenuOrder;
		
		/** Setting options menu order */
		public static final int settings_option_menu_order = R.array.settingsOptionMenuOrder;		
		
		/** Synchronized database  */
		public static final int databasesToSync = R.array.databasesToSync;
		
		/** Backup database  */
		public static final int databasesToBackup = R.array.databasesToBackup;
		
		/** Restore database  */
		public static final int databasesToRestore = R.array.databasesToRestore;
		
		/* sync databases array */
		public static final int databasesForContactAutoSync = R.array.databasesForContactAutoSync;
		/**
		 * Forwards R.array.databasesForAutoSync under the same name. The R reference is resolved
		 * at build time, so deleting the array resource turns this line into a compile error
		 * rather than a run-time failure.
		 */
		public static final int databasesForAutoSync = R.array.databasesForAutoSync;
		/**
		 * Forwards R.array.databasesForContactSan unchanged. Like its neighbours it is only an id:
		 * the entries themselves live in the array resource, not in this class.
		 */
		public static final int databasesForContactSan = R.array.databasesForContactSan;
		/**
		 * Forwards R.array.databasesForFirstSync. The mode list with the nearest name is
		 * databasesFirstSyncSyncModes, spelled without the word For, so search for both forms when
		 * tracing callers.
		 */
		public static final int databasesForFirstSync = R.array.databasesForFirstSync;
		/**
		 * Forwards R.array.databasesForSlowSyncAfterExportModeSync. Appending SyncModes to this
		 * exact name gives the last field of the mode group below.
		 */
		public static final int databasesForSlowSyncAfterExportModeSync = R.array.databasesForSlowSyncAfterExportModeSync;
		
		/*sync modes array */
		public static final int databasesContactAutoSyncSyncModes = R.array.databasesContactAutoSyncSyncModes;
		/**
		 * Forwards R.array.databasesAutoSyncSyncModes. The mode arrays are listed apart from the
		 * database arrays above, and nothing in this class ties one to the other; any pairing is
		 * made by the code that reads them.
		 */
		public static final int databasesAutoSyncSyncModes = R.array.databasesAutoSyncSyncModes;
		/**
		 * Forwards R.array.databasesFirstSyncSyncModes under the same name. It is read as a
		 * resource separate from databasesForFirstSync.
		 */
		public static final int databasesFirstSyncSyncModes = R.array.databasesFirstSyncSyncModes;
		/**
		 * Forwards R.array.databasesSyncSyncModes. There is no databasesForSync field in this
		 * class; the database list with the nearest name is databasesToSync.
		 */
		public static final int databasesSyncSyncModes = R.array.databasesSyncSyncModes;
		/**
		 * Forwards R.array.databasesBackupSyncModes, named after backup like databasesToBackup and
		 * databasesSelectedForBackup.
		 */
		public static final int databasesBackupSyncModes =  R.array.databasesBackupSyncModes;
		/**
		 * Forwards R.array.databasesRestoreSyncModes, the restore counterpart of the line above
		 * and again a separate array resource.
		 */
		public static final int databasesRestoreSyncModes = R.array.databasesRestoreSyncModes;
		/**
		 * Forwards R.array.databasesForSlowSyncAfterExportModeSyncSyncModes. The doubled Sync is
		 * kept exactly as the R field spells it, so the resource and this field must be renamed
		 * together.
		 */
		public static final int databasesForSlowSyncAfterExportModeSyncSyncModes = R.array.databasesForSlowSyncAfterExportModeSyncSyncModes;
		
		/** Selected databases */
		public static final int databasesSelectedForBackup = R.array.databasesSelectedForBackup;
		/**
		 * Forwards R.array.databasesSelectedForRestore. Like every field in this class it is an id
		 * fixed at build time, and no run-time selection is stored here.
		 */
		public static final int databasesSelectedForRestore = R.array.databasesSelectedForRestore;
		/**
		 * Forwards R.array.databasesSelectedForSync under an identical name.
		 */
		public static final int databasesSelectedForSync = R.array.databasesSelectedForSync;
		/**
		 * Forwards R.array.databasesSelectedForAutoSync, the last of the four Selected arrays.
		 */
		public static final int databasesSelectedForAutoSync = R.array.databasesSelectedForAutoSync;
	}
	
	/**
	 * Drawable ids for images, used with calls such as setImageResource or Resources.getDrawable.
	 * Several names differ from their resource: btn_check_on and btn_check_off use
	 * toggle_on_normal and toggle_off_normal, and media_check_on uses check_poto.
	 * icon_status_bar_other and icon_status_bar_warning both forward
	 * R.drawable.icon_status_bar_warning, so they are equal and cannot both be case labels in one
	 * switch. media_check_off and every field from picto_take_picture to
	 * expander_ic_expandablelistview hold 0, which Android never assigns to a resource, and
	 * Resources.getDrawable(0) throws Resources.NotFoundException.
	 */
	public class drawable 
	{
		/** Toggle on */
		public static final int btn_check_on = R.drawable.toggle_on_normal;
		
		/** Toggle off */
		public static final int btn_check_off = R.drawable.toggle_off_normal;
		
		/** Media selection check for on state */
		public static final int media_check_on = R.drawable.check_poto;
		
		/** Media selection check for off state */
		public static final int media_check_off = 0;
		
		/** Default photo */
		public static final int ic_default_photo = R.drawable.ic_default_photo;
		
		/** Default video */
		public static final int ic_default_video = R.drawable.ic_default_video;
		
		/** Notification warning */
		public static final int status_notification = R.drawable.status_notification;
		
		/** About icon */
		public static final int icon_about = R.drawable.icon_about;
		
		/** Account icon */
		public static final int icon_account = R.drawable.icon_account;
		
		/** Backup icon */
		public static final int icon_backup = R.drawable.icon_backup;
		
		/** History icon */
		public static final int icon_history = R.drawable.icon_history;
		
		/** Main Synchronize icon */
		public static final int icon_sync = R.drawable.icon_sync;
		
		/** More info icon */
		public static final int icon_more_info = R.drawable.icon_more_info;
		
		/** Restore icon */
		public static final int icon_restore = R.drawable.icon_restore;
		
		/** Settings icon */
		public static final int icon_settings = R.drawable.icon_settings;
		
		/** Icon for status bar */
		public static final int icon_status_bar = R.drawable.icon_status_bar;
		
		/** Icon for status bar when Other error occurred */
		public static final int icon_status_bar_other = R.drawable.icon_status_bar_warning;
		
		/** Icon for status bar when a warning occurred */
		public static final int icon_status_bar_warning = R.drawable.icon_status_bar_warning;
		
		/** Main icon */
		public static final int icon_phone = R.drawable.icon_phone;
		
		/** Check mark for sync reports */
		public static final int tick_sync_nok = R.drawable.tick_sync_nok;
		
		/** My Arrow */
		public static final int my_arrow = R.drawable.my_arrow;
		
		/** takePict */
    	public static final int picto_take_picture = 0;
    	
    	/** photosFrContact */
    	public static final int picto_photos_contact = 0;
    	
    	
    	/** libraryAvatar */
    	public static final int picto_avatar_library = 0;
    	
    	/** imgProfilhomme */
    	public static final int avatar_default_man = 0;
    	
    	/** imgProfilhomme128*/
    	public static final int avatar_default_man_128 = 0;
    	
    	/** imgProfilhomme60 */
    	public static final int avatar_default_man_60 = 0;
    	
    	/** imgProfilhommeThumb */
    	public static final int avatar_default_man_thumbnail= 0;
    	
    	/** jtech_iconhome24 */
    	public static final int icon_home_24 = 0;
    	
    	/** jtech_iconmail24 */
    	public static final int icon_mail_24 = 0;
    	
    	/** jtech_iconmobil24 */
    	public static final int icon_mobile_24 = 0;
    	
    	/** jtech_iconworkphone24 */
    	public static final int icon_work_24 = 0;
    	
    	/** BtnDialTextField */
    	public static final int btn_dial_textfield = 0;
    	
    	/** BtnDialTextField2 */
    	public static final int btn_dial_textfield_active = 0;
    	
    	/** btnDialDelete */
    	public static final int btn_dial_delete = 0;
    	
    	/** btnDialDelete2 */
    	public static final int btn_dial_delete_active = 0;
    	
    	/** Dial number icon */
    	public static final int ic_dial_number = 0;
    	
    	/** expander_ic_expandableListView */
    	public static final int expander_ic_expandablelistview = 0;
	}
	
	/**
	 * Raw resource ids, opened as byte streams with Resources.openRawResource. occ_parse points at
	 * R.raw.occ_xml, so the proxy name and the resource name differ; search for occ_xml to find
	 * the file itself.
	 */
	public class raw
	{
		/** Legal notices */
		public static final int legal_notice = R.raw.legal_notice;
		
		/** OCC parse */
		public static final int occ_parse = R.raw.occ_xml;
	}
	
	/**
	 * Ids of compiled XML resources, read with Resources.getXml as an XmlResourceParser.
	 * excluded_account_for_edition holds 0 rather than an R.xml reference. Because getXml(0)
	 * throws Resources.NotFoundException, a caller must test for 0 before loading that one.
	 */
	public class xml
	{
		/** Application account authenticator */
		public static final int account = R.xml.account;
		
		/** Default accounts */
		public static final int default_account = R.xml.default_account;
		
		/** Excluded accounts */
		public static final int excluded_account = R.xml.excluded_account;
		
		/** Excluded accounts for edition */
		public static final int excluded_account_for_edition = 0;
		
		/** Synchronization mapping */
		public static final int servicefactory = R.xml.servicefactory;
	}
	
	/**
	 * Layout ids passed to setContentView or LayoutInflater.inflate. Almost every name equals its
	 * R.layout entry. add_photo and image_cropping hold 0 instead, and inflating id 0 throws
	 * Resources.NotFoundException, so code using either must check for 0 first. history_list_item
	 * and sync_history_item carry the same doc text but forward different layouts.
	 */
	public class layout
	{
		/** About activity */
		public static final int about_activity = R.layout.about_activity;
		
		/** Discover activity */
		public static final int discover_activity = R.layout.discover_activity;
		
		/** about_notice_activity */
		public static final int about_notice_activity = R.layout.about_notice_activity;
		
		/** History list activity */
		public static final int history_list_activity = R.layout.history_list_activity;
		
		/** Help activity */
		public static final int help_activity = R.layout.help_activity;
		
		/** Media selection activity */
		public static final int media_selection_activity = R.layout.media_selection_activity;

		/** History item */
		public static final int history_list_item = R.layout.history_list_item;
		
		/** Welcome activity */
		public static final int welcome_activity = R.layout.welcome_activity;
		
		/** Media gallery header */
		public static final int media_gallery_header = R.layout.media_gallery_header;
		
		/** Sync activity */
		public static final int sync_activity = R.layout.sync_activity;
		
		/** Phone activity */
		public static final int phonebackup_activity = R.layout.phonebackup_activity;
		
		/** Reminder activity */
		public static final int reminder_activity = R.layout.reminder_activity;
		
		/** OCC information activity */
		public static final int occ_info_activity = R.layout.occ_info_activity;
		
		/** Splash screen activity */
		public static final int splashscreen_activity = R.layout.splashscreen_activity;
		
		/** SIM Import activity */
		public static final int sim_import_activity = R.layout.sim_import_activity;
		
		/** Media thumnail holder */
		public static final int media_thumbnail = R.layout.media_thumbnail;
		
		/** Media gallery row */
		public static final int media_gallery_row = R.layout.media_gallery_row;
		
		/** Media gallery footer */
		public static final int media_gallery_footer = R.layout.media_gallery_footer;
		
		/** Force update activity */
		public static final int force_update_activity = R.layout.force_update_activity;
		
		/** Popup activity */
		public static final int popup_activity = R.layout.popup_activity;
		
		/** Terms and conditions activity */
		public static final int terms_conditions_activity = R.layout.terms_conditions_activity;
		
		/** Select db activity */
		public static final int select_db_activity = R.layout.select_db_activity;
		
		/** Select db list item */
		public static final int select_db_list_item = R.layout.select_db_list_item;
		
		/** Settings activity */
		public static final int settings_activity = R.layout.settings_activity;
		
		/** Settings checker activity */
		public static final int settings_checker_activity = R.layout.settings_checker_activity;
		
		/** Settings mode activity */
		public static final int settings_mode_activity = R.layout.settings_mode_activity;
		
		/** Settings account activity */
		public static final int settings_account_activity = R.layout.settings_account_activity;
		
		/** Settings mode day sync activity */
		public static final int settings_autosync_dayofweek_activity = R.layout.settings_autosync_dayofweek_activity;
		
		/** Settings mode day sync activity */
		public static final int settings_autosync_dayofmonth_activity = R.layout.settings_autosync_dayofmonth_activity;
		
		/** Settings roaming activity */
		public static final int settings_roaming_activity = R.layout.settings_roaming_activity;
		
		/** Auth needed activity */
		public static final int auth_needed_activity = R.layout.auth_needed_activity;
		
		/** DB Status activity */
		public static final int db_status_activity = R.layout.db_status_activity;
		
		/** Sync history */
		public static final int sync_history = R.layout.sync_history;
		
		/** Full sync history */
		public static final int sync_history_full = R.layout.sync_history_full;
		
		/** History item */
		public static final int sync_history_item = R.layout.sync_history_item;
		
		/** History empty item */
		public static final int sync_history_empty_item = R.layout.sync_history_empty_item;
		
		/** Sync History group header */
		public static final int sync_history_header = R.layout.sync_history_header;
		
		/** Button bar */
		public static final int two_buttons_bar = R.layout.two_buttons_bar;
		
		/** Contact photo activity for taking or selecting a photo pop-up*/
		public static final int add_photo = 0;
		
		/** image cropping for zooming a photo happen in image cropping */
		public static final int image_cropping = 0;
	
		/** item list content of settings */
		public static final int item_list = R.layout.item_list;
		
		/** methodlist content of settings */
		public static final int methods_list_item = R.layout.methods_list_item;
		
		/** Notification progress bar */
		public static final int notification_progress_bar = R.layout.notification_progress_bar;
		
		/** methodlist content of methods_list_dlg dialogue */
		public static final int methods_list_dlg = R.layout.methods_list_dlg;
		
		/** Menu item separator */
		public static final int menu_item_separator = R.layout.menu_item_separator;
		
		/** Floating Button Bar */
		public static final int floating_button_bar = R.layout.floating_button_bar;
		
	}
	
	/**
	 * View ids used with findViewById and in click handlers. Three kinds of value sit together
	 * here. Most fields forward R.id entries. buttonOk, buttonCancel, handle, parent, image,
	 * cropZoneSquare and cropZoneCircle hold 0. The dialer codes further down are negative or zero
	 * numbers with no R entry. Fields that share a value cannot both appear as case labels in one
	 * switch, because Java rejects duplicate case constants at compile time.
	 */
	public class id
	{
		/** Next button */
		public static final int button_next = R.id.button_next;
		
		/** Accept button */
		public static final int button_accept = R.id.button_accept;
		
		/** Decline button */
		public static final int button_decline = R.id.button_decline;
		
		/** Discover button */
		public static final int button_discover = R.id.button_discover;
		
		/** Left button */
		public static final int button_left = R.id.button_left;
		
		/** Right button */
		public static final int button_right = R.id.button_right;
		
		/** Toggle button */
		public static final int toggle_button = R.id.toggle_button;
		
		/** Toggle layout */
		public static final int toggle_layout = R.id.toggle_layout;
		
		/** Cancel button for popup */
		public static final int button_negative = R.id.button_negative;
		
		/** Positive button for popup */
		public static final int button_positive = R.id.button_positive;
		
		/** Wifi settings button */
		public static final int button_wifi_settings = R.id.button_wifi_settings;
		
		/** Roaming */
		public static final int roaming = R.id.roaming;
		
		/** Don't remind me again button */
		public static final int button_dont_remind = R.id.button_dont_remind;
		
		/** button_legal_notice button */
		public static final int button_legal_notice = R.id.button_legal_notice;
			
		/** Faq button */
		public static final int button_faq = R.id.button_faq;

		/** Terms button */
		public static final int button_terms = R.id.button_terms;
		
		/** Quit button */
		public static final int button_quit = R.id.button_quit;
		
		/** Stop sync */
		public static final int stop_sync = R.id.stop_sync;
		
		/** Help button */
		public static final int button_help = R.id.button_help;
		
		/** Help text */
		public static final int help_text = R.id.help_text;
		
		/** Legal notice webview */
		public static final int legal_notice_webview = R.id.legal_notice_webview;
		
		/** Button bar */
		public static final int button_bar = R.id.button_bar;
		
		/** confirm button in reminder list */
		public static final int buttonOk = 0;
		
		/** cancel button in backup reminder list */
		public static final int buttonCancel = 0;
		
		/** weekly button in auto sync mode */
		public static final int buttonmodeweekly = R.id.buttonmodeweekly;                
		
		/** weekly text button in auto sync mode */
		public static final int textmodeweekly = R.id.textmodeweekly;
		
		/** monthly button in auto sync mode */
		public static final int buttonmodemonthly = R.id.buttonmodemonthly;
		
		/** monthly text button in auto sync mode */
		public static final int textmodemonthly = R.id.textmodemonthly;
		
		/** at changes button in auto sync mode */
		public static final int buttonmodeatchanges = R.id.buttonmodeatchanges;
		
		/** manual button in auto sync mode */
		public static final int buttonmodemanual = R.id.buttonmodemanual;
		
		/** daily button in auto sync mode */
		public static final int buttonmodedaily = R.id.buttonmodedaily;
		
		/** mode list view in auto sync mode */
		public static final int mode_list = R.id.mode_list;                    
		
		/** mode list view items in auto sync mode */
		public static final int item_mode_manual = R.id.item_mode_manual;              
		/**
		 * Forwards R.id.item_mode_monthly. With the lines around it, this forms a set of five list
		 * row ids for the manual, monthly, at-changes, daily and weekly modes, declared apart from
		 * the buttonmode ids above.
		 */
		public static final int item_mode_monthly = R.id.item_mode_monthly;
		/**
		 * Forwards R.id.item_mode_at_changes; the name differs from buttonmodeatchanges only by
		 * its underscores and item prefix.
		 */
		public static final int item_mode_at_changes = R.id.item_mode_at_changes;
		/**
		 * Forwards R.id.item_mode_daily under the same name.
		 */
		public static final int item_mode_daily = R.id.item_mode_daily;
		/**
		 * Forwards R.id.item_mode_weekly, the last of the five mode row ids.
		 */
		public static final int item_mode_weekly = R.id.item_mode_weekly;     
		
		/** Radio group */
		public static final int radio_group = R.id.radio_group;
		
		/** day buttons in auto sync mode */
		public static final int buttondaymonday = R.id.buttondaymonday;
		/**
		 * Forwards R.id.buttondaytuesday. The seven day ids run from Monday to Sunday in source
		 * order only; that order says nothing about their numeric values.
		 */
		public static final int buttondaytuesday = R.id.buttondaytuesday;
		/**
		 * Forwards R.id.buttondaywednesday unchanged.
		 */
		public static final int buttondaywednesday = R.id.buttondaywednesday;
		/**
		 * Forwards R.id.buttondaythursday unchanged.
		 */
		public static final int buttondaythursday = R.id.buttondaythursday;
		/**
		 * Forwards R.id.buttondayfriday unchanged.
		 */
		public static final int buttondayfriday = R.id.buttondayfriday;
		/**
		 * Forwards R.id.buttondaysaturday unchanged.
		 */
		public static final int buttondaysaturday = R.id.buttondaysaturday;
		/**
		 * Forwards R.id.buttondaysunday, the last day button; a week lookup that counts these
		 * seven ids gets exactly seven entries.
		 */
		public static final int buttondaysunday = R.id.buttondaysunday;
		   
		/** OCC account url */
		public static final int account_occ_url = R.id.account_occ_url;
		
		/** OCC account url text */
		public static final int account_occ_url_text = R.id.account_occ_url_text;
		
		/** OCC account url wifi */
		public static final int account_occ_url_wifi = R.id.account_occ_url_wifi;
		
		/** OCC account url wifi text */
		public static final int account_occ_url_wifi_text = R.id.account_occ_url_wifi_text;

		/** Account login */
		public static final int account_login = R.id.account_login;
		
		/** Account password */
		public static final int account_password = R.id.account_password;
		
		/** Account divider */
		public static final int account_divider = R.id.account_divider;

		
		/** auth needed expiring account name */
		public static final int account = R.id.account;
		
		/** auth needed expiring account url */
		public static final int account_url = R.id.account_url;
		
		/** auth needed expiring account url */
		public static final int account_url_text = R.id.account_url_text;
		
		/** auth needed expiring account url wifi */
		public static final int account_url_wifi = R.id.account_url_wifi;
		
		/** auth needed expiring account url wifi */
		public static final int account_url_wifi_text = R.id.account_url_wifi_text;
		
		/** auth needed switch mode */
		public static final int mode = R.id.mode;
		
		/** Grid */
		public static final int grid = R.id.grid;
		
		/** auth needed never account name */
		public static final int name = R.id.name;
		
		/** auth needed account image */
		public static final int photo = R.id.photo;
		
		/** Backup reminder text */
		public static final int backup_reminder_text = R.id.backup_reminder_text;
		
		/** Reminder */
		public static final int reminder = R.id.reminder;
		
		/** Activate wifi button */
		public static final int button_activate = R.id.button_activate;
		
		/** Popup reminder checker */
		public static final int checkbox = R.id.checkbox;
		
		/** Icon */
		public static final int icon = R.id.icon;
		
		/** Text */
		public static final int text = R.id.text;
		
		/** Text 1 */
		public static final int text1_sub = R.id.text1_sub;
		
		/** Text 2 */
		public static final int text2 = R.id.text2;
		
		/** Text 2 */
		public static final int text2_sub = R.id.text2_sub;
		
		/** Text 3 */
		public static final int text3_sub = R.id.text3_sub;
		
		/** Text 4 */
		public static final int text4_sub = R.id.text4_sub;
		
		/** History type text */
		public static final int history_type_text = R.id.history_type_text;
		
		/** Splash version */
		public static final int splash_version = R.id.splash_version;
		
		/** About version */
		public static final int about_version = R.id.about_version;
		
		/** About text */
		public static final int about_text2 = R.id.about_text2;
		
		/** Mode layout */
		public static final int mode_layout = R.id.mode_layout;
		
		/** Mode title */
		public static final int mode_title = R.id.mode_title;
		
		/** Mode text */
		public static final int mode_text = R.id.mode_text;
		
		/** Date picker */
		public static final int date_picker = R.id.date_picker;
		
		/** Picker text */
		public static final int picker_text = R.id.picker_text;
		
		/**
		 * Dialer action codes with no R entry behind them. App resource ids generated by the build
		 * are positive, so these negative values cannot equal any R.id view id in a comparison.
		 */
		public static final int dialer_button_latest = -20;
		/**
		 * dialer_button_call is -21, one below dialer_button_latest.
		 */
		public static final int dialer_button_call = -21;
		/**
		 * dialer_button_save is -22, closing the action range -20 to -22.
		 */
		public static final int dialer_button_save = -22;
		
		/**
		 * Backspace is -12. It is declared before the digits but numbered after star (-10) and
		 * pound (-11). Below it, digits is -13, and no field here takes -14 to -19.
		 */
		public static final int backspace = -12;
		/**
		 * Each digit key from one to nine holds minus its digit, so negating the code gives the
		 * digit: seven is -7, and -(-7) is 7.
		 */
		public static final int one = -1;
		/**
		 * two is -2, following the minus-digit rule.
		 */
		public static final int two = -2;
		public static final int three = -3;
		public static final int four = -4;
		/**
		 * five is -5; negated it gives 5.
		 */
		public static final int five = -5;
		public static final int six = -6;
		public static final int seven = -7;
		public static final int eight = -8;
		/**
		 * nine is -9, the lowest digit code.
		 */
		public static final int nine = -9;
		/**
		 * zero also fits the minus-digit rule, since -0 is 0. That value is shared with buttonOk,
		 * buttonCancel, handle, parent, image, cropZoneSquare and cropZoneCircle, so a switch
		 * cannot list zero together with any of them.
		 */
		public static final int zero = 0;
		/**
		 * star (-10) and pound (-11) are the first values past the digits. A test code <= -10
		 * separates star, pound, backspace (-12) and digits (-13) from the digit keys, and the
		 * action codes -20 to -22 also pass it.
		 */
		public static final int star = -10;
		/**
		 * pound is -11; negating it gives 11, which is not a digit.
		 */
		public static final int pound = -11;
		/**
		 * digits is -13, the lowest of the keypad codes outside the action range.
		 */
		public static final int digits = -13;
		
		/** color of background handle in zoom image */
		public static final int handle = 0;
		
		/**
		 * parent holds 0 rather than an R.id value. Views built from layouts get their ids from
		 * R.id, so no such view carries this value unless code calls setId with 0.
		 */
		public static final int parent = 0;
		/**
		 * image holds 0 as well, and so equals parent, handle and zero.
		 */
		public static final int image = 0;
		/**
		 * From here the R.id forwards are listed without doc text; each keeps its R name, so the
		 * resource name is the search key.
		 */
		public static final int textview = R.id.textview;
		public static final int popup_text = R.id.popup_text;
		public static final int popup_title = R.id.popup_title;
		public static final int popup_icon = R.id.popup_icon;
		public static final int popup_separator = R.id.popup_separator;
		/**
		 * title forwards R.id.title. It is a separate field from status_bar_title and popup_title,
		 * each pointing at its own R.id entry.
		 */
		public static final int title = R.id.title;
		public static final int status_bar_title = R.id.status_bar_title;
		public static final int status_bar_text = R.id.status_bar_text;
		public static final int seek_text = R.id.seek_text;
		public static final int seek_bar = R.id.seek_bar;
		/**
		 * Forwards R.id.progressbar. contact_progress_bar further down forwards a different entry,
		 * so the two names are not interchangeable.
		 */
		public static final int progressbar = R.id.progressbar;
		/**
		 * discardButton and saveButton keep the camel case of their R.id entries, unlike most
		 * fields here.
		 */
		public static final int discardButton = R.id.discardButton;
		public static final int saveButton = R.id.saveButton;
		/**
		 * cropZoneSquare and cropZoneCircle both hold 0, so they are equal to each other and
		 * cannot tell two views apart by id.
		 */
		public static final int cropZoneSquare = 0;
		public static final int cropZoneCircle = 0;
		/**
		 * contact_name, contact_count and contact_progress_bar forward R.id entries of the same
		 * names.
		 */
		public static final int contact_name = R.id.contact_name;
		public static final int contact_count = R.id.contact_count;
		public static final int contact_progress_bar = R.id.contact_progress_bar;
		/**
		 * The history_ ids from here to history_status forward R.id entries one for one. The
		 * added, modified and deleted fields come in device and server triples.
		 */
		public static final int history_list = R.id.history_list;
		public static final int history_item = R.id.history_item;
		public static final int history_type = R.id.history_type;
		public static final int history_size = R.id.history_size;
		public static final int history_device = R.id.history_device;
		/**
		 * The separator ids are interleaved with the history fields in this list; their position
		 * here carries no meaning for the layout.
		 */
		public static final int separator_top = R.id.separator_top;
		public static final int separator_type = R.id.separator_type;
		public static final int history_server = R.id.history_server;
		public static final int separator_device = R.id.separator_device;
		public static final int history_duration = R.id.history_duration;
		public static final int history_added_device = R.id.history_added_device;
		public static final int history_modified_device = R.id.history_modified_device;
		public static final int history_deleted_device = R.id.history_deleted_device;
		public static final int history_added_server = R.id.history_added_server;
		public static final int history_modified_server = R.id.history_modified_server;
		public static final int history_deleted_server = R.id.history_deleted_server;
		public static final int history_date = R.id.history_date;
		public static final int history_status = R.id.history_status;
		/**
		 * time forwards R.id.time. Its string counterparts in the string class, such as
		 * time_hours, are a different resource type.
		 */
		public static final int time = R.id.time;
		public static final int webview = R.id.webview;
		public static final int import_step = R.id.import_step;
		public static final int splash_step = R.id.splash_step;
		public static final int details = R.id.details;
		public static final int status = R.id.status;
		/**
		 * daily, monthly and weekly are three R.id entries distinct in name from buttonmodedaily,
		 * item_mode_daily and the other mode ids above.
		 */
		public static final int daily = R.id.daily;
		public static final int monthly = R.id.monthly;
		public static final int weekly = R.id.weekly;
		public static final int selected_count = R.id.selected_count;
		public static final int divider = R.id.divider;
		/**
		 * db_sync_status shares its name with string.db_sync_status; only the nested class name
		 * tells a view id from a string id.
		 */
		public static final int db_sync_status = R.id.db_sync_status;
		/**
		 * The three db_status_sync_ ids forward R.id entries for the ok, later and now cases under
		 * identical names.
		 */
		public static final int db_status_sync_ok = R.id.db_status_sync_ok;
		public static final int db_status_sync_later = R.id.db_status_sync_later;
		public static final int db_status_sync_now = R.id.db_status_sync_now;
		
		/** OCC info continue button */
		public static final int occ_info_continue_button = R.id.occ_info_continue_button;
		
		/** OCC info install button */
		public static final int occ_info_install_button = R.id.occ_info_install_button;
		
		/** OCC present details */
		public static final int occ_present_details = R.id.occ_present_details;
		
		/** OCC absent details */
		public static final int occ_absent_details = R.id.occ_absent_details;
		
		/** Type */
		public static final int type = R.id.type;
		
		/** Toggle text */
		public static final int toggle_text = R.id.toggle_text;
		
		/**
		 * This last block lists R.id forwards in alphabetical order, from animation to
		 * welcome_text, again without doc text.
		 */
		public static final int animation = R.id.animation;
		public static final int database_name = R.id.database_name;
		public static final int database_selection_list = R.id.database_selection_list;
		/**
		 * major_release_update and its _no and _yes companions forward three separate R.id
		 * entries.
		 */
		public static final int major_release_update = R.id.major_release_update;
		public static final int major_release_update_no = R.id.major_release_update_no;
		public static final int major_release_update_yes = R.id.major_release_update_yes;
		public static final int root = R.id.root;
		public static final int screen_header = R.id.screen_header;
		public static final int source = R.id.source;
		/**
		 * The status_ synced and not-synced ids come in pairs: a list id and a matching _title id.
		 */
		public static final int status_not_synced_dbs = R.id.status_not_synced_dbs;
		public static final int status_not_synced_dbs_title = R.id.status_not_synced_dbs_title;
		public static final int status_synced_dbs = R.id.status_synced_dbs;
		public static final int status_synced_dbs_title = R.id.status_synced_dbs_title;
		public static final int sync_date = R.id.sync_date;
		public static final int sync_history_list = R.id.sync_history_list;
		/**
		 * sync_result and the two sync_result_details ids forward R.id entries. Names in the
		 * string class with the same text are string ids, not view ids.
		 */
		public static final int sync_result = R.id.sync_result;
		public static final int sync_result_details = R.id.sync_result_details;
		public static final int sync_result_details_media = R.id.sync_result_details_media;
		public static final int sync_status = R.id.sync_status;
		public static final int sync_type = R.id.sync_type;
		/**
		 * textnotification forwards R.id.textnotification, spelled without an underscore as in R.
		 */
		public static final int textnotification = R.id.textnotification;
		public static final int welcome_link_terms = R.id.welcome_link_terms;
		/**
		 * welcome_text also exists in the string class; the nested class name decides which id a
		 * caller gets.
		 */
		public static final int welcome_text = R.id.welcome_text;
	}
	
	/**
	 * String ids, resolved with Context.getString, getText or setText, or with getString(id, args)
	 * for formatted text. Most fields share their R.string name. A few are renamed, and a few hold
	 * 0, which Context.getString rejects with Resources.NotFoundException. The fields are kept in
	 * alphabetical order, which makes duplicates easy to spot.
	 */
	public class string
	{
		/**
		 * Has the same field name as id.about_text2 but is a string id.
		 * AppResProxy.string.about_text2 and AppResProxy.id.about_text2 are unrelated values.
		 */
		public static final int about_text2 = R.string.about_text2;
		public static final int about_url = R.string.about_url;
		/**
		 * add_photo_avatar and the two add_photo_camera fields hold 0, not R.string references.
		 * Callers must check for 0 before resolving them, or getString throws.
		 */
		public static final int add_photo_avatar = 0;
		public static final int add_photo_camera = 0;
		public static final int add_photo_camera_album = 0;
		public static final int app_name = R.string.app_name;
		/**
		 * app_status_blacklisted and app_status_roaming also hold 0 and need the same check before
		 * any getString call.
		 */
		public static final int app_status_blacklisted = 0;
		public static final int app_status_roaming = 0;
		public static final int auth_needed_expired_text = R.string.auth_needed_expired_text;
		public static final int auth_needed_expired_title = R.string.auth_needed_expired_title;
		public static final int auth_needed_header = R.string.auth_needed_header;
		public static final int auth_needed_never_text = R.string.auth_needed_never_text;
		public static final int auth_needed_never_title = R.string.auth_needed_never_title;
		public static final int backup_header = R.string.backup_header;
		/**
		 * backup_help_text forwards R.string.backup_restore_help_text. The resource name covers
		 * both backup and restore, while the other help texts keep their R names.
		 */
		public static final int backup_help_text = R.string.backup_restore_help_text;
		public static final int backup_help_text_edit_url_available = R.string.backup_help_text_edit_url_available;
		public static final int backup_help_text_edit_url_unavailable = R.string.backup_help_text_edit_url_unavailable;
		public static final int backup_partial = R.string.backup_partial;
		public static final int backup_progress = R.string.backup_progress;
		public static final int backup_reminder_header = R.string.backup_reminder_header;
		public static final int backup_reminder_text = R.string.backup_reminder_text;
		public static final int backup_success = R.string.backup_success;
		public static final int button_activate_wifi = R.string.button_activate_wifi;
		public static final int button_cancel = R.string.button_cancel;
		public static final int button_continue = R.string.button_continue;
		public static final int button_done = R.string.button_done;
		public static final int button_negative_popup_reminder = R.string.button_negative_popup_reminder;
		public static final int button_no = R.string.button_no;
		public static final int button_occ_continue = R.string.button_occ_continue;
		public static final int button_occ_installer = R.string.button_occ_installer;
		public static final int button_ok = R.string.button_ok;
		public static final int button_positive_popup_reminder = R.string.button_positive_popup_reminder;
		public static final int button_quit = R.string.button_quit;
		public static final int button_resume_sync_negative = R.string.button_resume_sync_negative;
		public static final int button_resume_sync_positive = R.string.button_resume_sync_positive;
		public static final int button_save = R.string.button_save;
		public static final int button_stop = R.string.button_stop;
		public static final int button_sync_db_source = R.string.button_sync_db_source;
		public static final int button_sync_now = R.string.button_sync_now;
		public static final int button_yes = R.string.button_yes;
		public static final int database_contact = R.string.database_contact;
		public static final int database_event = R.string.database_event;
		public static final int database_feed = R.string.database_feed;
		public static final int database_file = R.string.database_file;
		public static final int database_message = R.string.database_message;
		public static final int database_photo = R.string.database_photo;
		public static final int database_profile = R.string.database_profile;
		public static final int database_selection_autosync_header = R.string.database_selection_autosync_header;
		public static final int database_selection_autosync_list_title = R.string.database_selection_autosync_list_title;
		public static final int database_selection_restore_header = R.string.database_selection_restore_header;
		public static final int database_selection_restore_list_title = R.string.database_selection_restore_list_title;
		public static final int database_sms = R.string.database_sms;
		public static final int database_sn = R.string.database_sn;
		public static final int database_video = R.string.database_video;
		/**
		 * The eight dateutils_ fields from here to dateutils_yesterday each forward the R.string
		 * entry of the same name; the text itself lives in the string resources.
		 */
		public static final int dateutils_datetime_prefix = R.string.dateutils_datetime_prefix;
		public static final int dateutils_days_ago = R.string.dateutils_days_ago;
		public static final int dateutils_last_month = R.string.dateutils_last_month;
		public static final int dateutils_last_week = R.string.dateutils_last_week;
		public static final int dateutils_months_ago = R.string.dateutils_months_ago;
		public static final int dateutils_today = R.string.dateutils_today;
		public static final int dateutils_weeks_ago = R.string.dateutils_weeks_ago;
		public static final int dateutils_yesterday = R.string.dateutils_yesterday;
		public static final int db_sync_status = R.string.db_sync_status;
		public static final int error_creating_account_alreadyexist = R.string.error_creating_account_alreadyexist;
		public static final int history_contact = R.string.history_contact;
		public static final int history_device = R.string.history_device;
		public static final int history_event = R.string.history_event;
		public static final int history_photo = R.string.history_photo;
		public static final int history_server = R.string.history_server;
		/**
		 * history_size_kb and history_size_mb forward two separate strings. Which one is used for
		 * a given size is decided by the caller, not here.
		 */
		public static final int history_size_kb = R.string.history_size_kb;
		public static final int history_size_mb = R.string.history_size_mb;
		public static final int history_sms = R.string.history_sms;
		public static final int history_status_bad_auth = R.string.history_status_bad_auth;
		public static final int history_status_database_client_full = R.string.history_status_database_client_full;
		public static final int history_status_database_server_full = R.string.history_status_database_server_full;
		public static final int history_status_ko = R.string.history_status_ko;
		public static final int history_status_low_battery = R.string.history_status_low_battery;
		public static final int history_status_network_roaming = R.string.history_status_network_roaming;
		public static final int history_status_network_unavailable = R.string.history_status_network_unavailable;
		public static final int history_status_network_wifi = R.string.history_status_network_wifi;
		public static final int history_status_ok = R.string.history_status_ok;
		public static final int history_status_partial_sync = R.string.history_status_partial_sync;
		public static final int history_status_sim_swap_forbidden = R.string.history_status_sim_swap_forbidden;
		public static final int history_status_stopped = R.string.history_status_stopped;
		public static final int history_status_token_expired = R.string.history_status_token_expired;
		public static final int history_type_backup = R.string.history_type_backup;
		public static final int history_type_restore = R.string.history_type_restore;
		public static final int history_video = R.string.history_video;
		public static final int item_selected = R.string.item_selected;
		public static final int main_about = R.string.main_about;
		public static final int main_backup = R.string.main_backup;
		public static final int main_history = R.string.main_history;
		public static final int main_more_info = R.string.main_more_info;
		public static final int main_restore = R.string.main_restore;
		public static final int main_settings = R.string.main_settings;
		public static final int main_sync = R.string.main_sync;
		/**
		 * media_local_selection_button_select_all forwards
		 * R.string.media_selection_button_select_all, dropping the word local, so the resource
		 * name is shorter than the field name.
		 */
		public static final int media_local_selection_button_select_all = R.string.media_selection_button_select_all;
		/**
		 * media_local_selection_button_select_new is renamed the same way and forwards
		 * R.string.media_selection_button_select_new.
		 */
		public static final int media_local_selection_button_select_new = R.string.media_selection_button_select_new;
		public static final int media_local_selection_text = R.string.media_local_selection_text;
		public static final int media_local_selection_text2 = R.string.media_local_selection_text2;
		public static final int media_local_selection_title_first_backup = R.string.media_local_selection_title_first_backup;
		public static final int media_local_selection_title_next_backup = R.string.media_local_selection_title_next_backup;
		public static final int media_remote_selection_text = R.string.media_remote_selection_text;
		public static final int media_remote_selection_text2 = R.string.media_remote_selection_text2;
		public static final int media_remote_selection_title = R.string.media_remote_selection_title;
		public static final int media_selection_count = R.string.media_selection_count;
		public static final int message_authentification_failed = R.string.message_authentification_failed;
		public static final int message_delivered = R.string.message_delivered;
		public static final int message_sending = R.string.message_sending;
		public static final int message_sent = R.string.message_sent;
		public static final int message_unsent = R.string.message_unsent;
		public static final int message_unsent_generic_failure = R.string.message_unsent_generic_failure;
		public static final int message_unsent_no_service = R.string.message_unsent_no_service;
		public static final int message_unsent_null_pdu = R.string.message_unsent_null_pdu;
		public static final int message_unsent_radio_off = R.string.message_unsent_radio_off;
		public static final int more_info_url_faq = R.string.more_info_url_faq;
		public static final int more_info_url_help = R.string.more_info_url_help;
		public static final int more_info_url_terms = R.string.more_info_url_terms;
		public static final int notification_account_db_change_add = R.string.notification_account_db_change_add;
		public static final int notification_account_db_change_del = R.string.notification_account_db_change_del;
		public static final int notification_authneeded_text = R.string.notification_authneeded_text;
		public static final int notification_authneeded_title = R.string.notification_authneeded_title;
		public static final int notification_cannotsyncschedule_text = R.string.notification_cannotsyncschedule_text;
		public static final int notification_database_client_full = R.string.notification_database_client_full;
		public static final int notification_database_server_full = R.string.notification_database_server_full;
		public static final int notification_discover = R.string.notification_discover;
		public static final int notification_first_source_sync = R.string.notification_first_source_sync;
		public static final int notification_first_source_sync_title = R.string.notification_first_source_sync_title;
		public static final int notification_no_connection_text = R.string.notification_no_connection_text;
		public static final int notification_no_connection_title = R.string.notification_no_connection_title;
		public static final int notification_reminder_text = R.string.notification_reminder_text;
		public static final int notification_reminder_title = R.string.notification_reminder_title;
		public static final int occ_absent_text = R.string.occ_absent_text;
		public static final int occ_notification_header = R.string.occ_notification_header;
		public static final int occ_notification_text = R.string.occ_notification_text;
		public static final int occ_notification_title = R.string.occ_notification_title;
		public static final int occ_present_text = R.string.occ_present_text;
		public static final int ok = R.string.ok;
		public static final int phone_account_name = R.string.phone_account_name;
		public static final int phone_label_home = R.string.phone_label_home;
		/**
		 * The phone_label_ fields forward the home, mobile and work labels under their R names.
		 */
		public static final int phone_label_mobile = R.string.phone_label_mobile;
		public static final int phone_label_work = R.string.phone_label_work;
		public static final int photo = R.string.photo;
		public static final int photo_selection_backup_header = R.string.photo_selection_backup_header;
		public static final int photo_selection_restore_header = R.string.photo_selection_restore_header;
		public static final int photos = R.string.photos;
		public static final int popup_account_error = R.string.popup_account_error;
		public static final int popup_backup_changes = R.string.popup_backup_changes;
		public static final int popup_backup_changes_prefix = R.string.popup_backup_changes_prefix;
		public static final int popup_backup_changes_suffix = R.string.popup_backup_changes_suffix;
		public static final int popup_backup_interrupted = R.string.popup_backup_interrupted;
		public static final int popup_backup_time = R.string.popup_backup_time;
		public static final int popup_database_client_full = R.string.popup_database_client_full;
		public static final int popup_database_client_full_media = R.string.popup_database_client_full_media;
		public static final int popup_database_server_full = R.string.popup_database_server_full;
		public static final int popup_database_server_full_media = R.string.popup_database_server_full_media;
		public static final int popup_error_title = R.string.popup_error_title;
		public static final int popup_import_sim_text = R.string.popup_import_sim_text;
		public static final int popup_import_sim_title = R.string.popup_import_sim_title;
		public static final int popup_last_backup_failure = R.string.popup_last_backup_failure;
		public static final int popup_last_restore_failure = R.string.popup_last_restore_failure;
		public static final int popup_last_sync_failure = R.string.popup_last_sync_failure;
		public static final int popup_login_missing = R.string.popup_login_missing;
		public static final int popup_multimedia_deactivation_launch_occ = R.string.popup_multimedia_deactivation_launch_occ;
		public static final int popup_multimedia_deactivation_text = R.string.popup_multimedia_deactivation_text;
		public static final int popup_multimedia_deactivation_title = R.string.popup_multimedia_deactivation_title;
		public static final int popup_multimedia_deactivation_visit_android_market = R.string.popup_multimedia_deactivation_visit_android_market;
		public static final int popup_network_issue = R.string.popup_network_issue;
		public static final int popup_network_issue_wifi_auth = R.string.popup_network_issue_wifi_auth;
		public static final int popup_no_login = R.string.popup_no_login;
		public static final int popup_no_password = R.string.popup_no_password;
		public static final int popup_occ_title = R.string.popup_occ_title;
		public static final int popup_password_missing = R.string.popup_password_missing;
		public static final int popup_reminder = R.string.popup_reminder;
		public static final int popup_renew_token_forbidden_error = R.string.popup_renew_token_forbidden_error;
		public static final int popup_restore_interrupted = R.string.popup_restore_interrupted;
		public static final int popup_restore_time = R.string.popup_restore_time;
		public static final int popup_roaming = R.string.popup_roaming;
		public static final int popup_stop_sim_import = R.string.popup_stop_sim_import;
		public static final int popup_sync_changes = R.string.popup_sync_changes;
		public static final int popup_sync_changes_suffix = R.string.popup_sync_changes_suffix;
		public static final int popup_sync_interrupted = R.string.popup_sync_interrupted;
		public static final int popup_sync_issue = R.string.popup_sync_issue;
		public static final int popup_sync_unknown_device = R.string.popup_sync_unknown_device;
		public static final int popup_updated_network_issue_text = R.string.popup_updated_network_issue_text;
		public static final int popup_wifi_required_for_backup = R.string.popup_wifi_required_for_backup;
		public static final int popup_wifi_required_for_restore = R.string.popup_wifi_required_for_restore;
		public static final int reminder_header = R.string.reminder_header;
		public static final int restore_header = R.string.restore_header;
		public static final int restore_partial = R.string.restore_partial;
		public static final int restore_progress = R.string.restore_progress;
		public static final int restore_success = R.string.restore_success;
		public static final int service_app_status_started = R.string.service_app_status_started;
		public static final int service_sync_contact = R.string.service_sync_contact;
		public static final int service_sync_file = R.string.service_sync_file;
		public static final int service_sync_label = R.string.service_sync_label;
		public static final int service_sync_started = R.string.service_sync_started;
		public static final int settings_account = R.string.settings_account;
		public static final int settings_choose_sync_mode = R.string.settings_choose_sync_mode;
		/**
		 * settings_dayofmonth_format, settings_monthly_format and settings_weekly_format are named
		 * as format strings. The number of arguments each needs is set in the resource text, and
		 * if getString(id, args) gets too few, String.format throws
		 * MissingFormatArgumentException.
		 */
		public static final int settings_dayofmonth_format = R.string.settings_dayofmonth_format;
		public static final int settings_friday = R.string.settings_friday;
		public static final int settings_mode_at_any_change = R.string.settings_mode_at_any_change;
		public static final int settings_mode_at_every_n_changes_prefix = R.string.settings_mode_at_every_n_changes_prefix;
		public static final int settings_mode_at_every_n_changes_suffix = R.string.settings_mode_at_every_n_changes_suffix;
		public static final int settings_mode_daily = R.string.settings_mode_daily;
		public static final int settings_mode_manual = R.string.settings_mode_manual;
		public static final int settings_mode_monthly = R.string.settings_mode_monthly;
		public static final int settings_mode_monthly_nd = R.string.settings_mode_monthly_nd;
		public static final int settings_mode_monthly_rd = R.string.settings_mode_monthly_rd;
		public static final int settings_mode_monthly_st = R.string.settings_mode_monthly_st;
		public static final int settings_mode_monthly_th = R.string.settings_mode_monthly_th;
		public static final int settings_mode_sync = R.string.settings_mode_sync;
		public static final int settings_mode_sync_header = R.string.settings_mode_sync_header;
		public static final int settings_mode_weekly = R.string.settings_mode_weekly;
		public static final int settings_monday = R.string.settings_monday;
		public static final int settings_monthly_format = R.string.settings_monthly_format;
		public static final int settings_reminder = R.string.settings_reminder;
		public static final int settings_reminder_text = R.string.settings_reminder_text;
		public static final int settings_roaming_activated = R.string.settings_roaming_activated;
		public static final int settings_roaming_deactivated = R.string.settings_roaming_deactivated;
		public static final int settings_saturday = R.string.settings_saturday;
		public static final int settings_sunday = R.string.settings_sunday;
		public static final int settings_thursday = R.string.settings_thursday;
		public static final int settings_tuesday = R.string.settings_tuesday;
		public static final int settings_wednesday = R.string.settings_wednesday;
		public static final int settings_weekly_format = R.string.settings_weekly_format;
		public static final int sim_import_done = R.string.sim_import_done;
		/**
		 * sim_import_done_0 and sim_import_done_1 are separate resources next to sim_import_done.
		 * The caller picks one of the three by id.
		 */
		public static final int sim_import_done_0 = R.string.sim_import_done_0;
		public static final int sim_import_done_1 = R.string.sim_import_done_1;
		public static final int sim_swap = R.string.sim_swap;
		public static final int sim_swap_toast = R.string.sim_swap_toast;
		public static final int splash_step = R.string.splash_step;
		public static final int status_no_contact_account = R.string.status_no_contact_account;
		public static final int status_synced_db_title = R.string.status_synced_db_title;
		public static final int stop_backup = R.string.stop_backup;
		public static final int stop_restore = R.string.stop_restore;
		public static final int stop_sync = R.string.stop_sync;
		public static final int sync_authenticating = R.string.sync_authenticating;
		public static final int sync_backup_suspending = R.string.sync_backup_suspending;
		public static final int sync_cannotrun_lowbattery = R.string.sync_cannotrun_lowbattery;
		public static final int sync_checking_differences = R.string.sync_checking_differences;
		public static final int sync_connecting = R.string.sync_connecting;
		public static final int sync_contact_db = R.string.sync_contact_db;
		public static final int sync_db = R.string.sync_db;
		public static final int sync_error_creating_account = R.string.sync_error_creating_account;
		public static final int sync_error_updating_account = R.string.sync_error_updating_account;
		public static final int sync_event_db = R.string.sync_event_db;
		public static final int sync_file_db = R.string.sync_file_db;
		public static final int sync_finalizing = R.string.sync_finalizing;
		public static final int sync_first_use = R.string.sync_first_use;
		public static final int sync_first_use_toast = R.string.sync_first_use_toast;
		public static final int sync_forbidden = R.string.sync_forbidden;
		public static final int sync_header = R.string.sync_header;
		public static final int sync_help_text = R.string.sync_help_text;
		public static final int sync_help_text_edit_url_available = R.string.sync_help_text_edit_url_available;
		public static final int sync_help_text_edit_url_unavailable = R.string.sync_help_text_edit_url_unavailable;
		public static final int sync_intializing = R.string.sync_intializing;
		public static final int sync_occ_url = R.string.sync_occ_url;
		public static final int sync_occ_wifi_url = R.string.sync_occ_wifi_url;
		public static final int sync_partial = R.string.sync_partial;
		public static final int sync_photo_db = R.string.sync_photo_db;
		public static final int sync_progress = R.string.sync_progress;
		public static final int sync_receive_item = R.string.sync_receive_item;
		public static final int sync_receiving = R.string.sync_receiving;
		public static final int sync_reminder_header = R.string.sync_reminder_header;
		public static final int sync_reminder_text = R.string.sync_reminder_text;
		public static final int sync_renew_token = R.string.sync_renew_token;
		public static final int sync_restore_suspending = R.string.sync_restore_suspending;
		public static final int sync_result_details = R.string.sync_result_details;
		public static final int sync_result_details_media = R.string.sync_result_details_media;
		public static final int sync_result_url = R.string.sync_result_url;
		public static final int sync_roaming_text = R.string.sync_roaming_text;
		public static final int sync_roaming_title = R.string.sync_roaming_title;
		public static final int sync_send_item = R.string.sync_send_item;
		public static final int sync_sending = R.string.sync_sending;
		public static final int sync_server_url = R.string.sync_server_url;
		public static final int sync_server_url_wifi = R.string.sync_server_url_wifi;
		public static final int sync_sms_db = R.string.sync_sms_db;
		public static final int sync_success = R.string.sync_success;
		public static final int sync_suspended = R.string.sync_suspended;
		public static final int sync_sync_item = R.string.sync_sync_item;
		public static final int sync_sync_suspending = R.string.sync_sync_suspending;
		public static final int sync_terminated = R.string.sync_terminated;
		/**
		 * sync_token_expires_soon holds 0 rather than an R.string reference, so it must be checked
		 * for 0 before any getString call, as with the other zero fields here.
		 */
		public static final int sync_token_expires_soon = 0;
		public static final int sync_video_db = R.string.sync_video_db;
		public static final int sync_wifi_text = R.string.sync_wifi_text;
		public static final int sync_wifi_title = R.string.sync_wifi_title;
		public static final int terms = R.string.terms;
		public static final int terms_header = R.string.terms_header;
		public static final int terms_link = R.string.terms_link;
		public static final int time_hours = R.string.time_hours;
		public static final int time_hours_ago = R.string.time_hours_ago;
		public static final int time_min_ago = R.string.time_min_ago;
		public static final int time_minutes = R.string.time_minutes;
		public static final int time_one_hour = R.string.time_one_hour;
		public static final int time_one_hour_ago = R.string.time_one_hour_ago;
		public static final int time_one_minute = R.string.time_one_minute;
		public static final int time_one_year = R.string.time_one_year;
		public static final int time_seconds = R.string.time_seconds;
		public static final int time_years = R.string.time_years;
		public static final int ui_activity_authenticating_waiting = R.string.ui_activity_authenticating_waiting;
		public static final int update_available_text = R.string.update_available_text;
		public static final int update_critical_text = R.string.update_critical_text;
		public static final int update_title = R.string.update_title;
		public static final int version_prefix = R.string.version_prefix;
		public static final int video = R.string.video;
		public static final int video_selection_backup_header = R.string.video_selection_backup_header;
		public static final int video_selection_restore_header = R.string.video_selection_restore_header;
		public static final int videos = R.string.videos;
		public static final int welcome_bad_provider_text = R.string.welcome_bad_provider_text;
		public static final int welcome_header = R.string.welcome_header;
		public static final int welcome_text = R.string.welcome_text;
		/**
		 * wifi_required is the last string field. It is a separate resource from sync_wifi_text
		 * and the popup_wifi_required_ strings.
		 */
		public static final int wifi_required = R.string.wifi_required;
	}
	
	/**
	 * Style ids, passed where an API expects a style resource, such as an animation style for a
	 * window. Both keep their R.style names, and neither is a view id.
	 */
	public class style
	{
		/** Filtering animation */
		public static final int Animation_TypingFilter = R.style.Animation_TypingFilter;
		
		/** Filtering animation restore button */
		public static final int Animation_TypingFilterRestore = R.style.Animation_TypingFilterRestore;
	}
	
	/**
	 * Color resource ids, resolved with Resources.getColor into packed ARGB ints. Passing one of
	 * these ids where a color value is expected would draw the id number as a color.
	 * solid_grey_dark and list_item_text hold 0, which getColor rejects with
	 * Resources.NotFoundException.
	 */
	public class color
	{
		/** Window background */
		public static final int window_background = R.color.window_background;
		
		/** Title color */
		public static final int title_color = R.color.title_color;
		
		/** Text color */
		public static final int text_color = R.color.text_color;
		
		/** Link text color */
		public static final int link_text_color = R.color.link_text_color;
		
		/** Transparent */
		public static final int transparent = R.color.transparent;
		
		/** Thumbnail click filter */
		public static final int selected_thumbnail_filter = R.color.selected_thumbnail_filter;
		
		/** Dark grey color */
		public static final int solid_grey_dark = 0;
		
		/** List item text color */
		public static final int list_item_text = 0;
	}
	
	/**
	 * Unlike the other nested classes, this one is static. settings_mode_radio_button_padding_left
	 * is an R.dimen reference, so it follows the generated table when resources are added or
	 * removed.
	 */
	public static final class dimen
	{
		/** Width between photo icon and text */
		public static final int text_add_photo = R.dimen.text_add_photo;
		/** Media selection Thumbnail width and height */
		public static final int thumbnail_size = R.dimen.thumbnail_size;
		/** Media selection Thumbnail spacing */
		public static final int thumbnail_spacing = R.dimen.thumbnail_spacing;
		/** Left padding for setting mode radio buttons */
		public static final int settings_mode_radio_button_padding_left = R.dimen.settings_mode_radio_button_padding_left;
	}
	
	/**
	 * Positions within the top-level styleable_ arrays, used as the index argument of TypedArray
	 * getters after Context.obtainStyledAttributes(attrs, styleable_X). They are literals, not
	 * copies of R.styleable indices, so each must equal its attribute's slot in the generated
	 * array. If attributes are added or reordered, a stale literal makes the getter read another
	 * attribute's value or its default.
	 */
	public class styleable
	{
		/** TabBar attributes */
		public static final int TabItem_bckNormal = 0;
		/**
		 * TabItem indices run from 0 to 11 without gaps, so styleable_TabItem must have at least
		 * twelve entries for TabItem_font to point inside it.
		 */
		public static final int TabItem_bckSelected = 1;
		public static final int TabItem_bckPressed = 2;
		public static final int TabItem_textColorNormal = 3;
		public static final int TabItem_textColorSelected = 4;
		public static final int TabItem_textColorPressed = 5;
		public static final int TabItem_tag = 6;
		public static final int TabItem_leftMargin = 7;
		public static final int TabItem_rightMargin = 8;
		public static final int TabItem_activity = 9;
		public static final int TabItem_selected = 10;
		/**
		 * TabItem_font is the highest TabItem index, so a new TabItem attribute would change the
		 * count that the line above depends on.
		 */
		public static final int TabItem_font = 11;
		
		/********************************/
		/** Button with Drawables attributes */
		public static final int BDrawableButton_srcCenterOn = 0;
		/**
		 * BDrawableButton indices form three groups of three: on at 0 to 2, off at 3 to 5, clicked
		 * at 6 to 8. Within each group the order is centre, right, left, so index = 3 × state +
		 * position; clicked left is 3 × 2 + 2 = 8.
		 */
		public static final int BDrawableButton_srcRightOn = 1;
		public static final int BDrawableButton_srcLeftOn = 2;
		
		/**
		 * The off group starts at 3, one group of three after the on group.
		 */
		public static final int BDrawableButton_srcCenterOff = 3;
		public static final int BDrawableButton_srcRightOff = 4;
		public static final int BDrawableButton_srcLeftOff = 5;
		
		/**
		 * The clicked group starts at 6; srcLeftClicked, at 8, is the highest BDrawableButton
		 * index, so the array needs at least nine entries.
		 */
		public static final int BDrawableButton_srcCenterClicked = 6;
		public static final int BDrawableButton_srcRightClicked = 7;
		public static final int BDrawableButton_srcLeftClicked = 8;

		/********************************/
		/** Simple Button with Drawables attributes */
		public static final int BImageButton_srcOn = 0;
		/**
		 * BImageButton indices 0 to 2 are the on, off and clicked images, and 3 to 5 repeat them
		 * for the checked state. The checked index is the plain index plus 3: srcClicked 2 becomes
		 * srcClickedChecked 5.
		 */
		public static final int BImageButton_srcOff = 1;
		public static final int BImageButton_srcClicked = 2;
		public static final int BImageButton_srcOnChecked = 3;
		public static final int BImageButton_srcOffChecked = 4;
		public static final int BImageButton_srcClickedChecked = 5;

		/********************************/
		/** Navigation bar attributes */
		public static final int BNavBar_buttonLeft = 0;
		/**
		 * BNavBar indices run 0 to 3, so styleable_BNavBar needs at least four entries.
		 */
		public static final int BNavBar_buttonRight = 1;
		public static final int BNavBar_textCenter = 2;
		public static final int BNavBar_animation = 3;
		
		/** Def color for list items that doesn't have backround drawables*/
		public static final int MyListView_bckg_default = 2;
		/**
		 * MyListView indices use slots 2 to 5, and slots 0 and 1 have no named constant here, so
		 * the generated array must hold at least six entries. bckg_pressed is 4 while
		 * bckg_selected, declared after it, is 3, so source order does not follow index order.
		 */
		public static final int MyListView_bckg_pressed = 4;
		public static final int  MyListView_bckg_selected = 3;
		public static final int  MyListView_dividerColor = 5;
		
		/** ButtonGridLayout - number of columns of grid */
		public static final int ButtonGridLayout_columns = 0;
		
		/** StatusBar title text */
		public static final int StatusBar_titleText = 0;
		
		/** font name */
		public static final int MyTextView_fontName = 0;
		
		/** Toolbar attributes */
		public static final int ToolbarWidget_bckDrawable = 0;
		/**
		 * ToolbarWidget indices run 0 to 5: the background drawable first, then four separator
		 * corners, then the separator colour at 5.
		 */
		public static final int ToolbarWidget_sepLeftCorner = 1;
		public static final int ToolbarWidget_sepRightCorner = 2;
		public static final int ToolbarWidget_sepTopCorner = 3;
		public static final int ToolbarWidget_sepBottomCorner = 4;
		public static final int ToolbarWidget_sepColor = 5;
		
		/**
		 * MyRadioButton_tabMode is index 0 of styleable_MyRadioButton.
		 */
		public static final int MyRadioButton_tabMode = 0;
		
		/**
		 * BubbletextView_bckColor is index 0 of styleable_BubbleTextView. Note the lowercase t in
		 * this constant's name against the array's name.
		 */
		public static final int BubbletextView_bckColor = 0;

	}
	
	/** Names and typefaces of the loaded fonts */
	private static String[] arrayFontStr = new String[NB_FONT];
	/**
	 * Both arrays are sized by NB_FONT and start with every element null; they are private and
	 * static, so all callers in the process share one copy.
	 */
	private static Typeface[] arrayFont = new Typeface[NB_FONT];
	
	/**
	 * Returns a Typeface for a font name. The context and name are not read, so every call, with
	 * any arguments including null, yields null. Any caller that dereferences the result without a
	 * null check throws NullPointerException.
	 */
	public static Typeface getFont (Context a_Context, String a_strFontName)
    {
		// Fonts are disabled: no typeface is ever returned
		if (AppConfig.DEBUG)
		{
			// Logs only when AppConfig.DEBUG is true. It writes under the fixed tag PHONEBACKUP,
			// and the message is prefixed with TAG so lines from this class can be told apart.
			Log.d ("PHONEBACKUP", TAG + "getFont, AppConfig.FONT_ENABLED disabled");
		}
		// Returned on every call, before and after any logging, so the font arrays above play no
		// part in the result.
		return null;
	}
}
