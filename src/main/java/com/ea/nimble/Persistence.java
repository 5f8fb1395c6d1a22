/*
 * Keeps a named map of serializable values in memory and reads it from, or writes it to, one file
 * per identifier. getValue and setValue touch memory only. synchronize writes the file and restore
 * replaces the in-memory values from it; both take the global s_dataLock first and then the
 * instance's own lock. The file starts with one byte holding the backup flag, so restore with
 * backupFlagOnly can read just that byte. The rest of the file is the serialized map, passed
 * through the Encryptor when one is set.
 */
package com.ea.nimble;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A named set of values kept in the file "<directory>/<identifier>.dat". The file holds the backup
 * flag first, readable without the encryptor, then the values (a serialized map), encrypted when
 * the persistence has an encryptor.
 */

public class Persistence
{
    public enum Storage
    {
        DOCUMENT
    }

    /**
     * Guards the persistence files: taken while a file is written or read back, and by the backup
     * agent around its whole backup or restore.
     */
    public static final Object s_dataLock = new Object();

    private static final String PERSISTENCE_FILE_EXTENSION = ".dat";
    private static final String DOCUMENT_DIRECTORY = "nimble";

    private static final ComponentLogger s_logger = new ComponentLogger(PersistenceService.LOG_TAG);

    private final String m_identifier;
    private final Storage m_storage;
    private final Encryptor m_encryptor;
    private boolean m_backUp;
    /**
     * restore, and merge with OVERWRITE or TARGET_FIRST, replace this map as a whole, so readers
     * must go through the synchronized methods and not keep a reference to it.
     */
    private HashMap<String, Serializable> m_content;

    public Persistence(String identifier, Storage storage, Encryptor encryptor)
    {
        m_identifier = identifier;
        m_storage = storage;
        m_encryptor = encryptor;
        m_backUp = false;
        m_content = new HashMap<String, Serializable>();
    }

    /**
     * A copy of the source's values and backup flag under a new identifier.
     */
    public Persistence(Persistence source, String identifier)
    {
        m_identifier = identifier;
        m_storage = source.m_storage;
        m_encryptor = source.m_encryptor;
        m_backUp = source.m_backUp;
        // A shallow copy: the new map is separate, but its values are the same objects as the
        // source's.
        m_content = new HashMap<String, Serializable>(source.m_content);
    }

    public static File getPersistenceDirectory(Storage storage, Context context)
    {
        // Every call creates the directory if it is missing; mkdirs returns false for a directory
        // that already exists, and that is not an error here.
        File directory = new File(context.getFilesDir(), DOCUMENT_DIRECTORY);
        directory.mkdirs();
        return directory;
    }

    public static String getPersistencePath(String identifier, Storage storage, Context context)
    {
        // For example, identifier "abc" gives "<files dir>/<DOCUMENT_DIRECTORY>/abc.dat".
        return new File(getPersistenceDirectory(storage, context), identifier + PERSISTENCE_FILE_EXTENSION).getPath();
    }

    public static String getPersistencePath(String identifier, Storage storage)
    {
        // Needs ApplicationEnvironment registered; synchronize always takes its path through this
        // form.
        return getPersistencePath(identifier, storage, ApplicationEnvironment.getComponent().getApplicationContext());
    }

    public String getIdentifier()
    {
        return m_identifier;
    }

    public boolean getBackUp()
    {
        return m_backUp;
    }

    public void setBackUp(boolean backUp)
    {
        m_backUp = backUp;
    }

    public synchronized Serializable getValue(String key)
    {
        return m_content.get(key);
    }

    public synchronized void setValue(String key, Serializable value)
    {
        m_content.put(key, value);
    }

    /**
     * Reads the file back: the backup flag only, or the flag and the values. The context is used
     * when given, else the application's. A file that cannot be read leaves the persistence as it is.
     */
    @SuppressWarnings("unchecked")
    public void restore(boolean backupFlagOnly, Context context)
    {
        // A given context lets restore find the file without the registry; with a null context,
        // ApplicationEnvironment must be registered.
        String path = context != null ? getPersistencePath(m_identifier, m_storage, context) : getPersistencePath(m_identifier, m_storage);

        synchronized (s_dataLock)
        {
            DataInputStream in = null;
            try
            {
                File file = new File(path);
                in = new DataInputStream(new FileInputStream(file));
                // writeBoolean wrote a single byte, so the values begin at offset 1.
                boolean backUp = in.readBoolean();

                if (backupFlagOnly)
                {
                    m_backUp = backUp;
                    // Returning here still closes the stream through finally, and leaves the
                    // values untouched.
                    return;
                }

                // Reads the whole rest of the file; a 1-byte file gives an empty array, which then
                // fails to decrypt or deserialize and is logged.
                byte[] data = new byte[(int) file.length() - 1];
                in.readFully(data);
                if (m_encryptor != null)
                {
                    data = m_encryptor.decrypt(data);
                }

                ObjectInputStream objectIn = new ObjectInputStream(new ByteArrayInputStream(data));
                HashMap<String, Serializable> content = (HashMap<String, Serializable>) objectIn.readObject();

                // Both fields change together, and only after a full read, so any failure above
                // keeps the old flag and the old values.
                synchronized (this)
                {
                    m_backUp = backUp;
                    m_content = content;
                }
            }
            catch (Exception e)
            {
                // A missing file also ends up here, as a FileNotFoundException; callers get no
                // signal of any failure.
                s_logger.e("Cannot restore persistence %s: %s", m_identifier, e);
            }
            finally
            {
                close(in);
            }
        }
    }

    /**
     * Writes the backup flag and the values to the file.
     */
    public void synchronize()
    {
        synchronized (s_dataLock)
        {
            DataOutputStream out = null;
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream objectOut = new ObjectOutputStream(bytes);
                // Serializing under the instance lock keeps setValue from changing the map
                // mid-write. A value that is not serializable all the way down makes writeObject
                // throw, and then nothing is written.
                synchronized (this)
                {
                    objectOut.writeObject(m_content);
                }
                objectOut.close();

                byte[] data = bytes.toByteArray();
                if (m_encryptor != null)
                {
                    data = m_encryptor.encrypt(data);
                }

                // The file is opened only after serializing and encrypting, so a failure in those
                // steps leaves the old file in place; opening the file truncates it.
                out = new DataOutputStream(new FileOutputStream(getPersistencePath(m_identifier, m_storage)));
                // Must stay first, to match the readBoolean in restore.
                out.writeBoolean(m_backUp);
                out.write(data);
            }
            catch (Exception e)
            {
                s_logger.e("Cannot synchronize persistence %s: %s", m_identifier, e);
            }
            finally
            {
                close(out);
            }
        }
    }

    /**
     * Merges the source's values in: OVERWRITE replaces all values with the source's, SOURCE_FIRST
     * takes the source's value where both have a key, TARGET_FIRST keeps this one's.
     */
    public void merge(Persistence source, PersistenceService.PersistenceMergePolicy mergePolicy)
    {
        HashMap<String, Serializable> sourceContent;
        // The source is copied under its own lock, and that lock is released before this one is
        // taken, so the two locks are never held together.
        synchronized (source)
        {
            sourceContent = new HashMap<String, Serializable>(source.m_content);
        }

        synchronized (this)
        {
            // Example with this persistence holding {a:1, b:2} and the source {b:3, c:4}:
            // OVERWRITE gives {b:3, c:4}, SOURCE_FIRST gives {a:1, b:3, c:4}, TARGET_FIRST gives
            // {a:1, b:2, c:4}; the backup flag never changes.
            switch (mergePolicy)
            {
            case OVERWRITE:
                m_content = sourceContent;
                break;

            case SOURCE_FIRST:
                m_content.putAll(sourceContent);
                break;

            case TARGET_FIRST:
                sourceContent.putAll(m_content);
                m_content = sourceContent;
                break;
            }
        }
    }

    private static void close(Closeable stream)
    {
        // Accepts null, for a stream that never opened, and drops any error from close.
        if (stream != null)
        {
            try
            {
                stream.close();
            }
            catch (Exception e)
            {
                // nothing more to do with a stream that does not close
            }
        }
    }
}
