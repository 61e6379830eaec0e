/*
 * Picks one free port for the whole test JVM and checks that the registry can be started twice on
 * it.
 */
package coldfusion.flex.rmi;

import static org.junit.Assert.assertNotNull;

import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import org.junit.Test;

public class DataServicesRMIRegistryTest
{
    /** The one registry port of the test JVM: the registry's running flag is static. */
    public static final int PORT = freePort();

    private static int freePort()
    {
        // Port 0 lets the OS choose a free port, and the socket closes again when the try block
        // ends.
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void startsARegistryAndToleratesASecondStart() throws Exception
    {
        DataServicesRMIRegistry.startRegistry(PORT);
        assertNotNull(LocateRegistry.getRegistry(PORT).list());
        // A second start on the same port must not throw, and the registry must still answer
        // list().
        DataServicesRMIRegistry.startRegistry(PORT);
        assertNotNull(LocateRegistry.getRegistry(PORT).list());
    }
}
