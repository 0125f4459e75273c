/*
 * Downloads the newest firmware for one device type from an FTP server into external storage, then
 * loads it into Upgrade_Manager's shared buffer as the activity closes. onCreate chooses the local
 * file name and server name prefix from the "Selection" extra, prepares the local file, checks the
 * network and starts FtpAsync. FtpAsync picks the highest numbered matching release, downloads it
 * to a .tmp file, renames it onto the local file and finishes the activity. onDestroy then reads
 * the file unless Go_Upgrade is 0xAA. The last downloaded release is kept under "Release" in the
 * "Firmware_Release" preferences.
 */
package seltafen.reika_manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;

/**
 *
 *  Activity che naviga su server ftp e prende il firmware selezionato
 *
 */

public class UpgradeActivity extends AppCompatActivity {

    /**
     * One local file name per device type; the one chosen in onCreate is also the file kept under
     * /REIKA/.
     */
    private final String Firm_File_Modulo = "Firmware_Modulo.bin";
    private final String Firm_File_Slot = "Firmware_Slot.bin";
    private final String Firm_File_Carimali = "Firmware_Carimali.bin";
    /**
     * Prefixes that select server files in FtpAsync's filter and rebuild the remote file name for
     * download.
     */
    private final String Modulo_Preamble = "NMOD";
    private final String Slot_Preamble = "NSLOT";
    private final String Carimali_Preamble = "Carimali";
    /**
     * Remote directory that is both listed and used as the path prefix in retrieveFile.
     */
    private final String Main_Dir = "/home/firmware/";
    private String Device_Type = "";
    private String Firm_File = "";
    /**
     * Expected to be 1, 2 or 3; any other value takes the abort branch in onCreate.
     */
    private int Device_Selection = 0;
    private int Load_Firmware = 0;
    private final String REL = "Release";
    /**
     * Release string of the stored firmware, restored from preferences and shown when there is no
     * network.
     */
    private String Sw_Rel = "";
    private String Preamble_String = "";
    /**
     * 0x00 means a non-empty file was already there, 0x33 means the file is new or empty, and 0xAA
     * means a creation error.
     */
    private int File_Open_Status = 0;
    /**
     * FtpAsync sets 0x55 after a download and rename, or 0xAA on any failure; only onPostExecute
     * reads it.
     */
    private int Ftp_File_Status = 0;
    private SharedPreferences Store_Version;

    /**
     * Local firmware file; FtpAsync writes next to it as name + ".tmp" and renames onto it.
     */
    File file;
    /**
     * Static so other code can read the outcome after this activity ends: 0xAA means abort, 0x55
     * means firmware is ready. It is never reset to 0 in this class.
     */
    public static int Go_Upgrade = 0;


    private ImageView mImageView;
    private TextView text_stato;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        // Prendi il tipo di firmware da aggiornare
        Intent intent = this.getIntent();
        Device_Type = intent.getStringExtra("Device");
        // Integer.valueOf throws NumberFormatException if the extra is missing or not a number.
        Device_Selection = Integer.valueOf(intent.getStringExtra("Selection"));

        switch (Device_Selection)
        {
            case 1:
                Firm_File = Firm_File_Modulo;
                Preamble_String = Modulo_Preamble;
                break;
            case 2:
                Firm_File = Firm_File_Slot;
                Preamble_String = Slot_Preamble;
                break;
            case 3:
                Firm_File = Firm_File_Carimali;
                Preamble_String = Carimali_Preamble;
                break;
            // finish() only schedules the close, so the rest of onCreate still runs after this
            // branch.
            default:
                Go_Upgrade = 0xAA;
                finish();
                break;
        }

        // Mode 0 is Context.MODE_PRIVATE. An empty string means no release has been stored yet.
        Store_Version = getSharedPreferences("Firmware_Release", 0);
        Sw_Rel = Store_Version.getString(REL, "");

        // Prendi il path dove memorizzare il file firmware
        File sdCard = Environment.getExternalStorageDirectory();
        // mkdir creates only this last directory level.
        File dir = new File(sdCard.getAbsolutePath() + "/REIKA/");
        if(!dir.exists()) {
            // Crea cartella se non esiste
            dir.mkdir();
        }

        // Crea File
        try
        {
            file = new File(dir, Firm_File);
            // An existing file of length 0 ends in the last branch with 0x33, the same as a newly
            // created one.
            if(file.exists() && (file.length() > 0))
            {
                // File presente
                File_Open_Status = 0x00;
            }
            else if(!file.createNewFile() && (file.length() != 0))
            {
                // Errore Creazione File
                File_Open_Status = 0xAA;
                Toast.makeText(UpgradeActivity.this, "FILE ERROR", Toast.LENGTH_SHORT).show();
                Go_Upgrade = 0xAA;
                finish();
            }
            else
            {
                // File creato
                File_Open_Status = 0x33;
            }
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
            Toast.makeText(UpgradeActivity.this, "FILE ERROR", Toast.LENGTH_SHORT).show();
            // Termina
            Go_Upgrade = 0xAA;
            finish();
        }

        // Se inizializzazione OK inizia con caricamento firmware
        if(File_Open_Status != 0xAA)
        {
            // Verifica che ci sia connessione di rete
            ConnectivityManager cm =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, so it must be checked
            // before isConnected.
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();

            if(networkInfo != null && networkInfo.isConnected()) {
                // punto 1 - recupera lista da ftp
                FtpAsync ftpReads = new FtpAsync();
                // The download runs off the main thread; the activity is closed from
                // FtpAsync.onPostExecute.
                ftpReads.execute();
            } else {
                // Abortisci
                if (File_Open_Status == 0x00) {
                    Toast.makeText(UpgradeActivity.this, getString(R.string.Messaggio_no_net) + Sw_Rel, Toast.LENGTH_LONG).show();
                    Go_Upgrade = 0x55;
                } else {
                    Toast.makeText(UpgradeActivity.this, getString(R.string.Messaggio_no_firmware), Toast.LENGTH_SHORT).show();
                    Go_Upgrade = 0xAA;
                }
                finish();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Replaces the default exit transition with the from_left and from_right animations.
        overridePendingTransition(R.anim.from_left,R.anim.from_right);
    }

    @Override
    public void onDestroy()
    {
        // Runs after every finish() path. Unless Go_Upgrade is 0xAA, the file on disk is loaded
        // whether or not this run downloaded it. A result of 0 sets 0x55, and any error code sets
        // 0xAA.
        int Load_File_OK = 1;
        String sFile = "";

        // Chiamato al termine dell'activity
        super.onDestroy();

        if(Go_Upgrade != 0xAA)
        {
            // Carica File Firmware
            sFile = Environment.getExternalStorageDirectory().getAbsolutePath() + "/REIKA/" + Firm_File;
            // The 65535 limit matches the length of Upgrade_Manager.Firmware_Data.
            Load_File_OK = LoadBinaryFile(sFile, (65535));
            if(Load_File_OK == 0)
            {
                // Upgrade through Bluetooth
                Go_Upgrade = 0x55;
                Toast.makeText(getApplicationContext(), R.string.Messaggio_File_Download, Toast.LENGTH_SHORT).show();
            }
            else
            {
                // Aborts Upgrade process
                Toast.makeText(getApplicationContext(), "FILE CORRUPTED", Toast.LENGTH_SHORT).show();
                Go_Upgrade = 0xAA;
            }
        }
    }

    /**
     * Returns 0 on success, 1 if the file is missing, 2 on an I/O error, 3 on any other exception,
     * and 10 if the file is empty or longer than sizeLimit. Each read(byte[]) fills Firmware_Data
     * from index 0, and Data_Size takes the count of the last read that returned data. The size
     * checks run only after reading.
     */
    private int LoadBinaryFile(String fileName, long sizeLimit)
    {
        int fileSize = 0;
        int result = 0;

        File dataFile = new File(fileName);

        try
        {
            FileInputStream fin = new FileInputStream(dataFile);

            fileSize = (int) dataFile.length();
            Upgrade_Manager.Data_Size = fileSize;
            Upgrade_Manager.Data_Size = 0;

            int byteRead = 0;
            do
            {
                byteRead = fin.read(Upgrade_Manager.Firmware_Data);
                if (byteRead > 0)
                {
                    Upgrade_Manager.Data_Size = byteRead;
                }
            }
            while(byteRead != -1);

            fin.close();
        }
        catch (FileNotFoundException exc_fnf)
        {
            result = 1;
            return result;
        }
        catch (IOException exc_io)
        {
            result = 2;
            return result;
        }
        catch (Exception exc_gen)
        {
            result = 3;
            return result;
        }

        // Example: a 70000-byte file returns 10 here; a 0-byte file returns 10 at the next check.
        if(fileSize > sizeLimit)
        {
            result = 10;
            return result;
        }

        if(fileSize == 0)
        {
            result = 10;
            return result;
        }

        return result;
    }

    /**
     * Runs connect, login, listing, download and rename on a worker thread, reporting through
     * Ftp_File_Status. onPostExecute closes the activity on the main thread.
     */
    public class FtpAsync extends AsyncTask<Void, Void, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String ftpReleaseStr = "";
            String server = Server_Address.Ftp_Server_Address;
            int port = Server_Address.Ftp_Server_Port;
            String user = "FTP_USER";
            String pass = "FTP_PASSWORD";
            int i_Rel = 0;
            int i_RelTmp = 0;
            int _i = 0;
            FTPClient ftpClient = new FTPClient();


            try {
                // A 10000 ms limit on opening the connection, so an unreachable server ends in the
                // IOException branch instead of waiting indefinitely.
                ftpClient.setConnectTimeout(10000);

                ftpClient.connect(server, port);
                ftpClient.getReplyString();

                boolean success = ftpClient.login(user, pass);

                ftpClient.changeWorkingDirectory(Main_Dir);
                // Passive mode and binary type are set before any listing or transfer, so the .bin
                // content is not altered by ASCII line-ending conversion.
                ftpClient.enterLocalPassiveMode();
                ftpClient.setFileType(ftpClient.BINARY_FILE_TYPE);
                // Scarica in un file a parte: il firmware in memoria resta finché il nuovo non è completo
                File tmp = new File(file.getPath() + ".tmp");
                FileOutputStream fos = new FileOutputStream(tmp);

                // Only regular files whose name contains the device prefix and ends in ".bin" are
                // considered.
                FTPFile[] available_firmware = ftpClient.listFiles(Main_Dir, new FTPFileFilter() {
                    @Override
                    public boolean accept(FTPFile ftpFile) {
                        return (ftpFile.isFile() && ftpFile.getName().contains(Preamble_String) && ftpFile.getName().endsWith(".bin"));
                    }
                });

                if (available_firmware != null && available_firmware.length > 0) {
                    int i;
                    String  s_Rel = "";
                    System.out.println("SEARCH RESULT:");
                    for (FTPFile file : available_firmware)
                    {
                        // The release is the text between the first '_' and ".bin". Only its
                        // digits are kept for comparison. Example: "NMOD_R1.2.bin" gives s_Rel
                        // "R1.2", digits "12" and i_RelTmp 12.
                        _i = file.getName().indexOf('_');
                        i = file.getName().indexOf(".bin");
                        s_Rel = file.getName().substring(_i+1, i);
                        // Tieni solo le cifre della release
                        String s_Digits = "";
                        for (int k = 0; k < s_Rel.length(); k++)
                        {
                            if (Character.isDigit(s_Rel.charAt(k)))
                            {
                                s_Digits = s_Digits + s_Rel.charAt(k);
                            }
                        }
                        // convert to int
                        try
                        {
                            i_RelTmp = Integer.valueOf(s_Digits);
                        }
                        catch(Exception E)
                        {
                            // A release with no digits becomes -1. Since i_Rel starts at 0, such a
                            // file is never chosen.
                            i_RelTmp = -1;
                        }

                        // Because the test is >=, a later file with an equal number replaces the
                        // earlier one.
                        if(i_RelTmp >= i_Rel)
                        {
                            i_Rel = i_RelTmp;
                            // The text keeps its non-digit characters, because it is used to
                            // rebuild the remote name. If nothing matched, it stays "".
                            ftpReleaseStr = s_Rel;
                        }
                        System.out.println(file.getName());
                        System.out.println(s_Rel);
                        System.out.println(i_RelTmp);
                    }


                }


                // The remote path is rebuilt from prefix + "_" + release + ".bin" rather than
                // taken from the listed name. It matches a listed file only when that file is
                // named exactly this way.
                success = ftpClient.retrieveFile(Main_Dir + (Device_Selection == 1 ? Modulo_Preamble
                        : Device_Selection == 2 ? Slot_Preamble : Carimali_Preamble) + "_" + ftpReleaseStr + ".bin", fos);
                fos.close();

                ftpClient.logout();
                ftpClient.disconnect();

                // The rename happens only after a successful retrieval, so on failure the local
                // file keeps its previous content. The release is saved only together with the
                // rename.
                if(success && tmp.renameTo(file))
                {
                    // Payload Release
                    Sw_Rel = ftpReleaseStr;
                    // Salva versione in memoria
                    Store_Version.edit().putString(REL, Sw_Rel).apply();
                    // Firmware Download OK
                    Ftp_File_Status = 0x55;
                }
                else
                {

                    // Errore Download File da Ftp
                    Ftp_File_Status = 0xAA;
                }
            }
            catch (IOException e1) {
                // Download FTP non riuscito
                Ftp_File_Status = 0xAA;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // An FTP error only shows a toast and does not change Go_Upgrade, so onDestroy still
            // tries to load the existing local file.
            if(Ftp_File_Status == 0xAA)
            {
                Toast.makeText(getApplicationContext(), "FTP ERROR", Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

    /**
     * Waits on a worker thread until ParametersActivity.progressBarStatus reaches 200, then shows
     * the reika9 image and the Aggiornamento_OK text.
     */
    private class Check_progress_Async extends AsyncTask<Void, Void, String>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            while(ParametersActivity.progressBarStatus < 200) {}

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            mImageView.setImageResource(R.drawable.reika9);
            text_stato.setText(R.string.Aggiornamento_OK);
        }
    }
}
