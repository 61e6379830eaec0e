/*
 * Forwards Flex Data Management count, fill, fill-contains, get and sync requests for one
 * destination to a ColdFusion service found through an RMI registry. initialize reads the
 * destination properties into fields: the component path, optional host, registry binding name,
 * fill-method flags, and a shared configMap of scope, access, case and credential settings. Each
 * operation copies configMap, looks up the proxy again with findProxy, adds session data with
 * setupCredentials, calls the proxy, and wraps failures in AdapterException, unwrapping a
 * ServerException to its detail first. initialize must run before any operation, because every
 * operation reads template, location and configMap.
 */
package coldfusion.flex;

import coldfusion.flex.rmi.DataServicesCFProxy;
import coldfusion.flex.rmi.DataServicesRMIRegistry;

import flex.data.DataSyncException;
import flex.data.adapters.AdapterException;
import flex.data.adapters.ChangeObjectList;
import flex.data.adapters.JavaAdapter;
import flex.data.messages.DataMessage;
import flex.messaging.Destination;
import flex.messaging.FlexContext;
import flex.messaging.FlexRemoteCredentials;
import flex.messaging.FlexSession;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigMap;
import flex.messaging.log.Log;
import flex.messaging.log.Logger;

import java.lang.reflect.InvocationTargetException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The CFDataServicesAdapter is a Flex Data Services JavaAdapter that communicates
 * with ColdFusion via RMI to manage data persistence of Java objects mapped to Flex
 * Data Management Service CF Destinations. A typical destination mapping looks like:
 * <code> 
 *  <destination id="person">
 *    <adapter ref="cf-dataservice" />
 *        <properties>
 *            <component>path.to.Person</component>
 *        </properties>
 *  </destination>
 * </code>
 */
public class CFDataServicesAdapter extends JavaAdapter 
{
    /**
     * Component path sent as the first argument of every proxy call; initialize rejects null or
     * blank values. Several operation methods have a parameter of the same name, so they use
     * this.template to reach this field.
     */
    private String template;
    /**
     * Built by generateFillMethod, which never returns null, so after initialize
     * fillNeedsAutoRefresh and invokeRefreshFillOperation can read its flags without a null check.
     */
    private CFFillMethod fillMethod;
    /**
     * When null, the lookup name has no host part and error messages report localhost.
     */
    private String cfhost;
    /**
     * Registry binding name: ASSEMBLER_SERVICE followed by the identity property, which defaults
     * to "default".
     */
    private String location;
    /**
     * Base settings shared by all requests; each operation works on a copy so per-call clientId
     * and session credentials never reach this map or another request.
     */
    private HashMap configMap;

    private String LOG_CATEGORY = "DataService.coldfusion";
    private Logger log = Log.getLogger(LOG_CATEGORY);
    private static final String SCOPE = "scope";
    private static final String COMPONENT = "component";
    private final String HOST_ATTR = "hostname";
    
    private final String ACCESS = "access";
    private final String PROPERTY_CASE = "property-case";
    private final String USE_MAPPINGS = "use-mappings";
    private final String METHOD_ACCESS_LEVEL = "method-access-level";
    
    private final String REMOTE_USERNAME = "remote-username";
    private final String REMOTE_PASSWORD = "remote-password";
    public final String FORCE_CFC_LOWERCASE = "force-cfc-lowercase";
    public final String FORCE_QUERY_LOWERCASE = "force-query-lowercase";
    public final String FORCE_STRUCT_LOWERCASE = "force-struct-lowercase";
    public final String USE_FILL_CONTAINS = "use-fill-contains";
    
    /**
     * Property whose value is appended to ASSEMBLER_SERVICE to form the registry binding name.
     */
    public final String RMI_ID = "identity";
    
    /**
     * Key under which setupCredentials passes the Flex session id to ColdFusion.
     */
    private final String CLIENTID = "clientId";

    /**
     * Reads the destination configuration into the adapter settings.
     */
    public void initialize(String id, ConfigMap properties) 
    {
        // Runs first, before the checks below and the destination.getId() call in the log line.
        super.initialize(id, properties);
        log.info("[CFDataServicesAdapter] Configuring CFC adapter for destination " + destination.getId());
        template = properties.getPropertyAsString(COMPONENT, null);
        // A component made only of whitespace counts as missing, so trim() is needed here.
        if ((template == null) || (template.trim().length() == 0)) 
        {
            AdapterException ae = new AdapterException();
            ae.setMessage("Missing <component> element in ColdFusion Data Management destination configuration");
            throw ae;
        }
        // Defaults to request; only "session" is rejected, and any other value goes into configMap
        // unchecked.
        String scope  = properties.getPropertyAsString(SCOPE, "request");
        if ("session".equals(scope))
        {
            AdapterException ae = new AdapterException();
            ae.setMessage("The ColdFusion Data Management adapter does not currently support components with session scope.");
            throw ae;
        }
		cfhost = properties.getPropertyAsString(HOST_ATTR, null);            
        location = DataServicesRMIRegistry.ASSEMBLER_SERVICE + properties.getPropertyAsString(RMI_ID, "default");
        
        // Without a server block, generateFillMethod(null) gives the class defaults:
        // useFillContains false, autoRefresh true, ordered false.
        ConfigMap server = properties.getPropertyAsMap("server", null);
        if (server != null) {
			// Read fill method properties
			ConfigMap fillProperties =  server.getPropertyAsMap("fill-method", null);
			fillMethod = generateFillMethod(fillProperties);
        } else {
        	fillMethod = generateFillMethod(null);
        }
        // Rebuilt from scratch on each initialize, so settings from an earlier configuration do
        // not remain.
        configMap = new HashMap();
        configMap.put(SCOPE, scope);
            
		ConfigMap accessProperties = properties.getPropertyAsMap(ACCESS, null);
        if (accessProperties != null) {
        	HashMap m = new HashMap();
         	// Raw property values are stored as read; a missing key stores null under the name.
         	m.put(USE_MAPPINGS, accessProperties.getProperty(USE_MAPPINGS));
           	m.put(METHOD_ACCESS_LEVEL, accessProperties.getProperty(METHOD_ACCESS_LEVEL));
			configMap.put(ACCESS, m);
        }

		ConfigMap caseProperties = properties.getPropertyAsMap(PROPERTY_CASE, null);
        if (caseProperties != null) {
        	HashMap m = new HashMap();
           	m.put(FORCE_CFC_LOWERCASE, caseProperties.getProperty(FORCE_CFC_LOWERCASE));
           	m.put(FORCE_QUERY_LOWERCASE, caseProperties.getProperty(FORCE_QUERY_LOWERCASE));
           	m.put(FORCE_STRUCT_LOWERCASE, caseProperties.getProperty(FORCE_STRUCT_LOWERCASE));
			configMap.put(PROPERTY_CASE, m);
        }
        
        // Configured credentials; setupCredentials may overwrite them in the per-call copy with
        // credentials from the session.
        String username = properties.getPropertyAsString(REMOTE_USERNAME, null);
        String password = properties.getPropertyAsString(REMOTE_PASSWORD, null);
        if (username !=null) {
        	configMap.put(REMOTE_USERNAME, username);
        }
        if (password != null) {
        	configMap.put(REMOTE_PASSWORD, password);
        }
    }

    /**
     * @see flex.data.adapters.JavaAdapter#invokeCountOperation(flex.data.messages.DataMessage, java.lang.Object)
     */
    protected Integer invokeCountOperation(DataMessage dataMessage, Object template)
    {
        log.debug("[CFDataServicesAdapter] destination: " + destination.getId() + " invoking COUNT method...");
        constraintManager.assertCountAuthorization(dataMessage);
        // Copy so that setupCredentials writes only to this request's map.
        HashMap conf = new HashMap(configMap);
        Integer result = null;
        DataServicesCFProxy proxy = findProxy();
        try
        {
            setupCredentials(conf);
            List params = getParamsFromClientArray(dataMessage.getBody());
            result = proxy.count(this.template, params.toArray(), conf);
        }
        catch (Throwable e)
        {
            // RMI wraps server-side exceptions in ServerException; reporting its detail gives the
            // real cause in the message.
            if (e instanceof ServerException)
            {
                e = ((ServerException) e).detail;
            }

            AdapterException aex = new AdapterException();
            aex.setMessage("Error invoking count for destination " + destination.getId() + ": " + e.getMessage());
            aex.setRootCause(e);
            throw aex;
        }
        // A null count from ColdFusion is reported as 0.
        if (result == null)
            result = new Integer(0);
        return result;
    }

    /**
     * @see flex.data.adapters.JavaAdapter#invokeFillOperation(flex.data.messages.DataMessage, java.lang.Object)
     */
    protected Collection invokeFillOperation(DataMessage dataMessage, Object template)
    {
        log.debug("[CFDataServicesAdapter] destination: " + destination.getId() + " invoking Fill method...");
        constraintManager.assertReadAuthorization(dataMessage);
        // generateFillMethod always sets fillMethod, so this branch is reached only if initialize
        // did not run.
        if (fillMethod == null) {
            AdapterException aex = new AdapterException();
            aex.setMessage("fill-method not configured for destination " + destination.getId());
            throw aex;
        }
        HashMap conf = new HashMap(configMap);
        DataServicesCFProxy proxy = findProxy();
        try
        {
            setupCredentials(conf);
            List params = getParamsFromClientArray(dataMessage.getBody());
            return proxy.fill(this.template, params.toArray(), conf);
        }
        catch (Throwable e)
        {
            if (e instanceof ServerException)
            {
                e = ((ServerException) e).detail;
            }

            AdapterException aex = new AdapterException();
            aex.setMessage("Error invoking fill-method 'fill' for destination " + destination.getId() + ": " + e.getMessage());
            aex.setRootCause(e);
            throw aex;
        }
    }

    /* (non-Javadoc)
     * @see flex.data.adapters.JavaAdapter#fillNeedsAutoRefresh(java.lang.Object)
     */
    public boolean fillNeedsAutoRefresh(Object object) {
    	// Mirrors the auto-refresh setting, which defaults to true.
    	return fillMethod.autoRefresh;
    }

    protected Integer invokeRefreshFillOperation(DataMessage dataMessage, Object object)
    {
    	// With fill-contains, ColdFusion decides whether the changed item belongs in this fill.
    	// The body must be an Object[] of fill parameters, the item and a Boolean create flag; any
    	// other shape throws inside the try and ends up as an AdapterException.
    	if (fillMethod.useFillContains) {    	
        log.debug("[CFDataServicesAdapter] destination: " + destination.getId() + " invoking FILL-CONTAINS method...");
        boolean result = false;
        HashMap conf = new HashMap(configMap);
        DataServicesCFProxy proxy = findProxy();
        try
        {
            setupCredentials(conf);
            Object[] args = (Object[]) (dataMessage.getBody());
            List params = getParamsFromClientArray(args[0]);
            Object theTestObj = args[1];
            Boolean isCreate = (Boolean) args[2];
            result = proxy.fillContains(template, params.toArray(), theTestObj, isCreate, conf);
        }
        catch (Throwable e)
        {
            if (e instanceof ServerException)
            {
                e = ((ServerException) e).detail;
            }

            AdapterException aex = new AdapterException();
            aex.setMessage("Error invoking fillContains for destination " + destination.getId() + ": " + e.getMessage());
            aex.setRootCause(e);
            throw aex;
        }
        // Example: contained and ordered gives EXECUTE_FILL so the whole fill is re-run in order;
        // contained but unordered gives APPEND_TO_FILL; not contained gives DO_NOT_EXECUTE_FILL.
        if (result)
        {
            if (fillMethod.ordered) {
                return EXECUTE_FILL;
            } else {
                return APPEND_TO_FILL;
            }
        }
        else
        {
            return DO_NOT_EXECUTE_FILL;
        }
    	} else {
    		// Without fill-contains, only autoRefresh decides whether the fill is re-run.
    		if (fillMethod.autoRefresh) {
    			return EXECUTE_FILL;
    		} else {
    			return DO_NOT_EXECUTE_FILL;
    		}
    	}
    }

    /**
     * @see flex.data.adapters.JavaAdapter#invokeGetOperation(flex.data.messages.DataMessage, java.lang.Object)
     */
    protected Object invokeGetOperation(DataMessage dataMessage, Object template)
    {
        log.debug("[CFDataServicesAdapter] destination: " + destination.getId() + " invoking GET method...");
        constraintManager.assertReadAuthorization(dataMessage);
        HashMap conf = new HashMap(configMap);
        DataServicesCFProxy proxy = findProxy();
        try
        {
        	setupCredentials(conf);
            // The identity carried by the message selects the single item to return.
            return proxy.get(this.template, dataMessage.getIdentity(), conf);
        }
        catch (Throwable e)
        {
            if (e instanceof ServerException)
            {
                e = ((ServerException) e).detail;
            }

            AdapterException aex = new AdapterException();
            aex.setMessage("Error invoking get-method for destination " + destination.getId() + ": " + e.getMessage());
            aex.setRootCause(e);
            throw aex;
        }
    }

    /**
     * @see flex.data.adapters.JavaAdapter#invokeSyncOperation(java.lang.Object, java.util.List)
     */
    protected synchronized void invokeSyncOperation(Object template, List changes) throws IllegalArgumentException,
            IllegalAccessException, InvocationTargetException
    {
        // The synchronized modifier lets only one sync run at a time on each adapter instance.
        log.debug("[CFDataServicesAdapter] destination: " + destination.getId() + " invoking SYNC method, " + changes.size() + " change(s) to process.");
        HashMap conf = new HashMap(configMap);
        DataServicesCFProxy proxy = findProxy();
        try
        {
        	setupCredentials(conf);
            // The list ColdFusion returns is copied back into the caller's changes list, so
            // changes must be a ChangeObjectList; otherwise the cast fails and is wrapped as an
            // AdapterException.
            List newChanges = proxy.sync(this.template, changes, conf);
            ((ChangeObjectList) changes).copyFrom(newChanges);
            return;
        }
        catch (DataSyncException dse) 
        {
        	// Rethrown unchanged rather than wrapped, so it keeps its own type for the caller.
        	throw dse;
        }
        catch (Throwable e)
        {
            if (e instanceof ServerException)
                e = ((ServerException) e).detail;
            AdapterException aex = new AdapterException();
            aex.setMessage("Error invoking sync-method for destination " + destination.getId() + ": " + e.getMessage());
            aex.setRootCause(e);
            throw aex;
        }
    }

    /**
     * No local assembler instance; all operations go through the remote proxy.
     */
    protected Object getAssemblerObject() throws AdapterException
	{
		return null;
	}
    
    /**
     * The new control's parent is the destination's control, and it is registered before it is set
     * on this adapter.
     */
    public void setupAdapterControl( Destination pDest ){
        CFDataServicesAdapterControl controller = new CFDataServicesAdapterControl( getId() , this , pDest.getControl() );
        controller.register();
        setControl(controller);
    }
   
    protected void validateInstanceSettings(){
    }    
    
    /**
     * If no session exists, the map is left unchanged. Otherwise the session id goes in under
     * clientId, and any remote credentials stored in the session for this service and destination
     * replace the configured remote-username and remote-password in this copy.
     */
    private void setupCredentials(Map map) throws Exception {
        FlexSession session = FlexContext.getFlexSession();
    	if (session != null) {
        	map.put(CLIENTID, session.getId());

        	FlexRemoteCredentials creds = session.getRemoteCredentials(service.getId(), destination.getId());
        	if (creds != null) {
        		map.put(REMOTE_USERNAME, creds.getUsername());
        		map.put(REMOTE_PASSWORD, creds.getCredentials());
        	}
    	}
    }
    
    /**
     * Finds the ColdFusion Data Management Service from the RMI registry.
     */
    private synchronized DataServicesCFProxy findProxy() throws MessageException
    {
        try 
        {
			// The lookup runs on every call, with no cached proxy. Example: host "cfhost1" and
			// location L give "//cfhost1/L"; a null host uses the bare location, which Naming
			// resolves against the local registry.
			String name = location;
			if (cfhost != null) {
				name = "//" + cfhost + "/" + location;
			}
            return (DataServicesCFProxy)Naming.lookup(name);
        }
        catch (NotBoundException nbe)
        {
            // The registry answered but nothing is bound under the name.
            String msg = "Unable to find the ColdFusion Data Management Service in RMI registry on ";
            msg += "'" + (cfhost != null ? cfhost : "localhost") + "'";
            msg += ". Flex Data Management support may not be enabled.";
            throw new MessageException(msg);
        }
        catch (RemoteException remex)
        {
            // The registry itself could not be reached.
            throw new MessageException("Unable to contact the RMI registry on  '"+(cfhost != null ? cfhost : "localhost")+"' to look for the ColdFusion Data Management Service: " + remex.toString());
        }
        catch (Exception e)
        {
            // Catches any other failure, such as a malformed name or a bound object that is not a
            // DataServicesCFProxy, and keeps it as the cause.
            String msg = "Unable to find ColdFusion Data Management Service in RMI registry on ";
            msg += "'" + (cfhost != null ? cfhost : "localhost") + "': ";
            msg += e.toString();
            throw new MessageException(msg, e);
        }
        
    }

    /**
     * A null map leaves the CFFillMethod defaults. When a fill-method block exists, an omitted
     * ordered setting defaults to true, not to the class default of false.
     */
    private CFFillMethod generateFillMethod(ConfigMap methodProperties) {
    	CFFillMethod fm = new CFFillMethod();
    	if (methodProperties != null) {
	    	fm.autoRefresh = methodProperties.getPropertyAsBoolean("auto-refresh", true);
			fm.ordered = methodProperties.getPropertyAsBoolean("ordered", true);
	    	fm.useFillContains = methodProperties.getPropertyAsBoolean(USE_FILL_CONTAINS, false);
	    	// Turning off auto-refresh while fill-contains is on is rejected while the
	    	// configuration is read.
	    	if (fm.useFillContains && !fm.autoRefresh) {
	    		AdapterException exception = new AdapterException();
	    		exception.setMessage("auto-refresh can be false only if use-fill-contains is also false for destination " + destination.getId());
	    		throw exception;
	    	}
    	}

    	return fm;
    }

    /**
     * Inner, non-static holder for the fill flags; its field initializers are the values used when
     * no fill-method block is configured.
     */
    public class CFFillMethod {
        public boolean useFillContains = false;
        public boolean autoRefresh = true;
        public boolean ordered = false;
    }

}
