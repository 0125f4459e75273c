package seltafen.reika_manager;

/**
 * Contiene l'indirizzo o il nome del server di riferimento
 */

public class Server_Address {
	public Server_Address()
	{};

    public static String Main_Server_Address = "http://reika-server.example";

}
