/*
 * Drives the photo and video jobs end to end under Robolectric. Each test seeds media either into
 * the media store provider registered in setUp or onto the server in mServer. It then walks the
 * main menu to the databases screen, opens a media screen from one of its rows and ticks cells.
 * Finally it checks server items, files under DCIM, media store rows or mapping statuses. A
 * SyncJobsTest instance supplies the server, the menu and screen helpers and the polling helpers.
 * Its setUp and tearDown frame each test here, and startSync depends on startDatabases having set
 * mMain first.
 */
package com.dalvato.phonebackup.media;

import static com.dalvato.phonebackup.SyncJobsTest.follow;
import static com.dalvato.phonebackup.SyncJobsTest.reply;
import static com.dalvato.phonebackup.SyncJobsTest.text;
import static com.dalvato.phonebackup.SyncJobsTest.waitFor;
import static com.dalvato.phonebackup.SyncJobsTest.waitForAppThreads;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvato.phonebackup.DbSelectionActivity;
import com.dalvato.phonebackup.PhoneBackupActivity;
import com.dalvato.phonebackup.SyncActivity;
import com.dalvato.phonebackup.SyncJobsTest;
import com.dalvato.phonebackup.widget.PopupActivity;
import com.dalvato.service.download.DownloadTables;
import com.dalvato.sync.client.mapping.android.BMapping;
import com.dalvato.sync.client.media.MediaManager;
import com.dalvato.sync.client.media.MediaTools;
import com.dalvato.sync.client.media.connector.file.BFileConnector;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.orange.phonebackup.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import standin.MediaStoreProvider;
import standin.SyncServerStandIn;

/**
 * The photo and video jobs, from the screens to the stand-in server and back.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Shares its server, screen helpers and lifecycle with this test.
     */
    private final SyncJobsTest mJobs = new SyncJobsTest();
    /**
     * Read once at construction, so this is whatever server object mJobs holds at that moment.
     */
    private final SyncServerStandIn mServer = mJobs.mServer;
    /**
     * Set by every startDatabases call and read by startSync, so startSync always follows the main
     * screen of the most recently started job.
     */
    private PhoneBackupActivity mMain;
    /**
     * Controller of the last media screen opened, kept so a test can take that screen through its
     * remaining lifecycle.
     */
    private ActivityController<? extends MediaSelectionActivity> mMedia;

    @Before
    public void setUp() throws Exception {
        // Registered before anything else runs, so the media store authority resolves for every
        // later insert and query in the test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        mJobs.setUp();
    }

    @After
    public void tearDown() {
        mJobs.tearDown();
    }

    @Test
    public void chooseLocalMedia() throws Exception {
        // Three PNG photos and two five-byte videos, all added with date 0, which leaves
        // DATE_ADDED unset.
        for (int i = 0; i < 3; i++) {
            addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_" + i + ".png", image(i), 0);
        }
        for (int i = 0; i < 2; i++) {
            addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "VID_" + i + ".mp4", new byte[] {0, 0, 0, 24, (byte) i}, 0);
        }
        network(ConnectivityManager.TYPE_WIFI);
        DbSelectionActivity databases = startDatabases(R.string.main_backup);
        // Row and count step together: row 2 (photos) is expected to list 3 items and row 3
        // (videos) 2.
        for (int row = 2, count = 3; row < 4; row++, count--) {
            MediaLocalSelectionActivity media = openMedia(databases, row);
            assertEquals(count, media.mAdapter.getCursor().getCount());
            // With nothing backed up yet, the left button offers select all, and one click selects
            // every row of the cursor.
            assertEquals(media.getString(R.string.media_selection_button_select_all), text(media, R.id.button_left));
            media.findViewById(R.id.button_left).performClick();
            assertEquals(count, media.mSelectedIds.size());
            // Back closes the screen, and its result intent carries one "syncids" entry per
            // selected item.
            media.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            assertEquals(count, shadowOf(media).getResultIntent().getStringArrayExtra("syncids").length);
        }
    }

    @Test
    public void backUpPhotos() throws Exception {
        // Photos dated after the backup: only the mapping tells the uploaded ones apart
        long later = System.currentTimeMillis() / 1000 + 3600;
        // The media store ids are kept both to tick the cells and to check each photo's status
        // afterwards.
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_" + i + ".png", image(i), later);
        }
        network(ConnectivityManager.TYPE_WIFI);
        // Rows 0 and 1 are unchecked before the photo row is opened.
        DbSelectionActivity databases = startDatabases(R.string.main_backup, 0, 1);
        MediaLocalSelectionActivity media = openMedia(databases, 2);
        // The first and third photos are ticked, and the second is left as the one that must stay
        // not backed up.
        tick(media, Long.toString(ids[0]), Long.toString(ids[2]));
        // Passes the media screen's result back to the databases screen before its positive button
        // is pressed.
        reply(databases, media);
        databases.findViewById(R.id.button_positive).performClick();
        SyncActivity sync = startSync(databases);
        assertEquals(sync.getString(R.string.backup_success), text(sync, R.id.sync_type));
        // Decoding and re-encoding each stored value puts it in the same Base64 form as the
        // expected PNG bytes; the comparison relies on getItems returning the two items in upload
        // order.
        List<String> stored = new ArrayList<>();
        for (String data : mServer.getItems("anna", "photos").values()) {
            stored.add(Base64.getEncoder().encodeToString(Base64.getDecoder().decode(data)));
        }
        assertEquals(List.of(Base64.getEncoder().encodeToString(image(0)), Base64.getEncoder().encodeToString(image(2))), stored);
        assertEquals(2, MediaTools.getStatus(mApp, ids[0]));
        assertEquals(2, MediaTools.getStatus(mApp, ids[2]));
        assertEquals(-1, MediaTools.getStatus(mApp, ids[1]));
        // In a fresh backup job, some photos are now mapped, so the left button offers select new,
        // and a click selects only ids[1], the photo never uploaded.
        media = openMedia(startDatabases(R.string.main_backup, 0, 1), 2);
        assertEquals(media.getString(R.string.media_selection_button_select_new), text(media, R.id.button_left));
        media.findViewById(R.id.button_left).performClick();
        assertEquals(List.of(Long.toString(ids[1])), media.mSelectedIds);
    }

    @Test
    public void browseRemotePhotos() throws Exception {
        // 30 photos go to the server, and their guids are kept in upload order.
        List<String> guids = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            guids.add(mServer.putFile("anna", "photos", "IMG_" + i + ".png", "image/png", image(i)));
        }
        network(ConnectivityManager.TYPE_WIFI);
        MediaRemoteSelectionActivity media = openMedia(startDatabases(R.string.main_restore), 2);
        // Waits until the browsing table lists 24 of the 30 photos and the download cache holds 12
        // thumbnails; those rows must be the first 24 guids in server order.
        waitFor(() -> rows().size() == 24 && cached() == 12);
        assertEquals(guids.subList(0, 24), rows());
        // The title counts all 30 photos on the server, not the 24 rows listed so far.
        assertEquals(String.format(media.getString(R.string.media_remote_selection_title), 30, media.getString(R.string.photos)),
                text(media, R.id.title));
        // Twelve cells must show a bitmap, matching the 12 cached thumbnails.
        waitFor(() -> shown(media) == 12);
        // The first next click grows the cache to 24 thumbnails, and the second lists the
        // remaining 6 rows, giving all 30 in order.
        media.findViewById(R.id.button_next).performClick();
        waitFor(() -> cached() == 24);
        media.findViewById(R.id.button_next).performClick();
        waitFor(() -> rows().size() == 30);
        assertEquals(guids, rows());
    }

    @Test
    public void restorePhotosKeepsThePhonesOtherPhotos() throws Exception {
        // A photo already on the phone, mapped to a server copy of the same bytes so the restore
        // finds it known.
        long mine = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "MINE.png", image(9), 0);
        String mineId = BFileConnector.getPrefixedId(4, mine);
        new BMapping(mApp, 4096).put(mineId, mServer.putFile("anna", "photos", "MINE.png", "image/png", image(9)), 0);
        List<String> guids = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            guids.add(mServer.putFile("anna", "photos", "IMG_" + i + ".png", "image/png", image(i)));
        }
        network(ConnectivityManager.TYPE_WIFI);
        DbSelectionActivity databases = startDatabases(R.string.main_restore, 0, 1);
        MediaRemoteSelectionActivity media = openMedia(databases, 2);
        // Three rows: the mapped photo plus the two others.
        waitFor(() -> rows().size() == 3);
        // the listing's session ends before the restore starts
        waitForAppThreads();
        // Only the two unmapped photos are ticked for restore.
        tick(media, guids.get(0), guids.get(1));
        reply(databases, media);
        databases.findViewById(R.id.button_positive).performClick();
        SyncActivity sync = startSync(databases);
        assertEquals(sync.getString(R.string.restore_success), text(sync, R.id.sync_type));
        // Restored files land directly in DCIM under their server names.
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        assertArrayEquals(image(0), Files.readAllBytes(new File(folder, "IMG_0.png").toPath()));
        assertArrayEquals(image(1), Files.readAllBytes(new File(folder, "IMG_1.png").toPath()));
        String[] files = folder.list();
        Arrays.sort(files);
        // DCIM must hold only the Camera folder, where addMedia wrote MINE.png, and the two
        // restored files.
        assertEquals("[Camera, IMG_0.png, IMG_1.png]", Arrays.toString(files));
        // Exactly two media refresh broadcasts must have been sent during the test.
        assertEquals(2, shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> MediaManager.ACTION_REFRESH_MEDIA.equals(i.getAction())).count());
        // The phone's own photo row must still point at a file with its original bytes.
        Cursor cursor = mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA}, MediaStore.Images.Media._ID + "=?", new String[] {Long.toString(mine)}, null);
        assertTrue(cursor.moveToFirst());
        assertArrayEquals(image(9), Files.readAllBytes(new File(cursor.getString(0)).toPath()));
        cursor.close();
        // Its mapping entry must also survive the restore.
        assertTrue(BMapping.getSyncDateMap(mApp, 4096).containsKey(mineId));
    }

    @Test
    public void restoredPhotosAndVideosReachTheGalleryAsBackedUp() throws Exception {
        // Index 0 holds photo guids and index 1 video guids, matching rows 2 and 3 through row -
        // 2.
        List<List<String>> guids = List.of(new ArrayList<>(), new ArrayList<>());
        for (int i = 0; i < 3; i++) {
            guids.get(0).add(mServer.putFile("anna", "photos", "IMG_" + i + ".png", "image/png", image(i)));
        }
        for (int i = 0; i < 2; i++) {
            // an image's bytes: the stand-in makes of them the thumbnail that a server makes of a video
            guids.get(1).add(mServer.putFile("anna", "videos", "VID_" + i + ".mp4", "video/mp4", image(i)));
        }
        network(ConnectivityManager.TYPE_WIFI);
        DbSelectionActivity databases = startDatabases(R.string.main_restore, 0, 1);
        for (int row = 2; row < 4; row++) {
            MediaRemoteSelectionActivity media = openMedia(databases, row);
            // Ticks every server item of that row's kind.
            tick(media, guids.get(row - 2).toArray(new String[0]));
            // the listing's session ends before the next one starts
            waitForAppThreads();
            reply(databases, media);
            // the screen has finished: the phone destroys it
            mMedia.pause().stop().destroy();
        }
        databases.findViewById(R.id.button_positive).performClick();
        startSync(databases);
        // The restore goes on after startSync returns, so the test polls until the media store
        // holds 3 images and 2 videos.
        waitFor(() -> mJobs.count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) == 3 && mJobs.count(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) == 2);
        // A backup job afterwards must find every restored item already mapped: select new then
        // selects nothing, in both the photo and the video row.
        for (int row = 2; row < 4; row++) {
            MediaLocalSelectionActivity media = openMedia(startDatabases(R.string.main_backup, 0, 1), row);
            assertEquals(media.getString(R.string.media_selection_button_select_new), text(media, R.id.button_left));
            media.findViewById(R.id.button_left).performClick();
            assertEquals(List.of(), media.mSelectedIds);
        }
    }

    @Test
    public void choosingMediaOffWifiAsksForWifi() throws Exception {
        // The selection is made on Wi-Fi.
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_0.png", image(0), 0);
        network(ConnectivityManager.TYPE_WIFI);
        DbSelectionActivity databases = startDatabases(R.string.main_backup);
        MediaLocalSelectionActivity media = openMedia(databases, 2);
        media.findViewById(R.id.button_left).performClick();
        media.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        reply(databases, media);
        // The network switches to mobile only before the job is confirmed, so the positive button
        // starts PopupActivity with the Wi-Fi warning instead of the sync.
        network(ConnectivityManager.TYPE_MOBILE);
        databases.findViewById(R.id.button_positive).performClick();
        Intent popup = shadowOf(databases).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(databases.getString(R.string.popup_wifi_required_for_backup), popup.getStringExtra(PopupActivity.INTENT_TEXT_STR));
    }

    /** Adds a file to the media store, dated a_DateAdded (s) when not 0. @return its id */
    private long addMedia(Uri a_Table, String a_Name, byte[] a_Data, long a_DateAdded) throws Exception {
        // Files go under DCIM/Camera, which also creates the Camera folder that the restore test
        // expects to find.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + a_Name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(a_Data);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.SIZE, a_Data.length);
        // The MIME type depends only on the name: anything not ending in .png is recorded as
        // video/mp4.
        values.put(MediaStore.MediaColumns.MIME_TYPE, a_Name.endsWith(".png") ? "image/png" : "video/mp4");
        if (a_DateAdded != 0) {
            values.put(MediaStore.MediaColumns.DATE_ADDED, a_DateAdded);
        }
        // The new row's id is the last path segment of the uri returned by insert.
        return Long.parseLong(mApp.getContentResolver().insert(a_Table, values).getLastPathSegment());
    }

    /** @return a small PNG image, its colour given by a_Index */
    private static byte[] image(int a_Index) throws Exception {
        // A 40 by 30 image in one colour, with red = a_Index * 8, so image(2) has red 16. Color
        // rejects components above 255, so a_Index must stay within 0..31; the tests use up to 29.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(a_Index * 8, 100, 200));
        graphics.fillRect(0, 0, 40, 30);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private void network(int a_Type) {
        // Replaces the active network with a connected one of the given type; no connectivity
        // broadcast is sent, so only code that reads the active network afterwards sees the
        // change.
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                a_Type, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED));
    }

    /** Starts a job of the main menu up to its databases screen, unchecking some rows. */
    private DbSelectionActivity startDatabases(int a_MenuText, int... a_UncheckedRows) {
        // Kept in mMain for a later startSync.
        mMain = SyncJobsTest.clickMenu(a_MenuText);
        return SyncJobsTest.startDatabases(mMain, a_UncheckedRows);
    }

    /** Opens the media screen of a row of the databases screen, once it shows its first rows. */
    @SuppressWarnings("unchecked")
    private <T extends MediaSelectionActivity> T openMedia(DbSelectionActivity a_Databases, int a_Row) throws Exception {
        ListView list = a_Databases.findViewById(R.id.database_selection_list);
        // Clicking the row makes the databases screen start an activity, and its intent names the
        // concrete media screen class.
        list.performItemClick(list.getChildAt(a_Row), a_Row, a_Row);
        Intent intent = shadowOf(a_Databases).getNextStartedActivity();
        // The screen is built from that same intent, so it receives whatever extras the databases
        // screen put in it.
        mMedia = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(MediaSelectionActivity.class), intent)
                .setup();
        T media = (T) mMedia.get();
        // The adapter receives its cursor only after setup, so callers wait until it is set.
        waitFor(() -> media.mAdapter.getCursor() != null);
        return media;
    }

    /** Ticks the media shown with these ids, once they are all shown, then leaves the screen with its selection. */
    private void tick(MediaSelectionActivity a_Media, String... a_Ids) {
        // Waits until every requested id is among the guids of the visible cells, because the
        // cells fill in only after the screen opens.
        waitFor(() -> cells(a_Media).stream().map(cell -> ((MediaSelectionActivity.ImageCache) cell.getTag()).PhotoInfos.Guid)
                .collect(Collectors.toList()).containsAll(Arrays.asList(a_Ids)));
        for (String id : a_Ids) {
            for (View cell : cells(a_Media)) {
                // For local screens this guid is the media store id as text, which is why callers
                // pass Long.toString of the ids.
                if (id.equals(((MediaSelectionActivity.ImageCache) cell.getTag()).PhotoInfos.Guid)) {
                    cell.performClick();
                }
            }
        }
        // Back leaves the screen with its selection as the result.
        a_Media.onKeyDown(KeyEvent.KEYCODE_BACK, null);
    }

    private static List<View> cells(MediaSelectionActivity a_Media) {
        ListView list = a_Media.findViewById(R.id.grid);
        // Makes the list create its child views, so getChildAt has rows to return.
        shadowOf(list).populateItems();
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each child that is a ViewGroup other than the grid itself is a row. Within it, only
            // visible children tagged with an ImageCache count as cells, so hidden cells are
            // neither counted nor clicked.
            if (list.getChildAt(i) instanceof ViewGroup && list.getChildAt(i).getId() != R.id.grid) {
                ViewGroup row = (ViewGroup) list.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    if (row.getChildAt(j).getTag() instanceof MediaSelectionActivity.ImageCache
                            && row.getChildAt(j).getVisibility() == View.VISIBLE) {
                        cells.add(row.getChildAt(j));
                    }
                }
            }
        }
        return cells;
    }

    /** @return the number of cells showing a thumbnail */
    private static int shown(MediaSelectionActivity a_Media) {
        int shown = 0;
        for (View cell : cells(a_Media)) {
            Drawable image = ((MediaSelectionActivity.ImageCache) cell.getTag()).ImageView.getDrawable();
            // A cell counts only when its ImageView holds a BitmapDrawable that has a bitmap.
            shown += image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() != null ? 1 : 0;
        }
        return shown;
    }

    /** @return the GUIDs of the photo rows of the browsing table, by place */
    private List<String> rows() {
        List<String> guids = new ArrayList<>();
        // Keeps only rows of TYPE 1 that have a GUID, ordered by POS, so the list follows the
        // order shown on screen.
        Cursor cursor = mApp.getContentResolver().query(MediaTables.Browsing.CONTENT_URI, new String[] {MediaTables.Browsing.GUID},
                MediaTables.Browsing.TYPE + "=1 AND " + MediaTables.Browsing.GUID + " NOT NULL", null, MediaTables.Browsing.POS);
        while (cursor.moveToNext()) {
            guids.add(cursor.getString(0));
        }
        cursor.close();
        return guids;
    }

    /** @return the number of thumbnails in the download cache */
    private int cached() {
        return mJobs.count(DownloadTables.FileCache.CONTENT_URI);
    }

    /** Saves the databases screen's choice and follows the main screen to the sync screen, until the end of the sync. */
    private SyncActivity startSync(DbSelectionActivity a_Databases) {
        // Hands the databases choice to the main screen. follow then returns the sync screen it
        // opens, and the sync counts as ended once the stop button reads done.
        reply(mMain, a_Databases);
        SyncActivity sync = follow(mMain);
        waitFor(() -> sync.getString(R.string.button_done).equals(text(sync, R.id.stop_sync)));
        return sync;
    }
}
