package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;

import com.dalvato.sync.client.config.AndroidDBLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * What a stopped or interrupted session leaves to be resumed: one byte array per database still
 * to sync, starting with its id and the mode to resume with (DataOutput ints).
 */
public class BSuspendInfos {

    private static final String FILENAME = "suspendinfos";

    private final File mFile;
    private Vector mByteArrays;

    public BSuspendInfos(Object a_Context) {
        mFile = new File(((Context) a_Context).getFilesDir(), FILENAME);
    }

    /** Reads the saved infos, if any. */
    public void load() {
        mByteArrays = null;
        if (!mFile.exists()) {
            return;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(mFile));
            Vector arrays = new Vector();
            for (int n = in.readInt(); n > 0; n--) {
                byte[] array = new byte[in.readInt()];
                in.readFully(array);
                arrays.addElement(array);
            }
            mByteArrays = arrays;
        } catch (IOException e) {
            AndroidDBLogger.debug(e);
        } finally {
            close(in);
        }
    }

    /** @return true when infos were loaded */
    public boolean alreadyExist() {
        return mByteArrays != null && mByteArrays.size() > 0;
    }

    /** @return the byte arrays of the suspended databases, or null */
    public Vector getByteArrays() {
        return mByteArrays;
    }

    /** Saves one entry (database id, mode) per database. */
    public void save(int[] a_DbIds, int[] a_SyncModes) {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new FileOutputStream(mFile));
            out.writeInt(a_DbIds.length);
            for (int i = 0; i < a_DbIds.length; i++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream entry = new DataOutputStream(bytes);
                entry.writeInt(a_DbIds[i]);
                entry.writeInt(a_SyncModes[i]);
                entry.flush();
                out.writeInt(bytes.size());
                out.write(bytes.toByteArray());
            }
        } catch (IOException e) {
            AndroidDBLogger.error(e);
        } finally {
            close(out);
        }
    }

    /** Removes the saved infos. */
    public void clear() {
        mByteArrays = null;
        mFile.delete();
    }

    private static void close(java.io.Closeable a_Stream) {
        if (a_Stream != null) {
            try {
                a_Stream.close();
            } catch (IOException e) {
                AndroidDBLogger.debug(e);
            }
        }
    }
}
