package com.ea.nimble;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PersistenceService manages the persistences of the application and of the
 * nimble components, keyed by identifier and storage, and handles their backup
 * and restore.
 */

public class PersistenceService extends Component
{
    public enum PersistenceMergePolicy
    {
        OVERWRITE,      /**< Overwrite the target  */
        SOURCE_FIRST,
        TARGET_FIRST
    }

    /**
     * Component Id of the persistence service.
     */
    public static final String COMPONENT_ID = "com.ea.nimble.persistence";
    
    /**
     * Persistence log tag.
     */
    public static final String LOG_TAG = "Persistence";

    /**
     * Internal persistence identifier for the application provided persistence.
     */
    private static final String APPLICATION_PERSISTENCE_ID = "[APPLICATION]";

    /**
     * Template of internal persistence identifier for a component.
     */
    private static final String NIMBLE_COMPONENT_PERSISTENCE_ID_TEMPLATE = "[COMPONENT]%s";

    private static final ComponentLogger s_logger = new ComponentLogger(LOG_TAG);

    //====================================================================================
    // Fields
    //====================================================================================
    private Map<String, Persistence> m_persistences;
    private Encryptor m_encryptor;

    //====================================================================================
    // Constructors
    //====================================================================================
    PersistenceService() {}

    //====================================================================================
    // Lifecycle
    //====================================================================================

    @Override
    public String getComponentId()
    {
        return COMPONENT_ID;
    }

    @Override
    public void setup()
    {
        // The backup agent's restore reads the map on its own thread while the app adds to it.
        m_persistences = new ConcurrentHashMap<String, Persistence>();
        m_encryptor = new Encryptor();
    }

    @Override
    public void suspend()
    {
        // Writes all loaded persistences to disk so their data survives if the process is killed
        // while suspended.
        synchronize();
    }

    @Override
    public void teardown()
    {
        // Flushes every persistence before the map is dropped. Clearing first would lose unsaved
        // data.
        synchronize();
        m_persistences = null;
        m_encryptor = null;
    }

    //====================================================================================
    // instance methods
    //====================================================================================
    /**
     * Retrieve a namespace persistence.
     *
     * This method looks up the persistences or create a namespace persistence if it doesn't already exist.
     *
     * @param identifier identifier of the persistence.
     * @param storage    specify which folder the persistence stores
     * @return the corresponding namespace persistence or null if invalid identifier
     */
    public Persistence getPersistence(String identifier, Persistence.Storage storage)
    {
        Persistence persistence = null;
        if (!Utility.validString(identifier))
        {
            s_logger.f("Invalid identifier " + identifier + " for persistence");
            return null;
        }

        // The cache is checked first, then the disk. A new persistence is created only when
        // neither has one, and nothing is written until synchronize runs.
        persistence = loadPersistenceById(identifier, storage);

        if(persistence == null)
        {
            persistence = new Persistence(identifier, storage, m_encryptor);
            m_persistences.put(identifier + "-" + storage.toString(), persistence);
        }

        return persistence;
    }

    //====================================================================================
    // static methods
    //====================================================================================
    public static PersistenceService getComponent()
    {
        return (PersistenceService)Base.getComponent(COMPONENT_ID);
    }

    public static Persistence getAppPersistence(Persistence.Storage storage)
    {
        return PersistenceService.getComponent().getPersistence(APPLICATION_PERSISTENCE_ID, storage);
    }

    public static Persistence getPersistenceForNimbleComponent(String componentId, Persistence.Storage storage)
    {
        Persistence persistence = null;
        if (!Utility.validString(componentId))
        {
            s_logger.f("Invalid componentId " + componentId + " for component persistence");
            return null;
        }

        // For example, componentId "x" gives the identifier "[COMPONENT]x", which keeps component
        // persistences apart from "[APPLICATION]".
        String identifier = String.format(NIMBLE_COMPONENT_PERSISTENCE_ID_TEMPLATE, componentId);
        persistence = PersistenceService.getComponent().getPersistence(identifier, storage);
        return persistence;
    }

    public void migratePersistence(String sourcePersistenceId, Persistence.Storage storage, String targetPersistenceId, PersistenceMergePolicy mergePolicy)
    {
        if (!Utility.validString(sourcePersistenceId) || !Utility.validString(targetPersistenceId)) {
            s_logger.f("Invalid identifiers " + sourcePersistenceId + " or " + targetPersistenceId + " for component persistence");
            return;
        }

        String targetKey = targetPersistenceId + "-" + storage.toString();
        // With no source, only OVERWRITE changes the target, removing it from memory and deleting
        // its file. The other policies leave the target as it is.
        Persistence sourcePersistence = loadPersistenceById(sourcePersistenceId, storage);
        if (sourcePersistence == null)
        {
            if(mergePolicy == PersistenceMergePolicy.OVERWRITE)
            {
                m_persistences.remove(targetKey);
                File targetFile = new File(Persistence.getPersistencePath(targetPersistenceId, storage));
                targetFile.delete();
            }
        }
        else
        {
            Persistence targetPersistence = loadPersistenceById(targetPersistenceId, storage);
            if(targetPersistence == null)
            {
                // target does not exist, so create it from the source with the target identifier
                targetPersistence = new Persistence(sourcePersistence, targetPersistenceId);
                m_persistences.put(targetKey, targetPersistence);

                // ensure the targetPersistence can be loaded after migrated
                targetPersistence.synchronize();
            }
            else
            {
                // An existing target, whether in memory or on disk, is merged rather than
                // replaced.
                targetPersistence.merge(sourcePersistence, mergePolicy);
            }
        }
    }

    private void synchronize()
    {
        for (Persistence persistence : m_persistences.values())
        {
            persistence.synchronize();
        }
    }

    /**
     * Retrieve a persistence with the given identifier.
     *
     * If the persistence has already been loaded into memory, the corresponding persistence is returned.
     *
     * If the persistence doesn't exist in memory, it will try to load it from disk.
     *
     * If both failed, it returns null.
     *
     * @param identifier id of the persistence
     * @return the persistence, or null if the persistence does not exist in memory or on disk
     */
    private Persistence loadPersistenceById(String identifier, Persistence.Storage storage)
    {
        // Cache keys join identifier and storage with "-", so one identifier can hold a separate
        // persistence per storage.
        String persistenceKey = identifier + "-" + storage.toString();
        Persistence persistence = m_persistences.get(persistenceKey);
        if(persistence == null)
        {
            File targetFile = new File(Persistence.getPersistencePath(identifier, storage));
            //if the target file doesn't exist, leave it null.
            if(!targetFile.exists())
            {
                return null;
            }

            persistence = new Persistence(identifier, storage, m_encryptor);
            persistence.restore(false, null);
            m_persistences.put(persistenceKey, persistence);
        }
        return persistence;
    }

    //============================================================================================
    // Backup Implementation
    //============================================================================================
    static void writeBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState, Context context) throws IOException
    {
        DataInputStream in = null;
        int backUpCount = 0;
        long backUpTimeOfLastSave = 0;
        try
        {
            if (oldState != null) {
                // Construct a stream to read the current state file
                FileInputStream instream = new FileInputStream(oldState.getFileDescriptor());
                in = new DataInputStream(instream);

                backUpCount = in.readInt();
                backUpTimeOfLastSave = in.readLong();
            }
        }
        catch (IOException e)
        {
            backUpCount = 0;
            backUpTimeOfLastSave = 0;
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
        }

        List<Persistence> lstPersistence =  new ArrayList<Persistence>();
        List<File> listDocumentFile = new ArrayList<File>(Arrays.asList(Persistence.getPersistenceDirectory(Persistence.Storage.DOCUMENT, context).listFiles()));
        int toBackUpCount = 0;
        long toBackUpTimeOfLastSave = 0;

        for (Iterator<File> it = listDocumentFile.iterator(); it.hasNext();)
        {
            File file = it.next();
            String fileName = file.getName();
            // The identifier is the file name up to the last dot, so "a.b.dat" gives "a.b". A name
            // without a dot is used whole. The restore side turns the key back into a path with
            // getPersistencePath.
            int nExtensionIndex = fileName.lastIndexOf(".");
            String identifier = fileName;
            if(nExtensionIndex >= 0)
            {
                identifier = fileName.substring(0, nExtensionIndex);
            }
            // This is a throwaway instance with no encryptor. It is read from disk only to check
            // its backup flag, so it never enters m_persistences.
            Persistence persistence = new Persistence(identifier, Persistence.Storage.DOCUMENT, null);
            persistence.restore(true, context);
            if (persistence.getBackUp())
            {
                toBackUpCount++;
                long lastModified = file.lastModified();
                if (toBackUpTimeOfLastSave < lastModified)
                {
                    toBackUpTimeOfLastSave = lastModified;
                }
                lstPersistence.add(persistence);
            }
            else
            {
                it.remove();
            }
        }

        // A new backup is written only when the number of backed-up files or their newest
        // modification time differs from the values recorded in oldState. Deleting one file and
        // editing another in the same interval still changes the count, so it is detected.
        if ((toBackUpCount != backUpCount) || (backUpTimeOfLastSave != toBackUpTimeOfLastSave))
        {
            // listDocumentFile and lstPersistence stay index-aligned because the scan above
            // removes every file whose persistence is not marked for backup. Filtering one list
            // without the other would pair file bytes with the wrong key.
            for (int index = 0; index < listDocumentFile.size(); index++)
            {
                Persistence persistence = lstPersistence.get(index);
                File srcFile = listDocumentFile.get(index);
                byte[] fileData =  new byte[(int)srcFile.length()];
                FileInputStream fis = null;
                try
                {
                    fis = new FileInputStream(srcFile);
                    fis.read(fileData);
                }
                finally
                {
                    if (fis != null)
                    {
                        fis.close();
                    }
                }
                // Each entity carries the raw file bytes under the persistence identifier.
                data.writeEntityHeader(persistence.getIdentifier(), fileData.length);
                data.writeEntityData(fileData, fileData.length);
            }
        }


        //No matter we write to backup agent or not we always write current backup count and time.
        FileOutputStream outstream = new FileOutputStream(newState.getFileDescriptor());
        DataOutputStream out = null;
        try
        {
            out = new DataOutputStream(outstream);
            out.writeInt(toBackUpCount);
            out.writeLong(toBackUpTimeOfLastSave);
        }
        finally
        {
            if (out != null)
            {
                out.close();
            }
        }
    }

    static void readBackup(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState, Context context) throws IOException
    {
        while (data.readNextHeader())
        {
            String key = data.getKey();
            String filePath = Persistence.getPersistencePath(key, Persistence.Storage.DOCUMENT, context);
            File documentDirectory = Persistence.getPersistenceDirectory(Persistence.Storage.DOCUMENT, context);
            // The entity key becomes a file path, so a key that resolves outside the document
            // directory, such as one containing "..", is skipped instead of written.
            if (!isInsideDirectory(new File(filePath), documentDirectory))
            {
                data.skipEntityData();
                continue;
            }

            int dataSize = data.getDataSize();
            byte[] buffer = new byte[dataSize];
            data.readEntityData(buffer, 0, dataSize);

            FileOutputStream fos = null;
            try
            {
                fos = new FileOutputStream(filePath);
                fos.write(buffer);
            }
            finally
            {
                if (fos != null)
                    fos.close();
            }
        }

        // Reloading happens only while the main application runs. Otherwise no component holds
        // in-memory persistences that could later overwrite the restored files.
        if(ApplicationEnvironment.isMainApplicationRunning())
        {
            //Persistence synchronize instance variable data to disk when suspend. We need to do the reverse here.
            for (Persistence persistence : PersistenceService.getComponent().m_persistences.values())
            {
                //Only reload persistences with backup enabled from the restored files.
                if(persistence.getBackUp())
                {
                    persistence.restore(false, null);
                }
            }
        }
    }

    private static boolean isInsideDirectory(File file, File directory) throws IOException
    {
        String directoryPath = directory.getCanonicalPath();
        // The trailing separator keeps a sibling with a shared prefix from matching. For example,
        // "/data/doc" would otherwise accept "/data/documents/x".
        if (!directoryPath.endsWith(File.separator))
        {
            directoryPath = directoryPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(directoryPath);
    }

    public static class PersistenceBackupAgent extends BackupAgent
    {
        @Override
        public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException
        {
            // Shares Persistence.s_dataLock with other holders, so files are not read for backup
            // while that code holds the lock.
            synchronized (Persistence.s_dataLock)
            {
                writeBackup(oldState, data, newState, this);
            }
        }

        @Override
        public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException
        {
            // The same lock covers overwriting the files and reloading the in-memory persistences.
            synchronized (Persistence.s_dataLock)
            {
                readBackup(data, appVersionCode, newState, this);
            }
        }
    }
}
