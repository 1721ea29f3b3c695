/*
 * Manages one content cache on disk: a data directory, a cache directory, an index CSV and a
 * header file. refresh and refreshAll delete leftover temporary files, try to load the header,
 * clear the data if loading fails, rename the header to BACKUP_HEADER and recreate both
 * directories. validateHeader later compares a header file byte for byte with that backup and
 * clears the data on any difference. setDataDir and setCacheDir must be called before these
 * methods, which use both Files directly.
 */
package app.touch;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.bitmapfont.DataFactory;
import app.bookmark.BookmarkManager;
import app.request.PlaybackMode;

/**
 * コンテンツキャッシュ管理クラスです.
 */
public class HeaderCache implements Serializable {
    /**
     * Returns null both when the file is missing and on a read error; an existing empty file gives
     * an empty list.
     */
    private List<String[]> readCsv(String filename){
        File index = new File(this.getCacheDirPath(), filename);
        if(!index.exists()){
            return null;
        }

        String filePath = index.getAbsolutePath();
        List<String[]> csvData = new ArrayList<String[]>();
        BufferedReader br = null;
        String line;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            // Read as Shift_JIS text, one row per line.
            br = new BufferedReader(new InputStreamReader(fis, "SJIS"));
            while((line = br.readLine()) != null){
                // split drops trailing empty fields: the line a,b,, gives two fields, while an
                // empty line gives one empty field.
                String[] str = line.split(",");
                csvData.add(str);
            }
            return csvData;
        }catch(IOException ex){
            return null;
        }finally{
            try{
                if(br != null){
                    br.close();
                }
                if(fis != null){
                    fis.close();
                }
            }catch(IOException ex){
            }
        }
    }

    private int version;

    private int count = 0;
    private boolean enabled;
    private boolean valid;
    private String mode;
    private String label;
    private File dataDir;
    private File cacheDir;
    private String tag;
    private String name;
    private PlaybackMode store;

    public HeaderCache(){
        this.version = 1;
    }

    /**
     * Reads the whole file in 256-byte chunks and returns null on any IOException, including a
     * missing file.
     */
    private byte[] readFileBytes(File file){
        FileInputStream fis = null;
        ByteArrayOutputStream bos = null;
        try{
            fis = new FileInputStream(file);
            bos = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            while(true){
                int bytesRead = fis.read(buf);
                if(bytesRead == -1) break;
                bos.write(buf, 0, bytesRead);
            }
            byte[] bytes = bos.toByteArray();
            return bytes;
        } catch (IOException ex) {
            return null;
        } finally{
            if(fis != null){
                try {
                    fis.close();
                }catch(IOException ex){
                }
            }
            if(bos != null){
                try{
                    bos.close();
                }catch(IOException ex){
                }
            }
        }
    }


    /**
     * ヘッダーファイルを読み込み、失敗した場合はキャッシュを削除する.
     * 処理後のヘッダーはバックアップヘッダーとして退避する.
     */
    private void migrateHeader(Context context, int chapterNum){
        // The header sits in the cache directory, and clear only deletes the data directory, so
        // the rename below still runs after a failed load.
        File header = new File(this.getCacheDirPath() + "/64kb_QVGA_h");
        if(!header.exists()) return;
        try{
            DataFactory factory = new DataFactory();
            factory.load(header, chapterNum);
        }catch(Throwable e){
            this.clear(context);
        }
        // The rename runs whether or not loading succeeded, leaving BACKUP_HEADER for
        // checkHeaderChange to compare against.
        header.renameTo(new File(this.getCacheDirPath() + "/BACKUP_HEADER"));
    }

    /**
     * Children are removed first because File.delete fails on a directory that is not empty.
     */
    private void deleteRecursively(File fp){
        if(!fp.exists()) return;
        if(fp.isDirectory()){
            File[] children = fp.listFiles();
            for(int i = 0; i < children.length; i++){
                this.deleteRecursively(children[i]);
            }
        }
        fp.delete();
    }

    private void clearCache(Context context, File dir){
        // When the directory does not exist nothing happens, not even the bookmark removal.
        if(dir.exists()){
            // キャッシュ情報削除
            BookmarkManager bm = BookmarkManager.getInstance();
            bm.remove(context, this.getUniqueID());

            // キャッシュデータ削除
            this.deleteRecursively(dir);
        }
    }

    private void checkHeaderChange(Context context){
        // ヘッダファイル
        File headerOne = null;
        headerOne = new File(this.getCacheDirPath() + "/64kb_QVGA_h");
        // Falls back to apple_h when 64kb_QVGA_h is absent; with neither file present, nothing is
        // compared and the backup is kept.
        if(!headerOne.exists()) headerOne = new File(this.getCacheDirPath() + "/apple_h");
        if(!headerOne.exists()) return;


        // バックアップヘッダが存在するか
        File headerTwo = new File(this.getCacheDirPath() + "/BACKUP_HEADER");
        if(!headerTwo.exists()) return;

        // もう一方のヘッダとバイナリ的に等しいか
        byte[] headerOneBytes = this.readFileBytes(headerOne);
        byte[] headerTwoBytes = this.readFileBytes(headerTwo);
        // Arrays.equals is true for two null arrays, so if both reads fail the header counts as
        // unchanged.
        if(!Arrays.equals(headerOneBytes, headerTwoBytes)){
            this.clear(context);
            dataDir.mkdirs();
            this.valid = false;

        }

        //バックアップヘッダ削除
        headerTwo.delete();

    }

    private void cleanSiblings(){
        // Each pass keeps only its own directory inside its parent and deletes every other entry
        // there. A missing parent ends the whole method, skipping any later pass.
        File[] dirs = new File[]{ dataDir, cacheDir };
        for(File d : dirs){
            File bd = d.getParentFile();
            if(!bd.exists()) return;
            File[] f = bd.listFiles();
            for(int i = 0; i < f.length; i++){
                if(f[i].compareTo(d) != 0){
                    this.deleteRecursively(f[i]);
                }
            }
        }
    }

    private void deleteTempFiles(){
        File[] dirs = dataDir.listFiles();
        // listFiles returns null when dataDir does not exist or is not a directory.
        if(dirs == null) return;
        for(File d : dirs){
            // Only entries whose names end in _tmp are removed; File.delete leaves a non-empty
            // directory in place.
            if(d.getName().endsWith("_tmp")){
                d.delete();
            }
        }
    }

    public void ensureDirs(){
        this.deleteTempFiles();
        cacheDir.mkdirs();
        dataDir.mkdirs();
    }

    /**
     * Order matters here. Siblings and temp files go first and the header is loaded next. The
     * directories are created last, so they exist even after a failed header load has deleted the
     * data directory.
     */
    public void refreshAll(Context context, int chapterVersion){
        this.cleanSiblings();
        this.deleteTempFiles();
        this.migrateHeader(context, chapterVersion);

        cacheDir.mkdirs();
        dataDir.mkdirs();
    }

    public void refresh(Context context, int chapterVersion){
        this.deleteTempFiles();
        this.migrateHeader(context, chapterVersion);
        cacheDir.mkdirs();
        dataDir.mkdirs();
    }

    private void clear(Context context){
        this.clearCache(context, dataDir);
    }

    public void setEnabled(boolean value){
        this.enabled = value;
    }

    public void setStore(PlaybackMode store){
        this.store = store;
    }

    public void setValid(boolean value){
        this.valid = value;
    }

    public void setMode(String value){
        this.mode = value;
    }

    public void setLabel(String value){
        this.label = value;
    }

    public void setDataDir(String value){
        this.dataDir = new File(value);
    }

    public void setCacheDir(String value){
        this.cacheDir = new File(value);
    }

    public void setVersion(int value){
        this.version = value;
    }

    public void setCount(int value){
        this.count = value;
    }

    public void setTag(String value){
        this.tag = value;
    }

    public void setUniqueID(String value){
        // The unique ID is kept in the name field; clearCache passes it to BookmarkManager.remove.
        this.name = value;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public PlaybackMode getStore(){
        return store;
    }

    public List<String[]> readIndex(){
        return this.readCsv("index.csv");
    }

    public String getMode(){
        return mode;
    }

    public String getLabel(){
        return label;
    }

    public String getDataDirPath(){
        return dataDir.getAbsolutePath();
    }

    public String getCacheDirPath(){
        return cacheDir.getAbsolutePath();
    }

    public int getVersion(){
        return this.version;
    }

    public List<String [] > getIndex(){
        return this.readCsv("index.csv");
    }

    public int getCount(){
        return this.count;
    }

    public String getTag(){
        return this.tag;
    }

    public String getUniqueID(){
        return this.name;
    }

    public boolean isValid(){
        return this.valid;
    }

    /**
     * mode must be set first; with a null mode, this check and isModeTwo throw
     * NullPointerException.
     */
    public boolean isModeOne(){
        return this.mode.equals("1");
    }

    public boolean isModeTwo(){
        return this.mode.equals("2");
    }

    public void validateHeader(Context context){
        // Does nothing unless BACKUP_HEADER exists, and refresh and refreshAll create it by
        // renaming the header.
        this.checkHeaderChange(context);
    }
}
