/*
 * Packs every regular file directly inside one directory into a DataGather.zip in that same
 * directory, as a command-line tool. main checks for exactly one path argument and calls gzip.
 * gzip gets the entries from getFiles with no filter, skips subdirectories and the zip itself, and
 * writes entry names in GBK. Nothing calls delDir in this code.
 */
package org.solletra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.util.Debug;

public class JarFiles
{
    private void gzip(String path)
    {
        File[] files = getFiles(path,null);
        // An empty or unreadable directory produces no zip at all.
        if(files == null || files.length < 1)
        {
            return ;
        }
        String[] filenames = new String[files.length];
        String outFilename = path + File.separator + "DataGather.zip";//要压缩成的文件
        FileInputStream in = null;
        ZipOutputStream out = null;
        // 创建 ZipOutputStream to write data to file
        byte[] buf = new byte[1024];
        try {
            for(int i = 0;i<files.length;i++)
            {
              filenames[i] = path + File.separator + files[i].getName();
            }
            out = new ZipOutputStream(
                new FileOutputStream(outFilename));
            // Entry names are encoded as GBK, so names that are not ASCII are stored in that
            // charset.
            out.setEncoding("GBK");
            // Compress the files
            for (int i=0; i<filenames.length; i++)
            {
                // 跳过子目录和上次生成的压缩文件本身
                if (files[i].isDirectory() || filenames[i].equals(outFilename)) continue;
                in = new FileInputStream(filenames[i]);
                // Add ZIP entry to output stream.
                out.putNextEntry(new ZipEntry(files[i].getName()));
                // Transfer bytes from the file to the ZIP file
                int len;
                while ( (len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                // Complete the entry
                out.closeEntry();
                in.close();
            }
            // Complete the ZIP file
            out.close();
            // Clearing out marks success, so the finally block does not delete the finished zip.
            out = null;
        }
        catch (IOException e) {Debug.prtOut(e);
            System.err.println("打包出错：" + e);
        }
        finally
        {
            try
            {
                if (in != null) in.close();
                if (out != null) //出错时删除没写完的压缩文件
                {
                    out.close();
                    // Reached only when an IOException cut the write short. The partial zip is
                    // closed and removed.
                    new File(outFilename).delete();
                }
            }
            catch (IOException e) {}
        }

    }
    private static void delDir(String path)
    {
        if(path == null || path.equals(""))
        {
            return;
        }
        File dir = new File(path);
        File[] children = dir.listFiles();
        // Deletes children depth-first, so each subdirectory is empty before its own delete call,
        // and the root goes last.
        for(int i=0;i<children.length;i++)
        {
            if(children[i].isDirectory())
            {
                delDir(children[i].getPath());
            }
            children[i].delete();
        }
        dir.delete();
    }

    private static File[] getFiles(String path,final String sFilter)
    {
       if(path == null)
        {
            return null;
        }
        File dir = new File(path);
        File[] children;
        if(sFilter != null)
        {
            FilenameFilter filter = new FilenameFilter()
            {
                public boolean accept(File dir,String name)
                {
                    // Matches any name that contains sFilter anywhere, not only as a suffix.
                    if(name.indexOf(sFilter) != -1)
                    {
                        return true;
                    }
                    return false;
                }
            };
            children = dir.listFiles(filter);
        }
        else
        {
            children = dir.listFiles();
        }
        return children;
    }


    public static void main(String[] args)
    {
     JarFiles jar = new JarFiles();
        if(args == null || args.length != 1)
        {
            Debug.prtOut("打包文件，用法：JarFiles path");
            return;
        }
        jar.gzip(args[0]);

    }
}
