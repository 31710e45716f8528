/*
 * Persists one Java-serializable object per file under a folder named after the app name plus
 * "Hybrid" on external storage, and reads it back. Saving deletes any old file, creates the parent
 * folders and writes the object only when storage is mounted writable. Loading returns null when
 * the file is missing or a read throws an IO or class-lookup error. Otherwise it deserializes
 * through a stream that rejects classes outside java.lang and java.util.
 */
package com.r777.rl.mobilebetting.logic;

import android.os.Environment;
import android.util.Log;

import com.r777.rl.mobilebetting.WebWrapperApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

public class FilesManager
{

    /**
     * True only for the read-only mounted state; a writable mount or an unmounted card both give
     * false.
     */
    private static boolean isExternalStorageReadOnly()
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState))
        {
            return true;
        }
        return false;
    }

    private static boolean isExternalStorageAvailable()
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            return true;
        }
        return false;
    }

    public static void saveToExternalStorage(Object toSave, String fileName)
    {
        // Built the same way as in loadFromExternalStorage, so a save and a load with the same
        // fileName reach the same file.
        File file = new File(Environment.getExternalStorageDirectory() + GetPathName() + fileName);
        if (file.exists())
        {
            file.delete();
        }
        // The app folder may not exist on the first save, so it is created here; the result of
        // mkdirs is not checked.
        file.getParentFile().mkdirs();

        try
        {
            if (isExternalStorageAvailable() && !isExternalStorageReadOnly())
            {
                file.createNewFile();
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
                oos.writeObject(toSave);
                oos.close();
            }
        } catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    private static String GetPathName()
    {
        String path = "/" + WebWrapperApp.GetStaticAppName() + "Hybrid/";
        return path;
    }

    public static Object loadFromExternalStorage(String fileName)
    {
        File file = new File(Environment.getExternalStorageDirectory() + GetPathName() + fileName);
        if (!file.exists())
        {
            Log.i("FileManager", "loading faild: \"" + fileName + "\"");
            return null;
        } else
        {
            ObjectInputStream ois;
            try
            {
                // the file lies in shared storage that other apps can write: only plain values are read back
                ois = new ObjectInputStream(new FileInputStream(file))
                {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                    {
                        // Accepts names like "java.lang.String", object arrays like
                        // "[Ljava.util.ArrayList;" and primitive arrays like "[I" or "[[D".
                        // Anything else, such as an app class, ends the read with
                        // InvalidClassException, which the IOException branch catches so null is
                        // returned.
                        if (!desc.getName().matches("(\\[+L)?java\\.(lang|util)\\.[^;]*;?|\\[+[ZBCSIJFD]"))
                        {
                            throw new InvalidClassException(desc.getName(), "not a plain value");
                        }
                        return super.resolveClass(desc);
                    }
                };
                Object toReturn = ois.readObject();
                ois.close();
                return toReturn;
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            } catch (IOException e)
            {
                e.printStackTrace();
            } catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }

        }
        return null;

    }

}
