// Plain stand-in for the CF server, a host program that is not rebuilt here. It serves
// DataServicesCFProxy over RMI for the components it is given, keeps each component's items
// (serializable maps with an "id") in memory and computes every answer from them.
package cfserver;

import coldfusion.flex.rmi.DataServicesCFProxy;
import coldfusion.flex.rmi.DataServicesRMIRegistry;
import flex.data.DataSyncException;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class CFServer extends UnicastRemoteObject implements DataServicesCFProxy
{
    private final Map<String, List<Map>> components = new HashMap<>();

    /** The config map of the last call received: client id, credentials and settings. */
    public volatile Map lastConfig;

    private CFServer(String... components) throws RemoteException
    {
        for (String component : components)
            this.components.put(component, new ArrayList<>());
    }

    /** Starts the registry on the port and binds a server for the components at the identity. */
    public static CFServer start(int port, String identity, String... components) throws Exception
    {
        DataServicesRMIRegistry.startRegistry(port);
        CFServer server = new CFServer(components);
        LocateRegistry.getRegistry(port).rebind(DataServicesRMIRegistry.ASSEMBLER_SERVICE + identity, server);
        return server;
    }

    private List<Map> items(String component, Map config) throws RemoteException
    {
        lastConfig = config;
        List<Map> items = components.get(component);
        if (items == null)
            throw new RemoteException("Component " + component + " is not served here");
        return items;
    }

    /** The fill parameters are property name, value pairs that the item must hold. */
    private static boolean matches(Map item, Object[] params)
    {
        for (int i = 0; i + 1 < params.length; i += 2)
            if (!Objects.equals(item.get(params[i]), params[i + 1]))
                return false;
        return true;
    }

    public synchronized List fill(String component, Object[] params, Map config) throws RemoteException
    {
        List result = new ArrayList();
        for (Map item : items(component, config))
            if (matches(item, params))
                result.add(item);
        return result;
    }

    public synchronized Integer count(String component, Object[] params, Map config) throws RemoteException
    {
        return fill(component, params, config).size();
    }

    public synchronized Object get(String component, Map identity, Map config) throws RemoteException
    {
        for (Map item : items(component, config))
            if (item.entrySet().containsAll(identity.entrySet()))
                return item;
        return null;
    }

    public synchronized boolean fillContains(String component, Object[] params, Object item, Boolean isCreate, Map config)
            throws RemoteException
    {
        items(component, config);
        return matches((Map) item, params);
    }

    /** Each change names its operation (create, update or delete) and its item. */
    public synchronized List sync(String component, List changes, Map config) throws RemoteException
    {
        List<Map> items = items(component, config);
        for (Object change : changes)
        {
            String operation = (String) ((Map) change).get("operation");
            Map item = (Map) ((Map) change).get("item");
            Map stored = (Map) get(component, Map.of("id", item.get("id")), config);
            if ("create".equals(operation) == (stored != null))
                throw new DataSyncException("Cannot " + operation + " item " + item.get("id") + ": " + (stored != null ? "it exists" : "no such item"));
            items.remove(stored);
            if (!"delete".equals(operation))
                items.add(item);
        }
        return changes;
    }
}
