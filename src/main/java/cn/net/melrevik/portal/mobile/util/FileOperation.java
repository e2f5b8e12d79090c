/*
 * Static helpers that read and write text files by path. Each catches every exception and only
 * prints it, so a failed read returns whatever text was gathered, often empty, and a failed write
 * just returns. getFile and write use the platform default charset, while getText and IOwrite use
 * GBK, so text should be read back with the method that pairs with the one that wrote it. newwrite
 * copies bytes from a fixed source path to filePath.
 */
package cn.net.melrevik.portal.mobile.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileOperation {

    // 根据文件路径读取文件内容
    public static String getFile(String filePath) {
        StringBuffer message = new StringBuffer();
        File realFilePath = new File(filePath);
        try {

            FileInputStream fsr = new FileInputStream(realFilePath);
            InputStreamReader isr = new InputStreamReader(fsr);
            BufferedReader bf = new BufferedReader(isr);

            // readLine drops line terminators and lines are joined with no separator, so a file
            // with lines "a" and "b" returns "ab".
            String str = bf.readLine();

            while (str != null) {
                message.append(str);

                str = bf.readLine();
            }
            fsr.close();
            isr.close();
            fsr.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return message.toString();
    }

    /**
     * 读取文件
     *
     * @param strfile
     */
    public static String getText(String strfile) {
        FileInputStream fis;
        String str = "";
        try {

            fis = new FileInputStream(strfile);

            // The buffer is sized from available() and filled by one read call, and the bytes are
            // decoded only after the stream is closed.
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();
            // 按GBK编码解码
            str = new String(buffer, "GBK");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * 写文件
     *
     * @param filePath：目的文件的路径
     * @param content：写入的内容
     * @param append
     */
    public static void write(String filePath, String content, boolean append) {

        File realFilePath = new File(filePath);

        try {
            // With append true, text is added to the end of an existing file; with false, the file
            // is truncated first.
            FileOutputStream fos = new FileOutputStream(realFilePath, append);

            OutputStreamWriter osr = new OutputStreamWriter(fos);
            BufferedWriter bw = new BufferedWriter(osr);
            String writeStr = content;
            bw.write(writeStr);
            // Closing the BufferedWriter flushes its buffer; without this the text may never reach
            // the file.
            bw.close();
            osr.close();
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 根据文件路径写入文件内容 content:写入内容, append:是否追加
    public static void IOwrite(String filePath, String content, boolean append) {
        try {

            File myFilePath = new File(filePath);

            FileOutputStream fos = new FileOutputStream(myFilePath, append);
            byte[] buffer = content.getBytes("GBK");
            try {
                fos.write(buffer);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用文件输入输出流写文件，特别是多媒体等二进制数据效率较高。
     *
     * @param filePath
     */
    public static void newwrite(String filePath, String content) {
        File srcFile = new File("c:\\test.zip");
        File targetFile = new File(filePath);

        try {

            FileInputStream fis = new FileInputStream(srcFile);
            FileOutputStream fos = new FileOutputStream(targetFile);

            // 将文本文件fis中的数据传输到另一个文本文件fos中
            byte[] data = new byte[100]; // 缓冲数组是数据所经停的地方
            int len; // 读出了多少个数组单元
            while ((len = fis.read(data)) != -1) { // len 里放数据的长度
                fos.write(data, 0, len); // (0,len) 从哪里开始播，播到哪里
            }

            fos.close();
            fis.close();

        } catch (Exception e) {
            // Failures such as a missing source file only print the message to standard output.
            System.out.println(e.getMessage());
        }
    }
}
