/*
 * Merges two web.xml files into one, as a command-line tool that takes exactly two file paths.
 * Each file is split at the line containing <welcome-file-list>: the text before it goes to buff1,
 * and the text from it onward goes to buff3. A file without that line goes whole into buff2. The
 * result, buff1 + buff2 + buff3, overwrites the file that held the marker, or the second file if
 * both did. For example, with the marker only in file2, the output is file2's head, all of file1,
 * then file2's tail.
 */
package org.solletra;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.util.Debug;

public class MergeFile
{
    /**
     * 合并web文件
     */
    public MergeFile()
    {
    }

    public static void main(String[] args)
    {
        if(args == null || args.length !=2)
        {
            Debug.prtOut("合并两个web.xml文件的servlet描述部分，用法：MergeFile file1 file2.");
            return;
        }
        String arg1 = args[0];
        String arg2 = args[1];
        FileReader fReader = null;
        BufferedReader bufReader = null;
        String sLine = null ;
        File f3 = null;
        StringBuffer buffer = new StringBuffer();
        StringBuffer buff1 = new StringBuffer();
        StringBuffer buff2 = new StringBuffer();
        StringBuffer buff3 = new StringBuffer();
        boolean isJspWeb = true;

        File f1 = new File(arg1);
        File f2 = new File(arg2);
        // Either argument being a directory ends the run before anything is read.
        if(f1.isDirectory() ||f2.isDirectory())
        {
            Debug.prtOut("");
            return;
        }
        try
        {
            fReader = new FileReader(f1);
            bufReader = new BufferedReader(fReader);
             while ( (sLine = bufReader.readLine()) != null)
             {
                if (sLine.indexOf("<welcome-file-list>") != -1)
                {
                    // Whatever was read before the marker becomes the head section. The buffer is
                    // then cleared so that the marker line starts the tail.
                    buff1.append(buffer.toString());
                    buffer.delete(0, buffer.length());
                    isJspWeb = false;
                    f3 = f1;
                }
                // Each line gets a trailing space and a newline, so the output does not keep the
                // original line endings exactly.
                buffer.append(sLine + " \n");
             }
            if(!isJspWeb)
            {
                buff3.append(buffer.toString());
            }
            else
            {
                buff2.append(buffer.toString());
            }
            buffer.delete(0, buffer.length());
            // Reset so that the second file is sorted on its own marker and not on the first
            // file's result.
            isJspWeb = true;
            bufReader.close();
            fReader = new FileReader(f2);
            bufReader = new BufferedReader(fReader);
            while ( (sLine = bufReader.readLine()) != null)
             {
                if (sLine.indexOf("<welcome-file-list>") != -1)
                {
                    buff1.append( buffer.toString());
                    buffer.delete(0, buffer.length());
                    isJspWeb = false;
                    f3 = f2;
                }
                buffer.append(sLine + " \n");
             }
            if(!isJspWeb)
            {
                buff3.append(buffer.toString());
            }
            else
            {
                buff2.append(buffer.toString());
            }
            buffer.delete(0, buffer.length());
            buffer.append(buff1);
            buffer.append(buff2);
            buffer.append(buff3);
            // With no marker in either file there is no target file, so nothing is written.
            if(f3 == null)
            {
                bufReader.close();
                System.err.println("两个文件都没有<welcome-file-list>，未合并。");
                return;
            }
            // Overwrites the marker file in place. The other file is left unchanged.
            FileWriter fWriter = new FileWriter(f3);
            BufferedWriter bufWriter = new BufferedWriter(fWriter);
            bufWriter.write(buffer.toString() + "\n");
            bufWriter.flush();
            bufWriter.close();
            fWriter.close();
            fReader.close();
            bufReader.close();
        }
        catch(FileNotFoundException ex)
        {
            ex.printStackTrace();
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
    }
}
