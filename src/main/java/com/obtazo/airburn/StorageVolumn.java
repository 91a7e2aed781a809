/*
 * Lists mounted storage volumes as path and description pairs. Through reflection it calls
 * StorageManager's getVolumeList and getVolumeState and each volume's getPath and getDescription,
 * keeping only volumes in the MEDIA_MOUNTED state. If reflection throws before any volume has been
 * added, it falls back to the primary external storage directory when that is mounted.
 */
package com.obtazo.airburn;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class StorageVolumn
{

    public String mPath;
    public String mDescription;

    public StorageVolumn(String path, String descripton)
    {
        mPath = path;
        mDescription = descripton;
    }

    public static ArrayList<StorageVolumn> getVolumnList(Context context)
    {
        ArrayList<StorageVolumn> volumns = new ArrayList<StorageVolumn>();
        try
        {
            StorageManager storgeManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Class<?> storgeManagerClazz = storgeManager.getClass();

            // A null parameter-type array in getMethod and a null argument array in invoke both
            // stand for a method with no parameters.
            Class<?>[] paramTypes = null;
            Object[] params = null;

            Method getVolumeListMethod = storgeManagerClazz.getMethod("getVolumeList", paramTypes);
            Object volumeList = getVolumeListMethod.invoke(storgeManager, params);

            int countVolume = Array.getLength(volumeList);

            for (int i = 0; i < countVolume; i++)
            {

                Object vol = Array.get(volumeList, i);
                Class<?> volClass = vol.getClass();
                paramTypes = null;
                params = null;

                Method getPathMethod = volClass.getMethod("getPath", paramTypes);
                String path = (String) getPathMethod.invoke(vol, params);

                Class<?>[] getVolumeStateParamTypes =
                { String.class };
                Object[] getVolumeStateParams =
                { path };

                Method getVolumeStateMethod = storgeManagerClazz.getMethod("getVolumeState", getVolumeStateParamTypes);
                String stateResult = (String) getVolumeStateMethod.invoke(storgeManager, getVolumeStateParams);

                // Volumes in any state other than mounted are skipped.
                if (Environment.MEDIA_MOUNTED.equals(stateResult))
                {

                    paramTypes = new Class[]
                    { Context.class };
                    params = new Object[]
                    { context };

                    Method getDescriptionMethod = volClass.getMethod("getDescription", paramTypes);
                    String description = (String) getDescriptionMethod.invoke(vol, params);
                    volumns.add(new StorageVolumn(path, description));
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            // The fallback applies only when nothing was collected. An exception after some
            // volumes were added returns just those. In the fallback the directory's own name
            // serves as the description.
            if (volumns.size() == 0)
            {
                String state = Environment.getExternalStorageState();
                if (state.equals(Environment.MEDIA_MOUNTED))
                {
                    File dir = Environment.getExternalStorageDirectory();
                    StorageVolumn v = new StorageVolumn(dir.getAbsolutePath(), dir.getName());
                    volumns.add(v);
                }
            }

        }

        // May be empty when reflection fails and external storage is not mounted.
        return volumns;
    }
}
