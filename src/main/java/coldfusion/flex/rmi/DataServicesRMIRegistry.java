package coldfusion.flex.rmi;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.ExportException;

/**
 * A convenience class to start the RMI registry.
 * The registry hosts remotable event listeners for gateways and data adapters, such
 * as the CF gateway and Flex data adapter.
 */
public class DataServicesRMIRegistry
{
    private static boolean registry_running = false;
    
    public static final String CF_GATEWAY = "cfeventgateway/";
    public static final String FLEX_ADAPTER = "cfeventadapter/";
    public static final String ASSEMBLER_SERVICE = "cfassembler/";
    
    /**
     * Starts the registry if it isn't already running.
     * @param port The port on which the registry should listen.
     */
    public static synchronized void startRegistry(int port)
    {
        if (!registry_running)
        {
            try
            {
                LocateRegistry.createRegistry(port);
                System.out.println("RMI Registry started and listening on port " + port);
                registry_running = true;
            }
            catch (ExportException exportex)
            {
                registry_running = true; //we will use error state to prevent us from continually trying to start registry
            }
            catch (RemoteException e1)
            {
                System.out.println("RMI Registry failed to start: " + e1.toString());
            }
        }
    }
    
    /**
     * Uses the default port of 1099.
     */
    public static void startRegistry()
    {
        startRegistry(Registry.REGISTRY_PORT);
    }
    
    /**
     * Resets the running state and tries to start the registry on the default port.
     * See startRegistry for details.
     */
    public static void forceStartRegistry()
    {
        registry_running = false;
        startRegistry(Registry.REGISTRY_PORT);
    }   
    
}
