package coldfusion.flex.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * The remote interface of the ColdFusion Data Management Service, bound in the RMI registry at
 * DataServicesRMIRegistry.ASSEMBLER_SERVICE plus an identity. Each call names the component
 * that runs the operation and carries the adapter's per-call configuration map.
 */
public interface DataServicesCFProxy extends Remote
{
    Integer count(String component, Object[] params, Map config) throws RemoteException;

    List fill(String component, Object[] params, Map config) throws RemoteException;

    boolean fillContains(String component, Object[] params, Object item, Boolean isCreate, Map config) throws RemoteException;

    Object get(String component, Map identity, Map config) throws RemoteException;

    List sync(String component, List changes, Map config) throws RemoteException;
}
