/*
 * Holds the firmware image and a step machine that sends it over Bluetooth in framed pages of up
 * to 512 bytes. Each Run_Code call does at most one step. A built frame goes into Frame_Data and
 * Send_Data_to_BT with Data_Ready raised, and the next frame is built only after Data_Confirmed is
 * set. After the last page comes an end frame with the size and a CRC-16. Confirming that frame
 * sets Upgrade_Good and clears the start flags. All state is static and shared by every caller.
 */
package seltafen.reika_manager;

/**
 * Class for firmware management
 */

public class Upgrade_Manager {

    /**
     * Filled by UpgradeActivity.LoadBinaryFile; Data_Size gives how many leading bytes are sent
     * and included in the checksum.
     */
    public static byte [] Firmware_Data = new byte[65535];
    public static int Data_Size = 0;
    /**
     * 600 bytes hold the longest page: the header "REIKA_PAGE:127,512;" is 19 bytes, followed by
     * 512 data bytes.
     */
    public static byte [] Frame_Data = new byte[600];
    public static boolean Data_Ready = false;
    public static boolean Data_Confirmed = false;
    public static boolean Data_Not_Confirmed = false;
    public static boolean Start_Upgrade = false;
    public static boolean Upgrade_Mode = false;
    public static boolean Upgrade_Good = false;
    public static String Send_Data_to_BT = new String("");
    /**
     * 0 idle, 1 prepare, 2 sending pages, 3 end frame, 4 waiting for the final confirmation.
     */
    private static char Progress_Status = 0;
    private static int Page_Cnt = 0;
    private static int Store_Byte_Cnt = 0;
    private static final String Page_Header = new String("REIKA_PAGE:");
    private static final String Page_End = new String("REIKA_END:");
    private static final int PAGE_SIZE = 512;


    /**
     * Returns the step reached after this call, so the caller can follow progress.
     */
    public static char Run_Code()
    {
        if(Start_Upgrade)
        {
            switch(Progress_Status)
            {
                case 0 :

                    Progress_Status = 1;
                    Data_Ready = false;
                    break;

                case 1 :

                    // Prepare transfer
                    Progress_Status++;
                    // Data_Confirmed starts true, so the first page is built on the next call
                    // without waiting for a confirmation.
                    Store_Byte_Cnt = Data_Size;
                    Page_Cnt = 0;
                    Data_Confirmed = true;
                    break;

                case 2 :

                    // Send Data by pages
                    if(Data_Confirmed)
                    {
                        // A fresh zeroed buffer each page, so bytes after the payload are 0 and a
                        // page frame is always 600 bytes long.
                        Frame_Data = new byte[600];
                        Data_Confirmed = false;
                        Send_Data_to_BT = Page_Header + String.valueOf(Page_Cnt) + ",";
                        if(Store_Byte_Cnt >= PAGE_SIZE)
                            Send_Data_to_BT = Send_Data_to_BT + String.valueOf(PAGE_SIZE) + ";";
                        else
                            Send_Data_to_BT = Send_Data_to_BT + String.valueOf(Store_Byte_Cnt) + ";";

                        byte [] temp = Send_Data_to_BT.getBytes();
                        // String length equals the byte count because the header holds only ASCII
                        // characters.
                        int i = Send_Data_to_BT.length();

                        for(int k=0; k<i; k++)
                        {
                            Frame_Data[k] = temp[k];
                        }

                        // Example: Data_Size 1300 sends pages 0 and 1 with 512 bytes each and page
                        // 2 with 276 bytes, as Store_Byte_Cnt goes 1300, 788, 276, 0. With 1024
                        // bytes, the step advances right after the second full page, with no empty
                        // page.
                        if(Store_Byte_Cnt >= PAGE_SIZE)
                        {
                            for(int k=0; k<PAGE_SIZE; k++)
                            {
                                Frame_Data[i+k] = Firmware_Data[(Page_Cnt * PAGE_SIZE)+k];
                            }
                            Page_Cnt++;
                            Store_Byte_Cnt -= PAGE_SIZE;
                            if(Store_Byte_Cnt == 0)
                                Progress_Status++;
                        }
                        else
                        {
                            for(int k=0; k<Store_Byte_Cnt; k++)
                            {
                                Frame_Data[i+k] = Firmware_Data[(Page_Cnt * PAGE_SIZE)+k];
                            }
                            Page_Cnt++;
                            Store_Byte_Cnt = 0;
                            Progress_Status++;
                        }

                        Data_Ready = true;
                    }
                    break;

                case 3 :

                    // Send end Of File
                    if(Data_Confirmed)
                    {
                        Data_Confirmed = false;
                        // The end frame is decimal text, "REIKA_END:<size>,<crc>;". Frame_Data is
                        // replaced by exactly these bytes, with no padding.
                        Send_Data_to_BT = Page_End + String.valueOf(Data_Size) + ",";
                        int Checksum = u16CRC_Calc16(Firmware_Data, Data_Size, 0);
                        Send_Data_to_BT = Send_Data_to_BT + String.valueOf(Checksum) + ";";

                        Frame_Data = null;

                        Frame_Data = Send_Data_to_BT.getBytes();

                        Data_Ready = true;
                        Progress_Status++;
                    }
                    break;

                // Only the confirmation of the end frame completes the upgrade and clears
                // Start_Upgrade and Upgrade_Mode.
                case 4 :

                    // Wait end confirm and loop
                    if(Data_Confirmed)
                    {
                        Progress_Status = 0;
                        Data_Ready = false;
                        Start_Upgrade = false;
                        Upgrade_Mode = false;
                        Upgrade_Good = true;
                    }
                    break;

                default :

                    Progress_Status = 0;
                    Start_Upgrade = false;
                    break;
            }
        }
        else
        {
            // Clearing Start_Upgrade at any point resets the machine to step 0 on the next call,
            // abandoning the transfer.
            Progress_Status = 0;
            Data_Ready = false;
        }

        return Progress_Status;
    }

    /**
     * Bitwise CRC-16, most significant bit first, with polynomial 0x1021 and no final XOR.
     * Starting from 0, this is the XMODEM variant over the first Array_Count bytes. The char index
     * covers the full 65535-byte buffer.
     */
    private static int u16CRC_Calc16(byte [] Array_Data, int Array_Count, int _16bitRegisterValue)
    {
        char BitCounter = 0;
        char ArrayElementCntr = 0;

        while( --Array_Count >= 0 )
        {
            // The byte is sign-extended before the shift, but the char cast keeps only the low 16
            // bits. Example: 0xFF gives -256, which becomes 0xFF00.
            _16bitRegisterValue = (_16bitRegisterValue ^ (char)(Array_Data[ArrayElementCntr++] << 8)) & 0xFFFF;
            BitCounter = 8;
            do
            {
                _16bitRegisterValue = ((_16bitRegisterValue & 0x8000) != 0) ? ((_16bitRegisterValue << 1) ^ 0x1021) : (_16bitRegisterValue << 1);
                // Masking keeps the register at 16 bits, since the int shift would otherwise carry
                // higher bits into later steps.
                _16bitRegisterValue &= 0xFFFF;
                BitCounter--;
                BitCounter = (char) (BitCounter);
            }
            while (BitCounter > 0);
        }
        return _16bitRegisterValue;
    }
}
