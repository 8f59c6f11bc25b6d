/*
 * Creates services through the node's Rund API and, when asked, polls each one until it settles.
 * Creating a WATCHFOLDERD service first makes sure a WATCHD service exists for the same run-as
 * user, and creates one if none does. The polling timing is shared with the UI: a one-second pause
 * between refreshes and a maximum wait read once from a system property at class load.
 */
package node.rund;

import solrafen.frameworks.util.clock.Chrono;

import com.valrinex.sdk.nodecommand.exception.NodeException;
import com.valrinex.sdk.nodecommand.services.accessControl.AccessControl;
import com.valrinex.sdk.nodecommand.services.rund.Rund;
import com.valrinex.sdk.nodecommand.services.rund.RundException;
import com.valrinex.sdk.nodecommand.services.rund.ServiceType;
import com.valrinex.sdk.nodecommand.services.rund.model.Configuration;
import com.valrinex.sdk.nodecommand.services.rund.model.Service;
import com.valrinex.sdk.nodecommand.services.rund.model.ServiceState;
import com.valrinex.sdk.nodecommand.services.valdelin.ValdeLin;

import java.io.IOException;
import java.util.List;

import node.NodeConnector;
import node.rund.model.ServiceFace;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceHelper {

   private static final Logger LOGGER = LoggerFactory.getLogger(ServiceHelper.class);

   /**
    * Pause in milliseconds between status polls, also used by the controller's background
    * refresher.
    */
   public static final long WAIT_BETWEEN_REFRESH = 1 * 1000;
   private static final String STATUS_REFRESH_MAX_WAIT_PROP = "node.rund.service-status-refresh.max-wait";
   private static final long STATUS_REFRESH_MAX_WAIT_DEF = 30 * 1000;
   /**
    * Maximum milliseconds to wait for a service to settle; with the 1000 ms pause, the default of
    * 30000 allows about 30 polls.
    */
   public static final long STATUS_REFRESH_MAX_WAIT;
   
   static {
      // Read once at class load. For example, -Dnode.rund.service-status-refresh.max-wait=60000
      // gives 60 seconds; a value that can't be parsed is logged and the 30000 default is kept.
      String prop = System.getProperty(STATUS_REFRESH_MAX_WAIT_PROP);
      long attempts = STATUS_REFRESH_MAX_WAIT_DEF;
      if (prop != null) {
         try {
            attempts = Long.parseLong(prop);
         } catch (Exception e) {
            LOGGER.warn("Couldn't parse [" + prop + "] as an int: " + e);
         }
      }
      STATUS_REFRESH_MAX_WAIT = attempts;
   }

   /**
    * Registers the service's resource id, built from its type and id, with the access control API.
    * Any failure, including an unavailable API, is only logged, so callers never see an exception.
    */
   private static void updateResource(NodeConnector pNodeConnector, ServiceFace pService) {
      Service serv = pService.getService();
      String resourceId = ValdeLin.Arn.createWfServiceArn(serv.getConfiguration().getType(), serv.getId());
      try {
         AccessControl api = pNodeConnector.getAccessControl();
         if (api == null) {
            throw new IllegalStateException("Cannot connect to the access control api.");
         }
         api.createResource(resourceId);
      } catch (Exception e) {
         String err = "Could not add resource [" + resourceId + "], error: " + e;
         LOGGER.error(err);
         if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Stack trace for " + e, e);
         }
      }
   }
   
   /**
    * Polls until the service is RUNNING or the maximum wait passes, replacing the face's service
    * with each fresh read. A final state other than RUNNING ends the wait with a RundException
    * carrying the last error's reason, or the state name when there is none. A timeout only logs a
    * warning.
    */
   private static void wait4ServiceRunning(Rund pApi, ServiceFace pSvc) throws RundException {
      if (pSvc == null) {
         return;
      }
      ServiceFace svc = pSvc;
      Chrono chrono = new Chrono();
      while (svc.getService().getState() != ServiceState.RUNNING && chrono.elapsedMillis() < STATUS_REFRESH_MAX_WAIT) {
         try {
            svc.setService(pApi.get(svc.getService().getId()));
            ServiceState state = svc.getService().getState();
            if (ServiceState.isFinal(state)) {
               if (state != ServiceState.RUNNING) {
                  LOGGER.warn("State is [" + state + "] for [" + svc.getService() + "]");
                  String err = svc.getService().getLastError() != null ? svc.getService().getLastError().getReason() : String.valueOf(svc.getService().getState());
                  err = Messages.getMessage("services.creation.error", err);
                  // Thrown inside the try, so the outer catch has to pass it on.
                  throw new RundException(err);
               }
               return;
            }
            try {
               Thread.sleep(WAIT_BETWEEN_REFRESH);
            } catch (Exception e) {
               // An interrupted sleep skips straight to the next poll.
               continue;
            }
         } catch (Exception e) {
            // Other failures, such as a failed get, are ignored and polling continues until the
            // time limit.
            if (e instanceof RundException) {
               throw (RundException) e;
            }
         }
      }
      if (svc.getService().getState() != ServiceState.RUNNING) {
         LOGGER.warn("Service [" + svc.getService() + "] NOT RUNNING after [" + chrono.elapsedMillis() + "] millis");
      }
   }

   /**
    * Creates the service and waits for it, without collecting any implicitly created services.
    */
   public static ServiceFace create(NodeConnector pNodeConnector, Service pService) throws 
      NodeException, RundException, IOException {
      return create(pNodeConnector, pService, null, true);
   }

   /**
    * Returns the requested service wrapped in a new face. When pAllCreated is given, it receives
    * each created service in call order: an implicit WATCHD first, then the requested one. With
    * pWaitFor false it returns right after creation.
    */
   static ServiceFace create(NodeConnector pNodeConnector, Service pService, List<ServiceFace> pAllCreated, boolean pWaitFor) throws 
   NodeException, RundException, IOException {
      if (pService.getConfiguration().getRunAs() == null) {
         throw new IllegalArgumentException("Null runAs not allowed.");
      }
      Rund api = pNodeConnector.getRund();
      if (api == null) {
         throw new IllegalStateException("Cannot connect to the services api.");
      }
      // Any existing WATCHD whose run-as user equals the requested user satisfies this, enabled or
      // not.
      if (pService.getConfiguration().getType() == ServiceType.WATCHFOLDERD) {
         Service[] all = api.getAll();
         boolean found = false;
         for (Service s : all) {
            if (s.getConfiguration().getType() == ServiceType.WATCHD && s.getConfiguration().getRunAs() != null && s.getConfiguration().getRunAs().getUser()
               .equals(pService.getConfiguration().getRunAs().getUser())) {
               found = true;
               break;
            }
         }
         if (!found) {
            boolean enabled = pService.getConfiguration().isEnabled();
            Service watchd = Service.builder().withConfiguration(Configuration.builder().withType(ServiceType.WATCHD).withRunAs(pService.getConfiguration().getRunAs())
               .setEnabled(enabled).build()).build();
            // The recursive call gets a null list, so the WATCHD is added here exactly once; since
            // its type is WATCHD it never recurses again. It takes the requested service's enabled
            // flag.
            ServiceFace wfdf = create(pNodeConnector, watchd, null, pWaitFor);
            if (pAllCreated != null) {
               pAllCreated.add(wfdf);
            }
            LOGGER.info("Created service [" + wfdf.getService() + "]");
            if (pWaitFor) {
               wait4ServiceRunning(api, wfdf);
            }
         }
      }
      // Only type, run-as and the enabled flag are sent; the service is then re-read by its new id
      // so the face holds the node's view, including state.
      String id = api.create(pService.getConfiguration().getType(), pService.getConfiguration().getRunAs(), pService.getConfiguration().isEnabled());
      ServiceFace result = new ServiceFace(api.get(id));
      if (pAllCreated != null) {
         pAllCreated.add(result);
      }
      if (pWaitFor) {
         wait4ServiceRunning(api, result);
      }
      LOGGER.info("Created service [" + result.getService() + "]");
      return result;
   }

}
