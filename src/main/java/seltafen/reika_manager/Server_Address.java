package seltafen.reika_manager;

/**
 * Contiene l'indirizzo o il nome del server di riferimento
 */

public class Server_Address {
	public Server_Address()
	{};

    public static String Main_Server_Address = "http://reika-server.example";

    // Server FTP dei firmware (UpgradeActivity)
    public static String Ftp_Server_Address = "203.0.113.10";
    public static int Ftp_Server_Port = 21;

}
