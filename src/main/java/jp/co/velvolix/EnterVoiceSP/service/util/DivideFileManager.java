/*
 * Copies the files named in FILE_LIST from the "divide" asset folder into a private app directory,
 * records that the copy finished in the default shared preferences, and builds absolute paths to
 * the config and model files both there and on external storage. The constructor resolves the
 * private directory once, and every internal path getter and extract() share it. isExtracted()
 * reads the flag that extract() sets only after every listed file has copied without error. The
 * external paths rely on getExternalStoragePath, which tries several environment variables in a
 * fixed order before falling back to the platform default.
 */
package jp.co.velvolix.EnterVoiceSP.service.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DivideFileManager {

    private static final String TAG = DivideFileManager.class.getSimpleName();

    private static final String DIVIDE_FILE_DIR   = "divide";
    private static final String INFO_FILE         = "divide.conf";
    private static final String MODEL_FILE        = "model_140319";
    private static final String KEY_EXTRACTED     = ".divide.file.extracted";

    /**
     * Only these names are copied by extract(); each is read from the asset folder named by
     * DIVIDE_FILE_DIR and written under the same name in mInternalDir.
     */
    private static final String[] FILE_LIST  = { MODEL_FILE };

    private Context mContext;
    private File mInternalDir;

    public DivideFileManager(Context context) {
        mContext = context;
        // getDir creates the private directory if it does not exist, so later writes into it need
        // no mkdir.
        mInternalDir = mContext.getDir(DIVIDE_FILE_DIR, Context.MODE_PRIVATE);
    }

    /**
     * divide.confの内部ストレージでの絶対パスを取得
     *
     * @return divide.confパス
     */
    public String getDivideInfoPath() {
        return new File(mInternalDir, INFO_FILE).getAbsolutePath();
    }

    /**
     * modelファイルの内部ストレージでの絶対パスを取得
     *
     * @return modelファイルパス
     */
    public String getDivideModelPath() {
        return new File(mInternalDir, MODEL_FILE).getAbsolutePath();
    }

    /**
     * divide.confのSDカードでの絶対パスを取得
     *
     * @return divide.confパス
     */
    public String getDivideInfoSDCardPath() {
        // Nothing here checks that the folder or file exists; e.g. with
        // EXTERNAL_SD_STORAGE=/mnt/sdcard2 this yields
        // /mnt/sdcard2/EnterVoice2/divide/divide.conf.
        return new File(getExternalStoragePath() + "/EnterVoice2/" + DIVIDE_FILE_DIR, INFO_FILE).getAbsolutePath();
    }

    /**
     * modelファイルのSDカードでの絶対パスを取得
     *
     * @return modelファイルパス
     */
    public String getDivideModelSDCardPath() {
        return new File(getExternalStoragePath() + "/EnterVoice2/" + DIVIDE_FILE_DIR, MODEL_FILE).getAbsolutePath();
    }

    /**
     * 展開済みかチェック
     *
     * @return trueの場合、展開済み
     */
    public boolean isExtracted() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Defaults to false when the flag was never written, so a fresh install reports not
        // extracted.
        return pref.getBoolean(KEY_EXTRACTED, false);
    }

    /**
     * アセット内のファイルを内部ストレージへコピー
     *
     * @throws IOException
     */
    public void extract() throws IOException {

        Log.d(TAG, "extract divide files");

        AssetManager assets = mContext.getResources().getAssets();
        for (String name : FILE_LIST) {
            Log.d(TAG, "extract file: " + name);

            // If the asset cannot be opened, the exception propagates before the try, so there is
            // no stream to close and the flag stays unset.
            InputStream is = assets.open(DIVIDE_FILE_DIR + "/" + name);
            // Keeps the first failure: a copy error wins over a later close error, and a close
            // error is thrown only if the copy succeeded.
            IOException ioe = null;
            try {
                copy(is, new File(mInternalDir, name));
            } catch (IOException e) {
                ioe = e;
            } finally {
                try {
                    is.close();
                } catch (IOException e) {
                    if (ioe == null) ioe = e;
                }
                // Throwing stops the loop, so later files are not copied and the flag is not set,
                // while files already copied stay on disk.
                if (ioe != null) throw ioe;
            }
        }

        // 展開完了フラグを設定
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putBoolean(KEY_EXTRACTED, true);
        // commit writes synchronously and returns whether it succeeded; that result is ignored
        // here.
        editor.commit();
    }

    /**
     * InputStreamの中身を別Fileにコピー
     */
    private void copy(InputStream is, File outFile) throws IOException {
        byte[] buf = new byte[8192];
        // FileOutputStream truncates an existing file, so a repeated extract overwrites the
        // earlier copy.
        OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));
        IOException ioe = null;
        try {
            while (true) {
                int r = is.read(buf);
                // read returns -1 only at end of stream; a 0-byte read writes nothing and loops
                // again.
                if (r < 0) break;
                os.write(buf, 0, r);
            }
        } catch (IOException e) {
            ioe = e;
        } finally {
            try {
                // Closing flushes the buffer, so a late write error can surface here; it follows
                // the same first-error rule as extract.
                os.close();
            } catch (IOException e) {
                if (ioe == null) ioe = e;
            }
            if (ioe != null) throw ioe;
        }
    }

    /**
     * 外部ストレージパスを取得
     * @return 外部ストレージのパス
     */
    private static String getExternalStoragePath() {
        // Returns the first hit: four single-path variables in order, then an existing
        // EXTERNAL_STORAGE_ALL entry, then EXTERNAL_STORAGE or the platform default, preferring an
        // existing subfolder beneath it.
        String path;

        // EXTERNAL_SD_STORAGE
        path = System.getenv("EXTERNAL_SD_STORAGE");
        if (path != null) {
            return path;
        }

        // EXTERNAL_ALT_STORAGE
        path = System.getenv("EXTERNAL_ALT_STORAGE");
        if (path != null) {
            return path;
        }

        // EXTERNAL_ADD_STORAGE
        path = System.getenv("EXTERNAL_ADD_STORAGE");
        if (path != null) {
            return path;
        }

        // EXTERNAL_STORAGE2
        path = System.getenv("EXTERNAL_STORAGE2");
        if (path != null) {
            return path;
        }

        // EXTERNAL_STORAGE_ALL
        String paths = System.getenv("EXTERNAL_STORAGE_ALL");
        if (paths != null) {
            path = null;
            // matches needs the whole entry to fit, so it must end in "/external_sd":
            // "/mnt/sdcard/external_sd" matches, "/mnt/sdcard/external_sd/x" does not.
            String pattern = "^.*/external_sd";
            // If no entry both matches and exists, path stays null and the search falls through.
            String ary[] = paths.split(":");
            for (int i=0; i<ary.length; i++) {
                Log.d(TAG, ary[i]);
                if (ary[i].matches(pattern)) {
                    Log.d(TAG, "match!! "+ary[i]);
                    File file = new File(ary[i]);
                    if (file.exists()) {
                        path = ary[i];
                        Log.d(TAG, "file exist!! "+path);
                        break;
                    }
                }
            }
            if (path != null) {
                return path;
            }
        }

        // EXTERNAL_STORAGE (SDカード1)
        path = System.getenv("EXTERNAL_STORAGE");
        if (path == null) {
            path = Environment.getExternalStorageDirectory().getPath();
        }
        // With EXTERNAL_STORAGE=/mnt/sdcard and an existing /mnt/sdcard/ext_sd, that folder is
        // returned; ext_sd is checked before external_sd.
        File file = new File(path + "/ext_sd");
        if (file.exists()) {
            return file.getPath();
        }
        file = new File(path + "/external_sd");
        if (file.exists()) {
            return file.getPath();
        }

        // Neither subfolder exists, so the base path is returned unchanged.
        return path;
    }
}
